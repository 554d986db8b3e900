/*
 * When batch accrual bills are audited, each bill passes to BatchIntBillBotpHelper.doAudit only if
 * both its operate type and its interest type pass the preint checks. Other bills are skipped with
 * no message.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.helper.BatchIntBillBotpHelper;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.PreintTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 批量预计息审核时审核其提交生成的预计息单
 **/
public class PreIntBillBathAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds fields to the parent's list. Of these, process reads only operateType and
        // interesttype.
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("intbillid");
        selector.add("actualinstamt");
        selector.add("operateType");
        selector.add("interesttype");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("businessdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject batchPreIntBill : dataEntities) {
            // Both tests must pass for a bill to be audited. Failing either one skips the bill
            // silently, and the loop moves on to the next.
            if (!PreIntOperateTypeEnum.isPreInt(batchPreIntBill.getString("operateType"))
                    || !PreintTypeEnum.isPreInt(batchPreIntBill.getString("interesttype"))) {
                continue;
            }
            BatchIntBillBotpHelper.doAudit(batchPreIntBill);
        }
    }
}
