/*
 * Covers loan contract and bond contract operations: save and submit checks, unaudit with
 * guarantee and credit rebuilding, activation of hand-ended contracts, auto-draw into loan bills,
 * and the underwriter ratio check. BASE supplies shared reference rows, contract builds one
 * submittable bank loan contract, and givenContracts wraps a list of contracts with a product
 * factory and a guarantee use tying credit limit 6 to guarantee contract 7. Tests often run one
 * operation on two ids so that one bill failing can be seen not to stop the other.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Contract save / submit, unaudit, activate, auto-draw, bond contract save. */
class ContractTest extends OperationTestSupport {

    /**
     * BASE ends with a comma so it can sit directly before further keys inside a JSON object
     * literal; it holds two guarantee contracts, 7 and 8, for tests that switch between them.
     */
    private static final String BASE = "'bos_org':[{'id':1,'name':'总公司'}],"
            + "'bd_currency':[{'id':2,'amtprecision':2}],'bd_finorginfo':[{'id':3,'name':'工商银行'}],"
            + "'am_accountbank':[{'id':4}],'cfm_creditlimit':[{'id':6}],'gm_guaranteecontract':[{'id':7,'amount':2000000},{'id':8,'amount':800000}],";

    /** 可提交的银行借款合同（占用授信 6，担保合同 7），extra 追加或覆盖字段 */
    private static String contract(long id, String extra) {
        // The defaults are a 1,000,000 bankloan with a limit clause and its explanation filled,
        // credit limit 6 and one guarantee row on contract 7 at ratio 100; a non-empty extra must
        // start with a comma.
        return "{'id':" + id + ",'billno':'LC-" + id + "','billstatus':'A','datasource':'cfm','org':{'ref':'bos_org','id':1},"
                + "'currency':{'ref':'bd_currency','id':2},'loantype':'bankloan','amount':1000000,"
                + "'startdate':'2026-01-05','enddate':'2027-01-05','creditortype':'bd_finorginfo',"
                + "'creditor':{'ref':'bd_finorginfo','id':3},'textcreditor':'工商银行','accountbank':{'ref':'am_accountbank','id':4},"
                + "'productfactory':{'ref':'cfm_productfactory','id':5},'creditlimit':{'ref':'cfm_creditlimit','id':6},"
                + "'interesttype':'fixed','interestrate':3.5,'settleintmode':'gdpljx','repaymentway':'bqhblsbq','guarantee':'2',"
                + "'islimitclause':true,'limitclauseexplain':'提前还款须书面通知',"
                + "'entry_gcontract':[{'gcontract':{'ref':'gm_guaranteecontract','id':7},'gratio':100}]" + extra + "}";
    }

    private static void givenContracts(String contracts) {
        // Guarantee use 9 has gsrcbillid 6, the credit limit's id, pointing at guarantee contract
        // 7 at ratio 100, matching the default guarantee row of each contract.
        given("{" + BASE + "'cfm_productfactory':[{'id':5,'iscallint':true,'isloancommit':true}],"
                + "'gm_guaranteeuse':[{'id':9,'gsrcbillid':6,'gcontract':{'ref':'gm_guaranteecontract','id':7},'gratio':100}],"
                + "'cfm_loancontractbill':[" + contracts + "]}");
    }

    @Test
    void submitNeedsLimitClauseText() {
        // Contract 102 keeps islimitclause true but blanks the explanation, so only 101 moves to
        // 'B' and the result holds exactly that one newline-terminated message.
        givenContracts(contract(101, "") + "," + contract(102, ",'limitclauseexplain':''"));
        OperationResult result = run("cfm_loancontractbill", "submit", new Object[]{101L, 102L});
        assertEquals("B", load(101L).getString("billstatus"));
        assertEquals("A", load(102L).getString("billstatus"));
        assertEquals("有期限条款时，期限条款特殊说明必填。\n", messages(result));
    }

