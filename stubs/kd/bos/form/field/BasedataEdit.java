// Stand-in for the form platform (host): a base-data field editor; its lookup (F7) fires the listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        beforeListeners.clear();
        afterListeners.clear();
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** Opens the lookup on a row: the listeners may filter its list; gives the list parameter, or null when cancelled. */
    public ListShowParameter openLookup(int row) {
        IDataModel model = getView().getModel();
        IDataEntityProperty property = model.getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId());
        parameter.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener l : beforeListeners) {
            l.beforeF7Select(evt);
        }
        return evt.isCancel() ? null : parameter;
    }

    /** Rows chosen in the lookup: the first goes into the field (all of them into a multi-base-data field), then the listeners run. */
    public void chooseInLookup(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        if (pks.length > 0) {
            boolean multi = getView().getModel().getProperty(getKey()) instanceof MulBasedataProp;
            getView().getModel().setValue(getKey(), multi ? pks : pks[0]);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : afterListeners) {
            l.afterF7Select(evt);
        }
    }
}
