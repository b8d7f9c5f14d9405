package pool;

/**
 * Plain data holder; power starts at 0 unless set.
 */
public class Counter {
	int x;
	int y;
	int power=0;
};
