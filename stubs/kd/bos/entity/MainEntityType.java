/*
 * Stand-in for the host platform's bill type: holds the bill's properties.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType implements IDataEntityType {

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
