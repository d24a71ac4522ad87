package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Stub server: apiUsers.php (login, tokens, accounts, own profile, clients, usage log, crash reports) and apiInquiriesOVG.php. */
final class Users extends Area {
    Users(StubServer s) {
        super(s);
        String f = "apiUsers.php";
        on(f, "loginUserEmployee", this::login);
        on(f, "generateTokenByEmployee", r -> {
            Map<String, Object> e = account(r);
            return e == null || srv.refuseRegeneration ? fail("successGenerateTokenByEmployee", "Sessão", "Credenciais inválidas.")
                    : ok("successGenerateTokenByEmployee", "token", srv.newToken(num(e.get("numFuncionario"))));
        });
        on(f, "getAllGymsOfEmployees", r -> {
            List<Object> l = new ArrayList<>();
            for (Object id : list(emp(r.emp()).get("gyms"))) l.add(pick(db.one("gyms", "idGinasio", id), "idGinasio", "descricao"));
            return m("getAllGymsOfEmployees", l);
        });
        on(f, "createEmployeeAccount", this::register);
        on(f, "generateTokenToRecoverPassword", r -> {
            String k = "successGenerateTokenToRecoverPassword";
            Map<String, Object> e = empty(r.s("numFuncionario")) ? null : db.one("employees", "numFuncionario", r.s("numFuncionario"));
            if (e == null) return m(k, 2, "title", "Recuperar password", "message", "Não existe nenhum funcionário com esse número.");
            if (empty(e.get("username"))) return m(k, 3, "title", "Recuperar password", "message", "Este funcionário ainda não tem conta registada.");
            if (empty(e.get("email"))) return m(k, 4, "title", "Recuperar password", "message", "Não há e-mail associado a este funcionário. Contacte a receção.");
            String mail = str(e.get("email"));
            int at = mail.indexOf('@');
            return ok(k, "generateTokenToRecoverPassword", List.of(m("encEmail", mail.charAt(0) + new String(new char[Math.max(at - 2, 0)]).replace('\0', '*') + mail.substring(Math.max(at, 1) - 1),
                    "username", e.get("username"))));
        });
        on(f, "generateTokenToRecoverPasswordWithEmail", r -> {
            Map<String, Object> e = db.one("employees", "numFuncionario", r.s("numFuncionario"));
            if (e == null || !eq(e.get("username"), r.s("username")) || !str(e.get("email")).equalsIgnoreCase(r.s("email", "").trim()))
                return fail("successGenerateTokenToRecoverPasswordWithEmail", "Recuperar password", "O e-mail indicado não corresponde ao registado.");
            db.t("recoveries").add(m("numFuncionario", e.get("numFuncionario"), "email", e.get("email"), "token", srv.newToken(-1), "data", now()));
            return ok("successGenerateTokenToRecoverPasswordWithEmail", "title", "Recuperar password",
                    "message", "Foi enviado um e-mail para " + e.get("email") + " com as instruções para definir uma nova password.");
        });
        on(f, "updateEmployeeMobile", r -> {
            Map<String, Object> e = emp(r.emp());
            String u = r.s("username");
            if (u != null) {
                Map<String, Object> o = db.one("employees", "username", u);
                if (u.trim().isEmpty() || (o != null && o != e)) return m("successUpdateEmployeeMobile", 0, "errorMessage", "Esse nome de utilizador já está a ser usado.");
            }
            for (String k : new String[]{"email", "numeroTelemovel", "dataDeNascimento", "nome", "nickname", "username", "password"})
                if (r.o(k) != null) e.put(k, r.s(k));
            return ok("successUpdateEmployeeMobile");
        });
        srv.routes.put("sample_update_user_mobile_photo.php", r -> {
            if (r.files.isEmpty()) return m("success", 0, "errorMessage", "Sem imagem.");
            emp(r.emp()).put("photoBytes", r.files.values().iterator().next().length);
            return m("success", 1);
        });
        Handler newUser = r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("num"));
            boolean isNew = c == null;
            if (empty(r.s("num")) || empty(r.s("nome")) || num(r.s("num")) <= 0) return m("success", 4);
            if (isNew != r.method.equals("sample_upload_mobile.php")) return m("success", isNew ? 0 : 3); // update of none, or a number in use
            if (isNew) { c = m("numSocio", num(r.s("num")), "idStatusClientes", 1, "idTipoSocio", 1, "protegido", 0, "hasApp", 0, "managers", new ArrayList<>()); db.t("clients").add(c); }
            c.put("nome", r.s("nome")); c.put("email", r.s("email")); c.put("dataInscricao", r.s("data_inscricao"));
            c.put("dataDeNascimento", r.s("data_nascimento")); c.put("sexo", r.s("sexo"));
            Object n = c.get("numSocio");
            if (!r.files.isEmpty()) { db.t("clientPhotos").removeIf(p -> eq(p.get("fk_numSocio"), n)); db.t("clientPhotos").add(m("fk_numSocio", n, "image", java.util.Base64.getEncoder().encodeToString(r.files.values().iterator().next()))); }
            return m("success", isNew ? (r.files.isEmpty() ? 2 : 1) : (r.files.isEmpty() ? 6 : 5)); // the app: 1, 2 registered, 5, 6 updated
        };
        srv.routes.put("sample_upload_mobile.php", newUser);
        srv.routes.put("sample_update_user_mobile.php", newUser);
        on(f, "addUserOperation", r -> {
            db.t("userOperations").add(m("numFuncionario", r.s("numFuncionario"), "fk_idOperacoesUtilizador", r.n("fk_idOperacoesUtilizador"),
                    "typeOS", r.n("typeOS"), "versionOS", r.s("versionOS"), "data", now()));
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> q : db.t("ovgSurveys")) {
                boolean done = false;
                for (Map<String, Object> a : db.t("ovgAnswers"))
                    done |= eq(a.get("idQuestionariosOVG"), q.get("idQuestionariosOVG")) && eq(a.get("numFuncionario"), r.s("numFuncionario"));
                if (!done) l.add(pick(q, "idQuestionariosOVG", "fk_idAberturaQuestionarioOVG"));
            }
            return ok("successAddUserOperation", "userInquiries", l);
        });
        on(f, "sendCrashingErrorToJira", r -> {
            db.t("crashReports").add(m("title", r.s("title"), "message", r.s("message"), "labels", r.l("labels"), "data", now()));
            return m("success", 1);
        });
        on(f, "getAllEmployeesOfGym", r -> m("successGetAllEmployeesOfGym", 1, "getAllEmployeesOfGym", staff(r)));
        on(f, "getAllEmployeesDataByGym", r -> m("successGetAllEmployeesDataByGym", 1, "getAllEmployeesDataByGym", staff(r)));
        on(f, "getCustomersByPage", this::customers);
        on(f, "getAutoCompleteUserData", this::autocomplete);
        on(f, "updateClientsResponsables", r -> {
            long area = r.n("fk_idAreaResponsavel");
            for (Object n : r.l("socios")) {
                Map<String, Object> c = client(n);
                if (c == null) continue;
                List<Map<String, Object>> ms = rows(c.get("managers"));
                ms.removeIf(x -> num(x.get("fk_idAreaResponsavel")) == area);
                ms.add(m("fk_idAreaResponsavel", area, "fk_numFuncionario", r.n("numFuncionarioResponsavel")));
            }
            return ok("successUpdateClientsResponsables", "title", "Responsáveis", "message", "Responsável atualizado.");
        });
        on(f, "getAllClientImagesOfBody", r -> ok("successGetAllClientImagesOfBody", "getAllClientImagesOfBody",
                pickAll(db.where("bodyImages", "fk_numSocio", r.s("numSocio")), "data_registo", "path_imagemFrontal", "path_imagemPerfil", "observacoes")));

        f = "apiInquiriesOVG.php";
        on(f, "getOVGInquiryById", r -> {
            Map<String, Object> q = db.one("ovgSurveys", "idQuestionariosOVG", r.s("idQuestionariosOVG"));
            return q == null ? m("successGetOVGInquiryById", 0) : ok("successGetOVGInquiryById", "info", m("titulo", q.get("titulo")), "perguntas", q.get("perguntas"));
        });
        on(f, "saveOVGInquiry", r -> {
            if (db.one("ovgSurveys", "idQuestionariosOVG", r.s("idQuestionariosOVG")) == null) return m("successSaveOVGInquiry", 0, "message", "Questionário inexistente.");
            db.t("ovgAnswers").add(m("idQuestionariosOVG", r.n("idQuestionariosOVG"), "numFuncionario", r.emp, "respostas", r.l("respostas"), "data", now()));
            return ok("successSaveOVGInquiry");
        });
    }

    Map<String, Object> emp(Object n) { return db.one("employees", "numFuncionario", n); }

    Map<String, Object> client(Object n) { return db.one("clients", "numSocio", n); }

    Map<String, Object> account(Req r) {
        Map<String, Object> e = db.one("employees", "username", r.s("username"));
        return e != null && !empty(r.s("username")) && eq(e.get("password"), r.s("password")) ? e : null;
    }

    Map<String, Object> moved(Req r, String flag) {
        String p = str(db.cfg().get("packageName"));
        return empty(p) || p.equals(r.s("appNameID")) ? null
                : m(flag, 0, "title", "Aviso", "message", "A aplicação mudou de endereço. Instale a nova versão na loja.", "newPackageName", p);
    }

    Object login(Req r) {
        Map<String, Object> moved = moved(r, "successLoginUserEmployee");
        if (moved != null) return moved;
        Map<String, Object> e = account(r);
        if (e == null) return m("successLoginUserEmployee", 0);
        Map<String, Object> c = db.cfg(), role = db.one("roles", "cod_cargo", e.get("cod_cargo"));
        Map<String, Object> row = pick(e, "numFuncionario", "nickname", "cod_cargo", "email", "numeroTelemovel", "nome", "gcm_reg_id");
        row.put("descricao", role.get("descricao"));
        row.put("dataDeNascimentoCompleta", empty(e.get("dataDeNascimento")) ? "" : fmt("dd-MM-yyyy", date(str(e.get("dataDeNascimento")))));
        List<Object> tipos = new ArrayList<>(), status = new ArrayList<>();
        for (Map<String, Object> t : db.t("clientTypes")) tipos.add(m("idTipoSocio", t.get("idTipoSocio"), "descricao", t.get("descricao"), "activeFilter", 1));
        for (Map<String, Object> t : db.t("clientStatus")) status.add(m("idStatusClientes", t.get("idStatusClientes"), "descricao", t.get("descricao"), "activeFilter", 1));
        return ok("successLoginUserEmployee", "token", srv.newToken(num(e.get("numFuncionario"))), "tiposSocio", tipos, "statusSocio", status,
                "versaoMinima", c.get("versaoMinima"), "languageProduction", c.get("languageProduction"),
                "canUpdateClubPreDefinedPlans", c.get("canUpdateClubPreDefinedPlans"), "loginUserEmployee", List.of(row), "getModulesOfGym", c.get("modules"));
    }

    Object register(Req r) {
        String k = "successCreateEmployeeAccount";
        Map<String, Object> moved = moved(r, k);
        if (moved != null) return moved;
        Map<String, Object> e = empty(r.s("codRegisto")) ? null : db.one("employees", "codRegisto", r.s("codRegisto").trim());
        if (e == null) return fail(k, "Registo", "Código de registo inválido.");
        if (!empty(e.get("username"))) return fail(k, "Registo", "Este funcionário já tem uma conta registada.");
        if (empty(r.s("username")) || empty(r.s("password"))) return fail(k, "Registo", "Indique o nome de utilizador e a password.");
        if (db.one("employees", "username", r.s("username")) != null) return fail(k, "Registo", "Esse nome de utilizador já existe.");
        e.put("username", r.s("username"));
        e.put("password", r.s("password"));
        return ok(k, "title", "Registo", "message", "Conta criada com sucesso.");
    }

    List<Object> staff(Req r) {
        Object gym = r.o("fk_idGinasio");
        if (empty(gym) && r.o("gymName") != null) { Map<String, Object> g = db.one("gyms", "descricao", r.s("gymName")); gym = g == null ? null : g.get("idGinasio"); }
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> e : db.t("employees")) if (empty(gym) || in(list(e.get("gyms")), gym)) l.add(pick(e, "numFuncionario", "nickname"));
        return l;
    }

    /** The client as a list row (the keys getCustomersByPage rows carry). */
    Map<String, Object> clientRow(Map<String, Object> c) {
        Map<String, Object> row = pick(c, "protegido", "numSocio", "nome", "email", "dataDeNascimento", "sexo", "dataUltimaEntrada", "ratio", "codRegisto",
                "idStatusClientes", "hasApp", "numeroTelemovel", "fk_idGinasio", "idTipoSocio");
        row.put("dataIncricao", c.get("dataInscricao"));
        if (eq(c.get("protegido"), 1)) row.put("nome", "Protegido"); // the app blocks the options of a row named so
        Object last = c.get("dataUltimaEntrada");
        row.put("countDays", empty(last) ? "0" : String.valueOf((System.currentTimeMillis() - date(str(last)).getTime()) / 86400000L));
        Map<String, Object> st = db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes"));
        row.put("statusCliente", st.get("descricao"));
        row.put("statusColor", st.get("cor"));
        row.put("tipoSocio", db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio")).get("descricao"));
        Map<String, Object> plan = null;
        for (Map<String, Object> p : db.where("plans", "fk_numSocio", c.get("numSocio"))) if (!eq(p.get("archived"), 1)) plan = p;
        row.put("id_planoTreino", plan == null ? "0" : str(plan.get("id_planoTreino")));
        row.put("numEsquema", plan == null ? "0" : str(plan.get("numEsquema")));
        row.put("id_planoTreinoToOpen", null);
        row.put("numEsquemaToOpen", null);
        // every area, with manager 0 where the client has none (the list shows only those set, the dialog lets set any)
        List<Object> ms = new ArrayList<>();
        for (Map<String, Object> a : db.t("areas")) {
            Map<String, Object> x = null;
            for (Map<String, Object> y : rows(c.get("managers"))) if (eq(y.get("fk_idAreaResponsavel"), a.get("idAreaResponsavel"))) x = y;
            Map<String, Object> e = x == null ? null : emp(x.get("fk_numFuncionario"));
            ms.add(m("fk_idAreaResponsavel", a.get("idAreaResponsavel"), "areaResponsabilidade", a.get("descricao"),
                    "nickname", e == null ? "" : e.get("nickname"), "fk_numFuncionario", x == null ? 0 : x.get("fk_numFuncionario")));
        }
        row.put("managers", ms);
        return row;
    }

    Object customers(Req r) {
        Map<String, Object> cf = r.mp("clientFilters");
        Map<String, Object> saved = empty(r.s("idFiltros")) ? null : db.one("savedFilters", "idFiltros", r.s("idFiltros"));
        Map<String, Object> filters = saved != null ? Filters.criteria(saved, r.emp()) : r.mp("filters");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : db.t("clients")) {
            Map<String, Object> row = clientRow(c);
            if (!Filters.matches(db, c, filters, 3) || !in(list(map(emp(r.emp())).get("gyms")), c.get("fk_idGinasio"))) continue; // the employee's gyms
            if (!empty(cf.get("numSocio")) && !eq(cf.get("numSocio"), c.get("numSocio"))) continue;
            if (!like(cf.get("nameFilter"), c.get("nome")) || !like(cf.get("emailFilter"), c.get("email")) || !like(cf.get("phoneFilter"), c.get("numeroTelemovel"))) continue;
            l.add(row);
        }
        Map<String, Object> pf = r.mp("pageFilters");
        for (Map<String, Object> o : rev(rows(pf.get("order")))) sort(l, str(o.get("key")), eq(o.get("sortBy"), 1));
        Map<String, Object> res = ok("successGetCustomersByPage", "getCustomersByPageCounts", m("totalCustomers", l.size()),
                "canUpdateManagers", db.cfg().get("canUpdateManagers"), "getCustomersByPage", page(l, num(pf.get("pageOffset")), num(pf.get("pageSize"))));
        if (saved != null) res.put("filterDetails", filters);
        return res;
    }

    /** A search pattern the app sends (a regex over upper case text without accents) or a plain word. */
    static boolean like(Object pattern, Object value) {
        if (empty(pattern)) return true;
        String p = str(pattern), v = plain(value);
        try {
            return p.startsWith("^") ? Pattern.compile(p, Pattern.DOTALL).matcher(v).find() : v.contains(plain(p));
        } catch (Exception e) {
            return v.contains(plain(p));
        }
    }

    Object autocomplete(Req r) {
        Map<String, Object> adv = r.mp("searchAdvancedFilters");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : db.t("clients")) {
            if (!empty(r.s("numSocio")) && !str(c.get("numSocio")).startsWith(r.s("numSocio"))) continue;
            if (!like(r.s("name"), c.get("nome")) || !like(r.s("emailFilter"), c.get("email")) || !like(r.s("phoneFilter"), c.get("numeroTelemovel"))) continue;
            if (adv.containsKey("clientStatusFilter") && !in(list(adv.get("clientStatusFilter")), c.get("idStatusClientes"))) continue;
            if (adv.containsKey("ginasios") && !in(list(adv.get("ginasios")), c.get("fk_idGinasio"))) continue;
            if (adv.containsKey("clientsType") && !in(list(adv.get("clientsType")), c.get("idTipoSocio"))) continue;
            l.add(m("numSocio", c.get("numSocio"), "nomeOriginal", c.get("nome"),
                    "status", db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes")).get("descricao"),
                    "tipoSocio", db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio")).get("descricao"),
                    "ginasioCliente", db.one("gyms", "idGinasio", c.get("fk_idGinasio")).get("descricao")));
        }
        return ok("successGetAutoComplete", "getAutoComplete", page(l, r.n("pageOffset"), r.n("pageSize")));
    }
}
