/*
 * Blocks voucher generation for manual tally bills. For each bill it first checks the bill status,
 * unless the validator was built for SSC voucher creation. It then checks whether a tracker record
 * already points to the bill. Both checks write into one buffer, and the first message found makes
 * the later check skip, so each bill gets at most one error.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * @Description 手工入账单生成凭证校验器
 **/
public class ManualTallyBillGenVoucherValidator extends AbstractValidator {
    /**
     * Set once by the constructor; when true, the status check is skipped and only the
     * existing-voucher check runs.
     */
    private boolean isSscCreateVoucher;
    public ManualTallyBillGenVoucherValidator(boolean isSscCreateVoucher){
        this.isSscCreateVoucher = isSscCreateVoucher;
    }
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            //错误信息
            final StringBuilder errorMsg = new StringBuilder();
            if(!this.isSscCreateVoucher){
                //校验单据状态
                this.checkBillStatus(errorMsg,dataEntity);
            }
            //校验单据是否生成过凭证
            this.checkVoucherExist(errorMsg,dataEntity);
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    private void checkBillStatus(final StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // An earlier failure ends this check, keeping one message per bill.
        if (errorMsg.length() > 0) {
            return;
        }
        final String billStatus = (String) dataEntity.getValue("billstatus");
        // 只有“审核通过”状态的单据才能生成凭证
        if (!StringUtils.equals(billStatus, BillStatusEnum.PASS_STATUS.getType())) {
            errorMsg.append(ResManager.loadKDString("只有“审核通过”状态的单据才能生成凭证。",
                    "ManualTallyBillGenVoucherValidator_0", "fi-fr-opplugin", new Object[0]));
        }

    }

    private void checkVoucherExist(final StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        // Any ai_daptracker row whose sourcebillid equals this bill's primary key counts as a
        // voucher already generated.
        final QFilter filter = new QFilter("sourcebillid", "=", dataEntity.getBillPkId());
        boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
        if (isExist) {
            errorMsg.append(ResManager.loadKDString("单据已生成凭证。",
                    "ManualTallyBillGenVoucherValidator_1", "fi-fr-opplugin", new Object[0]));
        }
    }
}
