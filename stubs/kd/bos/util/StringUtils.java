// Stand-in of the platform's string utilities: the same checks as kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
