// Stand-in for the form platform (host): a text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
