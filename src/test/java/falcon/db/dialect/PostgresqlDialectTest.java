/*
 * Runs each dialect method against a live PostgreSQL connection that is opened once for the class
 * and closed after it. Before every test, falcon_test is dropped and recreated from four Column
 * definitions through createColumn, so no test sees rows or drops left by another. The values
 * helper prepares a query through PostgresqlExample.prepare, which binds through fillStatement,
 * and reads every cell through getObject. Most assertions therefore compare flattened result
 * lists.
 */
package falcon.db.dialect;

import falcon.example.PostgresqlExample;
import falcon.sql.Column;
import falcon.sql.ParameterizedSql;
import falcon.sql.SqlException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

public class PostgresqlDialectTest {

    /**
     * Static because it is shared by all tests, opened in connect and closed in close.
     */
    private static Connection con;
    private final AbstractDialect dialect = new PostgresqlDialect();
    /**
     * The four columns cover an integer primary key, a varchar with default "nobody", a CHAR of
     * size 3 and a timestamp.
     */
    private final Column id = new Column("id", "INT", 0, null, true, true);
    private final Column name = new Column("name", "VARCHAR", 0, "nobody", false, false);
    private final Column code = new Column("code", "CHAR", 3, null, false, false);
    private final Column at = new Column("at", "TIMESTAMP", 0, null, false, false);

    @BeforeClass
    public static void connect() throws SQLException {
        con = PostgresqlExample.connect();
    }

    @AfterClass
    public static void close() throws SQLException {
        con.close();
    }

    @Before
    public void createTable() throws Exception {
        // Dropping first gives each test an empty table, even after dropTableDropsTheTable has
        // removed it.
        con.createStatement().execute("DROP TABLE IF EXISTS falcon_test");
        con.createStatement().execute("CREATE TABLE falcon_test (" + dialect.createColumn(id) + ", "
                + dialect.createColumn(name) + ", " + dialect.createColumn(code) + ", "
                + dialect.createColumn(at) + ")");
    }

    /**
     * Rows are appended one after another into one list, so two rows of one column give, for
     * example, [4, 5].
     */
    private List<Object> values(ParameterizedSql ps) throws SQLException {
        ResultSet rs = PostgresqlExample.prepare(con, dialect, ps).executeQuery();
        List<Object> values = new ArrayList<Object>();
        while (rs.next())
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                values.add(dialect.getObject(rs, i));
        return values;
    }

    private List<Object> values(String sql) throws SQLException {
        return values(new ParameterizedSql().append(sql));
    }

    /**
     * Parsed with the same yyyy/MM/dd HH:mm:ss pattern in which getObject's timestamps are
     * expected to come back.
     */
    private Date date() throws Exception {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2026/12/11 09:30:05");
    }

    @Test
    public void limitPagesAQuery() throws Exception {
        ParameterizedSql ps = new ParameterizedSql().append("SELECT x FROM generate_series(1, 10) x ORDER BY x");
        // Over 1..10, offset 3 skips 1, 2 and 3, and limit 2 keeps 4 and 5.
        assertEquals(Arrays.<Object>asList(4, 5), values(dialect.limit(ps, 3, 2)));
        // With neither offset nor limit, the dialect must return the very same object unchanged.
        assertSame(ps, dialect.limit(ps, -1, -1));
        // Offset 8 with limit -1 skips eight rows and keeps the rest: 9 and 10.
        assertEquals(Arrays.<Object>asList(9, 10), values(dialect.limit(ps, 8, -1)));
        assertEquals(Arrays.<Object>asList(1, 2), values(dialect.limit(ps, -1, 2)));
    }

    @Test
    public void dropTableDropsTheTable() throws Exception {
        PostgresqlExample.prepare(con, dialect,
                dialect.dropTable(new ParameterizedSql().append("DROP TABLE falcon_test"))).execute();
        // Looks up the lower-case name, the form PostgreSQL stores for an unquoted table name.
        assertFalse(con.getMetaData().getTables(null, null, "falcon_test", null).next());
    }

    @Test
    public void metaToColumnReadsTheTablesColumns() throws Exception {
        // The name is passed in upper case, so these assertions only pass if
        // getTableNameForMetaData turns it into a name that finds the created table.
        ResultSet rs = con.getMetaData().getColumns(null, null,
                dialect.getTableNameForMetaData("FALCON_TEST"), null);
        List<String> read = new ArrayList<String>();
        while (rs.next()) {
            Column c = dialect.metaToColumn(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"),
                    rs.getInt("COLUMN_SIZE"), rs.getString("COLUMN_DEF"), rs.getInt("NULLABLE"));
            read.add(c.getName() + " " + c.getType() + " " + c.getSize() + " " + c.isNotNull() + " " + c.getDefault());
        }
        // The name column's default "nobody" must read back as plain text, and an unbounded
        // varchar reports size 2147483647.
        assertEquals(Arrays.asList("id int4 10 true null", "name varchar 2147483647 false nobody",
                "code bpchar 3 false null", "at timestamp 29 false null"), read);
    }

