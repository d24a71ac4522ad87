/*
 * Registers handlers for message calls against the stub's in-memory tables. Sending creates a
 * message row in the subject given, or in a new subject, and each party marks its own side deleted
 * or read through side(), which finds the side an employee is on and has not deleted. Conversation
 * lists group messages by key(): the subject, else the group, else the message itself. They keep
 * the latest row of each group and take archive flags from the messageArchive table, then filter,
 * sort newest first and page the result. Attachment uploads store the file bytes as text and
 * register message_media pages that return them.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: messages between employees and clients. The apiUsers.php message calls, apiPushNotifications.php (the
 * conversation list, archive and read status), apiAutomatisms.php (the bulk send), the attachment upload script and the
 * recipients list of apiTasks.php. A conversation is the messages of one subject (or of one group notification, or one
 * message alone); each side deletes, archives and reads it for itself.
 */
final class Messages extends Area {
    Messages(StubServer s) {
        super(s);
        String f = "apiUsers.php";
        on(f, "sendNotificationToClientOrEmployee", this::send);
        on(f, "sendNotificationToMultipleClients", r -> {
            int n = 0;
            for (Object c : ids(r.s("numSocioDestino"))) n += add(r, null, c, r.s("fk_idFuncionarioMensagensAssunto")) == null ? 0 : 1;
            return n == 0 ? m("successSendNotificationToClientManager", 0) : ok("successSendNotificationToClientManager", "sent", n);
        });
        on(f, "getAllNotificationDetails", r -> {
            List<Map<String, Object>> l = db.where("messages", "id_funcionarios_mensagens", r.s("fk_idFuncionarioMensagens"));
            return l.isEmpty() ? m("successGetAllNotificationDetails", 0) : ok("successGetAllNotificationDetails", "getAllNotificationDetails", rows(l, false));
        });
        on(f, "getAllNotificationDetailsOfEmployeeBySubject", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> x : db.where("messages", "fk_idFuncionarioMensagensAssunto", r.s("fk_idFuncionarioMensagensAssunto")))
                if (side(x, r.emp()) != null) l.add(x);
            sort(l, "data_registo", true);
            return l.isEmpty() ? m("successGetAllNotificationDetailsOfEmployeeBySubject", 0)
                    : ok("successGetAllNotificationDetailsOfEmployeeBySubject", "getAllNotificationDetailsOfEmployeeBySubject", rows(l, true));
        });
        on(f, "setNotificationAsReaded", r -> {
            String subject = r.s("fk_idFuncionarioMensagensAssunto");
            List<Map<String, Object>> l = subject != null ? db.where("messages", "fk_idFuncionarioMensagensAssunto", subject)
                    : db.where("messages", "id_funcionarios_mensagens", r.s("fk_idFuncionarioMensagens"));
            return m("successSetNotificationAsReaded", read(l, r.emp(), 1));
        });
        on(f, "deleteNotificationOfClientOrEmployee", r -> {
            Map<String, Object> x = db.one("messages", "id_funcionarios_mensagens", r.s("id_funcionarios_mensagens"));
            String type = r.s("type", "");
            if (x == null || !(type.equals("Remetente") || type.equals("Destino")) || !eq(x.get("numFuncionario" + type), r.emp()))
                return m("successDeleteNotificationOfClientOrEmployee", 0);
            x.put("deletedBy" + type, 1);
            return ok("successDeleteNotificationOfClientOrEmployee");
        });
        on(f, "deleteAllNotificationOfClientOrEmployeeBySubject", r -> {
            String subject = r.s("fk_idFuncionarioMensagensAssunto");
            List<Map<String, Object>> l = !eq(subject, 0) ? db.where("messages", "fk_idFuncionarioMensagensAssunto", subject)
                    : db.where("messages", "id_funcionarios_mensagens", r.s("id_funcionarios_mensagens"));
            int n = 0;
            for (Map<String, Object> x : l) {
                String side = side(x, r.emp());
                if (side != null) { x.put("deletedBy" + side, 1); n++; }
            }
            return m("successDeleteAllNotificationOfClientOrEmployeeBySubject", n > 0 ? 1 : 0);
        });

        f = "apiPushNotifications.php";
        on(f, "getAllEmployeeNotificationsWithFilters", this::conversations);
        on(f, "updateArchiveStatus", r -> {
            List<Map<String, Object>> l = conversation(r);
            if (l.isEmpty()) return m("successUpdateArchiveStatus", 0, "message", "Conversa inexistente.");
            String key = key(l.get(0)), who = r.s("intervenient");
            db.t("messageArchive").removeIf(a -> eq(a.get("conversa"), key) && eq(a.get("intervenient"), who));
            boolean archive = r.n("archived") == 1;
            if (archive) db.t("messageArchive").add(m("conversa", key, "intervenient", num(who)));
            return ok("successUpdateArchiveStatus", "message", archive ? "Conversa arquivada." : "Conversa desarquivada.");
        });
        on(f, "setNotificationAsReaded", r -> m("successSetNotificationAsReaded", read(conversation(r), num(r.s("intervenient")), (int) r.n("statusLeitura"))));

        on("apiAutomatisms.php", "createGlobalAsyncOperation", r -> {
            Map<String, Object> in = r.mp("operationInput");
            if (!eq(r.s("scriptPath"), "scriptSendNotifications.php") || empty(in.get("mensagem")) || ids(in.get("numSocioDestino")).isEmpty())
                return fail("successCreateGlobalAsyncOperation", "Envio de notificações", "Operação inválida.");
            Map<String, Object> op = db.add("asyncOperations", "idOperacoes", m("fk_numFuncionarioAtribuidor", r.s("fk_numFuncionarioAtribuidor"),
                    "scriptPath", r.s("scriptPath"), "operationInput", in, "data", now()));
            // the operation runs at once here: one message to each client
            Req each = new Req();
            each.body = in;
            int n = 0;
            for (Object c : ids(in.get("numSocioDestino"))) n += add(each, null, c, null) == null ? 0 : 1;
            op.put("sent", n);
            return ok("successCreateGlobalAsyncOperation", "title", "Envio de notificações", "message", "O envio de " + n + " mensagens foi agendado.");
        });

        srv.routes.put("addImageToNotification.php", r -> {
            Map<String, Object> x = db.one("messages", "id_funcionarios_mensagens", r.q.get("fk_id_funcionarios_mensagens"));
            byte[] file = r.files.get("anexo");
            if (x == null || file == null || file.length == 0) return m("successAddImageToNotification", 0);
            long id = db.next("messageMedia", "idMedia");
            db.t("messageMedia").add(m("idMedia", id, "fk_id_funcionarios_mensagens", x.get("id_funcionarios_mensagens"),
                    "content", new String(file, java.nio.charset.StandardCharsets.ISO_8859_1)));
            media(id);
            x.put("media", String.valueOf(id));
            x.put("mediaType", num(r.q.get("mediaType")));
            return m("successAddImageToNotification", 1, "nextRequest", r.q.get("nextRequest"));
        });

        for (Map<String, Object> x : db.t("messageMedia")) media(x.get("idMedia"));

        on("apiTasks.php", "getAllClientsOfClientManagerWithAppByGymAndRole", r -> {
            Map<String, Object> gym = db.one("gyms", "descricao", r.s("gymName"));
            boolean all = eq(r.s("role"), 1);
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : db.t("clients")) {
                if (gym == null || !eq(c.get("fk_idGinasio"), gym.get("idGinasio")) || !eq(c.get("hasApp"), 1)) continue;
                boolean mine = false;
                for (Map<String, Object> x : rows(c.get("managers"))) mine |= eq(x.get("fk_numFuncionario"), r.s("numFuncionario"));
                if (all || mine) l.add(pick(c, "numSocio", "nome"));
            }
            return ok("successGetAllClientsOfClientManagerWithAppByGymAndRole", "getAllClientsOfClientManagerWithAppByGymAndRole", l);
        });
    }

    /**
     * The file of an attachment, at message_media/<id>.<jpg|mp4|pdf> (where the app's media address points, see
     * ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES); served as the text of its bytes, the stand-in keeps no binary files.
     */
    void media(Object id) {
        for (String ext : new String[]{".jpg", ".mp4", ".pdf"})
            srv.pages.put("message_media/" + str(id) + ext, r -> {
                Map<String, Object> x = db.one("messageMedia", "idMedia", id);
                return x == null ? null : str(x.get("content"));
            });
    }

    Object send(Req r) throws Exception {
        String k = "successSendNotificationToClientManager";
        if (!empty(r.s("fk_idTarefas"))) {
            // a message about a task, to its client; the tasks area keeps it with the task too
            Handler task = srv.routes.get("apiUsers.php#sendNotificationToClientOrEmployee@task");
            if (task != null) task.run(r);
            Map<String, Object> x = add(r, null, r.s("numSocioDestino"), null);
            if (x != null) x.put("fk_idTarefas", r.s("fk_idTarefas"));
            return x == null ? m(k, 0) : ok(k);
        }
        int n = 0;
        List<Object> to = ids(r.s("numFuncionarioDestino"));
        if (to.isEmpty()) n = add(r, null, r.s("numSocioDestino"), r.s("fk_idFuncionarioMensagensAssunto")) == null ? 0 : 1;
        for (Object e : to) n += add(r, e, null, r.s("fk_idFuncionarioMensagensAssunto")) == null ? 0 : 1;
        return n == 0 ? m(k, 0) : ok(k, "sent", n);
    }

    /** A new message from the employee of the request to an employee or a client: in the subject given, else in a new one. */
    Map<String, Object> add(Req r, Object toEmployee, Object toClient, String subject) {
        String text = r.s("mensagem");
        Object from = empty(r.s("numFuncionarioRemetente")) ? r.emp : num(r.s("numFuncionarioRemetente"));
        if (empty(text) || from == null) return null;
        if (toEmployee != null ? db.one("employees", "numFuncionario", toEmployee) == null : db.one("clients", "numSocio", toClient) == null) return null;
        if (empty(subject)) {
            String title = r.s("assunto");
            if (empty(title) && empty(r.s("fk_idTarefas"))) return null;
            subject = str(db.add("messageSubjects", "idFuncionarioMensagensAssunto", m("assunto", empty(title) ? "Tarefa " + r.s("fk_idTarefas") : title, "type", 1))
                    .get("idFuncionarioMensagensAssunto"));
        } else if (db.one("messageSubjects", "idFuncionarioMensagensAssunto", subject) == null) return null;
        return db.add("messages", "id_funcionarios_mensagens", m("fk_idFuncionarioMensagensAssunto", num(subject), "fk_idGrupoNotificacoes", null,
                "data_registo", now(), "mensagem", text, "numFuncionarioRemetente", from, "numFuncionarioDestino", toEmployee == null ? null : num(toEmployee),
                "numSocioRemetente", null, "numSocioDestino", toClient == null ? null : num(toClient), "statusLeitura", 0,
                "deletedByRemetente", 0, "deletedByDestino", 0, "media", null, "mediaType", 0));
    }

    /** The side of the message ("Remetente"/"Destino") that the employee is on and hasn't deleted, else null. */
    static String side(Map<String, Object> x, long emp) {
        if (eq(x.get("numFuncionarioRemetente"), emp) && !eq(x.get("deletedByRemetente"), 1)) return "Remetente";
        if (eq(x.get("numFuncionarioDestino"), emp) && !eq(x.get("deletedByDestino"), 1)) return "Destino";
        return null;
    }

    static String key(Map<String, Object> x) {
        if (!empty(x.get("fk_idFuncionarioMensagensAssunto"))) return "s" + str(x.get("fk_idFuncionarioMensagensAssunto"));
        if (!empty(x.get("fk_idGrupoNotificacoes"))) return "g" + str(x.get("fk_idGrupoNotificacoes"));
        return "m" + str(x.get("id_funcionarios_mensagens"));
    }

    /** The messages of the conversation that a request names by its subject or its group. */
    List<Map<String, Object>> conversation(Req r) {
        String s = r.s("fk_idFuncionarioMensagensAssunto"), g = r.s("fk_idGrupoNotificacoes");
        if (!empty(s)) return db.where("messages", "fk_idFuncionarioMensagensAssunto", s);
        if (!empty(g) && !eq(g, 0)) return db.where("messages", "fk_idGrupoNotificacoes", g);
        return new ArrayList<>();
    }

    /** Sets the read status of the messages the employee received; 1 when there was one. */
    static int read(List<Map<String, Object>> l, long emp, int status) {
        int n = 0;
        for (Map<String, Object> x : l)
            if ("Destino".equals(side(x, emp))) { x.put("statusLeitura", status); n++; }
        return n > 0 ? 1 : 0;
    }

    String nick(Object n) {
        Map<String, Object> e = n == null ? null : db.one("employees", "numFuncionario", n);
        return e == null ? "" : str(e.get("nickname"));
    }

    String name(Object n) {
        Map<String, Object> c = n == null ? null : db.one("clients", "numSocio", n);
        return c == null ? "" : str(c.get("nome"));
    }

    /** The message as the app reads it: numbers null when absent, names "" when absent. */
    Map<String, Object> row(Map<String, Object> x, boolean media) {
        Map<String, Object> o = pick(x, "id_funcionarios_mensagens", "data_registo", "mensagem", "numFuncionarioRemetente", "numFuncionarioDestino",
                "numSocioRemetente", "numSocioDestino", "statusLeitura", "fk_idFuncionarioMensagensAssunto", "deletedByRemetente", "deletedByDestino");
        o.put("nicknameRemetente", nick(x.get("numFuncionarioRemetente")));
        o.put("nicknameDestino", nick(x.get("numFuncionarioDestino")));
        o.put("nomeSocioRemetente", name(x.get("numSocioRemetente")));
        o.put("nomeSocioDestino", name(x.get("numSocioDestino")));
        if (media) {
            o.put("media", empty(x.get("media")) ? "null" : str(x.get("media")));
            o.put("mediaType", num(x.get("mediaType")));
        }
        return o;
    }

    List<Object> rows(List<Map<String, Object>> l, boolean media) {
        List<Object> o = new ArrayList<>();
        for (Map<String, Object> x : l) o.add(row(x, media));
        return o;
    }

    /** Text that the app sent as non-lossy ASCII (\\uXXXX), decoded, for searching. */
    static String text(Object o) {
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else b.append(s.charAt(i));
        }
        return plain(b);
    }

    Object conversations(Req r) {
        long emp = r.emp();
        Map<String, List<Map<String, Object>>> byKey = new LinkedHashMap<>();
        for (Map<String, Object> x : db.t("messages")) if (side(x, emp) != null) byKey.computeIfAbsent(key(x), k -> new ArrayList<>()).add(x);
        Map<String, Object> dates = r.mp("dates");
        List<Object> types = r.l("notificationTypes");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : byKey.entrySet()) {
            List<Map<String, Object>> ms = e.getValue();
            sort(ms, "data_registo", true);
            Map<String, Object> last = ms.get(ms.size() - 1), subject = db.one("messageSubjects", "idFuncionarioMensagensAssunto", last.get("fk_idFuncionarioMensagensAssunto"));
            Map<String, Object> o = row(last, false);
            o.remove("mensagem");
            o.put("fk_idGrupoNotificacoes", last.get("fk_idGrupoNotificacoes"));
            o.put("assunto", subject == null ? "" : subject.get("assunto"));
            o.put("type", subject == null ? num(last.get("type")) : num(subject.get("type")));
            o.put("countMensagens", String.valueOf(ms.size()));
            String status = "1";
            for (Map<String, Object> x : ms) if ("Destino".equals(side(x, emp)) && !eq(x.get("statusLeitura"), 1)) status = "0";
            o.put("statusLeitura", status);
            boolean archived = false;
            for (Map<String, Object> a : db.t("messageArchive")) archived |= eq(a.get("conversa"), e.getKey()) && eq(a.get("intervenient"), emp);
            o.put("archived", archived ? 1 : 0);

            if (!types.isEmpty() && !in(types, o.get("type"))) continue;
            if (!empty(r.s("archived")) && !eq(r.s("archived"), o.get("archived"))) continue;
            if (!empty(r.s("subject")) && !text(o.get("assunto")).contains(plain(r.s("subject")))) continue;
            if (!empty(r.s("numOrName"))) {
                // the other party's number, or a part of its name
                String who = plain(r.s("numOrName"));
                boolean found = false;
                for (String k : new String[]{"numFuncionarioRemetente", "numFuncionarioDestino", "numSocioRemetente", "numSocioDestino"})
                    found |= !eq(o.get(k), emp) && eq(o.get(k), r.s("numOrName").trim());
                for (String k : new String[]{"nicknameRemetente", "nicknameDestino", "nomeSocioRemetente", "nomeSocioDestino"})
                    found |= !empty(o.get(k)) && !eq(o.get(k), nick(emp)) && plain(o.get(k)).contains(who);
                if (!found) continue;
            }
            if (!dates.isEmpty()) {
                String day = str(o.get("data_registo")).substring(0, 10);
                java.util.Date from = date(str(dates.get("dataInicio"))), to = date(str(dates.get("dataFim"))), d = date(day);
                if ((from != null && d.before(from)) || (to != null && d.after(to))) continue;
            }
            l.add(o);
        }
        sort(l, "data_registo", false);
        return m("getAllEmployeeNotificationsWithFilters", page(l, r.n("limitOffset"), r.n("limitSize")));
    }
}
