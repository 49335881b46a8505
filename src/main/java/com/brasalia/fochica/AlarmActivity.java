/*
 * Shows which adapter and seat raised an alarm, taken from the launching intent's extras, and
 * plays an emergency tone on the alarm stream from onCreate until onDestroy releases it.
 */
package com.brasalia.fochica;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The alarm screen that AlarmScheduler opens: the adapter, the seat and its state, with an alarm
 * tone until the user stops it.
 */
public class AlarmActivity extends Activity {
    private ToneGenerator tone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById; the text shows the zero-based seatid extra
        // plus one, so 0, or a missing extra, reads as seat 1.
        setContentView(R.layout.activity_alarm);
        ((TextView) findViewById(R.id.alarm_text)).setText(getString(R.string.alarm_text,
                getIntent().getStringExtra("remote_address"), getIntent().getIntExtra("seatid", 0) + 1,
                getIntent().getStringExtra("state")));

        // Volume 100 is the top of ToneGenerator's 0 to 100 range, and startTone without a
        // duration keeps playing until release.
        tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        tone.release();
        super.onDestroy();
    }
}
