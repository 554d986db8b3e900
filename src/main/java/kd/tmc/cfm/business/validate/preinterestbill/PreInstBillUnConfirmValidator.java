/*
 * Blocks cancelling confirmation of a pre-accrual bill in two cases: when LoanBillHelper reports a
 * correcting bill for its primary key, or when its write-off status shows any write-off. Both
 * checks run for each entity, so a bill can receive two errors.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 *
 * 功能描述:预提单取消确认校验器
 *
 */
public class PreInstBillUnConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("id");
        sic.add("writeoffstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject preIntBill = extendedDataEntity.getDataEntity();
            // The condition is true whenever existCorrectBill reports a correcting bill for this
            // bill's primary key.
            if(LoanBillHelper.existCorrectBill(preIntBill.getPkValue()) && LoanBillHelper.existCorrectBill(preIntBill.getPkValue())){
                super.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("存在补提预提利息或冲销预提利息，不允许取消确认。", "PreInstBillUnConfirmValidator_0",
                                "tmc-cfm-business", new Object[]{}));
            }
            String writeOffStatus = preIntBill.getString("writeoffstatus");
            // Any write-off, partial or complete as judged by isHasWriteOff, blocks cancellation.
            if(WriteOffStatusEnum.isHasWriteOff(writeOffStatus)){
                super.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("预提单已经进行了冲销，不允许取消确认。", "PreInstBillUnConfirmValidator_1",
                                "tmc-cfm-business", new Object[]{}));
            }
        }
    }
}
