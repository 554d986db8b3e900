/*
 * Static helpers for repayment bill validators, sharing no state: one passes resource lookup to
 * BusinessHelper, one unwraps validator entities for RepaymentbillHelper, and two group each
 * bill's linked loan bills under the repayment bill id.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单助手
 */
public class RepaymentBillValidatorHelper {
	
	/**
	 * 获取业务资源
	 * @param repaybill 还款单
	 * @return 业务资源
	 */
	public static AbstractBizResource getBizResource(DynamicObject repaybill) {
		return BusinessHelper.getBizResource(repaybill);
	}
	
	/**
	 * 获取还款单的贷款单id
	 * @param dataEntityList 还款单集合 
	 * @return 贷款单id集合
	 */
	public static Set<Long> getLoanBillIds(List<ExtendedDataEntity> dataEntityList) {
		// Each validator entity is unwrapped to its DynamicObject so RepaymentbillHelper receives
		// plain bills.
		return RepaymentbillHelper.getLoanBillIds(dataEntityList
				.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()));
	}
	
	/**
	 * 获取还款单对应的贷款单id，key-还款单id，value-贷款单id集合
	 * @param repaybills 还款单
	 * @return 还款单对应的贷款单id
	 */
	public static Map<Long, Set<Long>> getLoanBillIdMap(List<DynamicObject> repaybills) {
		Map<Long, Set<Long>> loanBillIdMap = new HashMap<>(repaybills.size());
		for (DynamicObject repaybill : repaybills) {
			long repaybillId = repaybill.getLong("id");
			// Rows with an empty e_loanbill are skipped before the id is read, and the set merges
			// rows that point at the same loan, so two rows for loan 5 give {5}; a bill without
			// linked rows maps to an empty set.
			Set<Long> loanBillIdSet = repaybill.getDynamicObjectCollection("loans").stream()
					.filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("e_loanbill")))
					.map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toSet());
			// A repeated repayment bill id overwrites the earlier entry.
			loanBillIdMap.put(repaybillId, loanBillIdSet);
		}
		return loanBillIdMap;
	}
	
	/**
	 * 获取还款单对应的贷款单，key-还款单id，value-贷款单集合
	 * @param repaybills 还款单
	 * @return 还款单对应的贷款单
	 */
	public static Map<Long, Set<DynamicObject>> getLoanBillMap(List<DynamicObject> repaybills) {
		Map<Long, Set<DynamicObject>> loanBillMap = new HashMap<>(repaybills.size());
		for (DynamicObject repaybill : repaybills) {
			long repaybillId = repaybill.getLong("id");
			// Uses the same filter but keeps the loan bill objects, so duplicates are merged by
			// DynamicObject equality.
			Set<DynamicObject> loanBillSet = repaybill.getDynamicObjectCollection("loans").stream()
					.filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("e_loanbill")))
					.map(d -> d.getDynamicObject("e_loanbill")).collect(Collectors.toSet());
			loanBillMap.put(repaybillId, loanBillSet);
		}
		return loanBillMap;
	}
}