    @Test
    void submitNeedsTheCreditLimitsGuarantees() {
        // 101 switches to guarantee contract 8, which credit limit 6's guarantee use does not
        // name, giving the cleared-guarantee message; 102 drops both credit limit and guarantees,
        // giving the empty credit contract message, and both stay 'A'.
        givenContracts(contract(101, ",'entry_gcontract':[{'gcontract':{'ref':'gm_guaranteecontract','id':8},'gratio':100}]")
                + "," + contract(102, ",'entry_gcontract':[],'creditlimit':null"));
        OperationResult result = run("cfm_loancontractbill", "submit", new Object[]{101L, 102L});
        assertTrue(messages(result).contains("授信单关联的额度担保信息已被清空，请重新选择授信单。"));
        assertTrue(messages(result).contains("授信合同不能为空。"));
        assertEquals("A", load(101L).getString("billstatus"));
        assertEquals("A", load(102L).getString("billstatus"));
    }

    @Test
    void saveRefusesNegativeAndTooLargeAmounts() {
        // -1 and 10,000,000,000,000 fall just outside the range whose limits, 0 and
        // 9999999999999.99, appear in the expected messages.
        givenContracts(contract(101, ",'amount':-1") + "," + contract(102, ",'amount':10000000000000"));
        String messages = messages(run("cfm_loancontractbill", "save", new Object[]{101L, 102L}));
        assertTrue(messages.contains("合同金额不能小于0。"));
        assertTrue(messages.contains("合同金额不能大于9999999999999.99。"));
    }

