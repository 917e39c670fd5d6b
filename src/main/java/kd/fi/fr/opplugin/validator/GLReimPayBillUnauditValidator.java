/*
 * Blocks un-audit of a reimbursement pay bill in four cases: a voucher has been generated from it,
 * downstream receipt-change bills reference it, GL receipt applications reference it, or the
 * accumulated un-audit opinion would exceed 255 characters. The checks run only for operation key
 * "unaudit". Each failure text ends in a line break, and all of them go into one Error per bill.
 * The two SQL helpers query the fi route with a bound parameter, one by bill id and one by bill
 * number.
 */
package kd.fi.fr.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * @description：付款报账单反审 校验
 */
public class GLReimPayBillUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        if ("unaudit".equals(getOperateKey())) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                StringBuilder errorMsg = new StringBuilder();
                Object billPkId = dataEntity.getBillPkId();
                if (AccountBookUtil.isGenerateVoucher(billPkId)) {
                    String message = ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。", "GLReimPayBillEditPlugin_7", "fi-fr-formplugin");
                    errorMsg.append(message);
                    errorMsg.append("\r\n");
                }
                // An empty string from the helper means no downstream change bills were found.
                String receiptChangeBillnos = checkReceiptchange(billPkId);
                if (StringUtils.isNotEmpty(receiptChangeBillnos)) {
                    String message = String.format(ResManager.loadKDString("存在下游收款信息变更单（%1$s），不可以操作反审核，请删除下游单据。", "GLReimPayBillEditPlugin_9", "fi-fr-formplugin"), receiptChangeBillnos);
                    errorMsg.append(message);
                    errorMsg.append("\r\n");
                }
                List<String> recBillnos = checkRecOpsStatus(dataEntity.getBillNo());
                // The null check is needed because checkRecOpsStatus returns null rather than an
                // empty list when nothing matches.
                if (recBillnos != null && recBillnos.size() > 0) {
                    String message = String.format(ResManager.loadKDString("当前单据已被总账收款申请单”%1$s”核销引用，不允许反审核，请先取消核销引用。", "GLReimPayBillEditPlugin_16", "fi-fr-formplugin"), Arrays.toString(recBillnos.toArray()));
                    errorMsg.append(message);
                    errorMsg.append("\r\n");
                }
                String msg = getUnauditmsg(dataEntity);

                if (msg.length() > 255) {
                    String message = ResManager.loadKDString("本单据多次反审核意见累计字符超出数据库字符最大值255。", "GLReimPayBillOperatePlugin_0", "fi-fr-formplugin");
                    errorMsg.append(message);
                    errorMsg.append("\r\n");
                }
                if (errorMsg.length() > 0) {
                    this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
                }
            }
        }
    }
    /**
     * Builds the opinion as any earlier value held in the operation option under billNo + "msg",
     * followed by "\r\n" and the current unauditmsg. For example, 250 earlier characters plus a
     * 5-character opinion gives 257, over the limit. With no earlier value, the result still
     * starts with the two separator characters.
     */
    private String getUnauditmsg(ExtendedDataEntity dataEntity) {
        String msg = "";
        if(getOption().containsVariable(dataEntity.getBillNo()+"msg")){
            msg = getOption().getVariableValue(dataEntity.getBillNo()+"msg");
        }
        String unauditmsg = (String) dataEntity.getValue("unauditmsg");
        if(StringUtils.isNotBlank(unauditmsg)){
            msg = msg+"\r\n"+unauditmsg;
        }
        return msg;
    }
    private List<String> checkRecOpsStatus(String billNo) {
        String algoKey = this.getClass() + ".checkRecOpsStatus()";
        Object[] paramArr = {billNo};

        // Picks receipt applications whose rows in t_fr_glrreccaventry carry this bill number as
        // fsourcebillno.
        String sql = "select fbillno from t_fr_glrrecbill where fid in (select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
        List<String> list = null;
        // try-with-resources closes the DataSet even when reading rows throws.
        try (DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            if(!ds.isEmpty()){
                list = new ArrayList<>();
            }
            for (Row row : ds) {
                String fbillno = row.getString("fbillno");
                list.add(fbillno);
            }
        }

        return list;
    }

    private String checkReceiptchange(Object pkId) {

        String algoKey = this.getClass() + ".checkRecOpsStatus()";
        Object[] paramArr = {pkId.toString()};

        // The set removes repeats when one change bill has several detail rows pointing at this
        // bill; its iteration order, and so the order shown in the message, is not fixed.
        Set<String> changeBillnos = new HashSet<>(16);

        String sql = "select rc.fbillno, rc.fid from t_fr_receiptchangedetail rcd " +
                "left join t_fr_receiptchangebill rc on rc.fid = rcd.fid where rcd.fsourcebillid  = (?)";
        try (DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            if(ds.hasNext()){
                for (Row r : ds) {
                    changeBillnos.add(r.getString("fbillno"));
                }
            }
        }
        return String.join(",", changeBillnos);
    }

}
