/*
 * Exercises the loan batch interest bill (cfm_intbill_batch_loan) and the batch pre-interest bill
 * through save, submit, audit and delete, plus the loan bill's batchautointerest operation. Most
 * tests load a JSON fixture from the examples folder, run operations by form and id, and check
 * rows read back through Store.rows and load. The submitted helper chains save and submit of batch
 * 301, and later tests build on it before auditing or running auto-interest. Submit and audit are
 * expected to push one interest bill per pushed row and keep each entry row's status, bill id and
 * bill number in step.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Batch interest save, submit, audit, delete, batch pre-interest submit and audit, loan batch auto-interest. */
class BatchInterestTest extends OperationTestSupport {

    /**
     * Decodes the file as UTF-8 because the fixtures hold Chinese text; the path is relative, so
     * tests must run with the project root as working directory.
     */
    private static void example(String name) throws Exception {
        given(new String(Files.readAllBytes(Paths.get("examples/" + name)), "UTF-8"));
    }

    /**
     * Both steps are asserted so that a setup failure shows up here rather than as a confusing
     * assertion in the calling test.
     */
    private static void submitted() throws Exception {
        example("batch-interest.json");
        assertTrue(run("cfm_intbill_batch_loan", "save", new Object[]{301L}).isSuccess());
        assertTrue(run("cfm_intbill_batch_loan", "submit", new Object[]{301L}).isSuccess());
    }

    @Test
    void submitPushesLinkedInterestBills() throws Exception {
        submitted();
        // Two interest bills and two botp_link rows are expected after submit, every bill in
        // status 'B'.
        List<DynamicObject> bills = Store.rows("cfm_interestbill");
        assertEquals(2, bills.size());
        assertTrue(bills.stream().allMatch(b -> "B".equals(b.getString("billstatus"))));
        assertEquals(2, Store.rows("botp_link").size());
        // The entry row stores the pushed bill's id in intbillid and its bill number in
        // intdetailnum, so loading by that id must give the same billno.
        DynamicObject row = load(301L).getDynamicObjectCollection("entry").get(0);
        assertEquals("success", row.getString("status"));
        assertEquals(load(row.getLong("intbillid")).getString("billno"), row.getString("intdetailnum"));
    }

    @Test
    void submitRollsBackWhenAnInterestBillFails() throws Exception {
        example("batch-interest.json");
        // Pre-seeds interest bill 1002 in status 'B' for source bill 202, so the push for that row
        // cannot succeed; submit must then report the failure, leave only that one interest bill,
        // and keep batch 301's billstatus empty.
        given("{'cfm_interestbill':[{'id':1002,'billno':'IB-0002','billstatus':'B','confirmstatus':'waitconfirm','sourcebillid':202}]}");
        OperationResult result = run("cfm_intbill_batch_loan", "submit", new Object[]{301L});
        assertTrue(messages(result).contains("有提交失败的记录"));
        assertEquals(1, Store.rows("cfm_interestbill").size());
        assertEquals("", load(301L).getString("billstatus"));
    }

