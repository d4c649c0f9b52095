/*
 * Splash screen that animates a logo on a grey grid into an offscreen image, then hands the
 * display to a stored next screen. The constructor makes the canvas current and draws the whole
 * logo at once, pausing between cells so each appears in turn. A key press, a pointer press, or a
 * timer task scheduled five seconds after showNotify all lead to dismiss, which cancels the timer
 * and shows nextScreen. nextScreen is static, so setNextScreen can change the target before
 * dismissal.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements PuzzleView { 
	// parent
    private Display display;
    /**
     * Static, so one target is shared by every instance and can be swapped through setNextScreen.
     */
    private static Displayable nextScreen;

    // splash animation stuff
    private Timer timer;
    /**
     * Each offset is half the pixels left over after whole cells, centering the grid.
     */
    private final int offsetX, offsetY; // grid offset
    private final int cellSize; // grid spacing
    private Image buffer;
    private Graphics bufferGraphics;
    
    // constructor
    public SplashCanvas(Display display, Displayable nextScreen) { 
		this.timer = new Timer();
        this.display = display;
        SplashCanvas.nextScreen = nextScreen;
        // Fits at least 16 cells across and 12 down: a 240x320 canvas gives min(15, 26) = 15, so
        // offsetX = (240%15)/2 = 0 and offsetY = (320%15)/2 = 2.
        this.cellSize = Math.min(getWidth()/16, getHeight()/12);

		// center the grid
		int marginY = getHeight() % this.cellSize;
		this.offsetX = (getWidth() % this.cellSize)/2;
		this.offsetY = marginY/2;
        // Shown first so the paced repaints during drawLogo are visible while the logo is built.
        this.display.setCurrent(this);
        drawLogo();
    }
	     
	// set the displayable to show after the splash screen
    public static void setNextScreen( Displayable nextScreen ) {
    	SplashCanvas.nextScreen = nextScreen;
    }
            
	// input handling for cancel
    public final void keyPressed(int keyCode) {
    	dismiss();
    }
    
    // show the buffered image
    public final void paint(Graphics g) { 
    	g.drawImage(this.getBuffer(),0,0,0); 
    }

    private void drawLogo() { 
        Graphics g = getBufferGraphics();
        // Puts the letters five cells above mid-height, at least row 1; at 320 pixels high with
        // 15-pixel cells, 320/15/2-5 = 5.
        int row = getHeight()/cellSize/2-5; 
        if (row<1) row = 1;
        // Centers a 16-cell-wide logo band; at 240 pixels wide, (16-16)/2 = 0.
        int col = (getWidth()/cellSize-16)/2; 
        // Grey background and white grid lines before the black letter strokes.
        drawGrid(true);
        this.repaint();
        g.setColor(0x000000);
        drawCell(row,3+col);
        drawCell(row+1,3+col);
        drawCorner(row+2,3+col,3);
        drawCell(row+2,2+col);
        drawCorner(row+2,1+col,2);
        drawCell(row,5+col);
        drawCell(row+1,5+col);
        drawCorner(row+2,5+col,2);
        drawCell(row+2,6+col);
        drawCorner(row+2,7+col,3);
        drawCell(row+1,7+col);
        drawCell(row,7+col);
        drawCell(row,10+col);
        drawCorner(row,9+col,1);
        drawCorner(row+1,9+col,2);
        drawCorner(row+1,10+col,4);
        drawCorner(row+2,10+col,3);
        drawCell(row+2,9+col);
        drawCell(row,12+col);
        drawCell(row,13+col);
        drawCell(row,14+col);
        drawCell(row+1,13+col);
        drawCell(row+2,13+col);
    	this.repaint();
    	// do the 1
        g.setColor(0xffffff);
        fillCell(row+6,7+col, false);
        fillCell(row+5,8+col, false);
        fillCell(row+6,8+col, false);
        fillCell(row+7,8+col, false);
        fillCell(row+8,8+col, false);
        drawGrid(false);
        // add homepage label
        drawLabel("puzzle.example/game"); 
    }
    
    // draw the buffer, give the system time to paint
    private void flushFrame() { 
        // The pause paces the animation; serviceRepaints blocks until the pending paint has run.
        try {Thread.sleep(50);} catch (java.lang.InterruptedException ie) {}	
        this.repaint();
        this.serviceRepaints();
    }

    // draw a quarter arc (of radius cellSize); corner 1..4 selects its angle and anchor
	private void drawCorner(int row, int col, int corner) { 
		int x = offsetX+cellSize*col; 
		int y = offsetY+cellSize*row;
		int start = 0;
		// Each case shifts the 2*cellSize arc box so the quarter disc lands inside cell (row,col):
		// 1 rounds off its top-left, 2 its bottom-left, 3 its bottom-right, 4 its top-right.
		switch (corner) {
		case 1: start=90; break;
		case 2: start=180; y-=cellSize; break;
		case 3: start=270; x-=cellSize; y-=cellSize; break;
		case 4: start=0; x-=cellSize; break;
		default: break;
		}
		this.getBufferGraphics().fillArc(x,y,2*cellSize,2*cellSize,start,90);
		flushFrame();
	}
	
	// draw a cell (of size cellSize)
	private void drawCell(int row, int col) {
		this.fillCell(row,col,true);
	}
	
	private void fillCell(int row, int col, boolean bDraw) {
		int x = offsetX+cellSize*col; 
		int y = offsetY+cellSize*row; 
		this.getBufferGraphics().fillRect(x,y,cellSize,cellSize); 
		// Drawn cells pause through flushFrame; otherwise the cell is repainted at once.
		if (bDraw) flushFrame(); else { this.repaint(); this.serviceRepaints(); }
	}
	
	// draw the corresponding grid
	private void drawGrid(boolean bFillStage) { 
		
		// draw the grid
		int marginy1 = getHeight()%cellSize; 
		int marginx1 = getWidth()%cellSize; 
		// Right and bottom grid edges mirror the offsets: 240x320 with 15-pixel cells gives 240
		// and 318.
		int marginx2 = getWidth()-marginx1/2;
		int marginy2 = getHeight()-marginy1/2;
		// fill background
		if (bFillStage) {
			getBufferGraphics().setColor(0x808080);
			getBufferGraphics().fillRect(this.offsetX,this.offsetY,marginx2-this.offsetX,marginy2-this.offsetY);
		}
		getBufferGraphics().setColor(0xffffff);
		for (int x=this.offsetX; x<getWidth(); x+=cellSize) {
			getBufferGraphics().drawLine(x,this.offsetY,x,marginy2);
		}
		for (int y=this.offsetY; y<getHeight(); y+=cellSize) { 
			getBufferGraphics().drawLine(this.offsetX,y,marginx2,y);
		}
		this.repaint(); // no need to repaint at the upper call hierarchy
	}
	
    // input handling
    public final void pointerPressed( int x, int y ) {
    	this.dismiss();
    }
    
 	// init timer task when splash page shows
	public final void showNotify() {
		// Five seconds after the canvas is shown, the task dismisses it unless a key or pointer
		// press did so first.
		timer.schedule(new TimerTask() { 
			private final SplashCanvas owner = SplashCanvas.this; 
			public final void run() { dismissFrom(this.owner); }
		}, 5000);
	}
    
	// dismiss logo screen, start asap
    private void dismiss() {
        // Cancelling stops a pending task from switching screens a second time.
        timer.cancel();
        display.setCurrent(nextScreen);
    }
        
    // lazy bufferinit 
	private Image getBuffer() {
		if (this.buffer==null) {
			// Sized to the canvas at first use and rebuilt blank after hideNotify drops it.
			this.buffer = Image.createImage(getWidth(), getHeight());
		}
		return this.buffer;
	}
	
	private Graphics getBufferGraphics() {
		if (bufferGraphics==null) {
			this.bufferGraphics = getBuffer().getGraphics();
		}
		return bufferGraphics; 
	}

	// add a label to the splash screen
    private final void drawLabel( String caption ) {
    	Graphics g = getBufferGraphics();
        int border=4;
        Font l=Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        g.setFont(l);

        int margin=5;
        int buttonWidth=l.stringWidth(caption);
        int buttonHeight=l.getHeight();
        
        // Centered horizontally, 5 pixels above the bottom, on a white box 4 pixels wider on each
        // side.
        int x=(getWidth()-buttonWidth)/2;
        int y=getHeight()-buttonHeight-margin;
        
        g.setColor(255,255,255);
        g.fillRect(x-border, y-border, buttonWidth+2*border, buttonHeight+2*border);
        g.setColor(50,50,50);
        g.drawString(caption, x, y, Graphics.TOP|Graphics.LEFT);
        this.repaint();
        this.serviceRepaints();
    }
    
	// purge references to the directly visible graphics if the midlet gets invisible
	public final void hideNotify()
	{
        super.hideNotify();
        // Dropping both frees the image while hidden; the next paint gets a new blank buffer from
        // getBuffer.
        this.bufferGraphics=null;
        this.buffer=null;        
	}

    /**
     * Static entry point the timer task calls with its captured owner.
     */
    public static void dismissFrom( SplashCanvas splashCanvas ) {
    	splashCanvas.dismiss();
    }

}
