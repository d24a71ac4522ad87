/*
 * An exercise entry that adds sets, load, repetitions, rest interval, time and the agonist muscle
 * to the common exercise fields, plus regCarga and regRepeticoes, and can copy itself through
 * clone.
 */
package com.syrevan.FMFitnessMove.library;

public class TreinoFuncional extends SubPlanoTreino{
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String musculoAgonista;
	private String tempo;
    private String regRepeticoes;
    private String regCarga;
	

	/**
	 * Arguments begin with plano, nome and sequencia, then mix this class's fields with the
	 * parent's. regCarga comes before regRepeticoes, so callers must match this order exactly.
	 */
	public TreinoFuncional(char plano, String nome, String sequencia,
			String series, String carga, String repeticoes, String intervalo, String figura,
			String especificacao, String idExercicio, String musculoAgonista, String tempo, String observacoes, String regCarga, String regRepeticoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.tempo  = tempo;
        this.regRepeticoes = regRepeticoes;
        this.regCarga = regCarga;

	}
	public String getSeries() {
		return series;
	}
	public String getCarga() {
		return carga;
	}
	public String getRepeticoes() {
		return repeticoes;
	}
	public String getIntervalo() {
		return intervalo;
	}
	
	public String getTempo() {
		return tempo;
	}
	public String getMusculoAgonista() {
		return musculoAgonista;
	}

    public String getRegRepeticoes() {
        return regRepeticoes;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public void setRegCarga(String regCarga) {
        this.regCarga = regCarga;
    }

    public void setRegRepeticoes(String regRepeticoes) {
        this.regRepeticoes = regRepeticoes;
    }

    public void setSeries(String series) {
		this.series = series;
	}
	public void setCarga(String carga) {
		this.carga = carga;
	}
	public void setRepeticoes(String repeticoes) {
		this.repeticoes = repeticoes;
	}
	public void setIntervalo(String intervalo) {
		this.intervalo = intervalo;
	}
	public void setTempo(String tempo) {
		this.tempo = tempo;
	}
	@Override
	public TreinoFuncional clone(){
		// Builds the copy through the constructor, so only constructor fields carry over. video,
		// id_planoExercicio, finalizado, datafinalizado, prescriptionValues, lastRecord, the
		// image, colapsed, exerciseMainCategory and imageUrl start at their defaults, and the copy
		// has no observers. The strings themselves are shared, and since strings are immutable the
		// two copies stay independent.
		TreinoFuncional t = new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(), this.getRepeticoes(), this.getIntervalo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(), this.getTempo(), super.getObservacoes(), this.getRegCarga(), this.getRegRepeticoes());
		return t;
	}

}
