/*
 * Base class for a live player. It receives media-SDK messages on its own looper thread and hands
 * each one to an IHandleMsg registered for that message type, while keeping four lists of listener
 * handlers. Subclasses fill handleCache in setupMessageHandle, which the constructor calls.
 * msgHandler then passes every message to processMessage, which drops it when no handler is
 * registered, the player is not in its start state, or the payload is null. Video-stream-status
 * messages go through one static serial executor shared by every player, and all other types go to
 * RunInMain.dispatch. Subclasses notify listeners through the iterate methods, which take the same
 * list lock as add and remove.
 */
package com.yy.yylivekit.audience;

import android.os.HandlerThread;
import android.os.Message;

import com.medialib.video.MediaVideoMsg;
import com.yy.IMediaVideo;
import com.yy.IMediaVideoSDK;
import com.yy.mobile.YYHandler;
import com.yy.yylivekit.ILivePlayer;
import com.yy.yylivekit.audience.handle.IHandleMsg;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.threading.RunInMain;
import com.yy.yylivekit.utils.CollectionUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import junit.framework.Assert;

public abstract class AbsLivePlayer implements ILivePlayer {

    private static final String TAG = "AbsLivePlayer";

    /** 事件处理队列 */
    protected final List<PlayerEventHandler> playerEventHandlers = new ArrayList<>();
    protected final List<QosEventHandler> qosEventHandlers = new ArrayList<>();
    protected final List<ViewerEventHandler> viewerEventHandlers = new ArrayList<>();
    protected final List<StreamEventHandler> streamEventHandlers = new ArrayList<>();

    /** 消息处理 handle 容器 */
    protected Map<Integer, IHandleMsg> handleCache = new HashMap<>();

    protected IMediaVideo mediaSDK;

    /**
     * The thread starts inside its own constructor, so the msgHandler initializer further down
     * gets a looper. This field has to stay above msgHandler because field initializers run in
     * textual order.
     */
    private MsgHandlerThread msgHandlerThread = new MsgHandlerThread("ylk_msg_thread_" + hashCode());

    /**
     * Static, so status messages from all player instances share one FIFO.
     */
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * All field initializers, including the message thread and msgHandler, have already run here,
     * so setupMessageHandle can fill handleCache. Subclass implementations of it run before the
     * subclass's own field initializers.
     */
    public AbsLivePlayer() {
        mediaSDK = IMediaVideoSDK.instance().getMedia();

        setupMessageHandle();
    }

    /**
     * Turns a subscribe result into a log label. A code that matches none of the four constants is
     * returned as its decimal text.
     */
    protected static String subscribeStatus(int status) {
        if (status == MediaVideoMsg.LiveSubcribeStatus.LIVE_SUBCRIBE_SUCCESS) {
            return "Success";
        } else if (status == MediaVideoMsg.LiveSubcribeStatus.LIVE_SUBCRIBE_PARAM_ERROR) {
            return "Error";
        } else if (status == MediaVideoMsg.LiveSubcribeStatus.LIVE_SUBCRIBE_FAILED) {
            return "Failed";
        } else if (status == MediaVideoMsg.LiveSubcribeStatus.LIVE_SUBCRIBE_CANCEL) {
            return "Cancel";
        } else {
            return status + "";
        }
    }

    protected static String videoStreamStatus(int status) {
        if (status == MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE) {
            return "Arrive";
        } else if (status == MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_START) {
            return "Start";
        } else if (status == MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_STOP) {
            return "Stop";
        } else {
            return status + "";
        }
    }

    protected static String audioStreamStatus(int status) {
        if (status == MediaVideoMsg.LiveAudioStreamStatus.LIVE_AUDIOSTREAM_STATUS_UID_CHANGE) {
            return "UID_CHANGE";
        } else if (status == MediaVideoMsg.LiveAudioStreamStatus.LIVE_AUDIOSTREAM_STATUS_START) {
            return "START";
        } else if (status == MediaVideoMsg.LiveAudioStreamStatus.LIVE_AUDIOSTREAM_STATUS_STOP) {
            return "STOP";
        } else {
            return status + "";
        }
    }

    @Override
    public int addViewerEventHandler(ViewerEventHandler viewerEventHandler) {
        Assert.assertNotNull(viewerEventHandler);
        synchronized (viewerEventHandlers) {
            viewerEventHandlers.add(viewerEventHandler);
        }
        return 0;
    }

    @Override
    public int removeViewerEventHandler(ViewerEventHandler viewerEventHandler) {
        Assert.assertNotNull(viewerEventHandler);
        synchronized (viewerEventHandlers) {
            viewerEventHandlers.remove(viewerEventHandler);
        }
        return 0;
    }

    @Override
    public int addPlayerEventHandler(PlayerEventHandler playerEventHandler) {
        Assert.assertNotNull(playerEventHandler);
        synchronized (playerEventHandlers) {
            playerEventHandlers.add(playerEventHandler);
        }
        return 0;
    }

