/*
 * Stand-in for the host platform's property list of an entity type.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IMetadata;

public class DataEntityPropertyCollection extends ArrayList<IMetadata> {

    /** 按名称取属性，没有时为null */
    public IMetadata get(String name) {
        return stream().filter(property -> name.equals(property.getName())).findFirst().orElse(null);
    }
}
