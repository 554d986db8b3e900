/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;
import kd.bos.stub.Settings;
import kd.bos.stub.Store;

/**
 * Raw SQL. Every route leads to one in-memory H2 database, opened on first use; its tables come
 * from the DDL files (*.sql) under "ddl/" in the module's resources, each run once when the
 * database is opened. Ids come from the store's one generator.
 */
public class DB {
    private static final String DDL_DIR = "ddl";
    private static Connection connection;

    private DB() {
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return queryDataSet(algoKey, dbRoute, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    MapRow row = new MapRow();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return new ListDataSet(rows);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** The connection to the in-memory database; opened, and its tables created, on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                Connection c = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1", "sa", "");
                for (String ddl : Settings.resourceTexts(DDL_DIR, ".sql")) {
                    try (Reader reader = new java.io.StringReader(ddl)) {
                        RunScript.execute(c, reader);
                    }
                }
                connection = c;
            } catch (SQLException | IOException e) {
                throw new KDException("cannot open the in-memory database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static KDException fail(String sql, SQLException e) {
        return new KDException(e.getMessage() + " [" + sql + "]", e);
    }
}
