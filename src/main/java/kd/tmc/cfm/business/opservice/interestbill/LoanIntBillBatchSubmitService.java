/*
 * Pushes interest bills from the loan bills listed in a batch interest bill's entries, fills them
 * from those entries and submits them in groups of 50. Each batch bill locks its loan bills for
 * "submit", pushes and submits each group through doSubmitInterestBill, then checkFail compares
 * the successful interest bill ids with the entry count. One path serves the IFM data source with
 * fixed ifm entities; the other gets its source and target entities from the data source. Any
 * failure resets the batch entries, rethrows as a business error so the batch bill is not saved,
 * and releases the locks it acquired in a finally block.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.cfm.extpoint.interestbill.ILoanIntBillBatchSecondDevFields;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量下推利息单提交服务端插件
 *
 */
public class LoanIntBillBatchSubmitService extends AbstractTmcBizOppService {
    /**
     * Shared logger for both processing paths and for the submit-failure handling.
     */
    private static final Log logger = LogFactory.getLog(LoanIntBillBatchSubmitService.class);

    /**
     * Adds the header and entry fields that process reads, so the loaded entities carry them; a
     * field read later but missing here would not be loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("loanbillid");
        selector.add("bizdate");
        selector.add("comment");
        selector.add("isauto");
        selector.add("interestamt");
        selector.add("intdetailnum");
        selector.add("intcomment");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("intbillid");
        selector.add("bizdealno");
        selector.add("settlecenter");
        selector.add("org");
        selector.add("company");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("status");
        selector.add("actualinstamt");
        selector.add("payee");
        selector.add("payeetype");
        selector.add("payeetext");
        selector.add("payeebank");
        selector.add("payeeaccttext");
        selector.add("e_isrelcash");
        selector.add("businessdate");
        selector.add("creator");
        selector.add("calcoverint");
        selector.add("currency");
        selector.add("loancurrency");
        selector.add("convertrate");
        selector.add("convertintamt");
        selector.add("loanbillno");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first entity's datasource is read, so the whole array takes one path and must
        // hold at least one entity.
        String datasource = dataEntities[0].getString("datasource");
        if (StringUtils.equals(datasource, DataSourceEnum.IFM.getValue())) {
            dealIfmBatchInt(dataEntities);
        } else {
            dealCfmBatchInt(dataEntities);
        }
    }

    /**
     * For each batch bill this locks the loaded loan bills, pushes and submits them 50 at a time,
     * and records results on the entries; lock conflicts, submit failures and any other exception
     * end in a KDBizException.
     */
    private void dealCfmBatchInt(DynamicObject[] dataEntities) {
        for (DynamicObject batchIntBill : dataEntities) {
            String datasource = batchIntBill.getString("datasource");
            String loanType = batchIntBill.getString("loantype");
            boolean isAuto = batchIntBill.getBoolean("isauto");
            // The pair gives the source loan bill entity on the left and the target interest bill
            // entity on the right, both chosen by datasource.
            Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(datasource);
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            String loanBillEntity = intBotpPair.getLeft();
            List<Long> loanBillIds = batchInEntrys.stream().map(v -> v.getLong("loanbillid")).collect(Collectors.toList());
            // Loads the loan bills once, keyed by id, for building lock ids and for the bill
            // number and currency name used in the interest comment.
            Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById(loanBillEntity, "id,loancontractbill.number,billno,currency.name", loanBillIds);
            // Every bank-loan variant is folded into BANKLOAN before the view info lookup; other
            // loan types are passed through unchanged.
            loanType = LoanTypeEnum.isBanksLoan(loanType) ? LoanTypeEnum.BANKLOAN.getValue() : loanType;
            BatchIntViewInfoEnum batchViewInfo = BatchIntViewInfoEnum.getBatchViewInfo(loanType, "loan");
            //加锁
            List<String> ids = loanBillMap.keySet().stream().map(Object::toString).collect(Collectors.toList());
            // The lock keys come from loaded loan bills only, so an entry whose loan bill was not
            // found is never locked or reported as a conflict.
            Map<String, Boolean> lockMap = MutexServiceHelper.batchRequest(ids, loanBillEntity, "submit");
            // Only ids whose lock was granted are kept, so the finally block releases just the
            // locks this call holds.
            List<String> lockIds = lockMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            try {
                // Lists the loan bill numbers whose lock result is explicitly false; a null lookup
                // does not count. For example, locks {"11"=true, "12"=false} give "no of 12".
                String lockErrorBillNos = batchInEntrys.stream().filter(b -> Boolean.FALSE.equals(lockMap.get(b.getString("loanbillid")))).map(b -> b.getString("loanbillno")).collect(Collectors.joining(","));
                if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s正在下推利息单, 请稍后重试。", "LoanIntBillBatchSaveService_2", "tmc-cfm-business", new Object[0]), lockErrorBillNos));
                }
                // 保存提交成功的利息单id集合，用于提交失败校验恢复
                Set<Object> intBillIds = new HashSet<>(batchInEntrys.size());
                // Maps loan bill id to its entry; if two entries share a loan bill id the merge
                // function keeps the first one.
                Map<Long, DynamicObject> batchInEntryMap = batchInEntrys.stream().collect(Collectors.toMap(d -> d.getLong("loanbillid"), d->d, (d1, d2)-> d1));
                // 批量处理，每个批次50条
                List<List<DynamicObject>> batchInEntryLists = ListUtils.splitList(batchInEntrys, 50L);
                for (List<DynamicObject> batchInEntryList : batchInEntryLists) {
                    List<Long> loanBillIdList = batchInEntryList.stream().map(d -> d.getLong("loanbillid")).collect(Collectors.toList());
                    //下推生成利息单
                    String interestBillEntity = intBotpPair.getRight();
                    // Pushes one interest bill per loan bill where the conversion allows; the
                    // pushed bills are linked back to entries through sourcebillid.
                    DynamicObject[] targetBills = TmcBotpHelper.batchPush(loanBillIdList.toArray(), loanBillEntity, interestBillEntity);
                    Map<Long, DynamicObject> targetBillBatchInEntryMap = new HashMap<>(batchInEntryList.size());
                    for (DynamicObject targetBill : targetBills) {
                        long loanBillId = targetBill.getLong("sourcebillid");
                        DynamicObject batchIntEntry = batchInEntryMap.get(loanBillId);
                        DynamicObject loanBill = loanBillMap.get(loanBillId);
                        // Keyed by the new interest bill id so doSubmitInterestBill can find the
                        // entry for each successful or failed primary key.
                        targetBillBatchInEntryMap.put(targetBill.getLong("id"), batchIntEntry);
                        //调用二次开发扩展
                        dealLoanIntBillBatchAuditSecondDev(batchIntBill, batchIntEntry, targetBill);
                        //利息明细
                        Date bizDate = batchIntEntry.getDate("payintdate");
                        // The payment interest date of the entry becomes bizdate while the batch
                        // header's businessdate is copied as is.
                        fillIntDetail(targetBill, batchIntEntry, bizDate, batchIntBill.getDate("businessdate"));
                        setSlBankInterestEntry(targetBill, batchIntBill.getDynamicObjectCollection("slentryentity"));
                        // Investment interest bills keep the bank account in loaneracctbank; every
                        // other interest bill entity uses instbankacct.
                        targetBill.set("cim_invest_interestbill".equals(interestBillEntity) ? "loaneracctbank" : "instbankacct", batchIntEntry.getDynamicObject("accountbank"));
                        targetBill.set("datasource", datasource);
                        targetBill.set("creator", batchIntBill.get("creator"));
                        targetBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                        BigDecimal actualinstamt = batchIntEntry.getBigDecimal("actualinstamt");
                        DynamicObject payCurrency = batchIntEntry.getDynamicObject("currency");
                        // Overwrites currency with the entry's currency, the same value
                        // fillIntDetail already set.
                        targetBill.set("currency", payCurrency);
                        // Builds the comment from the loan bill, the view info and the paid
                        // amount; it is written to the entry, not to the interest bill.
                        String intComment = BatchIntBillHelper.genIntComment(loanBill, batchViewInfo, bizDate, actualinstamt, payCurrency);
                        //利息说明
                        batchIntEntry.set("intcomment", intComment);
                        //是否自动完成
                        targetBill.set("auto", isAuto);
                    }
                    // 批量提交，有异常时填充单据体
                    doSubmitInterestBill(intBillIds, interestBillEntity, targetBills, targetBillBatchInEntryMap);
                }
                // 校验是否有提交失败的记录
                checkFail(intBillIds, batchIntBill, batchInEntrys);
            } catch (Exception e) {
                // The outer catch also receives the KDBizException thrown by the lock check or
                // checkFail and wraps its message again.
                logger.error("LoanIntBillBatchSubmitError：" + e.getMessage(), e);
                //抛出异常后，批量下推利息单单据不保存。
                throw new KDBizException(String.format(ResManager.loadKDString("下推利息单失败:%s", "LoanIntBillBatchSaveService_3", "tmc-cfm-business", new Object[0]), e.getMessage()));
            } finally {
                //解锁
                if (!lockIds.isEmpty()) {
                    // Releasing in finally frees the acquired locks on success, on lock conflicts
                    // and on every failure.
                    MutexServiceHelper.batchRelease(lockIds, loanBillEntity, "submit");
                }
            }
        }
    }

    /**
     * Submits one group of pushed bills; on success each matching entry gets the bill number, bill
     * id and "success", and the id is added to intBillIds, which checkFail later counts.
     */
    private boolean doSubmitInterestBill(Set<Object> intBillIds, String interestBillEntity, DynamicObject[] targetBills, Map<Long, DynamicObject> targetBillBatchInEntryMap) {
        OperationResult result = null;
        OperateOption operateOption = OperateOption.create();
        // The same option object is reused below for unsubmit and delete.
        operateOption.setVariableValue("WF", "TRUE");
        try {
            result = TmcOperateServiceHelper.execOperate("submit", interestBillEntity, targetBills, operateOption, false);
            // A null result adds no ids, so checkFail will later see fewer successes than entries.
            if (result == null) {
                return false;
            }
            Map<Object, String> billNoMap = result.getBillNos();
            // An empty bill number map is replaced so lookups below return null instead of
            // failing; intdetailnum is then left null.
            if(EmptyUtil.isEmpty(billNoMap)){
                billNoMap = new HashMap<>(1);
            }
            List<Object> successPkIds = result.getSuccessPkIds();
            for (Object pkId : successPkIds) {
                // Success keys are cast to Long to match the keys of targetBillBatchInEntryMap.
                Long successPkId = (Long) pkId;
                DynamicObject batchIntEntry = targetBillBatchInEntryMap.get(successPkId);
                batchIntEntry.set("intdetailnum", billNoMap.get(pkId.toString()));
                batchIntEntry.set("intbillid", successPkId);
                batchIntEntry.set("status", "success");
                intBillIds.add(successPkId);
            }
        } catch (Exception e) {
            String message = String.valueOf(e.getMessage());
            // The exception text is cut to its first 60 characters before being put into the
            // message; a null message becomes "null" through String.valueOf.
            String error = String.format(ResManager.loadKDString("利息单生成失败：%s", "LoanIntBillBatchSaveService_0", "tmc-cfm-business", new Object[0]), message.length() > 60 ? message.substring(0, 60) : message);
            logger.error("LoanIntBillBatchSubmitError error: " + error, e);
            // 获取利息单当前状态
            List<Long> interestBillIds = Arrays.stream(targetBills).map(d -> d.getLong("id")).collect(Collectors.toList());
            // Reloads the bill status from the database, since part of the group may already be
            // saved or submitted when the exception occurred.
            Map<Long, DynamicObject> interestBillMap = InterestBillRepository.getInterestBillByIds(interestBillIds, "id,billstatus");
            for (DynamicObject targetBill : targetBills) {
                long interestBillId = targetBill.getLong("id");
                DynamicObject batchIntEntry = targetBillBatchInEntryMap.get(interestBillId);
                if (batchIntEntry != null) {
                    DynamicObject interestBill = interestBillMap.get(interestBillId);
                    // 利息单不存在或未处于提交状态，标记为失败
                    if (interestBill == null || !BillStatusEnum.isSubmit(interestBill.getString("billstatus"))) {
                        batchIntEntry.set("status", "fail");
                        batchIntEntry.set("intcomment", error);
                    }
                }
            }
            /**
             * 若提交过程中存在部分异常时，需将批量操作中已生成的利息单状态全部打回初始态并删除
             */
            if (!interestBillMap.isEmpty()) {
                // Every bill of this group found in the database is unsubmitted and then deleted,
                // including those that had reached submit status.
                Object[] ids = interestBillMap.keySet().toArray();
                TmcOperateServiceHelper.execOperate("unsubmit", interestBillEntity, ids, operateOption);
                TmcOperateServiceHelper.execOperate("delete", interestBillEntity, ids, operateOption);
            }
        }
        // No id is added on the exception path, so the following checkFail call always throws
        // after such a failure.
        return false;
    }

    /**
     * 提供二次开发接口
     *
     * @param batchIntBill 批量下推利息单对象
     * @param loanBillEntry 批量下推利息单分录对象
     * @param targetIntBill 利息单对象
     */
    private void dealLoanIntBillBatchAuditSecondDev(DynamicObject batchIntBill, DynamicObject loanBillEntry, DynamicObject targetIntBill) {
        // Creates a proxy for extension plugins registered under this extension point name.
        PluginProxy<ILoanIntBillBatchSecondDevFields> pluginProxy = PluginProxy.create(ILoanIntBillBatchSecondDevFields.class, "kd.sdk.tmc.cfm.extpoint.interestbill.ILoanIntBillBatchSecondDevFields.loanIntBillBatchSecondDevFields");
        // callReplace lets registered plugins set extra fields on the interest bill; the returned
        // object is only a placeholder result.
        pluginProxy.callReplace(plugin -> {
            plugin.loanIntBillBatchSecondDevFields(batchIntBill, loanBillEntry, targetIntBill);
            return new Object();
        });
    }

    /**
     * Same flow as the CFM path but with fixed ifm_loanbill and ifm_interestbill entities and
     * without the per-bank interest copy or comment generation.
     */
    private void dealIfmBatchInt(DynamicObject[] dataEntities) {
        for (DynamicObject batchIntBill : dataEntities) {
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            // Lock ids come straight from the entries' loanbillid strings, so every listed loan
            // bill is locked, loaded or not.
            List<String> loanBillIds = batchInEntrys.stream().map(v -> v.getString("loanbillid")).collect(Collectors.toList());
            //加锁
            Map<String, Boolean> lockMap = MutexServiceHelper.batchRequest(loanBillIds, "ifm_loanbill", "submit");
            // Only granted locks are kept for the release in finally.
            List<String> lockIds = lockMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            boolean isAuto = batchIntBill.getBoolean("isauto");
            try {
                // Entries whose lock result is explicitly false are listed by loan bill number in
                // the error message.
                String lockErrorBillNos = batchInEntrys.stream().filter(b -> Boolean.FALSE.equals(lockMap.get(b.getString("loanbillid")))).map(b -> b.getString("loanbillno")).collect(Collectors.joining(","));
                if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s正在下推利息单, 请稍后重试。", "LoanIntBillBatchSaveService_2", "tmc-cfm-business", new Object[0]), lockErrorBillNos));
                }
                // 保存提交成功的利息单id集合，用于提交失败校验恢复
                Set<Object> intBillIds = new HashSet<>(batchInEntrys.size());
                // Entries sharing a loan bill id collapse to the first one in this map.
                Map<Long, DynamicObject> batchInEntryMap = batchInEntrys.stream().collect(Collectors.toMap(d -> d.getLong("loanbillid"), d->d, (d1, d2)-> d1));
                // 批量处理，每个批次50条
                List<List<DynamicObject>> batchInEntryLists = ListUtils.splitList(batchInEntrys, 50L);
                for (List<DynamicObject> batchInEntryList : batchInEntryLists) {
                    List<Long> loanBillIdList = batchInEntryList.stream().map(d -> d.getLong("loanbillid")).collect(Collectors.toList());
                    //下推生成利息单
                    DynamicObject[] targetBills = TmcBotpHelper.batchPush(loanBillIdList.toArray(), "ifm_loanbill", "ifm_interestbill");
                    Map<Long, DynamicObject> targetBillBatchInEntryMap = new HashMap<>(batchInEntryList.size());
                    for (DynamicObject targetBill : targetBills) {
                        long loanBillId = targetBill.getLong("sourcebillid");
                        DynamicObject batchIntEntry = batchInEntryMap.get(loanBillId);
                        targetBillBatchInEntryMap.put(targetBill.getLong("id"), batchIntEntry);
                        //调用二次开发扩展
                        dealLoanIntBillBatchAuditSecondDev(batchIntBill, batchIntEntry, targetBill);
                        //利息明细
                        Date bizDate = batchIntEntry.getDate("payintdate");
                        fillIntDetail(targetBill, batchIntEntry, bizDate, batchIntBill.getDate("businessdate"));
                        // The data source is set to IFM explicitly instead of copying the batch
                        // bill's value.
                        targetBill.set("datasource", DataSourceEnum.IFM.getValue());
                        targetBill.set("instbankacct", batchIntEntry.getDynamicObject("accountbank"));
                        // The business deal number comes from the batch header and is the same for
                        // every pushed bill.
                        targetBill.set("bizdealno", batchIntBill.getString("bizdealno"));
                        targetBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                        // The confirmer is the user running this operation, taken from the request
                        // context.
                        targetBill.set("confirmer", RequestContext.get().getCurrUserId());
                        targetBill.set("creator", batchIntBill.get("creator"));
                        //是否自动完成
                        targetBill.set("auto", isAuto);
                    }
                    // 批量提交，有异常时填充单据体
                    doSubmitInterestBill(intBillIds, "ifm_interestbill", targetBills, targetBillBatchInEntryMap);
                }
                // 校验是否有提交失败的记录
                checkFail(intBillIds, batchIntBill, batchInEntrys);
            } catch (Exception e) {
                // This path logs the full stack trace text at info level before wrapping the
                // message.
                logger.info("LoanIntBillBatchSubmitError：" + ExceptionUtils.getExceptionStackTraceMessage(e));
                //抛出异常后，批量下推利息单单据不保存。
                throw new KDBizException(String.format(ResManager.loadKDString("下推利息单失败:%s", "LoanIntBillBatchSaveService_3", "tmc-cfm-business", new Object[0]), e.getMessage()));
            } finally {
                //解锁
                if (!lockIds.isEmpty()) {
                    // Releases only the ifm_loanbill locks this call obtained.
                    MutexServiceHelper.batchRelease(lockIds, "ifm_loanbill", "submit");
                }
            }
        }
    }

    /**
     * 提交成功的利息单数少于分录数，说明存在提交失败，需要恢复单据体数据并中断
     */
    private void checkFail(Set<Object> intBillIds, DynamicObject batchIntBill, DynamicObjectCollection batchInEntrys) {
        // Compares successful bill ids with the entry count; for 3 entries and 2 successes, the 2
        // successful entries are cleared, the header goes back to SAVE, and an exception is
        // thrown.
        if (intBillIds.size() < batchInEntrys.size()) {
            DynamicObjectCollection batchEntrys = batchIntBill.getDynamicObjectCollection("entry");
            for (DynamicObject intEntry : batchEntrys) {
                // Only entries whose intbillid was recorded as a success are cleared; failed
                // entries keep their "fail" status and error comment.
                if (intBillIds.contains(intEntry.getLong("intbillid"))) {
                    intEntry.set("status", "");
                    intEntry.set("intcomment", "");
                    intEntry.set("intdetailnum", null);
                    intEntry.set("intbillid", null);
                }
            }
            // Puts the batch bill back to saved status before the exception, so it can be
            // submitted again or deleted.
            batchIntBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            throw new KDBizException(ResManager.loadKDString("有提交失败的记录，请重新提交，或者删除。", "LoanIntBillBatchSubmitService_0", "tmc-cfm-business", new Object[0]));
        }
    }

    /**
     * 填充利息明细
     */
    private void fillIntDetail(DynamicObject targetBill, DynamicObject batchIntEntry, Date bizDate, Date businessdate) {
        targetBill.set("bizdate", bizDate);
        targetBill.set("businessdate", businessdate);
        targetBill.set("startinstdate", batchIntEntry.getDate("startdate"));
        targetBill.set("endinstdate", batchIntEntry.getDate("enddate"));
        targetBill.set("predictinstamt", batchIntEntry.getBigDecimal("interestamt"));
        targetBill.set("actualinstamt", batchIntEntry.getBigDecimal("actualinstamt"));
        // The entry's company is written to the bill's org field.
        targetBill.set("org", batchIntEntry.getDynamicObject("company"));
        // Payee fields are copied only for bond loans, judged by the pushed bill's own loantype.
        if (LoanTypeEnum.isBond(targetBill.getString("loantype"))) {
            QFilter qFilter = new QFilter("id", "=", batchIntEntry.getLong("payee"));
            // Loads the supplier by the entry's payee id, since the bill's payee is set as a
            // supplier object; no match gives whatever the cached load returns for an empty
            // result.
            DynamicObject supplierDy = TmcDataServiceHelper.loadSingleFromCache("bd_supplier", "id, name", qFilter.toArray());
            targetBill.set("payeetype", batchIntEntry.getString("payeetype"));
            targetBill.set("payee", supplierDy);
            targetBill.set("payeetext", batchIntEntry.getString("payeetext"));
            targetBill.set("payeebank", batchIntEntry.getDynamicObject("payeebank"));
            targetBill.set("payeeaccttext", batchIntEntry.getString("payeeaccttext"));
        }
        // The entry field e_isrelcash maps to isrelcash on the bill.
        targetBill.set("isrelcash", batchIntEntry.getString("e_isrelcash"));
        // calcoverint is copied only when both the bill and the entry define it, so entities
        // without the field are skipped.
        if (targetBill.containsProperty("calcoverint") && batchIntEntry.containsProperty("calcoverint")) {
            targetBill.set("calcoverint", batchIntEntry.getString("calcoverint"));
        }
        targetBill.set("convertrate", batchIntEntry.getBigDecimal("convertrate"));
        targetBill.set("convertintamt", batchIntEntry.getBigDecimal("convertintamt"));
        targetBill.set("loancurrency", batchIntEntry.getDynamicObject("loancurrency"));
        targetBill.set("currency", batchIntEntry.getDynamicObject("currency"));
        // The actual and predicted annual rates are copied under the same rule: both objects must
        // define the property.
        if(targetBill.containsProperty("intyearrate") && batchIntEntry.containsProperty("intyearrate")){
            targetBill.set("intyearrate", batchIntEntry.getBigDecimal("intyearrate"));
        }
        if(targetBill.containsProperty("preintyearrate") && batchIntEntry.containsProperty("preintyearrate")){
            targetBill.set("preintyearrate", batchIntEntry.getBigDecimal("preintyearrate"));
        }
    }

    /**
     * 放款计息复制到利息单
     *
     * @param targetBill    利息单
     */
    private void setSlBankInterestEntry(DynamicObject targetBill, DynamicObjectCollection loanSlEntrys) {
        DynamicObjectCollection interestSlBankEntrys = targetBill.getDynamicObjectCollection("slentryentity");
        // 不存在放款计息，不需要复制到利息单
        if (EmptyUtil.isEmpty(interestSlBankEntrys) || EmptyUtil.isEmpty(loanSlEntrys)) {
            return;
        }
        long loanBillId = targetBill.getLong("sourcebillid");
        // 源单id为空时，从放款计息中获取对应的借款单id
        if (EmptyUtil.isEmpty(loanBillId)) {
            loanBillId = interestSlBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")))
                    .map(o -> o.getDynamicObject("s_loanbillno").getLong("id")).findFirst().orElse(0L);
        }
        // 过滤出放款单对应的计息
        List<DynamicObject> slLoanBankEntryList = loanSlEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))).collect(Collectors.toList());
        Map<Long, Pair<BigDecimal, BigDecimal>> loanBankEntryMap = new HashMap<>(interestSlBankEntrys.size());
        for (DynamicObject loanSlEntry : slLoanBankEntryList) {
            long billId = loanSlEntry.getDynamicObject("s_loanbillno").getLong("id");
            // Keeps only batch rows of the same loan bill, keyed by bank id; a later row for the
            // same bank replaces an earlier one.
            if (billId == loanBillId) {
                loanBankEntryMap.put(loanSlEntry.getDynamicObject("s_bank").getLong("id"), Pair.of(loanSlEntry.getBigDecimal("s_repayinst"), loanSlEntry.getBigDecimal("s_convertintamt")));
            }
        }
        for (DynamicObject interestSlBankEntry : interestSlBankEntrys) {
            DynamicObject bank = interestSlBankEntry.getDynamicObject("s_bank");
            // Interest rows without a bank are left unchanged.
            if (EmptyUtil.isEmpty(bank)) {
                continue;
            }
            // Banks with no matching batch row get zero for both amounts. For example, batch rows
            // {loan 7, bank A, 100, 700} and target rows bank A and bank B give A 100/700 and B
            // 0/0.
            Pair<BigDecimal, BigDecimal> bankAmountMap = loanBankEntryMap.getOrDefault(bank.getLong("id"), Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
            interestSlBankEntry.set("s_repayinst", bankAmountMap.getLeft());
            interestSlBankEntry.set("s_convertintamt", bankAmountMap.getRight());
        }
    }
}
