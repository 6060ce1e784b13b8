/*
 * Before each test, sets current user 10 and saves the base platform rows: organisation 1, period
 * type 2 with periods 3 (January 2024) and 8 (February 2024), two book types and two account
 * books, one of them without a period type. It then opens a new transaction and, inside it, saves
 * the archiveclass setting; after each test the transaction is rolled back. Helpers seed rows from
 * JSON and run operations with option pairs, as API calls or as form operations. Every message an
 * operation reports is collected into tips, and further helpers read rows, errors and ids back.
 */
package kd.fi.evp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.HostConsole;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base data of the platform, a setting of the archive class, and each test's own rows rolled back after it.
 * Operations run as the console runs them: rows or ids through the registered operation and its form side.
 */
public abstract class EvpTestBase {
    /**
     * Messages the operations report through their tip callback, in call order; PoolTest compares
     * the whole list.
     */
    protected final List<String> tips = new ArrayList<>();
    private TXHandle tx;

    @BeforeEach
    void baseData() {
        RequestContext.get().setUser(10L, "张三");
        // Clears any API context, so operations run as console calls unless api sets one.
        ServiceApiContext.setContext(null);
        data("bos_user", "[{id:10,number:'u10',name:'张三'}]");
        data("bos_org", "[{id:1,number:'org1',name:'示例公司',uniformsocialcreditcode:'91110000000000001X'}]");
        data("bd_periodtype", "[{id:2,number:'pt'}]");
        data("bd_period", "[{id:3,number:'202401',name:'2024年1期',periodtype:2,begindate:'2024-01-01',enddate:'2024-01-31'},"
            + "{id:8,number:'202402',periodtype:2,begindate:'2024-02-01',enddate:'2024-02-29'}]");
        data("bd_accountbookstype", "[{id:4,number:'main'},{id:6,number:'nopt'}]");
        data("gl_accountbook", "[{id:5,org:1,bookstype:4,periodtype:2},{id:7,org:1,bookstype:6}]");
        // Opens after the base rows are saved and before the setting, so the setting and
        // everything the test writes belong to this transaction.
        tx = TX.requiresNew("test");
        op("save", "evp_sysconfig", "[{number:'archiveclass',value:'archive.ArchiveStandIn'}]");
    }

    @AfterEach
    void rollback() {
        // Marks the transaction for rollback before closing it, so one test's rows don't reach the
        // next.
        tx.markRollback();
        tx.close();
    }

    protected static void data(String entity, String json) {
        SaveServiceHelper.save(HostConsole.rows(entity, JSON.parseArray(json)));
    }

    /** Options come as name, value pairs. */
    protected OperationResult op(String opKey, String entity, String json, String... options) {
        OperateOption option = OperateOption.create();
        // Options are read as pairs: ("isfrompage","1","pageid","p93") sets two variables. An odd
        // count fails on the last name.
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return HostConsole.operate(opKey, entity, JSON.parseArray(json), option, tips::add);
    }

    protected OperationResult api(String opKey, String entity, String json) {
        ServiceApiContext.setContext(new ServiceApiContext());
        try {
            return op(opKey, entity, json);
        } finally {
            // Runs in finally, so even a throwing operation doesn't leave later calls running as
            // API calls.
            ServiceApiContext.setContext(null);
        }
    }

    /** A form operation class run on an entity whose form it is bound to. */
    protected OperationResult form(DefaultEntityOperate operate, String entity, String opKey) {
        // Runs with no rows; the result says whether the form operation accepts this entity.
        operate.setContext(entity, opKey, new ArrayList<>(), tips::add, OperateOption.create());
        return operate.invokeOperation();
    }

    protected static void archiveClass(String value) {
        // Saves with the existing setting row's id, so the value is replaced rather than a second
        // archiveclass row added.
        data("evp_sysconfig", "[{id:" + rows("evp_sysconfig", "number", "archiveclass").get(0).getLong("id")
            + ",value:'" + value + "'}]");
    }

    protected static DynamicObject row(String entity, Object id) {
        // Loads by primary key; tests expect null once the row is deleted.
        return MemoryStore.load(entity, id);
    }

    protected static List<DynamicObject> rows(String entity, String field, Object value) {
        return QueryServiceHelper.load(entity, new QFilter(field, "=", value).toArray());
    }

    protected static List<String> errors(OperationResult result) {
        // Messages of every error and validation entry, in result order.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    protected static long id(OperationResult result) {
        // Takes the first successful primary key; an operation with no success throws here.
        return (Long) result.getSuccessPkIds().get(0);
    }
}
