/*
 * Writes off interest bills against accrued-interest bills of the same loan. process groups the
 * selected bills by loan bill number and handles each loan in three steps. First,
 * autoWriteOffForWard tops up earlier written-off bills whose converted amount still exceeds what
 * was charged, and saves them. Next, isAllWriteOff decides whether this write-off fully settles
 * the loan. Last, writeOff spreads an amount over the open accrued bills in start-date order. The
 * operation variables "settleinfo", PREINTBILLIDS and "writeoffamt" steer these steps.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利息核销业务操作服务
 * 
 */
public class InterestBillWriteOffService extends AbstractTmcBizOppService{

	private static Log logger = LogFactory.getLog(InterestBillWriteOffService.class);
	
	/**
	 * Extends the base field list so each bill passed to process carries the loan number, dates,
	 * batch id and amount fields that the write-off steps read and overwrite.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("sourcebillid");
		selectors.add("billno");
		selectors.add("billstatus");
		selectors.add("repaymentid");
		selectors.add("actualinstamt");
        selectors.add("startinstdate");
        selectors.add("bizdate");
        selectors.add("bechargeinstamt");
        selectors.add("afterchargeinstamt");
        selectors.add("endinstdate");
        selectors.add("confirmstatus");
        selectors.add("org"); 
        selectors.add("datasource");  
        selectors.add("writeoffdate");
        selectors.add("loanbillno");
        selectors.add("batchnoid");
        selectors.add("thischargeinstamt");
        selectors.add("nowriteoffamt");
        selectors.add("convertintamt");

		return selectors;
	}
	
	@Override
	public void process(DynamicObject[] interestBills) throws KDException {
		
		// Each loan is handled on its own. Collectors.groupingBy throws if any selected bill has a
		// null loan bill number.
		Map<String, List<DynamicObject>> groupByLoanNo = Arrays.stream(interestBills)
				.collect(Collectors.groupingBy(v -> v.getString("loanbillno")));

		// For each loan, the forward write-off runs and saves first, so the full-settlement check
		// and the main write-off run after it.
		for (Map.Entry<String, List<DynamicObject>> entry : groupByLoanNo.entrySet()) {
			List<DynamicObject> intBills = entry.getValue();
			String loanBillNo = entry.getKey();

			// 被转抵的利息账单，优先向前核销
			autoWriteOffForWard(loanBillNo);

			// 判断是否全额结清
			boolean isAllWriteOff = isAllWriteOff(loanBillNo, this.getOperationVariable().get("settleinfo"), intBills);
			// 执行核销操作
			writeOff(intBills.toArray(new DynamicObject[intBills.size()]),isAllWriteOff);
		}
	}

    /**
     * 判断是否全部结清
     * @param loanBillNo 贷款凭证编号
     * @param settleInfoStr 外部关联信息
     * @param intBills 列表上勾选的利息账单明细信息
     * @return
     */
	private boolean isAllWriteOff(String loanBillNo, String settleInfoStr, List<DynamicObject> intBills) {

		// Loads the loan by its bill number. Only the first match is used, and no match means not
		// fully settled.
		QFilter filter = new QFilter("billno", "=", loanBillNo);
		String selects = "id, drawtype, endpreinstdate, lastrepaydate, org, creditorg, creditortype, datasource";
		DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", selects, filter.toArray());
		if (loanBills.length == 0) {
			return false;
		}
		DynamicObject loanBill = loanBills[0];
		Date endPreInstDate = loanBill.getDate("endpreinstdate");
		// 实际还款日
		Date lastRepayDate = loanBill.getDate("lastrepaydate");

		// Without an accrual end date the loan can never count as fully settled.
		if (endPreInstDate == null) {
			return false;
		}

		// 判断是否是资金池期间最后一笔
		boolean isCloseoutByHbfx = false;
		// settleinfo is a JSON map from interest bill number to a Boolean pool-closing flag. Only
		// the first selected bill of this loan is looked up, and an empty string yields an empty
		// map, so the flag stays false.
		if (intBills.size() > 0) {
			DynamicObject intBill = intBills.get(0);
			Map<Object, Boolean> settleInfo = EmptyUtil.isEmpty(settleInfoStr) ? Collections.emptyMap() : SerializationUtils.fromJsonString(settleInfoStr, Map.class);
			if (EmptyUtil.isNoEmpty(settleInfo.get(intBill.getString("billno")))) {
				isCloseoutByHbfx = settleInfo.get(intBill.getString("billno"));
			}
		}

		// When the loan has no actual repayment date, the pool flag alone decides, and the date
		// and last-bill checks are skipped.
		if (lastRepayDate == null) {
			return isCloseoutByHbfx;
		}

		// The repayment date is normalized before the comparison below. Accruals ending on day D
		// cover a repayment on day D or D+1, but not one on D+2.
		lastRepayDate = DateUtils.getDataFormat(lastRepayDate, true);

		// 是否最后结息日
		boolean isLastPreIntEndDate = IntBillWriteOffHelper.isLastPreIntEndDate(loanBill);
		// 贷款类型是否为结清
		boolean isCloseout = DrawTypeEnum.isCloseout(loanBill.getString("drawtype"));
		// 预提的结息日是否包含实际还款日
		boolean isAllPreint = DateUtils.getNextDay(endPreInstDate, 1).compareTo(lastRepayDate) >= 0;

		//该笔贷款凭证最后一笔可核销利息账单
		boolean isLastWriteOff = isLastWriteOff(loanBillNo);
		
		// 日期达到最后结息日 && 达到实际还款日 && 最后一笔可核销利息账单 && (状态为结清 || 资金池期间最后一笔) 表示全额结清
		return isLastPreIntEndDate && isAllPreint && isLastWriteOff && (isCloseout || isCloseoutByHbfx);
	}

