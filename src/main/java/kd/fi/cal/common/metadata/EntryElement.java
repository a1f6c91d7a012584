package kd.fi.cal.common.metadata;

/** TODO */
public class EntryElement {

}
