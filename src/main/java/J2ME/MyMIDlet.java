package J2ME;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

/**
 * First startApp builds the display and GameMain; later calls resume the existing canvas instead.
 */
public class MyMIDlet extends MIDlet{
    public Display m_display;

    protected void startApp(){
        try{
            if(m_display == null){
                m_display = Display.getDisplay(this);
                new GameMain(this);
            }else{
                GameMain.instance.canvas.showNotify();
                m_display.setCurrent(GameMain.instance.canvas);
            }
        }catch (Exception e){
            // Any startup failure ends the MIDlet rather than leaving it half built.
            destroyApp(false);
            notifyDestroyed();
        }
    }
    
    protected void pauseApp(){
        //挂起的时候让GameCanvas知道，线程进入到挂起操作
        if(GameMain.instance.canvas != null){
            // Only sets the paused flag; the game thread keeps looping but skips frames.
            GameMain.instance.canvas.hideNotify();
        }
    }
    
    protected void destroyApp(boolean unconditional){
        
    }
}
