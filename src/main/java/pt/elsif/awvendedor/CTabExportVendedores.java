package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * The seller's configuration: the first row of ConfiguraExportVendedores (the seller, the
 * warehouse, the document types and the last transport guide of the import).
 */
public class CTabExportVendedores implements Serializable {
	private static final long serialVersionUID = 4187752390631574204L;

	int NumRegisto = 0;
	String UtilAssoc = "";
	String Vendedor = "";
	String Armazem = "";
	String VendaPronto = "";
	String VendaProntoB = "";
	String VendaCredito = "";
	String VendaCreditoB = "";
	String DVendaPronto = "";
	String DVendaProntoB = "";
	String DVendaCredito = "";
	String DVendaCreditoB = "";
	String VendedorVCreditoLoja = "";
	String VendedorVCreditoLojaR = "";
	String VendedorDVCreditoLoja = "";
	String VendedorDocConfere = "";
	String GuiaRemessa = "";
	String Encomenda = "";
	String CredCli = "";
	String CredCliB = "";
	String TipoCaixa = "";
	String LastGuiaTipo = "";
	String LastGuiaNum = "";
	String LastGuiaAno = "";
	String LastGuiaATDocCodeID = "";
	// yyyy-MM-dd; "" while the date of the VAT change is not loaded
	String DataAltIva = "";
	String DataUltExport = "";
	String HoraUltExport = "";
	// 1 = movements locked after sending the data, -1 = locked
	int BloqMovDepoisTransf = 0;
	// 0 = deletion not allowed
	int EliEncomendas = 0;
	int EliFacturas = 0;
	int EliRecibos = 0;

	/**
	 * Reads only the first row. Returns false when the table is empty.
	 */
	public boolean LoadDB(Context ctx) {
		boolean lret = false;
		DB_Empresa dbempresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbempresa.open();
		Cursor crs = dbempresa.Database().rawQuery("Select * from ConfiguraExportVendedores", null);
		if (crs != null) {
			if (crs.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, crs);
				lret = true;
			}
			crs.close();
		}
		dbempresa.close();
		return lret;
	}

	/**
	 * " and table.field in (...)" with the seller's document types, to put into a Where clause
	 * as it is; "" (no restriction) when no type is configured.
	 */
	public String sqlTiposMov(String table, String field) {
		LinkedHashSet<String> tipos = new LinkedHashSet<String>();
		for (String t : new String[] { VendaPronto, VendaProntoB, VendaCredito, VendaCreditoB,
				DVendaPronto, DVendaProntoB, DVendaCredito, DVendaCreditoB, VendedorVCreditoLoja,
				VendedorVCreditoLojaR, VendedorDVCreditoLoja, VendedorDocConfere, GuiaRemessa,
				Encomenda, CredCli, CredCliB, TipoCaixa }) {
			if (t != null && t.trim().length() > 0) tipos.add("'" + t.replace("'", "''") + "'");
		}
		if (tipos.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		for (String t : tipos) sb.append(sb.length() == 0 ? "" : ",").append(t);
		return " and " + table + "." + field + " in (" + sb + ") ";
	}
}
