/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Engine;

/**
 * Runs an operation on bills through the platform's operation engine. execOperate without the flag throws
 * when the operation fails (its callers catch that; execOperateWithoutThrow is the form that does not).
 */
public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                              OperateOption option) {
        return execOperate(operationKey, entityNumber, dataEntities, option, true);
    }

    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                              OperateOption option, boolean throwOnFailure) {
        return check(Engine.execute(entityNumber, operationKey, dataEntities, option), throwOnFailure);
    }

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] ids,
                                              OperateOption option) {
        return execOperate(operationKey, entityNumber, ids, option, true);
    }

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] ids,
                                              OperateOption option, boolean throwOnFailure) {
        return check(Engine.execute(entityNumber, operationKey, ids, option), throwOnFailure);
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityNumber, Object[] ids,
                                                          OperateOption option) {
        return execOperate(operationKey, entityNumber, ids, option, false);
    }

    private static OperationResult check(OperationResult result, boolean throwOnFailure) {
        if (throwOnFailure && !result.isSuccess()) {
            throw new KDBizException(Engine.messages(result));
        }
        return result;
    }
}
