/*
 * Checks the import, send, stock refill, update and local export jobs against a back office whose
 * store is a SQLite file that loja can read and change. Most tests take the shared fixture's menu
 * and reach a job from the menu. envia and the licence-gated tests first expect the licence
 * refusal and then call bo.licencaAceite with the name of the step that resumes. Results are read
 * on the device through empresa and valor, and in the back office's store through loja. Tests that
 * change the shared store put its rows back in finally, so later tests see the original balances
 * and versions.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data sync jobs with the back office stand-in (stubs/backoffice) running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SincronizacaoTest {
	/**
	 * Refusal text shown by every licence-gated job before bo.licencaAceite lets it resume.
	 */
	private static final String LICENCA = "não está registado no servidor de licenças LIC1";

	@Test
	public void importacaoParaNaVerificacaoDaLicenca() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		// Clears the last-export date, so that any company file the import asked for would show up
		// again as a non-null date.
		loja(bo, "Update ConfiguraExportVendedores Set DataUltExport=null");
		app.menu("Importação de Dados");
		assertTrue(app.texts(), app.texts().startsWith("Atenção!\nO dispositivo " + MainMod.Device_ID + " " + LICENCA));
		app.click("OK");
		// The count stays 0, which shows the import stopped at the licence check before it
		// requested anything.
		assertEquals("no company file asked for", "0", loja(bo, "Select count(*) from ConfiguraExportVendedores Where DataUltExport is not null"));
	}

	@Test
	public void importacaoRecusadaComDocumentosPorEnviar() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		// An unsent sale makes the import refuse to run.
		venda(app, "P003", 1);
		app.menu("Importação de Dados").click("OK");
		bo.licencaAceite(app, "ImportarDadosServidor");
		assertEquals("Atenção!\nTem Movimentos efectuados em Clientes Não pode Importar. Envie primeiro os movimentos para o servidor e tente"
				+ " novamente a importação.\nOK\n", app.texts());
	}

	@Test
	public void importacao() throws Exception {
		// Uses its own fixture rather than the shared one, because it creates and imports a
		// company from scratch. para stops it even when an assertion fails.
		BackOfficeFixture bo = new BackOfficeFixture();
		try {
			AppDriver app = new AppDriver().start(CheckPermissions.class);
			bo.criaEmpresa(app).click("OK");
			bo.importa(app);
			app.activity(WMenu.class);
			assertTrue(app.texts(), app.texts().startsWith("Distribuidora Demo, Lda\nVendedor: [01] João Silva Importado em "));
			// The imported company is expected to have 4 customers, and its name comes from
			// ParamGeral.
			assertEquals("4 Distribuidora Demo, Lda", empresa(app, "Select count(*) || ' ' || (Select NomeEmpresa from ParamGeral) from Clientes"));
			assertEquals("P001 120.0", empresa(app, "Select Codigo || ' ' || QuantExiste from ProdutosExistencias Where Codigo='P001'"));
		} finally {
			bo.para();
		}
	}

	@Test
	public void eventosImportados() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		app.click("Eventos");
		app.activity(frmEventos.class);
		assertTrue(app.texts(), app.texts().contains("01-07-2024  10:00\nVisita\nApresentar a nova tabela de preços\n03-07-2024  15:00\nCobrança\n"));
	}

	@Test
	public void eventosExportados() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		app.click("Eventos").click("Novo Evento");
		app.type(R.id.txtAssunto, "Entrega de amostras").type(R.id.txtDescricao, "Levar amostras da nova bolacha");
		// The two date pickers are confirmed one after the other before saving. back returns to
		// the menu so the send can be started.
		app.click("Não Definida").click("OK").click("Não Definida").click("OK").click("Gravar").back();
		envia(bo, app, true);
		assertTrue(app.texts(), app.texts().startsWith("Envio dos Dados\nEnvio dos dados concluído.") && app.texts().contains("Eventos exportados com sucesso!"));
		assertEquals("VEND1 " + Funcoes.string_getCurrentDateAMD() + " Levar amostras da nova bolacha",
				loja(bo, "Select UtilizadorCriacao || ' ' || DataEvento || ' ' || Descricao from TabEventos Where Assunto=?", "Entrega de amostras"));
		DB_Eventos ev = new DB_Eventos(app.activity(), MainMod.DB_EventosName).open();
		// After a successful send, the device's events database has no events left.
		assertEquals("sent events leave the device", "0", valor(ev.Database(), "Select count(*) from TabEventos"));
		ev.close();
	}

	@Test
	public void enviarDados() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		String num = venda(app, "P002", 6);
		// A new sale starts with RegistoServer 0.
		assertEquals("0", empresa(app, "Select RegistoServer from MovCliente Where Tipo='FT' and Numero=?", num));
		envia(bo, app, true);
		assertTrue(app.texts(), app.texts().startsWith("Envio dos Dados\nEnvio dos dados concluído."));
		// After the send, both the header and the product line are marked 1.
		assertEquals("1 1", empresa(app, "Select c.RegistoServer || ' ' || p.RegistoServer from MovCliente c Join MovProduto p on p.Tipo=c.Tipo and p.Numero=c.Numero"
				+ " Where c.Tipo='FT' and c.Numero=?", num));
		// The back-office copy is joined on BD and Ano as well as type and number.
		assertEquals("0000000001 6.0 P002", loja(bo, "Select c.Codigo || ' ' || p.QuantNormal || ' ' || p.Codigo from MovCliente c Join MovProduto p"
				+ " on p.BD=c.BD and p.Tipo=c.Tipo and p.Numero=c.Numero and p.Ano=c.Ano Where c.Tipo='FT' and c.Numero=? and c.RegistoServer=1", num));
	}

	@Test
	public void reforcoStock() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		venda(app, "P001", 5);
		String stock = "Select QuantIni || ' ' || QuantExiste from ProdutosExistencias Where Codigo='P001'";
		// Selling 5 of P001 lowers only QuantExiste, from 120 to 115.
		assertEquals("120.0 115.0", empresa(app, stock));
		app.menu("Efetuar Reforço de Stock");
		assertTrue(app.texts(), app.texts().contains(LICENCA));
		app.click("OK");
		bo.licencaAceite(app, "ImportarDadosServidorReforco");
		assertEquals("Reforço de Stock\nConfirma a importação dos reforço de Stock?\nCancelar\nImportar\n", app.texts());
		app.click("Importar");
		String guia = loja(bo, "Select LastGuiaAno || '/' || LastGuiaNum from ConfiguraExportVendedores");
		assertTrue(app.texts(), app.texts().contains("\nGuia de Transporte : GT " + guia + "\n"));
		// The refill of 5 raises both counts by 5: QuantIni goes from 120 to 125 and QuantExiste
		// from 115 to 120.
		assertEquals("125.0 120.0", empresa(app, stock));
		// The transport document is matched by "year/number", the same format as the guia read
		// from the store.
		assertEquals("P001 5.0", empresa(app, "Select Codigo || ' ' || QuantNormal from MovProduto Where Tipo='GT' and Ano || '/' || Numero=?", guia));
		assertEquals("P001 5.0", loja(bo, "Select Codigo || ' ' || QuantNormal from MovProduto Where Tipo='GT' and Ano || '/' || Numero=?", guia));
	}

	@Test
	public void enviarNotasServico() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		app.click("Serviços").clickRow("000501").clickId(R.id.frmObras_butSelObra);
		app.click("Lançar ações/tempos").click("Ações - Clique para selecionar").clickRow("Deslocação");
		app.click("Não Definida").click("OK");
		// Kilometres 1200 to 1235 make a travel total of 1235 − 1200 = 35.
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalKMIni, "1200");
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalKMfim, "1235");
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalTotalHoras, "1.5");
		app.click("Gravar").click("Encerrar nota").waitText("Encerramento de Nota de Serviço");
		app.click("Ações - Clique para selecionar").clickRow("Intervenção");
		app.enterValue(R.id.frmobras_mov_encerra_evalTotalHoras, "1.5");
		// The signature pad needs a swipe before the note can be closed.
		app.click("Continuar").swipe(R.id.signature_pad).click("Continuar").waitText("Notas de Serviço");
		app.activity(frmObras.class);
		app.clickId(R.id.frmObras_butHistNotas);
		assertTrue(app.texts(), app.texts().contains("\n01000041\nCafé Central\n0000000001\n000501\nManutenção anual\nNão\n"));
		app.clickId(R.id.frmObras_movnotas_butEnviarServer);
		assertTrue(app.texts(), app.texts().contains(LICENCA));
		app.click("OK");
		bo.licencaAceite(app, "onCreate");
		assertEquals("Envio\nConfirma o envio das notas de serviço para o servidor?\nCancelar\nOk\n", app.texts());
		app.click("Ok");
		assertEquals("Atenção!\nNotas de Serviço enviadas com sucesso!\nOK\n", app.texts());
		assertEquals("000501", loja(bo, "Select NumObra from MovNotas Where NumNota='01000041' and Enviado=1"));
		// nullif turns a zero kilometre total into null, so ifnull falls back to the hours. The
		// travel action shows 35.0 and the intervention, which has no kilometres, shows 1.5.
		assertEquals("DES 35.0, INT 1.5", loja(bo, "Select group_concat(Acao || ' ' || ifnull(nullif(KMTotal, 0), HorasTotal), ', ') from "
				+ "(Select * from MovAcoes Where NumNota='01000041' Order by Acao)"));
	}

	@Test
	public void historicoMaquina() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		app.click("Serviços");
		app.clickId(R.id.frmObras_butHistMaquina).clickRow("000101").waitText("000501");
		assertTrue(app.texts(), app.texts().contains("000101 - Máquina de café 2 grupos\nNúmero de série\nMT-2201\n"));
		app.clickRow("000501");
		assertEquals("000501 - Manutenção anual\nDescrição\nQuant.\nCód. Produto\nDt. Mov.\nCafé moído 250 g\n2,00\nP003\n02-05-2024\n", app.texts());
	}

	@Test
	public void exportarBaseDadosLocal() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		DB_Config cfg = new DB_Config(app.activity(), MainMod.DB_ConfigName);
		cfg.open();
		String ficheiro = valor(cfg.Database(), "Select FileName from Configura Where Activo=1");
		cfg.close();
		app.menu("Manutenção de Empresas").longClick("Empresa: Distribuidora Demo, Lda").click("Exportar Base de Dados Local");
		assertEquals("Exportar Base de Dados\nConfirma a exportação da empresa selecionada?\nNão\nSim\n", app.texts());
		app.click("Sim");
		// The exported file is looked for under the store's ".files" folder, with its name
		// sanitised: every character other than letters, digits, '_' and '-' becomes '_'.
		File f = new File(bo.loja.getPath() + ".files", ficheiro.replaceAll("[^A-Za-z0-9_-]", "_"));
		assertTrue(f.getPath(), f.isFile());
		// The exported file is opened directly with the SQLite JDBC driver, which shows it is a
		// plain SQLite database.
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new Properties()); ResultSet r = c.createStatement()
				.executeQuery("Select NomeEmpresa || ' ' || (Select count(*) from Clientes) from ParamGeral")) {
			assertEquals("Distribuidora Demo, Lda 4", r.getString(1));
		}
	}

	@Test
	public void verificarAtualizacao() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		app.click("Atualizar");
		assertTrue(app.texts(), app.texts().contains("\nA aplicação está atualizada (versão 1.0).\n"));
		File ficheiro = new File(bo.loja.getPath() + ".files", "pt_elsif_awvendedor_1_1_apk");
		// Content that is compared byte for byte once the file has been served through the content
		// resolver.
		byte[] apk = "PK\3\4 versão 1.1".getBytes(StandardCharsets.UTF_8);
		try {
			// Offering version 1.1 with no file first tests the "no installation file" message.
			// The file is then written, and the next check installs.
			loja(bo, "Insert into Actualiza (BD, Versao) values ('EuroGestDemo', '1.1')");
			app.click("Atualizar");
			assertTrue(app.texts(), app.texts().contains("\nNão foi possível transferir a versão 1.1: A versão 1.1 não tem ficheiro de instalação no servidor.\n"));
			Files.write(ficheiro.toPath(), apk);
			app.click("Atualizar");
			assertTrue(app.texts(), app.texts().contains("\nA instalar a versão 1.1 (a versão instalada é a 1.0).\n"));
			// The last intent the app sent out is the install request, with read permission
			// granted on its URI.
			Intent i = app.externos.get(app.externos.size() - 1);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("application/vnd.android.package-archive", i.getType());
			assertTrue(i.toString(), (i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			try (InputStream in = app.activity().getContentResolver().openInputStream(i.getData())) {
				assertArrayEquals(apk, in.readAllBytes());
			}
		} finally {
			// Removes the new version and its file, so the shared back office stays at version 1.0
			// for other tests.
			loja(bo, "Delete from Actualiza Where Versao='1.1'");
			ficheiro.delete();
		}
	}

	/**
	 * Receipts sent settle the documents they paid in the back office, once: the next import brings them back with what is still
	 * open, a document paid in full with nothing open.
	 */
	@Test
	public void recibosEnviadosAbatemNoServidor() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		// total() returns 0.0 rather than null when no row matches, and printf formats the sum as
		// a balance.
		String saldo = "Select printf('%.2f', total(SaldoDoc)) from MovCliente Where Tipo='FT' and Ano='2024' and Numero=?";
		try {
			// A receipt of 30 for another customer lowers invoice 8 from 146 to 116.
			Documentos.recibo(app, "Restaurante Lisboa", "30");
			app.back();
			assertEquals("116.00", empresa(app, saldo, "8"));
			envia(bo, app, true);
			assertTrue(app.texts(), app.texts().startsWith("Envio dos Dados\nEnvio dos dados concluído."));
			bo.importa(app.click("OK"));
			// After the send and a new import, the balance is still 116, so the back office
			// applied the receipt once and the device did not subtract it again.
			assertEquals("116.00", empresa(app, saldo, "8"));
			Documentos.recibo(app, "Café Central", "123");
			app.activity(frmRecibos.class);
			app.back();
			envia(bo, app, true);
			bo.importa(app.click("OK"));
			// The 123 receipt pays invoice 7 in full, and that invoice comes back with a balance
			// of 0.00.
			assertEquals("116.00 0.00", empresa(app, saldo, "8") + " " + empresa(app, saldo, "7"));
		} finally {
			// Restores the original balances of 146 and 123 in the store, whether or not the test
			// passed.
			loja(bo, "Update MovCliente Set SaldoDoc=? Where Tipo='FT' and Ano='2024' and Numero='8'", 146);
			loja(bo, "Update MovCliente Set SaldoDoc=? Where Tipo='FT' and Ano='2024' and Numero='7'", 123);
		}
	}

	@Test
	public void enviarSemMovimentos() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		// With no movements the send stops at this message, so the confirmation is never reached.
		envia(bo, app, false);
		assertEquals("Atenção!\nNão tem nenhum movimento para enviar !\nOK\n", app.texts());
	}

	/** Send the data from the menu: refused at the licence check, then from what its success starts (the confirmation). */
	static void envia(BackOfficeFixture bo, AppDriver app, boolean temMovimentos) throws Exception {
		app.menu("Enviar os Dados para o Servidor");
		assertTrue(app.texts(), app.texts().contains(LICENCA));
		app.click("OK");
		// temMovimentos tells licencaAceite whether there are movements to send.
		bo.licencaAceite(app, "onOptionsItemSelected", temMovimentos);
		assertTrue(app.texts(), app.texts().startsWith("Envio de Dados\nConfirma o envio dos dados para o servidor?\n"));
		app.click("Enviar");
	}

	/** A credit invoice (FT) of a product to customer 0000000001, closed by the app's Doc as the invoicing screens do. */
	static String venda(AppDriver app, String produto, double quant) throws Exception {
		Context ctx = app.activity();
		// Calls the fixture's chavesAssinatura before the document is built.
		BackOfficeFixture.chavesAssinatura(ctx);
		String hoje = Funcoes.string_getCurrentDateAMD();
		CTabTipoMov tipo = new CTabTipoMov();
		tipo.LoadDB(ctx, MainMod.config_ExportVendedores.VendaCredito);
		CTabClientes cli = new CTabClientes(ctx, "0000000001");
		Doc doc = new Doc(tipo, hoje, cli);
		CTabProdutos p = new CTabProdutos();
		p.LoadDB(ctx, produto);
		DocLinha l = new DocLinha();
		l.setProduto(p);
		// The line takes the quantity and the product's values first; ActValoresLinha then works
		// out the line's values.
		l.setQuantNormal(quant, false);
		l.LoadValoresProduto(ctx, cli, hoje, hoje);
		l.setVendedor(MainMod.config_ExportVendedores.Vendedor);
		l.setSelecFecha(1);
		l.ActValoresLinha();
		// AddLinhaToDoc returns a positive value on success. On failure, doc.LastErrorMsg becomes
		// the assertion message.
		assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc(ctx, "F", l) > 0);
		String[] r = new String[2];
		// Only the final callback (fim true) is kept. It carries the document number and the
		// message.
		doc.setOnDocCloseListener((fim, ok, num, msg) -> {
			if (fim) {
				r[0] = num;
				r[1] = msg;
			}
		});
		doc.FechaDoc(ctx, false, 0);
		// Lets the closing finish, so that the callback has run before r is read.
		app.settle();
		// An empty message means the document closed without error.
		assertEquals("", r[1]);
		return r[0];
	}

	/** The first value of a query on the company database. */
	static String empresa(AppDriver app, String sql, String... pars) {
		// Opens the company database for this single query and closes it in finally.
		DB_Empresa db = new DB_Empresa(app.activity(), MainMod.DB_EmpresaName);
		db.open();
		try {
			return valor(db.Database(), sql, pars);
		} finally {
			db.close();
		}
	}

	static String valor(net.sqlcipher.database.SQLiteDatabase db, String sql, String... pars) {
		try (Cursor c = db.rawQuery(sql, pars)) {
			// Returns null when the query gives no rows.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The first value of a query (or the rows changed) on the stand-in's store. */
	static String loja(BackOfficeFixture bo, String sql, Object... pars) throws Exception {
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + bo.loja, new Properties())) {
			java.sql.PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < pars.length; i++) ps.setObject(i + 1, pars[i]);
			// When the statement produces no result set, the update count is returned as text; for
			// example, "1" for one changed row.
			if (!ps.execute()) return String.valueOf(ps.getUpdateCount());
			ResultSet r = ps.getResultSet();
			// Returns the first column of the first row, or null when there are no rows.
			return r.next() ? r.getString(1) : null;
		}
	}
}
