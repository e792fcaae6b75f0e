// Stand-in for the form platform (host): a named metadata element.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
