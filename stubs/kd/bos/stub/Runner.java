/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The start: does the platform's part when a user performs an operation on bills.
 * Usage: Runner DATAFILE FORM OPKEY ID[,ID...] [key=value ...]
 * Reads the data file into the store, performs the operation, prints each bill's result and every
 * message, and writes the store back to the file.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: Runner DATAFILE FORM OPKEY ID[,ID...] [key=value ...]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        DataFile.read(file);
        List<Object> ids = new ArrayList<>();
        for (String id : args[3].split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = Engine.execute(args[1], args[2], ids.toArray(), option);
        System.out.println(report(args[1], args[2], ids, result));
        DataFile.write(file);
    }

    /** What the user is shown: the operation's outcome, each bill's, and every message. */
    public static String report(String form, String op, List<Object> ids, OperationResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append(form).append(' ').append(op).append(": ").append(result.isSuccess() ? "success" : "failed");
        for (Object id : ids) {
            boolean ok = result.getSuccessPkIds().stream().anyMatch(pk -> Values.same(pk, id));
            String no = result.getBillNos().entrySet().stream().filter(e -> Values.same(e.getKey(), id))
                    .map(e -> " " + e.getValue()).findFirst().orElse("");
            sb.append("\n  bill ").append(id).append(no).append(": ").append(ok ? "done" : "not done");
        }
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            sb.append("\n  ").append(e.getLevel()).append(e.getPkValue() == null ? "" : " [bill " + e.getPkValue() + "]")
                    .append(": ").append(e.getMessage());
        }
        if (result.getMessage() != null && result.getAllErrorInfo().stream()
                .noneMatch(e -> result.getMessage().equals(e.getMessage()))) {
            sb.append("\n  ").append(result.getMessage());
        }
        return sb.toString();
    }
}
