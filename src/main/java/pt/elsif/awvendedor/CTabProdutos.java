/*
 * Holds one product record from a local SQLite database, together with its stock rows and its
 * quantity-discount brackets for one customer. LoadDB fills the flat fields from the Produtos row
 * and rebuilds m_Referencias from ProdutosExistencias. The stock getters and checks only read that
 * list, so LoadDB must run before them. LoadDescProQuant fills m_DescProQuant, which
 * GetDescProQuant then scans by quantity. Stock control and discount rules also read global
 * settings held in MainMod configuration objects.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable as a whole, but the bitmap inside ImgProd is transient, so a deserialized copy
 * carries no image.
 */
public class CTabProdutos implements Serializable {
	private static final long serialVersionUID = -665692883794560005L;

	/**
	 * One ProdutosExistencias row: stock for one combination of location, lot and variant
	 * attributes. Existe comes from QuantExiste and ExisteInicial from QuantIni. Being a
	 * non-static inner class, each instance also holds a reference to its enclosing product.
	 */
	private class Referencia implements Serializable {
		String		Localizacao		= "";
		String		Lote			= "";
		String		Estacao			= "";
		String		Sexo			= "";
		String		Referencia		= "";
		String		Modelo			= "";
		String		Cor				= "";
		String		Tamanho			= "";
		String		Comprimento		= "";
		String		Fornece			= "";
		double		Existe			= 0;
		double		ExisteInicial	= 0;
	}

