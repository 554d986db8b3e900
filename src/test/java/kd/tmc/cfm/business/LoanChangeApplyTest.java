/*
 * Runs change-apply bills (cfm_apply_loanbill) through submit, audit and unaudit, using
 * examples/loanchange-apply.json, which is seeded before each test. The checks look at the
 * applies' own statuses and at the loans they change, 21 and 22, whose expiry, term and plan and
 * interest entries are replaced on audit.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.util.DateUtils;

/** Change apply submit, audit, unaudit (cfm_apply_loanbill). */
class LoanChangeApplyTest extends OperationTestSupport {

    @BeforeEach
    void data() throws IOException {
        // The fixture file is read again before every test, so edits made by one test are not
        // carried into the file's data.
        given(Files.readString(Path.of("examples", "loanchange-apply.json")));
    }

    @Test
    void submitRefusesLoanWithRepaymentInTransit() {
        // Apply 3 is refused because its loan has repayment RP-0002 that is unaudited or
        // unconfirmed. Applies 1 and 2 in the same batch still submit.
        OperationResult result = run("cfm_apply_loanbill", "submit", new Object[]{1L, 2L, 3L});
        assertEquals("B", load(1L).getString("billstatus"));
        assertEquals("B", load(2L).getString("billstatus"));
        assertEquals("A", load(3L).getString("billstatus"));
        assertTrue(messages(result).contains("存在未审核或未确认的还款/本金收回单RP-0002"));
    }

    @Test
    void submitRefusesEmptyExpiryDate() {
        DynamicObject apply = load(2L);
        apply.set("expiredate", null);
        Store.put(apply);
        OperationResult result = run("cfm_apply_loanbill", "submit", new Object[]{2L});
        // The whole message is compared, including its trailing newline, so it must be the only
        // message produced.
        assertEquals("起息日期、到期日期、期限不能为空。\n", messages(result));
        assertEquals("A", load(2L).getString("billstatus"));
    }

    @Test
    void auditCarriesChangeIntoLoan() {
        // Submit's result is not checked. The audit then carries the change into loan 21: a new
        // expiry of 2027-06-30, a recomputed term, and two plan and two interest entries. Apply 1
        // is marked handed.
        run("cfm_apply_loanbill", "submit", new Object[]{1L, 2L});
        assertTrue(run("cfm_apply_loanbill", "audit", new Object[]{1L, 2L}).isSuccess());
        DynamicObject loan = load(21L);
        assertEquals("2027-06-30", DateUtils.formatString(loan.getDate("expiredate"), "yyyy-MM-dd"));
        assertEquals("2y4m29d", loan.getString("term"));
        assertEquals(2, loan.getDynamicObjectCollection("repayplan_entry").size());
        assertEquals(2, loan.getDynamicObjectCollection("interest_entry").size());
        assertEquals("handed", load(1L).getString("bizstatus"));
        assertEquals(2, load(22L).getDynamicObjectCollection("repayplan_entry").size());
    }

    @Test
    void unauditRefusedAfterLaterRepayment() {
        run("cfm_apply_loanbill", "submit", new Object[]{1L, 2L});
        run("cfm_apply_loanbill", "audit", new Object[]{1L, 2L});
        // Auditing repay apply 41 after the change blocks unaudit for apply 1. Apply 2 in the same
        // batch still returns to A, yet the batch as a whole reports failure.
        assertTrue(run("cfm_repayapplybill", "audit", new Object[]{41L}).isSuccess());
        OperationResult result = run("cfm_apply_loanbill", "unaudit", new Object[]{1L, 2L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("变更后已有还款单"));
        assertEquals("C", load(1L).getString("billstatus"));
        assertEquals("A", load(2L).getString("billstatus"));
    }
}
