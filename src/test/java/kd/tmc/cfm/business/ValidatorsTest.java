/*
 * Checks the messages of several validators: contract apply unaudit, loan apply submit, extension
 * unaudit, rate adjustment unaudit and the loan amount cap. Helpers build JSON rows that differ
 * only in ids, dates and statuses, so each id in a batch meets one rule. Where the messages are
 * compared exactly, they follow the order of the ids.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Contract apply unaudit, financing apply submit, extension unaudit, rate adjustment unaudit, amount maximum. */
class ValidatorsTest extends OperationTestSupport {

    /**
     * The row is always audited; bizStatus and modifyTime decide which unaudit rule it meets.
     */
    private static String apply(long id, long contractId, String bizStatus, String modifyTime, String creditorType) {
        return "{'id':" + id + ",'billno':'CA-" + id + "','billstatus':'C','bizstatus':'" + bizStatus + "','creditortype':'"
                + creditorType + "','loancontractbill':{'ref':'cfm_loancontractbill','id':" + contractId + "},'modifytime':'"
                + modifyTime + "'}";
    }

    @Test
    void contractApplyUnauditOnlyTheLatestWithoutDownstreamBills() {
        // Contract 71 has two done applies, 701 older than 702. Apply 703 on contract 72 is still
        // handing, and loan bill 711 is linked downstream of 704.
        given("{'cfm_loancontractbill':[{'id':71,'number':'LC-71'},{'id':72,'number':'LC-72'},{'id':73,'number':'LC-73'}],"
                + "'cfm_contract_apply':[" + apply(701, 71, "done", "2026-01-10", "bd_finorginfo") + ","
                + apply(702, 71, "done", "2026-02-01", "bd_finorginfo") + "," + apply(703, 72, "handing", "2026-02-01", "bd_finorginfo") + ","
                + apply(704, 73, "done", "2026-02-01", "settlecenter") + "],"
                + "'cfm_loanbill':[{'id':711,'billno':'LB-711'}],"
                + "'botp_link':[{'id':721,'sourceform':'cfm_contract_apply','sourceid':704,'targetform':'cfm_loanbill','targetid':711}]}");
        // Only 702, the latest of contract 71, goes back to A. 701 is refused because a later
        // apply exists, 703 because its contract has an unfinished apply, and 704 because of
        // LB-711.
        OperationResult result = run("cfm_contract_apply", "unaudit", new Object[]{701L, 702L, 703L, 704L});
        assertEquals("LC-71存在多张申请单，必须按倒序顺序依次反审核。\n"
                + "合同LC-72存在未完成的合同申请单，不能反审核。\n"
                + "已生成下游单据：LB-711，请先删除下游单据。\n", messages(result));
        assertEquals("A", load(702L).getString("billstatus"));
        assertEquals("C", load(701L).getString("billstatus"));
        // With 702 undone, 701 is now the latest and unaudits, run with back=back.
        assertTrue(run("cfm_contract_apply", "unaudit", new Object[]{701L}, "back=back").isSuccess());
    }

    @Test
    void loanApplySubmitChecksDatesAndCreditor() {
        // These are the fields of a submittable apply: fixed 3.5 rate, a bank creditor, a product
        // and a guarantee.
        String head = "'billstatus':'A','interesttype':'fixed','interestrate':3.5,'creditortype':'bd_finorginfo',"
                + "'finproduct':{'ref':'cfm_finproduct','id':5},'guarantee':'2',";
        // Only 工商银行 exists as a creditor, so 802's creditor is not found. 803 has its dates
        // swapped, and 804 requires a scheme it does not have.
        given("{'bd_finorginfo':[{'id':3,'name':'工商银行'}],'cfm_loan_apply':["
                + "{'id':801," + head + "'textcreditor':'工商银行','startdate':'2026-03-01','enddate':'2027-03-01'},"
                + "{'id':802," + head + "'textcreditor':'建设银行','startdate':'2026-03-01','enddate':'2027-03-01'},"
                + "{'id':803," + head + "'textcreditor':'工商银行','startdate':'2027-03-01','enddate':'2026-03-01'},"
                + "{'id':804,'billstatus':'A','isneedscheme':true}]}");
        // 801 passes to B, and the three messages belong to 802, 803 and 804 in that order.
        OperationResult result = run("cfm_loan_apply", "submit", new Object[]{801L, 802L, 803L, 804L});
        assertEquals("B", load(801L).getString("billstatus"));
        assertEquals("债权人'建设银行'数据不存在。\n预计开始日期不能大于预计结束日期。\n请录入方案。\n", messages(result));
    }

