/*
 * Generates cost adjustment bills for selected period-end balance rows, saves and audits them in a
 * new transaction, and sends the requesting user a message with the result. execute takes its
 * inputs from the scheduler's parameter map (serialized bills and balance ids) or, when the map is
 * null, from the fields set by the web constructor. It locks on calc org plus cost account,
 * assigns fresh ids through createAndCollectId, then saves and audits through insertCostAdjustBill
 * and doAuditOperation, which fills a map of failed entries. If any entry fails, the first
 * transaction is rolled back and a second transaction saves and audits only the surviving entries.
 * sumType is set in execute and read in doAuditOperation.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/***
 * 期末余额表-出单服务实现
 */
public class ExceExportBillTask extends AbstractTask {

    /**
     * Read only from the parameter map, so it stays null on the web path and doAuditOperation then
     * never adds the balance quantity and amount check.
     */
    private String sumType;
    /**
     * execute appends the calc org id and the cost account id with no separator, e.g. org 100 and
     * account 200 give "fi-cal-excebalancesumlist100200", so runs for the same pair exclude each
     * other.
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceExportBillTask.class);
    /**
     * The three web fields are read only when execute gets a null parameter map.
     */
    private Set<Object> balanceIds;
    private Collection<DynamicObject> costadjusts_web;
    private ExceCostQueryFilterParam param_web;

    /**
     * Used for scheduled runs, where execute must get a non-null map because the web fields stay
     * null.
     */
    public ExceExportBillTask(){
    }

