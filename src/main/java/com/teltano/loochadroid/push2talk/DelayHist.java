/*
 * Records the gaps between successive now() calls in a 25-bucket Histogram, each bucket 20 ms
 * wide.
 */
package com.teltano.loochadroid.push2talk;

public class DelayHist extends Histogram {
	private static final int BUCKET_SIZE = 20; //ms
	private long last = -1;
	
	public DelayHist() {
		super(25);
	}
	
	public void now() {
		long now = System.currentTimeMillis();
		// The first call only stores the time. A 45 ms gap lands in bucket 2, and gaps of 480 ms
		// or more land in the last bucket, 24.
		if (last > 0) { 
			addDataPoint((int)(now - last));
		}
		last = now;
	}
	
	public void addDataPoint(int point) {
		super.addDataPoint(point/BUCKET_SIZE);
	}
}
