/*
 * Registers handlers on the two plan endpoints and the chart pages, each reading and changing
 * tables of the inherited db, so state is shared between calls through those tables. Client plans
 * and standard plans share one table and differ by planType and owner; clientPlan finds a plan
 * only when both the member number and the id match a client plan. Starting a plan letter opens a
 * session that collects done exercises as sequencia#id keys, which planInformation reads back as
 * finalizado; finishing moves that session to finishedSessions, and a plan with a live session
 * cannot be deleted. The legacy savers drop elements and alternatives and the new-model saver
 * drops rows, so each stored plan keeps one form. Adding an evolution checks its value against the
 * evolution type's pattern and marks matching unreached training goals as reached.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: training plans. api.php (the legacy plan calls, exercises, sessions, evolutions, training days),
 * apiTrainingPlan.php (the new-model plans, their catalogue and configuration) and the evolution chart pages.
 * A plan is stored once (table plans): new-model plans keep alternatives/phases/elements, plans saved by the legacy
 * editor keep rows (typePlan 1..5, plano letter); each reader derives the other form when the plan lacks it.
 */
final class Training extends Area {
    static final String[] TYPE_KEYS = {"", "func", "cardio", "musc", "along"};

    Training(StubServer s) {
        super(s);
        String a = "api.php", t = "apiTrainingPlan.php";
        // ---- plan history
        on(a, "getHistoricalOfTrainingPlan", this::history);
        on(a, "deleteTrainingPlan", r -> {
            Map<String, Object> p = clientPlan(r.s("numSocio"), r.s("fk_idPlanoTreino"));
            if (p == null) return m("successDeleteTrainingPlan", 0);
            if (!db.where("sessions", "id_planoTreino", p.get("id_planoTreino")).isEmpty()) return m("successDeleteTrainingPlan", 2);
            db.t("plans").remove(p);
            return ok("successDeleteTrainingPlan");
        });
        on(t, "updateCurrentPlanArchiveStatus", r -> {
            Map<String, Object> p = clientPlan(r.s("fk_numSocio"), r.s("idPlanoTreino"));
            if (p == null) return m("successUpdateCurrentPlanArchiveStatus", 0, "message", "O plano não existe.");
            p.put("archived", num(r.s("archived")));
            return ok("successUpdateCurrentPlanArchiveStatus");
        });
        on(a, "getAllTrainingPlanThatProfCanOpen", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : clientPlans(r.s("numSocio")))
                if (!eq(p.get("archived"), 1)) l.add(m("id_planoTreino", p.get("id_planoTreino"), "descricao", p.get("numEsquema") + "º Esquema - " + p.get("nomePlano")));
            return ok("successGetAllTrainingPlanThatProfCanOpen", "getAllTrainingPlanThatProfCanOpen", l);
        });
        // ---- running a plan
        on(a, "startTrainningPlan", r -> {
            Map<String, Object> p = clientPlan(r.s("numSocio"), r.s("id_planoTreino"));
            if (p == null) return m("successStartTrainningPlan", 0, "message", "O plano não existe.");
            Map<String, Object> open = db.one("openPlans", "fk_numSocio", r.s("numSocio"));
            if (open == null) db.t("openPlans").add(open = m("fk_numSocio", num(r.s("numSocio"))));
            open.put("id_planoTreino", p.get("id_planoTreino"));
            if (empty(r.s("plano"))) return ok("successStartTrainningPlan");
            if (session(p, r.s("plano")) != null) return m("successStartTrainningPlan", 0, "message", "O plano " + r.s("plano") + " já está a decorrer.");
            db.t("sessions").add(m("fk_numSocio", p.get("fk_numSocio"), "id_planoTreino", p.get("id_planoTreino"), "plano", r.s("plano"), "inicio", now(),
                    "numFuncionario", r.emp(), "done", new ArrayList<>()));
            return ok("successStartTrainningPlan");
        });
        on(a, "getTrainingPlanInformationById", this::planInformation);
        on(a, "updateExerciseFinalizedState", r -> {
            Map<String, Object> p = clientPlan(r.s("numSocio"), r.s("idPlanoTreino"));
            Map<String, Object> sess = p == null ? null : session(p, r.s("plano"));
            if (sess == null) return m("successUpdateExerciseFinalizedState", 0);
            List<Object> done = list(sess.get("done"));
            String key = r.s("sequencia") + "#" + r.s("id_maqExercicio");
            done.remove(key);
            if (r.n("state") == 1) done.add(key);
            return ok("successUpdateExerciseFinalizedState");
        });
        on(a, "getPlanFinalizationPreview", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> e : db.where("evolutions", "id_planoTreino", r.s("id_planoTreino"))) {
                if (!eq(e.get("plano"), r.s("plano")) || !eq(e.get("fk_numSocio"), r.s("numSocio")) || !str(e.get("data")).startsWith(today())) continue;
                Map<String, Object> ex = db.one("exercises", "idExercicios", e.get("fk_idMaq"));
                l.add(m("descricaoExercicio", ex == null ? "" : ex.get("descricao"), "descricaoEvolucao",
                        evolutionType(e.get("fk_idRelacaoEvolucaoGruposTreino")).get("descricao"), "registo", num(e.get("valor"))));
            }
            return ok("successGetPlanFinalizationPreview", "getPlanFinalizationPreview", l);
        });
        on(a, "finishTrainingPlanOfClient", r -> {
            Map<String, Object> p = clientPlan(r.s("fk_numSocio"), r.s("id_planoTreino"));
            Map<String, Object> sess = p == null ? null : session(p, r.s("plano"));
            if (sess == null) return m("successFinishTrainingPlanOfClient", 0);
            db.t("sessions").remove(sess);
            sess.put("fim", now());
            sess.put("finalizationParams", r.l("finalizationParams"));
            db.t("finishedSessions").add(sess);
            return ok("successFinishTrainingPlanOfClient");
        });
        on(a, "getAllTrainningDaysOfClient", r -> {
            if (db.one("clients", "numSocio", r.s("numSocio")) == null)
                return m("successGetAllTrainningDaysOfClient", 0, "message", "O cliente não existe.");
            Map<String, Object> d = db.one("trainingDays", "numSocio", r.s("numSocio"));
            Map<String, Object> days = m("seg", "0", "ter", "0", "qua", "0", "qui", "0", "sex", "0", "sab", "0", "dom", "0");
            if (d != null) for (String k : days.keySet()) days.put(k, str(d.get(k)));
            return ok("successGetAllTrainningDaysOfClient", "message", "", "getAllTrainningDaysOfClient", days);
        });
        on(a, "updateTrainningDaysOfClient", r -> {
            if (db.one("clients", "numSocio", r.s("numSocio")) == null)
                return m("successUpdateTrainningDaysOfClient", 0, "title", "Dias de treino", "message", "O cliente não existe.");
            Map<String, Object> d = db.one("trainingDays", "numSocio", r.s("numSocio"));
            if (d == null) db.t("trainingDays").add(d = m("numSocio", r.n("numSocio")));
            for (String k : new String[]{"seg", "ter", "qua", "qui", "sex", "sab", "dom"}) d.put(k, eq(r.s(k), 1) ? "1" : "0");
            return ok("successUpdateTrainningDaysOfClient", "title", "Dias de treino", "message", "Os dias de treino foram guardados.");
        });
        // ---- evolutions
        on(a, "getHistoricOfEvolutionsByParameterNew", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> e : db.where("evolutions", "fk_numSocio", r.s("fk_numSocio")))
                if (eq(e.get("fk_idMaq"), r.s("fk_idMaq")) && eq(e.get("fk_idRelacaoEvolucaoGruposTreino"), r.s("fk_idRelacaoEvolucaoGruposTreino"))) l.add(e);
            sort(l, "data", false);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : l)
                out.add(m("id", e.get("id"), "valor", e.get("valor"), "data", e.get("data"), "unidade", evolutionType(e.get("fk_idRelacaoEvolucaoGruposTreino")).get("abreviatura"),
                        "fk_numFuncionario", empty(e.get("fk_numFuncionario")) ? null : str(e.get("fk_numFuncionario"))));
            return ok("successGetHistoricOfEvolutionsByParameter", "getHistoricOfEvolutionsByParameter", out);
        });
        on(a, "addEvolutions", r -> {
            Map<String, Object> type = evolutionType(r.s("fk_idRelacaoEvolucaoGruposTreino"));
            if (type.isEmpty() || empty(r.s("idExercicio")) || empty(r.s("registo")) || !r.s("registo").matches(str(type.get("regex"))))
                return m("success", 0, "message", "Valor inválido.");
            db.add("evolutions", "id", m("fk_numSocio", r.n("numSocio"), "fk_idMaq", r.n("idExercicio"), "fk_idRelacaoEvolucaoGruposTreino", r.n("fk_idRelacaoEvolucaoGruposTreino"),
                    "type", r.n("type"), "valor", r.s("registo"), "data", now(), "fk_numFuncionario", r.emp(), "id_planoTreino", r.s("id_planoTreino"), "plano", r.s("plano")));
            List<Object> reached = new ArrayList<>();
            for (Map<String, Object> g : db.where("trainingGoals", "fk_numSocio", r.s("numSocio")))
                if (eq(g.get("fk_idMaq"), r.s("idExercicio")) && eq(g.get("fk_idRelacaoEvolucaoGruposTreino"), r.s("fk_idRelacaoEvolucaoGruposTreino"))
                        && Double.parseDouble(r.s("registo")) >= Double.parseDouble(str(g.get("valorMeta"))) && !eq(g.get("reached"), 1)) {
                    g.put("reached", 1);
                    reached.add(m("nomeMeta", g.get("nomeMeta"), "diffDays", String.valueOf((date(today()).getTime() - date(str(g.get("dataInicio"))).getTime()) / 86400000L)));
                }
            return m("success", 1, "goalsReached", reached);
        });
        on(a, "updateEvolutions", r -> {
            Map<String, Object> e = db.one("evolutions", "id", r.s("idRegist"));
            if (e == null || empty(r.s("value"))) return m("successUpdateEvolutions", 0);
            e.put("valor", r.s("value"));
            return ok("successUpdateEvolutions");
        });
        on(a, "deleteEvolutions", r -> {
            Map<String, Object> e = db.one("evolutions", "id", r.s("idRegist"));
            if (e == null) return m("successDeleteEvolutions", 0, "message", "O registo não existe.");
            db.t("evolutions").remove(e);
            return ok("successDeleteEvolutions", "message", "Registo apagado.");
        });
        srv.pages.put("charts/index.php", this::generalChart);
        for (Map<String, Object> ev : db.t("evolutionTypes")) srv.pages.put(str(ev.get("chartIndex")), this::evolutionChart);
        // ---- legacy editor
        on(a, "getDatabaseData", r -> m("TrainingMethod", pickAll(db.t("trainingMethods"), "descricao", "idMetodoTreino"),
                "MuscularType", pickAll(db.t("muscularTypes"), "descricao", "idTipoTrabalhoMuscular"),
                "ApplicationMethod", pickAll(db.t("applicationModes"), "descricao", "idModoAplicacao"),
                "Objectives", pickAll(db.t("objectives"), "descricao", "idObjetivo"), "prolongamentoPlanoTreino", db.cfg().get("prolongamentoPlanoTreino")));
        on(a, "getNamesOfPreDefinedTrainingPlansOfEmployee", r -> {
            List<Object> mine = new ArrayList<>(), gym = new ArrayList<>();
            for (Map<String, Object> p : db.where("plans", "planType", "standard")) {
                Map<String, Object> acc = map(p.get("access")), o = db.one("objectives", "idObjetivo", p.get("fk_idObjectivo"));
                Map<String, Object> row = m("idObjetivo", p.get("fk_idObjectivo"), "objetivo", o == null ? "" : o.get("descricao"),
                        "fk_idPadraoPlanoTreino", p.get("id_planoTreino"), "nomePlano", p.get("nomePlano"));
                if (eq(acc.get("fk_numFuncionario"), r.s("numEmployee"))) mine.add(row);
                else if (acc.containsKey("ginasios")) {
                    Map<String, Object> g = db.one("gyms", "idGinasio", list(acc.get("ginasios")).isEmpty() ? null : list(acc.get("ginasios")).get(0));
                    row.put("ginasio", g == null ? "" : g.get("descricao"));
                    gym.add(row);
                }
            }
            return ok("successGetNamesOfPreDefinedTrainingPlansOfEmployee", "getNamesOfPreDefinedTrainingPlansOfEmployee", mine, "getNamesOfPreDefinedTrainingPlansOfGym", gym);
        });
        on(a, "getPreDefinedTrainingPlanOfEmployeeOrGym", r -> {
            Map<String, Object> p = db.one("plans", "id_planoTreino", r.s("fk_idPadraoPlanoTreino"));
            if (p == null || !eq(p.get("planType"), "standard")) return m("successGetPreDefinedTrainingPlanOfEmployee", 0);
            return ok("successGetPreDefinedTrainingPlanOfEmployee", "idObjetivo", num(p.get("fk_idObjectivo")), "preDefinedTrainingPlan", rows(p, null));
        });
        on(a, "createStandardTrainingPlan", r -> {
            Map<String, Object> info = r.mp("planInfo");
            if (empty(info.get("nomePlano"))) return fail("successCreateStandardTrainingPlan", "Plano pré-definido", "Indique o nome do plano.");
            Map<String, Object> p = m("fk_numSocio", null, "numEsquema", 0, "nomePlano", info.get("nomePlano"), "inicio", null, "fim", null,
                    "fk_numFuncionarioAtribuidor", r.emp(), "archived", 0, "planType", "standard",
                    "access", empty(info.get("fk_idGinasio")) ? m("fk_numFuncionario", str(info.get("numFuncionario"))) : m("ginasios", List.of(info.get("fk_idGinasio"))));
            legacyInfo(p, info);
            p.put("rows", legacyRows(r.l("functionalExercises"), r.l("cardioExercises"), r.l("bodybuildExercises"), r.l("stretchExercises"), new ArrayList<>()));
            db.add("plans", "id_planoTreino", p);
            return ok("successCreateStandardTrainingPlan", "title", "Plano pré-definido", "message", "O plano pré-definido foi guardado.");
        });
        on(a, "getTraininPlanMobileByID", r -> {
            Map<String, Object> p = clientPlan(r.s("numSocio"), r.s("id_planoTreino"));
            if (p == null) return m("successGetTrainingPlanMobile", 0);
            return ok("successGetTrainingPlanMobile", "user", rows(p, null));
        });
        on(a, "createTrainingPlan", r -> saveLegacy(r, false));
        on(a, "updateTrainingPlanAndExercises", r -> saveLegacy(r, true));
        on(a, "getExercisesMobile", r -> {
            List<Object> cardio = new ArrayList<>(), along = new ArrayList<>(), musc = new ArrayList<>(), func = new ArrayList<>();
            for (Map<String, Object> e : db.t("exercises")) {
                Map<String, Object> row = m("idMaq", e.get("idExercicios"), "nome", e.get("descricao"), "especificacao", e.get("especificacao"));
                long c = num(e.get("category"));
                if (c != 2) row.put("fk_idGruposMusculares", e.get("fk_idGruposMusculares"));
                if (c == 3) row.put("numeroMaq", e.get("numeroMaq"));
                (c == 1 ? func : c == 2 ? cardio : c == 3 ? musc : along).add(row);
            }
            return ok("successGetExercisesMobile", "getMuscleGroups", pickAll(db.t("muscleGroups"), "descricao", "idGruposMusculares"),
                    "getExercisesCardio", cardio, "getExercisesAlongamentos", along, "getExercisesMusculacao", musc, "getExercisesTreinoFuncional", func);
        });
        // the legacy editor's group classes (apiGroupClasses.php, but asked for by the plan editor only)
        on("apiGroupClasses.php", "getAllGroupClassesTypeOnTrainPlan", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : db.t("trainingClasses"))
                l.add(m("fk_idAtividadeGrupo", c.get("fk_idAtividadeGrupo"), "descricao", c.get("descricao"), "hora", c.get("hora"), "nickname", c.get("nickname"),
                        "dia_semana", c.get("dia_semana"), "duracao", num(c.get("duracao")), "localAtividade", c.get("localAtividade")));
            return ok("successGetAllGroupClassesTypeOnTrainPlan", "getAllGroupClassesTypeOnTrainPlan", l);
        });
        // ---- new-model plans
        on(t, "getTrainingPrescriptionConfigurations", r -> ok("successGetTrainingPrescriptionConfigurations",
                "defaultValues", m("prolongamentoPlanoTreino", db.cfg().get("prolongamentoPlanoTreino")),
                "getUnits", db.t("units"), "getUnitsAnswersType", db.t("unitsAnswersType"),
                "getMuscularGroups", db.t("muscleGroups"), "getObjectives", pickAll(db.t("objectives"), "idObjetivo", "descricao"),
                "getTrainingGlobalParameters", db.t("globalParameters"), "getTrainingMainCategories", db.t("mainCategories"),
                "getTrainingMaterials", db.t("materials"), "getDefaultPlanAlternatives", db.t("defaultAlternatives"),
                "getDefaultPlanPhases", db.t("defaultPhases"), "getExercisesEquivalentsList", db.t("exerciseEquivalents")));
        on(t, "getStandardTrainingPlans", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : db.where("plans", "planType", "standard")) {
                Map<String, Object> acc = map(p.get("access"));
                l.add(m("idPlanoTreino", p.get("id_planoTreino"), "nomePlano", p.get("nomePlano"), "planGlobalParameters", m("objetives", p.get("objectivos"), "globalParameters", p.get("parametros")),
                        "fk_numFuncionario", empty(acc.get("fk_numFuncionario")) ? null : str(acc.get("fk_numFuncionario")), "ginasios", acc.get("ginasios")));
            }
            return ok("successGetStandardTrainingPlans", "getStandardTrainingPlans", l, "accessPermission", db.cfg().get("canUpdateClubPreDefinedPlans"));
        });
        on(t, "getTrainingPlan", r -> {
            Map<String, Object> p = db.one("plans", "id_planoTreino", r.s("fk_idPlanoTreino"));
            if (p == null) return fail("successGetTrainingPlan", "Plano de treino", "O plano não existe.");
            List<Object> alts = new ArrayList<>(), phases = new ArrayList<>(), els = new ArrayList<>();
            for (Map<String, Object> al : rows(alternatives(p)))
                alts.add(m("idAlternativasPlanoTreino", al.get("idAlternativasPlanoTreino"), "descricaoAlternativa", al.get("descricaoAlternativa"),
                        "alternativeGlobalParameters", m("objetives", list(al.get("objetives")), "globalParameters", list(al.get("globalParameters")))));
            for (Map<String, Object> ph : rows(p.get("phases")))
                phases.add(m("idFasesPlanoTreino", ph.get("idFasesPlanoTreino"), "descricaoFase", ph.get("descricaoFase"), "descricaoAlternativa", ph.get("descricaoAlternativa"),
                        "phaseGlobalParameters", m("objetives", list(map(ph.get("phaseGlobalParameters")).get("objetives")), "globalParameters", list(map(ph.get("phaseGlobalParameters")).get("globalParameters")))));
            List<Map<String, Object>> sorted = new ArrayList<>(rows(elements(p)));
            sort(sorted, "ordem", true);
            for (Map<String, Object> el : sorted) {
                Map<String, Object> o = elementOut(el);
                o.put("ordemFase", num(el.get("ordem")) + 1); // the position within its plan type, 1-based
                els.add(o);
            }
            return ok("successGetTrainingPlan", "getPlanAlternatives", alts, "getPlanPhases", phases, "getPlanElements", els);
        });
        on(t, "createTrainingPlan", r -> saveNew(r, false));
        on(t, "updateTrainingPlan", r -> saveNew(r, true));
        on(t, "sendNotificationClientTrainingPlan", r -> {
            db.t("trainingPlanNotifications").add(m("numSocio", r.n("numSocio"), "numFuncionario", r.n("numFuncionario"), "messageType", r.s("messageType"), "data", now()));
            return ok("successSendNotificationClientTrainingPlan");
        });
        on(t, "getPrescriptionGroupClasses", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : db.t("trainingClasses"))
                if (empty(r.s("fk_idGinasio")) || eq(c.get("fk_idGinasio"), r.s("fk_idGinasio"))) l.add(copy(c));
            return ok("successGetPrescriptionGroupClasses", "getPrescriptionGroupClasses", l);
        });
        on(t, "getTrainingSets", r -> ok("successGetTrainingSets", "getSetCategoryHierarchy", db.t("setCategories"), "getTrainingSets", db.t("trainingSets")));
        on(t, "getTrainingMainCategoryHierarchy", r -> {
            // the catalogue under one main category: its exercises, its sub-categories and its prescription parameters
            String top = r.s("idCategoriasExerciciosTop");
            List<Object> ex = new ArrayList<>(), params = new ArrayList<>(), cats = new ArrayList<>();
            for (Map<String, Object> e : db.t("exercises"))
                if (empty(top) || eq(e.get("category"), top))
                    ex.add(m("idExercicios", e.get("idExercicios"), "descricao", e.get("descricao"), "pais", e.get("pais"), "media", new ArrayList<>()));
            for (Map<String, Object> c : db.t("categories"))
                if (empty(top) || eq(c.get("idCategoriasExercicios"), top) || in(list(c.get("pais")), top)) cats.add(c);
            for (Map<String, Object> pp : db.t("prescriptionParameters"))
                if (empty(top) || in(list(pp.get("categories")), top))
                    params.add(m("idParametrosPrescricaoTreino", pp.get("idParametrosPrescricaoTreino"), "descricao", pp.get("descricao"), "active", 1, "categories", pp.get("categories")));
            return ok("successGetTrainingMainCategoryHierarchy", "getCategoryHierarchy", cats, "getExercisesList", ex, "getCategoryPrescriptionParameters", params);
        });
    }

    // ---- plans
    List<Map<String, Object>> clientPlans(Object numSocio) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : db.where("plans", "fk_numSocio", numSocio)) if (eq(p.get("planType"), "client")) l.add(p);
        return l;
    }

    Map<String, Object> clientPlan(Object numSocio, Object id) {
        for (Map<String, Object> p : clientPlans(numSocio)) if (eq(p.get("id_planoTreino"), id)) return p;
        return null;
    }

    Map<String, Object> session(Map<String, Object> p, Object plano) {
        for (Map<String, Object> s : db.where("sessions", "id_planoTreino", p.get("id_planoTreino"))) if (eq(s.get("plano"), plano)) return s;
        return null;
    }

    Object history(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> p : clientPlans(r.s("numSocio"))) {
            Map<String, Object> e = db.one("employees", "numFuncionario", p.get("fk_numFuncionarioAtribuidor"));
            Map<String, Object> row = pick(p, "id_planoTreino", "numEsquema", "objectivos", "parametros", "inicio", "fim", "observacoes", "observacoesProfessor",
                    "nomePlano", "fk_numFuncionarioAtribuidor", "archived");
            row.put("professor", e == null ? "" : e.get("nickname"));
            l.add(row);
        }
        Map<String, Object> open = db.one("openPlans", "fk_numSocio", r.s("numSocio"));
        return ok("successGetHistoricalOfTrainingPlan", "getHistoricalOfTrainingPlan", l, "id_planoTreinoToOpen", open == null ? null : open.get("id_planoTreino"));
    }

    Map<String, Object> evolutionType(Object idRelacao) {
        Map<String, Object> t = db.one("evolutionTypes", "idRelacaoEvolucaoGruposTreino", idRelacao);
        return t == null ? new LinkedHashMap<>() : t;
    }

    /** The legacy viewer's rows of a plan: its stored rows, else one row per element (exercise → typePlan of its main category, groupClass → 5). */
    List<Map<String, Object>> rows(Map<String, Object> p, Map<String, Object> sess) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (p.get("rows") != null) {
            for (Map<String, Object> row : rows(p.get("rows"))) out.add(copy(row));
        } else {
            Map<String, Integer> seq = new LinkedHashMap<>();
            List<Map<String, Object>> els = new ArrayList<>(rows(elements(p)));
            for (Map<String, Object> el : new ArrayList<>(els))
                for (Map<String, Object> sub : rows(el.get("setElementsList"))) { Map<String, Object> c = copy(sub); c.put("descricaoAlternativa", el.get("descricaoAlternativa")); els.add(c); }
            for (Map<String, Object> el : els) {
                String letter = str(el.get("descricaoAlternativa"));
                if (eq(el.get("elementTag"), "groupClass")) {
                    Map<String, Object> c = db.one("trainingClasses", "fk_idAtividadeGrupo", el.get("fk_idAtividadesGrupo"));
                    if (c == null) continue;
                    out.add(m("typePlan", "5", "plano", "Z", "nome", c.get("descricao"), "sequencia", String.valueOf(out.size() + 1), "id", str(c.get("fk_idAtividadeGrupo")),
                            "especificacao", c.get("descricao_breve"), "observacoes", str(el.get("observacoes")),
                            "dia_semana", str(empty(el.get("diaSemana")) ? c.get("dia_semana") : el.get("diaSemana")), "hora", empty(el.get("horas")) ? c.get("hora") : el.get("horas"),
                            "duracao", c.get("duracao"), "gasto_calorico", c.get("gasto_calorico"), "localAtividade", c.get("localAtividade"), "nickname", c.get("nickname"),
                            "numFuncionario", str(c.get("numFuncionario")), "nome_imagem", c.get("nome_imagem"), "descricao_breve", c.get("descricao_breve"), "code", c.get("code"),
                            "lotacaoTotal", c.get("lotacaoTotal"), "id_along", "0"));
                    continue;
                }
                if (!eq(el.get("elementTag"), "exercise")) continue;
                Map<String, Object> ex = db.one("exercises", "idExercicios", el.get("fk_idExercicios"));
                if (ex == null) continue;
                int n = seq.merge(letter, 1, Integer::sum);
                Map<String, Object> row = m("typePlan", str(ex.get("category")), "plano", letter, "nome", ex.get("descricao"), "sequencia", String.valueOf(n),
                        "id", str(ex.get("idExercicios")), "especificacao", ex.get("especificacao"), "descricao", ex.get("descricaoLonga"),
                        "observacoes", empty(el.get("observacoes")) ? "" : str(el.get("observacoes")), "id_along", "0", "numeroMaq", ex.get("numeroMaq"));
                for (Map<String, Object> pp : db.t("prescriptionParameters")) row.put(str(pp.get("field")), "0"); // not prescribed: 0, as the legacy editor's own defaults
                List<Object> pv = new ArrayList<>();
                for (Map<String, Object> v : rows(el.get("prescriptionValues"))) {
                    Map<String, Object> pp = db.one("prescriptionParameters", "idParametrosPrescricaoTreino", v.get("fk_idParametrosPrescricaoTreino"));
                    String tag = pp == null ? "" : str(pp.get("tag"));
                    if (pp != null) row.put(str(pp.get("field")), str(v.get("valorPrescrito")));
                    pv.add(m("tag", tag, "parametro", v.get("parametro"), "valorPrescrito", str(v.get("valorPrescrito"))));
                }
                row.put("exerciseMainCategory", num(ex.get("category")));
                if (ex.get("imageUrl") != null) row.put("imageUrl", ex.get("imageUrl"));
                row.put("prescriptionValues", pv);
                out.add(row);
            }
        }
        for (Map<String, Object> row : out) {
            for (String k : new String[]{"regCarga", "regRepeticoes", "regDistancia", "regCalorias", "regFC", "regCargaRM"}) row.putIfAbsent(k, "");
            Map<String, Object> ex = db.one("exercises", "idExercicios", row.get("id"));
            row.putIfAbsent("hasVideo", ex == null || eq(row.get("typePlan"), 5) ? "0" : ex.get("hasVideo"));
        }
        return out;
    }

    Object planInformation(Req r) {
        Map<String, Object> p = clientPlan(r.s("numSocio"), r.s("id_planoTreino"));
        if (p == null) return m("successGetTrainingPlanInformationById", 0);
        List<Object> exercises = new ArrayList<>(), open = new ArrayList<>(), letters = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> row : rows(p, null)) {
            Map<String, Object> sess = session(p, row.get("plano"));
            row.put("finalizado", sess != null && list(sess.get("done")).contains(row.get("sequencia") + "#" + row.get("id")) ? "1" : "0");
            row.put("id_planoExercicio", num(row.get("sequencia")));
            List<Object> last = new ArrayList<>();
            for (Map<String, Object> ev : db.t("evolutionTypes")) {
                Map<String, Object> rec = null;
                for (Map<String, Object> e : db.where("evolutions", "fk_numSocio", r.s("numSocio")))
                    if (eq(e.get("fk_idMaq"), row.get("id")) && eq(e.get("fk_idRelacaoEvolucaoGruposTreino"), ev.get("idRelacaoEvolucaoGruposTreino"))
                            && (rec == null || str(e.get("data")).compareTo(str(rec.get("data"))) >= 0)) rec = e;
                if (rec != null && !eq(row.get("typePlan"), 5))
                    last.add(m("id", rec.get("id"), "fk_idRelacaoEvolucaoGruposTreino", ev.get("idRelacaoEvolucaoGruposTreino"), "registo", rec.get("valor"),
                            "idEvolucoesTreino", ev.get("idEvolucoesTreino"), "descricao", ev.get("descricao"), "iconName", ev.get("iconName"), "abreviatura", ev.get("abreviatura")));
            }
            row.put("lastRecords", last);
            exercises.add(row);
            String l = str(row.get("plano"));
            if (!seen.contains(l) && !l.equals("Z")) { seen.add(l); letters.add(m("plano", l)); }
        }
        for (Map<String, Object> s : db.where("sessions", "id_planoTreino", p.get("id_planoTreino"))) open.add(m("nome", s.get("plano")));
        Map<String, Object> c = db.one("clients", "numSocio", r.s("numSocio"));
        Map<String, Object> prof = db.one("employees", "numFuncionario", p.get("fk_numFuncionarioAtribuidor"));
        Map<String, Object> o = db.one("objectives", "idObjetivo", p.get("fk_idObjectivo")), mt = db.one("trainingMethods", "idMetodoTreino", p.get("fk_idMetodoTreino"));
        Map<String, Object> ma = db.one("applicationModes", "idModoAplicacao", p.get("fk_idModoAplicacao")), tt = db.one("muscularTypes", "idTipoTrabalhoMuscular", p.get("fk_idTipoTrabalhoMuscular"));
        Map<String, Object> data = m("massa_gorda", c == null ? null : c.get("massaGorda"), "Objectivo", o == null ? "" : o.get("descricao"), "email", prof == null ? "" : prof.get("email"),
                "metodoTreino", mt == null ? "" : mt.get("descricao"), "modoAplicacao", ma == null ? "" : ma.get("descricao"), "tipoTrabalhoMuscular", tt == null ? "" : tt.get("descricao"),
                "intensidade", str(p.get("intensidade")), "altura", "", "peso", "", "frequencia", str(p.get("frequencia")), "observacoes", str(p.get("observacoes")),
                "Professor", prof == null ? "" : prof.get("nickname"), "inicio", p.get("inicio"), "fim", p.get("fim"),
                "idade", c == null ? "" : String.valueOf((System.currentTimeMillis() - date(str(c.get("dataDeNascimento"))).getTime()) / (365L * 86400000L)), "sexo", c == null ? "" : c.get("sexo"));
        for (String k : new String[]{"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo", "genovalgo", "genovaro", "pe_plano", "pe_cavo",
                "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"}) data.put(k, "0");
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> ev : db.t("evolutionTypes")) types.add(copy(ev));
        return ok("successGetTrainingPlanInformationById", "numEsquema", num(p.get("numEsquema")), "defaultVideoLink", db.cfg().get("defaultVideoLink"),
                "planExercises", exercises, "evolutionsTypes", types, "planEvolutionsTypes", db.t("planEvolutionsTypes"), "getDataTrainingPlan", List.of(data),
                "getNumberTrainingPlans", letters, "getOpenPlans", open);
    }

    // ---- charts
    String generalChart(Req r) {
        StringBuilder b = new StringBuilder("<html><body><h3>Evolução</h3><table>");
        for (Map<String, Object> e : db.where("evolutions", "fk_numSocio", r.s("numSocio"))) {
            if (!empty(r.s("id_planoTreino")) && !eq(e.get("id_planoTreino"), r.s("id_planoTreino"))) continue;
            Map<String, Object> ex = db.one("exercises", "idExercicios", e.get("fk_idMaq"));
            b.append("<tr><td>").append(ex == null ? "" : ex.get("descricao")).append("</td><td>").append(evolutionType(e.get("fk_idRelacaoEvolucaoGruposTreino")).get("descricao"))
                    .append("</td><td>").append(str(e.get("data")).substring(0, 10)).append("</td><td>").append(e.get("valor")).append("</td></tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    String evolutionChart(Req r) {
        long days = r.n("interval") <= 0 ? 7 : r.n("interval");
        String from = plusDays(today(), (int) -days);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> e : db.where("evolutions", "fk_numSocio", r.s("numSocio")))
            if (eq(e.get("fk_idMaq"), r.s("idExe")) && eq(e.get("fk_idRelacaoEvolucaoGruposTreino"), r.s("id")) && str(e.get("data")).compareTo(from) >= 0) l.add(e);
        sort(l, "data", true);
        StringBuilder b = new StringBuilder("<html><body><h3>").append(r.s("desc", "")).append(" (").append(r.s("unidade", "")).append(") - ").append(days).append(" dias</h3><ul>");
        for (Map<String, Object> e : l) b.append("<li>").append(str(e.get("data")).substring(0, 10)).append(": ").append(e.get("valor")).append("</li>");
        if (l.isEmpty()) b.append("<li>Sem registos</li>");
        return b.append("</ul></body></html>").toString();
    }

    // ---- legacy editor saves
    void legacyInfo(Map<String, Object> p, Map<String, Object> info) {
        for (String k : new String[]{"fk_idMetodoTreino", "fk_idModoAplicacao", "fk_idObjectivo", "fk_idTipoTrabalhoMuscular", "frequencia", "intensidade", "observacoes"})
            if (info.containsKey(k)) p.put(k, info.get(k));
        p.put("objectivos", empty(info.get("fk_idObjectivo")) ? new ArrayList<>() : new ArrayList<>(List.of(num(info.get("fk_idObjectivo")))));
        p.putIfAbsent("parametros", new ArrayList<>());
        p.putIfAbsent("observacoesProfessor", "");
        p.remove("elements");
        p.remove("alternatives");
        p.put("phases", new ArrayList<>());
    }

    List<Object> legacyRows(List<Object> func, List<Object> cardio, List<Object> musc, List<Object> along, List<Object> classes) {
        List<Object> out = new ArrayList<>();
        List<List<Object>> all = List.of(func, cardio, musc, along);
        for (int t = 0; t < 4; t++)
            for (Map<String, Object> e : rows(all.get(t))) {
                Map<String, Object> ex = db.one("exercises", "idExercicios", e.get("id"));
                Map<String, Object> row = m("typePlan", String.valueOf(t + 1), "plano", e.get("plano"), "nome", e.get("nomeExercicio"), "sequencia", str(e.get("sequencia")),
                        "id", str(e.get("id")), "especificacao", ex == null ? "" : ex.get("especificacao"), "descricao", ex == null ? "" : ex.get("descricaoLonga"),
                        "observacoes", str(e.get("observacoes")), "id_along", empty(e.get("alongamento")) ? "0" : str(e.get("alongamento")), "numeroMaq", ex == null ? "0" : ex.get("numeroMaq"));
                for (String k : new String[]{"series", "carga", "repeticoes", "intervalo", "tempo", "velocidade", "inclinacaoNivel", "FCT"}) row.put(k, e.containsKey(k) ? str(e.get(k)) : "");
                out.add(row);
            }
        for (Map<String, Object> g : rows(classes)) {
            Map<String, Object> c = db.one("trainingClasses", "fk_idAtividadeGrupo", g.get("fk_idAtividadeGrupo"));
            if (c == null) continue;
            out.add(m("typePlan", "5", "plano", "Z", "nome", c.get("descricao"), "sequencia", str(g.get("sequencia")), "id", str(c.get("fk_idAtividadeGrupo")),
                    "especificacao", c.get("descricao_breve"), "observacoes", str(g.get("observacoes")), "dia_semana", str(g.get("dia_semana")), "hora", c.get("hora"),
                    "duracao", c.get("duracao"), "gasto_calorico", c.get("gasto_calorico"), "localAtividade", c.get("localAtividade"), "nickname", c.get("nickname"),
                    "numFuncionario", str(c.get("numFuncionario")), "nome_imagem", c.get("nome_imagem"), "descricao_breve", c.get("descricao_breve"), "code", c.get("code"),
                    "lotacaoTotal", c.get("lotacaoTotal"), "id_along", "0"));
        }
        return out;
    }

    Object saveLegacy(Req r, boolean update) {
        String k = update ? "successUpdateTrainingPlanAndExercises" : "successCreateTrainingPlan";
        Map<String, Object> info = r.mp("planInfo");
        if (db.one("clients", "numSocio", info.get("fk_numSocio")) == null) return fail(k, "Plano de treino", "O cliente não existe.");
        if (empty(info.get("inicio")) || empty(info.get("fim")) || str(info.get("fim")).compareTo(str(info.get("inicio"))) < 0)
            return fail(k, "Plano de treino", "As datas do plano não são válidas.");
        Map<String, Object> p;
        if (update) {
            p = clientPlan(info.get("fk_numSocio"), info.get("fk_idPlanoTreino"));
            if (p == null) return fail(k, "Plano de treino", "O plano não existe.");
        } else {
            p = m("fk_numSocio", num(info.get("fk_numSocio")), "numEsquema", num(info.get("numEsquema")), "nomePlano", "Plano " + num(info.get("numEsquema")),
                    "fk_numFuncionarioAtribuidor", num(info.get("numFuncionario")), "archived", 0, "planType", "client");
        }
        p.put("inicio", info.get("inicio"));
        p.put("fim", info.get("fim"));
        legacyInfo(p, info);
        p.put("rows", legacyRows(r.l("functionalTrainingExercises"), r.l("cardioExercises"), r.l("bodyBuildingExercises"), r.l("stretchingExercises"), r.l("groupClasses")));
        if (!update) db.add("plans", "id_planoTreino", p);
        return ok(k, "title", "Plano de treino", "message", update ? "O plano foi atualizado." : "O plano foi criado.");
    }

    // ---- new-model plans
    List<Object> alternatives(Map<String, Object> p) {
        if (p.get("alternatives") != null) return list(p.get("alternatives"));
        List<Object> l = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> row : rows(p.get("rows")))
            if (!eq(row.get("plano"), "Z") && !seen.contains(str(row.get("plano")))) {
                seen.add(str(row.get("plano")));
                l.add(m("idAlternativasPlanoTreino", seen.size(), "descricaoAlternativa", row.get("plano"), "ordem", seen.size() - 1, "objetives", p.get("objectivos"), "globalParameters", new ArrayList<>()));
            }
        if (l.isEmpty()) l.add(m("idAlternativasPlanoTreino", 1, "descricaoAlternativa", "A", "ordem", 0, "objetives", p.get("objectivos"), "globalParameters", new ArrayList<>()));
        return l;
    }

    /** The elements of a plan: stored, else made from its legacy rows (exercise values as prescription values). */
    List<Object> elements(Map<String, Object> p) {
        if (p.get("elements") != null) return list(p.get("elements"));
        List<Object> l = new ArrayList<>();
        String first = str(map(alternatives(p).get(0)).get("descricaoAlternativa"));
        int id = 0;
        for (Map<String, Object> row : rows(p.get("rows"))) {
            id++;
            if (eq(row.get("typePlan"), 5)) {
                l.add(m("elementId", id, "elementTag", "groupClass", "descricaoAlternativa", first, "descricaoFase", null, "ordemFase", 1, "ordem", id,
                        "fk_idAtividadesGrupo", num(row.get("id")), "observacoes", row.get("observacoes"), "diaSemana", row.get("dia_semana"), "horas", row.get("hora")));
                continue;
            }
            List<Object> pv = new ArrayList<>();
            for (Map<String, Object> pp : db.t("prescriptionParameters"))
                if (!empty(row.get(str(pp.get("field")))))
                    pv.add(m("fk_idParametrosPrescricaoTreino", pp.get("idParametrosPrescricaoTreino"), "parametro", pp.get("descricao"), "valorPrescrito", row.get(str(pp.get("field"))), "ordem", pv.size()));
            l.add(m("elementId", id, "elementTag", "exercise", "descricaoAlternativa", row.get("plano"), "descricaoFase", null, "ordemFase", 1, "ordem", num(row.get("sequencia")),
                    "fk_idExercicios", num(row.get("id")), "observacoes", row.get("observacoes"), "prescriptionValues", pv, "materials", new ArrayList<>()));
        }
        return l;
    }

    Map<String, Object> elementOut(Map<String, Object> el) {
        Map<String, Object> o = copy(el);
        o.put("descricaoFase", empty(el.get("descricaoFase")) ? null : el.get("descricaoFase"));
        if (eq(el.get("elementTag"), "exercise")) {
            Map<String, Object> ex = db.one("exercises", "idExercicios", el.get("fk_idExercicios"));
            o.put("exerciseMainCategory", ex == null ? 0 : num(ex.get("category")));
            o.put("descricaoElemento", ex == null ? "" : ex.get("descricao"));
            o.put("media", new ArrayList<>());
            List<Object> mats = new ArrayList<>();
            for (Object mt : list(el.get("materials"))) mats.add(mt instanceof Map ? mt : m("fk_idMateriaisTreino", mt));
            o.put("materials", mats);
            o.put("observacoes", empty(el.get("observacoes")) ? "" : el.get("observacoes"));
        } else if (eq(el.get("elementTag"), "groupClass")) {
            Map<String, Object> c = db.one("trainingClasses", "fk_idAtividadeGrupo", el.get("fk_idAtividadesGrupo"));
            o.put("descricaoElemento", c == null ? "" : c.get("descricao"));
        } else if (eq(el.get("elementTag"), "set")) {
            List<Object> subs = new ArrayList<>();
            for (Map<String, Object> sub : rows(el.get("setElementsList"))) subs.add(elementOut(sub));
            o.put("setElementsList", subs);
            o.put("observacoes", empty(el.get("observacoes")) ? "" : el.get("observacoes"));
        }
        return o;
    }

    Object saveNew(Req r, boolean update) {
        String k = update ? "successUpdateTrainingPlan" : "successCreateTrainingPlan";
        Map<String, Object> info = r.mp("planInfo");
        boolean standard = eq(r.s("planType"), "standard");
        if (standard && empty(info.get("descricao"))) return fail(k, "Plano pré-definido", "Indique o nome do plano.");
        Map<String, Object> p;
        if (update) {
            p = clientPlan(info.get("fk_numSocio"), info.get("idPlanoTreino"));
            if (p == null) return fail(k, "Plano de treino", "O plano não existe.");
        } else if (standard) {
            p = m("fk_numSocio", null, "numEsquema", 0, "planType", "standard", "archived", 0, "inicio", null, "fim", null);
            Map<String, Object> acc = map(info.get("trainingPlanAccess"));
            p.put("access", acc.containsKey("ginasios") ? m("ginasios", list(acc.get("ginasios"))) : m("fk_numFuncionario", str(acc.get("fk_numFuncionario"))));
        } else {
            if (db.one("clients", "numSocio", info.get("fk_numSocio")) == null) return fail(k, "Plano de treino", "O cliente não existe.");
            long n = 0;
            for (Map<String, Object> o : clientPlans(info.get("fk_numSocio"))) n = Math.max(n, num(o.get("numEsquema")));
            p = m("fk_numSocio", num(info.get("fk_numSocio")), "numEsquema", n + 1, "planType", "client", "archived", 0);
        }
        if (!standard) {
            if (empty(info.get("dataInicio")) || empty(info.get("dataFim")) || str(info.get("dataFim")).compareTo(str(info.get("dataInicio"))) < 0)
                return fail(k, "Plano de treino", "As datas do plano não são válidas.");
            p.put("inicio", str(info.get("dataInicio")).substring(0, 10));
            p.put("fim", str(info.get("dataFim")).substring(0, 10));
        }
        Map<String, Object> gp = map(info.get("planGlobalParameters"));
        p.put("nomePlano", info.get("descricao"));
        p.put("observacoes", str(info.get("observacoes")));
        p.put("observacoesProfessor", str(info.get("observacoesProfessor")));
        p.put("fk_numFuncionarioAtribuidor", num(info.get("fk_numFuncionarioAtribuidor")));
        p.put("objectivos", numbers(gp.get("objetives")));
        p.put("parametros", numbers(gp.get("globalParameters")));
        p.putIfAbsent("fk_idObjectivo", p.get("objectivos") == null || list(p.get("objectivos")).isEmpty() ? null : list(p.get("objectivos")).get(0));
        List<Object> alts = new ArrayList<>();
        int i = 0;
        for (Map<String, Object> al : rows(r.l("planAlternatives"))) {
            Map<String, Object> ag = map(al.get("alternativeGlobalParameters"));
            alts.add(m("idAlternativasPlanoTreino", empty(al.get("idAlternativasPlanoTreino")) ? ++i : num(al.get("idAlternativasPlanoTreino")), "descricaoAlternativa", al.get("descricaoAlternativa"),
                    "ordem", num(al.get("ordem")), "objetives", numbers(ag.get("objetives")), "globalParameters", numbers(ag.get("globalParameters"))));
        }
        if (alts.isEmpty()) return fail(k, "Plano de treino", "O plano não tem nenhum tipo de plano.");
        p.put("alternatives", alts);
        p.put("phases", new ArrayList<>(r.l("planPhases")));
        // new elements come with negative temporary ids: they get stored ones, and the equivalents' pais follow them
        List<Object> els = new ArrayList<>();
        Map<String, Object> ids = new LinkedHashMap<>();
        long max = 0;
        for (Map<String, Object> el : rows(r.l("planElements"))) max = Math.max(max, num(el.get("elementId")));
        for (Map<String, Object> el : rows(r.l("planElements"))) {
            Map<String, Object> c = copy(el);
            if (num(c.get("elementId")) <= 0) {
                ids.put(str(c.get("elementId")), ++max);
                c.put("elementId", max);
            }
            if (eq(c.get("descricaoFase"), "")) c.put("descricaoFase", null);
            els.add(c);
        }
        for (Map<String, Object> c : rows(els))
            if (c.get("pais") != null) {
                List<Object> pais = new ArrayList<>();
                for (Object o : list(c.get("pais"))) pais.add(ids.containsKey(str(o)) ? ids.get(str(o)) : o);
                c.put("pais", pais);
            }
        p.put("elements", els);
        p.remove("rows");
        if (!update) db.add("plans", "id_planoTreino", p);
        return ok(k, "title", "Plano de treino", "message", standard ? "O plano pré-definido foi guardado." : update ? "O plano foi atualizado." : "O plano foi criado.",
                "idPlanoTreino", p.get("id_planoTreino"));
    }

    static List<Object> numbers(Object l) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(l)) out.add(num(o));
        return out;
    }
}
