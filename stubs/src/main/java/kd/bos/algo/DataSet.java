/*
 * Stand-in for the host platform's data set: the rows of a query or of plain SQL, read once in
 * order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet(DynamicObjectCollection queryRows) {
        this.rows = new ArrayList<>();
        for (DynamicObject queryRow : queryRows) {
            Map<String, Object> values = new HashMap<>();
            for (EntityType.Field field : queryRow.getDataEntityType().getFields().values()) {
                values.put(field.key.toLowerCase(), queryRow.get(field.key));
            }
            rows.add(new Row(values));
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // In this stub, close only moves the position to the end so that hasNext returns false,
        // while the platform's data set also frees the source it reads from.
        position = rows.size();
    }
}
