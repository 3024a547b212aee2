/*
 * Shows how much of the device's RAM is in use and plots recent usage on a line chart, refreshing
 * about once a second. init starts the shared TimeAndThreadUtil timer with a 1000 ms period and
 * registers an inner handler. On each tick the handler computes a percentage string, then posts UI
 * work that logs running processes, updates the text and appends a sample to the chart. Both usage
 * figures combine the MemTotal line of /proc/meminfo with ActivityManager's available memory. The
 * chart keeps a sliding window of recent samples in distanceData, with index counting how many
 * samples have arrived.
 */
package com.dorsazo.factorydetection.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.memory.MemoryMainActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.CommonMothed;
import com.dorsazo.factorydetection.util.ControlButtonUtil;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * memory test
 * 显示内存使用率，绘制内存占用波动
 */
public class MemoryTestActivity extends AppCompatActivity {

    /**
     * Log tag for the process listing written by getAllAppList.
     */
    private static final String TAG_STC = "stcLog";
    private static final double GB_SIZE = 1024.0;
    private static final int TIME_PERIOD = 1000;
    private Context mContext;
    private TextView memoryUse;
    private ActivityManager mActivityManager;
    private FrameLayout addFragment;
    private Button addMemory;

    private LineChart mLineChart;

    /**
     * Ten slots, but only slots 0 to 8 are read when the chart is built.
     */
    private float[] distanceData = new float[10];
    /**
     * Count of samples received so far; it selects fill mode (up to 8) or shift mode (above 8) in
     * updateLineChartView.
     */
    private int index ;

    private TimeAndThreadUtil mTimeAndThreadUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memory_test);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer started in init, since the timer comes from a shared instance obtained
        // with getInstance.
        if (mTimeAndThreadUtil != null) mTimeAndThreadUtil.stopTime();
    }

    private void init() {
        mContext = this;
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mTimeAndThreadUtil = TimeAndThreadUtil.getInstance();
        ControlButtonUtil.initControlButtonView(this);
        memoryUse = findViewById(R.id.memory_use);
        mLineChart = findViewById(R.id.linechart);
        addFragment = findViewById(R.id.mem_size_select);

        TimeAndThread mTimeAndThread = new TimeAndThread();
        // One object serves as both handlers; its dealThread is empty, so all periodic work
        // happens in dealDetection.
        mTimeAndThreadUtil.setDealImpl(mTimeAndThread,mTimeAndThread);
        mTimeAndThreadUtil.statrTime(TIME_PERIOD);
        loadLibrary();
    }

    class TimeAndThread implements TimeAndThreadUtil.TimeDealDetectionImpl, TimeAndThreadUtil.ThreadDealImpl{

        @Override
        public void dealThread() {

        }

        @Override
        public void dealDetection() {
            // The percentage is computed here, before posting; only view updates and the chart
            // sample go through runOnUiThread.
            final String memoryUseRate = getMemoryUseRate();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAllAppList();
                    memoryUse.setText(String.format(mContext.getString(R.string.mem_use),memoryUseRate));
                    updateLineChartView(getUseMemory());
                }
            });
        }
    }

    private void loadLibrary(){
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, FragmentManager restores the fragment already in the container, so a
        // new one is added only when none is found.
        Fragment f = fm.findFragmentById(R.id.mem_size_select);

        if (f == null) {
            f = new MemoryMainActivity();
            fm.beginTransaction()
                    .add(R.id.mem_size_select, f)
                    .commit();
        }
    }

    //get app list
    private void getAllAppList() {
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = mActivityManager.getRunningAppProcesses();
        KLog.d(TAG_STC, appProcessInfoList.size());
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {

            // One pid is passed, so the result array has the single entry read at mi[0].
            Debug.MemoryInfo[] mi =  mActivityManager.getProcessMemoryInfo(new int[]{appProcessInfo.pid});
            KLog.d(TAG_STC,appProcessInfo.processName, mi[0].dalvikPrivateDirty);
        }

    }

    /**
     * get memory data from /proc/meminfo and cal usage rate
     */
    private String getMemoryUseRate() {
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 2048);
            // Only the first line is read; the substring keeps the text from "MemTotal:" on.
            String mString = localBufferedReader.readLine();
            mString = mString.substring(mString.indexOf("MemTotal:"));
            localBufferedReader.close();
            // Stripping every non-digit turns "MemTotal:  4000000 kB" into "4000000", the total in
            // kB.
            long max =  Integer.parseInt(mString.replaceAll("\\D+", ""));
            // availMem is in bytes, so dividing by 1024 gives kB to match MemTotal. Example: total
            // 4000000 kB and availMem 2048000000 bytes give 2000000 kB available, (4000000 -
            // 2000000) / 4000000 * 100 = 50, returned as "50%".
            int use = (int) (((float)(max - getAvailableSize() / 1024 ) / max)* 100);
            return use + "%";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file cannot be opened or read; the text shown is the failure string
        // resource.
        return mContext.getString(R.string.detection_failed);
    }

    /**
     * get use memory
     */
    private float getUseMemory() {
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 2048);
            String mString = localBufferedReader.readLine();
            mString = mString.substring(mString.indexOf("MemTotal:"));
            localBufferedReader.close();
            long max =  Integer.parseInt(mString.replaceAll("\\D+", ""));
            // Same kB arithmetic as getMemoryUseRate, then a long division by 1024 gives whole MB.
            // Example: 2000000 kB used gives 1953, returned as 1953.0.
            return (max - getAvailableSize() / 1024 ) / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure plots a 0 sample instead of stopping the chart.
        return 0;
    }

    /**
     * 获取剩余可用空间
     */
    private long getAvailableSize(){
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        if (mActivityManager == null)throw new NullPointerException("MemoryTestActivity ActivityManager is null");
        mActivityManager.getMemoryInfo(outInfo);
        return outInfo.availMem;
    }

    private void updateLineChartView(float usedMemory){
        // The first nine samples fill slots 0 to 8. After that, each new sample shifts the window
        // left by one and lands in slot 8, the last one plotted.
        if (index > 8){
            // Copies slots 1 to 9 into 0 to 8. Example: on the tenth sample (index 9), slot 8
            // receives the old slot 9, which is then overwritten with the new value.
            System.arraycopy(distanceData,1,distanceData,0,distanceData.length - 1);
            distanceData[distanceData.length - 2] = usedMemory;
        } else {
            distanceData[index] = usedMemory;
        }
        index++;

        List<Entry> values = new ArrayList<>();
        // Stops at length - 1, so nine points at x = 0 to 8, matching the x-axis range set below.
        for (int i = 0; i < distanceData.length - 1; i ++){
            values.add(new Entry(i, distanceData[i]));
        }
        LineDataSet set1 = new LineDataSet(values , "memory");
        set1.setColor(Color.BLACK);
        set1.setCircleColor(Color.BLACK);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setHighlightEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(19);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(8);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawLabels(true);
        leftAxis.setTextSize(19);
        leftAxis.setAxisMinimum(0);
        // The left axis tops out at the value from getRamIntInfo scaled by 1024, the same scale as
        // the MB samples, so the line sits between 0 and that ceiling.
        float max = Float.valueOf(CommonMothed.getRamIntInfo()) * (float) GB_SIZE;
        leftAxis.setAxisMaximum(max );
        leftAxis.enableGridDashedLine(10, 10, 0);
        leftAxis.setDrawZeroLine(false);


        // A new data set is built on every call, replacing the previous one.
        LineData data = new LineData(set1);
        mLineChart.setData(data);
        // redraw
        mLineChart.invalidate();
    }
}
