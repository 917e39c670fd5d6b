/*
 * Runs an import verification over manual tally template bills once the operation's transaction
 * has finished. onPreparePropertys loads every field of the entity, onAddValidators adds the bill
 * validator, and afterExecuteOperationTransaction picks imported bills still marked unverified and
 * passes them to ImportVerifyUtil. It then removes the ids the utility reports as failed from both
 * that selection and the operation's success ids, saves the rest, and appends the utility's
 * message as an Error-level validation entry.
 */
package kd.fi.fr.opplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ManualTallyTplBillImportVerifyValidator;
import kd.fi.fr.utils.ImportVerifyUtil;

/**
 * 手工记账模板导入校验
 */
public class ManualTallyTplImportVerifyPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // billEntityType comes from the base plugin; adding all of its keys makes importtag,
        // verifytag and id available below.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 添加操作校验器。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ManualTallyTplBillImportVerifyValidator());
    }

    /**
     * 操作事务提交后，调用该方法。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 模板列表
        List<DynamicObject> bills = new ArrayList<>(16);
        OperationResult operationResult = getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            boolean importTag = bill.getBoolean("importtag");
            // 校验状态：未校验
            String verifyTag = bill.getString("verifytag");
            // 已导入 && 未校验
            if (importTag && "N".equals(verifyTag)) {
                bills.add(bill);
            }
        }
        // The utility is called even when nothing was selected, with an empty array.
        Map<String, Object> resultMap = ImportVerifyUtil.importDataVerify(bills.toArray( new DynamicObject[0]));
        List<Long> failList = (List<Long>) resultMap.get("failList");
        String opMsg = (String) resultMap.get("opMsg");
        if (failList != null && !failList.isEmpty()) {
            // Removal goes through the iterator so the list can shrink while it is walked.
            for (Iterator<DynamicObject> iterator = bills.iterator(); iterator.hasNext();) {
                DynamicObject bill = iterator.next();
                if (failList.contains(bill.getLong("id"))) {
                    iterator.remove();
                }
            }
            for (Iterator<Object> iterator = successPkIds.iterator(); iterator.hasNext();) {
                // Each success id is cast to Long before the lookup, matching the element type
                // failList is cast to.
                Long id = (Long) iterator.next();
                if (failList.contains(id)) {
                    iterator.remove();
                }
            }
        }
        SaveServiceHelper.save(bills.toArray( new DynamicObject[0]));
        // 校验结果的消息提示
        ValidationErrorInfo info = new ValidationErrorInfo("", null, 0, 0, "errorcode_001",
                "", opMsg, ErrorLevel.Error);
        ValidateResult validateResult = new ValidateResult();
        validateResult.addErrorInfo(info);
        validateResults.add(validateResult);
    }
}
