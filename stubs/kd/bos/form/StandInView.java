// Stand-in for the form platform (host): opens a form from its metadata, runs its plug-ins' events and keeps what the view shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.StandInStore;

public class StandInView implements IFormView, BillModel.Listener {
    private final FormShowParameter parameter;
    private final StandInView parent;
    private final MainEntityType type;
    private final BillModel model;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<IEntryRowOpFormPlugin> rowOpPlugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<StandInView> children = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private int acting;
    private boolean opened;

    private StandInView(FormShowParameter parameter, StandInView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.type = entity != null && EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : new MainEntityType(String.valueOf(entity));
        this.model = new BillModel(type);
        createPlugins();
    }

    /** Plug-in instances made for one request; the form's state stays in the model and the page cache. */
    private void createPlugins() {
        plugins.clear();
        rowOpPlugins.clear();
        for (String className : list ? type.getListPlugins() : type.getPlugins()) {
            try {
                Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                if (plugin instanceof IEntryRowOpFormPlugin) {
                    rowOpPlugins.add((IEntryRowOpFormPlugin) plugin);
                } else {
                    ((AbstractFormPlugin) plugin).setView(this);
                    plugins.add((AbstractFormPlugin) plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** A user action (a click, an operation, a field change, an F7, a callback) runs on plug-ins made for it. */
    private void act(Runnable action) {
        acting(() -> {
            action.run();
            return null;
        });
    }

    private <T> T acting(Supplier<T> action) {
        if (acting++ == 0 && opened) {
            createPlugins();
            controls.values().forEach(Control::removeListeners);
            itemListeners.clear();
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.registerListener(e));
        }
        try {
            return action.get();
        } finally {
            acting--;
        }
    }

    /** Opens a form at top level, as the platform does, with the main page as its parent view. */
    public static StandInView open(FormShowParameter parameter) {
        FormShowParameter mainPage = new FormShowParameter();
        mainPage.setFormId("mainpage");
        return open(parameter, new StandInView(mainPage, null));
    }

    /** Opens a form: registerListener, new data or the load, beforeBindData, afterBindData; a business error is shown. */
    static StandInView open(FormShowParameter parameter, StandInView parent) {
        StandInView view = new StandInView(parameter, parent);
        EventObject e = new EventObject(view);
        view.act(() -> view.guard(() -> {
            view.plugins.forEach(p -> p.registerListener(e));
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pk != null) {
                view.model.load(pk);
                view.plugins.forEach(p -> p.afterLoadData(e));
            } else {
                view.plugins.forEach(p -> p.afterCreateNewData(e));
            }
            view.model.setListener(view);
            view.plugins.forEach(p -> p.beforeBindData(e));
            view.plugins.forEach(p -> p.afterBindData(e));
        }));
        view.model.setListener(view);
        view.opened = true;
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    /** The form plug-ins the host made for this view's last action, in metadata order. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty p = type.getAllFields().get(key);
            String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getFieldType() : null;
            if ("billlistap".equals(key)) {
                control = new BillList();
            } else if (type.getAllEntities().containsKey(key) && !key.equals(type.getName())) {
                control = new EntryGrid();
            } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                control = new BasedataEdit();
            } else if ("combo".equals(kind)) {
                control = new ComboEdit();
            } else if ("code".equals(kind)) {
                control = new CodeEdit();
            } else {
                control = p != null ? new TextEdit() : new Button();
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    public String getEntityId() {
        return type.getName();
    }

    /**
     * Notifications are only recorded and printed here, whereas the platform shows them on the
     * user's page.
     */
    private void notify(String kind, String message) {
        notifications.add(message);
        System.out.println("[" + kind + "] " + message);
    }

    public void showTipNotification(String message) {
        notify("tip", message);
    }

    public void showErrorNotification(String message) {
        notify("error", message);
    }

    public void showMessage(String message) {
        notify("message", message);
    }

    /** The notifications and messages shown, in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    /**
     * These do nothing here because there is no client page, while on the platform they send the
     * model's current values to the page, so checks must read the model instead.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public void showForm(FormShowParameter child) {
        children.add(open(child, this));
    }

    /** The forms this view opened, in order. */
    public List<StandInView> getChildren() {
        return children;
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public void close() {
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), this, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs the closed callback on the plug-in the callback names. */
    public void closedCallBack(CloseCallBack callBack, Object source, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(source, callBack.getActionId(), data);
        act(() -> plugins.stream().filter(p -> p.getClass().getName().equals(callBack.getClassName()))
                .forEach(p -> guard(() -> p.closedCallBack(e))));
    }

    /** Runs the code; a business error is shown as the platform does. */
    private boolean guard(Runnable code) {
        try {
            code.run();
            return true;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return false;
        }
    }

    public Object invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** An operation whose option carries variables, as the platform's operation service hands them back. */
    public Object invokeOperation(String operateKey, Map<String, String> variables) {
        return acting(() -> operate(operateKey, variables));
    }

    private boolean operate(String operateKey, Map<String, String> variables) {
        String entry = type.getAllEntities().containsKey("entryentity") ? "entryentity"
                : type.getAllEntities().keySet().stream().filter(k -> !k.equals(type.getName())).findFirst().orElse(null);
        FormOperate operate = new FormOperate(operateKey, entry);
        if (variables != null) {
            variables.forEach(operate.getOption()::setVariableValue);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (!guard(() -> plugins.forEach(p -> p.beforeDoOperation(before))) || before.isCancel()) {
            return false;
        }
        if (!guard(() -> standardEffect(operateKey, entry))) {
            return false;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
        return guard(() -> plugins.forEach(p -> p.afterDoOperation(after)));
    }

    private void standardEffect(String operateKey, String entry) {
        if (list) {
            return;
        }
        int current = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        // Only these keys have a built-in effect here; any other operation, delete or audit for
        // example, runs just the plug-in events, whereas the platform runs the operation's
        // configured service.
        switch (operateKey) {
            case "save":
            case "submit":
                StandInStore.save(new DynamicObject[]{model.getDataEntity()});
                break;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (StandInStore.find(type.getName(), pk) != null) {
                    model.load(pk);
                }
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "insertentry":
                model.insertEntryRow(entry, Math.max(current, 0));
                break;
            case "deleteentry":
                int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
                model.deleteEntryRows(entry, rows.length == 0 ? new int[]{current} : rows);
                break;
            case "copyentryrow":
                DynamicObject src = model.getEntryRowEntity(entry, current);
                DynamicObjectCollection entryRows = model.getEntryEntity(entry);
                DynamicObject copy = StandInStore.copy(src);
                copy.set("id", 0L);
                entryRows.add(copy);
                model.updateEntryCache(entryRows);
                break;
            default:
                break;
        }
    }

    /** A user click on a control. */
    public void click(String key) {
        act(() -> guard(() -> getControl(key).click()));
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>()).add(listener);
    }

    /** A user click on a toolbar item: beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String toolbarKey, String itemKey) {
        act(() -> runItemClick(toolbarKey, itemKey));
    }

    private void runItemClick(String toolbarKey, String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>(itemListeners.getOrDefault(toolbarKey, new ArrayList<>()));
        if (list) {
            plugins.stream().filter(p -> !listeners.contains(p)).forEach(listeners::add);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(toolbarKey), itemKey, itemKey);
        if (!guard(() -> listeners.forEach(l -> l.beforeItemClick(before))) || before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(getControl(toolbarKey), itemKey, itemKey);
        guard(() -> listeners.forEach(l -> l.itemClick(evt)));
    }

    /**
     * This does nothing here, while on the platform it pushes the given view's pending actions to
     * the client.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * The URL is only recorded for checks, whereas the platform opens it in the user's browser.
     */
    public void openUrl(String url) {
        urls.add(url);
    }

    public List<String> getUrls() {
        return urls;
    }

    // ---- model events handed to the plug-ins

    public void propertyChanged(IDataEntityProperty property, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        act(() -> guard(() -> plugins.forEach(p -> p.propertyChanged(args))));
    }

    public void rowsAdded(EntryProp entry, int[] rows) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, rows);
        act(() -> plugins.forEach(p -> p.afterAddRow(args)));
    }

    public void rowsDeleted(EntryProp entry, int[] rows) {
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entry, rows);
        act(() -> plugins.forEach(p -> p.afterDeleteRow(args)));
    }

    // ---- user actions on base-data lookups and lists

    /** Opens the lookup of a base-data field on a row; gives its list parameter (null when cancelled). */
    public ListShowParameter lookup(String field, int row) {
        focusRow(field, row);
        return acting(() -> ((BasedataEdit) getControl(field)).openLookup(row));
    }

    /** Chooses records in the lookup of a base-data field on a row. */
    public void choose(String field, int row, Object... pks) {
        focusRow(field, row);
        act(() -> guard(() -> ((BasedataEdit) getControl(field)).chooseInLookup(pks)));
    }

    private void focusRow(String field, int row) {
        IDataEntityProperty p = type.getAllFields().get(field);
        if (p != null && p.getParent() != type && row >= 0) {
            model.setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
    }

    /** Selects list rows by record key (and entry row key when entryName is given); the first gets the focus. */
    public void selectListRows(String entryName, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject record = null;
            Object entryPk = null;
            if (entryName == null) {
                record = StandInStore.find(type.getName(), pk);
            } else {
                for (DynamicObject obj : kd.bos.servicehelper.BusinessDataServiceHelper.load(type.getName(), "id",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(entryName + ".id", "=", pk)})) {
                    record = obj;
                    entryPk = pk;
                }
            }
            ListSelectedRow row = new ListSelectedRow(record == null ? pk : record.getPkValue());
            row.setEntryPrimaryKeyValue(entryPk);
            if (record != null && record.containsProperty("number")) {
                row.setNumber(record.getString("number"));
            }
            if (record != null && record.containsProperty("billno")) {
                row.setBillNo(record.getString("billno"));
            }
            rows.add(row);
        }
        BillList billList = getControl("billlistap");
        billList.setSelectedRows(rows);
        billList.setFocusRow(rows.isEmpty() ? null : rows.get(0));
    }

    /** Double-click on the focused list row. */
    public void listRowDoubleClick() {
        BillList billList = getControl("billlistap");
        ListRowClickEvent evt = new ListRowClickEvent(billList, billList.getSelectedRows().isEmpty() ? null : billList.getSelectedRows().get(0));
        act(() -> guard(() -> listPlugins().forEach(p -> p.listRowDoubleClick(evt))));
    }

    /** Opens a bill from the list: beforeShowBill, then the bill. */
    public StandInView showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(type.getName());
        if (pk != null) {
            bill.setPkId(pk);
        }
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, bill);
        act(() -> {
            listPlugins().forEach(p -> p.beforeShowBill(evt));
            showForm(bill);
        });
        return children.get(children.size() - 1);
    }

