package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: physical evaluations (apiPhysicalEvaluation.php), goals (apiGoals.php), the anamnesis (apiAnamnese.php),
 * questionnaires (apiInquiries.php), body images (aws sample.php, apiUsers.php addClientImagesOfBody) and the last
 * evaluation summary (apiUsers.php getLastPhysicConditionEvaluation); the pages: comparison and goal charts, the
 * questionnaire form (closeInquiryForm).
 */
final class Health extends Area {
    /** Test kinds: the suffix of the app's keys (idRespostasTestesCardio …), the exam list and the answer list. */
    static final String[] KINDS = {"Cardio", "Carga", "Flexibilidade"};
    static final String[] EXAMS = {"getCardioExams", "getWeightExams", "getStretchExams"};
    static final String[] ANSWERS = {"cardioAnswers", "weightAnswers", "stretchAnswers"};
    static final String[] RISK = {"resposta1_qy", "resposta2_qy", "resposta3_qy", "resposta4_qy", "resposta5_qy", "resposta6_qy", "resposta7_qy",
            "resposta1_fr", "resposta2_fr", "resposta3_fr", "resposta4_fr", "resposta5_fr", "resposta6_fr", "resposta7_fr", "resposta8_fr",
            "resposta_dc", "resposta_ssdc"};

