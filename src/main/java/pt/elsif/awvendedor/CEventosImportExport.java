/*
 * Moves a device-side events database to and from a server over SOAP. For import, the method flags
 * the active Configura row as importing and asks the server to build a database file. It then
 * polls until that file is ready and downloads it in Base64 chunks to a temporary file. Finally it
 * renames that file over the local events database, encrypts it and clears the flag. For export,
 * it copies and decrypts the local database, strips it down to device-created events and uploads
 * it in chunks. It then asks the server to process the upload and, on "ok" with importData,
 * empties local TabEventos. Progress text goes to an optional listener; server failure text is
 * left in lastErrorMsg.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.Cursor;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CEventosImportExport {
	
	
	// Listener
	public interface onProgressUpdateListener {
		public void onProgressUpdate(String progressMessage);
	}
	
	/**
	 * Stays null until setOnPublishProgressListener is called; every progress report checks for
	 * null, so with no listener progress is silent.
	 */
	private CEventosImportExport.onProgressUpdateListener mOnProgressUpdate = null;
	
	public void setOnPublishProgressListener(CEventosImportExport.onProgressUpdateListener listener) {
		mOnProgressUpdate = listener;
	}
	/**
	 * Reset only at the start of ImportaEventos. Export overwrites it with each chunk reply, so
	 * after a successful export it holds the last chunk reply.
	 */
	public String lastErrorMsg = "";
	
	private Activity m_activity;
	private Context mctx;
	/**
	 * Refers to this same object; all listener calls go through it.
	 */
	private CEventosImportExport thisInstance = this; // para usar no onprogressupdate
	
	// Construtor
	public CEventosImportExport(Context ctx, Activity activity) {
		mctx = ctx;
		m_activity = activity;
	}
	
	/**
	 * Returns true only after the download, rename and encryptDB all succeed. Returns false on an
	 * "exp_" reply, an empty CheckFile result, failure to build the transport, or repeated chunk
	 * errors. SOAP and file errors are rethrown.
	 */
	public boolean ImportaEventos() throws Exception {
		// Sets ImportandoEventos=1 on the active row before any network work. The config database
		// stays open so endImportFlag can reset the flag and close it later.
		DB_Config DbC=new DB_Config(mctx,MainMod.DB_ConfigName);
		 try
		 {
			 DbC.open();
			 ContentValues tmpValues=new ContentValues();
		     tmpValues.put("ImportandoEventos", "1");
		     DbC.Database().update("Configura", tmpValues, "Activo=1", null);
		 }
		 catch (Exception  ex)
		 {
			 if (DbC.Database().isOpen())
				 DbC.Database().close();
			 throw ex;
		 }
		 
		lastErrorMsg = "";
		final String NAMESPACE = "http://tempuri.org/";
		final String URL = MainMod.WS_Service_ServerAddress;
		final String METHOD_NAME = "SQLToSQLite_AWVendedor_Ev" ;
		final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
		PropertyInfo pi;

		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
		pi=new PropertyInfo();pi.setName("i_pp");pi.setValue("142536");Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("i_ser");pi.setValue(MainMod.WS_Service_SQLServer);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("i_db");pi.setValue(MainMod.WS_Service_SQLDataBase);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("i_l");pi.setValue(MainMod.WS_Service_SQLLogin);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("i_p");pi.setValue(MainMod.WS_Service_SQLPassword);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("utilizador");pi.setValue(MainMod.config_Utilizador);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("deviceid");pi.setValue(MainMod.Device_ID);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("ls");pi.setValue(MainMod.WS_Service_SQLServerLIC);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("lu");pi.setValue(MainMod.WS_Service_SQLLoginLIC);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("lp");pi.setValue(MainMod.WS_Service_SQLPasswordLIC);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("img");pi.setValue(MainMod.config_ImportaImagens);Request.addProperty(pi); 
		pi=new PropertyInfo();pi.setName("imgSize");pi.setValue(MainMod.config_ImgSize);Request.addProperty(pi);
		pi=new PropertyInfo();pi.setName("ftSize");pi.setValue(MainMod.config_FontSize);Request.addProperty(pi);
		pi=new PropertyInfo();pi.setName("appversion");pi.setValue(Funcoes.String_getManifestVersion(mctx));Request.addProperty(pi);
		pi=new PropertyInfo();pi.setName("androidversion");pi.setValue(Funcoes.String_getAndroidVersion());Request.addProperty(pi);
		// Disables HTTP keep-alive for the whole process before the SOAP call.
		System.setProperty("http.keepAlive", "false");
		// SOAP 1.1 with dotNet set, so the request is serialized in the style expected by a .NET
		// service.
		SoapSerializationEnvelope SoapEnvelope = new SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
		SoapEnvelope.dotNet = true;
		SoapEnvelope.setOutputSoapObject(Request);
		HttpTransportSE transport=null;
		
		try 
		{
			// Timeout is 120000 ms, i.e. two minutes.
			transport = new HttpTransportSE(URL, 120000);
		} 
		catch (Exception se) 
		{
			se.printStackTrace();
			return false;
		}
		
		if (thisInstance.mOnProgressUpdate != null)
			thisInstance.mOnProgressUpdate.onProgressUpdate("Preparando dados (Eventos)!");
		
		String tmpstr;
		try
		{
			transport.call(SOAP_ACTION, SoapEnvelope);
			// A reply starting with "exp_" in any letter case is server error text; anything else
			// is passed to CheckFile as the file identifier.
			tmpstr = SoapEnvelope.getResponse().toString();
		}
		catch (Exception ex)
		{
			endImportFlag(DbC);
			throw ex;
		}
		
		if (tmpstr.toLowerCase().startsWith("exp_"))
		{
			endImportFlag(DbC);
			lastErrorMsg = tmpstr; 
			return false;
		}
		else
		{
			ServiceConnect SrvC = new ServiceConnect(m_activity,mctx,MainMod.WS_Service_ServerAddress);
			boolean retorno=true;
			// Polling loop with no retry limit. An empty CheckFile result fails with SrvC's
			// message, a one-character result means not ready (wait 2 s, retry), and a longer
			// result is "name|size" and starts the download.
			while (true)
			{
				String checkResult = SrvC.CheckFile(tmpstr);
				if (checkResult.length()!=0)
				{
					if (checkResult.length()>1)
					{
						//existe infelizmente;-)
						long DbFileLength=SrvC.GetFileSize(tmpstr);
						if (thisInstance.mOnProgressUpdate != null)
							thisInstance.mOnProgressUpdate.onProgressUpdate("Copiando dados (Eventos)!");
						if (MainMod.dbEmp_IsOpen())
							MainMod.dbEmp.close();
						String szRetorno = "";
						// For example, "ev.db|5000" gives the server file name "ev.db" and a real
						// length of 5000. The GetFileSize value above only bounds the loop.
						String DbFileName =checkResult.substring(0,checkResult.indexOf("|"));
						long chunk = MainMod.FileGet_ChunkSize;
						long DbFileLengthReal=Funcoes.long_Parse(checkResult.substring(checkResult.indexOf("|")+1));
						// Downloads to a "_dl" file so the current events database is untouched
						// until the rename.
						File TmpFile = new File(mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_EventosName + "_dl");
						FileOutputStream fos=null;
						try
						{ 
							fos = new FileOutputStream(TmpFile);
							long totalDonwloaded=0;
							int onErrorCount=0;
							long seek=0;
							
							while (totalDonwloaded<DbFileLength)
							{
									// Trims the last request to the real length: with 5000 bytes
									// and a chunk of 2048, the offsets are 0, 2048 and 4096, and
									// the last request is cut to 904.
									if (seek+chunk > DbFileLengthReal)
										chunk=DbFileLengthReal-seek;
									szRetorno = SrvC.GetFileChuk(DbFileName, seek, chunk);
									// An error reply leaves seek unchanged, so the same chunk is
									// requested again. The counter is never reset, so the fourth
									// error over the whole download ends it with retorno false.
									if (szRetorno.trim().startsWith("exp_"))
									{
										onErrorCount++;
										if (onErrorCount>3)
										{
											lastErrorMsg = szRetorno;
											retorno=false;
											break;
										}
									}
									else
									{
										seek=seek+chunk;
										byte[] strTmp = Base64.decode(szRetorno);
										fos.write(strTmp);
										totalDonwloaded=totalDonwloaded+strTmp.length;
										// The division is done on longs before widening, so the
										// percentage is whole: 1500*100/5000 gives 30, shown as
										// "30.0".
										double prepr = totalDonwloaded*100/DbFileLength;
										if (thisInstance.mOnProgressUpdate != null)
											thisInstance.mOnProgressUpdate.onProgressUpdate("Copiando dados (" + prepr + "%)");
										
										
									}
							}
							fos.close();
							// The server copy is removed whether or not the download succeeded.
							SrvC.KillFile(DbFileName); //apagametodo independentemente de ter ou não sucesso
							if (!retorno)
							{
								TmpFile.delete();
								return false;
							}
							// Replaces the local events database. If the rename fails, the
							// IOException is caught below, which deletes the temporary file.
							if (!TmpFile.renameTo(new File(mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_EventosName)))
								throw new IOException(TmpFile.getPath());
							if (thisInstance.mOnProgressUpdate != null)
								thisInstance.mOnProgressUpdate.onProgressUpdate("Verificando base de dados !");
							try
							{
								// Encrypts the freshly downloaded database in place, passing
								// Device_ID, so it is encrypted again before use.
								FuncoesDB.encryptDB(mctx, MainMod.DB_EventosName, MainMod.Device_ID);
							}
							catch (IOException e) 
							{
								 throw e;
							}
							return retorno;
						}
						catch(Exception ex)
						{
							// On any failure, closes the stream, removes the partial temporary
							// file and rethrows.
							if (fos != null)
								try { fos.close(); } catch (IOException e) { }
							TmpFile.delete();
							throw ex;
						}
						finally
						{
							// Runs on every exit from the download branch, returns included, so
							// the flag is always reset there.
							endImportFlag(DbC);
						}
					}
					else
						Thread.sleep(2000);
				}
				else
				{
					lastErrorMsg = SrvC.lastErrorMsg;
					endImportFlag(DbC);
					return false;
				}
			}
		}
	}	
	
	public boolean ExportaEventos() throws Exception 
	{
		return ExportaEventos (true, true);
	}
	
	/**
	 * Clears ImportandoEventos and closes the config database. Update errors are swallowed so the
	 * close still happens; it needs DbC to be open.
	 */
	private void endImportFlag(DB_Config DbC) {
		try {
			ContentValues tmpValues=new ContentValues();
			tmpValues.put("ImportandoEventos", "0");
			DbC.Database().update("Configura", tmpValues, "Activo=1", null);
		}
		catch (Exception ex) { }
		if (DbC.Database().isOpen())
			DbC.Database().close();
	}
	
	/**
	 * Returns true when there are no device events to send, or when the server replies "ok".
	 * Returns false on a chunk error reply or any other final reply.
	 */
	public boolean ExportaEventos(boolean showMessageContinue, boolean importData) throws Exception 
	{
		// Starts at 1, so if the count query returns no row the export still goes ahead.
		int contagem = 1;
		boolean semEventos=false;
		// verifica se existem registos criados no dispositivo (NumRegOri=0) por enviar
		DB_Eventos dbTmp = new DB_Eventos(mctx, MainMod.DB_EventosName);
		try
		{
			dbTmp.open();
			Cursor tmpCursor = dbTmp.Database().rawQuery("SELECT COUNT(*) as conta FROM TabEventos Where NumRegOri=0", null);
			if (tmpCursor.moveToFirst())
			{
				contagem=tmpCursor.getInt(0);
				if (contagem==0)
					semEventos=true;
			}
			tmpCursor.close();
		}  
		catch (Exception ex)
		{
			lastErrorMsg = ex.getMessage();
			throw ex;
		}
		finally
		{
			if (dbTmp.Database().isOpen())
				dbTmp.Database().close();
		}
		
		if (contagem!=0)
		{
		
			// Cria um ficheiro temporário com os dados do dispositivo para enviar
			final String filePath = mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_EventosName;
			// Inicia a classe de serviço para obter e enviar dados por partes ao servidor
			ServiceConnect SrvC = new ServiceConnect(m_activity,mctx,MainMod.WS_Service_ServerAddress);
			// Verifica e apaga (mata) o ficheiro do servidor se existir
			SrvC.KillFile(MainMod.DB_EventosName);
			
			if (thisInstance.mOnProgressUpdate != null)
				thisInstance.mOnProgressUpdate.onProgressUpdate("Preparando dados para enviar");
			// Works on a copy so the encrypted local database is left as it is; only the copy is
			// decrypted.
			String Seg_file  = (filePath + "_seg");
			File FileSeg = new File (filePath);
		
			Funcoes.boolean_CopyFile(mctx, filePath, Seg_file);
			FuncoesDB.decryptDB(mctx,MainMod.DB_EventosName + "_seg", MainMod.Device_ID);
			DB_Decrypted dbSeg = new DB_Decrypted(mctx, MainMod.DB_EventosName + "_seg");
			dbSeg.open();
			try
			{
			// Empties the reference tables and removes events that came from the server
			// (NumRegOri>0), so only device-created events are uploaded.
			dbSeg.Database().delete("TabSituacao", null, null);
			dbSeg.Database().delete("Clientes", null, null);
			dbSeg.Database().delete("TabGrupoCli", null, null);
			dbSeg.Database().delete("TabFamCli", null, null);
			dbSeg.Database().delete("TabSubFamCli", null, null);
	
			dbSeg.Database().delete("Fornece", null, null);
			dbSeg.Database().delete("TabGrupoFor", null, null);
			dbSeg.Database().delete("TabFamFor", null, null);
			dbSeg.Database().delete("TabSubFamFor", null, null);
		
			dbSeg.Database().delete("Produtos", null, null);
			dbSeg.Database().delete("TabGrupoPro", null, null);
			dbSeg.Database().delete("TabFamPro", null, null);
			dbSeg.Database().delete("TabSubFamPro", null, null);
			
			dbSeg.Database().delete("TabEventos ", "NumRegOri >0", null);
			
			// VACUUM shrinks the file after the deletes, which reduces the upload.
			dbSeg.Database().execSQL("VACUUM");
			}
			finally
			{
				dbSeg.Database().close();
			}
			File SegFileHandler = new File(Seg_file);
		
			// Inicia o upload para o servidor
			int chunk_lng = (MainMod.FileGet_ChunkSize/10);
			byte[] buffer;
			
			if (SegFileHandler.length()>chunk_lng)
				buffer = new byte [chunk_lng];
			else
				buffer = new byte [Integer.parseInt(Long.toString(SegFileHandler.length()))];
			
			long FileSize=SegFileHandler.length();
			// Prepara a leitura do ficheiro
			FileInputStream SegFile_Stream = new FileInputStream(SegFileHandler);
			int k = 0;
			long j = 0;
			long fi_channelPos=0;
			try
			{
			// Each read sends k bytes at offset j. The loop stops at end of file (k == -1) or when
			// a reply trims to more than one character.
			while ((k = SegFile_Stream.read(buffer)) != -1) 
			{
				fi_channelPos = SegFile_Stream.getChannel().position();
				double prepr = fi_channelPos*100/FileSize;
				if (thisInstance.mOnProgressUpdate != null)
					thisInstance.mOnProgressUpdate.onProgressUpdate("Enviando (" + prepr + "%)");
				lastErrorMsg = SrvC.SendFileChuk(MainMod.DB_EventosName + "_seg", j, k, buffer);
				j = j + k;
				if (lastErrorMsg.trim().length()>1)
					break;
			}
			}
			finally
			{
				SegFile_Stream.close();
			}
			// If k is not -1, the loop broke on an error reply, and lastErrorMsg holds that reply.
			if (k != -1)
				return false;
			
			// Envia o id do dispositivo e informa que existe um ficheiro para atualizar com nome (db_filename)
			final String NAMESPACE = "http://tempuri.org/";
			final String URL = MainMod.WS_Service_ServerAddress;
			final String METHOD_NAME = "AWVendedor_DeviceToSQL_Ev";
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + METHOD_NAME;
			
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			 
			PropertyInfo pi;
			
			pi=new PropertyInfo();pi.setName("pp");pi.setValue(451263);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("assembly");pi.setValue(new String(MainMod.AssemblyKeyP));Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("s");pi.setValue(MainMod.WS_Service_SQLServer);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("db");pi.setValue(MainMod.WS_Service_SQLDataBase);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("u");pi.setValue(MainMod.WS_Service_SQLLogin);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("p");pi.setValue(MainMod.WS_Service_SQLPassword);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("ls");pi.setValue(MainMod.WS_Service_SQLServerLIC);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("lu");pi.setValue(MainMod.WS_Service_SQLLoginLIC);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("lp");pi.setValue(MainMod.WS_Service_SQLPasswordLIC);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("did");pi.setValue(MainMod.Device_ID);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("db_filename");pi.setValue(MainMod.DB_EventosName + "_seg");Request.addProperty(pi);
			
			pi=new PropertyInfo();pi.setName("shomsgcontinua");pi.setValue(showMessageContinue);Request.addProperty(pi);
			pi=new PropertyInfo();pi.setName("importa");pi.setValue(importData);Request.addProperty(pi);
			
			System.setProperty("http.keepAlive", "false");
			
			SoapSerializationEnvelope SoapEnvelope = new SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
			SoapEnvelope.dotNet = true;
			SoapEnvelope.setOutputSoapObject(Request);
			// Timeout is 600000 ms, i.e. ten minutes, for server-side processing.
			HttpTransportSE transport = new HttpTransportSE(URL, 600000);
		 
			transport.call(SOAP_ACTION, SoapEnvelope);
			String tmpstr = SoapEnvelope.getResponse().toString();
			boolean resultado = false;
			// Only the exact reply "ok" after trimming counts as success.
			if (tmpstr.trim().equals("ok")) 
			{
				resultado = true;
				if (importData){
					DB_Eventos dbTmpE = new DB_Eventos(mctx, MainMod.DB_EventosName);
					try
					{
						dbTmpE.open();
						// Deletes every local event row once the server has accepted the upload;
						// errors here are ignored and the result stays true.
						dbTmpE.Database().delete("TabEventos", "", null);
					}
					catch (Exception ex)
					{
					}
					finally
					{
						if (dbTmpE.Database().isOpen())
							dbTmpE.Database().close();
					}
				}
			} 
			else
			{
				lastErrorMsg=tmpstr;
				resultado = false;
			}
			return resultado;
		}
		else
		{
			// Reached only when the count was 0, so this returns true.
			return semEventos;
		}
	}
	
	
}
