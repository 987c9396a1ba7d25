/*
 * Holds one customer or supplier record in Serializable fields and fills it from SQLite. Lookups
 * query Clientes in the DB_Empresa database by Codigo or Contribuinte, or Fornece in the
 * DB_Eventos database by Codigo, and pass the first matching row with this object to
 * Funcoes.void_LoadCursor2Class. Overloads taking a Context open their own database and close it
 * in finally. Overloads taking an open DB_Empresa or DB_Eventos leave opening and closing to the
 * caller, so several calls can share one connection. The class also sums a balance from
 * MovCliente, proposes the next NOVO code in Fornece and turns Impostos into an SQL filter.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabFornece implements Serializable
{
	private static final long serialVersionUID = -8192743542767883122L;

	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	String Situacao = "";
	String Grupo = "";
	String Familia = "";
	String Diversos = "";
	String Subfamilia = "";
	String Deferencia = "";
	String Morada = "";
	String Local = "";
	String CodPost = "";
	String Contribuinte = "";
	String Telefone = "";
	String Fax = "";
	String PrecoStock = "";
	String Vendedor = "";
	double LimiteCredito = 0.0;
	double CondPag = 0.0;
	double Desconto1 = 0.0;
	double Desconto2 = 0.0;
	double Desconto3 = 0.0;
	String Email = "";
	String Site = "";
	String TipoCli = "";
	String Observa = "";
	int ArreValor = 0;
	int ArreIva = 0;
	int ArreDesc = 0;
	int ArreMerLin = 0;
	int ArreDescLin = 0;
	int ArreIvaLin = 0;
	int ArreMerGeral = 0;
	int ArreDescGeral = 0;
	int ArreIvaGeral = 0;
	int ArreTotalGeral = 0;
	int DecValor = 0;
	int DecIva = 0;
	int DecDesc = 0;
	int DecMerLin = 0;
	int DecDescLin = 0;
	int DecIvaLin = 0;
	int DecMerGeral = 0;
	int DecDescGeral = 0;
	int DecIvaGeral = 0;
	int DecTotalGeral = 0;
	String ContaContabil = "";
	String Utilizador = "";
	String DataSys = "";
	int CliVendedor = 0;
	String Vendedores = "";
	int ConfPassa = 0;
	String PagaComo = "";
	String CriadoPeloUtilizador = "";
	int ClienteIRS = 0;
	String CodigoDevedorHomeFactoring = "";
	String ProcessoHomeFactoring = "";
	int Correspondencia = 0;
	int JaImprimiuTalao = 0;
	String Login = "";
	String Password = "";
	String Senha = "";
	String ContraSenha = "";
	int ClientePontos = 0;
	int ControlaContaCorrente = 0;
	int ValorIliq = 0;
	int ValorDesc = 0;
	int ValorIVA = 0;
	double ValorCarrespondenteSoma = 0.0;
	double ValorCarrespondenteSubtrai = 0.0;
	int PontosSomaValor = 0;
	int PontosSubtraiValor = 0;
	int PedeConfirmacaoLancamentos = 0;
	String Telemovel = "";
	int DocVencDiasControlo = 0;
	int DocVencRecebeAviso = 0;
	int DocVencBloqueiaFacturas = 0;
	int DocVencBloqueiaDevolucoes = 0;
	int DocVencVPronto_NA = 0;
	int DocVencRecebimentos = 0;
	String DocVencUtilizador = "";
	int FormulaIVA = 0;
	/**
	 * Tax codes separated by the § character; sqlOutrosImpostos splits this list to build its
	 * ProdutosImpostos filter, and blank entries between separators are ignored there.
	 */
	String Impostos = "";
	String ContaContabilB = "";
	String ContaContabilC = "";
	String ContaContabilD = "";
	double ValorMinimoPontos = 0.0;
	String Cambio = "";
	String PedidosEspeciais = "";
	String ClienteAgencia = "";
	String ClienteSujeitoCaucao = "";
	String ID_ElsifComNet = "";
	int RecebePorEMail = 0;
	int TipoControloSoma = 0;
	int TipoControloSubtrai = 0;
	int TipoControloDevolve = 0;
	String Cobrador = "";
	String DescricaoOutra = "";
	int Template = 0;
	String TemplateDescricao = "";
	String Policia = "";
	String Rua = "";
	String Distrito = "";
	String Expedicao_Morada = "";
	String Expedicao_Local = "";
	String Expedicao_CodPost = "";
	String Expedicao_Rua = "";
	String Expedicao_Policia = "";
	String Expedicao_Distrito = "";
	String Contacto = "";
	String Pais = "";
	String Expedicao_Pais = "";
	int ExportaFicheiroTXT = 0;
	double DescontoPP = 0.0;
	String Lav_NumCartao = "";
	String DataCriacao = "";
	double DescontoFinanceiroPerc = 0.0;
	int EnviarEstadoEncomendaEncoECN = 0;
	double TaxaAgravamento = 0.0;
	String DescontoTabelado = "";
	String NumeroReparadorIndependente = "";
	String Latitude = "";
	String Longitude = "";
	String Altitude = "";
	String ContaContabilSNC = "";
	String ContaContabilBSNC = "";
	String ContaContabilCSNC = "";
	String ContaContabilDSNC = "";
	String AssiPub_NumCartao = "";
	String AssiPub_PrimeiroNome = "";
	String AssiPub_UltimoNome = "";
	String AssiPub_DataRegisto = "";
	int AutoFacturacao = 0;
	String DataNascimento = "";
	String UltimaDataVencimentoHomeFactoring = "";
	int DocVencBloqueiaObras = 0;
	String NumSercla = "";
	int RecebePorEMailPDF = 0;
	int AcessoEdicaoOnLine = 0;
	int DocVencBloqueiaGuias = 0;
	int DocVencNumMaxGuias = 0;
	int LimiteCredito_PermiteGuias = 0;
	int LimiteCredito_NumMaxGuias = 0;
	String GR_NumAlvaraProdutor = "";
	String GR_NumAlvaraEmpreiteiro = "";
	String GR_NumAlvaraTransportador = "";
	String GR_NumAlvaraOperadorGestaoRed = "";
	int SujeitoPassivo = 0;
	String TipoRetencao = "";
	String MotivoRetencao = "";
	int GR_Excel_ConsideraTodosProdutos = 0;
	int IVACaixa = 0;
	String GR_Concelho = "";
	int GR_IgnoraExcelSRIR = 0;
	String ClienteHomeFactoring = "";
	int ActivaCtrlDescMax = 0;
	double DescMaxC1 = 0.0;
	double DescMaxC2 = 0.0;
	double DescMaxC3 = 0.0;
	double DescMaxPP1 = 0.0;
	double DescMaxPP2 = 0.0;
	double DescMaxPP3 = 0.0;
	int RegistoServer = 0;
	int RGPD = 0;

	
	/**
	 * Leaves every field at its declared default; the object is then filled by LoadDB or
	 * LoadFromContrib, or by assigning fields.
	 */
	public CTabFornece()
	{
		
	}

	/**
	 * Loads the Clientes row whose Codigo matches, using a database opened and closed here. Unlike
	 * LoadDB it reports nothing, so when no row matches or the query throws, the fields simply
	 * keep their defaults.
	 */
	public CTabFornece(Context context, String Codigo)
	{
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		
        DB_Empresa.open();

        try
		{
			String[] sWhere = {Codigo};

			Cursor cCurSor = DB_Empresa.Database().rawQuery("Select * from Clientes Where Codigo=? ", sWhere);
									
			if (cCurSor != null)
			{
				// If Codigo matches several rows, only the first one is loaded.
				if (cCurSor.moveToFirst())
					Funcoes.void_LoadCursor2Class(this, cCurSor);
				cCurSor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
	        if(DB_Empresa.Database().isOpen())
	        	DB_Empresa.close();
		}
	}

	/**
	 * Looks a customer up by Contribuinte instead of Codigo, in a database opened and closed here.
	 * The result is whether the query returned at least one row, and it stays false if the query
	 * itself throws.
	 */
	public boolean LoadFromContrib(Context context, String Contribuinte)
	{
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		
        DB_Empresa.open();

        boolean Dados = false;

        try
		{
			String[] sWhere = {Contribuinte};
			
			Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", sWhere);
						
			if (Cursor != null)
			{
				Dados = Cursor.moveToFirst();

				if (Dados)
					Funcoes.void_LoadCursor2Class(this, Cursor);
				
				Cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
	        if(DB_Empresa.Database().isOpen())
	        	DB_Empresa.close();
		}
		
		return Dados;
	}
	
	/**
	 * Same lookup on a DB_Empresa the caller has already opened; it is not closed here, so the
	 * caller keeps ownership and can run further queries on it.
	 */
	public boolean LoadFromContrib(DB_Empresa DB_Empresa, String Contribuinte)
	{
        boolean Dados = false;

        try
		{
			String[] sWhere = {Contribuinte};
			
			Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", sWhere);
						
			if (Cursor != null)
			{
				Dados = Cursor.moveToFirst();

				if (Dados)
					Funcoes.void_LoadCursor2Class(this, Cursor);
				
				Cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return Dados;
	}

	/**
	 * Picks the database by comparing DB_Name with MainMod.DB_EmpresaName and
	 * MainMod.DB_EventosName: the first reads Clientes and the second reads Fornece, each through
	 * the matching overload. Any other name opens nothing and returns false. DB_Name must be
	 * non-null, because equals is called on it before the try block.
	 */
	public boolean LoadDB(Context context, String Codigo, String DB_Name)
	{
        DB_Eventos DB_Eventos = null;
        DB_Empresa DB_Empresa = null;

        if(DB_Name.equals(MainMod.DB_EmpresaName))
        {
            DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
            DB_Empresa.open();
        }
        else if(DB_Name.equals(MainMod.DB_EventosName))
        {
            DB_Eventos = new DB_Eventos(context, MainMod.DB_EventosName);
            DB_Eventos.open();
        }

        boolean Dados = false;

        try
        {
            if(DB_Empresa != null)
            {
                Dados = LoadDB(DB_Empresa, Codigo);
                Dados = LoadDB(DB_Empresa, Codigo);
            }
            else if(DB_Eventos != null)
                Dados = LoadDB(DB_Eventos, Codigo);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each database is closed only if it was opened above, so the unused one stays null
            // and is skipped.
            if(DB_Empresa != null)
                if(DB_Empresa.Database().isOpen())
                    DB_Empresa.close();

            if(DB_Eventos != null)
                if(DB_Eventos.Database().isOpen())
                    DB_Eventos.close();
        }

        return Dados;
    }

	/**
	 * Defaults to the DB_Empresa database, so this reads the Clientes table.
	 */
	public boolean LoadDB(Context context, String Codigo)
	{
        return LoadDB(context, Codigo, MainMod.DB_EmpresaName);
    }

    /**
     * Queries Clientes on a connection owned by the caller and returns whether a first row
     * existed; it neither opens nor closes the database.
     */
    public boolean LoadDB(DB_Empresa DB_Empresa, String Codigo)
    {
        boolean Dados = false;

        try
        {
            String[] sWhere = {Codigo};

            Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from Clientes Where Codigo=? ", sWhere);

            if (Cursor != null)
            {
                Dados = Cursor.moveToFirst();

                if (Dados)
                    Funcoes.void_LoadCursor2Class(this, Cursor);

                Cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return Dados;
    }

	/**
	 * Same as the DB_Empresa overload, but reads the Fornece table of the DB_Eventos database.
	 */
	public boolean LoadDB(DB_Eventos DB_Eventos, String Codigo)
	{
        boolean Dados = false;

        try
		{
			String[] sWhere = {Codigo};
			
			Cursor Cursor = DB_Eventos.Database().rawQuery("Select * from Fornece Where Codigo=? ", sWhere);
						
			if (Cursor != null)
			{
				Dados = Cursor.moveToFirst();

				if (Dados)
					Funcoes.void_LoadCursor2Class(this, Cursor);
				
				Cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return Dados;
	}

    public double _getSaldo(DB_Empresa DB_Empresa, String Codigo, String DataFinal)
    {
        return _getSaldo0(DB_Empresa, Codigo, DataFinal);
    }

    /**
     * Opens its own DB_Empresa for the balance. The return inside try still runs the finally
     * block, so the database is closed on success as well as on failure.
     */
    public double _getSaldo(Context context, String Codigo, String DataFinal)
    {
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
        DB_Empresa.open();

        try
        {
            return _getSaldo0(DB_Empresa, Codigo, DataFinal);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (DB_Empresa.Database().isOpen())
                DB_Empresa.close();
        }

        return 0.0;
    }

    /**
     * Balance is debits minus credits for customer Codigo in MovCliente, from two sum queries over
     * TotalDoc. Any exception, including a null DataFinal reaching trim, is printed and gives 0.0,
     * the same value as a zero balance.
     */
    private double _getSaldo0(DB_Empresa DB_Empresa, String Codigo, String DataFinal)
    {
        try
        {
            double Cred = 0.0;
            double Deb = 0.0;
            Cursor cCursor;
            ArrayList<String> args = new ArrayList<String>();

            StringBuilder SQL = new StringBuilder();

            // Debits are movements whose Afecta is D+ or C-. Rows with Estado 'A' and rows with a
            // non-zero SoParaAtrib are left out, and a NULL SoParaAtrib counts as 0 through
            // IfNull.
            SQL.append("Select sum(TotalDoc) as Deb from MovCliente Where (Afecta='D+' or Afecta='C-') and Codigo=? and Estado<>'A' and IfNull(SoParaAtrib,0) = 0  ");
            args.add(Codigo);

            // A blank or all-space DataFinal means no date bound. Otherwise only movements with
            // Data up to and including DataFinal are summed, and the value is bound as a second
            // argument after Codigo.
            if(DataFinal.trim().length() > 0)
            {
                SQL.append(" and Data<=? ");
                args.add(DataFinal);
            }

            cCursor = DB_Empresa.Database().rawQuery(SQL.toString(), Funcoes.stringarray_ArrayList2Array(args));

            if (cCursor != null)
            {
                if(cCursor.moveToFirst())
                    Deb = FuncoesDB.cd(cCursor, "Deb");

                cCursor.close();
            }

            args = new ArrayList<String>();

            SQL = new StringBuilder();

            // Credits mirror the debit query with Afecta C+ or D-, under the same exclusions and
            // date bound.
            SQL.append("Select sum(TotalDoc) as Cred from MovCliente Where (Afecta='C+' or Afecta='D-') and Codigo=? and Estado<>'A' and IfNull(SoParaAtrib,0) = 0 ");
            args.add(Codigo);

            if(DataFinal.trim().length() > 0)
            {
                SQL.append(" and Data<=? ");
                args.add(DataFinal);
            }

            cCursor = DB_Empresa.Database().rawQuery(SQL.toString(), Funcoes.stringarray_ArrayList2Array(args));

            if (cCursor != null)
            {
                if(cCursor.moveToFirst())
                    Cred = FuncoesDB.cd(cCursor, "Cred");

                cCursor.close();
            }

            // A positive result means the customer owes. For example, debits 150.0 and credits
            // 40.0 give 110.0, while credits 200.0 against debits 150.0 give -50.0.
            return Deb - Cred;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0.0;
    }

	public String _getProximoCodigo(Context context)
	{
		return _getProximoCodigo0(context, null);
	}


	public String _getProximoCodigo(DB_Empresa DB_Empresa)
	{
		return _getProximoCodigo0(null, DB_Empresa);
	}

	/**
	 * Builds the next code of the form NOVO followed by a number. It reads the largest matching
	 * Codigo in Fornece, takes the number after NOVO, adds one and passes it to
	 * Funcoes.string_Zerar with width 7. Only one of context and DB_Empresa is used, depending on
	 * which public overload called.
	 */
	private String _getProximoCodigo0(Context context, DB_Empresa DB_Empresa)
	{
		int Codigo = 0;
		
		// Só fecha a base de dados se tiver sido aberta aqui
		boolean Destruir = false;
		
        // With no connection supplied, one is opened from context, so this path needs a non-null
        // context.
        if(DB_Empresa == null)
        {
            DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
            DB_Empresa.open();
            Destruir = true;
        }

        String CodigoTmp = "0";

        // Only codes starting with "NOVO" and longer than 10 characters are considered. max() on text compares character by
        // character, and ifnull yields "0" when no such code exists.
        Cursor Cursor = DB_Empresa.Database().rawQuery("select ifnull(max(Codigo),0) as maximo from Fornece where length(Codigo)>10 and substr(Codigo,1,4)='NOVO' ", null);

        if (Cursor != null)
        {
            if (Cursor.moveToFirst())
                CodigoTmp = Cursor.getString(Cursor.getColumnIndex("maximo"));

            Cursor.close();
        }

        if(Destruir)
            DB_Empresa.close();

        // Example: if the maximum is NOVO0000041, removing NOVO leaves 0000041, which
        // Funcoes.int_dr converts to a number; if that is 41, the value 42 goes to string_Zerar.
        // When no NOVO code exists the query yields 0, this branch is skipped, and the code built
        // below uses 1.
        if(CodigoTmp.startsWith("NOVO"))
            return "NOVO" + Funcoes.string_Zerar(String.valueOf(Funcoes.int_dr(CodigoTmp.replaceAll("NOVO", "")) + 1), 7);
        else
            Codigo = Funcoes.int_dr(CodigoTmp);
		
		return ("NOVO" + Funcoes.string_Zerar(String.valueOf(Codigo + 1), 7));
	}

	/**
	 * Turns Impostos into an extra WHERE fragment. Each non-blank entry becomes an equality on
	 * ProdutosImpostos.Codigo with single quotes doubled, and the entries are joined by or and
	 * wrapped as and (...). Entries are used untrimmed, so spaces around a code stay inside the
	 * quotes. For Impostos A§B'C the result is and ( ProdutosImpostos.Codigo='A' or
	 * ProdutosImpostos.Codigo='B''C'). With no non-blank entry it returns an empty string, so
	 * callers can append it unconditionally.
	 */
	public String sqlOutrosImpostos()
	{
		String[] Outros = Impostos.split("§");
		
		String sql_Accoes = "";

		for (String Outro : Outros)
			if (Outro.trim().length() > 0)
			{
				// The separator is added only between terms, so a single code gets no leading or.
				if(sql_Accoes.length() > 0)
					sql_Accoes += " or ";
				
				sql_Accoes += " ProdutosImpostos.Codigo='" + Outro.replace("'", "''") + "'";
			}

		if(sql_Accoes.trim().length() > 0)
			sql_Accoes = " and (" + sql_Accoes + ")";
		
		return sql_Accoes.toString();
	}
}
