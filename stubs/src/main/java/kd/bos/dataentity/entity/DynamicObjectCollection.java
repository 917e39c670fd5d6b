/*
 * Stand-in for the host platform's DynamicObjectCollection: the rows of an entry, or a list of
 * query rows. A new row takes the next sequence number, as the platform's forms give it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient EntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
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
