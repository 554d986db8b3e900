/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Settings;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return "t_" + getName();
    }

    /** The main org field of the form ("org" unless the settings name another). */
    public String getMainOrg() {
        return Settings.mainOrg(getName());
    }
}
