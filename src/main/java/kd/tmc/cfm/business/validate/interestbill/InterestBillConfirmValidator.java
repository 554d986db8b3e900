/*
 * Checks interest bills before confirmation by handing the whole batch to
 * InterestValidateHelper.validateOnConfirm. Each returned result becomes a message on the matching
 * bill.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 利息单确认校验器
 */
public class InterestBillConfirmValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("instbillctg");
		selector.add("billstatus");
		selector.add("sourcebillid");
		selector.add("confirmstatus");
		selector.add("lendernature");
		selector.add("datasource");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		//还款时自动发起的确认流程跳过校验
		if ("true".equals(this.getOption().getVariableValue("repaymentFlag", "false"))) {
			return;
		}
		List<DynamicObject> bills = BusinessHelper.getBills(Arrays.asList(dataEntities));
		// Results are keyed by bill id, and a bill with no entry passes. Each bean yields one
		// message: an error when isError is true and a warning otherwise.
		Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnConfirm(bills);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			ValidateBean validateBean = validateBeanMap.get(dataEntity.getDataEntity().getLong("id"));
			if (validateBean != null) {
				this.addMessage(dataEntity, validateBean.getErrorInfo(), validateBean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
			}
		}
	}

}
