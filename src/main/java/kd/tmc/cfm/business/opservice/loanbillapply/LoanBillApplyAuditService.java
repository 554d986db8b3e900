/*
 * Audits loan application bills. getSelector lists the fields the audit loads: header fields, then
 * the repayment plan entry, the interest entry and the interest sub-entry, each followed by its
 * fields. process first copies application data onto the loan bills and then writes back to them,
 * passing false to both helpers.
 */
package kd.tmc.cfm.business.opservice.loanbillapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 放款申请单审核
 */
public class LoanBillApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // 8 is only the starting capacity; the list grows to hold every field added below.
        List<String> sic = new ArrayList<>(8);
        sic.add("loanbillno");
        sic.add("term");
        sic.add("expiredate");
        sic.add("startintdate");
        sic.add("bizstatus");
        sic.add("loanbill");
        sic.add("handinstplan");
        sic.add("creditortype");
        sic.add("confirmstatus");
        sic.add("settlestatus");
        //还款计划
        sic.add("repayplan_entry");
        // From here on, each trailing comment labels the field added on the line above it; for
        // example, the expected repayment date label belongs to exrepaymentdate.
        sic.add("exrepaymentdate");
        //预计还款日
        sic.add("exdrawamount");
        //计划还本金额
        sic.add("erepayamount");
        //已还金额
        sic.add("enotrepayamount");
        //未还金额
        sic.add("repaystate");
        //还款状态
        sic.add("repaymentdesc");
        //还款说明
        sic.add("repayaccount");
        //还款账户
        sic.add("repaymentmodifier");
        //还款修改人
        sic.add("repaymentmodifytime");
        //还款修改时间
        sic.add("interest_entry");
        // The fields that follow interest_entry belong to that entry.
        sic.add("intway");
        //计息方式
        sic.add("interestseq");
        //计息序号
        sic.add("intstartdate");
        //计息起始日
        sic.add("intenddate");
        //计息结束日
        sic.add("interesdate");
        //计息日
        sic.add("interestcalamount");
        //计息金额
        sic.add("intstate");
        //计息状态
        sic.add("instdescription");
        //计息说明
        sic.add("intaccount");
        //计息账户
        sic.add("interest_subentry");
        // The fields that follow interest_subentry belong to that sub-entry.
        sic.add("intereststartdate");
        //结息起始日
        sic.add("interestenddate");
        //结息结束日
        sic.add("interestdate");
        //结息日
        sic.add("interestbalance");
        //结息本金
        sic.add("interestrate");
        //结息利率
        sic.add("interestdays");
        //结息天数
        sic.add("interestamount");
        //结息金额
        sic.add("interestway");
        //结息方式
        sic.add("floatrate");
        //浮动利率
        sic.add("benchmarkrate");
        //基准利率
        sic.add("floatint");
        // benchmarkint and floatint carry no label comment.
        sic.add("benchmarkint");
        sic.add("lasttotalint");
        //上期累计复利
        sic.add("curtotalint");
        //本期累计复利
        sic.add("confirmratedate");
        //利率确认日期
        sic.add("lookdays");
        //回溯天数
        return sic;
    }

    /**
     * The loan bill update runs before the write-back, and the order of the two calls is kept as
     * shown.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //放款申请单数据更新到放款单
        LoanBillApplyHelper.updateLoanBill(dataEntities, false);
        //回写放款单
        LoanBillApplyHelper.loanWriteBack(dataEntities, false);
    }
}
