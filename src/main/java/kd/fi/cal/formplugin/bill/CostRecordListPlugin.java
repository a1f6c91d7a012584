/*
 * Backs the cost-record list page. initialize picks a page helper from the "pagetype" custom
 * parameter, and the later hooks use that helper for the caption, hidden buttons and columns,
 * permitted organizations and the default list filter. Toolbar clicks read the primary keys
 * selected in the "billlistap" list and send them to link-query methods that find related records
 * and open them in new tabs. Operation hooks check voucher operations before they run, then
 * refresh the list or repair voucher write-back afterwards. A page-cache flag limits the
 * supply-chain/finance parameter check in beforeBindData to one run until a refresh or a filter
 * search clears it, and two confirm callbacks then open either the parameter page or the
 * estimated-payable list.
 */
package kd.fi.cal.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeRptLinkHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.enums.EstimateBookModeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.MulSelectBasisHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmBizFinanceParamHelper;
import kd.fi.cal.common.helper.ShowBizBillHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;
import kd.fi.cal.formplugin.bill.costrecord.CommonCostRecordPageHelper;
import kd.fi.cal.formplugin.bill.costrecord.CostRecordPageFactory;
import kd.fi.cal.formplugin.bill.costrecord.ICostRecordPageHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * 成本记录-列表插件
 * 1. 初始化helper
 * 2. 根据helper来加载不同的数据
 *
 */
