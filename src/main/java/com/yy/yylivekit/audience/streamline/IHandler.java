package com.yy.yylivekit.audience.streamline;

import com.yy.yylivekit.model.LiveInfo;

import java.util.Set;

/**
 * Asks the media engine which lines each video stream of the lives can be played on.
 */
public interface IHandler {
    /**
     * One call covers every live in the set.
     */
    void fetchAllVideoLine(Set<LiveInfo> liveInfos);
}
