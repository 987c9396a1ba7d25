package pt.elsif.awvendedor;

import java.io.Serializable;

import android.database.Cursor;

/**
 * One stock row of a product (ProdutosExistencias). Every field starts as "" or 0.
 */
public class Inventario implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Produto = "";
	public String ProdutoDescricao = "";
	public String Armazem = "";
	public String Lote = "";
	public String Localizacao = "";
	public String Estacao = "";
	public String Sexo = "";
	public String Referencia = "";
	public String Modelo = "";
	public String Cor = "";
	public String Tamanho = "";
	public String Comprimento = "";
	public String Fornecedor = "";
	public double Existencia = 0;
	/** 1 when the product's stock limits what can be posted. */
	public int CtrlExistencia = 0;

	/**
	 * Loads the ProdutosExistencias row with this NumRegisto, with the product's description and
	 * stock control. Returns false when there is no such row; the fields then keep their values.
	 */
	public boolean LoadDBRegisto(DB_Empresa db, int numRegisto) {
		boolean Result = false;
		String SQL = "Select E.Codigo as Produto, P.Descricao as ProdutoDescricao, E.Armazem, E.Lote, E.Localizacao, "
				+ "E.Estacao, E.Sexo, E.Referencia, E.Modelo, E.Cor, E.Tamanho, E.Comprimento, E.Fornece as Fornecedor, "
				+ "E.QuantExiste as Existencia, P.CtrlExistencia "
				+ "from ProdutosExistencias E left outer join Produtos P on P.Codigo=E.Codigo Where E.NumRegisto=?";
		Cursor crs = db.Database().rawQuery(SQL, new String[] { String.valueOf(numRegisto) });
		if (crs != null) {
			if (crs.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, crs);
				Result = true;
			}
			crs.close();
		}
		return Result;
	}
}
