// Stand-in for the form platform (host): collects SQL pieces, joined by one space, and their '?' values in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    List<Object> getParams() {
        return params;
    }
}
