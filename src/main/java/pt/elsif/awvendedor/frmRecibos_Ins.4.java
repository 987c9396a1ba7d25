package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class frmRecibos_Ins extends Activity {
	Context m_ctx;
	boolean bigscr;
	CTabPesqTipoMov ctabTipoMov;
	EValor evalTotalRecibo;
	ListViewManager lvwLista;
	CTabPesqClientes ctabCliente;
	EValor evalAtribPerDescPP;
	EValor evalAtribValDescPP;
	EValor evalAtribPorAtribuir;
	EValor evalAtribAAtribuir;
	
	private boolean mGravandoRecibo = false;

	private void VerSePodeGravarRecibo() {

		double DescPP_Total = 0;

		// Only checked rows count. A total of exactly zero means no prompt-payment discount was
		// applied anywhere.
		for (int i = 0; i < lvwLista._getRecordCount(); i++) {
			if (lvwLista._getItemChecked(i)) {
				DescPP_Total += lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
			}
		}

		if (DescPP_Total == 0) {
			GravaRecibo_Mesmo("");
			return;
		}

		// Com desconto de pronto pagamento, pede o motivo de isencao antes de gravar
		Dlg_MotivoIse_DescPP dlgMotivo = new Dlg_MotivoIse_DescPP(m_ctx, ctabTipoMov.m_Selecionado.TipoDesconto);
		dlgMotivo.setOnSelMotivoIseListener(new Dlg_MotivoIse_DescPP.onSelMotivoIseListener() {

			@Override
			public void onSelMotivoIse(boolean Selecionou, String Motivo) {
				// A cancelled motive dialog saves nothing.
				if (Selecionou) {
					GravaRecibo_Mesmo(Motivo);
				}
			}
		});
		dlgMotivo.ShowDialog();
	}

	private void GravaRecibo_Mesmo(final String MotivoIseDescPP) {

		// Guards against a second save while one is in progress. This method clears the flag only
		// when the payment result is negative, so a positive result leaves it set.
		if (mGravandoRecibo) {
            return;
        }
        mGravandoRecibo = true;
        final Dlg_PagMBWAY dlg = new Dlg_PagMBWAY(m_ctx, "",
                evalTotalRecibo._getValor(), ctabFormaPag._getSelecionados());
        dlg.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {

            @Override
            public void onPagamentoMBWAY_Alert(boolean MBWay_Positivo, final String Referencia, String Aviso) {

                Alert a = new Alert(m_ctx);

                if (MBWay_Positivo) {

                    new GravaRecibo(MotivoIseDescPP, Referencia).execute();

                } else {
                    mGravandoRecibo = false;
                    // A blank warning closes silently with no alert.
                    if (Aviso.trim().length() > 0) {
                        a.ShowInfoAlert("Atenção", Aviso, "OK1");
                    }
                }
            }
        });
        dlg.Processa();
	}

	private void CalculaAtribLinha(boolean isAtrib) {

        double DescPP_Tot = 0;
        // With a percentage, the discount is the open amount times percent/100. For example, 200 ×
        // 2.5/100 = 5.00, so 195.00 is left to assign. Otherwise the discount is the value typed
        // in.
        DescPP_Tot = isAtrib ? (evalAtribPorAtribuir._getValor() * (evalAtribPerDescPP._getValor()/100)) : evalAtribValDescPP._getValor();

        double DescPP_Tot_Arr = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, DescPP_Tot, 10);

        // The discount field is written back only when the client's rounding changed it.
        if (DescPP_Tot_Arr != evalAtribValDescPP._getValor()) {
            evalAtribValDescPP._setValor(DescPP_Tot_Arr);
        }

        evalAtribAAtribuir._setValor(FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, (evalAtribPorAtribuir._getValor() - DescPP_Tot_Arr),10));
	}

	private class LoadDocs extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			lvwLista._InitAdapter();
			lvwLista._clearRecords();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... sParam) {
			String Cli;
			String Cond;
			String ModoPlano;
			
			Cursor DocsCursor;
			int ind;

			DB_Empresa DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

			try {
				
				ArrayList<String> Parametros = new ArrayList<String>();

				// Three parameters are required, but only the client code filters the query.
				Cli = sParam[0];
				Cond = sParam[1];
				ModoPlano = sParam[2];
				
				DBEmpresa.open();

				Parametros.add(Cli);

				String sSqlDocsCli =	"Select MovCliente.TipoMovClassifica, MovCliente.NumRegisto, MovCliente.Tipo, MovCliente.Numero, MovCliente.Ano, " +
										"MovCliente.DataVenc, MovCliente.TotalDoc,MovCliente.Saldodoc,MovCliente.Data, " +
										"MovCliente.NumDocAT as NumDocAT, MovCliente.DescontoPP, MovCliente.Afecta " +
							
										" from MovCliente " +
							
										" Left Outer Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
							
										" Where " +
										"MovCliente.Codigo=? " +
										" and (MovCliente.Afecta='D+' or MovCliente.Afecta='D-' or MovCliente.Afecta='C+' or MovCliente.Afecta='C-') " +
										" and Ifnull(TabTipoMov.IvaCaixa,0)=0 and Ifnull(TabTipoMov.Recibo,0)=0 " +
										"";

				// Only documents with an open balance above zero at 4 decimals that are not
				// annulled are listed. They are ordered by due date so the oldest show first.
				sSqlDocsCli +=	"  and Round(MovCliente.SaldoDoc,4) > 0 " +
								"and MovCliente.Afecta<>'NA' " +
								" and MovCliente.Estado<>'A' " +
								" Order by MovCliente.DataVenc, MovCliente.Tipo, MovCliente.Numero ";

				DocsCursor = DBEmpresa.Database().rawQuery(sSqlDocsCli, Funcoes.stringarray_ArrayList2Array(Parametros));

				if (DocsCursor != null) {

					while (DocsCursor.moveToNext()) {

						ind = lvwLista._addItem(false);

						lvwLista._setColumnValue(ind, "NumRegisto", FuncoesDB.ci(DocsCursor, "NumRegisto"), false);
						lvwLista._setColumnValue(ind, "Tipo", FuncoesDB.cs(DocsCursor, "Tipo"), false);
						lvwLista._setColumnValue(ind, "Numero", FuncoesDB.cs(DocsCursor, "Numero"), false);
						lvwLista._setColumnValue(ind, "Ano", FuncoesDB.cs(DocsCursor, "Ano"), false);
						lvwLista._setColumnValue(ind, "Data", FuncoesDB.cs(DocsCursor, "Data"), false);
						lvwLista._setColumnValue(ind, "DataVenc", FuncoesDB.cs(DocsCursor, "DataVenc"), false);
						lvwLista._setColumnValue(ind, "TotalDoc", FuncoesDB.cd(DocsCursor, "TotalDoc"), false);
						// The open amount starts as the full document balance. Nothing is assigned
						// or discounted until the row is checked.
						lvwLista._setColumnValue(ind, "PorAtribuir", FuncoesDB.cd(DocsCursor, "SaldoDoc"), false);
						lvwLista._setColumnValue(ind, "AAtribuir", 0, false);
						lvwLista._setColumnValue(ind, "TipoMovClassifica", FuncoesDB.cs(DocsCursor, "TipoMovClassifica"), false);
						lvwLista._setColumnValue(ind, "NumDocAT", FuncoesDB.cs(DocsCursor, "NumDocAT"), false);
						lvwLista._setColumnValue(ind, "DescontoPP", FuncoesDB.cd(DocsCursor, "DescontoPP"), false);
						lvwLista._setColumnValue(ind, "DescontoPPAplicado", 0, false);
						lvwLista._setColumnValue(ind, "Afecta", FuncoesDB.cs(DocsCursor, "Afecta"), false);

						// Rows that are not "D+" are shown in red.
						if (!FuncoesDB.cs(DocsCursor, "Afecta").equals("D+")) {
							lvwLista._setItemForeColor(Color.RED, ind);
						}
					}
					DocsCursor.close();
				}
			}

			catch (Exception e) {
				e.getMessage();
			} finally {
				// The database is closed even after a failure.
				if (DBEmpresa.Database().isOpen()) {
					DBEmpresa.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rows were added without notifying the adapter, so it is refreshed once here.
			lvwLista._notifyAdapter();
			if (!bigscr) {
				lvwLista._setHeightBasedOnNumRecords();
			}
			super.onPostExecute(result);
		}
	}

	Edata edatData;
	CDadosTransporte dadosTransp;

	private void listCheck(int position) {
		boolean ItemState;
		ItemState = lvwLista._getItemChecked(position);

		lvwLista._setItemChecked(position, !ItemState);
		if (!ItemState) {

			// Checking a row assigns the open amount minus its applied discount. For example, 100
			// − 2 = 98. Unchecking assigns 0.
			lvwLista._setColumnValue(position, "AAtribuir", (lvwLista._getDoubleColumnValue(position, "PorAtribuir")-lvwLista._getDoubleColumnValue(position, "DescontoPPAplicado")), true);
		} else {
			lvwLista._setColumnValue(position, "AAtribuir", 0.0, true);
		}

		// Totals are recomputed after every toggle.
		new CalculaTotalRec(false,false).execute();

	}

	private void SetPagaComo() {
		// Movement types marked "NA" for cash allow only one payment method.
		if (ctabTipoMov._getConteudo().AfectaCaixa.equals("NA")) {
			ctabFormaPag._setSelVarias(false);
		} else {
			ctabFormaPag._setSelVarias(true);
		}
	}

	private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The date is filled on the UI thread before the background step reads it.
			if (edatData._getDataAMD().trim().length() == 0) {
				edatData._setDataNow();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Context... sParam) {

			boolean IsDescarga;

			boolean Carga_DH_Data;
			boolean Carga_DH_Hora;
			boolean Carga_LD_Local;

			CTabClientes DadosCli = new CTabClientes();
			DadosCli.LoadDB(sParam[0], ctabCliente._getConteudo().Codigo);

			dadosTransp = new CDadosTransporte();

			Carga_DH_Data = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
			Carga_DH_Hora = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
			
			int Carga_DH_AddHoras = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
			
			Carga_LD_Local = MainMod.config_UtilConfGeral.Carga_LD.equals("F");
			
			int Carga_DH_AddMinutos = MainMod.config_UtilConfGeral.Carga_DH_AddMinutos;
			String Carga_DH_HoraFinal_Fixa = MainMod.config_UtilConfGeral.Carga_DH_HoraFinal_Fixa;
			String Carga_DH_HoraInicial_Fixa = MainMod.config_UtilConfGeral.Carga_DH_HoraInicial_Fixa;

			dadosTransp.CliFor = "C";
			
			// For "NC" and "GD" the direction is reversed: goods load at the client's address and
			// unload at the configured warehouse.
			IsDescarga = ctabTipoMov._getConteudo().TipoMovClassifica.equals("NC") || ctabTipoMov._getConteudo().TipoMovClassifica.equals("GD");
			
			// This is true when the chosen date equals today, and then the current time is used.
			// Any other date takes the fixed start hour.
			boolean bDataForaDoAutomatico = Funcoes.string_getCurrentDateAMD().equals(edatData._getDataAMD());

			// With "D" the chosen document date is used, and with "H" today's date is used. If
			// neither applies, the start and end fields keep the values CDadosTransporte gives
			// them.
			if (Carga_DH_Data) {
				
				dadosTransp.Data_Inicio = edatData._getDataAMD();

				if (bDataForaDoAutomatico) {
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);	
				} else {
					dadosTransp.Hora_Inicio = Carga_DH_HoraInicial_Fixa;	
				}
				
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}

			if (Carga_DH_Hora) {
				
				dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
				if (bDataForaDoAutomatico) {
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);	
				} else {					
					dadosTransp.Hora_Inicio = Carga_DH_HoraInicial_Fixa;	
				}

				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}

			if (FuncoesWEuroGest.IsDocTransporte(ctabTipoMov._getConteudo().TipoMovClassifica)) {
				
				if (Carga_DH_AddMinutos>0 || MainMod.config_UtilConfGeral.Carga_DH_AddFuso != 0) {
					
					// The offsets apply only when the date is today. For example, 10:00 with 15
					// added minutes and a time-zone offset of 1 gives 09:15. On other dates the
					// time is only re-parsed and reformatted.
					GregorianCalendar CalInicio = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					
					if (bDataForaDoAutomatico) {
						CalInicio.add(GregorianCalendar.MINUTE, Carga_DH_AddMinutos);
						CalInicio.add(GregorianCalendar.HOUR, MainMod.config_UtilConfGeral.Carga_DH_AddFuso * -1);
					}
					dadosTransp.Data_Inicio=Funcoes.string_GetAMDFromCalendar(CalInicio);
					dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(CalInicio, "HH:mm");
					
					dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
					
				}
			}
			
			// An empty fixed final hour means the end is computed from the added hours instead.
			if (Carga_DH_HoraFinal_Fixa.equals("")) {

				if (!dadosTransp.Hora_Fim.equals("") && (Carga_DH_AddHoras)>0) {
					// The end time is the start plus the configured hours. For example, 23:00 plus
					// 2 gives 01:00 on the next day, and Data_Fim moves with it.
					GregorianCalendar CalFim=Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					
					CalFim.add(GregorianCalendar.HOUR, (Carga_DH_AddHoras));
					dadosTransp.Data_Fim=Funcoes.string_GetAMDFromCalendar(CalFim);
					dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(CalFim, "HH:mm");

				}
				
			} else {
				
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = Carga_DH_HoraFinal_Fixa;
				
				// This is a plain string comparison, which orders times correctly only because
				// both are zero-padded "HH:mm". An end time before the start is raised to the
				// start.
				if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio) < 0) {
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
				}
			}

			String sCarga_ArmazemDescricao = MainMod.config_Armazem.Carga_ArmazemDescricao;
			String sCarga_ArmazemLocalizacao = MainMod.config_Armazem.Carga_Localizacao;
			String sCarga_CodPostal = MainMod.config_Armazem.Carga_CodPostal;
			String sCarga_Morada = MainMod.config_Armazem.Carga_Morada;
			String sCarga_Rua = MainMod.config_Armazem.Carga_Rua;
			String sCarga_Policia = MainMod.config_Armazem.Carga_Policia;
			String sCarga_Localidade = MainMod.config_Armazem.Carga_Localidade;
			String sCarga_Distrito = MainMod.config_Armazem.Carga_Distrito;
			String sCarga_Pais = MainMod.config_Armazem.Carga_Pais;

			// By default the unloading point is the client's address, with an unknown warehouse
			// description.
			String sDescarga_ArmazemDescricao = "Desconhecido";
			String sDescarga_ArmazemLocalizacao = "Desconhecido";
			String sDescarga_CodPostal = DadosCli.CodPost;
			String sDescarga_Rua = DadosCli.Rua;
			String sDescarga_Policia = DadosCli.Policia;
			String sDescarga_Morada = DadosCli.Morada;
			String sDescarga_Localidade = DadosCli.Local;
			String sDescarga_Distrito = DadosCli.Distrito;
			String sDescarga_Pais = DadosCli.Pais;

			if (Carga_LD_Local == true) {
				sDescarga_CodPostal = DadosCli.CodPost;
				sDescarga_Rua = DadosCli.Rua;
				sDescarga_Policia = DadosCli.Policia;
				sDescarga_Morada = DadosCli.Morada;
				sDescarga_Localidade = DadosCli.Local;
				sDescarga_Distrito = DadosCli.Distrito;
				sDescarga_Pais = DadosCli.Pais;
			}

			if (!IsDescarga) {

				dadosTransp.Carga_ArmazemDescricao = sCarga_ArmazemDescricao;
				dadosTransp.Carga_Localizacao = sCarga_ArmazemLocalizacao;
				dadosTransp.Carga_CodPostal = sCarga_CodPostal;
				dadosTransp.Carga_Rua = sCarga_Rua;
				dadosTransp.Carga_Policia = sCarga_Policia;
				dadosTransp.Carga_Morada = sCarga_Morada;
				dadosTransp.Carga_Localidade = sCarga_Localidade;
				dadosTransp.Carga_Distrito = sCarga_Distrito;
				dadosTransp.Carga_Pais = sCarga_Pais;

				dadosTransp.Descarga_ArmazemDescricao = sDescarga_ArmazemDescricao;
				dadosTransp.Descarga_Localizacao = sDescarga_ArmazemLocalizacao;
				dadosTransp.Descarga_CodPostal = sDescarga_CodPostal;
				dadosTransp.Descarga_Rua = sDescarga_Rua;
				dadosTransp.Descarga_Policia = sDescarga_Policia;
				dadosTransp.Descarga_Morada = sDescarga_Morada;
				dadosTransp.Descarga_Localidade = sDescarga_Localidade;
				dadosTransp.Descarga_Distrito = sDescarga_Distrito;
				dadosTransp.Descarga_Pais = sDescarga_Pais;
			} else {
				
				dadosTransp.Carga_ArmazemDescricao = "Desconhecido";
				dadosTransp.Carga_Localizacao = "Desconhecido";
				dadosTransp.Carga_CodPostal = sDescarga_CodPostal;
				dadosTransp.Carga_Rua = sDescarga_Rua;
				dadosTransp.Carga_Policia = sDescarga_Policia;
				dadosTransp.Carga_Morada = sDescarga_Morada;
				dadosTransp.Carga_Localidade = sDescarga_Localidade;
				dadosTransp.Carga_Distrito = sDescarga_Distrito;
				dadosTransp.Carga_Pais = sDescarga_Pais;

				dadosTransp.Descarga_ArmazemDescricao = sCarga_ArmazemDescricao;
				dadosTransp.Descarga_Localizacao = sCarga_ArmazemLocalizacao;
				dadosTransp.Descarga_CodPostal = sCarga_CodPostal;
				dadosTransp.Descarga_Rua = sCarga_Rua;
				dadosTransp.Descarga_Policia = sCarga_Policia;
				dadosTransp.Descarga_Morada = sCarga_Morada;
				dadosTransp.Descarga_Localidade = sCarga_Localidade;
				dadosTransp.Descarga_Distrito = sCarga_Distrito;
				dadosTransp.Descarga_Pais = sCarga_Pais;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	CTabFormasPagSel ctabFormaPag;

}
