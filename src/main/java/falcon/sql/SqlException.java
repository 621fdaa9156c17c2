/*
 * Checked exception whose message is the code, a colon and the data, such as "5002: ten".
 */
package falcon.sql;

public class SqlException extends Exception {

    public SqlException(Object data, int code) {
        super(code + ": " + data);
    }
}
