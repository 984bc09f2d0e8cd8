/*
 * Counts integer data points into a fixed number of buckets and prints the total, then index:count
 * for each bucket that is not empty.
 */
package com.teltano.loochadroid.push2talk;

public class Histogram {

	private int size = 0;
	private int total = 0;
	private final int[] freq;
	/**
	 * The highest count any single bucket has reached.
	 */
	private double max;
	
	public Histogram(int size) {
		this.size = size;
		this.freq = new int[size];
	}
	
	public void addDataPoint(int point) {
		// Negative or too-large points are counted in the last bucket; with size 25, both -3 and
		// 40 go to bucket 24.
		if (point >= size || point < 0) point = size - 1;
		freq[point]++;
		if (freq[point] > max) {
			max = freq[point];
		}
		total ++;
	}
	
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(total);
		buffer.append(" - ");
		for (int i=0; i<size; i++) {
			if (freq[i] > 0) {
				buffer.append(i);
				buffer.append(":");
				buffer.append(freq[i]);
				buffer.append(" ");
			}
		}

		return buffer.toString();
	}
}
