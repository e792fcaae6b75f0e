// Stand-in for the form platform (host): a text in the current language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
