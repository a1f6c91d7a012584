// Stand-in of the platform's form view. It records what a person would see: notifications,
// forms shown, visible and enabled controls, updated fields; the host drives its plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import java.util.UUID;
import kd.bos.form.IClientViewProxy;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Set<String> updated = new LinkedHashSet<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();
    private final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener confirmCallBack;
    private String confirmCustomData;
    private Object returnData;
    private IDataModel model;
    private FormView parentView;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /**
     * A key the form's metadata declares under "controls" gets that class of kd.bos.form.control
     * (a "FilterGrid", an "EntryGrid"...) or of kd.bos.form.field (a "TextEdit"...); an entry grid's
     * columns are the controls of its entry's fields. A base data field a BasedataEdit, an entry an
     * EntryGrid, a combo field a ComboEdit, another field a plain control, the filter panel a FilterContainer and any other key (a button of the form) a Button.
     */
    protected Control createControl(String key) {
        JSONObject declared = EntityMetadataCache.metadata(formShowParameter.getFormId()).getJSONObject("controls");
        if (declared != null && declared.getString(key) != null) {
            String kind = declared.getString(key);
            try {
                Class<?> type;
                try {
                    type = Class.forName("kd.bos.form.control." + kind);
                } catch (ClassNotFoundException e) {
                    try {
                        type = Class.forName("kd.bos.form.field." + kind);
                    } catch (ClassNotFoundException e2) {
                        type = Class.forName("kd.bos.form.container." + kind);
                    }
                }
                return entryColumns((Control) type.getConstructor(String.class).newInstance(key));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        DynamicProperty p = model == null ? null : model.getDataEntityType().findField(key);
        if ("filtercontainerap".equals(key)) {
            return new FilterContainer(key);
        }
        if (p == null) {
            return new Button(key);
        }
        if (p instanceof ComboProp) {
            return new ComboEdit(key, p);
        }
        return p.getRefEntity() != null ? new BasedataEdit(key) : p.getEntryType() != null ? entryColumns(new EntryGrid(key, model)) : new Control(key);
    }

    private Control entryColumns(Control control) {
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).setColumns(() -> {
                List<Control> columns = new ArrayList<>();
                DynamicProperty entry = model.getDataEntityType().findProperty(control.getKey());
                for (DynamicProperty f : entry == null || entry.getEntryType() == null ? List.<DynamicProperty>of() : entry.getEntryType().getProperties()) {
                    columns.add(getControl(f.getName()));
                }
                return columns;
            });
        }
        return control;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showTipNotification(String message, int milliseconds) {
        // The duration is ignored here and the tip is recorded like any other, while the platform
        // keeps the tip on screen for that many milliseconds.
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /** What an exception that reached the platform would show. */
    public void showException(String message) {
        notifications.add("exception: " + message);
    }

    /** A confirm box: the host answers the last one with Host.answerConfirm. */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        confirms.add(message);
        confirmCallBack = callBack;
        confirmCustomData = null;
    }

    /** The caller's value of the last confirm, handed back with the answer. */
    public String getConfirmCustomData() {
        return confirmCustomData;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public ConfirmCallBackListener getConfirmCallBack() {
        return confirmCallBack;
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + row, enable);
        }
    }

    public void updateView() {
        updated.add("");
    }

    public void updateView(String key) {
        updated.add(key);
    }

    public void updateView(String key, int row) {
        updated.add(key + "#" + row);
    }

    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    public OperationResult invokeOperation(String operateKey) {
        return Host.doOperation(this, operateKey);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail text and the button names are dropped here, while the platform shows the
        // detail in the box and labels its buttons with the given names.
        showConfirm(msg, options, type, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customData) {
        showConfirm(msg == null ? detail : msg, options, type, listener);
        confirmCustomData = customData;
    }

    public void close() {
        Host.close(this);
    }

    public void addItemClickKeys(String... keys) {
        itemClickKeys.addAll(List.of(keys));
    }

    public Set<String> getItemClickKeys() {
        return itemClickKeys;
    }

    /** What this form hands back to the form that showed it when it closes. */
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Null when nothing set the control's visibility. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Null when nothing set the control's enabled state; a row's field is "key#row". */
    public Boolean isEnabled(String key) {
        return enable.get(key);
    }

    public Set<String> getUpdated() {
        return updated;
    }

    public FormView getParentView() {
        return parentView;
    }

    public void setParentView(FormView parentView) {
        this.parentView = parentView;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final List<String> downloads = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();

    public String getPageId() {
        return pageId;
    }

    /** Records the url that the browser would download. */
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /**
     * Does nothing in this stub, while the platform sends the given view's pending actions to the
     * browser.
     */
    public void sendFormAction(IFormView view) {
    }

    public void addCustomControls(String... keys) {
    }

    /** The client proxy records the actions sent to the browser. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> clientActions.add(new Object[] {action, param});
        }
        // Any other service type gives null here, while the platform's form view also provides
        // other services.
        return null;
    }

    public void showErrMessage(String errorCode, String message) {
        notifications.add("error message: " + message);
    }
}
