package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;
import java.util.GregorianCalendar;

import lombok.SneakyThrows;

/**
 * Screen for entering a receipt. GravaRecibo reads its date, total, client, movement type, payment
 * form, transport data and the list of open documents.
 */
public class frmRecibos_Ins extends Activity
{
	Context m_ctx;
	//
	// VARIAVEIS GERAIS/DADOS DE CONTROLO
	//
	Edata edatData;
	EValor evalTotalRecibo;
	//
	ListViewManager lvwLista;
	//
	//DADOS CLIENTE/EXPEDIÇÃO/TRANSPORTE
	CTabPesqClientes ctabCliente;
	//
	// SELECÇÃO TIPO DOCUMENTO
	//
	CTabPesqTipoMov ctabTipoMov;
	//
	//FORMA PAGAMENTO (SESSÃO "PAGAMENTO")
	//
	CTabFormasPagSel ctabFormaPag;
	//
	//DADOS TRANSPORTE
	//
	CDadosTransporte dadosTransp;
	//
	//////////////////////////////////////////////////////////////////////////
	//
	// CLASSE PARA GRAVAR O RECIBO
	//
	public class GravaRecibo extends AsyncTask <Void, String, Boolean> {
		/**
		 * Holds the exception message when saving fails. It stays empty after a save that
		 * completes.
		 */
		String LastErrorMsg="";
		//
		//DOCUMENTOS GERADOS
		//
		String tipoRecGerado="";
		/**
		 * These are filled only near the end of the transaction, and only for documents that were
		 * actually given a number.
		 */
		String numRecGerado="";
		String tipoDescGerado="";
		String numDescGerado="";

		String ano;
		/**
		 * This is passed only to the receipt header save. The discount document gets an empty
		 * value instead.
		 */
		private String mTransactionID;

		/**
		 * Both the receipt and the discount document counters are updated with this same value.
		 */
		private String mLastHash="";

		private String mObsExt="";
		private String mObserva="";

		/**
		 * This is used only when saving the prompt-payment discount document.
		 */
		private String mMotivoIseDescPP;

