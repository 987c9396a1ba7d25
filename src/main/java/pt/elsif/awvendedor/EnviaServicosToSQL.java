package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Prepares a copy of a local works database, uploads it in chunks and then asks the SOAP service
 * to integrate it. On failure lastErrorMsg holds the reason.
 */
public class EnviaServicosToSQL {
	
	// Mensagem do último erro
	public String lastErrorMsg = "";
	// Valores
	String m_uniquedbname = "";
	String m_ultnumobra="";
	boolean m_showprogress = false;
	// Propriedades
	private Context m_ctx;
	private ProgressDialog m_dialog;
	// Instancia da Classe
	EnviaServicosToSQL thisInstance;
	boolean ShowMsg_ConvMaq = false;
	
	// Interface para tratamento do resultado do evento onTerminou
	public interface onTerminouListener{
		public abstract void onTerminou(boolean Sucesso, String returnmsg);
	}
	private onTerminouListener onTerminou = null;
	
	// Metodo a atribuir valor ao evento
	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}
	
	// Interface para tratamento do resultado do evento onProgressUpdate
	public interface onProgressUpdateListener{
		public abstract void onProgressUpdate(String progressmsg);
	}
	private onProgressUpdateListener mOnProgressUpdate = null;
	
	// Metodo a atribuir valor ao evento
	public void setOnPublishProgressListener(onProgressUpdateListener listener) {
		mOnProgressUpdate = listener;
	}
	
	// Construtor
	public EnviaServicosToSQL(Context ctx) {
		m_ctx = ctx;
		thisInstance=this;
	}
	
	//Integração do Ficheiro de Base de Dados no SQL Server. Retorna se foi bem sucedido ou não.
	public boolean Integra_DB() {
		// The parameter names below must match those the service expects. Prepara_Envia_DB must
		// run first, because it sets m_uniquedbname and m_ultnumobra, which are sent here.
		String URL = MainMod.WS_Service_ServerAddress;
		String METHOD_NAME = "AWVendedor_ServicosToSQL";
		String NAMESPACE = "http://tempuri.org/";
		String SOAP_ACTION = NAMESPACE + "IAndroidImport" + "/" + METHOD_NAME;
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);

		// Define Parametros
		// pp
		PropertyInfo paramPP = new PropertyInfo();
		paramPP.setName("pp");
		paramPP.setValue(451263);
		rpc.addProperty(paramPP);
		// assembly
		PropertyInfo paramAssembly = new PropertyInfo();
		paramAssembly.setName("assembly");
		paramAssembly.setValue(new String(MainMod.AssemblyKeyP));
		rpc.addProperty(paramAssembly);
		// SQL Server
		PropertyInfo paramServer = new PropertyInfo();
		paramServer.setName("s");
		paramServer.setValue(MainMod.WS_Service_SQLServer);
		rpc.addProperty(paramServer);
		// SQL DataBase
		PropertyInfo paramDataBase = new PropertyInfo();
		paramDataBase.setName("db");
		paramDataBase.setValue(MainMod.WS_Service_SQLDataBase);
		rpc.addProperty(paramDataBase);								
		// SQL Username
		PropertyInfo paramUsername = new PropertyInfo();
		paramUsername.setName("u");
		paramUsername.setValue(MainMod.WS_Service_SQLLogin);
		rpc.addProperty(paramUsername);
		// SQL Pass
		PropertyInfo paramPassword = new PropertyInfo();
		paramPassword.setName("p");
		paramPassword.setValue(MainMod.WS_Service_SQLPassword);
		rpc.addProperty(paramPassword);
		// SQL Server Licenças
		PropertyInfo paramServerLIC = new PropertyInfo();
		paramServerLIC.setName("ls");
		paramServerLIC.setValue(MainMod.WS_Service_SQLServerLIC);
		rpc.addProperty(paramServerLIC);
		// SQL Username Licenças
		PropertyInfo paramUsernameLIC = new PropertyInfo();
		paramUsernameLIC.setName("lu");
		paramUsernameLIC.setValue(MainMod.WS_Service_SQLLoginLIC);
		rpc.addProperty(paramUsernameLIC);								
		// SQL Pass Licenças
		PropertyInfo paramPasswordLIC = new PropertyInfo();
		paramPasswordLIC.setName("lp");
		paramPasswordLIC.setValue(MainMod.WS_Service_SQLPasswordLIC);
		rpc.addProperty(paramPasswordLIC);								
		// DeviceID
		PropertyInfo paramDeviceID = new PropertyInfo();
		paramDeviceID.setName("did");
		paramDeviceID.setValue(MainMod.Device_ID);
		rpc.addProperty(paramDeviceID);								
		// DB Filename
		PropertyInfo paramDBFile = new PropertyInfo();
		paramDBFile.setName("db_filename");
		paramDBFile.setValue(m_uniquedbname);
		rpc.addProperty(paramDBFile);
		// Util Associado
		PropertyInfo paramUtil = new PropertyInfo();
		paramUtil.setName("utilizador");
		paramUtil.setValue(MainMod.config_ExportVendedores.UtilAssoc);
		rpc.addProperty(paramUtil);		
		// Ultimo codigo de obra predefinido
		PropertyInfo paramultobra = new PropertyInfo();
		paramultobra.setName("ultnumobra");
		paramultobra.setValue(m_ultnumobra);
		rpc.addProperty(paramultobra);
		
		//---------------
		// Prepara Envio
		//---------------
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		// dotNet makes ksoap2 serialise in the style a .NET service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		if (thisInstance.mOnProgressUpdate != null) {
			thisInstance.mOnProgressUpdate.onProgressUpdate("Integrando Notas de Serviços");
		}
		// The timeout is in milliseconds: 600000 ms is 10 minutes, which allows for a long
		// server-side integration.
		HttpTransportSE transport = new HttpTransportSE(URL,600000); 
		try {
			transport.call(SOAP_ACTION, envelope);
			String info = envelope.getResponse().toString();
			// Only the exact reply "ok", with surrounding whitespace ignored, or a "msg_" reply
			// counts as success. Any other text becomes lastErrorMsg.
			if (info.trim().equals("ok")) {
				return true;
			} else {
				if (info.trim().startsWith("msg_")) {
					// o Retorno da info vem no formato:
					// msg_RetMsg1<@;>RetMsg2<@;>...
					// Onde RetMsg=CodigoMaqAntigo<@,>CodigoMaqNovo
					// Cada código de máquina antigo é substituído pelo novo, com o Registo Local a Zero
					ShowMsg_ConvMaq = true;
					// Drops the 4-character "msg_" prefix. For example, "msg_A<@,>B<@;>C<@,>D"
					// yields the pairs A→B and C→D.
					String txt = info.substring(4);
					String[] rviarr = txt.split("<@;>");
					DB_Obras dbobras = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
					dbobras.open();
					for (String str : rviarr) {
						// Empty entries, such as after a trailing separator, are skipped. So are
						// entries without a new code, and any fields after the second are ignored.
						if (str.trim().length() > 0) {
							String[] rviarr_cods= str.split("<@,>");
							if(rviarr_cods.length>1){
								String codold = rviarr_cods[0];
								String codnew = rviarr_cods[1];
								// Prepara Dados
								dbobras.Database().execSQL("Update ObrasServicos Set Maquina=?, RegistoLocal=0 Where Maquina=?", new String[]{codnew, codold});
								dbobras.Database().execSQL("Update TabMaquinas Set Codigo=?, RegistoLocal=0 Where Codigo=?", new String[]{codnew, codold});
							}
						}
					}
					// After the replacements the method falls through to the final return true.
					dbobras.close();
				} else {
					lastErrorMsg = info;
					return false;
				}
			}
		} catch (ConnectException err) {
			// A connection failure gets a fixed message instead of the exception text.
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			return false;
		} catch (Exception e) {
			 lastErrorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			 e.printStackTrace();
			 return false;
		}
		// Tudo OK
		return true;
	}
	
	//  Prepara a adicionar ao registo na base de dados geral, o ficheiro a enviar de outra base de dados.
	public boolean Prepara_Envia_DB(String dbfilename) {
		// Constantes
		final int chunk_size= MainMod.FileGet_ChunkSize / 10;
		// Fecha a base de dados de Emprododutos local
		if (MainMod.dbEmp_IsOpen()) {
			MainMod.dbEmp.close();
		}
		// Instancia objecto de comunicação
		ServiceConnect serviceConnect =new ServiceConnect((Activity)m_ctx,  m_ctx, MainMod.WS_Service_ServerAddress);
		String DateTimeStamp = Funcoes.string_getCurrentDateAMD().replace("-", "");
		String TimeStamp = Funcoes.string_getCurrentTimeMS().replace(":", "");
		// dbfilepathorigem stays the live database. dbfilepath is then pointed at the copy, and
		// every change below acts on the copy only.
		String dbfilepath =m_ctx.getApplicationInfo().dataDir + "/databases/" + dbfilename, dbfilepathorigem=dbfilepath;
		// Appends the date without '-' and the time without ':' to the base name. For example,
		// "obras.db" becomes "obras" + date + time + ".db", so the upload gets a name different
		// from the source.
		m_uniquedbname = dbfilename.replace(".db", "") + DateTimeStamp + TimeStamp + ".db";
		// Nome unico para enviar servidor
		dbfilepath=m_ctx.getApplicationInfo().dataDir + "/databases/" + m_uniquedbname;
		File fo = new File(dbfilepathorigem);
		// Abre e Prepara a Base de dados das Obras 
		DB_Obras dbobras= new DB_Obras(m_ctx, m_uniquedbname);
		try {
			// Copia Base de Dados
			Funcoes.boolean_CopyFile(this.m_ctx, dbfilepathorigem, dbfilepath);
			// Apaga todos os registos não enviados de dados temporários
			// para quando importar novo ficheiro enviado não ficar registos duplicados
			dbobras.open();
			// Apenas para testar se existe o campo na base de dados
			Cursor ctemp=dbobras.Database().rawQuery("SELECT MaquinaObra FROM MovNotas", null);
			// The query only checks that MovNotas has the MaquinaObra column. If it is absent,
			// rawQuery throws and the method returns false before anything is sent.
			if (ctemp!=null) {
				ctemp.moveToFirst();
				ctemp.close();
			}
			// Prepara Base de Dados Para Envio
			// Limpa Tabelas usadas no Envio se necessário
			dbobras.Database().beginTransaction();
			FuncoesDB.DropTabela(dbobras, "MovOrcamentoProdutos");
			FuncoesDB.DropTabela(dbobras, "TabAutos");
			FuncoesDB.DropTabela(dbobras, "TabEstadosObras");
			FuncoesDB.DropTabela(dbobras, "TabFasesObra");
			FuncoesDB.DropTabela(dbobras, "TabResponsaveis");
			FuncoesDB.DropTabela(dbobras, "TabSeccoesObra");
			FuncoesDB.DropTabela(dbobras, "TabTipoObra");
			// Lê o número de obra mais alto
			Cursor cmax = dbobras.Database().rawQuery("SELECT MAX(codigo) as maximo FROM ObrasServicos", null);
			if (cmax!=null) {
				if (cmax.moveToFirst()) {
					m_ultnumobra = cmax.getString(0);
				}
				cmax.close();
			}
			// Apaga registos de obras a importar no caso de já terem sido importados anteriormente
			// O mesmo para a tabela das máquinas das obras, No caso dos registos obras criados localmente
			dbobras.Database().execSQL("Delete from ObrasServicos Where ifnull(registolocal,0)=0 ");
			dbobras.Database().execSQL("Delete from ObrasServicos Where ifnull(obrasservicos.registolocal,0)=1 and length(ifnull((select tabmaquinas.numnota from tabmaquinas where tabmaquinas.Codigo=obrasservicos.Maquina LIMIT 1),0))=0 ");
			dbobras.Database().execSQL("Delete from TabMaquinas Where ifnull(RegistoLocal,0)=0 ");
			// Apaga registos sem notas de movimentos das obras
			dbobras.Database().execSQL("Delete from MovAcoes Where length(ifnull(NumNota,''))=0 ");
			dbobras.Database().execSQL("Delete from MovObras Where length(ifnull(NumNota,''))=0 ");
			dbobras.Database().execSQL("Delete from MovObrasFotos Where length(ifnull(NumNota,''))=0 ");
			dbobras.Database().execSQL("Delete from TabMaquinas Where length(ifnull(NumNota,''))=0 ");
			// Limpa registos enviados de dados temporários, para não enviar duplicados e não inflacionar o ficheiro
			dbobras.Database().execSQL("Delete from ObrasServicos Where ifnull(Enviado,0)=1 ");
			dbobras.Database().execSQL("Delete from TabMaquinas Where ifnull(Enviado,0)=1 ");
			dbobras.Database().execSQL("Delete from MovAcoes Where ifnull(Enviado,0)=1 ");
			dbobras.Database().execSQL("Delete from MovNotas Where ifnull(Enviado,0)=1 ");
			dbobras.Database().execSQL("Delete from MovObras Where ifnull(Enviado,0)=1 ");
			dbobras.Database().execSQL("Delete from MovObrasFotos Where ifnull(Enviado,0)=1 ");
			dbobras.Database().setTransactionSuccessful();
			// The transaction must end before VACUUM, since SQLite refuses VACUUM inside an open
			// transaction.
			dbobras.Database().endTransaction();
			// Compactar Base de Dados
			dbobras.Database().execSQL("VACUUM");
		} catch (Exception ex) {
			ex.printStackTrace();
			lastErrorMsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
			return false;
		} finally {
			// Closes the copy on both success and failure, so the file can be read and deleted
			// below.
			if (dbobras.Database().isOpen()) { 
				if (dbobras.Database().inTransaction()) {
					dbobras.Database().endTransaction();
				}
				dbobras.close();
			}
		}
		// Prepara Ficheiro para enviar servidor 
		File f = new File(dbfilepath);
		// nseq is the byte offset sent with each chunk. tloffset is the byte count of the last
		// read, not an offset.
		long nseq = 0, tloffset = 0;
		FileInputStream fi = null;
		try {
			byte[] buffer;
			// The buffer is min(chunk_size, file length), with chunk_size being FileGet_ChunkSize
			// / 10.
			if (f.length() > chunk_size) {
				buffer = new byte[chunk_size];
			} else {
				buffer = new byte[(int) f.length()];
			}
			long filepartdim = f.length();
			fi = new FileInputStream(f);
			long progress = 0;
			// With a 1000-byte buffer and a 2500-byte file, the chunks are sent as (offset 0,
			// 1000), (1000, 1000) and (2000, 500). On the last read the buffer's tail is stale, so
			// the count tells the receiver how many bytes are valid.
			while ((tloffset = fi.read(buffer)) != -1) { // Se o que lemos do ficheiro for igual a -1 saimos do ciclo
				// lê valor de progresso
				progress = fi.getChannel().position() * 100 / filepartdim;
				lastErrorMsg = serviceConnect.SendFileChuk(m_uniquedbname, nseq, tloffset, buffer);
				nseq = nseq + tloffset; // novo offset
				// Se ocorrer erro termina o envio
				if (lastErrorMsg.trim().length() > 1) {
					return false;
				}
			}
			// Fecha o ficheiro
			fi.close();
		} catch (Exception ex) {
			lastErrorMsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
			return false;
		} finally {
			// Elimina ficheiro
			try {
				if (fi != null) {
					fi.close();
				}
				// The copy is deleted whatever the upload outcome, and the live database remains.
				f.delete();
			} catch (Exception ex2) {
				lastErrorMsg = ex2.getMessage();
			}
		}
		return true;
	}
	
	// Função para actualizar os registos como já exportados
	public void ActualizaRegistosComoEnviados() {
		// Flags rows on the live database with a note number as Enviado=1, so the next
		// Prepara_Envia_DB drops them from its copy.
		DB_Obras dbobras = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
		dbobras.open();
		ContentValues cv;
		cv = new ContentValues();
		cv.put("Enviado", 1);
		dbobras.Database().update("MovNotas", cv, "ifnull(Enviado,0)=0 and length(ifnull(NumNota,''))>0", null);
		dbobras.Database().update("MovObras", cv, "ifnull(Enviado,0)=0 and length(ifnull(NumNota,''))>0", null);
		dbobras.Database().update("MovObrasFotos", cv, "ifnull(Enviado,0)=0 and length(ifnull(NumNota,''))>0", null);
		dbobras.Database().update("MovAcoes", cv, "ifnull(Enviado,0)=0 and length(ifnull(NumNota,''))>0", null);
		// Uses the same local-works condition that Prepara_Envia_DB uses for ObrasServicos.
		dbobras.Database().update("ObrasServicos", cv, "ifnull(obrasservicos.registolocal,0)=1 and length(ifnull((select tabmaquinas.numnota from tabmaquinas where tabmaquinas.Codigo=obrasservicos.Maquina LIMIT 1),0))>0", null);
		dbobras.Database().update("TabMaquinas", cv, "ifnull(Enviado,0)=0 and length(ifnull(NumNota,''))>0", null);
		dbobras.close();
	}
} //class
