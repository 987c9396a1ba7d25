/*
 * Holds the app's shared static state and helpers: configuration objects and values that screens
 * load into these fields, database names and open handles, fixed 'key:value;' lists and request
 * codes. The helpers open the company, obras or config database by name for each call, attach
 * databases to one another under the DBEMP and DBOBRAS aliases, apply business checks, fill print
 * tables, start printing to PDF or Bluetooth, build e-mails and make SOAP calls for MB WAY
 * payments and refunds. They read the static fields, DB_EmpresaName above all, so those must be
 * set before the helpers are called.
 */
package pt.elsif.awvendedor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import net.sqlcipher.database.SQLiteDatabase;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Application-wide globals: the loaded configuration, the database names and handles, the fixed
 * lists, the request codes, and the helpers shared by many screens.
 */
public class MainMod {

	// ---- configuration of the active company (company DB)
	public static CTabParamGeral config_ParamGeral = new CTabParamGeral();
	public static CTabParamGeral_OutrosDados config_ParamGeral_OutrosDados = new CTabParamGeral_OutrosDados();
	public static CTabUtilConfGeral config_UtilConfGeral = new CTabUtilConfGeral();
	public static CTabExportVendedores config_ExportVendedores = new CTabExportVendedores();
	public static CTabArmazens config_Armazem = new CTabArmazens();
	/**
	 * Its Entidade gates GetReferencia_2_Imprimir and is stored with each MB WAY transaction.
	 */
	public static CTabConfigSIBS config_SIBS = new CTabConfigSIBS();
	public static CTabActualiza config_Actualiza = new CTabActualiza();
	public static CTabacoEventType config_Tbc_EventType = new CTabacoEventType();

	// ---- active row of Configura (config DB), loaded by WMenu and CEventosNotify
	public static int config_MaxRegGrelhas = 500;
	public static String config_Utilizador = "";
	public static int config_ImpFatura = 0;
	public static int config_ImpRecibo = 0;
	public static int config_ImpReciboDisc = 0;
	public static int config_ImpEncomenda = 0;
	/**
	 * Compared with BluetoothPrinter.modPDFDocument in ImprimeDocumentos to choose PDF output over
	 * the Bluetooth printer.
	 */
	public static int config_PrinterModel = 0;
	public static int config_ImpLote = 0;
	public static int config_ImpLote_DtValidade = 0;
	public static int config_ImportaImagens = 0;
	public static int config_ImgSize = 120;
	public static int config_FontSize = 1;
	public static int Acc_Fact = 0;
	public static int Acc_Enc = 0;
	public static int Acc_Rec = 0;
	public static int Acc_Fic = 0;
	public static int Acc_SegVia = 0;
	public static int Acc_ListDiv = 0;
	public static int Acc_Volta = 0;
	public static int PesqProTresNiveis = 0;
	public static int ImpTalaoCodBarras = 0;
	public static int ImpTalaoCodBarrasTexto = 0;
	public static String ImpTalaoCodBarrasFormato = "";
	/**
	 * Version of the app that last imported the data; CheckLastVersion compares Mov_AppVersion
	 * against it, and a blank value skips the check.
	 */
	public static String lastVersion = "";
	public static int PermiteTransfExistencia = 0;
	public static String LastUserSelected = "";

	// ---- web service
	public static String WS_Service_ServerAddress = "";
	public static String WS_Service_SQLServer = "";
	public static String WS_Service_SQLDataBase = "";
	public static String WS_Service_SQLLogin = "";
	public static String WS_Service_SQLPassword = "";
	public static String WS_Service_SQLServerLIC = "";
	public static String WS_Service_SQLLoginLIC = "";
	public static String WS_Service_SQLPasswordLIC = "";
	/**
	 * 1,048,576 bytes, that is 1 MiB per piece.
	 */
	public static final int FileGet_ChunkSize = 1048576;
	// secrets the sources do not hold
	public static final byte[] AssemblyKeyP = new byte[0];
	public static final byte[] GlobalCache = new byte[0];

	// ---- company-DB values read by WMenu
	public static int config_ActivaTabaco = 0;
	public static String CAEPrinc = "";
	public static int config_MaquinaObrigatorio = 0;
	public static int config_Servicos = 0;
	/**
	 * Pagamento_MBWAY waits this many seconds, at least 60, plus 30 more before the HTTP call
	 * times out.
	 */
	public static int MBWay_Timeout_Pagamento_Secs = 0;
	public static String Mov_AppVersion = "";

	// ---- device and databases
	public static String Device_ID = "";
	public static final String DB_ConfigName = "AWVendedorConfig.db";
	public static final String DB_TransfName = "AWVendedorTransf.db";
	/**
	 * File names under the app's database folder; a blank obras name makes Attach_Obras and
	 * ContaObras do nothing, and ListViewManager picks the database class by comparing against
	 * these names.
	 */
	public static String DB_EmpresaName = "";
	public static String DB_EventosName = "";
	public static String DB_ObrasName = "";
	public static String DB_HistMaquinasName = "";
	/**
	 * Shared handles; the _IsOpen checks treat a null handle, or any exception from Database(), as
	 * closed.
	 */
	public static DB_ConfigBase dbConfig = null;
	public static DB_EmpresaBase dbEmp = null;
	public static boolean SQLCipherLoadLibs = false;

	// ---- display
	public static int displaySize = 2;
	/**
	 * Pixels per dp, used by Medidas_Densi.
	 */
	public static float Densidade_Display = 1f;
	public static int BAZ_Height = 60;
	public static int BAZ_HeightBig = 60;
	public static int BAZ_Width = 70;
	public static int BAZ_WidthBig = 70;
	public static final float ButPesqAAZZTextSizeBigScr = 24f;
	/**
	 * Field and record separators, the same ':' and ';' shape as the Lista_ strings below.
	 */
	public static final String Esel_SepField = ":";
	public static final String Esel_SepReg = ";";
	public static boolean MsgAvisoAlteraClientesServer = false;
	public static int UsaScannerCom = 0;

