/*
 * The manual route-sync job: loads the pdm_route records matching the "filter" parameter (a JSON
 * array of QFilter, as QrouteBaseListPlugin puts it in) and syncs each through RouteSyncHelper. A
 * route that fails goes into failResult with its reason; the others into successPkIds (the synced
 * qcbd_qmcroute ids) and successNumbers. When the job itself fails, the data is success false with
 * errMsg.
 */
package kd.qmc.qcbd.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.helper.RouteSyncHelper;

public class SynRouteTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SynRouteTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>(16);
        try {
            QFilter[] filters = SerializationUtils.fromJsonString((String)params.get("filter"), QFilter[].class);
            DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,number,name,createorg,useorg,processentry", filters);
            RouteSyncHelper routeSyncHelper = new RouteSyncHelper();
            List<Object> successPkIds = new ArrayList<>(routes.length);
            List<String> successNumbers = new ArrayList<>(routes.length);
            List<SynResult> failResult = new ArrayList<>();
            for (DynamicObject route : routes) {
                String number = route.getString("number");
                try {
                    successPkIds.add(routeSyncHelper.syncRoute(route));
                    successNumbers.add(number);
                } catch (Exception e) {
                    log.error(e);
                    failResult.add(new SynResult(number, e.getMessage()));
                }
            }
            data.put("success", true);
            data.put("successPkIds", successPkIds);
            data.put("successNumbers", successNumbers);
            data.put("failResult", failResult);
        } catch (Exception e) {
            log.error(e);
            data.put("success", false);
            // The list shows its own text for a blank message.
            data.put("errMsg", e.getMessage() == null ? "" : e.getMessage());
        }
        this.feedbackCustomdata(data);
    }
}
