// Stand-in for the form platform (host): saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StandInStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return StandInStore.save(dataEntities);
    }
}
