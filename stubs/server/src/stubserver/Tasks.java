package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stub server: tasks (apiTasks.php), the task editor's calls to apiCalendarAndSchedule.php and the task list's filters
 * (apiDynamicFilters.php, idAreas 1), and the task web pages (close form, log, questionnaire answers). Seed task rows
 * give their time as "day" (days from today) with "from"/"to" (HH:mm, null = no time); they are fixed to dates on
 * first use.
 */
final class Tasks extends Area {
    static final String F = "apiTasks.php";

    Tasks(StubServer s) {
        super(s);
        on(F, "getAllTaskTypeByEmployee", r -> ok("successGetAllTaskTypeByEmployee", "getAllTaskTypeByEmployee", types()));
        on(F, "getTasksByPage", this::tasksPage);
        on(F, "forceToCloseTask", r -> {
            Map<String, Object> t = task(r.s("idTarefa"));
            if (t == null || num(t.get("fk_idStatusGlobalTarefas")) != 1) return fail("successForceToCloseTask", "Tarefas", "Só uma tarefa aberta pode ser cancelada.");
            status(t, 3, 3);
            log(t, 4, "Tarefa cancelada", r.n("numFuncionarioAtribuidor"));
            return ok("successForceToCloseTask");
        });
        on(F, "tasksOperation", this::operation);
        on(F, "updateTasksArchivedStatus", r -> {
            for (Object id : r.l("tarefas")) if (task(id) == null) return fail("successUpdateTasksArchivedStatus", "Tarefas", "A tarefa " + str(id) + " não existe.");
            for (Object id : r.l("tarefas")) task(id).put("archived", r.n("archived"));
            return ok("successUpdateTasksArchivedStatus");
        });
        on(F, "closeTask", r -> {
            Map<String, Object> t = task(r.s("idTarefa"));
            if (t == null || num(t.get("fk_idStatusGlobalTarefas")) != 1) return m("successCloseTask", 0, "errorMessage", "Só uma tarefa aberta pode ser fechada.");
            status(t, 2, r.n("fk_idStatusTarefa"));
            if (!empty(r.s("observacoes"))) log(t, 3, r.s("observacoes"), r.n("numFuncionario"));
            return ok("successCloseTask");
        });
        on(F, "updateDateTimeOfTask", r -> {
            Map<String, Object> t = task(r.s("idTarefa"));
            if (t == null || date(r.s("dataTarefa") + " " + r.s("horaTarefa")) == null) return m("successUpdateDateTimeOfTask", 0, "errorMessage", "Data inválida.");
            long mins = minutes(t);
            t.put("data_tarefa", r.s("dataTarefa"));
            t.put("hora_tarefa", r.s("horaTarefa"));
            t.put("dataFimTarefa", fmt("yyyy-MM-dd HH:mm:ss", new java.util.Date(date(r.s("dataTarefa") + " " + r.s("horaTarefa")).getTime() + mins * 60000)));
            log(t, 2, "Data alterada", r.n("numFuncionario"));
            return ok("successUpdateDateTimeOfTask");
        });
        on(F, "addTaskObservation", r -> {
            Map<String, Object> t = task(r.s("idTarefas"));
            if (t == null || empty(r.s("observacoes"))) return fail("successAddTaskObservation", "Tarefas", "Observação vazia.");
            log(t, 3, r.s("observacoes"), r.n("fk_numFuncionario"));
            return ok("successAddTaskObservation");
        });
        on(F, "deleteTaskObservation", r -> {
            boolean gone = db.t("taskLog").removeIf(l -> eq(l.get("idLogTarefas"), r.s("idLogTarefas")) && eq(l.get("fk_idTarefas"), r.s("fk_idTarefas")) && num(l.get("operation")) == 3);
            return gone ? ok("successDeleteTaskObservation") : fail("successDeleteTaskObservation", "Observações", "A observação não existe.");
        });
        on(F, "getAllClientsOfClientManagerWithAppByGymAndRole", r -> {
            Map<String, Object> g = db.one("gyms", "descricao", r.s("gymName"));
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : db.t("clients")) {
                boolean mine = false;
                for (Map<String, Object> x : rows(c.get("managers"))) mine |= eq(x.get("fk_numFuncionario"), r.emp());
                if (mine && eq(c.get("hasApp"), 1) && (g == null || eq(g.get("idGinasio"), c.get("fk_idGinasio")))) l.add(pick(c, "numSocio", "nome"));
            }
            return ok("successGetAllClientsOfClientManagerWithAppByGymAndRole", "getAllClientsOfClientManagerWithAppByGymAndRole", l);
        });

