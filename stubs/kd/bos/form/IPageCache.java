// Stand-in for the form platform (host): the page cache of a view.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    Map<String, String> getAll();
}
