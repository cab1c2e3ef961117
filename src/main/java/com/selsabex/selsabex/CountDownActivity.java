package com.selsabex.selsabex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

/**
 * Shown after the last copy of a stencil with the timer-after-printing flag. Counts the default
 * countdown time down to 0 once a second, then closes.
 */
public class CountDownActivity extends Activity {

    private final Handler mHandler = new Handler();
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSecondsLeft--;
            showSecondsLeft();
            if (mSecondsLeft > 0)
                mHandler.postDelayed(this, 1000);
            else
                finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.countdown);

        // The first tick runs at once and shows the full time.
        mSecondsLeft = Settings.getInstance(this).getDefaultCountdownTime() + 1;
        mTick.run();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    private void showSecondsLeft() {
        TextView secondsView = findViewById(R.id.seconds);
        secondsView.setText(String.valueOf(mSecondsLeft));
    }
}
