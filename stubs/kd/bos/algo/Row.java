// Stand-in for the form platform (host): one result row; toString gives "[v1, v2]".
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<Object> values;

    public Row(List<Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
