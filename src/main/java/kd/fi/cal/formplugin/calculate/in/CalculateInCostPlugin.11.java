package kd.fi.cal.formplugin.calculate.in;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**   
 * @Title: CalculateInCostPlugin.java 
 * @Package kd.fi.cal.formplugin.calculate.in 
 * @Description: 入库汇总核算插件
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener,BeforeF7SelectListener, ProgresssListener {
    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String UNITMATERIALCOST = "unitmaterialcost";
    private String MATERIALCOST = "materialcost";
    private String PROCESSCOST = "processcost";
    private String AMT_PRECISION = "amtPrecision";
    private String COSTACCOUNT = "costaccountfilter";
    private String YEAR = "year";
    private String COSTSUBELEMENT = "costsubelementfilter";

    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
    private String exPreStr = "Exception@@";

    private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE");
    /**
     * 按批次分发核算任务
     * @param entityColl
     */
    private void dispatchByBatch(DynamicObjectCollection entityColl) {
        // A batch size of zero or less puts every row into one page, so the whole collection goes
        // to a single task.
        Integer batch = (Integer)getModel().getValue("batchqty");
        if(batch.intValue() <= 0) {
            batch = entityColl.size();
        }
        // This is ceiling division. For example, 25 rows with a batch of 10 give pages 1 to 3, and
        // page 3 covers indexes 20 to 24.
        int pages = entityColl.size() / batch;
        if (entityColl.size() % batch != 0) {
            pages++;
        }
        Set<Integer> curOpPages = new HashSet(pages);
        for (int i = 0; i < pages; i++)
            curOpPages.add(i + 1);
        // The current time is appended to the page id so that each dispatch run gets its own key.
        // Two runs from the same page then never share one page set.
        String curOpPageIdTimeKey = getView().getPageId();
        curOpPageIdTimeKey = curOpPageIdTimeKey + System.currentTimeMillis();
        IAppCache appCache = AppCache.get("cal");
        // The set of page numbers 1..pages is stored under this key. Every task of this run
        // receives the same key as CUROPPAGEIDTIMEKEY, along with its own PAGEINDEX.
        appCache.put(curOpPageIdTimeKey, curOpPages);
        List<String> taskIds = new ArrayList(16);
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {
            // pageStart and pageEnd are inclusive row indexes. The last page is clamped to the
            // final row, so a short tail page is not read past the end.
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
            // This gives a label such as "10-[2/3]": the batch size, then the page index over the
            // page count. It is appended to the job name.
            String batchStr = String.format("%s-[%s/%s]", new Object[]{batch, Integer.valueOf(pageIndex), Integer.valueOf(pages)});
            jobParams.put("BATCHSTR", batchStr);
            String taskId = dispatchTask(batchStr, jobParams, curOpPageIdTimeKey);
            taskIds.add(taskId);
        }
        // The task ids of all pages are kept in the page cache as a JSON array, in page order.
        getPageCache().put("taskIds", JSONObject.toJSONString(taskIds));
    }

    /**
     * Builds a map from material number to material id for the materials of all rows. If two ids
     * share a number, the row read last wins.
     */
    private Map<String, Object> getMatNumIdMap(DynamicObjectCollection entityColl) {
        Set<Object> matNums = new HashSet(16);
        for(int i = 0; i < entityColl.size(); ++i) {
            DynamicObject entity = (DynamicObject)entityColl.get(i);
            matNums.add(entity.getDynamicObject("material").getPkValue());
        }
        QFilter q = new QFilter("id", "in", matNums);
        Map<String, Object> matNumIdMap = new HashMap(16);
        DataSet matDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number", q.toArray(), (String)null);
        // The dataset is always closed. If reading fails, a failure on close is attached to the
        // first error as suppressed, so the first error is the one rethrown.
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
        String content = String.format(ResManager.loadKDString("入库汇总核算-成本账簿编码:%1$s,成本账簿名称:%2$s", "CalculateInCostPlugin_39", "fi-cal-formplugin", new Object[0]), costAccount.getString("number"), costAccount.getString("name"));
        String opName = content;
        job.setName((opName + "-") + batchStr);
        job.setTaskDefineId("2TEE7NSZK++W");
        // The job type comes from the calc DB parameter, upper-cased before lookup.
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
        EntryGrid mainEntryGrid = (EntryGrid) this.getControl(billType);
        int[] indexs = mainEntryGrid.getSelectRows();
        return indexs;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = getPageCache().get("cacheId");
        String progress = getPageCache().get("progress");
        // Until a job has written a progress value, the bar shows 15.
        progress = StringUtils.isEmpty(progress) ? "15" : progress;
        int progressPercent = Integer.parseInt(progress);
        progressEvent.setProgress(progressPercent);
        // A non-empty cacheId means a job has finished. An empty one leaves the bar running at the
        // stored progress.
        if (!StringUtils.isEmpty(cacheId)) {
            ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
            bar.stop();
            // A failed job reports its message behind the exPreStr prefix. The prefix is stripped
            // before display, and the poll ends at 100 without loading data.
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
                        String replace = cacheId.replace("CALCULATE_PRICE@@", "");
                        String priceVersion = getPageIdCacheValue(cacheId);
                        String maxQueryVersion = getPageIdCacheValue("cal_calculate_maxquery");
                        // Price results are applied only if their version is at least the newest
                        // query version. A slow job that belongs to an earlier query is then
                        // dropped instead of overwriting newer rows.
                        if (!StringUtils.isEmpty(priceVersion) && !StringUtils.isEmpty(maxQueryVersion)
                                && Integer.parseInt(priceVersion) >= Integer.parseInt(maxQueryVersion)) {
                            DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
                            int[] indexs = getSelectIndexs( "entryentity");
                            // With no rows selected, every row counts as selected, so the price
                            // notice compares against the whole entry.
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

                            DataSet priceDataSet = Algo.getCacheDataSet(replace).toDataSet(Algo.create(this.getClass().getName()),true);
                            int precision = Integer.parseInt(getPageCache().get(AMT_PRECISION));
                            // Values are written between beginInit and endInit. The many setValue
                            // calls below then do not fire the model's change handling for each
                            // cell.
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
                                // Without cost detail, the material cost absorbs the change in
                                // actual cost. For example, with qty 4, a unit price of 2.5, old
                                // actual cost 8 and old material cost 6, the new actual cost is
                                // 10.00 and the new material cost is 8.00.
                                if(!isCostRecordDetail){
                                    newUnitActualCost = row.getBigDecimal(String.valueOf(defaultMaterialElement));
                                    // A missing price column for the default element counts as
                                    // zero, not as an error.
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
                                    // Each sub-element swaps its old amount for the new one inside
                                    // actualCost. Other cost parts already in the total are kept.
                                    actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
                                    getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, rowIndex);
                                    getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
                                    getView().updateView(subEleNum + "_unitcost", rowIndex);
                                    getView().updateView(subEleNum + "_cost", rowIndex);
                                }
                                getModel().setValue(ACTUALCOST, actualCost, rowIndex);
                                // If no unit price was taken, the unit actual cost is derived from
                                // the total and qty. Otherwise the fetched price is kept as-is.
                                if(newUnitActualCost == null || newUnitActualCost.signum() == 0){
                                    getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty,actualCost), rowIndex);
                                } else {
                                    getModel().setValue(UNITACTUALCOST, newUnitActualCost, rowIndex);
                                }
                                getView().updateView(ACTUALCOST, rowIndex);
                                getView().updateView(UNITACTUALCOST, rowIndex);
                            }
                            getModel().endInit();
                            showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
                        } else {
                            logger.info("入库汇总核算异步取价 price job is abort : max query {}, cur price {} ", maxQueryVersion, priceVersion);
                        }
                        return;
                    }

                    String curVersionStr = getPageIdCacheValue(cacheId);
                    String maxQueryVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
                    if(!StringUtils.isEmpty(curVersionStr) && !StringUtils.isEmpty(maxQueryVersionStr)
                            && Integer.parseInt(curVersionStr) >= Integer.parseInt(maxQueryVersionStr)) {
                        DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        // The count runs on a copy, so gatherDataset can still be read afterwards.
                        // Rows past PAGE_LIMIT are cut off after the notice.
                        if(gatherDataset.copy().count(gatherDataset.getRowMeta().getFieldNames()[0], false) > PAGE_LIMIT){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询数据超过%1$s行，仅显示%2$s行数据。", "ExpBillCostPlugin_49", "fi-cal-formplugin", new Object[0]),PAGE_LIMIT,PAGE_LIMIT));
                            gatherDataset = gatherDataset.limit(0,PAGE_LIMIT);
                        }
                        DynamicObject costAccount = (DynamicObject)getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
                        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                        getModel().beginInit();
                        loadRowData(gatherDataset,isCostRecordDetail);
                        getModel().endInit();
                        setCloumnVisible(isCostRecordDetail);
                        this.getView().updateView("entryentity");
                        String wetherchange = getPageCache().get("wetherchange");
                        if (!StringUtils.isEmpty(wetherchange))
                            getView().getModel().setDataChanged(Boolean.parseBoolean(wetherchange));
                        // The version just shown is recorded as the current query, to be compared
                        // against versions that arrive later.
                        putPageIdCacheValue("cal_calculate_query", curVersionStr);
                    } else {
                        logger.info("入库汇总核算查询 curVersionStr {} , maxQueryVersionStr {}", curVersionStr, maxQueryVersionStr);
                    }
                }
            }catch(KDBizException e) {
                throw e;
            } catch (Throwable e) {
                this.getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            } finally {
                // cacheId is removed in every case, so the next poll does not load the same result
                // twice.
                getPageCache().remove("cacheId");
                progressEvent.setProgress(100);
                getPageCache().put("progress", "100");
                if (progressEvent.getProgress() == 100) {
                    try {
                        // The one-second pause lets the bar be seen at 100 before it is hidden.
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
        DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
        int rowCount = entryRows.size();
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        for(int i = 0 ; i < rowCount ; i++){
            BigDecimal qty = ((DynamicObject) entryRows.get(i)).getBigDecimal(BASEQTY);
            if(qty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            // With cost detail, only the sub-element _cost columns are locked. Without it,
            // processcost and materialcost are locked instead.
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
        // The read, change and write of the page map happen under a lock keyed by page id. Two
        // writers on the same page then cannot drop each other's keys.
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
        String pageId = getView().getPageId();
        IAppCache appCache = AppCache.get("cal");
        appCache.remove(pageId);
    }


}
