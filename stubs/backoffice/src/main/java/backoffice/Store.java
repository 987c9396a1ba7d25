// Stand-in for the back office service: its store, a SQLite file holding the back office tables
// (made on first start from schema.txt and the sample data in sample.sql), and the SQLite files it
// builds from the store for the app or takes from the app into the store.
package backoffice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

class Store {
	final Connection db;
	/** table (lower case) -> its columns: column (lower case) -> "Name type"; the union over all files */
	private final Map<String, LinkedHashMap<String, String>> tabelas = new LinkedHashMap<>();
	private final Map<String, String> nomes = new HashMap<>();
	/** file kind -> its tables (lower case) -> column definitions, null for the store's */
	private final Map<String, LinkedHashMap<String, List<String>>> ficheiros = new HashMap<>();
	/** the company file's views and unique indexes: name -> what follows CREATE */
	private final Map<String, String> vistas = new LinkedHashMap<>();

	Store(File ficheiro) throws IOException, SQLException {
		for (String l : recurso("schema.txt").split("\n")) {
			if (l.isBlank() || l.startsWith("#")) continue;
			String cab = l.contains(":") ? l.substring(0, l.indexOf(':')) : l;
			String[] p = cab.trim().split(" ");
			if (p[0].equals("view") || p[0].equals("index")) {
				vistas.put(p[2], (p[0].equals("view") ? "VIEW f." + p[2] + " AS " : "UNIQUE INDEX f." + p[2] + " ON ") + l.substring(l.indexOf(':') + 1).trim());
				continue;
			}
			String t = p[1].toLowerCase(Locale.ROOT);
			List<String> defs = null;
			if (l.contains(":")) {
				defs = new ArrayList<>();
				for (String d : l.substring(l.indexOf(':') + 1).split(",")) defs.add(d.trim());
				if (!p[0].equals("histmaq")) {
					nomes.putIfAbsent(t, p[1]);
					LinkedHashMap<String, String> cols = tabelas.computeIfAbsent(t, k -> new LinkedHashMap<>());
					for (String d : defs) cols.putIfAbsent(d.split(" ")[0].toLowerCase(Locale.ROOT), d);
				}
			}
			nomes.putIfAbsent(t, p[1]);
			LinkedHashMap<String, List<String>> f = ficheiros.computeIfAbsent(p[0], k -> new LinkedHashMap<>());
			// a table's later line adds its columns to those of the file
			List<String> ant = f.get(t);
			if (defs != null && ant != null) {
				for (String d : defs)
					if (ant.stream().noneMatch(a -> a.split(" ")[0].equalsIgnoreCase(d.split(" ")[0]))) ant.add(d);
			} else f.put(t, defs);
		}
		boolean novo = !ficheiro.exists();
		db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + ficheiro.getPath(), new Properties());
		if (novo) cria();
	}

	static String recurso(String nome) throws IOException {
		try (InputStream in = Store.class.getResourceAsStream("/backoffice/" + nome)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** padrao: the store's columns, like the back office's, take '' or 0 when a row leaves them out. */
	private static String ddl(List<String> defs, boolean padrao) {
		StringBuilder b = new StringBuilder("NumRegisto integer primary key autoincrement");
		for (String d : defs) {
			if (d.toLowerCase(Locale.ROOT).startsWith("numregisto ")) continue;
			b.append(", ").append(d).append(d.endsWith(" text") ? " null COLLATE NOCASE" : " null");
			if (padrao && !d.endsWith(" blob")) b.append(d.endsWith(" text") ? " DEFAULT ''" : " DEFAULT 0");
		}
		return b.toString();
	}

	/** The store's tables (each with the company it belongs to, BD), the service's own, the sample data. */
	private void cria() throws IOException, SQLException {
		db.setAutoCommit(false);
		for (Map.Entry<String, LinkedHashMap<String, String>> t : tabelas.entrySet())
			exec("CREATE TABLE " + nomes.get(t.getKey()) + " (" + ddl(new ArrayList<>(t.getValue().values()), true) + ", BD text)");
		exec("CREATE TABLE ServicoInfo (Versao text)");
		exec("CREATE TABLE PedidosMBWAY (NumRegisto integer primary key autoincrement, BD text, TransactionID text, Telemovel text, Valor real, Data text, Estado text)");
		for (String s : recurso("sample.sql").split(";\\s*\n")) {
			if (s.replaceAll("(?m)^--.*$", "").isBlank()) continue;
			exec(s);
		}
		// the sample rows belong to the sample company, the one of ParamGeral
		for (String t : tabelas.keySet())
			exec("UPDATE " + nomes.get(t) + " SET BD=(SELECT BD FROM ParamGeral LIMIT 1) WHERE BD IS NULL");
		db.commit();
		db.setAutoCommit(true);
	}

	synchronized int exec(String sql, Object... pars) throws SQLException {
		try (PreparedStatement ps = prepara(sql, pars)) {
			return ps.executeUpdate();
		}
	}

	/** Binds only the parameters the statement has (numbered ?1, ?2... may leave some out). */
	private PreparedStatement prepara(String sql, Object... pars) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		int n = ps.getParameterMetaData().getParameterCount();
		for (int i = 0; i < n; i++) ps.setObject(i + 1, pars[i]);
		return ps;
	}

	/** The rows of a query, each a column -> value map (lower case names). */
	synchronized List<Map<String, Object>> linhas(String sql, Object... pars) throws SQLException {
		List<Map<String, Object>> r = new ArrayList<>();
		try (PreparedStatement ps = prepara(sql, pars); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> m = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
				r.add(m);
			}
		}
		return r;
	}

	/** The first column of the first row, as text ("" when there is none). */
	String valor(String sql, Object... pars) throws SQLException {
		List<Map<String, Object>> r = linhas(sql, pars);
		if (r.isEmpty()) return "";
		Object v = r.get(0).values().iterator().next();
		return v == null ? "" : v.toString();
	}

	/** The next numeric code of table.col for the company, at least minimo+1, as wide as the widest one. */
	String proximo(String tabela, String col, String bd, long minimo) throws SQLException {
		Map<String, Object> r = linhas("SELECT max(cast(" + col + " as integer)) m, max(length(" + col + ")) l FROM " + tabela
				+ " WHERE BD=? AND " + col + " GLOB '[0-9]*' AND NOT " + col + " GLOB '*[^0-9]*'", bd).get(0);
		long n = Math.max(r.get("m") == null ? 0 : ((Number) r.get("m")).longValue(), minimo) + 1;
		int l = r.get("l") == null ? 6 : ((Number) r.get("l")).intValue();
		return String.format("%0" + l + "d", n);
	}

	/** Where-clause additions: ?1 company, ?2 seller (utilizador) or machine, ?3-?5 a document's Tipo, Numero, Ano. */
	private static String filtro(String tipo, String tabela) {
		switch (tabela) {
			case "ConfiguraExportVendedores": return " AND UtilAssoc=?2";
			case "UtilConfGeral": case "UtilConfGeralCliDiv": return " AND Utilizador=?2";
			case "Utilizador": return tipo.equals("eventos") ? "" : " AND Codigo=?2";
			case "ProdutosExistencias": return " AND Armazem=(SELECT Armazem FROM ConfiguraExportVendedores WHERE BD=?1 AND UtilAssoc=?2)";
			case "TabEventos": return " AND (Utilizador=?2 OR instr(';' || UtilizadorAviso, ';' || ?2 || ';')>0)";
		}
		return tipo.equals("transf") ? " AND Tipo=?3 AND Numero=?4 AND Ano=?5" : "";
	}

	private static final String HISTORICO = "INSERT INTO f.HistMaquina (Codigo, Descricao, Motor, InicioObra, NumObra, DescObra, "
			+ "MovObraData, Produto, DescProduto, Quantidade) SELECT m.Codigo, m.Descricao, m.Motor, o.DataInicio, o.Codigo, o.Descricao, "
			+ "mo.Data, mo.Produto, mo.DescricaoProduto, mo.Quantidade FROM TabMaquinas m JOIN ObrasServicos o ON o.BD=m.BD AND o.Maquina=m.Codigo "
			+ "LEFT JOIN MovObras mo ON mo.BD=m.BD AND mo.Obra=o.Codigo WHERE m.BD=?1 AND m.Codigo=?2";

	/**
	 * Builds the plain SQLite file of a kind (empresa, eventos, transf, histmaq) from the store: every
	 * table of schema.txt for that file with its columns, filled with the company's rows.
	 */
	synchronized void constroi(String tipo, File f, Object... pars) throws SQLException {
		f.delete();
		exec("ATTACH DATABASE ? AS f", f.getPath());
		try {
			db.setAutoCommit(false);
			for (Map.Entry<String, List<String>> e : ficheiros.get(tipo).entrySet()) {
				String t = nomes.get(e.getKey());
				List<String> defs = e.getValue() != null ? e.getValue() : new ArrayList<>(tabelas.get(e.getKey()).values());
				exec("CREATE TABLE f." + t + " (" + ddl(defs, false) + ")");
				if (tipo.equals("histmaq")) {
					exec(HISTORICO, pars);
					continue;
				}
				String cols = colunas(defs);
				String sel = tipo.equals("eventos") && t.equals("TabEventos") ? cols.replace("NumRegOri", "NumRegisto") : cols;
				exec("INSERT INTO f." + t + " (" + cols + ") SELECT " + sel + " FROM main." + t + " WHERE BD=?1" + filtro(tipo, t), pars);
			}
			if (tipo.equals("empresa"))
				for (Map.Entry<String, String> v : vistas.entrySet()) exec("CREATE " + v.getValue());
			db.commit();
		} catch (SQLException e) {
			db.rollback();
			throw e;
		} finally {
			db.setAutoCommit(true);
			exec("DETACH DATABASE f");
		}
	}

	private static String colunas(List<String> defs) {
		StringBuilder b = new StringBuilder("NumRegisto");
		for (String d : defs) {
			String c = d.split(" ")[0];
			if (!c.equalsIgnoreCase("NumRegisto")) b.append(", ").append(c);
		}
		return b.toString();
	}

	/** Attaches an uploaded file as u; false when it is not there. */
	synchronized boolean abre(File f) throws SQLException {
		if (!f.isFile()) return false;
		exec("ATTACH DATABASE ? AS u", f.getPath());
		linhas("SELECT count(*) FROM u.sqlite_master");
		return true;
	}

	synchronized void fecha() throws SQLException {
		exec("DETACH DATABASE u");
	}

	/** The upload's columns of a table that the store also has (NumRegisto aside); empty when it lacks the table. */
	List<String> comuns(String tabela) throws SQLException {
		List<String> r = new ArrayList<>();
		LinkedHashMap<String, String> st = tabelas.get(tabela.toLowerCase(Locale.ROOT));
		for (Map<String, Object> c : linhas("PRAGMA u.table_info(" + tabela + ")")) {
			String n = (String) c.get("name");
			if (st != null && st.containsKey(n.toLowerCase(Locale.ROOT)) && !n.equalsIgnoreCase("NumRegisto")) r.add(n);
		}
		return r;
	}

	/**
	 * Takes the upload's rows of a table into the company's store: rows with the same key are
	 * replaced; marca (a column) is set to 1 on the rows taken. Returns the rows taken.
	 */
	synchronized int copia(String tabela, String bd, String marca, String... chave) throws SQLException {
		List<String> cols = comuns(tabela);
		if (cols.isEmpty()) return 0;
		if (chave.length > 0) {
			StringBuilder w = new StringBuilder();
			for (String k : chave) w.append(" AND x.").append(k).append(" IS main.").append(tabela).append('.').append(k);
			exec("DELETE FROM main." + tabela + " WHERE BD=? AND EXISTS (SELECT 1 FROM u." + tabela + " x WHERE 1=1" + w + ")", bd);
		}
		String c = String.join(", ", cols);
		long antes = Long.parseLong(valor("SELECT ifnull(max(NumRegisto),0) FROM main." + tabela));
		int n = exec("INSERT INTO main." + tabela + " (BD, " + c + ") SELECT ?, " + c + " FROM u." + tabela, bd);
		if (marca != null && tabelas.get(tabela.toLowerCase(Locale.ROOT)).containsKey(marca.toLowerCase(Locale.ROOT)))
			exec("UPDATE main." + tabela + " SET " + marca + "=1 WHERE NumRegisto>?", antes);
		return n;
	}
}
