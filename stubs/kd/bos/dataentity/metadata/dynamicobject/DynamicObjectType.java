/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.Settings;

/** A form's (or an entry's) type: its name, and the properties the module's settings declare for it. */
public class DynamicObjectType {
    private String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExtendName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return Settings.properties(name);
    }
}
