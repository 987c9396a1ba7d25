// Stand-in for the back office service (AndroidImportService, contract IAndroidImport): the SOAP 1.1
// operations the app calls, answered .NET style (<XResponse><XResult>text</XResult></XResponse>)
// from the store (Store). Errors are replies starting with "exp_".
// Start: mvn -q -f stubs/backoffice/pom.xml compile exec:java -Dexec.args="<port> <store file>"
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackOffice {
	private static final String NS = "http://tempuri.org/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/** Document tables of an upload, keyed by Tipo, Numero, Ano. */
	private static final String[] DOCS = { "MovCliente", "MovProduto", "MovEnc", "MovEncLin", "MovCaixa", "MovBanco", "DadosTransporte",
			"HistoricoGuias", "ImpostosMovProduto", "ImpostosMovTerceiro", "MovProdutoOutrosDados" };
	private static final String[] OUTROS = { "MovProduto_Ligacoes", "Atribui", "LinRec", "Tbc_Movimentos" };
	/** Receipts' assignment tables that every upload holds whole: keyed by the receipt and the document, a row sent again replaces its copy. */
	private static final String[][] ATRIBUI = { { "AtribuiIvaCaixa", "Tipo0", "Num0", "Ano0", "Tipo1", "Num1", "Ano1", "TabIva" },
			{ "AtribuiPP", "Rec_Tipo", "Rec_Num", "Rec_Ano", "Tipo", "Num", "Ano", "Des_Tipo", "Des_Num", "Des_Ano" } };
	/** Where a customer's code appears (table, column, and the CliFor column when it also holds suppliers). */
	private static final String[][] CODCLIENTE = { { "Clientes", "Codigo" }, { "MovCliente", "Codigo" }, { "MovEnc", "Codigo", "Clifor" },
			{ "Atribui", "Terceiro", "CliFor" }, { "DadosTransporte", "Terceiro", "CliFor" }, { "HistoricoGuias", "Terceiro", "CliFor" },
			{ "ImpostosMovProduto", "Terceiro", "CliFor" }, { "ImpostosMovTerceiro", "Terceiro", "CliFor" }, { "MovBanco", "Terceiro", "CliFor" },
			{ "MovEncLin", "Terceiro", "Clifor" }, { "MovProduto", "Terceiro", "CliFor" }, { "LinRec", "Terceiro", "CliFor" } };
	private static final String[] STOCK = { "Armazem", "Codigo", "Localizacao", "Lote", "Estacao", "Sexo", "Referencia", "Modelo", "Cor",
			"Tamanho", "Comprimento", "Fornece" };

	private final Store store;
	/** Files prepared for and received from the app. */
	private final File pasta;
	/** Files being prepared: token -> "" while building, else the error. */
	private final Map<String, String> preparar = new ConcurrentHashMap<>();
	/** The key the back office signs its documents with. */
	private final KeyPair chave;

	public static void main(String[] args) throws Exception {
		String ficheiro = args.length > 1 ? args[1] : "backoffice-store.db";
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, ficheiro);
		System.out.println("Back office stand-in (store " + ficheiro + "): http://127.0.0.1:" + s.getAddress().getPort() + "/AndroidImportService");
	}

	/** Serves the store (made from the shipped schema and sample data when it does not exist) on 127.0.0.1:porta (0: any free port). */
	public static HttpServer start(int porta, String ficheiro) throws Exception {
		BackOffice bo = new BackOffice(new File(ficheiro));
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		s.createContext("/AndroidImportService", bo::trata);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		s.start();
		return s;
	}

	private BackOffice(File ficheiro) throws Exception {
		store = new Store(ficheiro);
		pasta = new File(ficheiro.getPath() + ".files");
		pasta.mkdirs();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		chave = g.generateKeyPair();
	}

	private static class Erro extends Exception {
		Erro(String msg) {
			super(msg);
		}
	}

	private void trata(HttpExchange ex) throws IOException {
		int estado = 200;
		String corpo;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
			Element pedido = filhos(body).get(0);
			Map<String, String> p = new HashMap<>();
			for (Element e : filhos(pedido)) p.put(e.getLocalName(), e.getTextContent());
			String op = pedido.getLocalName(), r;
			try {
				r = opera(op, p);
			} catch (UnsupportedOperationException e) {
				throw e;
			} catch (Exception e) {
				r = "exp_" + (e instanceof Erro ? "" : e.getClass().getSimpleName() + ": ") + e.getMessage();
			}
			corpo = "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + xml(r) + "</" + op + "Result></" + op + "Response>";
		} catch (Exception e) {
			estado = 500;
			corpo = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + xml(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>";
		}
		byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + corpo + "</s:Body></s:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static List<Element> filhos(Node n) {
		List<Element> r = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) r.add((Element) c);
		return r;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	private String opera(String op, Map<String, String> p) throws Exception {
		switch (op) {
			case "Teste": return p.getOrDefault("aa", "");
			case "ServiceVersion": return store.valor("SELECT Versao FROM ServicoInfo");
			case "CheckReg":
				return "exp_O dispositivo " + p.get("did") + " não está registado no servidor de licenças " + p.get("s")
						+ " para a aplicação " + p.get("aid") + ". Contacte o seu fornecedor para o registar.";
			case "WEG2_getPars":
				return "exp_As chaves de assinatura só são entregues a dispositivos registados" + (p.getOrDefault("p2", "").isEmpty() ? " (dispositivo não indicado)." : ".");
			case "AWVendedor_PodeImportar":
				empresa(p.get("db"));
				if (store.valor("SELECT count(*) FROM ConfiguraExportVendedores WHERE BD=? AND UtilAssoc=?", p.get("db"), p.get("utilizador")).equals("0"))
					return "ex0_O utilizador " + p.get("utilizador") + " não é vendedor na base de dados " + p.get("db") + ".";
				return "ok";
			case "SQLToSQLite_AWVendedor": return prepara("empresa", vendedor(p.get("i_db"), p.get("utilizador")), p.get("i_db"), p.get("utilizador"));
			case "SQLToSQLite_AWVendedor_Ev":
				vendedor(p.get("i_db"), p.get("utilizador"));
				return prepara("eventos", null, p.get("i_db"), p.get("utilizador"));
			case "SQLToSQLite_AWVendedor_Reforco": return reforco(p.get("i_db"), p.get("utilizador"), p.get("dbvendasname"));
			case "GetHistoricoMaquina":
				empresa(p.get("i_db"));
				if (store.valor("SELECT count(*) FROM TabMaquinas WHERE BD=? AND Codigo=?", p.get("i_db"), p.get("maq")).equals("0"))
					throw new Erro("A máquina " + p.get("maq") + " não existe na base de dados " + p.get("i_db") + ".");
				return prepara("histmaq", null, p.get("i_db"), p.get("maq"));
			case "CheckFile": {
				String e = preparar.get(p.get("token"));
				if (e != null) return e.isEmpty() ? "0" : e;
				File f = ficheiro(p.get("token") + ".db");
				if (!f.isFile()) throw new Erro("O ficheiro " + p.get("token") + " não existe no servidor.");
				return p.get("token") + ".db|" + f.length();
			}
			case "GetFileSize": return String.valueOf(existe(p.get("token") + ".db").length());
			case "GetFileChunk": {
				long off = Long.parseLong(p.get("offset")), len = Long.parseLong(p.get("len"));
				try (RandomAccessFile f = new RandomAccessFile(existe(p.get("name")), "r")) {
					if (off < 0 || len < 0 || off > f.length()) throw new Erro("Posição " + off + " fora do ficheiro " + p.get("name") + ".");
					byte[] b = new byte[(int) Math.min(len, f.length() - off)];
					f.seek(off);
					f.readFully(b);
					return Base64.getEncoder().encodeToString(b);
				}
			}
			case "KillFile": return ficheiro(p.get("name")).delete() ? "1" : "0";
			case "SendFileChunk": {
				long off = Long.parseLong(p.get("offset"));
				File d = ficheiro(p.get("name"));
				if (off < 0 || off > d.length()) throw new Erro("Falta a parte do ficheiro " + p.get("name") + " antes da posição " + off + ".");
				try (RandomAccessFile f = new RandomAccessFile(d, "rw")) {
					if (off == 0) f.setLength(0);
					f.seek(off);
					f.write(Base64.getMimeDecoder().decode(p.getOrDefault("data", "")));
				}
				return "1";
			}
			case "AWVendedor_DeviceToSQL": return movimentos(p);
			case "AWVendedor_DeviceToSQL_Ev": return eventos(p);
			case "AWVendedor_ServicosToSQL": return servicos(p);
			case "Pagamento_MBWAY": {
				empresa(p.get("db"));
				String id = "MBW" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
				store.exec("INSERT INTO PedidosMBWAY (BD, TransactionID, Telemovel, Valor, Data, Estado) VALUES (?, ?, ?, ?, datetime('now'), 'Recusado')",
						p.get("db"), id, p.get("telemovel"), Double.parseDouble(p.getOrDefault("valor", "0")));
				return "Pagamento MB WAY não efetuado: o pedido " + id + " de " + p.get("valor") + " EUR ao telemóvel " + p.get("telemovel")
						+ " não foi aceite.";
			}
			case "Devolucao_MBWAY": case "Final_Pagamento_MBWAY": {
				String e = store.valor("SELECT Estado FROM PedidosMBWAY WHERE TransactionID=?", p.get("transactionid"));
				if (e.isEmpty()) throw new Erro("A transação MB WAY " + p.get("transactionid") + " não existe.");
				throw new Erro("A transação MB WAY " + p.get("transactionid") + " não foi paga (" + e + ").");
			}
			case "AWVendedor_UltimaVersao": return ultimaVersao(p.get("db"));
			case "AWVendedor_PreparaVersao": {
				// the install file of a version is kept as <package>_<version>.apk (dots as '_', like every file here)
				String v = ultimaVersao(p.get("db"));
				File apk = ficheiro(p.get("apppackage") + "_" + v + ".apk");
				if (!apk.isFile()) throw new Erro("A versão " + v + " não tem ficheiro de instalação no servidor.");
				String token = "F" + UUID.randomUUID().toString().replace("-", "");
				Files.copy(apk.toPath(), ficheiro(token + ".db").toPath());
				return token;
			}
		}
		throw new UnsupportedOperationException("A operação " + op + " não existe neste serviço.");
	}

	/** The latest version of the app in the company's Actualiza. */
	private String ultimaVersao(String bd) throws Exception {
		empresa(bd);
		String v = store.valor("SELECT Versao FROM Actualiza WHERE BD=? ORDER BY NumRegisto DESC LIMIT 1", bd);
		if (v.isEmpty()) throw new Erro("Não há versões da aplicação na base de dados " + bd + ".");
		return v;
	}

	private void empresa(String bd) throws Exception {
		if (store.valor("SELECT count(*) FROM ParamGeral WHERE BD=?", bd).equals("0"))
			throw new Erro("A base de dados " + bd + " não existe no servidor.");
	}

	/** The seller's configuration (ConfiguraExportVendedores) for the user. */
	private Map<String, Object> vendedor(String bd, String utilizador) throws Exception {
		empresa(bd);
		List<Map<String, Object>> r = store.linhas("SELECT * FROM ConfiguraExportVendedores WHERE BD=? AND UtilAssoc=?", bd, utilizador);
		if (r.isEmpty()) throw new Erro("O utilizador " + utilizador + " não é vendedor na base de dados " + bd + ".");
		return r.get(0);
	}

	/** A file of the folder; the name keeps only letters, digits, '-' and '_'. */
	private File ficheiro(String nome) {
		return new File(pasta, String.valueOf(nome).replaceAll("[^A-Za-z0-9_-]", "_"));
	}

	private File existe(String nome) throws Erro {
		File f = ficheiro(nome);
		if (!f.isFile()) throw new Erro("O ficheiro " + nome + " não existe no servidor.");
		return f;
	}

	private static String s(Object o) {
		return o == null ? "" : o.toString();
	}

	/** Starts building a file of the kind in the background (a company import is dated on the seller's row); the reply is its token for CheckFile. */
	private String prepara(String tipo, Map<String, Object> vendedor, Object... pars) throws Exception {
		if (vendedor != null) {
			LocalDateTime agora = LocalDateTime.now();
			store.exec("UPDATE ConfiguraExportVendedores SET DataUltExport=?, HoraUltExport=? WHERE NumRegisto=?",
					agora.format(DateTimeFormatter.ISO_LOCAL_DATE), agora.format(DateTimeFormatter.ofPattern("HH:mm")), vendedor.get("numregisto"));
		}
		String token = "F" + UUID.randomUUID().toString().replace("-", "");
		preparar.put(token, "");
		new Thread(() -> {
			File f = ficheiro(token + ".db"), parte = ficheiro(token + "_part");
			try {
				store.constroi(tipo, parte, pars);
				parte.renameTo(f);
				preparar.remove(token);
			} catch (Exception e) {
				parte.delete();
				preparar.put(token, "exp_" + e.getMessage());
			}
		}).start();
		return token;
	}

	/** Stock top-up: what the seller sold (the uploaded ProdutosVendas) is loaded again onto the van with a guide. */
	private String reforco(String bd, String utilizador, String vendas) throws Exception {
		Map<String, Object> v = vendedor(bd, utilizador);
		String tipo = s(v.get("guiaremessa")), ano = String.valueOf(LocalDateTime.now().getYear()), numero = "";
		File f = ficheiro(vendas);
		synchronized (store) {
			if (!store.abre(f)) throw new Erro("O ficheiro das vendas " + vendas + " não foi recebido.");
			try {
				List<Map<String, Object>> linhas = store.linhas("SELECT * FROM u.ProdutosVendas WHERE QuantVendida>0");
				if (!linhas.isEmpty()) {
					numero = String.valueOf(Long.parseLong(store.valor("SELECT ifnull(max(cast(Numero as integer)),0) FROM MovCliente WHERE BD=? AND Tipo=? AND Ano=?",
							bd, tipo, ano)) + 1);
					String hoje = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
					store.exec("INSERT INTO MovCliente (BD, Tipo, Numero, Ano, Data, DataSys, Descricao, Armazem, Vendedor, Utilizador, Estado, RegistoServer) "
							+ "VALUES (?, ?, ?, ?, ?, datetime('now'), ?, ?, ?, ?, 'N', 1)", bd, tipo, numero, ano, hoje, "Reforço de stock " + utilizador,
							v.get("armazem"), v.get("vendedor"), utilizador);
					assinaGuia(bd, tipo, numero, ano, hoje);
					transporte(bd, utilizador, tipo, numero, ano);
					String w = "BD=? AND " + String.join(" IS ? AND ", STOCK) + " IS ?";
					for (Map<String, Object> l : linhas) {
						double q = ((Number) l.get("quantvendida")).doubleValue();
						List<Object> k = new ArrayList<>(List.of(q, q, bd, v.get("armazem")));
						for (int i = 1; i < STOCK.length; i++) k.add(s(l.get(STOCK[i].toLowerCase())));
						if (store.exec("UPDATE ProdutosExistencias SET QuantIni=ifnull(QuantIni,0)+?, QuantExiste=ifnull(QuantExiste,0)+? WHERE " + w, k.toArray()) == 0)
							store.exec("INSERT INTO ProdutosExistencias (QuantIni, QuantExiste, BD, " + String.join(", ", STOCK) + ") VALUES (?, ?"
									+ ", ?".repeat(STOCK.length + 1) + ")", k.toArray());
						store.exec("INSERT INTO MovProduto (BD, Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Armazem, Localizacao, Lote, Estacao, Sexo, "
								+ "Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, QuantNormal, Vendedor, Utilizador, Estado, RegistoServer) "
								+ "SELECT ?, ?, ?, ?, ?, datetime('now'), ?, (SELECT Descricao FROM Produtos WHERE BD=? AND Codigo=?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', 1",
								bd, tipo, numero, ano, hoje, l.get("codigo"), bd, l.get("codigo"), v.get("armazem"), l.get("localizacao"), l.get("lote"),
								l.get("estacao"), l.get("sexo"), l.get("referencia"), l.get("modelo"), l.get("cor"), l.get("tamanho"), l.get("comprimento"),
								l.get("fornece"), q, v.get("vendedor"), utilizador);
					}
					store.exec("UPDATE ConfiguraExportVendedores SET LastGuiaTipo=?, LastGuiaNum=?, LastGuiaAno=?, LastGuiaATDocCodeID='' WHERE NumRegisto=?",
							tipo, numero, ano, v.get("numregisto"));
				}
			} finally {
				store.fecha();
			}
			f.delete();
		}
		return prepara("transf", null, bd, utilizador, tipo, numero, ano);
	}

	/**
	 * The guide made out to the company's generic customer (Diversos) and signed as the back office's
	 * certified program does it (its own RSA key, chained on the type's last hash), with its AT number,
	 * its ATCUD (the series' AT validation code and the number) and the QR code the app prints.
	 */
	private void assinaGuia(String bd, String tipo, String numero, String ano, String hoje) throws Exception {
		String doc = tipo + " " + ano + "/" + numero, nif = store.valor("SELECT ContribuinteEmpresa FROM ParamGeral WHERE BD=?", bd);
		store.exec("UPDATE MovCliente SET (Codigo, Morada, Local, CodPostal, Contribuinte) = (SELECT Codigo, Morada, Local, CodPost, Contribuinte FROM Clientes "
				+ "WHERE BD=? AND Diversos='1' ORDER BY Codigo) WHERE BD=? AND Tipo=? AND Numero=? AND Ano=?", bd, bd, tipo, numero, ano);
		String ant = store.valor("SELECT Hash FROM MovCliente WHERE BD=? AND Tipo=? AND length(ifnull(Hash,''))>0 ORDER BY NumRegisto DESC", bd, tipo);
		Signature a = Signature.getInstance("SHA1withRSA");
		a.initSign(chave.getPrivate());
		a.update((hoje + ";" + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19) + ";" + doc + ";0.00;" + ant)
				.getBytes(StandardCharsets.ISO_8859_1));
		String hash = Base64.getEncoder().encodeToString(a.sign()), classe = store.valor("SELECT TipoMovClassifica FROM TabTipoMov WHERE BD=? AND Codigo=?", bd, tipo);
		String q = "" + hash.charAt(0) + hash.charAt(10) + hash.charAt(20) + hash.charAt(30);
		String atcud = store.valor("SELECT CodigoValidacao FROM TabTipoMovSeriesAT WHERE BD=? AND Tipo=? AND Ano=?", bd, tipo, ano);
		atcud = atcud.isEmpty() ? "0" : atcud + "-" + numero;
		String qr = "A:" + nif + "*B:" + nif + "*C:PT*D:" + classe + "*E:N*F:" + hoje.replace("-", "") + "*G:" + doc + "*H:" + atcud + "*I1:0*N:0.00*O:0.00*Q:" + q + "*R:0";
		store.exec("UPDATE MovCliente SET Modulo='FC', TipoMovClassifica=?, NumDocAT=?, ATCUD=?, Hash=?, QRCode=?, NotaCertificacao=? WHERE BD=? AND Tipo=? AND Numero=? AND Ano=?",
				classe, doc, atcud, hash, qr, q + "-Processado por programa certificado n.º 0/AT", bd, tipo, numero, ano);
	}

	/** What a warehouse's loading data (Armazens.Carga_*) fills in a guide's loading and unloading data (DadosTransporte). */
	private static final String[] LOCAL = { "EntregaID", "ArmazemDescricao", "Localizacao", "CodPostal", "Rua", "Policia", "Morada", "Localidade",
			"Distrito", "Pais" };

	/**
	 * The guide's transport data: loaded at the warehouse the stock leaves (the user's ArmazemOrigem),
	 * unloaded at the seller's van warehouse, starting at the guide's date and the current time.
	 */
	private void transporte(String bd, String utilizador, String tipo, String numero, String ano) throws Exception {
		StringBuilder cols = new StringBuilder(), sel = new StringBuilder();
		for (String c : LOCAL) {
			cols.append(", Carga_").append(c).append(", Descarga_").append(c);
			sel.append(", o.Carga_").append(c).append(", d.Carga_").append(c);
		}
		store.exec("INSERT INTO DadosTransporte (BD, Tipo, Numero, Ano, Terceiro, CliFor, SAFT_Afecta, Data_Inicio, Hora_Inicio" + cols + ", RegistoServer) "
				+ "SELECT m.BD, m.Tipo, m.Numero, m.Ano, m.Codigo, 'C', 'C', m.Data, ?" + sel + ", 1 FROM MovCliente m "
				+ "JOIN Armazens o ON o.BD=m.BD AND o.Codigo=(SELECT ArmazemOrigem FROM UtilConfGeral WHERE BD=m.BD AND Utilizador=?) "
				+ "JOIN Armazens d ON d.BD=m.BD AND d.Codigo=m.Armazem WHERE m.BD=? AND m.Tipo=? AND m.Numero=? AND m.Ano=?",
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm")), utilizador, bd, tipo, numero, ano);
	}

	/**
	 * Customers' new codes, documents, receipts and (when asked) the van's stock from the uploaded company file. The reply:
	 * "ok", or "clientes" with the new codes ("old,new;...") and/or "atribuic" with the report of the receipts' assignments
	 * it could not complete (a line each, ";" between), each in Base64.
	 */
	private String movimentos(Map<String, String> p) throws Exception {
		String bd = p.get("db");
		empresa(bd);
		File f = ficheiro(p.get("db_filename"));
		StringBuilder novos = new StringBuilder(), falhas = new StringBuilder();
		synchronized (store) {
			if (!store.abre(f)) throw new Erro("O ficheiro " + p.get("db_filename") + " não foi recebido.");
			try {
				String prox = "";
				for (Map<String, Object> c : store.linhas("SELECT Codigo FROM u.Clientes WHERE Codigo LIKE 'NOVO%'")) {
					String cod = s(c.get("codigo"));
					if (!store.valor("SELECT count(*) FROM Clientes WHERE BD=? AND Codigo=?", bd, cod).equals("0")) continue;
					prox = prox.isEmpty() ? store.proximo("Clientes", "Codigo", bd, 0)
							: String.format("%0" + prox.length() + "d", Long.parseLong(prox) + 1);
					for (String[] t : CODCLIENTE)
						if (!store.comuns(t[0]).isEmpty())
							store.exec("UPDATE u." + t[0] + " SET " + t[1] + "=? WHERE " + t[1] + "=?" + (t.length > 2 ? " AND " + t[2] + "='C'" : ""), prox, cod);
					novos.append(cod).append(',').append(prox).append(';');
				}
				store.copia("Clientes", bd, "RegistoServer", "Codigo");
				store.copia("TabPostal", bd, "RegistoServer", "Codigo");
				for (String t : DOCS) store.copia(t, bd, "RegistoServer", "Tipo", "Numero", "Ano");
				// each type's last number and hash go on from the device's, which numbers its next documents from them after an import
				store.copia("TipoMovHash", bd, null, "Tipo", "Ano");
				// the upload holds the assignments sent before too: only the new ones are taken. One to a document in the store
				// lowers its open balance there by the amount; one to a document that is not in the store, or whose open balance
				// there is lower than the amount, is not taken but reported; a document of the same upload comes with its balance
				// settled on the device
				if (!store.comuns("Atribui").isEmpty()) {
					store.exec("DELETE FROM u.Atribui WHERE ifnull(RegistoServer,0)<>0");
					for (Map<String, Object> a : store.linhas("SELECT a.rowid AS id, a.* FROM u.Atribui a WHERE ifnull(a.Estado,'N')<>'A' AND NOT EXISTS "
							+ "(SELECT 1 FROM u.MovCliente m WHERE m.Tipo=a.Tipo1 AND m.Numero=a.Num1 AND m.Ano=a.Ano1)")) {
						double v = ((Number) a.get("avalor")).doubleValue();
						if (store.exec("UPDATE MovCliente SET SaldoDoc=round(SaldoDoc-?,4) WHERE BD=? AND Tipo=? AND Numero=? AND Ano=? AND round(SaldoDoc,4)>=round(?,4)",
								v, bd, a.get("tipo1"), a.get("num1"), a.get("ano1"), v) > 0) continue;
						falhas.append(falhas.length() == 0 ? "" : ";").append(a.get("tipo0")).append(' ').append(a.get("ano0")).append('/').append(a.get("num0"))
								.append(" -> ").append(a.get("tipo1")).append(' ').append(a.get("ano1")).append('/').append(a.get("num1"))
								.append(String.format(new Locale("pt", "PT"), " (%.2f)", v));
						store.exec("DELETE FROM u.Atribui WHERE rowid=?", a.get("id"));
					}
				}
				for (String t : OUTROS) store.copia(t, bd, "RegistoServer");
				for (String[] t : ATRIBUI) store.copia(t[0], bd, "RegistoServer", Arrays.copyOfRange(t, 1, t.length));
				if ("1".equals(p.get("transferepda2sql")) && !store.comuns("ProdutosExistencias").isEmpty()) {
					String w = "BD=? AND " + String.join(" IS ? AND ", STOCK) + " IS ?";
					for (Map<String, Object> l : store.linhas("SELECT * FROM u.ProdutosExistencias")) {
						List<Object> k = new ArrayList<>(List.of(l.get("quantexiste"), l.get("quantexiste"), bd));
						for (String c : STOCK) k.add(s(l.get(c.toLowerCase())));
						store.exec("UPDATE ProdutosExistencias SET QuantIni=?, QuantExiste=? WHERE " + w, k.toArray());
					}
				}
			} finally {
				store.fecha();
			}
			f.delete();
		}
		String r = (novos.length() == 0 ? "" : "clientes" + Base64.getEncoder().encodeToString(novos.toString().getBytes(StandardCharsets.UTF_8)))
				+ (falhas.length() == 0 ? "" : "atribuic" + Base64.getEncoder().encodeToString(falhas.toString().getBytes(StandardCharsets.UTF_8)));
		return r.isEmpty() ? "ok" : r;
	}

	/** The events created on the device; importa=false only checks the file. */
	private String eventos(Map<String, String> p) throws Exception {
		String bd = p.get("db");
		empresa(bd);
		File f = ficheiro(p.get("db_filename"));
		boolean importa = "true".equals(p.get("importa"));
		synchronized (store) {
			if (!store.abre(f)) throw new Erro("O ficheiro " + p.get("db_filename") + " não foi recebido.");
			try {
				if (store.comuns("TabEventos").isEmpty()) throw new Erro("O ficheiro " + p.get("db_filename") + " não tem eventos.");
				if (importa) store.copia("TabEventos", bd, null);
			} finally {
				store.fecha();
			}
			if (importa) f.delete();
		}
		return "ok";
	}

	/** Service notes with their works, machines, movements, actions and photos; new works and machines get codes. */
	private String servicos(Map<String, String> p) throws Exception {
		String bd = p.get("db");
		empresa(bd);
		File f = ficheiro(p.get("db_filename"));
		Map<String, String> maquinas = new LinkedHashMap<>();
		synchronized (store) {
			if (!store.abre(f)) throw new Erro("O ficheiro " + p.get("db_filename") + " não foi recebido.");
			try {
				for (Map<String, Object> m : store.linhas("SELECT Codigo FROM u.TabMaquinas WHERE ifnull(RegistoLocal,0)=1")) {
					String cod = s(m.get("codigo"));
					if (!cod.startsWith("{") || existe("TabMaquinas", "Codigo", bd, cod)) continue;
					String novo = novoCodigo(bd, cod, "MAQ", "TabMaquinas", 0, p.get("did"));
					maquinas.put(cod, novo);
					store.exec("UPDATE u.TabMaquinas SET Codigo=?, RegistoLocal=0 WHERE Codigo=?", novo, cod);
					store.exec("UPDATE u.ObrasServicos SET Maquina=? WHERE Maquina=?", novo, cod);
					store.exec("UPDATE u.MovNotas SET MaquinaObra=? WHERE MaquinaObra=?", novo, cod);
				}
				long ultima = Long.parseLong("0" + p.getOrDefault("ultnumobra", "").replaceAll("\\D", ""));
				for (Map<String, Object> o : store.linhas("SELECT id FROM u.ObrasServicos WHERE ifnull(RegistoLocal,0)=1")) {
					String id = s(o.get("id"));
					if (!id.startsWith("{") || existe("ObrasServicos", "id", bd, id)) continue;
					String novo = novoCodigo(bd, id, "OBR", "ObrasServicos", ultima, p.get("did"));
					store.exec("UPDATE u.ObrasServicos SET id=?, Codigo=?, RegistoLocal=0 WHERE id=?", novo, novo, id);
					store.exec("UPDATE u.MovNotas SET NumObra=? WHERE NumObra=?", novo, id);
					store.exec("UPDATE u.MovObras SET id=?, Obra=? WHERE id=?", novo, novo, id);
					store.exec("UPDATE u.MovAcoes SET id=? WHERE id=?", novo, id);
					store.exec("UPDATE u.MovObrasFotos SET id=? WHERE id=?", novo, id);
				}
				store.copia("TabMaquinas", bd, null, "Codigo");
				store.copia("ObrasServicos", bd, null, "id");
				for (String t : new String[] { "MovNotas", "MovObras", "MovAcoes", "MovObrasFotos" }) store.copia(t, bd, "Enviado", "NumNota");
			} finally {
				store.fecha();
			}
			f.delete();
		}
		StringBuilder r = new StringBuilder();
		for (Map.Entry<String, String> e : maquinas.entrySet()) r.append(r.length() == 0 ? "" : "<@;>").append(e.getKey()).append("<@,>").append(e.getValue());
		return r.length() == 0 ? "ok" : "msg_" + r;
	}

	private boolean existe(String tabela, String col, String bd, String valor) throws Exception {
		return !store.valor("SELECT count(*) FROM " + tabela + " WHERE BD=? AND " + col + "=?", bd, valor).equals("0");
	}

	/** The server's code for a work or machine made on the device, kept in AndroidImportIDCtrl, which the next import hands over. */
	private String novoCodigo(String bd, String local, String origem, String tabela, long minimo, String sessao) throws Exception {
		String ja = store.valor("SELECT Ret FROM AndroidImportIDCtrl WHERE BD=? AND id=? AND origem=?", bd, local, origem);
		if (!ja.isEmpty()) return ja;
		String novo = store.proximo(tabela, "Codigo", bd, minimo);
		store.exec("INSERT INTO AndroidImportIDCtrl (BD, id, Ret, origem, session) VALUES (?, ?, ?, ?, ?)", bd, local, novo, origem, sessao);
		return novo;
	}
}
