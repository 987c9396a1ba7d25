// Stand-in for pt.elsif.bluetoothprinterlib.BluetoothPrinter (the maker's driver for Bluetooth
// receipt printers): lays the text out in the printer's columns and appends what the printer would
// print to printer-output.txt in the app's files directory. QR codes, bar codes and images are
// one-line markers.
package pt.elsif.bluetoothprinterlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BluetoothPrinter
{
	public static final int modSunmiV2 = 1;
	public static final int modPDFDocument = 9;
	public static final int ZFONT_Warwick_P4 = 4;

	/** Esel records "model:text;"; model 0 is the generic 80 mm printer. */
	public static final String ListaModeloImpressora = "0:ESC/POS 80mm;" + modSunmiV2 + ":Sunmi V2 58mm;";
	public static final String ListaModeloImpressora_Adic1 = modPDFDocument + ":Documento PDF;";

	public interface onPrinterReadyListener
	{
		void onPrinterReady(boolean ready, int err, String msg);
	}

	private final Context mCtx;
	private final int mModel;
	private onPrinterReadyListener mListener;
	private String mLastError = "";
	/** Font size: 0 normal, 1 double. */
	private int mSize = 0;
	private final StringBuilder mLine = new StringBuilder();
	private final StringBuilder mDoc = new StringBuilder();

	public BluetoothPrinter(Context ctx, int model, String macAddr)
	{
		mCtx = ctx;
		mModel = model;
	}

	public void setOnPrinterReadyListener(onPrinterReadyListener listener)
	{
		mListener = listener;
	}

	/** "Connects" by opening the output file, then reports on the main thread. */
	public void InitPrinter()
	{
		final boolean ready = write("");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) mListener.onPrinterReady(ready, ready ? 0 : 1, mLastError);
			}
		});
	}

	public String getLastErrorMessage()
	{
		return mLastError;
	}

	public int getPrinterModel()
	{
		return mModel;
	}

	/** Paper width in millimetres. */
	public int getPaperWidth()
	{
		return mModel == modSunmiV2 ? 58 : 80;
	}

	/** Characters per line in the current font size. */
	public int getPrintCols()
	{
		return (mModel == modSunmiV2 ? 32 : 48) / (mSize + 1);
	}

	public void PFont(int font, int size)
	{
		mSize = size;
	}

	/** Plain text output has no bold. */
	public void SetBold(int bold)
	{
	}

	/** Writes s over the current line from column col. */
	private void put(String s, int col)
	{
		col = Math.max(col, 0);
		while (mLine.length() < col) mLine.append(' ');
		mLine.replace(col, Math.min(col + s.length(), mLine.length()), s);
	}

	/** Appends at the end of the line; a "\n" starts a new line. */
	public void L(String s)
	{
		String[] parts = s.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) NewLine();
			put(parts[i], mLine.length());
		}
	}

	public void L(String s, int col)
	{
		put(s, col);
	}

	/** Cut to end before column maxCol. */
	public void L(String s, int col, int maxCol)
	{
		put(s.substring(0, Math.max(0, Math.min(s.length(), maxCol - col))), col);
	}

	public void R(String s)
	{
		R(s, getPrintCols());
	}

	/** Right aligned to end before column endCol. */
	public void R(String s, int endCol)
	{
		put(s, endCol - s.length());
	}

	public void C(String s)
	{
		C(s, 0, getPrintCols());
	}

	public void C(String s, int fromCol, int toCol)
	{
		put(s, fromCol + Math.max(0, (toCol - fromCol - s.length()) / 2));
	}

	/** Ends the line; a line wider than the paper continues on the next one, as the printer does. */
	public void NewLine()
	{
		int cols = getPrintCols();
		String s = mLine.toString().replaceAll("\\s+$", "");
		do {
			int n = Math.min(cols, s.length());
			mDoc.append(s, 0, n).append('\n');
			s = s.substring(n);
		} while (s.length() > 0);
		mLine.setLength(0);
	}

	/** Splits the text at its line breaks and wraps it at spaces, or anywhere when cut. */
	private static ArrayList<String> wrap(String text, int cols, boolean cut)
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (String s : text.split("\r\n|\r|\n", -1)) {
			while (s.length() > cols) {
				int b = cut ? -1 : s.lastIndexOf(' ', cols);
				lines.add(s.substring(0, b > 0 ? b : cols));
				s = s.substring(b > 0 ? b + 1 : cols);
			}
			lines.add(s);
		}
		return lines;
	}

	/** Centres the text on the line, wrapping it at spaces instead of cutting it. */
	public String JustNaoCorta(String s)
	{
		int cols = getPrintCols();
		StringBuilder sb = new StringBuilder();
		for (String line : wrap(s.trim(), cols, false)) {
			if (sb.length() > 0) sb.append('\n');
			for (int i = (cols - line.length()) / 2; i > 0; i--) sb.append(' ');
			sb.append(line);
		}
		return sb.toString();
	}

	/** Prints the text on lines of its own, wrapped at spaces, or cut at the line width when cut. */
	public void LMultiLine(String s, boolean cut)
	{
		if (mLine.length() > 0) NewLine();
		for (String line : wrap(s, getPrintCols(), cut)) {
			put(line, 0);
			NewLine();
		}
	}

	private void marker(String text)
	{
		if (mLine.length() > 0) NewLine();
		mDoc.append(text).append('\n');
	}

	public void printQRCode(String data, int size, String caption)
	{
		marker("[QR:" + data + "]");
		if (caption.trim().length() > 0) {
			C(caption);
			NewLine();
		}
	}

	public void printBarCode1D(String data, int type, int height, float width, boolean showText)
	{
		marker("[BARCODE:" + data + "]");
		if (showText) {
			C(data);
			NewLine();
		}
	}

	public void PrintImage(Bitmap bitmap, int align)
	{
		if (bitmap != null) marker("[IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
	}

	/** Sends what is buffered, the current line included; the flags are not used. */
	public void ShowList(boolean a, boolean b)
	{
		if (mLine.length() > 0) NewLine();
		if (write(mDoc.toString())) mDoc.setLength(0);
	}

	public void EndPrinterTask()
	{
		ShowList(true, true);
	}

	/** Opens the cash drawer wired to the printer. */
	public static boolean OpenCaixa(Context ctx, String macAddr, int model)
	{
		return new BluetoothPrinter(ctx, model, macAddr).write("[OPEN DRAWER]\n");
	}

	private boolean write(String text)
	{
		try (FileOutputStream out = new FileOutputStream(new File(mCtx.getFilesDir(), "printer-output.txt"), true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			mLastError = e.getMessage();
			return false;
		}
	}
}
