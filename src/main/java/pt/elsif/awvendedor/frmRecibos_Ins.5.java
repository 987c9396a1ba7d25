package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import java.util.GregorianCalendar;

public class frmRecibos_Ins extends Activity {

	// ----------------------------------------
	// Variaveis (propriedade) globais
	// ----------------------------------------
	Context m_ctx;
	ProgressDialog m_pgdialog;
	ETextBox txtObsExt, txtObserva;

	CTabFormasPagSel ctabFormaPag;
	CDadosTransporte dadosTransp;

	/**
	 * Background task that closes a receipt. It writes MovCliente, MovCaixa, Atribui, AtribuiPP
	 * and DadosTransporte rows through DB_Empresa. Every row takes its Ano from the field ano, so
	 * ano must be set before any save method runs.
	 */
	public class GravaRecibo extends AsyncTask<Void, String, Boolean> {

		private String mObsExt = "";
		private String mObserva = "";
		private String mLastHash = "";
		private String mMotivoIseDescPP = "";
		private String mTransactionID = "";

		String tipoRecGerado = "";
		String numRecGerado = "";
		String tipoDescGerado = "";
		String numDescGerado = "";

		String ano;

		/**
		 * The discount reason and the MBWAY transaction id are held here so the worker thread does
		 * not read them from the activity.
		 */
		public GravaRecibo(String pMotivoIseDescPP, String pTransactionID) {
			mMotivoIseDescPP = pMotivoIseDescPP;
			mTransactionID = pTransactionID;
		}
		String LastErrorMsg = "";

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first string of each publishProgress call is shown. This runs on the UI
			// thread, so the dialog can be updated here.
			m_pgdialog.setMessage(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The indeterminate dialog is stored in the activity field m_pgdialog, so a second
			// task started at the same time would replace it.
			m_pgdialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "",
					true);

			// guardar valores dos EditText para evitar problemas de Threads...
			mObsExt = txtObsExt.getText().toString();
			mObserva = txtObserva.getText().toString();
		}

