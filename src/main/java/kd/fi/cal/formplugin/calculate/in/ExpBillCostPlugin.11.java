package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin that sends the expense-bill cost entries to background jobs in batches, shows their
 * progress, and checks the cost account and sub-element filter before that.
 */
public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {
    private String UNITACTUALCOST = "unitactualcost";
    private String BASEQTY = "baseqty";
    private String COSTACCOUNT = "costaccount";
    private String BILLSTATUS = "billstatus";
    private String ACCOUNTTYPE = "accounttype";
    /**
     * Points at the sub-element filter field, not at a sub-element field itself.
     */
    private String COSTSUBELEMENT = "costsubelementfilter";

    /**
     * Splits the entries into consecutive pages and dispatches one job per page, keeping the job
     * ids so viewLog can list them later.
     */
    private void dispatchByBatch(DynamicObjectCollection entityColl) {
        /*
         * 把需要处理的分录，按小批量任务拆分
         */
        Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_IN_EXP_OUT_BATCH_SIZE);
        // A batch size of zero or less from the parameter falls back to 200.
        if (batch <= 0) {
            batch = 200;
        }
        // A collection smaller than the batch becomes a single page of exactly its size.
        if (entityColl.size() <= batch) {
            batch = entityColl.size();
        }
        int pages = entityColl.size() / batch;
        Set<Integer> curOpPages = new HashSet<>(16);
        // Rounds the page count up. For example, 450 entries with a batch of 200 gives 2 full
        // pages plus a remainder of 50, so 3 pages.
        if (entityColl.size() % batch != 0) {
            pages++;
        }
        for (int i = 0; i < pages; i++) {
            curOpPages.add(i + 1);
        }
        // The page id plus the current millis gives each run its own cache key. Two runs from the
        // same form therefore do not share one page set.
        String curOpPageIdTimeKey = this.getView().getPageId();
        curOpPageIdTimeKey += System.currentTimeMillis();

        IAppCache appCache = AppCache.get("cal");
        // The set of page numbers 1..pages is stored in the app cache under that key. Each job
        // carries the key and its PAGEINDEX.
        appCache.put(curOpPageIdTimeKey, curOpPages);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        List<String> taskIds = new ArrayList<>(16);
        for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {
            int pageStart = (pageIndex - 1) * batch;
            // pageEnd is inclusive and is clamped to the last entry. In the 450 example, page 3
            // covers indexes 400 to 449.
            int pageEnd = pageIndex * batch - 1;
            if (pageEnd >= entityColl.size() - 1) {
                pageEnd = entityColl.size() - 1;
            }
            List<Map<String, Object>> paramList = buildCalInStrParamsBatch(pageStart, pageEnd, entityColl);
            Map<String, Long[]> cosTypeMaterialMap = buildCostDetailMap(entityColl);
            StringBuilder errMsg = check(paramList);
            //调用后台任务进行计算
            Map<String, Object> jobParams = buildTaskParam(paramList, isCostRecordDetail, cosTypeMaterialMap, errMsg);
            jobParams.put("CUROPPAGEIDTIMEKEY", curOpPageIdTimeKey);
            jobParams.put("PAGEINDEX", pageIndex);
            // Label such as "200-[3/3]", meaning batch size, page index and page count. It is also
            // appended to the job name.
            String batchStr = String.format("%s-[%s/%s]", batch, pageIndex, pages);
            jobParams.put("BATCHSTR", batchStr);
            jobParams.put("BILLSTATUS", this.getModel().getValue("billstatus"));
            String taskId = dispatchTask(batchStr, jobParams, curOpPageIdTimeKey);
            taskIds.add(taskId);
        }
        // The ids are kept as JSON in the page cache, so they only exist for this form page.
        this.getPageCache().put("taskIds", JSONObject.toJSONString(taskIds));
    }

    /**
     * Builds and dispatches one scheduled job for a single page and returns the id of the
     * dispatched task.
     */
    private String dispatchTask(String batchStr, Map<String, Object> jobParams,
                                String curOpPageIdTimeKey) {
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
        // The task class is given by name, so it must match the class name exactly.
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.ExpBillCostTask");

        String taskid = JobClient.dispatch(job);
        return taskid;
    }

    /**
     * Lists, maps and the flag are passed as JSON strings. The account id, cost source and user id
     * are passed as plain values.
     */
    private Map<String, Object> buildTaskParam(List<Map<String, Object>> paramList, boolean isCostRecordDetail, Map<String, Long[]> cosTypeMaterialMap, StringBuilder errMsg) {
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

    /**
     * Maps entries pageStart..pageEnd, both bounds inclusive, to one parameter map each.
     */
    private List<Map<String, Object>> buildCalInStrParamsBatch(int pageStart, int pageEnd,
                                                               DynamicObjectCollection entryDycs) {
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
            // Sub-element costs are added only when the filter has rows. Otherwise the map has no
            // subElementInfoList key.
            if (!costSubElements.isEmpty()) {
                List<String> subElementInfoList = new ArrayList<>(costSubElements.size());
                for (DynamicObject costSubElement : costSubElements) {
                    CostSubElementInfo subElementInfo;
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    long id = info.getLong("id");
                    String subEleNum = info.getString("number");
                    String type = info.getString("type");
                    // Field names are built from the sub-element number. A number "X01" reads
                    // "X01_unitcost" and "X01_cost".
                    BigDecimal subEleUnitCost = entity.getBigDecimal(subEleNum + "_unitcost");
                    BigDecimal subEleCost = entity.getBigDecimal(subEleNum + "_cost");
                    subElementInfo = new CostSubElementInfo(id, subEleNum, subEleUnitCost, subEleCost, type);
                    try {
                        subElementInfoList.add(JSONUtils.toString(subElementInfo));
                    } catch (IOException e) {
                        // A serialization failure stops the whole batch as a business exception.
                        throw new KDBizException(e, new ErrorCode("", ""));
                    }
                }
                map.put("subElementInfoList", subElementInfoList);
            }
            retValue.add(map);
        }
        return retValue;
    }

    /**
     * Opens the scheduled-task list, filtered to the jobs dispatched from this page. With no
     * stored ids, it shows a message instead.
     */
    private void viewLog() {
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
        Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
        String[] accountType = (String[]) map.get(ACCOUNTTYPE);
        // The account-type column is hidden only when there is neither a bill status nor any
        // account type.
        if ((billStatus == null) && (accountType == null || accountType.length == 0)) {
            this.getView().setVisible(Boolean.FALSE, "calaccounttype");

        } else {
            this.getView().setVisible(Boolean.TRUE, "calaccounttype");
        }

        List<String> chosenAccountType = getChosenAccountType(new ArrayList<>(16));
        // The standard-cost columns are shown only when account type "D" is among the chosen
        // types.
        if (!chosenAccountType.contains("D")) {
            this.getView().setVisible(Boolean.FALSE, "unitstandardcost");
            this.getView().setVisible(Boolean.FALSE, "standardcost");
        } else {
            this.getView().setVisible(Boolean.TRUE, "unitstandardcost");
            this.getView().setVisible(Boolean.TRUE, "standardcost");
        }
    }

    /**
     * Returns every field key of cal_costrecord joined by commas. "entry.seq" is added last, so
     * there is no trailing comma.
     */
    private String getCostReorcdFields() {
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

    /**
     * Throws if no cost account is chosen. If the account records costs by element and the bill
     * status is "C", the sub-element filter must also be filled.
     */
    private void checkAcctIsNull() {
        DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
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

    /**
     * Splits the ids into sets of at most 100000 each, in iteration order. For example, 250000 ids
     * give sets of 100000, 100000 and 50000, and no ids give an empty list.
     */
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        List<Set<Long>> balIdsArray = new ArrayList<>(16);
        Set<Long> balIds = null;
        long index = 0;
        for (Long id : ids) {
            // A new set starts at index 0 and then at every 100000th id.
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
