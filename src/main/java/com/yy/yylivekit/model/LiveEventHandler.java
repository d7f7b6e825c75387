/*
 * Callbacks for the result of joining a live and for leaving it.
 */
package com.yy.yylivekit.model;

public interface LiveEventHandler {
    void onJoinSuccess(Channel channel);

    void onJoinFailed(int code, String reason);

    void onLeave();
}
