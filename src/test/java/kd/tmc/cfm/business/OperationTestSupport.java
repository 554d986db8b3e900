/*
 * Gives each test class an empty store, a way to seed it from JSON, a runner for one form
 * operation and readers for bills and errors. Because JUnit runs this @BeforeEach before any
 * subclass one, seed data from a subclass always lands in a cleared store.
 */
package kd.tmc.cfm.business;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.DataFile;
import kd.bos.stub.Engine;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Runs operations as the platform does: a fresh store loaded from JSON, then the operation engine. */
public abstract class OperationTestSupport {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    protected static void given(String json) {
        // Every single quote becomes a double quote so JSON can be written inside Java strings; an
        // apostrophe inside a value would be changed too.
        DataFile.read(json.replace('\'', '"'));
    }

    protected static OperationResult run(String form, String op, Object[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String v : variables) {
            // A variable is split at its first '=' into name and value; a string without '=' makes
            // substring throw.
            int eq = v.indexOf('=');
            option.setVariableValue(v.substring(0, eq), v.substring(eq + 1));
        }
        OperationResult result = Engine.execute(form, op, ids, option);
        // Prints a report of every run to the test log.
        System.out.println(Runner.report(form, op, Arrays.asList(ids), result));
        return result;
    }

    protected static DynamicObject load(Object id) {
        return Store.load(id);
    }

    protected static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        // Each error message gets a trailing newline, which is why the exact-match assertions end
        // each message with \n.
        result.getAllErrorInfo().forEach(e -> sb.append(e.getMessage()).append('\n'));
        return sb.toString();
    }
}
