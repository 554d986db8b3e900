/*
 * Reopens loan contracts that were ended by hand, along with the loan bills drawn under them. For
 * each contract it first cancels any credit-limit release already made. It tries three sources in
 * turn: the contract's own credit limit, then the syndicate bank entries, then the linked loan
 * application. It then reopens the downstream loan bills and restores each one's draw status. The
 * creditLimitFlag from the first step tells the loan-bill step whether each bill must still cancel
 * its own release. Loan bills are saved per contract, and all contracts are saved together at the
 * end.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 合同激活
 */
public class LoanContractBillActiveService extends AbstractTmcBizOppService {

    private static final String COMMA_CHAR = ",";

    private static final String PERIOD_CHAR = ".";

    /**
     * Selector for the loan application lookup, joined with commas; amount and creditlimit drive
     * the cancellation.
     */
    private static final String[] LOAN_APPLY_PROP = new String[]{"id", "billno",
            "amount", "creditlimit"};

    /**
     * Bond loan bills also need occupybondlimit, drawamount and the investor entry credit fields,
     * which the bond limit handling reads.
     */
    private static final String[] LOAN_BOND_PROP = new String[]{"id",
            "drawtype", "repayamount", "notrepayamount",
            "calculaterateamount", "lastrepaydate", "lastpayinstdate",
            "ishandend", "creditlimit", "billno", "drawamount",
            "datasource", "occupybondlimit", "org", "bizdate",
            "expiredate", "currency", "closeoffdate",
            String.join(PERIOD_CHAR, "investor_entry", "e_creditlimit"),
            String.join(PERIOD_CHAR, "investor_entry", "e_creditamt"),
            String.join(PERIOD_CHAR, "investor_entry", "e_investamount")};

    /**
     * Plain loan bills carry no investor entries, so only their own creditlimit is used for credit
     * cancellation.
     */
    private static final String[] CFM_LOAN_PROP = new String[]{"id",
            "drawtype", "repayamount", "notrepayamount",
            "calculaterateamount", "lastrepaydate", "lastpayinstdate",
            "ishandend", "datasource", "creditlimit","closeoffdate", "billno"};

    /**
     * Adds every contract field that process and its helpers read or write, including the
     * syndicate entry credit fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("contractstatus");
        sl.add("ishandend");
        sl.add("creditlimit");
        sl.add("lenderapplyno");
        sl.add("loantype");
        sl.add("closeoffdate");
        sl.add("issyncdraw");
        sl.add("banksyndicate_entry");
        sl.add(String.join(PERIOD_CHAR, "banksyndicate_entry", "e_creditlimit"));
        sl.add(String.join(PERIOD_CHAR, "banksyndicate_entry", "e_creditamt"));
        return sl;
    }

    @Override
    public void process(DynamicObject[] contractBills) throws KDException {
        // Cancels the credit release, reopens the loan bills, then resets the contract's own
        // close-out state.
        for (DynamicObject contractBill : contractBills) {
            // 撤销合同额度释放
            boolean creditLimitFlag = false;
            // A contract-level credit limit is cancelled here, and the flag stops each loan bill
            // from cancelling it a second time.
            if (null != contractBill.get("creditlimit")) {
                cancelReturnCreditLimit(contractBill);
                creditLimitFlag = true;
            } else if (LoanTypeEnum.BANKSLOAN.getValue().equals(contractBill.get("loantype"))) {
                // 银团贷款按银行明细撤销额度释放
                creditLimitFlag = cancelReturnBanksLoanCreditLimit(contractBill);
            } else {
                // The flag stays false on this path, so loan bills holding their own credit limit
                // still cancel their releases later.
                cancelLoanApplyCreditLimit(contractBill);
            }

            // 合同状态修改
            String contractStatus = LoanContractStatusEnum.EXECUTING.getValue();
            // Loan bills link to the contract through sourcebillid; if none exist the contract
            // goes back to REGISTERED instead of EXECUTING.
            DynamicObject[] downLoanBills = getDownLoanBills(contractBill);
            // 放款单状态修改
            dealDownLoanBill(downLoanBills, creditLimitFlag);
            if (EmptyUtil.isEmpty(downLoanBills)) {
                contractStatus = LoanContractStatusEnum.REGISTERED.getValue();
            }
            // Clearing ishandend and closeoffdate undoes the manual close-out.
            contractBill.set("ishandend", false);
            contractBill.set("contractstatus", contractStatus);
            contractBill.set("closeoffdate", null);
        }
        // One batch save after the loop covers all contracts.
        SaveServiceHelper.save(contractBills);
    }

    /**
     * Returns true only when a cancellation was actually sent. It returns false when no bank entry
     * has a credit limit, or when a synced-draw contract lacks an audited credit use bill; loan
     * bills then handle their own releases.
     */
    private boolean cancelReturnBanksLoanCreditLimit(DynamicObject contract) {
        DynamicObjectCollection bankEntries = contract.getDynamicObjectCollection("banksyndicate_entry");
        List<DynamicObject> entryCredList = bankEntries.stream().filter(o -> o.getDynamicObject("e_creditlimit") != null)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(entryCredList)) {
            return false;
        }

