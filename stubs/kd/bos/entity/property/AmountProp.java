/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity.property;

/** A property; amount fields are AmountProp, the others are plain properties of this class's parent. */
public class AmountProp extends kd.bos.dataentity.metadata.clr.SimpleProperty {
    public AmountProp(String name, String displayName) {
        super(name, displayName);
    }
}
