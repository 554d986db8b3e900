/*
 * Turns each initialization bill into live contract, loan and extension records. process marks the
 * bill initialized and audited, then calls genContractBill, which builds a contract of the type
 * chosen by getContractEntityName, saves it and records guarantee use. Next, genLoanBills runs the
 * contract's loanbillinitpushandsave operation once per loan entry, and genExtendBill pushes,
 * saves, submits and audits an extension bill when isextend is set. Most values reach these
 * downstream operations as string variables on an OperateOption, with dates formatted by
 * getDatePro. The contract is saved first because its primary key feeds the loan push, the
 * extension push and the write-back query; the initialization bills themselves are saved only
 * after the whole batch succeeds.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractExtendStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.OverRateTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.EntityPropertyHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存量授信服务<br>
 * 1.生成合同<br>
 * 2.生成提款<br>
 * 3.生成展期<br>
 * 4.调用统一的回写方法<br>
 *
 */
public class InitBillendInitService extends AbstractTmcBizOppService {

    /**
     * Logs each step of process at info level and the exception raised while generating an
     * extension bill.
     */
    private static Log logger = LogFactory.getLog(InitBillendInitService.class);

    @Override
    public List<String> getSelector() {
        // Extends the base selector with every ifm_initbill property and every loanentry entry
        // property taken from cfm_initbill, plus the sub-entry and detail fields listed below, so
        // the fields read later in this class are loaded on the entities handed to process.
        List<String> sic = super.getSelector();
        sic.addAll(EntityPropertyHelper.getPropertys("ifm_initbill"));
        // The loanentry entry properties are always taken from the cfm_initbill definition,
        // whichever initialization entity is actually being processed.
        sic.add("loanentry");
        sic.addAll(EntityPropertyHelper.getEntryPropertys("cfm_initbill", "loanentry"));
        // Repayment plan sub-entry; genLoanBills turns its three fields into RepayPlanBean
        // objects.
        sic.add("repaysubentry");
        sic.add("exrepaymentdate");
        sic.add("exdrawamount");
        sic.add("repaymentdesc");
        // Confirmation, source and registering-org fields; genContractBill copies datasource and
        // registorg onto the contract, and genLoanBills passes datasource as an operation
        // variable.
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("textdebtor");
        sic.add("datasource");
        sic.add("registorg");
        // 合同的费用明细
        sic.add("feedetail");
        // Each of these header fee fields is copied one-for-one into the contract's fee rows by
        // dealContractFeeBill.
        sic.add("feescheme");
        sic.add("feetype");
        sic.add("feecurrency");
        sic.add("feeamt");
        sic.add("feepaydate");
        sic.add("feerate");
        sic.add("feesettletype");
        sic.add("feeacctbank");
        sic.add("feeoppunittype");
        sic.add("feeoppunit");
        sic.add("feeoppunittext");
        sic.add("feeoppacctbank");
        sic.add("feeoppbebank");
        sic.add("feesource");
        sic.add("feeissettle");
        sic.add("feeremark");
        sic.add("excrate");
        // 提款的费用明细
        sic.add("loan_feedetail");
        // Loan fee fields are not copied individually: dealLoanFeeEntry serializes whole
        // loan_feedetail rows, so every field listed here travels inside that serialized string.
        sic.add("lfeescheme");
        sic.add("lfeetype");
        sic.add("lfeecurrency");
        sic.add("lfeeamt");
        sic.add("lfeepaydate");
        sic.add("lfeerate");
        sic.add("lfeesettletype");
        sic.add("lfeeacctbank");
        sic.add("lfeeoppunittype");
        sic.add("lfeeoppunit");
        sic.add("lfeeoppunittext");
        sic.add("lfeeoppacctbank");
        sic.add("lfeeoppbebank");
        sic.add("lfeesource");
        sic.add("lfeeissettle");
        sic.add("lfeeremark");
        sic.add("lexcrate");
        //合同辛迪加信息
        sic.add("banksyndicate_entry");
        // Syndicate fields serve two readers: dealContractBizInfo copies them to the contract, and
        // setContractGmEntry builds its share-amount map from e_bankrole, e_bank and
        // e_shareamount.
        sic.add("e_bankrole");
        sic.add("e_bank");
        sic.add("e_shareamount");
        sic.add("e_bankdescription");
        sic.add("e_creditlimit");
        // bankentryid becomes the primary key of the matching syndicate row on the contract.
        sic.add("bankentryid");
        //合同项目信息
        sic.add("project_entry");
        // Project, trade-finance and supply-chain fields are copied row by row by
        // dealContractBizInfo.
        sic.add("e_project");
        sic.add("e_projdescription");
        //合同贸易融资信息
        sic.add("tradefin_entry");
        sic.add("e_tf_relationtype");
        sic.add("e_tf_relatebillno");
        sic.add("e_tf_beneficiary");
        sic.add("e_tf_expiredate");
        sic.add("e_tf_description");
        sic.add("e_tf_unpaidamount");
        sic.add("e_tf_currency");
        sic.add("e_tf_letter");
        sic.add("e_tf_relatebillid");
        //合同供应链融资信息
        sic.add("supplychainfin_entry");
        sic.add("e_sc_coreenterprise");
        sic.add("e_sc_relationtype");
        sic.add("e_sc_orderno");
        sic.add("e_sc_executedate");
        sic.add("e_sc_description");
        return sic;
    }

