// Stand-in for the form platform (host): listens after rows were chosen in a base-data lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