    @Test
    public void metaToColumnStripsTheDefaultAndMapsNullable() {
        // "  ' a b '  " is trimmed and loses its outer quotes but keeps inner spaces, giving "a
        // b"; columnNoNulls maps to notNull true.
        Column c = dialect.metaToColumn("n", "varchar", 9, "  ' a b '  ", DatabaseMetaData.columnNoNulls);
        assertEquals("a b", c.getDefault());
        assertTrue(c.isNotNull());
        c = dialect.metaToColumn("n", "int4", 10, " 5 ", DatabaseMetaData.columnNullable);
        assertEquals("5", c.getDefault());
        assertFalse(c.isNotNull());
    }

    @Test
    public void createColumnWritesTypeSizeAndDefault() throws Exception {
        // Omitting name shows the default was written, and "A" in the CHAR(3) column comes back
        // padded to "A  ".
        con.createStatement().execute("INSERT INTO falcon_test (id, code) VALUES (1, 'A')");
        assertEquals(Arrays.<Object>asList("nobody", "A  "), values("SELECT name, code FROM falcon_test"));
    }

    @Test
    public void quateWritesLiteralsThatReadBackUnchanged() throws Exception {
        // The embedded quote in O'Brien must survive being written as a literal.
        con.createStatement().execute("INSERT INTO falcon_test VALUES (" + dialect.quate(id, "7") + ", "
                + dialect.quate(name, "O'Brien") + ", " + dialect.quate(code, "abc") + ", "
                + dialect.quate(at, date()) + ")");
        assertEquals(Arrays.<Object>asList(7, "O'Brien", "abc", "2026/12/11 09:30:05"),
                values("SELECT * FROM falcon_test"));
        Column day = new Column("d", "DATE", 0, null, false, false);
        // A DATE column's literal for the same Date must cast to 2026-12-11.
        assertEquals("2026-12-11", values("SELECT CAST(" + dialect.quate(day, date()) + " AS date)")
                .get(0).toString());
    }

    @Test
    public void quateRefusesANonIntegerAndGivesNullForNothing() throws Exception {
        try {
            // A non-integer for an INT column fails with code 5002 and the value as data.
            dialect.quate(id, "ten");
            fail();
        } catch (SqlException e) {
            assertEquals("5002: ten", e.getMessage());
        }
        // Both null and the empty string become the unquoted null literal.
        assertEquals("null", dialect.quate(id, null));
        assertEquals("null", dialect.quate(id, ""));
        // An INT8 value above the int range must be written as is.
        assertEquals("3000000000", dialect.quate(new Column("n", "INT8", 0, null, false, false), "3000000000"));
    }

    @Test
    public void fillStatementBindsEachType() throws Exception {
        PostgresqlExample.prepare(con, dialect, new ParameterizedSql()
                .append("INSERT INTO falcon_test VALUES (?", "8", "INT").append(", ?", "Ada", "VARCHAR")
                .append(", ?", "xyz", "CHAR").append(", ?)", date(), "TIMESTAMP")).executeUpdate();
        assertEquals(Arrays.<Object>asList(8, "Ada", "xyz", "2026/12/11 09:30:05"),
                values("SELECT * FROM falcon_test"));
        // int8 reads back as a Long and numeric as a BigDecimal.
        assertEquals(Arrays.<Object>asList(3000000000L, new BigDecimal("2.5")), values(new ParameterizedSql()
                .append("SELECT ?", "3000000000", "int8").append(", CAST(? AS numeric)", "2.5", "numeric")));
    }

    @Test(expected = SQLException.class)
    public void fillStatementRefusesANonInteger() throws Exception {
        // The SQLException comes from binding inside prepare, before any execute.
        PostgresqlExample.prepare(con, dialect, new ParameterizedSql().append("SELECT ?", "ten", "INT"));
    }

    @Test
    public void getObjectFormatsTimestampsAndNumerics() throws Exception {
        // A timestamp comes back as a formatted string, a whole numeric as an Integer 12, a
        // fractional one as BigDecimal 12.7, and text unchanged.
        assertEquals(Arrays.<Object>asList("2026/12/11 09:30:05", 12, new BigDecimal("12.7"), "x"),
                values("SELECT TIMESTAMP '2026-12-11 09:30:05', 12::numeric, 12.7::numeric, 'x'"));
    }
}
