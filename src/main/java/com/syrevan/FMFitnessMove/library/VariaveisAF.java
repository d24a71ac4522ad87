/*
 * Holds one assessment variable: its ids, text, unit, validation regex, formula settings and a
 * private answer. The three constructors each fill a different subset of the fields, and the rest
 * stay null or at their defaults. Instances sort by the order field, so order must be set before
 * they are sorted.
 */
package com.syrevan.FMFitnessMove.library;

public class VariaveisAF implements Comparable<VariaveisAF> {

    /**
     * Only the first constructor or setType sets this; the other constructors leave it null.
     */
    public Integer type;
    public Integer idVariaveisAvaliacaoFisica;
    public String descricao;
    /**
     * Private, unlike the other fields, so it is read and written only through getAnswer and
     * setAnswer.
     */
    private String answer;
    //Informacoes relativas as perguntas
    public String inputType;
    /**
     * No constructor sets this; it stays null until setOrder is called, which compareTo depends
     * on.
     */
    public Integer order;
    public Integer valid;
    public Integer idRespostasAvaliacaoFisica;
    //Informacoes das variaves componentes
    public Integer idTipoPergunta;
    public String regex;
    public String abreviaturaUnidade;
    public Integer idGrupoAvaliacaoFisica;
    public Integer required;
    //tipo de av. fisica em que a variavel se encontra
    public Integer idTiposAvaliacaoFisica;

    //Formula:
    public Boolean hasFormula = false;
    /**
     * Defaults to an empty string with hasFormula false, so a variable has no formula until both
     * are set from outside.
     */
    public String formula = "";
    /**
     * Defaults to zero decimal places.
     */
    public Integer casasDecimais=0;
    public Boolean hasTag = false;
    public String tag = "";

    //Pertencente ao objeto testesCardio:
    public Integer idVariaveisTestesCardio;
    public String descricaoVariavel;

    /**
     * Leaves order, answer and every id other than idVariaveisAvaliacaoFisica null.
     */
    public VariaveisAF(Integer type, Integer idVariaveisAvaliacaoFisica, String descricao) {
        this.type = type;
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
    }

    /**
     * Fills the question metadata but leaves type and order null.
     */
    public VariaveisAF(Integer idVariaveisAvaliacaoFisica, String descricao, Integer idTipoPergunta, String regex, String abreviaturaUnidade, Integer idGrupoAvaliacaoFisica, Integer required, Integer idTiposAvaliacaoFisica) {
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
        this.idTipoPergunta = idTipoPergunta;
        this.regex = regex;
        this.abreviaturaUnidade = abreviaturaUnidade;
        this.idGrupoAvaliacaoFisica = idGrupoAvaliacaoFisica;
        this.required = required;
        this.idTiposAvaliacaoFisica = idTiposAvaliacaoFisica;
    }

    /**
     * Same as the eight-argument constructor, plus the two cardio-test fields that it leaves null.
     */
    public VariaveisAF(Integer idVariaveisAvaliacaoFisica, String descricao, Integer idTipoPergunta, String regex, String abreviaturaUnidade, Integer idGrupoAvaliacaoFisica, Integer required, Integer idTiposAvaliacaoFisica, Integer idVariaveisTestesCardio, String descricaoVariavel) {
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
        this.idTipoPergunta = idTipoPergunta;
        this.regex = regex;
        this.abreviaturaUnidade = abreviaturaUnidade;
        this.idGrupoAvaliacaoFisica = idGrupoAvaliacaoFisica;
        this.required = required;
        this.idTiposAvaliacaoFisica = idTiposAvaliacaoFisica;
        this.idVariaveisTestesCardio = idVariaveisTestesCardio;
        this.descricaoVariavel = descricaoVariavel;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getValid() {
        return valid;
    }

    public void setValid(Integer valid) {
        this.valid = valid;
    }

    public void setIdRespostasAvaliacaoFisica(Integer idRespostasAvaliacaoFisica) {
        this.idRespostasAvaliacaoFisica = idRespostasAvaliacaoFisica;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Sorting by this gives ascending order, so orders 3, 1, 2 come out as 1, 2, 3.
     */
    @Override
    public int compareTo(VariaveisAF o) {
        // Equal orders compare as 0. A null order on either side throws NullPointerException on
        // unboxing.
        return Integer.compare(this.order, o.order);
    }
}
