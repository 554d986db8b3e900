/*
 * Tests interest-bill save, submit, calcint and recalcint against loan 101, which is seeded before
 * each test. The loan is 1,000,000 at 3.65% on a 365-day basis, so it accrues 100 a day on the
 * full principal. Each test pushes a new interest bill from the loan through push, optionally
 * edits its pay date with saveWithDate, then runs operations and checks dates, entry rows and
 * amounts. Jan 1 to Mar 1 gives 59 days × 100 = 5900, and Mar 1 to Mar 30 gives 30 days at 600,000
 * = 1800. The 7700 expected in several tests is the sum of these two.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Interest bill save, submit, calculate, recalculate. */
class InterestBillTest extends OperationTestSupport {

    /** Loan 101: 1,000,000 at 3.65% / 365 from 2026-01-01, 400,000 repaid 2026-03-01, 100,000 planned 2026-03-15. */
    @BeforeEach
    void loan() {
        given("{'bos_org':[{'id':10}],'cfm_loanbill':[{'id':101,'billno':'LB-1','billstatus':'C','org':{'ref':'bos_org','id':10},"
                + "'bizdate':'2026-01-01','startintdate':'2026-01-01','drawamount':1000000,'loanrate':3.65,'basis':'365',"
                + "'repayplan_entry':[{'exrepaymentdate':'2026-03-15','exdrawamount':100000}]}],"
                + "'cfm_repaymentbill':[{'id':201,'billstatus':'C','bizdate':'2026-03-01',"
                + "'loans':[{'e_loanbill':{'ref':'cfm_loanbill','id':101},'e_repayamount':400000}]}]}");
    }

    /**
     * Runs the push-and-save operation on loan 101 with the given variables and takes the largest
     * interest-bill id as the pushed bill. getAsLong throws if no interest bill exists.
     */
    private static long push(String... variables) {
        assertTrue(run("cfm_loanbill", "interestbillinitpushandsave", new Object[]{101L}, variables).isSuccess());
        return Store.rows("cfm_interestbill").stream().mapToLong(d -> d.getLong("id")).max().getAsLong();
    }

    /** The user's edit of the pushed bill: its pay-interest date, then save. */
    private static OperationResult saveWithDate(long id, String date) {
        // The edited date is written back with Store.put before save, because save reloads the
        // bill by id and would not see an unsaved change.
        DynamicObject bill = load(id);
        bill.set("bizdate", day(date));
        Store.put(bill);
        return run("cfm_interestbill", "save", new Object[]{id});
    }

    @Test
    void saveFillsDefaultsAndChecksDates() {
        long id = push();
        DynamicObject bill = load(id);
        assertEquals(101L, bill.getLong("sourcebillid"));
        assertEquals("LB-1", bill.getString("loanbillno"));
        assertEquals("payinterest", bill.getString("instbillctg"));
        assertTrue(saveWithDate(id, "2026-03-31").isSuccess());
        // The end date is the pay date minus one day: a pay date of 03-31 gives 03-30.
        assertEquals(day("2026-03-30"), load(id).getDate("endinstdate"));
        // A pay date before the loan's bizdate of 2026-01-01 is rejected.
        OperationResult bad = saveWithDate(id, "2025-12-01");
        assertFalse(bad.isSuccess());
        assertTrue(messages(bad).contains("付息日期不能早于放款日期"));
    }

    @Test
    void resaveMovesEndDateAndNextBillStartsAfterLastInterestDate() {
        long first = push();
        saveWithDate(first, "2026-03-31");
        assertTrue(saveWithDate(first, "2026-04-30").isSuccess());
        assertEquals(day("2026-04-29"), load(first).getDate("endinstdate"));
        assertTrue(run("cfm_interestbill", "submit", new Object[]{first}).isSuccess());
        assertTrue(run("cfm_interestbill", "audit", new Object[]{first}).isSuccess());
        run("cfm_interestbill", "confirm", new Object[]{first});
        // After the first bill is confirmed, the next pushed bill starts on 04-30, the first
        // bill's pay date. That is the day after its end date of 04-29. The confirm result is not
        // checked.
        assertEquals(day("2026-04-30"), load(push()).getDate("startinstdate"));
    }

    @Test
    void saveFromRepaymentFillsFromVariables() {
        // bizDate is passed as yyyyMMdd, so 20260331 gives an end date of 03-30. Predicted
        // interest is still computed as 7700, while actual interest is taken from actinterest as
        // 7000.
        long id = push("repaymentFlag=true", "repaymentId=201", "bizDate=20260331", "actinterest=7000");
        DynamicObject bill = load(id);
        assertEquals("payprinandinte", bill.getString("instbillctg"));
        assertEquals(201L, bill.getLong("repaymentid"));
        assertEquals(day("2026-03-30"), bill.getDate("endinstdate"));
        assertAmount(7700, bill.getBigDecimal("predictinstamt"));
        assertAmount(7000, bill.getBigDecimal("actualinstamt"));
    }