        // ---- the task editor's calls to apiCalendarAndSchedule.php (the calendar area may hold the same)
        String c = "apiCalendarAndSchedule.php";
        on(c, "reloadEventInformation", this::eventInfo);
        on(c, "manageTaskReminder", this::reminder);
        on(c, "getTaskTypeRelatedSchedulesAvailability", this::availability);
        on(c, "getTaskSpacesAvailability", this::rooms);

        // ---- the task list's filters (apiDynamicFilters.php, idAreas 1; the calendar area may hold the same)
        srv.routes.put("apiDynamicFilters.php#getAllMobileFilters@1", this::filters);
        srv.routes.put("apiDynamicFilters.php#updatePreDefinedFilterByArea@1", r -> {
            db.cfg().put("predefinedFilter_" + r.s("fk_idAreas") + "_" + r.s("fk_numFuncionario"), r.n("fk_idFiltros"));
            return ok("successUpdatePreDefinedFilterByArea");
        });

        // ---- a message about a task, from the editor's notifications tab (apiUsers.php; the messages area may hold the same)
        srv.routes.put("apiUsers.php#sendNotificationToClientOrEmployee@task", r -> {
            if (empty(r.s("mensagem"))) return m("successSendNotificationToClientManager", 0);
            db.t("taskNotifications").add(m("fk_idTarefas", r.n("fk_idTarefas"), "numFuncionarioRemetente", r.n("numFuncionarioRemetente"),
                    "numSocioDestino", r.n("numSocioDestino"), "assunto", r.s("assunto"), "mensagem", r.s("mensagem"), "data_registo", now()));
            return m("successSendNotificationToClientManager", 1);
        });

