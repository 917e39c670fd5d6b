/*
 * Stand-in for the host platform's operation engine. It runs an operation of a bill entity the way
 * the platform does: the plug-ins bound in the metadata are asked for fields and validators, the
 * validators run, bills with Error or FatalError results drop out, then come
 * beforeExecuteOperationTransaction, beginOperationTransaction (which may cancel), the platform's
 * own work for the operation (save, status change, delete or nothing) and
 * afterExecuteOperationTransaction.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Runs the operation in process without a database transaction, unlike the platform's engine: each
 * bill is saved or deleted one by one and stays written if a later step or plug-in throws, and the
 * plug-ins' endOperationTransaction and rollbackOperation events are never raised.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        MainEntityType.Operation operation = type.getOperation(operationKey);
        ThreadCache.clear();
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : operation.plugins) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
                plugin.initialize(type, option, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initializeConfiguration();
            if (validator.getEntityKey() != null && !validator.getEntityKey().equals(entityName)) {
                continue;
            }
            validator.initialize(extended, operationKey, option);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
            }
            for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                    failed.add(info.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        if (bills.length == 0) {
            return result;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, bills);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, bills);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(beginArgs);
            if (beginArgs.isCancelOperation()) {
                return result;
            }
        }
        for (DynamicObject bill : bills) {
            switch (operation.type) {
                case "save":
                    DataStore.save(bill);
                    break;
                case "status":
                    bill.set("billstatus", operation.status);
                    DataStore.save(bill);
                    break;
                case "delete":
                    DataStore.delete(type, bill.getLong("id"));
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, bills);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(afterArgs));
        result.setSuccess(result.getSuccessPkIds().size() == dataEntities.length);
        return result;
    }
}
