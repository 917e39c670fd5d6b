/*
 * Validates tally bills on save and binds itself to the ssc_tallyapplybill entity in
 * initializeConfiguration. A missing bill number yields one error and skips the other checks for
 * that bill. Otherwise, when the reversal mark is "2", each detail row is checked so that its
 * unoffset amount and tally amount do not share a sign. getTitle maps the request bill type to the
 * title used in those messages, the same way the submit validator does.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class TallyBillSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			
			String billNo = (String) dataEntity.getValue("billno");
			if (StringUtils.isEmpty(billNo)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("单据编号不允许为空，请联系管理员检查编码规则。", "TallyBillSaveValidatorPlugin_0",
								"ssc-task-opplugin", new Object[] {}),
						ErrorLevel.Error);
			} else {
				// Starts as an empty string so that a missing request type reaches getTitle as
				// blank and selects the default title.
				String requestbilltype = "";
				Object requestbilltypeValue = dataEntity.getValue("requestbilltype");
				if (requestbilltypeValue != null) {
					requestbilltype = (String) requestbilltypeValue;
				}
				// 冲销标志为“2”时，冲销金额与原记账金额不能同号
				if ("2".equals(dataEntity.getValue("reversalmark").toString())) {
					DynamicObjectCollection tallyentryentity = (DynamicObjectCollection) dataEntity
							.getValue("tallyentryentity");
					// An empty detail list produces no message here.
					if (!tallyentryentity.isEmpty()) {
						// One-based row number, incremented once per row whether or not a message
						// was added.
						int i = 1;
						for (DynamicObject tallyentry : tallyentryentity) {

							BigDecimal unoffsetamount = tallyentry.getBigDecimal("unoffsetamount");
							BigDecimal tallyamount = tallyentry.getBigDecimal("tallyamount");

							// A zero in either amount never triggers an error. For example,
							// unoffset 200 with tally 30 fails, while 200 with -30 passes.
							if (unoffsetamount.compareTo(BigDecimal.ZERO) > 0
									&& tallyamount.compareTo(BigDecimal.ZERO) > 0) {
								this.addMessage(dataEntity,
										ResManager.loadKDString("第%1$s行，原%2$s记账金额为正，冲销金额不允许为正。",
												"TallyBillSaveValidatorPlugin_1", "fi-fr-opplugin",
												new Object[] { i, getTitle(requestbilltype) }),
										ErrorLevel.Error);
							}

							if (unoffsetamount.compareTo(BigDecimal.ZERO) < 0
									&& tallyamount.compareTo(BigDecimal.ZERO) < 0) {
								this.addMessage(dataEntity,
										ResManager.loadKDString("第%1$s行，原%2$s记账金额为负，冲销金额不允许为负。",
												"TallyBillSaveValidatorPlugin_2", "fi-fr-opplugin",
												new Object[] { i, getTitle(requestbilltype) }),
										ErrorLevel.Error);
							}

							i++;
						}

					}
				}
			}
		}
	}

	/**
	 * 根据申请单类型获取单据标题
	 */
	private String getTitle(String requestbilltype) {

		String title = ResManager.loadKDString("记账申请单", "TallyApplyBillPlugin_10", "fi-fr-formplugin",
				new Object[] {});

		// Refers to the dataentity StringUtils by its full name, since the simple name StringUtils
		// here means the imported kd.bos.util class.
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(requestbilltype)) {
			if (requestbilltype.equals(RequestBillTypeEnum.SALARYPROVISION.getValue())
					|| requestbilltype.equals(RequestBillTypeEnum.INSURANCEPROVISION.getValue())) {
				title = ResManager.loadKDString("薪酬计提报账单", "TallyApplyBillPlugin_11", "fi-fr-formplugin",
						new Object[] {});
			} else if (requestbilltype.equals(RequestBillTypeEnum.TAXPROVISION.getValue())) {
				title = ResManager.loadKDString("税金计提报账单", "TallyApplyBillPlugin_12", "fi-fr-formplugin",
						new Object[] {});
			}
		}

		return title;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// Binds the validator to the ssc_tallyapplybill entity after the base configuration is set
		// up.
		this.setEntityKey("ssc_tallyapplybill");
	}
}
