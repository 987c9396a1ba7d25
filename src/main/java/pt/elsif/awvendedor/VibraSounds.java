/*
 * Plays the failure sound and vibrates for 1000 ms, each controlled by its own static switch. The
 * player releases itself in its completion listener once playback ends.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds {



    /**
     * These app-wide switches are on only at exactly 1; any other value turns that alert off.
     */
    public static int TocaSonsAlerta=1;
    public static int VibraAlerta=1;

    /**
     Tocar som vibrar Fail
     **/
    public static void Play_Fail(Context parent){
        if(TocaSonsAlerta==1){
            MediaPlayer mFalha = MediaPlayer.create(parent, R.raw.falha);
            mFalha.setVolume(1, 1);
            mFalha.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mFalha.start();
        }
        if(VibraAlerta==1){
            Vibrator vb;
            vb = (Vibrator)parent.getSystemService(Context.VIBRATOR_SERVICE);
            vb.vibrate(1000);
        }
    }






}
