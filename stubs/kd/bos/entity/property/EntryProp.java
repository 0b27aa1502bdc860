/*
 * Stand-in for the host platform's entry property: a named entry and the type of its rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;

public class EntryProp implements IMetadata {

    private final String name;

    private final IDataEntityType itemType;

    public EntryProp(String name, IDataEntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }
}
