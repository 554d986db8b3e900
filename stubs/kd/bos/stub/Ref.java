/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

/** A saved reference to another object in the store, resolved again on access. */
public final class Ref {
    public final String form;
    public final long id;

    public Ref(String form, long id) {
        this.form = form;
        this.id = id;
    }
}
