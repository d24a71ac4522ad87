/*
 * Holds one exercise entry of a training plan: text fields fixed at construction, plus state that
 * can change later, such as sequence, completion, prescribed values, past records and a bitmap
 * loaded afterwards. Subclasses add their own fields and supply clone. Entries sort by their
 * sequence text read as an integer. The class extends Observable so that a view can be told when
 * the exercise image arrives.
 */
package com.syrevan.FMFitnessMove.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino>{
    public Integer exerciseMainCategory;
	/**
	 * Starts true, so a new entry stays collapsed until setColapsed(false) is called.
	 */
	private boolean colapsed = true;
	private char plano;
	private String nome;
	private String sequencia;
	private String figura;
	private String especificacao;
	private String observacoes;
	private String idExercicio;
	private Integer id_planoExercicio;
	private String video;
    private Boolean finalizado;
    private Date datafinalizado;
    /**
     * Stays null until the first addLastRecord call, so callers of getLastRecord must allow for
     * null.
     */
    private ArrayList<Record> lastRecord;
    /**
     * Created when the object is built, so getPrescriptionValues on a new entry returns an empty
     * list, not null.
     */
    private ArrayList<PrescriptionValue> prescriptionValues= new ArrayList<>();
    private Bitmap imageExercise;
    public String imageUrl;
	
	public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes) {
		super();
		this.plano = plano;
		this.nome = nome;
		this.sequencia = sequencia;
		this.figura = figura;
		this.especificacao = especificacao;
		this.observacoes = observacoes;
        this.idExercicio = idExercicio;
	}
	
	
	/**
	 * Returns the field itself rather than a copy, so changes the caller makes to the list show up
	 * in this entry.
	 */
	public ArrayList<PrescriptionValue> getPrescriptionValues() {
        return prescriptionValues;
    }
	
	public void addPrescriptionValues(PrescriptionValue p) {
        if(prescriptionValues==null) prescriptionValues = new ArrayList<PrescriptionValue>();
        prescriptionValues.add(p);
    }
    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    /**
     * Creates the list on the first add; records keep the order in which they were added.
     */
    public void addLastRecord(Record r) {
        if(lastRecord==null) lastRecord = new ArrayList<Record>();
        lastRecord.add(r);
    }
    public char getPlano() {
		return plano;
	}
	public String getNome() {
		return nome;
	}

	public String getSequencia() {
		return sequencia;
	}
	public void setSequencia(String sequencia) {
		this.sequencia = sequencia;
	}
	public String getFigura() {
		return figura;
	}
	public String getEspecificacao() {
		return especificacao;
	}
	public String getObservacoes() {
		return observacoes;
	}
	public String getIdExercicio() {
		return idExercicio;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

	public boolean isColapsed() {
		return colapsed;
	}


	public void setColapsed(boolean colapsed) {
		this.colapsed = colapsed;
	}
	
	/**
	 * Each subclass builds a new object of its own type; which fields carry over is decided by
	 * that subclass.
	 */
	public abstract SubPlanoTreino clone();
	
	public String getVideo() {
		return video;
	}
	public Integer getId_planoExercicio() {
		return id_planoExercicio;
	}

	public void setId_planoExercicio(Integer id_planoExercicio) {
		this.id_planoExercicio = id_planoExercicio;
	}


	public void setVideo(String video) {
		this.video = video;
	}
	public Boolean getFinalizado() {
		return finalizado;
	}


	public void setFinalizado(Boolean finalizado) {
		this.finalizado = finalizado;
	}


	public Date getDatafinalizado() {
		return datafinalizado;
	}


	public void setDatafinalizado(Date datafinalizado) {
		this.datafinalizado = datafinalizado;
	}


    public void setImageExercise(Bitmap imageExercise) {
        this.imageExercise = imageExercise;
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set, and it clears the flag afterwards. Observers get a null argument,
        // so they must read the bitmap back through getImageExercise.
        setChanged();
        notifyObservers();
    }

    public Bitmap getImageExercise() {
        return imageExercise;
    }

    /**
     * Orders by the sequence parsed as an integer, so "10" sorts after "9". A non-numeric or null
     * sequence throws. Equal sequences return 0.
     */
    @Override
    public int compareTo(SubPlanoTreino sub) {
        return Integer.compare(Integer.parseInt(sequencia), Integer.parseInt(sub.sequencia));
    }

    /**
     * One past result for the exercise, held as plain public fields set by the constructor.
     */
    public static class Record {
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String registo;
        public Integer idEvolucoesTreino;
        public String descricao;
        public String iconName;
        public String abreviatura;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura) {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }

    }

    /**
     * A prescribed value for one parameter of the exercise, held as text in valorPrescrito.
     */
    public static class PrescriptionValue {
        public String tag;
        public String parametro;
        public String valorPrescrito;

        public PrescriptionValue(String tag, String parametro, String valorPrescrito) {
            this.tag = tag;
            this.parametro = parametro;
            this.valorPrescrito = valorPrescrito;
        }

    }
}
