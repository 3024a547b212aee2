/*
 * Runs a repeated-playback stress test on two video views: one plays a bundled raw resource, the
 * other streams a fixed network URL. Each panel either loops forever or counts down a play count
 * on every completion, with counts read from an EditText and defaulting to 50. When launched with
 * the "isauto" extra, it hides the count inputs and starts the network loop at once. When both
 * counters reach zero, it takes the next test type and count from the lists passed in, launches
 * the matching activity, and finishes. A shared error counter, fed by both players' error
 * listeners, is written to the log when a run finishes.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.MyVideoView;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.socks.library.KLog;

import java.util.ArrayList;

public class VideoPressureActivity extends AppCompatActivity implements View.OnClickListener ,View.OnFocusChangeListener
{
    private Context mContext;
    private MyVideoView localVideo;
    private EditText localNumber;
    private Button localLimitNumberDetection;
    /**
     * Remaining local plays in limit mode, decremented once per completion; betweenIsZero only
     * acts when this and openNetMediaNumber are both 0.
     */
    private int openLocalMediaNumber = 50;
    /**
     * Either "limit" or "infinite"; the completion listener compares it with equals to decide
     * whether to count down.
     */
    private String isLocalLimitMedia = "limit";
    private MyVideoView netVideo;
    private EditText netNumber;
    /**
     * Playback errors from both panels together; every click resets it, so the logged total covers
     * only plays since the last tap.
     */
    private int error = 0;
    private int openNetMediaNumber = 50;
    private String isNetLimitMedia = "limit";
    /**
     * The network source used by netMediaPlay; each network start button and auto mode reassign
     * this same URL before playing.
     */
    private String netChangeVideoAddr = "http://media-cdn.example/ds/sample/sample_video.mp4";
    private boolean isAuto;
    /**
     * mListType and mListNumber are parallel queues of the remaining auto-mode tests: index 0 of
     * each is the next test, and both are removed together.
     */
    private ArrayList<String> mListType;
    private ArrayList<Integer> mListNumber;
    private Button netLimitNumberDetection;
    private EditText netVideoAddr;
    private TextView netText;
    private InputMethodManager imm = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_pressure);
        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Resets the shared error counter when the activity is destroyed.
        error = 0;
    }

    /**
     * 初始化控件
     */
    private void init()
    {
        mContext = this;

        Button localCloseAndExit;
        localVideo = findViewById(R.id.loacl_video);
        localNumber = findViewById(R.id.local_number);
        localNumber.setOnClickListener(this);
        localNumber.setOnFocusChangeListener(this);
        localLimitNumberDetection = findViewById(R.id.local_number_detection);
        localLimitNumberDetection.setOnClickListener(this);
        Button localInfiniteNumberDetection;
        localInfiniteNumberDetection = findViewById(R.id.local_infinite_number_detection);
        localInfiniteNumberDetection.setOnClickListener(this);
         localCloseAndExit = findViewById(R.id.local_close_and_exit);
        localCloseAndExit.setOnClickListener(this);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        netVideo = findViewById(R.id.net_video);
        netNumber = findViewById(R.id.net_number);
        netNumber.setOnClickListener(this);
        netNumber.setOnFocusChangeListener(this);

        Button netInfiniteNumberDetection;
        Button netCloseAndExit;

        netVideoAddr = findViewById(R.id.net_video_addr);
        netLimitNumberDetection = findViewById(R.id.net_number_detection);
        netLimitNumberDetection.setOnClickListener(this);
        netInfiniteNumberDetection = findViewById(R.id.net_infinite_number_detection);
        netInfiniteNumberDetection.setOnClickListener(this);
        netCloseAndExit = findViewById(R.id.net_close_and_exit);
        netCloseAndExit.setOnClickListener(this);
        netText = findViewById(R.id.net_text);
        netText.setOnClickListener(this);
        Intent intent = getIntent();
        // A missing extra gives false, so a plain launch is manual mode.
        isAuto = intent.getBooleanExtra("isauto",false);
        if (isAuto) {
            localNumber.setVisibility(View.GONE);
            netNumber.setVisibility(View.GONE);
            mListType = intent.getStringArrayListExtra("listtype");
            mListNumber = intent.getIntegerArrayListExtra("listnumber");
            // A count of 0 or a missing extra falls back to 50: number=0 gives 50 plays, number=20
            // gives 20.
            if ( intent.getIntExtra("number",50) == 0){
                openNetMediaNumber = 50;
            }else {
                openNetMediaNumber = intent.getIntExtra("number",50);
            }
            netText.setVisibility(View.VISIBLE);
            netVideoAddr.setVisibility(View.GONE);
            // The hidden net count field and the label are filled so the screen shows the count
            // that auto mode will run down.
            netNumber.setText(String.valueOf(openNetMediaNumber));
            netLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number),openNetMediaNumber));
            isNetLimitMedia = "limit";
            netChangeVideoAddr = "http://media-cdn.example/ds/sample/sample_video.mp4";

            // Auto mode starts the network loop at once; the local panel stays idle, with no plays
            // left for betweenIsZero to wait on.
            openLocalMediaNumber = 0;
            netMediaPlay();
        }else {
            localNumber.setVisibility(View.VISIBLE);
            netNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext,"video detection is manual");
        }
        // Gives focus to the close button, so neither EditText starts focused and onFocusChange
        // does not raise the keyboard on launch.
        localCloseAndExit.requestFocus();
    }


    @Override
    public void onClick(View v)
    {
        error = 0;
        switch (v.getId()){
            case R.id.local_number:
                showSoftInput(localNumber);
                break;
            case R.id.local_number_detection:
                // Empty text means the default of 50; otherwise the text is parsed as a decimal
                // int, so "12" gives 12 plays.
                String localTargetNumber = localNumber.getText().toString().trim();
                if (TextUtils.isEmpty(localTargetNumber)){
                    openLocalMediaNumber = 50;
                }else {
                    openLocalMediaNumber = Integer.parseInt(localTargetNumber);
                }
                localLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number),openLocalMediaNumber));
                isLocalLimitMedia = "limit";
                MothedUtils.writeFile(mContext,"video limit detection local number:"+openLocalMediaNumber);

                // A count of 0 or less only updates the label and starts no playback.
                if (openLocalMediaNumber > 0){
                    localMediaPlay();
                }
                break;
            case R.id.local_infinite_number_detection:
                MothedUtils.writeFile(mContext,"video infinite detection local");
                // Infinite mode leaves openLocalMediaNumber untouched, so the completion listener
                // never counts down and this panel never reaches betweenIsZero.
                isLocalLimitMedia = "infinite";
                localMediaPlay();
                break;
            // Resets both panels to their defaults and suspends both video views before finishing,
            // whichever panel's close button was pressed.
            case R.id.local_close_and_exit:
                MothedUtils.writeFile(mContext,"close between local and net video,video release");
                netText.setVisibility(View.VISIBLE);
                netVideoAddr.setVisibility(View.GONE);

                netVideoAddr.setText("");
                openLocalMediaNumber = 50;
                localNumber.setText("");
                localLimitNumberDetection.setText(getString(R.string.detection_nember_50));
                localVideo.suspend();

                openNetMediaNumber = 50;
                netNumber.setText("");
                netVideo.suspend();
                netLimitNumberDetection.setText(getString(R.string.detection_nember_50));
                finish();
                break;
            case R.id.net_number:
                showSoftInput(netNumber);
                break;
            // Mirrors the local limit case for the network panel, also swapping the address field
            // back to its label.
            case R.id.net_number_detection:
                netText.setVisibility(View.VISIBLE);
                netVideoAddr.setVisibility(View.GONE);
                String netTargetNumber = netNumber.getText().toString().trim();

                if (TextUtils.isEmpty(netTargetNumber)){
                    openNetMediaNumber = 50;
                }else {
                    openNetMediaNumber = Integer.parseInt(netTargetNumber);
                }
                netLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number),openNetMediaNumber));
                isNetLimitMedia = "limit";

                netChangeVideoAddr = "http://media-cdn.example/ds/sample/sample_video.mp4";
                MothedUtils.writeFile(mContext,"video limit detection net number:"+openNetMediaNumber+",net address:"+netChangeVideoAddr);

                if (openNetMediaNumber > 0){
                    netMediaPlay();
                }
                break;
            case R.id.net_infinite_number_detection:
                netText.setVisibility(View.VISIBLE);
                netVideoAddr.setVisibility(View.GONE);
                isNetLimitMedia = "infinite";
                netChangeVideoAddr = "http://media-cdn.example/ds/sample/sample_video.mp4";
                MothedUtils.writeFile(mContext,"video infinite detection net address:"+netChangeVideoAddr);
                KLog.d("stcLog",netChangeVideoAddr);
                netMediaPlay();
                break;
            // Same reset as the local close button, done in network-then-local order, then
            // finishes.
            case R.id.net_close_and_exit:
                netText.setVisibility(View.VISIBLE);
                netVideoAddr.setVisibility(View.GONE);

                openNetMediaNumber = 50;
                netVideoAddr.setText("");
                netNumber.setText("");
                netVideo.suspend();
                netLimitNumberDetection.setText(getString(R.string.detection_nember_50));

                openLocalMediaNumber = 50;
                localNumber.setText("");
                localLimitNumberDetection.setText(getString(R.string.detection_nember_50));
                localVideo.suspend();
                finish();
                break;
            // Tapping the label swaps it for the address field; the other network cases swap them
            // back.
            case R.id.net_text:
                netText.setVisibility(View.GONE);
                netVideoAddr.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * local video
     */
    private void localMediaPlay()
    {
        // Builds an android.resource URI from the package name and the raw resource id of the
        // bundled clip.
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.classic;
        MothedUtils.writeFile(mContext,"local video address :"+uri);
        localVideo.setVideoURI(Uri.parse(uri));
        // Playback starts only once the view reports it is prepared; setting the URI alone does
        // not play.
        localVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                localVideo.start();
            }
        });

        localVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Counting example: a count of 3 goes 3→2 and replays, 2→1 and replays, then 1→0
                // and stops, so the clip plays exactly 3 times.
                if (isLocalLimitMedia.equals("limit"))
                {
                    openLocalMediaNumber--;
                    localLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), openLocalMediaNumber));
                    if (openLocalMediaNumber == 0)
                    {
                        // At zero the player is suspended and the label shows the finished text
                        // before betweenIsZero checks whether the other panel is also done.
                        localVideo.suspend();
                        localLimitNumberDetection.setText(getString(R.string.detection_finish));
                        betweenIsZero();
                        MothedUtils.writeFile(mContext,"local video play finish,error number:"+error);
                        return;
                    }
                }
                // Calling start on a player that has completed plays the same clip again from the
                // beginning, without preparing it again.
                mp.start();
            }
        });
        localVideo.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                error++;
                MothedUtils.writeFile(mContext,"local play error");
                // Returning false counts and logs the error but does not mark it as handled by
                // this listener.
                return false;
            }
        });
    }

    /**
     *net video
     */

    private void netMediaPlay()
    {
        // The listeners are set again on every call, replacing any from an earlier run.
        netVideo.setVideoURI(Uri.parse(netChangeVideoAddr));
        netVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp){
                netVideo.start();
            }
        });
        netVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp){

                // Same countdown rule as the local panel, applied to openNetMediaNumber.
                if (isNetLimitMedia.equals("limit")) {
                    openNetMediaNumber--;
                    netLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), openNetMediaNumber));
                    if (openNetMediaNumber == 0) {
                        netVideo.suspend();
                        netLimitNumberDetection.setText(getString(R.string.detection_finish));
                        betweenIsZero();
                        MothedUtils.writeFile(mContext,"net video play finish,error number:"+error);
                        return;
                    }
                }
                // Instead of restarting the finished player, the loop sets the URI again, so each
                // pass loads the stream anew and the prepared listener above starts it.
                netVideo.setVideoURI(Uri.parse(netChangeVideoAddr));
            }
        });
        netVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra){
                // Logs the error's what and extra codes before counting it.
                KLog.d("stcLog",what,extra);
                error++;
                MothedUtils.writeFile(mContext,"net play error");
                return false;
            }
        });
    }

    /**
     * 自动模式下两路视频都完成后跳转到下一项检测
     */
    private void betweenIsZero(){
        // Both counters must be 0. In manual mode, finishing only the local run leaves the net
        // count at 50, so nothing happens. In auto mode the local count starts at 0, so the
        // network run reaching 0 is enough.
        if (openLocalMediaNumber == 0 && openNetMediaNumber == 0){
            // Outside auto mode, reaching zero on both panels only ends playback; the activity
            // stays open.
            if (isAuto){
                // Empty queues mean the auto chain is over; this returns without finishing, so the
                // activity stays on screen.
                if (mListNumber.isEmpty() || mListType.isEmpty()){
                    MothedUtils.writeFile(mContext,"auto all item complete");
                    return;
                }
                // The head of each queue is read and then removed, so the next activity gets only
                // the rest. For example, types [wifi, reboot] with numbers [10, 3] launch the
                // Wi-Fi test with 10, passing on [reboot] and [3].
                String type =  mListType.get(0);
                int number = mListNumber.get(0);
                mListType.remove(0);
                mListNumber.remove(0);
                MothedUtils.writeFile(mContext,"video play finish,error number:"+error+",next type:"+type+",number:"+number);
                int postionType = -1;
                // Maps the type string to an index; any other string leaves -1, so no activity is
                // launched but finish below still runs.
                switch (type){

                    case "camera":
                        postionType = 0;
                        break;
                    case "wifi":
                        postionType = 1;
                        break;
                    case "brightness":
                        postionType = 2;
                        break;
                    case "video":
                        postionType = 3;
                        break;
                    case "volume":
                        postionType = 4;
                        break;
                    case "reboot":
                        postionType = 5;
                        break;
                }
                switch (postionType){

                    case 0:
                        MothedUtils.jumpDataActivity(mContext,CameraPressureActivity.class,number,mListType,mListNumber);
                        break;
                    case 1:
                        MothedUtils.jumpDataActivity(mContext,WifiPressureActivity.class,number,mListType,mListNumber);
                        break;
                    case 2:
                        MothedUtils.jumpDataActivity(mContext,BrightnessPressureActivity.class,number,mListType,mListNumber);
                        break;
                    case 3:
                        // A "video" entry starts a new instance of this same activity with the
                        // next count.
                        MothedUtils.jumpDataActivity(mContext,VideoPressureActivity.class,number,mListType,mListNumber);
                        break;
                    case 4:
                        MothedUtils.jumpDataActivity(mContext,VolumePressureActivity.class,number,mListType,mListNumber);
                        break;
                    case 5:
                        MothedUtils.jumpDataActivity(mContext,RebootPressureActivity.class,number,mListType,mListNumber);
                        break;
                }
                // Closes this test once the next one has been started, or after an unknown type.
                finish();
            }

        }
    }

    /**
     * 显示输入法
     */
    private void showSoftInput(final View view){

        // requestFocus on a view without focus fires onFocusChange, which calls back here once. In
        // that nested call the view already has focus, so it does not fire again and the keyboard
        // request is simply made twice.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
        // Asks for the keyboard again after 200 ms, using the imm obtained in init.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view,0);
            }
        }, 200);
    }

    /**
     * 隐藏输入法
     */
    private void hideSoftInputFromWindow(final View view){
        // Focus is cleared at once, but the keyboard is hidden 200 ms later using the view's
        // window token.
        view.clearFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }
        }, 200);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){
        KLog.d("stcLog");
        // Shows the keyboard when either count field gains focus and hides it when the field loses
        // focus.
        if (hasFocus){
            showSoftInput(v);
        }else {
            hideSoftInputFromWindow(v);
        }
    }
}
