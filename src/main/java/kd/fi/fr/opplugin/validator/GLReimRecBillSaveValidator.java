/*
 * Save-time checks on a reimbursement receipt bill. The bill number must be present, and a bill
 * created from a source bill must keep both its tally and settlement entries. The two failures are
 * reported as separate messages.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @description：收款报账单保存校验
 */
public class GLReimRecBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billNo = (String)dataEntity.getValue("billno");
            if(StringUtils.isEmpty(billNo)){
                errorMsg.append(ResManager.loadKDString("单据编号不允许为空，请联系管理员检查编码规则。", "GLReimPayBillSaveValidator_3", "fi-fr-opplugin"));
                // The separator is appended after the text, so this message ends in a line break.
                errorMsg.append("\n\r");
            }
            if (errorMsg.length()>0){
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
            // 有来源单据时，记账明细和结算信息分录不能为空
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dynamicObject.getString("resourcebillno"))) {
                DynamicObjectCollection tallyentry = dynamicObject.getDynamicObjectCollection("tallyentry");
                DynamicObjectCollection settleentry = dynamicObject.getDynamicObjectCollection("settleentry");
                // Either collection being empty is enough, since the message asks for the whole
                // bill to be deleted.
                if (CollectionUtils.isEmpty(tallyentry) || CollectionUtils.isEmpty(settleentry)) {
                    final String msg = ResManager.loadKDString("记账明细或结算信息分录为空，请整单删除。","GLReimPayBillSaveValidator_4","fi-fr-opplugin");
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
