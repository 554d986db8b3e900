/*
 * Runs the submit checks for repayment bills as a chain of filters. Each private check takes the
 * entities that got through the one before it, adds error or warning messages, and returns only
 * the entities it did not flag. A bill that gets a message at one step is therefore not checked by
 * later steps. Most checks first gather data for every remaining bill in one batch, such as loan
 * bills, in-flight applications, interest findings or locked amounts, and then walk each bill on
 * its own. getSelector adds the fields that these checks read.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款业务单据——提交校验
 */
public class RepaymentBillSubmitValidator extends RepaymentBillSaveOrSubmitValidator{

	/**
	 * Option variable read in validateLoanRepayAmount; when the option does not set it, the
	 * default "true" keeps the full-repayment interest warning on, and any other value turns it
	 * off.
	 */
	private static final String FLAG_ISMUSTPAYINST = "flag_ismustpayinst";

	@Override
	public List<String> getSelector() {
		// Extends the parent's field list; every field read through getters below, for example
		// loans.e_calintamt, must be listed here so it is loaded.
		List<String> sic = super.getSelector();
		sic.add("loans");
		sic.add("e_loanbill");
		sic.add("loans.e_ispayinst");
		sic.add("loans.e_actintamt");
		sic.add("loans.e_notrepayamount");
		sic.add("loans.e_repayamount");
		sic.add("loans.e_calintamt");
		sic.add("loans.e_combineinst");
		sic.add("amount");
		sic.add("bizdate");
		sic.add("datasource");
		sic.add("productfactory");
		sic.add("auto");
		sic.add("org");
		sic.add("creditorg");
		sic.add("loans.seq");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// The parent's head check filters first; the order below decides which single failing
		// check a bill reports, because a flagged bill is dropped before the next call.
		List<ExtendedDataEntity> dataEntityList = this.validateRepaymentHead(dataEntities);
		// 是否同一合同下
		dataEntityList = this.validateIsOnSameContractBill(dataEntityList);
		// 还款分录校验
		dataEntityList = this.validateLoanEntrys(dataEntityList);
		// 利息在途校验
		dataEntityList = this.validateIngInterest(dataEntityList);
		// 还款金额超借据超可还
		dataEntityList = this.validateLoanRepayAmount(dataEntityList);
		// 付息借据的利息校验
		dataEntityList = this.validateIsPayInterest(dataEntityList);
		// 实付利息与测算利息差值的绝对值不能大于参数设置的允许偏差金额
		dataEntityList = this.validateRepayAmountScale(dataEntityList);
		// 借据是否存在在途申请单
		dataEntityList = this.validateIsOnWayApply(dataEntityList);
		// 借据状态须为已审核且已确认
		dataEntityList = this.validateLoanBillStatus(dataEntityList);
	}

