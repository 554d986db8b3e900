/*
 * Cancels confirmation on repayment bills. process first sets the linked repayment applications
 * back to in-progress. It then cancels confirmation on the confirmed interest bills of those
 * bills, clears the bills' confirmation fields and saves them. beforeCommit writes the repayment
 * back to every referenced loan bill and cancels the credit-limit return for all of the bills.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取消确认
 */
public class RepaymentBillUnConfirmService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("loans");
		selector.add("repayapplyf7");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
		selector.add("billno");
		selector.add("paybill");
		selector.add("confirmstatus");
		selector.add("confirmer");
		selector.add("confirmtime");

		return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills are handled in the order given, with no date sort.
        List<DynamicObject> repayBills = Arrays.asList(dataEntities);
        //更新还款申请单执行状态
		CfmBillCommonHelper.updateApplyBizStatus(repayBills, "repayapplyf7", "cfm_repayapplybill", ApplyBusinessStatusEnum.HANDING.getValue());
        //取消确认关联的利息单
        unconfirmInterest(repayBills);
        //更新相关字段
        BusinessHelper.clearConfirmInfo(repayBills);
        // Explicitly saves the bills after their confirmation fields are cleared.
        SaveServiceHelper.save(dataEntities);
    }

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		// 回写借据信息
		Set<Long> loanBillIds = new HashSet<Long>(8);
		// The set keeps each loan bill id once across all bills and entries.
		for (DynamicObject repayBill : dataEntities) {
			loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream()
					.map(d -> d.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet()));
		}
		LoanWriteBackHelper.writeBack(new ArrayList<Long>(loanBillIds), LoanWBTypeEnum.REPAYMENT);
        //取消返还融资额度
        RepayServiceHelper.batchCancelReturnCreditLimit(Arrays.asList(dataEntities));

    }

    /**
     * Cancels confirmation only on cfm_interestbill records tied to these bills; if that fails it
     * throws, which stops the whole operation.
     */
    private void unconfirmInterest(List<DynamicObject> repayBills) {
	    Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getIsPayIntRepayLoanBillIdMap(repayBills);
        // An empty map means no bill pays interest, so no query is made.
        if (repayLoanBillIdMap.isEmpty()){
            return;
        }
        List<Long> repayIds = new ArrayList<>(repayLoanBillIdMap.keySet());
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        if (repayIds.isEmpty()||loanBillIds.isEmpty()){
            return;
        }
        // Restricts the query to interest bills that are already confirmed, so unconfirmed ones
        // are left alone.
        QFilter instFilter = new QFilter("repaymentid", "in", repayIds)
                .and((new QFilter("sourcebillid", "in", loanBillIds))
                        .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())));
        // 查询已确认的利息单，执行取消确认
        List<Object> interestBillIds = QueryServiceHelper.queryPrimaryKeys("cfm_interestbill", instFilter.toArray(), null, -1);
        if (EmptyUtil.isNoEmpty(interestBillIds)) {
            OperateOption option = OperateOption.create();
            // Passes repaymentFlag to the cancelconfirm operation on the interest bills.
            option.setVariableValue("repaymentFlag", "true");
            OperationResult result = TmcOperateServiceHelper.execOperate("cancelconfirm", "cfm_interestbill", interestBillIds.toArray(), option);
            // On failure the interest operation's message is wrapped in a business exception, and
            // no bill is left half-unconfirmed.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单取消确认失败,失败信息:  %s。", "RepaymentBillUnConfirmService_1", "tmc-cfm-business",
                        new Object[0]), result.getMessage()));
            }
        }
    }


}
