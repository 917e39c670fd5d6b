/*
 * Stand-in for the host platform's query entity type: a view over a main entity.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    private final MainEntityType mainEntityType;

    public QueryEntityType(MainEntityType mainEntityType) {
        super(mainEntityType);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
