/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.business.opservice;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/** How the operation engine hands a service its variables and result. */
public final class ServiceBridge {
    private ServiceBridge() {
    }

    public static void init(AbstractTmcBizOppService service, Map<String, String> variables, OperationResult result) {
        service.operationVariable = variables;
        service.operationResult = result;
    }
}
