/*
 * Routes events from publishers to listeners registered per channel, and runs every delivery on
 * the JavaFX application thread. One shared instance holds a map from channel to listener list.
 * Each method locks that map, so registration, removal and publishing from different threads do
 * not interleave. publish only queues the callbacks with Platform.runLater, and they run
 * afterwards in registration order.
 */
package renmenia.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

public class EventManager {
	private static volatile EventManager sInstance = null;
	private static Object __lock = new Object();
	
	public static EventManager getInstance() {
		if (sInstance == null) {
			synchronized (__lock) {
				if (sInstance == null) {
					sInstance = new EventManager();
				}
			}
		}
		return sInstance;
	}

	
	private Map<EventChannel, List<EventListener>> channels = new HashMap<EventChannel, List<EventListener>>();
	
	private EventManager() {}

	public void registerListener(EventChannel channel, EventListener listener) {
		if (listener != null) {
			synchronized(channels) {
				List<EventListener> listeners = channels.get(channel);
				if (listeners == null) {
					listeners = new ArrayList<EventListener>();
					channels.put(channel, listeners);
				}
				
				listeners.add(listener);
			}
		}
	}
	
	public void unregisterListener(EventChannel channel, EventListener listener) {
		if (listener != null) {
			synchronized(channels) {
				List<EventListener> listeners = channels.get(channel);
				if (listeners != null) {
					listeners.remove(listener);
				}
			}
		}
	}
	
	/**
	 * A listener removed after publish still receives the event already queued for it, and one
	 * registered twice receives it twice; Platform.runLater needs the JavaFX toolkit to be
	 * started.
	 */
	public void publish(EventChannel channel, EventType event, Object... data) {
		synchronized(channels) {
			List<EventListener> listeners = channels.get(channel);
			if (listeners != null) {
				for (EventListener listener : listeners) {					
					Platform.runLater(() -> {
						listener.onEvent(channel, event, data);
					});
				}
			}
		}
	}

	/**
	 * Empties every channel except LOGIN and keeps the emptied lists in the map.
	 */
	public void unregisterListeners() {
		synchronized(channels) {
			for (EventChannel channel : channels.keySet()) {
				if (channel != EventChannel.LOGIN) {
					channels.get(channel).clear();
				}
			}
		}
	}
	
	public interface EventListener {
		public void onEvent(EventChannel channel, EventType event, Object... data);
	}
}
