/*
 * Backs a query form that finds loop records in cal_sortloop_info and shows them grouped in the
 * main entry, with the raw records of the selected group in a detail entry. Panel values,
 * optionally seeded from the form's custom parameters in beforeBindData, drive
 * resolveSeedLoopKeys. The sortlistid values it finds then drive a batched second query, whose
 * rows are grouped by GroupKey into one main-entry row each, with the group's record ids stored in
 * loopinfoids_tag. Clicking a main row or running viewdetail reads that tag and reloads
 * entryentity1 by id. The cached sccnColumnsAvailable flag and the targetSccns set are shared by
 * both queries and the detail fill, so selected columns and SCC conditions stay consistent, while
 * translateValue turns value strings into display text using cal_costrecord field properties.
 */
package kd.fi.cal.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 * 循环结果查询：按面板条件查询 cal_sortloop_info，聚合后展示到主分录 entryentity。
 * - 元数据字段 ssccn/tsccn 对应 DB 列 fssccn/ftsccn。
 * - 每一行按 (groupno, sortlistid, ssccn, tsccn, smaterial, tmaterial, scalrange, tcalrange,
 * sdividebasisvalue, tdividebasisvalue, scaldimensionvalue, tcaldimensionvalue) 聚合。
 * - 若元数据上没有 ssccn/tsccn 字段，则不参与分组、不参与过滤，按 sortlistid 单维度收敛。
 * - 选中行后，下方子分录 entryentity1 按该行 loopinfoids_tag 中的 id 联查 cal_sortloop_info 明细。
 * - 年期间按 period 范围过滤。
 */
