package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stub server: the in-memory store, tables of rows (maps) read from the JSON files of data/ and changed by the calls. */
public final class Store {
    final Map<String, Object> root = new java.util.LinkedHashMap<>();
    private final Path seedDir;

    Store(Path seedDir) throws IOException {
        this.seedDir = seedDir;
        load();
    }

    /** Reads every *.json of the seed folder, in name order: tables add up, the config maps merge. */
    @SuppressWarnings("unchecked")
    void load() throws IOException {
        root.clear();
        root.put("config", new java.util.LinkedHashMap<String, Object>());
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> l = Files.list(seedDir)) { l.filter(f -> f.toString().endsWith(".json")).sorted().forEach(files::add); }
        for (Path f : files) {
            Map<String, Object> part = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> e : part.entrySet()) {
                if (e.getKey().equals("config")) cfg().putAll((Map<String, Object>) e.getValue());
                else t(e.getKey()).addAll((List<Map<String, Object>>) e.getValue());
            }
        }
    }

    /** The seed folder: system property stubserver.seed, else stubs/server/data found from the working folder up. */
    static Path seedFolder() {
        String p = System.getProperty("stubserver.seed");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            for (String rel : new String[]{"stubs/server/data", "data"}) {
                if (Files.isDirectory(d.resolve(rel))) return d.resolve(rel);
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.seed=<folder>");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> t(String name) {
        return (List<Map<String, Object>>) root.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> cfg() {
        return (Map<String, Object>) root.get("config");
    }

    public Map<String, Object> one(String table, String key, Object v) {
        for (Map<String, Object> r : t(table)) if (Area.eq(r.get(key), v)) return r;
        return null;
    }

    public List<Map<String, Object>> where(String table, String key, Object v) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : t(table)) if (Area.eq(r.get(key), v)) l.add(r);
        return l;
    }

    public long next(String table, String key) {
        long max = 0;
        for (Map<String, Object> r : t(table)) max = Math.max(max, Area.num(r.get(key)));
        return max + 1;
    }

    /** Adds a row with the next id under key and returns it. */
    public Map<String, Object> add(String table, String key, Map<String, Object> row) {
        row.put(key, next(table, key));
        t(table).add(row);
        return row;
    }
}