    @Test
    void unauditRegistersAndRebuildsGuarantees() {
        // Guarantee use 11 belongs to credit limit 6 (contract 7, 60%) and 12 to contract 201
        // itself (contract 8, 40%, creditor bank 3); credit use 21 and contract apply 31 belong to
        // 201, while 202 is a linklend contract with a settlecenter creditor in settlestatus
        // accept.
        given("{" + BASE + "'gm_guaranteeuse':["
                + "{'id':11,'gsrcbillid':6,'gcontract':{'ref':'gm_guaranteecontract','id':7},'gratio':60},"
                + "{'id':12,'gsrcbillid':201,'gcontract':{'ref':'gm_guaranteecontract','id':8},'gratio':40,'gcreditortype':'bd_finorginfo','gcreditor':3}],"
                + "'cfm_credituse':[{'id':21,'sourcetype':'cfm_loancontractbill','sourcebillid':201,'creditratio':100}],"
                + "'cfm_contract_apply':[{'id':31,'loancontractbill':{'ref':'cfm_loancontractbill','id':201},'confirmstatus':'yetconfirm'}],"
                + "'cfm_loancontractbill':[{'id':201,'billno':'LC-201','billstatus':'C','loantype':'bankloan','amount':1000000,"
                + "'currency':{'ref':'bd_currency','id':2},'creditortype':'bd_finorginfo','creditor':{'ref':'bd_finorginfo','id':3},"
                + "'creditlimit':{'ref':'cfm_creditlimit','id':6},'synccreditlimit':{'ref':'cfm_creditlimit','id':6},"
                + "'contractstatus':'registered','confirmstatus':'yetconfirm'},"
                + "{'id':202,'billno':'LC-202','billstatus':'C','loantype':'linklend','creditortype':'settlecenter','settlestatus':'accept'}]}");
        assertTrue(run("cfm_loancontractbill", "unaudit", new Object[]{201L, 202L}).isSuccess());
        DynamicObject contract = load(201L);
        assertEquals("register", contract.getString("contractstatus"));
        assertEquals("registrying", contract.getString("confirmstatus"));
        List<String> rows = contract.getDynamicObjectCollection("entry_gcontract").stream()
                .map(r -> r.getLong("gcontract") + ":" + r.getBigDecimal("gamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        // Worked: 40% of 1,000,000 gives 400,000 on guarantee 8 and 60% gives 600,000 on guarantee
        // 7, with the contract's own guarantee listed first.
        assertEquals(List.of("8:400000", "7:600000"), rows);
        // Both guarantees now carry gsrcbillid 201, credit use 21 is flagged preoccupy again,
        // apply 31 returns to waitconfirm and linklend 202 returns to addnew.
        assertEquals(2, Store.rows("gm_guaranteeuse").stream().filter(u -> u.getLong("gsrcbillid") == 201L).count());
        assertTrue(load(21L).getBoolean("preoccupy"));
        assertEquals("waitconfirm", load(31L).getString("confirmstatus"));
        assertEquals("addnew", load(202L).getString("settlestatus"));
    }

    @Test
    void unauditSplitsSyndicateGuaranteesByBank() {
        // 两家银团银行共用授信 6：授信担保按各行份额各占一份；合同另有一份合同债权人的担保，按合同金额
        given("{" + BASE + "'bd_finorginfo':[{'id':3,'name':'工商银行'},{'id':5,'name':'建设银行'}],'gm_guaranteeuse':["
                + "{'id':11,'gsrcbillid':6,'gcontract':{'ref':'gm_guaranteecontract','id':7},'gratio':60},"
                + "{'id':12,'gsrcbillid':203,'gcontract':{'ref':'gm_guaranteecontract','id':8},'gratio':40,'gcreditortype':'bd_finorginfo','gcreditor':3}],"
                + "'cfm_loancontractbill':[{'id':203,'billstatus':'C','loantype':'banksloan','amount':1000000,"
                + "'currency':{'ref':'bd_currency','id':2},'creditortype':'bd_finorginfo','creditor':{'ref':'bd_finorginfo','id':3},"
                + "'banksyndicate_entry':[{'e_bankrole':'MB','e_bank':{'ref':'bd_finorginfo','id':3},'e_creditlimit':{'ref':'cfm_creditlimit','id':6},'e_shareamount':600000},"
                + "{'e_bankrole':'PB','e_bank':{'ref':'bd_finorginfo','id':5},'e_creditlimit':{'ref':'cfm_creditlimit','id':6},'e_shareamount':400000}]}]}");
        // Worked: guarantee 7 at 60% splits by bank share, 600,000 × 60% = 360,000 for MB bank 3
        // and 400,000 × 60% = 240,000 for PB bank 5; guarantee 8 at 40% of the 1,000,000 contract
        // gives 400,000 under the contract's creditor type and creditor.
        assertTrue(run("cfm_loancontractbill", "unaudit", new Object[]{203L}).isSuccess());
        List<String> rows = load(203L).getDynamicObjectCollection("entry_gcontract").stream()
                .map(r -> r.getString("gcreditortype") + r.getLong("gcreditor") + ":" + r.getLong("gcontract") + ":"
                        + r.getBigDecimal("gamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(List.of("MB3:7:360000", "PB5:7:240000", "bd_finorginfo3:8:400000"), rows);
    }

    @Test
    void activateReopensAHandEndedContract() {
        // Contract 301 has credit limit 6, credit use 21 fully returned by 301 itself, and
        // close-out loan 311 with zero repayment; contract 302 has none of these.
        given("{'cfm_credituse':[{'id':21,'sourcebillid':301,'useamount':1000000,'returnentry':[{'r_type':'return','r_bizbillid':301,'r_amount':1000000}]}],"
                + "'cfm_loancontractbill':[{'id':301,'billstatus':'C','creditlimit':{'ref':'cfm_creditlimit','id':6},'contractstatus':'closed','ishandend':true},"
                + "{'id':302,'billstatus':'C','contractstatus':'closed','ishandend':true}],"
                + "'cfm_loanbill':[{'id':311,'sourcebillid':301,'repayamount':0,'drawtype':'closeout','ishandend':true}]}");
        assertTrue(run("cfm_loancontractbill", "active", new Object[]{301L, 302L}).isSuccess());
        // 301 must reopen to executing with ishandend cleared, while 302 goes to registered.
        assertEquals("executing", load(301L).getString("contractstatus"));
        assertFalse(load(301L).getBoolean("ishandend"));
        assertEquals("registered", load(302L).getString("contractstatus"));
        // Loan 311 with repayamount 0 becomes drawed, and the 1,000,000 return is reversed so
        // credit use 21's balance is 1,000,000 again.
        assertEquals("drawed", load(311L).getString("drawtype"));
        assertEquals(0, load(21L).getBigDecimal("balance").compareTo(new java.math.BigDecimal(1000000)));
    }

    @Test
    void activateReopensABondContractAndOccupiesItsBondLimit() {
        // Bond loan 313 has drawn 1,000,000, repaid 200,000 and 800,000 outstanding, and occupies
        // loop bond limit 7 with 3,000,000 available.
        given("{'bdim_bond_limit':[{'id':7,'limittype':'loop','availamt':3000000}],"
                + "'cfm_loancontract_bo':[{'id':303,'billstatus':'C','contractstatus':'closed','ishandend':true}],"
                + "'cfm_loanbill_bond':[{'id':313,'sourcebillid':303,'drawamount':1000000,'repayamount':200000,'notrepayamount':800000,"
                + "'drawtype':'closeout','ishandend':true,'occupybondlimit':{'ref':'bdim_bond_limit','id':7}}]}");
        assertTrue(run("cfm_loancontract_bo", "active", new Object[]{303L}).isSuccess());
        assertEquals("partpayment", load(313L).getString("drawtype"));
        // The partial repayment gives partpayment; available amount drops by the draw amount,
        // 3,000,000 − 1,000,000 = 2,000,000, not by the 800,000 outstanding.
        assertEquals(0, load(7L).getBigDecimal("availamt").compareTo(new java.math.BigDecimal(2000000)));
    }

    @Test
    void autoDrawMakesAnAuditedLoan() {
        // Contract 401 is at 'C' with no credit limit and 1,000,000 not yet drawn; the product
        // factory here sets only iscallint.
        given("{" + BASE + "'cfm_productfactory':[{'id':5,'iscallint':true}],'cfm_loancontractbill':["
                + contract(401, ",'billstatus':'C','creditlimit':null,'notdrawamount':1000000") + "]}");
        // The billstatus=audit option must yield one loan at 'C' on contract 401 for the full
        // 1,000,000 not yet drawn.
        assertTrue(run("cfm_loancontractbill", "autodraw", new Object[]{401L}, "billstatus=audit").isSuccess());
        List<DynamicObject> loans = Store.rows("cfm_loanbill");
        assertEquals(1, loans.size());
        assertEquals("C", loans.get(0).getString("billstatus"));
        assertEquals(401L, loans.get(0).getLong("loancontractbill"));
        assertEquals(0, loans.get(0).getBigDecimal("drawamount").compareTo(new java.math.BigDecimal(1000000)));
    }

    @Test
    void autoDrawKeepsGoingPastARefusedLoan() {
        // 401 has accountbank null, so its loan is expected to stop at 'A' while 402's loan
        // reaches 'C', and the operation as a whole still reports success.
        given("{" + BASE + "'cfm_productfactory':[{'id':5,'iscallint':true}],'cfm_loancontractbill':["
                + contract(401, ",'billstatus':'C','creditlimit':null,'notdrawamount':1000000,'accountbank':null") + ","
                + contract(402, ",'billstatus':'C','creditlimit':null,'notdrawamount':1000000") + "]}");
        assertTrue(run("cfm_loancontractbill", "autodraw", new Object[]{401L, 402L}, "billstatus=audit").isSuccess());
        // Entries are rendered as contract id and status and sorted, so the check does not depend
        // on the order the loans were created in.
        assertEquals(List.of("401:A", "402:C"), Store.rows("cfm_loanbill").stream()
                .map(l -> l.getLong("loancontractbill") + ":" + l.getString("billstatus")).sorted().collect(Collectors.toList()));
    }

    @Test
    void bondContractUnderwriterRatiosAtMostHundred() {
        // 501 has two underwriter rows at 70 + 50 = 120%, above the cap; 502 has one row at
        // exactly 100%, which passes.
        given("{'cfm_loancontract_bo':[{'id':501,'amount':100,'underwriter_entry':["
                + "{'e_underwriter':{'ref':'bd_finorginfo','id':3},'e_isbookrunner':true,'e_underwriteratio':70,'e_underwriteamount':50},"
                + "{'e_underwriter':{'ref':'bd_finorginfo','id':3},'e_underwriteratio':50,'e_underwriteamount':50}]},"
                + "{'id':502,'amount':100,'underwriter_entry':[{'e_underwriter':{'ref':'bd_finorginfo','id':3},'e_underwriteratio':100,'e_underwriteamount':100}]}]}");
        OperationResult result = run("cfm_loancontract_bo", "save", new Object[]{501L, 502L});
        // The single message belongs to 501, whose billstatus stays empty, while 502 saves to 'A'.
        assertEquals("承销总比例不能大于100%。\n", messages(result));
        assertEquals("A", load(502L).getString("billstatus"));
        assertEquals("", load(501L).getString("billstatus"));
    }
}
