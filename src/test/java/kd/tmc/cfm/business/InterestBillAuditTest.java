/*
 * Tests the interest-bill operations audit, unaudit, confirm, cancelconfirm and deleteinit, as
 * well as the pre-deducted-interest helper. Each test seeds loans and interest bills with given,
 * using JSON-like strings built by loan and bill. It then runs operations by id through run and
 * reloads rows with load. The checks cover the bills' statuses and what is written back to the
 * source loan, mainly endinstdate and payinterestamount. Out-group bills are expected to be
 * confirmed by audit itself, while in-group bills wait for a separate confirm. The last test
 * drives the pre-deducted flow through YkxRunner over a copied example file.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.bos.stub.YkxRunner;
import kd.tmc.cfm.business.opservice.loanbill.LoanBillYkxServiceHelper;

/** Audit, unaudit, confirm, cancelconfirm, delete of repayment-made bills, pre-deducted interest. */
class InterestBillAuditTest extends OperationTestSupport {

    /**
     * Builds an audited, confirmed, drawn loan with 1,000,000 drawn and all of it unrepaid. Both
     * group and extra are spliced in raw. A non-empty extra must therefore start with a comma, and
     * group must be non-empty or a stray comma is left behind.
     */
    private static String loan(long id, String group, String extra) {
        return "{'id':" + id + ",'billno':'LB-" + id + "','billstatus':'C','confirmstatus':'yetconfirm','drawtype':'drawed',"
                + "'bizdate':'2026-01-01','drawamount':1000000,'notrepayamount':1000000," + group + extra + "}";
    }

    /**
     * Builds a pay-interest bill whose bizdate equals its end date, with actual and converted
     * interest of 100. The extra text follows convertintamt directly, so a non-empty value must
     * begin with a comma.
     */
    private static String bill(long id, long loanId, String status, String group, String start, String end, String extra) {
        return "{'id':" + id + ",'billno':'IB-" + id + "','billstatus':'" + status + "','sourcebillid':" + loanId + ","
                + "'instbillctg':'payinterest'," + group + ",'startinstdate':'" + start + "','endinstdate':'" + end + "',"
                + "'bizdate':'" + end + "','actualinstamt':100,'convertintamt':100" + extra + "}";
    }

    /**
     * The two creditor shapes used here: the OUT fields make audit confirm at once, and the IN
     * fields leave the bill waiting for confirm.
     */
    private static final String OUT = "'creditortype':'bd_finorginfo','lendernature':'outgroup'";
    private static final String IN = "'creditortype':'innerunit','lendernature':'ingroup'";

    @Test
    void outGroupAuditConfirmsAndWritesBackUnauditRestores() {
        // Loan 2 carries a second drawtype of 'closeout'. The settled-upstream message checked
        // below expects that later value to take effect for bill 12.
        given("{'cfm_loanbill':[" + loan(1, OUT, "") + "," + loan(2, OUT, ",'drawtype':'closeout'") + "],"
                + "'cfm_interestbill':[" + bill(11, 1, "B", OUT, "2026-01-01", "2026-03-30", "") + ","
                + bill(12, 2, "B", OUT, "2026-01-01", "2026-03-30", "") + ","
                + bill(13, 1, "B", OUT, "2026-03-31", "2026-06-29", "") + "]}");
        // Bill 12 is refused because its loan is settled, but bill 11 in the same batch still goes
        // through. Bill 11 is confirmed, and its end date 2026-03-30 and amount 100 are written
        // onto loan 1.
        OperationResult audit = run("cfm_interestbill", "audit", new Object[]{11L, 12L});
        assertTrue(messages(audit).contains("上游单据已结清"));
        assertEquals("yetconfirm", load(11L).getString("confirmstatus"));
        assertEquals(day("2026-03-30"), load(1L).getDate("endinstdate"));
        assertEquals(0, new BigDecimal(100).compareTo(load(1L).getBigDecimal("payinterestamount")));
        // 之后还有已审核的利息单时不能反审核；先反审核后面的利息单即可
        assertTrue(run("cfm_interestbill", "audit", new Object[]{13L}).isSuccess());
        // Unaudit of bill 11 is refused while bill 13, the next period on the same loan, is
        // audited. Unauditing 13 first lets 11 go.
        assertFalse(run("cfm_interestbill", "unaudit", new Object[]{11L}).isSuccess());
        assertTrue(run("cfm_interestbill", "unaudit", new Object[]{13L}).isSuccess());
        assertTrue(run("cfm_interestbill", "unaudit", new Object[]{11L}).isSuccess());
        assertEquals("A", load(11L).getString("billstatus"));
        // Once no audited bill remains on loan 1, its endinstdate is cleared rather than left at
        // the old value.
        assertNull(load(1L).getDate("endinstdate"));
    }

