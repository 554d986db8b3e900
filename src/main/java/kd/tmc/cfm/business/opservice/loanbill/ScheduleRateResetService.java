/*
 * For each loan bill passed in, reads its id and asks LoanWriteBackHelper to write back its
 * repayment plan, one bill at a time in array order.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 批量重置利率服务.
 */
public class ScheduleRateResetService extends AbstractTmcBizOppService{
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities) {
            Long loanBillId = dataEntity.getLong("id");
            // The REPAYPLAN write-back type is built with the fromSch flag set to true.
            LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillId, LoanWBTypeEnum.REPAYPLAN)
                    .setFromSch(true));
        }
    }
}
