/*
 * A Kingdom BOS form plugin for an administrative panel that rebuilds inventory-costing period
 * balance tables. Button clicks are gated by a code typed into the pwd field, then read the
 * selected balance tables, cost accounts, period, bill type, bill filter and ID list from the form
 * model. Most operations then run in a background task of type CAL_BAL_RECAL through
 * CalBalRecalHandle; recalculation by material runs directly in the click. The batch size and
 * progress are exchanged through the static CalBalReCalCache: the form writes the batch size into
 * it, and onProgress polls it for the percentage and text. Starting a recalculation stamps a start
 * time that saveReCalPoint later uses to find the matching recalculation points.
 */
package kd.fi.cal.formplugin.balance.recal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.recal.CalBalReCalByMatHandle;
import kd.fi.cal.business.balance.recal.CalBalReCalCache;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 工具
 */
public class CalReCalBalEdit extends AbstractFormPlugin implements ProgresssListener {

    protected final static Log logger = LogFactory.getLog(CalReCalBalEdit.class);

    /**
     * Keys of the buttons that act on the whole period balance tables, or on them restricted by
     * cost account and start period (the by-balance-filter variants below).
     */
    private static final String BT_PERIOD_CLEAR="period_clear";   //期间表清零
    private static final String BT_PERIOD_SET_0 = "period_set0";  //期间表置0
    private static final String BT_PERIOD_RECAL = "period_recal";  //期间表重算
    private static final String BT_PERIOD_CLEAR_SNAP="period_clear_snap";
    private static final String BT_PERIOD_CHENGE_ENGINE="period_chenge_engine";
    private static final String BT_PERIOD_CLEAR_BY_BAL_FS="period_clear_bybalfs";   //期间表清零
    private static final String BT_PERIOD_SET_0_BY_BAL_FS = "period_set0_bybalfs";  //期间表置0
    private static final String BT_PERIOD_RECAL_BY_BAL_FS = "period_recal_bybalfs";  //期间表重算
    /**
     * Model field keys: the comma-separated balance table names, the engine flag shown on the
     * form, the multi-select cost accounts and the integer start period.
     */
    private static final String F_PERIOD_BALS="period_bals";
    private static final String F_PERIOD_IS_NEW="period_isnew";
    private static final String F_COST_ACTS="costaccounts";
    private static final String F_START_PERIOD="startperiod";

    /**
     * Controls for recalculating from bills: the bill entity picker, an optional creation date
     * range, and the filter grid built from the chosen entity's columns.
     */
    private static final String BT_RECAL_BYBILLFS="recal_bybillfs";
    private static final String F_BILL="bill";
    private static final String F_START_DATE="startdate";
    private static final String F_END_DATE="enddate";
    private static final String AP_BILL_FS="bill_fs";

    /**
     * A free-text list of comma-separated bill IDs, and the keys of the material-based
     * recalculation and its material multi-select field.
     */
    private static final String F_BILL_IDS="billids_tag";
    private static final String BT_RECAL_BYBILL_IDS="recal_bybillids";
    private static final String PERIOD_RECAL_BMAT="period_recal_bmat";
    private static final String F_MATERIAL="material";

    /**
     * Buttons that open the task and point lists or confirm points, plus the field holding the
     * start time stamped by getStart.
     */
    private static final String BT_SHOW_RECAL_TASKS="show_recal_tasks";
    private static final String BT_SAVE_RECAL_POINT="save_recal_point";
    private static final String BT_SHOW_RECAL_POINT="show_recal_point";
    private static final String F_START="start";

    /**
     * Despite the constant's name, this maps to the pwd field that click compares with a code
     * derived from the current date.
     */
    private static final String F_PHONE = "pwd";
    private static final String F_RESULT_INFO= "resultinfo";
    private static final String F_BATCH_COUNT= "batchcount";


