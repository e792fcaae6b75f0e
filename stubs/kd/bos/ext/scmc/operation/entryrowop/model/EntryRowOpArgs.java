// Stand-in for the form platform (host): the arguments of an entry-row split: entry, source row, new rows, view.
package kd.bos.ext.scmc.operation.entryrowop.model;

import java.util.List;

import kd.bos.form.IFormView;

public class EntryRowOpArgs {
    private final String entryKey;
    private final Integer srcRowIndex;
    private final List<Integer> newRowIndex;
    private final IFormView view;

    public EntryRowOpArgs(String entryKey, Integer srcRowIndex, List<Integer> newRowIndex, IFormView view) {
        this.entryKey = entryKey;
        this.srcRowIndex = srcRowIndex;
        this.newRowIndex = newRowIndex;
        this.view = view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Integer getSrcRowIndex() {
        return srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }

    public IFormView getView() {
        return view;
    }
}
