/*
 * Backs the expense-bill cost maintenance page. The user picks a calculation org, cost account,
 * period and filters, and the ok operation builds a cost-record query. A background thread runs
 * that query, pivots and caches the result, and onProgress later loads the cached rows into
 * entryentity. Costs on those rows can then be changed by hand, by an uploaded spreadsheet or by a
 * price lookup; each path keeps actual cost equal to the sum of its parts, and unit costs are
 * recomputed from the totals. The review operations recheck the chosen rows and hand them in
 * batches to background jobs. The steps share state through page cache keys (amount precision,
 * serialized filter, cache id and progress, the entry-id-to-row map, dispatched task ids), so ok
 * must run before upload, price import or review.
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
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
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalStatusEnum;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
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
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Form plugin that reads an uploaded spreadsheet and writes the imported cost columns back into
 * the "entryentity" rows shown on the page.
 *
 * Form plugin for cal_in_expbillcost. It fills default org and cost account, limits each F7 list
 * by the current selections, and loads query results into entryentity once a dataset id appears
 * under "cacheId" in the page cache.
 *
 * Form plugin that sends the expense-bill cost entries to background jobs in batches, shows their
 * progress, and checks the cost account and sub-element filter before that.
 */
public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

	//按钮
	private String BTNREVIEW = "btnreview";//审核
	private String BTNREVIEWALL = "btnreviewall";//全部审核
	private String BTNDOWNLOAD = "btndownload";//下载记录
	private String BTNREFRESH = "btnrefresh";//刷新
	private String BTNIMPORTDATA = "btnimportdata";//导入
	/**
	 * Only this button's uploads are permission-checked in beforeUpload. registerListener makes
	 * this plugin its upload listener, so afterUpload is where the chosen file is read.
	 */
	private String BTNUPLOAD = "btnupload";
	private String BTNEXPORTEXCEL = "btnexportexcel";
	private String BTNJUMP = "btnjump";
	/**
	 * Page cache key for the serialized query filter written by queryDataByFilter. refreshPage
	 * rebuilds the last query from it and does nothing while the key is absent.
	 */
	private String QFILTER = "qfilter";

	/**
	 * Same text as the page cache key that loadDataByFilter seeds with 15 and onProgress reads.
	 * onProgress falls back to 15 when it is empty and later sets it to 70 or 100.
	 */
	private static final String PROGRESS_KEY = "progress";//进度条数据缓存key

	/**
	 * Page cache key for the currency amount precision, stored as a string by the ok operation.
	 * Spreadsheet import, price import and cost edits all parse it with Integer.parseInt, so they
	 * rely on ok having run first.
	 */
	private String AMT_PRECISION = "amtPrecision";//金额精度
	/**
	 * Page cache key under which ok always stores 10. That is the same scale calUnitCostByAct and
	 * loadRowData use for unit costs.
	 */
	private String PRICE_PRECISION = "pricePrecision";//单价精度
	/**
	 * 关键字段标识
	 */
	private String UNITACTUALCOST = "unitactualcost";     //单位实际成本
	/**
	 * In the non-element layout, the edit handlers treat actual cost as material cost plus fee
	 * plus process cost. Whenever actual cost or unit actual cost is set directly, material cost
	 * is recomputed as the remainder.
	 */
	private String ACTUALCOST = "actualcost";//实际成本
	private String BASEQTY = "baseqty";//基本单位数量
	private static final String UNITMATERIALCOST = "unitmaterialcost";//单位材料成本
	private static final String MATERIALCOST = "materialcost";//材料成本
	private static final String UNITFEE = "unitfee";//单位费用
	private static final String FEE = "fee";//费用
	private static final String UNITPROCESSCOST = "unitprocesscost";//单位加工费
	private static final String PROCESSCOST = "processcost";//加工费
	
	//组织
	private String ENTRYENTITY = "entryentity";
	/**
	 * Owner org objects loaded by getOwnerByCache, keyed by the owner id as a string. The map
	 * lives as long as this plugin instance, so rows and later queries that repeat an owner reuse
	 * the loaded object.
	 */
	private Map<String,DynamicObject> ownerMap=new HashMap<>();

	//控件
	private String CALORG = "calorg";									//核算组织
	private String COSTACCOUNT = "costaccount";  //成本核算维度
	private String YEAR = "year";//会计年度
	private String PERIODNUM = "periodnum";// 会计期间
	/**
	 * Volatile flag read only by the year/period branch of propertyChanged. While it is true, a
	 * year or period change leaves the review buttons as they are.
	 */
	private volatile boolean isPeriodChange = false;

	//过滤条件
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";    	//库存组织过滤字段
	private String WAREHOUSEFILTER = "warehousefilter";    				//仓库过滤字段
	private String LOCATUINFILTER = "locationfilter";    				//仓位过滤字段
	private String OWNERFILTER = "ownerfilter";    						//货主过滤字段
	/**
	 * Start of the material range. materialFromChange keeps the end field in step with it, and
	 * clears and locks the end field when several start materials are picked.
	 */
	private String MATERIALFROM = "materialfrom";//物料开始
	private String MATERIALTO = "materialto";//物料结束
	private String BILLTYPEFILTER = "billtypefilter";    				//单据类型过滤字段
	private String BDBIZTYPE = "bdbiztype";								//业务类型
	private String INVSCHEME = "invscheme";    							//存货方案
	private String ONLYISINITBILL = "onlyisinitbill";    				//是否初始化单
	private String BIZTYPEFILTER = "biztypefilter";    					//业务类型
	private String BILLSTATUS = "billstatus";							//单据状态
	/**
	 * Holds comma-separated account type values. getBillStatusAndAccountType splits them and drops
	 * empty parts, and billStatusConnectAccountType limits the offered choices by bill status.
	 */
	private String ACCOUNTTYPE = "accounttype";							//账簿类型
	/**
	 * Page cache key for a JSON list of business bill ids that starts with a 0 placeholder. It is
	 * filled after each query and again before dispatch, read by linkPage, and removed in
	 * afterBindData.
	 */
	private String CACHEBIZID = "cacheBizId";							//审核成功的业务ID缓存
	
	/**
	 * Multi-select of cost sub-elements. For each selected element number N the entry carries
	 * dynamic fields N_cost and N_unitcost, which ok adds through DynamicFieldCreateHelper.
	 */
	private String COSTSUBELEMENT = "costsubelementfilter";

	/**
	 * Page cache key for the JSON map from cost record entry id (as text) to row position in
	 * entryentity. loadRowData writes it and a spreadsheet upload reads it to find the row for
	 * each sheet line.
	 */
	private String GATHERDATAMAP = "gatherDataMap";//核算临时结果collection

	//常量
	private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

	private boolean falseValue = false;

	private boolean trueValue = true;

	private static final int BATCHSIZE = 1000;//批次提交数量

	/**
	 * Business log success values that linkPage accepts when it lists the audit records of the
	 * cached bills.
	 */
	private static final String[] status = new String[]{"0","3","4","5"}; // 业务日志成功状态

	/**
	 * Export template used when the cost account records cost per sub-element; for any other
	 * account exportExcel takes the template below.
	 */
	private static final long FX_TEMPLATEID = 1890529357873799168L;//核算输出-分析表模板ID
	private static final long FFX_TEMPLATEID = 1889955247472892928L;//核算输出-汇总表模板ID

	/**
	 * Entry cost columns that verificateAssign re-imports in the non-element layout when the sheet
	 * has them. Fee is not among them, so an upload never changes the fee column.
	 */
	private String[] ENTRY_COST_FIELDS = new String[]{MATERIALCOST, PROCESSCOST};

	/**
	 * Prefix that marks the "cacheId" page cache value as an error text instead of a dataset cache
	 * id. onProgress looks for it and strips it before showing the message.
	 */
	private String exPreStr = "Exception@@";

	/**
	 * Same text as the page cache key where dispatchByBatch stores the JSON list of job ids that
	 * viewLog reads.
	 */
	private final String TASKIDS_CACHE = "taskIds";

	private static final int BATCH_SIZE = 100_000;

	/**
	 * Read once per plugin instance from an app parameter. buildDetailData stops querying further
	 * id batches once its row count passes this value, and onProgress trims the loaded dataset to
	 * it.
	 */
	private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST");

	private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";

	/**
	 * Largest number of failed rows that showNotification names before it ends the list with an
	 * ellipsis.
	 */
	private static int SHOWLIMIT = 10;

	/**
	 * Key of the filter grid for free conditions over cal_costrecord_subentity. Its condition is
	 * kept as JSON in the filter_tag field and is added to the query by buildFilter.
	 */
	private static final String DYNAMIC_GRID = "commonfs";
	//单据公共过滤排除条件
	private static final String[] commonfs_ignore = {
			"configuredcode", "invscheme", "costaccount",
			"period", "lot", "invtype", "bizdate", "project", "bookdate", "calbilltype",
			"tracknumber",
			"cprofitcenter", "billtype", "owner", "costcenterorg", "biztype",
			"location", "ecostcenter",
			"billno",
			"storageorgunit", "profitcenterorg"
	};

	/**
	 * Equal to the batch size dispatchByBatch falls back to when the configured value is not
	 * positive.
	 */
	private static final int DEFAULT_BATCH_SIZE = 200; // 默认批次大小


	@Override
	public void registerListener(EventObject e) {
		// Calls the base registration first, then wires every button click, the upload on
		// btnupload, row hyperlinks, the F7 lookups and the progress bar poll to this plugin.
		// onGetControl adds the hyperlink listener again whenever it builds the entry grid from
		// the dynamic element.
		super.registerListener(e);
		this.addClickListeners(BTNREVIEW,BTNREVIEWALL,BTNDOWNLOAD,BTNREFRESH,BTNIMPORTDATA,BTNUPLOAD,BTNEXPORTEXCEL,BTNJUMP);
		//导入监听
		Button btnUpLoad = (Button) this.getControl("btnupload");
		btnUpLoad.addUploadListener(this);
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		// Lookup fields whose F7 lists beforeF7Select narrows. addF7Listener skips any key that
		// has no control on the view.
		this.addF7Listener(this, COSTACCOUNT, STORAGEORGUNITFILTER, WAREHOUSEFILTER, LOCATUINFILTER, OWNERFILTER, CALORG, BILLTYPEFILTER,BDBIZTYPE,INVSCHEME, MATERIALFROM, MATERIALTO);
		ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
		// onProgress on this bar is the poll that picks up the background query result and loads
		// it into the entry.
		bar.addProgressListener(this);
	}


	@Override
	public void initialize() {
		// Registering entryentity as a custom control lets onGetControl return the grid built from
		// the dynamic entry element, which carries the sub-element columns.
		this.getView().addCustomControls(new String[] {ENTRYENTITY});
	}

	/**
	 * 
	 * @Description 删除多余分录
	 * @return void
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		// Runs before every operation, so whatever operation follows, the grid's current condition
		// is saved into filter_tag and releaseDynamicFilter can restore it.
		saveDynamicFilter();
		this.getPageCache().put("removeEntities", "entryentity,");
	}

	/**
	 * Serializes the grid's FilterCondition to JSON in the filter_tag field. That field is where
	 * the condition persists across scheme selection and binding.
	 */
	private void saveDynamicFilter() {
		FilterGrid filterGrid = (FilterGrid)getView().getControl(DYNAMIC_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		getModel().setValue("filter_tag",filterString);
	}

	@Override
	protected void afterAddScheme() {
		super.afterAddScheme();
		// A new scheme starts with an empty grid condition, and the filter panel is expanded so it
		// can be filled in.
		releaseCommonFs();
		((Container)this.getControl("filterpanel")).setCollapse(Boolean.FALSE);
	}


	@Override
	protected void afterSelScheme() {
		super.afterSelScheme();
		// Selecting a scheme loads its model values, so the grid is rebuilt from the scheme's
		// filter_tag JSON.
		releaseDynamicFilter();
	}

	private void releaseCommonFs() {
		// Resets the grid to an empty condition. filter_tag keeps its old value until the next
		// operation saves over it.
		FilterGrid filterGrid = (FilterGrid)getView().getControl(DYNAMIC_GRID);
		filterGrid.SetValue(new FilterCondition());
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
		int index = hyperLinkEvent.getRowIndex();
		// costrecordid is a hidden column that loadRowData fills from the cost record head id. The
		// link therefore opens the record the row came from, read-only, in a new main tab.
		String costrecordId = this.getModel().getValue("costrecordid", index).toString();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("cal_costrecord_subentity");
		showParameter.setPkId(costrecordId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforeUpload(BeforeUploadEvent evt) {
		Control source = (Control) evt.getSource();
		//检查导入导出权限
		Object value = this.getModel().getValue(CALORG);
		if(!(value instanceof DynamicObject)){
			return;
		}
		//检查导入导出权限
		if (StringUtils.equals(source.getKey(), BTNUPLOAD)) {
			// Only the btnupload source is checked. On denial the helper sends beforeUploadResult
			// with status 0 to the client and, because spButton is true, also shows the error
			// notification.
			Long calOrgId = ((DynamicObject) value).getLong("id");
			if(calOrgId != null) {
				check_import_export_Permission(calOrgId,"cal_in_expbillcost", "import",true);
			}
		}
		UploadListener.super.beforeUpload(evt);
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every button first requires a cost account, and in element mode with bill status C at
		// least one sub-element. checkAcctIsNull can therefore throw before any branch below runs.
		checkAcctIsNull();
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), BTNREFRESH)) {
			refreshPage();
		} else if (StringUtils.equals(source.getKey(), BTNDOWNLOAD)) {
		} else if (StringUtils.equals(source.getKey(), BTNIMPORTDATA)) {
			// Import and export are gated by the org-level permission item. checkPermission passes
			// spButton false, so a denial here returns without a notification.
			if(checkPermission("import")) {
				this.clickImportData();
			}
		}else if (StringUtils.equals(source.getKey(), BTNEXPORTEXCEL)) {
			if(checkPermission("export")) {
				this.exportExcel();
			}
		} else if (StringUtils.equals(source.getKey(), BTNJUMP)) {
			this.linkPage();
		}
	}


	/**
	*
	* @Description 按钮导入导出权限校验
	*/
	private boolean checkPermission(String permissionType) {
		// Returns false when no calculation org is chosen. Otherwise it returns the result of
		// check_import_export_Permission for this page, with no notification shown.
		Object value = this.getModel().getValue(CALORG);
		if(!(value instanceof DynamicObject)){
			return false;
		}
		DynamicObject calOrg = (DynamicObject) value;
		Long calOrgId = calOrg.getLong("id");
		boolean chechPermission = true;
		if(calOrgId != null) {
			chechPermission = check_import_export_Permission(calOrgId, "cal_in_expbillcost",permissionType,false);
		}
		return chechPermission;
	}


	//导入导出权限检查
	private boolean check_import_export_Permission(Long calOrgId,String page, String type,boolean spButton){
		// Starts as allowed and is set false only by the org test below.
		boolean checkPermission = true;
		if(StringUtils.isEmpty(type) || StringUtils.isEmpty(page)) {
			return false;
		}
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String permissionItem = null;
		String errTitle = null;
		// Only the types import and export are known. Any other type leaves errTitle null, and the
		// check below returns false.
		if ("import".equals(type)) {
			permissionItem = "4730fc9f000003ae";
			errTitle = ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。","CalculateInCostTask_24", "fi-cal-formplugin");
		}
		if ("export".equals(type)) {
			permissionItem = "4730fc9f000004ae";
			errTitle = ResManager.loadKDString("无“%1$s”的“导出”权限，请联系管理员。","CalculateInCostTask_25", "fi-cal-formplugin");
		}
		if (StringUtils.isEmpty(type) || StringUtils.isEmpty(errTitle)) {
			return false;
		}
		// A null org list means the helper set no restriction, and access is allowed. An empty
		// list, or one without this org, denies access.
		List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, page, permissionItem);

		if (calorgList != null && (calorgList.isEmpty() || !calorgList.contains(calOrgId))) {
			Map<String, Integer> param = new HashMap<>(1);
			param.put("status", 0);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("beforeUploadResult", param);
			// The client action is sent on every denial; the error notification is shown only when
			// spButton is set, as it is from beforeUpload.
			if(spButton) {
				this.getView().showErrorNotification(String.format(errTitle, ResManager.loadKDString("异常成本处理","ExceptionCostDealTask_1","fi-cal-business")));
			}
			checkPermission = false;
		}
		return checkPermission;
	}


	//跳转页面
	private void linkPage() {
		// Opens the business log list for the audit actions of the bills cached under CACHEBIZID.
		// The list gets both the filter and the matching log ids as link-query keys, with its own
		// filter panels hidden.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		String cacheIds = this.getPageCache().get(CACHEBIZID);
		QFilter filter;
		// Without cached ids the filter is 1!=1, so the list opens empty.
		if(cacheIds != null){
			List<?> preIds = SerializationUtils.fromJsonStringToList(cacheIds, Long.class);
			List<Long> legal = new ArrayList<>(16);
			for(Object preId : preIds){
				// Each element is read through its string form, so the numeric type the JSON list
				// produced does not matter. Null and the leading 0 placeholder both become 0 and
				// are dropped: [0, 101, null, 102] gives a filter on [101, 102].
				Long id = preId == null ? 0L : Long.parseLong(String.valueOf(preId));
				if(id != 0L){
					legal.add(id);
				}
			}
			filter = new QFilter("bizbillid","in", legal);
			filter.and("success","in", status);
		}else {
			filter = QFilter.of("1!=1");
		}
		filter.and(new QFilter("actionname", "=", ActionEnum.AUDIT.getValue()));

		// Runs the same filter to collect the log ids that are passed as link-query keys; ids that
		// read as null or 0 are skipped.
		DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog", "id,bizbillid", new QFilter[]{filter}, null);
		LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
		for(Row row : rows){
			Long id = row.getLong("id") != null ? row.getLong("id") : 0L;
			if(id != 0L){
				linkQueryPkIdCollection.addLinkQueryPkId(id);
			}
		}
		showParameter.getListFilterParameter().setFilter(filter);
		showParameter.setBillFormId("cal_businesslog");
		showParameter.setAppId("cal");
		showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	private void exportExcel(){
		// Exports into the layout of cal_costprocessinfo, not into this page's own form layout.
		String billFormId = "cal_costprocessinfo";
		// click has already passed checkAcctIsNull, so the cost account is set here.
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
		// Element-mode accounts get the template with sub-element columns; every other account
		// gets the other template.
		long templateId = isCostRecordDetail ? FX_TEMPLATEID : FFX_TEMPLATEID;
		try {
			FormView formView = (FormView) this.getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			// export returns null when the template has no writer format, and in that case no
			// download is started.
			String url = export(routeAppId, billFormId, templateId);
			if (StringUtils.isNotEmpty(url)) {
				this.getView().download(url);
				// Pushes the queued download action to the client in this response.
				this.getView().sendFormAction(this.getView());
			}
		} catch (IOException e) {
			// The IOException is rethrown as a business exception that carries only its message.
			throw new KDBizException(e.getMessage());
		}
	}



	/**
	 *
	 * @Description 导出excel
	 * @param routeAppId
	 * @param formId
	 * @param template
	 * @return String
	 * @throws IOException
	 */
	public  String export(String routeAppId,String formId,Long template) throws IOException {
		// Streaming workbook that keeps at most 50000 rows in memory. Older rows go to temporary
		// files, which are compressed.
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		wb.setCompressTempFiles(Boolean.TRUE);
		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);
		// Writes the sheet header for the template and returns its format. A null format ends the
		// export with a null url.
		ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, null);
		if(format == null) {
			return null;
		}
		int rowIndex = 4;
		// Exports the selected rows, in selection order, when any are selected; otherwise every
		// loaded row.
		List<DynamicObject> pageDataList = this.getModel().getEntryEntity(ENTRYENTITY);
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		if (indexs != null && indexs.length > 0) {
			List<DynamicObject> selectDataList = new ArrayList<>(indexs.length);
			for (int index : indexs) {
				selectDataList.add(pageDataList.get(index));
			}
			pageDataList = selectDataList;
		}
		List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		// The template's field list comes from the first export writer format registered for
		// cal_costprocessinfo and this template.
		String formatJson = metaService.getExportWriter("cal_costprocessinfo", template, null, null);
		List<ExportWriterFormat> formats1 = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
		ExportWriterFormat format1 = formats1.get(0);
		List<String> impTplFields = format1.listFields(new ArrayList<>());
		MainEntityType costProInfoEntityType = MetadataServiceHelper.getDataEntityType("cal_costprocessinfo");
		int index = 0;
		// Collects the lower-case N_cost and N_unitcost keys of the selected sub-elements. Only
		// these sub-element columns are exported.
		Set<String> subEleKeySet = new HashSet<>(16);
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		for(DynamicObject costSubElement : costSubElements){
			DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
			//number转化为API接口编码
			String subEleNum = subEleInfo.getString("number").toLowerCase();
			subEleKeySet.add(subEleNum + "_cost");
			subEleKeySet.add(subEleNum + "_unitcost");
		}
		// One cal_costprocessinfo object is built per row, each with a single entry whose id is a
		// running counter. That id is replaced by the row's entryid when the template includes
		// entry.id.
		for (DynamicObject rowData : pageDataList) {
			DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costprocessinfo");
			DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
			entry.set("id", index++);
			for (String impTplField : impTplFields) {
				// The calculation org comes from the page head, not from the row.
				if(CALORG.equals(impTplField)){
					exportRow.set(impTplField,this.getModel().getDataEntity().getDynamicObject(CALORG));
					continue;
				}
				IDataEntityProperty property = costProInfoEntityType.findProperty(impTplField);
				// Head fields copy the row value of the same name. Entry fields go to the single
				// entry, with material taken from the materialentry column and the entry id from
				// entryid.
				if(!(property.getParent() instanceof EntryType)){
					exportRow.set(impTplField,rowData.get(impTplField));
				}else{
					if("material".equals(impTplField)){
						entry.set(impTplField, rowData.get("materialentry"));
						continue;
					}
					if("entry.id".equals(impTplField)){
						entry.set("id",rowData.get("entryid"));
						continue;
					}
					// An entry field is copied only when the row has it and it is either a
					// selected sub-element key or not a _cost/_unitcost column at all. With
					// sub-element abc selected, abc_cost is written and xyz_cost is left empty.
					if((subEleKeySet.contains(impTplField)||(!impTplField.endsWith("_cost") && !impTplField.endsWith("_unitcost"))) && rowData.containsProperty(impTplField)){
						entry.set(impTplField, rowData.get(impTplField));
					}
				}
			}
			exportList.add(exportRow);
		}
		// The objects are turned into a JSON array, the form in which FelxHelper takes the rows
		// together with the flex field key assist.
		String json = SerializationUtils.toJsonString(exportList);
		JSONArray billArr = JSONArray.parseArray(json);
		LocalDate now=LocalDate.now();//当前日期
		//获取导入模版
		DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
		String content = String.format(ResManager.loadKDString("预置_%1$s", "ExpBillCostPlugin_40", "fi-cal-formplugin",
				new Object[0]), templateData.get("name"));
		// The file name is the localized preset caption around the template name, followed by the
		// month and day numbers joined without padding.
		String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";
		try {
			FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
		} catch (Throwable e) {
			throw e;
		}
		// The workbook is turned into a temporary file url by writeFile.
		return writeFile(wb, fileName);
	}

	private String writeFile(SXSSFWorkbook wb,String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		String url = "";
		try {
			// The whole workbook is written to memory first, then saved to the temporary file
			// cache with 10000 as its timeout argument. Both streams are closed in finally, even
			// when saving fails.
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
		}
		finally {
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}
		return url;
	}

	/**
	 * Sets on exportRow a new entityName object built from the row's rowProp value as number, plus
	 * the rowNameProp value as name when one is given. Objects with a number are cached in
	 * cacheMap by that number, so later rows with the same number share one instance. An empty
	 * number gives a fresh object with only a name, which is never cached.
	 */
	private void setEntryDynamicObjValue(DynamicObject rowData, DynamicObject exportRow, String rowProp, String rowNameProp, String entityName, String setProp, Map<String, DynamicObject> cacheMap){
		String rowPropValue = rowData.getString(rowProp);
		if(StringUtils.isEmpty(rowPropValue)) {
			DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
			if(rowNameProp != null){
				String rowPropNameValue = rowData.getString(rowNameProp);
				entityObj.set("name", rowPropNameValue);
			}
			exportRow.set(setProp, entityObj);
			return;
		}

		DynamicObject cacheMapValue;
		if((cacheMapValue = cacheMap.get(rowPropValue)) != null){
			exportRow.set(setProp, cacheMapValue);
		}else {
			DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
			entityObj.set("number", rowPropValue);
			if(rowNameProp != null){
				String rowPropNameValue = rowData.getString(rowNameProp);
				entityObj.set("name", rowPropNameValue);
			}
			exportRow.set(setProp, entityObj);
			cacheMap.put(rowPropValue, entityObj);
		}
	}

	/**
	 * 上传文件监听
	 */
	@Override
	public void upload(UploadEvent evt) {
		// Nothing is read here; the file is processed in afterUpload.
		UploadListener.super.upload(evt);
	}

	/**
	 * 上传文件监听
	 */
	public void afterUpload(UploadEvent evt) {
		// Only the first uploaded url is read; with no url, nothing happens.
		Object[] urls = evt.getUrls();
		if (urls == null || urls.length <= 0) {
			return;
		}
		String fileUrl = urls[0].toString();
		try {
			Date curDate = TimeServiceHelper.now();
			logger.info("异常成本处理引入外部数据-开始：" + curDate);
			// Timing is logged around the whole load. A read failure is logged with its cause and
			// rethrown as a general exception.
			loadXLSXFile(fileUrl);
			long time = System.currentTimeMillis() - curDate.getTime();
			logger.info("异常成本处理引入外部数据-结束耗时：" + time);
		} catch (IOException e) {
			logger.error("异常成本处理上传外部文件更新失败", e);
			throw new KDException("book close Error");
		}
	}

	/**
	 * 读取外部数据
	 *
	 * @param fileUrl 文件URL
	 */
	private void loadXLSXFile(String fileUrl) throws IOException {
		InputStream inStream;
		Map<String, Integer> cellIndex = new HashMap<>(16);
		//标准成本法数据不支持导入
		final boolean standardCostNotSupported = doCheckStandardCostAccount();
		// Rows of the standard cost account type cannot take imported costs, so a single such
		// loaded row rejects the whole file before it is read.
		if (standardCostNotSupported) {
			getView().showErrorNotification(ResManager.loadKDString("不支持导入标准成本法数据，请在“管理会计云>标准成本核算>基础数据”中维护物料标准成本后重新执行更新操作。", "ExpBillCostPlugin_39", "fi-cal-formplugin"));
			return;
		}
		try {
			//读取文件
			Date curDate = new Date();
			final FileService service = FileServiceFactory.getAttachmentFileService();
			// The file is fetched from the attachment file service by its url and parsed into a
			// map of row index to column index to cell text.
			inStream = service.getInputStream(fileUrl);
			long time = System.currentTimeMillis() - curDate.getTime();
			logger.info("loadXLSXFile读取文件-耗时：" + time);
			CalImportSheetHandler sheetHandler = new CalImportSheetHandler();
			curDate = new Date();
			/*begin Trace*/
			try (final TraceSpan ignored = Tracer.create(this.getClass().getName(), "loadXLSXFile")) {
				ExcelReader reader = new ExcelReader();
				reader.read(inStream, sheetHandler);
			}
			/*end Trace*/

			time = System.currentTimeMillis() - curDate.getTime();
			logger.info("loadXLSXFile解析-耗时：" + time);
			Map<Integer, Map<Integer, String>> rowsMap = sheetHandler.getRows();
			//下标为2的行是字段标识行
			Map<Integer, String> colIndexFieldNameMap = rowsMap.get(2);
			// A sheet without that field row is ignored without a message.
			if (colIndexFieldNameMap == null) {
				return;
			}
			//保存每个字段所在的列
			for (Map.Entry<Integer, String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
				// Dots are removed from each key, so a header cell a.b is looked up as ab when the
				// data rows are read.
				cellIndex.put(colIndexFieldNameEntry.getValue().replace(".", ""), colIndexFieldNameEntry.getKey());
			}

			// Assumes row indexes run from 0 without gaps: with ten rows, the data rows read are
			// indexes 4 to 9.
			int lastRowIndex = rowsMap.size() - 1;
			List valueList;

			StringBuilder msg = new StringBuilder();

			//获取最后列的下标作为最大列的下标
			int lastColIndex = colIndexFieldNameMap.size();
			//分录行id与分录行下标的映射
			HashMap gatherMap = (HashMap) SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
			// An absent map means no query has loaded rows yet, and the upload ends without a
			// message.
			if (gatherMap == null) {
				return;
			}
			//begin更新视图值
			try (final TraceSpan ignored = Tracer.create(this.getClass().getName(), "updateViewValue")) {
				// Updates run inside beginInit/endInit, so the setValue calls below do not trigger
				// propertyChanged and its own recalculation.
				this.getModel().beginInit();
				//委外类业务对象集合
				Set<String> ominBizObjectSet = SubEntityUtil.getOminBizObjectSet();
				// The precision comes from the page cache, where ok stored it; it is parsed once
				// and used for every row.
				int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
				// 依次遍历每行数据
				for (int k = 4; k <= lastRowIndex; k++) {
					// Data starts at index 4, the fifth sheet row. Messages count rows from 1, so
					// index 4 is reported as row 5.
					valueList = new ArrayList<>(16);
					if (lastRowIndex > 0) {
						Map<Integer, String> curRow = rowsMap.get(k);
						// 依次遍历每列数据
						for (int i = 0; i < lastColIndex; i++) {
							// Every data row is read to the width of the field row, with absent or
							// empty cells stored as an empty string, so list positions match the
							// columns in cellIndex.
							String curRowColValue = curRow.get(i);
							if (curRowColValue == null || curRowColValue.equals("")) {
								valueList.add("");
							} else {
								valueList.add(curRowColValue);
							}
						}
						// A sheet with no entry_id column fails here, and the general catch below
						// turns that into the file read error.
						int index = Integer.parseInt(cellIndex.get("entry_id").toString());
						String gatherKey = valueList.get(index).toString();   //提取entry_id的行id
						// Rows whose entry id is not in the loaded map, including rows with zero
						// quantity, are not written and are listed in the message instead.
						if (gatherMap.get(gatherKey) != null) {
							//校验行数据，回填实际成本和单位实际成本数据
							verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList, ominBizObjectSet, precision);
						} else {
							msg.append(ResManager.loadKDString("第", "ExpBillCostPlugin_22", "fi-cal-formplugin"))
									.append(k + 1).append(ResManager.loadKDString("行导入数据不匹配，不能导入。", "ExpBillCostPlugin_23", "fi-cal-formplugin"))
									.append("\r\n");
						}
					}
				}
				this.getModel().endInit();
				// Unmatched rows do not stop the import; the matched ones are already written when
				// the message appears.
				if (msg.length() > 0) {
					getView().showMessage(msg.toString());
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("导入外部数据完成。", "ExpBillCostPlugin_32", "fi-cal-formplugin"));
				}
			}
			/*end Trace*/
		} catch (KDBizException e) {
			// A validation failure from verificateAssign reloads the last query through
			// refreshPage before the error reaches the user.
			refreshPage();
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and shown as a general file read error.
			logger.error("异常成本处理引入外部数据报错", e);
			throw new KDBizException(ResManager.loadKDString("文件读取错误", "ExpBillCostPlugin_21", "fi-cal-formplugin"));
		}
	}

	/**
	 * 校验行数据，回填实际成本和单位实际成本
	 *
	 * @param gatherMap   分录行id与分录行下标的映射
	 * @param gatherKey   分录行id
	 * @param k           导入行的下标
	 * @param cellIndex   字段标识与字段对应的列
	 * @param valueList   导入文件中每一行数据的集合
	 * @param ominBizObjectSet 委外类业务对象集合
	 * @param precision 精度
	 */
	private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList, Set<String> ominBizObjectSet, int precision) {
		// Finds the entry row through the id map, then writes the sheet's costs in one of three
		// ways: actual cost only, material and process cost columns, or per sub-element. Each way
		// ends with actual cost and unit actual cost consistent with the parts.
		int rowIndex = (Integer) gatherMap.get(gatherKey);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		DynamicObject row = (DynamicObject) entryEntity.get(rowIndex);
		//基本数量
		BigDecimal qty = row.getBigDecimal(BASEQTY);
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		// Element mode depends on the cost account, not on which columns the sheet holds.
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id")); // 是否启用成本项

		// 获取实际成本
		BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
		if (!isCostRecordDetail) {
			//不启用成本项
			if (!cellIndex.containsKey("materialcost") && !cellIndex.containsKey("processcost")) {
				//只有实际成本字段表
				BigDecimal newActCost = importEntryCost(ACTUALCOST, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
				BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
				BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
				BigDecimal newMatCost = newActCost.subtract(fee).subtract(processCost);
				//计算单位直接材料单位费用
				this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
				this.getModel().setValue("materialcost", newMatCost, rowIndex);
				this.getView().updateView("unitmaterialcost", rowIndex);
				this.getView().updateView("materialcost", rowIndex);
			} else {
				//查看加工费是否被修改
				if (cellIndex.containsKey("processcost")) {
					// A processcost column is checked even when it is unchanged. A blank cell
					// reads as 0, so it differs from a non-zero current value and the row is
					// rejected.
					DynamicObject billType = row.getDynamicObject("billtype");
					boolean isfpwf = row.getBoolean("isfpwf"); //是否已发票核销
					//非委外类单据不能导入加工费
					if (ominBizObjectSet != null && !ominBizObjectSet.contains((billType.getString("billformid.number")))) {
						// Bill types outside the outsourcing set may not change process cost or
						// unit process cost. When the set is null, only the invoice write-off
						// check below applies.
						BigDecimal processCost = row.getBigDecimal("processcost");
						BigDecimal unitProcessCost = row.getBigDecimal("unitprocesscost");
						if (processCost.compareTo(getRowCostAmt("processcost", cellIndex, valueList, k)) != 0) {
							String content = String.format(ResManager.loadKDString("非委外类单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_45",
									"fi-cal-formplugin"), k + 1);
							throw new KDBizException(content);
						} else if (unitProcessCost.compareTo(getRowCostAmt("unitprocesscost", cellIndex, valueList, k)) != 0) {
							String content = String.format(ResManager.loadKDString("非委外类单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_46",
									"fi-cal-formplugin"), k + 1);
							throw new KDBizException(content);
						}
					} else if (isfpwf) {
						//是委外类单据，但是不能修改已发票核销的单据的加工费
						BigDecimal processCost = row.getBigDecimal("processcost");
						BigDecimal unitProcessCost = row.getBigDecimal("unitprocesscost");
						if (processCost.compareTo(getRowCostAmt("processcost", cellIndex, valueList, k)) != 0) {
							String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_47",
									"fi-cal-formplugin"), k + 1);
							throw new KDBizException(content);
						} else if (unitProcessCost.compareTo(getRowCostAmt("unitprocesscost", cellIndex, valueList, k)) != 0) {
							String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_48",
									"fi-cal-formplugin"), k + 1);
							throw new KDBizException(content);
						}
					}
				}

				// Each present column replaces its old amount in actual cost: actual 100 with
				// material 60 and imported material 80 gives actual 120. Absent columns keep their
				// values.
				for (String entryCostField : ENTRY_COST_FIELDS) {
					if (cellIndex.containsKey(entryCostField)) {
						BigDecimal entryCost = (BigDecimal) this.getModel().getValue(entryCostField, rowIndex);
						actualCost = actualCost.subtract(entryCost);  //减去原本的
						BigDecimal newEntryCost = importEntryCost(entryCostField, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
						actualCost = actualCost.add(newEntryCost);
					}

				}

				//回填单位实际成本和实际成本
				this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
				this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
				// Unit actual cost has been recomputed from the new total at 10 decimals before
				// both cells are refreshed.
				this.getView().updateView(UNITACTUALCOST, rowIndex);
				this.getView().updateView(ACTUALCOST, rowIndex);
			}
		} else {
			//启用了成本项，查询成本要素编码
			DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
			// Element mode: each selected sub-element is matched against the sheet columns by its
			// lower-case number.
			for (DynamicObject costSubElement : costSubElements) {
				DynamicObject costSubElementInfo = costSubElement.getDynamicObject("fbasedataid");
				//获取成本要素的code
				String subEleNum = costSubElementInfo.getString("number").toLowerCase();

				//加工费类成本要素（类型005）单独校验，校验的方式同上
				DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
				String subType = subEleInfo.getString("type");
				boolean isfpwf = row.getBoolean("isfpwf");
				//如果单据已核销 不能修改
				if (isfpwf && "005".equals(subType)) {
					// Process-type sub-elements (type 005) on invoice-written-off rows must match
					// the sheet in both cost and unit cost, or the import stops.
					String costFieldName = subEleNum + "_cost";
					String unitCostFieldName = subEleNum + "_unitcost";
					BigDecimal processCost = row.getBigDecimal(costFieldName);
					BigDecimal unitProcessCost = row.getBigDecimal(unitCostFieldName);
					BigDecimal processCost_import = getRowCostAmt(costFieldName, cellIndex, valueList, k);
					BigDecimal unitProcessCost_import = getRowCostAmt(unitCostFieldName, cellIndex, valueList, k);
					if (processCost.compareTo(processCost_import) !=0) {
						String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_47",
								"fi-cal-formplugin"), k + 1);
						throw new KDBizException(content);
					}
					if (unitProcessCost.compareTo(unitProcessCost_import) !=0) {
						String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_48",
								"fi-cal-formplugin"), k + 1);
						throw new KDBizException(content);
					}
				}

				//判断导入的文件是否有编码为subEleNum的成本要素 如果有更新一下 原本的数据 更新到实际成本
				if (cellIndex.containsKey(subEleNum + "_cost") && cellIndex.containsKey(subEleNum + "_unitcost")) {
					// A sub-element is replaced only when both of its columns are present; a sheet
					// with just N_cost leaves it unchanged.
					BigDecimal subEleCost = (BigDecimal) this.getModel().getValue(subEleNum + "_cost", rowIndex);
					actualCost = actualCost.subtract(subEleCost);  //减去原本的
					// importEntryCost receives the element number and builds the N_cost and
					// N_unitcost names itself.
					BigDecimal newSubEleCost = importEntryCost(subEleNum, cellIndex, valueList, k, qty, rowIndex, Boolean.TRUE, precision);
					actualCost = actualCost.add(newSubEleCost);
				}
			}
			//回填单位实际成本和实际成本
			this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
			this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
			this.getView().updateView(UNITACTUALCOST, rowIndex);
			this.getView().updateView(ACTUALCOST, rowIndex);
		}
	}

	/**
	 * 导入单据明细
	 *
	 * @param fieldName     字段名称
	 * @param cellIndex     字段对应的列位置
	 * @param xssfRowValue  当前行各列的值
	 * @param k             导入表的第k行
	 * @param qty           当前行的数量
	 * @param index         在单据的实体集合的下标
	 * @param isCostRecordDetail 是否启用按成本要素记录成本
	 * @param precision     金额精度
	 * @return 导入后的成本金额
	 */
	private BigDecimal importEntryCost(String fieldName, Map cellIndex, List xssfRowValue, int k, BigDecimal qty, int index, boolean isCostRecordDetail, int precision) {
		//更新成本金额和单位成本
		String costFieldName = isCostRecordDetail ? (fieldName + "_cost") : fieldName;
		// In element mode fieldName is a sub-element number, and the fields are N_cost and
		// N_unitcost. Otherwise the unit field is "unit" plus the name, giving unitactualcost or
		// unitmaterialcost.
		BigDecimal cost = getRowCostAmt(costFieldName, cellIndex, xssfRowValue, k);
		// Cost and quantity must not have opposite signs: cost -5 with quantity 2 is rejected,
		// while quantity 0 always passes.
		if (cost.multiply(qty).compareTo(BigDecimal.ZERO) < 0) {
			String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，请保证数量与实际成本正负方向一致。",
					"CalculateInCostPlugin_36", "fi-cal-formplugin"),
					k + 1);
			throw new KDBizException(content);
		}

		String unitCostFieldName = isCostRecordDetail ? (fieldName + "_unitcost") : ("unit" + fieldName);
		BigDecimal unitCost;
		// A zero or blank cost means the sheet gives a unit cost instead. The total is unit cost
		// times quantity, rounded half-up: 1.235 times 3 at precision 2 gives 3.71.
		if (cost.compareTo(BigDecimal.ZERO) == 0) {
			//先获取导入的单位成本字段，然后按单位成本*数量进行计算
			unitCost = getRowCostAmt(unitCostFieldName, cellIndex, xssfRowValue, k);
			// A negative unit cost is rejected only on this path; a non-zero cost is checked by
			// the sign test above instead.
			if(unitCost.compareTo(BigDecimal.ZERO) < 0){
				String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，单位实际成本必须大于等于0。",
						"CalculateInCostPlugin_37", "fi-cal-formplugin"),
						k + 1);
				throw new KDBizException(content);
			}
			cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
		} else {
			// A non-zero cost wins over the unit column, which is then ignored. The unit cost is
			// derived from the rounded cost by SubEntityUtil.calUnitCostByAct.
			cost = cost.setScale(precision, RoundingMode.HALF_UP);
			unitCost = SubEntityUtil.calUnitCostByAct(qty, cost);
		}
		// Both values are written and refreshed, and the rounded cost is returned so the caller
		// can adjust actual cost.
		this.getModel().setValue(unitCostFieldName, unitCost, index);
		this.getModel().setValue(costFieldName, cost, index);
		this.getView().updateView(unitCostFieldName, index);
		this.getView().updateView(costFieldName, index);
		return cost;
	}

	private BigDecimal getRowCostAmt(String field, Map cellIndex, List xssfRowValue, int rowIndex) {
		// An absent column and an empty cell both read as zero. Text that is not a number throws a
		// business exception naming the row index it was given and the field.
		Integer colIndex = (Integer) cellIndex.get(field);
		BigDecimal value = BigDecimal.ZERO;
		if (colIndex == null) {
			return value;
		}
		int index = colIndex;
		try {
			String cost = xssfRowValue.get(index).toString();
			if (!"".equals(cost)) {
				value = new BigDecimal(xssfRowValue.get(index).toString());
			}
			return value;
		} catch (Exception e) {
			String content = String.format(ResManager.loadKDString("第%1$s行“%2$s”字段数据值格式错误，必须是数字型内容。",
					"ExpBillCostPlugin_221",
					"fi-cal-formplugin"),
					rowIndex,
					field);
			throw new KDBizException(content);
		}
	}

	private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost){
		// Unit cost at 10 decimals, rounded half-up; zero quantity gives zero instead of dividing.
		// Cost 100 over quantity 3 gives 33.3333333333.
		int precision = 10;
		BigDecimal unitCost = BigDecimal.ZERO;
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
		}
		return unitCost;
	}

	/**
	 * 点击导入，弹出导入面板
	 */
	private void clickImportData() {
		//暂不支持导入标准成本的数据
		boolean b = doCheckStandardCostAccount();
		if (b) {
			this.getView().showErrorNotification(ResManager.loadKDString("不支持导入标准成本法数据，请在“管理会计云>标准成本核算>基础数据”中维护物料标准成本后重新执行更新操作。",
					"ExpBillCostPlugin_39",
					"fi-cal-formplugin"));
			return;
		}
		// Opens the price source dialog modally, limited by the serialized filter to price
		// settings for this entity. Its return value comes back to closedCallBack under the import
		// button key.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cal_importcostpriceset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		QFilter q = new QFilter("priceobject", "=", "B");
		q.and("entityobject", "=", "cal_in_expbillcost");
		showParameter.getCustomParams().put("costpricefilter", q.toString());

		CloseCallBack callBack = new CloseCallBack(this, BTNIMPORTDATA);
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	//判断选择的成本账簿包含标准成本核算规则的核算类型时，不支持更新操作
	private boolean doCheckStandardCostAccount() {
		// Looks only at rows already loaded. An empty or absent entry gives false, and the first
		// standard-cost row gives true.
		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
		boolean flag = false;
		if (entity != null) {
			for (DynamicObject row : entity) {
				String calaccounttype = row.getString("calaccounttype");
				if (calaccounttype != null && AccountTypeEnum.STANDARDCOST.getValue().equals(calaccounttype)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 导入面板关闭后，按返回的成本价格编号执行导入
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the import dialog's callback is handled; a dialog closed without return data does
		// nothing.
		String sourceFldKey = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (null != returnData && BTNIMPORTDATA.equals(sourceFldKey)) {
			Map<String, Object> param = (Map<String, Object>) returnData;
			// An absent or empty price number is passed on as null.
			String costPriceNumber = param.get("costprice") == null ? "" : (String) param.get("costprice");
			try {
				if ("".equals(costPriceNumber)) {
					doImportData(null);
				} else {
					doImportData(costPriceNumber);
				}
			} catch (KDBizException e) {
				// Business errors from the import are shown as a notification instead of
				// propagating.
				this.getView().showErrorNotification(e.getMessage());
			}
		}
	}

	/**
	 * Fetches prices through getPrice4MoveAddAverage for the chosen rows and rewrites their costs.
	 * Rows are the grid selection, or every row when none is selected. Rows without a price result
	 * are left as they are and are reported by showNotification.
	 */
	private void doImportData(String costPriceNumber) {
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);

		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		List<Long> entryIds = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		// With no selection every row is used, and indexs is rebuilt as 0..n-1 so the loop below
		// walks the same rows.
		if (indexs == null || indexs.length == 0) {
			for (DynamicObject row : entryRows) {
				entryIds.add((Long) row.get("entryid"));
				ids.add(row.getLong("costrecordid"));
			}
			//若不存在被选中的行，则取所有行
			indexs = new int[entryRows.size()];
			for (int i = 0; i < indexs.length; i++) {
				indexs[i] = i;
			}
		} else {
			for (int index : indexs) {
				entryIds.add((Long) this.getModel().getValue("entryid", index));
				ids.add((Long) this.getModel().getValue("costrecordid", index));
			}
		}

		QFilter priceSchemeFilter = new QFilter("priceobject", "=", "B");
		priceSchemeFilter.and("entityobject", "=", "cal_in_expbillcost");

		QFilter srcFilter = new QFilter("calorg", "=", ((DynamicObject) this.getModel().getValue("calorg")).getPkValue());
		srcFilter.and(COSTACCOUNT, "=", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());

		CostPrice4Others costPrice4Others = new CostPrice4Others();
		//按移动加权平均取价
		Map<Long, CostPriceResultInfo> priceResultInfoMap = costPrice4Others.getPrice4MoveAddAverage(entryIds, priceSchemeFilter, ids.toArray(new Long[0]), costPriceNumber);
		// The price map is keyed by cost record entry id, matching the entryid column. A null map
		// aborts before beginInit, so no row changes.
		if (priceResultInfoMap == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("单据取价失败。",
					"CalculateInCostPlugin_58",
					"fi-cal-formplugin"));
			return;
		}
		this.getModel().beginInit();

		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		// Element mode decides whether the material cost step below runs. The sub-element loop
		// runs in both modes, for the selected sub-elements.
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
		// The first default material element receives the price when the result splits by element
		// but the account does not.
		Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
		Long defaultMaterialElement = defaultElementIds[0];
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

		int precision = Integer.parseInt((String) this.getPageCache().get(AMT_PRECISION));
		Set<Integer> hasPrice_rows = new HashSet<>();
		// indexs is already filled for the no-selection case, so this is always the number of rows
		// tried.
		int selectRows = indexs != null && indexs.length != 0 ? indexs.length : entryRows.size();
		for (int i : indexs) {
			Long entryId = (Long) this.getModel().getValue("entryid", i);
			BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, i);
			BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, i);
			BigDecimal newActualCost;
			BigDecimal newUnitActualCost = BigDecimal.ZERO;
			//获取单据取价结果
			CostPriceResultInfo priceResultInfo = priceResultInfoMap.get(entryId);
			if (priceResultInfo == null) {
				continue;
			}
			hasPrice_rows.add(i);
			//获取取价结果中的成本要素取价
			Map<Long, BigDecimal> subEleUnitCostMap = priceResultInfo.getCostSubElementUnitcostMap();

			//检查是否启用“按成本要素记录成本汇总”参数
			if(!isCostRecordDetail){
				// Non-element mode: the new unit actual cost is the overall price when no elements
				// are split out; otherwise it is the default material element's price, or 0 when
				// that element is absent.
				if(subEleUnitCostMap.isEmpty()){
					//无启用参数且无取价对象拆分出来的成本要素，则取价即对应默认成本要素，直接按取价结果中的单位实际成本 * 基本单位数量计算实际成本
					newUnitActualCost = (BigDecimal) priceResultInfo.getEntryUnitcostMap().get("unitactualcost");
				}else{
					//无启用参数但有取价对象拆分成本要素,则按当前行原材料的单位成本 * 基本单位数量计算实际成本
					newUnitActualCost = BigDecimal.ZERO;
					if(subEleUnitCostMap.containsKey(defaultMaterialElement)){
						newUnitActualCost = subEleUnitCostMap.get(defaultMaterialElement);
					}
				}
				newUnitActualCost = newUnitActualCost == null ? BigDecimal.ZERO : newUnitActualCost;
				// The difference between new and old actual cost goes into material cost. Quantity
				// 10, unit price 5, old actual 40 and material 30 give actual 50, material 40 and
				// unit material 4.
				newActualCost = newUnitActualCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
				BigDecimal diffcost = newActualCost.subtract(actualCost); //差异成本
				BigDecimal oldMaterialCost = (BigDecimal) this.getModel().getValue("materialcost", i);
				BigDecimal newMaterialCost = oldMaterialCost.add(diffcost); //新原材料成本
				this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMaterialCost), i);
				this.getModel().setValue("materialcost", newMaterialCost, i);
				this.getView().updateView("unitmaterialcost", i);
				this.getView().updateView("materialcost", i);

				//这个时候实际成本=原材料成本 + 其它成本要素
				actualCost = newActualCost;
			}

			//按取价结果中的成本要素单位成本进行更新
			//若取价对象没有拆分出成本要素取价，则将单位实际成本记到固定的成本要素上
			if(subEleUnitCostMap.isEmpty()){
				// Without a split, the whole unit actual cost is booked to one fixed sub-element
				// id, so only that element takes a cost, and only if it is selected.
				BigDecimal unitCost = (BigDecimal) priceResultInfo.getEntryUnitcostMap().get("unitactualcost");
				unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
				subEleUnitCostMap.put(773175233367685120L, unitCost);
			}

			// Each selected sub-element moves actual cost by its new amount minus its old amount;
			// an element with no price gets 0. Actual 50 with element cost 20, priced at 3 for
			// quantity 10, becomes 60.
			for(DynamicObject costSubElement : costSubElements){
				DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
				long subEleId = info.getLong("id");
				String subEleNum = info.getString("number");
				BigDecimal subEleUnitCost = BigDecimal.ZERO;
				if(subEleUnitCostMap.containsKey(subEleId)){
					subEleUnitCost = subEleUnitCostMap.get(subEleId);
				}
				BigDecimal subEleCost = subEleUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
				//加上新的成本要素成本，减去原成本要素成本
				BigDecimal oldSubEleCost = (BigDecimal) this.getModel().getValue(subEleNum + "_cost", i);
				actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
				this.getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, i);
				this.getModel().setValue(subEleNum + "_cost", subEleCost, i);
				this.getView().updateView(subEleNum + "_unitcost", i);
				this.getView().updateView(subEleNum + "_cost", i);
			}

			this.getModel().setValue(ACTUALCOST, actualCost, i);
			// In element mode newUnitActualCost stays 0, so unit actual cost is always derived
			// from the final actual cost. In non-element mode a non-zero fetched price is kept as
			// given.
			if (newUnitActualCost != null && newUnitActualCost.signum() != 0) {
				this.getModel().setValue(UNITACTUALCOST, newUnitActualCost, i);
			} else {
				this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), i);
			}
			this.getView().updateView(ACTUALCOST, i);
			this.getView().updateView(UNITACTUALCOST, i);

			if (indexs == null || indexs.length == 0) {
				indexs = new int[entryRows.size()];
				for (int j = 0; j < entryRows.size(); j++) {
					indexs[j] = j;
				}
			}
		}
		// selected_rows is narrowed to priced rows inside showNotification, while all_rows keeps
		// the full set so the failures can be found.
		Set<Integer> selected_rows = Arrays.stream(indexs).boxed().collect(Collectors.toSet()); // 选中的行
		Set<Integer> all_rows = new HashSet<>(selected_rows);
		showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
		this.getModel().endInit();
	}

	/**
	 * Reports priced rows against tried rows: selected_rows is narrowed to rows with a price and
	 * compared with selectRows. Failures are named by bill number and 1-based row, in hash set
	 * order, at most SHOWLIMIT of them. With 12 failures the tip names 10, each but the last
	 * followed by a separator, then an ellipsis.
	 */
	private void showNotification(int[] indexs, int selectRows, Set<Integer> hasPrice_rows, Set<Integer> selected_rows, Set<Integer> all_rows) {
		selected_rows.retainAll(hasPrice_rows);
		if (selected_rows.size() != selectRows) {
			int fail = (selectRows - selected_rows.size());
			int success = selected_rows.size();

			StringBuilder failMsg = new StringBuilder();
			all_rows.removeAll(selected_rows);
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			int index = 0;
			for (Integer i : all_rows) {
				DynamicObject entry = (DynamicObject) entity.get(i);
				String msg = String.format(ResManager.loadKDString("第%1$s行",
						"CalculateInCostPlugin_59",
						"fi-cal-formplugin"),
						i + 1);
				failMsg.append(entry.getString("billno")).append("(").append(msg).append(")");
				if (index < SHOWLIMIT - 1 && index < all_rows.size() - 1) {
					failMsg.append("、");
				}
				if (++index >= SHOWLIMIT) {
					if (failMsg != null) {
						failMsg.append("...");
					}
					break;
				}
			}
			failMsg.append(ResManager.loadKDString("单据取价失败。",
					"CalculateInCostPlugin_58",
					"fi-cal-formplugin"));
			String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条，%3$s",
					"CalculateInCostPlugin_57",
					"fi-cal-formplugin"),
					success, fail, failMsg);

			this.getView().showTipNotification(format);
		} else {
			String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败0条。",
					"CalculateInCostPlugin_55",
					"fi-cal-formplugin"),
					indexs.length);

			this.getView().showSuccessNotification(format);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String opKey = event.getOperateKey();
		if ("expreview".equals(opKey)) {
			dojob();
		} else if ("expreviewall".equals(opKey)) {
			doJobAll();
		} else if ("ok".equals(opKey)) {
			// ok validates the head fields and the cost account first; each check throws, so no
			// query starts on bad input.
			beforeOKcheck();
			checkAcctIsNull();

			Map<String, Object> retValue = new HashMap<>();

			DynamicObject entity = this.getModel().getDataEntity();
			String policyID = entity.getDynamicObject("costaccount").getString("calpolicy.id");
			// The currency comes from the account's calculation policy; its amount precision is
			// what the page caches for all later rounding.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
			DynamicObject currency = obj.getDynamicObject("currency");

			loadCurrency(currency);
			//币别精度
			this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
			//单位成本精度固定为10
			this.getPageCache().put(PRICE_PRECISION, "10");

			// buildFilter also throws when no account type is chosen or when the period does not
			// exist.
			QFilter filter = this.buildFilter();

			retValue.put("filter", filter);
			// The query runs in the background; the rows arrive later through onProgress.
			queryDataByFilter(retValue);

			//收起过滤面板
			((Container) this.getControl("filterpanel")).setCollapse(true);

			//动态处理各个成本要素
			DynamicObjectCollection costSubElements = entity.getDynamicObjectCollection(COSTSUBELEMENT);
			// Adds the N_cost and N_unitcost columns for the selected sub-elements, passing the
			// policy currency.
			DynamicFieldCreateHelper.dynAddElementCostFields(costSubElements, this.getView(), "cal_in_expbillcost", currency);

			// These loops and setEntityEnableAndVisible act on the rows loaded before this query,
			// since the new rows have not arrived yet. onProgress applies
			// setEntityEnableAndVisible again once they load.
			if(!costSubElements.isEmpty()){
				int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
				for(int i = 0; i < entryRowCount; i++){
					this.getView().setEnable(Boolean.FALSE, i, new String[]{UNITACTUALCOST, ACTUALCOST});
				}
				return;
			}
			setEntityEnableAndVisible();
		} else if ("viewlog".equals(opKey)) {
			viewLog();
		}
	}

	/**
	 * Replaces the form's entity type with a clone on which the dynamic entry properties from the
	 * page-cache entry element are registered for entryentity. The original type passed in the
	 * event is left unchanged. This is how the sub-element fields come to exist in the model.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();

		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			throw new KDBizException(cloneNotSupportedException.getMessage());
		}

		//注册动态字段
		EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
		DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_expbillcost")
				.registerEntryProp(entryType);

		e.setNewEntityType(newMainType);
	}

	/**
	 * Builds controls for the dynamic entry element and its items, matched by case-insensitive
	 * name; unknown keys are left to the default. The entry grid is a new instance here, so the
	 * hyperlink listener is added to it before it is returned.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		EntryElement entryElement = DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_expbillcost");
		List<Element> items = new ArrayList<>(entryElement.getItems());
		((List) items).add(entryElement);
		Optional<Element> first = items.stream().filter(x -> x.getName().equalsIgnoreCase(key)).findFirst();
		if (first.isPresent()) {
			Element element = first.get();
			Control control = element.getControl(this.getView());
			if (ENTRYENTITY.equals(key)) {
				EntryGrid entryGrid  = (EntryGrid) control;
				entryGrid.addHyperClickListener(this);
				e.setControl(entryGrid);
				return ;
			}
			e.setControl(control);
		}
	}

	/**
	 * Maps materials to cost elements for this calculation org and the account's cost type, using
	 * the distinct material ids of the whole collection given.
	 */
	private Map<String, Long[]> buildCostDetailMap(DynamicObjectCollection entityColl) {
		Set<Long> materialIdSet = new HashSet<>(32);
		long costTypeId = this.getCostTypeId();
		for (DynamicObject entryDyc : entityColl) {
			materialIdSet.add(entryDyc.getLong("materialid"));
		}
		DynamicObject calorgObj = ((DynamicObject) this.getModel().getValue(CALORG));
		Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calorgObj.getLong("id"), new Long[]{costTypeId}, materialIdSet.toArray(new Long[materialIdSet.size()]));
		return cosTypeMaterialMap;
	}

	private Long getCostTypeId() {
		DynamicObject costTypeDynamic = (DynamicObject)this.getModel().getValue(COSTACCOUNT);
		return costTypeDynamic.getLong("costtype_id");
	}

	/**
	 * Filters one batch before dispatch and returns the messages for the rows it drops. Rows whose
	 * sales-outbound cost record already has a voucher are removed. Then, when the page period
	 * lies before the account's current period, only standard sales-outbound initial bills stay.
	 */
	private StringBuilder check(List<Map<String, Object>> paramList) {
		Set<Long> entryIdSet = new HashSet<>(50);
		Set<Long> bizBillIdSet = new HashSet<>(50);
		for (Map<String, Object> paramMap : paramList) {
			long entryId = (long) paramMap.get("entryid");
			long bizBillId = (long) paramMap.get("bizbillid");
			bizBillIdSet.add(bizBillId);
			entryIdSet.add(entryId);
		}
		QFilter q = new QFilter("entry.id", "in", entryIdSet);
		q.and("bizentityobject", "=", "im_saloutbill");
		q.and("isvoucher", "=", '1');//已生成
		q.and("bizbillid", "in", bizBillIdSet);
		StringBuilder errMsg = new StringBuilder(50);
		Set<Long> errEntryIdSet = new HashSet<>(16);
		// The status of the first row stands for the whole batch. dispatchByBatch never passes an
		// empty batch, so get(0) always has a row.
		String billStatus = paramList.get(0).get("billstatus") == null ? null : (String) paramList.get(0).get("billstatus");
		// With status C, only entries whose own status is C count as blocking.
		if (billStatus != null && "C".equals(billStatus)) {
			QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
			q.and(billStatusf);
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "billno,entry.id", new QFilter[]{q}, null)) {
			for (Row row : dataSet) {
				String billNo = row.getString("billno");
				String msg = ResManager.loadKDString("业务对象为销售出库单的成本记录%1$s，存在已生成凭证的子单。", "ExpBillCostPlugin_3", "fi-cal-formplugin", new Object[]{});
				msg = String.format(msg, billNo);
				errMsg.append(msg);
				errEntryIdSet.add(row.getLong("entry.id"));
			}
		}

		// 去掉已生成凭证的分录
		if (!errEntryIdSet.isEmpty()) {
			// Removal walks backwards so the indexes of rows not yet visited stay valid.
			for (int i = paramList.size() - 1; i >= 0; i--) {
				Map<String, Object> paramMap = paramList.get(i);
				long entryId = (long) paramMap.get("entryid");
				if (errEntryIdSet.contains(entryId)) {
					paramList.remove(i);
				}
			}
		}

		DynamicObject info = getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		// An account with no current period has not finished initialization, and the whole
		// dispatch stops with that message.
		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		if (period == null) {
			String content = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "ExpBillCostPlugin_43", "fi-cal-formplugin", new Object[]{}), info.getString("number"));
			throw new KDBizException(content);
		}
		int year = period.getInt("periodyear");
		int number = period.getInt("periodnumber");
		// Periods compare as year*100+number: current period 2024/5 is 202405, and a page period
		// of 2024/3 is 202403, which is earlier.
		int periodNumBefore = year * 100 + number;
		int periodNumAfter = getAfterPeriod(periodNumBefore);
		// 检查往期数据
		if (periodNumAfter < periodNumBefore) {
			for (int i = paramList.size() - 1; i >= 0; i--) {
				Map<String, Object> paramMap = paramList.get(i);
				String billNumber = (String) paramMap.get("billtype");
				Boolean isinitbill = (Boolean) paramMap.get("isinitbill");
				String billnum = (String) paramMap.get("billno");
				// 往期数据只保留标准销售出库的期初单据
				if (!("im_SalOutBill_STD_BT_S".equals(billNumber) && isinitbill)) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”为往期数据，不允许修改。", "ExpBillCostPlugin_5", "fi-cal-formplugin", new Object[]{}), billnum);
					errMsg.append(msg);
					paramList.remove(i);
				}
			}
		}
		return errMsg;
	}

	private int getAfterPeriod(Integer periodNumBefore){
		// Returns the page's year*100+period. The argument is returned unchanged only when no cost
		// account is set, so in that case the two values compare equal.
		DynamicObject entity = (DynamicObject) this.getModel().getDataEntity();
		DynamicObject info = entity.getDynamicObject("costaccount");
		if (info == null) {
			return periodNumBefore;
		}
		int yearNum = entity.getInt("year");
		int periodNum = entity.getInt("periodnum");
		int periodNumAfter = yearNum * 100 + periodNum;
		return periodNumAfter;
	}

	private void loadCurrency(DynamicObject currency) {
		// The currency is set inside beginInit/endInit so the change does not reach
		// propertyChanged; the field is refreshed on the client afterwards.
		this.getModel().beginInit();
		this.getModel().setValue("currency", currency);
		this.getModel().endInit();
		getView().updateView("currency");
	}

	private void queryDataByFilter(Map<String, Object> retValue) {
		if (retValue == null)
			return;
		// The sharding hint on the cost record table, built from account and book date range,
		// applies while the filter is stored and the load is started.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
			ctx.set();
			QFilter filter = (QFilter) retValue.get("filter");
			logger.info("异常成本处理查询条件:{}", filter);
			// The serialized filter lets refreshPage repeat this query. It is stored before
			// buildDetailData adds its status and account type conditions to the same object, so
			// those conditions are added again on every refresh.
			getPageCache().put(QFILTER,filter.toSerializedString());
			loadDataByFilter(filter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// Only the first change of the set is handled.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		DynamicObjectCollection costSubElements = (DynamicObjectCollection) getModel().getValue(COSTSUBELEMENT);
		Set<String> costSubEleNumberSet = SubEntityUtil.getSubEleFieldNumSet(costSubElements);
		if ("materialcost".equals(propertyName) || "processcost".equals(propertyName)) {
			// Main cost edits keep actual cost equal to its parts; writes run in init mode so
			// these setValue calls do not re-enter this handler. Quantity 4, actual 100 and
			// material changed from 60 to 80 give unit material 20, actual 120 and unit actual 30.
			this.getModel().beginInit();
			BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
			BigDecimal newCost = (BigDecimal) changeData.getNewValue();
			String unitFileName = "materialcost".equals(propertyName) ? "unitmaterialcost" : "unitprocesscost";
			this.getModel().setValue(unitFileName, calUnitCostByAct(qty, newCost), rowIndex);
			BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
			BigDecimal newActCost = actualCost.subtract((BigDecimal) changeData.getOldValue()).add(newCost);
			this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
			this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
			this.getModel().endInit();
			this.getView().updateView(propertyName, rowIndex);
			this.getView().updateView(unitFileName, rowIndex);
			this.getView().updateView(ACTUALCOST, rowIndex);
			this.getView().updateView(UNITACTUALCOST, rowIndex);
		} else if ("unitmaterialcost".equals(propertyName) || "unitprocesscost".equals(propertyName)) {
			this.getModel().beginInit();
			BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
			BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
			int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
			String costFileName = "unitmaterialcost".equals(propertyName) ? "materialcost" : "processcost";
			BigDecimal oldCost = (BigDecimal) this.getModel().getValue(costFileName, rowIndex);
			// A unit cost edit sets the amount to unit times quantity, rounded to the cached
			// precision: unit 2.345 for quantity 3 at precision 2 gives 7.04. Actual cost then
			// moves by the new amount minus the old one.
			BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
			BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
			BigDecimal newActCost = actualCost.subtract(oldCost).add(newCost);
			this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
			this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
			this.getModel().setValue(costFileName, newCost, rowIndex);
			this.getModel().endInit();
			this.getView().updateView(propertyName, rowIndex);
			this.getView().updateView(costFileName, rowIndex);
			this.getView().updateView(ACTUALCOST, rowIndex);
			this.getView().updateView(UNITACTUALCOST, rowIndex);
		} else if (ACTUALCOST.equals(propertyName)) {
			this.getModel().beginInit();
			BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
			BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
			BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
			BigDecimal newCost = (BigDecimal) changeData.getNewValue();
			// Editing actual cost keeps fee and process cost and puts the remainder into material
			// cost: actual 100, fee 10 and process 20 give material 70.
			BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
			this.getModel().setValue("materialcost", newMatCost, rowIndex);
			this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
			this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newCost), rowIndex);
			this.getModel().endInit();
			this.getView().updateView(propertyName, rowIndex);
			this.getView().updateView(UNITACTUALCOST, rowIndex);
			this.getView().updateView("materialcost", rowIndex);
			this.getView().updateView("unitmaterialcost", rowIndex);
		} else if (UNITACTUALCOST.equals(propertyName)) {
			this.getModel().beginInit();
			BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
			int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
			BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
			// Editing unit actual cost first sets actual cost to unit times quantity at the cached
			// precision, then splits it the same way as a direct actual cost edit.
			BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
			this.getModel().setValue(ACTUALCOST, newCost, rowIndex);
			BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
			BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
			BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
			this.getModel().setValue("materialcost", newMatCost, rowIndex);
			this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
			this.getModel().endInit();
			this.getView().updateView(propertyName, rowIndex);
			this.getView().updateView(ACTUALCOST, rowIndex);
			this.getView().updateView("materialcost", rowIndex);
			this.getView().updateView("unitmaterialcost", rowIndex);
		}
		// These branches are independent of the cost branches above, since their property names
		// differ.
		if (COSTACCOUNT.equals(propertyName)) {
			costAccountChange();
		} else if (("year".equals(propertyName) || "periodnum".equals(propertyName)) && !isPeriodChange) {
			DynamicObject entity = (DynamicObject) this.getModel().getDataEntity();
			DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
			if (info == null) {
				return ;
			}
			// The review buttons are disabled when the page period is earlier than the account's
			// current period and enabled otherwise. With no current period they are left as they
			// are.
			DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
			if (period != null) {
				int year = period.getInt("periodyear");
				int number = period.getInt("periodnumber");
				int periodNumBefore = year * 100 + number;
				int periodNumAfter = getAfterPeriod(periodNumBefore);
				if (periodNumAfter < periodNumBefore) {
					this.getView().setEnable(Boolean.FALSE, "btnreview");
					this.getView().setEnable(Boolean.FALSE, "btnreviewall");
				} else {
					this.getView().setEnable(Boolean.TRUE, "btnreview");
					this.getView().setEnable(Boolean.TRUE, "btnreviewall");
				}
			}
		} else if (MATERIALFROM.equals(propertyName)) {
			materialFromChange();
		}
		if (CALORG.equals(propertyName)) {
			calorgChange();
		} else if (BILLTYPEFILTER.equals(propertyName)) {
			// A new bill type filter clears business type and inventory scheme, whose F7 lists
			// depend on it.
			this.getModel().beginInit();
			this.getModel().setValue(BDBIZTYPE, null);
			this.getModel().setValue(INVSCHEME, null);
			changeBillType();
			this.getModel().endInit();
			this.getView().updateView(BDBIZTYPE);
			this.getView().updateView(INVSCHEME);
		} else if (BDBIZTYPE.equals(propertyName)) {
			this.getModel().beginInit();
			this.getModel().setValue(INVSCHEME, null);
			this.getModel().endInit();
			this.getView().updateView(INVSCHEME);
		} else if (BIZTYPEFILTER.equals(propertyName)) {
			// changeBizType runs when no account type is chosen, or once for each chosen type that
			// is not standard cost. changeBillType runs last, so its ispresentfilter state is the
			// one that stays.
			String accountTypes = (String) this.getModel().getValue(ACCOUNTTYPE);
			if (accountTypes == null || accountTypes.length() == 0) {
				changeBizType();
			} else {
				String[] split = accountTypes.split(",");
				for (String accountTypeValue : split) {
					if (!StringUtils.isEmpty(accountTypeValue) && !AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
						changeBizType();
					}
				}
			}
			changeBillType();
		} else if (BILLSTATUS.equals(propertyName)) {
			// A bill status change rebuilds the account type choices and resets the value, then
			// shows or hides the sub-element filter.
			billStatusConnectAccountType(propertyName);
			String newBillStatus = (String) changeData.getNewValue();
			billStatusCostSubElement(newBillStatus);
		} else if (ACCOUNTTYPE.equals(propertyName)) {
			billStatusConnectAccountType(propertyName);
		} else if (STORAGEORGUNITFILTER.equals(propertyName)) {
			// Clearing the warehouse outside init mode raises its own change event, which in turn
			// clears the location filter.
			this.getModel().setValue(WAREHOUSEFILTER, null);
		} else if (WAREHOUSEFILTER.equals(propertyName)) {
			this.getModel().setValue(LOCATUINFILTER, null);
		} else if (COSTSUBELEMENT.equals(propertyName)) {
			costSubElementChange();
		} else if (costSubEleNumberSet.contains(propertyName)) {
			// Sub-element cost edits are recalculated by SubEntityUtil with the cached precision,
			// in init mode.
			this.getModel().beginInit();
			int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
			SubEntityUtil.subEleCostChange(propertyName, changeData, this.getModel(), precision, this.getView());
			this.getModel().endInit();
		} else if ("billnos".equals(propertyName)) {
			// billnos and billnos_tag mirror each other. A non-empty new value in one is copied to
			// the other, an empty one is not, and a change whose old and new values are the same
			// reference stops here.
			Object oldValue = e.getChangeSet()[0].getOldValue();
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (oldValue == newValue) {
				return;
			}
			String billnosValue = null;
			if (newValue instanceof String){
				billnosValue = (String) newValue;
			}

			if (!StringUtils.isEmpty(billnosValue)) {
				getModel().setValue("billnos_tag", billnosValue);
			}
		} else if ("billnos_tag".equals(propertyName)) {
			Object oldValue = e.getChangeSet()[0].getOldValue();
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (oldValue == newValue) {
				return;
			}
			String billnos_TagValue = null;
			if (newValue instanceof String){
				billnos_TagValue = (String) newValue;
			}

			if (!StringUtils.isEmpty(billnos_TagValue)) {
				getModel().setValue("billnos", billnos_TagValue);
			}
		}
	}

	private void billStatusCostSubElement(String newBillStatus) {
		// Status B clears and hides the sub-element filter. Status C shows it again only for an
		// element-mode account, and other statuses leave it alone.
		if ("B".equals(newBillStatus)) {
			this.getModel().setValue(COSTSUBELEMENT, null);
			this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
		} else if ("C".equals(newBillStatus)) {
			DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
			if (info == null) {
				return;
			}
			boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
			if (isCostRecordDetail) {
				this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
			}
		}
	}

	/**
	 * 校验成本子要素个数
	 */
	private void costSubElementChange() {
		// Rejects a selection larger than the configured maximum: with a maximum of 20, picking 21
		// sub-elements throws.
		DynamicObjectCollection costSubElements = (DynamicObjectCollection)this.getModel().getValue(COSTSUBELEMENT);
		int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
		if (costSubElements != null && costSubElements.size() > costSubElementMaxSize) {
			throw new KDBizException(String.format(ResManager.loadKDString("子要素数量大于%s，请勾选需要手工维护成本的子要素。", "CalculateInCostPlugin_47", "fi-cal-formplugin", new Object[0]), new Object[]{costSubElementMaxSize}));
		}
	}

	/**
	 * 单据类型变化
	 */
	private void changeBillType() {
		// The flag becomes true only when every selected bill type belongs to an outsourcing bill
		// form: three selected and two found leaves it false.
		boolean flag = false;
		DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity().getDynamicObjectCollection("billtypefilter");
		List<String> numberList = new ArrayList(16);
		Iterator iterator = dynamicObjects.iterator();
		while(iterator.hasNext()) {
			DynamicObject dynamicObject = (DynamicObject)iterator.next();
			numberList.add(dynamicObject.getDynamicObject("fbasedataid").getString("number"));
		}
		if (!numberList.isEmpty()) {
			QFilter filter = new QFilter("billformid", "in", SubEntityUtil.getOminBizObjectSet());
			filter.and("number", "in", numberList);
			DynamicObjectCollection collections = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{filter});
			if (numberList.size() == collections.size()) {
				flag = true;
			}
		}
		String bizType = (String)this.getModel().getValue(BIZTYPEFILTER);
		// The gift filter is editable for outsourcing-only bill types or the OUT business type,
		// and it is checked only for OUT.
		if (flag || "OUT".equals(bizType)) {
			this.getView().setEnable(true, new String[]{"ispresentfilter"});
			if (!"OUT".equals(bizType)) {
				this.getModel().setValue("ispresentfilter", false);
			} else {
				this.getModel().setValue("ispresentfilter", true);
			}
		} else {
			this.getView().setEnable(false, new String[]{"ispresentfilter"});
			this.getModel().setValue("ispresentfilter", false);
		}
		this.getView().updateView("ispresentfilter");
	}

	private void changeBizType() {
		// OUT checks and unlocks the gift filter; any other value unchecks and locks it.
		String bizType = (String)this.getModel().getValue(BIZTYPEFILTER);
		if ("OUT".equals(bizType)) {
			this.getModel().setValue("ispresentfilter", this.trueValue);
			this.getView().setEnable(this.trueValue, new String[]{"ispresentfilter"});
		} else {
			this.getModel().setValue("ispresentfilter", this.falseValue);
			this.getView().setEnable(this.falseValue, new String[]{"ispresentfilter"});
		}
	}

	/**
	 * 更新实际成本和单位实际成本
	 */
	private void updateActually(BigDecimal cost, BigDecimal unitCost, int rowIndex) {
		// Writes actual and unit actual cost in init mode, then refreshes both cells.
		this.getModel().beginInit();
		this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
		this.getModel().setValue(this.UNITACTUALCOST, unitCost, rowIndex);
		this.getModel().endInit();
		this.getView().updateView(this.ACTUALCOST, rowIndex);
		this.getView().updateView(this.UNITACTUALCOST, rowIndex);
	}

	/**
	 * 成本核算组织变化
	 */
	private void calorgChange() {
		// mainorg follows the calculation org. A cleared org only refreshes mainorg and keeps the
		// other filters as they are.
		DynamicObject calorgObj = (DynamicObject)this.getModel().getValue(CALORG);
		this.getModel().setValue("mainorg", calorgObj);
		if (null == calorgObj) {
			this.getView().updateView("mainorg");
		} else {
			// A chosen org gets its default cost account, or none. The storage org, owner,
			// warehouse and location filters are cleared, since their F7 lists depend on the org
			// and account.
			Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));
			if (costAccountid != null) {
				this.getModel().setValue(this.COSTACCOUNT, costAccountid);
			} else {
				this.getModel().setValue(this.COSTACCOUNT, null);
			}
			this.getView().updateView("mainorg");
			this.getView().updateView(this.COSTACCOUNT);
			this.getModel().setValue(this.STORAGEORGUNITFILTER, null);
			this.getModel().setValue(this.OWNERFILTER, null);
			this.getModel().setValue(this.WAREHOUSEFILTER, null);
			this.getModel().setValue(this.LOCATUINFILTER, null);
			this.costAccountChange();
		}
	}

	/**
	 * 后台查询明细数据并缓存，缓存id（或异常信息）写入页面缓存
	 */
	private void loadDataByFilter(QFilter filters) {
		// The book date filter is built before the background task starts and is shared by every
		// batch that task queries.
		QFilter costAccountFilter = this.getCostAccountBookdateFilter();
		new EstimateAdjustInPurValidator();
		this.getView().setVisible(Boolean.valueOf(true), new String[]{"progressbarap"});
		ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
		bar.setPercent(0);
		// Seeds the progress value that onProgress reports until the result arrives.
		this.getPageCache().put("progress", "15");
		bar.start();

		// Runs with the caller's request context. The task ends by putting either the dataset
		// cache id or an error text under cacheId, which is what onProgress waits for.
		MaccThreadHelper.execute(() -> {
			DataSet detailDataset = null;
			try {
				bar.setPercent(20);
				DynamicObject dataEntity = getModel().getDataEntity();
				long costAccountId = dataEntity.getDynamicObject(COSTACCOUNT).getLong("id");
				boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccountId);
				Set<DataSet> detailDatasets = buildDetailData(filters, costAccountFilter, isCostRecordDetail);

				if(detailDatasets.isEmpty()){
					return;
				}
				// The per-batch datasets are combined by a union onto an empty dataset that has
				// the first batch's row meta.
				RowMeta dataMeta = ((DataSet) detailDatasets.iterator().next()).getRowMeta();
				Algo algo = Algo.create(this.getClass() + "loadDataByFilter");
				DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);
				detailDataset = emptySet.union(detailDatasets.toArray(new DataSet[0]));


				bar.setPercent(70);
				// A copy feeds the bill-id cache used by linkPage, so the union itself can still
				// be cached.
				DataSet copy = detailDataset.copy();
				cacheQueryAndRefreshBizBillId(copy);
				CacheHint cacheHint = new CacheHint();
				Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXPCOST_DATASET_TIMEOUT);
				// The cache lives for the configured number of minutes, and onProgress reads it by
				// id within that time.
				cacheHint.setTimeout(timeoutMin, TimeUnit.MINUTES);
				CachedDataSet cache = detailDataset.cache(cacheHint);
				String cacheId =cache.getCacheId();
				getPageCache().put("cacheId", cacheId);
				bar.setPercent(90);
			} catch (Throwable e) {

				// The error text is the stack trace placed behind the exPreStr prefix.
				getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				logger.error("异常成本处理查询失败", e);
			} finally {
				// The dataset is closed after caching, and also when any step fails.
				if (detailDataset != null) {
					detailDataset.close();
				}
			}
		}, MaccTaskType.CAL_EXPBILLCOST, RequestContext.get());


	}

	/**
	 * 处理原始数据：过滤
	 * @param detailDataset 原始数据
	 * @param costAccountFilter 核算账簿条件
	 * @param isCostRecordDetail 是否按子要素行转列
	 *
	 * @return 过滤后的数据
	 */
	private DataSet doTransDetailData(DataSet detailDataset, QFilter costAccountFilter, boolean isCostRecordDetail) {
		// Filters one batch of cost record rows, marks in-transit and invoice-written-off entries,
		// then pivots sub-elements when the account records them.
		DynamicObject dataEntity = (DynamicObject)(this.getModel().getDataEntity());

		EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String billStatus = (String) map.get(this.BILLSTATUS);
		// With a bill status chosen, only rows whose business bill is audited stay.
		if (null == billStatus || billStatus.length() == 0) {
		} else {
			detailDataset = this.filterCal_BillAudit(detailDataset);
		}
		//根据年度和期间过滤
		int year = this.getModel().getValue("year") == null ? 0 : (Integer)this.getModel().getValue("year");
		int period = this.getModel().getValue("periodnum") == null ? 0 : (Integer)this.getModel().getValue("periodnum");
		// Year and period are passed as year*100+period, for example 202403, to the validator's
		// filter.
		if (year > 0 && period > 0) {
			detailDataset = validator.filterQueryData(detailDataset, year * 100 + period);
		}

		//收集业务单据及分录id
		Set<Long> bizBillIds = new HashSet<>(16);
		Set<Long> bizBillEids = new HashSet<>(16);
		Set<Long> entryIdSet = new HashSet<>(16);
		// Iterates a copy so detailDataset stays readable for the joins below.
		for (Row row : detailDataset.copy()) {
			Long bizBillId = row.getLong("bizbillid");
			bizBillIds.add(bizBillId);
			bizBillEids.add(row.getLong("entry.bizbillentryid"));
			entryIdSet.add(row.getLong("entry.id"));
		}
		//查询生单关系表
		String wfRecordSels = "entry.billentryid wfbizbillentryid";
		QFilter bizBillIdsF = new QFilter("entry.billid", "in", bizBillIds);
		QFilter bizBillEidsF = new QFilter("entry.billentryid", "in", bizBillEids);
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter billTypeF = new QFilter("entry.billtype", "in", omBitype);
		// Outsourcing writeoff records from both record tables are grouped by entry id, so the
		// left join adds at most one match per row. A non-null wfbizbillentryid later marks the
		// row as in transit.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omwrfrecord", wfRecordSels, new QFilter[]{bizBillIdsF, bizBillEidsF,billTypeF}, null);
		DataSet inOsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord", wfRecordSels, new QFilter[]{bizBillIdsF, bizBillEidsF,billTypeF}, null);
		DataSet wfRecordDs = dataSet.union(inOsDataSet).groupBy(new String[]{"wfbizbillentryid"}).finish();
		//左关联生单关系
		detailDataset = detailDataset.leftJoin(wfRecordDs).on("entry.bizbillentryid", "wfbizbillentryid")
				.select(detailDataset.getRowMeta().getFieldNames(), wfRecordDs.getRowMeta().getFieldNames())
				.finish();




		long calOrgId = dataEntity.getDynamicObject(CALORG).getLong("id");
		Boolean estimateSetting = getEstimateSetting(calOrgId);
		// The setting is kept in the page cache for loadRowData and setEntityEnableAndVisible.
		getView().getPageCache().put("estimateSetting", estimateSetting.toString());
		if(estimateSetting) {
			// With the estimate setting, in-transit rows are dropped.
			detailDataset = detailDataset.filter("wfbizbillentryid is null");
		}else {
			// Without the estimate setting, split-created invoice writeoff records are joined by
			// ancestor entry, so a non-null entry.ancestorentryid marks the row as written off;
			// ExpBillCostFilterFunction then filters the result.
			DataSet ominFPWFDs = queryOminFPWFEntryids(entryIdSet, costAccountFilter);
			detailDataset = detailDataset.leftJoin(ominFPWFDs).on("entry.id", "entry.ancestorentryid")
					.select(detailDataset.getRowMeta().getFieldNames(), ominFPWFDs.getRowMeta().getFieldNames())
					.finish();
			detailDataset = detailDataset.filter(new ExpBillCostFilterFunction());
		}


		//根据核算账簿的设置，按A.行列合一 B.行转列（维度子要素设置） 组织数据
		if (isCostRecordDetail) {
			DynamicObjectCollection costSubElement = ((DynamicObject)(this.getModel().getDataEntity())).getDynamicObjectCollection(COSTSUBELEMENT);
			Set<String> elementNumSet = this.getElementNumSet(costSubElement);
			// Element mode groups by entry id and reduces each group to one row with a cost and a
			// unit cost column per selected sub-element number.
			detailDataset = detailDataset.groupBy(new String[]{"entry.id"})
					.reduceGroup(new ExpBillCostRowToColFunction(detailDataset.getRowMeta(), elementNumSet));
		}
		//按参数启用移动加权平均过滤
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EXPCOST_MOVE_AVG_WEIGHT_FILTER)) {
			// The moving-average filter runs only when the database parameter enables it.
			ExpBillCostMoveAvgWeightFilter filter = new ExpBillCostMoveAvgWeightFilter(this.getModel());
			detailDataset = filter.inTimeCalFilter(detailDataset);

		}

		return detailDataset;
	}

	private Boolean getEstimateSetting(Long calOrgId) {
		// The estimation parameter is read from the app parameter cache for this org; an absent
		// value counts as false.
		AppParam appParam =  new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation")
				==null? Boolean.FALSE: (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation");
	}

	/**
	 * 获取子要素编码集合
	 */
	private Set<String> getElementNumSet(DynamicObjectCollection costSubElement) {
		// Numbers are kept as stored, not lower-cased.
		Set<String> elementNumSet = new HashSet<>(16);
		Iterator<DynamicObject> iterator = costSubElement.iterator();
		while (iterator.hasNext()) {
			DynamicObject info = iterator.next();
			String number = info.getDynamicObject("fbasedataid").getString("number");
			elementNumSet.add(number);
		}
		return elementNumSet;
	}

	/**
	 * 只保留业务单据已审核（billstatus=C）的数据
	 */
	private DataSet filterCal_BillAudit(DataSet detailDataset) {
		// Groups distinct bizbillids by business entity and queries each entity for the ids whose
		// billstatus is C, in chunks of at most 100000 ids.
		Map<String, Set<Long>> tableNameAndIds = new HashMap<>(16);
		List<OrmInput> orm = new ArrayList<>(16);
		DataSet idDataSet = detailDataset.copy().select(new String[]{"bizentityobject", "bizbillid"}).distinct();
		for (Row row : idDataSet) {
			String tableName = row.getString("bizentityobject");
			Long preId = row.getLong("bizbillid");
			if (!tableNameAndIds.containsKey(tableName)) {
				Set<Long> ids = new HashSet<>(16);
				ids.add(preId);
				tableNameAndIds.put(tableName, ids);
			} else {
				Set<Long> ids = tableNameAndIds.get(tableName);
				ids.add(preId);
				// A set that reaches 100000 is queued at once and dropped from the map, so the
				// next id of that entity starts a new set. 250000 ids give two full chunks here
				// and leave 50000 for the loop below.
				if (ids.size() >= 100000) {
					QFilter q = new QFilter("id", "in", ids);
					q.and(new QFilter("billstatus", "=", "C"));
					orm.add(new OrmInput(this.getClass().getName(), tableName, "id,billstatus", new QFilter[]{q}));
					tableNameAndIds.remove(tableName);
				}

			}


		}
		for (Map.Entry<String, Set<Long>> entry : tableNameAndIds.entrySet()) {
			String tableName = entry.getKey();
			Set<Long> ids = entry.getValue();
			Lists.partition(new ArrayList<>(ids), 100000).forEach(list -> {
				QFilter q = new QFilter("id", "in", list);
				q.and(new QFilter("billstatus", "=", "C"));
				orm.add(new OrmInput(this.getClass().getName(), tableName, "id,billstatus", new QFilter[]{q}));
			});

		}

		Set<Long> legalPreIds = new HashSet<>(16);
		// All chunk queries run through one algorithm dataset built over the ORM inputs.
		if (0 != orm.size()) {
			DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
			Iterator<Row> rowIterator = dataSet.iterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Long preId = row.getLong("id");
				legalPreIds.add(preId);
			}
		}
		// With no audited ids the result is an empty dataset with the same columns.
		detailDataset = legalPreIds.size() > 0 ? detailDataset.filter((new QFilter("bizbillid", "in", legalPreIds)).toString()) : detailDataset.filter(QFilter.of("1!=1", new Object[0]).toString());
		return detailDataset;
	}

	private void setCommonFs() {
		try {
			// Chooses the columns the free filter grid offers. Candidates are fields of
			// cal_costrecord_subentity that are not unit, numeric, amount, user, currency or time
			// typed and do not start with sub_, limited to the configured field list.
			this.getView().setVisible(Boolean.valueOf(true), new String[]{"flexpanelap_common"});
			String[] expCostFilter = CommonSettingHelper.getExpCostFilter();
			final Set<String> exFieldSet = expCostFilter == null ? new HashSet() :
					Arrays.stream(expCostFilter)
							.filter(s -> !StringUtils.isEmpty(s))
							.collect(Collectors.toSet());
			MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
			Map<String, IDataEntityProperty> allFields = type.getAllFields();
			IDataEntityProperty pro = null;
			Set<String> fsCol = new HashSet(32);
			for (Map.Entry<String, IDataEntityProperty> field : allFields.entrySet()) {
				pro = field.getValue();
				//排除单位、数值、用户、币别及时间日期类型的字段
				if (pro instanceof UnitProp) {
					continue;
				}
				if (pro instanceof LongProp) {
					continue;
				}
				if (pro instanceof IntegerProp) {
					continue;
				}
				if (pro instanceof QtyProp) {
					continue;
				}
				if (pro instanceof DecimalProp) {
					continue;
				}
				if (pro instanceof AmountProp) {
					continue;
				}
				if (pro instanceof UserProp) {
					continue;
				}
				if (pro instanceof CurrencyProp) {
					continue;
				}
				if (pro instanceof BigIntProp) {
					continue;
				}
				if (pro instanceof TimeProp) {
					continue;
				}
				if (pro instanceof DateTimeProp) {
					continue;
				}
				// 排除sub_开头的属性
				if (!StringUtils.isEmpty(field.getKey()) && field.getKey().startsWith("sub_")) {
					continue;
				}
				//筛选字段配置
				if (!exFieldSet.isEmpty() && !exFieldSet.contains(field.getKey())) {
					continue;
				}
				fsCol.add(field.getKey());
			}
			// Without a configured list no column is offered, and the panel is hidden below.
			if (exFieldSet.isEmpty()) {
				fsCol.clear();
			}
			// Fields listed in commonfs_ignore are always removed.
			fsCol.removeAll(new ArrayList(Arrays.asList(commonfs_ignore)));
			final Set<String> finalFsCol = fsCol;
			if (finalFsCol.isEmpty()) {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"flexpanelap_common"});
			}
			this.setCols4FilterGrid("cal_costrecord_subentity", "commonfs", new Predicate<Map<String, Object>>() {
				@Override
				public boolean test(Map<String, Object> info) {
					boolean result = false;
					// A column is kept when the first part of its dotted name (material for
					// material.number) is in the set, unless it belongs to one of the three listed
					// sub-entries.
					String fieldName = (String) info.get("fieldName");
					String entryEntity = (String) info.get("entryEntity");
					if (fieldName != null) {
						String[] splitName = fieldName.split("\\.");
						if (finalFsCol.contains(splitName[0])) {
							result = true;
						}
					}
					if (!StringUtils.isEmpty(entryEntity) && (
							"subentryentity".equals(entryEntity) ||
									"subentryentityest".equals(entryEntity) ||
									"subentrycostelement".equals(entryEntity)
					)
					) {
						result = false;
					}
					return result;
				}
			});
		} catch (Exception e) {
			this.getView().showErrorNotification(ResManager.loadKDString("", "", "", new Object[0]));

		}

	}

	private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
		// Clears the grid condition before setting columns; a blank entity name leaves the grid
		// with no columns.
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(grid);
		filterGrid.SetValue(new FilterCondition());
		List<Map<String, Object>> cols;
		if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
			filterGrid.setFilterColumns(new ArrayList<>());
		} else {


			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
			// Columns are built without empty-alias fields, compare types or base data id fields,
			// then passed through the predicate.
			GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(entityType);
			filterFieldsParameter.setNeedAliasEmptyFieldProp(false);
			filterFieldsParameter.setNeedFieldCompareType(false);
			filterFieldsParameter.setNeedBasedataIdField(false);

			cols = (List) EntityTypeUtil.createFilterColumns(filterFieldsParameter).stream().filter(predicate).collect(Collectors.toList());
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.setFilterColumns(cols);

		}
	}

	/**
	 * 分批通过where in 查询明细成本结果集
	 *
	 * @param filters          通过界面录入的过滤条件
	 * @param costAccountFilter 成本核算账簿对应的过滤条件
	 * @return 成本记录明细的多组结果集
	 */
	private Set<DataSet> buildDetailData(QFilter filters, QFilter costAccountFilter, boolean isCostRecordDetail) {
		// Builds the select list, adds status and account type conditions to filters, finds the
		// entry ids, then queries and transforms them in batches of up to 100000 ids.
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		StringBuilder fields = new StringBuilder();
		fields.append("id,calbillid,bizbillid,isinitbill,");
		fields.append("calorg.id,calorg.name,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
		fields.append("costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
		fields.append("billtype,billno,calbilltype,billstatus,bizdate,bookdate,localcurrency,localcurrency.priceprecision,localcurrency.amtprecision,writeofftype,");
		fields.append("entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum,");
		fields.append("entry.assist,entry.lot as lot,entry.project,entry.project.number as projectnumber,entry.ispresent,");
		fields.append("entry.owner.id as ownerid,entry.owner.id,entry.ownertype,");
		fields.append("entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,");
		fields.append("entry.location.id,entry.location.name,entry.location.number as locationnumber,");
		fields.append("entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
		fields.append("entry.manufacturecost,entry.resource,entry.id,entry.calentryid,entry.bizbillentryid,");
		fields.append("entry.materialcost,entry.fee,entry.processcost");
		fields.append(",calorg,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy");
		//加工成本多维度
		fields.append(",entry.unitmaterialcost,entry.unitfee,entry.unitprocesscost");
		//成本记录多维度
		fields.append(",entry.calrange as calrange,entry.caldimension.caldimension as caldimensionstr");

		fields.append(",storageorgunit,entry.configuredcode as configuredcode,entry.assist as assist,entry.mversion as mversion");
		fields.append(",entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter");
		//entry.owner为查询字段，entry.owner.id为显示字段，这里两者都要
		fields.append(",entry.owner as owner,costaccount.id as costaccount").append(",entry.material as material");

		//项目类业务 功能里面要传这些核算维度对象到结果集
		fields.append(",entry.project as project,entry.location as location,entry.warehouse as warehouse");

		// Element mode also selects one row per sub-element of each entry, which doTransDetailData
		// later pivots.
		if (isCostRecordDetail) {
			//成本明细额外查询成本子要素及其成本字段
			fields.append(",entry.subentrycostelement.costsubelement.number as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost,entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost");
		}

		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(), "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		// Empty parts are dropped: an empty divide basis with dimensions a,b gives {a, b}.
		Set<String> costRecordDim = Stream.of((divStr + "," + calDimensionStr).split(",")).filter(t -> !kd.bos.util.StringUtils.isEmpty(t)).collect(Collectors.toSet());
		costRecordDim.add("calrange");
		//查询多维度字段
		costRecordDim.add("material");
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		for (String allField : costRecordDim) {
			// A name already selected, by alias or path, is not added again, so no alias is
			// selected twice.
			if (CommonUtils.isFieldSelected(fields.toString(), allField)) {
				continue;
			}
			IDataEntityProperty property = costRecordEntityType.findProperty(allField);
			if (property == null) {
				continue;
			}
			// Head fields are selected by name and entry fields through the entry. path, both with
			// their plain name as alias.
			if (!(property.getParent() instanceof EntryType)) {
				//不是分录属性
				fields.append(",").append(allField).append(" as " ).append(allField);
			} else {
				fields.append(",entry.").append(allField).append(" as ").append(allField);
			}
		}
		boolean trigger = false;
		String[] accountTypes = (String[]) ((String[]) map.get(ACCOUNTTYPE));
		// A chosen bill status adds the status-related columns once; trigger records that, so the
		// account type branch does not add them again.
		if (billStatus != null && billStatus.length() != 0) {
			trigger = true;
			fields.append(",bizentityobject,");
			fields.append("entry.standardcost as standardcost,");
			fields.append("entry.unitstandardcost as unitstandardcost,");
			fields.append("entry.accounttype as calaccounttype,");
			fields.append("billstatus as calbillstatus");
			QFilter billStatusf;
			// Status B takes entries in status B and, with real-time calculation on, only those
			// whose calculation status is error; any other status takes status C entries.
			if ("B".equals(billStatus)) {
				billStatusf = new QFilter("entry.entrystatus", "=", "B");
				if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {// 是否实时核算
					//实时核算时只取核算状态为异常的分录
					billStatusf.and(new QFilter("entry.ecalstatus", "=", CalStatusEnum.ERROR.getValue()));
				}
			} else {
				billStatusf = new QFilter("entry.entrystatus", "=", "C");
			}
			filters.and(billStatusf);
		} else {
			// Without a bill status only status C entries are read.
			QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
			filters.and(billStatusf);
		}

		//成本类型过滤
		if (accountTypes != null && accountTypes.length != 0) {
			if (!trigger) {
				//过滤成本类型，需要加上成本类型的过滤条件，此处不能等于标准成本字段就查不出来了，所以逐一定义好所有字段。
				fields.append(",bizentityobject,");
				fields.append("entry.standardcost as standardcost,");
				fields.append("entry.unitstandardcost as unitstandardcost,");
				fields.append("entry.accounttype as calaccounttype,");
				fields.append("billstatus as calbillstatus");
			}

			DynamicObject dataEntity = this.getModel().getDataEntity();
			boolean isLessPrice = dataEntity.getBoolean("islessprice");
			// 加上成本类型的过滤条件
			QFilter cur = QFilter.of("1!=1");
			// Starts from an always-false condition so that the OR keeps only rows matching a
			// chosen type. With islessprice on, a standard cost type also needs unit standard cost
			// at most 0, and any other type needs unit actual cost at most 0.
			for (String accountTypeVal : accountTypes) {
				QFilter q = new QFilter("entry.accounttype", "in", accountTypeVal);
				if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeVal)) {
					if (isLessPrice) {
						q.and(new QFilter("entry.unitstandardcost", "<=", 0));
					}
				} else {
					if (isLessPrice) {
						q.and(new QFilter("entry.unitactualcost", "<=", 0));
					}
				}
				cur.or(q);
			}
			// QFilter.and changes the filters object the caller passed in.
			filters.and(cur);
		}
		// Entry ids come from a lighter id-only query and are then batched, so each in-list stays
		// within 100000 ids.
		Set<Long> entryIdSet = getEntryidSet(filters, costAccountFilter);
		//分批按分录ID查询，避免查询条件过大
		List<Set<Long>> batchList = getBatchIdList(entryIdSet);

		Set<DataSet> billIOs = new HashSet<>(16);
		// 基础资料扩展字段
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		// Extension fields are appended only when they are not already selected and exist on
		// cal_costrecord.
		for (String name : exFieldSet) {
			if (CommonUtils.isFieldSelected(fields.toString(), name)) {
				continue;
			}
			IDataEntityProperty property = costRecordEntityType.findProperty(name);
			if (property == null) {
				continue;
			}
			if (!(property.getParent() instanceof EntryType)) {
				fields.append(",").append(name).append(" as " ).append(name);
			} else {
				fields.append(",entry.").append(name).append(" as ").append(name);
			}
		}

		Long totalRowCount = 0L;
		bar.setPercent(50);
		if (batchList != null && batchList.size() > 0) {
			// Rows are counted on a copy. Once the running count passes PAGE_LIMIT no further
			// batch is queried, so with a limit of 5000 a first batch of 6000 rows is the only one
			// read.
			for (Set<Long> entryidSetSplit : batchList) {
				QFilter entryIdf = new QFilter("entry.id", "in", entryidSetSplit);
				DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass() + "buildDetailData", "cal_costrecord_subentity", fields.toString(),
						new QFilter[]{entryIdf}, null);


				DataSet detailDataSet = doTransDetailData(billIO, costAccountFilter, isCostRecordDetail);
				for (Row row : detailDataSet.copy()) {
					totalRowCount++;
				}

				billIOs.add(detailDataSet);
				// 累计行数超过限制时不再查询后续批次
				if (totalRowCount > PAGE_LIMIT) break;
			}
		} else {
			// With no entry ids, an always-false query still yields one dataset with the full
			// column set, so the caller always receives at least one dataset with a row meta.
			QFilter entryIdf = QFilter.of("1 <> 1");
			DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass() + "buildDetailData", "cal_costrecord_subentity", fields.toString(),
					new QFilter[]{entryIdf}, null);
			billIOs.add(doTransDetailData(billIO, costAccountFilter, isCostRecordDetail));
		}
		return billIOs;
	}

	private Set<Long> getEntryidSet(QFilter filters, QFilter costAccountFilter) {
		// Reads head and entry ids for the filter, at most the configured maximum number of rows,
		// and flushes them in chunks. Whenever more than the configured split size of entry ids
		// gathers, purchase entries with split write-off children are removed and the rest are
		// kept; with a split size of 1000, a flush happens at the 1001st id.
		Set<Long> entryidSet = new HashSet<>(16);

		Integer maxRow = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DYNFORM_QUERY_MAXSIZE);
		DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", "id,entry.id",
				new QFilter[]{filters},
				"", maxRow);

		Set<Long> tempEntryidSet = new HashSet<>(16);
		Set<Long> tempIdSet = new HashSet<>(16);
		for (Row row : idSet1DataSet) {
			Long entryid = row.getLong("entry.id");
			tempEntryidSet.add(entryid);

			tempIdSet.add(row.getLong("id"));
			if (tempEntryidSet.size() > CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
				removeSpritedEntryids(tempIdSet, tempEntryidSet, costAccountFilter);
				entryidSet.addAll(tempEntryidSet);
				tempEntryidSet = new HashSet<>(16);
				tempIdSet = new HashSet<>(16);
			}
		}
		if (tempEntryidSet.size() > 0) {
			removeSpritedEntryids(tempIdSet, tempEntryidSet, costAccountFilter);
			entryidSet.addAll(tempEntryidSet);
		}
		return entryidSet;
	}

	private DataSet queryOminFPWFEntryids(Set<Long> entryidSet, QFilter costAccountFilter) {
		// Finds outsourcing records split from the given entries that have write-off status A,
		// write-off type B and are not charged off. The ancestor entry id is the only column
		// returned, and it is used as a join marker.
		QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet);
		q.and("issplitcreate", "=", '1');
		q.and("writeoffstatus", "=", 'A');
		q.and("writeofftype", "=", 'B');
		q.and("ischargeoffed", "=", false);
		q.and("ischargeoff", "=", false);
		String[] ominBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		q.and("bizentityobject", "in", ominBitype);
		DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "entry.ancestorentryid",
				new QFilter[]{q, costAccountFilter},
				"");
		return idSet2DataSet;
	}

	private void removeSpritedEntryids(Set<Long> idSet, Set<Long> entryidSet, QFilter costAccountFilter) {
		// Purchase entries that have a split-created write-off child matching the same conditions
		// are removed from entryidSet in place. The sharding hint limits the record table to the
		// given head ids.
		if (!entryidSet.isEmpty()) {
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {
				QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet);
				q.and("issplitcreate", "=", '1');
				q.and("writeoffstatus", "=", 'A');
				q.and("writeofftype", "=", 'B');
				q.and("ischargeoffed", "=", false);
				q.and("ischargeoff", "=", false);
				String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
				q.and("bizentityobject", "in", purBitype);
				DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "id,entry.ancestorentryid",
						new QFilter[]{q, costAccountFilter},
						"");
				Set<Long> entryidSet2 = new HashSet<>(16);
				for (Row row : idSet2DataSet) {
					Long ancestorentryid = row.getLong("entry.ancestorentryid");
					entryidSet2.add(ancestorentryid);
				}
				if (!entryidSet2.isEmpty()) {
					entryidSet.removeAll(entryidSet2);
				}
			}
		}
	}

	private QFilter getCostAccountBookdateFilter() {
		//过滤期间
		QFilter filter;
		// Starts from 1=1 and adds the same period conditions that buildFilter uses: initial bills
		// up to the period end, or this period's non-initial bills booked inside it.
		filter = QFilter.of("1=1");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject info = dataEntity.getDynamicObject(this.COSTACCOUNT);
		int yearNum = dataEntity.getInt(this.YEAR);
		int periodNum = dataEntity.getInt(this.PERIODNUM);
		String policyID = info.getString("calpolicy.id");
		DynamicObject policyInfo = (DynamicObject) BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		//根据期间类型判断
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		// A year and period that do not exist in the policy's period type stop the query.
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		boolean onlyIsInitBill = dataEntity.getBoolean(this.ONLYISINITBILL);
		//业务日期过滤到那一期间
		if (onlyIsInitBill) {
			// 选取取初始数的 不取本期间
			filter.and(new QFilter("isinitbill", "=", '1'));
			filter.and("bookdate", "<=", period.getDate("enddate"));
			filter.and("period", "<=", period.get("id"));
		} else {
			// 选取本期的
			filter.and("period", "=", period.get("id"));
			filter.and(new QFilter("isinitbill", "=", '0'));
			filter.and("bookdate", ">=", period.getDate("beginDate"));
			filter.and("bookdate", "<=", period.getDate("enddate"));
		}
		return filter;
	}

	/**
	 * 将汇总数据集加载到单据体，并缓存单据体分录ID与行位置的对应关系
	 */
	private void loadRowData(DataSet gatherDataset) {
		// Replaces the entry with the dataset rows in batches and records where each row landed.
		// Extra dimension and extension fields are added to the setter only when cal_costrecord
		// has them, the setter lacks them and the entry type has them; ext remembers their
		// positions.
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		this.getModel().beginInit();
		DataEntityPropertyCollection dataEntity = model.getEntryEntity("entryentity").getDynamicObjectType().getProperties();
		model.deleteEntryData(ENTRYENTITY);
		TableValueSetter vs = getTableValueSetter();
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		//来自于成本核算维度cal_bd_costaccount
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(), "cal_bd_costaccount");
		// 核算维度和现在的多维度
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();

		Set<String> costRecordDim = Stream.of((divStr + "," + calDimensionStr).split(","))
				.filter(s -> !kd.bos.util.StringUtils.isEmpty(s)).collect(Collectors.toSet());
		Map<String, Integer> ext = new HashMap<>();
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		for (String allField : costRecordDim) {
			if (costRecordEntityType.findProperty(allField) != null
					&& !vs.getFields().contains(allField)) {
				if (dataEntity.get(allField) != null) {
					vs.addField(allField);
					ext.put(allField, vs.getFields().size() - 1);
				}


			}
		}
		for (String name : exFieldSet) {
			if (costRecordEntityType.findProperty(name) != null
					&& !vs.getFields().contains(name)) {
				if (dataEntity.get(name) != null) {
					vs.addField(name);
					ext.put(name, vs.getFields().size() - 1);
				}
			}
		}

		// 查询不合法的bizbillid
		Set<Long> illegalBizBillIds = new HashSet<>(16);
		boolean isMoveOrFIFO = false;
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String[] accountTypes = (String[]) map.get(ACCOUNTTYPE);
		String estimateSettingStr = this.getView().getPageCache().get("estimateSetting");
		Boolean estimateSetting = Boolean.valueOf(estimateSettingStr);
		// For MOVE_ADD_AVERAGE or FIN_FOUT types, rows already in a group record of type 1 are
		// skipped. The values read from selectField are compared with each row's entry.calentryid.
		if (accountTypes != null) {
			Set<String> accountTypeValues = new HashSet<>(Arrays.asList(accountTypes));
			if (accountTypeValues.contains(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue())
					|| accountTypeValues.contains(AccountTypeEnum.FIN_FOUT.getValue())) {
				isMoveOrFIFO = true;
				Set<Long> bizBillIds = new HashSet<>(16);
				Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
				for (Row row : gatherDataset.copy()) {
					Long bizbillId = row.getLong("bizbillid") == null ? 0L : Long.parseLong(row.getLong("bizbillid").toString());
					String bizentityobject = row.getString("bizentityobject");
					bizBillIds.add(bizbillId);
					if (StringUtils.isNotEmpty(bizentityobject)) {
						Set<Long> bizbillids = form2BizbillIdMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
						bizbillids.add(bizbillId);
					}
				}
				// The group model decides both the record table and which entry id column is read.
				boolean newGroupModel = AcctGroupModelHelper.isNewGroupModel();
				String selectField;
				if (newGroupModel){
					selectField = "entryentity.calentryid";
				} else{
					selectField = "entryentity.billentryid";
				}
				DataSet dataSet = null;
				// 业务分组模式
				if (AcctGroupModelHelper.isBizGroupModel()){
					dataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
					dataSet = dataSet.filter("type = '1'").select("calentryid as entryentity.calentryid");
				} else {
					String tableName = newGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
					QFilter[] q = {new QFilter("entryentity.bizbillid", "in", bizBillIds), new QFilter("entryentity.type", "=", "1")};
					dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), tableName, selectField, q, null);
				}
				for (Row row : dataSet) {
						illegalBizBillIds.add(row.getLong(selectField));
				}
			}
		}



		Map<String,Integer> gaterhMap = new HashMap<>(50);
		Row row = null;
		int rowIndex=0;
		RowMeta costRecordRowMeta = gatherDataset.getRowMeta();
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT).getLong("id"));

		// The dataset is read once here, after its copy served the id collection above.
		while (gatherDataset.hasNext()) {
			row = gatherDataset.next();
			if (isMoveOrFIFO && illegalBizBillIds.contains(row.getLong("entry.calentryid"))) {
				// 跳过非法的情况
				continue;
			}
			// Zero-quantity rows are still added to the entry here. The quantity check below only
			// keeps them out of gaterhMap; rowIndex still advances past them.
			loadRowData(row, vs, estimateSetting, ext, costRecordRowMeta, dataEntity, isCostRecordDetail);
			int rowCount = vs.getCount();
			// Every 1000 rows go to the model in one batch call, and a fresh setter is built with
			// the extra fields in the same order, so the positions held in ext stay valid.
			if (rowCount >= 1000) {
				//来批量表体添加
				model.batchCreateNewEntryRow(ENTRYENTITY, vs);
				vs = getTableValueSetter();
				for (String allField : costRecordDim) {
					if (costRecordEntityType.findProperty(allField) != null
							&& !vs.getFields().contains(allField)) {
						if (dataEntity.get(allField) != null) {
							vs.addField(allField);
						}
					}
				}
				for (String name : exFieldSet) {
					if (costRecordEntityType.findProperty(name) != null
							&& !vs.getFields().contains(name)) {
						if (dataEntity.get(name) != null) {
							vs.addField(name);
						}
					}
				}
			}
			BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
			//数量为零的数据不记录行位置
			if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
				rowIndex++;
				continue;
			}
			//单据体EntityID 与行所在位置集合
			String gatherKey = row.getString("entry.id");
			// Keys are entry ids as text, matching the entry_id column that a spreadsheet upload
			// carries.
			gaterhMap.put(gatherKey,rowIndex);
			rowIndex++;
		}
		int rowCount=vs.getCount();
		if(rowCount>0){
			model.batchCreateNewEntryRow(ENTRYENTITY,vs);
		}
		this.getModel().endInit();

		// The map is saved after the rows, so an upload before the first query finds no map and
		// does nothing.
		this.getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));

		this.getView().updateView("entryentity");
	}

	private TableValueSetter getTableValueSetter() {
		// 定义表格设置器，指定要导入的单据体字段
		TableValueSetter vs = new TableValueSetter();
		// The order of fields here must match the order in which loadRowData fills its row array.
		// The two conditional blocks use the same conditions in both methods.
		vs.addField("billtype");//单据类型
		vs.addField("billno");//单据编号
		vs.addField("biztype");//业务类型
		vs.addField("bizdate");//交易日期
		vs.addField("bookdate");//会计日期
		vs.addField("isinitbill");//是否初始化数据
		vs.addField("storageorgunit");//核算组织
		vs.addField("material");//物料
		vs.addField("materialentry");//物料基础资料
		vs.addField("materialid");//物料基础资料ID
		vs.addField("materialname");//物料名称
		vs.addField("ownertype");//货主类型
		vs.addField("owner");//货主
		vs.addField("auxproperty");//辅助属性
		vs.addField("lot");//批号
		vs.addField("project");//项目
		vs.addField("ispresent");//是否赠品
		vs.addField("warehouse");//仓库
		vs.addField("location");//库位
		vs.addField("baseunit");//基本单位
		vs.addField(BASEQTY);//数量
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		vs.addField("actualcost");//金额
		//如果存在标准成本方案，则标准成本显示
		List<String> container = new ArrayList<>(16);
		// Standard cost columns are included only when standard cost is among the chosen account
		// types.
		if (getChosenAccountType(container).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
			vs.addField("unitstandardcost");//标准成本
			vs.addField("standardcost");//标准成本金额
		}
		if (billStatus != null || (accountType != null && accountType.length != 0)) {
			vs.addField("calaccounttype");//核算类型
		}
		vs.addField(UNITACTUALCOST);//单位成本
		vs.addField("unitmaterialcost");//单位材料成本
		vs.addField("materialcost");//材料成本
		vs.addField("unitfee");//单位费用
		vs.addField("fee");//费用
		vs.addField("unitprocesscost");//单位加工费
		vs.addField("processcost");//加工费

		//成本子要素
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		// Each selected sub-element adds its unit cost field and then its cost field, in selection
		// order.
		for(DynamicObject costSubElement:costSubElements){
			DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
			String subEleNum = info.getString("number");
			vs.addField(subEleNum+"_unitcost");
			vs.addField(subEleNum+"_cost");
		}
		//隐藏字段
		vs.addField("entryid");//单据分录ID
		vs.addField("costrecordid");//成本核算单ID
		vs.addField("costaccountid");//核算维度ID
		vs.addField("bizentryid");//业务单据分录ID
		vs.addField("ownernumber");//货主编码
		vs.addField("warehousenumber");//仓库编码
		vs.addField("locationnumber");//库位编码
		vs.addField("storageorgunitnumber");//核算组织编码
		vs.addField("calbillstatus");//核算单状态
		vs.addField("bizentityobject");// 单据标识
		vs.addField("bizbillid");// 业务单据ID
		vs.addField("costrecordhead");// 成本记录单头
		vs.addField("costrecordentry");// 成本记录分录
		vs.addField("isclwf");// 在途控制
		vs.addField("isfpwf");
		vs.addField("wbs");// WBS
		vs.addField("profitcenter");// 利润中心

		return vs;
	}

	private List<String> getChosenAccountType(List<String> container){
		// 获取已选的核算类型，未选时返回传入的容器
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		// Returns a new list of the chosen types, or the list passed in when none is chosen; the
		// caller's list itself is not filled.
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		if (accountType != null){
			container = new ArrayList<>(Arrays.asList(accountType));
		}
		return container;
	}

	/**
	 * Builds one row array in the setter's field order, converting cost record columns into entry
	 * values.
	 */
	private void loadRowData(Row row, TableValueSetter vs, Boolean estimateSetting, Map<String, Integer> ext, RowMeta costRecordRowMeta, DataEntityPropertyCollection dataEntity, boolean isCostRecordDetail) {
		String biztype = getBizType(row);
		List<String> fields = vs.getFields();
		Object[] container = new Object[fields.size()];
		int index=0;
		container[index++] = row.get("billtype");//单据类型
		container[index++] = row.get("billno");//单据编号
		container[index++] = biztype;//业务类型
		container[index++] = row.get("bizdate");//交易日期
		container[index++] = row.get("bookdate");//会计日期
		container[index++] = row.get("isinitbill");//是否初始化数据
		container[index++] = row.get("storageorgunit.id");//组织
		// The material field gets the material number column, while materialentry and materialid
		// both get the material id.
		container[index++] = row.get("materialnumber");//物料
		container[index++] = row.get("entry.material.id");//物料 ID
		container[index++] = row.get("entry.material.id");//物料基础资料ID
		container[index++] = row.get("entry.material.name");//物料名称
		container[index++] = row.get("entry.ownertype");//货主类型
		// getOwnerByCache returns the owner id, used here and again for the ownernumber column.
		container[index++] = getOwnerByCache(row.getLong("ownerid"), "name");//货主
		container[index++] = row.get("entry.assist");//辅助属性
		container[index++] = row.get("lot");//批号
		container[index++] = row.get("entry.project");//项目
		container[index++] = row.get("entry.ispresent");//是否赠品
		container[index++] = row.get("entry.warehouse.id");//仓库
		container[index++] = row.get("entry.location.id");//库位
		container[index++] = row.get("entry.baseunit.id");//基本单位
		BigDecimal qty = row.getBigDecimal("entry.baseqty");
		container[index++] = qty;//数量
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		container[index++] = row.getBigDecimal("entry.actualcost");//金额
		List<String> chosenAccountType = new ArrayList<>(16);
		if (getChosenAccountType(chosenAccountType).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
			container[index++] = row.getBigDecimal("unitstandardcost");//单位标准成本
			container[index++] = row.getBigDecimal("standardcost");//标准成本金额
		}
		if (billStatus != null || (accountType != null && accountType.length != 0)) {
			container[index++] = row.get("calaccounttype");//核算类型
		}
		BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
		// 单位成本
		container[index++] = unitActualCost;
		BigDecimal materialCost = row.getBigDecimal("entry.materialcost");
		BigDecimal fee = row.getBigDecimal("entry.fee");
		BigDecimal processCost = row.getBigDecimal("entry.processcost");
		BigDecimal unitMatCost = BigDecimal.ZERO;
		BigDecimal unitFee = BigDecimal.ZERO;
		BigDecimal unitProcessCost = BigDecimal.ZERO;
		// Unit costs are totals divided by quantity at 10 decimals, so material 10 over quantity 3
		// gives 3.3333333333; zero quantity keeps them at 0.
		if(qty.compareTo(BigDecimal.ZERO) != 0){
			unitMatCost = materialCost.divide(qty,10, RoundingMode.HALF_UP);
			unitFee = fee.divide(qty,10, RoundingMode.HALF_UP);
			unitProcessCost = processCost.divide(qty,10, RoundingMode.HALF_UP);
		}
		// 非成本构成明细时直接取分录上的单位成本
		if (!isCostRecordDetail){
			unitMatCost = row.getBigDecimal("entry.unitmaterialcost");
			unitFee = row.getBigDecimal("entry.unitfee");
			unitProcessCost = row.getBigDecimal("entry.unitprocesscost");
		}
		container[index++] = unitMatCost;//单位材料成本
		container[index++] = materialCost;
		container[index++] = unitFee;//单位费用金额
		container[index++] = fee;
		container[index++] = unitProcessCost;//单位加工费
		container[index++] = processCost;

		//成本子要素
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		for(DynamicObject costSubElement:costSubElements){
			DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
			String subEleNum = info.getString("number");
			// In element mode the pivoted row holds each sub-element's cost under its number and
			// its unit cost under number_unitcost.
			BigDecimal subCost = row.getBigDecimal(subEleNum);
			BigDecimal unitSubCost = row.getBigDecimal(subEleNum+"_unitcost");
			container[index++] = unitSubCost;
			container[index++] = subCost;
		}
		// 隐藏字段
		container[index++] = row.get("entry.id");//单据体 ID
		container[index++] = row.get("id");//成本核算单 ID
		container[index++] = row.get("costaccount.id");//核算维度 ID
		container[index++] = row.get("entry.bizbillentryid");//业务单据体 ID
		container[index++] = getOwnerByCache(row.getLong("ownerid"), "number");//货主编码
		container[index++] = row.get("warehousenumber");//仓库编码
		container[index++] = row.get("locationnumber");//库位编码
		container[index++] = row.get("storageorgunitnumber");//核算组织编码
		container[index++] = row.get("calbillstatus");//核算单状态
		container[index++] = row.get("bizentityobject");// 单据标识
		container[index++] = row.get("bizbillid");// 业务单据ID
		container[index++] = row.get("id");// 成本记录单头
		container[index++] = row.get("entry.id");// 成本记录分录
		// 是否在途
		Object wfbizbillentryid = row.get("wfbizbillentryid");
		// A matched outsourcing writeoff record marks the row as in transit.
		if (wfbizbillentryid != null) {
			container[index++] = true;
		} else{
			container[index++] = false;
		}
		// 有暂估设置时为否，否则按是否存在源头分录判断
		if (estimateSetting){
			container[index++] = false;
		} else{
			Object ancestorentryid = row.get("entry.ancestorentryid");
			if (ancestorentryid != null) {
				container[index++] = true;
			} else{
				container[index++] = false;
			}
		}
		container[index++] = row.get("wbs");// WBS
		container[index++] = row.get("profitcenter");// 利润中心

		// Extra fields overwrite their remembered positions with the row value when the row has
		// that column.
		for(Map.Entry<String, Integer> entry:ext.entrySet()){
			Integer curIndex = entry.getValue();
			String key = entry.getKey();
			List<String> fieldNames = Arrays.stream(costRecordRowMeta.getFieldNames()).collect(Collectors.toList());
			if (vs.getFields().contains(key) && fieldNames.contains(key)) {
				// 仅填充单据体中存在的字段
				if (dataEntity.get(key) != null){
					container[curIndex]=  row.get(key);
				}
			}
		}
		vs.addRow(container);
	}

	private String getBizType(Row row) {
		//单据类型
		String biztype = row.get("calbilltype").toString();
		// IN and OUT become localized captions; other values pass through unchanged.
		biztype = biztype.equals("IN") ? ResManager.loadKDString("入库" , "ExpBillCostPlugin_8" , "fi-cal-formplugin" , new Object[0])
				: (biztype.equals("OUT") ? ResManager.loadKDString( "出库" , "ExpBillCostPlugin_9" , "fi-cal-formplugin" , new Object[0]) : biztype);
		return biztype;
	}

	/**
	 * 根据缓存获取对应的货主id值<br>
	 * 避免多次调用{@link BusinessDataServiceHelper#loadSingle}影响性能
	 */
	private long getOwnerByCache(Long ownerid, String colName) {
		// Null or 0 gives 0 without a lookup.
		if (null == ownerid || ownerid == 0) {
			return 0;
		} else {
			final String ownerkey = ownerid.toString();
			DynamicObject owner = ownerMap.get(ownerkey);
			if (null == owner) {
				// The owner is loaded once with id, name and number and kept in ownerMap for later
				// rows.
				owner = BusinessDataServiceHelper.loadSingle(ownerid, "bos_org", "id,name,number");
				ownerMap.put(ownerkey, owner);
			}
			return owner.getLong("id");
		}
	}

	/**
	 * 传进f7 名称 添加监听
	 * @param form 表单插件
	 * @param f7Name f7 名称
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Keys without a control on the view are skipped.
		for (String name : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// New pages get the default org and account, the free filter columns, an expanded filter
		// panel and islessprice on.
		super.afterCreateNewData(e);
		//获取核算组织和核算维度默认值
		this.initCalorgAndCostAccount();
		setCommonFs();
		// 默认展开过滤面板
		((Container)this.getControl("filterpanel")).setCollapse(this.falseValue);
		this.getModel().setValue("islessprice", '1');
	}

	/**
	 * 初始化核算组织、成本账簿
	 */
	private void initCalorgAndCostAccount() {

		// Custom parameters cus_orgid and cus_costaccount take priority when both are given.
		// Otherwise the user's default calculation org and its default cost account are used, and
		// with no org nothing is set.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), userOrgId, "cal_in_expbillcost");

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params.get("cus_costaccount") != null && params.get("cus_orgid") != null) {
			this.getModel().setValue(this.CALORG, Long.valueOf(params.get("cus_orgid").toString()));//核算组织赋值
			this.getModel().setValue("mainorg", Long.valueOf(params.get("cus_orgid").toString()));//核算组织赋值
			this.getModel().setValue(this.COSTACCOUNT, Long.valueOf(params.get("cus_costaccount").toString()));//成本账簿赋值
			costAccountChange();
		} else if (null != calOrgId && calOrgId != 0L) {
			this.getModel().setValue(this.CALORG, calOrgId);
			this.getModel().setValue("mainorg", calOrgId);

			//触发成本账簿
			Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
			if (null != costAccountid) {
				this.getModel().setValue(this.COSTACCOUNT, costAccountid);
				costAccountChange();
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Narrows each F7 list by the current page values. An id = -1 condition is used where the
		// list must show nothing.
		String sourceID = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (COSTACCOUNT.equals(sourceID)) {

			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "ExpBillCostPlugin_10", "fi-cal-formplugin", new Object[0]));
			}
			// Only accounts that have finished initialization and are enabled are listed; none
			// gives the empty -1 filter.
			Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
			QFilter qf = new QFilter("id", "=", -1L);
			if (endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()) {
				qf = new QFilter("id", "in", endInitCostAccountIds);
				qf.and("enable", "=", "1");
			}
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (STORAGEORGUNITFILTER.equals(sourceID)) {
			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			List<Long> storageOrgIdList = new ArrayList<>();
			if (null != calOrg) {
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			QFilter qf = new QFilter("id", "in", storageOrgIdList);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			// The list's existing quick filters are replaced, not added to.
			qFilters.clear();
			qFilters.add(qf);

		} else if (WAREHOUSEFILTER.equals(sourceID)) {

			// The warehouse list shows warehouses of the selected storage orgs, looked up by org
			// number; with none selected the in-list is empty.
			DynamicObjectCollection storageOrgs = this.getModel().getDataEntity().getDynamicObjectCollection(STORAGEORGUNITFILTER);
			List<Long> ids = new ArrayList<>();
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
		} else if (LOCATUINFILTER.equals(sourceID)) {

			DynamicObjectCollection warehouses = this.getModel().getDataEntity().getDynamicObjectCollection(WAREHOUSEFILTER);

			List<Long> ids = new ArrayList<>();
			if (warehouses != null && warehouses.size() > 0) {
				for (DynamicObject warehs : warehouses) {
					DynamicObject warehousesCol = warehs.getDynamicObject("fbasedataid");
					getLoactionIds(warehousesCol, ids);
				}
			}


			QFilter qf = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (OWNERFILTER.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
			QFilter q = new QFilter("id", "=", -1L);
			if (costAccount != null) {
				q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
			}
			((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
		} else if (CALORG.equals(sourceID)) {
			// A null org list from the permission helper leaves the list unfiltered.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_expbillcost", "47150e89000000ac");
			if (calorgList != null) {
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if (BILLTYPEFILTER.equals(sourceID)) {
			List<Long> numList = CostRecordQFilterHelper.getMatchBilltype("billtypematch");
			QFilter qf = new QFilter("id", "in", numList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (BDBIZTYPE.equals(sourceID)) {
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPEFILTER);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<Long> bizTypeIds = new HashSet<>();
			for (Object o : pkSet) {
				// Each selected bill type contributes its available and default business types; a
				// bill type with no default adds 0.
				Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
				for (JSONObject value : bizTypeMap.values()) {
					Map map = value.toJavaObject(Map.class);
					Set<Long> biztypeids = map.get("biztypeids") == null ? new HashSet<>() : (Set) map.get("biztypeids");
					long defaultbiztypeid = map.get("defaultbiztypeid") == null ? 0L : Long.parseLong((String) map.get("defaultbiztypeid"));
					//可用业务类型及默认业务类型
					bizTypeIds.addAll(biztypeids);
					bizTypeIds.add(defaultbiztypeid);
				}
			}
			QFilter qFilter = new QFilter("id", "in", bizTypeIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if (INVSCHEME.equals(sourceID)) {
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPEFILTER);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<String> bizTypeNumber = getBizTypeBybillType(pkSet);
			DynamicObjectCollection bizType = (DynamicObjectCollection) this.getModel().getValue(BDBIZTYPE);
			// Lists enabled schemes, narrowed to the selected bill types' forms and to the
			// selected business types when any are chosen.
			QFilter qFilter = new QFilter("enable", "=", trueValue);
			if (!bizTypeNumber.isEmpty()) {
				qFilter.and("billform", "in", bizTypeNumber);
			}
			Set<Object> bizTypIdSet = getMulDataPK(bizType);
			if (!bizTypIdSet.isEmpty()) {
				qFilter.and("bitypeentry.biztype", "in", bizTypIdSet);
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if (MATERIALFROM.equals(sourceID) || "materialto".equals(sourceID)) {
			ReportF7Helper.beforeF7Select4Material(event);
		}
	}

	/**
	 * Reads the bill type parameter FDATA JSON and returns, for this bill type, its enabled
	 * business type ids and a default id. The default is kept only if it is among the enabled
	 * ones.
	 */
	public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=");
		sql.append(billTypeId);
		Map<Long, JSONObject> result = new HashMap<>();
		// The id is a Long, so it is appended as a number.
		DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
		for (Row row : ds) {
			String fdata = row.getString("FDATA");
			Map map;
			if (!StringUtils.isEmpty(fdata)) {
				map = (Map) JSON.parseObject(fdata, Map.class);
				// With no business type entry, an empty object is returned at once.
				if (map.get("entryentity") == null) {//没有业务类型分录时返回空结果
					result.put(billTypeId, new JSONObject());
					return result;
				}
				JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
				if (map != null && arrays != null && arrays.size() > 0) {
					JSONObject rs = new JSONObject();
					JSONArray bizTypes = new JSONArray();
					for (Object obj : arrays) {
						JSONObject data = JSONObject.parseObject(obj.toString());
						if ("true".equals(data.getString("isdefault"))) {
							rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
						}
						if (data.getLong("biztypenumber_id") != null && data.getLong("biztypenumber_id") != 0L) {
							bizTypes.add(data.getLong("biztypenumber_id"));
						}
					}
					if (bizTypes.size() > 0) {
						Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype", new QFilter[]{new QFilter("enable", "=", '1'), new QFilter("id", "in", bizTypes)});
						if (bts != null && bts.size() > 0) {
							Set<Long> ids = new HashSet(bts.size());
							for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
								ids.add(Long.parseLong(m.getKey().toString()));
							}
							rs.put("biztypeids", ids);
							// A default of 5 with enabled ids {3, 4} is removed; with no enabled
							// types the default is removed as well.
							if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid"))) {//默认业务类型必须在可用业务类型中，否则清除
								if (!ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
									rs.remove("defaultbiztypeid");
								}
							}
						} else {
							rs.remove("defaultbiztypeid");//不可用默认业务类型清空
						}
					}
					result.put(billTypeId, rs);
				}
			}
		}
		return result;
	}

	/**
	 * Polled by the progress bar. Until cacheId appears it only reports the cached progress, 15 by
	 * default.
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		String cacheId = this.getPageCache().get("cacheId");
		String progress = this.getPageCache().get("progress");
		progress = StringUtils.isEmpty(progress) ? "15" : progress;
		int progressPercent = Integer.parseInt(progress);
		progressEvent.setProgress(progressPercent);
		if (!StringUtils.isEmpty(cacheId)) {
			ProgressBar bar = this.getView().getControl("progressbarap");
			bar.stop();
			// An error text stops the poll at 100, shows the text and clears the key.
			if (cacheId.contains(exPreStr)) {
				progressEvent.setProgress(100);
				this.getPageCache().put("progress", "100");
				this.getView().showErrorNotification(cacheId.replace(exPreStr, ""));
				this.getPageCache().remove("cacheId");
				return;
			}
			progressEvent.setProgress(70);
			this.getPageCache().put("progress", "70");

			try {
				// Reads the cached dataset by id. More rows than PAGE_LIMIT are cut to the first
				// PAGE_LIMIT rows, with a tip.
				DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
				if (gatherDataset.copy().count("id", false) > PAGE_LIMIT) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("查询数据超过%1$s行，仅显示%2$s行数据。", "ExpBillCostPlugin_49", "fi-cal-formplugin", new Object[0]), PAGE_LIMIT, PAGE_LIMIT));
					gatherDataset = gatherDataset.limit(0, PAGE_LIMIT);
				}
				this.getModel().beginInit();
				this.loadRowData(gatherDataset);
				this.getModel().endInit();
				// Column visibility and cell locks are applied after the rows exist.
				setBillStatusAccountTypeVisable();
				this.setEntityEnableAndVisible();
				this.getView().updateView("entryentity");
			} catch (Throwable e) {
				this.getView().showErrMessage("", ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
			} finally {
				// The key is cleared whatever happens, and the bar is hidden after a one-second
				// wait.
				this.getPageCache().remove("cacheId");
				progressEvent.setProgress(100);
				this.getPageCache().put("progress", "100");
				if (progressEvent.getProgress() == 100) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						logger.error(e);
					}
					this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
				}
			}
		}
	}

	/**
	 * 根据是否启用成本要素，设置分录行是否可编辑，是否显示
	 */
	private void setEntityEnableAndVisible() {
		// Sets visibility and row locks from three inputs: whether the account records
		// sub-elements, the chosen account types, and each row's bill type, in-transit and
		// written-off flags.
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
		// Element mode hides the main cost columns. Unit and actual cost are editable only with
		// status B, and with type D chosen every sub-element cell is locked.
		if (isCostRecordDetail) {
			//不显示主要素值
			//单位成本 总成本按单据状态启停
			getView().setVisible(Boolean.FALSE, new String[]{"unitmaterialcost", "materialcost", "unitfee", "fee", "unitprocesscost", "processcost"});
			int entryRowCount = getModel().getEntryRowCount("entryentity");
			String billStatus = getModel().getDataEntity().getString(BILLSTATUS);
			for (int i = 0; i < entryRowCount; i++) {

				if("B".equals(billStatus)) {
					this.getView().setEnable(Boolean.TRUE, i, new String[]{UNITACTUALCOST, ACTUALCOST});
				} else {
					this.getView().setEnable(Boolean.FALSE, i, new String[]{UNITACTUALCOST, ACTUALCOST});
				}

				List<String> selected = getChosenAccountType(new ArrayList<>(16));
				//选中核算类型D时，子要素字段不可编辑
				if (selected.contains("D")) {
					Set<String> nEnableSub = new HashSet<>(16);
					for (DynamicObject costSubElement : costSubElements) {
						DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
						String number = subEleInfo.getString("number").toLowerCase();
						nEnableSub.add(number + "_cost");
						nEnableSub.add(number + "_unitcost");
					}
					getView().setEnable(Boolean.FALSE, i, nEnableSub.toArray(new String[0]));
				}
			}
		} else {
			//选中核算类型D时，成本字段不可编辑
			List<String> selected = getChosenAccountType(new ArrayList<>(16));
			// Non-element mode with type D locks every cost cell; otherwise the main cost columns
			// are shown.
			if (selected.contains("D")) {
				int entryRowCount = getModel().getEntryRowCount("entryentity");
				for (int i = 0; i < entryRowCount; i++) {
					getView().setEnable(Boolean.FALSE, i, new String[]{UNITACTUALCOST, ACTUALCOST, "unitmaterialcost", "materialcost", "unitfee", "fee", "unitprocesscost", "processcost"});
				}
			} else {
				//显示主要素指标字段
				getView().setVisible(Boolean.TRUE, new String[]{"unitmaterialcost", "materialcost", "unitfee", "fee", "unitprocesscost", "processcost"});
			}
		}

		//根据单据类型、估价参数及核算方式启停人材机字段
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		int row = entity.size();
		Set<String> ominBizObjectSet = SubEntityUtil.getOminBizObjectSet();
		String estimateSettingStr = this.getView().getPageCache().get("estimateSetting");
		Boolean estimateSetting = Boolean.valueOf(estimateSettingStr);
		// Process cost rules per row: with no outsourcing set, or with a non-outsourcing bill
		// type, process cost is locked.
		for (int i = 0; i < row; i++) {
			boolean isPresent = this.getModel().getValue("ispresent", i) == null ? false : (boolean) this.getModel().getValue("ispresent", i);
			DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", i);
			if (ominBizObjectSet == null) {//如果没有全业务对象参数，所有都不可以生产加工费
				getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
			} else if (billType != null) {//单据类型非全业务对象，也不可以生产加工费
				if (!ominBizObjectSet.contains(billType.getString("billformid.number"))) {
					getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
				} else {
					//如果是估价参数，启停人材机
					if (estimateSetting) {
						// With the estimate setting, element mode locks type 005 sub-elements, and
						// non-element mode opens material cost and locks process cost. Gift rows
						// always lock process cost.
						if (isCostRecordDetail) {
							//成本要素为子要素启用人材机
							setSubEnableByType("005", costSubElements, i);
						} else {
							getView().setEnable(Boolean.TRUE, i, new String[]{"unitmaterialcost", "materialcost"});
							getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
						}
						//现存量没有加工费
						if (isPresent) {
							getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
						}
					} else {
						//核算方案
						Boolean isclwf = (Boolean) getModel().getValue("isclwf", i);
						// Without the estimate setting, an in-transit-only row locks material cost
						// (type 001 elements in element mode) and a written-off-only row locks
						// process cost (type 005). Rows with both flags or neither keep their
						// current state.
						Boolean isfpwf = (Boolean) getModel().getValue("isfpwf", i);
						if (isCostRecordDetail) {
							//成本要素为子要素启用人材机
							if (isclwf && !isfpwf) {
								setSubEnableByType("001", costSubElements, i);
							} else if (!isclwf && isfpwf) {
								setSubEnableByType("005", costSubElements, i);
							}
							if (isPresent) {
								setSubEnableByType("005", costSubElements, i);
							}
						} else {
							if (isclwf && !isfpwf) {
								getView().setEnable(Boolean.FALSE, i, new String[]{"unitmaterialcost", "materialcost"});
								getView().setEnable(Boolean.TRUE, i, new String[]{"unitprocesscost", "processcost"});
							} else if (!isclwf && isfpwf) {
								getView().setEnable(Boolean.TRUE, i, new String[]{"unitmaterialcost", "materialcost"});
								getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
							}
							//现存量没有加工费
							if (isPresent) {
								getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
							}
						}
					}
				}
			}
		}

	}

	/**
	 * 根据辅助项目的类别 来控制此类别下的所有辅助项目金额、单价是否可填
	 */
	private void setSubEnableByType(String type, DynamicObjectCollection costSubElements, int i) {
		// Locks N_cost and N_unitcost, using lower-case numbers, for each selected sub-element of
		// the given type; it never unlocks anything.
		Set<String> nEnableSub = new HashSet<String>(16);
		for (DynamicObject costSubElement : costSubElements) {
			DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
			String subType = subEleInfo.getString("type");
			if (!type.equals(subType)) {
				continue;
			}
			String number = subEleInfo.getString("number").toLowerCase();
			nEnableSub.add(number + "_cost");
			nEnableSub.add(number + "_unitcost");
		}
		this.getView().setEnable(false, i, nEnableSub.toArray(new String[]{}));
	}

	private Set<String> getBizTypeBybillType(Set<Object> pkSet) {
		// Returns the bill form numbers of the given bill types, used to narrow the inventory
		// scheme list.
		DynamicObjectCollection biztypeCollect = QueryServiceHelper.query("bos_billtype", "billformid.number",
				new QFilter("id", "in", pkSet).toArray());
		Set<String> bizTypeNumber = new HashSet<>();
		for (DynamicObject dynamic : biztypeCollect) {
			String number = dynamic.getString("billformid.number");
			bizTypeNumber.add(number);
		}
		return bizTypeNumber;
	}

	private void materialFromChange() {
		// Two or more start materials clear and lock the end field; exactly one is copied into the
		// end; none clears the end and unlocks it. Runs in init mode, so the end change raises no
		// event.
		DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
		int size = materialFrom.size();
		this.getModel().beginInit();
		if (size > 1) {
			this.getModel().setValue(MATERIALTO, null);
			this.getView().setEnable(falseValue, new String[]{MATERIALTO});
		} else {

			if (materialFrom.size() == 1) {
				this.getModel().setValue(MATERIALTO, ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
			} else {
				this.getModel().setValue(MATERIALTO, null);
			}

			this.getView().setEnable(trueValue, new String[]{MATERIALTO});
		}
		this.getModel().endInit();
		this.getView().updateView(MATERIALTO);
	}

	private void costAccountChange() {
		// Clears the currency first; a null account also clears year and period.
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		this.getModel().setValue("currency", null);
		if (info == null) {
			costAcountChangePeroid();
			return;
		}
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
		String billStatus = this.getModel().getDataEntity().getString(BILLSTATUS);
		if (!isCostRecordDetail) {
			this.getModel().setValue(COSTSUBELEMENT, null);
			this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
		} else if ("C".equals(billStatus)) {
			// Element mode with status C shows the sub-element filter. It preselects every enabled
			// sub-element when their count is within the maximum, and otherwise leaves the filter
			// empty for the user to pick.
			this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
			Set<Long> enableSubElement = CostElementHelper.getEnableSubElement();
			int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
			if(enableSubElement.size() <= costSubElementMaxSize){
				this.getModel().setValue(COSTSUBELEMENT, enableSubElement.toArray());
			}else{
				this.getModel().setValue(COSTSUBELEMENT, null);
			}
		   
			this.getView().updateView(COSTSUBELEMENT);
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
				new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
		// The currency comes from the account's calculation policy.
		this.getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));

		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		if (period == null) {
			costAcountChangePeroid();
			return;
		}
		int year = period.getInt("periodyear");
		int number = period.getInt("periodnumber");
		// Year and period are set to the account's current period, so getAfterPeriod then returns
		// the same number and the review buttons end up enabled.
		this.getModel().beginInit();
		this.getModel().setValue(YEAR, Integer.valueOf(year));
		this.getModel().setValue(PERIODNUM, Integer.valueOf(number));
		getView().updateView(YEAR);
		getView().updateView(PERIODNUM);

		int periodNumBefore = year * 100 + number;
		int periodNumAfter = getAfterPeriod(Integer.valueOf(periodNumBefore));
		if (periodNumAfter < periodNumBefore) {
			this.getView().setEnable(false, new String[]{"btnreview"});
			this.getView().setEnable(false, new String[]{"btnreviewall"});
		} else {
			this.getView().setEnable(true, new String[]{"btnreview"});
			this.getView().setEnable(true, new String[]{"btnreviewall"});
		}
		this.getModel().endInit();
	}

	private void costAcountChangePeroid() {

		// Clears year and period in init mode and refreshes both.
		this.getModel().beginInit();
		this.getModel().setValue(YEAR, null);
		this.getModel().setValue(PERIODNUM, null);
		getView().updateView(YEAR);
		getView().updateView(PERIODNUM);
		this.getModel().endInit();
	}

	private void beforeOKcheck() {
		// Each absent head field throws its own message; a zero year, period or batch quantity
		// counts as absent.
		Object calOrg = this.getModel().getValue(CALORG);
		Object costaccount = this.getModel().getValue(COSTACCOUNT);
		Object year = this.getModel().getValue(YEAR);
		Object number = this.getModel().getValue(PERIODNUM);
		Object batchqty = this.getModel().getValue("batchqty");
		if (calOrg == null) {
			throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "ExpBillCostPlugin_11", "fi-cal-formplugin"));
		}
		if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("请输入“成本账簿”。", "ExpBillCostPlugin_12", "fi-cal-formplugin"));
		}
		if (year == null) {
			throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "ExpBillCostPlugin_13", "fi-cal-formplugin"));
		}
		if (number == null) {
			throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "ExpBillCostPlugin_14", "fi-cal-formplugin"));
		}
		if (batchqty == null || ((Integer) this.getModel().getValue("batchqty")).intValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("“分批数量” 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin"));
		}

		if (year != null && ((Integer) year).intValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "ExpBillCostPlugin_13", "fi-cal-formplugin"));
		}

		if (number != null && ((Integer) number).intValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "ExpBillCostPlugin_14", "fi-cal-formplugin"));
		}
	}

	private QFilter buildFilter() {

		// Builds the head filter for the query from every filter control; the free grid conditions
		// are added last.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject calOrg = dataEntity.getDynamicObject(CALORG);
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		DynamicObjectCollection bdBizType = dataEntity.getDynamicObjectCollection(BDBIZTYPE);
		DynamicObjectCollection invScheme = dataEntity.getDynamicObjectCollection(INVSCHEME);
		DynamicObjectCollection ownerFilter = dataEntity.getDynamicObjectCollection(OWNERFILTER);
		DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
		DynamicObjectCollection warehouse = dataEntity.getDynamicObjectCollection(WAREHOUSEFILTER);
		DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection(LOCATUINFILTER);
		DynamicObjectCollection billTypeFilter = dataEntity.getDynamicObjectCollection(BILLTYPEFILTER);
		String biztypeFilter = dataEntity.getString("biztypefilter");
		String billNoStr = dataEntity.getString("billnos");
		if (StringUtils.isEmpty(billNoStr)){
			//单据编号为空时取 billnos_tag 的值
			billNoStr = dataEntity.getString("billnos_tag");
		}
		Set<String> billNos = new HashSet<>(16);
		if (StringUtils.isNotEmpty(billNoStr)) {
			// Bill numbers are split on any whitespace or line break: A001 A002, with A003 on the
			// next line, give three numbers.
			billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
		}
		DynamicObjectCollection materialFrom = dataEntity.getDynamicObjectCollection(MATERIALFROM);
		DynamicObject materialTo = dataEntity.getDynamicObject(MATERIALTO);
		String lotFilter = dataEntity.getString("lotfilter");
		DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtype");
		DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatus");
		boolean ispresentFilter = dataEntity.getBoolean("ispresentfilter");
		boolean onlyIsInitBill = dataEntity.getBoolean(ONLYISINITBILL);
		// Throws when no account type is chosen.
		this.validateAccountType();
		QFilter filter = new QFilter(CALORG, "=", calOrg.getPkValue());
		filter.and(new QFilter(COSTACCOUNT, "=", costAccountInfo.getPkValue()));
		DynamicObject info = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);
		String policyID = info.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin"));
		}
		// Initial-bill mode takes initial bills booked up to the period end, in this or earlier
		// periods; otherwise only this period's non-initial bills booked within its dates.
		if (onlyIsInitBill) {
			filter.and(new QFilter("isinitbill", "=", Character.valueOf('1')));
			filter.and("bookdate", "<=", period.getDate("enddate"));
			filter.and("period", "<=", period.get("id"));
		} else {
			filter.and("period", "=", period.get("id"));
			filter.and(new QFilter("isinitbill", "=", Character.valueOf('0')));
			filter.and("bookdate", ">=", period.getDate("beginDate"));
			filter.and("bookdate", "<=", period.getDate("enddate"));
		}
		if (!bdBizType.isEmpty()) {
			filter.and("biztype", "in", getMulDataPK(bdBizType));
		}

		if (!invScheme.isEmpty()) {
			filter.and("invscheme", "in", getMulDataPK(invScheme));
		}

		if (ownerFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(ownerFilter);
			filter.and(new QFilter("entry.owner", "in", pkSet));
		}

		if (storageorgunitFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
			filter.and(new QFilter("storageorgunit", "in", pkSet));
		}
		if (warehouse.size() > 0) {
			Set<Object> pkSet = getMulDataPK(warehouse);
			filter.and(new QFilter("entry.warehouse", "in", pkSet));
		}

		if (locationFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(locationFilter);
			filter.and(new QFilter("entry.location", "in", pkSet));
		}

		if (billTypeFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(billTypeFilter);
			filter.and(new QFilter("billtype", "in", pkSet));
		}

		// ALL adds no condition; any other value, including none, filters calbilltype by equality.
		if (!"ALL".equals(biztypeFilter)){
			filter.and(new QFilter("calbilltype", "=", biztypeFilter));
		}

		if (!billNos.isEmpty()) {
			filter.and(new QFilter("billno", "in", billNos));
		}

		String matProp = "entry.material";
		QFilter MatFilter;
		MatFromToFilter matFromToFilter = new MatFromToFilter();
		MatFilter = matFromToFilter.getMatFilter(materialFrom, materialTo, matProp);
		filter.and(MatFilter);

		if (StringUtils.isNotBlank(lotFilter)) {
			// Comma-separated lots become an in-list; a single lot becomes an equality.
			if (lotFilter.contains(",")) {
				filter.and(new QFilter("entry.lot", "in", lotFilter.split(",")));
			} else {
				filter.and(new QFilter("entry.lot", "=", lotFilter));
			}
		}

		if (projectFilter.size() > 0) {
			Set<Object> projectSet = getMulDataPK(projectFilter);
			filter.and(new QFilter("entry.project", "in", projectSet));
		}

		if (invType.size() > 0) {
			Set<Object> pkSet = getMulDataPK(invType);
			filter.and(new QFilter("entry.invtype", "in", pkSet));
		}
		if (invstatus.size() > 0) {
			Set<Object> pkSet = getMulDataPK(invstatus);
			filter.and(new QFilter("entry.invstatus", "in", pkSet));
		}
		//是否赠品
		if (!ispresentFilter) {
			// Gift rows are excluded unless the gift filter is on.
			filter.and(new QFilter("entry.ispresent", "=", Character.valueOf('0')));
		}

		//采购、出库拆分、委外入库类单据只取非拆分生成的记录，其余单据不限
		//issplitcreate=0
		String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
		// Purchase, outbound-split and outsourcing entity types keep only records that are not
		// split-created; any other entity type is kept either way.
		QFilter purInQ = new QFilter("bizentityobject", "in", purBitype);
		purInQ.and("issplitcreate", "=", Character.valueOf('0'));

		String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		QFilter saleOutQ = new QFilter("bizentityobject", "in", outSpliteBiztype);
		saleOutQ.and("issplitcreate", "=", Character.valueOf('0'));
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter omInQ = new QFilter("bizentityobject", "in", omBitype);
		omInQ.and("issplitcreate", "=", Character.valueOf('0'));
		Object[] allBizType = ArrayUtils.addAll(purBitype, outSpliteBiztype);
		allBizType = ArrayUtils.addAll(allBizType, omBitype);
		QFilter otherQ = new QFilter("bizentityobject", "not in", allBizType);

		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));

		//凭证相关过滤
		QFilter voucherQ = CostRecordQFilterHelper.getNoVoucherQFilterByIsVoucher();
		filter.and(voucherQ);

		//实体类型过滤
		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());

		// Accounts with standard cost enabled are never read.
		filter.and("costaccount.enablestandardcost", "=", Boolean.valueOf(false));

		//排除不更新余额的业务类型
		filter.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		filter.and("entry.invtype.isforwardamount", "=", Boolean.valueOf(true));
		filter.and("invscheme.isforwardamount", "=", Boolean.valueOf(true));

		String billStatus = dataEntity.getString(BILLSTATUS);
		// Charged-off records are excluded except for status B. Charge-off records and zero-cost
		// schemes are always excluded.
		if (!"B".equals(billStatus)) {
			filter.and("ischargeoffed", "=", Boolean.valueOf(false));
		}
		filter.and("ischargeoff", "=", Boolean.valueOf(false));
		filter.and("invscheme.zerocost", "=", Boolean.valueOf(false));
		// The free grid condition is built against cal_costrecord_subentity and added when
		// present.
		QFilter dynamicFilter = this.getFilter("cal_costrecord_subentity", "commonfs");
		if (dynamicFilter != null) {
			filter.and(dynamicFilter);
		}
		return filter;
	}

	protected QFilter getFilter(String billType, String filterGirdName) {
		// Converts the named grid's condition into a QFilter for the entity type, with the user
		// service resolving user-related values. A null entity name throws.
		if (billType == null)
			throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。",
					"FeeShareQueryPlugin_0", "fi-cal-formplugin", new Object[0]));
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);

		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		UserService userService = new UserService();
		filterBuilder.setUserService(userService);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

	private void validateAccountType() {
		// At least one non-empty account type must be chosen.
		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String[] accountType = (String[]) (String[]) map.get(ACCOUNTTYPE);
		if ((accountType != null) && (accountType.length != 0)) {
			return;
		}
		throw new KDBizException(ResManager.loadKDString("请选择计价方法进行查询。", "ExpBillCostPlugin_37", "fi-cal-formplugin"));
	}

	private Map<String, Object> getBillStatusAndAccountType(DynamicObject dataEntity) {
		// Returns the bill status and the account types split on commas with empty parts dropped:
		// ,x,,y, gives [x, y], and an empty string gives null.
		Map<String, Object> map = new HashMap<String, Object>(16);
		String billStatus = dataEntity.getString(BILLSTATUS);
		String accountTypeValue = dataEntity.getString(ACCOUNTTYPE);
		String[] accountType = null;
		if ((accountTypeValue != null) && (accountTypeValue.length() != 0)) {
			String[] str = accountTypeValue.split(",");
			List<String> container = new ArrayList<String>(16);
			String[] strings = str;
			int length = strings.length;
			for (int i = 0; i < length; i++) {
				String value = strings[i];
				if ((value == null) || (value.length() == 0)) {
					continue;
				}
				container.add(value);
			}
			accountType = (String[]) container.toArray(new String[container.size()]);
		}
		map.put(BILLSTATUS, billStatus);
		map.put(ACCOUNTTYPE, accountType);
		return map;
	}

	private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
		// Primary keys of the multi-select's base data, with duplicates merged.
		Set<Object> pkSet = new HashSet<>(10);
		int size = mulColls.size();
		for (int i = 0; i < size; i++) {
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

	private List<Long> getLoactionIds(DynamicObject warehousesCol, List<Long> ids) {
		// Adds to ids the location ids from the entries of the warehouse's master record and
		// returns the same list; a null warehouse adds nothing.
		if (warehousesCol == null) {
			return ids;
		}
		QFilter filter = new QFilter("id", "=", Long.parseLong(warehousesCol.getString("masterid")));
		DynamicObjectCollection locationCol = QueryServiceHelper.query("bd_warehouse", "entryentity.location.id",
				new QFilter[]{filter});
		for (DynamicObject object : locationCol) {
			ids.add(Long.valueOf(object.getLong("entryentity.location.id")));
		}
		return ids;
	}

	private void refreshPage() {
		// Repeats the last query under the current sharding hint; with no stored query nothing
		// happens.
		String str = (String) this.getPageCache().get(this.QFILTER);
		if (null != str) {
			try (ShardingHintContext ctx = ShardingHintContext
					.create("t_cal_calcostrecord",this.getShardingHint())){
				ctx.set();
				QFilter filter = QFilter.fromSerializedString(str);
				// Account types are checked again, since they can change after the query was
				// stored.
				validateAccountType();
				this.loadDataByFilter(filter);
			}
		}
	}

	public void afterBindData(EventObject e) {
		// After binding, the gift filter is locked, the cached bill ids are cleared, the account
		// type choices are rebuilt as on first load, and the grid condition is restored from
		// filter_tag.
		super.afterBindData(e);
		this.getView().setEnable(falseValue, new String[]{"ispresentfilter"});
		this.getPageCache().remove(CACHEBIZID);
		billStatusConnectAccountType("FIRST");
		releaseDynamicFilter();
	}

	private void releaseDynamicFilter() {
		// Resets the grid, then applies the JSON in filter_tag when it is not blank.
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		filterGrid.SetValue(new FilterCondition());
		String filter = (String) this.getModel().getValue("filter_tag");
		if (StringUtils.isNotBlank(filter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}

	}

	/**
	 * Rebuilds the account type choices and value for the trigger op: FIRST on bind, billstatus on
	 * a status change, accounttype on a type change.
	 */
	public void billStatusConnectAccountType(String op) {
		this.getModel().beginInit();
		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String[] accountType = (String[]) ((String[]) map.get(ACCOUNTTYPE));
		String billStatus = (String) map.get(BILLSTATUS);
		List<ComboItem> propertyItems = new ArrayList<>(16);
		List<String> accountTypeContainer = new ArrayList<>(16);
		// Choices per status: B gives MOVE_ADD_AVERAGE, STANDARDCOST and FIN_FOUT; C gives
		// ADD_AVERAGE, SPECIAL_ACCT and FIN_FOUT_PERIOD; no status gives all seven.
		if (billStatus != null && "B".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
		} else if (billStatus != null && "C".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		} else {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_WEIGHTED_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		}

		// On first load or a status change, the value is cleared, and status B narrows the choices
		// to MOVE_ADD_AVERAGE and FIN_FOUT.
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			this.getModel().setValue(ACCOUNTTYPE, (Object) null);
			if ("B".equals(billStatus)) {
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			}
		}
		// On a type change under status B, any pick without standard cost narrows the choices to
		// MOVE_ADD_AVERAGE and FIN_FOUT. A pick starting with standard cost narrows them to
		// standard cost alone, and three picks are reset to MOVE_ADD_AVERAGE plus FIN_FOUT.
		if (ACCOUNTTYPE.equals(op) && "B".equals(billStatus)) {
			if (null != accountType) {
				List<String> accountTypeList = new ArrayList<>(Arrays.asList(accountType));
				if (accountTypeList.size() >= 1
						&& !accountTypeList.contains(AccountTypeEnum.STANDARDCOST.getValue())) {
					accountTypeContainer = new ArrayList<>(16);
					accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
					accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
				}
			}

			if (accountType != null && accountType.length != 0
					&& AccountTypeEnum.STANDARDCOST.getValue().equals(accountType[0])) {
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			}

			if (accountType != null && accountType.length == 3) {
				this.getModel().setValue(ACCOUNTTYPE,
						AccountTypeEnum.MOVE_ADD_AVERAGE.getValue() + ","
								+ AccountTypeEnum.FIN_FOUT.getValue());
				accountType = new String[]{ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()
						+ "," + AccountTypeEnum.FIN_FOUT.getValue()};
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			}
		}
		if (accountTypeContainer.size() > 0) {
			// Items follow enum order, not container order.
			for (AccountTypeEnum accountTypeEnum : AccountTypeEnum.values()) {
				if (accountTypeContainer.contains(accountTypeEnum.getValue())) {
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(accountTypeEnum.getValue());
					comboItem.setCaption(new LocaleString(accountTypeEnum.getDesEveryTime()));
					comboItem.setItemVisible(true);
					propertyItems.add(comboItem);
				}
			}
		}

		// With no items, the combo keeps its old choices.
		if (propertyItems.size() != 0) {
			ComboEdit ruleEdit = (ComboEdit) this.getControl(ACCOUNTTYPE);
			ruleEdit.setComboItems(propertyItems);
		}

		// Then the defaults are set: MOVE_ADD_AVERAGE for B and ADD_AVERAGE for C.
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			if (accountType == null || accountType.length == 0) {
				this.getModel().setValue(ACCOUNTTYPE, (Object) null);
			}

			if ("B".equals(billStatus)) {
				this.getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			}

			if ("C".equals(billStatus)) {
				this.getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.ADD_AVERAGE.getValue());
			}
		}
		// A chosen standard cost type unlocks the gift filter.
		String accountTypes = (String) this.getModel().getValue(ACCOUNTTYPE);
		if (accountTypes != null && accountTypes.length() != 0) {
			String[] split = accountTypes.split(",");
			for (String accountTypeValue : split) {
				if (!StringUtils.isEmpty(accountTypeValue) && AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
					this.getView().setEnable(trueValue, new String[]{"ispresentfilter"});
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView(ACCOUNTTYPE);
		this.getView().updateView("ispresentfilter");
		// Status B forces islessprice on and locks it.
		this.setLessPriceLock(billStatus);
	}

	private void setLessPriceLock(String billStatus) {
		// Other statuses unlock the field but keep its value.
		if ("B".equals(billStatus)) {
			this.getModel().setValue("islessprice", Boolean.valueOf(true));
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"islessprice"});
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"islessprice"});
		}
	}

	private void doJobAll() {
		// Dispatches every loaded row; an empty entry shows a message instead.
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		if (entityColl.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先筛选更新数据。", "ExpBillCostPlugin_0", "fi-cal-formplugin", new Object[0]));
			return;
		}
		// The existence check runs under the sharding hint; dispatch runs after the hint is
		// closed.
		try(ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord",getShardingHint()) ){
			ctx.set();
			if (!doCheck(entityColl)) {
				return;
			}
		}
		dispatchByBatch(entityColl);
		this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "ExpBillCostPlugin_19", "fi-cal-formplugin", new Object[0]));

	}

	private ShardingHintContext.ShardingHintCondition[] getShardingHint() {
		// Hints the cost record table by account id and book date: up to the period end in
		// initial-bill mode, within the period otherwise, matching the period conditions of the
		// filter.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		//根据期间类型取值
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		boolean onlyIsInitBill = dataEntity.getBoolean(ONLYISINITBILL);
		if(onlyIsInitBill){
			return new ShardingHintContext.ShardingHintCondition[]{
					new ShardingHintContext.ShardingHintCondition("fcostaccountid",
							FilterType.eq, costAccountInfo.getLong("id"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le,
					period.getDate("enddate"))
			};
		}else {
			return new ShardingHintContext.ShardingHintCondition[]{
					new ShardingHintContext.ShardingHintCondition("fcostaccountid",
							FilterType.eq, costAccountInfo.getLong("id"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge,
					period.getDate("beginDate"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le,
							period.getDate("enddate"))
			};
		}
	}

	private void dojob() {
		// Dispatches only the selected rows, in selection order.
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		for (int index : indexs) {
			selectEntryDycs.add(entityColl.get(index));
		}
		if (selectEntryDycs.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先筛选更新数据。", "ExpBillCostPlugin_0", "fi-cal-formplugin", new Object[0]));
			return;
		}
		try(ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord",getShardingHint()) ){
			ctx.set();
			if (!doCheck(selectEntryDycs)) {
				return;
			}
		}
		dispatchByBatch(selectEntryDycs);

		this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "ExpBillCostPlugin_19", "fi-cal-formplugin", new Object[0]));

	}

	/**
	 * @param entityColl 执行范围
	 * @return true，校验通过
	 */
	private boolean doCheck(DynamicObjectCollection entityColl) {
		// Confirms that every row's cost record entry still exists for this account and period,
		// and is in status C when that status is chosen. Entries {1, 2, 3} with only {1, 3} found
		// give false and a message asking for a refresh.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject info = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);
		String policyID = info.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		//根据期间类型取值
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		Date beginDate = period.getDate("beginDate");
		Date enddate = period.getDate("enddate");
		boolean result = true;
		//校验此次核算的范围，
		Set<Long> entryIdsSet = new HashSet<>(16);//此次需要核算数据
		Set<Long> allEntryIdsSet = new HashSet<>(16);//查出所有存在的
		for (DynamicObject entryDyc : entityColl) {
			entryIdsSet.add(entryDyc.getLong("entryid"));
		}
		QFilter filter = new QFilter("entry.id", "in", entryIdsSet);
		Map<String, Object> map = this.getBillStatusAndAccountType(this.getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		if (billStatus != null && "C".equals(billStatus)) {
			filter.and("billstatus", "=", "C");
		}
		QFilter costAccountFilter = getCostAccountBookdateFilter();
		if (costAccountFilter != null) {
			filter.and(costAccountFilter);
		}
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		if (costAccount != null) {
			filter.and(new QFilter("costaccount", "=", Long.valueOf(costAccount.getLong("id"))));
		}
		try (ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord" , new ShardingHintContext.ShardingHintCondition[]{
						new ShardingHintContext.ShardingHintCondition("fcostaccountid",
								FilterType.in_range, info.getLong("id"))
						, new ShardingHintContext.ShardingHintCondition("fbookdate",
						FilterType.ge, beginDate)
						, new ShardingHintContext.ShardingHintCondition("fbookdate",
						FilterType.le, enddate)
				});){
			ctx.set();
			DynamicObjectCollection costRecords = QueryServiceHelper
					.query("cal_costrecord", "entry.id", filter.toArray());
			for (DynamicObject dynamicObject : costRecords) {
				Long entryId = dynamicObject.getLong("entry.id");
				allEntryIdsSet.add(entryId);
			}
		}

		if (!allEntryIdsSet.containsAll(entryIdsSet)) {
			this.getView().showMessage(ResManager.loadKDString("存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。",
					"ExpBillCostTask_10", "fi-cal-formplugin", new Object[0]));
			result = false;
		}
		// The bill ids of all loaded rows are cached for linkPage, even when the check fails.
		cacheBizBillId(this.getModel().getEntryEntity("entryentity"));
		return result;
	}

	private void cacheQueryAndRefreshBizBillId(DataSet dataSet) {
		// Starts with a 0 placeholder and stops after 100000 ids, so the list holds at most 100001
		// values.
		if (dataSet != null) {
			List<Long> preIds = new ArrayList<>(16);
			preIds.add(0L);
			for (Row row : dataSet) {
				preIds.add(row.getLong("bizbillid"));
				if(preIds.size() > 100000){
					break;
				}
			}
			this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
		}
	}

	private void cacheBizBillId(DynamicObjectCollection entityColl) {
		// Caches the bill ids of every given row behind the same 0 placeholder that linkPage
		// drops.
		List<Long> preIds = new ArrayList<>(16);
		preIds.add(0L);
		for (DynamicObject entryDyc : entityColl) {
			preIds.add(entryDyc.getLong("bizbillid"));
		}
		this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
	}

	private void dispatchByBatch(DynamicObjectCollection entityColl) {
		/*
		 * 把需要处理的分录，按小批量任务拆分
		 */
		Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_IN_EXP_OUT_BATCH_SIZE);
		// The batch size comes from a database parameter, falls back to 200 when not positive, and
		// shrinks to the row count when fewer rows are given. Callers return before this on zero
		// rows, where the batch would become 0.
		if (batch <= 0) {
			batch = 200;
		}
		if (entityColl.size() <= batch) {
			batch = entityColl.size();
		}
		// Page count rounds up: 450 rows in batches of 200 give 3 pages, covering rows 0-199,
		// 200-399 and 400-449.
		int pages = entityColl.size() / batch;
		Set<Integer> curOpPages = new HashSet<>(16);
		if (entityColl.size() % batch != 0) {
			pages++;
		}
		for (int i = 0; i < pages; i++) {
			curOpPages.add(i + 1);
		}
		// The pending page numbers go into the cal app cache under the page id plus the current
		// millis, and that key is passed to each job as CUROPPAGEIDTIMEKEY.
		String curOpPageIdTimeKey = this.getView().getPageId();
		curOpPageIdTimeKey += System.currentTimeMillis();

		IAppCache appCache = AppCache.get("cal");
		appCache.put(curOpPageIdTimeKey, curOpPages);
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
		List<String> taskIds = new ArrayList<>(16);
		for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {
			int pageStart = (pageIndex - 1) * batch;
			int pageEnd = pageIndex * batch - 1;
			if (pageEnd >= entityColl.size() - 1) {
				pageEnd = entityColl.size() - 1;
			}
			List<Map<String, Object>> paramList = buildCalInStrParamsBatch(pageStart, pageEnd, entityColl);
			// The cost element map is built from every row, and is the same for each page.
			Map<String, Long[]> cosTypeMaterialMap = buildCostDetailMap(entityColl);
			// check may drop rows from the batch and returns their messages, which travel with the
			// job as ERRMSG.
			StringBuilder errMsg = check(paramList);
			//调用后台任务进行计算
			Map<String, Object> jobParams = buildTaskParam(paramList, isCostRecordDetail, cosTypeMaterialMap, errMsg);
			jobParams.put("CUROPPAGEIDTIMEKEY", curOpPageIdTimeKey);
			jobParams.put("PAGEINDEX", pageIndex);
			String batchStr = String.format("%s-[%s/%s]", batch, pageIndex, pages);
			jobParams.put("BATCHSTR", batchStr);
			jobParams.put("BILLSTATUS", this.getModel().getValue("billstatus"));
			String taskId = dispatchTask(batchStr, jobParams, curOpPageIdTimeKey);
			taskIds.add(taskId);
		}
		// The job ids are kept for viewLog.
		this.getPageCache().put("taskIds", JSONObject.toJSONString(taskIds));
	}

	private String dispatchTask(String batchStr, Map<String, Object> jobParams,
								String curOpPageIdTimeKey) {
		// The job runs the ExpBillCostTask class in the cal app under the current language. Its
		// name is a localized caption with the account number and name, plus the batch text such
		// as 200-[2/3].
		JobInfo job = new JobInfo();
		job.setRunByLang(Lang.get());
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		String content = String.format(ResManager.loadKDString("异常成本处理-成本账簿编码：%1$s，成本账簿名称：%2$s。", "ExpBillCostPlugin_44", "fi-cal-formplugin", new Object[0]), costAccount.getString("number"), costAccount.getString("name"));
		String opName = content;
		job.setName(opName + "-" + batchStr);

		//设置当前后台任务的执行过程
		job.setTaskDefineId("2TEEAQXS80X3");
		//设置当前后台任务类型
		job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
		//设置当前后台任务的执行参数
		job.setParams(jobParams);
		job.setAppId("cal");
		job.setRunByLang(Lang.get());
		job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.ExpBillCostTask");

		String taskid = JobClient.dispatch(job);
		return taskid;
	}

	private Map<String, Object> buildTaskParam(List<Map<String, Object>> paramList, boolean isCostRecordDetail, Map<String, Long[]> cosTypeMaterialMap, StringBuilder errMsg) {
		// Lists, maps and flags are passed as JSON strings; account, cost source, period and user
		// travel as plain values.
		Map<String, Object> jobParams = new HashMap<>(16);
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		jobParams.put("PARAMLIST", SerializationUtils.toJsonString(paramList));
		jobParams.put("COSTYPEMATERIALMAP", SerializationUtils.toJsonString(cosTypeMaterialMap));
		jobParams.put("ISCOSTRECORDDETAIL", SerializationUtils.toJsonString(isCostRecordDetail));
		jobParams.put("COSTTYPEID", SerializationUtils.toJsonString(getCostTypeId()));
		jobParams.put("ERRMSG", errMsg.toString());
		jobParams.put("COSTACCOUNT", costAccount.getLong("id"));
		jobParams.put("COSTSRC", CostSrcEnum.EXPBILL.getValue());
		jobParams.put("YEAR", this.getModel().getValue("YEAR"));
		jobParams.put("PERIODNUM", this.getModel().getValue("PERIODNUM"));
		jobParams.put("USERID", Long.parseLong(RequestContext.get().getUserId()));
		return jobParams;
	}

	private List<Map<String, Object>> buildCalInStrParamsBatch(int pageStart, int pageEnd,
															   DynamicObjectCollection entryDycs) {
		// Rows pageStart to pageEnd, both inclusive, each become one parameter map.
		List<Map<String, Object>> retValue = new ArrayList<>(50);
		DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		for (int index = pageStart; index <= pageEnd; index++) {
			DynamicObject entity = (DynamicObject) entryDycs.get(index);
			Map<String, Object> map = new HashMap<>(16);
			map.put(UNITACTUALCOST, entity.getBigDecimal(UNITACTUALCOST));
			//总金额
			map.put("actualcost", entity.getBigDecimal("actualcost"));
			//资源类型成本
			map.put("resource", entity.getBigDecimal("resource"));
			//制造费用
			map.put("manufacturecost", entity.getBigDecimal("manufacturecost"));
			map.put("material", entity.getLong("materialid"));
			//原始单据行Id
			map.put("entryid", entity.getLong("entryid"));
			//直接材料
			map.put("materialcost", entity.getBigDecimal("materialcost"));
			//单位材料
			map.put("unitmaterialcost", entity.getBigDecimal("unitmaterialcost"));
			//委外加工费
			map.put("fee", entity.getBigDecimal("fee"));
			//直接人工
			map.put("processcost", entity.getBigDecimal("processcost"));
			//单位人工
			map.put("unitprocesscost", entity.getBigDecimal("unitprocesscost"));
			//单据类型编码
			map.put("billtype", entity.getDynamicObject("billtype").getString("number"));
			//基本数量
			map.put(BASEQTY, entity.getBigDecimal(BASEQTY));
			//成本账簿
			map.put("costaccountid", entity.getLong("costaccountid"));
			//原始单据分录标识
			map.put("bizentryid", entity.getLong("bizentryid"));
			//是否期初单据
			map.put("isinitbill", entity.getBoolean("isinitbill"));
			map.put("billno", entity.getString("billno"));
			map.put("costrecordid", entity.getLong("costrecordid"));
			map.put("billstatus", entity.getString("calbillstatus"));
			map.put("accounttype", entity.getString("calaccounttype"));
			map.put("bizentityobject", entity.getString("bizentityobject"));
			map.put("bizbillid", entity.getLong("bizbillid"));
			// With sub-elements selected, each row also carries a JSON object per element with its
			// id, number, unit cost, cost and type.
			if (!costSubElements.isEmpty()) {
				List<String> subElementInfoList = new ArrayList<>(costSubElements.size());
				for (DynamicObject costSubElement : costSubElements) {
					CostSubElementInfo subElementInfo;
					DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
					long id = info.getLong("id");
					String subEleNum = info.getString("number");
					String type = info.getString("type");
					BigDecimal subEleUnitCost = entity.getBigDecimal(subEleNum + "_unitcost");
					BigDecimal subEleCost = entity.getBigDecimal(subEleNum + "_cost");
					subElementInfo = new CostSubElementInfo(id, subEleNum, subEleUnitCost, subEleCost, type);
					try {
						subElementInfoList.add(JSONUtils.toString(subElementInfo));
					} catch (IOException e) {
						throw new KDBizException(e, new ErrorCode("", ""));
					}
				}
				map.put("subElementInfoList", subElementInfoList);
			}
			retValue.add(map);
		}
		return retValue;
	}

	private void viewLog() {
		// Opens the scheduled task list for the jobs this page dispatched; before any dispatch it
		// shows a message instead.
		String taskIdsStr = getPageCache().get("taskIds");
		if (StringUtils.isNotEmpty(taskIdsStr)) {
			List<String> taskIds = (List) SerializationUtils.fromJsonString(taskIdsStr, ArrayList.class);

			LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
			for (String taskId : taskIds) {
				linkQueryPkIdCollection.addLinkQueryPkId(taskId);
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			showParameter.setBillFormId("sch_task");
			showParameter.setAppId("cal");
			showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		} else {
			getView().showMessage(ResManager.loadKDString("暂无进度", "ExpBillCostPlugin_38", "fi-cal-formplugin"));
		}
	}

	private void setBillStatusAccountTypeVisable() {
		// The account type column shows when a status or a type is chosen, the same condition
		// under which the setter includes it. The standard cost columns show when type D is
		// chosen.
		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		if ((billStatus == null) && (accountType == null || accountType.length == 0)) {
			this.getView().setVisible(Boolean.FALSE, "calaccounttype");

		} else {
			this.getView().setVisible(Boolean.TRUE, "calaccounttype");
		}

		List<String> chosenAccountType = getChosenAccountType(new ArrayList<>(16));
		if (!chosenAccountType.contains("D")) {
			this.getView().setVisible(Boolean.FALSE, "unitstandardcost");
			this.getView().setVisible(Boolean.FALSE, "standardcost");
		} else {
			this.getView().setVisible(Boolean.TRUE, "unitstandardcost");
			this.getView().setVisible(Boolean.TRUE, "standardcost");
		}
	}

	private String getCostReorcdFields() {
		// Returns every field key of cal_costrecord followed by entry.seq, comma separated.
		String costRecordEntity = "cal_costrecord";
		StringBuilder fields = new StringBuilder();
		MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
		Set<String> selectorsSet = calEntityType.getAllFields().keySet();
		for (String o : selectorsSet) {
			fields.append(o).append(',');
		}
		fields.append("entry.seq");
		return fields.toString();
	}

	private void checkAcctIsNull() {
		// Requires a cost account, and for element-mode accounts with status C at least one
		// sub-element.
		DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		if (info == null) {
			throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
		}
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
		DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		String billStatus = getModel().getDataEntity().getString(BILLSTATUS);
		if (isCostRecordDetail && costSubElements.isEmpty() && "C".equals(billStatus)) {
			throw new KDBizException(ResManager.loadKDString("“成本子要素”为空，请维护。", "CalculateInCostPlugin_52", "fi-cal-formplugin"));
		}
	}

	private List<Set<Long>> getBatchIdList(Set<Long> ids) {
		// Splits ids into sets of 100000 in iteration order: 250000 ids give three sets, and no
		// ids give an empty list.
		List<Set<Long>> balIdsArray = new ArrayList<>(16);
		Set<Long> balIds = null;
		long index = 0;
		for (Long id : ids) {
			if (index % 100000 == 0) {
				balIds = new HashSet<>();
				balIdsArray.add(balIds);
			}
			if (balIds != null) {
				balIds.add(id);
			}
			index++;
		}
		return balIdsArray;
	}

}
