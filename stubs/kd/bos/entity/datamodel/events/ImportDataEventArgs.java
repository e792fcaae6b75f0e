// Stand-in for the form platform (host): after one imported record was put in the model; row warnings make the import report them.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** Warnings by entry row index. */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
