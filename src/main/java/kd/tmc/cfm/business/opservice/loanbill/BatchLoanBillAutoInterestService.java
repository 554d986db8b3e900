/*
 * Builds automatic interest-payment batch bills from loan bills, one bill per eligible loan bill,
 * and runs them through save and, if asked, submit and audit. process reads the loan bill fields
 * listed in getSelector. It skips bills whose repayment way is in a fixed set and chooses the cfm
 * or ifm batch entity from the data source. It fills a single entry from the earliest unpaid
 * interest plan row through getIntBillExtInfo, getActualInstAmt and getPayIntAccount. When submit
 * or audit is requested, the saved ids are kept in batchBillIds, which handlerException later uses
 * to unsubmit and delete bills still in save or submit status.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BatchLoanBillAutoInterestService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BatchLoanBillAutoInterestService.class);
    /**
     * Keys are batch interest entity names and values are the primary keys of bills that process
     * saved. It is filled only when interestbillstatus is submit or audit, and handlerException
     * reads it. As an instance field, it keeps ids from every process call made on the same
     * service instance.
     */
    protected Map<String, List<Object>> batchBillIds = new HashMap<>();

    @Override
    public List<String> getSelector() {
        // Adds every loan bill field that process and the private helpers below read, including
        // the syndicate rows (e_ prefix) and the interest plan rows with their sub-entry fields.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("org");
        selector.add("textdebtor");
        selector.add("creditorg");
        selector.add("textcreditor");
        selector.add("billno");
        selector.add("currency");
        selector.add("loancontractbill");
        selector.add("endinstdate");
        selector.add("startintdate");
        selector.add("notrepayamount");
        selector.add("lastrepaydate");
        selector.add("loantype");
        selector.add("datasource");
        selector.add("accountbank");
        selector.add("lendernature");
        selector.add("creditortype");
        selector.add("loaneracctbank");
        selector.add("repayacctbank");
        selector.add("repaymentway");
        selector.add("banksyndicate_entry");
        selector.add("e_bankrole");
        selector.add("e_bank");
        selector.add("e_shareamount");
        selector.add("interest_entry");
        selector.add("interestcalamount");
        selector.add("intstate");
        selector.add("intaccount");
        selector.add("intstartdate");
        selector.add("intenddate");
        selector.add("interesdate");
        selector.add("intereststartdate");
        selector.add("interestenddate");
        selector.add("interestdate");
        selector.add("interestbalance");
        selector.add("benchmarkint");
        selector.add("floatrate");
        selector.add("floatint");
        selector.add("interestrate");
        selector.add("interestamount");
        selector.add("interestdays");
        selector.add("intway");
        return selector;
    }


    public void process(DynamicObject[] dataEntities) throws KDException {
        // Sets how far the new bills go: any value other than submit or audit stops after save,
        // and audit runs only after a successful submit.
        String interestBillStatus = this.operationVariable.get("interestbillstatus");
        logger.info("状态:interestBillStatus=" + interestBillStatus);
        String autoPrePayInt = this.operationVariable.get("auto");
        logger.info("自动付息:autoPre=" + autoPrePayInt);
        List<DynamicObject> batchAutoIntObjList = new ArrayList<>(dataEntities.length);
        // Loan bills whose repaymentway is one of these five values get no batch interest bill at
        // all.
        Set<String> repayWays = new HashSet<>(Arrays.asList(RepaymentWayEnum.bqhblsbq.getValue(),
                RepaymentWayEnum.dqhblsbq.getValue(), RepaymentWayEnum.debj.getValue(),
                RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.dbdx.getValue()));
        for (DynamicObject data : dataEntities) {
            String repaymentWay = data.getString("repaymentway");
            if (!repayWays.contains(repaymentWay)) {
                // The entity chosen here also groups the bills later, so bills with an ifm data
                // source are saved separately from cfm ones.
                String entity = "cfm_intbill_batch_loan";
                if (DataSourceEnum.isIfm(data.getString("datasource"))) {
                    entity = "ifm_intbill_batch_loan";
                }
                DynamicObject batchAutoIntObj = BusinessDataServiceHelper.newDynamicObject(entity);
                // The main org field is resolved per loan bill by BatchIntBillHelper. Its primary
                // key drives the code rule numbering, and the same org object becomes the batch
                // bill's org.
                String mainOrgField = BatchIntBillHelper.getMainOrgFeild(data);
                String codeNumber = CodeRuleServiceHelper.getNumber(entity, batchAutoIntObj, data.getDynamicObject(mainOrgField).getPkValue().toString());
                batchAutoIntObj.set("billno", codeNumber);
                batchAutoIntObj.set("creator", RequestContext.get().getCurrUserId());
                batchAutoIntObj.set("createtime", new Date());
                batchAutoIntObj.set("bizdate", DateUtils.getCurrentDate());
                batchAutoIntObj.set("businessdate", DateUtils.getCurrentDate());
                // Every new bill starts in save status, and the operations run at the end of
                // process move it on.
                batchAutoIntObj.set("billstatus", BillStatusEnum.SAVE.getValue());
                batchAutoIntObj.set("org", data.getDynamicObject(mainOrgField));
                batchAutoIntObj.set("biztype", BillTypeEnum.LOAN.getValue());
                // The invest flag is computed once per loan bill and used for both the data source
                // and the pay account.
                boolean isInvestType = isInvestType(data);
                String dataSource = getDataSource(data, isInvestType);
                String loanType = data.getString("loantype");
                batchAutoIntObj.set("loantype", loanType);
                batchAutoIntObj.set("datasource", dataSource);
                batchAutoIntObj.set("interesttype", "loan");
                // For ifm bills the settle center is loaded separately from ifm_loanbill by id,
                // and interesttype changes from loan to fx.
                if (DataSourceEnum.isIfm(data.getString("datasource"))) {
                    DynamicObject loanBill = TmcDataServiceHelper.loadSingle("ifm_loanbill",
                            "id, settlecenter", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});
                    batchAutoIntObj.set("settlecenter", loanBill.get("settlecenter"));
                    batchAutoIntObj.set("interesttype", "fx");
                }
                batchAutoIntObj.set("comment", "auto");
                batchAutoIntObj.set("isauto", true);
                // Each batch bill carries exactly one entry, which stands for this loan bill.
                DynamicObjectCollection entryList = batchAutoIntObj.getDynamicObjectCollection("entry");
                DynamicObject entry = entryList.addNew();
                setEntryValueByLoanBill(entry, data);
                // getIntBillExtInfo returns null when there is no unpaid plan row with a positive
                // amount, when that row pays principal and interest together, or when it has no
                // sub-entries. In those cases the bill is never added to the list, so it is not
                // saved.
                IntBillExtInfo intBill = getIntBillExtInfo(data);
                if (!EmptyUtil.isEmpty(intBill) && intBill != null) {
                    // Predicted and actual amounts can differ: the predicted amount is the sum of
                    // sub-entry interest, while the actual amount is the plan row's
                    // interestcalamount.
                    BigDecimal actualInstAmt = getActualInstAmt(intBill, data);
                    entry.set("startdate", intBill.getBeginDate());
                    entry.set("enddate", intBill.getEndDate());
                    entry.set("interestamt", intBill.getAmount());
                    entry.set("actualinstamt", actualInstAmt);
                    // With a conversion rate of one, the converted interest equals the actual
                    // interest.
                    entry.set("convertintamt", actualInstAmt);
                    entry.set("convertrate", BigDecimal.ONE);
                    entry.set("intdetail", intBill);
                    entry.set("intdetail_tag", SerializationUtils.toJsonString(intBill));
                    List<IntBillDetailExtInfo> details = intBill.getExtDetails();
                    // Rate and principal come from the first detail only. The list is never empty
                    // here, because getIntBillExtInfo builds an info object only when sub-entries
                    // exist.
                    entry.set("rate", details.get(0).getRate());
                    entry.set("principle", details.get(0).getPrinciple());
                    entry.set("intyearrate", intBill.calcIntYearRate(actualInstAmt));
                    entry.set("preintyearrate", intBill.calcIntYearRate(actualInstAmt));
                    entry.set("payintdate", intBill.getBizDate());
                    // Interest days are the sum over all details; for example, details of 31 and
                    // 30 days give 61.
                    int days = details.stream().mapToInt(IntBillDetailInfo::getDays).sum();
                    entry.set("intdays", days);
                    DynamicObject bankAcct = getPayIntAccount(data, isInvestType);
                    entry.set("accountbank", bankAcct);
                    entry.set("loancontractbillno", data.getDynamicObject("loancontractbill").getString("number"));
                    entry.set("contractnum", data.getDynamicObject("loancontractbill").getString("contractno"));
                    entry.set("inttype", SettleTypeEnum.JX.getValue());
                    // The syndicate split uses the actual amount, not the predicted one.
                    setSlInterestEntry(data, batchAutoIntObj, actualInstAmt);
                    batchAutoIntObjList.add(batchAutoIntObj);
                }
            }
        }
        // 按批量付息单实体分别保存、提交、审核
        for (Map.Entry<String, List<DynamicObject>> entityBatch : batchAutoIntObjList.stream().collect(Collectors.groupingBy(o -> o.getDataEntityType().getName())).entrySet()) {
            String entity = entityBatch.getKey();
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", entity, entityBatch.getValue().toArray(new DynamicObject[0]), OperateOption.create(), true);
            // A failed save only logs its first error, and the steps below go on with whatever
            // primary keys did save.
            if (!operationResult.isSuccess() && EmptyUtil.isNoEmpty(operationResult.getAllErrorInfo())) {
                OperateErrorInfo operateErrorInfo = operationResult.getAllErrorInfo().get(0);
                logger.info("BatchLoanBillAutoInterestService save error >> " + operateErrorInfo.getMessage());
            }
            if ("submit".equals(interestBillStatus) || "audit".equals(interestBillStatus)) {
                // Ids are recorded before submit so that handlerException can still roll back
                // bills that saved but failed later.
                batchBillIds.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(operationResult.getSuccessPkIds());
                OperateOption operateOption = OperateOption.create();
                // Both variables are passed to submit and, through the same option object, to
                // audit.
                operateOption.setVariableValue("auto", "true");
                operateOption.setVariableValue("WF", "TRUE");
                OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entity, operationResult.getSuccessPkIds().toArray(), operateOption, true);
                // Audit receives only the keys that submit reported as successful.
                if ("audit".equals(interestBillStatus) && submitResult.isSuccess()) {
                    TmcOperateServiceHelper.execOperate("audit", entity, submitResult.getSuccessPkIds().toArray(), operateOption, true);
                }
            }

        }
    }

    /**
     * Uses the same selection as getIntBillExtInfo: rows with positive interestcalamount and
     * intstate 0, taking the one with the earliest interesdate, and returns its interestcalamount.
     * For example, with unpaid rows of 500 and 480 where the 500 row is due first, the result is
     * 500. If no row qualifies, the predicted amount of intBill is returned unchanged.
     */
    private BigDecimal getActualInstAmt(IntBillExtInfo intBill, DynamicObject loanBill) {
        BigDecimal actualInstAmt = intBill.getAmount();
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (intPlanEntrys.size() > 0) {
            List<DynamicObject> intPlans = intPlanEntrys.stream().filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("intstate") == 0).collect(Collectors.toList());
            if (intPlans.size() > 0) {
                DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c -> c.getDate("interesdate"))).orElseGet(null);
                if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                    actualInstAmt = intPlanEntry.getBigDecimal("interestcalamount");
                }
            }
        }
        return actualInstAmt;
    }

    /**
     * Applies only to bank syndicate loans. It copies each syndicate member row into slentryentity
     * with the loan currency for both loan and interest, then passes intAmount to
     * BatchIntBillHelper.setSlBankEntryAmount to fill s_repayinst across those rows.
     */
    private void setSlInterestEntry(DynamicObject data, DynamicObject batchAutoIntObj, BigDecimal intAmount) {
        if (!LoanTypeEnum.isBanksLoan(data.getString("loantype"))) {
            return;
        }
        DynamicObjectCollection interestSlEntrys = batchAutoIntObj.getDynamicObjectCollection("slentryentity");
        DynamicObjectCollection slEntrys = data.getDynamicObjectCollection("banksyndicate_entry");
        DynamicObject currency = data.getDynamicObject("currency");
        for (DynamicObject slEntry : slEntrys) {
            DynamicObject entry = interestSlEntrys.addNew();
            // s_loanbillno is given the loan bill's id, not its billno string.
            entry.set("s_loanbillno", data.getLong("id"));
            entry.set("s_bankrole", slEntry.getString("e_bankrole"));
            entry.set("s_bank", slEntry.getDynamicObject("e_bank"));
            entry.set("s_loancurrency", currency);
            entry.set("s_loanamount", slEntry.getBigDecimal("e_shareamount"));
            entry.set("s_instcurrency", currency);
        }
        BatchIntBillHelper.setSlBankEntryAmount(interestSlEntrys, intAmount, "s_repayinst", currency, true);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        for (Map.Entry<String, List<Object>> entityBillIds : batchBillIds.entrySet()) {
            String entity = entityBillIds.getKey();
            QFilter filter = new QFilter("id", "in", entityBillIds.getValue())
                    .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(),BillStatusEnum.SAVE.getValue()});
            DynamicObjectCollection batchBills = QueryServiceHelper.query(entity,"id,billstatus", filter.toArray());
            Object[] submitIds = batchBills.stream().filter(v-> BillStatusEnum.isSubmit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(submitIds)) TmcOperateServiceHelper.execOperate("unsubmit", entity, submitIds, OperateOption.create(), true);
            Object[] ids = batchBills.stream().map(v -> v.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(ids)) TmcOperateServiceHelper.execOperate("delete",entity,ids, OperateOption.create(), true);
        }
    }

    /**
     * With an invest data source, an in-group lender counts as invest only when the loan bill
     * entity is cim_invest_loanbill, and any other lender nature always counts. With a cfm data
     * source, only linked or entrusted loans with an in-group lender can count, again only when
     * the entity is cim_invest_loanbill. Any other data source gives false.
     */
    private boolean isInvestType(DynamicObject loanBill) {
        boolean isInvest = false;
        String dataSource = loanBill.getString("datasource");
        if (DataSourceEnum.isInvest(dataSource)) {
            String lenderNature = loanBill.getString("lendernature");
            if (LenderNatureEnum.INGROUP.getValue().equals(lenderNature)) {
                isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
            } else {
                isInvest = true;
            }
        } else if (DataSourceEnum.isCfm(dataSource)) {
            String loanType = loanBill.getString("loantype");
            String lenderNature = loanBill.getString("lendernature");
            if ((LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType)) && LenderNatureEnum.INGROUP.getValue().equals(lenderNature)) {
                isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
            }
        }
        return isInvest;
    }

    /**
     * Invest type forces the invest value. Otherwise an invest source is mapped to cfm and any
     * other source is kept. For example, an invest-source, in-group bill from an entity other than
     * cim_invest_loanbill gets cfm.
     */
    private String getDataSource(DynamicObject loanBill, boolean isInvestType) {
        String dataSource = loanBill.getString("datasource");
        if (isInvestType) {
            dataSource = DataSourceEnum.INVEST.getValue();
        } else {
            dataSource = DataSourceEnum.isInvest(dataSource) ? DataSourceEnum.CFM.getValue() : dataSource;
        }
        return dataSource;
    }

    /**
     * Copies the loan bill's identity fields onto the entry; both currency and loancurrency take
     * the loan bill's currency.
     */
    private void setEntryValueByLoanBill(DynamicObject entry, DynamicObject loanBill) {
        entry.set("loanbillid", loanBill.getPkValue());
        entry.set("company", loanBill.getDynamicObject("org"));
        entry.set("textdebtor", loanBill.getString("textdebtor"));
        entry.set("loanbillno", loanBill.getString("billno"));
        entry.set("creditorg", loanBill.getDynamicObject("creditorg"));
        entry.set("textcreditor", loanBill.getString("textcreditor"));
        entry.set("currency", loanBill.getDynamicObject("currency"));
        entry.set("loancurrency", loanBill.getDynamicObject("currency"));
    }

    /**
     * Picks the same plan row as getActualInstAmt: positive interestcalamount, intstate 0,
     * earliest interesdate. It returns null when no row qualifies, when the row's intway is
     * principal-and-interest together, or when the row has no sub-entries. Otherwise the row's
     * start, end and interest dates and the summed sub-entry amounts go on the info object, with
     * one detail for each sub-entry.
     */
    private IntBillExtInfo getIntBillExtInfo(DynamicObject loanBill) {
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (intPlanEntrys.size() > 0) {
            List<DynamicObject> intPlans = intPlanEntrys.stream().filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("intstate") == 0).collect(Collectors.toList());
            if (intPlans.size() == 0) {
                return null;
            }
            DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c -> c.getDate("interesdate"))).orElseGet(null);
            if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                if (InterestbillctgEnum.isPayprinandinte(intPlanEntry.getString("intway"))) {
                    return null;
                }
                DynamicObjectCollection interestSubEntrys = intPlanEntry.getDynamicObjectCollection("interest_subentry");
                logger.info("fillIntDetail  interestSubEntrys: " + interestSubEntrys.toString());
                if (interestSubEntrys.size() > 0) {
                    IntBillExtInfo extInfo = new IntBillExtInfo();
                    extInfo.setBeginDate(intPlanEntry.getDate("intstartdate"));
                    extInfo.setEndDate(intPlanEntry.getDate("intenddate"));
                    extInfo.setBizDate(intPlanEntry.getDate("interesdate"));
                    // The predicted amount is the sum of interestamount over all sub-entries, and
                    // an empty reduction gives zero.
                    BigDecimal predictInstAmt =interestSubEntrys.stream().map(e -> e.getBigDecimal("interestamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    extInfo.setAmount(predictInstAmt);
                    BigDecimal floatInt =interestSubEntrys.stream().map(e -> e.getBigDecimal("floatint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal benchmarkInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("benchmarkint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // When the benchmark sums to zero, it is rebuilt as the sum of interestamount
                    // minus floatint per sub-entry. For example, rows of 100/20 and 50/10 give
                    // 120.
                    if(benchmarkInt.compareTo(BigDecimal.ZERO) == 0) {
                        benchmarkInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("interestamount").subtract( e.getBigDecimal("floatint"))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }
                    extInfo.setFloatInt(floatInt);
                    extInfo.setBenchmarkInt(benchmarkInt);
                    List<IntBillDetailExtInfo> extDetails = new ArrayList<>(interestSubEntrys.size());
                    for (DynamicObject entry : interestSubEntrys) {
                        IntBillDetailExtInfo extDetail = new IntBillDetailExtInfo();
                        extDetail.setBeginDate(entry.getDate("intereststartdate"));
                        extDetail.setEndDate(entry.getDate("interestenddate"));
                        // Detail days are read from interestdate, while the basis day count comes
                        // from interestdays further down.
                        extDetail.setDays(entry.getInt("interestdate"));
                        extDetail.setPrinciple(entry.getBigDecimal("interestbalance"));
                        extDetail.setBenchmarkInt(entry.getBigDecimal("benchmarkint"));
                        extDetail.setFloatRate(entry.getBigDecimal("floatrate"));
                        extDetail.setFloatInt(entry.getBigDecimal("floatint"));
                        extDetail.setRate(entry.getBigDecimal("interestrate"));
                        extDetail.setAmount(entry.getBigDecimal("interestamount"));
                        extDetail.setBasisDay(entry.getInt("interestdays"));
                        extDetails.add(extDetail);
                    }
                    extInfo.setExtDetails(extDetails);
                    logger.info("fillIntDetail  extInfo: " + extInfo.toString());
                    return extInfo;
                }
            }
        }
        return null;
    }

    /**
     * Each later check overrides the earlier ones. It starts with accountbank, then takes
     * intaccount of the first intstate 0 plan row in entry order (even if that field is empty),
     * then loaneracctbank for invest types, and finally repayacctbank for ifm bills, which wins
     * over all others. Unlike the other helpers, the plan row here is not filtered by amount or
     * ordered by date.
     */
    private DynamicObject getPayIntAccount(DynamicObject loanBill, boolean isInvestType) {
        DynamicObject accountbank = loanBill.getDynamicObject("accountbank");
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        DynamicObject intPlan = intPlanEntrys.stream().filter(r -> r.getInt("intstate") == 0).findFirst().orElse(null);
        if (intPlan != null) {
            accountbank = intPlan.getDynamicObject("intaccount");
        }
        if (isInvestType) {
            accountbank = loanBill.getDynamicObject("loaneracctbank");
        }
        if (DataSourceEnum.isIfm(loanBill.getString("datasource"))) {
            accountbank = loanBill.getDynamicObject("repayacctbank");
        }
        return accountbank;
    }
}
