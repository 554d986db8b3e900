/*
 * Checks, before a batch interest accrual bill is saved, that none of its loan bills are already
 * being handled elsewhere. validate reads each batch's entries into parallel lists of loan bill
 * ids and interest detail numbers, then passes them to validateOnWayBill. That method runs two
 * queries. The first looks for other unaudited batch bills of the same business type that hold the
 * same loan bills. The second looks for interest bills of those loans that are still unaudited or
 * awaiting confirmation. Each hit adds an error message to the batch, and subclasses choose the
 * business type through isPreInt.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 投放/发行批量预提保存校验器
 */
public abstract class AbstractBillBatchSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry collection and its loan bill reference to the fields the parent already
     * selects, so the framework loads them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.loanbillid");
        selector.add("operateType");
        selector.add("interesttype");
        return selector;
    }

    /**
     * Entry lists are built only for batches that pass the datasource and loantype test, so manual
     * batches never reach the queries.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity intExtend : dataEntities) {
            DynamicObject intBatchBill = intExtend.getDataEntity();
            String loantype = intBatchBill.getString("loantype");
            String datasource = intBatchBill.getString("datasource");
            // 数据来源为空或为hand、借款类型为空时跳过校验
            if (EmptyUtil.isNoEmpty(datasource) && !"hand".equals(datasource) && EmptyUtil.isNoEmpty(loantype)) {
                DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
                List<Object> loanBillIds = new ArrayList<>(batchEntryIntBills.size());
                List<String> intBillNos = new ArrayList<>(batchEntryIntBills.size());
                for (DynamicObject intBill : batchEntryIntBills) {
                    // Both lists keep entry order; the loan bill ids feed the in filters, and the
                    // detail numbers let the second query leave out this batch's own interest
                    // bills.
                    loanBillIds.add(intBill.getLong("loanbillid"));
                    intBillNos.add(intBill.getString("intdetailnum"));
                }
                // 校验在途
                validateOnWayBill(intExtend, loanBillIds, intBillNos, datasource);
            }
        }
    }

    /**
     * 在途校验：有在途数据：提示：  下边这个单据（bills）存在正在处理的批量预提操作，请先完成后再操作。
     */
    protected void validateOnWayBill(ExtendedDataEntity intExtend, List<Object> loanBillIds, List<String> intBillNos, String datasource) {
        // 状态 不为已审核， 单据id 存在在提供的单据id ，重复排除本身。
        QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // Matches any batch whose entry rows reference one of these loan bills; since entry fields
        // are selected, a batch can come back once per matching row.
        qfilter.and(new QFilter("entry.loanbillid", "in", loanBillIds));
        // Uses preint when isPreInt is true and loan otherwise, so the two kinds of batch do not
        // block each other.
        String bizType = this.isPreInt() ? "preint" : "loan";
        qfilter.and(new QFilter("biztype", "=", bizType));
        // A batch that is already saved has a primary key; leaving it out stops the bill from
        // matching its own entries when it is saved again.
        if (EmptyUtil.isNoEmpty(intExtend.getDataEntity().getPkValue())) {
            qfilter.and(new QFilter("id", "!=", intExtend.getDataEntity().getPkValue()));
        }
        DynamicObjectCollection batchEntryBills = QueryServiceHelper.query("cfm_intbill_batch_pre",
                "entry.id,entry.loanbillid", qfilter.toArray());
        Set<Long> illegalBillIds = new HashSet<>();
        // Keeps rows whose loan bill id is in the list and gathers the ids into a set, so a loan
        // bill found in several rows or batches is named once. For example, ids 101 and 102 in
        // this batch, with 102 also in another unaudited loan batch, give the set {102}.
        batchEntryBills.stream().filter(v -> loanBillIds.contains(v.get("entry.loanbillid"))).forEach(v -> illegalBillIds.add(v.getLong("entry.loanbillid")));
        if (!EmptyUtil.isEmpty(illegalBillIds)) {
            // Turns the clashing ids into their loan bill numbers, joined with commas for the
            // message.
            DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(illegalBillIds, "billno");
            String billnos = loanBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
            addErrorMessage(intExtend, getExistOnWayDataTip(billnos));
        }

        // 判断财务侧是否存在在途利息单(排除本批次明细中的单号)
        QFilter ingFilter = new QFilter("sourcebillid", "in", loanBillIds);
        // Without this exclusion the batch's own interest details would count as in-flight bills;
        // the size check avoids an empty not-in list.
        if (intBillNos.size() > 0) {
            ingFilter.and("billno", "not in", intBillNos);
        }
        // A bill counts as in flight when it is not audited, or when its confirmation status is
        // waiting or registering, even if it is audited.
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .or("confirmstatus", "in", Arrays.asList(ConfirmStatusEnum.WAITCONFIRM.getValue(), ConfirmStatusEnum.REGISTRYING.getValue()));
        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill", "billno",
                new QFilter[]{ingFilter,statusFilter});
        if (submitInterestBills.size() >= 1) {
            // The message template comes from a resource chosen by datasource, and the
            // comma-joined interest bill numbers fill its placeholder.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(datasource);
            List<String> batchBillnos = submitInterestBills.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
            addErrorMessage(intExtend,
                    String.format(bizResource.getIbSubmitOnlyoneValidator(), String.join(",", batchBillnos)));
        }
    }

    /**
     * Loads the localized on-way message, passing the loan bill numbers as the argument for the %s
     * placeholder.
     */
    public String getExistOnWayDataTip(String loanNum) {
        return ResManager.loadKDString("%s存在正在处理的批量预提操作，请先完成后再操作。", "AbstractBillBatchSaveValidator_0",
                "tmc-cfm-business", loanNum);
    }

    /**
     * 返回 true 时按 preint 业务类型查询批量预提单，否则按 loan
     */
    public abstract boolean isPreInt();

}
