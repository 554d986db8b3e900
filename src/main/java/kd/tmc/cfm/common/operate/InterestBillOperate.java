/*
 * Static entry points that run standard operations on interest payment bills. Each one passes an
 * operation key, the entity id, and either loaded bills or primary keys to
 * TmcOperateServiceHelper.execOperate, and returns the OperationResult unchanged.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 付息单（cfm_interestbill）的操作
 */
public class InterestBillOperate {

    /**
     * Entity id shared by all five operations, so every call targets the same form.
     */
    private static final String ENTITY = "cfm_interestbill";

    public static OperationResult submit(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("submit", ENTITY, bills, option);
    }

    public static OperationResult audit(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("audit", ENTITY, pks, option);
    }

    /**
     * The operation key sent is confirm, not businessConfirm, so the method name does not match
     * the operation it triggers.
     */
    public static OperationResult businessConfirm(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("confirm", ENTITY, pks, option);
    }

    public static OperationResult unaudit(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("unaudit", ENTITY, pks, option);
    }

    public static OperationResult delete(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("delete", ENTITY, pks, option);
    }
}
