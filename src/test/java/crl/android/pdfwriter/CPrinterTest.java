package crl.android.pdfwriter;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CPrinterTest {
	@Test
	public void writesAPdfHoldingTheText() throws Exception {
		CPrinter p = new CPrinter(RuntimeEnvironment.getApplication());
		p.PFont("Helvetica", 12, true, false);
		p.L("Fatura FT 2026/15", 20, 10);
		p.R("Total 1.234,56 E", 30, 190);
		p.pLine(35, 10, 35, 190, 0.5f);
		assertTrue(p.EndDoc("teste.pdf"));
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Shadows.shadowOf(cr).getInsertStatements().get(0).getUri();
		String pdf;
		try (InputStream in = cr.openInputStream(uri)) {
			pdf = new String(in.readAllBytes(), "ISO-8859-1");
		}
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("(Fatura FT 2026/15)"));
		assertTrue(pdf.contains("(Total 1.234,56 E)"));
		assertTrue(pdf.trim().endsWith("%%EOF"));
	}
}
