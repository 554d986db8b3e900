/*
 * Runs repayment bills through save, submit, unsubmit and surety repayment from example files and
 * inline JSON. It checks statuses, totals, the interest bills pushed on submit and surety
 * balances. Interest bills are found by their repaymentid, and each test seeds its own data into
 * the store the superclass has emptied.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Repayment save, submit, unsubmit, security-deposit repayment (examples/repayment-*.json). */
class RepaymentBillTest extends OperationTestSupport {

    private static final String FORM = "cfm_repaymentbill";

    /**
     * The relative examples path requires the project root as working directory; the file is read
     * as UTF-8.
     */
    private static void givenExample(String name) throws IOException {
        given(new String(Files.readAllBytes(Paths.get("examples", name)), "UTF-8"));
    }

    @Test
    void saveRefusesPayingInterestWithoutInterest() throws IOException {
        givenExample("repayment-submit.json");
        // 501 saves and receives the first generated bill number. 504 is refused because it pays
        // interest whose actual amount is not above zero.
        OperationResult result = run(FORM, "save", new Object[]{501L, 504L});
        assertTrue(result.getSuccessPkIds().contains(501L));
        assertFalse(result.getSuccessPkIds().contains(504L));
        assertTrue(messages(result).contains("实付利息必须大于0"));
        assertEquals("CFM_REPAYMENTBILL-0001", load(501L).getString("billno"));
    }

    @Test
    void submitPushesOneInterestBillPerPayingRowAndRefusesOverRepayment() throws IOException {
        givenExample("repayment-submit.json");
        // Submitting 501 sets B and a total of 304500, and pushes exactly one interest bill, from
        // loan 401, with 4500 actual interest.
        assertTrue(run(FORM, "submit", new Object[]{501L, 502L}).isSuccess());
        assertEquals("B", load(501L).getString("billstatus"));
        assertEquals(0, new BigDecimal("304500").compareTo(load(501L).getBigDecimal("totalamt")));
        List<DynamicObject> intBills = interestBillsOf(501L);
        assertEquals(1, intBills.size());
        assertEquals(401L, intBills.get(0).getLong("sourcebillid"));
        assertEquals(0, new BigDecimal("4500").compareTo(intBills.get(0).getBigDecimal("actualinstamt")));
        // 402 已锁定 100000 + 150000，再还 100000 超出可还金额
        OperationResult over = run(FORM, "submit", new Object[]{503L});
        assertFalse(over.isSuccess());
        // The refusal quotes the 50000 still repayable, and 503 stays a draft.
        assertTrue(messages(over).contains("可还金额50000"));
        assertEquals("A", load(503L).getString("billstatus"));
        // 实付与测算利息之差超出允许偏差时，按数据文件中分录的行号报错
        given("{'tmc_appparam':[{'id':91,'app':'cfm','org':100,'key':'cfm007','value':'true'},"
                + "{'id':92,'app':'cfm','org':100,'key':'cfm008','value':'10'}]}");
        // cfm008 of 10 narrows the allowed deviation, and 505's first loans row is the one
        // reported.
        assertTrue(messages(run(FORM, "submit", new Object[]{505L})).contains("第1行实付利息"));
    }

