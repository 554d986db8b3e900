/*
 * Confirms a repayment bill only if its related interest bills pass the confirm checks. For each
 * bill, it collects the loan bills from entry rows that have interest payment ticked. It then
 * loads the interest bills that point to those loans and to this repayment bill, and passes them
 * to InterestValidateHelper.validateOnConfirm. getSelector adds the entry fields that validate and
 * getLoanBillIds read.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class RepaymentBillConfirmValidator extends AbstractTmcBizOppValidator {
    /**
     * The fields loaded for each interest bill, joined by commas into the select string for
     * TmcDataServiceHelper.load.
     */
    private static final String[] selectProps = new String[]{"sourcebillid","billstatus", "confirmstatus", "datasource"};

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add("loans.e_ispayinst");
        sic.add("loans.e_loanbill");
        sic.add("datasource");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();

            // 获取到放款单id列表(拥有付息操作的放款单)
            List<Long> loanBillIds = getLoanBillIds(repayBill.getDynamicObjectCollection("loans"));
            // When no row has interest payment ticked, no interest bills are queried, so the bill
            // passes this check.
            if(!loanBillIds.isEmpty()) {
                // 构建利息单过滤条件 重点筛选字段：关联还款单ID 关联数据ID
                QFilter instFilter = new QFilter("sourcebillid", "in", loanBillIds)
                        .and(new QFilter("repaymentid", "=", repayBill.getPkValue()));
                // 查询利息单
                DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", String.join(",",selectProps), instFilter.toArray());
                // The map is keyed by Long and holds only failed checks, so an empty map means
                // every loaded interest bill passed.
                Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnConfirm(Arrays.asList(interestBills));

                if(!validateBeanMap.isEmpty()) {
                    // 只要校验失败，获取第一个错误信息即可
                    ValidateBean validateBean = validateBeanMap.values().iterator().next();
                    addErrorMessage(dataEntity, validateBean.getErrorInfo());
                }
            }
        }
    }

    /**
     * 获取勾选付息的分录行对应的放款单ID
     */
    private List<Long> getLoanBillIds(DynamicObjectCollection loanEntry)
    {
        // Duplicates are kept: ticked rows on loan 101, unticked on 102, ticked on 101 give [101,
        // 101], which the "in" filter treats as just 101.
        return loanEntry.stream().filter(d -> d.getBoolean("e_ispayinst"))
                .map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toList());
    }
}