	/**
	 * 该笔贷款凭证最后一笔可核销利息账单
	 * @param loanBillNo
	 * @return
	 */
	private boolean isLastWriteOff(String loanBillNo) {
		// Counts this loan's interest bills that are not yet written off. Only a count of exactly
		// one returns true, so zero or two or more open bills both give false.
		QFilter filter = new QFilter("loanbillno","=",loanBillNo);
		filter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
		DynamicObjectCollection intBills = QueryServiceHelper.query("cfm_interestbill", "id", filter.toArray());
		return intBills.size() == 1;
	}

	/**
	 * 被转抵的利息账单，优先向前核销
	 * @param loanBillNo
	 */
	private void autoWriteOffForWard(String loanBillNo) {
		//已经核销金额小于转抵金额的利息账单，需要视为后期资金发生变化，需要重新核销
		QFilter filter = new QFilter("loanbillno", "=", loanBillNo);
		// Picks bills already marked written off whose converted amount is larger than the amount
		// charged so far. These still have a residue to apply against accruals.
		filter.and("writeoffstatus", "=", WriteOffStatusEnum.WRITEOFF.getValue());
		// QFilter.of compares the two fields of the same row, not a field against a constant.
		filter.and(QFilter.of("convertintamt > thischargeinstamt"));
		DynamicObject[] instBills = TmcDataServiceHelper.load("cfm_interestbill",
                "writeoffdate,convertintamt,loanbillno,actualinstamt,writeoffstatus,writeoffdate,batchnoid,bechargeinstamt,thischargeinstamt,afterchargeinstamt",
                filter.toArray(), "startinstdate asc");
		
		// With no residue to apply, no accrued bills are loaded and nothing is saved.
		if(EmptyUtil.isEmpty(instBills)) {
			return;
		}

		//查询可核销预提利息账单，根据预提利息起始日期升序
		filter = new QFilter("loanbillno", "=", loanBillNo);
		// Only audited accrual-type bills that are not, or only partly, written off can absorb the
		// residue.
		filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
		filter.and("writeoffstatus", "in", new String[]{
				WriteOffStatusEnum.NO_WRITEOFF.getValue(),
				WriteOffStatusEnum.PART_WRITEOFF.getValue()});

		DynamicObject[] preInstBills = TmcDataServiceHelper.load("cfm_preinterestbill",
                "billno,currency,operatetype,prestartdate,nowriteoffamt,writeoffstatus,writeoffamt,actpreinstamt,beforewriteoffamt",
				filter.toArray(), "prestartdate asc");
		
		//如果无可核销预提利息账单，则不做核销处理
		if(EmptyUtil.isEmpty(preInstBills)) {
			// With no open accruals, the residue bills are left unchanged.
			return;
		}

		// 预提利息账单数据，开始日期做升序，父子账单分别升序
		List<DynamicObject> preIntBills = Arrays.stream(preInstBills).sorted(Comparator.comparing(o -> o.getDate("prestartdate"))).collect(Collectors.toList());

		// Bills are processed oldest first. Example: converted 100, charged 60, residue 40. Open
		// accrued total 25 gives a write-off of 25, and the charged amount becomes 85. The open
		// total is recomputed from the whole loaded accrued array on each pass, not from the
		// filtered list.
		for (DynamicObject instBill : instBills) {
			// 已经核销金额 = 已分摊金额
			BigDecimal thisChargeInstAmt = instBill.getBigDecimal("thischargeinstamt");
			// 转抵金额（本息同降降金额）
			BigDecimal convertIntAmt = instBill.getBigDecimal("convertintamt");
			// 未核销金额 = 本次转抵金额(减免金额) - 本次分摊金额
			BigDecimal noWriteOffAmt = convertIntAmt.subtract(thisChargeInstAmt);
			// 获取预提利息账单的所有未核销应付利息
			BigDecimal totalPreIntBillAmt = IntBillWriteOffHelper.getTotalPreIntBillAmt(preInstBills);
			// 本次核销金额 =  Min(未核销金额,未核销应付利息)
			BigDecimal writeOffAmt = noWriteOffAmt.min(totalPreIntBillAmt);
			// 已提利息金额
			BigDecimal actPreInstAmt = preIntBills.stream().map(v -> v.getBigDecimal("actpreinstamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

			// 长账处理
			instBill.set("bechargeinstamt", actPreInstAmt); // 核销前已提金额
			// The amount already charged is increased, not replaced, so the earlier write-off is
			// kept.
			instBill.set("thischargeinstamt", thisChargeInstAmt.add(writeOffAmt)); // 核销后已提金额
			instBill.set("writeoffdate", DateUtils.getCurrentDate()); //核销日期
			// Long balance is the accrued total of the still-open list minus the new charged
			// amount, floored at zero. Accrued 120 against charged 85 gives 35, while accrued 80
			// gives 0.
			BigDecimal afterChargeInstAmt = actPreInstAmt.subtract(thisChargeInstAmt.add(writeOffAmt));
			instBill.set("afterchargeinstamt", afterChargeInstAmt.compareTo(BigDecimal.ZERO) > 0 ? afterChargeInstAmt : BigDecimal.ZERO); // 核销后长账金额
			// The bill's existing batch id is reused, so the extra accrual write-off joins the
			// original batch. The final flag is false because this is never the full-settlement
			// path.
			long batchNoId = instBill.getLong("batchnoid");
			//更新预提利息账单核销相关金额
			IntBillWriteOffHelper.writeOff(preIntBills.toArray(new DynamicObject[0]), writeOffAmt,
					batchNoId,false);

			//筛选出未核销完成的预提利息账单列表
			preIntBills = preIntBills.stream().filter(v -> !WriteOffStatusEnum.isCompleteWriteOff(v.getString("writeoffstatus"))).collect(Collectors.toList());
			//核销完预提利息账单不需要后续核销了
			if (EmptyUtil.isEmpty(preIntBills)) {
				// Once every accrued bill is complete, later residue bills keep their loaded
				// values, but the whole array is still updated below.
				break;
			}
		}
		//保存利息账单
		SaveServiceHelper.update(instBills);
		//核销后更新预提利息账单
		SaveServiceHelper.update(preInstBills);
	}

	/**
	 * 各利息账单核销操作
	 * @param interestBills 本次核销的利息账单
	 * @param isAllWriteOff 本次核销的利息账单是否本笔贷款凭证最后一笔待转抵利息转抵金额归0
	 */
	private void writeOff(DynamicObject[] interestBills, boolean isAllWriteOff) {

		// When specific accrued bill ids are given, the amount comes from the "writeoffamt"
		// variable. Otherwise it is the sum of the selected bills' converted amounts.
		BigDecimal writeOffAmt;
		if(getOperationVariable().containsKey(CfmBizConstant.PREINTBILLIDS)) {
			// 本次核销金额为自定义输入金额，必须小于等于预提列表剩余未核销金额
			writeOffAmt = new BigDecimal(getOperationVariable().get("writeoffamt"));
		}else {
			// 否则默认使用转抵金额
			writeOffAmt = Arrays.stream(interestBills).map(v -> v.getBigDecimal("convertintamt"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		// 指定的预提利息账单id
		List preIntBillIds = null;
		// The id list is parsed from JSON. Left null, it leaves the choice of accrued bills to
		// IntBillWriteOffHelper.getPreIntBills.
		if(getOperationVariable().containsKey(CfmBizConstant.PREINTBILLIDS) ) {
			preIntBillIds = JSON.parseObject(getOperationVariable().get(CfmBizConstant.PREINTBILLIDS), List.class);
		}
		// 查询可核销预提利息账单
		DynamicObject[] preInstBills = IntBillWriteOffHelper.getPreIntBills(interestBills, preIntBillIds);
		// 获取预提利息账单的所有未核销应付利息
		BigDecimal noWriteOffAmt = IntBillWriteOffHelper.getTotalPreIntBillAmt(preInstBills);

		// 预提利息账单数据，开始日期做升序，父子账单分别升序
		List<DynamicObject> preIntBills = Arrays.stream(preInstBills).sorted(Comparator.comparing(o -> o.getDate("prestartdate"))).collect(Collectors.toList());
		// 利息账单列表做升序
		List<DynamicObject> interestBillList = Arrays.stream(interestBills).sorted(Comparator.comparing(o -> o.getDate("startinstdate"))).collect(Collectors.toList());

		// Bills are applied in ascending start date. Each one gets its own new batch id, which
		// links it to the accrued bills it consumes.
		for (DynamicObject interestBill : interestBillList) {
			// 生成批次号
			long batchNoId = DBServiceHelper.genGlobalLongId();

			// 设置利息核销信息
			// 核销状态
			interestBill.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
			// 核销日期
			interestBill.set("writeoffdate", DateUtils.getCurrentDate());
			// 设置关联批次
			interestBill.set("batchnoid", batchNoId);

			// 核销前已提金额
			interestBill.set("bechargeinstamt", noWriteOffAmt);
			// 本利同降的话利息不一定等于转抵金额
			BigDecimal intamt = interestBill.getBigDecimal("convertintamt");
			// If there is no converted amount, the actual interest is used instead. Example:
			// amount 150, open 100, bill 70 gives a charge of 70. The next bill then sees amount
			// 80, open 30, bill 50 and is charged 30. The open amount is now 0, so the loop stops.
			intamt = EmptyUtil.isNoEmpty(intamt) ? intamt : interestBill.getBigDecimal("actualinstamt");
			// 本次核销金额 =  Min(核销金额,未核销金额,转抵金额)
			BigDecimal thisChargeInstAmt = writeOffAmt.min(noWriteOffAmt).min(intamt);
			// 核销后已提金额
			interestBill.set("thischargeinstamt", thisChargeInstAmt);
			// 长账处理
			BigDecimal afterChargeInstAmt = noWriteOffAmt.subtract(thisChargeInstAmt);
			// Long balance is the open accrued amount before this bill minus its charge, never
			// below zero.
			interestBill.set("afterchargeinstamt", afterChargeInstAmt.compareTo(BigDecimal.ZERO) > 0 ? afterChargeInstAmt : BigDecimal.ZERO); // 核销后长账金额

			//更新预提利息账单核销相关金额
			IntBillWriteOffHelper.writeOff(preIntBills.toArray(new DynamicObject[0]), thisChargeInstAmt,
					batchNoId, isAllWriteOff);
			// 扣减剩余核销金额
			writeOffAmt = writeOffAmt.subtract(thisChargeInstAmt);
			// 计算未核销金额
			noWriteOffAmt = noWriteOffAmt.subtract(thisChargeInstAmt);
			//筛选出未核销完成的预提利息账单列表
			preIntBills = preIntBills.stream().filter(v -> !WriteOffStatusEnum.isCompleteWriteOff(v.getString("writeoffstatus"))).collect(Collectors.toList());

			//核销完预提利息账单不需要后续核销了
			if (writeOffAmt.compareTo(BigDecimal.ZERO) <= 0
					|| noWriteOffAmt.compareTo(BigDecimal.ZERO) <= 0 ||
					EmptyUtil.isEmpty(preIntBills)) {
				// Bills after the break are not marked written off, yet the whole array is still
				// saved below.
				break;
			}
		}

		// When no accrued bills were found, nothing is saved, so the status and amounts set above
		// never reach storage.
		if(EmptyUtil.isNoEmpty(interestBills) && EmptyUtil.isNoEmpty(preInstBills) ) {
			//保存利息账单
			SaveServiceHelper.save(interestBills);
			//核销后更新预提利息账单
			SaveServiceHelper.save(preInstBills);
		}
	}

}
