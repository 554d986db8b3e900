/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the default (Chinese) text, formatted with the arguments when there are any. */
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }
}
