/*
 * Handles enumerated (combo) properties. It passes the property's items to the
 * "ide_comboitemsselect" selection form, and on close reads the chosen expression back from the
 * JSON string that form returns. Results are tagged and routed by the "selectCombCB" prefix.
 */
package kd.fi.cal.formplugin.settleparam.inputconst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.cal.formplugin.settleparam.InputConstsResult;

import org.apache.commons.lang.StringUtils;

public class InputComboConstsHandler extends AbstractInputConstsHandler<ComboProp>{

    public final static String CALL_BACK_PREFIX="selectCombCB";

    @Override
    public String getPrefixKey() {
        return CALL_BACK_PREFIX;
    }


    @Override
    protected FormShowParameter buildFormShowParam(ComboProp prop, String srcValue) {

        List<ValueMapItem> comboItems = prop.getComboItems();
        List<Map<String, Object>> combitems = new ArrayList<>(comboItems.size());
        // Each item becomes a three-key map of image key, localized name and value, kept in the
        // property's item order, so the form receives plain data rather than metadata objects.
        for (ValueMapItem item : comboItems) {
            Map<String, Object> values = new HashMap<String, Object>(3);
            values.put("ImageKey", item.getImageKey());
            values.put("Name", item.getName().getLocaleValue());
            values.put("Value", item.getValue());
            combitems.add(values);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_comboitemsselect");
        showParameter.getCustomParams().put("comboProp", combitems);

        return showParameter;
    }

    @Override
    protected InputConstsResult buildResultInfo(ClosedCallBackEvent e) {
        String selectedComob = (String)e.getReturnData();
        // Null or empty return data, as when a dialog closes without a choice, yields null.
        // Otherwise the "exprTran" value becomes the display text and "expression" becomes the
        // stored value.
        if (StringUtils.isNotEmpty(selectedComob)) {
            Map<String, Object> valByConditions = SerializationUtils.fromJsonString(selectedComob, Map.class);
            return new InputConstsResult(valByConditions.get("exprTran"),
                    valByConditions.get("expression"));
        }
        return null;
    }

}
