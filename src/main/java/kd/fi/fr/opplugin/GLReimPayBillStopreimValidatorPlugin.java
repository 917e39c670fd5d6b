/*
 * Validates the stop-payment operation on a payment bill. For every selected bill it runs two
 * helper checks and a request-type check, and attaches a separate error for each one that fails.
 * The checks do not stop at the first failure, so one bill can collect up to three messages, and
 * any one of them blocks that bill. The fields declared in onPreparePropertys are loaded onto the
 * data entities before the validator reads them.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.opplugin.helper.GLReimBillStopreimHelper;

/**
 * 报销付款单-止付校验插件
 */
public class GLReimPayBillStopreimValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Appending after the base call keeps any keys the base class added. Only requestbilltype
        // is read in this file; the entry amounts and billstatus are loaded onto the entity passed
        // to the helper checks.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("paymentplan.lockedamt");
        e.getFieldKeys().add("paymentplan.unlockamt");
        e.getFieldKeys().add("paymentplan.payamount");
        e.getFieldKeys().add("tallydetails.tallyamount");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("requestbilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator receives the bills through getDataEntities, so each check runs
        // once per bill in the batch.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // This result only decides whether the status message is added; the amount
                    // check below still runs for the same bill.
                    boolean checkStatus = GLReimBillStopreimHelper.checkStatus(dynamicObject);
                    if (!checkStatus) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("仅单据状态为审核通过或部分付款，且不存在负数行时允许止付。",
                                        "GLReimPayBillStopreimValidatorPlugin_1", "fi-fr-opplugin", new Object[0]));
                    }
                    boolean checkAmt = GLReimBillStopreimHelper.checkAmt(dynamicObject);
                    if (!checkAmt) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("当前单据存在下游在途单据或无可止付金额，不允许止付。",
                                        "GLReimPayBillStopreimValidatorPlugin_2", "fi-fr-opplugin", new Object[0]));
                    }
                    // The type is compared as a string against each enum value, so a null or
                    // unlisted type matches neither branch and adds nothing.
                    String requestBillType = dynamicObject.getString("requestbilltype");
                    // Salary and insurance requests share one message template with the enum's
                    // display name filled into the first placeholder. A bill has a single type, so
                    // at most one of the two branches fires.
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)) {
                        String msg =
                            String.format(ResManager.loadKDString("%1$s不允许止付。",
                                "GLReimPayBillStopreimValidatorPlugin_5", "fi-fr-opplugin", new Object[0]),
                                RequestBillTypeEnum.SALARYREQUEST.getName());
                        addErrorMessage(dataEntity, msg);
                    }
                    if (StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                        String msg =
                            String.format(ResManager.loadKDString("%1$s不允许止付。",
                                "GLReimPayBillStopreimValidatorPlugin_5", "fi-fr-opplugin", new Object[0]),
                                RequestBillTypeEnum.INSURANCEREQUEST.getName());
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        });
    }
}
