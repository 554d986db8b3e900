/*
 * Runs the loan-bill plan operations against the plans-loan example and checks stored rows and
 * error messages. These cover saving interest and repayment plans, rate reset, automatic
 * repayment, automatic interest and pushing to pre-interest. JUnit runs the inherited clearStore
 * before the loans method, so every test starts from an empty store filled only from the file.
 * Each test then runs operations through run and reads the changed bills back with load or
 * Store.rows.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Save interest plan, save schedule, rate reset, auto-repay, auto-interest check, push-to-pre-interest check. */
class LoanPlansTest extends OperationTestSupport {

    /** examples/plans-loan.json: 101 and 102 audited, confirmed loans (plans out of order); 103 unconfirmed, debx, faulty plan. */
    @BeforeEach
    void loans() throws Exception {
        // The file is read as UTF-8 so its Chinese text survives. The path is relative, so the
        // tests must run with the directory holding examples as working directory.
        given(new String(Files.readAllBytes(Paths.get("examples/plans-loan.json")), "UTF-8"));
    }

    /** Plan rows in seq order: their dates as yyyy-MM-dd. */
    private static List<String> bySeq(long id, String entry, String dateField) {
        // Rows are ordered by seq, not by collection order, so the result shows the seq numbering
        // the operation wrote. Every row needs a non-null date, or format throws.
        return load(id).getDynamicObjectCollection(entry).stream().sorted((a, b) -> a.getInt("seq") - b.getInt("seq"))
                .map(r -> new java.text.SimpleDateFormat("yyyy-MM-dd").format(r.getDate(dateField))).collect(Collectors.toList());
    }

    @Test
    void saveInstPlanRenumbersAndChecksDates() {
        // Loan 101 holds out-of-order plan rows and 103 a faulty plan, so the run must both
        // reorder and report errors.
        OperationResult result = run("cfm_loanbill", "saveinstplan", new Object[]{101L, 103L});
        // Read by seq, the interest dates come back ascending, so saving renumbers seq to follow
        // the dates.
        assertEquals(List.of("2025-09-21", "2025-12-21", "2026-03-21", "2026-06-01"), bySeq(101L, "interest_entry", "interesdate"));
        // The summary message names the ordering problem; the detail lines quote the loan date
        // that interest dates may not precede and the missing interest account.
        assertTrue(result.getMessage().contains("先后顺序"));
        assertTrue(messages(result).contains("预计付/收息日期必须大于等于放款日期:2025-08-01"));
        assertTrue(messages(result).contains("付息账户不能为空"));
    }

    @Test
    void saveScheduleSortsAndSetsNotRepaid() {
        assertTrue(run("cfm_loanbill", "saveschedule", new Object[]{101L, 102L}).isSuccess());
        assertEquals(List.of("2025-12-01", "2026-06-01"), bySeq(101L, "repayplan_entry", "exrepaymentdate"));
        // Index 1 is the second row in stored order, not by seq; compareTo is used so a different
        // scale such as 400000.00 still matches.
        DynamicObject first = load(101L).getDynamicObjectCollection("repayplan_entry").get(1);
        assertEquals(0, first.getBigDecimal("enotrepayamount").compareTo(new BigDecimal("400000")));
    }

    @Test
    void rateResetWritesBackRepayments() {
        // An audited, confirmed repayment of 400000 against loan 101 gives the reset a repayment
        // to write back.
        given("{'cfm_repaymentbill':[{'id':901,'billstatus':'C','confirmstatus':'yetconfirm','bizdate':'2025-12-01',"
                + "'loans':[{'e_loanbill':{'ref':'cfm_loanbill','id':101},'e_repayamount':400000}]}]}");
        assertTrue(run("cfm_loanbill", "schedulerratereset", new Object[]{101L, 102L}).isSuccess());
        // 600000 still unpaid together with partpayment shows the 400000 repayment was applied to
        // the loan but did not clear it.
        assertEquals(0, load(101L).getBigDecimal("notrepayamount").compareTo(new BigDecimal("600000")));
        assertEquals("partpayment", load(101L).getString("drawtype"));
    }

    @Test
    void autoRepayPushesAndAudits() {
        // The billstatus=audit variable goes through the operate option, and the pushed repayments
        // are expected already in status C.
        assertTrue(run("cfm_loanbill", "autorepay", new Object[]{101L, 102L}, "billstatus=audit").isSuccess());
        List<DynamicObject> repays = Store.rows("cfm_repaymentbill");
        assertEquals(2, repays.size());
        assertTrue(repays.stream().allMatch(r -> "C".equals(r.getString("billstatus"))));
        assertEquals("allpayment", load(101L).getString("drawtype"));
    }

    @Test
    void autoRepayOfAnIfmLoan() {
        // Loan 102's data source is switched to ifm and stored before running, so the operation
        // sees an ifm loan.
        DynamicObject loan = load(102L);
        loan.set("datasource", "ifm");
        Store.put(loan);
        assertTrue(run("cfm_loanbill", "autorepay", new Object[]{102L}, "billstatus=audit").isSuccess());
        assertEquals("C", Store.rows("cfm_repaymentbill").get(0).getString("billstatus"));
    }

    @Test
    void autoInterestCheck() {
        // Only two of the three ids pass, and the errors must name both the no-interest financing
        // model and the equal-instalment repayment ways.
        OperationResult result = run("cfm_loanbill", "autointerest", new Object[]{101L, 102L, 103L});
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(messages(result).contains("融资模型为不计息"));
        assertTrue(messages(result).contains("等额本息、等额本金、等本等息"));
    }

    @Test
    void push2PreInstCheck() {
        // With preperiod=thismonth, one id failing makes isSuccess false even though two succeed.
        // The failure names LB-0003 as already accrued to an end date not earlier than this one.
        OperationResult result = run("cfm_loanbill", "push2preinst", new Object[]{101L, 102L, 103L}, "preperiod=thismonth");
        assertEquals(2, result.getSuccessPkIds().size());
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("LB-0003已有预提截止日不早于本次预提截止日"));
    }
}
