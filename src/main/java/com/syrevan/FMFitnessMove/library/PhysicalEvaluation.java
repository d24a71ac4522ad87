/*
 * Plain data holder for one physical evaluation record: its id, evaluation type, registration
 * date, employee number, nickname, sex and free-text fields, all public.
 */
package com.syrevan.FMFitnessMove.library;

public class PhysicalEvaluation {


    public Integer idAvaliacaoFisica;
    public Integer fk_idTiposAvaliacaoFisica;
    public String dataRegisto;
    public Integer fk_numFuncionario;
    public String nickname;
    public Integer sex;
    public String obj;
    public String ati;
    public String notes;
    public String nextDate;

    /**
     * The type id comes last, as a primitive int boxed into the Integer field; nextDate is left
     * null until setNextDate is called.
     */
    public PhysicalEvaluation(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname,
                                Integer sex, String obj, String ati, String notes, int fk_idTiposAvaliacaoFisica) {
        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto = dataRegisto;
        this.fk_numFuncionario = fk_numFuncionario;
        this.nickname = nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati = ati;
        this.notes = notes;
        this.fk_idTiposAvaliacaoFisica = fk_idTiposAvaliacaoFisica;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
