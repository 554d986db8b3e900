/*
 * Exercises pre-interest bills: save and submit checks, audit with red write-off, write-off and
 * un-write-off by an interest bill, and correction by supplement. Most tests seed loan 1 with two
 * audited, confirmed pre-interest bills. They then layer more rows or parameters on the same store
 * through further given calls, run operations, and compare amounts and statuses read back.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Pre-interest bill, interest write-off and un-write-off. */
class PreInterestTest extends OperationTestSupport {

    /** Ids as large as the platform's, since the correction's amounts map is keyed by long ids. */
    private static final long PI1 = 3000000021L;
    private static final long PI2 = 3000000022L;
    /**
     * These are the fields shared by both seeded bills: audited, confirmed, plain pre-interest,
     * not written off, and tied to loan 1 by sourcebillid and LB-0001. The trailing comma lets
     * each bill append its own fields.
     */
    private static final String HEAD = "'billstatus':'C','confirmstatus':'yetconfirm','operatetype':'preint',"
            + "'writeoffstatus':'nowriteoff','loantype':'bankloan','datasource':'cfm','org':{'ref':'bos_org','id':100},"
            + "'sourcebillid':1,'loanbillno':'LB-0001',";

    /** A loan with two audited, confirmed pre-interest bills of 3,000 (January) and 2,000 (February). */
    private static void loanWithTwoPreInts() {
        // PI1 covers January for 3000 and PI2 February for 2000; the write-off test expects the
        // earlier period to be taken first.
        given("{'bos_org':[{'id':100}],'cfm_loanbill':[{'id':1,'billno':'LB-0001','billstatus':'C'}],"
                + "'cfm_preinterestbill':["
                + "{'id':" + PI1 + ",'billno':'PI-1'," + HEAD + "'prestartdate':'2026-01-01','prestenddate':'2026-01-31',"
                + "'bizdate':'2026-01-31','actpreinstamt':3000,'nowriteoffamt':3000},"
                + "{'id':" + PI2 + ",'billno':'PI-2'," + HEAD + "'prestartdate':'2026-02-01','prestenddate':'2026-02-28',"
                + "'bizdate':'2026-02-28','actpreinstamt':2000,'nowriteoffamt':2000}]}");
    }

    private static void redWriteOffParam() {
        // Turns redwriteoff on for the cfm application at org 100, the org of the seeded bills;
        // red write-off is refused without it.
        given("{'tmc_appparam':[{'id':90,'app':'cfm','org':100,'key':'redwriteoff','value':'true'}]}");
    }

    private static BigDecimal amt(long id, String field) {
        return load(id).getBigDecimal(field);
    }

    /**
     * value.equals is called on the argument, so a row whose field is null is skipped instead of
     * throwing.
     */
    private static List<DynamicObject> rows(String form, String field, String value) {
        return Store.rows(form).stream().filter(d -> value.equals(d.getString(field))).collect(Collectors.toList());
    }

    @Test
    void saveChecksThePeriodAndSubmitRejectsOneLoanTwice() {
        loanWithTwoPreInts();
        // Draft 23 ends on 2026-03-01 but starts on 2026-03-31, so save must report that the end
        // date has to be later than the start.
        given("{'cfm_preinterestbill':[{'id':23,'billstatus':'A','operatetype':'preint','sourcebillid':1,"
                + "'prestartdate':'2026-03-31','prestenddate':'2026-03-01','actpreinstamt':100}]}");
        OperationResult save = run("cfm_preinterestbill", "save", new Object[]{23L});
        assertTrue(messages(save).contains("预提截止日须晚于预提开始日"));
        // Both seeded bills belong to loan 1, so submitting them together is refused as several
        // bills of one loan.
        OperationResult submit = run("cfm_preinterestbill", "submit", new Object[]{PI1, PI2});
        assertFalse(submit.isSuccess());
        assertTrue(messages(submit).contains("同一放款单的多张预提单不能同时提交"));
    }

