package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints reports to a Bluetooth printer through zprinter. The filter fields must be set before a
 * print method is called.
 */
public class ImprimeDocs 
{

	private BluetoothPrinter zprinter;
	Context m_ctx;
	private String m_lastError = "";
	// PARAMETROS OPCIONAIS
	int m_portes = 0;
	int m_servicos = 0;
	// RECEBE NA IMPRESSAO OS VALORES PARA FILTRO
	String m_dataini = "";
	String m_datafim = "";
	String m_grupo = "";
	String m_familia = "";
	String m_subfamilia = "";
	String m_ordenacao = "";
	String m_produto = "";

	/**
	 * Prints the movement journal for m_dataini to m_datafim, one line per document, then a total
	 * for each Tipo. Returns true only if at least one row was printed.
	 */
	private boolean ImprimeDiario58mm() {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok;
			ok=false;
			try {
				// totalizador dos totais
				CTotalizador ot = new CTotalizador();
				Cursor C = getDiarioCursorSQL(db);
				// A null cursor returns false before anything is sent to the printer.
				if (C == null) {
					return ok;
				}
				// An empty result prints nothing, not even the header, and the method returns
				// false.
				ok = C.moveToFirst();
				if (ok) {
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
						PrintLogo();
					}
					this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					this.zprinter.SetBold(2);
					this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					this.zprinter.NewLine();
					this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					this.zprinter.SetBold(0);
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.NewLine();
					this.zprinter.SetBold(1);
					this.zprinter.L("Diario de Movimentos ");
					this.zprinter.NewLine();
					this.zprinter.SetBold(0);
					this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
					this.zprinter.NewLine();

					this.zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.NewLine();

					this.zprinter.L("Data");
					this.zprinter.L("Tipo",10);
					this.zprinter.L("Numero",14);
					this.zprinter.R("Total");
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					do {
						this.zprinter.NewLine();


						double docTotal = 0;
						this.zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(C,"Data")));
						this.zprinter.L(FuncoesDB.cs(C,"Tipo"),10);
						this.zprinter.L(FuncoesDB.cs(C,"Numero"),14);
						docTotal = C.getDouble(C.getColumnIndex("TotalDoc"));
						// documentos anulados contam como zero
						if (FuncoesDB.cs(C,"Estado").equals("A")) docTotal=0;
						this.zprinter.R(Funcoes.string_FDNum(docTotal,MainMod.config_ParamGeral.CasaDec));
						ot.setValue(C.getString(C.getColumnIndex("Tipo")),"TOTAL de (" + C.getString(C.getColumnIndex("Tipo")) + ") " + C.getString(C.getColumnIndex("TipoDesc")), C.getDouble(C.getColumnIndex("TotalDoc")), "total");

					} while (C.moveToNext());
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.SetBold(1);
					this.zprinter.NewLine();

