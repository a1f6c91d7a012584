/*
 * Base for the handlers that open a modal value-picking dialog and read its result back.
 * Subclasses supply a prefix, the dialog parameters and the result parsing. This class joins the
 * prefix and the caller's callback id into the close-callback action id. On close it checks the
 * prefix and restores the caller's id into the result.
 */
package kd.fi.cal.formplugin.settleparam.inputconst;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.cal.formplugin.settleparam.InputConstsResult;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractInputConstsHandler<T extends IDataEntityProperty> {

    public abstract String getPrefixKey();

    public FormShowParameter getFormShowParam(IFormPlugin formPlugin, T prop,
            String srcValue, String closedCallBackId) {

        FormShowParameter formShowParam = buildFormShowParam(prop, srcValue);
        if(formShowParam == null) {
            return null;
        }

        // The action id is the prefix, an underscore, then the caller's id; for example
        // "selectF7CB" and "price" give "selectF7CB_price".
        StringBuilder actionId = new StringBuilder();
        actionId.append(getPrefixKey());
        actionId.append('_');
        actionId.append(closedCallBackId);

        formShowParam.setCloseCallBack(new CloseCallBack(formPlugin, actionId.toString()));
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);

        return formShowParam;
    }

    protected abstract FormShowParameter buildFormShowParam(T prop, String srcValue);

    public InputConstsResult getResultFromCallBack(ClosedCallBackEvent e) {
        if(!e.getActionId().startsWith(getPrefixKey())){
            return null;
        }
        InputConstsResult result = buildResultInfo(e);
        if(result != null) {
            // Strips the prefix and the underscore: "selectF7CB" is 10 characters, so taking
            // "selectF7CB_price" from index 11 leaves "price".
            result.setCloseCallBackId(StringUtils.substring( e.getActionId(), this.getPrefixKey().length()+1));
        }
        return result;
    }

    protected abstract InputConstsResult buildResultInfo(ClosedCallBackEvent e);

}
