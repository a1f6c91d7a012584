// Stand-in of the platform's form view: what the user sees of one open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showMessage(String message);

    void showErrMessage(String errorCode, String message);
    /** Runs an operation of the form as if its button were clicked. */
    OperationResult invokeOperation(String operateKey);

    String getPageId();

    void download(String url);

    void sendFormAction(IFormView view);

    void addCustomControls(String... keys);

    <T> T getService(Class<T> type);

    void close();

    void returnDataToParent(Object data);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customData);
}
