/*
 * Stand-in for the host platform's object cloner: a deep copy of an object with its entries, its
 * references shared, the ids cleared when asked.
 */
package kd.bos.dataentity.entity;

import kd.bos.entity.EntityType;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copyInto(source, copy);
        return copy;
    }

    private void copyInto(DynamicObject source, DynamicObject copy) {
        EntityType type = source.getDataEntityType();
        for (EntityType.Field field : type.getFields().values()) {
            if (source.hasValue(field.key) && !(clearPrimaryKeyValue && "id".equals(field.key))) {
                copy.set(field.key, source.get(field.key));
            }
        }
        for (EntityType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getName());
            for (DynamicObject row : source.getDynamicObjectCollection(entry.getName())) {
                copyInto(row, rows.addNew());
            }
        }
    }
}
