/*
 * Loads one TabMaquinas row into public fields, reading each column by name in LoadCursor rather
 * than through Funcoes.void_LoadCursor2Class. Three LoadMaquina overloads funnel into
 * LoadMaquina0, which filters by Codigo and, when Ano is non-blank, also by Ano; the database
 * defaults to MainMod.DB_ObrasName. A fourth overload looks the row up by NumRegisto in that same
 * database. Each call opens a DB_Obras, runs one query, copies only the first row and closes the
 * database, returning whether a row was found.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabMaquinas implements Serializable
{
	private static final long serialVersionUID = -6481849069502444456L;

	public String 	Codigo = "";
	public String 	Descricao = "";
	public String 	Ano = "";
	public String 	Motor = "";
	public String 	Carrocaria = "";
	public String 	Peso = "";
	public String 	Pneumaticos = "";
	public String 	Cilindrada = "";
	public String 	Marca = "";
	public String 	Modelo = "";
	public String 	Cor = "";
	public String 	Situacao = "";
	public String 	SituacaoObserva = "";
	public String 	TipoMaquina = "";
	public int 		CodigoIntroduzido = 0;
	public int 		RegistoLocal = 0;

	/**
	 * DB_Name is handed to the DB_Obras constructor in place of MainMod.DB_ObrasName.
	 */
	public boolean LoadMaquina(Context context, String Codigo, String Ano, String DB_Name)
	{
		return LoadMaquina0(context, Codigo, Ano, DB_Name);
	}

    public boolean LoadMaquina(Context context, String Codigo, String Ano)
    {
        return LoadMaquina0(context, Codigo, Ano, MainMod.DB_ObrasName);
    }
	
	public boolean LoadMaquina(Context context, String Codigo)
	{
		return LoadMaquina0(context, Codigo, "", MainMod.DB_ObrasName);
	}
	
	private boolean LoadMaquina0(Context context, String Codigo, String Ano, String DB_Name)
	{
		boolean Dados = false;
		
		ArrayList<String> argumentos = new ArrayList<String>();
		StringBuilder emp_SQL = new StringBuilder();

		// A blank Ano drops the year filter. For example, Codigo M1 with Ano 2019 binds two
		// arguments, while an empty or all-space Ano binds only M1 and may match a row of any
		// year, of which the first is used. Ano must be non-null, because trim is called on it.
		if (Ano.trim().length() > 0)
		{
			emp_SQL.append("Select * from TabMaquinas Where Codigo=? and Ano=? ");
			argumentos.add(Codigo);
			argumentos.add(Ano);
		}
		else
		{
			emp_SQL.append("Select * from TabMaquinas Where Codigo=? ");
			argumentos.add(Codigo);
		}

		String[] emp_SelectionArgs = Funcoes.stringarray_ArrayList2Array(argumentos);
		
		DB_Obras DB_Obras = new DB_Obras(context, DB_Name);

		DB_Obras.open();

		Cursor emp_cursor = DB_Obras.Database().rawQuery(emp_SQL.toString(), emp_SelectionArgs);

		if (emp_cursor != null)
		{
			if (emp_cursor.moveToFirst())
			{
				LoadCursor(emp_cursor); // Caso tenha encontrado a máquina, os dados são atribuídos a esta Classe
				Dados = true;
			}

			emp_cursor.close();
		}
		
		DB_Obras.close();

		return Dados;
	}

	public boolean LoadMaquina(Context context, int NumRegisto)
	{
		boolean Dados = false;
		
		ArrayList<String> argumentos = new ArrayList<String>();
		StringBuilder emp_SQL = new StringBuilder();

		// NumRegisto is bound as its decimal text, so 17 becomes "17", since rawQuery takes only
		// String arguments.
		emp_SQL.append("Select * from TabMaquinas Where NumRegisto=? ");
		argumentos.add(String.valueOf(NumRegisto));

		String[] emp_SelectionArgs = Funcoes.stringarray_ArrayList2Array(argumentos);

        DB_Obras DB_Obras = new DB_Obras(context, MainMod.DB_ObrasName);

        DB_Obras.open();

		Cursor emp_cursor = DB_Obras.Database().rawQuery(emp_SQL.toString(), emp_SelectionArgs);

		if (emp_cursor != null)
		{
			if (emp_cursor.moveToFirst())
			{
				LoadCursor(emp_cursor); // Caso tenha encontrado a máquina, os dados são atribuídos a esta Classe
				Dados = true;
			}
			emp_cursor.close();
		}

		DB_Obras.close();

		return Dados;
	}
	
	/**
	 * Copies columns by name into the fields, overwriting all sixteen. getColumnIndex returns -1
	 * for a name absent from the result, so the query must supply every listed column.
	 */
	private void LoadCursor(Cursor cursor)
	{
		Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
		Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
		Ano = cursor.getString(cursor.getColumnIndex("Ano"));
		Motor = cursor.getString(cursor.getColumnIndex("Motor"));
		Carrocaria = cursor.getString(cursor.getColumnIndex("Carrocaria"));
		Peso = cursor.getString(cursor.getColumnIndex("Peso"));
		Pneumaticos = cursor.getString(cursor.getColumnIndex("Pneumaticos"));
		Cilindrada = cursor.getString(cursor.getColumnIndex("Cilindrada"));
		Marca = cursor.getString(cursor.getColumnIndex("Marca"));
		Modelo = cursor.getString(cursor.getColumnIndex("Modelo"));
		Cor = cursor.getString(cursor.getColumnIndex("Cor"));
		Situacao = cursor.getString(cursor.getColumnIndex("Situacao"));
		SituacaoObserva = cursor.getString(cursor.getColumnIndex("SituacaoObserva"));
		TipoMaquina = cursor.getString(cursor.getColumnIndex("TipoMaquina"));
		CodigoIntroduzido = cursor.getInt(cursor.getColumnIndex("CodigoIntroduzido"));
		RegistoLocal = cursor.getInt(cursor.getColumnIndex("RegistoLocal"));
	}
}
