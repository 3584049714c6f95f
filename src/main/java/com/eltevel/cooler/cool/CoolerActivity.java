/*
 * Scans for apps used in the last minute, or for running tasks before Lollipop, and lists them;
 * the clean button then asks the system to kill background processes for running tasks and
 * services. onCreate checks usage access first and then calls initView, which wires the buttons,
 * starts ScanRunningApp and starts a one-second timer that refreshes the used-RAM figure.
 * ScanRunningApp fills runningAppPackages off the UI thread and turns it into AppHolder rows once
 * it finishes. CoolingAsynctask replaces the list with the snow layout, kills processes, then
 * shows the completion layout and, while the stored flag allows it, the rate dialog. The timer
 * runs until onDestroy cancels it.
 */
package com.eltevel.cooler.cool;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ldoublem.loadingviewlib.view.LVGhost;
import com.eltevel.cooler.R;
import com.eltevel.cooler.adapter.AppAdapter;
import com.eltevel.cooler.adapter.AppHolder;
import com.eltevel.cooler.data.DataItems;
import com.eltevel.cooler.data.DataManager;
import com.eltevel.cooler.manager.RamManagement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoolerActivity extends AppCompatActivity {
    private LVGhost lvGhost;
    private TextView appTextView;
    /**
     * Scratch value written by each ScanRunningApp lookup; a failed lookup leaves the previous
     * app's info in place, so the label published next comes from whatever lookup last succeeded.
     */
    ApplicationInfo applicationInfo;
    PackageManager mPackageManager;
    private LinearLayout mScanLayout;
    private LinearLayout mAppLayout;
    private RecyclerView mAppRecyclerView;
    private AppAdapter adapter;
    private ArrayList<AppHolder> data;
    /**
     * Written only from ScanRunningApp.doInBackground and read in its onPostExecute; AsyncTask
     * runs onPostExecute after doInBackground returns, so the list is complete when it is read.
     */
    private List<String> runningAppPackages = new ArrayList<>();
    private TextView mUsagedRamSize;
    FrameLayout mSnowLayout;
    LinearLayout mCompleteCoolingLayout;
    TextView mCleaningAppName;
    /**
     * Created in initView and cancelled in onDestroy, so onDestroy relies on initView having run.
     */
    Timer t;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        mPackageManager = getPackageManager();
        // Usage access exists only from API 21, so the check is limited to those versions. Without
        // it the user gets a toast, is sent to the usage-access settings and the activity
        // finishes; initView below still runs because finish only schedules the close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (!isPermissionGiven()) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.grand_usage_access_setting_toast),
                            Toast.LENGTH_LONG).
                            show();
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initView();

    }

    /**
     * Each click on the clean button starts a new CoolingAsynctask, while the scan starts straight
     * away, so the list is filled without any user action.
     */
    private void initView() {
        lvGhost = findViewById(R.id.lv_ghost);
        appTextView = findViewById(R.id.running_app_textview);
        mScanLayout = findViewById(R.id.scan_layout);
        mAppLayout = findViewById(R.id.clean_layout);
        mAppRecyclerView = findViewById(R.id.recyclerview_app);
        mUsagedRamSize = findViewById(R.id.usaged_ram_size);
        Button mCleanRamButton = findViewById(R.id.clean_ram_button);
        mSnowLayout = findViewById(R.id.snow_layout);
        mCompleteCoolingLayout = findViewById(R.id.complete_cooling_layout);
        mCleaningAppName = findViewById(R.id.cleaning_app_name);

        mCleanRamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CoolingAsynctask().execute();
            }
        });
        // Must exist before ScanRunningApp.onPostExecute appends rows to it.
        data = new ArrayList<>();
        new ScanRunningApp().execute();

        LinearLayout mBackButton = findViewById(R.id.back_cooler);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        t = new Timer();
        // TimerTask runs on the timer's own thread, first after 1 ms and then every 1000 ms, so
        // the TextView update is posted through runOnUiThread. Used RAM is total minus free, e.g.
        // 4 GB total and 1.5 GB free shows "2.5 GB".
        t.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUsagedRamSize.setText(formatFileSize(RamManagement.totalRamSize1(getApplicationContext()) - RamManagement.getFreeMemorySize1(getApplicationContext())));
                            }
                        });

                    }
                },
                1,
                1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further timer ticks so no RAM updates are posted for a destroyed screen.
        t.cancel();
    }

    public static String formatFileSize(long size) {
        // Returns a bare "0" with no unit for zero or negative sizes, which also keeps Math.log10
        // away from non-positive input.
        if (size <= 0) {
            return "0";
        }
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        // Unit index is the whole number of 1024-steps in size, e.g. 1536 gives log 1.06, so
        // index 1 and "1.5 kB"; 1048576 gives index 2 and "1 MB".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024.0d));
        // The pattern keeps at most one decimal and adds grouping, e.g. 3221225472 gives index 3
        // and "3 GB".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0d, unitIndex)) + " " + units[unitIndex];
    }

    /**
     * Rate and feedback both store RATE_APP_KEY as false, which stops CoolingAsynctask from
     * showing this dialog again; the third button only closes it and leaves the flag unchanged, so
     * the dialog returns after the next cooling.
     */
    private void rateDialog() {
        final Dialog rateDialog = new Dialog(this);
        rateDialog.setContentView(R.layout.dialog_rate);
        rateDialog.setCancelable(true);
        final DataManager dataManager = new DataManager(rateDialog.getContext());
        Button mRateButton = rateDialog.findViewById(R.id.rate_button);
        Button mFeedbackButton = rateDialog.findViewById(R.id.feedback_button);
        Button mNotShowButton = rateDialog.findViewById(R.id.not_show_button);
        mRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataManager.setBoolean(DataItems.RATE_APP_KEY, false);
                String appPackageName = getPackageName();
                try {
                    // Opens the store app's page first; if no activity handles that scheme, the
                    // same details page opens over the web instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException unused) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                rateDialog.cancel();
            }
        });
        mFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataManager.setBoolean(DataItems.RATE_APP_KEY, false);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The rfc822 type narrows the chooser to mail-capable apps; if none exists, the
                // catch below shows a toast instead.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Device Cooler Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "Version 1.1-r\nBuild Type release");
                
                try {
                    startActivity(Intent.createChooser(intent, "Device Cooler Feedback"));
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(getApplicationContext(), "There are no email clients installed", Toast.LENGTH_SHORT).show();
                }
                rateDialog.cancel();
            }
        });
        mNotShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.cancel();
            }
        });
        rateDialog.show();
    }

    /**
     * Queries usage stats from the epoch to now; the system returns an empty list when usage
     * access is not granted, so an empty result counts as no permission.
     */
    private boolean isPermissionGiven() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.
                        INTERVAL_BEST, 0,
                time);
        return !appList.isEmpty();
    }

    /**
     * Treats a package as a system app when its first signing certificate equals that of the
     * "android" package. An unknown name or a null signature array gives false.
     */
    public boolean isSystemApp(String packageName) {
        boolean isSystem = false;

        try {
            PackageInfo systemPackageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            PackageInfo androidPackageInfo = mPackageManager.getPackageInfo("android",
                    PackageManager.GET_SIGNATURES);

            if (systemPackageInfo != null) {
                if (systemPackageInfo.signatures != null) {
                    if (androidPackageInfo.signatures[0].equals(systemPackageInfo.signatures[0]))
                        isSystem = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return isSystem;
    }

    /**
     * The found apps are counted in count; the Lollipop-and-later branch resets it before
     * counting.
     */
    private class ScanRunningApp extends AsyncTask<Void, String, Void> {
        int count = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lvGhost.startAnim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Below Lollipop getRunningTasks is used; from Lollipop on, usage stats give recently
            // used packages instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Get up to 128 running tasks
                List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(128);

                for (ActivityManager.RunningTaskInfo task : taskList) {


                    String tempString = task.baseActivity.toShortString();
                    runningAppPackages.add(task.baseActivity.getPackageName());
                    count++;

                    // toShortString gives "{package/class}", so taking index 1 up to the slash
                    // drops the brace and class, e.g. "{com.a/.Main}" becomes "com.a".
                    int slashIndex = tempString.indexOf("/");

                    if (-1 != slashIndex) {
                        tempString = tempString.substring(1, slashIndex);
                    }

                    PackageManager packageManager = getPackageManager();

                    try {
                        applicationInfo = packageManager.getApplicationInfo(tempString, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {

                    }

                    try {
                        // The 50 ms pause per app spaces the progress updates so each label stays
                        // visible on the scanning text.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    publishProgress(packageManager.getApplicationLabel(applicationInfo) + "");
                }
            } else {

                mPackageManager = getPackageManager();
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                Date currentTime = new Date();

                long endTime = currentTime.getTime();
                // Daily buckets hold all of today's use, so only packages last used in the last 60
                // seconds are listed, each once.
                long startTime = endTime - 60 * 1000;

                count = 0;
                List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
                for (UsageStats usageStats : usageStatsList) {
                    String tempString = usageStats.getPackageName();

                    // A package is kept only if it was last used inside the 60-second window, is
                    // not already listed and is not platform-signed.
                    if (usageStats.getLastTimeUsed() >= startTime && !runningAppPackages.contains(tempString) && !isSystemApp(tempString)) {
                        count++;
                        runningAppPackages.add(tempString);

                        int slashIndex = tempString.indexOf("/");

                        if (-1 != slashIndex) {
                            tempString = tempString.substring(1, slashIndex);
                        }

                        PackageManager packageManager = getPackageManager();

                        try {
                            applicationInfo = packageManager.getApplicationInfo(tempString, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Guarded because applicationInfo can still be null here if no lookup has
                        // succeeded yet.
                        try {
                            publishProgress(packageManager.getApplicationLabel(applicationInfo) + "");
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[] values) {
            super.onProgressUpdate(values);
            // Only the newest label is shown, replacing the previous one.
            appTextView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            lvGhost.stopAnim();
            mScanLayout.setVisibility(View.GONE);
            mAppLayout.setVisibility(View.VISIBLE);
            List<String> mAppNameList = new ArrayList<>();
            List<String> mAppPackageList = new ArrayList<>();
            List<String> mAppSizeList = new ArrayList<>();
            List<Drawable> mAppIcon = new ArrayList<>();

            for (String packageName : runningAppPackages) {
                // Skips this app's own package, along with any package name that contains it.
                if (!packageName.contains(getPackageName())) {
                    try {
                        mAppIcon.add(getPackageManager().getApplicationIcon(packageName));
                        mAppNameList.add((String) getPackageManager().getApplicationLabel
                                (getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)));
                        mAppPackageList.add(packageName);
                        mAppSizeList.add("N/A");
                        // A row is added only when the icon and label both resolve; a package
                        // uninstalled since the scan throws and is skipped.
                        data.add(new AppHolder(mAppPackageList, mAppNameList, mAppIcon, mAppSizeList));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A span count of 1 lays the grid out as a single-column list.
            GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 1);
            mAppRecyclerView.setHasFixedSize(true);
            mAppRecyclerView.setLayoutManager(manager);
            adapter = new AppAdapter(getApplicationContext(), data);
            mAppRecyclerView.setAdapter(adapter);
        }
    }

    private class CoolingAsynctask extends AsyncTask<Void, String, Void> {
        ActivityManager mActivityManager;
        /**
         * Caps both the task query and the service query at 64 entries each.
         */
        int maxNum = 64;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The service handle is fetched on the UI thread before the background loop uses it,
            // and the list layout is swapped for the snow animation.
            mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            mAppLayout.setVisibility(View.GONE);
            mSnowLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // One try covers both loops, so any failure, such as an unknown package or an
            // interrupted sleep, ends all remaining kills and goes straight to onPostExecute.
            try {
                List<ActivityManager.RunningTaskInfo> allRunningTaskInfos = mActivityManager.getRunningTasks(maxNum);
                List<ActivityManager.RunningServiceInfo> allRunningServiceInfos = mActivityManager.getRunningServices(maxNum);

                for (ActivityManager.RunningTaskInfo runningTaskInfo : allRunningTaskInfos) {
                    Thread.sleep(50);
                    // Each package is asked to kill its background processes, then its label is
                    // published to the cleaning-name text, 50 ms apart.
                    mActivityManager.killBackgroundProcesses(runningTaskInfo.baseActivity.getPackageName());
                    publishProgress((String) getPackageManager().getApplicationLabel
                            (getPackageManager().getApplicationInfo
                                    (runningTaskInfo.baseActivity.getPackageName(), PackageManager.GET_META_DATA)));
                }

                for (ActivityManager.RunningServiceInfo serviceInfo : allRunningServiceInfos) {
                    Thread.sleep(50);
                    // Services are handled the same way; a package already handled as a task is
                    // requested again.
                    mActivityManager.killBackgroundProcesses(serviceInfo.service.getPackageName());
                    publishProgress((String) getPackageManager().getApplicationLabel
                            (getPackageManager().getApplicationInfo
                                    (serviceInfo.service.getPackageName(), PackageManager.GET_META_DATA)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the label of the package just handled.
            mCleaningAppName.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The snow animation is replaced by the completion layout whether or not the kill loop
            // finished.
            mSnowLayout.setVisibility(View.GONE);
            mCompleteCoolingLayout.setVisibility(View.VISIBLE);
            DataManager dataManager = new DataManager(getApplicationContext());
            // The dialog keeps appearing after each cooling until rate or feedback clears
            // RATE_APP_KEY; a finishing screen has no window left to show it in.
            boolean showRateDialog = dataManager.getBoolean(DataItems.RATE_APP_KEY, true);
            if (showRateDialog && !isFinishing()) {
                rateDialog();
            }
        }
    }
}
