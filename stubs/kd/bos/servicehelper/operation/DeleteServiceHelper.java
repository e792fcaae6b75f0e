// Stand-in for the form platform (host): deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

public class DeleteServiceHelper {
    /** Deletes the records matching the filters and returns how many went. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject obj : objects) {
            StandInStore.delete(entityName, obj.getPkValue());
        }
        return objects.length;
    }
}
