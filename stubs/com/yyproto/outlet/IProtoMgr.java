package com.yyproto.outlet;

import android.content.Context;

import com.yyproto.base.IWatcher;
import com.yyproto.base.ProtoEvent;
import com.yyproto.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the protocol SDK's entry point. It holds the login, session, service and report
 * modules; no server is behind them. The other side is played through each module's hooks:
 * {@link Module#sentRequests()} lists what was sent, and {@link Module#deliver(ProtoEvent)} hands an
 * event to every watcher of that module on the calling thread.
 */
public class IProtoMgr {

    private static final IProtoMgr instance = new IProtoMgr();

    private final Module login = new Module("login");
    private final Module sess = new Module("sess");
    private final Module svc = new Module("svc");
    private final Module report = new Module("report");

    public static IProtoMgr instance() {
        return instance;
    }

    public void init(Context context, SDKParam.AppInfo appInfo, Map<Byte, LoginRequest.ConfigDbgItem> dbgItems) {
        YLog.info("IProtoMgr", "init app=" + new String(appInfo.appname) + ", ver=" + new String(appInfo.appVer)
                + ", dbgItems=" + (dbgItems == null ? 0 : dbgItems.size()));
    }

    public Module getLogin() {
        return login;
    }

    public Module getSess() {
        return sess;
    }

    public Module getSvc() {
        return svc;
    }

    public Module getReport() {
        return report;
    }

    public static class Module {
        private final String name;
        private final List<IWatcher> watchers = new CopyOnWriteArrayList<>();
        private final List<Object> sent = new CopyOnWriteArrayList<>();

        Module(String name) {
            this.name = name;
        }

        public void watch(IWatcher watcher) {
            watchers.add(watcher);
        }

        public void revoke(IWatcher watcher) {
            watchers.remove(watcher);
        }

        public void sendRequest(Object request) {
            YLog.info("IProtoMgr", name + " sendRequest " + request.getClass().getSimpleName());
            sent.add(request);
        }

        /** Hook: the requests sent on this module, oldest first. */
        public List<Object> sentRequests() {
            return new ArrayList<>(sent);
        }

        /** Hook: plays the server by handing an event to every watcher, on this thread. */
        public void deliver(ProtoEvent event) {
            for (IWatcher watcher : watchers) {
                watcher.onEvent(event);
            }
        }
    }
}
