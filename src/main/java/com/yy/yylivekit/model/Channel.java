package com.yy.yylivekit.model;

/**
 * A live channel: top channel id and sub channel id.
 */
public class Channel {
    public final long top;
    public final long sub;
    /** Joined with a json indexer rather than plain ids. */
    public final boolean byIndexer;

    /** A channel without a sub channel: the top channel is its own sub channel. */
    public Channel(long top) {
        // new Channel(7) equals new Channel(7, 7).
        this(top, top);
    }

    public Channel(long top, long sub) {
        this(top, sub, false);
    }

    public Channel(long top, long sub, boolean byIndexer) {
        this.top = top;
        this.sub = sub;
        this.byIndexer = byIndexer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Channel channel = (Channel) o;
        return top == channel.top && sub == channel.sub;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, top and sub only.
        return 31 * Long.hashCode(top) + Long.hashCode(sub);
    }

    @Override
    public String toString() {
        return "Channel{" + top + ", " + sub + "}";
    }
}
