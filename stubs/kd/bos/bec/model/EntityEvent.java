// Stand-in for the form platform (host): an event raised by an operation on records of an entity.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String entityNumber, String operation, List<String> businesskeys) {
        super(eventId);
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
