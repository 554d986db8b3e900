/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    /** The main table of the form (see TableDefine for its id). */
    public static TableDefine loadMainTableDefine(String entityName) {
        return new TableDefine(entityName);
    }
}
