// Stand-in for the form platform (host): server time.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
