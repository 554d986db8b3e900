/*
 * Validates the surety (deposit) deduction on repayment bills and rent payment bills that have
 * issuretyrepay set, using their first surety entry. getSelector declares the fields the checks
 * read, validate walks every bill, and checkSuretyRepay finds the surety bill and runs three
 * independent checks. Each failed check adds its own message to that bill, so one bill can collect
 * several.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSuretyRepayValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list so these fields are loaded before validate reads them;
     * dotted names such as loans.e_ispayinst name fields inside the loans entries.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry_surety");
        selector.add("suretyrepayamt");
        selector.add("suretybill");
        selector.add("totalamt");
        selector.add("amount");
        selector.add("loans");
        selector.add("loancontractbill");
        selector.add(String.join(".", "loans", "e_ispayinst"));
        selector.add(String.join(".", "loans", "e_combineinst"));
        selector.add(String.join(".", "loans", "e_actintamt"));
        selector.add(String.join(".", "suretybill", "surplusamount"));
        return selector;
    }

    /**
     * Each bill is checked on its own, and the shown checks record problems with addMessage.
     */
    public void validate(ExtendedDataEntity[] repayBills) throws KDBizException {
        for (ExtendedDataEntity dataEntity : repayBills) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            this.checkSuretyRepay(dataEntity, repayBill);
        }
    }

    private void checkSuretyRepay(ExtendedDataEntity dataEntity, DynamicObject repayBill) {
        if (!repayBill.getBoolean("issuretyrepay")) {
            return;
        }
        DynamicObjectCollection sureties = repayBill.getDynamicObjectCollection("entry_surety");
        if (EmptyUtil.isNoEmpty(sureties)) {
            // Only the first surety entry is examined; any further entries are ignored.
            DynamicObject surety = sureties.get(0);
            BigDecimal suretyRepayAmt = surety.getBigDecimal("suretyrepayamt");
            DynamicObject suretyBill = surety.getDynamicObject("suretybill");
            if (EmptyUtil.isEmpty(suretyBill) && EmptyUtil.isNoEmpty(repayBill.getDynamicObject("loancontractbill"))) {
                //分录未指定保证金单时，按贷款合同加载
                suretyBill = SuretyHelper.loadSuretyBillByDebit(repayBill.getDynamicObject("loancontractbill").getLong("id"));
            }
            // With no surety bill from the entry or the loan contract there is no balance to
            // compare, so the bill passes.
            if (EmptyUtil.isEmpty(suretyBill)) {
                return;
            }

            //保证金余额校验
            BigDecimal surplusAmount = suretyBill.getBigDecimal("surplusamount");
            BigDecimal payAmt;
            // Rent payment bills compare against totalamt, and all other entity types compare
            // against amount.
            if (repayBill.getDataEntityType().getName().equals("fl_rentpaybill")) {
                //租金支付单
                payAmt = repayBill.getBigDecimal("totalamt");
            } else {
                //贷款还款
                payAmt = repayBill.getBigDecimal("amount");
            }

            // For example, a deduction of 600 against a surplus of 500 adds this message, while a
            // deduction of 500 passes.
            if (suretyRepayAmt.compareTo(surplusAmount) > 0) {
                addMessage(dataEntity, ResManager.loadKDString("保证金抵扣金额必须小于等于保证金剩余金额。", "RepaymentBillSuretyRepayValidator_0", "tmc-cfm-business", new Object[0]));
            }
            // The datasource picks the resource that supplies the wording of the repay-amount
            // message.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(repayBill.getString("datasource"));
            //保证金抵扣金额 > 还款金额
            if (suretyRepayAmt.compareTo(payAmt) > 0) {
                addMessage(dataEntity, bizResource.getSuretyRepayAmtLessAndEqualsRepayAmt());
            }
            //保证金抵扣金额 = 0
            if (repayBill.getBoolean("issuretyrepay") && EmptyUtil.isEmpty(suretyRepayAmt)) {
                addMessage(dataEntity, ResManager.loadKDString("抵扣金额不能为0。", "RepaymentBillSuretyRepayValidator_2", "tmc-cfm-business", new Object[0]));
            }
        }
    }

}
