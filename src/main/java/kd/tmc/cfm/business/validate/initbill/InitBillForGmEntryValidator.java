/*
 * Validates the guarantee data of each initialization bill, and may add several errors to one
 * bill. The bill's comma-separated guarantee ways may not combine the no-guarantee value with
 * others. When none of the ensure, mortgage or pledge ways is chosen, every loan entry row's
 * guarantee sub-entry may hold only credit guarantee rows. Otherwise each loan row's non-credit
 * rows are checked against their guarantee contract and their ratios are summed. An empty
 * sub-entry is an error only when the main org's guarantee parameter isrelatedebt is on.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款初始化单担保信息校验器
 * 
 */
public class InitBillForGmEntryValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		// These fields are read by validate; gmsubentry rows are reached through loanentry.
		selector.add("guarantee");
		selector.add("guarantee");
		selector.add("loanentry");
		selector.add("gcontract");
		selector.add("gratio");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {		
		for (ExtendedDataEntity extData : dataEntities) {
			DynamicObject initBill = extData.getDataEntity();
			// 担保方式数组，如果是无担保，则其他方式都不能选择；
			
			String guarWay = initBill.getString("guarantee");
			// Empty pieces are dropped, so ",A,B," yields [A, B] and a blank value yields an empty
			// list.
			List<String> guaWayList = Arrays.stream(guarWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
			// No-guarantee alone is accepted; the error does not stop the later checks for this
			// bill.
			if(guaWayList.contains(GuaranteeWayEnum.NONE.getNumberValue()) && guaWayList.size() > 1) {
				//"无担保及其他担保方式不能同时存在";
				this.addErrorMessage(extData, ResManager.loadKDString("无担保及其他担保方式不能同时存在。", "InitBillSaveValidator_07","tmc-cfm-business",new Object[0]));
			}
			// 担保合同应用参数：是否关联债务
			boolean relateDebt = isRelateDebt(initBill);

			// 担保方式既不包含质押，亦不包含保证、抵押
			if (!guaWayList.contains(GuaranteeWayEnum.ENSURE.getNumberValue())
					&& !guaWayList.contains(GuaranteeWayEnum.MORTGAGE.getNumberValue())
					&& !guaWayList.contains(GuaranteeWayEnum.PLEDGE.getNumberValue())) {
				// Each loan row holding a non-credit guarantee row adds its own copy of the same
				// message.
				DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
				for (DynamicObject parentRow : loanEntry) {
					DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
					// 统计非额度担保的担保信息行数
					long notCreditGuaNo = subEntry.stream().filter(r -> !r.getBoolean("gcreditguarantee")).count();
					if (notCreditGuaNo > 0) {
						this.addErrorMessage(extData,
								ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。", "InitBillForGmEntryValidator_1",
										"tmc-cfm-business", new Object[0]));
					}
				}
				// Skips the contract and ratio checks, which only apply when a real guarantee way
				// is chosen.
				continue;
			}
			DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
			for (DynamicObject parentRow : loanEntry) {
				DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
				// 担保方式为保证、抵押或质押
				if (EmptyUtil.isEmpty(subEntry) && relateDebt) {
					// With isrelatedebt off an empty sub-entry passes, since its ratio total stays
					// zero.
					this.addErrorMessage(extData, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。", "InitBillSaveValidator_03","tmc-cfm-business",new Object[0]));
					continue;
				}
				// 过滤掉额度担保信息
				List<DynamicObject> notCreditSubEntry = subEntry.stream().filter(r -> !r.getBoolean("gcreditguarantee")).collect(Collectors.toList());
				// The ratio total is reset for each loan row, so the 100% limit holds per row, not
				// per bill.
				BigDecimal totalRatio = BigDecimal.ZERO;
				for (DynamicObject subRow : notCreditSubEntry) {
					DynamicObject gmContract = subRow.getDynamicObject("gcontract");
					// A row without a contract is skipped and adds nothing to the total.
					if(EmptyUtil.isEmpty(gmContract)) continue;
					// 校验担保合同的状态
					String gmContractNum = gmContract.getString("billno");
					String operationName = this.getOperationName();
					// Each failed check continues to the next row, so that row's gratio is left
					// out of the total.
					if (!BillStatusEnum.AUDIT.getValue().equals(gmContract.getString("billstatus"))) {
						this.addErrorMessage(extData, ResManager.loadKDString("担保合同【%1$s】为非已审核状态，不能%2$s。", "InitBillSaveValidator_08","tmc-cfm-business",
								new Object[] {gmContractNum, operationName}));
						continue;
					}
					// 校验业务状态
					if ("closed".equals(gmContract.getString("bizstatus"))) {
						this.addErrorMessage(extData, ResManager.loadKDString("担保合同【%1$s】业务状态已是关闭状态，不能%2$s。", "InitBillSaveValidator_09","tmc-cfm-business", 
								new Object[] {gmContractNum, operationName}));
						continue;
					}
					String guaranteeWay = gmContract.getString("guaranteeway");
					if(EmptyUtil.isEmpty(guaranteeWay)) continue;
					// The contract's stored ways are converted into the same number values as
					// guaWayList, so the disjoint test compares like with like.
					List<String> onBillList = Arrays.stream(guaranteeWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r))
							.map(r -> GuaranteeWayEnum.exchangeValueToNumberValue(r)).collect(Collectors.toList());
					//判断担保方式是否有交集
					if(Collections.disjoint(guaWayList, onBillList)) {
						this.addErrorMessage(extData,
								ResManager.loadKDString("贷款合同与担保合同的担保方式无交集，请重新选择担保合同。", "InitBillForGmEntryValidator_0",
										"tmc-cfm-business", new Object[0]));
						continue;
					}
				
					// Only rows passing every check count. If the constant is 100, rows of 60 and
					// 50 give 110 and an error; if the 50 row's contract is unaudited, the total
					// is 60 and only the audit error appears.
					totalRatio = totalRatio.add(subRow.getBigDecimal("gratio"));
				}
				// compareTo greater than zero means a total exactly equal to the constant passes.
				if (totalRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
					this.addErrorMessage(extData, ResManager.loadKDString("非额度担保信息的担保比例合计不能大于100%。", "InitBillForGmEntryValidator_2",
							"tmc-cfm-business", new Object[0]));
				}
			}
		}
	}
	
	// 读取主业务组织的担保合同应用参数：是否关联债务
	private boolean isRelateDebt(DynamicObject bizBill) {
		// The main org field name comes from the entity's metadata, so the method works for any
		// bill type that declares a main org.
		DynamicObject mainBizOrg = bizBill.getDynamicObject(EntityMetadataCache.getDataEntityType(bizBill.getDataEntityType().getName()).getMainOrg());
		// A bill without a main org is treated as having isrelatedebt off.
		if (EmptyUtil.isEmpty(mainBizOrg)) {
			return false;
		}
		// Reads the boolean isrelatedebt parameter of the guarantee app for the main org's id.
		return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), mainBizOrg.getLong("id"), "isrelatedebt");
	}
}
