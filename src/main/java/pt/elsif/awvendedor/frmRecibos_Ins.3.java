package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import pt.elsif.awvendedor.Alert.RetAlertListener;

/**
 * Screen for entering a receipt. Gravar validates the input and may first ask for transport data
 * in a dialog.
 */
public class frmRecibos_Ins extends Activity {

	// objetos visuais
	Context m_ctx;
	CTabPesqClientes ctabCliente;
	CTabFormasPagSel ctabFormaPag;
	CTabPesqTipoMov ctabTipoMov;
	EValor evalTotalRecibo;
	Edata edatData;

	//
	CTabPesqDefault m_ctabCarga_Pais;
	CTabPesqDefault m_ctabDescarga_Pais;
	CTabPesqPostal m_ctabCarga_CodPostal;
	CTabPesqPostal m_ctabDescarga_CodPostal;
	//
	private double mLastTotalDescontoPP =0d;
	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	ETextBox m_txtCarga_EntregaID;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtDescarga_Localizacao;
	ETextBox m_txtDescarga_EntregaID;
	ETextBox m_txtDescarga_Localidade;
	ETextBox m_txtDescarga_Distrito;
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Morada;
	EButton butTranspInverter;
	EButton butTranspContinuar;
	EButton butTranspCancelar;
	Edata m_edatData_Inicio;
	Edata m_edatData_Fim;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Entrega;
	Ehora m_ehorHora_Inicio;
	Ehora m_ehorHora_Fim;
	/**
	 * Holds the transport data between openings of the dialog and is what the save uses.
	 */
	CDadosTransporte dadosTransp;
	Dialog m_dialogTransp;
	/**
	 * Checks run in a fixed order and the first failure vibrates, shows its message and stops.
	 * When every check passes, the save either goes through the transport dialog or goes straight
	 * to VerSePodeGravarRecibo.
	 */
	private void butGravar_Click() {
		// A blank code, even one made only of spaces, counts as no client selected.
		if (ctabCliente._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o cliente!", "OK");
			return;
		}
		if (ctabFormaPag._getSelecionados().size() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a forma de pagamento!", "OK");
			return;
		}
		if (ctabTipoMov._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o tipo de movimento!", "OK");
			return;
		}
		if (edatData._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que introduzir a data !", "OK");
			return;
		}
		// Zero and negative totals are refused before they are compared with the payment methods.
		if (evalTotalRecibo._getValor() <= 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
			return;
		}
		// The total must match the sum of the selected payment values exactly, with no tolerance
		// for rounding.
		if (evalTotalRecibo._getValor() != ctabFormaPag._getValorSelecionados()) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser diferente do total introduzido nas várias formas de pagamento !", "OK");
			return;
		}
		// datas
		RetDiversos ret = FuncoesWEuroGest.Controlo_DiasData(edatData._getDataAMD());
		if (!ret.boolResult) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret.retMsg, "OK");
			return;
		}
		RetDiversos ret2 = FuncoesWEuroGest.VerDatas(edatData._getDataAMD());
		if (!ret2.boolResult) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret2.retMsg, "Ok").show();
			return;
		}

		// valida as séries do tipo de movimento
		FuncoesWEuroGest_Val_Msg_RET ret3 = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD(), false);
		if (!ret3.blnRet) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret3.Msg, "Ok").show();
			return;
		}
		// A nonzero early payment discount also needs valid series for the movement type in
		// TipoDesconto, checked with the same date.
		if(mLastTotalDescontoPP != 0d) {
			FuncoesWEuroGest_Val_Msg_RET ret4 = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, ctabTipoMov._getConteudo().TipoDesconto, edatData._getDataAMD(), false);
			if (!ret4.blnRet) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", ret4.Msg, "Ok").show();
				return;
			}
		}

		// VerificaObrigaAtrib returns an error text; any non-blank text blocks the save.
		String verifiSeGravar = VerificaObrigaAtrib();
		if(verifiSeGravar.trim().length() > 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", verifiSeGravar, "Ok").show();
			return ;
		}
		//
		if (ctabTipoMov._getConteudo().PedeDadosTransp == 1) {
			m_dialogTransp = new Dialog(m_ctx);
			m_dialogTransp.setTitle("Dados de Transporte");
			// The title view is looked up before setContentView and may be absent, hence the null
			// check.
			TextView title = (TextView) m_dialogTransp.findViewById(android.R.id.title);
			if (title != null) {
				title.setGravity(Gravity.CENTER);
				title.setTextSize(25f);
			}
			// The layout must be set before any findViewById below, or those lookups find nothing.
			m_dialogTransp.setContentView(R.layout.frmrecibos_ins_fecha);
			Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogTransp, 0.75f, 0.95f);
			butTranspInverter = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butInverter);
			butTranspInverter._setAutoResizeImgs(false);
			butTranspContinuar = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butContinuar);
			butTranspContinuar._setAutoResizeImgs(false);
			butTranspContinuar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is rebuilt on every Gravar click, so these fields only survive
					// between openings through dadosTransp. Cancelar skips this copy and loses the
					// edits.
					dadosTransp.Data_Inicio = m_edatData_Inicio._getDataAMD();
					dadosTransp.Hora_Inicio = m_ehorHora_Inicio._getHoraHH_MM();
					dadosTransp.Data_Recepcao = m_edatData_Recepcao._getDataAMD();
					dadosTransp.Data_Fim = m_edatData_Fim._getDataAMD();
					dadosTransp.Hora_Fim = m_ehorHora_Fim._getHoraHH_MM();
					dadosTransp.Data_Entrega = m_edatData_Entrega._getDataAMD();
					dadosTransp.Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					dadosTransp.Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					dadosTransp.Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Carga_Rua = m_txtCarga_Rua.getText().toString();
					dadosTransp.Carga_Policia = m_txtCarga_Policia.getText().toString();
					dadosTransp.Carga_Morada = m_txtCarga_Morada.getText().toString();
					dadosTransp.Carga_Localidade = m_txtCarga_Localidade.getText().toString();
					dadosTransp.Carga_Distrito = m_txtCarga_Distrito.getText().toString();
					dadosTransp.Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					dadosTransp.Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					dadosTransp.Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					dadosTransp.Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					dadosTransp.Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Descarga_Rua = m_txtDescarga_Rua.getText().toString();
					dadosTransp.Descarga_Policia = m_txtDescarga_Policia.getText().toString();
					dadosTransp.Descarga_Morada = m_txtDescarga_Morada.getText().toString();
					dadosTransp.Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					dadosTransp.Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					dadosTransp.Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					dadosTransp.Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					//
					m_dialogTransp.dismiss();
					// codigo repetido, validar data tabtipomov
					String str_EX = CTabTipoMov.ValidaData(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
					// ValidaData answers with a prefix: "exp" blocks the save, "ex1" only warns
					// and asks for confirmation, and anything else saves directly. substring(4)
					// drops the three prefix characters and the one after them, so "exp:xyz" shows
					// "xyz".
					if (str_EX.startsWith("exp")) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", str_EX.substring(4), "OK");
						return;
					}
					if (str_EX.startsWith("ex1")) {
						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert("Atenção!", str_EX.substring(4) + "\nContinuar?", "Sim", "Não");
						alert.setOnRetAlertListener(new RetAlertListener() {
							@Override
							public void RetAlert(Context arg0, int arg1, String arg2, String arg3, String arg4) {
								// Only a return code of 1 carries on with the save; any other
								// answer leaves the receipt unsaved.
								if (arg1 == 1) {
									VerSePodeGravarRecibo();
								}
							}
						});
						// The save now continues only from the alert listener, so this return
						// stops a second call to VerSePodeGravarRecibo.
						return;
					}
					VerSePodeGravarRecibo();
				}
			});
			butTranspCancelar = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butCancelar);
			butTranspCancelar._setAutoResizeImgs(false);
			butTranspCancelar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					m_dialogTransp.dismiss();
				}
			});
			//
			m_edatData_Inicio = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Inicio);
			// Each control is filled from dadosTransp, which is dereferenced without a null check
			// and must already exist when the movement type asks for transport data.
			m_edatData_Inicio._setDataAMD(dadosTransp.Data_Inicio);
			m_edatData_Recepcao = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Recepcao);
			m_edatData_Recepcao._setDataAMD(dadosTransp.Data_Recepcao);
			m_edatData_Fim = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Fim);
			m_edatData_Fim._setDataAMD(dadosTransp.Data_Fim);
			m_edatData_Entrega = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Entrega);
			m_edatData_Entrega._setDataAMD(dadosTransp.Data_Entrega);
			m_ehorHora_Inicio = (Ehora) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Inicio);
			m_ehorHora_Inicio._setHoraHH_MM(dadosTransp.Hora_Inicio);
			m_ehorHora_Fim = (Ehora) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Fim);
			m_ehorHora_Fim._setHoraHH_MM(dadosTransp.Hora_Fim);
			m_txtCarga_ArmazemDescricao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_ArmazemDescricao);
			m_txtCarga_ArmazemDescricao.setText(dadosTransp.Carga_ArmazemDescricao);
			m_txtCarga_Localizacao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localizacao);
			m_txtCarga_Localizacao.setText(dadosTransp.Carga_Localizacao);
			m_txtCarga_Rua = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Rua);
			m_txtCarga_Rua.setText(dadosTransp.Carga_Rua);
			m_txtCarga_Policia = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Policia);
			m_txtCarga_Policia.setText(dadosTransp.Carga_Policia);
			m_txtCarga_Morada = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Morada);
			m_txtCarga_Morada.setText(dadosTransp.Carga_Morada);
			m_txtCarga_Localidade = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localidade);
			m_txtCarga_Localidade.setText(dadosTransp.Carga_Localidade);
			m_txtCarga_Distrito = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Distrito);
			m_txtCarga_Distrito.setText(dadosTransp.Carga_Distrito);
			m_txtCarga_EntregaID = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_EntregaID);
			m_txtCarga_EntregaID.setText(dadosTransp.Carga_EntregaID);
			m_ctabCarga_CodPostal = (CTabPesqPostal) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_CodPostal);
			// Each lookup control is initialised before its stored code is set.
			m_ctabCarga_CodPostal._Init(m_ctx, false);
			m_ctabCarga_CodPostal._setConteudo(dadosTransp.Carga_CodPostal);
			m_ctabCarga_Pais = (CTabPesqDefault) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_Pais);
			m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabCarga_Pais._setConteudo(dadosTransp.Carga_Pais);
			m_txtDescarga_ArmazemDescricao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_ArmazemDescricao);
			m_txtDescarga_ArmazemDescricao.setText(dadosTransp.Descarga_ArmazemDescricao);
			m_txtDescarga_Localizacao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localizacao);
			m_txtDescarga_Localizacao.setText(dadosTransp.Descarga_Localizacao);
			m_txtDescarga_Rua = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Rua);
			m_txtDescarga_Rua.setText(dadosTransp.Descarga_Rua);
			m_txtDescarga_Policia = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Policia);
			m_txtDescarga_Policia.setText(dadosTransp.Descarga_Policia);
			m_txtDescarga_Morada = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Morada);
			m_txtDescarga_Morada.setText(dadosTransp.Descarga_Morada);
			m_txtDescarga_Localidade = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localidade);
			m_txtDescarga_Localidade.setText(dadosTransp.Descarga_Localidade);
			m_txtDescarga_Distrito = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Distrito);
			m_txtDescarga_Distrito.setText(dadosTransp.Descarga_Distrito);
			m_txtDescarga_EntregaID = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_EntregaID);
			m_txtDescarga_EntregaID.setText(dadosTransp.Descarga_EntregaID);
			m_ctabDescarga_CodPostal = (CTabPesqPostal) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_CodPostal);
			m_ctabDescarga_CodPostal._Init(m_ctx, false);
			m_ctabDescarga_CodPostal._setConteudo(dadosTransp.Descarga_CodPostal);
			m_ctabDescarga_Pais = (CTabPesqDefault) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_Pais);
			m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabDescarga_Pais._setConteudo(dadosTransp.Descarga_Pais);
			// permissoes
			if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1")) {
				m_txtCarga_ArmazemDescricao.setEnabled(false);
				m_txtCarga_Localizacao.setEnabled(false);
				m_ctabCarga_CodPostal.setEnabled(false);
				m_txtCarga_Rua.setEnabled(false);
				m_txtCarga_Policia.setEnabled(false);
				m_txtCarga_Morada.setEnabled(false);
				m_txtCarga_Localidade.setEnabled(false);
				m_txtCarga_Distrito.setEnabled(false);
				m_ctabCarga_Pais.setEnabled(false);
				m_txtCarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas != 1) {
				m_txtDescarga_ArmazemDescricao.setEnabled(false);
				m_txtDescarga_Localizacao.setEnabled(false);
				m_ctabDescarga_CodPostal.setEnabled(false);
				m_txtDescarga_Rua.setEnabled(false);
				m_txtDescarga_Policia.setEnabled(false);
				m_txtDescarga_Morada.setEnabled(false);
				m_txtDescarga_Localidade.setEnabled(false);
				m_txtDescarga_Distrito.setEnabled(false);
				m_ctabDescarga_Pais.setEnabled(false);
				m_txtDescarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaCargas_DH != 1) {
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
				m_edatData_Recepcao.setEnabled(false);
				m_edatData_Entrega.setEnabled(false);
			}
			// Only the load and unload address fields are swapped; dates and times stay. Every
			// value is read into a local before any is written, otherwise the second half would
			// copy back the values just overwritten. Disabled fields are swapped too, since
			// setText ignores the enabled state.
			butTranspInverter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String str_Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					String str_Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					String str_Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					String str_Carga_Rua = m_txtCarga_Rua.getText().toString();
					String str_Carga_Policia = m_txtCarga_Policia.getText().toString();
					String str_Carga_Morada = m_txtCarga_Morada.getText().toString();
					String str_Carga_Localidade = m_txtCarga_Localidade.getText().toString();
					String str_Carga_Distrito = m_txtCarga_Distrito.getText().toString();
					String str_Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					String str_Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					String str_Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					String str_Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					String str_Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					String str_Descarga_Rua = m_txtDescarga_Rua.getText().toString();
					String str_Descarga_Policia = m_txtDescarga_Policia.getText().toString();
					String str_Descarga_Morada = m_txtDescarga_Morada.getText().toString();
					String str_Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					String str_Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					String str_Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					String str_Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					//
					m_txtCarga_ArmazemDescricao.setText(str_Descarga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(str_Descarga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(str_Descarga_CodPostal);
					m_txtCarga_Rua.setText(str_Descarga_Rua);
					m_txtCarga_Policia.setText(str_Descarga_Policia);
					m_txtCarga_Morada.setText(str_Descarga_Morada);
					m_txtCarga_Localidade.setText(str_Descarga_Localidade);
					m_txtCarga_Distrito.setText(str_Descarga_Distrito);
					m_ctabCarga_Pais._setConteudo(str_Descarga_Pais);
					m_txtCarga_EntregaID.setText(str_Descarga_EntregaID);
					//
					m_txtDescarga_ArmazemDescricao.setText(str_Carga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(str_Carga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(str_Carga_CodPostal);
					m_txtDescarga_Rua.setText(str_Carga_Rua);
					m_txtDescarga_Policia.setText(str_Carga_Policia);
					m_txtDescarga_Morada.setText(str_Carga_Morada);
					m_txtDescarga_Localidade.setText(str_Carga_Localidade);
					m_txtDescarga_Distrito.setText(str_Carga_Distrito);
					m_ctabDescarga_Pais._setConteudo(str_Carga_Pais);
					m_txtDescarga_EntregaID.setText(str_Carga_EntregaID);
				}
			});
			m_dialogTransp.show();
			// With transport data the save is driven by the Continuar button, so nothing more
			// happens on this click.
			return;
		} else {
			// codigo repetido, validar data tabtipomov
			String str_EX = CTabTipoMov.ValidaData(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
			if (str_EX.startsWith("exp")) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção!", str_EX.substring(4), "OK");
				return;
			}
			if (str_EX.startsWith("ex1")) {
				Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Atenção!", str_EX.substring(4) + "\nContinuar?", "Sim", "Não");
				alert.setOnRetAlertListener(new RetAlertListener() {
					@Override
					public void RetAlert(Context arg0, int arg1, String arg2, String arg3, String arg4) {
						if (arg1 == 1) {
							VerSePodeGravarRecibo();
						}
					}
				});
				return;
			}
			VerSePodeGravarRecibo();
		}
	}
}
