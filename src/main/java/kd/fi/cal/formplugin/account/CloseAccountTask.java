/*
 * Scheduled task that rebuilds close-account parameters from the job's plain map data and runs
 * them through CloseAccountHelper. The job map carries "closeParams", a list of maps with dates as
 * yyyy-MM-dd strings and ids as strings or numbers, and "locks", a list of distributed lock keys.
 * execute converts the parameters, runs the close, and in a finally block force-unlocks every
 * non-empty key, so the locks are released whether the close succeeds or throws. While converting,
 * getCloseAccountParams also loads the owner org records in one query and attaches each record to
 * the parameters that carry its id.
 */
package kd.fi.cal.formplugin.account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CloseAccountParam;

public class CloseAccountTask extends AbstractTask {
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        // The lock keys are not taken here; this task only releases them once its work is over.
        List<String> lockList = (List<String>) map.get("locks");
        List params = (List) map.get("closeParams");
        try {
            List<CloseAccountParam> paramList = getCloseAccountParams(params);
            new CloseAccountHelper(ctx, paramList.toArray(new CloseAccountParam[0])).close();
        } finally {
            // Runs even when parsing or closing throws, so a failed run does not leave owners
            // locked; empty keys are skipped.
            for (String lock : lockList) {
                if (StringUtils.isNotEmpty(lock)) {
                    DLock.forceUnlock(new String[] { lock });
                }
            }
        }
    }
    /**
     * Turns each loosely typed map into a CloseAccountParam, converting string dates, string or
     * numeric ids and string-keyed check item maps into their typed forms.
     */
    private static  List<CloseAccountParam> getCloseAccountParams(List params){
        // The formatter is created per call, so it is never shared between threads; a day-only
        // string parses to midnight of that day in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<CloseAccountParam> paramList = new ArrayList<>(params.size());
        Set<Long> ownerIds = new HashSet<>(params.size());
        for (Object obj : params) {
            Map<String,Object> mapJson=(Map<String,Object>) obj;
            Date closeDate=null;
            Date lastCloseDate =null;
            // Either date may be absent and then stays null; a malformed date raises
            // ParseException, which is rethrown as KDException carrying only its message.
            try {
                if(mapJson.get("closeDate")!=null){
                    closeDate =sdf.parse((String) mapJson.get("closeDate"));
                }
                if(mapJson.get("lastCloseDate")!=null){
                    lastCloseDate =sdf.parse((String) mapJson.get("lastCloseDate"));
                }
            }catch (Exception e){
                throw new KDException(e.getMessage());
            }
            // These Boolean wrappers are null when the key is absent and are passed to the param
            // unchanged.
            Boolean updateSaveBill = (Boolean) mapJson.get("updateSaveBill");
            Boolean updateSubmitBill = (Boolean) mapJson.get("updateSubmitBill");
            Boolean isCheckStatus = (Boolean) mapJson.get("isCheckStatus");
            // toString then parseLong accepts an id delivered either as an integer number or as
            // its string, e.g. 123 or "123" both give 123.
            Long ownerid= Long.parseLong(mapJson.get("ownerid").toString());
            Long querySchemeId= Long.parseLong(mapJson.get("querySchemeId").toString());
            Map checkItems= (Map) mapJson.get("checkItems");
            // Inner keys arrive as strings because JSON object keys are strings; they are parsed
            // to Long, e.g. {"a": {"101": "x"}} becomes {"a": {101: "x"}}.
            Map<String,Map<Long,String>> checkItemFinal=new HashMap<>(checkItems.size());
            if(!checkItems.isEmpty()){
                for(Object entryObj : checkItems.entrySet()){
                    Map.Entry enry=(Map.Entry)entryObj;
                    String key=(String)enry.getKey();
                    Map<String,String> jsonMap=(Map<String,String>) enry.getValue();
                    Map<Long, String> item = new HashMap<>(jsonMap.size());
                    for(Map.Entry<String, String> mapEntry : jsonMap.entrySet()){
                        item.put(Long.parseLong(mapEntry.getKey()), mapEntry.getValue());
                    }
                    checkItemFinal.put(key,item);
                }
            }

            CloseAccountParam param =new CloseAccountParam();
           //属性设置
            param.setIsCheckStatus(isCheckStatus);
            param.setCloseDate(closeDate);
            param.setLastCloseDate(lastCloseDate);
            param.setUpdateSaveBill(updateSaveBill);
            param.setUpdateSubmitBill(updateSubmitBill);
            param.setOwnerId(ownerid);
            param.setQuerySchemeId(querySchemeId);
            param.setCheckItems(checkItemFinal);
            paramList.add(param);
            // The set removes duplicate owner ids so the query below loads each owner once.
            ownerIds.add(ownerid);
        }
        // db  ownerDys 里包含了所有的Owner
        DynamicObject[] ownerDys = BusinessDataServiceHelper.load("bos_org", "id,name,number,masterid,simplename",
              new QFilter[] { new QFilter("id", "in", ownerIds) });
        // Every loaded org is matched against every param, so several params for the same owner
        // all receive the same object, and a param whose owner was not loaded is left without one.
        for (int i = 0; i < ownerDys.length; i++) {
            for(CloseAccountParam closeParma : paramList){
                DynamicObject ownerDy=ownerDys[i];
                if(closeParma.getOwnerid()==ownerDy.getLong("id")){
                    closeParma.setOwner(ownerDy);
                }
            }
        }

        return paramList;
    }
    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }


}