    /**
     * Works on each bill in turn, in a fixed order: contract, then loans, then extension, then
     * write-back. Each later step needs the contract's saved primary key.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            // 修改初始化单据的状态
            initBill.set("initstatus", InitStatusEnum.INITED.getValue());
            initBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            logger.info(" 1: 生成合同并且保存入库.");
            // The contract is saved inside genContractBill, so it already has its final id before
            // any loan or extension is pushed from it.
            DynamicObject contractBill = genContractBill(initBill);
            logger.info(" 2: 生成提款.");
            DynamicObjectCollection loans = initBill.getDynamicObjectCollection("loanentry");
            // With no loan entries, no loan bills and no write-back are produced, and
            // dealContractSumAmt has already left the contract in REGISTERED status.
            if (!EmptyUtil.isEmpty(loans)) {
                genLoanBills(initBill, contractBill, loans);
            }
            // Internal finance bills (ifm_initbill) never get an extension bill; for other types,
            // genExtendBill itself returns early unless isextend is set.
            if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                logger.info("3: 生成展期.");
                genExtendBill(initBill, contractBill, loans);
            }
            // Write-back runs only after all loan bills for this contract have been created, so
            // the query inside it can find them.
            if (!EmptyUtil.isEmpty(loans)) {
                logger.info("4. 调用统一的writeBack方法.");
                writeBack(contractBill);
            }
        }
        // One save covers the whole batch. An exception in any step above leaves this method
        // before it is reached, so no bill in the batch is marked initialized here.
        SaveServiceHelper.save(dataEntities);
    }

    private void writeBack(DynamicObject contractBill) {
        // Selects the audited loan bills generated from this contract whose drawtype is DRAWED or
        // PARTPAYMENT, then runs the shared REPAYMENT write-back on them.
        Long contractId = (Long) contractBill.getPkValue();
        QFilter contractFilter = new QFilter("sourcebillid", "=", contractId);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter drawStatusFilter = new QFilter("drawtype", "in", new String[] { DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue() });

        // The contract id is matched against the loan bills' sourcebillid, which is how loans
        // pushed by genLoanBills point back to their contract.
        List<Object> loanBillIds = QueryServiceHelper
                .queryPrimaryKeys("cfm_loanbill", new QFilter[] { contractFilter, statusFilter, drawStatusFilter }, null, -1);
        // When no loan bill matches all three filters, nothing is written back.
        if (EmptyUtil.isNoEmpty(loanBillIds)) {
            // Primary keys come back as Object and are cast to Long before being passed on.
            LoanWriteBackHelper
                    .writeBack(loanBillIds.stream().map(d -> (Long) d).collect(Collectors.toList()), LoanWBTypeEnum.REPAYMENT);
        }
    }

    private void genExtendBill(DynamicObject initBill, DynamicObject contractBill, DynamicObjectCollection loans) {
        // A bill without the isextend flag produces no extension bill.
        if (!initBill.getBoolean("isextend")) {
            return;
        }
        // Investment bills push to cim_invest_extendbill; every other type pushes to
        // cfm_contractextendbill.
        String entityName = initBill.getDataEntityType().getName();
        String extendBill = "cfm_contractextendbill";
        if ("cim_invest_initbill".equals(entityName)) {
            extendBill = "cim_invest_extendbill";
        }
        // Push works from the contract saved in genContractBill, which already carries its final
        // id.
        DynamicObject[] extendBills = TmcBotpHelper.push(contractBill, extendBill);
        OperateOption option = OperateOption.create();
        // The renewal data goes to the save operation as string variables rather than fields on
        // the pushed bills. Dates are yyyyMMdd or empty, and a null renewal rate becomes the text
        // "null" through String.valueOf.
        option.setVariableValue("byInit", "true");
        option.setVariableValue("contractId", contractBill.getPkValue().toString());
        option.setVariableValue("protocolno", initBill.getString("protocolno"));
        option.setVariableValue("renewaldate", getDatePro(initBill, "renewaldate"));
        option.setVariableValue("renewalexpiredate", getDatePro(initBill, "renewalexpiredate"));
        option.setVariableValue("renewalinteresttype", initBill.getString("renewalinteresttype"));
        option.setVariableValue("renewalinterestrate", String.valueOf(initBill.getBigDecimal("renewalinterestrate")));
        option.setVariableValue("initid", String.valueOf(initBill.getPkValue()));
        // Floating-rate details are passed only for a FLOAT renewal interest type. Cycle type and
        // cycle are added only when the adjust style is CYCLE.
        if (InterestTypeEnum.FLOAT.getValue().equals(initBill.getString("renewalinteresttype"))) {
            // 基准利率
            option.setVariableValue("exreferencerate",
                    String.valueOf(initBill.getDynamicObject("exreferencerate").getPkValue()));
            // 扩展利差符号
            option.setVariableValue("exratesign", String.valueOf(initBill.getString("exratesign")));
            // 扩展利率浮点
            option.setVariableValue("exratefloatpoint", String.valueOf(initBill.get("exratefloatpoint")));
            option.setVariableValue("exrateadjuststyle", String.valueOf(initBill.getString("exrateadjuststyle")));
            if (RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.getString("exrateadjuststyle"))) {
                option.setVariableValue("exrateadjustcycletype",
                        String.valueOf(initBill.get("exrateadjustcycletype")));
                option.setVariableValue("exrateadjustcycle", String.valueOf(initBill.get("exrateadjustcycle")));
            }
        }
        // Save, submit and audit run in sequence. Each step acts only on the ids the previous step
        // reported as successful, and an empty success list stops the chain with the first message
        // of the first validation error.
        try {
            OperationResult operationResult = TmcOperateServiceHelper
                    .execOperate("save", extendBill, extendBills, option);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";",
                        operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
                                .getMessage()));
            }
            // Only the ids of saved extension bills go on to submit.
            Object[] extendIds = operationResult.getSuccessPkIds().toArray();
            // 下推之后去提交、审核生成的展期单
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("WF", "TRUE");
            operationResult = TmcOperateServiceHelper.execOperate("submit", extendBill, extendIds, operateOption);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";",
                        operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
                                .getMessage()));
            }
            // The ids that survived submit are the ones audited.
            extendIds = operationResult.getSuccessPkIds().toArray();
            // Audit gets a fresh option, so none of the initialization variables set for save
            // reach it.
            operationResult = TmcOperateServiceHelper.execOperate("audit", extendBill, extendIds, OperateOption.create());
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";",
                        operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
                                .getMessage()));
            }
        } catch (Exception e) {
            // The error is logged and rethrown unchanged, so process stops and the batch save is
            // skipped.
            logger.error("生成展期单据出现异常：", e);
            throw e;
        }
    }

    private void genLoanBills(DynamicObject initBill, DynamicObject contractBill, DynamicObjectCollection loans) {
        // Each loan entry gets its own option and its own operation call; nothing in the option is
        // shared between iterations.
        for (DynamicObject loan : loans) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("byInit", "true");
            // The loan bill id and number come from the entry, so the generated loan bill can
            // reuse them. The same pair is also placed in the app cache below.
            option.setVariableValue("loanbillid", String.valueOf(loan.getLong("loanbillid")));
            option.setVariableValue("loanbillno", loan.getString("loanbillno"));
            option.setVariableValue("datasource", initBill.getString("datasource"));
            option.setVariableValue("drawamount", String.valueOf(loan.getBigDecimal("drawamount")));
            option.setVariableValue("loaddate", getDatePro(loan, "loaddate"));
            option.setVariableValue("receivedate", getDatePro(loan, "receivedate"));
            option.setVariableValue("startinstdate", getDatePro(loan, "startinstdate"));
            option.setVariableValue("loanterm", loan.getString("loanterm"));
            option.setVariableValue("expiredate", getDatePro(loan, "expiredate"));
            option.setVariableValue("loanrate", String.valueOf(loan.getBigDecimal("loanrate")));
            // loadacctbank is required on every loan entry, because its primary key is read
            // directly.
            option.setVariableValue("loadacctbank", loan.getDynamicObject("loadacctbank").getPkValue().toString());
            // Credit amount is passed only for non-internal bills. creditlimit is optional and is
            // passed only when set.
            if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                option.setVariableValue("creditamount", String.valueOf(loan.getBigDecimal("creditamount")));
                DynamicObject creditLimit = loan.getDynamicObject("creditlimit");
                if (creditLimit != null) {
                    option.setVariableValue("creditlimit", creditLimit.getPkValue().toString());
                }
            }
            option.setVariableValue("repayamount", String.valueOf(loan.getBigDecimal("repayamount")));
            option.setVariableValue("repaydate", getDatePro(loan, "repaydate"));
            // 初始化带出其他的已付利息金额和计息止息日
            option.setVariableValue("payinterestamount", String.valueOf(loan.getBigDecimal("payinterestamount")));
            option.setVariableValue("endinstdate", getDatePro(loan, "endinstdate"));
            option.setVariableValue("endpreinstdate", getDatePro(loan, "endpreinstdate"));
            // initid ties the generated loan bill back to this initialization bill.
            option.setVariableValue("initid", String.valueOf(initBill.getPkValue()));
            option.setVariableValue("isunifyloanreturn", String.valueOf(loan.getBoolean("isunifyloanreturn")));
            //利率变动方式为浮动时需要设置参考利率、利差符号、利率浮点
            if (InterestTypeEnum.FLOAT.getValue().equals(contractBill.getString("interesttype"))) {
                option.setVariableValue("interesttype", InterestTypeEnum.FLOAT.getValue());
                option.setVariableValue("referencerate",
                        initBill.getDynamicObject("referencerate").getPkValue().toString());
                option.setVariableValue("loanratesign", String.valueOf(loan.getString("loanratesign")));
                option.setVariableValue("loanratefloatpoint", String.valueOf(loan.get("loanratefloatpoint")));
                // Internal finance bills take the adjust style and cycle from the bill header.
                // Other types take them from each loan entry.
                if ("ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                    option.setVariableValue("loanrateadjuststyle",
                            String.valueOf(initBill.getString("rateadjuststyle")));
                    if (RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.getString("rateadjuststyle"))) {
                        option.setVariableValue("loanrateadjustdate",
                                getDatePro(initBill, "rateadjustdate"));
                        option.setVariableValue("loanrateadjusttype",
                                String.valueOf(initBill.get("rateadjustcycletype")));
                        option.setVariableValue("loanrateadjustcycle",
                                String.valueOf(initBill.get("rateadjustcycle")));
                    }
                } else {
                    option.setVariableValue("loanrateadjuststyle",
                            String.valueOf(loan.getString("loanrateadjuststyle")));
                    if (RateAdjustStyleEnum.CYCLE.getValue().equals(loan.getString("loanrateadjuststyle"))) {
                        option.setVariableValue("loanrateadjustdate",
                                getDatePro(loan, "loanrateadjustdate"));
                        option.setVariableValue("loanrateadjusttype",
                                String.valueOf(loan.get("loanrateadjusttype")));
                        option.setVariableValue("loanrateadjustcycle",
                                String.valueOf(loan.get("loanrateadjustcycle")));
                    }
                }
            }
            // Extension dates come from each loan row, while the renewal rate comes from the bill
            // header and is therefore the same for every loan.
            if (contractBill.getBoolean("isextend")) {
                // 展期日期
                option.setVariableValue("loanexpiredate", getDatePro(loan, "loanexpiredate"));
                // 展期利率调整日期
                option.setVariableValue("extrateajustdate", getDatePro(loan, "extrateajustdate"));
                // 展期利率
                option.setVariableValue("renewalinterestrate", String.valueOf(initBill.getBigDecimal("renewalinterestrate")));
            }
            // 计划还款明细
            DynamicObjectCollection plans = loan.getDynamicObjectCollection("repaysubentry");
            // The repayment plan rows are turned into beans in entry order and passed as one JSON
            // string. A loan without plan rows still sends the serialized empty list.
            List<RepayPlanBean> planList = new ArrayList<>();
            for (DynamicObject plan : plans) {
                RepayPlanBean rp = new RepayPlanBean();
                planList.add(rp);
                rp.setExrepaymentdate(plan.getDate("exrepaymentdate"));
                rp.setExdrawamount(plan.getBigDecimal("exdrawamount"));
                rp.setRepaymentdesc(plan.getString("repaymentdesc"));
            }
            option.setVariableValue("repaysubentry", SerializationUtils.toJsonString(planList));
            // App cache scoped to cfm / initbill / init.
            IAppCache iAppCache = TmcAppCache.get("cfm", "initbill", "init");
            // 增加缓存，放入各个提款单id
            Map<String, String> loanBillInfo = new HashMap<>();
            loanBillInfo.put("loanBillId", String.valueOf(loan.getLong("loanbillid")));
            loanBillInfo.put("loanBillNo", loan.getString("loanbillno"));
            // The key depends only on the contract id, so each loan entry overwrites the previous
            // entry's id and number just before its own operation runs. The timeout argument is 5
            // * 60 = 300.
            iAppCache.put("tmc_cfm_init_loanbill:" + String.valueOf(contractBill.getPkValue()), loanBillInfo, 5 * 60);
            String loanType = initBill.getString("loantype");
            // Fee variables are added only for non-internal bills, matching the contract-level fee
            // handling in genContractBill.
            if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                // 处理费用信息
                dealLoanFeeEntry(loan, loanType, option, initBill);
            }
            // 处理担保使用分录
            InitBillHelper.dealGmSubEntry(loan, initBill, loanType, option);
            // The operation runs on the contract entity, with the contract as its only data
            // entity, and the option tells it which loan to push and save. A result with no
            // successful id stops the whole run with the first validation message.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("loanbillinitpushandsave", getContractEntityName(initBill),
                    new DynamicObject[] { contractBill }, option);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";",
                        operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
                                .getMessage()));
            }
        }

    }

    private DynamicObject genContractBill(DynamicObject initBill) {
        // The new contract is built field by field from the initialization bill, not pushed.
        DynamicObject contractBill = BusinessDataServiceHelper.newDynamicObject(getContractEntityName(initBill));
        // 使用初始化单上的合同id
        contractBill.set("id", initBill.get("loancontractid"));
        // The contract starts out confirmed, audited and executing, confirmed and created by the
        // current user at the current time.
        contractBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        contractBill.set("confirmer", RequestContext.get().getCurrUserId());
        // 创建人、修改人取当前用户
        contractBill.set("creator", RequestContext.get().getCurrUserId());
        contractBill.set("modifier", RequestContext.get().getCurrUserId());
        contractBill.set("confirmtime", DateUtils.getCurrentTime());
        contractBill.set("createtime", DateUtils.getCurrentTime());
        contractBill.set("modifytime", DateUtils.getCurrentTime());
        contractBill.set("datasource", initBill.get("datasource"));
        contractBill.set("registorg", initBill.get("registorg"));
        contractBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        contractBill.set("org", initBill.get("org"));
        // 合同状态
        contractBill.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
        // 计息方式固定按总额计息
        contractBill.set("intcalmethod", IntCalMethodEnum.totalcallint.getValue());
        // Both the interest-payment and the rate-reset adjustment rules are fixed to no_adjust for
        // initialized contracts.
        contractBill.set("payintadjustrule", AdjustMethodEnum.no_adjust.getValue());
        contractBill.set("rateresetadjustrule", AdjustMethodEnum.no_adjust.getValue());
        contractBill.set("loantype", initBill.getString("loantype"));
        contractBill.set("region", initBill.get("region"));
        // 投资初始化单取债务人类型，其他取债权人类型
        if("cim_invest_initbill".equals(initBill.getDataEntityType().getName())){
            contractBill.set("debtortype", initBill.get("debtortype"));
        } else {
            contractBill.set("creditortype", initBill.get("creditortype"));
        }
        // Counterparty, term, amount and account fields are copied unchanged. amount must be set
        // here before dealContractSumAmt reads it back from the contract.
        contractBill.set("textcreditor", initBill.get("textcreditor"));
        contractBill.set("creditor", initBill.get("creditor"));
        contractBill.set("debtor", initBill.get("debtor"));
        //授信方主体
        contractBill.set("creditorg", initBill.get("creditorg"));
        // 客户主体
        contractBill.set("clientorg", initBill.get("clientorg"));
        // 理财产品
        contractBill.set("finproduct", initBill.get("finproduct"));
        // 放款方性质
        contractBill.set("lendernature", initBill.get("lendernature"));
        contractBill.set("textdebtor", initBill.get("textdebtor"));
        contractBill.set("contractno", initBill.get("contractno"));
        contractBill.set("contractname", initBill.get("contractname"));
        // 签约日期
        contractBill.set("bizdate", initBill.get("bizdate"));
        contractBill.set("startdate", initBill.get("startdate"));
        contractBill.set("currency", initBill.get("currency"));
        contractBill.set("amount", initBill.get("amount"));
        contractBill.set("enddate", initBill.get("enddate"));
        contractBill.set("term", initBill.get("term"));
        contractBill.set("accountbank", initBill.get("accountbank"));
        contractBill.set("loaneracctbank", initBill.get("loaneracctbank"));
        contractBill.set("drawway", initBill.get("drawway"));
        contractBill.set("loanuse", initBill.get("loanuse"));
        contractBill.set("guarantee", initBill.get("guarantee"));
        contractBill.set("description", initBill.get("description"));
        contractBill.set("otherexplain", initBill.get("otherexplain"));
        // renewalexpiredate is copied only for an extended bill.
        if (initBill.getBoolean("isextend")) {
            contractBill.set("renewalexpiredate", initBill.get("renewalexpiredate"));
        }
        // For internal finance bills, creditorg is replaced by the settlement center's org, so
        // settlecenter must be filled on such a bill.
        if ("ifm_initbill".equals(initBill.getDataEntityType().getName())) {
            contractBill.set("creditorg", initBill.getDynamicObject("settlecenter").getDynamicObject("org"));
            contractBill.set("settlecenter", initBill.get("settlecenter"));
            contractBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
        }
        contractBill.set("iscycleloan", initBill.getBoolean("iscycleloan"));
        contractBill.set("interesttype", initBill.get("interesttype"));
        contractBill.set("interestrate", initBill.get("interestrate"));
        // 浮动利率时初始利率取参考利率在起始日的利率加上利率浮点
        if (InterestTypeEnum.isFloat(initBill.getString("interesttype"))) {
            contractBill.set("startinterestrate", getRate(initBill));
        } else {
            contractBill.set("startinterestrate", initBill.get("interestrate"));
        }
        contractBill.set("interestsettledplan", initBill.get("interestsettledplan"));
        contractBill.set("settleintmode", initBill.get("settleintmode"));
        contractBill.set("basis", initBill.get("basis"));
        contractBill.set("repaymentway", initBill.get("repaymentway"));
        contractBill.set("stageplan", initBill.get("stageplan"));
        contractBill.set("islimitclause", initBill.get("islimitclause"));
        contractBill.set("limitclauseexplain", initBill.get("limitclauseexplain"));
        contractBill.set("isextend", initBill.get("isextend"));

        // isinit and initid mark the contract as created from this initialization bill.
        contractBill.set("isinit", "1");
        contractBill.set("initid", initBill.getPkValue());
        //处理利率变动方式相关信息
        if (InterestTypeEnum.FLOAT.getValue().equals(initBill.get("interesttype"))) {
            contractBill.set("referencerate", initBill.get("referencerate"));
            contractBill.set("ratesign", initBill.get("ratesign"));
            contractBill.set("ratefloatpoint", initBill.get("ratefloatpoint"));
            contractBill.set("rateadjuststyle", initBill.get("rateadjuststyle"));
            if (RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.get("rateadjuststyle"))) {
                contractBill.set("rateadjustdate", initBill.get("rateadjustdate"));
                contractBill.set("rateadjustcycletype", initBill.get("rateadjustcycletype"));
                contractBill.set("rateadjustcycle", initBill.get("rateadjustcycle"));
            }
        }
        // An extended bill yields a contract whose extension is already AUDIT, to match the
        // extension bill audited in genExtendBill.
        if (initBill.getBoolean("isextend")) {
            contractBill.set("extendstatus", ContractExtendStatusEnum.AUDIT.getValue());
        } else {
            contractBill.set("extendstatus", ContractExtendStatusEnum.NOT.getValue());
        }
        // 如果客户主体没有值，则设置为0 否则为1
        if (EmptyUtil.isEmpty(initBill.get("clientorg"))) {
            contractBill.set("isclientloan", "0");
        } else {
            contractBill.set("isclientloan", "1");
        }

        contractBill.set("overratetype", initBill.get("overratetype"));
        String overRateType = initBill.getString("overratetype");
        // Overdue rate: a percent type keeps the floating ratio, any other type keeps the fixed
        // overdue rate. Only one of the two is copied.
        if (OverRateTypeEnum.isPercent(overRateType)) {
            contractBill.set("floatingratio", initBill.get("floatingratio"));
        } else {
            contractBill.set("overrate", initBill.get("overrate"));
        }
        // 合同的提款/还款/付息总金额字段赋值
        dealContractSumAmt(initBill, contractBill);
        // 处理二开字段
        CfmBillSDKHelper.dealInitBillSecondDevFields(initBill, contractBill);
        OperateOption option = OperateOption.create();
        option.setVariableValue("byInit", "true");
        // 内部金融初始化单不处理费用明细和业务信息
        if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
            // 处理费用信息
            dealContractFeeBill(initBill, contractBill, option);
            // 银团成员信息，辛迪加信息，项目信息，贸易融资信息，供应链融资信息
            dealContractBizInfo(initBill, contractBill);
        }
        // srcEntityNumber tells the save operation which initialization entity the contract came
        // from.
        option.setVariableValue("srcEntityNumber", initBill.getDataEntityType().getName());
        // 直接调用保存操作生成合同
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", getContractEntityName(initBill),
                new DynamicObject[] { contractBill }, option);
        // A save with no successful id stops processing with the first message of the first
        // validation error.
        if (EmptyUtil.isEmpty(saveResult.getSuccessPkIds())) {
            throw new KDBizException(String.join(";",
                    saveResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
                            .getMessage()));
        }
        // The saved id is written back onto the in-memory contract. The guarantee-use records, the
        // loan push and the extension push all read it from here.
        contractBill.set("id", saveResult.getSuccessPkIds().get(0));
        // 生成担保使用记录
        setContractGmEntry(contractBill, initBill);
        return contractBill;
    }

    /**
     * 获取合同单据标识
     *
     * @param initBill
     *            单据
     * @return 合同单据标识
     */
    private String getContractEntityName(DynamicObject initBill) {
        // Maps the initialization entity to the contract entity used for saving and for loan
        // generation: ifm, bond and investment bills have their own contracts, and every other
        // type falls back to cfm_loancontractbill.
        String entityName = initBill.getDataEntityType().getName();
        if ("ifm_initbill".equals(entityName)) {
            return "ifm_loancontractbill";
        } else if ("cfm_initbill_bond".equals(entityName)) {
            return "cfm_loancontract_bo";
        } else if ("cim_invest_initbill".equals(entityName)) {
            return "cim_invest_contract";
        }
        return "cfm_loancontractbill";
    }

