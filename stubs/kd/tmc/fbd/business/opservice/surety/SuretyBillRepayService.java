/* Stand-in of the security-deposit module's operation (kd.tmc.fbd), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbd.business.opservice.surety;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金单-保证金归还：按债务单据传入的 returnDataMap（srcEntity、bizno、valueMap {保证金单id: 归还行 + repaydate + repayamount}）
 * 登记归还：已归还金额 repayamount 增加，剩余金额 surplusamount 减少，并在归还分录 repay_entry 记一行
 */
public class SuretyBillRepayService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String returnData = getOperationVariable().get("returnDataMap");
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        JSONObject returnDataMap = JSON.parseObject(returnData);
        JSONObject valueMap = returnDataMap.getJSONObject("valueMap");
        if (valueMap == null) {
            return;
        }
        for (DynamicObject suretyBill : dataEntities) {
            JSONObject repayRow = valueMap.getJSONObject(String.valueOf(suretyBill.getPkValue()));
            if (repayRow == null) {
                continue;
            }
            BigDecimal repayAmount = repayRow.getBigDecimal("repayamount");
            repayAmount = repayAmount == null ? BigDecimal.ZERO : repayAmount;
            suretyBill.set("repayamount", suretyBill.getBigDecimal("repayamount").add(repayAmount));
            suretyBill.set("surplusamount", suretyBill.getBigDecimal("surplusamount").subtract(repayAmount));
            DynamicObject entry = suretyBill.getDynamicObjectCollection("repay_entry").addNew();
            entry.set("e_srcentity", returnDataMap.getString("srcEntity"));
            entry.set("e_bizno", returnDataMap.getString("bizno"));
            String debitId = getOperationVariable().get("debitId");
            entry.set("e_debitid", EmptyUtil.isEmpty(debitId) ? 0L : Long.parseLong(debitId));
            entry.set("e_repaydate", repayRow.getDate("repaydate"));
            entry.set("e_repayamount", repayAmount);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
