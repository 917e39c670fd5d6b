/*
 * Save operation plugin for the manual tally bill that adds ManualTallyBillSaveValidator to the
 * operation's validators.
 */
package kd.fi.fr.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fr.opplugin.validator.ManualTallyBillSaveValidator;

/**
 * <p>
 * 手工理赔保存插件
 *
 **/
public class ManualTallyBillSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class handler runs before the save validator is added.
        super.onAddValidators(e);
        //保存校验器
        e.addValidator(new ManualTallyBillSaveValidator());
    }
}