    @Test
    void submitCalculatesByPrincipalAndStopsSecondBill() {
        long first = push();
        saveWithDate(first, "2026-03-31");
        assertTrue(run("cfm_interestbill", "submit", new Object[]{first}).isSuccess());
        DynamicObject bill = load(first);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrys");
        // The 400,000 repayment on 03-01 splits the period into two rows. The first row covers 59
        // days on 1,000,000 and the second covers 30 days on the remaining 600,000.
        assertEquals(2, rows.size());
        assertEquals(59, rows.get(0).getInt("instdays"));
        assertAmount(1000000, rows.get(0).getBigDecimal("instprincipalamt"));
        assertEquals(30, rows.get(1).getInt("instdays"));
        assertAmount(600000, rows.get(1).getBigDecimal("instprincipalamt"));
        assertAmount(7700, bill.getBigDecimal("predictinstamt"));
        assertAmount(7700, bill.getBigDecimal("convertintamt"));
        // A second bill on the same loan cannot be submitted while the first one is pending. The
        // refusal names the first bill's billno.
        long second = push();
        saveWithDate(second, "2026-04-30");
        OperationResult result = run("cfm_interestbill", "submit", new Object[]{second});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains(bill.getString("billno")));
    }

    @Test
    void submitRefusesDeviationBeyondParameter() {
        // Org 10 gets two cfm parameters. Against them, the gap of 7700 − 7000 = 700 between
        // predicted and converted interest blocks submit, and the message carries 700.00.
        given("{'tmc_appparam':[{'id':91,'app':'cfm','org':10,'key':'cfm007','value':'true'},"
                + "{'id':92,'app':'cfm','org':10,'key':'cfm008','value':'100'}]}");
        long id = push();
        DynamicObject bill = load(id);
        bill.set("predictinstamt", new BigDecimal(7700));
        bill.set("convertintamt", new BigDecimal(7000));
        Store.put(bill);
        OperationResult result = run("cfm_interestbill", "submit", new Object[]{id});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("700.00"));
    }

    @Test
    void calculateAndRecalculateWithPlannedRepayments() {
        long id = push();
        saveWithDate(id, "2026-03-31");
        assertTrue(run("cfm_interestbill", "calcint", new Object[]{id}).isSuccess());
        assertAmount(7700, load(id).getBigDecimal("predictinstamt"));
        // Recalculation also applies the 100,000 planned for 03-15. Mar 1 to 14 gives 14 days × 60
        // = 840, and Mar 15 to 30 gives 16 days × 50 = 800. Together with 5900 this makes 7540.
        // Actual interest stays at the 7700 left by calcint.
        assertTrue(run("cfm_interestbill", "recalcint", new Object[]{id}).isSuccess());
        // 3-15 起计划还本 100,000：16 天按 500,000 计息
        DynamicObject bill = load(id);
        assertEquals(3, bill.getDynamicObjectCollection("entrys").size());
        assertAmount(7540, bill.getBigDecimal("predictinstamt"));
        assertAmount(7700, bill.getBigDecimal("actualinstamt"));
    }

    @Test
    void calculateSplitsASubtractedFloatFromTheBenchmarkRate() {
        // A float of 50 with ratesign subtract yields a float rate of −0.5. The benchmark rate is
        // then 3.65 + 0.5 = 4.15, so benchmark plus float still equals the loan rate.
        DynamicObject loan = load(101L);
        loan.set("interesttype", "float");
        loan.set("ratefloatpoint", new BigDecimal(50));
        loan.set("ratesign", "subtract");
        Store.put(loan);
        long id = push();
        saveWithDate(id, "2026-03-31");
        assertTrue(run("cfm_interestbill", "calcint", new Object[]{id}).isSuccess());
        DynamicObject row = load(id).getDynamicObjectCollection("entrys").get(0);
        assertEquals(0, new BigDecimal("-0.5").compareTo(row.getBigDecimal("floatrate")));
        assertEquals(0, new BigDecimal("4.15").compareTo(row.getBigDecimal("benchmarkrate")));
    }

    /**
     * compareTo ignores scale, so 7700 matches 7700.00, which assertEquals on BigDecimal would
     * not.
     */
    private static void assertAmount(long expected, BigDecimal actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "amount " + actual);
    }

    private static Date day(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
