/*
 * Generates pre-interest bills from a batch pre-interest bill, one per entry, and submits or
 * audits them, writing each outcome back onto the entry. doPush and the three-argument overload
 * both delegate to the four-argument doPushByPreIntEntry. That method locks the source loan bills,
 * then calls pushEntryLoanBill for each entry, which fills in the pushed bill and hands it to
 * doSubmitPreIntBill. After the locks are released, checkFail compares the shared intBillIds list
 * with the entry count and reverts the batch when anything failed. doAudit is a separate path that
 * reloads already generated bills by their stored ids and audits them.
 */
package kd.tmc.cfm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.cfm.extpoint.preinst.IPreIntBillBatchSecondDevFields;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量计息
 */
public class BatchIntBillBotpHelper {

    /**
     * 下推预计息
     * @param appId appId
     * @param batchPreIntBill 批量预计息
     */
    public static void doPush(String appId, DynamicObject batchPreIntBill){
        // Entries are copied into a plain list to fit the overload's signature; passing "submit"
        // means the generated bills are only submitted, because doSubmitPreIntBill audits only
        // when opType is not "submit".
        DynamicObjectCollection batchPreIntEntrys = batchPreIntBill.getDynamicObjectCollection("entry");
        List<DynamicObject> entryList = new ArrayList<>(batchPreIntEntrys.size());
        entryList.addAll(batchPreIntEntrys);
        doPushByPreIntEntry(appId, batchPreIntBill, entryList, "submit");
    }

    /**
     * 预计息单批量审核
     * @param batchPreIntBill 批量预计息单
     */
    public static void doAudit(DynamicObject batchPreIntBill){
        DynamicObjectCollection batchPreIntEntrys = batchPreIntBill.getDynamicObjectCollection("entry");
        // A batch with no entries loads and audits nothing.
        if (CollectionUtils.isEmpty(batchPreIntEntrys)) {
            return;
        }
        String loanType = batchPreIntBill.getString("loantype");
        String datasource = batchPreIntBill.getString("datasource");
        Date businessDate = batchPreIntBill.getDate("businessdate");
        // The right element of the pair names the pre-interest target entity, used both to load
        // each generated bill and as the audit operation's entity.
        Pair<String, String> botpPairObj = BatchIntBillHelper.getPreIntBotpPair(loanType, datasource);

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");

        // 逐个审核
        for (DynamicObject batchPreIntEntry : batchPreIntEntrys) {
            // 查询预计息单
            DynamicObject preInterestBill = TmcDataServiceHelper.loadSingle(batchPreIntEntry.getLong("intbillid"), botpPairObj.getRight());
            // 业务日期
            preInterestBill.set("businessdate", businessDate);
            // Both the actual pre-interest amount and the not-written-off amount come from the
            // entry's actualinstamt, so the open write-off balance starts at the full accrued
            // amount.
            preInterestBill.set("actpreinstamt", batchPreIntEntry.getBigDecimal("actualinstamt"));
            preInterestBill.set("nowriteoffamt", batchPreIntEntry.getBigDecimal("actualinstamt"));
            // Bills are audited one at a time, each with its own execOperate call, using the batch
            // business date set just above.
            TmcOperateServiceHelper.execOperate("audit", botpPairObj.getRight(), new DynamicObject[]{preInterestBill}, operateOption, true);
        }
    }

    /**
     * 下推预计息
     * @param appId appId
     * @param batchPreIntBill 批量预计息
     * @param batchPreIntEntrys 批量预计息分录
     */
    public static void doPushByPreIntEntry(String appId, DynamicObject batchPreIntBill, List<DynamicObject> batchPreIntEntrys){
        // The "push" operation type makes doSubmitPreIntBill audit each bill right after it is
        // submitted.
        doPushByPreIntEntry(appId, batchPreIntBill, batchPreIntEntrys, "push");
    }

