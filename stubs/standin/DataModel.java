// Stand-in host: the data model of an open form (header and entry values, change events, entry rows).
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Keeps one form's data entity in memory, finds header or entry fields through Meta, converts each
 * set value to the field's model type and, outside beginInit/endInit, passes each real change to
 * every plugin of the owning view as propertyChanged. A key ending in _id that is not itself a
 * field reads the pk of the referenced object. Each entry's current row index is kept per entry
 * and clamped to the row count, and adding, deleting or reloading entry rows renumbers seq and
 * gives id-less rows a generated id. Here getDataEntity ignores its flag and updateCache is empty.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    DataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    private String entryKeyOf(String field) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if (e.getValue().getFields().containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    private String fieldTypeOf(String key) {
        String t = Meta.fieldType(type, key);
        if (t == null && !"id".equals(key)) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        return t == null ? "long" : t;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryKeyOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        if (key.endsWith("_id") && Meta.fieldType(type, key) == null) {
            Object v = getValue(key.substring(0, key.length() - 3), row);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : 0L;
        }
        fieldTypeOf(key);
        String entry = entryKeyOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryKeyOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String fieldType = fieldTypeOf(key);
        String entry = entryKeyOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        Object old = target.get(key);
        Object nv = toModelValue(fieldType, value);
        target.set(key, nv);
        if (initDepth == 0 && !same(old, nv)) {
            ChangeData change = new ChangeData(target, entry == null ? 0 : row, old, nv);
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{change});
            for (AbstractFormPlugin p : view.plugins) {
                p.propertyChanged(args);
            }
        }
    }

    static Object toModelValue(String fieldType, Object value) {
        String ref = Meta.refEntity(fieldType);
        if (ref == null) {
            return Meta.convert(fieldType, value);
        }
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        long id = Store.toLong(value);
        return id == 0L ? null : Store.load(ref, id);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Filters.compare(a, b) == 0;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryKey);
        }
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return count == 0 ? -1 : Math.min(row, count - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (String entryKey : type.getEntries().keySet()) {
            DynamicObjectCollection live = getEntryEntity(entryKey);
            if (live == rows || type.getEntries().get(entryKey) == rows.getDynamicObjectType()) {
                if (live != rows) {
                    live.clear();
                    live.addAll(rows);
                }
                number(live);
                return;
            }
        }
    }

    private static void number(DynamicObjectCollection rows) {
        int seq = 1;
        for (DynamicObject row : rows) {
            if (Store.toLong(row.getPkValue()) == 0L) {
                row.set("id", Store.genId());
            }
            row.set("seq", seq++);
        }
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    private int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.set("id", Store.genId());
        rows.add(row, newRow);
        number(rows);
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection live = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < live.size()) {
                live.remove(sorted[i]);
            }
        }
        number(live);
    }
}
