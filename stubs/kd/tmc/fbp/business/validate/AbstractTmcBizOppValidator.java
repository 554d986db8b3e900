/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

/** A validator of an operation: its messages go into the operation's result; bills with errors drop out. */
public abstract class AbstractTmcBizOppValidator {
    protected ExtendedDataEntity[] dataEntities;
    OperateOption option;
    String operateKey;
    String operationName;
    final ValidateResult result = new ValidateResult();
    final List<ExtendedDataEntity> failed = new ArrayList<>();

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String description) {
        addMessage(dataEntity, description, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String description) {
        addMessage(dataEntity, description, ErrorLevel.Warning);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String description) {
        addMessage(dataEntity, description, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String description, ErrorLevel level) {
        result.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), description, level));
        if (level == ErrorLevel.Error && !failed.contains(dataEntity)) {
            failed.add(dataEntity);
        }
    }

    protected OperateOption getOption() {
        return option;
    }

    protected String getOperateKey() {
        return operateKey;
    }

    protected String getOperationName() {
        return operationName;
    }
}
