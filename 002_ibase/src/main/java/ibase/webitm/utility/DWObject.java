/*
 * Reads the table, key columns and key types from a form's properties. Each list call splits its
 * comma-separated value into a new mutable list, which the caller may change.
 */
package ibase.webitm.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * A form's metadata: its table, its key columns (keys) and their types (types: "String", "Int"),
 * each list comma separated.
 */
public class DWObject {

    private final Properties metadata;

    DWObject(Properties metadata) {
        this.metadata = metadata;
    }

    public String getTableName() {
        return metadata.getProperty("table");
    }

    public ArrayList<String> getPrimaryKeyColumnList() {
        return getList("keys");
    }

    public ArrayList<String> getPrimaryKeyDataTypeList() {
        return getList("types");
    }

    private ArrayList<String> getList(String name) {
        // Entries are not trimmed, so "A, B" gives "A" and " B"; a missing property throws
        // NullPointerException.
        return new ArrayList<>(Arrays.asList(metadata.getProperty(name).split(",")));
    }
}
