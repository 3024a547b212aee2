/*
 * Runs a factory hardware self-test screen on one activity. It shows device identity, a live clock
 * and network details, and checks each part in its own way: Wi-Fi through a scan, SD card and USB
 * host through a test file written and read back, serial ports through an echo loop on a
 * background thread, the camera through a preview, the microphone through a timed recording and
 * playback, and keys through two KeyTestView panels. onCreate wires views and services through
 * init and asks for USB permission, and each onResume runs startTest and, if ports were found,
 * starts a ComTestThread. The static path strings, canRun flags and isCurrentUI are shared between
 * the UI thread and that thread, and onPause ends the thread by clearing isCurrentUI.
 */
package com.dorsazo.factorydetection.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.github.mjdev.libaums.partition.Partition;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.broadcast.NetBroadcast;
import com.dorsazo.factorydetection.broadcast.StorageBroadCast;
import com.dorsazo.factorydetection.custom.Constant;
import com.dorsazo.factorydetection.custom.ConstomTextView;
import com.dorsazo.factorydetection.custom.KeyTestView;
import com.dorsazo.factorydetection.custom.Recorder;
import com.dorsazo.factorydetection.custom.VUMeter;
import com.dorsazo.factorydetection.util.CommonMothed;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.dorsazo.factorydetection.util.NetMethod;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * The activity is the network-state callback for NetBroadcast, the surface callback for the camera
 * preview and the click listener for the buttons it registers in init.
 */