        // ---- web pages
        srv.pages.put("closeTaskForm/index.html", this::closeForm);
        srv.pages.put("closeTaskForm/close", this::closeFromForm);
        srv.pages.put("checkInquiryReponses/", this::answersPage);
        srv.pages.put("logView/taskLog.php", this::logPage);
    }

    // ---- store
    Map<String, Object> task(Object id) {
        fixDates();
        return db.one("tasks", "idTarefas", id);
    }

    private void fixDates() {
        for (Map<String, Object> t : db.t("tasks")) {
            if (!t.containsKey("day")) continue;
            String day = plusDays(today(), (int) num(t.remove("day")));
            Object from = t.remove("from"), to = t.remove("to");
            t.put("data_tarefa", day);
            t.put("hora_tarefa", from == null ? null : from + ":00");
            t.put("dataFimTarefa", to == null ? null : day + " " + to + ":00");
        }
        for (Map<String, Object> s : db.t("schedules")) {
            if (!s.containsKey("day")) continue;
            String day = plusDays(today(), (int) num(s.remove("day")));
            s.put("start", day + " " + s.remove("from") + ":00");
            s.put("end", day + " " + s.remove("to") + ":00");
        }
    }

    Map<String, Object> type(Object id) { return db.one("taskTypes", "idTipoTarefa", id); }

    Map<String, Object> emp(Object n) { return db.one("employees", "numFuncionario", n); }

    String nick(Object n) { Map<String, Object> e = emp(n); return e == null ? "" : str(e.get("nickname")); }

    List<Object> types() {
        return pickAll(db.t("taskTypes"), "idTipoTarefa", "descricao", "podeCriar", "podeEditar", "podeEditarResponsavel", "podeCancelar", "podeReabrir",
                "hasTaskSpaceConfig", "podeAlternar", "isWorkflowTask", "hasSubTasks", "isRepeatable", "showDateTime", "allowedSchedules", "duracoes", "color");
    }

    void status(Map<String, Object> t, long global, long status) {
        t.put("fk_idStatusGlobalTarefas", global);
        t.put("fk_idStatusTarefa", status);
    }

    void log(Map<String, Object> t, int operation, String text, long numFuncionario) {
        db.add("taskLog", "idLogTarefas", m("fk_idTarefas", t.get("idTarefas"), "operation", operation, "dataRegisto", now(),
                "observacoes", text, "fk_numFuncionario", numFuncionario));
    }

    long minutes(Map<String, Object> t) {
        java.util.Date a = date(t.get("data_tarefa") + " " + t.get("hora_tarefa")), b = date(str(t.get("dataFimTarefa")));
        return a == null || b == null ? 0 : (b.getTime() - a.getTime()) / 60000;
    }

    List<Map<String, Object>> observations(Object idTarefas) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> x : db.where("taskLog", "fk_idTarefas", idTarefas)) if (num(x.get("operation")) == 3) l.add(x);
        sort(l, "idLogTarefas", false);
        return l;
    }

    Map<String, Object> reminderOf(Object idTarefas) { return db.one("taskReminders", "fk_idTarefas", idTarefas); }

    // ---- the task list
    Map<String, Object> row(Map<String, Object> t) {
        Map<String, Object> c = db.one("clients", "numSocio", t.get("fk_numSocio")), ty = type(t.get("fk_idTipoTarefa")), resp = emp(t.get("numFuncionarioResponsavel"));
        Map<String, Object> g = db.one("taskGlobalStatus", "idStatusGlobalTarefas", t.get("fk_idStatusGlobalTarefas")), st = db.one("taskStatus", "idStatusTarefa", t.get("fk_idStatusTarefa"));
        Map<String, Object> cf = db.one("confirmStatus", "idStatusConfirmacao", t.get("idStatusConfirmacao")), rem = reminderOf(t.get("idTarefas"));
        Map<String, Object> row = pick(t, "idTarefas", "data_tarefa", "hora_tarefa", "dataFimTarefa", "archived", "fk_idGinasio", "fk_idTipoTarefa",
                "fk_idStatusTarefa", "fk_idStatusGlobalTarefas", "numFuncionarioResponsavel", "idOpcoesTarefaRepetitiva");
        row.put("nome", c == null ? "" : eq(c.get("protegido"), 1) ? "Protegido" : c.get("nome"));
        row.put("fk_numSocio", c == null ? 0 : c.get("numSocio"));
        for (String k : new String[]{"numeroTelemovel", "email"}) row.put(k, c == null ? "" : c.get(k));
        row.put("hasApp", c == null ? "0" : str(c.get("hasApp")));
        Map<String, Object> tipo = c == null ? null : db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio")), cs = c == null ? null : db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes"));
        row.put("tipoSocio", tipo == null ? "" : tipo.get("descricao"));
        row.put("fk_idStatusClientes", c == null ? 1 : c.get("idStatusClientes"));
        row.put("descStatusCliente", cs == null ? "" : cs.get("descricao"));
        row.put("corStatusCliente", cs == null ? "" : cs.get("cor"));
        java.util.Date day = date(str(t.get("data_tarefa")));
        row.put("daysToTask", day == null ? 0 : Math.round((day.getTime() - date(today()).getTime()) / 86400000.0));
        List<Map<String, Object>> obs = observations(t.get("idTarefas"));
        row.put("logObservacoes", obs.isEmpty() ? str(t.get("observacoes")) : obs.get(0).get("observacoes"));
        row.put("temPt", num(t.get("fk_idTipoTarefa")) == 2 ? "1" : "0");
        row.put("temDataHora", ty == null ? "0" : str(ty.get("showDateTime")));
        row.put("finalizarMobile", "1");
        row.put("descricaoTipoTarefa", ty == null ? "" : ty.get("descricao"));
        row.put("statusTarefa", st == null ? "" : st.get("descricao"));
        row.put("corStatusTarefa", st == null ? "" : st.get("cor"));
        row.put("statusGlobalTarefa", g == null ? "" : g.get("descricao"));
        row.put("corStatusGlobalTarefa", g == null ? "" : g.get("cor"));
        row.put("fk_idStatusConfirmacao", num(t.get("idStatusConfirmacao")));
        row.put("descStatusConfirmacao", cf == null ? "" : cf.get("descricao"));
        row.put("corStatusConfirmacao", cf == null ? "" : cf.get("cor"));
        row.put("podeConfirmarPresenca", ty != null && eq(ty.get("showDateTime"), 1) ? 1 : 0);
        row.put("Responsavel", nick(t.get("numFuncionarioResponsavel")));
        row.put("Atribuidor", nick(t.get("numFuncionarioAtribuidor")));
        row.put("fk_cod_cargo", resp == null ? 0 : resp.get("cod_cargo"));
        long area = 0;
        if (c != null) for (Map<String, Object> x : rows(c.get("managers"))) if (eq(x.get("fk_numFuncionario"), t.get("numFuncionarioResponsavel"))) area = num(x.get("fk_idAreaResponsavel"));
        row.put("fk_idAreaResponsavel", area);
        row.put("idLembretesTarefas", rem == null ? 0 : rem.get("idLembretesTarefas"));
        row.put("dataLembrete", rem == null ? null : rem.get("dataLembrete"));
        return row;
    }

    /** The criteria of a saved filter, or those the app sends: {tableName: [ids], otherFilter: [{fk_idTiposFiltro, valor}]}. */
    boolean matches(Map<String, Object> t, Map<String, Object> crit, Map<String, Object> cf) {
        String[][] keys = {{"relacaoFiltrosTipoTarefa", "fk_idTipoTarefa"}, {"relacaoFiltrosFuncionarios", "numFuncionarioResponsavel"},
                {"relacaoFiltrosGinasios", "fk_idGinasio"}, {"relacaoFiltrosStatusGlobalTarefas", "fk_idStatusGlobalTarefas"}};
        for (String[] k : keys) if (crit.containsKey(k[0]) && !in(ids(crit.get(k[0])), t.get(k[1]))) return false;
        for (Map<String, Object> o : rows(crit.get("otherFilter")))
            if (num(o.get("fk_idTiposFiltro")) == 14 && !empty(o.get("valor")) && !str(o.get("valor")).endsWith("=" + num(t.get("archived")))) return false;
        Map<String, Object> c = db.one("clients", "numSocio", t.get("fk_numSocio"));
        if (!empty(cf.get("numSocio")) && !eq(cf.get("numSocio"), t.get("fk_numSocio"))) return false;
        for (String[] k : new String[][]{{"nameFilter", "nome"}, {"emailFilter", "email"}, {"phoneFilter", "numeroTelemovel"}})
            if (!empty(cf.get(k[0])) && (c == null || !Users.like(cf.get(k[0]), c.get(k[1])))) return false;
        return true;
    }

    Object tasksPage(Req r) {
        fixDates();
        Map<String, Object> crit = r.b().containsKey("idFiltros") ? null : r.mp("filters");
        Map<String, Object> saved = crit == null ? db.one("taskFilters", "idFiltros", r.s("idFiltros")) : null;
        if (crit == null) crit = saved == null ? m() : map(saved.get("criteria"));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> t : db.t("tasks")) if (matches(t, crit, r.mp("clientFilters"))) l.add(row(t));
        Map<String, Object> pf = r.mp("pageFilters");
        for (Map<String, Object> o : rev(rows(pf.get("order")))) sort(l, str(o.get("key")), eq(o.get("sortBy"), 1));
        Map<String, Object> res = m("getTasksByPageCounts", m("totalTasks", l.size()), "getTasksByPage", page(l, num(pf.get("pageOffset")), num(pf.get("pageSize"))));
        if (saved != null) res.put("filterDetails", crit);
        return res;
    }

    // ---- filters of the task list
    Object filters(Req r) {
        fixDates();
        String area = r.s("idAreas", "1");
        Map<String, Object> out = ok("successGetAllMobileFilters");
        List<Map<String, Object>> saved = db.where("taskFilters", "fk_idAreas", area);
        Object pre = db.cfg().get("predefinedFilter_" + area + "_" + r.emp());
        if (pre != null) out.put("predefined", pre);
        else if (!saved.isEmpty()) out.put("predefined", saved.get(0).get("idFiltros"));
        out.put("allFilters", pickAll(db.t("taskFilterTypes"), "idTiposFiltro", "descricao", "tableName", "widgetTypeTag"));
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> t : db.t("taskTypes")) {
            Map<String, Object> x = copy(t);
            x.remove("tarefaPrincipal");
            types.add(x);
        }
        out.put("relacaoFiltrosTipoTarefa", types);
        List<Object> roles = new ArrayList<>(), staff = new ArrayList<>(), gyms = new ArrayList<>(), global = new ArrayList<>();
        for (Map<String, Object> x : db.t("roles")) roles.add(m("cod_cargo", x.get("cod_cargo"), "descricao", x.get("descricao"), "defaultFilter", 1));
        for (Map<String, Object> x : db.t("employees")) staff.add(m("numFuncionario", x.get("numFuncionario"), "id_funcionario", x.get("numFuncionario"), "nickname", x.get("nickname")));
        for (Map<String, Object> x : db.t("gyms")) gyms.add(m("id", x.get("idGinasio"), "desc", x.get("descricao")));
        for (Map<String, Object> x : db.t("taskGlobalStatus")) global.add(m("id", x.get("idStatusGlobalTarefas"), "desc", x.get("descricao")));
        out.put("relacaoFiltrosCodCargo", roles);
        out.put("relacaoFiltrosStatusConfirmacao", pickAll(db.t("confirmStatus"), "idStatusConfirmacao", "descricao"));
        out.put("relacaoFiltrosFuncionarios", staff);
        out.put("relacaoFiltrosGinasios", gyms);
        out.put("relacaoFiltrosStatusGlobalTarefas", global);
        out.put("getAllFilterByEmployeeAndTypeAux", pickAll(saved, "idFiltros", "descricao", "tag"));
        return out;
    }

    // ---- create, update, cancel, reopen
    Object operation(Req r) {
        String k = "successTasksOperation";
        long who = r.n("numFuncionarioAtribuidor");
        for (Map<String, Object> in : rows(r.o("addTasksList"))) {
            Map<String, Object> ty = type(in.get("fk_idTipoTarefa"));
            if (ty == null) return fail(k, "Nova tarefa", "Escolha o tipo de tarefa.");
            if (db.one("gyms", "idGinasio", in.get("fk_idGinasio")) == null) return fail(k, "Nova tarefa", "Escolha o ginásio.");
            if (emp(in.get("numFuncionarioResponsavel")) == null) return fail(k, "Nova tarefa", "Escolha o responsável.");
            Map<String, Object> t = db.add("tasks", "idTarefas", m("fk_idStatusGlobalTarefas", 1, "fk_idStatusTarefa", 1, "idStatusConfirmacao", 3, "archived", 0,
                    "numFuncionarioAtribuidor", who));
            String bad = apply(t, in, ty);
            if (bad != null) { db.t("tasks").remove(t); return fail(k, "Nova tarefa", bad); }
            if (!empty(in.get("dataLembrete"))) db.add("taskReminders", "idLembretesTarefas", m("fk_idTarefas", t.get("idTarefas"), "dataLembrete", in.get("dataLembrete"), "fk_numFuncionario", who));
            repeat(t, r.mp("taskRepeatOptions"));
            log(t, 1, "Tarefa criada", who);
        }
        for (Map<String, Object> in : rows(r.o("updateTasksList"))) {
            Map<String, Object> t = task(in.get("idTarefas"));
            if (t == null) return fail(k, "Tarefas", "A tarefa não existe.");
            long op = num(in.get("operationType"));
            long global = num(t.get("fk_idStatusGlobalTarefas"));
            if (op == 4) {
                if (global != 1) return fail(k, "Cancelar tarefa", "Só uma tarefa aberta pode ser cancelada.");
                status(t, 3, 3);
                log(t, 4, "Tarefa cancelada", who);
            } else if (op == 5) {
                if (global != 3 && global != 4) return fail(k, "Reabrir tarefa", "Só uma tarefa cancelada pode ser reaberta.");
                status(t, 1, 1);
                log(t, 5, "Tarefa reaberta", who);
            } else {
                if (global != 1) return fail(k, "Editar tarefa", "Uma tarefa fechada não pode ser alterada.");
                Map<String, Object> ty = type(in.containsKey("fk_idTipoTarefa") ? in.get("fk_idTipoTarefa") : t.get("fk_idTipoTarefa"));
                if (ty == null) return fail(k, "Editar tarefa", "Escolha o tipo de tarefa.");
                Map<String, Object> before = copy(t);
                String bad = apply(t, in, ty);
                if (bad != null) { t.clear(); t.putAll(before); return fail(k, "Editar tarefa", bad); }
                repeat(t, r.mp("taskRepeatOptions"));
                log(t, 2, "Tarefa alterada", who);
            }
        }
        return ok(k);
    }

    /** Copies the editor's fields onto the task; answers the reason when they don't make a task. */
    String apply(Map<String, Object> t, Map<String, Object> in, Map<String, Object> ty) {
        Map<String, Object> when = map(in.get("toUpdate"));
        boolean timed = eq(ty.get("showDateTime"), 1);
        if (timed && (date(str(when.get("data_tarefa"))) == null || empty(when.get("hora_tarefa")))) return "Indique a data e a hora.";
        if (!list(ty.get("duracoes")).isEmpty() && timed && date(str(when.get("dataFimTarefa"))) != null
                && !in(list(ty.get("duracoes")), (date(str(when.get("dataFimTarefa"))).getTime() - date(when.get("data_tarefa") + " " + when.get("hora_tarefa")).getTime()) / 60000))
            return "A duração não é permitida para este tipo de tarefa.";
        t.put("fk_idTipoTarefa", ty.get("idTipoTarefa"));
        if (in.containsKey("fk_numSocio")) t.put("fk_numSocio", in.get("fk_numSocio"));
        if (in.containsKey("numFuncionarioResponsavel")) t.put("numFuncionarioResponsavel", in.get("numFuncionarioResponsavel"));
        if (db.one("gyms", "idGinasio", in.get("fk_idGinasio")) != null) t.put("fk_idGinasio", num(in.get("fk_idGinasio")));
        t.put("fk_idGabinetes", num(in.get("fk_idGabinetes")));
        t.put("observacoes", str(in.get("observacoes")));
        t.put("data_tarefa", when.get("data_tarefa"));
        t.put("hora_tarefa", timed ? when.get("hora_tarefa") : null);
        t.put("dataFimTarefa", timed ? when.get("dataFimTarefa") : null);
        List<Object> sec = new ArrayList<>();
        for (Map<String, Object> x : rows(in.get("secondaryClients"))) if (eq(x.get("principal"), 0)) sec.add(num(x.get("fk_numSocio")));
        t.put("secondaryClients", sec);
        return null;
    }

    void repeat(Map<String, Object> t, Map<String, Object> o) {
        if (o.isEmpty()) return;
        Map<String, Object> opt = pick(o, "tag", "daysOfWeek", "optionId", "numberOfWeeks", "daysOfMonth", "daysAfter", "numberOfMonths");
        Map<String, Object> old = db.one("taskRepeatOptions", "idOpcoesTarefaRepetitiva", t.get("idOpcoesTarefaRepetitiva"));
        if (old != null) db.t("taskRepeatOptions").remove(old);
        opt.put("fk_idTarefas", t.get("idTarefas"));
        t.put("idOpcoesTarefaRepetitiva", db.add("taskRepeatOptions", "idOpcoesTarefaRepetitiva", opt).get("idOpcoesTarefaRepetitiva"));
    }

    // ---- the editor's extra tabs
    Object eventInfo(Req r) {
        Map<String, Object> t = task(r.s("id", "").split(":")[0]);
        if (t == null) return m("successReloadEventInformation", 0, "message", "A tarefa não existe.");
        Map<String, Object> room = db.one("rooms", "idGabinetes", t.get("fk_idGabinetes")), rem = reminderOf(t.get("idTarefas"));
        Map<String, Object> cf = db.one("confirmStatus", "idStatusConfirmacao", t.get("idStatusConfirmacao")), c = db.one("clients", "numSocio", t.get("fk_numSocio"));
        Map<String, Object> info = m("fk_idGabinetes", str(t.get("fk_idGabinetes")), "descricaoGabinete", room == null ? "" : room.get("descricao"),
                "fk_idStatusGlobalTarefas", t.get("fk_idStatusGlobalTarefas"), "archived", t.get("archived"),
                "idLembretesTarefas", rem == null ? 0 : rem.get("idLembretesTarefas"), "dataLembrete", rem == null ? null : rem.get("dataLembrete"),
                "descStatusConfirmacao", cf == null ? null : cf.get("descricao"), "idStatusConfirmacao", cf == null ? null : cf.get("idStatusConfirmacao"));
        List<Object> obs = new ArrayList<>();
        for (Map<String, Object> o : observations(t.get("idTarefas"))) {
            Map<String, Object> x = pick(o, "idLogTarefas", "dataRegisto", "observacoes", "fk_numFuncionario");
            x.put("nickname", nick(o.get("fk_numFuncionario")));
            obs.add(x);
        }
        info.put("observations", obs);
        if (c != null && eq(c.get("hasApp"), 1)) {
            List<Object> n = new ArrayList<>();
            for (Map<String, Object> x : rev(db.where("taskNotifications", "fk_idTarefas", t.get("idTarefas"))))
                n.add(m("nicknameRemetente", nick(x.get("numFuncionarioRemetente")), "nomeSocioRemetente", null, "mensagem", x.get("mensagem"), "data_registo", x.get("data_registo")));
            info.put("notificationOperations", m("showInfo", 1, "value", n));
        } else info.put("notificationOperations", m("showInfo", 0, "value", "O sócio não tem a aplicação instalada."));
        Map<String, Object> rep = db.one("taskRepeatOptions", "idOpcoesTarefaRepetitiva", t.get("idOpcoesTarefaRepetitiva"));
        if (rep != null) info.put("taskRepeatOptions", rep);
        List<Object> sec = new ArrayList<>();
        if (c != null) sec.add(m("principal", 1, "fk_numSocio", c.get("numSocio"), "nome", c.get("nome")));
        for (Object n : list(t.get("secondaryClients"))) {
            Map<String, Object> x = db.one("clients", "numSocio", n);
            sec.add(m("principal", 0, "fk_numSocio", num(n), "nome", x == null ? "" : x.get("nome")));
        }
        info.put("secondaryClientsInformation", sec);
        return ok("successReloadEventInformation", "eventExtraInfo", info);
    }

    Object reminder(Req r) {
        String k = "successManageTaskReminder";
        Map<String, Object> d = r.mp("reminderData"), t = task(d.get("fk_idTarefas"));
        if (t == null) return fail(k, "Lembrete", "A tarefa não existe.");
        Map<String, Object> rem = reminderOf(t.get("idTarefas"));
        long type = r.n("type");
        if (type == 1) {
            if (rem != null) return fail(k, "Lembrete", "A tarefa já tem um lembrete.");
            db.add("taskReminders", "idLembretesTarefas", m("fk_idTarefas", t.get("idTarefas"), "dataLembrete", d.get("dataLembrete"), "fk_numFuncionario", r.n("fk_numFuncionario")));
        } else if (rem == null || !eq(rem.get("idLembretesTarefas"), d.get("idLembretesTarefas"))) {
            return fail(k, "Lembrete", "O lembrete não existe.");
        } else if (type == 2) rem.put("dataLembrete", d.get("dataLembrete"));
        else db.t("taskReminders").remove(rem);
        return ok(k);
    }

    /** The days from dataInicio to dataFim. */
    List<String> days(Req r) {
        List<String> l = new ArrayList<>();
        for (String d = r.s("dataInicio"); date(d) != null && d.compareTo(r.s("dataFim")) <= 0; d = plusDays(d, 1)) l.add(d);
        return l;
    }

    Object availability(Req r) {
        fixDates();
        Map<String, Object> ty = type(r.s("fk_idTipoTarefa"));
        List<String> days = days(r);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> s : db.t("schedules")) {
            String day = str(s.get("start")).substring(0, 10);
            if (ty == null || !in(list(ty.get("allowedSchedules")), s.get("fk_idTipoHorario")) || !eq(s.get("fk_idGinasio"), r.s("fk_idGinasio")) || !days.contains(day)) continue;
            Map<String, Object> st = db.one("scheduleTypes", "idREF_TipoHorario", s.get("fk_idTipoHorario"));
            l.add(m("color", st == null ? "rgb(255, 193, 7)" : st.get("color"), "dataHorario", day, "horaInicio", str(s.get("start")).substring(11),
                    "horaFim", str(s.get("end")).substring(11), "descricao", nick(s.get("numFuncionario")), "fk_numFuncionario", s.get("numFuncionario")));
        }
        return ok("successGetTaskTypeRelatedSchedulesAvailability", "getTaskTypeRelatedSchedulesAvailability", l);
    }

    /** Each room of the gym is free in the opening hours of each day, except where a task holds it. */
    Object rooms(Req r) {
        fixDates();
        Map<String, Object> ty = type(r.s("fk_idTipoTarefa"));
        List<Object> l = new ArrayList<>();
        if (ty != null && eq(ty.get("hasTaskSpaceConfig"), 1))
            for (String day : days(r))
                for (Map<String, Object> room : db.where("rooms", "fk_idGinasio", r.s("fk_idGinasio"))) {
                    String from = str(db.cfg().getOrDefault("roomsOpen", "08:00:00"));
                    List<Map<String, Object>> held = new ArrayList<>();
                    for (Map<String, Object> t : db.where("tasks", "fk_idGabinetes", room.get("idGabinetes")))
                        if (day.equals(t.get("data_tarefa")) && num(t.get("fk_idStatusGlobalTarefas")) == 1 && t.get("hora_tarefa") != null) held.add(t);
                    sort(held, "hora_tarefa", true);
                    for (Map<String, Object> t : held) {
                        if (from.compareTo(str(t.get("hora_tarefa"))) < 0) l.add(slot(room, day, from, str(t.get("hora_tarefa"))));
                        from = str(t.get("dataFimTarefa")).substring(11);
                    }
                    String to = str(db.cfg().getOrDefault("roomsClose", "21:00:00"));
                    if (from.compareTo(to) < 0) l.add(slot(room, day, from, to));
                }
        return ok("successGetTaskSpacesAvailability", "getTaskSpacesAvailability", l);
    }

    Map<String, Object> slot(Map<String, Object> room, String day, String from, String to) {
        return m("color", room.get("color"), "dataHorario", day, "horaInicio", from, "horaFim", to, "descricao", room.get("descricao"), "idGabinetes", room.get("idGabinetes"));
    }

    // ---- web pages
    static String esc(Object o) {
        return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    Long tokenEmp(Req r) { return srv.tokens.get(r.q.get("token")); }

    Object closeForm(Req r) {
        Map<String, Object> t = task(r.q.get("idTarefa"));
        if (tokenEmp(r) == null) return html("Sessão expirada", "<p>Volte a entrar na aplicação.</p><script>console.log('-1##Sessão expirada.')</script>");
        if (t == null) return html("Fechar tarefa", "<p>A tarefa não existe.</p><script>console.log('-2##A tarefa não existe.')</script>");
        Map<String, Object> row = row(t);
        return html("Fechar tarefa", "<p id=\"tipo\">" + esc(row.get("descricaoTipoTarefa")) + "</p><p id=\"socio\">" + esc(row.get("nome")) + "</p><p id=\"data\">"
                + esc(row.get("data_tarefa")) + " " + esc(row.get("hora_tarefa") == null ? "" : row.get("hora_tarefa")) + "</p>"
                + "<form method=\"post\" action=\"close?idTarefa=" + esc(t.get("idTarefas")) + "&amp;numFuncionario=" + esc(r.q.get("numFuncionario")) + "&amp;token=" + esc(r.q.get("token")) + "\">"
                + "<textarea name=\"observacoes\"></textarea><button type=\"submit\">Fechar tarefa</button></form>");
    }

    /** The form's answer: closes the task and tells the app through the console, as the page does. */
    Object closeFromForm(Req r) {
        Map<String, Object> t = task(r.q.get("idTarefa"));
        if (tokenEmp(r) == null) return html("Sessão expirada", "<script>console.log('-1##Sessão expirada.')</script>");
        if (t == null || num(t.get("fk_idStatusGlobalTarefas")) != 1) return html("Fechar tarefa", "<script>console.log('0##Só uma tarefa aberta pode ser fechada.')</script>");
        java.util.Date day = date(str(t.get("data_tarefa")));
        status(t, 2, day != null && day.before(date(today())) ? 6 : 7);
        if (!empty(r.q.get("observacoes"))) log(t, 3, r.q.get("observacoes"), tokenEmp(r));
        log(t, 6, "Tarefa fechada", tokenEmp(r));
        return html("Fechar tarefa", "<script>console.log('1##Tarefa fechada com sucesso.')</script>");
    }

    Object answersPage(Req r) {
        if (tokenEmp(r) == null) return html("Sessão expirada", "<p>Volte a entrar na aplicação.</p>");
        StringBuilder b = new StringBuilder("<dl>");
        for (Map<String, Object> a : db.where("taskInquiryAnswers", "fk_idTarefas", r.q.get("idTarefas")))
            b.append("<dt>").append(esc(a.get("pergunta"))).append("</dt><dd>").append(esc(a.get("resposta"))).append("</dd>");
        return html("Respostas da tarefa " + esc(r.q.get("idTarefas")), b.append("</dl>").toString());
    }

    Object logPage(Req r) {
        List<Object> ops = ids(r.q.get("operations"));
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> x : db.where("taskLog", "fk_idTarefas", r.q.get("fk_idTarefas")))
            if (in(ops, x.get("operation")))
                b.append("<li>").append(esc(x.get("dataRegisto"))).append(" · ").append(esc(nick(x.get("fk_numFuncionario")))).append(": ").append(esc(x.get("observacoes"))).append("</li>");
        return html("Histórico da tarefa " + esc(r.q.get("fk_idTarefas")), b.append("</ul>").toString());
    }
}
