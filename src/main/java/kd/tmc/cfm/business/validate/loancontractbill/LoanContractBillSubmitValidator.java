/*
 * Checks a loan-style contract bill when it is submitted, recording errors or warnings on each
 * entity instead of throwing. It extends the save validator. The inherited save and float-rate
 * checks run first, followed by interest and repayment-plan fields, the limit-clause text,
 * credit-limit use and its guarantee links, creditor, debtor and disbursement account, the entrust
 * client org, guarantee presence, and synchronous-draw data. The bill's entity name
 * (cfm_loancontractbill, cim_invest_contract, ifm_loancontractbill or fl_leasecontractbill)
 * decides which branches apply. Guarantee rows come from the bill's entry_gcontract, or from
 * gm_guaranteeuse rows keyed by the bill id when that entry is empty.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.GuaranteeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.DefaultProductFactoryHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanContractBillSubmitValidator extends LoanContractBillSaveValidator {


    @Override
    public List<String> getSelector() {
        // Appends the fields the submit checks read to the list built by the save validator. The
        // same list instance is returned, so the parent's fields stay selected as well.
        List<String> selector = super.getSelector();
        selector.add("loantype");
        selector.add("lendernature");
        selector.add("debtor");
        selector.add("debtortype");
        selector.add("textdebtor");
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("isclientloan");
        selector.add("clientorg");

        selector.add("repaymentway");
        selector.add("stageplan");

        selector.add("bizdate");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("islimitclause");
        selector.add("limitclauseexplain");
        selector.add("rateadjuststyle");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("rateadjustdate");
        selector.add("rateadjustcycle");
        selector.add("rateadjustcycletype");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("loaneracctbank");

        selector.add("accountbank");
        selector.add("productfactory");
        selector.add("iscallint");
        selector.add("referencerate");
        selector.add("settleintmode");
        selector.add("workcalendar");

        selector.add("creditor");
        selector.add("creditortype");
        selector.add("creditorg");
        selector.add("textcreditor");
        selector.add("creditlimit");

        selector.add("repaymentway");
        selector.add("interestsettledplan");
        selector.add("basis");
        selector.add("interestsettledplan");
        selector.add("guarantee");
        selector.add("entry_gcontract");
        selector.add("gcontract");
        selector.add("issyncdraw");
        selector.add("amount");
        selector.add("syncdrawamount");
        selector.add("expiredate");
        selector.add("syncdrawdate");
        selector.add("startintdate");
        selector.add("fixedrepayamount");
        selector.add("e_loanamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Each entity is checked on its own, and messages are attached to that entity. A failing
        // bill still lets the following bills be checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validate(dataEntity);
        }
    }

    @Override
    protected void validate(ExtendedDataEntity dataEntity) {
        // The save rules and float-rate rules run before any submit-only rule, so one bill can
        // carry messages from both layers.
        super.validate(dataEntity);
        super.validateFloatRate(dataEntity);
        validateMustInput(dataEntity);
        DynamicObject contractBill = dataEntity.getDataEntity();
        // The resource object is chosen by the bill's datasource and supplies the source-specific
        // message texts used below.
        AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(contractBill.getString("datasource"));
        Boolean isLimitClause = contractBill.getBoolean("islimitclause");
        String limitClauseExplain = contractBill.getString("limitclauseexplain");
        // （有期限条款时）期限条款特殊说明必填
        if (isLimitClause && StringUtils.isBlank(limitClauseExplain)) {
            this.addErrorMessage(dataEntity, bizResource.getCbIslimitCheck());
        }
        // 校验授信占用及授信额度担保
        checkLimitValidate(dataEntity);
        checkLimitGuaranteeUseValidate(dataEntity);
        // 校验债权人、借款人及放款账户
        validateCreditorDebtor(dataEntity, contractBill, bizResource);
        // Entrust-type loans must name a client org. No other loan type checks this field.
        if (BizTypeEnum.ENTRUST.getValue().equals(contractBill.getString("loantype")) && EmptyUtil.isEmpty(contractBill.getDynamicObject("clientorg"))) {
            this.addErrorMessage(dataEntity, bizResource.getCbClientorgNotNull());
        }
        // A bill that has no issyncdraw property always gets the guarantee tip. A bill with
        // synchronous draw switched on skips it here, and validateSyncDrawInfo checks guarantees
        // through synccreditlimit instead.
        if (!contractBill.containsProperty("issyncdraw") || !contractBill.getBoolean("issyncdraw")) {
            loanContractGuaranteeTip(dataEntity);
        }
        validateSyncDrawInfo(dataEntity);
    }

    /**
     * Gathers credit-limit ids: from each syndicate entry's e_creditlimit for syndicated loans,
     * otherwise from the single creditlimit field. It then loads the guarantee-use bills tied to
     * those limits. Every guarantee contract on those bills must appear among the contract's
     * guarantee contracts. Example: the limit links gcontract 11 and 12 and the contract lists
     * only 11, so one error is added.
     */
    private void checkLimitGuaranteeUseValidate(ExtendedDataEntity dataEntity) {

        DynamicObject contractBill = dataEntity.getDataEntity();
        String loanType = contractBill.getString("loantype");
        Set<Long> creditLimitIdSet = new HashSet<>(10);
        if(LoanTypeEnum.isBanksLoan(loanType)){
            creditLimitIdSet.addAll(contractBill.getDynamicObjectCollection("banksyndicate_entry").stream().filter(f -> EmptyUtil.isNoEmpty(f.getDynamicObject("e_creditlimit"))).map(o -> o.getDynamicObject("e_creditlimit").getLong("id")).collect(Collectors.toSet()));
        }else if(EmptyUtil.isNoEmpty(contractBill.getDynamicObject("creditlimit"))){
            creditLimitIdSet.add(contractBill.getDynamicObject("creditlimit").getLong("id"));
        }

        //查询授信单上的担保合同列表
        DynamicObjectCollection guaranteeUseBills= GuaranteeUseHelper.getGuaranteeUseBills(creditLimitIdSet);

        // If the limits carry no guarantees, nothing needs to match, so the check ends here. This
        // also covers the case where no limit id was found.
        if (EmptyUtil.isEmpty(guaranteeUseBills)) {
            return;
        }
        //查询合同上的担保列表
        DynamicObjectCollection gcUseEntry=contractBill.getDynamicObjectCollection("entry_gcontract");
        Set<Long> contractIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(gcUseEntry)) {
            // In-memory entry rows hold gcontract as a referenced object, so its id is read from
            // that object. The database rows below hold gcontract directly as a long id.
            contractIdSet.addAll(gcUseEntry.stream().map(o -> o.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
        } else {
            gcUseEntry = getGuaranteeUseFromDb(contractBill.getLong("id"));
            contractIdSet.addAll(gcUseEntry.stream().map((o) -> {
                return o.getLong("gcontract");
            }).collect(Collectors.toSet()));

        }
        // The limits have guarantees but the contract has none, which counts as the same mismatch
        // as a missing contract.
        if (contractIdSet.isEmpty()) {

            this.addErrorMessage(dataEntity, ResManager.loadKDString("授信单关联的额度担保信息已被清空，请重新选择授信单。", "LoanContractBillSubmitValidator_17", "tmc-cfm-business", new Object[0]));
            return;
        }
        for (DynamicObject guaranteeUseBill : guaranteeUseBills) {
            if (!contractIdSet.contains(guaranteeUseBill.getLong("gcontract"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("授信单关联的额度担保信息已被清空，请重新选择授信单。", "LoanContractBillSubmitValidator_17", "tmc-cfm-business", new Object[0]));
                // Stops at the first missing guarantee contract, so this message is added at most
                // once.
                break;
            }
        }
    }

    /**
     * Runs two checks. First, when the helper says credit use is mandatory, every syndicate entry
     * (for syndicated loans) or the main creditlimit must be filled. Each empty syndicate row adds
     * its own error. Second, for types other than finance lease, when the product factory is
     * absent or its isloancommit is false, no credit limit may be set.
     */
    private void checkLimitValidate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        String loanType = contractBill.getString("loantype");
        if (CfmContractBillHelper.mustUseCreditLimit(contractBill)) {
            if(LoanTypeEnum.isBanksLoan(loanType)){
                DynamicObjectCollection entrys = contractBill.getDynamicObjectCollection("banksyndicate_entry");
                for(DynamicObject entry:entrys){
                    DynamicObject creditlimit = entry.getDynamicObject("e_creditlimit");
                    if(EmptyUtil.isEmpty(creditlimit)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("银团信息中的占用授信不能为空。", "LoanContractBillSubmitValidator_14", "tmc-cfm-business", new Object[0]));
                    }
                }
            }else{
                DynamicObject creditLimitDO = contractBill.getDynamicObject("creditlimit");
                if (EmptyUtil.isEmpty(creditLimitDO)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("授信合同不能为空。", "LoanContractBillSubmitValidator_02", "tmc-cfm-business", new Object[0]));
                }
            }
        }

        // Uses the bill's own productfactory. Unlike validateMustInput, no default is substituted
        // here, so an empty value takes the "no factory" branch.
        DynamicObject productFactory = contractBill.getDynamicObject("productfactory");
        //非融资租赁合同
        if(!LoanTypeEnum.isFinLease(loanType)){
            // 融资模型为空或合同不占用授信时，授信字段不能有值
            if(EmptyUtil.isEmpty(productFactory) || !productFactory.getBoolean("isloancommit")){
                DynamicObject creditLimit = contractBill.getDynamicObject("creditlimit");
                if(EmptyUtil.isNoEmpty(creditLimit)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("融资模型为空或融资模型中的合同占用授信为否，合同授信字段不能有值。", "LoanContractBillSubmitValidator_15", "tmc-cfm-business", new Object[0]));
                }
                // With synchronous draw on, syndicate rows may keep their credit limits even when
                // the contract itself does not use credit.
                boolean isSynDraw = contractBill.getBoolean("issyncdraw");
                if(!isSynDraw){
                    // 授信信息存在数据时
                    DynamicObjectCollection bankCateEntrys = contractBill.getDynamicObjectCollection("banksyndicate_entry");
                    // Only whether any row has a limit matters, so the set's contents are not used
                    // further.
                    Set<DynamicObject> creditLimitEntrys = bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit"))).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(creditLimitEntrys)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("融资模型为空或融资模型中的合同占用授信为否，银团信息中的占用授信字段不能有值。", "LoanContractBillSubmitValidator_16", "tmc-cfm-business", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Runs only when the guarantee string contains one of the ensure, mortgage or pledge values;
     * this is a substring test. Guarantee rows with a non-zero gratio count as real guarantees.
     * Lease contracts without such rows get an error. Loan, invest and ifm contracts get a warning
     * instead, provided the GM parameter isrelatedebt is on for the bill's main org.
     */
    private void loanContractGuaranteeTip(ExtendedDataEntity dataEntity) {

        DynamicObject loanContract = dataEntity.getDataEntity();
        String guarantee = loanContract.getString("guarantee");
        if (guarantee.contains(GuaranteeEnum.ENSURE.getValue())
                || guarantee.contains(GuaranteeEnum.MORTGAGE.getValue())
                || guarantee.contains(GuaranteeEnum.PLEDGE.getValue())) {
            DynamicObjectCollection gcUseEntry = loanContract.getDynamicObjectCollection("entry_gcontract");
            // Falls back to the stored gm_guaranteeuse rows when the bill carries no entry rows.
            gcUseEntry = EmptyUtil.isEmpty(gcUseEntry) ? this.getGuaranteeUseFromDb(loanContract.getLong("id")) : gcUseEntry;
            // compareTo ignores scale, so a gratio of 0.00 is treated as zero and the row is
            // dropped. This call expects gratio to be present on each row.
            List<DynamicObject> gcUseEntryList = gcUseEntry.stream().filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("gratio")) != 0).collect(Collectors.toList());
            String entityName = loanContract.getDynamicObjectType().getName();
            // The parameter lookup decides whether a contract with no guarantee may pass silently.
            if (!isRelateDebt(loanContract)) {
                return;
            }
            if (EmptyUtil.isNoEmpty(gcUseEntryList)) {
                return;
            }
            // 租赁合同的时候，必须关联担保才能提交
            if (StringUtils.equals(entityName, "fl_leasecontractbill") && EmptyUtil.isEmpty(gcUseEntryList)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。", "LoanContractBillSubmitValidator_12", "tmc-cfm-business", new Object[0]));
            } else if ((StringUtils.equals(entityName, "cfm_loancontractbill") || StringUtils.equals(entityName, "cim_invest_contract") || StringUtils.equals(entityName, "ifm_loancontractbill")) && EmptyUtil.isEmpty(loanContract.getDynamicObjectCollection("entry_gcontract"))) {
                this.addWarningMessage(dataEntity, ResManager.loadKDString("参数债务必须关联担保为是，目前合同的担保信息为空，后续的提款环节需要选择带有担保合同的授信额度，请问是否继续？", "LoanContractBillSubmitValidator_08", "tmc-cfm-business", new Object[0]));
            }

        }
    }

    /**
     * Returns an empty collection without querying when the id is empty. Otherwise it returns the
     * gcontract, gsrcbillid and gratio of every gm_guaranteeuse row whose gsrcbillid equals the
     * bill id.
     */
    private DynamicObjectCollection getGuaranteeUseFromDb(Long loanContractId) {
        if (EmptyUtil.isEmpty(loanContractId)) {
            return new DynamicObjectCollection();
        }
        QFilter idFilter = new QFilter("gsrcbillid", "=", loanContractId);
        return QueryServiceHelper.query("gm_guaranteeuse", String.join(",", "gcontract", "gsrcbillid", "gratio"), new QFilter[]{idFilter});
    }

    /**
     * Finds the bill's main-org field name from the entity metadata, reads that org's id, and
     * returns the GM app's isrelatedebt boolean for that org. The bill must have its main org set.
     */
    private boolean isRelateDebt(DynamicObject bizBill){

        String  bizBillName = bizBill.getDataEntityType().getName();
        Long orgId = bizBill.getDynamicObject(EntityMetadataCache.getDataEntityType(bizBillName).getMainOrg()).getLong("id");
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), orgId,"isrelatedebt");
    }

    /**
     * 	产品工厂为计息时，结息方式和利率类型不能为空；
     * 	随后按还款方式校验结息计划和分期计划。
     */
    private void validateMustInput(ExtendedDataEntity dataEntity){
        DynamicObject contractBill = dataEntity.getDataEntity();
        // 产品工厂如果没有传，则默认给
        DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(contractBill);
        if (pfDO.getBoolean("iscallint")) {
            if (EmptyUtil.isEmpty(contractBill.getString("settleintmode"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结息方式不能为空。", "LoanContractBillSubmitValidator_05", "tmc-cfm-business"));
            }
            String interestType = contractBill.getString("interesttype");
            if (EmptyUtil.isEmpty(interestType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("利率类型不能为空。", "LoanContractBillSubmitValidator_7", "tmc-cfm-business"));
            }
        }

        // The repayment-way checks run whether or not the product factory computes interest.
        validateByRepaymentWay(dataEntity, pfDO);
    }


    /**
     * Checks two plans. The interest-settled plan is required when interest applies, a rate is
     * present, the repayment way is the custom one, and the settlement mode is gdpljx. The stage
     * plan is required for the three repayment ways listed below, whatever the interest settings
     * are.
     */
    private void validateByRepaymentWay(ExtendedDataEntity dataEntity, DynamicObject pfDO){
        DynamicObject contractBill = dataEntity.getDataEntity();
        AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(contractBill.getString("datasource"));
        // 自定义还款，并且设置了利率的情况下， 结息计划单必须录入
        String repaymentWay = contractBill.getString("repaymentway");
        // An empty pfDO is treated like an interest-bearing product, so the check still runs.
        if (EmptyUtil.isEmpty(pfDO) || pfDO.getBoolean("iscallint")) {
            BigDecimal interestRate = contractBill.getBigDecimal("interestrate");
            if (EmptyUtil.isNoEmpty(interestRate) && RepaymentWayEnum.isZdyhk(repaymentWay)) {
                DynamicObject settleIntPlan = contractBill.getDynamicObject("interestsettledplan");
                String settleMode = contractBill.getString("settleintmode");
                if (SettleIntModeEnum.gdpljx.getValue().equals(settleMode) && EmptyUtil.isEmpty(settleIntPlan)) {
                    this.addErrorMessage(dataEntity, bizResource.getInterestSettledPlanNotNull());
                }
            }
        }

        // 录入还款方式后，按照等额本金、等额本息还款、等本不息还款校验还款计划
        List<String> repayWays = Lists.newArrayList(new String[] {RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue()});
        // The stage plan check does not depend on the rate or the product factory.
        if (repayWays.contains(repaymentWay) && EmptyUtil.isEmpty(contractBill.getDynamicObject("stageplan"))) {
            this.addErrorMessage(dataEntity, bizResource.getStagePlanNotNull());
        }
    }

    /**
     * 按单据类型校验借款人或债权人，以及放款账户。
     */
    private void validateCreditorDebtor(ExtendedDataEntity dataEntity, DynamicObject contractBill, AbstractBizResource bizResource){
        String entityName = contractBill.getDynamicObjectType().getName();
        // Invest contracts check the debtor side and require the loaner account bank.
        if ("cim_invest_contract".equals(entityName)) {
            this.validateDebtor(dataEntity,contractBill,bizResource);
            DynamicObject loanerAcctBank = contractBill.getDynamicObject("loaneracctbank");
            if (EmptyUtil.isEmpty(loanerAcctBank)) {
                this.addErrorMessage(dataEntity, bizResource.getContractLoanerAcctBankNotNull());
            }
        }
        else if("cfm_loancontractbill".equals(entityName)){
            this.validateCreditor(dataEntity,contractBill, bizResource);
            DynamicObject accountBank = contractBill.getDynamicObject("accountbank");
            if (EmptyUtil.isEmpty(accountBank)) {
                String loantype = contractBill.getString("loantype");
                boolean isSyncDraw = contractBill.getBoolean("issyncdraw");
                if (!LoanTypeEnum.isBankLoan(loantype) || isSyncDraw) { // 非银行借款的时候，或者是同步提款时
                    this.addErrorMessage(dataEntity, bizResource.getContractAcctBankNotNull());
                }
            }
        }else if ("ifm_loancontractbill".equals(entityName)){
            // 校验同步提款场景的放款账号。
            boolean isSyncDraw = contractBill.getBoolean("issyncdraw");
            DynamicObject accountBank = contractBill.getDynamicObject("accountbank");
            if(isSyncDraw && EmptyUtil.isEmpty(accountBank)) {
                this.addErrorMessage(dataEntity, bizResource.getContractAcctBankNotNull());
            }
        }
    }

    /**
     * Requires the debtor's text name. For any type other than OTHER, it loads the base record by
     * the debtor id from the form mapped to the type. The record's name must equal the text
     * exactly, case and spaces included. valueOf throws if the uppercased type is not an enum
     * constant.
     */
    private void validateDebtor(ExtendedDataEntity dataEntity,DynamicObject contractBill, AbstractBizResource bizResource){
        String debtorName = contractBill.getString("textdebtor");
        if (EmptyUtil.isEmpty(contractBill.getString("textdebtor"))) {
            this.addErrorMessage(dataEntity, bizResource.getLoanFundOrgNotNull());
        }else {
            String debtorType = contractBill.getString("debtortype");
            if (!CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
                // 保存时冗余数据源的id，用于后续再次加载
                Long debtorId = contractBill.getLong("debtor");
                String bdTypeEntity = CreditorTypeEnum.valueOf(debtorType.toUpperCase()).getFormId();
                DynamicObject baseDO = TmcDataServiceHelper.loadSingle(debtorId, bdTypeEntity);
                String bdName =  baseDO.getString("name");
                if(!debtorName.equals(bdName)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("借款人数据有误，请重新填写借款人。", "LoanContractBillSubmitValidator_04", "tmc-cfm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Skipped entirely for syndicated loans. Otherwise it follows the same rule as validateDebtor
     * for the creditor, but loads only the name field of the base record.
     */
    private void validateCreditor(ExtendedDataEntity dataEntity,DynamicObject contractBill, AbstractBizResource bizResource){
        if (!LoanTypeEnum.isBanksLoan(contractBill.getString("loantype"))) {
            String creditorName = contractBill.getString("textcreditor");
            if (EmptyUtil.isEmpty(contractBill.getString("textcreditor"))) {
                this.addErrorMessage(dataEntity, bizResource.getCreditorCanNotNull());
            }else {
                String creditorType = contractBill.getString("creditortype");
                if (!CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                    // 保存时冗余数据源的id，用于后续再次加载
                    Long creditorId = contractBill.getLong("creditor");
                    String bdTypeEntity = CreditorTypeEnum.valueOf(creditorType.toUpperCase()).getFormId();
                    DynamicObject baseDO = TmcDataServiceHelper.loadSingle(creditorId, bdTypeEntity,"name");
                    String bdName =  baseDO.getString("name");
                    if(!creditorName.equals(bdName)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("债权人数据有误，请重新填写债权人。", "LoanContractBillSubmitValidator_03", "tmc-cfm-business", new Object[0]));
                    }
                }
            }
        }

    }



    @Override
    protected String getOpVatidateName(){
        // Names this validator's operation as submit.
        return "submit";
    }


    /**
     * Applies only to loan, invest and lease contracts that have synchronous draw switched on. It
     * checks amounts, syndicate shares, dates, fixed repayment and the guarantees of the draw's
     * credit limit. Each failed rule adds its own message, so one bill can collect several.
     */
    private void validateSyncDrawInfo(ExtendedDataEntity dataEntity){
        DynamicObject loanContract = dataEntity.getDataEntity();
        AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(loanContract.getString("datasource"));
        // 只有借款合同、投资合同、租赁合同需要校验提款信息

        String entityName = loanContract.getDynamicObjectType().getName();
        if(!"cfm_loancontractbill".equals(entityName)
                && !"cim_invest_contract".equals(entityName)
                && !"fl_leasecontractbill".equals(entityName)
        ){
            return;
        }
        // 判断同步提款标识,未开启则不需要校验提款信息
        boolean isSyncDraw = loanContract.getBoolean("issyncdraw");
        if(!isSyncDraw) return;
        // 1. 本次提款金额大于0
        // 2. 本次提款字段 ≤借款金额字段
        BigDecimal amount = loanContract.getBigDecimal("amount");
        BigDecimal syncDrawAmount = loanContract.getBigDecimal("syncdrawamount");
        // The two amount checks are independent. Example: amount 1000 and draw 1200 gives only the
        // too-large error, while a draw of -5 gives only the not-positive error. A null
        // syncdrawamount is not handled.
        if(syncDrawAmount.compareTo(BigDecimal.ZERO) <= 0){
            this.addErrorMessage(dataEntity, bizResource.getDrawAmtLessThanZero());
        }
        if(syncDrawAmount.compareTo(amount) > 0){
            this.addErrorMessage(dataEntity, bizResource.getDrawAmtLargeThanAmt());
        }

        // 3. 银团情况，放款相加必须等于提款金额
        // 3.1 认款金额 ≥ 放款金额
        String loanType = loanContract.getString("loantype");
        if(LoanTypeEnum.isBanksLoan(loanType)){
            DynamicObjectCollection bankCateEntrys = loanContract.getDynamicObjectCollection("banksyndicate_entry");
            // With no syndicate rows the total is zero, so any positive draw fails the equality.
            // Example: rows of 300 and 200 total 500, so a draw of 500 passes and 600 fails.
            // compareTo treats 500 and 500.00 as equal.
            BigDecimal totalLoanAmount = bankCateEntrys.stream().map(o->o.getBigDecimal("e_loanamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if(syncDrawAmount.compareTo(totalLoanAmount) != 0){
                this.addErrorMessage(dataEntity, bizResource.getDrawAmtNotEqLoanAmt());
            }
            for(int i = 0;i<bankCateEntrys.size(); i++){
                DynamicObject bankCateEntry = bankCateEntrys.get(i);
                BigDecimal shareAmount = bankCateEntry.getBigDecimal("e_shareamount");
                BigDecimal loanAmount = bankCateEntry.getBigDecimal("e_loanamount");
                if (loanAmount.compareTo(shareAmount) > 0) {
                    // Inserts the 1-based row number into the message, so the first row is
                    // reported as 1.
                    this.addErrorMessage(dataEntity, String.format(bizResource.getDrawAmtNotlargeConamt(), i+1));
                }
            }
        }

        // 4、到期日期不能早于起息日期
        // 5、提款日期不能早于开始日期
        // 6、固定还本金额 ≤ 提款金额
        Date expireDate = loanContract.getDate("expiredate");
        Date syncDrawDate = loanContract.getDate("syncdrawdate");
        Date startDate = loanContract.getDate("startdate");
        Date startIntDate = loanContract.getDate("startintdate");
        // Dates are compared only when both are set. before is strict, so equal dates pass.
        if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(startIntDate)
                && expireDate.before(startIntDate)){
            this.addErrorMessage(dataEntity, bizResource.getStartInstDateLessThanEndDate());
        }
        if(EmptyUtil.isNoEmpty(syncDrawDate) && EmptyUtil.isNoEmpty(startDate)
                && syncDrawDate.before(startDate)){
            this.addErrorMessage(dataEntity, bizResource.getDrawDateLessThanStartDate());
        }
        BigDecimal fixedRepayAmount = loanContract.getBigDecimal("fixedrepayamount");
        // The fixed repayment amount is optional. When present, it may not exceed the draw amount.
        if(EmptyUtil.isNoEmpty(fixedRepayAmount) && fixedRepayAmount.compareTo(syncDrawAmount) > 0){
            this.addErrorMessage(dataEntity, bizResource.getPayAmtLargeThanDrawAmt());
        }
        // 提款信息的占用授信有值、存在授信额度担保信息，
        // 而合同的担保合同列表为空时，提示先设置合同的担保信息
        DynamicObject creditLimit = loanContract.getDynamicObject("synccreditlimit");
        // Unlike checkLimitGuaranteeUseValidate, this does not compare guarantee ids. It adds an
        // error only when the draw's credit limit has guarantees and the contract has none, either
        // in its entry or in the stored rows.
        if(EmptyUtil.isNoEmpty(creditLimit)){
            DynamicObjectCollection guaranteeUseBills= GuaranteeUseHelper.getGuaranteeUseBills(creditLimit.getLong("id"));
            // 查询合同上的担保列表
            DynamicObjectCollection gcUseEntry = loanContract.getDynamicObjectCollection("entry_gcontract");
            if(EmptyUtil.isEmpty(gcUseEntry)) {
                gcUseEntry = this.getGuaranteeUseFromDb(loanContract.getLong("id"));
            }
            if(EmptyUtil.isNoEmpty(guaranteeUseBills) && EmptyUtil.isEmpty(gcUseEntry)){
                this.addErrorMessage(dataEntity, bizResource.checkGuaranteeEntry());
            }
        }

    }
}