        // 获取授信占用单
        boolean isSynLoan = contract.getBoolean("issyncdraw");
        // For synchronised draws the credit was occupied through a credit use bill, so
        // cancellation proceeds only if that bill exists and is audited.
        if (isSynLoan) {
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(contract.getLong("id"),
                    contract.getDataEntityType().getName());
            if (EmptyUtil.isEmpty(creditUseBill)
                    || !BillStatusEnum.isAudit(creditUseBill.getString("billstatus"))) {
                return false;
            }
        }

        // 银行明细行占用额度
        Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryCredList.size());
        // Maps each bank entry id to its e_creditamt, giving the per-entry amounts whose release
        // is cancelled.
        for (DynamicObject entryCred : entryCredList) {
            entryReturnAmtMap.put(entryCred.getLong("id"), entryCred.getBigDecimal("e_creditamt"));
        }

        // 撤销额度释放
        ReturnCreditLimitInfo returnInfo = getReturnInfo(contract);
        // The contract serves as the occupying record, the entity and the return bill alike.
        returnInfo.setId(contract.getLong("id"));
        returnInfo.setEntityName(contract.getDataEntityType().getName());
        returnInfo.setReturnBillId(contract.getLong("id"));
        returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
        CreditLimitServiceHelper.cancelReturnCreditLimit(returnInfo);

        return true;
    }

    /**
     * Base parameters shared by the contract-level cancellations: not a pre-occupation, keyed by
     * the bill's type name and primary key, stamped with the current date.
     */
    private ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setBizBillId((Long)bill.getPkValue());
        param.setReturnTime(DateUtils.getCurrentDate());
        return param;
    }

    /**
     * 撤销合同关联放款申请单的额度释放
     */
    private void cancelLoanApplyCreditLimit(DynamicObject bill) {
        // Without an application number there is no linked application, so nothing is cancelled.
        String lenderApplyNo = bill.getString("lenderapplyno");
        if (StringUtils.isEmpty(lenderApplyNo)) {
            return;
        }
        // Looks up the application by its bill number, which the contract holds in lenderapplyno.
        DynamicObject loanApply = TmcDataServiceHelper.loadSingle("cfm_loan_apply",
                String.join(COMMA_CHAR, LOAN_APPLY_PROP),
                new QFilter[]{new QFilter("billno", "=", lenderApplyNo)});
        // Cancellation uses the application's full amount, with the contract id as the return
        // bill.
        if (null != loanApply.get("creditlimit")) {
            CreditLimitServiceHelper.cancelReturnCreditLimit(bill, loanApply, true, loanApply.getBigDecimal("amount"),
                    bill.getLong("id"));
        }
    }

    /**
     * Only bills flagged ishandend are changed. Their credit cancellations are collected and sent
     * in one batch after the save.
     */
    private void dealDownLoanBill(DynamicObject[] downLoanBills, boolean creditLimitFlag) {
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(downLoanBills.length);
        for (DynamicObject downLoanBill : downLoanBills) {
            if (downLoanBill.getBoolean("ishandend")) {
                String loanStatus = DrawTypeEnum.PARTPAYMENT.getValue();
                BigDecimal repayAmount = downLoanBill.getBigDecimal("repayamount");
                BigDecimal notRepayAmount = downLoanBill.getBigDecimal("notrepayamount");
                Date lastRepayDate = downLoanBill.getDate("lastrepaydate");
                Date lastPayInstDate = downLoanBill.getDate("lastpayinstdate");
                boolean isPayLastInst = false;

                // The last interest payment counts as settled when its date is on or after the
                // last repayment date.
                if (EmptyUtil.isNoEmpty(lastRepayDate) && EmptyUtil.isNoEmpty(lastPayInstDate)
                        && lastPayInstDate.compareTo(lastRepayDate) >= 0) {
                    isPayLastInst = true;
                }
                // Status rules: no repayment gives DRAWED. Nothing outstanding and interest
                // unsettled gives ALLPAYMENT. Nothing outstanding and interest settled gives
                // CLOSEOUT. Anything else stays PARTPAYMENT. For example, repay 100, outstanding 0
                // and both dates equal gives CLOSEOUT; repay 100 and outstanding 50 gives
                // PARTPAYMENT.
                if (repayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    loanStatus = DrawTypeEnum.DRAWED.getValue();
                    //未还款，只拨款，无还款记录
                } else if (!isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    loanStatus = DrawTypeEnum.ALLPAYMENT.getValue();
                } else if (isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    loanStatus = DrawTypeEnum.CLOSEOUT.getValue();
                }
                // Bond bills always go through bond limit handling whatever the flag says. Other
                // bills cancel their credit release only when the contract step did not.
                if (StringUtils.equals(downLoanBill.getDataEntityType().getName(), "cfm_loanbill_bond")) {
                    // 债券额度处理
                    dealActiveBondLimit(downLoanBill, paramList);
                } else if (!creditLimitFlag && null != downLoanBill.get("creditlimit")) {
                    paramList.add(getReturnCreditLimitInfo(downLoanBill));
                }
                downLoanBill.set("drawtype", loanStatus);
                downLoanBill.set("closeoffdate", null);
                downLoanBill.set("ishandend", false);
            }
        }
        // The whole array is saved, including bills that were not ended by hand.
        if (EmptyUtil.isNoEmpty(downLoanBills)) {
            SaveServiceHelper.save(downLoanBills);
        }
        if (!paramList.isEmpty()) {
            CreditLimitServiceHelper.batchCancelReturnCreditLimit(paramList);
        }
    }

    /**
     * The entity name comes from datasource, but the credit use bill's sourcetype replaces it when
     * one is found. The bill's id is used as the id, the return bill and the business bill.
     */
    private ReturnCreditLimitInfo getReturnCreditLimitInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setId((Long)bill.getPkValue());
        param.setEntityName(getLoanEntityName(bill.getString("datasource")));
        // 兼容处理增加占用额度来源
        DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(bill.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            param.setEntityName(creditUseBill.getString("sourcetype"));
        }
        param.setPreOccupy(false);
        param.setReturnBillId(bill.getLong("id"));
        param.setBizBillId(bill.getLong("id"));
        return param;
    }

    /**
     * The map is rebuilt on each call; an unknown or null datasource yields a null entity name.
     */
    private static String getLoanEntityName(String dataSource) {
        Map<String, String> entityMap = new HashMap<>(8);
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loanbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_loanbill");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loanbill");
        entityMap.put(DataSourceEnum.BOND.getValue(), "cfm_loanbill_bond");
        return entityMap.get(dataSource);
    }

    /**
     * Re-occupies the bond limit by the drawn amount. The extend name is set to the entity name
     * before the call.
     */
    private void dealActiveBondLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        if (null != bill.get("occupybondlimit")) {
            bill.getDynamicObjectType().setExtendName(bill.getDataEntityType().getName());
            BondLimitHelper.changeLimitOnSubmit(bill, bill.getDynamicObject("occupybondlimit").getPkValue(), bill.getBigDecimal("drawamount"));
        }
        // 撤销授信额度释放
        dealActiveBondCreditLimit(bill, returnCreditLimitList);
    }

    /**
     * The contract is passed as both the occupying bill and the returning bill, with its own id.
     */
    private void cancelReturnCreditLimit(DynamicObject bill) {
        CreditLimitServiceHelper.cancelReturnCreditLimit(bill, bill, false, bill.getLong("id"), true);
    }


    /**
     * A bond bill's credit release is cancelled only if at least one investor entry carries a
     * credit limit.
     */
    private void dealActiveBondCreditLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        DynamicObjectCollection investEntries = bill.getDynamicObjectCollection("investor_entry");
        long creditLimitEntries = investEntries.stream()
                .filter(o -> o.getDynamicObject("e_creditlimit") != null).count();
        if (creditLimitEntries < 1) {
            return;
        }
        returnCreditLimitList.add(getReturnCreditLimitInfo(bill));
    }

    /**
     * Bond contracts (cfm_loancontract_bo) draw through bond loan bills; every other contract type
     * uses cfm_loanbill.
     */
    private DynamicObject[] getDownLoanBills(DynamicObject contractBill) {
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue());
        if (StringUtils.equals(contractBill.getDataEntityType().getName(), "cfm_loancontract_bo")) {
            return TmcDataServiceHelper.load("cfm_loanbill_bond", String.join(COMMA_CHAR, LOAN_BOND_PROP),
                    qFilter.toArray());
        }
        return TmcDataServiceHelper.load("cfm_loanbill", String.join(COMMA_CHAR, CFM_LOAN_PROP),
            qFilter.toArray());
    }
}
