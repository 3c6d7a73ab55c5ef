package io.obronor.autoscale.capacity;

/** Urgency carried by a scaling recommendation. */
public enum ScalePriority {
	/** Optimization (e.g. re-sizing down); not urgent. */
	OPTIMIZATION,
	/** Normal scaling pressure. */
	NORMAL,
	/** The cluster is at risk; scale immediately. */
	CRITICAL
}
