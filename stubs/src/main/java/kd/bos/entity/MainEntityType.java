/*
 * Stand-in for the host platform's main entity type: a bill or base data entity with its header
 * fields, entries and, for a bill, the operations the metadata binds to plug-ins.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {

    /** An operation: what the platform does (save, status, delete, none) and its plug-ins in order. */
    public static class Operation {
        public final String key;
        public final String type;
        public final String status;
        public final List<String> plugins = new ArrayList<>();

        Operation(String key, String type, String status) {
            this.key = key;
            this.type = type;
            this.status = status;
        }
    }

    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private final String importPlugin;

    public MainEntityType(JSONObject json) {
        super(json.getString("name"), json.getString("table"), null);
        read(json);
        importPlugin = json.getString("importplugin");
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject def = ops.getJSONObject(key);
                Operation op = new Operation(key, def.getString("type"), def.getString("status"));
                JSONArray plugins = def.getJSONArray("plugins");
                if (plugins != null) {
                    for (int i = 0; i < plugins.size(); i++) {
                        op.plugins.add(plugins.getString(i));
                    }
                }
                operations.put(key, op);
            }
        }
    }

    protected MainEntityType(MainEntityType source) {
        super(source.name, source.table, null);
        importPlugin = source.importPlugin;
        fields.putAll(source.fields);
        entries.putAll(source.entries);
        operations.putAll(source.operations);
    }

    /** The header fields and entries by key. */
    public Map<String, Object> getAllFields() {
        Map<String, Object> all = new LinkedHashMap<>();
        fields.values().forEach(field -> all.put(field.key, field));
        entries.values().forEach(entry -> all.put(entry.getName(), entry));
        return all;
    }

    public Operation getOperation(String key) {
        Operation op = operations.get(key);
        if (op == null) {
            throw new IllegalArgumentException("No operation " + key + " on " + name);
        }
        return op;
    }

    /** The import plug-in the entity's import uses, or null for the standard import. */
    public String getImportPlugin() {
        return importPlugin;
    }
}
