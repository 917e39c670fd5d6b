/*
 * Stand-in for the host platform's ORM storage: entities kept in H2 through JDBC, tables made from
 * the metadata (header key fid; entry rows fentryid, fid, fseq; sub-entry rows fdetailid,
 * fentryid, fseq; a field's column is f + its key unless the metadata names another). In memory by
 * default, in a file when the command-line host is given --db. Ids are longs from one sequence.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * One shared JDBC connection serves every static method, and the public methods that read or write
 * tables are synchronized. connection() opens it lazily, creating the id sequence and every listed
 * entity's tables; open() drops it so the next call connects to the new URL. save writes a whole
 * object by deleting and reinserting its rows, while load and select read objects back.
 */
public class DataStore {

    private static String url = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static Connection connection;
    private static final Set<String> CREATED = new HashSet<>();

    /** Switches to another database, such as a file database (jdbc:h2:file:PATH). */
    public static synchronized void open(String jdbcUrl) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
        CREATED.clear();
        url = jdbcUrl;
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(url, "sa", "");
                execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 100000001");
                // Plain SQL may name any entity's table, so all tables are there from the start.
                MetadataServiceHelper.getEntityNames().forEach(name -> ensureTables(MetadataServiceHelper.getDataEntityType(name)));
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized long nextId() {
        try (PreparedStatement ps = connection().prepareStatement("SELECT NEXT VALUE FOR kd_id_seq");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i] instanceof Date && !(params[i] instanceof Timestamp)
                    ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static String table(EntityType type) {
        return type.getTable() != null ? type.getTable() : "t_" + type.getName();
    }

    private static String ownerColumn(EntityType type) {
        // A parent with no parent of its own is the header, so first-level entries point at fid
        // and sub-entries at fentryid.
        return type.getParent().getParent() == null ? "fid" : "fentryid";
    }

    public static synchronized void ensureTables(EntityType type) {
        // CREATED holds the tables made on this connection, and CREATE TABLE IF NOT EXISTS leaves
        // tables already in a file database as they are.
        if (!CREATED.add(table(type))) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
        List<String> columns = new ArrayList<>();
        for (EntityType.Field field : type.getFields().values()) {
            columns.add(field.column + " " + sqlType(field.type) + ("id".equals(field.key) ? " PRIMARY KEY" : ""));
        }
        if (type.getParent() != null) {
            columns.add(ownerColumn(type) + " BIGINT");
        }
        execute(sql.append(String.join(", ", columns)).append(")").toString());
        type.getEntries().values().forEach(DataStore::ensureTables);
    }

    private static String sqlType(String fieldType) {
        switch (fieldType) {
            case "decimal":
                return "DECIMAL(38,10)";
            case "integer":
                return "INT";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "text":
                return "VARCHAR";
            default:
                return "BIGINT";
        }
    }

    /** Loads the whole objects (entries and sub-entries too) whose header matches the where clause. */
    public static synchronized List<DynamicObject> load(MainEntityType type, String where, Object... params) {
        ensureTables(type);
        String headerIds = "SELECT fid FROM " + table(type) + (where == null ? "" : " WHERE " + where);
        Map<Long, DynamicObject> headers = read(type, headerIds, null, params);
        for (EntityType entry : type.getEntries().values()) {
            Map<Long, DynamicObject> rows = read(entry, headerIds, headers, params);
            for (EntityType sub : entry.getEntries().values()) {
                read(sub, "SELECT fentryid FROM " + table(entry) + " WHERE fid IN (" + headerIds + ")", rows, params);
            }
        }
        return new ArrayList<>(headers.values());
    }

    private static Map<Long, DynamicObject> read(EntityType type, String ownerIds, Map<Long, DynamicObject> owners,
                                                 Object[] params) {
        String idColumn = type.getField("id").column;
        String sql = "SELECT * FROM " + table(type) + " WHERE "
            + (owners == null ? idColumn : ownerColumn(type)) + " IN (" + ownerIds + ") ORDER BY "
            + (owners == null ? idColumn : ownerColumn(type) + ", fseq");
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj;
                    if (owners == null) {
                        obj = new DynamicObject(type);
                    } else {
                        DynamicObject owner = owners.get(rs.getLong(ownerColumn(type)));
                        obj = owner.getDynamicObjectCollection(type.getName()).addNew();
                    }
                    for (EntityType.Field field : type.getFields().values()) {
                        obj.set(field.key, readValue(rs.getObject(field.column)));
                    }
                    result.put(obj.getLong("id"), obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    private static Object readValue(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            // A negative scale after stripping, as 1E+2 from 100, is set back to 0 so the value
            // reads 100.
            return number.scale() < 0 ? number.setScale(0) : number;
        }
        return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
    }

    public static DynamicObject loadOne(String entity, long id) {
        List<DynamicObject> found = load(MetadataServiceHelper.getDataEntityType(entity), "fid = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Inserts the object, or replaces the stored one with the same id, entries included. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        ensureTables(type);
        long id = obj.getLong("id");
        boolean exists = id != 0 && !load(type, "fid = ?", id).isEmpty();
        // An object with a nonzero id that is not stored is inserted under that id; only id 0
        // takes a new one from the sequence.
        if (id == 0) {
            obj.set("id", nextId());
        }
        if (!exists && type.getField("createtime") != null && obj.getDate("createtime") == null) {
            obj.set("createtime", new Date());
        }
        if (exists) {
            deleteRows(type, id, false);
        }
        insert(type, obj, null);
    }

    private static void insert(EntityType type, DynamicObject obj, Long ownerId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (EntityType.Field field : type.getFields().values()) {
            columns.add(field.column);
            Object value = obj.get(field.isRef() ? field.key + "_id" : field.key);
            // A reference id of 0 is stored as NULL.
            values.add(field.isRef() && Long.valueOf(0L).equals(value) ? null : value);
        }
        if (ownerId != null) {
            columns.add(ownerColumn(type));
            values.add(ownerId);
        }
        execute("INSERT INTO " + table(type) + " (" + String.join(", ", columns) + ") VALUES ("
            + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        for (EntityType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getLong("id") == 0) {
                    row.set("id", nextId());
                }
                // Row numbers are rewritten from list order on every save, 1 for the first row.
                row.set("seq", i + 1);
                insert(entry, row, obj.getLong("id"));
            }
        }
    }

    public static synchronized void delete(MainEntityType type, long id) {
        ensureTables(type);
        deleteRows(type, id, true);
    }

    private static void deleteRows(MainEntityType type, long id, boolean header) {
        for (EntityType entry : type.getEntries().values()) {
            for (EntityType sub : entry.getEntries().values()) {
                execute("DELETE FROM " + table(sub) + " WHERE fentryid IN (SELECT fentryid FROM " + table(entry)
                    + " WHERE fid = ?)", id);
            }
            execute("DELETE FROM " + table(entry) + " WHERE fid = ?", id);
        }
        execute("DELETE FROM " + table(type) + " WHERE fid = ?", id);
    }

    /** The entry that any of the properties names (entry.field), or null when they are all header fields. */
    public static String entryOf(MainEntityType type, List<String> properties) {
        for (String property : properties) {
            int dot = property.indexOf('.');
            if (dot > 0 && type.getEntry(property.substring(0, dot)) != null) {
                return property.substring(0, dot).toLowerCase();
            }
        }
        return null;
    }

    /**
     * The (header, entry row) pairs of the entity that pass all filters; with no entry named, one
     * pair per header, and a header without rows in the entry gives one pair with a null row.
     */
    public static List<DynamicObject[]> select(MainEntityType type, String entry, QFilter[] filters) {
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject header : load(type, null)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(header.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    // Every header is loaded and filtered in memory; a header whose entry rows all
                    // fail the filters gives no pair.
                    pass = pass && (filter == null || filter.test(path -> valueOf(header, row, entry, path)));
                }
                if (pass) {
                    result.add(new DynamicObject[] {header, row});
                }
            }
        }
        return result;
    }

    /** The value of a property for a query: a reference gives its id; an entry field of a missing row gives null. */
    public static Object valueOf(DynamicObject header, DynamicObject row, String entry, String path) {
        String key = path.trim().toLowerCase();
        DynamicObject owner = header;
        if (entry != null && key.startsWith(entry + ".")) {
            owner = row;
            key = key.substring(entry.length() + 1);
        }
        if (owner == null) {
            return null;
        }
        EntityType.Field field = owner.getDataEntityType().getField(key);
        Object value = owner.get(field != null && field.isRef() ? key + "_id" : key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
