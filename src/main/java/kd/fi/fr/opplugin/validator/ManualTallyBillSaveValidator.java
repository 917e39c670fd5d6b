/*
 * Rejects saving a manual tally bill whose bill number is null or empty, with a message pointing
 * to the coding rule.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;

/**
 * @Description 手工入账单保存校验
 **/
public class ManualTallyBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            // 错误消息
            final StringBuilder errorMsg = new StringBuilder();
            // 编号校验
            String billNo = (String) dataEntity.getValue("billno");
            // This is the only check, so the buffer holds either nothing or this one message.
            if (StringUtils.isEmpty(billNo)) {
                errorMsg.append(ResManager.loadKDString("单据编号不允许为空，请联系管理员检查编码规则。",
                        "GLReimPayBillSaveValidator_3", "fi-fr-opplugin", new Object[0]));
                // The line break separates this message from any later messages in the buffer.
                errorMsg.append("\n\r");
            }
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
