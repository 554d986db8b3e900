/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;

/** How the operation engine runs a validator and reads what it found. */
public final class ValidatorBridge {
    private ValidatorBridge() {
    }

    public static List<ExtendedDataEntity> run(AbstractTmcBizOppValidator v, ExtendedDataEntity[] entities,
                                               OperateOption option, String operateKey, String operationName,
                                               List<ValidateResult> into) {
        v.dataEntities = entities;
        v.option = option;
        v.operateKey = operateKey;
        v.operationName = operationName;
        v.validate(entities);
        if (!v.result.getAllErrorInfo().isEmpty()) {
            into.add(v.result);
        }
        return v.failed;
    }
}
