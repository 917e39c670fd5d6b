/*
 * Performs a full reversal of the provision bills (ssc_tallyapplybill) linked to a reimbursement
 * bill. The inline validator rejects a bill whose status is not PASS, WAITPAY, PARTPAY or PAYED.
 * It also rejects a bill with no usable link id in assoapply, or whose linked bills have no
 * unoffset amount left. For bills that pass, beginOperationTransaction collects the same ids,
 * loads those provision bills and runs their "pushandsave" operation. It then serializes that
 * operation's errors into this operation's option variables so the caller can read them.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * @description 费用报账单全额冲销计提
 * */
public class GLReimPayBillReversalProvisionPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The assoapply entries and their assoreimbillid values hold the links to the provision
        // bills. billstatus is needed by the validator.
        fieldKeys.add("assoapply");
        fieldKeys.add("assoreimbillnum");
        fieldKeys.add("assoreimbillid");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    //单据状态
                    String billStatus = dataEntity.getString("billstatus");
                    // These four statuses are the only ones allowed. Any other, including an empty
                    // status, adds an error.
                    boolean status = StringUtils.equals(billStatus, BillStatusEnum.PASS_STATUS.getType())
                            || StringUtils.equals(billStatus, BillStatusEnum.WAITPAY_STATUS.getType())
                            || StringUtils.equals(billStatus, BillStatusEnum.PARTPAY_STATUS.getType()) ||
                            StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType());

                    if (!status) {
                        String msg = ResManager.loadKDString("“单据状态”不在“审核通过、等待付款、部分付款或已付款”中，不允许全额冲销计提。", "GLReimPayBillReversalProvisionPlugin_1", "fi-fr-opplugin", new Object[0]);
                        addErrorMessage(extendedDataEntity, msg);
                    }

                    //关联的计提单
                    DynamicObjectCollection assoApplyEntrys = dataEntity.getDynamicObjectCollection("assoapply");
                    if (assoApplyEntrys.isEmpty()) {
                        String msg = ResManager.loadKDString("未关联计提单，不允许冲销。", "GLReimPayBillReversalProvisionPlugin_2", "fi-fr-opplugin", new Object[0]);
                        addErrorMessage(extendedDataEntity, msg);
                    }else {
                        // Entries with an empty assoreimbillid are skipped. The rest are parsed as
                        // long ids for the query.
                        List<Long> provisionIds = new ArrayList<>(assoApplyEntrys.size());
                        for (DynamicObject entry : assoApplyEntrys) {
                            String provisionId = entry.getString("assoreimbillid");
                            if (StringUtils.isNotEmpty(provisionId)) {
                                provisionIds.add(Long.parseLong(provisionId));
                            }
                        }

                        //计提单未冲销金额合计为0时，不允许再次冲销
                        if (!provisionIds.isEmpty()) {
                            BigDecimal unoffsetamount = BigDecimal.ZERO;
                            // The key is built from the runtime class of this inline validator.
                            String algoKey = this.getClass() + ".validate()";
                            String selFields = "id, billno, tallyentryentity.id, tallyentryentity.seq, tallyentryentity.unoffsetamount";
                            QFilter qFilter = new QFilter("id", "in", provisionIds);
                            // Selecting tallyentryentity fields returns one row per tally entry of
                            // each linked bill. The sum therefore covers every entry of every
                            // linked bill.
                            try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "ssc_tallyapplybill", selFields, new QFilter[]{qFilter}, null)) {
                                for (Row row : dSet) {
                                    unoffsetamount = unoffsetamount.add(row.getBigDecimal("tallyentryentity.unoffsetamount"));
                                }
                            }

                            // Example: entries with unoffset 50, 0 and 0 total 50, so the bill
                            // passes. If every entry is 0 the total is 0, and the reversal is
                            // rejected as already done. compareTo also treats 0.00 as zero.
                            if (unoffsetamount.compareTo(BigDecimal.ZERO)==0) {
                                String msg = ResManager.loadKDString("单据均已被全额冲销，无需再次冲销。", "GLReimPayBillReversalProvisionPlugin_3", "fi-fr-opplugin", new Object[0]);
                                addErrorMessage(extendedDataEntity, msg);
                            }
                        } else {
                            String msg = ResManager.loadKDString("未关联计提单，不允许冲销。", "GLReimPayBillReversalProvisionPlugin_2", "fi-fr-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The pushandsave errors of every bill are gathered, so the option variables hold them all.
        List<OperateErrorInfo> allErrorInfo = new ArrayList<>(10);
        List<OperateErrorInfo> validateErrorList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            //收集关联的计提单id
            DynamicObjectCollection assoApplyEntrys = dataEntity.getDynamicObjectCollection("assoapply");
            // The ids are collected again here because the validator's list is local to it.
            List<Long> provisionIds = new ArrayList<>(assoApplyEntrys.size());
            for (DynamicObject entry : assoApplyEntrys) {
                String provisionId = entry.getString("assoreimbillid");
                if (StringUtils.isNotEmpty(provisionId)) {
                    provisionIds.add(Long.parseLong(provisionId));
                }
            }

            //全额冲销计提单据
            if (!provisionIds.isEmpty()) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("ssc_tallyapplybill");
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(provisionIds.toArray(new Object[provisionIds.size()]), dataEntityType);
                if(dynamicObjects!=null && dynamicObjects.length>0){
                    //执行单据推 pushandsave
                    OperateOption operateOption = OperateOption.create();
                    // currbizappid is forwarded to the pushandsave operation only when it is
                    // present in this operation's options and is non-empty.
                    boolean hasAppId = getOption().containsVariable("currbizappid");
                    if (hasAppId){
                        String appId = getOption().getVariableValue("currbizappid");
                        if(StringUtils.isNotEmpty(appId)){
                            operateOption.setVariableValue("currbizappid",appId);
                        }
                    }
                    // The result is not checked for success, so errors from pushandsave never
                    // cancel this operation themselves. They are only passed on through the option
                    // variables below.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "ssc_tallyapplybill", dynamicObjects, operateOption);

                    allErrorInfo.addAll(operationResult.getAllErrorInfo());
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    // Validation errors are nested inside each ValidateResult, so they are
                    // flattened into one list before serialization.
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    for (ValidateResult validate : validateErrors) {
                        validateErrorList.addAll(validate.getAllErrorInfo());
                    }
                    //记录错误信息
                    String opErrorMsg = SerializationUtils.toJsonString(allErrorInfo);
                    String validateMsg = SerializationUtils.toJsonString(validateErrorList);

                    // These keys are rewritten for each processed bill with the errors gathered so far.
                    getOption().setVariableValue("oprrrormsg", opErrorMsg);
                    getOption().setVariableValue("validatemsg", validateMsg);
                }

            }
        }
    }

}
