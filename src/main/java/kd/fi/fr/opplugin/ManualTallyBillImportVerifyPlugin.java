/*
 * Balance import verification operation for manual tally bills. After the transaction, it picks
 * the bills that were imported and whose verifytag is "N", then passes them to
 * ImportVerifyUtil.importDataVerify. Bills the result lists as failed are dropped from both the
 * save list and the operation's success ids. The remaining bills are saved, and the returned opMsg
 * is added as an error-level validation entry.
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
import kd.fi.fr.opplugin.validator.ManualTallyBillImportVerifyValidator;
import kd.fi.fr.utils.ImportVerifyUtil;

/**
 * <p>
 * 余额导入校验操作
 *
 **/
public class ManualTallyBillImportVerifyPlugin extends AbstractOperationServicePlugIn {

    /**
     * 预准备属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ManualTallyBillImportVerifyValidator());

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        List<DynamicObject> bills = new ArrayList<DynamicObject>(16);
        OperationResult operationResult = this.getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        for (DynamicObject bill : args.getDataEntities()) {
            boolean importTag = bill.getBoolean("importtag");
            String verifyTag = bill.getString("verifytag");
            // Bills that were not imported, or whose verifytag is anything other than "N", are
            // neither verified nor saved here.
            if (importTag && "N".equals(verifyTag)) {
                // 导入，并且校验标志未勾选，就需要进行下面逻辑
                bills.add(bill);
            }
        }
        //进行余额校验
        Map<String, Object> resultMap = ImportVerifyUtil.importDataVerify(bills.toArray(new DynamicObject[0]));
        // The cast assumes the utility returns ids as a List of Long under "failList". A null or
        // empty list leaves both the bills and the success ids unchanged.
        List<Long> failList = (List<Long>) resultMap.get("failList");
        String opMsg = (String) resultMap.get("opMsg");
        if (failList != null && !failList.isEmpty()) {
            Iterator<DynamicObject> billIterator = bills.iterator();
            while(billIterator.hasNext()){
                DynamicObject bill = billIterator.next();
                // Failed bills are removed through the iterator, so they are not saved below.
                if(failList.contains(bill.getLong("id"))){
                    billIterator.remove();
                }
            }
            Iterator<Object> successIterator = successPkIds.iterator();
            while(successIterator.hasNext()){
                // The cast assumes the success pks are Long values, so that contains matches the
                // ids in failList.
                Long id = (Long)successIterator.next();
                if(failList.contains(id)){
                    successIterator.remove();
                }
            }
        }
        // Saves only the bills that passed verification; when none qualified or all failed, the
        // array is empty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // opMsg is added unconditionally as one Error entry with no pk, whether or not any bill
        // failed.
        ValidationErrorInfo info = new ValidationErrorInfo("",
                null, 0, 0, "errorcode_001", "",
                opMsg, ErrorLevel.Error);
        ValidateResult validateResult = new ValidateResult();
        validateResult.addErrorInfo(info);
        validateResults.add(validateResult);
    }
}
