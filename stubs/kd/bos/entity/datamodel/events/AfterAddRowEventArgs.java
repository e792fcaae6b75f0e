// Stand-in for the form platform (host): rows were added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int[] rowIndexes;

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexes) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexes = rowIndexes;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }
}
