/*
 * Checks each loan bill chosen for batch interest payment and adds every failed rule as its own
 * message on that bill. A bill must be audited, be in the drawn, part-repaid or fully-repaid draw
 * state, be confirmed, and have a financing model that computes interest when one is set. It must
 * also not use the equal principal, equal instalment or equal principal-and-interest repayment
 * ways. Two queries reject bills that have an unconfirmed interest bill or an unaudited batch loan
 * interest bill naming them. The bond entity must be paired only with the bond loan type. Most
 * messages come from a resource picked by the bill's data source.
 */
package kd.tmc.cfm.business.validate.loanbill;

import com.google.common.collect.Lists;

import java.util.List;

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
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单批量付息校验
 */
public class BatchLoanAutoInterestValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the status, draw, confirm, product, repayment, data source, interest entry and loan
     * type fields read below.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("productfactory");
        selector.add("repaymentway");
        selector.add("datasource");
        selector.add("interest_entry");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            // The resource is chosen per bill from its data source, so the message wording follows
            // the bill's source.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));
            // 单据状态是否审核 且处于提款状态
            String drawType = data.getString("drawtype");
            List<String> status = Lists.newArrayList(DrawTypeEnum.DRAWED.getValue(),
                    DrawTypeEnum.PARTPAYMENT.getValue(),
                    DrawTypeEnum.ALLPAYMENT.getValue());
            // One message covers both cases: a bill that is not audited, and a draw type outside
            // the three listed values.
            if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus")) || !status.contains(drawType)) {
                this.addErrorMessage(entity, bizResource.getLoanInterestStatus());
            }
            // 确认状态是否已确认
            String confirmStatus = data.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                this.addErrorMessage(entity, bizResource.getLoanInterestConfirmStatus());
            }
            DynamicObject productFactory = data.getDynamicObject("productfactory");
            // When no financing model is set, this check is skipped. When one is set, its
            // iscallint flag must be true.
            if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
                this.addErrorMessage(entity, ResManager.loadKDString("融资模型为不计息。", "LoanBillAutoInterestValidator_2", "tmc-cfm-business"));
            }
            //还款方式类型校验 是否为等额本金、等额本息、等本等息
            String repaymentWay = data.getString("repaymentway");
            List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.debj.getValue(),
                    RepaymentWayEnum.debx.getValue(),
                    RepaymentWayEnum.dbdx.getValue());
            // Any of the three listed repayment ways is rejected, and every other way passes.
            if (repayWays.contains(repaymentWay)) {
                this.addErrorMessage(entity, ResManager.loadKDString("还款方式为等额本息、等额本金、等本等息时,不能进行付息操作。", "LoanBillAutoInterestValidator_3", "tmc-cfm-business", new Object[0]));
            }
            //是否存在未确认的付息单
            QFilter loanbillnoFilter = new QFilter("sourcebillid", "=", data.getPkValue());
            QFilter confirmFilter = new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
            // Finds interest bills whose source bill is this loan and whose confirm status is
            // anything but confirmed. Any row returned means a pending interest bill exists.
            DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill", "billstatus", new QFilter[]{loanbillnoFilter, confirmFilter});
            if (EmptyUtil.isNoEmpty(submitInterestBills)) {
                this.addErrorMessage(entity, bizResource.getIbSubmitOnlyoneValidator());
            }

            // The pairing fails in either direction: the bond entity with a non-bond loan type, or
            // any other entity with the bond loan type.
            String entityName = data.getDynamicObjectType().getName();
            String loanType = data.getString("loantype");
            // modelnum是cfm_loanbill_bond的实体，只能是债券融资类型
            if (("cfm_loanbill_bond".equals(entityName) && !LoanTypeEnum.BOND.getValue().equals(loanType)) ||
                    (!"cfm_loanbill_bond".equals(entityName) && LoanTypeEnum.BOND.getValue().equals(loanType))) {
                String errormsg = String.format(ResManager.loadKDString("实体名称:%1$s与贷款类型%2$s不匹配。", "LoanBillAutoRepayValidator_02", "tmc-cfm-business"), entityName, LoanTypeEnum.getName(loanType));
                this.addErrorMessage(entity, errormsg);
            }

            //是否存在在途批量付息单
            if (validateOnWayBill(data)) {
                String msg = String.format(ResManager.loadKDString("存在在途的批量付息单。", "LoanBillAutoRepayValidator_03", "tmc-cfm-business"), data.getString("billno"));
                this.addErrorMessage(entity, msg);
            }
        }

    }

    /**
     * Returns true when some cfm_intbill_batch_loan bill that is not yet audited has biztype loan
     * and an entry pointing to this loan.
     */
    private boolean validateOnWayBill(DynamicObject loanBill) {
        QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("entry.loanbillid", "=", loanBill.getPkValue()));
        qfilter.and(new QFilter("biztype", "=", "loan"));
        return TmcDataServiceHelper.exists("cfm_intbill_batch_loan", qfilter.toArray());
    }

}
