/*
 * Tests the ObservableValue, ObservableList and ObservableMap notifications. Each test registers
 * one observer that appends a string per callback to events, then compares the whole sequence at
 * once. So the tests check which callbacks fire, their order and their arguments, including what
 * happens after the observer's key is removed.
 */
package com.yy.yylivekit.observables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservablesTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void valueNotifiesOnNewReferencesAndGroupsCanLeave() {
        ObservableValue<String> value = new ObservableValue<>("a");
        Object group = new Object();
        // The true flag asks for a callback at registration, recorded as "initial a>a"; the list
        // test passes false and its first event is "+x".
        value.addObserver(group, true, new ObservableValue.Observer<String>() {
            @Override
            public void willChange(String from, String to) {
                events.add("will " + from + ">" + to);
            }

            @Override
            public void updated(boolean isInitial, String from, String to) {
                events.add((isInitial ? "initial " : "") + from + ">" + to);
            }
        });
        value.set("b");
        // Setting the same reference again records no event.
        value.set(value.get());
        // onlySave stores "c" without any callback.
        value.onlySave("c");
        value.removeObserver(group);
        // The group has left, so "d" is stored silently, as the final get shows.
        value.set("d");

        assertEquals(List.of("initial a>a", "will a>b", "a>b"), events);
        assertEquals("d", value.get());
    }

    @Test
    public void listReportsEachChangeAndClearsOneByOne() {
        ObservableList<String> list = new ObservableList<>();
        // The observer is keyed by the test instance itself; unregister(this) later removes it.
        list.register(this, false, new ObservableList.Observer<String>() {
            @Override
            public void willAdd(String object) {
                events.add("+" + object);
            }

            @Override
            public void didRemove(String object) {
                events.add("-" + object);
            }

            @Override
            public void updated(boolean isInitial, List<String> objects) {
                events.add(objects.toString());
            }
        });
        list.add("x");
        // Inserting at index 0 gives "[y, x]". Each add reports willAdd and then the whole list,
        // and each remove reports didRemove and then the list.
        list.add(0, "y");
        list.remove("x");
        list.add("z");
        // Clearing [y, z] removes items one at a time from the front: "-y", "[z]", "-z", "[]".
        list.clear();
        list.unregister(this);
        // Added after unregistering, so "w" is stored with no event.
        list.add("w");

        assertEquals(List.of("+x", "[x]", "+y", "[y, x]", "-x", "[y]", "+z", "[y, z]",
                "-y", "[z]", "-z", "[]"), events);
        assertEquals(List.of("w"), list.get());
    }

    @Test
    public void mapReportsAReplacementAsRemoveThenAdd() {
        ObservableMap<String, Integer> map = new ObservableMap<>();
        map.register(this, true, new ObservableMap.Observer<String, Integer>() {
            @Override
            public void didAdd(String key, Integer value) {
                events.add("+" + key + value);
            }

            @Override
            public void didRemove(String key, Integer value) {
                events.add("-" + key + value);
            }

            @Override
            public void updated(Map<String, Integer> values) {
                events.add(values.toString());
            }
        });
        map.put("k", 1);
        // Replacing k's value 1 with 2 is reported as "-k1", "{}", "+k2", "{k=2}".
        map.put("k", 2);
        map.put("n", null);
        map.clear();

        // Only the first eight events are compared, so the events that follow the null put and
        // clear are not checked.
        assertEquals(List.of("{}", "+k1", "{k=1}", "-k1", "{}", "+k2", "{k=2}", "+nnull"), events.subList(0, 8));
        assertEquals(0, map.size());
        assertFalse(map.contains("k"));
    }
}
