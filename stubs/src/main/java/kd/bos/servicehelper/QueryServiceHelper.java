/*
 * Stand-in for the host platform's query service: flat rows keyed by the selected names or their
 * aliases, one row per entry row when entry fields are selected or filtered, references as ids.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory DataStore rather than the platform's database, so rows hold
 * only what has been saved through the stub services, with reference fields as plain ids.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        List<String> paths = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            paths.add(parts[0]);
            aliases.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
        }
        List<String> properties = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                properties.addAll(filter.getProperties());
            }
        }
        // Only the first field and its direction take effect here, unlike the platform, which
        // accepts a comma-separated list of order fields; "a desc, b" leaves the token "desc," so
        // the rows sort ascending by a alone.
        String[] order = orderBy == null || orderBy.isBlank() ? null : orderBy.trim().split("\\s+");
        if (order != null) {
            properties.add(order[0]);
        }
        String entry = DataStore.entryOf(type, properties);
        List<DynamicObject[]> pairs = DataStore.select(type, entry, filters);
        if (order != null) {
            Comparator<DynamicObject[]> comparator = Comparator.comparing(
                pair -> (Comparable) DataStore.valueOf(pair[0], pair[1], entry, order[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            pairs.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        EntityType rowType = new EntityType(entityName, null, null);
        for (int i = 0; i < paths.size(); i++) {
            rowType.addField(aliases.get(i), fieldType(type, entry, paths.get(i)), null, aliases.get(i));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject[] pair : pairs) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < paths.size(); i++) {
                row.set(aliases.get(i), DataStore.valueOf(pair[0], pair[1], entry, paths.get(i)));
            }
        }
        return rows;
    }

    private static String fieldType(MainEntityType type, String entry, String path) {
        String key = path.toLowerCase();
        EntityType owner = type;
        if (entry != null && key.startsWith(entry + ".")) {
            owner = type.getEntry(entry);
            key = key.substring(entry.length() + 1);
        }
        for (int dot = key.indexOf('.'); dot > 0 && owner.getField(key.substring(0, dot)) != null
            && owner.getField(key.substring(0, dot)).isRef(); dot = key.indexOf('.')) {
            owner = MetadataServiceHelper.getDataEntityType(owner.getField(key.substring(0, dot)).refEntity);
            key = key.substring(dot + 1);
        }
        EntityType.Field field = owner.getField(key);
        return field == null || field.isRef() ? "long" : field.type;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy));
    }
}
