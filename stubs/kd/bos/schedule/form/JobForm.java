// Stand-in for the form platform (host): runs a job's task in-process, then hands the opener a closed callback with {"taskinfo": <TaskInfo JSON>}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.StandInView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        TaskInfo taskInfo = new TaskInfo();
        // This stub runs the task at once on the calling thread, with no scheduler or progress
        // form.
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setData(JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run task " + jobInfo.getTaskClassname(), e);
        }
        taskInfo.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        ((StandInView) view).closedCallBack(closeCallBack, view, returnData);
    }
}
