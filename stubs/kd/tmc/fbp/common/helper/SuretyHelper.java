/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** 保证金。保证金单 "fbd_suretybill" 以 debitid 记录所担保的债务单据（如借款合同）的 id */
public class SuretyHelper {
    private static final String SURETY_FORM = "fbd_suretybill";

    /** 债务单据的保证金单（按保存顺序的第一张），没有时为 null */
    public static DynamicObject loadSuretyBillByDebit(long debitId) {
        List<DynamicObject> bills = Query.load(SURETY_FORM, new QFilter[]{new QFilter("debitid", "=", debitId)}, "id");
        return bills.isEmpty() ? null : bills.get(0);
    }
}