    @Test
    void auditConfirmsAndAuditsInterestBills() throws Exception {
        submitted();
        assertTrue(run("cfm_intbill_batch_loan", "audit", new Object[]{301L}).isSuccess());
        for (DynamicObject bill : Store.rows("cfm_interestbill")) {
            assertEquals("C", bill.getString("billstatus"));
            assertEquals("yetconfirm", bill.getString("confirmstatus"));
        }
        // Audit also writes back to loan 201, whose first interest_entry row must carry intstate
        // "1".
        assertEquals("1", load(201L).getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
    }

    @Test
    void saveStoppedWhileAnotherBatchIsOpen() throws Exception {
        example("batch-second.json");
        OperationResult result = run("cfm_intbill_batch_loan", "save", new Object[]{302L});
        // The messages name loans LB-0001, LB-0002 and interest bills IB-0001, IB-0002 from the
        // fixture: save must report both the open batch and the unfinished interest bills.
        assertTrue(messages(result).contains("LB-0001,LB-0002存在正在处理的批量收息/付息操作"));
        assertTrue(messages(result).contains("存在未完成的付息单IB-0001,IB-0002"));
    }

    @Test
    void saveChecksEachLoanBillsOwnPayByPlan() throws Exception {
        example("batch-interest.json");
        // 第一行的放款单不按计划付息，第二行的放款单按计划付息且付息日晚于未执行的还款计划
        List<DynamicObject> loans = Store.rows("cfm_loanbill");
        loans.get(0).getDynamicObjectCollection("interest_entry").clear();
        loans.get(1).getDynamicObjectCollection("repayplan_entry").get(0).set("exrepaymentdate", java.sql.Date.valueOf("2025-09-01"));
        OperationResult result = run("cfm_intbill_batch_loan", "save", new Object[]{301L});
        // The error must point at row 2, showing the check used the second row's own loan and not
        // the first row's.
        assertTrue(messages(result).contains("第2行"));
    }

    @Test
    void deleteRemovesLoanLinks() throws Exception {
        example("batch-second.json");
        assertTrue(run("cfm_intbill_batch_loan", "delete", new Object[]{302L}).isSuccess());
        assertNull(load(302L));
        // Deleting batch 302 must remove the bill and leave no botp_link rows at all.
        assertTrue(Store.rows("botp_link").isEmpty());
    }

    @Test
    void batchPreInterestSubmitPushesPreInterestBills() throws Exception {
        example("batch-interest.json");
        // Submitting pre-interest batch 401 pushes two pre-interest bills in status 'B' with
        // confirmstatus registrying, and the second entry row ends as success.
        assertTrue(run("cfm_intbill_batch_pre", "submit", new Object[]{401L}).isSuccess());
        List<DynamicObject> bills = Store.rows("cfm_preinterestbill");
        assertEquals(2, bills.size());
        assertTrue(bills.stream().allMatch(b -> "B".equals(b.getString("billstatus"))
                && "registrying".equals(b.getString("confirmstatus"))));
        assertEquals("success", load(401L).getDynamicObjectCollection("entry").get(1).getString("status"));
        // 生成的单据 id 为长整型：冲正按 id 找到金额
        long id = bills.get(0).getLong("id");
        // The pushed bill must first be audited; correct then runs with confirmtype supint and a
        // map of bill id to amount 100, and exactly one supint bill must result.
        assertTrue(run("cfm_preinterestbill", "audit", new Object[]{id}).isSuccess());
        assertTrue(run("cfm_preinterestbill", "correct", new Object[]{id}, "confirmtype=supint",
                "param_preintbillids={" + id + ":100}").isSuccess());
        assertEquals(1, Store.rows("cfm_preinterestbill").stream().filter(b -> "supint".equals(b.getString("operatetype"))).count());
    }

    @Test
    void batchPreInterestAuditAuditsItsPreInterestBillsWithTheRowAmounts() throws Exception {
        example("batch-interest.json");
        assertTrue(run("cfm_intbill_batch_pre", "submit", new Object[]{401L}).isSuccess());
        assertTrue(run("cfm_intbill_batch_pre", "audit", new Object[]{401L}).isSuccess());
        assertEquals("C", load(401L).getString("billstatus"));
        for (DynamicObject row : load(401L).getDynamicObjectCollection("entry")) {
            DynamicObject bill = load(row.getLong("intbillid"));
            assertEquals("C", bill.getString("billstatus"));
            // compareTo is used so that equal amounts with different scales, such as 100 and
            // 100.00, still match.
            assertEquals(0, row.getBigDecimal("actualinstamt").compareTo(bill.getBigDecimal("nowriteoffamt")));
            // Each pushed bill takes over the batch's businessdate.
            assertEquals(load(401L).getDate("businessdate"), bill.getDate("businessdate"));
        }
    }

    @Test
    void batchAutoInterestMakesSubmittedBatches() throws Exception {
        submitted();
        // While batch 301 is only submitted, auto-interest on loans 201 and 202 is refused with
        // the in-transit batch message; auditing 301 lets the next attempt pass.
        OperationResult open = run("cfm_loanbill", "batchautointerest", new Object[]{201L, 202L}, "interestbillstatus=submit");
        assertTrue(messages(open).contains("存在在途的批量付息单"));
        assertTrue(run("cfm_intbill_batch_loan", "audit", new Object[]{301L}).isSuccess());
        assertTrue(run("cfm_loanbill", "batchautointerest", new Object[]{201L, 202L}, "interestbillstatus=submit").isSuccess());
        List<DynamicObject> autos = Store.rows("cfm_intbill_batch_loan").stream()
                .filter(b -> b.getBoolean("isauto")).collect(Collectors.toList());
        // Two auto batches with distinct bill numbers are expected, and 4 interest bills in total:
        // the 2 from batch 301 plus 2 from the auto batches.
        assertEquals(2, autos.size());
        assertTrue(autos.stream().allMatch(b -> "B".equals(b.getString("billstatus"))));
        assertFalse(autos.get(0).getString("billno").equals(autos.get(1).getString("billno")));
        assertEquals(4, Store.rows("cfm_interestbill").size());
    }
}
