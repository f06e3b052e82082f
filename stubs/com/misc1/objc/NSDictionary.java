/* Stand-in for com.misc1.objc (outside code): the userInfo of a notification. */
package com.misc1.objc;

import java.util.HashMap;

public class NSDictionary extends HashMap<String, Object> {
}
