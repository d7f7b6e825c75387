package com.yy.yylivekit;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test
    public void init() {
        assertEquals(0, YLKEngine.init(RuntimeEnvironment.getApplication(), "app", "biz", 15013, 1, "/lib", null));
        assertEquals(1, YLKEngine.init(RuntimeEnvironment.getApplication(), "app", "biz", 15013, 1, "/lib", null));
    }
}
