// Stand-in for the form platform (host): runs SQL over JDBC on H2 (URL from System property "kd.db.url") and hands out ids.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Each call opens and closes its own JDBC connection to the one H2 URL, and the route argument is
 * ignored, whereas the platform picks the database by route.
 */
public class DB {

    public static final String URL_SETTING = "kd.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:qmc;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (Connection con = connect();
             PreparedStatement ps = prepare(con, sql.getSql(), sql.getParams().toArray());
             ResultSet rs = ps.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> values = new ArrayList<>(columns);
                for (int i = 1; i <= columns; i++) {
                    values.add(rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new RuntimeException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection con = connect();
             PreparedStatement ps = prepare(con, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static long genLongId(String name) {
        return IDS.incrementAndGet();
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty(URL_SETTING, DEFAULT_URL));
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
