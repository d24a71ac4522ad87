package com.syrevan.FMFitnessMove.library;

/**
 * Classe responsavel pelos subelementos de Aulas de grupo.
 */

public class AulasGrupo  extends SubPlanoTreino {

    /**
     * All schedule and capacity values are kept as text, so lotacaoTotal, duracao and
     * gastoCalorico must be parsed by callers before any arithmetic.
     */
    private String diaSemana, hora,duracao,gastoCalorico,localAtividade,nickname,numFuncionario, descricao_breve,code,lotacaoTotal;

    /**
     * Construtor para AulasDeGrupos
     * @param plano
     * @param nome
     * @param sequencia
     * @param diaSemana
     * @param hora
     * @param duracao
     * @param gastoCalorico
     * @param localAtividade
     * @param nickname
     * @param numFuncionario
     * @param figura
     * @param descricao_breve
     * @param code
     * @param lotacaoTotal
     * @param especificacao
     * @param idExercicio
     * @param observacoes
     */
    public AulasGrupo(char plano, String nome, String sequencia,  String diaSemana, String hora, String duracao, String gastoCalorico, String localAtividade, String nickname, String numFuncionario,String figura, String descricao_breve, String code, String lotacaoTotal, String especificacao, String idExercicio, String observacoes) {
        // Only the seven shared fields go to the parent; the ten class-specific ones are stored
        // here and are never changed after construction because there are no setters.
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.diaSemana = diaSemana;
        this.hora = hora;
        this.duracao = duracao;
        this.gastoCalorico = gastoCalorico;
        this.localAtividade = localAtividade;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.descricao_breve = descricao_breve;
        this.code = code;
        this.lotacaoTotal = lotacaoTotal;
    }

    /**
     * Getter name uses a lower-case d, unlike the other getters; callers rely on this exact
     * spelling.
     */
    public  String getdiaSemana() {
        return diaSemana;
    }

    public String getNumFuncionario() {
        return numFuncionario;
    }

    public  String getHora() {
        return hora;
    }

    public  String getDuracao() {
        return duracao;
    }

    public  String getGastoCalorico() {
        return gastoCalorico;
    }

    public  String getLocalAtividade() {
        return localAtividade;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDescricaoBreve() {
        return descricao_breve;
    }

    public String getCode() {
        return code;
    }

    public String getLotacaoTotal() {
        return lotacaoTotal;
    }

    /**
     * Clonagem de um objeto deste tipo
     * @return copia deste objeto
     */
    @Override
    public AulasGrupo clone() {
        // Argument order here must match the constructor exactly, since all seventeen parameters
        // after plano are Strings and a swap would compile silently; note figura sits between
        // numFuncionario and descricao_breve.
        return new AulasGrupo(super.getPlano(), super.getNome(), super.getSequencia(), this.getdiaSemana(), this.getHora(), this.getDuracao(), this.getGastoCalorico(),
                this.getLocalAtividade(), this.getNickname(),this.getNumFuncionario(), super.getFigura(), this.getDescricaoBreve(), this.getCode(),
                this.getLotacaoTotal(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
    }
}
