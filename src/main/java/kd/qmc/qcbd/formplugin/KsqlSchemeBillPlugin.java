/*
 * Builds the field-mapping entry "entryentity" from the metadata of the entity picked in
 * "entryobject", one row per property of each sub-entity, and manages each row's "select" flag.
 * Changing "entryobject" clears the entry and rebuilds it from scratch, so earlier selections are
 * dropped. The "exportfiled" operation rebuilds it and restores the flags of rows that still
 * match. Save and submit first tick the "id" row of every entity that has another field selected.
 * buildRowDatas creates the rows and setEntryRowData fills each one.
 */
package kd.qmc.qcbd.formplugin;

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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;

public class KsqlSchemeBillPlugin extends AbstractFormPlugin {
	
	private final Log log = LogFactory.getLog(KsqlSchemeBillPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//item的监听
		this.addItemClickListeners("tbmain");
		List<String> fields = new ArrayList<String>();
		fields.add("srcfieldtagname");
		
		this.addClickListeners(fields.toArray(new String[0]));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		if("entryobject".equals(property.getName())){
        	/**
        	 * 添加后台日志，记录自动映射开始
        	 * 首次自动映射
        	 **/
        	log.info("开始自动映射");
        	// Clearing the entry first means buildRowDatas finds no rows to snapshot, so select
        	// flags made for the previous main entity are not carried over to the new one's
        	// fields.
        	getModel().deleteEntryData("entryentity");
        	buildRowDatas();
        	/**
        	 * 添加后台日志，记录自动映射结束
        	 * 首次自动映射
        	 **/
        	log.info("结束自动映射");
        }
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
        
        // Unlike a change of entryobject, "exportfiled" rebuilds without clearing first, so rows
        // whose key reappears keep their select flag; save and submit run takeId before the
        // operation proceeds.
        switch (op.getOperateKey()) {
            // 重新映射
            case "exportfiled":
            	/**
            	 * 添加后台日志，记录自动映射开始
            	 **/
            	log.info("开始自动映射");
            	buildRowDatas();
            	/**
            	 * 添加后台日志，记录自动映射结束
            	 **/
            	log.info("结束自动映射");
            	break;
            case "save":
            case "submit":
            	takeId();
            	break;
            default:
                break;
        }
	}

