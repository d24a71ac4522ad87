/*
 * Subclass of SubPlanoTreino: the parent keeps plano, nome, sequencia, figura, especificacao,
 * idExercicio and observacoes, and this class adds nine string fields. Six of them (series, carga,
 * repeticoes, intervalo, regCarga, regCargaRM) have setters. clone rebuilds an equal object
 * through the constructor.
 */
package com.syrevan.FMFitnessMove.library;

public class Musculacao extends SubPlanoTreino {
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String musculoAgonista;
	private String idExercicioAlongamento;
	private String numeroMaq;
	private String regCarga;
	private String regCargaRM;

	/**
	 * Arguments are interleaved: seven go to the parent constructor and nine are stored here.
	 * Callers must follow this exact order, since most adjacent parameters are Strings and a swap
	 * still compiles.
	 */
	public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio, String musculoAgonista, String idExercicioAlongamento, String numeroMaq, String observacoes, String regCarga, String regCargaRM){
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);

		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.idExercicioAlongamento = idExercicioAlongamento;
		this.numeroMaq = numeroMaq;
		this.regCarga = regCarga;
		this.regCargaRM = regCargaRM;
	}

	public String getSeries() { return series; }

	public String getCarga() { return carga; }

	public String getRepeticoes() { return repeticoes; }

	public String getIntervalo() { return intervalo; }

	public String getMusculoAgonista() { return musculoAgonista; }

	public String getIdExercicioAlongamento() { return idExercicioAlongamento; }

	public String getNumeroMaquina() { return numeroMaq; }

	public String getRegCarga() {
		return regCarga;
	}

	public String getRegCargaRM() {
		return regCargaRM;
	}

	public void setRegCarga(String regCarga) { this.regCarga = regCarga; }

	public void setRegCargaRM(String regCargaRM) {
		this.regCargaRM = regCargaRM;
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

	@Override
	public Musculacao clone(){

		Musculacao clone = new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(), this.getRepeticoes(), this.getIntervalo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(), this.getIdExercicioAlongamento(), this.getNumeroMaquina(), super.getObservacoes(), this.getRegCarga(), this.getRegCargaRM());

		return clone;
	}
}
