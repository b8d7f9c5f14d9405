package pool;

/**
 * Plain data holder; all fields start at zero or false.
 */
public class Slot {
	int depth;
	int count;
	int index;
	boolean dirty;
	int total;
};
