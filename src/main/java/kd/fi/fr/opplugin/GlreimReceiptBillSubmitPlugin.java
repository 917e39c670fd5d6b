/*
 * Submit operation plugin for the receipt bill. It lists header and entry fields to load,
 * including tally and settle entry ids, source entry ids and the settlement customer. It then
 * registers the validator shared with the audit plugin plus a tally amount validator.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fr.opplugin.validator.GLReimRecBillTallyAmtValidator;

public class GlreimReceiptBillSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * 预准备属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resourcebillno");
        // Entry ids are requested explicitly so rows of tallyentry and settleentry carry their
        // identifiers when loaded.
        fieldKeys.add("tallyentry.id");
        fieldKeys.add("settleentry.id");
        fieldKeys.add("requestbilltype");
        fieldKeys.add("resourcebillno");
        fieldKeys.add("paytype");
        fieldKeys.add("tallyentry");
        fieldKeys.add("tallyentry.resourceentryid");
        fieldKeys.add("settleentry.customer");
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new GlreimRecBillSubmitValidatorPlugin());
        e.addValidator(new GLReimRecBillTallyAmtValidator());
    }
}
