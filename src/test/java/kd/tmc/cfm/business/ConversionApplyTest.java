/*
 * Tests conversions of apply bills: repay applies, bond ones included, into repayment bills, draw
 * applies into loan bills with credit and guarantee use, and contract applies written back onto
 * contracts. Fixtures come from JSON files under examples; rows filters store rows by a field's
 * long value and assertAmount compares decimals by value. Several tests check that when a pushed
 * bill fails its own save validation, the whole operation rolls back, leaving the apply's status
 * unchanged and no pushed rows behind.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Repay apply audit, push to repayment, draw apply push to loan bill, contract apply audit. */
class ConversionApplyTest extends OperationTestSupport {

    static void example(String name) throws IOException {
        // Files.readString decodes as UTF-8, which the Chinese text in the fixtures needs; the
        // path is relative to the working directory.
        given(Files.readString(Path.of("examples", name)));
    }

    static List<DynamicObject> rows(String form, String field, long id) {
        // Returns, in store order, every row of the form whose field has the given long value, or
        // an empty list when none match.
        return Store.rows(form).stream().filter(o -> o.getLong(field) == id).collect(Collectors.toList());
    }

    static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "200000" equals 200000.00; the message supplier prints the
        // actual value only when the check fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual::toString);
    }

    @Test
    void repayApplyAuditPushesRepaymentsOrFailsWhole() throws IOException {
        example("apply-repay.json");
        // Auditing applies 1 and 2 must move each to 'C' and handing and push exactly one
        // repayment for each.
        assertTrue(run("cfm_repayapplybill", "audit", new Object[]{1L, 2L}).isSuccess());
        for (long apply : new long[]{1L, 2L}) {
            assertEquals("C", load(apply).getString("billstatus"));
            assertEquals("handing", load(apply).getString("businessstatus"));
            assertEquals(1, rows("cfm_repaymentbill", "repayapplyf7", apply).size());
        }
        // 还款单保存校验不通过（还款日早于放款日）：审核整体失败，已下推的还款单不保留
        OperationResult failed = run("cfm_repayapplybill", "audit", new Object[]{3L});
        assertFalse(failed.isSuccess());
        assertTrue(messages(failed).contains("该还款单下推失败"));
        assertEquals("B", load(3L).getString("billstatus"));
        assertTrue(rows("cfm_repaymentbill", "repayapplyf7", 3L).isEmpty());
    }

    @Test
    void push2RepayFillsLoanRowsAndLinks() throws IOException {
        example("apply-repay.json");
        assertTrue(run("cfm_repayapplybill", "push2repay", new Object[]{1L, 2L}).isSuccess());
        DynamicObject repay = rows("cfm_repaymentbill", "repayapplyf7", 2L).get(0);
        assertEquals("A", repay.getString("billstatus"));
        assertEquals(10L, repay.getLong("loancontractbill"));
        DynamicObject row = repay.getDynamicObjectCollection("loans").get(0);
        assertEquals(22L, row.getLong("e_loanbill"));
        assertAmount("200000", row.getBigDecimal("e_repayamount"));
        // 最后一次还款：折本金额 = 折本提款金额 2130000 - 已还折本 700000
        assertAmount("1430000", row.getBigDecimal("e_convertrepayamt"));
        // The first apply's repayment converts 100,000, and the botp_link row with sourceid 21
        // must target that repayment.
        DynamicObject first = rows("cfm_repaymentbill", "repayapplyf7", 1L).get(0);
        assertAmount("100000", first.getDynamicObjectCollection("loans").get(0).getBigDecimal("e_convertrepayamt"));
        assertEquals(first.getLong("id"), rows("botp_link", "sourceid", 21L).get(0).getLong("targetid"));
    }

    @Test
    void bondRepayApplyPushesARepaymentOfTheBondLoanAndUnauditDeletesIt() throws IOException {
        example("apply-repay.json");
        // Bond repay apply 4 must push a repayment over bond loan 23 flagged isbuyback, and
        // unauditing it must delete that repayment again.
        assertTrue(run("cfm_repayapplybill_bond", "audit", new Object[]{4L}).isSuccess());
        DynamicObject repay = rows("cfm_repaymentbill", "repayapplyf7", 4L).get(0);
        assertEquals(23L, repay.getDynamicObjectCollection("loans").get(0).getLong("e_loanbill"));
        assertTrue(repay.getBoolean("isbuyback"));
        assertTrue(run("cfm_repayapplybill_bond", "unaudit", new Object[]{4L}).isSuccess());
        assertTrue(rows("cfm_repaymentbill", "repayapplyf7", 4L).isEmpty());
    }

    @Test
    void drawApplyPushSavesLoanWithCreditAndGuaranteeUse() throws IOException {
        example("apply-draw.json");
        // 银团合同另有一份不分银行份额的担保（债权人为合同债权人），按提款金额占用
        given("{'gm_guaranteeuse':[{'id':974,'gsrcbillid':11,'gcontract':{'ref':'gm_guaranteecontract','id':961},'gratio':20,"
                + "'gcreditortype':'bd_finorginfo','gcreditor':903}]}");
        // Worked for apply 1: a 300,000 draw on contract 10, a credit use of the same 300,000, and
        // guarantees of 180,000 and 120,000, which are 60% and 40% of the draw.
        assertTrue(run("cfm_draw_apply", "push2loanbill", new Object[]{1L, 2L}).isSuccess());
        DynamicObject loan = rows("cfm_loanbill", "drawapplybill", 1L).get(0);
        assertEquals("handing", load(1L).getString("businessstatus"));
        assertAmount("300000", loan.getBigDecimal("drawamount"));
        assertEquals(10L, loan.getLong("loancontractbill"));
        assertAmount("300000", rows("cfm_credituse", "sourcebillid", loan.getLong("id")).get(0).getBigDecimal("bizamount"));
        List<DynamicObject> guarantees = rows("gm_guaranteeuse", "gsrcbillid", loan.getLong("id"));
        assertAmount("180000", guarantees.get(0).getBigDecimal("gamount"));
        assertAmount("120000", guarantees.get(1).getBigDecimal("gamount"));
        // 银团：按各行未提款金额分摊 500000，担保按债权人份额
        DynamicObject sl = rows("cfm_loanbill", "drawapplybill", 2L).get(0);
        assertAmount("300000", sl.getDynamicObjectCollection("banksyndicate_entry").get(0).getBigDecimal("e_shareamount"));
        assertAmount("200000", sl.getDynamicObjectCollection("banksyndicate_entry").get(1).getBigDecimal("e_shareamount"));
        // One of the two 100,000 rows matches guarantee use 974 seeded above: 20% of the 500,000
        // draw.
        assertAmount("100000", rows("gm_guaranteeuse", "gsrcbillid", sl.getLong("id")).get(1).getBigDecimal("gamount"));
        assertAmount("100000", rows("gm_guaranteeuse", "gsrcbillid", sl.getLong("id")).get(2).getBigDecimal("gamount"));
        // 提款金额超过合同可提款金额：贷款单保存被拒，整体回滚
        OperationResult failed = run("cfm_draw_apply", "push2loanbill", new Object[]{3L});
        assertTrue(messages(failed).contains("提款金额不能大于合同的可提款金额"));
        assertEquals("apply", load(3L).getString("businessstatus"));
        // The refused push leaves the earlier two loans and one credit use as they were, and apply
        // 3 stays in apply.
        assertEquals(2, Store.rows("cfm_loanbill").size());
        assertEquals(1, Store.rows("cfm_credituse").size());
    }

    @Test
    void drawApplyPushPreUsesCreditOfTheProductsType() throws IOException {
        example("apply-draw.json");
        given("{'cfm_finproduct':[{'id':9055,'name':'流贷','credittype':{'ref':'cfm_credittype','id':9056}}]}");
        DynamicObject contract = load(10L);
        // Contract 10 is stored again with finproduct 9055, so the pushed credit use must be
        // preoccupy with credit type 9056 and the product name as credit variety.
        contract.set("finproduct", load(9055L));
        Store.put(contract);
        assertTrue(run("cfm_draw_apply", "push2loanbill", new Object[]{1L}).isSuccess());
        DynamicObject use = Store.rows("cfm_credituse").get(0);
        assertEquals(List.of(true, 9056L, "流贷"), List.of(use.getBoolean("preoccupy"), use.getLong("credittype"), use.getString("creditvariety")));
    }

    @Test
    void contractApplyAuditUpdatesContractOrWaitsForCreditor() throws IOException {
        example("apply-contract.json");
        // Applies 1 and 2 write contract numbers onto contracts 10 and 11, 1 ends done, 3 waits in
        // handing with waitconfirm, and 4 stays handing with no confirm status while contract 13
        // gets no number.
        assertTrue(run("cfm_contract_apply", "audit", new Object[]{1L, 2L, 3L, 4L}).isSuccess());
        DynamicObject contract = load(10L);
        assertEquals("HT-2025-001", contract.getString("contractno"));
        assertEquals(907L, contract.getLong("accountbank"));
        assertEquals(960L, contract.getDynamicObjectCollection("entry_gcontract").get(0).getLong("gcontract"));
        assertEquals("done", load(1L).getString("bizstatus"));
        assertEquals("HT-2025-002", load(11L).getString("contractno"));
        assertEquals("handing", load(3L).getString("bizstatus"));
        assertEquals("waitconfirm", load(3L).getString("confirmstatus"));
        assertEquals("handing", load(4L).getString("bizstatus"));
        assertNull(load(4L).get("confirmstatus"));
        assertEquals("", load(13L).getString("contractno"));
    }
}
