/*
 * Recomputes the payment-plan amounts and re-derives the payment status of each plan row and of
 * the whole bill. onPreparePropertys loads every field that is read or written, and
 * onAddValidators registers three checks. For each bill, beginOperationTransaction first asks
 * hasPushRecBill whether a live receipt bill exists and uses the answer to decide whether to reset
 * the tally rows' unreceiveamt. It then walks the paymentplan rows, writing unsettleamt and
 * unlockamt and adding up four running totals. entryPayStatusJudge sets each row's status, and
 * billPayStatusJudgeNew uses the totals and the stoppay flag to set billstatus.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.opplugin.validator.GLReimPayBillCheckStopreimApprovedAmtValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillCheckStopreimCheckAmtValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillCheckStopreimCheckStatusValidator;

public class GLReimPayBillCheckStopreimOpplugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field that beginOperationTransaction and its helpers read or overwrite is listed
        // here, so the loaded entities carry it.
        e.getFieldKeys().add("requestbilltype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("paymentplan.unlockamt");
        e.getFieldKeys().add("paymentplan.lockedamt");
        e.getFieldKeys().add("paymentplan.payamount");
        e.getFieldKeys().add("paymentplan.unsettleamt");
        e.getFieldKeys().add("paymentplan.settledamt");
        e.getFieldKeys().add("tallydetails.approvedamount");
        e.getFieldKeys().add("paymentplan.payamount");
        e.getFieldKeys().add("stoppay");
        e.getFieldKeys().add("paymentplan.planbillstatus");
        e.getFieldKeys().add("tallydetails.receivedamt");
        e.getFieldKeys().add("tallydetails.unreceiveamt");
        e.getFieldKeys().add("tallydetails.salarypaytype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Status, amount and approved-amount checks are registered in this order.
        e.addValidator(new GLReimPayBillCheckStopreimCheckStatusValidator());
        e.addValidator(new GLReimPayBillCheckStopreimCheckAmtValidator());
        e.addValidator(new GLReimPayBillCheckStopreimApprovedAmtValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //是否已下推收款单
            boolean hasPushRec = hasPushRecBill(dataEntity);
            //未下推收款单时，未收金额取核定金额
            DynamicObjectCollection tallydetails = dataEntity.getDynamicObjectCollection("tallydetails");
            for(DynamicObject tally:tallydetails){
                String salaryPayType = tally.getString("salarypaytype");
                // Only rows whose salarypaytype is "B" are reset, and only while no receipt bill
                // exists. In every other case unreceiveamt keeps its stored value.
                if(StringUtils.equals(salaryPayType,"B") && !hasPushRec ){
                    tally.set("unreceiveamt",tally.get("approvedamount"));
                }
            }
            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");
            // The totals start at zero. With no plan rows they all stay zero, so
            // billPayStatusJudgeNew sees unlocked == payable == 0 and sets PASS when stoppay is
            // false or CLOSED when it is true.
            BigDecimal settledAmtSum = BigDecimal.ZERO;
            BigDecimal lockedAmtSum = BigDecimal.ZERO;
            BigDecimal payAmountSum = BigDecimal.ZERO;
            BigDecimal unLockedAmtSum = BigDecimal.ZERO;
            for(DynamicObject plan:payPlanEntry){
                //未锁定金额/未结算金额/是否付款状态
                BigDecimal payamount = plan.getBigDecimal("payamount");
                BigDecimal lockedamt = plan.getBigDecimal("lockedamt");
                BigDecimal settledamt = plan.getBigDecimal("settledamt");

                // Example: payamount 100, lockedamt 30, settledamt 50 gives unsettleamt 50 and
                // unlockamt 20. Both stored values are rebuilt from the three source amounts on
                // every run.
                BigDecimal unsettleamt = payamount.subtract(settledamt);
                BigDecimal unlockamt = payamount.subtract(lockedamt).subtract(settledamt);
                plan.set("unsettleamt",unsettleamt);
                plan.set("unlockamt",unlockamt);

                settledAmtSum = settledAmtSum.add(settledamt);
                lockedAmtSum = lockedAmtSum.add(lockedamt);
                payAmountSum = payAmountSum.add(payamount);
                unLockedAmtSum = unLockedAmtSum.add(unlockamt);
                //分录状态判断
                entryPayStatusJudge(plan,payamount,lockedamt,unlockamt,settledamt);
            }
            //单据状态判断
            boolean stopPay = dataEntity.getBoolean("stoppay");
            // The bill status is set only after every row has been processed, because it depends
            // on the complete totals.
            billPayStatusJudgeNew(stopPay,dataEntity,settledAmtSum,lockedAmtSum,payAmountSum,unLockedAmtSum);
        }
    }

    /**
     * Returns true only for SALARYREQUEST or INSURANCEREQUEST bills that have a billno. It checks
     * for an fr_glreim_recbill whose resourcebillno equals that billno and whose status is not
     * discard. Every other bill type returns false, so its "B" tally rows are always reset.
     */
    private boolean hasPushRecBill(DynamicObject dataEntity) {
        boolean hasPush = false;
        String requestBillType = dataEntity.getString("requestbilltype");
        if(StringUtils.isNotEmpty(requestBillType) && (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(),requestBillType)
                || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(),requestBillType))){
            String billno = dataEntity.getString("billno");
            if(StringUtils.isNotEmpty(billno)){
                QFilter billnoFilter = new QFilter("resourcebillno","=",billno);
                QFilter statusFitler = new QFilter("billstatus","!=",BillStatusEnum.DISCARD_STATUS.getType());
                hasPush = QueryServiceHelper.exists("fr_glreim_recbill",new QFilter[]{billnoFilter,statusFitler});
            }
        }
        return hasPush;
    }

    /**
     * The branches are tested in order and the first match wins. Because the caller passes
     * unlockamt = payamount − lockedamt − settledamt, the last branch catches every row the others
     * miss, so every plan row gets a status. Example: pay 100, settled 40 gives PARTPAY. Pay 100,
     * settled 0, locked 30 gives WAITPAY. Pay 0, settled 0, locked 0 gives NOPAY.
     */
    private void entryPayStatusJudge(DynamicObject payPlan,BigDecimal payAmount,BigDecimal lockedAmt,
                                     BigDecimal unlockAmt,BigDecimal settledAmt){
        //已结算==应付金额 则已付款
        if(settledAmt.compareTo(payAmount) == 0 && payAmount.compareTo(BigDecimal.ZERO)  != 0){
            payPlan.set("planbillstatus", BillStatusEnum.PAYED_STATUS.getType());
        }else if (settledAmt.compareTo(BigDecimal.ZERO) != 0 && settledAmt.compareTo(payAmount) != 0){
            //已结算不为0且 已结算 != 应付金额 则部分付款
            payPlan.set("planbillstatus",BillStatusEnum.PARTPAY_STATUS.getType());
        }else if(settledAmt.compareTo(BigDecimal.ZERO) == 0 && lockedAmt.compareTo(BigDecimal.ZERO) != 0){
            //已结算为0且已锁定不为0 则等待付款
            payPlan.set("planbillstatus",BillStatusEnum.WAITPAY_STATUS.getType());
        }else if(unlockAmt.compareTo(payAmount) == 0){
            //未锁定金额=应付金额 则未付款
            payPlan.set("planbillstatus",BillStatusEnum.NOPAY_STATUS.getType());
        }
    }

    /**
     * && binds tighter than ||, so each condition reads "(not stopped and …) or (stopped and … and
     * payable ≠ 0)". The first match wins. Example: payable 100, settled 100, locked 0 gives
     * unlocked 0, which skips PASS and PARTPAY and lands on PAYED. When stopPay is true and the
     * payable total is zero, PASS and PAYED are skipped and the bill becomes CLOSED.
     */
    private void billPayStatusJudgeNew(Boolean stopPay,DynamicObject payBill,BigDecimal settledAmtSum,BigDecimal lockedAmtSum,
                                       BigDecimal payAmountSum,BigDecimal unLockedAmtSum){
        //未锁定金额=应付金额 则审核通过
        if(!stopPay && unLockedAmtSum.compareTo(payAmountSum) == 0
                ||
                stopPay && unLockedAmtSum.compareTo(payAmountSum) == 0 && payAmountSum.compareTo(BigDecimal.ZERO) != 0){
            payBill.set("billstatus",BillStatusEnum.PASS_STATUS.getType());
        }else if (settledAmtSum.compareTo(BigDecimal.ZERO) == 0 && lockedAmtSum.compareTo(BigDecimal.ZERO) != 0){
            //已结算为0且已锁定不为0 则等待付款
            payBill.set("billstatus",BillStatusEnum.WAITPAY_STATUS.getType());
        }else if (settledAmtSum.compareTo(BigDecimal.ZERO) != 0 && settledAmtSum.compareTo(payAmountSum) != 0){
            //已结算不为0 且已结算 != 应付 则部分付款
            payBill.set("billstatus",BillStatusEnum.PARTPAY_STATUS.getType());
        }else if (!stopPay && settledAmtSum.compareTo(payAmountSum) == 0 ||
         stopPay && settledAmtSum.compareTo(payAmountSum) == 0 && payAmountSum.compareTo(BigDecimal.ZERO) != 0){
            payBill.set("billstatus",BillStatusEnum.PAYED_STATUS.getType());
        }else if( stopPay && unLockedAmtSum.compareTo(payAmountSum) == 0 && payAmountSum.compareTo(BigDecimal.ZERO) == 0){
            payBill.set("billstatus",BillStatusEnum.CLOSED.getType());
        }
    }

}
