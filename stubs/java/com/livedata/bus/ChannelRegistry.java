// Stand-in for the LiveData event bus that the code imports as com.livedata.bus.ChannelRegistry
// (no published artifact). It is the one bus of the app: the code's posts under the names
// com.sticky.bus and com.event.sticky go here too.
package com.livedata.bus;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Named channels, one per key. A channel is sticky: a subscriber gets the last event posted
 * before it subscribed, then every later one. Events are delivered on the main thread, in the
 * order they were posted, from whatever thread posts them.
 */
public class ChannelRegistry {

    private static final ChannelRegistry INSTANCE = new ChannelRegistry();

    private final Map<String, Channel<Object>> channels = new HashMap<>();

    public static ChannelRegistry get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Channel<T> with(String key, Class<T> type) {
        Channel<Object> channel = channels.get(key);
        if (channel == null) {
            channel = new Channel<>();
            channels.put(key, channel);
        }
        return (Channel<T>) channel;
    }

    public static class Channel<T> extends MutableLiveData<T> {

        /** Subscribes with no owner: the observer stays until it is removed. */
        public void subscribe(Observer<T> observer) {
            observeForever(observer);
        }

        public void post(T event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValue(event);
            } else {
                postValue(event);
            }
        }
    }
}
