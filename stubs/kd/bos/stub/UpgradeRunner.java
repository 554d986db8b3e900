/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The platform's upgrade run for one step: the in-memory database gets its tables from the module's
 * DDL, then the rows of ROWS.sql (INSERT statements); the store gets the base data of DATAFILE (optional).
 * Then the step's beforeExecuteSqlWithResult is called, its result printed, and every table that
 * ROWS.sql filled is printed row by row.
 * Usage: UpgradeRunner STEPCLASS ROWS.sql [DATAFILE]
 */
public final class UpgradeRunner {
    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UpgradeRunner STEPCLASS ROWS.sql [DATAFILE]");
            System.exit(2);
        }
        String rows = Files.readString(Paths.get(args[1]), StandardCharsets.UTF_8);
        if (args.length > 2) {
            DataFile.read(Paths.get(args[2]));
        }
        Connection c = DB.connection();
        RunScript.execute(c, new StringReader(rows));
        IUpgradeService step = (IUpgradeService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        UpgradeResult result = step.beforeExecuteSqlWithResult("1.0", "", "tmc", args[1]);
        System.out.println(args[0] + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getLog() == null ? "" : "\n  log: " + result.getLog())
                + (result.getErrorInfo() == null ? "" : "\n  error: " + result.getErrorInfo()));
        Set<String> tables = new LinkedHashSet<>();
        Matcher m = Pattern.compile("(?i)insert\\s+into\\s+(\\w+)").matcher(rows);
        while (m.find()) {
            tables.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        try (Statement st = c.createStatement()) {
            for (String table : tables) {
                System.out.println(table + ":");
                try (ResultSet rs = st.executeQuery("select * from " + table + " order by 1")) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder("  ");
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Object v = rs.getObject(i);
                            if (v instanceof java.math.BigDecimal) {
                                v = ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
                            }
                            sb.append(i > 1 ? ", " : "").append(meta.getColumnLabel(i).toLowerCase(Locale.ROOT))
                                    .append('=').append(v);
                        }
                        System.out.println(sb);
                    }
                }
            }
        }
    }
}
