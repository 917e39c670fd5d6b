/*
 * Stand-in for the host platform's DynamicObject: a bill, entry row, base data record or query row
 * whose properties come from its entity type. Names match without regard to case, a reference x
 * also answers x_id, a dotted name reads through references, getters convert, and unset values read
 * as the platform's defaults.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;

public class DynamicObject {

    /** A reference kept by id until it is read. */
    private static final class Ref {
        final long id;
        DynamicObject target;
        boolean resolved;

        Ref(long id, DynamicObject target) {
            this.id = id;
            this.target = target;
            this.resolved = target != null;
        }
    }

    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return getLong("id");
    }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase();
        if (type.getField(key) != null || type.getEntry(key) != null) {
            return true;
        }
        return key.endsWith("_id") && refField(key.substring(0, key.length() - 3)) != null;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        EntityType.Field field = type.getField(key);
        if (field != null) {
            Object value = values.get(key);
            if (value instanceof Ref) {
                Ref ref = (Ref) value;
                if (!ref.resolved) {
                    ref.target = DataStore.loadOne(field.refEntity, ref.id);
                    ref.resolved = true;
                }
                return ref.target;
            }
            return value == null ? defaultValue(field.type) : value;
        }
        EntityType entry = type.getEntry(key);
        if (entry != null) {
            return values.computeIfAbsent(key, k -> new DynamicObjectCollection(entry));
        }
        if (key.endsWith("_id") && refField(key.substring(0, key.length() - 3)) != null) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref == null ? 0L : ((Ref) ref).id;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && type.getField(key.substring(0, dot)) != null) {
            Object head = get(key.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(key.substring(dot + 1));
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        EntityType.Field field = type.getField(key);
        if (field == null && key.endsWith("_id") && refField(key.substring(0, key.length() - 3)) != null) {
            field = refField(key.substring(0, key.length() - 3));
            key = field.key.toLowerCase();
        }
        if (field != null) {
            values.put(key, convert(field, value));
        } else if (type.getEntry(key) != null && value instanceof DynamicObjectCollection) {
            values.put(key, value);
        } else {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
    }

    /** Whether a value has been set (the stored form, references kept by id). */
    public boolean hasValue(String name) {
        return values.get(name.toLowerCase()) != null;
    }

    private EntityType.Field refField(String key) {
        EntityType.Field field = type.getField(key);
        return field != null && field.isRef() ? field : null;
    }

    private static Object convert(EntityType.Field field, Object value) {
        if (value == null) {
            return null;
        }
        switch (field.type) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return new Ref(toLong(((DynamicObject) value).getPkValue()), (DynamicObject) value);
                }
                long id = toLong(value);
                return id == 0 ? null : new Ref(id, null);
            case "decimal":
                return toBigDecimal(value);
            case "long":
                return toLong(value);
            case "integer":
                return (int) toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "text":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            default:
                return value;
        }
    }

    private static Object defaultValue(String fieldType) {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return null;
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
