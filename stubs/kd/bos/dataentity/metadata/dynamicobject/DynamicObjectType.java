// Stand-in for the host platform's entity type: field names and their types from the form metadata (stubs/, not the real platform).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectType {
    private final String name;
    /** field name -> type word of the metadata (text, decimal, ..., or a base data entity). */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean tree;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    public void fillDefaults(DynamicObject obj) {
        obj.set("id", 0L);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            obj.set(f.getKey(), standin.Meta.zero(f.getValue()));
        }
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            obj.set(e.getKey(), new DynamicObjectCollection(e.getValue(), obj));
        }
        defaults.forEach((k, v) -> obj.set(k, standin.Meta.convert(fields.get(k), v)));
    }

    @Override
    public String toString() {
        return name;
    }
}
