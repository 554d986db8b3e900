/*
 * Holds the two lease contract entity codes and tells whether a given entity name is one of them.
 */
package kd.tmc.cfm.common.constant;

/**
 * 融资相关实体编码
 */
public final class CfmEntityConst {
    /** 融资租赁合同 */
    public static final String FL_LEASECONTRACTBILL = "fl_leasecontractbill";
    /** 融资租赁期初合同 */
    public static final String FL_LEASECONTRACTBILL_INIT = "fl_leasecontractbill_init";

    private CfmEntityConst() {
    }

    /** 是否融资租赁合同（租赁合同用 creditlimit 字段，且不按担保债权人匹配） */
    public static boolean isLeaseContractBill(String entityName) {
        // Calls equals on the constants, so a null name gives false instead of an exception.
        return FL_LEASECONTRACTBILL.equals(entityName) || FL_LEASECONTRACTBILL_INIT.equals(entityName);
    }
}
