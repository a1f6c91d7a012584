// Stand-in of the platform's host: it opens a form id, makes the form's plug-ins from the
// registry file /forms.properties, runs their lifecycle and plays what a user does (set a
// field, run an operation, pick list rows, open an F7, use the filter panel, close a form). An
// exception that reaches the host is shown on the view, as the platform would show it.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class Host {
    private static Properties registry;

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a form, a bill (BillShowParameter, by pk or new) or a list (ListShowParameter). */
    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    /**
     * Opens a new bill made from imported data, as the platform's import does: the model holds the
     * data and says it came from an import; the plug-ins hear initImportData and afterImportData
     * after afterCreateNewData.
     */
    public static FormView openImported(String formId, DynamicObject imported) {
        return openImported(formId, imported, new ArrayList<>());
    }

    /** Opens a bill made from imported data, with the import's source rows (one map per bill). */
    public static FormView openImported(String formId, DynamicObject imported, List<Map<String, Object>> sourceData) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return open(p, imported, sourceData, false);
    }

    /**
     * Opens a new bill copied from a stored one, as the platform's copy does: the copy has no ids
     * and the plug-ins hear afterCopyData where a new bill hears afterCreateNewData.
     */
    public static FormView openCopy(String formId, Object pk) {
        DynamicObject copy = Store.load(formId, pk);
        clearIds(copy);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return open(p, copy, null, true);
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (DynamicProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop.getEntryType() != null) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(Host::clearIds);
            }
        }
    }

    private static FormView open(FormShowParameter p, DynamicObject imported) {
        return open(p, imported, new ArrayList<>(), false);
    }

    private static FormView open(FormShowParameter p, DynamicObject imported, List<Map<String, Object>> sourceData, boolean copied) {
        FormView v;
        DynamicObject data;
        boolean isNew = true;
        if (p instanceof ListShowParameter) {
            v = new ListView((ListShowParameter) p);
            data = Store.newObject(((ListShowParameter) p).getBillFormId());
        } else {
            v = p instanceof BillShowParameter ? new BillView(p) : new FormView(p);
            addPlugins(v, p.getFormId());
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
            act(v, () -> each(v, plugin -> plugin.preOpenForm(pre)));
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            data = pk == null ? null : Store.load(p.getFormId(), pk);
            isNew = data == null;
            if (imported != null) {
                data = imported;
            } else if (isNew) {
                BizDataEventArgs supplied = new BizDataEventArgs(v);
                act(v, () -> each(v, plugin -> plugin.createNewData(supplied)));
                data = supplied.getDataEntity() != null ? supplied.getDataEntity() : Store.newObject(p.getFormId());
                data.set("id", 0L);
                // The form's declared default values ("defaults": field -> value, "@currentorg" the
                // current org), as the platform fills a new form's fields.
                JSONObject defaults = EntityMetadataCache.metadata(p.getFormId()).getJSONObject("defaults");
                for (String field : defaults == null ? java.util.Set.<String>of() : defaults.keySet()) {
                    Object value = defaults.get(field);
                    data.set(field, "@currentorg".equals(value) ? RequestContext.get().getOrgId() : value);
                }
                newBillDefaults(data, p.getFormId());
            }
        }
        Consumer<PropertyChangedArgs> changed = e -> v.getPlugins().forEach(plugin -> plugin.propertyChanged(e));
        FormDataModel model = p instanceof BillShowParameter ? new BillModel(data, changed) : new FormDataModel(data, changed);
        model.setFromImport(imported != null && !copied);
        model.setAfterAddRowListener(e -> each(v, plugin -> plugin.afterAddRow(e)));
        model.setAfterDeleteRowListener(e -> each(v, plugin -> plugin.afterDeleteRow(e)));
        v.setModel(model);
        if (p instanceof ListShowParameter) {
            addPlugins(v, ((ListShowParameter) p).getBillFormId() + ".list");
        }
        EventObject e = new EventObject(v);
        boolean created = isNew;
        act(v, () -> {
            each(v, plugin -> plugin.setView(v));
            each(v, AbstractFormPlugin::initialize);
            each(v, plugin -> plugin.registerListener(e));
            if (copied) {
                each(v, plugin -> plugin.afterCopyData(e));
            } else if (created) {
                EventObject newData = new EventObject(v.getModel());
                each(v, plugin -> plugin.afterCreateNewData(newData));
            } else {
                each(v, plugin -> plugin.afterLoadData(e));
            }
            if (imported != null && !copied) {
                each(v, plugin -> plugin.initImportData(new InitImportDataEventArgs(v, sourceData)));
                each(v, plugin -> plugin.afterImportData(new ImportDataEventArgs(v)));
            }
            if (v instanceof ListView) {
                initFilterContainer((ListView) v);
            }
            each(v, plugin -> plugin.beforeBindData(e));
            each(v, plugin -> plugin.afterBindData(e));
            if (!(v instanceof ListView)) {
                bindEntries(v);
            }
        });
        return v;
    }

    /** A new bill's entries named under "newRows" in its form metadata start with one row. */
    private static void newBillDefaults(DynamicObject data, String formId) {
        JSONArray newRows = EntityMetadataCache.metadata(formId).getJSONArray("newRows");
        for (Object entry : newRows == null ? new JSONArray() : newRows) {
            if (data.getDynamicObjectCollection(entry.toString()).isEmpty()) {
                data.getDynamicObjectCollection(entry.toString()).addNew();
            }
        }
    }

    /** The entry grids with bind listeners show their rows: the listeners are told. */
    private static void bindEntries(FormView v) {
        for (DynamicProperty prop : v.getModel().getDataEntityType().getProperties()) {
            if (prop.getEntryType() != null && v.getControl(prop.getName()) instanceof EntryGrid) {
                EntryGrid grid = v.getControl(prop.getName());
                List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
                for (DynamicObject row : v.getModel().getEntryEntity(prop.getName())) {
                    rows.add(new kd.bos.entity.datamodel.RowDataEntity(rows.size(), row));
                }
                kd.bos.form.control.events.EntryGridBindDataEvent bind = new kd.bos.form.control.events.EntryGridBindDataEvent(grid,
                        rows.toArray(new kd.bos.entity.datamodel.RowDataEntity[0]));
                new ArrayList<>(grid.getDataBindListeners()).forEach(l -> l.entryGridBindData(bind));
            }
        }
    }

    /**
     * The list loads its rows: the filter panel gives the filters (a date column gives a range
     * filter, so they are passed as filters), the plug-ins' setFilter changes them and adds
     * theirs; the filters the list then applies.
     */
    public static List<QFilter> listFilters(ListView v, QFilter... panelFilters) {
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(null);
        e.getQFilters().addAll(List.of(panelFilters));
        act(v, () -> listPlugins(v, plugin -> plugin.setFilter(e)));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        return all;
    }

    /** The list builds its columns of these fields; the columns after the plug-ins. */
    public static List<kd.bos.list.IListColumn> listColumns(ListView v, String... fieldKeys) {
        List<kd.bos.list.IListColumn> columns = new ArrayList<>();
        for (String key : fieldKeys) {
            columns.add(new kd.bos.list.ListColumn(key));
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs e = new kd.bos.form.events.BeforeCreateListColumnsArgs(columns);
        act(v, () -> listPlugins(v, plugin -> plugin.beforeCreateListColumns(e)));
        return columns;
    }

    /**
     * The list loads its rows of these fields through its data provider (a plug-in may give its
     * own), with the filters the list applies, and formats each cell (packageData): the values
     * shown, one map per row.
     */
    public static List<Map<String, Object>> listData(ListView v, String... fieldKeys) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs e = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        act(v, () -> listPlugins(v, plugin -> plugin.beforeCreateListDataProvider(e)));
        kd.bos.mvc.list.ListDataProvider provider = e.getListDataProvider() != null ? e.getListDataProvider()
                : new kd.bos.mvc.list.ListDataProvider();
        provider.setEntityId(v.getBillFormId());
        provider.setFilters(listFilters(v));
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        for (String key : fieldKeys) {
            fields.add(new kd.bos.entity.datamodel.ListField(key));
        }
        provider.setListFields(fields);
        List<Map<String, Object>> shown = new ArrayList<>();
        act(v, () -> {
            for (DynamicObject row : provider.getData(0, -1)) {
                Map<String, Object> cells = new LinkedHashMap<>();
                for (kd.bos.entity.datamodel.ListField f : provider.getListFields()) {
                    kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.entity.list.column.AbstractColumnDesc(f.getKey()), row, row.get(f.getFieldName()));
                    listPlugins(v, plugin -> plugin.packageData(pe));
                    cells.put(f.getKey(), pe.getFormatValue());
                }
                shown.add(cells);
            }
        });
        return shown;
    }

    /** The view binds its data again, as a list does after a search or a refresh. */
    public static void bindData(FormView v) {
        EventObject e = new EventObject(v);
        act(v, () -> {
            each(v, plugin -> plugin.beforeBindData(e));
            each(v, plugin -> plugin.afterBindData(e));
        });
    }

    /** The user clicks a hyperlink cell of a list row. */
    public static void listHyperLinkClick(ListView v, String fieldName, Object pk) {
        kd.bos.form.events.HyperLinkClickArgs e = new kd.bos.form.events.HyperLinkClickArgs(v.getControl("billlistap"), fieldName, 0, pk);
        act(v, () -> listPlugins(v, plugin -> plugin.billListHyperLinkClick(e)));
    }

    /** Makes the plug-ins the registry names for a form id (or "<bill>.list"). */
    private static void addPlugins(FormView v, String key) {
        for (String className : registry().getProperty(key, "").split(",")) {
            if (!className.trim().isEmpty()) {
                v.getPlugins().add((AbstractFormPlugin) create(className.trim()));
            }
        }
    }

    /**
     * The user clicks a toolbar item: the plug-ins' beforeItemClick may stop it, else itemClick
     * runs; false when stopped or failed.
     */
    public static boolean itemClick(FormView v, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(v, itemKey, null);
        Boolean go = act(v, () -> {
            each(v, plugin -> plugin.beforeItemClick(before));
            return !before.isCancel();
        });
        if (go == null || !go) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(v, itemKey, null);
        return act(v, () -> {
            each(v, plugin -> plugin.itemClick(click));
            return true;
        }) != null;
    }

    /**
     * The user edits a field: the plug-ins' beforeFieldPostBack (its source the field's control)
     * may refuse the value; else it reaches the model.
     */
    public static void postBack(FormView v, String key, Object value) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(v.getControl(key), value);
        act(v, () -> {
            each(v, plugin -> plugin.beforeFieldPostBack(e));
            if (!e.isCancel()) {
                v.getModel().setValue(key, value);
            }
        });
    }

    /** Opens the form that a view showed last, as its child. */
    public static FormView openShown(FormView parent) {
        List<FormShowParameter> shown = parent.getShownForms();
        FormShowParameter p = shown.get(shown.size() - 1);
        // Custom params reach the shown form through JSON, as on the platform: arrays and
        // collections arrive as JSON arrays.
        p.getCustomParams().replaceAll((k, value) -> value instanceof Object[] || value instanceof java.util.Collection ? JSON.toJSON(value) : value);
        FormView child = open(p);
        child.setParentView(parent);
        return child;
    }

    public static void setValue(FormView v, String key, Object value) {
        act(v, () -> v.getModel().setValue(key, value));
    }

    /** The user sets a field of an entry row: that row becomes the entry's current row. */
    public static void setValue(FormView v, String key, Object value, int row) {
        DynamicProperty p = property(v, key);
        if (p != null && p.getParent() != v.getModel().getDataEntityType()) {
            v.getModel().setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        act(v, () -> v.getModel().setValue(key, value, row));
    }

    /**
     * Pushes source bills into new target bills, as the platform's conversion does: the
     * registry names the conversion's plug-ins (source.convert.target); they hear
     * afterGetSourceData on the source bills; each target gets the fields of the same names of
     * its source, head and entry rows, without ids; then they hear afterConvert. A plug-in's
     * refusal reaches the caller as its exception.
     */
    public static List<DynamicObject> push(String source, String target, Object... pks) {
        List<DynamicObject> sources = new ArrayList<>();
        for (Object pk : pks) {
            sources.add(Store.load(source, pk));
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : registry().getProperty(source + ".convert." + target, "").split(",")) {
            if (!className.trim().isEmpty()) {
                plugins.add((AbstractConvertPlugIn) create(className.trim()));
            }
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sources);
        plugins.forEach(plugin -> plugin.afterGetSourceData(got));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject src : sources) {
            DynamicObject bill = Store.newObject(target);
            copyFields(src, bill);
            bill.set("id", 0L);
            targets.add(target, new ExtendedDataEntity(bill, bills.size()));
            bills.add(bill);
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targets);
        plugins.forEach(plugin -> plugin.afterConvert(converted));
        return bills;
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (DynamicProperty p : from.getDataEntityType().getProperties()) {
            if (p.getEntryType() != null) {
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    DynamicObject copy = to.getDynamicObjectCollection(p.getName()).addNew();
                    copyFields(row, copy);
                    copy.set("id", null);
                }
            } else if (!"id".equalsIgnoreCase(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    /** The user clicks an item of a toolbar whose items a plug-in listens to. */
    public static void itemClick(FormView v, String toolbarKey, String itemKey) {
        if (v.getItemClickKeys().contains(toolbarKey)) {
            ItemClickEvent e = new ItemClickEvent(v.getControl(toolbarKey), itemKey, null);
            act(v, () -> each(v, plugin -> plugin.itemClick(e)));
        }
    }


    /** Runs an operation; null when a plug-in cancelled it or it failed. */
    public static OperationResult doOperation(FormView v, String operateKey) {
        return act(v, () -> {
            FormOperate op = new FormOperate(operateKey);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
            each(v, plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return null;
            }
            String entity = v instanceof ListView ? ((ListView) v).getBillFormId() : v.getFormShowParameter().getFormId();
            String service = registry().getProperty(entity + ".op." + operateKey);
            DynamicObject data = v.getModel().getDataEntity();
            if (service != null) {
                ((OperationPlugin) create(service)).execute(operateKey, data, op.getOption());
            }
            if ("save".equals(operateKey) && !(v instanceof ListView)) {
                Store.save(data);
            }
            if ("refresh".equals(operateKey)) {
                refresh(v, data);
            }
            OperationResult result = new OperationResult();
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
            each(v, plugin -> plugin.afterDoOperation(after));
            return result;
        });
    }

    /** Refresh: a list loads its rows again; a stored bill is read again from the store and bound. */
    private static void refresh(FormView v, DynamicObject data) {
        if (v instanceof ListView) {
            ((ListView) v).refresh();
            return;
        }
        DynamicObject stored = data.getPkValue() == null ? null : Store.load(v.getFormShowParameter().getFormId(), data.getPkValue());
        if (stored != null && v.getModel() instanceof FormDataModel) {
            ((FormDataModel) v.getModel()).setDataEntity(stored);
            bindData(v);
        }
    }

    /** Runs the registry's own logic of an entity's operation (<entity>.op.<key>), if it names one. */
    public static void runOperation(String entity, String operateKey, DynamicObject data, kd.bos.dataentity.OperateOption option) {
        String service = registry().getProperty(entity + ".op." + operateKey);
        if (service != null) {
            ((OperationPlugin) create(service)).execute(operateKey, data, option);
        }
    }

    /** The user clicks a hyperlink cell of an entry grid. */
    public static void hyperLinkClick(FormView v, String grid, String field, int row) {
        kd.bos.form.control.EntryGrid g = v.getControl(grid);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(g, field, row);
        act(v, () -> g.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e)));
    }

    /** One poll of a progress bar, as the page makes while it runs; the progress its listeners set. */
    public static int progress(FormView v, String bar) {
        kd.bos.form.control.ProgressBar b = v.getControl(bar);
        act(v, () -> {
            b.poll();
        });
        return b.getPercent();
    }

    /** Closes a form unless a plug-in cancels; then tells the plug-in that showed it. */
    public static boolean close(FormView v) {
        BeforeClosedEvent e = new BeforeClosedEvent(v);
        Boolean go = act(v, () -> {
            each(v, plugin -> plugin.beforeClosed(e));
            return !e.isCancel();
        });
        if (go == null || !go) {
            return false;
        }
        v.setClosed(true);
        CloseCallBack callBack = v.getFormShowParameter().getCloseCallBack();
        FormView parent = v.getParentView();
        if (callBack != null && parent != null) {
            act(parent, () -> ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), v.getReturnData())));
        }
        return true;
    }

    /**
     * The user clicks a control: its click listeners are told; on an entry's field, on that row,
     * which becomes the entry's current row.
     */
    public static void click(FormView v, String key, int row) {
        DynamicProperty p = property(v, key);
        if (p != null && p.getParent() != v.getModel().getDataEntityType()) {
            v.getModel().setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        Control control = v.getControl(key);
        EventObject e = new EventObject(control);
        act(v, () -> new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(e)));
    }

    /** The user picks rows that a lookup list shows and confirms: they go back to the form that showed it. */
    public static boolean returnRows(ListView v, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<Long> shown = listRows((ListShowParameter) v.getFormShowParameter());
        for (Object pk : pks) {
            if (!shown.contains(((Number) pk).longValue())) {
                throw new IllegalArgumentException("the list does not show " + pk);
            }
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setName(Store.load(v.getBillFormId(), pk).getString("name"));
            rows.add(row);
        }
        v.returnDataToParent(rows);
        return close(v);
    }

    /** The user clicks a control of the head (a button). */
    public static void click(FormView v, String key) {
        click(v, key, 0);
    }

    /**
     * The user uploads a file with an upload button: the file service keeps it, and the button's
     * upload listeners hear before the upload, the upload and after it, with the file's url.
     */
    public static void upload(FormView v, String button, String fileName, java.io.InputStream content) {
        kd.bos.form.control.Button b = v.getControl(button);
        String url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(fileName, content);
        kd.bos.form.control.events.BeforeUploadEvent before = new kd.bos.form.control.events.BeforeUploadEvent(b);
        kd.bos.form.control.events.UploadEvent uploaded = new kd.bos.form.control.events.UploadEvent(b, new Object[] {url});
        act(v, () -> {
            b.getUploadListeners().forEach(l -> l.beforeUpload(before));
            b.getUploadListeners().forEach(l -> l.upload(uploaded));
            b.getUploadListeners().forEach(l -> l.afterUpload(uploaded));
        });
    }

    /** The user selects rows of an entry grid; the first becomes the entry's current row. */
    public static void selectEntryRows(FormView v, String key, int... rows) {
        ((EntryGrid) v.getControl(key)).selectRows(rows);
        if (rows.length > 0 && property(v, key) != null && property(v, key).getEntryType() != null) {
            v.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** The user adds a row to an entry. */
    public static void addRow(FormView v, String entry) {
        act(v, () -> v.getModel().createNewEntryRow(entry));
    }

    /** The user deletes rows of an entry, unless a plug-in refuses before. */
    public static void deleteRows(FormView v, String entry, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(property(v, entry), rows);
        act(v, () -> {
            each(v, plugin -> plugin.beforeDeleteRow(e));
            v.getModel().deleteEntryRows(entry, rows);
        });
    }

    /** The user opens the detail of a base data field's value; false when a plug-in cancelled it. */
    public static boolean f7ViewDetail(FormView v, String key) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(v.getControl(key));
        act(v, () -> ((BasedataEdit) v.getControl(key)).getViewDetailListeners().forEach(listener -> listener.accept(e)));
        return !e.isCancel();
    }

    /** The user clicks a row of an entry grid: the row is selected and the listeners told. */
    public static void clickRow(FormView v, String key, int row) {
        EntryGrid grid = v.getControl(key);
        selectEntryRows(v, key, row);
        act(v, () -> new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(new RowClickEvent(grid, row))));
    }

    /** The user answers the confirm the view showed last: its plug-in gets the callback. */
    public static void answerConfirm(FormView v, MessageBoxResult result) {
        ConfirmCallBackListener listener = v.getConfirmCallBack();
        act(v, () -> ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(v, listener.getCallBackId(), result, v.getConfirmCustomData())));
    }

    /** The user picks rows of a list. */
    public static void selectRows(FormView v, Object... pks) {
        BillList list = v.getControl("billlistap");
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            list.getSelectedRows().add(new ListSelectedRow(pk));
        }
    }

    /**
     * Opens a base data field's F7 list: the list parameter after the plug-ins' filters (with the
     * field's own filter); null when a plug-in cancelled it.
     */
    public static ListShowParameter f7(FormView v, String key, int row) {
        BasedataEdit edit = v.getControl(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        DynamicProperty field = property(v, key);
        // A multi-select field lists the entity its rows' fbasedataid refers to.
        p.setBillFormId(field.getEntryType() != null ? field.getEntryType().findProperty("fbasedataid").getRefEntity() : field.getRefEntity());
        if (edit.getQFilter() != null) {
            p.getListFilterParameter().getQFilters().add(edit.getQFilter());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property(v, key), row, p);
        act(v, () -> {
            for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
                listener.beforeF7Select(e);
            }
        });
        return e.isCancel() ? null : p;
    }

    /** Opens a base data field's quick-add form: its parameter after the plug-ins. */
    public static FormShowParameter quickAddNew(FormView v, String key) {
        BasedataEdit edit = v.getControl(key);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(property(v, key).getRefEntity());
        BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(edit, p);
        act(v, () -> {
            for (BeforeQuickAddNewListener listener : edit.getQuickAddNewListeners()) {
                listener.beforeQuickAddNew(e);
            }
        });
        v.showForm(p);
        return p;
    }

    /** The ids a list shown with this parameter holds. */
    public static List<Long> listRows(ListShowParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(p.getBillFormId(), "id", filters.toArray(new QFilter[0]), null, -1)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The user chooses values in a filter panel column; the panel is built again. */
    public static void setFilter(ListView v, String fieldName, Object... values) {
        v.getControlFilters().setFilter(fieldName, new ArrayList<>(List.of(values)));
        act(v, () -> initFilterContainer(v));
    }

    /** The user clicks search: the filters applied after the plug-ins, one map per column. */
    public static List<Map<String, List<Object>>> search(ListView v) {
        List<Map<String, List<Object>>> filters = new ArrayList<>();
        v.getControlFilters().getFilters().forEach((field, values) -> {
            Map<String, List<Object>> one = new LinkedHashMap<>();
            one.put("FieldName", new ArrayList<>(List.of(field)));
            one.put("Value", new ArrayList<>(values));
            filters.add(one);
        });
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", filters);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(values));
        act(v, () -> listPlugins(v, plugin -> plugin.filterContainerSearchClick(args)));
        return values.get("customfilter");
    }

    /** Opens the F7 of a filter panel column: the filters the plug-ins add. */
    public static List<QFilter> filterF7(ListView v, String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        act(v, () -> listPlugins(v, plugin -> plugin.filterContainerBeforeF7Select(e)));
        return e.getCustomQFilters();
    }

    /** The compare types a list column offers after the plug-ins, from the given ones. */
    public static List<String> compareTypes(ListView v, String fieldKey, String... ids) {
        List<ListColumnCompareType> types = new ArrayList<>();
        for (String id : ids) {
            types.add(new ListColumnCompareType(id));
        }
        ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(fieldKey, types);
        act(v, () -> listPlugins(v, plugin -> plugin.listColumnCompareTypesSet(e)));
        List<String> left = new ArrayList<>();
        e.getListColumnCompareTypes().forEach(t -> left.add(t.getId()));
        return left;
    }

    /** The values a combo list column offers to compare with after the plug-ins, from the given ones. */
    public static List<String> compareCombo(ListView v, String fieldKey, String... values) {
        ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(fieldKey, new ArrayList<>());
        for (String value : values) {
            e.getComboItems().add(new kd.bos.entity.ValueMapItem(null, value, new LocaleString(value)));
        }
        act(v, () -> listPlugins(v, plugin -> plugin.listColumnCompareTypesSet(e)));
        List<String> left = new ArrayList<>();
        e.getComboItems().forEach(item -> left.add(item.getValue()));
        return left;
    }

    /** The filter panel's common columns, as last built. */
    @SuppressWarnings("unchecked")
    public static List<CommonFilterColumn> filterColumns(ListView v) {
        return (List<CommonFilterColumn>) v.getFilterColumns();
    }

    /**
     * Builds the filter panel from the bill's declared filterColumns: a base data column
     * ("costaccount.number") offers the referenced rows that the plug-ins' filters leave; its
     * scheme columns (schemeFilterColumns) offer their combo field's items.
     */
    private static void initFilterContainer(ListView v) {
        JSONArray declared = EntityMetadataCache.metadata(v.getBillFormId()).getJSONArray("filterColumns");
        List<FilterColumn> columns = new ArrayList<>();
        for (Object name : declared == null ? new JSONArray() : declared) {
            String field = name.toString();
            CommonFilterColumn column = new CommonFilterColumn(field);
            DynamicProperty ref = EntityMetadataCache.getDataEntityType(v.getBillFormId()).findProperty(field.split("\\.")[0]);
            if (ref != null && ref.getRefEntity() != null) {
                FilterColumnSetFilterEvent e = new FilterColumnSetFilterEvent(field, columnValues(v));
                listPlugins(v, plugin -> plugin.filterColumnSetFilter(e));
                String shown = field.substring(field.indexOf('.') + 1);
                for (DynamicObject row : Store.query(ref.getRefEntity(), "id," + shown, e.getCustomQFilters().toArray(new QFilter[0]), e.getOrderBy(), -1)) {
                    column.getComboItems().add(new ComboItem(new LocaleString(row.getString(shown)), row.getString("id")));
                }
            }
            columns.add(column);
        }
        v.setFilterColumns(columns);
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        JSONArray scheme = EntityMetadataCache.metadata(v.getBillFormId()).getJSONArray("schemeFilterColumns");
        for (Object name : scheme == null ? new JSONArray() : scheme) {
            SchemeFilterColumn column = new SchemeFilterColumn(name.toString());
            DynamicProperty p = EntityMetadataCache.getDataEntityType(v.getBillFormId()).findProperty(name.toString());
            if (p instanceof kd.bos.entity.property.ComboProp) {
                for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) p).getComboItems()) {
                    column.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
                }
            }
            args.getSchemeFilterColumns().add(column);
        }
        v.setSchemeFilterColumns(args.getSchemeFilterColumns());
        listPlugins(v, plugin -> plugin.filterContainerInit(args));
    }

    /** The panel's chosen values by column: a base data's ids ("calorg.id") stand for its other columns too. */
    private static Map<String, List<Object>> columnValues(ListView v) {
        Map<String, List<Object>> values = new LinkedHashMap<>(v.getControlFilters().getFilters());
        v.getControlFilters().getFilters().forEach((field, chosen) -> {
            if (field.endsWith(".id")) {
                values.putIfAbsent(field.replaceAll("\\.id$", ".number"), chosen);
                values.putIfAbsent(field.replaceAll("\\.id$", ".name"), chosen);
            }
        });
        return values;
    }

    private static DynamicProperty property(FormView v, String key) {
        return v.getModel().getDataEntityType().findField(key);
    }

    private static void each(FormView v, Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(v.getPlugins())) {
            event.accept(plugin);
        }
    }

    private static void listPlugins(FormView v, Consumer<AbstractListPlugin> event) {
        each(v, plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    private static void act(FormView v, Runnable action) {
        act(v, () -> {
            action.run();
            return null;
        });
    }

    private static <T> T act(FormView v, Supplier<T> action) {
        try {
            return action.get();
        } catch (KDException e) {
            v.showException(e.getMessage());
            return null;
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = Host.class.getResourceAsStream("/forms.properties")) {
                registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }
}
