/*
 * Handles the "unaudit" operation by writing an un-audit message onto each bill. The message is
 * built by getUnauditmsg from an operation option named after the bill number, followed by any
 * text already stored in unauditmsg. If any bill ends up with an empty message, the whole
 * operation is cancelled. Other operation keys pass through untouched apart from the registered
 * validator.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fr.opplugin.validator.GLReimPayBillUnauditValidator;

/**
 *  @Description: 单据操作处理
 * */
public class GLReimPayBillOperatePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // unauditmsg must be loaded so getUnauditmsg can read the existing text and the
        // transaction can overwrite it.
        fieldKeys.add("unauditmsg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimPayBillUnauditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();

        if(StringUtils.equals("unaudit",operationKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject entity : dataEntities) {
                String unauditmsg = getUnauditmsg(entity);
                // A single empty message cancels the whole batch and stops the loop, so bills
                // later in the array are not processed.
                if (StringUtils.isEmpty(unauditmsg)) {
                    e.setCancelOperation(true);
                    return;
                }
                entity.set("unauditmsg", unauditmsg);
            }
        }
    }

    private String getUnauditmsg(DynamicObject dataEntity) {
        String msg = "";
        // The option key is the bill number followed by "msg". For example, billno "X1" is looked
        // up as "X1msg".
        if (getOption().containsVariable(dataEntity.get("billno") + "msg")) {
            msg = getOption().getVariableValue(dataEntity.get("billno") + "msg");
        }
        String unauditmsg = (String)dataEntity.get("unauditmsg");
        if(StringUtils.isNotEmpty(unauditmsg)){
            // The stored text is appended after a CRLF. Example: option "A" and stored "B" give
            // "A\r\nB". With no option and stored "B" the result is "\r\nB", which is non-empty,
            // so the operation is not cancelled.
            msg = msg + "\r\n"  + unauditmsg;
        }
        return msg;
    }

}
