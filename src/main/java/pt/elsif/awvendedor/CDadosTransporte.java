/*
 * Carries the transport data of one document from Doc.PreparaDadosTransporte, which proposes it
 * from the seller's warehouse and the client's address, to Doc.fecha, which writes it as one
 * DadosTransporte row of the closed document.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;

/**
 * Transport data of a document: dates and the loading and unloading places. Every field starts
 * as "".
 */
public class CDadosTransporte implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Doc.PreparaDadosTransporte sets this to "C", but Doc.gravaDadosTransporte writes "C" itself
	 * and never reads this field.
	 */
	public String CliFor = "";
	/**
	 * PreparaDadosTransporte fills Data_Inicio with the document date (or today when the document
	 * has none) and Hora_Inicio with the current HH:mm; the end, delivery and reception fields
	 * stay "".
	 */
	public String Data_Inicio = "";
	public String Hora_Inicio = "";
	public String Data_Fim = "";
	public String Hora_Fim = "";
	public String Data_Entrega = "";
	public String Data_Recepcao = "";

	/**
	 * Copied from MainMod.config_Armazem; when the warehouse's Carga_ArmazemDescricao is blank,
	 * its Descricao is used instead.
	 */
	public String Carga_ArmazemDescricao = "";
	public String Carga_Localizacao = "";
	public String Carga_CodPostal = "";
	public String Carga_Rua = "";
	public String Carga_Policia = "";
	public String Carga_Morada = "";
	public String Carga_Localidade = "";
	public String Carga_Distrito = "";
	public String Carga_Pais = "";
	public String Carga_EntregaID = "";

	/**
	 * PreparaDadosTransporte leaves Descarga_ArmazemDescricao, Descarga_Localizacao and
	 * Descarga_EntregaID as "", and fills the rest from the client's delivery address when its
	 * Morada is set, otherwise from the main address.
	 */
	public String Descarga_ArmazemDescricao = "";
	public String Descarga_Localizacao = "";
	public String Descarga_CodPostal = "";
	public String Descarga_Rua = "";
	public String Descarga_Policia = "";
	public String Descarga_Morada = "";
	public String Descarga_Localidade = "";
	public String Descarga_Distrito = "";
	public String Descarga_Pais = "";
	public String Descarga_EntregaID = "";
}
