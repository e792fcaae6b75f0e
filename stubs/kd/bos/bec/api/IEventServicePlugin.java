// Stand-in for the form platform (host): a plug-in that handles business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);

    default Object compensateEvent(KDBizEvent evt) {
        return null;
    }
}
