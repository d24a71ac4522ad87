package com.syrevan.FMFitnessMove.library;

/**
 * Cardio entry of a training plan; every prescription and recorded value is a String, so numeric
 * checks happen wherever these are read.
 */
public class CardioFitness extends SubPlanoTreino{

    private String tempo;
    private String velocidade;
    /**
     * Field spelling differs from the getter getInclinacaoNivel but matches setInclinacaiNivel;
     * renaming one needs the other accessors checked too.
     */
    private String inclinacaiNivel;
    private String FCT;


    /**
     * Recorded values (distance, calories, heart rate) kept apart from the prescribed tempo and
     * velocidade, and set individually after construction.
     */
    private String regDistancia,regCalorias,regFrequenciaCardiaca;


    /**
     * Construtor dos treino cardio fitness que recebe as variaveis a construir
     * @params variaveis
     * char plano - "C" para cardio fitness
     * String nome - o nome do exercicio
     * String sequencia - a sequencia deste exercicio
     * String tempo
     * String velocidade
     * String inclinacaoNivel
     * String fct
     * String figura link da figura do exercicio
     * String especificacao link para o site com a espec do exercicio
     */
    public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel,
                         String fct, String figura, String especificacao, String idExercicio, String observacoes, String regDistancia,
                         String regCalorias, String regFrequenciaCardiaca) {
        super(plano, nome, sequencia, figura , especificacao, idExercicio, observacoes);
        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaiNivel=inclinacaoNivel;
        this.FCT = fct;
        this.regDistancia = regDistancia;
        this.regCalorias =regCalorias;
        this.regFrequenciaCardiaca = regFrequenciaCardiaca;
    }

    public String getTempo() {
        return tempo;
    }

    public String getVelocidade() {
        return velocidade;
    }

    public String getInclinacaoNivel() {
        return inclinacaiNivel;
    }

    public String getFCT() {
        return FCT;
    }

    public String getRegDistancia() {
        return regDistancia;
    }

    public String getRegCalorias() {
        return regCalorias;
    }

    public String getRegFrequenciaCardiaca() {
        return regFrequenciaCardiaca;
    }

    public void setRegFrequenciaCardiaca(String regFrequenciaCardiaca) {
        this.regFrequenciaCardiaca = regFrequenciaCardiaca;
    }

    public void setRegDistancia(String regDistancia) {
        this.regDistancia = regDistancia;
    }

    public void setRegCalorias(String regCalorias) {
        this.regCalorias = regCalorias;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public void setVelocidade(String velocidade) {
        this.velocidade = velocidade;
    }

    /**
     * The setter name keeps the field's spelling, so it does not pair by name with
     * getInclinacaoNivel.
     */
    public void setInclinacaiNivel(String inclinacaiNivel) {
        this.inclinacaiNivel = inclinacaiNivel;
    }

    public void setFCT(String FCT) {
        this.FCT = FCT;
    }


    @Override
    public CardioFitness clone() {
        // Copies every field through the getters; the order of the fourteen String arguments must
        // match the constructor, where the three reg values come last, after observacoes.
        return new CardioFitness(super.getPlano(), super.getNome(), super.getSequencia(), this.getTempo(), this.getVelocidade(),
                this.getInclinacaoNivel(), this.getFCT(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes(),
                this.getRegDistancia(), this.getRegCalorias(), this.getRegFrequenciaCardiaca());
    }

}
