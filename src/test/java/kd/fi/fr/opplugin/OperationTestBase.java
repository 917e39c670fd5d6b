/*
 * Gives the operation tests a shared harness: before each test a new in-memory H2 database is
 * opened, data files from the test classpath are stored through Host.load, and bills are either
 * loaded by id or passed as they stand to OperationServiceHelper. JUnit runs this class's
 * @BeforeEach before a subclass's, so each subclass's data file always lands in the new, empty
 * store. Validation messages are flattened out of the result for assertions.
 */
package kd.fi.fr.opplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Each test starts on an empty store, loads its data files and runs operations through the engine.
 */
abstract class OperationTestBase {

    /**
     * Numbers the databases test1, test2, and so on. It is static because JUnit by default makes a
     * new instance for each test method, and an instance field would start at 0 each time.
     */
    private static int store;

    @BeforeEach
    void emptyStore() {
        // A database name not used before in this JVM gives an empty in-memory database, so no
        // rows carry over from an earlier test. checkStopStatusBranches also calls this directly
        // to start each of its cases fresh.
        DataStore.open("jdbc:h2:mem:test" + (++store));
    }

    void load(String... resources) throws Exception {
        for (String resource : resources) {
            // getResource returns null for a file that is not on the test classpath, and toURI
            // then throws a NullPointerException.
            Host.load(new File(getClass().getClassLoader().getResource(resource).toURI()).getPath());
        }
    }

    /**
     * A Long id binds to this Object... overload. A DynamicObject binds to the more specific
     * DynamicObject... overload.
     */
    OperationResult run(String entity, String opKey, Object... ids) {
        return run(entity, opKey, OperateOption.create(), ids);
    }

    OperationResult run(String entity, String opKey, OperateOption option, Object... ids) {
        // Reading the bills back from the store first means the operation sees them as saved, not
        // as edited in memory.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(entity));
        return OperationServiceHelper.executeOperate(opKey, entity, bills, option);
    }

    /**
     * Runs on the caller's objects, so a test can change fields without saving first and can read
     * what the operation wrote into them.
     */
    OperationResult run(String entity, String opKey, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(opKey, entity, bills, OperateOption.create());
    }

    DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Only messages from the validate result are gathered, bill by bill in the engine's order.
     * Errors held elsewhere in the result are left out.
     */
    static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (ValidationErrorInfo info : validateResult.getAllErrorInfo()) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }

    static String text(OperationResult result) {
        // Joining the messages into one line lets a failed assertTrue show every message at once.
        return String.join("|", messages(result));
    }
}
