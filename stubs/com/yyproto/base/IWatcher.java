package com.yyproto.base;

/**
 * Stand-in for the protocol SDK's watcher: receives each event of the module it watches.
 */
public interface IWatcher {
    void onEvent(ProtoEvent event);
}
