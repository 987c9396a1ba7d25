/*
 * Keeps one sales document in memory while it is edited and mirrors each change into the company
 * database. Lines are written as open rows as soon as they are added, and each write adjusts
 * stock. calcula sums the lines taken for closing into the IVA summary and totals, and fecha turns
 * those open rows into a numbered document inside one transaction. Background steps run in
 * AsyncTasks that share m_Linhas and the totals with the UI thread, so operations should not
 * overlap. Every database step goes through the shared DB_Empresa connection.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The sales document being edited. Modo "F" keeps its lines in MovProduto (header MovCliente),
 * modo "E" is a customer order in MovEncLin (header MovEnc). Lines are saved at once as open
 * lines (Numero '', MovProduto.Fechado 'N', MovEncLin.IDEnc ''), keyed by type, client and user;
 * stock moves when a line is saved. FechaDoc numbers the selected lines and writes the header.
 * Listeners are always called on the UI thread.
 */
public class Doc {

	/**
	 * Set by each failing operation; loads, adds, deletes and closes clear it first. Read it after
	 * a -1, false or null result.
	 */
	public String LastErrorMsg = "";

	private CTabTipoMov m_TipoMov;
	private CTabClientes m_Cliente;
	/**
	 * Document date as yyyy-MM-dd: gravaLinha needs at least 4 characters and takes the year from
	 * them, and fecha needs all 10.
	 */
	private String m_Data;
	/**
	 * "E" means order mode; any other value is treated as invoice mode. Each load, add, save and
	 * delete call sets it, and fecha, CheckLimiteRetencao and ChangeClienteTipo use the value left
	 * there.
	 */
	private String m_Modo = "F";
	/**
	 * Lines shown to the user. A close removes only the lines it numbered; in invoice mode
	 * unselected lines stay here and remain open rows.
	 */
	private ArrayList<DocLinha> m_Linhas = new ArrayList<DocLinha>();
	/**
	 * Lines that got a NumRegisto from an insert in the current transaction, so desfazInseridas
	 * can set them back to 0 if the transaction rolls back.
	 */
	private ArrayList<DocLinha> m_Inseridas = new ArrayList<DocLinha>();
	/**
	 * One entry per IVA code, in order of first appearance; fecha refuses more than 6 because the
	 * header has six IVA slots.
	 */
	private ArrayList<DocIva> m_ResIva = new ArrayList<DocIva>();
	private CDadosTransporte m_DadosTransp = new CDadosTransporte();

	/**
	 * Rebuilt by calcula from linhasFecho; nothing is stored until fecha writes them into the
	 * header.
	 */
	private double m_TotIliq = 0, m_TotDesc = 0, m_TotIva = 0, m_TotIRS = 0, m_IncidIRS = 0, m_TotImpostosSIva = 0, m_TotDoc = 0;
	/**
	 * m_DescFinPer is the general discount percentage, m_DescFinVal the sum of its per-line values
	 * and m_DescontoFinanceiro the client's settlement discount.
	 */
	private double m_DescFinPer = 0, m_DescFinVal = 0, m_DescontoFinanceiro = 0;
	/**
	 * Written to the header as given; no calculation in this class uses them.
	 */
	private double m_DescontoPP = 0, m_Entregou = 0;
	private String m_CAE, m_Observa = "", m_ObservaExt = "", m_Matricula = "", m_ModoExpedicao = "";
	private String m_CodigoMoradaTransporte = "", m_MBWAY_transactionID = "", m_MsgAtrib = "";
	/**
	 * When this billing address has a Codigo, it wins over m_CodigoMoradaTransporte for the
	 * header's CodigoMorada; "000" is used when neither is set.
	 */
	private CTabClientesMoradas m_ClientesMorada_Fact = null;
	/**
	 * Payment forms with their amounts. An empty list means one cash row with the client's own
	 * PagaComo for the whole total. The first entry also sets the header's PagaComo.
	 */
	private ArrayList<CTabFormasPagSelRec> m_PagaComo = new ArrayList<CTabFormasPagSelRec>();
	/**
	 * The receipt number and year are filled only after gravaReciboFS succeeds and are cleared
	 * again when the close fails.
	 */
	private boolean m_ProcessaFSRecibo = false;
	private String m_TipoReciboFS = "", m_NumReciboFS = "", m_AnoReciboFS = "";
	private String m_Enc_DataEntrega = "", m_Enc_HoraEntrega = "", m_Enc_ObservaInt = "";
	/**
	 * volatile because simula writes m_SimulaOk on a background thread and the UI thread reads
	 * both flags.
	 */
	private volatile boolean m_SimulandoTotais = false, m_SimulaOk = true;

	private onLoadDocListener onLoadDoc = null;
	private onDocCloseListener onDocClose = null;
	private onDeleteListener onDelete = null;
	private onValoresActListener onValoresAct = null;
	private onPreparaDadosTransporteListener onPreparaDadosTransporte = null;
	private onSimulaTotaisCompletedListener onSimulaTotais = null;
	private onGravaLinhasAsyncListener onGravaLinhasAsync = null;
	private onChangeClienteTipoMovListener onChangeClienteTipoMov = null;
	private OnCheckLimiteRetencaoListener onCheckLimiteRetencao = null;

	/**
	 * Empty type and client: gravaLinha refuses to write until both have a Codigo.
	 */
	public Doc() {
		this(new CTabTipoMov(), "", new CTabClientes());
	}

	public Doc(CTabTipoMov tipo, String dataAMD, CTabClientes cli) {
		m_TipoMov = tipo;
		m_Cliente = cli;
		m_Data = dataAMD == null ? "" : dataAMD;
		// The type's own CAE is used when it is filled, otherwise MainMod.CAEPrinc.
		m_CAE = tipo.CAE != null && tipo.CAE.trim().length() > 0 ? tipo.CAE : MainMod.CAEPrinc;
	}

	//------------------------------------------------------------------ Listeners

	public interface onLoadDocListener { void onLoadDoc(boolean success); }
	/** Called with finished false for each progress message, then once with finished true. */
	public interface onDocCloseListener { void onDocClose(boolean finished, boolean success, String numGerado, String msg); }
	/**
	 * From Delete, finished is always true; success is false when the deletion rolled back, and
	 * numRegisto echoes the request (0 for the whole document).
	 */
	public interface onDeleteListener { void onDelete(boolean finished, boolean success, long numRegisto); }
	public interface onValoresActListener { void onValoresAct(); }
	public interface onPreparaDadosTransporteListener { void onPreparaDadosTransporte(boolean success); }
	/**
	 * msg is "" for an exact result, a warning about rounding, or the text explaining why the
	 * discount was refused.
	 */
	public interface onSimulaTotaisCompletedListener { void onSimulaTotais(boolean success, String msg); }
	/** Called with active false when saving starts and with true and the error ("" = ok) at the end. */
	public interface onGravaLinhasAsyncListener { void onGravaLinhasAsync(boolean active, String msg); }
	/**
	 * clienteOk and tipoOk say which argument was rejected; tipoOk is also false when saving the
	 * lines failed and the change was undone.
	 */
	public interface onChangeClienteTipoMovListener { void onChangeClienteTipoMov(boolean clienteOk, boolean tipoMovOk, String msg); }
	/**
	 * Called after CheckLimiteRetencao recalculated, even when there was nothing to check or the
	 * database step failed.
	 */
	public interface OnCheckLimiteRetencaoListener { void CheckLimiteRetencaoFinishedListener(); }

	/**
	 * Listeners are read when each task reports, so they may be set after a task has started.
	 */
	public void setOnLoadDocListener(onLoadDocListener l) { onLoadDoc = l; }
	public void setOnDocCloseListener(onDocCloseListener l) { onDocClose = l; }
	public void setOnDeleteListener(onDeleteListener l) { onDelete = l; }
	public void setOnValoresActListener(onValoresActListener l) { onValoresAct = l; }
	public void setOnPreparaDadosTransporteListener(onPreparaDadosTransporteListener l) { onPreparaDadosTransporte = l; }
	public void setOnSimulaTotaisListener(onSimulaTotaisCompletedListener l) { onSimulaTotais = l; }
	public void setOnGravaLinhasAsyncListener(onGravaLinhasAsyncListener l) { onGravaLinhasAsync = l; }
	public void setOnChangeClienteTipoMovListener(onChangeClienteTipoMovListener l) { onChangeClienteTipoMov = l; }
	public void setOnCheckLimiteRetencaoListener(OnCheckLimiteRetencaoListener l) { onCheckLimiteRetencao = l; }

	//------------------------------------------------------------------ Cabeçalho

	public CTabTipoMov getTipoMov() { return m_TipoMov; }
	/**
	 * Only the field changes; open rows are found by type code, so rows written under the old type
	 * are no longer found. ChangeClienteTipo rewrites them instead.
	 */
	public void setTipoMov(CTabTipoMov valor) { m_TipoMov = valor; }
	public CTabClientes getCliente() { return m_Cliente; }
	/**
	 * Only the header's client changes; the lines keep the client set on them and the open rows
	 * stay under the old client code.
	 */
	public void setCliente(CTabClientes valor) { m_Cliente = valor; }
	public String getData() { return m_Data; }
	/**
	 * Used as given by later writes and by fecha; it must be yyyy-MM-dd for the year and length
	 * checks.
	 */
	public void setData(String valor) { m_Data = valor; }
	public CDadosTransporte getDadosTransp() { return m_DadosTransp; }
	public String getCAE() { return m_CAE; }
	public void setCAE(String valor) { m_CAE = valor; }
	public void setObserva(String valor) { m_Observa = valor; }
	public void setObservaExt(String valor) { m_ObservaExt = valor; }
	public void setMatricula(String valor) { m_Matricula = valor; }
	public void setModoExpedicao(String valor) { m_ModoExpedicao = valor; }
	public void setCodigoMoradaTransporte(String valor) { m_CodigoMoradaTransporte = valor; }
	public void setM_ClientesMorada_Fact(CTabClientesMoradas valor) { m_ClientesMorada_Fact = valor; }
	public void setM_MBWAY_transactionID(String valor) { m_MBWAY_transactionID = valor; }
	public ArrayList<CTabFormasPagSelRec> getPagaComo() { return m_PagaComo; }
	/**
	 * null becomes an empty list, so gravaCaixa and cabecalho can read size() without a null
	 * check.
	 */
	public void setPagaComo(ArrayList<CTabFormasPagSelRec> valor) { m_PagaComo = valor == null ? new ArrayList<CTabFormasPagSelRec>() : valor; }
	public void setDescontoPP(double valor) { m_DescontoPP = valor; }
	public void setEntregou(double valor) { m_Entregou = valor; }
	/**
	 * Text listing the allocations made by the last close of a D- document; "" otherwise.
	 */
	public String getMsgAtrib() { return m_MsgAtrib; }
	/** Lines of the open document carry this Numero until FechaDoc numbers them. */
	public String getNumFechar() { return ""; }
	public String getEnc_HoraEntrega() { return m_Enc_HoraEntrega; }
	public void setEnc_HoraEntrega(String valor) { m_Enc_HoraEntrega = valor; }
	public void setEnc_DataEntrega(String valor) { m_Enc_DataEntrega = valor; }
	public void setEnc_ObservaInt(String valor) { m_Enc_ObservaInt = valor; }

	/** With ativo, FechaDoc also issues a receipt of type tipoRecibo that settles the document. */
	public void setProcessaFSRecibo(boolean ativo, String tipoRecibo) {
		m_ProcessaFSRecibo = ativo;
		m_TipoReciboFS = ativo ? tipoRecibo : "";
		// The previous receipt's number and year are cleared so they never describe a close that
		// has not happened yet.
		m_NumReciboFS = "";
		m_AnoReciboFS = "";
	}
	public String getTipoReciboFS() { return m_TipoReciboFS; }
	/**
	 * Filled only by a successful close with the receipt turned on; fecha also runs QRCode_Check
	 * for it then.
	 */
	public String getNumReciboFS() { return m_NumReciboFS; }
	public String getAnoReciboFS() { return m_AnoReciboFS; }

	//------------------------------------------------------------------ Totais

