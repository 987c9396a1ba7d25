package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		app.menu("Manutenção de Empresas");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		app.longClick("Empresa: Distribuidora Demo, Lda");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		app.click("Exportar Base de Dados Local");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		app.click("Sim");
		System.out.println("== " + app.activity().getClass() + "\n" + app.texts());
		System.out.println(java.util.Arrays.toString(new java.io.File(bo.loja.getPath() + ".files").list()));
	}
}
