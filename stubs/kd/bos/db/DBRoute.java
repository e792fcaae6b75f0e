// Stand-in for the form platform (host): names the database route an entity's tables live in (one H2 database here).
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
