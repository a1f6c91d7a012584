/*
 * Gives the supply side's field keys and dialog callback ids, all prefixed "sup_", through one
 * shared instance. Code that edits the inner settlement parameter can then work on either side
 * through ISettleParamField.
 */
package kd.fi.cal.common.helper.settlefield;

/**
 * The supply side of the inner settlement parameter: entry supentry, its fields prefixed "sup_".
 */
public class SupplierParamField implements ISettleParamField {

    /**
     * The single eagerly built instance. It holds no state, so sharing it is harmless.
     */
    private static final SupplierParamField INSTANCE = new SupplierParamField();

    /**
     * Private, so getInstance is the only way to obtain it.
     */
    private SupplierParamField() {
    }

    public static ISettleParamField getInstance() {
        return INSTANCE;
    }

    @Override
    public String entryKey() {
        return "supentry";
    }

    @Override
    public String targetFieldKey() {
        return "sup_targetfieldkey";
    }

    @Override
    public String targetFieldName() {
        return "sup_targetfieldname";
    }

    @Override
    public String valueType() {
        return "sup_valuetype";
    }

    @Override
    public String constantsKey() {
        return "sup_constants";
    }

    @Override
    public String constantsTagKey() {
        // The tag key is built from constantsKey, giving "sup_constants_tag", so the two keys
        // always stay paired.
        return constantsKey() + "_tag";
    }

    @Override
    public String constantsDescKey() {
        return "sup_constantsdesc";
    }

    @Override
    public String ownerType() {
        return "sup_ownertype";
    }

    @Override
    public String tagFieldNameCB() {
        return "sup_tagfieldnamecb";
    }

    @Override
    public String constantsCB() {
        return "sup_constantscb";
    }
}
