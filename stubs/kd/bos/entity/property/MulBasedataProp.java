// Stand-in for the form platform (host): a multi-select base-data field; its rows hold fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}
