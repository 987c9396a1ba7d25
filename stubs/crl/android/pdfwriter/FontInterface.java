// Stand-in for crl.android.pdfwriter.FontInterface (Android PDF writer library): text metrics of a
// standard PDF font, in millimetres.
package crl.android.pdfwriter;

public interface FontInterface
{
	float getWidth(String text, float sizePt, boolean bold, boolean italic);
	float getAvgWidth(float sizePt, boolean bold, boolean italic);
	float getHeight(float sizePt, boolean bold, boolean italic);
}
