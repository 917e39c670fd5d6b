/*
 * Submit operation plugin for the manual tally bill. It loads every field of the bill entity and
 * registers ManualTallyBillSubmitValidator, the same validator the audit plugin runs.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator;

/**
 * <p>
 * 手工理赔提交插件
 *
 **/
public class ManualTallyBillSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * 预准备属性
     *
     * @param e 事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // All field keys are requested so that every header and entry field is present on the
        // entities the validator receives.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 添加校验器
     *
     * @param e 事件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ManualTallyBillSubmitValidator());
    }
}
