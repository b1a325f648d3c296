/*
 * Holds one speed-adjustment segment: start and end in microseconds, loop count, rate and an
 * enabled flag. Each constructor sets the range and at most one of loop count or rate; the others
 * keep their default of 1.
 */
package com.lansosdk.box;

public class TimeRange {
	 public  long startUs=0;  //调速开始的时间
	 public  long endUs=-1;    //结束时间
	//播放次数
	public int loopCnt=1;
	public  float timeRate=1.0f;
	protected  boolean enabled=true;
	
	/**
	 * 多段速度调节,按某一段时间范围内的速度进行调节, 
	 * @param startRateUs,  某一段时间的开始时间
	 * @param endRateUs
	 */
	public TimeRange(long startRateUs,long endRateUs){
		this.startUs=startRateUs;
		this.endUs=endRateUs;
	}
	public TimeRange(long startRateUs,long endRateUs,int loopCount){
		this.startUs=startRateUs;
		this.endUs=endRateUs;
		this.loopCnt=loopCount;
	}
	public TimeRange(long startRateUs,long endRateUs,float timeRate){
		this.startUs=startRateUs;
		this.endUs=endRateUs;
		this.timeRate=timeRate;
	}
}
