package kd.fi.cal.common.constant;

/**
 * Keys of the module's parameters, kept in t_cal_dbparam (fkey).
 */
public class CalDbParamConstant {
    // 成本账簿启用货主范围控制
    public static final String ACCOUNTRANGE_ENABLE = "accountrange_enable";

    // 利润中心账簿的货主可选全部业务单元，不限于核算的业务单元
    public static final String PROFITCENTER_ORG_All = "profitcenter_org_all";

    // 调试模式：显示修复类按钮
    public static final String CAL_DEBUG_MODEL = "cal_debug_model";

    // 成本记录列表排序方式：A 不按主键倒序
    public static final String COSTRECORDLIST_ORDER_MODEL = "costrecordlist_order_model";

    // 销售发出凭证页面按核销状态过滤
    public static final String SALE_ISSUE_VOUCHER_ADJFILTER = "sale_issue_voucher_adjfilter";

    // 根据核销对应的最小记账日期查询采购数据（0 不启用）
    public static final String QUERY_PUR_BOOKDATE_MODEL = "query_pur_bookdate_model";

    // 采购核销记账日期的存量数据已更新
    public static final String PURWRITEOFF_UPDATE_HISDATA = "purwriteoff_update_hisdata";

    // 审核后显示金额为零的成本子要素行（"0" 不显示）
    public static final String BILL_SHOW_SUBELEMENTENTRY = "bill_show_subelemententry";

    // 启用核算计量单位
    public static final String ENABLE_CALUNIT = "enable_calunit";

    // 业财参数的历史数据已检查
    public static final String SCMBIZFIN_UPGRADED = "scmbizfin_upgraded";

    // 余额数据压缩存储
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    // 期末余额出单：每个后台任务的单据数
    public static final String EXCECOST_EXPORT_JOB_BATCH = "excecost_export_job_batch";

    // 期末余额出单：每张单据的分录上限
    public static final String EXCECOST_EXPORT_LIMIT = "excecost_export_limit";

    // 检查项联查的对象类型数上限
    public static final String CHECKITEM_LINK_PAGESIZE = "checkitem_link_pagesize";

    // 检查项每种对象类型联查的行数上限
    public static final String CHECKITEM_LINK_PAGE_ROWSIZE = "checkitem_link_page_rowsize";

    // 允许冲回当期的跌价准备
    public static final String ALLOW_CURRENT_PERIOD_PRICE_REV = "allow_current_period_price_rev";

    // 余额使用新模型（cal_bal）
    public static final String NEW_BALANCE_MODEL = "new_balance_model";

    // 后台任务的作业类型
    public static final String CAL_TASK_TYPE = "cal_task_type";

    // 关账走后台任务的起始货主数
    public static final String CLOSE_ACCOUNT_BATCH_SIZE = "close_account_batch_size";

    // 手工设置单据成组关系
    public static final String HAND_GROUPBILL_SETTING = "hand_groupbill_setting";

    // 手工设置业务成组关系时按天数拆分
    public static final String HAND_BIZGROUPBILL_SPLITDAY = "hand_bizgroupbill_splitday";

    // 批量同步显示批量暂估重估按钮
    public static final String ESTIMATEADJUST_MODEL = "estimateadjust_model";

    // 计价方案显示附加取价（成本子要素、源取价、目标取价列）
    public static final String COST_SHCEME_SHOW_SUBLEMENT = "cost_shceme_show_sublement";

    // 计价方案显示源取价和目标取价
    public static final String COST_SHCEME_SHOW_COSTPRICE = "cost_shceme_show_costprice";

    // 利润中心可选当期加权平均取价
    public static final String PROFITCENTER_SHOW_CURRENT_AVG = "profitcenter_show_current_avg";

    // 核算域余额随成组关系更新
    public static final String DOMAIN_BAL_ENABLE = "domain_bal_enable";

    /** Whether the in-cost calculation queries outsourced-in records. */
    public static final String CALCULATEINCOST_OM_QUERY = "calculateincost_om_query";

    /** The most rows a dynamic form shows. */
    public static final String DYNFORM_QUERY_MAXSIZE = "dynform_query_maxsize";

    /** The time limit of the in-cost calculation's data sets. */
    public static final String INCAL_DATASET_TIMEOUT = "incal_dataset_timeout";

    /** The batch size of the in-cost and abnormal cost updates. */
    public static final String CAL_IN_EXP_OUT_BATCH_SIZE = "cal_in_exp_out_batch_size";

    /** The time limit of the abnormal cost review's data sets. */
    public static final String EXPCOST_DATASET_TIMEOUT = "expcost_dataset_timeout";

    /** Whether the abnormal cost review leaves out records costed by in-time moving average. */
    public static final String EXPCOST_MOVE_AVG_WEIGHT_FILTER = "expcost_move_avg_weight_filter";

    /** Whether split entries are costed in time. */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";

    /** The size of the pieces a long in-list query is split into. */
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";

    // 矩阵核算写出库核算明细表
    public static final String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";

    // 业务成组关系查询结果的缓存秒数
    public static final String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";
}
