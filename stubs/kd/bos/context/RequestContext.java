// Stand-in for the form platform (host): the current user, organisation and tenant (user and org from System properties kd.user.id / kd.org.id).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "100001");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("kd.org.id", "100000"));
    }

    /** The stand-in host runs as its own tenant; no setting changes it. */
    public String getTenantCode() {
        return "standin";
    }
}
