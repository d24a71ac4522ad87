package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: apiDynamicFilters.php (the filter types, saved filters and predefined filter of an area) and the rules
 * that apply a filter to a row; plus the client timeline page and the clients' photos.
 * A filter type row (table filterTypes) names its area (fk_idAreas), its list (tableName, filled from the store table
 * "source" with the keys "keys": out key → source key) and the row field it narrows ("field"; "managers" = a manager).
 * A saved filter (table savedFilters) holds its criteria in the request's own shape; "me" stands for the employee.
 * Other keys an area's answer needs come from config "filterAreaExtras": {"<idAreas>": {...}}.
 */
final class Filters extends Area {
    Filters(StubServer s) {
        super(s);
        String f = "apiDynamicFilters.php";
        // areas 1 (tasks) and 2 (calendar) answer with their own handler, registered as "<route>@<area>"
        on(f, "getAllMobileFilters", r -> {
            Handler own = srv.routes.get(f + "#getAllMobileFilters@" + r.s("idAreas"));
            if (own != null) return own.run(r);
            long area = r.n("idAreas"), emp = r.emp();
            Map<String, Object> res = ok("successGetAllMobileFilters");
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> t : db.where("filterTypes", "fk_idAreas", area)) {
                all.add(pick(t, "idTiposFiltro", "descricao", "tableName", "widgetTypeTag"));
                if (empty(t.get("tableName"))) continue;
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> row : db.t(str(t.get("source")))) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> k : map(t.get("keys")).entrySet()) o.put(k.getKey(), row.get(str(k.getValue())));
                    l.add(o);
                }
                res.put(str(t.get("tableName")), l);
            }
            res.put("allFilters", all);
            List<Object> saved = new ArrayList<>();
            for (Map<String, Object> s2 : saved(area, emp)) saved.add(pick(s2, "idFiltros", "descricao", "tag"));
            res.put("getAllFilterByEmployeeAndTypeAux", saved);
            res.put("predefined", predefined(area, emp));
            List<Object> inq = new ArrayList<>(), seen = new ArrayList<>();
            for (Map<String, Object> q : db.t("inquiryTypes"))
                if (!in(seen, q.get("idTipoQuestionario")) && seen.add(q.get("idTipoQuestionario"))) inq.add(pick(q, "idTipoQuestionario", "descricao"));
            if (area == 3) res.put("getAllInquiryTypesByTypeOfEvaluation", inq);
            res.putAll(map(map(db.cfg().get("filterAreaExtras")).get(String.valueOf(area)))); // e.g. the calendar's numSocio ranges
            return res;
        });
        on(f, "updatePreDefinedFilterByArea", r -> {
            Handler own = srv.routes.get(f + "#updatePreDefinedFilterByArea@" + r.s("fk_idAreas"));
            if (own != null) return own.run(r);
            if (db.one("savedFilters", "idFiltros", r.s("fk_idFiltros")) == null) return m("successUpdatePreDefinedFilterByArea", 0);
            db.t("predefinedFilters").removeIf(p -> eq(p.get("fk_numFuncionario"), r.s("fk_numFuncionario")) && eq(p.get("fk_idAreas"), r.s("fk_idAreas")));
            db.t("predefinedFilters").add(m("fk_numFuncionario", num(r.s("fk_numFuncionario")), "fk_idAreas", r.n("fk_idAreas"), "fk_idFiltros", r.n("fk_idFiltros")));
            return ok("successUpdatePreDefinedFilterByArea");
        });
        srv.pages.put("images/gym/users/", this::photo);
        srv.pages.put("userUtilities/clientTimeline/clientTimeline.php", r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("fk_numSocio"));
            if (c == null) return null;
            List<Map<String, Object>> ev = new ArrayList<>(db.where("clientEvents", "fk_numSocio", c.get("numSocio")));
            sort(ev, "data", false);
            StringBuilder h = new StringBuilder("<html><body><h3>").append(c.get("nome")).append("</h3><ul>");
            for (Map<String, Object> e : ev) {
                Map<String, Object> who = db.one("employees", "numFuncionario", e.get("fk_numFuncionario"));
                h.append("<li>").append(e.get("data")).append(" - ").append(e.get("descricao"))
                        .append(who == null ? "" : " (" + who.get("nickname") + ")").append("</li>");
            }
            return h.append(ev.isEmpty() ? "<li>Sem registos.</li>" : "").append("</ul></body></html>").toString();
        });
    }

    /** A client's photo (table clientPhotos: fk_numSocio, image in base64), or none. */
    byte[] photo(Req r) {
        Map<String, Object> p = db.one("clientPhotos", "fk_numSocio", r.path.substring(r.path.lastIndexOf('/') + 1).replace(".jpg", ""));
        return p == null ? null : Base64.getDecoder().decode(str(p.get("image")));
    }

    /** The saved filters of an area that the employee sees (its own and the shared ones). */
    List<Map<String, Object>> saved(long area, long emp) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> s : db.where("savedFilters", "fk_idAreas", area))
            if (empty(s.get("fk_numFuncionario")) || eq(s.get("fk_numFuncionario"), emp)) l.add(s);
        return l;
    }

    Object predefined(long area, long emp) {
        for (Map<String, Object> p : db.t("predefinedFilters"))
            if (eq(p.get("fk_numFuncionario"), emp) && eq(p.get("fk_idAreas"), area)) return p.get("fk_idFiltros");
        List<Map<String, Object>> l = saved(area, emp);
        return l.isEmpty() ? null : l.get(0).get("idFiltros");
    }

    /** A saved filter's criteria, "me" replaced by the employee (as the app reads them back in filterDetails). */
    static Map<String, Object> criteria(Map<String, Object> saved, long emp) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map(saved.get("criteria")).entrySet()) {
            List<Object> l = new ArrayList<>();
            for (Object v : list(e.getValue())) l.add(eq(v, "me") ? (Object) emp : v);
            c.put(e.getKey(), e.getKey().equals("otherFilter") ? e.getValue() : l);
        }
        return c;
    }

    /** Whether the row passes the filters {tableName:[ids], otherFilter[{fk_idTiposFiltro, valor}]} of the area. */
    static boolean matches(Store db, Map<String, Object> row, Map<String, Object> filters, long area) {
        for (Map<String, Object> t : db.where("filterTypes", "fk_idAreas", area)) {
            String field = str(t.get("field"));
            if (field == null) continue;
            if (!empty(t.get("tableName"))) {
                if (!filters.containsKey(str(t.get("tableName")))) continue;
                List<Object> want = ids(filters.get(str(t.get("tableName"))));
                boolean hit = false;
                if (field.equals("managers")) for (Map<String, Object> x : rows(row.get("managers"))) hit |= in(want, x.get("fk_numFuncionario"));
                else hit = in(want, row.get(field));
                if (!hit) return false;
                continue;
            }
            for (Map<String, Object> o : rows(filters.get("otherFilter")))
                if (eq(o.get("fk_idTiposFiltro"), t.get("idTiposFiltro")) && !value(str(o.get("valor")), row.get(field))) return false;
        }
        return true;
    }

    /** One value of the filter dialog (CHB?INDEX=, DATE?1$a$b, CB?ID=n#TF_NUM?VALUE=age, CB?ID=0$months#CB?ID=0$days) against a field. */
    static boolean value(String v, Object field) {
        if (empty(v)) return true;
        if (v.startsWith("CHB?INDEX=")) return eq(v.substring(10), field);
        String s = str(field);
        Date d = date(s);
        if (v.startsWith("DATE?")) {
            String[] p = v.split("\\$");
            return s != null && s.substring(0, Math.min(10, s.length())).compareTo(p[1]) >= 0 && s.substring(0, Math.min(10, s.length())).compareTo(p[2]) <= 0;
        }
        if (d == null) return false;
        Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
        born.setTime(d);
        String[] p = v.split("#");
        if (v.contains("TF_NUM?VALUE=")) {
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR) - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                    < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH) ? 1 : 0);
            long op = num(p[0].replace("CB?ID=", "")), n = num(p[1].replace("TF_NUM?VALUE=", ""));
            return op == 1 ? age == n : op == 2 ? age >= n : age <= n;
        }
        List<Object> months = ids(p[0].replace("CB?ID=", "").replace('$', ',')), days = ids(p[1].replace("CB?ID=", "").replace('$', ','));
        return (months.size() < 2 || in(months, born.get(Calendar.MONTH) + 1)) && (days.size() < 2 || in(days, born.get(Calendar.DAY_OF_MONTH)));
    }
}