    private static String extendBill(long id, long contractId, String loanNo, String extra) {
        // Every extension is audited, with an old expiry of 2026-06-30 and one renewed loan; extra
        // is appended as raw fields after the defaults.
        return "{'id':" + id + ",'billno':'EX-" + id + "','billstatus':'C','datasource':'cfm','creditortype':'bd_finorginfo',"
                + "'loancontractbill':{'ref':'cfm_loancontractbill','id':" + contractId + "},'prevrenewalexpiredate':'2026-06-30',"
                + "'createtime':'2026-06-01','loanbilllist':[{'drawbillno':'" + loanNo + "','isrenewal':true,"
                + "'e_prevrenewalexpiredate':'2026-06-30'}]" + extra + "}";
    }

    @Test
    void extendUnauditBlockedByLaterBills() {
        // Each extension meets one blocker past the 2026-06-30 expiry. 602 has a loan on
        // 2026-07-01, 603 a rate adjustment effective on 2026-06-30 itself, and 604 an interest
        // bill on 2026-07-21. 605 is an already confirmed in-unit extension, and 606 has a batch
        // pre-interest to 2026-07-31. 601 has none.
        given("{'cfm_loancontractbill':[{'id':61},{'id':62},{'id':63},{'id':64},{'id':65},{'id':66}],"
                + "'cfm_loanbill':[{'id':621,'loancontractbill':{'ref':'cfm_loancontractbill','id':62},'bizdate':'2026-07-01'}],"
                + "'cfm_rateadjustbill':[{'id':631,'billstatus':'C','loancontractbill':{'ref':'cfm_loancontractbill','id':63},'adjusteffectdate':'2026-06-30'}],"
                + "'cfm_interestbill':[{'id':641,'billstatus':'C','loanbillno':'LB-64','bizdate':'2026-07-21'}],"
                + "'cfm_intbill_batch_pre':[{'id':661,'biztype':'preint','preintdate':'2026-07-31','entry':[{'loannum':'LB-66'}]}],"
                + "'cfm_contractextendbill':[" + extendBill(601, 61, "LB-61", "") + "," + extendBill(602, 62, "LB-62", "") + ","
                + extendBill(603, 63, "LB-63", "") + "," + extendBill(604, 64, "LB-64", "") + ","
                + extendBill(605, 65, "LB-65", ",'creditortype':'innerunit','confirmstatus':'yetconfirm'") + ","
                + extendBill(606, 66, "LB-66", "").replace("}]", "},{'drawbillno':'LB-67','isrenewal':false}]") + "]}");
        // 601 alone returns to A; the five messages follow 602 to 606.
        OperationResult result = run("cfm_contractextendbill", "unaudit", new Object[]{601L, 602L, 603L, 604L, 605L, 606L});
        assertEquals("A", load(601L).getString("billstatus"));
        assertEquals("存在业务日期晚于原到期日的提款单，不能反审核。\n"
                + "存在调整生效日期不早于原到期日的已审核利率调整单，不能反审核。\n"
                + "放款单LB-64存在付息日期晚于原到期日的付息单，不能反审核。\n"
                + "确认状态须为待确认，才能反审核。\n"
                + "放款单LB-66存在预提截止日晚于原到期日的预提单，不能反审核。\n", messages(result));
    }

