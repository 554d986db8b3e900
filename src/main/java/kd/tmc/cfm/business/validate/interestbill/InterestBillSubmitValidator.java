/*
 * Checks interest bills before submit and attaches error or warning messages to them. It first
 * checks the whole batch for other unfinished interest bills under the same source bill. It then
 * checks each bill's converted interest against its estimated interest, using the organisation's
 * parameters. Last, it runs the helper's batch save checks and maps their results back to the
 * entities by id. getSelector adds every field these checks read, so those fields are loaded
 * before validate runs.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 结息单提交校验器
 */
public class InterestBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's field list and appends the fields the submit checks read,
        // including org and creditorg for the parameter lookup and the two interest amounts
        // compared in the deviation check.
        List<String> sic = super.getSelector();
        sic.add("loanbillno");//贷款编号
        sic.add("billstatus");//单据状态
        sic.add("sourcebillid");//源单id，关联贷款单
        sic.add("loandate");//起息日
        sic.add("bizdate");//业务日期
        sic.add("startinstdate");//计息起始日
        sic.add("endinstdate");//计息结束日
        sic.add("actualinstamt");//实收/付利息
        sic.add("instbankacct");//还款银行账户
        sic.add("datasource");//来源
        sic.add("loaneracctbank");//放款账户
        sic.add("isoverseaentfill");//承兑中的境外企业标识
        sic.add("org");//组织
        sic.add("creditorg");//核算组织
        sic.add("predictinstamt");//测算利息金额
        sic.add("convertintamt");//换算利息金额
        return sic;
    }


    /**
     * The three checks run in sequence with no early exit, so one bill can collect messages from
     * all of them.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        validateHasUnConfirmBill(dataEntities);
        for(ExtendedDataEntity dataEntity:dataEntities){
            validateIntAmountDeviation(dataEntity);
        }
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the batch must not
        // hold two entities with the same id.
        Map<Long, ExtendedDataEntity> dataEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(d -> d.getDataEntity().getLong("id"), d -> d));
        Map<Long, List<ValidateBean>> validateResults = InterestValidateHelper.batchValidateOnSaveBill(dataEntities);
        for (Map.Entry<Long, List<ValidateBean>> entry : validateResults.entrySet()) {
            ExtendedDataEntity dataEntity = dataEntityMap.get(entry.getKey());
            for (ValidateBean validateBean : entry.getValue()) {
                // Only an error type equal to "error" blocks the bill; any other value, including
                // null, becomes a warning.
                addMessage(dataEntity, validateBean.getErrorInfo(),
                        "error".equals(validateBean.getErrorType()) ? ErrorLevel.Error : ErrorLevel.Warning);
            }
        }
    }

    private AbstractBizResource getBizResource(DynamicObject interestEntity){
        // Picks the message resource by the bill's data source, which supplies the source-specific
        // text used for the duplicate-bill error.
        return new BizResourceFactory().getBizResource(interestEntity.getString("datasource"));
    }

    /**
     * 校验同一源单下是否还有其他未完成的结息单
     */
    private void validateHasUnConfirmBill(ExtendedDataEntity[] dataEntities){
        // Groups the submitted bills by the source bill they belong to, so each group can be
        // compared against the stored bills for that source.
        Map<Long, List<ExtendedDataEntity>> interestBillMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(d -> d.getDataEntity().getLong("sourcebillid")));
        //除本单外，是否还有其他结息单未审核，或处于[待银行确认]、[银行确认中]
        QFilter ingFilter = new QFilter("sourcebillid", "in", interestBillMap.keySet());
        // A bill counts as unfinished if it is not audited, or if it is audited but its bank
        // confirmation status is waiting or in progress; this filter is ANDed with the source-bill
        // filter.
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .or(new QFilter("confirmstatus", "in", Arrays.asList(ConfirmStatusEnum.WAITCONFIRM.getValue(), ConfirmStatusEnum.REGISTRYING.getValue())));
        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill",
                "id,sourcebillid,billno", new QFilter[]{ingFilter, statusFilter});
        Map<Long,List<DynamicObject>> interestLoanMap = submitInterestBills.stream().collect(Collectors.groupingBy(d->d.getLong("sourcebillid")));
        for(Map.Entry<Long,List<DynamicObject>> entry:interestLoanMap.entrySet()){
            Long loanBillId = entry.getKey();
            // The keys come from the queried source ids, which all lie in interestBillMap's key
            // set, so this lookup finds the group.
            List<ExtendedDataEntity> dataEntityList = interestBillMap.get(loanBillId);
            for(ExtendedDataEntity dataEntity:dataEntityList){
                long interestBillId= dataEntity.getDataEntity().getLong("id");
                // The bill itself is left out by id. Example: bill 10 under source 5, with stored
                // unfinished bills 10 (A) and 11 (B), gives "B", so bill 10 is rejected.
                String billNos = entry.getValue().stream().filter(d->d.getLong("id")!=interestBillId).map(d->d.getString("billno")).collect(Collectors.joining(","));
                if(EmptyUtil.isNoEmpty(billNos)) {
                    addErrorMessage(dataEntity, String.format(getBizResource(dataEntity.getDataEntity()).getIbSubmitOnlyoneValidator(), billNos));
                }
            }

        }

    }
    /**
     * 校验换算利息与测算利息之差不超过参数设置的允许偏差金额
     *
     */
    private void validateIntAmountDeviation(ExtendedDataEntity dataEntity) {
        DynamicObject interestEntity = dataEntity.getDataEntity();
        DynamicObject org = interestEntity.getDynamicObject("org");
        // Bills whose data source counts as investment are checked against the credit
        // organisation's parameters instead of the owning organisation's.
        if (DataSourceEnum.isInvest(interestEntity.getString("datasource"))) {
            //投资来源使用creditorg
            org = interestEntity.getDynamicObject("creditorg");
        }
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        long orgId = org.getLong("id");
        // The parameter cfm007 switches the deviation check on for this organisation; when it is
        // false, the bill is not checked.
        boolean isPayIntControl = CfmSysParamHelper.getAppBoolParameter(orgId, "cfm007");
        if (!isPayIntControl) {
            //不需要校验
            return;
        }
        BigDecimal controlAmt = CfmSysParamHelper.getAppBigDecimalParameter(orgId, "cfm008");
        BigDecimal predictInstAmt = interestEntity.getBigDecimal("predictinstamt");
        BigDecimal convertIntAmt = interestEntity.getBigDecimal("convertintamt");
        // The difference is rounded half-up to two decimals before comparing. Example: with the
        // limit cfm008 at 0.50, a converted value of 101.00 against an estimate of 100.00 gives
        // 1.00, which is rejected. A difference of exactly 0.50 passes.
        BigDecimal abs=convertIntAmt.subtract(predictInstAmt).abs().setScale(2,RoundingMode.HALF_UP);
        if(abs.compareTo(controlAmt)>0){
            String dataSource= interestEntity.getString("datasource");
            // The first placeholder is a field label chosen by the data source, so the message
            // names the amount field that fits the bill.
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s与测算利息金额之差绝对值%2$s不能大于参数设置的允许偏差金额%3$s，请修改付息金额。",
                    "InterestBillSubmitValidator_1", "tmc-cfm-business"),InterestValidateHelper.getFieldName(dataSource),abs,controlAmt));
        }

    }

}
