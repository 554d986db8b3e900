/*
 * Checks that unauditing a repay apply or a draw apply resets its statuses and deletes the
 * downstream bills that point at it, while unrelated bills survive. Each test seeds rows from
 * inline JSON, runs unaudit on id 1 and reloads rows by id to inspect them.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Repay apply unaudit, draw apply unaudit. */
class ApplyUnAuditTest extends OperationTestSupport {

    @Test
    void repayApplyUnAuditDeletesItsRepayments() {
        // Repayments 11 and 12 reference apply 1 through repayapplyf7; 13 has no reference and is
        // the control row that must remain after unaudit.
        given("{'cfm_repayapplybill':[{'id':1,'billstatus':'C','businessstatus':'handing'}],"
                + "'cfm_repaymentbill':[{'id':11,'repayapplyf7':{'ref':'cfm_repayapplybill','id':1}},"
                + "{'id':12,'repayapplyf7':{'ref':'cfm_repayapplybill','id':1}},{'id':13}]}");
        assertTrue(run("cfm_repayapplybill", "unaudit", new Object[]{1L}).isSuccess());
        assertEquals("A", load(1L).getString("billstatus"));
        assertEquals("apply", load(1L).getString("businessstatus"));
        assertNull(load(11L));
        assertNull(load(12L));
        assertNotNull(load(13L));
    }

    @Test
    void drawApplyUnAuditDeletesItsLoans() {
        // Loan 21 references draw apply 1 through drawapplybill; 22 is unlinked and must still
        // exist afterwards.
        given("{'cfm_draw_apply':[{'id':1,'billstatus':'C','businessstatus':'handing'}],"
                + "'cfm_loanbill':[{'id':21,'drawapplybill':{'ref':'cfm_draw_apply','id':1}},{'id':22}]}");
        assertTrue(run("cfm_draw_apply", "unaudit", new Object[]{1L}).isSuccess());
        assertEquals("apply", load(1L).getString("businessstatus"));
        assertNull(load(21L));
        assertNotNull(load(22L));
    }
}
