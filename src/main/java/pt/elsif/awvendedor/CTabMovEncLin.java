/*
 * Holds the fields of one line record, such as prices, quantities, discounts, tax and stock
 * identifiers, as a plain serializable value with no behaviour of its own. Every numeric field
 * starts at zero and every String at an empty string, so a new instance has no null text fields.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class CTabMovEncLin  implements Serializable {
    /**
     * The fixed serialVersionUID lets serialized instances still be read after fields are added or
     * removed, but changing a field's type would still stop older data from being read.
     */
    private static final long serialVersionUID = -2578403106386695424L;
    /**
     * DataSys is the only field with no initializer, so it stays null until assigned and must be
     * checked before use.
     */
    GregorianCalendar DataSys;
    long NumRegisto = 0;
    String NumOrdem = "";
    String IDEnc = "";
    String Codigo = "";
    String Descricao = "";
    String Tipo = "";
    String Numero = "";
    String Ano = "";
    String Data = "";
    /**
     * Money and quantity values are held as double, so sums over many lines can pick up binary
     * rounding error; any rounding to a fixed number of decimals has to happen where the values
     * are used.
     */
    double Preco = 0.0;
    double QuantNormal = 0.0;
    String IvaTabela = "";
    double IvaTaxa = 0.0;
    double ValorIva = 0.0;
    double DescontoPer1 = 0.0;
    double DescontoPer2 = 0.0;
    double DescontoPer3 = 0.0;
    double DescontoPerGeral = 0.0;
    double ValDescontoGeral = 0.0;
    double ValDesconto1 = 0.0;
    double ValDesconto2 = 0.0;
    double ValDesconto3 = 0.0;
    double TotalDesconto = 0.0;
    String PVPAplicado = "";
    double PrecoAplicado = 0.0;
    String Terceiro = "";
    String CliFor = "";
    String Unidade = "";
    String Vendedor = "";
    String ProdDiversos = "";
    String Localizacao = "";
    String Cambio = "";
    double ValCambio = 0.0;
    double ValorIliq = 0.0;
    double TaxaIRS = 0.0;
    double IncidIRS = 0.0;
    double ValorIRS = 0.0;
    String Identifica = "";
    String IdentificaRelacionado = "";
    String CodObsLinha = "";
    String Promocao = "";
    double Promocao_DescValUnitario = 0.0;
    String RestNumeroPedido = "";
    String Armazem = "";
    String Estacao = "";
    String Sexo = "";
    String Referencia = "";
    String Modelo = "";
    String Cor = "";
    String Tamanho = "";
    String Comprimento = "";
    String Fornece = "";
    String Chave = "";
    double Cubicagem1 = 0.0;
    double Cubicagem2 = 0.0;
    double Cubicagem3 = 0.0;
    double Pecas = 0.0;
    double Paletes = 0.0;
    double QuantCubicagem = 0.0;
    double QuantConvert = 0.0;
    int SelecFecha = 0;
    int PrecoFixo = 0;
    double UPCusto = 0.0;
    double PMC = 0.0;
    String IvaTabCompra = "";
    double IvaTaxaCompra = 0.0;
    String DataParaEntrega = "";
    // -------------------------------------------------------
    int Sinal = 0;
    // -------------------------------------------------------
    String FTipo = "";
    String FNumero = "";
    String FAno = "";
    String FIdentifica = "";
    String ObsLinha = "";
    String ObsLinhaInt = ""; // Observacao Interna
    int Cancelada = 0;
    // Campos de controlo
    String Utilizador = "";
    int Exportou = 0;
    // Obras
    String NumObra = "";

}
