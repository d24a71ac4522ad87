/*
 * Plain mutable record of one scheduled slot or booking. Every field is public, and each of the
 * four constructors fills a different subset, so the rest keep their declared defaults or Java's
 * zero and null. Two static comparators sort lists of these records in time order, one by start
 * and one by regist, and mFrequency is read and written through a getter and setter. No method
 * ties the fields to each other, so callers must keep start, end and duration consistent
 * themselves.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.Comparator;

public class Reservation {
    public int id;
    public String hasApp;
    public String obs;
    public String data_tarefa;
    public String hora_tarefa;
    public String dataFimTarefa;
    public int confirmadoPorProf;
    public String dataBloqueioPreReservasMobile;
    public String fk_idTipoTarefa;
    public String fk_idStatusGlobalTarefas;
    public String fk_idTarefas;
    public String tipoTarefa;
    public String estadoTarefa;
    public String nome;
    public String email;
    public String numeroTelemovel;
    public String corTarefa;
    public String funcionarioAtribuidor;
    public String mFrequency = null;
    public int idHorarioFuncionarios;
    public Calendar start;
    public Calendar end;
    public int duration;
    public int nReservations = 0;
    /**
     * Default capacity for any constructor that does not set it. Only the constructor taking
     * nReservations and maxReservations overrides it; the others leave 0 booked out of 9999.
     */
    public int maxReservations = 9999;
    public int state;
    public boolean definitive = true;
    public boolean entrie = false;
    public boolean sendNotification = false;
    public boolean hasEntry = false;
    public String entryDate = "";
    public String tipoSocio = "";
    public Integer fk_idStatusClientes = 1;
    public String descStatusCliente = "";
    public String corStatusCliente = "";
    public int idReservation;
    public Calendar regist;
    public int idRelacaoTipoTarefaDuracao;
    public int fk_numSocio;
    public int fk_numFuncionario;
    public String origin;
    public Integer originalPosition; //util para saber a posicao original deste no array
    /**
     * Built from a schedule entry. idReservation, regist, fk_numSocio and fk_numFuncionario stay 0
     * or null, so objects made here cannot be sorted with orderByRegist.
     */
    public Reservation(int idHorarioFuncionarios, Calendar start, Calendar end, int duration, int state) {
        this.idHorarioFuncionarios = idHorarioFuncionarios;
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
    }
    public Reservation(Calendar start, Calendar end, int duration, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
    }

    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
    }
    /**
     * The only constructor that sets regist, so only objects built here are ready for
     * orderByRegist. nReservations and maxReservations keep 0 and 9999.
     */
    public Reservation(int idReservation, Calendar regist, Calendar start, Calendar end, int idRelacaoTipoTarefaDuracao, int duration,int state,int fk_numSocio,int fk_numFuncionario)
    {
        this.idReservation = idReservation;
        this.regist = regist;
        this.start = start;
        this.end = end;
        this.idRelacaoTipoTarefaDuracao = idRelacaoTipoTarefaDuracao;
        this.duration = duration;
        this.state = state;
        this.fk_numSocio = fk_numSocio;
        this.fk_numFuncionario = fk_numFuncionario;
    }
    /**
     * Three-way comparison on regist for an ascending sort. Both records need a non-null regist,
     * or the first dereference throws NullPointerException.
     */
    public static Comparator<Reservation> orderByRegist = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation e1, Reservation e2) {
            if (e1.regist.before(e2.regist))
                return -1;
            else if(e1.regist.equals(e2.regist))
                return 0;
            else
                return 1;
        }
    };
    /**
     * Same comparison on start, so slots sort earliest first. For example, a 09:00 start against a
     * 10:30 start returns -1. start must be non-null on both records.
     */
    public static Comparator<Reservation> orderByStart = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation e1, Reservation e2) {
            if (e1.start.before(e2.start))
                return -1;
            else if(e1.start.equals(e2.start))
                return 0;
            else
                return 1;
        }
    };

    /**
     * mFrequency starts null, so this returns null until setFrequency has been called.
     */
    public String getFrequency()
    {
        return mFrequency;
    }
    public void setFrequency(String frequency)
    {
        mFrequency = frequency;
    }

}
