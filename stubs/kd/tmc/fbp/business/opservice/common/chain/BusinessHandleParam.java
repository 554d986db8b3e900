/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.opservice.common.chain;

/** 批处理参数：入参（出参不读，不记录） */
public class BusinessHandleParam {
    private final Object inParam;

    public BusinessHandleParam(Object inParam, Object outParam) {
        this.inParam = inParam;
    }

    public Object getInParam() {
        return inParam;
    }
}
