/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Bill numbers from the store's per-form counter (FORM-0001, FORM-0002 ...). Numbers handed out but
 * not yet saved are remembered, so that several numbers taken before a save differ.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> GIVEN = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String next = Store.nextNumber(entityName);
        int cut = next.lastIndexOf('-');
        String prefix = next.substring(0, cut + 1);
        String digits = next.substring(cut + 1);
        int counter = Math.max(Integer.parseInt(digits), GIVEN.getOrDefault(entityName, 0) + 1);
        GIVEN.put(entityName, counter);
        return prefix + String.format("%0" + digits.length() + "d", counter);
    }
}
