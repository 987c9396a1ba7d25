/*
 * Test screen that runs four device features from buttons: a location fix shown on a map and in
 * two text fields, an email draft with a file from the public Downloads folder, a camera snapshot,
 * and picking an image from the gallery. onCreate wires each button. Camera and gallery results
 * come back through onActivityResult, keyed by request codes 123 and 321, and both end in the one
 * ImageView. The email button builds content Uris with getUriArrayList_From_StringFilenameArray
 * and hands them to ComposeEmail, which picks the send action by attachment count.
 */
package pt.elsif.awvendedor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class frmTestesAlvaro extends Activity {
    Button butGPS, butEmail, butFoto, butPick;
    /**
     * Holds this activity so the anonymous listeners can pass it where a Context is needed.
     */
    Context mctx;
    TextView tvLat, tvLon;
    LocationManager locationManager;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * reply.
     */
    private static final int REQUEST_LOCATION = 1;
    ImageView imgImagem;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, falls to the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(frmTestesAlvaro.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(frmTestesAlvaro.this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(frmTestesAlvaro.this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mctx = this;
        setContentView(R.layout.frmtestesalvaro);

        tvLat = (TextView) findViewById(R.id.frmtestesalvaro_tvlat);
        tvLon = (TextView) findViewById(R.id.frmtestesalvaro_tvlon);

        butGPS = (Button) findViewById(R.id.frmtestesalvaro_butgps);
        butGPS.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new EGPS is built on each click; when permission is missing only the
                        // request is made, so the user must press again after granting it.
                        final EGPS egps = new EGPS(mctx);
                        if (!egps.checkPermissions()) {
                            egps.requestPermissions();

                        } else {
                            egps.setOnLocationReadListener(new EGPS.onLocationReadListener() {
                                @Override
                                public void onLocationRead(Location location) {
                                    // Locale.ENGLISH keeps a dot as the decimal separator so the
                                    // geo URI parses; for latitude 38.7 and longitude -9.1 the
                                    // result is geo:0,0?q=38.700000,-9.100000(LILI), a labelled
                                    // pin at that point.
                                    String format="geo:0,0?q=%f,%f(%s)";
                                    String uri = String.format(Locale.ENGLISH, format,
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            "LILI");
                                    Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    mctx.startActivity(it);

                                    tvLat.setText(location.getLatitude()+"");
                                    tvLon.setText(location.getLongitude()+"");

                                }
                            });
                            egps.getLocation();

                        }
                    }
                }
        );


        butEmail = (Button) findViewById(R.id.frmtestesalvaro_butemail);
        butEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] emailTO={"someone@company.example"};
                        String[] emailCC=null;
                        String[] emailBCC=null;
                        String assunto="assunto do email ";
                        String corpo=Funcoes.string_getCurrentDateTime()+" Texto do email \r\nlinha dois\r\nfim.";
                        String filename = "Extrato20240619040357.pdf";

                        // Files are looked up in the Download/AWVendedor subfolder of shared
                        // external storage; one name gives a list of one Uri, so ComposeEmail
                        // takes the ACTION_SEND path.
                        ArrayList<Uri> files = getUriArrayList_From_StringFilenameArray(Environment.DIRECTORY_DOWNLOADS + "/AWVendedor", new String[] { filename });

                        ComposeEmail(emailTO, emailCC, emailBCC, assunto, corpo, files);
                    }
                }
        );


        butFoto = (Button) findViewById(R.id.frmtestesalvaro_butfoto);
        butFoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail
                        // Bitmap in the result extras, read back under request code 123.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 123);
                    }
                }
        );

        butPick = (Button) findViewById(R.id.frmtestesalvaro_butPickfoto);
        butPick.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent  =  new  Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 321);
                    }
                }
        );

        imgImagem = (ImageView) findViewById(R.id.frmtestesalvaro_imgImagem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures or picks return a code other than RESULT_OK and leave the image
        // unchanged.
        if(resultCode == RESULT_OK){
            if(requestCode == 123){
                Bitmap bitmap = (Bitmap)data.getExtras().get("data");
                imgImagem.setImageBitmap(bitmap);
            } else {
                if(requestCode == 321){
                    // The gallery returns the chosen image as a content Uri in the Intent data,
                    // which the ImageView loads directly.
                    Uri selectedimg = data.getData();
                    selectedimg.toString();
                    imgImagem.setImageURI(selectedimg);
                }
            }
        }
    }

    /**
     * Maps each file name to a content Uri under the given public directory, keeping input order;
     * FileProvider.getUriForFile throws if the authority, package name plus .GenericFileProvider,
     * is not a declared provider or the file lies outside its configured paths.
     */
    private ArrayList<Uri> getUriArrayList_From_StringFilenameArray(String parentpath, String[] arr) {
        ArrayList<Uri> lista = new ArrayList<>();
        for(String filename: arr) {
            // para ver os ficheiros no emulador,
            // pode obter o "device file explorer" do emulador, usando: View / Tools Windows / Device File Explorer,
            // onde tem de escolher: "Pixel/sdcard/Download/AWVendedor"
            File newFile = new File(Environment.getExternalStoragePublicDirectory(parentpath), filename);
            Uri contentUri = FileProvider.getUriForFile(mctx, mctx.getPackageName() + ".GenericFileProvider", newFile);
            lista.add(contentUri);
        }
        return lista;
    }

    /**
     * Builds a send Intent for an email app; attachment must hold at least one Uri, since the
     * single case reads element 0, and cc and bcc are added only when not null.
     */
    public void ComposeEmail(String[] addresses, String[] cc, String[] bcc, String subject, String body, ArrayList<Uri> attachment) {

        Intent intent;
        if (attachment.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }

        // A wildcard MIME type accepts any attachment kind, so any app that takes that type can
        // answer the Intent.
        String attachmentType = "*/*";

        intent.setType(attachmentType);
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        if (cc != null)
            intent.putExtra(Intent.EXTRA_CC, cc);
        if (bcc != null)
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (attachment.size() > 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, attachment.get(0));
        }
        // Ensure that there's a Activity that can handle the Intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent); // Isto segue a escolha do utilizador.
        }
    }
}
