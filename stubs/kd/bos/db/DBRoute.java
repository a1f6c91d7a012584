// Stand-in of the platform's DBRoute: names a database route; every route leads to the one H2 database.
package kd.bos.db;

public record DBRoute(String routeKey) {

    public static final DBRoute basedata = new DBRoute("basedata");

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