					// One block is printed for each Tipo collected in ot, each with its
					// description and its summed "total".
					for(Map.Entry<String,Map<String,Double>> l_value : ot.values().entrySet())
					{
						this.zprinter.L(ot.getDesc(l_value.getKey()));
						this.zprinter.NewLine();
						this.zprinter.R(Funcoes.string_FDNum(l_value.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
						this.zprinter.NewLine();
					}
				} else {
					ok = false;
				}
				C.close();
				// The final blank lines and bold reset are only sent when a report was printed.
				if (ok) {
					this.zprinter.NewLine();
					this.zprinter.SetBold(0);
					this.zprinter.NewLine();
					this.zprinter.NewLine();
					this.zprinter.NewLine();
					this.zprinter.NewLine();
				}
			} catch (Exception ex) {
				// The error is kept in m_lastError and not rethrown; the method returns whatever
				// ok held when the error occurred.
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();

			}
			return ok;
		} finally
		{
			// This runs on every exit path, including the early return on a null cursor, so the
			// database is closed each time.
			if (db.Database().isOpen()) db.close();
		}
	}

	private boolean ImprimeRelAtrib80mm(String docs) {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok = false;
			try {
				// The report comes from the last saved settings, not from the docs argument.
				String lastRel = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib","");
				String lastRelData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData","");
				ok = true;
				if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
					PrintLogo();
				}
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
				this.zprinter.SetBold(2);
				this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
				this.zprinter.NewLine();
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				this.zprinter.SetBold(0);
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.NewLine();
				this.zprinter.SetBold(1);
				this.zprinter.L("Relatorio de Transferencia de atribui\u00e7\u00f5es incompletas ");
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.L("De " + lastRelData);
				this.zprinter.NewLine();
				this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				// The list is separated by ";". An empty setting splits into one empty string, so
				// a single blank line is printed.
				String[] docssList = lastRel.split(";");
				for (String docNum:docssList)
				{
					this.zprinter.NewLine();
					this.zprinter.L(docNum);
				}
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.SetBold(1);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();
				return ok;
			}
			return true;
		} finally
		{
			if (db.Database().isOpen()) db.close();
		}
	}

	private boolean ImprimeRelAtrib58mm(String docs) {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok = false;
			try {
				String lastRel = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib","");
				String lastRelData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData","");
				ok = true;
				if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
					PrintLogo();
				}
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
				this.zprinter.SetBold(2);
				this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
				this.zprinter.NewLine();
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				this.zprinter.SetBold(0);
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.NewLine();
				this.zprinter.SetBold(1);
				this.zprinter.L("Relatorio de Transferencia de atribui\u00e7\u00f5es incompletas ");
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.L("De " + lastRelData);
				this.zprinter.NewLine();
				this.zprinter.L("Emissao [" + Funcoes.string_getCurrentDateTime() + "]");
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				String[] docssList = lastRel.split(";");
				for (String docNum:docssList)
				{
					this.zprinter.NewLine();
					this.zprinter.L(docNum);
				}
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.SetBold(1);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();
				return ok;
			}
			return true;
		} finally
		{
			if (db.Database().isOpen()) db.close();
		}
	}


	/**
	 * Builds the product stock query from the filter fields. Blank filters are left out. The
	 * caller owns the returned cursor.
	 */
	private Cursor getExistenciasCursorSQL(DB_Empresa db) {
		Cursor C = null;
		String SQL = "";
		ArrayList<String> _args = new ArrayList<>();
		// Each filter adds its value to _args in the same order as its ? placeholder, so a new
		// filter must be added in the same way or the bound values will shift.
		SQL = " Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot  from ProdutosExistencias ";
		SQL += "Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo";
		if (m_produto.trim().length()>0)
		{
			_args.add(m_produto);
			// The filters extend the Inner Join's On condition rather than the Where clause, so
			// they must all be appended before the Where below.
			SQL += " and ProdutosExistencias.Codigo=? ";
		}
		if (m_grupo.trim().length()>0)
		{
			_args.add(m_grupo);
			SQL += " and Produtos.Grupo=? ";
		}
		if (m_familia.trim().length()>0)
		{
			_args.add(m_familia);
			SQL += " and Produtos.Familia=? ";
		}
		if (m_subfamilia.trim().length()>0)
		{
			_args.add(m_subfamilia);
			SQL += " and Produtos.SubFamilia=? ";
		}
		// IGNORA PORTES E SERVICOS
		if (m_portes == 0) SQL += " and ifnull(Produtos.Portes,'0')='0' ";
		if (m_servicos == 0) SQL += " and ifnull(Produtos.Servico,'0')='0' ";
		SQL += " Where ProdutosExistencias.NumRegisto>0 ";
		// m_ordenacao is inserted into the SQL as is and must hold a column list; if it is empty,
		// the query ends in "Order by " and is not valid SQL.
		SQL += " Order by " + m_ordenacao;
		C = db.Database().rawQuery(SQL, Funcoes.stringarray_ArrayList2Array(_args));
		return C;
	}


}