    @Test
    void submitChecksEveryBillOfTheBatchAgainstTheAllowedDeviation() {
        // Both are March drafts predicting 1000; they differ only in loan and actual amount.
        String head = "'billstatus':'A','operatetype':'preint','datasource':'cfm','org':{'ref':'bos_org','id':100},"
                + "'prestartdate':'2026-03-01','prestenddate':'2026-03-31','bizdate':'2026-03-31','predictpreinstamt':1000,";
        // cfm007 switches the deviation check on and cfm008 allows 50. Bill 26 deviates by 1100 -
        // 1000 = 100 and bill 27 by 1200 - 1000 = 200.
        given("{'bos_org':[{'id':100}],'tmc_appparam':[{'id':91,'app':'cfm','org':100,'key':'cfm007','value':'true'},"
                + "{'id':92,'app':'cfm','org':100,'key':'cfm008','value':'50'}],'cfm_preinterestbill':["
                + "{'id':26," + head + "'sourcebillid':1,'actpreinstamt':1100},"
                + "{'id':27," + head + "'sourcebillid':2,'actpreinstamt':1200}]}");
        OperationResult submit = run("cfm_preinterestbill", "submit", new Object[]{26L, 27L});
        // The 200.00 gap belongs to 27, the second bill, so every bill of the batch is checked,
        // and 27 stays a draft.
        assertTrue(messages(submit).contains("之差绝对值200.00"));
        assertEquals("A", load(27L).getString("billstatus"));
    }

    @Test
    void iscSaveWritesTheLastPreIntDateBackToTheLoan() {
        loanWithTwoPreInts();
        // iscsave copies the end date of the later bill, PI2's 2026-02-28, onto loan 1's
        // endpreinstdate.
        assertTrue(run("cfm_preinterestbill", "iscsave", new Object[]{PI1, PI2}).isSuccess());
        assertEquals(load(PI2).getDate("prestenddate"), load(1L).getDate("endpreinstdate"));
    }

    @Test
    void auditConfirmsByLoanTypeAndRedWritesOffTheEarlierBill() {
        loanWithTwoPreInts();
        redWriteOffParam();
        // Bill 25 is a submitted entrust-loan bill of another loan, audited together with PI2.
        given("{'cfm_preinterestbill':[{'id':25,'billstatus':'B','operatetype':'preint','loantype':'entrustloan',"
                + "'org':{'ref':'bos_org','id':100},'sourcebillid':2}]}");
        // PI2 is put back to submitted with an empty confirm status, so the audit has to set it
        // again.
        DynamicObject pi2 = load(PI2);
        pi2.set("billstatus", "B");
        pi2.set("confirmstatus", "");
        Store.put(pi2);
        assertTrue(run("cfm_preinterestbill", "audit", new Object[]{PI2, 25L}).isSuccess());
        // The bank-loan bill is confirmed on audit, while the entrust-loan bill is left waiting
        // for confirmation.
        assertEquals("yetconfirm", load(PI2).getString("confirmstatus"));
        assertEquals("waitconfirm", load(25L).getString("confirmstatus"));
        // With redwriteoff on, auditing the later PI2 writes off PI1 and creates exactly one
        // reverseint bill of -3000, PI1's whole amount.
        assertEquals("writeoff", load(PI1).getString("writeoffstatus"));
        List<DynamicObject> red = rows("cfm_preinterestbill", "operatetype", "reverseint");
        assertEquals(1, red.size());
        assertEquals(0, new BigDecimal(-3000).compareTo(red.get(0).getBigDecimal("actpreinstamt")));
        // 删除后撤销红冲：原预提单还原，红冲单删除，放款单预提截止日回写为原预提单的
        assertTrue(run("cfm_preinterestbill", "delete", new Object[]{PI2}).isSuccess());
        // After the delete, loan 1's endpreinstdate goes back to PI1's 2026-01-31.
        assertEquals("nowriteoff", load(PI1).getString("writeoffstatus"));
        assertTrue(rows("cfm_preinterestbill", "operatetype", "reverseint").isEmpty());
        assertEquals(load(PI1).getDate("prestenddate"), load(1L).getDate("endpreinstdate"));
    }

    @Test
    void redWriteOffNeedsTheParameter() {
        loanWithTwoPreInts();
        // Without the parameter the refusal names the difference top-up method that must be in
        // use.
        OperationResult without = run("cfm_preinterestbill", "redwriteoffop", new Object[]{PI1});
        assertTrue(messages(without).contains("差额补提法"));
        redWriteOffParam();
        // Once the parameter is set, both bills pass.
        assertTrue(run("cfm_preinterestbill", "redwriteoffop", new Object[]{PI1, PI2}).isSuccess());
    }

