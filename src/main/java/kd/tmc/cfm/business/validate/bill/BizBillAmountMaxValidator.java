/*
 * Rejects bills whose amount fields exceed a fixed ceiling: validate hands each entity to
 * checkAmountMaxValue, which scans the bill's amount properties and records an error for every one
 * over the limit.
 */
package kd.tmc.cfm.business.validate.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.resource.TmcBizResource;

/**
 * 单据金额字段的输入值不能超过最大金额。
 */
public class BizBillAmountMaxValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Errors are added per entity rather than thrown, so one failing bill does not stop the
        // rest being checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkAmountMaxValue(dataEntity);
        }
    }

    private void checkAmountMaxValue(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
            if (!(prop instanceof AmountProp)) {
                continue;
            }
            BigDecimal amount = bill.getBigDecimal(prop.getName());
            // Null amounts pass, and the limit itself is allowed: an amount equal to MAX_AMOUNT
            // gives compareTo 0 and no error.
            if (amount != null && amount.compareTo(Constants.MAX_AMOUNT) > 0) {
                // Each over-limit field adds its own message, named by its localized display name.
                addErrorMessage(data, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
            }
        }

    }
}