public class CostRecordListPlugin extends CalOrgAcctLinkListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Most failures in the parameter-check and voucher write-back paths are written here and not
     * shown to the user, so this log is where such problems appear.
     */
    private static final Log logger = LogFactory.getLog(CostRecordListPlugin.class);

    /**
     *  控制器
     */
    public ICostRecordPageHelper helper = null;

    /**
     * One-shot flag that afterCreateNewData sets to true. filterContainerInit clears it after
     * applying the filter defaults passed from a source page, so those defaults fill the filter
     * panel only on its first init.
     */
    private boolean isFirstInitFilterByMainPage = false;

    /**
     * Same one-shot pattern for setFilter. While it is true and the page came from a matching
     * source, the caller's serialized filter replaces the user's filters once. setFilter then
     * clears it.
     */
    private boolean isfirstSetFilterByMainPage = false;
    // 查看暂估明细行
    private static final String QUERY_COSTESTIMATERECORD = "tbl_querycostestimaterecord";
    // 查看费用分摊记录
    private static final String QUERY_QUERYFEESHARERECORD = "tbl_queryfeesharerecord";
    private static final String QUERY_QUERYFEESHARERECORDDETAIL = "tbl_queryfeesharerecorddetail";
    // 凭证反写类型
    private static final String CREATE_VOUCHER = "1"; // 生成
    /**
     * These codes match the first argument that fixvoucher passes to costRecordWriteBack: "1" for
     * records whose voucher appears in the voucher tracker, "2" for records that have no tracker
     * row but still hold a voucher id.
     */
    private static final String DELETE_VOUCHER = "2"; // 删除
    // 业财参数确认框回调
    // 打开暂估应付列表
    private static final String CALLBACK_OPEN_AP = "scmbizfin_open_ap";
    /**
     * Callback id for the confirm box shown when some organizations have no estimate booking mode.
     * A Yes answer opens the parameter page through confirmCallBack.
     */
    private static final String CALLBACK_OPEN_PARAM = "scmbizfin_open_param";
    /**
     * Page-cache flag that the finally block of checkScmBizFinParam sets to "1". The refresh
     * button and filter search remove it, so the next bind runs the check again.
     */
    private static final String CACHE_KEY_SCMBIZFIN_CHECKED = "scmbizfin_checked";
    // PageCache key，缓存打开暂估应付列表时用于过滤的组织
    private static final String CACHE_KEY_AP_ORGIDS = "scmbizfin_apbill_orgs";

    /**
     * Runs before every data bind, which is why checkScmBizFinParam relies on its cache flag and
     * does not prompt the user on each bind.
     */
    @Override
    public void beforeBindData(EventObject e) {

        // The base-class binding runs first. The button visibility and the parameter check below
        // then act on top of it.
        super.beforeBindData(e);

        // CalDbParamConstant.CAL_DEBUG_MODEL =t,按钮不隐藏   =f,按钮隐藏
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
            getView().setVisible(true, new String[] {"bar_updatestocktype"});
        } else {
            getView().setVisible(false, new String[] {"bar_updatestocktype"});
        }

        // 检查业财一体化参数
        checkScmBizFinParam();
    }

    /**
     * 插件初始化. <br>
     * 根据页面类型取对应的helper，并设置标题.
     */
    @Override
    @SdkDeprecated
    public void initialize() {

        super.initialize();

        // pagetype is a custom parameter set by whoever opens this list. checkScmBizFinParam also
        // reads it, and setFilter uses it to decide whether to add the billstatus filter.
        String pageType = (String) getView().getFormShowParameter().getCustomParam("pagetype");
        // The next line calls helper.getCaption() without a null check, so the factory has to
        // return a helper for every pagetype value this page receives, including a missing one.
        helper = CostRecordPageFactory.getPageHelper(pageType);

        // caption
        if (helper.getCaption() != null) {
            getView().getFormShowParameter().setCaption(helper.getCaption());
        }
    }

    /**
     * 控件初始化事件，此时数据还没有加载. <br>
     * 限制：1. 绑定控件的监听事件.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // 基础资料过滤条件
        final FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        // Registering the plugin itself lets filterContainerBeforeF7Select receive F7 selection
        // events raised from the "filtercontainerap" filter panel.
        filterContainer.addBeforeF7SelectListener(this);

        // The fix-voucher toolbar item is added to the click listeners so its clicks reach this
        // plugin.
        addClickListeners(new String[] {"tblfixvoucher"});
    }

    /**
     * 按钮类型的项点击事件. <br>
     * 入口：用户选择脚注栏、工具栏、单据分录栏时. <br>
     * 注意：不要在此事件中执行耗时的操作.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // 先执行父类方法
        super.beforeItemClick(e);
        // The item key selects one link-query branch below. Keys that match no branch fall
        // through, and only the base-class handling applies to them.
        String key = e.getItemKey();

        // 得到视图中的已选数据
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Every link-query method called below checks for a null or empty selection itself and
        // shows a tip in that case, so this method does not check.
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // 执行的操作
        if ("tbl_viewbizbill".equals(key)) {
            showBizBill(ids);
        } else if ("tbl_queryinwriteoffrecord".equals(key)) {
            String entityNum = "ap_verifyrecord";
            // getNewRecordEntityNum is called with 0L and may return a different form number than
            // ap_verifyrecord. showWriteOffRecord then chooses the IN or OUT type filter from
            // whichever name comes back.
            entityNum = WriteOffServerHelper.getNewRecordEntityNum(0L, entityNum);
            showWriteOffRecord(ids, entityNum);
        } else if ("tbl_queryoutwriteoffrecord".equals(key)) {
            // Same as the payable branch, starting from ar_verifyrecord. The returned name decides
            // both the OUT type filter and the list form that opens.
            String entityNum = "ar_verifyrecord";
            entityNum = WriteOffServerHelper.getNewRecordEntityNum(0L, entityNum);
            showWriteOffRecord(ids, entityNum);
        } else if ("tbl_querycostestimaterecord".equals(key)) {
            showCostEstimateRecord(ids);
        } else if ("tbl_queryfeesharerecord".equals(key)) {
            showFeeShareRecord(ids);
        } else if ("tbl_queryfeesharerecorddetail".equals(key)) {
            showFeeShareRecordDetail(ids);
        } else if ("tblrefresh".equals(key)) {
            // 刷新后重新检查业财参数
            getPageCache().remove(CACHE_KEY_SCMBIZFIN_CHECKED);
        } else if ("tbl_querychargeoffbill".equals(key)) {
            // true means the selected records are originals, and the method looks for the
            // charge-off records created against them.
            showChargeOffBill(ids, true); // 本身就是冲销单
        } else if ("tbl_querychargeoffedbill".equals(key)) {
            // false means the selected records are charge-offs, and the method looks for the
            // originals they reversed.
            showChargeOffBill(ids, false); // 本身被冲销
        } else if ("tbl_querycostadjust".equals(key)) {
            showCostAdjustBill(ids);
        }
    }
    /**
     *  联查成本调整单或者标准成本差异单
     * @param ids
     */
    private void showCostAdjustBill(Object[] ids) {
        // An empty selection stops here, before any query runs.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The same invbillid filter is applied to both the cost adjustment and the standard cost
        // difference entities, so one selection can open tabs for both kinds of bill.
        QFilter filter = new QFilter("entryentity.invbillid", "in", ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costadjust_subentity", "id,costaccount", new QFilter[]
                {
                        filter});
        DynamicObjectCollection stdCostObjs = QueryServiceHelper.query("cal_stdcostdiffbill", "id,costaccount", new QFilter[]
                {
                        filter});
        // Only when neither entity has a match does the method stop with a "no related business
        // bill" tip.
        if (dynamicObjects.isEmpty() && stdCostObjs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据。", "CostRecordListPlugin_1", "fi-cal-formplugin", new
                    Object[0]));
            return;
        }
        // Organizations are read from the selected cost records themselves. Example: two selected
        // records with calorg 101 and 102 give a set of size 2, and the method stops with a tip.
        DynamicObjectCollection query = QueryServiceHelper.query("cal_costrecord", "calorg", new QFilter[]{new QFilter("id", "in", ids)});
        // 仅支持选择同一核算组织的成本记录
        Set<Long> calOrgs = query.stream().map(r -> r.getLong("calorg")).collect(Collectors.toSet());
        if (calOrgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("联查成本调整单时仅支持选择同一组织的数据。", "CostRecordListPlugin_12", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Only one organization remains at this point, so the first row's calorg stands for all of
        // them. It is stored as a string in the page cache.
        String calOrg = ((DynamicObject) query.get(0)).getString("calorg");
        // Cost account ids are kept as strings and serialized to JSON for the page cache. Using a
        // set drops repeats when several bills share an account.
        Set<String> costAccountList = new HashSet<>(16);
        // 成本调整单和标准成本差异单分别收集、分别打开
        List<Long> costAdjustIds = new ArrayList<>(16);
        Set<String> stdCostAccountList = new HashSet<>(16);
        List<Long> stdCostIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            costAdjustIds.add(dynamicObject.getLong("id"));
            costAccountList.add(dynamicObject.getString("costaccount"));
        }
        for (DynamicObject stdCostObj : stdCostObjs) {
            stdCostIds.add(stdCostObj.getLong("id"));
            stdCostAccountList.add(stdCostObj.getString("costaccount"));
        }
        // 联查成本调整单
        if (!costAdjustIds.isEmpty()) {
            // A single match opens the bill form itself in view mode. Two or more matches open the
            // generic list filtered to exactly those ids.
            if (costAdjustIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_costadjust_subentity");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(costAdjustIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                this.getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_costadjust_subentity");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", costAdjustIds));
                // The organization and account set are stored in this page's cache under
                // adj_calorg and adj_costaccount. When both kinds of bill are found, the
                // standard-cost block runs second and overwrites both keys.
                IPageCache pageCache = this.getView().getPageCache();
                // 核算组织
                pageCache.put("adj_calorg", calOrg);
                // 成本账簿
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(costAccountList));
                this.getView().showForm(param);
            }
        }
        // 联查标准成本差异单
        if (!stdCostIds.isEmpty()) {
            // Same single-versus-list choice as for cost adjustments, applied to the standard cost
            // difference bills.
            if (stdCostIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_stdcostdiffbill");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(stdCostIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                this.getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_stdcostdiffbill");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", stdCostIds));
                // Same cache keys as the cost adjustment block, here filled with the standard-cost
                // account set.
                IPageCache pageCache = this.getView().getPageCache();
                // 核算组织
                pageCache.put("adj_calorg", calOrg);
                // 成本账簿
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(stdCostAccountList));
                this.getView().showForm(param);
            }
        }
    }
    /**
     * 联查冲销单单据
     * @param ids  主键集合
     * @param isShowChargeOff 是否联查冲销记录 true-联查冲销单，false-联查原单
     */
    private void showChargeOffBill(Object[] ids, boolean isShowChargeOff) {
        // Two passes feed one result set. Split-created rows are matched against other
        // split-created charge-off rows through entry.srcbillid. Original rows are matched through
        // the business bill id and cost account.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Collects every record id to show. A record found by both passes appears once, because
        // this is a set.
        Set<Long> chargeOffRecordSet = new HashSet<>(16);
        QFilter q = new QFilter("id", QCP.in, ids);
        // The first pass only looks at selected rows that were created by splitting.
        q.and("issplitcreate", QCP.equals, true);
        Set<Long> childIds = new HashSet<>(16);
        // childIds holds the selected split-created ids. If there are none, the first pass is
        // skipped.
        DynamicObjectCollection billColl = QueryServiceHelper.query("cal_costrecord", "id", q.toArray());
        for (DynamicObject info : billColl) {
            childIds.add(info.getLong("id"));
        }
        if (!childIds.isEmpty()) {
            // 查询冲销单记录
            String fitlerField = "id";
            // The direction flips with isShowChargeOff. For charge-offs, rows whose
            // entry.srcbillid is a selected id are found and their ids read. For originals, the
            // selected rows must be charge-offs themselves, and their own entry.srcbillid is read.
            // Example: selected split row 100 with isShowChargeOff true finds rows whose
            // entry.srcbillid equals 100.
            String selectField = "entry.srcbillid";
            if (isShowChargeOff) { // 如果是本单的冲销记录
                fitlerField = "entry.srcbillid";
                selectField = "id";
            }
            // ischargeoff true keeps only charge-off rows in both directions. In the default
            // direction that means the selected split row must itself be a charge-off.
            q = new QFilter(fitlerField, QCP.in, childIds);
            q.and("ischargeoff", QCP.equals, true);
            q.and("issplitcreate", QCP.equals, true);
            DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", selectField, q.toArray());
            for (DynamicObject info : chargeOffRecordColl) {
                chargeOffRecordSet.add(info.getLong(selectField));
            }
        }
        // Business bill ids and cost accounts of the selected original (non-split) rows. The
        // second pass matches on both.
        Set<Long> bizBillIds = new HashSet<>(ids.length); // 业务单据ID
        Set<Long> costAccountIds = new HashSet<>(16); // 核算账簿
        if (isShowChargeOff) { // 联查冲销单
            // 获取原单的id
            q = new QFilter("id", "in", ids);
            q.and("issplitcreate", QCP.equals, false);
            // For charge-offs, the selected original's bizbillid is matched against charge-off
            // rows whose entry.srcbillid points at that business bill.
            billColl = QueryServiceHelper.query("cal_costrecord", "id,bizbillid,costaccount", q.toArray());
            for (DynamicObject info : billColl) {
                bizBillIds.add(info.getLong("bizbillid"));
                costAccountIds.add(info.getLong("costaccount"));
            }
            if (!bizBillIds.isEmpty()) {
                // 查询对应的冲销单记录
                q = new QFilter("entry.srcbillid", "in", bizBillIds);
                // Restricting to the selected records' cost accounts keeps out charge-offs of the
                // same business bill that belong to other accounts.
                q.and("costaccount", QCP.in, costAccountIds);
                q.and("ischargeoff", QCP.equals, true);
                q.and("issplitcreate", QCP.equals, false);
                DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord",
                        "id", q.toArray());
                for (DynamicObject info : chargeOffRecordColl) {
                    chargeOffRecordSet.add(info.getLong("id"));
                }
            }
        } else { // 查原单
            // For originals, the selected charge-off's entry.srcbillid holds the original business
            // bill id. Rows with that bizbillid and ischargeoffed true are the originals.
            q = new QFilter("id", "in", ids);
            q.and("issplitcreate", QCP.equals, false);
            // entry.srcbillid is an entry field, so a charge-off with several entries can add
            // several business bill ids.
            billColl = QueryServiceHelper.query("cal_costrecord", "id,entry.srcbillid,costaccount", q.toArray());
            for (DynamicObject info : billColl) {
                bizBillIds.add(info.getLong("entry.srcbillid"));
                costAccountIds.add(info.getLong("costaccount"));
            }
            if (!bizBillIds.isEmpty()) {
                // 查询被冲销的单记录
                q = new QFilter("bizbillid", "in", bizBillIds);
                // Same account restriction as in the charge-off direction, so originals in
                // unrelated accounts stay out.
                q.and("costaccount", QCP.in, costAccountIds);
                q.and("ischargeoffed", QCP.equals, true);
                q.and("issplitcreate", QCP.equals, false);
                DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", "id", q.toArray());
                for (DynamicObject info : chargeOffRecordColl) {
                    chargeOffRecordSet.add(info.getLong("id"));
                }
            }
        }
        // 展示冲销记录
        if (chargeOffRecordSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The results open in the split-entry list form with the filter panels hidden, so the user
        // sees exactly this id set.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_costrecord_subentity");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.in, chargeOffRecordSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Each id is also added as a link-query primary key, alongside the id IN filter on the
        // list.
        for (long billId : chargeOffRecordSet) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不显示过滤面板和快速过滤面板
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    private void fixvoucher(AfterDoOperationEventArgs e) {

        // Called from afterDoOperation for "fixisvoucher". A failed operation leaves the
        // write-back untouched.
        boolean success = e.getOperationResult().isSuccess();
        if (!success) {
            return;
        }
        // 得到视图中的已选数据
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();

        if (ids == null || ids.length == 0) {
            return;
        }
        // 获取集合中成本记录是有生成凭证的
        Map<Long, Set<Long>> voucher2Record = new HashMap<>(ids.length);
        // Records with any voucher-tracker row. The second pass only handles selected ids that are
        // missing from this set.
        Set<Long> hasVoucherRecord = new HashSet<>(ids.length);
        Set<Long> hasCalVoucherRecord = new HashSet<>(ids.length);
        // ai_daptracker links source records to voucher ids. The grouping below lets one voucher
        // carry several records.
        DataSet dapDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(), "ai_daptracker",
            "sourcebillid,voucherid", new QFilter[] {new QFilter("sourcebillid", QCP.in, ids)}, null);
        // cal_voucher rows are loaded first so the tracker loop can skip records that already have
        // a row there.
        DataSet calvoucherDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(), "cal_voucher",
            "costrecordid,voucherid", new QFilter[] {new QFilter("costrecordid", QCP.in, ids)}, null);
        // cal_voucher中已有记录的成本记录不再反写
        for (Row row : calvoucherDataSet) {
            hasCalVoucherRecord.add(row.getLong("costrecordid"));
        }
        // 获取集合中成本记录对应的凭证id
        for (Row row : dapDataSet) {
            // The source bill id in the tracker is the cost record id, because the tracker query
            // is filtered by the selected record ids.
            long sourcebillid = row.getLong("sourcebillid");
            // The record is added before the skip below. Records that already have a cal_voucher
            // row therefore still count as having a voucher and are kept out of the delete pass.
            hasVoucherRecord.add(sourcebillid);
            if (hasCalVoucherRecord.contains(sourcebillid)) {
                continue;
            }
            long voucherid = row.getLong("voucherid");
            // Groups records per voucher. Example: tracker rows (r1,v9), (r2,v9) and (r3,v7) give
            // {v9:{r1,r2}, v7:{r3}}, so costRecordWriteBack runs twice.
            Set<Long> recordIdSet = voucher2Record.get(voucherid);
            if (recordIdSet == null) {
                recordIdSet = new HashSet<>(16);
            }
            recordIdSet.add(sourcebillid);
            voucher2Record.put(voucherid, recordIdSet);
        }
        Map<Long, String> voucherMap = new HashMap<>(ids.length);
        // Voucher numbers are looked up only for vouchers that will be written back. Each number
        // is passed as the fourth argument of that voucher's call.
        DataSet voucherDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(), "gl_voucher",
            "id,billno", new QFilter[] {new QFilter("id", QCP.in, voucher2Record.keySet())}, null);
        for (Row row : voucherDataSet) {
            voucherMap.put(row.getLong("id"), row.getString("billno"));
        }
        // 反写
        logger.info("凭证id：" + voucher2Record.keySet() + "开始调用微服务VoucherWriteBackService.costRecordWriteBack,修复生成凭证的反写");
        for (Map.Entry<Long, Set<Long>> entry : voucher2Record.entrySet()) {
            Long voucherId = entry.getKey();
            // Each voucher gets its own call, and a failure is only logged, so one bad voucher
            // does not stop the others.
            try {
                DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                    "costRecordWriteBack", new Object[] {"1", entry.getValue(), voucherId, voucherMap.get(voucherId)});
            } catch (Throwable ex) {
                logger.error("凭证id：" + voucherId + "调用微服务VoucherWriteBackService.costRecordWriteBack异常", ex);
            }
        }

        // 没有凭证跟踪记录的成本记录
        Set<Object> notHasVoucher = new HashSet<>(32);
        // Selected ids with no tracker row at all. Only these are checked for a leftover voucher
        // id.
        for (Object id : ids) {
            if (!hasVoucherRecord.contains(id)) {
                notHasVoucher.add(id);
            }
        }
        // With nothing left for the delete pass, the list is refreshed and the method ends.
        if (notHasVoucher.isEmpty()) {
            ((IListView) this.getView()).refresh();
            return;
        }
        // 获取这些成本记录上仍记录的凭证id
        Map<Long, Set<Long>> delvoucher2Record = new HashMap<>(ids.length);
        // cal_costrecord_subentity still holds fivoucherid for these records. A value of 0 means
        // no voucher is linked, and the record is skipped.
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(),
            "cal_costrecord_subentity", "id,fivoucherid",
            new QFilter[] {new QFilter("id", QCP.in, notHasVoucher)}, null);
        // 按凭证id分组成本记录
        for (Row row : recordDataSet) {
            long fivoucherid = row.getLong("fivoucherid");
            // Records without a stored voucher id need no delete write-back.
            if (fivoucherid == 0) {
                continue;
            }
            Set<Long> recordIdSet = delvoucher2Record.get(fivoucherid);
            if (recordIdSet == null) {
                recordIdSet = new HashSet<>(16);
            }
            recordIdSet.add(row.getLong("id"));
            delvoucher2Record.put(fivoucherid, recordIdSet);
        }
        // 反写

        logger.info("凭证id：" + delvoucher2Record.keySet() + "开始调用微服务VoucherWriteBackService.costRecordWriteBack,修复删除凭证的反写");
        for (Map.Entry<Long, Set<Long>> entry : delvoucher2Record.entrySet()) {
            Long voucherId = entry.getKey();
            try {
                // The delete write-back passes a single space in place of a voucher number. As
                // above, each voucher is called separately and failures are only logged.
                DispatchServiceHelper.invokeBizService("fi", "cal",
                    "VoucherWriteBackService", "costRecordWriteBack",
                    new Object[] {"2", entry.getValue(), voucherId, " "});
            } catch (Throwable ex) {
                logger.error("凭证id：" + voucherId + "调用微服务VoucherWriteBackService.costRecordWriteBack异常", ex);
            }
        }
        ((IListView) this.getView()).refresh();
    }

    private void showBizBill(Object[] ids) {
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // billtype.billformid is the business form each record came from. Rows are grouped by it
        // so ShowBizBillHelper can open one form per entity.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
            "id,billnumber,bizbillid,billtype.billformid", new QFilter[] {new QFilter("id", "in", ids)}, null);
        // try-with-resources closes the DataSet even if opening a form throws.
        try (DataSet closeable = dataSet) {
            // 分组，相同业务对象实体只需要打开一次。
            Map<String, Set<Object>> entity2idMap = new HashMap<>(16);
            // key:entity#id; value: billno
            Map<String, String> entityId2BillnoMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Object bizbillid = row.get("bizbillid");
                String entity = row.getString("billtype.billformid");
                String billnumber = row.getString("billnumber");
                // Several selected records that point at the same business bill collapse to one id
                // in the entity's set.
                Set<Object> bizbillids = entity2idMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                bizbillids.add(bizbillid);
                // Key format is entity#bizbillid, mapped to the record's bill number. When two
                // records share a key, the last one read wins.
                entityId2BillnoMap.put(entity + "#" + bizbillid, billnumber);
            }
            // ShowBizBillHelper receives both maps along with the view and opens the business
            // forms itself.
            ShowBizBillHelper.showForms(entity2idMap, this.getView(), entityId2BillnoMap);
        }
    }

    private void showWriteOffRecord(Object[] ids, String billName) {
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Write-off ids come from two places: split-created selected records directly, and split
        // children of the non-split selected records.
        Set<Long> writeOffIds = new HashSet<>();
        // 1、先找自己核销记录，并收集所有核销单据id
        QFilter filter = new QFilter("id", "in", ids);
        // calbilltype is narrowed to IN for ap_verifyrecord or cal_purwfrecord and to OUT for
        // ar_verifyrecord or cal_salwfrecord. Any other name adds no type filter.
        if ("ap_verifyrecord".equals(billName)
            || "cal_purwfrecord".equals(billName)) {
            filter.and("calbilltype", QCP.equals, "IN");
        } else if ("ar_verifyrecord".equals(billName)
            || "cal_salwfrecord".equals(billName)) {
            filter.and("calbilltype", QCP.equals, "OUT");
        }
        // If none of the selected records has the matching calbilltype, the query is empty and the
        // tip below ends the method.
        DynamicObjectCollection costRecordColl = QueryServiceHelper.query("cal_costrecord",
            "id,billno,issplitcreate,entry.writeoffid", filter.toArray());
        // The user is told there is no record before any sharding or child lookup is attempted.
        if (costRecordColl.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 祖宗单据id
        Set<Long> ancestorBillIdSet = new HashSet<>(costRecordColl.size());
        for (DynamicObject costRecordInfo : costRecordColl) {
            // Non-split records are treated as ancestors whose split children carry the write-off
            // ids. Split records add their own entry write-off id, where 0 means none.
            boolean isSplitCreate = costRecordInfo.getBoolean("issplitcreate");
            if (!isSplitCreate) {
                ancestorBillIdSet.add(costRecordInfo.getLong("id"));
                continue;
            }
            // Read from the entry, so each split record row contributes the write-off id of that
            // entry.
            long writeoffId = costRecordInfo.getLong("entry.writeoffid");
            if (writeoffId != 0L) {
                writeOffIds.add(writeoffId);
            }
        }
        // 2、寻找子单据的核销单
        if (!ancestorBillIdSet.isEmpty()) {
            // 按祖宗单据id设置分片提示，避免全表扫描
            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorBillIdSet)});
            try (ShardingHintContext closeableCtx = ctx) {
                ctx.set();
                // Children are found through entry.ancestorbillid. The sharding hint set just
                // above covers the same ancestor ids through the fid column.
                QFilter q = new QFilter("entry.ancestorbillid", "in", ancestorBillIdSet);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "entry.writeoffid", new QFilter[]{q}, null);
                try (DataSet closeable = dataSet) {
                    for (Row row : dataSet) {
                        long writeOffId = row.getLong("entry.writeoffid");
                        if (writeOffId != 0L) {
                            writeOffIds.add(writeOffId);
                        }
                    }
                }
            }
        }
        // 3、打开对应的核销单
        if (writeOffIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The write-off list opens under the resolved entity name with the filter panels hidden,
        // so the user sees exactly this id set.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billName);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.in, writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Each write-off id is also added as a link-query primary key, alongside the id IN filter.
        for (long id : writeOffIds) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不显示过滤面板和快速过滤面板
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        // The organization name column is limited to organizations the helper reports as
        // permitted.
        if ("calorg.name".equals(e.getFieldName())) {
            e.addCustomQFilter(getCalOrgFilter());
        }
        // The cost account column gets the permitted-organization filter and, when an organization
        // is already chosen in the common filter, is narrowed further to that organization.
        if ("costaccount.name".equals(e.getFieldName())) {
            e.addCustomQFilter(getCostAccountFilter());
            // 核算组织过滤
            FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent)e;
            // Only the first selected organization value is used. Example: a calorg filter value
            // of [10001] adds calorg = 10001 next to the permission filter.
            List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");
            if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
                // Values are stringified and then parsed with Long.valueOf, so a blank value adds
                // no extra condition.
                String calorgId = String.valueOf(calorgFilterValue.get(0));
                if(StringUtils.isNotBlank(calorgId)){
                    e.addCustomQFilter(new QFilter("calorg", QCP.equals, Long.valueOf(calorgId)));
                }
            }

        }
        // The base-class filter is applied after the column-specific conditions above.
        super.filterColumnSetFilter(e);
    }

    @Override
    public String getCostAcctFilterName() {
        // Field keys that the base class uses to locate the cost account filter column.
        return "costaccount.name";
    }

    @Override
    public String getOrgFilterName() {
        // The organization column follows the bill's main org property. Example: main org "calorg"
        // gives "calorg.name".
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView)this.getView()).getBillFormId()).getMainOrg();
        return mainOrg + ".name";
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // 核算账簿按核算组织过滤
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName())
               || "costaccount.id".equals(e.getFieldName())) {

            // The organization chosen earlier is read from the page cache key cal_orgid. When it
            // is null or empty, accounts are limited to permitted organizations instead.
            String orgId = getPageCache().get("cal_orgid");
            // "1 = 1" is a match-all placeholder, so adding q below changes nothing when no
            // organization is cached.
            QFilter q = QFilter.of("1 = 1");
            if (orgId == null || "".equals(orgId)) {
                // 未指定核算组织时按有权限的组织过滤
                e.addCustomQFilter(getCostAccountFilter());
            } else {
                q = new QFilter("calorg", QCP.equals, Long.valueOf(orgId));
            }
            //只过滤启用的核算账簿
            e.addCustomQFilter(new QFilter("enable", QCP.equals, "1"));
            // With an organization set, q limits accounts to it. Together with the enable filter,
            // only enabled accounts of that organization are offered.
            e.addCustomQFilter(q);
        }
        if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName())
                || "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(getCalOrgFilter());
        }
        // 物料过滤
        if ("material.number".equals(e.getFieldName()) || "material.name".equals(e.getFieldName())) {
            // Before the material F7 opens, the main org on the model's entity type is switched to
            // calorg, and the audited-material filter from MulSelectBasisHelper is added.
            this.getModel().getDataEntityType().setMainOrg("calorg");
            e.addCustomQFilter(MulSelectBasisHelper.auditFilter());
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The filter container lookup ends the method early when the panel is absent. Otherwise
        // the parameter-check flag is cleared on every search.
        super.filterContainerSearchClick(args);
        final FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        if (filterContainer == null) {
            return;
        }
        // 查询后重新检查业财参数
        getPageCache().remove(CACHE_KEY_SCMBIZFIN_CHECKED);
        // Holds the current common filter: the "FieldName" entry lists field keys and the "Value"
        // entry lists the chosen values.
        Map<String, List<Object>> map = args.getSearchClickEvent().getCurrentCommonFilter();
        if (map == null) {
            return;
        }
        List<Object> names = map.get("FieldName");
        // 获取成本核算账簿的值
        if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
            // This runs only when the first common filter field is costaccount.id, and only that
            // field's values are considered.
            List<Object> vals = map.get("Value");
            logger.info("filterContainerSearchClick—>vals:" + vals);
            if (vals == null || vals.size() < 1) {
                return;
            }
            // Stored as JSON under costAccountId for later readers of this page's cache. Empty or
            // missing values leave the previous entry in place.
            getPageCache().put("costAccountId", SerializationUtils.toJsonString(vals));
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // The base link handling runs first, so other columns keep their default hyperlink
        // behaviour.
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // Only the ecalstatus and calstatus columns go on to CalInTimeRptLinkHelper.
        if (!"ecalstatus".equals(fieldName) && !"calstatus".equals(fieldName)) {
            return;
        }
        // The helper gets this view and the click event, and links using the cal_costrecord
        // entity.
        CalInTimeRptLinkHelper calInTimeRptLinkHelper = new CalInTimeRptLinkHelper(this.getView());
        calInTimeRptLinkHelper.link("cal_costrecord", e);
    }

    /**
     * 核算账簿F7权限过滤，取核算组织权限过滤条件
     */
    private QFilter getCostAccountFilter() {
        // A null list from the helper means no organization restriction, which yields the
        // match-all "1 = 1" filter. Otherwise accounts must belong to one of the listed
        // organizations.
        List<Long> list = helper.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            // Matches on the account's calorg because the filtered entity is the cost account, not
            // the organization.
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    /**
     * 核算组织F7权限过滤
     */
    private QFilter getCalOrgFilter() {
        // Same permission source as getCostAccountFilter, but matched on id because here the
        // filtered entity is the organization itself.
        List<Long> list = helper.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 按参数决定是否按主键倒序排列
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.COSTRECORDLIST_ORDER_MODEL, null);
        if (!"A".equals(orderModel)) {
            e.setOrderBy("id desc");
        }

        // Custom parameters from the opener drive three optional behaviours below: periodFilter,
        // the source-page filter and default_costaccount.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // periodFilter is a filter expression string from the opener. It is parsed with QFilter.of
        // and added on every setFilter call.
        if (paramMap.get("periodFilter") != null) {
            QFilter voucherFilter = QFilter.of((String)paramMap.get("periodFilter"));
            e.addCustomQFilter(voucherFilter);
        }
        // 从指定来源页面首次打开时，使用带过来的过滤条件
        if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
            // Only the first setFilter after a new page opened from CalHandleExpCostPlugin or
            // CalHandleCertificatePlugin reaches here.
            String filterStr = (String)paramMap.get("filter");
            // 取从主页面带的过滤条件的query过滤字符串
            if (StringUtils.isNotBlank(filterStr)) {
                // The caller's serialized filter replaces every filter the user set. The helper
                // defaults are then skipped by the return below.
                QFilter filter = QFilter.fromSerializedString(filterStr);
                // 首先清除已有的过滤条件
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            // The flag is cleared even when the filter string is blank, so later searches follow
            // the normal path.
            isfirstSetFilterByMainPage = false;
            return;
        }
        // 通用页面不走下列过滤逻辑
        if (helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.CommonCostRecordPageHelper")) {
            return;
        }
        // Cost accounts are gathered from the user's filters in three forms: ids directly, or
        // names and numbers resolved to ids through cal_bd_costaccount.
        List<Long> costAccountlist = new ArrayList<>();
        Date startDate = null;
        // The filters are walked in order. A bookdate filter sets startDate and is copied into the
        // helper, and the cast there expects helpers on this path to be CommonCostRecordPageHelper
        // instances. If several bookdate filters exist, the last one wins.
        List<QFilter> list = e.getQFilters();
        // 如果用户过滤中有核算账簿过滤或核算账簿值过滤，默认那些作为过滤值
        for (QFilter q : list) {
            // A single id arrives as a Long and a multi-select arrives as a List. Other value
            // types are ignored.
            if (q.getProperty().equals("costaccount.id")) {
                if (q.getValue() instanceof Long) {
                    costAccountlist.add((Long)q.getValue());
                } else if (q.getValue() instanceof List) {
                    costAccountlist.addAll((List<Long>)q.getValue());
                }
            } else if (q.getProperty().equals("costaccount.name") || q.getProperty().equals("costaccount.number")) {
                // Names and numbers are resolved with = for one value and IN for a list. Resolved
                // ids that are already collected are not added twice.
                String colName = "name";
                if (q.getProperty().equals("costaccount.number")) {
                    colName = "number";
                }
                DynamicObjectCollection coll = null;
                // A value that is neither a String nor a List leaves coll null, and that filter
                // contributes no accounts.
                if (q.getValue() instanceof String) {
                    coll = QueryServiceHelper.query("cal_bd_costaccount", "id",
                        new QFilter[] {new QFilter(colName, "=", q.getValue())});
                } else if (q.getValue() instanceof List) {
                    coll = QueryServiceHelper.query("cal_bd_costaccount", "id",
                        new QFilter[] {new QFilter(colName, "in", q.getValue())});
                }
                if (coll != null) {
                    for (DynamicObject info : coll) {
                        if (!costAccountlist.contains(info.getLong("id"))) {
                            costAccountlist.add(info.getLong("id"));
                        }
                    }
                }
            } else if (q.getProperty().equals("bookdate")) {
                // 取过滤中输入的入账日期
                startDate = (Date)q.getValue();
                // 记录入账日期过滤条件
                ((CommonCostRecordPageHelper)helper).setBookDateQFilter(q.copy());
            }
        }
        // 如果通过前面的过滤还是无法过滤出账簿，取用户权限下所有核算账簿
        if (costAccountlist.isEmpty()) {
            // If no account comes out of the user's filters, every account in the permitted
            // organizations is used, loaded through the cache.
            Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache("cal_bd_costaccount",
                "id", getCostAccountFilter().toArray());
            for (DynamicObject costAccount : costAccountMap.values()) {
                costAccountlist.add(costAccount.getLong("id"));
            }
        }
        // 用于控制默认的过滤条件是否需要带出来，默认是带出来的，可通过参数控制。
        boolean default_costaccount = true;
        // A caller can pass default_costaccount = false to skip the helper defaults entirely,
        // leaving only the user's filters.
        if (paramMap.containsKey("default_costaccount") && paramMap.get("default_costaccount") != null) {
            default_costaccount = (Boolean)paramMap.get("default_costaccount");
        }
        // 带出默认的核算账簿及Helper中默认的过滤条件
        if (default_costaccount){
            // The helper builds the default filter from the resolved accounts. Each page type's
            // helper decides its own conditions.
            QFilter defaultListFilter = helper.getDefaultListFilter(costAccountlist);
            String pageType = (String) getView().getFormShowParameter().getCustomParam("pagetype");
            // Any non-empty pagetype also limits rows to billstatus "C".
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            if (StringUtils.isNotEmpty(pageType)) {
                defaultListFilter.and(billStatusf);
            }
            // 采购暂估页面追加过滤
            addPurTempFilter(pageType, costAccountlist, startDate, defaultListFilter);
            e.addCustomQFilter(defaultListFilter);
        }
    }

    private boolean isMatchCondition(Map<String, Object> paramMap) {
        // Only the two named source pages count. Any other source, or none, uses the normal filter
        // path.
        boolean flag = false;
        String key = (String)paramMap.get("source");
        // 从下面来源页面打开时才使用带过来的过滤条件
        if ("CalHandleExpCostPlugin".equals(key) || "CalHandleCertificatePlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Hidden after every bind, so buttons made visible elsewhere during binding are hidden
        // again for this helper's page type.
        this.getView().setVisible(Boolean.FALSE, helper.getHideButtonNames());
    }

    /**
     * 隐藏部分列
     *
     * @param e 创建列表列参数
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {

        // The helper's column list is copied into an ArrayList only so contains can be used for
        // each list column.
        List<IListColumn> list = e.getListColumns();
        String[] hideCols = helper.getHideColNames();
        List<String> hideColList = new ArrayList<>(Arrays.asList(hideCols));

        // Columns are hidden with setVisible(0) rather than removed, so the column count stays the
        // same.
        for (int i = list.size() - 1; i >= 0; i--) {
            IListColumn col = list.get(i);
            if (hideColList.contains(col.getListFieldKey())) {
                // Matching is done on the list field key. A hide name with no matching column has
                // no effect.
                col.setVisible(0);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs when the page data is created and sets the two one-shot flags that
        // filterContainerInit and setFilter use up.
        super.afterCreateNewData(e);
        // 首次初始化标识
        isFirstInitFilterByMainPage = true;
        // Without this, the source-page filter in setFilter would never be applied, because the
        // field starts false.
        isfirstSetFilterByMainPage = true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 从指定来源页面打开时，用带过来的条件作为过滤默认值
        super.filterContainerInit(args);
        // Common filter columns can be given caller defaults or removed here before the panel is
        // shown.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // 如果从凭证明细查询过来
        if ("QueryVoucherItemTask".equals((String)paramMap.get("source"))) {
            // A page opened from QueryVoucherItemTask always gets the caller defaults. Clearing
            // the flag makes isMatchCondition's branch below fail, so the else branch still runs
            // and drops billstatus.
            mainPageFilterInit(filterColumns, paramMap);
            // This also stops a matching source from applying the defaults a second time later.
            isFirstInitFilterByMainPage = false;
        }
        // Defaults from CalHandleExpCostPlugin or CalHandleCertificatePlugin are applied only on
        // the first init after the page data is created.
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        } else {//通过菜单打开
            // The loop walks backwards because columns may be removed. Removing at index i does
            // not shift the columns not yet visited.
            for (int i = filterColumns.size() - 1; i >= 0; i--) {
                FilterColumn filterColumn = filterColumns.get(i);
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                // The check compares exact class names, so only a helper whose class is exactly
                // CommonCostRecordPageHelper keeps the billstatus column.
                if (!helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.CommonCostRecordPageHelper")) {
                    // 非通用页面去掉单据状态过滤项
                    if (commonFilterColumn.getFieldName().equals("billstatus")) {
                        //第i个位置不显示
                        filterColumns.remove(i);
                    }
                    // bookdate stays mandatory except on the purchase discharge and sales
                    // carry-over helpers, again compared by exact class name.
                    if (commonFilterColumn.getFieldName().equals("bookdate")) {
                            if (helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.PurDischargeCostRecordPageHelper")
                            || helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.SaleCarryOverCostRecordPageHelper")) {
                        //入账日期不要必录
                        commonFilterColumn.setMustInput(false);
                            }
                    }
                }
            }
        }
    }

    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        // paramMap must contain costaccount and calorg, because toString() is called on them.
        // Every other column's default is set to null.
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn)filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName)) {
                // Defaults are set on the name columns, matching the field keys that
                // getCostAcctFilterName and filterColumnSetFilter use.
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
            } else if ("calorg.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("calorg").toString());
            }else {
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only these keys act after the operation. Every other operation leaves the list unchanged
        // here.
        String key = e.getOperateKey();
        // Voucher deletion keys refresh the list whether or not the operation succeeded.
        if ("deletefivoucher".equals(key) || "deletetempvoucher".equals(key) || "deletedischargevoucher".equals(key)
            || "delcarryovervoucher".equals(key) || "delfeevoucher".equals(key)) {
            ((IListView) this.getView()).refresh();
        }else if ("fixisvoucher".equals(key)) {
            // fixvoucher checks the operation result itself and refreshes the list when it
            // finishes.
            fixvoucher(e);
        }
    }

    /**
     * Replaces the list data provider with one that fetches only primary keys when all rows are
     * selected.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        // 全选时只取主键
        e.setListDataProvider(new ListDataProvider(){

            // The anonymous provider overrides only this flag. All other behaviour is that of the
            // standard ListDataProvider.
            public boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

    /**
     * 查看成本记录暂估明细行
     * @param ids
     */
    protected void showCostEstimateRecord(Object[] ids) {
        // An empty selection, or more than one record, only shows a tip. No query runs in either
        // case.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
        } else if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看暂估明细。", "CostRecordListPlugin_2", "fi-cal-formplugin", new Object[0]));
        } else {
            // Estimate records link to the cost record through costdetail.parent.id. The one
            // selected id is also handed to the opened list as the costrecordid custom parameter.
            DynamicObjectCollection records = QueryServiceHelper.query("cal_costestimaterecord", "id",
                new QFilter("costdetail.parent.id", QCP.equals, ids[0]).toArray());
            Set<Long> idSet = new HashSet<>(16);
            for (DynamicObject info : records) {
                idSet.add(info.getLong("id"));
            }
            if (idSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
                return;
            }
            // The generic list form opens under cal_costestimaterecord, filtered to the found ids.
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("cal_costestimaterecord");
            param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //传入成本记录id
            param.setCustomParam("costrecordid", ids[0]);
            this.getView().showForm(param);
        }
    }

    /**
     * 查看费用分摊记录
     * 
     * @param ids
     */
    private void showFeeShareRecord(Object[] ids) {
        // Same single-record rule as for estimate details: none or several selected records only
        // show a tip.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看费用分摊记录。", "CostRecordListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 找到对应的计算分录id
        Set<Long> calEntryIds = new HashSet<>(16);
        // The record's entry calentryid values are grouped so each distinct calculation entry id
        // appears once.
        DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
            "entry.calentryid", new QFilter("id", QCP.in, ids).toArray(), null).groupBy(new String[] {"entry.calentryid"}).finish();
        try (DataSet closeable = costRecordDS) {
            for (Row row : costRecordDS) {
                calEntryIds.add(row.getLong("entry.calentryid"));
            }
        }
        // 费用分摊记录
        Set<Long> recordIds = new HashSet<>(16);
        // Fee-share records that reference any of those entries are found, grouped by id so a
        // record matching several entries is listed once.
        DataSet recordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_feeshare_newrecord", "id", new QFilter("entry.calentryid", QCP.in, calEntryIds).toArray(), null)
                .groupBy(new String[] {"id"}).finish();
        try (DataSet closeable = recordDs) {
            for (Row row : recordDs) {
                recordIds.add(row.getLong("id"));
            }
        }
        if (recordIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_feeshare_newrecord");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置列表的过滤条件
        List<QFilter> qFilters = new ArrayList<>(1);
        QFilter qFilter = new QFilter("id", QCP.in, recordIds);
        qFilters.add(qFilter);
        param.getListFilterParameter().setQFilters(qFilters);
        // Each record is also added as a link-query primary key. Unlike the other list opens, no
        // show type is set here.
        for (Long id : recordIds) {
            param.addLinkQueryPkId(id);
        }
        this.getView().showForm(param);
    }

    private void showFeeShareRecordDetail(Object[] ids) {
        // Unlike showFeeShareRecord, detail rows are matched directly on costrecordid and no
        // link-query keys are added.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看费用分摊记录。", "CostRecordListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The single selected id is compared with equals, so this runs only after the one-record
        // checks above.
        DynamicObjectCollection records = QueryServiceHelper.query("cal_fee_sharedetail", "id",
            new QFilter("costrecordid", QCP.equals, ids[0]).toArray());
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject info : records) {
            idSet.add(info.getLong("id"));
        }
        if (idSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_fee_sharedetail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
        this.getView().showForm(param);
    }

    /**
     * Required by BeforeFilterF7SelectListener but left empty. Filter-panel F7 handling is done in
     * filterContainerBeforeF7Select.
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent arg0) {}


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base checks run first. The preview check below returns after cancelling, so the
        // parameter check does not run for previews.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // 凭证预览
        if (("temppreviewvoucher".equals(key) || "revpreviewvoucher".equals(key) || "carpreviewvoucher".equals(key)
                || "feepreviewvoucher".equals(key)) && !checkAiOperateRelExist()) {
            // A preview is cancelled with an error when the ai_operate_rel entity metadata cannot
            // be loaded.
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请升级财务云以使用凭证预览功能。", "CostRecordListPlugin_13", "fi-cal-formplugin", new Object[0]));
            return;
        } else if ("generatevoucher".equals(key) || "generatetempvoucher".equals(key) || "generatedischargevoucher".equals(key)
                || "generatecarryovervoucher".equals(key) || "generatefeevoucher".equals(key)) {
            // An empty selection returns early and skips the parameter check at the end, so
            // generate operations with no selected rows go ahead unchecked.
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // 成本账簿id
            Set<Long> costAccountIdSet = new HashSet<>(16);
            // doValidate throws KDBizException when a group of records is only partly selected,
            // which stops the operation here.
            doValidate(ids, costAccountIdSet);
        }
        // 生成/删除凭证前校验业财参数
        if (isVoucherOperationKey(key) && !checkVoucherOperationScmBizFinParam(args)) {
            // Runs for three generate keys and three delete keys.
            // checkVoucherOperationScmBizFinParam cancels the operation itself when it returns
            // false.
            return;
        }
    }

    private boolean checkAiOperateRelExist() {
        // Existence is tested by loading the entity metadata. Any exception counts as the entity
        // being absent.
        boolean flag = true;
        try {
            // Only the side effect of the lookup matters. The returned type is discarded.
            EntityMetadataCache.getDataEntityType("ai_operate_rel");
        } catch (Exception e) {
            logger.info("ai_operate_rel元数据不存在，请升级财务云。");
            flag = false;
        }
        return flag;
    }

    private void doValidate(Object[] ids, Set<Long> costAccountIdSet) {
        // 生成凭证前检查同组的单据是否都已勾选
        String selectedFields = "id,costaccount,issplitcreate,isinitbill,bizbillid,calbillid";
        // Records that share a business bill, cost account and business entity form a group. Every
        // non-split member of a group must be selected before vouchers are generated.
        Set<Long> bizBillIdSet = new HashSet<>(16);
        Set<Long> calBillIdSet = new HashSet<>(16);
        Set<Long> recordIdSet = new HashSet<>(16);
        // The sharding hint covers the selected ids while they are read, and closes with
        // try-with-resources.
        ShardingHintContext ctx1 = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)});
        try (ShardingHintContext closeableCtx = ctx1) {
            ctx1.set();
            DynamicObjectCollection costRecords =
                    QueryServiceHelper.query("cal_costrecord", selectedFields,
                            new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject costRecord : costRecords) {
                costAccountIdSet.add(costRecord.getLong("costaccount"));
                // Split-created records still add their cost account, but they are left out of the
                // group check.
                if (costRecord.getBoolean("issplitcreate")) {
                    continue;
                }
                bizBillIdSet.add(costRecord.getLong("bizbillid"));
                calBillIdSet.add(costRecord.getLong("calbillid"));
                recordIdSet.add(costRecord.getLong("id"));
            }
        }
        StringBuilder errSb = new StringBuilder();
        if (!bizBillIdSet.isEmpty()) {
            // q1 reads the selected non-split records. q reads the unselected non-split records
            // that share their business bills and accounts but have a different calbillid.
            QFilter q1 = new QFilter("id", "in", recordIdSet);
            // 找没有选中的单据
            QFilter q = new QFilter("bizbillid", "in", bizBillIdSet);
            // Restricting to the selected accounts means the same business bill in another account
            // is not reported as missing.
            q.and("costaccount", "in", costAccountIdSet);
            q.and("calbillid", "not in", calBillIdSet);
            q.and("issplitcreate", "=", Boolean.FALSE);
            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{
                            new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, recordIdSet)});
            try (ShardingHintContext closeableCtx = ctx) {
                ctx.set();
                // Both datasets are opened inside nested try-with-resources blocks, so the join's
                // inputs are closed after it is read.
                DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord", "id,bizbillid,costaccount,bizentityobject", q1.toArray(), null);
                try (DataSet closeableRecord = costRecordDataSet) {

                    DataSet groupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_costrecord", "id,bizbillid,billno,costaccount,bizentityobject", q.toArray(), null);
                    try (DataSet closeableGroup = groupDataSet) {
                        // The join on bizbillid, costaccount and bizentityobject yields the bill
                        // numbers of missing group members. Example: records A and B share
                        // bizbillid 5 in account 1 with different calbillid; selecting only A puts
                        // B's billno in the error.
                        DataSet dataSet = costRecordDataSet.join(groupDataSet).on("bizbillid", "bizbillid")
                                .on("costaccount", "costaccount").on("bizentityobject", "bizentityobject")
                                .select(new String[] {"id"}, new String[] {"billno"}).finish();
                        try (DataSet closeableJoin = dataSet) {
                            // Bill numbers are separated by a full-width comma, and the last one
                            // is cut off before formatting.
                            String comma = "，";
                            for (Row row : dataSet) {
                                errSb.append(row.getString("billno")).append(comma);
                            }
                        }
                    }
                }
            }

        }
        if (errSb.length() > 0) {
            // The message lists every unselected bill number found. The thrown exception aborts
            // the voucher operation.
            String content = String
                    .format(ResManager.loadKDString("如下的单号存在成组的单据未勾选：%1$s。", "CostRecordListPlugin_11", "fi-cal-formplugin", new Object[0]),
                            errSb.substring(0, errSb.length() - 1));
            throw new KDBizException(content);
        }
    }

    /**
     * 采购暂估页面（B）在单到回冲模式下，入账日期早于当前期间时，追加本期相关的暂估成本记录
     * 
     * @param pageType
     * @param costAccountlist
     * @param startDate
     * @param defaultListFilter
     */
    private void addPurTempFilter(String pageType, List<Long> costAccountlist, Date startDate,
        QFilter defaultListFilter) {
        // Runs only for page type "B", and only with at least one account, a bookdate start and a
        // default filter.
        if ("B".equals(pageType) && costAccountlist != null && !costAccountlist.isEmpty()
            && startDate != null && defaultListFilter != null) {
            // The organization is taken from the first account only. If the query returns several
            // rows, the last one read wins.
            Long calOrgID = 0L;
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "calorg", new QFilter("id", QCP.equals, costAccountlist.get(0)).toArray(),
                null);
            for (Row row : dataSet) {
                calOrgID = row.getLong("calorg");
            }
            // dischargetype is read from the app parameters for that organization. Only the
            // BILLCOMECLEAR value continues.
            String dischargeType =
                (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgID, 0L, "dischargetype");
            // 单到回冲
            if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                // The current period comes from the first account's system control entity. A null
                // result skips the extra filter.
                DynamicObject period = PeriodHelper.getSysCtrlEntity(costAccountlist.get(0));
                if (period != null) {
                    Date begindate = period.getDynamicObject("currentperiod").getDate("begindate");
                    // The extra filter is built only when the bookdate filter starts before the
                    // current period's begin date.
                    if (startDate.before(begindate)) {
                        // Business bills are taken from records charged off in the current period.
                        long currentPerId = period.getDynamicObject("currentperiod").getLong("id");
                        QFilter qFilter = new QFilter("costaccount", QCP.in, costAccountlist);
                        qFilter.and("ischargeoff", QCP.equals, "1");
                        qFilter.and("writeoffperiod", QCP.equals, currentPerId);
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costrecord",
                            "bizbillid", new QFilter[] {qFilter});

                        List<Long> fbizbillidList = new ArrayList<>(dynamicObjects.size());
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            fbizbillidList.add(dynamicObject.getLong("bizbillid"));
                        }

                        // Non-charge-off records of those bills are added if they were written off
                        // this period, have no temp voucher and were booked before the period
                        // began.
                        QFilter fBizFilter = new QFilter("bizbillid", QCP.in, fbizbillidList);
                        fBizFilter.and("costaccount", QCP.in, costAccountlist);
                        fBizFilter.and("writeoffstatus", QCP.equals, "B");//核销状态
                        fBizFilter.and("istempvoucher", QCP.equals, "0");
                        fBizFilter.and("writeoffperiod", QCP.equals, currentPerId); //本会计期间内
                        fBizFilter.and("ischargeoff", QCP.equals, "0"); //非冲销单
                        fBizFilter.and("bookdate", QCP.less_than, begindate); //入账日期早于当前期间开始日期
                        DynamicObjectCollection costRecordIds =
                            QueryServiceHelper.query("cal_costrecord", "id", new QFilter[] {fBizFilter});
                        List<Long> costRecordIdList = new ArrayList<>(costRecordIds.size());
                        costRecordIds.forEach(dynamicObject -> costRecordIdList.add(dynamicObject.getLong("id")));
                        // Matching ids are OR-ed into the default filter, so they show up
                        // alongside the helper's normal rows.
                        if (!costRecordIdList.isEmpty()) {
                            QFilter idFilter = new QFilter("id", QCP.in, costRecordIdList);
                            defaultListFilter.or(idFilter);
                        }else {
                            // When nothing matches, an id = 0 condition is OR-ed in its place.
                            defaultListFilter.or(new QFilter("id",QCP.equals,0));
                        }
                    }
                }
            }
        }
    }

    boolean isVoucherOperationKey(String key) {
        // Covers three generate keys and three delete keys. The carry-over and fee voucher keys
        // are not in this set, so they skip the parameter check.
        return "generatevoucher".equals(key) || "generatetempvoucher".equals(key)
                || "generatedischargevoucher".equals(key) || "deletefivoucher".equals(key)
                || "deletetempvoucher".equals(key) || "deletedischargevoucher".equals(key);
    }

    /**
     * 生成/删除凭证前校验选中记录所属组织的暂估记账模式
     * @return true表示通过或跳过校验，false表示校验失败
     */
    private boolean checkVoucherOperationScmBizFinParam(BeforeDoOperationEventArgs args) {
        try {
            // With the linkage parameters off, the check is skipped and the operation proceeds.
            if (!ScmBizFinanceParamHelper.isAllLinkageParamEnabled()) {
                return true;
            }
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                return true;
            }
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // 选中记录的核算组织去重
            Set<Long> orgIds = new HashSet<>(ids.length);
            // Organizations are read from the selected records. Zero ids are dropped, and an empty
            // set lets the operation proceed.
            DynamicObjectCollection records = QueryServiceHelper.query("cal_costrecord", "calorg",
                    new QFilter[]{new QFilter("id", QCP.in, ids)});
            for (DynamicObject record : records) {
                long orgId = record.getLong("calorg");
                if (orgId != 0L) {
                    orgIds.add(orgId);
                }
            }
            if (orgIds.isEmpty()) {
                return true;
            }
            // 查询每个组织的暂估记账模式
            Map<Long, String> modeMap = ScmBizFinanceParamHelper.queryEstimateBookMode(orgIds);
            // 存在"暂估应付"模式的核算组织时，阻止该操作
            for (Map.Entry<Long, String> entry : modeMap.entrySet()) {
                // Any organization in mode "B", which transform shows as the ESTIMATE_AP
                // description, blocks the operation even when the other organizations differ.
                if ("B".equals(entry.getValue())) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("暂估记账模式=暂估应付时，请至暂估应付界面生成凭证。", "CostRecordListPlugin_scmbizfin_btn_1", "fi-cal-formplugin", new Object[0]));
                    return false;
                }
            }
            // 各组织模式不一致时阻止该操作
            String uniformMode = ScmBizFinanceParamHelper.checkUniformMode(modeMap);
            // Mixed modes block the operation too. The modeMap.size() > 1 condition keeps a
            // single-organization map from being blocked here.
            if (uniformMode == null && modeMap.size() > 1) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择暂估记账模式相同的组织进行操作！", "CostRecordListPlugin_scmbizfin_btn_2", "fi-cal-formplugin", new Object[0]));
                return false;
            }
        } catch (Exception ex) {
            // Any exception is only logged, and the method returns true, so the operation
            // proceeds.
            logger.warn("业财参数日志 CostRecordListPlugin#checkVoucherOperationScmBizFinParam: failed", ex);
        }
        return true;
    }

    /**
     * 检查业财一体化参数。根据组织的暂估记账模式，弹出确认对话框引导用户补充参数或打开暂估应付列表
     * <p>通过 PageCache 标记避免重复检查</p>
     */
    private void checkScmBizFinParam() {
        // The flag is set in the finally block below, so even a check that failed or returned
        // early runs only once until a refresh or search clears it.
        if ("1".equals(getView().getPageCache().get(CACHE_KEY_SCMBIZFIN_CHECKED))) {
            return;
        }
        try {
            String pageType = (String) getView().getFormShowParameter().getCustomParam("pagetype");
            // Only pagetype "A", "B" or "C" runs the check. A missing pagetype returns at once.
            if (pageType == null || (!"A".equals(pageType) && !"B".equals(pageType) && !"C".equals(pageType))) {
                return;
            }
            // 检查业财参数开关
            if (!ScmBizFinanceParamHelper.isAllLinkageParamEnabled()) {
                return;
            }
            Map<Long, String> org_name = new HashMap<>();
            // 取当前选择的主组织
            List<Long> calOrgIdStr = getSelectedMainOrgIds();
            Set<Long> orgIds;
            // Organizations come from the base class's selected main organizations. Zero ids are
            // skipped.
            if (calOrgIdStr != null && !calOrgIdStr.isEmpty()) {
                orgIds = new HashSet<>();
                for (Long calOrgId : calOrgIdStr) {
                    if (calOrgId != 0L) {
                        orgIds.add(calOrgId);
                        // One query per organization fetches its name. The names are used in the
                        // prompts and error text below.
                        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "name",
                                new QFilter[]{new QFilter("id", "=", calOrgId)});
                        if (orgObj != null) {
                            org_name.put(calOrgId, orgObj.getString("name"));
                        }
                    }
                }
            } else {
                orgIds = new HashSet<>();
            }
            // 只处理有总账账簿的组织
            if (orgIds.isEmpty()) {
                return;
            }
            // Organizations with no enabled cost account linked to an enabled GL book drop out. If
            // none remain, there is nothing to prompt.
            Set<Long> orgsWithGlBook = getOrgsWithGlAccountBook(orgIds);
            // If getOrgsWithGlAccountBook fails, it returns the input set, so every selected
            // organization is kept.
            orgIds.retainAll(orgsWithGlBook);
            if (orgIds.isEmpty()) {
                return;
            }
            // 查询业财参数
            Map<Long, String> modeMap = ScmBizFinanceParamHelper.queryEstimateBookMode(orgIds);

            // 检查是否有未配置的组织
            Set<Long> unconfiguredOrgs = new HashSet<>();
            for (Long orgId : orgIds) {
                if (!modeMap.containsKey(orgId)) {
                    unconfiguredOrgs.add(orgId);
                }
            }
            // Records whether the historical-data upgrade ran, so a tip can be shown and logged
            // after it.
            boolean upgradeTriggered = false;
            if (!unconfiguredOrgs.isEmpty()) {
                // The upgrade is attempted only when some organization lacks a mode and the
                // upgrade has not yet been marked done.
                boolean isUpgraded = ScmBizFinanceParamHelper.isUpgraded();
                if (!isUpgraded) {
                    // 触发历史数据检查
                    List<Long> costAccountIds = getSelectedCostAccountIds();
                    costAccountIds = filterCostAccountsWithGlBook(costAccountIds);
                    if (!costAccountIds.isEmpty()) {
                        try {
                            // A Map result is merged into modeMap, so modes derived by the upgrade
                            // count as configured in the check below.
                            Object result = DispatchServiceHelper.invokeBizService("fi", "cal",
                                    "CalScmBizFinParamService", "upgradeByCalAccount", new Object[]{costAccountIds});
                            if (result instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<Long, String> upgradeResult = (Map<Long, String>) result;
                                modeMap.putAll(upgradeResult);
                            }
                            upgradeTriggered = true;
                        } catch (Exception ex) {
                            logger.warn("业财参数日志 CostRecordListPlugin#checkScmBizFinParam: upgradeByCalAccount failed", ex);
                        }
                        // 标记已检查，避免后续重复触发
                        try {
                            // markUpgraded is called even when upgradeByCalAccount threw, but only
                            // when at least one permitted account has a GL book.
                            DispatchServiceHelper.invokeBizService("fi", "cal",
                                    "CalScmBizFinParamService", "markUpgraded", new Object[]{});
                        } catch (Exception ex) {
                            logger.warn("业财参数日志 CostRecordListPlugin#checkScmBizFinParam: markUpgraded failed", ex);
                        }
                    }
                }
            }
            // 历史数据检查后仍未配置的组织
            Set<Long> stillUnconfigured = new HashSet<>();
            for (Long orgId : orgIds) {
                if (!modeMap.containsKey(orgId)) {
                    stillUnconfigured.add(orgId);
                }
            }
            // 执行过历史数据检查时提示
            if (upgradeTriggered) {
                this.getView().showTipNotification(ResManager.loadKDString("历史数据检查已执行完成。", "CostRecordListPlugin_scmbizfin_0", "fi-cal-formplugin", new Object[0]));
            }
            if (!stillUnconfigured.isEmpty()) {
                // Names are joined with full-width commas and a final full stop. Example: org 1
                // named X and org 2 with no name give "X， 。" before the two messages.
                List<Long> cur = new ArrayList<>(stillUnconfigured);
                StringBuilder msg = new StringBuilder();
                for (int i=0;i<cur.size();i++) {
                    // An organization whose name lookup found nothing is shown as a single space.
                    msg.append(org_name.get(cur.get(i)) != null ? org_name.get(cur.get(i)) : " ");
                    if (i < cur.size()-1) msg.append("，");
                    if (i == cur.size()-1) msg.append("。");
                }
                if (msg.length() > 0) msg.append(ResManager.loadKDString("未设置业财参数暂估记账模式。", "CostRecordListPlugin_scmbizfin_1", "fi-cal-formplugin", new Object[0]));
                msg.append(ResManager.loadKDString("生成凭证前需要先设置暂估记账模式，请确认是否需要打开供应链业财参数界面？", "CostRecordListPlugin_scmbizfin_2", "fi-cal-formplugin", new Object[0]));
                ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACK_OPEN_PARAM, this);
                // Returning here still sets the checked flag in finally. The uniform-mode and
                // estimated-payable checks wait until a refresh or search clears it.
                this.getView().showConfirm(msg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
                return;
            }
            if (upgradeTriggered) {
                logger.info("业财参数日志 CostRecordListPlugin#checkScmBizFinParam: 历史数据检查已执行完成");
            }
            // checkUniformMode decides whether all organizations share one mode. A null result
            // lists each organization's mode in an error.
            String uniformMode = ScmBizFinanceParamHelper.checkUniformMode(modeMap);
            // Each line pairs the organization name with the mode text from transform.
            if (uniformMode == null) {
                StringBuilder detail = new StringBuilder();
                for (Map.Entry<Long, String> entry : modeMap.entrySet()) {
                    if (detail.length() > 0) {
                        detail.append(" \r\n ");
                    }
                    detail.append(String.format(ResManager.loadKDString("核算组织：%1$s，暂估记账模式：%2$s", "CostRecordListPlugin_scmbizfin_3", "fi-cal-formplugin", new Object[0]), org_name.get(entry.getKey()), transform(entry.getValue())));
                }
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择暂估记账模式相同的组织进行查询！", "CostRecordListPlugin_scmbizfin_4",
                        "fi-cal-formplugin", new Object[0]) + "\r\n" + detail);
                return;
            }
            if ("B".equals(uniformMode)) {
                // 暂估应付模式，弹窗提示跳转到暂估应付列表
                // 缓存 orgIds 到 PageCache，供 CALLBACK_OPEN_AP 回调中设置过滤条件使用，用后即删
                StringBuilder orgCache = new StringBuilder();
                // Organization ids are joined with commas, for example "3,7", for
                // openApEstimatePage to parse.
                for (Long orgId : orgIds) {
                    if (orgCache.length() > 0) orgCache.append(',');
                    orgCache.append(orgId);
                }
                // The cached ids stay until openApEstimatePage removes them. A No answer leaves
                // them in the cache.
                getView().getPageCache().put(CACHE_KEY_AP_ORGIDS, orgCache.toString());
                ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACK_OPEN_AP, this);
                this.getView().showConfirm(ResManager.loadKDString("暂估记账模式=暂估应付时，请至暂估应付界面生成凭证，请确认是否需要打开暂估应付界面？", "CostRecordListPlugin_scmbizfin_5",
                                "fi-cal-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        callBack);
            }
        } catch (Exception ex) {
            // Failures are only logged, and the finally block still marks the check as done.
            logger.warn("业财参数日志 CostRecordListPlugin#checkScmBizFinParam: failed", ex);
        } finally {
            // 标记已检查
            getView().getPageCache().put(CACHE_KEY_SCMBIZFIN_CHECKED, "1");
        }
    }

    String transform(String mode){
        String show = "";
        // The mode codes map to the EstimateBookModeEnum descriptions. A null mode would throw at
        // this switch.
        switch (mode){
            case "A":
                show = EstimateBookModeEnum.INVENTORY.getDesc();
                break;
            case "B":
                show = EstimateBookModeEnum.ESTIMATE_AP.getDesc();
                break;
            case "C":
                show = EstimateBookModeEnum.INVENTORY_ESTIMATE_AP.getDesc();
                break;
            // Unknown modes give an empty string, so the error detail shows no mode text for them.
            default:
                break;
        }
        return show;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Both callbacks act only on a Yes answer. Other ids go only to the base class.
        String callBackId = e.getCallBackId();
        // A Yes here opens the estimated-payable list using the organization ids cached by
        // checkScmBizFinParam.
        if (CALLBACK_OPEN_AP.equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                openApEstimatePage();
            }
        } else if (CALLBACK_OPEN_PARAM.equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                openScmBizFinParamPage();
            }
        }
    }

    /**
     * 打开暂估应付列表，并按缓存的组织设置使用组织和过滤条件
     */
    private void openApEstimatePage() {
        try {
            // The ap_busbill list opens in a new tab with both filter panels shown.
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("ap_busbill");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setShowFilter(true);
            param.setShowQuickFilter(true);
            // 从 PageCache 取逗号分隔的组织id，转为 Long 列表
            String orgCache = getView().getPageCache().get(CACHE_KEY_AP_ORGIDS);
            // A missing or empty cache entry opens the list with no organization settings.
            if (orgCache != null && !orgCache.isEmpty()) {
                List<Long> orgIds = new ArrayList<>();
                for (String s : orgCache.split(",")) {
                    if (s.isEmpty()) continue;
                    try { orgIds.add(Long.parseLong(s.trim())); }
                    catch (NumberFormatException nfe) {
                        logger.warn("业财参数日志 CostRecordListPlugin#openApEstimatePage: invalid orgId " + s);
                    }
                }
                if (!orgIds.isEmpty()) {
                    // The first organization becomes the use org and the org, orgId and currentOrg
                    // custom parameters. All of them go into setUseOrgIds only when there are two
                    // or more.
                    Long firstOrgId = orgIds.get(0);
                    // 1) 设置使用组织
                    param.setUseOrgId(firstOrgId);
                    if (orgIds.size() > 1) {
                        param.setUseOrgIds(orgIds);
                    }
                    // 2) 传入组织自定义参数
                    param.setCustomParam("org", firstOrgId);
                    param.setCustomParam("orgId", firstOrgId);
                    param.setCustomParam("currentOrg", firstOrgId);
                    // 3) 注入 org IN 过滤条件，保证列表按这些组织过滤
                    QFilter orgF = new QFilter("org", QCP.in, orgIds);
                    // The org IN filter keeps the list to exactly the cached organizations. Ids
                    // that fail to parse are logged and left out.
                    param.getListFilterParameter().getQFilters().add(orgF);
                }
                // 用后即清
                getView().getPageCache().remove(CACHE_KEY_AP_ORGIDS);
            }
            getView().showForm(param);
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#openApEstimatePage: failed", ex);
        }
    }

    /**
     * 打开供应链业财参数编辑页面
     */
    private void openScmBizFinParamPage() {
        try {
            // Opens the parameter form in a new tab. Failures are only logged.
            BillShowParameter param = new BillShowParameter();
            param.setFormId("bd_scmbizfin_param");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#openScmBizFinParamPage: failed", ex);
        }
    }

    /**
     * 检查系统对接开关是否启用
     */
    boolean isSystemCallParamEnabled(String paramNumber) {
        // Returns true when an enabled sbs_intersystemcallconf row has the given number.
        return QueryServiceHelper.exists("sbs_intersystemcallconf",
                new QFilter[]{new QFilter("number", QCP.equals, paramNumber),
                        new QFilter("enable", QCP.equals, Boolean.TRUE)});
    }



    /**
     * 获取启用核算账簿对应的核算组织
     */
    private Set<Long> getSelectedCalOrgIds(Map<Long, String> org_name) {
        // Gathers the organizations of every enabled cost account, with no permission filter, and
        // writes their names into org_name.
        Set<Long> orgIds = new HashSet<>();
        try {
            // 取所有启用的核算账簿
            QFilter q = new QFilter("enable", QCP.equals, Boolean.TRUE);
            Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(
                    "cal_bd_costaccount", "id,calorg,calorg.name", q.toArray());
            for (DynamicObject costAccount : costAccountMap.values()) {
                DynamicObject calOrg = costAccount.getDynamicObject("calorg");
                if (calOrg == null) continue;
                // Primary keys that are not numbers or are 0 are skipped. Errors return whatever
                // was gathered before the failure.
                Object pkValue = calOrg.getPkValue();
                if (pkValue instanceof Number && ((Number) pkValue).longValue() != 0L) {
                    orgIds.add(((Number) pkValue).longValue());
                    org_name.put(((Number) pkValue).longValue(), calOrg.getString("name"));
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#getSelectedCalOrgIds: failed", ex);
        }
        return orgIds;
    }

    /**
     * 获取有权限的核算账簿 ID 列表
     */
    private List<Long> getSelectedCostAccountIds() {
        // Uses the same permission filter as the cost account F7. A failure returns a partial or
        // empty list.
        List<Long> costAccountIds = new ArrayList<>();
        try {
            Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(
                    "cal_bd_costaccount", "id", getCostAccountFilter().toArray());
            for (DynamicObject costAccount : costAccountMap.values()) {
                Object pkValue = costAccount.getPkValue();
                if (pkValue instanceof Number && ((Number) pkValue).longValue() != 0L) {
                    costAccountIds.add(((Number) pkValue).longValue());
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#getSelectedCostAccountIds: failed", ex);
        }
        return costAccountIds;
    }

    /**
     * 过滤出关联了启用总账账簿的核算账簿
     */
    List<Long> filterCostAccountsWithGlBook(List<Long> costAccountIds) {
        // A null or empty input is returned unchanged.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return costAccountIds;
        }
        Set<Long> hasGlBook = new HashSet<>(costAccountIds.size());
        try {
            // Ids are queried in batches of 500 to keep each IN list bounded. Example: 1200 ids
            // give batches 0–499, 500–999 and 1000–1199.
            final int BATCH_SIZE = 500;
            for (int i = 0; i < costAccountIds.size(); i += BATCH_SIZE) {
                List<Long> batch = costAccountIds.subList(i, Math.min(i + BATCH_SIZE, costAccountIds.size()));
                QFilter filter = new QFilter("b_entry.b_relatebook.fbasedataid", QCP.in, batch);
                filter.and("b_entry.b_app", QCP.equals, "/KIUHEXROK3D");
                filter.and("enable", QCP.equals, Boolean.TRUE);
                DynamicObjectCollection rows = QueryServiceHelper.query("gl_accountbook",
                        "b_entry.b_relatebook.fbasedataid as costAcctId", filter.toArray());
                for (DynamicObject row : rows) {
                    hasGlBook.add(row.getLong("costAcctId"));
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#filterCostAccountsWithGlBook: failed", ex);
            return costAccountIds;
        }
        // The input order is kept. On failure, the unfiltered list is returned instead, so every
        // account passes.
        List<Long> filtered = new ArrayList<>(hasGlBook.size());
        for (Long id : costAccountIds) {
            if (hasGlBook.contains(id)) {
                filtered.add(id);
            }
        }
        return filtered;
    }

    /**
     * 查询哪些组织的核算账簿关联了启用的总账账簿
     */
    Set<Long> getOrgsWithGlAccountBook(Set<Long> orgIds) {
        // Nested batch loops of 500 each: organizations map to their enabled accounts, and those
        // accounts are matched against enabled GL books.
        Set<Long> result = new HashSet<>(orgIds.size());
        try {
            // The set is copied to a list so it can be sliced with subList.
            List<Long> orgIdList = new ArrayList<>(orgIds);
            final int BATCH_SIZE = 500;

            // 第一步：查询属于这些组织的所有启用核算账簿
            for (int i = 0; i < orgIdList.size(); i += BATCH_SIZE) {
                List<Long> batch = orgIdList.subList(i, Math.min(i + BATCH_SIZE, orgIdList.size()));
                QFilter costFilter = new QFilter("calorg", QCP.in, batch);
                costFilter.and("enable", QCP.equals, Boolean.TRUE);
                DynamicObjectCollection costAccounts = QueryServiceHelper.query(
                        "cal_bd_costaccount", "id,calorg", costFilter.toArray());

                // 第二步：查出这些核算账簿中关联了总账账簿的
                java.util.Map<Long, Long> costAcctOrgMap = new java.util.HashMap<>(costAccounts.size());
                java.util.List<Long> costAcctIds = new java.util.ArrayList<>(costAccounts.size());
                for (DynamicObject ca : costAccounts) {
                    long caId = ca.getLong("id");
                    long orgId = ca.getLong("calorg");
                    costAcctOrgMap.put(caId, orgId);
                    costAcctIds.add(caId);
                }

                // Each GL hit is mapped back to its organization through costAcctOrgMap. A hit
                // missing from the map adds nothing.
                for (int j = 0; j < costAcctIds.size(); j += BATCH_SIZE) {
                    List<Long> caBatch = costAcctIds.subList(j, Math.min(j + BATCH_SIZE, costAcctIds.size()));
                    QFilter glFilter = new QFilter("b_entry.b_relatebook.fbasedataid", QCP.in, caBatch);
                    glFilter.and("b_entry.b_app", QCP.equals, "/KIUHEXROK3D");
                    glFilter.and("enable", QCP.equals, Boolean.TRUE);
                    DynamicObjectCollection glRows = QueryServiceHelper.query("gl_accountbook",
                            "b_entry.b_relatebook.fbasedataid as costAcctId", glFilter.toArray());
                    for (DynamicObject row : glRows) {
                        Long caId = row.getLong("costAcctId");
                        // A cost account linked to several GL books still adds its organization
                        // once, because result is a set.
                        Long orgId = costAcctOrgMap.get(caId);
                        if (orgId != null) {
                            result.add(orgId);
                        }
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            logger.warn("业财参数日志 CostRecordListPlugin#getOrgsWithGlAccountBook: failed", ex);
            // On any exception, the input set is returned unchanged, so the caller keeps every
            // organization.
            return orgIds;
        }
    }
}
