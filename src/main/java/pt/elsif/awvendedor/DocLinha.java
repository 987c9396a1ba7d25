/*
 * Holds one line of a sales document and computes its totals. The line carries a product and a
 * client, a quantity, a price, three cascading percentage discounts, VAT, IRS withholding and a
 * list of extra taxes. LoadValoresProduto fills prices, discounts, VAT and promotions from product
 * and client data. CarregaLinha reloads a stored line on a background task. ActValoresLinha turns
 * those inputs into the derived amounts and then notifies the onLinhaUpdate listener. Setters that
 * take an ActualizaValores flag can trigger that recalculation, while the plain and suffixed
 * setters only store a value, which lets a stored line be restored without its saved totals being
 * overwritten.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;

public class DocLinha implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as this
	 * value is not changed.
	 */
	private static final long serialVersionUID = -2659562041886339943L;

	/**
	 * Called at the end of every ActValoresLinha run, including the early returns when the client
	 * or product is missing, so a listener also sees lines whose totals were reset to zero.
	 */
	private onLinhaUpdateListener onLinhaUpdate = null;
	/**
	 * Called twice for each CarregaLinha: once before loading with Terminou false, and once
	 * afterwards with Terminou true and the load result.
	 */
	private onLoadLinhaListener onLoadLinha = null;

	/**
	 * Zero marks a line that has no stored row. setSelecFecha(Context, int) writes to the database
	 * only when this is positive, and getClone resets it to zero.
	 */
	private int NumRegisto = 0;
	private String Identifica = "";
	private CTabProdutos Produto = null;
	private CTabClientes Cliente = null;

	/**
	 * Net unit price before VAT. When IvaInc is 1, ActValoresLinha derives it from PrecoAplicado
	 * by removing VAT; otherwise the two prices are equal.
	 */
	private double QuantNormal = 0;
	private double Preco = 0;
	/**
	 * Unit price as applied to the client. It includes VAT when IvaInc is 1, and it is the input
	 * ActValoresLinha starts from.
	 */
	private double PrecoAplicado = 0;
	private String IvaTab = "";
	private double IvaTaxa = 0;
	private double IvaTaxaInerente = 0;
	/**
	 * 1 means PrecoAplicado already includes VAT at IvaTaxa; 0 means it does not. This value
	 * selects the price branch in both setPreco and ActValoresLinha.
	 */
	private int IvaInc = 0;
	private double IvaVal = 0;
	/**
	 * Percentages applied in cascade: each one applies to the amount left after the previous
	 * discounts. DescVal1 to DescVal3 hold the resulting amounts.
	 */
	private double DescPer1 = 0;
	private double DescPer2 = 0;
	private double DescPer3 = 0;
	private double DescVal1 = 0;
	private double DescVal2 = 0;
	private double DescVal3 = 0;
	/**
	 * ActValoresLinha resets both general-discount fields to zero on every run. They keep values
	 * only when they are loaded from a stored line and no recalculation follows.
	 */
	private double DescPerGeral = 0;
	private double DescValGeral = 0;
	private double DescTotal = 0;
	private double ValorIliq = 0;
	private String PVPAplicado = "";
	private String Unidade = "";
	private String Vendedor = "";
	private String ProdDiversos = "";
	private String Localizacao = "";
	private String Armazem = "";
	private String Lote = "";
	private String DataFabrico = "";
	private String DataValidade = "";

	private String Estacao = "";
	private String Sexo = "";
	private String Referencia = "";
	private String Modelo = "";
	private String Cor = "";
	private String Tamanho = "";
	private String Comprimento = "";
	private String Fornece = "";
	private double QuantidadeCub = 0;
	private double Cubicagem1 = 0;
	private double Cubicagem2 = 0;
	private double Cubicagem3 = 0;
	private double Paletes = 0;
	private double Pecas = 0;
	private double Conversao = 0;

	private String Promocao = "";
	private String PromocaoDatas = "";
	/**
	 * Start as true and are set to false by LoadValoresProduto when a promotion fixes the price or
	 * the discounts. Callers are expected to read them before letting the user edit those values.
	 */
	public boolean Promocao_PodeAlterarPreco = true;
	public boolean Promocao_PodeAlterarDescontos = true;

	private double IRSIncid = 0;
	private double IRSVal = 0;
	private double IRSTaxa = 0;

	private String FitoFarmaceutico_Aplicador = "";
	/**
	 * Defaults to 1. Lines reloaded from MovEncLin set it to 0, and lines reloaded from MovProduto
	 * take the stored value.
	 */
	private int SelecFecha = 1;
	private String DataDisposicao = "";
	private String OutUniCod = "";
	private double OutUniQuant = 0;

	private String CodigoBarras = "";
	private String ChaveDevolucao = "";
	private String TipoGuia = "";
	private String NumGuia = "";
	private String DataGuia = "";
	private boolean UpdEnabled = true;
	private String Tag = "";
	/**
	 * getClone gives the copy a new, empty CComposicao rather than this list.
	 */
	private CComposicao ListaProComp = new CComposicao();
	private String IdentificaProPrinc = "";
	private double tempExistencia = 0;
	private int Bonus = 0;
	private int PrecoFixo = 0;
	private String PVP = "";

	private String SAFT_SerialNumber = "";
	private String SAFT_Reason = "";

	public CortesCodigoProduto.CortesCodigoProdutoRet Cortes = null;
	private String NumObra = "";

	private String ObsLinha = "";
	/**
	 * Self-reference that the inner LoadLinha task uses to reach the listeners and ActValoresLinha
	 * of the line that started it.
	 */
	DocLinha thisInstance = this;

	/**
	 * Extra taxes for this line. Entries with a non-blank IvaTab count as subject to VAT in the
	 * getTotalImpostos methods, and entries with a blank IvaTab count as not subject to it.
	 */
	private ArrayList<DocLinhaImposto> Impostos = new ArrayList<>();

	public DocLinha() { }

	/**
	 * Builds a new, unsaved copy of this line: Identifica is empty and NumRegisto is 0, so the
	 * copy is not tied to the stored row. Produto and Cliente are shared references, each tax
	 * entry is copied into a new DocLinhaImposto, ListaProComp starts empty and no listeners are
	 * attached. If the SAF-T serial number is blank, Produto must be non-null, because its
	 * serial-number mode is read.
	 */
	public DocLinha getClone()
	{
		DocLinha docl = new DocLinha();
		docl.Armazem = this.Armazem;
		docl.Bonus = this.Bonus;
		docl.ChaveDevolucao = this.ChaveDevolucao;
		docl.Cliente = this.Cliente;
		docl.CodigoBarras = this.CodigoBarras;
		docl.Comprimento = this.Comprimento;
		docl.Conversao = this.Conversao;
		docl.Cor = this.Cor;
		docl.Cubicagem1 = this.Cubicagem1;
		docl.Cubicagem2 = this.Cubicagem2;
		docl.Cubicagem3 = this.Cubicagem3;
		docl.DataDisposicao = this.DataDisposicao;
		docl.DataFabrico = this.DataFabrico;
		docl.DataGuia = this.DataGuia;
		docl.DataValidade = this.DataValidade;
		docl.DescPer1 = this.DescPer1;
		docl.DescPer2 = this.DescPer2;
		docl.DescPer3 = this.DescPer3;
		docl.DescPerGeral = this.DescPerGeral;
		docl.DescTotal = this.DescTotal;
		docl.DescVal1 = this.DescVal1;
		docl.DescVal2 = this.DescVal2;
		docl.DescVal3 = this.DescVal3;
		docl.DescValGeral = this.DescValGeral;
		docl.Estacao = this.Estacao;
		docl.FitoFarmaceutico_Aplicador = this.FitoFarmaceutico_Aplicador;
		docl.Fornece = this.Fornece;
		docl.Identifica = "";
		docl.IdentificaProPrinc = this.IdentificaProPrinc;

		docl.Impostos = new ArrayList<DocLinhaImposto>();

		// Copies each tax entry field by field, so recalculating the clone's taxes does not change
		// the entries of the original line.
		for (DocLinhaImposto imp : this.Impostos)
		{
			DocLinhaImposto i2 = new DocLinhaImposto();
			i2.cfg_ActUPC = imp.cfg_ActUPC;
			i2.cfg_CalculaPrecoZero = imp.cfg_CalculaPrecoZero;
			i2.cfg_ConvertePV1 = imp.cfg_ConvertePV1;
			i2.cfg_ConvertePV2 = imp.cfg_ConvertePV2;
			i2.cfg_ConvertePV3 = imp.cfg_ConvertePV3;
			i2.cfg_ConvertePV4 = imp.cfg_ConvertePV4;
			i2.cfg_Factor1 = imp.cfg_Factor1;
			i2.cfg_Factor2 = imp.cfg_Factor2;
			i2.cfg_Factor3 = imp.cfg_Factor3;
			i2.cfg_Incid_Desconto = imp.cfg_Incid_Desconto;
			i2.cfg_Incid_Iliquido = imp.cfg_Incid_Iliquido;
			i2.cfg_MotivoIseIva = imp.cfg_MotivoIseIva;
			i2.cfg_ValorResulSujeitoIva = imp.cfg_ValorResulSujeitoIva;

			i2.cfg_ValorUnitario = imp.cfg_ValorUnitario;
			i2.CodigoImposto = imp.CodigoImposto;
			i2.Factor1 = imp.Factor1;
			i2.Factor2 = imp.Factor2;
			i2.Factor3 = imp.Factor3;
			i2.Imposto = imp.Imposto;
			i2.Incidencia = imp.Incidencia;
			i2.IvaTab = imp.IvaTab;
			i2.IvaTaxa = imp.IvaTaxa;
			i2.IvaVal = imp.IvaVal;
			i2.ValorUnitario = imp.ValorUnitario;
			i2.cfg_MotivoIseIva = imp.cfg_MotivoIseIva;

			docl.Impostos.add(i2);
		}

		docl.IRSIncid = this.IRSIncid;
		docl.IRSTaxa = this.IRSTaxa;
		docl.IRSVal = this.IRSVal;
		docl.IvaInc = this.IvaInc;
		docl.IvaTab = this.IvaTab;
		docl.IvaTaxa = this.IvaTaxa;
		docl.IvaTaxaInerente = this.IvaTaxaInerente;
		docl.IvaVal = this.IvaVal;
		docl.ListaProComp = new CComposicao();
		docl.Localizacao = this.Localizacao;
		docl.Lote = this.Lote;
		docl.Modelo = this.Modelo;
		docl.NumRegisto = 0;
		docl.ObsLinha = this.ObsLinha;
		docl.OutUniCod = this.OutUniCod;
		docl.OutUniQuant = this.OutUniQuant;
		docl.Paletes = this.Paletes;
		docl.Pecas = this.Pecas;
		docl.Preco = this.Preco;
		docl.PrecoAplicado = this.PrecoAplicado;
		docl.PrecoFixo = this.PrecoFixo;
		docl.ProdDiversos = this.ProdDiversos;
		docl.Produto = this.Produto;
		docl.Promocao = this.Promocao;
		docl.Promocao_PodeAlterarDescontos = this.Promocao_PodeAlterarDescontos;
		docl.Promocao_PodeAlterarPreco = this.Promocao_PodeAlterarPreco;
		docl.PromocaoDatas = this.PromocaoDatas;
		docl.PVP = this.PVP;
		docl.PVPAplicado = this.PVPAplicado;
		docl.QuantidadeCub = this.QuantidadeCub;
		docl.QuantNormal = this.QuantNormal;
		docl.Referencia = this.Referencia;
		docl.SelecFecha = this.SelecFecha;
		docl.Sexo = this.Sexo;
		docl.Tag = this.Tag;
		docl.Tamanho = this.Tamanho;
		docl.tempExistencia = this.tempExistencia;
		docl.TipoGuia = this.TipoGuia;
		docl.Unidade = this.Unidade;
		docl.UpdEnabled = this.UpdEnabled;
		docl.ValorIliq = this.ValorIliq;
		docl.Vendedor = this.Vendedor;

		docl.SAFT_Reason = this.SAFT_Reason;
		docl.SAFT_SerialNumber = this.SAFT_SerialNumber;

		// Derives a missing serial number from the product's mode, compared after upper-casing.
		// With mode "cor" and Cor "AZUL", the clone gets "AZUL". A mode other than REFERENCIA,
		// MODELO, COR or LOTE leaves the serial blank.
		if (docl.SAFT_SerialNumber.trim().length() == 0)
		{
			String saft_tipo = docl.Produto.Saft_SerialNumber.toUpperCase();

			if (saft_tipo.equals("REFERENCIA"))
			{
				docl.setSAFT_SerialNumber(this.getReferencia());
			}
			else if (saft_tipo.equals("MODELO"))
			{
				docl.setSAFT_SerialNumber(this.getModelo());
			}
			else if (saft_tipo.equals("COR"))
			{
				docl.setSAFT_SerialNumber(this.getCor());
			}
			else if (saft_tipo.equals("LOTE"))
			{
				docl.setSAFT_SerialNumber(this.getLote());
			}
		}
		return docl;
	}
	public void setOnLinhaUpdateListener(onLinhaUpdateListener onLinhaUpdate)
	{
		this.onLinhaUpdate = onLinhaUpdate;
	}
	public void setonLoadLinhaListener(onLoadLinhaListener onLoadLinha)
	{
		this.onLoadLinha = onLoadLinha;
	}
	public String getSAFT_SerialNumber()
	{
		return this.SAFT_SerialNumber;
	}
	public void setSAFT_SerialNumber(String valor)
	{
		this.SAFT_SerialNumber = valor;
	}
	public String getSAFT_Reason()
	{
		return this.SAFT_Reason;
	}
	public void setSAFT_Reason(String valor)
	{
		this.SAFT_Reason = valor;
	}
	public String getIdentificaProPrinc()
	{
		return this.IdentificaProPrinc;
	}
	public void setIdentificaProPrinc(String valor)
	{
		this.IdentificaProPrinc = valor;
	}
	public CComposicao getListaProComp()
	{
		return this.ListaProComp;
	}
	public void setListaProComp(CComposicao valor)
	{
		this.ListaProComp = valor;
	}
	public String getPVP()
	{
		return this.PVP;
	}
	public int getPrecoFixo()
	{
		return this.PrecoFixo;
	}
	public void setPrecoFixo(int valor)
	{
		this.PrecoFixo = valor;
	}
	public int getBonus()
	{
		return this.Bonus;
	}
	public void setBonus(int valor)
	{
		this.Bonus = valor;
	}
	public String getTipoGuia()
	{
		return this.TipoGuia;
	}
	public void setTipoGuia(String valor)
	{
		this.TipoGuia = valor;
	}
	public String getNumGuia()
	{
		return this.NumGuia;
	}
	public void setNumGuia(String valor)
	{
		this.NumGuia = valor;
	}
	public String getDataGuia()
	{
		return this.DataGuia;
	}
	public void setDataGuia(String valor)
	{
		this.DataGuia = valor;
	}
	public CTabClientes getCliente()
	{
		return this.Cliente;
	}
	public void setCliente(CTabClientes valor)
	{
		this.Cliente = valor;
	}
	public String getChaveDevolucao()
	{
		return this.ChaveDevolucao;
	}
	public void setChaveDevolucao(String valor)
	{
		this.ChaveDevolucao = valor;
	}
	public String getCodigoBarras()
	{
		return this.CodigoBarras;
	}
	public void setCodigoBarras(String valor)
	{
		this.CodigoBarras = valor;
	}
	public String getOutUniCod()
	{
		return this.OutUniCod;
	}
	public void setOutUniCod(String valor)
	{
		this.OutUniCod = valor;
	}
	public double getOutUniQuant()
	{
		return this.OutUniQuant;
	}
	public void setOutUniQuant(double valor)
	{
		this.OutUniQuant = valor;
	}
	public String getDataDisposicao()
	{
		return this.DataDisposicao;
	}
	public void setDataDisposicao(String valor)
	{
		this.DataDisposicao = valor;
	}
	public int getSelecFecha()
	{
		return this.SelecFecha;
	}
	public void setSelecFecha(int valor)
	{
		this.SelecFecha = valor;
	}
	/**
	 * Persists the flag to the MovProduto row before changing memory. The field is updated only
	 * after execSQL returns without error, so an unsaved line (NumRegisto 0) or a failed update
	 * leaves the in-memory value unchanged.
	 */
	public void setSelecFecha(Context context, int valor)
	{
		if (this.NumRegisto > 0)
		{
			DB_Empresa db = new DB_Empresa(context, MainMod.DB_EmpresaName);

			try
			{
				db.open();
				db.Database().execSQL("Update MovProduto Set SelecFecha=? Where NumRegisto=?", new String[] { String.valueOf(valor), String.valueOf(this.NumRegisto) });
				this.SelecFecha = valor;
			}
			catch (Exception ex)
			{
				// Em caso de erro o valor em memória não é alterado
			}
			finally
			{
				// Closes only if open, so a failure inside db.open() does not lead to a second
				// exception from closing a database that never opened.
				if (db.Database().isOpen()) { db.close(); }
			}
		}
	}
	public String getFitoFarmaceutico_Aplicador()
	{
		return this.FitoFarmaceutico_Aplicador;
	}
	public void setFitoFarmaceutico_Aplicador(String valor)
	{
		this.FitoFarmaceutico_Aplicador = valor;
	}
	public String getObsLinha()
	{
		return this.ObsLinha;
	}
	public void setObsLinha(String valor)
	{
		this.ObsLinha = valor;
	}
	public int getNumRegisto()
	{
		return this.NumRegisto;
	}
	public void setNumRegisto(int valor)
	{
		this.NumRegisto = valor;
	}
	public String getIdentifica()
	{
		return this.Identifica;
	}
	public void setIdentifica(String valor)
	{
		this.Identifica = valor;
	}
	public CTabProdutos getProduto()
	{
		return this.Produto;
	}
	/**
	 * Besides storing the product, applies a fixed serial number when the product's mode is "FIXO"
	 * (in any case). Other modes keep the current serial, which getClone may derive later. A null
	 * product throws when its mode is read.
	 */
	public void setProduto(CTabProdutos valor)
	{
		this.Produto = valor;

		if (valor.Saft_SerialNumber.toUpperCase().equals("FIXO"))
		{
			this.SAFT_SerialNumber = valor.Saft_SerialNumberT;
		}
	}
	public double getQuantNormal()
	{
		return this.QuantNormal;
	}
	/**
	 * With ActualizaValores false, only the quantity changes and the derived totals stay as they
	 * were until ActValoresLinha runs.
	 */
	public void setQuantNormal(double valor, boolean ActualizaValores)
	{
		this.QuantNormal = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getPreco()
	{
		return this.Preco;
	}
	/**
	 * Raw store used when restoring a stored line. Unlike setPreco, it does not keep PrecoAplicado
	 * in step.
	 */
	public void setPreco_DR(double valor)
	{
		this.Preco = valor;
	}
	public void setPrecoAplicado_DR(double valor)
	{
		this.PrecoAplicado = valor;
	}
	/**
	 * With IvaInc 0, the net and applied prices are the same, so both change. With IvaInc 1,
	 * PrecoAplicado keeps its VAT-inclusive value, and a recalculation then replaces Preco with
	 * PrecoAplicado net of VAT. For example, IvaInc 0 and setPreco(10, true) leave both prices at
	 * 10 before the totals are rebuilt.
	 */
	public void setPreco(double valor, boolean ActualizaValores)
	{
		if (this.IvaInc == 0)
		{
			this.Preco = valor;
			this.PrecoAplicado = valor;
		}
		else
		{
			this.Preco = valor;
		}

		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getPrecoAplicado()
	{
		return this.PrecoAplicado;
	}
	/**
	 * When recalculation is requested, Preco is rebuilt from this value, so this is the setter
	 * that changes the line's effective price in both VAT modes.
	 */
	public void setPrecoAplicado(double valor, boolean ActualizaValores)
	{
		this.PrecoAplicado = valor;

		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public String getIvaTab()
	{
		return this.IvaTab;
	}
	public double getIvaTaxa()
	{
		return this.IvaTaxa;
	}
	public int getIvaInc()
	{
		return this.IvaInc;
	}
	/**
	 * The _Cod, _Tx and _In setters each store a single VAT attribute without recalculating. They
	 * are used when restoring a stored line, where the code, rate and included flag come from
	 * separate columns.
	 */
	public void setIvaTab_Cod(String valor)
	{
		this.IvaTab = valor;
	}
	public void setIvaTaxa_Tx(double valor)
	{
		this.IvaTaxa = valor;
	}
	public void setIvaInc_In(int valor)
	{
		this.IvaInc = valor;
	}
	public double getIvaTaxaInerente()
	{
		return this.IvaTaxaInerente;
	}
	public void setIvaTaxaInerente(double valor)
	{
		this.IvaTaxaInerente = valor;
	}
	/**
	 * Copies code, rate, included flag and inherent rate together from one VAT table entry, so the
	 * four fields stay consistent before an optional recalculation.
	 */
	public void setIvaTab(CTabIva valor, boolean ActualizaValores)
	{
		this.IvaTab = valor.Codigo;
		this.IvaTaxa = valor.Taxa;
		this.IvaInc = valor.Incluido;
		this.IvaTaxaInerente = valor.TaxaInerente;

		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getIvaVal()
	{
		return this.IvaVal;
	}
	public void setIvaVal(double valor)
	{
		this.IvaVal = valor;
	}
	public double getDescPer1()
	{
		return this.DescPer1;
	}
	public void setDescPer1(double valor, boolean ActualizaValores)
	{
		this.DescPer1 = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getDescPer2()
	{
		return this.DescPer2;
	}
	public void setDescPer2(double valor, boolean ActualizaValores)
	{
		this.DescPer2 = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getDescPer3()
	{
		return this.DescPer3;
	}
	public void setDescPer3(double valor, boolean ActualizaValores)
	{
		this.DescPer3 = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getDescVal1()
	{
		return this.DescVal1;
	}
	public void setDescVal1(double valor)
	{
		this.DescVal1 = valor;
	}
	public double getDescVal2()
	{
		return this.DescVal2;
	}
	public void setDescVal2(double valor)
	{
		this.DescVal2 = valor;
	}
	public double getDescVal3()
	{
		return this.DescVal3;
	}
	public void setDescVal3(double valor)
	{
		this.DescVal3 = valor;
	}
	public double getDescPerGeral()
	{
		return this.DescPerGeral;
	}
	public void setDescPerGeral(double valor, boolean ActualizaValores)
	{
		this.DescPerGeral = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	public double getDescValGeral()
	{
		return this.DescValGeral;
	}
	public void setDescValGeral(double valor)
	{
		this.DescValGeral = valor;
	}
	public double getDescTotal()
	{
		return this.DescTotal;
	}
	public void setDescTotal(double valor)
	{
		this.DescTotal = valor;
	}
	public double getValorIliq()
	{
		return this.ValorIliq;
	}
	public void setValorIliq(double valor)
	{
		this.ValorIliq = valor;
	}
	public String getPVPAplicado()
	{
		return this.PVPAplicado;
	}
	public void setPVPAplicado(String valor)
	{
		this.PVPAplicado = valor;
	}
	public String getUnidade()
	{
		return this.Unidade;
	}
	public void setUnidade(String valor)
	{
		this.Unidade = valor;
	}
	public String getNumObra()
	{
		return this.NumObra;
	}
	public void setNumObra(String valor)
	{
		this.NumObra = valor;
	}
	public String getVendedor()
	{
		return this.Vendedor;
	}
	public void setVendedor(String valor)
	{
		this.Vendedor = valor;
	}
	public String getProdDiversos()
	{
		return this.ProdDiversos;
	}
	public void setProdDiversos(String valor)
	{
		this.ProdDiversos = valor;
	}
	public String getLocalizacao()
	{
		return this.Localizacao;
	}
	public void setLocalizacao(String valor)
	{
		this.Localizacao = valor;
	}
	public String getPromocao() { return this.Promocao; }
	public void setPromocao(String valor)
	{
		this.Promocao = valor;
	}
	public String getPromocaoDatas() { return this.PromocaoDatas; }
	public void setPromocaoDatas(String valor)
	{
		this.PromocaoDatas = valor;
	}
	public double getIRSIncid()
	{
		return this.IRSIncid;
	}
	public void setIRSIncid(double valor)
	{
		this.IRSIncid = valor;
	}
	public double getIRSVal()
	{
		return this.IRSVal;
	}
	public void setIRSVal(double valor)
	{
		this.IRSVal = valor;
	}
	public double getIRSTaxa()
	{
		return this.IRSTaxa;
	}
	public void setIRSTaxa(double valor, boolean ActualizaValores)
	{
		this.IRSTaxa = valor;
		if (ActualizaValores) { this.ActValoresLinha(); }
	}
	/**
	 * Net amount after discounts plus VAT. IRS and the extra taxes in Impostos are not included.
	 * For example, ValorIliq 100, DescTotal 10 and IvaVal 20.7 give 110.7.
	 */
	public double getTotalLinha()
	{
		return this.ValorIliq - this.DescTotal + this.IvaVal;
	}
	public double getValorLiquido()
	{
		return this.ValorIliq - this.DescTotal;
	}
	/**
	 * Returns the line's own list, so changes made by the caller affect this line directly.
	 */
	public ArrayList<DocLinhaImposto> getImpostos()
	{
		return this.Impostos;
	}
	public void setImpostos(ArrayList<DocLinhaImposto> valor)
	{
		this.Impostos = valor;
	}
	public boolean getPromocao_PodeAlterarPreco()
	{
		return this.Promocao_PodeAlterarPreco;
	}
	public boolean getPromocao_PodeAlterarDescontos()
	{
		return this.Promocao_PodeAlterarDescontos;
	}
	public double getTempExistencia()
	{
		return this.tempExistencia;
	}
	public void setTempExistencia(double valor)
	{
		this.tempExistencia = valor;
	}
	/**
	 * Opens its own connection, delegates to the DB_Empresa overload and closes the connection
	 * afterwards. Any exception, including one from the promotion lookup, is printed and
	 * swallowed, so the line can be left partly filled.
	 */
	public void LoadValoresProduto(Context context, CTabClientes cli, String DataIni, String DataFim)
	{
		DB_Empresa db = null;

		try
		{
			db = new DB_Empresa(context, MainMod.DB_EmpresaName);
			db.open();

			LoadValoresProduto(db, cli, DataIni, DataFim);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (db != null && db.Database().isOpen()) { db.close(); }
		}
	}
	/**
	 * Rebuilds price, discounts, VAT, seller and promotion data for the current product and
	 * client. Later sources override earlier ones: the default client price and discounts first,
	 * then the quantity discount table, then client-product values, and promotions last. Produto
	 * must already be set, and QuantNormal should be set first because it selects the quantity
	 * discount. Totals are not recalculated here, so the caller must run ActValoresLinha
	 * afterwards.
	 */
	public void LoadValoresProduto(DB_Empresa db, CTabClientes cli, String DataIni, String DataFim)
	{
		RetDiversos Ret;
		VerTabDescontos tabDescontos;

		this.Promocao = "";
		this.PromocaoDatas = "";
		this.Promocao_PodeAlterarDescontos = true;
		this.Promocao_PodeAlterarPreco = true;
		this.Cliente = cli;
		this.Unidade = this.Produto.UnidadeVenda;
		this.IRSTaxa = 0;
		this.PrecoAplicado = 0;
		this.Preco = 0;
		this.PVPAplicado = "";
		// The IRS rate is set only for service products sold to clients flagged for IRS. Every
		// other case keeps the zero set just above.
		if (this.Produto.Servico.equals("1") && cli.ClienteIRS == 1) { this.IRSTaxa = this.Produto.TaxaIRS; }
		this.ProdDiversos = FuncoesWEuroGest.CheckProdutoDiversos(this.Produto.Codigo);

		// Starts from the product's sale VAT. The client's equivalence table may replace it next.
		this.IvaTab = this.Produto.IvaTabVenda;
		this.IvaTaxa = this.Produto.IvaTaxaVenda;

		try
		{
			try
			{
				// A client-specific mapping replaces the product's VAT code with an equivalent
				// one, and takes the rate, included flag and inherent rate from that equivalent
				// entry.
				Cursor rsTemp = db.Database().rawQuery("Select TabIvaEquivalente, TabIva.Taxa, TabIva.Incluido, TabIva.TaxaInerente " +
						"\tFrom ClientesTabIVA " +
						"\tInner Join TabIva on TabIva.Codigo = ClientesTabIVA.TabIvaEquivalente " +
						"\tWhere ClientesTabIVA.Cliente=? and ClientesTabIVA.TabIva=? ", new String[] { cli.Codigo, this.IvaTab });

				if (rsTemp.moveToFirst())
				{
					this.IvaTab = rsTemp.getString(rsTemp.getColumnIndex("TabIvaEquivalente"));
					this.IvaTaxa = rsTemp.getDouble(rsTemp.getColumnIndex("Taxa"));
					this.IvaInc = rsTemp.getInt(rsTemp.getColumnIndex("Incluido"));
					this.IvaTaxaInerente = rsTemp.getDouble(rsTemp.getColumnIndex("TaxaInerente"));
				}
				else
				{
					// Without a mapping, the product's code and rate stay, and only the included
					// flag and inherent rate come from TabIva. If that code has no TabIva row
					// either, both fields keep their previous values.
					rsTemp.close();
					rsTemp = db.Database().rawQuery("Select Incluido, TaxaInerente from TabIva Where Codigo=?", new String[] { this.IvaTab });

					if (rsTemp.moveToFirst())
					{
						this.IvaInc = rsTemp.getInt(rsTemp.getColumnIndex("Incluido"));
						this.IvaTaxaInerente = rsTemp.getDouble(rsTemp.getColumnIndex("TaxaInerente"));
					}
				}

				rsTemp.close();

				if (this.Produto.OutUnidades.equals("1"))
				{
					this.OutUniCod = this.Produto.OutUniCod;
					this.OutUniQuant = this.Produto.OutUniQuant;
				}

				// The configured source for the default seller: P takes the product's usual
				// seller, C the client's, and U the current user's. Any other setting, or a blank
				// result, falls back to the client's seller.
				String VendDef = MainMod.config_UtilConfGeral.VendDef;

				if (VendDef.equals("P")) { this.Vendedor = this.Produto.VendedorHabitual; }
				else if (VendDef.equals("C")) { this.Vendedor = this.Cliente.Vendedor; }
				else if (VendDef.equals("U")) { this.Vendedor = MainMod.config_UtilConfGeral.VendedorUtil; }
				if (this.Vendedor.trim().equals("")) { this.Vendedor = this.Cliente.Vendedor; }

				Ret = FuncoesWEuroGest.GetPrecosProdutos_CliPreco(cli, this.Produto);
				this.PrecoAplicado = Ret.dblResult;
				this.PVP = Ret.strResult;
				this.PVPAplicado = FuncoesWEuroGest.GetPrecosProdutos_CliPrecario(cli, this.Produto);

				C3Descontos desc = FuncoesWEuroGest.GetDescontosProdutos_Cli(db, cli, this.Produto);
				this.DescPer1 = desc.getDesconto1();
				this.DescPer2 = desc.getDesconto2();
				this.DescPer3 = desc.getDesconto3();

				// A matching quantity band, recognised by a non-blank ChaveDescricao, replaces all
				// three client discounts, including with zeros.
				CTabDescProQuant LinhaDescProQuant = this.Produto.GetDescProQuant(this.QuantNormal);
				if (LinhaDescProQuant.ChaveDescricao.trim().length() > 0)
				{
					this.DescPer1 = LinhaDescProQuant.PerDesc1;
					this.DescPer2 = LinhaDescProQuant.PerDesc2;
					this.DescPer3 = LinhaDescProQuant.PerDesc3;
				}

				// Client-product values apply only when the configuration enables them, and only
				// the first row is used. Condicao T applies both the price and the discounts, P
				// only the price, and D only the discounts. An applied price also sets PVPAplicado
				// to "D".
				if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 1)
				{
					Cursor rsValoresCliPro = db.Database().rawQuery("Select Condicao, Preco, Desc1, Desc2, Desc3 from ClienteProdutoValores Where Cliente=? and Produto=?", new String[] { cli.Codigo, this.Produto.Codigo });

					if (rsValoresCliPro.moveToNext())
					{
						boolean AplicaPreco = false, AplicaDesc = false;

						if (rsValoresCliPro.getString(rsValoresCliPro.getColumnIndex("Condicao")).equals("T")) { AplicaPreco = true; AplicaDesc = true; }
						else
						{
							if (rsValoresCliPro.getString(rsValoresCliPro.getColumnIndex("Condicao")).equals("P")) { AplicaPreco = true; }
						}

						if (rsValoresCliPro.getString(rsValoresCliPro.getColumnIndex("Condicao")).equals("D")) { AplicaDesc = true; }

						if (AplicaPreco)
						{
							this.PrecoAplicado = rsValoresCliPro.getDouble(rsValoresCliPro.getColumnIndex("Preco"));
							this.PVPAplicado = "D";
						}

						if (AplicaDesc)
						{
							this.DescPer1 = rsValoresCliPro.getDouble(rsValoresCliPro.getColumnIndex("Desc1"));
							this.DescPer2 = rsValoresCliPro.getDouble(rsValoresCliPro.getColumnIndex("Desc2"));
							this.DescPer3 = rsValoresCliPro.getDouble(rsValoresCliPro.getColumnIndex("Desc3"));
						}
					}

					rsValoresCliPro.close();
				}

				// An exception anywhere in this block skips the remaining steps, so values
				// assigned earlier stay and later ones keep their reset defaults.
				this.Localizacao = this.Produto.getUltimaLocalizacao(db);
			}
			catch (Exception ex)
			{
				// Erros nos valores do produto são ignorados; os impostos são carregados na mesma
			}

			// Runs even when the block above fails, so the line still gets its tax list. It uses
			// the client's tax settings with the "C" mode.
			this.Impostos = FuncoesWEuroGest.getImpostosProduto(db, this.Produto, this.Cliente.Impostos,"C");
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Outside the try, so an error in the promotion lookup reaches the caller. The arguments
		// are the configured warehouse, the caller's date range and the first four characters of
		// Funcoes.string_getCurrentTime().
		tabDescontos = new VerTabDescontos(db, cli, this.Produto, MainMod.config_ExportVendedores.Armazem, DataIni, DataFim, Funcoes.string_getCurrentTime().substring(0, 4));
		
		// A found promotion comes last and overrides the earlier values. P fixes the price and the
		// price list, D fixes the three discounts, and T fixes both. Each part it fixes is also
		// locked against editing through the Promocao_Pode flags.
		if (tabDescontos.Encontrou.startsWith("S"))
		{
			this.Promocao = tabDescontos.PrecoValor;
			this.PromocaoDatas = tabDescontos.DataPromo;
			
			if (tabDescontos.PrecoValor.equals("P") || tabDescontos.PrecoValor.equals("T")) 
			{ 
				this.Promocao_PodeAlterarPreco = false;
				this.PVPAplicado = tabDescontos.Precario;
				this.PrecoAplicado = tabDescontos.Preco;
			}
			
			if (tabDescontos.PrecoValor.equals("D") || tabDescontos.PrecoValor.equals("T")) 
			{ 
				this.Promocao_PodeAlterarDescontos = false;
				this.DescPer1 = tabDescontos.Desc1;
				this.DescPer2 = tabDescontos.Desc2;
				this.DescPer3 = tabDescontos.Desc3;
			}
		}
	}
	/**
	 * Full recalculation, which also rebuilds the extra taxes.
	 */
	public void ActValoresLinha()
	{
		ActValoresLinha(true);
	}

	/**
	 * Reloads the tax configuration through an open connection. Cliente must be set, because its
	 * Impostos are read. Any failure is printed and leaves the previous list in place.
	 */
	public void LoadConfigImpostos(DB_Empresa db)
	{
		try
		{
			this.Impostos = FuncoesWEuroGest.getImpostosProduto(db, this.getProduto(), this.Cliente.Impostos, "C");
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Derives every amount from PrecoAplicado, QuantNormal, the discount percentages and the VAT
	 * and IRS rates. For example, IvaInc 0, price 10, quantity 10 and discounts 10% and 5% give
	 * ValorIliq 100, DescVal1 10 and DescVal2 4.5 (5% of 90), so DescTotal is 14.5, and VAT at 23%
	 * is 19.665 before client rounding. With ActualizaLancamentosIva false, the Impostos entries
	 * keep their previous amounts.
	 */
	public void ActValoresLinha(boolean ActualizaLancamentosIva)
	{
		this.ValorIliq = 0;
		this.IvaVal = 0;
		this.DescVal1 = 0;
		this.DescVal2 = 0;
		this.DescVal3 = 0;
		this.DescTotal = 0;
		this.IRSIncid = 0;
		this.IRSVal = 0;
		this.DescValGeral = 0;
		// The general discount is cleared on every run, so a value restored from storage does not
		// survive a recalculation.
		this.DescPerGeral = 0;

		// Clears the net price for VAT-inclusive lines first, so a line missing its client or
		// product does not keep a stale price.
		if (this.IvaInc == 1) { this.Preco = 0; }

		// A line with no client or product keeps zero totals, but the listener is still notified
		// so a display can refresh.
		if (this.Cliente == null)
		{
			if (this.thisInstance.onLinhaUpdate != null) { this.thisInstance.onLinhaUpdate.onLinhaUpdate(); }
			return;
		}
		else if (this.Produto == null)
		{
			if (this.thisInstance.onLinhaUpdate != null) { this.thisInstance.onLinhaUpdate.onLinhaUpdate(); }
			return;
		}
		else
		{
			if (this.IvaInc == 1)
			{
				// Removes VAT from the inclusive price and rounds to the configured price
				// decimals. For example, 12.30 at 23% gives 12.30 / 1.23 = 10.00.
				this.Preco = Funcoes.double_Arredonda((this.PrecoAplicado / (1 + ((this.IvaTaxa) / 100))), MainMod.config_ParamGeral.CasaDecPreco, 1);
			}
			else
			{
				this.Preco = this.PrecoAplicado;
			}

			this.ValorIliq = this.Preco * this.QuantNormal;

			// Each discount applies to what the previous ones left: 10% of 100 is 10, then 5% of
			// the remaining 90 is 4.5.
			this.DescVal1 = Funcoes.double_Arredonda(this.ValorIliq * (this.DescPer1 / 100), 4);
			this.DescVal2 = Funcoes.double_Arredonda((this.ValorIliq - this.DescVal1) * (this.DescPer2 / 100), 4);
			this.DescVal3 = Funcoes.double_Arredonda((this.ValorIliq - this.DescVal1 - this.DescVal2) * (this.DescPer3 / 100), 4);

			this.DescTotal = this.DescVal1 + this.DescVal2 + this.DescVal3;

			// The client's rounding is applied to the gross amount and to the discount total
			// before VAT is computed from them, so VAT is based on the rounded figures.
			this.ValorIliq = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.ValorIliq, 4);
			this.DescTotal = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.DescTotal, 5);

			this.IvaVal = (this.ValorIliq - this.DescTotal) * (this.IvaTaxa / 100);
			this.IvaVal = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.IvaVal, 6);

			// A VAT-inclusive line with no discount is rebuilt from the gross total instead of the
			// rounded unit price. IvaVal is taken as the difference, so ValorIliq plus IvaVal
			// reproduces quantity times PrecoAplicado, apart from the rounding applied to IvaVal.
			// For example, 3 × 0.99 at 23% gives a gross of 2.97 and ValorIliq 2.97 / 1.23 before
			// rounding.
			if (this.IvaInc == 1 && this.DescTotal == 0)
			{
				this.ValorIliq = (this.QuantNormal * this.PrecoAplicado) / (1 + (this.IvaTaxa / 100));
				this.ValorIliq = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.ValorIliq, 4);

				this.IvaVal = (this.QuantNormal * this.PrecoAplicado) - this.ValorIliq;
				this.IvaVal = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.IvaVal, 6);
			}

			// IRS is computed on the discounted net amount, but only for service products sold to
			// IRS clients. The rate comes from the product, not from the IRSTaxa field.
			if (this.Produto.Servico.equals("1") && this.Cliente.ClienteIRS == 1)
			{
				this.IRSIncid = (this.ValorIliq - this.DescTotal);
				this.IRSVal = this.IRSIncid * (this.Produto.TaxaIRS / 100);
				this.IRSVal = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, this.IRSVal, 6);
			}

			if (ActualizaLancamentosIva)
			{
				// Recalculates the extra taxes from the newly derived net values and VAT data,
				// replacing the list with the one returned.
				this.Impostos = FuncoesWEuroGest.calculaImpostosCli(this.Impostos, this.Cliente, this.QuantNormal, this.Preco, this.ValorIliq, this.DescTotal, this.IvaTab, this.IvaTaxa);
			}

			if (this.thisInstance.onLinhaUpdate != null) { this.thisInstance.onLinhaUpdate.onLinhaUpdate(); }
		}
	}
	/**
	 * Same as LoadConfigImpostos, but it lets the helper open the database from a Context. Cliente
	 * must be set.
	 */
	public void loadConfigImpostos(Context context)
	{
		try
		{
			this.Impostos = FuncoesWEuroGest.getImpostosProduto(context, this.Produto, this.Cliente.Impostos,"C");
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Sums the tax amounts of the entries subject to VAT (non-blank IvaTab). An empty list gives
	 * 0.
	 */
	public double getTotalImpostos_ImpostosSujIva()
	{
		double res = 0;

		for (DocLinhaImposto docLinImp : this.Impostos)
		{
			if (docLinImp.IvaTab.trim().length() > 0)
			{
				res += docLinImp.Imposto;
			}
		}

		return res;
	}
	/**
	 * Sums the VAT charged on the taxes that are subject to VAT, using the same non-blank IvaTab
	 * rule.
	 */
	public double getTotalImpostos_ImpostosSujIvaValIva()
	{
		double res = 0;

		for (DocLinhaImposto docLinImp : this.Impostos)
		{
			if (docLinImp.IvaTab.trim().length() > 0)
			{
				res += docLinImp.IvaVal;
			}
		}

		return res;
	}
	/**
	 * Sums the tax amounts of the entries not subject to VAT, meaning those with a blank or
	 * whitespace-only IvaTab.
	 */
	public double getTotalImpostos_ImpostosNSujIva()
	{
		double res = 0;

		for (DocLinhaImposto docLinImp : this.Impostos)
		{
			if (docLinImp.IvaTab.trim().length() == 0)
			{
				res += docLinImp.Imposto;
			}
		}

		return res;
	}
	/**
	 * Starts an asynchronous reload and returns at once, so the fields are not filled when this
	 * call ends. Completion is reported through onLoadLinha. TipoDocumento "F" reads from
	 * MovProduto, and any other value reads from MovEncLin.
	 */
	public void CarregaLinha(Context context, String TipoDocumento, long NumRegisto)
	{
		LoadLinha t = new LoadLinha();
		t.execute(context, NumRegisto, TipoDocumento);
	}

	/**
	 * Background task that writes into the outer line's fields from the worker thread, then
	 * recalculates and reports back in onPostExecute.
	 */
	private class LoadLinha extends AsyncTask<Object, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			String chave_cliente = "";
			String chave_produto = "";
			boolean teste = true;
			Cursor rsLinha = null;
			String strSQL = "";

			Context ctx = (Context) params[0];

			long NumReg = Funcoes.long_dr(params[1]);
			String TipoDR = (String) params[2];
			String DescProd = "";

			DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);

			try
			{
				db.open();

				// The MovProduto query also joins the optional SAF-T data, with IfNull turning
				// missing values into empty strings. The MovEncLin query returns empty SAF-T
				// columns plus PrecoFixo, IDEnc and NumObra.
				if (TipoDR.equals("F"))
				{
					strSQL = "Select MovProduto.Tipo, MovProduto.NumRegisto, MovProduto.Identifica, MovProduto.Codigo, MovProduto.Descricao, MovProduto.Terceiro, MovProduto.Armazem, " +
							" MovProduto.QuantNormal, MovProduto.Preco, MovProduto.PrecoAplicado, MovProduto.IvaTabela, MovProduto.IvaTaxa, TabIva.Incluido, MovProduto.ValorIva, " +
							" MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer2, MovProduto.DescontoPer3, MovProduto.ValDesconto1, MovProduto.ValDesconto2, " +
							" MovProduto.ValDesconto3, MovProduto.DescontoPerGeral, MovProduto.ValDescontoGeral, MovProduto.TotalDesconto, MovProduto.ValorIliq, MovProduto.PVPAplicado, " +
							" MovProduto.Unidade, MovProduto.Vendedor, MovProduto.ProdDiversos, MovProduto.Localizacao, MovProduto.Promocao, MovProduto.IncidIRS, MovProduto.ValorIRS, MovProduto.TaxaIRS, " +
							" MovProduto.Estacao, MovProduto.Sexo, MovProduto.Referencia, MovProduto.Modelo,MovProduto.Cor,MovProduto.Tamanho,MovProduto.Comprimento,MovProduto.Fornece, " +
							" MovProduto.Lote, MovProduto.DataValidade, MovProduto.DataFabrico, MovProduto.FitoFarmaceutico_Aplicador, MovProduto.SelecFecha, MovProduto.DataDisposicao, MovProduto.OutUniCod, MovProduto.OutUniQuant, " +
							" MovProduto.CodigoBarras, MovProduto.ChaveDevolucao, MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.ObsLinha," +
							"MovProduto.QuantCubicagem, MovProduto.QuantConvert, MovProduto.Cubicagem1, MovProduto.Cubicagem2, MovProduto.Cubicagem3, MovProduto.Paletes, MovProduto.Pecas, MovProduto.Bonus, " +
							"IfNull(MovProdutoOutrosDados.SAFT_Reason,'') as SAFT_Reason, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber " +
							"From MovProduto " +
							"Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica " +
							"Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela  where MovProduto.NumRegisto=?";
				}
				else
				{
					strSQL = "Select MovEncLin.Tipo, MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.Armazem, MovEncLin.PrecoFixo, " +
							"MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, TabIva.Incluido, MovEncLin.ValorIva, " +
							"MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, " +
							"MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, MovEncLin.Estacao, MovEncLin.Sexo, " +
							"MovEncLin.Referencia, MovEncLin.Modelo,MovEncLin.Cor,MovEncLin.Tamanho,MovEncLin.Comprimento,MovEncLin.Fornece, " +
							" MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, " +
							"MovEncLin.ValorIRS, MovEncLin.TaxaIRS, " +
							"MovEncLin.QuantCubicagem, MovEncLin.QuantConvert, MovEncLin.Cubicagem1, MovEncLin.Cubicagem2, MovEncLin.Cubicagem3, MovEncLin.Paletes, MovEncLin.Pecas, " +
							"MovEncLin.IDEnc, " +
							"MovEncLin.ObsLinha, '' as SAFT_Reason, '' as SAFT_SerialNumber, MovEncLin.NumObra From MovEncLin " +
							"Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela  where MovEncLin.NumRegisto=?";
				}

				rsLinha = db.Database().rawQuery(strSQL, new String[] { String.valueOf(NumReg) });

				// Only the first matching row is read. If there is none, the fields stay
				// unchanged, and the client and product are then loaded with empty keys.
				if (rsLinha.moveToNext())
				{
					chave_produto = rsLinha.getString(rsLinha.getColumnIndex("Codigo"));
					DescProd = rsLinha.getString(rsLinha.getColumnIndex("Descricao"));

					setArmazem(rsLinha.getString(rsLinha.getColumnIndex("Armazem")));

					setEstacao(rsLinha.getString(rsLinha.getColumnIndex("Estacao")));
					setSexo(rsLinha.getString(rsLinha.getColumnIndex("Sexo")));
					setReferencia(rsLinha.getString(rsLinha.getColumnIndex("Referencia")));
					setModelo(rsLinha.getString(rsLinha.getColumnIndex("Modelo")));
					setCor(rsLinha.getString(rsLinha.getColumnIndex("Cor")));
					setTamanho(rsLinha.getString(rsLinha.getColumnIndex("Tamanho")));
					setComprimento(rsLinha.getString(rsLinha.getColumnIndex("Comprimento")));
					setFornece(rsLinha.getString(rsLinha.getColumnIndex("Fornece")));

					setNumRegisto(rsLinha.getInt(rsLinha.getColumnIndex("NumRegisto")));
					setIdentifica(rsLinha.getString(rsLinha.getColumnIndex("Identifica")));
					chave_cliente = rsLinha.getString(rsLinha.getColumnIndex("Terceiro"));
					// Every flagged setter here passes false, so restoring the stored values does
					// not trigger a recalculation halfway through the load.
					setQuantNormal(rsLinha.getDouble(rsLinha.getColumnIndex("QuantNormal")), false);
					setPreco_DR(rsLinha.getDouble(rsLinha.getColumnIndex("Preco")));
					setPrecoAplicado(rsLinha.getDouble(rsLinha.getColumnIndex("PrecoAplicado")), false);
					setIvaTab_Cod(rsLinha.getString(rsLinha.getColumnIndex("IvaTabela")));
					setIvaTaxa_Tx(rsLinha.getDouble(rsLinha.getColumnIndex("IvaTaxa")));
					setIvaInc_In(rsLinha.getInt(rsLinha.getColumnIndex("Incluido")));
					setIvaVal(rsLinha.getDouble(rsLinha.getColumnIndex("ValorIva")));
					setDescPer1(rsLinha.getDouble(rsLinha.getColumnIndex("DescontoPer1")), false);
					setDescPer2(rsLinha.getDouble(rsLinha.getColumnIndex("DescontoPer2")), false);
					setDescPer3(rsLinha.getDouble(rsLinha.getColumnIndex("DescontoPer3")), false);
					setDescVal1(rsLinha.getDouble(rsLinha.getColumnIndex("ValDesconto1")));
					setDescVal2(rsLinha.getDouble(rsLinha.getColumnIndex("ValDesconto2")));
					setDescVal3(rsLinha.getDouble(rsLinha.getColumnIndex("ValDesconto3")));
					setDescPerGeral(rsLinha.getDouble(rsLinha.getColumnIndex("DescontoPerGeral")), false);
					setDescValGeral(rsLinha.getDouble(rsLinha.getColumnIndex("ValDescontoGeral")));
					setDescTotal(rsLinha.getDouble(rsLinha.getColumnIndex("TotalDesconto")));
					setValorIliq(rsLinha.getDouble(rsLinha.getColumnIndex("ValorIliq")));
					setPVPAplicado(rsLinha.getString(rsLinha.getColumnIndex("PVPAplicado")));
					setUnidade(rsLinha.getString(rsLinha.getColumnIndex("Unidade")));
					setVendedor(rsLinha.getString(rsLinha.getColumnIndex("Vendedor")));
					setProdDiversos(rsLinha.getString(rsLinha.getColumnIndex("ProdDiversos")));
					setLocalizacao(rsLinha.getString(rsLinha.getColumnIndex("Localizacao")));
					setPromocao(rsLinha.getString(rsLinha.getColumnIndex("Promocao")));
					setIRSIncid(rsLinha.getDouble(rsLinha.getColumnIndex("IncidIRS")));
					setIRSVal(rsLinha.getDouble(rsLinha.getColumnIndex("ValorIRS")));
					setIRSTaxa(rsLinha.getDouble(rsLinha.getColumnIndex("TaxaIRS")), false);
					setObsLinha(rsLinha.getString(rsLinha.getColumnIndex("ObsLinha")));
					setQuantidadeCub(rsLinha.getDouble(rsLinha.getColumnIndex("QuantCubicagem")));
					setCubicagem1(rsLinha.getDouble(rsLinha.getColumnIndex("Cubicagem1")));
					setCubicagem2(rsLinha.getDouble(rsLinha.getColumnIndex("Cubicagem2")));
					setCubicagem3(rsLinha.getDouble(rsLinha.getColumnIndex("Cubicagem3")));
					setConversao(rsLinha.getDouble(rsLinha.getColumnIndex("QuantConvert")));
					setPaletes(rsLinha.getDouble(rsLinha.getColumnIndex("Paletes")));
					setPecas(rsLinha.getDouble(rsLinha.getColumnIndex("Pecas")));
					setSAFT_Reason(rsLinha.getString(rsLinha.getColumnIndex("SAFT_Reason")));
					setSAFT_SerialNumber(rsLinha.getString(rsLinha.getColumnIndex("SAFT_SerialNumber")));

					// Fields that exist only in MovProduto are read for "F". For order lines they
					// are reset, so values left from an earlier load do not carry over.
					if (TipoDR.equals("F"))
					{
						setBonus(rsLinha.getInt(rsLinha.getColumnIndex("Bonus")));
						setFitoFarmaceutico_Aplicador(rsLinha.getString(rsLinha.getColumnIndex("FitoFarmaceutico_Aplicador")));
						setSelecFecha(rsLinha.getInt(rsLinha.getColumnIndex("SelecFecha")));
						setDataDisposicao(rsLinha.getString(rsLinha.getColumnIndex("DataDisposicao")));
						setOutUniCod(rsLinha.getString(rsLinha.getColumnIndex("OutUniCod")));
						setOutUniQuant(rsLinha.getDouble(rsLinha.getColumnIndex("OutUniQuant")));

						setCodigoBarras(rsLinha.getString(rsLinha.getColumnIndex("CodigoBarras")));
						setChaveDevolucao(rsLinha.getString(rsLinha.getColumnIndex("ChaveDevolucao")));
						setTipoGuia(rsLinha.getString(rsLinha.getColumnIndex("TipoGuia")));
						setNumGuia(rsLinha.getString(rsLinha.getColumnIndex("NumGuia")));
						setDataGuia(rsLinha.getString(rsLinha.getColumnIndex("DataGuia")));

						setLote(rsLinha.getString(rsLinha.getColumnIndex("Lote")));
						setDataValidade(rsLinha.getString(rsLinha.getColumnIndex("DataValidade")));
						setDataFabrico(rsLinha.getString(rsLinha.getColumnIndex("DataFabrico")));
					}
					else
					{

						setPrecoFixo(rsLinha.getInt(rsLinha.getColumnIndex("PrecoFixo")));

						setFitoFarmaceutico_Aplicador("");
						setSelecFecha(0);
						setDataDisposicao("");
						setOutUniCod("");
						setOutUniQuant(0);

						setCodigoBarras("");
						setChaveDevolucao("");
						setTipoGuia("");
						setNumGuia("");
						setDataGuia("");
						setNumObra(rsLinha.getString(rsLinha.getColumnIndex("NumObra")));
					}
				}

				rsLinha.close();

				CTabClientes _C = new CTabClientes();
				_C.LoadDB(db, chave_cliente);
				setCliente(_C);

				// setProduto applies the product's fixed serial-number mode. This runs after the
				// stored serial number has been set, so a FIXO product replaces the stored value.
				CTabProdutos _P = new CTabProdutos();
				_P.LoadDB(db, chave_produto);
				setProduto(_P);

				// Rebuilds the tax configuration from the loaded product and client, instead of
				// reading stored tax amounts.
				Impostos = FuncoesWEuroGest.getImpostosProduto(db, _P, _C.Impostos,"C");
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
				teste = false;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				teste = false;
			}
			finally
			{
				if (db.Database().isOpen()) { db.close(); }
			}

			// Replaces the objects set above with fresh ones. They are loaded through the Context
			// only when the load succeeded, so after a failure Cliente and Produto are empty
			// objects rather than null.
			Cliente = new CTabClientes();
			Produto = new CTabProdutos();

			if (teste)
			{
				Cliente.LoadDB((Context) params[0], chave_cliente);
				Produto.LoadDB((Context) params[0], chave_produto);
				// The product shows the description stored on the line, not the one from the
				// product record.
				Produto.Descricao = DescProd;
			}

			return teste;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			if (result) { thisInstance.ActValoresLinha(); }

			if (thisInstance.onLoadLinha != null)
			{
				thisInstance.onLoadLinha.onLoadLinha(thisInstance, true, result);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (thisInstance.onLoadLinha != null)
			{
				thisInstance.onLoadLinha.onLoadLinha(thisInstance, false, false);
			}
		}
	}
	/**
	 * Lets a caller react whenever ActValoresLinha finishes, for example to refresh the displayed
	 * totals.
	 */
	public interface onLinhaUpdateListener
	{
		public void onLinhaUpdate();
	}
	/**
	 * Terminou tells whether the load has finished. res is meaningful only when Terminou is true
	 * and reports whether the query and the client and product lookups succeeded.
	 */
	public interface onLoadLinhaListener
	{
		public void onLoadLinha(DocLinha docLin, boolean Terminou, boolean res);
	}

	public String getArmazem()
	{
		return Armazem;
	}
	public void setArmazem(String valor)
	{
		Armazem = valor;
	}
	/**
	 * getClone copies the lot into a blank SAF-T serial number when the product's mode is LOTE.
	 */
	public String getLote()
	{
		return Lote;
	}
	public void setLote(String valor)
	{
		Lote = valor;
	}

	public String getEstacao()
	{
		return this.Estacao;
	}
	public void setEstacao(String valor)
	{
		this.Estacao = valor;
	}
	public String getSexo()
	{
		return this.Sexo;
	}
	public void setSexo(String valor)
	{
		this.Sexo = valor;
	}
	/**
	 * Referencia, Modelo and Cor are also sources for getClone when a blank SAF-T serial number is
	 * derived from the product's mode.
	 */
	public String getReferencia()
	{
		return this.Referencia;
	}
	public void setReferencia(String valor)
	{
		this.Referencia = valor;
	}
	public String getModelo()
	{
		return this.Modelo;
	}
	public void setModelo(String valor)
	{
		this.Modelo = valor;
	}
	public String getCor()
	{
		return this.Cor;
	}
	public void setCor(String valor)
	{
		this.Cor = valor;
	}
	public String getTamanho()
	{
		return this.Tamanho;
	}
	public void setTamanho(String valor)
	{
		this.Tamanho = valor;
	}
	public String getComprimento()
	{
		return this.Comprimento;
	}
	public void setComprimento(String valor)
	{
		this.Comprimento = valor;
	}
	public String getFornece()
	{
		return this.Fornece;
	}
	public void setFornece(String valor)
	{
		this.Fornece = valor;
	}

	public String getDataFabrico()
	{
		return this.DataFabrico;
	}
	public void setDataFabrico(String valor)
	{
		this.DataFabrico = valor;
	}
	public String getDataValidade()
	{
		return this.DataValidade;
	}
	public void setDataValidade(String valor)
	{
		this.DataValidade = valor;
	}

	/**
	 * The cubage, pallet, piece and conversion values are stored, restored by CarregaLinha and
	 * copied by getClone, but no calculation in this class reads them.
	 */
	public double getQuantidadeCub()
	{
		return this.QuantidadeCub;
	}
	public void setQuantidadeCub(double valor)
	{
		this.QuantidadeCub = valor;
	}
	public double getCubicagem1()
	{
		return this.Cubicagem1;
	}
	public void setCubicagem1(double valor)
	{
		this.Cubicagem1 = valor;
	}
	public double getCubicagem2()
	{
		return this.Cubicagem2;
	}
	public void setCubicagem2(double valor)
	{
		this.Cubicagem2 = valor;
	}
	public double getCubicagem3()
	{
		return this.Cubicagem3;
	}
	public void setCubicagem3(double valor)
	{
		this.Cubicagem3 = valor;
	}
	public double getPaletes()
	{
		return this.Paletes;
	}
	public void setPaletes(double valor)
	{
		this.Paletes = valor;
	}
	public double getPecas()
	{
		return this.Pecas;
	}
	public void setPecas(double valor)
	{
		this.Pecas = valor;
	}
	public double getConversao()
	{
		return this.Conversao;
	}
	public void setConversao(double valor)
	{
		this.Conversao = valor;
	}

	public void setUpdEnabled(boolean valor)
	{
		this.UpdEnabled = valor;
	}

	public boolean getUpdEnabled()
	{
		return this.UpdEnabled;
	}
	/**
	 * Free text that is copied into clones and is not read by any calculation in this class.
	 */
	public void setTag(String valor)
	{
		this.Tag = valor;
	}

	public String getTag()
	{
		return this.Tag;
	}
}
