/*
 * Receives business events for entities and hands each event's business keys and operation name to
 * RouteSyncHelper.dealRoute, then returns the event id. Compensation is left to the interface's
 * default behaviour.
 */
package kd.qmc.qcbd.formplugin.basedata;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.qmc.qcbd.business.helper.RouteSyncHelper;

public class RouteEventService implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {

        EntityEvent e = (EntityEvent) evt;

        // 获取业务主键
        List<String> businesskeys = e.getBusinesskeys();
        String operation = e.getOperation();

        RouteSyncHelper routeSyncHelper = new RouteSyncHelper();
        routeSyncHelper.dealRoute(businesskeys, operation);

        return e.getEventId();
    }

    @Override
    public Object compensateEvent(KDBizEvent evt) {

        return IEventServicePlugin.super.compensateEvent(evt);
    }
}
