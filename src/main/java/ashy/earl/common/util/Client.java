/*
 * Manages a bound connection from this app to a service in another package, tracking it as a state
 * machine whose changes go to a subclass hook and to registered listeners. connectService starts
 * the first bind. From then on, connectServiceInner is re-entered through reconnectServerIfNeed
 * after binder death, a service disconnect, a package change or a bind timeout. Binder-thread
 * death notices are posted to the main loop, so state handling happens there. The service
 * interface is read and written under this object's monitor, while listener callbacks run after
 * the monitor is released. Subclasses convert the binder, clean up on death and react to state
 * changes.
 */
package ashy.earl.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.BinderThread;
import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 负责管理到远端的连接<br/>
 */
public abstract class Client<I extends IInterface>{
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Values 4 to 6 say why no connection attempt is pending; connectServiceInner picks one of
     * them when a bind cannot start.
     */
    public static final int STATE_SERVIER_NOT_INSTALL = 4;
    public static final int STATE_SERVIER_DISABLED = 5;
    public static final int STATE_SERVIER_CANT_BIND = 6;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            STATE_DISCONNECTED,
            STATE_CONNECTING,
            STATE_CONNECTED,
            STATE_SERVIER_NOT_INSTALL,
            STATE_SERVIER_DISABLED,
            STATE_SERVIER_CANT_BIND
    })
    public @interface State {}
    
    /**
     * 5 * 1000 = 5000, the delay handed to postTaskDelayed before a bind still in STATE_CONNECTING
     * is given up and retried.
     */
    private static final long BIND_SERVICE_TIMEOUT = 5 * 1000;
    protected final MessageLoop mMainLoop = App.getMainLoop();
    private final String mServicePkg;
    private final String mLogTag;
    private final String mLogPrefix;
    private final Intent mServiceIntent;
    
    private Context mAppContext;
    /**
     * Built by onServiceConnectedLocked and guarded by this object's monitor; null whenever no
     * live connection is held.
     */
    private I mService;
    
    /**
     * Pending bind-timeout task; connectServiceInner cancels the previous one before posting a new
     * one, so at most one stays queued.
     */
    private Task mTimoutTask;
    /**
     * 是否调用过{@link #connectService(Context)}。
     * 置true后不会置false。
     */
    private volatile boolean mConnectRequested;
    @State
    private int mState = STATE_DISCONNECTED;
    
    private ModifyList<ServiceListener> mListeners = new ModifyList<>();
    
    public interface ServiceListener{
        void onStateChanged(@State int state);
    }
    
    /**
     * @param servicePkg 服务程序包名
     * @param serviceClassName 用于绑定的Service的类名
     * @param logPrefix 日志前缀
     */
    protected Client(String servicePkg, String serviceClassName, String logTag, String logPrefix){
        mServicePkg = servicePkg;
        mLogTag = logTag;
        mLogPrefix = logPrefix;
        mServiceIntent = new Intent();
        mServiceIntent.setClassName(servicePkg, serviceClassName);
    }
    
    protected Client(String servicePkg, String serviceClassName, String logTag){
        this(servicePkg, serviceClassName, logTag, "");
    }
    
    @MainThread
    public void connectService(@NonNull Context context){
        Util.throwIfNotMainThread();
        // Repeat calls are ignored, so the app context and the package listener are set up only
        // once.
        if(mConnectRequested){
            return;
        }
        mAppContext = context.getApplicationContext();
        PackageChangeHelper.get(context).addListener(mPackageListener);
        connectServiceInner();
        // Set only after the first bind attempt, so any reconnectServerIfNeed call made during
        // that attempt does nothing.
        mConnectRequested = true;
    }
    
    @AnyThread
    public boolean isConnectRequested(){
        return mConnectRequested;
    }
    
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder){
            synchronized (Client.this) {
                try {
                    mService = onServiceConnectedLocked(binder);
                    binder.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    // A failed linkToDeath sets DISCONNECTED directly, without notifying
                    // listeners, and then tries to bind again.
                    mService = null;
                    mState = STATE_DISCONNECTED;
                    reconnectServerIfNeed();
                    return;
                }
                // The pending timeout task stays queued, but it does nothing once the state is no
                // longer CONNECTING.
                setState(STATE_CONNECTED);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName cn){
           serviceDied();
        }
    };
    
    private PackageChangeHelper.PackageListener mPackageListener = new PackageChangeHelper.PackageListener(PackageChangeHelper.REASON_ALL){
        @Override
        protected void onPackageChagned(@NonNull PackageChangeHelper.ExtraInfo extraInfo){
            // Any package change the helper reports triggers a retry, which is skipped unless a
            // connection was requested and none is up or pending.
            reconnectServerIfNeed();
        }
    };
    
    private static final Method0_0<Client, Void> serviceDied = new Method0_0<Client, Void>(Client.class, "serviceDied") {
        @Override
        public Void run(Client client, @NonNull Params0 params) {
            client.serviceDied();
            return null;
        }
    };
    
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient(){
        @Override
        @BinderThread
        public void binderDied(){
            // Death is reported on a binder thread, so handling moves to the main loop, the thread
            // serviceDied expects.
            mMainLoop.postTask(Earl.bind(serviceDied, Client.this).task());
        }
    };
    
    protected synchronized I service(){
        return mService;
    }
    
    @MainThread
    private void serviceDied(){
        synchronized (this) {
            if (mService == null) {//尚未重连客户端
                return;
            }
            if(mState == STATE_CONNECTING){//正在连接
                return;
            }
            if (mService.asBinder().isBinderAlive()) {// 业务端被重新拉起
                return;
            }
            // Reached only when the binder is dead and no connect is in progress; the subclass
            // cleanup runs under the monitor, but listeners are notified after it is released.
            mService = null;
            onServiceDiedLocked();
        }
        setState(STATE_DISCONNECTED);
        reconnectServerIfNeed();
    }
    
    private void setState(@State int state){
        synchronized (this){
            // Setting the same state twice notifies nobody.
            if(mState == state){
                return;
            }
            if(L.loggable(mLogTag, L.DEBUG)){
                L.d(mLogTag, "%s~ state changed: %s -> %s", mLogPrefix, stateToString(mState), stateToString(state));
            }
            mState = state;
        }
        // The subclass hook runs first and the listeners after it, both on the caller's thread and
        // outside the monitor.
        onStateChanged(state);
        for(ServiceListener listener : mListeners){
            listener.onStateChanged(state);
        }
    }
    
    public synchronized @State int getState(){
        return mState;
    }
    
    public static String stateToString(@State int state){
        switch(state){
            case STATE_DISCONNECTED:
                return "disconnected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_CONNECTED:
                return "connected";
            case STATE_SERVIER_NOT_INSTALL:
                return "server-not-install";
            case STATE_SERVIER_DISABLED:
                return "server-disabled";
            case STATE_SERVIER_CANT_BIND:
                return "server-cant-bind";
        }
        // Unlisted values fall through, e.g. 7 gives "unknow-7".
        return "unknow-" + state;
    }
    
    private void reconnectServerIfNeed(){
        if(!mConnectRequested){
            return;
        }
        // A bind already up or pending is left alone, so repeated triggers do not stack
        // bindService calls.
        if(mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
            return;
        }
        connectServiceInner();
    }
    
    /**
     * 与服务建立连接{@link Context#bindService(Intent, ServiceConnection, int)}
     */
    private void connectServiceInner(){
        // The install check comes first, and a refused bind is split into disabled versus any
        // other cause, so listeners learn why no connection is pending.
        if(!isServerInstalled()) {
            setState(STATE_SERVIER_NOT_INSTALL);
            return;
        }
        if(!mAppContext.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            if(isServerDisabled()) {
                setState(STATE_SERVIER_DISABLED);
            } else {
                setState(STATE_SERVIER_CANT_BIND);
            }
            return;
        }
        setState(STATE_CONNECTING);
        // Only the latest bind attempt can time out, because the earlier timeout is canceled
        // before the new one is posted.
        if(mTimoutTask != null){
            mTimoutTask.cancel();
        }
        mTimoutTask = Earl.bind(didConnectServiceTimeout, this).task();
        mMainLoop.postTaskDelayed(mTimoutTask, BIND_SERVICE_TIMEOUT);
    }
    
    private static final Method0_0<Client, Void> didConnectServiceTimeout = new Method0_0<Client, Void>(Client.class, "didConnectServiceTimeout") {
        @Override
        public Void run(Client client, @NonNull Params0 params) {
            client.didConnectServiceTimeout();
            return null;
        }
    };
    
    private void didConnectServiceTimeout(){
        mTimoutTask = null;
        if(mState != STATE_CONNECTING){
            return;
        }
        // The state is set directly rather than through setState, so listeners last saw
        // CONNECTING; the retry's setState(CONNECTING) notifies them again because the stored
        // state now differs.
        mState = STATE_DISCONNECTED;
        if(L.loggable(mLogTag, L.DEBUG)){
            L.d(mLogTag, "%s~ didConnectServiceTimeout, may be reconnect...", mLogPrefix);
        }
        reconnectServerIfNeed();
    }
    
    public boolean isServerInstalled(){
        try{
            mAppContext.getPackageManager().getPackageInfo(mServicePkg, 0);
        } catch(PackageManager.NameNotFoundException e){
            return false;
        }
        return true;
    }
    
    public boolean isServerDisabled(){
        try{
            ApplicationInfo appInfo = mAppContext.getPackageManager().getApplicationInfo(mServicePkg, 0);
            return !appInfo.enabled;
        } catch(PackageManager.NameNotFoundException e){
            // A missing package counts as not disabled, which is why connectServiceInner checks
            // installation before relying on this.
            return false;
        }
    }
    
    @MainThread
    public void addServiceListener(ServiceListener l){
        Util.throwIfNotMainThread();
        mListeners.add(l);
    }
    
    @MainThread
    public void removeServiceListener(ServiceListener l){
        Util.throwIfNotMainThread();
        mListeners.remove(l);
    }
    
    /**
     * 服务绑定成功后，持有锁时调用，把{@code binder}转换为服务接口
     * */
    protected abstract I onServiceConnectedLocked(IBinder binder) throws RemoteException;
    
    protected abstract void onServiceDiedLocked();
    
    /**
     * Lets subclass methods reject calls made before connectService; the error message starts with
     * the given caller name.
     */
    protected void throwIfNotRequestConnectService(String caller){
        if(!mConnectRequested){
            throw new IllegalAccessError(caller + " before connect service!");
        }
    }
    
    protected abstract void onStateChanged(@State int newState);
}