	/**
	 * 借据状态须为已审核且已确认
	 */
	private List<ExtendedDataEntity> validateLoanBillStatus(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// Keyed by repayment bill id; a bill fails if any of its loan bills is not audited or not
		// confirmed, and the numbers of those loan bills are joined with commas into one message.
		Map<Long, Set<DynamicObject>> loanBillMap = RepaymentBillValidatorHelper.getLoanBillMap(getRepayBills(dataEntities));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			Set<DynamicObject> loanBillSet = loanBillMap.get(repayBill.getLong("id"));
			String billNos = loanBillSet.stream().filter(d -> !BillStatusEnum.isAudit(d.getString("status"))
					|| !ConfirmStatusEnum.isYetconfirm(d.getString("confirmstatus")))
					.map(d -> d.getString("number")).collect(Collectors.joining(","));
			if (EmptyUtil.isNoEmpty(billNos)) {
				// The loan name comes from the bill's data source, so the message names the right
				// kind of loan document.
				String loanName = CfmBillCommonHelper.getLoanNameByDataSource(repayBill.getString("datasource"));
				this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_12.loadKDString(loanName, billNos));
			} else {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

	/**
	 * 借据是否存在在途申请单
	 */
	private List<ExtendedDataEntity> validateIsOnWayApply(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		Map<Long, Set<Long>> loanBillIdMap = RepaymentBillValidatorHelper.getLoanBillIdMap(getRepayBills(dataEntities));
		// Loan bill ids from all bills are merged so that in-flight applications are queried once
		// for the whole batch.
		Set<Long> loanBillIds = new HashSet<>(10);
		loanBillIdMap.values().forEach(loanBillIds::addAll);
		DynamicObjectCollection onWayApplys = LoanBillApplyHelper.queryOnWayApplyByIds(loanBillIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			Set<Long> loanBillIdSet = loanBillIdMap.get(repayBill.getLong("id"));
			// Applications are matched to this bill through their loanbill field; any match fails
			// the bill and lists the application numbers.
			String billNos = onWayApplys.stream().filter(d -> loanBillIdSet.contains(d.getLong("loanbill")))
					.map(d -> d.getString("billno")).collect(Collectors.joining(","));
			if (EmptyUtil.isNoEmpty(billNos)) {
				this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_11.loadKDString(billNos));
			} else {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

	/**
	 * 付息借据的利息校验
	 */
	private List<ExtendedDataEntity> validateIsPayInterest(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// Maps each interest-paying loan bill to its repayment date; if two bills pay interest on
		// the same loan bill, the bill iterated later overwrites the date.
		Map<Long, Date> loanBillDateMap = new HashMap<>(dataEntities.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			Date repayDate = repayBill.getDate("bizdate");
			// Only entries marked e_ispayinst take part in the interest check.
			List<DynamicObject> loanEntrys = repayBill.getDynamicObjectCollection("loans").stream().filter(d -> d.getBoolean("e_ispayinst")).collect(Collectors.toList());
			for (DynamicObject loanEntry : loanEntrys) {
				loanBillDateMap.put(loanEntry.getLong("e_loanbill.id"), repayDate);
			}
		}
		// With no interest-paying entries in the batch, every bill passes unchanged.
		if (loanBillDateMap.isEmpty()) {
			return dataEntities;
		}
		// The biz resource of the first bill is used for the whole batch.
		Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnSubmit(loanBillDateMap,
				this.getBizResource(dataEntities.get(0).getDataEntity()));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			boolean isBreak = false;
			List<DynamicObject> loanEntrys = repayBill.getDynamicObjectCollection("loans").stream().filter(d -> d.getBoolean("e_ispayinst")).collect(Collectors.toList());
			for (DynamicObject loanEntry : loanEntrys) {
				long loanBillId = loanEntry.getLong("e_loanbill.id");
				ValidateBean bean = validateBeanMap.get(loanBillId);
				// A bean means a finding for that loan bill; it is reported as an error or a
				// warning, and both kinds drop the bill. There is no break, so every entry can add
				// its own message.
				if (bean != null) {
					this.addMessage(dataEntity, bean.getErrorInfo(), bean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
					isBreak = true;
				}
			}
			if (!isBreak) {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

	/**
	 * 实付利息与测算利息差值的绝对值不能大于参数设置的允许偏差金额
	 */
	private List<ExtendedDataEntity> validateRepayAmountScale(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			DynamicObject org = repayBill.getDynamicObject("org");
			// For the invest data source the deviation parameters are read from the credit org
			// instead of org.
			if (DataSourceEnum.isInvest(repayBill.getString("datasource"))) {
			    org = repayBill.getDynamicObject("creditorg");
            }
			// A bill with no org skips this check and passes.
			if (EmptyUtil.isEmpty(org)) {
				dataEntityList.add(dataEntity);
				continue;
			}
			long orgId = org.getLong("id");
			// cfm007 turns the deviation check on for the org; cfm008 holds the allowed deviation
			// amount.
			if (!CfmSysParamHelper.getAppBoolParameter(orgId, "cfm007")) {
				dataEntityList.add(dataEntity);
				continue;
			}
			boolean isBreak = false;
			BigDecimal controlAmt = CfmSysParamHelper.getAppBigDecimalParameter(orgId, "cfm008");
			for(DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
				BigDecimal calIntAmt = entry.getBigDecimal("e_calintamt");
				BigDecimal actIntAmt = entry.getBigDecimal("e_actintamt");
				// The gap is rounded half-up to 2 places before the comparison; actual 100.005
				// against calculated 100 gives 0.01, which passes when the allowed amount is 0.01.
				BigDecimal abs = actIntAmt.subtract(calIntAmt).abs().setScale(2, RoundingMode.HALF_UP);
				String entityName = repayBill.getDynamicObjectType().getName();
				// fl_rentpaybill entities are exempt; only the first row over the limit is
				// reported, then the entry loop stops.
				if(!StringUtils.equals(entityName, "fl_rentpaybill") && abs.compareTo(controlAmt) > 0) {
					String dataSource = repayBill.getString("datasource");
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行%2$s与测算利息之差绝对值%3$s不能大于参数设置的允许偏差金额%4$s，请修改%5$s。",
							"RepaymentBillSubmitValidator_1", "tmc-cfm-business"),
							entry.get("seq"), InterestValidateHelper.getPayIntName(dataSource), abs, controlAmt, InterestValidateHelper.getPayIntName(dataSource)));
					isBreak = true;
					break;
				}
			}
			if (!isBreak) {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

	/**
	 * 利息在途校验
	 */
	private List<ExtendedDataEntity> validateIngInterest(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// 单据Id与校验提示信息map
		Map<Long, String> validIngInterestMap = InterestValidateHelper.validIngInterest(getRepayBills(dataEntities));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			long repayBillId = repayBill.getLong("id");
			String ingInterestMsg = validIngInterestMap.get(repayBillId);
			if (EmptyUtil.isNoEmpty(ingInterestMsg)) {
				this.addErrorMessage(dataEntity, ingInterestMsg);
			} else {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

	/**
	 * 还款金额不能超过借据可还金额；全额还款且未付息时提示
	 */
	private List<ExtendedDataEntity> validateLoanRepayAmount(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// Locked amounts are fetched once for every loan bill referenced in the batch.
		Set<Long> loanBillIds = RepaymentBillValidatorHelper.getLoanBillIds(dataEntities);
		Map<Long, BigDecimal> loanRepayAmtMap = RepaymentBillRepository.getLockInAmout(loanBillIds);
		// Declared outside the bill loop, so repayment amounts add up per loan bill across all
		// bills in the batch, not just within one bill.
		Map<Long, BigDecimal> amtByBill = new HashMap<>(loanBillIds.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			boolean isBreak = false;
			AbstractBizResource bizResource = this.getBizResource(repayBill);
			for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
				// The loan bill reference supplies drawamount, endinstdate and loanrate for the
				// checks below.
				DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");//借据
				Long loanBillpkid = loanBillF7.getLong("id");//借据id
				// Repayable is drawamount minus the locked amount; drawamount 1000 with 300 locked
				// leaves 700 repayable.
				Date loanEndInstDate = loanBillF7.getDate("endinstdate");
				//借据已锁定金额
				BigDecimal lockinamount = loanRepayAmtMap.get(loanBillpkid);
				//借据可还金额=借据金额-借据已锁定金额
				BigDecimal repayableamount = loanBillF7.getBigDecimal("drawamount").subtract(lockinamount);
				// 本行还款金额
				BigDecimal repayamount = entry.getBigDecimal("e_repayamount");
				// With 700 repayable, bill A repaying 400 and bill B repaying 400 gives a running
				// total of 800 at B, so B fails and A passes.
				if (amtByBill.containsKey(loanBillpkid)) {
					amtByBill.put(loanBillpkid, amtByBill.get(loanBillpkid).add(repayamount));
				} else {
					amtByBill.put(loanBillpkid, repayamount);
				}
				// A total above the repayable amount is an error. A total exactly equal, on an
				// entry not paying interest, may instead raise the full-repayment warning below.
				if (amtByBill.get(loanBillpkid).compareTo(repayableamount) > 0) {
					// 借据累计还款金额 大于 借据可还金额
					this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSubmitValidator_0
							.loadKDString(dataEntity.getValue("billno"), repayableamount.toPlainString()));
					isBreak = true;
					break;
				} else if (!entry.getBoolean("e_ispayinst") && amtByBill.get(loanBillpkid).compareTo(repayableamount) == 0) {
					// 全额还款且未付息
					DynamicObject product = repayBill.getDynamicObject("productfactory");
					// The warning applies when there is no product, or when the product has
					// iscallint set.
					if (product == null || product.getBoolean("iscallint")) {
						// The interest end date must be missing, or
						// DateUtils.getDiffDays(endinstdate, bizdate) must be more than 2.
						if (loanEndInstDate == null
								|| DateUtils.getDiffDays(loanEndInstDate, repayBill.getDate("bizdate")) > 2) {
							// 还款日期距借据结息日超过2天
							// 利率非零、手工提交且未关闭提示
							BigDecimal loanRate = loanBillF7.getBigDecimal("loanrate");
							// The warning needs a non-zero loan rate, a manual (not auto) bill and
							// the option flag equal to "true"; it stops the entry loop and drops
							// the bill like an error does.
							if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) != 0 && !repayBill.getBoolean("auto")
									&& "true".equals(this.getOption().getVariableValue(FLAG_ISMUSTPAYINST, "true"))) {
								this.addWarningMessage(dataEntity, bizResource.getRbLastRepayInst());
								isBreak = true;
								break;
							}
						}
					}
				}
			}
			if (!isBreak) {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}

}
