package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.FontHolder;

/**
 * 全屏画布，按帧驱动当前屏幕的更新、绘制和按键
 */
public final class GameCanvas extends Canvas implements Runnable{
    /**
     * run loops while this is true; nothing shown here clears it, so the thread only ends with the
     * MIDlet.
     */
    private boolean running = true;
    private boolean paused = false;
    /**
     * Target frame length in milliseconds, about 25 frames per second.
     */
    private static long frameDelay = 40;
    private static long frameStart;
    private static long elapsed;
    private Screen screen;
    private boolean hasScreen;
    
    public GameCanvas(){
        setFullScreenMode(true);
    }
    
    /**
     * A null screen is not stored; hasScreen is cleared so paint and keys become no-ops while the
     * old reference stays.
     */
    public final synchronized void setScreen(Screen scr){
        if(scr != null){
            screen = scr;
            hasScreen = true;
        }else{
            hasScreen = false;
        }
    }

    //=========绘制
    protected final void paint(Graphics graphics){
        if(hasScreen){
            graphics.setFont(FontHolder.font);
            screen.render(graphics);
        }
    }

    //=========输入
    protected final void keyPressed(int i){
        if(hasScreen){
            screen.handleKey(i);//键盘都表现为不同的数字
        }
    }

    protected final void keyReleased(int i){
        if(hasScreen){
            // Every release reports the same code 1000, so screens cannot tell which key was let
            // go.
            screen.handleKey(1000);//释放用一个常数表示
        }
    }

    //=========主循环
    public final void run(){
        // While paused this loop spins without sleeping until showNotify clears the flag.
        while(running){
            if(!paused){//挂起时跳过更新与绘制
                frameStart = System.currentTimeMillis();
                if(isShown()){//是否显示
                    if(hasScreen){
                        screen.update();
                    }
                    // serviceRepaints blocks until paint finishes, so the frame time below
                    // includes drawing.
                    repaint();
                    serviceRepaints();
                }
                //休眠补充
                try{
                    // Sleep only for what is left of the frame; a negative elapsed from a clock
                    // change or an overrun frame skips the sleep.
                    if(((elapsed = System.currentTimeMillis() - frameStart) >= 0L) && (elapsed < frameDelay)){
                        Thread.sleep(frameDelay - elapsed);
                    }
                }catch (Exception e){}
            }
        }
    }
    
    //挂起和唤醒
    protected final void hideNotify(){
        paused = true;
    }
    
    protected final void showNotify(){
        //直接唤醒
        paused = false;
    }
}