public class SortLoopFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(SortLoopFormPlugin.class);

    /** 按钮：查询 */
    private static final String OP_QUERY = "query";

    /** 按钮：查看明细（填充明细分录） */
    private static final String OP_VIEW_DETAIL = "viewdetail";

    /** 主分录 key */
    private static final String ENTRY_KEY = "entryentity";

    /** 子明细分录 key（呈现未聚合的原始数据） */
    private static final String DETAIL_ENTRY_KEY = "entryentity1";

    /** 按 sortlistid 分批查询时每批 IN 的个数 */
    private static final int BATCH_SIZE = 2000;

    /**
     * 查询面板字段
     */
    private static final String F_CALORG = "calorgfilter";                    // 核算组织
    private static final String F_COSTACCOUNT = "costaccountfilter";          // 成本账簿
    private static final String F_PERIOD_START = "startperiod";               // 年期间 起始
    private static final String F_PERIOD_END = "endperiod";                   // 年期间 截止
    private static final String F_MATERIAL = "materialfiter";                 // 物料（源/目标任一匹配）
    private static final String F_DIVIDEBASIS = "dividebasisfilter";          // 分摊依据
    private static final String F_CALDIMENSION = "caldimensionfilter";        // 核算维度
    private static final String F_DIVIDEBASIS_VAL = "dividebasisvaluefilter";   // 分摊依据取值（文本输入）
    private static final String F_CALDIMENSION_VAL = "caldimensionvaluefilter";   // 核算维度取值（文本输入）
    private static final String F_DIVIDEBASIS_VAL_SHOW = "dividebasisvalueshow";   // 分摊依据取值展示（只读）
    private static final String F_CALDIMENSION_VAL_SHOW = "caldimensionvalueshow";   // 核算维度取值展示（只读）

    /** 跳转参数键（与面板字段同名） */
    private static final String P_COSTACCOUNT = "costaccountfilter";
    private static final String P_PERIOD_START = "startperiod";
    private static final String P_PERIOD_END = "endperiod";
    private static final String P_CALORG = "calorgfilter";
    private static final String P_MATERIAL = "materialfiter";
    private static final String P_DIVIDEBASIS = "dividebasisfilter";
    private static final String P_CALDIMENSION = "caldimensionfilter";
    private static final String P_DIVIDEBASIS_VAL = "dividebasisvaluefilter";
    private static final String P_CALDIMENSION_VAL = "caldimensionvaluefilter";

    /** 跳转携带的 SCC 参数（支持数字 / 单值字符串 / 逗号分隔多值字符串） */
    private static final String P_SSCCN = "ssccn";
    private static final String P_TSCCN = "tsccn";

    /**
     * 由跳转参数解析得到的目标 SCC 集合；非空时仅展示这几组 SCC 的循环结果。
     * 注意：当 cal_sortloop_info 元数据上没有 ssccn/tsccn 字段时，
     * 该集合不生效，不按 SCC 过滤。
     */
    private final Set<Long> targetSccns = new HashSet<Long>();

    /**
     * 标记 cal_sortloop_info 元数据是否包含 ssccn/tsccn 字段（经模型探测）。
     * 懒加载一次后缓存；为 false 时整个插件降级到"仅按 sortlistid 收敛"。
     */
    private Boolean sccnColumnsAvailable;

    /**
     * Hooks this plugin onto the main grid only, so entryRowClick fires for clicks on entryentity
     * rows and never for the detail entry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the entryentity control is an EntryGrid; any other control type fails
        // here with a ClassCastException while listeners are being registered.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * Runs before binding, so the panel values copied here are already in the model when
     * afterBindData checks permission and runs the first query.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        // 从服务端穿透下来的数据是放置在FormShowParameter-CustomParam的map中的
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> custom = showParam.getCustomParams();
        // Without custom parameters the panel keeps its defaults and targetSccns stays empty, so
        // the first query has no SCC restriction.
        if (custom == null || custom.isEmpty()) {
            return;
        }
        // 面板查询字段
        setIfPresent(model, F_CALORG, custom.get(F_CALORG));
        setIfPresent(model, F_COSTACCOUNT, custom.get(F_COSTACCOUNT));
        setIfPresent(model, F_PERIOD_START, custom.get(F_PERIOD_START));
        setIfPresent(model, F_PERIOD_END, custom.get(F_PERIOD_END));
        setIfPresent(model, F_MATERIAL, custom.get(F_MATERIAL));
        setIfPresent(model, F_DIVIDEBASIS, custom.get(F_DIVIDEBASIS));
        setIfPresent(model, F_CALDIMENSION, custom.get(F_CALDIMENSION));
        setIfPresent(model, F_DIVIDEBASIS_VAL, custom.get(F_DIVIDEBASIS_VAL));
        setIfPresent(model, F_CALDIMENSION_VAL, custom.get(F_CALDIMENSION_VAL));
        // SCC 跳转参数：数字，或 "1, 2, 3" / 单个 "1" 形式的字符串，这里转换为数值型 sccn id 集合
        // 仅用于结果过滤，不写入面板字段。
        collectSccnParam(custom.get(P_SSCCN));
        // Target SCC values go into the same set as source values, so later filters match a record
        // whose ssccn or tsccn is in the union of both parameters.
        collectSccnParam(custom.get(P_TSCCN));
    }

    /**
     * 把跳转传入的 ssccn/tsccn 参数（字符串/数字）解析后加入 targetSccns 集合（去重，仅保留正数）。
     */
    private void collectSccnParam(Object raw) {
        // Accumulates into targetSccns and never clears it, so the set only grows over the form's
        // lifetime. Non-positive ids are dropped in both branches.
        if (raw == null) {
            return;
        }
        // longValue truncates fractions: 7.9 becomes 7, while 0 or -3 are ignored.
        if (raw instanceof Number) {
            long v = ((Number) raw).longValue();
            if (v > 0) {
                targetSccns.add(v);
            }
            return;
        }
        String s = raw.toString().trim();
        if (s.isEmpty()) {
            return;
        }
        // Example: "12, ,abc,-5,7" gives tokens "12", "", "abc", "-5", "7"; the blank is skipped,
        // "abc" is logged and skipped, -5 is dropped, so 12 and 7 are added.
        for (String token : s.split(",")) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            try {
                long v = Long.parseLong(t);
                if (v > 0) {
                    targetSccns.add(v);
                }
            } catch (NumberFormatException ex) {
                // Bad tokens are logged at debug level only, so a malformed parameter silently
                // narrows or removes the SCC restriction.
                logger.debug("collectSccnParam: skip invalid sccn token=" + t);
            }
        }
    }

    /**
     * The permission check comes first; without it neither the display fields are refreshed nor a
     * query runs, so both entries stay as bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 打开页面时也可能带有查询过滤条件回传值，加载完成后直接进行一次查询
        // 取用户权限，没有“查询”权限的，应给相应提示，不执行查询
        if (!hasCalOutRptViewPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("无“出库核算报告”的“查询”权限，请联系管理员。", "CalculateOutRptPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 根据"分摊依据取值/核算维度取值"，反查展示文本并同步到只读文本输入框
        refreshFilterValueShow();
        // query itself refreshes the display fields again, so the preceding call only matters when
        // query returns before rendering anything else.
        query();
    }

    /**
     * 校验当前用户是否有出库核算报告的查询权限
     */
    private boolean hasCalOutRptViewPerm() {
        // The permission is looked up for the user of the current request context.
        Long userId = RequestContext.get().getCurrUserId();
        // Permission is checked against the cal_calculateoutrpt entity with a fixed permission
        // item id, not against this form's own entity.
        return PermissionHelper.ishasPerm(userId, "cal_calculateoutrpt", "47150e89000000ac");
    }

    /**
     * Operation results that are null or unsuccessful stop here, so neither query nor viewdetail
     * runs after a failed operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = event.getOperateKey();
        switch (operateKey) {
            case OP_QUERY:
                // The query button rechecks permission on every run; viewdetail has no such check
                // and only reads records whose ids are already in the main entry.
                if (!hasCalOutRptViewPerm()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无“出库核算报告”的“查询”权限，请联系管理员。", "CalculateOutRptPlugin_1", "fi-cal-formplugin", new Object[0]));
                    return;
                }
                query();
                break;
            case OP_VIEW_DETAIL:
                viewDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Calls the interface default first, then reloads the detail entry for the row the model now
     * reports as current.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        // Events from sources other than an EntryGrid are ignored.
        if (!(source instanceof EntryGrid)) {
            return;
        }
        // 点击单据分录时，刷新下方子分录
        viewDetail();
    }

    // ------------------------------------------------------------------------
    // 查询：主分录 + 按当前选中行刷新子分录明细
    // ------------------------------------------------------------------------

    /**
     * 面板查询：按面板条件过滤 cal_sortloop_info 得到命中的循环键，
     * 再按 sortlistid 分批拉取明细，按分组键聚合到主分录 entryentity。
     */
    private void query() {
        // 确保面板 分摊依据取值/核算维度取值 的展示字段是最新的
        refreshFilterValueShow();
        // First pass: applies every panel condition and returns distinct loop keys; an empty
        // result means nothing matched the panel.
        Set<LoopKey> seedKeys = resolveSeedLoopKeys();
        // On no match the main entry is cleared, but entryentity1 keeps whatever details were last
        // loaded.
        if (seedKeys.isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDString("不存在循环单据。",
                            "SortLoopFormPlugin_0", "fi-cal-formplugin", new Object[]{}));
            clearEntry();
            return;
        }
        // Second pass: loads every record sharing a matched sortlistid, one DataSet per batch,
        // each of which must be closed here.
        List<DataSet> dataSets = batchQueryLoopInfoByKeys(seedKeys);
        if (dataSets.isEmpty()) {
            clearEntry();
            return;
        }

        // 流式聚合：按分组键收集每组的循环信息 id（LinkedHashSet 去重并保持顺序）。
        // 元数据没有 ssccn/tsccn 时，这两个分组维度取 null，不参与分组。
        final boolean sccnInRows = isSccnColumnsAvailable();
        // LinkedHashMap keeps groups in first-seen order, so main rows follow the order in which
        // batches and their rows were read.
        Map<GroupKey, GroupAgg> groupMap = new LinkedHashMap<GroupKey, GroupAgg>();
        // Each DataSet is closed in its own finally block once its rows have been aggregated.
        for (DataSet ds : dataSets) {
            try {
                for (Row row : ds) {
                    // Material and range values go through toLong because the Row value type is
                    // not assumed; SCC parts are null when the columns are absent, so they never
                    // split groups then.
                    GroupKey key = new GroupKey(
                            row.getLong("groupno"),
                            row.getLong("sortlistid"),
                            sccnInRows ? row.getLong("ssccn") : null,
                            sccnInRows ? row.getLong("tsccn") : null,
                            toLong(row.get("smaterial")),
                            toLong(row.get("tmaterial")),
                            toLong(row.get("scalrange")),
                            toLong(row.get("tcalrange")),
                            row.getString("sdividebasisvalue"),
                            row.getString("tdividebasisvalue"),
                            row.getString("scaldimensionvalue"),
                            row.getString("tcaldimensionvalue"));
                    // Only the first row of a group is kept as its sample; later rows of the same
                    // key add only their ids.
                    GroupAgg agg = groupMap.computeIfAbsent(key, k -> new GroupAgg(row));
                    // Records with a null or zero id still shape the group but are not listed, so
                    // a group can end up with an empty loopinfoids_tag, which viewDetail then
                    // rejects.
                    Long fid = row.getLong("id");
                    if (fid != null && fid != 0L) {
                        agg.loopInfoIds.add(fid);
                    }
                }
            } finally {
                ds.close();
            }
        }

        // 写主分录
        IDataModel model = this.getModel();
        // Old rows are deleted inside the same init bracket as the new ones, and the grid is
        // refreshed once with updateView after endInit.
        model.beginInit();
        model.deleteEntryData(ENTRY_KEY);
        // Built once per query and reused for every row instead of per translation.
        Map<String, IDataEntityProperty> propertyMap = buildCostRecordPropertyMap();
        int rowIndex = 0;
        for (GroupAgg agg : groupMap.values()) {
            fillEntryRow(model, rowIndex++, agg, propertyMap);
        }
        model.endInit();
        // 一次性刷新 UI
        this.getView().updateView(ENTRY_KEY);
    }

    /**
     * 按面板条件查询命中的 LoopKey 集合。
     * 元数据没有 ssccn/tsccn 时，不查询也不过滤这两个字段。
     */
    private Set<LoopKey> resolveSeedLoopKeys() {
        // Each panel condition is optional; only the ones with a value are ANDed together, and the
        // select list depends on whether the SCC columns exist.
        IDataModel model = this.getModel();
        // Stays null until the first condition; the and helper then starts the chain with that
        // condition.
        QFilter filter = null;

        // 成本账簿：同时兼容 源/目标
        Object costaccount = getBasedataId(model, F_COSTACCOUNT);
        if (costaccount != null) {
            // Source and target columns are ORed, then ANDed with the other conditions. Example:
            // account 100 and material 5 give (scostaccount=100 or tcostaccount=100) and
            // (smaterial=5 or tmaterial=5).
            QFilter f = new QFilter("scostaccount", "=", costaccount)
                    .or(new QFilter("tcostaccount", "=", costaccount));
            filter = and(filter, f);
        }
        // 核算组织：同时兼容 源/目标
        Object calorg = getBasedataId(model, F_CALORG);
        if (calorg != null) {
            QFilter f = new QFilter("scalorg", "=", calorg)
                    .or(new QFilter("tcalorg", "=", calorg));
            filter = and(filter, f);
        }
        // 物料：同时兼容 源/目标
        Object material = getBasedataId(model, F_MATERIAL);
        if (material != null) {
            QFilter f = new QFilter("smaterial", "=", material)
                    .or(new QFilter("tmaterial", "=", material));
            filter = and(filter, f);
        }
        // 年期间：起始 >=、截止 <=
        Object periodStart = getBasedataId(model, F_PERIOD_START);
        // The period bounds compare the stored period value with the primary key of the selected
        // period, so the range follows key order. Either bound may be set alone.
        if (periodStart != null) {
            filter = and(filter, new QFilter("period", ">=", periodStart));
        }
        Object periodEnd = getBasedataId(model, F_PERIOD_END);
        if (periodEnd != null) {
            filter = and(filter, new QFilter("period", "<=", periodEnd));
        }
        // 分摊依据取值 / 核算维度取值：同时兼容 源/目标（文本输入框，按字符串等值匹配）
        Object dividebasisVal = getStringValue(model, F_DIVIDEBASIS_VAL);
        // The value text must match the stored string exactly after trimming the panel input; no
        // partial matching is applied.
        if (dividebasisVal != null) {
            QFilter f = new QFilter("sdividebasisvalue", "=", dividebasisVal)
                    .or(new QFilter("tdividebasisvalue", "=", dividebasisVal));
            filter = and(filter, f);
        }
        Object caldimensionVal = getStringValue(model, F_CALDIMENSION_VAL);
        if (caldimensionVal != null) {
            QFilter f = new QFilter("scaldimensionvalue", "=", caldimensionVal)
                    .or(new QFilter("tcaldimensionvalue", "=", caldimensionVal));
            filter = and(filter, f);
        }
        // SCC 过滤：仅在元数据包含 ssccn/tsccn 时生效
        boolean sccnAvailable = isSccnColumnsAvailable();
        // An SCC set passed in without the metadata columns is ignored rather than producing a
        // query on unknown fields.
        if (!targetSccns.isEmpty() && sccnAvailable) {
            QFilter f = new QFilter("ssccn", "in", targetSccns)
                    .or(new QFilter("tsccn", "in", targetSccns));
            filter = and(filter, f);
        }

        Set<LoopKey> keys = new HashSet<LoopKey>();
        // ssccn and tsccn are selected only when the metadata has them, matching the reads guarded
        // by the same flag below.
        String selectFields = sccnAvailable
                ? "period,groupno,sortlistid,ssccn,tsccn"
                : "period,groupno,sortlistid";
        // When no panel condition is set, the filter argument is null.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".resolveSeedLoopKeys", "cal_sortloop_info",
                selectFields,
                filter == null ? null : filter.toArray(), null);
        try {
            for (Row row : ds) {
                Long period = row.getLong("period");
                Long groupno = row.getLong("groupno");
                Long sortlistid = row.getLong("sortlistid");
                Long ssccn = sccnAvailable ? row.getLong("ssccn") : null;
                Long tsccn = sccnAvailable ? row.getLong("tsccn") : null;
                // Rows without a usable sortlistid are dropped because the second pass queries by
                // sortlistid only.
                if (sortlistid == null || sortlistid == 0L) {
                    continue;
                }
                // Keys are deduplicated by all five parts, but the second pass only uses
                // sortlistid, so records sharing a matched sortlistid are loaded even if they fall
                // outside the panel's org, account, period or material conditions.
                keys.add(new LoopKey(period, groupno, sortlistid, ssccn, tsccn));
            }
        } finally {
            ds.close();
        }
        logger.info("SortLoopFormPlugin.resolveSeedLoopKeys: {} loop keys, "
                        + "targetSccns={}, sccnAvailable={}",
                keys.size(), targetSccns, sccnAvailable);
        return keys;
    }

    /**
     * 探测 cal_sortloop_info 元数据是否包含 ssccn/tsccn 字段，结果缓存：
     *  - true  : 启用 SCC 维度；
     *  - false : 退化为"只按 sortlistid 维度收敛"，查询字段、过滤条件都不再携带 ssccn/tsccn。
     * 探测异常时按 false 处理。
     */
    private boolean isSccnColumnsAvailable() {
        // Cached per plugin instance; the metadata is inspected at most once for the form's
        // lifetime.
        if (sccnColumnsAvailable != null) {
            return sccnColumnsAvailable;
        }
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_sortloop_info");
            // Both fields must exist; having only one of them counts as unavailable.
            boolean has = entityType.getAllFields().containsKey("ssccn")
                    && entityType.getAllFields().containsKey("tsccn");
            if (!has) {
                logger.warn("SortLoopFormPlugin: cal_sortloop_info 元数据上未发现 ssccn/tsccn 字段，"
                        + "退化为按 sortlistid 单维度收敛（与改造前一致）。若需启用 SCC 集团精确联查，"
                        + "请刷新元数据并补齐 DB 列 fssccn/ftsccn。");
            }
            // Caching false as well as true means later calls never log the warning again.
            sccnColumnsAvailable = has;
        } catch (Exception ex) {
            logger.warn("SortLoopFormPlugin: 探测 ssccn/tsccn 字段失败，退化为 sortlistid 单维度收敛", ex);
            // A failed lookup is cached as unavailable, so it is not retried on later queries of
            // the same form.
            sccnColumnsAvailable = Boolean.FALSE;
        }
        return sccnColumnsAvailable;
    }

    /**
     * Null base means no condition yet; the returned filter then is cond itself, otherwise
     * base.and(cond).
     */
    private QFilter and(QFilter base, QFilter cond) {
        return base == null ? cond : base.and(cond);
    }

    /**
     * 按 sortlistid 分批（每批 BATCH_SIZE 个）查询 cal_sortloop_info 明细：
     * 元数据包含 ssccn/tsccn 且有目标 SCC 时，附加 ssccn/tsccn IN 过滤。
     * 每批返回一个 DataSet，由调用方负责关闭。
     */
    private List<DataSet> batchQueryLoopInfoByKeys(Set<LoopKey> keys) {
        // Returns an immutable empty list; callers only iterate it.
        if (keys.isEmpty()) {
            return Collections.<DataSet>emptyList();
        }
        // A HashSet removes sortlistids repeated across keys; its iteration order decides which
        // ids land in which batch.
        Set<Long> sortListIds = new HashSet<Long>(32);
        for (LoopKey k : keys) {
            sortListIds.add(k.sortlistid);
        }
        List<Long> all = new ArrayList<Long>(sortListIds);
        List<DataSet> result = new ArrayList<DataSet>(32);
        String algoKey = this.getClass().getName() + ".batchQueryLoopInfoByKeys";
        boolean sccnAvailable = isSccnColumnsAvailable();
        String sccnSelect = sccnAvailable ? "ssccn,tsccn," : "";
        // 字段清单：通用字段 + 分摊依据/核算维度及其字段串与取值
        String selectFields =
                "id,sortlistid,groupno,period," + sccnSelect
                        + "scalorg,scostaccount,sbizentityobject,sbillno,smaterial,sstorageorgunit,swarehouse,scalrange,"
                        + "sdividebasis,sdividebasis.dividebasis as sdividebasisstr,scaldimension,scaldimension.caldimension as scaldimensionstr,"
                        + "sdividebasisvalue,scaldimensionvalue,sbaseunit,sbaseqty,slocalcurrency,sunitactualcost,sactualcost,sdimensionkey,"
                        + "tcalorg,tcostaccount,tbizentityobject,tbillno,tmaterial,tstorageorgunit,twarehouse,tcalrange,"
                        + "tdividebasis,tdividebasis.dividebasis as tdividebasisstr,tcaldimension,tcaldimension.caldimension as tcaldimensionstr,"
                        + "tdividebasisvalue,tcaldimensionvalue,tbaseunit,tbaseqty,tlocalcurrency,tunitactualcost,tactualcost,"
                        + "tdimensionkey";
        // Example: 4500 ids give batches of indexes 0 to 1999, 2000 to 3999 and 4000 to 4499, so
        // three DataSets are returned.
        for (int i = 0; i < all.size(); i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, all.size());
            // Copies the subList view so each filter holds its own list rather than a view over
            // all.
            List<Long> batch = new ArrayList<Long>(all.subList(i, end));
            QFilter f = new QFilter("sortlistid", "in", batch);
            // 仅当 SCC 字段可用时才把 ssccn/tsccn 过滤下推到 DB
            if (!targetSccns.isEmpty() && sccnAvailable) {
                QFilter sccnFilter = new QFilter("ssccn", "in", targetSccns)
                        .or(new QFilter("tsccn", "in", targetSccns));
                f = f.and(sccnFilter);
            }
            OrmInput input = new OrmInput(algoKey,
                    "cal_sortloop_info", selectFields, f.toArray());
            // Each batch gets its own Algo DataSet built from the ORM input; the algo key is
            // shared across batches and reused as the input name.
            DataSet ds = Algo.create(algoKey).createDataSet(new Input[]{input});
            result.add(ds);
        }
        return result;
    }

    /**
     * 面板查询命中的循环键；SCC 字段不可用时 ssccn/tsccn 为 null。
     */
    private static final class LoopKey {
        /**
         * Equality covers all five parts, so one sortlistid seen in two periods gives two keys,
         * which the batch query collapses back to a single id.
         */
        final Long period;
        final Long groupno;
        final Long sortlistid;
        final Long ssccn;      // 源 SCC（可能为 null）
        final Long tsccn;      // 目标 SCC（可能为 null）

        LoopKey(Long period, Long groupno, Long sortlistid, Long ssccn, Long tsccn) {
            this.period = period;
            this.groupno = groupno;
            this.sortlistid = sortlistid;
            this.ssccn = ssccn;
            this.tsccn = tsccn;
        }

        /**
         * Uses Objects.equals so null parts, as for SCC when the columns are absent, compare equal
         * to each other.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LoopKey)) {
                return false;
            }
            LoopKey k = (LoopKey) o;
            return Objects.equals(period, k.period)
                    && Objects.equals(groupno, k.groupno)
                    && Objects.equals(sortlistid, k.sortlistid)
                    && Objects.equals(ssccn, k.ssccn)
                    && Objects.equals(tsccn, k.tsccn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(period, groupno, sortlistid, ssccn, tsccn);
        }
    }

    /**
     * 面板上为文本输入框的字段（分摊依据取值 / 核算维度取值）取字符串值；
     * 去除两端空白后非空时返回字符串，否则返回 null，调用方据此跳过该维度过滤。
     */
    private String getStringValue(IDataModel model, String key) {
        // A getValue failure, such as a key not present on the form, is treated like an empty
        // field.
        Object v;
        try {
            v = model.getValue(key);
        } catch (Exception ex) {
            return null;
        }
        if (v == null) {
            return null;
        }
        // Example: "  A_1 " gives "A_1", while "   " gives null so the condition is skipped.
        String s = v.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * 把一个分组写入主分录。
     * - 展示字段直接取样本行（同组取值相同）；
     * - 分摊依据/核算维度取值翻译为展示文本；
     * - 该组的循环信息 id 以 “,” 拼接写入 loopinfoids_tag。
     */
    private void fillEntryRow(IDataModel model, int rowIndex, GroupAgg agg,
                              Map<String, IDataEntityProperty> propertyMap) {
        // Appends a row; callers pass rowIndex values 0, 1, 2 in the same order, so each index
        // points at the row just created.
        model.createNewEntryRow(ENTRY_KEY);
        Row sample = agg.sample;

        // 物料
        setEntryIfPresent(model, "smaterial", rowIndex, sample.get("smaterial"));
        setEntryIfPresent(model, "tmaterial", rowIndex, sample.get("tmaterial"));
        // 核算范围
        setEntryIfPresent(model, "scalrange", rowIndex, sample.get("scalrange"));
        setEntryIfPresent(model, "tcalrange", rowIndex, sample.get("tcalrange"));

        // 取值原串
        String sDividebasisVal = sample.getString("sdividebasisvalue");
        String sCaldimensionVal = sample.getString("scaldimensionvalue");
        String tDividebasisVal = sample.getString("tdividebasisvalue");
        String tCaldimensionVal = sample.getString("tcaldimensionvalue");
        setEntryIfPresent(model, "sdividebasisvalue", rowIndex, sDividebasisVal);
        setEntryIfPresent(model, "scaldimensionvalue", rowIndex, sCaldimensionVal);
        setEntryIfPresent(model, "tdividebasisvalue", rowIndex, tDividebasisVal);
        setEntryIfPresent(model, "tcaldimensionvalue", rowIndex, tCaldimensionVal);

        // 根据分摊依据/核算维度的字段，将取值转换为名称展示；翻译异常时展示原取值
        String[] sDivideBasisFields = splitFields(sample.getString("sdividebasisstr"));
        String[] sCaldimensionFields = splitFields(sample.getString("scaldimensionstr"));
        String[] tDivideBasisFields = splitFields(sample.getString("tdividebasisstr"));
        String[] tCaldimensionFields = splitFields(sample.getString("tcaldimensionstr"));
        setEntryIfPresent(model, "sdividebasisvalueshow", rowIndex, translateValue(sDivideBasisFields, propertyMap, sDividebasisVal));
        setEntryIfPresent(model, "scaldimensionvalueshow", rowIndex, translateValue(sCaldimensionFields, propertyMap, sCaldimensionVal));
        setEntryIfPresent(model, "tdividebasisvalueshow", rowIndex, translateValue(tDivideBasisFields, propertyMap, tDividebasisVal));
        setEntryIfPresent(model, "tcaldimensionvalueshow", rowIndex, translateValue(tCaldimensionFields, propertyMap, tCaldimensionVal));

        // Example: ids 11, 12, 15 in insertion order give "11,12,15", which parseLoopIds later
        // splits back.
        StringBuilder ids = new StringBuilder();
        for (Long id : agg.loopInfoIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        // An empty id set still writes "" because setEntryIfPresent only skips null.
        setEntryIfPresent(model, "loopinfoids_tag", rowIndex, ids.toString());
    }

    /**
     * 查询主分录当前行关联的循环明细，填充到 entryentity1。
     * <p>
     * 数据来源：主分录当前选中行的 loopinfoids_tag（逗号分隔的 id 串），按 id 查询。
     */
    private void viewDetail() {
        // A negative index means no current row, for example after the main entry was cleared.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
        if (rowIndex < 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("请先选择一行循环路径。",
                            "SortLoopFormPlugin_1", "fi-cal-formplugin", new Object[]{}));
            return;
        }

        // Only the ids stored with the row are used; the panel conditions are not reapplied, so
        // the details match what was aggregated when the main entry was last filled.
        Set<Long> loopIds = parseLoopIds(this.getModel().getValue("loopinfoids_tag", rowIndex));
        if (loopIds.isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDString("选中行未关联循环信息，无法联查。",
                            "SortLoopFormPlugin_2", "fi-cal-formplugin", new Object[]{}));
            return;
        }

        // The SCC columns are selected under the same cached flag that fillDetailRow checks, so it
        // only reads columns that were requested.
        String selectFields =
                "id,sdimensionkey,tdimensionkey," + (isSccnColumnsAvailable() ? "ssccn,tsccn," : "")
                        + "sbizentityobject,sbillno,smaterial,sstorageorgunit,swarehouse,scalrange,"
                        + "sdividebasis,sdividebasis.dividebasis as sdividebasisstr,scaldimension,scaldimension.caldimension as scaldimensionstr,"
                        + "sdividebasisvalue,scaldimensionvalue,sbaseunit,sbaseqty,slocalcurrency,sunitactualcost,sactualcost,"
                        + "tbizentityobject,tbillno,tmaterial,tstorageorgunit,twarehouse,tcalrange,"
                        + "tdividebasis,tdividebasis.dividebasis as tdividebasisstr,tcaldimension,tcaldimension.caldimension as tcaldimensionstr,"
                        + "tdividebasisvalue,tcaldimensionvalue,tbaseunit,tbaseqty,tlocalcurrency,tunitactualcost,tactualcost";
        // All ids of the row go into one IN condition.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".viewDetail",
                "cal_sortloop_info", selectFields,
                new QFilter("id", "in", loopIds).toArray(), null);

        IDataModel model = this.getModel();
        Map<String, IDataEntityProperty> propertyMap = buildCostRecordPropertyMap();

        // Previous detail rows are removed first, so the entry shows only the current row's
        // records.
        model.beginInit();
        model.deleteEntryData(DETAIL_ENTRY_KEY);
        int detailRow = 0;
        try {
            for (Row row : ds) {
                // The row is created before filling, and detailRow advances in step with it.
                model.createNewEntryRow(DETAIL_ENTRY_KEY);
                fillDetailRow(model, detailRow++, row, propertyMap);
            }
        } finally {
            ds.close();
        }
        model.endInit();
        this.getView().updateView(DETAIL_ENTRY_KEY);
    }

    /**
     * 把 loopinfoids_tag 字符串解析为 id 集合，跳过空白与非法片段。
     */
    private Set<Long> parseLoopIds(Object idsVal) {
        // Returns an empty set for null or blank input, which viewDetail reports as a row without
        // loop records.
        Set<Long> loopIds = new HashSet<Long>();
        if (idsVal == null) {
            return loopIds;
        }
        String s = idsVal.toString().trim();
        if (s.isEmpty()) {
            return loopIds;
        }
        // Example: "11, 12,x" gives 11 and 12; "x" is logged and skipped. Duplicates collapse and
        // insertion order is not kept.
        for (String token : s.split(",")) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            try {
                loopIds.add(Long.parseLong(t));
            } catch (NumberFormatException ex) {
                logger.warn("parseLoopIds: skip invalid loop id token=" + t);
            }
        }
        return loopIds;
    }

    /**
     * 把明细 DataSet 的一行（原始 cal_sortloop_info 记录）写入 entryentity1 的指定行。
     * 每行对应 cal_sortloop_info 的一条记录，未做聚合。
     */
    private void fillDetailRow(IDataModel model, int rowIndex, Row row,
                               Map<String, IDataEntityProperty> propertyMap) {
        // 维度 key
        setEntryIfPresent(model, "sdimensionkey", rowIndex, row.getString("sdimensionkey"));
        setEntryIfPresent(model, "tdimensionkey", rowIndex, row.getString("tdimensionkey"));

        // SCC（仅当查询字段中包含时）
        if (isSccnColumnsAvailable()) {
            // Guarded by the same flag that decided whether ssccn and tsccn were selected.
            setEntryIfPresent(model, "ssccn", rowIndex, row.getLong("ssccn"));
            setEntryIfPresent(model, "tsccn", rowIndex, row.getLong("tsccn"));
        }

        // 源方（前缀 s*）
        setEntryIfPresent(model, "sbizentityobject", rowIndex, row.get("sbizentityobject"));
        setEntryIfPresent(model, "sbillno", rowIndex, row.getString("sbillno"));
        setEntryIfPresent(model, "sstorageorgunit", rowIndex, row.get("sstorageorgunit"));
        setEntryIfPresent(model, "swarehouse", rowIndex, row.get("swarehouse"));
        setEntryIfPresent(model, "sbaseunit", rowIndex, row.get("sbaseunit"));
        setEntryIfPresent(model, "sbaseqty", rowIndex, row.get("sbaseqty"));
        setEntryIfPresent(model, "slocalcurrency", rowIndex, row.get("slocalcurrency"));
        setEntryIfPresent(model, "sunitactualcost", rowIndex, row.get("sunitactualcost"));
        setEntryIfPresent(model, "sactualcost", rowIndex, row.get("sactualcost"));

        // 源方 物料 / 核算范围 / 分摊依据 / 核算维度 及取值展示
        String sDividebasisVal = row.getString("sdividebasisvalue");
        String sCaldimensionVal = row.getString("scaldimensionvalue");
        // Source values are written to the ss*-prefixed keys of the detail entry. A
        // key missing from the detail entry is skipped by setEntryIfPresent.
        setEntryIfPresent(model, "ssmaterial", rowIndex, row.get("smaterial"));
        setEntryIfPresent(model, "sscalrange", rowIndex, row.get("scalrange"));
        setEntryIfPresent(model, "ssdividebasis", rowIndex, row.get("sdividebasis"));
        setEntryIfPresent(model, "sscaldimension", rowIndex, row.get("scaldimension"));
        setEntryIfPresent(model, "ssdividebasisvalue", rowIndex, sDividebasisVal);
        setEntryIfPresent(model, "sscaldimensionvalue", rowIndex, sCaldimensionVal);
        setEntryIfPresent(model, "ssdividebasisvalueshow", rowIndex,
                translateValue(splitFields(row.getString("sdividebasisstr")), propertyMap, sDividebasisVal));
        setEntryIfPresent(model, "sscaldimensionvalueshow", rowIndex,
                translateValue(splitFields(row.getString("scaldimensionstr")), propertyMap, sCaldimensionVal));

        // 目标方（前缀 t*）
        setEntryIfPresent(model, "tbizentityobject", rowIndex, row.get("tbizentityobject"));
        setEntryIfPresent(model, "tbillno", rowIndex, row.getString("tbillno"));
        setEntryIfPresent(model, "tstorageorgunit", rowIndex, row.get("tstorageorgunit"));
        setEntryIfPresent(model, "twarehouse", rowIndex, row.get("twarehouse"));
        setEntryIfPresent(model, "tbaseunit", rowIndex, row.get("tbaseunit"));
        setEntryIfPresent(model, "tbaseqty", rowIndex, row.get("tbaseqty"));
        setEntryIfPresent(model, "tlocalcurrency", rowIndex, row.get("tlocalcurrency"));
        setEntryIfPresent(model, "tunitactualcost", rowIndex, row.get("tunitactualcost"));
        setEntryIfPresent(model, "tactualcost", rowIndex, row.get("tactualcost"));

        // 目标方 物料 / 核算范围 / 分摊依据 / 核算维度 及取值展示
        String tDividebasisVal = row.getString("tdividebasisvalue");
        String tCaldimensionVal = row.getString("tcaldimensionvalue");
        // Target material, range, basis and dimension go to tt-prefixed keys, mirroring the
        // ss-prefixed source keys above; keys the detail entry lacks are skipped.
        setEntryIfPresent(model, "ttmaterial", rowIndex, row.get("tmaterial"));
        setEntryIfPresent(model, "ttcalrange", rowIndex, row.get("tcalrange"));
        setEntryIfPresent(model, "ttdividebasis", rowIndex, row.get("tdividebasis"));
        setEntryIfPresent(model, "ttcaldimension", rowIndex, row.get("tcaldimension"));
        setEntryIfPresent(model, "ttdividebasisvalue", rowIndex, tDividebasisVal);
        setEntryIfPresent(model, "ttcaldimensionvalue", rowIndex, tCaldimensionVal);
        setEntryIfPresent(model, "ttdividebasisvalueshow", rowIndex,
                translateValue(splitFields(row.getString("tdividebasisstr")), propertyMap, tDividebasisVal));
        setEntryIfPresent(model, "ttcaldimensionvalueshow", rowIndex,
                translateValue(splitFields(row.getString("tcaldimensionstr")), propertyMap, tCaldimensionVal));
    }

    /**
     * 按字段顺序把取值串翻译为展示文本：
     * 含 "&" 时多组取值以 "&@," 分隔，否则以 "&" 分隔；组内取值以 "_@,"（若包含）或 "_" 分隔，并与 fields 逐一对应。
     * 组内以 "+" 连接，组间以 ";" 连接；字段数少于组内取值数时该组不翻译。
     *
     * @param fields      字段名数组（按取值顺序）
     * @param propertyMap cal_costrecord 的字段属性
     * @param idValues    取值串
     *
     * @return 展示文本；取值或字段为空时返回空串；翻译异常时返回 idValues 原串
     */
    String translateValue(String[] fields, Map<String, IDataEntityProperty> propertyMap, String idValues) {
        // 取值或字段为空时不展示
        if (idValues == null || idValues.isEmpty() || fields == null || fields.length == 0) {
            // Any of the four empty cases yields an empty display text rather than the raw value.
            return "";
        }
        try {
            // Groups are split on "&@," when the string holds any "&", else on "&", which leaves
            // one group. Example: fields material,warehouse and "1_2&@,3_4" give groups "1_2" and
            // "3_4", rendered as "A+B;C+D" with each part translated.
            String outConnector = idValues.contains("&") ? "&@," : "&";
            String[] singleValues = idValues.split(outConnector);
            StringBuilder sb = new StringBuilder();
            for (String singleValue : singleValues) {
                // Each group picks its own separator, so one group may use "_@," while another
                // uses "_".
                String connector = singleValue.contains("_@,") ? "_@," : "_";
                String[] values = singleValue.split(connector);
                for (int i = 0; i < values.length; i++) {
                    String value = values[i];
                    // Evaluated on the first part, so a group with more parts than fields
                    // contributes nothing to the result.
                    if (fields.length < values.length) {
                        // 字段数少于取值数，无法逐一对应，跳过该组
                        break;
                    }
                    String field = fields[i];
                    IDataEntityProperty property = propertyMap.get(field);
                    // A field missing from cal_costrecord gives a null property and falls into the
                    // non-basedata branch of appendTranslated, showing the raw part.
                    appendTranslated(sb, field, property, value);
                    sb.append('+');
                }
                // Replaces the group's trailing '+' with ';'.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(';');
                }
            }
            if (sb.length() <= 0) {
                return "";
            }
            // Drops the final ';', so a single group yields just its parts joined by '+'.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (Exception ex) {
            // Any failure returns the whole raw string instead of a partial translation.
            logger.error("translateValue failed, fields=" + Arrays.toString(fields) + ", values=" + idValues, ex);
            return idValues;
        }
    }

    /**
     * 取一个字段取值的展示文本，按元数据类型分发：
     *  - BasedataProp：按 baseEntityId 查 name，name 为空则取 number；查不到时展示 id；
     *  - assist 字段 / FlexProp 及非基础资料：原样展示；
     *  - 空值、"#" 或基础资料 id 为 0 时展示“空”；取值不是数字时原样展示。
     */
    private void appendTranslated(StringBuilder sb, String field, IDataEntityProperty property, String value) {
        // The localized empty label is loaded on every call.
        String emptyLabel = ResManager.loadKDString("空", "SortLoopFormPlugin_3", "fi-cal-formplugin", new Object[0]);
        if (property instanceof BasedataProp) {
            // The lookup entity is the property's base entity, except for owner.
            String entityId = ((BasedataProp) property).getBaseEntityId();
            // owner 字段按 bos_org 取名称
            if ("owner".equals(field)) {
                // owner values are looked up in bos_org whatever base entity the property
                // declares.
                entityId = "bos_org";
            }
            // Blank and "#" are treated as empty before any numeric parsing.
            if (value == null || value.trim().isEmpty() || "#".equals(value)) {
                sb.append(emptyLabel);
                return;
            }
            // For assist and flex fields the id is shown as is; only 0 becomes the empty label,
            // and non-numeric text is shown raw.
            if ("assist".equals(field) || property instanceof FlexProp) {
                Long id;
                try {
                    id = Long.valueOf(value);
                } catch (NumberFormatException ex) {
                    sb.append(value);
                    return;
                }
                if (id.equals(0L)) {
                    sb.append(emptyLabel);
                } else {
                    sb.append(value);
                }
                return;
            }
            Long id;
            try {
                id = Long.valueOf(value);
            } catch (NumberFormatException ex) {
                sb.append(value);
                return;
            }
            if (id.equals(0L)) {
                sb.append(emptyLabel);
                return;
            }
            // Loads the referenced record by id from the platform cache for the chosen entity.
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entityId);
            // An id with no record is shown as the number itself.
            if (obj == null) {
                sb.append(id);
                return;
            }
            String name = obj.getString("name");
            // Falls back to number when name is null or empty.
            if (!StringUtils.isEmpty(name)) {
                sb.append(name);
            } else {
                sb.append(obj.getString("number"));
            }
        } else {
            // Fields that are not basedata show their raw value, with blank and "#" shown as the
            // empty label.
            if (value == null || value.trim().isEmpty() || "#".equals(value)) {
                sb.append(emptyLabel);
            } else {
                sb.append(value);
            }
        }
    }

    /** 取实体 cal_costrecord 的全部字段属性，按字段名建索引供行级查表复用。 */
    private Map<String, IDataEntityProperty> buildCostRecordPropertyMap() {
        // Keys are field names, matching the names found in the dividebasis and caldimension field
        // lists.
        Map<String, IDataEntityProperty> map = new HashMap<String, IDataEntityProperty>(64);
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
            for (IDataEntityProperty p : entityType.getAllFields().values()) {
                map.put(p.getName(), p);
            }
        } catch (Exception ex) {
            // On failure the map is returned empty or partly filled, so affected parts fall back
            // to raw values instead of names.
            logger.error("buildCostRecordPropertyMap failed", ex);
        }
        return map;
    }

    /**
     * 按逗号分割并去除两端空白，过滤空串；返回有序数组（保持拼装顺序用）。
     */
    private String[] splitFields(String csv) {
        // Example: " a, ,b," gives ["a", "b"]; order is kept because parts are matched to fields
        // by position.
        if (csv == null || csv.isEmpty()) {
            return new String[0];
        }
        String[] raw = csv.split(",");
        List<String> list = new ArrayList<String>(raw.length);
        for (String s : raw) {
            String t = s.trim();
            if (!t.isEmpty()) {
                list.add(t);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * 刷新面板上 分摊依据取值(dividebasisvaluefilter) / 核算维度取值(caldimensionvaluefilter)
     * 对应的展示字段(dividebasisvalueshow / caldimensionvalueshow)。
     * <p>
     * 仅在面板选定了对应的"分摊依据/核算维度"基础资料时才能拆解字段。
     * 未选择或取值为空时，展示字段置空串；拆解异常时退回原取值串。
     */
    private void refreshFilterValueShow() {
        // Called from afterBindData and from each query, so the read-only texts follow the current
        // panel values.
        IDataModel model = this.getModel();
        Map<String, IDataEntityProperty> propertyMap = buildCostRecordPropertyMap();

        // 分摊依据
        String dbVal = getStringValue(model, F_DIVIDEBASIS_VAL);
        // The field list is read from the dividebasis property of the selected basis record;
        // without a selected record nothing is translated.
        String dbFields = getBasedataPropertyString(model, F_DIVIDEBASIS, "dividebasis");
        // Both the value text and a field list are needed; otherwise the display becomes empty.
        String dbShow = (dbVal == null || dbFields == null || dbFields.isEmpty())
                ? null
                : translateValue(splitFields(dbFields), propertyMap, dbVal);
        // Passes "" instead of null because setIfPresent ignores null and would leave stale text.
        setIfPresent(model, F_DIVIDEBASIS_VAL_SHOW, dbShow == null ? "" : dbShow);

        // 核算维度
        String cdVal = getStringValue(model, F_CALDIMENSION_VAL);
        String cdFields = getBasedataPropertyString(model, F_CALDIMENSION, "caldimension");
        String cdShow = (cdVal == null || cdFields == null || cdFields.isEmpty())
                ? null
                : translateValue(splitFields(cdFields), propertyMap, cdVal);
        setIfPresent(model, F_CALDIMENSION_VAL_SHOW, cdShow == null ? "" : cdShow);
    }

    /**
     * 取基础资料控件中指定属性的 String 值（如 面板-dividebasisfilter 的 "dividebasis"）。
     * 基础资料控件的值是 DynamicObject，这里按 propertyKey 取字段。
     * 非 DynamicObject / 字段为空 / 取值异常时返回 null。
     */
    private String getBasedataPropertyString(IDataModel model, String controlKey, String propertyKey) {
        // getValue failures, values that are not DynamicObject (including null), missing
        // properties and empty strings all return null.
        Object v;
        try {
            v = model.getValue(controlKey);
        } catch (Exception ex) {
            return null;
        }
        if (!(v instanceof DynamicObject)) {
            return null;
        }
        try {
            // getString failures, such as a property the record lacks, are caught below and also
            // give null.
            String s = ((DynamicObject) v).getString(propertyKey);
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // 分组与聚合
    // ------------------------------------------------------------------------

    /**
     * 主分录分组键：groupno + sortlistid + 源/目标 SCC + 物料 + 核算范围 + 分摊依据值 + 核算维度值。
     * SCC 可用时，同一 sortlistid 下不同 ssccn/tsccn 的记录分为不同组，通过主分录多行展示；
     * SCC 不可用时 ssccn/tsccn 恒为 null，不影响分组。
     * 字符串取值为 null 时按空串处理。
     */
    private static final class GroupKey {
        /**
         * Grouping parts in the order used by equals and hashCode; Long parts may be null.
         */
        final Long groupno;
        final Long sortlistid;
        final Long ssccn;           // 源 SCC；SCC 不可用时恒为 null
        final Long tsccn;           // 目标 SCC；SCC 不可用时恒为 null
        final Long smaterial;
        final Long tmaterial;
        final Long scalrange;
        final Long tcalrange;
        final String sdividebasisvalue;
        final String tdividebasisvalue;
        final String scaldimensionvalue;
        final String tcaldimensionvalue;

        GroupKey(Long groupno, Long sortlistid,
                 Long ssccn, Long tsccn,
                 Long smaterial, Long tmaterial, Long scalrange, Long tcalrange,
                 String sdividebasisvalue, String tdividebasisvalue,
                 String scaldimensionvalue, String tcaldimensionvalue) {
            this.groupno = groupno;
            this.sortlistid = sortlistid;
            this.ssccn = ssccn;
            this.tsccn = tsccn;
            this.smaterial = smaterial;
            this.tmaterial = tmaterial;
            this.scalrange = scalrange;
            this.tcalrange = tcalrange;
            // null and "" map to the same group: a row with null sdividebasisvalue and one with ""
            // share a GroupKey.
            this.sdividebasisvalue = nullToEmpty(sdividebasisvalue);
            this.tdividebasisvalue = nullToEmpty(tdividebasisvalue);
            this.scaldimensionvalue = nullToEmpty(scaldimensionvalue);
            this.tcaldimensionvalue = nullToEmpty(tcaldimensionvalue);
        }

        private static String nullToEmpty(String s) {
            return s == null ? "" : s;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof GroupKey)) {
                return false;
            }
            GroupKey k = (GroupKey) o;
            // The string parts are compared with equals directly because the constructor never
            // leaves them null.
            return Objects.equals(groupno, k.groupno)
                    && Objects.equals(sortlistid, k.sortlistid)
                    && Objects.equals(ssccn, k.ssccn)
                    && Objects.equals(tsccn, k.tsccn)
                    && Objects.equals(smaterial, k.smaterial)
                    && Objects.equals(tmaterial, k.tmaterial)
                    && Objects.equals(scalrange, k.scalrange)
                    && Objects.equals(tcalrange, k.tcalrange)
                    && sdividebasisvalue.equals(k.sdividebasisvalue)
                    && tdividebasisvalue.equals(k.tdividebasisvalue)
                    && scaldimensionvalue.equals(k.scaldimensionvalue)
                    && tcaldimensionvalue.equals(k.tcaldimensionvalue);
        }

        @Override
        public int hashCode() {
            // Hashes the same twelve parts that equals compares, keeping the key usable in the
            // aggregation map.
            return Objects.hash(groupno, sortlistid, ssccn, tsccn, smaterial, tmaterial, scalrange, tcalrange,
                    sdividebasisvalue, tdividebasisvalue, scaldimensionvalue, tcaldimensionvalue);
        }
    }

    /**
     * 分组聚合槽位：持有组内首行作为样本取展示字段，以及该组的循环信息 id 集合（保持插入顺序）。
     */
    private static final class GroupAgg {
        /**
         * The first row read for the group; fillEntryRow takes every displayed value from it.
         */
        final Row sample;
        /**
         * Ids are deduplicated and kept in insertion order, which sets the order inside
         * loopinfoids_tag.
         */
        final LinkedHashSet<Long> loopInfoIds = new LinkedHashSet<Long>();

        GroupAgg(Row sample) {
            this.sample = sample;
        }
    }

    /**
     * Example: 4.7 as a Number gives 4, "42" gives 42, and "4.2" or "abc" give null, so unparsable
     * values all share the null group part.
     */
    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(v.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Clears only the main entry and refreshes its grid; the detail entry is left as it was.
     */
    private void clearEntry() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(ENTRY_KEY);
        model.endInit();
        this.getView().updateView(ENTRY_KEY);
    }

    // ------------------------------------------------------------------------
    // 通用 setter 封装：值为 null 时跳过；赋值失败（如 key 不存在）时只记录日志，不抛错
    // ------------------------------------------------------------------------

    private void setIfPresent(IDataModel model, String key, Object value) {
        // A null value never clears a field; callers that need to blank a field pass "".
        if (value == null) {
            return;
        }
        try {
            model.setValue(key, value);
        } catch (Exception ex) {
            // Failed assignments, such as unknown keys, are logged at debug level and otherwise
            // ignored.
            logger.debug("setIfPresent: skip key=" + key + ", value=" + value + ", err=" + ex.getMessage());
        }
    }

    private void setEntryIfPresent(IDataModel model, String key, int rowIndex, Object value) {
        // Null skips the row field; the same debug-only handling as setIfPresent applies to
        // failures.
        if (value == null) {
            return;
        }
        try {
            model.setValue(key, value, rowIndex);
        } catch (Exception ex) {
            logger.debug("setEntryIfPresent: skip key=" + key + ", err=" + ex.getMessage());
        }
    }

    /**
     * 取控件值；基础资料控件返回 DynamicObject 时取其主键，其他值原样返回。
     */
    private Object getBasedataId(IDataModel model, String key) {
        Object v;
        try {
            v = model.getValue(key);
        } catch (Exception ex) {
            return null;
        }
        if (v == null) {
            return null;
        }
        // Basedata fields return the primary key, so filters compare ids; other values, such as a
        // raw id already stored, pass through unchanged.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }
}
