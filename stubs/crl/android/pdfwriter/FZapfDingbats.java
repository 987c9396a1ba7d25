// Stand-in for crl.android.pdfwriter.FZapfDingbats (Android PDF writer library):
// metrics of the standard ZapfDingbats font, by its built-in encoding.
package crl.android.pdfwriter;

public class FZapfDingbats extends FBase
{
	private static final String W = "278,974,961,974,980,719,789,790,791,690,960,939,549,855,911,933,911,945,974,755,846,762,761,571,677,763,760,759,754,494,552,537,577,692,786,788,788,790,793,794,816,823,789,841,823,833,816,831,923,744,723,749,790,792,695,776,768,792,759,707,708,682,701,826,815,789,789,707,687,696,689,786,787,713,791,785,791,873,761,762,762,759,759,892,892,788,784,438,138,277,415,392,392,668,668";

	public FZapfDingbats()
	{
		super(W, W, W, W);
	}
}