    /**
     * 处理提款费用信息
     *
     * @param loan
     *            初始化单据提款行
     * @param loanType
     *            贷款类型
     * @param option
     *            初始化参数
     */
    private void dealLoanFeeEntry(DynamicObject loan, String loanType, OperateOption option, DynamicObject initBill) {
        logger.info("  2.1 提款的费用明细.");
        // Loan entries without fee rows add no fee variables to the option.
        DynamicObjectCollection loanFees = loan.getDynamicObjectCollection("loan_feedetail");
        if (EmptyUtil.isNoEmpty(loanFees)) {
            // 将费用分录序列化成字符串，设置到操作参数变量map中，key：loanFeeEntrySeriStr
            // 后续根据key值取出来反序列化赋值给提款
            String loanFeeEntrySeriStr = DynamicObjectSerializeUtil.serialize(loanFees.toArray(),
                    loanFees.get(0).getDynamicObjectType());
            option.setVariableValue("loanFeeEntrySeriStr", loanFeeEntrySeriStr);
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            // The form id defaults by bill type, but a bank, syndicated or bond loan type
            // overrides it even for investment bills.
            String formId = isInvestInit ? "cim_invest_loanbill" : "cfm_loanbill_e_l";
            if (LoanTypeEnum.BANKLOAN.getValue().equals(loanType) || LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
                formId = "cfm_loanbill_b_l";
            } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                formId = "cfm_loanbill_bond";
            }
            option.setVariableValue("FeeDetailEditPageSaveOp", formId);
        }
    }

    /**
     * 处理合同业务信息：银团成员、项目、贸易融资、供应链融资
     * @param initBill 初始化单据
     * @param contractBill   保存的合同
     */
    private void dealContractBizInfo(DynamicObject initBill, DynamicObject contractBill) {
        //处理银团成员信息
        DynamicObjectCollection bankInfos = initBill.getDynamicObjectCollection("banksyndicate_entry");
        if(EmptyUtil.isNoEmpty(bankInfos)) {
            DynamicObjectCollection bankCs = contractBill.getDynamicObjectCollection("banksyndicate_entry");
            bankCs.clear();
            int seq = 1;
            for(DynamicObject bankInfo : bankInfos) {
                DynamicObject bankC = bankCs.addNew();
                bankC.set("seq",seq++);
                bankC.set("e_bankrole", bankInfo.get("e_bankrole"));
                bankC.set("e_bank", bankInfo.get("e_bank"));
                bankC.set("e_shareamount", bankInfo.get("e_shareamount"));
                bankC.set("e_bankdescription", bankInfo.get("e_bankdescription"));
                bankC.set("e_creditlimit", bankInfo.get("e_creditlimit"));
                // The syndicate row keeps the id carried in bankentryid rather than receiving a
                // fresh one.
                bankC.set("id", bankInfo.get("bankentryid"));
            }
        }
        //处理项目信息
        DynamicObjectCollection projectInfos = initBill.getDynamicObjectCollection("project_entry");
        if(EmptyUtil.isNoEmpty(projectInfos)) {
            DynamicObjectCollection projectCs = contractBill.getDynamicObjectCollection("project_entry");
            projectCs.clear();
            int seq = 1;
            for(DynamicObject projectInfo : projectInfos) {
                DynamicObject projectC = projectCs.addNew();
                projectC.set("seq", seq++);
                projectC.set("e_project", projectInfo.get("e_project"));
                projectC.set("e_projdescription", projectInfo.get("e_projdescription"));
            }
        }
        //处理贸易融资信息
        DynamicObjectCollection tradefInfos = initBill.getDynamicObjectCollection("tradefin_entry");
        if(EmptyUtil.isNoEmpty(tradefInfos)) {
            DynamicObjectCollection tradefInfoCs = contractBill.getDynamicObjectCollection("tradefin_entry");
            tradefInfoCs.clear();
            int seq = 1;
            for(DynamicObject tradefInfo : tradefInfos) {
                DynamicObject tradefInfoC = tradefInfoCs.addNew();
                tradefInfoC.set("seq", seq++);
                tradefInfoC.set("e_tf_relationtype",tradefInfo.get("e_tf_relationtype"));
                tradefInfoC.set("e_tf_relatebillno", tradefInfo.get("e_tf_relatebillno"));
                tradefInfoC.set("e_tf_letter", tradefInfo.get("e_tf_letter"));
                tradefInfoC.set("e_tf_beneficiary", tradefInfo.get("e_tf_beneficiary"));
                tradefInfoC.set("e_tf_expiredate", tradefInfo.get("e_tf_expiredate"));
                tradefInfoC.set("e_tf_description", tradefInfo.get("e_tf_description"));
                tradefInfoC.set("e_tf_unpaidamount", tradefInfo.get("e_tf_unpaidamount"));
                tradefInfoC.set("e_tf_currency", tradefInfo.get("e_tf_currency"));
                tradefInfoC.set("e_tf_relatebillid", tradefInfo.get("e_tf_relatebillid"));
            }
        }
        //处理供应链融资信息
        DynamicObjectCollection supplyChainfInfos = initBill.getDynamicObjectCollection("supplychainfin_entry");
        if(EmptyUtil.isNoEmpty(supplyChainfInfos)) {
            DynamicObjectCollection supplyCs = contractBill.getDynamicObjectCollection("supplychainfin_entry");
            supplyCs.clear();
            int seq = 1;
            for(DynamicObject supplyChainfInfo : supplyChainfInfos) {
                DynamicObject supplyC = supplyCs.addNew();
                supplyC.set("seq", seq++);
                supplyC.set("e_sc_coreenterprise", supplyChainfInfo.get("e_sc_coreenterprise"));
                supplyC.set("e_sc_relationtype", supplyChainfInfo.get("e_sc_relationtype"));
                supplyC.set("e_sc_orderno", supplyChainfInfo.get("e_sc_orderno"));
                supplyC.set("e_sc_executedate", supplyChainfInfo.get("e_sc_executedate"));
                supplyC.set("e_sc_description", supplyChainfInfo.get("e_sc_description"));
            }
        }
    }

    /**
     * 处理合同费用信息
     *
     * @param initBill
     *            初始化单据
     * @param contractBill
     *            合同
     * @param option
     *            操作参数
     */
    private void dealContractFeeBill(DynamicObject initBill, DynamicObject contractBill, OperateOption option) {
        logger.info(" 1.1 合同的费用明细.");
        // Without header fee rows the contract gets no fee rows and no FeeDetailEditPageSaveOp
        // variable.
        DynamicObjectCollection initCBs = initBill.getDynamicObjectCollection("feedetail");
        if (EmptyUtil.isNoEmpty(initCBs)) {
            String loanType = initBill.getString("loantype");
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            // Same selection rule as for loan fees, but with contract form ids: the bill-type
            // default is overridden by a bank, syndicated or bond loan type.
            String formId = isInvestInit ? "cim_invest_contract" : "cfm_loancontract_ic_l";
            if (LoanTypeEnum.BANKLOAN.getValue().equals(loanType) || LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
                formId = "cfm_loancontract_bl_l";
            } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                formId = "cfm_loancontract_bo";
            }
            option.setVariableValue("FeeDetailEditPageSaveOp", formId);
            DynamicObjectCollection feeDetails = contractBill.getDynamicObjectCollection("feedetail");
            // Any existing fee rows are dropped before rebuilding, so seq always starts at 1.
            feeDetails.clear();
            int seq = 1;
            for (DynamicObject initCB : initCBs) {
                DynamicObject feeDetail = feeDetails.addNew();
                feeDetail.set("seq", seq++);
                // 合同无提款单号，置为null
                feeDetail.set("loanbillno", null);
                feeDetail.set("feescheme", initCB.get("feescheme"));
                feeDetail.set("feetype", initCB.get("feetype"));
                feeDetail.set("feepaydate", initCB.get("feepaydate"));
                feeDetail.set("feecurrency", initCB.get("feecurrency"));
                feeDetail.set("feeamt", initCB.get("feeamt"));
                feeDetail.set("feerate", initCB.get("feerate"));
                feeDetail.set("feesettletype", initCB.get("feesettletype"));
                feeDetail.set("feeacctbank", initCB.get("feeacctbank"));
                feeDetail.set("feeoppunittype", initCB.get("feeoppunittype"));
                feeDetail.set("feeoppunit", initCB.get("feeoppunit"));
                feeDetail.set("feeoppunittext", initCB.get("feeoppunittext"));
                feeDetail.set("feeoppacctbank", initCB.get("feeoppacctbank"));
                feeDetail.set("feeoppbebank", initCB.get("feeoppbebank"));
                // Contract fee rows are always stored as settled, whatever the initialization row
                // says.
                feeDetail.set("feeissettle", "1");
                feeDetail.set("feesource", initCB.get("feesource"));
                feeDetail.set("feeremark", initCB.get("feeremark"));
                feeDetail.set("excrate", initCB.get("excrate"));
            }
        }
    }

    /**
     * 处理合同相关金额字段
     *
     * @param initBill
     *            授信单
     * @param contractBill
     *            回写的合同
     */
    private void dealContractSumAmt(DynamicObject initBill, DynamicObject contractBill) {
        // Sets the drawn, repaid and paid-interest totals from the loan entries and derives the
        // outstanding amounts from them.
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        // With no loan entries no totals are written and the contract is left REGISTERED.
        if (EmptyUtil.isEmpty(loanEntrys)) {
            contractBill.set("contractstatus", LoanContractStatusEnum.REGISTERED.getValue());
            return;
        }
        BigDecimal drawTAmt = BigDecimal.ZERO;
        BigDecimal repayTAmt = BigDecimal.ZERO;
        BigDecimal payInterestTAmt = BigDecimal.ZERO;
        // Worked example: contract amount 1000 with loans drawing 600 and 300 and repaying 200 and
        // 100 gives drawamount 900, notdrawamount 100, repayamount 300 and notrepayamount 600.
        for (DynamicObject loanEntry : loanEntrys) {
            BigDecimal drawAmt = loanEntry.getBigDecimal("drawamount");
            BigDecimal repayAmt = loanEntry.getBigDecimal("repayamount");
            BigDecimal payInterestAmt = loanEntry.getBigDecimal("payinterestamount");
            drawTAmt = drawTAmt.add(drawAmt);
            repayTAmt = repayTAmt.add(repayAmt);
            payInterestTAmt = payInterestTAmt.add(payInterestAmt);
        }
        contractBill.set("drawamount", drawTAmt);
        // 未提款总额=总金额-已提款总额
        contractBill.set("notdrawamount", contractBill.getBigDecimal("amount").subtract(drawTAmt));
        contractBill.set("repayamount", repayTAmt);
        // 未还本金总额=已提款金额-已还本金=提-还
        contractBill.set("notrepayamount", drawTAmt.subtract(repayTAmt));
        // 已付利息
        contractBill.set("payinterestamount", payInterestTAmt);
        // 未付利息
        contractBill.set("notpayinterestamount", BigDecimal.ZERO);
    }

    private String getDatePro(DynamicObject loan, String property) {
        // A missing value becomes the empty string. Otherwise the date is formatted as yyyyMMdd,
        // the form every date variable in this class uses.
        Object date = loan.get(property);
        if (date == null) {
            return "";
        }
        return DateUtils.formatString(loan.getDate(property), "yyyyMMdd");
    }

    /**
     * 根据初始化单据提款行的担保使用分录生成担保使用记录
     *
     * @param contractBill
     *            保存的合同
     * @param initBill
     *            初始化单据
     */
    private void setContractGmEntry(DynamicObject contractBill, DynamicObject initBill) {
        // Builds one guarantee-use record per distinct guarantee contract, creditor type and
        // creditor found in the loan entries' gmsubentry rows, then saves them all in one call.
        DynamicObjectCollection parentEntry = initBill.getDynamicObjectCollection("loanentry");
        // Without loan entries no guarantee use is recorded.
        if (EmptyUtil.isEmpty(parentEntry)) {
            return;
        }

        // 银团成员(包含行金额和银团成员总金额)
        DynamicObjectCollection bankSynEntry = initBill.getDynamicObjectCollection("banksyndicate_entry");
        // 银团角色+银行id -> 份额金额
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(bankSynEntry.size());
        if (EmptyUtil.isNoEmpty(bankSynEntry)) {
            // The map key is the bank role text followed by the bank id. Rows missing either are
            // skipped, and a later row with the same key replaces the earlier share amount.
            for (DynamicObject bankSycDo : bankSynEntry) {
                String creditorType = bankSycDo.getString("e_bankrole");
                DynamicObject bankDo = bankSycDo.getDynamicObject("e_bank");
                if (EmptyUtil.isEmpty(creditorType) || EmptyUtil.isEmpty(bankDo)) {
                    continue;
                }
                bizAmountMap.put(creditorType + bankDo.getLong("id"),
                        bankSycDo.getBigDecimal("e_shareamount"));
            }
        }

        // gcSet remembers keys already used, across all loan entries, so the same guarantee is
        // recorded only once.
        Set<String> gcSet = new HashSet<>();
        List<GuaranteeUseBean> gUseList = new ArrayList<>(8);
        // 签约合同金额
        BigDecimal contractAmt = contractBill.getBigDecimal("amount");
        String cParty = contractBill.getString("textcreditor");
        Date startDate = contractBill.getDate("bizdate");
        Date endDate = contractBill.getDate("enddate");

        Long orgId;
        String orgName;
        // The debtor org is creditorg for investment bills and org otherwise. A missing org gives
        // id 0 and an empty name.
        if("cim_invest_initbill".equals(initBill.getDataEntityType().getName())){
            orgId = Optional.ofNullable(contractBill.getDynamicObject("creditorg")).map(r -> r.getLong("id")).orElse(0L);
            orgName = Optional.ofNullable(contractBill.getDynamicObject("creditorg")).map(r -> r.getString("name")).orElse("");
        } else{
            orgId = Optional.ofNullable(contractBill.getDynamicObject("org")).map(r -> r.getLong("id")).orElse(0L);
            orgName = Optional.ofNullable(contractBill.getDynamicObject("org")).map(r -> r.getString("name")).orElse("");
        }
        Long currencyId = Optional.ofNullable(contractBill.getDynamicObject("currency")).map(r -> r.getLong("id")).orElse(0L);
        // For syndicated loans, credit-guarantee rows are kept as well.
        boolean isBanks = LoanTypeEnum.isBanksLoan(initBill.getString("loantype"));

        for (DynamicObject parentRow : parentEntry) {
            // 担保使用分录
            DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
            if (EmptyUtil.isEmpty(subEntry)) {
                continue;
            }
            for (DynamicObject subRow : subEntry) {
                // 非银团贷款时跳过信用担保行
                if (!isBanks && subRow.getBoolean("gcreditguarantee")) {
                    continue;
                }

                Long gcId = Optional.ofNullable(subRow.getDynamicObject("gcontract")).map(r -> r.getLong("id")).orElse(0L);
                String creditorType = subRow.getString("gcreditortype");
                Long creditor = subRow.getLong("gcreditor");

                // A row with no guarantee contract is skipped. For a repeated key the first row
                // wins: two loans citing the same guarantee contract and creditor yield a single
                // record.
                if (gcId == 0L || !gcSet.add(gcId + creditorType + creditor)) {
                    continue;
                }

                GuaranteeUseBean gUse = new GuaranteeUseBean();
                gUse.setSrcBillId(contractBill.getLong("id"));
                // The source type comes from getContractEntityByInitBill, whose mapping differs
                // from getContractEntityName for the cfm_initbill_e and default cases.
                gUse.setSrcBillType(getContractEntityByInitBill(initBill));
                gUse.setSrcBillNo(contractBill.getString("billno"));
                //赋值担保合同
                gUse.setgContractId(gcId);
                // 有对应银团成员时取其份额金额和担保金额，否则取合同金额并按担保比例折算担保金额
                gUse.setBizAmount(bizAmountMap.containsKey(creditorType + creditor) ? bizAmountMap.get(creditorType + creditor) : contractAmt);
                gUse.setComment(subRow.getString("gcomment"));
                // A syndicate match uses the row's own gamount. Otherwise the amount is the
                // contract amount times gratio over Constants.ONE_HUNDRED: contract amount
                // 1,000,000 with gratio 30 gives 300,000.
                gUse.setgAmount(bizAmountMap.containsKey(creditorType + creditor) ? subRow.getBigDecimal("gamount") : contractAmt.multiply(subRow.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED));
                gUse.setgRatio(subRow.getBigDecimal("gratio"));
                gUse.setExchrate(subRow.getBigDecimal("gexchrate"));
                gUse.setgCreditorType(creditorType);
                gUse.setgCreditor(creditor);
                gUse.setgCreditorText(subRow.getString("gcreditortext"));
                gUse.setDebtOrgId(orgId);
                gUse.setDebtOrgText(orgName);
                gUse.setDebtCurrencyId(currencyId);
                gUse.setCparty(cParty);
                gUse.setDebtStartDate(startDate);
                gUse.setDebtEndDate(endDate);

                gUseList.add(gUse);
            }
        }
        // The helper is called only when at least one record was built.
        if (EmptyUtil.isNoEmpty(gUseList)) {
            GuaranteeUseHelper.saveGuaranteeUse(gUseList);
        }
    }

    private String getContractEntityByInitBill(DynamicObject initBill) {
        // Maps the initialization entity to the contract type stored on guarantee-use records,
        // falling back to cfm_loancontract_bl_l.
        String  entityName = initBill.getDataEntityType().getName();
        if("cfm_initbill_bond".equals(entityName)){
            return "cfm_loancontract_bo";
        } else if("cfm_initbill_e".equals(entityName)){
            return "cfm_loancontract_ic_l";
        } else if("ifm_initbill".equals(entityName)){
            return "ifm_loancontractbill";
        } else if("cim_invest_initbill".equals(entityName)){
            return "cim_invest_contract";
        }
        return "cfm_loancontract_bl_l";
    }

    private BigDecimal getRate(DynamicObject initBill) {
        // Returns the reference rate on the start date, shifted by the float point divided by
        // Constants.ONE_HUNDRED.
        DynamicObject referenceRate = initBill.getDynamicObject("referencerate");
        Date startDate = initBill.getDate("startdate");
        BigDecimal rateFloatPoint = initBill.getBigDecimal("ratefloatpoint");
        String rateSign = initBill.getString("ratesign");
        // Without a reference rate or a start date the result is zero.
        if (!(EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate))) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
        // If market data returns no rate for that date, the result is also zero.
        if (EmptyUtil.isEmpty(rate)) {
            return BigDecimal.ZERO;
        }
        BigDecimal rateFloat = BigDecimal.ZERO;
        // A missing float point or sign leaves the plain reference rate. Any sign other than
        // SUBTRACT adds the float.
        if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
            // The float is kept to six decimals, rounded half up. Example: float point 50 gives
            // 0.500000, so a reference rate of 3.45 becomes 3.95, or 2.95 with the SUBTRACT sign.
            rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
            if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                rateFloat = rateFloat.negate();
            }
        }
        return rate.add(rateFloat);
    }

}
