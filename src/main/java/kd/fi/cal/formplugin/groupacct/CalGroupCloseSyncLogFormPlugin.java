/*
 * Collects a close reason from the dialog and marks the sync log records passed in by the caller
 * as closed. The opener supplies the record ids as the custom parameter billIds (a JSON array) and
 * the log entity name as entityName. On OK the plugin loads those records, writes the flag and the
 * reason, saves them and closes. Cancel just closes.
 */
package kd.fi.cal.formplugin.groupacct;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 财务业务数据同步日志操作关闭插件
 */
public class CalGroupCloseSyncLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel");// 为按钮添加点击事件
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if("btncancel".equals(key)) {
            this.getView().close();
        } else if("btnok".equals(((Button) evt.getSource()).getKey())) {
            Object reasonObj = this.getModel().getValue("closereason");
            // The reason field is multilingual, so only the text for the current session locale is
            // read; a reason entered only in another language counts as empty and is rejected.
            String language = Lang.get().getLocale().toString();
            String reason = "";
            if(reasonObj != null) {
                reason = ((OrmLocaleValue) reasonObj).get(language);
            }
            if(StringUtils.isEmpty(reason)) {
                this.getView().showErrorNotification(ResManager.loadKDString("关闭原因不能为空。",
                        "CalCloseSyncLogFormPlugin_0", "fi-cal-formplugin"));
                return;
            }
            Object[] ids = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("billIds")).toArray();
            String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
            // Only the two fields being changed are loaded; ids that match no record are simply
            // absent from the result and are not saved.
            DynamicObject[] synLogs = BusinessDataServiceHelper.load(entityName, "isclose,closereason",
                    new QFilter[] {new QFilter("id", "in", ids)});
            for(DynamicObject log : synLogs) {
                log.set("isclose", "1");// 已关闭
                log.set("closereason", reason);
            }
            SaveServiceHelper.save(synLogs);

            this.getView().close();
        }
    }
}
