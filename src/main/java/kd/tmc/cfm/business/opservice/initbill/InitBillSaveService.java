/*
 * Prepares initial loan and investment bills while they are saved. getSelector adds the creditor,
 * org and rate fields that this code reads. For each bill, process fills the debtor or creditor
 * name text and the registering org from the org field that fits the bill's entity. It then runs
 * clearFieldValueOnSave, which blanks rate settings that don't match the interest type and
 * recomputes the contract rate for floating rates through getRate. Last, dealImp handles imported
 * bills that pass BusinessHelper.isOutGroup: it gives each loan entry that has a credit limit a
 * loan bill id and number, and books a credit limit use for that entry.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmFinVarietyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillSaveService extends AbstractTmcBizOppService {

    /**
     * Extends the base class's field list with the fields that the save logic reads from each
     * bill.
     */
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("repaymentway");
        selector.add("registorg");
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("startdate");
        selector.add("ratefloatpoint");
        selector.add("ratesign");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            // Investment initial bills take their registering org from creditorg and write the
            // creditor text. Every other bill type runs dealCreditor, takes org, and writes the
            // debtor text.
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            DynamicObject org;
            if(!isInvestInit){
                //处理债权方互联单位变更
                dealCreditor(initBill);
                //设置注册机构
                org = initBill.getDynamicObject("org");
                initBill.set("textdebtor", BusinessHelper.getLocalValue(org, "name"));
            }else{
                org = initBill.getDynamicObject("creditorg");
                initBill.set("textcreditor", BusinessHelper.getLocalValue(org, "name"));
            }

            // Both branches assign org, so registorg is set for every bill type.
            initBill.set("registorg",org);
            // Rate cleanup runs for all bill types, while dealImp returns early for ifm_initbill
            // and investment initial bills.
            clearFieldValueOnSave(initBill);
            dealImp(initBill);
        }
    }

    /**
     * 债权方为机构内单位时，按债权方名称查找资金组织并设置债权方
     */
    private void dealCreditor(DynamicObject initBill) {
        //如果债权方类型不为机构内单位，则直接退出
        if(!StringUtils.equals(initBill.getString("creditortype"), CreditorTypeEnum.INNERUNIT.getValue())){
            return;
        }

        //取债权方名称，设置债权方
        String textCreditor = initBill.getString("textcreditor");
        // The match is by exact name among orgs flagged fisbankroll. If no org matches, creditor
        // is written as 0 rather than left unchanged.
        QFilter filter = new QFilter("name", "=", textCreditor).and("fisbankroll", "=", true);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        initBill.set("creditor", org == null ? 0L : org.get("id"));
    }

    /**
     * 在保存前清理无效单据数据
     */
    private static void clearFieldValueOnSave(DynamicObject initBill) {
        //计息方式
        String instType = initBill.getString("interesttype");
        // Fixed and agreed rates drop every floating-rate setting: reference rate and cycle become
        // 0, and the others become null. Interest types other than FIXED, AGREE and FLOAT leave
        // all these fields untouched.
        if (InterestTypeEnum.FIXED.getValue().equals(instType) || InterestTypeEnum.AGREE.getValue().equals(instType)) {
            // 固定、协议
            initBill.set("rateadjuststyle", null);
            initBill.set("referencerate", 0);
            initBill.set("rateadjustcycle", 0);
            initBill.set("rateadjustcycletype", null);
            initBill.set("rateadjustdate", null);
            initBill.set("ratesign", null);
            initBill.set("ratefloatpoint", null);
        } else if (InterestTypeEnum.FLOAT.getValue().equals(instType)) {
            // For a floating rate, the contract rate is first recomputed from market data. The
            // cycle fields are then reset unless the adjust style is cyclic.
            setContractInterestRate(initBill);
            String adjuststyle = initBill.getString("rateadjuststyle");
            //利率调整方式
            if (!RateAdjustStyleEnum.CYCLE.getValue().equals(adjuststyle)) {
                // Cycle count, cycle type and adjust date only apply to the cyclic style, so any
                // other style, including an empty one, resets them.
                initBill.set("rateadjustcycle", 0);
                initBill.set("rateadjustcycletype", null);
                initBill.set("rateadjustdate", null);
            }
        }
    }


    /**
     * 循环处理导入的分录，占用授信额度
     */
    private void dealImp(DynamicObject initBill) {
        boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
        // Credit limit booking applies only to bill types other than ifm_initbill and investment
        // initial bills.
        if("ifm_initbill".equals(initBill.getDataEntityType().getName()) || isInvestInit){
            return;
        }
        Boolean isImport = initBill.getBoolean("isimport");
        // Only imported bills book credit limits here. Bills entered by hand return without
        // change.
        if (isImport) {
            // Imported bills for which BusinessHelper.isOutGroup returns false also skip the
            // booking.
            if (!BusinessHelper.isOutGroup(initBill)) {
                return;
            }

            DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
            if (EmptyUtil.isEmpty(loanEntrys)) {
                return;
            }

            // Org, creditor and currency are read once and shared by every entry's usage bean.
            Long orgId = (Long) initBill.getDynamicObject("org").getPkValue();
            Long finOrgId = initBill.getLong("creditor");
            Long currencyId = (Long) initBill.getDynamicObject("currency").getPkValue();

            // Reserves one id per loan entry up front. count only advances for entries that have a
            // credit limit, so the ids are used in order. For example, with 3 entries where the
            // middle one lacks a limit, entry 1 gets ids[0], entry 3 gets ids[1], and ids[2] stays
            // unused.
            long[] genLongIds = DB.genLongIds(EntityMetadataCache.getDataEntityType("cfm_loanbill").getAlias(), loanEntrys.size());
            int count = 0;
            for (DynamicObject loanEntry : loanEntrys) {
                DynamicObject creditLimit = loanEntry.getDynamicObject("creditlimit");
                if (EmptyUtil.isEmpty(creditLimit)) {
                    continue;
                }

                BigDecimal creditAmount = loanEntry.getBigDecimal("creditamount");
                BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
                // Credit amount falls back to draw amount when it is empty. For example, a draw of
                // 500 with no credit amount books 500. The max amount is always the draw amount.
                if (EmptyUtil.isEmpty(creditAmount)) {
                    creditAmount = drawAmount;
                }

                CreditLimitUseBean useBean = new CreditLimitUseBean();
                Long loanBillId = genLongIds[count++];
                // Each entry gets its own number from the cfm_loanbill code rule, generated
                // against a new blank loan bill object under the bill's org id.
                String loanBillNo = CodeRuleHelper.generateNumber("cfm_loanbill", TmcDataServiceHelper.newDynamicObject("cfm_loanbill"), orgId.toString(), "");
                // The generated id is stored on the entry and also used as the usage's pkId, which
                // ties the booked usage to this entry.
                loanEntry.set("loanbillid", loanBillId);
                loanEntry.set("loanbillno", loanBillNo);

                // id
                useBean.setPkId(loanBillId);
                // 来源类型
                useBean.setEntityName("cfm_loanbill");
                // 核算组织
                useBean.setOrgId(orgId);
                // 资金组织
                useBean.setFinOrgId(finOrgId);
                // 额度类型
                String loanType = initBill.getString("loantype");
                // Credit fin type is set to ORG only for entrust and linked lending. Other loan
                // types leave the bean's value as it is.
                if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isLinklend(loanType)) {
                    useBean.setCreditFinType(CreditFinTypeEnum.ORG.getValue());
                }
                // 币种
                useBean.setCurrencyId(currencyId);
                // 授信类型
                DynamicObject finproduct = initBill.getDynamicObject("finproduct");
                // finproduct must be set on the bill. Its credit type is looked up from the
                // variety id, and its name is used as the credit variety.
                useBean.setCreditTypeId(CfmFinVarietyHelper.getCreditTypeByFinVarietyId((Long)finproduct.getPkValue()));
                // 授信品种
                useBean.setCreditVariety(finproduct.getString("name"));
                // 业务金额
                useBean.setBizAmt(creditAmount);
                // 最大业务金额
                useBean.setMaxAmt(loanEntry.getBigDecimal("drawamount"));
                // 起息日
                useBean.setStartDate(loanEntry.getDate("loaddate"));
                // 到期日
                useBean.setEndDate(loanEntry.getDate("expiredate"));
                // 额度编号
                useBean.setCreditLimitNo(creditLimit.getString("number"));

                // Books one credit limit use per entry that has a limit, inside the loop over the
                // bills being saved.
                CreditLimitServiceHelper.autoUseCreditLimit(useBean);
            }
        }
    }

    /**
     * 设置签订利率
     */
    private static void setContractInterestRate(DynamicObject initBill) {
        String interestType = initBill.getString("interesttype");
        // Returns without change for bills that are not floating, so interestrate is only
        // overwritten on floating bills.
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        initBill.set("interestrate", getRate(initBill));
    }

    /**
     * 签订利率公式：
     * 签订利率=标准利率±浮动点/100（利率浮动方式为减时取负）
     * 标准利率：根据参考利率在起息日对应的市场行情值获取
     */
    private static BigDecimal getRate(DynamicObject initBill) {
        // 参考利率
        DynamicObject referenceRate = initBill.getDynamicObject("referencerate");
        // 起息日
        Date startDate = initBill.getDate("startdate");
        // 利率浮动点
        BigDecimal rateFloatPoint = initBill.getBigDecimal("ratefloatpoint");
        // 利率浮动方式
        String rateSign = initBill.getString("ratesign");
        // Both reference rate and start date are required. If either is missing, or no market rate
        // is found for that date, the result is zero.
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"),
                    startDate, false);
            if (EmptyUtil.isEmpty(rate)) {
                return BigDecimal.ZERO;
            }
            BigDecimal rateFloat = BigDecimal.ZERO;
            // Without both a point value and a sign, the market rate is used unchanged.
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                // Points are divided by 100 to 6 places, rounding half up. For example, a market
                // rate of 4.35 with 25 points and SUBTRACT gives 4.35 - 0.25 = 4.10, and with any
                // other sign 4.60.
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                            if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                                rateFloat = rateFloat.negate();
                            }
            }
            return rate.add(rateFloat);
        }
        return BigDecimal.ZERO;
    }
}
