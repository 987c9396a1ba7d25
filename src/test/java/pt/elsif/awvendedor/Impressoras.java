package pt.elsif.awvendedor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/** The printer model chosen in the company's configuration, and what its printouts hold. */
public class Impressoras {
	public static final String PDF = "Documento PDF", BLUETOOTH = "ESC/POS 80mm";

	/**
	 * The app at its main menu after the user chose the printer model in frmConfig and ticked the
	 * given boxes (accesses, print on save); for a Bluetooth printer, Bluetooth is on.
	 */
	public static AppDriver comModelo(String modelo, String... marcas) throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		app.menu("Manutenção de Empresas");
		app.longClick("Empresa: Distribuidora Demo, Lda");
		app.click("Alterar Config. Empresa");
		app.click(BLUETOOTH);
		app.click(modelo);
		for (String m : marcas) if (!((CompoundButton) app.view(m)).isChecked()) app.click(m);
		app.click("Gravar");
		app.back();
		if (!modelo.equals(PDF)) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		talao().delete();
		return app;
	}

	/** The texts of the last PDF handed to the viewer app, read through the ContentResolver, one per line. */
	public static String pdf(AppDriver app) throws Exception {
		assertTrue("no PDF handed on", !app.externos.isEmpty());
		Intent i = app.externos.get(app.externos.size() - 1);
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = i.getData();
		assertNotNull("no PDF handed on: " + i, uri);
		String pdf;
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		assertTrue(pdf.startsWith("%PDF-") && pdf.trim().endsWith("%%EOF"));
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile(" Td \\(((?:\\\\.|[^\\\\)])*)\\) Tj ET").matcher(pdf);
		while (m.find()) sb.append(m.group(1).replaceAll("\\\\(.)", "$1")).append('\n');
		return sb.toString();
	}

	/** Each text stands in the printout. */
	public static void contem(String impresso, String... textos) {
		for (String t : textos) assertTrue("'" + t + "' not in:\n" + impresso, impresso.contains(t));
	}

	/** The file where the Bluetooth printer stand-in prints. */
	public static File talao() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer-output.txt");
	}

	/** What the Bluetooth printer printed. */
	public static String impresso() throws Exception {
		assertTrue("nothing printed", talao().exists());
		return new String(Files.readAllBytes(talao().toPath()), StandardCharsets.UTF_8);
	}
}
