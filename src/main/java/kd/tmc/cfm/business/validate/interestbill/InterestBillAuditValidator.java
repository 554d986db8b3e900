/*
 * Blocks the audit of interest bills when their source loan bill has the CLOSEOUT draw type or
 * their linked repayment bill is found by the repayment repository. The whole check is skipped
 * when the option variable repaymentFlag is "true" or repayAutoConfirm is set. Ids are gathered
 * from all bills first, so each repository is queried once per batch. Each bill is then tested
 * against both result maps and can receive both messages.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 计息利息单审核校验
 */
public class InterestBillAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("instbillctg");
		selector.add("billstatus");
		selector.add("sourcebillid");
		selector.add("datasource");
		selector.add("repaymentid");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		if ("true".equals(this.getOption().getVariableValue("repaymentFlag", "false")) || EmptyUtil.isNoEmpty(this.getOption().getVariables().get("repayAutoConfirm"))) {
			return;
		}
		// Collecting into a set removes duplicate source ids shared by several interest bills
		// before the single query.
		Set<Long> sourceBillIds = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
		// Only loan bills that are among the sources and also have the CLOSEOUT draw type are
		// returned, so a key in loanBillMap means the source is closed out.
		QFilter qFilter = new QFilter("id", "in", sourceBillIds).and("drawtype", "=", DrawTypeEnum.CLOSEOUT.getValue());
		Map<Long, DynamicObject> loanBillMap = LoanBillRepository.getLoanBillByFilter(qFilter, "id");
		// Only positive repayment ids are queried, which leaves out bills with no linked
		// repayment.
		Set<Long> repayBillIds = Arrays.stream(dataEntities).filter(d -> d.getDataEntity().getLong("repaymentid") > 0L).map(d -> d.getDataEntity().getLong("repaymentid")).collect(Collectors.toSet());
		Map<Long, String> repayBillMap = RepaymentBillRepository.getRepayBillByFilter(repayBillIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long sourceBillId = dataEntity.getDataEntity().getLong("sourcebillid");
			if (loanBillMap.containsKey(sourceBillId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("上游单据已结清,该单据不能进行审核操作。", "InterestBillAuditValidator_01", "tmc-cfm-business"));
			}
			long repayBillId = dataEntity.getDataEntity().getLong("repaymentid");
			// The map's value for this id fills the %s in the message that names the repayment or
			// principal-recovery bill.
			if (repayBillMap.containsKey(repayBillId)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("还款单/本金收回单%s未审核，该单据不能进行审核操作。", "InterestBillAuditValidator_02", "tmc-cfm-business"), repayBillMap.get(repayBillId)));
			}
		}
	}
}
