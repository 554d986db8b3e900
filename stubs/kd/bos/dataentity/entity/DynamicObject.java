/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Ref;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * A bill, an entry row or a piece of base data: its form's name and a map of property values.
 * A saved reference is kept as its id and resolved again from the store when read.
 */
public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** true for the copies the store keeps: they never cache what they resolve. */
    boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String formName) {
        this(new kd.bos.entity.MainEntityType(formName));
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : Values.toLong(id);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values (references unresolved); for the stand-ins. */
    public Map<String, Object> values() {
        return values;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().get(name) != null;
    }

    public Object get(String name) {
        Object v = values.get(name);
        if (v == null && !values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return null;
            }
            if ("id".equals(name)) {
                return getPkValue();
            }
            // a bill read through a reference shows its number and status as "number" and "status"
            if ("number".equals(name) && values.containsKey("billno")) {
                return values.get("billno");
            }
            if ("status".equals(name) && values.containsKey("billstatus")) {
                return values.get("billstatus");
            }
            if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
                Object ref = values.get(name.substring(0, name.length() - 3));
                return ref instanceof Ref ? ((Ref) ref).id
                        : ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        if (v instanceof Ref) {
            DynamicObject resolved = Store.resolve((Ref) v);
            if (!stored && resolved != null) {
                values.put(name, resolved);
            }
            return resolved;
        }
        return v;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && value != null) {
            value = Values.toLong(value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        if (!stored) {
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
