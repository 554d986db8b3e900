/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The extensions installed at an extension point. None are installed here, so a call reaches no
 * plug-in and gives an empty list.
 */
public class PluginProxy<T> {
    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    /** Calls the function on every installed extension and gives their results, in order: none here. */
    public <R> List<R> callReplace(Function<T, R> function) {
        return new ArrayList<>();
    }
}
