/*
 * Mutable record of four ints and one boolean, defaulting to zero and false.
 */
package pool;

public class Slot {
	int id;
	int turn;
	int group;
	boolean firstShot;
	int total;
};
