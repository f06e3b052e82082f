/*
 * Stand-in for com.misc1.objc (outside code): a notification center in the style of Cocoa's.
 * Observers name a public method through an NSSelector; a post calls it at once on the posting
 * thread. A null object when observing means any sender, else only that same instance.
 */
package com.misc1.objc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter {
	private static NSNotificationCenter center = new NSNotificationCenter();
	/** Each entry: observer, selector, name, object. */
	private final List<Object[]> observers = new CopyOnWriteArrayList<Object[]>();

	public static NSNotificationCenter defaultCenter() {
		return center;
	}

	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		observers.add(new Object[] { observer, selector, name, object });
	}

	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	public void removeObserver(Object observer, String name, Object object) {
		for (Object[] o : observers) {
			if (o[0] == observer && (name == null || name.equals(o[2])) && (object == null || object == o[3])) {
				observers.remove(o);
			}
		}
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		NSNotification note = new NSNotification(name, object, userInfo);
		for (Object[] o : observers) {
			if (name.equals(o[2]) && (o[3] == null || o[3] == object)) {
				((NSSelector) o[1]).invoke(o[0], note);
			}
		}
	}
}