public class MainActivity extends AppCompatActivity implements NetBroadcast.netStateChangeImpl, SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Written to each storage test file and compared after the read-back. The string has no line
     * break and doReadFile joins lines without separators, so only an exact round trip gives an
     * equal string.
     */
    private static final String TEST_STRING = "Rockchip UsbHostTest File";

    /**
     * Last clock text, written on the UI thread at each countdown tick.
     */
    private String time;

    /**
     * saveLogUDisk copies the file of this name from /mnt/sdcard to the root of the USB disk,
     * deleting any file there with the same name first.
     */
    private final static String LOG_NAME = "factorydetection"+".log";
    private Context mContext;

    private WifiManager mWifiManager;
    private MyBroadcastReceiver mWifiReceiver;
    private NetMethod mNetMethod;
    private WifiHandler mWifiHandler;
    /**
     * Set only once a scan returns at least one result. Until then a supplicant-connected
     * broadcast does not mark Wi-Fi as passed.
     */
    private boolean mReadyToTest = false;
    /**
     * Snapshot taken once in init. getIP reads its address, so it does not follow later
     * connections.
     */
    private WifiInfo mWifiInfo;

    private TextView productName, romName, countTime, ipAddress, ethMac, wifiMac, btAddress, serialNumber, ram, stroage;
    private ConstomTextView networkType, wifiTestView, sdCardTestView, usbHostTestView;
    private ScheduledThreadPoolExecutor mExecutor;
    private SurfaceView cameraPreview;
    private SurfaceHolder mSurfaceHolder;
    private View nocamera;
    /**
     * Read in init; at most one camera hides the switch button, so the modulo in onClick is only
     * reached with two or more cameras.
     */
    private int mNumberOfCameras = 0;
    private int mCurrentCameraId = 0;
    private Camera mCameraDevice;
    /**
     * Set true before each open in surfaceChanged and back to false when that open throws.
     */
    private boolean hasCamera = false;
    private Button pressureTest, exit, itemDetection, mSwitchBut;

    private View v = null;
    private WindowManager wm = null;

    private Button recordTestButton;
    private TextView recordText;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; its delayed messages drive the recording countdown.
     */
    private RecordHandler mRecordHandler = new RecordHandler();
    private VUMeter uvMeter;
    private Recorder mRecorder;
    /**
     * Seconds left in the recording countdown: set to RECORD_TIME on start and lowered by one at
     * each tick.
     */
    int mTimes;
    private static final int MSG_TEST_MIC_ING = 0;
    private static final int MSG_TEST_MIC_OVER = 1;
    private static final int MSG_TEST_MIC_START = 2;
    /**
     * With 5 the recording runs about six seconds: START shows 5, ticks at 1 s through 5 s show 5,
     * 4, 3, 2, 1, and the tick at 6 s finds 0 and posts OVER.
     */
    private static final int RECORD_TIME = 5;
    private AudioManager mAudioManager;
    /**
     * Music volume read in init; onPause puts it back after the record test has raised the stream
     * to its maximum.
     */
    private int mOldVolume;
    /**
     * Speakerphone state read at the record click, before it is switched on; onPause turns
     * speakerphone off only when this is true.
     */
    private boolean mSpeakerOn = false;
    private KeyTestView mKeyTestView;
    private KeyTestView mKeyTestView2;

    /**
     * Fetched lazily in InitStorage; its non-null value is what stops InitStorage from running
     * again.
     */
    private StorageManager mStorageManager = null;
    /**
     * Static, so these paths outlive the activity and are visible to other classes; InitStorage
     * sets the defaults and initUsbPath may replace usb_path.
     */
    public static String sdcard_path,usb_path,flash_path;
    /**
     * Parent directory tried first by initUsbPath, then USB_DISK0 to USB_DISK5 in order.
     */
    public static String usb_task = "/mnt/usb_storage";
    public static String usb0_path = "/mnt/usb_storage/USB_DISK0";
    public static String usb1_path = "/mnt/usb_storage/USB_DISK1";
    public static String usb2_path = "/mnt/usb_storage/USB_DISK2";
    public static String usb3_path = "/mnt/usb_storage/USB_DISK3";
    public static String usb4_path = "/mnt/usb_storage/USB_DISK4";
    public static String usb5_path = "/mnt/usb_storage/USB_DISK5";

    /**
     * Three core threads, up to 30, idle extras dropped after 1 second; with a 128-slot queue,
     * extra threads start only once the queue is full. Each initData submits one readDeviceInfo
     * task here.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 30, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128));

    /**
     * Runs on the thread that created the activity. It unpacks the Bundle built off that thread by
     * readDeviceInfo, so the key names here, including "stroage", must match the ones written
     * there. msg.what is not checked.
     */
    @SuppressLint("HandlerLeak")
    private Handler mDeviceInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be the Bundle from readDeviceInfo; any other message on this handler
            // would fail this cast.
            Bundle mBundle = (Bundle) msg.obj;
            ipAddress.setText(mBundle.getString("ip"));
            MothedUtils.writeFile(mContext,"get ip address:"+mBundle.getString("ip"));
            networkType.setText(String.format("%s:%s", getResources().getString(R.string.net_type), mBundle.getString("type")));
            MothedUtils.writeFile(mContext,"get net type:"+mBundle.getString("type"));
            // TextUtils.isEmpty is also true for null, so requireNonNull in the else branch cannot
            // throw. A value such as "aa:bb:cc" is shown as "aa-bb-cc"; an empty one shows the
            // query-failed string.
            if (TextUtils.isEmpty(mBundle.getString("eth"))) {
                ethMac.setText(String.format("Eth Mac:\n %s", mContext.getString(R.string.chaxun_failed)));
            } else {
                ethMac.setText(String.format("Eth Mac:\n %s", Objects.requireNonNull(mBundle.getString("eth")).replace(':', '-')));
            }
            MothedUtils.writeFile(mContext,"get ethernet mac:"+mBundle.getString("eth"));
            if (TextUtils.isEmpty(mBundle.getString("wifi"))) {
                wifiMac.setText(String.format("Wifi Mac: \n%s", mContext.getString(R.string.chaxun_failed)));
            } else {
                wifiMac.setText(String.format("Wifi Mac: \n%s", Objects.requireNonNull(mBundle.getString("wifi")).replace(':', '-')));
            }
            MothedUtils.writeFile(mContext,"get wifi mac:"+mBundle.getString("wifi"));
            if (TextUtils.isEmpty(mBundle.getString("bt"))) {
                btAddress.setText(String.format("Bluetooth Address: \n%s", mContext.getString(R.string.chaxun_failed)));
            } else {
                btAddress.setText(String.format("Bluetooth Address: \n%s", Objects.requireNonNull(mBundle.getString("bt")).replace(':', '-')));
            }
            MothedUtils.writeFile(mContext,"get blurtooth addr:"+mBundle.getString("bt"));
            serialNumber.setText(String.format("Serial Number:\n %s", mBundle.getString("serial")));
            MothedUtils.writeFile(mContext,"get serial number:"+mBundle.getString("serial"));
            ram.setText((mBundle.getString("ram")));
            MothedUtils.writeFile(mContext,"get ram size:"+mBundle.getString("ram"));
            stroage.setText((mBundle.getString("stroage")));
            MothedUtils.writeFile(mContext,"get storage size:"+mBundle.getString("stroage"));
        }
    };

    /**
     * True between onResume and onPause; ComTestThread returns from its loop as soon as it sees
     * false.
     */
    public static boolean isCurrentUI;

    /**
     * Registered by requestUsbPermission. When the broadcast reports a granted permission and
     * carries a device, the log is copied to the USB disk on the thread that delivers the
     * broadcast.
     */
    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device;
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            saveLogUDisk();
                        }
                    }
                }
            }
        }
    };

    /**
     * Broadcast PendingIntent with ACTION_USB_PERMISSION; requestPermission sends its answer back
     * through it to mUsbPermissionActionReceiver.
     */
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;
    /**
     * Keeps registration and unregistration of the permission receiver paired, so onDestroy
     * unregisters only what was registered.
     */
    private boolean mUsbReceiverRegistered;
    private final static String ACTION_USB_PERMISSION = "com.demo.otgusb.USB_PERMISSION";

    /**
     * Uses only the first mass-storage device and its first partition. It replaces the log file in
     * the root directory, copies the local log line by line with '\n' after each line, and writes
     * a success line only after every stream is closed; any exception is logged as a failure
     * instead.
     */
    private void saveLogUDisk() {
        KLog.e("stcLog");
        try {
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mContext);

            if(devices.length==0){
                KLog.e("stcLog");
                return;
            }

            UsbMassStorageDevice usbStorage = devices[0];
            // init must come before getPartitions, which reads the partition table that init
            // loads.
            usbStorage.init();
            List<Partition> partitions = usbStorage.getPartitions();
            if(partitions.size() ==0){
                return;
            }
            Partition p = partitions.get(0);
            FileSystem fileSystem = p.getFileSystem();
            UsbFile currentFile = fileSystem.getRootDirectory();
            // Only the root listing is checked, so a log file of the same name in a subdirectory
            // is left alone.
            for(UsbFile file: currentFile.listFiles()){
                if(file.getName().equals(LOG_NAME)){
                    file.delete();
                }
            }
            UsbFile file = currentFile.createFile(LOG_NAME);
            OutputStream outputStream = UsbFileStreamFactory.createBufferedOutputStream(file, fileSystem);

            FileReader fTemp = new FileReader("/mnt/sdcard/"+LOG_NAME);
            BufferedReader fin = new BufferedReader(fTemp);
            String str = "";
            while((str = fin.readLine())!= null) {
                // readLine drops line endings, so every line, including a last one without a
                // break, ends with a single '\n' in the copy; getBytes uses the platform default
                // charset.
                outputStream.write((str+'\n').getBytes());
            }
            fin.close();
            outputStream.close();
            usbStorage.close();
            MothedUtils.writeFile(mContext,"log save u disk success");
        } catch (Exception e) {
            MothedUtils.writeFile(mContext,"log save u disk failed"+e);
            KLog.e("stcLog",e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        setContentView(R.layout.activity_main);
        // init must run first because it creates mUsbManager and mPermissionIntent, which
        // requestUsbPermission uses.
        init();
        requestUsbPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from an item test that took the network callback over.
        NetBroadcast.setNetStateChangeImpl(this);
        // Runs on every resume, so coming back from DeviceTest or PressureActivity repeats all the
        // checks.
        startTest();
        isCurrentUI = true;
        // canRunComTest is set inside startTest by GetComInfo, so this check has to follow it;
        // each resume starts a new thread.
        if(canRunComTest){
            mComTestThread = new ComTestThread();
            mComTestThread.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        isCurrentUI = false;
        // Each recorder state gets its own cleanup: 0 deletes, 1 stops and clears, 2 stops and
        // deletes; other values leave the recorder alone.
        final int state = mRecorder.state();
        switch (state){
            case 0:
                mRecorder.delete();
                break;
            case 1:
                mRecorder.stop();
                mRecorder.clear();
                break;
            case 2:
                mRecorder.stop();
                mRecorder.delete();
                break;
            default:
                break;
        }
        // Flag 0 asks AudioManager for no volume UI while restoring the level read in init.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
        if(mSpeakerOn){
            mAudioManager.setSpeakerphoneOn(false);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown thread is non-daemon, so stopping it here ends its ticks with the
        // activity.
        stopCountdown();
        unregisterReceiver(mWifiReceiver);
        if (mUsbReceiverRegistered) {
            unregisterReceiver(mUsbPermissionActionReceiver);
        }
        // The camera is released only if surfaceDestroyed or a camera switch has not left this
        // field null.
        if (mCameraDevice != null)
            mCameraDevice.release();

    }

    private void init() {
        // mContext is used for log writes, system services, NetMethod and the USB PendingIntent
        // throughout the class.
        mContext = getBaseContext();
        v = new View(this);
        mNetMethod = new NetMethod(mContext);
        StorageBroadCast.setSdChangeImpl(new SdChange());
        mWifiReceiver = new MyBroadcastReceiver();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);  // 获取窗口管理字段
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read once per activity instance, so onPause always restores the level from creation
        // time.
        mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mWifiHandler = new WifiHandler();
        // NetBroadcast keeps static references; onResume sets the callback again because other
        // screens replace it.
        NetBroadcast.setNetMethod(mNetMethod);
        NetBroadcast.setNetStateChangeImpl(this);
        mWifiInfo = mWifiManager.getConnectionInfo();
        productName =findViewById(R.id.product_name);
        romName =findViewById(R.id.rom_name);
        countTime = findViewById(R.id.count_down);
        ipAddress = findViewById(R.id.ip_address);
        ethMac = findViewById(R.id.ethernet_mac);
        wifiMac = findViewById(R.id.wifi_mac);
        btAddress = findViewById(R.id.bt_address);
        serialNumber = findViewById(R.id.serial_number);
        ram = findViewById(R.id.ram);
        stroage = findViewById(R.id.storage);
        networkType = findViewById(R.id.network_type);
        wifiTestView = findViewById(R.id.wifitestview);
        sdCardTestView = findViewById(R.id.sdcardtestview);
        usbHostTestView = findViewById(R.id.usbhosttestview);
        cameraPreview = findViewById(R.id.camera_preview);
        nocamera = findViewById(R.id.nocamera);
        mSwitchBut = findViewById(R.id.camera_switch_btu);
        mCom1View = findViewById(R.id.tty1);
        mCom2View = findViewById(R.id.tty2);
        mCom3View = findViewById(R.id.tty3);
        mCom4View = findViewById(R.id.tty4);
        pressureTest = findViewById(R.id.pressure);
        exit = findViewById(R.id.closefirstrun);
        itemDetection = findViewById(R.id.singletest);
        uvMeter = findViewById(R.id.uvMeter);
        recordText = findViewById(R.id.recordtext);
        recordTestButton = findViewById(R.id.recordtestbutton);
        recordTestButton.setOnClickListener(this);
        mRecorder = new Recorder();
        uvMeter.setRecorder(mRecorder);
        mKeyTestView = findViewById(R.id.key1);
        mKeyTestView2 = findViewById(R.id.key2);
        // Names and codes are paired by index; if the two arrays differ in length, that panel gets
        // no keys at all.
        if(mKeyNames.length == mKeyCodes.length){
            for(int i = 0; i < mKeyNames.length; i++){
                mKeyTestView.addKey(mKeyNames[i], mKeyCodes[i]);
            }
        }

        if(mKeyName2.length==mKeyCodes2.length){
            for(int i = 0; i < mKeyName2.length; i++){
                mKeyTestView2.addKey(mKeyName2[i],mKeyCodes2[i]);
            }
        }

        itemDetection.setOnClickListener(this);
        pressureTest.setOnClickListener(this);
        exit.setOnClickListener(this);
        mSurfaceHolder = cameraPreview.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mNumberOfCameras = Camera.getNumberOfCameras();
        // With zero or one camera there is nothing to switch to, so the button is removed from
        // layout and from the focus chain built in setFocused.
        if(mNumberOfCameras <= 1){
            mSwitchBut.setVisibility(View.GONE);
        }
        mSwitchBut.setOnClickListener(this);

        //request usb permission
        if(mUsbManager == null ){
            mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        }
        // Request code 0 with no extras; the receiver tells the answer apart only by its action.
        mPermissionIntent = PendingIntent.getBroadcast(mContext,0,new Intent(ACTION_USB_PERMISSION),0);
    }

    /**
     * GetComInfo runs first so canRunComTest is known when onResume checks it, and InitStorage
     * must precede initData because the storage tests read mStorageManager and the path fields.
     */
    private void startTest() {
        GetComInfo();
        InitStorage();
        initData();
        setFocused();
        try {
            // Null parameter types and null arguments select and call the no-argument form of the
            // reflected method.
            Class<?>[] argsClass = null;
            Object[] args = null;
            Method method = mStorageManager.getClass().getMethod("getVolumePaths", argsClass);
            // Each volume path is written to the log file; reflection errors are only printed, so
            // the test screen still comes up.
            String[] volumePaths = (String[]) method.invoke(mStorageManager, args);
            for (String path : volumePaths) {
                MothedUtils.writeFile(mContext,path);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call does anything, because mStorageManager stays non-null afterwards; later
     * resumes keep whatever usb_path SdChange has chosen since.
     */
    private void InitStorage(){
        if(mStorageManager == null){
            mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
            flash_path = "/storage/emulated/legacy";
            sdcard_path = "/storage/emulated/0";
            usb_path = "/mnt/usb_storage";
            initUsbPath(this);
            MothedUtils.writeFile(mContext,flash_path+"\n"+sdcard_path+"\n"+usb_path);
        }
    }

    /**
     * The device details are gathered on the executor because the NetMethod and CommonMothed
     * lookups run off the main thread. The result comes back through mDeviceInfoHandler.
     */
    private void initData() {
        productName.setText(CommonMothed.getProductName());
        MothedUtils.writeFile(mContext,CommonMothed.getProductName());
        romName.setText(CommonMothed.getRomName());
        MothedUtils.writeFile(mContext,CommonMothed.getRomName());
        // Restarts the clock on each resume; getCountdown stops any running clock first.
        getCountdown();
        // readDeviceInfo runs on the pool thread and its Bundle is handed to mDeviceInfoHandler,
        // which fills the views on the activity's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle mBundle = readDeviceInfo();
                Message mMessage = mDeviceInfoHandler.obtainMessage();
                mMessage.what = 0x00;
                mMessage.obj = mBundle;
                mDeviceInfoHandler.sendMessage(mMessage);
            }
        });
        // The Wi-Fi status stays TESTING until MyBroadcastReceiver sees scan results or a
        // connection; nothing in this class sets it to FAILED.
        wifiTestView.setStatus(Constant.DETECTION_STATE.TESTING);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Registered on each call, so every resume registers the same receiver again.
        registerReceiver(mWifiReceiver, intentFilter);
        wifiTestView.setStatus(Constant.DETECTION_STATE.TESTING);
        // Enabling Wi-Fi leads to a WIFI_STATE_CHANGED broadcast; when that reports enabled, the
        // receiver asks WifiHandler to start a scan.
        mWifiManager.setWifiEnabled(true);
        sdCardTestView.setStatus(Constant.DETECTION_STATE.TESTING);
        // Both storage tests do their file writes and reads right here, on the calling thread,
        // before the method returns.
        if(testSdcard()){
            MothedUtils.writeFile(mContext,"sdcard detection success");
            sdCardTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
        }else{
            MothedUtils.writeFile(mContext,"sdcard detection failed");
            sdCardTestView.setStatus(Constant.DETECTION_STATE.FAILED);
        }
        usbHostTestView.setStatus(Constant.DETECTION_STATE.TESTING);
        if(testUSBHost()){
            MothedUtils.writeFile(mContext,"usbhost detection success");
            usbHostTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
        }
        else{
            MothedUtils.writeFile(mContext,"usbhost detection failed");
            usbHostTestView.setStatus(Constant.DETECTION_STATE.FAILED);
        }
        // A blank type fails. Otherwise the label reads "label:type" and passes when the type
        // contains "G", the second literal or "WIFI"; a type such as "4G" passes through the "G"
        // check.
        if (mNetMethod.getNetType().trim().equals("")) {
            networkType.setStatus(Constant.DETECTION_STATE.FAILED);
        } else {
            networkType.setText(String.format("%s:%s", getResources().getString(R.string.net_type), mNetMethod.getNetType() ));
            if (mNetMethod.getNetType().contains("G") || mNetMethod.getNetType().contains("以太网") || mNetMethod.getNetType().contains("WIFI")) {
                networkType.setStatus(Constant.DETECTION_STATE.SUCCEED);
            } else {
                networkType.setStatus(Constant.DETECTION_STATE.FAILED);
            }
        }
    }

    /**
     * Runs on an executor thread. The keys must match the ones mDeviceInfoHandler reads, including
     * "stroage".
     */
    private Bundle readDeviceInfo() {
        Bundle mBundle = new Bundle();
        mBundle.putString("ip", mNetMethod.getLocalIpAddress());
        mBundle.putString("type", mNetMethod.getNetType());
        mBundle.putString("eth", mNetMethod.getEthMac());
        mBundle.putString("wifi", mNetMethod.getRealWifiMac());
        mBundle.putString("bt", mNetMethod.getBtMac());
        mBundle.putString("serial", mNetMethod.getSerialNumber());
        mBundle.putString("ram", CommonMothed.getRamInfo());
        mBundle.putString("stroage", CommonMothed.getTotalInternalMemorySize(mContext));
        return mBundle;
    }

    public String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    @SuppressLint("HandlerLeak")
    class WifiHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0x00:
                    removeMessages(0);
                    mWifiManager.startScan();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The three actions are handled independently. Non-empty scan results pass the Wi-Fi test and
     * set mReadyToTest, and a supplicant connection passes it only after that.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    mWifiHandler.sendEmptyMessage(0);
                }
            }
            if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (connected) {
                    if (mReadyToTest) {
                        wifiTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
                    }
                }
            }
            if  (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)){
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                if (scanResults != null && !scanResults.isEmpty()) {
                    mReadyToTest = true;
                    wifiTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
                }
            }
        }
    }

    /**
     * On Wi-Fi the address comes from the init snapshot in mWifiInfo; otherwise NetMethod supplies
     * it.
     */
    private String getIP(Context context) {
        if (mNetMethod.isWifi(context)) {
            return intToIp(mWifiInfo.getIpAddress());
        } else {
            return mNetMethod.getIpAddress();
        }
    }

    /**
     * Shows the current date and time, updated every 1000 ms starting immediately, on a single
     * non-daemon thread, which replaces the one an earlier call started. The text is set on the UI
     * thread.
     */
    public void getCountdown() {
        KLog.i("stcLog","begin countdown");
        stopCountdown();

        mExecutor = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().namingPattern("countdown").daemon(false).build());

        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        Calendar curDate = Calendar.getInstance();
                        time = formatter.format(curDate.getTime());
                        countTime.setText(time);
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts the tick thread. Nulling the field makes a second call a no-op and
     * lets getCountdown build a fresh executor.
     */
    public void stopCountdown() {
        if (mExecutor != null) {
            KLog.i("stcLog","stop countdown");
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    @Override
    public void showIp(boolean connected) {
        if(connected){
            ipAddress.setText(mNetMethod.getLocalIpAddress());
        }else{
            ipAddress.setText("无网络连接");
        }
    }

    @Override
    public void showNetType(boolean connected) {
        if(connected){
            // Unlike initData this format puts no separator between the label and the type.
            networkType.setText(String.format("%s%s", getResources().getString(R.string.net_type), mNetMethod.getNetType()));
            networkType.setStatus(Constant.DETECTION_STATE.SUCCEED);
        }else{
            networkType.setText(getResources().getString(R.string.net_type));
            networkType.setStatus(Constant.DETECTION_STATE.FAILED);
        }
    }

    /**
     * Keys for the first panel, matched by index with mKeyCodes.
     */
    private String[] mKeyNames = {"POWER","UP","MENU","LEFT","ENTER","RIGHT"};
    private int[] mKeyCodes = {KeyEvent.KEYCODE_POWER,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_MENU,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_DPAD_RIGHT};
    /**
     * Keys for the second panel, matched by index with mKeyCodes2.
     */
    private String[] mKeyName2 = {"HOME","DOWN","BACK","VOLUME-","VOLUME+","MUTE"};
    private int[] mKeyCodes2 = {KeyEvent.KEYCODE_HOME,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_BACK,KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_UP,KeyEvent.KEYCODE_VOLUME_MUTE};
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mKeyTestView.setKeyDown(event.getKeyCode());
                mKeyTestView2.setKeyDown(event.getKeyCode());
                break;
            case KeyEvent.ACTION_UP:
                mKeyTestView.setKeyUp(event.getKeyCode());
                mKeyTestView.requestFocus();
                mKeyTestView.requestFocusFromTouch();
                mKeyTestView2.setKeyUp(event.getKeyCode());
                mKeyTestView2.requestFocus();
                mKeyTestView2.requestFocusFromTouch();

                if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){

                    return true;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                   return true;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_POWER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    // MENU, POWER and ENTER are on the first panel, so that panel is made
                    // focusable and takes focus.
                    mKeyTestView.setFocusable(true);
                    mKeyTestView.setFocusableInTouchMode(true);
                    mKeyTestView.requestFocus();
                    return true;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE){
                        // The volume keys are on the second panel, which gets focus in the same
                        // way.
                        mKeyTestView2.setFocusable(true);
                        mKeyTestView2.setFocusableInTouchMode(true);
                        mKeyTestView2.requestFocus();
                        return true;
                    }

                break;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.singletest:
                startActivity(new Intent(MainActivity.this, DeviceTest.class));
                break;
            case R.id.closefirstrun:
                MothedUtils.deleteLogFile();
                finish();
                break;
            case R.id.pressure:
                startActivity(new Intent(MainActivity.this, PressureActivity.class));
                break;
            case R.id.camera_switch_btu:
                mCameraDevice.stopPreview();
                mCameraDevice.release();
                mCameraDevice = null;
                // Cycles through camera ids: with 2 cameras id 0 becomes 1 and 1 becomes 0.
                mCurrentCameraId = (mCurrentCameraId + 1) % mNumberOfCameras;
                mCameraDevice = Camera.open(mCurrentCameraId);
                // The surface usually lives on through the toggle below, so the new camera takes
                // it over here.
                try {
                    mCameraDevice.setPreviewDisplay(cameraPreview.getHolder());
                    mCameraDevice.startPreview();
                } catch (Exception e) {
                    MothedUtils.writeFile(mContext,"camera preview error:"+e);
                }
                // Hiding and showing the view may fire surfaceDestroyed and surfaceChanged again;
                // surfaceChanged stores the holder anew.
                mSurfaceHolder = null;
                cameraPreview.setVisibility(View.GONE);
                cameraPreview.setVisibility(View.VISIBLE);
                break;
            case R.id.recordtestbutton:
                //set speaker volume to max value
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                //if disable speaker
                mSpeakerOn = mAudioManager.isSpeakerphoneOn();
                if(!mSpeakerOn){
                    mAudioManager.setSpeakerphoneOn(true);
                }
                // The handler starts the recording; the button stays disabled until
                // MSG_TEST_MIC_OVER enables it again.
                mRecordHandler.sendEmptyMessage(MSG_TEST_MIC_START);
                recordTestButton.setEnabled(false);
                break;
            default:
                break;
        }

    }


    /**
     * A countdown state machine on the activity's thread: START begins recording and posts the
     * first tick, each tick shows and lowers mTimes, and OVER stops recording and either plays the
     * sample back or shows an error.
     */
    class RecordHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_TEST_MIC_ING:
                    if (mTimes > 0) {
                        recordText.setText("  " + mTimes + " ");
                        mTimes--;
                        sendEmptyMessageDelayed(MSG_TEST_MIC_ING, 1000);
                    } else {
                        removeMessages(MSG_TEST_MIC_ING);
                        sendEmptyMessage(MSG_TEST_MIC_OVER);
                    }
                    break;
                case MSG_TEST_MIC_OVER:
                    removeMessages(MSG_TEST_MIC_OVER);
                    mRecorder.stopRecording();
                    // A sample length of zero means nothing was captured, so there is no playback
                    // and the error text is shown.
                    if (mRecorder.sampleLength() > 0) {
                        recordText.setText(R.string.HeadsetRecodrSuccess);
                        mRecorder.startPlayback();
                    } else {
                        recordText.setText(R.string.RecordError);
                    }
                    recordTestButton.setEnabled(true);
                    break;
                // START shares this branch with default, so any unknown message code also starts a
                // new recording.
                case MSG_TEST_MIC_START:
                default:
                    removeMessages(MSG_TEST_MIC_START);
                    mTimes = RECORD_TIME;
                    recordText.setText("  " + mTimes + " ");
                    mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, ".amr");
                    sendEmptyMessageDelayed(MSG_TEST_MIC_ING, 1000);
                    break;
            }
            // The meter is redrawn after every message, so while recording it updates about once a
            // second.
            uvMeter.invalidate();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            KLog.d("stcLog","surfaceChanged(),  holder.getSurface() == null");
            return;
        }

        mSurfaceHolder = holder;
        try {
            hasCamera = true;
            nocamera.setVisibility(View.GONE);
            mCameraDevice = Camera.open(mCurrentCameraId);
        } catch (Exception e) {
            hasCamera = false;
            nocamera.setVisibility(View.VISIBLE);
            mSwitchBut.setVisibility(View.GONE);
            MothedUtils.writeFile(mContext,"camera open error:"+e);
            KLog.e("stcLog","camera error:",e);
            return;
        }

        try {
            mCameraDevice.setPreviewDisplay(mSurfaceHolder);
            mCameraDevice.startPreview();
        } catch (Exception e) {
            MothedUtils.writeFile(mContext,"camera preview error:"+e);
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCameraDevice != null) {
            MothedUtils.writeFile(mContext,"release camera");
            mCameraDevice.stopPreview();
            mCameraDevice.release();
        }
        mSurfaceHolder = null;
    }




    /**
     * Installed through StorageBroadCast.setSdChangeImpl in init, so storage broadcasts reach this
     * activity.
     */
    class SdChange implements StorageBroadCast.SdChangeImpl {

        @Override
        public void sdChangeState() {
            // A storage change rechecks both the SD card and the USB host from scratch: the USB
            // path is looked up again, then the write and read-back.
            if(testSdcard()){
               sdCardTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
            }else{
                sdCardTestView.setStatus(Constant.DETECTION_STATE.FAILED);
            }
            initUsbPath(mContext);
            if(testUSBHost()){
                usbHostTestView.setStatus(Constant.DETECTION_STATE.SUCCEED);
            }else{
                usbHostTestView.setStatus(Constant.DETECTION_STATE.FAILED);
            }
        }

        @Override
        public void getUDisk() {
            // The log copy only follows the permission broadcast, so it runs only after a request
            // was made for a device that lacked permission.
            requestUsbPermission();
        }
    }

    /**
     * Reads the system property ro.product.com by reflection as a comma list of device names;
     * spaces are removed and each name gets a "/dev/" prefix. For example "ttyS1, ttyS3" sets
     * str_com1 to "/dev/ttyS1" and str_com2 to "/dev/ttyS3", enables those two ports, and marks
     * their views FAILED until an echo arrives.
     */
    private void GetComInfo(){
        String binding = CommonMothed.getStringInvokeMethod("android.os.SystemProperties","get", "ro.product.com","");

        MothedUtils.writeFile(mContext,"this devices serial port:"+binding);
        if(!binding.equals("")){
            String temp = binding.replace(" ","");
            List <String>list = Arrays.asList(temp.split(","));
            if(list.size()>0) {
                // Set for any non-empty list, including one with more than four names, where the
                // default case leaves every per-port flag and path as before.
                canRunComTest = true;
                switch(list.size()){
                    case 1:
                        str_com1 = "/dev/"+list.get(0);
                        mCom1View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom1View.setText(str_com1);
                        canRunCom1Test = true;
                        break;
                    case 2:
                        str_com1 = "/dev/"+list.get(0);
                        str_com2 = "/dev/"+list.get(1);
                        mCom1View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom2View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom1View.setText(str_com1);
                        mCom2View.setText(str_com2);
                        canRunCom1Test = true;
                        canRunCom2Test = true;
                        break;
                    case 3:
                        str_com1 = "/dev/"+list.get(0);
                        str_com2 = "/dev/"+list.get(1);
                        str_com3 = "/dev/"+list.get(2);
                        mCom1View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom2View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom3View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom1View.setText(str_com1);
                        mCom2View.setText(str_com2);
                        mCom3View.setText(str_com3);
                        canRunCom1Test = true;
                        canRunCom2Test = true;
                        canRunCom3Test = true;
                        break;
                    case 4:
                        str_com1 = "/dev/"+list.get(0);
                        str_com2 = "/dev/"+list.get(1);
                        str_com3 = "/dev/"+list.get(2);
                        str_com4 = "/dev/"+list.get(3);
                        mCom1View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom2View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom3View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom4View.setStatus(Constant.DETECTION_STATE.FAILED);
                        mCom1View.setText(str_com1);
                        mCom2View.setText(str_com2);
                        mCom3View.setText(str_com3);
                        mCom4View.setText(str_com4);
                        canRunCom1Test = true;
                        canRunCom2Test = true;
                        canRunCom3Test = true;
                        canRunCom4Test = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //serial port test
    protected ComTestThread mComTestThread;

    /**
     * Static and only ever set to true in this class, so ports enabled on one resume stay enabled
     * on later ones.
     */
    public static boolean canRunCom1Test;
    public static boolean canRunCom2Test;
    public static boolean canRunCom3Test;
    public static boolean canRunCom4Test;
    public static boolean canRunComTest;

    private ConstomTextView mCom1View = null;
    private ConstomTextView mCom2View = null;
    private ConstomTextView mCom3View = null;
    private ConstomTextView mCom4View = null;
    /**
     * Defaults that GetComInfo replaces. mHandler finds a port's view by comparing against these
     * in order, so with two equal paths only the first view would change.
     */
    public static String str_com1 = "/dev/tty1";
    public static String str_com2 = "/dev/tty2";
    public static String str_com3 = "/dev/tty3";
    public static String str_com4 = "/dev/tty4";
    /**
     * The values 1 and 0 must match the literal cases in mHandler.
     */
    public int MESSAGE_TEST_SUCCESS = 1;
    public int MESSAGE_TEST_FAIL = 0;
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            String port = (String)msg.obj;
            switch (msg.what){
                case 0:
                    if(port.equals(str_com1)){
                        mCom1View.setStatus(Constant.DETECTION_STATE.FAILED);
                    }else if(port.equals(str_com2)){
                        mCom2View.setStatus(Constant.DETECTION_STATE.FAILED);
                    }else if(port.equals(str_com3)){
                        mCom3View.setStatus(Constant.DETECTION_STATE.FAILED);
                    }else if(port.equals(str_com4)){
                        mCom4View.setStatus(Constant.DETECTION_STATE.FAILED);
                    }
                    break;
                case 1:
                    if(port.equals(str_com1)){
                        mCom1View.setStatus(Constant.DETECTION_STATE.SUCCEED);
                    }else if(port.equals(str_com2)){
                        mCom2View.setStatus(Constant.DETECTION_STATE.SUCCEED);
                    }else if(port.equals(str_com3)){
                        mCom3View.setStatus(Constant.DETECTION_STATE.SUCCEED);
                    }else if(port.equals(str_com4)){
                        mCom4View.setStatus(Constant.DETECTION_STATE.SUCCEED);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Loopback test for each enabled serial port that has not passed yet; it keeps retrying while
     * the screen is current.
     */
    class ComTestThread extends Thread {
        private void serialPortTest(String path){
            try {
                byte[] readData = new byte[10];
                byte[] bytes = "test\r\n".getBytes();
                // Opens the port at 115200 baud with flags 0 and sends "test\r\n", then waits 200
                // ms before the first read.
                SerialPort mSerialPort = new SerialPort(new File(path), 115200, 0);
                OutputStream out = mSerialPort.getOutputStream();
                InputStream in = mSerialPort.getInputStream();
                out.write(bytes);
                Thread.sleep(200);
                int i = 0;
                int j = 0;
                j = in.read(readData);
                // keep reading until the echo has at least 4 bytes or the retries run out
                while (j < 4){
                    i ++;
                    Thread.sleep(20);
                    // The temp buffer holds only the room left in readData, so the copy cannot
                    // overrun it: after a 2-byte first read it is 8 bytes. At most 11 retries
                    // follow, about 20 ms apart.
                    byte[] tempdata = new byte[10 - j];
                    int k = in.read(tempdata);
                    if(k > 0){
                        for(int m = 0; m < k; m++){
                            readData[j + m] = tempdata[m];
                        }
                        j += k;
                    }
                    if(i > 10){
                        break;
                    }
                }
                // The port passes only if the bytes received contain "test"; an empty read also
                // reports failure.
                if (j > 0){
                    String temp = new String(readData, 0, j);
                    Message msg = new Message();
                    if(temp.contains(("test"))){
                        msg.what = MESSAGE_TEST_SUCCESS;
                    }else{
                        msg.what = MESSAGE_TEST_FAIL;
                    }
                    msg.obj = path;
                    mHandler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = MESSAGE_TEST_FAIL;
                    msg.obj = path;
                    mHandler.sendMessage(msg);
                }
                out.close();
                in.close();
                mSerialPort.close();
            } catch (Exception e) {
                MothedUtils.writeFile(mContext,"serial test error:"+e);
                e.printStackTrace();
                KLog.d("stcLog",e);
            }
        }

        /**
         * Each pass tests every enabled, not yet passed port and then sleeps 200 ms. The thread
         * returns once canRunComTest or isCurrentUI is false, so onPause ends it.
         */
        public void run() {
            super.run();
            while(!isInterrupted()) {
                if(canRunComTest && isCurrentUI) {
                    try {
                        if (!mCom1View.isSuccess() && canRunCom1Test) {
                            serialPortTest(str_com1);
                        }
                        if (!mCom2View.isSuccess() && canRunCom2Test) {
                            serialPortTest(str_com2);
                        }
                        if (!mCom3View.isSuccess() && canRunCom3Test) {
                            serialPortTest(str_com3);
                        }
                        if (!mCom4View.isSuccess() && canRunCom4Test) {
                            serialPortTest(str_com4);
                        }
                        sleep(200);
                    } catch (Exception e) {
                        MothedUtils.writeFile(mContext,""+e);
                        KLog.d("stcLog",e);
                        e.printStackTrace();
                    }
                }else{
                    return;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The first mounted path wins, checked in order: the parent directory first, then USB_DISK0
     * through USB_DISK5. If none is mounted, usb_path keeps its earlier value.
     */
    private void initUsbPath(Context context){
        if(checkMounted(context,usb_task)){
            usb_path = usb_task;
        }else if(checkMounted(context,usb0_path)){
            usb_path = usb0_path;
        }else if(checkMounted(context,usb1_path)){
            usb_path = usb1_path;
        }else if(checkMounted(context,usb2_path)){
            usb_path = usb2_path;
        }else if(checkMounted(context,usb3_path)){
            usb_path = usb3_path;
        }else if(checkMounted(context,usb4_path)){
            usb_path = usb4_path;
        }else if(checkMounted(context,usb5_path)){
            usb_path = usb5_path;
        }
    }

    /**
     * Calls the volume-state method by reflection. A null path, a reflection error or any state
     * other than MEDIA_MOUNTED gives false, so a read-only mount does not count here.
     */
    public static boolean checkMounted(Context context,String path) {
        if (path == null) {
            return false;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String volumeState = null;
        try {
            volumeState = (String) sm.getClass().getMethod("getVolumeState", String.class).invoke(sm, path);
        } catch (Exception e) {
            MothedUtils.writeFile(context,"getVolumeState mothed invoke error:"+e);
            e.printStackTrace();
            return false;
        }
        if (!Environment.MEDIA_MOUNTED.equals(volumeState)) {
            return false;
        }
        return true;
    }

    /**
     * Mounted and read-only states both pass the first check, and the test directory is then
     * usb_path plus "/test". A null state throws inside the try and gives false.
     */
    public boolean testUSBHost() {
        String externalVolumeState;
        try {

            externalVolumeState  = CommonMothed.getVolumeState(mStorageManager,usb_path);
            if(!externalVolumeState.equals(Environment.MEDIA_MOUNTED) &&
                    !externalVolumeState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
                return false;
            }

        } catch (Exception e) {
            MothedUtils.writeFile(mContext,"invoke error:"+e);
            e.printStackTrace();
            return false;
        }
        return testReadAndWrite(usb_path+"/test");
    }

    public boolean testReadAndWrite(String dir){
        return dotestReadAndWrite(dir);
    }

    /**
     * Creates the directory if needed, replaces any old storagetest.txt, writes TEST_STRING, reads
     * it back and compares. The test file is deleted only on success, and the directory is kept.
     */
    private boolean dotestReadAndWrite(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.isDirectory()) {
            if (!dirFile.mkdirs()) {
                KLog.i("stcLog","failed");
                return false;
            }
        }
        File textFile = new File(dir, "storagetest.txt");
        try {
            if (textFile.exists()) {
                textFile.delete();
            }
            if (!textFile.createNewFile()) {
                return false;
            }
            // doWriteFile only logs its IOException, so a failed write shows up here as a mismatch
            // on the read-back.
            doWriteFile(textFile.getAbsoluteFile().toString());
            // doReadFile returns null on error, and equals(null) is false, so a failed read also
            // fails the test.
            if (!TEST_STRING.equals(doReadFile(textFile.getAbsoluteFile().toString()))) {
                return false;
            }
            textFile.delete();
            return true;
        } catch (IOException e) {
            MothedUtils.writeFile(mContext,"IOException:"+e);
            return false;
        }
    }

    /**
     * The writer uses the platform default charset; TEST_STRING contains only ASCII letters and
     * spaces.
     */
    public void doWriteFile(String path) {
        try {
            OutputStreamWriter outStream =
                    new OutputStreamWriter(new FileOutputStream(path));

            outStream.write(TEST_STRING, 0,
                    TEST_STRING.length());
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            MothedUtils.writeFile(mContext,"IOException:"+e);
            e.printStackTrace();
        }
    }

    /**
     * Line terminators are dropped when lines are joined; any error returns null after logging.
     */
    public String doReadFile(String path) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(
                    path)));
            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            MothedUtils.writeFile(mContext,"IOException:"+e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only MEDIA_MOUNTED passes here, unlike testUSBHost. With the default sdcard_path the test
     * runs in "/storage/emulated/0/test".
     */
    public boolean testSdcard() {
        String externalVolumeState = "";
        boolean mounted;
        try {

            externalVolumeState = CommonMothed.getVolumeState(mStorageManager,sdcard_path);
            KLog.d("stcLog","testSdcard(),externalVolumeState = "+externalVolumeState);
            mounted = externalVolumeState.equals(Environment.MEDIA_MOUNTED);

        } catch (Exception e) {
            MothedUtils.writeFile(mContext,"Exception:"+e);
            e.printStackTrace();
            KLog.e("stcLog",e);
            return false;
        }
        if(!mounted){
            return false;
        }
        return testReadAndWrite(sdcard_path+"/test");
    }

    /**
     * Handles only the first mass-storage device and asks for permission only when it is not
     * already held.
     */
    private void requestUsbPermission(){
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mContext);

        if(devices.length==0){
            return;
        }

        UsbMassStorageDevice usbDevice = devices[0];
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered once, however many disks come; onDestroy unregisters it.
        if (!mUsbReceiverRegistered) {
            registerReceiver(mUsbPermissionActionReceiver,filter);
            mUsbReceiverRegistered = true;
        }
        if(!mUsbManager.hasPermission(usbDevice.getUsbDevice())){
            mUsbManager.requestPermission(usbDevice.getUsbDevice(),mPermissionIntent);
        }

    }

    /**
     * Builds the D-pad focus loop with exit focused first. With the switch visible, Down goes
     * exit, switch, singletest, pressure, exit, Up goes the other way, Left from each leads to the
     * record button, and Right from it leads back to exit.
     */
    private void setFocused(){
        exit.requestFocus();
        exit.setNextFocusUpId(R.id.pressure);
        exit.setNextFocusLeftId(R.id.recordtestbutton);
        if(mSwitchBut.getVisibility() == View.VISIBLE){
            exit.setNextFocusDownId(R.id.camera_switch_btu);
        }else{
            exit.setNextFocusDownId(R.id.singletest);
        }
        pressureTest.setNextFocusDownId(R.id.closefirstrun);
        pressureTest.setNextFocusLeftId(R.id.recordtestbutton);
        pressureTest.setNextFocusUpId(R.id.singletest);
        itemDetection.setNextFocusDownId(R.id.pressure);
        itemDetection.setNextFocusLeftId(R.id.recordtestbutton);
        if(mSwitchBut.getVisibility() == View.VISIBLE){
            itemDetection.setNextFocusUpId(R.id.camera_switch_btu);
        }else {
            itemDetection.setNextFocusUpId(R.id.closefirstrun);
        }
        recordTestButton.setNextFocusRightId(R.id.closefirstrun);
        if(mSwitchBut.getVisibility() == View.VISIBLE){
            mSwitchBut.setNextFocusLeftId(R.id.recordtestbutton);
            mSwitchBut.setNextFocusUpId(R.id.closefirstrun);
            mSwitchBut.setNextFocusDownId(R.id.singletest);
        }
    }


    /**
     * Every key down that reaches the activity is consumed, so Activity's default key handling
     * never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * The same holds for key up, so Back does not close the screen; only the exit button does.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
}
