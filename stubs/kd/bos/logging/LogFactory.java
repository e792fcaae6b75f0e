// Stand-in for the form platform (host): loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * info logs at FINE, which default java.util.logging hides, not at INFO.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.fine(message);
            }

            public void error(Object message) {
                logger.log(Level.WARNING, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
            }

        };
    }
}
