package pt.elsif.awvendedor;

import static pt.elsif.awvendedor.Funcoes.string_Extenso;
import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_TiraAcentos;
import static pt.elsif.awvendedor.Funcoes.string_getString;
import static pt.elsif.awvendedor.MainMod.config_Armazem;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
	
	Context m_ctx;
	private int m_via;
	private String m_ano;
	private String m_tipo;
	private String m_numero;
	private String m_lastError = "";
	private BluetoothPrinter zprinter;
	
	/**
	 * Prints the receipt identified by m_tipo, m_numero and m_ano to zprinter. The result is
	 * always true, even on error, so callers must read m_lastError to detect failure.
	 */
	private boolean ImprimeRecibo58mm()
	{
		boolean lOK = true;
		DB_Empresa oDBEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		
		Cursor lcurRecibo = null;
		Cursor lcurRecebido = null;
		Cursor lcurIva = null;
		
		oDBEmp.open();
		try 
		{
			// All three queries bind the same parameters in the order tipo, numero, ano.
			lcurRecibo = oDBEmp.Database().rawQuery(getReciboSQL(),new String[]{m_tipo, m_numero, m_ano});
			
			String auxViaStr = "";
			
			// 0 is the reprint heading and 1 to 4 are the numbered copies. Any other value leaves
			// the heading empty.
			if (m_via == 0)
			{
				auxViaStr = "Segunda Via";
			}
			else if (m_via == 1)
				 {
					 auxViaStr = "Original";
				 }
				 else if (m_via == 2)
				 	  {
					 	  auxViaStr = "Duplicado";
				 	  }
				 	  else if (m_via == 3)
				 	  	   {
				 		   	   auxViaStr = "Triplicado";
				 	  	   }
					 	   else if (m_via == 4)
					 		    {
					 			    auxViaStr = "Quadruplicado";
					 		    }				
			
			if (lcurRecibo != null)
			{
				double   Desconto     = 0;
				double   TotalDoc     = 0;
				double   SaldoCli     = 0;
				boolean  lCalculoSaldo = false;
				String	 qr = ""; 
				String  Afecta       = "";
				String  PagaComoDesc = "";
				String  atcud = "";
				int		autoFacturacao = 0;
				String  Atribuicoes = "";
				int     ivaCaixa = 0;
				int     registoServer = 0;
				String tipoMovClassifica = "";
				String NotaCertificacao = "";
				
				if (lcurRecibo.moveToFirst())
				{
					autoFacturacao = FuncoesDB.ci(lcurRecibo, "AutoFacturacao");
					
					Atribuicoes = FuncoesDB.cs(lcurRecibo, "Atribuicoes");
					registoServer = FuncoesDB.ci(lcurRecibo, "RegistoServer");
										
					// A server-registered second copy (m_via 0) with attributions enabled but none
					// recorded prints nothing. It sets m_lastError, closes the cursor and database
					// itself, and returns true.
					if (registoServer == 1)
						if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1"))
							if (m_via == 0 )	
								if (Atribuicoes.trim().length() == 0)
								{
									m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
									lcurRecibo.close();
									oDBEmp.close();
									return lOK;	
								}
					
					qr = FuncoesDB.cs(lcurRecibo, "QRCode");
					Afecta       = FuncoesDB.cs(lcurRecibo, "Afecta");
					PagaComoDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"PagaComoDesc"));
					TotalDoc     = FuncoesDB.cd(lcurRecibo,"TotalDoc");	
					Desconto     = FuncoesDB.cd(lcurRecibo,"Desconto");	
					
					String Cliente = FuncoesDB.cs(lcurRecibo,"Codigo");
					String Nome    = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Descricao"));
					String Morada  = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Morada"));
					String CodPostal = FuncoesDB.cs(lcurRecibo,"CodPostal");
					String CodPostalDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"CodPostalDesc"));
					String Contrib = FuncoesDB.cs(lcurRecibo,"Contribuinte");
					String Titulo = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"TipoDesc"));
					String Descricao = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Deferencia"));
					String Data = FuncoesDB.cs(lcurRecibo,"Data");
					NotaCertificacao = FuncoesDB.cs(lcurRecibo, "NotaCertificacao");
					
					ivaCaixa = FuncoesDB.ci(lcurRecibo, "IvaCaixa");
					tipoMovClassifica = FuncoesDB.cs(lcurRecibo,"TipoMovClassifica");
					String Observa   = FuncoesDB.cs(lcurRecibo, "Observa");		
					atcud = FuncoesDB.cs(lcurRecibo,"ATCUD");
					// The prefix is added only when a code exists, so an empty ATCUD gives the QR
					// code an empty caption.
					if (atcud.trim().length() > 0)
						atcud = "ATCUD:" + atcud;
					
					// The client balance is only computed when this option is on and Afecta
					// neither starts with "S" nor equals "NA".
					if ((MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) && (!Afecta.startsWith("S") && !Afecta.equals("NA")))
					{
						CTabClientes oCli = new CTabClientes();
						SaldoCli = oCli._getSaldo(oDBEmp, Cliente, Data);
						lCalculoSaldo = true;
					}
					
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
					{
						PrintLogo();
					}

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(config_Armazem.Linha1)));
					zprinter.NewLine();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha3));
					zprinter.NewLine();
					
					if (config_Armazem.Linha4.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha4));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha5.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha6.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha7.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha7));
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
			        zprinter.R(auxViaStr);
			        zprinter.NewLine();
			        zprinter.SetBold(0);
			        zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

			        zprinter.L(Descricao);
			                 
		            // Client codes longer than 10 characters are left off the receipt entirely.
		            if (Cliente.length() <= 10)
		            {
		            	zprinter.NewLine();
			            zprinter.SetBold(1);
		            	zprinter.L("Código :");
		            	zprinter.L(Cliente,11);
		            }
		            
		            zprinter.NewLine();
		            zprinter.SetBold(1);
	            	zprinter.L("NOME :");
	            	zprinter.L(Nome,11);
	            	
	            	zprinter.NewLine();
		            zprinter.SetBold(0);
	            	zprinter.L("Contrib.:");
	            	zprinter.L(GetContribImpDocCliRapid(Contrib),11);
		        	
	            	zprinter.NewLine();
	                zprinter.L("Morada:");
	                zprinter.L(Morada,11);

	                // A postal code of exactly "0000000000" suppresses the whole postal line.
	                if (!CodPostal.equals("0000000000"))
	                {
		                zprinter.NewLine();
		                zprinter.L("C.Post.:");
		                zprinter.L(CodPostal + " " + CodPostalDesc,11);
	                }
	                
	                if (lCalculoSaldo)
	                {
	                	zprinter.NewLine();
		                zprinter.L("Saldo do Cliente (a Data):");
		                zprinter.R(string_FDNum(SaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
	                }	
	                
	                zprinter.NewLine();
	                zprinter.L(string_getString("=",zprinter.getPrintCols()));

	                zprinter.NewLine();
	                zprinter.L(Titulo);
	                
					zprinter.NewLine();
		            zprinter.L(FuncoesDB.cs(lcurRecibo,"NumDocAT"));
	                    
	                zprinter.NewLine();
	                String VendedorDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"VendedorDesc"));
	                
	                // Truncating to 25 characters keeps the "Vend.:" line at 31 characters at
	                // most.
	                if (VendedorDesc.length() > 25)
	                	VendedorDesc = VendedorDesc.substring(0, 25);
	                
	                zprinter.L("Vend.:" + VendedorDesc);
	                
	                zprinter.NewLine();
	                zprinter.L("Data: " + FuncoesDB.cs(lcurRecibo,"Data"));

	                zprinter.NewLine();
	                zprinter.L(string_getString("-",zprinter.getPrintCols()));

	                String recebemos = "Recebemos de V. Exas. o montante de " + string_Extenso(TotalDoc,"EUROS","M");
	                
	            	zprinter.NewLine();
	            	zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(recebemos)));

	            	zprinter.NewLine();
	                zprinter.L(string_getString("=",zprinter.getPrintCols()));
	                
	                if (Observa.trim().length() > 0)
	                {
	                	zprinter.NewLine();
	                	zprinter.LMultiLine(string_TiraAcentos(Observa), false);
	                	zprinter.NewLine();
	                	zprinter.L(string_getString("=",zprinter.getPrintCols()));
	                }
				}
				else
				{
					TotalDoc   = 0;
					PagaComoDesc = "";
				}
				// Closed here because the cursor is not needed for the payment section, and the
				// finally block does not close it.
				lcurRecibo.close();				
	
				zprinter.NewLine();
				zprinter.SetBold(0);
				lcurRecebido = oDBEmp.Database().rawQuery(getReciboPagaComoSQL(),new String[]{m_tipo, m_numero, m_ano});
				if (lcurRecebido != null)
				{
					if (lcurRecebido.moveToFirst())
					{
						zprinter.L("Pagamento");
						do 
						{	
							zprinter.L(FuncoesDB.cs(lcurRecebido, "Descricao"),12);
							zprinter.R(string_FDNum(FuncoesDB.cd(lcurRecebido, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						} while (lcurRecebido.moveToNext()); 
					}
					else
					{
						// With no payment rows, a single line built from PagaComoDesc and TotalDoc
						// is printed instead. This happens only for the same Afecta values that
						// skip the balance calculation above.
						if (Afecta.startsWith("S") || Afecta.equals("NA"))
						{
							zprinter.L("Pagamento");
							zprinter.L(PagaComoDesc,12);
							zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						}
					}
					lcurRecebido.close();
				}
				zprinter.L(string_getString("-",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(NotaCertificacao);
				zprinter.NewLine();
				
				// The prompt-payment discount line appears only when the discount is non-zero.
				if (Desconto != 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(string_FDNum(Desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				
				if (autoFacturacao == 1)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}	
				
				if (Atribuicoes.trim().length() > 0)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Referente a:" + Atribuicoes);
					zprinter.NewLine();			
				}
				
				if (ivaCaixa == 1)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					
					// The VAT breakdown is printed only for movement class "RC", and only under
					// cash-basis VAT.
					if (tipoMovClassifica.equals("RC"))
					{		
						lcurIva = oDBEmp.Database().rawQuery(getReciboIvaCaixaSQL(), new String[] {m_tipo, m_numero, m_ano});                   			
				    	if (lcurIva != null)
				    	{
				    		if (lcurIva.moveToFirst())
				    		{
				    			zprinter.NewLine();
				    			zprinter.SetBold(0);
				                zprinter.L(string_getString("=",zprinter.getPrintCols()));
				                zprinter.NewLine();
				                // Each column is right-aligned to its end position. For example,
				                // with 48 print columns the rate ends at 16, the base at 32 and
				                // the amount at 48. Fewer than 32 columns gives a negative end
				                // position.
				                zprinter.R("IVA",zprinter.getPrintCols() - 32);
				                zprinter.R("Incidencia",zprinter.getPrintCols() - 16);
				                zprinter.R("Valor",zprinter.getPrintCols());
				    			
				    			do 
				    			{
				    				zprinter.NewLine();
				    				// The tax rate always uses 2 decimals, while base and amount
				    				// follow CasaDec.
				    				zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "TaxIva"),2),zprinter.getPrintCols() - 32);
				    				zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "Incidencia"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols() - 16);
					    			zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "Montante"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());
				    			} while(lcurIva.moveToNext());
				    			
				    			zprinter.NewLine();
				                zprinter.L(string_getString("=",zprinter.getPrintCols()));
				    		}
				    		lcurIva.close();
				    		lcurIva = null;
				    	}
					}
				}
								
				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}
				
				// Without a QR code, four blank lines take the place of the code before the final
				// feed.
				if (qr.trim().length() == 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				
				if (qr.trim().length() > 0)
				{
					zprinter.printQRCode(qr, 30, atcud);
				}
				
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
			
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				m_lastError = e.getMessage();
		}
		finally
		{
			// The isOpen check matters because the early return above has already closed the
			// database.
			if (oDBEmp.Database().isOpen())
			 oDBEmp.close();
		}

		return lOK;
	}
}
