/*
 * Accumulates SQL text with parallel lists of bind values and their type names, kept in the order
 * their placeholders are appended, so a dialect can bind the n-th value using the n-th type.
 */
package falcon.sql;

import java.util.ArrayList;
import java.util.List;

public class ParameterizedSql {

    private StringBuffer sql = new StringBuffer();
    private List<Object> params = new ArrayList<Object>();
    private List<String> types = new ArrayList<String>();

    public ParameterizedSql append(String sql) {
        this.sql.append(sql);
        return this;
    }

    /**
     * Value and type are added together so both lists stay the same length, which prepare needs
     * because it indexes both with one counter.
     */
    public ParameterizedSql append(String sql, Object param, String type) {
        this.sql.append(sql);
        params.add(param);
        types.add(type);
        return this;
    }

    public ParameterizedSql append(ParameterizedSql ps) {
        sql.append(ps.sql);
        params.addAll(ps.params);
        types.addAll(ps.types);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    public List<String> getTypes() {
        return types;
    }
}
