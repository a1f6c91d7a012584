/*
 * Splits a chosen date range into day-count batches and dispatches one background job per batch to
 * recalculate the cost domain of accounting bills, showing the jobs' results through a progress
 * bar. On a successful "recaldomain" operation, the current filter-grid condition is copied onto
 * the form entity. The whole entity is then serialized once and shared by every job, and each
 * batch is registered in a MulTaskCache keyed by the page's operation time. The progress listener
 * reads that same cache, looking the operation time up by page id, and appends each finished
 * batch's message to "resultinfo". Closing the page stops the bar and clears the page-keyed cache.
 */
package kd.fi.cal.formplugin.domain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算单据成本域重算：
 * 按拆分天数将日期区间分批，每批派发一个后台任务，并通过进度条展示处理结果。
 *
 */
public class DomainReCalPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bar is started as soon as the form opens, so onProgress fires before any run; it
        // returns early until an operation time has been recorded for this page.
        getProgressBar().start();
        setCols4FilterGrid();
        setDefaultDate();
        matchCalRangeDimAcctChange();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getProgressBar().addProgressListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "bill":
                setCols4FilterGrid();
                break;
            case "ismatchrangedimacct":
                matchCalRangeDimAcctChange();
                break;
            default:
                break;
        }
    }

    /**
     * Shows "isupdatebaseunit" only while "ismatchrangedimacct" is checked. When it is unchecked,
     * the field is also reset to false, because the job reads both flags from the serialized
     * entity and a hidden true value would still reach it.
     */
    private void matchCalRangeDimAcctChange() {
        Boolean isMatchCalRangeDim = (Boolean) getModel().getValue("ismatchrangedimacct");
        if (isMatchCalRangeDim) {
            getView().setVisible(Boolean.TRUE, "isupdatebaseunit");
        } else {
            getView().setVisible(Boolean.FALSE, "isupdatebaseunit");
            getModel().setValue("isupdatebaseunit", Boolean.FALSE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        // Runs only after a successful operation. setBillFs must precede dispatchBatchTask,
        // because the serialized entity has to carry "filter_tag" for the job to rebuild its bill
        // filter.
        if ("recaldomain".equals(key)) {
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            getModel().setValue("resultinfo", null);
            setBillFs();
            dispatchBatchTask();
        }

    }

    /**
     * 处理百分比
     */
    @Override
    public void onProgress(ProgressEvent e) {
        // The page id maps to the operation time of the latest run, and that time is the key of
        // the run-level cache the jobs write to.
        String curOptime = new MulTaskCache().getPageOpTime(this.getView().getPageId());
        if (StringUtils.isBlank(curOptime)) {
            return;
        }
        MulTaskCache reCalCache = new MulTaskCache(curOptime);
        String curMsg = reCalCache.getAndRemoveBatchMsg();
        int percent = reCalCache.getPercent();
        // The bar is held at 99 at most, and once the cache reports 100 its batch entries are
        // cleared.
        if (percent >= 100) {
            percent = 99;
            reCalCache.clearBatch();
        }
        e.setProgress(percent);
        e.setText("");
        String resultInfo = (String) this.getModel().getValue("resultinfo");
        resultInfo = (resultInfo == null ? "" : resultInfo);
        // Each poll appends only the messages just taken from the cache, so "resultinfo" grows
        // into a running log that starts with the header written in dispatchBatchTask.
        resultInfo = resultInfo + curMsg;
        this.getModel().setValue("resultinfo", resultInfo);
    }

    /**
     * 分发任务
     * 按拆分天数将开始日期至结束日期分为多个批次，每个批次派发一个后台任务。
     * 结果信息格式：开始时间-天数-[任务数量]-[开始日期-结束日期]-操作时间-start-0%
     */
    private void dispatchBatchTask() {
        //cal_billdomain_recal
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        // The full data entity is serialized once here and passed unchanged to every job; each job
        // deserializes it to get the selections and flags.
        Object[] dycObj = new Object[]{(DynamicObject) this.getModel().getDataEntity(true)};
        String domainReCalDycStr = DynamicObjectSerializeUtil.serialize(dycObj, entityType);
        Date startDate = this.getModel().getDataEntity().getDate("startdate");
        Date endDate = this.getModel().getDataEntity().getDate("enddate");
        // The end date is moved to the end of its day so the last batch covers the whole final
        // day.
        endDate = DateUtils.getDayEndTime(endDate);
        int splitday = this.getModel().getDataEntity().getInt("splitday");
        // 最少每次处理一天
        splitday = (splitday <= 1 ? 1 : splitday);
        // 循环次数
        int diffDays = DateUtils.getDiffDays(startDate, endDate);
        // Ceiling division: with diffDays 31 and splitday 7, 31/7 gives 4 and the remainder 3 adds
        // one more, giving 5 pages.
        int pages = (diffDays / splitday);
        pages = (diffDays % splitday == 0) ? pages : pages + 1;
        // This cache is keyed by page id. Clearing it and then storing a fresh operation time
        // makes the run below use a new key, so messages from an earlier run on the same page are
        // not mixed in.
        MulTaskCache mulTaskCache = new MulTaskCache(this.getView().getPageId());
        //每次都先清除之前的批次缓存
        mulTaskCache.clearBatch();
        mulTaskCache.setPageOpTime(this.getView().getPageId());
        String pageOpTime = mulTaskCache.getPageOpTime(this.getView().getPageId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String batchInfo = String.format("%s-%s-[%s]-[%s-%s]-%s-start-%s\r\n"
                , TimeServiceHelper.formatUserNow()//开始时间
                , splitday//天数
                , pages//任务数量
                , sdf.format(startDate.getTime())
                , sdf.format(endDate.getTime())
                , pageOpTime//操作时间
                , "0%"
        );
        this.getModel().setValue("resultinfo", batchInfo);
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);
        // Stores the total job count under the operation-time key.
        recalCache.setTakCount(pages);
        Date curStartDate, curEnDate;
        for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {

            // 每页起始日
            curStartDate = DateUtils.addDateTime(startDate, Calendar.DATE, (pageIndex - 1) * splitday);
            curEnDate = DateUtils.addDateTime(startDate, Calendar.DATE, (pageIndex * splitday));
            // 最后一页，结束日期为endDate
            if (pageIndex == pages) {
                curEnDate = endDate;
            }
            // The batch string serves as the job name suffix, the cache batch entry and the key
            // under which the job reports its result, so it must be identical in all three places.
            String batchStr = String.format("%s-[%s/%s]-[%s-%s]"
                    , splitday//天数
                    , pageIndex//当前任务
                    , pages//总任务数
                    , sdf.format(curStartDate.getTime())
                    , sdf.format(curEnDate.getTime())
            );
            // Changed after the label is built: the label shows endDate's end-of-day time, while
            // the job receives the start of the following day as its end bound.
            if (pageIndex == pages) {
                curEnDate = DateUtils.getDayStartTime(DateUtils.addDateTime(endDate, Calendar.DATE, 1));
            }
            recalCache.addBatch(batchStr);
            // These keys are read back by DomainReCalTask. Dates travel as epoch-millisecond
            // longs, and the job casts them back to long.
            Map<String, Object> jobParams = new HashMap<>(16);
            jobParams.put("BATCHSTR", batchStr);
            jobParams.put("DOMAINRECALDYCSTR", domainReCalDycStr);
            jobParams.put("CURSTARTDATE", curStartDate.getTime());
            jobParams.put("CURENDATE", curEnDate.getTime());
            jobParams.put("CUROPTIME", pageOpTime);
            dispatchTask(batchStr, jobParams, null);
        }
    }

    /**
     * Resets the grid condition and loads the filter columns of the selected bill entity; with no
     * bill, the column list is empty. It runs on create and on every bill change, so a condition
     * never refers to fields of a previously chosen entity.
     */
    private void setCols4FilterGrid() {
        String entityName = getBill();
        final String grid = "bill_fs";
        FilterGrid filterGrid = getView().getControl(grid);
        filterGrid.SetValue(new FilterCondition());
        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        getView().updateView(grid);
    }

    /**
     * The job type comes from a calculation database parameter, upper-cased before lookup. Every
     * job runs DomainReCalTask in the "cal" app under the current user language.
     */
    private String dispatchTask(String batchStr, Map<String, Object> jobParams, String curOpPageIdTimeKey) {
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("核算单据成本域重算", "DomainReCalPlugin_0", "fi-cal-formplugin"));
        String opName = content;
        job.setName(opName + "-" + batchStr);
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.domain.DomainReCalTask");
        job.setRunByLang(Lang.get());
        String taskid = JobClient.dispatch(job);
        return taskid;
    }

    /**
     * Returns the bill's "id" string, which callers use as an entity number for metadata lookups;
     * it is null when no bill is selected.
     */
    private String getBill() {
        DynamicObject bill = getModel().getDataEntity().getDynamicObject("bill");
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    /**
     * Stores the grid condition as JSON in "filter_tag". It is skipped without a bill, matching
     * the job, which builds no bill filter in that case.
     */
    private void setBillFs() {
        String bill = getBill();
        if (bill == null) {
            return;
        }
        final String grid = "bill_fs";
        FilterGrid filterGrid = this.getControl(grid);
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        String filterString = SerializationUtils.toJsonString(condition);
        getModel().getDataEntity().set("filter_tag", filterString);
    }

    private ProgressBar getProgressBar() {
        return this.getView().getControl("progressap");
    }

    /**
     * 关闭页面时停止进度条并清除批次缓存
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the batch state kept under this page id when the page closes.
        super.beforeClosed(e);
        getProgressBar().stop();
        new MulTaskCache(this.getView().getPageId()).clearBatch();
    }

    private void setDefaultDate() {
        // Defaults the range to the current month.
        getModel().setValue("startdate", DateUtils.getThisMonthFirstDay());
        getModel().setValue("enddate", DateUtils.getThisMonthEndDay());
    }
}