    /** A search in the list's filter panel. */
    public void filterSearch(Map<String, Object> values) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, values);
        act(() -> listPlugins().forEach(p -> p.filterContainerSearchClick(args)));
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                result.add((AbstractListPlugin) p);
            }
        }
        return result;
    }

    /** The entry split of the entry-row extension: copies the source row into new rows after it, then the row-op plug-ins work out the quantities; a refusal takes the new rows away. */
    public List<Integer> splitEntryRow(String entryKey, int srcRow, int newRows) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Integer> added = new ArrayList<>();
        for (int i = 1; i <= newRows; i++) {
            DynamicObject copy = StandInStore.copy(rows.get(srcRow));
            copy.set("id", 0L);
            rows.add(srcRow + i, copy);
            added.add(srcRow + i);
        }
        model.updateEntryCache(rows);
        EntryRowOpArgs args = new EntryRowOpArgs(entryKey, srcRow, added, this);
        if (!acting(() -> guard(() -> rowOpPlugins.forEach(p -> p.calQtyTypeFields(args))))) {
            rows.subList(srcRow + 1, srcRow + 1 + newRows).clear();
            model.updateEntryCache(rows);
            added.clear();
        }
        return added;
    }

    // ---- import

    /** Imports one record: beforeImportData, the values into new data, afterImportData (no field-change events); gives the import's event. */
    public ImportDataEventArgs importData(JSONObject source) {
        return acting(() -> runImport(source));
    }

    private ImportDataEventArgs runImport(JSONObject source) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, source);
        plugins.forEach(p -> p.beforeImportData(before));
        ImportDataEventArgs after = new ImportDataEventArgs(this, source);
        if (before.isCancel()) {
            return after;
        }
        model.beginInit();
        model.createNewData();
        fill(model.getDataEntity(), source);
        plugins.forEach(p -> p.afterImportData(after));
        model.endInit();
        return after;
    }

    private void fill(DynamicObject obj, JSONObject source) {
        for (String key : source.keySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(key);
            Object value = source.get(key);
            if (p instanceof EntryProp && value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", i + 1);
                    fill(row, ((JSONArray) value).getJSONObject(i));
                }
            } else if (p instanceof BasedataProp && value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                Object pk = ref.get("id");
                if (pk == null && ref.get("number") != null) {
                    DynamicObject found = kd.bos.servicehelper.QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id",
                            new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", ref.get("number"))});
                    pk = found == null ? null : found.get("id");
                }
                obj.set(key, pk);
            } else if (p != null) {
                obj.set(key, value);
            }
        }
    }
}
