/*
 * Walks the Serviços screens against the shared fixture: searching, creating and deleting local
 * works, then recording trips, material, machines and photos on work 000501. It also closes,
 * prints, resends and uploads its service note, and reads the machine's history from the server.
 * Each test drives the UI and then checks the result through valor (works database), stock
 * (warehouse V1 quantities), impresso (the Bluetooth printout) or intents the app hands to other
 * apps. fechaNota closes note 01000041 for the tests that start from a closed note.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Works (Serviços): the list, local works, labour, materials, machines, photos and service notes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObrasTest {
	/**
	 * Every test starts from the main menu with the fixture's data loaded, so works 000501 and
	 * 000502 are present.
	 */
	private AppDriver obras() throws Exception {
		return BackOfficeFixture.partilhado().menuComDados().click("Serviços");
	}

	/** The first column of the first row of a query on the works database ("" when none). */
	private static String valor(String sql, String... pars) {
		DB_Obras db = new DB_Obras(RuntimeEnvironment.getApplication(), MainMod.DB_ObrasName);
		db.open();
		try (Cursor c = db.Database().rawQuery(sql, pars)) {
			// An empty result and a null first column both give "", so callers can compare counts
			// and concatenations as strings.
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			db.close();
		}
	}

	private static String stock(String produto) {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		// %g drops a zero fraction, so 117.0 reads "117". With several locations the quantities
		// are joined by "|", as in "117|50".
		try (Cursor c = db.Database().rawQuery("select group_concat(printf('%g', QuantExiste), '|') from ProdutosExistencias where Armazem='V1' and Codigo=?", new String[] {produto})) {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			db.close();
		}
	}

	/** Records a quantity of a product on the open work (frmObrasMov). */
	private static AppDriver lancaProduto(AppDriver app, String produto, String quantidade) {
		app.clickId(R.id.frmobras_mov_butLancaProdutos).type(R.id.frmobrasmov_ins_txtProduto, produto).clickId(R.id.frmobrasmov_ins_butVerProduto);
		// The trailing back returns to the work's screen, so the next step can press another of
		// its buttons.
		return app.enterValue(R.id.frmobrasmov_ins_evalQuantidade, quantidade).clickId(R.id.frmobrasmov_ins_butGravar).back();
	}

	/** What the receipt printer printed (the stand-in's file). */
	private static String impresso(AppDriver app) throws Exception {
		File f = new File(app.activity().getFilesDir(), "printer-output.txt");
		// A missing file gives "", so a check for printed text fails as an assertion instead of an
		// I/O error.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/** The camera or gallery app: the picture is at the uri, and the result goes back to the app. */
	private static void fotografa(AppDriver app, Uri uri) {
		// A real 40x30 PNG is served at the uri, so the app decodes an actual image and stores
		// non-empty Foto bytes.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		shadowOf(app.activity().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(o.toByteArray()));
		// The result answers the last activity the app started, delivering the uri as its data.
		app.responde(Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** From frmObras, closes a note of work 000501 with a trip and the customer's signature (note 01000041). */
	private static AppDriver fechaNota(AppDriver app) throws Exception {
		// The trip from 9:00 to 10:00 with 20 km and the intervention of 1.2 hours give the note
		// its lines; the signature swipe is needed before the last Continuar is accepted.
		app.click("Manutenção anual").clickId(R.id.frmObras_butSelObra).clickId(R.id.frmobras_mov_butLancaTempos).click("Ações - Clique para selecionar").click("Deslocação");
		app.clickId(R.id.frmobras_mov_acoes_ins_ehorIni).escolhe(9, 0, 0).click("OK").clickId(R.id.frmobras_mov_acoes_ins_ehorFim).escolhe(10, 0, 0).click("OK");
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalTotalKM, "20").clickId(R.id.frmobras_mov_acoes_ins_butGravar).clickId(R.id.frmobras_mov_butFecharNota);
		app.click("Ações - Clique para selecionar").click("Intervenção").enterValue(R.id.frmobras_mov_encerra_evalTotalHoras, "1.2");
		return app.clickId(R.id.frmobras_mov_encerra_butContinuar).swipe(R.id.signature_pad).clickId(R.id.butAssinatura_Continuar);
	}

	private AppDriver abre(String obra) throws Exception {
		return obras().click(obra).clickId(R.id.frmObras_butSelObra);
	}

	@Test
	public void filtraAsObrasPeloNumero() throws Exception {
		AppDriver app = obras();
		assertTrue(app.texts(), app.texts().contains("Manutenção anual"));
		// Searching by "502" keeps the matching work and hides 000501.
		app.type(R.id.frmObras_txtNumObra, "502").clickId(R.id.frmObras_butPesquisar);
		assertTrue(app.texts().contains("Reparação do compressor"));
		assertFalse(app.texts().contains("Manutenção anual"));
	}

	@Test
	public void criaAlteraEEliminaUmaObraLocal() throws Exception {
		// Saving with no description first triggers the validation message.
		AppDriver app = obras().clickId(R.id.frmObras_butCriaObra).clickId(R.id.frmobras_criar_butGravar);
		assertTrue(app.texts().contains("Tem que introduzir a descrição da obra !"));
		app.click("OK").type(R.id.frmobras_criar_txtDescricao, "Limpeza do moinho");
		app.click("Clientes - Clique para selecionar").click("C").click("CA").click("Café Central");
		app.click("Vendedores - Clique para selecionar").click("João Silva").clickId(R.id.frmobras_criar_butGravar);
		// RegistoLocal = 1 marks works created on the device, the only ones the delete below
		// accepts.
		assertEquals("0000000001", valor("select Cliente from ObrasServicos where Descricao='Limpeza do moinho' and RegistoLocal=1"));
		app.click("Limpeza do moinho").clickId(R.id.frmObras_butAlteraObra);
		app.type(R.id.frmobras_criar_txtDescricao, "Limpeza do moinho e grupo").clickId(R.id.frmobras_criar_butGravar);
		assertTrue(app.texts().contains("Limpeza do moinho e grupo"));
		app.clickId(R.id.frmObras_butEliminaObra).click("Sim");
		assertEquals("0", valor("select count(*) from ObrasServicos where Descricao like 'Limpeza%'"));
		// Works loaded from the fixture are not local, so deleting them is refused.
		app.click("Manutenção anual").clickId(R.id.frmObras_butEliminaObra);
		assertTrue(app.texts().contains("Não é possível eliminar obras que não tenham sido abertas localmente."));
	}

	@Test
	public void lancaUmaDeslocacaoComHorasKmELocalizacao() throws Exception {
		AppDriver app = abre("Manutenção anual").clickId(R.id.frmobras_mov_butLancaTempos);
		app.click("Ações - Clique para selecionar").click("Deslocação");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(41.15);
		l.setLongitude(-8.61);
		l.setTime(System.currentTimeMillis());
		// The simulated GPS fix is in place before saving, so the saved action carries its
		// coordinates.
		shadowOf((LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		app.clickId(R.id.frmobras_mov_acoes_ins_ehorIni).escolhe(9, 0, 0).click("OK");
		// An end of 8:00 before the 9:00 start must be rejected with the message checked below.
		app.clickId(R.id.frmobras_mov_acoes_ins_ehorFim).escolhe(8, 0, 0).click("OK").clickId(R.id.frmobras_mov_acoes_ins_butGravar);
		assertTrue(app.texts().contains("A hora inicial tem que ser anterior à hora final!"));
		app.click("OK").clickId(R.id.frmobras_mov_acoes_ins_ehorFim).escolhe(10, 30, 0).click("OK");
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalKMIni, "1200").enterValue(R.id.frmobras_mov_acoes_ins_evalKMfim, "1235");
		app.clickId(R.id.frmobras_mov_acoes_ins_butGravar);
		// 9:00 to 10:30 gives 1.5 hours, 1235 − 1200 gives 35.0 km, and the fix's latitude and
		// longitude are stored with the action.
		assertEquals("DES|1.5|35.0|1|41.15|-8.61", valor("select Acao||'|'||HorasTotal||'|'||KMTotal||'|'||Completo||'|'||Latitude||'|'||Longitude from MovAcoes where id='000501'"));
	}

	@Test
	public void lancaEAlteraOMaterialGasto() throws Exception {
		AppDriver app = abre("Manutenção anual").clickId(R.id.frmobras_mov_butLancaProdutos).clickId(R.id.frmobrasmov_ins_butGravar);
		assertTrue(app.texts().contains("Tem que preencher o produto !"));
		lancaProduto(app.click("OK").back(), "P001", "3");
		// Stock in V1 starts at 120, so using 3 leaves 117, and editing the line down to 2 returns
		// one unit, leaving 118.
		assertEquals("117", stock("P001"));
		app.clickId(R.id.frmobras_mov_butConsultaProdutosLancados).longClick("P001").click("Continuar");
		app.enterValue(R.id.frmobrasmov_ins_evalQuantidade, "2").clickId(R.id.frmobrasmov_ins_butGravar);
		assertTrue(app.texts().contains("2,00"));
		assertEquals("2", valor("select Quantidade from MovObras where id='000501' and Produto='P001'"));
		assertEquals("118", stock("P001"));
	}

	@Test
	public void mudaOMaterialGastoDeLocalizacao() throws Exception {
		AppDriver app = abre("Manutenção anual");
		DB_Empresa db = new DB_Empresa(app.activity(), MainMod.DB_EmpresaName);
		db.open();
		// Puts 50 of P001 in location B. With VerLocalizaCli set to 1, the lookup lists the
		// product's stock rows and the test picks Geral.
		FuncoesWEuroGest.UpdateProdutosExistencias(db, "P001", "B", "", "", "", "", "", "", "", "", "", 50);
		db.close();
		MainMod.config_UtilConfGeral.VerLocalizaCli = 1;
		app.clickId(R.id.frmobras_mov_butLancaProdutos).type(R.id.frmobrasmov_ins_txtProduto, "P001").clickId(R.id.frmobrasmov_ins_butVerProduto).clickRow("Geral");
		app.enterValue(R.id.frmobrasmov_ins_evalQuantidade, "3").clickId(R.id.frmobrasmov_ins_butGravar).back();
		// The 3 units come out of Geral only: 120 − 3 and B untouched at 50.
		assertEquals("117|50", stock("P001"));
		app.clickId(R.id.frmobras_mov_butConsultaProdutosLancados).longClick("P001").click("Continuar").clickRow("B").clickId(R.id.frmobrasmov_ins_butGravar);
		// Moving the line to B gives the 3 back to Geral and takes them from B.
		assertEquals("120|47", stock("P001"));
	}

	@Test
	public void perguntaPeloProdutoQueNaoEstaNoOrcamento() throws Exception {
		AppDriver app = abre("Manutenção anual");
		DB_Obras db = new DB_Obras(app.activity(), MainMod.DB_ObrasName);
		db.open();
		// Links work 000501 to a budget whose only line is P001 with quantity 0 and CtrlQty 1, so
		// any quantity of it exceeds the budget.
		db.Database().execSQL("update ObrasServicos set NumeroDoc='000007', AnoDoc='2024' where id='000501'");
		db.Database().execSQL("insert into MovOrcamentoProdutos (NumeroDoc, AnoDoc, Produto, Quantidade, CtrlQty) values ('000007', '2024', 'P001', 0, 1)");
		db.close();
		app.clickId(R.id.frmobras_mov_butLancaProdutos).type(R.id.frmobrasmov_ins_txtProduto, "P001").clickId(R.id.frmobrasmov_ins_butVerProduto);
		app.enterValue(R.id.frmobrasmov_ins_evalQuantidade, "3").clickId(R.id.frmobrasmov_ins_butGravar);
		assertTrue(app.texts().contains("ultrapassa a quantidade orçamentada (0,00)!"));
		app.click("Ok");
		assertTrue(app.texts().contains("Este Produto não se encontra no Orçamento!"));
		// Cancelling the second question saves nothing, and the next save answers Continuar and
		// writes one line of 3.
		app.click("Cancelar");
		assertEquals("0", valor("select count(*) from MovObras where id='000501' and Produto='P001'"));
		app.clickId(R.id.frmobrasmov_ins_butGravar).click("Ok").click("Continuar");
		assertEquals("1|3.0", valor("select count(*)||'|'||max(Quantidade) from MovObras where id='000501' and Produto='P001'"));
	}

	@Test
	public void recusaUmProdutoQueOClienteDaObraNaoMovimenta() throws Exception {
		AppDriver app = abre("Manutenção anual");
		DB_Empresa db = new DB_Empresa(app.activity(), MainMod.DB_EmpresaName);
		db.open();
		// A ProdutosCliente row for the work's customer lists only P003, so looking up P001 is
		// refused.
		db.Database().execSQL("insert into ProdutosCliente (Cliente, Produto) values ('0000000001', 'P003')");
		db.close();
		app.clickId(R.id.frmobras_mov_butLancaProdutos).type(R.id.frmobrasmov_ins_txtProduto, "P001").clickId(R.id.frmobrasmov_ins_butVerProduto);
		assertTrue(app.texts().contains("Não pode movimentar este produto para este cliente !"));
	}

	@Test
	public void poeUmaMaquinaNovaNaObra() throws Exception {
		AppDriver app = abre("Manutenção anual").clickId(R.id.frmobras_mov_butDadosMaquina);
		// A machine can only be recorded once the work has an action or a product, so the test
		// adds one unit of P001 first.
		assertTrue(app.texts().contains("Para recolher máquinas tem que ter uma ação e/ou um produto lançado!"));
		lancaProduto(app.click("Ok"), "P001", "1").clickId(R.id.frmobras_mov_butDadosMaquina);
		app.clickId(R.id.frmObras_Maquinas_Criar_butPesquisar_Marca).click("Frio").clickId(R.id.frmObras_Maquinas_Criar_butPesquisar_Modelo).click("AC400");
		app.type(R.id.frmObras_Maquinas_Criar_txtCodigo, "000101").type(R.id.frmObras_Maquinas_Criar_txtDescricao, "Arca nova");
		app.type(R.id.frmObras_Maquinas_Criar_txtNrSerie, "SN-77").clickId(R.id.frmObras_Maquinas_Criar_butGravar);
		// 000101 is already taken by the fixture's machine (its history is read in the last test),
		// so the save is refused until the code changes.
		assertTrue(app.texts().contains("Já existe uma máquina com este código!"));
		app.click("OK").type(R.id.frmObras_Maquinas_Criar_txtCodigo, "MQ9").clickId(R.id.frmObras_Maquinas_Criar_butGravar);
		app.click("Substituir a máquina existente na obra").click("Continuar");
		assertTrue(app.texts().contains("SN-77"));
		// The serial number typed in the form is stored in the Motor column.
		assertEquals("Arca nova|Frio|AC400|SN-77", valor("select Descricao||'|'||Marca||'|'||Modelo||'|'||Motor from TabMaquinas where Codigo='MQ9' and NumObra='000501'"));
		assertTrue(app.back().texts().contains("Arca nova"));
		assertEquals("MQ9", valor("select Maquina from ObrasServicos where id='000501'"));
	}

	@Test
	public void tiraEAnexaFotos() throws Exception {
		AppDriver app = lancaProduto(abre("Manutenção anual"), "P001", "1").clickId(R.id.frmobras_mov_butFotos);
		app.clickId(R.id.frmobras_mov_fot_butCamera);
		// Taking a photo with the observations field empty asks for confirmation first.
		assertTrue(app.texts().contains("Registar fotografia sem observações ?"));
		app.click("OK");
		Intent camera = app.externos.get(app.externos.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the uri the app passed as EXTRA_OUTPUT, so the picture is served
		// there.
		fotografa(app, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		app.type(R.id.frmobras_mov_fot_txtObservacoesFoto, "Placa gasta").clickId(R.id.frmobras_mov_fot_butFiles);
		assertEquals(Intent.ACTION_PICK, app.externos.get(app.externos.size() - 1).getAction());
		fotografa(app, Uri.parse("content://media/external/images/media/77"));
		// "2/2" shows the second of two photos, one from the camera and one from the gallery.
		assertTrue(app.texts().contains("2/2"));
		// Ori tells the two sources apart (1 and 2), and only the gallery photo carries the
		// observation typed before it.
		assertEquals("1|2|Placa gasta", valor("select group_concat(Ori, '|')||'|'||max(Obs) from MovObrasFotos where id='000501' and length(Foto)>0"));
	}

	@Test
	public void imprimeANotaProvisoria() throws Exception {
		AppDriver app = abre("Manutenção anual").clickId(R.id.frmobras_mov_butImprimeNota);
		// With nothing recorded there is nothing to print.
		assertTrue(app.texts().contains("Não tem lançamentos efetuados para imprimir!"));
		lancaProduto(app.click("Ok"), "P001", "4").clickId(R.id.frmobras_mov_butImprimeNota).click("Continuar");
		// The PDF choice hands a chooser on, so the PDF intent is its EXTRA_INTENT.
		Intent pdf = app.externos.get(app.externos.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", pdf.getType());
		// The printer option is used only after Bluetooth is on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.clickId(R.id.frmobras_mov_butImprimeNota).click("Impressora").click("Continuar");
		assertTrue(impresso(app).contains("Água mineral 1,5 L"));
		assertTrue(impresso(app).contains("4,00"));
	}

	@Test
	public void encerraANotaComAAssinaturaDoCliente() throws Exception {
		// Bluetooth is on from the start, so closing the note prints it along with the worksheet.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppDriver app = lancaProduto(abre("Manutenção anual"), "P001", "1");
		BackOfficeFixture.chavesAssinatura(app.activity());
		app.clickId(R.id.frmobras_mov_butLancaTempos).click("Ações - Clique para selecionar").click("Deslocação");
		app.clickId(R.id.frmobras_mov_acoes_ins_ehorIni).escolhe(9, 0, 0).click("OK").clickId(R.id.frmobras_mov_acoes_ins_ehorFim).escolhe(10, 0, 0).click("OK");
		app.enterValue(R.id.frmobras_mov_acoes_ins_evalTotalKM, "20");
		app.clickId(R.id.frmobras_mov_acoes_ins_butGravar).clickId(R.id.frmobras_mov_butFecharNota);
		app.click("Ações - Clique para selecionar").click("Intervenção").enterValue(R.id.frmobras_mov_encerra_evalTotalHoras, "1.2");
		assertTrue(app.texts().contains("1.50"));
		app.clickId(R.id.frmobras_mov_encerra_chkImprimeNota).clickId(R.id.frmobras_mov_encerra_chkImprimeFObra);
		app.clickId(R.id.frmobras_mov_encerra_butContinuar).clickId(R.id.butAssinatura_Continuar);
		// Continuing before anything is drawn must be refused with the blank-signature message.
		assertTrue(app.texts().contains("Assinatura está em branco !"));
		app.click("Ok").clickId(R.id.frmobras_mov_encerra_butContinuar).swipe(R.id.signature_pad).clickId(R.id.butAssinatura_Continuar);
		app.activity(frmObras.class);
		// A drawn signature gives more than 100 characters in Assinatura.
		assertTrue(valor("select Assinatura from MovNotas where NumNota='01000041' and NumObra='000501'").length() > 100);
		// Both the trip and the intervention carry the note number, and it is the only note number
		// in all of MovAcoes.
		assertEquals("01000041|01000041", valor("select group_concat(distinct NumNota)||'|'||(select group_concat(distinct NumNota) from MovAcoes) from MovAcoes where id='000501' and Acao in ('DES','INT')"));
		assertTrue(impresso(app).contains("Nota de Serviço N. 01000041"));
		assertTrue(impresso(app).contains("[IMAGE"));
		// the material line's worksheet, of the seller's type, numbered in its series and signed
		assertEquals("FO 00000001 FO " + Documentos.ANO + "/00000001", valor("select Tipo||' '||Numero||' '||NumDocAT from MovNotas where NumNota='01000041'"));
		String atcud = valor("select ATCUD from MovNotas where NumNota='01000041'");
		// The ATCUD must end in "FO", two digits and "-1", the first number of the worksheet
		// series.
		assertTrue(atcud, atcud.matches("\\w+FO\\d\\d-1"));
		assertTrue(valor("select NotaCertificacao from MovNotas where NumNota='01000041'").contains("-Processado por programa certificado"));
		// The printout shows the product without accents, and it ends with a QR code and the same
		// ATCUD that was stored.
		Impressoras.contem(impresso(app), "Folha de obra", "FO " + Documentos.ANO + "/00000001", "Agua mineral 1,5 L", "[QR:", "ATCUD:" + atcud);
	}

	@Test
	public void reimprimeANotaEmPapelEEmPdf() throws Exception {
		AppDriver app = obras().clickId(R.id.frmObras_butHistNotas);
		// With no notes yet, the history answers with a message, and fechaNota then closes one.
		assertTrue(app.texts().contains("Não existem notas de serviço!"));
		fechaNota(app.click("Ok")).clickId(R.id.frmObras_butHistNotas).click("01000041");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.clickId(R.id.frmObras_movnotas_butImprimirFolhaNota);
		assertTrue(impresso(app).contains("Nota de Serviço N. 01000041"));
		app.clickId(R.id.frmObras_movnotas_butPDFNota);
		Intent pdf = app.externos.get(app.externos.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", pdf.getType());
	}

	@Test
	public void reenviaANotaPorEmail() throws Exception {
		AppDriver app = fechaNota(obras()).clickId(R.id.frmObras_butHistNotas).click("01000041").clickId(R.id.frmObras_movnotas_butReenviarEmail);
		app.clickId(R.id.frmobras_mov_his_reenvia_chkEmailCliente).clickId(R.id.frmobras_mov_his_reenvia_butContinuar);
		assertTrue(app.texts().contains("Não selecionou nenhum email para envio!"));
		app.click("Ok").type(R.id.frmobras_mov_his_reenvia_txtEmailOutro, "tecnico@cafecentral.pt").clickId(R.id.frmobras_mov_his_reenvia_chkEmailOutro);
		app.clickId(R.id.frmobras_mov_his_reenvia_butContinuar);
		Intent mail = app.externos.get(app.externos.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("tecnico@cafecentral.pt", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nota de Serviço 01000041", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM) != null);
	}

	@Test
	public void enviaAsNotasParaOServidor() throws Exception {
		AppDriver app = fechaNota(obras()).clickId(R.id.frmObras_butHistNotas).clickId(R.id.frmObras_movnotas_butEnviarServer);
		assertTrue(app.texts().contains("não está registado no servidor de licenças"));
		// behind the licence check, as a registered device goes on after confirming
		EnviaServicosToSQL1 envio = new EnviaServicosToSQL1(app.click("OK").activity());
		final String[] fim = new String[1];
		// The listener keeps ok followed by the message, so "true" means success with an empty
		// message.
		envio.setOnTerminouListener((ok, msg) -> fim[0] = ok + msg);
		envio.StartEnvio(true);
		// settle lets the background send finish before the listener's result is read.
		app.settle();
		assertEquals("true", fim[0]);
		assertEquals("1", valor("select Enviado from MovNotas where NumNota='01000041'"));
		// The back office's SQLite file is read over JDBC to confirm the note reached it for work
		// 000501, with its signature and its two actions.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + BackOfficeFixture.partilhado().loja.getPath());
				ResultSet r = c.createStatement().executeQuery("select NumObra, length(Assinatura)>100, (select count(*) from MovAcoes a where a.NumNota=n.NumNota) from MovNotas n where NumNota='01000041'")) {
			assertTrue(r.next());
			assertEquals("000501|1|2", r.getString(1) + "|" + r.getInt(2) + "|" + r.getInt(3));
		}
	}

	@Test
	public void consultaOHistoricoDaMaquinaNoServidor() throws Exception {
		AppDriver app = obras().click("Manutenção anual").clickId(R.id.frmObras_butHistMaquina).click("Máquina de café 2 grupos");
		// The history screen fills from the server with the machine's code, description and serial
		// number.
		assertTrue(app.texts().contains("000101 - Máquina de café 2 grupos\nNúmero de série\nMT-2201"));
		app.click("000501");
		// Choosing work 000501 lists the material used on it: description, quantity, code.
		assertTrue(app.texts().contains("Café moído 250 g\n2,00\nP003"));
	}
}
