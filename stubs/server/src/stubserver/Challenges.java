package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: the challenge calls of api.php. A challenge ("challenges", per gym) has its classification criteria
 * ("challengeCriteria": an evolution and an order, "desc" = the higher result wins); the rankings are computed from
 * the stored results ("challengeResults": a client's result of an evolution in a challenge), best result per client.
 */
final class Challenges extends Area {
    Challenges(StubServer s) {
        super(s);
        on("api.php", "getAllChallengeWithRanking", r -> {
            Map<String, Object> e = db.one("employees", "numFuncionario", r.emp());
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : db.t("challengeCriteria")) {
                Map<String, Object> d = db.one("challenges", "idDesafiosPlanoTreino", c.get("fk_idDesafiosPlanoTreino"));
                if (d == null || e == null || !in(list(e.get("gyms")), d.get("fk_idGinasio"))) continue;
                l.add(m("idCriteriosClassificacaoDesafio", c.get("idCriteriosClassificacaoDesafio"), "idDesafiosPlanoTreino", d.get("idDesafiosPlanoTreino"),
                        "descricao", d.get("descricao"), "fk_idEvolucoesTreino", c.get("fk_idEvolucoesTreino"), "descricaoEvolucao", c.get("descricaoEvolucao")));
            }
            return ok("successGetAllChallengeWithRanking", "getAllChallengeWithRanking", l);
        });
        on("api.php", "getRankingOfChallenge", r -> {
            Map<String, Object> c = db.one("challengeCriteria", "idCriteriosClassificacaoDesafio", r.s("idCriteriosClassificacaoDesafio"));
            if (c == null) return fail("successGetRankingOfChallenge", "Desafios", "Este desafio já não existe.");
            boolean higher = !eq(c.get("ordem"), "asc");
            Map<String, Map<String, Object>> best = new LinkedHashMap<>();
            for (Map<String, Object> x : db.where("challengeResults", "fk_idDesafiosPlanoTreino", c.get("fk_idDesafiosPlanoTreino"))) {
                if (!eq(x.get("fk_idEvolucoesTreino"), c.get("fk_idEvolucoesTreino"))) continue;
                Map<String, Object> b = best.get(str(x.get("fk_numSocio")));
                if (b == null || (higher ? num(x.get("registo")) > num(b.get("registo")) : num(x.get("registo")) < num(b.get("registo"))))
                    best.put(str(x.get("fk_numSocio")), x);
            }
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> x : best.values()) {
                Map<String, Object> cl = db.one("clients", "numSocio", x.get("fk_numSocio"));
                l.add(m("fk_numSocio", x.get("fk_numSocio"), "nome", cl == null ? "" : cl.get("nome"), "registo", num(x.get("registo"))));
            }
            sort(l, "registo", !higher);
            return ok("successGetRankingOfChallenge", "getRankingOfChallenge", l);
        });
    }
}