    Health(StubServer s) {
        super(s);
        String f = "apiPhysicalEvaluation.php";
        on(f, "getPhysicalEvaluationsEmployeesApp", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> e : evaluations(r.s("numSocio"))) {
                Map<String, Object> row = pick(e, "idAvaliacaoFisica", "dataRegisto", "fk_numFuncionario", "fk_idTiposAvaliacaoFisica",
                        "observacoes", "recomendacoes", "notas", "proximaAvaliacao");
                row.put("nickname", nickname(e.get("fk_numFuncionario")));
                row.put("descricao", db.one("physTypes", "idTiposAvaliacaoFisica", e.get("fk_idTiposAvaliacaoFisica")).get("descricao"));
                l.add(row);
            }
            return ok("successGetPhysicalEvaluationsTypesAndDatesMobile", "getPhysicalEvaluationsDatesOfClient", l,
                    "getPhysicalEvaluationsTypes", pickAll(db.t("physGroups"), "idGrupoAvaliacaoFisica", "descricao", "chartIndex"));
        });
        on(f, "deletePhysicalEvaluation", r -> {
            Map<String, Object> e = evaluation(r.s("idAvaliacaoFisica"), r.s("numSocio"));
            if (e == null) return fail("successDeletePhysicalEvaluation", "Apagar avaliação", "Esta avaliação já não existe.");
            db.t("physEvaluations").remove(e);
            db.t("physAnswers").removeIf(a -> eq(a.get("fk_idAvaliacaoFisica"), e.get("idAvaliacaoFisica")));
            db.t("physTestAnswers").removeIf(a -> eq(a.get("fk_idAvaliacaoFisica"), e.get("idAvaliacaoFisica")));
            return ok("successDeletePhysicalEvaluation");
        });
        on(f, "getPhysicalEvaluationToCreateMobile", r -> form(r, null, "successGetPhysicalEvaluationToCreateMobile"));
        on(f, "getPhysicalEvaluationToUpdateMobile", r -> {
            Map<String, Object> e = evaluation(r.s("fk_idAvaliacaoFisica"), r.s("numSocio"));
            return e == null ? m("successGetPhysicalEvaluationToUpdateMobile", 0, "errorMessage", "Esta avaliação já não existe.")
                    : form(r, e, "successGetPhysicalEvaluationToUpdateMobile");
        });
        on(f, "createPhysicalEvaluation", this::saveEvaluation);
        on(f, "updatePhysicalEvaluation", this::saveEvaluation);

        on("apiGoals.php", "getClientPhysicalEvaluationGoalsMobile", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : db.where("goals", "fk_numSocio", r.s("numSocio"))) {
                Map<String, Object> row = pick(g, "idMetas", "nomeMeta", "valorMeta", "abreviatura", "abreviaturaMeta");
                List<String[]> h = history(r.s("numSocio"), g.get("fk_idVariaveisAvaliacaoFisica"), null, null);
                row.put("valorAtualCliente", h.isEmpty() ? "-" : h.get(h.size() - 1)[1]);
                l.add(row);
            }
            return ok("successGetClientPhysicalEvaluationGoalsMobile", "getClientGoalsMobile", l);
        });

        on("apiUsers.php", "getLastPhysicConditionEvaluation", r -> {
            List<Object> l = new ArrayList<>();
            List<Map<String, Object>> all = evaluations(r.s("numSocio"));
            if (!all.isEmpty()) l.add(m("data_registo", all.get(0).get("dataRegisto"),
                    "outras_atividades_recomendadas", all.get(0).get("recomendacoes"), "notas", all.get(0).get("notas")));
            return m("getLastPhysicConditionEvaluation", l);
        });

        // body images: each image is sent alone (raw JPEG body), then the record with both paths
        srv.routes.put("sample.php", r -> {
            byte[] img = r.files.get("body");
            if (img == null || img.length == 0 || db.one("clients", "numSocio", r.s("numSocio")) == null) return m("success", 0);
            String path = r.s("numSocio") + "/" + r.s("tipo") + "_" + db.next("bodyImageFiles", "id");
            db.add("bodyImageFiles", "id", m("path", path, "size", img.length));
            return m("success", 1, "path", path);
        });
        on("apiUsers.php", "addClientImagesOfBody", r -> {
            if (db.one("bodyImageFiles", "path", r.s("path_imagemFrontal")) == null || db.one("bodyImageFiles", "path", r.s("path_imagemPerfil")) == null)
                return fail("successAddClientImagesOfBody", "Imagens corporais", "As imagens não foram recebidas.");
            db.t("bodyImages").add(m("fk_numSocio", r.n("numSocio"), "data_registo", now(), "path_imagemFrontal", r.s("path_imagemFrontal"),
                    "path_imagemPerfil", r.s("path_imagemPerfil"), "observacoes", r.s("observacoes"), "numFuncionario", r.emp()));
            return ok("successAddClientImagesOfBody");
        });

        f = "apiInquiries.php";
        on(f, "getEvaluationInquiries", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> q : db.where("inquiries", "fk_numSocio", r.s("numSocio"))) {
                if (!eq(q.get("fk_idTipoQuestionario"), r.s("fk_idTipoQuestionario"))) continue;
                Map<String, Object> row = pick(q, "idQuestionarios", "dataRegisto", "fk_numFuncionario");
                row.put("nickname", nickname(q.get("fk_numFuncionario")));
                row.put("descricao", db.one("inquiryTypes", "idTipoQuestionario", q.get("fk_idTipoQuestionario")).get("descricao"));
                l.add(row);
            }
            sort(l, "dataRegisto", false);
            return ok("successGetEvaluationInquiries", "getEvaluationInquiries", l);
        });
        on(f, "deleteClientInquiry", r -> {
            Map<String, Object> q = db.one("inquiries", "idQuestionarios", r.s("idQuestionarios"));
            if (q == null || !eq(q.get("fk_numSocio"), r.s("numSocio"))) return fail("successDeleteClientInquiry", "Apagar questionário", "Este questionário já não existe.");
            db.t("inquiries").remove(q);
            return ok("successDeleteClientInquiry");
        });
        srv.pages.put("closeInquiryForm/", this::inquiryForm);
        srv.pages.put("closeInquiryForm/save", this::saveInquiry);

        f = "apiAnamnese.php";
        on(f, "getAnamneseAnswersClient", r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("fk_numSocio"));
            if (c == null) return m("successGetAnamneseAnswersClient", 0);
            Map<String, Object> form = db.one("anamneseForms", "fk_numSocio", r.s("fk_numSocio"));
            List<Object> l = new ArrayList<>();
            long sex = eq(c.get("sexo"), "M") ? 1 : 2;
            for (Map<String, Object> q : db.t("anamneseQuestions"))
                for (Map<String, Object> o : rows(q.get("options"))) {
                    if (num(o.get("sexo")) != 0 && num(o.get("sexo")) != sex) continue;
                    Map<String, Object> a = form == null ? null : db.one("anamneseAnswers", "key", form.get("idAnamneseQuestionarioClientes") + "/" + o.get("idAnamneseRespostas"));
                    Map<String, Object> row = pick(q, "idAnamnesePerguntas", "fk_idTipoAnamnese", "pergunta");
                    row.putAll(pick(o, "idAnamneseRespostas", "fk_idTipoPergunta", "sexo", "placeHolder"));
                    row.put("resposta", a == null ? "" : a.get("resposta"));
                    l.add(row);
                }
            return ok("successGetAnamneseAnswersClient", "sexo", c.get("sexo"), "dataDeNascimento", c.get("dataDeNascimento"),
                    "idAnamneseQuestionarioClientes", form == null ? 0 : form.get("idAnamneseQuestionarioClientes"),
                    "getAnamneseTypes", pickAll(db.t("anamneseTypes"), "idTipoAnamnese", "descricao"), "getAllAnswers", l);
        });
        on(f, "getRiskStratificationData", r -> {
            Map<String, Object> risk = db.one("riskStratification", "fk_numSocio", r.s("fk_numSocio"));
            return ok("successGetRiskStratificationData", "getRiskStratificationData", risk == null ? new ArrayList<>() : risk);
        });
        on(f, "createAnamneseInquiry", this::saveAnamnese);
        on(f, "updateAnamneseInquiry", this::saveAnamnese);

        for (Map<String, Object> g : db.t("physGroups"))
            if (!empty(g.get("chartIndex"))) srv.pages.put(str(g.get("chartIndex")) + "Mobile.php", this::comparison);
        srv.pages.put("charts/lineChart/indexGoalRealValueMobile.php", this::goalChart);
    }

    String nickname(Object numFuncionario) {
        Map<String, Object> e = db.one("employees", "numFuncionario", numFuncionario);
        return e == null ? "" : str(e.get("nickname"));
    }

    /** The client's evaluations, newest first. */
    List<Map<String, Object>> evaluations(Object numSocio) {
        List<Map<String, Object>> l = db.where("physEvaluations", "fk_numSocio", numSocio);
        sort(l, "dataRegisto", false);
        return l;
    }

    Map<String, Object> evaluation(Object id, Object numSocio) {
        Map<String, Object> e = db.one("physEvaluations", "idAvaliacaoFisica", id);
        return e != null && eq(e.get("fk_numSocio"), numSocio) ? e : null;
    }

    Map<String, Object> answer(String table, Object idAvaliacaoFisica, String key, Object id) {
        if (idAvaliacaoFisica == null) return null;
        for (Map<String, Object> a : db.where(table, "fk_idAvaliacaoFisica", idAvaliacaoFisica)) if (eq(a.get(key), id)) return a;
        return null;
    }

    /** The evaluation form: types, groups, variables and tests, with the answers of e (null: a new evaluation). */
    Object form(Req r, Map<String, Object> e, String flag) {
        if (db.one("clients", "numSocio", r.s("numSocio")) == null) return m(flag, 0, "errorMessage", "Sócio inexistente.");
        Object id = e == null ? null : e.get("idAvaliacaoFisica");
        List<Object> vars = new ArrayList<>();
        Map<String, Object> res = ok(flag, "datesPermission", db.cfg().get("physDatesPermission"),
                "getAllPhysicalEvaluationTypes", pickAll(db.t("physTypes"), "idTiposAvaliacaoFisica", "descricao"),
                "getPhysicalEvaluationsTypes", pickAll(db.t("physGroups"), "fk_idTiposAvaliacaoFisica", "idGrupoAvaliacaoFisica", "descricao"),
                "getAllPhysicalEvaluationsActiveVariables", vars);
        for (int k = 0; k < KINDS.length; k++) res.put(EXAMS[k], new ArrayList<>());
        for (Map<String, Object> v : db.t("physVariables")) {
            Map<String, Object> row = pick(v, "idVariaveisAvaliacaoFisica", "fk_idTipoPergunta", "fk_idGrupoAvaliacaoFisica", "required",
                    "descricao", "abreviaturaUnidade", "tipoResposta", "regex");
            row.put("fk_idTiposAvaliacaoFisica", db.one("physGroups", "idGrupoAvaliacaoFisica", v.get("fk_idGrupoAvaliacaoFisica")).get("fk_idTiposAvaliacaoFisica"));
            String none = eq(v.get("tipoResposta"), "STRING") ? "-" : "0";
            int k = java.util.Arrays.asList(KINDS).indexOf(str(v.get("tests")));
            if (k < 0) {
                Map<String, Object> a = answer("physAnswers", id, "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica"));
                row.put("idRespostasAvaliacaoFisica", a == null ? 0 : a.get("idRespostasAvaliacaoFisica"));
                row.put("resposta", a == null ? none : a.get("resposta"));
                row.putAll(pick(v, "formula", "tag", "casasDecimais"));
                vars.add(row);
                continue;
            }
            for (Map<String, Object> t : db.where("physTests", "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica"))) {
                Map<String, Object> test = copy(row);
                Map<String, Object> a = answer("physTestAnswers", id, "fk_idVariaveisTestes", t.get("idVariaveisTestes"));
                test.put("idRespostasTestes" + KINDS[k], a == null ? 0 : a.get("idRespostasTestes"));
                test.put("idVariaveisTestes" + KINDS[k], t.get("idVariaveisTestes"));
                test.put("resposta", a == null ? none : a.get("resposta"));
                test.put("descricaoVariavel", t.get("descricaoVariavel"));
                list(res.get(EXAMS[k])).add(test);
            }
        }
        return res;
    }

    Object saveEvaluation(Req r) {
        boolean update = r.method.startsWith("update");
        String flag = update ? "successUpdatePhysicalEvaluation" : "successCreatePhysicalEvaluation";
        if (db.one("clients", "numSocio", r.s("fk_numSocio")) == null) return fail(flag, "Avaliação física", "Sócio inexistente.");
        if (db.one("physTypes", "idTiposAvaliacaoFisica", r.s("fk_idTiposAvaliacaoFisica")) == null) return m(flag, 3);
        Map<String, Object> e = update ? evaluation(r.s("idAvaliacaoFisica"), r.s("fk_numSocio"))
                : db.add("physEvaluations", "idAvaliacaoFisica", m("fk_numSocio", r.n("fk_numSocio"), "dataRegisto", now()));
        if (e == null) return fail(flag, "Avaliação física", "Esta avaliação já não existe.");
        if (!empty(r.s("dataRegisto"))) e.put("dataRegisto", r.s("dataRegisto"));
        String next = r.s("próximaAvaliacao");
        e.put("proximaAvaliacao", empty(next) || next.startsWith("0000") ? null : next);
        e.put("fk_numFuncionario", r.n("fk_numFuncionario"));
        e.put("fk_idTiposAvaliacaoFisica", r.n("fk_idTiposAvaliacaoFisica"));
        for (String k : new String[]{"notas", "observacoes", "recomendacoes"}) e.put(k, r.s(k));
        Object id = e.get("idAvaliacaoFisica");
        for (Map<String, Object> a : rows(r.o("answers"))) setAnswer("physAnswers", "idRespostasAvaliacaoFisica", id, "fk_idVariaveisAvaliacaoFisica", a.get("fk_idVariaveisAvaliacaoFisica"), a.get("resposta"));
        for (int k = 0; k < KINDS.length; k++)
            for (Map<String, Object> a : rows(r.o(ANSWERS[k]))) setAnswer("physTestAnswers", "idRespostasTestes", id, "fk_idVariaveisTestes", a.get("fk_idVariaveisTestes" + KINDS[k]), a.get("resposta"));
        return ok(flag);
    }

    void setAnswer(String table, String idKey, Object idAvaliacaoFisica, String key, Object var, Object resposta) {
        Map<String, Object> a = answer(table, idAvaliacaoFisica, key, var);
        if (a == null) a = db.add(table, idKey, m("fk_idAvaliacaoFisica", idAvaliacaoFisica, key, var));
        a.put("resposta", str(resposta));
    }

    /** (dataRegisto, answer) of the client's answers to a variable, oldest first, between two days (null: no bound). */
    List<String[]> history(Object numSocio, Object variable, String from, String to) {
        List<String[]> l = new ArrayList<>();
        List<Map<String, Object>> all = rev(evaluations(numSocio));
        for (Map<String, Object> e : all) {
            String day = str(e.get("dataRegisto")).substring(0, 10);
            Map<String, Object> a = answer("physAnswers", e.get("idAvaliacaoFisica"), "fk_idVariaveisAvaliacaoFisica", variable);
            if (a != null && (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0))
                l.add(new String[]{str(e.get("dataRegisto")), str(a.get("resposta"))});
        }
        return l;
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(Object o) {
        return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Comparison of two evaluations in one group: a row per variable (or test) with both answers. */
    Object comparison(Req r) {
        Map<String, Object> g = db.one("physGroups", "idGrupoAvaliacaoFisica", r.q.get("fk_idGrupoAvaliacaoFisica"));
        Map<String, Object> e1 = evaluation(r.q.get("idAvaliacaoFisica1"), r.q.get("numSocio")), e2 = evaluation(r.q.get("idAvaliacaoFisica2"), r.q.get("numSocio"));
        if (g == null || e1 == null || e2 == null) return page("Comparação", "<p>Sem dados para comparar.</p>");
        StringBuilder b = new StringBuilder("<h3>" + esc(g.get("descricao")) + "</h3><table><tr><th></th><th>" + esc(e1.get("dataRegisto"))
                + "</th><th>" + esc(e2.get("dataRegisto")) + "</th></tr>");
        for (Map<String, Object> v : db.where("physVariables", "fk_idGrupoAvaliacaoFisica", g.get("idGrupoAvaliacaoFisica"))) {
            List<Object[]> lines = new ArrayList<>();
            if (v.get("tests") == null) lines.add(new Object[]{v.get("descricao"), "physAnswers", "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica")});
            else for (Map<String, Object> t : db.where("physTests", "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica")))
                lines.add(new Object[]{v.get("descricao") + " (" + t.get("descricaoVariavel") + ")", "physTestAnswers", "fk_idVariaveisTestes", t.get("idVariaveisTestes")});
            for (Object[] x : lines) {
                Map<String, Object> a1 = answer((String) x[1], e1.get("idAvaliacaoFisica"), (String) x[2], x[3]), a2 = answer((String) x[1], e2.get("idAvaliacaoFisica"), (String) x[2], x[3]);
                b.append("<tr><td>").append(esc(x[0])).append("</td><td>").append(a1 == null ? "-" : esc(a1.get("resposta")))
                        .append("</td><td>").append(a2 == null ? "-" : esc(a2.get("resposta"))).append(' ').append(esc(v.get("abreviaturaUnidade"))).append("</td></tr>");
            }
        }
        return page("Comparação", b.append("</table>").toString());
    }

    /** A goal: its value and the client's answers to its variable between dataInicio and dataLimite. */
    Object goalChart(Req r) {
        Map<String, Object> g = db.one("goals", "idMetas", r.q.get("fk_idMetas"));
        if (g == null || !eq(g.get("fk_numSocio"), r.q.get("fk_numSocio"))) return page("Meta", "<p>Meta inexistente.</p>");
        StringBuilder b = new StringBuilder("<h3>" + esc(g.get("nomeMeta")) + ": " + esc(g.get("valorMeta")) + " " + esc(g.get("abreviaturaMeta")) + "</h3><table>");
        for (String[] h : history(g.get("fk_numSocio"), g.get("fk_idVariaveisAvaliacaoFisica"), r.q.get("dataInicio"), r.q.get("dataLimite")))
            b.append("<tr><td>").append(esc(h[0])).append("</td><td>").append(esc(h[1])).append("</td></tr>");
        return page("Meta", b.append("</table>").toString());
    }

    /** The questionnaire form of a type, filled with the answers of idQuestionarios when it is given. */
    Object inquiryForm(Req r) {
        Map<String, Object> type = db.one("inquiryTypes", "idTipoQuestionario", r.q.get("idTipoQuestionario"));
        if (type == null || !srv.tokens.containsKey(str(r.q.get("token")))) return page("Questionário", "<script>console.log('0##Questionário indisponível.');</script>");
        Map<String, Object> old = r.q.get("idQuestionarios") == null ? null : db.one("inquiries", "idQuestionarios", r.q.get("idQuestionarios"));
        StringBuilder b = new StringBuilder("<h3>" + esc(type.get("descricao")) + "</h3><form method=\"post\" action=\"save\">");
        for (String k : new String[]{"numSocio", "numFuncionario", "idTipoQuestionario", "token", "updateInquiry", "idQuestionarios", "lang"})
            if (r.q.get(k) != null) b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.q.get(k))).append("\">");
        for (Map<String, Object> p : rows(type.get("perguntas"))) {
            Object v = old == null ? "" : map(old.get("respostas")).get(str(p.get("idPerguntas")));
            b.append("<p><label>").append(esc(p.get("pergunta"))).append("<input name=\"p").append(str(p.get("idPerguntas")))
                    .append("\" value=\"").append(esc(v)).append("\"></label></p>");
        }
        return page("Questionário", b.append("<button type=\"submit\">Guardar</button></form>").toString());
    }

    /** The form's submit: saves (a new one unless updateInquiry=1 with idQuestionarios) and tells the app to close. */
    Object saveInquiry(Req r) {
        Long emp = srv.tokens.get(str(r.q.get("token")));
        Map<String, Object> type = db.one("inquiryTypes", "idTipoQuestionario", r.q.get("idTipoQuestionario"));
        if (emp == null || type == null || db.one("clients", "numSocio", r.q.get("numSocio")) == null)
            return page("Questionário", "<script>console.log('0##Não foi possível guardar o questionário.');</script>");
        Map<String, Object> answers = new LinkedHashMap<>();
        for (Map<String, Object> p : rows(type.get("perguntas"))) answers.put(str(p.get("idPerguntas")), r.q.getOrDefault("p" + str(p.get("idPerguntas")), ""));
        Map<String, Object> q = "1".equals(r.q.get("updateInquiry")) ? db.one("inquiries", "idQuestionarios", r.q.get("idQuestionarios")) : null;
        if (q == null) q = db.add("inquiries", "idQuestionarios", m("fk_idTipoQuestionario", num(r.q.get("idTipoQuestionario")), "fk_numSocio", num(r.q.get("numSocio")),
                "fk_numFuncionario", num(r.q.get("numFuncionario")), "dataRegisto", now()));
        q.put("respostas", answers);
        return page("Questionário", "<script>console.log('1##Questionário guardado.');</script>");
    }

    Object saveAnamnese(Req r) {
        boolean update = r.method.startsWith("update");
        String flag = update ? "successUpdateAnamneseInquiry" : "successCreateAnamneseInquiry";
        Map<String, Object> form = db.one("anamneseForms", "fk_numSocio", r.s("fk_numSocio"));
        if (db.one("clients", "numSocio", r.s("fk_numSocio")) == null || update != (form != null)
                || (update && !eq(form.get("idAnamneseQuestionarioClientes"), r.s("idAnamneseQuestionarioClientes")))) return m(flag, 0);
        if (form == null) form = db.add("anamneseForms", "idAnamneseQuestionarioClientes", m("fk_numSocio", r.n("fk_numSocio")));
        form.put("numFuncionario", r.emp());
        form.put("data", now());
        for (Map<String, Object> a : rows(r.o("anamneseData"))) {
            String key = form.get("idAnamneseQuestionarioClientes") + "/" + str(a.get("idAnamneseRespostas"));
            Map<String, Object> row = db.one("anamneseAnswers", "key", key);
            if (row == null) db.t("anamneseAnswers").add(row = m("key", key));
            row.put("resposta", str(a.get("resposta")));
        }
        Map<String, Object> risk = m("fk_numSocio", r.n("fk_numSocio"), "fatorRisco", num(r.mp("riskData").get("fatorRisco")));
        for (String k : RISK) risk.put(k, str(r.mp("riskData").get(k)));
        db.t("riskStratification").removeIf(x -> eq(x.get("fk_numSocio"), r.s("fk_numSocio")));
        db.t("riskStratification").add(risk);
        return ok(flag);
    }
}