    @Override
    public int removePlayerEventHandler(PlayerEventHandler playerEventHandler) {
        Assert.assertNotNull(playerEventHandler);
        synchronized (playerEventHandlers) {
            playerEventHandlers.remove(playerEventHandler);
        }
        return 0;
    }

    @Override
    public void addQosEventHandler(QosEventHandler qosEventHandler) {
        Assert.assertNotNull(qosEventHandler);
        synchronized (qosEventHandlers) {
            qosEventHandlers.add(qosEventHandler);
        }
    }

    @Override
    public void removeQosEventHandler(QosEventHandler qosEventHandler) {
        Assert.assertNotNull(qosEventHandler);
        synchronized (qosEventHandlers) {
            qosEventHandlers.remove(qosEventHandler);
        }
    }

    @Override
    public void addStreamEventHandler(StreamEventHandler streamEventHandler) {
        Assert.assertNotNull(streamEventHandler);
        synchronized (streamEventHandlers) {
            streamEventHandlers.add(streamEventHandler);
        }
    }

    @Override
    public void removeStreamEventHandler(StreamEventHandler streamEventHandler) {
        Assert.assertNotNull(streamEventHandler);
        synchronized (streamEventHandlers) {
            streamEventHandlers.remove(streamEventHandler);
        }
    }

    /**
     * 检查状态，是否为开始状态
     */
    public abstract boolean isStartState();

    /**
     * Subclasses fill handleCache here through registerHandler. A message type with no entry is
     * dropped silently by processMessage.
     */
    protected abstract void setupMessageHandle();

    protected void registerHandler(Integer what, IHandleMsg handleMsg) {
        handleCache.put(what, handleMsg);
    }

    /**
     * 清空handler，并结束消息线程
     */
    protected void unRegisterHandler() {
        // Once quit, the looper stops and nothing here starts a new thread, so msgHandler delivers
        // nothing more for this player.
        handleCache.clear();
        msgHandlerThread.quit();
    }

    protected YYHandler msgHandler = new YYHandler(msgHandlerThread.getLooper()){
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg.what, msg.obj);
        }
    };

    /**
     * 事件处理
     */
    private void processMessage(final int what, final Object obj) {
        final IHandleMsg handleMsg = handleCache.get(what);
        // This is checked on the message thread and again inside each runnable, because the start
        // state can change between posting and running. A stop in between drops the message.
        if (handleMsg == null || !isStartState() || obj == null) {
            return;
        }

        // 503 消息经串行队列依次插到主线程队列头部处理
        if (what == MediaVideoMsg.MsgType.onLiveVideoStreamStatus) {
            YLKLog.i(TAG, "processMessage what=" + what + ",obj:" + obj + "handleMsg:" + handleMsg);
            SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (handleMsg == null || !isStartState() || obj == null) {
                        return;
                    }
                    handleMsg.handle(obj);
                    YLKLog.i(TAG, "execute what=" + what + ",obj:" + obj + "handleMsg:" + handleMsg);
                }
            });
        } else {
            RunInMain.dispatch(new Runnable() {
                @Override
                public void run() {
                    if (handleMsg == null || !isStartState() || obj == null) {
                        return;
                    }
                    handleMsg.handle(obj);
                }
            });
        }
    }

    /**
     * Holds the list lock for the whole walk, so add and remove calls from other threads wait
     * until the visitor has seen every handler.
     */
    protected void iterateViewerEventHandlers(CollectionUtils.Visitor<ViewerEventHandler> visitor) {
        synchronized (viewerEventHandlers) {
            CollectionUtils.iterate(viewerEventHandlers, visitor);
        }
    }

    protected void iterateQosEventHandlers(CollectionUtils.Visitor<QosEventHandler> visitor) {
        synchronized (qosEventHandlers) {
            CollectionUtils.iterate(qosEventHandlers, visitor);
        }
    }

    protected void iteratePlayerEventHandlers(CollectionUtils.Visitor<PlayerEventHandler> visitor) {
        synchronized (playerEventHandlers) {
            CollectionUtils.iterate(playerEventHandlers, visitor);
        }
    }

    protected void iterateStreamEventHandlers(CollectionUtils.Visitor<StreamEventHandler> visitor) {
        synchronized (streamEventHandlers) {
            CollectionUtils.iterate(streamEventHandlers, visitor);
        }
    }

    /**
     * getLooper waits until the looper exists, so it can be called as soon as this constructor
     * returns.
     */
    private static class MsgHandlerThread extends HandlerThread {
        MsgHandlerThread(String name) {
            super(name);
            start();
        }
    }

    /**
     * Hands tasks to RunInMain.dispatchAtFrontOfQueue one at a time. mActive is the task most
     * recently handed off, and execute dispatches only while mActive is null.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        @Override
        public synchronized void execute(final Runnable r) {
            // scheduleNext runs in finally, so the chain continues even when a task throws. For
            // example, A arrives while idle and is dispatched at once, while B arrives with A
            // pending and waits in mTasks. When A ends, B is handed over. After B, poll returns
            // null, which clears mActive so the next execute dispatches immediately.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                RunInMain.dispatchAtFrontOfQueue(mActive);
            }
        }
    }
}