	// ---- request codes
	public static final int FRMASSINATURA = 200;
	public static final int FRMCLIENTES = 201;
	public static final int FRMCLIENTES_INS = 202;
	public static final int FRMCONFIG = 203;
	public static final int FRMENCOMENDAS = 204;
	public static final int FRMENCOMENDAS1 = 205;
	public static final int FRMENCOMENDAS1_INS = 206;
	public static final int FRMENCOMENDAS1_INS_FECHA = 207;
	public static final int FRMEVENTOS = 208;
	public static final int FRMFACTURACLI0 = 209;
	public static final int FRMFACTURACLI1 = 210;
	public static final int FRMFACTURACLI1_INS = 211;
	public static final int FRMFACTURACLI1_INS_FECHA = 212;
	public static final int FRMFACTURACLI1_INS_IMPPROF = 213;
	public static final int FRMFACTURAS_2VIAS = 214;
	public static final int FRMFACTURATOUCH_0 = 215;
	public static final int FRMHISTMAQUINAS = 216;
	public static final int FRMIMPDIARIOMOV = 217;
	public static final int FRMIMPEXTRATOCLIENTE = 218;
	public static final int FRMIMPEXTRATOCLIENTEPREVIEW = 219;
	public static final int FRMIMPMAPAEXISTESTK = 220;
	public static final int FRMIMPMAPAEXISTESTKPREVIEW = 221;
	public static final int FRMIMPMAPAPRESTACAOCONTAS = 222;
	public static final int FRMIMPMAPAPRODUTOSCLIENTE = 223;
	public static final int FRMOBRAS = 224;
	public static final int FRMOBRASCRIAR = 225;
	public static final int FRMOBRASMOV = 226;
	public static final int FRMOBRASMOVFOT_CAMERA_INTENT = 227;
	public static final int FRMOBRASMOVFOT_PHOTO_PICK = 228;
	public static final int FRMOBRASMOVFOT_PHOTO_VIEW = 229;
	public static final int FRMOBRASMOVHIS = 230;
	public static final int FRMOBRASMOVINS = 231;
	public static final int FRMOBRASMOV_ACOES_HIS = 232;
	public static final int FRMOBRASMOV_ACOES_INS = 233;
	public static final int FRMOBRASMOV_ENCERRA = 234;
	public static final int FRMOBRASMOV_MAQ_CRIAR = 235;
	public static final int FRMOBRASMOV_MAQ_HIS = 236;
	public static final int FRMOBRASMOV_NOTAS_EMAIL = 237;
	public static final int FRMOBRASMOV_NOTAS_HIS = 238;
	public static final int FRMOBRASMOV_NOTAS_HIS_REENVIAR = 239;
	public static final int FRMRECIBOS = 240;
	public static final int FRMRECIBOS_INS = 241;
	public static final int FRMSCANNER_0 = 242;
	public static final int FRMSELEMPRESAS = 243;
	public static final int FRMTABACO = 244;

	// ---- fixed "key:value;" lists
	public static final String Lista_SimNao = "1:Sim;0:Não;";
	public static final String Lista_NaoSim = "0:Não;1:Sim;";
	public static final String Lista_PrecoStock = "1:Preço de Venda 1;2:Preço de Venda 2;3:Preço de Venda 3;4:Preço de Venda 4;"
			+ "5:Preço de Venda 5;6:Preço de Venda 6;7:Preço de Venda 7;";
	// same codes as Funcoes.double_Arredonda
	public static final String Lista_TipoArred = "1:Normal;2:Por Defeito;3:Por Excesso;";
	public static final String Lista_TipoCli = "N:Normal;R:Revendedor;P:Particular;E:Empresa;";
	public static final String Lista_TipoRetencao = "IRS:IRS;IRC:IRC;";
	public static final String Lista_FormulaCalcIva = "0:Por Linha;1:Pelo Total do Documento;";
	public static final String Lista_RGPD_Fichas = "0:Não Classificado;1:Autoriza;2:Não Autoriza;";
	/**
	 * Keys may be negative; -1 marks a value not given.
	 */
	public static final String Lista_SujeitoPassivo_Retalhista = "-1:Não Indicado;0:Consumidor Final;1:Sujeito Passivo;";
	public static final String Lista_SujeitoPassivo_NaoRetalhista = "-1:Não Indicado;0:Não;1:Sim;";
	public static final String Lista_SituacaoEncomenda = "T:Todas;N:Pendente;P:Parcialmente Satisfeita;S:Satisfeita;F:Fechada;";
	public static final String Lista_EstadoDoc = "N:Normal;A:Anulado;";
	public static final String Lista_TamanhoEcra = "0:Normal;1:Tablet;2:Pequeno;";
	public static final String Lista_TipoLancamento_Obras = "S:Saída;D:Devolução;";
	/**
	 * Not final: filled at run time.
	 */
	public static String Lista_EventosTabaco = "";

	// ---- texts
	public static final String String_Teste_QRCode = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20240101*G:FT A/1*H:ABCD1234-1*"
			+ "I1:PT*I7:100.00*I8:23.00*N:23.00*O:123.00*Q:AbCd*R:0000";
	public static final String String_Teste_QRCode_small = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20240101*G:FT A/1*"
			+ "H:0*I1:0*N:0.00*O:0.00*Q:AbCd*R:0000";
	public static final String MsgBloqMovDepoisTransf = "Depois de enviar os dados para o servidor não pode efetuar mais movimentos"
			+ " até importar novamente os dados do servidor.";
	public static final String Msg_lastVersionWarning = "Esta versão da aplicação é anterior à versão que importou os dados.\n"
			+ "Atualize a aplicação antes de continuar.";
	public static final String msg_conv_cod_maq = "\r\nForam convertidos códigos de máquinas criadas no equipamento."
			+ "\r\nConsulte as máquinas para ver os novos códigos.";

	/**
	 * Namespace of every SOAP request; the SOAP action is this namespace plus 'IAndroidImport/'
	 * and the method name.
	 */
	private static final String WS_NAMESPACE = "http://tempuri.org/";
	/**
	 * Package of the app that receives the generated PDFs in FimPDF.
	 */
	private static final String PDF_APP = "com.happy2print.premium";

	/**
	 * Result of GetReferencia_2_Imprimir; ok stays false, with blank fields, when there is no
	 * reference to print.
	 */
	public static class MBRef_Return {
		public boolean ok = false;
		public String entidade = "";
		public String referencia = "";
		public String validade = "";
		public double valor = 0;
	}

