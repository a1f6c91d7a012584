/*
 * Drives the cost account book edit form: it keeps the calorg, calsystem and booktype fields, the
 * derived accountcosttype code and the dependent fields in step as the user edits them. It narrows
 * each F7 pick list to valid choices and checks the owner or profit-center scope entries before
 * saving. After a successful save, it opens any accounting ranges found in the "cal" AppCache
 * under a per-save random id. The booktype's groupcosttype (A, B or C) decides which scope entry
 * and toolbar buttons appear, through getAccountCostType, reSetCostAccountRange and
 * reSetButtonVisible. A per-user "_costaccount_new_bar" AppCache flag, set on new or copy and
 * cleared on close, keeps the scope buttons enabled for records being created.
 */
package kd.fi.cal.formplugin.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;

/**
 * 成本账簿插件
 **/
public class CostAccountPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeQuickAddNewListener {
    /**
     * Cost type field key; propertyChanged clears it whenever calpolicy changes, because its pick
     * list is filtered by the policy currency.
     */
    public static final String COSTTYPE_KEY = "costtype";
    // 核算政策
    public static final String CALPOLICY_KEY = "calpolicy";

    /**
     * Book type field key; its groupcosttype code drives most of the form layout.
     */
    private static final String BOOK_TYPE = "booktype";

    private static final String DIVIDE_BASIS = "dividebasis";

    /**
     * Derived code stored on the form: "" when no booktype is set, "D" for a B book type at a leaf
     * calorg, otherwise the booktype's groupcosttype.
     */
    private static final String ACCOUNT_COSTTYPE = "accountcosttype";

    // 成本账簿类别B 累计结转
    private static final String ACCOUNT_COST_TYPEVALUE = "B";

    private static final String PROFIT_CENTER = "profitcenter";

    private static final String ORG = "org";

    /**
     * These operation keys match the literal toolbar item keys that reSetButtonVisible hides and
     * shows.
     */
    private static final String OP_SAVEADDNEW = "bar_saveaddnew";

    private static final String OP_ADDROW_ORG = "advconbaritemap2";

    private static final String OP_DELETEROW_ORG = "advconbaritemap3";

    private static final String OP_LOADFROMCALSYS = "loadfromcalsys";

    private static final String OP_LOAD_CALSYS_KEY = "loadcalsys";

    private static final String OP_ADDROW_PROFITCENTER = "advconbaritemap";

    private static final String OP_DELETEROW_PROFITCENTER = "advconbaritemap1";

