/*
 * Base for stream-line handlers. It asks the media SDK for line information about the video
 * streams of a set of live entries, then reads the SDK's LiveStreamLineInfo reply, which is keyed
 * by appId. fetchAllVideoLine sends the request, grouping streams by appId. isVideoLineInterrupt
 * checks one stream's lines in the reply, and parseLSLInfo maps each line number to the gears it
 * carries.
 */
package com.yy.yylivekit.audience.streamline;

import com.duowan.mobile.mediaproxy.MediaInvoke;
import com.medialib.video.MediaVideoMsg;
import com.yy.IMediaVideoSDK;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.LiveInfo;
import com.yy.yylivekit.model.StreamInfo;
import com.yy.yylivekit.model.VideoGearInfo;
import com.yy.yylivekit.model.VideoInfo;
import com.yyproto.utils.FP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbsHandler implements IHandler {
    private static final String TAG = "AbsHandler";

    /**
     * Returns true only when option accepts every entry. An empty set yields true, so
     * fetchAllVideoLine then sends an empty map.
     */
    protected boolean checkAccept(Set<LiveInfo> liveInfos, AcceptOption option) {
        for (LiveInfo liveInfo : liveInfos) {
            if (!option.accept(liveInfo)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void fetchAllVideoLine(Set<LiveInfo> liveInfos) {
        // One non-mixed entry aborts the whole fetch, not just that entry.
        if (!checkAccept(liveInfos, new AcceptOption() {
            @Override
            public boolean accept(LiveInfo liveInfo) {
                if (liveInfo.isMix) {
                    return true;
                }
                return false;
            }
        })) {
            YLKLog.e(TAG, " fetchAllVideoLine forbidden !");
            return;
        }
        StringBuffer sb = new StringBuffer("fetchAllVideoLine:");
        Map<Integer, ArrayList<MediaInvoke.LiveStreamInfo>> lls = new HashMap<>();
        for (LiveInfo liveInfo : liveInfos) {
            if (!liveInfo.hasVideo()) {
                continue;
            }

            // Queries one stream per gear for the current properties. Entries with no StreamInfo
            // or no video are skipped.
            Set<Map.Entry<VideoGearInfo, StreamInfo>> stream = liveInfo.streamsForCurrentProperties().entrySet();
            for (Map.Entry<VideoGearInfo, StreamInfo> en : stream) {
                StreamInfo streamInfo = en.getValue();
                if (streamInfo != null && streamInfo.video != null) {
                    sb.append("[").append(streamInfo.video.streamName).append("]\n");
                    ArrayList<MediaInvoke.LiveStreamInfo> l = lls.get(streamInfo.video.appId);
                    // A missing or empty list for this appId starts a new one, and put below
                    // stores it.
                    if (FP.empty(l)) {
                        l = new ArrayList<>();
                    }
                    Map<Integer, Integer> addCfg = new HashMap<>();
                    // The line group is the stream's index in its appId list before it is added.
                    // Three streams of appId 5 get 0, 1 and 2 in iteration order.
                    addCfg.put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_STREAM_LINE_GROUP, l.size());
                    l.add(streamInfo.video.liveStreamInfo(addCfg));
                    lls.put(streamInfo.video.appId, l);
                }
            }
        }
        YLKLog.i(TAG, "fetchAllVideoLine() allVideoName:" + sb);
        YLKLog.i(TAG, "fetchAllVideoLine() liveGetStreamLineInfo:" + lls);
        IMediaVideoSDK.instance().getMedia().liveGetStreamLineInfo(lls);
    }

    /**
     * Takes the first StreamLineInfo, across all appIds, whose name equals the video's. The line
     * counts as interrupted when there is no match or the match has no lines. A match with at
     * least one line returns false.
     */
    protected boolean isVideoLineInterrupt(VideoInfo videoInfo, MediaVideoMsg.LiveStreamLineInfo info) {
        MediaVideoMsg.StreamLineInfo wannerStreamLineInfo = null;
        for (Map.Entry<Integer, List<MediaVideoMsg.StreamLineInfo>> entry : info.appIdToLineMap.entrySet()) {
            List<MediaVideoMsg.StreamLineInfo> lineInfos = entry.getValue();
            if (FP.empty(lineInfos)) continue;
            for (MediaVideoMsg.StreamLineInfo l : lineInfos) {
                if (l.streamName.equals(videoInfo.streamName)) {
                    wannerStreamLineInfo = l;
                    break;
                }
            }
            if (wannerStreamLineInfo != null) break;
        }

        if (wannerStreamLineInfo == null
                || wannerStreamLineInfo != null && FP.empty(wannerStreamLineInfo.lines)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each reported stream name back to this entry's gear via findStreamInfoByName, then
     * inverts the result with kvTrans. Unknown names are logged and dropped. If two streams share
     * a gear, the later lines overwrite the earlier ones.
     */
    protected Map<Integer, List<VideoGearInfo>> parseLSLInfo(LiveInfo liveInfo, MediaVideoMsg.LiveStreamLineInfo slinfo) {
        Map<VideoGearInfo, List<Integer>> qulityLines = new HashMap<>();
        YLKLog.i(TAG, "parseLSLInfo() liveStreamLineInfo.appIdToLineMap.size = [" + FP.size(slinfo.appIdToLineMap) + "]");
        for (Map.Entry<Integer, List<MediaVideoMsg.StreamLineInfo>> entry : slinfo.appIdToLineMap.entrySet()) {
            List<MediaVideoMsg.StreamLineInfo> ls = entry.getValue();
            for (MediaVideoMsg.StreamLineInfo streamLineInfo : ls) {
                StreamInfo streamInfo = findStreamInfoByName(liveInfo, streamLineInfo.streamName);
                if (streamInfo != null) {
                    qulityLines.put(streamInfo.video.videoGearInfo, streamLineInfo.lines);
                } else {
                    YLKLog.e(TAG, "parseLSLInfo() can not found streamName:" + streamLineInfo.streamName + ", liveInfo:" + liveInfo);
                }
            }
        }
        YLKLog.i(TAG, "parseLSLInfo() qulityLines = [" + qulityLines + "]");
        return kvTrans(qulityLines);
    }

    /**
     * Inverts gear→lines into line→gears. Gear A on lines [1,2] and gear B on line [2] give 1→[A]
     * and 2→[A,B]. List order follows HashMap iteration of the input.
     */
    private Map<Integer, List<VideoGearInfo>> kvTrans(Map<VideoGearInfo, List<Integer>> qulityLines) {
        Map<Integer, List<VideoGearInfo>> lineQuality = new HashMap<>();
        for (Map.Entry<VideoGearInfo, List<Integer>> entry : qulityLines.entrySet()) {
            VideoGearInfo videoQuality = entry.getKey();
            for (Integer lineNo : entry.getValue()) {
                List<VideoGearInfo> qualities = lineQuality.get(lineNo);
                if (FP.empty(qualities)) {
                    qualities = new ArrayList<>();
                }
                qualities.add(videoQuality);
                lineQuality.put(lineNo, qualities);
            }
        }
        YLKLog.i(TAG, "kvTrans() called with: qulityLines = [" + qulityLines + "]");
        return lineQuality;
    }

    /**
     * Returns the first stream whose video name equals streamName. It returns null for a null
     * entry, an empty stream list, or no match, and only the first two are logged.
     */
    private StreamInfo findStreamInfoByName(LiveInfo liveInfo, String streamName) {
        if (liveInfo != null && !FP.empty(liveInfo.streamInfoList)) {
            for (StreamInfo streamInfo : liveInfo.streamInfoList) {
                if (streamInfo.video != null && FP.eq(streamInfo.video.streamName, streamName)) {
                    return streamInfo;
                }
            }
        } else {
            YLKLog.i(TAG, "findStreamInfoByName() called with: liveInfo = [" + liveInfo + "], streamName = [" + streamName + "]");
        }
        return null;
    }

    interface AcceptOption {
        boolean accept(LiveInfo liveInfo);
    }
}
