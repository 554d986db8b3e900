/*
 * Takes cfm_loanbill through save, submit, audit, unaudit, confirm and unconfirm. All loans sit on
 * one 1,000,000 contract (id 10) with credit limit 7: loans 101 and 102 for 300,000 and 200,000,
 * plus any extra loans a test builds with loan. Tests check the generated repayment plan and the
 * credit-use rows found by sourcebillid. They also check the contract's drawn amount and status.
 * Several tests run mixed batches, where one bill is refused and the others must still go through.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Engine;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Save, submit, audit, unaudit, confirm, unconfirm of cfm_loanbill. */
class LoanBillLifecycleTest extends OperationTestSupport {

    /**
     * Single-id arrays that are shared by tests and passed to run. They are never modified.
     */
    private static final Object[] B1 = {101L};
    private static final Object[] B2 = {102L};

    /** A contract of 1,000,000 with a credit limit; in-group loans sourced from the finance company (ifm). */
    private static void givenLoans(String contractStatus, String bill1, String bill2, String... more) {
        // bill1 and bill2 are extra fields appended to loans 101 and 102, while each entry of more
        // is a complete extra loan. Any earlier data in the store is not cleared here.
        given("{'cfm_creditlimit':[{'id':7,'number':'CL-1'}],'cfm_stageplan':[{'id':8}],'am_accountbank':[{'id':6}],"
                + "'cfm_loancontractbill':[{'id':10,'billno':'LC-1','contractstatus':'" + contractStatus + "',"
                + "'creditlimit':{'ref':'cfm_creditlimit','id':7},'amount':1000000,"
                + "'startdate':'2024-01-01','enddate':'2026-12-31'}],"
                + "'cfm_loanbill':[" + loan(101, 300000, bill1) + "," + loan(102, 200000, bill2)
                + (more.length == 0 ? "" : "," + String.join(",", more)) + "]}");
    }

    /**
     * Builds an in-group loan sourced from ifm, drawn on 2024-03-01 and expiring on 2025-03-01,
     * with convertdrawamt equal to drawamount. extra is placed after a comma, so it must be
     * non-empty.
     */
    private static String loan(int id, int amount, String extra) {
        return "{'id':" + id + ",'datasource':'ifm','loantype':'bankloan','lendernature':'ingroup',"
                + "'loancontractbill':{'ref':'cfm_loancontractbill','id':10},'sourcebillid':10,"
                + "'creditortype':'bd_finorginfo','creditlimit':{'ref':'cfm_creditlimit','id':7},"
                + "'accountbank':{'ref':'am_accountbank','id':6},'drawamount':" + amount + ",'convertdrawamt':" + amount
                + ",'repaymentway':'dqhblsbq','stageplan':{'ref':'cfm_stageplan','id':8},'bizdate':'2024-03-01',"
                + "'startintdate':'2024-03-01','expiredate':'2025-03-01'," + extra + "}";
    }

    /**
     * Credit-use rows are linked to a loan only by sourcebillid, so a loan with no use returns an
     * empty list.
     */
    private static List<DynamicObject> creditUses(long billId) {
        return Query.load("cfm_credituse", new QFilter[]{new QFilter("sourcebillid", "=", billId)}, null);
    }

    /**
     * Reads the drawn amount from contract 10, which confirm and unconfirm recompute.
     */
    private static BigDecimal contractDrawn() {
        return load(10L).getBigDecimal("drawamount");
    }

    @Test
    void saveGeneratesPlanPreUsesCreditAndStopsOverContractBalance() {
        // 102 已审核，合同尚可提 800,000：900,000 的 103 被拦下
        givenLoans("registered", "'billstatus':'A'", "'billstatus':'C'", loan(103, 900000, "'billstatus':'A'"));
        OperationResult result = run("cfm_loanbill", "save", new Object[]{101L, 103L});
        assertTrue(messages(result).contains("提款金额不能大于合同的可提款金额"));
        // Loan 101 is saved in the same batch. It gets one plan row for its full 300,000 and
        // notrepayamount 300,000. Its term is 1y0m0d, from 2024-03-01 to 2025-03-01, and its
        // credit use is only pre-occupied.
        DynamicObject bill = load(101L);
        assertEquals(1, bill.getDynamicObjectCollection("repayplan_entry").size());
        assertEquals(0, new BigDecimal(300000).compareTo(bill.getDynamicObjectCollection("repayplan_entry").get(0)
                .getBigDecimal("exdrawamount")));
        assertEquals(0, new BigDecimal(300000).compareTo(bill.getBigDecimal("notrepayamount")));
        assertEquals("1y0m0d", bill.getString("term"));
        assertTrue(creditUses(101L).get(0).getBoolean("preoccupy"));
        // The refused loan 103 is left without a billno.
        assertTrue(load(103L).getString("billno").isEmpty());
    }