	public ArrayList<DocIva> getResIva() { return m_ResIva; }
	public double getTotIliq() { return m_TotIliq; }
	public double getTotDesc() { return m_TotDesc; }
	public double getTotIva() { return m_TotIva; }
	public double getTotIRS() { return m_TotIRS; }
	/** Other taxes not subject to IVA (the ones subject to it are in the IVA summary). */
	public double getTotImpostosSIva() { return m_TotImpostosSIva; }
	/** Iliquido - discounts + IVA + other taxes - IRS withheld. */
	public double getTotDoc() { return m_TotDoc; }
	/** General (final) discount percentage set through SimulaTotaisAssync. */
	public double getDescFinPer() { return m_DescFinPer; }
	/** Settlement discount of the client (DescontoFinanceiroPerc), not deducted from the total. */
	public double getDescontoFinanceiro() { return m_DescontoFinanceiro; }
	/**
	 * True from the start of SimulaTotaisAssync until its listeners have returned.
	 */
	public boolean IsSimulandoTotais() { return m_SimulandoTotais; }

	/** Recomputes the totals from the lines taken into the document and fires onValoresAct. */
	public void CalcValoresDoc() {
		// calcula runs on the calling thread; only the listener is moved to the UI thread.
		calcula();
		naUI(new Runnable() {
			public void run() { if (onValoresAct != null) onValoresAct.onValoresAct(); }
		});
	}

	/** Lines that count: all of an order, the selected ones (SelecFecha 1) of an invoice. */
	private ArrayList<DocLinha> linhasFecho() {
		// Works on a copy of m_Linhas, so lines added or removed meanwhile do not disturb the
		// loop. Loaded order lines have SelecFecha 1 anyway.
		ArrayList<DocLinha> res = new ArrayList<DocLinha>();
		for (DocLinha l : new ArrayList<DocLinha>(m_Linhas))
			if (m_Modo.equals("E") || l.getSelecFecha() == 1) res.add(l);
		return res;
	}

