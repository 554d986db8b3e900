/*
 * Reverses approval of a loan contract bill. For each bill it clears confirmation data, sets the
 * status back to registered and hands the bill, or its counterpart bill, to
 * CreditLimitHelper.creditBizUnSubmit; for settlement-center creditors it also resets the
 * settlement status. It then rebuilds the guarantee-use rows. The bill's own gm_guaranteeuse
 * records are merged with those attached to its credit limits, grouped by creditor, apportioned
 * against the business amount and saved. afterProcess runs after process and marks the linked loan
 * applications as unconfirmed.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款合同单反审核服务
 */
public class LoanContractBillUnAuditService extends AbstractTmcBizOppService {
	
	/**
	 * Columns read from gm_guaranteeuse by both guarantee queries; they must include every field
	 * that addGuaranteeUseObject and the creditor matching read, such as gcontract.amount.
	 */
	private final String[] GUARANTEE_USE_PROPS = new String[] {"gsrcbillid", "gcomment", "gcontract", "gamount",
			"gcontract.amount", "gcontract.currency", "gratio", "gexchrate", "gcreditortype", "gcreditor",
			"gcreditortext" };

	@Override
	public List<String> getSelector() {
		// The base selector is extended so that every property read in process and
		// resetSyncDrawContractGuaUse is loaded on the bills; a property left out here would not
		// be available on the loaded bill.
		List<String> sic = super.getSelector();
		sic.add("loantype");
		sic.add("confirmstatus");
		sic.add("contractstatus");
		sic.add("confirmer");
		sic.add("confirmtime");
		sic.add("datasource");
		sic.add("lendernature");
		sic.add("org");
		sic.add("creditorg");
		sic.add("sourcebillid");
		sic.add("lenderapplyno");
		sic.add("textdebtor");
		sic.add("datasource");
		sic.add("textdebtor");
		sic.add("productfactory");
		sic.add("creditlimit");
		sic.add("loanapply");
		sic.add("creditortype");
		sic.add("creditor");
		sic.add("textcreditor");
		sic.add("settlestatus");
		sic.add("e_creditlimit");
		sic.add("debtortype");
		sic.add("startdate");
		sic.add("bizdate");
		sic.add("billno");
		sic.add("synccreditlimit");
		sic.add("amount");
		sic.add("enddate");
		sic.add("currency");
		sic.add("issyncdraw");
		sic.add("syncdrawamount");
		//银团信息
		sic.add("banksyndicate_entry");
		sic.add("banksyndicate_entry.e_bankrole");
		sic.add("banksyndicate_entry.e_bank");
		sic.add("banksyndicate_entry.e_creditlimit");//银团信息 -- 对应授信额度
		sic.add("banksyndicate_entry.e_loanamount");//银团信息 -- 可放款金额
		sic.add("banksyndicate_entry.e_shareamount");//银团信息 -- 份额金额
		//担保信息
		sic.add("entry_gcontract");
		sic.add("entry_gcontract.gcontract");
		sic.add("entry_gcontract.gamount");
		sic.add("entry_gcontract.gratio");
		sic.add("entry_gcontract.gcontractamount");
		sic.add("entry_gcontract.gcontractcurrency");
		sic.add("entry_gcontract.gexchrate");
		sic.add("entry_gcontract.gcomment");
		//来源类型
		sic.add("entry_gcontract.gsrcbillid");
		sic.add("entry_gcontract.gsrcbilltype");
		//同步放款担保
		sic.add("entry_gcontract.gcreditortype");
		sic.add("entry_gcontract.gcreditor");
		sic.add("entry_gcontract.gcreditortext");
		return sic;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject contractDO : dataEntities) {
			//清除确认信息
			if (EmptyUtil.isEmpty(this.getOperationVariable().get("back"))) {
				BusinessHelper.clearConfirmInfoForUnAudit(contractDO);
			} else {
				BusinessHelper.clearConfirmInfoForBack(contractDO);
			}
			//合同状态变为备案
			contractDO.set("contractstatus", LoanContractStatusEnum.REGISTER.getValue());
			
			//恢复可用授信金额
			DynamicObject bizBill = contractDO;
			// Credit limit usage is released only when the bill may use a credit limit and is not
			// a lease-contract initialisation bill.
			if (CfmContractBillHelper.mayUseCreditLimit(contractDO)
				&& !CfmEntityConst.FL_LEASECONTRACTBILL_INIT.equals(bizBill.getDynamicObjectType().getName())) {
				// Joins every property name of the bill type into a comma list, so the counterpart
				// bill is loaded with the same fields.
				String fields = contractDO.getDataEntityType().getProperties().parallelStream()
						.map(o -> o.getName()).collect(Collectors.joining(","));
				// Here the mere presence of the "back" key is tested, not its emptiness. For a
				// back operation the same primary key is loaded from the paired entity:
				// cfm_loancontractbill maps to cim_invest_contract, and any other type maps to
				// cfm_loancontractbill.
				if (this.getOperationVariable().containsKey("back")) {
					String entityName = "cfm_loancontractbill".equals(bizBill.getDataEntityType().getName()) ?
							"cim_invest_contract" : "cfm_loancontractbill";
					bizBill = TmcDataServiceHelper.loadSingle(bizBill.getPkValue(), entityName, fields);
				}
				CreditLimitHelper.creditBizUnSubmit(bizBill);
			}
			
			//结算中心
			String creditorType = contractDO.getString("creditortype");
			// Only settlement-center creditors have their settlement status returned to the new
			// state.
			if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
				contractDO.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
			}
			//还原提款时，提款合同的担保同步
			this.resetSyncDrawContractGuaUse(contractDO);
		}
	}
	
	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		// The base after-processing runs first, then the source applications are written back as
		// unconfirmed.
		super.afterProcess(dataEntities);
		
		//借款合同申请单反写状态--未确认
		CfmContractBillHelper.setLoanApplyBillConfirmStatus(dataEntities, false);
	}
	
	/**
	 * 重置合同担保数据
	 * 1）按照债权人类型、债权人和授信额度查找授信对应的担保
	 * 2）合同已有的担保保留，授信担保中合同未有的补充进来，再按相同债权人重新计算担保金额和比例
	 * @param loanContract 借款合同
	 */
	private void resetSyncDrawContractGuaUse(DynamicObject loanContract) {
		//key：授信id，value：债权人类型、债权人、债权人名称
		Map<Long, List<Map<String, Object>>> loanCreditLimitMap = new HashMap<>(8);
		// For syndicated loans each syndicate row adds one creditor descriptor under its credit
		// limit id. Two rows sharing credit limit 100 give key 100 a list of two descriptors, and
		// rows without a credit limit or a bank are skipped.
		if (LoanTypeEnum.isBanksLoan(loanContract.getString("loantype"))) {//银团
			DynamicObjectCollection bankSynEntry = loanContract.getDynamicObjectCollection("banksyndicate_entry");
			for (DynamicObject bankSynDo : bankSynEntry) {
				DynamicObject creditLimitDo = bankSynDo.getDynamicObject("e_creditlimit");
				DynamicObject bankDo = bankSynDo.getDynamicObject("e_bank");
				if (EmptyUtil.isEmpty(creditLimitDo) || EmptyUtil.isEmpty(bankDo)) {
					continue;
				}
				List<Map<String, Object>> loanListTemp = loanCreditLimitMap.get(creditLimitDo.getLong("id"));
				if (loanListTemp == null) {
					loanListTemp = new ArrayList<>(bankSynEntry.size());
				}
				Map<String, Object> map = new HashMap<>(3);
				map.put("gcreditortype", bankSynDo.getString("e_bankrole"));
				map.put("gcreditor", bankDo.getLong("id"));
				map.put("gcreditortext", bankDo.getString("name"));
				loanListTemp.add(map);
				
				// The list is put back on every row so that a newly created list is registered
				// under its key.
				loanCreditLimitMap.put(creditLimitDo.getLong("id"), loanListTemp);
			}
		} else {
			// Lease contract bills take their credit limit from creditlimit, other bills from
			// synccreditlimit. The single descriptor uses the header's creditor fields.
			DynamicObject loanContractCreditLimit = loanContract
					.getDynamicObject(CfmEntityConst.isLeaseContractBill(loanContract.getDataEntityType().getName()) ?
							"creditlimit" : "synccreditlimit");
			if (EmptyUtil.isNoEmpty(loanContractCreditLimit)) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("gcreditortype", loanContract.getString("creditortype"));
				map.put("gcreditor", loanContract.getLong("creditor"));
				map.put("gcreditortext", loanContract.getString("textcreditor"));
				loanCreditLimitMap.put(loanContractCreditLimit.getLong("id"), Collections.singletonList(map));
			}
		}

		// Selects the guarantee records whose source is this contract itself.
		QFilter idFilter = new QFilter("gsrcbillid", "=", loanContract.getPkValue());
		// GC(借款合同) 对应的担保
		DynamicObjectCollection gcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
				new QFilter[] { idFilter }, "id");
		// With no credit limit found, only the contract's own guarantee records are redistributed.
		if (!loanCreditLimitMap.isEmpty()) {
			//授信对应的担保
			DynamicObjectCollection creditGcs = QueryServiceHelper.query("gm_guaranteeuse",
					String.join(",", GUARANTEE_USE_PROPS),
					new QFilter("gsrcbillid", "in", loanCreditLimitMap.keySet()).toArray());
			for (DynamicObject creditGc : creditGcs) {
				Long gContractId = creditGc.getLong("gcontract");
				// Each returned record's gsrcbillid is one of the map's keys, so the lookup yields
				// that credit limit's creditor descriptors.
				for (Map<String, Object> map : loanCreditLimitMap.get(creditGc.getLong("gsrcbillid"))) {
					String creditorType = (String)map.get("gcreditortype");
					Long creditor = (Long)map.get("gcreditor");
					// The credit guarantee is skipped when the contract already holds a record for
					// the same guarantee contract. Lease bills compare only the guarantee
					// contract; other bills also require the same creditor type and creditor.
					if (gcs.stream().filter(e -> gContractId.equals(e.getLong("gcontract")) && (CfmEntityConst
							.isLeaseContractBill(loanContract.getDataEntityType().getName()) || (EmptyUtil
							.isNoEmpty(creditorType) && creditorType.equals(e.getString("gcreditortype")) && creditor != null
							&& creditor.equals(e.getLong("gcreditor"))))).count() > 0) {
						continue;
					}
					// The same queried record is stamped with each creditor in turn and cloned on
					// each pass. Each bank therefore gets its own copy, and the next descriptor
					// overwrites these fields.
					creditGc.set("gcreditortype", creditorType);
					creditGc.set("gcreditor", creditor);
					creditGc.set("gcreditortext", map.get("gcreditortext"));
					//各银行各用一份授信担保
					gcs.add(TmcDataServiceHelper.clone(creditGc));
				}
			}
		}
		
		// Without any guarantee records, entry_gcontract is left untouched and nothing is saved.
		if (EmptyUtil.isEmpty(gcs)) {
			return;
		}
		
		// The key is creditor type concatenated with creditor id, e.g. "x" and 123 give "x123".
		// The TreeMap gives the groups a sorted, repeatable order for adding rows.
		Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();//相同债权人的担保合同（没有债权人的放一起）
		for (DynamicObject gc : gcs) {
			//比例为0的剔除相同债权人计算
			if (BigDecimal.ZERO.compareTo(gc.getBigDecimal("gratio")) == 0) {
				continue;
			}
			String creditorType = gc.getString("gcreditortype");
			Long creditor = gc.getLong("gcreditor");
			List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
			if (gcTemp == null) {
				gcTemp = new ArrayList<>(gcs.size());
			}
			gcTemp.add(gc);
			sumGcMap.put(creditorType + creditor, gcTemp);
		}
		//key：债权人类型+债权人，value：对应的业务金额
		Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(loanContract.getDataEntityType()
				.getName(), loanContract);
		//合同对应授信占用单去计算担保金额
		DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(loanContract.getLong("id"), loanContract
				.getDataEntityType().getName());
		// The entry is emptied before being refilled, so only the regrouped rows remain.
		DynamicObjectCollection guaUseCollection = loanContract.getDynamicObjectCollection("entry_gcontract");
		//清空已带出的担保
		guaUseCollection.clear();
		BigDecimal bizAmount = loanContract.getBigDecimal("amount");
		DynamicObject currency = loanContract.getDynamicObject("currency");
		for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
			List<DynamicObject> gcsList = entry.getValue();
			if (EmptyUtil.isEmpty(gcsList)) {
				continue;
			}
			//比例汇总
			BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO,
					BigDecimal::add);
			BigDecimal sumAmount = BigDecimal.ZERO;//担保金额汇总
			for (int i = 0; i < gcsList.size(); i++) {
				DynamicObject gc = gcsList.get(i);
				//金额
				bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()): loanContract.getBigDecimal("amount");
				BigDecimal gAmount;
				BigDecimal gRatio = gc.getBigDecimal("gratio");
				//需考虑多个凭证担保占比一个债权人
				if (i == gcsList.size() - 1 && Constants.ONE_HUNDRED.compareTo(sumRatio) == 0) {
					//最后一个且总担保比例为100%
					gAmount = bizAmount.subtract(sumAmount);
				} else {
					//担保金额等于额度的担保占比*允许占用的担保比例/100
					gRatio = EmptyUtil.isNoEmpty(creditUseBill) ?
							gRatio.multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED)
							: gRatio;
					gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"),
							RoundingMode.HALF_UP);
					sumAmount = sumAmount.add(gAmount);
				}
				//根据担保凭证设置担保使用
				DynamicObject guaUseObject = guaUseCollection.addNew();
				addGuaranteeUseObject(gc, guaUseObject, loanContract,gAmount, gRatio);
			}
		}
		// 保存担保使用
		GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[] { loanContract }, new String[] {
				!LoanTypeEnum.isBankLoan(loanContract.getString("loantype")) && !LoanTypeEnum
						.isBanksLoan(loanContract.getString("loantype")) ?
						loanContract.getDataEntityType().getName() : "cfm_loancontract_bl_l" });
	}

	/**
	 * 根据担保凭证设置担保使用
	 * @param guaranteeUseBill 担保使用记录
	 * @param guaUseDynamicObject 设置值的担保使用
	 * @param loanContract 借款合同
	 * @param gAmount 金额
	 * @param gRatio 比例
	 */
	private static void addGuaranteeUseObject(DynamicObject guaranteeUseBill, DynamicObject guaUseDynamicObject,
			DynamicObject loanContract, BigDecimal gAmount, BigDecimal gRatio) {
		//币别
		DynamicObject currency = loanContract.getDynamicObject("currency");
		//担保凭证
		DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingleFromCache("gm_guaranteecontract_f7",
				new QFilter[] { new QFilter("id", "=", guaranteeUseBill.getLong("gcontract")) });
		// The guarantee contract is loaded through the F7 entity by the id stored on the source
		// guarantee record.
		guaUseDynamicObject.set("gcontract", guaranteeContract);
		//已占用担保
		guaUseDynamicObject.set("gamount", gAmount);
		//担保占比
		guaUseDynamicObject.set("gratio", gRatio);
		//担保凭证金额
		guaUseDynamicObject.set("gcontractamount", guaranteeUseBill.getBigDecimal("gcontract.amount"));
		//担保凭证币别
		guaUseDynamicObject.set("gcontractcurrency", currency);
		//担保汇率
		guaUseDynamicObject.set("gexchrate", guaranteeUseBill.getBigDecimal("gexchrate"));
		//担保说明
		guaUseDynamicObject.set("gcomment", guaranteeUseBill.getString("gcomment"));
		//来源单据
		guaUseDynamicObject.set("gsrcbillid", loanContract.getLong("id"));
		//来源类型
		guaUseDynamicObject.set("gsrcbilltype", loanContract.getDataEntityType().getName());
		// Creditor fields are copied only for non-lease bills, matching the creditor-aware
		// duplicate check above. The guarantee currency, by contrast, is always taken from the
		// loan contract rather than from the queried gcontract.currency.
		if (!CfmEntityConst.isLeaseContractBill(loanContract.getDataEntityType().getName())) {
			//同步放款担保
			guaUseDynamicObject.set("gcreditortype", guaranteeUseBill.getString("gcreditortype"));
			guaUseDynamicObject.set("gcreditor", guaranteeUseBill.getLong("gcreditor"));
			guaUseDynamicObject.set("gcreditortext", guaranteeUseBill.getString("gcreditortext"));
		}
	}
}
