/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.opservice.common.chain;

/** 业务批处理器基类 */
public abstract class AbstractBusinessBatchHandler implements BusinessBatchHandler {
    public AbstractBusinessBatchHandler() {
    }
}
