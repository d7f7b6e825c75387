/*
 * A singleton that sends request operations over the SVC channel of IProtoMgr and routes what
 * comes back to the matching operation or to registered broadcast handlers. Each launch gets an
 * opId and is submitted to a small thread pool. There it waits for the channel to be Ready, is
 * stored in operations, is sent, and gets a timeout posted on the main looper. The watcher set up
 * in the constructor matches responses back to an opId, either through the appData text
 * "YLK<opId>" or through the uri map for the stream record app. Response and timeout both go
 * through popOperation, so whichever removes the entry first is the only one to act.
 */
package com.yy.yylivekit.services;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.yy.yylivekit.Env;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.services.core.Pack;
import com.yy.yylivekit.services.core.Unpack;
import com.yy.yylivekit.services.core.UnpackException;
import com.yy.yylivekit.services.retrystrategies.RetryFixedCounts;
import com.yy.yylivekit.services.retrystrategies.RetryNone;
import com.yy.yylivekit.services.retrystrategies.RetryStrategy;
import com.yy.yylivekit.threading.Dispatcher;
import com.yy.yylivekit.threading.RunInMain;
import com.yy.yylivekit.utils.Cleanup;
import com.yy.yylivekit.utils.Mob;
import com.yy.yylivekit.utils.Triple;
import com.yyproto.base.IWatcher;
import com.yyproto.base.ProtoEvent;
import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.SvcEvent;
import com.yyproto.outlet.SvcRequest;
import com.yyproto.utils.FP;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

/**
 * Service抽象
 *
 * <p>接受{@link Service.Operation}，启动{@code Service}请求<br/>
 * 接受{@link Service.Broadcast}，注册处理{@code Service}广播<br/>
 * <p>
 */
public class Service {

  /*<Job implementation>*/
  /*<api>*/
  //请求调度信息
  interface Job {
    int serviceType();

    int serviceNumber();

    int jobNumber();
  }
  /*</api>*/

  /*<sub>*/
  private static String broadcastID(Broadcast bc) {
    // Registration and delivery both build this key, and it must be identical on each side. For
    // example, type 15013, number 9701 and job 3 give "15013|9701|3". The %s conversion prints the
    // ints with plain toString, so the locale does not change the digits.
    return String.format(Locale.getDefault(), "%s|%s|%s", bc.serviceType(), bc.serviceNumber(), bc.jobNumber());
  }

  /**
   * Builds the same key as the Broadcast overload, but from the ids decoded out of an incoming
   * event, so handleBroadcast can look up what register stored.
   */
  private static String broadcastID(int svcAppID, int majorType, int minorType) {
    return String.format(Locale.getDefault(), "%s|%s|%s", svcAppID, majorType, minorType);
  }
  /*</sub>*/
  /*</Job implementation>*/

  /*<Broadcast implementation>*/
  /*<api>*/
  //广播
  public interface Broadcast extends Job {
    void process(Unpack unpack);
  }
  /*</api>*/
  /*</Broadcast implementation>*/

  /*<LaunchFailure implementation>*/
  public enum LaunchFailure {
    RequestTimeout,
    ResponseError,
    SvcUnReady,
  }

  /*</LaunchFailure implementation>*/

  /*<Operation implementation>*/
  /*<api>*/
  //执行
  public interface Operation extends Job {

    enum PackType {
      Normal,
      Jsonp
    }

    PackType type();

    void packRequest(Pack pack);

    void processResponse(int minorType, Unpack unpack);

    //channel可为null
    Channel channel();
  }

  /*</api>*/
  /*</Operation implementation>*/

  /*<JsonUnpack implementation>*/
  public static class JsonUnpack extends Unpack {

    /**
     * Wraps the whole array, from offset 0 to its full length.
     */
    public JsonUnpack(byte[] bytes) {
      super(bytes, 0, bytes.length);
    }

    @Override
    public String popString() {
      // Takes every byte from the current position to the end and decodes it as one UTF-8 string.
      // A Jsonp body is therefore read by a single call, and later pops find the buffer exhausted.
      try {
        byte[] dest = new byte[buffer.remaining()];
        buffer.get(dest);
        return new String(dest, "utf-8");
      } catch (UnsupportedEncodingException e) {
        // Java guarantees UTF-8 support, so this catch exists only to satisfy the checked
        // exception.
        throw new UnpackException();
      }
    }
  }
  /*</JsonUnpack implementation>*/

