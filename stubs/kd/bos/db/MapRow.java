/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.db;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Row;

/** A result row read from the database: column values by lower-cased column name; SQL NULL gives null. */
public class MapRow implements Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String column, Object value) {
        values.put(column.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public Object get(String field) {
        String key = field.toLowerCase(Locale.ROOT);
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("no column " + field + " in " + values.keySet());
        }
        return values.get(key);
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
