/* Stand-in for com.misc1.objc (outside code): one posted notification. */
package com.misc1.objc;

public class NSNotification {
	private final String name;
	private final Object object;
	private final NSDictionary userInfo;

	NSNotification(String name, Object object, NSDictionary userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
