/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Bill numbers from the store's per-form counter (FORM-0001, FORM-0002 ...); the store remembers the
 * numbers handed out but not yet saved, so that several numbers taken before a save differ.
 */
public class CodeRuleServiceHelper {
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return Store.nextNumber(entityName);
    }
}
