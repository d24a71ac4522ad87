package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: the staff calendar (apiCalendarAndSchedule.php: week of tasks, schedules, blocks and rooms; saving
 * schedules and blocks) and the calendar's filters (apiDynamicFilters.php, idAreas 2). Seed rows may give their time
 * as "day" (days from today) with "from"/"to" (HH:mm); they are fixed to dates on first use.
 */
final class StaffCalendar extends Area {
    static final String F = "apiCalendarAndSchedule.php";

    StaffCalendar(StubServer s) {
        super(s);
        srv.routes.put("apiDynamicFilters.php#getAllMobileFilters@2", this::filters);
        srv.routes.put("apiDynamicFilters.php#updatePreDefinedFilterByArea@2", r -> {
            db.cfg().put("predefinedFilter_" + r.s("fk_idAreas") + "_" + r.s("fk_numFuncionario"), r.n("fk_idFiltros"));
            return ok("successUpdatePreDefinedFilterByArea");
        });
        on(F, "getCalendarAndSchedules", this::week);
        on(F, "saveHorarioFuncionario", this::saveSchedules);
        on(F, "updateScheduleRestrictions", this::saveRestrictions);

        // ---- task calls that the calendar's event dialog makes (apiTasks.php); the tasks area may hold the same
        on("apiTasks.php", "updateTasksArchivedStatus", r -> {
            for (Object id : r.l("tarefas")) {
                Map<String, Object> t = db.one("tasks", "idTarefas", id);
                if (t == null) return fail("successUpdateTasksArchivedStatus", "Tarefas", "A tarefa " + id + " não existe.");
                t.put("archived", r.n("archived"));
            }
            return ok("successUpdateTasksArchivedStatus");
        });
        on("apiTasks.php", "forceToCloseTask", r -> {
            Map<String, Object> t = db.one("tasks", "idTarefas", r.s("idTarefa"));
            if (t == null) return fail("successForceToCloseTask", "Tarefas", "A tarefa não existe.");
            setStatus(t, 3);
            return ok("successForceToCloseTask", "title", "Tarefas", "message", "A tarefa foi cancelada.");
        });
        on("apiTasks.php", "tasksOperation", this::taskOperation);

        // the close-task web form (VirtualGymWebCloseTask): a plain form whose answer tells the app through console.log
        srv.pages.put("closeTaskForm/index.html", r -> {
            Map<String, Object> t = db.one("tasks", "idTarefas", r.s("idTarefa"));
            if (!srv.tokens.containsKey(r.s("token", ""))) return "<html><body><script>console.log('-2##Sessão expirada.')</script></body></html>";
            if (t == null) return "<html><body><script>console.log('-2##A tarefa não existe.')</script></body></html>";
            return "<html><body><form method='post' action='close'>"
                    + "<input type='hidden' name='idTarefa' value='" + t.get("idTarefas") + "'>"
                    + "<input type='hidden' name='numFuncionario' value='" + r.s("numFuncionario", "") + "'>"
                    + "<input type='hidden' name='token' value='" + r.s("token") + "'>"
                    + "<textarea name='observacoes'></textarea><button type='submit'>Finalizar</button></form></body></html>";
        });
        srv.pages.put("closeTaskForm/close", r -> {
            Map<String, Object> t = db.one("tasks", "idTarefas", r.s("idTarefa"));
            String msg;
            if (!srv.tokens.containsKey(r.s("token", ""))) msg = "-2##Sessão expirada.";
            else if (t == null) msg = "-2##A tarefa não existe.";
            else if (num(t.get("fk_idStatusGlobalTarefas")) != 1) msg = "0##A tarefa já não está aberta.";
            else {
                setStatus(t, 2);
                if (!empty(r.s("observacoes"))) t.put("observacoes", r.s("observacoes"));
                msg = "1##Tarefa finalizada.";
            }
            return "<html><body><script>console.log('" + msg + "')</script></body></html>";
        });
    }

    // ---- dates of the seed rows
    private void fixDates(String table, boolean task) {
        for (Map<String, Object> row : db.t(table)) {
            if (!row.containsKey("day")) continue;
            String day = plusDays(today(), (int) num(row.remove("day")));
            Object f = row.remove("from"), t = row.remove("to");
            String from = str(f) + ":00", to = str(t) + ":00";
            if (task) {
                row.put("data_tarefa", day);
                row.put("hora_tarefa", f == null ? null : from);
                row.put("dataFimTarefa", t == null ? null : day + " " + to);
            } else {
                row.put("start", day + " " + from);
                row.put("end", day + " " + to);
            }
        }
    }

