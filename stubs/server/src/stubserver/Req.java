package stubserver;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stub server: one request, its query and form fields, its JSON body and the employee of its token. */
final class Req {
    String path = "", method = "";
    final Map<String, String> q = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    Object body;
    Long emp;

    Map<String, Object> b() { return Area.map(body); }

    Object o(String k) { return b().containsKey(k) ? b().get(k) : q.get(k); }

    String s(String k) { return Area.str(o(k)); }

    String s(String k, String def) { String v = s(k); return v == null ? def : v; }

    long n(String k) { return Area.num(o(k)); }

    List<Object> l(String k) { return Area.list(o(k)); }

    Map<String, Object> mp(String k) { return Area.map(o(k)); }

    /** The employee: numFuncionario of the request, else of the token. */
    long emp() { return !Area.empty(s("numFuncionario")) ? n("numFuncionario") : emp == null ? 0 : emp; }

    static void form(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(k, v);
            }
        }
    }
}
