// Stand-in for the form platform (host): a job to run: its task class and parameters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params;

    /**
     * These setters keep nothing in this stub; only the task class and parameters are stored.
     */
    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setName(String name) {
    }

    public void setId(String id) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunByLang(Lang runByLang) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
