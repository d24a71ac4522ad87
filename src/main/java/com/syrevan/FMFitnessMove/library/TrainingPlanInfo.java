/*
 * Holds the header data of one training plan: owner, start and end dates as text, body measures,
 * objective and parameter ids, notes and an archive flag. Plans are ordered by scheme number.
 */
package com.syrevan.FMFitnessMove.library;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingPlanInfo implements Serializable, Comparable<TrainingPlanInfo>{
    public Integer id_planoTreino;

    public String professor;

    /**
     * Starts at 0, but the constructor always overwrites it, so passing null leaves it null.
     */
    public Integer numEsquema=0;

    /**
     * The list passed in is stored itself rather than copied, so the caller and this object see
     * each other's changes; the same holds for parametros.
     */
    public ArrayList<Integer> objectivos;

    public String inicio;

    public String fim;

    public Integer peso;

    public Integer altura;

    public ArrayList<Integer> parametros;

    public String observacoes;

    public String observacoesProfessor;

    public String nomePlano;

    public Integer fk_numFuncionarioAtribuidor;
    public boolean archived = false;





    public TrainingPlanInfo(Integer id_planoTreino, String professor, Integer numEsquema, ArrayList<Integer> objectivos, String inicio, String fim, Integer peso, Integer altura, ArrayList<Integer> parametros, String observacoes, String observacoesProfessor, String nomePlano, Integer fk_numFuncionarioAtribuidor) {
        super();
        this.id_planoTreino = id_planoTreino;
        this.professor = professor;
        this.numEsquema = numEsquema;
        this.objectivos = objectivos;
        this.inicio = inicio;
        this.fim = fim;
        this.peso = peso;
        this.altura = altura;
        this.parametros = parametros;
        this.observacoes = observacoes;
        this.observacoesProfessor = observacoesProfessor;
        this.nomePlano = nomePlano;
        this.fk_numFuncionarioAtribuidor = fk_numFuncionarioAtribuidor;
    }

    /**
     * Returns 0 when both numEsquema values are equal. A null numEsquema
     * on either side throws during unboxing.
     */
    @Override
    public int compareTo(TrainingPlanInfo otherInfo) {
        // Sorts in descending order: for numEsquema 3 against 1 this returns -1, so scheme 3 comes
        // first. The equality test uses intValue because == on two Integer objects compares
        // references.
        if(this.numEsquema>otherInfo.numEsquema){
            return -1;
        }
        else if(this.numEsquema.intValue()==otherInfo.numEsquema.intValue()){
            return 0;
        }
        else return 1;
    }
}
