package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for cal_in_expbillcost. It fills default org and cost account, limits each F7 list
 * by the current selections, and loads query results into entryentity once a dataset id appears
 * under "cacheId" in the page cache.
 */
public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {
    private String UNITACTUALCOST = "unitactualcost";//单位成本
    private String ACTUALCOST = "actualcost";//总成本
    private String CALORG = "calorg";//核算组织
    private String COSTACCOUNT = "costaccount";//成本账簿
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String WAREHOUSEFILTER = "warehousefilter";
    private String LOCATUINFILTER = "locationfilter";
    private String OWNERFILTER = "ownerfilter";
    private String MATERIALFROM = "materialfrom";
    private String BILLTYPEFILTER = "billtypefilter";
    private String BDBIZTYPE = "bdbiztype";
    private String INVSCHEME = "invscheme";
    private String BILLSTATUS = "billstatus";
    private String COSTSUBELEMENT = "costsubelementfilter";

    private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

    private boolean trueValue = true;
    private String exPreStr = "Exception@@";

    /**
     * Read once per plugin instance. It caps the number of rows onProgress loads into the entry.
     */
    private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST");

    /**
     * 初始化核算组织、成本账簿
     */
    private void initCalorgAndCostAccount() {

        long userId = Long.parseLong(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), userOrgId, "cal_in_expbillcost");

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Org and cost account passed in by the opening form win over the user's default org, but
        // only when both are present.
        if (params.get("cus_costaccount") != null && params.get("cus_orgid") != null) {
            this.getModel().setValue(this.CALORG, Long.valueOf(params.get("cus_orgid").toString()));//核算组织赋值
            this.getModel().setValue("mainorg", Long.valueOf(params.get("cus_orgid").toString()));//核算组织赋值
            this.getModel().setValue(this.COSTACCOUNT, Long.valueOf(params.get("cus_costaccount").toString()));//成本账簿赋值
            // costAccountChange runs only after the cost account value is set.
            costAccountChange();
        } else if (null != calOrgId && calOrgId != 0L) {
            this.getModel().setValue(this.CALORG, calOrgId);
            this.getModel().setValue("mainorg", calOrgId);

            //触发成本账簿
            Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
            // When the org has no cost account, only the org fields are filled.
            if (null != costAccountid) {
                this.getModel().setValue(this.COSTACCOUNT, costAccountid);
                costAccountChange();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (COSTACCOUNT.equals(sourceID)) {

            DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
            // A calculation org is required first, because the accounts offered are the
            // end-initialised ones under that org.
            if (calOrg == null) {
                throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "ExpBillCostPlugin_10", "fi-cal-formplugin", new Object[0]));
            }
            Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
            // Placeholder filter on id -1, so an org with no end-initialised account yields an
            // empty list rather than an unfiltered one.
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
            // With no calculation org the id list stays empty, so no storage org matches.
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // Existing QFilters are replaced, not combined with this one.
            qFilters.clear();
            qFilters.add(qf);

        } else if (WAREHOUSEFILTER.equals(sourceID)) {

            DynamicObjectCollection storageOrgs = this.getModel().getDataEntity().getDynamicObjectCollection(STORAGEORGUNITFILTER);
            List<Long> ids = new ArrayList<>();
            // Warehouses are gathered per selected storage org by its number. With no storage org
            // chosen, the id list is empty and no warehouse matches.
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
            // Without a cost account the owner list keeps the id -1 placeholder filter.
            QFilter q = new QFilter("id", "=", -1L);
            if (costAccount != null) {
                q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
            }
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else if (CALORG.equals(sourceID)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_expbillcost", "47150e89000000ac");
            // A null permission list leaves the org selector without an id filter.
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
            // The allowed business types are the union, over every selected bill type, of its
            // enabled types plus its default. A bill type with no default adds 0 to the set.
            Set<Object> pkSet = getMulDataPK(billType);
            Set<Long> bizTypeIds = new HashSet<>();
            for (Object o : pkSet) {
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
            // Bill form and business type conditions are added only when their sets are non-empty.
            // With neither chosen, only the enabled condition applies.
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
     * Returns at most one entry, keyed by billTypeId. Its JSONObject may hold "biztypeids"
     * (enabled business type ids from the FDATA entries) and "defaultbiztypeid" (the id string of
     * the entry marked isdefault). Empty or missing FDATA gives an empty map.
     */
    public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=");
        sql.append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            Map map;
            if (!StringUtils.isEmpty(fdata)) {
                map = (Map) JSON.parseObject(fdata, Map.class);
                // This returns from the whole method on the first row that has no entryentity.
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
                        // Entries with a missing or zero business type id are not collected.
                        if (data.getLong("biztypenumber_id") != null && data.getLong("biztypenumber_id") != 0L) {
                            bizTypes.add(data.getLong("biztypenumber_id"));
                        }
                    }
                    if (bizTypes.size() > 0) {
                        // Only enabled business types are kept. Their ids are read back from the
                        // keys of the loaded map.
                        Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype", new QFilter[]{new QFilter("enable", "=", '1'), new QFilter("id", "in", bizTypes)});
                        if (bts != null && bts.size() > 0) {
                            Set<Long> ids = new HashSet(bts.size());
                            for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
                                ids.add(Long.parseLong(m.getKey().toString()));
                            }
                            rs.put("biztypeids", ids);
                            // Example: default 7 with enabled ids {3, 5} is removed, while default
                            // 5 is kept.
                            if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid"))) {//默认业务类型必须在可用业务类型中，否则清除
                                if (!ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
                                    rs.remove("defaultbiztypeid");
                                }
                            }
                        } else {
                            // When none of the listed types are enabled, biztypeids is never set.
                            rs.remove("defaultbiztypeid");//不可用默认业务类型清空
                        }
                    }
                    result.put(billTypeId, rs);
                }
            }
        }
        return result;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = this.getPageCache().get("cacheId");
        String progress = this.getPageCache().get("progress");
        // Before any progress has been stored, the bar reports 15 percent.
        progress = StringUtils.isEmpty(progress) ? "15" : progress;
        int progressPercent = Integer.parseInt(progress);
        progressEvent.setProgress(progressPercent);
        // Until a cacheId is stored, each tick only re-reports the stored progress. Every path
        // below removes cacheId, so each result is loaded once.
        if (!StringUtils.isEmpty(cacheId)) {
            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.stop();
            // A cacheId carrying the exPreStr prefix holds an error message, not a dataset id. The
            // prefix is stripped for display, and progress goes straight to 100.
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
                DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                // Counting runs on a copy, leaving gatherDataset for loadRowData. Example: 12000
                // ids with a limit of 10000 shows a tip and loads the first 10000 rows.
                if (gatherDataset.copy().count("id", false) > PAGE_LIMIT) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("查询数据超过%1$s行，仅显示%2$s行数据。", "ExpBillCostPlugin_49", "fi-cal-formplugin", new Object[0]), PAGE_LIMIT, PAGE_LIMIT));
                    gatherDataset = gatherDataset.limit(0, PAGE_LIMIT);
                }
                // Rows are loaded between beginInit and endInit. Enable and visible states are set
                // afterwards because they read the loaded entry rows.
                this.getModel().beginInit();
                this.loadRowData(gatherDataset);
                this.getModel().endInit();
                setBillStatusAccountTypeVisable();
                this.setEntityEnableAndVisible();
                this.getView().updateView("entryentity");
            } catch (Throwable e) {
                this.getView().showErrMessage("", ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            } finally {
                this.getPageCache().remove("cacheId");
                progressEvent.setProgress(100);
                this.getPageCache().put("progress", "100");
                // This always holds after setProgress(100). The one-second pause lets 100 percent
                // show before the bar is hidden.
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
        // Must run after the entry rows are loaded, since it sets enable state per row index.
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        if (isCostRecordDetail) {
            //不显示主要素值
            //单位成本 总成本按单据状态启停
            getView().setVisible(Boolean.FALSE, new String[]{"unitmaterialcost", "materialcost", "unitfee", "fee", "unitprocesscost", "processcost"});
            // In sub-element mode, unit and total actual cost are editable only when the bill
            // status is "B".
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
                        // Column keys come from the lower-cased sub-element number. For example,
                        // "M01" gives "m01_cost" and "m01_unitcost".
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
            // Without sub-elements, selecting type D locks every cost column on every row.
            // Otherwise the main element columns are made visible again.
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
        // A missing "estimateSetting" value parses to false, so such rows follow the accounting
        // scheme branch.
        Boolean estimateSetting = Boolean.valueOf(estimateSettingStr);
        for (int i = 0; i < row; i++) {
            // A null ispresent is treated as false.
            boolean isPresent = this.getModel().getValue("ispresent", i) == null ? false : (boolean) this.getModel().getValue("ispresent", i);
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", i);
            // With no all-business-object set, processing cost is locked on every row.
            if (ominBizObjectSet == null) {//如果没有全业务对象参数，所有都不可以生产加工费
                getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
            } else if (billType != null) {//单据类型非全业务对象，也不可以生产加工费
                if (!ominBizObjectSet.contains(billType.getString("billformid.number"))) {
                    getView().setEnable(Boolean.FALSE, i, new String[]{"unitprocesscost", "processcost"});
                } else {
                    //如果是估价参数，启停人材机
                    if (estimateSetting) {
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
                        Boolean isfpwf = (Boolean) getModel().getValue("isfpwf", i);
                        if (isCostRecordDetail) {
                            //成本要素为子要素启用人材机
                            if (isclwf && !isfpwf) {
                                setSubEnableByType("001", costSubElements, i);
                            } else if (!isclwf && isfpwf) {
                                setSubEnableByType("005", costSubElements, i);
                            }
                            // Present-stock rows are set to type "005" after the isclwf/isfpwf
                            // choice, so this setting wins.
                            if (isPresent) {
                                setSubEnableByType("005", costSubElements, i);
                            }
                        } else {
                            // Same rule as above for the main element columns. Only one flag set
                            // switches between material cost and processing cost.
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

}
