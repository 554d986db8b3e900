/* Example of a calling module (not part of the platform): does the caller's part for LoanBillYkxServiceHelper's public calls. */
package kd.bos.stub;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.opservice.loanbill.LoanBillYkxServiceHelper;

/**
 * Usage: YkxRunner DATAFILE CALL ID[,ID...], CALL one of audit, confirm, unaudit, unconfirm, rollback.
 * Reads the data file into the store, makes the call for each loan bill (pre-deducted interest),
 * saves what the call set on the loan bill as the caller's own operation on it does, prints each result
 * and its messages, and writes the store back to the file.
 */
public final class YkxRunner {
    private YkxRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: YkxRunner DATAFILE audit|confirm|unaudit|unconfirm|rollback ID[,ID...]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        DataFile.read(file);
        for (String id : args[2].split(",")) {
            DynamicObject loanBill = Store.load(Long.parseLong(id.trim()));
            DynamicObject found = Store.load(loanBill.getPkValue());
            OperationResult result = call(args[1], loanBill);
            // 调用方自己对提款单的操作保存调用所设置的字段
            Engine.keepNestedSaves(loanBill, found);
            Store.put(loanBill);
            System.out.println(result == null ? "cfm_loanbill " + id.trim() + " " + args[1] + ": nothing to do"
                    : Runner.report("cfm_loanbill " + id.trim(), args[1], new ArrayList<>(result.getSuccessPkIds()), result));
        }
        DataFile.write(file);
    }

    private static OperationResult call(String name, DynamicObject loanBill) {
        switch (name) {
            case "audit":
                return LoanBillYkxServiceHelper.auditLoanBillForYkx(loanBill);
            case "confirm":
                return LoanBillYkxServiceHelper.confirmLoanBillForYkx(loanBill);
            case "unaudit":
                return LoanBillYkxServiceHelper.unAuditLoanBillForYkx(loanBill);
            case "unconfirm":
                return LoanBillYkxServiceHelper.unConfirmLoanBillForYkx(loanBill);
            case "rollback":
                return LoanBillYkxServiceHelper.rollbackLoanBillForYkx(loanBill);
            default:
                throw new IllegalArgumentException("unknown call: " + name);
        }
    }
}