    @Test
    void submitSplitsSyndicateInterestByBank() {
        // Loan 3204 of 500000 is shared 300000 and 200000 by two banks. Repaying 100000 with 4600
        // interest splits 60000 and 2760 (60 percent) and 40000 and 1840 (40 percent).
        given("{'cfm_loanbill':[{'id':3204,'billno':'FLB-204','billstatus':'C','confirmstatus':'yetconfirm','loantype':'banksloan',"
                + "'bizdate':'2024-03-01','startintdate':'2024-03-01','drawamount':500000,'notrepayamount':500000,'drawtype':'drawed',"
                + "'banksyndicate_entry':[{'e_bank':{'ref':'bd_finorginfo','id':2001},'e_shareamount':300000},"
                + "{'e_bank':{'ref':'bd_finorginfo','id':2002},'e_shareamount':200000}]}],"
                + "'bd_finorginfo':[{'id':2001},{'id':2002}],'cfm_repaymentbill':[{'id':3506,'billstatus':'A','bizdate':'2024-06-01',"
                + "'loantype':'banksloan','amount':100000,'loans':[{'e_loanbill':{'ref':'cfm_loanbill','id':3204},'e_repayamount':100000,"
                + "'e_ispayinst':true,'e_actintamt':4600}],'slentryentity':[{'s_loanbillno':{'ref':'cfm_loanbill','id':3204},"
                + "'s_bank':{'ref':'bd_finorginfo','id':2001},'s_loanamount':300000,'s_repayamount':60000,'s_repayinst':2760},"
                + "{'s_loanbillno':{'ref':'cfm_loanbill','id':3204},'s_bank':{'ref':'bd_finorginfo','id':2002},"
                + "'s_loanamount':200000,'s_repayamount':40000,'s_repayinst':1840}]}]}");
        // The pushed interest bill keeps the bank rows in the same order, each with its own share
        // of interest.
        assertTrue(run(FORM, "submit", new Object[]{3506L}).isSuccess());
        List<DynamicObject> banks = interestBillsOf(3506L).get(0).getDynamicObjectCollection("slentryentity");
        assertEquals(0, new BigDecimal("2760").compareTo(banks.get(0).getBigDecimal("s_repayinst")));
        assertEquals(0, new BigDecimal("1840").compareTo(banks.get(1).getBigDecimal("s_repayinst")));
    }

    @Test
    void submitPushesTheInterestBillOfABondLoan() {
        // Bond loan 3205 runs at 3.2 on a 365 basis; repayment 3510 enters 17446.58 as actual
        // interest.
        given("{'cfm_loanbill_bond':[{'id':3205,'billstatus':'C','confirmstatus':'yetconfirm','loantype':'bond','bizdate':'2024-01-15',"
                + "'startintdate':'2024-01-15','drawamount':1000000,'notrepayamount':1000000,'loanrate':3.2,'basis':'365','drawtype':'drawed'}],"
                + "'cfm_repaymentbill':[{'id':3510,'billstatus':'A','bizdate':'2024-08-01','loantype':'bond','amount':100000,'loans':["
                + "{'e_loanbill':{'ref':'cfm_loanbill_bond','id':3205},'e_repayamount':100000,'e_ispayinst':true,'e_actintamt':17446.58}]}]}");
        // The pushed interest bill's predicted interest equals that entered amount exactly.
        assertTrue(run(FORM, "submit", new Object[]{3510L}).isSuccess());
        assertEquals(0, new BigDecimal("17446.58").compareTo(interestBillsOf(3510L).get(0).getBigDecimal("predictinstamt")));
    }

    @Test
    void unsubmitDeletesTheInterestBillsUnlessTheyHaveDownstreamBills() throws IOException {
        givenExample("repayment-submit.json");
        // Unsubmit sends 501 back to draft and removes its interest bill.
        run(FORM, "submit", new Object[]{501L});
        assertTrue(run(FORM, "unsubmit", new Object[]{501L}).isSuccess());
        assertEquals("A", load(501L).getString("billstatus"));
        assertTrue(interestBillsOf(501L).isEmpty());
        // 505 的利息单已有付款单
        assertFalse(run(FORM, "unsubmit", new Object[]{505L}).isSuccess());
        assertEquals("B", load(505L).getString("billstatus"));
        assertEquals(1, interestBillsOf(505L).size());
    }

    @Test
    void suretyRepayRecordsTheRepaymentOnTheSuretyBill() throws IOException {
        givenExample("repayment-surety.json");
        // Repayment 511 leaves surety 601 with 40000 surplus and 10000 repaid.
        assertTrue(run(FORM, "suretyrepay", new Object[]{511L}).isSuccess());
        assertEquals(0, new BigDecimal("40000").compareTo(load(601L).getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("10000").compareTo(load(601L).getBigDecimal("repayamount")));
        // 513 is refused, and surety 602's surplus stays at 20000.
        OperationResult over = run(FORM, "suretyrepay", new Object[]{513L});
        assertFalse(over.isSuccess());
        assertEquals(0, new BigDecimal("20000").compareTo(load(602L).getBigDecimal("surplusamount")));
    }

    /**
     * Keeps the bills whose repaymentid matches by removing the rest from the list Store.rows
     * returned.
     */
    private static List<DynamicObject> interestBillsOf(long repaymentId) {
        List<DynamicObject> bills = Store.rows("cfm_interestbill");
        bills.removeIf(b -> b.getLong("repaymentid") != repaymentId);
        return bills;
    }
}
