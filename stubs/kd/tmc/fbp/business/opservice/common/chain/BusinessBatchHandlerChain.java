/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.opservice.common.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** 业务批处理链：按加入顺序，对 doFilter 通过的处理器执行对应的环节 */
public class BusinessBatchHandlerChain {
    private final List<BusinessBatchHandler> handlers = new ArrayList<>();
    private BusinessHandleParam handleParam;

    public BusinessBatchHandlerChain() {
    }

    public BusinessBatchHandlerChain addHandler(BusinessBatchHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    public BusinessHandleParam getHandleParam() {
        return handleParam;
    }

    public void setHandleParam(BusinessHandleParam param) {
        this.handleParam = param;
    }

    public void doBeforeProcess(DynamicObject[] bizBills) {
        for (BusinessBatchHandler handler : handlers) {
            if (handler.doFilter(bizBills, handleParam)) {
                handler.doBeforeProcess(bizBills, handleParam);
            }
        }
    }

    public void doProcess(DynamicObject[] bizBills) {
        for (BusinessBatchHandler handler : handlers) {
            if (handler.doFilter(bizBills, handleParam)) {
                handler.doProcess(bizBills, handleParam);
            }
        }
    }

    public void doBeforeCommit(DynamicObject[] bizBills) {
        for (BusinessBatchHandler handler : handlers) {
            if (handler.doFilter(bizBills, handleParam)) {
                handler.doBeforeCommit(bizBills, handleParam);
            }
        }
    }
}
