/*
 * Stand-in for the host platform's DynamicObjectCollection: the rows of an entry, or a list of
 * query rows. A new row takes the next sequence number, as the platform's forms give it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient EntityType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(EntityType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public EntityType getEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (type.getField("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
