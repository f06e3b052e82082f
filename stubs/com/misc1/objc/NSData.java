/* Stand-in for com.misc1.objc (outside code): a block of bytes. */
package com.misc1.objc;

public class NSData {
	private final byte[] bytes;

	public NSData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] bytes() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}
}
