/*
 * Holds one block of the week view: an id, a name, a time span, a colour, and the payloads that
 * screens read back through the view's listeners. WeekView reads the start, end, colour, name and
 * overap flag to place and paint the block. When a reservation is set, the room reservations view
 * draws occupancy instead of the name. Task details live in a string map that the setTaskDetails
 * overloads fill under fixed keys, each overload also storing the caller's type string under
 * "type".
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One block of a WeekView: a name, a start and end time and a colour. The screens attach their
 * own data to it: a Reservation (PT availability, room blocks) or the task details, a map of
 * named strings.
 */
public class WeekViewEvent {
    private long mId;
    private String mName;
    /**
     * The Calendars are kept as given: the getters return the same objects, so changing one moves
     * the event.
     */
    private Calendar mStartTime;
    private Calendar mEndTime;
    /**
     * Stays 0 until setColor is called, which is a fully transparent colour: the fill shows
     * nothing and the text is drawn black.
     */
    private int mColor;
    /**
     * Null unless set; the room reservations view then draws the plain block.
     */
    private Reservation mReservation;
    /**
     * Created here, so getTaskDetails never returns null. The overloads add to it and never clear
     * it, so keys from an earlier call stay unless overwritten.
     */
    private HashMap<String, String> mTaskDetails = new HashMap<String, String>();

    /** Drawn over the other events of its day at the full column width (the block being placed). */
    public boolean overap = false;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.mId = id;
        this.mName = name;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        this.mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        this.mEndTime = endTime;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public Reservation getReservation() {
        return mReservation;
    }

    public void setReservation(Reservation reservation) {
        this.mReservation = reservation;
    }

    public HashMap<String, String> getTaskDetails() {
        // Returns the live map, not a copy, so changes made by callers show in the event.
        return mTaskDetails;
    }

    /** True when the event starts at midnight and lasts a whole day or more. */
    public boolean isAllDay() {
        // Only the hour and minute of the start are checked. For example, 00:00 to the next 00:00
        // is exactly 24 h, so true; 00:00 to 23:59 is false.
        return mStartTime.get(Calendar.HOUR_OF_DAY) == 0 && mStartTime.get(Calendar.MINUTE) == 0
                && mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis() >= 24L * 60 * 60 * 1000;
    }

    /** Details of a task ("T", or "TT" for tasks of type 1), in the order of the calendar's task fields. */
    public void setTaskDetails(String type, String idTipoTarefa, String tipoTarefa, String nome, String numSocio,
                               String gestorCliente, String statusTarefa, String corStatusTarefa, String responsavel,
                               String idConfirmacao, String corConfirmacao, String observacoes, String dataFinalTarefa,
                               String idTarefa, String data_tarefa, String hora_tarefa, String showDateTime,
                               String numFuncionarioResponsavel, String cargoResponsavel, String temCodigo, String temPt,
                               String temDataHora, String finalizarMobile, String codigo, String fk_idStatusTarefa,
                               String numeroTelemovel, String email, String hasApp, String profiles,
                               String idStatusClientes, String dataInscricao, String dataUltimaEntrada,
                               String dataDeNascimento, String isPT, String archived) {
        mTaskDetails.put("type", type);
        mTaskDetails.put("idTipoTarefa", idTipoTarefa);
        mTaskDetails.put("tipoTarefa", tipoTarefa);
        mTaskDetails.put("nome", nome);
        mTaskDetails.put("numSocio", numSocio);
        mTaskDetails.put("gestorCliente", gestorCliente);
        mTaskDetails.put("statusTarefa", statusTarefa);
        mTaskDetails.put("corStatusTarefa", corStatusTarefa);
        mTaskDetails.put("responsavel", responsavel);
        mTaskDetails.put("idConfirmacao", idConfirmacao);
        mTaskDetails.put("corConfirmacao", corConfirmacao);
        mTaskDetails.put("observacoes", observacoes);
        // The same value is stored under both dataFimTarefa and dataFinalTarefa, so either key can
        // be read.
        mTaskDetails.put("dataFimTarefa", dataFinalTarefa);
        mTaskDetails.put("dataFinalTarefa", dataFinalTarefa);
        mTaskDetails.put("idTarefa", idTarefa);
        mTaskDetails.put("data_tarefa", data_tarefa);
        mTaskDetails.put("hora_tarefa", hora_tarefa);
        mTaskDetails.put("showDateTime", showDateTime);
        mTaskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        mTaskDetails.put("cargoResponsavel", cargoResponsavel);
        mTaskDetails.put("temCodigo", temCodigo);
        mTaskDetails.put("temPt", temPt);
        mTaskDetails.put("temDataHora", temDataHora);
        mTaskDetails.put("finalizarMobile", finalizarMobile);
        mTaskDetails.put("codigo", codigo);
        mTaskDetails.put("fk_idStatusTarefa", fk_idStatusTarefa);
        mTaskDetails.put("numeroTelemovel", numeroTelemovel);
        mTaskDetails.put("email", email);
        mTaskDetails.put("hasApp", hasApp);
        mTaskDetails.put("profiles", profiles);
        mTaskDetails.put("idStatusClientes", idStatusClientes);
        mTaskDetails.put("dataInscricao", dataInscricao);
        mTaskDetails.put("dataUltimaEntrada", dataUltimaEntrada);
        mTaskDetails.put("dataDeNascimento", dataDeNascimento);
        mTaskDetails.put("isPT", isPT);
        mTaskDetails.put("archived", archived);
    }

    /** Details of an employee's schedule ("AG"). */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String nickname, String titulo,
                               String cargoResponsavel, String numFuncionarioResponsavel, String observacoes) {
        // Shares the type, cargoResponsavel, numFuncionarioResponsavel and observacoes keys with
        // the task overload; on an event that already had task details, these are overwritten and
        // the other keys stay.
        mTaskDetails.put("type", type);
        mTaskDetails.put("idtipoHorario", idtipoHorario);
        mTaskDetails.put("tipoHorario", tipoHorario);
        mTaskDetails.put("nickname", nickname);
        mTaskDetails.put("titulo", titulo);
        mTaskDetails.put("cargoResponsavel", cargoResponsavel);
        mTaskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        mTaskDetails.put("observacoes", observacoes);
    }

    /** Details of a blocked slot ("B"); employees, taskTypes and scheduleTypes are ";"-joined id lists. */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String titulo, String observacoes,
                               String employees, String taskTypes, String scheduleTypes, String id) {
        // idtipoHorario, tipoHorario, titulo and observacoes are the same keys the schedule
        // overload writes, so calling both leaves the later values.
        mTaskDetails.put("type", type);
        mTaskDetails.put("idtipoHorario", idtipoHorario);
        mTaskDetails.put("tipoHorario", tipoHorario);
        mTaskDetails.put("titulo", titulo);
        mTaskDetails.put("observacoes", observacoes);
        mTaskDetails.put("employees", employees);
        mTaskDetails.put("taskTypes", taskTypes);
        mTaskDetails.put("scheduleTypes", scheduleTypes);
        mTaskDetails.put("id", id);
    }
}
