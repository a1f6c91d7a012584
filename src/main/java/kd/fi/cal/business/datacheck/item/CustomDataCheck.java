package kd.fi.cal.business.datacheck.item;

/**
 * Plain stand-in: the check item of the custom mode: a business object with the user's filter; it links to its
 * faulty objects as the base entity check does.
 */
public class CustomDataCheck extends DataEntityDataCheck {
}
