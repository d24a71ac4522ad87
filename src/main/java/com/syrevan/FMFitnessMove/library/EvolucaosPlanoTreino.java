/*
 * Holds one training-plan progress measure: its ids, description, abbreviation, answer type and
 * validation pattern, plus the answer entered for it. The long constructor also records the
 * training group the measure belongs to and its chart and icon names. The short one leaves those
 * null but starts the answer as an empty string, ready to be filled in.
 */
package com.syrevan.FMFitnessMove.library;

public class EvolucaosPlanoTreino
{

    /**
     * With the short constructor, this field and the next three group fields stay null.
     */
    public Integer          idRelacaoEvolucaoGruposTreino;
    public Integer          idGruposPlanoTreino;
    public String           descricaoGrupoTreino;
    public String           chartIndex;
    public Integer          idEvolucoesTreino;
    public String           descricaoEvolucao;
    /**
     * The only field neither constructor takes as a parameter; it stays null with the long
     * constructor.
     */
    public String           resposta;
    public String           iconName;
    public String           abreviatura;
    public String           tipoResposta;
    /**
     * Stored as given; nothing in this class applies it to resposta.
     */
    public String           regex;




    public  EvolucaosPlanoTreino(Integer idRelacaoEvolucaoGruposTreino,
                                 Integer idGruposPlanoTreino,
                                 String descricaoGrupoTreino,
                                 String chartIndex,
                                 Integer idEvolucoesTreino,
                                 String descricaoEvolucao,
                                 String iconName,
                                 String abreviatura,
                                 String tipoResposta,
                                 String regex)
    {
        this.idRelacaoEvolucaoGruposTreino  = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino            = idGruposPlanoTreino;
        this.descricaoGrupoTreino           = descricaoGrupoTreino;
        this.chartIndex                     = chartIndex;
        this.idEvolucoesTreino              = idEvolucoesTreino;
        this.descricaoEvolucao              = descricaoEvolucao;
        this.iconName                       = iconName;
        this.abreviatura                    = abreviatura;
        this.tipoResposta                   = tipoResposta;
        this.regex                          = regex;
    }


    /**
     * Short form for a measure without a group, chart index or icon.
     */
    public  EvolucaosPlanoTreino(Integer idEvolucoesTreino,
                                 String descricaoEvolucao,
                                 String abreviatura,
                                 String tipoResposta,
                                 String regex)
    {
        this.idEvolucoesTreino              = idEvolucoesTreino;
        this.descricaoEvolucao              = descricaoEvolucao;
        this.abreviatura                    = abreviatura;
        this.tipoResposta                   = tipoResposta;
        this.regex                          = regex;
        this.resposta                       = ""; //Para dps poder guardar as respostas
    }

}
