/*
 * Runs the period-end close form for cost accounts. It fills an entry grid with cost accounts and
 * each one's current period, filtered by the user's permitted and chosen accounting organizations,
 * and fills a second grid with check items. Toolbar clicks become close, reopen, refresh, log and
 * check-toggle actions. Closing runs permission, inventory-date and period checks, then for each
 * account takes a distributed lock, optionally calls a reconciliation service and hands the row to
 * SettleAccountTaskDispatcher. Several steps stop at a Yes/No confirmation and confirmCallBack
 * resumes by callback id, so one close can span several requests, while onProgress derives the bar
 * from two page-cache keys.
 */
package kd.fi.cal.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.business.account.SettleAccountTaskDispatcher;
import kd.fi.cal.business.balance.parquet.BalDataCloseAccountHandler;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.base.ResourceManagerWrapper;
import kd.fi.cal.formplugin.queryscheme.QuerySchemeHolder;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 期末结账
 */
public class SettleAccountPlugin extends SchemeSettingPlugin implements ProgresssListener, BeforeF7SelectListener {

    /** 结账进度条页面标识 */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /** 结账进度缓存标识 */
    public static final String CACHEKEY_PROGRESS = "progress";
    /** 结账开始进度缓存标识 */
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";

    /** 核算组织 */
    public static final String MULCALORG = "mulcalorg";
    /** 成本账簿 */
    public static final String MULCOSTACCOUNT = "mulcostaccount";

    /** 查询 */
    public static final String QUERY = "query";

    /**
     * Becomes true once any row has been handed to SettleAccountTaskDispatcher during a close, and
     * doBizService reads it to decide whether to show the submitted tip. Every assignment in this
     * class ORs the new result into the current value, so here it only moves from false to true.
     */
    private boolean hasSuccess = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addItemClickListeners("itemsbar");
        // The progress bar reports through onProgress, which reads its number and state from the
        // page cache rather than from any field.
        ProgressBar progressBar = getView().getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
        // Both multi-select pickers route to beforeF7Select, which narrows their lists before they
        // open.
        addF7Listener(this, MULCALORG);
        addF7Listener(this, MULCOSTACCOUNT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Check items are loaded as soon as new data is created, so the check grid is filled
        // before any scheme is added or selected.
        loadCheckItemList();
    }

