package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    private BluetoothPrinter zprinter;
    private String m_lastError = "";
    String m_cliente = "";
    String m_vendedor = "";
    String m_dataini = "";
    String m_datafim = "";
    boolean m_impsalper = false;
    String m_sqlexcvendpront = "";
    Context m_ctx;


    /**
     * Prints the customer account statement on the 80mm printer. It returns false when there is no
     * cursor or no rows. On an exception the message is kept in m_lastError.
     */
    private boolean ImprimeExtrato80mm(){
        boolean result=false;
        DB_Empresa DB_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        DB_Empresa.open();
        try{
            Cursor extcur = getExtratoCursorSQL(DB_Empresa);
            if (extcur != null) {
                result = extcur.moveToFirst();
                if (result) {
                    String codpost="";
                    String codpostdsc="";
                    codpost = FuncoesDB.cs(extcur,"CodPostal");
                    codpostdsc = Funcoes.string_TiraAcentos(FuncoesDB.cs(extcur,"CodPostalDesc"));
                    CTabClientes mcli = new CTabClientes();
                    mcli.LoadDB(DB_Empresa, m_cliente);
                    CTabVendedor mven = new CTabVendedor();
                    mven.LoadDB(m_ctx, m_vendedor);
                    double saldoperiodo=0;
                    double saldo=0;
                    double credito=0;
                    double debito=0;
                    SaldoAnt m_saldoant = FuncoesWEuroGest.CalcSaldoAnt(m_ctx,m_cliente,m_dataini,m_datafim,m_sqlexcvendpront);

                    // Imprime o Cabeçalho
                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
                        PrintLogo();
                    }
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.SetBold(2);
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
                    zprinter.NewLine();
                    if (MainMod.config_Armazem.Linha5.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha6.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha7.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
                        zprinter.NewLine();
                    }
                    zprinter.L("<Chamada para a rede fixa nacional>");
                    zprinter.NewLine();
                    zprinter.L("<Chamada para rede móvel nacional>");
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // Imprime o Cliente
                    if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1){
                        zprinter.L(mcli.Deferencia);
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(mcli.Descricao,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(mcli.Contribuinte),11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(mcli.Morada,11);
                    // A postal code of all zeros counts as none, so its line is left out.
                    if (!mcli.CodPost.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(codpost+" "+codpostdsc,11);
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    // An empty seller code means the statement covers all sellers.
                    if (m_vendedor.trim().length()>0) {zprinter.L("Vendedor:" + Funcoes.string_TiraAcentos(mven.Descricao));}
                    else {zprinter.L("Vendedor: Todos");}
                    zprinter.NewLine();
                    zprinter.L("Extrato de Conta de Clientes");
                    zprinter.NewLine();
                    zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                    zprinter.NewLine();
                    zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    // imprime o cabeçalho da tabela
                    zprinter.NewLine();
                    zprinter.L("Data");
                    zprinter.L("Tp.",12);
                    zprinter.L("Numero",16);
                    // The header is placed with the same column offsets as the rows at 136-138 and
                    // 174-175, so changes must be made in both places.
                    zprinter.R("Valor",zprinter.getPrintCols()-11);
                    zprinter.R("Saldo");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    // imprime o Saldo anterior
                    saldo = m_saldoant.Saldo;
                    credito = m_saldoant.CA;
                    debito = m_saldoant.DA;
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Saldo anterior");
                    zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    saldoperiodo=0;

                    // This is a do-while because moveToFirst has already placed the cursor on the
                    // first row, which would otherwise be skipped.
                    do{
                        // imprime as linhas do extrato
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_gData(FuncoesDB.cs(extcur,"Data")));
                        zprinter.L(FuncoesDB.cs(extcur,"Tipo"),12);
                        zprinter.L(FuncoesDB.cs(extcur,"Numero"),16);
                        double total = extcur.getDouble(extcur.getColumnIndex("TotalDoc"));
                        // documentos anulados nao afectam o saldo
                        double valsaldo = total;
                        // Annulled documents (Estado "A") still print their full value below, but
                        // add 0 to the balances.
                        if (FuncoesDB.cs(extcur,"Estado").equals("A")){valsaldo=0;}
                        // The Afecta code's first letter picks the direction (D adds to the
                        // running balance, C subtracts) and its last character the sign. For
                        // example, "C-" on a total of 50 gives finalTotal -50, so saldo rises by
                        // 50. Any other first letter, such as S, leaves both balances unchanged.
                        String sinal_doc = extcur.getString(extcur.getColumnIndex("Afecta"));
                        int sinal_fct=0;
                        if (sinal_doc.endsWith("+")) sinal_fct=1;
                        else if (sinal_doc.endsWith("-")) sinal_fct=-1;
                        double finalTotal = valsaldo * sinal_fct;
                        if (sinal_doc.startsWith("D")) {
                            saldo+=finalTotal;
                            saldoperiodo+=finalTotal;
                        }
                        else if (sinal_doc.startsWith("C")) {
                            saldo-=finalTotal;
                            saldoperiodo-=finalTotal;
                        }
                        // The printed value's sign is separate from the balance: D+, C- and S+
                        // show as positive (debit), and C+, D- and S- as negative (credit). Any
                        // other code prints as 0.
                        boolean isCred=false;
                        boolean isDeb=false;
                        if (sinal_doc.startsWith("D+")) isDeb=true;
                        else if (sinal_doc.startsWith("C-")) isDeb=true;
                        else if (sinal_doc.startsWith("S+")) isDeb=true;
                        if (sinal_doc.startsWith("C+")) isCred=true;
                        else if (sinal_doc.startsWith("D-")) isCred=true;
                        else if (sinal_doc.startsWith("S-")) isCred=true;
                        int sinal_saldo=0;
                        if (isDeb){
                            //debito
                            sinal_saldo=1;
                        }else if (isCred){
                            //credito
                            sinal_saldo=-1;
                        }
                        // The running balance is rounded to CasaDec on every row, so the figure
                        // carried forward matches the one printed. The period balance is rounded
                        // only once, after the loop.
                        saldo = Funcoes.double_Arredonda(saldo,MainMod.config_ParamGeral.CasaDec);
                        // This uses total rather than valsaldo, so annulled documents still show
                        // their amount.
                        finalTotal = total * sinal_saldo;
                        zprinter.R(Funcoes.string_FDNum(finalTotal,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-11);
                        zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    }while (extcur.moveToNext());
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.NewLine();
                    zprinter.L("Saldo Final");
                    zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    saldoperiodo = Funcoes.double_Arredonda(saldoperiodo,MainMod.config_ParamGeral.CasaDec);
                    // The period balance is printed only when m_impsalper is set. It is still
                    // computed either way.
                    if (m_impsalper){
                        zprinter.NewLine();
                        zprinter.L("Saldo do Periodo");
                        zprinter.R(Funcoes.string_FDNum(saldoperiodo,MainMod.config_ParamGeral.CasaDec));
                    }
                    result = true;
                }
                else{
                    result = false;
                }
                extcur.close();
                // The trailing blank lines are fed only when a statement was printed.
                if (result){
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    // imprime linhas em branco no fim do documento
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }
            }
            else {
                result=false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        }finally {
            // The database is closed only if it is still open, whatever path led here, including
            // exceptions.
            if (DB_Empresa.Database().isOpen()) {DB_Empresa.close();}
        }
        return result;
    }

}
