/*
 * Shows a camera preview that stops after the first decoded code. The decode callback is set once
 * in onCreate; it puts the code's text in the result and finishes. The scanner view's camera runs
 * only between onResume and onPause.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Reads one barcode or QR code with the camera and returns it in the extra "barcode" (RESULT_OK).
 * Back returns RESULT_CANCELED.
 */
public class frmScanner_0 extends Activity {

	private DecoratedBarcodeView m_scanner;

	public static Intent GetBaseIntent(Context ctx) {
		return new Intent(ctx, frmScanner_0.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Leitura de Código de Barras");
		setContentView(R.layout.frmscanner_1_zxing2d);

		m_scanner = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		m_scanner.setStatusText("Aponte a câmara para o código");
		// decodeSingle reports a single read, so the result is set and finish is called once.
		m_scanner.decodeSingle(new BarcodeCallback() {
			@Override
			public void barcodeResult(BarcodeResult result) {
				Intent data = new Intent();
				data.putExtra("barcode", result.getText());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_scanner.resume();
	}

	@Override
	protected void onPause() {
		// The camera is paused before super.onPause; onResume starts it again.
		m_scanner.pause();
		super.onPause();
	}

}
