/*
 * Contract for cost record page helpers: permitted orgs, default list filter, hidden columns and
 * buttons, and a deprecated caption.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public interface ICostRecordPageHelper {

	List<Long> getAllPermOrgs();

	QFilter getDefaultListFilter(List<Long> costAccountList);

	String[] getHideColNames();

	String[] getHideButtonNames();

	@SdkDeprecated
	String getCaption();

}
