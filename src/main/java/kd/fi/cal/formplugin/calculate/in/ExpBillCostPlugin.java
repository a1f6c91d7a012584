package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

	//按钮
	private String BTNREVIEW = "btnreview";//审核
	private String BTNREVIEWALL = "btnreviewall";//全部审核
	private String BTNDOWNLOAD = "btndownload";//下载记录
	private String BTNREFRESH = "btnrefresh";//刷新
	private String BTNIMPORTDATA = "btnimportdata";//导入
	private String BTNUPLOAD = "btnupload";
	private String BTNEXPORTEXCEL = "btnexportexcel";
	private String BTNJUMP = "btnjump";
	private String QFILTER = "qfilter";

	private static final String PROGRESS_KEY = "progress";//进度条数据缓存key

	private String AMT_PRECISION = "amtPrecision";//金额精度
	private String PRICE_PRECISION = "pricePrecision";//单价精度
	private String UNITACTUALCOST = "unitactualcost";//单位实际成本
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
	private Map<String,DynamicObject> ownerMap=new HashMap<>();

	//控件
	private String CALORG = "calorg";									//核算组织
	private String COSTACCOUNT = "costaccount";
	private String YEAR = "year";
	private String PERIODNUM = "periodnum";
	private volatile boolean isPeriodChange = false;

	//过滤条件
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";    	//库存组织过滤字段
	private String WAREHOUSEFILTER = "warehousefilter";    				//仓库过滤字段
	private String LOCATUINFILTER = "locationfilter";    				//仓位过滤字段
	private String OWNERFILTER = "ownerfilter";    						//货主过滤字段
	private String MATERIALFROM = "materialfrom";    					//物料从
	private String MATERIALTO = "materialto";    				        //物料至
	private String BILLTYPEFILTER = "billtypefilter";    				//单据类型过滤字段
	private String BDBIZTYPE = "bdbiztype";								//业务类型
	private String INVSCHEME = "invscheme";    							//存货方案
	private String ONLYISINITBILL = "onlyisinitbill";    				//是否初始化单
	private String BIZTYPEFILTER = "biztypefilter";    					//业务类型
	private String BILLSTATUS = "billstatus";							//单据状态
	private String ACCOUNTTYPE = "accounttype";							//账簿类型
	private String CACHEBIZID = "cacheBizId";							//审核成功的业务ID缓存
	
	private String COSTSUBELEMENT = "costsubelementfilter";//成本要素

	private String GATHERDATAMAP = "gatherDataMap";//核算临时结果collection

	//常量
	private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

	private boolean falseValue = false;

	private boolean trueValue = true;

	private static final int BATCHSIZE = 1000;//批次提交数量

	private static final String[] status = new String[]{"0","3","4","5"}; // 业务日志成功状态

	private static final long FX_TEMPLATEID = 1890529357873799168L;//核算输出-分析表模板ID
	private static final long FFX_TEMPLATEID = 1889955247472892928L;//核算输出-汇总表模板ID

	private String[] ENTRY_COST_FIELDS = new String[]{MATERIALCOST, PROCESSCOST};

	private String exPreStr = "Exception@@";

	private final String TASKIDS_CACHE = "taskIds";

	private static final int BATCH_SIZE = 100_000;

	private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST");

	private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";

	private static int SHOWLIMIT = 10;

	private static final String DYNAMIC_GRID = "commonfs";
	private static final String[] commonfs_ignore = {"configuredcode", "invscheme", "costaccount", "period", "lot","invtype", "bizdate", "project", "bookdate", "calbilltype", "tracknumber","cprofitcenter", "billtype", "owner", "costcenterorg", "biztype", "location", "ecostcenter", "billno","storageorgunit", "profitcenterorg"};

	private static final int DEFAULT_BATCH_SIZE = 200; // 默认批次大小


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNREVIEW,BTNREVIEWALL,BTNDOWNLOAD,BTNREFRESH,BTNIMPORTDATA,BTNUPLOAD,BTNEXPORTEXCEL,BTNJUMP);
		//导入监听
		Button btnUpLoad = (Button) this.getControl("btnupload");
		btnUpLoad.addUploadListener(this);
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		// The F7 listeners cover the header fields and every base-data filter field, so their
		// selection lists can be restricted.
		this.addF7Listener(this, COSTACCOUNT, STORAGEORGUNITFILTER, WAREHOUSEFILTER, LOCATUINFILTER, OWNERFILTER, CALORG, BILLTYPEFILTER,BDBIZTYPE,INVSCHEME, MATERIALFROM, MATERIALTO);
		ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
	}


	@Override
	public void initialize() {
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
		// The current filter-grid condition is stored as JSON in filter_tag before the operation
		// runs.
		saveDynamicFilter();
		this.getPageCache().put("removeEntities", "entryentity,");
	}

	private void saveDynamicFilter() {
		FilterGrid filterGrid = (FilterGrid)getView().getControl(DYNAMIC_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		getModel().setValue("filter_tag",filterString);
	}

	@Override
	protected void afterAddScheme() {
		super.afterAddScheme();
		// A newly added scheme starts with an empty common filter, and the filter panel is
		// expanded.
		releaseCommonFs();
		((Container)this.getControl("filterpanel")).setCollapse(Boolean.FALSE);
	}


	@Override
	protected void afterSelScheme() {
		super.afterSelScheme();
		releaseDynamicFilter();
	}

	private void releaseCommonFs() {
		FilterGrid filterGrid = (FilterGrid)getView().getControl(DYNAMIC_GRID);
		filterGrid.SetValue(new FilterCondition());
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
		int index = hyperLinkEvent.getRowIndex();
		// Each grid row must hold a costrecordid; a null value throws here before any form opens.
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
		// With no accounting org selected, both the permission check and the default upload
		// handling are skipped.
		if(!(value instanceof DynamicObject)){
			return;
		}
		//检查导入导出权限
		if (StringUtils.equals(source.getKey(), BTNUPLOAD)) {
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
		// The cost-account check runs before every button is handled, including the ones below
		// that do nothing.
		checkAcctIsNull();
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), BTNREFRESH)) {
			refreshPage();
		} else if (StringUtils.equals(source.getKey(), BTNDOWNLOAD)) {
		} else if (StringUtils.equals(source.getKey(), BTNIMPORTDATA)) {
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
		Object value = this.getModel().getValue(CALORG);
		if(!(value instanceof DynamicObject)){
			return false;
		}
		DynamicObject calOrg = (DynamicObject) value;
		Long calOrgId = calOrg.getLong("id");
		boolean chechPermission = true;
		// A null org id counts as permitted.
		if(calOrgId != null) {
			chechPermission = check_import_export_Permission(calOrgId, "cal_in_expbillcost",permissionType,false);
		}
		return chechPermission;
	}


	//导入导出权限检查
	private boolean check_import_export_Permission(Long calOrgId,String page, String type,boolean spButton){
		boolean checkPermission = true;
		if(StringUtils.isEmpty(type) || StringUtils.isEmpty(page)) {
			return false;
		}
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String permissionItem = null;
		String errTitle = null;
		if ("import".equals(type)) {
			permissionItem = "4730fc9f000003ae";
			errTitle = ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。","CalculateInCostTask_24", "fi-cal-formplugin");
		}
		if ("export".equals(type)) {
			permissionItem = "4730fc9f000004ae";
			errTitle = ResManager.loadKDString("无“%1$s”的“导出”权限，请联系管理员。","CalculateInCostTask_25", "fi-cal-formplugin");
		}
		// Any type other than "import" or "export" leaves errTitle null and is refused here.
		if (StringUtils.isEmpty(type) || StringUtils.isEmpty(errTitle)) {
			return false;
		}
		List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, page, permissionItem);

		// A null list from getUserPermOrgs is treated as allowed. An empty list, or a list without
		// this org, denies access and sends status 0 back to the client as beforeUploadResult.
		if (calorgList != null && (calorgList.isEmpty() || !calorgList.contains(calOrgId))) {
			Map<String, Integer> param = new HashMap<>(1);
			param.put("status", 0);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("beforeUploadResult", param);
			// Only the upload path (spButton true) shows the error notification; the import and
			// export buttons just skip their action.
			if(spButton) {
				this.getView().showErrorNotification(String.format(errTitle, ResManager.loadKDString("异常成本处理","ExceptionCostDealTask_1","fi-cal-business")));
			}
			checkPermission = false;
		}
		return checkPermission;
	}


	//跳转页面
	private void linkPage() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		String cacheIds = this.getPageCache().get(CACHEBIZID);
		QFilter filter;
		// The cache holds the business ids of successful audits; null and zero ids are dropped.
		// With no cache the filter "1!=1" matches nothing, so the log list opens empty.
		if(cacheIds != null){
			List<?> preIds = SerializationUtils.fromJsonStringToList(cacheIds, Long.class);
			List<Long> legal = new ArrayList<>(16);
			for(Object preId : preIds){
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

		// This query only gathers business-log ids for the link-query collection; rows with a null
		// or zero id are skipped.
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
		String billFormId = "cal_costprocessinfo";
		DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
		// The cost-element setting of the chosen cost account decides which of the two export
		// templates is used.
		long templateId = isCostRecordDetail ? FX_TEMPLATEID : FFX_TEMPLATEID;
		try {
			FormView formView = (FormView) this.getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			String url = export(routeAppId, billFormId, templateId);
			if (StringUtils.isNotEmpty(url)) {
				// The download starts only when a URL was produced; export returns null when the
				// template has no writer format.
				this.getView().download(url);
				this.getView().sendFormAction(this.getView());
			}
		} catch (IOException e) {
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
		// At most 50,000 rows stay in memory; older rows are flushed to temporary files, which are
		// compressed.
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		wb.setCompressTempFiles(Boolean.TRUE);
		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);
		ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, null);
		if(format == null) {
			return null;
		}
		int rowIndex = 4;
		List<DynamicObject> pageDataList = this.getModel().getEntryEntity(ENTRYENTITY);
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		// When grid rows are selected, only those rows are exported; otherwise every entry row on
		// the page is exported.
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
		String formatJson = metaService.getExportWriter("cal_costprocessinfo", template, null, null);
		List<ExportWriterFormat> formats1 = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
		// Only the first export format is used, so an empty format list fails here.
		ExportWriterFormat format1 = formats1.get(0);
		List<String> impTplFields = format1.listFields(new ArrayList<>());
		MainEntityType costProInfoEntityType = MetadataServiceHelper.getDataEntityType("cal_costprocessinfo");
		int index = 0;
		Set<String> subEleKeySet = new HashSet<>(16);
		DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
		for(DynamicObject costSubElement : costSubElements){
			DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
			//number转化为API接口编码
			String subEleNum = subEleInfo.getString("number").toLowerCase();
			subEleKeySet.add(subEleNum + "_cost");
			subEleKeySet.add(subEleNum + "_unitcost");
		}
		for (DynamicObject rowData : pageDataList) {
			DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costprocessinfo");
			DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
			// Each export row carries exactly one entry. This running index is its id unless the
			// template also maps "entry.id", which replaces it with the grid's entryid.
			entry.set("id", index++);
			for (String impTplField : impTplFields) {
				// The accounting org comes from the page header, not from the grid row, because
				// each row does not carry it.
				if(CALORG.equals(impTplField)){
					exportRow.set(impTplField,this.getModel().getDataEntity().getDynamicObject(CALORG));
					continue;
				}
				IDataEntityProperty property = costProInfoEntityType.findProperty(impTplField);
				// Header-level template fields are copied from the grid row onto the bill itself;
				// entry-level fields go onto its single entry.
				if(!(property.getParent() instanceof EntryType)){
					exportRow.set(impTplField,rowData.get(impTplField));
				}else{
					// In the grid, the entry material is held in "materialentry".
					if("material".equals(impTplField)){
						entry.set(impTplField, rowData.get("materialentry"));
						continue;
					}
					if("entry.id".equals(impTplField)){
						entry.set("id",rowData.get("entryid"));
						continue;
					}
					// A field ending in "_cost" or "_unitcost" is copied only when its lower-cased
					// element number was chosen in the cost sub-element filter; other entry fields
					// are copied whenever the grid row has that property. For example, element
					// number "A01" admits "a01_cost" and "a01_unitcost".
					if((subEleKeySet.contains(impTplField)||(!impTplField.endsWith("_cost") && !impTplField.endsWith("_unitcost"))) && rowData.containsProperty(impTplField)){
						entry.set(impTplField, rowData.get(impTplField));
					}
				}
			}
			exportList.add(exportRow);
		}
		String json = SerializationUtils.toJsonString(exportList);
		// The serialized bills are re-parsed as a fastjson array, which is the form FelxHelper
		// takes when it writes the flex ("assist") columns.
		JSONArray billArr = JSONArray.parseArray(json);
		LocalDate now=LocalDate.now();//当前日期
		//获取导入模版
		DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
		String content = String.format(ResManager.loadKDString("预置_%1$s", "ExpBillCostPlugin_40", "fi-cal-formplugin",
				new Object[0]), templateData.get("name"));
		// Month and day are joined without zero padding, so 5 March gives "_35.xlsx" and 1
		// December gives "_121.xlsx"; different dates can produce the same suffix.
		String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";
		try {
			FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
		} catch (Throwable e) {
			throw e;
		}
		return writeFile(wb, fileName);
	}

	/**
	 * The whole workbook is buffered in memory and then stored in the temporary file cache, which
	 * returns the download URL. Both streams are closed even if writing fails.
	 */
	private String writeFile(SXSSFWorkbook wb,String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		String url = "";
		try {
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

}
