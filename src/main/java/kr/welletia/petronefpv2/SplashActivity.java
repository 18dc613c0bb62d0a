/*
 * Shows a logo for two seconds, then plays an intro video in landscape and moves to ParingActivity
 * when the video ends or is tapped. A delayed message on mSplashHandler hands over from the logo
 * to the video, and both exit paths share launchActivity.
 */
package kr.welletia.petronefpv2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class SplashActivity extends Activity {

    FrameLayout frameLogo;
    VideoView introVideo;

    /**
     * Built with no looper argument, so it runs on the thread that creates the activity, the main
     * thread, and can touch views.
     */
    public Handler mSplashHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            frameLogo.setVisibility(View.INVISIBLE);
            introVideo.setVideoPath("android.resource://kr.welletia.petronefpv2/raw/" + R.raw.intro);
            introVideo.start();
            introVideo.setOnCompletionListener(mCompletionListener);
            introVideo.setOnTouchListener(mVideoTouch);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        frameLogo = findViewById(R.id.frameLogo);
        introVideo = findViewById(R.id.intro);

        // Message 0 is the same code that onDestroy removes.
        mSplashHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    protected void onDestroy() {
        // A splash left within two seconds starts no intro.
        mSplashHandler.removeMessages(0);
        super.onDestroy();
    }

    private View.OnTouchListener mVideoTouch = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event)
        {
            // Only the finger lifting skips the intro; returning true consumes every other touch
            // so the video view does nothing else with them.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                introVideo.pause();
                launchActivity();
            }
            return true;
        };
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            launchActivity();
        }
    };

    private void launchActivity() {
        Intent myIntent = new Intent(SplashActivity.this, ParingActivity.class);
        startActivity(myIntent);
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();

    }
}
