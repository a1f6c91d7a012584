// Stand-in of the platform's entity type: a name and its properties.
package kd.bos.dataentity.metadata;

import java.util.Collection;

public interface IDataEntityType {
    String getName();

    Collection<? extends IDataEntityProperty> getProperties();

    IDataEntityProperty findProperty(String name);

    IDataEntityProperty getProperty(String name);

    IDataEntityType getParent();
}
