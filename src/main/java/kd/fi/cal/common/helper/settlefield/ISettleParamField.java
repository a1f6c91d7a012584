package kd.fi.cal.common.helper.settlefield;

/**
 * The field keys of one side (supply or demand) of the inner settlement parameter: its entry, the
 * entry's dimension, value type and constant fields, and the close callback ids of its dialogs.
 */
public interface ISettleParamField {

    /** The entry that holds this side's rows. */
    String entryKey();

    /** The dimension's dotted field key on the cost record, e.g. "entry.owner". */
    String targetFieldKey();

    /** The dimension's caption; clicking it picks the dimension. */
    String targetFieldName();

    /** "e" a constant, "c" a condition value. */
    String valueType();

    /** The value, cut to 100 characters. */
    String constantsKey();

    /** The full value: always constantsKey() + "_tag". */
    String constantsTagKey();

    /** The value's description; clicking it opens the value dialog. */
    String constantsDescKey();

    /** The base entity of the owner dimension's values. */
    String ownerType();

    /** The callback id of the dimension picker. */
    String tagFieldNameCB();

    /** The callback id of the value dialogs. */
    String constantsCB();
}
