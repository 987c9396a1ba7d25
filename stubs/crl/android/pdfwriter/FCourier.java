// Stand-in for crl.android.pdfwriter.FCourier (Android PDF writer library):
// metrics of the standard Courier font, 600/1000 em for every character.
package crl.android.pdfwriter;

public class FCourier extends FBase
{
	public FCourier()
	{
		super("600", "600", "600", "600");
	}
}