    @Test
    void saveOfNewBillLinksItsCreditUse() {
        givenLoans("registered", "'billstatus':'A'", "'billstatus':'A'");
        DynamicObject bill = load(101L);
        // An id of 0 makes save treat the loan as new. Engine.execute is called directly on the
        // object, and the new key from getSuccessPkIds is used to find its credit use.
        bill.set("id", 0L);
        OperationResult result = Engine.execute("cfm_loanbill", "save", new DynamicObject[]{bill}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals(1, creditUses((Long) result.getSuccessPkIds().get(0)).size());
    }

    @Test
    void initSaveLeavesUnsetDatesEmpty() {
        givenLoans("registered", "'billstatus':'A','receivedate':null", "'billstatus':'A'");
        // With byInit=true and receivedate=null, save marks the loan as initial and does not fill
        // the empty receivedate.
        assertTrue(run("cfm_loanbill", "save", B1, "byInit=true", "receivedate=null", "drawamount=300000").isSuccess());
        assertTrue(load(101L).getBoolean("isinit"));
        assertEquals(null, load(101L).getDate("receivedate"));
    }

    @Test
    void saveOnceDrawAfterClosedOutLoanOnRevolvingContract() {
        // Loan 101 is a once-draw loan that is already closed out. Saving another once-draw loan,
        // 102, succeeds only because the contract is marked iscycleloan before the run.
        givenLoans("executing", "'billstatus':'C','drawway':'once','drawtype':'closeout'", "'billstatus':'A','drawway':'once'");
        DynamicObject contract = load(10L);
        contract.set("iscycleloan", true);
        Store.put(contract);
        assertTrue(run("cfm_loanbill", "save", B2).isSuccess());
    }

    @Test
    void submitTurnsPreUseIntoUseAndChecksAccount() {
        // 103 未关联借款合同
        givenLoans("registered", "'billstatus':'A'", "'billstatus':'A','accountbank':null",
                loan(103, 100000, "'billstatus':'A','loancontractbill':null,'sourcebillid':0"));
        // Saving 101 first gives it a pre-occupied credit use, which submit then turns into a real
        // use.
        assertTrue(run("cfm_loanbill", "save", B1).isSuccess());
        // Loan 102 fails because it has no account bank. Loan 103 has no contract and still
        // submits, so only 102 stays in A.
        OperationResult result = run("cfm_loanbill", "submit", new Object[]{101L, 102L, 103L});
        assertTrue(messages(result).contains("放款的收款账户不能为空"));
        assertEquals("B", load(101L).getString("billstatus"));
        assertEquals("B", load(103L).getString("billstatus"));
        assertEquals("A", load(102L).getString("billstatus"));
        List<DynamicObject> uses = creditUses(101L);
        assertEquals(1, uses.size());
        // The use is converted in place: there is still one row, now with preoccupy false.
        assertFalse(uses.get(0).getBoolean("preoccupy"));
        assertEquals(0, new BigDecimal(1000000).compareTo(load(101L).getBigDecimal("notdrawamount")));
    }

    @Test
    void auditWaitsForInGroupConfirmAndAutoConfirmsOutGroup() {
        // Loan 102's empty lendernature is treated like out-group: it is confirmed and drawn at
        // audit. Loan 101 waits for confirm. Only 102's 200,000 counts as drawn, and the contract
        // moves from registered to executing.
        givenLoans("registered", "'billstatus':'B'", "'billstatus':'B','lendernature':''");
        assertTrue(run("cfm_loanbill", "audit", new Object[]{101L, 102L}).isSuccess());
        assertEquals("waitconfirm", load(101L).getString("confirmstatus"));
        assertEquals("", load(101L).getString("drawtype"));
        assertEquals("yetconfirm", load(102L).getString("confirmstatus"));
        assertEquals("drawed", load(102L).getString("drawtype"));
        assertEquals(0, new BigDecimal(200000).compareTo(contractDrawn()));
        assertEquals("executing", load(10L).getString("contractstatus"));
    }

    @Test
    void auditRefusedOnClosedContract() {
        givenLoans("closed", "'billstatus':'B'", "'billstatus':'B'");
        // A closed contract blocks audit, and the loan keeps status B.
        assertTrue(messages(run("cfm_loanbill", "audit", B1)).contains("合同已结束"));
        assertEquals("B", load(101L).getString("billstatus"));
    }

    @Test
    void confirmDrawsOnTheContract() {
        givenLoans("registered", "'billstatus':'C','confirmstatus':'waitconfirm'",
                "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed'");
        assertTrue(run("cfm_loanbill", "confirm", B1).isSuccess());
        assertEquals("drawed", load(101L).getString("drawtype"));
        assertEquals("yetconfirm", load(101L).getString("confirmstatus"));
        // The contract starts with no drawn amount, yet after the confirm it shows 500,000. That
        // is both drawn loans, 300,000 + 200,000, leaving 500,000 undrawn.
        assertEquals(0, new BigDecimal(500000).compareTo(contractDrawn()));
        assertEquals(0, new BigDecimal(500000).compareTo(load(10L).getBigDecimal("notdrawamount")));
    }

    @Test
    void unconfirmGivesTheDrawBackAndRefusesSameSource() {
        givenLoans("executing", "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed'",
                "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed','datasource':'cfm'");
        assertTrue(run("cfm_loanbill", "unconfirm", B1).isSuccess());
        assertEquals("waitconfirm", load(101L).getString("confirmstatus"));
        assertEquals("", load(101L).getString("drawtype"));
        // After 101 is unconfirmed, only 102's 200,000 remains drawn. A drawtype cleared to an
        // empty string marks 101 as undrawn.
        assertEquals(0, new BigDecimal(200000).compareTo(contractDrawn()));
        // Loan 102 has datasource cfm and is refused here.
        assertTrue(messages(run("cfm_loanbill", "unconfirm", B2)).contains("同源单据不能在此反确认"));
    }

    @Test
    void mixedSourcesCheckEachBillsOwnInterestBills() {
        // 102 的下游付息单为预扣息，不阻止反审核、取消确认；同批 101 的数据来源不同
        String prepayInt = "{'cfm_interestbill':[{'id':301,'billno':'IB-1','instbillctg':'prepayint'}],'botp_link':[{'id':302,"
                + "'sourceform':'cfm_loanbill','sourceid':102,'targetform':'cfm_interestbill','targetid':301}]}";
        givenLoans("executing", "'billstatus':'C','lendernature':'','drawtype':'drawed'",
                "'billstatus':'C','lendernature':'','drawtype':'drawed','datasource':'cfm'");
        given(prepayInt);
        assertTrue(run("cfm_loanbill", "unaudit", new Object[]{101L, 102L}).isSuccess());
        assertEquals("A", load(102L).getString("billstatus"));
        // The store is cleared so that the second scenario starts without the rows left by the
        // unaudit run.
        Store.clear();
        givenLoans("executing", "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed'",
                "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed','datasource':'cfm','creditortype':'settlecenter'");
        given(prepayInt);
        assertTrue(run("cfm_loanbill", "unconfirm", new Object[]{101L, 102L}).isSuccess());
        assertEquals("waitconfirm", load(102L).getString("confirmstatus"));
    }

    @Test
    void unauditOnlyOnceUnconfirmed() {
        givenLoans("executing", "'billstatus':'C','confirmstatus':'waitconfirm'",
                "'billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed'");
        // Loan 101 is still waiting for confirm and unaudits back to A. Loan 102 is already
        // confirmed and is refused, keeping status C.
        OperationResult result = run("cfm_loanbill", "unaudit", new Object[]{101L, 102L});
        assertTrue(messages(result).contains("确认状态须为待确认"));
        assertEquals("A", load(101L).getString("billstatus"));
        assertEquals("C", load(102L).getString("billstatus"));
    }

    @Test
    void unauditUndoesOutGroupAutoConfirm() {
        givenLoans("executing", "'billstatus':'B','lendernature':''", "'billstatus':'A'");
        // This pair reverses the out-group auto-confirm: drawtype is cleared, confirmstatus
        // returns to 'registrying', and the contract's drawn amount falls back to zero.
        assertTrue(run("cfm_loanbill", "audit", B1).isSuccess());
        assertTrue(run("cfm_loanbill", "unaudit", B1).isSuccess());
        assertEquals("", load(101L).getString("drawtype"));
        assertEquals("registrying", load(101L).getString("confirmstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(contractDrawn()));
    }
}
