// Stand-in for the form platform (host): the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setValue(String name, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();
}
