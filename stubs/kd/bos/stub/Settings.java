/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.entity.property.AmountProp;

/**
 * The module's form settings, read from every src/main/resources/bizsettings/*.json and merged:
 * "tables" (forms kept as one table), "mainorg", "operations" (form → op key → type, validators,
 * services, target), "rules" ("source>target" conversion rules) and "properties" (field metadata).
 */
public final class Settings {
    private static JSONObject all;

    private Settings() {
    }

    /** One operation's binding. */
    public static final class Binding {
        public String type;
        public List<String> validators = new ArrayList<>();
        public List<String> services = new ArrayList<>();
        /** the target form of a push-and-save */
        public String target;
        public String name;
    }

    private static synchronized JSONObject all() {
        if (all == null) {
            JSONObject merged = new JSONObject(true);
            for (String text : files()) {
                merge(merged, JSON.parseObject(text));
            }
            all = merged;
        }
        return all;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else if (old instanceof JSONArray && e.getValue() instanceof JSONArray) {
                ((JSONArray) old).addAll((JSONArray) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    private static List<String> files() {
        try {
            return resourceTexts("bizsettings", ".json");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the module's settings", e);
        }
    }

    /**
     * The texts (UTF-8) of the resource files under a directory of the class path, its subdirectories
     * included, whose names end with the suffix; in the order of their paths.
     */
    public static List<String> resourceTexts(String dir, String suffix) throws IOException {
        List<String> texts = new ArrayList<>();
        Enumeration<URL> dirs = Settings.class.getClassLoader().getResources(dir);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                List<JarEntry> entries = conn.getJarFile().stream()
                        .filter(e -> e.getName().startsWith(dir + "/") && e.getName().endsWith(suffix))
                        .sorted(Comparator.comparing(JarEntry::getName)).collect(Collectors.toList());
                for (JarEntry entry : entries) {
                    try (InputStream in = conn.getJarFile().getInputStream(entry)) {
                        texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } else {
                try (Stream<Path> paths = Files.walk(Paths.get(url.toURI()))) {
                    Iterable<Path> files = paths.filter(p -> p.toString().endsWith(suffix)).sorted()::iterator;
                    for (Path p : files) {
                        texts.add(Files.readString(p, StandardCharsets.UTF_8));
                    }
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
        return texts;
    }

    private static JSONObject section(String name) {
        JSONObject s = all().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** The table a form is kept in: itself unless the settings join it to another. */
    public static String table(String form) {
        String t = section("tables").getString(form);
        return t == null ? form : t;
    }

    public static String mainOrg(String form) {
        String org = section("mainorg").getString(form);
        return org == null ? "org" : org;
    }

    public static Binding binding(String form, String op) {
        JSONObject ops = section("operations").getJSONObject(form);
        JSONObject b = ops == null ? null : ops.getJSONObject(op);
        if (b == null) {
            return null;
        }
        Binding binding = new Binding();
        binding.type = b.getString("type");
        binding.target = b.getString("target");
        binding.name = b.getString("name");
        if (b.getJSONArray("validators") != null) {
            binding.validators.addAll(b.getJSONArray("validators").toJavaList(String.class));
        }
        if (b.getJSONArray("services") != null) {
            binding.services.addAll(b.getJSONArray("services").toJavaList(String.class));
        }
        return binding;
    }

    /** The conversion rule from one form to another, or null. */
    public static JSONObject rule(String source, String target) {
        return section("rules").getJSONObject(source + ">" + target);
    }

    public static DataEntityPropertyCollection properties(String form) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        JSONObject fields = section("properties").getJSONObject(form);
        if (fields != null) {
            for (String field : fields.keySet()) {
                JSONObject p = fields.getJSONObject(field);
                String name = p.getString("name");
                props.add(p.getBooleanValue("amount") ? new AmountProp(field, name) : new SimpleProperty(field, name));
            }
        }
        return props;
    }
}
