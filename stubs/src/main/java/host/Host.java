/*
 * The command-line host: plays the host platform's part for this project's plug-ins, and no more.
 *   [--db PATH] load FILE.json                         store the objects in the file
 *   [--db PATH] op ENTITY OPKEY (ID[,ID...] | FILE.json) [NAME=VALUE...]
 *                                                      run an operation on stored bills, or on the bills
 *                                                      of a file as an open form holds them; prints the
 *                                                      result, the bills as stored afterwards and the bills
 *                                                      that did not go through as the operation left them
 *   [--db PATH] import ENTITY FILE.xlsx [PLUGIN]       run the entity's (or the named) import plug-in on an
 *                                                      uploaded copy of the file; a plug-in's simple name is
 *                                                      looked up in kd.fi.fr.opplugin
 *   [--db PATH] show ENTITY [ID...]                    print stored objects
 * A data file is {"entity": [ {"id": 1, "field": value, "ref": id, "entry": [ {...} ] } ] }.
 */
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Host {

    public static void main(String[] args) throws Throwable {
        // POI logs through Log4j; without this it complains on every run that no logging provider is there.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (rest.size() > 1 && "--db".equals(rest.get(0))) {
            DataStore.open("jdbc:h2:file:" + new File(rest.get(1)).getAbsolutePath());
            rest = rest.subList(2, rest.size());
        }
        if (rest.isEmpty()) {
            System.err.println("usage: [--db PATH] (load FILE.json | op ENTITY OPKEY (ID[,ID...] | FILE.json) "
                + "[NAME=VALUE...] | import ENTITY FILE.xlsx [PLUGIN] | show ENTITY [ID...])");
            System.exit(2);
        }
        JSONObject out;
        switch (rest.get(0)) {
            case "load":
                out = load(rest.get(1));
                break;
            case "op":
                out = op(rest.get(1), rest.get(2), rest.get(3), rest.subList(4, rest.size()));
                break;
            case "import":
                out = importFile(rest.get(1), rest.get(2), rest.size() > 3 ? rest.get(3) : null);
                break;
            case "show":
                out = new JSONObject(new LinkedHashMap<>());
                out.put(rest.get(1), show(rest.get(1), rest.subList(2, rest.size())));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + rest.get(0));
        }
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Reads the objects of a data file, by entity. */
    public static Map<String, List<DynamicObject>> read(String file) throws Exception {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        Map<String, List<DynamicObject>> objects = new LinkedHashMap<>();
        for (String entity : json.keySet()) {
            List<DynamicObject> list = new ArrayList<>();
            JSONArray items = json.getJSONArray(entity);
            for (int i = 0; i < items.size(); i++) {
                DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
                fill(obj, items.getJSONObject(i));
                list.add(obj);
            }
            objects.put(entity, list);
        }
        return objects;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    fill(rows.addNew(), ((JSONArray) value).getJSONObject(i));
                }
            } else {
                obj.set(key, value);
            }
        }
    }

    public static JSONObject load(String file) throws Exception {
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, List<DynamicObject>> entity : read(file).entrySet()) {
            JSONArray ids = new JSONArray();
            for (DynamicObject obj : entity.getValue()) {
                DataStore.save(obj);
                ids.add(obj.getPkValue());
            }
            out.put(entity.getKey(), ids);
        }
        return out;
    }

    static JSONObject op(String entity, String opKey, String bills, List<String> variables) throws Exception {
        DynamicObject[] objects;
        if (bills.endsWith(".json")) {
            objects = read(bills).getOrDefault(entity, List.of()).toArray(new DynamicObject[0]);
        } else {
            List<DynamicObject> stored = new ArrayList<>();
            for (String id : bills.split(",")) {
                DynamicObject obj = DataStore.loadOne(entity, Long.parseLong(id.trim()));
                if (obj == null) {
                    throw new IllegalArgumentException("No " + entity + " with id " + id);
                }
                stored.add(obj);
            }
            objects = stored.toArray(new DynamicObject[0]);
        }
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            option.setVariableValue(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, objects, option);
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        out.put("success", result.isSuccess());
        out.put("successPkIds", result.getSuccessPkIds());
        JSONArray errors = new JSONArray();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (ValidationErrorInfo info : validateResult.getAllErrorInfo()) {
                errors.add(error(info, info.getBillNo()));
            }
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            errors.add(error(info, null));
        }
        out.put("errors", errors);
        out.put("option", option.getVariables());
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : objects) {
            ids.add(String.valueOf(obj.getPkValue()));
        }
        out.put("bills", show(entity, ids));
        JSONArray failed = new JSONArray();
        for (DynamicObject obj : objects) {
            if (!result.getSuccessPkIds().contains(obj.getPkValue())) {
                failed.add(toJson(obj));
            }
        }
        out.put("failedBills", failed);
        return out;
    }

    private static JSONObject error(OperateErrorInfo info, String billNo) {
        JSONObject error = new JSONObject(new LinkedHashMap<>());
        error.put("billId", info.getPkValue());
        error.put("billNo", billNo);
        error.put("level", info.getLevel());
        error.put("message", info.getMessage());
        return error;
    }

    static JSONObject importFile(String entity, String file, String pluginClass) throws Throwable {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        String className = pluginClass != null ? pluginClass : type.getImportPlugin();
        if (className != null && !className.contains(".")) {
            className = "kd.fi.fr.opplugin." + className;
        }
        BatchImportPlugin plugin = className == null ? new BatchImportPlugin()
            : (BatchImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        // As on the platform, the import reads an uploaded copy in the attachment file service, never the user's file.
        File upload = new File(Files.createTempDirectory("kd-attachment").toFile(), new File(file).getName());
        Files.copy(new File(file).toPath(), upload.toPath());
        String url = upload.getAbsolutePath();
        ImportContext ctx = new ImportContext(entity, new ArrayList<>(List.of(url)), new LinkedHashMap<>());
        plugin.setContext(ctx);
        List<Object> saved = plugin.execute();
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        ImportLogger logger = ctx.getLogger(url);
        out.put("success", logger.getFailCount() == 0 && logger.getLogs().isEmpty());
        out.put("successPkIds", saved);
        out.put("log", logger.getLogs());
        List<String> ids = new ArrayList<>();
        saved.forEach(id -> ids.add(String.valueOf(id)));
        out.put("bills", ids.isEmpty() ? new JSONArray() : show(entity, ids));
        return out;
    }

    static JSONArray show(String entity, List<String> ids) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        if (ids.isEmpty()) {
            objects.addAll(DataStore.load(type, null));
        } else {
            for (String id : ids) {
                DynamicObject obj = DataStore.loadOne(entity, Long.parseLong(id));
                if (obj != null) {
                    objects.add(obj);
                }
            }
        }
        JSONArray out = new JSONArray();
        objects.forEach(obj -> out.add(toJson(obj)));
        return out;
    }

    static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        EntityType type = obj.getDataEntityType();
        for (EntityType.Field field : type.getFields().values()) {
            Object value = obj.get(field.isRef() ? field.key + "_id" : field.key);
            if (field.isRef() && Long.valueOf(0L).equals(value)) {
                value = null;
            } else if (value instanceof Date) {
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
            }
            json.put(field.key, value);
        }
        for (EntityType entry : type.getEntries().values()) {
            JSONArray rows = new JSONArray();
            obj.getDynamicObjectCollection(entry.getName()).forEach(row -> rows.add(toJson(row)));
            json.put(entry.getName(), rows);
        }
        return json;
    }
}
