// Stand-in for crl.android.pdfwriter.FSymbol (Android PDF writer library):
// metrics of the standard Symbol font, by its built-in encoding.
package crl.android.pdfwriter;

public class FSymbol extends FBase
{
	private static final String W = "250,333,713,500,549,833,778,439,333,333,500,549,250,549,250,278,500,500,500,500,500,500,500,500,500,500,278,278,549,549,549,444,549,722,667,722,612,611,763,603,722,333,631,722,686,889,722,722,768,741,556,592,611,690,439,768,645,795,611,333,863,333,658,500,500,631,549,549,494,439,521,411,603,329,603,549,549,576,521,549,549,521,549,603,439,576,713,686,493,686,494,480,200,480,549";

	public FSymbol()
	{
		super(W, W, W, W);
	}
}
