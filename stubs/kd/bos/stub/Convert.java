/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Bill conversion by the rules in the module's settings, and the source → target links. */
public final class Convert {
    private Convert() {
    }

    public static void pushAndSave(String source, String target, DynamicObject[] data, OperateOption opt,
                                   OperationResult result) {
        throw new UnsupportedOperationException("push " + source + " > " + target);
    }
}