    @Test
    void writeOffTakesTheBillsInOrderAndUnWriteOffRestoresThem() {
        loanWithTwoPreInts();
        // Interest bill IB-1 of 4000 on LB-0001 from 2026-01-01 is large enough to cover PI1 fully
        // and half of PI2.
        given("{'cfm_interestbill':[{'id':31,'billno':'IB-1','billstatus':'C','confirmstatus':'yetconfirm',"
                + "'loanbillno':'LB-0001','startinstdate':'2026-01-01','convertintamt':4000,'actualinstamt':4000,"
                + "'writeoffstatus':'nowriteoff'}]}");
        // Trace: 4000 - 3000 clears PI1 and leaves 1000 for PI2, so PI2 keeps 2000 - 1000 = 1000.
        // That gives one relation row per bill, two in all, and 4000 charged on the interest bill.
        assertTrue(run("cfm_interestbill", "writeoff", new Object[]{31L}).isSuccess());
        assertEquals("writeoff", load(PI1).getString("writeoffstatus"));
        assertEquals("partwriteoff", load(PI2).getString("writeoffstatus"));
        assertEquals(0, new BigDecimal(1000).compareTo(amt(PI2, "nowriteoffamt")));
        assertEquals(2, Store.rows("cfm_instwriteoff_relation").size());
        assertEquals(0, new BigDecimal(4000).compareTo(amt(31L, "thischargeinstamt")));
        // 已核销的预提单不能取消确认
        assertTrue(messages(run("cfm_preinterestbill", "unconfirm", new Object[]{PI1})).contains("已经进行了冲销"));

        // Un-write-off restores 3000 and 2000, resets every status and removes both relation rows.
        assertTrue(run("cfm_interestbill", "unwriteoff", new Object[]{31L}).isSuccess());
        assertEquals("nowriteoff", load(PI1).getString("writeoffstatus"));
        assertEquals(0, new BigDecimal(3000).compareTo(amt(PI1, "nowriteoffamt")));
        assertEquals(0, new BigDecimal(2000).compareTo(amt(PI2, "nowriteoffamt")));
        assertEquals("nowriteoff", load(31L).getString("writeoffstatus"));
        assertTrue(Store.rows("cfm_instwriteoff_relation").isEmpty());
    }

    @Test
    void supplementIsUndoneAndWriteOffCorrectionIsCapped() {
        loanWithTwoPreInts();
        // Link 61 ties PI2 to batch bill 51 and link 62 to loan 1, so the correction can be
        // checked for which sources it carries.
        given("{'cfm_intbill_batch_pre':[{'id':51}],'botp_link':["
                + "{'id':61,'sourceform':'cfm_intbill_batch_pre','sourceid':51,'targetform':'cfm_preinterestbill','targetid':" + PI2 + "},"
                + "{'id':62,'sourceform':'cfm_loanbill','sourceid':1,'targetform':'cfm_preinterestbill','targetid':" + PI2 + "}]}");
        // Writing off 2500 from PI2, which has 2000 left, must be refused; the amounts are passed
        // as a JSON map keyed by bill id.
        OperationResult tooMuch = run("cfm_preinterestbill", "correct", new Object[]{PI2}, "confirmtype=writeoffint",
                "param_preintbillids={" + PI2 + ":2500}");
        assertTrue(messages(tooMuch).contains("冲销金额不能大于"));
        // 金额按单据 id 字符串给出时同样校验
        assertTrue(messages(run("cfm_preinterestbill", "correct", new Object[]{PI2}, "confirmtype=writeoffint",
                "param_preintbillids={\"" + PI2 + "\":2500}")).contains("冲销金额不能大于"));

        // A supplement of 500 lifts PI2's remaining amount from 2000 to 2500.
        assertTrue(run("cfm_preinterestbill", "correct", new Object[]{PI2}, "confirmtype=supint",
                "param_preintbillids={" + PI2 + ":500}").isSuccess());
        assertEquals(0, new BigDecimal(2500).compareTo(amt(PI2, "nowriteoffamt")));
        // The supplement is one new supint bill, already audited, pointing back to PI2 through
        // writeoffpreintbillid.
        List<DynamicObject> sup = rows("cfm_preinterestbill", "operatetype", "supint");
        assertEquals(1, sup.size());
        long supId = sup.get(0).getLong("id");
        assertEquals(PI2, sup.get(0).getLong("writeoffpreintbillid"));
        assertEquals("C", sup.get(0).getString("billstatus"));
        // 冲正单关联原单与放款单，不关联批量预提单
        List<Long> sources = rows("botp_link", "targetid", String.valueOf(supId)).stream()
                .map(l -> l.getLong("sourceid")).sorted().collect(Collectors.toList());
        assertEquals(List.of(1L, PI2), sources);

        // Uncorrect returns PI2 to 2000 and nowriteoff and deletes the supplement, so load finds
        // nothing.
        assertTrue(run("cfm_preinterestbill", "uncorrect", new Object[]{supId}).isSuccess());
        assertEquals(0, new BigDecimal(2000).compareTo(amt(PI2, "nowriteoffamt")));
        assertEquals("nowriteoff", load(PI2).getString("writeoffstatus"));
        assertNull(load(supId));
    }
}
