/*
 * Serializable record of one line holding a product code and description, quantities, price,
 * stock, storage and lot data, a selection flag, a record number and a link to an Inventario
 * object.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;

public class Composicao implements Serializable {

    private static final long serialVersionUID = 7778867865648848145L;

    public int Selecionado = 0;
    public String Codigo = "";
    public String Descricao = "";
    public double Quantidade = 0.0;
    public double Preco = 0.0;
    public double Existencia = 0.0;
    public String Armazem = "";
    public String Localizacao = "";
    public String Lote = "";
    public String CtrlLote = "";
    public String DataFabrico = "";
    public String DataValidade = "";
    public int NumRegisto = 0;
    public String TipoPrecoAplicar ="";

    public Inventario Produto_Relacionado;

}
