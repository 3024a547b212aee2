/*
 * A fragment that shows live RAM use and can raise it to a chosen level with native allocations.
 * While the fragment is started, a one-thread scheduler posts message 0 to the handler every
 * second. The handler reads ActivityManager.MemoryInfo, stores free, total and used megabytes in
 * fields, and sets the arc's progress and color. A percentage button starts a Timer that allocates
 * through MemOpUtils each second while the stored used share is below the target; after the target
 * is reached it counts 30 more ticks and then stops. The release button frees the native memory
 * and stops the Timer. onStop does both and also stops the refresh scheduler.
 */
package com.example.memory;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.memory.constom.ArcProgress;
import com.example.memory.constom.DincondFontTextView;
import com.example.memory.utli.MemOpUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MemoryMainActivity extends Fragment implements View.OnClickListener {
    private ArcProgress arcProgress;
    private ActivityManager mAm;

    private DincondFontTextView tvFreeMemory;
    private TextView tvTotalMemoryl;

    private int mTotalMemory;
    private int mFreeMemory;
    private int mUsedMemory;
    //设置填满内存百分比
    private int mFillPercent;
    /**
     * Counted in 1 s timer ticks, so the timer keeps running for about 30 s once the target share
     * has been reached.
     */
    private int mCountDown = 30;
    private ScheduledThreadPoolExecutor mExecutor;
    private Timer mTimer;

    private Button b40,b50,b60,b70,b80,b90;
    private Button release;

    private Context mContext;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set here, because onCreateView uses it next to obtain the
        // ActivityManager.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.memory_main, container, false);

        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        arcProgress = view.findViewById(R.id.arc_progress);

        tvFreeMemory = view.findViewById(R.id.tv_free_memory);
        tvTotalMemoryl = view.findViewById(R.id.tv_total_memory);


        b40 = view.findViewById(R.id.b40);
        b40.setOnClickListener(this);
        b50 = view.findViewById(R.id.b50);
        b50.setOnClickListener(this);
        b60 = view.findViewById(R.id.b60);
        b60.setOnClickListener(this);
        b70 = view.findViewById(R.id.b70);
        b70.setOnClickListener(this);
        b80 = view.findViewById(R.id.b80);
        b80.setOnClickListener(this);
        b90 = view.findViewById(R.id.b90);
        b90.setOnClickListener(this);
        release = view.findViewById(R.id.release);
        release.setOnClickListener(this);

        return view;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0){
                setData();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The refresh starts on every onStart. onStop shuts it down and nulls it, so repeated
        // start/stop cycles don't stack schedulers.
        startTime();
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        if (mExecutor != null){
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        // Native memory is freed on stop, so a fill does not outlive the visible screen.
        MemOpUtils.free();
    }

    /**
     * 配置数据
     */
    private void setData() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mAm.getMemoryInfo(mi);

        //可用内存
        mFreeMemory = (int) (mi.availMem / 1024 / 1024);
        //总内存
        mTotalMemory = (int) (mi.totalMem / 1024 / 1024);

        //已使用内存
        mUsedMemory = mTotalMemory - mFreeMemory;
        //使用百分比
        int usedPercent = mUsedMemory * 100 / mTotalMemory;

        arcProgress.setProgress(usedPercent);

        // At 70% or more the arc is red, from 50 to 69 it is orange, and below 50 it is green.
        if (usedPercent >= 70) {
            arcProgress.setFinishedStrokeColor(getResources().getColor(R.color.red));
        } else if (usedPercent >= 50) {
            arcProgress.setFinishedStrokeColor(getResources().getColor(R.color.orange));
        } else {
            arcProgress.setFinishedStrokeColor(getResources().getColor(R.color.green));
        }

        tvFreeMemory.setText(mFreeMemory + "");
        tvTotalMemoryl.setText(mTotalMemory + "");

    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs, so each click is matched against every id; only one can
        // equal the view's id.
        if (v.getId() == R.id.b40){
            mFillPercent = 40;
            setMemSize();
        }
        if (v.getId() == R.id.b50){
            mFillPercent = 50;
            setMemSize();
        }
        if (v.getId() == R.id.b60){
            mFillPercent = 60;
            setMemSize();
        }
        if (v.getId() == R.id.b70){
            mFillPercent = 70;
            setMemSize();
        }
        if (v.getId() == R.id.b80){
            mFillPercent = 80;
            setMemSize();
        }
        if (v.getId() == R.id.b90){
            mFillPercent = 90;
            setMemSize();
        }

        if (v.getId() == R.id.release){
            MemOpUtils.free();

            // Release stops the fill timer, but the once-a-second refresh keeps running, so the
            // display updates as memory is freed.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /*设置内存大小并等待30S内存占比小于设置值*/
    private void setMemSize(){
        // An earlier press's timer stops and the count restarts at 30, before the new timer starts.
        mCountDown = 30;
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A Timer that has been cancelled cannot be reused, so every press creates a new one.
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //占比小于设置的百分比,开始分配内存
                if (mUsedMemory*100/mTotalMemory < mFillPercent){
                    MemOpUtils.malloc(10);

                }else {
                    // The countdown is not reset if usage falls back below the target; allocations
                    // simply resume and the remaining count carries over.
                    if (mCountDown > 0){
                        mCountDown -- ;
                    }else {
                        // mTimer may already have been nulled by release or onStop on the main
                        // thread, hence the null check.
                        if (mTimer != null){
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                }
            }
        },1000,1000);

    }

    private void startTime(){
        // The initial delay of 0 gives the first refresh at once, followed by one every 1000 ms.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d("stcLog","kaishi");
                // The refresh is sent through the handler because setData updates views and this
                // runs on the executor's thread.
                mHandler.sendEmptyMessage(0);
            }
        },0,1000, TimeUnit.MILLISECONDS);
    }
}
