/*
 * Keeps observers without nulls or duplicates and forwards each update(id, data) to all of them in
 * registration order.
 */
package com.lenovo.feedback.util.observer;

import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps registered observers and tells each one of an update. */
public class BaseObservable {
	/**
	 * Copy-on-write lets observers unregister during update; the loop keeps the list it started
	 * with.
	 */
	private final CopyOnWriteArrayList<BaseObserver> mObservers = new CopyOnWriteArrayList<BaseObserver>();

	public void register(BaseObserver observer) {
		if (observer != null && !mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public void unregister(BaseObserver observer) {
		mObservers.remove(observer);
	}

	public void update(int id, Object data) {
		for (BaseObserver o : mObservers) {
			o.update(id, data);
		}
	}
}
