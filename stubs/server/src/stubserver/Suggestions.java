package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: PT/service booking suggestions (apiTaskSugestions.php). An employee's availability for a task type is
 * their schedule slots (schedules) of the types the task type allows; clients' suggestions are asked in those
 * windows. Confirming or adding one books the task (tasks), which the staff calendar then shows.
 */
final class Suggestions extends Area {
    static final String F = "apiTaskSugestions.php";

    Suggestions(StubServer s) {
        super(s);
        on(F, "getCalendarAvailabilityConfigurationsForEmployees", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> t : db.t("taskTypes")) {
                String kinds = String.join(",", strings(t.get("allowedSchedules")));
                if (!kinds.isEmpty()) l.add(m("fk_idTipoTarefa", t.get("idTipoTarefa"), "descricao", t.get("descricao"), "tiposHorario", kinds));
            }
            return ok("successGetCalendarAvailabilityConfigurationsForEmployees", "availableTasks", l);
        });
        on(F, "getEmployeeAvailabilityForTaskForEmployee", this::day);
        on(F, "confirmSugestion", r -> {
            String k = "successConfirmSugestion";
            Map<String, Object> sg = db.one("suggestions", "id", r.s("idSugestaoTarefasClientes"));
            if (sg == null) return fail(k, "Sugestões", "A sugestão já não existe.");
            if (num(sg.get("state")) != 2) return fail(k, "Sugestões", "A sugestão já foi tratada.");
            accept(sg, r.n("fk_numFuncionarioAtribuidor"));
            return ok(k, "title", "Sugestões", "message", "Sugestão confirmada.");
        });
        on(F, "cancelMultipleSugestions", r -> {
            String k = "successCancelMultipleSugestions";
            List<Map<String, Object>> found = new ArrayList<>();
            for (Object id : r.l("idSugestion")) {
                Map<String, Object> sg = db.one("suggestions", "id", id);
                if (sg == null) return fail(k, "Sugestões", "A sugestão já não existe.");
                found.add(sg);
            }
            for (Map<String, Object> sg : found) {
                sg.put("state", 3);
                Map<String, Object> t = db.one("tasks", "idTarefas", sg.get("fk_idTarefas"));
                if (t != null) t.put("fk_idStatusGlobalTarefas", 3);
            }
            return ok(k, "title", "Sugestões", "message", "Sugestões canceladas.");
        });
        on(F, "addClientTaskSugestion", r -> {
            String k = "successAddClientTaskSugestion";
            Date start = date(r.s("data_tarefa") + " " + r.s("hora_tarefa"));
            if (start == null || r.n("duracao") <= 0) return fail(k, "Sugestões", "Data ou duração inválida.");
            if (db.one("clients", "numSocio", r.s("fk_numSocio")) == null) return fail(k, "Sugestões", "Escolha um cliente.");
            Map<String, Object> sg = db.add("suggestions", "id", m("fk_numSocio", r.n("fk_numSocio"), "fk_numFuncionario", r.n("fk_numFuncionario"),
                    "fk_idTipoTarefa", r.n("fk_idTipoTarefa"), "fk_idGinasio", r.n("fk_idGinasio"), "dataInicio", fmt("yyyy-MM-dd HH:mm:ss", start),
                    "dataAtivacao", now(), "duracao", r.n("duracao"), "idDuracao", r.n("fk_idRelacaoTipoTarefaDuracao"), "state", 2,
                    "observacoes", r.s("obs", "")));
            accept(sg, r.emp());
            return ok(k, "title", "Sugestões", "message", "");
        });
    }

    private static List<String> strings(Object o) {
        List<String> l = new ArrayList<>();
        for (Object x : list(o)) if (!empty(x)) l.add(str(x));
        return l;
    }

    /** Seed rows give "day" (days from today) and "at" (HH:mm). */
    private void fixDates() {
        for (Map<String, Object> row : db.t("suggestions")) {
            if (!row.containsKey("day")) continue;
            row.put("dataInicio", plusDays(today(), (int) num(row.remove("day"))) + " " + row.remove("at") + ":00");
            row.put("dataAtivacao", now());
        }
        for (Map<String, Object> h : db.t("schedules")) { // the windows of the day, fixed as the calendar fixes them
            if (!h.containsKey("day")) continue;
            String day = plusDays(today(), (int) num(h.remove("day")));
            h.put("start", day + " " + h.remove("from") + ":00");
            h.put("end", day + " " + h.remove("to") + ":00");
        }
    }

    /** Accepting books the task in the suggested window. */
    private void accept(Map<String, Object> sg, long by) {
        Date start = date(str(sg.get("dataInicio")));
        Date end = new Date(start.getTime() + num(sg.get("duracao")) * 60000L);
        Map<String, Object> t = db.add("tasks", "idTarefas", m("fk_idTipoTarefa", sg.get("fk_idTipoTarefa"), "fk_numSocio", sg.get("fk_numSocio"),
                "numFuncionarioResponsavel", sg.get("fk_numFuncionario"), "numFuncionarioAtribuidor", by, "data_tarefa", fmt("yyyy-MM-dd", start),
                "hora_tarefa", fmt("HH:mm:ss", start), "dataFimTarefa", fmt("yyyy-MM-dd HH:mm:ss", end), "fk_idGinasio", sg.get("fk_idGinasio"),
                "observacoes", sg.get("observacoes"), "archived", 0, "fk_idStatusGlobalTarefas", 1, "fk_idStatusTarefa", 1,
                "statusTarefa", "AGENDADA", "corStatusTarefa", "rgb(30, 136, 229)", "idStatusConfirmacao", 1, "profiles", "1", "type", "0"));
        sg.put("state", 1);
        sg.put("fk_idTarefas", t.get("idTarefas"));
    }

    private Object day(Req r) {
        fixDates();
        String k = "successGetEmployeeAvailabilityForTaskForEmployee";
        Date d = date(r.s("inicio"));
        if (d == null) return fail(k, "Disponibilidade", "Data inválida.");
        String day = fmt("yyyy-MM-dd", d);
        long emp = r.emp();
        Map<String, Object> type = db.one("taskTypes", "idTipoTarefa", r.s("fk_idTipoTarefa"));
        Map<String, Object> o = ok(k);
        if (r.n("getFilters") == 1) {
            List<Object> durations = new ArrayList<>();
            if (type != null) for (Object m : list(type.get("duracoes"))) durations.add(m("duracao", m, "descricao", num(m) + " min"));
            o.put("durations", durations);
            o.put("allStates", pickAll(db.t("suggestionStates"), "idStatusSugestaoTarefa", "descricao", "color"));
        }
        List<Object> kinds = ids(r.s("tiposHorario"));
        List<Object> free = new ArrayList<>();
        for (Map<String, Object> h : db.t("schedules"))
            if (num(h.get("numFuncionario")) == emp && in(kinds, h.get("fk_idTipoHorario")) && String.valueOf(h.get("start")).startsWith(day)
                    && (empty(r.s("fk_idGinasio")) || eq(h.get("fk_idGinasio"), r.s("fk_idGinasio"))))
                free.add(m("start", h.get("start"), "end", h.get("end"), "idHorarioFuncionarios", h.get("id")));
        o.put("getAvailability", free);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> sg : db.t("suggestions")) {
            if (num(sg.get("fk_numFuncionario")) != emp || !String.valueOf(sg.get("dataInicio")).startsWith(day)) continue;
            if (type != null && !eq(sg.get("fk_idTipoTarefa"), type.get("idTipoTarefa"))) continue;
            rows.add(row(sg));
        }
        o.put("reservations", rows);
        return o;
    }

    private Map<String, Object> row(Map<String, Object> sg) {
        Map<String, Object> c = db.one("clients", "numSocio", sg.get("fk_numSocio"));
        Map<String, Object> t = db.one("tasks", "idTarefas", sg.get("fk_idTarefas"));
        Map<String, Object> type = db.one("taskTypes", "idTipoTarefa", sg.get("fk_idTipoTarefa"));
        Map<String, Object> g = t == null ? null : db.one("taskGlobalStatus", "idStatusGlobalTarefas", t.get("fk_idStatusGlobalTarefas"));
        Map<String, Object> o = new LinkedHashMap<>();
        for (String key : new String[]{"id", "dataInicio", "dataAtivacao", "duracao", "idDuracao", "state", "fk_numSocio", "fk_numFuncionario", "fk_idTipoTarefa"})
            o.put(key, sg.get(key));
        o.put("nomeSocio", c == null ? "" : c.get("nome"));
        o.put("hasApp", c == null ? "0" : str(c.get("hasApp")));
        o.put("email", c == null ? "" : c.get("email"));
        o.put("numeroTelemovel", c == null ? "" : c.get("numeroTelemovel"));
        o.put("observacoes", sg.get("observacoes") == null ? "null" : sg.get("observacoes"));
        o.put("fk_idTarefas", t == null ? "null" : t.get("idTarefas"));
        o.put("estadoTarefa", g == null ? "null" : g.get("descricao"));
        o.put("corTarefa", g == null ? "null" : g.get("cor"));
        o.put("data_tarefa", t == null ? "null" : t.get("data_tarefa"));
        o.put("hora_tarefa", t == null ? "null" : t.get("hora_tarefa"));
        o.put("dataFimTarefa", t == null ? "null" : t.get("dataFimTarefa"));
        o.put("tipoTarefa", type == null ? "" : type.get("descricao"));
        o.put("fk_idStatusGlobalTarefas", t == null ? "null" : t.get("fk_idStatusGlobalTarefas"));
        return o;
    }
}
