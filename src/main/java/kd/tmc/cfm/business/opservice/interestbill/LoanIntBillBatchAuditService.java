/*
 * Audits the interest bills listed in batch interest settlement documents. process picks one path
 * for the whole call from the first document's datasource. For IFM it works on ifm_interestbill;
 * otherwise it gets the interest bill entity from BatchIntBillHelper and sets confirmation by the
 * loan bill's creditor type. Both paths copy the business date, currency, amounts, exchange rate
 * and account from each batch entry onto its interest bill. They then audit all of a document's
 * bills in one audit call. In beforeCommit, every document's entries are traced through
 * cfm_preinterestbill to ifm_intbill_batch_pre entries, which are flagged as settled and stamped
 * with the batch bill number.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanIntBillBatchAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("loanbillid");
        selector.add("bizdate"); //结息日期
        selector.add("interestamt"); //利息总额
        selector.add("intdetailnum"); //利息笔数
        selector.add("intcomment"); //利息说明
        selector.add("startdate"); //开始时间
        selector.add("enddate");  //结束时间
        selector.add("intbillid");
        selector.add("bizdealno");
        selector.add("settlecenter");
        selector.add("org");
        selector.add("company");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("status");
        selector.add("actualinstamt");
        selector.add("payee"); //收款单位
        selector.add("payeetype"); //类型
        selector.add("payeetext"); //收款方类型为其他时，存储文本名称
        selector.add("payeebank"); //收款银行
        selector.add("payeeaccttext"); //收款账号文本
        selector.add("e_isrelcash"); //付现
        selector.add("businessdate");
        selector.add("creator"); //创建人
        selector.add("calcoverint");
        selector.add("currency");
        selector.add("loancurrency");
        selector.add("convertrate"); //汇率
        selector.add("convertintamt");
        selector.add("accountbank"); //账户
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first document's datasource is read, so it decides the path for every document
        // passed in this call.
        String datasource = dataEntities[0].getString("datasource");
        if (StringUtils.equals(datasource, DataSourceEnum.IFM.getValue())) {
            dealIfmBatchInt(dataEntities);
        } else {
            dealCfmBatchInt(dataEntities);
        }
    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The write-back runs for every document, whatever its datasource, after process has
        // audited the interest bills and before the transaction commits.
        super.beforeCommit(dataEntities);
        //写入计息结息记录(ifm_intbill_batch_pre)中的结息编号
        for (DynamicObject batchIntBill : dataEntities) {
            writeBackIfmBatchBill(batchIntBill);
        }
    }

    private void dealCfmBatchInt(DynamicObject[] dataEntities) {
        for (DynamicObject batchIntBill : dataEntities) {
            String dataSource = batchIntBill.getString("datasource");
            Date businessDate = batchIntBill.getDate("businessdate");
            // 左：业务来源 右：利息单实体编码
            Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(dataSource);
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            Set<Long> loanBillIds = batchInEntrys.stream().map(v -> v.getLong("loanbillid")).collect(Collectors.toSet());
            // Only id and creditortype are loaded, which is all the confirmation branch below
            // reads.
            Map<Long, DynamicObject> loanBillMap = LoanBillRepository.getLoanBillByIds(loanBillIds, "id,creditortype");
            List<Long> intBillIds = batchInEntrys.stream().map(v -> v.getLong("intbillid")).collect(Collectors.toList());
            String entityName = intBotpPair.getRight();
            // All interest bills of this document are loaded in one call and keyed by id. An
            // intbillid repeated across entries maps to one record, which is then updated by each
            // of those entries.
            Map<Long, DynamicObject> interestBillMap = TmcDataServiceHelper.loadDataAndMapById(entityName, intBillIds);
            for (DynamicObject batchIntEntry : batchInEntrys) {
                DynamicObject loanBill = loanBillMap.get(batchIntEntry.getLong("loanbillid"));
                DynamicObject interestBill = interestBillMap.get(batchIntEntry.getLong("intbillid"));
                String creditorType = loanBill.getString("creditortype");
                /**
                 * confirmstatus:
                 * waitconfirm等待确认
                 * yetconfirm已确认
                 */
                if (StringUtils.equals(CreditorTypeEnum.SETTLECENTER.getValue(), creditorType)) {
                    interestBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                } else {
                    interestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                    interestBill.set("confirmer", RequestContext.get().getCurrUserId());
                }
                setInterestBill(batchIntEntry, interestBill, businessDate);
            }
            // The audit runs once per batch document and covers every interest bill loaded for it.
            auditInterestBill(entityName, interestBillMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 直接提交审核
     */
    private void auditInterestBill(String entityName, DynamicObject[] targetBills) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        try {
            TmcOperateServiceHelper.execOperate("audit", entityName, targetBills,
                    operateOption, false);
        } catch (Exception e) {
            // Any failure is rethrown as a KDBizException carrying a localized message plus the
            // cause's message. Only the cause's message text is carried over, and the exception
            // stops the operation.
            throw new KDBizException(String.format(ResManager.loadKDString("利息单审核失败：%s",
                    "LoanIntBillBatchSaveService_1", "tmc-cfm-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * IFM interest bills are always marked confirmed. No loan bill is read and no confirmer is set
     * on this path.
     */
    private void dealIfmBatchInt(DynamicObject[] dataEntities) {
        for (DynamicObject batchIntBill : dataEntities) {
            Date businessDate = batchIntBill.getDate("businessdate");
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            List<Long> intBillIds = batchInEntrys.stream().map(v -> v.getLong("intbillid")).collect(Collectors.toList());
            Map<Long, DynamicObject> interestBillMap = TmcDataServiceHelper.loadDataAndMapById("ifm_interestbill", intBillIds);
            for (DynamicObject batchIntEntry : batchInEntrys) {
                DynamicObject interestBill = interestBillMap.get(batchIntEntry.getLong("intbillid"));
                interestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                setInterestBill(batchIntEntry, interestBill, businessDate);
            }
            auditInterestBill("ifm_interestbill", interestBillMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * For each entry, this finds the cfm_preinterestbill records whose sourcebillid is the entry's
     * interest bill. It then loads the ifm_intbill_batch_pre documents that reference any of them
     * and saves those documents back. This means one query, one load and at most one save per
     * entry.
     */
    private static void writeBackIfmBatchBill(DynamicObject batchIntBill) {
        DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
        for (DynamicObject batchIntEntry : batchInEntrys) {
            QFilter preFilter = new QFilter("sourcebillid", "=", batchIntEntry.getLong("intbillid"));
            DynamicObjectCollection preInstBills = QueryServiceHelper.query("cfm_preinterestbill", "id,billno", preFilter.toArray());
            // When an interest bill has no pre-interest bill, there is nothing to mark and the
            // entry is skipped.
            if (EmptyUtil.isEmpty(preInstBills)) {
                continue;
            }
            QFilter filter = new QFilter("entry.intbillid", "in", preInstBills.stream().map(d -> d.get("id")).toArray());
            DynamicObject[] prebatchIntBills = TmcDataServiceHelper.load("ifm_intbill_batch_pre",
                    "id,entry,entry.intbillid,entry.isinterest,entry.intsetnum", filter.toArray());
            for (DynamicObject prebatchIntBill : prebatchIntBills) {
                for (DynamicObject entry : prebatchIntBill.getDynamicObjectCollection("entry")) {
                    // The filter matches whole documents, and a document can also hold entries for
                    // other pre-interest bills, so each entry is checked again against the ids
                    // found. For example, with pre-interest bills 5 and 9 found, a loaded document
                    // with entries for 5 and 7 updates only entry 5.
                    if (preInstBills.stream().anyMatch(d -> d.getLong("id") == entry.getLong("intbillid"))) {
                        entry.set("isinterest", true);
                        entry.set("intsetnum", batchIntBill.getString("billno"));
                    }
                }
            }
            // The save happens only when at least one pre-batch document was loaded.
            if (EmptyUtil.isNoEmpty(prebatchIntBills)) {
                TmcDataServiceHelper.save(prebatchIntBills);
            }
        }
    }

    private void setInterestBill(DynamicObject batchIntEntry, DynamicObject interestBill, Date businessDate) {
        //业务日期
        interestBill.set("businessdate", businessDate);
        //货币币种
        interestBill.set("currency", batchIntEntry.getDynamicObject("currency"));
        //实际收/付息金额
        interestBill.set("actualinstamt", batchIntEntry.getBigDecimal("actualinstamt"));
        //汇率
        interestBill.set("convertrate", batchIntEntry.getBigDecimal("convertrate"));
        //折人民币
        interestBill.set("convertintamt", batchIntEntry.getBigDecimal("convertintamt"));
        //付/收息账户
        String entityName = interestBill.getDataEntityType().getName();
        //是否投资的利息单
        if (EmptyUtil.equals(entityName, "cim_invest_interestbill")) {
            interestBill.set("loaneracctbank", batchIntEntry.getDynamicObject("accountbank"));
        } else {
            interestBill.set("instbankacct", batchIntEntry.getDynamicObject("accountbank"));
        }
    }
}
