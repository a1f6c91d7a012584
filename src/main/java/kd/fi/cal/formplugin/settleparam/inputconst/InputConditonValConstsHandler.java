/*
 * Opens the "ism_valbycondition" form for editing a conditional value (CRValByConditions) and
 * reads the edited conditions back. The dialog gets the current conditions as JSON and the fixed
 * entity number "cal_costrecord_subentity". It also gets property-specific data, which is the base
 * entity id for base-data properties or the item list for combo properties, plus an XML list of
 * allowed functions. On close, the returned JSON is kept as the stored value and its description
 * as the display text, under the "conditionValCB" prefix.
 */
package kd.fi.cal.formplugin.settleparam.inputconst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.formplugin.settleparam.InputConstsResult;

public class InputConditonValConstsHandler extends AbstractInputConstsHandler<IDataEntityProperty>{

    public static final Log log = LogFactory.getLog(InputConditonValConstsHandler.class);
    public final static String CALL_BACK_PREFIX = "conditionValCB";

    /**
     * Set only by the constructor; it is passed to the form as "entitynumber".
     */
    private String entityNumber;

    public InputConditonValConstsHandler(){
        this.entityNumber = "cal_costrecord_subentity";
    }

    @Override
    public String getPrefixKey() {
        return CALL_BACK_PREFIX;
    }

    @Override
    protected FormShowParameter buildFormShowParam(IDataEntityProperty prop, String srcValue) {
        // Blank input starts the editor from an empty condition set serialized to JSON.
        if (StringUtils.isBlank(srcValue)) {
            srcValue = SerializationUtils.toJsonString(new CRValByConditions());
        }
        else {
            try {
                // The string is parsed only to validate it; the parsed object is discarded, and
                // the original string is passed on when it parses.
                SerializationUtils.fromJsonString(srcValue, CRValByConditions.class);
            }
            catch (Exception e) {
                // 无法解析时退回空条件
                log.info("转换错误：" + srcValue);
                log.info("错误信息：" + ExceptionUtils.getExceptionStackTraceMessage(e));
                srcValue = SerializationUtils.toJsonString(new CRValByConditions());
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ism_valbycondition");
        showParameter.getCustomParams().put("crvalbyconditions", srcValue);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // A base-data property sends its base entity id, and a combo property sends its items
        // mapped the same way the combo handler maps them. Any other property type sends neither.
        if (prop instanceof BasedataProp) {
            // 基础资料
            showParameter.getCustomParams().put("baseentityid", ((BasedataProp) prop).getBaseEntityId());
        }
        else if (prop instanceof ComboProp) {
            // 枚举
            List<ValueMapItem> comboItems = ((ComboProp) prop).getComboItems();
            List<Map<String, Object>> combitems = new ArrayList<>(comboItems.size());
            for (ValueMapItem item : comboItems) {
                Map<String, Object> values = new HashMap<String, Object>(3);
                values.put("ImageKey", item.getImageKey());
                values.put("Name", item.getName().getLocaleValue());
                values.put("Value", item.getValue());
                combitems.add(values);
            }
            showParameter.getCustomParams().put("comboProp", combitems);
        }

        showParameter.getCustomParams().put("functiontypes", getSupportFuncitonXmlStr());

        showParameter.setAppId("cal");
        return showParameter;
    }




    /**
     * Loads the platform's business-cloud function catalogue and keeps only the group with id
     * "BOTP" and the function type "GetSrcEntityNumber". It then serializes this reduced set to
     * XML for the form's "functiontypes" parameter. Each call reloads and filters the catalogue
     * again.
     */
    public static String getSupportFuncitonXmlStr() {
        FunctionTypes newFunctions = new FunctionTypes();
        FunctionTypes funcTypes =ConvertFuncLoader.loadBizCloudFuncTypes();
        List<FunctionGroup> functionGroups = funcTypes.getFunctionGroups();
        for (FunctionGroup functionGroup : functionGroups) {
            if ("BOTP".equals(functionGroup.getId())) {
                newFunctions.getFunctionGroups().add(functionGroup);
            }
        }
        List<FunctionType> functionTypes = funcTypes.getFunctionTypes();
        for (FunctionType functionType : functionTypes) {
            if ("GetSrcEntityNumber".equals(functionType.getId())) {
                newFunctions.getFunctionTypes().add(functionType);
            }
        }
        return FunctionTypes.serializeToXML(newFunctions);
    }

    @Override
    protected InputConstsResult buildResultInfo(ClosedCallBackEvent e) {
        String returnData = (String)e.getReturnData();
        // Null return data means the dialog closed without confirming; an empty string is not
        // checked here and goes on to parsing.
        if(returnData == null) {
            return null;
        }

        CRValByConditions valByConditions = SerializationUtils.fromJsonString(returnData, CRValByConditions.class);
        // Parsing serves only to get the description; the value kept is the returned string
        // unchanged.
        return new InputConstsResult(valByConditions.getDescription(), returnData);
    }

}
