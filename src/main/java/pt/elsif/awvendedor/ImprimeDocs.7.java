package pt.elsif.awvendedor;

import static pt.elsif.awvendedor.Funcoes.string_Extenso;
import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_TiraAcentos;
import static pt.elsif.awvendedor.Funcoes.string_getString;
import static pt.elsif.awvendedor.FuncoesDB.cd;
import static pt.elsif.awvendedor.FuncoesDB.ci;
import static pt.elsif.awvendedor.FuncoesDB.cs;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	private String m_tipo;
	private String m_numero;
	private String m_ano;
	private int m_via;

	private String m_lastError = "";

	//--------------------------------------------------------------------------

	private BluetoothPrinter zprinter;
	Context m_ctx;

	//--------------------------------------------------------------------------

	private boolean ImprimeRecibo58mmDisc() {

		// Abre DB Empresa  -------------------------------------------------
		DB_Empresa bd_empresa;
		bd_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		bd_empresa.open();

		try {
			// The same three parameters, in the order tipo, numero, ano, bind every query in this
			// method.
			Cursor c = bd_empresa.Database().rawQuery(getReciboSQLDisc(), new String[]{m_tipo, m_numero, m_ano});
			// Via a emitir --------------------------------------------------
			String esViaDoc = "";
			// Any m_via outside 0 to 4 prints an empty copy label.
			esViaDoc = (m_via == 0) ? "Segunda Via"
					: (m_via == 1) ? "Original"
					: (m_via == 2) ? "Duplicado"
					: (m_via == 3) ? "Triplicado"
					: (m_via == 4) ? "Quadruplicado"
					: "";
			if (c != null) {
				String qrCodeText = "";
				String afecta = "";
				String pagaComoDesc = "";
				double TotalDoc = 0;
				double descontoPP = 0;
				String codigo = "";
				String descricao = "";
				String morada = "";
				String codPostal = "";
				String codPostalDesc = "";
				String contribuinte = "";
				String tipoDesc = "";
				String mensagemNoDoc = "";
				String data = "";
				String NotaCertificacao = "";
				boolean ivaCaixa = false;
				boolean autoFaturacao = false;
				String tipoMovClassifica = "";
				String observa = "";
				String m_ATCUD = "";

				// Activo registoServer
				boolean registoServer = false;
				// Header fields are read from the first row only. If the query returns no rows,
				// this block is skipped, yet the payment and total section below still prints,
				// with TotalDoc 0 and empty texts.
				if (c.moveToFirst()) {
					// Activa autofacturacao
					autoFaturacao = (ci(c, "AutoFacturacao") == 1) ? true : false;
					// Atribuicoes
					// verifica se tem atribuições definidas
					String m_Atribuicoes = cs(c, "Atribuicoes");
					registoServer = (ci(c,"RegistoServer")==1)?true:false;
					if (registoServer && MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
						if (m_via == 0 && m_Atribuicoes.trim().length() == 0) {
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							// fecha o cursor
							c.close();
							// Fecha Base de Dados-----------------------------------------------
							bd_empresa.close();
							// This exit skips all printing. It is reached only for a second copy
							// (m_via 0) with server registration and ActivaAtribuicoes "1" both
							// on, when Atribuicoes is blank. The cursor and database are closed
							// here, so the finally block has to check isOpen before closing again.
							return true;
						}
					}

					qrCodeText = cs(c, "QRCode");
					afecta = cs(c, "Afecta");
					pagaComoDesc = string_TiraAcentos(cs(c, "PagaComoDesc"));

					TotalDoc = cd(c, "TotalDoc");
					descontoPP = cd(c, "Desconto");
					codigo = cs(c, "Codigo");
					descricao = string_TiraAcentos(cs(c, "Descricao"));
					morada = string_TiraAcentos(cs(c, "Morada"));
					codPostal = cs(c, "CodPostal");
					codPostalDesc = string_TiraAcentos(cs(c, "CodPostalDesc"));
					contribuinte = cs(c, "Contribuinte");
					tipoDesc = string_TiraAcentos(cs(c, "TipoDesc"));
					mensagemNoDoc = string_TiraAcentos(cs(c, "Deferencia"));
					data = cs(c, "Data");
					NotaCertificacao = cs(c, "NotaCertificacao");
					ivaCaixa = (ci(c, "IvaCaixa") == 1) ? true : false;
					tipoMovClassifica = cs(c, "TipoMovClassifica");
					observa = cs(c, "Observa");
					m_ATCUD = cs(c,"ATCUD");
					// The "ATCUD:" prefix is added only when a code exists, so the QR caption
					// stays empty otherwise.
					m_ATCUD = (m_ATCUD.trim().length()>0)?"ATCUD:"+m_ATCUD:m_ATCUD;


					// Mostra saldo do cliente
					double saldoCliente = 0;
					boolean mostraSaldo = false;
					if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
						// verifica se è stock
						if (afecta.startsWith("S") || (afecta.equals("NA"))) {
							mostraSaldo = false;
						} else {
							// marca para mostrar o saldo mas apenas ocorre não for stock
							mostraSaldo = true;
							CTabClientes cCli = new CTabClientes();
							saldoCliente = cCli._getSaldo(bd_empresa, codigo, data);
						}
					}
					// ---------------------------------------------------------------------------------------------
					//  Imprime logo
					// ---------------------------------------------------------------------------------------------
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}
					// ---------------------------------------------------------------------------------------------

					// Cabecalho
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(MainMod.config_Armazem.Linha1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);

					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha3));
					zprinter.NewLine();
					if (MainMod.config_Armazem.Linha4.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha4));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha5.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold(1);
					zprinter.R(esViaDoc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(mensagemNoDoc);
					// The code line is printed only when the code fits in 10 characters, because
					// its value starts at column 11.
					if (codigo.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(codigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(descricao, 11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(morada, 11);
					// The postal code line is skipped when the code is the all-zero placeholder
					// "0000000000".
					if (!codPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(codPostal + " " + codPostalDesc, 11);
					}
					if (mostraSaldo)
					{
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(string_FDNum(saldoCliente, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(tipoDesc);
					zprinter.NewLine();
					zprinter.L(cs(c,"NumDocAT"));
					zprinter.NewLine();
					String m_VendedorDesc = string_TiraAcentos(cs(c,"VendedorDesc"));
					// The seller name is cut to 25 characters; "Vend.:" plus 25 gives 31
					// characters on one line.
					m_VendedorDesc = (m_VendedorDesc.length()>25)? m_VendedorDesc.substring(0,25):m_VendedorDesc;
					zprinter.L("Vend.:"+m_VendedorDesc);
					zprinter.NewLine();
					zprinter.L("Data: " + cs(c, "Data"));
					zprinter.NewLine();
					String nomeDoc = "";
					zprinter.L(string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					nomeDoc = "Recebemos de V. Exas. o montante de "
							+ string_Extenso(TotalDoc, "EUROS", "M");
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(nomeDoc)));
					zprinter.NewLine();
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Doc. atribuído");
					zprinter.R("Data");
					zprinter.NewLine();
					// The two amounts are right-aligned to end at cols-16 and at cols. With 48
					// columns, "Por Pagar" ends at column 32 and "Pago" at column 48.
					zprinter.R("Por Pagar", zprinter.getPrintCols()-16);
					zprinter.R("Pago", zprinter.getPrintCols());
					zprinter.NewLine();
					zprinter.L(string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					// The cursor already sits on the first row after moveToFirst, so do/while is
					// needed to print that row too. There is one line pair per document in the
					// receipt.
					do
					{
						zprinter.L(c.getString(c.getColumnIndex("NumDocAtFatura")));
						zprinter.R(c.getString(c.getColumnIndex("DataFatura")));
						zprinter.NewLine();
						zprinter.R(string_FDNum(c.getDouble(c.getColumnIndex("SaldoDoc")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols()-16);
						zprinter.R(string_FDNum(c.getDouble(c.getColumnIndex("Avalor")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
						zprinter.NewLine();
					} while (c.moveToNext());
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					// Afixa a Observação ----------------
					if (observa.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.LMultiLine(string_TiraAcentos(observa),false);
						zprinter.NewLine();
						zprinter.L(string_getString("=", zprinter.getPrintCols()));
					}

				}
				// The main cursor is closed before the payment query runs. No header field may be
				// read from it after this point.
				c.close();
				// Mostra o tipo de pagamento
				zprinter.NewLine();
				zprinter.SetBold(0);
				// Carrega Os pagamentos feitos as Faturas ----------------------------------
				Cursor cPagam;
				cPagam = bd_empresa.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
				if (cPagam != null) {
					double valor = 0;
					if (cPagam.moveToFirst()) {
						zprinter.L("Pagamento");
						do {
							zprinter.L(cs(cPagam, "Descricao"), 12);
							valor = cd(cPagam, "ValorTotal");
							zprinter.R(string_FDNum(valor, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						} while (cPagam.moveToNext());

					} else {
						// If there are no payment rows, a single line built from PagaComoDesc and
						// TotalDoc is printed, but only when afecta starts with "S" or equals
						// "NA". Otherwise no payment line is printed at all.
						if (afecta.startsWith("S") || (afecta.equals("NA"))) {
							zprinter.L("Pagamento");
							zprinter.L(pagaComoDesc, 12);
							valor = TotalDoc;
							zprinter.R(string_FDNum(valor, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						}
					}
					cPagam.close();
				}
				zprinter.L(string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(NotaCertificacao);
				zprinter.NewLine();
				// The prompt-payment discount line appears only when the discount is non-zero.
				if (descontoPP != 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(string_FDNum(descontoPP, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

				// Autofacturacao
				if (autoFaturacao) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}

				//Iva CAIXA
				if (ivaCaixa) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					// The IVA breakdown table is printed only for movements classified "RC". Other
					// cash-basis documents get just the heading line.
					if (tipoMovClassifica.equals("RC")) {
						Cursor cIva;
						cIva = bd_empresa.Database().rawQuery(getReciboIvaCaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
						if (cIva != null) {
							if (cIva.moveToFirst()) {
								// Imprime iva de caixa
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(string_getString("=",zprinter.getPrintCols()));
								zprinter.NewLine();
								// The three IVA columns end at cols-32, cols-16 and cols. With 48
								// columns that is 16, 32 and 48.
								zprinter.R("IVA", zprinter.getPrintCols()-32);
								zprinter.R("Incidencia", zprinter.getPrintCols()-16);
								zprinter.R("Valor", zprinter.getPrintCols());
								do {
									zprinter.NewLine();
									zprinter.R(string_FDNum(cd(cIva,"TaxIva"), 2), zprinter.getPrintCols()-32);
									zprinter.R(string_FDNum(cd(cIva,"Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols()-16);
									zprinter.R(string_FDNum(cd(cIva,"Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
								} while (cIva.moveToNext());
								zprinter.NewLine();
								zprinter.L(string_getString("=",zprinter.getPrintCols()));

							}
							cIva.close();
						}
					}
				}
				// Texto para o fim do documento
				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}
				// Espaço para o corte
				if (qrCodeText.trim().length() == 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				if (qrCodeText.trim().length() > 0) {
					zprinter.printQRCode(qrCodeText,30,m_ATCUD);
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();

			}
		} catch (Exception e)
		{
			// Any exception stops printing at that point. Its message is stored in m_lastError,
			// and whatever was already sent to the printer stays printed.
			e.printStackTrace();
			m_lastError = e.getMessage();
		}
		finally {
			// fecha base de dados
			if (bd_empresa.Database().isOpen()) 		bd_empresa.close();
		}
		// The method returns true on every path, including the early exit and a caught exception;
		// callers have to read m_lastError to tell whether the receipt was printed.
		return true;
	}
}
