/*
 * Holds one record of the MovObras table as plain fields and is Serializable, so it can be passed
 * between components. The int constructor fills the record at once through LoadRegisto.
 * LoadRegisto opens its own DB_Obras connection, selects the rows whose numregisto matches, and
 * copies the first match into the fields. It then closes the cursor and the connection. When no
 * row matches, every field keeps its initial value: empty strings and zeros.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class RegistoMovObra implements Serializable {
	/**
	 * A fixed value keeps the serialized form's identity from depending on the compiler-computed
	 * default.
	 */
	private static final long serialVersionUID = 7988923428133569434L;
	int NumRegisto=0;
    String Id="";
    String Obra="";
    String Utilizador="";
    String TipoLancamento="";
    String Data="";
    String Armazem="";
    String Localizacao="";
    String Produto="";
    String Descricao="";
    double Quantidade=0;
    String Lote="";
    String Estacao="";
    String Sexo="";
    String Referencia="";
    String Modelo="";
    String Cor="";
    String Tamanho="";
    String Comprimento="";
    String Fornecedor="";
    String Seccao="";
    String Fase="";
    String Auto="";
    String Observacoes="";
    String SyncStatus="";
    String recid="";
    String UnidadeVenda="";
    int RComposicao=0;
    int Enviado=0;
    String SAFT_SerialNumber="";
    String Extra="";
    
    public RegistoMovObra()
    {
    	
    }
    
    public RegistoMovObra(Context ctx, String numregisto) 
    { 
    }
    
    /**
     * Loading happens inside the constructor, so the caller gets a filled object, or a
     * default-valued one if the number has no row.
     */
    public RegistoMovObra(Context ctx, int numregisto) 
    { 
    	LoadRegisto(ctx, numregisto);
    }
    
    public void LoadRegisto(Context ctx, int numregisto) 
    { 
    	// Each load opens a fresh connection and closes it before returning, so no connection
    	// outlives the call.
    	DB_Obras datasource = new DB_Obras(ctx, MainMod.DB_ObrasName);
    	datasource.open();
    	
    	// The number is passed as a bound argument rather than joined into the SQL text, e.g. 15
    	// becomes the string "15".
    	String[] selectionArgs={""+numregisto};
    	
    	Cursor cursor = datasource.Database().rawQuery(
    		    "Select * from MovObras "
    		    + " Where MovObras.numregisto=?",selectionArgs );  
    	
    	  if (cursor != null)
          {
              // Only the first row is read, so any further rows with the same numregisto are
              // ignored.
              if (cursor.moveToFirst())
              { 
            	
            	// Each named column must exist in MovObras, because getColumnIndex returns -1 for
            	// an unknown name. Note that Id comes from "id" and Descricao from
            	// "DescricaoProduto". A NULL column makes getString return null, replacing the
            	// empty-string default.
            	NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
            	Utilizador = cursor.getString(cursor.getColumnIndex("Utilizador"));
            	Id = cursor.getString(cursor.getColumnIndex("id"));
            	Obra = cursor.getString(cursor.getColumnIndex("Obra"));
            	Fase = cursor.getString(cursor.getColumnIndex("Fase"));
            	Seccao = cursor.getString(cursor.getColumnIndex("Seccao"));
            	Auto = cursor.getString(cursor.getColumnIndex("Auto"));
            	Armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
            	Data = cursor.getString(cursor.getColumnIndex("Data"));
            	Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
            	Produto = cursor.getString(cursor.getColumnIndex("Produto"));
            	Descricao = cursor.getString(cursor.getColumnIndex("DescricaoProduto"));
            	TipoLancamento = cursor.getString(cursor.getColumnIndex("TipoLancamento"));
            	Quantidade = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
            	Lote = cursor.getString(cursor.getColumnIndex("Lote"));
            	Estacao = cursor.getString(cursor.getColumnIndex("Estacao"));
            	Sexo = cursor.getString(cursor.getColumnIndex("Sexo"));
            	Referencia = cursor.getString(cursor.getColumnIndex("Referencia"));
            	Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
            	Cor = cursor.getString(cursor.getColumnIndex("Cor"));
            	Tamanho = cursor.getString(cursor.getColumnIndex("Tamanho"));
            	Comprimento = cursor.getString(cursor.getColumnIndex("Comprimento"));
            	Fornecedor = cursor.getString(cursor.getColumnIndex("Fornecedor"));
            	Observacoes = cursor.getString(cursor.getColumnIndex("Observacoes"));    		
            	SyncStatus = cursor.getString(cursor.getColumnIndex("SyncStatus"));
            	recid = cursor.getString(cursor.getColumnIndex("recid"));
            	RComposicao = cursor.getInt(cursor.getColumnIndex("RComposicao"));
            	Enviado = cursor.getInt(cursor.getColumnIndex("Enviado"));
            	Extra = cursor.getString(cursor.getColumnIndex("Extra"));
            	SAFT_SerialNumber = cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber"));
              }
              // The cursor is closed before the datasource it came from.
              cursor.close();
          }
    	datasource.close();
    }
    
}
