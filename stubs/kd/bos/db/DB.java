// Stand-in of the platform's DB: raw SQL on embedded in-memory H2, one database for all routes,
// its tables created from the classpath resource /schema.sql on first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;

public final class DB {

    private static final String URL = "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1;MODE=PostgreSQL";
    private static final AtomicLong ID = new AtomicLong(1_000_000_000L);
    private static final java.util.concurrent.ConcurrentSkipListMap<Long, Long> FIRST_ID_AT = new java.util.concurrent.ConcurrentSkipListMap<>();
    private static boolean ready;

    private DB() {
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            String[] fieldNames = new String[meta.getColumnCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                fieldNames[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fieldNames.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return MemDataSet.of(fieldNames, rows);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static long genLongId(String tableName) {
        long id = ID.incrementAndGet();
        FIRST_ID_AT.putIfAbsent(System.currentTimeMillis(), id);
        return id;
    }

    /** The ids made from the given time on, as far as this run made them: the first one, or the next to come. */
    public static long firstIdFrom(long millis) {
        java.util.Map.Entry<Long, Long> e = FIRST_ID_AT.ceilingEntry(millis);
        return e == null ? ID.get() + 1 : e.getValue();
    }

    /** Empties the database: drops every table and creates the schema again. */
    public static synchronized void reset() {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            ready = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Connection connect() throws SQLException {
        synchronized (DB.class) {
            if (!ready) {
                reset();
            }
        }
        return DriverManager.getConnection(URL);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
