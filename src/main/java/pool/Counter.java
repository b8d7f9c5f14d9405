package pool;

/**
 * Plain data holder; color starts at 0 unless set.
 */
public class Counter {
	int width;
	int height;
	int color=0;
};
