// Stand-in for the form platform (host): before a base-data lookup opens: its list parameter can be filtered.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Nothing in this stub sets cancel, so it stays false; the platform's event has setCancel for
     * listeners.
     */
    public boolean isCancel() {
        return cancel;
    }
}
