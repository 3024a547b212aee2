/*
 * Runs a closure on the thread that executes this task, then delivers its result or thrown error
 * to a callback closure on a reply loop. If the task is canceled, the result goes to an optional
 * release closure instead. run() publishes result, error and the running loop under this task's
 * monitor and posts a RelayTask. relay() then fills the callback's two params and runs it or, if
 * canceled meanwhile, posts the release closure to the loop that did the work. onCancelLocked
 * covers a cancel landing between those two steps. A non-null mReleaseLoop marks a published
 * result that nobody has taken yet.
 */
package ashy.earl.common.task;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.closure.Closure1_0;
import ashy.earl.common.closure.Closure2_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;

/**
 * 执行运行块，并把结果{@code R}或异常{@code E}投递回回复消息队列中的结束块的Task<br/>
 * 任务被取消时，通过释放块释放已得到的结果<br/>
 * */
public class RarTask extends Task{
    /**
     * Error thrown by the run closure; it becomes the callback's second param and stays null after
     * a normal return.
     */
    private Throwable mError;
    /**运行结束时所在的消息队列**/
    private MessageLoop mReleaseLoop;
    private Task mReplyTask;
    private Object mResult;
    private final MessageLoop mReplyLoop;
    /**运行块**/
    private final Closure mRunClosure;
    /**结束块**/
    private final Closure2_0 mCallbackClosure;
    /**释放块，用来在任务被取消时释放运行块的结果**/
    private final Closure1_0 mReleaseClosure;
    
    /**
     * Replies on the given loop and throws IllegalAccessError when it is null; with no release
     * closure kept, a result produced after a cancel is simply dropped.
     */
    public  <R, E extends Throwable> RarTask(Closure<?, R, ?, E> runClosure, Closure2_0<?, ?, R, E> callbackClosure, MessageLoop replyLoop){
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = null;
        mReplyLoop = replyLoop;
        if(mReplyLoop == null){
            throw new IllegalAccessError("Current thread no loop attached!");
        }
    }
    
    /**
     * Replies on the constructing thread's current loop, so this must be called on a thread that
     * has a MessageLoop attached.
     */
    public  <R, E extends Throwable> RarTask(Closure<?, R, ?, E> runClosure, Closure2_0<?, ?, R, E> callbackClosure){
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = null;
        mReplyLoop = MessageLoop.current();
        if(mReplyLoop == null){
            throw new IllegalAccessError("Current thread no loop attached!");
        }
    }
    
    /**
     * Like the two-argument form, plus a release closure that receives the result when a cancel
     * wins over the callback.
     */
    public  <R, E extends Throwable> RarTask(Closure<?, R, ?, E> runClosure, Closure2_0<?, ?, R, E> callbackClosure, Closure1_0<?, ?, R> releaseClosure){
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = releaseClosure;
        mReplyLoop = MessageLoop.current();
        if(mReplyLoop == null){
            throw new IllegalAccessError("Current thread no loop attached!");
        }
    }
    
    @Override
    public void run(){
        // Canceled before starting: the run closure neither runs nor is recycled.
        if(isCanceled()){
            return;
        }
        Object result = null;
        Throwable error = null;
        try{
            result = mRunClosure.run();
        } catch(Throwable e){
            error = e;
            synchronized(this){
                if(!isCanceled()) {
                    mError = error;
                }
            }
        } finally {
            mRunClosure.recycle();
        }
        // The cancel check and publishing share the monitor that relay() also takes, so the reply
        // task never sees a half-published result.
        synchronized (this) {
            if(!isCanceled()) {
                mResult = result;
                mError = error;
                // Kept so that a later release is posted back to the loop that produced the
                // result.
                mReleaseLoop = MessageLoop.current();
                // Without a callback no relay is posted, but mReleaseLoop stays set, so a later
                // cancel still releases the result.
                if (mCallbackClosure != null) {
                    RelayTask relayTask = new RelayTask();
                    mReplyTask = relayTask;
                    mReplyLoop.postTask(relayTask);
                }
            } else {
                // Canceled while running: the release runs right here on the working thread, with
                // a null result when the run closure threw, and the callback is recycled without
                // running.
                if (mReleaseClosure != null) {
                    mReleaseClosure.run(result);
                    mReleaseClosure.recycle();
                }
                if (mCallbackClosure != null) {
                    mCallbackClosure.recycle();
                }
            }
        }
    }
    
    @Override
    protected void onCancelLocked(){
        super.onCancelLocked();
        // Null means run has not published a result yet, the release was already posted, or the
        // callback took the result.
        if(mReleaseLoop == null){
            return;
        }
        if(mReleaseClosure != null){
            ((Params1)mReleaseClosure.getParams()).p1 = mResult;
            mReleaseLoop.postTask(mReleaseClosure.task());
        }
        mReleaseLoop = null;
    }
    
    private class RelayTask extends Task{
        @Override
        public void run(){
            relay();
        }
    
        @Override
        public String toString(){
            return "callback:" + mCallbackClosure;
        }
    }
    
    private void relay(){
        synchronized(this){
            if(isCanceled()){
                // Null here means the release was already posted by onCancelLocked.
                if(mReleaseLoop == null){
                    return;
                }
                if(mReleaseClosure != null){
                    ((Params1)mReleaseClosure.getParams()).p1 = mResult;
                    mReleaseLoop.postTask(mReleaseClosure.task());
                }
                mReleaseLoop = null;
                return;
            } else {
                Params2 params = (Params2) mCallbackClosure.getParams();
                params.p1 = mResult;
                params.p2 = mError;
                // The result is the callback's now, so a later cancel has nothing to release.
                mReleaseLoop = null;
            }
        }
        // Runs after leaving the monitor, so the callback executes without holding this task's
        // lock.
        mCallbackClosure.run();
        mCallbackClosure.recycle();
    }

    @Override
    public String toString(){
        return "Rar-run:" + mRunClosure + "\n    callback:" + mCallbackClosure + "\n    release:" + mReleaseClosure;
    }
}
