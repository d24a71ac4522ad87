package stubserver;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stub server: base of the per-file handler groups, with the small helpers they share. */
abstract class Area {
    interface Handler { Object run(Req r) throws Exception; }

    final StubServer srv;
    final Store db;

    Area(StubServer srv) { this.srv = srv; this.db = srv.db; }

    void on(String file, String method, Handler h) { srv.routes.put(file + "#" + method, h); }

    // ---- values
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    static boolean eq(Object a, Object b) { return String.valueOf(str(a)).equals(String.valueOf(str(b))); }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return o == null ? 0 : (long) Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static boolean empty(Object o) { return o == null || str(o).isEmpty() || str(o).equals("null"); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Object o) { return (List<Map<String, Object>>) (List<?>) list(o); }

    /** A copy of the row with just the keys (a missing key gives JSON null). */
    static Map<String, Object> pick(Map<String, Object> row, String... keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : keys) r.put(k, row == null ? null : row.get(k));
        return r;
    }

    static List<Object> pickAll(List<Map<String, Object>> l, String... keys) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> row : l) r.add(pick(row, keys));
        return r;
    }

    static Map<String, Object> copy(Map<String, Object> row) { return new LinkedHashMap<>(row); }

    static Map<String, Object> fail(String flag, String title, String message) {
        return m(flag, 0, "title", title, "message", message, "errorMessage", message);
    }

    static Map<String, Object> ok(String flag, Object... kv) {
        Map<String, Object> r = m(kv);
        Map<String, Object> o = m(flag, 1);
        o.putAll(r);
        return o;
    }

    // ---- dates
    static String fmt(String pattern, Date d) { return new SimpleDateFormat(pattern).format(d); }
    static String today() { return fmt("yyyy-MM-dd", new Date()); }
    static String now() { return fmt("yyyy-MM-dd HH:mm:ss", new Date()); }

    static Date date(String s) {
        if (s == null) return null;
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH", "yyyy-MM-dd", "dd-MM-yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s.trim());
            } catch (Exception ignored) { }
        }
        return null;
    }

    static String plusDays(String day, int n) {
        Date d = date(day);
        return fmt("yyyy-MM-dd", new Date(d.getTime() + n * 86400000L + 3600000L));
    }

    /** Day of week of a date, 0 = Monday .. 6 = Sunday. */
    static int weekday(String day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date(day));
        return (c.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Upper case without accents, as the app builds its search patterns. */
    static String plain(Object o) {
        return Normalizer.normalize(String.valueOf(o), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
    }

    // ---- lists
    static void sort(List<Map<String, Object>> l, String key, boolean asc) {
        l.sort((a, b) -> {
            Object x = a.get(key), y = b.get(key);
            int c = isNum(x) && isNum(y) ? Double.compare(Double.parseDouble(str(x)), Double.parseDouble(str(y)))
                    : String.valueOf(str(x)).compareToIgnoreCase(String.valueOf(str(y)));
            return asc ? c : -c;
        });
    }

    static boolean isNum(Object o) { return o != null && str(o).matches("-?\\d+(\\.\\d+)?"); }

    static <T> List<T> page(List<T> l, long offset, long size) {
        if (size <= 0) size = l.size();
        int from = (int) Math.min(Math.max(offset, 0), l.size());
        return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), from + size)));
    }

    static List<Object> ids(Object commaOrList) {
        if (commaOrList instanceof List) return list(commaOrList);
        List<Object> r = new ArrayList<>();
        if (commaOrList != null) for (String s : str(commaOrList).split("[,;]")) if (!s.trim().isEmpty()) r.add(s.trim());
        return r;
    }

    static boolean in(List<Object> l, Object v) {
        for (Object o : l) if (eq(o, v)) return true;
        return false;
    }

    static <T> List<T> rev(List<T> l) { Collections.reverse(l); return l; }
}
