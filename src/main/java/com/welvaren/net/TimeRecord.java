/*
 * One labelled timestamp in an SdkLog group, together with its gap in milliseconds from the
 * previous record.
 */
package com.welvaren.net;

public class TimeRecord {
	long elapsedMillis = 0;
	long timestamp = 0;
	String label = "";

	TimeRecord() {
	}

	TimeRecord(long timestamp, String label) {
		this.timestamp = timestamp;
		this.label = label;
	}
}