    /***
     * web端执行出单操作传入参数
     * @param balanceIds 期末余额表ID
     * @param costAdjusts 成本调整单
     * @param param 查询条件
     */
    public ExceExportBillTask(Set<Object> balanceIds,
                              Collection<DynamicObject> costAdjusts,
                              ExceCostQueryFilterParam param){
        // Kept by reference: execute adds these same bill objects to its working list, so
        // createAndCollectId overwrites the ids on the caller's objects.
        this.costadjusts_web = costAdjusts;
        this.param_web = param;
        this.balanceIds = balanceIds;
    }

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Start time for the elapsed-time log lines written after each pass.
        long starttime = TimeServiceHelper.now().getTime();
        long userId;
        long calorgId;
        long costaccountId;
        // A missing key is parsed as "0"; a value that is not numeric throws NumberFormatException
        // before the lock is taken.
        if(paramMap != null){
            this.sumType = (String) paramMap.get("sumType");
            Object userIdValue = paramMap.get("userId");
            String userIdStr = userIdValue == null ? "0" : userIdValue.toString();
            userId = Long.parseLong(userIdStr);
            Object calorgIdValue = paramMap.get("calorgId");
            String calorgIdStr = calorgIdValue == null ? "0" : calorgIdValue.toString();
            calorgId = Long.parseLong(calorgIdStr);
            Object costaccountIdValue = paramMap.get("costaccountId");
            String costaccountIdStr = costaccountIdValue == null ? "0" : costaccountIdValue.toString();
            costaccountId = Long.parseLong(costaccountIdStr);
        }else{
            userId = this.param_web.getUserId();
            calorgId = this.param_web.getCalOrgId();
            costaccountId = this.param_web.getCostAccountId();
        }
        //返回消息封装
        MessageInfo msgInfo = new MessageInfo();
        // The message goes to one user only, the one who started the run.
        List<Long> userList = new ArrayList<>();
        userList.add(userId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3",
                "fi-cal-formplugin", new Object[]{}));
        //默认消息内容为出单全部成功
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name",
                new QFilter("id","=",costaccountId).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿“%1$s”出单全部成功。", "ExceExportBillTask_0",
                "fi-cal-formplugin",new Object[]{}),costAccount.getString("name"));
        msgInfo.setContent(content);
        String shortErrorShow = "";
        String key = DLOCK_KEY + calorgId + costaccountId;
        // tryLock does not wait, so a second run for the same org and account fails at once with
        // the busy message; try-with-resources releases the lock on every exit.
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-exportbill")) {
            boolean isLockSuccess = lock.tryLock();
            if(!isLockSuccess){
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试。",
                        "ExceExportBillTask_4", "fi-cal-formplugin", new Object[]{}));
            }
            //定义待生成成本调整单的集合
            List<DynamicObject> costAdjustBillList = new ArrayList<>(16);
            // Decides both the entity the bills are rebuilt as and the detail entry name passed to
            // mapsToDycs.
            boolean costElementByCostAccount = false;
            //为新余额表时，按成本账簿参数判断是否按照成本要素出单
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            // Only the new balance model reads the per-account parameter; with the old model bills
            // are always built as cal_costadjustbill.
            if(isNewBalance){
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costaccountId);
            }
            String costAdjTable;
            String[] entryDetailFields;
            if(costElementByCostAccount){
                costAdjTable = "cal_costadjust_subentity";
                entryDetailFields = new String[]{"subentryentity"};
            }else{
                costAdjTable = "cal_costadjustbill";
                entryDetailFields = new String[]{"entryentity"};
            }
            // All field names of the chosen entity, which mapsToDycs uses to rebuild bills from
            // the plain field maps.
            Set<String> costAdjustHeadField =
                    new HashSet<>(EntityMetadataCache.getDataEntityType(costAdjTable).getAllFields().keySet());
            List<Object> balanceids;
            if(paramMap != null){
                //定时任务调用：从参数中反序列化成本调整单及期末余额表ID
                List<Map<String,Object>> billFieldValueMaps = SerializationUtils.fromJsonString(
                        (String) paramMap.get("costAdjustBillList"), List.class);
                Object[] costAdjustBills = DynamicObjectUtils.mapsToDycs(billFieldValueMaps,
                        costAdjTable, costAdjustHeadField, entryDetailFields);
                for(Object costAdjustBill : costAdjustBills){
                    costAdjustBillList.add((DynamicObject)costAdjustBill);
                }
                // Unchecked cast; the list is passed as is to the audit option, so its elements
                // must serialize to JSON.
                balanceids = (List<Object>)paramMap.get("balanceids");
            }else{
                if(this.costadjusts_web != null && !this.costadjusts_web.isEmpty()){
                    costAdjustBillList.addAll(this.costadjusts_web);
                }
                // A null id set becomes an empty list, which fails the check below.
                balanceids = (this.balanceIds == null) ? new ArrayList<>() : new ArrayList<>(this.balanceIds);
            }
            // Setting shortErrorShow before throwing makes the outer KDBizException handler show
            // this short text instead of a stack trace.
            if(balanceids.size() == 0 || costAdjustBillList.size() == 0){
                shortErrorShow = ResManager.loadKDString("出单失败，选中数据未生成成本调整单。", "ExceExportBillTask_5",
                        "fi-cal-formplugin",new Object[]{});
                throw new KDBizException(shortErrorShow);
            }
            //进行出单操作
            //封装分录的出单结果，key：成本调整单主键，value：对应的分录主键
            Map<Long,Set<Long>> adjustIdAndEntryId = new HashMap<>(32);
            Map<Long,Set<Long>> adjustEntryIdAndDetailId = new HashMap<>(32);
            //封装失败分录结果
            Map<Long,Set<Long>> adjustIdAndEntryIdFail = new HashMap<>(32);
            //封装整单失败的单据ID
            List<Long> totalFail = new ArrayList<>(16);
            //是否需要第二次生成，默认不需要
            boolean needRestart = false;
            //收集错误信息
            StringBuilder messageBuilder = new StringBuilder();
            // requiresNew isolates the first pass. If any entry fails, markRollback undoes the
            // whole pass, including entries that audited successfully, so the second pass starts
            // from nothing saved.
            try(TXHandle tx = TX.requiresNew()){
                try{
                    //生成成本调整单及分录ID，并收集单据与分录的对应关系
                    createAndCollectId(costAdjustBillList,adjustIdAndEntryId,
                            adjustEntryIdAndDetailId,costElementByCostAccount);
                    //第一次执行保存和审核
                    String paceOneErrMsg = insertCostAdjustBill(balanceids,costAdjustBillList,adjustIdAndEntryIdFail);
                    if(!StringUtils.isEmpty(paceOneErrMsg)){
                        //如果存在未审核成功的错误信息，则添加到错误信息
                        messageBuilder.append(paceOneErrMsg);
                    }
                    // Failed ids are subtracted from each bill's entry set. Example: bill 1 has
                    // {11,12,13} and fails {12}, leaving {11,13}; bill 2 has {21} and fails {21},
                    // leaving nothing, so bill 2 goes to totalFail.
                    if(!adjustIdAndEntryIdFail.isEmpty()){
                        for(Map.Entry<Long,Set<Long>> entry : adjustIdAndEntryId.entrySet()){
                            Long costAdjustId = entry.getKey();
                            Set<Long> total = entry.getValue();
                            Set<Long> fails = adjustIdAndEntryIdFail.get(costAdjustId);
                            if(fails != null){
                                total.removeAll(fails);
                            }
                            if(total.isEmpty()){
                                totalFail.add(costAdjustId);
                            }
                        }
                        //只要出现过出单失败，就需要进行回退操作
                        needRestart = true;
                        tx.markRollback();
                    }
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                }catch(Exception e2){
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e2);
                    logger.info("ExceExportBillTask first period : " +  exceptionStackTraceMessage);
                    tx.markRollback();
                    throw new KDBizException(exceptionStackTraceMessage);
                }catch (Throwable e2){
                    String message = e2.getMessage();
                    logger.info("ExceExportBillTask first period : " +  message);
                    tx.markRollback();
                    throw new KDBizException(message);
                }
            }
            //移除全部分录出单失败的单据
            for(Long costAdjustId : totalFail){
                adjustIdAndEntryId.remove(costAdjustId);
            }
            // The second pass runs only after a rollback and only if at least one bill still has a
            // passing entry.
            if(needRestart && !adjustIdAndEntryId.isEmpty()){
                try(TXHandle tx1 = TX.requiresNew()){
                    try{
                        //存在失败的结果，第一次出单已回退，仅对合法分录进行第二次出单
                        Set<Long> legalKeys = adjustIdAndEntryId.keySet();
                        List<DynamicObject> legalCostAdjust = new ArrayList<>();
                        // Cleared so this map holds only the second pass's failures.
                        adjustIdAndEntryIdFail.clear();
                        // These are the same objects as in the first pass, still holding their
                        // generated ids, so the id lookup matches. Removing entries changes the
                        // objects themselves. A bill saved with no entries never got a key and is
                        // skipped here.
                        for(DynamicObject dynamicObject : costAdjustBillList){
                            long id = dynamicObject.getLong("id");
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                            if(legalKeys.contains(id)){
                                //进行对应分录筛选
                                Set<Long> legalEntryIds = adjustIdAndEntryId.get(id);
                                Iterator<DynamicObject> iterator = entrys.iterator();
                                while(iterator.hasNext()){
                                    DynamicObject curEntry = iterator.next();
                                    long curEntryId = curEntry.getLong("id");
                                    if(!legalEntryIds.contains(curEntryId)){
                                        //不是合法的成本调整单分录，移除
                                        iterator.remove();
                                    }
                                }
                                legalCostAdjust.add(dynamicObject);
                            }
                        }
                        // A non-empty audit message in this pass rolls the second transaction back
                        // too. Its text is not added to messageBuilder, so the user message still
                        // reports only first-pass errors.
                        String legalMsg = null;
                        if(!legalCostAdjust.isEmpty()){
                            //执行出单操作
                            legalMsg = insertCostAdjustBill(balanceids,legalCostAdjust,adjustIdAndEntryIdFail);
                        }
                        if(!StringUtils.isEmpty(legalMsg)){
                            //如果存在审核失败的信息，说明存在问题,回退事务，信息封装不变
                            tx1.markRollback();
                        }
                        logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                    }catch(Exception e3){
                        String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e3);
                        logger.info("ExceExportBillTask second period : " +  exceptionStackTraceMessage);
                        tx1.markRollback();
                        throw new KDBizException(exceptionStackTraceMessage);
                    }catch (Throwable e3){
                        String message = e3.getMessage();
                        logger.info("ExceExportBillTask second period : " +  message);
                        tx1.markRollback();
                        throw new KDBizException(message);
                    }
                }
            }
            // Set whenever the first pass had failures, even if the second pass committed the
            // remaining entries; with no collected text the placeholder becomes an empty string.
            if(needRestart){
                String msg = String.format(ResManager.loadKDString("出单失败：成本调整单审核失败%1$s", "ExceExportBillTask_8",
                        "fi-cal-formplugin", new Object[]{}), (messageBuilder.length() == 0
                                ? "" : messageBuilder.toString()));
                String errMsg = msg;
                msgInfo.setContent(errMsg);
            }
        }catch (KDBizException e){
            logger.error("ExceExportBillTask error : ", e);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            if(!StringUtils.isEmpty(shortErrorShow)){
                msgInfo.setContent(shortErrorShow);
            }else{
                msgInfo.setContent(exceptionStackTraceMessage);
            }
            throw new KDBizException(exceptionStackTraceMessage);
        }catch (Exception e) {
            logger.error("ExceExportBillTask error : ", e);
            logger.info("ExceExportBillTask error param: {}", paramMap);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            msgInfo.setContent(exceptionStackTraceMessage);
            throw e;
        }catch (Throwable e) {
            logger.error("ExceExportBillTask error : ", e);
            logger.info("ExceExportBillTask error param: {}", paramMap);
            String message = e.getMessage();
            msgInfo.setContent(message);
            throw e;
        }finally {
            // Runs on every exit from the lock block, whether it succeeded or threw.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /***
     * 生成新数据ID以及收集待审核的成本调整单与分录的关系（集合）
     * @param costAdjustBillList 待生成的成本调整单（集合）
     * @param idAndEntryId 综合分录结果集
     * @param adjustEntryIdAndDetailId 按照成本要素分类的分录结果集
     * @param costElementByCostAccount 是否按照成本要素出单
     */
    private void createAndCollectId(Collection<DynamicObject> costAdjustBillList,
                                    Map<Long,Set<Long>> idAndEntryId,
                                    Map<Long,Set<Long>> adjustEntryIdAndDetailId,
                                    boolean costElementByCostAccount){
        //将成本调整单ID和对应的分录ID放入集合
        IDGenerator idCreator = new IDGenerator("cal_costadjustbill");
        // Bill ids always come from the cal_costadjustbill generator and entry ids from the
        // subentity generator, whichever entity the bills were built as.
        IDGenerator entryIdCreator = new IDGenerator("cal_costadjust_subentity");
        // Created only in cost-element mode; the null check inside the loop relies on the same
        // flag.
        IDGenerator detailIdCreator = null;
        if(costElementByCostAccount){
            //按照成本要素出单,创建明细ID
            detailIdCreator = new IDGenerator("cal_costadjust_detail");
        }
        for(DynamicObject costAdjust : costAdjustBillList){
            // Any id the bill already carried is replaced, so each run saves new records; these
            // ids become the keys used by execute and the targets of the audit.
            costAdjust.set("id",idCreator.getId());
            Long id = costAdjust.getLong("id");
            DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
            for(DynamicObject costAdjustEntry : entrys){
                //设置分录行ID
                costAdjustEntry.set("id", entryIdCreator.getId());
                Long entryId = costAdjustEntry.getLong("id");
                // A bill with no entries never gets a key here, so execute cannot match it against
                // failures and drops it from the second pass.
                if(!idAndEntryId.containsKey(id)){
                    Set<Long> entryIds = new HashSet<>();
                    entryIds.add(entryId);
                    idAndEntryId.put(id,entryIds);
                }else{
                    Set<Long> entryIds = idAndEntryId.get(id);
                    entryIds.add(entryId);
                }
                // In cost-element mode each detail line also gets a new id and is recorded under
                // its entry id in adjustEntryIdAndDetailId.
                if(costElementByCostAccount){
                    //按照成本要素出单，同时，要对成本要素分录进行处理
                    DynamicObjectCollection subentryentity = costAdjustEntry.getDynamicObjectCollection("subentryentity");
                    for(DynamicObject subentry : subentryentity){
                        if(detailIdCreator != null){
                            subentry.set("id",detailIdCreator.getId());
                        }
                        long detailid = subentry.getLong("id");
                        adjustEntryIdAndDetailId.putIfAbsent(entryId, new HashSet<>());
                        Set<Long> details = adjustEntryIdAndDetailId.get(entryId);
                        details.add(detailid);
                    }
                }
            }
        }
    }

    /***
     * 进行成本调整单的保存和审核操作
     * @param balanceids 期末余额表ID集合
     * @param costAdjustBillList 待保存的成本调整单集合
     * @param failCostAdjustEntryIds 收集审核失败的分录ID
     * @return 审核失败信息
     */
    private String insertCostAdjustBill(List<Object> balanceids, Collection<DynamicObject> costAdjustBillList,
                                        Map<Long,Set<Long>> failCostAdjustEntryIds){
        //进行保存操作，随后审核
        DynamicObject[] array = costAdjustBillList.toArray(new DynamicObject[costAdjustBillList.size()]);
        // Saving first lets the audit, which receives only ids, load the bills.
        SaveServiceHelper.save(array);
        Set<Long> ids = new HashSet<>(costAdjustBillList.size());
        for(DynamicObject info : costAdjustBillList){
            ids.add(info.getLong("id"));
        }
        // The returned text is empty when the audit succeeded; failed entries reach the caller
        // through the map it passed in.
        return doAuditOperation(ids,failCostAdjustEntryIds,balanceids);
    }

    /***
     * 执行保存后的成本调整单审核操作，如果存在分录审核失败，则将失败的分录收集到集合中
     * @param ids 审核的成本调整单ID
     * @param failCostAdjustEntryIds 收集失败的分录结果的集合
     * @param balanceids 待审核的成本调整单对应的期末余额表ID
     * @return 审核失败信息，审核成功时为空串
     */
    private String doAuditOperation(Set<Long> ids,
                                    Map<Long,Set<Long>> failCostAdjustEntryIds,List<Object> balanceids){
        // The same option object carries inputs to the audit and brings its output variables back
        // to the code below.
        OperateOption op = OperateOption.create();
        //审核时同时处理期末余额表中的成本调整标识
        op.setVariableValue("cal_balance_costadjust", "true");
        // Serialized as a JSON array of the balance ids.
        op.setVariableValue("cal_balance_costadjust_ids", JSONObject.toJSONString(balanceids));
        //按划分依据汇总时开启余额数量金额方向校验
        if(SumTypeEnum.HUAFENYIJU.getValue().equals(this.sumType)){
            op.setVariableValue("checkBalQtyAmtDc", "true");
        }
        op.setVariableValue("ishasright", "true");
        // The audit always targets cal_costadjust_subentity, whichever entity the bills were built
        // as.
        OperationResult result = OperationServiceHelper.executeOperate("audit",
                "cal_costadjust_subentity", ids.toArray(), op);
        String recallMessage = "";
        // A successful audit can still report failed entries under errorcostadjentryidmap. Here
        // recallMessage stays empty, but a non-empty map still makes execute roll back.
        if(result.isSuccess() && op.getVariables() != null){
            //如果同时存在成功和错误信息，则需要获取对应的失败分录集合
            Map<String,String> r = op.getVariables();
            Map<String,List<Long>> errorCostAdjEntryidMap =
                    SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
            if(errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()){
                for(Map.Entry<String,List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()){
                    //考虑ID为空的情况
                    long key = errEntry.getKey() == null
                            ? 0L : Long.parseLong(errEntry.getKey());
                    Set<Long> value = new HashSet<>(16);
                    value.addAll(errEntry.getValue());
                    // put replaces any set already stored for the same bill.
                    failCostAdjustEntryIds.put(key,value);
                }
            }
        }else{
            //审核失败
            recallMessage = result.getMessage();
            Map<String,String> r = op.getVariables();
            // With no failure map returned, every entry of every audited bill counts as failed, so
            // the saved entries are queried back inside the current transaction.
            if(r == null || r.isEmpty() ||  r.get("errorcostadjentryidmap") == null){
                //未返回失败分录，全部分录视为出单失败
                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                if(allErrorOrValidateInfo != null){
                    //遍历所有的错误信息
                    StringBuilder sb = new StringBuilder();
                    // Messages are joined with commas, and an empty message still gets its comma,
                    // e.g. "a", "", "b" gives "a,,b".
                    for(int i = 0; i < allErrorOrValidateInfo.size(); i++){
                        IOperateInfo iOperateInfo = allErrorOrValidateInfo.get(i);
                        String errMsg = iOperateInfo.getMessage();
                        if(!StringUtils.isEmpty(errMsg)){
                            sb.append(errMsg);
                        }
                        if(i < allErrorOrValidateInfo.size() - 1){
                            sb.append(",");
                        }
                    }
                    if(sb.length() > 0){
                        // The joined details are added after a space.
                        recallMessage += " " + sb;
                    }
                }
                QFilter idF = new QFilter("id","in",ids);
                DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costadjust_subentity","id," +
                                "entryentity.id as entryid", idF.toArray(),null);
                // The query returns one row per entry, and the rows are grouped into entry-id sets
                // per bill.
                for(Row costAdjust : adjDs){
                    long id = costAdjust.getLong("id");
                    Long entryId = costAdjust.getLong("entryid");
                    if(!failCostAdjustEntryIds.containsKey(id)){
                        Set<Long> entryIds = new HashSet<>();
                        entryIds.add(entryId);
                        failCostAdjustEntryIds.put(id,entryIds);
                    }else{
                        Set<Long> entryIds = failCostAdjustEntryIds.get(id);
                        entryIds.add(entryId);
                    }
                }
            }else{
                //按返回的失败分录收集
                Map<String,List<Long>> errorCostAdjEntryidMap =
                        SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
                if(errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()){
                    for(Map.Entry<String,List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()){
                        //考虑ID为空的情况
                        long key = errEntry.getKey() == null
                                ? 0L : Long.parseLong(errEntry.getKey());
                        Set<Long> value = new HashSet<>(16);
                        value.addAll(errEntry.getValue());
                        failCostAdjustEntryIds.put(key,value);
                    }
                }
            }
        }
        // An empty string means success. Otherwise it holds the operation message, plus the joined
        // validation details when no failure map came back.
        return recallMessage;
    }

}
