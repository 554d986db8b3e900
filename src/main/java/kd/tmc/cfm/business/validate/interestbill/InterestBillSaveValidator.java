/*
 * Checks interest bills on save through InterestValidateHelper.batchValidateOnSaveBill, then posts
 * each result as an error or a warning on the bill it belongs to. Repayment and initialization
 * flows skip the check entirely.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 利息单保存校验器
 */
public class InterestBillSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebillid");
		selector.add("bizdate");
		selector.add("loandate");
		selector.add("startinstdate");
		selector.add("endinstdate");
		selector.add("actualinstamt");
		selector.add("instbankacct");
		selector.add("billstatus");
		selector.add("datasource");
		selector.add("isoverseaentfill");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		//还款时自动发起的审核流程跳过校验
		if ("true".equals(this.getOption().getVariableValue("repaymentFlag", "false"))) {
			return;
		}
		//由初始化发起的也跳过校验
		if ("true".equals(this.getOption().getVariableValue("byInit", "false"))) {
			return;
		}
		// Indexes the bills by id so results can be routed back; Collectors.toMap throws
		// IllegalStateException if two bills share an id.
		Map<Long, ExtendedDataEntity> dataEntityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(d -> d.getDataEntity().getLong("id"), d -> d));
		// Each bill id can carry several results, and each one becomes its own message.
		Map<Long, List<ValidateBean>> validateResults = InterestValidateHelper.batchValidateOnSaveBill(dataEntities);
		for (Map.Entry<Long, List<ValidateBean>> entry : validateResults.entrySet()) {
			ExtendedDataEntity dataEntity = dataEntityMap.get(entry.getKey());
			for (ValidateBean validateBean : entry.getValue()) {
				// Only an error type of exactly "error" is added as an error; any other type,
				// including null, is added as a warning.
				this.addMessage(dataEntity, validateBean.getErrorInfo(), "error".equals(validateBean.getErrorType()) ? ErrorLevel.Error : ErrorLevel.Warning);
			}
		}

	}
}
