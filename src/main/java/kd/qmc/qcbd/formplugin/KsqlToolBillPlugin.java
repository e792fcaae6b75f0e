/*
 * Turns existing database rows of a chosen entity into a script of DELETE (or IF NOT EXISTS) plus
 * INSERT statements, shows it in the ksqltext editor and, when asked, offers it as a download.
 * Every button first passes a tenant-code check in beforeClick and is then routed by key in click.
 * Choosing an export scheme fills the entity object, which refills the table-name combo and the
 * database route key and clears the data ids. The one-key path reads the scheme's selected fields,
 * queries each chosen record and its child, multi-language, split and multi-select rows, and
 * prints them grouped by category with header comments. The manual path queries one table with a
 * parameterized condition.
 */
package kd.qmc.qcbd.formplugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

/**
 * ksql工具
 */
public class KsqlToolBillPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Separator for the id list in dataid, for the typed field list, and for the bracket-stripped
	 * field lists held in targetTableFiled.
	 */
	private static final String PARTITION = ",";
	/**
	 * Key of the custom parameter through which the selection form receives the entity number.
	 */
	private static final String ENTITYID = "entityid";
	/**
	 * Serves both as the selection form id and as the callback action id that closedCallBack
	 * checks for.
	 */
	private static final String QCBD_SELECTDATA = "qcbd_selectdata";
	/**
	 * Key column of multi-language and multi-select intermediate tables; its rows are located and
	 * rebuilt by this column.
	 */
	private static final String FPKID = "fpkid";
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this plugin.
	 */
	private static final String FORMPLUGIN = "qmc-qcbd-formplugin";
	/**
	 * Accepts only comma-separated word identifiers with optional spaces, e.g. "fid, fnumber";
	 * dots, quotes, parentheses and expressions all fail the match.
	 */
	private static final Pattern COLUMNS = Pattern.compile("\\s*\\w+\\s*(,\\s*\\w+\\s*)*");
	/**
	 * Each item is a word optionally followed by asc or desc in any case, e.g. "fid desc,
	 * fnumber".
	 */
	private static final Pattern ORDER_BY = Pattern.compile("\\s*\\w+(\\s+(?i:asc|desc))?\\s*(,\\s*\\w+(\\s+(?i:asc|desc))?\\s*)*");
	/**
	 * Either a single-quoted string whose inner quotes are doubled, such as 'a''b', or an optional
	 * minus sign with digits and an optional decimal part, such as -12.5.
	 */
	private static final String LITERAL = "'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?";
	/**
	 * Used by toParameterCondition to pull every literal out of one term's value group, including
	 * each item of an in-list.
	 */
	private static final Pattern LITERAL_VALUE = Pattern.compile(LITERAL);
	// 条件的每一项：字段 比较符 值（或括号内的值列表），项之间以and/or连接
	private static final Pattern CONDITION_TERM = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<|(?i:like|in))\\s*("
			+ LITERAL + "|\\((?:\\s*(?:" + LITERAL + ")\\s*,)*\\s*(?:" + LITERAL + ")\\s*\\))\\s*(?:((?i:and|or))\\s+|$)");

	/**
	 * Registers this plugin as the click listener of the five buttons, so beforeClick and click
	 * both run for them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("lookbill", "translate", "selectdata", "oneksql", "ksql");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		// Cancelling the event here stops click from running, so no button action happens outside
		// the allowed tenants.
		super.beforeClick(evt);
		if (!checkPassword()) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前环境无权限。", "KsqlToolBillPlugin_0", FORMPLUGIN));
			evt.setCancel(true);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast relies on every registered control being a Button; keys other than the five
		// listed fall through and do nothing.
		Button source = (Button) evt.getSource();
		switch (source.getKey()) {
		case "selectdata":
			openSelectData();
			break;
		case "oneksql":
			oneKeyGenerateSql();
			break;
		case "ksql":
			generateSql();
			break;
		case "lookbill":
			openDetail();
			break;
		case "translate":
			openKsqlTransWindow();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the selection form's callback is handled. Its return value, a comma-separated id
		// string, is stored as-is in dataid. A null return, such as closing without a choice,
		// keeps the previous ids.
		if (QCBD_SELECTDATA.equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				getModel().setValue("dataid", returnData);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Setting entryobjectid in takeEntry raises a change on that field too, so picking a
		// scheme leads on to the table list being rebuilt by takeTable.
		switch (propName) {
		case "ksqlschemeid": // 导出方案
			takeEntry();
			break;
		case "entryobjectid": // 实体对象
			takeTable();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据租户code判断是否可以使用此工具
	 *
	 * @return boolean
	 */
	private boolean checkPassword() {
		// The stream is built on each call because a Stream can be consumed only once. The check
		// passes only when the current request's tenant code equals one of the listed codes
		// exactly.
		Stream<String> I_TENANT_CODE_STREAM = Stream.of("tenant_devscm_dev", "tenant_feature_sit_scm_dev",
				"tenant_feature_sit_scm_smoke", "tenant_feature_sit_scm_test", "tenant_patchscm_smoke", "patchscm",
				"baseline_a", "baseline_b", "baseline_c", "baseline_d", "baseline_smoke", "patchscmauto");
		return I_TENANT_CODE_STREAM.anyMatch(tenantCode -> StringUtils.equals(RequestContext.get().getTenantCode(), tenantCode));
	}

	/**
	 *打开单据查询界面
	 */
	private void openSelectData() {
		// Opens the selection form modally for the current entity, and only when one is chosen.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(QCBD_SELECTDATA);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// An empty result means getEntityId has already shown a tip, so the form is not opened.
		String entityId = getEntityId();
		if (StringUtils.isEmpty(entityId)) {
			return;
		}
		// The callback action id must match the one tested in closedCallBack, or the chosen ids
		// would be dropped.
		fsp.setCustomParam(ENTITYID, entityId);
		fsp.setCloseCallBack(new CloseCallBack(this, QCBD_SELECTDATA));
		this.getView().showForm(fsp);
	}

	/**
	 * 获取主实体编码
	 *
	 * @return String
	 */
	private String getEntityId() {
		// Returns the number field of the selected entity object. When nothing is selected it
		// shows a tip and returns an empty string, which callers treat as a reason to stop.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("entryobjectid");
		if (dynamicObject == null) { // 判断实体对象是否为null
			this.getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "KsqlToolBillPlugin_1", FORMPLUGIN));
			return "";
		} else {
			return dynamicObject.getString("number");
		}
	}

	/**
	 * 自动带出实体数据
	 */
	private void takeEntry() {
		// Copies the scheme's entryobject into the entity-object field. A cleared scheme clears
		// that field. A scheme without an entity object leaves the field unchanged and shows a
		// tip.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("ksqlschemeid");
		// 如果导出方案为空
		if (ObjectUtils.isEmpty(scheme)) {
			this.getModel().setValue("entryobjectid", null);
			return;
		}
		// 如果导出方案的实体对象为空
		if (ObjectUtils.isEmpty(scheme.get("entryobject"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请检查导出方案是否正确。", "KsqlToolBillPlugin_11", FORMPLUGIN));
			return;
		}
		this.getModel().setValue("entryobjectid", scheme.get("entryobject"));
	}

	/**
	 * 相关实体对象，自动带出表名
	 */
	private void takeTable() {
		// 清空数据标识
		this.getModel().setValue("dataid", null);
		// Ids chosen for the previous entity are dropped first. After that, an empty entity object
		// leaves the combo as it was.
		DynamicObject entryObjectId = (DynamicObject) this.getModel().getValue("entryobjectid");
		if (ObjectUtils.isEmpty(entryObjectId)) {
			return;
		}
		// 获取实体元数据类型
		String entityKey = entryObjectId.getString("number");
		// Metadata is looked up by the entity number. getAllEntities gives the main entity and its
		// entry entities keyed by entity key, and each key is used below.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		String dbRouteKey = mainEntityType.getDBRouteKey();
		// 获取实体下所有实体的key和value
		Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
		// 用于存放表名
		List<ComboItem> comboItems = new ArrayList<>(16);
		// The three sets remove duplicate derived table names: alias+"_l" for entities with
		// multi-language properties, alias+"_"+table group for split tables, and the alias of each
		// multi-select basedata property.
		HashSet<String> mlSets = new HashSet<>();
		HashSet<String> splitSets = new HashSet<>();
		HashSet<String> baseSets = new HashSet<>();
		// 循环迭代每个实体
		for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
			// 获取实体类型
			EntityType entityType = entrys.getValue();
			// 获取实体别名
			String alias = entityType.getAlias();
			// 实例化ComboItem类型用于存放带出的表名信息
			ComboItem comboItem = new ComboItem();
			// 给表名控件设置名称
			comboItem.setCaption(new LocaleString(alias));
			// 如果实体别名为空则跳过该次循环
			if (alias == null || alias.isEmpty()) {
				// An entity without an alias is skipped even though its caption was already set.
				// Aliases ending in _lk are not offered, but their properties are still scanned.
				continue;
			}
			// 别名不以_lk结尾时才加入表名
			if (!"_lk".equals(alias.substring(alias.length() - 3))) {
				// 设置表名的值
				comboItem.setValue(alias);
				// 将实例化的表名信息加入集合中
				comboItems.add(comboItem);
			}
			// 获取所有的属性集合
			DataEntityPropertyCollection properties = entityType.getProperties();
			// 迭代所有属性
			for (IDataEntityProperty prop : properties) {
				// 如果是多语言属性则设置多语言表名
				if (prop instanceof MuliLangTextProp) {
					// For example, alias t_a with any multi-language property adds t_a_l, and a
					// property with table group 1 adds t_a_1.
					mlSets.add(alias + "_l");
				}
				// 如果属性的分组字段不为空
				if (!StringUtils.isEmpty(prop.getTableGroup())) {
					// 则生成拆表的表名加入集合
					splitSets.add(alias + "_" + prop.getTableGroup());
				}
				if (prop instanceof MulBasedataProp) {
					// The alias of a multi-select basedata property is the name of its
					// intermediate table, which is offered as a table.
					baseSets.add(prop.getAlias());
				}
			}
		}
		// Derived names are appended after the entity tables, in set iteration order, so their
		// order in the combo is not sorted.
		for (String mlSet : mlSets) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(mlSet));
			comboItem.setValue(mlSet);
			comboItems.add(comboItem);
		}
		for (String splitSet : splitSets) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(splitSet));
			comboItem.setValue(splitSet);
			comboItems.add(comboItem);
		}
		for (String baseSet : baseSets) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(baseSet));
			comboItem.setValue(baseSet);
			comboItems.add(comboItem);
		}
		// 填充表名控件
		ComboEdit comboEdit = this.getControl("tablename");
		// The new list replaces the previous items. The entity's route key is then stored in
		// database.
		comboEdit.setComboItems(comboItems);
		// 存放数据库信息
		this.getModel().setValue("database", dbRouteKey);
	}

	/**
	 * 一键生成SQL语句
	 */
	@SuppressWarnings("deprecation")
	private void oneKeyGenerateSql() {
		// The scheme must be present and must have an entity object, otherwise a tip is shown and
		// nothing is generated.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("ksqlschemeid"); // 导出方案
		// 导出方案不能为空
		if (scheme == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“导出方案”。", "KsqlToolBillPlugin_2", FORMPLUGIN));
			return;
		}
		if (ObjectUtils.isEmpty(scheme.get("entryobject"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请检查导出方案是否正确。", "KsqlToolBillPlugin_11", FORMPLUGIN));
			return;
		}
		// 存储主实体下的拆表
		ArrayList<String> splitTables;
		// 存放主实体下所有表名和字段
		HashMap<String, String> targetTableFiled;
		// A missing entity object ends the method silently, without a tip.
		DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("entryobjectid"); // 实体对象
		// 实体对象不能为空
		if (entityDyn == null) {
			return;
		}
		// 获取实体元数据类型
		String entityKey = entityDyn.getString("number");
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// 获取实体下所有实体的key和value
		Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
		splitTables = new ArrayList<>();
		targetTableFiled = new HashMap<>();
		// Each scheme row carries a select flag, an identification equal to an entity key, and
		// srcfieldtag, the property name to export. Only selected rows are used.
		DynamicObjectCollection entryEntitys = scheme.getDynamicObjectCollection("entryentity");
		// The first pass maps each table alias to a bracketed column list such as "[fid, fa, fb]".
		// Split-table columns are left to the second pass.
		for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
			String entry = entrys.getKey();
			// n makes sure the parent entity's primary-key alias is added at most once per entity,
			// so an entry table's rows keep the column that links them to their header.
			int n = 0;
			ArrayList<String> desFields = new ArrayList<>();
			for (DynamicObject entryentity : entryEntitys) {
				// 选中的字段，且标识符相同
				if (!entryentity.getBoolean("select")) {
					continue;
				}
				EntityType entityType = entrys.getValue();
				DataEntityPropertyCollection properties = entityType.getProperties();
				// 找到内码相同的值
				if (!StringUtils.equals(entry, entryentity.get("identification").toString())) {
					continue;
				}
				// 如果存放所有表名和字段的集合中不包含该表名
				if (!targetTableFiled.containsKey(entityType.getAlias())) {
					// desFields is reused across rows of the same entity and is reset only for a
					// table not yet in the map. Each later selected field therefore extends the
					// stored list. For example, an entry with parent key fid and fields fa, fb
					// gives "[fid, fa]" and then "[fid, fa, fb]".
					desFields.clear();
				}
				for (IDataEntityProperty prop : properties) {

					// Only the property whose name equals the row's srcfieldtag is considered.
					if (!StringUtils.equals(prop.getName(), entryentity.getString("srcfieldtag"))) {
						continue;
					}
					// 不为拆表的主表字段
					if (StringUtils.isEmpty(prop.getTableGroup())) {

						// 非多选基础资料的父属性且是第一次获取父主键，非基础资料
						if (!ObjectUtils.isEmpty(prop.getParent().getParent()) && (n == 0 && !(prop instanceof MulBasedataProp))) {
							// A multi-language property contributes the parent key and its own
							// alias only when isGL() is true; other properties contribute them
							// without that check.
							if (prop instanceof MuliLangTextProp) {
								if (((MuliLangTextProp) prop).isGL()) {
									desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
									n = 1;
								}
							} else {
								desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
								n = 1;
							}
						}
						// 不为多选基础资料的属性，并且不是行信息
						if (!(prop instanceof MulBasedataProp)) {
							if (prop instanceof MuliLangTextProp) {
								if (((MuliLangTextProp) prop).isGL()) {
									desFields.add(prop.getAlias());
								}
							} else {
								desFields.add(prop.getAlias());
							}
						}
					} else if (!splitTables.contains(entityType.getAlias() + "_" + prop.getTableGroup())
							&& !(prop instanceof MulBasedataProp)) { // 不为多选基础资料的主表字段，就往拆表中添加
						// 如果是拆表的字段，则获取字段别名
						splitTables.add(entityType.getAlias() + "_" + prop.getTableGroup());
					}
				}
				// 如果主表或多语言表的字段不为空
				if (!desFields.isEmpty()) {
					// The list's toString form is stored. buildTableSql later strips the brackets
					// and spaces and splits on commas.
					targetTableFiled.put(entityType.getAlias(), desFields.toString());
				}
			}
		}
		// 根据拆表的名字，存储需要用到的表的字段
		for (String splitTable : splitTables) {
			// The second pass runs per split table. i ensures the key columns, the owning entity's
			// primary-key alias and, for entries, also the parent's, come first and only once.
			// Each matching selected property is then appended and the map entry is overwritten
			// with the longer list.
			int i = 1;
			ArrayList<String> desFields = new ArrayList<>();
			for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
				EntityType entityType = entrys.getValue();
				DataEntityPropertyCollection properties = entityType.getProperties();
				for (DynamicObject entryentity : entryEntitys) {
					if (!entryentity.getBoolean("select")) {
						continue;
					}
					for (IDataEntityProperty prop : properties) {
						if (!StringUtils.isEmpty(prop.getTableGroup())
								&& StringUtils.equals(splitTable, entityType.getAlias() + "_" + prop.getTableGroup())
								&& StringUtils.equals(entryentity.getString("srcfieldtag"), prop.getName())) {

							if (i == 1) {
								desFields.add(prop.getParent().getPrimaryKey().getAlias());
								if (prop.getParent().getParent() != null) {
									desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
								}
								i = 0;
							}
							desFields.add(prop.getAlias());
							targetTableFiled.put(splitTable, desFields.toString());
						}
					}
				}
			}
		}

		// The ids come from the selection form. The metadata passes above have already run even
		// when this check stops the method.
		String dataid = (String) this.getModel().getValue("dataid"); // 数据标识
		// 数据标识不能为空
		if (StringUtils.isEmpty(dataid)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlToolBillPlugin_3", FORMPLUGIN));
			return;
		}
		// For example, "101,102" gives two ids, and each one is expanded separately in the loops
		// below.
		String[] ids = dataid.split(PARTITION); // 分开每一个ID
		// 结果字符串
		StringBuilder result = new StringBuilder();
		// 导出方案的注释
		String annotation = scheme.get("annotation").toString();
		// The scheme's annotation is appended on the same line as the opening "-- Begin" marker.
		result.append("-- Begin");
		if (!annotation.isEmpty()) {
			result.append(annotation);
		}
		result.append("\n");
		// Generation type "B" makes buildTableSql emit IF NOT EXISTS guards and puts main-table
		// statements in category 7 instead of 1.
		String criterion = this.getModel().getDataEntity().getString("generationtype");
		// 存放每个注释的集合，1为主表（B类型为7），2为分录，3为子单据体，4为多语言，5为拆表，6为多选基础资料；hashmap为data+表名
		HashMap<String, ArrayList<Object>> sort = new HashMap<>();

		// 循环迭代每个实体
		for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
			// 获取每个实体
			EntityType entityType = entrys.getValue();
			// 获取每个实体的id
			DynamicProperty id = entityType.getProperty("id");
			// The alias of the entity's id property is the key column that buildTableSql filters
			// on.
			String tableName = entityType.getAlias(); // 获取实体别名
			String dbRouteKey = entityType.getDBRouteKey();
			// 如果实体别名为空跳过此次循环
			if (tableName == null) {
				continue;
			}
			// 存储id的别名与字段类型
			HashMap<String, String> fields = getDataType(entityType, id, targetTableFiled);
			// 如果新建的集合中包含目标表名
			if (targetTableFiled.containsKey(tableName)) {
				// 循环每条记录的id
				for (int i = 0; i < ids.length; i++) {
					// 创建一个对象用于查询id
					SqlBuilder sqlSelectId = new SqlBuilder();
					// 获取实体的父实体记录表
					IDataEntityType parent = entityType.getParent();
					// 如果该实体记录不为上述ID的主实体记录
					if (!ObjectUtils.isEmpty(parent)) {
						// Grade 2 marks entry rows, found by the header id. Grade 3 marks
						// sub-entry rows, found through a nested select on entries of that header.
						int grade;
						// 如果父实体没有父实体则表示这是分录的数据
						if (ObjectUtils.isEmpty(parent.getParent())) {
							sqlSelectId.append(String.format("select %s from %s", entityType.getPrimaryKey().getAlias(),
									entityType.getAlias()));
							sqlSelectId.append(String.format("where %s = '%s'", parent.getPrimaryKey().getAlias(), ids[i]));
							grade = 2;
						} else { // 否则这是子单据体的数据
							sqlSelectId.append(
									String.format("select %s from %s where %s in", entityType.getPrimaryKey().getAlias(),
											entityType.getAlias(), parent.getPrimaryKey().getAlias()));
							sqlSelectId.append(String.format("(select %s from %s where %s = '%s')",
									parent.getPrimaryKey().getAlias(), parent.getAlias(),
									parent.getParent().getPrimaryKey().getAlias(), ids[i]));
							grade = 3;
						}
						// 执行查询ID的sql
						try (DataSet idSets = selectResult(dbRouteKey, sqlSelectId)) {
							// 迭代每个记录表的ID
							for (Row idSet : idSets) {
								// 组成获取该行id的sql语句
								String data = buildTableSql(targetTableFiled, id.getAlias(), tableName,
										idSet.toString().substring(1, idSet.toString().length() - 1), dbRouteKey, fields);
								// 将语句和对于表名存入，方便排序
								ArrayList<Object> typeAndName = new ArrayList<>();
								typeAndName.add(grade);
								typeAndName.add(tableName);
								sort.put(data, typeAndName);
								// 获取拆表
								for (String splitTable : splitTables) {
									// A split table belongs to this entity when dropping its last
									// two characters yields the alias. For example, t_a_1 gives
									// t_a, so only one-character group suffixes match here.
									if (!StringUtils.equals(tableName, splitTable.substring(0, splitTable.length() - 2))) {
										continue;
									}
									data = buildTableSql(targetTableFiled, id.getAlias(), splitTable,
											idSet.toString().substring(1, idSet.toString().length() - 1), dbRouteKey, fields);
									// 组成获取该行id的sql语句
									if (data == null) {
										continue;
									}
									typeAndName = new ArrayList<>();
									// 拆表5
									typeAndName.add(5);
									typeAndName.add(splitTable);
									sort.put(data, typeAndName);
								}
								// 循环每条id获fpkid
								if (targetTableFiled.containsKey(tableName + "_l")) {
									SqlBuilder fpkid = new SqlBuilder();
									fpkid.append(String.format("select fpkid from %s where %s = '%s'", tableName + "_l",
											id.getAlias(), idSet.toString().substring(1, idSet.toString().length() - 1)));
									// 查询fpkid
									try (DataSet fpkidSets = selectResult(dbRouteKey, fpkid)) {
										for (Row fpkidSet : fpkidSets) {
											// 获取fpkid集合
											data = buildTableSql(targetTableFiled, FPKID, tableName + "_l",
													fpkidSet.toString().substring(1, fpkidSet.toString().length() - 1), dbRouteKey, fields);
											typeAndName = new ArrayList<>();
											// 如果是多语言则将注释设置为4
											typeAndName.add(4);
											typeAndName.add(tableName + "_l");
											sort.put(data, typeAndName);
										}
									}
								}
							}
						}
					} else {
						// 组成获取主数据的sql语句
						String data = buildTableSql(targetTableFiled, id.getAlias(), tableName, ids[i], dbRouteKey, fields);
						ArrayList<Object> typeAndName = new ArrayList<>();
						// 判断存储的类型
						if ("B".equals(criterion)) {
							typeAndName.add(7);
						} else {
							typeAndName.add(1);
						}
						typeAndName.add(tableName);
						sort.put(data, typeAndName);
						// 获取拆表
						for (String splitTable : splitTables) {
							if (!StringUtils.equals(tableName, splitTable.substring(0, splitTable.length() - 2))) {
								continue;
							}
							data = buildTableSql(targetTableFiled, id.getAlias(), splitTable, ids[i], dbRouteKey, fields);
							// 组成获取该行id的sql语句
							if (data == null) {
								continue;
							}
							typeAndName = new ArrayList<>();
							// 拆表5
							typeAndName.add(5);
							typeAndName.add(splitTable);
							sort.put(data, typeAndName);
						}
						// 查询多语言的sql语句
						if (targetTableFiled.containsKey(tableName + "_l")) {
							SqlBuilder fpkid = new SqlBuilder();
							// For main tables, only the rows whose FLOCALEID is zh_CN are
							// selected. For child rows above, every locale row is used.
							fpkid.append(String.format("select fpkid from %s where %s = '%s'and FLOCALEID = 'zh_CN'",
									tableName + "_l", id.getAlias(), ids[i]));
							// 查询fpkid
							try (DataSet fpkidSets = selectResult(dbRouteKey, fpkid)) {
								for (Row fpkidSet : fpkidSets) {
									data = buildTableSql(targetTableFiled, FPKID, tableName + "_l",
											fpkidSet.toString().substring(1, fpkidSet.toString().length() - 1), dbRouteKey, fields);
									typeAndName = new ArrayList<>();
									// 如果是多语言则将注释设置为4
									typeAndName.add(4);
									typeAndName.add(tableName + "_l");
									sort.put(data, typeAndName);
								}
							}
						}
					}
				}
			}
		}
		// 获取多选基础资料的sql语句
		for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
			EntityType entityType = entrys.getValue();
			DataEntityPropertyCollection properties = entityType.getProperties();
			// 循环每条记录的id
			for (int i = 0; i < ids.length; i++) {
				for (IDataEntityProperty prop : properties) {
					if (prop instanceof MulBasedataProp) {
						// An empty type map is passed, so buildTableSql emits every column of
						// these rows as a number, or as null or 0 when empty.
						HashMap<String, String> fields = new HashMap<>();
						// 基础资料的中间表的主表id需要继承父表的ID
						String alias = prop.getParent().getPrimaryKey().getAlias();
						// 创建一个对象用于查询id
						SqlBuilder sqlSelectId = new SqlBuilder();
						// 获取实体的父实体记录表
						IDataEntityType parent = entityType.getParent();
						// 如果该实体记录不为上述ID的主实体记录
						if (!ObjectUtils.isEmpty(parent)) {
							// 如果父实体没有父实体则表示这是分录的数据
							if (ObjectUtils.isEmpty(parent.getParent())) {
								sqlSelectId.append(String.format("select %s from %s",
										entityType.getPrimaryKey().getAlias(), entityType.getAlias()));
								sqlSelectId.append(
										String.format("where %s = '%s'", parent.getPrimaryKey().getAlias(), ids[i]));
							} else { // 否则这是子单据体的数据
								sqlSelectId.append(String.format("select %s from %s where %s in",
										entityType.getPrimaryKey().getAlias(), entityType.getAlias(),
										parent.getPrimaryKey().getAlias()));
								// For sub-entries, the nested select filters the entry table by
								// the fixed column fid rather than by a primary-key alias.
								sqlSelectId.append(String.format("(select %s from %s where fid = '%s')",
										parent.getPrimaryKey().getAlias(), parent.getAlias(), ids[i]));
							}
							// 执行查询ID的sql
							try (DataSet idSets = selectResult(entityType.getDBRouteKey(), sqlSelectId)) {
								for (Row idSet : idSets) {
									SqlBuilder fpkid = new SqlBuilder();
									fpkid.append(String.format("select fpkid from %s where %s = '%s'", prop.getAlias(),
											alias, idSet.toString().substring(1, idSet.toString().length() - 1)));
									// 执行查询ID的sql
									try (DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid)) {
										for (Row fpkidSet : fpkidSets) {
											// 组成获取该行id的sql语句
											String data = buildTableSql(targetTableFiled, FPKID, prop.getAlias(),
													fpkidSet.toString().substring(1, fpkidSet.toString().length() - 1),
													entityType.getDBRouteKey(), fields);
											// 循环fpkid获取多选正确数据
											if (!data.isEmpty()) {
												ArrayList<Object> typeAndName = new ArrayList<>();
												// 如果是多选基础资料则将注释设置为6
												typeAndName.add(6);
												typeAndName.add(prop.getAlias());
												sort.put(data, typeAndName);
											}
										}
									}
								}
							}
						} else {
							// For a main entity, the intermediate rows are looked up directly by
							// the chosen id.
							SqlBuilder fpkid = new SqlBuilder();
							fpkid.append(String.format("select fpkid from %s where %s = '%s'", prop.getAlias(), alias,
									ids[i]));
							// 执行查询ID的sql
							try (DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid);) {
								for (Row fpkidSet : fpkidSets) {
									// 组成获取该行fpkid的sql语句
									String data = buildTableSql(targetTableFiled, FPKID, prop.getAlias(),
											fpkidSet.toString().substring(1, fpkidSet.toString().length() - 1),
											entityType.getDBRouteKey(), fields);
									// 循环fpkid获取多选正确数据
									if (!data.isEmpty()) {
										ArrayList<Object> typeAndName = new ArrayList<>();
										// 如果是多选基础资料则将注释设置为6
										typeAndName.add(6);
										typeAndName.add(prop.getAlias());
										sort.put(data, typeAndName);
									}
								}
							}
						}
					}
				}
			}
		}
		// 排序存储表名
		ArrayList<String> tableNames = new ArrayList<>(); 
		// 排序台头并存入结果集合，1为主表（B类型为7），2为分录，3为子单据体，4为多语言，5为拆表，6为多选基础资料；hashmap为data+表名
		int count = 1;
		if ("B".equals(criterion)) {
			for (int i = 2; i <= (2 + sort.size()); i++) {
				count = i;
				break;
			}
		}
		// 按注释的编号依次输出
		for (int i = count; i <= (count + 5); i++) {
			// 用于存放表名
			for (Map.Entry<String, ArrayList<Object>> entrys : sort.entrySet()) {
				// tableNames collects each distinct table name once, in map iteration order. Later
				// passes add nothing new because the map is unchanged.
				ArrayList<Object> val = entrys.getValue();
				String tableName = val.get(1).toString();
				if (!tableNames.contains(tableName)) {
					tableNames.add(val.get(1).toString());
				}
			}
			// Tables are walked from the last collected to the first. For each table, the
			// statements of the current category are printed together.
			for (int j = tableNames.size() - 1; j >= 0; j--) {
				// enter is 0 until the first statement of this table and category is printed. The
				// header comment appears only before it, and a blank line follows the group.
				int enter = 0;
				for (Map.Entry<String, ArrayList<Object>> entry : sort.entrySet()) {
					String data = entry.getKey();
					ArrayList<Object> val = entry.getValue();
					if (val.get(0).equals(i) && val.get(1).equals(tableNames.get(j))) {

						// Finds the header text for the group. The entity whose alias equals the
						// table gives its display name. In category 4 or 5 the alias must equal
						// the table minus two characters, and a "_multi-language" or "_split"
						// suffix is added. In category 6 the multi-select property with that alias
						// is used.
						for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
							EntityType entityType = entrys.getValue();
							String alias = entityType.getAlias(); // 获取实体别名
							// 如果实体别名为空跳过此次循环
							if (alias == null) {
								continue;
							}
							String tableName = val.get(1).toString();
							// 存放主表名与属性
							ArrayList<String> annoTable = new ArrayList<>();// 用于存放表名
							// 拼接主表与其属性名
							StringBuilder sb = new StringBuilder();
							// 获取父实体
							if (!ObjectUtils.isEmpty(entityType.getParent())) {
								if (!ObjectUtils.isEmpty(entityType.getParent().getParent())) {
									annoTable.add(entityType.getParent().getParent().getDisplayName().getLocaleValue());
								}
								annoTable.add(entityType.getParent().getDisplayName().getLocaleValue());
							}
							if (!annoTable.isEmpty()) {
								// All names but the last are joined with "_". A sub-entry under
								// header H and entry E gets the prefix "H_". An entry gets no
								// prefix, since its list holds one name.
								for (int k = 0; k < annoTable.size() - 1; k++) {
									sb.append(annoTable.get(k));
									sb.append("_");
								}
							}

							if (enter == 0) {
								// 判断属于哪个注释下
								if (alias.equals(tableName)) {
									result.append("-- ");
									if (!annoTable.isEmpty()) {
										String sql = sb.toString();
										result.append(sql);
									}
									result.append(entityType.getDisplayName().getLocaleValue());
									result.append("\n");
								} else if (i == 4 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
									result.append("-- ");
									if (!annoTable.isEmpty()) {
										String sql = sb.toString();
										result.append(sql);
									}
									result.append(
											String.format(ResManager.loadKDString("%s_多语言表", "KsqlToolBillPlugin_15", FORMPLUGIN),
													entityType.getDisplayName().getLocaleValue()));
									result.append("\n");
								} else if (i == 5 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
									result.append("-- ");
									if (!annoTable.isEmpty()) {
										result.append(sb);
									}
									result.append(
											String.format(ResManager.loadKDString("%s_拆分表", "KsqlToolBillPlugin_14", FORMPLUGIN),
													entityType.getDisplayName().getLocaleValue()));
									result.append("\n");
								} else if (i == 6) {
									// 获取所有的属性集合
									DataEntityPropertyCollection properties = entityType.getProperties();
									// 迭代所有属性
									for (IDataEntityProperty prop : properties) {
										if (prop instanceof MulBasedataProp && prop.getAlias().equals(tableName)) {
											result.append("-- ");
											result.append(prop.getDisplayName().toString());
											result.append("_");
											result.append(ResManager.loadKDString("多选基础资料表", "KsqlToolBillPlugin_13", FORMPLUGIN));
											result.append("\n");
										}
									}
								}
							}
						}
						// 添加对应的sql语句
						result.append(data);
						enter = 1;
					}
				}
				// 上一个表加入了结果集合，换行
				if (enter == 1) {
					result.append("\n");
				}
			}
		}
		// The closing marker ends the script after all categories are printed.
		result.append("-- End");
		// 获取代码编辑控件
		CodeEdit codeSqlShow = this.getView().getControl("ksqltext");
		// 将生成的SQL语句赋值给编辑器
		String sql = result.toString();
		// Zero decimals read with scale 10 appear in row text as 0E-10 and are rewritten to a
		// plain 0 throughout the script.
		sql = sql.replace("0E-10", "0");
		codeSqlShow.setText(sql);
		// 下载为文件
		downloadFile(sql);
	}
	
	/**
	 * Runs the query on the route named by the key and returns an open DataSet. Each caller closes
	 * it with try-with-resources.
	 */
	private DataSet selectResult(final String dbRouteKey, final SqlBuilder sqlSelectId) {
		return DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sqlSelectId);
	}

	/**
	 * 生成SQL语句
	 */
	private void generateSql() {
		// 实体对象控件值为空
		if (this.getModel().getValue("entryobjectid") == null) {
			// Entity object, table name, fields and condition are all required before any query
			// runs.
			this.getView().showTipNotification(ResManager.loadKDString("请选择主实体对象。", "KsqlToolBillPlugin_4", FORMPLUGIN));
			return;
		}
		// 表名为空
		if (ObjectUtils.isEmpty(this.getModel().getValue("tablename"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择表名。", "KsqlToolBillPlugin_5", FORMPLUGIN));
			return;
		}
		// 字段为空
		if (ObjectUtils.isEmpty(this.getModel().getValue("manualfield"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入所需字段。", "KsqlToolBillPlugin_6", FORMPLUGIN));
			return;
		}
		// 条件为空
		if (ObjectUtils.isEmpty(this.getModel().getValue("condition"))) {
			this.getView().showTipNotification(ResManager.loadKDString("值不能为空。", "KsqlToolBillPlugin_7", FORMPLUGIN));
			return;
		}

		// 存储表名
		String tableName = this.getModel().getValue("tablename").toString();

		// 存储所需字段
		String fields = this.getModel().getValue("manualfield").toString();

		// 将字段拆分
		String[] splitField = fields.split(PARTITION);

		// 构建SQL语句
		StringBuilder result = new StringBuilder();

		// 注释
		String fileDescribe = (String) this.getModel().getValue("filedescribe");
		// A non-empty description becomes the first line of the script as an SQL comment.
		if (!fileDescribe.isEmpty()) {
			result.append("-- ");
			result.append(fileDescribe);
			result.append("\n");
		}

		DynamicObject entryObjectId = (DynamicObject) this.getModel().getValue("entryobjectid"); // 实体对象
		// 获取实体元数据类型
		String entityKey = entryObjectId.getString("number");
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// 获取实体下所有实体的key和value
		Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
		// fid becomes the primary-key alias of the entity whose alias equals the table, or equals
		// the table minus its last two characters. fieldTypes comes from that same entity, so
		// t_a_l or t_a_1 resolve through entity t_a, and a later match overwrites an earlier one.
		HashMap<String, String> fieldTypes = new HashMap<>();
		String fid = "";
		// 获取主表id
		for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
			EntityType entityType = entrys.getValue();
			if (StringUtils.equals(this.getModel().getValue("tablename").toString(), entityType.getAlias())) {
				fid = entityType.getPrimaryKey().getAlias();
			}
			// 不包含拆分的数据
			if (!(StringUtils.equals(entityType.getAlias(), tableName)
					|| StringUtils.equals(entityType.getAlias(), tableName.substring(0, tableName.length() - 2)))) {
				continue;
			}
			fid = entityType.getPrimaryKey().getAlias();
			DynamicProperty id = entityType.getProperty("id");
			// 获取字段新增的数据类型
			fieldTypes = getDataType(entityType, id, new HashMap<>());
		}
		
		// 用于判断是否存在多选基础资料
		if ("".equals(fid)) {
			for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
				EntityType entityType = entrys.getValue();
				DataEntityPropertyCollection properties = entityType.getProperties();
				// 迭代所有属性
				for (IDataEntityProperty prop : properties) {
					if (prop instanceof MulBasedataProp) {
						fid = FPKID;
						break;
					}
				}
			}
		}
		// 条件中的值作为参数，表名、字段和排序只能是列名
		List<Object> conditionValues = new ArrayList<>();
		// Values in the condition become bind parameters. Table name, fields and order-by are
		// checked against the patterns because they are inserted into the text directly.
		String condition = toParameterCondition(this.getModel().getValue("condition").toString(), conditionValues);
		String orderBy = (String) this.getModel().getValue("orderby");
		// The table must be a single word, the fields must match COLUMNS, and the order-by must be
		// empty or match ORDER_BY. Otherwise, or when the condition cannot be parsed, one tip is
		// shown.
		if (condition == null || !tableName.matches("\\w+") || !COLUMNS.matcher(fields).matches()
				|| !("".equals(orderBy) || ORDER_BY.matcher(String.valueOf(orderBy)).matches())) {
			this.getView().showTipNotification(ResManager.loadKDString("请规范输入查询语句的各项内容。", "KsqlToolBillPlugin_8", FORMPLUGIN));
			return;
		}
		// 数据最大行数
		int count = 0;
		// 判断字段中是否存在fid
		int number = -1;
		// 遍历每个字段存放数据，并查询数据存放在集合中<第α个字段，该字段结果集合>
		HashMap<Integer, ArrayList<String>> countDataMap = new HashMap<>();
		// One query per field, each with the same condition and ordering. The j-th INSERT pairs
		// the j-th value of every field's list.
		for (int i = 0; i < splitField.length; i++) {
			SqlBuilder sqlStr = new SqlBuilder();
			// 如果将字段设置为fid
			if (StringUtils.equals(splitField[i].toUpperCase(), fid.toUpperCase())) {
				number = i;
			}
			sqlStr.append(String.format("select %s", splitField[i]));
			sqlStr.append(String.format("from %s", tableName));
			// The values collected by toParameterCondition are bound to the ? marks in the same
			// order.
			sqlStr.append(String.format("where %s", condition), conditionValues.toArray());
			if (!"".equals(orderBy)) {
				sqlStr.append(String.format("order by %s", orderBy));
			}
			// 存放该字段的每条数据记录
			ArrayList<String> resultData = new ArrayList<>();
			try {
				// 查询数据
				try (DataSet rows = selectResult(mainEntityType.getDBRouteKey(), sqlStr);) {
					for (Row row : rows) {
						// 每条数据加入集合中
						resultData.add(row.toString().substring(1, row.toString().length() - 1));
					}
				}
			} catch (Exception ex) {
				this.getView().showTipNotification(ResManager.loadKDString("请规范输入查询语句的各项内容。", "KsqlToolBillPlugin_8", FORMPLUGIN));
				return;
			}
			// 最大行数
			count = resultData.size();
			// 将所有字段的结果集合存放在hashmap中
			countDataMap.put(i, resultData);
		}

		// 如果未找到主表id号
		if (number == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请在字段中添加主键id。", "KsqlToolBillPlugin_9", FORMPLUGIN));
			return;
		}

		for (int j = 0; j < count; j++) {
			result.append("DELETE FROM");
			result.append(String.format(" %s WHERE", tableName));
			// The key value is written unquoted, as returned by the query.
			result.append(String.format(" %s = ", fid));
			result.append(String.format("%s", countDataMap.get(number).get(j)));
			result.append(";\n");
			result.append("INSERT INTO ");
			result.append(tableName);
			result.append(" (");
			result.append(fields);
			result.append(") ");
			result.append("VALUES ");
			result.append("(");
			for (Map.Entry<Integer, ArrayList<String>> entrys : countDataMap.entrySet()) {
				int countData = entrys.getKey();
				ArrayList<String> resultDatas = entrys.getValue();
				// Types are looked up by the lowercase field name. Fields without a known type are
				// written raw.
				if (fieldTypes.containsKey(splitField[countData].toLowerCase())) {
					switch (fieldTypes.get(splitField[countData].toLowerCase())) {
					case "String":
					case "Boolean":
					case "ILocaleString":
						// Empty or "null" text becomes a quoted single space. Other text is quoted
						// with inner quotes doubled, e.g. a'b becomes 'a''b'.
						if (StringUtils.equals(resultDatas.get(j), "") || StringUtils.equals(resultDatas.get(j), "null")) {
							result.append("' ',");
						} else {
							result.append("'");
							result.append(resultDatas.get(j).replace("'", "''"));
							result.append("',");
						}
						break;
					case "defDate":
					case "Date":
						// After spaces are removed, the first 18 characters are the 10-character
						// date and hh:mm:ss. Two spaces are put back between them inside
						// {ts'...'}.
						if ("null".equals(resultDatas.get(j)) || resultDatas.get(j).isEmpty()) {
							result.append("NULL");
							result.append(",");
						} else {
							result.append("{ts'");
							String substring = resultDatas.get(j).replace(" ", "").substring(0, 18);
							char[] chars = substring.toCharArray();
							for (int k = 0; k < chars.length; k++) {
								// 日期和时间
								if (k == 10) {
									result.append("  ");
								}
								result.append(chars[k]);
							}
							result.append("'},");
						}
					    break;
					default:
						// 其他类型直接拼接
						result.append(resultDatas.get(j));
						result.append(",");
						break;
					}
				} else {
					result.append(resultDatas.get(j));
					result.append(",");
				}
			}
			// Drops the trailing comma left by the last value before the closing parenthesis.
			result.deleteCharAt(result.length() - 1);
			result.append(");\n");
		}
		// 获取代码编辑控件
		CodeEdit codeSqlShow = this.getView().getControl("ksqltext");
		// 将生成的SQL语句赋值给编辑器
		String sql = result.toString();
		// The same 0E-10 to 0 rewrite is applied as in the one-key path.
		sql = sql.replace("0E-10", "0");
		codeSqlShow.setText(sql);
		// 下载为文件
		downloadFile(sql);
	}
	
	/**
	 * 将条件转为“字段 比较符 ?”，值依次放入values；条件不是此形式时返回null
	 *
	 * @param condition
	 * @param values
	 * @return String
	 */
	private static String toParameterCondition(final String condition, List<Object> values) {
		// Example: "fid = 10 and fname like 'a%'" returns "fid = ? and fname like ?" and adds
		// BigDecimal 10 and "a%" to values. "fs in ('A','B')" returns "fs in (?, ?)".
		StringBuilder where = new StringBuilder();
		// In CONDITION_TERM, group 1 is the field, group 2 the operator, group 3 a literal or a
		// parenthesized literal list, and group 4 the optional and/or connector.
		Matcher term = CONDITION_TERM.matcher(condition);
		// Each match ends right after a connector and its whitespace, or at the end of input, so
		// the next term starts where the last one ended.
		for (int start = 0; start < condition.length(); start = term.end()) {
			// The match is anchored at the region start, so any text that is not a term, such as a
			// function call or a column compared with a column, returns null.
			if (!term.region(start, condition.length()).lookingAt()) {
				return null;
			}
			List<String> marks = new ArrayList<>();
			Matcher literal = LITERAL_VALUE.matcher(term.group(3));
			while (literal.find()) {
				String value = literal.group();
				// Quoted literals are unquoted and doubled quotes restored. Numbers become
				// BigDecimal so they bind as numeric parameters.
				values.add(value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : new BigDecimal(value));
				marks.add("?");
			}
			// A parenthesized value becomes one ? per literal inside parentheses. A single literal
			// becomes one ?.
			String mark = term.group(3).startsWith("(") ? "(" + String.join(", ", marks) + ")" : "?";
			where.append(String.format("%s %s %s ", term.group(1), term.group(2), mark));
			// The connector is copied as typed, in its original case.
			if (term.group(4) != null) {
				where.append(term.group(4)).append(' ');
			}
		}
		return where.toString().trim();
	}

	/**
	 * 获取别名和字段类型
	 *
	 * @param entityType
	 * @param id
	 * @param targetTableFiled
	 * @return HashMap<String, String>
	 */
	private HashMap<String, String> getDataType(final EntityType entityType, final DynamicProperty id,
			HashMap<String, String> targetTableFiled) {
		// 将多语言的字段加入集合中
		ArrayList<String> multiLanguageField = new ArrayList<>();
		// Starts with fpkid, the id alias and flocaleid. Each multi-language property alias is
		// appended, and the list is stored only when it grew past these three.
		multiLanguageField.add(FPKID);
		// 获取ID别名
		multiLanguageField.add(id.getAlias());
		multiLanguageField.add("flocaleid");
		// 存放ID的别名与字段类型
		HashMap<String, String> fields = new HashMap<>();
		ArrayList<String> baseDatas = new ArrayList<>();
		// fpkid and flocaleid are always typed String, so their values are quoted in generated
		// INSERTs.
		fields.put(FPKID, "String");
		fields.put("flocaleid", "String");

		// 获取所有的属性集合
		DataEntityPropertyCollection properties = entityType.getProperties();
		// 迭代所有属性
		for (IDataEntityProperty prop : properties) {
			// 将父实体id的别名与类型存入
			if (!ObjectUtils.isEmpty(prop.getParent().getParent())) {
				ISimpleProperty primaryKey = prop.getParent().getParent().getPrimaryKey();
				// 获取父实体主键的类型
				Class<?> type = primaryKey.getPropertyType();
				if (type.equals(String.class)) {
					fields.put(primaryKey.getAlias(), "String");
				}
			}
			Class<?> propertyType = prop.getPropertyType();
			// Properties without a type or with an empty alias get no type entry, although their
			// multi-language alias may still be collected.
			if (propertyType != null && !"".equals(prop.getAlias())) {
				// 获取id属性的名字和类型，获取属性的别名与类型
				if (StringUtils.equals(prop.getName(), "createtime")
						|| StringUtils.equals(prop.getName(), "modifytime")
						|| StringUtils.equals(prop.getName(), "audittime")
						|| StringUtils.equals(prop.getName(), "auditdate")) {
					// Audit time fields are marked defDate so that buildTableSql can replace them
					// with the scheme's preset date.
					fields.put(prop.getAlias(), "defDate");
				} else if (StringUtils.equals(prop.getName(), "creator") || StringUtils.equals(prop.getName(), "modifier")|| StringUtils.equals(prop.getName(), "auditor")) {
					// Creator, modifier and auditor are marked User so that the scheme's preset
					// user can replace their values.
					fields.put(prop.getAlias(), "User");
				} else if (StringUtils.equals(prop.getName(), "org")) {
					// The org field is marked Org so that the scheme's preset organization can
					// replace its value.
					fields.put(prop.getAlias(), "Org");
				} else {
					if(propertyType.equals(String.class)) {
						fields.put(prop.getAlias(), "String");
					}else if(propertyType.equals(Boolean.class)||propertyType.equals(boolean.class)) {
						fields.put(prop.getAlias(), "Boolean");
					}else if(propertyType.equals(Date.class)) {
						fields.put(prop.getAlias(), "Date");
					}else if(propertyType.equals(ILocaleString.class)) {
						fields.put(prop.getAlias(), "ILocaleString");
					}else if(propertyType.equals(DynamicObject.class)) {
						// 多选基础资料记录其中间表的字段
						if (prop instanceof MulBasedataProp) {
							// Each multi-select property registers its intermediate table with the
							// columns fpkid, the owning id alias and fbasedataid. The list is
							// reused, but its string is taken at once, so each entry stays
							// independent.
							baseDatas.clear();
							baseDatas.add(FPKID);
							baseDatas.add(id.getAlias());
							baseDatas.add("fbasedataid");
							targetTableFiled.put(prop.getAlias(), baseDatas.toString());
						} else {
							// 获取字段的类型
							Class<?> type = prop.getPropertyType();
							if (type.equals(String.class)) {
								fields.put(prop.getAlias(), "String");
							}
						}
					}
				} 
			}
			//获取多语言信息
			if (prop instanceof MuliLangTextProp) {
				// Multi-language aliases are collected whatever type was recorded above.
				multiLanguageField.add(prop.getAlias());
			}
		}
		// 将多语言与字段存入集合中
		if (multiLanguageField.size() != 3) {
			// For example, entity t_a with id alias fid and multi-language field fname gets t_a_l
			// mapped to "[fpkid, fid, flocaleid, fname]".
			targetTableFiled.put(entityType.getAlias() + "_l", multiLanguageField.toString());
		}
		// Aliases missing from the returned map are treated by callers as numeric values.
		return fields;
	}

	/**
	 * 组成获取行信息的SQL语句
	 *
	 * @param targetTableFiled
	 * @param alias
	 * @param tableName
	 * @param ids
	 * @param dbRouteKey
	 * @param difFields
	 * @return String
	 */
	@SuppressWarnings("deprecation")
	private String buildTableSql(HashMap<String, String> targetTableFiled, String alias, String tableName, String ids,
			String dbRouteKey, HashMap<String, String> difFields) {

		// tableName must have an entry in targetTableFiled. "[fid, fa]" becomes "fid,fa" and then
		// the array {fid, fa}.
		String newFields = targetTableFiled.get(tableName)
				.substring(1, targetTableFiled.get(tableName).length() - 1).replace(" ", "");
		// 根据表名获取的字段放入数组中然后去掉空格
		String[] newField = newFields.split(PARTITION);
		// 首先判断该数据是否存在
		try (DataSet dataIsEmpty = selectResult(dbRouteKey, new SqlBuilder()
				.append(String.format("select %1$s from %2$s where %3$s = '%4$s'", alias, tableName, alias, ids)))) {
			// 该数据为空返回空
			if (dataIsEmpty.isEmpty()) {
				// A key with no row yields null, which callers skip instead of emitting a
				// statement.
				return null;
			}
		}
		// 存放结果集合
		String[] resultData = new String[newField.length];
		// 迭代每个字段查询数据
		for (int i = 0; i < newField.length; i++) {
			SqlBuilder sqlStr = new SqlBuilder();
			sqlStr.append(String.format("select %s", newField[i]));
			sqlStr.append(String.format("from %s", tableName));
			sqlStr.append(String.format("where %s = '%s'", alias, ids));
			try {
				try (DataSet rows = selectResult(dbRouteKey, sqlStr)) {
					for (Row row : rows) {
						// 获取字段记录
						resultData[i] = row.toString().substring(1, row.toString().length() - 1);
					}
				}
			} catch (Exception ex) {
				// A failing column query is rethrown as a business error naming that column, with
				// the stack trace as an argument.
				throw new KDBizException(ex,
						new ErrorCode("ksql_nullfield",
								String.format(
										ResManager.loadKDString("请检查数据库中的%s是否存在。",
												"KsqlToolBillPlugin_12", FORMPLUGIN),
										newField[i])),
						new Object[]{ExceptionUtils.getExceptionStackTraceMessage(ex)});
			}
		}

		// 判断生成sql的类型
		String criterion = this.getModel().getDataEntity().getString("generationtype");

		// 获取日期
		DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("ksqlschemeid");
		// Preset values come from the scheme; an empty string means no preset.
		String presetDate = entityDyn.get("presetdate").toString();
		// 获取用户
		String presetUser = entityDyn.get("presetuser").toString();
		// 获取组织
		String presetOrg = entityDyn.get("presetorg").toString();
		// 设置空值为0
		Boolean disposeData = entityDyn.getBoolean("disposedata");

		// 组成SQL语句，格式为 DELETE FROM 表名 WHERE ID = ID;
		StringBuilder sb = new StringBuilder();
		// B类型生成判断数据是否存在的sql语句
		if ("B".equals(criterion)) {
			// B mode wraps the INSERT as IF NOT EXISTS ( SELECT 1 FROM t WHERE k = v ) followed by
			// the INSERT. Otherwise a DELETE FROM t WHERE k = v; comes first.
			sb.append(" IF NOT EXISTS ( SELECT 1 FROM ");
			sb.append(tableName);
			sb.append(" WHERE ");
			sb.append(alias);
		} else {
			sb.append(" DELETE FROM ");
			sb.append(tableName);
			sb.append(" WHERE ");
			sb.append(alias);
		}
		sb.append(" = ");
		// keyStart and keyEnd mark the key value so the upper-casing below leaves it as-is. A
		// string key 'abC' keeps its case while table and column names become upper case.
		int keyStart = sb.length();
		if (difFields.containsKey(alias)) {
			switch (difFields.get(alias)) {
			// A key typed String is quoted. Any other key is written bare.
			case "String":
				sb.append("'");
				sb.append(ids);
				sb.append("'");
				difFields.put(alias, "String");
				break;
			default:
				sb.append(ids);
				break;
			}
		} else {
			sb.append(ids);
		}
		int keyEnd = sb.length();
		if ("B".equals(criterion)) {
			sb.append(" )\n");
		} else {
			sb.append(";\n");
		}

		sb.append(" INSERT INTO ");
		sb.append(tableName);
		sb.append(" (");
		String fields = targetTableFiled.get(tableName).substring(1, targetTableFiled.get(tableName).length() - 1)
				.replace(" ", "");
		sb.append(fields);
		sb.append(")");
		sb.append(" VALUES ");
		sb.append("(");
		// The same bracket-stripped list as newField, so field[i] lines up with resultData[i].
		String[] field = fields.split(PARTITION);
		// 拼接的SQL语句转化为大写，主键的值保持原样
		sb = new StringBuilder(sb.substring(0, keyStart).toUpperCase() + sb.substring(keyStart, keyEnd)
				+ sb.substring(keyEnd).toUpperCase());
		for (int i = 0; i < field.length; i++) {
			// An empty value becomes a quoted space. A null entry, left when no row was returned,
			// goes on to the type handling below.
			if (!StringUtils.equals(resultData[i], "")) {
				// 如果该字段记录了类型，则按照该类型转化
				if (difFields.containsKey(field[i])) {
					switch (difFields.get(field[i])) {
					case "String":
					case "Boolean":
					case "ILocaleString":
						// Same quoting as in generateSql: "null" or empty text becomes ' ', and
						// other text is quoted with inner quotes doubled.
						if (StringUtils.equals(resultData[i], "") || StringUtils.equals(resultData[i], "null")) {
							sb.append("' ',");
						} else {
							sb.append("'");
							sb.append(resultData[i].replace("'", "''"));
							sb.append("',");
						}
						break;
					// Plain dates keep the stored value as the date, two spaces, then hh:mm:ss,
					// inside {ts'...'}.
					case "Date":
						if (resultData[i] == null || "null".equals(resultData[i])||resultData[i].isEmpty()) {
							sb.append("NULL");
							sb.append(",");
						} else {
							sb.append("{ts'");
							String substring = resultData[i].replace(" ", "").substring(0, 18);
							char[] chars = substring.toCharArray();
							for (int j = 0; j < chars.length; j++) {
								if (j == 10) {
									sb.append("  ");
								}
								sb.append(chars[j]);
							}
							sb.append("'},");
						}
						break;
					// When the scheme has a preset date, it replaces every non-empty audit
					// timestamp. Otherwise the stored value is formatted like a plain date.
					case "defDate":
						if (resultData[i] == null || "null".equals(resultData[i])||resultData[i].isEmpty()) {
							sb.append("NULL");
							sb.append(",");
						} else {
							// 为日期类型则按照日期转化
							if (!presetDate.isEmpty()) {
								sb.append("{ts'");
								sb.append(presetDate);
								sb.append("'},");
							} else {
								sb.append("{ts'");
								char[] subDate = resultData[i].replace(" ", "").substring(0, 18).toCharArray();
								for (int j = 0; j < subDate.length; j++) {
									// 日期和时间
									if (j == 10) {
										sb.append("  ");
									}
									sb.append(subDate[j]);
								}
								sb.append("'},");
							}
						}
						break;
					case "User":
						// The preset user replaces any value other than "0". A zero value, or no
						// preset, keeps the stored id.
						if (!"0".equals(resultData[i]) && !presetUser.isEmpty()) {
							sb.append(presetUser);
							sb.append(",");
						} else {
							sb.append(resultData[i]);
							sb.append(",");
						}
						break;
					case "Org":
						// The organization column follows the same rule with the scheme's preset
						// organization.
						if (!"0".equals(resultData[i]) && !presetOrg.isEmpty()) {
							sb.append(presetOrg);
							sb.append(",");
						} else {
							sb.append(resultData[i]);
							sb.append(",");
						}
						break;
					default:
						break;
					}
				} else {
					// Untyped values are parsed as numbers and written in plain notation without
					// trailing zeros. For example, 12.5000 becomes 12.5, and 0E-10 becomes 0.
					if (resultData[i] != null && !StringUtils.isEmpty(resultData[i])&& !"null".equals(resultData[i])) {
						//将科学计数法的数据转化为正确的数据
						BigDecimal bigDecimal = new BigDecimal(resultData[i]);
						// 去除末位的0
						BigDecimal deleteEndZero = bigDecimal.stripTrailingZeros();
						String sDeleteEndZero = deleteEndZero.toPlainString();
						sb.append(sDeleteEndZero);
						sb.append(",");
					} else {
						// An empty or null untyped value becomes 0 when the scheme's disposedata
						// flag is set, otherwise null.
						if (disposeData.equals(Boolean.TRUE)) {
							sb.append("0");
							sb.append(",");
						} else {
							sb.append("null");
							sb.append(",");
						}
					}
				}
			} else {
				sb.append("' ',");
			}
		}
		// Drops the trailing comma before the statement is closed.
		sb.deleteCharAt(sb.length() - 1);
		// 拼接上分隔符和换行符
		sb.append(");\n");
		return sb.toString();
	}

	// 下载数据
	private void downloadFile(final String sql) {
		// 生成文件
		Object file = this.getModel().getValue("downloadsqlfile");
		// 如果值为true，导出SQL语句为指定格式的SQL文件,并下载保存在本地
		if (file.equals(Boolean.TRUE)) {
			// 获取实体对象
			String entryObject = ((DynamicObject) this.getModel().getValue("entryobjectid")).getPkValue().toString();
			// 赋值给文件名字
			String sqlFileName = String.format("%s_%s.sql", entryObject,
					new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			// The file is named from the entity object's primary key and the current time. Its
			// content is the script encoded as UTF-8 and placed in the temporary file cache.
			InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
			// Opening the cache URL lets the browser download the script.
			this.getView().openUrl(url);
		}
	}

	/**
	 * 查看单据
	 */
	private void openDetail() {
		// Shows, modally and read-only, the list of the current entity restricted to the ids in
		// dataid.
		String ids = (String) this.getModel().getValue("dataid"); // 数据标识
		// 数据标识不能为空
		if (StringUtils.isNotEmpty(ids)) {
			String[] idArr = ids.split(PARTITION); // 分开每一个ID
			String entityId = getEntityId();
			// 列表显示参数
			ListShowParameter listShowParameter = new ListShowParameter();
			// 实体编码
			listShowParameter.setBillFormId(entityId);
			// 显示类型
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// 页面状态
			listShowParameter.setStatus(OperationStatus.VIEW);
			// 查询条件
			List<QFilter> qFilters = new ArrayList<>();
			Set<Long> idSet = new HashSet<>(32);
			for (String id : idArr) {
				// Each id is parsed as a Long, and repeated ids collapse in the set used by the
				// in-filter.
				idSet.add(Long.valueOf(id));
			}
			qFilters.add(new QFilter("id", "in", idSet));
			listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
			// 显示界面
			this.getView().showForm(listShowParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlToolBillPlugin_3", FORMPLUGIN));
		}
	}

	/**
	 * 打开KSQL翻译工具界面
	 */
	private void openKsqlTransWindow() {
		// Opens the platform's KSQL translation form modally at 1200 by 900 pixels.
		IFormView parentView = this.getView();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_frame_ksqltrans");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("1200px");
		css.setHeight("900px");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setCaption(ResManager.loadKDString("KSQL翻译工具。", "KsqlToolBillPlugin_10", FORMPLUGIN));
		parentView.showForm(parameter);
	}

}
