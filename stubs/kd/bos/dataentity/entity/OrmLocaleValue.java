// Stand-in of the platform's multilingual text: the text by locale name ("zh_CN").
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
