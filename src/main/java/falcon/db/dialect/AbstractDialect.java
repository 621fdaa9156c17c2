/*
 * Declares the operations each database dialect must supply, with no state or shared code. They
 * build a new ParameterizedSql from a given one, map JDBC column metadata to a Column, and write
 * column definitions and SQL literals. They also bind values to statements and read them back from
 * result sets.
 */
package falcon.db.dialect;

import falcon.sql.Column;
import falcon.sql.ParameterizedSql;
import falcon.sql.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractDialect {

    public abstract ParameterizedSql limit(ParameterizedSql ps, int offset, int limit);

    public abstract ParameterizedSql dropTable(ParameterizedSql ps);

    public abstract String getTableNameForMetaData(String name);

    public abstract Column metaToColumn(String name, String type, int size,
                                        String defaultValue, int nullable);

    public abstract String createColumn(Column column) throws SqlException;

    public abstract String quate(Column column, Object data) throws SqlException;

    /**
     * The example's prepare passes i as the zero-based position of the parameter in the
     * ParameterizedSql, and update as false.
     */
    public abstract void fillStatement(Connection con, PreparedStatement stmt, Object data,
                                       String type, int i, boolean update) throws SQLException;

    public abstract Object getObject(ResultSet rs, int index) throws SQLException;
}
