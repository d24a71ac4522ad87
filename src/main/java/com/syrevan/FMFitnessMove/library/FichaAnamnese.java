/*
 * Holds one question of a questionnaire with its text, ordering key and answer list, and sorts by
 * that key through Comparable. Each question starts with an empty list, to which callers add
 * FichaAnamneseRespostas entries. An answer carries its question type, questionnaire and record
 * ids, sexo, placeholder and text. The short answer constructor keeps only the question type and
 * the text.
 */
package com.syrevan.FMFitnessMove.library;

import java.util.ArrayList;

//CLASSE PRINCIPAL
public class FichaAnamnese implements Comparable<FichaAnamnese>
{

    public Integer                                  idAnamnesePerguntas;
    public String                                   pergunta;
    /**
     * Sort key used by compareTo; it must be non-null before any sort.
     */
    public Integer                                  order;
    /**
     * Created empty by the constructor, so callers can add answers without a null check.
     */
    public ArrayList<FichaAnamneseRespostas>        respostas;


    public FichaAnamnese(Integer idAnamnesePerguntas, String pergunta, Integer order)
    {
        this.idAnamnesePerguntas = idAnamnesePerguntas;
        this.pergunta            = pergunta;
        this.respostas           = new ArrayList<>();
        this.order               = order;
    }

    /**
     * Sorts questions by ascending order; equal orders compare as equal
     * and a null order throws.
     */
    @Override
    public int compareTo(FichaAnamnese o) {
        // Orders 2 and 5 give a negative result, so the question with order 2 sorts first.
        return Integer.compare(order, o.order);
     }


    //Classe para guardar 2 tipos de repostas
    public static class FichaAnamneseRespostas
    {
        public Integer fk_idTipoPergunta;
        public Integer fk_idTipoAnamnese;
        public Integer sexo;
        public Integer idAnamneseQuestionarioClientes;
        public Integer idAnamneseRespostas;
        public String resposta;
        public String placeHolder;

        /**
         * placeHolder comes before resposta in the parameter list; both are Strings, so swapped
         * arguments still compile.
         */
        public FichaAnamneseRespostas(Integer fk_idTipoPergunta,
                                      Integer fk_idTipoAnamnese,
                                      Integer sexo,
                                      Integer idAnamneseQuestionarioClientes,
                                      Integer idAnamneseRespostas,
                                      String  placeHolder,
                                      String  resposta)
        {
            this.fk_idTipoPergunta              = fk_idTipoPergunta;
            this.fk_idTipoAnamnese              = fk_idTipoAnamnese;
            this.sexo                           = sexo;
            this.idAnamneseQuestionarioClientes = idAnamneseQuestionarioClientes;
            this.idAnamneseRespostas            = idAnamneseRespostas;
            this.placeHolder                    = placeHolder;
            this.resposta                       = resposta;
        }

        /**
         * Leaves the three ids, sexo and placeHolder null.
         */
        public FichaAnamneseRespostas(Integer fk_idTipoPergunta,
                                      String  resposta)
        {
            this.fk_idTipoPergunta              = fk_idTipoPergunta;
            this.resposta                       = resposta;
        }
    }

}
