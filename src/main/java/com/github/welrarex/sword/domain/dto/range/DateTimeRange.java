/*
 * Date bounds are set once by the constructor and stored as given; the getters hand back those
 * same Date objects.
 */
package com.github.welrarex.sword.domain.dto.range;

import java.io.Serializable;
import java.util.Date;

/**
 * 时间区间 [start, end]
 */
public class DateTimeRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date start;

	private Date end;

	public DateTimeRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

}
