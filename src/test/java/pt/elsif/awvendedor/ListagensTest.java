package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reports of the main menu's Listagens: each one's preview, and its printout on both printer models. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListagensTest {
	private static void contem(String impresso, String... textos) {
		for (String t : textos) assertTrue("'" + t + "' not in:\n" + impresso, impresso.contains(t));
	}

	@Test
	public void mapaDeExistenciasVistoEImpressoEmPdf() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF, "Listagens");
		app.click("Listagens").click("Mapa de Existências").click("Ver");
		app.activity(frmImpMapaExisteStkPreview.class);
		contem(app.texts(), "Água mineral 1,5 L", "120,00", "Bolacha sortida 500 g", "30,00");
		app.click("Imprimir");
		contem(Impressoras.pdf(app), "Existências em Stock", "P001", "Água mineral 1,5 L", "120,00", "P004", "Bolacha sortida 500 g", "30,00");
	}

	@Test
	public void mapaDeExistenciasImpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Mapa de Existências").click("Imprimir");
		contem(Impressoras.impresso(), "Existencias em Stock", "P001", "Agua mineral 1,5 L", "120,00", "P004", "30,00");
	}
}
