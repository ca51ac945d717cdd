package com.lenovo.feedback.util.observer;

/** Receives the feedback model's update notices. */
public interface BaseObserver {
	void update(int id, Object data);
}
