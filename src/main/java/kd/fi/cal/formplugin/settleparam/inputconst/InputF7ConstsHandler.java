/*
 * Handles base-data (F7) properties by opening the list of the property's base entity for
 * selection. On close, it turns the first selected row into a result of display name and primary
 * key, under the "selectF7CB" prefix.
 */
package kd.fi.cal.formplugin.settleparam.inputconst;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.formplugin.settleparam.InputConstsResult;

public class InputF7ConstsHandler extends AbstractInputConstsHandler<BasedataProp>{

    public final static String CALL_BACK_PREFIX="selectF7CB";

    @Override
    public String getPrefixKey() {
        return CALL_BACK_PREFIX;
    }

    @Override
    protected FormShowParameter buildFormShowParam(BasedataProp prop, String srcValue) {

        ListShowParameter param = null;
        // Assistant-data properties get a list filter where "group.id" equals the property's
        // assistant type id; other base-data properties get no filter here.
        if(prop instanceof AssistantProp) {
            AssistantProp aprop = (AssistantProp)prop;
            QFilter qFilter = new QFilter("group.id", "=", aprop.getAsstTypeId());

            param = ShowFormHelper.createShowListForm(aprop.getBaseEntityId(), false);
            param.getListFilterParameter().setFilter(qFilter);
        } else {
            param = ShowFormHelper.createShowListForm(prop.getBaseEntityId(), false);
        }

        return param;
    }

    @Override
    protected InputConstsResult buildResultInfo(ClosedCallBackEvent e) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        // An empty selection yields null. With several rows only the first is used, and its
        // primary key becomes a string through toString.
        if(rows == null || rows.isEmpty()){
            return null;
        }
        ListSelectedRow row = rows.get(0);
        return new InputConstsResult(row.getName(), row.getPrimaryKeyValue().toString());
    }

}
