// Stand-in for the platform's IDataEntityType: an entity type with its properties.
package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    List<IDataEntityProperty> getJsonSerializerProperties();
}
