// Stand-in for the form platform (host): an entity or entry type of the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private int defaultRows;

    public EntityType(String name) {
        super(name);
    }

    /** The rows an entry gets on new data (the entry's default row count). */
    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
