package com.yy.yylivekit.model;

import java.util.List;

/**
 * Which top channels use the new live system: every channel but the listed ones (BlackList), or
 * only the listed ones (WhiteList).
 */
public class NewSystemSupports {

    public enum Mode {
        BlackList,
        WhiteList
    }

    public final Mode mode;
    public final List<Long> topCids;

    public NewSystemSupports(Mode mode, List<Long> topCids) {
        this.mode = mode;
        this.topCids = topCids;
    }

    /**
     * Only the top channel is compared. Example: BlackList with [] supports every channel, while
     * WhiteList with [] supports none.
     */
    public boolean channelSupported(Channel channel) {
        // channel.top is boxed to Long, which matches the Longs that ForSystemParams stores.
        boolean listed = topCids.contains(channel.top);
        return mode == Mode.WhiteList ? listed : !listed;
    }

    @Override
    public String toString() {
        return "NewSystemSupports{" + mode + ", " + topCids + "}";
    }
}
