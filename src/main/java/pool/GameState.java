package pool;

public class GameState {
    boolean finished=false;
    int width;
    int lives=0;
    int rows;
    int speed;
    int delay;
    int turn;
    int moves;
    int queued;
    int queueSize;
    int offset;
    int radius;
    int axis;
    int phase;
    int limit;
    /**
     * Created with the state, so history is never null at start.
     */
    Range history = new Range();
    int gap;
    int base;
    
};
