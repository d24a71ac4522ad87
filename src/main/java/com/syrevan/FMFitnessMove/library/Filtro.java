/*
 * Holds one filter entry: an integer id, a description, an active flag, many Boolean and Integer
 * flags, two integer lists and a string list. Instances sort by id through compareTo.
 */
package com.syrevan.FMFitnessMove.library;

import java.util.ArrayList;

public class Filtro implements Comparable<Filtro>{

    public Integer id;
    public String desc;
    public Boolean active;
    public Boolean add;
    public Boolean remove;
    public Boolean edit;
    public Integer addInt;
    public Integer removeInt;
    public Integer editInt;
    public Integer addTime;
    public Integer editTime;
    public Integer removeTime;
    public Integer addTask;
    public Integer editTaskHour;
    public Integer editTaskEmp;
    /**
     * Only these flags and the three lists start with values; every other Integer and Boolean
     * field stays null until assigned, so check before unboxing.
     */
    public Integer hasTaskSpaceConfig = 0;
    public Integer podeAlternar = 0;
    public Integer isWorkflowTask = 0;
    public Integer hasSubTasks = 0;
    public Integer isRepeatable = 0;
    public Boolean blockable = false;
    public Integer cancelTask;
    public Integer reopenTask;
    public ArrayList<String> allowedSchedules = new ArrayList<>();

    public ArrayList<Integer> pais = new ArrayList<>();
    public ArrayList<Integer> filhos = new ArrayList<>();
    /**
     * Package-private, unlike the other fields, so only classes in this package can read or set it
     * directly.
     */
    boolean expanded = false;

    public Filtro(Integer i, String d, Boolean a) {
        this.id = i;
        this.desc = d;
        this.active = a;

    }


    /**
     * Orders filters by id only. Filters with equal ids compare as 0.
     */
    @Override
    public int compareTo(Filtro f) {
        return Integer.compare(this.id, f.id);
    }
}