    /**
     * Every button handled in click must be in this list, or its clicks never arrive; the progress
     * bar is also bound here so that onProgress is polled.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getProgressBar().addProgressListener(this);
        addClickListeners(new String[]{BT_PERIOD_CLEAR,BT_PERIOD_SET_0,BT_PERIOD_RECAL,BT_PERIOD_CLEAR_SNAP,
                BT_PERIOD_CHENGE_ENGINE,BT_PERIOD_CLEAR_BY_BAL_FS,BT_PERIOD_SET_0_BY_BAL_FS,BT_PERIOD_RECAL_BY_BAL_FS,
                BT_RECAL_BYBILLFS,BT_SHOW_RECAL_TASKS,BT_SAVE_RECAL_POINT,BT_SHOW_RECAL_POINT,BT_RECAL_BYBILL_IDS,
                PERIOD_RECAL_BMAT});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only the material recalculation button skips the code check below; every other button
        // needs it.
        boolean isCalByMat = PERIOD_RECAL_BMAT.equals(((Control) source).getKey());
        // The expected code is the current date formatted with the pattern yyddMM. A mismatch
        // shows a warning and stops before any work or cache update.
        if (!isCalByMat && !new SimpleDateFormat("yyddMM").format(new Date()).equals(getModel().getValue(F_PHONE))){
            getView().showMessage(ResManager.loadKDString("这是专用的升级面板，请勿随意操作上面按钮，避免数据错乱。若要操作请联系系统管理员",
                    "CalReCalBalEdit_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (source instanceof Button){
            // Each accepted button click first pushes the form's batch count into the shared
            // cache, so the handler that runs next sees the current value.
            addBatchCount2Cache();
            String key = ((Button) source).getKey();

            switch (key) {
                case BT_PERIOD_CLEAR:
                    periodClear();
                    break;
                case BT_PERIOD_SET_0:
                    periodSet0();
                    break;
                case BT_PERIOD_RECAL:
                    periodReCal();
                    break;
                case BT_PERIOD_CLEAR_SNAP:
                    periodClearSnap();
                    break;
                case BT_PERIOD_CHENGE_ENGINE:
                    periodChangeEngine();
                    break;
                case BT_PERIOD_CLEAR_BY_BAL_FS:
                    periodClearByBalFs();
                    break;
                case BT_PERIOD_SET_0_BY_BAL_FS:
                    periodSet0ByBalFs();
                    break;
                case BT_PERIOD_RECAL_BY_BAL_FS:
                    periodReCalByBalFs();
                    break;
                case BT_RECAL_BYBILLFS:
                    reCalByBillFs();
                    break;
                case PERIOD_RECAL_BMAT:
                    reCalByMat();
                    break;
                case BT_SHOW_RECAL_TASKS:
                    showReCalTask();
                    break;
                case BT_SAVE_RECAL_POINT:
                    saveReCalPoint();
                    break;
                case BT_SHOW_RECAL_POINT:
                    showReCalPoint();
                    break;
                case BT_RECAL_BYBILL_IDS:
                    reCalByBillIds();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reruns balance updates for specific bill IDs of one bill entity. The entity, at least one
     * balance table and a non-empty, parsable ID list are required, and it stops silently after
     * each failed check, since the getters already showed a message.
     */
    private void reCalByBillIds(){
        final String bill = getBill();
        if (bill == null) {
            getView().showTipNotification(ResManager.loadKDString("单据实体不能为空", "CalReCalBalEdit_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        final Set<Object> billIds = getBillIds();
        if(billIds.isEmpty()){
            return;
        }
        // The work runs asynchronously with the caller's RequestContext, so click returns at once.
        // The only feedback on the form is what onProgress reads from CalBalReCalCache.
        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.reCalByBillIds(bill,balTBs,billIds);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());
    }

    /**
     * Parses the comma-separated ID text into Longs, trimming each piece. Duplicates collapse in
     * the set. For example, "101, 102,101" gives {101, 102}.
     */
    private Set<Object> getBillIds() {
        String ids = getModel().getDataEntity().getString(F_BILL_IDS);
        Set<Object> idSet = new HashSet<>(1024);
        try {
            if(StringUtils.isNotBlank(ids)){
                String[] idStrs = ids.split(",");
                for(String idStr:idStrs){
                    idSet.add(Long.valueOf(StringUtils.trim(idStr)));
                }
            }
        }catch (NumberFormatException e){
            getView().showErrorNotification(String.format(ResManager.loadKDString("单据ID输入不合法：%1$s", "CalReCalBalEdit_2", "fi-cal-formplugin", new Object[0]),e.getMessage()));
            idSet.clear();
            return idSet;
        }

        if(idSet.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("单据ID不能为空", "CalReCalBalEdit_3", "fi-cal-formplugin", new Object[0]));
        }
        return idSet;
    }

    /**
     * Collects the IDs of the selected cost accounts from the multi-select base-data collection,
     * which stores each reference under fbasedataid_id.
     */
    private List<Long> getCostActs(boolean check) {
        List<Long> ids = new ArrayList<>(20);

        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_COST_ACTS);
        for(DynamicObject data:datas){
            ids.add(Long.valueOf(data.getLong("fbasedataid_id")));
        }
        // With check on, an empty selection or more than 1000 accounts shows a message and returns
        // null. Callers treat null as "abort".
        if(check && (ids.size()>1000 || ids.isEmpty())){
            getView().showMessage(ResManager.loadKDString("成本账簿数量至少选择1个，最多选择1000个。", "CalReCalBalEdit_4", "fi-cal-formplugin", new Object[0]));
            return null;
        }

        return ids;
    }

