/*
 * Keeps an ordered list of time ranges, each with a repeat count, and hands them out one at a time
 * through nextRange until every count is spent.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 这个类是辅助VideoDecoder用于指定任意切分时间段用的类,
 * 详细见VideoDecoder类的addTimeRange函数说明
 * 
 *
 */
public final class TimeRangeList
{
	private ArrayList entries = new ArrayList();//时间段节点列表.
	private TimeRangeNode current = null;

	public final void addRange(long fromTimeUs, long toTimeUs, int count){
		// A range is dropped without notice if it is empty or reversed, starts at 0 or earlier, or
		// has a count below 1.
		if (toTimeUs > fromTimeUs && fromTimeUs > 0L && count > 0)
		{
			TimeRangeNode node = new TimeRangeNode(this,fromTimeUs, toTimeUs, count);
			this.entries.add(node);
		}
	}

	/**
	 * Ranges are returned in the order they were added. Example: A with count 2, then B with count
	 * 1, yields A, A, B, and then null.
	 */
	public final synchronized TimeRange nextRange()
	{
		findActiveRange();
		if (current == null)
			return null;

		TimeRange range = new TimeRange(current.startUs, current.endUs);
		current.remainingCount -= 1;

		if (current.remainingCount == 0){
			findActiveRange();
		}
		return range;
	}

	private void findActiveRange()
	{
		this.current = null;
		Iterator iterator = this.entries.iterator();

		while (iterator.hasNext())
		{
			TimeRangeNode node = (TimeRangeNode)iterator.next();
			if (node.remainingCount > 0)
			{
				this.current = node;
				return;
			}
		}
	}

	protected final void clear()
	{
		this.entries.clear();
		this.current = null;
	}
}
