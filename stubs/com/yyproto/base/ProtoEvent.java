package com.yyproto.base;

/**
 * Stand-in for the protocol SDK's event base class: an event names the module it comes from and
 * its type within that module.
 */
public abstract class ProtoEvent {
    public abstract int modType();

    public abstract int eventType();
}
