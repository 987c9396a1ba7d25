package pt.elsif.awvendedor;

import crl.android.pdfwriter.CPrinter;

public class ImprimePDF {

    private CPrinter m_printer = null;

    /**
     * Draws the receipt header, the document table frame and the footer. It always returns the
     * fixed value 130, not the Y reached by the lines written here. A null pCampo1, pCampo15 text,
     * pCampo16 or printer throws before the page is finished.
     */
    private float Cab_Recibo(
            String pTitulo,
            String pCampo1, // Código do cliente
            String pCampo2,
            String pCampo4,
            String pCampo5,
            String pCampo6,
            String pCampo7,
            String pCampo8,
            String pCampo9, // NIF DO CLIENTE
            String pCampo10,
            String pCampo11,// Tipo de Movimento
            String pCampo12,
            String pCampo13,// Campo com Data
            String pCampo14,
            double pCampo15,// Valor recebido
            String pCampo16,// Observações
            String pCampo17,// Texto do QRCode
            String pQRCond, // Texto impresso junto ao QRCode
            String pCampo19,// Número do documento
            double pCampo20)// Desconto P.P.
    {
        float PosAtualY = 0;
        m_printer.PFont("Helvetica", 14, true, false);
        m_printer.L(MainMod.config_Armazem.Linha1, 0, 00);
        m_printer.PFont("Helvetica", 14, true, true);
        m_printer.R(pTitulo, PosAtualY, m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);
        m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);
        m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);
        m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);
        m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);
        m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

        // These four lines and the next four draw L-shaped corner marks framing Y 35 to 71, X 88
        // to getMX(). The customer lines at X 90, Y 41 to 66 sit inside them.
        m_printer.pLine(71,  m_printer.getMX() - 5, 71,  m_printer.getMX(), 1);
        m_printer.pLine(71,  m_printer.getMX(), 68,  m_printer.getMX(), 1);
        m_printer.pLine( 68, 88,  71, 88, 1); //cantos
        m_printer.pLine(71, 88,  71, 93, 1);

        m_printer.pLine(35,   m_printer.getMX() - 5, 35,  m_printer.getMX(), 1);
        m_printer.pLine(35,   m_printer.getMX(), 38,   m_printer.getMX(), 1);
        m_printer.pLine( 35, 88,  38, 88, 1); //cantos
        m_printer.pLine(35, 88,  35, 93, 1);


        m_printer.PrintImage(42, 0,
                Funcoes.GeraQRCode(
                        pCampo17,
                        106, 106,
                        0,
                        0));
        m_printer.L(pQRCond, 40, 0);

        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.L(pCampo14, 83, 0);

        m_printer.PFont("Helvetica",10, false, false);
        m_printer.L(pCampo2, 41, 90);
        m_printer.PFont("Helvetica",11, true, false);
        m_printer.L(pCampo4, 47, 90);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.L(pCampo5, 56, 90);
        m_printer.L(pCampo6, 61, 90);
        m_printer.L(pCampo7, 66, 90);
        m_printer.L(pCampo8, 66, 108);

        m_printer.PFont("Helvetica",8, true, false);
        m_printer.PBox(88, 0,  m_printer.getMX(), 8, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 15, 1);
        m_printer.PBox(88, 0, 24, 15, 1);
        m_printer.C("Cód. Cliente", 93, 00, 24);
        m_printer.PFont("Helvetica",8, false, false);
        // A client code longer than 10 characters after trimming is replaced by a fixed mask so it
        // fits the 24-wide column.
        if (pCampo1.trim().length() > 10) {
            m_printer.C("XXXXXXXXXx", 101, 00, 24);
        } else {
            m_printer.C(pCampo1, 101, 00, 24);
        }
        m_printer.PFont("Helvetica",8, true, false);
        // Each box starts where the previous one ends, and its text uses the same X bounds:
        // 24+25=49, 49+20=69, 69+84=153. Changing a width means changing the C bounds too.
        m_printer.PBox(88, 24, 25, 15, 1);
        m_printer.C("Contribuinte", 93, 24, 49);
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo9, 101, 24, 49);

        m_printer.PBox(88, 49, 20, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Data", 93, 49, 69);
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo13, 101, 49, 69);

        m_printer.PBox(88, 69, 84, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Tipo de Movimento", 93, 69, 153);
        m_printer.C(pCampo11, 101, 69, 153);

        m_printer.PBox(88, 153,  m_printer.getMX() - 153, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Número", 93, 153,  m_printer.getMX());
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo19, 101, 153,  m_printer.getMX());

        m_printer.PFont("Helvetica",11, false, false);
        m_printer.L("Recebemos de V. Exas. o valor de " + Funcoes.string_FDNum(pCampo15, 2) + " EUR ", 110, 1);
        // The discount line appears only when the discount is non-zero. It uses the configured
        // decimal count, while the received amount always uses 2.
        if (pCampo20 != 0) {
            m_printer.R("Desconto P.P.: " + Funcoes.string_FDNum(pCampo20, MainMod.config_ParamGeral.CasaDec), 110, m_printer.getMX());
        }

        String mValorPorextenso;
        PosAtualY = 115;
        mValorPorextenso = Funcoes.string_Extenso(pCampo15, "EUROS", "M");
        m_printer.PFont("Helvetica",8, false, false);
        // M_Return is given the text and hands back what did not fit on the line. The loop relies
        // on each call returning a shorter remainder, or it never ends. Lines are 3 apart, so
        // three lines of words occupy Y 115, 118 and 121.
        while (mValorPorextenso.trim().length() > 0) {
            mValorPorextenso = m_printer.M_Return(mValorPorextenso, PosAtualY, 20, m_printer.getMX() - 20, 3, false);
            PosAtualY += 3;
        }

        m_printer.PFont("Helvetica",11, false, false);
        PosAtualY += 4;
        m_printer.L("Referente ao(s) seguinte(s) documentos(s)", PosAtualY, 1);
        PosAtualY += 4;
        m_printer.PFont("Helvetica",10, false, false);
        // This box is drawn before PosAtualY moves down by 4. The later column boxes use PosAtualY
        // - 4 so all share the same top. Each column has a 6-high header box and a 120-high body
        // box.
        m_printer.PBox(PosAtualY, 0, 40, 6, 1);
        m_printer.PBox(PosAtualY, 0, 40, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        PosAtualY += 4;
        m_printer.L("Documento", PosAtualY, 1);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 40, 33, 6, 1);
        m_printer.PBox(PosAtualY - 4, 40, 33, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Número", PosAtualY, 40, 73);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 73, 18, 6, 1);
        m_printer.PBox(PosAtualY - 4, 73, 18, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Data", PosAtualY, 73, 91);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 91, 30, 6, 1);
        m_printer.PBox(PosAtualY - 4, 91, 30, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Total Doc.", PosAtualY, 91, 121);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 121, 30, 6, 1);
        m_printer.PBox(PosAtualY - 4, 121, 30, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Por Pagar", PosAtualY, 121, 151);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 151,  m_printer.getMX() - 151, 6, 1);
        m_printer.PBox(PosAtualY - 4, 151,  m_printer.getMX() - 151, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Valor Pago", PosAtualY, 151,  m_printer.getMX());

        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(246, 00,  m_printer.getMX(), 16, 1);
        m_printer.PFont("Helvetica",9, true, false);
        m_printer.L("Observações", 250, 1);
        m_printer.PFont("Helvetica",9, false, false);
        boolean mPUltLinha = false;
        String mValor = pCampo16;
        int mLinhaAtual = 1;
        PosAtualY = 254;
        // no máximo 4 linhas de observações; a última é marcada como final
        while (mValor.trim().length() > 0) {
            // The fourth call runs with the last-line flag set and then stops. Lines fall at Y
            // 254, 258, 262 and 266, whatever text remains.
            if (mLinhaAtual > 3) {
                mPUltLinha = true;
            }
            mValor = m_printer.M_Return(mValor, PosAtualY, 2, m_printer.getMX() - 1, 3, mPUltLinha);
            PosAtualY += 4;
            if (mPUltLinha) {
                break;
            }
            mLinhaAtual++;
        }

        m_printer.pLine(265, 00, 265,  m_printer.getMX(), 1);
        // The footer rule and page numbers are set here, so every page that uses this header gets
        // them.
        m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268,  m_printer.getMX(), 2);

        return 130;
    }

    /**
     * Draws the order header and the item column titles. It returns the Y of the column title row,
     * 107, for the rows that follow.
     */
    private float Cab_Encomenda(
            String pTitulo,
            String pCampo1,// Código do cliente
            String pCampo2,
            String pCampo4,
            String pCampo5,
            String pCampo6,
            String pCampo7,
            String pCampo8,
            String pCampo9,// NIF DO CLIENTE
            String pCampo10,// Data Prevista
            String pCampo11,
            String pCampo12,// Tipo de Movimento
            String pCampo13,
            String pCampo14,// Campo com Data
            String pCampo15,
            String pCampo16,// Emitido em
            int pCampo17,
            String pQRCond, // Texto do QRCode
            String pCampo19,// Texto impresso junto ao QRCode
            String pCampo20)// O numero de Encomenda
    {
        m_printer.PFont("Helvetica", 14, true, false);
        m_printer.L(MainMod.config_Armazem.Linha1, 0, 0);
        m_printer.PFont("Helvetica", 14, true, true);
        m_printer.R(pTitulo, 0, m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);
        m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);
        m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);
        m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);
        m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);
        m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

        // Same corner marks as in the receipt, framing the customer block from Y 35 to 71.
        m_printer.pLine(71,  m_printer.getMX() - 5, 71,  m_printer.getMX(), 1);
        m_printer.pLine(71,  m_printer.getMX(), 68,  m_printer.getMX(), 1);

        m_printer.pLine(68, 88, 71, 88, 1);//cantos
        m_printer.pLine(71, 88, 71, 93, 1);


        m_printer.pLine(35,   m_printer.getMX() - 5, 35,  m_printer.getMX(), 1);
        m_printer.pLine(35,   m_printer.getMX(), 38,   m_printer.getMX(), 1);
        m_printer.pLine(35, 88,  38, 88, 1);//cantos
        m_printer.pLine(35, 88,  35, 93, 1);

        m_printer.PrintImage(42, 0,
                Funcoes.GeraQRCode(
                        pQRCond,
                        106, 106,
                        0,
                        0));
        m_printer.L(pCampo19, 40, 0);

        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(pCampo2, 41, 90);
        m_printer.PFont("Helvetica", 11, true, false);
        m_printer.L(pCampo4, 47, 90);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(pCampo5, 56, 90);
        m_printer.L(pCampo6, 61, 90);
        m_printer.L(pCampo7, 66, 90);
        m_printer.L(pCampo8, 66, 108);

        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.L("Emitido em: " + pCampo16, 83, 0);
        // Every order is marked as not valid as an invoice after pCampo15.
        m_printer.L(pCampo15 + " (Este documento não serve de fatura)" , 86, 0);

        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.PBox(88, 0,  m_printer.getMX(), 8, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 15, 1);
        // This third box, 20 high, extends the frame to Y 108 so the column titles at Y 107 sit
        // inside it.
        m_printer.PBox(88, 0,  m_printer.getMX(), 20, 1);
        m_printer.PBox(88, 0, 24, 15, 1);
        m_printer.C("Cód. Cliente", 93, 00, 24);
        m_printer.PFont("Helvetica", 8, false, false);
        // Codes over 10 trimmed characters are masked to fit the 24-wide column.
        if (pCampo1.trim().length() > 10) {
            m_printer.C("XXXXXXXXXX", 101, 00, 24);
        } else {
            m_printer.C(pCampo1, 101, 00, 24);
        }
        m_printer.PFont("Helvetica", 8, true, false);

        m_printer.PBox(88, 24, 25, 15, 1);
        m_printer.C("Contribuinte", 93, 24, 49);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo9, 101, 24, 49);

        m_printer.PBox(88, 49, 20, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Data", 93, 49, 69);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo14, 101, 49, 69);

        // The boxes here are narrower than in the receipt so the predicted date fits: 69+19=88,
        // 88+55=143.
        m_printer.PBox(88, 69, 19, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Data Prev.", 93, 69, 88);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo10, 101, 69, 88);

        m_printer.PBox(88, 88, 55, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Tipo de Movimento", 93, 88, 143);
        m_printer.C(pCampo12, 101, 88, 143);

        m_printer.PBox(88, 143,  m_printer.getMX() - 143, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Número", 93, 143,  m_printer.getMX());
        m_printer.PFont("Helvetica", 7, false, false);
        m_printer.C(pCampo20, 101, 143,  m_printer.getMX());

        float PosAtualY;
        m_printer.PFont("Helvetica", 9, true, false);
        PosAtualY = 107;
        m_printer.L("Produto", PosAtualY, 1);
        m_printer.L("Descrição", PosAtualY, 25);
        m_printer.R("Quant.", PosAtualY, 100);
        m_printer.R("Preço", PosAtualY, 122);
        m_printer.R("Descontos", PosAtualY, 142);
        m_printer.R("O.Imp.", PosAtualY, 155);
        m_printer.R("% IVA", PosAtualY, 170);
        m_printer.R("Total", PosAtualY,  m_printer.getMX() - 1);

        m_printer.PFont("Helvetica", 10, false, false);

        // The footer rule is at 263, two units higher than the receipt's 265. The page numbers
        // stay at 268.
        m_printer.pLine(263, 00, 263,  m_printer.getMX(), 1);
        m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268,  m_printer.getMX(), 2);
        return PosAtualY;
    }
}
