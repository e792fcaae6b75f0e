// Stand-in for the form platform (host): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    String getTableGroup();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
