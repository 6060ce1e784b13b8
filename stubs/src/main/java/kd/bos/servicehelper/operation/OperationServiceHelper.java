// Stand-in for the kd.bos host platform: runs one registered operation as the platform does: plug-ins and
// service created, rows validated, the action in a transaction, the result returned to the plug-ins.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] rows = Arrays.stream(pks).map(pk -> MemoryStore.load(entity, pk)).filter(Objects::nonNull)
            .toArray(DynamicObject[]::new);
        return executeOperate(opKey, entity, rows, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] rows, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject registration = type.getOperation(opKey);
        if (registration == null) {
            throw new KDBizException("operation " + opKey + " is not registered on " + entity);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = registration.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractOperationServicePlugIn plugin = create(classes.getString(i));
            plugin.setContext(type, option);
            plugins.add(plugin);
        }
        EntityOperateService service = null;
        if (registration.getString("service") != null) {
            service = create(registration.getString("service"));
            service.setContext(type, option);
        }
        plugins.forEach(p -> p.initialize(new InitOperationArgs()));
        List<String> fieldKeys = new ArrayList<>();
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(rows);
        plugins.forEach(p -> p.onAddValidators(validatorArgs));
        List<AbstractValidator> validators = validatorArgs.getValidators();
        if (service != null) {
            service.prepare(fieldKeys, validators);
        }

        OperationResult result = new OperationResult();
        result.setBillCount(rows.length);
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(rows));
        for (AbstractValidator validator : validators) {
            validator.preparePropertys();
            ExtendedDataEntity[] entities = valid.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.validate(entity, option, entities).forEach(result::addErrorInfo);
            valid.removeAll(validator.getRefusedRows());
        }
        DynamicObject[] left = valid.toArray(new DynamicObject[0]);
        if (left.length > 0) {
            try {
                plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(left)));
                try (TXHandle tx = TX.requiresNew(opKey)) {
                    try {
                        act(registration.getString("type"), service, entity, left);
                        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(left)));
                    } catch (RuntimeException e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(left)));
                valid.forEach(row -> result.getSuccessPkIds().add(row.getLong("id")));
            } catch (RuntimeException e) {
                valid.forEach(row -> result.addErrorInfo(OperateErrorInfo.of(row, String.valueOf(e.getMessage()),
                    ErrorLevel.FatalError)));
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        plugins.forEach(p -> p.onReturnOperation(new ReturnOperationArgs(result)));
        return result;
    }

    private static void act(String type, EntityOperateService service, String entity, DynamicObject[] rows) {
        // In this stub, an operation with no service class changes the store only when its type is
        // save or delete. Any other type, such as the platform's submit or audit, leaves the rows
        // as they are, although on the platform those operations carry out their own action.
        if (service != null) {
            service.execute(rows);
        } else if ("save".equals(type)) {
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(type)) {
            DeleteServiceHelper.delete(entity, new QFilter("id", "in", Arrays.stream(rows).map(row -> row.getLong("id"))
                .collect(Collectors.toList())).toArray());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("class not loadable: " + className);
        }
    }
}
