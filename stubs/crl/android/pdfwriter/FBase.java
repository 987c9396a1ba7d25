// Part of the stand-in for the crl.android.pdfwriter font classes: widths (1/1000 em) of the
// characters 32-126 from the standard AFM metrics; a one-value table is a fixed pitch.
package crl.android.pdfwriter;

import java.text.Normalizer;

abstract class FBase implements FontInterface
{
	private final int[][] mWidths = new int[4][];

	/** Tables for regular, bold, italic and bold italic. */
	FBase(String regular, String bold, String italic, String boldItalic)
	{
		String[] t = {regular, bold, italic, boldItalic};
		for (int i = 0; i < 4; i++) {
			String[] v = t[i].split(",");
			mWidths[i] = new int[v.length];
			for (int k = 0; k < v.length; k++) mWidths[i][k] = Integer.parseInt(v[k]);
		}
	}

	private static float toMM(float units, float sizePt)
	{
		return units / 1000f * sizePt * 25.4f / 72f;
	}

	private int[] table(boolean bold, boolean italic)
	{
		return mWidths[(bold ? 1 : 0) + (italic ? 2 : 0)];
	}

	private static int charWidth(int[] w, char c)
	{
		if (w.length == 1) return w[0];
		if (c < 32 || c > 126) c = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
		return c >= 32 && c <= 126 ? w[c - 32] : w['o' - 32];
	}

	public float getWidth(String text, float sizePt, boolean bold, boolean italic)
	{
		int[] w = table(bold, italic);
		int sum = 0;
		for (int i = 0; i < text.length(); i++) sum += charWidth(w, text.charAt(i));
		return toMM(sum, sizePt);
	}

	public float getAvgWidth(float sizePt, boolean bold, boolean italic)
	{
		int[] w = table(bold, italic);
		int sum = 0;
		for (int v : w) sum += v;
		return toMM(sum / (float) w.length, sizePt);
	}

	public float getHeight(float sizePt, boolean bold, boolean italic)
	{
		return toMM(1000, sizePt);
	}
}
