/*
 * Keeps an ordered list of SubPlanoTreino entries and answers lookups on it by plan character, by
 * runtime simple class name, by sequence, by name or by index. Every search walks the list in
 * insertion order, so "first", "next" and "last" follow that order, not sorted sequence numbers. A
 * shared instance is available through getSingletonInstance, next to a list and a map of
 * EvolucaosPlanoTreino held for other code.
 */
package com.syrevan.FMFitnessMove.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ListaPlanoTreino {
    /**
     * Created on the first getSingletonInstance call; after removeSingletonInstance the next call
     * builds a fresh, empty list.
     */
    private static ListaPlanoTreino singletonInstance = null;
    private ArrayList<SubPlanoTreino> planoTreino;
    private ArrayList<EvolucaosPlanoTreino> evolucoesFinalizarPlanoTreino;
    /**
     * No constructor sets this map, so its getter returns null until setEvolucoesPlanoTreino is
     * called.
     */
    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;

    public ListaPlanoTreino() {
        this.planoTreino = new ArrayList<SubPlanoTreino>();
        this.evolucoesFinalizarPlanoTreino = new ArrayList();
    }


    public static ListaPlanoTreino getSingletonInstance() {
        if(singletonInstance == null){
            singletonInstance = new ListaPlanoTreino();
        } return singletonInstance;
    }

    /**
     * Clears the static field from any instance; callers that still hold the old instance keep its
     * data.
     */
    public void removeSingletonInstance() {
        singletonInstance = null;
    }
    /**
     * Copies the given elements into a new list; the evolutions list stays null here, which is why
     * the methods below create it on demand.
     */
    public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> plano) {
        planoTreino = new ArrayList<>(plano);
    }

    public void insereExercicio(SubPlanoTreino pT) { planoTreino.add(pT); }
    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return this.evolucoesPlanoTreino;
    }
    public void setEvolucoesPlanoTreino(HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino) {
        this.evolucoesPlanoTreino = evolucoesPlanoTreino;
    }
    public void addEvolucoesFinalizarPlanoTreino(EvolucaosPlanoTreino evolucao) {
        if(this.evolucoesFinalizarPlanoTreino == null){
            this.evolucoesFinalizarPlanoTreino = new ArrayList<>();
        }
        this.evolucoesFinalizarPlanoTreino.add(evolucao);
    }
    /**
     * The argument is not used; the whole list is emptied.
     */
    public void clearEvolucoesFinalizarPlanoTreino(EvolucaosPlanoTreino evolucao) {
        if(this.evolucoesFinalizarPlanoTreino == null){
            this.evolucoesFinalizarPlanoTreino = new ArrayList<>();
        }
        this.evolucoesFinalizarPlanoTreino.clear();
    }
    public ArrayList<EvolucaosPlanoTreino> getEvolucoesFinalizarPlanoTreino() {
        if(this.evolucoesFinalizarPlanoTreino == null){
            this.evolucoesFinalizarPlanoTreino = new ArrayList<>();
        }
        return this.evolucoesFinalizarPlanoTreino;
    }
    public ArrayList<SubPlanoTreino> receberListaExercicios(char tipo) {
        ArrayList<SubPlanoTreino> planoExerciciosTipo = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == tipo) {
                planoExerciciosTipo.add(sP);
            }
        }
        return planoExerciciosTipo;
    }
    
    /**
     * Counts the same entries that receberListaExercicios would return; the result equals
     * receberExerciciosPorPlano.
     */
    public int receberTotalExerciciosPorPlano( char tipo) {
        ArrayList<SubPlanoTreino> planoExerciciosTipo = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == tipo) {
                planoExerciciosTipo.add(sP);
            }
        }
        return planoExerciciosTipo.size();
    }
    
    public ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char tipo) {
        ArrayList<SubPlanoTreino> planoExerciciosTipo = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == tipo) {
                
                // Class matching is by exact, case-sensitive simple name, so only objects whose
                // runtime class is named Alongamentos are left out.
                if(sP.getClass().getSimpleName().equals("Alongamentos") == false) {
                    
                    planoExerciciosTipo.add(sP);
                    
                }
                
            }
        }
        return planoExerciciosTipo;
    }
    
    /**
     * Index-based; an index outside the list throws IndexOutOfBoundsException.
     */
    public SubPlanoTreino receberExerciciosPorIndice(int i) {
        return planoTreino.get(i);
    }
    
    /**
     * The id is compared ignoring case; null when nothing matches all three criteria.
     */
    public SubPlanoTreino receberExercicioPorId(String tipo, char plano, String id) {
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getClass().getSimpleName().equals(tipo) && sP.getPlano() == plano && sP.getIdExercicio().equalsIgnoreCase(id)) {
                return sP;
            }
        } return null;
    }
    
    /**
     * Returns the first entry in list order whose sequence is larger than seq, not the smallest
     * larger one. With sequences 1, 2, 3 and seq 3 nothing qualifies, so it wraps to the first
     * entry (1). A sequence that is not numeric makes parseInt throw NumberFormatException.
     */
    public SubPlanoTreino receberProximoExercicio(int seq, char plano) {
        
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == plano && Integer.parseInt(sP.getSequencia()) > seq) {
                return sP;
            }
        } return receberPrimeiroExercicio(plano);
    }
    
    public SubPlanoTreino receberProximoExercicio(String tipo, int seq, char plano) {
        
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getClass().getSimpleName().equals(tipo) && sP.getPlano() == plano && Integer.parseInt(sP.getSequencia()) > seq) {
                return sP;
            }
        } return receberPrimeiroExercicio(tipo,plano);
    }
    
    /**
     * Keeps the last matching entry in list order. With sequences 1, 2, 3 and seq 1 nothing is
     * lower, so it wraps to the last entry (3); null only when the plan has no entries.
     */
    public SubPlanoTreino receberAnteriorExercicio(int seq, char plano) {
        
        SubPlanoTreino sPx = null;
        
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == plano && Integer.parseInt(sP.getSequencia()) < seq) {
                sPx = sP;
            }
        } if(sPx!=null) {
            return sPx;
        }
        return receberUltimoExercicio(plano);
    }
    
    /**
     * Same wrap-around as above, restricted to entries whose simple class name equals tipo
     * exactly.
     */
    public SubPlanoTreino receberAnteriorExercicio(String tipo ,int seq, char plano) {
        
        SubPlanoTreino sPx = null;
        
        for (SubPlanoTreino sP: planoTreino){
            if(sP.getClass().getSimpleName().equals(tipo) && sP.getPlano() == plano && Integer.parseInt(sP.getSequencia()) < seq) {
                sPx = sP;
            }
        } if(sPx!=null) {
            return sPx;
        }
        return receberUltimoExercicio(tipo, plano);
    }
    
    /**
     * Null when no entry carries this plan character.
     */
    public SubPlanoTreino receberPrimeiroExercicio(char plano) {
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == plano) {
                return sP;
            }
        }return null;
    }
    
    
    public SubPlanoTreino receberPrimeiroExercicio(String tipo, char plano) {
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getClass().getSimpleName().equals(tipo) && sP.getPlano() == plano) {
                return sP;
            }
        }return null;
    }
    
    
    /**
     * Overwrites on each match, so the last entry in list order wins.
     */
    public SubPlanoTreino receberUltimoExercicio(char plano) {
        SubPlanoTreino sPx = null;
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getPlano() == plano) {
                sPx = sP;
            }
        }
        return sPx;
    }
    
    
    
    
    public SubPlanoTreino receberUltimoExercicio(String tipo, char plano) {
        SubPlanoTreino sPx = null;
        for (SubPlanoTreino sP: planoTreino) {
            if(sP.getClass().getSimpleName().equals(tipo) && sP.getPlano() == plano) {
                sPx = sP;
            }
        }
        return sPx;
    }
    
    
    
    /**
     * Objects.equals lets a null name match a null argument; the id of the first match is
     * returned.
     */
    public String receberIdExerciciosPorNome(String nome) {
        for (SubPlanoTreino sP: planoTreino) {
            if(Objects.equals(sP.getNome(), nome)) {
                return sP.getIdExercicio();
            }
        } return null;
    }
    
    
    public int receberExerciciosPorTipo(String classe, char plano ) {
        int i = 0;
        for(SubPlanoTreino sPT: planoTreino) {
            if(sPT.getClass().getSimpleName().equals(classe) && sPT.getPlano() == plano) {
                i++;
            }
        }
        return i;
    }
    
    public int receberExerciciosPorPlano(char plano ) {
        int i = 0;
        for(SubPlanoTreino sPT: planoTreino) {
            if(sPT.getPlano() == plano) {
                i++;
            }
        }
        return i;
    }
    
    /**
     * Returns the specification and then the agonist muscle of the first entry named nomeEx, or
     * null if none. Classes other than TreinoFuncional and Musculacao are cast to Alongamentos.
     */
    public ArrayList<String> receberEspecificacaoExercicios(String nomeEx) {
        ArrayList<String> especificacao = new ArrayList<String>();
        for(SubPlanoTreino sPT: planoTreino) {
            if(sPT.getNome().equals(nomeEx)) {
                especificacao.add(sPT.getEspecificacao());
                if(sPT.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    especificacao.add(((TreinoFuncional)sPT).getMusculoAgonista());
                }else if(sPT.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){
                    especificacao.add(((Musculacao)sPT).getMusculoAgonista());
                } else {
                    especificacao.add(((Alongamentos)sPT).getMusculoAgonista());
                } return especificacao;
            }
        }
        return null;
    }
    
    public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String tipo, char plano) {
        ArrayList<SubPlanoTreino> lista = new ArrayList<SubPlanoTreino>();
        for(SubPlanoTreino sPT: planoTreino) {
            // Unlike the filter in receberListaExerciciosSemAlongamentos, the class name here is
            // compared ignoring case.
            if(sPT.getClass().getSimpleName().equalsIgnoreCase(tipo) && sPT.getPlano() == plano) {
                lista.add(sPT);
            }
        }
        return lista;
    }
    
    /**
     * Sequence is compared as text ignoring case, so "01" does not match "1".
     */
    public SubPlanoTreino receberExerciciosPelaSequencia(String classe, char plano, String seq ) {
        for(SubPlanoTreino sPT: planoTreino) {
            if(sPT.getClass().getSimpleName().equalsIgnoreCase(classe) && sPT.getPlano() == plano && sPT.getSequencia().equalsIgnoreCase(seq)) {
                return sPT;
            }
        }
        return null;
    }
    
    /**
     * Matches on name instead of plan character, so the result may belong to any plan.
     */
    public SubPlanoTreino receberExerciciosPelaSequenciaNome(String classe, String nome, String seq ) {
        for(SubPlanoTreino sPT: planoTreino) {
            if(sPT.getClass().getSimpleName().equalsIgnoreCase(classe) && sPT.getNome().equalsIgnoreCase(nome) && sPT.getSequencia().equalsIgnoreCase(seq)) {
                return sPT;
            }
        }
        return null;
    }
    
    
    public SubPlanoTreino receberExercicioPorId(int pos) { return planoTreino.get(pos); }
    /**
     * Counts all entries across every plan.
     */
    public int receberTamanho() { return planoTreino.size(); }

}
