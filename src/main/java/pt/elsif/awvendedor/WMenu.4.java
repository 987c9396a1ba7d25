package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class WMenu extends Activity {
	
	/**
	 * Context used for database, dialogs and services. It is cast to Activity when printing.
	 */
	private Context mctx;
	ProgressDialog m_pgDialog;
	
	/**
	 * Rewrites BLOQUEADO and RELATINC in ObrasServicos for every record and returns a text of all
	 * blocking reasons. mctx must be set before this is called, because it is used to attach the
	 * company database.
	 */
	private String MarcaRegistosComTabelasInconsistentes(DB_Obras dbObras) {
		/*
		Verifica se existe algum registo na tabela de Obras e Serviços, incluindo os movimentos, que se deparam com Tabelas/ficheiros em
		que o registo não se encontra devidamente verificado.
		Se tal acontecer, o registo ficará "bloqueado" e sem poder a ser enviado para o server e será marcado um registo com informação sobre
		as tabelas que impedem o envio dos dados para o Server.
		*/
		
		StringBuilder StrMensagem = new StringBuilder("");
		Cursor rst=null, rst2=null;
		String StrSQL="";
		String StrObraCod="", StrArmazemCod="", StrLocalizacaoCod="", StrProdutoCod="", StrLoteCod="", StrFaseCod="",
				StrAutoCod="", StrSeccaoCod="", StrVendedorCod="", StrTabUnidadesCod="";
		String StrMovID="", StrMovArmazem="", StrMovLocalizacao="", StrMovProduto="", StrMovLote="", StrMovFase="", StrMovAuto="",
				StrMovSeccao="", StrMovVendedor="", StrMovOutUni="";
		String StrNumRegisto="", StrClientesCod="", StrTipoObraCod="", StrMaquinaCod="", StrEstadoCod="", StrResponsavelCod="";
		String StrMoviCliente="", StrMoviVendedor="", StrMoviTipoObra="", StrMoviMaquina="", StrMoviEstado="", StrMoviResponsavel="";
		// Value written to BLOQUEADO for a blocked record; 0 is the unblocked value set at the
		// start.
		Integer bloqueado=1;
		Boolean bloquear=false;
		StringBuilder strMarcarRegisto;
		ContentValues updateValues = new ContentValues();
		
		
		/** Limpa clivagens/episódios anteriores de identificação de tabelas Inc. **/
		StrSQL="Update ObrasServicos Set BLOQUEADO=0, RELATINC='' ";
		// Every record is unblocked and its report cleared before the checks run, so a record
		// whose references have since become valid is released, and only problems found in this
		// pass stay marked.
		dbObras.Database().execSQL(StrSQL);
		
		
		/** Obras e Serviços **/
		MainMod.Attach_Empresa(mctx, dbObras); // Necessário para Attach da BD Empresa
		// Left outer joins keep every movement, so a null Codigo on a joined table means the
		// movement's code has no row there. A lot must match both code and product, so a lot code
		// that exists only under another product counts as missing.
		StrSQL=" Select ObrasServicos.Codigo as ObraCodigo, Armazens.Codigo as ArmazemCodigo, Localizacao.Codigo as LocalizacaoCodigo, Produtos.Codigo as ProdutoCodigo, TabLotes.Codigo as LoteCodigo, TabFasesObra.Codigo as FaseCodigo, "
			+ " TabAutos.Codigo as AutoCodigo, TabSeccoesObra.Codigo as SeccaoCodigo, TabVendedor.Codigo as VendedorCodigo, TabUnidades.Codigo as TabUnidadesCodigo, "
			+ " MovObras.id as mid, MovObras.Armazem as marmazem, MovObras.Localizacao as mlocalizacao, MovObras.Produto as mproduto, "
			+ " MovObras.Lote as mlote, MovObras.Fase as mfase, MovObras.Auto as mauto, MovObras.Seccao as mseccao, MovObras.Vendedor as mvendedor, MovObras.OutUniCod as moutuni "
			+ " from MovObras "
			+ " Left Outer Join ObrasServicos on ObrasServicos.Id=MovObras.Id "
			+ " Left Outer Join Armazens on Armazens.Codigo=MovObras.Armazem "
			+ " Left Outer Join Localizacao on Localizacao.Codigo=MovObras.Localizacao "
			+ " Left Outer Join Produtos on Produtos.Codigo=MovObras.Produto "
			+ " Left Outer Join TabLotes on TabLotes.Codigo=MovObras.Lote and TabLotes.Produto=MovObras.Produto "
			+ " Left Outer Join TabFasesObra on TabFasesObra.Codigo=MovObras.Fase "
			+ " Left Outer Join TabAutos on TabAutos.Codigo=MovObras.Auto "
			+ " Left Outer Join TabSeccoesObra on TabSeccoesObra.Codigo=MovObras.Seccao "
			+ " Left Outer Join TabVendedor on TabVendedor.Codigo=MovObras.Vendedor "
			+ " Left Outer Join TabUnidades on TabUnidades.Codigo=MovObras.OutUniCod "
			+ " Where (ObrasServicos.Codigo is null or Armazens.Codigo is null or Localizacao.Codigo is null or Produtos.Codigo is null or TabLotes.Codigo is null or "
			+ " TabFasesObra.Codigo is null or TabAutos.Codigo is null or TabSeccoesObra.Codigo is null or TabVendedor.Codigo is null or TabUnidades.Codigo is null) ";
		rst = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst!=null) {
			while (rst.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;


				
				StrObraCod = rst.getString(rst.getColumnIndex("ObraCodigo"));
				StrArmazemCod = rst.getString(rst.getColumnIndex("ArmazemCodigo"));
				StrLocalizacaoCod = rst.getString(rst.getColumnIndex("LocalizacaoCodigo"));
				StrProdutoCod = rst.getString(rst.getColumnIndex("ProdutoCodigo"));
				StrLoteCod = rst.getString(rst.getColumnIndex("LoteCodigo"));
				StrFaseCod = rst.getString(rst.getColumnIndex("FaseCodigo"));
				StrAutoCod = rst.getString(rst.getColumnIndex("AutoCodigo"));
				StrSeccaoCod = rst.getString(rst.getColumnIndex("SeccaoCodigo"));
				StrVendedorCod = rst.getString(rst.getColumnIndex("VendedorCodigo"));
				StrTabUnidadesCod = rst.getString(rst.getColumnIndex("TabUnidadesCodigo"));
				
				StrMovID = rst.getString(rst.getColumnIndex("mid"));
				StrMovArmazem = rst.getString(rst.getColumnIndex("marmazem"));
				StrMovLocalizacao = rst.getString(rst.getColumnIndex("mlocalizacao"));
				StrMovProduto = rst.getString(rst.getColumnIndex("mproduto"));
				StrMovLote = rst.getString(rst.getColumnIndex("mlote"));
				StrMovFase = rst.getString(rst.getColumnIndex("mfase"));
				StrMovAuto = rst.getString(rst.getColumnIndex("mauto"));
				StrMovSeccao = rst.getString(rst.getColumnIndex("mseccao"));
				StrMovVendedor = rst.getString(rst.getColumnIndex("mvendedor"));
				StrMovOutUni = rst.getString(rst.getColumnIndex("moutuni"));
				
				
				// A blank code means the field is unset, not inconsistent; only a non-blank code
				// with no matching row blocks. The query returns any row with some null join, so a
				// row can come back here and still block nothing.
				if (StrMovID.trim().length()>0) {
					// StrObraCod -> StrMovID
					if (StrMovID.trim().length()==10) {
						if (StrObraCod==null) {
							strMarcarRegisto.append("Obra:" + StrMovID + "\r\n");
							bloquear = true;
						}
					}
				}
					
				if (StrMovArmazem.trim().length()>0) {
					// StrArmazemCod -> StrMovArmazem
					if (StrArmazemCod==null) {
						strMarcarRegisto.append("Armazém:" + StrMovArmazem + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovLocalizacao.trim().length()>0) {
					// StrLocalizacaoCod -> StrMovLocalizacao
					if (StrLocalizacaoCod==null) {
						strMarcarRegisto.append("Localização:" + StrMovLocalizacao + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovProduto.trim().length()>0) {
					// StrProdutoCod -> StrMovProduto
					if (StrProdutoCod==null) {
						strMarcarRegisto.append("Produto:" + StrMovProduto + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovLote.trim().length()>0) {
					// StrLoteCod -> StrMovLote
					if (StrLoteCod==null) {
						strMarcarRegisto.append("Lote:" + StrMovLote + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovFase.trim().length()>0) {
					// StrFaseCod -> StrMovFase
					if (StrFaseCod==null) {
						strMarcarRegisto.append("Fase da Obra:" + StrMovFase + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovAuto.trim().length()>0) {
					// StrAutoCod -> StrMovAuto
					if (StrAutoCod==null) {
						strMarcarRegisto.append("Auto da Obra:" + StrMovAuto + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovSeccao.trim().length()>0) {
					// StrSeccaoCod -> StrMovSeccao
					if (StrSeccaoCod==null) {
						strMarcarRegisto.append("Secção da Obra:" + StrMovSeccao + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovVendedor.trim().length()>0) {
					// StrVendedorCod -> StrMovVendedor
					if (StrVendedorCod==null) {
						strMarcarRegisto.append("Vendedor:" + StrMovVendedor + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovOutUni.trim().length()>0) {
					// StrTabUnidadesCod -> StrMovOutUni
					if (StrTabUnidadesCod==null) {
						strMarcarRegisto.append("O.Unidade:" + StrMovOutUni + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					// The movement id is the ObrasServicos id (the same key as the join). When
					// several movements share an id, each blocking one overwrites RELATINC, so the
					// stored text is that of the last blocking movement for the record.
					dbObras.Database().update("ObrasServicos", updateValues, "id=?", new String[]{String.valueOf(StrMovID)}); // Marca as Obras e Serviços
				}
			}
			rst.close();
		}
		
		

		/** Registos **/
		StrSQL="Select ObrasServicos.NumRegisto as NumRegisto, Clientes.Codigo as ClientesCodigo, TabVendedor.Codigo as VendedorCodigo, "
			+ " TabTipoObra.Codigo as TipoObraCodigo, TabMaquinas.Codigo as MaquinaCodigo, TabEstadosObras.Codigo as EstadoCodigo, TabResponsaveis.Codigo as ResponsavelCodigo, "
			+ " ifnull(ObrasServicos.Cliente,'') as mcliente, ifnull(ObrasServicos.Vendedor,'') as mVendedor, ifnull(ObrasServicos.TipoObra,'') as mtipoobra, "
			+ " ifnull(ObrasServicos.Maquina,'') as mmaquina, ifnull(ObrasServicos.Estado,'') as mestado, ifnull(ObrasServicos.Responsavel,'') as mresponsavel  "
			+ " from ObrasServicos "
			+ " Left Outer Join Clientes on Clientes.Codigo=ObrasServicos.Cliente "
			+ " Left Outer Join TabVendedor on TabVendedor.Codigo=ObrasServicos.Vendedor "
			+ " Left Outer Join TabTipoObra on TabTipoObra.Codigo=ObrasServicos.TipoObra "
			+ " Left Outer Join TabMaquinas on TabMaquinas.Codigo=ObrasServicos.Maquina "
			+ " Left Outer Join TabEstadosObras on TabEstadosObras.Codigo=ObrasServicos.Estado "
			+ " Left Outer Join TabResponsaveis on TabResponsaveis.Codigo=ObrasServicos.Responsavel "
			+ " Where ifnull(ObrasServicos.RegistoLocal,0)=1 and (Clientes.Codigo is null or VendedorCodigo is null or TipoObraCodigo is null or MaquinaCodigo is null or EstadoCodigo is null or ResponsavelCodigo is null) ";
		// Only records created on the device (RegistoLocal=1, with null taken as 0) are checked.
		// ifnull turns null codes into '', so the blank tests below read '' instead of null.
		rst2 = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst2!=null) {
			while (rst2.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;

				
				StrNumRegisto = String.valueOf(rst2.getInt(rst2.getColumnIndex("NumRegisto")));
				StrClientesCod = rst2.getString(rst2.getColumnIndex("ClientesCodigo"));
				StrVendedorCod = rst2.getString(rst2.getColumnIndex("VendedorCodigo"));
				StrTipoObraCod = rst2.getString(rst2.getColumnIndex("TipoObraCodigo"));
				StrMaquinaCod = rst2.getString(rst2.getColumnIndex("MaquinaCodigo"));
				StrEstadoCod = rst2.getString(rst2.getColumnIndex("EstadoCodigo"));
				StrResponsavelCod = rst2.getString(rst2.getColumnIndex("ResponsavelCodigo"));
				
				StrMoviCliente = rst2.getString(rst2.getColumnIndex("mcliente"));
				StrMoviVendedor = rst2.getString(rst2.getColumnIndex("mVendedor"));
				StrMoviTipoObra = rst2.getString(rst2.getColumnIndex("mtipoobra"));
				StrMoviMaquina = rst2.getString(rst2.getColumnIndex("mmaquina"));
				StrMoviEstado = rst2.getString(rst2.getColumnIndex("mestado"));
				StrMoviResponsavel = rst2.getString(rst2.getColumnIndex("mresponsavel"));
				
				
				if (StrMoviCliente.trim().length()>0) {
					// StrClientesCod -> StrMoviCliente
					if (StrClientesCod==null) {
						strMarcarRegisto.append("Cliente:" + StrMoviCliente + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviVendedor.trim().length()>0) {
					// StrVendedorCod -> StrMoviVendedor
					if (StrVendedorCod==null) {
						strMarcarRegisto.append("Vendedor:" + StrMoviVendedor + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviTipoObra.trim().length()>0) {
					// StrTipoObraCod -> StrMoviTipoObra
					if (StrTipoObraCod==null) {
						strMarcarRegisto.append("Tipo de Obra:" + StrMoviTipoObra + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviMaquina.trim().length()>0) {
					// StrMaquinaCod -> StrMoviMaquina
					if (StrMaquinaCod==null) {
						strMarcarRegisto.append("Máquina:" + StrMoviMaquina + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviEstado.trim().length()>0) {
					// StrEstadoCod -> StrMoviEstado
					if (StrEstadoCod==null) {
						strMarcarRegisto.append("Estado:" + StrMoviEstado + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviResponsavel.trim().length()>0) {
					// StrResponsavelCod -> StrMoviResponsavel
					if (StrResponsavelCod==null) {
						strMarcarRegisto.append("Responsável:" + StrMoviResponsavel + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					// Records from this query are marked by NumRegisto, not by id as in the
					// movement and action passes.
					dbObras.Database().update("ObrasServicos", updateValues, "NumRegisto=?", new String[]{StrNumRegisto}); // Marca registo
				}
			}
			rst2.close();
		}
		
		
		
		/** Ações **/
		StrSQL="Select MovAcoes.id as id, TabAcoes.Codigo as AcaoCodigo, MovAcoes.Acao as mAcao "
			+ " from MovAcoes "
			+ " Left Outer Join TabAcoes on TabAcoes.Codigo=MovAcoes.Acao "
			+ " Where (TabAcoes.Codigo is null )";
		// The action code is read into StrAutoCod and StrMovAuto. The MovAcoes id is used as the
		// ObrasServicos id when marking.
		rst2 = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst2!=null) {
			while (rst2.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;
				
				
				StrMovID = rst2.getString(rst2.getColumnIndex("id"));
				StrAutoCod = rst2.getString(rst2.getColumnIndex("AcaoCodigo"));
				StrMovAuto = rst2.getString(rst2.getColumnIndex("mAcao"));
				
				
				if (StrMovAuto.trim().length()>0) {
					// StrAutoCod -> StrMovAuto
					if (StrAutoCod==null) {
						strMarcarRegisto.append("Ação:" + StrMovAuto + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					dbObras.Database().update("ObrasServicos", updateValues, "id=?", new String[]{StrMovID}); // Marca as Obras e Serviços
				}
			}
			rst2.close();
		}
		
		
		// Joins the reasons from all three passes, one "Label:code" line each ending in CRLF. It
		// is empty when nothing was blocked.
		return StrMensagem.toString();
	}
	
	
	/**
	 * Prints the last guia recorded by the export (type, number, year). It only prints if
	 * MovProduto has at least one row for it with Estado='N'. Otherwise it shows an alert.
	 */
	private void printGuiaServer() {
		// Tipo de Documento e Número da Guia
		String StrTipoDoc=MainMod.config_ExportVendedores.LastGuiaTipo;
		String StrNumero=MainMod.config_ExportVendedores.LastGuiaNum;
		String StrAno=MainMod.config_ExportVendedores.LastGuiaAno;
		String dt;
		DB_Empresa dbEmp;
		Cursor rst=null;
		int i=0;
		
		dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try {
			dbEmp.open();	 // Abre a base de Dados e tabelas
			
			rst = dbEmp.Database().rawQuery("Select count(NumRegisto) as Contagem from MovProduto Where Tipo=? and Numero=? and Ano=? and Estado='N'", new String[] {StrTipoDoc,StrNumero,StrAno});
			// If the query fails, i stays 0 and the guia is reported as absent or cancelled.
			if (rst.moveToNext()) {
				i = rst.getInt(rst.getColumnIndex("Contagem"));
			}
			rst.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The database is closed only if it is still open, so this also runs after a failed
			// query.
			if (dbEmp.Database().isOpen()) {
				dbEmp.close();
			}
		}
		
		
		if (i==0) {
			// Info
			Alert al = new Alert(mctx);
			al.ShowInfoAlert("Atenção:", "A Impressão da guia não é possível por a mesma não se encontrar no equipamento ou se encontrar no estado anulado!", "Ok");
		}
		else {
			// Printing goes ahead only when MainMod.PodeImprimirDoc allows this document type.
			// m_pgDialog is shown here and dismissed in the print callback.
			if (MainMod.PodeImprimirDoc(mctx, StrTipoDoc, true)) {
				m_pgDialog = ProgressDialog.show(mctx, "Imprimindo !", "", true);	 // Animação
			
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
					ImprimePDF imprimepdf = new ImprimePDF(mctx,m_pgDialog);
					imprimepdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
				 		public void onImprimiu(String Resultado, String FileName) {
				 			m_pgDialog.dismiss();
				 			// An empty Resultado means the PDF was produced. Any other text is the
				 			// error to show.
				 			if (Resultado.trim().length()>0) {
				 				VibraSounds.Play_Fail(mctx);
								Alert al = new Alert(mctx);
								al.ShowInfoAlert("Atenção", Resultado, "OK");
				 			}
				 			else {
				        		// The generated file is sent to the named app for printing. The
				        		// cast means mctx must be an Activity.
				        		Funcoes.void_SendPDF2App((android.app.Activity) mctx, "com.happy2print.premium", FileName);
							}
					 	}
					});
			    	// dt is passed empty for both of the last two arguments.
			    	dt="";
			    	imprimepdf.ImprimeFatura(StrTipoDoc, StrNumero, StrAno, 0, "", dt, dt);
				}
				else {
					// The Bluetooth path only runs with Bluetooth enabled. Otherwise
					// Funcoes.TostaBluetooth is handed the dialog.
					if (Funcoes.CheckBluetoothEnabled((android.app.Activity) mctx)) {
						dt="";
						ImprimeDocs imprime = new ImprimeDocs(mctx,m_pgDialog);
						imprime.ImprimeFaturacao(StrTipoDoc, StrNumero, StrAno, 0, "", dt, dt);
						imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					 		public void onImprimiu(String Resultado) {
					 			m_pgDialog.dismiss();
					 		}
					 	});
					}
					else {Funcoes.TostaBluetooth(mctx,m_pgDialog);}
				}
			}
		}
	}

	
	
    private void CancelSyncEventos() {
    	// Cancela o lançamento do Serviço de Sincronização Automática de Eventos ao Server
    	Intent i = new Intent(mctx, CEventosNotify.class);
    	// Stopping a service that is not running has no effect, so this can be called in any
    	// state.
    	mctx.stopService(i);
    }

    
	
    private void SetSyncEventos() {
    	// Coloca em funcionamento o Serviço de Sincronização Automática de Eventos ao Server
    	try {
	        // The service is only started when it is not already running, so an active sync is not
	        // started again.
	        if (!Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				// Se Eventos NÃO estiver em execução -> inicializa a verificação e sincronização
				Intent i = new Intent(mctx, CEventosNotify.class);
				mctx.startService(i);
	        }
    	}
    	catch(Exception ex) {ex.printStackTrace();}
    }
	
	
}
