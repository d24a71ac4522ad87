/*
 * Holds the data for one filter type: its id, label, table name and an optional widget tag, plus
 * three fields (active, filterResult, onlySelection) that callers change and that start as false
 * or empty.
 */
package com.syrevan.FMFitnessMove.library;

public class TipoFiltros {
	//idTiposFiltro, descricao, tableName
	public int idTiposFiltro;
	public String descricao;
	public String tableName;
    public String widgetTypeTag;
	public Boolean active = false;
	public String filterResult = "";
    public Boolean onlySelection = false;
	/**
	 * This constructor leaves widgetTypeTag null.
	 */
	public TipoFiltros(int idTiposFiltro, String descricao, String tableName) {
		super();
		this.idTiposFiltro = idTiposFiltro;
		this.descricao = descricao;
		this.tableName = tableName;
	}
    public TipoFiltros(int idTiposFiltro, String descricao, String tableName, String widgetTypeTag) {
        super();
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
        this.widgetTypeTag = widgetTypeTag;
    }
}
