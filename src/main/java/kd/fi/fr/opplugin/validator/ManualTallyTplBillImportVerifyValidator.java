/*
 * Allows the import check on manual tally template bills only if importtag is true and verifytag
 * is still "N". Any other bill gets a single error.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class ManualTallyTplBillImportVerifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            //错误信息
            final StringBuilder errorMsg = new StringBuilder();
            this.checkBillStatus(errorMsg, dataEntity);
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    private void checkBillStatus(final StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // The buffer is created fresh for each bill, so this early return only matters if another
        // check runs first.
        if (errorMsg.length() > 0) {
            return;
        }
        // verifytag must equal "N" exactly; null or any other value fails the check.
        final Boolean importTag = (Boolean) dataEntity.getValue("importtag");
        final String verifyTag = (String) dataEntity.getValue("verifytag");
        // 只有导入单据且未完成导入校验的单据才能进行导入校验
        if (!importTag || !"N".equals(verifyTag)) {
            errorMsg.append(ResManager.loadKDString("该单据非导入单据或该单据已完成导入校验。",
                "ManualTallyBillImportVerifyValidator_0", "fi-fr-opplugin", new Object[0]));
        }

    }

}
