// Stand-in for the form platform (host): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(Object message);
}
