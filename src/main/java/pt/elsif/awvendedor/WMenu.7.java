package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

public class WMenu extends Activity {
	private Context mctx;

	/**
	 * Reads the active company's configuration into the MainMod globals. The fields keep the
	 * results, such as the name, guide text, seller text and image count.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Void> {
		private boolean mNaoExistemEmpresas = false;
		private boolean mJaImportouEmpresa = false;
		private String mNomeEmpresa = "";
		private String mtxtGuia = "";
		private String mtxtVendedor = "";
		private int mTemImagens = 0;

		/**
		 * Order of work: config database, then company database, then per-module LoadDB calls,
		 * then null-to-empty defaults.
		 */
		private void ActDados() {
			try {

				// Start as "no company" so that a failure in opening the config database leaves
				// the flag true. It is cleared only after the open succeeds.
				mNaoExistemEmpresas = true;
				mJaImportouEmpresa = false;
				DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
				// Clear the connection globals first. If there is no active row, or the read
				// fails, the previous company's server values are not left behind.
				MainMod.WS_Service_ServerAddress = "";
				MainMod.WS_Service_SQLServer = "";
				MainMod.WS_Service_SQLLogin = "";
				MainMod.WS_Service_SQLPassword = "";
				MainMod.WS_Service_SQLDataBase = "";
				MainMod.LastUserSelected = "";
				try {

					dbconfig.open();
					// resseta import de eventos
					try {
						// Clear the event-import flag on the active config row. This runs in its
						// own try so that a failed update does not stop the rest of the load.
						ContentValues cv = new ContentValues();
						cv.put("ImportandoEventos", "0");
						dbconfig.Database().update("Configura", cv, "Activo=1", null);
					} catch (Exception e) {
					}
					mNaoExistemEmpresas = false;
					String S_Empresa = "";

					Cursor tabelas = dbconfig.Database().rawQuery("Select NomeEmpresa, ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, LastUserSelected, FileName, Utilizador, MaxRegGrelhas, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel, IFNull(ImpFatura,0) as ImpFatura, IFNull(ImpRecibo,0) as ImpRecibo, IFNull(ImpEncomenda,0) as ImpEncomenda, SQLServerLic, SQLLoginLic, SQLPasswordLic, IfNull(ImportaImagens,0) as ImportaImagens, IfNull(ImpLote,0) as ImpLote "
							+ ", Acc_Fact, Acc_Enc, Acc_Rec, Acc_Fic, Acc_SegVia, Acc_ListDiv, PesqProTresNiveis "
							+ ", TalaoImpCodBarras, TalaoImpCodBarrasTexto, TalaoImpCodBarrasFormato, LastVersion, PermiteTransfExistencia "
							+ ", ImgSize, FontSize,ImpLote_DtValidade, ImpReciboDisc, IfNull(Acc_Volta,0) as Acc_Volta "
							+ " From Configura  where activo=1 ", null);
					// Only the first active row is used. Any further rows with activo=1 are
					// ignored.
					if (tabelas.moveToNext()) {
						S_Empresa = tabelas.getString(tabelas.getColumnIndex("NomeEmpresa"));

						MainMod.WS_Service_ServerAddress = tabelas.getString(tabelas.getColumnIndex("ServerAddress"));
						MainMod.WS_Service_SQLServer = tabelas.getString(tabelas.getColumnIndex("SQLServer"));
						MainMod.WS_Service_SQLLogin = tabelas.getString(tabelas.getColumnIndex("SQLLogin"));
						MainMod.WS_Service_SQLPassword = tabelas.getString(tabelas.getColumnIndex("SQLPassword"));
						MainMod.WS_Service_SQLDataBase = tabelas.getString(tabelas.getColumnIndex("SQLDatabase"));
						MainMod.LastUserSelected = tabelas.getString(tabelas.getColumnIndex("LastUserSelected"));
						MainMod.DB_EmpresaName = tabelas.getString(tabelas.getColumnIndex("FileName"));
						// Related database names come from FileName. For example, "Emp1" gives
						// "Emp1_Ev", "Emp1_Ob" and "Emp1_Hm".
						MainMod.DB_EventosName = MainMod.DB_EmpresaName + "_Ev";
						MainMod.DB_ObrasName = MainMod.DB_EmpresaName + "_Ob";
						MainMod.DB_HistMaquinasName = MainMod.DB_EmpresaName + "_Hm";
						VibraSounds.TocaSonsAlerta = tabelas.getInt(tabelas.getColumnIndex("TocaAlertas"));
						VibraSounds.VibraAlerta = tabelas.getInt(tabelas.getColumnIndex("VibraAlertas"));
						MainMod.config_MaxRegGrelhas = tabelas.getInt(tabelas.getColumnIndex("MaxRegGrelhas"));
						MainMod.config_Utilizador = tabelas.getString(tabelas.getColumnIndex("Utilizador"));
						MainMod.config_ImpFatura = tabelas.getInt(tabelas.getColumnIndex("ImpFatura"));
						MainMod.config_ImpRecibo = tabelas.getInt(tabelas.getColumnIndex("ImpRecibo"));
						MainMod.config_ImpReciboDisc = tabelas.getInt(tabelas.getColumnIndex("ImpReciboDisc"));
						MainMod.config_ImpEncomenda = tabelas.getInt(tabelas.getColumnIndex("ImpEncomenda"));
						MainMod.config_PrinterModel = tabelas.getInt(tabelas.getColumnIndex("PrinterModel"));
						MainMod.config_ImpLote = tabelas.getInt(tabelas.getColumnIndex("ImpLote"));
						MainMod.config_ImpLote_DtValidade = tabelas.getInt(tabelas.getColumnIndex("ImpLote_DtValidade"));
						MainMod.WS_Service_SQLServerLIC = tabelas.getString(tabelas.getColumnIndex("SQLServerLic"));
						MainMod.WS_Service_SQLLoginLIC = tabelas.getString(tabelas.getColumnIndex("SQLLoginLic"));
						MainMod.WS_Service_SQLPasswordLIC = tabelas.getString(tabelas.getColumnIndex("SQLPasswordLic"));
						MainMod.config_ImportaImagens = tabelas.getInt(tabelas.getColumnIndex("ImportaImagens"));

						MainMod.Acc_Fact = tabelas.getInt(tabelas.getColumnIndex("Acc_Fact"));
						MainMod.Acc_Enc = tabelas.getInt(tabelas.getColumnIndex("Acc_Enc"));
						MainMod.Acc_Rec = tabelas.getInt(tabelas.getColumnIndex("Acc_Rec"));
						MainMod.Acc_Fic = tabelas.getInt(tabelas.getColumnIndex("Acc_Fic"));
						MainMod.Acc_SegVia = tabelas.getInt(tabelas.getColumnIndex("Acc_SegVia"));
						MainMod.Acc_ListDiv = tabelas.getInt(tabelas.getColumnIndex("Acc_ListDiv"));
						MainMod.PesqProTresNiveis = tabelas.getInt(tabelas.getColumnIndex("PesqProTresNiveis"));

						MainMod.ImpTalaoCodBarras = tabelas.getInt(tabelas.getColumnIndex("TalaoImpCodBarras"));

						MainMod.ImpTalaoCodBarrasTexto = tabelas.getInt(tabelas.getColumnIndex("TalaoImpCodBarrasTexto"));
						MainMod.ImpTalaoCodBarrasFormato = tabelas.getString(tabelas.getColumnIndex("TalaoImpCodBarrasFormato"));

						MainMod.lastVersion = tabelas.getString(tabelas.getColumnIndex("LastVersion"));
						MainMod.PermiteTransfExistencia = tabelas.getInt(tabelas.getColumnIndex("PermiteTransfExistencia"));

						// size for images
						MainMod.config_ImgSize = tabelas.getInt(tabelas.getColumnIndex("ImgSize"));
						// font size
						MainMod.config_FontSize = tabelas.getInt(tabelas.getColumnIndex("FontSize"));
						MainMod.Acc_Volta = tabelas.getInt(tabelas.getColumnIndex("Acc_Volta"));
					} else {
						// não há empresa activa
						mNaoExistemEmpresas = true;
					}
					// The config database is closed before the company database is opened, so only
					// one is open at a time.
					tabelas.close();

					dbconfig.close();

					// With no company name, the label falls back to server.database. For example,
					// "SRV" and "LOJA" give "SRV.LOJA".
					if (S_Empresa.trim().length() == 0) {
						mNomeEmpresa = MainMod.WS_Service_SQLServer + "." + MainMod.WS_Service_SQLDataBase;
					} else {
						mNomeEmpresa = S_Empresa;
					}

					if (MainMod.dbEmp_IsOpen())// se "dados da empresa" estiverem abertos fecha
					{
						MainMod.dbEmp.close(); // fecha tabelas para reabrir com ligação nova
						MainMod.dbEmp = null;
					}
					// A value of 0 means not configured. It falls back to font size 1 and image
					// size 120.
					if (MainMod.config_FontSize == 0)
						MainMod.config_FontSize = 1;
					if (MainMod.config_ImgSize == 0)
						MainMod.config_ImgSize = 120;

					MainMod.config_ActivaTabaco = 0;
					DB_Empresa DBEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					DBEmp.open();
					String S = "Select ActivaTabaco from Tbc_Config ";
					Cursor Res = DBEmp.Database().rawQuery(S, null);
					if (Res != null) {
						if (Res.moveToFirst()) {
							MainMod.config_ActivaTabaco = Res.getInt(Res.getColumnIndex("ActivaTabaco"));
						}
						Res.close();
					}

					// CAE atual
					MainMod.CAEPrinc = "";
					// The CAE read has its own try, so a missing TabCAE leaves CAEPrinc as "" and
					// the load continues.
					try {
						String SCAE = "Select Codigo from TabCAE Where CAEPrinc=1";
						Cursor RsCAE = DBEmp.Database().rawQuery(SCAE, null);
						if (RsCAE.moveToNext()) {
							MainMod.CAEPrinc = RsCAE.getString(RsCAE.getColumnIndex("Codigo"));
						}
						RsCAE.close();
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}

					// timeout pagamento mbway
					MainMod.MBWay_Timeout_Pagamento_Secs = 0;
					// The timeout column depends on the provider: 1 reads the SIBS value, 2 reads
					// the IFTP value. Any other provider, no row, or an error leaves it at 0.
					try {
						String SCAE = "Select Provider,Payment_Timeout_Secs_SIBS,Payment_Timeout_Secs_IFTP from ECU4_EPagamentos_Configura Where Chave=''";
						Cursor RsCAE = DBEmp.Database().rawQuery(SCAE, null);
						if (RsCAE.moveToNext()) {
							int Provider = RsCAE.getInt(RsCAE.getColumnIndex("Provider"));
							if (Provider == 1) {
								MainMod.MBWay_Timeout_Pagamento_Secs = RsCAE.getInt(RsCAE.getColumnIndex("Payment_Timeout_Secs_SIBS"));
							} else if (Provider == 2) {
								MainMod.MBWay_Timeout_Pagamento_Secs = RsCAE.getInt(RsCAE.getColumnIndex("Payment_Timeout_Secs_IFTP"));
							}
						}
						RsCAE.close();
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}

					// máquina obrigatória
					MainMod.config_MaquinaObrigatorio = 0;
					// This query has no local try. An exception here or in the steps below jumps
					// to the outer catch and skips every later LoadDB call and text build.
					Res = DBEmp.Database().rawQuery("Select MaquinaObrigatorio from ConfigObras ", null);
					if (Res != null) {
						if (Res.moveToFirst()) {
							MainMod.config_MaquinaObrigatorio = Res.getInt(Res.getColumnIndex("MaquinaObrigatorio"));
						}
						Res.close();
					}

					// verifica se tem servicos
					if (FuncoesDB.Table_Exists(DBEmp, "ObrasMovSer"))
						MainMod.config_Servicos = 1;
					else
						MainMod.config_Servicos = 0;

					DBEmp.close();

					// Order matters. ExportVendedores must load before UtilConfGeral and Armazem,
					// because they take UtilAssoc and Armazem from it.
					MainMod.config_ParamGeral.LoadDB(mctx);
					MainMod.config_ParamGeral_OutrosDados.LoadDB(mctx);
					MainMod.config_ExportVendedores.LoadDB(mctx); // le configuração do vendedor
					MainMod.config_UtilConfGeral.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc); // le configuração
					MainMod.config_UtilConfGeral.DocAberto = MainMod.config_UtilConfGeral.DocAberto.trim();
					MainMod.config_SIBS.LoadDB(mctx);
					MainMod.config_Actualiza.LoadDB(mctx);
					MainMod.config_Armazem.LoadDB(mctx, MainMod.config_ExportVendedores.Armazem);
					try {
						// le lista de eventos tabaco
						MainMod.Lista_EventosTabaco = MainMod.config_Tbc_EventType.Lista(mctx);
					} catch (Exception e) {
						Log.e("LoadConfig", e.getMessage(), e);
					}

					// A total-decimals value of 0 falls back to the general CasaDec setting.
					if (MainMod.config_ParamGeral.DocCliRapidNumDecTotal == 0) {
						MainMod.config_ParamGeral.DocCliRapidNumDecTotal = MainMod.config_ParamGeral.CasaDec;
					}

					// valores fixos de impressão
					MainMod.config_ParamGeral.DocCliRapidImpCarDescFact = 1;
					MainMod.config_ParamGeral.DocCliRapidImpDefere = 1;
					MainMod.config_ParamGeral.DocCliRapidImpRecS = 1;

					S = "";
					try {
						// The guide line appears only when a guide type exists. The AT line is
						// appended on its own, so it can appear without the guide line.
						if (MainMod.config_ExportVendedores.LastGuiaTipo.trim().length() > 0) {
							S = "Guia de Transporte : " + MainMod.config_ExportVendedores.LastGuiaTipo + " " + MainMod.config_ExportVendedores.LastGuiaAno + "/"
									+ MainMod.config_ExportVendedores.LastGuiaNum;
						}
						if (MainMod.config_ExportVendedores.LastGuiaATDocCodeID.trim().length() > 0) {
							S += "\nRegisto AT: " + MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mtxtGuia = S;

					// informacao do vendedor
					S = "";
					CTabVendedor Vend = new CTabVendedor();
					if (Vend.LoadDB(mctx, MainMod.config_ExportVendedores.Vendedor)) {
						S = "Vendedor: [" + Vend.Codigo + "] " + Vend.Descricao;
					}
					// The import time is shown only when an export date is stored.
					if (MainMod.config_ExportVendedores.DataUltExport.trim().length() > 0) {
						S += "\nImportado em " + Funcoes.string_gData(MainMod.config_ExportVendedores.DataUltExport) + " às "
								+ MainMod.config_ExportVendedores.HoraUltExport;
					}
					mtxtVendedor = S;

					// se for a primeira vez que se entra não irá tentar executar o sql para ler o num de imagens
					if (MainMod.DB_EmpresaName.trim().length() != 0) {
						// ler imagens
						DB_Empresa db_emp = null;
						// mTemImagens stays 0 if ImgAux cannot be read.
						try {
							try {
								db_emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								db_emp.open();

								Cursor Rs = db_emp.Database().rawQuery("Select Count(NumRegisto) as Contagem from ImgAux", null);
								if (Rs.moveToNext()) {
									mTemImagens = Rs.getInt(Rs.getColumnIndex("Contagem"));
								}
								Rs.close();
							} catch (Exception e) {
							}
						} finally {
							if (db_emp != null) {
								try {
									db_emp.close();
								} catch (Exception e) {
								}
							}
						}

						// cria tabela se não existir
						DB_Empresa S_dbEmp = null;
						try {
							// The count is only a probe for the table's existence, and its value
							// is ignored. Any failure, whatever the cause, leads to the CREATE
							// TABLE below.
							try {
								S_dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								S_dbEmp.open();

								Cursor Rs = S_dbEmp.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovProdutoOutrosDados", null);
								if (Rs.moveToNext()) {
									Rs.getInt(Rs.getColumnIndex("Contagem"));
								}
								Rs.close();
							} catch (Exception e) {
								// se der erro cria tabela
								try {
									// If the create also fails, the error is discarded and the
									// load carries on without the table.
									S_dbEmp.ExecSQL("CREATE TABLE MovProdutoOutrosDados (NumRegisto integer primary key autoincrement, Tipo text null COLLATE NOCASE " + ", "
											+ "Numero text null COLLATE NOCASE " + ", " + "Ano text null COLLATE NOCASE " + ", " + "IdentificaMP text null COLLATE NOCASE " + ", "
											+ "DaaDic text null COLLATE NOCASE " + ", " + "Departamento text null COLLATE NOCASE " + ", " + "Programa text null COLLATE NOCASE " + ", "
											+ "Meio text null COLLATE NOCASE " + ", " + "Utilizador text null COLLATE NOCASE " + ", " + "DataSys datetime null  " + ", "
											+ "Saft_SerialNumber text null COLLATE NOCASE " + ", " + "Saft_Reason text null COLLATE NOCASE " + "," + "RegistoServer integer null " + ");");
								} catch (Exception ee) {
								}
							}
						} finally {
							if (S_dbEmp != null) {
								try {
									S_dbEmp.close();
								} catch (Exception e) {
								}
							}
						}

					}

				} catch (Exception e) {
					if (dbconfig.Database().isOpen()) {
						dbconfig.close();
					}
					e.printStackTrace();
				}

				// This runs even after the outer catch, so these Armazem text fields are never
				// null when the method ends.
				if (MainMod.config_Armazem.Carga_ArmazemDescricao == null)
					MainMod.config_Armazem.Carga_ArmazemDescricao = "";
				if (MainMod.config_Armazem.Carga_Localizacao == null)
					MainMod.config_Armazem.Carga_Localizacao = "";
				if (MainMod.config_Armazem.Carga_CodPostal == null)
					MainMod.config_Armazem.Carga_CodPostal = "";
				if (MainMod.config_Armazem.Carga_Morada == null)
					MainMod.config_Armazem.Carga_Morada = "";
				if (MainMod.config_Armazem.Carga_Rua == null)
					MainMod.config_Armazem.Carga_Rua = "";
				if (MainMod.config_Armazem.Carga_Policia == null)
					MainMod.config_Armazem.Carga_Policia = "";
				if (MainMod.config_Armazem.Carga_Localidade == null)
					MainMod.config_Armazem.Carga_Localidade = "";
				if (MainMod.config_Armazem.Carga_Distrito == null)
					MainMod.config_Armazem.Carga_Distrito = "";
				if (MainMod.config_Armazem.Carga_Pais == null)
					MainMod.config_Armazem.Carga_Pais = "";
				if (MainMod.config_Armazem.Linha1 == null)
					MainMod.config_Armazem.Linha1 = "";
				if (MainMod.config_Armazem.Linha2 == null)
					MainMod.config_Armazem.Linha2 = "";
				if (MainMod.config_Armazem.Linha3 == null)
					MainMod.config_Armazem.Linha3 = "";
				if (MainMod.config_Armazem.Linha4 == null)
					MainMod.config_Armazem.Linha4 = "";
				if (MainMod.config_Armazem.Linha5 == null)
					MainMod.config_Armazem.Linha5 = "";
				if (MainMod.config_Armazem.Linha6 == null)
					MainMod.config_Armazem.Linha6 = "";
				if (MainMod.config_Armazem.Linha7 == null)
					MainMod.config_Armazem.Linha7 = "";

				// The scanner setting comes from saved settings with a default of 0. It is read
				// whether or not the database steps succeeded.
				MainMod.UsaScannerCom = SaveSettings.getIntSetting(mctx, "UsaScannerCom", 0);

			} finally {

			}
		}

	}

}
