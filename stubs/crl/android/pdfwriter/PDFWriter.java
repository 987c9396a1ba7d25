// Stand-in for crl.android.pdfwriter.PDFWriter (Android PDF writer library): builds a PDF 1.4
// document in memory with standard Type1 fonts, text, lines and Flate-compressed RGB images.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.Deflater;

public class PDFWriter
{
	private final int mWidth;
	private final int mHeight;
	private final ArrayList<StringBuilder> mPages = new ArrayList<StringBuilder>();
	private StringBuilder mPage;
	/** Font dictionary -> resource name. */
	private final LinkedHashMap<String, String> mFonts = new LinkedHashMap<String, String>();
	/** Image XObjects, dictionary and stream. */
	private final ArrayList<String> mImages = new ArrayList<String>();
	private String mFont = null;

	public PDFWriter(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		newPage();
	}

	public int getPageCount()
	{
		return mPages.size();
	}

	public void setCurrentPage(int index)
	{
		mPage = mPages.get(index);
	}

	public void newPage()
	{
		mPage = new StringBuilder();
		mPages.add(mPage);
	}

	/** An empty baseFont keeps the current font. Symbol and ZapfDingbats keep their own encoding. */
	public void setFont(String subtype, String baseFont, String encoding)
	{
		if (baseFont == null || baseFont.length() == 0) return;
		boolean symbolic = baseFont.equals("Symbol") || baseFont.equals("ZapfDingbats");
		String dict = "<< /Type /Font /Subtype /" + subtype + " /BaseFont /" + baseFont
				+ (symbolic ? "" : " /Encoding /" + encoding) + " >>";
		mFont = mFonts.get(dict);
		if (mFont == null) {
			mFont = "F" + (mFonts.size() + 1);
			mFonts.put(dict, mFont);
		}
	}

	public void addText(int x, int y, int size, String text)
	{
		if (mFont == null) setFont("Type1", "Helvetica", "WinAnsiEncoding");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '\\') s.append('\\');
			s.append(c > 255 ? '?' : c);
		}
		mPage.append("BT /").append(mFont).append(' ').append(size).append(" Tf ").append(x).append(' ')
				.append(y).append(" Td (").append(s).append(") Tj ET\n");
	}

	public void addLine(int x1, int y1, int x2, int y2, float width)
	{
		mPage.append(width == (int) width ? String.valueOf((int) width) : String.format(Locale.US, "%.3f", width))
				.append(" w ").append(x1).append(' ').append(y1).append(" m ").append(x2).append(' ')
				.append(y2).append(" l S\n");
	}

	/** Bottom-left corner at x,y; one pixel per point. */
	public void addImage(int x, int y, Bitmap bitmap)
	{
		drawImage(x, y, bitmap.getWidth(), bitmap.getHeight(), bitmap);
	}

	/** Scaled to fit the w x h box whose bottom-left corner is x,y, against its top-left corner. */
	public void addImageKeepRatio(int x, int y, int w, int h, Bitmap bitmap)
	{
		float r = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
		int dw = Math.round(bitmap.getWidth() * r);
		int dh = Math.round(bitmap.getHeight() * r);
		drawImage(x, y + h - dh, dw, dh, bitmap);
	}

	private void drawImage(int x, int y, int w, int h, Bitmap bitmap)
	{
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int[] px = new int[bw * bh];
		bitmap.getPixels(px, 0, bw, 0, 0, bw, bh);
		// Transparent pixels are blended with white paper.
		byte[] rgb = new byte[px.length * 3];
		for (int i = 0; i < px.length; i++) {
			int a = px[i] >>> 24;
			for (int k = 0; k < 3; k++) {
				int c = (px[i] >> (16 - 8 * k)) & 0xff;
				rgb[i * 3 + k] = (byte) ((c * a + 255 * (255 - a)) / 255);
			}
		}
		Deflater d = new Deflater();
		d.setInput(rgb);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) out.write(buf, 0, d.deflate(buf));
		d.end();
		String data = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		mImages.add("<< /Type /XObject /Subtype /Image /Width " + bw + " /Height " + bh
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + data.length()
				+ " >>\nstream\n" + data + "\nendstream");
		mPage.append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(x).append(' ').append(y)
				.append(" cm /Im").append(mImages.size()).append(" Do Q\n");
	}

	private static void addObject(StringBuilder pdf, ArrayList<Integer> offsets, String body)
	{
		offsets.add(pdf.length());
		pdf.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
	}

	/** The whole document, one char per byte (ISO-8859-1). */
	public String asString()
	{
		// Objects: 1 catalog, 2 page tree, 3 resources, the fonts, the images, then each page and its content.
		int firstPage = 4 + mFonts.size() + mImages.size();
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < mPages.size(); i++) kids.append(firstPage + 2 * i).append(" 0 R ");
		StringBuilder res = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC] /Font <<");
		int n = 4;
		for (String name : mFonts.values()) res.append(" /").append(name).append(' ').append(n++).append(" 0 R");
		res.append(" >> /XObject <<");
		for (int i = 1; i <= mImages.size(); i++) res.append(" /Im").append(i).append(' ').append(n++).append(" 0 R");
		res.append(" >> >>");
		addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
		addObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>");
		addObject(pdf, offsets, res.toString());
		for (String font : mFonts.keySet()) addObject(pdf, offsets, font);
		for (String image : mImages) addObject(pdf, offsets, image);
		for (int i = 0; i < mPages.size(); i++) {
			String content = mPages.get(i).toString();
			addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mWidth + " " + mHeight
					+ "] /Resources 3 0 R /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
			addObject(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString();
	}
}