    /**
     * Routes each field change to its handler; fields not listed here trigger nothing in this
     * plugin.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 核算组织修改
        if ("calorg".equals(key)) {
            calOrgChanged();
        } else if (CALPOLICY_KEY.equals(key)) {
            calEnableCalPolicyChanged();
        } else if ("booktype".equals(key)) {
            // The reference check runs first, so a refused change throws before bookTypeChanged
            // recomputes the derived fields.
            checkAccountReference(e);
            bookTypeChanged();
        } else if ("calsystem".equals(key)) {
            // Clearing booktype inside beginInit/endInit keeps the booktype branch from firing.
            // reSetGroupType then finds booktype null and leaves accountcosttype as "".
            getModel().beginInit();
            getModel().setValue(BOOK_TYPE, null);
            getView().updateView(BOOK_TYPE);
            getModel().endInit();
            reSetGroupType();
        } else if ("subelementqtyact".equals(key)) {
            checkElementQtyActEnable();
        }
    }

    /**
     * Refuses a change of the booktype's groupcosttype on a saved book that cal_bd_calrange
     * references. For example, on book id 123 that a range uses, changing from an A type to a B
     * type restores the A type and throws. First selections and clearings return early, because
     * the old or new value is null. Changes between two book types with the same code pass.
     */
    private void checkAccountReference(PropertyChangedArgs e) {
        if (e.getChangeSet()[0].getOldValue() == null) {
            return;
        }
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        DynamicObject bookType = (DynamicObject) e.getChangeSet()[0].getOldValue();
        String oldValue = bookType.getString("groupcosttype");
        Object newValue = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("groupcosttype");
        boolean isEquals = oldValue.equals(newValue);
        Long id = (Long)getModel().getValue("id");
        // 修改则校验是否被核算范围引用
        if (id != 0L && !isEquals) {
            boolean exists = QueryServiceHelper.exists("cal_bd_calrange", new QFilter[]{new QFilter("costaccount", "=", id)});
            if (exists) {
                // The old book type is put back before throwing, because the exception stops the
                // change but the model already holds the new value. Putting it back inside
                // beginInit/endInit keeps it from firing this check again for the reverse change.
                getModel().beginInit();
                getModel().setValue(BOOK_TYPE, e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                getView().updateView(BOOK_TYPE);
                throw new KDBizException(ResManager.loadKDString("成本账簿已被引用，不允许修改“成本账簿类别”的“账簿类别”。", "CostAccountPlugin_8", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 检查元素结转明细数按实际成本核算是否可修改
     */
    private void checkElementQtyActEnable() {
        // Acts only when the flag is switched on. It reverts the flag to false unless a calpolicy
        // with calbycostelement enabled is set. Switching it back to false re-enters
        // propertyChanged with false, which this method ignores.
        boolean subElementQtyAct = getModel().getDataEntity().getBoolean("subelementqtyact");
        if (subElementQtyAct) {
            // 核算政策需开启分项结转
            DynamicObject calPolicy = getModel().getDataEntity().getDynamicObject("calpolicy");
            if (calPolicy == null) {
                getModel().setValue("subelementqtyact", Boolean.valueOf(false));
                getView().showErrorNotification(ResManager.loadKDString("请先选择核算政策。", "CostAccountPlugin_9", "fi-cal-formplugin", new Object[0]));
                return;
            }
            // The missing-policy case returns early, so this check only sees a non-null policy.
            if (!calPolicy.getBoolean("calbycostelement")) {
                getModel().setValue("subelementqtyact", Boolean.valueOf(false));
                getView().showErrorNotification(ResManager.loadKDString("请先到“存货核算>基础配置>核算政策”开启分项结转。", "CostAccountPlugin_10", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Applies new-record defaults: a non-leaf org may get the fixed book type first, and
     * accountcosttype is derived only if that left it empty.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBookTypeByCalOrgId();
        Object groupType = getModel().getValue(ACCOUNT_COSTTYPE);
        if (groupType == null || StringUtils.isEmpty((String)groupType)) {
            reSetGroupType();
        }
    }

    /**
     * Leaves the field's enabled state alone when the ischeckexistdata parameter map has any
     * entry. Otherwise, on a saved book, it locks subelementqtyact once an accounting range
     * references the book. New records (id 0) are not touched.
     */
    private void elementQtyActSetEnable() {
        Map<String, String> isCheckExistData = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
        if (!isCheckExistData.isEmpty()) {
            return;
        }
        // 修改引用范围不为空亦不可修改
        Long id = (Long)getModel().getValue("id");
        if (id != 0L) {
            boolean exists = QueryServiceHelper.exists("cal_bd_calrange", new QFilter[]{new QFilter("costaccount", "=", id)});
            getView().setEnable(Boolean.valueOf(!exists), new String[] {"subelementqtyact"});
        }
    }

    /**
     * Blanks accountcosttype first, so every early return leaves it empty. For example, a B book
     * type with a calorg that is a leaf in the chosen calsystem stores "D", while a non-leaf org
     * keeps "B". A and C are copied as they are.
     */
    private void reSetGroupType() {
        getModel().setValue(ACCOUNT_COSTTYPE, "");
        Object bookTypeObj = getModel().getValue(BOOK_TYPE);
        if (bookTypeObj == null) {
            return;
        }
        String groupType = ((DynamicObject)bookTypeObj).getString("groupcosttype");
        // 账簿类别为累计结转且核算组织为末级时，成本账簿类别存D
        if ("B".equals(groupType)) {
            Object calOrgObj = getModel().getValue("calorg");
            Object calSystemObj = getModel().getValue("calsystem");
            if (calOrgObj == null || calSystemObj == null) {
                // For a B type without calorg or calsystem, it returns here without refreshing the
                // range tabs or buttons.
                return;
            }
            Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject)calOrgObj).getLong("id"), ((DynamicObject)calSystemObj).getLong("id"));
            if (isLeaf == true) {
                groupType = "D";
            }
        }
        // These refreshes read booktype through getAccountCostType, not the accountcosttype field,
        // so they see B where the field will hold D.
        reSetCostAccountRange();
        reSetButtonVisible();
        getModel().setValue(ACCOUNT_COSTTYPE, groupType);
    }

    /**
     * Requires calsystem, then derives accountcosttype. It defaults the divide basis for B books
     * and checks profit-center eligibility for C books. If calsystem is empty, the exception is
     * thrown after the model already holds the new booktype.
     */
    private void bookTypeChanged() {
        if (getModel().getValue("calsystem") == null) {
            // 请先选择核算体系。
            throw new KDBizException(ResManager.loadKDString("请先选择核算体系。", "CostAccountPlugin_2", "fi-cal-formplugin", new Object[0]));
        }
        reSetGroupType();
        Object accountcosttypeObj = getModel().getValue(ACCOUNT_COSTTYPE);
        // 若账簿类别是累计方式，则分配单据的分摊基准字段默认为可用量
        if (accountcosttypeObj != null) {
            String accountcosttype =  String.valueOf(accountcosttypeObj);
            // Only B sets the divide basis. A B type at a leaf org has already become D, so it
            // gets no default.
            if (!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)) {
                // Value 5 is the single id that beforeF7SelectDividebasis allows for B books, so
                // the default and the pick list agree.
                getModel().setValue(DIVIDE_BASIS, Integer.valueOf(5));
            }
        }
        // 若账簿类别是业务，则该账簿为利润中心维度的成本账簿
        DynamicObject bookType = getModel().getDataEntity().getDynamicObject("booktype");
        if (bookType != null) {
            String type = bookType.getString("groupcosttype");
            if ("C".equals(type)) {
                DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorg");
                if (calOrg != null) {
                    long id = calOrg.getLong("id");
                    // Asks the cal ProfitCenterService whether the calorg has profit-center
                    // costing enabled; the result decides whether a C book type may stay.
                    Boolean enableCal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterService",
                            "enableCalProfitCenter", new Object[] {id});
                    if (!enableCal) {
                        getModel().setValue(BOOK_TYPE, null);
                        getView().showErrorNotification(ResManager.loadKDString("当前核算组织未启用利润中心存货核算，不允许创建利润中心成本账簿。", "CostAccountPlugin_3", "bos-ext-fi", new Object[0]));
                    } else {
                        // 主账簿不启用
                        getModel().setValue("ismainaccount", Boolean.valueOf(false));
                        getView().setEnable(Boolean.valueOf(false), new String[] {"ismainaccount"});
                    }
                }
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[] {"ismainaccount"});
            }
        } else {
            getView().setEnable(Boolean.valueOf(true), new String[] {"ismainaccount"});
        }
    }

    /**
     * The calsystem list depends on calorg (see beforeF7Select4CalSystem), so the system is
     * cleared before the book type and derived code are recomputed.
     */
    private void calOrgChanged() {
        getModel().setValue("calsystem", null);
        setBookTypeByCalOrgId();
        reSetGroupType();
    }

    /**
     * 判断当前组织是否为末级，若不是末级，则新增账簿的账簿类别设为累计结转
     */
    private void setBookTypeByCalOrgId() {
        Object calOrgObj = getModel().getValue("calorg");
        Object calSystemObj = getModel().getValue("calsystem");
        if (calOrgObj != null && calSystemObj != null) {
            Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject)calOrgObj).getLong("id"), ((DynamicObject)calSystemObj).getLong("id"));
            if (isLeaf == false) {
                // The fixed id is assigned as it stands; the same kind of fixed-id literal appears
                // in the cost type filter.
                getModel().setValue(BOOK_TYPE, 1976906326638655488L);
            }
        }
    }

    // 核算政策修改
    private void calEnableCalPolicyChanged() {
        getModel().setValue(COSTTYPE_KEY, null);
    }

    /**
     * Hooks F7 filtering for every listed field that exists on the form, quick-add for booktype,
     * and clicks on the advcontoolbarap toolbar.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener((BeforeF7SelectListener)this, new String[] {"calorg", "calsystem", COSTTYPE_KEY, "calpolicy", "dividebasis", "booktype", "profitcenter", "org"});
        BasedataEdit edit = (BasedataEdit)getControl("booktype");
        edit.addBeforeQuickAddNewListener(this);
        addItemClickListeners(new String[] {"advcontoolbarap"});
    }

    /**
     * Drops the per-user "new" flag; for user 1001 the key is "1001_costaccount_new_bar". Without
     * this, a later open of an audited record would keep its scope buttons enabled.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        long currUserId = RequestContext.get().getCurrUserId();
        String addKey = currUserId + "_costaccount_new_bar";
        AppCache.get("cal").remove(addKey);
    }

    /**
     * Sets the pick-list filter for each F7 field, based on the current form values and system
     * parameters.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calsystem".equals(key)) {
            beforeF7Select4CalSystem(e);
        } else if (COSTTYPE_KEY.equals(key)) {
            beforeF7Select4CostType(e);
        } else if (DIVIDE_BASIS.equals(key)) {
            beforeF7SelectDividebasis(e);
        } else if (BOOK_TYPE.equals(key)) {
            // 按集团成本模式及核算组织是否末级过滤可选的账簿类别
            Object calOrgObj = getModel().getValue("calorg");
            Object calSystemObj = getModel().getValue("calsystem");
            if (calOrgObj != null && calSystemObj != null) {
                boolean groupcostenable = CommonSettingHelper.getSettingObj().getBoolean("groupcostenable");
                String groupcostmodel = CommonSettingHelper.getSettingObj().getString("groupcostmodel");
                // With group cost on, model C allows only B at non-leaf orgs and only A at leaves.
                // Model L allows only A at non-leaf orgs and A or B at leaves. Any other model
                // adds no type filter. With group cost off, B is excluded.
                if (groupcostenable) {
                    Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject)calOrgObj).getLong("id"), ((DynamicObject)calSystemObj).getLong("id"));
                    if ("C".equals(groupcostmodel)) {
                        if (isLeaf == false) {
                            // 只有累计结转
                            QFilter q = new QFilter("groupcosttype", "=", "B");
                            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()// 该成本账簿为分部账簿
                                    .setFilter(q);
                        } else {
                            QFilter q = new QFilter("groupcosttype", "=", "A");
                            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()// 该成本账簿为末级账簿
                                    .setFilter(q);
                        }
                    } else if ("L".equals(groupcostmodel)) {
                        if (isLeaf == false) {
                            QFilter q = new QFilter("groupcosttype", "=", "A");
                            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()// 该成本账簿为分部
                                    .setFilter(q);
                        } else {
                            Set<String> costAccountTypeSet = new HashSet<>(16);
                            costAccountTypeSet.add("A");
                            costAccountTypeSet.add("B");
                            QFilter q = new QFilter("groupcosttype", "in", costAccountTypeSet);
                            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()// 为末级账簿
                                    .setFilter(q);
                        }
                    }
                } else {
                    QFilter q = new QFilter("groupcosttype", "!=", "B");
                    ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()// 未启用集团成本时，不允许选择账簿类别是“累计结转”
                            .setFilter(q);
                }
            }
            // Added to the QFilters list, so it applies on top of the group-cost filter set by
            // setFilter above.
            addProfitCenterFilter(getModel().getDataEntity().getDynamicObject("calorg"), e);
        } else if (ORG.equals(key)) {
            // 业务单元是否核算
            Boolean profitCenterAllOrg = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PROFITCENTER_ORG_All);
            // Unless the PROFITCENTER_ORG_All parameter is on, only orgs flagged FIsAccounting are
            // selectable.
            if (!profitCenterAllOrg) {
                QFilter filter = new QFilter("FIsAccounting", "=", Boolean.valueOf(true));
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
            }
        } else if (PROFIT_CENTER.equals(key)) {
            // 利润中心选择范围由核算组织的可核算利润中心决定
            DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorg");
            // Builds the selectable profit centers in two steps. First it takes all profit centers
            // the bd ProfitCenterService maps to the calorg. Then it keeps only those with an
            // audited (billstatus C), cal-enabled bd_profitcentermapping row. Whenever a step
            // yields nothing, the always-false "1<>1" filter shows an empty list.
            List<Long> orgIds = new ArrayList<>(16);
            orgIds.add(calOrg.getLong("id"));
            // 根据核算组织获取当前核算组织对应的所有利润中心
            Map<Long, List<Long>> orgId_profitcenterId =
                    (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "getProfitCenterIdsByOrg",
                            new Object[] {new HashSet<>(orgIds)});
            if (orgId_profitcenterId == null || orgId_profitcenterId.isEmpty()) {
                QFilter filter = QFilter.of("1<>1");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
                return;
            }
            // 根据利润中心和“可核算”的值，查询利润中心id
            Set<Long> profitcenterIds = orgId_profitcenterId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (profitcenterIds == null || profitcenterIds.isEmpty()) {
                QFilter filter = QFilter.of("1<>1");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
                return;
            }
            Set<Long> resultProfitcenterIds = new HashSet<>(16);
            // 过滤出可选的利润中心
            QFilter profilter = new QFilter("profitcenter", "in", profitcenterIds);
            // 利润中心状态 C 已审核
            profilter.and("billstatus", "=", "C");
            profilter.and("cal", "=", Boolean.valueOf(true));
            // The DataSet is opened in try-with-resources, so it is closed even if reading a row
            // fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_profitcentermapping", "profitcenter", profilter.toArray(), null)) {
                Row row;
                for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
                    row = iterator.next();
                    resultProfitcenterIds.add(row.getLong("profitcenter"));
                }
            }
            QFilter filter;
            if (resultProfitcenterIds != null && !resultProfitcenterIds.isEmpty()) {
                filter = new QFilter("id", "in", resultProfitcenterIds);
            } else {
                filter = QFilter.of("1<>1");
            }
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 只有启用了“利润中心核算”参数时才有利润中心核算账簿
     */
    private void addProfitCenterFilter(DynamicObject calOrg, BeforeF7SelectEvent e) {
        // Starts from "1=1" so the C exclusion can be chained with and(). C book types are hidden
        // when no calorg is set or the org has not enabled profit centers. This check calls
        // enableProfitCenter, while bookTypeChanged calls enableCalProfitCenter.
        QFilter filter = QFilter.of("1=1");
        if (calOrg == null) {
            filter.and("groupcosttype", "!=", "C");
        } else {
            long orgId = calOrg.getLong("id");
            Boolean flag = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterService", "enableProfitCenter", new Object[] {orgId});
            if (!flag) {
                filter.and("groupcosttype", "!=", "C");
            }
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 若成本账簿类型为累计结转，则分摊基准只可选可用量
     */
    private void beforeF7SelectDividebasis(BeforeF7SelectEvent e) {
        // Only a stored code of exactly B limits the list. D (a B type at a leaf), A, C and empty
        // leave the list open.
        Object accountcosttypeObj = getModel().getValue(ACCOUNT_COSTTYPE);
        if (accountcosttypeObj != null) {
            String accountcosttype =  String.valueOf(accountcosttypeObj);
            if (!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)){
                QFilter q = new QFilter("id", "=", 5);
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
                        .setFilter(q);
            }
        }
    }

    /**
     * Starts from id = -1 so that with no calorg the list matches nothing. With a calorg, it lists
     * the ids of enabled, audited (status C) accounting systems whose bizorgentry names that org
     * as bizacctorg.
     */
    private void beforeF7Select4CalSystem(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if (calOrg != null) {
            q = new QFilter("bizorgentry.bizacctorg", "=", calOrg.get("id"));
            q.and("enable", "=", "1");
            q.and("status", "=", "C");
            DynamicObjectCollection accountSyses = QueryServiceHelper.query("bd_accountingsys", "id", q.toArray());
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject accountSys : accountSyses) {
                ids.add(accountSys.getLong("id"));
            }
            q = new QFilter("id", "in", ids);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits cost types to type "0" and, when a policy is chosen, to the policy's currency. It
     * also always excludes one fixed cost type id.
     */
    private void beforeF7Select4CostType(BeforeF7SelectEvent e) {
        // 核算政策
        DynamicObject calPolicy = (DynamicObject)getModel().getValue("calpolicy");
        QFilter q = new QFilter("type", "=", "0");
        if (calPolicy != null) {
            q.and(new QFilter("currency.id", "=", calPolicy.getDynamicObject("currency").get("id")));
        }
        // 排除固定的成本类型
        q.and("id", "<>", Long.valueOf(957770985921275904L));
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Registers the same listener on each named field. Keys with no control on this form are
     * skipped instead of failing.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit)getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Entity key for the cost account book.
     */
    public String getMainEntityName() {
        return "cal_bd_costaccount";
    }

    /**
     * Runs only after a successful save. It reads the comma-separated range ids under the random
     * id that beforeDoOperation put into the operation options. For example, "11,,12" yields {11,
     * 12}, because blank pieces are skipped. It then opens those ranges in a new tab with the
     * save_calrange callback. The cache entry is removed even when it held no ids.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();
        if ("save".equals(op)) {
            if (e.getOperationResult().isSuccess()) {
                String randomid = (String)((FormOperate)e.getSource()).getOption().getVariableValue("randomid");
                String calRangeIds = (String)AppCache.get("cal").get(randomid, String.class);
                if (!StringUtils.isEmpty(calRangeIds)) {
                    // 在页面缓存calrangeids变量中保存核算范围Ids
                    getPageCache().put("calrangeids", calRangeIds);
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("cal_bd_calrange");
                    String[] idArray = calRangeIds.split(",");
                    Set<Long> rangIdSet = new HashSet<>(idArray.length);
                    for (String id : idArray) {
                        if (!StringUtils.isEmpty(id)) {
                            rangIdSet.add(Long.parseLong(id));
                        }
                    }
                    DynamicObject calOrgObj = (DynamicObject)getModel().getValue("calorg");
                    if (calOrgObj != null) {
                        showParameter.getShowParameter().setCustomParam("headcalorgid", calOrgObj.getPkValue());
                    }
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", rangIdSet));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "save_calrange"));
                    showParameter.getShowParameter().setShowTitle(false);
                    showParameter.getShowParameter().setCustomParam("calrange_ids", calRangeIds);
                    showParameter.getShowParameter().setCaption(ResManager.loadKDString("核算范围（请逐个重新维护划分依据后审核）", "CostAccountPlugin_0", "fi-cal-formplugin", new Object[0]));
                    getView().showForm(showParameter);
                }
                AppCache.get("cal").remove(randomid);
            }
        }
    }

    /**
     * Before save, it creates a unique random id that links this operation to the AppCache entry
     * read in afterDoOperation. For A and C books, it cancels the save when the scope entry has no
     * row with a filled key field. On new or copy, it sets the per-user flag.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opName = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(opName)) {
            String randomid = String.valueOf(DB.genLongId("t_cal_costaccount"));
            ((FormOperate)args.getSource()).getOption().setVariableValue("randomid", randomid);

            Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
            String accountCostType = getAccountCostType();
            // 按组织或利润中心核算
            if (StringUtils.isEmpty(accountCostType) || (!"A".equals(accountCostType) && !"C".equals(accountCostType))) {
                return;
            }
            String entrystr = ("A".equals(accountCostType)) ? "orgentry" : "profitcenterentry";

            DynamicObjectCollection entry = getModel().getEntryEntity(entrystr);
            if (entry == null || entry.isEmpty()) {
                String str = "";
                // For A books, the owner message is used only when account range control is
                // enabled. With the parameter off, str stays empty and nothing is cancelled.
                if ("A".equals(accountCostType) && accountrange_enable) {
                    str = ResManager.loadKDString("货主范围必须至少有一条不为空的分录。", "CostAccountPlugin_6", "fi-cal-formplugin", new Object[0]);
                }
                if ("C".equals(accountCostType)) {
                    str = ResManager.loadKDString("利润中心范围必须至少有一条分录。", "CostAccountPlugin_7", "fi-cal-formplugin", new Object[0]);
                }
                if (!StringUtils.isEmpty(str)) {
                    getView().showTipNotification(str);
                    args.setCancel(true);
                }
                return;
            }
            // Counts rows whose key field is empty. For example, an A book with range control on
            // and three rows, two of them with an org, gives error_row 1, and 3 - 1 = 2 > 0
            // passes. For an A book with range control off, id stays null, so every row counts,
            // but no message is built and the save goes ahead.
            int error_row = 0;
            // 统计为空的分录数
            for (DynamicObject row : entry) {
                Long id = null;
                // 货主
                if ("A".equals(accountCostType) && accountrange_enable) {
                    id = (row.getDynamicObject("org") == null) ? 0L : row.getDynamicObject("org").getLong("id");
                }
                // 利润中心
                if ("C".equals(accountCostType) && row.containsProperty("profitcenter")) {
                    id = (row.getDynamicObject("profitcenter") == null) ? 0L : row.getDynamicObject("profitcenter").getLong("id");
                }
                if (id == null || id.longValue() == 0L) {
                    error_row++;
                }

            }
            if (entry.size() - error_row <= 0) {
                String str = "";
                if ("A".equals(accountCostType) && accountrange_enable) {
                    str = ResManager.loadKDString("货主范围必须至少有一条不为空的分录。", "CostAccountPlugin_6", "fi-cal-formplugin", new Object[0]);
                }
                if ("C".equals(accountCostType)) {
                    str = ResManager.loadKDString("利润中心范围必须至少有一条分录。", "CostAccountPlugin_7", "fi-cal-formplugin", new Object[0]);
                }
                if (!StringUtils.isEmpty(str)) {
                    getView().showTipNotification(str);
                    args.setCancel(true);
                }
            }
        }
        if (OP_LOAD_CALSYS_KEY.equals(opName)) {
            load_calSys();
        }
        // Flags a fresh new or copy for this user, so reSetButtonVisible enables the scope buttons
        // even if the source record is audited and enabled.
        if ("new".equals(opName) || "copy".equals(opName)) {
            long currUserId = RequestContext.get().getCurrUserId();
            String addKey = currUserId + "_costaccount_new_bar";
            AppCache.get("cal").remove(addKey);
            // 增加缓存标识，标识保存新增页面
            AppCache.get("cal").put(addKey, "1");
        }
    }

    /**
     * 从核算体系中获取货主
     */
    private void load_calSys() {
        try{
            DynamicObject calorg = (getModel().getValue("calorg") == null) ? null : (DynamicObject)getModel().getValue("calorg");
            DynamicObject calsystem = (getModel().getValue("calsystem") == null) ? null : (DynamicObject)getModel().getValue("calsystem");
            if (calorg == null || calsystem == null) {
                getView().showTipNotification(ResManager.loadKDString("请输入核算组织和核算体系。", "CostAccountPlugin_5", "fi-cal-formplugin", new Object[0]));
                return;
            }
            Set<Long> ownerIdsByCalOrgAndCalSys = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calorg.getLong("id"), calsystem.getLong("id"), false);
            String entrystr = "orgentry";
            DynamicObjectCollection entrys = getModel().getEntryEntity(entrystr);
            Set<Long> existsOrgIds = new HashSet<>();
            if (entrys != null) {
                for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext(); ) {
                    DynamicObject entry = iterator.next();
                    DynamicObject org = entry.getDynamicObject("org");
                    if (org == null) {
                        continue;
                    }
                    existsOrgIds.add(org.getLong("id"));
                }
            }
            // Subtracting the ids already listed makes repeated clicks add no duplicates; rows
            // with no org do not count as listed.
            ownerIdsByCalOrgAndCalSys.removeAll(existsOrgIds);
            for (Long addId : ownerIdsByCalOrgAndCalSys) {
                if (addId != null && addId != 0L) {
                    int newEntryRow = getModel().createNewEntryRow(entrystr);
                    // The entry is fetched again after createNewEntryRow, so the returned row
                    // index is read against the collection that holds the new row.
                    entrys = getModel().getEntryEntity("orgentry");
                    if (entrys != null) {
                        DynamicObject newRow = (DynamicObject)entrys.get(newEntryRow);
                        // The row id and org_id are written straight onto the entity, so the
                        // updateView below is what shows them.
                        newRow.set("id", Long.valueOf(DB.genLongId("t_cal_orgentry")));
                        newRow.set("org_id", addId);
                    }
                }
            }
            getView().updateView();
            return;
        }catch(Exception e){
            throw new KDBizException(ResManager.loadKDString("“从核算体系自动获取”失败，请手动维护货主。", "CostAccountPlugin_11", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * When the range list opened after save closes, it reloads the same ids from the page cache.
     * It throws while any of those ranges is still not audited (status C), so the user must audit
     * them all before leaving. A blank cache value skips the check.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("save_calrange".equals(actionId)) {
            String calRangeIds = (String)getPageCache().get("calrangeids");
            if (!StringUtils.isEmpty(calRangeIds)) {
                String[] idArray = calRangeIds.split(",");
                Set<Long> rangIdSet = new HashSet<>(idArray.length);
                for (String id : idArray) {
                    if (!StringUtils.isEmpty(id)) {
                        rangIdSet.add(Long.parseLong(id));
                    }
                }
                QFilter q = new QFilter("id", "in", rangIdSet);
                q.and("status", "<>", "C");
                boolean hasOrgPeriod = QueryServiceHelper.exists("cal_bd_calrange", q.toArray());
                if (hasOrgPeriod) {
                    // 该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出。
                    throw new KDBizException(ResManager.loadKDString("该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出。", "CostAccountPlugin_1", "fi-cal-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Opens quick-add for booktype as a modal and refreshes the scope tabs for the current book
     * type.
     */
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        Control c = (Control)e.getSource();
        if (BOOK_TYPE.equals(c.getKey())) {
            e.getShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            reSetCostAccountRange();
        }
    }

    /**
     * Refreshes tabs and buttons for loaded data, keeps the main-account flag locked for C books,
     * and applies the reference lock on subelementqtyact.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        reSetCostAccountRange();
        reSetButtonVisible();
        Object groupType = getModel().getValue(ACCOUNT_COSTTYPE);
        if (groupType != null && !StringUtils.isEmpty((String)groupType) && "C".equals(groupType)) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"ismainaccount"});
        }
        // 元素结转明细数按实际成本核算是否可以修改
        elementQtyActSetEnable();
    }

    /**
     * Hides all six scope buttons, then shows only those that fit the book type. Buttons and entry
     * cells are disabled for audited (status C) enabled ("1") records, unless this user's new flag
     * is set. With no book type, everything stays hidden. Any type other than A uses
     * profitcenterentry for the per-row enabling.
     */
    private void reSetButtonVisible() {
        // 默认隐藏操作
        getView().setVisible(Boolean.FALSE, new String[] {"bar_saveaddnew", "loadfromcalsys", "advconbaritemap2", "advconbaritemap3", "advconbaritemap",
                "advconbaritemap1"});
        Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
        // 启用的审核单据，按钮全部禁用
        boolean enable_op = true;
        if ("C".equals(getModel().getValue("status")) && "1".equals(getModel().getValue("enable"))) {
            enable_op = false;
        }
        // 新增时，按钮启用
        long currUserId = RequestContext.get().getCurrUserId();
        String addKey = currUserId + "_costaccount_new_bar";
        String addValue = (String)AppCache.get("cal").get(addKey, String.class);
        if (!StringUtils.isEmpty(addValue)) {
            enable_op = true;
        }
        String accountCostType = getAccountCostType();
        if (StringUtils.isEmpty(accountCostType)) {
            return;
        }
        // 按组织核算
        String entrystr = ("A".equals(accountCostType)) ? "orgentry" : "profitcenterentry";
        String entryField = ("A".equals(accountCostType)) ? "org" : "profitcenter";
        int entryRowCount = getModel().getEntryRowCount(entrystr);
        for (int i = 0; i < entryRowCount; i++) {
            getView().setEnable(Boolean.valueOf(enable_op), i, new String[] {entryField});
        }
        // Owner buttons appear only for A books with account range control on.
        if ("A".equals(accountCostType) && accountrange_enable) {
            // 货主范围控制，按钮可见
            getView().setVisible(Boolean.TRUE, new String[] {"advconbaritemap2", "advconbaritemap3", "loadfromcalsys"});
            getView().setEnable(Boolean.valueOf(enable_op), new String[] {"advconbaritemap2", "advconbaritemap3", "loadfromcalsys"});
        }
        // For C books, loading owners from the accounting system does not apply, so that button
        // stays disabled even though it is hidden.
        if ("C".equals(accountCostType)) {
            // 包含“按利润中心核算”的核算范围控制
            getView().setVisible(Boolean.TRUE, new String[] {"advconbaritemap", "advconbaritemap1"});
            getView().setEnable(Boolean.valueOf(false), new String[] {"loadfromcalsys"});
            getView().setEnable(Boolean.valueOf(enable_op), new String[] {"advconbaritemap", "advconbaritemap1"});
        }
        // When the form is opened with an isaddentry parameter, rows can be added but not deleted.
        if (getView().getFormShowParameter().getCustomParam("isaddentry") != null) {
            if ("A".equals(accountCostType) && accountrange_enable) {
                getView().setEnable(Boolean.FALSE, new String[] {"advconbaritemap3"});
                getView().setEnable(Boolean.TRUE, new String[] {"advconbaritemap2", "loadfromcalsys"});
            }
            if ("C".equals(accountCostType)) {
                getView().setEnable(Boolean.FALSE, new String[] {"advconbaritemap1"});
                // 新增利润中心分录后增加新增按钮
                getView().setEnable(Boolean.TRUE, new String[] {"advconbaritemap"});
            }
        }
    }

    /**
     * Hides the tab container, both pages and both key columns, then shows one scope. C shows the
     * profit-center page and deletes all orgentry rows. A with range control on shows the owner
     * page and deletes all profitcenterentry rows. B, D, or A with range control off leave
     * everything hidden and keep both entries, so changing the book type can discard entered scope
     * rows.
     */
    private void reSetCostAccountRange() {
        // 核算范围和分录要么显示货主分录，要么显示利润中心分录
        getView().setVisible(Boolean.FALSE, new String[] {"tabap"});
        getView().setVisible(Boolean.FALSE, new String[] {"tabpageap"});
        getView().setVisible(Boolean.FALSE, new String[] {"tabpageap1"});
        getView().setVisible(Boolean.FALSE, new String[] {"profitcenter", "org"});
        Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
        String accountcosttype = getAccountCostType();
        if ("C".equals(accountcosttype)) {
            getView().setVisible(Boolean.TRUE, new String[] {"tabap"});
            getView().setVisible(Boolean.TRUE, new String[] {"tabpageap"});
            getView().setVisible(Boolean.TRUE, new String[] {PROFIT_CENTER});
            if (getModel().getEntryRowCount("orgentry") > 0) {
                getModel().deleteEntryData("orgentry");
            }
        }
        if ("A".equals(accountcosttype) && accountrange_enable) {
            getView().setVisible(Boolean.TRUE, new String[] {"tabap"});
            getView().setVisible(Boolean.TRUE, new String[] {"tabpageap1"});
            getView().setVisible(Boolean.TRUE, new String[] {"org"});
            // 范围控制
            if (getModel().getEntryRowCount("profitcenterentry") > 0) {
                getModel().deleteEntryData("profitcenterentry");
            }
        }
    }

    /**
     * 获取当前账簿类别
     */
    private String getAccountCostType() {
        DynamicObject booktype =
                (getModel().getValue("booktype") == null) ? null : (DynamicObject)getModel().getValue("booktype");
        if (booktype != null && !StringUtils.isEmpty(booktype.getString("groupcosttype"))) {
            return booktype.getString("groupcosttype");
        }
        return null;
    }
}
