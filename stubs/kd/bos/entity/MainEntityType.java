// Stand-in for the form platform (host): the main entity type of a form, read from src/main/resources/metadata/<name>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Every field of the entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : allEntities.values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp) || p instanceof MulBasedataProp) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /** Form plug-in class names the form loads. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Plug-in class names the list of this entity loads. */
    public List<String> getListPlugins() {
        return listPlugins;
    }
}
