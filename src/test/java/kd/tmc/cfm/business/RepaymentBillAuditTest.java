package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** J55 repayment audit, J56 unaudit, J57 confirm, J58 unconfirm (examples/repayment-audit.json). */
class RepaymentBillAuditTest extends JobTestSupport {

    private static final String FORM = "cfm_repaymentbill";

    @BeforeEach
    void submitted() throws IOException {
        given(new String(Files.readAllBytes(Paths.get("examples", "repayment-audit.json")), "UTF-8"));
        assertTrue(run(FORM, "submit", new Object[]{521L, 523L}).isSuccess());
    }

    @Test
    void auditConfirmsOutGroupRepaymentAndWritesBack() {
        assertTrue(run(FORM, "audit", new Object[]{521L, 523L}).isSuccess());
        assertEquals("yetconfirm", load(521L).getString("confirmstatus"));
        assertEquals("waitconfirm", load(523L).getString("confirmstatus"));
        DynamicObject loan = load(401L);
        assertAmount("300000", loan.getBigDecimal("notrepayamount"));
        assertEquals("partpayment", loan.getString("drawtype"));
        assertAmount("300000", load(300L).getBigDecimal("notrepayamount"));
        assertEquals("C", interestBillOf(521L).getString("billstatus"));
        assertAmount("300000", load(260L).getBigDecimal("balance"));
        // 集团内的还款待确认，不回写
        assertAmount("200000", load(402L).getBigDecimal("notrepayamount"));
    }

    @Test
    void unauditRestoresTheLoanAndRefusesAnEarlierRepayment() {
        run(FORM, "audit", new Object[]{521L});
        run(FORM, "submit", new Object[]{522L});
        run(FORM, "audit", new Object[]{522L});
        assertAmount("0", load(401L).getBigDecimal("notrepayamount"));
        assertAmount("0", load(260L).getBigDecimal("balance"));
        OperationResult earlier = run(FORM, "unaudit", new Object[]{521L});
        assertFalse(earlier.isSuccess());
        assertTrue(run(FORM, "unaudit", new Object[]{522L}).isSuccess());
        assertEquals("A", load(522L).getString("billstatus"));
        assertAmount("300000", load(401L).getBigDecimal("notrepayamount"));
        assertEquals("partpayment", load(401L).getString("drawtype"));
        assertAmount("300000", load(260L).getBigDecimal("balance"));
        assertTrue(Store.rows("cfm_interestbill").stream().noneMatch(b -> b.getLong("repaymentid") == 522L));
    }

    @Test
    void bondRepaymentReleasesTheLoopBondLimitAndHandsItsApplyUnauditUndoesBoth() {
        run(FORM, "submit", new Object[]{524L});
        assertTrue(run(FORM, "audit", new Object[]{524L}).isSuccess());
        assertAmount("2150000", load(270L).getBigDecimal("availamt"));
        assertEquals("handed", load(531L).getString("businessstatus"));
        assertTrue(run(FORM, "unaudit", new Object[]{524L}).isSuccess());
        assertAmount("2000000", load(270L).getBigDecimal("availamt"));
        assertEquals("handing", load(531L).getString("businessstatus"));
    }

    @Test
    void confirmAndUnconfirmInGroupRepayment() {
        run(FORM, "audit", new Object[]{521L, 523L});
        OperationResult confirmed = run(FORM, "confirm", new Object[]{521L, 523L});
        assertTrue(messages(confirmed).contains("不能重复确认"));
        assertEquals("yetconfirm", load(523L).getString("confirmstatus"));
        assertEquals("yetconfirm", interestBillOf(523L).getString("confirmstatus"));
        assertAmount("150000", load(402L).getBigDecimal("notrepayamount"));

        OperationResult unconfirmed = run(FORM, "unconfirm", new Object[]{521L, 523L});
        assertFalse(unconfirmed.getSuccessPkIds().contains(521L));
        assertEquals("waitconfirm", load(523L).getString("confirmstatus"));
        assertEquals("waitconfirm", interestBillOf(523L).getString("confirmstatus"));
        assertAmount("200000", load(402L).getBigDecimal("notrepayamount"));
    }

    private static DynamicObject interestBillOf(long repaymentId) {
        return Store.rows("cfm_interestbill").stream().filter(b -> b.getLong("repaymentid") == repaymentId)
                .findFirst().orElseThrow(AssertionError::new);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }
}