  /*<UriOperation implementation>*/

  public interface UriOperation extends Operation {

    int uriOpId();

  }

  /*</UriOperation implementation>*/

  /*<Completion implementation>*/
  public static abstract class LaunchCompletion {

    /**
     * Both callbacks default to doing nothing, so a caller overrides only the outcome it cares
     * about.
     */
    public void onLaunchSuccess() {
    }

    public void onLaunchFailed(LaunchFailure failure, String err) {
    }
  }
  /*</Completion implementation>*/

  /*<define const >*/
  private static final String TAG = "Service";
  /*</define const >*/

  /*<SingleInstance implementation>*/
  public static Service instance() {
    // The holder class is initialised on the first call, which builds the instance and registers
    // the SVC watcher; the JVM's class initialisation makes this happen once.
    return Holder.instance;
  }

  private Service() {
    setupWatcher();
  }

  private static class Holder {
    private static final Service instance = new Service();
  }
  /* </SingleInstance implementation>*/

  /*<define const >*/
  final private Handler mainHandler = new Handler(Looper.getMainLooper());
  final private Cleanup closures = new Cleanup(getClass().getSimpleName());

  final private OperationTriples operations = new OperationTriples();
  /**
   * Stands in for a null completion when a task runs, so later code calls callbacks without null
   * checks.
   */
  private static final LaunchCompletion entryCompletion = new LaunchCompletion() {
  };
  private static final class OperationTriple extends Triple<Operation, RetryStrategy, LaunchCompletion> {
    OperationTriple(Operation operation, RetryStrategy retryStrategy, LaunchCompletion completion) {
      super(operation, retryStrategy, completion);
    }
  }
  private static final class OperationTriples extends SparseArray<OperationTriple> {

  }

  final private Map<String, List<Broadcast>> broadcasts = new HashMap<>();
  private Dispatcher dispatcher = new Dispatcher() {
    @Override
    public void dispatch(Runnable runnable) {
      RunInMain.dispatch(runnable);
    }
  };

  /**
   * Holds opId to uriOpId entries for uri operations and is guarded by the operations lock.
   * Entries leave in popOperation or opIdFromUri.
   */
  final private SparseArray<Integer> opIdToUri = new SparseArray<>();

  /**
   * Starts from the low 16 bits of the clock. For example, a millisecond value ending in 0x…5678
   * starts the ids at 22136, and each launch then takes the next one.
   */
  private static AtomicInteger nextOpId = new AtomicInteger((int) (System.currentTimeMillis() & 0x0FFFF));

  private static int nextOpId() {
    return nextOpId.getAndAdd(1);
  }

  /**
   * Starts with no permits. Each Ready state event adds one, which a launch waiting for the
   * channel can take.
   */
  private static Semaphore serviceState = new Semaphore(0);
  // 0 = Init, 2 = Ready
  private static volatile int channelState = 0;

  /**
   * channelState is written by the watcher's event thread; volatile lets launch threads read the
   * latest value.
   */
  public static boolean isReady() {
    return channelState == 2;
  }
  private int timeoutInterval = 5000;
  /*</define const >*/


  private static boolean shouldRunInWork(Operation op) {
    // Only service number 9701 with job 3 has its response processed inline on the event thread
    // instead of through the dispatcher.
    return op != null && op.serviceNumber() == 9701 && op.jobNumber() == 0x3;
  }

  public void setExtraExecutor(ExecutorService extraExecutor) {
    YLKLog.i(TAG, "setExtraExecutor() called with: extraExecutor = [" + extraExecutor + "]");
    // Applies to submissions made after the call, since getExecutor only builds its own pool while
    // this field is null.
    this.executor = extraExecutor;
  }

  private ExecutorService executor;

  synchronized ExecutorService getExecutor() {
    if (executor == null) {
      // Three fixed threads and a queue of three. With all threads busy and the queue full, a new
      // submission drops the oldest queued task, and that task's completion is never called.
      executor = new ThreadPoolExecutor(mThreadsSize, mThreadsSize,
          0L, TimeUnit.SECONDS,
          new ArrayBlockingQueue<Runnable>(mCapacity), new YlkDefaultThreadFactory("Ylk"), new ThreadPoolExecutor.DiscardOldestPolicy());

    }
    return executor;
  }

