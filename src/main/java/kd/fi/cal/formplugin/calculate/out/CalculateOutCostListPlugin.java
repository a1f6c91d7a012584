/*
 * Shows the outbound cost accounting list and turns the packed division-basis and
 * calculation-dimension value strings into readable text. Before the list loads, the plugin
 * records which enabled calculation ranges have no entry rows. On each page, the inner data
 * provider gathers the base-data ids found in the packed strings and loads them into the shared
 * valueMap. packageData then formats each cell from that map, so getData must run before the
 * page's cells are packaged. Other handlers apply a filter passed by the caller, prefill
 * organization and cost-account filter defaults, and limit which compare types the dimension
 * column offers.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListColumnCompareType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

/**
 * 出库核算单 列表界面插件
 * 
 */
public class CalculateOutCostListPlugin extends CalOrgAcctLinkListPlugin {

    /**
     * Receives any exception raised while formatting a packed value; the cell then shows the raw
     * string instead.
     */
    private static Log logger = LogFactory.getLog(CalculateOutCostListPlugin.class);

    /**
     * Base-data objects keyed by id alone, filled page by page in getData and read in packageData;
     * entries from earlier pages are kept and later loads overwrite equal ids.
     */
    private Map<Object, DynamicObject> valueMap = new HashMap<>();
    /**
     * Maps a calculation range master id to true when that range has no entry rows; it is filled
     * once per list data provider creation.
     */
    private Map<Long,Boolean> rangeEmptyEntrysMap = new HashMap<>();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider adds the two packed value columns to the query and preloads their
        // base data, which packageData needs for name lookups.
        args.setListDataProvider(new CalculateOutCostListDataProvider());
        QFilter q = new QFilter("enable", "=", true);
        DynamicObject[] calRangeDys = BusinessDataServiceHelper.load("cal_bd_calrange", "masterid,entry", q.toArray());
        for(DynamicObject calRangeDy : calRangeDys){
            long masterId = calRangeDy.getLong("masterid");
            DynamicObjectCollection entrys = calRangeDy.getDynamicObjectCollection("entry");
            boolean emptyEntryFlag = false;
            if(entrys == null || entrys.isEmpty()){
                emptyEntryFlag = true;
            }
            // putIfAbsent keeps the first record seen for a master id, so a later version of the
            // same range cannot change the flag.
            rangeEmptyEntrysMap.putIfAbsent(masterId, emptyEntryFlag);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject row = (DynamicObject) e.getRowData();
        String divideBasisStr = row.getString("dividebasis.dividebasis");
        String divideBasisValue = row.getString("dividebasisvalue");
        String caldimensionStr = row.getString("caldimension.caldimension");
        String caldimensionValue = row.getString("caldimensionvalue");
        AbstractColumnDesc col = (AbstractColumnDesc) e.getSource();
        MainEntityType balEntityType = getBalEntityType();
        // Division-basis values are decoded only when the row has no range, or its range has no
        // entries; a range with entries shows a single blank space instead.
        if ("dividebasisvalue".equals(col.getFieldKey())) {

            DynamicObject calRangeObject = row.getDynamicObject("calrange");
            // 核算范围有分录时不解析划分依据值
            if(calRangeObject != null){
                long masterId = row.getLong("calrange.masterid");
                // A master id missing from the map, such as a range disabled after the map was
                // built, defaults to true and the value is decoded.
                Boolean emptyEntryFlag = rangeEmptyEntrysMap.getOrDefault(masterId, true);
                if(emptyEntryFlag){
                    e.setFormatValue(getFieldsDisplayValue(divideBasisStr, divideBasisValue, balEntityType, valueMap));
                }else{
                    e.setFormatValue(" ");
                }

            } else{
                e.setFormatValue(getFieldsDisplayValue(divideBasisStr, divideBasisValue , balEntityType, valueMap));
            }
        }
        if("caldimensionvalue".equals(col.getFieldKey())){
            e.setFormatValue(getFieldsDisplayValue(caldimensionStr, caldimensionValue, balEntityType, valueMap));
        }
        super.packageData(e);
    }

    private class CalculateOutCostListDataProvider extends ListDataProvider{

