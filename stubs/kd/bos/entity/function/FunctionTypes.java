// Stand-in of the platform's function set of the formula editor: groups and functions, written
// as XML for a form that offers them.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes><FunctionGroups>");
        for (FunctionGroup g : types.functionGroups) {
            xml.append("<FunctionGroup><Id>").append(g.getId()).append("</Id><Name>").append(g.getName()).append("</Name></FunctionGroup>");
        }
        xml.append("</FunctionGroups><Functions>");
        for (FunctionType f : types.functionTypes) {
            xml.append("<FunctionType><Id>").append(f.getId()).append("</Id><Name>").append(f.getName())
                    .append("</Name><Group>").append(f.getGroup()).append("</Group></FunctionType>");
        }
        return xml.append("</Functions></FunctionTypes>").toString();
    }
}
