/*
 * Tests the init bill through save, endinit, disendinit and genrepayplan, and the upgrade service
 * that back-fills the guarantee ledger table. Save derives the float rate and creditor and checks
 * guarantees; endinit then builds contract, loan, extension and guarantee use rows that disendinit
 * can undo unless a later repayment exists. Most tests load examples/init-bill.json, and only
 * finds a single row by comparing string forms of a field, so Long ids and other boxed values
 * match alike and a miss throws AssertionError.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.tmc.cfm.business.opservice.initbill.InitGuaranteeUseUpgradeService;

/** Init bill save, end init, undo end init, generate-plan check, guarantee-ledger upgrade. */
class InitBillTest extends OperationTestSupport {

    /** examples/init-bill.json: 11 float-rate loan 800,000 (repaid 100,000, extended), 12 in-group loan 5001 with a non-init repayment, 13 faulty */
    private static void givenExample() throws Exception {
        given(new String(Files.readAllBytes(Paths.get("examples/init-bill.json")), "UTF-8"));
    }

    private static DynamicObject only(String form, String field, Object value) {
        return Store.rows(form).stream().filter(o -> String.valueOf(value).equals(String.valueOf(o.get(field))))
                .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void saveSetsFloatRateAndCreditorAndRefusesMixedGuarantee() throws Exception {
        givenExample();
        // Each bill is handled on its own: 11 and 12 save, 13 fails on the mixed guarantee message
        // and its textdebtor stays empty.
        OperationResult result = run("cfm_initbill", "save", new Object[]{11L, 12L, 13L});
        // 3.65（起息日行情）+ 20/100
        assertEquals(0, new BigDecimal("3.85").compareTo(load(11L).getBigDecimal("interestrate")));
        assertEquals(110L, load(12L).getLong("creditor"));
        // Save also fills a loan bill id on loan entries and creates one credit use.
        assertTrue(load(11L).getDynamicObjectCollection("loanentry").get(0).getLong("loanbillid") != 0L);
        assertEquals(1, Store.rows("cfm_credituse").size());
        assertTrue(messages(result).contains("无担保及其他担保方式不能同时存在"));
        assertEquals("", load(13L).getString("textdebtor"));
    }

    @Test
    void saveRefusesGuaranteeRatiosOverFullShareAndClearsAnUnknownInnerCreditor() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("examples/init-bill.json")), "UTF-8");
        // 11：两行担保比例 50 + 60；12：债权方名称查不到资金组织，原债权方 301 为银行
        given(json.replace("\"gcreditortext\": \"中国银行北京分行\"}", "\"gcreditortext\": \"中国银行北京分行\"},"
                        + " {\"gcontract\": {\"ref\": \"gm_guaranteecontract\", \"id\": 601}, \"gratio\": 60}")
                .replace("\"textcreditor\": \"集团财务公司\"", "\"creditor\": 301, \"textcreditor\": \"集团财务二部\""));
        OperationResult result = run("cfm_initbill", "save", new Object[]{11L, 12L});
        assertEquals(Collections.singletonList(12L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("担保比例合计不能大于100%"));
        assertEquals(0L, load(12L).getLong("creditor"));
    }

    @Test
    void endInitCreatesContractLoanAndExtensionThenUndoIsRefusedAfterARepayment() throws Exception {
        givenExample();
        run("cfm_initbill", "save", new Object[]{11L, 12L});
        OperationResult result = run("cfm_initbill", "endinit", new Object[]{11L, 12L, 13L});
        // 13 fails endinit with the message that it cannot be equal principal and interest, while
        // 11 becomes inited.
        assertTrue(messages(result).contains("不能为等额本息"));
        assertEquals("inited", load(11L).getString("initstatus"));
        DynamicObject contract = only("cfm_loancontractbill", "initid", 11L);
        DynamicObject loan = only("cfm_loanbill", "initid", 11L);
        assertTrue(loan.getBoolean("isinit"));
        // Worked: 800,000 drawn minus 100,000 repaid leaves 700,000 outstanding on both loan and
        // contract, hence partpayment.
        assertEquals(0, new BigDecimal("700000").compareTo(loan.getBigDecimal("notrepayamount")));
        assertEquals("partpayment", loan.getString("drawtype"));
        assertEquals(0, new BigDecimal("700000").compareTo(contract.getBigDecimal("notrepayamount")));
        DynamicObject extension = only("cfm_contractextendbill", "sourcebillid", contract.getPkValue());
        assertEquals("C", extension.getString("billstatus"));
        // The extension is made at 'C' with renewal rate 4.0, and two guarantee use rows are
        // created.
        assertEquals(0, new BigDecimal("4.0").compareTo(extension.getBigDecimal("renewalinterestrate")));
        assertEquals(2, Store.rows("gm_guaranteeuse").size());
        // 初始化单 12 的放款单 5001 已有非期初还款单 5101（示例中预置），不可反结束初始化
        result = run("cfm_initbill", "disendinit", new Object[]{11L, 12L});
        // Only bill 11 is undone; 12 is refused with the non-init repayment message.
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(messages(result).contains("非期初的还款单"));
    }

    @Test
    void genRepayPlanRequiresStagePlanAndLoanDates() throws Exception {
        givenExample();
        OperationResult result = run("cfm_initbill", "genrepayplan", new Object[]{11L, 12L, 13L});
        // Two of the three bills pass; the failure names loan row 1 with an empty due date.
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(messages(result).contains("放款信息第1行：到期日不能为空"));
    }

    @Test
    void upgradeFillsCreditorAmountAndRatioOfLedgerRows() throws Exception {
        given("{'bd_finorginfo':[{'id':301,'name':'中国银行北京分行'},{'id':302,'name':'招商银行深圳分行'}]}");
        // The SQL fixture runs on the same DB connection the service later reads, so the ledger
        // rows exist before the upgrade call.
        RunScript.execute(DB.connection(), new StringReader(
                new String(Files.readAllBytes(Paths.get("examples/init-guaranteeuse-upgrade.sql")), "UTF-8")));
        assertTrue(new InitGuaranteeUseUpgradeService().beforeExecuteSqlWithResult("1.0", "", "tmc", "").isSuccess());
        try (Statement st = DB.connection().createStatement();
             ResultSet rs = st.executeQuery("select fdetailid, fgcreditor, fgcreditortext, fgamount, fgratio"
                     + " from t_cfm_initbill_gmentry where fdetailid in (701, 703) order by fdetailid")) {
            // Detail 701 must get creditor 301 found by name, amount 250,000 and ratio 50; detail
            // 703 gets creditor 302, and no third row is selected.
            assertTrue(rs.next());
            assertEquals(301L, rs.getLong(2));
            assertEquals("中国银行北京分行", rs.getString(3));
            assertEquals(0, new BigDecimal("250000").compareTo(rs.getBigDecimal(4)));
            assertEquals(0, new BigDecimal("50").compareTo(rs.getBigDecimal(5)));
            assertTrue(rs.next());
            assertEquals(302L, rs.getLong(2));
            assertFalse(rs.next());
        }
    }
}
