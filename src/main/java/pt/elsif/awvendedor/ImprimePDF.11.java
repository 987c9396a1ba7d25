package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {
  private CPrinter m_printer;
  private Context m_ctx;
  private String m_LastError;

  private Bitmap docDebSald = null;
  private Bitmap docCredSald = null;
  private Bitmap docParcAtrib = null;

//region Imprime EXTRATO
  private class AT_ImpExtrato extends AsyncTask<Void, Void, Boolean> {
    String filename = "Extrato" + DataParaFicheiro() + ".pdf";

    // Builds the account statement PDF: loads the bitmap markers, runs the statement query,
    // prints the opening balance, each movement line and the closing balances, then ends the document.
    private boolean ImprimeExtrato0(String codigo, String vendedor, String dataIni, String dataFim, boolean bSaldoPeriodo, String encomOrigFiltro) {

      m_LastError = "";
      boolean blOK = false;

      DB_Empresa mdb_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
      mdb_Empresa.open();

      m_printer.setMargens(10, 10, 17, 6);

      try {

        Bitmap docCheck = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.checkmark_bw_48);
        Bitmap docTarget = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.target_bw_48);
        Bitmap docAsterisk = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.asterisk_bw_48);
        // The markers are scaled to 8x8 and the originals are recycled at once. The scaled copies
        // live in fields until they are recycled after printing.
        docDebSald = Bitmap.createScaledBitmap(docCheck,8,8,true);
        docCredSald = Bitmap.createScaledBitmap(docTarget,8,8,true);
        docParcAtrib = Bitmap.createScaledBitmap(docAsterisk,8,8,true);
        docCheck.recycle();
        docTarget.recycle();
        docAsterisk.recycle();

        //region Query Detalhes
        StringBuilder s = new StringBuilder("" +
          "Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, MovCliente.Armazem,  TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc, MovCliente.SaldoDoc,   MovCliente.Modulo, IfNull(RegistoServer,0) as RegistoServer,  IfNull((Select Sum(Atribui.AValor) from Atribui Where " +
          " Atribui.Tipo0=MovCliente.Tipo and Atribui.Num0=MovCliente.Numero and Atribui.Ano0=MovCliente.Ano and Atribui.Estado<>'A' ) ,0) +  IfNull((Select Sum(Atribui.AValor) from Atribui Where Atribui.Tipo1=MovCliente.Tipo and Atribui.Num1=MovCliente.Numero and Atribui.Ano1=MovCliente.Ano and Atribui.Estado <> 'A' ) ,0) as AValor " +
          " from MovCliente " +
          " Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo " +
          " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal  Where" +
          " MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 " +
          " and MovCliente.Estado <> 'A' ");
        // The filter is appended as raw SQL before the seller clause. It must not add '?'
        // placeholders, or the parameter order would no longer match sparms.
        s.append(encomOrigFiltro);

        String SQL;
        ArrayList<String> sparms = new ArrayList();
        sparms.add(codigo);
        sparms.add(dataIni);
        sparms.add(dataFim);
        // The seller condition and its parameter are added together only for a non-blank seller.
        // This keeps placeholders and values aligned: codigo, dataIni, dataFim, then vendedor.
        if (vendedor.trim().length()>0) {
          s.append(" and MovCliente.Vendedor=?");
          sparms.add(vendedor);
        }
        // Rows are ordered by Data and then DataSys so the running balance follows the order in
        // which movements were recorded.
        s.append(" Order By MovCliente.Data, MovCliente.DataSys");
        SQL = s.toString();
        Cursor cDet = mdb_Empresa.Database().rawQuery(SQL,Funcoes.stringarray_ArrayList2Array(sparms));
        //endregion

        m_printer.setJumpLine(258);

        if (cDet != null) {
          if (cDet.moveToFirst()) {
            // The result is true only when at least one row exists. With no rows nothing is
            // printed, but EndDoc still writes the file.
            blOK = true;

            float y = 0;
            double fAcumCred = 0;
            double fAcumDeb=0;
            double fNovoSaldo=0;

            //region Imprime cabecalho
            y = Cab_Extrato(codigo, dataIni, dataFim);
            //endregion

            //region Imprime saldos
            SaldoAnt saldo = FuncoesWEuroGest.CalcSaldoAnt(m_ctx, codigo, dataIni, dataFim, encomOrigFiltro );
            // The running totals start from the balance before dataIni. Period totals below start
            // at zero, so "Saldo do Período" shows only movements inside the range.
            fAcumCred=saldo.CA;
            fAcumDeb=saldo.DA;
            fNovoSaldo=saldo.Saldo;

            y += 4;
            m_printer.PFont("Helvetica",9,true,false);
            m_printer.L("Saldo Anterior",y,75);
            // Right-aligned columns: debit at MX-51, credit at MX-26, balance at MX-1.
            m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
            m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
            m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica",9,false,false);
            // Totals of the movements within the period
            double newDR = 0;
            double newCR = 0;
            double newSaldo = 0;
            //endregion

            do {
              y += 4;
              // On overflow the current totals are printed as "a Transportar", a new page starts,
              // and the same totals reappear as "Transporte". This keeps the running balance
              // continuous across pages.
              if (y >= m_printer.getJumpLine()) {
                //------------------------
                // Imprime transporte
                //------------------------
                m_printer.PFont("Helvetica",9,true,false);
                m_printer.L("a Transportar",y,75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                m_printer.PFont("Helvetica",9,false,false);
                m_printer.PNP();
                //------------------------

                //region Imprime Cabecalho
                y = Cab_Extrato(codigo, dataIni, dataFim);
                //endregion

                //region IMPRIME TRANSPORTE
                y += 4;
                m_printer.PFont("Helvetica", 9, true, false);
                m_printer.L("Transporte", y, 75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 1);
                m_printer.PFont("Helvetica", 9, false, false);
                y += 4;
              }
              //endregion

              //region imprime linha de detalhe
              String doc = FuncoesDB.cs(cDet, "Tipo")+" "+FuncoesDB.cs(cDet, "Data").substring(0,4) + "/" +FuncoesDB.cs(cDet, "Numero");

              if (doc.equals("FC4 2021/00000005")) {
                doc = doc;
              }

              String afecta = cDet.getString(cDet.getColumnIndex("Afecta"));
              String estado = FuncoesDB.cs(cDet, "Estado");

              double t11 = FuncoesDB.cd(cDet, "SaldoDoc");
              double t13 = FuncoesDB.cd(cDet, "TotalDoc");
              double t9 = FuncoesDB.cd(cDet, "AValor");

              // When the document has allocations, its open balance is recomputed as TotalDoc
              // minus the allocated sum instead of using SaldoDoc. For example, TotalDoc 100 with
              // AValor 30 gives 70.
              if (t9 != 0) {
                t11 = t13 - t9;
              }

              boolean bLinhaAnulada = estado.equals("A");

              // Marker: settled debit, settled credit or partially allocated document
              if (!bLinhaAnulada) {
                // A zero open balance marks a settled document, and the icon depends on Afecta. A
                // positive balance different from the total marks a partial allocation. Negative
                // balances get no marker.
                if (t11 == 0){
                  if (afecta.equals("D+")
                    ||  afecta.equals("S+")
                    ||  afecta.equals("S-"))
                    m_printer.PrintImage(y-2, -4, docDebSald);
                  else if (afecta.equals("D-")
                     || afecta.equals("C+")
                     || afecta.equals("C-"))
                    m_printer.PrintImage(y-2, -4, docCredSald);
                } else if ((t11>0)&&(t11!=t13)) {
                  m_printer.PrintImage(y-2, -4, docParcAtrib);
                }
              }

              m_printer.PFont("Helvetica",9,false,false);

              m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cDet, "Data")),y,1);
              m_printer.L(FuncoesDB.cs(cDet, "Tipo"),y,18);
              m_printer.PFont("Helvetica",7,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "TipoDesc"),y,25,28);
              m_printer.PFont("Helvetica",9,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "Numero"),y,55);
              m_printer.PFont("Helvetica",7,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "Armazem"),y,70);
              m_printer.L(FuncoesDB.cs(cDet, "ObservaExt"),y,75,40);

              m_printer.PFont("Helvetica",9,false,false);

              double f1 = cDet.getDouble(cDet.getColumnIndex("TotalDoc"));
              // Cancelled rows contribute zero to every total.
              if (FuncoesDB.cs(cDet, "Estado").equals("A")) f1 = 0;

              // The sign comes from the last character of Afecta. Any other suffix leaves m1 at 0,
              // so the line adds nothing to any total.
              int m1 = 0;
              if (afecta.endsWith("+")) m1 = 1;
              else if (afecta.endsWith("-")) m1 = -1;

              double f100;
              f100 = f1 * m1;
              // D adds to the debit column and the running balance. C adds to the credit column
              // and subtracts from the balance. S adds to both columns and leaves the balance
              // unchanged. For example, balance 50, then D+ 100 gives 150, then C+ 30 gives 120.
              if (afecta.startsWith("D")) {

                fNovoSaldo = fNovoSaldo + f100;
                newSaldo = newSaldo + f100;
                fAcumDeb = fAcumDeb + f100;
                newDR = newDR + f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);

              } else if (afecta.startsWith("C")) {

                fNovoSaldo = fNovoSaldo - f100;
                newSaldo = newSaldo - f100;
                fAcumCred = fAcumCred + f100;
                newCR = newCR + f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);

              } else if (afecta.startsWith("S")) {

                fAcumDeb +=  f100;
                fAcumCred +=  f100;
                newDR += f100;
                newCR += f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);

              }

              m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);

              // The last row is detected here. The loop has no other exit apart from an exception,
              // so the closing balances are printed exactly once.
              if (!cDet.moveToNext()) {

                //------------------------
                // Imprime saldo final
                //------------------------
                y+=6;
                m_printer.PFont("Helvetica",9,true,false);
                m_printer.L("Saldo Final",y,75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                m_printer.PFont("Helvetica",9,false,false);

                if (bSaldoPeriodo) {
                  //------------------------
                  // Imprime saldo do periodo
                  //------------------------
                  y+=4;
                  m_printer.PFont("Helvetica",9,true,false);
                  m_printer.L("Saldo do Período",y,75);
                  m_printer.R(Funcoes.string_FDNum(newDR,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                  m_printer.R(Funcoes.string_FDNum(newCR,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                  m_printer.R(Funcoes.string_FDNum(newSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                  m_printer.PFont("Helvetica",9,false,false);
                }
                break;
              }
            } while(true);

          }
          cDet.close();
        }

        docDebSald.recycle();
        docCredSald.recycle();
        docParcAtrib.recycle();

      } catch (Exception e) {
        e.printStackTrace();
        m_LastError = e.getMessage();
      } finally {
        // The database is closed even when the query or printing throws.
        if (mdb_Empresa.Database().isOpen()) mdb_Empresa.close();
      }

      // EndDoc runs whether or not an error occurred, so a file is always produced.
      m_printer.PFont("Helvetica",7,false,false);
      m_printer.EndDoc(filename);

      return blOK;

    }
  }
//endregion Imprime EXTRATO

}
