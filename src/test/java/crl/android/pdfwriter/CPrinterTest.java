/*
 * Robolectric tests that drive CPrinter, end the document, and read back the bytes EndDoc stored
 * through the content resolver. They check the PDF header, the %%EOF trailer and the written text
 * strings. The second test also checks that a word too long for its width still ends up in the
 * file, every letter in order.
 */
package crl.android.pdfwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CPrinterTest {
	/** Ends the document and reads back the PDF that EndDoc wrote through MediaStore. */
	private static String escrito(CPrinter p, String ficheiro) throws Exception {
		assertTrue(p.EndDoc(ficheiro));
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Takes the first recorded insert, so each test must end only one document.
		Uri uri = Shadows.shadowOf(cr).getInsertStatements().get(0).getUri();
		try (InputStream in = cr.openInputStream(uri)) {
			// ISO-8859-1 maps each byte to one char, so the PDF's bytes survive for the text
			// checks.
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	@Test
	public void writesAPdfHoldingTheText() throws Exception {
		CPrinter p = new CPrinter(RuntimeEnvironment.getApplication());
		p.PFont("Helvetica", 12, true, false);
		p.L("Fatura FT 2026/15", 20, 10);
		p.R("Total 1.234,56 E", 30, 190);
		p.pLine(35, 10, 35, 190, 0.5f);
		String pdf = escrito(p, "teste.pdf");
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("(Fatura FT 2026/15)"));
		assertTrue(pdf.contains("(Total 1.234,56 E)"));
		assertTrue(pdf.trim().endsWith("%%EOF"));
	}

	@Test
	public void longWordCutByCharactersKeepsEveryLetter() throws Exception {
		// 26 × 3 + 3 = 81 capitals.
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".repeat(3) + "ABC";
		CPrinter p = new CPrinter(RuntimeEnvironment.getApplication());
		p.PFont("Helvetica", 10, false, false);
		String rest = word;
		// Stops once M_Return returns no remainder; the cap of 40 calls ends the loop if the text
		// never runs out.
		for (int i = 0; !rest.isEmpty() && i < 40; i++) {
			rest = p.M_Return(rest, 20 + 5 * i, 10, 25, CPrinter.alignLeft, false);
		}
		String pdf = escrito(p, "palavra.pdf");
		StringBuilder joined = new StringBuilder();
		// Joins each parenthesised run of capitals in file order, which should rebuild the word.
		Matcher m = Pattern.compile("\\(([A-Z]+)\\)").matcher(pdf);
		while (m.find()) joined.append(m.group(1));
		assertEquals(word, joined.toString());
	}
}