		// ========================================================
		// Grava Recibo em MovCaixa
		// ========================================================
		private void SaveMovCaixa(DB_Empresa dbEmp, String recData,
				String recNum, CTabClientes pCli, CTabTipoMov tipoMov,
				GregorianCalendar dataSys0,
				CTabFormasPagSel pLstFormasPagSel,
				CTabFormasPagSelRec pRowFormasPagSel) throws Exception {

            // se mudou para cartao, cheque ou deposito bancario...
            if (pLstFormasPagSel != null) {

                // When a payment list is given, one MovCaixa row is written for each entry
                // selected in ctabFormaPag. Otherwise a single row is written from
                // pRowFormasPagSel.
                for (int x=0; x< ctabFormaPag._getSelecionados().size(); x++) {
                    CTabFormasPagSelRec formaPagRec = (CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(x);

                    publishProgress("Gravando Reflexão em Caixa!");

                    SaveUmaLinhaMovCaixa(dbEmp, recData, recNum, pCli, tipoMov, dataSys0, formaPagRec);
                }
            }
            // se não mudou da forma de pagamento indicada no documento!!
            else  {
                publishProgress("Gravando Reflexão em Caixa!");
                SaveUmaLinhaMovCaixa(dbEmp, recData, recNum, pCli, tipoMov, dataSys0, pRowFormasPagSel);
            }
		}

		/**
		 * Writes one MovCaixa row for one payment method. The row's ValorTotal is that method's
		 * value, not the document total.
		 */
		private void SaveUmaLinhaMovCaixa(DB_Empresa dbEmp, String recData,
				String recNum, CTabClientes pCli, CTabTipoMov tipoMov,
				GregorianCalendar dataSys0, CTabFormasPagSelRec rowFormasPagSel)
				throws Exception {

			ContentValues pCamposMovCaixa = new ContentValues();
			// The defaults built from CMovCaixa replace the empty ContentValues, and the puts
			// below overwrite only the named columns.
			pCamposMovCaixa = Funcoes.CV_From_Class(new CMovCaixa(), "");

			pCamposMovCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
			pCamposMovCaixa.put("Data", recData);
			pCamposMovCaixa.put("Tipo", tipoMov.Codigo);
			pCamposMovCaixa.put("Numero", recNum);
			pCamposMovCaixa.put("Ano", ano);
			pCamposMovCaixa.put("PagaComo", rowFormasPagSel.getCodigo());
			pCamposMovCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
			pCamposMovCaixa.put("Armazem",
					MainMod.config_ExportVendedores.Armazem);

			pCamposMovCaixa.put("Afecta", tipoMov.AfectaCaixa);
			pCamposMovCaixa.put("ValorTotal", rowFormasPagSel.getValor());

			pCamposMovCaixa.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			pCamposMovCaixa.put("DataSys", Funcoes.string_getCalendarDate(
					dataSys0, "yyyy-MM-dd HH:mm:ss"));

			// The rate is stored as 1.00 even though Cambio takes the configured default.
			pCamposMovCaixa.put("ValCambio", 1.00d);
			pCamposMovCaixa.put("NomeEntidade", pCli.Descricao);
			pCamposMovCaixa.put("Hora",
					Funcoes.string_getCalendarDate(dataSys0, "HH:mm"));

			pCamposMovCaixa.put("Estado", "N");
			pCamposMovCaixa.put("Estado_DataSys",
					Funcoes.string_getCalendarDate(dataSys0,
							"yyyy-MM-dd HH:mm:ss"));
			pCamposMovCaixa.put("Estado_Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			pCamposMovCaixa.put("Estado_Motivo", "");
			pCamposMovCaixa.put("Integrou", "N");

			pCamposMovCaixa.put("IdentificaMovBanco", "");

			//grava
			dbEmp.Database().insertOrThrow("MovCaixa", null, pCamposMovCaixa);

		}

		/**
		 * Writes the transport row for a document. When pbTrocaCargaDescarga is true, the loading
		 * and unloading addresses are swapped.
		 */
		private void SaveDadosTransporte(DB_Empresa dbEmp, CTabTipoMov tipoMov,
				String pNumero, String pCodigoCli, boolean pbTrocaCargaDescarga)
				throws Exception {
			ContentValues LinhaPar;

			LinhaPar = new ContentValues();

			LinhaPar.put("Tipo", tipoMov.Codigo);
			LinhaPar.put("Numero", pNumero);
			LinhaPar.put("Ano", ano);
			LinhaPar.put("Terceiro", pCodigoCli);
			LinhaPar.put("CliFor", "C");
			LinhaPar.put("Data_Inicio", dadosTransp.Data_Inicio);
			LinhaPar.put("Hora_Inicio", dadosTransp.Hora_Inicio);
			LinhaPar.put("Data_Fim", dadosTransp.Data_Fim);
			LinhaPar.put("Hora_Fim", dadosTransp.Hora_Fim);
			LinhaPar.put("Data_Recepcao", dadosTransp.Data_Recepcao);
			LinhaPar.put("Data_Entrega", dadosTransp.Data_Entrega);

			// quando se pede para trocar os carregamentos da Carga c/ os da
			// descarga...
			if (pbTrocaCargaDescarga == false) {
				LinhaPar.put("Carga_EntregaID", dadosTransp.Carga_EntregaID);
				LinhaPar.put("Carga_ArmazemDescricao",
						dadosTransp.Carga_ArmazemDescricao);
				LinhaPar.put("Carga_Localizacao",
						dadosTransp.Carga_Localizacao);
				LinhaPar.put("Carga_CodPostal", dadosTransp.Carga_CodPostal);
				LinhaPar.put("Carga_Rua", dadosTransp.Carga_Rua);
				LinhaPar.put("Carga_Policia",
						Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
				LinhaPar.put("Carga_Morada", dadosTransp.Carga_Morada);
				LinhaPar.put("Carga_Localidade",
						dadosTransp.Carga_Localidade);
				LinhaPar.put("Carga_Distrito", dadosTransp.Carga_Distrito);
				LinhaPar.put("Carga_Pais", dadosTransp.Carga_Pais);

				LinhaPar.put("Descarga_EntregaID",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Descarga_ArmazemDescricao",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Descarga_Localizacao",
						dadosTransp.Descarga_Localizacao);
				LinhaPar.put("Descarga_CodPostal",
						dadosTransp.Descarga_CodPostal);
				LinhaPar.put("Descarga_Rua", dadosTransp.Descarga_Rua);
				LinhaPar.put("Descarga_Policia",
						Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
				LinhaPar.put("Descarga_Morada",
						dadosTransp.Descarga_Morada);
				LinhaPar.put("Descarga_Localidade",
						dadosTransp.Descarga_Localidade);
				LinhaPar.put("Descarga_Distrito",
						dadosTransp.Descarga_Distrito);
				LinhaPar.put("Descarga_Pais", dadosTransp.Descarga_Pais);

				// SAFT_Afecta is "C" when loading and unloading are kept as entered, and "D" when
				// they are swapped.
				LinhaPar.put("SAFT_Afecta", "C");
			} else {

				// In this branch every Carga_ column is filled from the Descarga_ fields, and the
				// reverse.
				LinhaPar.put("Carga_EntregaID",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Carga_ArmazemDescricao",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Carga_Localizacao",
						dadosTransp.Descarga_Localizacao);
				LinhaPar.put("Carga_CodPostal",
						dadosTransp.Descarga_CodPostal);
				LinhaPar.put("Carga_Rua", dadosTransp.Descarga_Rua);
				LinhaPar.put("Carga_Policia",
						Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
				LinhaPar.put("Carga_Morada",
						dadosTransp.Descarga_Morada);
				LinhaPar.put("Carga_Localidade",
						dadosTransp.Descarga_Localidade);
				LinhaPar.put("Carga_Distrito",
						dadosTransp.Descarga_Distrito);
				LinhaPar.put("Carga_Pais", dadosTransp.Descarga_Pais);

				LinhaPar.put("Descarga_EntregaID",
						dadosTransp.Carga_EntregaID);
				LinhaPar.put("Descarga_ArmazemDescricao",
						dadosTransp.Carga_ArmazemDescricao);
				LinhaPar.put("Descarga_Localizacao",
						dadosTransp.Carga_Localizacao);
				LinhaPar.put("Descarga_CodPostal",
						dadosTransp.Carga_CodPostal);
				LinhaPar.put("Descarga_Rua", dadosTransp.Carga_Rua);
				LinhaPar.put("Descarga_Policia",
						Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
				LinhaPar.put("Descarga_Morada",
						dadosTransp.Carga_Morada);
				LinhaPar.put("Descarga_Localidade",
						dadosTransp.Carga_Localidade);
				LinhaPar.put("Descarga_Distrito",
						dadosTransp.Carga_Distrito);
				LinhaPar.put("Descarga_Pais", dadosTransp.Carga_Pais);

				LinhaPar.put("SAFT_Afecta", "D");
			}


			dbEmp.Database().insertOrThrow("DadosTransporte", null, LinhaPar);
		}

		/**
		 * Records a prompt-payment discount that links receipt (Rec_), discount document (Des_)
		 * and referenced document (Tipo/Num/Ano).
		 */
		private void SaveLinhaAtribuiPP(DB_Empresa dbEmp, String pRecTipo,
				String pRecNum, String pRecAno, String pDesTipo,
				String pDesNumero, String pDesAno, String pRefTipo,
				String pRefNum, String pRefAno, double pDescPP)
				throws Exception {

			ContentValues valoresLinha = new ContentValues();
			valoresLinha.put("Rec_Tipo", pRecTipo);
			valoresLinha.put("Rec_Num", pRecNum);
			valoresLinha.put("Rec_Ano", pRecAno);
			valoresLinha.put("Des_Tipo", pDesTipo);
			valoresLinha.put("Des_Num", pDesNumero);
			valoresLinha.put("Des_Ano", pDesAno);
			valoresLinha.put("Tipo", pRefTipo);
			valoresLinha.put("Num", pRefNum);
			valoresLinha.put("Ano", pRefAno);
			valoresLinha.put("DescontoPP", pDescPP);
			dbEmp.Database().insertOrThrow("AtribuiPP", null, valoresLinha);

		}

		/**
		 * Links document 0 to document 1 for pValor, always for a customer (CliFor "C"), stamped
		 * with the user and dataSys0.
		 */
		private void SaveLinhaAtribui(DB_Empresa dbEmp, String pTipo0,
				String pAno0, String pNum0, String pData0, String pTipo1,
				String pAno1, String pNum1, String pData1, double pValor,
				String pTerceiro, GregorianCalendar dataSys0) throws Exception {

			ContentValues valoresLinha = new ContentValues();

			valoresLinha.put("Tipo0", pTipo0);
			valoresLinha.put("Ano0", pAno0);
			valoresLinha.put("Num0", pNum0);
			valoresLinha.put("Data0", pData0);

			valoresLinha.put("Tipo1", pTipo1);
			valoresLinha.put("Ano1", pAno1);
			valoresLinha.put("Num1", pNum1);
			valoresLinha.put("Data1", pData1);

			valoresLinha.put("Avalor", pValor);

			valoresLinha.put("CliFor", "C");
			valoresLinha.put("Terceiro", pTerceiro);

			valoresLinha.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			valoresLinha.put("DataSys", Funcoes.string_getCalendarDate(
					dataSys0, "yyyy-MM-dd HH:mm:ss"));

			valoresLinha.put("DocManual", 0);
			valoresLinha.put("Identifica", "");

			dbEmp.Database().insertOrThrow("Atribui", null, valoresLinha);
		}

		/**
		 * Inserts the customer document header and returns its number. The number is read from
		 * tipoMov.Mov_ProxNumero but is not advanced here. At least one payment must be selected
		 * in ctabFormaPag, because the first one fills PagaComo. pData must start with a
		 * four-digit year, since its first four characters are used as the year for NumDocAt,
		 * ATCUD and the Multibanco reference.
		 */
		private String SaveMovCli(DB_Empresa dbEmp, CTabTipoMov pTipoMov,
				CTabClientes pCli, String pData, GregorianCalendar pData0,
				double pValor, double pDesconto, double pTotalDoc,
				double pSaldoDoc, String pDataVenc, String pMatricula,
				String pCarga, String pDescarga, String pExpedicao,
				String motivoIse, String observa, String observaExt, String transMBWAY) throws Exception {

			CTabTipoMov tipoMov = pTipoMov;

			String docNum = tipoMov.Mov_ProxNumero;


			// contar se existe algum documento com o mesmo numero e serie!
			Cursor dbRead = dbEmp.Database().rawQuery(
					"Select Count(NumRegisto) as Contagem from MovCliente "
							+ "Where Tipo=? and Numero=? and Ano=?",
							new String[] { tipoMov.Codigo, docNum, ano });
			// A document with the same Tipo, Numero and Ano makes the save fail before anything is
			// inserted.
			if (dbRead.moveToFirst()) {
				if (dbRead.getInt(dbRead.getColumnIndex("Contagem")) > 0) {
					dbRead.close();

					// The database is closed before throwing, so the caller must not reuse dbEmp
					// after this exception.
					dbEmp.close();
					LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
					throw (new Exception(LastErrorMsg));
				}
			}
			dbRead.close();

			String lstrHash = "";
            // The hash is chained to tipoMov.Mov_UltHash. It must be computed from the same date,
            // number and total that are stored in the row.
            lstrHash = FuncoesWEuroGest.GeraHash(m_ctx, tipoMov.TipoMovClassifica, tipoMov.Codigo, docNum, pData, pData0,
                            pTotalDoc,
                             0.0, tipoMov.Mov_UltHash);

			String nota = FuncoesWEuroGest.GeraNotaCert(tipoMov, lstrHash, "", "");
			// Kept so the new hash can be stored as the last hash for this document type after a
			// successful save.
			mLastHash = lstrHash;


			ContentValues LinhaPar = new ContentValues();

			LinhaPar = Funcoes.CV_From_Class(new CMovCliente(),
					"numregisto;");

			//---------------------------------------
			// cliente
			//---------------------------------------
			LinhaPar.put("Codigo", pCli.Codigo);
			LinhaPar.put("Descricao", pCli.Descricao);
			LinhaPar.put("Morada", pCli.Morada);
			LinhaPar.put("Local", pCli.Local);
			LinhaPar.put("CodPostal", pCli.CodPost);
			LinhaPar.put("Deferencia", pCli.Deferencia);
			LinhaPar.put("Contribuinte", pCli.Contribuinte);
			//---------------------------------------
			LinhaPar.put("Data", pData);
			//---------------------------------------
			LinhaPar.put("Tipo", tipoMov.Codigo);
			LinhaPar.put("Numero", docNum);
			LinhaPar.put("Ano", ano);
			//---------------------------------------
			LinhaPar.put("Vendedor",
					MainMod.config_ExportVendedores.Vendedor);
			LinhaPar.put("Armazem",
					MainMod.config_ExportVendedores.Armazem);
			//---------------------------------------
			LinhaPar.put("CondPag", pCli.CondPag);
			LinhaPar.put("DataVenc", pDataVenc);
			//---------------------------------------
			LinhaPar.put("Valor", pValor);
			LinhaPar.put("Desconto", pDesconto);
			LinhaPar.put("TotalDoc", pTotalDoc);
			LinhaPar.put("SaldoDoc", pSaldoDoc);
			//---------------------------------------
			LinhaPar.put("Afecta", tipoMov.AfectaCli);
			LinhaPar.put("Modulo", tipoMov.Modulo);

			// forma de pagamento: a primeira selecionada
					LinhaPar.put("PagaComo",
							((CTabFormasPagSelRec) ctabFormaPag
									._getSelecionados().get(0)).getCodigo());

			LinhaPar.put("ObservaExt", observaExt);
			LinhaPar.put("Observa", observa);

			LinhaPar.put("Cambio", MainMod.config_ParamGeral.CambioDef);
			LinhaPar.put("ValCambio", 1.00d);
			// ---------------------------------------
			LinhaPar.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			LinhaPar.put("DataSys", Funcoes.string_getCalendarDate(pData0,
					"yyyy-MM-dd HH:mm:ss"));
			// ---------------------------------------
			LinhaPar.put("Carga", pCarga);
			LinhaPar.put("Descarga", pDescarga);
			LinhaPar.put("Matricula", pMatricula);
			// ---------------------------------------
			LinhaPar.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
			// ---------------------------------------
			LinhaPar.put("Expedicao", pExpedicao);
			// ---------------------------------------
			LinhaPar.put("Pais", pCli.Pais);
			//-------------------------------------------
			LinhaPar.put("Hash", lstrHash);
			LinhaPar.put("HashControl", 1);
			LinhaPar.put("NotaCertificacao", nota);
			LinhaPar.put("VersaoApp", MainMod.config_Actualiza.Versao);
			LinhaPar.put("Hash_Elsif", "");
			LinhaPar.put("TabIva1MotivoIse", motivoIse);
			LinhaPar.put("SujeitoPassivo", pCli.SujeitoPassivo);
			//-------------------------------------------
			LinhaPar.put("Atribuicoes", "");
			LinhaPar.put("CAEEmpresa", MainMod.CAEPrinc);
			//-------------------------------------------
			// guarda agora o número ao documento na AT
			String numNaAtDoc = FuncoesWEuroGest.GetNumDocAT(
					tipoMov.TipoMovClassifica, tipoMov.Codigo, docNum,
					pData.substring(0, 4));

			// ATCUD
			String lstrAtCud = FuncoesWEuroGest.GetATCUD(dbEmp,
					tipoMov.Codigo, docNum, pData.substring(0, 4));

			//-------------------------------------------
			LinhaPar.put("QRCode", "");
			LinhaPar.put("NumDocAt", numNaAtDoc);
			LinhaPar.put("ATCUD", lstrAtCud);
			//-------------------------------------------
			// criar alguns estados especiais
			LinhaPar.put("Estado", "N");
			LinhaPar.put("Estado_DataSys", Funcoes.string_getCalendarDate(
					pData0, "yyyy-MM-dd HH:mm:ss"));
			LinhaPar.put("Estado_Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			LinhaPar.put("Estado_Motivo", "");
			//------------------------------------------
			// referencia para MB
			LinhaPar.put("ReferenciaMB", FuncoesWEuroGest
					.GetReferenciaMultibanco(docNum, pTotalDoc,
							pData.substring(0, 4)));

			// Only receipt types (Recibo == 1) carry a print date and total. Other types store an
			// empty date and 0.
			if (tipoMov.Recibo == 1) {
				// data que acompanha a impressão
				LinhaPar.put("DataPrint", pData);
				// valor que acompanha a impressão
				LinhaPar.put("TotalDocPrint", pTotalDoc);

			} else {
				// data que acompanha a impressão
				LinhaPar.put("DataPrint", "");
				// valor que acompanha a impressão
				LinhaPar.put("TotalDocPrint", 0d);
			}

			if (tipoMov.Recibo == 1)
			{
				String lCodigo = "2018-01-01";
				// A plain string comparison is valid here only because pData is in yyyy-MM-dd
				// form. For example, "2017-12-31" sorts before "2018-01-01", so it takes
				// RecClassificaAnt2018.
				if (pData.compareTo(lCodigo)<0) {
					LinhaPar.put("TipoMovClassifica", tipoMov.RecClassificaAnt2018);
				}
				else
				{
					// COLOCAR O NOVO CODIGO, DESDE 2018!!!
					LinhaPar.put("TipoMovClassifica", tipoMov.TipoMovClassifica);
				}
			}
			else
			{
				// COLOCAR O NOVO CODIGO, DESDE 2018!!!
				LinhaPar.put("TipoMovClassifica", tipoMov.TipoMovClassifica);
			}

			LinhaPar.put("SAFT_MovementComments", "");

			//Identificador de cobrador
			LinhaPar.put("Cobrador", pCli.Cobrador);

			// The header is inserted before the MBWAY link. If the insert throws, the transaction
			// row is never changed and the service is never called.
			dbEmp.Database().insertOrThrow("MovCliente", null, LinhaPar);

			// A blank or all-space transaction id skips the MBWAY step, but a null one throws
			// here.
			if(transMBWAY.trim().length() > 0){
				ContentValues valoresLinha = new ContentValues();
				valoresLinha.put("Tipo", tipoMov.Codigo);
				valoresLinha.put("Numero", docNum);
				valoresLinha.put("Ano", ano);
				// Links the MBWAY transaction row to the document just created, using Tipo, Numero
				// and Ano.
				dbEmp.Database().update("ECU4_EPagamentos_Transactions",valoresLinha, " TransactionID=?",new String[] {transMBWAY});
				// finaliza o pagamento MBWAY no servico
				ServiceConnect sc = new ServiceConnect(((Activity) m_ctx),m_ctx, MainMod.WS_Service_ServerAddress);
				// The service is told to finalise only after the local row has been linked, using
				// the same Tipo, Numero and Ano.
				sc.Final_Pagamento_MBWAY(tipoMov.Codigo,docNum,ano,transMBWAY);
			}
			return docNum;

		}

	}
}