    private void fixAll() {
        fixDates("tasks", true);
        fixDates("schedules", false);
        fixDates("restrictions", false);
        fixDates("officeBookings", false);
    }

    // ---- filters
    private Object filters(Req r) {
        fixAll();
        Map<String, Object> out = ok("successGetAllMobileFilters");
        Map<String, Object> emp = db.one("employees", "numFuncionario", r.emp());
        Object pre = db.cfg().get("predefinedFilter_" + r.s("idAreas", "2") + "_" + r.emp());
        if (pre != null) out.put("predefined", pre);
        for (String k : new String[]{"minNumSocioEmployee", "maxNumSocioEmployee", "minNumSocioGuest", "maxNumSocioGuest"})
            out.put(k, db.cfg().get(k));
        out.put("allFilters", pickAll(db.where("filterTypes", "fk_idAreas", 2), "idTiposFiltro", "descricao", "tableName", "widgetTypeTag"));

        List<Object> types = new ArrayList<>();
        for (Map<String, Object> t : db.t("taskTypes")) {
            Map<String, Object> c = copy(t);
            if (!c.containsKey("tarefaPrincipal")) c.put("tarefaPrincipal", 0);
            types.add(c);
        }
        out.put("relacaoFiltrosTipoTarefa", types);
        List<Object> roles = new ArrayList<>();
        for (Map<String, Object> c : db.t("roles")) roles.add(m("cod_cargo", c.get("cod_cargo"), "descricao", c.get("descricao"), "defaultFilter", 1));
        out.put("relacaoFiltrosCodCargo", roles);
        out.put("relacaoFiltrosStatusConfirmacao", pickAll(db.t("confirmStatus"), "idStatusConfirmacao", "descricao"));
        List<Object> emps = new ArrayList<>();
        for (Map<String, Object> e : employeesOf(gymsOf(emp)))
            emps.add(m("numFuncionario", e.get("numFuncionario"), "id_funcionario", e.get("numFuncionario"), "nickname", e.get("nickname")));
        out.put("relacaoFiltrosFuncionarios", emps);
        out.put("relacaoFiltrosTipoHorario", pickAll(db.t("scheduleTypes"), "idREF_TipoHorario", "descricao", "podeCriar", "podeEditar",
                "podeRemover", "maxDiasCriar", "maxDiasEditar", "maxDiasRemover"));
        List<Object> gyms = new ArrayList<>();
        for (Object g : gymsOf(emp)) gyms.add(m("id", g, "desc", db.one("gyms", "idGinasio", g).get("descricao")));
        out.put("relacaoFiltrosGinasios", gyms);
        out.put("relacaoFiltrosStatusGlobalTarefas", idDesc("taskGlobalStatus", "idStatusGlobalTarefas", "descricao"));
        out.put("relacaoFiltrosGabinetes", idDesc("rooms", "idGabinetes", "descricao"));
        out.put("relacaoFiltrosPerfis", idDesc("profiles", "idPerfis", "descricao"));
        out.put("relacaoFiltrosStatusClientes", idDesc("clientStatus", "idStatusClientes", "descricao"));
        out.put("relacaoFiltrosTipoSocio", idDesc("memberKinds", "id", "desc"));
        List<Object> saved = new ArrayList<>();
        for (Map<String, Object> f : db.t("calendarFilters"))
            if (eq(f.get("fk_idAreas"), r.s("idAreas", "2")) && (num(f.get("numFuncionario")) == 0 || num(f.get("numFuncionario")) == r.emp()))
                saved.add(pick(f, "idFiltros", "descricao", "tag"));
        out.put("getAllFilterByEmployeeAndTypeAux", saved);
        return out;
    }

