/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

/** 业务批处理器：操作服务的一段处理，doFilter 通过时才执行 */
public interface BusinessBatchHandler {
    /** 是否处理这批单据 */
    boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param);

    /** 操作执行前 */
    void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param);

    /** 操作执行 */
    void doProcess(DynamicObject[] bizBills, BusinessHandleParam param);

    /** 提交事务前 */
    void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param);
}
