// Stand-in for the form platform (host): a business event handed to event service plug-ins.
package kd.bos.bec.model;

public class KDBizEvent {
    private final Long eventId;

    public KDBizEvent(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }
}
