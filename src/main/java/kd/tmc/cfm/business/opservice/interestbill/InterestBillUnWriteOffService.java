/*
 * Reverses interest-bill write-offs one batch at a time. The distinct batch ids of the selected
 * bills are collected. For each batch, every interest bill in it is reloaded, its charge amounts
 * are zeroed and it is marked not written off. The accrued-interest bills linked through write-off
 * relation rows are restored from those rows' amounts. Both sets of bills are saved, and then the
 * batch's relation rows are deleted. The selector list doubles as the field list for reloading
 * interest bills, so it decides which fields are read and then saved.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 利息账单反核销业务操作服务
 */
public class InterestBillUnWriteOffService extends AbstractTmcBizOppService{

	private static Log logger = LogFactory.getLog(InterestBillUnWriteOffService.class);
	
	@Override
	public List<String> getSelector() {
		// Extends the parent selector list; unWriteOff reuses it as the load field list, so a
		// field missing here is not loaded with the bills.
		List<String> selectors = super.getSelector();
		selectors.add("sourcebillid");
		selectors.add("billno");
		selectors.add("billstatus");
		selectors.add("repaymentid");
		selectors.add("actualinstamt");
        selectors.add("startinstdate");
        selectors.add("bechargeinstamt");
        selectors.add("afterchargeinstamt");
        selectors.add("endinstdate");
        selectors.add("org");
        selectors.add("settlestatus");  
        selectors.add("writeoffdate");
        selectors.add("batchnoid");
        selectors.add("thischargeinstamt");
        selectors.add("writeoffstatus");

		return selectors;
	}
	
	@Override
	public void process(DynamicObject[] interestBills) throws KDException {
		// Collecting into a set reverses each batch once: three bills in batches 7, 7 and 9 give
		// two passes.
		Set<Long> batchNos = Arrays.stream(interestBills).map(o-> o.getLong("batchnoid")).collect(Collectors.toSet());		
		logger.info("batchNos:"+batchNos);
		// 执行反核销操作
		for (Long batchNo : batchNos) {
			unWriteOff(batchNo);
		}
	}

	/**
	 * 反核销，核销单号对应的批次
	 * @param batchNo
	 */
	private void unWriteOff(Long batchNo) {
		//更新利息信息
		QFilter filter = new QFilter("batchnoid", "=", batchNo);
		// Loads every bill in the batch, not just the selected ones, so bills sharing a batch are
		// reverted together.
		DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", String.join(",", getSelector()),
				filter.toArray());
		// 还原利息账单上的核销金额,核销日期,核销状态
		for (DynamicObject interestBill : interestBills) {
			interestBill.set("bechargeinstamt", BigDecimal.ZERO);
			interestBill.set("thischargeinstamt", BigDecimal.ZERO);
			interestBill.set("afterchargeinstamt", BigDecimal.ZERO);
			interestBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
			interestBill.set("writeoffdate", null);
		}

		// 还原预提利息账单上的剩余未核销应付利息金额,核销状态
		// 第一步，查出相关核销关系的数据
		DynamicObject[] relations = TmcDataServiceHelper.load("cfm_instwriteoff_relation", "preinstbillid,amount", new QFilter[] { filter });
		// One accrued bill can appear in several relation rows, so this list may hold repeated
		// ids.
		List ids = Arrays.stream(relations).map(v -> v.getLong("preinstbillid")).collect(Collectors.toList());

		// 根据预提利息账单进行批量反核销
		filter = new QFilter("id", "in", ids);
		DynamicObject[] preInstBills = TmcDataServiceHelper.load("cfm_preinterestbill", "id,writeoffamt,actpreinstamt,writeoffamt,nowriteoffamt,writeoffstatus," + "batchnoid,beforewriteoffamt", new QFilter[] { filter });
		// Grouping keeps every relation row per accrued bill, so each row's amount is applied
		// separately.
		Map<Long, List<DynamicObject>> relationsGroup = Arrays.stream(relations).collect(Collectors.groupingBy(v -> v.getLong("preinstbillid")));
		for (DynamicObject preInstBill : preInstBills) {
			List<DynamicObject> relationList = relationsGroup.get(preInstBill.getLong("id"));
			//还原应付未提利息金额
			for (DynamicObject relation : relationList) {
				// Called once per relation row, so an accrued bill linked twice in the batch gets
				// both amounts passed back.
				IntBillWriteOffHelper.updatePreIntBill(preInstBill, relation.getBigDecimal("amount"), false, false);
			}
		}
		//保存预提利息账单和利息账单
		SaveServiceHelper.save(preInstBills);
		SaveServiceHelper.save(interestBills);
		
		//删除核销关系
		logger.info("delete cfm_instwriteoff_relation");
		// Rebuilt because filter was reassigned to the id filter for accrued bills.
		filter = new QFilter("batchnoid", "=",batchNo);
		DeleteServiceHelper.delete("cfm_instwriteoff_relation", filter.toArray());
	}
}
