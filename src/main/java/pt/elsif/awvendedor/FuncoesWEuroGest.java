package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Business rules of the sales documents (as in the back office WEuroGest): rounding, prices,
 * discounts, bonus, taxes, client limits, dates and series, and the AT certification data (hash,
 * ATCUD, QR code). Dates are "yyyy-MM-dd".
 */
public class FuncoesWEuroGest {

	/** Stock key columns, shared by ProdutosExistencias and MovProduto. */
	private static final String[] CHAVE_STOCK = { "Codigo", "Localizacao", "Lote", "Estacao", "Sexo", "Referencia",
			"Modelo", "Cor", "Tamanho", "Comprimento", "Fornece" };

	//--------------------------------------------------------------------------------- Auxiliares

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** Column text, "" when null or when the table has no such column. */
	private static String cs(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}

	private static double cd(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? 0 : c.getDouble(i);
	}

	private static double SomaSQL(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		double r = c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : 0;
		c.close();
		return r;
	}

	private static FuncoesWEuroGest_Val_Msg_RET ValMsg(boolean ok, int val, String msg) {
		FuncoesWEuroGest_Val_Msg_RET r = new FuncoesWEuroGest_Val_Msg_RET();
		r.blnRet = ok;
		r.Val = val;
		r.Msg = msg;
		return r;
	}

	private static void Avisa(Context ctx, String msg) {
		VibraSounds.Play_Fail(ctx);
		new Alert(ctx).ShowInfoAlert("Atenção", msg, "OK");
	}

	/** Two decimals with a point, no sign, as AT asks in the hash and the QR code. */
	static String Valor2(double v) {
		return String.format(Locale.ROOT, "%.2f", Math.abs(v));
	}

	private static boolean DataAMD(String s) {
		return s != null && s.matches("\\d{4}-\\d\\d-\\d\\d.*");
	}

	//--------------------------------------------------------------------------------- Arredondamentos

	/**
	 * campo: 1 Valor, 2 Iva, 3 Desc, 4 MerLin, 5 DescLin, 6 IvaLin, 7 MerGeral, 8 DescGeral, 9
	 * IvaGeral, 10 TotalGeral. A client without a rounding type (0) takes ParamGeral's client
	 * rounding; with none there either, v comes back as it is.
	 */
	public static double ArredondaValores_Cli(CTabClientes cli, double v, int campo) {
		if (campo < 1 || campo > 10) return v;
		CTabParamGeral p = MainMod.config_ParamGeral;
		int[] arre = { p.CliArreValor, p.CliArreIva, p.CliArreDesc, p.CliArreMerLin, p.CliArreDescLin, p.CliArreIvaLin,
				p.CliArreMerGeral, p.CliArreDescGeral, p.CliArreIvaGeral, p.CliArreTotalGeral };
		int[] dec = { p.CliDecValor, p.CliDecIva, p.CliDecDesc, p.CliDecMerLin, p.CliDecDescLin, p.CliDecIvaLin,
				p.CliDecMerGeral, p.CliDecDescGeral, p.CliDecIvaGeral, p.CliDecTotalGeral };
		if (cli != null) {
			int[] a = { cli.ArreValor, cli.ArreIva, cli.ArreDesc, cli.ArreMerLin, cli.ArreDescLin, cli.ArreIvaLin,
					cli.ArreMerGeral, cli.ArreDescGeral, cli.ArreIvaGeral, cli.ArreTotalGeral };
			int[] d = { cli.DecValor, cli.DecIva, cli.DecDesc, cli.DecMerLin, cli.DecDescLin, cli.DecIvaLin,
					cli.DecMerGeral, cli.DecDescGeral, cli.DecIvaGeral, cli.DecTotalGeral };
			if (a[campo - 1] != 0) {
				arre = a;
				dec = d;
			}
		}
		if (arre[campo - 1] == 0) return v;
		return Funcoes.double_Arredonda(v, dec[campo - 1], arre[campo - 1]);
	}

	//--------------------------------------------------------------------------------- Preços e descontos

	/** Price list "1".."7": the client's (PrecoStock), else the user's, else "1". */
	private static String Precario(CTabClientes cli) {
		String p = cli == null ? "" : nz(cli.PrecoStock).trim();
		if (!p.matches("[1-7]")) p = nz(MainMod.config_UtilConfGeral.Precario).trim();
		return p.matches("[1-7]") ? p : "1";
	}

	/** dblResult: the product's price in the client's price list; strResult: that list. */
	public static RetDiversos GetPrecosProdutos_CliPreco(CTabClientes cli, CTabProdutos pro) {
		RetDiversos r = new RetDiversos();
		double[] pv = { pro.PrecoVenda1, pro.PrecoVenda2, pro.PrecoVenda3, pro.PrecoVenda4, pro.PrecoVenda5,
				pro.PrecoVenda6, pro.PrecoVenda7 };
		r.strResult = Precario(cli);
		r.dblResult = pv[Integer.parseInt(r.strResult) - 1];
		r.boolResult = true;
		return r;
	}

	public static String GetPrecosProdutos_CliPrecario(CTabClientes cli, CTabProdutos pro) {
		return Precario(cli);
	}

	/**
	 * The client's tabled discount, else the client's three discounts when any is set, else the
	 * product's tabled discount, else the product's sale discounts.
	 */
	public static C3Descontos GetDescontosProdutos_Cli(DB_Empresa db, CTabClientes cli, CTabProdutos pro) {
		C3Descontos d = DescontoTabelado(db, cli.DescontoTabelado);
		if (d != null) return d;
		if (cli.Desconto1 != 0 || cli.Desconto2 != 0 || cli.Desconto3 != 0)
			return new C3Descontos(cli.Desconto1, cli.Desconto2, cli.Desconto3);
		d = DescontoTabelado(db, pro.DescontoTabelado);
		return d != null ? d : new C3Descontos(pro.DescontoVenda1, pro.DescontoVenda2, pro.DescontoVenda3);
	}

	private static C3Descontos DescontoTabelado(DB_Empresa db, String codigo) {
		if (nz(codigo).trim().length() == 0) return null;
		Cursor c = db.Database().rawQuery("Select Desconto1, Desconto2, Desconto3 from TabDescontosTabelados Where Codigo=?",
				new String[] { codigo });
		C3Descontos d = c.moveToFirst() ? new C3Descontos(c.getDouble(0), c.getDouble(1), c.getDouble(2)) : null;
		c.close();
		return d;
	}

