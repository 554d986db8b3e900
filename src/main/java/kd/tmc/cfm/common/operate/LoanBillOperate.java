/*
 * Static wrappers that run loan bill operations through TmcOperateServiceHelper, using one of
 * three helper calls per operation. Submit and audit of loaded bills use the five-argument
 * execOperate with a trailing false. Save and delete use the four-argument execOperate. Submit by
 * keys and unaudit use execOperateWithoutThrow.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 借款单（cfm_loanbill）的操作
 */
public class LoanBillOperate {

    private static final String ENTITY = "cfm_loanbill";

    public static OperationResult submit(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("submit", ENTITY, bills, option, false);
    }

    /**
     * Same operation as the array-of-bills overload, but by primary key and through the
     * WithoutThrow helper, so the two submit paths do not share the trailing false flag.
     */
    public static OperationResult submit(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("submit", ENTITY, pks, option);
    }

    public static OperationResult audit(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("audit", ENTITY, bills, option, false);
    }

    public static OperationResult save(DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("save", ENTITY, bills, option);
    }

    public static OperationResult delete(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("delete", ENTITY, pks, option);
    }

    public static OperationResult unaudit(Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", ENTITY, pks, option);
    }
}
