/*
 * Stand-in for the host platform's batch import plug-in base. importData resolves the files
 * (resolveExcel, which a plug-in may override), takes the bills queued for each file, calls
 * beforeSave and save; save turns each bill's JSON into an object (references found by the
 * property the sheet names, number by default; entries and sub-entries as arrays) and saves it
 * through the entity's save operation, logging each bill's errors against its first row.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import java.io.InputStream;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /** Called by the host with the import to run. */
    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** Runs the import; returns the ids of the bills saved. */
    public List<Object> execute() throws Throwable {
        importData();
        return ctx.getSavedPkIds();
    }

    protected MainEntityType buildMainEntityType(JSONObject setting) {
        return MetadataServiceHelper.getDataEntityType(ctx.getEntityName());
    }

    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new BatchImportSheetHandler(ctx, buildMainEntityType(new JSONObject()), url,
                    ctx.getOption(), new HeartBeat()));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e.getCause() instanceof KDBizException ? e.getMessage() : String.valueOf(e));
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    protected void importData() throws Throwable {
        resolveExcel();
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> bills = new ArrayList<>();
            for (ImportBillData billData : ctx.getDataQueue(url)) {
                if (!billData.getData().isEmpty()) {
                    bills.add(billData);
                }
            }
            ctx.getDataQueue(url).clear();
            if (!bills.isEmpty()) {
                beforeSave(bills, ctx.getLogger(url));
                save(bills, ctx.getLogger(url));
            }
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // An event for plug-ins before the bills are saved.
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = buildMainEntityType(new JSONObject());
        List<Object> saved = new ArrayList<>();
        for (ImportBillData billData : rowdatas) {
            List<String> errors = new ArrayList<>();
            DynamicObject bill = new DynamicObject(type);
            fill(bill, billData.getData(), errors);
            if (errors.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("save", type.getName(),
                    new DynamicObject[] {bill}, OperateOption.create());
                for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
                    for (ValidationErrorInfo info : validateResult.getAllErrorInfo()) {
                        errors.add(info.getMessage());
                    }
                }
                saved.addAll(result.getSuccessPkIds());
            }
            if (!errors.isEmpty()) {
                logger.log(billData.getStartIndex(), String.join("；", errors));
                logger.fail();
            }
            logger.tick();
        }
        ctx.getSavedPkIds().addAll(saved);
        return saved.size() == rowdatas.size() ? ApiResult.success(saved) : ApiResult.fail(logger.getLogs().toString());
    }

    private static void fill(DynamicObject target, JSONObject data, List<String> errors) {
        EntityType type = target.getDataEntityType();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            EntityType.Field field = type.getField(key);
            if (type.getEntry(key) != null && value instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    fill(rows.addNew(), ((JSONArray) value).getJSONObject(i), errors);
                }
            } else if (field != null && field.isRef() && value instanceof JSONObject) {
                String prop = ((JSONObject) value).getString("importprop");
                String text = ((JSONObject) value).getString(prop);
                List<DynamicObject> found = QueryServiceHelper.query(field.refEntity, "id",
                    new QFilter(prop, "=", text).toArray());
                if (found.isEmpty()) {
                    errors.add(String.format("“%s”中没有%s为“%s”的数据", field.refEntity, prop, text));
                } else {
                    target.set(key, found.get(0).getLong("id"));
                }
            } else if (field != null) {
                target.set(key, value);
            }
        }
    }
}
