/*
 * Walks one table through the dialect as a runnable program. It creates the table from Column
 * definitions, reads its metadata back into Columns, and inserts rows both with bound parameters
 * and with literals. It then reads a page of rows through limit and getObject and drops the table.
 * The connect and prepare helpers are also used by the dialect tests, and prepare is where each
 * ParameterizedSql value gets bound through fillStatement.
 */
package falcon.example;

import falcon.db.dialect.AbstractDialect;
import falcon.db.dialect.PostgresqlDialect;
import falcon.sql.Column;
import falcon.sql.ParameterizedSql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class PostgresqlExample {

    public static void main(String[] args) throws Exception {
        Connection con = connect();
        AbstractDialect dialect = new PostgresqlDialect();
        // Dropping first lets the program be rerun on the same database.
        con.createStatement().execute("DROP TABLE IF EXISTS falcon_example");

        Column[] columns = {
                new Column("id", "INT", 0, null, true, true),
                new Column("name", "VARCHAR", 0, "nobody", false, false),
                new Column("code", "CHAR", 3, null, false, false),
                new Column("created", "TIMESTAMP", 0, "CURRENT_TIMESTAMP", false, false)};
        StringBuffer create = new StringBuffer("CREATE TABLE falcon_example (");
        // Each definition after the first is preceded by ", ".
        for (int i = 0; i < columns.length; i++)
            create.append(i > 0 ? ", " : "").append(dialect.createColumn(columns[i]));
        create.append(")");
        con.createStatement().execute(create.toString());
        System.out.println("created: " + create);

        ResultSet meta = con.getMetaData().getColumns(null, null,
                dialect.getTableNameForMetaData("FALCON_EXAMPLE"), null);
        while (meta.next()) {
            Column c = dialect.metaToColumn(meta.getString("COLUMN_NAME"), meta.getString("TYPE_NAME"),
                    meta.getInt("COLUMN_SIZE"), meta.getString("COLUMN_DEF"), meta.getInt("NULLABLE"));
            System.out.println("column: " + c.getName() + " " + c.getType() + "(" + c.getSize()
                    + ") default " + c.getDefault() + (c.isNotNull() ? " not null" : ""));
        }

        String[] names = {"Ada", "O'Brien"};
        for (int i = 0; i < names.length; i++) {
            // Ids are bound as strings with type INT, and codes become "A0" and "A1".
            ParameterizedSql insert = new ParameterizedSql()
                    .append("INSERT INTO falcon_example (id, name, code) VALUES (?", String.valueOf(i + 1), "INT")
                    .append(", ?", names[i], "VARCHAR")
                    .append(", ?)", "A" + i, "CHAR");
            prepare(con, dialect, insert).executeUpdate();
            System.out.println("inserted: " + insert.getSql() + " " + insert.getParams());
        }
        // The third row is written with literals; passing the current Date fills created
        // explicitly instead of relying on its CURRENT_TIMESTAMP default.
        String literals = "INSERT INTO falcon_example VALUES (" + dialect.quate(columns[0], "3") + ", "
                + dialect.quate(columns[1], "Grace") + ", " + dialect.quate(columns[2], "B1") + ", "
                + dialect.quate(columns[3], new Date()) + ")";
        con.createStatement().executeUpdate(literals);
        System.out.println("inserted: " + literals);

        // With ids 1 to 3, offset 1 and limit 2 select ids 2 and 3, as limitPagesAQuery shows for
        // the same arguments.
        ParameterizedSql page = dialect.limit(
                new ParameterizedSql().append("SELECT * FROM falcon_example ORDER BY id"), 1, 2);
        ResultSet rs = prepare(con, dialect, page).executeQuery();
        System.out.println("page: " + page.getSql() + " " + page.getParams());
        while (rs.next()) {
            StringBuffer row = new StringBuffer("row:");
            // JDBC columns are 1-based, and all four defined columns are read.
            for (int i = 1; i <= columns.length; i++)
                row.append(" ").append(dialect.getObject(rs, i));
            System.out.println(row);
        }

        ParameterizedSql drop = dialect.dropTable(new ParameterizedSql().append("DROP TABLE falcon_example"));
        prepare(con, dialect, drop).execute();
        System.out.println("dropped: " + drop.getSql());
        con.close();
    }

    public static Connection connect() throws SQLException {
        // The URL comes from the db.url system property, falling back to a local default.
        return DriverManager.getConnection(System.getProperty("db.url",
                "jdbc:postgresql://localhost:5432/postgres?user=postgres&password=postgres"));
    }

    /**
     * Binds each value in list order with its matching type and returns the statement unexecuted
     * for the caller to run.
     */
    public static PreparedStatement prepare(Connection con, AbstractDialect dialect, ParameterizedSql ps)
            throws SQLException {
        PreparedStatement stmt = con.prepareStatement(ps.getSql());
        for (int i = 0; i < ps.getParams().size(); i++)
            dialect.fillStatement(con, stmt, ps.getParams().get(i), ps.getTypes().get(i), i, false);
        return stmt;
    }
}
