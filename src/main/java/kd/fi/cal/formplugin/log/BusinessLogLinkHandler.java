/*
 * Turns a LogLinkInfo into a show parameter that opens the target in a new main tab. Link type
 * "form" builds a BillShowParameter, and each top-level key of the filter JSON becomes a custom
 * param. Any other link type builds a ListShowParameter. For the calculation rule list, the filter
 * JSON is parsed into QFilters; for other lists the raw JSON is passed on as the "logLinkFilter"
 * custom param. handleLinkClick checks its input, shows the view, and turns failures into a tip,
 * while buildShowParameter only returns the parameter.
 */
package kd.fi.cal.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.model.LogLinkInfo;

/**
 * 日志跳转公共处理器
 *
 */
public class BusinessLogLinkHandler {

    private static final Log logger = LogFactory.getLog(BusinessLogLinkHandler.class);

    /** 跳转类型：表单 */
    private static final String LINK_TYPE_FORM = "form";

    /** 计算规则表单Id */
    private static final String FORM_CAL_BILLRULE = "cal_calbillrule";

    /**
     * The private constructor blocks instantiation because every member is static.
     */
    private BusinessLogLinkHandler() {
    }

    /**
     * 处理日志跳转公共方法
     *
     * 根据LogLinkInfo判断跳转类型（表单/列表），支持错误提示
     *
     * @param view 表单视图
     * @param linkInfo 日志跳转参数
     */
    public static void handleLinkClick(IFormView view, LogLinkInfo linkInfo) {
        // A null link or a null or empty target form id only logs a warning, and the view is never
        // touched.
        if (linkInfo == null || linkInfo.getTargetFormId() == null || linkInfo.getTargetFormId().isEmpty()) {
            logger.warn("跳转信息为空或目标表单标识为空");
            return;
        }
        try {
            // The link type must equal "form" exactly; null or any other value, such as "list",
            // opens a list.
            if (LINK_TYPE_FORM.equals(linkInfo.getLinkType())) {
                view.showForm(buildFormShowParameter(linkInfo));
            } else {
                view.showForm(buildListShowParameter(linkInfo));
            }
        } catch (Exception e) {
            // Any exception from building or showing is logged and turned into a tip notification,
            // not rethrown, so the caller's view stays usable.
            logger.error("跳转页面失败", e);
            view.showTipNotification(ResManager.loadKDString("目标页面不可用，请检查菜单配置。", "BusinessLogLinkHandler_1",
                    "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * 根据跳转类型构建ShowParameter
     */
    public static Object buildShowParameter(LogLinkInfo linkInfo) {
        // The result is typed Object, so callers must cast it to BillShowParameter or
        // ListShowParameter by the same link type rule.
        if (LINK_TYPE_FORM.equals(linkInfo.getLinkType())) {
            return buildFormShowParameter(linkInfo);
        }
        return buildListShowParameter(linkInfo);
    }

    /**
     * 构建列表跳转参数
     */
    private static ListShowParameter buildListShowParameter(LogLinkInfo linkInfo) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(linkInfo.getTargetFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (linkInfo.getFilterJson() != null && !linkInfo.getFilterJson().isEmpty()) {
            // Only "cal_calbillrule" gets its filter parsed here; other lists receive the raw JSON
            // string, which the target form must read itself.
            if (FORM_CAL_BILLRULE.equals(linkInfo.getTargetFormId())) {
                List<QFilter> qFilters = parseFilterJson(linkInfo.getFilterJson());
                // An empty list, from "{}" or from a parse failure, leaves the target list
                // unfiltered.
                if (!qFilters.isEmpty()) {
                    param.getListFilterParameter().setQFilters(qFilters);
                }
            } else {
                param.setCustomParam("logLinkFilter", linkInfo.getFilterJson());
            }
        }
        return param;
    }

    /**
     * 构建表单跳转参数
     */
    private static BillShowParameter buildFormShowParameter(LogLinkInfo linkInfo) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(linkInfo.getTargetFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (linkInfo.getFilterJson() != null && !linkInfo.getFilterJson().isEmpty()) {
            try {
                // For example, {"billno":"X1","org":100} sets two custom params, billno and org;
                // if parsing fails, a warning is logged and the form opens without them.
                JSONObject filterObj = JSON.parseObject(linkInfo.getFilterJson());
                for (Map.Entry<String, Object> entry : filterObj.entrySet()) {
                    param.setCustomParam(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                logger.warn("解析表单跳转过滤条件失败", e);
            }
        }
        return param;
    }

    /**
     * 解析过滤条件JSON，转为QFilter列表
     * 格式：{"字段名": 值} 或 {"字段名": [值1, 值2]}
     */
    private static List<QFilter> parseFilterJson(String filterJson) {
        List<QFilter> qFilters = new ArrayList<>();
        if (filterJson == null || filterJson.isEmpty()) {
            return qFilters;
        }
        try {
            JSONObject json = JSON.parseObject(filterJson);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                String field = entry.getKey();
                Object value = entry.getValue();
                // fastjson parses arrays as JSONArray, which is a List, so
                // {"org":[1,2],"status":"C"} yields "org in [1,2]" and "status = C".
                if (value instanceof List) {
                    qFilters.add(new QFilter(field, "in", value));
                } else {
                    qFilters.add(new QFilter(field, "=", value));
                }
            }
        } catch (Exception e) {
            // Filters added before the failure are kept, and a failed parse of the whole string
            // returns an empty list.
            logger.warn("解析filterJson失败，降级为不带过滤条件", e);
        }
        return qFilters;
    }
}
