/*
 * Pairs two integer ids in one value object; the fields are package-private with no getters, so
 * only same-package code reads them.
 */
package com.syrevan.FMFitnessMove.library.ovgSurveysUtilities;

public class OVGSurvey {

    int idQuestionariosOVG;
    int fk_idAberturaQuestionarioOVG;

    public OVGSurvey(int idQuestionariosOVG, int fk_idAberturaQuestionarioOVG) {
        this.idQuestionariosOVG = idQuestionariosOVG;
        this.fk_idAberturaQuestionarioOVG = fk_idAberturaQuestionarioOVG;
    }
}
