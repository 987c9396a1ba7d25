/*
 * Drives a touch sale built from four pieces of state: mCliente, mTipoMov, mData and mDocumento.
 * SetCliente and SetTipo load and validate their choice, then call LoadDoc. LoadDoc builds a new
 * Doc for the current client, type and date, loads it behind a progress dialog, and refreshes the
 * totals and list from Doc's callbacks. Line edits, deletions and the product picker all end in
 * another LoadDoc. Closing runs the credit-limit check, then CheckImpostosExclusoes, then
 * frmFacturaCli1_Ins_Fecha, and its result reloads the document as well. Both a client and a type
 * must be set before products can be added or the document closed.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Touch sale: the client and the movement type are picked with the touch dialogs, the products
 * with frmFacturaTouch_SelPro. The lines are kept as the open document (MovProduto, Fechado 'N')
 * of that client and type, and are closed by frmFacturaCli1_Ins_Fecha.
 */
public class frmFacturaTouch_0 extends Activity {

	/**
	 * Request code for frmFacturaTouch_SelPro; its result only triggers a reload of the document.
	 */
	private static final int SELPRO = 1;

	private Context mctx;
	private boolean mBigDisplay = false;

	private TextView tvCliente;
	private TextView tvCondPag;
	private TextView tvTipoMov;
	private TextView tvTotDoc;
	private ListView lvwLinhas;
	private lvwLinhasAdapter mAdapter;

	/**
	 * Changed only after CTabClientes.LoadDB succeeds in SetCliente, so a failed lookup keeps the
	 * previous client.
	 */
	private CTabClientes mCliente = null;
	/**
	 * Null until a type passes ValidaTipo; cleared when a new client rejects it or when an open
	 * document is picked.
	 */
	private CTabTipoMov mTipoMov = null;
	/**
	 * Today by default; replaced by the date of a document picked in frmFacturaDlgDocAberto.
	 * ValidaTipo and each new Doc use it.
	 */
	private String mData = "";
	/**
	 * Null while the client or the type is missing; otherwise rebuilt by every LoadDoc. The
	 * adapter reads its lines.
	 */
	private Doc mDocumento = null;
	/**
	 * The last progress dialog shown; Doc's load and delete callbacks dismiss it.
	 */
	private ProgressDialog pgAguarde;

