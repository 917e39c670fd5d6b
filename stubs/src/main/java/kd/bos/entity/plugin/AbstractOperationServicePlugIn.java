/*
 * Stand-in for the host platform's operation plug-in base: the events of the operation pipeline,
 * each with no default behaviour, and the entity, option and result of the running operation.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the operation engine before the events. */
    public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // An event for plug-ins; the platform adds no fields of its own here.
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // An event for plug-ins; the platform adds no validators of its own here.
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // An event for plug-ins before the transaction.
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // An event for plug-ins at the start of the transaction.
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // An event for plug-ins after the transaction.
    }
}