    private List<Object> idDesc(String table, String id, String desc) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> row : db.t(table)) l.add(m("id", row.get(id), "desc", row.get(desc)));
        return l;
    }

    private List<Object> gymsOf(Map<String, Object> emp) { return emp == null ? new ArrayList<>() : list(emp.get("gyms")); }

    private List<Map<String, Object>> employeesOf(List<Object> gyms) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> e : db.t("employees")) {
            boolean shares = false;
            for (Object g : list(e.get("gyms"))) shares |= in(gyms, g);
            if (shares) l.add(e);
        }
        return l;
    }

    // ---- the week
    private Object week(Req r) {
        fixAll();
        String from = r.s("dataInicio"), to = r.s("dataFim");
        if (date(from) == null || date(to) == null) return fail("successGetCalendarAndSchedules", "Calendário", "Datas inválidas.");
        List<Object> gyms = ids(r.s("fk_idGinasio"));
        List<Object> status = ids(r.s("statusTarefas"));
        Map<String, Object> out = ok("successGetCalendarAndSchedules");
        List<Object> withTasks = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        List<Object> tasks = new ArrayList<>();
        for (Map<String, Object> t : db.t("tasks")) {
            String day = str(t.get("data_tarefa"));
            if (day == null || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            if (empty(t.get("hora_tarefa"))) continue; // a task with no time has no place on the calendar
            if (!gyms.isEmpty() && !in(gyms, t.get("fk_idGinasio"))) continue;
            if (!status.isEmpty() && !in(status, t.get("fk_idStatusGlobalTarefas"))) continue;
            tasks.add(task(t));
            Object resp = t.get("numFuncionarioResponsavel");
            if (!in(seen, resp)) {
                seen.add(resp);
                Map<String, Object> e = db.one("employees", "numFuncionario", resp);
                withTasks.add(m("numFuncionario", resp, "nickname", e == null ? "" : e.get("nickname")));
            }
        }
        out.put("getEmployeesWithTasks", withTasks);
        if (!empty(r.s("idFiltros"))) {
            Map<String, Object> f = db.one("calendarFilters", "idFiltros", r.s("idFiltros"));
            if (f != null) out.put("filterDetails", f.get("criteria"));
        }
        out.put("getCalendarTasks", tasks);
        // forecast occurrences of repeating tasks (idOpcoesTarefaRepetitiva, every repeatDays days after the task's date)
        List<Object> prevision = new ArrayList<>();
        if (r.n("showTaskPrevision") == 1) {
            for (Map<String, Object> t : db.t("tasks")) {
                long every = num(t.get("repeatDays"));
                if (every <= 0 || num(t.get("fk_idStatusGlobalTarefas")) != 1 || (!gyms.isEmpty() && !in(gyms, t.get("fk_idGinasio")))) continue;
                String first = str(t.get("data_tarefa"));
                for (int k = 1; k < 400; k++) {
                    String day = plusDays(first, (int) (every * k));
                    if (day.compareTo(to) > 0) break;
                    if (day.compareTo(from) >= 0) prevision.add(prevision(t, day));
                }
            }
        }
        out.put("getCalendarTaskPrevision", prevision);
        List<Object> slots = new ArrayList<>();
        if (r.n("cutDisp") != 1) {
            for (Map<String, Object> h : db.t("schedules")) {
                if (!inWeek(h, from, to) || (!gyms.isEmpty() && !in(gyms, h.get("fk_idGinasio")))) continue;
                Map<String, Object> type = db.one("scheduleTypes", "idREF_TipoHorario", h.get("fk_idTipoHorario"));
                Map<String, Object> e = db.one("employees", "numFuncionario", h.get("numFuncionario"));
                Map<String, Object> row = m("id", h.get("id"), "start", h.get("start"), "end", h.get("end"),
                        "title", (e == null ? "" : e.get("nickname")) + " - " + h.get("titulo"), "color", type == null ? "rgb(120, 120, 120)" : type.get("color"),
                        "fk_idTipoHorario", h.get("fk_idTipoHorario"), "fk_idGinasio", h.get("fk_idGinasio"),
                        "TipoHorario", type == null ? "" : type.get("descricao"), "nickname", e == null ? "" : e.get("nickname"),
                        "titulo", h.get("titulo"), "cargoResponsavel", role(e), "numFuncionario", h.get("numFuncionario"),
                        "observacoes", h.get("observacoes"));
                if (h.containsKey("showCustomStatus")) row.put("showCustomStatus", h.get("showCustomStatus"));
                slots.add(row);
            }
        }
        for (Map<String, Object> b : db.t("restrictions")) {
            if (!inWeek(b, from, to) || (!gyms.isEmpty() && !in(gyms, b.get("fk_idGinasio")))) continue;
            slots.add(m("id", b.get("id"), "start", b.get("start"), "end", b.get("end"), "title", b.get("titulo"), "color", "rgb(96, 96, 96)",
                    "fk_idTipoHorario", "1000000", "fk_idGinasio", b.get("fk_idGinasio"), "titulo", b.get("titulo"),
                    "observacoes", b.get("observacoes"), "employees", b.get("employees"), "taskTypes", b.get("taskTypes"),
                    "scheduleTypes", b.get("scheduleTypes")));
        }
        out.put("getHorarioFuncionarioByGinasio", slots);
        List<Object> spaces = new ArrayList<>();
        if (r.n("cutTaskSpaces") != 1) {
            for (Map<String, Object> s : db.t("officeBookings")) {
                Map<String, Object> room = db.one("rooms", "idGabinetes", s.get("idGabinetes"));
                if (!inWeek(s, from, to) || room == null || (!gyms.isEmpty() && !in(gyms, room.get("fk_idGinasio")))) continue;
                spaces.add(m("idGabinetes", s.get("idGabinetes"), "start", s.get("start"), "end", s.get("end"), "title", s.get("title"),
                        "color", room.get("color"), "descricao", room.get("descricao"), "observacoes", s.get("observacoes")));
            }
        }
        out.put("getTaskSpacesValues", spaces);
        return out;
    }

    private static boolean inWeek(Map<String, Object> row, String from, String to) {
        String day = String.valueOf(str(row.get("start"))).split(" ")[0];
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    private String role(Map<String, Object> e) {
        Map<String, Object> c = e == null ? null : db.one("roles", "cod_cargo", e.get("cod_cargo"));
        return c == null ? "" : str(c.get("descricao"));
    }

    private Map<String, Object> task(Map<String, Object> t) {
        Map<String, Object> type = db.one("taskTypes", "idTipoTarefa", t.get("fk_idTipoTarefa"));
        Map<String, Object> c = db.one("clients", "numSocio", t.get("fk_numSocio"));
        Map<String, Object> e = db.one("employees", "numFuncionario", t.get("numFuncionarioResponsavel"));
        Map<String, Object> g = db.one("taskGlobalStatus", "idStatusGlobalTarefas", t.get("fk_idStatusGlobalTarefas"));
        Map<String, Object> conf = db.one("confirmStatus", "idStatusConfirmacao", t.get("idStatusConfirmacao"));
        Map<String, Object> cs = c == null ? null : db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes"));
        Map<String, Object> ct = c == null ? null : db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio"));
        String nome = c == null ? "" : str(c.get("nome"));
        Map<String, Object> manager = null;
        if (c != null) for (Object mg : list(c.get("managers"))) manager = db.one("employees", "numFuncionario", map(mg).get("fk_numFuncionario"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("data_tarefa", t.get("data_tarefa"));
        o.put("hora_tarefa", t.get("hora_tarefa") == null ? "null" : t.get("hora_tarefa"));
        o.put("dataFimTarefa", t.get("dataFimTarefa") == null ? "null" : t.get("dataFimTarefa"));
        o.put("idTarefas", t.get("idTarefas"));
        o.put("type", t.get("type") == null ? "0" : t.get("type"));
        o.put("idTipoTarefa", t.get("fk_idTipoTarefa"));
        o.put("tipoTarefa", type == null ? "" : type.get("descricao"));
        o.put("color", type == null ? "#9E9E9E" : type.get("color"));
        o.put("fk_idStatusGlobalTarefas", t.get("fk_idStatusGlobalTarefas"));
        o.put("fk_idStatusTarefa", t.get("fk_idStatusTarefa"));
        o.put("statusTarefa", t.get("statusTarefa"));
        o.put("corStatusTarefa", t.get("corStatusTarefa"));
        o.put("idStatusConfirmacao", t.get("idStatusConfirmacao"));
        o.put("corStatusConfirmacao", conf == null ? "null" : conf.get("cor"));
        o.put("descStatusConfirmacao", conf == null ? "" : conf.get("descricao"));
        o.put("podeConfirmarPresenca", "1");
        o.put("descStatusGlobalTarefas", g == null ? "" : g.get("descricao"));
        o.put("corStatusGlobalTarefas", g == null ? "" : g.get("cor"));
        o.put("nome", nome);
        o.put("nomeCompleto", nome);
        o.put("fk_numSocio", t.get("fk_numSocio"));
        o.put("gestorCliente", manager == null ? "" : manager.get("nickname"));
        o.put("numeroTelemovel", c == null ? "" : c.get("numeroTelemovel"));
        o.put("email", c == null ? "" : c.get("email"));
        o.put("hasApp", c == null ? 0 : c.get("hasApp"));
        o.put("profiles", t.get("profiles") == null ? "" : t.get("profiles"));
        o.put("idStatusClientes", c == null ? "1" : c.get("idStatusClientes"));
        o.put("descStatusCliente", cs == null ? "" : cs.get("descricao"));
        o.put("corStatusCliente", cs == null ? "" : cs.get("cor"));
        o.put("tipoSocio", ct == null ? "Sócio" : ct.get("descricao"));
        o.put("dataInscricao", c == null ? "null" : c.get("dataInscricao"));
        o.put("dataUltimaEntrada", c == null || c.get("dataUltimaEntrada") == null ? "null" : c.get("dataUltimaEntrada"));
        o.put("dataDeNascimento", c == null ? "null" : c.get("dataDeNascimento"));
        o.put("Responsavel", e == null ? "" : e.get("nickname"));
        o.put("NumFuncionario", t.get("numFuncionarioResponsavel"));
        o.put("cargoResponsavel", role(e));
        o.put("observacoes", t.get("observacoes") == null ? "" : t.get("observacoes"));
        o.put("showDateTime", type == null ? 1 : type.get("showDateTime"));
        for (String k : new String[]{"temCodigo", "temPt", "temDataHora", "finalizarMobile", "isPT"}) o.put(k, t.get(k) == null ? 0 : t.get(k));
        o.put("codigo", t.get("codigo") == null ? "" : t.get("codigo"));
        o.put("archived", t.get("archived") == null ? 0 : t.get("archived"));
        o.put("fk_idGinasio", t.get("fk_idGinasio"));
        o.put("dataUltimaAlteracao", t.get("dataUltimaAlteracao") == null ? t.get("data_tarefa") : t.get("dataUltimaAlteracao"));
        return o;
    }

    private Map<String, Object> prevision(Map<String, Object> t, String day) {
        Map<String, Object> o = task(t);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("data_tarefa", day);
        p.put("hora_tarefa", o.get("hora_tarefa"));
        p.put("dataFimTarefa", day + " " + str(o.get("dataFimTarefa")).split(" ")[1]);
        for (String k : new String[]{"fk_idStatusGlobalTarefas", "idTarefas", "tipoTarefa", "nome", "color", "fk_idGinasio", "profiles",
                "fk_numSocio", "descStatusGlobalTarefas", "corStatusGlobalTarefas", "descStatusCliente", "corStatusCliente", "tipoSocio",
                "nomeCompleto", "hasApp", "email", "numeroTelemovel", "statusTarefa", "corStatusTarefa", "archived"}) p.put(k, o.get(k));
        p.put("fk_idTipoTarefa", t.get("fk_idTipoTarefa"));
        p.put("numFuncionario", t.get("numFuncionarioResponsavel"));
        p.put("fk_idStatusClientes", o.get("idStatusClientes"));
        p.put("responsavel", o.get("Responsavel"));
        p.put("idOpcoesTarefaRepetitiva", t.get("idOpcoesTarefaRepetitiva"));
        return p;
    }

    // ---- saving schedules and blocks
    private Object saveSchedules(Req r) {
        fixAll();
        String k = "successSaveHorarioFuncionario";
        List<Object> rows = list(r.body);
        if (rows.isEmpty()) return fail(k, "Horário", "Nada para guardar.");
        for (Object o : rows) {
            Map<String, Object> h = map(o);
            String st = str(h.get("status"));
            Date s = date(str(h.get("start"))), e = date(str(h.get("end")));
            if (!"removed".equals(st) && (s == null || e == null || !e.after(s)))
                return fail(k, "Horário", "A hora de fim tem de ser posterior à hora de início.");
            if (!"added".equals(st) && db.one("schedules", "id", h.get("id")) == null)
                return fail(k, "Horário", "Esse horário já não existe.");
        }
        for (Object o : rows) {
            Map<String, Object> h = map(o);
            String st = str(h.get("status"));
            if ("removed".equals(st)) {
                db.t("schedules").remove(db.one("schedules", "id", h.get("id")));
                continue;
            }
            Map<String, Object> row = "added".equals(st) ? db.add("schedules", "id", new LinkedHashMap<>()) : db.one("schedules", "id", h.get("id"));
            row.put("numFuncionario", num(h.get("numFuncionario")));
            row.put("fk_idTipoHorario", num(h.get("fk_idTipoHorario")));
            row.put("start", fmt("yyyy-MM-dd HH:mm:ss", date(str(h.get("start")))));
            row.put("end", fmt("yyyy-MM-dd HH:mm:ss", date(str(h.get("end")))));
            row.put("titulo", h.get("titulo") == null ? "" : h.get("titulo"));
            row.put("observacoes", h.get("observacoes") == null ? "" : h.get("observacoes"));
            row.put("fk_idGinasio", empty(h.get("fk_idGinasio")) ? 1 : num(h.get("fk_idGinasio")));
        }
        return ok(k, "title", "Horário", "message", "Horário guardado.");
    }

    private Object saveRestrictions(Req r) {
        fixAll();
        String k = "successUpdateScheduleRestrictions";
        for (Object o : r.l("restrictions")) {
            Map<String, Object> b = map(o);
            String st = str(b.get("status"));
            if ("3".equals(st)) {
                Map<String, Object> old = db.one("restrictions", "id", b.get("id"));
                if (old == null) return fail(k, "Bloqueio", "Esse bloqueio já não existe.");
                db.t("restrictions").remove(old);
                continue;
            }
            Date s = date(str(b.get("start"))), e = date(str(b.get("end")));
            if (s == null || e == null || !e.after(s)) return fail(k, "Bloqueio", "A hora de fim tem de ser posterior à hora de início.");
            Map<String, Object> row = "2".equals(st) ? db.one("restrictions", "id", b.get("id")) : db.add("restrictions", "id", new LinkedHashMap<>());
            if (row == null) return fail(k, "Bloqueio", "Esse bloqueio já não existe.");
            row.put("start", fmt("yyyy-MM-dd HH:mm:ss", s));
            row.put("end", fmt("yyyy-MM-dd HH:mm:ss", e));
            row.put("titulo", b.get("titulo") == null ? "" : b.get("titulo"));
            row.put("observacoes", b.get("observacoes") == null ? "" : b.get("observacoes"));
            Object gym = empty(b.get("fk_idGinasio")) ? r.s("fk_idGinasio") : b.get("fk_idGinasio");
            row.put("fk_idGinasio", empty(gym) ? 1 : num(gym));
            // codigos names the lists that changed: 1 employees, 2 task types, 3 schedule types (all of them when new)
            List<Object> changed = list(b.get("codigos"));
            if (in(changed, "1") || !"2".equals(st)) row.put("employees", list(b.get("employees")));
            if (in(changed, "2") || !"2".equals(st)) row.put("taskTypes", list(b.get("taskTypes")));
            if (in(changed, "3") || !"2".equals(st)) row.put("scheduleTypes", list(b.get("scheduleTypes")));
        }
        return ok(k, "title", "Bloqueio", "message", "Bloqueio guardado.");
    }

    // ---- task operations of the calendar: cancel (4) and reopen (5)
    private Object taskOperation(Req r) {
        fixAll();
        String k = "successTasksOperation";
        long op = num(r.mp("operation").get("operationType"));
        for (Object o : r.l("updateTasksList")) {
            Map<String, Object> u = map(o);
            Map<String, Object> t = db.one("tasks", "idTarefas", u.get("idTarefas"));
            if (t == null) return fail(k, "Tarefas", "A tarefa não existe.");
            if (op == 4) setStatus(t, 3);
            else if (op == 5) {
                if (num(t.get("fk_idStatusGlobalTarefas")) == 1) return fail(k, "Tarefas", "A tarefa já está aberta.");
                setStatus(t, 1);
            } else return fail(k, "Tarefas", "Operação não suportada.");
        }
        return ok(k, "title", "Tarefas", "message", "");
    }

    private void setStatus(Map<String, Object> t, long global) {
        Map<String, Object> g = db.one("taskGlobalStatus", "idStatusGlobalTarefas", global);
        t.put("fk_idStatusGlobalTarefas", global);
        t.put("fk_idStatusTarefa", global);
        t.put("statusTarefa", g.get("descricao"));
        t.put("corStatusTarefa", g.get("cor"));
        t.put("dataUltimaAlteracao", today());
    }
}
