/*
 * Stand-in for the host platform's entity type: the schema of a bill, base data entity or entry,
 * read from the metadata files (metadata/<entity>.json on the class path).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class EntityType {

    /** One field of an entity: its key, its type (text, decimal, integer, long, boolean, date, ref) and column. */
    public static class Field {
        public final String key;
        public final String type;
        public final String refEntity;
        public final String column;

        Field(String key, String type, String refEntity, String column) {
            this.key = key;
            this.type = type;
            this.refEntity = refEntity;
            this.column = column;
        }

        public boolean isRef() {
            return "ref".equals(type);
        }
    }

    protected final String name;
    protected final String table;
    protected final EntityType parent;
    protected final Map<String, Field> fields = new LinkedHashMap<>();
    protected final Map<String, EntityType> entries = new LinkedHashMap<>();

    public EntityType(String name, String table, EntityType parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
        addField("id", "long", null, parent == null ? "fid" : parent.parent == null ? "fentryid" : "fdetailid");
        if (parent != null) {
            addField("seq", "integer", null, "fseq");
        }
    }

    /** Reads fields ("key": "type", "key": "ref:entity" or "key": {"type":..., "column":...}) and entries. */
    protected void read(JSONObject json) {
        JSONObject fieldJson = json.getJSONObject("fields");
        if (fieldJson != null) {
            for (String key : fieldJson.keySet()) {
                Object def = fieldJson.get(key);
                String type = def instanceof JSONObject ? ((JSONObject) def).getString("type") : (String) def;
                String column = def instanceof JSONObject ? ((JSONObject) def).getString("column") : null;
                String refEntity = null;
                if (type.startsWith("ref:")) {
                    refEntity = type.substring(4);
                    type = "ref";
                }
                addField(key, type, refEntity, column == null ? "f" + key : column);
            }
        }
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String key : entryJson.keySet()) {
                JSONObject def = entryJson.getJSONObject(key);
                EntityType entry = new EntityType(key, def.getString("table"), this);
                entry.read(def);
                entries.put(key.toLowerCase(), entry);
            }
        }
    }

    public final void addField(String key, String type, String refEntity, String column) {
        fields.put(key.toLowerCase(), new Field(key, type, refEntity, column));
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public EntityType getParent() {
        return parent;
    }

    public Field getField(String key) {
        return fields.get(key.toLowerCase());
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public EntityType getEntry(String key) {
        return entries.get(key.toLowerCase());
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }
}
