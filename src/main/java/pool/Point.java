/*
 * Mutable pair of integer x and y fields, with no methods.
 */
package pool;

public class Point {
	int x;
	int y;
};
