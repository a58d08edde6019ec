// Stand-in host: the in-memory tables behind the data services (one table per entity; derived forms share their base's).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final String TAG = "_entity";
    static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    /** form id + "|" + bill id + "|" + panel -> attachment rows. */
    public static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new LinkedHashMap<>();
    private static long nextId = 1_000_000L;

    public static void reset() {
        TABLES.clear();
        ATTACHMENTS.clear();
        nextId = 1_000_000L;
    }

    public static synchronized long genId() {
        return ++nextId;
    }

    static void seenId(long id) {
        if (id > nextId) {
            nextId = id;
        }
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Meta.get(entity).table, k -> new LinkedHashMap<>());
    }

    /** Puts a row given in the run file (ids of base data, arrays of entry rows). */
    @SuppressWarnings("unchecked")
    public static void seed(String entity, Map<String, Object> json) {
        DynamicObjectType type = Meta.get(entity).type;
        // a seeded row is created as the host creates a new object: the form's defaults, then the given values
        Map<String, Object> raw = toRaw(new DynamicObject(type));
        raw.remove("id");
        raw.put(TAG, entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicObjectType et = type.getEntries().get(e.getKey());
            if (et != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (Map<String, Object> r : (List<Map<String, Object>>) e.getValue()) {
                    Map<String, Object> row = toRaw(new DynamicObject(et));
                    row.remove("id");
                    r.forEach((k, v) -> row.put(k, Meta.convert(fieldType(et, k), v)));
                    if (!r.containsKey("seq")) {
                        row.put("seq", seq);
                    }
                    seq++;
                    if (row.get("id") == null) {
                        row.put("id", genId());
                    }
                    seenId((Long) row.get("id"));
                    rows.add(row);
                }
                raw.put(e.getKey(), rows);
            } else {
                raw.put(e.getKey(), Meta.convert(fieldType(type, e.getKey()), e.getValue()));
            }
        }
        Object id = raw.get("id");
        if (id == null) {
            raw.put("id", id = genId());
        }
        seenId((Long) id);
        table(entity).put((Long) id, raw);
    }

    private static String fieldType(DynamicObjectType type, String field) {
        return "id".equals(field) ? "long" : type.getFields().get(field);
    }

    /** Stores a data entity (new ids for the bill and rows that have none) and says so. */
    public static void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        if (toLong(obj.getPkValue()) == 0L) {
            obj.set("id", genId());
        }
        Map<String, Object> raw = toRaw(obj);
        Map<Long, Map<String, Object>> table = table(entity);
        Map<String, Object> old = table.get(toLong(obj.getPkValue()));
        raw.put(TAG, old != null && Meta.get(entity).table.equals(entity) ? old.get(TAG) : entity);
        table.put(toLong(obj.getPkValue()), raw);
        Out.line("saved " + entity + " " + obj.getPkValue());
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (toLong(row.getPkValue()) == 0L) {
                        row.set("id", genId());
                    }
                    row.set("seq", seq++);
                    rows.add(toRaw(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toLong(((DynamicObject) v).getPkValue());
            } else {
                // a stored field keeps its metadata type, as a database column does (a null decimal is 0)
                String type = fieldType(obj.getDynamicObjectType(), e.getKey());
                v = Meta.refEntity(type) == null ? Meta.convert(type, v) : v;
            }
            raw.put(e.getKey(), v);
        }
        return raw;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    /** Loads one entity by id, base data resolved a few levels deep; null when absent. */
    public static DynamicObject load(String entity, Object id) {
        return load(entity, id, 3);
    }

    static DynamicObject load(String entity, Object id, int depth) {
        if (id == null || !Meta.exists(entity)) {
            return null;
        }
        Map<String, Object> raw;
        try {
            raw = table(entity).get(toLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
        if (raw == null || !isOf(entity, raw)) {
            return null;
        }
        return build(Meta.get(entity).type, raw, depth);
    }

    private static boolean isOf(String entity, Map<String, Object> raw) {
        return Meta.get(entity).table.equals(entity) || entity.equals(raw.get(TAG));
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(DynamicObjectType type, Map<String, Object> raw, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            String key = e.getKey();
            if (TAG.equals(key)) {
                continue;
            }
            Object v = e.getValue();
            DynamicObjectType et = type.getEntries().get(key);
            if (et != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(et, obj);
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    rows.add(build(et, r, depth));
                }
                obj.set(key, rows);
                continue;
            }
            String ref = Meta.refEntity(type.getFields().get(key));
            if (ref != null) {
                v = resolve(ref, v, depth);
            }
            obj.set(key, v);
        }
        return obj;
    }

    static DynamicObject resolve(String ref, Object id, int depth) {
        if (id == null || toLong(id) == 0L) {
            return null;
        }
        if (depth <= 0) {
            DynamicObject stub = new DynamicObject(Meta.get(ref).type);
            stub.set("id", toLong(id));
            return stub;
        }
        return load(ref, id, depth - 1);
    }

    /** Every row of an entity that passes the filters, in the order asked. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            if (!isOf(entity, raw)) {
                continue;
            }
            DynamicObject obj = build(Meta.get(entity).type, raw, 3);
            if (Filters.test(obj, filters)) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> Filters.compare(Filters.path(a, words[0]), Filters.path(b, words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            result.sort(cmp);
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public static List<Map<String, Object>> rawRows(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            if (isOf(entity, raw)) {
                rows.add(raw);
            }
        }
        return rows;
    }
}
