/*
 * Validates a pay bill's tally details against the stored copy of the same bill. For each bill it
 * queries the saved tallydetails rows by bill id and matches them to the rows being submitted by
 * entry id. If no row's approvedamount has changed from the saved value, an error is raised. A row
 * whose new approved amount is smaller in absolute value than the saved received plus receiving
 * amounts is collected by entry id. For the salary and insurance request bill types, those
 * collected rows are then looked up in fr_glreim_recbill, and the downstream bill number is
 * reported.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * 校验标识：“核定金额”是否变更，如果必填字段变更了，才允许点击标识
 *
 */
public class GLReimPayBillCheckStopreimApprovedAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject glreimPaybill  = dataEntity.getDataEntity();
            Object billPkId = dataEntity.getBillPkId();
            QFilter idFilter = new QFilter("id", "=", billPkId);

            //数据库查询的报销付款数据
            DynamicObjectCollection glreimPaybills = QueryServiceHelper.query(dataEntity.getDataEntity().getDataEntityType().getExtendName(),
                    "tallydetails.id,tallydetails.approvedamount, tallydetails.receivedamt, tallydetails.receivingamt, tallydetails.seq",
                    new QFilter[]{idFilter});

            //界面修改的核定金额
            DynamicObjectCollection tallydetails = dataEntity.getDataEntity().getDynamicObjectCollection("tallydetails");
            int count = 0;
            // Maps saved tally detail id to its row seq, holding only the rows that fail the
            // received-amount check.
            Map<Long, Integer> receivedAmtChangeMap = new HashMap<>(tallydetails.size());
            for (DynamicObject tallydetail : tallydetails) {
                //目前界面修改的核定金额
                BigDecimal approvedAmt =tallydetail.getBigDecimal("approvedamount");
                // Defaults used when a row has no saved match, as with a newly added row: its
                // amounts compare against zero and it is keyed by id 0 with seq 0.
                BigDecimal approvedamount = BigDecimal.ZERO;
                BigDecimal receivedamt = BigDecimal.ZERO;
                BigDecimal receivingamt = BigDecimal.ZERO;
                Long tallyId = 0L;
                Integer tallySeq = 0;
                //查询数据取出来的核定金额
                List<DynamicObject> savedDetails = glreimPaybills.stream().filter(p -> String.valueOf(p.getLong("tallydetails.id")).equals(tallydetail.getPkValue().toString())).collect(Collectors.toList());
                if (savedDetails.size() > 0) {
                    approvedamount = savedDetails.get(0).getBigDecimal("tallydetails.approvedamount"); //数据库取出来的核定金额
                    receivedamt = savedDetails.get(0).getBigDecimal("tallydetails.receivedamt");
                    receivingamt = savedDetails.get(0).getBigDecimal("tallydetails.receivingamt");
                    tallyId = savedDetails.get(0).getLong("tallydetails.id");
                    tallySeq = savedDetails.get(0).getInt("tallydetails.seq");

                }
                //如果前后核定金额不变
                if (approvedamount.compareTo(approvedAmt) == 0) {
                    count++;
                }
                //核定金额绝对值小于已收款与在途收款金额之和的绝对值
                if (approvedAmt.abs().compareTo(receivedamt.add(receivingamt).abs()) < 0) {
                    receivedAmtChangeMap.put(tallyId, tallySeq);
                }
            }
            // Raised when every row kept its saved approved amount. With no tally rows at all,
            // count 0 equals size 0, so this error also appears.
            if (tallydetails.size() == count) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("单据数据未变更，请修改“核定金额”。","GLReimPayBillStopreimValidatorPlugin_3", "fi-fr-opplugin", new Object[]{}));
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }

            if (!receivedAmtChangeMap.isEmpty()) {
                String requestBillType = glreimPaybill.getString("requestbilltype");
                // The downstream check applies only to the salary and insurance request bill
                // types. For other types, the collected rows produce no message.
                if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                        || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                    List<String> resourceentryidList = new ArrayList<>(receivedAmtChangeMap.size());
                    Set<Map.Entry<Long, Integer>> entries = receivedAmtChangeMap.entrySet();
                    for (Map.Entry<Long, Integer> entry : entries) {
                        resourceentryidList.add(String.valueOf(entry.getKey()));
                    }
                    if (!resourceentryidList.isEmpty()) {
                        Set<Long> hasShowIds = new HashSet<>(receivedAmtChangeMap.size());
                        // The ids are passed as strings in an "in" filter on the receipt bills'
                        // tally entry source id.
                        QFilter resourceEntryFilter = new QFilter("tallyentry.resourceentryid", "in", resourceentryidList);
                        DynamicObjectCollection glreimRecbills = QueryServiceHelper.query("fr_glreim_recbill",
                                "id, billno, tallyentry.resourceentryid", new QFilter[]{resourceEntryFilter});
                        for (DynamicObject glreimRecbill : glreimRecbills) {
                            long tallySrcEntryId = glreimRecbill.getLong("tallyentry.resourceentryid");
                            // Looks up the map with the long id from the receipt bill row. Rows
                            // that reference other entries are ignored.
                            if (receivedAmtChangeMap.get(tallySrcEntryId) != null) {
                                // hasShowIds limits output to one message per tally detail, even
                                // when several receipt bills point at the same entry. The first
                                // receipt bill returned supplies the bill number shown.
                                if (hasShowIds.add(tallySrcEntryId)) {
                                    Integer seq = receivedAmtChangeMap.get(tallySrcEntryId);
                                    String recBillno = glreimRecbill.getString("billno");
                                    String msg = String.format(ResManager.loadKDString("记账明细行号%1$d：“核定金额”绝对值小于“在途和已协同收款金额”绝对值，不允许止付，请修改下游协同单据%2$s对应记账明细行“收款金额”后再进行止付操作。",
                                            "GLReimPayBillStopreimValidatorPlugin_4", "fi-fr-opplugin",
                                            new Object[]{}), seq, recBillno);
                                    addErrorMessage(dataEntity, msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
