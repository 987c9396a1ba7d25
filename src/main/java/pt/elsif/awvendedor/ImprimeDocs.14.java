package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs
{
	
	// Dados internos
	private String m_lastError="";
	
	String m_datafim="";
	String m_grupo="";
	String m_familia="";
	String m_subfamilia="";
	String m_produto="";
	
    Context m_ctx;
    private BluetoothPrinter zprinter;
	
	/**
	 * Prints the stock report for the m_datafim, m_grupo, m_familia, m_subfamilia and m_produto
	 * filters. It returns true once the cursor has at least one row, even if printing fails later.
	 * Exceptions are caught and their message is kept in m_lastError.
	 */
	private boolean ImprimeExistencias()
	{
	      boolean retorno=false;
	      
	      Cursor cx;
	      boolean primeira=false;

	      String codigo="",des1="";
	      double saidas=0;

		  DB_Empresa DAEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		  DAEmpresa.open();
		  try
		  {

			  cx=getExistenciasCursorSQL(DAEmpresa);
		      if(cx!=null)
		      {
		    	  primeira = cx.moveToFirst();
		      }

		      if(primeira)
		      {
		    	  // A partir daqui o documento conta como iniciado, mesmo que a impressao falhe
		    	  retorno=true;

		    	// Logotipo
		    	  if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1)
		    	  {
		    		  PrintLogo();
		    	  }

		    	  // Cabecalho
		    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
		    	  zprinter.SetBold(2);
		    	  zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
		    	  zprinter.NewLine();
		    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
		    	  
		    	  zprinter.SetBold(0);
		    	  zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		    	  zprinter.NewLine();
		    	  zprinter.SetBold(1);
		    	  zprinter.L("Existencias em Stock ");
		    	  zprinter.NewLine();
		    	  zprinter.SetBold(0);
		    	  zprinter.L("Vendas ate "+Funcoes.string_gData(m_datafim));
		    	  zprinter.NewLine();

			    	// Produto
			    	if(m_produto.trim().length()==0)
			    	{
			    		zprinter.L("Todos os Produtos");
			    	}
			    	else
			    	{
			    		CTabProdutos TabProduto=new CTabProdutos();
			    		TabProduto.LoadDB(m_ctx, m_produto);
			    		zprinter.L("Produto:"+TabProduto.Descricao);
			    	}
			    	zprinter.NewLine();

			    	// Grupo
			    	if(m_grupo.trim().length()==0)
			    	{
			    		zprinter.L("Todos os Grupos");
			    	}
			    	else
			    	{
			    		CTabDefault TabGrupo=new CTabDefault();
			    		TabGrupo._LoadDB(m_ctx,"TabGrupoPro",m_grupo);
			    		zprinter.L("Grupo:"+TabGrupo.Descricao);
			    	}
			    	zprinter.NewLine();

			    	// Familia
			    	if(m_familia.trim().length()==0)
			    	{
			    		zprinter.L("Todas as Familias");
			    	}
			    	else
			    	{
			    		CTabDefault TabFamilia=new CTabDefault();
			    		TabFamilia._LoadDB(m_ctx,"TabFamPro",m_familia);
			    		zprinter.L("Familia:"+TabFamilia.Descricao);
			    	}
			    	zprinter.NewLine();
			    	
			    	// SubFamilia
			    	if(m_subfamilia.trim().length()==0)
			    	{
			    		zprinter.L("Todas as Subfamilias");
			    	}
			    	else
			    	{
			    		CTabDefault TabSubFamilia=new CTabDefault();
			    		TabSubFamilia._LoadDB(m_ctx,"TabSubFamPro",m_subfamilia);
			    		zprinter.L("Subfamilia:"+TabSubFamilia.Descricao);
			    	}
			    	zprinter.NewLine();
			    	
				  	zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
					zprinter.NewLine();

		      	    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		      	    zprinter.NewLine();

		      	    zprinter.L("Codigo");
		      	    zprinter.L("Descricao",17);
		      	    zprinter.NewLine();
		      	    // These column positions, getPrintCols()-20, getPrintCols()-10 and the line
		      	    // end, must match the value lines below, or headers and numbers will not
		      	    // align.
		      	    zprinter.R("Entradas",zprinter.getPrintCols()-20);
		      	    zprinter.R("Saidas",zprinter.getPrintCols()-10);
		      	    zprinter.R("Exist.");
		      	    zprinter.NewLine();
		            zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

		      	    do
		      	    {
					    codigo=FuncoesDB.cs(cx,"Codigo");
		      	        // Outflows are computed per cursor row, matching every dimension field as
		      	        // well as location and lot, so each dimension combination gets its own
		      	        // line.
		      	        saidas=FuncoesWEuroGest.CalcSaidasAteData(m_ctx,
		      	        		 DAEmpresa,
			      	        	 codigo, 
			    	      	     m_datafim,
			    	      	     FuncoesDB.cs(cx,"Localizacao"),
			    	      	     FuncoesDB.cs(cx,"Lote"),
			    	      	     FuncoesDB.cs(cx,"Estacao"),
			    	      	     FuncoesDB.cs(cx,"Sexo"),
			    	      	     FuncoesDB.cs(cx,"Referencia"),
			    	      	     FuncoesDB.cs(cx,"Modelo"),
			    	      	     FuncoesDB.cs(cx,"Cor"),
			    	      	     FuncoesDB.cs(cx,"Tamanho"),
			    	      	     FuncoesDB.cs(cx,"Comprimento"),
			    	      	     FuncoesDB.cs(cx,"Fornece")
		    	      	        );

		      	        // Rows with no stock and no outflows up to the end date are skipped
		      	        // entirely.
		      	        if(FuncoesDB.cd(cx,"QuantExiste")!=0 ||
		      	           saidas!=0)
		      	        {

			    	      	zprinter.NewLine();
			    	      	zprinter.L(codigo);

		      	        	des1=Funcoes.string_TiraAcentos(FuncoesDB.cs(cx,"Descricao"));
		      	        	zprinter.L(des1,17);

		      	        	// Verifica as dimensoes (se tiverem preenchidas)
			 				des1="";
				  			// When pref is "1", all dimension fields are listed. Otherwise the lot
				  			// is shown only for lot-managed products, and its dates only when a
				  			// manufacturing date is filled in.
				  			if(FuncoesDB.cs(cx,"pref").equals("1"))
				  			{
			 				  des1 = FuncoesDB.cs(cx,"Estacao")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Sexo")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Referencia")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Modelo")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Cor")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Tamanho")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Comprimento")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Fornece")+";";
				  			}
				  			else
				  			{
				  			  if(FuncoesDB.ci(cx,"Lot")==1)
				  			  {
				  			      des1 +="Lt: "+FuncoesDB.cs(cx,"Lote");
				  				  CTabLotes TabL=new CTabLotes();
				  				  TabL.LoadDB(m_ctx, FuncoesDB.cs(cx,"Lote"));
						 		  if(TabL.DataFabrico.trim().length()>0)
						 		  {
						 			des1 +=Funcoes.string_gData(TabL.DataFabrico)+"/"+	Funcoes.string_gData(TabL.DataValidade);
						 		  }
				  			  }
				  			}

				    	    // The extra line is printed only when dimensions or lot text exist.
				    	    if(des1.trim().length()>0)
				    	    {
						    	zprinter.NewLine();
						    	zprinter.L(des1);
				    	    }
				    	      
			    	      	zprinter.NewLine();
			    	      	double quantini=FuncoesDB.cd(cx,"QuantIni");
 						    zprinter.R(Funcoes.string_FDNum(quantini,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-20);
						    zprinter.R(Funcoes.string_FDNum(saidas,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-10);
						    // The existence column is QuantIni minus the computed outflows, not
						    // QuantExiste. For example, QuantIni 10 and saidas 3 print 7.
						    zprinter.R(Funcoes.string_FDNum(quantini-saidas,MainMod.config_ParamGeral.CasaDecQuant));
						    zprinter.NewLine();

		      	        	// A dash separator goes between rows, but not after the cursor's last
		      	        	// row.
		      	        	if(!cx.isLast())
			      	        {
						    	zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
			      	        }
		      	        }
		      	        
		      	    } while(cx.moveToNext());

	    		    zprinter.NewLine();
	    		    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
	    		    zprinter.SetBold(1);
		      	    zprinter.NewLine();
		      }
		      if(cx!=null)
		      {
		    	  cx.close();
		      }

			  if (retorno)
			  {
 				// The bold reset and paper feed are sent only when a report was started.
 				zprinter.NewLine();
 				zprinter.SetBold(0);
 				zprinter.NewLine();
 				zprinter.NewLine();
 				zprinter.NewLine();
 				zprinter.NewLine();
			  }

		  } catch (Exception ex) {
		        ex.printStackTrace();
		        m_lastError=ex.getMessage();
		  }
		  finally
		  {
			  // The database is closed only if it is still open.
			  if(DAEmpresa.Database().isOpen()) { DAEmpresa.close(); }
		  }
		  return retorno;
	}
}