	public static Intent getBaseIntent(Context context) {

		Intent intent = new Intent(context, frmFacturaTouch_0.class);
		intent.putExtras(new Bundle());
		return intent;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mctx = this;
		setTitle("Venda Touch");

		// The assignment stores the display size, which also picks the row layout in the adapter.
		if(mBigDisplay = Funcoes.boolean_IsBigDisplay()) {
			setContentView(R.layout.frmfacturatouch_0_tab);
		} else {
			setContentView(R.layout.frmfacturatouch_0);
		}

		mData = Funcoes.string_getCurrentDateAMD();

		tvCliente = (TextView) findViewById(R.id.tvCliente);
		tvCondPag = (TextView) findViewById(R.id.tvCondPag);
		tvTipoMov = (TextView) findViewById(R.id.tvTipoMov);
		tvTotDoc = (TextView) findViewById(R.id.tvTotDoc);

		lvwLinhas = (ListView) findViewById(R.id.lvwGelhaPro);
		mAdapter = new lvwLinhasAdapter();
		lvwLinhas.setAdapter(mAdapter);
		lvwLinhas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the document's lines directly, since getItemId is the
				// position.
				EditaLinha(mDocumento.getLinhas().get(position));
			}
		});
		lvwLinhas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept final for the alert callback. iRet 1 is the first button, "Sim".
				final DocLinha linha = mDocumento.getLinhas().get(position);
				Alert al = new Alert(mctx);
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int iRet, String cod, String obs, String extras) {
						// Deletes this line by its NumRegisto; Elimina(0) is kept for deleting the
						// whole document.
						if(iRet == 1) { Elimina(linha.getNumRegisto()); }
					}
				});
				al.Show2ButtonAlert("Eliminar linha", "Eliminar " + linha.getProduto().Descricao + "?", "Sim", "Não");
				return true;
			}
		});

		EButton butClientes = (EButton) findViewById(R.id.butClientes);
		butClientes._setAutoResizeImgs(false);
		butClientes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelCliente();
			}
		});

		EButton butTipoMov = (EButton) findViewById(R.id.butTipoMov);
		butTipoMov._setAutoResizeImgs(false);
		butTipoMov.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelTipo();
			}
		});

		EButton butProdutos = (EButton) findViewById(R.id.butProdutos);
		butProdutos._setAutoResizeImgs(false);
		butProdutos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DocDefinido requires client, type and a built document before the picker opens
				// with the client code, type code and AfectaStk.
				if(!DocDefinido()) { return; }
				startActivityForResult(frmFacturaTouch_SelPro.getBaseIntent(mctx, mCliente.Codigo, mTipoMov.Codigo, mTipoMov.AfectaStk), SELPRO);
			}
		});

		EButton butCloseDoc = (EButton) findViewById(R.id.butCloseDoc);
		butCloseDoc._setAutoResizeImgs(false);
		butCloseDoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FechaDoc();
			}
		});

		EButton butDelTudo = (EButton) findViewById(R.id.butDelTudo);
		butDelTudo._setAutoResizeImgs(false);
		butDelTudo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is asked when there is no document or it has no lines.
				if(!DocDefinido() || mDocumento.getLinhas().size() == 0) { return; }
				Alert al = new Alert(mctx);
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int iRet, String cod, String obs, String extras) {
						// 0 tells Doc.Delete to remove every line of the open document.
						if(iRet == 1) { Elimina(0); }
					}
				});
				al.Show2ButtonAlert("Anular documento", "Eliminar todas as linhas do documento?", "Sim", "Não");
			}
		});

		EButton butDocAberto = (EButton) findViewById(R.id.butDocAberto);
		butDocAberto._setAutoResizeImgs(false);
		butDocAberto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmFacturaDlgDocAberto dlg = new frmFacturaDlgDocAberto(mctx, mData);
				dlg.SetOnSelectListener(new frmFacturaDlgDocAberto.onSelectListener() {
					@Override
					public void onSelect(String Terceiro, String Tipo, String Data) {
						// The date is set first because SetCliente and SetTipo validate against
						// mData. The type is cleared so that SetCliente's LoadDoc builds no
						// document for the old type, and the document is loaded once, by SetTipo.
						mData = Data;
						mTipoMov = null;
						SetCliente(Terceiro);
						SetTipo(Tipo);
					}
				});
				dlg.show();
			}
		});

		//Preenche com o cliente diversos configurado
		if(MainMod.config_UtilConfGeral.MostraCliDiverso == 1) {
			// Only the client is set here; with no type yet, LoadDoc leaves the document null.
			SetCliente(MainMod.config_ParamGeral.CliDiversos);
		}
		// With no document, the total shows 0.
		ActTotais();

	}

	/**
	 * Client picker. Users without clients in UtilConfGeralCliDiv go straight to the search.
	 */
	private void SelCliente() {

		// Defaults to true, so when the count cannot be read, the dialog opens on the search.
		boolean semCliDiv = true;
		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Count(*) from UtilConfGeralCliDiv Where Utilizador=?", new String[] { MainMod.config_ExportVendedores.UtilAssoc });
			if(c.moveToFirst()) { semCliDiv = c.getInt(0) == 0; }
			c.close();
		} catch(Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			db.close();
		}

		frmFacturaTouch_DlgSelClientes dlg = new frmFacturaTouch_DlgSelClientes(mctx, semCliDiv, MainMod.config_ParamGeral.CliDiversos);
		dlg.setOnSelClienteResultListner(new frmFacturaTouch_DlgSelClientes.onSelClienteResultListener() {
			@Override
			public void OnSelCliente(String Codigo) {
				SetCliente(Codigo);
				// A first client pick goes straight on to the type picker; a later one keeps the
				// chosen type if it still validates.
				if(mTipoMov == null) { SelTipo(); }
			}
		});
		dlg.show();

	}

	private void SelTipo() {

		// 1 when the client is marked Diversos "1", else 0, also when no client is set.
		frmFacturaTouch_DlgSelTipos dlg = new frmFacturaTouch_DlgSelTipos(mctx, (mCliente != null && mCliente.Diversos.equals("1")) ? 1 : 0);
		dlg.setOnSelTipoResultListner(new frmFacturaTouch_DlgSelTipos.onSelTipoResultListener() {
			@Override
			public void OnSelTipo(String Codigo) {
				SetTipo(Codigo);
			}
		});
		dlg.show();

	}

	private void SetCliente(String codigo) {

		CTabClientes cli = new CTabClientes();
		// A code not found only shows a toast; client, type and document stay as they were.
		if(!cli.LoadDB(mctx, codigo)) {
			Toast.makeText(mctx, "Cliente " + codigo + " não encontrado!", Toast.LENGTH_SHORT).show();
			return;
		}
		mCliente = cli;
		tvCliente.setText(cli.Codigo + " - " + cli.Descricao);
		tvCondPag.setText("Cond. Pag.: " + Funcoes.string_FDNum(cli.CondPag, 0) + " dias");
		// A type already chosen is checked again for the new client. If it fails, it is dropped,
		// and LoadDoc then clears the document.
		if(mTipoMov != null && !ValidaTipo(mTipoMov)) { mTipoMov = null; }
		LoadDoc();

	}

	private void SetTipo(String codigo) {

		CTabTipoMov tipo = new CTabTipoMov();
		// A missing or rejected type keeps the previous one and does not reload.
		if(!tipo.LoadDB(mctx, codigo) || !ValidaTipo(tipo)) { return; }
		mTipoMov = tipo;
		LoadDoc();

	}

	/**
	 * The checks frmFacturaCli0 makes before a document of this type is started for the client.
	 */
	private boolean ValidaTipo(CTabTipoMov tipo) {

		// Three checks run in order, and only the first failure's message is shown. The
		// client-type check is skipped when no client is set; the series and date checks use
		// mData.
		String msg = "";
		if(mCliente != null) {
			FuncoesWEuroGest_Val_Msg_RET ret = FuncoesWEuroGest.TipoEntidade_TipoMov(mctx, "C", mCliente.Codigo, tipo.Codigo);
			if(!ret.blnRet) { msg = ret.Msg; }
		}
		if(msg.length() == 0) {
			FuncoesWEuroGest_Val_Msg_RET ret = FuncoesWEuroGest.ValidaSeriesTabTipoMov(mctx, tipo.Codigo, mData, false);
			if(!ret.blnRet) { msg = ret.Msg; }
		}
		if(msg.length() == 0) {
			RetDiversos ret = FuncoesWEuroGest.VerDatas(mData);
			if(!ret.boolResult) { msg = ret.retMsg; }
		}
		if(msg.length() > 0) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("Atenção", msg, "Ok");
			return false;
		}
		return true;

	}

	private boolean DocDefinido() {

		if(mCliente == null || mTipoMov == null || mDocumento == null) {
			VibraSounds.Play_Fail(mctx);
			// With the client set, a missing type or document is both reported as a missing type.
			Toast.makeText(mctx, mCliente == null ? "Não definiu o cliente!" : "Não definiu o tipo de movimento!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;

	}

	/**
	 * Loads the open document of the chosen client and type.
	 */
	private void LoadDoc() {

		// The type label is updated before the check, so dropping the type also empties the label.
		tvTipoMov.setText(mTipoMov == null ? "" : mTipoMov.Codigo + " - " + mTipoMov.Descricao);
		if(mCliente == null || mTipoMov == null) {
			mDocumento = null;
			ActTotais();
			return;
		}

		// A new Doc each time, with its listeners attached before LoadDoc, so the callbacks refer
		// to this instance. "F" is passed to every Doc load, save and delete here.
		mDocumento = new Doc(mTipoMov, mData, mCliente);
		mDocumento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			@Override
			public void onLoadDoc(boolean success) {
				if(pgAguarde != null) { pgAguarde.dismiss(); }
				ActTotais();
			}
		});
		mDocumento.setOnDeleteListener(new Doc.onDeleteListener() {
			@Override
			public void onDelete(boolean finished, boolean success, long iddeleted) {
				if(finished) {
					if(pgAguarde != null) { pgAguarde.dismiss(); }
					if(!success) { new Alert(mctx).ShowInfoAlert("Atenção", "Falha ao eliminar!\n" + mDocumento.LastErrorMsg, "Ok"); }
					// Reloads whatever the outcome, so the list matches what is stored after a
					// partial or failed delete.
					LoadDoc();
				}
			}
		});
		// Shown before the load starts; onLoadDoc dismisses it.
		pgAguarde = ProgressDialog.show(mctx, "Aguarde por favor!", "Carregando Documento", true);
		mDocumento.LoadDoc(mctx, "F");

	}

	private void EditaLinha(final DocLinha linha) {

		frmFacturaTouch_DlgEditPro dlg = new frmFacturaTouch_DlgEditPro(mctx, linha, mTipoMov.Codigo, mTipoMov.AfectaStk, "A", mCliente.Codigo, mTipoMov.AfectaCli);
		dlg.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener() {
			@Override
			public void onCloseDlgEditPro(boolean OKPremido, DocLinha lin) {
				if(OKPremido) {
					// A negative return means the line was not saved.
					if(mDocumento.AddLinhaToDoc(mctx, "F", lin) < 0) {
						new Alert(mctx).ShowInfoAlert("Atenção", "Falha ao gravar a linha!\n" + mDocumento.LastErrorMsg, "Ok");
					}
				}
				// Reloads also when the dialog was cancelled, so the list never keeps edits that
				// were not saved.
				LoadDoc();
			}
		});
		dlg.show();

	}

	/**
	 * Deletes one line by NumRegisto, or the whole open document with 0.
	 */
	private void Elimina(int numRegisto) {

		// Dismissed by the onDelete callback once Doc reports finished.
		pgAguarde = ProgressDialog.show(mctx, "Aguarde por favor!", "Eliminando", true);
		mDocumento.Delete(mctx, numRegisto, "F");

	}

	private void FechaDoc() {

		if(!DocDefinido()) { return; }
		if(mDocumento.getLinhas().size() == 0) {
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "O documento não tem linhas!", Toast.LENGTH_SHORT).show();
			return;
		}

		// A Val of 0 or less blocks closing, and the returned Msg explains why.
		FuncoesWEuroGest_Val_Msg_RET retval = FuncoesWEuroGest.LimiteDebito_Cliente(mctx, mCliente.Codigo, mTipoMov, mDocumento.getTotDoc());
		if(retval.Val <= 0) {
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("Atenção!", retval.Msg, "OK");
			return;
		}

		// Runs asynchronously; the closing form opens only from the callback, and only when the
		// check did not fail. It receives the document's date and totals as they stand.
		CheckImpostosExclusoes check = new CheckImpostosExclusoes(mctx, mDocumento, true);
		check.setOnCheckCompletedListener(new CheckImpostosExclusoes.onCheckCompletedListener() {
			@Override
			public void onCheckCompleted(boolean countchanged, boolean failed, String msg) {
				if(failed) {
					new Alert(mctx).ShowInfoAlert("Atenção!", msg, "OK");
					return;
				}
				Intent intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(mctx, mCliente.Codigo, mTipoMov.Codigo, "", mDocumento.getData(),
						mDocumento.getTotDoc(), mDocumento.getTotIliq(), mDocumento.getTotDesc());
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
			}
		});
		check.Check();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The generated number and any allocation message are read only when the closing form
		// returned extras.
		if(requestCode == MainMod.FRMFACTURACLI1_INS_FECHA && data != null && data.getExtras() != null) {
			Bundle b = data.getExtras();
			String num = b.getString("NumGerado", "");
			if(num.trim().length() > 0) {
				Toast.makeText(mctx, "Documento " + b.getString("TipoGerado", "") + " " + num + "/" + b.getString("AnoGerado", "") + " gerado.", Toast.LENGTH_LONG).show();
			}
			String msgAtrib = b.getString("MsgAtrib", "");
			if(msgAtrib.trim().length() > 0) {
				new Alert(mctx).ShowInfoAlert("Atribuições", msgAtrib, "Ok");
			}
		}

		// After either form, the open document is reloaded, whatever the result code, so the list
		// shows what the other form stored.
		if(requestCode == SELPRO || requestCode == MainMod.FRMFACTURACLI1_INS_FECHA) {
			LoadDoc();
		}

	}

	@Override
	public void onBackPressed() {

		// Leaving with lines still open is allowed only when DocAberto is "1".
		if(mDocumento != null && mDocumento.getLinhas().size() > 0 && !MainMod.config_UtilConfGeral.DocAberto.equals("1")) {
			// Blocks leaving with lines open unless DocAberto is "1"; with no document, or an
			// empty one, back works normally.
			VibraSounds.Play_Fail(mctx);
			new Alert(mctx).ShowInfoAlert("Atenção", "Feche ou anule o documento antes de sair.", "Ok");
			return;
		}
		super.onBackPressed();

	}

	private void ActTotais() {

		// Also refreshes the list, so every load or clear passes through here.
		mAdapter.notifyDataSetChanged();
		// The total uses CasaDec decimal places, and shows 0 while there is no document.
		tvTotDoc.setText(Funcoes.string_FDNum(mDocumento == null ? 0 : mDocumento.getTotDoc(), MainMod.config_ParamGeral.CasaDec));

	}

	private class lvwLinhasAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// 0 while the client or the type is missing, so the list stays empty until a document
			// is built.
			return mDocumento == null ? 0 : mDocumento.getLinhas().size();
		}

		@Override
		public Object getItem(int position) {
			return mDocumento.getLinhas().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position, which the click handlers use to index getLinhas.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = LayoutInflater.from(mctx).inflate(mBigDisplay ? R.layout.frmfacturatouch_0_lvprodutos_tab : R.layout.frmfacturatouch_0_lvprodutos, parent, false);
			}

			// Quantity, price and line total each use their own decimal count from
			// config_ParamGeral.
			DocLinha linha = mDocumento.getLinhas().get(position);
			((TextView) convertView.findViewById(R.id.tvDescricao)).setText(linha.getProduto().Descricao);
			((TextView) convertView.findViewById(R.id.tvQuant)).setText(Funcoes.string_FDNum(linha.getQuantNormal(), MainMod.config_ParamGeral.CasaDecQuant));
			((TextView) convertView.findViewById(R.id.tvPrecoAplic)).setText(Funcoes.string_FDNum(linha.getPrecoAplicado(), MainMod.config_ParamGeral.CasaDecPreco));
			((TextView) convertView.findViewById(R.id.tvValLinha)).setText(Funcoes.string_FDNum(linha.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
			return convertView;

		}

	}

}
