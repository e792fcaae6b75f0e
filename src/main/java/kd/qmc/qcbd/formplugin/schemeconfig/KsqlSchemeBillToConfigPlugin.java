/*
 * Fills an entry grid with the fields of a chosen main entity and keeps the user's checkbox
 * choices across rebuilds. The grid is rebuilt when the "entryobject" field changes, when the form
 * opens with an "entryObjectCode" custom parameter, and before the "exportfiled" operation. Each
 * rebuild snapshots the selections keyed by caption, field key and owning entity name, clears the
 * grid, adds one row per qualifying property of every aliased entity, then restores the snapshot.
 * Before "submit", takeId also checks the "id" row of every entity that has some other field
 * selected.
 */
package kd.qmc.qcbd.formplugin.schemeconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;

public class KsqlSchemeBillToConfigPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entryObjectCode = parameter.getCustomParam("entryObjectCode");
        if (StringUtils.isNotEmpty(entryObjectCode)) {
            this.getModel().setValue("entryobject", entryObjectCode);
            buildRowDatas();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        List<String> fields = new ArrayList<>();
        fields.add("srcfieldtagname");
        this.addClickListeners(fields.toArray(new String[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if ("entryobject".equals(property.getName())) {
            // The grid is cleared first, so switching to another entity starts with
            // no carried-over selections.
            this.getModel().deleteEntryData("entryentity");
            this.buildRowDatas();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // "exportfiled" rebuilds the grid while keeping the current checks, "submit" adds the
        // required id rows before submitting, and every other operation passes through unchanged.
        switch(operateKey) {
            case "exportfiled":
                this.buildRowDatas();
                break;
            case "submit":
                this.takeId();
                break;
        }

    }

    /**
     * Works in two passes over the grid. Example: rows ("Name", entity "E1", checked) and ("id",
     * entity "E1", unchecked) give the map {Name,E1=E1}, and the second pass finds E1 among the map
     * values and checks that entity's id row. The key holds the entity too, so entities with a
     * field of the same caption each keep their entry.
     */
    private void takeId() {
        HashMap<String, String> map = new HashMap<>();
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
            // toString needs srcfieldtagname and identification to be set on every row; rows
            // written by setEntryRowData always set both.
            String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
            boolean select = entryRowEntity.getBoolean("select");
            String identification = entryRowEntity.get("identification").toString();
            // id rows are left out of the map so that only non-id fields decide which entities
            // need their id.
            if (!"id".equals(srcFieldTagName)) {
                if (Boolean.TRUE.equals(select)) {
                    map.put(srcFieldTagName + "," + identification, identification);
                }
            }
        }

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
            String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
            String identification = entryRowEntity.get("identification").toString();
            // This pass only ever sets select to true; an id row the user already checked stays
            // checked.
            if ("id".equals(srcFieldTagName) && map.containsValue(identification)) {
                this.getModel().setValue("select", Boolean.TRUE, i);
            }
        }

    }

    /**
     * Rebuilds the whole grid from metadata and carries checks over by the key caption,field
     * key,entity name, so a row keeps its check only if all three parts are unchanged.
     */
    private void buildRowDatas() {
        IDataModel dm = this.getModel();
        int entryRowCount = dm.getEntryRowCount("entryentity");
        HashMap<String, Boolean> isSelect = new HashMap<>();

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
            Boolean select = entryRowEntity.getBoolean("select");
            String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
            String srcFieldTag = entryRowEntity.getString("srcfieldtag");
            String identification = entryRowEntity.getString("identification");
            // For example caption "Name", key "name" and entity "E1" give the key "Name,name,E1".
            String name = srcFieldTagName + "," + srcFieldTag + "," + identification;
            isSelect.put(name, select);
        }

        // The grid is cleared before entryobject is checked, so when no entity is chosen the grid
        // stays empty and the snapshot is lost.
        dm.deleteEntryData("entryentity");
        Object entryObject = dm.getValue("entryobject");
        if (null == entryObject) {
            throw new KDBizException(ResManager.loadKDString("请选择“主实体对象”。", "KsqlSchemeBillToConfigPlugin_0", "qmc-qcbd-formplugin"));
        } else {
            String entityNumber = ((DynamicObject) entryObject).getString("number");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();

            for (EntityType entityType : mapEntrys.values()) {
                DataEntityPropertyCollection props = entityType.getProperties();
                String name = entityType.getName();
                String tableName = entityType.getAlias();
                // An entity with a blank alias is skipped together with all of its properties;
                // setEntryRowData repeats this check.
                if (StringUtils.isBlank(tableName)) {
                    continue;
                }

                for (IDataEntityProperty prop : props) {
                    // Properties with an empty alias are never listed.
                    if (!entityType.toString().isEmpty() && !prop.getAlias().isEmpty()) {
                        String fieldName = DynamicObjPropUtil.getPropCap(prop);
                        // Entities whose name ends in "_lk" add no rows at all.
                        if (!StringUtils.equals(name.substring(name.length() - 3), "_lk")) {
                            // Captions of three characters or fewer are always added; longer
                            // captions are skipped when they end in "_id", so "org_id" is left out
                            // while "org" and "org_name" are added.
                            if (fieldName.length() <= 3) {
                                int newRowIndex = dm.createNewEntryRow("entryentity");
                                this.setEntryRowData(entityType, prop.getName(), newRowIndex);
                            } else if (!StringUtils.equals(fieldName.substring(fieldName.length() - 3), "_id")) {
                                int newRowIndex = dm.createNewEntryRow("entryentity");
                                this.setEntryRowData(entityType, prop.getName(), newRowIndex);
                            }
                        }
                    }
                }

                entryRowCount = dm.getEntryRowCount("entryentity");

                // restore the previous selection of rows that still exist
                for(int i = 0; i < entryRowCount; ++i) {
                    DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
                    String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
                    String srcFieldTag = entryRowEntity.getString("srcfieldtag");
                    String identification = entryRowEntity.getString("identification");
                    String nameKey = srcFieldTagName + "," + srcFieldTag + "," + identification;

                    // A key matches at most one snapshot entry because map keys are unique, and
                    // rows with no match keep the value they were created with.
                    for (Map.Entry<String, Boolean> entry : isSelect.entrySet()) {
                        String nameSelect = entry.getKey();
                        Boolean valSelect = entry.getValue();
                        if (nameSelect.equals(nameKey)) {
                            dm.setValue("select", valSelect, i);
                        }
                    }
                }
            }

            // Called once, after the rows of every entity have been added and their checks
            // restored.
            dm.endInit();
            dm.updateCache();
        }
    }

    /**
     * Looks the property up again by its key and writes the owning entity's name, the caption and
     * the key into the row. If the lookup fails or the alias is blank, the row created by the
     * caller stays empty.
     */
    private void setEntryRowData(EntityType entityType, String fieldId, int row) {
        IDataModel dm = this.getModel();
        String tableName = entityType.getAlias();
        DynamicProperty property = entityType.getProperty(fieldId);
        if (property == null || StringUtils.isBlank(tableName)) {
            return;
        }

        String fieldCap = DynamicObjPropUtil.getPropCap(property);
        dm.setValue("identification", property.getParent().getName(), row);
        dm.setValue("srcfieldtagname", fieldCap, row);
        dm.setValue("srcfieldtag", property.getName(), row);
    }
}
