package pt.elsif.awvendedor;

/**
 * One company row of Configura (DB_Config), as listed by frmSelEmpresa.
 */
public class Empresa {

	private String SQLServer;
	private String SQLDatabase;
	private String NomeEmpresa;
	private String FileName;
	private String Utilizador;
	private int Activo;
	private int NumRegisto;

	public String getSQLServer() { return SQLServer; }
	public void setSQLServer(String value) { SQLServer = value; }

	public String getSQLDatabase() { return SQLDatabase; }
	public void setSQLDatabase(String value) { SQLDatabase = value; }

	public String getNomeEmpresa() { return NomeEmpresa; }
	public void setNomeEmpresa(String value) { NomeEmpresa = value; }

	public String getFileName() { return FileName; }
	public void setFileName(String value) { FileName = value; }

	public String getUtilizador() { return Utilizador; }
	public void setUtilizador(String value) { Utilizador = value; }

	public int getActivo() { return Activo; }
	public void setActivo(int value) { Activo = value; }

	public int getNumRegisto() { return NumRegisto; }
	public void setNumRegisto(int value) { NumRegisto = value; }
}
