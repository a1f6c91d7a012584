/*
 * Summarizes inbound cost records for one costing organization, cost account and accounting period
 * into editable summary rows, and lets the user change unit and total costs by hand, through price
 * rules or by Excel import. It can also export those rows and split them into background
 * recalculation jobs. The "ok2filte" operation builds a QFilter from the header, then
 * loadDataByFilter queries, groups and caches the result on a worker thread; onProgress, driven by
 * the progress bar, picks up the published cache id and fills entryentity. Asynchronous price
 * fetching uses the same handoff through the "cacheId" page-cache entry, and a per-page map in the
 * "cal" app cache holds query version numbers so a result is applied only when no newer query has
 * started. Group-by columns come from the comma-separated "mulsumtype" value and are expanded the
 * same way by the query, grid-loading, visibility, export and import code, which must stay in
 * step.
 */
package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.CacheFactory;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.DynamicFieldCreateHelper;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Also listens for uploads, F7 selects and progress-bar ticks. The fields sumType, extendFields
 * and ownerIdMap hold working values, but values that later events rely on (precision, serialized
 * filter, group columns, gather map, cache ids) are written to and read back from the page cache,
 * never taken from instance fields.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
	private static final String PROGRESS_KEY = "progress";

	/**
	 * Name of the '#'-joined key column that loadDataByFilter adds to every detail row. It is also
	 * a group-by column in buildGatherDataNew and the entry field holding each summary row's key,
	 * which the Excel import rebuilds from file cells to find the row to update.
	 */
	private String GATHERKEY = "gatherid";// 汇总主键id
	/**
	 * Page-cache key for a JSON map from gather key to entry row index, written when rows are
	 * loaded and read by loadXLSXFile; before any query the map is absent and an import ends
	 * without changing anything.
	 */
	private String GATHERDATAMAP = "gatherDataMap";// 汇总后数据
	/**
	 * Page-cache key for the serialized query filter of the last query; refreshPage rebuilds the
	 * grid from it and buildTaskParam forwards it to background jobs, so it reflects the last
	 * query rather than the current header values.
	 */
	private String QFILTER = "qfilter";

	/**
	 * Group-by string of the last query; loadRowData reloads it from the "mulsumType" page-cache
	 * entry before use instead of relying on this field.
	 */
	private String sumType = null;
	/**
	 * Field keys of entryentity rows. Each cost field has a unit counterpart equal to cost divided
	 * by baseqty (10 decimals), and propertyChanged keeps actualcost consistent with the material
	 * and process costs whenever either side is edited.
	 */
	private String UNITACTUALCOST = "unitactualcost";// 单位实际成本
	private String ACTUALCOST = "actualcost";// 实际成本
	private String BASEQTY = "baseqty"; // 基本单位数量
	private String UNITMATERIALCOST = "unitmaterialcost";// 单位材料成本
	private String MATERIALCOST = "materialcost";// 材料成本
	private String UNITFEE = "unitfee";// 单位费用成本
	private String FEE = "fee";// 费用成本
	private String UNITPROCESSCOST = "unitprocesscost";// 单位加工成本
	private String PROCESSCOST = "processcost";// 加工成本
	/**
	 * Page-cache key for "true" or "false": whether every selected bill type is an
	 * outsourced-inbound type (checkOminBillType). It decides whether unitprocesscost and
	 * processcost are editable on loaded rows.
	 */
	private String ISOMINBILLTYPE = "isominbilltype";

	// 成本金额精度
	private String AMT_PRECISION = "amtPrecision";
	/**
	 * 缓存货主，导入时没必要反复去查询数据库
	 */
	private Map<String, String> ownerIdMap = new HashMap<>();

	// 过滤字段
	private String CALORG = "calorgfilter";
	/**
	 * Header filter field keys. The multi-select ones store each chosen record under "fbasedataid"
	 * in their rows, which getMulDataPK unwraps when conditions are built, and changing one of
	 * them clears the filters that depend on it in propertyChanged.
	 */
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
	/**
	 * When a storage level is deselected, removeStorageInfo drops it together with every level
	 * below it: removing warehouse also removes location, while removing location removes only
	 * location.
	 */
	private String[] WAREHOUSE_REMOVE = {"warehouse", "location"};
	private String[] LOCATION_REMOVE = {"location"};

	// pagecache
	private static String REAL_COLS = "realCols";
	/**
	 * Cost calculation range column. It joins the group-by whenever "cal_group" is chosen, and its
	 * id travels through Excel as the last '_' token of the comment column written by export.
	 */
	private static String CALRANGE = "calrange";// 划分维度
	/**
	 * Page-cache key for the final group columns (without gatherid) as a JSON array; the
	 * price-rule input builders send those not already among their fixed keys as extra match
	 * fields.
	 */
	private static String GROUP_COL_ALL = "group_key_all";// 汇总依据
	/**
	 * Key of a one-entry local map in the price-rule input builders, marking that the extra
	 * columns were already derived from the first row.
	 */
	private static String CACHE_DIFF_COL = "cache_diff_col";

	/**
	 * 维度字段
	 */
	private List<String> extendFields = new ArrayList<>(16);
	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
	/**
	 * Prefix written into the "cacheId" page-cache entry when a worker fails; onProgress
	 * recognizes it, strips it and shows the remaining stack-trace text instead of loading a
	 * dataset.
	 */
	private String exPreStr = "Exception@@";

	/**
	 * Job ids from dispatchByBatch are stored as JSON under this page-cache key and opened by
	 * viewLog.
	 */
	private final String TASKIDS_CACHE = "taskIds";
	/**
	 * Same chunk size as the literal used by getBatchIdList and by the entry-id partitioning in
	 * getEntryidSet.
	 */
	private static final int BATCH_SIZE = 100000;
	/**
	 * Import-template ids chosen by exportExcel: the first for accounts that keep cost-element
	 * detail, the second otherwise.
	 */
	private static final long FX_TEMPLATEID = 1890644319325539328L;
	private static final long FFX_TEMPLATEID = 1890643843850849280L;
	/**
	 * App-cache key for the number of the newest query started on this page; each loadDataByFilter
	 * call increments it before its worker runs.
	 */
	private static final String MAX_QUERY = "cal_calculate_maxquery";
	/**
	 * App-cache key for the query number whose rows are currently shown; onProgress sets it after
	 * loading, and doImportDataAsync refuses to price when it is below the newest number.
	 */
	private static final String UNIQUE_QUERY = "cal_calculate_query";
	/**
	 * Prefix that marks a price dataset id in the cacheId entry, so onProgress applies prices
	 * instead of reloading rows.
	 */
	private static final String CALCULATE_PRICE = "CALCULATE_PRICE@@";
	/**
	 * Query text for bill-type parameters; getBizTypeByBillTypeparameterId appends a numeric bill
	 * type id to the same text.
	 */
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
		// Registering entryentity as a custom control lets onGetControl supply the control built
		// from the page's dynamic entry element, which carries the per-sub-element cost columns.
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
		// Upload events reach beforeUpload and afterUpload through this listener; click
		// deliberately does nothing for btnupload.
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
		// Keys without a matching BasedataEdit on the form are skipped, so listing a key the form
		// does not have causes no error.
		for (String str : f7Name) {
			BasedataEdit f7Control = this.getView().getControl(str);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Stops the polling bar so no onProgress tick runs after close, then removes this page's
		// version map from the shared "cal" app cache so the numbers do not outlive the page.
		super.beforeClosed(e);
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.stop();
		clearPageIdCacheValue();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		// Saving the common filter grid into filter_tag before any operation means a scheme save
		// stores that condition together with the header fields.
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
		// Restores the commonfs grid value from the filter_tag saved with the loaded scheme; it
		// runs after year, period and the dynamic grid are set up for the scheme's account.
		releaseDynamicFilter();
	}

	/**
	 * 设置通用过滤字段
	 *
	 */
	private void setCommonFs() {
		try {
			// The panel is shown first and hidden again below only when no field qualifies.
			this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap_common"});

			// Configured list of allowed common-filter fields; blank entries are ignored and a
			// null list counts as no configuration.
			String[] calculateInCostFilter = CommonSettingHelper.getCalculateInCostFilter();
			Set<String> exFieldSet = calculateInCostFilter == null ? new HashSet<>() :
					Arrays.stream(calculateInCostFilter).filter(s->!StringUtils.isEmpty(s)).collect(Collectors.toSet());

			MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
			Map<String, IDataEntityProperty> allFields = type.getAllFields();
			// 过滤
			IDataEntityProperty pro = null;
			Set<String> fsCol = new HashSet<>(32);
			// Numeric, quantity, amount, unit, user, currency and date/time properties and any
			// field starting with "sub_" are never offered; when a configuration exists, only
			// fields it names get through.
			for (Map.Entry<String, IDataEntityProperty> field : allFields.entrySet()) {
				pro = field.getValue();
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
				// Without any configuration the set is emptied, so the grid ends up with no
				// columns and the panel is hidden.
				fsCol.clear();
			}
			// 泛单据暂时过滤
			fsCol.removeAll(new ArrayList<>(Arrays.asList(commonfs_ignore)));
			// Names in commonfs_ignore are removed even when configured; the copy is effectively
			// final so the anonymous predicate below can read it.
			Set<String> finalFsCol = fsCol;

			if (finalFsCol.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap_common"});
			}

			// A column passes when the part of its fieldName before the first dot is in the set,
			// so "material.number" passes when "material" was kept.
			setCols4FilterGrid("cal_costrecord_subentity", DYNAMIC_GRID, new Predicate<Map<String, Object>>() {
				@Override
				public boolean test(Map<String, Object> info) {
					boolean result = false;
					String fieldName = (String) info.get("fieldName");
					String entryEntity = (String) info.get("entryEntity");
					if (fieldName != null) {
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
						// Columns belonging to the three sub-entries are rejected even when their
						// field name matched.
						result = false;
					}
					return result;
				}
			});
		} catch (Exception e) {
			// Any failure while building the columns is reported as an error notification and does
			// not stop form initialization.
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
        // The grid's value is reset before its columns change, so no stale condition refers to a
        // removed column.
        filterGrid.SetValue(new FilterCondition());

        // A blank entity name leaves the grid with no columns.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            // Alias, compare-type and basedata-id variants are not requested, keeping one column
            // per field; the result is then filtered by the caller's predicate.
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
		// Only header and "entry" columns survive filterCols.
		cols = filterCols(cols);
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("dynamicfiltergrid");

		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);
		// Pushes the refreshed grid to the client.
		this.getView().updateView(frontViewName);
	}

	/**
	 * 列信息过滤---去除无效列
	 *
	 * @param cols
	 * @return
	 */
	private List<Map<String, Object>> filterCols(List<Map<String, Object>> cols) {
		// Keeps columns whose entryEntity is "cal_costrecord" (header) or "entry"; sub-entry
		// columns are dropped.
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
		// Re-applies the condition stored in filter_tag after every data bind.
		releaseDynamicFilter();
	}

	/**
	 * 清除过滤控件的值
	 *
	 */
	private void releaseCommonFs() {
		// Clears the common filter without touching filter_tag.
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(DYNAMIC_GRID);
		filterGrid.SetValue(new FilterCondition());
	}
	// 释放动态过滤
	private void releaseDynamicFilter() {
		// Always starts from an empty condition; the saved condition is applied only when
		// filter_tag is non-blank, and it is deserialized straight into a FilterCondition.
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
		// Everything below runs inside beginInit, so setting mulsumtype does not fire
		// propertyChanged and changeGroupCol; the combo view is refreshed explicitly at the end.
		this.getModel().beginInit();
		// 最终的集合
		List<ComboItem> propertyItems = new ArrayList<>(16);
		// 字段缓存
		List<String> comboItemNames = new ArrayList<>(16);
		List<String> initChooseColsValues = new ArrayList<>(16);
		// 存货
		LocaleString calString = new LocaleString(ResManager.loadKDString("存货", "CalculateInCostTask_17", "fi-cal-formplugin"));
		// Two synthetic items always lead the list: "cal_material" (inventory, expanded to
		// material and base unit) and "cal_group" (division basis plus accounting dimensions,
		// expanded by getDivAndDimensionCols).
		ComboItem materialInfo = new ComboItem(calString, "cal_material");
		propertyItems.add(materialInfo);
		// 划分维度
		LocaleString groupString = new LocaleString(ResManager.loadKDString("划分依据+核算维度", "CalculateInCostTask_18", "fi-cal-formplugin"));
		ComboItem groupInfo = new ComboItem(groupString, "cal_group");
		propertyItems.add(groupInfo);
		// 汇总依据字段
		String[] settingGroupCols = CommonSettingHelper.getGroupCol();
		// The group-by source comes from common settings; an empty setting aborts with an error
		// pointing at that configuration.
		if (settingGroupCols != null && settingGroupCols.length != 0) {
			List<String> allCols = new ArrayList<>(Arrays.asList(settingGroupCols));
			// 获取成本记录实体对象
			MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
			// Items follow the entity's property order, not the configuration's order, and only
			// basedata and text header fields qualify.
			for (IDataEntityProperty pro : entitytype.getProperties()) {
				// 基础资料和文本
				if ((pro instanceof BasedataProp) || (pro instanceof TextProp)) {
					String proName = pro.getName();
					if (allCols.contains(proName)) {
						LocaleString displayName = pro.getDisplayName();
						ComboItem item = new ComboItem(displayName, proName);
						propertyItems.add(item);
						comboItemNames.add(proName);
					}
				}
			}
			// 分录下的基础资料、文本、下拉
			EntityType entryentity = (EntityType)entitytype.getAllEntities().get("entry");
			// Entry fields may also be combo fields; a configured name found on neither level
			// produces no item.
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
			// The default selection is inventory only, so the first query groups by material and
			// base unit.
			String groupColJson = getGroupColJson(initChooseColsValues);
			this.getModel().setValue("mulsumtype", groupColJson);
			// 检查所选汇总依据是否都在下拉项中
			checkAndRefreshGroupCol(initChooseColsValues, comboItemNames);
			// The page-cache copy lets later events read the selection without the model.
			this.getPageCache().put("mulsumtype", groupColJson);

			this.getModel().endInit();
			this.getView().updateView("mulsumtype");
		} else {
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
		// Removes the raw "calrange" and "caldimension" names; callers add calrange back
		// explicitly afterwards only when "cal_group" is chosen.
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
		// The account's division basis is a comma-separated field list.
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		// Owner and owner type are separate dimensions, so a basis with "owner" but no "ownertype"
		// gets ",ownertype" appended; e.g. "owner,warehouse" becomes "owner,warehouse,ownertype".
		if (divStr.indexOf("owner") != -1 && divStr.indexOf("ownertype") == -1) {// 所有者和所有者类型拆成两个维度
			divStr = divStr + ",ownertype";
		}
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		// Result order is division fields, calrange, accounting-dimension fields, then material;
		// e.g. basis "owner,warehouse" with dimensions "lot" gives [owner, warehouse, ownertype,
		// calrange, lot, material].
		return (String[]) ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[][] {new String[] {"material"}});
	}

	@Override
	protected void afterAddScheme() {
		// A new scheme starts from the same defaults as a new form, except that the common filter
		// is only cleared here rather than rebuilt by setCommonFs.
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
		// Serializes the grid state's condition to JSON in filter_tag, the form
		// releaseDynamicFilter reads back.
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(DYNAMIC_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		this.getModel().setValue("filter_tag", filterString);
	}

	@Override
	public void beforeUpload(BeforeUploadEvent evt) {
		// 判断是否是导入
		Control source = (Control)evt.getSource();
		// Without a selected costing organization the method returns before the default listener
		// runs and no permission check happens.
		Object value = this.getModel().getValue(CALORG);
		if (!(value instanceof DynamicObject)) {
			return;
		}
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			DynamicObject calOrg = (DynamicObject)value;
			Long calOrgId = calOrg.getLong("id");
			if (calOrgId != null) {// 权限校验
				// spButton true makes a denial also show an error notification naming the form.
				check_import_export_Permission(calOrgId, "cal_in_calculate", "import", true);// 导入前权限校验
			}
		}
		UploadListener.super.beforeUpload(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			// 上传由上传监听处理
		} else if (StringUtils.equals(source.getKey(), "btndownload")) {
			// Header validation throws before any action, so every button below needs
			// organization, account, business direction, bill types, year, period and, for detail
			// accounts, sub-elements.
			checkRequireIsNull();
			try {
				downExcel();
			} catch (Exception e) {
				// Any failure while building the download, including a missing template record, is
				// reported as a template problem.
				throw new KDBizException(ResManager.loadKDString("预置模版缺失或错误，请联系管理员。"
						,"CalculateInCostPlugin_1"
						,"fi-cal-formplugin"));
			}
		} else if (StringUtils.equals(source.getKey(), "btnrefresh")) {
			checkRequireIsNull();
			refreshPage();
		} else if (StringUtils.equals(source.getKey(), "btnimportdata")) {
			checkRequireIsNull();
			// The price-rule dialog opens only when the user holds import permission for the
			// selected organization.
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
		// Returns false with no message when no organization is selected; a denial found by
		// check_import_export_Permission also stays silent because spButton is false.
		Object value = this.getModel().getValue(CALORG);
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

    private boolean check_import_export_Permission(Long calorgId, String page, String type, boolean spButton) {
        // Returns false for a null organization, a blank page or type, and any type other than
        // "import" or "export", because no message title is set for other types.
        boolean checkPermission = true;
        if(calorgId == null){
            return false;
        }
        //校验API参数
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(page)) {
            return false;
        }else {
            //校验权限
            long userId = Long.parseLong(RequestContext.get().getUserId());//当前用户id
            String permissionItem = null;
            String errTitle = null;
            if ("import".equals(type)) {
                permissionItem = "4730fc9f000003ae";
                errTitle = ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "CalculateInCostTask_24", "fi-cal-formplugin", new Object[0]);
            }
            if ("export".equals(type)) {
                permissionItem = "4730fc9f000004ae";
                errTitle = ResManager.loadKDString("无“%1$s”的“导出”权限，请联系管理员。", "CalculateInCostTask_25", "fi-cal-formplugin", new Object[0]);
            }
            if(StringUtils.isEmpty(type) || StringUtils.isEmpty(errTitle)){
                return false;
            }else {
                //校验权限
                List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, page, permissionItem);
                // A null organization list leaves the check passing; only a non-null list that is
                // empty or lacks this organization denies.
                if (calorgList != null && (calorgList.isEmpty() || !calorgList.contains(calorgId))) {
                    //无权限
                    Map<String, Integer> param = new HashMap(1);
                    // On every denial a "beforeUploadResult" action with status 0 is sent to the
                    // client.
                    param.put("status", 0);
                    ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("beforeUploadResult", param);
                    if(spButton) {
                        // The message is formatted with the form's display name.
                        this.getView().showErrorNotification(String.format(errTitle, ResManager.loadKDString("入库汇总核算", "InStorageSummaryCalcTask_1", "fi-cal-business", new Object[0])));
                    }
                    checkPermission = false;
                }
                return checkPermission;
            }
        }
    }

    private void clickImportData(){
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the price-rule dialog modally, restricted by a serialized filter to rules with
        // price object "A" for this form; closing it returns to closedCallBack with action id
        // "btnimportdata".
        showParameter.setFormId("cal_importcostpriceset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter q = new QFilter("priceobject","=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        showParameter.getCustomParams().put("costpricefilter", q.toString());
        CloseCallBack callBack = new CloseCallBack(this, "btnimportdata");
        showParameter.setCloseCallBack(callBack);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (returnData != null && "btnimportdata".equals(sourceFldKey)) {
            Map<String, Object> param = (Map<String, Object>) returnData;
            // The dialog returns a map holding "costprice", the chosen rule number, and "async",
            // choosing background pricing; a missing number becomes "" and a missing flag false.
            String costPriceNumber = param.get("costprice") == null ? "" : (String)param.get("costprice");
            DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
            // True when the account keeps cost-element detail; pricing then writes sub-element
            // columns instead of shifting material cost.
            boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
            Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
            // The first default material element id is the element whose price stands for the
            // whole row in non-detail mode.
            Long defaultMaterialElement = defaultElementIds[0];
            boolean async = param.get("async") == null ? false : (boolean)param.get("async");
            try {
                // An empty rule number is passed on as null.
                if ("".equals(costPriceNumber)) {
                    if (async) {
                        doImportDataAsync(null, isCostRecordDetail, defaultMaterialElement);
                    } else {
                        doImportData(null, isCostRecordDetail, defaultMaterialElement);
                    }

                } else {
                    if (async) {
                        doImportDataAsync(costPriceNumber, isCostRecordDetail, defaultMaterialElement);
                    } else {
                        doImportData(costPriceNumber, isCostRecordDetail, defaultMaterialElement);
                    }
                }
            }
            catch (KDBizException e){
                // Business errors from either pricing path end as a notification rather than an
                // exception.
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void doImportDataAsync(String costPriceNumber, boolean isCostRecordDetail, Long defaultMaterialElement) {
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Resets the bar; onProgress reports the stored 15 percent until the worker publishes a
        // cacheId.
        bar.setPercent(0);
        this.getPageCache().put("progress", "15");
        bar.start();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        String lastQueryVersion = this.getPageIdCacheValue("cal_calculate_query");
        String maxQueryVersion = this.getPageIdCacheValue("cal_calculate_maxquery");
        // No rows, or no query ever run on this page, means nothing to price; the bar is finished
        // and any stale cacheId removed before the error is thrown.
        if (entryentity.size() == 0 || maxQueryVersion ==null) {
            String errorMsg = ResManager.loadKDString("无符合条件的汇总数据，无需导入价格。", "CalculateInCostPlugin_45", "fi-cal-formplugin", new Object[0]);
            bar.setPercent(100);
            bar.stop();
            this.getPageCache().remove("cacheId");
            throw new KDBizException(errorMsg);
        }
        else if (lastQueryVersion == null || Integer.parseInt(lastQueryVersion) < Integer.parseInt(maxQueryVersion)) {
            // Pricing is refused when a newer query has started than the one shown, e.g. newest 3
            // while the grid shows 2: the priced rows would soon be replaced by query 3's rows.
            String errorMsg = ResManager.loadKDString("页面数据变动，请重新查询后再操作。", "CalculateInCostPlugin_44", "fi-cal-formplugin", new Object[0]);
            bar.setPercent(100);
            bar.stop();
            this.getPageCache().remove("cacheId");
            throw new KDBizException(errorMsg);
        }
        // Runs on a worker thread so the request returns at once; the outcome reaches the client
        // only through the cacheId entry that onProgress reads.
        MaccThreadHelper.execute(() -> {
                long jobStartTime = System.currentTimeMillis();
                logger.info("calculateInCost-getprice-start : {}", jobStartTime);
                try {
                    DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
                    //找到勾选的行
                    int[] indexs = getSelectIndexs("entryentity");
                    List<Map<String, Object>> parms = null;
                    // With any row selected only selected rows are priced, otherwise every row.
                    if (indexs != null && indexs.length != 0) {
                        //从勾选的行中取参数进行取价
                        parms = getMapSelectFromDyObCo(entryRows);
                    } else {
                        //若未勾选，对所有行进行取价
                        parms = getMapFromDyObCo(entryRows);
                    }
                    QFilter q = new QFilter("priceobject","=", "A");
                    q.and("entityobject", "=", "cal_in_calculate");
                    //获取价格Map
                    Map<Integer, Map<Long, BigDecimal>> maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
                    // Sub-element columns follow the header selection at the time the worker runs.
                    DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
                    //字段表
                    List<Field> fieldList = new ArrayList<>(10);
                    // Column names are element ids as text so onProgress can read
                    // row.getBigDecimal(String.valueOf(id)); "index" holds the grid row index
                    // taken from the price map key.
                    fieldList.add(new Field("index", DateType.IntegerType));
                    //固定取材料字段
                    fieldList.add(new Field(String.valueOf(defaultMaterialElement), DateType.BigDecimalType));
                    //动态字段表
                    for (DynamicObject costSubElement : costSubElements) {
                        long subEleId = costSubElement.getDynamicObject("fbasedataid").getLong("id");
                        // The default material element already has its fixed column, so it is
                        // skipped here to avoid a duplicate column name.
                        if (defaultMaterialElement == subEleId) {
                            continue;
                        }
                        Field field = new Field(String.valueOf(subEleId), DataType.BigDecimalType);
                        fieldList.add(field);
                    }
                    //初始化DataSetBuilder
                    DataSetBuilder priceDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fieldList.toArray(new Field[0])));
                    // An empty map still yields an empty dataset, so onProgress reports every
                    // attempted row as failed.
                    if (maps == null || maps.isEmpty()) {
                        logger.info("calculateInCost-getprice : {}", "无符合条件的取价规则");
                    }

                    //逐行写入取到的价格数据
                    if (maps != null && !maps.isEmpty()) {
                        // Each map entry becomes one row with values in exactly the column order
                        // built above; an element without a price contributes null.
                        for (Map.Entry<Integer, Map<Long, BigDecimal>> entry : maps.entrySet()) {
                            Integer index = entry.getKey();
                            Map<Long, BigDecimal> subEleUnitCostMap = entry.getValue();
                            List<Object> valueList = new ArrayList<>(16);
                            valueList.add(index);
                            //值匹配字段
                            BigDecimal matEleUnitCost = subEleUnitCostMap.get(defaultMaterialElement);
                            valueList.add(matEleUnitCost);
                            for (DynamicObject costSubElement : costSubElements) {
                                long subEleId = costSubElement.getDynamicObject("fbasedataid").getLong("id");
                                if (defaultMaterialElement == subEleId) {
                                    continue;
                                }
                                BigDecimal subEleUnitCost = subEleUnitCostMap.get(subEleId);
                                valueList.add(subEleUnitCost);
                            }
                            priceDataSetBuilder.append(valueList.toArray());
                        }
                    }

                    DataSet priceDataSet = priceDataSetBuilder.build();
                    long jobPeriodEnd = System.currentTimeMillis();
                    logger.info("calculateInCost-getprice-timecost : {}", (jobPeriodEnd - jobStartTime));
                    CacheHint cacheHint = new CacheHint();
                    // The price dataset stays cached for one hour.
                    cacheHint.setTimeout(3600L, TimeUnit.SECONDS);
                    CachedDataSet cache = priceDataSet.cache(cacheHint);
                    String cacheId = cache.getCacheId();
                    // The fixed prefix tells onProgress this is a price result, not a query
                    // result.
                    cacheId = "CALCULATE_PRICE" + "@@" + cacheId;
                    this.getPageCache().put("cacheId", cacheId);
                    // Tags the price result with the query number it was computed for; onProgress
                    // applies it only if that number is still the newest.
                    this.putPageIdCacheValue(cacheId, lastQueryVersion);
                    bar.setPercent(70);

                    String first = ResManager.loadKDString("异步取价开始", "CalculateInCostPlugin_43", "fi-cal-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(first);
                }catch (Exception e) {
                    // Failure text with the error prefix replaces cacheId, so the next tick stops
                    // the bar and shows the message.
                    this.getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
                    logger.error("入库汇总核算取价失败", e);
                }
        }, MaccTaskType.CAL_CALCULATEINGETPRICE, RequestContext.get());

    }

    private void doImportData(String costPriceNumber, boolean isCostRecordDetail, Long defaultMaterialElement) {
        // Fetches prices for the selected rows, or for all rows, and writes them into the grid
        // within this request; the shared arithmetic also appears in onProgress.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        //找到勾选的行
        int[] indexs = this.getSelectIndexs("entryentity");
        List<Map<String, Object>> parms = null;
        if (indexs != null && indexs.length != 0) {
            //从勾选的行中取参数进行取价
            parms = getMapSelectFromDyObCo(entryRows);
        }else {
            //若未勾选，对所有行进行取价
            parms = getMapFromDyObCo(entryRows);
        }
        QFilter q = new QFilter("priceobject","=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        // Row indexes that received a price, used for the success/failure message.
        Set<Integer> hasPrice_rows = new HashSet<>();
        //获取价格Map
        Map<Integer, Map<Long, BigDecimal>> maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

        //先更新维度项明细的数据
        if (maps != null && !maps.isEmpty()) {
            // Amount precision of the account currency, stored by the query or by initialization;
            // cost = unit price × qty is rounded to it.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            // Inside beginInit the writes below do not fire propertyChanged recalculations, so
            // every dependent value is set and refreshed explicitly.
            this.getModel().beginInit();
            for (Map.Entry<Integer, Map<Long, BigDecimal>> map : maps.entrySet()) {
                int rowIndex = map.getKey();
                hasPrice_rows.add(rowIndex);
                Map<Long, BigDecimal> subEleUnitCostMap = map.getValue();
                // Read through toString so whatever numeric type the model returns becomes a
                // BigDecimal.
                BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());

                BigDecimal actualCost = (BigDecimal)this.getModel().getValue(ACTUALCOST, rowIndex);
                BigDecimal newUnitActualCost = BigDecimal.ZERO;
                BigDecimal newActualCost;
                // Non-detail mode: the default material element's price becomes the unit actual
                // cost, and the whole change in actual cost goes into material cost. E.g. qty 10,
                // price 2.5 and precision 2 give 25.00; with old actual 30 and old material 20 the
                // difference is -5, so material becomes 15 and unit material 1.5.
                if(!isCostRecordDetail){
                    //成本要素只记录汇总，没有维护明细
                    newUnitActualCost = subEleUnitCostMap.get(defaultMaterialElement);//默认材料的单价作为单位成本
                    newUnitActualCost = newUnitActualCost == null ? BigDecimal.ZERO : newUnitActualCost;
                    newActualCost = newUnitActualCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    BigDecimal diffcost = newActualCost.subtract(actualCost);//新老成本的差额
                    //获取修改前的维度项成本
                    BigDecimal oldMaterialCost = (BigDecimal)this.getModel().getValue(MATERIALCOST, rowIndex);
                    //差额在重新计算维度项成本和单位成本
                    BigDecimal newMaterialCost = oldMaterialCost.add(diffcost);

                    this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMaterialCost), rowIndex);
                    this.getModel().setValue(MATERIALCOST, newMaterialCost, rowIndex);
                    this.getView().updateView(UNITMATERIALCOST, rowIndex);
                    this.getView().updateView(MATERIALCOST, rowIndex);
                    // From here actualCost holds the new total, which the sub-element loop may
                    // still adjust.
                    actualCost = newActualCost;
                }
                // For each selected sub-element the old cost is swapped for price × qty, a missing
                // price counting as zero; e.g. old 8, price 1.2 and qty 10 replace 8 with 12 and
                // raise the actual cost by 4.
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    long subEleId = info.getLong("id");
                    String subEleNum = info.getString("number");
                    BigDecimal subEleUnitCost = subEleUnitCostMap.get(subEleId);
                    if(subEleUnitCost == null){
                        subEleUnitCost = BigDecimal.ZERO;
                    }
                    //乘数量得到总成本
                    BigDecimal subEleCost = subEleUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    //获取修改前的维度项成本
                    BigDecimal oldSubEleCost = (BigDecimal)this.getModel().getValue(subEleNum + "_cost", rowIndex);

                    actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
                    //设置新的维度项单位成本和成本
                    this.getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, rowIndex);
                    this.getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
                    this.getView().updateView(subEleNum + "_unitcost", rowIndex);
                    this.getView().updateView(subEleNum + "_cost", rowIndex);
                }
                this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
                // A non-zero material price is used as the unit actual cost as is; otherwise the
                // unit cost is recomputed from the new total.
                if (newUnitActualCost != null && newUnitActualCost.signum() != 0 ) {
                    this.getModel().setValue(UNITACTUALCOST, newUnitActualCost, rowIndex);
                }else{
                    this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
                }

                this.getView().updateView(ACTUALCOST, rowIndex);
                this.getView().updateView(UNITACTUALCOST, rowIndex);
            }
            this.getModel().endInit();
        }

        //界面刷新后，再弹出提示
        int selectRows = indexs == null || indexs.length == 0 ? entryRows.size() : indexs.length;
        // With nothing selected every row counts as attempted, so the message reports against the
        // full grid.
        if (indexs == null || indexs.length == 0) {
            indexs = new int[entryRows.size()];
            for (int i = 0; i < entryRows.size(); i++) {
                indexs[i] = i;
            }
        }
        Set<Integer> selected_rows = Arrays.stream(indexs).boxed().collect(Collectors.toSet());
        // A copy of the attempted rows; showNotification narrows one set to priced rows and uses
        // the other to list failures.
        Set<Integer> all_rows = new HashSet(selected_rows);

        showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
    }

    private void showNotification(int[] indexs, int selectRows, Set<Integer> hasPrice_rows, Set<Integer> selected_rows,
                                  Set<Integer> all_rows) {
        // Narrows the attempted rows to those that got a price; a size difference means at least
        // one attempted row failed.
        selected_rows.retainAll(hasPrice_rows);
        if (selected_rows.size() != selectRows) {
            int fail = selectRows - selected_rows.size();
            int success = selected_rows.size();

            StringBuilder failMsg = new StringBuilder();
            failMsg.append(ResManager.loadKDString("第", "ExpBillCostPlugin_22", "fi-cal-formplugin", new Object[0]));
            all_rows.removeAll(selected_rows);
            int index = 0;
            // Lists failed rows 1-based in set iteration order, separated by "、", and stops after
            // the tenth number with "..."; e.g. failed rows 0 and 3 give "第1、4行取价失败。".
            for (Integer i : all_rows) {
                failMsg.append(i + 1);
                // No separator follows the tenth number or the last number when there are fewer
                // than ten.
                if (index < 9) {
                    if (index < all_rows.size() - 1) {
                        failMsg.append("、");
                    }
                }
                index++;
                if (index < 10) {
                    continue;
                } else {
                    if (failMsg != null) {
                        failMsg.append("...");
                    }
                    break;
                }
            }
            failMsg.append(ResManager.loadKDString("行取价失败。", "CalculateInCostPlugin_56", "fi-cal-formplugin", new Object[0]));

            // The tip carries success and failure counts followed by the row list.
            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条，%3$s", "CalculateInCostPlugin_57", "fi-cal-formplugin", new Object[0]), success, fail, failMsg);
            this.getView().showTipNotification(format);
        } else {
            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败0条。", "CalculateInCostPlugin_55", "fi-cal-formplugin", new Object[0]), indexs.length);
            this.getView().showSuccessNotification(format);
        }
    }

    /**
     * 获取行集合的数据包
     */
    private List<Map<String, Object>> getMapFromDyObCo(DynamicObjectCollection entryRows) {
        // Builds one price-rule input map per grid row: fixed keys for organization, account and
        // the row's material, material group, owner, storage, assist, lot and project, plus every
        // extra field from settings and from the grouped columns.
        List<Map<String, Object>> parms = new ArrayList<>(16);

        // Group columns of the last query, stored by buildGatherDataNew.
        String serialVal = this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet<>();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet<>(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap<>();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        int i = 0;
        for (DynamicObject dynamicObject : entryRows) {
            Map<String, Object> map = new HashMap<>();
            // rowIndex is the position in entryRows; the returned price map is keyed by it and the
            // key is used directly as the model row index.
            map.put("rowIndex", i++);
            map.put("calorg", ((DynamicObject) this.getModel().getValue(CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());
            // Material is read unconditionally; the other basedata values fall back to 0L when
            // empty, and lot is passed as stored.
            map.put("material", ((DynamicObject) dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0l : ((DynamicObject) dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0l : ((DynamicObject) dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0l : ((DynamicObject) dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0l : ((DynamicObject) dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0l : ((DynamicObject) dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0l : ((DynamicObject) dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0l : ((DynamicObject) dynamicObject.get("project")).getPkValue());

            // The extra columns are derived once, from the first row's key set, since every row
            // has the same keys; fixed keys such as owner or warehouse are removed so they are not
            // sent twice.
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet<>(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }
            // Adds the grouped extras to the configured extra fields; after the first row this
            // adds nothing new.
            exFieldSet.addAll(diffCols.get(CACHE_DIFF_COL));

            if(!exFieldSet.isEmpty()){
                for (String exField : exFieldSet){
                    try {
                        Object exFieldValue = null;
                        // Basedata values are passed as their primary key, other values as stored.
                        if(dynamicObject.get(exField) instanceof DynamicObject){
                            exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                        }else{
                            exFieldValue = dynamicObject.get(exField);
                        }
                        map.put(exField, exFieldValue);
                    }catch (Exception e){
                        //查找报错字段页面
                        String name = "";
                        // A field missing from the grid raises a business error naming it, with
                        // the property name from cal_costrecord_subentity when found.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
                        if(dataEntityType != null){
                            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                            if(allFields != null){
                                IDataEntityProperty dataEntityProperty = allFields.get(exField);
                                if(dataEntityProperty != null){
                                    name = dataEntityProperty.getName();
                                }
                            }
                        }
                        String format = null;
                        if(StringUtils.isEmpty(name)){
                            format = String.format(ResManager.loadKDString(
                                    "%1$s字段页面未配置。",
                                    "CalculateInCostPlugin_40", "fi-cal-formplugin", new Object[0]), exField);
                        } else {
                            format = String.format(ResManager.loadKDString(
                                    "%1$s(%2$s)字段页面未配置。",
                                    "CalculateInCostPlugin_61", "fi-cal-formplugin", new Object[0]), exField, name);
                        }
                        logger.info("field not found : " + exField + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                        throw new KDBizException(format);
                    }
                }
            }
            parms.add(map);
        }

        return parms;
    }

    /**
     * 获取选择的行集合的数据包
     */
    private List<Map<String, Object>> getMapSelectFromDyObCo(DynamicObjectCollection entryRows) {
        // Same map layout as getMapFromDyObCo, restricted to the selected rows, with rowIndex set
        // to each selected row's grid index; an unreadable extra field raises the platform's
        // exception without the named-field message.
        List<Map<String, Object>> parms = new ArrayList<>(16);
        int[] indexs = getSelectIndexs("entryentity");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");

        String serialVal = this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet<>();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet<>(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap<>();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (int index : indexs) {
            DynamicObject dynamicObject = (DynamicObject) entityColl.get(index);
            Map<String, Object> map = new HashMap<>(16);
            map.put("rowIndex", index);
            map.put("calorg", ((DynamicObject) this.getModel().getValue(CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject) dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0l : ((DynamicObject) dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0l : ((DynamicObject) dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0l : ((DynamicObject) dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0l : ((DynamicObject) dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0l : ((DynamicObject) dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0l : ((DynamicObject) dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0l : ((DynamicObject) dynamicObject.get("project")).getPkValue());

            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet<>(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }
            exFieldSet.addAll(diffCols.get(CACHE_DIFF_COL));
            if(!exFieldSet.isEmpty()){
                for (String exField : exFieldSet){
                    Object exFieldValue = null;
                    if(dynamicObject.get(exField) instanceof DynamicObject){
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    }else{
                        exFieldValue = dynamicObject.get(exField);
                    }
                    map.put(exField, exFieldValue);
                }
            }
            parms.add(map);
        }

        return parms;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field: row cost fields are kept consistent with each other,
        // sub-element fields go to SubEntityUtil, and header fields cascade to the filters that
        // depend on them.
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // 获取发生变化的字段信息
        ChangeData changeData = e.getChangeSet()[0];
        // Only the first change in the set is handled; for row fields its row index selects the
        // row to recompute.
        int rowIndex = changeData.getRowIndex();
        //子成本要素
        DynamicObjectCollection costSubElements = (DynamicObjectCollection)this.getModel().getValue(COSTSUBELEMENT);
        Set<String> costSubEleNumberSet = SubEntityUtil.getSubEleFieldNumSet(costSubElements);

        // beginInit stops the follow-up setValue calls from re-entering this method; each branch
        // ends init itself before refreshing the view.
        this.getModel().beginInit();
        // Material or process cost edited: its unit cost is recomputed and the difference flows
        // into actual cost. E.g. qty 4, material 10 changed to 14 and actual 30 give unit material
        // 3.5, actual 34 and unit actual 8.5.
        if (MATERIALCOST.equals(propertyName) || PROCESSCOST.equals(propertyName)) {
            // 材料费用或加工费发生变化，同步调整单位成本和实际总成本
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            String unitFileName = MATERIALCOST.equals(propertyName) ? UNITMATERIALCOST : UNITPROCESSCOST;
            this.getModel().setValue(unitFileName, calUnitCostByAct(qty, newCost), rowIndex);

            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            BigDecimal newActCost = actualCost.subtract((BigDecimal) changeData.getOldValue()).add(newCost);

            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(unitFileName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
        } else if (UNITMATERIALCOST.equals(propertyName) || UNITPROCESSCOST.equals(propertyName)) {
            // 材料单位成本或加工费单位成本发生变化，同步调整对应费用和实际总成本
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            // Unit material or unit process cost edited: the cost becomes unit × qty rounded to
            // the currency precision and actual moves by the difference. E.g. qty 3, unit 1.2345
            // and precision 2 give 3.70; with old cost 3.00 and actual 10.00 the actual becomes
            // 10.70 and unit actual 3.5666666667.
            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));

            String costFileName = UNITMATERIALCOST.equals(propertyName) ? MATERIALCOST : PROCESSCOST;
            BigDecimal oldCost = (BigDecimal) this.getModel().getValue(costFileName, rowIndex);
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);

            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            BigDecimal newActCost = actualCost.subtract(oldCost).add(newCost);
            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
            this.getModel().setValue(costFileName, newCost, rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(costFileName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
        } else if (ACTUALCOST.equals(propertyName)){
            //实际总成本变化 =》 材料费用和材料单位成本变化
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            // Actual cost edited: material cost absorbs the whole change as actual minus fee minus
            // process cost, e.g. actual 100, fee 10 and process 20 give material 70.
            BigDecimal fee = (BigDecimal) this.getModel().getValue(FEE, rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue(PROCESSCOST, rowIndex);

            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            //实际总成本 - 其他费用 - 加工费
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue(MATERIALCOST, newMatCost, rowIndex);
            this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMatCost), rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
            getView().updateView(MATERIALCOST, rowIndex);
            getView().updateView(UNITMATERIALCOST, rowIndex);
        } else if (UNITACTUALCOST.equals(propertyName)){
            //实际单位成本变化 =》 实际总成本
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            // Unit actual cost edited: actual = unit × qty rounded, then material is derived as in
            // the actual-cost branch.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));

            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            this.getModel().setValue(ACTUALCOST, newCost, rowIndex);

            BigDecimal fee = (BigDecimal) this.getModel().getValue(FEE, rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue(PROCESSCOST, rowIndex);
            //实际总成本 - 其他费用 - 加工费
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue(MATERIALCOST, newMatCost, rowIndex);
            this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMatCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(MATERIALCOST, rowIndex);
            getView().updateView(UNITMATERIALCOST, rowIndex);
        } else if (costSubEleNumberSet.contains(propertyName)) {
            // Sub-element unit-cost and cost fields are recalculated by SubEntityUtil with the
            // same precision.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            SubEntityUtil.subEleCostChange(propertyName, changeData, this.getModel(), precision, getView());

            this.getModel().endInit();
        } else{
            // Header changes: each filter clears those depending on it, e.g. a new storage
            // organization clears warehouses and a new warehouse clears locations.
            if (COSTACCOUNT.equals(propertyName)) {
                costAccountChange();
            } else if (BIZTYPE.equals(propertyName)) {
                // 业务类型改变
                bizTypeChange();
            } else if (YEAR.equals(propertyName) || PERIOD_NUM.equals(propertyName)) {
                // 成本计算期间改变
                periodChange();
            } else if (MATERIALFROM.equals(propertyName)) {
                // 物料来源
                materialFromChange();
            } else if (CALORG.equals(propertyName)) {
                calorgChange();
            } else if(WAREHOUSE.equals(propertyName)){
                this.getModel().setValue(LOCATUINFILTER, null);
            } else if (BILLTYPE.equals(propertyName)) {
                this.getModel().setValue(BDBIZTYPE, null);
                this.getModel().setValue(INVSCHEME, null);
            } else if (BDBIZTYPE.equals(propertyName)) {
                this.getModel().setValue(INVSCHEME, null);
            } else if (STORAGEORGUNITFILTER.equals(propertyName)) {
                this.getModel().setValue(WAREHOUSE, null);
            } else if (COSTSUBELEMENT.equals(propertyName)) {
                costSubElementChange();
            }

            // changeGroupCol runs only after init has ended.
            this.getModel().endInit();
            if ("mulsumtype".equals(propertyName)) {
                this.changeGroupCol(e);
            }
        }
    }

    private void costSubElementChange() {
        //限制子要素数量不超过参数配置的上限
        DynamicObjectCollection costSubElements = (DynamicObjectCollection) this.getModel().getValue(COSTSUBELEMENT);
        // Maximum number of sub-elements from a database parameter; exceeding it is rejected with
        // an error asking the user to pick fewer.
        int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
        if (costSubElements != null && costSubElements.size() > costSubElementMaxSize) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "子要素数量大于%s，请勾选需要手工维护成本的子要素。",
                    "CalculateInCostPlugin_47", "fi-cal-formplugin", new Object[0]),
                    costSubElementMaxSize));
        }
    }

    private void changeGroupCol(PropertyChangedArgs e) {
        // An emptied selection falls back to inventory only.
        Object groupCol = this.getModel().getValue("mulsumtype");
        String groupColValue = (groupCol == null) ? "" : String.valueOf(groupCol);
        if (StringUtils.isEmpty(groupColValue)) {
            List<String> groupChooseValueList = new ArrayList<>();
            groupChooseValueList.add("cal_material");
            String chosenGroupCol = getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
            return;
        }

        // A set, so repeated tokens collapse; the joined result's order follows set iteration
        // rather than the user's order.
        Set<String> groupChooseValueList = new HashSet<>(16);
        String[] split = groupColValue.split(",");
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                groupChooseValueList.add(s);
            }
        }

        List<String> comboItemCols = new ArrayList<>();
        // Rebuilds the allowed column list the same way initGroupCol builds combo items, so values
        // not offered in the combo are dropped.
        String[] settingGroupCols = CommonSettingHelper.getGroupCol();
        List<String> allCols = new ArrayList<>(Arrays.asList(settingGroupCols));
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
        for(IDataEntityProperty pro : entitytype.getProperties()){
            if(pro instanceof BasedataProp || pro instanceof TextProp) {
                String proName = pro.getName();
                if(allCols.contains(proName)) {
                    comboItemCols.add(proName);
                }
            }
        }
        EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
        for(IDataEntityProperty pro : entryentity.getProperties()){
            if(pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp ) {
                String proName = pro.getName();
                if(allCols.contains(proName)) {
                    comboItemCols.add(proName);
                }
            }
        }

        //排列默认的字段显示,补齐
        checkAndRefreshGroupCol(groupChooseValueList, comboItemCols);

        //去掉固定字段
        groupChooseValueList.removeAll(new ArrayList<>(Arrays.asList(FIX_COL)));
        //移除的项
        List<String> currentRemove = removeInfo(e);
        // Selecting a lower storage level pulls in its parents, e.g. choosing location adds
        // storageorgunit and warehouse.
        addStorageInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            // Deselected levels are then removed with their children, but only when no lower level
            // remains; e.g. unticking storageorgunit while warehouse stays has no effect, since
            // addStorageInfo already re-added it for the warehouse.
            removeStorageInfo(currentRemove, groupChooseValueList);
        }
        // Owner and owner type are chosen together and removed together: unticking either removes
        // both.
        addOwnerInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeOwnerInfo(currentRemove, groupChooseValueList);
        }
        // Inventory is always part of the result, even if the user unticked it.
        groupChooseValueList.add("cal_material");
        String chosenGroupCol = getGroupColJson(groupChooseValueList);
        this.getModel().setValue("mulsumtype", chosenGroupCol);
        // The page-cache copy is kept in step with the model.
        this.getPageCache().put("mulsumtype", chosenGroupCol);
    }

    /**
     * 检测分组列和合计求和列是否有问题
     */
    private void checkAndRefreshGroupCol(Collection<String> chosenGroupCols, Collection<String> comboItemCols) {
        // Synthetic items are never dropped; any other chosen value missing from comboItemCols is
        // removed from the caller's collection, and the model is written only when something was
        // removed.
        Set<String> tmp = new HashSet<>(chosenGroupCols);
        tmp.remove("cal_material");
        tmp.remove("cal_group");
        //分组列减去合计求和列
        tmp.removeAll(comboItemCols);
        //如果有差集去掉多余字段
        if (!tmp.isEmpty()) {
            chosenGroupCols.removeAll(tmp);
            String chosenGroupCol = getGroupColJson(chosenGroupCols);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        }
    }

    private String getGroupColJson(Collection<String> groupChooseValueList) {
        // Joins values with commas, e.g. [cal_material, owner] gives "cal_material,owner"; an
        // empty collection gives "".
        StringBuilder sb = new StringBuilder();
        List<String> groupChooseTmp = new ArrayList<>(groupChooseValueList);
        for (int i = 0; i < groupChooseTmp.size(); i++) {
            if (i == groupChooseTmp.size() - 1) {
                sb.append(groupChooseTmp.get(i));
            } else {
                sb.append(groupChooseTmp.get(i)).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 统计去掉的信息
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        //旧值为之前选择的，新值为当前选择的。
        ChangeData data = e.getChangeSet()[0];
        // Returns values present before the change but not after, e.g. old "a,b,c" and new "a,c"
        // give [b]; a null on either side yields an empty list.
        String oldvalue = (String) data.getOldValue();
        String newvalue = (String) data.getNewValue();
        if (oldvalue != null && newvalue != null) {
            String[] oldValue = oldvalue.split(",");
            String[] newValue = newvalue.split(",");
            List<String> oldList = new ArrayList(Arrays.asList(oldValue));
            List<String> newList = new ArrayList(Arrays.asList(newValue));
            newList.retainAll(oldList);
            oldList.removeAll(newList);
            return oldList;
        }
        return new ArrayList<>(1);
    }


    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        // storageorgunit is dropped with its children only when neither warehouse nor location
        // remains selected.
        if (currentRemove.contains("storageorgunit") && !groupChooseValueList.contains("warehouse") && !groupChooseValueList.contains("location")) {
            List<String> storage = Stream.of(STORAGE_ORG_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, storage);

        }

        // warehouse is dropped with location only when location itself is no longer selected.
        if (currentRemove.contains("warehouse") && !groupChooseValueList.contains("location")) {
            List<String> warehouse = Stream.of(WAREHOUSE_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, warehouse);
        }

        if (currentRemove.contains("location")) {
            List<String> location = Stream.of(LOCATION_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, location);
        }
    }


    private void addStorageInfo(Set<String> groupChooseValueList) {
        // An empty selection is left untouched.
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }

        if (groupChooseValueList.contains("storageorgunit")) {
            List<String> storage = Stream.of(STORAGE_ORG_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, storage);

        }

        if (groupChooseValueList.contains("warehouse")) {
            List<String> warehouse = Stream.of(WAREHOUSE_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, warehouse);
        }

        if (groupChooseValueList.contains("location")) {
            List<String> location = Stream.of(LOCATION_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, location);
        }
    }

    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }

        // Either member of the owner pair pulls in the other.
        if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, owner);
        }
    }

    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, owner);
        }
    }

    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList == null || waitAddColList.isEmpty()) {
            return;
        }

        // Set semantics make repeated additions harmless.
        groupChooseValueList.addAll(waitAddColList);
    }

    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        if (waitDeleteColList.isEmpty()) {
            return;
        }
        groupChooseValueList.removeAll(waitDeleteColList);

    }

    private void calorgChange() {
        // The main-organization filter mirrors the costing organization, even when it is cleared.
        DynamicObject calorgObj = (DynamicObject) this.getModel().getValue(CALORG);
        this.getModel().setValue("mainorgfilter", calorgObj);
        // Clearing the organization clears account, year and period.
        if (calorgObj == null) {
            this.getModel().setValue(COSTACCOUNT, null);
            this.getModel().setValue(YEAR, null);
            this.getModel().setValue(PERIOD_NUM, null);
            return;
        }
        // Default account for the organization; storage, owner, warehouse and location filters are
        // cleared because they belonged to the previous organization.
        Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));
        if (costAccountid != null) {
            this.getModel().setValue(COSTACCOUNT, costAccountid);
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }
        this.getModel().setValue(STORAGEORGUNITFILTER, null);
        this.getModel().setValue(OWNERFILTER, null);
        this.getModel().setValue(WAREHOUSE, null);
        this.getModel().setValue(LOCATUINFILTER, null);
        this.getView().updateView(COSTACCOUNT);
        this.getView().updateView(STORAGEORGUNITFILTER);
        this.getView().updateView(OWNERFILTER);
        this.getView().updateView(WAREHOUSE);
        this.getView().updateView(LOCATUINFILTER);
        // costAccountChange then refreshes currency, sub-element selection and the current period
        // for the new account.
        this.costAccountChange();
    }

    /**
     * 根据总数量和总成本基础单位数量计算单位成本
     */
    private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost) {
        // Unit costs keep 10 decimal places, rounded half up; e.g. cost 10 and qty 3 give
        // 3.3333333333, and a zero quantity yields zero instead of a division error.
        int precision = 10;
        BigDecimal unitCost = BigDecimal.ZERO;
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
        }
        return unitCost;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        // incal calculates selected rows and incalall all rows; both first require a complete
        // header.
        if ("incal".equals(opKey)) {
            checkRequireIsNull();
            doJob();
        } else if ("incalall".equals(opKey)) {
            checkRequireIsNull();
            doJobAll();
        }

        if ("ok2filte".equals(opKey)) {
            // The data-changed flag before the query is saved so onProgress can restore it once
            // the rows are loaded.
            boolean original = this.getView().getModel().getDataChanged();
            checkRequireIsNull();
            // beforeOKcheck also requires business direction and a non-zero batch quantity.
            beforeOKcheck();
            Map retValue = new HashMap<>();
            DynamicObject entity = this.getModel().getDataEntity();
            // Currency comes from the account's calculation policy; its amount precision drives
            // all later cost rounding.
            String policyID = entity.getDynamicObject(COSTACCOUNT).getString("calpolicy.id");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");
            loadHeadData(currency);
            this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
            retValue.put("mulsumtype", this.getModel().getValue("mulsumtype"));
            // buildFilter fails when year and period do not resolve to a period of the policy's
            // period type.
            retValue.put("filter", buildFilter());
            // Starts the asynchronous load; the grid is filled later by onProgress.
            queryDataByFilter(retValue);
            ((Container) this.getControl("filterpanel")).setCollapse(Boolean.TRUE);
            this.getPageCache().put("wetherchange", String.valueOf(original));
            //动态列处理
            DynamicObjectCollection costSubElements = entity.getDynamicObjectCollection(COSTSUBELEMENT);
            // Unit-cost and cost columns for each selected sub-element are created before the rows
            // arrive.
            DynamicFieldCreateHelper.dynAddElementCostFields(costSubElements, this.getView(), "cal_in_calculate", currency);

            //存在成本子要素时，实际成本不可编辑
            if (!costSubElements.isEmpty()) {
                // Locks actual-cost columns on the rows currently in the grid;
                // getUnEnableColumnBySumTypeNew applies the same lock after the new rows load.
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().setEnable(false, i, new String[]{UNITACTUALCOST, ACTUALCOST});
                }
                return;
            }

            // Without sub-elements, process-cost columns are editable only when every selected
            // bill type is outsourced-inbound.
            String ominTypeStr = this.getPageCache().get(ISOMINBILLTYPE);
            boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().setEnable(isOminBillType, i, new String[]{UNITPROCESSCOST, PROCESSCOST});
            }
        } else if ("viewlog".equals(opKey)) {
            checkRequireIsNull();
            viewLog();
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        // Looks up a control by key among the page's dynamic entry element and its items,
        // comparing case-insensitively; keys with no match are left to default handling.
        String key = e.getKey();
        EntryElement entryElement = DynamicFieldCreateHelper.getEntryElement(this.getPageCache(), "cal_in_calculate");
        List<Element> items = new ArrayList<>(entryElement.getItems());
        items.add(entryElement);
        Optional<Element> first = items.stream().filter(x -> x.getName().equalsIgnoreCase(key)).findFirst();
        if (first.isPresent()) {
            Element element = first.get();
            Control control = element.getControl(this.getView());
            e.setControl(control);
        }
    }

    private void loadHeadData(DynamicObject currency) {
        // Setting currency inside init avoids a change event.
        this.getModel().beginInit();
        this.getModel().setValue("currency", currency);
        this.getModel().endInit();
        this.getView().updateView("currency");
    }

    private void queryDataByFilter(Map retValue) {
        if (retValue == null) {
            return;
        }
        // The value is cached as "mulsumType", separate from the "mulsumtype" entry written by
        // group selection; loadRowData and buildTaskParam read this one.
        sumType = retValue.get("mulsumtype").toString();
        this.getPageCache().put("mulsumType", sumType);
        QFilter filter = (QFilter) retValue.get("filter");
        logger.info("入库汇总核算查询条件日志:{}", filter);
        // Serialized before loadDataByFilter runs, so the stored filter lacks the bill-status
        // condition that getEntryidSet adds to the object later.
        this.getPageCache().put(QFILTER, filter.toSerializedString());
        boolean isOminBillType = this.checkOminBillType();
        // Stored for setCloumnVisible, the import and the background tasks, which read it back
        // from the page cache.
        this.getPageCache().put(ISOMINBILLTYPE, String.valueOf(isOminBillType));
        // Sets a sharding hint restricting the cost-record table to the account and period dates;
        // try-with-resources closes the context when loadDataByFilter returns.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
            ctx.set();
            loadDataByFilter(filter);
        };
    }

    private ShardingHintContext.ShardingHintCondition[] getShardingHint() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
        Date starttime = dataEntity.getDate("starttime");
        Date endtime = dataEntity.getDate("endtime");
        // Hints: account equal to the selected one and book date between the period's start and
        // end, both inclusive.
        return new ShardingHintContext.ShardingHintCondition[]{
            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountInfo.getLong("id")),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, starttime),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endtime)
        };
    }

    private void downExcel() throws Exception {
        String billFormId = "cal_costrecord";
        String extendData = null;
        // Fixed import-template record id; the template's name forms the downloaded file name.
        Object t = "604970005607568384";
        LocalDate now = LocalDate.now();
        DynamicObject templateData = null;
        String ctxPath = RequestContext.get().getClientFullContextPath();
        templateData = BusinessDataServiceHelper.loadSingle(t, "bos_importtemplate");
        String fileName = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_32", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
        // Builds the export URL on the client context path, adding a slash only when missing; the
        // file name ends with two-digit month and day and is URL-encoded, and the null extendData
        // is written as the text "null".
        String url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + t + "&formid=" + billFormId + "&plugin=&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8") + "&extenddata=" + extendData + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());
    }

    private void refreshPage() {
        // Re-runs the last query's filter, ignoring header changes made since; nothing happens
        // before the first query.
        String str = this.getPageCache().get(QFILTER);
        if (null != str) {
            QFilter filter = QFilter.fromSerializedString(str);
            try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
                ctx.set();
                loadDataByFilter(filter);
            };
        }
    }


    private List<String> buildCalInStrParamsBatch(int pageStart, int pageEnd, DynamicObjectCollection entryDycs, DynamicObjectCollection costSubElements) {

        // Builds one JSON string per grid row from pageStart to pageEnd inclusive, carrying the
        // gather key, quantity and costs a background task needs for that row.
        List<String> retValue = new ArrayList<>(32);
        this.getModel();
        for (int i = pageStart; i <= pageEnd; i++) {
            DynamicObject entity1 = entryDycs.get(i);
            CalculateInParams param = new CalculateInParams();
            param.setGatherID(entity1.getString("gatherid"));
            param.setUnitActualCost(entity1.getBigDecimal("unitactualcost"));
            param.setActualCost(entity1.getBigDecimal("actualcost"));
            param.setBaseqty(entity1.getBigDecimal("baseqty"));
            param.setUnitMaterialCost(entity1.getBigDecimal("unitmaterialcost"));
            param.setMaterialCost(entity1.getBigDecimal("materialcost"));
            param.setUnitProcessCost(entity1.getBigDecimal("unitprocesscost"));
            param.setProcessCost(entity1.getBigDecimal("processcost"));

            //传入子字段信息
            if (!costSubElements.isEmpty()) {
                // Sub-element unit costs and costs are read from the dynamic "<number>_unitcost"
                // and "<number>_cost" fields and sent with the element's id and type.
                List<CostSubElementInfo> subElementInfoList = new ArrayList<>(costSubElements.size());
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    long id = info.getLong("id");
                    String subEleNum = info.getString("number");
                    String type = info.getString("type");
                    BigDecimal subEleUnitCost = entity1.getBigDecimal(subEleNum + "_unitcost");
                    BigDecimal subEleCost = entity1.getBigDecimal(subEleNum + "_cost");

                    CostSubElementInfo subElementInfo = new CostSubElementInfo(id, subEleNum, subEleUnitCost, subEleCost, type);
                    subElementInfoList.add(subElementInfo);
                }
                param.setSubElementInfoList(subElementInfoList);
            }

            try {
                retValue.add(JSONUtils.toString(param));
            } catch (IOException e) {
                // A serialization failure aborts the whole batch.
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
        return retValue;
    }

    public DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    private void loadDataByFilter(QFilter filters) {
        EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
        this.getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(0);
        this.getPageCache().put("progress", "15");
        bar.start();
        // Each query gets the next number: none yet gives 1, otherwise one more than the newest;
        // the cached result and the loaded rows are tagged with it.
        String maxVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
        int maxVersion = maxVersionStr == null ? 1 : Integer.parseInt(maxVersionStr) + 1;
        String newMaxVersionStr = String.valueOf(maxVersion);
        putPageIdCacheValue("cal_calculate_maxquery", newMaxVersionStr);

        // Header values are captured here because the worker thread builds its queries from these
        // copies.
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
        final Date starttime = dataEntity.getDate("starttime");
        final Date endtime = dataEntity.getDate("endtime");
        // Database parameter deciding whether outsourced-inbound records, and entries found in
        // outsourcing flow records, are excluded.
        final Boolean query_om = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALCULATEINCOST_OM_QUERY);
        // The worker moves the bar and hands its result to onProgress only through the cacheId
        // entry.
        MaccThreadHelper.execute(() -> {
            bar.setPercent(20);
            DataSet detailDataset = null;
            DataSet gatherDataset = null;
            // The Algo context is closed when the worker finishes.
            try (AlgoContext context = Algo.newContext()) {
                bar.setPercent(50);
                long costAccountId = costAccountInfo.getLong("id");
                boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccountId);
                detailDataset = buildDetailDataNew(filters, costAccountId, starttime, endtime, isCostRecordDetail, query_om);
                DealCalRangeFunction function = null;
                bar.setPercent(70);
                Object groupColVal = this.getModel().getValue("mulsumtype");
                String groupCol = (groupColVal == null) ? "" : (String) groupColVal;
                String[] split = groupCol.split(",");
                Set<String> specialChosen = new HashSet<>();
                // With "cal_group" chosen, DealCalRangeFunction maps each detail row onto its
                // calculation range, leaving the user's explicit picks alone.
                boolean isGroup = gatherSpColAndGroupMark(split, specialChosen);
                if (isGroup) {
                    function = getDealCalRangeFunction(detailDataset, specialChosen);
                    detailDataset = detailDataset.map(function);
                }
                //设置缓存的显示字段排序
                TreeSet<String> orderExt = new TreeSet<>(extendFields);
                // Sorting and de-duplicating the extra columns fixes their order; export reads
                // them back from "extendFields".
                extendFields = new ArrayList<>(orderExt);
                getPageCache().put("extendFields", SerializationUtils.toJsonString(extendFields));
                // The gather key is built from the same columns the grid and the import use,
                // separated by '#'.
                String concatStr = getConcatStr();

                detailDataset = detailDataset.addField("concat(" + concatStr + ")", GATHERKEY);
                int year = this.getModel().getValue("year") == null ?
                        0 : (Integer) this.getModel().getValue("year");
                int period = this.getModel().getValue("periodnum") == null ?
                        0 : (Integer) this.getModel().getValue("periodnum");
                // Only with both year and period set are detail rows filtered by the
                // estimate-adjustment validator, using year × 100 + period, so period 7 ends in
                // 07.
                if (year > 0 && period > 0) {
                    detailDataset = validator.filterQueryData(detailDataset, year * 100 + period);
                }
                // Groups and sums the detail rows into summary rows; in detail mode it also pivots
                // sub-element costs into columns.
                gatherDataset = buildGatherDataNew(detailDataset, isCostRecordDetail);
                CacheHint cacheHint = new CacheHint();
                // Cache lifetime in minutes, from a database parameter.
                Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.INCAL_DATASET_TIMEOUT);
                cacheHint.setTimeout(timeoutMin, TimeUnit.MINUTES);
                CachedDataSet cache = gatherDataset.cache(cacheHint);
                String cacheId = cache.getCacheId();

                // Publishing the id is what makes onProgress stop the bar and load the rows.
                this.getPageCache().put("cacheId", cacheId);
                // Tags the result with this query's number; onProgress discards it if a newer
                // query has begun.
                putPageIdCacheValue(cacheId, newMaxVersionStr);
                // 记录实际分组列 并且记录在pagecache
                if (isGroup && function != null) {
                    // The columns the range function really grouped by, plus explicit picks and
                    // calrange, decide column visibility when "cal_group" is chosen.
                    Set<String> keyCols = function.getRealGroupCols();
                    keyCols.addAll(specialChosen);
                    keyCols.add(CALRANGE);
                    getPageCache().put(REAL_COLS, SerializationUtils.toJsonString(keyCols));
                }
                bar.setPercent(90);
            } catch (Throwable e) {
                getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
                logger.error("入库汇总核算查询失败", e);
            } finally {
                // The cached copy was already built above; only the working datasets are closed
                // here.
                if (detailDataset != null) {
                    detailDataset.close();
                }
                if (gatherDataset != null) {
                    gatherDataset.close();
                }
            }
        }, MaccTaskType.CAL_CALCULATEINQUERY, RequestContext.get());
    }

    // 获取成本子要素编码集合
    private Set<String> getElementNumSet(DynamicObjectCollection costSubElement) {
        // Collects sub-element numbers, which are the column names the pivot produces.
        Set<String> elementNumSet = new HashSet<>(16);
        for (DynamicObject info : costSubElement) {
            String number = info.getDynamicObject("fbasedataid").getString("number");
            elementNumSet.add(number);
        }
        return elementNumSet;
    }

    private boolean gatherSpColAndGroupMark(String[] split, Set<String> specialChosen) {
        // Returns whether "cal_group" was chosen and fills specialChosen with the other explicit
        // picks; e.g. "cal_material,cal_group,project" gives true and {project}, while without
        // "cal_group" the set is cleared and false returned.
        boolean isGroup = false;
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if ("cal_group".equals(s)) {
                isGroup = true;
            } else if (!"cal_material".equals(s)) {
                specialChosen.add(s);
            }
        }
        if (!isGroup) {
            specialChosen.clear();
        }
        return isGroup;
    }

    private DealCalRangeFunction getDealCalRangeFunction(DataSet detailDataset, Set<String> specialChosen) {
        // Builds the range-mapping function from the account's division basis, the configured
        // accounting dimensions and the account's ranges that have no entries.
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(getCostAccountId(), "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(getCostAccountId());
        DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataset.getRowMeta());
        // Configured not to back up division fields, to read dimensions from the "caldimension"
        // column, and to exclude the user's explicit picks.
        function.setBakDivDimField(false);
        function.setCalDimensionStrKey("caldimension");
        function.setExclusion(specialChosen);
        return function;
    }

    private DataSet buildDetailDataNew(QFilter filters, long costaccountid, Date starttime, Date endtime, boolean isCostRecordDetail, Boolean query_om) {
        // Entry ids are resolved first, then fetched in batches with the full field list.
        Set<Long> entryIdSet = getEntryidSet(filters, costaccountid, starttime, endtime, query_om);
        boolean isGroup = false;
        Set<String> totalGroupSet = new HashSet<>();
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = (groupColVal == null) ? "" : (String) groupColVal;
        String[] split = groupCol.split(",");
        // Expands the selection as getGatherFieldsNew does but keeps ownertype; the result decides
        // which extra columns are selected.
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if ("cal_group".equals(s)) {
                String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
                totalGroupSet.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
                isGroup = true;
            }
            if ("cal_material".equals(s)) {
                totalGroupSet.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
            }
            totalGroupSet.add(s);
        }
        if (!totalGroupSet.isEmpty()) {
            removeUnnecessary(totalGroupSet);
            if (isGroup) {
                totalGroupSet.add(CALRANGE);
            }
            totalGroupSet.remove("cal_group");
            totalGroupSet.remove("cal_material");
        }
        StringBuilder fields = new StringBuilder();
        // Fixed columns every mode needs; aliases such as "material" or "warehouse" match the
        // group-column names used later.
        fields.append("id,billno,calbillid,bizbillid,");
        fields.append("calbilltype,");
        fields.append("bizentityobject,");
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
        fields.append("costaccount,costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("adminorg,costcenterorg,calorg,calorg.id,calorg.name,storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum as model,");
        fields.append("entry.lot as lot,entry.project as project,entry.project.number as projectnumber,entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append("entry.materialcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.assist as assist,entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter,entry.calrange as calrange");
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");
        // In detail mode each sub-element cost record also contributes its number and actual cost,
        // which buildGatherDataNew sums and pivots.
        if (isCostRecordDetail) {
            fields.append(",entry.subentrycostelement.costsubelement.number as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost");
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (String allField : totalGroupSet) {
            // 动态字段 也不能重复添加
            if (!CommonUtils.isFieldSelected(fields.toString(), allField)) {
                // Columns already in the list are not added twice; header properties are selected
                // by name and entry properties with the "entry." prefix, both aliased to the bare
                // name.
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }
                // Each added column is remembered for visibility and export; "setVisibleFields"
                // stores the list before sorting.
                extendFields.add(allField);
            }
        }
        this.getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(extendFields));

        List<Set<Long>> batchList = getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList<>(16);
        QFilter filter = new QFilter("costaccount", "=", costaccountid);
        filter.and("bookdate", ">=", starttime);
        filter.and("bookdate", "<=", endtime);
        // One OrmInput per id batch, each also restricted to account and period dates.
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", fields.toString(), new QFilter[]{entryIdf, filter});
                billIOs.add(billIO);
            }

        } else {
            // With no ids a never-true condition keeps the column layout with zero rows.
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", fields.toString(), new QFilter[]{entryIdf, filter});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        // Excludes records whose business entity is an ominbiztype entry; e.g. types {X, Y} give
        // "bizentityobject not in ('X','Y')".
        if(query_om){
            // 排除委外入库业务类型的记录
            String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
            StringBuilder ominFilterStr = new StringBuilder("bizentityobject not in ('");
            for (int i = 0; i < omBitype.length; i++) {
                ominFilterStr.append(omBitype[i]);
                if(i == omBitype.length-1){
                    ominFilterStr.append("')");
                    break;
                }
                ominFilterStr.append("','");
            }
            rs = rs.filter(ominFilterStr.toString());
        }
        return rs;
    }

    private Set<Long> getEntryidSet(QFilter filters, long costaccountid, Date starttime, Date endtime, Boolean query_om) {
        // Adds the bill-status condition to the caller's filter object itself.
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filters.and(billStatusf);

        Set<Long> entryidSet1 = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEids = new HashSet<>(16);
        Integer maxRow = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DYNFORM_QUERY_MAXSIZE);
        // First pass collects distinct materials, capped by a database parameter; an empty result
        // ends the search with no ids.
        DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity",
                "entry.material as materialid", (new QFilter[]{filters}), "entry.material", maxRow);
        Set<Long> matIds = new HashSet<>(16);
        for (Row row : matDataSet) {
            matIds.add(row.getLong("materialid"));
        }
        if (matIds.isEmpty()) {
            return entryidSet1;
        }
        // The entry query is then narrowed to those materials.
        QFilter matFilter = new QFilter("entry.material", "in", matIds);

        DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity",
                "id,entry.id,bizbillid,entry.bizbillentryid as bizbillentryid",
                (new QFilter[]{filters, matFilter}), "");
        Map<Long, Long> eIdBillIdMap = new HashMap<>(16);
        // Iterated on a copy because the dataset is read again below.
        for (Row row : idSet1DataSet.copy()) {
            Long bizBillId = row.getLong("bizbillid");
            bizBillIds.add(bizBillId);
            bizBillEids.add(row.getLong("bizbillentryid"));
            // Maps each source bill entry to its bill for the large IN-list query helper.
            eIdBillIdMap.put(row.getLong("bizbillentryid"), bizBillId);
        }
        // When enabled, entries whose source bill entry appears in either outsourcing flow-record
        // table for the configured bill types are removed.
        if (query_om && !bizBillEids.isEmpty() && !bizBillIds.isEmpty()) {
            String wfRecordSels = "entry.billentryid wfbizbillentryid";
            QFilter bizBillIdsF = new QFilter("entry.billid", "in", bizBillIds);
            QFilter bizBillEidsF = new QFilter("entry.billentryid", "in", bizBillEids);
            String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
            QFilter billTypeF = new QFilter("entry.billtype", "in", omBitype);
            DataSet dataSet =
                    new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(), "im_mdc_omwrfrecord", wfRecordSels, new QFilter[]{billTypeF}, null,
                            bizBillEidsF, bizBillIdsF, eIdBillIdMap);
            DataSet inOsDataSet =
                    new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(), "im_oswfrecord", wfRecordSels, new QFilter[]{billTypeF}, null,
                            bizBillEidsF, bizBillIdsF, eIdBillIdMap);
            // Unions both tables and groups by entry id so each id appears once; the left join
            // below keeps only unmatched entries.
            DataSet wfRecordDs = dataSet.union(inOsDataSet).groupBy(new String[]{"wfbizbillentryid"}).finish();
            // 去除在流转记录中存在对应单据分录的数据
            idSet1DataSet = idSet1DataSet.leftJoin(wfRecordDs).on("bizbillentryid", "wfbizbillentryid")
                    .select(idSet1DataSet.getRowMeta().getFieldNames(), wfRecordDs.getRowMeta().getFieldNames())
                    .finish().filter("wfbizbillentryid is null");
        }
        for (Row row : idSet1DataSet) {
            Long entryid = row.getLong("entry.id");
            entryidSet1.add(entryid);
        }
        // Entries already split into downstream records of the purbiztype entities in the same
        // account and period are excluded; those records point back through ancestorentryid,
        // queried in chunks of 100000 ids.
        if (!entryidSet1.isEmpty()) {
            List<OrmInput> inputs = new ArrayList<>(16);
            List<Long> entryIds = new ArrayList<>(entryidSet1);
            List<List<Long>> partition = Lists.partition(entryIds, 100000);
            //拆分查询
            for (List<Long> batchIds : partition) {
                QFilter q = new QFilter("entry.ancestorentryid", "in", new ArrayList<>(batchIds));
                // Only downstream records carrying these split, write-off and charge-off values
                // count.
                q.and("issplitcreate", "=", '1');
                q.and("writeoffstatus", "=", 'A');
                q.and("writeofftype", "=", 'B');
                q.and("ischargeoffed", "=", Boolean.FALSE);
                q.and("ischargeoff", "=", Boolean.FALSE);
                String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
                q.and("bizentityobject", "in", purBitype);
                q.and("costaccount", "=", costaccountid);
                q.and("bookdate", ">=", starttime);
                q.and("bookdate", "<=", endtime);
                OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "id,entry.ancestorentryid", new QFilter[]{q});
                inputs.add(billIO);
            }
            Algo algo = Algo.create(this.getClass().getName());
            DataSet idSet2DataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));

            // 排除已被拆分生成下游记录的分录
            Set<Long> entryidSet2 = new HashSet<>(16);
            for (Row row : idSet2DataSet) {
                Long ancestorentryid = row.getLong("entry.ancestorentryid");
                entryidSet2.add(ancestorentryid);
            }
            if (!entryidSet2.isEmpty()) {
                entryidSet1.removeAll(entryidSet2);
            }
        }
        return entryidSet1;
    }

    private boolean hasField(String totalKey, String value) {
        // Plain substring test, so "owner" is found inside "ownertype".
        return totalKey != null && totalKey.indexOf(value) >= 0;
    }

    /**
     * 查询以后，加载gridPanl对象
     **/
    private String loadRowData(Row row, int rowIndex, int pricePrecision, boolean isCostRecordDetail, DynamicObjectCollection costSubElements) {

        // Reads the group-by of the last query from the page cache, so rows follow the query's
        // grouping even if the header selection changed since.
        sumType = this.getPageCache().get("mulsumType");

        List<String> chosenGroupCol = new ArrayList<String>();

        boolean isGroup = false;
        //当汇总方式选择了‘成本对象组’
        if (!StringUtils.isEmpty(sumType)) {
            // Same expansion as getGatherFieldsNew, but ownertype is kept as a column to fill.
            String[] split = sumType.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    if ("cal_group".equals(s)) {
                        //获取成本对象组合字段
                        String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                        chosenGroupCol.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }
                    if ("cal_material".equals(s)) {
                        chosenGroupCol.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                    }
                    chosenGroupCol.add(s);
                }
            }
            if (!chosenGroupCol.isEmpty()) {
                this.removeUnnecessary(chosenGroupCol);
                if (isGroup) {
                    chosenGroupCol.add(CALRANGE);
                }
                chosenGroupCol.remove("cal_material");
                chosenGroupCol.remove("cal_group");
            }

        }
        if (!chosenGroupCol.isEmpty()) {
            String curField = null;
            Object curValue = null;
            //为行列数据赋值
            try {
                // Copies each group column from the summary row into the grid row; the owner type
                // is set just before owner.
                for (String s : chosenGroupCol) {
                    curField = s;
                    curValue = row.get(s);
                    if ("owner".equals(s)) {
                        getModel().setValue("ownertype", row.get("ownertype"), rowIndex);
                    }
                    this.getModel().setValue(s, row.get(s), rowIndex);
                }
            } catch (Exception e) {
                // A grid lacking a group column raises a business error naming the field and, when
                // found, its display name.
                String name = "";
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
                if (dataEntityType != null) {
                    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                    if (allFields != null) {
                        IDataEntityProperty dataEntityProperty = allFields.get(curField);
                        if (dataEntityProperty != null) {
                            name = dataEntityProperty.getDisplayName() == null ? "" : dataEntityProperty.getDisplayName().getLocaleValue();
                        }
                    }
                }
                String format;
                if (StringUtils.isEmpty(name)) {
                    format = String.format(ResManager.loadKDString("%1$s字段页面未配置。", "CalculateInCostPlugin_40", "fi-cal-formplugin"), curField);
                } else {
                    format = String.format(ResManager.loadKDString("%1$s(%2$s)字段页面未配置。", "CalculateInCostPlugin_61", "fi-cal-formplugin"), curField, name);
                }
                logger.info("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDBizException(format);
            }
        }
        BigDecimal baseQty = row.getBigDecimal("entry.baseqty");
        this.getModel().setValue(BASEQTY, baseQty, rowIndex);
        // Detail mode takes costs from the pivoted sub-element columns; otherwise from the summed
        // cost columns.
        if (isCostRecordDetail) {
            setSubElementCost(row, rowIndex, costSubElements, baseQty, pricePrecision);
        } else {
            BigDecimal materialCost = row.getBigDecimal("entry.materialcost");
            BigDecimal fee = row.getBigDecimal("entry.fee");
            BigDecimal processCost = row.getBigDecimal("entry.processcost");
            this.getModel().setValue(MATERIALCOST, materialCost, rowIndex);
            this.getModel().setValue(FEE, fee, rowIndex);
            this.getModel().setValue(PROCESSCOST, processCost, rowIndex);
            BigDecimal manufactureCost = row.getBigDecimal("entry.manufacturecost");
            BigDecimal resource = row.getBigDecimal("entry.resource");
            // Actual cost is the sum of material, fee, process, manufacture and resource costs,
            // e.g. 10 + 2 + 0 + 0 + 0 = 12, which with qty 4 gives unit actual 3.
            BigDecimal actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);

            BigDecimal unitMaterialCost = BigDecimal.ZERO;
            BigDecimal unitFee = BigDecimal.ZERO;
            BigDecimal unitProcessCost = BigDecimal.ZERO;
            BigDecimal unitCost = BigDecimal.ZERO;
            // Zero quantity leaves every unit cost at zero.
            if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
                unitMaterialCost = materialCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitFee = fee.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitProcessCost = processCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
            }
            this.getModel().setValue(UNITMATERIALCOST, unitMaterialCost, rowIndex);
            this.getModel().setValue(UNITFEE, unitFee, rowIndex);
            this.getModel().setValue(UNITPROCESSCOST, unitProcessCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, unitCost, rowIndex);
        }
        // The returned gather key is mapped to this row index for the Excel import.
        this.getModel().setValue(GATHERKEY, row.get("gatherid"), rowIndex);
        return row.get("gatherid").toString();
    }

    /**
     * 设置成本要素成本
     * @param row
     * @param rowIndex
     * @param costSubElements
     * @param baseQty
     * @param pricePrecision
     */
    private void setSubElementCost(Row row,int rowIndex,DynamicObjectCollection costSubElements,BigDecimal baseQty,int pricePrecision){
        // 从table中获取成本要素值
        for (DynamicObject costSubElement : costSubElements) {
            // Sub-element costs are read from columns named by element number; unit costs use the
            // caller's precision.
            DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
            String subEleNum = info.getString("number");
            BigDecimal subEleCost = row.getBigDecimal(subEleNum);
            BigDecimal unitSubEleCost = BigDecimal.ZERO;
            if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
                unitSubEleCost = subEleCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
            }
            this.getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
            this.getModel().setValue(subEleNum + "_unitcost", unitSubEleCost, rowIndex);
        }
        // Actual cost comes from the summed record actual cost, not from adding the sub-element
        // columns.
        BigDecimal actualCost = row.getBigDecimal("entry.actualcost");
        this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
        BigDecimal unitActualCost = BigDecimal.ZERO;
        if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
            unitActualCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
        }
        this.getModel().setValue(UNITACTUALCOST, unitActualCost, rowIndex);
    }

    private String getConcatStr() {
        StringBuilder retValue = new StringBuilder();
        // Field order follows getGatherFieldsNew.
        List<String> gatherFields = this.getGatherFieldsNew();

        // E.g. [material, owner] gives "Cast(material as String),'#',Cast(owner as String)",
        // producing keys such as "101#202".
        for (int i = 0; i < gatherFields.size(); ++i) {
            if (i != 0) {
                retValue.append(",'#',");
            }

            retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
        }

        return retValue.toString();
    }


    private List getGatherFieldsNew() {
        // Lists the columns that make up the gather key.
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = groupColVal == null ? "" : (String) groupColVal;

        //用Set存储防止重复值
        Set<String> gatherKeyList = new HashSet<String>();

        boolean isGroup = false;
        //当汇总方式选择了‘成本对象组’
        if (!StringUtils.isEmpty(groupCol)) {
            // "cal_group" expands to division fields, calrange, accounting dimensions and
            // material; "cal_material" to material and base unit.
            String[] split = groupCol.split(",");
            for (String col : split) {
                if (!StringUtils.isEmpty(col)) {
                    if ("cal_group".equals(col)) {
                        //获取成本对象组合字段
                        String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                        gatherKeyList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }
                    if ("cal_material".equals(col)) {
                        gatherKeyList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                    }
                    gatherKeyList.add(col);
                }
            }
            if (!gatherKeyList.isEmpty()) {
                this.removeUnnecessary(gatherKeyList);
                if (isGroup) {
                    gatherKeyList.add(CALRANGE);
                }
                gatherKeyList.remove("cal_group");
                gatherKeyList.remove("cal_material");
                // ownertype is left out of the key; e.g. basis "owner", dimension "lot" and both
                // synthetic items give {owner, calrange, lot, material, baseunit}.
                gatherKeyList.remove("ownertype");
            }
        }
        return new ArrayList<String>(gatherKeyList);
    }


    /**
     * 设置列是否可见
     */
    private void setCloumnVisible(boolean isCostRecordDetail) {
        // Shows the grouped columns with their name/number companions, the cost columns and the
        // extra columns, then hides every text-like column not grouped.
        boolean isGroup = false;
        //初始化实体类型
        MainEntityType metaInfo = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_in_calculate");
        EntityType entryInfo = (EntityType) metaInfo.getAllEntities().get("entryentity");

        List<String> visibleColList = new ArrayList<>(16);
        Object groupCol = this.getModel().getValue("mulsumtype");
        String chosenGroupCol = groupCol == null ? "" : String.valueOf(groupCol);
        String[] split = chosenGroupCol.split(",");
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    //获取成本对象组合字段
                    String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                    visibleColList.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                    isGroup = true;
                }
                if ("cal_material".equals(s)) {
                    visibleColList.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                }
                visibleColList.add(s);
            }
        }

        // With "cal_group", the columns actually used by the range mapping replace the expanded
        // list.
        if (isGroup) {
            visibleColList.clear();
            visibleColList.addAll(new ArrayList(Arrays.asList(FIX_COL)));
            String realKeyCols = this.getPageCache().get(REAL_COLS);
            List<String> realKeyColsList = SerializationUtils.fromJsonStringToList(realKeyCols, String.class);
            visibleColList.addAll(realKeyColsList);
        }

        // 为了字段显示出name以及number，要往visibleColList中添加元素
        List<String> curVisibleColList = new ArrayList<>(visibleColList);
        // 是basedataProp属性的名称以及编码添加到visibleColList中
        for (String s : visibleColList) {
            // Basedata columns also show "<key>name" and "<key>number", item-class columns
            // "<key>type".
            if (entryInfo.findProperty(s) instanceof BasedataProp) {
                curVisibleColList.add(s.concat("name"));
                curVisibleColList.add(s.concat("number"));
            }
            if (entryInfo.findProperty(s) instanceof ItemClassProp) {
                curVisibleColList.add(s.concat("type"));
            }
        }

        curVisibleColList.add(UNITACTUALCOST);
        curVisibleColList.add(UNITMATERIALCOST);
        curVisibleColList.add(MATERIALCOST);
        curVisibleColList.add(UNITFEE);
        curVisibleColList.add(FEE);
        curVisibleColList.add(UNITPROCESSCOST);
        curVisibleColList.add(PROCESSCOST);

        String[] visibleCols = curVisibleColList.toArray(new String[0]);
        this.getView().setVisible(Boolean.TRUE, visibleCols);

        String extendField = this.getPageCache().get("setVisibleFields");
        List<String> extendFields = new ArrayList<>(16);
        if (extendField != null) {
            extendFields = (List<String>) SerializationUtils.fromJsonString(extendField, ArrayList.class);
        }
        // Extra columns from the detail query are shown too.
        if (!extendFields.isEmpty()) {
            String[] extendCloumn = new String[extendFields.size()];
            for (int i = 0; i < extendFields.size(); i++) {
                extendCloumn[i] = extendFields.get(i);
            }
            this.getView().setVisible(Boolean.TRUE, extendCloumn);
        }

        //获得不符合的汇总项
        List fields = this.getUnEnableColumnBySumTypeNew(visibleColList, isCostRecordDetail);
        //遍历不符合的汇总项，设置列不可见
        String[] f = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            f[i] = fields.get(i).toString();
        }
        // Hiding runs last, so in detail mode the material, fee and process columns shown above
        // end up hidden.
        this.getView().setVisible(Boolean.FALSE, f);
    }



    /**
     * 根据汇总项，遍历实体
     * 获得除去汇总项以外的实体SID，用于控制列的是否显示
     *
     * @param chosenGroups 已选择的汇总项
     * @return List
     */
    private List<String> getUnEnableColumnBySumTypeNew(List<String> chosenGroups, boolean isCostRecordDetail) {
        // Returns text-like columns to hide and, as a side effect, sets per-row editability of the
        // cost columns.
        List<String> chosenGroupColList = new ArrayList<>(chosenGroups);
        List<String> unMatchList = new ArrayList<String>();
        List<String> matchReferenceList = new ArrayList<String>();

        // 因为在groupCol中没有原本在实体中存在的字段
        chosenGroupColList.add("baseqty");
        // Quantity and actual-cost fields are treated as chosen so they are never hidden.
        chosenGroupColList.add("unitactualcost");
        chosenGroupColList.add("actualcost");

        //初始化实体类型
        MainEntityType metaInfo = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_in_calculate");
        EntityType entryInfo = (EntityType) metaInfo.getAllEntities().get("entryentity");

        for (IDataEntityProperty property : entryInfo.getProperties()) {
            // 不符合的汇总项
            if (!chosenGroupColList.contains(property.getName())) {
                // Only basedata, flex, text and item-class columns are hidden here; numeric
                // columns are untouched.
                if (entryInfo.findProperty(property.getName()) instanceof BasedataProp || entryInfo.findProperty(property.getName()) instanceof FlexProp || entryInfo.findProperty(property.getName()) instanceof TextProp || entryInfo.findProperty(property.getName()) instanceof ItemClassProp) {
                    //如果是基础资料，还需要设置名称和编码字段不可见
                    unMatchList.add(property.getName());
                    if (entryInfo.findProperty(property.getName()) instanceof BasedataProp) {
                        unMatchList.add(property.getName().concat("name"));
                        unMatchList.add(property.getName().concat("number"));
                    }
                    if (entryInfo.findProperty(property.getName()) instanceof ItemClassProp) {
                        unMatchList.add(property.getName().concat("type"));
                    }
                }
            }
            // Chosen basedata columns keep their name and number companions visible even if
            // another rule listed them.
            if (chosenGroupColList.contains(property.getName()) && entryInfo.findProperty(property.getName()) instanceof BasedataProp) {

                // 需要设置可见的字段
                matchReferenceList.add(property.getName().concat("name"));
                matchReferenceList.add(property.getName().concat("number"));
            }
        }
        //可见性处理：当case字段属于不可见集合，case对应的name与number字段需从不可见集合中移除
        if (!unMatchList.isEmpty() && !matchReferenceList.isEmpty()) {
            unMatchList.removeAll(matchReferenceList);
        }
        // Detail mode hides the material, fee and process breakdown and locks the actual costs,
        // which come from sub-elements there.
        if (isCostRecordDetail) {
            unMatchList.add(UNITMATERIALCOST);
            unMatchList.add(MATERIALCOST);
            unMatchList.add(UNITFEE);
            unMatchList.add(FEE);
            unMatchList.add(UNITPROCESSCOST);
            unMatchList.add(PROCESSCOST);
            //成本明细情况下单位实际成本、实际成本不能编辑
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().setEnable(Boolean.FALSE, i, UNITACTUALCOST, ACTUALCOST);
            }
        } else {
            // Otherwise process costs are editable only for outsourced-inbound bill types.
            String ominTypeStr = this.getPageCache().get(ISOMINBILLTYPE);
            boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
            //可以修改加工费分录行下，单位加工费和加工费是否可编辑设置为true。不可编辑设置成false
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().setEnable(isOminBillType, i, UNITPROCESSCOST, PROCESSCOST);
            }
        }
        return unMatchList;
    }

    private boolean checkOminBillType() {
        // True only when ominbiztype entries are configured and every selected bill type's form
        // number is among them; with entries configured and no bill type selected it is true, and
        // with none configured false.
        boolean isOminBillType = Boolean.TRUE;
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection ominBizObjects = setting.getDynamicObjectCollection("ominbiztype");
        if (ominBizObjects != null && !ominBizObjects.isEmpty()) {
            Set<String> ominBizObjectSet = new HashSet<>(ominBizObjects.size());
            for (DynamicObject ominBizObject : ominBizObjects) {
                ominBizObjectSet.add((String) ominBizObject.getDynamicObject("fbasedataid").getPkValue());
            }
            DynamicObjectCollection billTypeDyo = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            for (DynamicObject billType : billTypeDyo) {
                if (!ominBizObjectSet.contains(billType.getDynamicObject("fbasedataid").getString("billformid.number"))) {
                    isOminBillType = Boolean.FALSE;
                }
            }
            return isOminBillType;
        }
        return Boolean.FALSE;
    }

    private DataSet buildGatherDataNew(DataSet detailDataSet, boolean isCostRecordDetail) {
        // Builds the summary dataset from the detail rows.
        Object groupColValue = this.getModel().getValue("mulsumtype");
        String groupCol = groupColValue == null ? "" : (String) groupColValue;
        String[] split = groupCol.split(",");
        Set<String> groupKeyList = new HashSet<String>();
        boolean isGroup = false;
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                groupKeyList.add(s);
                // Checks run after each token is added, so once "cal_group" is present its columns
                // are re-added for every later token, with the same result.
                if (groupKeyList.contains("cal_group")) {
                    String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                    groupKeyList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                    isGroup = true;
                }
                if (groupKeyList.contains("cal_material")) {
                    groupKeyList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                }
            }
        }

        if (!groupKeyList.isEmpty()) {
            this.removeUnnecessary(groupKeyList);
            if (isGroup) {
                groupKeyList.add(CALRANGE);
            }
            groupKeyList.remove("cal_material");
            groupKeyList.remove("cal_group");
            // gatherid is grouped on too so it survives into the summary rows.
            groupKeyList.add(GATHERKEY);
        }
        // Group columns without gatherid are saved for the price-rule inputs.
        Set<String> groupKeysForCostPrice = new HashSet<String>(groupKeyList);
        groupKeysForCostPrice.remove(GATHERKEY);
        // Detail mode also groups by sub-element number, one row per key and element before the
        // pivot.
        if (isCostRecordDetail) {
            groupKeyList.add("costsubelement");
        }
        String[] groupKey = groupKeyList.toArray(new String[0]);
        GroupbyDataSet groupbyDataSet;
        String groupKeyAll;
        // With no group columns, grouping falls back to material, base unit and gatherid.
        if (groupKey.length == 0) {
            String[] specialKey = (String[]) ArrayUtils.concatAll(FIX_COL, new String[][]{{this.GATHERKEY}});
            logger.info("calculateInCostPlugin gather key field : {}", (Object) specialKey);
            groupbyDataSet = detailDataSet.groupBy(specialKey);
            groupKeyAll = SerializationUtils.toJsonString(FIX_COL);
        } else {
            logger.info("calculateInCostPlugin gather key field : {}", (Object) groupKey);
            groupbyDataSet = detailDataSet.groupBy(groupKey);
            groupKeyAll = SerializationUtils.toJsonString(groupKeysForCostPrice);
        }
        // Sums quantity and every cost column.
        GroupbyDataSet entrySum = groupbyDataSet.sum("entry.baseqty")
                .sum("entry.actualcost").sum("entry.materialcost")
                .sum("entry.fee").sum("entry.processcost").sum("entry.manufacturecost")
                .sum("entry.resource");

        //成本明细需要把成本要素的行专列
        if (isCostRecordDetail) {
            DynamicObjectCollection costSubElement = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
            Set<String> elementNumSet = this.getElementNumSet(costSubElement);
            detailDataSet = entrySum.sum("sub_actualcost").finish();
            // Regroups by gatherid and turns each element's row into a column named by its number,
            // so each summary key yields one row.
            detailDataSet = detailDataSet.groupBy(new String[]{"gatherid"}).reduceGroup(new SubElementRowToColFunction(detailDataSet.getRowMeta(), elementNumSet));
        } else {
            detailDataSet = entrySum.finish();
        }
        // Stored for getMapFromDyObCo and getMapSelectFromDyObCo.
        this.getPageCache().put(GROUP_COL_ALL, groupKeyAll);
        return detailDataSet;
    }

    private void getNoneEmpty(Set<String> keyCols, String dividebasis) {
        // Splits a comma list into keyCols, skipping blank tokens.
        if (!StringUtils.isEmpty(dividebasis)) {
            String[] split = dividebasis.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    keyCols.add(s);
                }
            }
        }
    }

    private Long getCostAccountId(){
        // Returns 0 when no account is selected.
        Object costAccountValue = getModel().getValue(COSTACCOUNT);
        return costAccountValue == null ? 0L : ((DynamicObject)costAccountValue).getLong("id");
    }

    /**
     * 获取维度+核算范围+核算维度的字段
     * @param divStr 维度
     * @param calDimensionStr 核算维度
     * @return 合并后的字段数组
     */
    private String[] getDivRangeDims(String divStr, String calDimensionStr) {

        // Joins division fields, calrange and accounting-dimension fields; e.g. "owner,warehouse"
        // and "lot" give [owner, warehouse, calrange, lot].
        String[] divFields = divStr.split(",");
        // 不能破坏原值
        String[] bakDivFields = divStr.split(",");
        String[] calDims = calDimensionStr.split(",");
        String[] bakCalDims = calDimensionStr.split(",");

        System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
        System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);

        return (String[]) ArrayUtils.concatAll(
                bakDivFields,
                new String[][]{{CALRANGE}, bakCalDims}
        );
    }

    /**
     * 得到无表体的核算范围id
     * @param costAccount 核算账户
     * @return 无表体的核算范围id集合
     */
    private Set<Long> getEmptyEntryRangeIds(Long costAccount) {

        // Enabled ranges with status C for the account whose entry list is empty.
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");

        Set<Long> emptyEntryRangeIds  = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        return emptyEntryRangeIds;
    }


    /**
     * 加载分录数据
     * @param gatherDataset 维度，核算维度
     * @param isCostRecordDetail 是否为子系统的成本计价明细
     */
    private void loadRowData(DataSet gatherDataset, boolean isCostRecordDetail) {
        // Replaces every grid row with the summary rows.
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");

        Map gaterhMap = new HashMap<String, Object>();
        // Unit costs in the grid keep 10 decimals.
        int pricePrecision = 10;
        DynamicObjectCollection costSubElements = model.getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

        for (Row row : gatherDataset) {

            int rowIndex = model.createNewEntryRow("entryentity");
            // 加载分录数据，并返回汇总键
            String gatherKey = this.loadRowData(row,rowIndex,pricePrecision,isCostRecordDetail,costSubElements);
            // A later row with the same key would overwrite the earlier mapping.
            gaterhMap.put(gatherKey, rowIndex);
        }
        // 将分录和维度，核算维度的的索引关系放到缓存，方便导入时的数据对应
        getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * 在分录实体类型上注册动态字段
     *
     * @param e 实体类型事件参数
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Adds the dynamic sub-element cost fields to a clone of the entity type, so the model can
        // hold "<number>_cost" values; the original type stays unchanged.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_calculate").registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 获取拓展字段的基础资料的pk
     *
     * @param cellIndex             文本字段和列数的对应关系
     * @param xssfRowValue          单Excel行的文本数据
     * @param tableNameAndCondition 表名 和 name,number字段的map
     * @param tableNameAndPk        表名 和 pk 的map
     */
    private void getExtPk(Map cellIndex, List xssfRowValue, Map<String, List<String>> tableNameAndCondition, Map<String, Long> tableNameAndPk) {
        // Resolves ids for basedata group columns from the Excel row's name and number cells: one
        // query per "entity#field" key, filtering by name, number or both.
        List<OrmInput> orm = new ArrayList<>(16);
        for (Map.Entry<String,List<String>> entry :tableNameAndCondition.entrySet()){
            String tableName = null;
            String field = null;
            String markKey = entry.getKey();
            if (!StringUtils.isEmpty(markKey)){
                String[] split = markKey.split("#");
                tableName = split[0];
                field = split[1];
            }

            List<String> values = entry.getValue();
            // Only the first two recorded column names, name then number, are used; assist and
            // calrange ids come from the comment column instead.
            String nameField = values.get(0);
            String numberField = values.get(1);
            // 辅助属性、核算范围不按名称编码查询
            if ("assist".equals(field) || CALRANGE.equals(field)) {
                continue;
            }
            QFilter nameFilter = null;
            QFilter numberFilter = null;
            // 存在名称列
            if (cellIndex.get(nameField) != null) {
                Object nameValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(nameField).toString()));
                nameFilter  = new QFilter("name", "=", nameValue);
            }
            if (cellIndex.get(numberField) != null) {
                Object numberValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(numberField).toString()));
                numberFilter = new QFilter("number", "=", numberValue);
            }
            // Keys without a name or number column in the file, or without entity and field, are
            // skipped.
            if ((nameFilter == null && numberFilter == null) || StringUtils.isEmpty(tableName) || StringUtils.isEmpty(field)) {
                continue;
            }

            // Constant columns carry entity and field so rows can be told apart after the union.
            orm.add(new OrmInput(getClass().getName(), tableName, "id," + "'" + tableName + "'" + " as tableName " + "," + "'" + field + "'" + " as markField", new QFilter[]{
                    nameFilter,
                    numberFilter
            }));
        }
        if (orm.size() != 0) {
            DataSet dataSet = Algo.create(getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
            // Where several records match, the largest id wins; e.g. two matches with ids 5 and 9
            // resolve to 9.
            DataSet tableAndIds = dataSet.groupBy(new String[]{"tableName", "markField"})
                    .max("id")
                    .finish();
            for (Row tableAndId : tableAndIds) {
                String tableName = tableAndId.getString("tableName");
                String field = tableAndId.getString("markField");
                String markKey = tableName + "#" + field;

                Long id = tableAndId.getLong("id");
                tableNameAndPk.put(markKey, id);
            }
        }
        WriteLogHelper.writeInfoLog(logger,"calculateInCostPlugin-outPutExcel-TableNameAndPk: " ,tableNameAndPk);
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded file is read.
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();
            try {
                Date curDate = new Date();
                logger.info("入库汇总核算引入外部数据-开始："+curDate);
                loadXLSXFile(fileUrl);
                long time = System.currentTimeMillis() - curDate.getTime();
                logger.info("入库汇总核算引入外部数据-结束耗时："+time);
            } catch (IOException e) {
                logger.error("上传外部文件更新失败", e);
                // File-read failures are logged and rethrown as a generic exception.
                throw new KDException("book close Error");
            }
        }
    }


    /**
     * 获取该行的的数量合计，金额合计
     * @param field 要获取的字段
     * @param cellIndex 获取文本字段和列数的对应关系
     * @param xssfRowValue 导入数据中的行数据
     * @param rowIndex 行索引
     * @return 值
     */
    private BigDecimal getRowCostAmt(String field, Map cellIndex, List xssfRowValue, int rowIndex) {
        // Quantity must be numeric, an empty cell failing too; other empty cells count as zero.
        int index = (Integer) cellIndex.get(field);
        BigDecimal value = BigDecimal.ZERO;
        try {
            if (BASEQTY.equals(field)) {
                value = new BigDecimal(xssfRowValue.get(index).toString());
            } else {
                String cost =xssfRowValue.get(index).toString();

                if (!"".equals(cost)){
                    value = new BigDecimal(xssfRowValue.get(index).toString());
                }
            }
        } catch (Exception e) {
            String content = String.format(ResManager.loadKDString("第%1$s行字段数据值格式错误，必须是数字型内容。", "CalculateInCostPlugin_33", "fi-cal-formplugin", new Object[0]),rowIndex);
            throw new KDBizException(content);
        }

        return value;
    }

    /**
     * 构建单行Excel数据的维度键
     *
     * @param cellIndex      导入数据中的维度对应关系
     * @param xssfRowValue   单Excel行的文本数据
     * @param traceFieldNameContainer 维度名，因为精度丢失等，导致根据Key反向分析不出来，传递
     * @return 维度值
     */
    private String buildExcelFiledKey(Map cellIndex, List xssfRowValue,String[] traceFieldNameContainer) {
        // Builds the same '#'-joined key as gatherid from one Excel row so it can be found in the
        // gather map, and records the field names for logging.
        StringBuilder traceFieldBuilder = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        // Side effect: the extendFields field is replaced by the sorted gather columns plus
        // configured extra fields.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        List gatherFieldsNew = getGatherFieldsNew();
        // 拓展维度字段
        gatherFieldsNew.addAll(exFieldSet);
        TreeSet<String> orderExt = new TreeSet<>(gatherFieldsNew);
        extendFields = new ArrayList<>(orderExt);

        List<String> groupField =getGatherFieldsNew();

        MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");

        Map<String, List<String>> tableAndNameNumber = new HashMap<>(16);
        Map<String, Long> tableNameAndPk = new HashMap<>(16);
        // For each gather column that is basedata on this form, its Excel name/number columns are
        // recorded for lookup.
        for (int i = 0; i < groupField.size(); i++) {

            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String name = ((BasedataProp) property).getName();
                    getInfo(groupField, tableAndNameNumber, i, baseEntityId, name);
                }
            }
        }

        // One lookup per row, filling tableNameAndPk with "entity#field" to id.
        getExtPk(cellIndex, xssfRowValue, tableAndNameNumber, tableNameAndPk);

        for (int i = 0; i < groupField.size(); i++) {
            // Values are appended in getGatherFieldsNew order with '#' separators, the same shape
            // getConcatStr produces.
            String field = groupField.get(i);
            if (field.equals("ownerid")) {
                field ="ownernumber";
            }
            String traceFieldName = field;
            Object value = null;
            Object cellValue = cellIndex.get(field);
            Long assistId = 0L;
            Long calRangeId = 0L;
            // The assist id is the first '_' token of the comment cell; e.g. "123_456_" gives 123,
            // matching export, which writes assist before calrange.
            if ("assist".equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                assistId = Long.parseLong(split[0]);
                            }
                        }
                    }
                }
            }
            // The calrange id is the last token: "123_456_" splits to [123, 456] because trailing
            // empty tokens are dropped, giving 456.
            if (CALRANGE.equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                calRangeId = Long.parseLong(split[split.length - 1]);
                            }
                        }
                    }
                }
            }

            if (cellValue != null) {
                int index = Integer.parseInt(cellValue.toString());
                value = xssfRowValue.get(index);

                // 项目编码为空格时按空处理
                if ("projectnumber".equals(field) && " ".equals(value)) {
                    // A single space in project number counts as empty.
                    value = "";
                }
                // Owner numbers are resolved to organization ids once per number and cached in
                // ownerIdMap; an empty number maps to "0".
                if ("ownernumber".equals(field)) {
                    String key = value.toString();
                    String mapValue = ownerIdMap.get(key);
                    if (StringUtils.isNotBlank(mapValue)) {
                        value = mapValue;
                    } else {
                        // 编码为空，货主id为0
                        if (kd.bos.util.StringUtils.isEmpty(key)) {
                            ownerIdMap.put(key, "0");
                            value = "0";
                        } else {
                            DynamicObject orgDycs = QueryServiceHelper.queryOne("bos_org", "id,number",
                                    new QFilter("number", "=", value).toArray());
                            Object id = orgDycs.get("id");
                            ownerIdMap.put(key, id.toString());
                            value = id;
                        }
                    }
                }
            }

            // For basedata columns the resolved id replaces the cell text; an unresolved one
            // becomes 0.
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String fieldName = ((BasedataProp) property).getName();
                    traceFieldName = fieldName;
                    if ("assist".equals(fieldName)) {
                        value = assistId;
                    } else
                    if (CALRANGE.equals(field)) {
                        value = calRangeId;
                    } else {
                        value = (tableNameAndPk.get(baseEntityId + "#" + fieldName) == null) ? (Object) Integer.valueOf(0) : tableNameAndPk.get(baseEntityId + "#" + fieldName);
                    }
                }
            }
            sb.append(value).append('#');
            traceFieldBuilder.append(traceFieldName).append("#");
        }
        // Strips the trailing '#' from both strings.
        traceFieldNameContainer[0] = traceFieldBuilder.toString().substring(0, traceFieldBuilder.length() - 1);
        return sb.toString().substring(0, sb.length() - 1);
    }

    private void getInfo(List<String> groupField, Map<String, List<String>> tableAndNameNumber, int i, String baseEntityId, String name) {
        // Lookup key "entity#field"; the Excel columns are "<field>name" and "<field>number",
        // matching headers like "warehouse.name" once loadXLSXFile removes dots.
        String markKey = baseEntityId + "#" + name;
        String nameField = groupField.get(i).concat("name");
        String numberField = groupField.get(i).concat("number");
        List<String> fields = tableAndNameNumber.get(markKey);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(nameField);
            fields.add(numberField);
            tableAndNameNumber.put(markKey, fields);
        } else {
            fields.add(nameField);
            fields.add(numberField);
        }
    }

    /**
     * 加载excel中的数据
     *
     * @param fileUrl 文件地址
     */
    private void loadXLSXFile(String fileUrl) throws IOException {

        // Opens the uploaded file through the attachment file service.
        InputStream inStream = null;
        Map<String, Integer> cellIndex = new HashMap<>(16);
        try {
            Date curDate = TimeServiceHelper.now();
            // 得到文件的路径，读取文件
            FileService service = FileServiceFactory.getAttachmentFileService();
            inStream = service.getInputStream(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile读取文件-耗时："+time);
            CalImportSheetHandler sheetHandler = new CalImportSheetHandler();
            try (TraceSpan span = Tracer.create(getClass().getName(), "loadXLSXFile");) {
                ExcelReader reader= new ExcelReader();
                reader.read(inStream, sheetHandler);
            }
            curDate = new Date();
             time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile解析-耗时："+time);

            // Row 2 holds field keys; data rows start at index 4.
            Map<Integer,Map<Integer,String>> rowsMap = sheetHandler.getRows();
            // 获取字段名
            Map<Integer,String> colIndexFieldNameMap = rowsMap.get(2);

            if (colIndexFieldNameMap == null) {
                return;
            }
            // 字段名-列Index
            for (Map.Entry<Integer,String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
                // 去掉字段名中的点
                cellIndex.put(colIndexFieldNameEntry.getValue().replace(".",""), colIndexFieldNameEntry.getKey());
            }

            // 0索引，所以减1
            int lastRowIndex = rowsMap.size() - 1;
            StringBuilder msg = new StringBuilder();
            int lastColIndex = colIndexFieldNameMap.size();
            // Without a gather map there is nothing to match and the import ends silently.
            HashMap gatherMap = (HashMap) SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
            if (gatherMap == null) {
                return;
            }
            try (TraceSpan span = Tracer.create(getClass().getName(), "updateViewValue");) {
                // 开始初始化
                getModel().beginInit();

                // Precision and the outsourced flag are read once for the whole file.
                String ominTypeStr = getPageCache().get(ISOMINBILLTYPE);
                boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
                int precision = Integer.parseInt(getPageCache().get(AMT_PRECISION));
                // 循环读取每一行记录，从索引为4的行开始
                for (int k = 4; k <= lastRowIndex; k++) {
                    // Each row is padded to the header width with empty strings so positions line
                    // up with cellIndex.
                    List<String> valueList = new ArrayList<>(16);
                    if (lastRowIndex > 0) {
                        Map<Integer,String> curRow = rowsMap.get(k);
                        // 循环读取单行数据
                        for (int i = 0; i < lastColIndex; i++) {
                            String curRowColValue = curRow.get(i);
                            if (curRowColValue != null && !curRowColValue.equals("")) {
                                valueList.add(curRowColValue);
                            } else {
                                valueList.add("");
                            }
                        }
                        String[] traceContainer = new String[1];
                        // 构建导入数据的维度和核算维度汇总key
                        String gatherKey = buildExcelFiledKey(cellIndex, valueList, traceContainer);
                        // Matching rows are written; unmatched ones are collected into one message
                        // with their 1-based row number and the import continues.
                        if (gatherMap.get(gatherKey) != null) {
                            // 处理加载数值
                            verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList, isOminBillType, precision);
                        } else {
                            String content = String.format(ResManager.loadKDString("第%1$s行导入数据不匹配，不能导入。", "CalculateInCostPlugin_34", "fi-cal-formplugin", new Object[0]), (k + 1));
                            msg.append(content).append("\r\n");
                            WriteLogHelper.writeInfoLog(logger, "CalculateInCostPlugin import match map : {}", gatherMap.keySet());
                            WriteLogHelper.writeInfoLog(logger, "CalculateInCostPlugin import match error : key : " + traceContainer[0] + " value : " + gatherKey);
                        }
                    }
                }
                getModel().endInit();
                if (msg.length() > 0) {
                    this.getView().showMessage(msg.toString());
                }
            }
        } catch (KDBizException e) {
            // Business errors from a row, such as a quantity mismatch, abort the import with their
            // own message.
            throw e;
        } catch (Exception e) {
            // Other failures become a generic read error.
            logger.error(this.getClass().getName() + "文件读取错误", e);
            throw new KDBizException(ResManager.loadKDString("文件读取错误", "CalculateInCostPlugin_14", "fi-cal-formplugin", new Object[0]));
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList, boolean isOminBillType, int precision){

        // Row found through the gather map.
        int rowIndex = (int)gatherMap.get(gatherKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(rowIndex);
        BigDecimal qty = row.getBigDecimal(BASEQTY);
        // Quantities must match exactly by value: 5 and 5.00 match, 5 and 5.01 do not.
        if(qty.compareTo(this.getRowCostAmt(BASEQTY,cellIndex,valueList,k))!=0){
            String content = String.format(ResManager.loadKDString("第%1$s行导入数据基本数量不匹配，不能导入。",
                    "CalculateInCostPlugin_35", "fi-cal-formplugin", new Object[0]),k+1);
            throw new KDBizException(content);
        }
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        // 不启用要素，导入实际成本
        BigDecimal actualCost = (BigDecimal)this.getModel().getValue(ACTUALCOST,rowIndex);
        // Non-detail: the imported actual cost replaces the row total and material cost absorbs
        // the change as actual minus fee minus process cost.
        if (!isCostRecordDetail) {
            BigDecimal newActCost = this.importEntryCost(ACTUALCOST, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
            BigDecimal fee = (BigDecimal)this.getModel().getValue(FEE,rowIndex);
            BigDecimal processCost = (BigDecimal)this.getModel().getValue(PROCESSCOST,rowIndex);
            // 实际成本 - 加工费 - 手续费
            BigDecimal newMatCost = newActCost.subtract(fee).subtract(processCost);
            //重新计算单位材料成本 = 材料成本/基本数量
            BigDecimal unitMCost = calUnitCostByAct(qty, newMatCost);
            this.getModel().setValue(UNITMATERIALCOST,unitMCost,rowIndex);
            this.getModel().setValue(MATERIALCOST,newMatCost,rowIndex);
            this.getView().updateView(UNITMATERIALCOST,rowIndex);
            this.getView().updateView(MATERIALCOST,rowIndex);
        } else {
            DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

            for (DynamicObject costSubElement : costSubElements) {
                DynamicObject costSubElementInfo = costSubElement.getDynamicObject("fbasedataid");
                // Sub-element numbers are lowercased to match the Excel header keys.
                String subEleNum = costSubElementInfo.getString("number").toLowerCase();
                // Only elements with both cost and unit-cost columns in the file are imported;
                // e.g. actual 100 with an element cost of 40 re-imported as 55 gives 115.
                if (cellIndex.containsKey(subEleNum + "_cost") && cellIndex.containsKey(subEleNum + "_unitcost")) {
                    BigDecimal subEleCost = (BigDecimal)this.getModel().getValue(subEleNum + "_cost", rowIndex);
                    actualCost = actualCost.subtract(subEleCost);
                    BigDecimal newSubEleCost = this.importEntryCost(subEleNum, cellIndex, valueList, k, qty, rowIndex, Boolean.TRUE, precision);
                    actualCost = actualCost.add(newSubEleCost);
                }
            }
            // Unit actual cost is recomputed from the new total.
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
            this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
        }

    }

    private BigDecimal importEntryCost(String fieldName, Map cellIndex, List xssfRowValue, int k, BigDecimal qty,int index,boolean isCostRecordDetail,int precision){

        // Detail imports use "<name>_cost" and "<name>_unitcost", otherwise the field name and
        // "unit" + name, e.g. "actualcost" and "unitactualcost".
        String costFieldName = isCostRecordDetail?(fieldName + "_cost"):fieldName;
        BigDecimal cost = this.getRowCostAmt(costFieldName,cellIndex,xssfRowValue,k);
        // Cost and quantity must not have opposite signs; e.g. qty -2 with cost 10 is rejected,
        // while a zero on either side passes.
        if(cost.multiply(qty).compareTo(BigDecimal.ZERO)<0){
            String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，请保证数量与实际成本正负方向一致。",
                    "CalculateInCostPlugin_36", "fi-cal-formplugin", new Object[0]),k+1);
            throw new KDBizException(content);
        }
        String unitCostFieldName = isCostRecordDetail?(fieldName + "_unitcost"):("unit"+fieldName);
        BigDecimal unitCost;
        // A zero cost means the unit-cost column is used instead and must not be negative; e.g.
        // qty 4, unit 2.555 and precision 2 give cost 10.22.
        if(cost.compareTo(BigDecimal.ZERO)==0) {
            unitCost = this.getRowCostAmt(unitCostFieldName, cellIndex, xssfRowValue, k);
            if (unitCost.compareTo(BigDecimal.ZERO) < 0) {
                String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，单位实际成本必须大于等于0。",
                        "CalculateInCostPlugin_37", "fi-cal-formplugin", new Object[0]),k+1);
                throw new KDBizException(content);
            }
            // 实际成本 = 单位实际成本 * 数量
            cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
        }
        else{
            // Otherwise the imported cost is rounded and the unit cost derived from it.
            cost = cost.setScale(precision, RoundingMode.HALF_UP);
            unitCost = SubEntityUtil.calUnitCostByAct(qty,cost);
        }

        this.getModel().setValue(unitCostFieldName,unitCost,index);
        this.getModel().setValue(costFieldName,cost,index);

        this.getView().updateView(unitCostFieldName,index);
        this.getView().updateView(costFieldName,index);
        // 返回实际成本
        return cost;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // ispresent defaults are set first, then organization and account (which also set
        // currency, sub-elements and period), then group-by items, then common filters.
        this.initUIData();
        this.initCalorgAndCostAccount();
        this.initGroupCol();
        this.setCommonFs();
        Container top = (Container)this.getControl("filterpanel");
        top.setCollapse(Boolean.FALSE);
    }

    // 多选物料时清空并锁定“物料至”，只选一个时带入该物料
    private void materialFromChange() {

        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        final int size = materialFrom.size();
        this.getModel().beginInit();
        // Several materials clear and lock materialto; exactly one is copied into it; none clears
        // it and unlocks.
        if (size > 1) {
            this.getModel().setValue("materialto", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                final DynamicObject dynamicObject = materialFrom.get(0);
                final Object pkValue = dynamicObject.getDynamicObject("fbasedataid").getPkValue();
                this.getModel().setValue("materialto", pkValue);
            } else {
                this.getModel().setValue("materialto", null);
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"materialto"});

        }
        this.getModel().endInit();
        this.getView().updateView("materialto");
    }

    private void periodChange() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (info == null) {
            return;
        }

        // Compares the account's current period with the selected one.
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if(period!=null){
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            int  periodNumBefore = year*100+number;
            int periodNumAfter = getAfterPeriod(periodNumBefore);
            // Calculation buttons are disabled for a period before the account's current one, e.g.
            // period 6 when the current is period 7 of the same year.
            if(periodNumAfter<periodNumBefore){
                this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
            }
            else{
                getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
                getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
            }
        }
        int yearNum =  entity.getInt("year");
        int periodNum = entity.getInt("periodnum");
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        // Resolves the selected year and period under the policy's period type; an unknown pair
        // leaves start and end empty.
        DynamicObject value =  PeriodHelper.getPeriodByNumber(yearNum,periodNum,null,policyInfo.getDynamicObject("periodtype").getLong("id"));
        this.getModel().beginInit();
        this.getModel().setValue("starttime",null);
        this.getModel().setValue("endtime",null);
        if(value!=null){
            this.getModel().setValue("starttime",value.getDate("beginDate"));
            this.getModel().setValue("endtime",value.getDate("enddate"));
        }
        this.getModel().endInit();
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");
    }

    private void changeYearPeriod() {
        // Fills currency, year, period and dates from the account's current period.
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        this.getModel().setValue("currency",null);
        if (info == null) {
            // 设置会计期间为空
            this.costAcountChangePeroid();
            return;
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
        this.getModel().setValue("currency",coll.get(0).get("currency"));

        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));

        // Without a current period the period fields are cleared.
        if(period == null){
            this.costAcountChangePeroid();
            return;
        }

        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        Date startTime = period.getDate("begindate");
        Date endTime = period.getDate("enddate");

        this.getModel().beginInit();
        this.getModel().setValue("year",year);
        this.getModel().setValue("periodnum",number);
        this.getModel().setValue("starttime",startTime);
        this.getModel().setValue("endtime",endTime);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");

        int periodNumBefore = year*100+number;
        // Same button rule as periodChange.
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        if(periodNumAfter<periodNumBefore){
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
        }
        else{
            getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
            getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
        }
        this.getModel().endInit();
    }

    private void costAccountChange() {
        // Switching account refreshes sub-elements, currency and the current period.
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        this.getModel().setValue("currency",null);
        if(info == null){
            // 设置会计期间为空
            this.costAcountChangePeroid();
            return;
        }
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        // Without cost-element detail the sub-element selection is cleared and hidden.
        if(isCostRecordDetail == false) {
            // 不启用成本要素，成本项目不显示
            this.getModel().setValue(COSTSUBELEMENT,null);
            this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
            // 启用成本要素，显示已启用的成本要素信息
            Set<Long> enableSubElement = CostElementHelper.getEnableSubElement();
            int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
            // Otherwise all enabled sub-elements are preselected when within the configured
            // maximum; above it the selection stays empty so the user must choose.
            if(enableSubElement.size() <= costSubElementMaxSize) {
                this.getModel().setValue(COSTSUBELEMENT, enableSubElement.toArray());
            } else {
                this.getModel().setValue(COSTSUBELEMENT, null);
            }
            this.getView().updateView(COSTSUBELEMENT);
        }

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
        this.getModel().setValue("currency",coll.get(0).get("currency"));
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if(period == null){
            this.costAcountChangePeroid();
            return;
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        Date startTime = period.getDate("begindate");
        Date endTime = period.getDate("enddate");
        this.getModel().beginInit();
        this.getModel().setValue("year",year);
        this.getModel().setValue("periodnum",number);
        this.getModel().setValue("starttime",startTime);
        this.getModel().setValue("endtime",endTime);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");

        int periodNumBefore = year*100+number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        if(periodNumAfter<periodNumBefore){
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
        }
        else{
            getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
            getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
        }
        this.getModel().endInit();
    }

    private void costAcountChangePeroid(){
        // Clears year, period and dates inside init so no change events fire.
        this.getModel().beginInit();
        // 获取不到会计期间，清空相关信息
        this.getModel().setValue("year",null);
        this.getModel().setValue("periodnum",null);
        this.getModel().setValue("starttime",null);
        this.getModel().setValue("endtime",null);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");
        this.getModel().endInit();
    }

    // 业务方向为出库时，ispresent 可编辑且默认为是，否则不可编辑且为否
    private void bizTypeChange() {
        // Nothing happens when no business direction is set.
        Object value = this.getModel().getValue(BIZTYPE);
        if(value == null)
            return;
        Object biztypeStr = value.toString();
        this.getModel().beginInit();
        // "OUT" enables ispresent and ticks it; any other value disables and clears it.
        if(biztypeStr.equals("OUT")){
            this.getView().setEnable(Boolean.TRUE, new String[]{"ispresent"});
            this.getModel().setValue("ispresent",true);
        }
        else{
            this.getView().setEnable(Boolean.FALSE, new String[]{"ispresent"});
            this.getModel().setValue("ispresent",false);
        }
        this.getView().updateView("ispresent");
        this.getModel().endInit();
    }

    private void initUIData() {
        // New forms start with ispresent cleared and locked.
        this.getModel().setValue("ispresent", false);
        this.getView().setEnable(Boolean.FALSE, new String[]{"ispresent"});

    }

    private void initCalorgAndCostAccount(){

        // Default costing organization for the user's current organization.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), Long.valueOf(userOrgId),"cal_in_calculate");

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 先判断是否有从平行单据带过来的参数
        if(params.get("cus_costaccount")!=null&&params.get("cus_orgid")!=null){
            // Parameters from a linked form take priority; both organization and account must be
            // present.
            this.getModel().setValue(CALORG, Long.valueOf(params.get("cus_orgid").toString()));
            this.getModel().setValue(COSTACCOUNT, Long.valueOf(params.get("cus_costaccount").toString()));
            costAccountChange();
            Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
            if(costAccountVal!=null){
                DynamicObject costAccount = (DynamicObject)costAccountVal;
                String policyID = costAccount.getString("calpolicy.id");
                DynamicObject obj =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
                DynamicObject currency = obj.getDynamicObject("currency");
                loadHeadData(currency);
                // Amount precision is stored whenever an account ends up selected, so cost edits
                // work before the first query.
                getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
            }
        }
        else if (calOrgId != null && calOrgId != 0) {
            // Otherwise the user's default organization and its default account are used.
            this.getModel().setValue(CALORG, calOrgId);
            this.getModel().setValue("mainorgfilter", calOrgId);
            Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
            if(costAccountid!=null){
                this.getModel().setValue(COSTACCOUNT, costAccountid);
                costAccountChange();
            }
            Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
            if(costAccountVal!=null){
                DynamicObject costAccount = (DynamicObject)costAccountVal;
                String policyID = costAccount.getString("calpolicy.id");
                DynamicObject obj =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
                DynamicObject currency = obj.getDynamicObject("currency");
                loadHeadData(currency);
                getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
            }
        }
    }

    private void beforeOKcheck() {

        Object calOrg = this.getModel().getValue(CALORG);
        Object costaccount = this.getModel().getValue(COSTACCOUNT);
        Object year = this.getModel().getValue("year");
        Object number = this.getModel().getValue("periodnum");
        this.getModel().getValue("starttime");
        this.getModel().getValue("endtime");
        Object biztype = this.getModel().getValue(BIZTYPE);

        Object batchqty = this.getModel().getValue("batchqty");

        if(calOrg == null){
            throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "CalculateInCostPlugin_21", "fi-cal-formplugin", new Object[0]));
        }
        if(costaccount == null){
            throw new KDBizException(ResManager.loadKDString("请输入“成本账簿”。", "CalculateInCostPlugin_22", "fi-cal-formplugin", new Object[0]));
        }
        if(year == null){
            throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "CalculateInCostPlugin_23", "fi-cal-formplugin", new Object[0]));
        }
        if(number == null){
            throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "CalculateInCostPlugin_24", "fi-cal-formplugin", new Object[0]));
        }
        if(biztype == null){
            throw new KDBizException(ResManager.loadKDString("请输入业务方向。", "CalculateInCostPlugin_27", "fi-cal-formplugin", new Object[0]));
        }
        // Batch quantity must be set and non-zero.
        if(batchqty == null || (Integer)batchqty == 0)
            throw new KDBizException(ResManager.loadKDString("“分批数量” 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin", new Object[0]));
    }

	/**
	 * 获取用于查询的FILTER
	 *
	 * @return QFilter
	 */
	private QFilter buildFilter() {
		// Builds the query for inbound cost records of the selected account and period.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject calOrg = dataEntity.getDynamicObject(CALORG);
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		DynamicObjectCollection bdBizType = dataEntity.getDynamicObjectCollection(BDBIZTYPE);
		DynamicObjectCollection invScheme = dataEntity.getDynamicObjectCollection(INVSCHEME);
		DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtypefilter");
		DynamicObjectCollection billType = dataEntity.getDynamicObjectCollection(BILLTYPE);
		DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatusfilter");
		DynamicObjectCollection ownerfilter = dataEntity.getDynamicObjectCollection("ownerfilter");
		DynamicObjectCollection storageorgunitfilter = dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
		DynamicObjectCollection warehouse = dataEntity.getDynamicObjectCollection(WAREHOUSE);
		DynamicObjectCollection locationfilter = dataEntity.getDynamicObjectCollection("locationfilter");
		DynamicObjectCollection projectfilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection tracknumberfilter = dataEntity.getDynamicObjectCollection("tracknumberfilter");
		DynamicObjectCollection configuredcodefilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
		DynamicObjectCollection adminorgfilter = dataEntity.getDynamicObjectCollection("adminorgfilter");
		DynamicObjectCollection ecostcenterfilter = dataEntity.getDynamicObjectCollection("ecostcenterfilter");
		Date starttime = dataEntity.getDate("starttime");
		Date endtime = dataEntity.getDate("endtime");
		String biztype = dataEntity.getString(BIZTYPE);
		String lotfilter = dataEntity.getString("lotfilter");
		boolean isLessPrice = dataEntity.getBoolean("islessprice");
		boolean isPresent = dataEntity.getBoolean("ispresent");

		// Base restriction: organization, account and book date inside the period.
		QFilter filter = getBaseFilter(calOrg.getLong("id"), costAccountInfo.getLong("id"), starttime, endtime);

		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIOD_NUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null,
				policyInfo.getDynamicObject("periodtype").getLong("id"));
		// Year and period must resolve to a real period of the policy's period type.
		if (period == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有此期间，请检查期间设值是否合理。",
							"ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		filter.and("period", "=", period.get("id"));
		// Only records whose isinitbill is '0' are kept.
		filter.and("isinitbill", "=", '0');

		// Each multi-select filter narrows the query only when it has values.
		if (!bdBizType.isEmpty()) {
			filter.and("biztype", "in", getMulDataPK(bdBizType));
		}
		if (!invScheme.isEmpty()) {
			filter.and("invscheme", "in", getMulDataPK(invScheme));
		}
		// The lot filter is a comma-separated list of lot texts.
		if (StringUtils.isNotBlank(lotfilter)) {
			filter.and(new QFilter("entry.lot", "in", lotfilter.split(",")));
		}
		if (storageorgunitfilter.size() > 0) {
			Set pkSet = getMulDataPK(storageorgunitfilter);
			filter.and(new QFilter("storageorgunit", "in", pkSet));
		}

		if (invType.size() > 0) {
			Set pkSet = getMulDataPK(invType);
			filter.and(new QFilter("entry.invtype", "in", pkSet));
		}

		if (invstatus.size() > 0) {
			Set pkSet = getMulDataPK(invstatus);
			filter.and(new QFilter("entry.invstatus", "in", pkSet));
		}
		if (ownerfilter.size() > 0) {
			Set pkSet = getMulDataPK(ownerfilter);
			filter.and(new QFilter("entry.owner", "in", pkSet));
		}
		if (warehouse.size() > 0) {
			Set pkSet = getMulDataPK(warehouse);
			filter.and(new QFilter("entry.warehouse", "in", pkSet));
		}
		if (projectfilter.size() > 0) {
			Set projectSet = getMulDataPK(projectfilter);
			filter.and(new QFilter("entry.project", "in", projectSet));
		}

		if (tracknumberfilter.size() > 0) {
			Set tracknumberSet = getMulDataPK(tracknumberfilter);
			filter.and(new QFilter("entry.tracknumber", "in", tracknumberSet));
		}

		if (configuredcodefilter.size() > 0) {
			Set configuredcodeSet = getMulDataPK(configuredcodefilter);
			filter.and(new QFilter("entry.configuredcode", "in", configuredcodeSet));
		}

		if (adminorgfilter.size() > 0) {
			Set adminorgSet = getMulDataPK(adminorgfilter);
			filter.and(new QFilter("adminorg", "in", adminorgSet));
		}

		if (ecostcenterfilter.size() > 0) {
			Set ecostcenterSet = getMulDataPK(ecostcenterfilter);
			filter.and(new QFilter("entry.ecostcenter", "in", ecostcenterSet));
		}
		if (locationfilter.size() > 0) {
			Set pkSet = getMulDataPK(locationfilter);
			filter.and(new QFilter("entry.location", "in", pkSet));
		}
		// "Less price" keeps only entries with unit actual cost at or below zero.
		if(isLessPrice){
			filter.and(new QFilter("entry.unitactualcost","<=",0));
		}
		// Unless ispresent is ticked, only entries whose ispresent is '0' are kept.
		if(!isPresent){
			filter.and(new QFilter("entry.ispresent","=",'0'));
		}
		// Business direction "NULL" means no restriction.
		if (!"NULL".equals(biztype)) {
			filter.and(new QFilter("calbilltype", "=", biztype));
		}

		DynamicObjectCollection materialFrom = this.getModel().getDataEntity()
				.getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject("materialto");
		String matProp = "entry.material";
		// Material range from the materialfrom list and materialto.
		QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);

		if(billType.size()>0){
			Set pkSet = getMulDataPK(billType);
			filter.and(new QFilter("billtype", "in", pkSet));
		}

		// Records of the purbiztype, outsplitebiztype and ominbiztype entities count only with
		// issplitcreate '0'; records of any other entity count regardless, e.g. a purbiztype
		// record with issplitcreate '1' is excluded.
		String [] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
		QFilter purInQ = new QFilter("bizentityobject","in",purBitype);
		purInQ.and("issplitcreate","=",'0');
		String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		QFilter saleOutQ = new QFilter("bizentityobject","in",CostRecordQFilterHelper.getBiztype("outsplitebiztype"));
		saleOutQ.and("issplitcreate","=",'0');
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter omInQ = new QFilter("bizentityobject", "in", omBitype);
		omInQ.and("issplitcreate","=",'0');
		Object[] allBizType = org.apache.commons.lang.ArrayUtils.addAll(purBitype,outSpliteBiztype);
		allBizType = org.apache.commons.lang.ArrayUtils.addAll(allBizType,omBitype);
		QFilter otherQ = new QFilter("bizentityobject","not in",allBizType);
		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));
		filter.and("isvoucher","=",'0');//未生成凭证的

		//单据分录业务类型过滤
		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());

		// Excludes the MOVE_ADD_AVERAGE, FIN_FOUT and STANDARDCOST accounting types, accounts with
		// standard cost, configured business types, inventory types and schemes not forwarding
		// amounts, charge-off records and zero-cost schemes.
		filter.and("entry.accounttype", "<>", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.FIN_FOUT.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount.enablestandardcost", "=", false);
		filter.and("biztype","not in",CommonSettingHelper.getNotUpdBalBizType());
		filter.and("entry.invtype.isforwardamount","=",true);
		filter.and("invscheme.isforwardamount","=",true);
		filter.and("ischargeoffed","=",false);
		filter.and("ischargeoff","=",false);
		filter.and("invscheme.zerocost","=",false);

		// The common filter grid is applied last, against cal_costrecord_subentity.
		QFilter dynamicFilter =  getFilter("cal_costrecord_subentity","commonfs");
		if(dynamicFilter!=null){
			filter.and(dynamicFilter);
		}
		return filter;
	}

	protected QFilter getFilter(String billType,String filterGirdName) {
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。", "FeeShareQueryPlugin_0",
					"fi-cal-formplugin", new Object[0]));
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);

		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
		// Converts the grid's condition into a QFilter for the given entity; the user service lets
		// user-related conditions be resolved.
		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		UserService userService = new UserService();
		filterBuilder.setUserService(userService);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

	private QFilter getBaseFilter(long orgID, long costAccountID, Date starttime, Date endtime) {
		QFilter filter = new QFilter("calorg", "=", orgID);
		filter.and(new QFilter("costaccount", "=", costAccountID));
		filter.and(new QFilter("bookdate", ">=", starttime));
		filter.and(new QFilter("bookdate", "<=", endtime));
		return filter;
	}

	/**
	 * 获取基础资料模型集合的主键 集合
	 *
	 * @param mulColls
	 * @return
	 */
	private Set getMulDataPK(DynamicObjectCollection mulColls) {
		// Multi-select basedata rows hold the chosen record under fbasedataid; the set collapses
		// duplicates.
		Set pkSet = new HashSet(16);
		for (int i = 0, size = mulColls.size(); i < size; i++) {
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

	// 设置各F7字段的选择过滤
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Restricts each F7 list according to the related header values.
		String sourceID = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (COSTACCOUNT.equals(sourceID)) {// 核算体系
			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			if (calOrg == null) {
				throw new KDBizException(
						ResManager.loadKDString("请输入核算组织。", "CalculateInCostPlugin_28",
								"fi-cal-formplugin", new Object[0]));
			}
            // Only enabled accounts of the organization that have finished initialization are
            // offered; with none, the filter is id = -1.
            Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
			QFilter qf = new QFilter("id", "=", -1l);
			if (endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()) {
				qf = new QFilter("id", "in", endInitCostAccountIds);
				qf.and("enable", "=", "1");
			}

			showParameter.getListFilterParameter().setFilter(qf);

		} else if (LOCATUINFILTER.equals(sourceID)) {// 货位
			DynamicObjectCollection warehouses = this.getModel().getDataEntity()
					.getDynamicObjectCollection(WAREHOUSE);
			// The list starts with one constant id, and the locations of each selected warehouse
			// are added to it.
			List<Long> ids = new ArrayList<Long>();
			ids.add(688888L);
			if (warehouses != null && warehouses.size() > 0) {
				for (DynamicObject warehs : warehouses) {
					DynamicObjectCollection locationCol = warehs.getDynamicObject("fbasedataid")
							.getDynamicObjectCollection("entryentity");
					List<Long> tid = getLoactionIds(locationCol); // 过滤 仓库，货位
					ids.addAll(tid);
				}
			}
			QFilter qf = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (WAREHOUSE.equals(sourceID)) {
			// Warehouses are limited to those of the selected storage organizations; organization
			// scoping is turned off and existing list filters are replaced.
			DynamicObjectCollection storageOrgs = this.getModel().getDataEntity()
					.getDynamicObjectCollection(STORAGEORGUNITFILTER);
			List<Long> ids = new ArrayList<Long>();
			ids.add(688888L);
			if (storageOrgs != null && storageOrgs.size() > 0) {
				for (DynamicObject org : storageOrgs) {
					String orgNumber = org.getDynamicObject("fbasedataid").getString("number");
					Long[] tid = SCMHelper.getAllWarehouseIDs(orgNumber);
					if (tid != null && tid.length > 0) {
						for (Long id : tid) {
							ids.add(id);
						}
					}
				}
			}
			QFilter qf = new QFilter("id", "in", ids);
			showParameter.setUseOrgId(0L);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();

			qFilters.add(qf);
		} else if (STORAGEORGUNITFILTER.equals(sourceID)) {
			// Storage organizations are those belonging to the costing organization; with no
			// organization the list is empty.
			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			List<Long> storageOrgIdList = new ArrayList<Long>();

			if (null != calOrg) {
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			QFilter qf = new QFilter("id", "in", storageOrgIdList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (CALORG.equals(sourceID)) {
			// Costing organizations are limited to those the user holds a given permission on; a
			// null list leaves the F7 unrestricted.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_calculate",
					"47150e89000000ac");
			if (calorgList != null) {
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if (OWNERFILTER.equals(sourceID)) {
			// Owners come from the account's accounting system; without an account the filter is
			// id = -1.
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
			QFilter q = new QFilter("id", "=", -1L);
			if (costAccount != null) {
				q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
			}
			((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
		} else if (BILLTYPE.equals(sourceID)) {
			// Bill types come from the configured match list.
			List<Long> numList = CostRecordQFilterHelper.getMatchBilltype("billtypematch");
			QFilter qf = new QFilter("id", "in", numList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (BDBIZTYPE.equals(sourceID)) {
			// Business types allowed by the parameters of every selected bill type, plus each
			// default; a bill type without a default adds id 0.
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<Long> bizTypeIds = new HashSet<>();
			for (Object o : pkSet) {
				Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
				for (JSONObject value : bizTypeMap.values()) {
					Map map = value.toJavaObject(Map.class);
					Set<Long> biztypeids = map.get("biztypeids") == null ? new HashSet<>() : (Set<Long>) map.get("biztypeids");
					long defaultbiztypeid = map.get("defaultbiztypeid") == null ?  0l : Long.parseLong((String) map.get("defaultbiztypeid"));
					bizTypeIds.addAll(biztypeids);
					bizTypeIds.add(defaultbiztypeid);
				}
			}
			QFilter qFilter = new QFilter("id", "in", bizTypeIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if(INVSCHEME.equals(sourceID)){
			// Inventory schemes: enabled, for the selected bill types' forms, and, when business
			// types are chosen, having one of them.
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<String> bizTypeNumber = getBizTypeBybillType(pkSet);
			DynamicObjectCollection bizType = this.getModel().getDataEntity().getDynamicObjectCollection(BDBIZTYPE);
			QFilter qFilter = new QFilter("enable","=",Boolean.TRUE);
			if(!bizTypeNumber.isEmpty()){
				qFilter.and("billform","in",bizTypeNumber);
			}
			Set bizTypIdSet = getMulDataPK(bizType);
			if(!bizTypIdSet.isEmpty()){
				qFilter.and("bitypeentry.biztype","in",bizTypIdSet);
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}else if(MATERIALFROM.equals(sourceID) || "materialto".equals(sourceID)){
			// Material F7s use the shared report material filtering.
			ReportF7Helper.beforeF7Select4Material(event);
		}
	}

	private Set<String> getBizTypeBybillType(Set<Object> pkSet) {
		// Form numbers of the given bill types.
		DynamicObjectCollection biztypeCollect = QueryServiceHelper.query("bos_billtype",
				"billformid.number", new QFilter("id", "in", pkSet).toArray());
		Set<String> bizTypeNumber = new HashSet<>();
		for(DynamicObject dynamic : biztypeCollect){
			String number = dynamic.getString("billformid.number");
			bizTypeNumber.add(number);
		}
		return bizTypeNumber;
	}

    /**
     * 读取单据类型参数中配置的可用业务类型及默认业务类型
     *
     * @param billTypeId 单据类型
     */
    public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        // Reads the bill type's parameter JSON and returns, per bill type, the enabled business
        // type ids and the default id when still enabled.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=").append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            if (!StringUtils.isEmpty(fdata)) {
                Map<String, Object> map = JSON.parseObject(fdata, Map.class);
                // A parameter without "entryentity" yields an empty object and stops reading.
                if (map.get("entryentity") == null) {
                    result.put(billTypeId, new JSONObject());
                    return result;
                }
                JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
                if (map != null && arrays != null && arrays.size() > 0) {
                    JSONObject rs = new JSONObject();
                    JSONArray bizTypes = new JSONArray();
                    for (Object obj : arrays) {
                        JSONObject data = JSONObject.parseObject(obj.toString());
                        // A row flagged as default supplies the default id; rows with a zero or
                        // missing id are ignored.
                        if ("true".equals(data.getString("isdefault"))) {
                            rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
                        }
                        if (!(data.getLong("biztypenumber_id") == null || data.getLong("biztypenumber_id") == 0)) {
                            bizTypes.add(data.getLong("biztypenumber_id"));
                        }

                    }
                    if (bizTypes.size() > 0) {

                        // Only enabled business types are kept; the default is dropped when it is
                        // not among them or when none are enabled.
                        Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                                new QFilter[]{
                                        new QFilter("enable", "=", '1'),
                                        new QFilter("id", "in", bizTypes)
                                });
                        if (bts != null && bts.size() > 0) {
                            Set<Long> ids = new HashSet<>(bts.size());
                            for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
                                ids.add(Long.parseLong(m.getKey().toString()));
                            }
                            rs.put("biztypeids", ids);
                            if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid")) && !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
                                rs.remove("defaultbiztypeid");
                            }
                        } else {
                            rs.remove("defaultbiztypeid");
                        }
                    }
                    result.put(billTypeId, rs);
                }
            }
        }

        return result;
    }

    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        // Collects location ids from a warehouse's entry rows.
        List<Long> ids = new ArrayList<>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        } else {
            for (DynamicObject locDym : locationCol) {
                ids.add(locDym.getLong("location.id"));
            }
        }
        return ids;
    }

    /**
     * 导出Excel
     */
    private void exportExcel() {
        // 当前所选的成本账簿
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // 是否按成本子要素明细，决定使用的导出模板
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        String billFormId = "cal_costprocessinfo";
        // bos_importtemplate模板ID
        long templateId = isCostRecordDetail ? 1890644319325539328L : 1890643843850849280L;
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            // Nothing is downloaded when export returns no URL.
            String url = export(routeAppId, billFormId, templateId, isCostRecordDetail);
            if (StringUtils.isNotEmpty(url)) {
                // 下载导出文件
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            }
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 按模板导出当前分录数据，返回临时文件地址
     */
    public String export(String routeAppId, String formId, Long template, boolean isCostRecordDetail) throws IOException {
        // Streaming workbook keeping 50000 rows in memory, with compressed temporary files.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(Boolean.TRUE);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Writes the template header; a null format ends the export with no file.
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId,
                formId, template, null);
        if (format == null) {
            return null;
        }

        int rowIndex = 4;
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = groupColVal == null ? "" : (String) groupColVal;
        // 用户选择的导出列
        Set<String> chosenColList = new HashSet<>();
        // Columns are expanded as in getGatherFieldsNew, but ownertype is kept.
        boolean isGroup = false;
        if (!StringUtils.isEmpty(groupCol)) {
            String[] split = groupCol.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    // 分组方式包含核算维度时，按当前账簿添加分组及维度字段
                    if ("cal_group".equals(s)) {
                        String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
                        chosenColList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                        //等待最后添加
                        isGroup = true;
                    }
                    // 分组方式包含物料时，添加物料相关字段,再进行过滤逻辑
                    if ("cal_material".equals(s)) {
                        chosenColList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                    }

                    chosenColList.add(s);
                }
            }
            if (!chosenColList.isEmpty()) {
                // 移除不必要的字段
                removeUnnecessary(chosenColList);
                if (isGroup) {
                    chosenColList.add(CALRANGE);
                }
                chosenColList.remove("cal_group");
                chosenColList.remove("cal_material");
            }
        }
        // 获取当前页分录
        List<DynamicObject> pageDataList = (List<DynamicObject>) this.getModel().getEntryEntity("entryentity");
        // 导出数据list
        final List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());
        // 导出模板对应的实体模型
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costprocessinfo");
        // Each exported row gets a sequential entry id.
        int index = 0;
        // 转换数据
        for (DynamicObject rowData : pageDataList) {
            // comment标识
            String commentMark = null;
            // 特殊字段处理:辅助项，计算维度
            final TreeMap<String, Object> specialKeyColMap = new TreeMap<>();
            // 单行数据
            DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costprocessinfo");
            // 导出行的分录
            DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
            // 标识
            entry.set("id", index++);
            String curField = null;
            Object curValue = null;
            try {
                // Copies each group column into the export object, at header or entry level as the
                // template entity defines it.
                for (String chosenCol : chosenColList) {
                    curField = chosenCol;
                    IDataEntityProperty property = costRecordEntityType.findProperty(chosenCol);
                    boolean contains = rowData.getDataEntityType().getProperties().containsKey(chosenCol);
                    // A column missing from the template entity or from the grid stops the export
                    // with a message naming it.
                    if (property == null || !contains) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算成本记录或成本处理信息未扩展字段%1$s，导出失败。", "CalculateInCostPlugin_54", "fi-cal-formplugin", new Object[0]), chosenCol));
                        return null;
                    }
                    // 当前操作的字段值
                    curValue = rowData.get(chosenCol);
                    // 表头字段
                    if (!(property.getParent() instanceof EntryType)) {
                        // flex字段单独处理
                        if (property instanceof FlexProp) {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        } else if (property instanceof BasedataProp) {
                            DynamicObject baseDynamic = rowData.getDynamicObject(chosenCol);
                            exportRow.set(chosenCol, baseDynamic);
                        } else {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        }
                    } else {
                        // flex字段单独处理
                        if (property instanceof FlexProp) {
                            entry.set(chosenCol, rowData.get(chosenCol));
                            // assist特殊处理 comment
                            if ("assist".equals(chosenCol)) {
                                // Assist and calrange ids are collected by key; TreeMap order puts
                                // assist first, which buildExcelFiledKey relies on.
                                long assistId = rowData.get(chosenCol) == null ? 0 : ((DynamicObject) rowData.get(chosenCol)).getLong("id");
                                specialKeyColMap.put("assist", assistId);
                            }
                        } else if (property instanceof BasedataProp) {
                            // calrange特殊处理 comment
                            if (CALRANGE.equals(chosenCol)) {
                                long calRangeId = (rowData.getDynamicObject(chosenCol) == null ? 0 : ((DynamicObject) rowData.get(chosenCol)).getLong("id"));
                                specialKeyColMap.put(CALRANGE, calRangeId);
                            }
                            DynamicObject baseDynamic = rowData.getDynamicObject(chosenCol);
                            entry.set(chosenCol, baseDynamic);
                        } else {
                            entry.set(chosenCol, rowData.get(chosenCol));
                        }
                    }
                }
            } catch (Exception e) {
                // Any other copy failure is logged and ends the export with no file.
                logger.info("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                return null;
            }
            // 固定的数量及成本列
            entry.set("baseqty", rowData.get("baseqty"));
            entry.set("unitactualcost", rowData.getBigDecimal("unitactualcost"));
            entry.set("actualcost", rowData.getBigDecimal("actualcost"));
            // 按成本子要素填充单位成本及成本
            if (isCostRecordDetail) {
                DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    String subEleNum = info.getString("number");
                    // Sub-element columns are exported only if the template entity has both of
                    // them.
                    if (entry.containsProperty(subEleNum + "_cost")
                            && entry.containsProperty(subEleNum + "_unitcost")
                    ) {
                        entry.set(subEleNum + "_unitcost", rowData.getBigDecimal(subEleNum + "_unitcost"));
                        entry.set(subEleNum + "_cost", rowData.getBigDecimal(subEleNum + "_cost"));
                    }
                }
            }
            // 页面缓存中的扩展字段
            String extendFields = this.getPageCache().get("extendFields");
            // Extra columns from the last query are exported too; basedata values become a fresh
            // object carrying only number and name.
            if (extendFields != null) {
                List<String> extendFieldsList = (List<String>) SerializationUtils.fromJsonString(extendFields, ArrayList.class);
                for (String field : extendFieldsList) {
                    IDataEntityProperty property = costRecordEntityType.findProperty(field);
                    boolean contains = rowData.getDataEntityType().getProperties().containsKey(field);
                    if (property == null || !contains) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算成本记录或成本处理信息未扩展字段%1$s，导出失败。", "CalculateInCostPlugin_54", "fi-cal-formplugin", new Object[0]), field));
                        return null;
                    }
                    // 表头字段
                    if (!(property.getParent() instanceof EntryType)) {
                        if (property instanceof BasedataProp) {
                            BasedataProp prop = (BasedataProp) property;
                            String baseEntityId = prop.getBaseEntityId();
                            final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            DynamicObject baseDynamic = rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            exportRow.set(field, dynamicObject);
                        } else {
                            exportRow.set(field, rowData.get(field));
                        }
                    } else {
                        if (property instanceof BasedataProp) {
                            BasedataProp prop = (BasedataProp) property;
                            String baseEntityId = prop.getBaseEntityId();
                            final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            DynamicObject baseDynamic = rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            entry.set(field, dynamicObject);
                        } else {
                            entry.set(field, rowData.get(field));
                        }
                    }
                }
            }
            // 标记comment
            StringBuilder sb = new StringBuilder();
            // Comment text is each id followed by "_", e.g. assist 123 and calrange 456 give
            // "123_456_", parsed back by buildExcelFiledKey.
            for (Map.Entry<String, Object> specialEntry : specialKeyColMap.entrySet()) {
                sb.append(specialEntry.getValue()).append("_");
            }
            commentMark = sb.toString();
            exportRow.set("comment", commentMark);
            exportList.add(exportRow);
        }

        // 生成excel名称并写入数据
        String json = SerializationUtils.toJsonString(exportList);
        // A JSON round-trip turns the objects into the array form the flex helper writes into the
        // sheet.
        final JSONArray billArr = JSONArray.parseArray(json);
        LocalDate now = LocalDate.now();
        final DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        String content = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_38", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
        // The file name ends with month and day, not zero-padded.
        String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";
        try {
            // 处理辅助属性弹性域数据并写入工作表
            FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
        } catch (Throwable e) {
            throw e;
        }
        return writeFile(wb, fileName);
    }

    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";
        try {
            outStream = new ByteArrayOutputStream();
            // The workbook is written fully into memory before being saved to the temp file cache;
            // the number passed is the cache timeout.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
        return url;
    }

    private void doJob() {
        // Jobs for selected rows are dispatched only after doCheck passes.
        if (!doCheck()) {
            return;
        }
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();
        int[] indexs = this.getSelectIndexs("entryentity");
        for (int index : indexs) {
            selectEntryDycs.add(entityColl.get(index));
        }

        // With no selection the user is asked to select rows.
        if (selectEntryDycs.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请筛选计算数据。", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        dispatchByBatch(selectEntryDycs);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
    }

    private void doJobAll() {
        if (!doCheck()) {
            return;
        }
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        if (entityColl.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请筛选计算数据。", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        dispatchByBatch(entityColl);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
    }

    private boolean doCheck() {
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // An account without a current period has not finished initialization.
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if (period == null) {
            this.getView().showMessage(ResManager.loadKDString("该成本账簿未结束初始化。", "CalculateInCostPlugin_31", "fi-cal-formplugin", new Object[0]));
            return false;
        }

        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        int periodNumBefore = (year * 100) + number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        // Calculating a period before the account's current one is refused.
        if (periodNumAfter < periodNumBefore) {
            this.getView().showMessage(ResManager.loadKDString("不允许修改往期数据的成本。", "CalculateInCostPlugin_3", "fi-cal-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    private Map<String, Object> buildTaskParam(List<String> paramList) {
        // Everything a task needs from this page: row parameters, filter, flags, precision,
        // grouping, account, period dates as milliseconds and year × 100 + period.
        Map<String, Object> jobParams = new HashMap<>(16);
        jobParams.put("PARAMLIST", SerializationUtils.toJsonString(paramList));
        jobParams.put("QFILTER", this.getPageCache().get(QFILTER));
        jobParams.put("ISOMINBILLTYPE", this.getPageCache().get(ISOMINBILLTYPE));
        jobParams.put("AMT_PRECISION", this.getPageCache().get(AMT_PRECISION));
        jobParams.put("SUMTYPE", this.getPageCache().get("mulsumType"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        jobParams.put("COSTACCOUNT", costAccount.getLong("id"));
        jobParams.put("STARTTIME", ((Date) this.getModel().getValue("starttime")).getTime());
        jobParams.put("ENDTIME", ((Date) this.getModel().getValue("endtime")).getTime());
        int year = this.getModel().getValue("year") == null ? 0 : (int) this.getModel().getValue("year");
        int period = this.getModel().getValue("periodnum") == null ? 0 : (int) this.getModel().getValue("periodnum");
        jobParams.put("PAGE_YEARMONTH", (year * 100) + period);
        return jobParams;
    }

    /**
     * 按批次分发核算任务
     * @param entityColl
     */
    private void dispatchByBatch(DynamicObjectCollection entityColl) {
        // Rows are split into batches of batchqty; zero or less means a single batch.
        Integer batch = (Integer)getModel().getValue("batchqty");
        if(batch.intValue() <= 0) {
            batch = entityColl.size();
        }
        // E.g. 250 rows with batch 100 give 3 pages: rows 0–99, 100–199 and 200–249.
        int pages = entityColl.size() / batch;
        if (entityColl.size() % batch != 0) {
            pages++;
        }
        Set<Integer> curOpPages = new HashSet(pages);
        for (int i = 0; i < pages; i++)
            curOpPages.add(i + 1);
        // Page numbers are stored in the app cache under page id plus current milliseconds, and
        // each task receives this key.
        String curOpPageIdTimeKey = getView().getPageId();
        curOpPageIdTimeKey = curOpPageIdTimeKey + System.currentTimeMillis();
        IAppCache appCache = AppCache.get("cal");
        appCache.put(curOpPageIdTimeKey, curOpPages);
        List<String> taskIds = new ArrayList(16);
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {
            int pageStart = (pageIndex - 1) * batch;
            int pageEnd = pageIndex * batch - 1;
            if (pageEnd >= entityColl.size() - 1) {
                pageEnd = entityColl.size() - 1;
            }
            // 构建参数
            List<String> paramList = buildCalInStrParamsBatch(pageStart, pageEnd, entityColl, costSubElements);
            List<Object> matIds = new ArrayList<>(16);
            for (int index = pageStart; index <= pageEnd; index++) {
                DynamicObject entity = (DynamicObject) entityColl.get(index);
                matIds.add(entity.getDynamicObject("material").getPkValue());
            }

            Map<String, Object> jobParams = buildTaskParam(paramList);
            jobParams.put("MATIDS", matIds);
            jobParams.put("CUROPPAGEIDTIMEKEY", curOpPageIdTimeKey);
            jobParams.put("PAGEINDEX", Integer.valueOf(pageIndex));
            // Batch label such as "100-[2/3]".
            String batchStr = String.format("%s-[%s/%s]", new Object[]{batch, Integer.valueOf(pageIndex), Integer.valueOf(pages)});
            jobParams.put("BATCHSTR", batchStr);
            String taskId = dispatchTask(batchStr, jobParams, curOpPageIdTimeKey);
            taskIds.add(taskId);
        }
        // Task ids are kept for viewLog.
        getPageCache().put("taskIds", JSONObject.toJSONString(taskIds));
    }

    private Map<String, Object> getMatNumIdMap(DynamicObjectCollection entityColl) {
        // Maps material number to id for the grid's materials.
        Set<Object> matNums = new HashSet(16);
        for(int i = 0; i < entityColl.size(); ++i) {
            DynamicObject entity = (DynamicObject)entityColl.get(i);
            matNums.add(entity.getDynamicObject("material").getPkValue());
        }
        QFilter q = new QFilter("id", "in", matNums);
        Map<String, Object> matNumIdMap = new HashMap(16);
        DataSet matDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number", q.toArray(), (String)null);
        // The dataset is closed even when reading fails, with a close error added to the first one
        // as suppressed.
        Throwable primaryError = null;

        try {
            for(Row row : matDs) {
                matNumIdMap.put(row.getString("number"), row.get("id"));
            }
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (matDs != null) {
                if (primaryError != null) {
                    try {
                        matDs.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    matDs.close();
                }
            }

        }
        return matNumIdMap;
    }

    private String dispatchTask(String batchStr, Map<String, Object> jobParams, String curOpPageIdTimeKey) {
        DynamicObject costAccount =  (DynamicObject)getModel().getValue(COSTACCOUNT);
        // 总核算
        JobInfo job = new JobInfo();
        // One scheduled job per batch, named with the account number, name and batch label.
        String content = String.format(ResManager.loadKDString("入库汇总核算-成本账簿编码:%1$s,成本账簿名称:%2$s", "CalculateInCostPlugin_39", "fi-cal-formplugin", new Object[0]), costAccount.getString("number"), costAccount.getString("name"));
        String opName = content;
        job.setName((opName + "-") + batchStr);
        job.setTaskDefineId("2TEE7NSZK++W");
        // Job type comes from a database parameter, upper-cased; the job runs in the current
        // language.
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.CalculateInCostTask");
        job.setRunByLang(Lang.get());
        String taskid = JobClient.dispatch(job);
        return  taskid;
    }

    /**
     * 按当前年度和期间计算期间编号 eg:yyyyMM，未选成本账簿时返回传入值
     * @param periodNumBefore
     */
    private int getAfterPeriod(Integer periodNumBefore) {
        // Ignores its argument unless no account is selected; otherwise returns the header's year
        // × 100 + period, so period 7 ends in 07.
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
        if (info == null)
            return periodNumBefore;
        int yearNum = entity.getInt(YEAR);
        int  periodNum = entity.getInt("periodnum");
        int periodNumAfter = yearNum * 100 + periodNum;
        return periodNumAfter;
    }

    /**
     * 获取选中行
     * @param billType
     */
    protected int[] getSelectIndexs( String billType) {
        // Selected row indexes of the given entry grid.
        EntryGrid mainEntryGrid = (EntryGrid) this.getControl(billType);
        int[] indexs = mainEntryGrid.getSelectRows();
        return indexs;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Runs on each progress-bar tick; until a worker writes cacheId it only reports the stored
        // percentage.
        String cacheId = getPageCache().get("cacheId");
        String progress = getPageCache().get("progress");
        progress = StringUtils.isEmpty(progress) ? "15" : progress;
        int progressPercent = Integer.parseInt(progress);
        progressEvent.setProgress(progressPercent);
        if (!StringUtils.isEmpty(cacheId)) {
            ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
            bar.stop();
            // An error result stops the bar, shows the message and clears the entry.
            if(cacheId.contains(this.exPreStr)) {
                progressEvent.setProgress(100);
                getPageCache().put("progress", "100");
                this.getView().showErrorNotification(cacheId.replace(exPreStr,""));
                getPageCache().remove("cacheId");
                return;
            }
            progressEvent.setProgress(70);
            getPageCache().put("progress", "70");
            try {
                if (!StringUtils.isEmpty(cacheId)) {
                    //取价
                    if (cacheId.contains("CALCULATE_PRICE@@")) {
                        // Price result: applied only if the query number it was computed for is
                        // still the newest, otherwise discarded with a log line.
                        String replace = cacheId.replace("CALCULATE_PRICE@@", "");
                        String priceVersion = getPageIdCacheValue(cacheId);
                        String maxQueryVersion = getPageIdCacheValue("cal_calculate_maxquery");
                        if (!StringUtils.isEmpty(priceVersion) && !StringUtils.isEmpty(maxQueryVersion)
                                && Integer.parseInt(priceVersion) >= Integer.parseInt(maxQueryVersion)) {
                            DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
                            int[] indexs = getSelectIndexs( "entryentity");
                            // The selection at apply time decides which rows count as attempted.
                            int selectRows = indexs.length == 0 ? entryRows.size() : indexs.length;
                            if (indexs.length == 0) {
                                indexs = new int[entryRows.size()];
                                for (int i = 0; i < entryRows.size(); i++) {
                                    indexs[i] = i;
                                }
                            }
                            Set<Integer> selected_rows = Arrays.stream(indexs).boxed().collect(Collectors.toSet());
                            Set<Integer> hasPrice_rows = new HashSet();
                            Set<Integer> all_rows = new HashSet<>(selected_rows);

                            // Restores the cached price dataset.
                            DataSet priceDataSet = Algo.getCacheDataSet(replace).toDataSet(Algo.create(this.getClass().getName()),true);
                            int precision = Integer.parseInt(getPageCache().get(AMT_PRECISION));
                            getModel().beginInit();
                            DynamicObject costAccount = (DynamicObject)getModel().getValue(COSTACCOUNT);
                            boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                            Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
                            Long defaultMaterialElement = defaultElementIds[0];
                            DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
                            for (Row row : priceDataSet) {
                                Integer rowIndex = row.getInteger("index");
                                hasPrice_rows.add(rowIndex);
                                BigDecimal actualCost = (BigDecimal) getModel().getValue(ACTUALCOST, rowIndex);
                                BigDecimal qty = new BigDecimal(getModel().getValue(BASEQTY, rowIndex).toString());
                                BigDecimal newUnitActualCost = BigDecimal.ZERO;
                                // Same per-row arithmetic as doImportData, reading prices from
                                // columns named by element id.
                                if(!isCostRecordDetail){
                                    newUnitActualCost = row.getBigDecimal(String.valueOf(defaultMaterialElement));
                                    newUnitActualCost = newUnitActualCost == null ? BigDecimal.ZERO : newUnitActualCost;
                                    BigDecimal newActualCost = newUnitActualCost.multiply(qty).setScale(precision,RoundingMode.HALF_UP);
                                    BigDecimal diffcost = newActualCost.subtract(actualCost);
                                    BigDecimal oldMaterialCost = (BigDecimal) getModel().getValue(MATERIALCOST, rowIndex);
                                    BigDecimal newMaterialCost = oldMaterialCost.add(diffcost);
                                    getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty,newMaterialCost), rowIndex);
                                    getModel().setValue(MATERIALCOST, newMaterialCost, rowIndex);
                                    getView().updateView(UNITMATERIALCOST, rowIndex);
                                    getView().updateView(MATERIALCOST, rowIndex);
                                    actualCost = newActualCost;
                                }
                                for (DynamicObject costSubElement : costSubElements) {
                                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                                    long subEleId = info.getLong("id");
                                    String subEleNum = info.getString("number");
                                    BigDecimal subEleUnitCost = row.getBigDecimal(String.valueOf(subEleId));
                                    if(subEleUnitCost == null){
                                        subEleUnitCost = BigDecimal.ZERO;
                                    }
                                    BigDecimal subEleCost = subEleUnitCost.multiply(qty).setScale(precision,RoundingMode.HALF_UP);
                                    BigDecimal oldSubEleCost = (BigDecimal)getModel().getValue(subEleNum + "_cost", rowIndex);
                                    actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
                                    getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, rowIndex);
                                    getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
                                    getView().updateView(subEleNum + "_unitcost", rowIndex);
                                    getView().updateView(subEleNum + "_cost", rowIndex);
                                }
                                getModel().setValue(ACTUALCOST, actualCost, rowIndex);
                                // A zero material price falls back to recomputing unit cost from
                                // the new total.
                                if(newUnitActualCost == null || newUnitActualCost.signum() == 0){
                                    getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty,actualCost), rowIndex);
                                } else {
                                    getModel().setValue(UNITACTUALCOST, newUnitActualCost, rowIndex);
                                }
                                getView().updateView(ACTUALCOST, rowIndex);
                                getView().updateView(UNITACTUALCOST, rowIndex);
                            }
                            getModel().endInit();
                            // Reports the outcome against the rows attempted now.
                            showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
                        } else {
                            logger.info("入库汇总核算异步取价 price job is abort : max query {}, cur price {} ", maxQueryVersion, priceVersion);
                        }
                        return;
                    }

                    // Query result: loaded only if no newer query has started.
                    String curVersionStr = getPageIdCacheValue(cacheId);
                    String maxQueryVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
                    if(!StringUtils.isEmpty(curVersionStr) && !StringUtils.isEmpty(maxQueryVersionStr)
                            && Integer.parseInt(curVersionStr) >= Integer.parseInt(maxQueryVersionStr)) {
                        DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        // Results over PAGE_LIMIT rows are cut to that limit with a tip.
                        if(gatherDataset.copy().count(gatherDataset.getRowMeta().getFieldNames()[0], false) > PAGE_LIMIT){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询数据超过%1$s行，仅显示%2$s行数据。", "ExpBillCostPlugin_49", "fi-cal-formplugin", new Object[0]),PAGE_LIMIT,PAGE_LIMIT));
                            gatherDataset = gatherDataset.limit(0,PAGE_LIMIT);
                        }
                        DynamicObject costAccount = getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
                        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                        getModel().beginInit();
                        // Rows are loaded inside init, then visibility and editability are applied
                        // and the view refreshed.
                        loadRowData(gatherDataset,isCostRecordDetail);
                        getModel().endInit();
                        setCloumnVisible(isCostRecordDetail);
                        this.getView().updateView("entryentity");
                        // Restores the data-changed flag saved before the query.
                        String wetherchange = getPageCache().get("wetherchange");
                        if (!StringUtils.isEmpty(wetherchange))
                            getView().getModel().setDataChanged(Boolean.parseBoolean(wetherchange));
                        // Records the shown query number, which doImportDataAsync checks.
                        putPageIdCacheValue("cal_calculate_query", curVersionStr);
                    } else {
                        logger.info("入库汇总核算查询 curVersionStr {} , maxQueryVersionStr {}", curVersionStr, maxQueryVersionStr);
                    }
                }
            }catch(KDBizException e) {
                // Business errors propagate; the finally block still runs.
                throw e;
            } catch (Throwable e) {
                // Other failures become an error notification.
                this.getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            } finally {
                // Whatever happened, the entry is cleared and progress set to 100; after a
                // one-second pause the bar is hidden.
                getPageCache().remove("cacheId");
                progressEvent.setProgress(100);
                getPageCache().put("progress", "100");
                if (progressEvent.getProgress() == 100) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{"progressbarap"});
                }
            }
        }
    }

    /**
     * 锁定数量非零行的成本列
     * @param isCostRecordDetail
     */
    private void setCloumnEnable(boolean isCostRecordDetail){
        // Locks cost fields on rows with non-zero quantity; zero-quantity rows stay editable.
        DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
        int rowCount = entryRows.size();
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        for(int i = 0 ; i < rowCount ; i++){
            BigDecimal qty = ((DynamicObject) entryRows.get(i)).getBigDecimal(BASEQTY);
            if(qty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(isCostRecordDetail){
                Set<String> subEleNumSet = new HashSet<>(costSubElements.size());
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    String subEleNum = info.getString("number");
                    subEleNumSet.add(subEleNum + "_cost");
                }
                getView().setEnable(Boolean.FALSE,i, subEleNumSet.toArray(new String[0]));
            } else{
                getView().setEnable(Boolean.FALSE,i, new String[]{PROCESSCOST, MATERIALCOST});
            }

        }
    }

    /**
     * 获取页面缓存
     */
    private Map<String,String> getPageIdAppCache(){
        // The "cal" app cache holds one string map per page id; a missing map comes back as a new
        // empty map that is not stored.
        IAppCache appCache = AppCache.get("cal");
        String pageId = getView().getPageId();
        Map<String,String> keyValueMap = (Map<String, String>) appCache.get(pageId,Map.class);
        keyValueMap = keyValueMap == null ? new HashMap<>(16) : keyValueMap;
        return keyValueMap;
    }

    /**
     * 根据key获取缓存值
     * @param key
     */
    private String getPageIdCacheValue(String key){
        Map<String,String> pageIdAppCache = getPageIdAppCache();
        String value = pageIdAppCache.get(key);
        return value;
    }

    /**
     * 缓存写入
     * @param key
     * @param value
     */
    private void putPageIdCacheValue(String key , String value){
        String pageId = getView().getPageId();
        // Read-modify-write of the whole map under a distributed lock keyed by page id, so worker
        // threads and request handlers do not overwrite each other's keys.
        try (DLock dlock = DLock.create(pageId, this.getClass().getName() + "CalInCost-lock-")){
            dlock.lock();
            Map<String,String> keyValueMap = getPageIdAppCache();
            keyValueMap.put(key , value);
            IAppCache appCache = AppCache.get("cal");
            appCache.put(pageId,keyValueMap);
        }
    }

    /**
     * 清除PageId对应缓存
     */
    private void clearPageIdCacheValue(){
        // Drops this page's map.
        String pageId = getView().getPageId();
        IAppCache appCache = AppCache.get("cal");
        appCache.remove(pageId);
    }

	/**
	 * 查看进度
	 */
	private void viewLog() {
		// Opens the scheduled-task list filtered to the dispatched ids in a new tab; without any
		// ids, shows a message.
		String taskId_str = getPageCache().get("taskIds");
		if (StringUtils.isNotEmpty(taskId_str)) {
			List<String> taskIds = (List<String>) SerializationUtils.fromJsonString(taskId_str, ArrayList.class);
			LinkQueryPkIdCollection linkQueryPkIDCollection = new LinkQueryPkIdCollection();
			for (String pkId : taskIds) {
				linkQueryPkIDCollection.addLinkQueryPkId(pkId);
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			showParameter.setBillFormId("sch_task");
			showParameter.setAppId("cal");
			showParameter.setLinkQueryPkIdCollection(linkQueryPkIDCollection);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		} else {
			getView().showMessage(ResManager.loadKDString("暂无进度", "ExpBillCostPlugin_38", "fi-cal-formplugin", new Object[]{}));
		}
	}
    /**
     * 执行校验
     */
    private void checkRequireIsNull() {
        // Validates required header values, throwing a business error for the first missing one.
        DynamicObject calorg = getModel().getDataEntity().getDynamicObject(CALORG);
        if (calorg == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请输入“核算组织”。", "CalculateInCostTask_23", "fi-cal-formplugin",new Object[]{}));
        }

        DynamicObject info = getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (info == null) {
            throw new KDBizException(
                    ResManager.loadKDString("“成本账簿”不能为空。", "CalculateInCostTask_14", "fi-cal-formplugin",new Object[]{}));
        }
        String biztypes = getModel().getDataEntity().getString(BIZTYPE);
        if (StringUtils.isEmpty(biztypes)) {
            throw new KDBizException(
                    ResManager.loadKDString("“核算单类型”为空，请维护。", "CalculateInCostTask_15", "fi-cal-formplugin",new Object[]{}));
        }
        DynamicObjectCollection mulbilltype = getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
        if (mulbilltype.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“单据类型”为空，请维护。", "CalculateInCostTask_16", "fi-cal-formplugin",new Object[]{}));
        }
        int year = getModel().getDataEntity().getInt(YEAR);
        if (year == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("“会计年度”为空，请维护。", "CalculateInCostTask_19", "fi-cal-formplugin",new Object[]{}));
        }

        int periodNum = getModel().getDataEntity().getInt(PERIOD_NUM);
        if (periodNum == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("“会计期间”为空，请维护。", "CalculateInCostTask_20", "fi-cal-formplugin",new Object[]{}));
        }

        // Detail accounts also need at least one sub-element.
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        if (isCostRecordDetail && costSubElements.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“成本子要素”为空，请维护。", "CalculateInCostPlugin_52", "fi-cal-formplugin",new Object[]{}));
        }
    }
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        // Splits ids into sets of 100000 in iteration order; e.g. 250000 ids give sets of 100000,
        // 100000 and 50000, and empty input gives an empty list.
        Set<Long> balIds = null;
        List<Set<Long>> balIdsArray = new ArrayList<Set<Long>>(16);
        long index = 0L;
        for (Long id : ids) {
            if (index % 100000L == 0L) {
                balIds = new HashSet<Long>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            ++index;
        }
        return balIdsArray;
    }

}
