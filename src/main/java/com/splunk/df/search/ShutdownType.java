/*
 * Maps shutdown kinds to the integer codes 1 to 3 and back; getShutDownType returns null for any
 * other code.
 */
package com.splunk.df.search;

public enum ShutdownType {
	FORCED(1),
	REGULAR(2),
	ALL(3);
	
	private int val;
	ShutdownType(int val) {
		this.val = val;
	}

	public int getValue() {
		return val;
	}
	
	public static ShutdownType getShutDownType(int val) {
		switch(val) {
			case 1 : return FORCED;
			case 2 : return REGULAR;
			case 3 : return ALL;
			default: return null;
		}
	}
}
