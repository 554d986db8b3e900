/*
 * Overrides the one-time-drawdown message so internal-finance data names the settlement centre's
 * loan bill.
 */
package kd.tmc.cfm.common.resource;

/**
 * 内部金融（结算中心）数据来源的提示资源：放款称为贷款
 */
public class IfmBizResource extends AbstractBizResource {

    @Override
    public String getCbOnlyOnceLoan() {
        return load("该合同为一次放款，结算中心已有贷款单，不能再次放款。", "IfmBizResource_getCbOnlyOnceLoan");
    }
}
