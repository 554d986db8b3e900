/*
 * Runs submit, audit and delete on repayment bills through TmcOperateServiceHelper. Submit and
 * audit take loaded bills and pass a trailing false. Delete takes primary keys and uses the
 * four-argument call.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 还款单（cfm_repaymentbill）的操作
 */
public class RepaymentBillOperate {

    /**
     * Entity id used by all three operations.
     */
    private static final String ENTITY = "cfm_repaymentbill";

    public static OperationResult submit(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("submit", ENTITY, bills, option, false);
    }

    public static OperationResult audit(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("audit", ENTITY, bills, option, false);
    }

    public static OperationResult delete(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("delete", ENTITY, pks, option);
    }
}
