/*
 * Audits interest bills. process marks every bill as waiting for confirmation. It then either sets
 * a settlement status, when the creditor is the settlement center, or collects the bill for
 * automatic confirmation and fills the confirmation info for the whole group in one call.
 * beforeCommit reselects the same bills with isAutoConfirmBill. It writes interest back once per
 * distinct source loan bill and then auto writes off each selected bill with the "settleinfo"
 * operation variable. Both phases read "repayAutoConfirm" from the same operation variables.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestBillAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(InterestBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // The fields read here, in isAutoConfirm and in the helpers are appended to the parent's
        // list and the helper's audit selector.
        List<String> ias = super.getSelector();
        ias.addAll(InterestServiceHelper.getAuditSelector());
        ias.add("creditortype");
        ias.add("settlestatus");
        ias.add("instbillctg");
        ias.add("sourcebillid");
        ias.add("datasource");
        ias.add("creditortype");
        ias.add("creditorg");
        ias.add("org");
        ias.add("loanbillno");
        ias.add("combineinst");
        ias.add("repaymentid");
        ias.add("isrelcash");
        ias.add("eassrcid");
        ias.add("bankcheckflag");
        ias.add("convertintamt");
        return ias;
    }

    /**
     * 处理接息单-审核
     *
     * @param dataEntities dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The batch size is only an upper bound on the capacity, since settlement-center bills and
        // bills that are not auto-confirmed are skipped.
        List<DynamicObject> autoConfirmBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject intBill : dataEntities) {
            // Every bill gets waiting-to-confirm first; only the auto-confirm group has its
            // confirmation info filled afterwards.
            intBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());

            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype"))) {
                // 结算中心作为贷款方的场景，只改变结算中心处理状态
                String entityName = intBill.getDataEntityType().getName();
                // The entity type picks the status: an interest bill becomes submitted, and any
                // other entity becomes accepted.
                if ("cfm_interestbill".equals(entityName)) {   // 接息
                    intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());  // 已提交
                } else {    // 贷款单
                    intBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());  // 已受理
                }
            } else if (isAutoConfirm(intBill)) {
                autoConfirmBills.add(intBill);
            }
        }
        // 确认
        if (!autoConfirmBills.isEmpty()) {
            // The whole auto-confirm group is handled in one helper call, which the guard skips
            // when no bill qualifies.
            BusinessHelper.fillConfirmInfo(autoConfirmBills);
        }
    }

    /**
     * 对自动确认的单据回写还款计划并自动核销. Tips:结算中心的不走这一步.
     *
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // This applies the same test as process (not settlement center and isAutoConfirm), so
        // write-back and write-off act only on the auto-confirmed bills.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities).filter(this::isAutoConfirmBill)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(interestBills)) {
            // The set removes repeated loans; for example, three bills from two loans give two
            // write-back ids.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);
            // The value is read once and passed unchanged to every write-off call.
            String settleInfoStr = getOperationVariable().get("settleinfo");
            // 在回写计划基础上再自动核销
            for (DynamicObject intBill : interestBills) {
                LoanBillHelper.autoWriteOff(intBill, settleInfoStr);
            }
        }
    }

    /**
     * 非确认中心结算，且是自动确认的单据
     *
     * @param intBill
     * @return
     */
    private boolean isAutoConfirmBill(DynamicObject intBill) {
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype"))
                && isAutoConfirm(intBill);
    }

    // 待审核=>已审核的自动确认.
    private boolean isAutoConfirm(DynamicObject intBill) {
        // Pay-interest bills follow BusinessHelper.isAutoConfirm. Principal-and-interest bills
        // auto-confirm when the variable is "true", or when it is empty and the helper agrees. Any
        // prepaid-interest category always auto-confirms. For example, a principal-and-interest
        // bill with "false" fails the first three tests.
        String repayAutoConfirm = getOperationVariable().get("repayAutoConfirm");
        logger.info("repayAutoConfirm:" + repayAutoConfirm);
        String instBillCtg = intBill.getString("instbillctg");
        boolean autoConfirm = InterestbillctgEnum.isPayinterst(instBillCtg) && BusinessHelper.isAutoConfirm(intBill);
        // && binds tighter than ||, so each assignment adds one more alternative to the result.
        autoConfirm = autoConfirm || InterestbillctgEnum.isPayprinandinte(instBillCtg) && "true".equals(repayAutoConfirm);
        autoConfirm = autoConfirm || InterestbillctgEnum.isPayprinandinte(instBillCtg)
                && EmptyUtil.isEmpty(repayAutoConfirm) && BusinessHelper.isAutoConfirm(intBill);
        autoConfirm = autoConfirm || LoanBillHelper.isPrePayint(instBillCtg);
        return autoConfirm;
    }

}