	/**
	 * When LoadDB finds no matching Produtos row it skips the loader call, so callers then see
	 * these defaults of empty strings and zeros.
	 */
	int				NumRegisto						= 0;
	String			Codigo							= "";
	String			Descricao						= "";
	String			Situacao						= "";
	String			Servico							= "";
	String			Portes							= "";
	String			Cubicagem						= "";
	String			Medic							= "";
	String			Especial						= "";
	String			Grupo							= "";
	String			Familia							= "";
	String			SubFamilia						= "";
	String			ForneceExterno					= "";
	String			ForneceLocal					= "";
	String			CodigoProForneceExterno			= "";
	String			CodigoProForneceLocal			= "";
	double			UltPrecoCompra					= 0;
	double			UltPrecoCusto					= 0;
	double			UltPrecoFactura					= 0;
	double			PrecoMedioCusto					= 0;
	String			UnidadeCompra					= "";
	String			UnidadeVenda					= "";
	double			PrecoVenda1						= 0;
	double			PrecoVenda2						= 0;
	double			PrecoVenda3						= 0;
	double			PrecoVenda4						= 0;
	double			PrecoVenda5						= 0;
	double			PrecoVenda6						= 0;
	double			PrecoVenda7						= 0;
	double			Margem1							= 0;
	double			Margem2							= 0;
	double			Margem3							= 0;
	double			Margem4							= 0;
	double			Margem5							= 0;
	double			Margem6							= 0;
	double			Margem7							= 0;
	double			DescontoCompra1					= 0;
	double			DescontoCompra2					= 0;
	double			DescontoCompra3					= 0;
	double			DescontoVenda1					= 0;
	double			DescontoVenda2					= 0;
	double			DescontoVenda3					= 0;
	String			IvaTabVenda						= "";
	double			IvaTaxaVenda					= 0;
	String			IvaTabCompra					= "";
	double			IvaTaxaCompra					= 0;
	String			ActualizaPreco					= "";
	String			ActualizaTudo					= "";
	/**
	 * Product-level flag read as text: "0" makes the stock lookups ignore the variant arguments,
	 * and "1" makes checkDialogoReferencias return true.
	 */
	String			Referencia						= "";
	double			StkMaximo						= 0;
	double			StkMinimo						= 0;
	double			StkPontoEncomenda				= 0;
	double			EncPendCliente					= 0;
	double			EncPendCasa						= 0;
	String			VendedorHabitual				= "";
	String			Reflexao						= "";
	double			DespesaUnidade					= 0;
	String			Observa							= "";
	String			Utilizador						= "";
	String			DataSys							= "";
	/**
	 * "1" turns on stock control in CtrlExistenciaProduto unless the warehouse setting
	 * IgnoraCtrlExistencia is 1.
	 */
	String			CtrlExistencia					= "";
	String			PropoeDespesa					= "";
	String			OutUnidades						= "";
	double			DespesaUnidadePerc				= 0;
	String			DespValor						= "";
	String			DespPercent						= "";
	int				ActualizaPorUPCusto				= 0;
	int				ActualizaPorPMC					= 0;
	int				ConverteUnidade					= 0;
	double			ConverteUnidadeVal				= 0;
	int				ConfPassa						= 0;
	/**
	 * 1 means the product is lot-controlled, which forces stock control. 0 makes the stock lookups
	 * ignore the lot argument.
	 */
	int				Lote							= 0;
	int				FormulaLote						= 0;
	int				ControlaDataValidade_Fabrico	= 0;
	String			ContaContabil					= "";
	double			QtyConverteEtiquetas			= 0;
	double			UltPrecoCompraCIva				= 0;
	String			DataUltCompra					= "";
	String			DataUltVenda					= "";
	double			TaxaIRS							= 0;
	int				ImpCopa							= 0;
	String			DescricaoAgeMar					= "";
	double			Comissao						= 0;
	String			OrderEtiquetas					= "";
	int				DiasDevolucao					= 0;
	String			DataCriacao						= "";
	String			MedicComparticipado				= "";
	int				DiasValidade					= 0;
	String			LoteVirtual						= "";
	String			LocalizacaoVirtual				= "";
	int				AdicionaOutrosImpostosAoValorDasVendas		= 0;
	String			ContaContabil_B					= "";
	String			OutroDescritivoWEB				= "";
	int				PrecoActualizado				= 0;
	double			QuantidadeEmbalagem				= 0;
	String			UnidadeEmbalagem				= "";
	int				Template						= 0;
	String			TemplateDescricao				= "";
	double			ValorImposto					= 0;
	String			WUsados_CodigoViatura			= "";
	String			WUsados_CodigoDespesa			= "";
	int				Pesagem							= 0;
	String			IGIF_Produto					= "";
	String			IGIF_NumContrato				= "";
	String			LAV_Localizacao					= "";
	String			DescontoTabelado				= "";
	int				ActualizaPorUPCompra			= 0;
	int				FormulaEncomenda				= 0;
	double			FormulaEncomenda_Percent		= 0;
	int				FormulaEncomenda_Meses			= 0;
	String			ContaContabilSNC				= "";
	String			ContaContabil_BSNC				= "";
	int				PesagemFAF						= 0;
	String			DiaSemana						= "";
	String			Web_Marca						= "";
	int				Web_Exporta						= 0;
	int				Medic_RetiraIvaCompras			= 0;
	int				Medic_AplicaMC					= 0;
	int				Medic_AplicaMCF					= 0;
	int				Medic_Guarda_MC					= 0;
	int				Medic_Guarda_MCF				= 0;
	double			PrecoVendaArm					= 0;
	double			PrecoVendaArmPVP				= 0;
	double			PrecoVendaArmPVPMax				= 0;
	int				WebPortal						= 0;
	String			GR_EstadoFisico					= "";
	double			GR_FactorSRIR					= 0;
	String			TipoProduto						= "";
	double			Peso							= 0;
	int				ImpBar							= 0;
	int				Favorito						= 0;
	String			ClassInventario					= "";
	int				GR_FactorEntradas				= 0;
	int				GR_FactorSaidas					= 0;
	int				MetaisPreciosos					= 0;
	double			MetaisPreciosos_Cotacao			= 0;
	double			MetaisPreciosos_Preco			= 0;
	double			MetaisPreciosos_Desconto		= 0;
	int				FitoFarmaceutico				= 0;