    /**
     * Attaches the listener to each named basedata control; a name whose control is not found in
     * the view is skipped instead of failing.
     */
    private void addF7Listener(BeforeF7SelectListener listener, String... f7Names) {
        for (String f7Name : f7Names) {
            BasedataEdit f7Edit = getView().getControl(f7Name);
            if (null != f7Edit) {
                f7Edit.addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MULCOSTACCOUNT.equals(key)) {
            // Candidate cost accounts start from the enabled accounts allowed by getCalOrgQ, which
            // already combines the user's organization permission with the current organization
            // selection.
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] {getCalOrgQ()}, null);
            // The set is sized to the first query and reused below for the narrower result.
            Set<Long> costAccountIdSet = new HashSet<>(costAccounts.size());
            for (DynamicObject costAccount : costAccounts) {
                costAccountIdSet.add(costAccount.getLong("id"));
            }

            // 核算系统控制表
            QFilter sysCtrlQ = new QFilter("entry.costaccount", "in", costAccountIdSet);
            sysCtrlQ.and("entry.isenabled", "=", Boolean.TRUE);
            DynamicObjectCollection sysCtrlInfos = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", sysCtrlQ.toArray());


            // After clearing, the set holds only accounts that have an enabled entry in the system
            // control table, so the picker lists accounts passing both queries.
            costAccountIdSet.clear();
            for (DynamicObject info : sysCtrlInfos) {
                costAccountIdSet.add(info.getLong("entry.costaccount"));
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", costAccountIdSet));
        } else if (MULCALORG.equals(key)) {
            // A null list means the user has permission for every organization, and in that case
            // the organization picker is left unfiltered.
            List<Long> orgList = getAllPermOrgs();
            if (orgList != null) {
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing the organization selection clears the chosen cost accounts, so accounts from
        // organizations that are no longer selected cannot stay in the grid filter.
        if (MULCALORG.equals(e.getProperty().getName())) {
            getModel().setValue(MULCOSTACCOUNT, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String key = formOperate.getOperateKey();
        // Saving a scheme needs at least one selected grid row; with none the operation is
        // cancelled and a tip is shown.
        if ("savescheme".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectedRowIndexs = entryGrid.getSelectRows();
            if (selectedRowIndexs.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要结账的成本账簿。", "SettleAccountPlugin_21", "fi-cal-formplugin" , new Object[0]));
                event.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        // After the query operation the grid is rebuilt from the current organization and cost
        // account filters.
        if (QUERY.equals(key)) {
            loadGrid();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Dispatches on the clicked item key; unknown keys do nothing beyond the parent handling.
        if ("btn_settleaccount".equals(evt.getItemKey())) {
            settleAccount();
        } else if ("btn_unsettleaccount".equals(evt.getItemKey())) {
            unSettleAccount();
        } else if ("btn_refresh".equals(evt.getItemKey())) {
            // Refresh only rewrites periods of rows already shown, then reloads check items, which
            // resets each ischeck flag to the stored entryenable value.
            refresh();
            loadCheckItemList();
        } else if ("bar_querylog".equals(evt.getItemKey())) {
            queryLog();
        } else if ("openall".equals(evt.getItemKey())) {
            // openall and closeall set the ischeck flag of every check row to true or false.
            changeCheckEntryStatus(true);
        } else if ("closeall".equals(evt.getItemKey())) {
            changeCheckEntryStatus(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid is rebuilt, the progress bar hidden and the model marked unchanged, so the rows
        // written by loadGrid are not treated as user edits.
        loadGrid();
        getView().setVisible(false, new String[]{KEY_PROGRESSBAR});
        getView().getModel().setDataChanged(false);
    }

    /**
     * 进度条监听
     * @param e 进度事件
     */
    @Override
    public void onProgress(ProgressEvent e) {
        // An empty start key means no run has begun, so the bar shows zero with the not-started
        // text and the progress key is not read.
        String startProgress =  this.getPageCache().get(CACHEKEY_STARTPROPGRESS);

        if(StringUtils.isEmpty(startProgress)){
            e.setProgress(0);
            e.setText(ResManager.loadKDString( " 未开始 " , "SettleAccountPlugin_0", "fi-cal-formplugin" , new Object[0]));
            return;
        }
        // Progress defaults to 0 when the progress key is empty. A value of 100 or more switches
        // the text to the finished wording, and a start value of the text false switches it to the
        // cancelled wording; that check comes last, so cancelled wins over finished while the
        // numeric progress is still shown.
        int progress = 0;
        String text = ResManager.loadKDString( " 进行中 ..." , "SettleAccountPlugin_1" , "fi-cal-formplugin" , new Object[0]);
        String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
        if (!StringUtils.isEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        if (progress >= 100) {
            text = ResManager.loadKDString( " 完成 " , "SettleAccountPlugin_2" , "fi-cal-formplugin" , new Object[0]);
        }
        if (startProgress.equals("false")) {
            text = ResManager.loadKDString( "已取消执行 " , "SettleAccountPlugin_3" , "fi-cal-formplugin" , new Object[0]);
        }
        e.setProgress(progress);
        e.setText(text);
    }

    @Override
    protected void afterAddScheme() {
        // A newly added scheme resets check items to their stored defaults and rebuilds the grid.
        super.afterAddScheme();
        loadCheckItemList();
        loadGrid();
    }

    @Override
    protected void afterSelScheme() {
        // Selecting a scheme rewrites each row's current period and reloads check items while
        // keeping the ischeck choices already on screen.
        super.afterSelScheme();
        loadPeriod();
        setCheckItem();
    }

    /**
     * 结账
     */
    private void settleAccount() {
        // Close flow: selection, close permission per organization, an optional confirmation about
        // rewriting bill dates, checkPeriod, then doBizService. Each branch that shows a
        // confirmation returns here, and confirmCallBack continues the chain with the selection
        // read again from the grid.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        if (selectedRowIndexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SettleAccountPlugin_4" , "fi-cal-formplugin" , new Object[0]));
            return;
        }

        if (!doValidate(selectedRowIndexs, "4730fc9f000001ae", ResManager.loadKDString("无“期末结账”的“结账”权限，请联系管理员。", "SettleAccountPlugin_22" ,"fi-cal-formplugin" , new Object[0])))
                return;

        // 暂存、提交状态单据记账日期修改确认
        DynamicObject settAcctDyc = (DynamicObject) getModel().getDataEntity(true);
        // isUpdateInvDate is asked for status codes A and B. If either answers true and
        // isNeedCloseAccount also returns true, the user must confirm first, and the updateInvDate
        // callback resumes with checkPeriod and doBizService.
        Boolean isCheckSaveStatus = SettleAccountTaskDispatcher.isUpdateInvDate(settAcctDyc, "A");
        Boolean isCheckSubmitStatus = SettleAccountTaskDispatcher.isUpdateInvDate(settAcctDyc, "B");
        boolean isUpateInvBill = isCheckSaveStatus || isCheckSubmitStatus;
        if(isUpateInvBill && isNeedCloseAccount()){
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("updateInvDate", this);
            String loadKDString = ResManager.loadKDString("未校验库存未审核状态单据时，关账默认将暂存、提交状态的库存与核算单据记账日期修改为关账日期后一天，是否确认结账？", "CloseAccountPlugin_12",
                    "fi-cal-formplugin" , new Object[0]);
            this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
            return;
        }
        // checkPeriod returns false after showing its own confirmation, and the periodConfirm
        // callback then calls doBizService directly.
        if (!checkPeriod(selectedRowIndexs)) return;
        doBizService(selectedRowIndexs);
    }

    /**
     * Collects the distinct accounting organizations of the selected cost accounts and checks the
     * given permission item once per organization. The first organization with a result of zero or
     * less shows msg and fails the whole selection. Example: rows from organizations 10, 10 and 20
     * lead to two permission checks.
     */
    private boolean doValidate(int[] selectedRowIndexs, String flag, String msg) {
        Set<Long> set = new HashSet<>(32);
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            // 获取成本账簿的核算组织，用于权限检查
            DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount", selectedRowIndexs[i]);
            set.add(costaccount.getDynamicObject("calorg").getLong("id"));
        }

        // The current request's user id is parsed into a Long for the permission service.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (Long calorgid : set) {
            int result = getCalOrgPermission(calorgid, userId, flag);
            if (result <= 0) {
                getView().showErrorNotification(msg);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a dispatcher over the whole form data, restricted to the given row indexes and the
     * current query scheme id, and dispatches it. It always returns true, so callers that OR the
     * result into hasSuccess mark the close as submitted whenever this runs.
     */
    private boolean afterDoBizService(int[] selectedRowIndexs) {
        DynamicObject settleAcctDyc = (DynamicObject) getModel().getDataEntity(true);
        SettleAccountTaskDispatcher settleAccountTaskDispatcher = new SettleAccountTaskDispatcher(settleAcctDyc);
        settleAccountTaskDispatcher.setSelectedRowIndexs(selectedRowIndexs);
        Long querySchemeId = new QuerySchemeHolder(getView()).getCurSchemeId();
        settleAccountTaskDispatcher.setQuerySchemeId(querySchemeId);
        settleAccountTaskDispatcher.dispatch();
        return true;
    }








    /**
     * Closes the selected rows in order. For each cost account it takes a distributed lock, finds
     * the current period, prepares balance data and reads the account's endaccountcheck parameter.
     * Mode B dispatches at once, while other modes call the reconciliation service first. Any
     * exception, such as a lock already held or missing parameters, ends the loop and its message
     * is shown as a tip, and rows dispatched before it are not undone here.
     */
    private void doBizService(int[] selectedRowIndexs) {
        // Locks taken so far are kept here so the finally block can close them, including on the
        // early return for a missing period.
        List<DLock> lockList = new ArrayList<>(16);
        try {
            for (int i = 0; i < selectedRowIndexs.length; i++) {
                int rowIndex = selectedRowIndexs[i];
                DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount", rowIndex);

                // The lock id embeds the cost account id, so two users closing the same account
                // conflict while different accounts do not. The lock is added to the list before
                // tryLock, so it is closed even when acquisition fails.
                String lockId = "doBizService_SettleAccount" + costAccount.getLong("id");
                DLock lock = DLock.create(lockId, ResManager.loadKDString("结账锁", "SettleAccountPlugin_26" , "fi-cal-formplugin" , new Object[0]));
                lockList.add(lock);
                if (!lock.tryLock()) {
                    String msgStr = String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行结账，请稍候。", "SettleAccountPlugin_27" , "fi-cal-formplugin" , new Object[0]), costAccount.getString("name"));
                    throw new KDBizException(msgStr);
                }
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
                // A missing current period stops the remaining rows as well, not just this one;
                // the finally block still releases the locks already taken.
                if (period == null) {
                    getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("未找到成本账簿“{0}”的当前期间，请检查核算期间设置。", "SettleAccountPlugin_20" , "fi-cal-formplugin" , new Object[0]), costAccount.getString("name")));
                    return;
                }

                Long costaccountid = costAccount.getLong("id");
                Long periodid = period.getLong("id");
                Long calorgid = costAccount.getLong("calorg.id");
                // Reconciliation parameters use the cal application number with init off, keyed by
                // period, cost account and accounting organization.
                ReconciliationParam param = new ReconciliationParam();
                param.setPeriodId(periodid);
                param.setAppNumber("cal");
                param.setBizBookId(costaccountid);
                param.setOrgId(calorgid);

                param.setInit(false);

                // Period key for the balance handler: year times 100 plus period number, so period
                // 3 of year y becomes y*100+3 and keys sort by year first, then period.
                int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
                BalDataCloseAccountHandler.beforeCloseAccount(costaccountid, periodid, periodNum);
                QFilter filter = new QFilter("entry.costaccount", "=", costaccountid);
                DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparamssetting", "entry.endaccountcheck", new QFilter[]{filter});
                // An account with no row in the account-level parameter settings cannot be closed;
                // the exception is caught below and its message shown.
                if (dy == null) {
                    throw new KDBizException(ResManager.loadKDString(MessageFormat.format("请先在“初始化>初始化配置>账簿级参数”界面，配置成本账簿“{0}”的对应参数。", costAccount.getString("name")),"CalSystemCtrlEditUIPlugin_14","fi-cal-formplugin",new Object[0]));
                }
                // Mode B skips reconciliation and dispatches this row immediately.
                if (dy.getString("entry.endaccountcheck").equals("B")) {
                    hasSuccess = afterDoBizService(new int[]{rowIndex}) || hasSuccess;
                    continue;
                } else {
                    String endaccountcheck = dy.getString("entry.endaccountcheck");
                    String code = "";
                    String openParam = "";
                    // The service reports an outcome by throwing KDBizException: the error code
                    // gives the result and the first argument carries data for the reconciliation
                    // result form. When nothing is thrown, code stays empty and the row is
                    // dispatched below.
                    try {
                        DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{SerializationUtils.toJsonString(param)});
                    } catch (KDBizException e) {
                        if (e.getArgs().length > 0) {
                            openParam = e.getArgs()[0].toString();
                        }
                        ErrorCode ec = e.getErrorCode();
                        code = ec.getCode();
                    }
                    // Code 2 means reconciliation did not balance. Mode A asks the user and stores
                    // the row index as the JSON key with the form data as its value, so
                    // confirmCallBack can resume that single row. Mode C opens the result form and
                    // leaves the row undispatched. Under any other mode the row is neither
                    // dispatched nor reported.
                    if ("2".equals(code)) {
                        if (endaccountcheck.equals("A")) {
                            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
                            String loadKDString = ResManager.loadKDString("存在对账不平的数据，请确认是否要结账？", "SettleAccountPlugin_8", "fi-cal-formplugin", new Object[0]);
                            JSONObject json = new JSONObject();
                            json.put(String.valueOf(rowIndex), openParam);
                            this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, SerializationUtils.toJsonString(json));
                        } else if (endaccountcheck.equals("C")) {
                            FormShowParameter parame = new FormShowParameter();
                            parame.setFormId("frm_reconciliation_rst_fst");
                            parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            parame.setCustomParam("model", openParam);
                            this.getView().showForm(parame);

                        }
                    } else {
                        hasSuccess = afterDoBizService(new int[]{rowIndex}) || hasSuccess;
                    }
                }
            }

            // The tip stays for 5000 ms and is shown only while hasSuccess is true.
            if (hasSuccess) {
                getView().showTipNotification(ResManager.loadKDString("结账请求已提交处理，请查看日志或刷新界面。", "SettleAccountPlugin_7" , "fi-cal-formplugin" , new Object[0]), 5000);
            }
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString(e.getMessage(), "SettleAccountPlugin_25" , "fi-cal-formplugin" , new Object[0]));
        } finally {
            // Closing every collected lock, acquired or not, releases this run's hold on each
            // account.
            for (DLock lock : lockList) {
                if (lock != null) {
                    lock.close();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // callbackId carries the single-entry JSON map written in doBizService, so the loop ends
        // with the only key, the row index as text. No opens the reconciliation result form with
        // the stored data; Yes dispatches just that row.
        if (e.getCallBackId().equals("callbackId")) {
            String customVaule = e.getCustomVaule();
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(customVaule, Map.class);
            Set<String> keySet = map.keySet();
            String index = "";
            for (String key : keySet) {
                index = key;
            }
            if (MessageBoxResult.No.equals(result)) {
                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("frm_reconciliation_rst_fst");
                parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parame.setCustomParam("model", map.get(index));
                this.getView().showForm(parame);

            } else if (MessageBoxResult.Yes.equals(result)) {
                hasSuccess = afterDoBizService(new int[]{Integer.parseInt(index)}) || hasSuccess;
            }
        } else if ("updateInvDate".equals(e.getCallBackId())){
            // After the date-rewrite confirmation the selection is read again and passed through
            // checkPeriod, which may ask for a further confirmation.
            if (MessageBoxResult.Yes.equals(result)) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                int[] selectedRowIndexs = entryGrid.getSelectRows();
                if(checkPeriod(selectedRowIndexs)) {
                    doBizService(selectedRowIndexs);
                }
            }
        }else if("periodConfirm".equals(e.getCallBackId())) {
            // Yes on the period confirmation goes straight to doBizService, because checkPeriod
            // has already run for this selection.
            if (MessageBoxResult.Yes.equals(result)) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                int[] selectedRowIndexs = entryGrid.getSelectRows();
                doBizService(selectedRowIndexs);
            }
        }
    }

    /**
     * Reopen flow: selection, reopen permission per organization, then ValidateGLAccountPeriod,
     * whose message stops the action. The dispatcher gets setSettleAccout(false) and all selected
     * rows at once, with no lock or reconciliation step in this class.
     */
    private void unSettleAccount() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        if (selectedRowIndexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SettleAccountPlugin_4" , "fi-cal-formplugin" , new Object[0]));
            return;
        }

        if (!doValidate(selectedRowIndexs, "4730fc9f000010ae", ResManager.loadKDString("无“期末结账”的“反结账”权限，请联系管理员。", "SettleAccountPlugin_23" ,"fi-cal-formplugin" , new Object[0])))
            return;

        String msg = ValidateGLAccountPeriod(selectedRowIndexs);
        if (msg != null) {
            getView().showErrorNotification(msg);
            return;
        }

        DynamicObject settleAcctDyc = (DynamicObject) getModel().getDataEntity(true);
        SettleAccountTaskDispatcher settleAccountTaskDispatcher = new SettleAccountTaskDispatcher(settleAcctDyc);
        settleAccountTaskDispatcher.setSettleAccout(false);
        settleAccountTaskDispatcher.setSelectedRowIndexs(selectedRowIndexs);
        Long querySchemeId = new QuerySchemeHolder(getView()).getCurSchemeId();
        settleAccountTaskDispatcher.setQuerySchemeId(querySchemeId);
        settleAccountTaskDispatcher.dispatch();

        getView().showTipNotification(ResManager.loadKDString("反结账请求已提交处理，请查看日志或刷新界面。", "SettleAccountPlugin_11" ,"fi-cal-formplugin" , new Object[0]), 5000);

    }

    private void queryLog() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        if (selectedRowIndexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SettleAccountPlugin_4" , "fi-cal-formplugin" , new Object[0]));
            return;
        }


        // The log list opens in a new main tab, filtered to the selected cost accounts.
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("cal_settleaccountlog");
        listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Set<Object> costAccountIds = new HashSet<>(16);
        Map<String, String> calOrgIdNameMap = new HashMap<>(16);

        // Rows lacking a cost account or its organization are left out of both the id set and the
        // organization map.
        for (int selectedRowIndex : selectedRowIndexs) {
            DynamicObject costAccountDyc = (DynamicObject) getModel().getValue("costaccount", selectedRowIndex);
            if (costAccountDyc != null) {
                DynamicObject calOrgDyc = costAccountDyc.getDynamicObject("calorg");
                if (calOrgDyc != null) {
                    costAccountIds.add(costAccountDyc.getPkValue());
                    calOrgIdNameMap.put(calOrgDyc.getString("id"), calOrgDyc.getString("name"));
                }
            }
        }

        // The filter is passed as its string form, and the organization id-to-name map is passed
        // beside it as a second custom parameter.
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        listParameter.setCustomParam("filter", q.toString());
        listParameter.setCustomParam("calorg", calOrgIdNameMap);

        this.getView().showForm(listParameter);
    }

    private void refresh() {
        // Unlike loadGrid, this keeps the existing rows and only rewrites their period values.
        refreshPeriod();
        getView().setVisible(false, new String[]{KEY_PROGRESSBAR});
    }

    /**
     * Replaces all grid rows with enabled cost accounts matching getCalOrgQ and, when any are
     * chosen, the cost account selection, sorted by organization number. Each account takes its
     * current period from the system control entity. Accounts with no period or a period of 0 are
     * left out, and j counts only created rows so indexes stay contiguous. Example: three accounts
     * where the second has period 0 give rows 0 and 1.
     */
    private void loadGrid() {
        // 清空全部数据
        getModel().deleteEntryData("entryentity");
        QFilter q = getCalOrgQ();
        DynamicObjectCollection costAccountCollention = (DynamicObjectCollection) getModel().getValue(MULCOSTACCOUNT);
        if (costAccountCollention.size() > 0) {
            List<Long> filterAccountList = new ArrayList<>();
            for (DynamicObject costAccount : costAccountCollention) {
                // Multi-select values hold the selected base data under fbasedataid.
                filterAccountList.add(costAccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("id", "in", filterAccountList);
        }
        DynamicObjectCollection costAccounts =
                QueryServiceHelper.query("cal_bd_costaccount", "id,calorg.name,calorg.number,calsystem.name,calsystem.number,calpolicy.name,calpolicy.number",
                        new QFilter[] {q}, "calorg.number");

        if (costAccounts.size() > 0) {
            Set<Long> set = new HashSet<>();
            for (DynamicObject info : costAccounts) {
                set.add(info.getLong("id"));
            }
            Map<Long, Long> map = new HashMap<>();
            // Current periods for all found accounts come from one call, keyed by cost account id.
            DynamicObjectCollection sysCtrlColl = PeriodHelper.getSysCtrlEntity(set.toArray(new Long[0]), null);
            for (DynamicObject info : sysCtrlColl) {
                map.put(info.getLong("costaccount"), info.getLong("currentperiod"));
            }
            // 加载数据
            int j = 0;
            // Values are written between beginInit and endInit, and the entry view is refreshed
            // once afterwards.
            getModel().beginInit();
            for(int i = 0; i < costAccounts.size(); i ++){
                Long period = map.get(costAccounts.get(i).getLong("id"));
                if (period != null && period != 0) {
                    getModel().createNewEntryRow("entryentity");
                    getModel().setValue("costaccount", costAccounts.get(i).get("id"), j);
                    getModel().setValue("period", period, j);
                    j++;
                }
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * Maps each account on screen to its row index, fetches all current periods in one call and
     * writes them back. If an account appears on two rows only the later row is updated, and an
     * account missing from the control result gets a null period.
     */
    private void refreshPeriod() {
        DynamicObjectCollection entryDycs = getModel().getEntryEntity("entryentity");

        Set<Long> accountIds = new HashSet<>(entryDycs.size());
        Map<Long, Long> acctPeriodMap = new HashMap<>(16);
        Map<Long, Integer> acctIndexMap = new HashMap<>(16);

        for (int i = 0; i < entryDycs.size(); i++) {
            Object costAccount = getModel().getValue("costaccount", i);
            if (costAccount != null) {
                Long accountId = (Long) ((DynamicObject)costAccount).getPkValue();
                accountIds.add(accountId);
                acctIndexMap.put(accountId, i);
            }
        }
        DynamicObjectCollection sysPeriodDyc = PeriodHelper.getSysCtrlEntity(accountIds.toArray(new Long[0]), null);

        for (DynamicObject info : sysPeriodDyc) {
            acctPeriodMap.put(info.getLong("costaccount"), info.getLong("currentperiod"));
        }

        for (Map.Entry<Long, Integer> item : acctIndexMap.entrySet()) {
            Long periodId = acctPeriodMap.get(item.getKey());
            getModel().setValue("period", periodId, (int)item.getValue());
        }
    }

    /**
     * 获取用户具有“期末结账”权限的所有组织
     * @return 组织id列表
     */
    private List<Long> getAllPermOrgs() {
        // Returns null when the user has permission for every organization and the permitted
        // organization ids otherwise; callers read null as no organization restriction.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId ,appInnerId, "cal_settleaccount", "47150e89000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 财务组织.期末结账权限
     */
    private int getCalOrgPermission(Long orgId, Long userId, String flag) {
        // 核算组织相应菜单的权限检查
        int result = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "/KIUHEXROK3D", "cal_settleaccount", flag);

        return result;
    }

    /**
     * Builds the cost account filter: enable flag 1, the permitted organizations when not all are
     * permitted, and the chosen organizations when any are chosen. All conditions are ANDed, so
     * choosing only organizations without permission yields no accounts.
     */
    private QFilter getCalOrgQ() {
        List<Long> orgList = getAllPermOrgs();
        QFilter q = new QFilter("enable", "=", "1");
        if (orgList != null) {
            q.and("calorg", "in", orgList);
        }

        DynamicObjectCollection calorgs = (DynamicObjectCollection) getModel().getValue(MULCALORG);
        if (calorgs.size() > 0) {
            List<Long> filterCalOrgList = new ArrayList<>();
            for (DynamicObject calorg : calorgs) {
                filterCalOrgList.add(calorg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("calorg", "in", filterCalOrgList);
        }
        return q;
    }

    public boolean getIsCheckStatus() {
        return true;
    }

    /**
     * 加载检查项
     */
    private void loadCheckItemList() {
        // Reads the entries of two fixed data check task records, one row per task entry, ordered
        // by purpose and then check item number. When the query returns nothing the current check
        // rows are left as they are. Otherwise they are replaced, and each row's ischeck starts
        // from the stored entryenable flag.
        String entryKey = "checkentry";
        DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task",
                "purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level",
                new QFilter("id", "in", new Long[] { 1255063777360084992L, 1266490172376219648L }).toArray(),
                "purpose asc,entryentity.checkitem.number asc");
        if (checkItems.isEmpty()) {
            return;
        }
        // 删除全部数据
        getModel().deleteEntryData(entryKey);
        // Rows are created in one batch sized to the result, then filled by position.
        getModel().batchCreateNewEntryRow(entryKey, checkItems.size());
        // 插入数据
        int row = 0;
        for (DynamicObject item : checkItems) {
            getModel().setValue("purpose", item.getString("purpose"), row);
            getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);
            getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
            getModel().setValue("level", item.getString("entryentity.level"), row);
            row++;
        }
        getView().updateView(entryKey);
    }


    /**
     * 是否需要关账
     */
    private Boolean isNeedCloseAccount() {
        // Returns true when inventory close lags behind a selected account's period. Selected rows
        // without a period are reported and skipped. If every found account has group cost type C,
        // or none were found, it returns false. Otherwise leaf close records for the owner set are
        // loaded, and any of these gives true: no record at all, a record without a close date, or
        // a close date before the period end date of an account listing that owner.
        Boolean isNeedCloseAccount = Boolean.FALSE;
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> ownerIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> accountOwnerMap = new HashMap<>(16);
        Map<Long, Date> accountEndDateMap = new HashMap<>(16);

        for (int i = 0; i < selectedRowIndexs.length; i++) {
            int rowIndex = selectedRowIndexs[i];
            DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount", rowIndex);
            Long costAccountId = costAccount.getLong("id");
            DynamicObject period = (DynamicObject)getModel().getValue("period", rowIndex);
            if (period == null) {
                getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("未找到成本账簿“{0}”的当前期间，请检查核算期间设置。", "SettleAccountPlugin_20" , "fi-cal-formplugin" , new Object[0]), costAccount.getString("name")));
                continue;
            }

            // The owners of each account are gathered into one set shared by all selected
            // accounts.
            Long[] ownerIds = AccountingSysHelper.getOwners(costAccount.getLong("id"));

            for (Long ownerId : ownerIds) {
                ownerIdSet.add(ownerId);
            }
            accountOwnerMap.put(costAccountId, ownerIdSet);
            Date enddate = ((DynamicObject)getModel().getValue("period", rowIndex)).getDate("enddate");
            accountEndDateMap.put(costAccountId,enddate);
        }

        Map<Long, String> cs_type = new HashMap<>();
        if(!accountOwnerMap.keySet().isEmpty()) {
            // distinct drops duplicate rows before the id-to-group cost type map is filled.
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                    "id,booktype.groupcosttype", new QFilter[]{new QFilter("id", "in", accountEndDateMap.keySet())}, null).distinct();
            for (Row row : rows) {
                cs_type.put(row.getLong("id"), row.getString("booktype.groupcosttype"));
            }
        }
        // 判断是不是所有都是损益中心法人，是 不处理，否也不需要再往下走了
        boolean needClose = false;
        for (Map.Entry<Long, String> entry : cs_type.entrySet ()) {
            String value = entry.getValue ();
            if(!"C".equals (value)){
                needClose = true;
                break;
            }
        }
        if(!needClose){
            return needClose;
        }else {
            // 将损益中心的法人移除
            Set<Long> ownerIds_profitcenter = cs_type.entrySet().stream().filter(
                    entry -> "C".equals(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
            ownerIdSet.removeAll(ownerIds_profitcenter);
        }

        QFilter q = new QFilter("owner", "in", ownerIdSet);
        q.and("isleaf", "=", Boolean.TRUE);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,calorg,costaccount,owner,isleaf,closedate",
                new QFilter[]{q});
        // With no leaf close record for the owners, closing is treated as needed.
        if (infos.length == 0) {
            return true;
        }
        for (DynamicObject info : infos) {
            Long ownerId = info.getDynamicObject("owner").getLong("id");
            Date closeDate = info.getDate("closedate");
            // Both dates are cut to the start of their day before comparing, so a close and a
            // period end on the same day are not before each other. Example: period end on the
            // 31st and close date on the 20th gives true.
            closeDate = DateUtils.getDayStartTime(closeDate);
            if (closeDate == null) {
                isNeedCloseAccount = Boolean.TRUE;
                break;
            }
            for (Map.Entry<Long, Set<Long>> entry : accountOwnerMap.entrySet ()) {
                Long accountId = entry.getKey();
                Set<Long> ownerIds = entry.getValue();
                if (!ownerIds.contains(ownerId)) {
                    continue;
                }
                Date endDate = accountEndDateMap.get(accountId);
                endDate = DateUtils.getDayStartTime(endDate);
                if (closeDate.before(endDate)) {
                    isNeedCloseAccount = Boolean.TRUE;
                    break;
                }
            }
            if (Boolean.TRUE == isNeedCloseAccount) {
                return isNeedCloseAccount;
            }
        }
        return isNeedCloseAccount;
    }

    /**
     * 修改检查项状态
     * @param isOpen 是否启用
     */
    private void changeCheckEntryStatus(boolean isOpen) {
        // The flag is written straight onto the entry objects, so the check grid view is refreshed
        // afterwards to show it.
        DynamicObjectCollection checkEntry = getModel().getEntryEntity("checkentry");
        for (DynamicObject item : checkEntry) {
            item.set("ischeck", isOpen);
        }
        getView().updateView("checkentry");
    }


    /**
     * 加载当前期间
     */
    private void loadPeriod() {
        // Rows without a cost account, or whose account has no current period, keep their existing
        // period value.
        int entryCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryCount; i++) {
            DynamicObject costAccountDyc = (DynamicObject) getModel().getValue("costaccount", i);
            if (costAccountDyc != null) {
                DynamicObject periodDyc = PeriodHelper.getCurrentPeriod(costAccountDyc.getLong("id"));
                if (periodDyc != null) {
                    getModel().setValue("period", periodDyc.getPkValue(), i);
                }
            }
        }
    }

    /**
     * Keeps the user's ischeck choices across a reload of the check items. Choices are remembered
     * by check item id, the defaults are reloaded, and each remembered value is applied again
     * wherever the same check item id appears. Items that were not on screen before keep their
     * default flag.
     */
    private void setCheckItem() {
        getModel().beginInit();
        String entryKey = "checkentry";
        // 重新加载前已存在的检查项
        DynamicObjectCollection checkEntryDycs = getModel().getEntryEntity(entryKey);
        Map<Long, Boolean> checkItemIdIsCheckMap = new HashMap<>(16);
        for (DynamicObject checkEntryDyc : checkEntryDycs) {
            DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
            if (null == checkItemDyc) {
                continue;
            }
            checkItemIdIsCheckMap.put(checkItemDyc.getLong("id"), checkEntryDyc.getBoolean("ischeck"));
        }

        // 恢复检查项原始数据没有是否选中
        loadCheckItemList();

        checkEntryDycs = getModel().getEntryEntity(entryKey);
        for (DynamicObject checkEntryDyc : checkEntryDycs) {
            DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
            if (null == checkItemDyc) {
                continue;
            }
            Boolean isCheck = checkItemIdIsCheckMap.get(checkItemDyc.getLong("id"));
            if (null == isCheck) {
                continue;
            }
            checkEntryDyc.set("ischeck", isCheck);
        }
        getModel().endInit();
        getView().updateView(entryKey);
    }

    /**
     * Returns an error message that blocks reopening, or null when reopening may proceed.
     */
    private String ValidateGLAccountPeriod(int[] selectedRowIndexs) {
        // 核算当前期间与总账当前期间校验
        Set<Long> accountIds = new HashSet<>(16);
        Map<Long, DynamicObject> accountMap = new HashMap<>(16);
        Map<Long, Set<Long>> calpolicyAndAccountMap = new HashMap<>(16);
        // The filter starts as an always-false condition and each policy ORs in one clause, so
        // when no policy is found the ledger query matches nothing. Each clause picks ledger books
        // with that policy's period type that are related to the selected accounts using it.
        QFilter glAccountQ = QFilter.of("1 != 1");
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            int rowIndex = selectedRowIndexs[i];
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount", rowIndex);

            Long accountId = costAccount.getLong("id");
            // Selected accounts are grouped by their calpolicy id so that each policy's clause
            // covers only its own accounts.
            calpolicyAndAccountMap.computeIfAbsent(costAccount.getLong("calpolicy.id"), k -> new HashSet<>(4)).add(accountId);
            accountIds.add(accountId);
            accountMap.put(accountId, costAccount);
        }

        DynamicObject[] calpolicyInfos =
                BusinessDataServiceHelper.load("cal_bd_calpolicy", "id,periodtype.id", new QFilter("id", "in", calpolicyAndAccountMap.keySet()).toArray());
        for (DynamicObject calpolicyInfo : calpolicyInfos) {
            QFilter accountQ = new QFilter("periodtype", "=", calpolicyInfo.getLong("periodtype.id"));
            accountQ.and("b_entry.b_relatebook.fbasedataid", "in", calpolicyAndAccountMap.get(calpolicyInfo.getLong("id")));
            glAccountQ.or(accountQ);
        }
        // The enable condition is ANDed onto the whole OR chain, so it applies to every clause.
        glAccountQ.and("enable", "=", '1');
        DynamicObjectCollection glAccounts = QueryServiceHelper.query("gl_accountbook",
                "number,b_entry.b_relatebook.fbasedataid.id,curperiod", glAccountQ.toArray());

        Map<Long, DynamicObject> accountAndCurPeriodMap = PeriodHelper.getCurrentPeriods(accountIds);

        if (glAccounts.size() > 0) {
            StringBuilder accountNameMsg = null;
            for (DynamicObject glAccount : glAccounts) {
                Long glAccountCurPeriodId = glAccount.getLong("curperiod");
                Long accountId = glAccount.getLong("b_entry.b_relatebook.fbasedataid.id");
                DynamicObject calAccountCurPeriod = accountAndCurPeriodMap.get(accountId);
                if(calAccountCurPeriod == null){
                    continue;
                }
                Long calAccountCurPeriodId = calAccountCurPeriod.getLong("id");
                // An account is listed when its current period id is not greater than the related
                // ledger book's curperiod id; accounts without a current period were skipped
                // above.
                if (calAccountCurPeriodId.compareTo(glAccountCurPeriodId) <= 0) {
                    accountNameMsg = (accountNameMsg == null ? new StringBuilder() : accountNameMsg);
                    accountNameMsg.append(',');
                    accountNameMsg.append(accountMap.get(accountId).getString("name"));
                }
            }
            // Each name is appended with a leading comma, and trimComma removes the extra comma
            // before the message is formatted.
            if (accountNameMsg != null) {
                return String.format(ResManager.loadKDString("成本账簿“%1$s”当前期间不能小于总账当前会计期间。", "SettleAccountPlugin_24" ,"fi-cal-formplugin" , new Object[0]), CommonUtils.trimComma(accountNameMsg.toString()));
            }

        }

        // When the PrePeriodImBillSyncPeriod parameter is set, accounts whose current period key,
        // year times 100 plus period number, is at or below it are listed. Example: a parameter of
        // y*100+6 blocks current period 6 of year y but not period 7.
        Integer syncPeriod = CalDbParamServiceHelper.getInteger("PrePeriodImBillSyncPeriod");
        if (syncPeriod != null) {
            StringBuilder accountNameMsg = null;
            for (Map.Entry<Long, DynamicObject> entry : accountAndCurPeriodMap.entrySet()) {
                DynamicObject currentPeriodInfo = entry.getValue();
                if(currentPeriodInfo != null){
                    int currentPeriodyear = currentPeriodInfo.getInt("periodyear");
                    int currentPeriodnumber = currentPeriodInfo.getInt("periodnumber");
                    if (currentPeriodyear * 100 + currentPeriodnumber <= syncPeriod) {
                        accountNameMsg = (accountNameMsg == null ? new StringBuilder() : accountNameMsg);
                        accountNameMsg.append(',');
                        accountNameMsg.append(accountMap.get(entry.getKey()).getString("name"));
                    }
                }

            }
            if (accountNameMsg != null) {
                return String.format(ResManager.loadKDString("成本账簿“%1$s”不允许反结账至迁移数据生成之前。", "SettleAccountPlugin_25" ,"fi-cal-formplugin" , new Object[0]), CommonUtils.trimComma(accountNameMsg.toString()));
            }
        }
        return null;
    }


    /**
     * 期间提示,并且若有提示则中断执行结账(过账)操作
     * @param selectedRowIndex:分录选中的行
     * @return true:继续执行结账(过账)
     * @return false: 停止执行结账(过账)
     */
    private boolean checkPeriod(int[] selectedRowIndex){
        // The grid gives each selected account's displayed period; the system control entity below
        // gives its stored current period.
        List<Long> accountIds = new ArrayList<>(selectedRowIndex.length);
        Map<Long,Long> pageCostAccount2PeriodMap = new HashMap<>(4);
        Map<Long, DynamicObject> costAccountPeriodMap = new HashMap<>(16);

        for (int i = 0; i < selectedRowIndex.length; i++) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("costaccount", selectedRowIndex[i]);
            DynamicObject period = (DynamicObject) getModel().getValue("period", selectedRowIndex[i]);
            Long costAccount = dynamicObject.getLong("id");
            accountIds.add(costAccount);
            pageCostAccount2PeriodMap.put(costAccount,period.getLong("id"));
            costAccountPeriodMap.put(costAccount, period);
        }
        // Group cost type C marks profit-center accounts, which skip the period checks below.
        Map<Long, String> cs_type = new HashMap<>();
        if(!accountIds.isEmpty()) {
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                    "id,booktype.groupcosttype", new QFilter[]{new QFilter("id", "in", accountIds)}, null).distinct();
            for (Row row : rows) {
                cs_type.put(row.getLong("id"), row.getString("booktype.groupcosttype"));
            }
        }

        QFilter filter = new QFilter("entry.costaccount.id", "in",accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount as costaccount,entry.costaccount.name as costaccountname," +
                "entry.currentperiod currentperiod,entry.currentperiod.name currentperiodname", new QFilter[]{filter});
        Date nowDate = new Date();
        // 成本账簿名称：提示信息
        Map<String,List<String>> costaccountName2MsgMap = new HashMap<>(4);
        String msg1 = ResManager.loadKDString("从%1$s结账到%2$s", "SettleAccountPlugin_31", "fi-cal-formplugin", new Object[0]);
        String msg2 = ResManager.loadKDString("成本账薄“%1$s”对应的结账日期大于当前系统时间", "SettleAccountPlugin_30", "fi-cal-formplugin", new Object[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String costAccountName = dynamicObject.getString("costaccountname");
            String currentperiodname = dynamicObject.getString("currentperiodname");
            Long costaccountid = dynamicObject.getLong("costaccount");
            Long curPeriodid = dynamicObject.getLong("currentperiod");
            // Accounts with a next period and a type other than C get two checks. A displayed
            // period that differs from the stored one adds a message about closing from the
            // current period to the next. A next period starting after now adds the future-date
            // message.
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(curPeriodid);
            if(nextPeriod != null){
                // 损益中心不进行该校验
                if("C".equals(cs_type.get(costaccountid))){
                    continue;
                }
                Long pagePeriodid = pageCostAccount2PeriodMap.get(costaccountid);
                if(curPeriodid.compareTo(pagePeriodid) != 0){
                    List<String> msgs = costaccountName2MsgMap.computeIfAbsent(costAccountName, k -> new ArrayList<>(4));
                    msgs.add(String.format(msg1, currentperiodname, nextPeriod.getString("name")));
                }

                Date beginDate = nextPeriod.getDate("begindate");
                if(beginDate.after(nowDate)){
                    List<String> msgs = costaccountName2MsgMap.computeIfAbsent(costAccountName, k -> new ArrayList<>(4));
                    String msg = String.format(msg2, costAccountName);
                    msgs.add(msg);
                }
            }

            // The calculation check runs for every returned account except C-type accounts that
            // have a next period, which were skipped by continue.
            DynamicObject periodDyo = costAccountPeriodMap.get(costaccountid);
            if (this.getCostIsCalc(costaccountid, periodDyo)) {
                List<String> msgList = costaccountName2MsgMap.computeIfAbsent(costAccountName, k -> new ArrayList<>(4));
                String msg = String.format(ResourceManagerWrapper.getIsCostCalc() , costAccountName);
                msgList.add(msg);
            }
        }



        // Any message shows one Yes/No dialog with callback id periodConfirm and stops here by
        // returning false.
        if(!costaccountName2MsgMap.isEmpty()){
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("periodConfirm", this);
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : costaccountName2MsgMap.entrySet()) {

                // Each account becomes one line: its name, a full-width colon, its messages joined
                // by full-width commas, then CRLF; the question line comes last.
                builder.append(entry.getKey());
                builder.append("：");
                builder.append(String.join("，", entry.getValue()));
                builder.append("\r\n");
            }
            builder.append(ResManager.loadKDString("是否继续结账？","SettleAccountPlugin_32","fi-cal-formplugin" , new Object[0]));

            this.getView().showConfirm(null, builder.toString(), MessageBoxOptions.YesNo, null, callBackListener, null, "");
            return false;
        }



        return true;
    }

    /**
     * 成本是否已计算
     * @param costAccountId 成本账簿Id
     * @param periodDyo 当前期间
     * @return true 未计算，false 已计算
     */
    private boolean getCostIsCalc(Long costAccountId, DynamicObject periodDyo) {
        // Returns false when the account has no owners or no leaf close record dated within the
        // period's begin and end dates. Otherwise it takes the latest non-null closelongdate among
        // those records and asks checkCalculationReportExistence. If every closelongdate is null,
        // the result is false.
        long periodId = periodDyo.getLong("id");
        // 核算单元
        Long[] owners = AccountingSysHelper.getOwners(costAccountId);
        if (owners.length == 0) {
            return false;
        }

        // 关账记录表
        QFilter filter = new QFilter("owner", "in", owners);
        filter.and("closedate", ">=", periodDyo.getDate("begindate"));
        filter.and("closedate", "<=", periodDyo.getDate("enddate"));
        filter.and("isleaf", "=", Boolean.TRUE);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_closeaccounttable", "closelongdate", new QFilter[] {filter});
        if (dynamicObjects.isEmpty()) {
            return false;
        }
        // 当期间存在结账记录，获取当期间结账过的财务组织，最新结账日期
        Optional<Date> closeDate = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getDate("closelongdate"))
                .filter(Objects::nonNull).max(Date::compareTo);
        return closeDate.map(date -> checkCalculationReportExistence(costAccountId, periodId, date))
                .orElse(false);
    }

    /**
     * 结账日期是否晚于计算日期
     * @param costAccountId 成本账簿Id
     * @param periodId 期间Id
     * @param closeDate 结账日期
     * @return true 结账日期晚于本期间计算日期，或本期间无计算数据且成本账簿已启用；否则 false
     */
    private boolean checkCalculationReportExistence(Long costAccountId, Long periodId, Date closeDate) {
        QFilter costFilter = new QFilter("costaccount", "=", costAccountId);
        costFilter.and("period", "=", periodId);

        // Each query keeps only the newest row for this account and period, one row per report
        // source.
        DataSet reStores = QueryServiceHelper.queryDataSet(SettleAccountPlugin.class.getName(), "sca_restore_calcreport",
                "costaccount,calcdate", new QFilter[]{costFilter}, "calcdate desc", 1);
        DataSet acaReportDs = QueryServiceHelper.queryDataSet(SettleAccountPlugin.class.getName(), "aca_calcreport",
                "costaccount,calcdate", new QFilter[]{costFilter}, "calcdate desc", 1);
        DataSet scaReportDs = QueryServiceHelper.queryDataSet(SettleAccountPlugin.class.getName(), "sca_calcreport",
                "costaccount,starttime as calcdate", new QFilter[]{costFilter}, "starttime desc", 1);

        // The union is grouped by account and the minimum taken, giving the earliest of the three
        // newest dates. Example: newest dates on the 10th, 20th and 15th give the 10th, so a close
        // on the 12th returns true.
        DataSet calcDate = reStores.union(acaReportDs).union(scaReportDs).groupBy(new String[]{"costaccount"}).min("calcdate").finish();
        if (calcDate.isEmpty()) {
            // No calculation data in any source returns true only if the account is enabled and
            // initialized in the standard cost start table.
            return isCostAccountEnabled(costAccountId);
        }
        for (Row row : calcDate) {
            Date calDate = row.getDate("calcdate");
            if (closeDate.after(calDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前成本账簿是不是已经启用
     * @param costAccountId 成本账簿Id
     * @return true已启用, false 未启用
     */
    private boolean isCostAccountEnabled(Long costAccountId) {
        // The isenabled and isinit flags must both be true on the same start entry for the account
        // to count.
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccountId);
        costAccountFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
        costAccountFilter.and("entryentity.isinit", "=", Boolean.TRUE);

        return QueryServiceHelper.exists("sca_startstdcost", costAccountFilter.toArray());
    }

}
