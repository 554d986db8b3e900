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
    private final Class<T> type;
    private final String extPointName;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type, String extPointName) {
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type, extPointName);
    }

    /** Calls the function on every installed extension and gives their results, in order. */
    public <R> List<R> callReplace(Function<T, R> function) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }

    @Override
    public String toString() {
        return extPointName + " (" + type.getName() + ")";
    }
}