	/**
	 * Raises only PrecoVenda1 to PrecoVenda4 by the customer's TaxaAgravamento percent, passing
	 * each result through Funcoes.double_Arredonda with CasaDecPreco places. For example, a price
	 * of 10 with a rate of 5 becomes 10 * 1.05 = 10.5 before rounding. A rate of 0 leaves every
	 * price as it is. Calling it twice compounds the increase (10 becomes 10.5, then 11.025 before
	 * rounding), so it should run once per load.
	 */
	public void setAgravamentoPrecos(CTabClientes clienteAtual) {
		if(clienteAtual.TaxaAgravamento!=0) {
			double agrav=clienteAtual.TaxaAgravamento;
			PrecoVenda1 = Funcoes.double_Arredonda(PrecoVenda1 * (1+agrav/100), MainMod.config_ParamGeral.CasaDecPreco);
			PrecoVenda2 = Funcoes.double_Arredonda(PrecoVenda2 * (1+agrav/100), MainMod.config_ParamGeral.CasaDecPreco);
			PrecoVenda3 = Funcoes.double_Arredonda(PrecoVenda3 * (1+agrav/100), MainMod.config_ParamGeral.CasaDecPreco);
			PrecoVenda4 = Funcoes.double_Arredonda(PrecoVenda4 * (1+agrav/100), MainMod.config_ParamGeral.CasaDecPreco);
		}
	}

	/**
	 * LoadDB replaces this with a fresh ImgProd on every call, so an image from a previous load is
	 * dropped even when LoadImgs is false.
	 */
	ImgProd			Imagens							= null;
	String			OutUniCod						= "";
	double			OutUniQuant						= 0;
	double			Armazem_UPCompra				= 0;
	double			Armazem_UPCusto					= 0;
	double			Armazem_PMCusto					= 0;
	String Saft_SerialNumber = "";
	String Saft_SerialNumberT = "";
	String Saft_ArcNo = "";

	public CTabProdutos() {
	}

	/**
	 * Loads the product without decoding its image.
	 */
	public boolean LoadDB(DB_Empresa db_empresa, String Produto) {
		return LoadDB(db_empresa, Produto, false);
	}

	/**
	 * Returns true only when a Produtos row matches the code. The stock rows are queried even when
	 * it does not match, so a false result can still leave m_Referencias filled. Resetting
	 * m_DescProQuant here discards brackets loaded earlier, so LoadDescProQuant must be called
	 * after this method.
	 */
	public boolean LoadDB(DB_Empresa db_empresa, String Produto, boolean LoadImgs) {
		Cursor cursor;
		Imagens = new ImgProd();
		m_DescProQuant = new ArrayList<CTabDescProQuant>();

		boolean retorno = true;

		cursor = db_empresa.Database().rawQuery("Select * from Produtos Where Codigo=? ", new String[] { Produto });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, cursor);
				
				// The SAFT columns are read on their own, each inside a catch, so a database
				// without them does not fail the load. Any exception is swallowed and the field
				// keeps its prior value.
				try {
					this.Saft_SerialNumber 	= cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
				}catch (Exception e) {
				}
				
