package com.yy.yylivekit;

/**
 * A player of a live: its four kinds of listeners.
 */
public interface ILivePlayer {

    /** Told of the video streams the engine reports. */
    interface ViewerEventHandler {
        /**
         * This is called for every status the engine reports, not only arrive and stop. status is
         * the engine's LiveVideoStreamStatus value.
         */
        void onVideoStreamStatus(long streamId, int status);
    }

    interface PlayerEventHandler {
    }

    interface QosEventHandler {
    }

    interface StreamEventHandler {
    }

    /**
     * Handlers added here are the ones told of stream status by the player's message handler.
     */
    int addViewerEventHandler(ViewerEventHandler viewerEventHandler);

    int removeViewerEventHandler(ViewerEventHandler viewerEventHandler);

    int addPlayerEventHandler(PlayerEventHandler playerEventHandler);

    int removePlayerEventHandler(PlayerEventHandler playerEventHandler);

    void addQosEventHandler(QosEventHandler qosEventHandler);

    void removeQosEventHandler(QosEventHandler qosEventHandler);

    void addStreamEventHandler(StreamEventHandler streamEventHandler);

    void removeStreamEventHandler(StreamEventHandler streamEventHandler);
}