	/** General discount value and IVA of a line once the general discount is taken off. */
	private double[] valGeral(DocLinha l) {
		// The general discount applies to the line's value after its own discounts, and IVA is
		// worked out again on what remains. Example: net 100, general 10%, IVA 23% gives dg 10 and
		// IVA 20.70 before the client's rounding.
		double liq = l.getValorIliq() - l.getDescTotal();
		double dg = m_DescFinPer == 0 ? 0 : FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, liq * m_DescFinPer / 100, 5);
		// When dg is 0 (no general discount, or it rounds to 0) the IVA stored on the line is kept
		// unchanged.
		double iva = dg == 0 ? l.getIvaVal() : FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, (liq - dg) * l.getIvaTaxa() / 100, 6);
		return new double[] { dg, iva };
	}

	/**
	 * Finds or adds the entry for an IVA code in lst. A new entry copies MotivoIse from the
	 * current m_ResIva, because calcula builds a fresh list each time and the exemption reason
	 * would otherwise be lost.
	 */
	private DocIva resIva(ArrayList<DocIva> lst, String cod, double taxa) {
		for (DocIva d : lst) if (d.Codigo.equals(cod)) return d;
		DocIva d = new DocIva();
		d.Codigo = cod;
		d.Taxa = taxa;
		for (DocIva a : m_ResIva) if (a.Codigo.equals(cod)) d.MotivoIse = a.MotivoIse;
		lst.add(d);
		return d;
	}

	/**
	 * synchronized so a background simulation and a UI-thread call cannot mix their sums; the
	 * document fields are replaced only at the end.
	 */
	private synchronized void calcula() {
		ArrayList<DocIva> res = new ArrayList<DocIva>();
		double naoSuj = 0, irs = 0, incIrs = 0, dgTot = 0, liqGeral = 0;
		for (DocLinha l : linhasFecho()) {
			double[] v = valGeral(l);
			// The general percentage and value are written back onto each line, so a later
			// gravaLinha saves them.
			l.setDescPerGeral(m_DescFinPer, false);
			l.setDescValGeral(v[0]);
			DocIva r = resIva(res, l.getIvaTab(), l.getIvaTaxa());
			// Each line overwrites Incluido and TaxaInerente, so the last line with a given code
			// decides them.
			r.Incluido = l.getIvaInc();
			r.TaxaInerente = l.getIvaTaxaInerente();
			// Incidencia collects gross values and Desconto the line's own discounts plus the
			// general one. Example: gross 100, own discount 5, general 10% gives dg 9.5, so
			// Incidencia 100 and Desconto 14.5 (net 85.5).
			r.Incidencia += l.getValorIliq();
			r.Desconto += l.getDescTotal() + v[0];
			r.ValIva += v[1];
			// Other taxes with an IVA code add to that code's incidence and IVA; taxes without one
			// go to m_TotImpostosSIva.
			for (DocLinhaImposto imp : l.getImpostos()) {
				if (imp.IvaTab.trim().length() > 0) {
					DocIva ri = resIva(res, imp.IvaTab, imp.IvaTaxa);
					ri.Incidencia += imp.Imposto;
					ri.ValIva += imp.IvaVal;
				} else naoSuj += imp.Imposto;
			}
			// IRS is summed as stored on the lines; CheckLimiteRetencao is what changes those
			// values.
			irs += l.getIRSVal();
			incIrs += l.getIRSIncid();
			dgTot += v[0];
			// Net value after every discount, the base of the settlement discount below.
			liqGeral += l.getValorIliq() - l.getDescTotal() - v[0];
		}
		double iliq = 0, desc = 0, iva = 0;
		// Each IVA code is rounded before summing, so the document totals are sums of rounded
		// figures.
		for (DocIva r : res) {
			r.Incidencia = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, r.Incidencia, 7);
			r.Desconto = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, r.Desconto, 8);
			r.ValIva = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, r.ValIva, 9);
			iliq += r.Incidencia;
			desc += r.Desconto;
			iva += r.ValIva;
		}
		m_ResIva = res;
		m_TotIliq = iliq;
		m_TotDesc = desc;
		m_TotIva = iva;
		m_TotImpostosSIva = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, naoSuj, 7);
		m_TotIRS = irs;
		m_IncidIRS = incIrs;
		m_DescFinVal = dgTot;
		// Example: net 200 with DescontoFinanceiroPerc 2 gives 4.00.
		m_DescontoFinanceiro = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, liqGeral * m_Cliente.DescontoFinanceiroPerc / 100, 8);
		// Example: iliq 100, desc 10, IVA 20.70, no other taxes and no IRS gives 110.70.
		m_TotDoc = FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, iliq - desc + iva + m_TotImpostosSIva - irs, 10);
	}

	/**
	 * Sets the general discount from a percentage, a value (without IVA) or a target total, the
	 * first non-zero of total, valor and perc; all zero clears it. The listener gets success false
	 * when the discount is refused, and a warning text when the total could not be met exactly;
	 * IsSimulandoTotais stays true until it returns.
	 */
	public void SimulaTotaisAssync(Context ctx, final double perc, final double valor, final double total) {
		// Set before the task starts, so IsSimulandoTotais is already true when this method
		// returns.
		m_SimulandoTotais = true;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... p) {
				// simula changes the shared totals and the lines' general discount on the
				// background thread.
				return simula(perc, valor, total);
			}

			@Override
			protected void onPostExecute(String msg) {
				// The listener is called directly rather than through CalcValoresDoc, because
				// simula has already recalculated.
				if (onValoresAct != null) onValoresAct.onValoresAct();
				if (onSimulaTotais != null) onSimulaTotais.onSimulaTotais(m_SimulaOk, msg);
				// Cleared only after both listeners ran, so a listener that checks
				// IsSimulandoTotais still sees true.
				m_SimulandoTotais = false;
			}
		}.execute();
	}

	private String simula(double perc, double valor, double total) {
		// anterior lets a refused result restore the previous percentage.
		double anterior = m_DescFinPer, base = 0, baseIva = 0, p = perc;
		// Stays false unless a valid percentage is applied below.
		m_SimulaOk = false;
		// base is the net value before the general discount; baseIva is the same value with each
		// line's IVA added, which is how much the total moves per 100% of discount.
		for (DocLinha l : linhasFecho()) {
			double liq = l.getValorIliq() - l.getDescTotal();
			base += liq;
			baseIva += liq * (1 + l.getIvaTaxa() / 100);
		}
		// Target total: measure the total with no general discount, guess the percentage from the
		// excess over baseIva, then correct up to 10 times by the remaining gap. It stops within
		// half a cent, or when the guess leaves (-100, 100). Example: undiscounted 123, baseIva
		// 123, target 110.70 gives p = 10 at once, before rounding.
		if (total > 0 && baseIva > 0) {
			// The percentage is zeroed first, so m_TotDoc is the undiscounted total the first
			// guess is measured from.
			m_DescFinPer = 0;
			calcula();
			p = (m_TotDoc - total) / baseIva * 100;
			for (int i = 0; i < 10 && p > -100 && p < 100; i++) {
				m_DescFinPer = p;
				calcula();
				if (Math.abs(m_TotDoc - total) < 0.005) break;
				p += (m_TotDoc - total) / baseIva * 100;
			}
		} else if (valor > 0) {
			// Value: a percentage of the net base, e.g. 15 on a base of 150 gives 10%. With base 0
			// any value gives 100, which the check below refuses.
			p = base > 0 ? valor / base * 100 : 100;
		}
		// A negative result (for example a target above the undiscounted total) or 100% and more
		// is refused, and the earlier percentage is restored and recalculated.
		if (p < 0 || p >= 100) {
			m_DescFinPer = anterior;
			calcula();
			return "O desconto resultante (" + Funcoes.string_FDNum(p, 2) + "%) não é válido!";
		}
		m_DescFinPer = p;
		calcula();
		m_SimulaOk = true;
		// Valid but more than half a cent off: the discount is applied and the total actually
		// reached is reported as a warning.
		if (total > 0 && Math.abs(m_TotDoc - total) >= 0.005)
			return "Por arredondamentos, o total do documento ficou em " + Funcoes.string_FDNum(m_TotDoc, MainMod.config_ParamGeral.CasaDec) + ".";
		return "";
	}

	//------------------------------------------------------------------ Linhas

	public ArrayList<DocLinha> getLinhas() { return m_Linhas; }

	/**
	 * 0 matches the first line not yet saved.
	 */
	public DocLinha getLinhaByNumReg(long numRegisto) {
		for (DocLinha l : m_Linhas) if (l.getNumRegisto() == numRegisto) return l;
		return null;
	}

	/**
	 * Loaded lines are tagged with their product code, so two lines of the same product share a
	 * tag and the first one is returned.
	 */
	public DocLinha getLinhaByTag(String tag) {
		for (DocLinha l : m_Linhas) if (l.getTag().equals(tag)) return l;
		return null;
	}

	public boolean Linhas_ContainsTag(String tag) { return getLinhaByTag(tag) != null; }

	public boolean TemLinhasBonus() { return getLinhasBonus().size() > 0; }

	public ArrayList<DocLinha> getLinhasBonus() {
		ArrayList<DocLinha> res = new ArrayList<DocLinha>();
		for (DocLinha l : m_Linhas) if (l.getBonus() == 1) res.add(l);
		return res;
	}

	/**
	 * Any mode other than "E" uses MovProduto.
	 */
	private static String tabela(String modo) { return modo.equals("E") ? "MovEncLin" : "MovProduto"; }

	/** Where clause (with t. prefixes) and arguments that pick the open lines of this document. */
	private String whereAberto(String modo) {
		// An open line has an empty Numero and a RegistoServer that is 0 or null. Invoice lines
		// must also be unclosed and belong to this user; order lines must have no IDEnc. The ?
		// order must match argsAberto.
		String t = tabela(modo);
		String w = " Where " + t + ".Tipo=? and " + t + ".Terceiro=? and " + t + ".CliFor='C' and " + t + ".Numero='' and IfNull(" + t + ".RegistoServer,0)=0 ";
		return modo.equals("E") ? w + "and IfNull(MovEncLin.IDEnc,'')='' " : w + "and MovProduto.Fechado='N' and MovProduto.Utilizador=? ";
	}

	/**
	 * Order mode has no user filter, so it takes two arguments instead of three.
	 */
	private String[] argsAberto(String modo) {
		if (modo.equals("E")) return new String[] { m_TipoMov.Codigo, m_Cliente.Codigo };
		return new String[] { m_TipoMov.Codigo, m_Cliente.Codigo, MainMod.config_ExportVendedores.UtilAssoc };
	}

	/** Loads the open document in the background, then recalculates and calls onLoadDoc. */
	public void LoadDoc(final Context ctx, final String modo) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... p) {
				return LoadDocDirecto(ctx, modo, false);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// Runs even when loading failed, on whatever m_Linhas still holds.
				CalcValoresDoc();
				if (onLoadDoc != null) onLoadDoc.onLoadDoc(ok);
			}
		}.execute();
	}

	/**
	 * Loads the open lines on the calling thread, with their stored values (no recalculation) and
	 * the taxes stored in ImpostosMovProduto. loadImgs also loads the product images.
	 */
	public boolean LoadDocDirecto(Context ctx, String modo, boolean loadImgs) {
		// The mode switches before the query, so it changes even if the load then fails.
		m_Modo = modo;
		LastErrorMsg = "";
		boolean f = !modo.equals("E");
		String t = tabela(modo);
		// The lines are built in a new list, and m_Linhas is replaced only when all of them
		// loaded, so a failure keeps the previous lines.
		ArrayList<DocLinha> linhas = new ArrayList<DocLinha>();
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			// The TabIva join supplies whether IVA is included and its inherent rate; invoice
			// lines also take their SAF-T reason and serial from MovProdutoOutrosDados. Left joins
			// keep lines that have no such rows.
			String sql = "Select " + t + ".*, IfNull(TabIva.Incluido,0) as IvaIncluido, IfNull(TabIva.TaxaInerente,0) as IvaTaxaInerente"
					+ (f ? ", IfNull(OD.SAFT_Reason,'') as OD_Reason, IfNull(OD.SAFT_SerialNumber,'') as OD_Serial" : "")
					+ " From " + t + " Left Outer Join TabIva on TabIva.Codigo=" + t + ".IvaTabela"
					+ (f ? " Left Outer Join MovProdutoOutrosDados OD on OD.IdentificaMP=MovProduto.Identifica" : "")
					+ whereAberto(modo) + " Order by " + t + ".NumRegisto";
			Cursor c = db.Database().rawQuery(sql, argsAberto(modo));
			while (c.moveToNext()) linhas.add(linhaDoCursor(db, c, f, loadImgs));
			c.close();
			// Taxes are read after the cursor is closed, with one query per line.
			for (DocLinha l : linhas) l.setImpostos(impostosGravados(db, l));
			m_Linhas = linhas;
			// Recalculates on the calling thread without calling onValoresAct; LoadDoc fires it
			// afterwards.
			calcula();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LastErrorMsg = msgErro(e);
			return false;
		} finally {
			db.close();
		}
	}

	private DocLinha linhaDoCursor(DB_Empresa db, Cursor c, boolean f, boolean loadImgs) {
		DocLinha l = new DocLinha();
		CTabProdutos p = new CTabProdutos();
		// The product supplies its configuration; Codigo and Descricao are then overwritten with
		// the values stored on the line, so the line shows what was saved.
		p.LoadDB(db, cs(c, "Codigo"), loadImgs);
		p.Codigo = cs(c, "Codigo");
		p.Descricao = cs(c, "Descricao");
		l.setProduto(p);
		l.setCliente(m_Cliente);
		// The tag is the product code, which getLinhaByTag searches by.
		l.setTag(p.Codigo);
		l.setNumRegisto(ci(c, "NumRegisto"));
		l.setIdentifica(cs(c, "Identifica"));
		l.setArmazem(cs(c, "Armazem"));
		l.setQuantNormal(cd(c, "QuantNormal"), false);
		l.setPreco_DR(cd(c, "Preco"));
		l.setPrecoAplicado_DR(cd(c, "PrecoAplicado"));
		l.setIvaTab_Cod(cs(c, "IvaTabela"));
		l.setIvaTaxa_Tx(cd(c, "IvaTaxa"));
		l.setIvaInc_In(ci(c, "IvaIncluido"));
		l.setIvaTaxaInerente(cd(c, "IvaTaxaInerente"));
		l.setIvaVal(cd(c, "ValorIva"));
		l.setDescPer1(cd(c, "DescontoPer1"), false);
		l.setDescPer2(cd(c, "DescontoPer2"), false);
		l.setDescPer3(cd(c, "DescontoPer3"), false);
		l.setDescVal1(cd(c, "ValDesconto1"));
		l.setDescVal2(cd(c, "ValDesconto2"));
		l.setDescVal3(cd(c, "ValDesconto3"));
		l.setDescTotal(cd(c, "TotalDesconto"));
		l.setValorIliq(cd(c, "ValorIliq"));
		l.setPVPAplicado(cs(c, "PVPAplicado"));
		l.setUnidade(cs(c, "Unidade"));
		l.setVendedor(cs(c, "Vendedor"));
		l.setProdDiversos(cs(c, "ProdDiversos"));
		l.setLocalizacao(cs(c, "Localizacao"));
		l.setPromocao(cs(c, "Promocao"));
		l.setIRSIncid(cd(c, "IncidIRS"));
		l.setIRSVal(cd(c, "ValorIRS"));
		l.setIRSTaxa(cd(c, "TaxaIRS"), false);
		l.setObsLinha(cs(c, "ObsLinha"));
		l.setEstacao(cs(c, "Estacao"));
		l.setSexo(cs(c, "Sexo"));
		l.setReferencia(cs(c, "Referencia"));
		l.setModelo(cs(c, "Modelo"));
		l.setCor(cs(c, "Cor"));
		l.setTamanho(cs(c, "Tamanho"));
		l.setComprimento(cs(c, "Comprimento"));
		l.setFornece(cs(c, "Fornece"));
		l.setQuantidadeCub(cd(c, "QuantCubicagem"));
		l.setConversao(cd(c, "QuantConvert"));
		l.setCubicagem1(cd(c, "Cubicagem1"));
		l.setCubicagem2(cd(c, "Cubicagem2"));
		l.setCubicagem3(cd(c, "Cubicagem3"));
		l.setPaletes(cd(c, "Paletes"));
		l.setPecas(cd(c, "Pecas"));
		// Invoice-only columns. Order lines are always taken for closing (SelecFecha 1) and carry
		// PrecoFixo and NumObra instead.
		if (f) {
			l.setSelecFecha(ci(c, "SelecFecha"));
			l.setBonus(ci(c, "Bonus"));
			l.setLote(cs(c, "Lote"));
			l.setDataValidade(cs(c, "DataValidade"));
			l.setDataFabrico(cs(c, "DataFabrico"));
			l.setFitoFarmaceutico_Aplicador(cs(c, "FitoFarmaceutico_Aplicador"));
			l.setDataDisposicao(cs(c, "DataDisposicao"));
			l.setOutUniCod(cs(c, "OutUniCod"));
			l.setOutUniQuant(cd(c, "OutUniQuant"));
			l.setCodigoBarras(cs(c, "CodigoBarras"));
			l.setChaveDevolucao(cs(c, "ChaveDevolucao"));
			l.setTipoGuia(cs(c, "TipoGuia"));
			l.setNumGuia(cs(c, "NumGuia"));
			l.setDataGuia(cs(c, "DataGuia"));
			l.setIdentificaProPrinc(cs(c, "IdentificaRelacionado"));
			l.setSAFT_Reason(cs(c, "OD_Reason"));
			l.setSAFT_SerialNumber(cs(c, "OD_Serial"));
		} else {
			l.setSelecFecha(1);
			l.setPrecoFixo(ci(c, "PrecoFixo"));
			l.setNumObra(cs(c, "NumObra"));
		}
		return l;
	}

	/** The product's tax configuration overlaid with the values stored for the line. */
	private ArrayList<DocLinhaImposto> impostosGravados(DB_Empresa db, DocLinha l) {
		ArrayList<DocLinhaImposto> res = new ArrayList<DocLinhaImposto>();
		// Taxes are linked by Identifica, so a line without one has no stored taxes.
		if (l.getIdentifica().trim().length() == 0) return res;
		ArrayList<DocLinhaImposto> cfg = new ArrayList<DocLinhaImposto>();
		// If the product's tax configuration cannot be read, the stored tax rows are still loaded,
		// only without the configured fields.
		try {
			cfg = FuncoesWEuroGest.getImpostosProduto(db, l.getProduto(), m_Cliente.Impostos, "C");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Annulled rows (Estado "A") are skipped; a null Estado counts as "N".
		Cursor c = db.Database().rawQuery("Select * from ImpostosMovProduto Where Identifica=? and IfNull(Estado,'N')<>'A'", new String[] { l.getIdentifica() });
		while (c.moveToNext()) {
			DocLinhaImposto i = null;
			// A configured tax with the same code is reused and its values overwritten by the
			// stored ones; configured taxes with no stored row are left out, so the line keeps
			// only what was saved.
			for (DocLinhaImposto x : cfg) if (x.CodigoImposto.equals(cs(c, "CodigoImposto"))) i = x;
			if (i == null) {
				i = new DocLinhaImposto();
				i.CodigoImposto = cs(c, "CodigoImposto");
			}
			i.ValorUnitario = cd(c, "ValorUnitario");
			i.Imposto = cd(c, "Imposto");
			i.IvaVal = cd(c, "ValorIva");
			i.IvaTab = cs(c, "TabIVA");
			i.IvaTaxa = cd(c, "TaxaIVA");
			i.Quantidade = cd(c, "Quantidade");
			i.UltValorComIva = cd(c, "UltValorComIVA");
			res.add(i);
		}
		c.close();
		return res;
	}

	public long AddLinhaToDoc(Context ctx, String modo, DocLinha linha) {
		return AddLinhaToDoc(ctx, modo, linha, true, true);
	}

	public long AddLinhaToDoc(Context ctx, String modo, DocLinha linha, boolean actValores) {
		return AddLinhaToDoc(ctx, modo, linha, actValores, true);
	}

	/**
	 * Adds or updates a line. actValores recalculates and fires onValoresAct; without gravaDB the
	 * line is only kept in memory (GravaLinhasAsync saves it later). Returns the line's NumRegisto
	 * (its position + 1 in memory only), or -1 with LastErrorMsg.
	 */
	public long AddLinhaToDoc(Context ctx, String modo, DocLinha linha, boolean actValores, boolean gravaDB) {
		// Without gravaDB no connection is opened and db is passed as null; AddLinhaToDoc0 does
		// not use it on that path.
		if (!gravaDB) return AddLinhaToDoc0(null, modo, linha, actValores, false);
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			return AddLinhaToDoc0(db, modo, linha, actValores, true);
		} catch (Exception e) {
			LastErrorMsg = msgErro(e);
			return -1;
		} finally {
			// DB_Empresa.close does nothing, so the shared connection stays open after this.
			db.close();
		}
	}

	/** As AddLinhaToDoc, on an open connection; the line's composition is saved with it. */
	public long AddLinhaToDoc0(DB_Empresa db, String modo, DocLinha linha, boolean actValores, boolean gravaDB) {
		m_Modo = modo;
		LastErrorMsg = "";
		// A line without a product is refused before any write.
		if (linha.getProduto() == null) {
			LastErrorMsg = "A linha não tem produto!";
			return -1;
		}
		long id;
		if (gravaDB) {
			SQLiteDatabase d = db.Database();
			// Cleared per transaction, so only the inserts of this save are reset on rollback.
			m_Inseridas.clear();
			d.beginTransaction();
			try {
				id = gravaLinhaComp(db, modo, linha);
				// If gravaLinhaComp throws, endTransaction runs without this mark, and the line,
				// its kit components and their stock changes are all rolled back together.
				d.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				LastErrorMsg = msgErro(e);
				// If the main line was already joined to m_Linhas it stays there, but with
				// NumRegisto 0 again, so the next save inserts it instead of updating a row that
				// no longer exists.
				desfazInseridas();
				return -1;
			} finally {
				d.endTransaction();
			}
		} else {
			juntaLinha(linha);
			// In memory the id is the list position + 1, not a database key, and it shifts when
			// earlier lines are removed.
			id = m_Linhas.indexOf(linha) + 1;
		}
		if (actValores) CalcValoresDoc();
		return id;
	}

	/**
	 * Adds a line once: the same object is ignored, another object with the same saved NumRegisto
	 * replaces the old one in place, and an unsaved line (NumRegisto 0) is always appended.
	 */
	private void juntaLinha(DocLinha linha) {
		if (m_Linhas.contains(linha)) return;
		for (int i = 0; i < m_Linhas.size(); i++) {
			if (linha.getNumRegisto() > 0 && m_Linhas.get(i).getNumRegisto() == linha.getNumRegisto()) {
				m_Linhas.set(i, linha);
				return;
			}
		}
		m_Linhas.add(linha);
	}

	/** Saves the line and launches the components of its kit (ListaProComp), which is then cleared. */
	private long gravaLinhaComp(DB_Empresa db, String modo, DocLinha linha) throws Exception {
		long id = gravaLinha(db, modo, linha);
		// Joined only after the write succeeded, so a failed write leaves m_Linhas unchanged.
		juntaLinha(linha);
		CComposicao comp = linha.getListaProComp();
		// Kits are launched only in invoice mode; order lines keep their ListaProComp untouched.
		if (comp != null && !modo.equals("E")) {
			ArrayList<DocLinha> lancadas = new ArrayList<DocLinha>();
			for (CComposicaoProd cp : comp.ProdLanca) {
				if (cp.Lanca != 1) continue;
				CTabProdutos p = new CTabProdutos();
				if (!p.LoadDB(db, cp.Produto)) throw new Exception("Produto " + cp.Produto + " da composição não encontrado!");
				DocLinha l = new DocLinha();
				l.setProduto(p);
				// Component quantity is per unit of the kit: 2 per kit and 3 kits give 6.
				l.setQuantNormal(cp.Quantidade * linha.getQuantNormal(), false);
				l.LoadValoresProduto(db, m_Cliente, m_Data, m_Data);
				// A kit with PrecoVigora 0 makes every component free. Otherwise a component with
				// PrecoVigora 1 takes its own PrecoValor, and the other components keep the price
				// loaded for the client.
				if (comp.PrecoVigora == 0) l.setPrecoAplicado(0, false);
				else if (cp.PrecoVigora == 1) l.setPrecoAplicado(cp.PrecoValor, false);
				l.setArmazem(linha.getArmazem());
				l.setVendedor(linha.getVendedor());
				l.setSelecFecha(linha.getSelecFecha());
				// Links the component to the kit line, so eliminaLinhas deletes the unclosed
				// components together with it.
				l.setIdentificaProPrinc(linha.getIdentifica());
				// A random tag keeps the components apart from lines tagged with a product code.
				l.setTag(UUID.randomUUID().toString());
				l.ActValoresLinha();
				gravaLinha(db, modo, l);
				lancadas.add(l);
			}
			// Components join m_Linhas only after all of them were written.
			for (DocLinha x : lancadas) juntaLinha(x);
			// Cleared so a later save of the same line does not launch the components again.
			linha.setListaProComp(new CComposicao());
		}
		return id;
	}

	/** Inserts (NumRegisto 0) or updates one open line with its taxes, SAF-T data and stock. */
	private long gravaLinha(DB_Empresa db, String modo, DocLinha l) throws Exception {
		SQLiteDatabase d = db.Database();
		boolean f = !modo.equals("E");
		String t = tabela(modo);
		// Checked on every write, because the row needs the year from m_Data and is keyed by type
		// and client.
		if (m_Data.length() < 4) throw new Exception("O documento não tem data!");
		if (m_TipoMov.Codigo.length() == 0 || m_Cliente.Codigo.length() == 0) throw new Exception("O documento não tem tipo de movimento ou cliente!");
		// A line without a warehouse is saved with the seller's warehouse, but the line object
		// keeps its blank value.
		String armazem = l.getArmazem().trim().length() > 0 ? l.getArmazem() : MainMod.config_ExportVendedores.Armazem;
		// Columns written on both insert and update; insert-only keys are added to ins below.
		ContentValues cv = new ContentValues();
		cv.put("Tipo", m_TipoMov.Codigo);
		cv.put("Terceiro", m_Cliente.Codigo);
		cv.put("Data", m_Data);
		cv.put("Ano", m_Data.substring(0, 4));
		cv.put("Codigo", l.getProduto().Codigo);
		cv.put("Descricao", l.getProduto().Descricao);
		cv.put("Armazem", armazem);
		cv.put("QuantNormal", l.getQuantNormal());
		cv.put("Preco", l.getPreco());
		cv.put("PrecoAplicado", l.getPrecoAplicado());
		cv.put("IvaTabela", l.getIvaTab());
		cv.put("IvaTaxa", l.getIvaTaxa());
		cv.put("ValorIva", l.getIvaVal());
		cv.put("DescontoPer1", l.getDescPer1());
		cv.put("DescontoPer2", l.getDescPer2());
		cv.put("DescontoPer3", l.getDescPer3());
		cv.put("ValDesconto1", l.getDescVal1());
		cv.put("ValDesconto2", l.getDescVal2());
		cv.put("ValDesconto3", l.getDescVal3());
		cv.put("DescontoPerGeral", l.getDescPerGeral());
		cv.put("ValDescontoGeral", l.getDescValGeral());
		cv.put("TotalDesconto", l.getDescTotal());
		cv.put("ValorIliq", l.getValorIliq());
		cv.put("PVPAplicado", l.getPVPAplicado());
		cv.put("Unidade", l.getUnidade());
		cv.put("Vendedor", l.getVendedor());
		cv.put("ProdDiversos", l.getProdDiversos());
		cv.put("Localizacao", l.getLocalizacao());
		cv.put("Promocao", l.getPromocao());
		cv.put("IncidIRS", l.getIRSIncid());
		cv.put("ValorIRS", l.getIRSVal());
		cv.put("TaxaIRS", l.getIRSTaxa());
		cv.put("Estacao", l.getEstacao());
		cv.put("Sexo", l.getSexo());
		cv.put("Referencia", l.getReferencia());
		cv.put("Modelo", l.getModelo());
		cv.put("Cor", l.getCor());
		cv.put("Tamanho", l.getTamanho());
		cv.put("Comprimento", l.getComprimento());
		cv.put("Fornece", l.getFornece());
		cv.put("ObsLinha", l.getObsLinha());
		cv.put("QuantCubicagem", l.getQuantidadeCub());
		cv.put("QuantConvert", l.getConversao());
		cv.put("Cubicagem1", l.getCubicagem1());
		cv.put("Cubicagem2", l.getCubicagem2());
		cv.put("Cubicagem3", l.getCubicagem3());
		cv.put("Paletes", l.getPaletes());
		cv.put("Pecas", l.getPecas());
		if (f) {
			cv.put("Lote", l.getLote());
			cv.put("DataValidade", l.getDataValidade());
			cv.put("DataFabrico", l.getDataFabrico());
			cv.put("FitoFarmaceutico_Aplicador", l.getFitoFarmaceutico_Aplicador());
			cv.put("SelecFecha", l.getSelecFecha());
			cv.put("DataDisposicao", l.getDataDisposicao());
			cv.put("OutUniCod", l.getOutUniCod());
			cv.put("OutUniQuant", l.getOutUniQuant());
			cv.put("CodigoBarras", l.getCodigoBarras());
			cv.put("ChaveDevolucao", l.getChaveDevolucao());
			cv.put("TipoGuia", l.getTipoGuia());
			cv.put("NumGuia", l.getNumGuia());
			cv.put("DataGuia", l.getDataGuia());
			cv.put("Bonus", l.getBonus());
			// The type's stock effect is stored on the row, and stockLinha reads it back from the
			// row. That is why the reversal below runs before the update.
			cv.put("AfectaStk", m_TipoMov.AfectaStk);
			cv.put("AfectaCli", m_TipoMov.AfectaCli);
			cv.put("Aplic", m_TipoMov.Modulo);
			cv.put("IdentificaRelacionado", l.getIdentificaProPrinc());
		} else {
			cv.put("PrecoFixo", l.getPrecoFixo());
			cv.put("NumObra", l.getNumObra());
		}
		long id = l.getNumRegisto();
		// Update: the old effect is reversed while the row still holds the old quantity and
		// AfectaStk, and the new effect is applied after the write. Example: an S+ line changed
		// from 5 to 3 units puts 5 back and takes 3 out.
		if (id > 0) {
			if (f) stockLinha(db, id, -1);
			d.update(t, cv, "NumRegisto=?", new String[] { String.valueOf(id) });
		} else {
			// New lines get an Identifica linking their taxes and SAF-T row; an Identifica already
			// set is kept.
			if (l.getIdentifica().trim().length() == 0) l.setIdentifica(UUID.randomUUID().toString());
			// Invoice inserts start from the column values of a new CMovPro, with numregisto left
			// out, before the line's own values are laid over them.
			ContentValues ins = f ? Funcoes.CV_From_Class(new CMovPro(), "numregisto;") : new ContentValues();
			ins.putAll(cv);
			ins.put("Numero", "");
			ins.put("CliFor", "C");
			ins.put("Identifica", l.getIdentifica());
			// The same user that whereAberto filters invoice lines by.
			ins.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
			ins.put("Estado", "N");
			ins.put("Estado_Motivo", "");
			ins.put("Estado_Utilizador", "");
			ins.put("Sinal", 1);
			ins.put("RegistoServer", 0);
			if (f) {
				ins.put("Fechado", "N");
				ins.put("Integrou", "N");
				ins.put("Cambio", MainMod.config_ParamGeral.CambioDef);
				ins.put("ValCambio", 1.0d);
				ins.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
				ins.put("DataSys", Funcoes.string_getCurrentDateTime());
				ins.put("Hora", Funcoes.string_getCurrentTime("HH:mm"));
			} else {
				ins.put("IDEnc", "");
				ins.put("Cancelada", 0);
			}
			// The new key is kept on the line as an int, and the line is recorded in m_Inseridas
			// so a rollback can reset it.
			id = d.insertOrThrow(t, null, ins);
			l.setNumRegisto((int) id);
			m_Inseridas.add(l);
		}
		// Reads the row just written, so the effect matches the stored quantity and AfectaStk.
		if (f) stockLinha(db, id, 1);
		String[] ident = new String[] { l.getIdentifica() };
		// Taxes are replaced as a whole: every row for this Identifica is deleted and the current
		// list inserted, so removed taxes disappear.
		d.delete("ImpostosMovProduto", "Identifica=?", ident);
		for (DocLinhaImposto imp : l.getImpostos()) {
			ContentValues ci = new ContentValues();
			ci.put("Tipo", m_TipoMov.Codigo);
			ci.put("Numero", "");
			ci.put("Ano", m_Data.substring(0, 4));
			ci.put("Terceiro", m_Cliente.Codigo);
			ci.put("CliFor", "C");
			ci.put("Identifica", l.getIdentifica());
			ci.put("CodigoImposto", imp.CodigoImposto);
			ci.put("ValorUnitario", imp.ValorUnitario);
			ci.put("Imposto", imp.Imposto);
			ci.put("TabIVA", imp.IvaTab);
			ci.put("TaxaIVA", imp.IvaTaxa);
			ci.put("ValorIva", imp.IvaVal);
			ci.put("Quantidade", imp.Quantidade);
			ci.put("UltValorComIVA", imp.UltValorComIva);
			ci.put("Estado", "N");
			ci.put("RegistoServer", 0);
			d.insertOrThrow("ImpostosMovProduto", null, ci);
		}
		if (f) {
			// The SAF-T row is rewritten the same way, and none is kept when both reason and
			// serial are blank.
			d.delete("MovProdutoOutrosDados", "IdentificaMP=?", ident);
			if (l.getSAFT_Reason().trim().length() > 0 || l.getSAFT_SerialNumber().trim().length() > 0) {
				ContentValues co = new ContentValues();
				co.put("Tipo", m_TipoMov.Codigo);
				co.put("Numero", "");
				co.put("Ano", m_Data.substring(0, 4));
				co.put("IdentificaMP", l.getIdentifica());
				co.put("SAFT_Reason", l.getSAFT_Reason());
				co.put("SAFT_SerialNumber", l.getSAFT_SerialNumber());
				co.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
				co.put("DataSys", Funcoes.string_getCurrentDateTime());
				co.put("RegistoServer", 0);
				d.insertOrThrow("MovProdutoOutrosDados", null, co);
			}
		}
		return id;
	}

	/**
	 * Applies (sinal 1) or reverses (-1) the stock effect of a stored MovProduto line: S+ and E-
	 * take the quantity out, S- and E+ put it in.
	 */
	private void stockLinha(DB_Empresa db, long numRegisto, int sinal) {
		Cursor c = db.Database().rawQuery("Select * from MovProduto Where NumRegisto=?", new String[] { String.valueOf(numRegisto) });
		// No row (already deleted) means there is nothing to apply or reverse.
		if (c.moveToFirst()) {
			String af = cs(c, "AfectaStk");
			// Example: QuantNormal 4 with sinal 1 gives -4 for S+ or E- and +4 for S- or E+; sinal
			// -1 flips both. Any other AfectaStk gives 0, and existences are not touched.
			double q = cd(c, "QuantNormal") * sinal;
			if (af.equals("S+") || af.equals("E-")) q = -q;
			else if (!af.equals("S-") && !af.equals("E+")) q = 0;
			if (q != 0)
				FuncoesWEuroGest.UpdateProdutosExistencias(db, cs(c, "Codigo"), cs(c, "Localizacao"), cs(c, "Lote"), cs(c, "Estacao"), cs(c, "Sexo"), cs(c, "Referencia"),
						cs(c, "Modelo"), cs(c, "Cor"), cs(c, "Tamanho"), cs(c, "Comprimento"), cs(c, "Fornece"), q);
		}
		c.close();
	}

	/** Saves every line kept in memory, its values worked out again, in one transaction (the touch screen's lines). */
	public void GravaLinhasAsync(final Context ctx, final String modo) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work starts.
				if (onGravaLinhasAsync != null) onGravaLinhasAsync.onGravaLinhasAsync(false, "");
			}

			@Override
			protected String doInBackground(Void... p) {
				m_Modo = modo;
				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				SQLiteDatabase d = null;
				try {
					db.open();
					d = db.Database();
					m_Inseridas.clear();
					d.beginTransaction();
					// Every line is recalculated and written in one transaction (saved ones
					// updated, new ones inserted), so a single failure rolls all of them back.
					for (DocLinha l : new ArrayList<DocLinha>(m_Linhas)) {
						l.ActValoresLinha();
						gravaLinhaComp(db, modo, l);
					}
					d.setTransactionSuccessful();
					return "";
				} catch (Exception e) {
					e.printStackTrace();
					// On rollback the lines inserted here go back to NumRegisto 0, so a retry
					// inserts them again.
					desfazInseridas();
					return LastErrorMsg = msgErro(e);
				} finally {
					// d is null when the connection could not be obtained, and there is then no
					// transaction to end.
					if (d != null) d.endTransaction();
					db.close();
				}
			}

			@Override
			protected void onPostExecute(String msg) {
				// Recalculates even after a failure, because values were worked out again on the
				// lines in memory.
				CalcValoresDoc();
				if (onGravaLinhasAsync != null) onGravaLinhasAsync.onGravaLinhasAsync(true, msg);
			}
		}.execute();
	}

	public void Delete(Context ctx, long numRegisto, String modo) {
		// The asynchronous form, which updates m_Linhas and calls onDelete.
		Delete(ctx, numRegisto, modo, true);
	}

	/**
	 * Deletes one line (with its kit components) or, with numRegisto 0, every open line of the
	 * document. Asynchronous: then drops them from memory and calls onDelete. Synchronous: the
	 * lines in memory are left as they are (the caller reloads) and no listener is called.
	 */
	public void Delete(final Context ctx, final long numRegisto, final String modo, boolean assincrono) {
		// Same deletion on the calling thread; m_Linhas is left alone and no listener is called.
		if (!assincrono) {
			eliminaLinhas(ctx, numRegisto, modo);
			return;
		}
		new AsyncTask<Void, Void, ArrayList<Long>>() {
			@Override
			protected ArrayList<Long> doInBackground(Void... p) {
				return eliminaLinhas(ctx, numRegisto, modo);
			}

			@Override
			protected void onPostExecute(ArrayList<Long> ids) {
				if (ids != null) {
					// Walks backwards so each removal does not shift the lines still to be
					// visited. With numRegisto 0, unsaved lines (NumRegisto 0) are dropped as
					// well.
					for (int i = m_Linhas.size() - 1; i >= 0; i--) {
						long n = m_Linhas.get(i).getNumRegisto();
						if (ids.contains(n) || (numRegisto == 0 && n == 0)) m_Linhas.remove(i);
					}
				}
				CalcValoresDoc();
				// success is false when eliminaLinhas returned null, and m_Linhas is then
				// untouched.
				if (onDelete != null) onDelete.onDelete(true, ids != null, numRegisto);
			}
		}.execute();
	}

	/** Returns the NumRegisto deleted, or null with LastErrorMsg. */
	private ArrayList<Long> eliminaLinhas(Context ctx, long numRegisto, String modo) {
		m_Modo = modo;
		LastErrorMsg = "";
		boolean f = !modo.equals("E");
		String t = tabela(modo);
		ArrayList<Long> ids = new ArrayList<Long>();
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		SQLiteDatabase d = null;
		try {
			db.open();
			d = db.Database();
			d.beginTransaction();
			Cursor c;
			// 0 selects every open line of the document with the same where clause the loader
			// uses.
			if (numRegisto == 0) {
				c = d.rawQuery("Select NumRegisto from " + t + whereAberto(modo), argsAberto(modo));
			} else {
				// A single line: its own NumRegisto first, then in invoice mode the unclosed lines
				// whose IdentificaRelacionado is its Identifica, i.e. its kit components.
				ids.add(numRegisto);
				// The order query compares 0 with the text of a non-zero numRegisto and always
				// returns no rows, since orders have no components to add.
				c = d.rawQuery(f ? "Select NumRegisto from MovProduto Where IfNull(IdentificaRelacionado,'')<>'' and Fechado='N' and IdentificaRelacionado="
						+ "(Select Identifica from MovProduto Where NumRegisto=?)" : "Select NumRegisto from MovEncLin Where 0=?", new String[] { String.valueOf(numRegisto) });
			}
			while (c.moveToNext()) ids.add(c.getLong(0));
			c.close();
			// For each row: read Identifica, reverse the stock while the row still exists, delete
			// its taxes and SAF-T data, then the row itself. stockLinha must run before the row is
			// deleted.
			for (long id : ids) {
				String[] arg = new String[] { String.valueOf(id) };
				c = d.rawQuery("Select Identifica from " + t + " Where NumRegisto=?", arg);
				String ident = c.moveToFirst() ? cs(c, "Identifica") : "";
				c.close();
				if (f) stockLinha(db, id, -1);
				if (ident.trim().length() > 0) {
					d.delete("ImpostosMovProduto", "Identifica=?", new String[] { ident });
					if (f) d.delete("MovProdutoOutrosDados", "IdentificaMP=?", new String[] { ident });
				}
				d.delete(t, "NumRegisto=?", arg);
			}
			d.setTransactionSuccessful();
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			LastErrorMsg = msgErro(e);
			// null means the transaction rolled back, so nothing was deleted and stock is
			// unchanged.
			return null;
		} finally {
			if (d != null) d.endTransaction();
			db.close();
		}
	}

	/**
	 * Moves the open lines to another client and movement type of the same module; each line is
	 * recalculated for the new client and saved again. Asynchronous, reported through
	 * onChangeClienteTipoMov.
	 */
	public void ChangeClienteTipo(final Context ctx, final CTabClientes cli, final CTabTipoMov tipo) {
		new AsyncTask<Void, Void, String>() {
			boolean cliOk, tipoOk;

			@Override
			protected String doInBackground(Void... p) {
				cliOk = cli != null && cli.Codigo.trim().length() > 0;
				// The new type must have a Codigo and the same module as the current one (any
				// module when the current one has none). Both checks run before anything changes.
				tipoOk = tipo != null && tipo.Codigo.trim().length() > 0 && (m_TipoMov.Modulo.length() == 0 || tipo.Modulo.equals(m_TipoMov.Modulo));
				if (!cliOk) return "Cliente inválido!";
				if (!tipoOk) return "O tipo de movimento " + (tipo == null ? "" : tipo.Codigo) + " não pode ser usado neste documento!";
				// The old values are kept so a failure can restore them on the document and its
				// lines.
				CTabClientes cliAnt = m_Cliente;
				CTabTipoMov tipoAnt = m_TipoMov;
				// The fields change before the writes, because gravaLinha keys each row with
				// m_Cliente and m_TipoMov.
				m_Cliente = cli;
				m_TipoMov = tipo;
				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				SQLiteDatabase d = null;
				try {
					db.open();
					d = db.Database();
					m_Inseridas.clear();
					d.beginTransaction();
					// Saved lines are updated in place with the new client and type, which moves
					// their open row to the new key. Stock is reversed with the row's old
					// AfectaStk and applied again with the new type's; unsaved lines are inserted.
					for (DocLinha l : new ArrayList<DocLinha>(m_Linhas)) {
						l.setCliente(cli);
						l.ActValoresLinha(false);
						gravaLinha(db, m_Modo, l);
					}
					d.setTransactionSuccessful();
					return "";
				} catch (Exception e) {
					e.printStackTrace();
					m_Cliente = cliAnt;
					m_TipoMov = tipoAnt;
					// The database has already rolled back, so only memory needs the old client
					// and its values again.
					for (DocLinha l : m_Linhas) {
						l.setCliente(cliAnt);
						l.ActValoresLinha(false);
					}
					desfazInseridas();
					// tipoOk false tells the listener the change did not happen, even though both
					// arguments were valid.
					tipoOk = false;
					return LastErrorMsg = msgErro(e);
				} finally {
					if (d != null) d.endTransaction();
					db.close();
				}
			}

			@Override
			protected void onPostExecute(String msg) {
				CalcValoresDoc();
				if (onChangeClienteTipoMov != null) onChangeClienteTipoMov.onChangeClienteTipoMov(cliOk, tipoOk, msg);
			}
		}.execute();
	}

	/**
	 * Withholding (IRS) is applied only from the minimum of ParamGeral_LimRetFonte for the
	 * client's TipoRetencao and the document date: below it the lines lose their IRS, otherwise it
	 * is worked out from each line's rate. Asynchronous.
	 */
	public void CheckLimiteRetencao(final Context ctx) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... p) {
				ArrayList<DocLinha> linhas = new ArrayList<DocLinha>();
				double incid = 0;
				// Only lines with an IRS rate count, and their incidence is the net value before
				// the general discount.
				for (DocLinha l : linhasFecho()) {
					if (l.getIRSTaxa() == 0) continue;
					linhas.add(l);
					incid += l.getValorIliq() - l.getDescTotal();
				}
				// With no such line there is nothing to check; onPostExecute still recalculates
				// and calls the listener.
				if (linhas.size() == 0) return null;
				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				try {
					db.open();
					boolean aplica = true;
					// Finds the limit in force on the document date: the latest DataIni not after
					// it, with no DataFim or one not before it. Without such a row IRS is applied.
					Cursor c = db.Database().rawQuery("Select ValMinimo from ParamGeral_LimRetFonte Where TipoRetencao=? and IfNull(DataIni,'')<=? "
							+ "and (IfNull(DataFim,'')='' or DataFim>=?) Order by DataIni Desc Limit 1", new String[] { m_Cliente.TipoRetencao, m_Data, m_Data });
					// Example: incidence 900 against ValMinimo 1000 means no IRS, and each line's
					// IRS becomes 0. With 1200 it is applied: a 600 line at 25% gets 150.
					if (c.moveToFirst()) aplica = incid >= cd(c, "ValMinimo");
					c.close();
					for (DocLinha l : linhas) {
						double inc = aplica ? l.getValorIliq() - l.getDescTotal() : 0;
						l.setIRSIncid(inc);
						l.setIRSVal(aplica ? FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, inc * l.getIRSTaxa() / 100, 6) : 0);
						// Each row is updated by NumRegisto outside any transaction; a line not
						// yet saved (0) matches no row.
						db.Database().execSQL("Update " + tabela(m_Modo) + " Set IncidIRS=?, ValorIRS=? Where NumRegisto=?", new Object[] { l.getIRSIncid(), l.getIRSVal(), l.getNumRegisto() });
					}
				} catch (Exception e) {
					// Errors are only logged; lines changed before the error keep their new IRS in
					// memory and in the database.
					e.printStackTrace();
				} finally {
					db.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void r) {
				CalcValoresDoc();
				if (onCheckLimiteRetencao != null) onCheckLimiteRetencao.CheckLimiteRetencaoFinishedListener();
			}
		}.execute();
	}

	/**
	 * Proposes the transport data: loading at the seller's warehouse, unloading at the client's
	 * delivery (or main) address, starting at the document date and the current time.
	 */
	public void PreparaDadosTransporte(Context ctx) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... p) {
				try {
					// The seller's configured warehouse supplies the loading place.
					CTabArmazens a = MainMod.config_Armazem;
					CTabClientes c = m_Cliente;
					CDadosTransporte dt = new CDadosTransporte();
					dt.CliFor = "C";
					dt.Carga_ArmazemDescricao = a.Carga_ArmazemDescricao.trim().length() > 0 ? a.Carga_ArmazemDescricao : a.Descricao;
					dt.Carga_Localizacao = a.Carga_Localizacao;
					dt.Carga_CodPostal = a.Carga_CodPostal;
					dt.Carga_Rua = a.Carga_Rua;
					dt.Carga_Policia = a.Carga_Policia;
					dt.Carga_Morada = a.Carga_Morada;
					dt.Carga_Localidade = a.Carga_Localidade;
					dt.Carga_Distrito = a.Carga_Distrito;
					dt.Carga_Pais = a.Carga_Pais;
					dt.Carga_EntregaID = a.Carga_EntregaID;
					// The delivery address is used when its Morada is filled. Each unloading field
					// then comes from it, except the country, which falls back to the main one
					// when blank.
					boolean exp = c.Expedicao_Morada.trim().length() > 0;
					dt.Descarga_CodPostal = exp ? c.Expedicao_CodPost : c.CodPost;
					dt.Descarga_Rua = exp ? c.Expedicao_Rua : c.Rua;
					dt.Descarga_Policia = exp ? c.Expedicao_Policia : c.Policia;
					dt.Descarga_Morada = exp ? c.Expedicao_Morada : c.Morada;
					dt.Descarga_Localidade = exp ? c.Expedicao_Local : c.Local;
					dt.Descarga_Distrito = exp ? c.Expedicao_Distrito : c.Distrito;
					dt.Descarga_Pais = exp && c.Expedicao_Pais.trim().length() > 0 ? c.Expedicao_Pais : c.Pais;
					// The start date is the document date, or today when the document has none.
					dt.Data_Inicio = m_Data.length() > 0 ? m_Data : Funcoes.string_getCurrentDateAMD();
					dt.Hora_Inicio = Funcoes.string_getCurrentTime("HH:mm");
					// Replaces any transport data set before; end, delivery and reception dates
					// stay "".
					m_DadosTransp = dt;
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (onPreparaDadosTransporte != null) onPreparaDadosTransporte.onPreparaDadosTransporte(ok);
			}
		}.execute();
	}

	//------------------------------------------------------------------ Encerramento

	/**
	 * Numbers and closes the document in one transaction: header (MovCliente or MovEnc) with
	 * hash, ATCUD and AT number, the selected lines, other taxes, transport data, cash movement,
	 * the FS receipt and the allocation of returned documents; atualizaRGPD also stores codRGPD on
	 * the client. Progress and result go to onDocClose.
	 */
	public void FechaDoc(Context ctx, boolean atualizaRGPD, int codRGPD) {
		new FechaDocTask(ctx, atualizaRGPD, codRGPD).execute();
	}

	private class FechaDocTask extends AsyncTask<Void, String, String> {
		private final Context ctx;
		private final boolean atualizaRGPD;
		private final int codRGPD;

		FechaDocTask(Context ctx, boolean atualizaRGPD, int codRGPD) {
			this.ctx = ctx;
			this.atualizaRGPD = atualizaRGPD;
			this.codRGPD = codRGPD;
		}

		/**
		 * Lets fecha report from the background thread; each message reaches onDocClose on the UI
		 * thread with finished false.
		 */
		void progresso(String msg) {
			publishProgress(msg);
		}

		@Override
		protected String doInBackground(Void... p) {
			return fecha(ctx, atualizaRGPD, codRGPD, this);
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			if (onDocClose != null) onDocClose.onDocClose(false, false, "", msg[0]);
		}

		@Override
		protected void onPostExecute(String num) {
			// A null number means failure, with LastErrorMsg as the message; success carries an
			// empty message.
			if (onDocClose != null) onDocClose.onDocClose(true, num != null, num == null ? "" : num, num == null ? LastErrorMsg : "");
		}
	}

	private String fecha(Context ctx, boolean atualizaRGPD, int codRGPD, FechaDocTask tarefa) {
		// Results of a previous close are cleared first.
		LastErrorMsg = "";
		m_MsgAtrib = "";
		m_NumReciboFS = "";
		m_AnoReciboFS = "";
		boolean f = !m_Modo.equals("E");
		// Only the lines taken for closing are numbered; in invoice mode the others stay open.
		final ArrayList<DocLinha> linhas = linhasFecho();
		if (linhas.size() == 0) {
			LastErrorMsg = "Não existem linhas selecionadas para fechar o documento!";
			return null;
		}
		// yyyy-MM-dd needs 10 characters, and the year comes from the first four.
		if (m_Data.length() < 10) {
			LastErrorMsg = "O documento não tem data!";
			return null;
		}
		// Recalculated here so the header matches the lines exactly as they are now.
		calcula();
		if (m_ResIva.size() > 6) {
			LastErrorMsg = "O documento não pode ter mais de 6 taxas de IVA diferentes!";
			return null;
		}
		String ano = m_Data.substring(0, 4);
		String num = null;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		SQLiteDatabase d = null;
		try {
			db.open();
			d = db.Database();
			// Everything from the header to RGPD commits together or not at all.
			d.beginTransaction();
			tarefa.progresso("Gravando Documento!");
			CTabTipoMov tipo = m_TipoMov;
			// Loads the type's next number and last hash for the document date.
			if (!tipo.LoadDBForMov(db, tipo.Codigo, m_Data)) throw new Exception("Não foi possível obter o número do documento do tipo " + tipo.Codigo + "!");
			num = tipo.Mov_ProxNumero;
			String tabCab = f ? "MovCliente" : "MovEnc";
			// A number already used for this type and year stops the close before anything is
			// written.
			if (existeDoc(d, tabCab, tipo.Codigo, num, ano)) throw new Exception("O número " + num + " já existe para o Tipo / Ano indicados!");
			GregorianCalendar cal = new GregorianCalendar();
			// The hash is chained to the type's last hash. cal is reused for every DataSys of this
			// close, so the hash, header, cash and receipt all record the same instant.
			String hash = FuncoesWEuroGest.GeraHash(ctx, tipo.TipoMovClassifica, tipo.Codigo, num, m_Data, cal, m_TotDoc, 0.0, tipo.Mov_UltHash);
			// Links the order header to its lines; invoice mode does not use it.
			String idEnc = UUID.randomUUID().toString();
			ContentValues cv = cabecalho(db, tipo, num, ano, cal, hash, m_TotDoc, f);
			if (f) {
				cv.put("Valor", m_TotIliq);
				cv.put("Desconto", m_TotDesc);
				cv.put("Iva", m_TotIva);
				// SaldoDoc starts at the full total only for types that afectaConta accepts; the
				// receipt and the allocations below then reduce it.
				cv.put("SaldoDoc", afectaConta(tipo.AfectaCli) ? m_TotDoc : 0);
				cv.put("DescFinPer", m_DescFinPer);
				cv.put("DescFinVal", m_DescFinVal);
				cv.put("DescontoFinanceiroPerc", m_Cliente.DescontoFinanceiroPerc);
				cv.put("DescontoFinanceiro", m_DescontoFinanceiro);
				cv.put("DescontoPP", m_DescontoPP);
				cv.put("Entregou", m_Entregou);
				cv.put("IncidIRS", m_IncidIRS);
				cv.put("ValorIRS", m_TotIRS);
				cv.put("TipoRetencao", m_Cliente.TipoRetencao);
				cv.put("MotivoRetencao", m_Cliente.MotivoRetencao);
				cv.put("Matricula", m_Matricula);
				cv.put("Expedicao", m_ModoExpedicao);
				cv.put("Carga", m_DadosTransp.Carga_Morada);
				cv.put("Descarga", m_DadosTransp.Descarga_Morada);
				// The billing address code wins, then the transport address code, then "000".
				cv.put("CodigoMorada", m_ClientesMorada_Fact != null && m_ClientesMorada_Fact.Codigo.trim().length() > 0 ? m_ClientesMorada_Fact.Codigo
						: m_CodigoMoradaTransporte.trim().length() > 0 ? m_CodigoMoradaTransporte : "000");
				cv.put("ObservaExt", m_ObservaExt);
				cv.put("Observa", m_Observa);
			} else {
				cv.put("IDEnc", idEnc);
				cv.put("Telefone", m_Cliente.Telefone);
				cv.put("Telemovel", m_Cliente.Telemovel);
				cv.put("DataPrevEntrega", m_Enc_DataEntrega);
				cv.put("HoraPrevEntrega", m_Enc_HoraEntrega);
				cv.put("Observa", m_Observa);
				cv.put("ObservaInt", m_Enc_ObservaInt);
				cv.put("Situacao", "N");
				cv.put("Tecnico", "");
				cv.put("Hash_Elsif", hash);
				cv.put("Valor", m_TotIliq);
				cv.put("Desconto", m_TotDesc);
				cv.put("Iva", m_TotIva);
			}
			// All six slots are always written, and unused ones get an empty DocIva. The column is
			// spelled Tabiva in MovCliente and TabIva in MovEnc.
			for (int i = 0; i < 6; i++) {
				DocIva r = i < m_ResIva.size() ? m_ResIva.get(i) : new DocIva();
				String n = String.valueOf(i + 1);
				cv.put("Valor" + n, r.Incidencia);
				cv.put("Desconto" + n, r.Desconto);
				cv.put("ValIva" + n, r.ValIva);
				cv.put("TaxIva" + n, r.Taxa);
				cv.put((f ? "Tabiva" : "TabIva") + n, r.Codigo);
				cv.put("TabIva" + n + "MotivoIse", r.MotivoIse);
			}
			d.insertOrThrow(tabCab, null, cv);

			tarefa.progresso("Gravando Linhas!");
			// Each closed line takes the number, year and date. Its general discount and IVA are
			// worked out by valGeral with the same percentage calcula used. Invoice lines are
			// marked closed; order lines get the header's IDEnc.
			for (DocLinha l : linhas) {
				double[] v = valGeral(l);
				ContentValues cl = new ContentValues();
				cl.put("Tipo", tipo.Codigo);
				cl.put("Numero", num);
				cl.put("Ano", ano);
				cl.put("Data", m_Data);
				cl.put("Terceiro", m_Cliente.Codigo);
				cl.put("DescontoPerGeral", m_DescFinPer);
				cl.put("ValDescontoGeral", v[0]);
				cl.put("ValorIva", v[1]);
				if (f) cl.put("Fechado", "S");
				else cl.put("IDEnc", idEnc);
				d.update(tabela(m_Modo), cl, "NumRegisto=?", new String[] { String.valueOf(l.getNumRegisto()) });
				String[] ident = new String[] { l.getIdentifica() };
				ContentValues ck = new ContentValues();
				ck.put("Tipo", tipo.Codigo);
				ck.put("Numero", num);
				ck.put("Ano", ano);
				// Terceiro is added only after the SAF-T update, so only the tax rows receive it.
				if (f) d.update("MovProdutoOutrosDados", ck, "IdentificaMP=?", ident);
				ck.put("Terceiro", m_Cliente.Codigo);
				d.update("ImpostosMovProduto", ck, "Identifica=?", ident);
			}
			gravaImpostosTerceiro(d, linhas, tipo.Codigo, num, ano);
			gravaDadosTransporte(d, tipo.Codigo, num, ano);
			// Cash rows are written only in invoice mode and when the type affects cash
			// (AfectaCaixa not "NA").
			if (f && !tipo.AfectaCaixa.equals("NA")) {
				tarefa.progresso("Gravando Reflexão em Caixa!");
				gravaCaixa(db, tipo, num, ano, cal, m_TotDoc);
			}
			if (f && m_MBWAY_transactionID.trim().length() > 0) {
				ContentValues cm = new ContentValues();
				cm.put("Tipo", tipo.Codigo);
				cm.put("Numero", num);
				cm.put("Ano", ano);
				// Ties the MB WAY transaction to the new number inside the same transaction.
				d.update("ECU4_EPagamentos_Transactions", cm, "TransactionID=?", new String[] { m_MBWAY_transactionID });
			}
			// The type's last number and hash advance inside the transaction, so a later failure
			// undoes them together with the document.
			if (!CTabTipoMov.ActualizaUltMov(db, tipo.Codigo, ano, hash, m_Data, num)) throw new Exception("Falha ao atualizar a numeração do tipo " + tipo.Codigo + "!");
			// The receipt has its own type, number and hash, and it settles the document written
			// just above.
			if (f && m_ProcessaFSRecibo && m_TipoReciboFS.trim().length() > 0) {
				tarefa.progresso("Gravando Recibo!");
				gravaReciboFS(ctx, db, tipo, num, ano, cal);
			}
			// Only D- types in invoice mode allocate their returns; the resulting text is kept for
			// getMsgAtrib.
			if (f && tipo.AfectaCli.equals("D-")) {
				tarefa.progresso("Gravando Atribuições!");
				m_MsgAtrib = atribuiDevolucoes(d, linhas, tipo, num, ano, cal);
			}
			// RGPD is written in the same transaction, and the client object changes right after
			// that statement.
			if (atualizaRGPD) {
				d.execSQL("Update Clientes Set RGPD=? Where Codigo=?", new Object[] { codRGPD, m_Cliente.Codigo });
				m_Cliente.RGPD = codRGPD;
			}
			d.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LastErrorMsg = msgErro(e);
			// Nothing was committed, so no receipt number or allocation text may remain.
			m_NumReciboFS = "";
			m_AnoReciboFS = "";
			m_MsgAtrib = "";
			return null;
		} finally {
			if (d != null) d.endTransaction();
			db.close();
		}
		// Runs only after the commit: the MB WAY payment is finalised on the server, and a failure
		// there is only logged, so the document stays closed.
		if (f && m_MBWAY_transactionID.trim().length() > 0) {
			try {
				// ctx must be an Activity here; a failed cast is caught and logged like any other
				// failure.
				new ServiceConnect((Activity) ctx, ctx, MainMod.WS_Service_ServerAddress).Final_Pagamento_MBWAY(m_TipoMov.Codigo, num, ano, m_MBWAY_transactionID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// QR codes are checked for the document and, when one was issued, for its receipt.
		FuncoesWEuroGest.QRCode_Check(ctx, m_TipoMov.Codigo, num, ano, false);
		if (m_NumReciboFS.length() > 0) FuncoesWEuroGest.QRCode_Check(ctx, m_TipoReciboFS, m_NumReciboFS, m_AnoReciboFS, false);
		// fecha runs in the background, so the closed lines leave m_Linhas on the UI thread.
		naUI(new Runnable() {
			public void run() { m_Linhas.removeAll(linhas); }
		});
		return num;
	}

	/**
	 * Counts rows with the same type, number and year.
	 */
	private static boolean existeDoc(SQLiteDatabase d, String tabela, String tipo, String num, String ano) {
		Cursor c = d.rawQuery("Select Count(*) as Conta from " + tabela + " Where Tipo=? and Numero=? and Ano=?", new String[] { tipo, num, ano });
		boolean r = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return r;
	}

	/** D+/D-/C+/C- documents stay open in the client's account; S+/S- (paid) and NA do not. */
	private static boolean afectaConta(String afecta) {
		// Example: "D+" and "C-" give true; "S+" and "NA" give false.
		return afecta.startsWith("D") || afecta.startsWith("C");
	}

	/** Fields shared by the document header and the FS receipt (MovCliente) or the order (MovEnc). */
	private ContentValues cabecalho(DB_Empresa db, CTabTipoMov tipo, String num, String ano, GregorianCalendar cal, String hash, double total, boolean movCliente) throws Exception {
		// MovCliente rows start from the column values of a new CMovCliente (numregisto left out);
		// MovEnc starts empty.
		ContentValues cv = movCliente ? Funcoes.CV_From_Class(new CMovCliente(), "numregisto;") : new ContentValues();
		String dataSys = Funcoes.string_getCalendarDate(cal, "yyyy-MM-dd HH:mm:ss");
		cv.put("Codigo", m_Cliente.Codigo);
		cv.put("Descricao", m_Cliente.Descricao);
		cv.put("Morada", m_Cliente.Morada);
		cv.put("Local", m_Cliente.Local);
		cv.put("CodPostal", m_Cliente.CodPost);
		cv.put("Deferencia", m_Cliente.Deferencia);
		cv.put("Contribuinte", m_Cliente.Contribuinte);
		cv.put("Pais", m_Cliente.Pais);
		cv.put("Data", m_Data);
		cv.put("Tipo", tipo.Codigo);
		cv.put("Numero", num);
		cv.put("Ano", ano);
		cv.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
		cv.put("NotaCertificacao", FuncoesWEuroGest.GeraNotaCert(tipo, hash, "", ""));
		cv.put("VersaoApp", MainMod.config_Actualiza.Versao);
		cv.put("NumDocAT", FuncoesWEuroGest.GetNumDocAT(tipo.TipoMovClassifica, tipo.Codigo, num, ano));
		cv.put("ATCUD", FuncoesWEuroGest.GetATCUD(db, tipo.Codigo, num, ano));
		// QRCode starts "", and QRCode_Check is called after the commit.
		cv.put("QRCode", "");
		cv.put("DataSys", dataSys);
		cv.put("Estado", "N");
		cv.put("Estado_DataSys", dataSys);
		cv.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		cv.put("Estado_Motivo", "");
		cv.put("TotalDoc", total);
		cv.put("RegistoServer", 0);
		// An order header ends here with Clifor "C"; the remaining columns are for MovCliente
		// only.
		if (!movCliente) {
			cv.put("Clifor", "C");
			return cv;
		}
		// The first payment form chosen, or the client's usual one.
		String pagaComo = m_PagaComo.size() > 0 ? m_PagaComo.get(0).getCodigo() : m_Cliente.PagaComo;
		cv.put("Armazem", MainMod.config_ExportVendedores.Armazem);
		cv.put("CondPag", (int) m_Cliente.CondPag);
		cv.put("DataVenc", Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", (int) m_Cliente.CondPag, m_Data)));
		cv.put("Afecta", tipo.AfectaCli);
		cv.put("Modulo", tipo.Modulo);
		cv.put("PagaComo", pagaComo);
		cv.put("Cambio", MainMod.config_ParamGeral.CambioDef);
		cv.put("ValCambio", 1.0d);
		cv.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		cv.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
		cv.put("Cobrador", m_Cliente.Cobrador);
		cv.put("Hash", hash);
		cv.put("HashControl", 1);
		cv.put("Hash_Elsif", "");
		cv.put("CAEEmpresa", m_CAE);
		cv.put("SujeitoPassivo", m_Cliente.SujeitoPassivo);
		cv.put("ReferenciaMB", FuncoesWEuroGest.GetReferenciaMultibanco(num, total, ano));
		// Receipt types (Recibo 1) are stored with the document's date and total as their print
		// date and total.
		cv.put("DataPrint", tipo.Recibo == 1 ? m_Data : "");
		cv.put("TotalDocPrint", tipo.Recibo == 1 ? total : 0d);
		cv.put("TipoMovClassifica", tipo.Recibo == 1 && m_Data.compareTo("2018-01-01") < 0 ? tipo.RecClassificaAnt2018 : tipo.TipoMovClassifica);
		cv.put("SAFT_MovementComments", "");
		return cv;
	}

	/** One ImpostosMovTerceiro row with the document's other taxes, split by IVA slot. */
	private void gravaImpostosTerceiro(SQLiteDatabase d, ArrayList<DocLinha> linhas, String tipo, String num, String ano) {
		// Sums the other taxes of every closing line into one row. Taxes with an IVA code also add
		// their incidence and IVA to the slot that code holds in m_ResIva.
		double total = 0;
		double[] incid = new double[6], val = new double[6];
		boolean tem = false;
		for (DocLinha l : linhas) {
			for (DocLinhaImposto imp : l.getImpostos()) {
				tem = true;
				total += imp.Imposto;
				// Example: a tax of 2.00 whose IVA code is in slot 2, with IvaVal 0.46, adds 2.00
				// and 0.46 to the second slot.
				for (int i = 0; i < m_ResIva.size() && i < 6; i++) {
					if (imp.IvaTab.trim().length() > 0 && m_ResIva.get(i).Codigo.equals(imp.IvaTab)) {
						incid[i] += imp.Imposto;
						val[i] += imp.IvaVal;
					}
				}
			}
		}
		// No row is written when no closing line has any tax.
		if (!tem) return;
		ContentValues cv = new ContentValues();
		cv.put("Tipo", tipo);
		cv.put("Numero", num);
		cv.put("Ano", ano);
		cv.put("Terceiro", m_Cliente.Codigo);
		cv.put("CliFor", "C");
		cv.put("Imposto", FuncoesWEuroGest.ArredondaValores_Cli(m_Cliente, total, 7));
		for (int i = 0; i < 6; i++) {
			String n = String.valueOf(i + 1);
			boolean usa = i < m_ResIva.size();
			cv.put("IncidIVA" + n, incid[i]);
			cv.put("ValIVA" + n, val[i]);
			cv.put("TaxaIVA" + n, usa ? m_ResIva.get(i).Taxa : 0);
			cv.put("TabIVA" + n, usa ? m_ResIva.get(i).Codigo : "");
		}
		cv.put("Estado", "N");
		cv.put("RegistoServer", 0);
		d.insertOrThrow("ImpostosMovTerceiro", null, cv);
	}

	/**
	 * Written for every closed document; when PreparaDadosTransporte never ran, every field is "".
	 */
	private void gravaDadosTransporte(SQLiteDatabase d, String tipo, String num, String ano) {
		CDadosTransporte t = m_DadosTransp;
		ContentValues cv = new ContentValues();
		cv.put("Tipo", tipo);
		cv.put("Numero", num);
		cv.put("Ano", ano);
		cv.put("Terceiro", m_Cliente.Codigo);
		cv.put("CliFor", "C");
		cv.put("Data_Inicio", t.Data_Inicio);
		cv.put("Hora_Inicio", t.Hora_Inicio);
		cv.put("Data_Fim", t.Data_Fim);
		cv.put("Hora_Fim", t.Hora_Fim);
		cv.put("Data_Recepcao", t.Data_Recepcao);
		cv.put("Data_Entrega", t.Data_Entrega);
		cv.put("Carga_EntregaID", t.Carga_EntregaID);
		cv.put("Carga_ArmazemDescricao", t.Carga_ArmazemDescricao);
		cv.put("Carga_Localizacao", t.Carga_Localizacao);
		cv.put("Carga_CodPostal", t.Carga_CodPostal);
		cv.put("Carga_Rua", t.Carga_Rua);
		cv.put("Carga_Policia", Funcoes.Mid(t.Carga_Policia, 0, 10));
		cv.put("Carga_Morada", t.Carga_Morada);
		cv.put("Carga_Localidade", t.Carga_Localidade);
		cv.put("Carga_Distrito", t.Carga_Distrito);
		cv.put("Carga_Pais", t.Carga_Pais);
		cv.put("Descarga_EntregaID", t.Descarga_EntregaID);
		cv.put("Descarga_ArmazemDescricao", t.Descarga_ArmazemDescricao);
		cv.put("Descarga_Localizacao", t.Descarga_Localizacao);
		cv.put("Descarga_CodPostal", t.Descarga_CodPostal);
		cv.put("Descarga_Rua", t.Descarga_Rua);
		cv.put("Descarga_Policia", Funcoes.Mid(t.Descarga_Policia, 0, 10));
		cv.put("Descarga_Morada", t.Descarga_Morada);
		cv.put("Descarga_Localidade", t.Descarga_Localidade);
		cv.put("Descarga_Distrito", t.Descarga_Distrito);
		cv.put("Descarga_Pais", t.Descarga_Pais);
		cv.put("SAFT_Afecta", "C");
		cv.put("RegistoServer", 0);
		d.insertOrThrow("DadosTransporte", null, cv);
	}

	/** One cash row per payment form chosen, or one for the client's usual form. */
	private void gravaCaixa(DB_Empresa db, CTabTipoMov tipo, String num, String ano, GregorianCalendar cal, double total) throws Exception {
		// No payment form chosen means one row for the client's usual form and the whole total.
		if (m_PagaComo.size() == 0) {
			SaveMovCaixaDirecto(db, tipo, cal, num, ano, m_Data, m_Cliente.Descricao, m_Cliente.PagaComo, total, "");
			return;
		}
		for (CTabFormasPagSelRec p : m_PagaComo)
			SaveMovCaixaDirecto(db, tipo, cal, num, ano, m_Data, m_Cliente.Descricao, p.getCodigo(), p.getValor(), "");
	}

	/**
	 * Writes one MovCaixa row (in the caller's transaction, if any). Also used on its own, e.g.
	 * for the deposit refunds of Dlg_Volta.
	 */
	public void SaveMovCaixaDirecto(DB_Empresa db, CTabTipoMov tipo, GregorianCalendar dataSys, String numero, String ano, String data,
			String nomeEntidade, String pagaComo, double valor, String observa) throws Exception {
		String sys = Funcoes.string_getCalendarDate(dataSys, "yyyy-MM-dd HH:mm:ss");
		// Starts from the column values of a new CMovCaixa with nothing left out, then sets the
		// movement's own values.
		ContentValues cv = Funcoes.CV_From_Class(new CMovCaixa(), "");
		cv.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
		cv.put("Data", data);
		cv.put("Tipo", tipo.Codigo);
		cv.put("Numero", numero);
		cv.put("Ano", ano);
		cv.put("PagaComo", pagaComo);
		cv.put("Cambio", MainMod.config_ParamGeral.CambioDef);
		cv.put("Armazem", MainMod.config_ExportVendedores.Armazem);
		cv.put("Afecta", tipo.AfectaCaixa);
		cv.put("ValorTotal", valor);
		cv.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		cv.put("DataSys", sys);
		cv.put("ValCambio", 1.0d);
		cv.put("NomeEntidade", nomeEntidade);
		cv.put("Observa", observa);
		cv.put("Hora", Funcoes.string_getCalendarDate(dataSys, "HH:mm"));
		cv.put("Estado", "N");
		cv.put("Estado_DataSys", sys);
		cv.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		cv.put("Estado_Motivo", "");
		cv.put("Integrou", "N");
		cv.put("IdentificaMovBanco", "");
		cv.put("RegistoServer", 0);
		// insertOrThrow, so a failure aborts the surrounding close.
		db.Database().insertOrThrow("MovCaixa", null, cv);
	}

	/** Receipt of type m_TipoReciboFS settling the whole document just closed (FS turned into invoice). */
	private void gravaReciboFS(Context ctx, DB_Empresa db, CTabTipoMov tipoDoc, String numDoc, String ano, GregorianCalendar cal) throws Exception {
		SQLiteDatabase d = db.Database();
		CTabTipoMov rec = new CTabTipoMov();
		// The receipt type is loaded for the document date; a failed load or an empty code stops
		// the close.
		if (!rec.LoadDBForMov(db, m_TipoReciboFS, m_Data) || rec.Codigo.length() == 0) throw new Exception("Tipo de movimento do recibo " + m_TipoReciboFS + " não encontrado!");
		String num = rec.Mov_ProxNumero;
		if (existeDoc(d, "MovCliente", rec.Codigo, num, ano)) throw new Exception("O número " + num + " do recibo já existe para o Tipo / Ano indicados!");
		// The receipt covers the whole document total, in its header and in its single LinRec
		// line.
		double total = m_TotDoc;
		String hash = FuncoesWEuroGest.GeraHash(ctx, rec.TipoMovClassifica, rec.Codigo, num, m_Data, cal, total, 0.0, rec.Mov_UltHash);
		ContentValues cv = cabecalho(db, rec, num, ano, cal, hash, total, true);
		cv.put("Valor", total);
		cv.put("Desconto", 0d);
		// The receipt itself leaves no outstanding balance.
		cv.put("SaldoDoc", 0d);
		// The receipt records the AT number of the document it settles.
		cv.put("Atribuicoes", FuncoesWEuroGest.GetNumDocAT(tipoDoc.TipoMovClassifica, tipoDoc.Codigo, numDoc, ano));
		d.insertOrThrow("MovCliente", null, cv);

		String sys = Funcoes.string_getCalendarDate(cal, "yyyy-MM-dd HH:mm:ss");
		ContentValues lr = new ContentValues();
		lr.put("TipoRec", rec.Codigo);
		lr.put("NumRec", num);
		lr.put("AnoRec", ano);
		lr.put("DataRec", m_Data);
		lr.put("Tipo", tipoDoc.Codigo);
		lr.put("Num", numDoc);
		lr.put("Ano", ano);
		lr.put("Data", m_Data);
		lr.put("DataVenc", m_Data);
		lr.put("Afecta", tipoDoc.AfectaCli);
		lr.put("Valor", total);
		lr.put("CliFor", "C");
		lr.put("Terceiro", m_Cliente.Codigo);
		lr.put("Processado", "S");
		lr.put("Cambio", MainMod.config_ParamGeral.CambioDef);
		lr.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
		// Taken from the header just built, so the line matches the receipt's payment form.
		lr.put("PagaComo", cv.getAsString("PagaComo"));
		lr.put("DataFor", "");
		lr.put("NumeroFor", "");
		lr.put("Armazem", MainMod.config_ExportVendedores.Armazem);
		lr.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		lr.put("ObsExtrato", "");
		lr.put("ObsGerais", "");
		lr.put("DataSys", sys);
		lr.put("Deferencia", m_Cliente.Deferencia);
		lr.put("NomeTerceiro", m_Cliente.Descricao);
		lr.put("Morada", m_Cliente.Morada);
		lr.put("Local", m_Cliente.Local);
		lr.put("CodPostal", m_Cliente.CodPost);
		lr.put("CodigoMorada", "000");
		lr.put("Cobrador", m_Cliente.Cobrador);
		lr.put("DescontoPP", 0d);
		d.insertOrThrow("LinRec", null, lr);

		// The allocation links the receipt to the document, and the document's SaldoDoc then drops
		// by the total, rounded to 4 decimals.
		insereAtribui(d, rec.Codigo, ano, num, tipoDoc.Codigo, ano, numDoc, m_Data, total, sys);
		d.execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?", new Object[] { total, tipoDoc.Codigo, numDoc, ano });
		// The receipt's cash row follows its own type's AfectaCaixa.
		if (!rec.AfectaCaixa.equals("NA")) gravaCaixa(db, rec, num, ano, cal, total);
		if (!CTabTipoMov.ActualizaUltMov(db, rec.Codigo, ano, hash, m_Data, num)) throw new Exception("Falha ao atualizar a numeração do tipo " + rec.Codigo + "!");
		// Set only at the very end, after every write of the receipt succeeded.
		m_NumReciboFS = num;
		m_AnoReciboFS = ano;
	}

	/**
	 * Tipo0/Ano0/Num0 is the settling document and Tipo1/Ano1/Num1 the settled one; Data0 is
	 * always the document date.
	 */
	private void insereAtribui(SQLiteDatabase d, String tipo0, String ano0, String num0, String tipo1, String ano1, String num1, String data1, double valor, String sys) {
		ContentValues a = new ContentValues();
		a.put("Tipo0", tipo0);
		a.put("Ano0", ano0);
		a.put("Num0", num0);
		a.put("Data0", m_Data);
		a.put("Tipo1", tipo1);
		a.put("Ano1", ano1);
		a.put("Num1", num1);
		a.put("Data1", data1);
		a.put("Avalor", valor);
		a.put("CliFor", "C");
		a.put("Terceiro", m_Cliente.Codigo);
		a.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		a.put("DataSys", sys);
		a.put("DocManual", 0);
		a.put("Identifica", "");
		a.put("Estado", "N");
		a.put("RegistoServer", 0);
		d.insertOrThrow("Atribui", null, a);
	}

	/**
	 * A credit document (D-) is allocated to the open debit documents its lines return (key
	 * ChaveDevolucao: year, 8-digit number, type). Returns the text shown to the user.
	 */
	private String atribuiDevolucoes(SQLiteDatabase d, ArrayList<DocLinha> linhas, CTabTipoMov tipo, String num, String ano, GregorianCalendar cal) {
		LinkedHashMap<String, Double> chaves = new LinkedHashMap<String, Double>();
		for (DocLinha l : linhas) {
			String k = l.getChaveDevolucao().trim();
			// Keys of 12 characters or fewer carry no type and are skipped.
			if (k.length() <= 12) continue;
			double[] v = valGeral(l);
			// Line total after all discounts, with IVA, less IRS, plus other taxes and their IVA.
			// Lines with the same key add up.
			double tot = l.getValorIliq() - l.getDescTotal() - v[0] + v[1] - l.getIRSVal();
			for (DocLinhaImposto imp : l.getImpostos()) tot += imp.Imposto + imp.IvaVal;
			chaves.put(k, (chaves.containsKey(k) ? chaves.get(k) : 0) + tot);
		}
		StringBuilder msg = new StringBuilder(), atrib = new StringBuilder();
		double resta = m_TotDoc;
		String sys = Funcoes.string_getCalendarDate(cal, "yyyy-MM-dd HH:mm:ss");
		for (String k : chaves.keySet()) {
			// Characters 0–3 are the year, 4–11 the eight-digit number and the rest the type.
			String ano1 = k.substring(0, 4), num1 = k.substring(4, 12), tipo1 = k.substring(12);
			// Only a non-annulled D+ document of the same client can be credited.
			Cursor c = d.rawQuery("Select SaldoDoc, Data, IfNull(NumDocAT,'') as NumDocAT from MovCliente Where Tipo=? and Numero=? and Ano=? and Codigo=? "
					+ "and IfNull(Estado,'N')<>'A' and Afecta='D+'", new String[] { tipo1, num1, ano1, m_Cliente.Codigo });
			if (c.moveToFirst()) {
				// Allocates the smallest of the returned value, the debit's balance and what is
				// left of this credit, rounded to 4 places. Example: returned 50, balance 30, left
				// 100 gives 30, leaving 70.
				double v = Funcoes.double_Arredonda(Math.min(Math.min(chaves.get(k), cd(c, "SaldoDoc")), resta), 4);
				if (v > 0) {
					insereAtribui(d, tipo.Codigo, ano, num, tipo1, ano1, num1, cs(c, "Data"), v, sys);
					// Both balances drop by the same amount: the debit document's and this
					// credit's.
					d.execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-?,4) Where Tipo=? and Numero=? and Ano=?", new Object[] { v, tipo1, num1, ano1 });
					d.execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-?,4) Where Tipo=? and Numero=? and Ano=?", new Object[] { v, tipo.Codigo, num, ano });
					resta -= v;
					if (atrib.length() > 0) atrib.append(";");
					atrib.append(cs(c, "NumDocAT"));
					msg.append("Atribuído ").append(Funcoes.string_FDNum(v, MainMod.config_ParamGeral.CasaDec)).append(" ao documento ")
							.append(tipo1).append(" ").append(ano1).append("/").append(num1).append("\n");
				}
			}
			c.close();
		}
		// Atribuicoes lists the AT numbers of the credited documents separated by ";".
		if (atrib.length() > 0)
			d.execSQL("Update MovCliente Set Atribuicoes=? Where Tipo=? and Numero=? and Ano=?", new Object[] { atrib.toString(), tipo.Codigo, num, ano });
		return msg.toString().trim();
	}

	//------------------------------------------------------------------ Auxiliares

	private static void naUI(Runnable r) {
		// Runs at once on the main thread, otherwise posts to it, so work handed here from a
		// background task runs on the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	/** Lines inserted in a transaction that rolled back have no row: they are new again. */
	private void desfazInseridas() {
		for (DocLinha l : m_Inseridas) l.setNumRegisto(0);
		m_Inseridas.clear();
	}

	/**
	 * Exceptions without a message fall back to toString, so LastErrorMsg is never null.
	 */
	private static String msgErro(Exception e) {
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	/**
	 * A missing column or NULL gives "", so callers can trim the result without checks.
	 */
	private static String cs(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}

	/**
	 * A missing column gives 0.
	 */
	private static double cd(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 ? 0 : c.getDouble(i);
	}

	private static int ci(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 ? 0 : c.getInt(i);
	}
}