				try {
					this.Saft_SerialNumberT 	= cursor.getString(cursor.getColumnIndex("SAFT_SerialNumberT"));
				}catch (Exception e) {
				}
				
				
			} else {
				retorno = false;
			}
			// The image is read from the same Produtos cursor. If no row matched, the blob read
			// fails inside LoadImgs and Img stays null.
			if (LoadImgs)
				Imagens.LoadImgs(cursor);

			cursor.close();
		} else {
			retorno = false;
		}

		// A new list is built before the query so that no stock rows are carried over from a
		// product loaded earlier into this object.
		m_Referencias = new ArrayList<Referencia>();

		cursor = db_empresa.Database().rawQuery("Select * from ProdutosExistencias Where Codigo=? ", new String[] { Produto });

		if (cursor != null) {

			// moveToNext starts before the first row, so the loop visits every row, including the
			// first.
			while (cursor.moveToNext()) {
				Referencia referencia = new Referencia();
				referencia.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
				referencia.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
				referencia.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
				referencia.Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
				referencia.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
				referencia.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
				referencia.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
				referencia.Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
				referencia.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
				referencia.Fornece = cursor.getString(cursor.getColumnIndex("Fornece"));
				referencia.Existe = cursor.getDouble(cursor.getColumnIndex("QuantExiste"));
				referencia.ExisteInicial = cursor.getDouble(cursor.getColumnIndex("QuantIni"));

				m_Referencias.add(referencia);
			}

			cursor.close();
		}

		return retorno;
	}

	public boolean LoadDB(DB_Eventos db_eventos, String Produto) {
		return LoadDB(db_eventos, Produto, false);
	}

	/**
	 * Same as the DB_Empresa version, except that the ProdutosExistencias read is wrapped in a
	 * catch. A failure there therefore leaves m_Referencias empty or holding only the rows read
	 * before the error, and the method still returns the result of the Produtos lookup.
	 */
	public boolean LoadDB(DB_Eventos db_eventos, String Produto, boolean LoadImgs) {
		Cursor cursor;
		Imagens = new ImgProd();
		m_DescProQuant = new ArrayList<CTabDescProQuant>();

		boolean retorno = true;

		cursor = db_eventos.Database().rawQuery("Select * from Produtos Where Codigo=? ", new String[] { Produto });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, cursor);
				
				try {
					this.Saft_SerialNumber 	= cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
				}catch (Exception e) {
				}
				
				try {
					this.Saft_SerialNumberT 	= cursor.getString(cursor.getColumnIndex("SAFT_SerialNumberT"));
				}catch (Exception e) {
				}
				
				
			} else {
				retorno = false;
			}
			if (LoadImgs)
				Imagens.LoadImgs(cursor);

			cursor.close();
		} else {
			retorno = false;
		}

		m_Referencias = new ArrayList<Referencia>();
		try {
			cursor = db_eventos.Database().rawQuery("Select * from ProdutosExistencias Where Codigo=? ",
					new String[] { Produto });

			if (cursor != null) {

				while (cursor.moveToNext()) {
					Referencia referencia = new Referencia();
					referencia.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
					referencia.Lote = cursor.getString(cursor.getColumnIndex("Lote"));
					referencia.Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
					referencia.Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
					referencia.Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
					referencia.Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
					referencia.Cor = cursor.getString(cursor.getColumnIndex("Cor"));
					referencia.Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
					referencia.Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
					referencia.Fornece = cursor.getString(cursor.getColumnIndex("Fornece"));
					referencia.Existe = cursor.getDouble(cursor.getColumnIndex("QuantExiste"));
					referencia.ExisteInicial = cursor.getDouble(cursor.getColumnIndex("QuantIni"));

					m_Referencias.add(referencia);
				}

				cursor.close();
			}
		} catch (Exception e) {

		}

		return retorno;
	}

	public boolean LoadDB(Context context, String Produto) {
		return LoadDB(context, Produto, MainMod.DB_EmpresaName);
	}

	/**
	 * Only an exact match on DB_EventosName selects the events database. Any other value opens the
	 * company database under MainMod.DB_EmpresaName. Each call opens and closes its own connection
	 * and never loads images.
	 */
	public boolean LoadDB(Context context, String Produto, String BDName) {
		boolean res = false;

		if (BDName.equals(MainMod.DB_EventosName)) {
			DB_Eventos db_eventos = new DB_Eventos(context, MainMod.DB_EventosName);
			db_eventos.open();

			res = LoadDB(db_eventos, Produto);
			db_eventos.close();
		} else {
			DB_Empresa db_empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
			db_empresa.open();

			res = LoadDB(db_empresa, Produto);
			db_empresa.close();
		}

		return res;
	}

	/**
	 * Sums Existe over every loaded row across all locations, lots and variants. A product with no
	 * stock rows gives 0.
	 */
	public double get_ExistenciaTotal() {
		double existencia = 0;

		for (final Referencia referencia : m_Referencias) {
			existencia += referencia.Existe;
		}

		return existencia;
	}
	
	/**
	 * Picks the location with the largest QuantExiste. If that is blank or missing, it falls back
	 * to the first ProdutosLocalizacoes row for the product. Exceptions are swallowed, and "0" is
	 * returned when neither source gives a non-blank location.
	 */
	public String getUltimaLocalizacao(DB_Empresa db_Empresa){
		String Localizacao = "";
		try {

/*Principal: localização com maior existência*/			
			ArrayList<String> values = new ArrayList<>();
			values.add(Codigo);
			Cursor cursor = db_Empresa.Database().rawQuery("Select Localizacao From ProdutosExistencias Where Codigo=? Order by QuantExiste desc Limit 1",
					Funcoes.stringarray_ArrayList2Array(values));

			if (cursor!=null) {
				if (cursor.moveToFirst()) {		
					Localizacao = FuncoesDB.cs(cursor, "Localizacao");				
				}
				cursor.close();
			}
		
/*Secundário: localização conhecida do produto*/
		if(Localizacao.trim().length()==0){
			values = new ArrayList<>();
			values.add(Codigo);
			cursor = db_Empresa.Database().rawQuery("Select Localizacao From ProdutosLocalizacoes Where Codigo=? ",
					Funcoes.stringarray_ArrayList2Array(values));

			if (cursor!=null) {
				if (cursor.moveToFirst()) {		
					Localizacao = FuncoesDB.cs(cursor, "Localizacao");				
				}
				cursor.close();
			}
		}

		} catch (Exception e) {
		}
		return (Localizacao.trim().length()==0) ? "0" : Localizacao;
	}
	
	/**
	 * Opens its own company database. It returns "" on an exception, unlike the "0" that the inner
	 * method gives when no location is found, so callers can tell the two cases apart. The finally
	 * block closes the database only if it is still open.
	 */
	public String getUltimaLocalizacao(Context context){
		DB_Empresa db_Empresa = null;
		String Localizacao = "";
		try {
			db_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
			db_Empresa.open();	
			Localizacao = getUltimaLocalizacao(db_Empresa);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}finally {
			if(db_Empresa!=null && db_Empresa.Database().isOpen())
				db_Empresa.close();
		}
		return Localizacao;
	}

	/**
	 * Checks run in a fixed order. A lot-controlled product always needs stock control, even when
	 * the warehouse ignore flag is set. Next, the ignore flag returns false. Then the product's
	 * own flag applies. Last, the general ControlaQuant setting applies, with exceptions for the
	 * two ProdDiversos codes, for services and for Portes. The Portes check comes last, so it
	 * wins: with Servico and Portes both "1", controlaQuant_Diversos 1 and controlaQuant_Portes 0,
	 * the result is false.
	 */
	public boolean CtrlExistenciaProduto() {
		boolean retorno = false;

		if (Lote == 1) {
			retorno = true;
		}else {
			if (MainMod.config_Armazem.IgnoraCtrlExistencia == 1)
				return false;

			if (CtrlExistencia.equals("1")) {
				retorno = true;
			}else{
				if (MainMod.config_ParamGeral.ControlaQuant.equals("1")) {
					retorno = true;

					if ((MainMod.config_ParamGeral.ProdDiversos.equals(Codigo) || MainMod.config_ParamGeral.ProdDiversos2.equals(Codigo)) && MainMod.config_ParamGeral.controlaQuant_Diversos != 1)
						retorno = false;

					if (Servico.equals("1"))
						retorno = MainMod.config_ParamGeral.controlaQuant_Diversos == 1;

					if (Portes.equals("1"))
						retorno = MainMod.config_ParamGeral.controlaQuant_Portes == 1;
				}
			}
		}

		return retorno;
	}

	/**
	 * Sums Existe over every row that matches all ten arguments exactly. The lot argument is
	 * blanked when the product is not lot-controlled, and the variant arguments are blanked when
	 * Referencia is "0", so these match rows stored with empty values. For example, with Lote 0,
	 * asking for location "A" and lot "L1" counts the rows with location "A" and lot "". No match
	 * gives 0.
	 */
	public double get_Existencia(String Localizacao, String Lote, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornece) {
		double existencia = 0;

		if (this.Lote == 0) {
			Lote= "";
		}

		if (this.Referencia.equals("0")) {
			Estacao = "";
			Sexo = "";
			Referencia = "";
			Modelo = "";
			Cor = "";
			Tamanho = "";
			Comprimento = "";
			Fornece = "";		
		}

		for (final Referencia refe : m_Referencias) {
			if (refe.Localizacao.equals(Localizacao) && refe.Lote.equals(Lote) && refe.Estacao.equals(Estacao) && refe.Sexo.equals(Sexo) && refe.Referencia.equals(Referencia) && refe.Modelo.equals(Modelo) && refe.Cor.equals(Cor)
							&& refe.Tamanho.equals(Tamanho) && refe.Comprimento.equals(Comprimento) && refe.Fornece.equals(Fornece)) {
				existencia += refe.Existe;
			}
		}
		return existencia;
	}

	/**
	 * Same filter and blanking rules as get_Existencia, but it sums the initial quantity
	 * (ExisteInicial) instead of the current one.
	 */
	public double get_ExistenciaInicial(String Localizacao, String Lote, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornece) {	
		if (this.Lote == 0) {
			Lote= "";
		}

		if (this.Referencia.equals("0")) {
			Estacao = "";
			Sexo = "";
			Referencia = "";
			Modelo = "";
			Cor = "";
			Tamanho = "";
			Comprimento = "";
			Fornece = "";		
		}

		double existencia = 0;
		for (final Referencia refe : m_Referencias) {
			if (refe.Localizacao.equals(Localizacao) && refe.Lote.equals(Lote) 
					&& refe.Estacao.equals(Estacao) && refe.Sexo.equals(Sexo) && refe.Referencia.equals(Referencia) && refe.Modelo.equals(Modelo) 
					&& refe.Cor.equals(Cor) && refe.Tamanho.equals(Tamanho) && refe.Comprimento.equals(Comprimento) 
					&& refe.Fornece.equals(Fornece)) {
				existencia += refe.ExisteInicial;
			}
		}

		return existencia;
	}

	/**
	 * Opens the company database and closes it again in finally, but only if it is still open.
	 * Errors are only printed, so m_DescProQuant may end up empty.
	 */
	public void LoadDescProQuant(Context context, String Cliente) {
		DB_Empresa db_empresa = null;

		try {
			db_empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
			db_empresa.open();

			LoadDescProQuant(db_empresa, Cliente);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			if (db_empresa != null && db_empresa.Database().isOpen())
				db_empresa.close();
		}
	}
	
	/**
	 * The eight arguments come in (customer, product) pairs, one pair for each of the four unioned
	 * selects, in query order. Customer-specific brackets ('C') get Ordem 0. Group, family and
	 * subfamily brackets ('G', 'F', 'S') are matched through the customer's Clientes row and get
	 * Ordem 1. Sorting by Ordem and then QuantIni puts customer brackets first, so
	 * GetDescProQuant, which takes the first match, prefers them. UNION also drops duplicate rows.
	 */
	public void LoadDescProQuant(DB_Empresa db_empresa, String Cliente) {			
		Cursor cursor;
		m_DescProQuant = new ArrayList<CTabDescProQuant>();

		final ArrayList<String> values = new ArrayList<>();
		values.add(Cliente); 	values.add(this.Codigo);
		values.add(Cliente); 	values.add(this.Codigo);
		values.add(Cliente);	values.add(this.Codigo);
		values.add(Cliente);	values.add(this.Codigo);
			
		try {
			
			cursor = db_empresa.Database().rawQuery(
					"Select 0 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n"+
							"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n"+
							"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n"+
					"From TabDescProQuant \n"+
					"Inner Join Clientes on Clientes.Codigo = TabDescProQuant.Agrup \n"+
					"Where TabDescProQuant.TipoReg='C' \n"+
					"and TabDescProQuant.Agrup=? \n"+
					"and TabDescProQuant.Produto=? \n"+

					"UNION \n"+
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n"+
							"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n"+
							"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n"+
					"From TabDescProQuant \n"+
					"Inner Join Clientes on Clientes.Grupo = TabDescProQuant.Agrup \n"+
					"Where TabDescProQuant.TipoReg='G' \n"+
					"and Clientes.Codigo=? \n"+
					"and TabDescProQuant.Produto=? \n"+

					"UNION  \n"+
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg,  \n"+
							"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n"+
							"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3  \n"+
					"From TabDescProQuant  \n"+
					"Inner Join Clientes on Clientes.Familia = TabDescProQuant.Agrup \n"+
							"Where TabDescProQuant.TipoReg='F' \n"+
						"and Clientes.Codigo=? \n"+
						"and TabDescProQuant.Produto=? \n"+
					"UNION \n"+
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n"+
							"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n"+
							"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n"+
					"From TabDescProQuant \n"+
					"Inner Join Clientes on Clientes.SubFamilia = TabDescProQuant.Agrup \n"+
					"Where TabDescProQuant.TipoReg='S' \n"+
					"and Clientes.Codigo=? \n"+
					"and TabDescProQuant.Produto=? \n"+
					"Order by Ordem,  QuantIni",
					values.toArray(new String[values.size()]));

			// m_DescProQuant was reset before the query, so an exception here leaves only the rows
			// read so far.
			while (cursor.moveToNext()) {
				final CTabDescProQuant DescProQuant = new CTabDescProQuant();
				DescProQuant.ChaveDescricao = cursor.getString(cursor.getColumnIndex("ChaveDescricao"));
				DescProQuant.TipoReg = cursor.getString(cursor.getColumnIndex("TipoReg"));
				DescProQuant.Agrup = cursor.getString(cursor.getColumnIndex("Agrup"));

				DescProQuant.QuantIni = cursor.getDouble(cursor.getColumnIndex("QuantIni"));
				DescProQuant.QuantFim = cursor.getDouble(cursor.getColumnIndex("QuantFim"));

				DescProQuant.PerDesc1 = cursor.getDouble(cursor.getColumnIndex("PerDesc1"));
				DescProQuant.PerDesc2 = cursor.getDouble(cursor.getColumnIndex("PerDesc2"));
				DescProQuant.PerDesc3 = cursor.getDouble(cursor.getColumnIndex("PerDesc3"));

				m_DescProQuant.add(DescProQuant);
			}
			cursor.close();	
		} catch (Exception e) {	
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Stays null until LoadDB or LoadDescProQuant runs, and GetDescProQuant iterates it directly.
	 */
	ArrayList<CTabDescProQuant>					m_DescProQuant;
	/**
	 * Stays null until LoadDB runs. Each stock getter iterates it directly.
	 */
	ArrayList<Referencia>						m_Referencias;

	/**
	 * Returns the live list, so a caller's changes affect later stock lookups.
	 */
	public ArrayList<Referencia> getReferencias() {
		return m_Referencias;
	}

	/**
	 * True when the product uses references, is lot-controlled, or the global VerLocalizaCli
	 * setting is 1.
	 */
	public boolean checkDialogoReferencias(){
		return ((Referencia.equals("1")) || (Lote == 1) || (MainMod.config_UtilConfGeral.VerLocalizaCli == 1));
	}
	
	/**
	 * When PermiteDefPrecoDescCliPro is 1, it returns a new default CTabDescProQuant without
	 * scanning. Otherwise it returns the first bracket, in list order, whose range includes Qtd at
	 * both ends. With brackets 1–10 and 10–50, a Qtd of 10 returns the first one. The stored
	 * object itself is returned, not a copy. If no bracket matches, a new default object is
	 * returned.
	 */
	public CTabDescProQuant GetDescProQuant(double Qtd) {
		final CTabDescProQuant retorno = new CTabDescProQuant();

		if(MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro==1)//Ignora descontos por quantidade
			return retorno;

		for (final CTabDescProQuant DescProQuant : m_DescProQuant) {
			if ((DescProQuant.QuantIni <= Qtd) && (DescProQuant.QuantFim >= Qtd)) {
				return DescProQuant;
			}
		}
		return retorno;
	}

	/**
	 * Wraps the product image. Img is transient, so it is null after deserialization until
	 * LoadImgs runs again.
	 */
	public class ImgProd implements Serializable {
		private static final long serialVersionUID = -4207749821862711733L;

		transient Bitmap	Img	= null;

		public ImgProd() {
		}

		/**
		 * Decodes the Img blob at the cursor's current row. A missing column, a null blob or any
		 * other exception is swallowed and leaves Img as it was. Bytes that BitmapFactory cannot
		 * decode set Img to null.
		 */
		public void LoadImgs(Cursor cursor) {
			try {
				final byte[] b = cursor.getBlob(cursor.getColumnIndex("Img"));

				Img = BitmapFactory.decodeByteArray(b, 0, b.length);
			} catch (Exception ex) {
			}
		}
	}
}
