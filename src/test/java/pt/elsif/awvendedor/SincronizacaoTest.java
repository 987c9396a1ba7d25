package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data sync jobs with the back office stand-in (stubs/backoffice) running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SincronizacaoTest {
	@Test
	public void importacaoParaNaVerificacaoDaLicenca() throws Exception {
		BackOfficeFixture bo = new BackOfficeFixture();
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		bo.criaEmpresa(app).click("OK");
		System.out.println(app.activity().getClass() + "\n" + app.texts());
		app.menu("Importação de Dados");
		System.out.println(app.activity().getClass() + "\n" + app.texts());
		bo.para();
	}

	@Test
	public void importacao() throws Exception {
		BackOfficeFixture bo = new BackOfficeFixture();
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		bo.criaEmpresa(app).click("OK");
		bo.importa(app);
		System.out.println(app.activity().getClass() + "\n" + app.texts());
		bo.para();
	}

	@Test
	public void explora() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.menuComDados();
		System.out.println("venda " + venda(app, "P001", 5));
		app.menu("Enviar os Dados para o Servidor");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		app.click("OK");
		bo.licencaAceite(app, "onOptionsItemSelected", true);
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		app.click("Enviar");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
	}

	/** A credit invoice (FT) of a product to customer 0000000001, closed by the app's Doc as the invoicing screens do. */
	private String venda(AppDriver app, String produto, double quant) throws Exception {
		Context ctx = app.activity();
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
		l.setQuantNormal(quant, false);
		l.LoadValoresProduto(ctx, cli, hoje, hoje);
		l.setVendedor(MainMod.config_ExportVendedores.Vendedor);
		l.setSelecFecha(1);
		l.ActValoresLinha();
		assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc(ctx, "F", l) > 0);
		String[] r = new String[2];
		doc.setOnDocCloseListener((fim, ok, num, msg) -> {
			if (fim) {
				r[0] = num;
				r[1] = msg;
			}
		});
		doc.FechaDoc(ctx, false, 0);
		app.settle();
		assertEquals("", r[1]);
		return r[0];
	}
}
