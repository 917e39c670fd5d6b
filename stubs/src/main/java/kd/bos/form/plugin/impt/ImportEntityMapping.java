/*
 * Stand-in for the host platform's import mapping: which sheet columns hold which fields of the
 * bill, its entries and their sub-entries, from the field-key row (row 2; field.number for a
 * reference). A key belongs to the first level that has the field: header, then entries, then
 * sub-entries. push turns a data row into the bill's JSON: a row with an empty header block
 * continues the bill above, a row with an empty entry block continues the entry above.
 */
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.impt.SheetHandler;

import org.apache.commons.lang3.StringUtils;

public class ImportEntityMapping {

    /** A mapped column: its index, field and, for a reference, the property it is found by. */
    public static class ColInfo {
        private final int index;
        private final EntityType.Field field;
        private final String caption;
        private final String basedataProp;

        ColInfo(int index, EntityType.Field field, String caption, String basedataProp) {
            this.index = index;
            this.field = field;
            this.caption = caption;
            this.basedataProp = basedataProp;
        }

        public int getIndex() {
            return index;
        }

        public String getBasedataProp() {
            return basedataProp;
        }
    }

    private final EntityType entityType;
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    private ImportEntityMapping(EntityType entityType) {
        this.entityType = entityType;
        for (EntityType entry : entityType.getEntries().values()) {
            entries.put(entry.getName(), new ImportEntityMapping(entry));
        }
    }

    public static ImportEntityMapping create(EntityType entityType, Map<Integer, String> nameRow,
                                             Map<Integer, String> captionRow, Map<String, Object> option) {
        ImportEntityMapping mapping = new ImportEntityMapping(entityType);
        for (Map.Entry<Integer, String> column : nameRow.entrySet()) {
            String key = column.getValue().trim();
            String fieldKey = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            String prop = key.contains(".") ? key.substring(key.indexOf('.') + 1) : null;
            ImportEntityMapping owner = mapping.ownerOf(fieldKey);
            if (owner != null && !owner.cols.containsKey(fieldKey)) {
                owner.cols.put(fieldKey, new ColInfo(column.getKey(), owner.entityType.getField(fieldKey),
                    captionRow.getOrDefault(column.getKey(), key), prop));
            }
        }
        return mapping;
    }

    private ImportEntityMapping ownerOf(String fieldKey) {
        if (entityType.getField(fieldKey) != null && !"id".equalsIgnoreCase(fieldKey)) {
            return this;
        }
        for (ImportEntityMapping entry : entries.values()) {
            if (entry.entityType.getField(fieldKey) != null && !"id".equalsIgnoreCase(fieldKey)) {
                return entry;
            }
        }
        for (ImportEntityMapping entry : entries.values()) {
            ImportEntityMapping owner = entry.ownerOf(fieldKey);
            if (owner != null) {
                return owner;
            }
        }
        return null;
    }

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /** Whether this level's own columns are all empty in the row. */
    public boolean isEntityEmpty(Map<Integer, String> rowData) {
        return cols.values().stream().allMatch(col -> StringUtils.isBlank(rowData.get(col.index)));
    }

    /** Whether the row continues the object above: there is one, and this level's columns are empty. */
    public boolean isEntryRow(SheetHandler.ParsedRow previous, SheetHandler.ParsedRow row) {
        return previous != null && isEntityEmpty(row.getData());
    }

    /** Adds the row's values to the bill JSON; returns the errors found in the row. */
    public List<String> push(SheetHandler.ParsedRow previous, SheetHandler.ParsedRow row, JSONObject data) {
        List<String> errors = new ArrayList<>();
        if (!isEntityEmpty(row.getData())) {
            fill(data, row, errors);
        }
        pushEntries(data, row, errors);
        return errors;
    }

    private void pushEntries(JSONObject owner, SheetHandler.ParsedRow row, List<String> errors) {
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            ImportEntityMapping mapping = entry.getValue();
            JSONArray rows = owner.getJSONArray(entry.getKey());
            if (!mapping.isEntityEmpty(row.getData())) {
                if (rows == null) {
                    rows = new JSONArray();
                    owner.put(entry.getKey(), rows);
                }
                JSONObject newRow = new JSONObject();
                mapping.fill(newRow, row, errors);
                rows.add(newRow);
            }
            if (rows != null && !rows.isEmpty()) {
                mapping.pushEntries(rows.getJSONObject(rows.size() - 1), row, errors);
            } else if (mapping.hasFilledSubEntries(row)) {
                errors.add(String.format("“%s”为空，其下级分录无法引入。", mapping.entityType.getName()));
            }
        }
    }

    private boolean hasFilledSubEntries(SheetHandler.ParsedRow row) {
        return entries.values().stream().anyMatch(entry -> !entry.isEntityEmpty(row.getData())
            || entry.hasFilledSubEntries(row));
    }

    private void fill(JSONObject target, SheetHandler.ParsedRow row, List<String> errors) {
        for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
            String value = row.get(col.getValue().index);
            if (StringUtils.isBlank(value)) {
                continue;
            }
            ColInfo info = col.getValue();
            if (info.field.isRef()) {
                JSONObject ref = new JSONObject();
                ref.put(info.basedataProp == null ? "number" : info.basedataProp, value.trim());
                ref.put("importprop", info.basedataProp == null ? "number" : info.basedataProp);
                target.put(col.getKey(), ref);
                continue;
            }
            try {
                if ("decimal".equals(info.field.type)) {
                    new BigDecimal(value.trim());
                } else if ("date".equals(info.field.type)) {
                    DynamicObject.toDate(value);
                }
                target.put(col.getKey(), value.trim());
            } catch (IllegalArgumentException e) {
                errors.add(String.format("“%s”的值“%s”格式不正确", info.caption, value));
            }
        }
    }
}
