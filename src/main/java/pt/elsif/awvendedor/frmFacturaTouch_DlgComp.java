/*
 * Builds a dialog for choosing the parts of a kit that a document line's product is made of. The
 * constructor inflates the layout and starts LoadComposicao, which reads the product's composition
 * rows from the company database off the main thread. It groups them by Agrupamento and Condicao
 * into mrecs and adds one CComposicaoProd per row to mRetComposicao. When loading ends, the dialog
 * either shows itself or accepts the default choices at once. lvwProAdapter draws each group and
 * writes ticks back into the shared RecComposicao.Lanca flags; OK checks the G2 groups, copies the
 * flags into mRetComposicao and passes the result to the listener.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class frmFacturaTouch_DlgComp extends Dialog {

	/**
	 * Lets the anonymous click listeners and the async task reach the dialog's listener field.
	 */
	private frmFacturaTouch_DlgComp thisInstance;
	private Context mctx;

	public interface OnDialogComposicaoResultListener {
		void OnDialogComposicao(boolean success, DocLinha plin, CComposicao Kit);
	}

	/**
	 * Called on every outcome: cancel, OK, load error or automatic acceptance. When it is null,
	 * results are dropped. The task's completion runs on the main thread, so a listener set right
	 * after construction on that thread is in place before any result is sent.
	 */
	private OnDialogComposicaoResultListener mResultListener = null;

	// Layout
	private TextView tvComposicaoDesc;
	private ListView lvwComposicao;
	private ImageButton butCancelar, butOk;

	// ### Dial Param
	private double mQtyCtrl = 0;
	/**
	 * Read from every loaded row like mQtyCtrl; a value of 1 skips the dialog.
	 */
	private int mInibirMsgAviso = 0;
	private DocLinha mLinha;
	private boolean mShowDialog = true;
	private boolean mLoadingComp = true;
	/**
	 * Built in doInBackground, then read on the main thread by the adapter and the buttons, which
	 * can only be used after loading ends.
	 */
	private ArrayList<AgrupComposicao> mrecs;

	// ### RETURN
	private boolean mRet = false;
	/**
	 * Holds the kit's price rule and one CComposicaoProd per loaded row. It is sent to the
	 * listener on every outcome, but its Lanca flags are only updated on OK or on automatic
	 * acceptance.
	 */
	private CComposicao mRetComposicao = new CComposicao();

	/**
	 * Loading starts here, so the caller need not call show(): the task shows the dialog itself
	 * when it is needed.
	 */
	public frmFacturaTouch_DlgComp(Context context, DocLinha linha) {
		super(context);

		mctx = context;
		thisInstance = this;

		mLinha = linha;
		InitDialog();
	}

	public void setOnDialogResultListener(OnDialogComposicaoResultListener rl) {
		mResultListener = rl;
	}

	private void InitDialog() {
		// ### DialWindow
		setContentView(R.layout.frmfacturatouch_dlgcomp);
		butCancelar = (ImageButton) findViewById(R.id.butCancelar);
		butOk = (ImageButton) findViewById(R.id.butOk);
		lvwComposicao = (ListView) findViewById(R.id.lvwComposicao);
		tvComposicaoDesc = (TextView) findViewById(R.id.tvComposicaoDesc);
		tvComposicaoDesc.setText(mLinha.getProduto().Descricao);

		// Fill Listeners
		// ### Sair
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports false with mRetComposicao as loaded, so every ProdLanca entry
				// still has Lanca 0.
				mRet = false;
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				dismiss();
			}
		});
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CheckProLanca()) {
					new Alert(mctx).ShowInfoAlert("Seleção de Produtos da Composição", "Existem agrupamentos obrigatórios sem produtos indicados!", "Voltar");
					return;
				}
				// Flags are copied only after validation passes, so a rejected OK leaves
				// mRetComposicao untouched.
				getListaProLanca();
				mRet = true;
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				dismiss();
			}
		});
		// Started last so that the views it fills on completion already exist.
		LoadComposicao lCipop = new LoadComposicao();
		lCipop.execute();
	}

	/**
	 * When the kit's PrecoVigora is 0, the line's price is set to ValorFinal. Then each ProdLanca
	 * entry whose Produto equals a shown product's Codigo takes that product's Lanca. Groups are
	 * walked in sorted order: if one code sits in two groups, with Lanca 1 in the first and 0 in
	 * the second, every matching entry ends with 0.
	 */
	private void getListaProLanca() {
		// Preco -> Composicao.Kit
		if (mRetComposicao.PrecoVigora == 0)
			mLinha.setPrecoAplicado(mRetComposicao.ValorFinal, true);

		// Por Lancar
		for (int iRec = 0; iRec < mrecs.size(); iRec++) {
			for (int iProLanca = 0; iProLanca < mrecs.get(iRec).prodComp.size(); iProLanca++) {
				for (int k = 0; k < mRetComposicao.ProdLanca.size(); k++) {
					if (mRetComposicao.ProdLanca.get(k).Produto.equals(mrecs.get(iRec).prodComp.get(iProLanca).Codigo)) {
						mRetComposicao.ProdLanca.get(k).Lanca = mrecs.get(iRec).prodComp.get(iProLanca).Lanca;
					}
				}
			}
		}
	}

	/**
	 * Returns false as soon as any G2 group has no product with Lanca set; groups of other kinds
	 * never block. Lanca values are summed, so one ticked product in a group is enough to pass.
	 */
	private boolean CheckProLanca() {
		for (int iRec = 0; iRec < mrecs.size(); iRec++) {
			// ### Testa se Grupo Obrigatorio
			if (mrecs.get(iRec).AgrupOp.equals("G2")) {
				// Validar
				int TotalProdLanca = 0;
				for (int iProLanca = 0; iProLanca < mrecs.get(iRec).prodComp.size(); iProLanca++) {
					TotalProdLanca = TotalProdLanca + mrecs.get(iRec).prodComp.get(iProLanca).Lanca;
				}
				if (TotalProdLanca == 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Set to null when a load starts and recreated when it ends.
	 */
	private lvwProAdapter madapter;

	/**
	 * Gives one list row per group in mrecs, and inside it one product view per RecComposicao.
	 */
	private class lvwProAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mrecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is emptied and dropped, so each call inflates a new row and no
			// listener from an earlier position survives.
			View v = convertView;
			if (v != null) {
				((LinearLayout) v).removeAllViews();
				v = null;
			}

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.frmfacturatouch_dlgcomp_rowagrup, null);
				v.setId(position);
			}
			// Fill Layout
			LinearLayout llGrupo;

			final AgrupComposicao kRow = mrecs.get(position);

			v.setBackgroundColor(kRow.AgrupBack);

			TextView tvRowDesc = (TextView) v.findViewById(R.id.tvRowAgrupDesc);
			tvRowDesc.setTextColor(kRow.AgrupFore);
			// PF, G1, G2 and G3 get a caption, while PO and unknown codes get an empty one. For G1
			// and G3 a blank Agrup leaves only the bracketed text.
			String GrupDesc = "";
			if (kRow.AgrupOp.equals("PF")) {
				GrupDesc = "(Fixo)";
			} else if (kRow.AgrupOp.equals("G3")) {
				GrupDesc = (kRow.Agrup.trim().length() == 0) ? "(Facultativo)" : kRow.Agrup + "\r\n" + "(Facultativo)";
			} else if (kRow.AgrupOp.equals("G2")) {
				GrupDesc = kRow.Agrup + "\r\n" + "(Obrigatório - Escolha um do grupo)";
			} else if (kRow.AgrupOp.equals("G1")) {
				GrupDesc = (kRow.Agrup.trim().length() == 0) ? "(Escolha um do grupo)" : kRow.Agrup + "\r\n" + "(Escolha um do grupo)";
			} else {
				GrupDesc = "";
			}
			tvRowDesc.setText(GrupDesc);
			llGrupo = (LinearLayout) v.findViewById(R.id.rowCompAgrup);
			for (int iProd = 0; iProd < kRow.prodComp.size(); iProd++) {
				final RecComposicao kProd = kRow.prodComp.get(iProd);
				long vLongId;
				// The id joins the row position and the product index, each passed through
				// Funcoes.string_Zerar with 10, parses the result as a long and casts it to int.
				// It is used to find an existing product view in llGrupo before inflating a new
				// one.
				vLongId = Long.parseLong(Funcoes.string_Zerar(String.valueOf(position), 10) + Funcoes.string_Zerar(String.valueOf(iProd), 10));
				int vIntId = (int) vLongId;
				LinearLayout llProd = (LinearLayout) llGrupo.findViewById(vIntId);
				if (llProd == null) {
					LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					llProd = (LinearLayout) vi.inflate(R.layout.frmfacturatouch_dlgcomp_rowproduto, null);
					llProd.setId(vIntId);
					llGrupo.addView(llProd);
				}

				// Controlos Produto
				CheckBox cb = (CheckBox) llProd.findViewById(R.id.rowCompCheck);
				cb.setTextColor(kRow.AgrupFore);
				// The tag carries the group's position so the listeners can find the group in
				// mrecs.
				cb.setTag(String.valueOf(position));
				RadioButton rb = (RadioButton) llProd.findViewById(R.id.rowCompOpt);
				rb.setTextColor(kRow.AgrupFore);
				rb.setTag(String.valueOf(position));
				TextView tvQty = (TextView) llProd.findViewById(R.id.rowCompTvQty);
				// Quant was already multiplied by the line quantity at load time.
				tvQty.setText(Funcoes.string_FDNum(kProd.Quant, MainMod.config_ParamGeral.CasaDecQuant));
				tvQty.setTextColor(kRow.AgrupFore);

				// G2 uses a radio button and every other known condition a checkbox. PF's checkbox
				// is disabled, so its product keeps the Lanca of 1 it got at load.
				if (kRow.AgrupOp.equals("PO")) {
					// ### Produto Opcional
					rb.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					cb.setChecked((Funcoes.boolean_IntToBool(kProd.Lanca)));
					cb.setEnabled(true);
					cb.setText(kProd.Codigo + " " + kProd.Descricao);
				} else if (kRow.AgrupOp.equals("PF")) {
					// ### Produto OBRIGATORIO
					rb.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					cb.setChecked((Funcoes.boolean_IntToBool(kProd.Lanca)));
					cb.setEnabled(false);
					cb.setText(kProd.Codigo + " " + kProd.Descricao);
				} else if (kRow.AgrupOp.equals("G3")) {
					// ### Grupo FACULTATIVO
					rb.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					cb.setChecked((Funcoes.boolean_IntToBool(kProd.Lanca)));
					cb.setEnabled(true);
					cb.setText(kProd.Codigo + " " + kProd.Descricao);
				} else if (kRow.AgrupOp.equals("G2")) {
					// ### Grupo Obrigatorio
					cb.setVisibility(View.GONE);
					rb.setVisibility(View.VISIBLE);
					rb.setChecked((Funcoes.boolean_IntToBool(kProd.Lanca)));
					rb.setEnabled(true);
					rb.setText(kProd.Codigo + " " + kProd.Descricao);
				} else if (kRow.AgrupOp.equals("G1")) {
					// ### Grupo OPCIONAL
					rb.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					cb.setChecked((Funcoes.boolean_IntToBool(kProd.Lanca)));
					cb.setEnabled(true);
					cb.setText(kProd.Codigo + " " + kProd.Descricao);
				}

				// Listeners
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AgrupComposicao kRowTag = mrecs.get(Integer.valueOf(buttonView.getTag().toString()));
						// G1 first clears every product of the group, so at most one stays ticked,
						// and unticking leaves none. G3, PO and other codes toggle only their own
						// product.
						if (kRowTag.AgrupOp.equals("G3")) {
							// ### Grupo Opcionao (Varios)
							kProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						} else if (kRowTag.AgrupOp.equals("G1")) {
							// ### Grupo Opcional (Um)
							for (int iT = 0; iT < kRowTag.prodComp.size(); iT++)
								kRowTag.prodComp.get(iT).Lanca = 0;
							kProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						} else
							kProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						// Redraws every row so that the cleared products of the group show as
						// unticked.
						lvwProAdapter.this.notifyDataSetChanged();
					}
				});
				// A single choice per G2 group comes from clearing all of its Lanca flags, setting
				// only this product, and redrawing.
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AgrupComposicao kRowTag = mrecs.get(Integer.valueOf(buttonView.getTag().toString()));
						for (int iT = 0; iT < kRowTag.prodComp.size(); iT++)
							kRowTag.prodComp.get(iT).Lanca = 0;
						kProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						lvwProAdapter.this.notifyDataSetChanged();
					}
				});
			}
			return v;
		}

	}

	// ##########################################
	// ####### Classes
	// ##########################################

	private class AgrupComposicao implements Comparable<AgrupComposicao> {
		public String Agrup = "";
		public String AgrupOp = "";
		public int AgrupBack = Color.argb(255, 0, 0, 0);
		public int AgrupFore = Color.argb(255, 255, 255, 255);
		public String sortKey = "";
		public ArrayList<RecComposicao> prodComp = new ArrayList<RecComposicao>();

		@Override
		public int compareTo(AgrupComposicao o) {
			return this.sortKey.compareTo(o.sortKey);
		}
	}

	/**
	 * One component product; Lanca holds its tick state as an int, 1 for ticked. Products sort by
	 * Codigo within their group.
	 */
	private class RecComposicao implements Comparable<RecComposicao> {
		public String Codigo = "";
		public String Descricao = "";
		public double Quant = 0;
		public int Lanca = 1;

		@Override
		public int compareTo(RecComposicao o) {
			return this.Codigo.compareTo(o.Codigo);
		}
	}

	// ##########################################
	// ####### Async Task
	// ##########################################

	private class LoadComposicao extends AsyncTask<Void, Void, Void> {
		private ProgressDialog diag = null;
		private boolean mErro = false;

		@Override
		protected void onPreExecute() {
			diag = new ProgressDialog(mctx);
			// Cannot be cancelled, so the user waits until the load ends.
			diag.setCancelable(false);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Carregand Produtos");
			diag.show();
			madapter = null;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Replaced on each run, so a second load does not add duplicate groups.
			mrecs = new ArrayList<frmFacturaTouch_DlgComp.AgrupComposicao>();
			RecComposicao sdRecTemp;
			AgrupComposicao qsrRow;
			DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbEmpresa.open();
			try {
				// A row applies when today's date string lies between DataInicial and Datafinal by
				// text comparison, or when both dates are empty.
				String vDataAtual = Funcoes.string_getCurrentDateAMD();
				String sqlCompo = " Select Composicao.QtyCtrl, Composicao.InibirMensagemAviso,  ";
				sqlCompo = sqlCompo + " Composicao.NumRegisto, Composicao.ProdutoComp, Produtos.Descricao as ProdutoCompDesc,  ";
				sqlCompo = sqlCompo + " Produtos.PrecoVenda1, Produtos.PrecoVenda2, Produtos.PrecoVenda3, Produtos.PrecoVenda4, ";
				sqlCompo = sqlCompo + " Produtos.PrecoVenda5, Produtos.PrecoVenda6, Produtos.PrecoVenda7,  ";
				sqlCompo = sqlCompo + " Composicao.Quantidade, Composicao.PrecoVigora_Comp, ";
				sqlCompo = sqlCompo + " Composicao.PrecoVigora, Composicao.PrecoValor, Composicao.Preco,  ";
				sqlCompo = sqlCompo + " Composicao.Condicao, Composicao.Agrupamento, Composicao.ValorFinal";
				sqlCompo = sqlCompo + " From Composicao ";
				sqlCompo = sqlCompo + " Inner Join Produtos on Produtos.Codigo = Composicao.ProdutoComp ";
				sqlCompo = sqlCompo + " Where Composicao.Produto=? " + " and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal=''))";
				sqlCompo = sqlCompo + " Order By Composicao.Agrupamento, Composicao.Condicao ";
				Cursor curPro = dbEmpresa.Database().rawQuery(sqlCompo, new String[] { mLinha.getProduto().Codigo, vDataAtual, vDataAtual });
				// The kit-level PrecoVigora and ValorFinal come from the first row only.
				boolean fstM = true;
				while (curPro.moveToNext()) {
					// ### Select Composicao
					if (fstM) {
						mRetComposicao.PrecoVigora = curPro.getInt(curPro.getColumnIndex("PrecoVigora"));
						mRetComposicao.ValorFinal = curPro.getDouble(curPro.getColumnIndex("ValorFinal"));
						fstM = false;
					}

					// Each row adds an entry with Lanca 0, whatever its group; getListaProLanca
					// fills in the flags later.
					CComposicaoProd clsT = new CComposicaoProd();
					clsT.Produto = curPro.getString(curPro.getColumnIndex("ProdutoComp"));
					clsT.PrecoVigora = curPro.getInt(curPro.getColumnIndex("PrecoVigora_Comp"));
					clsT.Preco = curPro.getString(curPro.getColumnIndex("Preco"));
					clsT.PrecoValor = curPro.getDouble(curPro.getColumnIndex("PrecoValor"));
					clsT.Quantidade = curPro.getDouble(curPro.getColumnIndex("Quantidade"));
					clsT.Lanca = 0;
					mRetComposicao.ProdLanca.add(clsT);
					// ### Select Parametros
					mQtyCtrl = curPro.getDouble(curPro.getColumnIndex("QtyCtrl"));
					mInibirMsgAviso = curPro.getInt(curPro.getColumnIndex("InibirMensagemAviso"));
					// ### Select Producto
					sdRecTemp = new RecComposicao();
					sdRecTemp.Codigo = curPro.getString(curPro.getColumnIndex("ProdutoComp"));
					sdRecTemp.Descricao = curPro.getString(curPro.getColumnIndex("ProdutoCompDesc"));
					// For example, 2 per kit on a line with quantity 3 gives 6.
					sdRecTemp.Quant = curPro.getDouble(curPro.getColumnIndex("Quantidade")) * mLinha.getQuantNormal();
					sdRecTemp.Lanca = 1;
					// ### Grupo
					String vCond = curPro.getString(curPro.getColumnIndex("Condicao"));
					String vAgr = curPro.getString(curPro.getColumnIndex("Agrupamento"));
					String vSortKey = vAgr + vCond;
					// PF and PO start ticked (1), while G1, G2 and G3 start unticked (0); any
					// other code keeps the 1 set above.
					if (vCond.equals("PF")) {
						// ### Produto Fixo
						sdRecTemp.Lanca = 1;
					} else if (vCond.equals("PO")) {
						// ### Produto Opcional
						sdRecTemp.Lanca = 1;
					} else if (vCond.equals("G3")) {
						// ### Grupo
						sdRecTemp.Lanca = 0;
					} else if (vCond.equals("G2")) {
						// ### Grupo Obrigatorio
						sdRecTemp.Lanca = 0;
					} else if (vCond.equals("G1")) {
						// ### Grupo Opcional
						sdRecTemp.Lanca = 0;
					}

					// Reuses the group with the same sortKey and condition, or else creates one.
					// G1, G2 and G3 get dark text on a tinted background, and other codes white
					// text on black.
					qsrRow = null;
					for (AgrupComposicao iRec : mrecs) {
						if (iRec.sortKey.equals(vSortKey) && iRec.AgrupOp.equals(vCond)) {
							qsrRow = iRec;
							break;
						}
					}
					if (qsrRow == null) {
						// ### Nao existe
						qsrRow = new AgrupComposicao();
						qsrRow.Agrup = vAgr;
						qsrRow.AgrupOp = vCond;
						if (vCond.equals("G2")) {
							// ### Grupo Obrigatorio (Escolha um da Lista)
							qsrRow.AgrupBack = Color.argb(255, 192, 255, 192);
							qsrRow.AgrupFore = Color.argb(255, 0, 0, 0);
						} else if (vCond.equals("G1")) {
							// ### Grupo Opcional (Escolha um da Lista)
							qsrRow.AgrupBack = Color.argb(255, 255, 192, 192);
							qsrRow.AgrupFore = Color.argb(255, 0, 0, 0);
						} else if (vCond.equals("G3")) {
							// ### Grupo Facultativo (Escolher Quantos quiser)
							qsrRow.AgrupBack = Color.argb(255, 255, 255, 192);
							qsrRow.AgrupFore = Color.argb(255, 0, 0, 0);
						} else {
							qsrRow.AgrupBack = Color.argb(255, 0, 0, 0);
							qsrRow.AgrupFore = Color.argb(255, 255, 255, 255);
						}
						qsrRow.sortKey = vSortKey;
						mrecs.add(qsrRow);
					}
					qsrRow.prodComp.add(sdRecTemp);
				}
				curPro.close();
				if (mrecs.size() > 1) {
					for (AgrupComposicao iRow : mrecs) {
						if (iRow.AgrupOp.equals("G2")) {
							for (RecComposicao tRec : iRow.prodComp)
								tRec.Lanca = 0;
						}
					}
				}
				// Groups are sorted by sortKey, then products within each group by Codigo.
				Collections.sort(mrecs);
				for (AgrupComposicao iRec : mrecs) {
					Collections.sort(iRec.prodComp);
				}

			} catch (SQLException e) {
				e.printStackTrace();
				mErro = true;
			} finally {
				if (dbEmpresa.Database().isOpen())
					dbEmpresa.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Create Adapter
			madapter = new lvwProAdapter();
			lvwComposicao.setAdapter(madapter);
			diag.dismiss();
			if (mErro) {
				mLoadingComp = false;
				mRet = false;
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				dismiss();
				return;
			}
			// For example, with QtyCtrl 5 and a line quantity of 2, or with InibirMsgAviso set to
			// 1, no dialog appears. The load defaults are then applied (PF and PO products ticked,
			// group products not) without CheckProLanca, so a G2 group passes with nothing chosen.
			// With no rows, QtyCtrl stays 0 and the dialog shows an empty list unless the quantity
			// is negative.
			mShowDialog = true;
			if (mLinha.getQuantNormal() < mQtyCtrl)
				mShowDialog = false;
			else if (mInibirMsgAviso == 1)
				mShowDialog = false;
			mLoadingComp = false;
			if (mShowDialog)
				show();
			else {
				// This also applies the kit price when PrecoVigora is 0, just as OK does.
				getListaProLanca();
				// Handler
				mRet = true;
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				dismiss();
			}
		}
	}

}
