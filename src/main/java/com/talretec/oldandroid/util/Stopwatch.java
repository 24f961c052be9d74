/*
 * Measures wall-clock milliseconds since start(), so a change to the system clock shifts the
 * result.
 */
package com.talretec.oldandroid.util;

public class Stopwatch {

	private long startMillis;
	
	private Stopwatch(long start){
		this.startMillis = start;
	}
	
	public static Stopwatch start(){
		return new Stopwatch(System.currentTimeMillis());
	}
	
	public long getElapsedMillis(){
		return System.currentTimeMillis() - startMillis;
	}
}
