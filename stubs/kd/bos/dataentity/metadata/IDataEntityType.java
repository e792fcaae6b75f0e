// Stand-in for the form platform (host): the type of an entity or entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();
}
