/*
 * Main screen: it shows the battery temperature and a live RAM-usage arc, and opens the settings,
 * help and cooler screens. onCreate starts TempListenService, wires the three click targets and
 * starts a Timer that, once a second, posts a recalculation of used RAM as a percentage to the UI
 * thread. The battery receiver is registered in onResume and unregistered in onPause and onStop,
 * so temperature updates arrive only while the activity is in the foreground. The timer is
 * cancelled in onDestroy.
 */
package com.eltevel.cooler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.eltevel.cooler.cool.CoolerActivity;
import com.eltevel.cooler.manager.RamManagement;
import com.eltevel.cooler.service.TempListenService;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    TextView mCpuTemperatureTextView;
    /**
     * Set true in onResume and false in onPause, so it tracks whether the activity is between
     * those two callbacks.
     */
    boolean mAdsBool = true;
    Timer ramInfo;
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division drops the
            // fraction, so 357 shows as "35°c". A missing extra shows "0°c".
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mCpuTemperatureTextView.setText((temperature / 10) + "°c");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        startService(new Intent(this, TempListenService.class));

        ArcProgress mArcProgressRam = findViewById(R.id.arc_progress_ram);

        Button button = findViewById(R.id.cool_button_main);
        mCpuTemperatureTextView = findViewById(R.id.cpu_temp_textview);

        ImageView mSettings = findViewById(R.id.star_button);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });

        ImageView mHelp = findViewById(R.id.help);
        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HintActivity.class));
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), CoolerActivity.class));
            }
        });

        // Timer tasks run on the timer's own background thread, so the view update below is posted
        // with runOnUiThread, because Views may only be touched on the main thread.
        ramInfo = new Timer();

        // The first run comes after 1 ms, then the task runs every 1000 ms at a fixed rate.
        ramInfo.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // totalRamSize is divided by 1048576 (1024×1024), and getFreeMemorySize is
                        // subtracted from that result.
                        int usedRam = (int) (RamManagement.totalRamSize(getApplicationContext()) / 1048576 - RamManagement.getFreeMemorySize(getApplicationContext()));
                        // One percent of the total is truncated to an int. For example, a total of
                        // 4096 gives 40, and a used value of 2000 gives progress 2000/40 = 50,
                        // slightly above the exact 48.8.
                        int onepercent = (int) (RamManagement.totalRamSize(getApplicationContext()) / 1048576 / 100);
                        // When the total is under 100, onepercent is 0, so the divisor falls back
                        // to 1 to avoid an ArithmeticException.
                        int divideBy = onepercent == 0 ? 1 : onepercent;
                        mArcProgressRam.setProgress(usedRam / divideBy);

                    }
                });
            }
        }, 1, 1000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer thread. Without it, the task would keep posting updates after
        // the activity is destroyed.
        ramInfo.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdsBool = true;
        // Registering with the sticky ACTION_BATTERY_CHANGED filter delivers the last broadcast at
        // once, so the temperature appears on resume without waiting for a change.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdsBool = false;
        // onPause and onStop both unregister, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the second call's
        // exception is swallowed here.
        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This usually runs after onPause has already unregistered, so its exception is expected
        // and ignored.
        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
        }
    }
}
