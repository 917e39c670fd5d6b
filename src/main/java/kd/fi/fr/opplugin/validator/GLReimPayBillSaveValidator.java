/*
 * Save-time check that a reimbursement pay bill has an accounting organisation and a bill number;
 * both failures are gathered into one Error message per bill.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;

/**
 * @description：付款报账单保存校验
 */
public class GLReimPayBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject accOrg = (DynamicObject)dataEntity.getValue("accountingorg");
            String billNo = (String)dataEntity.getValue("billno");
            if (accOrg == null) {
                errorMsg.append(ResManager.loadKDString("核算组织不允许为空。","GLReimPayBillSaveValidator_1","fi-fr-opplugin"));
            }
            if(StringUtils.isEmpty(billNo)){
                // A line break goes in only when the organisation message was already written, so
                // a lone bill-number failure has no leading separator.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(errorMsg)) {
                    errorMsg.append("\n\r");
                }
                errorMsg.append(ResManager.loadKDString("单据编号不允许为空，请联系管理员检查编码规则。", "GLReimPayBillSaveValidator_3", "fi-fr-opplugin"));
            }
            if (errorMsg.length()>0){
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