  private final int mThreadsSize = 3;
  private final int mCapacity = 3;

  static class YlkDefaultThreadFactory implements ThreadFactory {
    final AtomicInteger threadNumber = new AtomicInteger(1);
    final String namePrefix;

    YlkDefaultThreadFactory(String namePrefix) {
      this.namePrefix = namePrefix;
    }

    /**
     * Threads are named Ylk-thread-1, Ylk-thread-2 and so on, and are forced to non-daemon with
     * normal priority whatever the creating thread had.
     */
    public Thread newThread(final Runnable r) {
      Thread t = new Thread(r, namePrefix + "-thread-" + threadNumber.getAndIncrement());
      if (t.isDaemon()) {
        t.setDaemon(false);
      }
      if (t.getPriority() != Thread.NORM_PRIORITY) {
        t.setPriority(Thread.NORM_PRIORITY);
      }
      return t;
    }
  }

  /*<setup implementation>*/
  //dispatcher
  public Service setDispatcher(Dispatcher dispatcher) {
    // A null dispatcher fails the junit assertion with an AssertionFailedError.
    Assert.assertNotNull("dispatcher而参数不能为空", dispatcher);
    this.dispatcher = dispatcher;
    return this;
  }

  public Service setTimeoutInterval(int timeoutInterval) {
    // Values below 1000 ms are rejected by assertion.
    Assert.assertTrue("请求超时小于1秒几乎是无意义的", timeoutInterval >= 1000);
    this.timeoutInterval = timeoutInterval;
    return this;
  }

  /*</setup implementation>*/

  /*<launch implementation>*/
  /*<api>*/
  //启动
  public void launch(final Operation op) {
    launch(op, null);
  }

  //启动
  public void launch(final Operation op, LaunchCompletion completion) {
    // Reads timeoutInterval at call time, so setTimeoutInterval only affects launches made
    // afterwards.
    launch(op, completion, new RetryFixedCounts(3, timeoutInterval));
  }

  //启动
  //completion (nullable)
  public void launch(final Operation op, LaunchCompletion completion, RetryStrategy retry) {
    // A uri operation passed as a plain Operation (a retry, or the shorter overloads) still needs
    // its uri mapping.
    if (op instanceof UriOperation) {
      launch((UriOperation) op, completion, retry);
      return;
    }
    // Each launch, retries included, takes a fresh opId. A late response to an earlier attempt
    // then finds no stored operation and is dropped.
    final int opId = nextOpId();
    Runnable runnable = generateOperationTask(opId, op, completion, retry);
    getExecutor().submit(runnable);
  }

  //启动
  public void launch(final UriOperation op) {
    launch(op, null, new RetryFixedCounts(3, timeoutInterval));
  }

  //启动
  //completion (nullable)
  public void launch(UriOperation op, LaunchCompletion completion, RetryStrategy retry) {
    final int opId = nextOpId();
    synchronized (operations) {
      // The mapping is stored before the task is queued, so it already exists if the response
      // arrives; popOperation removes it on every outcome.
      opIdToUri.put(opId, op.uriOpId());
    }
    Runnable runnable = generateOperationTask(opId, op, completion, retry);
    getExecutor().submit(runnable);
  }

  /**
   * Arbitrary tasks share the same three-thread pool and small queue as launch tasks.
   */
  public void execute(Runnable runnable) {
    getExecutor().submit(runnable);
  }

