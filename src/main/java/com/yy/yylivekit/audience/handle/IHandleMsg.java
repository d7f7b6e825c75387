package com.yy.yylivekit.audience.handle;

/**
 * Handles one kind of media engine message; obj is the message's payload.
 */
public interface IHandleMsg {
    /**
     * Called with the payload of the message type it was registered for. Implementations cast it
     * to that type.
     */
    void handle(Object obj);
}
