// Stand-in for the platform's database: records by entity, kept in memory and loaded from / written to one JSON data file.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Holds all records in one in-memory JSON tree, with each reference kept as an {"entity", "id"}
 * pair. A save changes only that tree, and nothing reaches the data file until write() is called,
 * unlike the platform, whose saves go to its database. New ids are consecutive numbers from a
 * single counter shared by all entities and entry rows, starting above the largest id found in the
 * file.
 */
public final class DataStore {
    /** An unresolved reference read from the file: {"entity": ..., "id": ...}. */
    public static final class Ref {
        public final String entity;
        public final long id;

        public Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Set<String> PLAIN = Set.of("text", "long", "decimal", "date", "boolean", "entry");
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static JSONObject schema;
    private static DataStore current;

    private final Path file;
    private final JSONObject root;
    private long nextId = 1;

    private DataStore(Path file, String json) {
        this.file = file;
        JSONObject parsed = JSON.parseObject(json == null || json.isBlank() ? "{}" : json, Feature.OrderedField);
        this.root = parsed == null ? new JSONObject(true) : parsed;
        if (!(root.get("records") instanceof JSONObject)) {
            root.put("records", new JSONObject(true));
        }
        nextId = maxId(root.get("records")) + 1;
    }

    /** Loads the JSON data file (empty store when it does not exist yet) and makes it the current store. */
    public static DataStore open(Path file) {
        try {
            String json = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "{}";
            return current = new DataStore(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Same from a string, with no file behind it. */
    public static DataStore fromJson(String json) {
        return current = new DataStore(null, json);
    }

    /** The current store; an empty one if none was opened. */
    public static DataStore current() {
        return current != null ? current : fromJson("{}");
    }

    /** Writes the store back to its file (no-op without one). */
    public void write() {
        if (file == null) {
            return;
        }
        try {
            Files.writeString(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored records as text, for a transaction to put back on rollback. */
    public String snapshot() {
        return JSON.toJSONString(root.get("records"));
    }

    /**
     * Rollback here replaces the whole records section with the snapshot text, rather than undoing
     * single writes as a database transaction does.
     */
    public void restore(String snapshot) {
        root.put("records", JSON.parseObject(snapshot, Feature.OrderedField));
    }

    /** A value from a top-level section of the file, e.g. setting("session", "userId"); null when unset. */
    public Object setting(String section, String key) {
        Object s = section(section);
        return s instanceof Map ? ((Map<?, ?>) s).get(key) : null;
    }

    /** A whole top-level section of the file as parsed (e.g. the "permissions" list); null when absent. */
    public Object section(String name) {
        return root.get(name);
    }

    /** Builds a DynamicObject of the entity from a map in the file's record format (unsaved unless it has an id). */
    public DynamicObject newObject(String entity, Map<String, Object> json) {
        return toObject(type(entity), json, null);
    }

    // ---- types and the schema (entities.json) ----

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, BasedataEntityType::new);
    }

    public static synchronized DynamicObjectType entryType(DynamicObjectType parent, String entry) {
        if (parent == null) {
            return null;
        }
        return TYPES.computeIfAbsent(path(parent) + "/" + entry, k -> new DynamicObjectType(entry, parent));
    }

    private static String path(DynamicObjectType t) {
        return t.getParent() == null ? t.getName() : path(t.getParent()) + "/" + t.getName();
    }

    public static String entityOf(DynamicObjectType t) {
        return t.getParent() == null ? t.getName() : entityOf(t.getParent());
    }

    private static synchronized JSONObject schema() {
        if (schema == null) {
            try (InputStream in = DataStore.class.getResourceAsStream("/entities.json")) {
                schema = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return schema;
    }

    private static Map<?, ?> declared(DynamicObjectType t) {
        Object s = t.getParent() == null ? schema().get(t.getName()) : declaredValue(t.getParent(), t.getName());
        return s instanceof Map ? (Map<?, ?>) s : Map.of();
    }

    private static Object declaredValue(DynamicObjectType t, String field) {
        return t == null ? null : declared(t).get(field);
    }

    /** The stored rows of a type: the entity's records, or the rows of that entry in them. */
    private List<Map<?, ?>> samples(DynamicObjectType t) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (t.getParent() == null) {
            for (Object r : records(t.getName())) {
                out.add((Map<?, ?>) r);
            }
            return out;
        }
        for (Map<?, ?> s : samples(t.getParent())) {
            if (s.get(t.getName()) instanceof List) {
                for (Object r : (List<?>) s.get(t.getName())) {
                    out.add((Map<?, ?>) r);
                }
            }
        }
        return out;
    }

    /** Field kinds of a type: "text", "long", "decimal", "date", "boolean", "entry", or the referenced entity. */
    public LinkedHashMap<String, String> fields(DynamicObjectType t) {
        // Field kinds are guessed here from entities.json and from the values already stored,
        // where the platform reads them from its entity metadata. A field that is neither declared
        // nor holding a value anywhere counts as text, and each reference field also gets a
        // matching "_id" long field.
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put("id", "long");
        if (t.getParent() != null) {
            f.put("seq", "long");
        }
        declared(t).forEach((k, v) -> f.put(String.valueOf(k), v instanceof Map ? "entry" : String.valueOf(v)));
        for (Map<?, ?> s : samples(t)) {
            s.forEach((k, v) -> {
                if (v != null && (!f.containsKey(k) || f.get(k) == null)) {
                    f.put(String.valueOf(k), kindOf(v));
                } else if (!f.containsKey(k)) {
                    f.put(String.valueOf(k), null);
                }
            });
        }
        for (String k : new ArrayList<>(f.keySet())) {
            if (f.get(k) == null) {
                f.put(k, "text");
            } else if (!PLAIN.contains(f.get(k))) {
                f.putIfAbsent(k + "_id", "long");
            }
        }
        return f;
    }

    /** The kind of one field (see fields); null when neither declared nor seen. */
    public String kind(DynamicObjectType t, String field) {
        return t == null ? null : fields(t).get(field);
    }

    /** The kind entities.json declares for the field ("entry" for a nested object); null when undeclared. */
    public static String declaredKind(DynamicObjectType t, String field) {
        Object v = declaredValue(t, field);
        return v instanceof Map ? "entry" : v == null ? null : String.valueOf(v);
    }

    public boolean isRef(DynamicObjectType t, String field) {
        String k = kind(t, field);
        return k != null && !PLAIN.contains(k);
    }

    public static Class<?> javaType(String kind) {
        switch (kind) {
            case "text": return String.class;
            case "long": return Long.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            case "boolean": return Boolean.class;
            case "entry": return DynamicObjectCollection.class;
            default: return DynamicObject.class;
        }
    }

    private static String kindOf(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).get("entity") != null) {
            return String.valueOf(((Map<?, ?>) v).get("entity"));
        }
        if (v instanceof List) {
            return "entry";
        }
        if (v instanceof Boolean) {
            return "boolean";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return "decimal";
        }
        if (v instanceof Number) {
            return "long";
        }
        return v instanceof String && DATE.matcher((String) v).matches() ? "date" : "text";
    }

    // ---- records ----

    /** The entity's stored records; an unknown entity gives a detached empty list (attached by save). */
    private JSONArray records(String entity) {
        Object r = root.getJSONObject("records").get(entity);
        return r instanceof JSONArray ? (JSONArray) r : new JSONArray();
    }

    private Map<String, Object> record(String entity, Long id) {
        for (Object r : records(entity)) {
            if (id != null && id.equals(idOf(((Map<?, ?>) r).get("id")))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) r;
                return m;
            }
        }
        return null;
    }

    /** A fresh copy of the record with that pk ("12" finds 12), or null. */
    public DynamicObject find(String entity, Object pk) {
        Map<String, Object> r = record(entity, idOf(pk));
        return r == null ? null : toObject(type(entity), r, null);
    }

    /** Fresh copies of the records that meet every filter. */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object r : records(entity)) {
            @SuppressWarnings("unchecked")
            DynamicObject o = toObject(type(entity), (Map<String, Object>) r, null);
            if (matches(o, filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Stores the object (new ids for it and its rows when 0 or absent; rows without seq get their position). */
    public void save(DynamicObject obj) {
        while (obj.getDataEntityType().getParent() != null && obj.getParent() instanceof DynamicObjectCollection) {
            // an entry row is stored with the record that owns it
            obj = (DynamicObject) ((DynamicObjectCollection) obj.getParent()).getParent();
        }
        String entity = entityOf(obj.getDataEntityType());
        JSONObject json = toJson(obj, obj.getDataEntityType());
        Map<String, Object> old = record(entity, idOf(json.get("id")));
        if (old != null) {
            old.putAll(json);
        } else {
            JSONArray all = records(entity);
            all.add(json);
            root.getJSONObject("records").put(entity, all);
        }
    }

    public boolean delete(String entity, Object pk) {
        Map<String, Object> r = record(entity, idOf(pk));
        return r != null && records(entity).remove(r);
    }

    /** The entities having a record (or entry row) that references entity's record pk. */
    public List<String> referencing(String entity, Object pk) {
        Ref target = new Ref(entity, idOf(pk) == null ? 0L : idOf(pk));
        List<String> out = new ArrayList<>();
        for (String e : root.getJSONObject("records").keySet()) {
            for (Object r : records(e)) {
                if (!out.contains(e) && refers(((Map<?, ?>) r).values(), target)) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    private static boolean refers(Iterable<?> values, Ref t) {
        for (Object v : values) {
            if (v instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) v;
                if (t.entity.equals(m.get("entity")) && Long.valueOf(t.id).equals(idOf(m.get("id")))) {
                    return true;
                }
                if (refers(m.values(), t)) {
                    return true;
                }
            } else if (v instanceof List && refers((List<?>) v, t)) {
                return true;
            }
        }
        return false;
    }

    // ---- queries: select lists and paths ----

    /** "org.name orgName, a.b as c, id": {expressions, column names}. */
    public static String[][] parseSelect(String fields) {
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String s : fields.split(",")) {
            String[] w = s.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            exprs.add(w[0]);
            names.add(w.length == 1 ? w[0] : w[w.length - 1]);
        }
        return new String[][] {exprs.toArray(new String[0]), names.toArray(new String[0])};
    }

    /** Rows of the selected values of matching records; selecting an entry field gives one row per entry row (per sub-entry row for a sub-entry field). */
    public List<Object[]> select(String entity, String[] exprs, QFilter[] filters) {
        List<String> entries = new ArrayList<>();
        for (String e : exprs) {
            String[] segs = e.split("\\.");
            DynamicObjectType t = type(entity);
            for (int i = 0; i < segs.length - 1 && i <= entries.size() && "entry".equals(kind(t, segs[i])); i++) {
                if (i == entries.size()) {
                    entries.add(segs[i]);
                } else if (!entries.get(i).equals(segs[i])) {
                    break;
                }
                t = entryType(t, segs[i]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : query(entity, filters)) {
            List<List<DynamicObject>> chains = new ArrayList<>();
            expand(o, entries, new ArrayList<>(List.of(o)), chains);
            for (List<DynamicObject> chain : chains) {
                if (chain.size() > 1 && !matches(view(chain, entries, 0), filters)) {
                    continue;
                }
                Object[] row = new Object[exprs.length];
                for (int i = 0; i < exprs.length; i++) {
                    String[] segs = exprs[i].split("\\.");
                    int level = 0;
                    while (level < entries.size() && level < segs.length - 1 && entries.get(level).equals(segs[level])) {
                        level++;
                    }
                    DynamicObject at = chain.get(Math.min(level, chain.size() - 1));
                    List<Object> v = level >= chain.size() ? List.of()
                            : values(at, String.join(".", Arrays.copyOfRange(segs, level, segs.length)));
                    row[i] = v.isEmpty() ? null : v.get(0);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The record as seen from one chain: each selected entry holds only the chain's row, so entry conditions test that row. */
    private static DynamicObject view(List<DynamicObject> chain, List<String> entries, int level) {
        DynamicObject d = chain.get(level);
        if (level == chain.size() - 1) {
            return d;
        }
        DynamicObject copy = new DynamicObject(d.getDynamicObjectType(), d.getParent());
        copy.values().putAll(d.values());
        DynamicObjectCollection one = new DynamicObjectCollection(d.getDynamicObjectCollection(entries.get(level)).getDynamicObjectType(), copy);
        one.add(view(chain, entries, level + 1));
        copy.values().put(entries.get(level), one);
        return copy;
    }

    private static boolean matches(DynamicObject o, QFilter[] filters) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(o)) {
                return false;
            }
        }
        return true;
    }

    /** The chains record, row, sub-row ... down the selected entries; a record or row without rows ends its chain. */
    private static void expand(DynamicObject d, List<String> entries, List<DynamicObject> chain, List<List<DynamicObject>> out) {
        int level = chain.size() - 1;
        DynamicObjectCollection rows = level < entries.size() ? d.getDynamicObjectCollection(entries.get(level)) : null;
        if (rows == null || rows.isEmpty()) {
            out.add(chain);
            return;
        }
        for (DynamicObject row : rows) {
            List<DynamicObject> next = new ArrayList<>(chain);
            next.add(row);
            expand(row, entries, next, out);
        }
    }

    /** Every value the dotted path reaches (one per entry row passed); references give their pk. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(DynamicObject d, String[] segs, int i, List<Object> out) {
        String seg = segs[i];
        Object raw = d.values().containsKey(seg) ? d.values().get(seg) : d.get(seg);
        boolean last = i == segs.length - 1;
        if (raw instanceof DynamicObjectCollection) {
            for (DynamicObject row : last ? List.<DynamicObject>of() : (DynamicObjectCollection) raw) {
                walk(row, segs, i + 1, out);
            }
        } else if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
            out.add(!last || raw instanceof Ref || raw instanceof DynamicObject ? idOf(raw) : raw);
        } else {
            DynamicObject next = d.getDynamicObject(seg);
            if (next == null) {
                out.add(null);
            } else {
                walk(next, segs, i + 1, out);
            }
        }
    }

    // ---- conversion between the file's format and DynamicObjects ----

    private DynamicObject toObject(DynamicObjectType t, Map<String, Object> json, Object parent) {
        DynamicObject o = new DynamicObject(t, parent);
        json.forEach((k, v) -> o.values().put(k, fromJsonValue(t, k, v, o)));
        return o;
    }

    private Object fromJsonValue(DynamicObjectType t, String key, Object v, DynamicObject owner) {
        Object kind = declaredValue(t, key);
        if (v instanceof Map && ((Map<?, ?>) v).get("entity") != null) {
            Map<?, ?> m = (Map<?, ?>) v;
            Long id = idOf(m.get("id"));
            return new Ref(String.valueOf(m.get("entity")), id == null ? 0L : id);
        }
        if (v instanceof List) {
            DynamicObjectType rt = entryType(t, key);
            DynamicObjectCollection rows = new DynamicObjectCollection(rt, owner);
            for (Object r : (List<?>) v) {
                @SuppressWarnings("unchecked")
                Map<String, Object> rm = (Map<String, Object>) r;
                rows.add(toObject(rt, rm, rows));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof BigInteger || v instanceof Short) {
            long n = ((Number) v).longValue();
            if ("seq".equals(key) && t.getParent() != null) {
                return (int) n;
            }
            if ("decimal".equals(kind)) {
                return BigDecimal.valueOf(n);
            }
            return kind instanceof String && !PLAIN.contains(kind) && n != 0 ? new Ref((String) kind, n) : n;
        }
        if (v instanceof String && !"text".equals(kind) && DATE.matcher((String) v).matches()) {
            return parseDate((String) v);
        }
        return v;
    }

    /** The object in the file's format; t (the type it is stored under) tells which numbers are references. */
    private JSONObject toJson(DynamicObject o, DynamicObjectType t) {
        if ((Long) o.getPkValue() == 0L) {
            o.values().put("id", nextId++);
        }
        JSONObject j = new JSONObject(true);
        j.put("id", o.getPkValue());
        o.values().forEach((k, v) -> {
            if (!"id".equals(k)) {
                j.put(k, toJsonValue(t, k, v));
            }
        });
        return j;
    }

    private Object toJsonValue(DynamicObjectType t, String key, Object v) {
        if (v instanceof Ref) {
            return ref(((Ref) v).entity, ((Ref) v).id);
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return ref(entityOf(d.getDataEntityType()), (Long) d.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            for (int i = 0; i < c.size(); i++) {
                if (c.get(i).values().get("seq") == null) {
                    c.get(i).values().put("seq", i + 1);
                }
                rows.add(toJson(c.get(i), t == null ? c.get(i).getDataEntityType() : entryType(t, key)));
            }
            return rows;
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            String kind = t == null ? null : kind(t, key);
            long n = ((Number) v).longValue();
            if (kind != null && !PLAIN.contains(kind)) {
                return ref(kind, n);
            }
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue()) : n;
        }
        return v instanceof Date ? formatDate((Date) v) : v;
    }

    private static JSONObject ref(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        JSONObject r = new JSONObject(true);
        r.put("entity", entity);
        r.put("id", id);
        return r;
    }

    private static long maxId(Object v) {
        long max = 0;
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.get("entity") == null && idOf(m.get("id")) != null) {
                max = idOf(m.get("id"));
            }
            for (Object x : m.values()) {
                max = Math.max(max, maxId(x));
            }
        } else if (v instanceof List) {
            for (Object x : (List<?>) v) {
                max = Math.max(max, maxId(x));
            }
        }
        return max;
    }

    // ---- value helpers ----

    /** The pk a value stands for: a record's pk, a reference's id, a number, or numeric text; else null. */
    public static Long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return (Long) ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof Boolean) {
            return null;
        }
        BigDecimal d = decimal(v);
        return d == null ? null : d.longValue();
    }

    /** A number, numeric text or boolean as BigDecimal; null otherwise. */
    public static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && !((String) v).isBlank()) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Date parseDate(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** "yyyy-MM-dd" for a date at midnight, else "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean day = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
    }
}