    /**
     * An audited rate adjustment with one adjusted loan row and its effective date.
     */
    private static String rateAdjust(long id, long loanId, String date) {
        return "{'id':" + id + ",'billstatus':'C','datasource':'cfm','entry':[{'ldrawbill':{'ref':'cfm_loanbill','id':" + loanId
                + "},'lisadjust':true,'ladjusteffectdate':'" + date + "'}]}";
    }

    @Test
    void rateAdjustUnauditBlockedByLaterAdjustOrPaidInterest() {
        // Loan 911 last paid interest on 2026-03-21, before the 2026-05-01 adjustment, so 901 may
        // go back. Loans 941 and 981 paid on 2026-06-21, after it.
        given("{'cfm_loanbill':[{'id':911,'billno':'LB-911','number':'LB-911','lastpayinstdate':'2026-03-21'},"
                + "{'id':931,'billno':'LB-931','number':'LB-931'},{'id':941,'billno':'LB-941','number':'LB-941','lastpayinstdate':'2026-06-21'},"
                + "{'id':951,'billno':'LB-951','number':'LB-951'},{'id':971,'billno':'LB-971','number':'LB-971'},"
                + "{'id':981,'billno':'LB-981','number':'LB-981','lastpayinstdate':'2026-06-21'}],"
                + "'cfm_contractextendbill':[{'id':972,'billstatus':'C','loanbilllist':[{'drawbillno':'LB-971','isrenewal':true,"
                + "'e_prevrenewalexpiredate':'2026-06-30'}]}],"
                + "'cfm_interestbill':[{'id':961,'billstatus':'A','loanbillno':'LB-951'}],"
                + "'cfm_rateadjustbill':[" + rateAdjust(901, 911, "2026-05-01") + "," + rateAdjust(903, 931, "2026-05-01") + ","
                + rateAdjust(904, 941, "2026-05-01") + "," + rateAdjust(905, 931, "2026-08-01") + "," + rateAdjust(906, 951, "2026-05-01") + ","
                + rateAdjust(907, 971, "2026-05-01") + "," + rateAdjust(908, 981, "2026-05-01").replace("'cfm'", "'ifm'") + "]}");
        // 903 is blocked by the later 905 on loan 931, 906 by the draft interest bill on LB-951,
        // and 907 by the extension of LB-971. 908, switched to ifm, names its loan 贷款单 instead of
        // 提款单. That makes five errors for six ids.
        OperationResult result = run("cfm_rateadjustbill", "unaudit", new Object[]{901L, 903L, 904L, 906L, 907L, 908L});
        assertEquals("A", load(901L).getString("billstatus"));
        String messages = messages(result);
        assertTrue(messages.contains("提款单LB-931存在之后的利率调整单，请先反审核之后的利率调整单。"));
        assertTrue(messages.contains("提款单LB-941在调息日之后已付息，不能反审核。"));
        assertTrue(messages.contains("调整的放款单存在未审核的付息单或业务处理单，不能反审核。"));
        assertTrue(messages.contains("提款单LB-971存在之后的展期单，不能反审核。"));
        assertTrue(messages.contains("贷款单LB-981在调息日之后已付息，不能反审核。"));
        assertEquals(5, result.getAllErrorInfo().size());
    }

    @Test
    void loanSaveRefusesTooLargeAmount() {
        // The contract leaves 50000000000000 undrawn, so only the fixed cap of 9999999999999.99
        // stops a draw of 20000000000000.
        given("{'cfm_loancontractbill':[{'id':401,'billstatus':'C','notdrawamount':50000000000000,'startdate':'2026-01-01'}],"
                + "'cfm_loanbill':[{'id':412,'loancontractbill':{'ref':'cfm_loancontractbill','id':401},'sourcebillid':401,"
                + "'repaymentway':'bqhblsbq','drawamount':20000000000000}]}");
        assertEquals("提款金额不能大于9999999999999.99。\n", messages(run("cfm_loanbill", "save", new Object[]{412L})));
    }
}
