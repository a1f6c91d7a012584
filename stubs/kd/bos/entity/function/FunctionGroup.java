// Stand-in of the platform's function group of the formula editor.
package kd.bos.entity.function;

public class FunctionGroup {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
