package roid.spikesroid.sam_voice_remote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShareMedia extends Activity {
    static ShareMedia instance;
    // VerticalSeekBar sets this to 1 while the bar is touched.
    int seekBarTouched = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_share_media);
        final TextView seekValue = (TextView) findViewById(R.id.seekValue);
        // VerticalSeekBar calls its listener with no null check, so it is set before any touch.
        ((VerticalSeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekValue.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