  private Runnable generateOperationTask(final int opId, final Operation op, final LaunchCompletion completion, final RetryStrategy retry) {
    return new Runnable() {
      @Override
      public void run() {
        // A null completion and a null retry are replaced here, on the worker thread.
        LaunchCompletion _completion = completion != null ? completion : entryCompletion;
        RetryStrategy _retryStrategy = retry != null ? retry : new RetryNone(timeoutInterval);

        try {
          YLKLog.i(TAG, "Service launch op: type=" + op.type() + ",max=" + op.serviceNumber() + ",min=" + op.jobNumber());
          // Waits at most 3 tries × 2000 ms = 6 s for a Ready permit. A launch that finds the
          // channel already Ready skips the wait and does not consume a permit. A permit left
          // from an earlier Ready counts only if the channel is Ready again.
          if (!isReady()) {
            int count = 3;
            boolean isAcquire = false;
            AtomicInteger atomicInteger = new AtomicInteger(0);
            while (atomicInteger.getAndIncrement() < count && !isAcquire) {
              // A permit taken while the state is not Ready is still consumed, and the loop keeps
              // waiting until its three tries run out.
              isAcquire = serviceState.tryAcquire(2000, TimeUnit.MILLISECONDS) && isReady();
            }
            if (!isAcquire && !isReady()) {
              throw new Exception("Launch service State permission false!!" + " type=" + op.type() + ",max=" + op.serviceNumber() + ",min=" + op.jobNumber());
            }
          }
        } catch (Throwable e) {
          YLKLog.e("YLK", "Launch Throwable:" + e.toString());
          // Nothing has been stored yet, so this only clears a uri mapping before reporting
          // SvcUnReady.
          popOperation(opId);
          _completion.onLaunchFailed(LaunchFailure.SvcUnReady, "SvcUnReady Exception, Request be cancel");
          return;
        }
        // The operation is stored and sent before the timeout is scheduled, so the timer always
        // finds an entry unless a response has already removed it.
        pushOperation(opId, op, _retryStrategy, _completion);
        handleRetry(opId, op, _completion, _retryStrategy);
      }
    };
  }

