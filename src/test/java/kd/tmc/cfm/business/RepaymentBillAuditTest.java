/*
 * Checks repayment audit and unaudit with their write-backs to loans, contracts, credit use, bond
 * limits and interest bills. It also covers confirm and unconfirm of in-group repayments. Before
 * each test, after the superclass clears the store, the example file is loaded and bills 521 and
 * 523 are submitted. A failing submit therefore stops every test. Amounts go through assertAmount
 * so their scale never matters.
 */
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

/** Repayment audit, unaudit, confirm, unconfirm (examples/repayment-audit.json). */
class RepaymentBillAuditTest extends OperationTestSupport {

    private static final String FORM = "cfm_repaymentbill";

    @BeforeEach
    void submitted() throws IOException {
        given(new String(Files.readAllBytes(Paths.get("examples", "repayment-audit.json")), "UTF-8"));
        // Bills 522 and 524 are left for the tests that submit them themselves.
        assertTrue(run(FORM, "submit", new Object[]{521L, 523L}).isSuccess());
    }

    @Test
    void auditConfirmsOutGroupRepaymentAndWritesBack() {
        // Auditing 521 writes back at once: loan 401 drops to 300000 unpaid and partpayment,
        // contract 300 and credit use 260 follow to 300000, and 521's interest bill is audited.
        assertTrue(run(FORM, "audit", new Object[]{521L, 523L}).isSuccess());
        assertEquals("yetconfirm", load(521L).getString("confirmstatus"));
        // 523 is the in-group repayment, so its audit only leaves it waiting for confirmation.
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
        // After 521 and then 522 are audited, loan 401 and credit use 260 reach zero, making 522
        // the later repayment of that loan.
        run(FORM, "audit", new Object[]{521L});
        run(FORM, "submit", new Object[]{522L});
        run(FORM, "audit", new Object[]{522L});
        assertAmount("0", load(401L).getBigDecimal("notrepayamount"));
        assertAmount("0", load(260L).getBigDecimal("balance"));
        // 521 cannot be unaudited while the later 522 on the same loan stays audited.
        OperationResult earlier = run(FORM, "unaudit", new Object[]{521L});
        assertFalse(earlier.isSuccess());
        // Unauditing 522 returns it to draft, puts back 300000 unpaid, partpayment and the credit
        // balance, and removes its interest bill.
        assertTrue(run(FORM, "unaudit", new Object[]{522L}).isSuccess());
        assertEquals("A", load(522L).getString("billstatus"));
        assertAmount("300000", load(401L).getBigDecimal("notrepayamount"));
        assertEquals("partpayment", load(401L).getString("drawtype"));
        assertAmount("300000", load(260L).getBigDecimal("balance"));
        assertTrue(Store.rows("cfm_interestbill").stream().noneMatch(b -> b.getLong("repaymentid") == 522L));
    }

    @Test
    void bondRepaymentReleasesTheLoopBondLimitAndHandsItsApplyUnauditUndoesBoth() {
        // Auditing bond repayment 524 raises loop limit 270 from 2000000 to 2150000, releasing
        // 150000, and marks apply 531 handed. Unaudit undoes both.
        run(FORM, "submit", new Object[]{524L});
        assertTrue(run(FORM, "audit", new Object[]{524L}).isSuccess());
        assertAmount("2150000", load(270L).getBigDecimal("availamt"));
        assertEquals("handed", load(531L).getString("businessstatus"));
        assertTrue(run(FORM, "unaudit", new Object[]{524L}).isSuccess());
        assertAmount("2000000", load(270L).getBigDecimal("availamt"));
        assertEquals("handing", load(531L).getString("businessstatus"));
    }

    @Test
    void loanWithItsOwnCreditLimitButNoCreditUseReturnsAndRestoresTheContractsCredit() {
        // Loan 403 names its own credit limit 250 but has no credit use; the only credit use, 261
        // for 100000, belongs to contract 301.
        given("{'cfm_loancontractbill':[{'id':301,'billstatus':'C','contractstatus':'executing','datasource':'cfm','loantype':'loan',"
                + "'creditlimit':{'ref':'cfm_creditlimit','id':250},'amount':100000,'drawamount':100000,'notrepayamount':100000}],"
                + "'cfm_credituse':[{'id':261,'billstatus':'C','sourcetype':'cfm_loancontractbill','sourcebillid':301,'sourcebillentryid':0,"
                + "'useamount':100000,'balance':100000}],'cfm_loanbill':[{'id':403,'billstatus':'C','confirmstatus':'yetconfirm',"
                + "'org':{'ref':'bos_org','id':100},'currency':{'ref':'bd_currency','id':1},'loancontractbill':{'ref':'cfm_loancontractbill','id':301},"
                + "'creditlimit':{'ref':'cfm_creditlimit','id':250},'datasource':'cfm','loantype':'loan','bizdate':'2024-01-01',"
                + "'drawamount':100000,'notrepayamount':100000,'drawtype':'drawed'}],'cfm_repaymentbill':[{'id':525,'billstatus':'A',"
                + "'bizdate':'2024-04-01','org':{'ref':'bos_org','id':100},'currency':{'ref':'bd_currency','id':1},"
                + "'loancontractbill':{'ref':'cfm_loancontractbill','id':301},'datasource':'cfm','loantype':'loan','creditortype':'bd_finorginfo',"
                + "'amount':40000,'loans':[{'e_loanbill':{'ref':'cfm_loanbill','id':403},'e_repayamount':40000,'e_convertrepayamt':40000}]}]}");
        // Repaying 40000 takes 261 from 100000 to 60000 on audit and back on unaudit, so the
        // contract's credit use is the one adjusted.
        assertTrue(run(FORM, "submit", new Object[]{525L}).isSuccess());
        assertTrue(run(FORM, "audit", new Object[]{525L}).isSuccess());
        assertAmount("60000", load(261L).getBigDecimal("balance"));
        assertTrue(run(FORM, "unaudit", new Object[]{525L}).isSuccess());
        assertAmount("100000", load(261L).getBigDecimal("balance"));
    }

