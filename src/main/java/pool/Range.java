/*
 * Holds two package-visible integers, vx and vy, with no methods.
 */
package pool;

public class Range {
    int vx;
    int vy;
};
