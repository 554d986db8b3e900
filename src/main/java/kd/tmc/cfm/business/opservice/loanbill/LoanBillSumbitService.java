/*
 * Submits loan bills. `beforeProcess` first runs the no-fixed-term handling and the automatic
 * repayment-plan generation on the extended entities. `process` then sets the must-save fields and
 * loads the linked loan applications keyed by bill id. For each bill it clears the return reason,
 * resets unpaid principal to the drawn amount, submits credit-limit usage and, except for bonds,
 * recalculates the term. After that loop it refreshes each bill's undrawn amount from its
 * contract's totals. `beforeCommit` sends the bill ids to the repayment-plan write-back.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

public class LoanBillSumbitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Starts a new list rather than the parent's. The repeated field names are kept as they
        // stand.
        List<String> selector = new ArrayList<>(10);
        selector.add("notrepayamount");
        selector.add("creditlimit");
        selector.add("billno");
        selector.add("datasource");
        selector.add("org");//组织
        selector.add("creditorg");//债权组织
        selector.add("registorg");//注册组织
        selector.add("textdebtor");
        selector.add("textcreditor");
        selector.add("returnreason");
        selector.add("productfactory");
        selector.add("isinit");
        selector.add("lendernature");
        selector.add("creditorg");
        //债权信息
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("textcreditor");
        //债务信息
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("textdebtor");
        //合同
        selector.add("loancontractbill");
        //调整可提比例
        selector.add("issetpluspoint");
        selector.add("condition_entry_er");//提款条件分录
        //利率信息
        selector.add("startintdate");//开始计息日
        selector.add("term");
        selector.add("convertrate");//折算利率
        selector.add("loancontractbill");//借款合同
        selector.add("issofrrate");
        selector.add("iscallcompint");//是否调用复利
        selector.add("intcalmethod");//计息方式
        selector.add("workcalendar");//工作日历
        selector.add("rateresetadjustrule");
        selector.add("accountbank");
        selector.add("drawamount");
        selector.add("bizdate");
        selector.add("expiredate");

        selector.add("stageplan");
        selector.add("repaymentway");
        selector.add("currency");
        selector.add("currency.amtprecision");
        selector.add("productfactory");
        selector.add("fixedRepayAmount");
        selector.add("loancontractbill");
        selector.add("repayplan_entry");//还款计划 还款计划子单据体
        selector.add("repayplan_entry.exrepaymentdate");
        selector.add("repayplan_entry.exdrawamount");
        selector.add("repayplan_entry.erepayamount");
        selector.add("repayplan_entry.enotrepayamount");
        selector.add("repayplan_entry.repayaccount");
        selector.add("repayplan_entry.repaymentmodifier");
        selector.add("repayplan_entry.repaymentmodifytime");
        selector.add("repayplan_entry.seq");
        selector.add("repayplan_entry.repaystate");
        selector.add("eassrcid");
        selector.add("isnofixedterm");
        //银团贷款分录
        selector.add("banksyndicate_entry");
        selector.add("workcalendar");
        //银团贷款子单据体-授信分配金额
        selector.add("banksyndicate_entry.e_bankcreditlimit");
        // These dotted paths load the referenced contract's amount and cycle-loan flag along with
        // the bill.
        selector.add("loancontractbill.amount");
        selector.add("loancontractbill.iscycleloan");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        // The parent's before-processing runs first. The no-term handling then runs before the
        // repayment-plan generation, in that order.
        super.beforeProcess(dataEntities);
        //处理无固定期限信息
        CfmBillCommonHelper.dealNoTermInfo(dataEntities);
        //自动生成还款计划
        LoanBillRepayPlanHelper.autoGenRepayPlan(dataEntities);
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Runs once over the whole batch before the per-bill loop.
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        // One call fetches the linked applications for all bills. A bill with no entry in the map
        // gets a null `applybill` below.
        Map<Long, DynamicObject> loanApplyBillMap = BusinessHelper.getLoanApplyBill(Arrays.asList(dataEntities));
        for (DynamicObject data : dataEntities) {
            //清空退回原因
            BusinessHelper.clearReturnreason(data);
            // On submit, unpaid principal equals the drawn amount, for example 5000 drawn gives
            // 5000 not repaid.
            data.set("notrepayamount", data.getBigDecimal("drawamount"));
            DynamicObject applybill = loanApplyBillMap.get(data.getLong("id"));
            String loanType = data.getString("loantype");
            // Bank-syndicate loans pass the syndicate entry and its per-bank credit allocation
            // field, so credit use can be split by bank. Other loan types pass nulls for both.
            if (LoanTypeEnum.isBanksLoan(loanType)) {
                CreditLimitHelper.creditBizSubmit(data, applybill, "banksyndicate_entry", "e_bankcreditlimit");
            } else {
                CreditLimitHelper.creditBizSubmit(data, applybill, null, null);
            }
            //债券类型不计算借款期限
            if(!LoanBillHelper.isBond(data)){
                //日期，期限进行联动
                data.set("term",DateUtils.getDiff_ymd(data.getDate("startintdate"), data.getDate("expiredate")));
            }
        }
        // Runs after the per-bill loop over the whole batch, so it needs each bill's contract id
        // to be loaded.
        updateNotDrawAmount(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Ids are taken in input order. The repayment-plan write-back runs on them in the
        // pre-commit hook.
        List<Long> loanBillIds = Arrays.stream(dataEntities).map(l -> l.getLong("id")).collect(Collectors.toList());
        //回写还款计划
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.REPAYPLAN);
    }

    /**
     * 更新未提款金额
     *
     * @param dataEntities
     */
    private void updateNotDrawAmount(DynamicObject[] dataEntities) {
        // Groups the bills by contract id, so bills that share a contract get one map key and the
        // repository is queried once for all contracts.
        Map<Long, List<DynamicObject>> contractMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));
        // Returns draw-amount sums per contract id. A contract missing from the result leaves its
        // bills unchanged.
        Map<Long, ContractBillAmountSumDTO> canDrawAmountMap = LoanContractBillRepository.getContractBillDrawAmountSum(new ArrayList<>(contractMap.keySet()));
        for (Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()) {
            for (DynamicObject loanBill : entry.getValue()) {
                ContractBillAmountSumDTO dto = canDrawAmountMap.get(entry.getKey());
                if (dto != null) {
                    // Every bill under the same contract gets the same undrawn amount, the
                    // contract-level figure from the repository, not a per-bill value.
                    loanBill.set("notdrawamount", dto.getUnDrawAmt());
                }
            }
        }
    }
}