    @Test
    void auditWritesOffPreInterestAndUnauditBackUndoesIt() {
        // Bill 11 is linked to pre-interest bill 21 only through sourcebillid 1 and loanbillno
        // LB-1. Bill 21 has 100 not yet written off, which equals the bill's 100 of interest.
        given("{'cfm_loanbill':[" + loan(1, OUT, "") + "],'cfm_interestbill':["
                + bill(11, 1, "B", OUT, "2026-01-01", "2026-03-30", ",'loanbillno':'LB-1','writeoffstatus':'nowriteoff'") + "],"
                + "'cfm_preinterestbill':[{'id':21,'billstatus':'C','confirmstatus':'yetconfirm','operatetype':'preint',"
                + "'writeoffstatus':'nowriteoff','sourcebillid':1,'loanbillno':'LB-1','prestartdate':'2026-01-01',"
                + "'prestenddate':'2026-01-31','actpreinstamt':100,'nowriteoffamt':100}]}");
        assertTrue(run("cfm_interestbill", "audit", new Object[]{11L}).isSuccess());
        // Audit consumes the pre-interest and marks the interest bill as written off.
        assertEquals("writeoff", load(11L).getString("writeoffstatus"));
        // 反审核中的取消核销所保存的，不被反审核本身的保存覆盖
        assertTrue(run("cfm_interestbill", "unaudit", new Object[]{11L}, "back=true").isSuccess());
        assertEquals("nowriteoff", load(11L).getString("writeoffstatus"));
        // The undo resets the bill's thischargeinstamt to zero and returns the full 100 to bill
        // 21's nowriteoffamt.
        assertEquals(0, BigDecimal.ZERO.compareTo(load(11L).getBigDecimal("thischargeinstamt")));
        assertEquals(0, new BigDecimal(100).compareTo(load(21L).getBigDecimal("nowriteoffamt")));
    }

    @Test
    void inGroupAuditWaitsForConfirmThenCancel() {
        // Bill 12 is an already confirmed initial bill (isinit) for December 2025. It is the
        // fallback end date on the loan once bill 11 is cancelled.
        given("{'cfm_loanbill':[" + loan(1, IN, "") + "],'cfm_interestbill':["
                + bill(11, 1, "B", IN, "2026-01-01", "2026-03-30", "") + ","
                + bill(12, 1, "C", IN, "2025-12-01", "2025-12-31", ",'isinit':true,'confirmstatus':'yetconfirm'") + "]}");
        // In-group audit only moves the bill to waitconfirm. The loan is not written back until
        // confirm.
        assertTrue(run("cfm_interestbill", "audit", new Object[]{11L}).isSuccess());
        assertEquals("waitconfirm", load(11L).getString("confirmstatus"));
        assertNull(load(1L).getDate("endinstdate"));
        assertTrue(run("cfm_interestbill", "confirm", new Object[]{11L}).isSuccess());
        assertEquals("yetconfirm", load(11L).getString("confirmstatus"));
        assertEquals(day("2026-03-30"), load(1L).getDate("endinstdate"));
        // A second confirm on an already confirmed bill fails.
        assertFalse(run("cfm_interestbill", "confirm", new Object[]{11L}).isSuccess());
        // Bill 12 is refused as an initial bill, with a message containing 期初. Bill 11 is
        // cancelled in the same batch, so the loan's endinstdate falls back to 2025-12-31, which
        // is bill 12's end.
        OperationResult cancel = run("cfm_interestbill", "cancelconfirm", new Object[]{11L, 12L});
        assertTrue(messages(cancel).contains("期初"));
        assertEquals("waitconfirm", load(11L).getString("confirmstatus"));
        assertEquals(day("2025-12-31"), load(1L).getDate("endinstdate"));
    }

