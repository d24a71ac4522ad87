package com.syrevan.FMFitnessMove.library;

/**
 * Stretching entry of a training plan; series and tempo can be edited after construction, the
 * agonist muscle cannot.
 */
public class Alongamentos extends SubPlanoTreino{

    private String series;
    private String tempo;
    private String musculoAgonista;

    /**
     * Construtor dos alongamentos que recebe as variaveis a construir
     * @params variaveis
     * char plano - "A" para alongamentos
     * String nome - o nome do exercicio
     * String sequencia - a sequencia deste exercicio
     * String series
     * String tempo
     * String figura link da figura do exercicio
     * String especificacao link para o site com a espec do exercicio
     * String idExercicio
     * String musculoAgonista
     * String observacoes
     */
    public Alongamentos(char plano, String nome, String sequencia, String series, String tempo, String figura,
                        String especificacao, String idExercicio, String musculoAgonista, String observacoes) {
        // The parent receives the shared fields in its own order (figura before especificacao),
        // which differs from this constructor's argument order; keep both in step when adding
        // parameters.
        super(plano, nome, sequencia,figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.tempo= tempo;
        this.musculoAgonista = musculoAgonista;
    }

    public String getSeries() {
        return series;
    }

    public String getTempo() {
        return tempo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    @Override
    public Alongamentos clone() {
        // Builds a fresh Alongamentos from the current getter values, so changes made through
        // setSeries or setTempo on the copy do not reach the original; the String fields
        // themselves are shared, which is harmless because String is immutable.
        return new Alongamentos(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getTempo(), super.getFigura(),
                super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(), super.getObservacoes());
    }

}
