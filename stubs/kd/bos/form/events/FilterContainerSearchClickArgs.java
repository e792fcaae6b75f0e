// Stand-in for the form platform (host): the list's filter panel was searched; gives the chosen values per field.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The chosen values of a field, or null when none. */
    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
