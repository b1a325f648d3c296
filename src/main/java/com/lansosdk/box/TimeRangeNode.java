/*
 * One range's start and end times, and how many more times TimeRangeList.nextRange will hand it
 * out.
 */
package com.lansosdk.box;

final class TimeRangeNode {

	long endUs;
	private int initialCount;
	int remainingCount;
	private TimeRangeList owner;
	long startUs;
	
	public TimeRangeNode(TimeRangeList owner,long start, long end, int count)
	  {
	    this.owner = owner;
	    this.startUs = start;
	    this.endUs = end;
	    this.initialCount = count;
	    this.remainingCount = count;
	  }
		

}
