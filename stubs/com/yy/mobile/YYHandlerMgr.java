package com.yy.mobile;

import com.yyproto.base.IWatcher;
import com.yyproto.base.ProtoEvent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app framework's event router: each protocol event it watches goes, on the
 * handler's own looper, to every {@link YYHandler.MessageHandler} method of the added handlers
 * whose one parameter accepts that event.
 */
public class YYHandlerMgr implements IWatcher {

    private static final YYHandlerMgr instance = new YYHandlerMgr();

    private final List<YYHandler> handlers = new CopyOnWriteArrayList<>();

    public static YYHandlerMgr instance() {
        return instance;
    }

    public void add(YYHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onEvent(final ProtoEvent event) {
        for (final YYHandler handler : handlers) {
            for (final Method method : handler.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (method.isAnnotationPresent(YYHandler.MessageHandler.class)
                        && params.length == 1 && params[0].isInstance(event)) {
                    method.setAccessible(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(handler, event);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
        }
    }
}