        @Override
        public void setListFields(List<ListField> listFields) {
            // The packed value fields are appended before the base call so the query always
            // selects them, even when they are not visible columns.
            ListField caldimensionField = new ListField("caldimensionvalue");
            caldimensionField.setFieldName("caldimensionvalue");
            listFields.add(caldimensionField);
            ListField divideBasisField = new ListField("dividebasisvalue");
            divideBasisField.setFieldName("dividebasisvalue");
            listFields.add(divideBasisField);
            super.setListFields(listFields);
        }



        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The ids from every row on this page are collected first and loaded in one call per
            // base-data field rather than row by row.
            DynamicObjectCollection rows = super.getData(start, limit);
            Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
            MainEntityType balEntityType = getBalEntityType();
            for (DynamicObject row : rows) {
                String divideBasisStr = row.getString("dividebasis.dividebasis");
                String divideBasisValue = row.getString("dividebasisvalue");
                String caldimensionStr = row.getString("caldimension.caldimension");
                String caldimensionValue = row.getString("caldimensionvalue");
                buildBaseDataIdMap(divideBasisStr, divideBasisValue,balEntityType, baseDataIdMap);
                buildBaseDataIdMap(caldimensionStr, caldimensionValue, balEntityType, baseDataIdMap);
            }
            cacheBaseDataMap(baseDataIdMap, balEntityType, valueMap);
            return rows;
            }
    }

    /**
     * Parses a packed value the same way getFieldsDisplayValue does and adds each base-data id it
     * finds to the set for its field name. For example, with fields "f1,f2" and value
     * "10_X&@,20_Y", where only f1 is a base-data property, f1 gets ids 10 and 20. Empty or "#"
     * parts are skipped, and a part that is not a number makes Long.valueOf throw.
     */
    private void buildBaseDataIdMap(String fieldStr, String valueStr, MainEntityType balEntityType, Map<String, Set<Object>> baseDataIdMap) {
        if (StringUtils.isEmpty(fieldStr)) {
            return;
        }

        String[] fields = fieldStr.split(",");

        String outConnector = "&";

        // Combinations are separated by "&@," whenever the string contains "&"; otherwise the "&"
        // split keeps the whole string as one combination.
        if (valueStr.contains("&")) {
            outConnector = "&@,";
        }

        String[] singleValues = valueStr.split(outConnector);

        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            IDataEntityProperty property = balEntityType.findProperty(field);
            // The assist field and non-base-data fields are never collected, because the display
            // step shows assist ids raw and other fields as plain text.
            if (field.equals("assist") || !(property instanceof BasedataProp)) {
                continue;
            }
            for (String singleValue : singleValues) {
                String connector = "_";
                if (singleValue.contains("_@,")) {
                    connector = "_@,";
                }
                String[] values = singleValue.split(connector);
                // A combination with fewer parts than fields leaves the missing positions
                // uncollected; the display step prints the placeholder for them.
                if (i < values.length) {
                    String value = values[i];
                    if (StringUtils.isEmpty(value) || "#".equals(value)) {
                        continue;
                    }
                    if (baseDataIdMap.get(field) != null) {
                        baseDataIdMap.get(field).add(Long.valueOf(value));
                    } else {
                        Set<Object> set = new HashSet<>();
                        set.add(Long.valueOf(value));
                        baseDataIdMap.put(field, set);
                    }
                }
            }

        }

    }

    private void cacheBaseDataMap(Map<String, Set<Object>> baseDataIdMap, MainEntityType balEntityType,
        Map<Object, DynamicObject> valueMap) {
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String field = entry.getKey();
            IDataEntityProperty property = balEntityType.findProperty(field);
            if (field.equals("assist") || !(property instanceof BasedataProp)) {
                continue;
            }

            // The base entity comes from the balance property's metadata, except for owner, which
            // is always loaded from bos_org.
            String entity = ((BasedataProp)property).getBaseEntityId();
            if(field.equals("owner")){
                entity = "bos_org";
            }
            // loadFromCache returns objects keyed by id, which are merged into the shared map that
            // getFieldsDisplayValue reads.
            valueMap.putAll(BusinessDataServiceHelper.loadFromCache(entry.getValue().toArray(), entity));


        }

    }

    /**
     * Builds the display text by joining each combination's field values with '+' and the
     * combinations with ';'. With fields "f1,f2" and value "10_X&@,20_#", where f1 is base data,
     * the result is "name10+X;name20+" followed by the placeholder. An id that is not in valueMap
     * is shown as the number itself. Any exception makes the method return the raw packed string.
     */
    private String getFieldsDisplayValue(String fieldStr, String fieldValue, MainEntityType balEntityType,
        Map<Object, DynamicObject> valueMap) {
        try {
            if (StringUtils.isEmpty(fieldStr)) {
                // With no field list the whole cell becomes the localized placeholder text,
                // whatever the value holds.
                return ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin");
            }
            String[] fields = fieldStr.split(",");
            String outConnector = "&";
            if (fieldValue.contains("&")) {
                outConnector = "&@,";
            }
            String[] singleValues = fieldValue.split(outConnector);

            StringBuilder sb = new StringBuilder();
            for (String singleValue : singleValues) {

                String connector = "_";
                if (singleValue.contains("_@,")) {
                    connector = "_@,";
                }
                String[] values = singleValue.split(connector);

                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i];
                    // A missing position still gets the placeholder, so every combination shows
                    // one slot per field.
                    if (i >= values.length) {
                        sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                    } else {
                        String value = values[i];
                        IDataEntityProperty property = balEntityType.findProperty(field);
                        if (property instanceof BasedataProp) {
                            if (value.trim().isEmpty() || "#".equals(value)) {
                                sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                            } else if ("assist".equals(field)) {
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)) {
                                    sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    sb.append(id);
                                }
                            } else {
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)) {
                                    sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    String baseEntity = ((BasedataProp)property).getBaseEntityId();
                                    // The name property comes from the target entity's metadata
                                    // and falls back to "name" when that entity declares none.
                                    String nameFiled =
                                        ((BasedataEntityType)MetadataServiceHelper.getDataEntityType(baseEntity))
                                            .getNameProperty();
                                    if (StringUtils.isEmpty(nameFiled)) {
                                        nameFiled = "name";
                                    }

                                    DynamicObject obj = valueMap.get(id);
                                    if (obj == null) {
                                        sb.append(id);
                                    } else if ("tracknumber".equals(field)) {
                                        sb.append(obj.get("number"));
                                    } else if ("configuredcode".equals(field)) {
                                        sb.append(obj.get("number"));
                                    } else {
                                        sb.append(obj.get(nameFiled));
                                    }

                                }
                            }
                        } else {
                            if (value.trim().isEmpty() || "#".equals(value)) {
                                sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));

                            } else {
                                sb.append(value);
                            }
                        }

                    }
                    // A '+' follows every slot; the deleteCharAt below removes the final one,
                    // which is the last character in the builder at that point.
                    sb.append('+');
                }
                if (sb.length() > 0) {
                    sb = sb.deleteCharAt(sb.length() - 1);
                }
                // The trailing ';' after the last combination is removed after the loop, so a
                // single combination has no separator.
                sb.append(';');
            }
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error(e);
            return fieldValue;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A filter expression passed by the opening form is parsed with QFilter.of and added to
        // the list filters after the base plugin's filters.
        String filter = (String) getView().getFormShowParameter().getCustomParam("filter");
        if (null != filter && StringUtils.isNotEmpty(filter)) {
            e.getQFilters().add(QFilter.of(filter));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 携带组织和成本账簿的默认值过滤条件，在过滤面板展示
        Map<String, Object> params = (Map<String, Object>) getView().getFormShowParameter().getCustomParams();
        Object costAccount = params.get("cus_costaccount");
        Object orgId = params.get("cus_orgId");
        // Defaults are set only when both the cost account and the organization were passed; with
        // either one missing, neither is set.
        if (costAccount == null || orgId == null) {
            return;
        }
        // Only common filter columns are visited, and each is cast to CommonFilterColumn; the
        // defaults are the passed values converted to strings.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            switch (fieldName) {
                case "calorg.number":
                    commonFilterColumn.setDefaultValue(orgId.toString());
                    break;
                case "costaccount.number":
                    commonFilterColumn.setDefaultValue(costAccount.toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // The calculation dimension column keeps only the compare type whose id is "59". A null or
        // empty source list leaves the column with an empty list.
        if ("caldimensionvalue".equals(args.getListFieldKey())) {
            // 只保留比较类型59
            List<ListColumnCompareType> srcs = args.getListColumnCompareTypes();
            List<ListColumnCompareType> decs = new ArrayList<ListColumnCompareType>(16);
            if (srcs != null) {
                if (srcs.size() > 0) {
                    for (ListColumnCompareType src : srcs) {
                        String typeId = src.getId();
                        if ("59".equals(typeId)) {
                            decs.add(src);
                        }
                    }
                }
            }
            args.setListColumnCompareTypes(decs);

        }
    }

    /**
     * Picks cal_bal when CalBalanceModelHelper reports the new balance model, otherwise
     * cal_balance. The field names in the packed strings are resolved against that entity's
     * properties. It is looked up again on every call, including once per packaged cell.
     */
    private MainEntityType getBalEntityType() {
        String balEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType balEntityType = (MainEntityType)MetadataServiceHelper.getDataEntityType(balEntity);
        return balEntityType;
    }
}
