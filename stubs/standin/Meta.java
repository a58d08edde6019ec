// Stand-in host: reads the project's form metadata (src/main/resources/metadata/NAME.json).
package standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class Meta {
    /** Run files and metadata: whole numbers are read as Long, others as BigDecimal. */
    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS,
            DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static final Map<String, Meta> CACHE = new HashMap<>();
    static final String[] SIMPLE = {"text", "multilang", "decimal", "integer", "long", "boolean", "date"};

    public final String name;
    public final String table;
    public final MainEntityType type;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    public final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    public String treeGroupField;

    @SuppressWarnings("unchecked")
    private Meta(String name, Map<String, Object> m) {
        this.name = name;
        Meta base = m.get("base") == null ? null : get((String) m.get("base"));
        this.table = base == null ? name : base.table;
        String mainOrg = (String) m.getOrDefault("mainOrg", base == null ? null : base.type.getMainOrg());
        this.type = new MainEntityType(name, mainOrg);
        if (base != null) {
            type.getFields().putAll(base.type.getFields());
            type.getEntries().putAll(base.type.getEntries());
            type.getDefaults().putAll(base.type.getDefaults());
            plugins.addAll(base.plugins);
            listPlugins.addAll(base.listPlugins);
            operations.putAll(base.operations);
            treeGroupField = base.treeGroupField;
        }
        type.getFields().putAll((Map<String, String>) m.getOrDefault("fields", Map.of()));
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) m.getOrDefault("entries", Map.of());
        entries.forEach((entryName, e) -> {
            DynamicObjectType et = new DynamicObjectType(entryName);
            if (Boolean.TRUE.equals(e.get("tree"))) {
                et.setTree(true);
                et.getFields().put("pid", "long");
            }
            et.getFields().put("seq", "integer");
            et.getFields().putAll((Map<String, String>) e.getOrDefault("fields", Map.of()));
            et.getDefaults().putAll((Map<String, Object>) e.getOrDefault("defaults", Map.of()));
            type.getEntries().put(entryName, et);
        });
        type.getDefaults().putAll((Map<String, Object>) m.getOrDefault("defaults", Map.of()));
        if (m.containsKey("plugins")) {
            plugins.clear();
            plugins.addAll((List<String>) m.get("plugins"));
        }
        if (m.containsKey("listPlugins")) {
            listPlugins.clear();
            listPlugins.addAll((List<String>) m.get("listPlugins"));
        }
        operations.putAll((Map<String, Map<String, Object>>) m.getOrDefault("operations", Map.of()));
        treeGroupField = (String) m.getOrDefault("treeGroupField", treeGroupField);
    }

    @SuppressWarnings("unchecked")
    public static synchronized Meta get(String name) {
        Meta meta = CACHE.get(name);
        if (meta == null) {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + name + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + name);
                }
                meta = new Meta(name, JSON.readValue(in, LinkedHashMap.class));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(name, meta);
        }
        return meta;
    }

    public static boolean exists(String name) {
        return CACHE.containsKey(name) || Meta.class.getResource("/metadata/" + name + ".json") != null;
    }

    /** The entity that a field of a type refers to, or null for a simple field. */
    public static String refEntity(String fieldType) {
        if (fieldType == null) {
            return null;
        }
        for (String s : SIMPLE) {
            if (s.equals(fieldType)) {
                return null;
            }
        }
        return fieldType;
    }

    /** Finds the entry type that holds a field, or null when the field is on the header. */
    public static DynamicObjectType entryOf(DynamicObjectType type, String field) {
        for (DynamicObjectType et : type.getEntries().values()) {
            if (et.getFields().containsKey(field)) {
                return et;
            }
        }
        return null;
    }

    public static String fieldType(DynamicObjectType type, String field) {
        if (type.getFields().containsKey(field)) {
            return type.getFields().get(field);
        }
        DynamicObjectType et = entryOf(type, field);
        return et == null ? ("id".equals(field) ? "long" : null) : et.getFields().get(field);
    }

    /** Converts a JSON or user value to the stored form of a field type (base data stays an id). */
    public static Object convert(String fieldType, Object v) {
        if (fieldType == null) {
            return v;
        }
        if (v instanceof DynamicObject && refEntity(fieldType) != null) {
            return v;
        }
        switch (fieldType) {
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v != null && (Boolean.TRUE.equals(v) || "true".equals(v.toString()) || "1".equals(v.toString()));
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case "integer":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            case "text":
                return v == null ? null : v.toString();
            case "multilang":
                return v == null ? null : v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "date":
                return toDate(v);
            default:
                if (v == null || "".equals(v)) {
                    return null;
                }
                return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
        }
    }

    /** The value of a field of a new object before the form's defaults: 0, false, "" or null. */
    public static Object zero(String fieldType) {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "text":
                return "";
            default:
                return null;
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString();
        try {
            if ("today".equals(s)) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
