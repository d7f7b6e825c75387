/*
 * One loadable config kind, offering default and server loading, with two package-visible flags
 * that subclasses update around requests.
 */
package com.yy.yylivekit.config;

public abstract class GetConfigStrategyEx {

        public abstract String getLogTag();

        public abstract void getDefault();

        public abstract void getFromService();

        public boolean shouldLoadFromNet() {
            return !mIsRequestingFromNet && !mHasLoadedFromNet;
        }

        boolean mIsRequestingFromNet;
        boolean mHasLoadedFromNet;
}
