/*
 * Checks tally application bills before submission and adds an error message to each bill whose
 * header or detail rows break a rule. validate hands every entity to validateEntity.
 * validateEntity stops at the first header problem: a missing tally date, a missing organization
 * currency or no detail rows. Otherwise it checks the rows in order, reporting at most one date or
 * currency problem per row before moving on. Rows that pass those checks also get the reversal
 * sign check, whose messages take the bill title from getTitle.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class TallyApplyBillSubmitValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(TallyApplyBillSubmitValidator.class);

	@Override
	public void validate() {

		// Each entity is checked on its own, and messages attach to the entity being checked, so
		// one bad bill does not stop checks on the others.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			this.validateEntity(dataEntity);
		}
		
	}

	/**
	 * Header checks return early, so a bill missing its tally date gets only that one message and
	 * none about currency or rows.
	 */
	private void validateEntity(ExtendedDataEntity dataEntity) {
		
		//记账日期
		Date tallyDate = (Date) dataEntity.getValue("tallydate");
		if(tallyDate == null){
			this.addMessage(dataEntity, ResManager.loadKDString("请填写“记账日期”。", "TallyApplyBillSubmitValidator_1","fi-fr-opplugin",new Object[0]), ErrorLevel.Error);
			return;
		}
		
		//是否多币种
		Boolean isCurrency = (Boolean) dataEntity.getValue("iscurrency");
		//组织本位币
		DynamicObject orgCurrency = (DynamicObject) dataEntity.getValue("orgcurrency");
		if(orgCurrency == null) {
			this.addMessage(dataEntity, ResManager.loadKDString("组织本位币不能为空。", "TallyApplyBillSubmitValidator_4","fi-fr-opplugin",new Object[0]), ErrorLevel.Error);
			return;
		}
		
		//记账明细
		DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.getValue("tallyentryentity");
		if (entrys.size() <= 0) {
			this.addMessage(dataEntity,
					ResManager.loadKDString("请填写“记账明细”。", "TallyApplyBillSubmitValidator_6", "fi-fr-opplugin", new Object[0]),
					ErrorLevel.Error);
			return;
		}
		
		// One-based row number for messages. Every path through the loop body increments it
		// exactly once, so it matches the row's position even when a row is skipped with continue.
		int i = 1;
		
		// A null request type is passed on as it is; getTitle falls back to the default title.
		String requestbilltype = (String) dataEntity.getValue("requestbilltype");
		for (DynamicObject entry : entrys) {
			//业务日期
			Date bizDate = entry.getDate("businessdate");
			if (bizDate == null) {
				this.addMessage(dataEntity, String.format(ResManager.loadKDString("记账明细第%s行，请填写业务日期。",
						"TallyApplyBillSubmitValidator_2", "fi-fr-opplugin", new Object[0]), i),
						ErrorLevel.Error);
				i++;
				continue;
			}
			
			//业务日期不晚于记账日期
			if (bizDate.after(tallyDate)) {
				// Reached only when the business date is strictly later, because after is strict:
				// a business date equal to the tally date passes, and one a day later is rejected.
				this.addMessage(dataEntity, ResManager.loadKDString("业务日期不能晚于记账日期。", "GlreimRecBillSubmitValidatorPlugin_1", "fi-fr-opplugin", new Object[0]), ErrorLevel.Error);
				i++;
				continue;
			}
			
			// Currency checks apply only to multi-currency bills; a single-currency row goes
			// straight to the reversal check.
			if(isCurrency) {//多币种
				//币种
				DynamicObject entryCurrency = (DynamicObject) entry.get("entrycurrency");
				if(orgCurrency == null || entryCurrency == null) {
					this.addMessage(dataEntity, String.format(ResManager.loadKDString("请填写“记账明细”第%s行：“币种”。",
							"TallyApplyBillSubmitValidator_5", "fi-fr-opplugin", new Object[0]), i),
							ErrorLevel.Error);
					i++;
					continue;
				}
				//币种与组织本位币不同时，汇率表不能为空
				if(orgCurrency.getLong("id") != entryCurrency.getLong("id")) {
                  	DynamicObject exrateTableObj = (DynamicObject) entry.get("exratetable");
                	if(exrateTableObj == null) {
                      	this.addMessage(dataEntity, String.format(ResManager.loadKDString("请填写“记账明细”第%s行：“汇率表”。",
							"TallyApplyBillSubmitValidator_3", "fi-fr-opplugin", new Object[0]), i),
							ErrorLevel.Error);
					i++;
					continue;
                    }
				}
			}
			
			//冲销标志为“2”时，冲销金额与原记账金额不能同号
			if ("2".equals(dataEntity.getValue("reversalmark").toString())) {
				// Runs only when the bill's reversal mark is "2". A row whose unoffset amount and
				// tally amount share a sign, for example 100 and 50, gets an error, while 100 and
				// -50 passes, and so does any zero amount.
				BigDecimal unoffsetamount = entry.getBigDecimal("unoffsetamount");
				BigDecimal tallyamount = entry.getBigDecimal("tallyamount");
				
				if (unoffsetamount.compareTo(BigDecimal.ZERO) > 0 && tallyamount.compareTo(BigDecimal.ZERO) > 0) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("第%1$s行，原%2$s记账金额为正，冲销金额不允许为正。",
									"TallyBillSaveValidatorPlugin_1", "fi-fr-opplugin", new Object[] {i,getTitle(requestbilltype) }),
							ErrorLevel.Error);
				}

				if (unoffsetamount.compareTo(BigDecimal.ZERO) < 0 && tallyamount.compareTo(BigDecimal.ZERO) < 0) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("第%1$s行，原%2$s记账金额为负，冲销金额不允许为负。",
									"TallyBillSaveValidatorPlugin_2", "fi-fr-opplugin", new Object[] {i,getTitle(requestbilltype) }),
							ErrorLevel.Error);
				}
			}
			
			// Advances the row number for a row that reached the end without an early continue.
			i++;
		}
	}
	
	
	/**
	 * 根据申请单类型获取单据标题
	 */
	private String getTitle(String requestbilltype) {
		
		// Starts from the generic tally application title. Salary or insurance provision types
		// share the salary provision title and tax provision gets its own; any other type keeps
		// the default.
		String title = ResManager.loadKDString("记账申请单", "TallyApplyBillPlugin_10",
				"fi-fr-formplugin", new Object[]{});
		
		if (StringUtils.isNotBlank(requestbilltype)) {
			if (requestbilltype.equals(RequestBillTypeEnum.SALARYPROVISION.getValue())
					|| requestbilltype.equals(RequestBillTypeEnum.INSURANCEPROVISION.getValue())) {
				title = ResManager.loadKDString("薪酬计提报账单", "TallyApplyBillPlugin_11", "fi-fr-formplugin", new Object[]{});
			} else if (requestbilltype.equals(RequestBillTypeEnum.TAXPROVISION.getValue())) {
				title = ResManager.loadKDString("税金计提报账单", "TallyApplyBillPlugin_12", "fi-fr-formplugin", new Object[]{});
			}
		}
		
		return title;
	}

}
