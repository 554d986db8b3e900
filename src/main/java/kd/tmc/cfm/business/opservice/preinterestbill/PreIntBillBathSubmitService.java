/*
 * Takes batch-generated interest bills and pushes each pre-interest one through
 * BatchIntBillBotpHelper, using an app id read from the operation variables. A bill is pushed only
 * if both its operate type and its interest type mark it as pre-interest. getSelector makes sure
 * the fields that the push reads are loaded on the entities that process receives.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.helper.BatchIntBillBotpHelper;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.PreintTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 利息单据生成批量计息时生成的利息单据
 **/
public class PreIntBillBathSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list rather than replacing it; a field the push reads but
        // that is not listed here may not be loaded on the bill.
        List<String> selector = super.getSelector();
        selector.add("intdetail_tag");
        selector.add("entry");
        selector.add("inttype");
        selector.add("bizdate");
        selector.add("inneracct");
        selector.add("currency");
        selector.add("rate");
        selector.add("settlecenter");
        selector.add("sourceentryid");
        selector.add("operateType");
        selector.add("startdate");
        selector.add("intbillid");
        selector.add("intdetailnum");
        selector.add("actualinstamt");
        selector.add("enddate");
        selector.add("loanbillid");
        selector.add("settlecenter");
        selector.add("intcomment");
        selector.add("loannum");
        selector.add("interestamt");
        selector.add("preintdate");
        selector.add("status");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("intobject");
        selector.add("businessdate");
        selector.add("creator");
        selector.add("calcoverint");
        selector.add("interesttype");
        selector.add("comment");
        selector.add("isauto");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opMap = getOperationVariable();
        // Prefers the appnumber variable and falls back to currbizappid only when appnumber is
        // absent.
        String appId = Optional.ofNullable(opMap.get("appnumber")).orElseGet(() -> opMap.get("currbizappid"));
        for (DynamicObject batchPreIntBill : dataEntities){
            String operateType = batchPreIntBill.getString("operateType");
            String interestType = batchPreIntBill.getString("interesttype");
            // Both checks must pass; a bill that is pre-interest by operate type but not by
            // interest type, or the other way round, is skipped and nothing is pushed for it.
            if (!PreIntOperateTypeEnum.isPreInt(operateType) || !PreintTypeEnum.isPreInt(interestType)){
                continue;
            }
            BatchIntBillBotpHelper.doPush(appId, batchPreIntBill);
        }
    }
}
