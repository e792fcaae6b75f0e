// Stand-in for the form platform (host): id generation.
package kd.bos.orm;

import kd.bos.servicehelper.StandInStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = StandInStore.nextId();
        }
        return ids;
    }
}
