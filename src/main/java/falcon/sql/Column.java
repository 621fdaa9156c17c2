/*
 * Carries one column's name, type, size, default, not-null flag and primary-key flag, all set once
 * in the constructor and only read through getters afterwards; dialects build one from JDBC
 * metadata and turn one into a column definition or a literal.
 */
package falcon.sql;

public class Column {

    private String name;
    private String type;
    private int size;
    private String defaultValue;
    private boolean notNull;
    private boolean primaryKey;

    public Column(String name, String type, int size, String defaultValue,
                  boolean notNull, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.defaultValue = defaultValue;
        this.notNull = notNull;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public String getDefault() {
        return defaultValue;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
