package pool;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is built and made current in the constructor, before startApp, so startApp and
 * pauseApp have nothing to set up or release.
 */
public class MIDlet1 extends MIDlet {
	
	private Display display;

    public PoolCanvas canvas ;

    public MIDlet1(){
    	display = Display.getDisplay(this);//Inizializzo il gestore dello schermo
    	canvas = new PoolCanvas(this);//Creo la 'tela' da disegnare
       	display.setCurrent(canvas);//Setto la tela corrente
    }    
    
    public void startApp(){
    }
    
    //applicaz entra in sleep mode (x esempio chiamata di telefono)
    public void pauseApp(){
    }
    
    //applicaz distrutta dal dispositivo
    public void destroyApp(boolean unconditional){    	
    	notifyDestroyed();
    }
    

    public final static Command startCommand = new Command("Start", Command.SCREEN, 1);
    public final static Command exitCommand = new Command("Exit", Command.EXIT, 1);
    
}
