/*
 * Voucher generation operation for manual tally bills. onAddValidators reads the ismanualtallybill
 * option into isSscCreateVoucher and passes it to the validator, so the flag is fixed before
 * validation runs. After the transaction, each bill is sent on its own to GenVoucherUtil. A
 * returned or thrown error removes that bill from the success ids and adds an error entry prefixed
 * with its bill number. The bills still counted as successful are then reloaded and their
 * isgenvoucher flag is set to "1".
 */
package kd.fi.fr.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ManualTallyBillGenVoucherValidator;
import kd.fi.fr.utils.GenVoucherUtil;

/**
 * <p>
 * 生成凭证
 *
 **/
public class ManualTallyBillGenVoucherPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ManualTallyBillGenVoucherPlugin.class);
    /**
     * 模块编码
     */
    private static final String APP_NUMBER = "fr";
    /**
     * Per plugin instance. It is set only in onAddValidators and stays false unless the option
     * equals "true" exactly.
     */
    private boolean isSscCreateVoucher = false;
    private static final String OP_GENVOUCHER = "genvoucher";

    /**
     * <p>
     * 预准备属性
     *
     **/
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
        fields.add("tallyentryentity.seq");

    }

    /**
     * 添加校验器
     *
     * @param e 事件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //获取参数
        OperateOption operateOption = getOption();
        try {
            String tag = operateOption.getVariableValue("ismanualtallybill");
            // The comparison is case-sensitive, so a missing value or a value such as "TRUE"
            // leaves the flag false.
            if (StringUtils.isNotEmpty(tag) && "true".equals(tag)) {
                isSscCreateVoucher = Boolean.parseBoolean(tag);
            }
        } catch (Exception ex) {
            // A failure reading the option is only logged, and the validator is still added with
            // the flag false.
            log.info("获取ismanualtallybill值失败：" + ex.getMessage());
        }
        e.addValidator(new ManualTallyBillGenVoucherValidator(isSscCreateVoucher));
    }

    /**
     * <p>
     * 生成凭证
     *
     **/
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

        DynamicObject[] datas = args.getDataEntities();
        OperationResult operationResult = this.getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Each bill gets its own call and its own try block, so one failing bill does not stop
        // vouchers for the rest.
        for (DynamicObject data : datas) {
            //获取单据上的各字段值
            Map<Long, Long> refMap = new HashMap<Long, Long>(2);//保存凭证关联信息
            Map<Long, String> resultMap = new HashMap<Long, String>(2);//保存异常信息
            //注意参数key
            Map<String, Object> paramMap = new HashMap<>(8);
            // The app id is looked up from the "fr" module number and passed under the key
            // "appId".
            paramMap.put("appId", GenVoucherUtil.getCurrentAppId(APP_NUMBER));
            try {
                // The code below treats a non-empty returned map as failure for this bill, keyed
                // by bill id.
                resultMap = GenVoucherUtil.createFrManualTallyBillVouchers(new DynamicObject[]{data}, refMap, paramMap);
            } catch (Exception e) {
                log.error("生成凭证失败" + e.getMessage(), e);
                // A thrown exception is turned into the same shape as a returned error: the bill
                // id mapped to a localized message.
                resultMap.put(
                        data.getLong("id"),
                        ResManager.loadKDString("生成凭证失败。", "ManualTallyBillGenVoucherPlugin_0",
                                "fi-fr-opplugin", new Object[0]));
            }
            if (!resultMap.isEmpty()) {
                //处理提示信息
                // 一次只有一个key
                Object[] keys = resultMap.keySet().toArray();
                // Only the first key is removed from the success ids. Since each call handles one
                // bill, that key is the current bill's id.
                if (successPkIds.size() > 0 && keys != null && keys.length > 0) {
                    successPkIds.remove(keys[0]);
                }
                String errMsg = resultMap.get(data.getPkValue());
                // The bill number is prefixed so the user can tell which bill failed, for example
                // "billno: message".
                errMsg = data.getString("billno") + ": " + errMsg;
                if (StringUtils.isNotBlank(errMsg)) {
                    // The error is built with the bill's pk and ErrorLevel.Error, then appended to
                    // the operation's validate errors so it shows in the operation result.
                    ValidationErrorInfo info = new ValidationErrorInfo("",
                            data.getPkValue(), 0, 0, "errorcode_001", "",
                            errMsg, ErrorLevel.Error);
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.addErrorInfo(info);
                    validateResults.add(validateResult);
                }
            }
        }
        // Only ids that are still in successPkIds after the removals above get isgenvoucher set to
        // "1".
        if (!CollectionUtils.isEmpty(successPkIds)) {
            setIsGenVoucher(successPkIds, "1");
        }
    }

    /**
     * Loads only the isgenvoucher field of fr_manualtallybill for the given ids, sets it to value
     * on each bill, and saves them all in one call. An empty list returns before any query.
     */
    private void setIsGenVoucher(List<Object> pkIds, String value) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        DynamicObject[] bills =
                BusinessDataServiceHelper.load("fr_manualtallybill", "isgenvoucher",
                        new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);
    }
}
