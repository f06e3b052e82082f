/* Stand-in for com.misc1.objc (outside code): names the public method that a notification calls. */
package com.misc1.objc;

import java.lang.reflect.InvocationTargetException;

public class NSSelector {
	private final String name;

	public NSSelector(String name) {
		this.name = name;
	}

	void invoke(Object target, NSNotification note) {
		try {
			target.getClass().getMethod(name, NSNotification.class).invoke(target, note);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
