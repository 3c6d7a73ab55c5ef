package io.obronor.autoscale.capacity;

/** The direction a capacity requirement implies relative to current capacity. */
public enum ScaleDirection {
	/** Current capacity is below the requirement — scale out. */
	UP,
	/** Current capacity exceeds the requirement — scale in. */
	DOWN,
	/** Current capacity already satisfies the requirement — leave the cluster alone. */
	STEADY
}
