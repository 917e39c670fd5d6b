/*
 * Save plugin for the tally bill. It loads every field and registers TallyBillSaveValidator to
 * check the bill before saving.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fr.opplugin.validator.TallyBillSaveValidator;

/**
 * 核销单保存校验插件
 */

public class TallyBillSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // 全字段
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 注册校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TallyBillSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only delegates to the base class, so no extra work happens before the save transaction.
        super.beforeExecuteOperationTransaction(e);
    }


}
