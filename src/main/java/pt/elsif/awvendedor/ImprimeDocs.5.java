package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints documents on the Bluetooth printer zprinter. The document is selected by m_tipo, m_numero
 * and m_ano, and m_via chooses the copy label.
 */
public class ImprimeDocs {

    private BluetoothPrinter zprinter;
    /**
     * Starts as "". It is set with a message when printing is refused or an exception is caught.
     */
    private String m_lastError = "";

    private String m_numero;
    private String m_ano;
    private String m_tipo;
    private int    m_via; //0=Segunda, 1=Original, 2=Duplicado, 3=Triplicado, 4=Quadruplicado

    // ----------------------------------------------------------------------

    Context m_ctx ;

    /**
     * Every path returns true, including the blocked reprint and a caught exception, so callers
     * can only detect a failure through m_lastError.
     */
    private boolean ImprimeRecibo80mmDisc( ) {

        String cSQL      = "";
        Cursor cur = null;
        DB_Empresa db    = new DB_Empresa(this.m_ctx, MainMod.DB_EmpresaName);

        db.open();
        try {

            cSQL =  getReciboSQLDisc(); //obtem a sentenca

            // The three parameters are bound in the order type, number, year. The payment and VAT
            // queries below reuse the same order.
            cur     = db.Database().rawQuery( cSQL, new String[] { m_tipo, m_numero, m_ano });
            // Any m_via outside 0..4 prints an empty copy header.
            String cViaCab = m_via == 0 ? "Segunda Via" :
                             (m_via == 1 ? "Original" :
                             (m_via == 2 ? "Duplicado" :
                             (m_via == 3 ? "Triplicado" :
                             (m_via == 4 ? "Quadruplicado" : ""))));


            if (cur != null){

                String cQRCode         = "";
                String cATCUD          = "";
                String cAfecta         = "";
                String cPagaComo       = "";
                String cNotaCert       = "";
                String cIvaCaixa       = "";
                double nTotal          = 0;
                double nDesconto       = 0;
                int    nAutoFacturacao = 0;
                int    nIvaCaixa       = 0;

                // Each row of this query carries the receipt header plus one settled document. The
                // header fields are read from the first row, and the do-while below prints that
                // same first row before advancing.
                if (cur.moveToFirst()) {

                    nAutoFacturacao        = FuncoesDB.ci( cur, "AutoFacturacao");
					String cAtribuicoes    = FuncoesDB.cs( cur, "Atribuicoes");

                    // A reprint (m_via 0) of a server-registered document is refused when
                    // attributions are active and Atribuicoes is blank. Nothing is printed, and
                    // the error goes to m_lastError.
                    if (FuncoesDB.ci( cur, "RegistoServer") == 1){  //Tem que ser documento do servidor
						if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") &&  //Activo as atribuicoes
					    (m_via == 0 && cAtribuicoes.trim().length() == 0)){  // nao existem atribuicoes e e a segunda via
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							// This path closes the cursor and database itself, which is why the
							// finally block checks isOpen before closing.
							cur.close();
							db.close();
							return true;
						}
					}

                    cQRCode               = FuncoesDB.cs( cur, "QRCode");
                    cAfecta               = FuncoesDB.cs( cur, "Afecta");
                    cPagaComo             = Funcoes.string_TiraAcentos(  FuncoesDB.cs( cur, "PagaComoDesc") );
                    nTotal                = FuncoesDB.cd( cur, "TotalDoc");
                    nDesconto             = FuncoesDB.cd( cur, "Desconto");
                    String cCodigo        = FuncoesDB.cs( cur, "Codigo");
                    String cNome          = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Descricao"));
                    String cMorada        = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Morada"));
                    String cCodPost       = FuncoesDB.cs( cur, "CodPostal");
                    String cCodPostDesc   = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "CodPostalDesc"));
                    String cContribuinte  = FuncoesDB.cs( cur, "Contribuinte");
                    String cTipo          = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "TipoDesc"));
                    String cDeferencia    = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Deferencia"));
                    String cData          = FuncoesDB.cs( cur, "Data");
                    String cObserva       = FuncoesDB.cs( cur, "Observa");
                    cATCUD                = FuncoesDB.cs( cur, "ATCUD");
                    double nSaldoCli      = 0;
                    int    showSaldoCli   = 0;

                    // The prefix is added only when ATCUD is non-blank, so an empty value reaches
                    // printQRCode as "".
                    if (cATCUD.trim().length() > 0) {
                        cATCUD = "ATCUD:" + cATCUD ;
                    }

                    nAutoFacturacao = FuncoesDB.ci( cur, "AutoFacturacao");

                    if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1){
                        // The customer balance, as at the document date, is shown only when
                        // enabled in config and when Afecta neither starts with "S" nor equals
                        // "NA". This is the same test that allows the fallback payment line below.
                        if (!(cAfecta.startsWith("S") || cAfecta.equals("NA"))) {
                            CTabClientes c = new CTabClientes();
                            nSaldoCli    = c._getSaldo(db, cCodigo,cData);
                            showSaldoCli = 1;
                        }
                    }

                    cNotaCert  = FuncoesDB.cs( cur, "NotaCertificacao");
                    cIvaCaixa  = FuncoesDB.cs( cur, "TipoMovClassifica");

                    nIvaCaixa = FuncoesDB.ci( cur, "IvaCaixa");

                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1){ // Imprime logo

                        PrintLogo();

                    }

                    // Only the first warehouse line uses font size 1 and bold 2, and only it goes
                    // through JustNaoCorta. Both font and bold are reset right after it.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.SetBold(2);
                    zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1) ));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                    zprinter.SetBold(0);
                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha2) );
                    zprinter.NewLine();
                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha3) );
                    zprinter.NewLine();
                    if (MainMod.config_Armazem.Linha4.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha4) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha5.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha5) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha6.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha6) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha7.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha7) );
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.R( cViaCab );
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L(cDeferencia);
                    // Codes longer than 10 characters are left out entirely. Values in this block
                    // start at column 11, after the labels.
                    if (cCodigo.length() <= 10) {
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Código :");
                        zprinter.L(cCodigo, 11);
                    }
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(cNome, 11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(cContribuinte), 11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(cMorada, 11);
                    // A postal code of "0000000000" is treated as absent, and its line is skipped.
                    if (!cCodPost.equals("0000000000")){
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(cCodPost + " " + cCodPostDesc, 11);
                    }
                    if (showSaldoCli != 0){
                        zprinter.NewLine();
                        zprinter.L("Saldo do Cliente (a Data):");
                        zprinter.R(Funcoes.string_FDNum(nSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L(cTipo);
                    zprinter.R( FuncoesDB.cs( cur, "NumDocAT") );
                    zprinter.NewLine();

                    String vendedorDesc = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "VendedorDesc") );
                    // The seller name is cut to 25 characters, so "Vend.:" plus the name takes at
                    // most 31 columns on the line shared with the date.
                    if( vendedorDesc.length() > 25 ) vendedorDesc = vendedorDesc.substring(0,25);

                    zprinter.L( "Vend.:" + vendedorDesc);
                    zprinter.R("Data: "  + FuncoesDB.cs( cur, "Data"));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));

                    String cRecebemos = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(nTotal, "EUROS", "M");

                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta( Funcoes.string_TiraAcentos(cRecebemos) ));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Documento(s) atribuído(s)");
                    zprinter.R("Data");
                    zprinter.NewLine();

                    // The three amount columns sit at offsets cols-32, cols-16 and cols. For
                    // example, 48 columns gives 16, 32 and 48. The rows below and the VAT table
                    // use the same offsets so the values line up with these headings.
                    zprinter.R("Total"    , zprinter.getPrintCols() - 32);
                    zprinter.R("Por Pagar", zprinter.getPrintCols() - 16);
                    zprinter.R("Pago"     , zprinter.getPrintCols());
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    //Movimentos
                    do{

                        //linha 1
                        zprinter.L(cur.getString(cur.getColumnIndex("NumDocAtFatura")));
                        zprinter.R(cur.getString(cur.getColumnIndex("DataFatura")));
                        zprinter.NewLine();
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("TotalFatura")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 32);
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("SaldoDoc"))   , MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("Avalor"))     , MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                        zprinter.NewLine();

                    }while (cur.moveToNext() );

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    if (cObserva.trim().length() > 0){
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(cObserva), false );
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    }

                }

                // If the first query returned no rows, the header and document lines are skipped.
                // The payment, totals and footer below still print, with nTotal, nDesconto and the
                // flags left at 0.
                cur.close();
                zprinter.NewLine();
                zprinter.SetBold(0);
                cur = db.Database().rawQuery( getReciboPagaComoSQL(), new String[] { m_tipo, m_numero, m_ano });

                if (cur != null){

                    if (cur.moveToFirst()) {
                        zprinter.L("Pagamento :");
                        do {

                            zprinter.L( FuncoesDB.cs( cur, "Descricao"),15);
                            zprinter.R( Funcoes.string_FDNum( FuncoesDB.cd( cur, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal) );
                            zprinter.NewLine();
                        } while (cur.moveToNext() );
                    } else {
                        if (cAfecta.startsWith("S") || cAfecta.equals("NA")) {
                            zprinter.L("Pagamento :");
                            zprinter.L( cPagaComo, 15);
                            zprinter.R( Funcoes.string_FDNum( nTotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal) );
                            zprinter.NewLine();
                        }
                    }
                    cur.close();
                }

                //Totais
                zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold (1);
                zprinter.L( cNotaCert );
                zprinter.NewLine();

                // The discount line appears only when the discount is non-zero.
                if (nDesconto != 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0 );
                    zprinter.L("Desconto PP");
                    zprinter.R(Funcoes.string_FDNum(nDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.L("TOTAL GERAL");
                zprinter.R(Funcoes.string_FDNum(nTotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

                zprinter.NewLine();
                if (nAutoFacturacao == 1) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("Documento de Autofaturacao");
                }

                if (nIvaCaixa == 1) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("IVA - regime de caixa");
                    // The VAT cash-basis table prints only when IvaCaixa is 1 and
                    // TipoMovClassifica is exactly "RC". Otherwise only the caption is printed.
                    if (cIvaCaixa.equals("RC")){
                        cur = db.Database().rawQuery( getReciboIvaCaixaSQL(), new String[] { m_tipo, m_numero, m_ano });
                        if( cur!=null ) {
                            if (cur.moveToFirst()) {
                                zprinter.NewLine();
                                zprinter.SetBold(0);
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                zprinter.NewLine();
                                zprinter.R("IVA"       , zprinter.getPrintCols() - 32);
                                zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                zprinter.R("Valor"     , zprinter.getPrintCols());
                                do {
                                    zprinter.NewLine();
                                    // The rate always uses 2 decimals, while base and amount use
                                    // CasaDec.
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                                } while (cur.moveToNext());
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                            }
                            cur.close();
                        }
                    }
                }

                if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0){
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0 );
                    zprinter.SetBold(0);

                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.DocCliRapidTextoFimDoc) );
                }
                // Without a QR code, four blank lines are fed instead.
                if (cQRCode.trim().length() == 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }

                if (cQRCode.trim().length() > 0) {
                    zprinter.printQRCode(cQRCode, 30, cATCUD);
                }

            }



        } catch (Exception t){
            // getMessage may be null for some exceptions, so m_lastError can end up null here.
            t.printStackTrace();
            m_lastError = t.getMessage();
        }
        finally {
            if (db.Database().isOpen()) { db.close(); }
        }
        return true;

    }

}
