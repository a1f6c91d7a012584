/*
 * Runs the share dialog for one query scheme and copies that scheme to each chosen share user. It
 * opens with a schemeid custom parameter, which prefills the scheme field; OK validates the form
 * and Cancel closes it. For each user, any earlier shared copy is deleted at once, while the new
 * copies are collected and saved together in one batch at the end.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 共享方案
 */
public class CalShareFilterSchemePlugin extends AbstractFormPlugin {
    private static final String SCHEME_ENTITY = "cal_query_scheme";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // SchemeSettingPlugin.showShareSchemeForm sets this from the selected scheme row; if the
        // parameter is absent, scheme stays null and shareScheme rejects it.
        Object schemeid = this.getView().getFormShowParameter().getCustomParam("schemeid");
        this.getModel().setValue("scheme", schemeid);
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            if ("btncancel".equals(key)) {
                this.getView().close();
            } else if ("btnok".equals(key)) {
                shareScheme();
            }
        }
    }

    private void shareScheme() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("方案名称不能为空。", "CalShareFilterSchemePlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection shareusers = (DynamicObjectCollection) getModel().getValue("shareusers");
        if (shareusers == null || shareusers.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("共享用户不能为空。", "CalShareFilterSchemePlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Reloads the full source record by primary key so every property can be copied; if the
        // scheme no longer exists, the share ends with no message.
        DynamicObject sourceSchemeDyc = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), SCHEME_ENTITY);
        if (sourceSchemeDyc == null) {
            return;
        }
        // 源方案名称
        String schemeName = sourceSchemeDyc.getString("name");
        DynamicObject formIdDyc = sourceSchemeDyc.getDynamicObject("formid");

        // 新实体类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        List<DynamicObject> toSaveList = new ArrayList<>();
        Date now = new Date();
        // 遍历所有共享用户;复制方案数据到所有选用户下
        for (DynamicObject userRow : shareusers) {
            // Each share row holds its user in fbasedataid; rows without a user are skipped
            // silently.
            DynamicObject user = userRow.getDynamicObject("fbasedataid");
            if (user == null) {
                continue;
            }
            long userId = user.getLong("id");
            // 共享方案名称
            String shareSchemeName = String.format(ResManager.loadKDString("%1$s（共享）", "CalShareFilterSchemePlugin_3", "fi-cal-formplugin", new Object[0]), schemeName);
            // 若用户已经存在此方案 先删除
            QFilter nameFilter = new QFilter("name", QCP.equals, shareSchemeName);
            QFilter creatorFilter = new QFilter("creator", QCP.equals, userId);
            // If the source has no formid, the filter compares the form against null.
            QFilter formFilter = new QFilter("formid", QCP.equals, formIdDyc == null ? null : formIdDyc.getPkValue());
            // All deletions run before the single save, so a user listed twice still ends up with
            // two new copies.
            DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[]{nameFilter, creatorFilter, formFilter});

            // 新建并保存方案
            DynamicObject newSchemeDyc = new DynamicObject(dataEntityType);
            for (IDataEntityProperty prop : dataEntityType.getProperties()) {
                String propName = prop.getName();
                // Identity, audit and name fields are skipped here and set explicitly below; every
                // other property, formid included, is copied unchanged.
                if ("id".equals(propName) || "creator".equals(propName) || "modifier".equals(propName)
                        || "multilanguagetext".equals(propName) || "createtime".equals(propName)
                        || "modifytime".equals(propName) || "name".equals(propName)) {
                    continue;
                }
                newSchemeDyc.set(propName, sourceSchemeDyc.get(propName));
            }
            // The copy gets a fresh id generated from the entity's table alias, so it is saved as
            // a new record instead of overwriting the source.
            newSchemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
            newSchemeDyc.set("creator_id", userId);
            // The creator is the share target, but the modifier is the user doing the sharing;
            // both timestamps use one shared now for the whole batch.
            newSchemeDyc.set("modifier_id", RequestContext.get().getCurrUserId());
            newSchemeDyc.set("createtime", now);
            newSchemeDyc.set("modifytime", now);
            newSchemeDyc.set("name", shareSchemeName);

            toSaveList.add(newSchemeDyc);
        }
        // Nothing is saved when every row lacked a user.
        if (!toSaveList.isEmpty()) {
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        }
    }
}
