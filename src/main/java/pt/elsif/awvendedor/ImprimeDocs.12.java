package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	private BluetoothPrinter zprinter = null;
	private String m_lastError = "";

	String m_cliente = "";
	String m_vendedor = "";
	String m_dataini = "";
	String m_datafim = "";

	boolean m_impsalper = false;
	String m_sqlexcvendpront = "";

	private String m_tipo;
	Context m_ctx;

	private boolean ImprimeExtrato58mm() {
		boolean IsOk=false;

		DB_Empresa m_DBEmpresa = null;
		Cursor m_extratCursor=null;

		m_DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_DBEmpresa.open();

		try{
			m_extratCursor= getExtratoCursorSQL(m_DBEmpresa);
			// A null cursor leaves IsOk false without setting m_lastError.
			if (m_extratCursor!=null) {
				if (m_extratCursor.moveToFirst()) {
					//--GLobais--------------------------------------------------------------------------
					double m_SaldoAnt=0;
					double m_SaldoPer=0;

					//-----------------------------------------------------------------------------------

					String zCodPostal="";
					String zCodPostalDesc="";

					String mTipoMov="";

					try {
						// The postal code and its description are read from the first extract row,
						// not from the loaded client.
						zCodPostal = FuncoesDB.cs(m_extratCursor, "CodPostal");
						zCodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(m_extratCursor, "CodPostalDesc"));
						CTabClientes l_Cliente = new CTabClientes();
						l_Cliente.LoadDB(m_DBEmpresa, m_cliente);

						CTabVendedor l_Vendedor = new CTabVendedor();
						l_Vendedor.LoadDB(m_ctx, m_vendedor);

						//calcula saldo Anterior.
						SaldoAnt m_saldoant = FuncoesWEuroGest.CalcSaldoAnt(m_ctx,m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);
						m_SaldoAnt = m_saldoant.Saldo;

						//Imprime Logo.
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
							PrintLogo();
						}
						//Armazem
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
						zprinter.NewLine();
						if (MainMod.config_Armazem.Linha5.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
							zprinter.NewLine();
						}
						if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
							zprinter.NewLine();
						}
						if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
							zprinter.NewLine();
						}
						//Imprime DADOS DO RODAPÉ
						zprinter.L("<Chamada para a rede fixa nacional>");
						zprinter.NewLine();
						zprinter.L("<Chamada para rede móvel nacional>");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1){
							zprinter.L(l_Cliente.Deferencia);
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(l_Cliente.Descricao, 11);
						zprinter.NewLine();
						zprinter.SetBold(0);

						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(l_Cliente.Contribuinte), 11);

						zprinter.NewLine();

						zprinter.L("Morada:");
						zprinter.L(l_Cliente.Morada, 11);

						if (!l_Cliente.CodPost.equals("0000000000")) {
							zprinter.NewLine();
							zprinter.L("C.Post.:");
							zprinter.L(zCodPostal + " " + zCodPostalDesc, 11);
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						zprinter.NewLine();
						if (m_vendedor.trim().length()>0) {
							zprinter.L("Vendedor:" + Funcoes.string_TiraAcentos(l_Vendedor.Descricao));
						}else{
							zprinter.L("Vendedor: Todos");
						}

						zprinter.NewLine();
						zprinter.L("Extrato de Conta de Clientes");
						zprinter.NewLine();
						zprinter.L("De "+ Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
						zprinter.NewLine();
						//Data de Impressão
						zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.L("Data");
						// These column offsets (10, 14) must match the ones used for each row in
						// the loop below.
						zprinter.L("Tp.", 10);
						zprinter.L("Numero", 14);
						zprinter.R("Valor");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


						double m_DA, m_CA,m_Valor,m_TotalDoc;
						m_DA=0;
						m_CA=0;

						m_Valor=0;
						m_TotalDoc=0;
						int m_Sinal;
						m_Sinal=0;


						// The period balance starts at zero, while m_SaldoAnt carries on from the
						// opening balance.
						m_SaldoPer=0;
						m_DA = m_saldoant.DA;
						m_CA = m_saldoant.CA;

						zprinter.NewLine();

						zprinter.SetBold(1);
						zprinter.L("Saldo anterior");
						zprinter.R(Funcoes.string_FDNum(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec));


						// This loop is only entered after moveToFirst succeeded. It leaves only
						// through the break once moveToNext fails, so the closing totals are
						// printed inside that branch.
						do{
							zprinter.NewLine();
							zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(m_extratCursor, "Data")));
							zprinter.L(FuncoesDB.cs(m_extratCursor, "Tipo"), 10);

							zprinter.L(FuncoesDB.cs(m_extratCursor, "Numero"), 14);
							m_TotalDoc=m_extratCursor.getDouble(m_extratCursor.getColumnIndex("TotalDoc"));
							m_Valor=m_TotalDoc;

							// An annulled document (Estado "A") counts as zero towards both
							// balances but is still listed.
							if (FuncoesDB.cs(m_extratCursor,"Estado").equals("A")) {
								m_Valor = 0;
							}
							m_Sinal = 0;
							mTipoMov = m_extratCursor.getString(m_extratCursor.getColumnIndex("Afecta"));
							if (mTipoMov.endsWith("+")) {//debito
								m_Sinal = 1;
							} else if (mTipoMov.endsWith("-")) {//credito
								m_Sinal = -1;
							}
							m_Valor=m_Valor*m_Sinal;

							// The suffix of Afecta gives the sign and the prefix says whether the
							// row is added (D) or subtracted (C). With TotalDoc 50, "C-" gives -50
							// and the balance rises by 50, while "C+" lowers it by 50. Rows
							// starting with S leave both balances unchanged.
							if (mTipoMov.startsWith("D")) {//debito
								m_SaldoAnt=m_SaldoAnt+m_Valor;
								m_SaldoPer=m_SaldoPer+m_Valor;
							}else if(mTipoMov.startsWith("C")){//credito
								m_SaldoAnt=m_SaldoAnt-m_Valor;
								m_SaldoPer=m_SaldoPer-m_Valor;
							}else if (mTipoMov.startsWith("S")) {//Saldo Inicial
							}
							// The printed sign is worked out separately from the balance. D+, C-
							// and S+ print positive, C+, D- and S- print negative, and any other
							// Afecta prints zero.
							m_Sinal = 0;
							if (mTipoMov.startsWith("D+") || mTipoMov.startsWith("C-") || mTipoMov.startsWith("S+")) {
								m_Sinal = 1;
							}
							if (mTipoMov.startsWith("C+") || mTipoMov.startsWith("D-") || mTipoMov.startsWith("S-")) {
								m_Sinal = -1;
							}
							// Rounding to CasaDec on every row keeps float error from building up
							// in the printed running balance. m_SaldoPer is only rounded once,
							// after the last row.
							m_SaldoAnt=Funcoes.double_Arredonda(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec);
							zprinter.NewLine();
							//Imprime o total do documento, mesmo que anulado
							zprinter.R(Funcoes.string_FDNum(m_TotalDoc*m_Sinal, MainMod.config_ParamGeral.CasaDec));
							//Le Proximo Registo.
							if(!m_extratCursor.moveToNext()) {
								zprinter.NewLine();
								zprinter.SetBold(1);
								zprinter.NewLine();
								zprinter.L("Saldo Final");
								zprinter.R(Funcoes.string_FDNum(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec));
								m_SaldoPer=Funcoes.double_Arredonda(m_SaldoPer, MainMod.config_ParamGeral.CasaDec);

								if (m_impsalper) {
									zprinter.NewLine();
									zprinter.L("Saldo do Periodo");
									zprinter.R(Funcoes.string_FDNum(m_SaldoPer, MainMod.config_ParamGeral.CasaDec));
								}

								IsOk = true;
								break ;//Termina o loop
							}
						}while (true);
					}catch (Exception ex){
						ex.printStackTrace();
						IsOk=true;
						m_lastError = ex.getMessage();
						return IsOk;
					}


					//Fim DO Documento
					m_extratCursor.close();
					if (IsOk) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				} else {
					//não existe Linhas Definidas
					m_extratCursor.close();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			//---------------------------------------------------
			if (m_DBEmpresa.Database().isOpen()){
				m_DBEmpresa.close();
			}
		}
		return IsOk;
	}

	/**
	 * Constroi o cursor do diario de movimentos de clientes.
     */
	private Cursor getDiarioCursorSQL(DB_Empresa m_DBEmpresa){
		String mSQLstmt="";

		ArrayList<String> mstring=new ArrayList<>();
		mstring.add(m_dataini);
		mstring.add(m_datafim);

		// The placeholders are bound in list order: start date, end date, then the optional type.
		// Any new condition must add its value to mstring in the same position as its placeholder.
		mSQLstmt ="Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc  from MovCliente  Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
				" Where MovCliente.Data>=? and MovCliente.Data<=? ";
		// An empty or blank m_tipo lists every movement type.
		if (m_tipo.trim().length()>0){
			mSQLstmt+=" and MovCliente.Tipo=?";
			mstring.add(m_tipo);
		}
		// Only rows with no RegistoServer flag (null or 0) and not annulled are returned, ordered
		// by date, type and number.
		mSQLstmt+=" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A' " + " Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ";
		Cursor dCursor=null;
		dCursor=m_DBEmpresa.Database().rawQuery(mSQLstmt,Funcoes.stringarray_ArrayList2Array(mstring));


		return dCursor;
	}

	/**
	 * Imprimi o diarios movimentos Janela de 80mm
     */
	private boolean ImprimeDiario80mm() {
		boolean IsOk=false;

		DB_Empresa m_DBEmpresa = null;
		Cursor m_DiarioCursor=null;

		m_DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_DBEmpresa.open();

		try{
			CTotalizador mtotalizador = new CTotalizador();
			m_DiarioCursor= getDiarioCursorSQL(m_DBEmpresa);
			if (m_DiarioCursor!=null) {
				if (m_DiarioCursor.moveToFirst()) {
					//--GLobais--------------------------------------------------------------------------
					double mTotalDoc=0;

					//-----------------------------------------------------------------------------------

					try {


						//Imprime Logo.
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
							PrintLogo();
						}
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Diario de Movimentos ");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L("De "+ Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
						zprinter.NewLine();
						//Data de Impressão
						zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.L("Data");
						// These column offsets (12, 17, 26) must match the ones used for each row
						// in the loop below.
						zprinter.L("Tipo", 12);
						zprinter.L("Numero", 17);
						zprinter.L("Cliente", 26);
						zprinter.R("Total");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						do{
							zprinter.NewLine();
							zprinter.L(Funcoes.string_gData(FuncoesDB.cs(m_DiarioCursor, "Data")));
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Tipo"), 12);
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Numero"), 17);
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Codigo"), 26);
							mTotalDoc = m_DiarioCursor.getDouble(m_DiarioCursor.getColumnIndex("TotalDoc"));

							if (FuncoesDB.cs(m_DiarioCursor,"Estado").equals("A")) {
								mTotalDoc = 0;
							}
							zprinter.R(Funcoes.string_FDNum(mTotalDoc, MainMod.config_ParamGeral.CasaDec));
							///CalcTotal--------------------------------------------------------------------------------------
							mtotalizador.setValue(m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("Tipo")),"TOTAL de ("+m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("Tipo"))+ ") "+m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("TipoDesc")), m_DiarioCursor.getDouble(m_DiarioCursor.getColumnIndex("TotalDoc")),"total");
							//-----------------------------------------------------------------------------------------------
							//Le Proximo Registo.
							if(!m_DiarioCursor.moveToNext()) {
								IsOk = true;
								zprinter.NewLine();
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

								zprinter.SetBold(1);
								zprinter.NewLine();


								Map<String,Map<String,Double>> v1=mtotalizador.values();
								String mDesc="";

								double ValTotal=0;
								for (Map.Entry<String,Map<String,Double>> entry : v1.entrySet()){

									mDesc=mtotalizador.getDesc(entry.getKey());
									// The key "total" must match the one passed to setValue,
									// otherwise the lookup gives null and unboxing it throws.
									ValTotal=entry.getValue().get("total");
									zprinter.L(mDesc);
									zprinter.R(Funcoes.string_FDNum(ValTotal, MainMod.config_ParamGeral.CasaDec));
									zprinter.NewLine();
								}
								break ;//Termina o loop
							}
						}while (true);
					}catch (Exception ex){
						ex.printStackTrace();
						IsOk=true;
						m_lastError = ex.getMessage();
						return IsOk;
					}


					//Fim DO Documento
					m_DiarioCursor.close();
					if (IsOk) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				} else {
					//não existe Linhas Definidas
					IsOk = false;
					m_DiarioCursor.close();
				}
			}else{
				IsOk=false;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			//---------------------------------------------------
			if (m_DBEmpresa.Database().isOpen()){
				m_DBEmpresa.close();
			}
		}
		return IsOk;
	}

}
