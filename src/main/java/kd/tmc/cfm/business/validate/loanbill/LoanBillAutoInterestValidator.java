/*
 * Checks each loan bill selected for automatic interest payment and records one error message for
 * every condition it fails, so one bill can collect several messages. getSelector adds the header
 * fields and interest-plan entry fields that validate reads. validate looks at the bill status and
 * draw type, the confirm status, the financing model's iscallint flag and the repayment way. It
 * also runs one query per bill for unconfirmed interest bills built from it, scans the interest
 * plan for due rows that have not run, and checks that the entity name agrees with the loan type.
 */
package kd.tmc.cfm.business.validate.loanbill;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>贷款单自动付息校验器</p>
 **/
public class LoanBillAutoInterestValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Keeps the inherited field list and adds every header and interest-plan field that
        // validate reads, so those fields are loaded on the entities.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("productfactory");
        selector.add("repaymentway");
        selector.add("datasource");
        selector.add("interest_entry");
        selector.add("loantype");
        selector.add("interest_entry.interesdate");
        selector.add("interest_entry.intstate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            // 按数据来源获取资源参数
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));
            String drawType = data.getString("drawtype");
            // The bill passes this check only when it is audited and its draw type is DRAWED,
            // PARTPAYMENT or ALLPAYMENT; failing either part gives the same message.
            List<String> status = Lists.newArrayList(new String[]{DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue()});
            if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus")) || !status.contains(drawType)) {
                addErrorMessage(entity, bizResource.getLoanInterestStatus());
            }
            String confirmStatus = data.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                addErrorMessage(entity, bizResource.getLoanInterestConfirmStatus());
            }
            DynamicObject productFactory = data.getDynamicObject("productfactory");
            // A bill with no financing model does not raise this error; only a model whose
            // iscallint flag is false does.
            if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
                addErrorMessage(entity, ResManager.loadKDString("融资模型为不计息。", "LoanBillAutoInterestValidator_2", "tmc-cfm-business"));
            }
            String repaymentWay = data.getString("repaymentway");
            List<String> repayWays = Lists.newArrayList(new String[]{
                    RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.dbdx.getValue()
            });
            // Bills whose repayment way is debj, debx or dbdx are rejected; any other way,
            // including a null one, passes.
            if (repayWays.contains(repaymentWay)) {
                addErrorMessage(entity,
                        ResManager.loadKDString("还款方式为等额本息、等额本金、等本等息时,不能进行付息操作。",
                                "LoanBillAutoInterestValidator_3",
                                "tmc-cfm-business"));
            }
            // 判断该贷款单是否存在未确认的付息单
            QFilter loanbillnoFilter = new QFilter("sourcebillid", "=", data.getPkValue());
            // With the source-bill filter this matches interest bills made from this loan bill
            // that are not yet confirmed. Finding even one such bill is an error, and the query
            // runs once for each bill in the loop.
            QFilter confirmFilter = new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
            DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill", "billstatus", new QFilter[]{loanbillnoFilter, confirmFilter});
            if (EmptyUtil.isNoEmpty(submitInterestBills)) {
                addErrorMessage(entity, bizResource.getIbSubmitOnlyoneValidator());
            }
            DynamicObjectCollection interestEntrys = data.getDynamicObjectCollection("interest_entry");
            if (EmptyUtil.isEmpty(interestEntrys) || interestEntrys.size() == 0) {
                addErrorMessage(entity,
                        ResManager.loadKDString("付息计划为空，不能进行自动付息。",
                                "LoanBillAutoInterestValidator_4",
                                "tmc-cfm-business"));
            } else {
                // Keeps plan rows dated on or before the current date whose intstate is "0". For
                // example, a row dated yesterday with state "0" qualifies, while a row dated
                // tomorrow, or in any other state, does not.
                List<DynamicObject> instBills = interestEntrys.stream().filter(o -> (o.getDate("interesdate").compareTo(DateUtils.getCurrentDate()) <= 0
                        && "0".equals(o.getString("intstate")))).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(instBills)) {
                    addErrorMessage(entity,
                            ResManager.loadKDString("没有执行日期之前的未执行付息计划，执行失败。",
                                    "LoanBillAutoInterestValidator_5",
                                    "tmc-cfm-business"));
                }
            }
            // 校验实体名称与贷款类型是否一致
            String entityName = data.getDynamicObjectType().getName();
            String loanType = data.getString("loantype");
            // A bond-type loan must be stored as cfm_loanbill_bond, and that entity may hold only
            // bond-type loans. A mismatch either way is reported with the entity name and the
            // display name of the loan type.
            if (("cfm_loanbill_bond".equals(entityName) && !LoanTypeEnum.BOND.getValue().equals(loanType))
                    || (!"cfm_loanbill_bond".equals(entityName) && LoanTypeEnum.BOND.getValue().equals(loanType))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("实体名称:%1$s与贷款类型%2$s不匹配。",
                                "LoanBillAutoRepayValidator_02", "tmc-cfm-business"),
                        entityName, LoanTypeEnum.getName(loanType)));
            }

        }
    }
}
