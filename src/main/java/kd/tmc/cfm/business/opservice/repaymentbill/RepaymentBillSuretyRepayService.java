/*
 * For each repayment bill flagged for surety repayment, taken in business-date order, every surety
 * entry becomes a JSON payload sent as a "suretyrepay" operation on its fbd_suretybill record.
 * getSelector adds the header and entry_surety fields that dealSuretyRepay later reads. An entry
 * with no surety bill falls back to the one found through the bill's loan contract, and is skipped
 * if neither exists.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款处理单-保证金归还-处理服务
 */
public class RepaymentBillSuretyRepayService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("entry_surety");
        selector.add("billno");
        selector.add("issuretyrepay");
        selector.add("loancontractbill");
        selector.add(String.join(".", "entry_surety", "suretyrepayamt"));
        selector.add(String.join(".", "entry_surety", "suretybill"));
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // The stable ascending sort on bizdate applies earlier repayments to surety bills first,
        // and bills with equal dates keep their input order.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate"))).collect(Collectors.toList());
        for (DynamicObject repay : repayBills) {
            dealSuretyRepay(repay);
        }
    }

    private void dealSuretyRepay(DynamicObject repay) {
        // Unflagged bills send nothing.
        if (!repay.getBoolean("issuretyrepay")) {
            return;
        }
        DynamicObjectCollection suretyEntries = repay.getDynamicObjectCollection("entry_surety");
        for (DynamicObject suretyEntry : suretyEntries) {
            // A fresh option and payload map are built per entry, so each operation carries only
            // its own entry's data.
            OperateOption operateOption = OperateOption.create();
            Map<String, Object> returnDataMap = new HashMap<>(16);
            returnDataMap.put("srcEntity", repay.getDataEntityType().getName());
            returnDataMap.put("bizno", repay.get("billno"));

            // The entry's fields are copied into a map, which is keyed by the surety id as a
            // string, e.g. {"1001": {..., "repaydate": bizdate, "repayamount": 500}}.
            Map<String, Object> repayEntry = DynamicObjectCompareHelper.dynamicObj2Map(suretyEntry);
            Map<String, Map<String, Object>> repayMap = new HashMap<>(2);

            DynamicObject suretyBill = suretyEntry.getDynamicObject("suretybill");

            // The loan-contract lookup only runs when the entry has no surety bill and the bill
            // has a loan contract.
            if (EmptyUtil.isEmpty(suretyBill) && EmptyUtil.isNoEmpty(repay.getDynamicObject("loancontractbill"))) {
                suretyBill = SuretyHelper.loadSuretyBillByDebit(repay.getDynamicObject("loancontractbill").getLong("id"));
            }
            if (EmptyUtil.isEmpty(suretyBill)) {
                continue;
            }
            long suretyId = suretyBill.getLong("id");
            repayMap.put(String.valueOf(suretyId), repayEntry);
            repayEntry.put("repaydate", repay.getDate("bizdate"));
            repayEntry.put("repayamount", suretyEntry.getBigDecimal("suretyrepayamt"));
            returnDataMap.put("valueMap", repayMap);
            String returnData = SerializationUtils.toJsonString(returnDataMap);
            operateOption.setVariableValue("returnDataMap", returnData);
            // debitId and debitType tell the surety operation which source bill triggered it.
            operateOption.setVariableValue("debitId", String.valueOf(repay.getPkValue()));
            operateOption.setVariableValue("debitType", repay.getDataEntityType().getName());
            // One operation runs per entry, so entries resolving to the same surety bill each call
            // it separately.
            TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", new Object[]{suretyId}, operateOption);
        }
    }
}
