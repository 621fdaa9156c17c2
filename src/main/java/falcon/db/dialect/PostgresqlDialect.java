/*
 * Adapts generic SQL handling to PostgreSQL: it appends paging clauses, turns JDBC column metadata
 * into Column objects, writes column definitions for DDL, renders Java values as SQL literals,
 * binds values to prepared statements by column type name and normalises values read back from
 * result sets. createColumn relies on quate to render DEFAULT values, and both quate and
 * fillStatement pick their branch by comparing the type name without regard to case. The class
 * holds no fields, and each date formatter is created inside the call that uses it.
 */
package falcon.db.dialect;

import falcon.sql.Column;
import falcon.sql.ParameterizedSql;
import falcon.sql.SqlException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresqlDialect extends AbstractDialect {

    /**
     * A negative offset or limit means "not set", and ps comes back untouched only when both are
     * unset. Otherwise ps is copied and each set value is added as a bound parameter in the same
     * order as its placeholder. Offset 20 with limit 10 gives "... LIMIT ? OFFSET ?" bound to 10
     * then 20, while offset -1 with limit 10 adds only the LIMIT clause.
     */
    public ParameterizedSql limit(ParameterizedSql ps, int offset, int limit) {
        if (limit <= -1 && offset <= -1)
            return ps;
        ParameterizedSql lps = new ParameterizedSql();
        lps.append(ps);
        if (limit > -1)
            lps.append(" LIMIT ?", new Integer(limit), "NUMBER");
        if (offset > -1)
            lps.append(" OFFSET ?", new Integer(offset), "NUMBER");
        return lps;
    }

    public ParameterizedSql dropTable(ParameterizedSql ps) {
        // PostgreSQL needs no rewriting here, so the given statement is returned as it is.
        return ps;
    }

    public String getTableNameForMetaData(String name) {
        // PostgreSQL folds unquoted identifiers to lower case, so metadata lookups must use the
        // lower-case name.
        return name.toLowerCase();
    }

    /**
     * Builds a Column from one metadata row and always marks it as not a primary key.
     */
    public Column metaToColumn(String name, String type, int size,
                               String defaultValue, int nullable) {
        if (defaultValue != null) {
            // 去除 ' ，去除空格
            Pattern pattern = Pattern.compile("^\\s*'(.*)'(::[\\w ]+)?\\s*$");
            Matcher matcher = pattern.matcher(defaultValue);
            if (matcher.find()) {
                defaultValue = matcher.group(1);
            }
            defaultValue = defaultValue.trim();
        }
        boolean notNull = false;
        // Only columnNoNulls makes the column NOT NULL, so unknown or unexpected codes are treated
        // as nullable.
        switch (nullable) {
            case DatabaseMetaData.columnNoNulls:
                notNull = true;
                break;
            case DatabaseMetaData.columnNullable:
                notNull = false;
                break;
            case DatabaseMetaData.columnNullableUnknown:
                notNull = false;
                break;
        }
        return new Column(name, type, size, defaultValue, notNull,
                false);
    }

    /**
     * Produces "name TYPE[(size)] [DEFAULT literal] [not Null] [primary key]". Only CHAR gets a
     * length. A CHAR column "code" of size 10 with default "x" that is NOT NULL gives "code
     * CHAR(10) DEFAULT E'x' not Null". A VARCHAR column never gets a size. An INT default that
     * isn't numeric makes quate throw SqlException.
     */
    public String createColumn(Column column) throws SqlException {
        StringBuffer sb = new StringBuffer();
        sb.append(column.getName()).append(" ");
        String type = column.getType();
        int size = column.getSize();
        //Note: char 带字段长度
        if ("VARCHAR".equalsIgnoreCase(type)) {
            sb.append(type);
        } else if ("CHAR".equalsIgnoreCase(type)) {
            sb.append(type).append("(").append(size).append(")");
        } else {
            sb.append(type);
        }
        if (column.getDefault() != null)
            sb.append(" DEFAULT ").append(quate(column, column.getDefault()));
        if (column.isNotNull())
            sb.append(" not Null");
        if (column.isPrimaryKey())
            sb.append(" primary key");
        return sb.toString();
    }

    /**
     * Returns SQL literal text for data under the column's type, and null data gives "null".
     * TIMESTAMP and INT are matched as prefixes, so "TIMESTAMPTZ" and "INTEGER" match too. Types
     * not listed, or a null type, drop through to a plain toString.
     */
    public String quate(Column column, Object data) throws SqlException {
        String type = column.getType();
        if (type != null) {
            if ("VARCHAR".equalsIgnoreCase(type)) {
                if (data == null)
                    return "null";
                if (data instanceof String) {
                    // Single quotes are doubled, and because the result is an E'' string, where
                    // backslash escapes, each backslash is doubled as well. O'Re\x becomes
                    // E'O''Re\\x'.
                    data = ((String) data).replaceAll("'", "''");

                    // As a regex, "\\\\" matches one backslash and the replacement "\\\\\\\\"
                    // writes two.
                    data = ((String) data).replaceAll("\\\\", "\\\\\\\\");
                }
                return "E'" + data.toString() + "'";
            }
            if ("CHAR".equalsIgnoreCase(type)) {
                if (data == null)
                    return "null";
                if (data instanceof String) {
                    data = ((String) data).replaceAll("'", "''");
                    data = ((String) data).replaceAll("\\\\", "\\\\\\\\");
                }
                return "E'" + data.toString() + "'";
            }

            if ("DATE".equalsIgnoreCase(type)) {
                if (data == null) return "null";
                if (data instanceof Date) {
                    // Only the day is kept: the time of day is not written into the DATE literal.
                    String dateString = new SimpleDateFormat("yyyy/MM/dd")
                            .format((Date) data);
                    return "'" + dateString + "'";
                } else if (data instanceof java.sql.Date) {
                    String dateString = new SimpleDateFormat("yyyy/MM/dd")
                            .format((java.sql.Date) data);
                    return "'" + dateString + "'";
                } else {
                    // Values that are not dates are written without quotes, exactly as their
                    // toString gives them.
                    return data.toString();
                }
            }

            if ("TIME".equalsIgnoreCase(type)) {
                if (data == null) return "null";
                if (data instanceof Date) {
                    // Java's HH is the 24-hour clock, which matches HH24 in the TO_TIMESTAMP
                    // pattern.
                    String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            .format((Date) data);
                    return "TO_TIMESTAMP('" + dateString
                            + "', 'YYYY/MM/DD HH24:MI:SS')";
                } else if (data instanceof java.sql.Date) {
                    String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            .format((java.sql.Date) data);
                    return "TO_TIMESTAMP('" + dateString
                            + "', 'YYYY/MM/DD HH24:MI:SS')";
                } else if (data instanceof Time) {
                    String dateString = new SimpleDateFormat("HH:mm:ss").format(data);
                    return dateString;
                } else {
                    return data.toString();
                }
            }

            if (type.toUpperCase().startsWith("TIMESTAMP")) {
                if (data == null) return "null";
                if (data instanceof Date) {
                    String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            .format((Date) data);
                    return "TO_TIMESTAMP('" + dateString
                            + "', 'YYYY/MM/DD HH24:MI:SS')";
                } else if (data instanceof java.sql.Date) {
                    String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            .format((java.sql.Date) data);
                    return "TO_TIMESTAMP('" + dateString
                            + "', 'YYYY/MM/DD HH24:MI:SS')";
                } else {
                    return data.toString();
                }
            }

            if (type.toUpperCase().startsWith("INT")) {
                if (data == null) return "null";
                // An empty string counts as SQL null. Any other value must parse as a long, or
                // SqlException code 5002 is thrown. A valid value such as "42" drops through and
                // is returned unquoted by the toString at the end.
                if ("".equals(data.toString())) return "null";
                try {
                    Long.parseLong(data.toString());
                } catch (NumberFormatException e) {
                    throw new SqlException(data, 5002);
                }
            }
        }

        if (data == null) return "null";
        return data.toString();
    }

    /**
     * i is zero-based, while JDBC parameters start at 1, hence i + 1 throughout. type must not be
     * null: any value other than VARCHAR reaches toUpperCase.
     */
    public void fillStatement(Connection con, PreparedStatement stmt, Object data,
                              String type, int i, boolean update) throws SQLException {
        if ("VARCHAR".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            } else {
                stmt.setString(i + 1, data.toString());
            }
        } else if (type.toUpperCase().startsWith("INT")) {
            //Note: 过滤字段类型为int数据为string 类型，并且参数不能为null
            if (data == null) {
                // For INT, both null and an empty string bind SQL NULL, and other values must
                // parse as a long.
                stmt.setNull(i + 1, java.sql.Types.NUMERIC);
            } else if ("".equals(data.toString())) {
                stmt.setNull(i + 1, java.sql.Types.NUMERIC);
            } else {
                try {
                    long num = Long.parseLong(data.toString());
                    stmt.setLong(i + 1, num);
                } catch (NumberFormatException e) {
                    throw new SQLException("number format illiegal");
                }
            }
        } else if ("BPCHAR".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.CHAR);
            } else {
                stmt.setObject(i + 1, data);
            }
        } else if ("VARCHAR2".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            } else {
                stmt.setString(i + 1, data.toString());
            }
        } else if ("NVARCHAR2".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            } else {
                stmt.setString(i + 1, data.toString());
            }
        } else if ("TEXT".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            } else {
                stmt.setString(i + 1, data.toString());
            }
        } else if ("CHAR".equalsIgnoreCase(type)) {
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.CHAR);
            } else {
                stmt.setObject(i + 1, data);
            }
        } else if ("DATE".equalsIgnoreCase(type)
                | (type.toUpperCase().startsWith("TIMESTAMP"))) {
            //Note: 过滤字段类型为date数据为string 类型,并且参数不能为null
            if (data == null) {
                // For DATE and TIMESTAMP columns, null and empty strings bind a NULL TIMESTAMP,
                // and every non-empty value is bound as a Timestamp.
                stmt.setNull(i + 1, java.sql.Types.TIMESTAMP);
            } else if ("".equals(data.toString())) {
                stmt.setNull(i + 1, java.sql.Types.TIMESTAMP);
            } else if ("CURRENT_TIMESTAMP".equalsIgnoreCase(data.toString())) {
                // The text CURRENT_TIMESTAMP is replaced by the client's clock at bind time rather
                // than the server's.
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                stmt.setTimestamp(i + 1, timestamp);
            } else if (data instanceof Date) {
                Timestamp timestamp = new Timestamp(((Date) data).getTime());
                stmt.setTimestamp(i + 1, timestamp);
            } else if (data instanceof java.sql.Date) {
                Timestamp timestamp = new Timestamp(((java.sql.Date) data)
                        .getTime());
                stmt.setTimestamp(i + 1, timestamp);
            } else {
                try {
                    Date date = null;
                    try {
                        // Text is tried first as a date-time and then as a date only. Both use the
                        // JVM default locale's formats, so which strings parse depends on that
                        // locale.
                        date = DateFormat.getDateTimeInstance().parse(
                                data.toString());
                    } catch (ParseException pe1) {
                        date = DateFormat.getDateInstance().parse(data.toString());
                    }
                    Timestamp timestamp = new Timestamp(date.getTime());
                    stmt.setTimestamp(i + 1, timestamp);
                } catch (ParseException e) {
                    throw new SQLException("date format illiegal");
                } catch (ClassCastException e1) {
                    throw new SQLException("date format illiegal");
                }
            }
        } else if (type.toUpperCase().startsWith("NUMBER")) {
            //Note: 过滤字段类型为number数据为string 类型, 并且参数不能为null
            if (data == null) {
                stmt.setNull(i + 1, java.sql.Types.NUMERIC);
            } else if ("".equals(data.toString())) {
                stmt.setNull(i + 1, java.sql.Types.NUMERIC);
            } else {
                try {
                    // NUMBER values are parsed as int, so decimals such as "1.5" or values beyond
                    // the int range end in SQLException.
                    int num = Integer.parseInt(data.toString());
                    stmt.setInt(i + 1, num);
                } catch (NumberFormatException e) {
                    throw new SQLException("number format illiegal");
                }
            }
        } else {
            // Types not listed are passed as Types.OTHER, which leaves the driver to work out the
            // server type.
            stmt.setObject(i + 1, data, java.sql.Types.OTHER);
        }
    }

    public Object getObject(ResultSet rs, int index) throws SQLException {
        Object obj = rs.getObject(index);
        if (obj instanceof BigDecimal) {
            try {
                // Exact integers are narrowed: BigDecimal 42 becomes Integer 42, while 1.5 or
                // 3000000000 stay BigDecimal because intValueExact throws.
                return new Integer(((BigDecimal) obj).intValueExact());
            } catch (ArithmeticException e) {
                return obj;
            }
        } else if (obj instanceof Short) {
            return new Integer(((Short) obj).intValue());
        } else if (obj instanceof Timestamp) {
            // Timestamps come back as strings in yyyy/MM/dd HH:mm:ss, so fractional seconds are
            // lost.
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(obj);
        } else {
            return obj;
        }
    }
}
