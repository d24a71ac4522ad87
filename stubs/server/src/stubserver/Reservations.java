package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: room/service reservations (apiCalendarAndSchedule.php: reservation types, calendar configuration, live
 * occupancy, the day's blocks, a block's bookings and their changes) and the client pre-booking block
 * (apiGroupClasses.php, as the block details screen calls it). Blocks are cut from each type's opening hours in slots
 * of showTamanhoBloco minutes; a booking counts in every block it overlaps.
 */
final class Reservations extends Area {
    static final String F = StaffCalendar.F;

    Reservations(StubServer s) {
        super(s);
        on(F, "getBlocksReservationTypes", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> t : db.t("reservationTypes"))
                if (in(list(t.get("gyms")), r.s("fk_idGinasio", "2")))
                    l.add(pick(t, "idTiposReserva", "descricao", "percentagem", "esconderLotacaoCinza"));
            return ok("successGetBlocksReservationTypes", "getBlocksReservationTypes", l,
                    "groupClassesMobileLabel", db.cfg().getOrDefault("groupClassesMobileLabel", "Aulas de grupo"),
                    "showClassesMobileLabel", db.cfg().getOrDefault("showClassesMobileLabel", 1));
        });
        on(F, "getAllCalendarConfigurationsForClientApp", r -> {
            Map<String, Object> t = db.one("reservationTypes", "idTiposReserva", r.s("idTiposReserva"));
            if (t == null) return fail("successGetAllCalendarConfigurationsForClientApp", "Reservas", "Tipo de reserva desconhecido.");
            List<Object> gyms = new ArrayList<>();
            for (Object g : list(t.get("gyms"))) gyms.add(pick(db.one("gyms", "idGinasio", g), "idGinasio", "descricao"));
            Map<String, Object> o = ok("successGetAllCalendarConfigurationsForClientApp", "allGyms", gyms);
            for (String k : new String[]{"nDaysVisibleToClient", "nDaysVisibleToClientInPast", "myReservesLabel", "lowLabel", "mediumLabel",
                    "highLabel", "calPercentage"}) o.put(k, t.get(k));
            return o;
        });
        on(F, "getLiveGymLotation", r -> {
            Map<String, Object> l = db.one("liveLotation", "fk_idGinasio", r.s("fk_idGinasio"));
            if (l == null) return fail("successGetLiveGymLotation", "Lotação", "Sem lotação para este ginásio.");
            return ok("successGetLiveGymLotation", "lotationMap", lotation(l));
        });
        on(F, "getRoomBlocks", this::blocks);
        on(F, "getRoomBlockDetails", this::details);
        on(F, "updateConfirmationStatusOfReservation", r -> {
            Map<String, Object> b = db.one("roomReservations", "id", r.s("idReservasTipoHorario"));
            if (b == null || num(b.get("modoReserva")) != 2) return fail("successUpdateConfirmationStatusOfReservation", "Reservas", "A reserva já não existe.");
            b.put("confirmadoPorProf", r.n("confirmadoPorProf"));
            return ok("successUpdateConfirmationStatusOfReservation");
        });
        on(F, "removeFromGenericReservationWaitingList", r -> {
            Map<String, Object> w = db.one("roomWaitList", "id", r.s("idPreReservasTipoHorarioListaEspera"));
            if (w == null) return fail("successRemoveFromGenericReservationWaitingList", "Lista de espera", "O cliente já não está na lista de espera.");
            db.t("roomWaitList").remove(w);
            return ok("successRemoveFromGenericReservationWaitingList");
        });
        on(F, "deleteRoomReservation", r -> {
            Map<String, Object> b = db.one("roomReservations", "id", map(r.o("reservationData")).get("id"));
            if (b == null || num(b.get("modoReserva")) != r.n("modoReserva"))
                return fail("successDeleteRoomReservation", "Reservas", "A reserva já não existe.");
            db.t("roomReservations").remove(b);
            return ok("successDeleteRoomReservation");
        });
        on(F, "addGenericReservation", this::book);
        on(F, "addToGenericReservationWaitingList", r -> {
            String k = "successAddToGenericReservationWaitingList";
            if (empty(r.s("fk_numSocio"))) return fail(k, "Lista de espera", "Escolha um cliente.");
            db.add("roomWaitList", "id", m("fk_numSocio", r.n("fk_numSocio"), "fk_idGinasio", r.n("fk_idGinasio"),
                    "fk_idTiposReserva", r.n("fk_idTiposReserva"), "data_reserva", full(r.s("data_reserva")), "dataFimReserva", full(r.s("dataFimReserva")),
                    "data_registo", now(), "origem", "Staff"));
            return ok(k, "title", "Lista de espera", "message", "Cliente adicionado à lista de espera.");
        });

        // ---- the client pre-booking block as the block details screen calls it (apiGroupClasses.php); the classes area may hold the same
        on("apiGroupClasses.php", "blockClientMakePreReservationsToGroupClasses", r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("fk_numSocio"));
            long days = r.n("periodInDays");
            if (c == null || (days != 7 && days != 15 && days != 30))
                return fail("successBlockClientMakePreReservationsToGroupClasses", "Bloquear", "Não foi possível bloquear o cliente.");
            c.put("dataBloqueioPreReservasMobile", plusDays(today(), (int) days));
            // the classes area keeps its blocks apart
            db.t("preReservationBlocks").removeIf(x -> eq(x.get("fk_numSocio"), c.get("numSocio")));
            db.t("preReservationBlocks").add(m("fk_numSocio", c.get("numSocio"), "dataBloqueio", c.get("dataBloqueioPreReservasMobile")));
            return ok("successBlockClientMakePreReservationsToGroupClasses");
        });
        on("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses", r -> {
            Map<String, Object> c = db.one("clients", "numSocio", r.s("fk_numSocio"));
            boolean inClasses = c != null && db.t("preReservationBlocks").removeIf(x -> eq(x.get("fk_numSocio"), c.get("numSocio")));
            if (c == null || (empty(c.get("dataBloqueioPreReservasMobile")) && !inClasses))
                return fail("successRemoveBlockClientMakePreReservationsToGroupClasses", "Desbloquear", "O cliente não está bloqueado.");
            c.put("dataBloqueioPreReservasMobile", null);
            return ok("successRemoveBlockClientMakePreReservationsToGroupClasses");
        });
    }

    /** Seed rows give "day" (days from today) with "from"/"to"; they get their dates on first use. */
    private void fixDates() {
        for (String table : new String[]{"roomReservations", "roomWaitList"})
            for (Map<String, Object> row : db.t(table)) {
                if (!row.containsKey("day")) continue;
                String day = plusDays(today(), (int) num(row.remove("day")));
                row.put("data_reserva", day + " " + row.remove("from") + ":00");
                row.put("dataFimReserva", day + " " + row.remove("to") + ":00");
                row.put("data_registo", now());
            }
    }

    private static Map<String, Object> lotation(Map<String, Object> l) {
        return pick(l, "lotacaoTempoReal", "lotacaoMaximaTempoReal", "asPercentage", "hideTotal", "lastUpdateDate");
    }

    private static String full(String dt) {
        Date d = date(dt);
        return d == null ? null : fmt("yyyy-MM-dd HH:mm:ss", d);
    }

    /** Bookings (pre and definitive) of a type and gym that overlap [from, to). */
    private List<Map<String, Object>> bookings(Object type, Object gym, String from, String to) {
        fixDates();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> b : db.t("roomReservations"))
            if (eq(b.get("fk_idTiposReserva"), type) && eq(b.get("fk_idGinasio"), gym)
                    && str(b.get("data_reserva")).compareTo(to) < 0 && str(b.get("dataFimReserva")).compareTo(from) > 0) l.add(b);
        return l;
    }

    private Object blocks(Req r) {
        String k = "successGetRoomBlocks";
        Map<String, Object> t = db.one("reservationTypes", "idTiposReserva", r.s("fk_idTiposReserva"));
        if (t == null || date(r.s("dataInicio")) == null) return fail(k, "Reservas", "Pedido inválido.");
        if (!in(list(t.get("gyms")), r.s("fk_idGinasio"))) return fail(k, "Reservas", "Este tipo de reserva não existe neste ginásio.");
        Map<String, Object> configs = pick(t, "lotacaoTotalBloco", "inicioReserva", "fimReserva", "showTamanhoBloco", "limiteMinutosPreReservas",
                "limiteHorasPreReservas", "duracoes");
        String day = fmt("yyyy-MM-dd", date(r.s("dataInicio")));
        List<Object> blocks = new ArrayList<>();
        long step = num(t.get("showTamanhoBloco"));
        for (long min = num(t.get("inicioReserva")) * 60; min + step <= num(t.get("fimReserva")) * 60; min += step) {
            String from = day + " " + hm(min), to = day + " " + hm(min + step);
            int n = 0;
            for (Map<String, Object> b : bookings(t.get("idTiposReserva"), r.s("fk_idGinasio"), from, to)) if (num(b.get("modoReserva")) == 2) n++;
            blocks.add(m("start", from, "end", to, "totalReservations", n, "lotacaoMaxima", t.get("lotacaoTotalBloco")));
        }
        Map<String, Object> o = ok(k, "configs", configs, "getRoomBlocks", blocks);
        Map<String, Object> l = db.one("liveLotation", "fk_idGinasio", r.s("fk_idGinasio"));
        if (l != null) o.put("lotationMap", lotation(l));
        return o;
    }

    private static String hm(long minutes) { return String.format("%02d:%02d:00", minutes / 60, minutes % 60); }

    private Object details(Req r) {
        String k = "successGetRoomBlockDetails";
        Map<String, Object> t = db.one("reservationTypes", "idTiposReserva", r.s("fk_idTiposReserva"));
        if (t == null) return fail(k, "Reservas", "Tipo de reserva desconhecido.");
        List<Object> rows = new ArrayList<>(), starts = new ArrayList<>();
        for (Object o : r.l("roomDates")) {
            String from = full(str(map(o).get("dataInicio"))), to = full(str(map(o).get("dataFim")));
            starts.add(m("start", from));
            for (Map<String, Object> b : bookings(t.get("idTiposReserva"), r.s("fk_idGinasio"), from, to)) {
                boolean pre = num(b.get("modoReserva")) == 1;
                rows.add(row(b, pre ? b.get("id") : 0, pre ? 0 : b.get("id"), "null"));
            }
            for (Map<String, Object> w : db.t("roomWaitList"))
                if (eq(w.get("fk_idTiposReserva"), t.get("idTiposReserva")) && eq(w.get("fk_idGinasio"), r.s("fk_idGinasio"))
                        && str(w.get("data_reserva")).compareTo(to) < 0 && str(w.get("dataFimReserva")).compareTo(from) > 0)
                    rows.add(row(w, 0, 0, w.get("id")));
        }
        return ok(k, "getRoomBlockDetails", m("modoPreReserva", t.getOrDefault("modoPreReserva", 1), "reservations", rows, "blockDetails", starts));
    }

    private Map<String, Object> row(Map<String, Object> b, Object pre, Object res, Object wait) {
        Map<String, Object> c = db.one("clients", "numSocio", b.get("fk_numSocio"));
        Map<String, Object> cs = c == null ? null : db.one("clientStatus", "idStatusClientes", c.get("idStatusClientes"));
        Map<String, Object> ct = c == null ? null : db.one("clientTypes", "idTipoSocio", c.get("idTipoSocio"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("idPreReservasTipoHorario", pre);
        o.put("idReservasTipoHorario", res);
        o.put("id_registoPresencas", 0);
        o.put("idPreReservasTipoHorarioListaEspera", wait);
        o.put("data_registo", b.get("data_registo"));
        o.put("data_reserva", b.get("data_reserva"));
        o.put("dataFimReserva", b.get("dataFimReserva"));
        o.put("fk_numSocio", b.get("fk_numSocio"));
        o.put("nome", c == null ? "" : c.get("nome"));
        o.put("email", c == null ? "" : c.get("email"));
        o.put("numeroTelemovel", c == null ? "" : c.get("numeroTelemovel"));
        o.put("hasApp", c == null ? "0" : str(c.get("hasApp")));
        o.put("descStatusCliente", cs == null ? "" : cs.get("descricao"));
        o.put("corStatusCliente", cs == null ? "" : cs.get("cor"));
        o.put("fk_idStatusClientes", c == null ? 1 : c.get("idStatusClientes"));
        o.put("tipoSocio", ct == null ? "Sócio" : ct.get("descricao"));
        o.put("dataBloqueioPreReservasMobile", c == null || c.get("dataBloqueioPreReservasMobile") == null ? "null" : c.get("dataBloqueioPreReservasMobile"));
        o.put("confirmadoPorProf", str(b.getOrDefault("confirmadoPorProf", 0)));
        o.put("origem", b.getOrDefault("origem", "Staff"));
        o.put("observacoes", b.get("observacoes") == null ? "" : b.get("observacoes"));
        Map<String, Object> e = db.one("employees", "numFuncionario", b.get("fk_numFuncionarioAtribuidor"));
        o.put("funcionarioAtribuidor", e == null ? "" : e.get("nickname"));
        return o;
    }

    private Object book(Req r) {
        String k = "successAddGenericReservation";
        Map<String, Object> t = db.one("reservationTypes", "idTiposReserva", r.s("fk_idTiposReserva"));
        Map<String, Object> c = db.one("clients", "numSocio", r.s("fk_numSocio"));
        String from = full(r.s("data_reserva")), to = full(r.s("dataFimReserva"));
        if (t == null || from == null || to == null || to.compareTo(from) <= 0) return fail(k, "Reservas", "Pedido de reserva inválido.");
        if (c == null && empty(r.s("nomeSocioConvidado"))) return fail(k, "Reservas", "Escolha um cliente.");
        long mode = r.n("modoReserva") == 1 ? 1 : 2;
        int taken = 0;
        Map<String, Object> pre = null;
        for (Map<String, Object> b : bookings(t.get("idTiposReserva"), r.s("fk_idGinasio"), from, to)) {
            if (num(b.get("modoReserva")) == 2) taken++;
            if (c == null || !eq(b.get("fk_numSocio"), c.get("numSocio"))) continue;
            if (mode == 2 && num(b.get("modoReserva")) == 1) pre = b;
            else return fail(k, "Reservas", "O cliente já tem uma reserva neste horário.");
        }
        if (mode == 2 && taken >= num(t.get("lotacaoTotalBloco"))) return fail(k, "Reservas", "O bloco está lotado.");
        // confirming a pre-reservation turns it into the reservation
        if (pre != null) db.t("roomReservations").remove(pre);
        db.add("roomReservations", "id", m("fk_numSocio", c == null ? 0 : c.get("numSocio"), "fk_idGinasio", r.n("fk_idGinasio"),
                "fk_idTiposReserva", t.get("idTiposReserva"), "modoReserva", mode, "data_reserva", from, "dataFimReserva", to, "data_registo", now(),
                "confirmadoPorProf", 0, "origem", "Staff", "observacoes", r.s("observacoes", ""), "fk_numFuncionarioAtribuidor", r.n("fk_numFuncionarioAtribuidor"),
                "fk_idOpcoesReserva", r.s("fk_idOpcoesReserva"), "nomeSocioConvidado", r.s("nomeSocioConvidado")));
        return ok(k, "title", "Reservas", "message", mode == 1 ? "Pré-reserva registada." : "Reserva registada.");
    }
}
