/*
 * Opens the constant-input dialogs used for settlement parameters, and maps their close callbacks
 * back to a result. A caller shows a dialog through one of the two show methods. Each one
 * delegates to a handler, which tags the callback action id with that handler's prefix. When the
 * dialog closes, the same form plugin passes the close event to getInputConstsResult, which picks
 * the handler again by that prefix and lets it parse the returned data.
 */
package kd.fi.cal.formplugin.settleparam.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.cal.formplugin.settleparam.InputConstsResult;
import kd.fi.cal.formplugin.settleparam.inputconst.InputComboConstsHandler;
import kd.fi.cal.formplugin.settleparam.inputconst.InputConditonValConstsHandler;
import kd.fi.cal.formplugin.settleparam.inputconst.InputF7ConstsHandler;

public class InputConstsHelper {

    public static void showConditionVal(IFormPlugin formPlugin, IFormView view, IDataEntityProperty property, String closedCallBackId, String srcValue){
        view.showForm(
                new InputConditonValConstsHandler()
                        .getFormShowParam(formPlugin, property, srcValue, closedCallBackId));
    }

    /**
     * Combo properties get the item picker and base-data properties get the list picker; any other
     * property type opens no dialog at all.
     */
    public static void showInputConsts(IFormPlugin formPlugin, IFormView view, IDataEntityProperty prop, String closedCallBackId, String srcValue) {
        if(prop instanceof ComboProp) {
            view.showForm(
                    new InputComboConstsHandler()
                            .getFormShowParam(formPlugin, (ComboProp)prop, srcValue, closedCallBackId));

        } else if(prop instanceof BasedataProp) {
            view.showForm(
                    new InputF7ConstsHandler()
                            .getFormShowParam(formPlugin, (BasedataProp)prop, srcValue, closedCallBackId));
        }
    }

    /**
     * No one of the three prefixes is the start of another, so at most one branch can match. An
     * action id that carries none of them, such as one from an unrelated dialog, yields null.
     */
    public static InputConstsResult getInputConstsResult(ClosedCallBackEvent closedCallBackEvent) {
        String sourceFldKey = closedCallBackEvent.getActionId();
        if(sourceFldKey.startsWith(InputF7ConstsHandler.CALL_BACK_PREFIX)) {
            return new InputF7ConstsHandler().getResultFromCallBack(closedCallBackEvent);

        } else if(sourceFldKey.startsWith(InputConditonValConstsHandler.CALL_BACK_PREFIX)) {
            return new InputConditonValConstsHandler().getResultFromCallBack(closedCallBackEvent);

        } else if(sourceFldKey.startsWith(InputComboConstsHandler.CALL_BACK_PREFIX)) {
            return new InputComboConstsHandler().getResultFromCallBack(closedCallBackEvent);
        }
        return null;
    }

}