    /**
     * 下推预计息
     * @param appId appId
     * @param batchPreIntBill 批量预计息
     * @param batchPreIntEntrys 批量预计息分录
     * @param opType 操作类型
     */
    public static void doPushByPreIntEntry(String appId, DynamicObject batchPreIntBill, List<DynamicObject> batchPreIntEntrys, String opType){
        // An empty entry list returns before any locking, and checkFail is not reached.
        if (CollectionUtils.isEmpty(batchPreIntEntrys)) {
            return;
        }
        String loanType = batchPreIntBill.getString("loantype");
        String datasource = batchPreIntBill.getString("datasource");
        Pair<String, String> botpPairObj = BatchIntBillHelper.getPreIntBotpPair(loanType, datasource);
        String entityName = botpPairObj.getLeft();
        List<DynamicObject> loanBills = new ArrayList<>();
        // isDeposit is true only when the source entity is cim_deposit; it decides below whether
        // the batch number and settlement center are copied.
        boolean isDeposit = StringUtils.equals("cim_deposit", entityName);
        // Each source object is a new entity instance that carries only the loan bill id taken
        // from the entry.
        batchPreIntEntrys.stream().forEach(v -> {
            DynamicObject loan = TmcDataServiceHelper.newDynamicObject(entityName);
            loan.set("id", v.getLong("loanbillid"));
            loanBills.add(loan);
        });
        List intBillIds = new ArrayList<>(batchPreIntEntrys.size());
        // Collectors.toMap has no merge function here, so two entries with the same loanbillid
        // throw IllegalStateException before any lock is taken.
        Map<Object, DynamicObject> loanBillsMap = loanBills.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> (v)));

        // 加锁，解锁
        List<String> ids = loanBills.stream().map(loanBill -> loanBill.getPkValue().toString()).collect(Collectors.toList());
        // batchRequest returns a granted flag for each id, keyed by the id string.
        Map<String, Boolean> limitMap = MutexServiceHelper.batchRequest(ids, entityName, "submit");
        // Only ids whose lock was granted are kept, so the finally block releases only this call's
        // own locks.
        List<String> lockIds = limitMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        try {
            // Entries are matched to the lock map by their loanbillid as a string (an id of 1001
            // looks up "1001"). An id missing from the map gives null, which is not Boolean.FALSE,
            // so that entry is not reported.
            String lockErrorBillNos = batchPreIntEntrys.stream().filter(b -> Boolean.FALSE.equals(limitMap.get(b.getString("loanbillid")))).map(b -> b.getString("loannum")).collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
                // This exception is thrown inside the try, so the catch below wraps it in the
                // general push-failure message, while the finally block still releases the granted
                // locks.
                throw new KDBizException(String.format(ResManager.loadKDString("%s正在下推预提单, 请稍后重试。", "BatchIntBillBotpHelper_3",
                        "tmc-cfm-common", new Object[0]), lockErrorBillNos));
            }

            // Submit and audit failures are recorded on the entry instead of being thrown, but an
            // exception from the push itself stops the loop for the remaining entries.
            for(DynamicObject batchPreIntEntry : batchPreIntEntrys){
                pushEntryLoanBill(appId, batchPreIntBill, botpPairObj, isDeposit, loanBillsMap, batchPreIntEntry, opType, intBillIds);
            }
        } catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("下推预提单失败:%s。",
                    "BatchIntBillBotpHelper_4", "tmc-cfm-common", new Object[0]), e.getMessage()));
        }finally {
            // Release runs on both the normal path and the exception path; when no lock was
            // granted there is nothing to release.
            if (!lockIds.isEmpty()) {
                MutexServiceHelper.batchRelease(lockIds, entityName, "submit");
            }
        }
        // checkFail is reached only when the loop finishes without throwing; it relies on
        // intBillIds having been filled by doSubmitPreIntBill.
        checkFail(intBillIds, batchPreIntBill, batchPreIntEntrys);
    }

    private static void pushEntryLoanBill(String appId, DynamicObject batchPreIntBill, Pair<String, String> botpPairObj,
                                          boolean isDeposit,Map<Object, DynamicObject> loanBillsMap, DynamicObject batchPreIntEntry, String opType, List intBillIds){
        // The lookup uses the raw loanbillid value, which matches the map key because that key is
        // the primary key set from the same field.
        DynamicObject loanBill = loanBillsMap.get(batchPreIntEntry.get("loanbillid"));
        String loanType = batchPreIntBill.getString("loantype");
        String datasource = batchPreIntBill.getString("datasource");
        String billno = batchPreIntBill.getString("billno");
        Date preintDate = batchPreIntBill.getDate("preintdate");
        Date businessDate = batchPreIntBill.getDate("businessdate");

        // Only the first pushed bill receives the fields below, while the whole array is passed on
        // to be submitted.
        DynamicObject[] targetBills = TmcBotpHelper.push(loanBill, botpPairObj.getRight());
        DynamicObject targetBill = targetBills[0];

        // The extension hook runs before the detail rows are cleared and before the fields below
        // are assigned, so any field it sets that is also assigned below is overwritten.
        dealPreIntBillBatchAuditSecondDev(batchPreIntBill, batchPreIntEntry, targetBill);

        // Detail rows produced by the push are dropped. Deposit bills get theirs rebuilt from
        // intdetail_tag further down; other bills are submitted with no rows.
        targetBill.getDynamicObjectCollection("entrys").clear();

        // 业务日期
        targetBill.set("businessdate", businessDate);
        // 操作类型
        targetBill.set("operatetype", batchPreIntBill.getString("operateType"));

        // The accrual period runs from the entry's start date to the batch's preintdate, while
        // bizdate takes the entry's end date.
        targetBill.set("prestartdate", batchPreIntEntry.getDate("startdate"));
        targetBill.set("prestenddate", preintDate);
        targetBill.set("bizdate", batchPreIntEntry.getDate("enddate"));
        targetBill.set("predictpreinstamt", batchPreIntEntry.getBigDecimal("interestamt"));
        targetBill.set("actpreinstamt", batchPreIntEntry.getBigDecimal("actualinstamt"));
        targetBill.set("creator",  batchPreIntBill.get("creator"));
        targetBill.set("confirmstatus", ConfirmStatusEnum.REGISTRYING.getValue());
        targetBill.set("auto", batchPreIntBill.getBoolean("isauto"));

        // 非存款且数据来源为ifm的预计息单设置批量编号, 结算中心
        if (!isDeposit && DataSourceEnum.isIfm(datasource)) {
            // The batch bill's own number is stored as the batch number on each generated bill.
            targetBill.set("batchno", billno);
            targetBill.set("settlecenter", batchPreIntBill.getDynamicObject("settlecenter"));
        }
        // 存款预计息，单据数据来源设置为cim
        if (LoanTypeEnum.isDeposit(loanType)) {
            targetBill.set("datasource", DataSourceEnum.CIM.getValue());
            // For deposit loan types the detail rows are rebuilt from the JSON kept on the entry.
            setTargetBillEntry(targetBill, batchPreIntEntry.getString("intdetail_tag"));
        }
        // The overdue-interest flag is copied only when both the target bill and the entry have
        // that property, so entities without the field are left alone.
        if (targetBill.containsProperty("calcoverint") && batchPreIntEntry.containsProperty("calcoverint")) {
            targetBill.set("calcoverint", batchPreIntEntry.getString("calcoverint"));
        }
        // 下推提交，审核
        doSubmitPreIntBill(appId, batchPreIntEntry, targetBills, opType, intBillIds);
    }

    private static void dealPreIntBillBatchAuditSecondDev(DynamicObject batchIntBill, DynamicObject loanBillEntry, DynamicObject targetIntBill){
        PluginProxy<IPreIntBillBatchSecondDevFields> pluginProxy = PluginProxy.create(IPreIntBillBatchSecondDevFields.class, IPreIntBillBatchSecondDevFields.class.getName());
        pluginProxy.callReplace(proxy -> {
            proxy.preIntBillBatchSecondDevFields(batchIntBill, loanBillEntry, targetIntBill);
            return new Object();
        });
    }

    /**
     * Works in two phases: first obtain a submit result, then record the bill id and audit it.
     * Each phase catches its own exceptions and marks the entry "fail" with a message trimmed to
     * 60 characters, so a 100-character message keeps only its first 60.
     */
    private static void doSubmitPreIntBill(String appId, DynamicObject batchPreIntEntry, DynamicObject[] targetBills, String opType, List<Object> intBillIds){
        if (EmptyUtil.isEmpty(targetBills)) {
            return;
        }
        String entityName = targetBills[0].getDataEntityType().getName();
        OperationResult result = null;
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        operateOption.setVariableValue("appid", appId);
        try {
            // 已经生成预提单时, 查询预提单是否已提交
            String intDetailNum = batchPreIntEntry.getString("intdetailnum");
            // Applies only when the entry already holds a detail number from an earlier run and
            // the entity is a deposit pre-interest one. This lets a rerun reuse an already
            // submitted bill instead of submitting a second one.
            if (EmptyUtil.isNoEmpty(intDetailNum) && BatchIntBillHelper.isDepostPreInt(entityName)) {
                result = getSubmitResult(intDetailNum, entityName);
            }
            if (result == null) {
                result = TmcOperateServiceHelper.execOperate("submit", entityName, targetBills, operateOption);
            }
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            batchPreIntEntry.set("status", "fail");
            batchPreIntEntry.set("intcomment", String.format(ResManager.loadKDString("应付预提利息单生成失败：%s", "BatchIntBillBotpHelper_0",
                    "tmc-cfm-common", new Object[0]), message.length() > 60 ? message.substring(0, 60) : message));
        }
        try {
            // A null result here means the submit threw or returned nothing. The entry then adds
            // no id to intBillIds, which later makes checkFail fire.
            if (result == null) {
                return;
            }
            // When no id succeeded, toArray()[0] throws ArrayIndexOutOfBoundsException, which the
            // catch below records as an audit failure.
            Object intBillId = result.getSuccessPkIds().toArray()[0];
            // The id is recorded and counted as a success only when bill numbers are present.
            if (EmptyUtil.isNoEmpty(result.getBillNos())) {
                batchPreIntEntry.set("intdetailnum", result.getBillNos().values().toArray()[0]);
                batchPreIntEntry.set("intbillid", intBillId);
                intBillIds.add(intBillId);
            }
            // 操作类型不为提交时，审核预计息单
            if (!"submit".equals(opType)) {
                // Under "push" the bill is audited by id; under "submit" it stays submitted.
                TmcOperateServiceHelper.execOperate("audit", entityName, new Object[]{intBillId}, operateOption);
            }
            // Clearing the comment removes any failure message left from an earlier run of this
            // entry.
            batchPreIntEntry.set("intcomment", "");
            batchPreIntEntry.set("status", "success");
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            batchPreIntEntry.set("status", "fail");
            batchPreIntEntry.set("intcomment", String.format(ResManager.loadKDString("应付预提利息单审核失败：%s", "BatchIntBillBotpHelper_1",
                    "tmc-cfm-common", new Object[0]), message.length() > 60 ? message.substring(0, 60) : message));
        }
    }

    /**
     * Builds a successful OperationResult by hand for an existing bill with the given number in
     * status B, carrying that bill's id and number. Any other status, or no match, returns null so
     * the caller submits again.
     */
    private static OperationResult getSubmitResult(String intDetailNum, String entityName){
        QFilter qFilter = new QFilter("billno", "=", intDetailNum);
        DynamicObjectCollection preIntDepoitBills = QueryServiceHelper.query(entityName, "id,billno,billstatus", qFilter.toArray());
        if (EmptyUtil.isEmpty(preIntDepoitBills)) {
            return null;
        }
        // Only the first row returned by the billno query is used.
        DynamicObject preIntDepoitBill = preIntDepoitBills.get(0);
        String billstatus = preIntDepoitBill.getString("billstatus");
        String billNo = preIntDepoitBill.getString("billno");
        if (BillStatus.B.name().equals(billstatus)) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            Map<Object, String> billNos = new HashMap<>(1);
            Object pkValue = preIntDepoitBill.get("id");
            billNos.put(pkValue, billNo);
            result.setBillNos(billNos);
            List<Object> pkIds = new ArrayList<>(1);
            pkIds.add(pkValue);
            result.setSuccessPkIds(pkIds);
            return result;
        }
        return null;
    }

    /**
     * 校验是否有提交失败的记录，提示重新提交或删除
     * @param intBillIds 提交成功的预提单id
     * @param batchIntBill 批量预提单
     * @param batchInEntrys 批量预提单分录
     */
    private static void checkFail(List intBillIds, DynamicObject batchIntBill, List<DynamicObject> batchInEntrys) {
        // Fires when fewer ids succeeded than entries were processed; with 5 entries and 3
        // successes, the 3 entries whose bill ids are in the list are reset. It walks the batch's
        // own entry collection, not the list that was passed in.
        if (intBillIds.size() < batchInEntrys.size()) {
            DynamicObjectCollection batchEntrys = batchIntBill.getDynamicObjectCollection("entry");
            for (DynamicObject intEntry : batchEntrys){
                // Entries whose bill succeeded lose their status, comment, number and id. Failed
                // entries keep their "fail" status and message.
                if (intBillIds.contains(intEntry.getLong("intbillid"))) {
                    intEntry.set("status", "");
                    intEntry.set("intcomment", "");
                    intEntry.set("intdetailnum", null);
                    intEntry.set("intbillid", null);
                }
            }
            // The batch is put back to saved status and saved before the exception, so the entry
            // updates persist even though the caller receives an error.
            batchIntBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            TmcOperateServiceHelper.execOperate("save", batchIntBill.getDataEntityType().getName(), new DynamicObject[]{batchIntBill}, OperateOption.create(), true);
            throw new KDBizException(ResManager.loadKDString("有提交失败的记录，请重新提交，或者删除。",
                    "BatchIntBillBotpHelper_2", "tmc-cfm-common", new Object[0]));
        }
    }

    /**
     * Deserializes the entry's JSON into IntBillInfo and adds one detail row for each detail, in
     * order, with period, days, principal, rate, basis days and amount; existing rows are cleared
     * first.
     */
    private static void setTargetBillEntry(DynamicObject targetBill, String detailTagInfo) {
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(detailTagInfo, IntBillInfo.class);
        DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection("entrys");
        entryCol.clear();
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        for (IntBillDetailInfo detailInfo : details) {
            DynamicObject newEntry = entryCol.addNew();
            newEntry.set("inststartdate", detailInfo.getBeginDate());
            newEntry.set("instenddate", detailInfo.getEndDate());
            newEntry.set("instdays", detailInfo.getDays());
            newEntry.set("instprincipalamt", detailInfo.getPrinciple());
            newEntry.set("rate", detailInfo.getRate());
            newEntry.set("ratetrandays", detailInfo.getBasisDay());
            newEntry.set("instamt", detailInfo.getAmount());
        }
    }

    private static List<DynamicObject> getDepositBill(String entityName, List<Long> loanBillIds) {
        List<DynamicObject> allDepositBill = new ArrayList<>();
        DynamicObjectCollection depositCols = QueryServiceHelper.query(entityName,
                "id,investvarieties.investtype investtype", new QFilter[]{new QFilter("id", "in", loanBillIds)});
        List<Long> fixedBillIds = depositCols.stream().filter(r -> InvestTypeEnum.isFixed(r.getString("investtype")))
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(fixedBillIds)) {
            DynamicObject[] fixedDeposit = TmcDataServiceHelper.load(fixedBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            allDepositBill.addAll(Arrays.asList(fixedDeposit));
        }
        List<Long> noticeBillIds = depositCols.stream().filter(r -> InvestTypeEnum.isNotice(r.getString("investtype")))
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(noticeBillIds)) {
            DynamicObject [] noticeDeposit = TmcDataServiceHelper.load(noticeBillIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cim_noticedeposit"));
            allDepositBill.addAll(Arrays.asList(noticeDeposit));
        }
        return allDepositBill;
    }
}
