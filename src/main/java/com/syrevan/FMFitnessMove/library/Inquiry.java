/*
 * Holds one record: ids, a registration date string, a nickname, a sex code, text fields and two
 * type strings. The constructor fills every field except nextDate, which is set only through
 * setNextDate.
 */
package com.syrevan.FMFitnessMove.library;

public class Inquiry {

    public Integer idAvaliacaoFisica;
    public Integer fk_numFuncionario;
    public String dataRegisto;
    public String obj;
    public String ati;
    public String nextDate;
    public String notes;
    public String nickname;
    public Integer sex;
    public String type1;
    public String type2;
    public Integer fk_idTiposAvaliacaoFisica;

    /**
     * The type id parameter is a primitive int, autoboxed into the Integer field, so unlike the
     * other Integer parameters it cannot receive null.
     */
    public Inquiry(Integer idAvaliacaoFisica,String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes, int fk_idTiposAvaliacaoFisica, String type1, String type2) {
        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto = dataRegisto;
        this.fk_numFuncionario = fk_numFuncionario;
        this.nickname = nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati = ati;
        this.notes = notes;
        this.fk_idTiposAvaliacaoFisica = fk_idTiposAvaliacaoFisica;
        this.type1 = type1;
        this.type2 = type2;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
