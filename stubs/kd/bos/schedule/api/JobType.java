// Stand-in for the form platform (host): the kind of a job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