  //启动处理
  private void handleRetry(final int opId, final Operation op, final LaunchCompletion completion, final RetryStrategy retry) {
    // If popOperation returns null, a response already arrived and took the entry, and the timeout
    // does nothing.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        if (popOperation(opId) != null) {
          if (retry.consumeOnce()) {
            YLKLog.i("YLK", "Service Timeout! Operation will retry: " + op.getClass().getSimpleName());
            // Retrying goes back through launch with the same retry object. consumeOnce therefore
            // counts across all attempts, and each attempt waits for Ready again and gets a new
            // opId.
            launch(op, completion, retry);
          } else {
            YLKLog.e("YLK", "Service Timeout! Operation discard: " + op.getClass().getSimpleName());
            completion.onLaunchFailed(LaunchFailure.RequestTimeout, "Service Timeout: " + op.getClass().getSimpleName());
          }
        }
      }
    };
    // The delay is whatever the strategy reports, and the timeout runs on the main looper.
    mainHandler.postDelayed(r, retry.intervalMillis());
  }
  /*</launch implementation>*/

  /*<broadcast implementation>*/
  /*<api>*/
  //注册
  public void register(Broadcast broadcast) {
    // Duplicates are not filtered; a handler registered twice under one key is called twice per
    // broadcast.
    synchronized (broadcasts) {
      String key = broadcastID(broadcast);
      YLKLog.i("YLK", "register broadcastID:" + key + "," + broadcasts.get(key));
      List<Broadcast> bcList = broadcasts.get(key);
      if (bcList == null) {
        bcList = new ArrayList<>();
        broadcasts.put(key, bcList);
      }
      bcList.add(broadcast);
    }
  }

  //注销
  public void unregister(Broadcast broadcast) {
    synchronized (broadcasts) {
      String key = broadcastID(broadcast);
      List<Broadcast> bcList = broadcasts.get(broadcastID(broadcast));
      // Unregistering a handler whose key has no list fails the assertion. List remove drops one
      // occurrence, and an emptied list removes its key.
      Assert.assertTrue("没有对应的NotificationHandle", bcList != null);
      bcList.remove(broadcast);
      if (FP.empty(bcList)) {
        broadcasts.remove(key);
      }
    }
  }
  /*</api>*/

  /*<sub>*/
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    teardown();
  }

  /**
   * Runs the cleanup closures pushed in setupWatcher, which revoke the watcher.
   */
  private void teardown() {
    closures.flush(null);
  }

  private void setupWatcher() {
    final IWatcher watcher = new IWatcher() {
      @Override
      public void onEvent(ProtoEvent event) {
        // 4 = SVC module
        Assert.assertEquals("通过svc.watch观察的请求，返回只能是SVC响应", 4, event.modType());

        // State events are handled before data, so a Ready transition updates channelState and the
        // semaphore before any later event is seen.
        processSvcState(event);

        if (isServiceDataResponse(event)) {
          SvcEvent.ETSvcData etSvcData = (SvcEvent.ETSvcData) event;
          processSvcData(etSvcData);
        }
      }

      private void processSvcState(ProtoEvent evt) {
        // SVC module, channel state event
        if (evt.modType() == 4
            && evt.eventType() == 4) {
          SvcEvent.ETSvcChannelState event = (SvcEvent.ETSvcChannelState) evt;
          int previous = channelState;
          channelState = event.state;
          String[] chanState = {"Init","Connecting","Ready","Reconnecting","Error","Connected"};
          YLKLog.i("YLK", "Service processSvcState changed: " + chanState[previous] + " -> "+ chanState[channelState]);
          // Every Ready event releases a permit, so repeated Ready events can leave extra permits
          // for later waiters.
          if (channelState == 2) {
            serviceState.release();
            YLKLog.i("YLK", "Service processSvcState STATE_READY");
          }
        }
      }

      private void processSvcData(SvcEvent.ETSvcData etSvcData) {
        // Stream record app responses carry a uri rather than appData and are matched through
        // opIdToUri.
        if(etSvcData.mSvcType == Env.STREAM_RECORD_APPID){
          Mob.decodeResponseUri(etSvcData.mData, new Mob.ResponseUriHandler() {
            @Override
            public void onDecodeSuccess(int uri, byte[] data) {
              int opId = opIdFromUri(uri);
              // opIdFromUri returns -1 when no uri matches, so only a positive id reaches
              // handleJobResponse.
              if (opId > 0) {
                handleJobResponse(opId, -1, data);
              } else {
                YLKLog.i(TAG, "[decodeResponseUri] onDecodeSuccess() opId invalid");
              }
            }

            @Override
            public void onDecodeFailed() {
              YLKLog.i(TAG, "[decodeResponseUri] onDecodeFailed() called");
            }
          });
        }else {
          Mob.decodeResponse(etSvcData.mData, new Mob.ResponseHandler() {
            @Override
            public void onDecodeSuccess(int major, int minor, String appData, byte[] data) {
              YLKLog.i(TAG, "launch onDecodeSuccess() max:" + major + ",min:" + minor);
              // Non-null appData marks a reply to a request, and only appData beginning "YLK" is
              // handled. Null appData is routed as a broadcast by app id, major and minor.
              if (appData != null) {
                if (canHandleResponse(appData)) {
                  // For example, "YLK22136" yields opId 22136.
                  handleJobResponse(opIdFromAppData(appData), minor, data);
                }
              } else {
                handleBroadcast(etSvcData.mSvcType, major, minor, data);
              }
            }

            @Override
            public void onDecodeFailed() {
              YLKLog.i(TAG, "onDecodeFailed() called");
            }
          });
        }
      }

      // SVC module, data event
      private boolean isServiceDataResponse(ProtoEvent event) {
        return event.modType() == 4
            && event.eventType() == 1;
      }

      private boolean canHandleResponse(String appData) {
        return appData.startsWith("YLK");
      }

    };

    YLKLog.i(TAG, "Service setupWatcher");
    //处理
    IProtoMgr.instance().getSvc().watch(watcher);
    //在析构时撤销
    closures.push("revoke watcher", new Runnable() {
      @Override
      public void run() {
        IProtoMgr.instance().getSvc().revoke(watcher);
      }
    });
  }

  private void handleBroadcast(int svcAppID, int majorType, int minorType, byte[] data) {
    List<Broadcast> bcList;
    synchronized (broadcasts) {
      // The list is copied under the lock and handlers run outside it, so a handler may register
      // or unregister without disturbing this loop.
      bcList = broadcasts.get(broadcastID(svcAppID, majorType, minorType));
      bcList = bcList == null ? null : new ArrayList<>(bcList);
    }
    if (bcList == null) {
      return;
    }
    for (Broadcast bc : bcList) {
      // Each handler gets its own Unpack over the same bytes, so one handler's reads do not move
      // another's position.
      bc.process(new Unpack(data));
    }
  }

  private void handleJobResponse(int opId, final int minorType, byte[] data) {
    // Removing the entry here is what stops the pending timeout from retrying or reporting
    // failure.
    OperationTriple triple = popOperation(opId);
    if (triple == null) {
      YLKLog.e(TAG, "handleJobResponse() triple is nil: minorType=" + minorType);
      return;
    }

    final Operation op = triple.a;
    final LaunchCompletion completion = triple.c;

    final Unpack unpack;
    // Jsonp operations read their body through JsonUnpack as one UTF-8 string.
    if (Operation.PackType.Jsonp.equals(op.type())) {
      unpack = new JsonUnpack(data);
    } else {
      unpack = new Unpack(data);
    }

    //处理
    Runnable runTask = new Runnable() {
      @Override
      public void run() {
        try {
          // An exception from processResponse or from onLaunchSuccess ends in onLaunchFailed with
          // ResponseError.
          op.processResponse(minorType, unpack);
          completion.onLaunchSuccess();
        } catch (Throwable e) {
          YLKLog.e(TAG, "Service processResponse exception: " + e);
          completion.onLaunchFailed(LaunchFailure.ResponseError, "处理Service请求时发生了异常");
        }
      }
    };

    if (shouldRunInWork(op)) {
      YLKLog.i(TAG, "Service shouldRunInWork max:" + op.serviceNumber() + ",min:" + op.jobNumber());
      runTask.run();
    } else {
      // By default the dispatcher runs the task on the main thread through RunInMain.
      dispatcher.dispatch(runTask);
    }
  }
  /*</broadcast implementation>*/

  /*<send implementation>*/
  //发送请求
  private void pushOperation(int opId, Operation op, RetryStrategy retry, LaunchCompletion completion) {
    // Stored before sending, so a fast response can find the entry.
    synchronized (operations) {
      //收集请求
      operations.put(opId, new OperationTriple(op, retry, completion));
    }

    Channel channel = op.channel();

    // A null channel sends top and sub ids of 0.
    long topCID = channel == null ? 0 : channel.top;
    long subCID = channel == null ? 0 : channel.sub;

    byte[] dataArr;
    // For the stream record app the packed bytes go out as they are, without appData; the reply is
    // matched by uri instead.
    if (op.serviceType() == Env.STREAM_RECORD_APPID) {
      Pack pack = new Pack();
      op.packRequest(pack);

      dataArr = pack.toBytes();

    } else {
      Pack pack = new Pack();
      op.packRequest(pack);

      String appData = appDataFromOpId(opId);
      // Other services wrap the payload with the "YLK<opId>" appData, which the reply echoes back
      // for matching.
      dataArr = Mob.encodeRequest(op.serviceNumber(), op.jobNumber(), subCID, appData, pack.toBytes());
    }
    SvcRequest.SvcDataReq packet = new SvcRequest.SvcDataReq(op.serviceType(), topCID, subCID, dataArr);
    IProtoMgr.instance().getSvc().sendRequest(packet);
  }

  //处理完毕
  private OperationTriple popOperation(int opId) {
    synchronized (operations) {
      // Its uri mapping goes too, also when a failed launch never stored the operation.
      opIdToUri.remove(opId);
      if (operations.get(opId) == null) {
        return null;
      }

      OperationTriple triple = operations.get(opId);
      operations.remove(opId);

      return triple;
    }
  }
  /*</send implementation>*/

  /*<help implementation>*/
  private static final String APPDATA_FORMAT = "YLK%s";

  private String appDataFromOpId(int opId) {
    // For example, opId 22136 gives "YLK22136"; %s prints the int without locale digits.
    return String.format(Locale.getDefault(), APPDATA_FORMAT, opId);
  }

  private int opIdFromAppData(String appData) {
    String prefix = "YLK";
    String opIdStr = appData.substring(prefix.length());

    // Parses everything after the three-letter prefix as a decimal int.
    return Integer.parseInt(opIdStr);
  }

  private int opIdFromUri(int uri) {
    int opId = -1;
    synchronized (operations) {
      int size = opIdToUri.size();
      // SparseArray keeps keys in ascending order, so if two operations share a uri, the lowest
      // opId wins. Its mapping is then removed so the same uri can't match it again.
      for (int i = 0; i < size; i++) {
        if (uri == opIdToUri.valueAt(i)) {
          opId = opIdToUri.keyAt(i);
          break;
        }
      }

      if (opId > 0) {
        opIdToUri.remove(opId);
      }
    }
    return opId;
  }
  /*</help implementation>*/
}
