/*
 * Loads the same layout as frmTestesAlvaro but attaches only an empty click listener to the photo
 * button, so pressing it does nothing.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class frmTestesAlvaro1 extends Activity {
    Button butPhoto;
    Context mctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mctx = this;
        setContentView(R.layout.frmtestesalvaro);

        butPhoto = (Button) findViewById(R.id.frmtestesalvaro_butfoto);
        butPhoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards results to the base class; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
