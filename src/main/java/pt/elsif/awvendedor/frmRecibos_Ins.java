package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmRecibos_Ins extends Activity {

	EButton butAtribAuto;
	EButton butDescontosPP;
	EButton butGravar;
	EButton butCancelar;
	EButton butTranspInverter;
	EButton butTranspContinuar;
	EButton butTranspCancelar;
	EButton butAtribGravar;
	EButton butAtribCancelar;
	
	boolean bigscr;
	
	ETextBox txtObserva;
	ETextBox txtObsExt;
	EValor evalSaldo;
	EValor evalLimiteCred;
	EValor evalTotalRecibo;
	EValor evalAtribTotalDoc;
	EValor evalAtribPerDescPP;
	EValor evalAtribValDescPP;
	EValor evalAtribPorAtribuir;
	EValor evalAtribAAtribuir;
	
    CTabPesqClientes ctabCliente;
    CTabPesqTipoMov ctabTipoMov;
    CTabFormasPagSel ctabFormaPag;
    Edata edatData;

    ETextBox m_txtCarga_EntregaID;
    ETextBox m_txtCarga_ArmazemDescricao;
    ETextBox m_txtCarga_Morada;
    ETextBox m_txtCarga_Rua;
    ETextBox m_txtCarga_Localidade;
    ETextBox m_txtCarga_Distrito;
    ETextBox m_txtCarga_Policia;
    ETextBox m_txtCarga_Localizacao;
    Ehora m_ehorHora_Inicio;
    Ehora m_ehorHora_Fim;
    Edata m_edatData_Inicio;
    Edata m_edatData_Fim;
    CTabPesqPostal m_ctabCarga_CodPostal;
    CTabPesqDefault m_ctabCarga_Pais;

    ETextBox m_txtDescarga_EntregaID;
    ETextBox m_txtDescarga_ArmazemDescricao;
    ETextBox m_txtDescarga_Morada;
    ETextBox m_txtDescarga_Rua;
    ETextBox m_txtDescarga_Localidade;
    ETextBox m_txtDescarga_Distrito;
    ETextBox m_txtDescarga_Policia;
    ETextBox m_txtDescarga_Localizacao;
    Edata m_edatData_Entrega;
    Edata m_edatData_Recepcao;
    CTabPesqPostal m_ctabDescarga_CodPostal;
    CTabPesqDefault m_ctabDescarga_Pais;
    
    CDadosTransporte dadosTransp;
    
    Context m_ctx;
	ProgressDialog m_pgdialog;
    
	/**
	 * Both dialogs start as null until something assigns them.
	 */
	Dialog m_dialogTransp = null;
	Dialog m_dialogAtrib = null;
	
	ListViewManager lvwLista;

    private boolean mControloDCMaisMenos = false;
    private double mLastTotalDescontoPP = 0.0;
    private boolean mGravandoRecibo = false;


    /**
     * Builds the intent that starts this activity. Callers can add their own extras to the
     * returned intent before starting it.
     */
    public static Intent GetBaseIntent(Context context) {
        Intent i = new Intent(context, frmRecibos_Ins.class);
        
        // This bundle carries no values. Attaching it still gives the intent an extras bundle, so
        // the started activity's getExtras() returns an empty bundle rather than null when the
        // caller adds nothing.
        Bundle data = new Bundle();
        i.putExtras(data);
        return i;
    }
}