	/**
	 * Two passes over the entry: the first collects the identification (parent entity name) of
	 * every selected row whose srcfieldtagname is not "id"; the second ticks each row whose
	 * srcfieldtagname is exactly "id" and whose identification was collected. Example: a selected
	 * row with identification "entryentity" also selects the "id" row with identification
	 * "entryentity". Flags are only ever set to true here, never cleared.
	 */
	private void takeId() {
		Map<String, String> map =  new HashMap<String, String>();
		int entryRowCount = getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
			String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
			Boolean select = entryRowEntity.getBoolean("select");
			String identification = entryRowEntity.get("identification").toString();
			if(!("id".equals(srcFieldTagName)) && Boolean.TRUE.equals(select)){
				// Keyed by caption, so duplicate captions overwrite each other; only the set of
				// values matters to the containsValue check below.
				map.put(srcFieldTagName, identification);
			}
		}
		// 已选字段所在实体的 id 行也一并选中
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
			String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
			String identification = entryRowEntity.get("identification").toString();
			if("id".equals(srcFieldTagName) && map.containsValue(identification)){
				getModel().setValue("select", true, i);
			}
		}
	}
	
	/**
     * 
     * @Description 构建数据集
     * @return void
     */
    private void buildRowDatas() {
    	log.info("kd.qmc.qcbd.formplugin.KsqlSchemeBillPlugin.buildRowDatas start");
    	// 分录根据主实体对象初始化
    	IDataModel dm = this.getModel();
    	int entryRowCount = dm.getEntryRowCount("entryentity");
    	Map<String, Boolean> isSelect = new HashMap<String,Boolean>();
    	for (int i = 0; i < entryRowCount; i++) {
    		DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
    		Boolean select = entryRowEntity.getBoolean("select");
    		String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
    		String srcFieldTag = entryRowEntity.getString("srcfieldtag");
    		String identification = entryRowEntity.getString("identification");
    		// The key joins caption, property name and entity name, e.g. "a,b,c". A row regains
    		// its flag only if all three values are unchanged after the rebuild.
    		String name = srcFieldTagName + "," + srcFieldTag + "," + identification;
			isSelect.put(name,select);
		}
		dm.deleteEntryData("entryentity");
		Object entryObject = dm.getValue("entryobject");
		if(null == entryObject)
	   	{
	   		throw new KDBizException(ResManager.loadKDString("请选择主实体对象。", "KsqlSchemeBillPlugin_0", "qmc-qcbd-formplugin"));
	   	}
    	// The entity's "number" is the key used to load its MainEntityType; each entity type from
    	// getAllEntities is handled separately.
    	String entityNumber = ((DynamicObject) entryObject).getString("number");
    	MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
    	Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
		for (EntityType entityType : mapEntrys.values()) {
			DataEntityPropertyCollection props = entityType.getProperties();
			String name = entityType.getName();
			// 表名
			String tableName = entityType.getAlias();
			
			if(StringUtils.isBlank(tableName))
	    	{
	    		continue;
	    	}
			
			for (IDataEntityProperty prop : props) {
				if (entityType.toString().isEmpty() || prop.getAlias().isEmpty()) {
					continue;
				}
				String fieldName = DynamicObjPropUtil.getPropCap(prop);
				// Entity types whose name ends with "_lk" add no rows; the check sits inside the
				// property loop, so every property of such an entity is skipped.
				if(StringUtils.equals(name.substring(name.length()-3), "_lk")){
					continue;
				}
				// 字段如果不是以"_id"后缀 则新增分录行
				if(fieldName.length()>3){
					if(!StringUtils.equals(fieldName.substring(fieldName.length()-3), "_id")){
						int newRowIndex = dm.createNewEntryRow("entryentity");
						setEntryRowData(entityType, prop.getName(),newRowIndex);
					}
				}else{
					int newRowIndex = dm.createNewEntryRow("entryentity");
					setEntryRowData(entityType, prop.getName(),newRowIndex);
				}
			}
			// The restore pass runs after every entity and rescans all rows built so far; earlier
			// rows are simply set again to their same snapshot value.
			entryRowCount = dm.getEntryRowCount("entryentity");
			//恢复 select 状态
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
				String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
				String srcFieldTag = entryRowEntity.getString("srcfieldtag");
				String identification = entryRowEntity.getString("identification");
				String nameK = srcFieldTagName + "," + srcFieldTag + "," + identification;
				for (Map.Entry<String, Boolean> entry : isSelect.entrySet()) {
					String nameSelect = entry.getKey();
					Boolean valSelect = entry.getValue();
					if(nameSelect.equals(nameK)){
						dm.setValue("select", valSelect, i);
					}
				 }
			}
			//恢复 select 状态结束
		}
	  	dm.endInit();
    	dm.updateCache();
    }
    
    /**
     * 
     * @Description 填充分录行数据
     * @return void
     */
    private void setEntryRowData(EntityType entityType,String fieldId,int row){
    	log.info("kd.qmc.qcbd.formplugin.KsqlSchemeBillPlugin.setEntryRowData start");
    	IDataModel dm = this.getModel();
    	String tableName = entityType.getAlias();
    	DynamicProperty property = entityType.getProperty(fieldId);

    	if(property == null || StringUtils.isBlank(tableName))
    	{
    		return;
    	}
    	String fieldCap = DynamicObjPropUtil.getPropCap(property);//字段名称+类型
    	// 标识
    	dm.setValue("identification", property.getParent().getName(), row);
    	//字段名称
    	dm.setValue("srcfieldtagname", fieldCap, row);
    	//字段alias
    	dm.setValue("srcfieldtag", property.getName(), row);
    	log.info("kd.qmc.qcbd.formplugin.KsqlSchemeBillPlugin.setEntryRowData end");
    }

}
