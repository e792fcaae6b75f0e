// Stand-in for the form platform (host): the base of a task run by a job.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
