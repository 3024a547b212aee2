/*
 * Plots the signal strength of up to seven Wi-Fi scan results as a line chart of each one's last
 * nine readings. A single-thread scheduled executor ticks every 1500 ms. Its ticks alternate
 * between posting message 0x00 to a Handler and clearing the cached WifiManager, so a chart
 * refresh is requested every other tick. The Handler reads the current scan results and passes
 * position, color, SSID and level for the first seven to updateLineChartViewBei. That method
 * pushes the level into its line's nine-slot window, rebuilds the line's data set and redraws the
 * chart. The timer starts with the view, stops in onStop, and restarts in onStart when none is
 * running.
 */
package com.example.chartline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MpChartFragment extends Fragment {

    private LineChart mLineChart;
    /**
     * Set from getActivity() in onCreate and used by the refresh Handler to reach the Wi-Fi
     * service, so refreshes depend on onCreate having run.
     */
    private Context mContext;
    /**
     * Assigned on each refresh and set back to null by the timer's clearing ticks and by onStop;
     * the refresh itself scans through its own local copy.
     */
    private WifiManager mWifiManager;
    /**
     * Toggled only by the timer task: true means the next tick posts a refresh, false means it
     * only clears mWifiManager. It keeps its value across onStop, so a restarted timer resumes the
     * alternation where it stopped.
     */
    private boolean isOpen = true;      //设置控制

    /**
     * One window per line: slots 0-8 are plotted, matching the x-axis range 0-8. Slot 9 is never
     * written and serves only as the tail of the shift copy. Slots not yet filled keep their
     * initial 0.
     */
    private float[] levelData1 = new float[10];
    private float[] levelData2 = new float[10];
    private float[] levelData3 = new float[10];
    private float[] levelData4 = new float[10];
    private float[] levelData5 = new float[10];
    private float[] levelData6 = new float[10];
    private float[] levelData7 = new float[10];
    /**
     * Samples received per line. While it is at most 8 it is the next free slot; from 9 on, each
     * sample shifts the window instead. It is never reset.
     */
    private int index1 = 0;
    private int index2 = 0;
    private int index3 = 0;
    private int index4 = 0;
    private int index5 = 0;
    private int index6 = 0;
    private int index7 = 0;

    /**
     * Each stays null until its line gets a first sample and is replaced by a new object on every
     * later sample of that line.
     */
    LineDataSet dataSet1;
    LineDataSet dataSet2;
    LineDataSet dataSet3;
    LineDataSet dataSet4;
    LineDataSet dataSet5;
    LineDataSet dataSet6;
    LineDataSet dataSet7;

    /**
     * Non-null exactly while a timer is running, which is what onStart checks to avoid starting a
     * second one.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.mp_android_line, container, false);
         mLineChart = v.findViewById(R.id.line);
         // init runs on every view creation, so each new view also starts a timer and appends the
         // colors again.
         init();
         return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view outlives a stop, so the timer stopped there starts again when the user comes
        // back; the first start already has the one the view started.
        if (mExecutor == null) {
            startTimeAndTest();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer starts with the view, so it is stopped here so it doesn't keep posting
        // updates; onStart starts it again.
        stopTimeAndTest();                          //关闭timmer
    }

    /**
     * Colors are loaded before the timer starts because the first tick fires immediately, and the
     * refresh it posts reads color_2 and mLineChart.
     */
    private void init() {
        setLineChartSettings();                     //设置样式
        setColorData();                             //设置折线的颜色
        startTimeAndTest();                         //开启Timmer
    }

    private ArrayList<Integer> color_2 = new ArrayList<>();
    private ArrayList<Integer> setColorData(){
        color_2.add(getResources().getColor(R.color.first));
        color_2.add(getResources().getColor(R.color.two));
        color_2.add(getResources().getColor(R.color.three));
        color_2.add(getResources().getColor(R.color.four));
        color_2.add(getResources().getColor(R.color.five));
        color_2.add(getResources().getColor(R.color.six));
        color_2.add(getResources().getColor(R.color.seven));
        color_2.add(getResources().getColor(R.color.eight));
        return color_2;
    }

    /**
     * The x-range 0-8 matches the nine plotted slots. ScanResult.level is in dBm, and the left
     * axis is fixed to -90 to -20 dBm.
     */
    private void setLineChartSettings() {
        //获取 x轴对象
        XAxis xAxis = mLineChart.getXAxis();
        //设置可以绘制x轴
        xAxis.setEnabled(true);
        //设置可以绘制坐标轴
        xAxis.setDrawAxisLine(true);
        //绘制与x轴垂直的网格线
        xAxis.setDrawGridLines(true);
        //设置是否显示标签，默认为 true 显示
        xAxis.setDrawLabels(true);
        //设置x轴位置在底部
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //设置字体大小
        xAxis.setTextSize(19f);
        //设置字体颜色
        xAxis.setTextColor(Color.BLACK);
        //设置x轴最小值
        xAxis.setAxisMinimum(0);
        //设置x轴最大值（x轴有9个数据，下标0-8）
        xAxis.setAxisMaximum(8);
        //防止第一个和最后一个点被被截断
        xAxis.setAvoidFirstLastClipping(true);

        //获取右边的轴线
        YAxis rightAxis = mLineChart.getAxisRight();
        //设置不显示右边的轴线
        rightAxis.setEnabled(false);

        //获取左边的轴线
        YAxis leftAxis = mLineChart.getAxisLeft();
        //设置是否显示标签，默认为 true 显示
        leftAxis.setDrawLabels(true);
        //设置字体大小
        leftAxis.setTextSize(19f);
        //设置y轴最小值
        leftAxis.setAxisMinimum(-90);
        //设置y轴最大值
        leftAxis.setAxisMaximum(-20);
        //设置网格线为虚线
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        //是否绘制0所在的网格线
        leftAxis.setDrawZeroLine(false);
}

//---------------------start---------------------------------
    //调用数据更新ui
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        // mHandler is built with the no-argument Handler constructor while the fragment is
        // constructed, so it runs on that thread's looper. The timer thread only posts to it, and
        // all chart work happens on that looper.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 0x00 is the only code the timer sends; any other message is ignored.
            if (msg.what == 0x00) {
                // Fetched again on each update because the timer clears this field on every other
                // tick.
                // Kept in a local too, as the timer thread may clear the field meanwhile.
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                mWifiManager = wifiManager;
                if (wifiManager == null){
                    return;
                }
                // Lines follow position in this list, not a particular network: line i+1 always
                // takes entry i, and its label becomes whatever SSID is at that position now.
                List<ScanResult> results = wifiManager.getScanResults();
                int size = results.size();
                if (size < 7){
                    for (int i=0;i<size;i++){
                        updateLineChartViewBei(i+1,color_2.get(i),results.get(i).SSID,results.get(i).level);
                    }
                }else {
                    for (int i=0;i<7;i++){
                        updateLineChartViewBei(i+1,color_2.get(i),results.get(i).SSID,results.get(i).level);
                    }
                }
            }
        }
    };

    /**
     *
     * @param type      折线序号（1-7）
     * @param color     折线颜色
     * @param SSID      折线名称
     * @param level     信号强度
     */
    private void updateLineChartViewBei(int type,int color,String SSID,float level){
        // Only the branch matching type runs. Any other value updates no window, but the chart is
        // still rebuilt below from the existing data sets.
        if (type == 1){
            // Worked example: after twelve samples s1..s12 the plotted slots 0-8 hold s4..s12, the
            // newest last.
            if (index1 > 8){                                    //数组已满时整体左移一位
                // Drops the oldest reading. Copying slots 1-9 down to 0-8 moves the previous
                // newest reading to slot 7, and slot 8 then takes the new level.
                System.arraycopy(levelData1,1,levelData1,0,9);
                levelData1[8] = level;
            }else {
                levelData1[index1] = level;
            }
            // Keeps counting past 8, so every later sample takes the shift path.
            index1 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i,levelData1[i]));                //0-8
            }
            // A fresh data set is built on each sample, so its label shows the SSID at this
            // position in the latest scan, and color and styling are reapplied each time.
            dataSet1 = new LineDataSet(entries, SSID);
            dataSet1.setColor(color);                                   //线的颜色
            dataSet1.setCircleColor(color);                             //点的颜色
            dataSet1.setLineWidth(1f);
            dataSet1.setDrawValues(false);                              //数据显示在顶部，不显示数据
            dataSet1.setDrawCircles(false);                             //点不画圈
            dataSet1.setCircleRadius(3f);                               //点的半径大小
            dataSet1.setHighlightEnabled(false);                        //点击交互禁用
        }

        if (type == 2){
            if (index2 > 8){
                System.arraycopy(levelData2,1,levelData2,0,9);
                levelData2[8] = level;
            }else {
                levelData2[index2] = level;
            }
            index2 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData2[i]));
            }
            dataSet2 = new LineDataSet(entries, SSID);
            dataSet2.setColor(color);
            dataSet2.setCircleColor(color);
            dataSet2.setLineWidth(1f);
            dataSet2.setCircleRadius(3f);
            dataSet2.setHighlightEnabled(false);
            dataSet2.setDrawValues(false);
            dataSet2.setDrawCircles(false);
        }

        if (type == 3){
            if (index3 > 8){
                System.arraycopy(levelData3,1,levelData3,0,9);
                levelData3[8] = level;
            }else {
                levelData3[index3] = level;
            }
            index3 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData3[i]));
            }
            dataSet3 = new LineDataSet(entries, SSID);
            dataSet3.setColor(color);
            dataSet3.setCircleColor(color);
            dataSet3.setLineWidth(1f);
            dataSet3.setCircleRadius(3f);
            dataSet3.setHighlightEnabled(false);
            dataSet3.setDrawValues(false);
            dataSet3.setDrawCircles(false);
        }

        if (type == 4){
            if (index4 > 8){
                System.arraycopy(levelData4,1,levelData4,0,9);
                levelData4[8] = level;
            }else {
                levelData4[index4] = level;
            }
            index4 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData4[i]));
            }
            dataSet4 = new LineDataSet(entries, SSID);
            dataSet4.setColor(color);
            dataSet4.setCircleColor(color);
            dataSet4.setLineWidth(1f);
            dataSet4.setCircleRadius(3f);
            dataSet4.setHighlightEnabled(false);
            dataSet4.setDrawValues(false);
            dataSet4.setDrawCircles(false);
        }

        if (type == 5){
            if (index5 > 8){
                System.arraycopy(levelData5,1,levelData5,0,9);
                levelData5[8] = level;
            }else {
                levelData5[index5] = level;
            }
            index5 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData5[i]));
            }
            dataSet5 = new LineDataSet(entries, SSID);
            dataSet5.setColor(color);
            dataSet5.setCircleColor(color);
            dataSet5.setLineWidth(1f);
            dataSet5.setCircleRadius(3f);
            dataSet5.setHighlightEnabled(false);
            dataSet5.setDrawValues(false);
            dataSet5.setDrawCircles(false);
        }

        if (type == 6){
            if (index6 > 8){
                System.arraycopy(levelData6,1,levelData6,0,9);
                levelData6[8] = level;
            }else {
                levelData6[index6] = level;
            }
            index6 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData6[i]));
            }
            dataSet6 = new LineDataSet(entries, SSID);
            dataSet6.setColor(color);
            dataSet6.setCircleColor(color);
            dataSet6.setLineWidth(1f);
            dataSet6.setCircleRadius(3f);
            dataSet6.setHighlightEnabled(false);
            dataSet6.setDrawValues(false);
            dataSet6.setDrawCircles(false);
        }

        if (type == 7){
            if (index7 > 8){
                System.arraycopy(levelData7,1,levelData7,0,9);
                levelData7[8] = level;
            }else {
                levelData7[index7] = level;
            }
            index7 +=1;
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                entries.add(new Entry(i, levelData7[i]));
            }
            dataSet7 = new LineDataSet(entries, SSID);
            dataSet7.setColor(color);
            dataSet7.setCircleColor(color);
            dataSet7.setLineWidth(1f);
            dataSet7.setCircleRadius(3f);
            dataSet7.setHighlightEnabled(false);
            dataSet7.setDrawValues(false);
            dataSet7.setDrawCircles(false);
        }

        // Picks the longest run of non-null data sets starting at dataSet1, since each later check
        // includes every earlier condition and the last match wins. With sets 1, 2 and 4 built,
        // only 1 and 2 are shown; with dataSet1 null, the chart is given null. Because the Handler
        // fills lines in order from 1, the run normally covers every built set.
        LineData lineData = null;

        if (dataSet1 != null){
            lineData = new LineData(dataSet1);
        }

        if (dataSet1 != null && dataSet2 !=null){
            lineData = new LineData(dataSet1,dataSet2);
        }

        if (dataSet1 != null && dataSet2 !=null && dataSet3 !=null){
            lineData = new LineData(dataSet1,dataSet2,dataSet3);
        }

        if (dataSet1 != null && dataSet2 !=null && dataSet3 !=null && dataSet4 !=null){
            lineData = new LineData(dataSet1,dataSet2,dataSet3,dataSet4);
        }

        if (dataSet1 != null && dataSet2 !=null && dataSet3 !=null && dataSet4 !=null && dataSet5 !=null){
            lineData = new LineData(dataSet1,dataSet2,dataSet3,dataSet4,dataSet5);
        }

        if (dataSet1 != null && dataSet2 !=null && dataSet3 !=null && dataSet4 !=null && dataSet5 !=null  && dataSet6 !=null){
            lineData = new LineData(dataSet1,dataSet2,dataSet3,dataSet4,dataSet5,dataSet6);
        }

        if (dataSet1 != null && dataSet2 !=null && dataSet3 !=null && dataSet4 !=null && dataSet5 !=null  && dataSet6 !=null && dataSet7 !=null){
            lineData = new LineData(dataSet1,dataSet2,dataSet3,dataSet4,dataSet5,dataSet6,dataSet7);
        }

        // Replaces the whole chart data and requests a redraw; this runs on the Handler's looper
        // thread.
        mLineChart.setData(lineData);
        mLineChart.invalidate();
    }
//---------------------end---------------------------------


    private void startTimeAndTest(){
        // With one worker thread, ticks never overlap, so each toggle of isOpen finishes before
        // the next tick reads it.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Initial delay 0 and period 1500 ms. Starting with isOpen true, refreshes are posted at
        // 0, 3000 and 6000 ms, and clearing ticks fall at 1500 and 4500 ms.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {                                 //这里设置Timmer选择控制
                if (isOpen){                                    //打开
                    // Only posts the message; reading the scan and drawing happen on the Handler's
                    // thread.
                    mHandler.sendEmptyMessage(0x00);            //调用数据更新ui
                    isOpen = false;
                }else {
                    isOpen = true;                              //关闭
                    if (mWifiManager != null){
                        mWifiManager = null;
                    }
                }
            }
        },0,1500, TimeUnit.MILLISECONDS);           //立即开启，每1500ms执行一次
    }

    private void stopTimeAndTest(){
        if (mExecutor !=null){
            // shutdownNow cancels the periodic task, and nulling the field lets the next onStart
            // create a new executor.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        if (mWifiManager !=null){
            mWifiManager = null;
        }
    }

}
