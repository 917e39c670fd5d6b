/*
 * Submit operation plugin for the manual tally template bill that loads every field of the bill
 * entity and registers ManualTallyTplBillSubmitValidator.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fr.opplugin.validator.ManualTallyTplBillSubmitValidator;

public class ManualTallyTplBillSubmitPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field of the bill entity is loaded so the validator can read any of them.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new ManualTallyTplBillSubmitValidator());
    }
}
