/*
 * Maintains the per-org cost-accounting system control record, with one entry row per enabled cost
 * account. Each row holds that account's calculation policy, start period, current period and
 * enabled flag. A new form either loads the org's stored record or fills rows from the org's
 * enabled cost accounts. The sync operation later adds rows for newly enabled accounts and deletes
 * rows for accounts that are no longer enabled. Ending initialization runs per selected row:
 * distinctValidator checks unaudited initial bills, then doBizService runs conditionSix and
 * reconciliation, and initBalanceCheck1 with afterInitBalace1 marks the row enabled and saves.
 * Saving asks for ledger-level parameters (cal_accountparams) when any row's cost account has
 * none; confirmCallBack and closedCallBack finish that flow.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BalanceDistinctValidatorHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.formplugin.setting.accountparams.ShowAccountParamsModifyViewHelper;

/**
 * Description: 成本核算系统控制参数
 *
 * <br/>
 */

public class CalSystemCtrlEditUIPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Logs the built query filters and any failure converting the start period's begin date.
     */
    private static final Log logger = LogFactory.getLog(CalSystemCtrlEditUIPlugin.class);
    /**
     * Reuses the stored record when the org already has one, so the form edits it instead of
     * creating a second record for the same org. With no org set, getCalOrgID gives "0", so the
     * lookup filters on org id 0 and usually finds nothing, and the row fill also runs for org 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dbInfo = this.loadInfo();
        if (dbInfo == null) {
            String orgID = this.getCalOrgID();
            DynamicObjectCollection costAccountColl = this.getCostAccount(orgID);
            this.addEntrys(costAccountColl);
        } else {
            BillModel model = (BillModel) this.getModel();
            // The primary key is set before load so the model binds to the existing record's id.
            model.setPKValue(dbInfo.get("id"));
            model.load(dbInfo.get("id"));
        }
    }

    /**
     * Callers pass the result to Long.valueOf, so it must always be a numeric string; "0" stands
     * in when the header has no org.
     */
    private String getCalOrgID() {
        if (this.getModel().getDataEntity().getDynamicObject("org") != null) {
            return this.getModel().getDataEntity().getDynamicObject("org").getPkValue().toString();
        }
        return "0";
    }

    /**
     * Routes the startperiod F7 to beforeF7Select and the tbmain toolbar clicks to
     * beforeItemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit startperiod = (BasedataEdit) this.getControl("startperiod");
        startperiod.addBeforeF7SelectListener(this);
        // 收集注册对象
        addItemClickListeners("tbmain");
    }

    /**
     * Reads only the id of the org's cal_sysctrlentity record; queryOne gives null when the org
     * has none, which afterCreateNewData uses to choose between creating rows and loading.
     */
    private DynamicObject loadInfo(){
        String orgID = this.getCalOrgID();
        QFilter qs = new QFilter("org.id", "=", Long.valueOf(orgID));
        return QueryServiceHelper.queryOne("cal_sysctrlentity","id", new QFilter[]{qs});
    }

    /**
     * Only the init, uninit and save buttons are handled here; other item keys pass through
     * untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String key = e.getItemKey();
        if ("btninit".equals(key) || "btnuninit".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
            int[] indexs = entryGrid.getSelectRows();
            // The operations behind these buttons all act on the selected rows, so an empty
            // selection is stopped here with an error.
            if (indexs == null || indexs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择分录行。", "CalSystemCtrlEditUIPlugin_5", "fi-cal-formplugin", new Object[0]));
            }
        } else if ("bar_save".equals(key)) {
            // With no org on the header the permission check is skipped and the ledger-level
            // parameter check runs directly.
            Object org =  this.getModel().getValue("org");
            if(org != null){
                Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
                int hasPermissin = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                        orgId, "10","/KIUHEXROK3D", "cal_sysctrlentity","47156aff000000ac");
                // When checkPermission returns 0, this handler shows neither the success notice
                // nor the parameter prompt.
                if(hasPermissin ==0){
                    return;
                }
            }
            // An empty set means every row's cost account already has a cal_accountparams record.
            // Otherwise the confirm below carries callback id "bar_save", and confirmCallBack
            // reacts to it.
            Set<Object> notSetAccountParamsCostAccountIds = this.getNotSetAccountParamsCostAccountIds();
            if (notSetAccountParamsCostAccountIds.isEmpty()) {
                // 提示保存成功
                String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
                this.getView().showSuccessNotification(successMsg);
                return;
            }
            // 提示需要设置账簿级参数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_save", this);
            this.getView().showConfirm(ResManager.loadKDString("需要设置账簿级参数，是否现在设置？", "CalSystemCtrlEditUIPlugin_68", "fi-cal-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }


    /**
     * Rows already enabled keep their start period locked. isenabled is read through toString, so
     * each row must hold a value there.
     */
    @Override
    public void afterBindData(EventObject e) {
        int rowCount = this.getModel().getEntryRowCount("entry");
        for(int i = 0;i < rowCount;i++)
        {
            // 如果已经启用 则禁用核算期间
            Object isenabled =  this.getModel().getValue("isenabled",i);
            if(Boolean.parseBoolean(isenabled.toString()))
            {
                this.getView().setEnable(Boolean.FALSE,i,new String[]{"startperiod"});
            }
        }
        // The org can be chosen only on a new record; on other statuses its enabled state is left
        // to the form.
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(Boolean.TRUE, new String[]{"org"}); //新增时组织可编辑
        }
    }
    /**
     * Only startperiod changes get extra handling; everything else goes to the base plugin.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("startperiod".equals(key)) {
            this.startPeriodChanged(e);
        }
    }

    /**
     * Examines only the first entry of the change set. The first value picked, where the old value
     * is null, is never checked. The row is refused when the balance table has any row for this
     * org and cost account.
     */
    private void startPeriodChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldObject=(DynamicObject)changeSet[0].getOldValue();
        // 原启用期间为空时不做校验
        if(oldObject==null) {
            return;
        }
        DynamicObject entryEntity = changeSet[0].getDataEntity();
        DynamicObject costaccount = entryEntity.getDynamicObject("costaccount");
        Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        // balance
        QFilter balanceStockFilter = new QFilter("calorg", "=", orgId);
        balanceStockFilter.and("costaccount", "=", costaccount.getPkValue());
        // Rows with a nonzero period are treated as movement data, and period 0 as initial data,
        // matching the two error messages.
        balanceStockFilter.and("period", "!=", 0);
        // The balance entity depends on the active balance model: cal_bal for the new one,
        // cal_balance for the old one.
        String balanceEntity = CalBalanceModelHelper.isNewBalance()? "cal_bal":"cal_balance";
        DynamicObjectCollection calBalanceCol = QueryServiceHelper.query(balanceEntity, "id", balanceStockFilter.toArray());
        if (calBalanceCol.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("该成本账簿在核算余额表存在收发数据，无法修改启用期间。", "CalSystemCtrlEditUIPlugin_12", "fi-cal-formplugin", new Object[0]));
        }
        // balance init
        QFilter balanceInitFilter = new QFilter("calorg", "=", orgId);
        balanceInitFilter.and("costaccount", "=", costaccount.getPkValue());
        balanceInitFilter.and("period", "=", 0);
        DynamicObjectCollection calBalanceInitCol = QueryServiceHelper.query(balanceEntity, "id", balanceInitFilter.toArray());
        if (calBalanceInitCol.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("该成本账簿在核算余额表存在初始化数据，请先删除再修改启用期间。", "CalSystemCtrlEditUIPlugin_13", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Dispatches on the operate key. synaccount syncs rows, edituiinit ends initialization, and
     * edituiuninit reverses it. For save, a successful result's own message is turned off; the
     * success notice comes from beforeItemClick, confirmCallBack or closedCallBack instead.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // 在新事务中执行，异常时回滚
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if ("synaccount".equals(key)) {
                    this.sysAccount();
                } else if ("edituiinit".equals(key)) {
                    this.distinctValidator();
                    this.doBizService();
                } else if ("edituiuninit".equals(key)) {
                    this.initBalanceCheck(false);
                    this.afterInitBalace(false);
                } else if ("save".equals(key)) {
                    if (e.getOperationResult().isSuccess()) {
                        // 阻止提示保存成功消息
                        e.getOperationResult().setShowMessage(false);
                    }
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Collects the selected rows that have a cost account and a start period and are not yet
     * enabled, mapping account id to start period id. A duplicated account keeps the last row's
     * period. The outer loop runs once: the inner loop fills the maps and the method returns at
     * the end of the first pass.
     */
    private void distinctValidator() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        if (indexs == null || indexs.length == 0) {
            return;
        }

        int indexLen = indexs.length;
        Set<Long> costAccountIds = new HashSet(indexLen);
        Map<Long,Long> costAcc2Period = new HashMap(indexLen);

        int i = 0;
        int len = indexs.length;

        while(true) {
            while(i < len) {
                int rowIndex = indexs[i];
                DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
                Boolean isenabled = (Boolean)this.getModel().getValue("isenabled", rowIndex);
                DynamicObject period = (DynamicObject)this.getModel().getValue("startperiod", rowIndex);
                if (costaccount != null && !isenabled && period != null) {
                    Long costaccountid = costaccount.getLong("id");
                    costAccountIds.add(costaccountid);
                    costAcc2Period.put(costaccountid, period.getLong("id"));
                }

                ++i;
            }
            // 检查启用期间内未审核的初始核算单
            QFilter statusFilter = new QFilter("billstatus", "=","B");
            statusFilter.or(new QFilter("billstatus","=","A"));
            // Starts from an always-false condition and ORs one pair per account. For example,
            // {101→5, 102→7} becomes 1<>1 OR (costaccount=101 AND period=5) OR (costaccount=102
            // AND period=7). With no qualifying rows the condition stays false and the query
            // returns nothing.
            QFilter cosAccPeriodFilter = QFilter.of("1 <> 1");
            for(Map.Entry<Long,Long> entry : costAcc2Period.entrySet()){
                QFilter filter1 = new QFilter("costaccount","=",entry.getKey());
                filter1.and(new QFilter("period","=",entry.getValue()));
                cosAccPeriodFilter.or(filter1);
            }
            DynamicObjectCollection initCalColl = QueryServiceHelper.query("cal_initbill",
                    "id,costaccount.name,period", new QFilter[]{statusFilter,cosAccPeriodFilter});
            // A set keeps each ledger name once even when it has several blocking bills. The names
            // are joined with commas, and the trailing comma is cut off by the substring below.
            Set<String> verifyFailAcc = new HashSet<>(8);
            for(DynamicObject initCal:initCalColl){
                verifyFailAcc.add(initCal.getString("costaccount.name"));
            }
            if(!verifyFailAcc.isEmpty()){

                //存在未审核状态的初始核算单
                StringBuilder sb = new StringBuilder();
                for(String costAccName:verifyFailAcc){
                    sb.append(costAccName).append(",");
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                String costAcc = sb.toString();
                String errorMsg = String.format(ResManager.loadKDString("核算组织:%1$s下的成本账簿%2$s在启用期间内还存在未审核状态的初始核算单，不允许结束初始化。",
                        "CalSystemCtrlEditUIPlugin_66","fi-cal-formplugin",new Object[0]), org.getString("name"),costAcc.substring(0,costAcc.length() - 1 ));
                throw new KDBizException(errorMsg);
            }
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            //新余额模型不做维度去重校验
            if (!costAccountIds.isEmpty() && !isNewBalance) {
                BalanceDistinctValidatorHelper helper = new BalanceDistinctValidatorHelper(costAccountIds);
                helper.mergeDuplicateDimensions();
                helper.distinctValidator();
            }
            return;
        }
    }


    /**
     * Handles each selected row in order and throws on the first failing row. A row needs a start
     * period and a cal_accountparams record. endinitcheck "B" skips reconciliation. Otherwise the
     * reconciliation service decides whether the row ends now, waits on a confirm (A), opens the
     * result form (C), or is left as is for any other value. conditionSix runs first on both
     * paths.
     */
    private void doBizService() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Long orgid = org.getLong("id");
        int[] indexs = entryGrid.getSelectRows();
        if (indexs != null && indexs.length != 0) {
            for(int i = 0; i < indexs.length; ++i) {
                int rowIndex = indexs[i];
                DynamicObject period = (DynamicObject)this.getModel().getValue("startperiod", rowIndex);
                DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
                // Each selected row is expected to carry a cost account here; only the period is
                // checked for null.
                Long costaccountid = costaccount.getLong("id");
                if (period == null) {
                    String msg = ResManager.loadKDString("核算组织“%1$s”下的成本账簿“%2$s”未维护启用期间信息。" , "CalSystemCtrlEditUIPlugin_67"
                            , "fi-cal-formplugin", new Object[0]);
                    throw new KDBizException(String.format(msg,org.getString("name"),costaccount.getString("name")));
                }
                Long periodid = period.getLong("id");
                ReconciliationParam param = new ReconciliationParam();
                param.setPeriodId(periodid);
                param.setAppNumber("cal");
                param.setBizBookId(costaccountid);
                param.setOrgId(orgid);
                param.setInit(true);
                QFilter filter = new QFilter("costaccount", "=", costaccountid);
                // Only the two check settings are read: endinitcheck selects the reconciliation
                // handling and endcalinvcheck is passed to conditionSix.
                DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparams", "endinitcheck,endcalinvcheck", new QFilter[]{filter});
                if(dy == null) {
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("请先在“初始化>初始化配置>账簿级参数”界面，配置成本账簿“{0}”的对应参数。", "CalSystemCtrlEditUIPlugin_14", "fi-cal-formplugin", new Object[0]), costaccount.getString("name"));
                    throw new KDBizException(errorMsg);
                }

                // With "B" the row is ended without calling the reconciliation service.
                if (dy.getString("endinitcheck").equals("B")) {
                    this.conditionSix(costaccountid, orgid, dy.getString("endcalinvcheck"),costaccount.getString("name"),period);
                    this.initBalanceCheck1(true, rowIndex);
                    // afterInitBalace1 saves after each ended row. Rows that take the confirm
                    // path are ended and saved in the callback instead.
                    this.afterInitBalace1(true, rowIndex);
                } else {
                    this.conditionSix(costaccountid, orgid, dy.getString("endcalinvcheck"),costaccount.getString("name"),period);
                    String code = "";
                    String openParam = "";

                    try {
                        // The service reports an unbalanced result by throwing a KDBizException
                        // with error code "2". Its first argument is the payload for the result
                        // form. With no exception, code stays empty and the row is ended below.
                        // Other exceptions propagate and roll back the transaction.
                        DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{SerializationUtils.toJsonString(param)});
                    } catch (KDBizException e) {
                        if (e.getArgs().length > 0) {
                            openParam = e.getArgs()[0].toString();
                        }
                        ErrorCode ec = e.getErrorCode();
                        code = ec.getCode();
                        if (!"2".equals(code)) {
                            throw e;
                        }
                    }

                    // Code "2" is the only exception kept from the service; any other code was
                    // rethrown above.
                    if ("2".equals(code)) {
                        String endinitcheck = dy.getString("endinitcheck");
                        if (endinitcheck.equals("A")) {
                            String loadKDString = ResManager.loadKDString("存在对账不平的数据，请确认是否还要结束初始化？", "CalSystemCtrlEditUIPlugin_0", "fi-cal-formplugin", new Object[0]);
                            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
                            JSONObject json = new JSONObject();
                            // Keys the service payload by row index, for example {"3": payload}
                            // for row 3. This lets confirmCallBack find both the row to end and
                            // the payload to show.
                            json.put(String.valueOf(rowIndex),openParam);
                            this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener,null, SerializationUtils.toJsonString(json));
                        } else if (endinitcheck.equals("C")) {
                            // With "C" the unbalanced result is only displayed; the row stays not
                            // enabled.
                            FormShowParameter parame = new FormShowParameter();
                            parame.setFormId("frm_reconciliation_rst_fst");
                            parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            parame.setCustomParam("model", openParam);
                            this.getView().showForm(parame);
                        }
                    } else {
                        this.initBalanceCheck1(true, rowIndex);
                        this.afterInitBalace1(true, rowIndex);
                    }
                }
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("请选择分录行。", "CalSystemCtrlEditUIPlugin_5", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Has two independent parts. The first handles the reconciliation confirm ("callbackId"): No
     * opens the result form with the stored payload, and Yes ends and saves that row. The second
     * handles the save prompt ("bar_save"): Yes opens the batch-add view, and Cancel shows the
     * save success notice.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if(e.getCallBackId().equals("callbackId")) {
            MessageBoxResult result = e.getResult();
            String customVaule = e.getCustomVaule();
            // The custom value is the one-entry JSON built in doBizService; the loop below keeps
            // its single key.
            Map<String,String> map = SerializationUtils.fromJsonString(customVaule, Map.class);

            Set<String> keySet = map.keySet();
            String index = "";
            for (String string : keySet) {
                index = string;
            }
            if(MessageBoxResult.No.equals(result)) {
                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("frm_reconciliation_rst_fst");
                parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parame.setCustomParam("model", map.get(index));
                this.getView().showForm(parame);
            } else if (MessageBoxResult.Yes.equals(result)) {
                // Turns the key back into the row index; for example, "3" ends row 3 through the
                // same pair of calls doBizService uses.
                this.initBalanceCheck1(true, Integer.parseInt(index));
                this.afterInitBalace1(true, Integer.parseInt(index));
            }
        }


        // Runs for every callback id, but each branch acts only on "bar_save".
        String value = e.getResultValue();
        // 弹框选择确定的回调事件
        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            if ("bar_save".equals(key)) {
                this.showBatchAddParamsView();
            }
        } else if (MessageBoxResult.Cancel.name().equals(value)) {
            String key = e.getCallBackId();
            if ("bar_save".equals(key)) {
                // 提示保存成功
                String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
                this.getView().showSuccessNotification(successMsg);
            }
        }
    }

    /**
     * Without permission to add ledger-level parameters, the save is still reported as successful,
     * together with an error about the missing permission. Otherwise the view opens in "batchadd"
     * mode for the missing accounts, with this plugin passed along.
     */
    private void showBatchAddParamsView() {
        // 判断当前用户是否有“账簿级参数”的“新增”的权限
        boolean hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "/KIUHEXROK3D", "cal_accountparams", "47156aff000000ac");
        if (!hasPermission) {
            // 提示保存成功
            String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
            this.getView().showSuccessNotification(successMsg);
            // 无“账簿级参数”的“新增”权限。
            String failMsg = ResManager.loadKDString("无“账簿级参数”的“新增”权限。", "CalSystemCtrlEditUIPlugin_69", "fi-cal-formplugin", new Object[0]);
            this.getView().showErrorNotification(failMsg);
            return;
        }
        Set<Object> notSetAccountParamsCostAccountIds = this.getNotSetAccountParamsCostAccountIds();
        StringBuilder builder = new StringBuilder();
        // Joins the ids with a trailing comma; for example, ids 11 and 12 give "11,12,".
        for (Object id : notSetAccountParamsCostAccountIds) {
            builder.append(id);
            builder.append(",");
        }
        String caption = ResManager.loadKDString("新增", "CalAccountParamsListPlugin_1", "fi-cal-formplugin", new Object[0]);
        ShowAccountParamsModifyViewHelper.showModifyView("batchadd", caption, builder.toString(), this);
    }

    /**
     * Shows the save success notice for every close callback that reaches this plugin, without
     * checking the callback id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 提示保存成功
        String msg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
        this.getView().showSuccessNotification(msg);
    }

    /**
     * 获取没有设置账簿级参数的成本账簿id集合
     */
    private Set<Object> getNotSetAccountParamsCostAccountIds() {
        // Collects the row cost accounts' primary keys, with duplicates collapsed, then removes
        // every account found in cal_accountparams. For example, rows 101, 102 and 103 with a
        // record only for 102 leave {101, 103}.
        Set<Object> costAccountIds = new HashSet<>(16);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject costAccount = entry.getDynamicObject("costaccount");
            if (costAccount != null) {
                costAccountIds.add(costAccount.getPkValue());
            }
        }
        DynamicObjectCollection col = QueryServiceHelper.query("cal_accountparams", "costaccount",
                new QFilter("costaccount", "in", costAccountIds).toArray());
        for (DynamicObject dynamicObject : col) {
            costAccountIds.remove(dynamicObject.get("costaccount"));
        }
        return costAccountIds;
    }

    /**
     * Used with false for reversing initialization. It re-enables startperiod on each selected
     * row, clears the current period, then saves the whole record. A failed save throws, so
     * afterDoOperation rolls back.
     */
    private void afterInitBalace(boolean isInit) {
        boolean isEnable = !isInit;
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();

        for (int i = 0; i < indexs.length; i++) {
            int rowIndex = indexs[i];
            this.getView().setEnable(isEnable ,rowIndex, new String[]{"startperiod"});
            if (isInit) {
                this.getModel().setValue("currentperiod", this.getModel().getValue("startperiod", rowIndex),rowIndex);	//设置当前期间
                this.getView().updateView("currentperiod",rowIndex);	//更新当前期间
            } else {
                this.getModel().setValue("currentperiod", null,rowIndex);	//清空当前期间
                this.getView().updateView("currentperiod",rowIndex);	//更新当前期间
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_sysctrlentity",
                new DynamicObject[]{this.getModel().getDataEntity()}, OperateOption.create());
        result.setShowMessage(false);//反初始化成功不提示
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * 结束初始化后不能再修改启用期间
     * @param isInit
     * @param rowIndex
     */
    private void afterInitBalace1(boolean isInit, int rowIndex) {
        // isEnable is false whenever isInit is true, which locks the start period. The current
        // period is copied from the start period without looking at isInit. After the save, the
        // FIFO begin-data calculation runs for this row's cost account with an empty set.
        boolean isEnable = !isInit;
        this.getView().setEnable(isEnable ,rowIndex, new String[]{"startperiod"});
        this.getModel().setValue("currentperiod", this.getModel().getValue("startperiod", rowIndex),rowIndex);	//设置当前期间
        this.getView().updateView("currentperiod",rowIndex);	//更新当前期间

        // 每个选中行处理完后即保存
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_sysctrlentity",
                new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
        result.setShowMessage(false);
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
        new FIFOPeriodDataCalculate(costAccount.getLong("id"), new HashSet(1)).calBeginData4EndInit();
    }

    /**
     * Validates the selected rows one by one and flips each row's isenabled to isInit. An unsaved
     * record (id 0) is refused first. When reversing, a row must be enabled and its current period
     * must be null or match the start period by number.
     */
    private void initBalanceCheck(boolean isInit) {
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            throw new KDBizException(ResManager.loadKDString("请先保存记录", "CalSystemCtrlEditUIPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
            int[] indexs = entryGrid.getSelectRows();
            if (indexs != null && indexs.length != 0) {
                for(int i = 0; i < indexs.length; ++i) {
                    int rowIndex = indexs[i];
                    boolean isenabled = this.getModel().getEntryRowEntity("entry", rowIndex).getBoolean("isenabled");
                    String content = null;
                    // Messages count rows from 1, so index 0 is reported as row 1.
                    int row = rowIndex + 1;
                    if (isInit && isenabled) {
                        content = String.format(ResManager.loadKDString("第%1$s行记录已经启用，不允许结束初始化。", "CalSystemCtrlEditUIPlugin_34", "fi-cal-formplugin", new Object[0]), row);
                        throw new KDBizException(content);
                    }

                    if (!isInit && !isenabled) {
                        content = String.format(ResManager.loadKDString("第%1$s行记录未启用，不允许反结束初始化。", "CalSystemCtrlEditUIPlugin_31", "fi-cal-formplugin", new Object[0]), row);
                        throw new KDBizException(content);
                    }

                    DynamicObject startperiod;
                    DynamicObject currentperiod;
                    if (isInit) {
                        startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                        if (startperiod == null) {
                            content = String.format(ResManager.loadKDString("第%1$s行记录启用期间为空，不允许结束初始化。", "CalSystemCtrlEditUIPlugin_32", "fi-cal-formplugin", new Object[0]), row);
                            throw new KDBizException(content);
                        }
                    } else if (!isInit) {
                        startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                        currentperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("currentperiod");
                        // Only the period numbers are compared; a current period whose number
                        // differs from the start period's blocks reversal.
                        if (currentperiod != null && !startperiod.getString("number").equals(currentperiod.getString("number"))) {
                            content = String.format(ResManager.loadKDString("第%1$s行记录当前期间不是启用期间，不允许反结束初始化。", "CalSystemCtrlEditUIPlugin_33", "fi-cal-formplugin", new Object[0]), row);
                            throw new KDBizException(content);
                        }
                    }
                    this.getModel().setValue("isenabled", isInit, rowIndex);
                }
            }
        }
    }

    /**
     * The single-row form of initBalanceCheck, called with true from doBizService and the Yes
     * confirm. It refuses an unsaved record, an already enabled row and a null start period, then
     * sets isenabled.
     */
    private void initBalanceCheck1(boolean isInit, int rowIndex) {
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            throw new KDBizException(ResManager.loadKDString("请先保存记录", "CalSystemCtrlEditUIPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else {
            boolean isenabled = this.getModel().getEntryRowEntity("entry", rowIndex).getBoolean("isenabled");
            String content = null;
            int row = rowIndex + 1;
            if (isInit && isenabled) {
                content = String.format(ResManager.loadKDString("第%1$s行记录已经启用，不允许结束初始化。", "CalSystemCtrlEditUIPlugin_34", "fi-cal-formplugin", new Object[0]), row);
                throw new KDBizException(content);
            }

            if (!isInit && !isenabled) {
                content = String.format(ResManager.loadKDString("第%1$s行记录未启用，不允许反结束初始化。", "CalSystemCtrlEditUIPlugin_31", "fi-cal-formplugin", new Object[0]), row);
                throw new KDBizException(content);
            }

            DynamicObject startperiod;
            DynamicObject currentperiod;
            if (isInit) {
                startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                if (startperiod == null) {
                    content = String.format(ResManager.loadKDString("第%1$s行记录启用期间为空，不允许结束初始化。", "CalSystemCtrlEditUIPlugin_32", "fi-cal-formplugin", new Object[0]), row);
                    throw new KDBizException(content);
                }
            } else if (!isInit) {
                startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                currentperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("currentperiod");
                if (currentperiod != null && !startperiod.getString("number").equals(currentperiod.getString("number"))) {
                    content = String.format(ResManager.loadKDString("第%1$s行记录当前期间不是启用期间，不允许反结束初始化。", "CalSystemCtrlEditUIPlugin_33", "fi-cal-formplugin", new Object[0]), row);
                    throw new KDBizException(content);
                }
            }

            this.getModel().setValue("isenabled", isInit, rowIndex);

        }
    }

    /**
     * Aligns the entry rows with the org's enabled cost accounts. For example, with enabled
     * {1,2,3} and stored rows for accounts [1,4,2], index 1 (account 4) is deleted and a row for
     * account 3 is appended with its policy. Nothing happens when the record has no stored
     * version. The synaccount button is disabled afterwards.
     */
    private void sysAccount() {
        String orgID = this.getCalOrgID();
        DynamicObjectCollection coll = this.getCostAccount(orgID);
        Map<String, String> accountMap = new HashMap(16);
        Set<String> accountSet = new HashSet(16);
        int i = 0;
        int rowIndex;

        for(int i1 = 0; i1 < coll.size(); ++i1) {
            DynamicObject info = (DynamicObject)coll.get(i1);
            // Keeps each account's calculation policy id so appended rows get it as well.
            accountMap.put(info.get("id").toString(), info.get("calpolicy.id").toString());
            accountSet.add(info.get("id").toString());
        }

        Object infoID = this.getModel().getDataEntity().getPkValue();
        DynamicObject Info = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "id,entry.costaccount,entry.startperiod,entry.currentperiod", new QFilter[]{new QFilter("id", "=", infoID)});
        if (Info == null) {
            return;
        } else {
            List<Object> removeList = new ArrayList();
            DynamicObjectCollection entrys = Info.getDynamicObjectCollection("entry");

            int[] delIndxe;
            Iterator<String> iterator;
            for(i = 0; i < entrys.size(); ++i) {
                DynamicObject entry = (DynamicObject)entrys.get(i);
                if (entry.get("costaccount") == null) {
                    removeList.add(i);
                } else if (entry.get("costaccount.id") == null) {
                    removeList.add(i);
                } else {
                    Object accountID = entry.get("costaccount.id").toString();
                    if (!accountSet.contains(accountID.toString())) {
                        removeList.add(i);
                    } else {
                        // Removing matched accounts leaves accountSet holding only the accounts
                        // that still need a new row.
                        accountSet.remove(accountID);
                    }
                }
            }

            delIndxe = new int[removeList.size()];

            for(i = 0; i < delIndxe.length; ++i) {
                delIndxe[i] = (Integer)removeList.get(i);
            }

            // The indexes come from the stored record's entries and are deleted from the model's
            // entry, so both must list rows in the same order.
            this.getModel().deleteEntryRows("entry", delIndxe);
            iterator = accountSet.iterator();

            while(iterator.hasNext()) {
                String id = iterator.next();
                rowIndex = this.getModel().createNewEntryRow("entry");
                this.getModel().setValue("costaccount", id, rowIndex);
                this.getModel().setValue("calpolicy", accountMap.get(id), rowIndex);
            }

            this.getView().setEnable(Boolean.FALSE, new String[]{"synaccount"});
        }
    }

    /**
     * Creates all rows in one batch and fills each with an account id and its policy id; an empty
     * collection adds nothing.
     */
    private void addEntrys(DynamicObjectCollection costAccountColl) {
        IDataModel model = this.getModel();

        int costAccountCount = costAccountColl.size();
        if (costAccountCount == 0) {
            return;
        }
        int[] entryRows = model.batchCreateNewEntryRow("entry", costAccountCount);
        for (int i = 0; i < costAccountCount; i++) {
            DynamicObject costAccountInfo = (DynamicObject)costAccountColl.get(i);
            model.setValue("costaccount", costAccountInfo.get("id"), entryRows[i]);
            model.setValue("calpolicy", costAccountInfo.get("calpolicy.id"), entryRows[i]);
        }

    }

    /**
     * Returns only the org's cost accounts whose enable flag is "1", reading the id and policy id.
     */
    private DynamicObjectCollection getCostAccount(String orgID) {
        QFilter qs = new QFilter("calorg.id", "=", Long.valueOf(orgID));
        qs.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.id", new QFilter[]{qs});
    }

    /**
     * For a row's startperiod F7, limits the list to periods of the period type on that row's
     * calculation policy. With no policy, no filter is added.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        int rowIndex = event.getRow();
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("startperiod".equals(sourceID)) {
            DynamicObject calpolicy = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("calpolicy");
            if (calpolicy == null) {
                return;
            }

            Object periodTypeID = calpolicy.get("periodtype.id");
            QFilter qf = new QFilter("periodtype", "=", periodTypeID);
            showParameter.getListFilterParameter().setFilter(qf);
        }

    }

    /**
     * 校验库存与核算的期初数量是否一致，不一致且参数要求校验时报错。
     * @param costAccountId
     * @param orgId
     * @param endcalinvcheck
     */
    private void conditionSix(Long costAccountId, Long orgId, String endcalinvcheck, String costAccountName, DynamicObject startPeriodDynamic) {
        // Compares inventory and cost opening quantities per org and material. periodNumber comes
        // from the period's year and number, for example 2024 and 3 give 202403. beginDateNumber
        // comes from the begin date's year and month; Calendar months start at 0, hence the +1.
        // Inventory rows carry calqty 0 and cost rows carry invqty 0, so summing calqty - invqty
        // gives the difference. For example, cost 8 against stock 10 gives -2. Rows with a nonzero
        // result fail only when endcalinvcheck is "C".
        boolean isNewPeriodInvBal = (boolean) DispatchServiceHelper
                .invokeBizService("scmc", "im", "InvBalanceService", "isNewPeriodBal",new Object[0]);
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        int beginDateNumber =0;
        int periodNumber = 0;
        if (startPeriodDynamic != null) {
            Long startPeriodId = startPeriodDynamic.getLong("id");
            DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period",
                    "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
            periodNumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
            Date beginDate = period.getDate("begindate");
            Calendar instance = Calendar.getInstance();
            try {
                if (beginDate != null) {
                    instance.setTime(beginDate);
                    int year = instance.get(Calendar.YEAR);
                    int month = instance.get(Calendar.MONTH) + 1;
                    beginDateNumber = year * 100 + month;
                }
            } catch (Exception e) {
                logger.info("库存核算对账日期转换异常:{}", e);
            }
        }
        // A null org list becomes empty, and the owners come from the cost account.
        List<Long> invOrgIds = OrgHelper.getStorageOrgUnitByCalOrg(orgId);
        invOrgIds = invOrgIds == null ? new ArrayList<>(0):invOrgIds;
        List<Long> ownerIds = Arrays.asList(AccountingSysHelper.getOwners(costAccountId));
        // union imBalance,calBalance
        List<OrmInput> allBillIOs = new ArrayList<>();
        OrmInput invBgnQtyDataSet = getInvBgnQtyDataSet(invOrgIds, periodNumber, isNewPeriodInvBal,ownerIds,beginDateNumber);
        allBillIOs.add(invBgnQtyDataSet);

        // Under the old model the cost side joins the same multi-input dataset. The new model's
        // cost rows need their own grouping, so they are unioned afterwards.
        if (!isNewBalance) {
            OrmInput calBalDataSet = getCalBalDataSet(invOrgIds, costAccountId, periodNumber, isNewBalance,ownerIds);
            allBillIOs.add(calBalDataSet);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
        // Both sides define these columns partly from literal zeros, so the types are set the same
        // before the union and the sum.
        unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
        unionDataSet.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
        unionDataSet.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
        if(isNewBalance){
            DataSet newCalBgnDs = getNewCalBgnDs(invOrgIds,costAccountId,periodNumber,ownerIds);
            newCalBgnDs.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
            newCalBgnDs.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
            newCalBgnDs.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
            unionDataSet = unionDataSet.union(newCalBgnDs);
        }

        // group by
        DataSet ediffqty = unionDataSet.groupBy(new String[]{"org", "material"}).sum("calqty - invqty", "ediffqty").finish()
                .filter("ediffqty <> 0");

        // verfication
        if (!ediffqty.isEmpty() && !StringUtils.isEmpty(endcalinvcheck) && "C".equals(endcalinvcheck)) {
            String errorMsg = MessageFormat.format(ResManager.loadKDString("账簿“{0}”库存与核算的期初数量不一致，请查看库存与核算对数报表。",
                    "CalSystemCtrlEditUIPlugin_72","fi-cal-formplugin",new Object[0]), costAccountName);
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * Picks cal_bal rows that span the start period: period before it and endperiod at or after
     * it. For example, period 202401 with endperiod 202412 qualifies for 202403. It groups by the
     * balance dimensions plus unit and storage org, keeping the largest baseqty_bal. The result is
     * shaped as org, material, invqty 0, calqty and costaccount for the union.
     */
    protected DataSet getNewCalBgnDs(List<Long> invOrgIds,Long costAccount,int periodNumber,List<Long> ownerIds){
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and(new QFilter("owner","in",ownerIds));
        QFilter periodf = new QFilter("period", "<", periodNumber);
        periodf.and(new QFilter("endperiod", ">=", periodNumber));
        filter.and(periodf);
        filter.and(new QFilter("costaccount","=",costAccount));

        String dimStr = CalBalanceModelHelper.getDimFields(false);
        String selects = dimStr + ",material.number,baseqty_bal,baseunit";
        logger.info("核算余额表查询条件:{}", filter);
        DataSet calBalDs = QueryServiceHelper.queryDataSet(this.getClass().getName()+"getCalBgnDs", "cal_bal", selects, new QFilter[] { filter }, null);
        List<String> groupDims = new ArrayList<>(Arrays.asList(dimStr.split(",")));
        groupDims.add("baseunit");
        groupDims.add("storageorgunit");
        String selectFields = "storageorgunit as org, material,0 as invqty,baseqty_bal as calqty,costaccount";
        calBalDs = calBalDs.groupBy(groupDims.toArray(new String[]{})).max("baseqty_bal").finish().select(selectFields);
        return calBalDs;
    }
    /**
     * Description: 根据条件获取库存余额数据集。
     *
     * @param invOrgIds    库存组织
     * @param periodNumber 期间
     * @param isNewPeriodBal 是否为新月结余额表
     * @return <br/>
     */
    protected OrmInput getInvBgnQtyDataSet(List<Long> invOrgIds, int periodNumber,boolean isNewPeriodBal,List<Long> ownerIds, int beginDateNumber) {
        // query field
        String selectFields =  getInvBalanceSelector(isNewPeriodBal);

        // Uses beginDateNumber rather than periodNumber for the period window. It keeps owners of
        // type bos_org and, on the old table only, balance type "2".
        QFilter filter = new QFilter("org", "in", invOrgIds);
        filter.and(new QFilter("ownertype", "=", "bos_org"));
        filter.and(new QFilter("owner","in",ownerIds));
        QFilter periodf = new QFilter("period", "<", beginDateNumber);
        periodf.and(new QFilter("endperiod", ">=", beginDateNumber));
        filter.and(periodf);
        if(!isNewPeriodBal) {
            // 账存，存货余额表
            filter.and(new QFilter("balancetype", "=", "2"));
        }
        String entityName = "im_invbalance";
        if(isNewPeriodBal){
            entityName = "im_cal_periodbalance";
        }
        logger.info("库存余额查询条件:{}", filter);
        OrmInput billIO = new OrmInput(this.getClass().getName() + "getInvBalanceDataSet", entityName, selectFields, new QFilter[] { filter });
        return billIO;
    }

    /**
     * Zero calqty and costaccount columns give inventory rows the same layout as the cost-side
     * rows.
     */
    private String getInvBalanceSelector(boolean isNewPeriodBal) {
        StringBuilder sb = new StringBuilder();
        sb.append("org,");
        sb.append("material,");
        if(isNewPeriodBal){
            sb.append("baseqty_bal as invqty, 0 as calqty, 0L as costaccount");
        }else {
            sb.append("endbaseqty as invqty, 0 as calqty, 0L as costaccount");
        }

        return sb.toString();
    }

    /**
     * Description: 获取余额表数据集。
     *
     * @param invOrgIds 库存组织
     * @param costAccount 成本账簿id
     * @param periodNumber 期间
     * @return <br/>
     */
    protected OrmInput getCalBalDataSet(List<Long> invOrgIds, Long costAccount, int periodNumber, boolean isNewCalBal,List<Long> ownerIds) {
        // Called only when the old balance model is active, so it reads cal_balance with
        // periodendqty. The row meta sets both quantity columns to BigDecimal so this input
        // matches the inventory input in the combined dataset.
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and("costaccount","=",costAccount);
        filter.and(new QFilter("owner","in",ownerIds));
        filter.and("period", "<", periodNumber);
        filter.and("endperiod", ">=", periodNumber);
        String curField = "storageorgunit as org, material,0 as invqty ";
        String balTableName;
        if (isNewCalBal) {
            balTableName = "cal_bal";
            curField += ",baseqty_bal as calqty,costaccount";
        } else {
            balTableName = "cal_balance";
            curField += ",periodendqty as calqty,costaccount";
        }
        RowMeta rowMeta = ORM.create().createRowMeta(balTableName,curField);
        rowMeta.getField("invqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("calqty").setDataType(DataType.BigDecimalType);
        logger.info("核算余额表查询条件:{}", filter);
        OrmInput billIO = new OrmInput(this.getClass().getName(), balTableName, curField, new QFilter[] { filter } ,rowMeta);
        return billIO;
    }


}
