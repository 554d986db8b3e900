/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity.botp.runtime;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import kd.bos.stub.Settings;

/**
 * The main table of a form. Its id is a stable number derived from the name of the table the form is
 * kept in (forms that share a table share the id), so that link rows can name their source table.
 */
public class TableDefine {
    private final String tableName;

    public TableDefine(String entityName) {
        this.tableName = Settings.table(entityName);
    }

    public Long getTableId() {
        return tableIdOf(tableName);
    }

    /** The table id of a table name: the CRC-32 of the name. */
    public static long tableIdOf(String tableName) {
        CRC32 crc = new CRC32();
        crc.update(tableName.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