	/** The lot's own price (TabProdutoLotePreco) when it has one above zero, else preco. */
	public static double Preco_Lote(Context ctx, String produto, String lote, double preco) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		double p = 0;
		if (FuncoesDB.Table_Exists(db, "TabProdutoLotePreco"))
			p = SomaSQL(db.Database(), "Select Preco from TabProdutoLotePreco Where Produto=? and Lote=? and IfNull(Preco,0)>0",
					new String[] { nz(produto), nz(lote) });
		db.close();
		return p > 0 ? p : preco;
	}

	/**
	 * "" when the discounts are within the user's limits (LimitaDescontos) and the client's
	 * (ActivaCtrlDescMax); else the message for the first one above its limit. Zero passes.
	 */
	public static String DescontosMax_Utilizador(Context ctx, double desc1, double desc2, double desc3, double descGeral,
			String cliente, String produto, String tipo) {
		double[] d = { desc1, desc2, desc3 };
		CTabUtilConfGeral u = MainMod.config_UtilConfGeral;
		if (u.LimitaDescontos == 1) {
			double[] lim = { u.LimitDesc1, u.LimitDesc2, u.LimitDesc3 };
			for (int i = 0; i < 3; i++)
				if (d[i] > lim[i])
					return "O desconto " + (i + 1) + " não pode ser superior a " + Funcoes.string_FDNum(lim[i], 2) + "%!";
		}
		CTabClientes cli = new CTabClientes(ctx, cliente);
		if (cli.ActivaCtrlDescMax == 1) {
			double[] lim = { cli.DescMaxC1, cli.DescMaxC2, cli.DescMaxC3 };
			for (int i = 0; i < 3; i++)
				if (d[i] > lim[i])
					return "O desconto " + (i + 1) + " não pode ser superior a " + Funcoes.string_FDNum(lim[i], 2)
							+ "% para o cliente " + cliente + "!";
		}
		return "";
	}

	/**
	 * Bonus of the TabBonus rule of the product valid on data (the client's own rule first) at the
	 * highest TabBonusPatamares step reached: the step's bonus for every full step quantity.
	 */
	public static FuncoesWEuroGest_GetBonus_RET GetBonus(Context ctx, String cliente, String produto, String data, double quant) {
		FuncoesWEuroGest_GetBonus_RET r = new FuncoesWEuroGest_GetBonus_RET();
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select IfNull(B.ProdutoBonus,'') as ProdutoBonus, IfNull(B.AplicaPercDeduz,0) as Deduz,"
				+ " P.Quantidade, P.Bonus from TabBonus B Inner Join TabBonusPatamares P on P.Codigo=B.Codigo"
				+ " Where B.Produto=? and (IfNull(B.Cliente,'')='' or B.Cliente=?)"
				+ " and (IfNull(B.DataInicial,'')='' or B.DataInicial<=?) and (IfNull(B.DataFinal,'')='' or B.DataFinal>=?)"
				+ " and P.Quantidade>0 and P.Quantidade<=? Order by IfNull(B.Cliente,'')='', P.Quantidade Desc Limit 1",
				new String[] { produto, cliente, data, data, String.valueOf(quant) });
		if (c.moveToFirst()) {
			r.GetBonus_RET = Math.floor(quant / cd(c, "Quantidade")) * cd(c, "Bonus");
			r.strProduto_RET = cs(c, "ProdutoBonus");
			r.strComDeducao_RET = cd(c, "Deduz") == 1 ? "S" : "N";
		}
		c.close();
		db.close();
		return r;
	}

	/** "S" for the generic products of ParamGeral (ProdDiversos, ProdDiversos2), else "N". */
	public static String CheckProdutoDiversos(String produto) {
		String p = nz(produto).trim();
		CTabParamGeral pg = MainMod.config_ParamGeral;
		return p.length() > 0 && (p.equalsIgnoreCase(pg.ProdDiversos.trim()) || p.equalsIgnoreCase(pg.ProdDiversos2.trim())) ? "S" : "N";
	}

	//--------------------------------------------------------------------------------- Outros impostos

	/**
	 * The product's other taxes (ProdutosImpostos with their ImpostosConfig), only those in the
	 * client's "§"-separated list when it has any. Values are set by calculaImpostosCli.
	 */
	public static ArrayList<DocLinhaImposto> getImpostosProduto(DB_Empresa db, CTabProdutos pro, String impostosCli, String cliFor) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(pro.Codigo);
		StringBuilder sql = new StringBuilder("Select P.Codigo, IfNull(P.ValorUnitario,0) as ValorUnitario, IfNull(P.Factor1,0) as Factor1,"
				+ " IfNull(P.Factor2,0) as Factor2, IfNull(P.Factor3,0) as Factor3, IfNull(P.UltValorComIVA,0) as UltValorComIVA,"
				+ " IfNull(C.Incid_Iliquido,0) as Incid_Iliquido, IfNull(C.Incid_Desconto,0) as Incid_Desconto,"
				+ " IfNull(C.ValorResulSujeitoIva,0) as ValorResulSujeitoIva, IfNull(C.CalculaPrecoZero,0) as CalculaPrecoZero,"
				+ " IfNull(C.ConvertePV1,0) as ConvertePV1, IfNull(C.ConvertePV2,0) as ConvertePV2, IfNull(C.ConvertePV3,0) as ConvertePV3,"
				+ " IfNull(C.ConvertePV4,0) as ConvertePV4, IfNull(C.MotivoIseIva,'') as MotivoIseIva, IfNull(C.ActUPC,0) as ActUPC"
				+ " from ProdutosImpostos P Inner Join ImpostosConfig C on C.Codigo=P.Codigo Where P.Produto=?");
		StringBuilder in = new StringBuilder();
		for (String imp : nz(impostosCli).split("§")) {
			if (imp.trim().length() == 0) continue;
			in.append(in.length() > 0 ? ",?" : "?");
			args.add(imp);
		}
		if (in.length() > 0) sql.append(" and P.Codigo in (").append(in).append(")");
		sql.append(" Order by P.Codigo");
		ArrayList<DocLinhaImposto> lista = new ArrayList<DocLinhaImposto>();
		Cursor c = db.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));
		while (c.moveToNext()) {
			DocLinhaImposto i = new DocLinhaImposto();
			i.CodigoImposto = cs(c, "Codigo");
			i.cfg_ValorUnitario = cd(c, "ValorUnitario");
			i.cfg_Factor1 = cd(c, "Factor1");
			i.cfg_Factor2 = cd(c, "Factor2");
			i.cfg_Factor3 = cd(c, "Factor3");
			i.cfg_UltValorComIva = cd(c, "UltValorComIVA");
			i.cfg_Incid_Iliquido = (int) cd(c, "Incid_Iliquido");
			i.cfg_Incid_Desconto = (int) cd(c, "Incid_Desconto");
			i.cfg_ValorResulSujeitoIva = (int) cd(c, "ValorResulSujeitoIva");
			i.cfg_CalculaPrecoZero = (int) cd(c, "CalculaPrecoZero");
			i.cfg_ConvertePV1 = cd(c, "ConvertePV1");
			i.cfg_ConvertePV2 = cd(c, "ConvertePV2");
			i.cfg_ConvertePV3 = cd(c, "ConvertePV3");
			i.cfg_ConvertePV4 = cd(c, "ConvertePV4");
			i.cfg_MotivoIseIva = cs(c, "MotivoIseIva");
			i.cfg_ActUPC = cd(c, "ActUPC") == 1;
			lista.add(i);
		}
		c.close();
		return lista;
	}

	public static ArrayList<DocLinhaImposto> getImpostosProduto(Context ctx, CTabProdutos pro, String impostosCli, String cliFor) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			return getImpostosProduto(db, pro, impostosCli, cliFor);
		} finally {
			db.close();
		}
	}

	/**
	 * Per tax: with Incid_Iliquido the incidence is the line value (less the discount with
	 * Incid_Desconto) and ValorUnitario a percentage of it; else ValorUnitario per unit, times the
	 * factors that are set. Nothing at price zero unless CalculaPrecoZero. With
	 * ValorResulSujeitoIva the tax bears the line's VAT.
	 */
	public static ArrayList<DocLinhaImposto> calculaImpostosCli(ArrayList<DocLinhaImposto> impostos, CTabClientes cli, double quant,
			double preco, double valorIliq, double descTotal, String ivaTab, double ivaTaxa) {
		for (DocLinhaImposto i : impostos) {
			i.ValorUnitario = i.cfg_ValorUnitario;
			i.Factor1 = i.cfg_Factor1;
			i.Factor2 = i.cfg_Factor2;
			i.Factor3 = i.cfg_Factor3;
			i.UltValorComIva = i.cfg_UltValorComIva;
			i.Quantidade = quant;
			if (preco == 0 && i.cfg_CalculaPrecoZero != 1) {
				i.Incidencia = 0;
				i.Imposto = 0;
			} else if (i.cfg_Incid_Iliquido == 1) {
				i.Incidencia = valorIliq - (i.cfg_Incid_Desconto == 1 ? descTotal : 0);
				i.Imposto = i.Incidencia * i.ValorUnitario / 100;
			} else {
				double f = 1;
				for (double x : new double[] { i.Factor1, i.Factor2, i.Factor3 }) if (x != 0) f *= x;
				i.Incidencia = quant;
				i.Imposto = quant * i.ValorUnitario * f;
			}
			i.Imposto = ArredondaValores_Cli(cli, i.Imposto, 6);
			boolean sujeito = i.cfg_ValorResulSujeitoIva == 1;
			i.IvaTab = sujeito ? nz(ivaTab) : "";
			i.IvaTaxa = sujeito ? ivaTaxa : 0;
			i.IvaVal = sujeito ? ArredondaValores_Cli(cli, i.Imposto * ivaTaxa / 100, 6) : 0;
		}
		return impostos;
	}

	/**
	 * Sum of Imposto of the line's other taxes; todos false keeps only those subject to VAT, and a
	 * non-blank codigoImposto only that tax.
	 */
	public static double Get_Imposto_ImpostosMovProduto(Context ctx, String produto, String identifica, String cliFor, String terceiro,
			String tipo, String numero, String ano, boolean todos, String codigoImposto) {
		return SomaImpostosLinha(ctx, "Imposto", identifica, tipo, numero, ano, todos, codigoImposto);
	}

	/** Sum of the VAT charged on the line's other taxes. */
	public static double Get_IVA_ImpostosMovProduto(Context ctx, String produto, String identifica, String cliFor, String terceiro,
			String tipo, String numero, String ano) {
		return SomaImpostosLinha(ctx, "ValorIva", identifica, tipo, numero, ano, true, "");
	}

	private static double SomaImpostosLinha(Context ctx, String campo, String identifica, String tipo, String numero, String ano,
			boolean todos, String codigoImposto) {
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(tipo, numero, ano, identifica));
		String sql = "Select Sum(" + campo + ") from ImpostosMovProduto Where Tipo=? and Numero=? and Ano=? and Identifica=?"
				+ " and IfNull(Estado,'')<>'A'" + (todos ? "" : " and IfNull(TabIVA,'')<>''");
		if (nz(codigoImposto).trim().length() > 0) {
			sql += " and CodigoImposto=?";
			args.add(codigoImposto);
		}
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		double r = SomaSQL(db.Database(), sql, Funcoes.stringarray_ArrayList2Array(args));
		db.close();
		return r;
	}

	/**
	 * Appends one entry per other tax of the document (ResIvaOutrosImp): Codigo the tax, ValIva and
	 * Incidencia its amount, Taxa its VAT rate, MotivoIse the exemption text when it bears no VAT.
	 */
	public static void AddImpostosToResumoIva(Context ctx, String tipo, String numero, String ano, ArrayList<DocIva> resumo) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select I.CodigoImposto, Max(IfNull(I.TaxaIVA,0)) as TaxaIVA, Sum(I.Imposto) as Imposto,"
				+ " Sum(IfNull(I.ValorIva,0)) as ValorIva, IfNull(TabIva.MotivoIseIva,'') as MotivoIse from ImpostosMovProduto I"
				+ " Left Outer Join TabIva on TabIva.Codigo=I.TabIVA Where I.Tipo=? and I.Numero=? and I.Ano=? and IfNull(I.Estado,'')<>'A'"
				+ " Group by I.CodigoImposto, IfNull(I.TabIVA,'') Order by I.CodigoImposto", new String[] { tipo, numero, ano });
		while (c.moveToNext()) {
			DocIva d = new DocIva();
			d.Codigo = cs(c, "CodigoImposto");
			d.Incidencia = cd(c, "Imposto");
			d.ValIva = d.Incidencia;
			d.Taxa = cd(c, "TaxaIVA");
			d.MotivoIse = cd(c, "ValorIva") == 0 ? cs(c, "MotivoIse") : "";
			d.ResIvaOutrosImp = true;
			resumo.add(d);
		}
		c.close();
		db.close();
	}

	/**
	 * false when codIva would be a seventh VAT code in the open document of tipo for the client
	 * (modelo "E": order lines, else invoice lines).
	 */
	public static boolean Check6Ivas(Context ctx, String tipo, String cliente, String codIva, String modelo) {
		String sql = "E".equals(modelo)
				? "Select Distinct IfNull(IvaTabela,'') from MovEncLin Where Tipo=? and Numero='' and Terceiro=? and Utilizador=?"
				: "Select Distinct IfNull(IvaTabela,'') from MovProduto Where Tipo=? and Numero='' and Fechado='N' and CliFor='C' and Terceiro=? and Utilizador=?";
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, new String[] { tipo, cliente, MainMod.config_ExportVendedores.UtilAssoc });
		int outros = 0;
		boolean tem = false;
		while (c.moveToNext()) {
			if (c.getString(0).trim().length() == 0) continue;
			if (c.getString(0).equalsIgnoreCase(nz(codIva))) tem = true;
			else outros++;
		}
		c.close();
		db.close();
		return tem || outros < 6;
	}

	//--------------------------------------------------------------------------------- Stocks

	private static String WhereChaveStock() {
		StringBuilder w = new StringBuilder("Codigo=?");
		for (int i = 1; i < CHAVE_STOCK.length; i++) w.append(" and IfNull(").append(CHAVE_STOCK[i]).append(",'')=?");
		return w.toString();
	}

	/** Adds quant to QuantExiste of the stock row of this key; a missing row is created. */
	public static void UpdateProdutosExistencias(DB_Empresa db, String produto, String localizacao, String lote, String estacao,
			String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornece, double quant) {
		String[] chave = { nz(produto), nz(localizacao), nz(lote), nz(estacao), nz(sexo), nz(referencia), nz(modelo), nz(cor),
				nz(tamanho), nz(comprimento), nz(fornece) };
		SQLiteDatabase d = db.Database();
		Cursor c = d.rawQuery("Select NumRegisto from ProdutosExistencias Where " + WhereChaveStock(), chave);
		boolean existe = c.moveToFirst();
		c.close();
		if (existe) {
			Object[] args = new Object[chave.length + 1];
			args[0] = quant;
			System.arraycopy(chave, 0, args, 1, chave.length);
			d.execSQL("Update ProdutosExistencias Set QuantExiste=IfNull(QuantExiste,0)+? Where " + WhereChaveStock(), args);
		} else {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < chave.length; i++) cv.put(CHAVE_STOCK[i], chave[i]);
			cv.put("Armazem", MainMod.config_ExportVendedores.Armazem);
			cv.put("QuantIni", 0d);
			cv.put("QuantExiste", quant);
			d.insertOrThrow("ProdutosExistencias", null, cv);
		}
	}

	/**
	 * Net quantity out of the stock key by the device's own movements up to dataFim: S+ and E-
	 * count out, S- and E+ back in. Cancelled lines are left out.
	 */
	public static double CalcSaidasAteData(Context ctx, DB_Empresa db, String produto, String dataFim, String localizacao, String lote,
			String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornece) {
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(nz(produto), nz(localizacao), nz(lote), nz(estacao), nz(sexo),
				nz(referencia), nz(modelo), nz(cor), nz(tamanho), nz(comprimento), nz(fornece)));
		String sql = "Select Sum(case when AfectaStk in ('S+','E-') then QuantNormal when AfectaStk in ('S-','E+') then -QuantNormal else 0 end)"
				+ " from MovProduto Where " + WhereChaveStock() + " and IfNull(Estado,'')<>'A' and IfNull(RegistoServer,0)=0";
		if (nz(dataFim).trim().length() > 0) {
			sql += " and Data<=?";
			args.add(dataFim);
		}
		return SomaSQL(db.Database(), sql, Funcoes.stringarray_ArrayList2Array(args));
	}

	//--------------------------------------------------------------------------------- Clientes

	/** Client balance before dataIni, as the statement lists it: D and S rows in DA, C and S in CA. */
	public static SaldoAnt CalcSaldoAnt(Context ctx, String cliente, String dataIni, String dataFim, String sqlExtra) {
		SaldoAnt s = new SaldoAnt();
		String sinal = "(case substr(Afecta,2,1) when '+' then TotalDoc when '-' then -TotalDoc else 0 end)";
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Sum(case when substr(Afecta,1,1) in ('D','S') then " + sinal + " else 0 end),"
				+ " Sum(case when substr(Afecta,1,1) in ('C','S') then " + sinal + " else 0 end) from MovCliente"
				+ " Where Codigo=? and Data<? and IfNull(Estado,'')<>'A' and Afecta<>'NA' and IfNull(SoParaAtrib,0)=0 " + nz(sqlExtra),
				new String[] { cliente, dataIni });
		if (c.moveToFirst()) {
			s.DA = c.getDouble(0);
			s.CA = c.getDouble(1);
			s.Saldo = s.DA - s.CA;
		}
		c.close();
		db.close();
		return s;
	}

	public static boolean ClienteComMovCliente(Context ctx, String cliente) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		boolean r = SomaSQL(db.Database(), "Select Count(*) from MovCliente Where Codigo=?", new String[] { cliente }) > 0;
		db.close();
		return r;
	}

	/** A client whose situation (TabSituacao) does not move is blocked; avisa shows why. */
	public static boolean isClienteBloqueadoEncomendas(Context ctx, String cliente, boolean avisa) {
		CTabSituacao st = new CTabSituacao();
		if (!st.LoadDB(ctx, new CTabClientes(ctx, cliente).Situacao) || st.Movimenta != 0) return false;
		if (avisa) Avisa(ctx, "Cliente Bloqueado!\n" + st.NotaBloqueio);
		return true;
	}

	/** The client's sujeito passivo status is known: set in the file, or the final consumer NIF. */
	public static boolean CheckSujeitoPassivo(Context ctx, String cliente) {
		CTabClientes cli = new CTabClientes(ctx, cliente);
		return cli.SujeitoPassivo != -1 || cli.Contribuinte.trim().equals("999999990");
	}

	/**
	 * Debit types (D+) for a client with a controlled current account (ControlaContaCorrente):
	 * Val 0 when the balance plus valor goes over LimiteCredito; Val 1 otherwise.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET LimiteDebito_Cliente(Context ctx, String cliente, CTabTipoMov tm, double valor) {
		if (tm == null || !tm.AfectaCli.equals("D+")) return ValMsg(true, 1, "");
		CTabClientes cli = new CTabClientes(ctx, cliente);
		if (cli.ControlaContaCorrente != 1) return ValMsg(true, 1, "");
		double saldo = cli._getSaldo(ctx, cliente, "") + valor;
		if (saldo <= cli.LimiteCredito) return ValMsg(true, 1, "");
		return ValMsg(false, 0, "O cliente " + cliente + " ultrapassa o seu limite de débito ("
				+ Funcoes.string_FDNum(cli.LimiteCredito, 2) + ")!\nSaldo com este documento: " + Funcoes.string_FDNum(saldo, 2));
	}

	/**
	 * Overdue documents (D+ with balance, due more than DocVencDiasControlo days ago). The message
	 * comes when the client gets warnings or the type is blocked for him; boolResult false blocks
	 * (DocVencBloqueiaGuias, -Devolucoes or -Facturas by the kind of type).
	 */
	public static RetDiversos Controlo_Doc_Vencidos(Context ctx, String cliente, String tipo) {
		RetDiversos r = new RetDiversos();
		r.boolResult = true;
		CTabClientes cli = new CTabClientes(ctx, cliente);
		CTabTipoMov tm = new CTabTipoMov();
		tm.LoadDB(ctx, tipo);
		boolean bloqueia = (tm.GuiaTransp == 1 ? cli.DocVencBloqueiaGuias
				: tm.Devolucao == 1 ? cli.DocVencBloqueiaDevolucoes : cli.DocVencBloqueiaFacturas) == 1;
		if (!bloqueia && cli.DocVencRecebeAviso != 1) return r;
		String limite = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -cli.DocVencDiasControlo, new GregorianCalendar()));
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Count(*), Sum(SaldoDoc) from MovCliente Where Codigo=? and Afecta='D+'"
				+ " and IfNull(Estado,'')<>'A' and IfNull(SoParaAtrib,0)=0 and SaldoDoc>0 and IfNull(DataVenc,'')<>'' and DataVenc<?",
				new String[] { cliente, limite });
		if (c.moveToFirst() && c.getInt(0) > 0) {
			r.retMsg = "O cliente tem " + c.getInt(0) + " documento(s) vencido(s) no valor de " + Funcoes.string_FDNum(c.getDouble(1), 2) + "!";
			if (bloqueia) {
				r.boolResult = false;
				r.retMsg += "\nNão pode emitir este tipo de documento.";
			}
		}
		c.close();
		db.close();
		return r;
	}

	/** The type's module must be of the entity's side ("C"/"F"); a self-billing type needs the entity's agreement. */
	public static FuncoesWEuroGest_Val_Msg_RET TipoEntidade_TipoMov(Context ctx, String cliFor, String entidade, String tipo) {
		CTabTipoMov tm = new CTabTipoMov();
		if (!tm.LoadDB(ctx, tipo)) return ValMsg(false, 0, "O tipo de movimento " + tipo + " não existe!");
		boolean cli = !"F".equals(cliFor);
		String m = tm.Modulo;
		if (cli ? (m.equals("FO") || m.equals("FF")) : (m.equals("CL") || m.equals("FC")))
			return ValMsg(false, 0, "O tipo de movimento " + tipo + " - " + tm.Descricao + " não se aplica a " + (cli ? "clientes" : "fornecedores") + "!");
		if (tm.AutoFacturacao == 1 && Funcoes.int_GetFieldValue(ctx, "Select IfNull(AutoFacturacao,0) as AF from " + (cli ? "Clientes" : "Fornece")
				+ " Where Codigo=?", "AF", new String[] { entidade }, MainMod.DB_EmpresaName) != 1)
			return ValMsg(false, 0, "O tipo de movimento " + tipo + " é de autofaturação e a entidade " + entidade + " não tem acordo de autofaturação!");
		return ValMsg(true, 1, "");
	}

	/**
	 * IVA de caixa: Val 0 (blocked) for a type of the regime when the company is not in it; -1
	 * (confirm) when client and type disagree on the regime; 1 otherwise.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET IvaCaixa_ValidaIntervenientes(Context ctx, CTabClientes cli, CTabTipoMov tm) {
		if (tm.IvaCaixa == 1 && MainMod.config_ParamGeral.IvaCaixa != 1)
			return ValMsg(false, 0, "O tipo de movimento " + tm.Codigo + " é de IVA de caixa e a empresa não está nesse regime!\nNão pode emitir documentos deste tipo.");
		if (cli.IVACaixa == 1 && tm.IvaCaixa == 0)
			return ValMsg(false, -1, "O cliente está no regime de IVA de caixa e o tipo de movimento " + tm.Codigo + " não é de IVA de caixa.");
		if (cli.IVACaixa == 0 && tm.IvaCaixa == 1)
			return ValMsg(false, -1, "O tipo de movimento " + tm.Codigo + " é de IVA de caixa e o cliente não está nesse regime.");
		return ValMsg(true, 1, "");
	}

	/**
	 * FS (simplified invoice) limits of ParamGeral when FS_AplicaLimites: a retailer selling to a
	 * non-taxable person up to FS_LimiteBens, else up to FS_LimiteBensServicos, with or without
	 * VAT as set; FS_NaoPermirirFecharComIvaIsento refuses exempt VAT codes. "" = ok.
	 */
	public static String CheckLimiteFS(Context ctx, CTabTipoMov tm, CTabClientes cli, String iva1, String iva2, String iva3, String iva4,
			String iva5, String iva6, double totDoc, double totIva, String sujPassivo) {
		if (!tm.TipoMovClassifica.equals("FS")) return "";
		CTabParamGeral p = MainMod.config_ParamGeral;
		if (p.FS_NaoPermirirFecharComIvaIsento == 1) {
			DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			String isento = "";
			for (String iva : new String[] { iva1, iva2, iva3, iva4, iva5, iva6 })
				if (isento.length() == 0 && nz(iva).trim().length() > 0
						&& SomaSQL(db.Database(), "Select Count(*) from TabIva Where Codigo=? and Taxa=0", new String[] { iva }) > 0) isento = iva;
			db.close();
			if (isento.length() > 0) return "Não pode emitir faturas simplificadas com IVA isento (" + isento + ")!";
		}
		if (p.FS_AplicaLimites != 1) return "";
		String sp = nz(sujPassivo).trim().length() > 0 ? sujPassivo.trim() : String.valueOf(cli.SujeitoPassivo);
		boolean bens = p.Retalhista == 1 && !sp.equals("1");
		double limite = bens ? p.FS_LimiteBens : p.FS_LimiteBensServicos;
		double valor = (bens ? p.FS_LimitesComIVA : p.FS_LimiteBensServicosComIVA) == 1 ? totDoc : totDoc - totIva;
		if (limite <= 0 || Math.abs(valor) <= limite) return "";
		return "O valor do documento (" + Funcoes.string_FDNum(Math.abs(valor), 2) + ") ultrapassa o limite de "
				+ Funcoes.string_FDNum(limite, 2) + " das faturas simplificadas!";
	}

	/** false when the return would go over the quantity of the product sold in that document. */
	public static boolean VerControloDevolucao(Context ctx, String cliente, String tipo, String numero, String ano, String produto, double quant) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		SQLiteDatabase d = db.Database();
		double vendida = SomaSQL(d, "Select Sum(QuantNormal) from MovProduto Where Codigo=? and Tipo=? and Numero=? and Ano=? and Terceiro=?"
				+ " and CliFor='C' and IfNull(Estado,'')<>'A'", new String[] { produto, tipo, numero, ano, cliente });
		double devolvida = SomaSQL(d, "Select Sum(QuantNormal) from MovProduto Where Codigo=? and Terceiro=? and CliFor='C'"
				+ " and IfNull(Estado,'')<>'A' and ChaveDevolucao=?", new String[] { produto, cliente, ano + numero + tipo });
		db.close();
		return devolvida + quant <= vendida;
	}

	/** "" when the user may use that cash box (tipo "caixa") or bank/account ("banco", "conta"); else the code. */
	public static String AcessoCaixaBanco(Context ctx, String caixa, String banco, String conta, String tipo, boolean avisa) {
		CTabUtilConfGeral u = MainMod.config_UtilConfGeral;
		String r = "";
		if (tipo.equals("caixa")) {
			if (u.Caixa.trim().length() == 0 || u.Caixa.trim().equalsIgnoreCase(nz(caixa).trim()) || u.AltCaixa.equals("1")) r = nz(caixa);
		} else if (u.Bancos.trim().length() == 0 || Arrays.asList(u.Bancos.trim().split("[;,§\\s]+")).contains(nz(banco).trim())) {
			r = nz(tipo.equals("conta") ? conta : banco);
		}
		if (r.length() == 0 && avisa) Avisa(ctx, "Não tem acesso a " + (tipo.equals("caixa") ? "este caixa!" : "este banco!"));
		return r;
	}

	/** Cash/bank rows that reflect another movement are deleted only where UtilConfGeral allows it. */
	public static RetDiversos Pode_Eliminar_Documento_Reflectido(String moduloOrigem, String modulo, String tipo, String numero, String ano,
			String bancoTipoOrigem, String bancoNumOrigem, String bancoAnoOrigem) {
		RetDiversos r = new RetDiversos();
		CTabUtilConfGeral u = MainMod.config_UtilConfGeral;
		String doc = "O documento " + tipo + " Nº." + numero + " de " + ano;
		if (nz(bancoTipoOrigem).trim().length() > 0 && u.PermiteEliminarMovBancoReflectidos != 1)
			r.retMsg = doc + " é a reflexão do movimento bancário " + bancoTipoOrigem + " Nº." + bancoNumOrigem + " de " + bancoAnoOrigem
					+ " e não pode ser eliminado!";
		else if (nz(moduloOrigem).trim().length() > 0 && !moduloOrigem.equals(modulo)
				&& ("BA".equals(modulo) ? u.PermiteEliminarMovBancoReflectidos : u.PermiteEliminarMovCaixaReflectidos) != 1)
			r.retMsg = doc + " é a reflexão de um documento do módulo " + moduloOrigem + " e não pode ser eliminado!";
		r.boolResult = r.retMsg.length() == 0;
		return r;
	}

	//--------------------------------------------------------------------------------- Datas, lotes, séries

	/** A valid date, not before the year AnoCalculo nor before ParamGeral's open date (DataEmAberto). */
	public static RetDiversos VerDatas(String data) {
		RetDiversos r = new RetDiversos();
		CTabParamGeral p = MainMod.config_ParamGeral;
		if (!DataAMD(data) || Funcoes.gregoriancalendar_GetCalendarFromDataAMD(data.substring(0, 10)) == null)
			r.retMsg = "A data indicada não é válida!";
		else if (p.AnoCalculo.trim().length() > 0 && data.substring(0, 4).compareTo(p.AnoCalculo.trim()) < 0)
			r.retMsg = "O Ano da data não pode ser inferior a " + p.AnoCalculo + "!";
		else if (DataAMD(p.DataEmAberto) && data.substring(0, 10).compareTo(p.DataEmAberto.substring(0, 10)) < 0)
			r.retMsg = "A data não pode ser anterior a " + Funcoes.string_gData(p.DataEmAberto.substring(0, 10)) + " (período em aberto)!";
		r.boolResult = r.retMsg.length() == 0;
		return r;
	}

	/** With ParamGeral.ControloDiasData above zero, the date may be at most that many days from today. */
	public static RetDiversos Controlo_DiasData(String data) {
		RetDiversos r = new RetDiversos();
		int dias = MainMod.config_ParamGeral.ControloDiasData;
		if (dias > 0 && Math.abs(Funcoes.int_DateDiff("d", Funcoes.string_getCurrentDateAMD(), data)) > dias)
			r.retMsg = "A data " + Funcoes.string_gData(data) + " não pode distar mais de " + dias + " dia(s) da data atual!";
		r.boolResult = r.retMsg.length() == 0;
		return r;
	}

	/**
	 * With NaoPermiteLanLoteExpirado, a lot that expires within NaoPermiteLanLoteExpiradoMeses
	 * months (or already expired) gives Val 0 and the question; else Val 1.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET ControloDataLoteNumMeses(CTabUtilConfGeral cfg, String lote, String dataValidade) {
		if (cfg.NaoPermiteLanLoteExpirado != 1 || !DataAMD(dataValidade)) return ValMsg(true, 1, "");
		GregorianCalendar limite = new GregorianCalendar();
		limite.add(Calendar.MONTH, cfg.NaoPermiteLanLoteExpiradoMeses);
		String validade = dataValidade.substring(0, 10);
		if (validade.compareTo(Funcoes.string_GetAMDFromCalendar(limite)) >= 0) return ValMsg(true, 1, "");
		String msg = validade.compareTo(Funcoes.string_getCurrentDateAMD()) < 0 ? " expirou em " + Funcoes.string_gData(validade)
				: " expira em " + Funcoes.string_gData(validade) + ", a menos de " + cfg.NaoPermiteLanLoteExpiradoMeses + " mes(es)";
		return ValMsg(false, 0, "O lote " + lote + msg + "!\nContinuar?");
	}

	/** The series' AT validation code (TabTipoMovSeriesAT.CodigoValidacao), "" without one. */
	private static String CodigoValidacaoSerie(DB_Empresa db, String tipo, String ano) {
		try {
			return Funcoes.string_getFieldValue(db, "Select CodigoValidacao from TabTipoMovSeriesAT Where Tipo=? and Ano=?",
					new String[] { tipo, ano }, "CodigoValidacao").trim();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * From the year QRCode_AnoIniValidaSeries on, the series (type and year) must have its AT
	 * validation code; avisa shows the refusal.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET ValidaSeriesTabTipoMov(Context ctx, String tipo, String data, boolean avisa) {
		String ini = MainMod.config_ParamGeral_OutrosDados.QRCode_AnoIniValidaSeries.trim();
		String ano = Funcoes.Mid(data, 0, 4);
		if (nz(tipo).trim().length() == 0 || ini.length() == 0 || ano.compareTo(ini) < 0) return ValMsg(true, 1, "");
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		boolean ok = CodigoValidacaoSerie(db, tipo, ano).length() > 0;
		db.close();
		if (ok) return ValMsg(true, 1, "");
		FuncoesWEuroGest_Val_Msg_RET r = ValMsg(false, 0, "A série do tipo de movimento " + tipo + " do ano " + ano
				+ " não está comunicada à AT (sem código de validação)!\nNão pode emitir documentos desta série.");
		if (avisa) Avisa(ctx, r.Msg);
		return r;
	}

	//--------------------------------------------------------------------------------- Guias

	public static boolean IsDocTransporte(String classifica) {
		return Arrays.asList("GR", "GT", "GA", "GC", "GD").contains(nz(classifica).trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * With a number: the guide references of the document's lines when they are not all the same
	 * (then each line prints its own), else "". Without: the products of the open document of tipo
	 * for the client and user that are not in the last transport guide of the device.
	 */
	public static String CheckGuiasDocumento(Context ctx, String tipo, String numero, String ano, String cliente, String utilizador) {
		StringBuilder r = new StringBuilder();
		CTabExportVendedores ev = MainMod.config_ExportVendedores;
		Cursor c;
		boolean doc = nz(numero).trim().length() > 0;
		if (!doc && ev.LastGuiaNum.trim().length() == 0) return "";
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		if (doc) c = db.Database().rawQuery("Select Distinct IfNull(GuiaRef,'') from MovProduto Where Tipo=? and Numero=? and Ano=?",
				new String[] { tipo, numero, ano });
		else c = db.Database().rawQuery("Select Distinct L.Codigo from MovProduto L Where L.Tipo=? and L.Numero='' and L.Fechado='N'"
				+ " and L.CliFor='C' and L.Terceiro=? and L.Utilizador=? and Not Exists (Select 1 from MovProduto G"
				+ " Where G.Tipo=? and G.Numero=? and G.Ano=? and G.Codigo=L.Codigo) Order by L.Codigo",
				new String[] { tipo, cliente, utilizador, ev.LastGuiaTipo, ev.LastGuiaNum, ev.LastGuiaAno });
		while (c.moveToNext()) {
			String v = nz(c.getString(0)).trim();
			if (v.length() == 0) continue;
			if (r.length() > 0) r.append(", ");
			r.append(v);
		}
		if (doc && c.getCount() < 2) r.setLength(0);
		c.close();
		db.close();
		return r.toString();
	}

	//--------------------------------------------------------------------------------- Certificação AT

	/** SAF-T document id: "tipo ano/numero". */
	public static String GetNumDocAT(String classifica, String tipo, String numero, String ano) {
		return tipo + " " + ano + "/" + numero;
	}

	/** "<series validation code>-<number>", or "0" for a series without a code. */
	public static String GetATCUD(DB_Empresa db, String tipo, String numero, String anoOuData) {
		String cod = CodigoValidacaoSerie(db, tipo, Funcoes.Mid(anoOuData, 0, 4));
		return cod.length() == 0 ? "0" : cod + "-" + nz(numero).trim().replaceFirst("^0+(?=.)", "");
	}

	/**
	 * RSA-SHA1 signature (RSASign) of "date;systemdate;docid;total;previoushash". Without usable
	 * keys it throws, and the document cannot be saved.
	 */
	public static String GeraHash(Context ctx, String classifica, String tipo, String numero, String data, GregorianCalendar dataSys,
			double total, double valor2, String hashAnterior) throws Exception {
		String texto = data + ";" + Funcoes.string_getCalendarDate(dataSys, "yyyy-MM-dd'T'HH:mm:ss") + ";"
				+ GetNumDocAT(classifica, tipo, numero, Funcoes.Mid(data, 0, 4)) + ";" + Valor2(total) + ";" + nz(hashAnterior);
		try {
			return new RSASign(ctx).Sign(texto);
		} catch (Exception e) {
			throw new Exception("Não foi possível gerar a assinatura do documento!\n" + e.getMessage());
		}
	}

	/** Characters 1, 11, 21 and 31 of the hash, "" for a shorter one. */
	static String Hash4(String hash) {
		String h = nz(hash);
		return h.length() < 31 ? "" : "" + h.charAt(0) + h.charAt(10) + h.charAt(20) + h.charAt(30);
	}

	private static String NumCertificado() {
		String n = MainMod.config_ParamGeral.Certificacao.replaceAll("\\D", "");
		return n.length() == 0 ? "0" : n;
	}

	/**
	 * "XXXX-Processado por programa certificado n.º N/AT", plus the original for copies of manual
	 * documents (types with CopiaDocumentoOriginal); "" without hash.
	 */
	public static String GeraNotaCert(CTabTipoMov tm, String hash, String docOriginal, String serieOriginal) {
		String q = Hash4(hash);
		if (q.length() == 0) return "";
		String nota = q + "-Processado por programa certificado n.º " + NumCertificado() + "/AT";
		if (tm.CopiaDocumentoOriginal == 1 && nz(docOriginal).trim().length() > 0)
			nota += " - Cópia do documento original-" + (docOriginal.trim() + " " + nz(serieOriginal).trim()).trim();
		return nota;
	}

	/** Multibanco reference (SIBS check digits) for the ConfigSIBS entity; "" without one. */
	public static String GetReferenciaMultibanco(String numero, double total, String ano) {
		CTabConfigSIBS s = MainMod.config_SIBS;
		String ent = nz(s.Entidade).replaceAll("\\D", ""), sub = nz(s.SubEntidade).replaceAll("\\D", "");
		if (ent.length() != 5 || sub.length() != 3 || total <= 0 || total >= 1000000) return "";
		String id = Funcoes.string_Right(nz(ano).replaceAll("\\D", ""), s.CortaAno) + Funcoes.string_Right(nz(numero).replaceAll("\\D", ""), s.CortaNumero);
		id = Funcoes.string_Right(Funcoes.string_Zerar(id, 4), 4);
		String chk = ent + sub + id + Funcoes.string_Zerar(String.valueOf(Math.round(total * 100)), 8);
		int[] pesos = { 51, 73, 17, 89, 38, 62, 45, 53, 15, 50, 5, 49, 34, 81, 76, 27, 90, 9, 30, 3 };
		int soma = 0;
		for (int i = 0; i < 20; i++) soma += (chk.charAt(i) - '0') * pesos[i];
		return sub + id + Funcoes.string_Zerar(String.valueOf(98 - soma % 97), 2);
	}

	/**
	 * AT QR code text of a stored document (c on its MovCliente, MovEnc or MovNotas row); "" when
	 * it cannot be built (no SAF-T classification or no signature).
	 */
	static String QRCodeTexto(Cursor c, String classifica, boolean autoFacturacao) {
		String hash = Hash4(cs(c, "Hash"));
		String nota = cs(c, "NotaCertificacao");
		String q = hash.length() > 0 ? hash : (nota.indexOf('-') == 4 ? nota.substring(0, 4) : "");
		if (q.length() == 0 || nz(classifica).trim().length() == 0) return "";
		String nif = cs(c, "Contribuinte").replace(" ", "");
		String pais = cs(c, "Pais").trim().toUpperCase(Locale.ROOT);
		String atcud = cs(c, "ATCUD").trim();
		StringBuilder t = new StringBuilder("A:").append(MainMod.config_ParamGeral.ContribuinteEmpresa.replaceAll("\\D", ""))
				.append("*B:").append(nif.length() == 0 ? "999999990" : nif)
				.append("*C:").append(pais.length() == 0 ? "PT" : pais)
				.append("*D:").append(classifica.trim())
				.append("*E:").append(cs(c, "Estado").equals("A") ? "A" : autoFacturacao ? "S" : "N")
				.append("*F:").append(Funcoes.Mid(cs(c, "Data").replace("-", ""), 0, 8))
				.append("*G:").append(cs(c, "NumDocAT"))
				.append("*H:").append(atcud.length() == 0 ? "0" : atcud).append("*I1:");
		// bases and VAT by rate: exempt, reduced, intermediate, normal
		double[] base = new double[4], iva = new double[4];
		double totIva = 0;
		boolean tem = false;
		for (int i = 1; i <= 6; i++) {
			double inc = cd(c, "Valor" + i) - cd(c, "Desconto" + i), vi = cd(c, "ValIva" + i), tx = cd(c, "TaxIva" + i);
			if (cs(c, "TabIva" + i).trim().length() == 0 && inc == 0 && vi == 0) continue;
			int k = tx <= 0 ? 0 : tx <= 6 ? 1 : tx <= 13 ? 2 : 3;
			base[k] += inc;
			iva[k] += vi;
			totIva += vi;
			tem = true;
		}
		if (!tem) t.append("0");
		else {
			t.append("PT");
			if (base[0] != 0) t.append("*I2:").append(Valor2(base[0]));
			for (int k = 1; k < 4; k++)
				if (base[k] != 0 || iva[k] != 0)
					t.append("*I").append(2 * k + 1).append(":").append(Valor2(base[k])).append("*I").append(2 * k + 2).append(":").append(Valor2(iva[k]));
		}
		t.append("*N:").append(Valor2(totIva)).append("*O:").append(Valor2(cd(c, "TotalDoc")));
		if (cd(c, "ValorIRS") != 0) t.append("*P:").append(Valor2(cd(c, "ValorIRS")));
		return t.append("*Q:").append(q).append("*R:").append(NumCertificado()).toString();
	}

	public static boolean QRCode_Check(Context ctx, String tipo, String numero, String ano, boolean soVerifica) {
		return QRCode_Check(ctx, tipo, numero, ano, soVerifica, false);
	}

	/**
	 * From the year QRCode_AnoIniQRCode on, the document (MovCliente, MovEnc for order types, or
	 * the work sheet in MovNotas with obras) gets its QR code text rebuilt from its current data
	 * (server documents keep theirs); soVerifica only checks there is one. false when it cannot be
	 * built; true also for a document that is not there (deleted).
	 */
	public static boolean QRCode_Check(Context ctx, String tipo, String numero, String ano, boolean soVerifica, boolean obras) {
		String ini = MainMod.config_ParamGeral_OutrosDados.QRCode_AnoIniQRCode.trim();
		if (ini.length() > 0 && nz(ano).compareTo(ini) < 0) return true;
		String[] chave = { tipo, numero, ano };
		DB_Obras dbo = null;
		DB_Empresa db = null;
		SQLiteDatabase d;
		String tabela = "MovNotas", classifica = "";
		boolean autoFact = false;
		if (obras) {
			dbo = new DB_Obras(ctx, MainMod.DB_ObrasName);
			dbo.open();
			d = dbo.Database();
		} else {
			db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			d = db.Database();
			CTabTipoMov tm = new CTabTipoMov();
			tm.LoadDB(db, tipo);
			tabela = tm.Modulo.equals("EC") ? "MovEnc" : "MovCliente";
			classifica = tm.TipoMovClassifica;
			autoFact = tm.AutoFacturacao == 1;
		}
		try {
			Cursor c = d.rawQuery("Select * from " + tabela + " Where Tipo=? and Numero=? and Ano=?", chave);
			try {
				if (!c.moveToFirst()) return true;
				String atual = cs(c, "QRCode").trim();
				if (soVerifica || (cd(c, "RegistoServer") > 0 && atual.length() > 0)) return atual.length() > 0;
				if (cs(c, "TipoMovClassifica").trim().length() > 0) classifica = cs(c, "TipoMovClassifica");
				String texto = QRCodeTexto(c, classifica, autoFact);
				if (texto.length() == 0) return false;
				ContentValues cv = new ContentValues();
				cv.put("QRCode", texto);
				d.update(tabela, cv, "Tipo=? and Numero=? and Ano=?", chave);
				return true;
			} finally {
				c.close();
			}
		} finally {
			if (dbo != null) dbo.close();
			if (db != null) db.close();
		}
	}

	//--------------------------------------------------------------------------------- Contribuinte

	/** Portuguese NIF: 9 digits, the last the mod 11 check digit of the first 8. */
	static boolean NIFValido(String nif) {
		if (nif == null || !nif.matches("\\d{9}")) return false;
		int soma = 0;
		for (int i = 0; i < 8; i++) soma += (nif.charAt(i) - '0') * (9 - i);
		int dig = 11 - soma % 11;
		return (dig >= 10 ? 0 : dig) == nif.charAt(8) - '0';
	}

	/** "" when the number is valid for the country (only Portugal, or no country, is checked), else the message. */
	public static String ValidaContribuinte(String pais, String contribuinte) {
		String p = nz(pais).trim().toUpperCase(Locale.ROOT);
		if (p.length() > 0 && !p.equals("PT")) return "";
		String n = nz(contribuinte).replace(" ", "").toUpperCase(Locale.ROOT);
		if (n.startsWith("PT")) n = n.substring(2);
		if (n.length() == 0) return "Não indicou o número de contribuinte!";
		return NIFValido(n) ? "" : "O número de contribuinte " + contribuinte.trim() + " não é válido!";
	}
}
