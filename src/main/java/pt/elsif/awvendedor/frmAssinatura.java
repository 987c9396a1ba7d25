/*
 * Lets the user draw or redraw a signature and hands it back to the calling activity as a Base64
 * JPEG string. A caller builds the intent with GetBaseIntent and can pass an earlier signature,
 * which onCreate decodes back onto the pad. Continuar takes the pad's bitmap and scans it for
 * non-white pixels on a worker thread. It then posts the result to the main thread, where the
 * bitmap is encoded and returned with setResult before the activity finishes. Cancelar returns
 * RESULT_CANCELED with no data.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmAssinatura  extends Activity {
    private ProgressDialog pgdial;
    Context mctx;
    SignaturePad signature;
    /**
     * Base64 signature received under the "sig" extra; it stays empty when none was passed, and
     * then no bitmap is preloaded.
     */
    String m_encodedSig = "";

    /**
     * Callers start the returned intent with startActivityForResult and read "signature" and
     * "vazio" from the result; an empty string opens a blank pad.
     */
    public static Intent GetBaseIntent(Context context, String signature)
    {
        Intent intent = new Intent(context, frmAssinatura.class);
        Bundle params = new Bundle();

        params.putString("sig", signature);
        intent.putExtras(params);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmassinatura);

        mctx = this;

        signature= (SignaturePad) findViewById(R.id.signature_pad);
        signature.setMinWidth(2);
        signature.setMaxWidth(3);
        signature.setPenColor(this.getResources().getColor(R.color.darkgrey));

        final EButton butAssinatura_Limpa = (EButton) findViewById(R.id.butAssinatura_Limpa);
        butAssinatura_Limpa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signature.clear();
            }
        });
        final EButton butAssinatura_Cancel = (EButton)findViewById(R.id.butAssinatura_Cancelar);
        butAssinatura_Cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Activity) mctx).setResult(RESULT_CANCELED);
                finish();
            }
        });

        final EButton butAssinatura_Continue = (EButton)findViewById(R.id.butAssinatura_Continuar);
        butAssinatura_Continue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The progress dialog is dismissed only on MyRunnable's success path, just before
                // the activity finishes.
                pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Processando a assinatura", true);
                Bitmap m_bmp  = signature.getSignatureBitmap();
                TestaBmp(m_bmp);
            }
        });
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("sig"))
            {
                m_encodedSig = bundle.getString("sig");
                // An empty extra skips decoding. Otherwise the string is decoded with the same
                // DEFAULT Base64 flag that MyRunnable uses to encode, so a value this screen
                // returned earlier goes back onto the pad.
                if (m_encodedSig.length() > 0)
                {
                    byte[] decodedString = Base64.decode(m_encodedSig, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    signature.setSignatureBitmap(decodedByte);
                }
            }
        }
    }

    // Checks in the background whether the signature bitmap is entirely white
    private void TestaBmp(final Bitmap m_bmp)
    {
        // A new single-thread executor on each call keeps the pixel scan off the UI thread;
        // shutdown below still lets this one task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so MyRunnable, which finishes the activity and touches dialogs,
        // runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(
                new Runnable() {
                        @Override
                        public void run() {
                                boolean m_vazio = true;
                                try {
                                    // A pixel value of -1 is opaque white (0xFFFFFFFF), and any
                                    // other colour marks the bitmap as not empty. An exception
                                    // during the scan is swallowed, and m_vazio keeps whatever
                                    // value it had reached.
                                    for (int a = 0; a < m_bmp.getWidth(); a++) {
                                        for (int b = 0; b < m_bmp.getHeight(); b++)
                                            if (m_bmp.getPixel(a, b) != -1)
                                            { m_vazio = false;break; }
                                    }
                                } catch (Exception e) {

                                }
                                MyRunnable runnable = new MyRunnable("", m_bmp,m_vazio);
                                handler.post(runnable);
                            }
                        }
                );
        executor.shutdown();
    }

    /**
     * Runs on the main thread with the scan result. It compresses the bitmap to JPEG at quality
     * 100, Base64-encodes it, and returns it under "signature" with the empty flag under "vazio".
     * If anything there throws, it plays the fail sound and shows the exception message instead of
     * finishing.
     */
    private class MyRunnable implements Runnable
    {
        String merrors;
        Bitmap m_bmp;
        boolean m_vazio;
        public MyRunnable(String errors,Bitmap bmp,boolean vazio)
        {
            this.merrors = errors;
            this.m_vazio = vazio;
            this.m_bmp = bmp;
        }
        @Override
        public void run() {
            try
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                m_bmp.compress(Bitmap.CompressFormat.JPEG, 100, b);
                String m_Base64 = Base64.encodeToString(b.toByteArray(), Base64.DEFAULT);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("signature", m_Base64);
                resultIntent.putExtra("vazio",m_vazio);
                ((Activity) mctx).setResult(RESULT_OK, resultIntent);
                pgdial.dismiss();
                finish();
            }
            catch (Exception ex)
            {
                VibraSounds.Play_Fail(mctx);
                Alert m_alerta;
                m_alerta = new Alert(mctx);
                m_alerta.ShowInfoAlert("Atenção", ex.getMessage(), "Ok").show();

            }
        }
    }
}
