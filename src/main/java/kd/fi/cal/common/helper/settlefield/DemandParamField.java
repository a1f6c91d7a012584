/*
 * Gives the demand side's field keys and dialog callback ids, all prefixed "dem_", through one
 * shared instance. Code that edits the inner settlement parameter can then work on either side
 * through ISettleParamField.
 */
package kd.fi.cal.common.helper.settlefield;

/**
 * The demand side of the inner settlement parameter: entry dementry, its fields prefixed "dem_".
 */
public class DemandParamField implements ISettleParamField {

    /**
     * The single eagerly built instance. It holds no state, so sharing it is harmless.
     */
    private static final DemandParamField INSTANCE = new DemandParamField();

    /**
     * Private, so getInstance is the only way to obtain it.
     */
    private DemandParamField() {
    }

    public static ISettleParamField getInstance() {
        return INSTANCE;
    }

    @Override
    public String entryKey() {
        return "dementry";
    }

    @Override
    public String targetFieldKey() {
        return "dem_targetfieldkey";
    }

    @Override
    public String targetFieldName() {
        return "dem_targetfieldname";
    }

    @Override
    public String valueType() {
        return "dem_valuetype";
    }

    @Override
    public String constantsKey() {
        return "dem_constants";
    }

    @Override
    public String constantsTagKey() {
        // The tag key is built from constantsKey, giving "dem_constants_tag", so the two keys
        // always stay paired.
        return constantsKey() + "_tag";
    }

    @Override
    public String constantsDescKey() {
        return "dem_constantsdesc";
    }

    @Override
    public String ownerType() {
        return "dem_ownertype";
    }

    @Override
    public String tagFieldNameCB() {
        return "dem_tagfieldnamecb";
    }

    @Override
    public String constantsCB() {
        return "dem_constantscb";
    }
}
