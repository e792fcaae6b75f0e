// Stand-in for the form platform (host): a list row was (double) clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
    }
}