    /**
     * Sets the selected period balance tables to zero for the chosen cost accounts only. Both
     * inputs must be valid before the background task starts.
     */
    private void periodSet0ByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        final List<Long> costAccountIds = getCostActs(true);
        if(costAccountIds == null){
            return;
        }
        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.periodSet0ByBalFs(balTBs, costAccountIds);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());

    }

    /**
     * Clears the selected balance tables for the chosen cost accounts from the start period
     * onward. The period is read as a plain int with no range check here, unlike
     * periodReCalByBalFs.
     */
    private void periodClearByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        final List<Long> costAccountIds = getCostActs(true);
        if(costAccountIds == null){
            return;
        }
        final int period = data.getInt(F_START_PERIOD);
        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.periodClearByBalFs(balTBs,costAccountIds,period);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());

    }

    /**
     * Copies the batch count to the cache on every button click without range checks.
     * batchCountChanged only accepts 1 to 20000 when the field is edited.
     */
    private void addBatchCount2Cache(){
        int batch= getModel().getDataEntity().getInt(F_BATCH_COUNT);
        CalBalReCalCache.setBatchCount(batch);
    }

    /**
     * Switches the balance engine to the opposite of the flag shown on the form. It runs
     * synchronously, then rereads the flag from the handler so the checkbox shows the state
     * actually stored.
     */
    private void periodChangeEngine() {
        boolean isNew = getModel().getDataEntity().getBoolean(F_PERIOD_IS_NEW);
        CalBalRecalHandle.periodChangeEngine(!isNew);
        loadBalanceFlag();
    }

    /**
     * Deletes snapshot data of the selected balance tables in a background task; only the table
     * selection is required.
     */
    private void periodClearSnap() {
        final String[] balTBs = getPeriodBal(true);
        if(balTBs==null){
            return;
        }

        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.clearSnapData(balTBs);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());
    }


    /**
     * Opens the recalculation point list in a new main tab.
     */
    private void showReCalPoint() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_point");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);

        test();

    }

    private void test(){
        Calendar cal = Calendar.getInstance();
        cal.set(2021,0,1);

        long form = 0;
        long to = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for(int i=0;i<40;i++){
            Date date = cal.getTime();
            IDRange idRange = ID.getIDRangeOfDay(date);
            to = idRange.getMaxId();
            form = to;
            cal.add(Calendar.DATE,5);
        }
    }
    /**
     * Confirms the recalculation points of one run, identified by the start time on the form.
     * Nothing happens if no start time is set.
     */
    private void saveReCalPoint() {
        String billName="cal_recal_point";
        Date start = getModel().getDataEntity().getDate(F_START);
        if(start==null){
            return ;
        }

        // Refuses while any cal_recal_msg record of this run has a status other than A, so points
        // are not confirmed while messages are still pending.
        QFilter fs = new QFilter(F_START,"=",start);
        fs.and("status","!=","A");
        boolean exists = QueryServiceHelper.exists("cal_recal_msg",fs.toArray());
        if(exists){
            getView().showMessage(ResManager.loadKDString("本次重算还有未成功的消息，请查看日志，处理完后再操作。", "CalReCalBalEdit_5", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // getStart stores the start with milliseconds cut off, so a one-second window catches
        // every point stamped in that second. For example, a start of 10:00:05.000 matches
        // createtime from 10:00:05.000 up to but not including 10:00:06.000.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(start.getTime());
        instance.add(Calendar.SECOND,1);
        Date end = instance.getTime();
        //创建时间不早于开始时间，且早于开始时间+1秒
        fs = new QFilter("createtime",">=",start).and("createtime","<",end)
                .and("status","=","B");

        String[] cols={"id","status"};

        DynamicObject[] ponits= BusinessDataServiceHelper.load(billName,
                String.join(",",cols), fs.toArray());
        // Only points still in status B are loaded; they are moved to A and saved together.
        // Running it again finds none and shows the "nothing to save" message.
        if (ponits.length>0) {
            for (DynamicObject ponit:ponits){
                ponit.set("status","A");
            }
            SaveServiceHelper.save(ponits);
            getView().showMessage(String.format(ResManager.loadKDString("保存成功，共%1$s条。", "CalReCalBalEdit_6", "fi-cal-formplugin", new Object[0]),ponits.length));
        }else {
            getView().showMessage(ResManager.loadKDString("没有节点信息可保存或已保存过。", "CalReCalBalEdit_7", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the recalculation message (task) list in a new main tab, where runs can be found by
     * their start time.
     */
    private void showReCalTask() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_msg");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }

    /**
     * Recalculates the selected balance tables for the chosen cost accounts from a start period.
     * All checks run before getStart, so a rejected input leaves the start field empty for another
     * try.
     */
    private void periodReCalByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final DynamicObject data = getModel().getDataEntity();
        final List<Long> costAccountIds = getCostActs(true);
        if(costAccountIds == null){
            return;
        }

        final int period = data.getInt(F_START_PERIOD);

        // The period is an int compared by bounds, for example 202301; values below 201801 or
        // above 209912 are rejected.
        if(period <201801 || period >209912){
            getView().showMessage(ResManager.loadKDString("请输入合法的期间", "CalReCalBalEdit_8", "fi-cal-formplugin", new Object[0]));
            return;
        }

        final Date start = getStart(true);
        if(start==null){
            return;
        }
        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.periodReCalByBalFs(start,balTBs,costAccountIds,period);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());


    }

    /**
     * Full recalculation of the selected balance tables. It needs an empty start field, which
     * getStart then fills to mark the run.
     */
    private void periodReCal() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final Date start = getStart(true);
        if(start==null){
            return;
        }

        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.periodReCal(start,balTBs);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());

    }

    /**
     * Sets all selected period balance tables to zero in a background task.
     */
    private void periodSet0() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.set0(balTBs);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());
    }

    /**
     * Clears all selected period balance tables in a background task.
     */
    private void periodClear() {
        final String[] balTBs = getPeriodBal(true);
        if(balTBs == null){
            return;
        }

        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.clearBals(balTBs);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());
    }

    /**
     * Turns the optional date range into an ID range. ID.getIDRangeOfDay gives the smallest and
     * largest ID issued on a day, so "id >= min of start day and <= max of end day" selects
     * records created in that span.
     */
    private QFilter getBillIdFs(){
        DynamicObject data = getModel().getDataEntity();
        Date startDate = data.getDate(F_START_DATE);
        Date endDate = data.getDate(F_END_DATE);
        QFilter fs=null;
        // Either bound may be missing: start only gives a lower bound, end only gives an upper
        // bound, and neither returns null, meaning no ID restriction.
        if (startDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(startDate);
            fs = new QFilter("id",">=",idRange.getMinId());
        }

        if(endDate!=null){
            IDRange idRange = ID.getIDRangeOfDay(endDate);
            if(fs==null){
                fs = new QFilter("id","<=",idRange.getMaxId());
            }else {
                fs.and("id","<=",Long.valueOf(idRange.getMaxId()));
            }
        }
        return fs;
    }

    /**
     * Recalculates balances from bills matching the combined filter. The ID range from the dates
     * and the filter grid condition are joined with AND, and either may be absent, so finalFs can
     * be null when no bill or dates are given.
     */
    private void reCalByBillFs() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        QFilter fs = getBillIdFs();
        String bill = getBill();
        if (bill != null) {
            QFilter billFs = getBillFs(bill);
            if(fs==null){
                fs = billFs;
            }else {
                if(billFs!=null){
                    fs = fs.and(billFs);
                }
            }
        }

        // The start is taken last, after the filters are built, so a run is stamped only when it
        // will be launched.
        final Date finalStart = getStart(true);
        final QFilter finalFs = fs;
        final String[] finalBalTBs = balTBs;

        if(finalStart==null){
            return;
        }
        MaccThreadHelper.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         CalBalRecalHandle.reCalByBillFs(finalStart,finalBalTBs,finalFs,bill);
                                     }
                                 }, MaccTaskType.CAL_BAL_RECAL, RequestContext.get());


    }

    /**
     * Builds a QFilter from the filter grid's current condition, resolved against the chosen bill
     * entity's metadata. The grid columns come from setCols4FilterGrid.
     */
    private QFilter getBillFs(String bill) {
        if (bill == null) {
            return null;
        }
        FilterGrid grid = (FilterGrid) this.getControl(AP_BILL_FS);
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill), condition);
        fb.buildFilter();
        QFilter fs = fb.getQFilter();
        return fs;
    }

    /**
     * Marks the start of a run. A value already in the field means an earlier run is recorded
     * there, so it warns and returns null instead of overwriting it.
     */
    private Date getStart(boolean checkAndSet){
        Date start = getModel().getDataEntity().getDate(F_START);
        if (start != null) {
            getView().showMessage(ResManager.loadKDString("请清空开始时间，或者根据开始时间查询已开始的任务。", "CalReCalBalEdit_9", "fi-cal-formplugin", new Object[0]));
            return null;
        }

        // Current time with milliseconds zeroed. It is written back to the model so saveReCalPoint
        // and the task list can find this run by the same value; the checkAndSet argument is not
        // read.
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.MILLISECOND,0);

        start = cd.getTime();
        getModel().setValue(F_START,start);
        return start;
    }

    /**
     * Returns the selected period balance table names, or null after a prompt to select them.
     */
    private String[] getPeriodBal(boolean check) {
        return getBal(check,F_PERIOD_BALS, ResManager.loadKDString("请先选择要操作的期间余额表。", "CalReCalBalEdit_10", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * Splits the comma-separated field and drops blank pieces, for example "a,,b" gives ["a","b"].
     * An empty or all-blank value returns null, and the message is shown only when check is true.
     */
    private String[] getBal(boolean check,String balCol,String msg) {
        String bals = getModel().getDataEntity().getString(balCol);
        if(StringUtils.isNotBlank(bals)){
            List<String> tbs = new ArrayList<>(2);
            String[] tempBals = bals.split(",");
            for(String tb : tempBals){
                if(StringUtils.isNotBlank(tb)){
                    tbs.add(tb);
                }
            }
            if(!tbs.isEmpty()){
                return tbs.toArray(new String[0]);
            }
        }

        if(check){
            getView().showMessage(msg);
        }
        return null;
    }

    /**
     * Reads the engine flag before the form first binds, so the checkbox reflects the stored
     * state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadBalanceFlag();
    }

    /**
     * Asks the handler to reload the period balance flag and shows it in the period_isnew field.
     */
    private void loadBalanceFlag(){
        boolean isnew = CalBalRecalHandle.reLoadPeriodBalFlag();
        getModel().setValue(F_PERIOD_IS_NEW,Boolean.valueOf(isnew));
    }
    /**
     * Polled by the progress bar started in afterCreateNewData. It shows the percentage and text
     * that the running task keeps in CalBalReCalCache.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        JSONObject data = CalBalReCalCache.getReCalPercent();

        int percent = data.getIntValue("percent");
        // Capping at 99 keeps the bar below its end value, so it keeps polling across runs.
        if(percent>=100){
            percent = 99;   // 不让他自动结束
        }
        e.setProgress(percent);
        e.setText("");
        getModel().setValue(F_RESULT_INFO,data.getString("text"));

    }


    private ProgressBar getProgressBar() {
        return (ProgressBar) getView().getControl("progressap");
    }


    /**
     * Stops the progress bar polling when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getProgressBar().stop();
    }


    /**
     * Starts polling on a new form and resets the shared progress to 0 with an idle message, so
     * text from an earlier run is not shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getProgressBar().start();
        CalBalReCalCache.setReCalPercent(0,ResManager.loadKDString("暂无操作执行。", "CalReCalBalEdit_11", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * Returns the ID of the chosen bill entity as a string, or null when none is picked. getBillFs
     * and setCols4FilterGrid use it as an entity name.
     */
    private String getBill() {
        DynamicObject bill = getModel().getDataEntity().getDynamicObject(F_BILL);
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    /**
     * Reacts to edits of the bill entity, which rebuilds the filter grid, and of the batch count,
     * which updates the cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch(name){
            case F_BILL:
                billChanged(e);
                break;
            case F_BATCH_COUNT:
                batchCountChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Pushes the new batch count to the cache only if it lies in 1 to 20000; for example, 0 or
     * 50000 leaves the cached value unchanged.
     */
    private void batchCountChanged(PropertyChangedArgs e){
        int batch= getModel().getDataEntity().getInt(F_BATCH_COUNT);
        if(batch>0 && batch <=20000){
            CalBalReCalCache.setBatchCount(batch);
        }
    }

    /**
     * Rebuilds the bill filter grid for the newly picked entity. The predicate accepts every
     * column, so all filterable fields are offered.
     */
    private void billChanged(PropertyChangedArgs e) {
        final  String billName = getBill();
        setCols4FilterGrid(billName,AP_BILL_FS, new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> info) {
                return true;
            }
        });
    }

    /**
     * Always resets the grid's condition first, so an old condition cannot refer to another
     * entity's fields. A blank entity name leaves the grid with no columns.
     */
    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(grid);
        filterGrid.SetValue(new FilterCondition());
        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            EntityTypeUtil helper = new EntityTypeUtil();
            // Filterable columns come from the entity metadata and are narrowed by the predicate
            // before being bound together with the entity number.
            List<Map<String, Object>> cols = (List) helper.getFilterColumns(entityType).stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }

        // The grid must be pushed to the client again for the new columns and cleared condition to
        // show.
        this.getView().updateView(grid);
    }

    /**
     * Collects the selected material IDs and returns null instead of an empty set when none are
     * selected.
     */
    private Set<Long> getMatIds() {
        Set<Long> ids = new HashSet<>(20);

        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_MATERIAL);
        for(DynamicObject data:datas){
            ids.add(data.getLong("fbasedataid_id"));
        }
        ids = ids.isEmpty()?null:ids;
        return ids;
    }

    /**
     * Recalculates balances for selected materials, optionally limited to lot numbers. It is the
     * one operation allowed without the date code, and it calls handle() directly in the click
     * instead of through MaccThreadHelper.
     */
    private void reCalByMat() {
        final String[] balTBs = getPeriodBal(true);
        final int period = getModel().getDataEntity(true).getInt(F_START_PERIOD);
        if (balTBs == null) {
            return;
        }
        final Set<Long> matIds = getMatIds();
        // With no material it only sets the shared progress to 100 with a "no material" text.
        // onProgress shows that as 99.
        if(matIds==null || matIds.isEmpty()){
            CalBalReCalCache.setReCalPercent(100,"0%："+"no material");
            return;
        }
        final List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }
        final Date finalStart = getStart(true);
        if(finalStart==null){
            return;
        }
        Set<String> lotNums = getLotNums();
        CalBalReCalByMatHandle calBalReCalByMatHandle
                = new CalBalReCalByMatHandle(balTBs, costAccountIds, period, matIds);
        calBalReCalByMatHandle.setLotNums(lotNums);
        // The batch size is read from the form again here and passed to the handler directly,
        // besides the copy click already placed in the cache.
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        calBalReCalByMatHandle.setBatch(batch);
        calBalReCalByMatHandle.handle();
    }

    /**
     * Takes lot numbers from the lot field, or from lot_tag when lot is empty. The text is split
     * on whitespace or line breaks, for example "L1  L2\nL3" gives {L1, L2, L3}; an empty input
     * gives an empty set.
     */
    private Set<String> getLotNums(){
        String lotNumStr = (String)this.getModel().getValue("lot");
        if(kd.bos.util.StringUtils.isEmpty(lotNumStr)){
            lotNumStr = (String)this.getModel().getValue("lot_tag");
        }
        Set<String> lotNums = new HashSet<>(16);
        if(kd.bos.util.StringUtils.isNotEmpty(lotNumStr)){
            lotNums.addAll(Arrays.asList(lotNumStr.split("\\s+|[\\r\\n]+")));
        }
        return lotNums;
    }

}