		/**
		 * Order matters here. Every total is worked out from the list before any write. Then the
		 * header, cash, transport and counter are saved, followed by the receipt lines with their
		 * original AAtribuir values. After that come the discount document, the three cascades
		 * that change AAtribuir in the list, and finally the leftover allocations.
		 */
		@Override
		@SneakyThrows
		protected Boolean doInBackground(Void... Filename) {
			//
			CTabTipoMov ctbMov2;
			//
			CTabTipoMov ctabMov = new CTabTipoMov();
			ctabMov=frmRecibos_Ins.this.ctabTipoMov._getConteudo();
			//
			ctbMov2=new CTabTipoMov();

			String n_data=frmRecibos_Ins.this.edatData._getDataAMD();
			// Receipt year, taken as the first four characters of the year-month-day string. It
			// also keys the Atribuicoes updates for both generated documents.
			ano=frmRecibos_Ins.this.edatData._getDataAMD().substring(0,4);

			ctabMov.LoadDBForMov(m_ctx, ctabMov.Codigo,n_data);
			//
			CTabClientes ctabClientes=new CTabClientes();
			//
			ctabClientes=frmRecibos_Ins.this.ctabCliente._getConteudo();
			//
			DB_Empresa empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try
			{
				// No writes happen until the transaction starts after the totals are computed.
				// From the header save onward, all changes share that one transaction.
				empresa.open();
				//
				String result1="";
				double DescPP;
				//
				publishProgress("Gravando Documento!");
				//
				String ObsExt=frmRecibos_Ins.this.dadosTransp.Carga_Morada+" - "+
						Funcoes.string_gData(frmRecibos_Ins.this.dadosTransp.Data_Inicio).replace("/", "-")+" "+
						frmRecibos_Ins.this.dadosTransp.Hora_Inicio;
				// The header save receives ObsExt then ObsGerais. The discount document save
				// receives them in the opposite order.
				String ObsGerais=frmRecibos_Ins.this.dadosTransp.Descarga_Morada;
				// When there is no end date, the general observation holds only the unloading
				// address.
				if (frmRecibos_Ins.this.dadosTransp.Data_Fim.trim().length()!=0)
					ObsGerais+=" - " +
							Funcoes.string_gData(frmRecibos_Ins.this.dadosTransp.Data_Fim).replace("/", "-")+" "+
							frmRecibos_Ins.this.dadosTransp.Hora_Fim;
				//
				GregorianCalendar dCal;
				//
				dCal=Funcoes.gregoriancalendar_GetCalendarFromDataAMD(n_data);
				// Due date is the document date plus the client's CondPag, cast to int days. For
				// example, CondPag 30.9 gives 30 days.
				String DataVenc=Funcoes.string_GetAMDFromCalendar(
						Funcoes.gregoriancalendar_DateAdd("d", (int)frmRecibos_Ins.this.ctabCliente._getConteudo().CondPag, dCal));
				//
				// Valor total doc atr.
				//
				double TotalRecibo=FuncoesWEuroGest.ArredondaValores_Cli(
						frmRecibos_Ins.this.ctabCliente._getConteudo(),
						frmRecibos_Ins.this.evalTotalRecibo._getValor(), 10);
				//
				//Valor em contas do doc atr.
				//
				double ValorEmContas=TotalRecibo;
				// S+ and S- movement types carry no value into accounts. A zero here also skips
				// the debit/credit reduction applied after the loop.
				if (ctabMov.AfectaCli.equals("S+") || ctabMov.AfectaCli.equals("S-"))
					ValorEmContas=0;
				//
				// valores atribuidos
				//
				GregorianCalendar Cal = new GregorianCalendar();
				//
				StringBuilder AtribVal=new StringBuilder();
				// AtribDoc collects NumDocAT of rows that received a discount. AtribVal collects
				// those allocated to the receipt itself. Each is ';'-joined into its document's
				// Atribuicoes.
				StringBuilder AtribDoc=new StringBuilder();
				// Only checked rows are summed. Afterwards ValorEmContas -= D+ - D- - (C+ - C-).
				// For example, a total of 100 with D+ 150, D- 20, C+ 30 and C- 0 gives 100 - (150
				// - 20 - 30) = 0.
				double TotalAtribPP=0;
				double TotalAtribDebitos=0;
				double TotalAtribCreditos=0;
				double TotalAtribNotasCredito=0;
				double TotalAtribNotasDebito=0;
				//
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					if (frmRecibos_Ins.this.lvwLista._getItemChecked(i)){
						//
						double AAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
						String Afecta=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
						// Discount is summed for every checked row whatever its Afecta. The header
						// TotalDoc is TotalRecibo plus this sum, e.g. 100 + 5 = 105.
						TotalAtribPP+=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
						//
						if (Afecta.equals("D+"))
							TotalAtribDebitos+=AAtribuir;
						// Afecta values other than these four codes add nothing to the
						// debit/credit totals.
						if (Afecta.equals("D-"))
							TotalAtribCreditos+=AAtribuir;
						if (Afecta.equals("C+"))
							TotalAtribNotasCredito+=AAtribuir;
						if (Afecta.equals("C-"))
							TotalAtribNotasDebito+=AAtribuir;
					}
				}
				//
				if (ValorEmContas!=0)
					ValorEmContas=ValorEmContas-(TotalAtribDebitos-TotalAtribCreditos-(TotalAtribNotasCredito-TotalAtribNotasDebito));
				//
				//Grava documento cabeçalho.
				double TotalDoc=TotalRecibo+TotalAtribPP;

				//
				//INICIALIZA A TRANSACÇÃO
				empresa.Database().beginTransaction();
				//
				String ObsGrelha=mObserva;
				//
				//GRAVA O DOCUMENTO NO CABEÇALHO MOVCLIENTES
				//
				String NumRec=SaveMovCli(empresa,ctabMov, ctabClientes, n_data, Cal,
						TotalDoc,TotalAtribPP, TotalRecibo, ValorEmContas, DataVenc,
						"", ObsExt, ObsGerais, "", "", ObsGrelha, mObsExt,mTransactionID);
				//
				FuncoesWEuroGest.GetNumDocAT(ctabMov.TipoMovClassifica, ctabMov.Codigo, NumRec, n_data.substring(0, 4));
				//
				if (!ctabMov.AfectaCaixa.equals("NA"))
					SaveMovCaixa(empresa, n_data, NumRec, ctabClientes, ctabMov, Cal, frmRecibos_Ins.this.ctabFormaPag, null);
				//
				SaveDadosTransporte(empresa, ctabMov, NumRec, ctabClientes.Codigo, false);
				//Grava Contador do doc.

				ctabMov.ActualizaUltMov(empresa, ctabMov.Codigo,ano,mLastHash,n_data,NumRec);
				//
				//INDICA O PROGRESSO
				//
				if (frmRecibos_Ins.this.lvwLista._getCheckedCount()>0)
					publishProgress("Gravando Atribuições!");
				//
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// One LinRec row is written per checked item with its AAtribuir as shown in
					// the list. The cascades below reduce those list values only after these rows
					// exist.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					//
					double asAAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					String asTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
					String asNumero=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
					String asAno=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
					String asData=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
					String asAfecta=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double asDescontoPPAplicado=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
					String asDataVenc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "DataVenc");
					//
					//Insere Linha REcibo em causa
					ContentValues linhaRec=new ContentValues();
					// TipoRec/NumRec/AnoRec link the line to the header just saved. Ano is the
					// allocated document's own year.
					linhaRec.put("TipoRec", ctabMov.Codigo);
					linhaRec.put("NumRec", NumRec);
					linhaRec.put("AnoRec", ano);
					linhaRec.put("DataRec", n_data);
					linhaRec.put("Tipo", asTipo);
					linhaRec.put("Num", asNumero);
					linhaRec.put("Ano", asAno);
					linhaRec.put("Data", asData);
					linhaRec.put("DataVenc", asDataVenc);
					linhaRec.put("Afecta", asAfecta);
					linhaRec.put("Valor",asAAtribuir);
					linhaRec.put("CliFor", "C");
					linhaRec.put("Terceiro", ctabClientes.Codigo);
					linhaRec.put("Processado", "S");
					linhaRec.put("Cambio", MainMod.config_ParamGeral.CambioDef);
					linhaRec.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
					// Only the first selected payment form is used, so at least one must be
					// selected. Otherwise get(0) throws and the whole save fails.
					linhaRec.put("PagaComo", frmRecibos_Ins.this.ctabFormaPag._getSelecionados().get(0).getCodigo());
					linhaRec.put("DataFor", "");
					linhaRec.put("NumeroFor", "");
					linhaRec.put("Armazem", MainMod.config_ExportVendedores.Armazem);
					linhaRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
					linhaRec.put("ObsExtrato", "");
					linhaRec.put("ObsGerais", "");
					//
					linhaRec.put("DataSys",
							Funcoes.string_getCalendarDate(Cal, "yyyy-MM-dd HH:mm:ss"));
					//
					linhaRec.put("Deferencia", ctabClientes.Deferencia);
					linhaRec.put("NomeTerceiro", ctabClientes.Descricao);
					linhaRec.put("Morada", ctabClientes.Morada);
					linhaRec.put("Local", ctabClientes.Local);
					linhaRec.put("CodPostal", ctabClientes.CodPost);
					linhaRec.put("CodigoMorada", "000");
					linhaRec.put("Cobrador", ctabClientes.Cobrador);
					linhaRec.put("DescontoPP",asDescontoPPAplicado );
					//
					empresa.Database().insertOrThrow("LinRec",
							null, linhaRec);
					//
				}
				//
				// Grava movimentos PP
				//
				DescPP=0;
				// A discount document is created only when the movement type names a TipoDesconto
				// and the discount total is positive. Otherwise result1 stays empty and its
				// Atribuicoes update is skipped.
				if (ctabMov.TipoDesconto.trim().length()>0) {
					if (TotalAtribPP>0) {
						//Carrega doc de PP
						ctbMov2=new CTabTipoMov();
						ctbMov2.LoadDBForMov(empresa, ctabMov.TipoDesconto, n_data);
						// From here on Cal is this new calendar. Every later SaveLinhaAtribui call
						// in the cascades uses it, not the header's.
						Cal = new GregorianCalendar();
						//
						DescPP=TotalAtribPP;
						//
						result1=SaveMovCli(	empresa,
								ctbMov2, ctabClientes, n_data, Cal, DescPP,
								0, DescPP, 0, DataVenc, "", ObsGerais, ObsExt, "", mMotivoIseDescPP, "",
								"Ref. doc. "+ctabMov.Codigo+" Nº"+NumRec, "");
						//
						boolean InsereIseaoIva = (ctbMov2.TipoMovClassifica.equals("NC") ||
								(ctbMov2.TipoMovClassifica.equals("GD") ||
										(ctbMov2.TipoMovClassifica.equals("CC"))
										));
						//
						if (!ctbMov2.AfectaCaixa.equals("NA")) {
							// The cash entry for the discount uses the first payment form code
							// with the discount amount, not the form's selected amounts.
							SaveMovCaixa(empresa, n_data, result1, ctabClientes, ctbMov2, Cal, null,
									new CTabFormasPagSelRec(frmRecibos_Ins.this.ctabFormaPag._getSelecionados().get(0).getCodigo(), DescPP));
						}
						//
						SaveDadosTransporte(empresa, ctbMov2, result1, ctabClientes.Codigo, InsereIseaoIva);
						//
						//Grava Contador do doc.
						ctbMov2.ActualizaUltMov(empresa, ctbMov2.Codigo,ano, mLastHash, n_data, result1);
						//
						//////////////////////////////////////////////////////////////
						//Grava Linhas Atribuicao dos PP EM CASCATA
						//////////////////////////////////////////////////////////////
						for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
							if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
								continue;
							//
							double AtrqPP=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
							// Rows without an applied discount get no discount allocation and no
							// balance change.
							if (AtrqPP==0)
								continue;
							//
							String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
							String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
							String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
							String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
							String oldNumDocAT=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "NumDocAT");
							//
							SaveLinhaAtribui(	empresa,
									ctbMov2.Codigo, ano,  result1, n_data,
									oldTipoDoc, oldAnoDoc, oldNumDoc, oldDataDoc,
									AtrqPP,ctabClientes.Codigo,Cal);
							//
							if (AtribDoc.length()>0)
								AtribDoc.append(";");
							//
							AtribDoc.append(oldNumDocAT);
							//
							SaveLinhaAtribuiPP(empresa, ctabMov.Codigo, NumRec, ano, ctbMov2.Codigo, result1,
									ano, oldTipoDoc, oldNumDoc, oldAnoDoc, AtrqPP);
							//
							//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO(DEVEDOR)
							String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
							// The allocated document's balance drops by the discount. The argument
							// is rounded first, then the result: 12.34567 becomes 12.3457.
							empresa.Database().execSQL(sSQL, new Object[]{AtrqPP,oldTipoDoc,oldNumDoc,oldAnoDoc});
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (D- PARA D+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// D- to D+ pass. Each checked credit row with a positive amount is set against
					// the checked D+ rows in list order until its amount runs out.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("D-") && FromQtd>0) {
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							// Once FromQtd reaches zero, the remaining targets are skipped.
							if (ToTipo.equals("D+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									// For example, with 50 to spend against 30 owed, 30 is
									// allocated and 20 carries to the next D+ row.
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									// When the source is equal or smaller, all of it is allocated
									// and nothing carries over.
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								// The list value is re-read so that deductions already made to row
								// n by earlier sources are included. Later passes and the leftover
								// step see these reduced amounts.
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								// Both sides' balances drop by the same amount, so what was
								// allocated leaves both documents.
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO DEBITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (C- PARA C+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// C- to C+ pass, using the same allocation rules as the D- pass.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("C-") && FromQtd>0) {
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							if (ToTipo.equals("C+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO CREDITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (C+ PARA D+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++)
				{
					// C+ to D+ pass. It runs after the two passes above, so C+ and D+ rows start
					// from what those passes left.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("C+") && FromQtd>0)
					{
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							if (ToTipo.equals("D+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO movimento ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO DEBITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//ATRIBUI AO RECIBO OS VALORES QUE FICARAM POR ATRIBUIR
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++)
				{
					// Whatever remains on a checked row after the cascades is allocated to the
					// receipt itself. Rows reduced to zero are skipped.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double asAAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (asAAtribuir==0)
						continue;
					//
					String asTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
					String asNumero=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
					String asAno=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
					String asData=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
					String asNumDocAT=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "NumDocAT");
					//
					SaveLinhaAtribui(	empresa,
							ctabMov.Codigo, ano,  NumRec, n_data,
							asTipo, asAno, asNumero, asData, asAAtribuir,
							ctabClientes.Codigo,Cal);
					//
					//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
					String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
					empresa.Database().execSQL(sSQL, new Object[]{asAAtribuir,asTipo,asNumero, asAno});
					//
					if (AtribVal.length()>0)
						AtribVal.append(";");
					// Only rows allocated to the receipt here are listed in the receipt's
					// Atribuicoes.
					AtribVal.append(asNumDocAT);
				}
				/////////////////////////////////////
				//COMMIT ALTERAÇÕES
				//////////////////////////////////////
				if (NumRec.trim().length()>0) {
					// Output fields are set only when SaveMovCli returned a non-blank number.
					tipoRecGerado=ctabMov.Codigo;
					numRecGerado=NumRec;
					//
					ContentValues vals;
					vals= new ContentValues();
					//
					vals.put("Atribuicoes", AtribVal.toString());
					empresa.Database().update("MovCliente", vals,
							" Tipo=? and Numero=? and Ano=?", new String[]{ctabMov.Codigo,NumRec,ano});

				}
				//
				if (result1.trim().length()>0)
				{
					tipoDescGerado=ctbMov2.Codigo;
					numDescGerado=result1;
					//
					ContentValues vals;
					vals= new ContentValues();
					//
					vals.put("Atribuicoes", AtribDoc.toString());
					empresa.Database().update("MovCliente", vals,
							" Tipo=? and Numero=? and Ano=?",
							new String[]{ctbMov2.Codigo,result1,ano});
					//
				}
				//
				////////////////////////////////////////////////////
				//COMMIT A TRANSACCAO
				//
				empresa.Database().setTransactionSuccessful();
				empresa.Database().endTransaction();

			} catch (SQLException sqle) {
				// Errors are caught here so they don't escape doInBackground. The message is kept
				// for the caller.
				LastErrorMsg=sqle.getMessage();
				sqle.printStackTrace();
			} catch (Exception e) {
				LastErrorMsg=e.getMessage();
				e.printStackTrace();
			} finally {
				// The database is closed on both the success and the failure paths.
				empresa.close();
			}
			return null;
		}
	}

}
