/*
 * Blocks audit of bills whose reversal mark is "1" unless every tally row's tally amount equals
 * its unoffset amount. All fields are loaded so that an anonymous validator can read the mark and
 * the tallyentryentity rows. The validator adds one error per mismatching row, keyed to the bill
 * number.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核销单审核插件
 * 特殊核销单审核时校验“记账金额”与“未冲销金额”是否相等，不相等不允许通过
 */
public class TallyBillAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The mark is read through the extended entity and turned into a string, so
                    // "1" is matched by its text form.
                    String reversalmark = dataEntity.getValue("reversalmark").toString();
                    if ("1".equals(reversalmark)) {
                        DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.getValue("tallyentryentity");
                        for (DynamicObject entry : entrys) {
                            BigDecimal tallyamount = entry.getBigDecimal("tallyamount");
                            BigDecimal unoffsetamount = entry.getBigDecimal("unoffsetamount");
                            // compareTo ignores scale, so 100.00 and 100 count as equal. By
                            // contrast, tallyamount 100 with unoffsetamount 80 fails.
                            if (tallyamount.compareTo(unoffsetamount) != 0) {
                                // A bill with three mismatching rows gets three identical
                                // messages, because nothing stops after the first one.
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("单据编号为%1$s的单据，“记账金额”与“未冲销金额”不相等，不允许审核通过。", "TallyBillAuditPlugin_1", "fi-fr-opplugin", new Object[0])
                                                , dataEntity.getBillNo()));
                            }
                        }
                    }
                }
            }
        });
    }
}
