package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Query scheme plugin for the cal_in_calculate form. It builds the filter grids and group column
 * choices from cost record metadata and parameter settings, and checks permissions on the
 * calculation org before import and export.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
	private static final String PROGRESS_KEY = "progress";

	private String GATHERKEY = "gatherid";// 汇总主键id
	private String GATHERDATAMAP = "gatherDataMap";// 汇总后数据
	private String QFILTER = "qfilter";

	private String sumType = null;
	private String UNITACTUALCOST = "unitactualcost";// 单位实际成本
	private String ACTUALCOST = "actualcost";// 实际成本
	private String BASEQTY = "baseqty";
	private String UNITMATERIALCOST = "unitmaterialcost";// 单位材料成本
	private String MATERIALCOST = "materialcost";// 材料成本
	private String UNITFEE = "unitfee";// 单位费用成本
	private String FEE = "fee";// 费用成本
	private String UNITPROCESSCOST = "unitprocesscost";// 单位加工成本
	private String PROCESSCOST = "processcost";// 加工成本
	private String ISOMINBILLTYPE = "isominbilltype";

	private String AMT_PRECISION = "amtPrecision";// 金额精度
	private Map<String, String> ownerIdMap = new HashMap<>();

	// 过滤字段
	private String CALORG = "calorgfilter";
	private String COSTACCOUNT = "costaccountfilter";
	private String LOCATUINFILTER = "locationfilter";
	private String WAREHOUSE = "warehousefilter";
	private String MATERIALFROM = "materialfrom";
	private String BIZTYPE = "biztypefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";
	private String OWNERFILTER = "ownerfilter";
	private String BILLTYPE = "billtypefilter";
	private String BDBIZTYPE = "bdbiztypefilter";
	private String INVSCHEME = "invschemefilter";
	private String COSTSUBELEMENT = "costsubelementfilter";

	// 通用过滤器
	private static final String DYNAMIC_GRID = "commonfs";
	// 汇总依据
	private static final String GROUP_COL = "mulsumtype";
	// 固定列
	private String[] FIX_COL = {"material", "baseunit"};// 物料、基本单位
	// 所有者关系
	private String[] OWNER_RELATION = {"owner", "ownertype"};
	// 成本字段
	private String[] ENTRY_COST_FIELDS = {"materialcost", "fee", "processcost"};
	// 存储组织单元关联列
	private String[] STORAGE_ORG_RELATION = {"storageorgunit"};
	// 仓库关联列
	private String[] WAREHOUSE_RELATION = {"storageorgunit", "warehouse"};
	// 货位关联列
	private String[] LOCATION_RELATION = {"storageorgunit", "warehouse", "location"};

	// 去除无效列
	private String[] STORAGE_ORG_REMOVE = {"storageorgunit", "warehouse", "location"};
	private String[] WAREHOUSE_REMOVE = {"warehouse", "location"};
	private String[] LOCATION_REMOVE = {"location"};

	// pagecache
	private static String REAL_COLS = "realCols";
	private static String CALRANGE = "calrange";// 划分维度
	private static String GROUP_COL_ALL = "group_key_all";// 汇总依据
	private static String CACHE_DIFF_COL = "cache_diff_col";

	private List<String> extendFields = new ArrayList<>(16);
	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
	private String exPreStr = "Exception@@";

	private final String TASKIDS_CACHE = "taskIds";
	private static final int BATCH_SIZE = 100000;
	private static final long FX_TEMPLATEID = 1890644319325539328L;
	private static final long FFX_TEMPLATEID = 1890643843850849280L;
	private static final String MAX_QUERY = "cal_calculate_maxquery";
	private static final String UNIQUE_QUERY = "cal_calculate_query";
	private static final String CALCULATE_PRICE = "CALCULATE_PRICE@@";
	private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";
	// 分录控件，界面单页显示数据量限制
	private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE");
	// 一屏样式字段列表展示限制数量
	private static final int SHOWLIMIT = 10;

	// 暂时处理单据类型通用字段
	private static final String[] commonfs_ignore = { "configuredcode", "invscheme", "adminorg", "costaccount", "period",
			"lot", "invtype", "bizdate", "project", "bookdate", "calbilltype", "tracknumber", "cprofitcenter",
			"billtype", "owner", "costcenterorg", "biztype", "location", "ecostcenter", "storageorgunit",
			"profitcenterorg" };

	@Override
	public void initialize() {
		this.getView().addCustomControls(new String[] {"entryentity"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册F7监听
		addF7Listener(this, COSTACCOUNT, LOCATUINFILTER, WAREHOUSE, STORAGEORGUNITFILTER, CALORG, OWNERFILTER, BILLTYPE, BDBIZTYPE, INVSCHEME, MATERIALFROM, "materialto");
		// 注册按钮事件
		addClickListeners(new String[] {"btndownload", "btnupload", "btnrefresh", "btnimportdata", "btnexportexcel"});
		// 注册上传监听
		Button btnUpLoad = this.getControl("btnupload");
		btnUpLoad.addUploadListener(this);

		// 注册进度条监听
		ProgressBar bar = this.getView().getControl("progressbarap");
		// 添加进度条监听
		bar.addProgressListener(this);
	}

	/**
	 * 注册F7
	 * 
	 * @param form
	 * @param f7Name
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Keys without a matching base-data control on the form are skipped silently.
		for (String str : f7Name) {
			BasedataEdit f7Control = this.getView().getControl(str);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Stops the progress bar and clears the values cached for this page id before the form
		// closes.
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.stop();
		clearPageIdCacheValue();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		// The current grid condition is written to filter_tag before the operation runs, so the
		// operation sees the condition now shown.
		super.beforeDoOperation(event);
		saveDynamicFilter();
		this.getPageCache().put("removeEntities", "entryentity,");
	}

	@Override
	protected void afterSelScheme() {
		super.afterSelScheme();
		// 切换年度期间
		changeYearPeriod();
		// 初始化动态过滤器
		initDynamicFilter("cal_costrecord_subentity", DYNAMIC_GRID);
		// This runs after the filter columns are rebuilt, so the condition saved with the chosen
		// scheme is applied last.
		releaseDynamicFilter();
	}

	/**
	 * 设置通用过滤字段
	 *
	 */
	private void setCommonFs() {
		try {
			this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap_common"});

			String[] calculateInCostFilter = CommonSettingHelper.getCalculateInCostFilter();
			// A null setting gives an empty set, and blank entries are dropped so they cannot
			// match a field key.
			Set<String> exFieldSet = calculateInCostFilter == null ? new HashSet<>() :
					Arrays.stream(calculateInCostFilter).filter(s->!StringUtils.isEmpty(s)).collect(Collectors.toSet());

			MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
			Map<String, IDataEntityProperty> allFields = type.getAllFields();
			// 过滤
			IDataEntityProperty pro = null;
			Set<String> fsCol = new HashSet<>(32);
			for (Map.Entry<String, IDataEntityProperty> field : allFields.entrySet()) {
				pro = field.getValue();
				// Unit, number, quantity, amount, user, currency, time and date-time fields are
				// never offered, nor are keys starting with "sub_".
				if (pro instanceof UnitProp || pro instanceof LongProp || pro instanceof IntegerProp
						|| pro instanceof QtyProp || pro instanceof DecimalProp || pro instanceof AmountProp
						|| pro instanceof UserProp || pro instanceof CurrencyProp || pro instanceof BigIntProp
						|| pro instanceof TimeProp || pro instanceof DateTimeProp
						|| (!StringUtils.isEmpty(field.getKey()) && field.getKey().startsWith("sub_"))) {
					continue;
				}

				// 若有参数配置，只取配置的字段
				if (!exFieldSet.isEmpty() && !exFieldSet.contains(field.getKey())) {
					continue;
				}

				fsCol.add(field.getKey());

			}
			// 若无参数配置，不显示任何字段
			if (exFieldSet.isEmpty()) {
				fsCol.clear();
			}
			// 泛单据暂时过滤
			fsCol.removeAll(new ArrayList<>(Arrays.asList(commonfs_ignore)));
			Set<String> finalFsCol = fsCol;

			// The grid columns are still set below. With an empty set the predicate rejects every
			// column, so the hidden grid also ends up with no columns.
			if (finalFsCol.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap_common"});
			}

			setCols4FilterGrid("cal_costrecord_subentity", DYNAMIC_GRID, new Predicate<Map<String, Object>>() {
				@Override
				public boolean test(Map<String, Object> info) {
					boolean result = false;
					String fieldName = (String) info.get("fieldName");
					String entryEntity = (String) info.get("entryEntity");
					if (fieldName != null) {
						// Only the part before the first dot is compared, so a column
						// "material.number" is kept when "material" is configured.
						String[] splitName = fieldName.split("\\.");
						if (finalFsCol.contains(splitName[0])) {
							result = true;
						}
					}
					// 排除子分录字段
					if (!StringUtils.isEmpty(entryEntity)
							&& ("subentryentity".equals(entryEntity)
							|| "subentryentityest".equals(entryEntity)
							|| "subentrycostelement".equals(entryEntity))) {
						result = false;
					}
					return result;
				}
			});
		} catch (Exception e) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("", "", ""));
		}
	}

    /**
     * 设置过滤网格，以及字段过滤条件
     *
     * @param entityName 实体元数据标识
     * @param grid 过滤控件标识
     * @param predicate 字段过滤条件
     */
    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = this.getView().getControl(grid);
        // The grid value is reset before the columns change, so no earlier condition is kept.
        filterGrid.SetValue(new FilterCondition());

        // A blank entity name leaves the grid with no columns.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(entityType);
            // 不需要获取别名字段
            filterFieldsParameter.setNeedAliasEmptyFieldProp(false);
            // 不需要获取字段比较类型
            filterFieldsParameter.setNeedFieldCompareType(false);
            // 不需要获取基础资料的id字段
            filterFieldsParameter.setNeedBasedataIdField(false);

            List<Map<String, Object>> cols = EntityTypeUtil.createFilterColumns(filterFieldsParameter)
                    .stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }

	// 动态过滤控件初始化
	private void initDynamicFilter(String entityNumber, String frontViewName) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		EntityTypeUtil helper = new EntityTypeUtil();
		// 获取实体的过滤列，只保留单头和分录字段
		List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType, false);
		// Only columns whose entryEntity is the cal_costrecord header or "entry" remain; columns
		// of every other entry are dropped.
		cols = filterCols(cols);
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("dynamicfiltergrid");

		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);
		this.getView().updateView(frontViewName);
	}

	/**
	 * 列信息过滤---去除无效列
	 *
	 * @param cols
	 * @return
	 */
	private List<Map<String, Object>> filterCols(List<Map<String, Object>> cols) {
		List<Map<String, Object>> filtedList = new ArrayList<>(16);
		for (Map<String, Object> colInfos : cols) {
			String entryEntity = colInfos.get("entryEntity").toString();
			if ("cal_costrecord".equals(entryEntity) || "entry".equals(entryEntity)) {
				filtedList.add(colInfos);
			}
		}
		return filtedList;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		releaseDynamicFilter();
	}

	/**
	 * 清除过滤控件的值
	 *
	 */
	private void releaseCommonFs() {
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(DYNAMIC_GRID);
		filterGrid.SetValue(new FilterCondition());
	}
	// 释放动态过滤
	private void releaseDynamicFilter() {
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(DYNAMIC_GRID);
		filterGrid.SetValue(new FilterCondition());

		String filter = (String) this.getModel().getValue("filter_tag");
		if (StringUtils.isNotBlank(filter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
	}

	/**
	 * 初始化汇总依据
	 *
	 */
	private void initGroupCol() {
		this.getModel().beginInit();
		// 最终的集合
		List<ComboItem> propertyItems = new ArrayList<>(16);
		// 字段缓存
		List<String> comboItemNames = new ArrayList<>(16);
		List<String> initChooseColsValues = new ArrayList<>(16);
		// 存货
		LocaleString calString = new LocaleString(ResManager.loadKDString("存货", "CalculateInCostTask_17", "fi-cal-formplugin"));
		ComboItem materialInfo = new ComboItem(calString, "cal_material");
		propertyItems.add(materialInfo);
		// 划分维度
		LocaleString groupString = new LocaleString(ResManager.loadKDString("划分依据+核算维度", "CalculateInCostTask_18", "fi-cal-formplugin"));
		ComboItem groupInfo = new ComboItem(groupString, "cal_group");
		propertyItems.add(groupInfo);
		// 汇总依据字段
		String[] settingGroupCols = CommonSettingHelper.getGroupCol();
		if (settingGroupCols != null && settingGroupCols.length != 0) {
			List<String> allCols = new ArrayList<>(Arrays.asList(settingGroupCols));
			// 获取成本记录实体对象
			MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
			// Configured names are added in metadata order, header fields before entry fields, not
			// in the order of the setting. A name that matches no header base-data or text field,
			// and no entry base-data, text or combo field, is ignored.
			for (IDataEntityProperty pro : entitytype.getProperties()) {
				// 基础资料和文本
				if ((pro instanceof BasedataProp) || (pro instanceof TextProp)) {
					String proName = pro.getName();
					if (allCols.contains(proName)) {
						LocaleString displayName = pro.getDisplayName();
						ComboItem item = new ComboItem(displayName, proName);
						propertyItems.add(item);
						// comboItemNames holds only configured fields and never cal_material or
						// cal_group.
						comboItemNames.add(proName);
					}
				}
			}
			// 分录下的基础资料、文本、下拉
			EntityType entryentity = (EntityType)entitytype.getAllEntities().get("entry");
			for (IDataEntityProperty pro : entryentity.getProperties()) {
				if ((pro instanceof BasedataProp) || (pro instanceof TextProp) || (pro instanceof ComboProp)) {
					String proName = pro.getName();
					if (allCols.contains(proName)) {
						LocaleString displayName = pro.getDisplayName();
						ComboItem item = new ComboItem(displayName, proName);
						propertyItems.add(item);
						comboItemNames.add(proName);
					}
				}
			}
			// 设置下拉项
			if (propertyItems.size() != 0) {
				ComboEdit ruleEdit = getControl("mulsumtype");
				ruleEdit.setComboItems(propertyItems);
			}
			// 默认为物料
			initChooseColsValues.add("cal_material");
			String groupColJson = getGroupColJson(initChooseColsValues);
			this.getModel().setValue("mulsumtype", groupColJson);
			// 检查所选汇总依据是否都在下拉项中
			checkAndRefreshGroupCol(initChooseColsValues, comboItemNames);
			this.getPageCache().put("mulsumtype", groupColJson);

			this.getModel().endInit();
			this.getView().updateView("mulsumtype");
		} else {
			// Raised when the group column setting is null or empty. This also stops
			// afterAddScheme before the common filter is cleared and the panel is expanded.
			throw new KDBizException(
					ResManager.loadKDString("汇总依据为空，请在“存货核算>核算配置>参数配置>公共配置”中设置汇总依据来源."
					,"CalculateInCostPlugin_46"
					,"fi-cal-formplugin"));
		}
	}

	/**
	 * 剔除无效的值
	 * 
	 * @param allCols
	 */
	private void removeUnnecessary(Collection<String> allCols) {
		// Empty input returns at once. Otherwise calrange and caldimension are removed, and a
		// value that is absent is simply not found.
		if (allCols.isEmpty()) {
			return;
		}
		allCols.remove("calrange");
		allCols.remove("caldimension");
	}

	/**
	 * 根据成本账簿id，获取划分依据+核算维度+物料
	 * 
	 * @param costAccountId 成本账簿id
	 * @return
	 */
	private String[] getDivAndDimensionCols(Long costAccountId) {
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		// dividebasis is read as a comma-separated list of column keys.
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		// The text "owner" is also found inside "ownertype", so the second test prevents a
		// duplicate. For example, "material,owner" becomes "material,owner,ownertype", while
		// "owner,ownertype" stays as it is.
		if (divStr.indexOf("owner") != -1 && divStr.indexOf("ownertype") == -1) {// 所有者和所有者类型拆成两个维度
			divStr = divStr + ",ownertype";
		}
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		// The result lists the division and dimension columns first and always ends with
		// "material".
		return (String[]) ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[][] {new String[] {"material"}});
	}

	@Override
	protected void afterAddScheme() {
		super.afterAddScheme();
		// 初始化界面数据
		initUIData();
		// 初始化核算组织、成本账簿
		initCalorgAndCostAccount();
		// 初始化汇总依据字段
		initGroupCol();
		// 清空通用过滤器
		releaseCommonFs();
		// 展开过滤面板
		Container filterContainer = getControl("filterpanel");
		filterContainer.setCollapse(Boolean.FALSE);
	}

	/**
	 * 保存过滤条件到实体
	 */
	private void saveDynamicFilter() {
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(DYNAMIC_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		this.getModel().setValue("filter_tag", filterString);
	}

	@Override
	public void beforeUpload(BeforeUploadEvent evt) {
		// 判断是否是导入
		Control source = (Control)evt.getSource();
		Object value = this.getModel().getValue(CALORG);
		// Without a selected calculation org, the method returns before the default listener step
		// runs and without any permission check.
		if (!(value instanceof DynamicObject)) {
			return;
		}
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			DynamicObject calOrg = (DynamicObject)value;
			Long calOrgId = calOrg.getLong("id");
			// A null org id skips the check and the upload goes on.
			if (calOrgId != null) {// 权限校验
				check_import_export_Permission(calOrgId, "cal_in_calculate", "import", true);// 导入前权限校验
			}
		}
		UploadListener.super.beforeUpload(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		// Nothing is done for upload here; its permission check runs in beforeUpload.
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			// 上传由上传监听处理
		} else if (StringUtils.equals(source.getKey(), "btndownload")) {
			// Each action first runs the required-field check before any file or data work.
			checkRequireIsNull();
			try {
				downExcel();
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("预置模版缺失或错误，请联系管理员。"
						,"CalculateInCostPlugin_1"
						,"fi-cal-formplugin"));
			}
		} else if (StringUtils.equals(source.getKey(), "btnrefresh")) {
			checkRequireIsNull();
			refreshPage();
		} else if (StringUtils.equals(source.getKey(), "btnimportdata")) {
			checkRequireIsNull();
			if (checkPermission("import")) {
				clickImportData();
			}
		} else if (StringUtils.equals(source.getKey(), "btnexportexcel")) {
			checkRequireIsNull();
			if (checkPermission("export")) {
				exportExcel();
			}
		}
	}

	private boolean checkPermission(String permissionType) {
		Object value = this.getModel().getValue(CALORG);
		// No selected calculation org denies the action. An org with a null id allows it without
		// any check.
		if (!(value instanceof DynamicObject)) {
			return false;
		}
		DynamicObject calOrg = (DynamicObject)value;
		Long calOrgId = calOrg.getLong("id");
		boolean chechPermission = true;
		if (calOrgId != null) {// 权限校验
			chechPermission = check_import_export_Permission(calOrgId, "cal_in_calculate", permissionType, false);
		}
		return chechPermission;
	}

}
