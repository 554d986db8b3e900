/*
 * Checks loan applications when they are submitted and records a message on each failing bill with
 * addErrorMessage instead of stopping the batch. getSelector adds the fields that validate reads
 * from each data entity. A bill that needs a scheme, submitted without the submit_by_card
 * variable, is checked only for scheme entries. A bill that needs no scheme goes through a chain
 * of field checks in a fixed order, ending with a lookup that the named creditor exists. Each
 * check in that chain runs only after the earlier ones pass, so a bill gets at most one message
 * from it.
 */
package kd.tmc.cfm.business.validate.apply;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请单-提交操作验证器
 *
 */
public class LoanApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Names the scheme entry collection; the selector and the emptiness check both use this
     * constant, so the loaded field and the checked field stay the same.
     */
    private static final String ENTRYS = "entrys";

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list rather than replacing it; a field that validate reads
        // should be listed here so it is loaded onto the data entity.
        List<String> selector = super.getSelector();
        selector.add("interesttype");
        selector.add("interestrate");    // 贷款年利率（%）
        selector.add("isneedscheme");
        selector.add("creditor");
        selector.add("textcreditor");
        selector.add("repaymentway");
        selector.add("creditortype");
        selector.add("finproduct");
        selector.add("guarantee");
        selector.add("startdate");
        selector.add("enddate");
        selector.add(ENTRYS);
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // A missing submit_by_card variable defaults to an empty string, so absent and empty are
        // treated the same way in the test below.
        String submitByCard = this.getOption().getVariables().getOrDefault("submit_by_card", "");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject loanApply = data.getDataEntity();
            // Three cases follow from this test. A scheme is needed and there is no card flag:
            // only the entry check runs. A scheme is needed and the card flag is set: the else
            // branch is taken, but its inner test fails, so nothing is checked. No scheme is
            // needed: the field chain runs.
            if (loanApply.getBoolean("isneedscheme") && EmptyUtil.isEmpty(submitByCard)) {
                DynamicObjectCollection entrys = loanApply.getDynamicObjectCollection(ENTRYS);
                if (CollectionUtils.isEmpty(entrys)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请录入方案。", "LoanApplySubmitValidator_0", "tmc-cfm-business", new Object[0]));
                }
            } else {
                if (!loanApply.getBoolean("isneedscheme")) {
                    // 2.利率类型为固定利率时，”贷款年利率（%）“不允许为空
                    String interestType = loanApply.getString("interesttype");
                    // Only the "fixed" interest type requires a rate; an empty or any other type
                    // passes this step.
                    if ((!EmptyUtil.isEmpty(interestType)) && "fixed".equals(interestType) && null == loanApply.get("interestrate")) {
                        // 请填写“贷款年利率%”
                        this.addErrorMessage(data, ResManager.loadKDString("请填写“贷款年利率（%）”。", "LoanApplySubmitValidator_2", "tmc-cfm-business", new Object[0]));
                    } else {
                        // 7.债权人不能为空
                        String textCreditor = loanApply.getString("textcreditor");
                        if (EmptyUtil.isEmpty(textCreditor)) {
                            this.addErrorMessage(data, ResManager.loadKDString("请填写“债权人”。", "LoanApplySubmitValidator_3", "tmc-cfm-business", new Object[0]));
                        } else {
                            // 预计开始日期不能为空。
                            Date startDate = loanApply.getDate("startdate");
                            if (startDate == null) {
                                this.addErrorMessage(data, ResManager.loadKDString("预计开始日期不能为空。", "LoanApplySubmitValidator_8", "tmc-cfm-business",
                                        new Object[0]));
                            } else {
                                // 预计结束日期不能为空。
                                Date endDate = loanApply.getDate("enddate");
                                // 预计开始日期不能大于预计结束日期。
                                if (endDate == null) {
                                    this.addErrorMessage(data, ResManager.loadKDString("预计结束日期不能为空。", "LoanApplySubmitValidator_9", "tmc-cfm-business",
                                            new Object[0]));
                                } else {
                                    // compareTo greater than 0 rejects only a start after the end;
                                    // equal start and end dates give 0 and pass.
                                    if (startDate != null && endDate != null && startDate.compareTo(endDate) > 0) {
                                        this.addErrorMessage(data, ResManager.loadKDString("预计开始日期不能大于预计结束日期。", "LoanApplySubmitValidator_4",
                                                "tmc-cfm-business", new Object[0]));
                                    } else {
                                        // 8.融资品种不能为空
                                        DynamicObject finProduct = loanApply.getDynamicObject("finproduct");
                                        if (EmptyUtil.isEmpty(finProduct)) {
                                            this.addErrorMessage(data, ResManager.loadKDString("请填写“融资品种”。", "LoanApplySubmitValidator_5", "tmc-cfm-business",
                                                    new Object[0]));
                                        } else {
                                            // 9.担保方式不能为空
                                            String guarantee = loanApply.getString("guarantee");
                                            if (EmptyUtil.isEmpty(guarantee)) {
                                                this.addErrorMessage(data, ResManager.loadKDString("请填写“担保方式”。", "LoanApplySubmitValidator_6",
                                                        "tmc-cfm-business", new Object[0]));
                                            } else {
                                                // Reads textcreditor again for the lookup; it is
                                                // known to be non-empty here because the earlier
                                                // creditor check passed.
                                                String creditType = loanApply.getString("creditortype");
                                                String creditName = loanApply.getString("textcreditor");
                                                // The lookup is skipped for the OTHER creditor type
                                                // or when the type is empty. The form that is
                                                // searched comes from the creditor type, and the
                                                // match is on exact name equality.
                                                if (!CreditorTypeEnum.OTHER.getValue().equals(creditType)
                                                        && !EmptyUtil.isAnyoneEmpty(creditType, creditName)) {
                                                    boolean creditorExist = TmcDataServiceHelper.exists(
                                                            CreditorTypeEnum.getFormIdByValue(creditType),
                                                            new QFilter[]{new QFilter("name", "=", creditName)});
                                                    if (!creditorExist) {
                                                        // The creditor name is substituted into the %s
                                                        // placeholder of the message.
                                                        this.addErrorMessage(data, ResManager.loadKDString("债权人'%s'数据不存在。",
                                                                "LoanApplySelectSchemeValidator_1", "tmc-cfm-business", new Object[]{creditName}));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
