package com.dorbefen.locationmanager.data;

/** Which records a query selects and in what order. */
public class SQLQuery {
    private final String orderBy;

    private SQLQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /** All records, oldest first. */
    public static SQLQuery create() {
        // Passed as ORDER BY text; autoincrement ids rise with each insert.
        return new SQLQuery("id ASC");
    }

    public String getOrderBy() {
        return orderBy;
    }
}