	/**
	 * Result of Pagamento_MBWAY: ok with transaction_id on success, otherwise error holds the text
	 * to show.
	 */
	public static class MBWAY_Return {
		public boolean ok = false;
		public String transaction_id = "";
		public String error = "";
	}

	// ************************************************************************ bases de dados

	public static void initDBConfig(Context ctx, String dbName) {
		// The application context is kept, so the handle does not hold on to an Activity.
		dbConfig = new DB_ConfigBase(ctx.getApplicationContext(), dbName);
	}

	public static boolean dbConfig_IsOpen() {
		try {
			// Database() or isOpen() throwing counts as closed, as does a null handle.
			return dbConfig != null && dbConfig.Database().isOpen();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean dbEmp_IsOpen() {
		try {
			return dbEmp != null && dbEmp.Database().isOpen();
		} catch (Exception e) {
			return false;
		}
	}

	/** Attaches the company DB to an obras connection as DBEMP. */
	public static void Attach_Empresa(Context ctx, DB_Obras db) {
		// No company database chosen yet: nothing is attached.
		if (DB_EmpresaName.trim().length() == 0) return;
		// The company file is attached with Device_ID as its key, so queries on the obras
		// connection can read company tables as DBEMP.Table.
		Attach(db.Database(), ctx.getDatabasePath(DB_EmpresaName), "DBEMP", Device_ID);
	}

	/** Attaches the obras DB to a company connection as DBOBRAS. */
	public static void Attach_Obras(Context ctx, DB_Empresa db) {
		if (DB_ObrasName.trim().length() == 0) return;
		// The obras file is attached as DBOBRAS, so company-side queries can prefix its tables
		// with that alias.
		Attach(db.Database(), ctx.getDatabasePath(DB_ObrasName), "DBOBRAS", "");
	}

	/** Does nothing when the alias is already attached to this connection. */
	private static void Attach(SQLiteDatabase db, File ficheiro, String alias, String key) {
		Cursor c = db.rawQuery("PRAGMA database_list", null);
		try {
			while (c.moveToNext()) {
				if (alias.equalsIgnoreCase(c.getString(1))) return;
			}
		} finally {
			c.close();
		}
		// The alias is spliced into the SQL text and the key goes in as a literal with each single
		// quote doubled; only the path is a bound argument.
		db.execSQL("ATTACH DATABASE ? AS " + alias + " KEY '" + key.replace("'", "''") + "'", new Object[] { ficheiro.getPath() });
	}

	/** The file named nome in the folder of the connection's main database. */
	private static File FicheiroJunto(SQLiteDatabase db, String nome) {
		String principal = "";
		Cursor c = db.rawQuery("PRAGMA database_list", null);
		// The alias 'main' is the connection's own file, whose folder is where the joined file is
		// looked for.
		while (c.moveToNext()) {
			if ("main".equals(c.getString(1))) principal = c.getString(2);
		}
		c.close();
		return new File(new File(principal).getParentFile(), nome);
	}

	/** The company DB is imported: its file exists and holds ParamGeral. */
	public static boolean ExisteEmpresa(Context ctx) {
		// Checks go cheapest first: no name, then no file, then open and look for the ParamGeral
		// table; any exception counts as absent.
		if (DB_EmpresaName == null || DB_EmpresaName.trim().length() == 0) return false;
		if (!ctx.getDatabasePath(DB_EmpresaName).exists()) return false;
		try {
			DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
			db.open();
			return FuncoesDB.Table_Exists(db, "ParamGeral");
		} catch (Exception e) {
			Log.e("MainMod", "ExisteEmpresa", e);
			return false;
		}
	}

	/** The config database opens and holds the companies' table (Configura), rows or not. */
	public static boolean ExisteEmpresaConfig(Context ctx) {
		try {
			DB_Config dbc = new DB_Config(ctx, DB_ConfigName);
			dbc.open();
			// Only the table's presence is checked, so an empty Configura still returns true.
			Cursor c = dbc.Database().rawQuery("Select name from sqlite_master Where type='table' and name=?", new String[] { "Configura" });
			boolean existe = c.moveToFirst();
			c.close();
			dbc.close();
			return existe;
		} catch (Exception e) {
			Log.e("MainMod", "ExisteEmpresaConfig", e);
			return false;
		}
	}

	/**
	 * False when this app is older than the one that last imported the data. The versions are
	 * compared number by number, so a minor "9.10" comes before "10.1".
	 */
	public static boolean CheckLastVersion() {
		// Nothing to compare when either version is blank: the check passes.
		if (lastVersion == null || lastVersion.trim().length() == 0 || Mov_AppVersion.trim().length() == 0) return true;
		// Splitting on runs of non-digits keeps only the numbers, so '2.10.3' gives 2, 10 and 3.
		String[] app = Mov_AppVersion.trim().split("\\D+"), ult = lastVersion.trim().split("\\D+");
		for (int i = 0; i < Math.max(app.length, ult.length); i++) {
			// Leading zeros are dropped and a missing part is empty, so '1.2' against '1.2.0' ends
			// equal and passes.
			String a = i < app.length ? app[i].replaceFirst("^0+", "") : "", u = i < ult.length ? ult[i].replaceFirst("^0+", "") : "";
			// Without leading zeros the longer digit string is the larger number: for app '9.10'
			// against '10.1' the first parts are '9' and '10', lengths 1 and 2, so the app counts
			// as older and false is returned.
			if (a.length() != u.length()) return a.length() > u.length();
			// Same length: string order equals numeric order, so '12' against '13' returns false.
			if (!a.equals(u)) return a.compareTo(u) > 0;
		}
		return true;
	}

	// ************************************************************************ ecrã

	public static int Medidas_Densi(int dp) {
		// For example 48 dp at density 2.75 gives 132 px, rounded to the nearest pixel.
		return Math.round(dp * Densidade_Display);
	}

	/** The dangerous permissions of the manifest, for this API level, that are not granted yet. */
	public static String[] checkPermissions(Context ctx) {
		// Camera and both location permissions are asked on every API level; the rest depend on
		// SDK_INT.
		ArrayList<String> pedir = new ArrayList<String>(Arrays.asList(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
		int api = Build.VERSION.SDK_INT;
		// From API 31 Bluetooth connect and scan are runtime permissions, needed to reach the
		// Bluetooth printer.
		if (api >= 31) {
			pedir.add(Manifest.permission.BLUETOOTH_CONNECT);
			pedir.add(Manifest.permission.BLUETOOTH_SCAN);
		}
		// From API 33 notifications and image reads need their own permissions, and
		// READ_EXTERNAL_STORAGE no longer covers images.
		if (api >= 33) {
			pedir.add(Manifest.permission.POST_NOTIFICATIONS);
			pedir.add(Manifest.permission.READ_MEDIA_IMAGES);
		} else {
			pedir.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		// from API 30 on the write permission is never granted to this target
		if (api <= 29) pedir.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ArrayList<String> falta = new ArrayList<String>();
		for (String p : pedir) {
			if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) falta.add(p);
		}
		// An empty array means everything asked is granted.
		return falta.toArray(new String[0]);
	}

	/**
	 * Paints cancelled documents red: pos -1 checks every row, otherwise only row pos. A row is
	 * painted when its colEstado is "A", or always when colEstado is "".
	 */
	public static void PoeEliminadosAVermelho(int pos, ListViewManager lvw, String colEstado, String colDesc) {
		PoeEliminadosAVermelho(pos, lvw, colEstado, colDesc, true);
	}

	public static void PoeEliminadosAVermelho(int pos, ListViewManager lvw, String colEstado, String colDesc, boolean notifica) {
		// pos -1 covers rows 0 to count - 1; pos 3 covers only row 3.
		int ini = pos < 0 ? 0 : pos;
		int fim = pos < 0 ? lvw._getRecordCount() : pos + 1;
		for (int r = ini; r < fim; r++) {
			// Only the colour is set here; it shows at the next notify, which callers passing
			// notifica false must trigger themselves with _notifyAdapter.
			if (colEstado.length() == 0 || "A".equals(lvw._getStringColumnValue(r, colEstado))) lvw._setItemForeColor(Color.RED, r);
		}
		if (notifica) lvw._notifyAdapter();
	}

	/** Server reply made readable: no "exp_" mark and no exception class names in front. */
	public static String FiltraMsgExcep(String msg) {
		if (msg == null) return "";
		String s = msg.trim();
		// Case-insensitive, so 'EXP_' is stripped as well.
		if (s.regionMatches(true, 0, "exp_", 0, 4)) s = s.substring(4).trim();
		String ant;
		// Repeats until nothing changes, peeling one qualified name ending in Exception, Error or
		// Fault with its colon each time: 'exp_System.Exception: java.io.IOException: Sem rede'
		// becomes 'Sem rede'.
		do {
			ant = s;
			s = s.replaceFirst("^(?:[A-Za-z_$][\\w$]*\\.)*[A-Za-z_$][\\w$]*(?:Exception|Error|Fault)\\s*:\\s*", "");
		} while (!s.equals(ant));
		return s;
	}

	// ************************************************************************ regras

	public static boolean MovimentaProdutoCliente(Context ctx, String cliente, String produto) {
		// Opens its own company connection for this one check and closes it afterwards.
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		boolean ret = MovimentaProdutoCliente(db, cliente, produto);
		db.close();
		return ret;
	}

	/** A client with rows in ProdutosCliente may only move those products. */
	public static boolean MovimentaProdutoCliente(DB_Empresa db, String cliente, String produto) {
		// No client given, or no ProdutosCliente table: every product is allowed.
		if (cliente == null || cliente.trim().length() == 0) return true;
		if (!FuncoesDB.Table_Exists(db, "ProdutosCliente")) return true;
		// One pass counts the client's rows and how many of them are this product.
		Cursor c = db.Database().rawQuery("Select count(*) as Total, Sum(case when Produto=? then 1 else 0 end) as Tem"
				+ " from ProdutosCliente Where Cliente=?", new String[] { produto, cliente });
		boolean ret = true;
		// Allowed when the client has no rows at all or the product is among them: with 3 rows and
		// none matching, Total 3 and Tem 0 give false.
		if (c.moveToFirst()) ret = c.getInt(0) == 0 || c.getInt(1) > 0;
		c.close();
		return ret;
	}

	public static boolean PodeImprimirDoc(Context ctx, String tipoMov, boolean avisa) {
		CTabTipoMov tipo = new CTabTipoMov();
		// An unknown type code is not blocked.
		if (!tipo.LoadDB(ctx, tipoMov)) return true;
		return PodeImprimirDoc(ctx, tipo, avisa);
	}

	/** Types whose ImpDoc is "0" are not printed on the device; avisa shows the refusal. */
	public static boolean PodeImprimirDoc(Context ctx, CTabTipoMov tipo, boolean avisa) {
		// Only the text '0', after trimming, blocks printing; any other value allows it.
		boolean pode = !tipo.ImpDoc.trim().equals("0");
		if (!pode && avisa) {
			new Alert(ctx).ShowInfoAlert("Atenção", "Os documentos do tipo " + tipo.Codigo + " - " + tipo.Descricao
					+ " não são impressos no equipamento!", "OK");
		}
		return pode;
	}

	/** Warns when the client's IVA de caixa regime does not match the receipt type. */
	public static void checkIvaCaixa(Context ctx, CTabClientes cli, CTabTipoMov tipo) {
		// Missing client or type, or a blank type code: no check is made.
		if (cli == null || tipo == null || tipo.Codigo.trim().length() == 0) return;
		String msg = "";
		// Two mismatches are told apart: a cash-accounting client with a normal receipt type, and
		// a cash-accounting receipt type with a normal client.
		if (cli.IVACaixa == 1 && tipo.IvaCaixa == 0) {
			msg = "O cliente está no regime de IVA de caixa e o tipo de recibo " + tipo.Codigo
					+ " não é de IVA de caixa.\nOs documentos em IVA de caixa não são liquidados neste recibo.";
		} else if (cli.IVACaixa == 0 && tipo.IvaCaixa == 1) {
			msg = "O tipo de recibo " + tipo.Codigo + " é de IVA de caixa e o cliente não está nesse regime.";
		}
		if (msg.length() > 0) new Alert(ctx).ShowInfoAlert("Atenção", msg, "OK");
	}

	/**
	 * Budget check of an out line ("S") of a work: with CtrlQty set on the budget line, Msg warns
	 * when the product's out minus returns, with this line, goes over the budgeted quantity.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET ValidaProdutoProducao(DB_Empresa db, String codObra, String produto, double quant, double quantAnterior) {
		FuncoesWEuroGest_Val_Msg_RET ret = new FuncoesWEuroGest_Val_Msg_RET();
		// Starts as allowed; only the over-budget case below turns it false.
		ret.blnRet = true;
		SQLiteDatabase d = db.Database();
		// The obras database is looked for beside the company file and attached as DBOBRAS, so the
		// three queries below read it through this connection.
		Attach(d, FicheiroJunto(d, DB_ObrasName), "DBOBRAS", "");
		String numeroDoc = null, anoDoc = null;
		Cursor c = d.rawQuery("Select NumeroDoc, AnoDoc from DBOBRAS.ObrasServicos Where Codigo=?", new String[] { codObra });
		if (c.moveToFirst()) {
			numeroDoc = FuncoesDB.cs(c, "NumeroDoc");
			anoDoc = FuncoesDB.cs(c, "AnoDoc");
		}
		c.close();
		// No work with that code: nothing to check against.
		if (numeroDoc == null) return ret;
		int ctrl = 0;
		double orcamento = 0;
		// Max of CtrlQty turns control on if any budget line of the product has it; Sum adds every
		// budgeted quantity of the product in that budget document.
		c = d.rawQuery("Select Max(ifnull(CtrlQty,0)) as CtrlQty, Sum(Quantidade) as Quant from DBOBRAS.MovOrcamentoProdutos"
				+ " Where Produto=? and NumeroDoc=? and AnoDoc=?", new String[] { produto, numeroDoc, anoDoc });
		if (c.moveToFirst()) {
			ctrl = FuncoesDB.ci(c, "CtrlQty");
			orcamento = FuncoesDB.cd(c, "Quant");
		}
		c.close();
		// No control flag on the budget lines: any quantity is accepted.
		if (ctrl == 0) return ret;
		double lancado = 0;
		// Outs ('S') add and returns ('D') subtract, giving the net quantity already posted to the
		// work.
		c = d.rawQuery("Select Sum(case when TipoLancamento='D' then -Quantidade else Quantidade end) as Quant"
				+ " from DBOBRAS.MovObras Where Obra=? and Produto=? and TipoLancamento in ('S','D')", new String[] { codObra, produto });
		if (c.moveToFirst()) lancado = FuncoesDB.cd(c, "Quant");
		c.close();
		// quantAnterior is the old quantity of the line being edited, taken out so it is not
		// counted twice: budget 10, net posted 8 including this line's old 2, new quantity 5 gives
		// 8 - 2 + 5 = 11, over 10, so a warning.
		double total = lancado - quantAnterior + quant;
		// The tiny margin keeps floating-point noise from flagging an exact match as over budget.
		if (total > orcamento + 0.0000001) {
			// Quantities in the message use the configured number of quantity decimals.
			int dec = config_ParamGeral.CasaDecQuant;
			ret.blnRet = false;
			ret.Msg = "A quantidade lançada do produto " + produto + " (" + Funcoes.string_FDNum(total, dec)
					+ ") ultrapassa a quantidade orçamentada (" + Funcoes.string_FDNum(orcamento, dec) + ")!";
		}
		return ret;
	}

	public static boolean TemNotas(Context ctx) {
		return ContaObras(ctx, "Select count(*) from MovNotas") > 0;
	}

	public static boolean TemNotasParaEnviar(Context ctx) {
		return ContaObras(ctx, "Select count(*) from MovNotas Where ifnull(Enviado,0)=0") > 0;
	}

	/** Lines or actions of works still without a service note. */
	public static boolean TemNotasEmAberto(Context ctx) {
		// Both counts are added in one statement; lines or actions with a null or empty NumNota
		// count as open.
		return ContaObras(ctx, "Select (Select count(*) from MovObras Where length(ifnull(NumNota,''))=0)"
				+ " + (Select count(*) from MovAcoes Where length(ifnull(NumNota,''))=0)") > 0;
	}

	/** First column of sql on the obras DB; 0 when that DB does not exist. */
	private static long ContaObras(Context ctx, String sql) {
		// No obras name or no file on disk: 0, without opening anything.
		if (DB_ObrasName.trim().length() == 0 || !ctx.getDatabasePath(DB_ObrasName).exists()) return 0;
		DB_Obras db = new DB_Obras(ctx, DB_ObrasName);
		db.open();
		try {
			Cursor c = db.Database().rawQuery(sql, null);
			// An empty result gives 0.
			long n = c.moveToFirst() ? c.getLong(0) : 0;
			c.close();
			return n;
		} finally {
			// The connection is closed even when the query throws; the exception still reaches the
			// caller.
			db.close();
		}
	}

	/** SAF-T working documents (not invoices). */
	public static boolean docNaoServeDeFactura(String tipoMovClassifica) {
		// null is never a working document; the code is trimmed and upper-cased in the ROOT
		// locale, so ' pf' matches 'PF'.
		return tipoMovClassifica != null && Arrays.asList("CM", "CC", "FC", "FO", "NE", "OU", "OR", "PF", "DC", "RP", "RE", "CS", "LD", "RA")
				.contains(tipoMovClassifica.trim().toUpperCase(Locale.ROOT));
	}

	public static String getMsgIvaAlteracoes() {
		return "As taxas de IVA foram alteradas a partir de " + Funcoes.string_gData(config_ExportVendedores.DataAltIva) + ".\n"
				+ "Importe novamente os dados do servidor antes de emitir documentos com data igual ou posterior.";
	}

	// ************************************************************************ impressão

	/**
	 * Fills ImpDocImpostosMovProduto for one document: per line (Identifica) the text of its other
	 * taxes, which the print queries join. modelo "E" takes the lines of MovEncLin, else MovProduto.
	 */
	public static void PrepImpDocImpostosMovProduto(Context ctx, String modelo, String tipo, String numero, String ano) {
		// The same three values key the delete, the line filter and every inserted row.
		String[] args = new String[] { tipo, numero, ano };
		// Only the table of lines changes with the model; the tax rows always come from
		// ImpostosMovProduto.
		String linhas = "E".equals(modelo) ? "MovEncLin" : "MovProduto";
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		SQLiteDatabase d = db.Database();
		// Old rows of this document are cleared first, so a reprint does not stack duplicates.
		d.delete("ImpDocImpostosMovProduto", "Tipo=? and Numero=? and Ano=?", args);
		// Cancelled taxes (Estado 'A') are left out, a missing tax description falls back to the
		// tax code, and ordering by Identifica keeps each line's taxes together, which the
		// grouping loop below relies on.
		Cursor c = d.rawQuery("Select I.Identifica, IfNull(ImpostosConfig.Descricao, I.CodigoImposto) as Descricao, I.Imposto,"
				+ " I.ValorIva, IfNull(I.UltValorComIVA,0) as UltValorComIVA, IfNull(TabIva.MotivoIseIva,'') as MotivoIse"
				+ " from ImpostosMovProduto I Inner Join " + linhas + " L on L.Identifica=I.Identifica"
				+ " Left Outer Join ImpostosConfig on ImpostosConfig.Codigo=I.CodigoImposto"
				+ " Left Outer Join TabIva on TabIva.Codigo=I.TabIVA"
				+ " Where L.Tipo=? and L.Numero=? and L.Ano=? and IfNull(I.Estado,'')<>'A' Order by I.Identifica, I.CodigoImposto", args);
		String ident = null;
		StringBuilder texto = new StringBuilder();
		double ultValor = 0;
		while (c.moveToNext()) {
			String id = FuncoesDB.cs(c, "Identifica");
			// A new Identifica means the previous line is complete: its text is written and the
			// buffer emptied.
			if (ident != null && !id.equals(ident)) {
				InsereImpDoc(d, args, ident, texto.toString(), ultValor);
				texto.setLength(0);
			}
			ident = id;
			// Each row overwrites it, so the stored value is the one from the line's last tax row
			// in code order.
			ultValor = FuncoesDB.cd(c, "UltValorComIVA");
			texto.append(FuncoesDB.cs(c, "Descricao")).append(": ")
					.append(Funcoes.string_FDNum(FuncoesDB.cd(c, "Imposto"), config_ParamGeral.CasaDec));
			// An exemption reason is added only when the tax row has no VAT value and a reason
			// exists.
			if (FuncoesDB.cd(c, "ValorIva") == 0 && FuncoesDB.cs(c, "MotivoIse").trim().length() > 0)
				texto.append("\r\n IVA: [").append(FuncoesDB.cs(c, "MotivoIse")).append("]");
			texto.append("\r\n");
		}
		c.close();
		// The last line is written here, since the loop only writes a line when the next one
		// starts; no rows means nothing is inserted.
		if (ident != null) InsereImpDoc(d, args, ident, texto.toString(), ultValor);
		db.close();
	}

	private static void InsereImpDoc(SQLiteDatabase d, String[] doc, String identifica, String texto, double ultValor) {
		ContentValues cv = new ContentValues();
		cv.put("Tipo", doc[0]);
		cv.put("Numero", doc[1]);
		cv.put("Ano", doc[2]);
		cv.put("Identifica", identifica);
		cv.put("StringImprime", texto);
		// Stored as text.
		cv.put("UltValorComIVA", String.valueOf(ultValor));
		d.insert("ImpDocImpostosMovProduto", null, cv);
	}

	/** Multibanco data of a document: ok only with a reference and a SIBS entity. */
	public static MBRef_Return GetReferencia_2_Imprimir(Context ctx, String tipo, String numero, String ano) {
		MBRef_Return ret = new MBRef_Return();
		// Without a configured entity there is nothing to print and ok stays false.
		if (config_SIBS.Entidade.trim().length() == 0) return ret;
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		// Cancelled documents are skipped, so they never show a payment reference.
		Cursor c = db.Database().rawQuery("Select ReferenciaMB, TotalDoc, DataVenc from MovCliente"
				+ " Where Tipo=? and Numero=? and Ano=? and IfNull(Estado,'')<>'A'", new String[] { tipo, numero, ano });
		if (c.moveToFirst()) {
			// Spaces are removed before the emptiness test, so a reference of only spaces counts
			// as none.
			String ref = FuncoesDB.cs(c, "ReferenciaMB").replace(" ", "");
			if (ref.length() > 0) {
				ret.ok = true;
				ret.entidade = config_SIBS.Entidade;
				// Groups of three characters separated by spaces, with none at the end:
				// '123456789' becomes '123 456 789'.
				ret.referencia = ref.replaceAll("(.{3})(?!$)", "$1 ");
				ret.valor = FuncoesDB.cd(c, "TotalDoc");
				ret.validade = Funcoes.string_gData(FuncoesDB.cs(c, "DataVenc"));
			}
		}
		c.close();
		db.close();
		return ret;
	}

	/** Service note to PDF (then handed to the PDF app) or to the Bluetooth printer. */
	public static void ImprimeNotaServico(Context ctx, ProgressDialog dlg, String idObra, String numNota, boolean pdf) {
		// The caller's dialog is reused when given; either way the print listener dismisses it
		// when printing ends.
		ProgressDialog pg = dlg != null ? dlg : ProgressDialog.show(ctx, "Imprimindo !", "", true);
		if (pdf) {
			ImprimePDF imp = new ImprimePDF(ctx, pg);
			imp.setOnImprimiuListener(FimPDF(ctx, pg));
			imp.ImprimeNotaServico(idObra, numNota);
		} else if (Funcoes.CheckBluetoothEnabled((Activity) ctx)) {
			ImprimeDocs imp = new ImprimeDocs(ctx, pg);
			imp.setOnImprimiuListener(FimBT(pg));
			imp.ImprimeNotaServico(idObra, numNota, 1);
		} else {
			// Bluetooth off: TostaBluetooth gets the dialog and no print starts.
			Funcoes.TostaBluetooth(ctx, pg);
		}
	}

	/** modo "NS": service note idObra/numNota; "FO": work sheet tipo/numero/ano. */
	public static void ImprimeDocumentos(Context ctx, ProgressDialog dlg, String modo, String tipo, String numero, String ano,
			String idObra, String numNota) {
		// The configured printer model decides the output for both modes.
		boolean pdf = config_PrinterModel == BluetoothPrinter.modPDFDocument;
		// Any modo other than 'NS' or 'FO' does nothing.
		if (modo.equals("NS")) {
			ImprimeNotaServico(ctx, dlg, idObra, numNota, pdf);
		} else if (modo.equals("FO")) {
			ProgressDialog pg = dlg != null ? dlg : ProgressDialog.show(ctx, "Imprimindo !", "", true);
			if (pdf) {
				ImprimePDF imp = new ImprimePDF(ctx, pg);
				imp.setOnImprimiuListener(FimPDF(ctx, pg));
				imp.ImprimeFObra(tipo, numero, ano, 1, "", "", "");
			} else if (Funcoes.CheckBluetoothEnabled((Activity) ctx)) {
				ImprimeDocs imp = new ImprimeDocs(ctx, pg);
				imp.setOnImprimiuListener(FimBT(pg));
				imp.ImprimeFolhaObra(tipo, numero, ano, 1);
			} else {
				Funcoes.TostaBluetooth(ctx, pg);
			}
		}
	}

	private static ImprimePDF.onImprimiuListener FimPDF(final Context ctx, final ProgressDialog pg) {
		return new ImprimePDF.onImprimiuListener() {
			@Override
			public void onImprimiu(String erro, String ficheiro) {
				// Dismissed first so the alert or the PDF app is not hidden behind it.
				pg.dismiss();
				// A non-blank error plays the failure sound and shows the message; otherwise the
				// file goes to the PDF app.
				if (erro.trim().length() > 0) {
					VibraSounds.Play_Fail(ctx);
					new Alert(ctx).ShowInfoAlert("Atenção", erro, "OK");
				} else {
					Funcoes.void_SendPDF2App((Activity) ctx, PDF_APP, ficheiro);
				}
			}
		};
	}

	private static ImprimeDocs.onImprimiuListener FimBT(final ProgressDialog pg) {
		return new ImprimeDocs.onImprimiuListener() {
			@Override
			public void onImprimiu(String text) {
				pg.dismiss();
			}
		};
	}

	// ************************************************************************ email

	/** E-mail with attachments; the result comes back with FRMOBRASMOV_NOTAS_EMAIL. */
	public static void ComposeEmail(Activity act, String[] para, String[] cc, String[] bcc, String assunto, String texto, ArrayList<Uri> anexos) {
		// More than one attachment needs SEND_MULTIPLE with a list of URIs; one goes as a single
		// stream, and none sends no stream.
		Intent intent = new Intent(anexos.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		// Any MIME type, so any app that accepts attachments is offered.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_EMAIL, para);
		if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
		if (bcc != null) intent.putExtra(Intent.EXTRA_BCC, bcc);
		intent.putExtra(Intent.EXTRA_SUBJECT, assunto);
		intent.putExtra(Intent.EXTRA_TEXT, texto);
		if (anexos.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, anexos);
		else if (anexos.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, anexos.get(0));
		// Lets the chosen app read the FileProvider URIs of the attachments.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// Shown through a chooser; with no app to handle it ActivityNotFoundException is
			// thrown and answered with a toast.
			act.startActivityForResult(Intent.createChooser(intent, "Enviar email"), FRMOBRASMOV_NOTAS_EMAIL);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, "Não existe nenhuma aplicação de email!", Toast.LENGTH_LONG).show();
		}
	}

	/** 1 = subject, 2 = body of the service-note e-mail. */
	public static String Email_Textos(int qual, String numNota) {
		// Any other qual gives an empty string.
		if (qual == 1) return "Nota de Serviço " + numNota;
		if (qual == 2) return "Junto enviamos a Nota de Serviço " + numNota + ".\r\n\r\nCom os melhores cumprimentos,\r\n"
				+ config_ParamGeral.NomeEmpresa;
		return "";
	}

	/** dir is an absolute folder, or one relative to the public external storage. */
	public static ArrayList<Uri> getUriArrayList_From_StringFilenameArray(Context ctx, String dir, String[] ficheiros) {
		// A relative dir is resolved under the public external storage folder of that name.
		File pasta = new File(dir).isAbsolute() ? new File(dir) : Environment.getExternalStoragePublicDirectory(dir);
		ArrayList<Uri> lista = new ArrayList<Uri>();
		for (String f : ficheiros) {
			// The authority is the package name plus '.GenericFileProvider'; FileProvider throws
			// IllegalArgumentException for a file outside the paths it is set up to share.
			lista.add(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".GenericFileProvider", new File(pasta, f)));
		}
		return lista;
	}

	// ************************************************************************ MB WAY

	/** Codes of PagaComo paid by MB WAY (ECU4_EPagamentos_Configura.Lista_PagaComo). */
	private static HashSet<String> PagaComoMBWAY(Context ctx) {
		HashSet<String> codigos = new HashSet<String>();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Lista_PagaComo from ECU4_EPagamentos_Configura Where Chave=''", null);
		if (c.moveToFirst()) {
			// Codes may be separated by '§' or ';'; blank pieces are skipped and the rest trimmed.
			for (String s : FuncoesDB.cs(c, "Lista_PagaComo").split("[§;]")) {
				if (s.trim().length() > 0) codigos.add(s.trim());
			}
		}
		c.close();
		db.close();
		return codigos;
	}

	/** One of the chosen payment forms is MB WAY. */
	public static boolean PagaComo_MBWAY(Context ctx, ArrayList<CTabFormasPagSelRec> pagamentos) {
		// No payments chosen: false, without opening the database.
		if (pagamentos == null || pagamentos.isEmpty()) return false;
		HashSet<String> codigos = PagaComoMBWAY(ctx);
		for (CTabFormasPagSelRec p : pagamentos) {
			// The chosen form's code is trimmed before the lookup, like the codes in the set.
			if (codigos.contains(p.getCodigo().trim())) return true;
		}
		return false;
	}

	/**
	 * Asks the server for an MB WAY payment of valor from the phone; blocks until the service
	 * answers. A paid request is kept in ECU4_EPagamentos_Transactions, which the document or
	 * receipt then links to itself.
	 */
	public static MBWAY_Return Pagamento_MBWAY(Context ctx, String telemovel, double valor, ArrayList<CTabFormasPagSelRec> pagamentos) {
		MBWAY_Return ret = new MBWAY_Return();
		// ROOT locale so the amount always has a decimal point and two places: 12.5 becomes
		// '12.50'.
		String valorTxt = String.format(Locale.ROOT, "%.2f", valor);
		String resp;
		try {
			// Timeout in ms is the configured seconds, at least 60, plus a 30 s margin: 0
			// configured gives 90,000 ms, 120 gives 150,000 ms.
			resp = ChamaServico("Pagamento_MBWAY", (Math.max(MBWay_Timeout_Pagamento_Secs, 60) + 30) * 1000,
					"telemovel", telemovel, "valor", valorTxt);
		} catch (Exception e) {
			// Network or SOAP failures become a user message and nothing is stored.
			ret.error = "Falha na comunicação com o serviço!\n" + FiltraMsgExcep(e.getMessage());
			return ret;
		}
		// A reply starting with 'exp_' is a server-side error, cleaned up by FiltraMsgExcep.
		if (resp.regionMatches(true, 0, "exp_", 0, 4)) {
			ret.error = FiltraMsgExcep(resp);
		} else if (!resp.matches("[A-Za-z0-9_\\-]+")) {
			ret.error = resp.length() > 0 && !resp.equals("anyType{}") ? resp : "O pagamento MB WAY não foi efetuado!";
		} else {
			ret.ok = true;
			ret.transaction_id = resp;
			ContentValues cv = new ContentValues();
			// Document keys start blank; the document or receipt fills them in when it links the
			// payment.
			cv.put("Tipo", "");
			cv.put("Numero", "");
			cv.put("Ano", "");
			cv.put("TransactionID", resp);
			cv.put("Entidade", config_SIBS.Entidade);
			cv.put("Referencia", telemovel);
			cv.put("Valor", valor);
			// The row is stored only on success, after the blocking call has returned.
			DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
			db.open();
			db.Database().insert("ECU4_EPagamentos_Transactions", null, cv);
			db.close();
		}
		return ret;
	}

	/**
	 * After a document is deleted: when the configuration says so, asks the server to give back
	 * its MB WAY payments (the call runs on its own thread).
	 */
	public static void Devolucao(Context ctx, String tipo, String numero, String ano) {
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		SQLiteDatabase d = db.Database();
		// Refunds happen only when DevolucaoNaEliminacao is 1; with no configuration row there is
		// no refund.
		Cursor c = d.rawQuery("Select IfNull(DevolucaoNaEliminacao,0) from ECU4_EPagamentos_Configura Where Chave=''", null);
		boolean devolve = c.moveToFirst() && c.getInt(0) == 1;
		c.close();
		final ArrayList<String[]> transacoes = new ArrayList<String[]>();
		if (devolve) {
			// Only this document's transactions with a non-empty id are refunded.
			c = d.rawQuery("Select TransactionID, IfNull(Valor,0) as Valor from ECU4_EPagamentos_Transactions"
					+ " Where Tipo=? and Numero=? and Ano=? and length(IfNull(TransactionID,''))>0", new String[] { tipo, numero, ano });
			while (c.moveToNext()) {
				// Amounts are formatted now, with a decimal point and two places, so the thread
				// needs only these strings.
				transacoes.add(new String[] { FuncoesDB.cs(c, "TransactionID"), String.format(Locale.ROOT, "%.2f", FuncoesDB.cd(c, "Valor")) });
			}
			c.close();
		}
		// The database is closed before the thread starts; the thread works only from the copied
		// list.
		db.close();
		// Nothing to refund: no thread is started.
		if (transacoes.isEmpty()) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each transaction is refunded in turn with a 120 s timeout; a failure of one is
				// only logged and the rest still run.
				for (String[] t : transacoes) {
					try {
						String resp = ChamaServico("Devolucao_MBWAY", 120000, "transactionid", t[0], "valor", t[1]);
						if (resp.regionMatches(true, 0, "exp_", 0, 4)) Log.e("MainMod", "Devolucao " + t[0] + ": " + FiltraMsgExcep(resp));
					} catch (Exception e) {
						Log.e("MainMod", "Devolucao " + t[0], e);
					}
				}
			}
		}).start();
	}

	/** SOAP call to the back office with the company's SQL data, the device and name/value pairs. */
	private static String ChamaServico(String metodo, int timeoutMs, String... pares) throws Exception {
		SoapObject request = new SoapObject(WS_NAMESPACE, metodo);
		// Connection data and the device id go first in every request, then the caller's
		// name/value pairs.
		String[] fixos = { "s", WS_Service_SQLServer, "db", WS_Service_SQLDataBase, "u", WS_Service_SQLLogin,
				"p", WS_Service_SQLPassword, "deviceid", Device_ID };
		for (String[] lista : new String[][] { fixos, pares }) {
			// Names and values alternate; stepping by 2 while i + 1 is in range drops an odd
			// trailing name.
			for (int i = 0; i + 1 < lista.length; i += 2) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName(lista[i]);
				pi.setValue(lista[i + 1]);
				request.addProperty(pi);
			}
		}
		// 110 is ksoap2's SOAP 1.1 envelope version; dotNet makes the serialisation match a .NET
		// service.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = new HttpTransportSE(WS_Service_ServerAddress, timeoutMs);
		// Blocks until the server answers or the timeout expires.
		transporte.call(WS_NAMESPACE + "IAndroidImport/" + metodo, envelope);
		// The reply is turned to text and trimmed; callers tell errors from results by its
		// content.
		String resp = envelope.getResponse().toString().trim();
		try {
			// A failing disconnect is only logged; the reply already read is still returned.
			transporte.getConnection().disconnect();
		} catch (Exception e) {
			Log.e("MainMod", metodo, e);
		}
		return resp;
	}
}
