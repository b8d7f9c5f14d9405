package pool;

public class RealPocket {
    boolean pocketed=false;
    int group;
    int sprite=0;
    int number;
    int speed;
    int waiting;
    int angle;
    int minY;
    int x;
    int y;
    int frame;
    int animStep;
    int animTick;
    int prevX;
    int prevY;
    /**
     * Created with the state, so velocity is never null at start.
     */
    Range velocity = new Range();
    int collided;
    int state;
    
};