    @Test
    void unauditOfAWaitingInGroupRepaymentChecksItsInterestBill() {
        // The audited, confirmed interest bill IB-0040 on loan 402 is added after 523's audit. The
        // unaudit then fails naming it, and 523 stays audited.
        run(FORM, "audit", new Object[]{523L});
        given("{'cfm_interestbill':[{'id':540,'billno':'IB-0040','billstatus':'C','confirmstatus':'yetconfirm','sourcebillid':402,"
                + "'startinstdate':'2024-04-02','endinstdate':'2024-06-30'}]}");
        OperationResult result = run(FORM, "unaudit", new Object[]{523L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("IB-0040"));
        assertEquals("C", load(523L).getString("billstatus"));
    }

    @Test
    void unauditRefusesBondRepaymentsWhoseSumExceedsTheLoopLimit() {
        // Loop limit 271 has 100000 available; bonds 406 and 407 carry audited repayments of 60000
        // and 50000.
        given("{'bdim_bond_limit':[{'id':271,'number':'BL-0002','limittype':'loop','availamt':100000}],'cfm_loanbill_bond':["
                + "{'id':406,'billstatus':'C','confirmstatus':'yetconfirm','datasource':'bond','loantype':'bond','bizdate':'2024-01-15',"
                + "'drawamount':100000,'notrepayamount':40000,'occupybondlimit':{'ref':'bdim_bond_limit','id':271}},"
                + "{'id':407,'billstatus':'C','confirmstatus':'yetconfirm','datasource':'bond','loantype':'bond','bizdate':'2024-01-15',"
                + "'drawamount':100000,'notrepayamount':50000,'occupybondlimit':{'ref':'bdim_bond_limit','id':271}}],'cfm_repaymentbill':["
                + "{'id':526,'billstatus':'C','confirmstatus':'yetconfirm','bizdate':'2024-08-01','datasource':'bond','loantype':'bond',"
                + "'creditortype':'other','amount':60000,'loans':[{'e_loanbill':{'ref':'cfm_loanbill_bond','id':406},'e_repayamount':60000}]},"
                + "{'id':527,'billstatus':'C','confirmstatus':'yetconfirm','bizdate':'2024-08-01','datasource':'bond','loantype':'bond',"
                + "'creditortype':'other','amount':50000,'loans':[{'e_loanbill':{'ref':'cfm_loanbill_bond','id':407},'e_repayamount':50000}]}]}");
        // 两张各自不超可用额度 100000，合计 110000 超出：只能反审核一张
        OperationResult result = run(FORM, "unaudit", new Object[]{526L, 527L});
        // One bill goes back and 40000 remains, which is 100000 - 60000, so the 60000 bill passed
        // and the 50000 one no longer fits.
        assertTrue(messages(result).contains("可用额度不足"));
        assertEquals(1, result.getSuccessPkIds().size());
        assertAmount("40000", load(271L).getBigDecimal("availamt"));
    }

    @Test
    void confirmAndUnconfirmInGroupRepayment() {
        // Confirming both rejects 521 as already confirmed. 523 and its interest bill are
        // confirmed, and loan 402 drops from 200000 to 150000, a repayment of 50000.
        run(FORM, "audit", new Object[]{521L, 523L});
        OperationResult confirmed = run(FORM, "confirm", new Object[]{521L, 523L});
        assertTrue(messages(confirmed).contains("不能重复确认"));
        assertEquals("yetconfirm", load(523L).getString("confirmstatus"));
        assertEquals("yetconfirm", interestBillOf(523L).getString("confirmstatus"));
        assertAmount("150000", load(402L).getBigDecimal("notrepayamount"));

        // Unconfirm leaves 521 out of the successes and takes 523, its interest bill and loan 402
        // back to waiting and 200000.
        OperationResult unconfirmed = run(FORM, "unconfirm", new Object[]{521L, 523L});
        assertFalse(unconfirmed.getSuccessPkIds().contains(521L));
        assertEquals("waitconfirm", load(523L).getString("confirmstatus"));
        assertEquals("waitconfirm", interestBillOf(523L).getString("confirmstatus"));
        assertAmount("200000", load(402L).getBigDecimal("notrepayamount"));
    }

    /**
     * Finds the interest bill through repaymentid; if none exists the test fails with
     * AssertionError instead of getting null.
     */
    private static DynamicObject interestBillOf(long repaymentId) {
        return Store.rows("cfm_interestbill").stream().filter(b -> b.getLong("repaymentid") == repaymentId)
                .findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * compareTo instead of equals lets 300000 match 300000.00, and the message shows both values
     * when they differ.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }
}
