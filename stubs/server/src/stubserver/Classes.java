package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stub server: group classes. apiGroupClasses.php (the day's classes, bookings, pre-bookings, wait list, presences,
 * blocks, attendance history), apiGroupClassesCalendar.php (a class's roster, the weekly class editor) and the
 * attendance chart page. A weekly class ("groupClasses") repeats on its dia_semana (0 = Monday); a row of
 * "groupClassWeeks" overrides it on one day (its dataInicio), and an inactive one hides it there.
 */
final class Classes extends Area {
    Classes(StubServer s) {
        super(s);
        String f = "apiGroupClasses.php";
        on(f, "getAllGroupClassesMapByEmployee", this::day);
        on(f, "getHistoricOfReservationsByGroupClass", r -> {
            List<String> days = new ArrayList<>();
            for (Map<String, Object> x : db.where("groupReservations", "fk_idFuncionariosAtividadesGrupo", r.s("fk_idFuncionariosAtividadesGrupo")))
                if (str(x.get("dataAtividade")).compareTo(today()) <= 0 && !days.contains(str(x.get("dataAtividade")))) days.add(str(x.get("dataAtividade")));
            days.sort((a, b) -> b.compareTo(a));
            List<Object> l = new ArrayList<>();
            for (String d : days) l.add(m("data_atividade", fmt("dd-MM-yyyy", date(d))));
            return m("successGetHistoricOfReservationsByGroupClass", l.isEmpty() ? 0 : 1, "getHistoricOfReservationsByGroupClass", l);
        });
        on(f, "getAllGroupClassesTypeOnTrainPlan", r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("numSocio"));
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : db.t("groupClasses")) {
                if (c == null || !eq(g.get("fk_idGinasio"), c.get("fk_idGinasio")) || !eq(g.get("ativo"), 1)) continue;
                Map<String, Object> e = db.one("employees", "numFuncionario", g.get("numFuncionario"));
                l.add(m("fk_idAtividadeGrupo", g.get("fk_idAtividadeGrupo"), "descricao", activity(g).get("nomeAtividade"), "hora", g.get("hora"),
                        "nickname", e == null ? "" : e.get("nickname"), "dia_semana", g.get("dia_semana"), "duracao", g.get("duracao"), "localAtividade", studio(g.get("fk_idLocal"))));
            }
            return ok("successGetAllGroupClassesTypeOnTrainPlan", "getAllGroupClassesTypeOnTrainPlan", l);
        });
        on(f, "addReservationOfClientToActivityGroupClasses", r -> book(r, false));
        on(f, "addReservationOfClientToActivityGroupClassesGuestMember", r -> book(r, true));
        on(f, "addPreReservationOfClientToActivityGroupClasses", r -> {
            String k = "successAddPreReservationOfClientToActivityGroupClasses";
            Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", r.s("idFuncionariosAtividadesGrupo"));
            String day = r.s("data_atividade"), why = refusal(g, r.s("fk_numSocio"), day, "groupPreReservations");
            Map<String, Object> b = db.one("preReservationBlocks", "fk_numSocio", r.s("fk_numSocio"));
            if (why == null && b != null && str(b.get("dataBloqueio")).compareTo(today()) >= 0) why = "O cliente está bloqueado para pré-reservas até " + b.get("dataBloqueio") + ".";
            if (why == null && of("groupPreReservations", g, day).size() >= num(view(g, day).get("lotacaoPreReservas"))) why = "Não há lugares livres para pré-reserva nesta aula.";
            if (why != null) return m(k, 0, "message", why);
            db.add("groupPreReservations", "idPreReservasAtividadesGrupo", entry(r, g, day));
            return ok(k, "message", "");
        });
        on(f, "addClientToWaitingListOfGroupClass", r -> {
            String k = "successAddClientToWaitingListOfGroupClass";
            Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", r.s("idFuncionariosAtividadesGrupo"));
            String why = refusal(g, r.s("fk_numSocio"), r.s("data_atividade"), "groupWaitingList");
            if (why != null) return m(k, 0, "message", why);
            db.add("groupWaitingList", "idPreReservasListaEspera", entry(r, g, r.s("data_atividade")));
            return ok(k, "message", "");
        });
        on(f, "removePreReservationOfClientToActivityGroupClasses", r -> m("successRemovePreReservationOfClientToActivityGroupClasses",
                db.t("groupPreReservations").removeIf(x -> eq(x.get("idPreReservasAtividadesGrupo"), r.s("idPreReservasAtividadesGrupo"))) ? 1 : 0));
        on(f, "removeReservationOfClientToActivityGroupClasses", r -> m("successRemoveReservationOfClientToActivityGroupClasses",
                db.t("groupReservations").removeIf(x -> eq(x.get("idReservasAtividadesGrupo"), r.s("idReservasAtividadesGrupo"))) ? 1 : 0));
        on(f, "removeClientFromWaitingListOfGroupClass", r -> db.t("groupWaitingList").removeIf(x -> eq(x.get("idPreReservasListaEspera"), r.s("idPreReservasListaEspera")))
                ? ok("successRemoveClientFromWaitingListOfGroupClass") : m("successRemoveClientFromWaitingListOfGroupClass", 0, "message", "O cliente já não está na lista de espera."));
        on(f, "updateConfirmationStatusOfReserv", r -> {
            Map<String, Object> x = db.one("groupReservations", "idReservasAtividadesGrupo", r.s("idReservasAtividadesGrupo"));
            if (x == null) return m("successUpdateConfirmationStatusOfReserv", 0, "message", "Reserva inexistente.");
            x.put("confirmadPorProf", r.n("confirmadPorProf"));
            return ok("successUpdateConfirmationStatusOfReserv");
        });
        on(f, "blockClientMakePreReservationsToGroupClasses", r -> {
            String k = "successBlockClientMakePreReservationsToGroupClasses";
            if (db.one("clients", "numSocio", r.s("fk_numSocio")) == null || r.n("periodInDays") <= 0) return fail(k, "Bloquear", "Cliente ou período inválido.");
            db.t("preReservationBlocks").removeIf(x -> eq(x.get("fk_numSocio"), r.s("fk_numSocio")));
            db.t("preReservationBlocks").add(m("fk_numSocio", r.n("fk_numSocio"), "dataBloqueio", plusDays(today(), (int) r.n("periodInDays"))));
            return ok(k);
        });
        on(f, "removeBlockClientMakePreReservationsToGroupClasses", r -> db.t("preReservationBlocks").removeIf(x -> eq(x.get("fk_numSocio"), r.q.get("fk_numSocio")))
                ? ok("successRemoveBlockClientMakePreReservationsToGroupClasses") : fail("successRemoveBlockClientMakePreReservationsToGroupClasses", "Desbloquear", "O cliente não está bloqueado."));

        f = "apiGroupClassesCalendar.php";
        on(f, "getWeeklyGroupClassReservations", r -> {
            String id = r.s("id_funcionariosAtividadesGrupo"), day = r.s("dataAula");
            Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", id);
            if (g == null) return m("successGetWeeklyGroupClassReservations", 0);
            List<Object> res = new ArrayList<>(), pre = new ArrayList<>(), wait = new ArrayList<>();
            for (Map<String, Object> x : of("groupReservations", g, day)) {
                Map<String, Object> row = person(x, "idReservasAtividadesGrupo");
                row.put("modoReserva", str(x.get("modoReserva")));
                row.put("confirmadPorProf", x.get("confirmadPorProf"));
                res.add(row);
            }
            for (Map<String, Object> x : of("groupPreReservations", g, day)) pre.add(person(x, "idPreReservasAtividadesGrupo"));
            for (Map<String, Object> x : of("groupWaitingList", g, day)) wait.add(person(x, "idPreReservasListaEspera"));
            return ok("successGetWeeklyGroupClassReservations", "modoPreReserva", db.cfg().get("modoPreReserva"), "showOnlineReservationsButton",
                    num(view(g, day).get("lotacaoTotalOnline")) > 0 ? 1 : 0, "getGroupClassWaitingList", wait, "getGroupClassReservations", res, "getGroupClassPreReservations", pre);
        });
        on(f, "getGroupClassesWeeklyCalendar", this::calendar);
        on(f, "createWeeklyGroupClass", r -> {
            Map<String, Object> d = r.mp("default"), w = r.mp("weekly");
            if (empty(d.get("fk_idAtividadeGrupo")) || empty(d.get("fk_idLocal")) || num(d.get("duracao")) <= 0)
                return fail("successCreateWeeklyGroupClass", "Aula", "Indique a atividade, o estúdio e a duração.");
            Map<String, Object> g = m("fk_idAtividadeGrupo", num(d.get("fk_idAtividadeGrupo")), "fk_idGinasio", num(d.get("fk_idGinasio")), "dia_semana", num(d.get("dia_semana")),
                    "hora", d.get("hora"), "duracao", num(d.get("duracao")), "fk_idLocal", num(d.get("fk_idLocal")), "numFuncionario", num(d.get("numFuncionario")),
                    "lotacaoTotal", num(d.get("lotacaoTotal")), "lotacaoPreReservas", num(d.get("lotacaoPreReservas")), "lotacaoTotalOnline", num(d.get("lotacaoTotalOnline")),
                    "lotacaoObjetivo", num(d.get("lotacaoObjetivo")), "ativo", num(d.get("ativo")), "dataAplicacao", d.get("dataAplicacao"),
                    "perfis", r.l("perfis"), "secondaryEmployees", list(d.get("secondaryEmployees")), "liveStreams", new ArrayList<>());
            db.add("groupClasses", "id_funcionariosAtividadesGrupo", g);
            if (!w.isEmpty()) week(g, w);
            return ok("successCreateWeeklyGroupClass");
        });
        on(f, "updateWeekGroupClass", r -> {
            String k = "successUpdateWeekGroupClass";
            for (Map<String, Object> op : rows(r.body)) {
                Map<String, Object> d = map(op.get("data"));
                if (num(op.get("type")) == 4 || num(op.get("type")) == 3) {
                    Map<String, Object> w = db.one("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", num(op.get("type")) == 4 ? op.get("idFuncionariosAtividadesGrupoSemana") : d.get("idFuncionariosAtividadesGrupoSemana"));
                    if (w == null) return fail(k, "Aula", "Esta semana da aula não existe.");
                    if (num(op.get("type")) == 4) w.put("active", 0);
                    else copyWeek(d, w);
                } else if (num(op.get("type")) == 1) {
                    Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", d.get("fk_id_funcionariosAtividadesGrupo"));
                    if (g == null) return fail(k, "Aula", "Aula inexistente.");
                    Date a = date(str(d.get("dataInicio"))), b = date(str(d.get("dataFim")));
                    g.put("ativo", num(d.get("active")));
                    g.put("hora", fmt("HH:mm:ss", a));
                    g.put("duracao", (b.getTime() - a.getTime()) / 60000);
                    g.put("fk_idLocal", num(d.get("fk_idLocal")));
                    g.put("numFuncionario", num(d.get("fk_numFuncionario")));
                    for (String x : new String[]{"lotacaoTotal", "lotacaoPreReservas", "lotacaoTotalOnline", "lotacaoObjetivo"}) g.put(x, num(d.get(x)));
                    g.put("secondaryEmployees", list(d.get("secondaryEmployees")));
                } else return fail(k, "Aula", "Operação desconhecida.");
            }
            return ok(k);
        });
        on(f, "manageGroupClassProfiles", r -> {
            for (Object id : r.l("groupClasses")) {
                Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", id);
                if (g == null) return fail("successManageGroupClassProfiles", "Perfis", "Aula inexistente.");
                g.put("perfis", r.l("profilesToAdd"));
            }
            return ok("successManageGroupClassProfiles");
        });
        on(f, "updateGroupClassLiveStreams", r -> {
            for (Map<String, Object> op : rows(r.body)) {
                Map<String, Object> w = db.one("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", op.get("fk_idFuncionariosAtividadesGrupoSemana"));
                Map<String, Object> e = map(op.get("eventData"));
                if (w == null && !e.isEmpty()) w = week(db.one("groupClasses", "id_funcionariosAtividadesGrupo", e.get("fk_id_funcionariosAtividadesGrupo")), e);
                if (w == null) return fail("successUpdateGroupClassLiveStreams", "Diretos", "Aula inexistente.");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> ls : rows(op.get("liveStreams"))) {
                    Object p = ls.get("fk_idPlataformasStream");
                    if (empty(p)) p = db.add("streamingPlatforms", "idPlataformasStream", m("descricao", ls.get("nomePlataforma"))).get("idPlataformasStream");
                    l.add(m("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", l.size() + 1, "link", ls.get("link"), "fk_idPlataformasStream", num(p)));
                }
                w.put("liveStreams", l);
            }
            return ok("successUpdateGroupClassLiveStreams");
        });

        srv.pages.put("charts/groupClasses/historyAssiduityMobile.php", this::chart);
        // The reservations section opens on its group-classes tab; where no reservation types are served (the
        // reservations area answers this call when it is there), that tab is the only one.
        srv.routes.putIfAbsent("apiCalendarAndSchedule.php#getBlocksReservationTypes", r -> ok("successGetBlocksReservationTypes",
                "getBlocksReservationTypes", new ArrayList<>(), "showClassesMobileLabel", 1));
    }

    // ---- the day's classes
    Object day(Req r) {
        String k = "successGetAllGroupClassesMapByEmployee", day = r.s("selectedDate");
        Map<String, Object> gym = db.one("gyms", "descricao", r.s("gymName"));
        if (gym == null || date(day) == null) return m(k, 0, "title", "Aulas de grupo", "message", "Ginásio ou data inválidos.");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : db.t("groupClasses")) {
            if (!eq(g.get("fk_idGinasio"), gym.get("idGinasio")) || num(g.get("dia_semana")) != weekday(day)) continue;
            if (!empty(g.get("dataAplicacao")) && str(g.get("dataAplicacao")).compareTo(day) > 0) continue;
            Map<String, Object> v = view(g, day), a = activity(g), e = db.one("employees", "numFuncionario", v.get("numFuncionario"));
            if (!eq(v.get("active"), 1)) continue;
            List<Map<String, Object>> pre = of("groupPreReservations", g, day), res = of("groupReservations", g, day);
            long online = res.stream().filter(x -> eq(x.get("modoReserva"), 2)).count(), picked = pre.stream().filter(x -> eq(x.get("levantada"), 1)).count();
            Map<String, Object> row = m("id_funcionariosAtividadesGrupo", str(g.get("id_funcionariosAtividadesGrupo")), "dia_semana", str(g.get("dia_semana")),
                    "hora", v.get("hora"), "dia", day, "duracao", str(v.get("duracao")), "localAtividade", studio(v.get("fk_idLocal")),
                    "professorResponsavel", e == null ? "" : e.get("nome"), "numFuncionario", str(v.get("numFuncionario")),
                    "nomeAtividade", a.get("nomeAtividade"), "nome_imagem", a.get("nome_imagem"), "gasto_calorico", str(a.get("gasto_calorico")),
                    "intensidadeAula", str(a.get("intensidadeAula")), "code", str(a.get("code")), "id_AtividadesGrupo", a.get("id_AtividadesGrupo"),
                    "lotacaoTotal", str(v.get("lotacaoTotal")), "lotacaoPreReservas", str(v.get("lotacaoPreReservas")), "lotacaoTotalOnline", str(v.get("lotacaoTotalOnline")),
                    "totalPreReservasLevantadas", String.valueOf(picked), "totalPreReservasEfetuadas", String.valueOf(pre.size()),
                    "totalReservas", String.valueOf(res.size() - online), "totalPreReservas", String.valueOf(pre.size()), "totalReservasOnline", String.valueOf(online));
            for (Map<String, Object> s : rows(v.get("liveStreams"))) {
                Map<String, Object> p = db.one("streamingPlatforms", "idPlataformasStream", s.get("fk_idPlataformasStream"));
                row.put("platform##" + (p == null ? "" : str(p.get("descricao"))), s.get("link"));
            }
            l.add(row);
        }
        sort(l, "hora", true);
        return ok(k, "canUpdateGroupClassesMap", eq(r.s("role"), 1), "modoPreReserva", db.cfg().get("modoPreReserva"),
                "currDateTime", fmt("yyyy-MM-dd HH:mm", new Date()), "getAllGroupClassesMapByEmployee", l);
    }

    /** The week row of the class on that day, or null. */
    Map<String, Object> weekOf(Map<String, Object> g, String day) {
        for (Map<String, Object> w : db.where("groupClassWeeks", "fk_id_funcionariosAtividadesGrupo", g.get("id_funcionariosAtividadesGrupo")))
            if (str(w.get("dataInicio")).startsWith(day)) return w;
        return null;
    }

    /** The class as it stands on that day: the weekly class, or its week row where there is one. */
    Map<String, Object> view(Map<String, Object> g, String day) {
        Map<String, Object> w = weekOf(g, day);
        Map<String, Object> v = pick(g, "hora", "duracao", "fk_idLocal", "numFuncionario", "lotacaoTotal", "lotacaoPreReservas", "lotacaoTotalOnline", "lotacaoObjetivo",
                "secondaryEmployees", "liveStreams");
        v.put("active", g.get("ativo"));
        v.put("idSemana", 0);
        v.put("start", day + " " + g.get("hora"));
        if (w == null) return v;
        Date a = date(str(w.get("dataInicio"))), b = date(str(w.get("dataFim")));
        v.putAll(pick(w, "fk_idLocal", "lotacaoTotal", "lotacaoPreReservas", "lotacaoTotalOnline", "lotacaoObjetivo", "secondaryEmployees", "liveStreams", "active"));
        v.put("numFuncionario", w.get("fk_numFuncionario"));
        v.put("hora", fmt("HH:mm:ss", a));
        v.put("duracao", (b.getTime() - a.getTime()) / 60000);
        v.put("idSemana", w.get("idFuncionariosAtividadesGrupoSemana"));
        v.put("start", w.get("dataInicio"));
        return v;
    }

    /** A new week row of the class from the values the editor sends. */
    Map<String, Object> week(Map<String, Object> g, Map<String, Object> d) {
        if (g == null) return null;
        Map<String, Object> w = m("fk_id_funcionariosAtividadesGrupo", g.get("id_funcionariosAtividadesGrupo"), "active", num(d.get("active")), "liveStreams", new ArrayList<>());
        copyWeek(d, w);
        return db.add("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", w);
    }

    static void copyWeek(Map<String, Object> d, Map<String, Object> w) {
        w.put("dataInicio", d.get("dataInicio"));
        w.put("dataFim", d.get("dataFim"));
        w.put("fk_idLocal", num(d.get("fk_idLocal")));
        w.put("fk_numFuncionario", num(d.get("fk_numFuncionario")));
        for (String x : new String[]{"lotacaoTotal", "lotacaoPreReservas", "lotacaoTotalOnline", "lotacaoObjetivo"}) w.put(x, num(d.get(x)));
        w.put("secondaryEmployees", list(d.get("secondaryEmployees")));
    }

    Map<String, Object> activity(Map<String, Object> g) {
        Map<String, Object> a = db.one("groupActivities", "id_AtividadesGrupo", g.get("fk_idAtividadeGrupo"));
        return a == null ? m() : a;
    }

    String studio(Object id) {
        Map<String, Object> s = db.one("studios", "idLocalAtividades", id);
        return s == null ? "" : str(s.get("descricao"));
    }

    /** The rows of a table for the class on that day. */
    List<Map<String, Object>> of(String table, Map<String, Object> g, String day) {
        List<Map<String, Object>> l = new ArrayList<>();
        if (g == null) return l;
        for (Map<String, Object> x : db.where(table, "fk_idFuncionariosAtividadesGrupo", g.get("id_funcionariosAtividadesGrupo")))
            if (eq(x.get("dataAtividade"), day)) l.add(x);
        return l;
    }

    // ---- bookings
    /** Why the client can't go into that list of the class, or null. */
    String refusal(Map<String, Object> g, String numSocio, String day, String table) {
        if (g == null || date(day) == null) return "Aula inexistente.";
        if (db.one("clients", "numSocio", numSocio) == null) return "Cliente inexistente.";
        for (Map<String, Object> x : of(table, g, day))
            if (eq(x.get("fk_numSocio"), numSocio) && empty(x.get("nomeSocioConvidado"))) return "O cliente já está inscrito nesta aula.";
        return null;
    }

    Map<String, Object> entry(Req r, Map<String, Object> g, String day) {
        return m("fk_idFuncionariosAtividadesGrupo", g.get("id_funcionariosAtividadesGrupo"), "dataAtividade", day, "fk_numSocio", r.n("fk_numSocio"),
                "data_registo", now(), "fk_numFuncionarioAtribuidor", r.s("fk_numFuncionarioAtribuidor"), "observacoes", r.s("observacoes", ""),
                "nomeSocioConvidado", r.s("nomeSocioConvidado"));
    }

    /** A booking in the class (a guest of the client with guest); a pre-booking of the client is taken up by it. */
    Object book(Req r, boolean guest) {
        String k = "successAddReservationOfClientToActivityGroupClasses", day = r.s("data_atividade");
        Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", r.s("idFuncionariosAtividadesGrupo"));
        // a guest comes with no client of the gym (the app sends the number 1000000) and his name
        String why = guest ? (g == null || date(day) == null ? "Aula inexistente." : empty(r.s("nomeSocioConvidado")) ? "Indique o nome do convidado." : null)
                : refusal(g, r.s("fk_numSocio"), day, "groupReservations");
        if (why == null && of("groupReservations", g, day).stream().filter(x -> !eq(x.get("modoReserva"), 2)).count() >= num(view(g, day).get("lotacaoTotal")))
            why = "A aula está lotada.";
        if (why != null) return m(k, 0, "messageAddReservationOfClientToActivityGroupClasses", why);
        Map<String, Object> x = entry(r, g, day);
        x.put("modoReserva", 1);
        x.put("confirmadPorProf", 0);
        db.add("groupReservations", "idReservasAtividadesGrupo", x);
        if (!guest) for (Map<String, Object> p : of("groupPreReservations", g, day)) if (eq(p.get("fk_numSocio"), r.s("fk_numSocio"))) p.put("levantada", 1);
        if (!guest) db.t("groupWaitingList").removeIf(w -> eq(w.get("fk_numSocio"), r.s("fk_numSocio")) && eq(w.get("dataAtividade"), day)
                && eq(w.get("fk_idFuncionariosAtividadesGrupo"), g.get("id_funcionariosAtividadesGrupo")));
        return ok(k);
    }

    /** A roster row: the entry with its client. */
    Map<String, Object> person(Map<String, Object> x, String idKey) {
        Map<String, Object> c = db.one("clients", "numSocio", x.get("fk_numSocio")), e = db.one("employees", "numFuncionario", x.get("fk_numFuncionarioAtribuidor"));
        if (c == null) c = m("numSocio", x.get("fk_numSocio"), "nome", "", "idStatusClientes", 1, "idTipoSocio", 1, "hasApp", 0, "email", "", "numeroTelemovel", "");
        Map<String, Object> st = db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes")), b = db.one("preReservationBlocks", "fk_numSocio", c.get("numSocio"));
        return m("id", str(x.get(idKey)), "data_registo", x.get("data_registo"), "fk_numSocio", str(c.get("numSocio")),
                "nome", empty(x.get("nomeSocioConvidado")) ? c.get("nome") : x.get("nomeSocioConvidado"),
                "dataBloqueioPreReservasMobile", b == null ? null : b.get("dataBloqueio"), "descStatusCliente", st.get("descricao"), "corStatusCliente", st.get("cor"),
                "fk_idStatusClientes", c.get("idStatusClientes"), "tipoSocio", db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio")).get("descricao"),
                "hasApp", str(c.get("hasApp")), "email", c.get("email"), "numeroTelemovel", c.get("numeroTelemovel"),
                "numFuncionarioAtribuidor", str(x.get("fk_numFuncionarioAtribuidor")), "funcionarioAtribuidor", e == null ? "" : e.get("nickname"),
                "observacoes", x.get("observacoes"));
    }

    // ---- the class editor
    Object calendar(Req r) {
        String k = "successGetGroupClassesWeeklyCalendar", monday = r.s("dataInicio"), id = r.s("idFuncionariosAtividadesGrupo", "0");
        Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", id);
        if (date(monday) == null || (!eq(id, 0) && g == null)) return fail(k, "Aula", "Aula inexistente.");
        List<Object> one = new ArrayList<>();
        if (g != null) {
            String day = plusDays(monday, (int) num(g.get("dia_semana")));
            Map<String, Object> v = view(g, day);
            Date start = date(str(v.get("start")));
            List<String> perfis = new ArrayList<>();
            for (Object p : list(g.get("perfis"))) perfis.add(str(p));
            one.add(m("numFuncionario", v.get("numFuncionario"), "start", fmt("yyyy-MM-dd HH:mm:ss", start),
                    "end", fmt("yyyy-MM-dd HH:mm:ss", new Date(start.getTime() + num(v.get("duracao")) * 60000)), "perfis", String.join(",", perfis),
                    "lotacaoPreReservas", v.get("lotacaoPreReservas"), "lotacaoTotal", v.get("lotacaoTotal"), "lotacaoTotalOnline", v.get("lotacaoTotalOnline"),
                    "lotacaoObjetivo", v.get("lotacaoObjetivo"), "fk_idAtividadeGrupo", g.get("fk_idAtividadeGrupo"), "idFuncionariosAtividadesGrupoSemana", v.get("idSemana"),
                    "fk_idLocal", v.get("fk_idLocal"), "secondaryEmployees", v.get("secondaryEmployees"), "liveStreams", v.get("liveStreams")));
        }
        Object gym = r.s("fk_idGinasio");
        List<Object> staff = new ArrayList<>();
        for (Map<String, Object> e : db.t("employees")) if (in(list(e.get("gyms")), gym)) staff.add(pick(e, "numFuncionario", "nickname"));
        return ok(k, "getGroupClassesWeeklyCalendar", one, "getActivitiesList", pickAll(db.t("groupActivities"), "id_AtividadesGrupo", "nomeAtividade"),
                "getWeekEmployeesList", staff, "estudios", pickAll(db.where("studios", "fk_idGinasio", gym), "idLocalAtividades", "descricao"),
                "getAggregators", pickAll(db.t("profileAggregators"), "idAgrupadorPerfis", "descricao"),
                "getStreamingPlatforms", pickAll(db.t("streamingPlatforms"), "idPlataformasStream", "descricao"),
                "getAllGymProfiles", pickAll(db.t("profiles"), "idPerfis", "descricao", "fk_idAgrupadorPerfis"));
    }

    // ---- the attendance chart page
    Object chart(Req r) {
        Map<String, Object> g = db.one("groupClasses", "id_funcionariosAtividadesGrupo", r.q.get("fk_idFuncionariosAtividadesGrupo"));
        Date from = date(r.q.get("data_inicio")), to = date(r.q.get("data_fim"));
        if (g == null || from == null || to == null) return null;
        StringBuilder b = new StringBuilder("<html><body" + ("1".equals(r.q.get("blackBackground")) ? " style=\"background:#000;color:#fff\"" : "") + ">");
        b.append("<h3>").append(activity(g).get("nomeAtividade")).append("</h3><table><tr><th>Data</th><th>Reservas</th><th>Presenças</th></tr>");
        List<String> days = new ArrayList<>();
        for (Map<String, Object> x : db.where("groupReservations", "fk_idFuncionariosAtividadesGrupo", g.get("id_funcionariosAtividadesGrupo"))) {
            Date d = date(str(x.get("dataAtividade")));
            if (!d.before(from) && !d.after(to) && !days.contains(str(x.get("dataAtividade")))) days.add(str(x.get("dataAtividade")));
        }
        days.sort(null);
        for (String d : days) {
            List<Map<String, Object>> l = of("groupReservations", g, d);
            b.append("<tr><td>").append(fmt("dd-MM-yyyy", date(d))).append("</td><td>").append(l.size()).append("</td><td>")
                    .append(l.stream().filter(x -> eq(x.get("confirmadPorProf"), 1)).count()).append("</td></tr>");
        }
        return b.append("</table></body></html>").toString();
    }
}