    @Test
    void deleteRefusedWhileDownstreamPaymentOpen() {
        // Each bill is linked through botp_link to one payment bill. Payment 21 is in status B and
        // payment 22 is in status G.
        given("{'cfm_interestbill':[{'id':11,'billno':'IB-11','instbillctg':'payprinandinte'},"
                + "{'id':12,'billno':'IB-12','instbillctg':'payprinandinte'}],"
                + "'cas_paybill':[{'id':21,'billno':'PAY-1','billstatus':'B'},{'id':22,'billno':'PAY-2','billstatus':'G'}],"
                + "'botp_link':[{'id':31,'sourceform':'cfm_interestbill','sourceid':11,'targetform':'cas_paybill','targetid':21},"
                + "{'id':32,'sourceform':'cfm_interestbill','sourceid':12,'targetform':'cas_paybill','targetid':22}]}");
        // With repaymentFlag=true, bill 11 is kept because its payment is still open, while bill
        // 12 is deleted. The batch reports only the refusal.
        OperationResult result = run("cfm_interestbill", "deleteinit", new Object[]{11L, 12L}, "repaymentFlag=true");
        assertTrue(messages(result).contains("存在下游单据"));
        assertNotNull(load(11L));
        assertNull(load(12L));
    }

    @Test
    void preDeductedInterestAuditUnauditAndRollback() {
        // A ykx settlement mode with one interest period from 2026-01-01 to 2026-03-31 worth 3000.
        // The subentry repeats this as 1,000,000 at a rate of 1.2 on a 360-day basis over 90 days.
        String plan = ",'settleintmode':'ykx','interest_entry':[{'interestcalamount':3000,'intenddate':'2026-03-31',"
                + "'interest_subentry':[{'intereststartdate':'2026-01-01','interestenddate':'2026-03-31','interestdate':90,"
                + "'interestbalance':1000000,'interestrate':1.2,'interestdays':360,'interestamount':3000}]}]";
        given("{'cfm_loanbill':[" + loan(1, OUT, plan) + "]}");
        DynamicObject loanBill = load(1L);
        // Audit creates exactly one prepayint interest bill that is already confirmed. It sets
        // endinstdate on both the stored loan and the in-memory loanBill that was passed in.
        assertTrue(LoanBillYkxServiceHelper.auditLoanBillForYkx(loanBill).isSuccess());
        List<DynamicObject> bills = Store.rows("cfm_interestbill");
        assertEquals(1, bills.size());
        assertEquals("prepayint", bills.get(0).getString("instbillctg"));
        assertEquals("yetconfirm", bills.get(0).getString("confirmstatus"));
        assertEquals(day("2026-03-31"), load(1L).getDate("endinstdate"));
        assertEquals(day("2026-03-31"), loanBill.getDate("endinstdate"));
        // 已有预扣息利息单时不回滚提款单
        assertNull(LoanBillYkxServiceHelper.rollbackLoanBillForYkx(loanBill));
        // Unaudit removes the generated interest bill and clears the loan's endinstdate again.
        assertTrue(LoanBillYkxServiceHelper.unAuditLoanBillForYkx(loanBill).isSuccess());
        assertTrue(Store.rows("cfm_interestbill").isEmpty());
        assertNull(load(1L).getDate("endinstdate"));
    }

    @Test
    void preDeductedInterestCallerSavesTheLoanSoConfirmNetsTheInterest(@TempDir Path dir) throws Exception {
        // The runner works on a copy in a temporary directory rather than on the example file
        // itself.
        Path file = dir.resolve("ykx.json");
        Files.copy(Paths.get("examples", "pre-deducted-interest.json"), file);
        YkxRunner.main(new String[]{file.toString(), "audit", "625"});
        assertEquals(0, new BigDecimal("4000").compareTo(load(625L).getBigDecimal("payedintamount")));
        // Clearing the store drops the rows left by the audit run, so the confirm run does not
        // reuse them.
        Store.clear();
        YkxRunner.main(new String[]{file.toString(), "confirm", "625"});
        assertEquals(0, new BigDecimal("796000").compareTo(load(681L).getBigDecimal("actrecamt")));
    }

    /**
     * Parses a yyyy-MM-dd date at midnight in the default time zone. It wraps the checked
     * ParseException so that test code can call it inline.
     */
    private static Date day(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
