package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas-side view of a Hitori board: all drawing goes into an off-screen image that paint()
 * copies to the screen. The board's width field is used as the number of rows and height as the
 * number of columns throughout.
 */
public final class HitoriCanvas extends GameScreen {

   /*
    * Property arrays contain the default colors of the game.
    */
   private static final int[] digitColors
   =new int[]{0x800000,
               0x008000,
               0x000080,
               0x008080,
               0x800080,
               0x0000FF,
               0x808000,
               0xFF0000,
               0x8000FF};

   private Option[] digitColorCache = null;

   private static final Option greyColor =new Option("clrGrey",0xA0A0A0,0xA0A0A0);

   private static final Option blackColor =new Option("clrBlack",0x301010,0x301010);

   private static final Option whiteColor =new Option("clrWhite",0xFFFFFF,0xFFFFFF);

   private static final Option focusColor =new Option("clrFocus",0xFFFF80,0xFFFF80);

   private static final Option correctColor =new Option("clrCorrect",0x00FF00,0x00FF00);

   private static final Option backgroundColor
   =new Option("clrBackgr",0xFFFFFF,0xFFFFFF);

   private static final Option popupColor =new Option("clrPopup",0xFFFF80,0xFFFF80);

   private static final Option linesColor =new Option("clrLines",0x000000,0x000000);

   private static final Option wrongColor =new Option("clrWrong",0xFF0000,0xFF0000);



   /*
    * Helper constants
    */

   private static final Font smallFont =Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.
           SIZE_SMALL);
   private static final Font mediumFont =Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.
           SIZE_MEDIUM);
   private static final Font largeFont =Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.
           SIZE_LARGE);
 
   private Font currentFont =smallFont;

   private int cellSize =smallFont.getHeight();

   private static final int[] heightFitLevels =new int[15];

   private static final int[] widthFitLevels =new int[15];

    private static final int[] fontCellSizes =new int[3]; // cell sizes for small/medium/large fonts

   private HitoriMidlet midlet =null; //active instance of current Midlet

   /*
    * Fields
    */

   public int cursorCol =4,cursorRow =4; // current highlighted screen cell

   private GameController game; // game state controller

   private int boardHeight,boardWidth;

   private Image buffer; // graphics buffer

   private Graphics bufferGraphics;

   private int boardX,boardY; // top left corner of the game window

   public boolean timerShown; // the time and hints message is shown

   private int savedRow,savedCol; // previous focus position

   private MoveHistory history; // storage for moves

   private boolean needsRedraw; // redraw the entire window

   private boolean messageShown; // popup message is currently shown

   /** Bind the controller to this view and let it receive the canvas commands. */
   public final void setController(GameController game){
      this.game =game;
      setCommandListener(game);
   }

   /** Bind the game screen to the canvas and midlet and draw the board. */
   public final synchronized void start(Canvas canvas, MIDlet midlet){
      this.midlet =(HitoriMidlet)midlet;
      this.canvas =canvas;
      // A game that already exists keeps its state and is only rebound to this view, so
      // re-entering the screen does not restart it.
      if(game==null){
         game =new GameController(this.midlet,this); // create an instance of the game controller and provide it with a link to this instance
         this.midlet.game =game; // pass the reference to this game instance to the midlet

      } else // otherwise, the game already exists
          game.bindView(this); // and we're binding it to the current screen
      // set up buffers and fonts for screen size
      resetBuffers();
      computeFontSizes();
      computeLimits();
      layoutBoard(); // calculate the positions of the window at the center of the screen
      redraw(false,false); // plot the game
      repaint();
   }

   // set font sizes according to screen resolution
   private void computeFontSizes(){
      // Resets both tables so that a smaller screen after a resize does not keep levels from a
      // larger one.
      for(int n =0;n<heightFitLevels.length;n++)
         heightFitLevels[n]=widthFitLevels[n]=0;
      // cell size needed by each font

      int smallCell=Math.max(smallFont.stringWidth("W"),smallFont.getHeight())+2;
      fontCellSizes[0]=smallCell;
      int mediumCell=Math.max(mediumFont.stringWidth("W"),mediumFont.getHeight())+1;
      fontCellSizes[1]=mediumCell;
      int largeCell=Math.max(largeFont.stringWidth("W"),largeFont.getHeight())+1;
      fontCellSizes[2]=largeCell;

      // Starts at 4 because smaller boards are never offered. The 4 pixels added to the screen
      // size allow for the shared grid lines. Example: a height of 176 with n=9 gives 180/9=20
      // pixels per cell, so level 2 needs a medium cell of at most 20.
      for(int n =4;n<heightFitLevels.length;n++){
         int fitY=(getHeight()+4)/n;
         if(fitY>=smallCell)
            heightFitLevels[n]=1;
         if(fitY>=mediumCell)
            heightFitLevels[n]=2;
         if(fitY>=largeCell)
            heightFitLevels[n]=3;
         int fitX=(getWidth()+4)/n;
         if(fitX>=smallCell)
            widthFitLevels[n]=1;
         if(fitX>=mediumCell)
            widthFitLevels[n]=2;
         if(fitX>=largeCell)
            widthFitLevels[n]=3;

      }
   }

   /**
    * Takes the largest n that fits at any font level. Rows are limited by screen height and
    * columns by width.
    */
   private void computeLimits(){
      int maxRows=4;
      int maxCols=4;
      for(int n=4;n<heightFitLevels.length;n++){
         if(heightFitLevels[n]>0)
            maxRows=n;
         if(widthFitLevels[n]>0)
            maxCols=n;
      }
      game.maxRows=maxRows; // maximum number of rows at the present time
      game.maxCols=maxCols; // maximum number of columns at the present time
   }

   /** Draw the buffered screen. */
   public final void paint(Graphics g){
      g.drawImage(getBuffer(),0,0,0);
   }

   /** Return the current graphics buffer. */
   private Image getBuffer(){
      // Created lazily at the current screen size. resetBuffers discards it, and the next draw
      // rebuilds it.
      if(buffer==null)
         buffer=Image.createImage(getWidth(),getHeight());
      return buffer;
   }

   /**
    * A new Graphics means a new, blank image, so the next redraw must repaint every cell and not
    * only the changed ones.
    */
   private Graphics getBufferGraphics(){
      if(bufferGraphics==null){
         bufferGraphics=getBuffer().getGraphics();
         needsRedraw=true;
         // Invalidate the bg and board to re-create them.
      }
      return bufferGraphics;
   }

   public final void resetBuffers(){
      bufferGraphics=null;
      buffer=null;
   }

   /**
    * Draw or update the game window.
    * @param check draw the cells in check colors (undecided, correct, wrong).
    * @param showMarks draw the cell marks.
    */
   public final synchronized void redraw(boolean check,boolean showMarks){
      // While a size is chosen the screen shows only the size-picker grid, not the board.
      if(game.choosingSize){
         drawSizeChoice();
         return;
      }

      Board board;
      if((board=game.board)==null) // no board yet, do nothing
         return;
      // Runs before the grid is drawn so the grid is not wiped. needsRedraw stays set here so the
      // cell loop below still sees it.
      if(needsRedraw)
         clearBackground();
      // draw grid
      drawGrid(board.width,board.height,boardX,boardY,cellSize);

      // While the solution is shown the method returns early: no cursor, highlights or
      // completion check are drawn or run.
      if(game.solutionShown){
         /* draw all cells as the solution has them, but don't mark any cells as used */
         for(byte row=0;row<board.width;row++)
            for(byte col=0;col<board.height;col++)
               drawPlainCell(row,col);
         return;
      }

      // Invalidate the screen completely and repaint
      if(needsRedraw){
         needsRedraw=false;
         for(byte row=0;row<board.width;row++)
            for(byte col=0;col<board.height;col++)
               drawCell(row,col,check);
      } else {
         // Redraw the old and new cell only.
         drawCell(savedRow,savedCol,check);
         drawCell(cursorRow,cursorCol,check);
      }
      // draw the focus frame; in undo mode, draw a red frame instead
      if(!check&&!showMarks&&!messageShown&&!game.undoMode)
         drawCursor();
      else if(game.undoMode)
         drawFrame(cursorRow,cursorCol,wrongColor.value,2);
      // mark tiles
      if((!check)&&game.markingEnabled)
         drawHighlights();
      // update the tile tags
      if((!check)&&(showMarks||messageShown)){
         drawMarks();
         messageShown=false;
      }
      // Runs on every redraw, so finishing a game is detected no matter which input caused the
      // last change.
      checkCompletion();
   }

   // Draw the cell marks reported by the game controller.
   private void drawMarks(){
      Board board=game.board;
      for(int row=0;row<board.width;row++)
         for(int col=0;col<board.height;col++){
            if(game.getHintFlag(row,col,false))
               drawMarkedCell(row,col,false);
            else if(game.getHintFlag(row,col,true))
               drawMarkedCell(row,col,true);
         }
      // Marks are drawn on top of cells, so the next redraw must repaint everything to remove
      // stale marks.
      invalidate();
   }

   // Draw the highlight marks onto the board.
   private void drawHighlights(){
      if((!game.solutionShown)&&(!game.undoMode)&&game.markingEnabled){
         Board board=game.board;
         // Redraw the cells reported by the controller.
         for(int row=0;row<board.width;row++){
            for(int col=0;col<board.height;col++){
               // The cursor cell is skipped so its focus frame is not painted over.
               if(!((row==cursorRow)&&(col==cursorCol)))
                  if(game.wasConflictCell(row,col))
                     drawCell(row,col,false);
            }
         }
         // Mark the cells reported by the controller.
         for(int row=0;row<board.width;row++)
            for(int col=0;col<board.height;col++)
               if(!((row==cursorRow)&&(col==cursorCol))){
                  if(game.isConflictCell(row,col))
                     drawWrongMark(row,col);
               }
      }
   }

   // Draw a red corner mark into a cell.
   private void drawWrongMark(int row,int col){
      drawDiagonalStroke(row,col,wrongColor.value,cellSize/3);
   }

   // Draw a corner mark and a frame onto a cell.
   private void drawMarkedCell(int row,int col,boolean error){
      int color=focusColor.value;
      if(error) // use the wrong color
         color=wrongColor.value;
      drawDiagonalStroke(row,col,color,cellSize/3);
      drawFrame(row,col,color,2);
   }

   private void drawDiagonalStroke(int row,int col,int color,int stroke){
      Graphics g;
      (g=getBufferGraphics()).setColor(color);
      int x=col*cellSize+boardX;
      int y=row*cellSize+boardY;
      // Each pass draws one diagonal, from (x+n,y) to (x,y+n). This fills a triangle in the
      // top-left corner; with cellSize 18 its legs are 6 pixels.
      for(int n=0;n<stroke;n++)
         g.drawLine(x+n,y,x,y+n);
   }

   // Draw a cell with a number, using style
   private void drawCell(int row,int col,boolean check){

      boolean colored=game.coloredDigits;
      Board board;
      int value=(board=game.board).valueAt(row,col);
      // determine the color of the cell from its type.
      int color=greyColor.value;
      if(board.isBlack(row,col))
         color=blackColor.value;
      else if(board.isWhite(row,col))
         color=whiteColor.value;
      // in check mode, show undecided cells grey and the others as correct or wrong
      if(check){
         colored=false;
         color=(board.isUndecided(row,col)?greyColor:game.isCellCorrect(row,col)?correctColor:wrongColor).value;
      }
      drawCellValue(row,col,value,color,colored);
   }

   // Draw the focus frame around the cursor cell.
   private void drawCursor(){
      int color=focusColor.value;
      // The frame grows with the cell. Example: cellSize 18 gives 18/8+1 = 3 pixels.
      int thickness=cellSize/8+1;
      drawFrame(cursorRow,cursorCol,color,thickness);
   }

   // Draw a frame of the given color and thickness around a cell.
   private void drawFrame(int row,int col,int color,int thickness){
      Graphics g;
      (g=getBufferGraphics()).setColor(color);
      int x=col*cellSize+boardX;
      int y=row*cellSize+boardY;
      // The cell spans cellSize+1 pixels so the frame also covers both grid lines. The right and
      // bottom bars are offset inward by the thickness.
      g.fillRect(x,y,cellSize+1,thickness);
      g.fillRect(x,y,thickness,cellSize+1);
      g.fillRect(x+cellSize+1-thickness,y,thickness,cellSize+1);
      g.fillRect(x,y+cellSize+1-thickness,cellSize+1,thickness);
   }

   /** Fill the background of the game window. */
   public final void clearBackground(){
      Graphics g;
      (g=getBufferGraphics()).setColor(backgroundColor.value);
      g.fillRect(0,0,getWidth(),getHeight());
   }

   // Fill a cell with the specified background color.
   private void fillCell(int row,int col,int background){
      Graphics g;
      (g=getBufferGraphics()).setColor(background);
      // Inset by 1 on each side so the grid lines around the cell stay visible.
      g.fillRect(col*cellSize+boardX+1,row*cellSize+boardY+1,cellSize-1,cellSize-1);
   }

   // Draw a number an a colored background using the specified style.
   private void drawCellValue(int row,int col,int number,int background,boolean
           colored){
      fillCell(row,col,background); // fill the background
      drawDigit(row,col,number,colored); // draw the number
   }

   // Draw a digit symbol centered in the cell at the specified position.
   private void drawDigit(int row,int col,int number,boolean colored){
      Graphics g=getBufferGraphics();
      int x=col*cellSize+boardX;
      int y=row*cellSize+boardY;

      String text=String.valueOf(number);
      // Values from 10 upward are shown as letters, so 10 appears as "A" and each cell needs only
      // one glyph.
      if(number>9)
         text=new Character((char)('A'+(number-10))).toString();
      // With useLetters set, every value becomes a letter starting at "A" for 1. This overrides the
      // step above.
      if(game.useLetters)
         text=new Character((char)('A'+(number-1))).toString();
      int textWidth=currentFont.stringWidth(text);
      // The +1 rounds the centring up. The +1 added to cx and cy then steps past the grid line.
      int textX=(cellSize-textWidth+1)/2;
      int textHeight=currentFont.getHeight();
      int textY=(cellSize-textHeight+1)/2;
      int cx=x+textX+1;
      int cy=y+textY+1;
      g.setFont(currentFont);
      g.setColor(digitColor(number,colored));
      g.drawString(text,cx,cy,Graphics.TOP|Graphics.LEFT);
   }

   // Return the number color for tagging the numbers present

   private int digitColor(int number,boolean colored){

      if((!colored)||getDigitColors()==null)
         return linesColor.value;
      int length=getDigitColors().length;
      // Example: value 10 with 9 colors gives (10-1)%9 = 0 and reuses the first color. Value 0 or
      // less gives a negative index and falls back to the line color.
      int colorIndex=(number-1)%length;
      if(colorIndex<0||colorIndex>=length)
         return linesColor.value; // fall-back
      else
         return getDigitColors()[colorIndex].value;
   }

   // Draw a cell as white or black with its number.
   private void drawPlainCell(int row,int col){

      boolean colored=game.coloredDigits;
      Board board;
      int value=(board=game.board).valueAt(row,col);
      int background=whiteColor.value;
      if(board.isFlagged(row,col))
         background=blackColor.value;
      fillCell(row,col,background);
      // draw value
      drawDigit(row,col,value,colored);
   }

   // Check the current game board and finish the game if necessary.
   private void checkCompletion(){
      Board board;
      // easySolve forces a check even with undecided cells left. It works on a copy with all
      // remaining cells made white, so the real board stays untouched.
      if(!(board=game.board).hasUnknownCells()||game.easySolve){
         if(game.easySolve){ // special situation: we're completing a partially solved board
            board=new Board(board);
            // mark the remaining cells as white
            for(int row=0;row<board.width;row++)
               for(int col=0;col<board.height;col++)
                  if(board.isUndecided(row,col))
                     board.setWhite(row,col);
         }
         // A board with no further deduction counts as solved here.
         if(!board.findDeduction(false)){
            // the board has been solved
            boolean congrats=false;
            // finished guards this so finishGame and the time message run only once per game, even
            // though this check runs on every redraw.
            if(!game.finished){ // otherwise, the game has already been finished earlier
               congrats=true;
               game.finishGame();
            }
            if(congrats){
               toggleTimer(true);
            }
         }
      }
      // no need to repaint: done at the end of the calling cycle
   }

   /**
    * Display or remove the time and hints message.
    * @param toggle <b>true</b> toggles the message, <b>false</b> only removes it
    * @return true if a shown message has been removed
    */
   public final boolean toggleTimer(boolean toggle){

      boolean wasShown=timerShown; // was the message shown before
      if(toggle)
         timerShown=!timerShown;
      else
         timerShown=false;
      // if we're showing elapsed time, set up a timer
      if(timerShown)
         startTimer(game.finished);
      else
         if(wasShown)
            stopTimer(); // if currently showing elapsed time, stop the timer
      // Returns true only when a message that was showing has just been hidden, which tells
      // keyPressed that the board needs redrawing.
      if(wasShown&&(!timerShown))
         return true;
      else
         return false;
   }

   // Cancel the timer and the message display.
   private void stopTimer(){
      game.stopTimer();
      repaint();
   }

   // Display the elapsed game time.
   private void startTimer(final boolean solved){ // and set up a timer with the display task
      Timer timer;
      // At most one display timer runs; a new message cancels any earlier one.
      if((timer=game.timer)!=null)
         timer.cancel(); // cancel any timer that has not finished yet
      final Runnable display=new Runnable(){ // definition of what the timer should do when it's due
         public final void run(){
            // compose text strings and display the message
            showMessage(new String[]{
               Messages.get("time")+formatElapsed(), // solving time in minutes and seconds
               Messages.get("hints")+" "+game.hintCount,
               solved?Messages.get("solved"):
               GameController.currentDate()+" "+GameController.
               currentTime() // current date and time, if not solved
            },true);
         }

         private String formatElapsed(){ // display the elapsed time as M:SS
            // A finished game shows its stored time. Otherwise the time is measured from
            // pauseStamp. Example: 125000 ms shows as "2:05".
            long current=game.finished?game.elapsedMillis:System.currentTimeMillis()
                    -game.pauseStamp;
            int elapsed=(int)(current/1000), // transfer milliseconds into seconds
            minutes=elapsed/60;
            elapsed%=60; // remaining seconds
            StringBuffer sb=new StringBuffer();
            sb.append(minutes); // the number of minutes
            sb.append(":");
            if(elapsed<10) // add a zero prefix
               sb.append("0");
            sb.append(elapsed); // the number of seconds
            return sb.toString();
         }
      };
      game.timer=new Timer(); // create a new timer for this run
      // create a new task and run it every second
      TimerTask task=new TimerTask(){ // this task runs the display task on the midlet
         public final void run(){
            // TimerTask runs on its own thread, so drawing is handed to the midlet to run in order
            // with the UI.
            getMidlet(HitoriCanvas.this).callSerially(display);
         }
      };
      // pass the custom task to the timer
      game.timer.schedule(task,new Date(),1000L);
   }

   /**
    * Draw a message box over the board.
    * @param lines messages displayed (one per line)
    * @param repaintNow repaint the screen at once
    */
   public final void showMessage(String[] lines,boolean repaintNow){
      Graphics g=getBufferGraphics();

      // draw lines into the buffer graphics
      Font font=Font.getDefaultFont();
      int messageHeight=font.getHeight()*lines.length;
      // Calculate the text size needed for rendering.
      int messageWidth=0;
      for(int n=0;n<lines.length;n++){
         int w=font.stringWidth(lines[n]);
         messageWidth=Math.max(w,messageWidth);
      }
      // if there is not enough space on the board to draw the text with the default font, use the
      if((messageHeight+4)>boardHeight||(messageWidth+4)>boardWidth){
         // small font
         font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
         messageHeight=font.getHeight()*lines.length;
         messageWidth=0;
         for(int n=0;n<lines.length;n++){
            int w=font.stringWidth(lines[n]);
            messageWidth=Math.max(w,messageWidth);
         }
      }
      g.setFont(font);
      // display the frame inside the cell area
      int startX=boardX+(boardWidth-messageWidth)/2,
              startY=boardY+(boardHeight-messageHeight)/2;
      // then plot the background
      g.setColor(popupColor.value);
      g.fillRect(startX-4,startY-4,messageWidth+8,messageHeight+8);
      // then the border
      g.setColor(linesColor.value);
      g.drawRect(startX-4,startY-4,messageWidth+8-1,messageHeight+8-1);
      // the text
      for(int n=0;n<lines.length;n++)
         g.drawString(lines[n],startX,startY+n*font.getHeight(),
                 Graphics.TOP|Graphics.LEFT);
      if(repaintNow){
         // and finally, show it
         repaint();
      }
      // The message overwrites cells in the buffer, so the next redraw must repaint the whole
      // board to remove it.
      needsRedraw=true;

   }

   /**
    * Show a message box in a corner of the screen with a corner sign.
    * @param message the message text, an array of strings to be drawn one beneath another.
    * @param positive draw the corner sign black instead of white.
    * @param error indicate an error situation using the wrong color for the first line and the sign.
    * @param corner 0 bottom right, 1 bottom left, 2 top right, 3 top left
    */
   public final void showPopup(String[] message,boolean positive,boolean error,int corner){
      // Redraws with marks first so the popup sits on an up-to-date board.
      redraw(false,true);
      Graphics g=getBufferGraphics();
      // draw a text message on a colored background
      Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
      g.setFont(font);
      g.setColor(0);
      // The corner triangle's size comes from the width of four spaces, so it scales with the
      // font.
      int scale=font.stringWidth("    ");
      int totalHeight=font.getHeight()*message.length;
      // find the maximum width of the message texts
      int totalWidth=0;
      for(int n=0;n<message.length;n++){
         int w=font.stringWidth(message[n]);
         totalWidth=Math.max(w,totalWidth);
      }
      // pad the text into a rectangle
      totalWidth+=4;
      int w=totalWidth+4, // margins are also padded into the rectangle
      h=totalHeight+4; // from all sides
      // calculate screen coordinates
      int x1=0,y1=0;
      // Any other corner value leaves the popup at the top-left screen edge, at (0,0).
      switch(corner){
      case 0: // bottom right
         x1=getWidth()-w-4;
         y1=y1+getHeight()-h-4;
         break;

      case 1: // bottom left
         x1=4;
         y1=y1+getHeight()-h-4;
         break;

      case 2:
         x1=getWidth()-w-4;
         y1=y1+4;
         break; // upper right

      case 3:
         x1=4;
         y1=4;
         break; // upper left
      }
      // draw the background rectangle into the selected corner
      if(x1<0)
         x1=0;
      if(y1<0)
         y1=0;
      // calculate the coordinates of the bottom right corner
      int x2=x1+w, y2=y1+h;
      // fill the rectangle with the appropriate background color
      g.setColor(popupColor.value);
      g.fillRect(x1,y1,x2-x1,y2-y1);
      // then paint the message text onto the rectangle
      for(int n=0;n<4;n++) // at most 4 lines
         if(n<message.length){
            // determine the color of the output text
            g.setColor(n==0&&error?wrongColor.value:0);
            // print the message text into the corner
            g.drawString(message[n],x1+4,y1+4+n*font.getHeight(),
                    Graphics.TOP|Graphics.LEFT);
         }
      // draw the triangle marking the corner
      g.setColor((positive?blackColor:whiteColor).value);
      if(error)
         g.setColor(wrongColor.value);
      // Filled line by line from the top-right corner, the same way as drawDiagonalStroke but
      // mirrored.
      for(int n=1;n<scale;n++)
         g.drawLine(x2-scale+n,y1+1,x2,y1+1+scale-n);
      // draw a black outline around the corner triangle
      g.setColor(linesColor.value);
      g.drawLine(x2-scale,y1,x2,y1+scale);
      g.drawRect(x1,y1,x2-x1,y2-y1);
      // redraw the window
      repaint();
      needsRedraw=true;
      // With this flag set, the next keypress hides the popup instead of drawing the cursor, and
      // the pound key marks instead of asking for a hint.
      messageShown=true;
   }

   /**
    * React to key presses.
    * @param key key code.
    */
   public final void keyPressed(int key){
      if(game.board==null)
         return; // no board yet
      // in undo mode, the keys undo and redo moves
      if(game.undoMode){
         handleUndoKey(key);
         return;
      }

      // the star key toggles the time message
      if((!game.enteringPuzzle)&&(!game.choosingSize)){
         // The star key toggles the message. Any other key only hides it. The key then
         // goes on to its normal action.
         if(toggleTimer(key==Canvas.KEY_STAR)){
            redraw(false,false);
            repaint(); // and then repaint the board
         }
      }

      boolean markFocus=false;

      // choose a command by key press
      if(!game.solutionShown){
         // While a popup is showing, and hints are not being applied, it redraws
         // marks instead of asking for a new hint.
         if(key==Canvas.KEY_POUND){ // the pound key
            if(messageShown&&(!game.applyHints)) {
               markFocus=true;
            } else {
               game.requestHint();
               return; // hint will draw everything on its own
            }
         } else if((key>='0')&&(key<='9')){
            handleDigit((byte)(key-'0'));
            return;
         } else
            switch(getGameAction(key))
            {

            case Canvas.UP:
               moveUp(true);
               break;

            case Canvas.DOWN:
               moveDown(true);
               break;

            case Canvas.LEFT:
               moveLeft(true);
               break;

            case Canvas.RIGHT:
               moveRight(true);
               break;

            case Canvas.FIRE:
               handleSelect();
               break;
            }
         redraw(false,markFocus);
         // Update the screen
         repaint();
      }
   }

   // Keyboard subroutines

   private void moveDown(boolean keepFocus){
      // While a size is chosen, the cursor keys change the size of the next board. The size never
      // goes below 4, or above the screen limit when growing.
      if(game.choosingSize){
         if(game.sizeRows>4)
            game.sizeRows--;
      } else {
         messageShown=false;
         if(keepFocus)
            saveCursor();
         // The cursor wraps around at the edges in every direction.
         cursorRow++;
         if(cursorRow>=game.board.width) // past the last row, move to the first row
            cursorRow=0;
      }
   }

   private void moveUp(boolean keepFocus){
      if(game.choosingSize){ // While a size is chosen, pressing UP increases the board size.
         if(game.sizeRows<game.maxRows)
            game.sizeRows++;
      } else {
         messageShown=false;
         // move the cursor up
         if(keepFocus)
            saveCursor();
         cursorRow--;
         if(cursorRow==-1) // past the first row, move to the last row
            cursorRow=game.board.width-1;
      }
   }

   private void moveRight(boolean keepFocus){
      if(game.choosingSize){
         if(game.sizeCols<game.maxCols)
            game.sizeCols++;
      } else { // move to the next cell of the row and hide the message (if any).
         messageShown=false;
         if(keepFocus)
            saveCursor();
         cursorCol++;
         if(cursorCol>=game.board.height)
            cursorCol=0;
      }
   }

   private void moveLeft(boolean keepFocus){
      if(game.choosingSize){ // Similar to moveRight, decrease the board size.
         if(game.sizeCols>4)
                game.sizeCols--;
      } else { // move to the previous column and hide the message (if any)
         messageShown=false;
         if(keepFocus)
            saveCursor();
         cursorCol--;
                if(cursorCol==-1)
            cursorCol=game.board.height-1;
      }
   }

   // Respond to a numeric key press.
   private void handleDigit(int digit){ //(digit 0-9)
      // While a puzzle is being set up, digit keys enter the value itself instead of acting as
      // commands.
      if(game.enteringPuzzle){
         game.setCellValue(cursorRow,cursorCol,digit);
         redraw(false,false);
         repaint();
         return; // don't turn the white/black status
      }

      boolean redraw=false;
      // Keypad map: 2, 4, 6 and 8 move the cursor; 0, 1 and 3 set the cell to clear, white or
      // black; 5 cycles the cell; 7 checks the cells; 9 starts a new game.
      switch(digit){
      case 0: // clear
         setCellState(0);
         redraw=true;
         break;

      case 1: // white
         setCellState(2);
         redraw=true;
         break;

      case 2:
         moveUp(true);
         redraw=true;
         break;

      case 3: // black
         setCellState(1);
         redraw=true;
         break;

      case 4:
         moveLeft(true);
         redraw=true;
         break;

      case 5:
         if(game.choosingSize)
            handleSelect();
         else {
            cycleCellState(); // cycle between clear, black and white
            redraw=true;
         }
         break;

      case 6:
         moveRight(true);
         redraw=true;
         break;

      case 7:
         game.showCheck();
         break;

      case 8:
         moveDown(true);
         redraw=true;
         break;

      case 9:
         // start a new game
         game.newGame();
         break;
      }
      if(redraw){
         redraw(false,false);
         repaint();
      }
   }

   // Return the state of the cell at the cursor: 0 undecided, 1 black, 2 white.
   private int cellStateAtCursor(){
      Board board=game.board;
      int position=0;
      if(board.isBlack(cursorRow,cursorCol))
         position=1;
      else if(board.isWhite(cursorRow,cursorCol))
         position=2;

      return position;
   }

   // Change the state of the current cell to the next one in the cycle.
   public final void cycleCellState(){
      game.applyAutoPropagate();
      int state=cellStateAtCursor();
      // The cycle goes undecided, black, white, then back to undecided.
      if(++state>2) // cycle
         state=0;
      setCellState(state);
   }

   // Set the state of the current cell.
   private void setCellState(int position){ // 0-2 according to the mark position
      // State codes are 0 undecided, 1 black and 2 white, the same as cellStateAtCursor.
      Board board=game.board;
      // save the current state of the cell
      int old=cellStateAtCursor();
      // change the type of the cell
      switch(position){ // switch by new state
      case 0: // none
         board.clearCell(cursorRow,cursorCol);
         break;

      case 1: // black
         board.setBlack(cursorRow,cursorCol);
         break;

      case 2: // white
         board.setWhite(cursorRow,cursorCol);
         break;
      }
      game.applyAutoPropagate();
      // add a transition into the history buffer
      recordMove(cursorRow,cursorCol,old,position); // and the final state
      game.markConflicts(); // notify the game controller of change
      redraw(false,false);
      repaint();
   }

   // Return the index of the cell in a simple list that is positioned under the specified screen point.
   private int cellIndexAt(int x,int y){
      // Border pixels belong to the cell before them, because the left edge is excluded and the
      // right edge included. A point outside the board leaves row or col at -1, so the result is
      // not a valid index.
      int rows=game.board.width,cols=game.board.height,col=-1,row=-1;
      for(byte n=0;n<cols;n++){
         int xn=n*cellSize+boardX;
         if(x>xn&&x<=xn+cellSize)
            col=n;
      }
      for(byte n=0;n<rows;n++){
         int yn=n*cellSize+boardY;
         if(y>yn&&y<=yn+cellSize)
            row=n;
      }
      // Row-major index. Example: row 2, col 3 on a 5-column board gives 13.
      return row*cols+col;
   }

   // Store a state transition in the history buffer.
   public final void recordMove(int row,int col,int oldState,int newState){
      if(history!=null) // if the history has been initialized
         history.add(row,col,oldState,newState); // add this transition into the buffer
   }

   // Confirm the chosen size or change the state of the current cell.
   private void handleSelect(){
      if(game.choosingSize){
         game.confirmSize();
         return;
      }
      cycleCellState(); // the state of this cell
   }

   // Store the old position of the focus.
   private void saveCursor(){
      int rows=game.board.width,cols=game.board.height;
      // An out-of-range cursor is stored as 0,0 so the partial redraw never repaints a cell
      // outside the board.
      savedRow=(cursorRow>=0&&cursorRow<rows&&cursorCol>=0&&cursorCol<cols)?cursorRow:0;
      savedCol=(cursorRow>=0&&cursorRow<rows&&cursorCol>=0&&cursorCol<cols)?cursorCol:0;
   }

   // Respond to keys in undo mode: the arrows undo or redo moves.
   private void handleUndoKey(int key){

      // Only negative key codes go through the game action here; these are the device's arrow
      // keys. Digit keys just repaint.
      if(key<0)
         switch(getGameAction(key))
         {
         case Canvas.UP:
         case Canvas.RIGHT:
            redo();
            break;

         case Canvas.DOWN:
         case Canvas.LEFT:
            undo();
            break;

         default:
            redraw(false,false);
            repaint();
            return;
         }
      else {
         redraw(false,false);
         repaint();
      }
   }

   // Redo the next move from the history.
   private void redo(){
      if(history!=null){
         Board board=game.board;
         // Remembered so that, when nothing is left to redo, the cursor can still go to the last
         // recorded cell.
         int old=history.current();
         int pos=history.redo(board); // cell position
         saveCursor();
         if(pos<0){ // no more moves to redo
            if(old>=0){
               // History positions are row-major with the column count as stride. It is built with
               // board.height in resetHistory.
               cursorRow=old/board.height;
               cursorCol=old%board.height;
            }
         } else {
            cursorRow=pos/board.height;
            cursorCol=pos%board.height;
         }

         if(cursorRow<0||cursorCol<0)
            centerCursor();
         redraw(false,false);
         if(pos<0){
            showMessage(Messages.getLines("[]redoNotPos"),false);
         }

         repaint();
      }
   }

   // Undo the last move from the history.
   private void undo(){
      if(history!=null){

         Board board=game.board;
         int old=history.current();
         int pos=history.undo(board);
         saveCursor();
         if(pos<0){ // cannot undo more
            if(old>=0){
               cursorRow=old/board.height;
               cursorCol=old%board.height;
            }
         } else {
            cursorRow=pos/board.height; // move to the undone cell
            cursorCol=pos%board.height;
         }
         if(cursorRow<0||cursorCol<0)
            centerCursor();
         redraw(false,false);
         // This checks the position before the undo, not pos, unlike redo.
         if(old<0){
            showMessage(Messages.getLines("[]undoNotPos"),false);
         }

         repaint();
      }
   }

   // move the cursor to the center of the board
   public final void centerCursor(){
      saveCursor();
      cursorCol=game.board.height/2;
      cursorRow=game.board.width/2;
   }

   // create a new MoveHistory instance
   public final void resetHistory(){
      // The stride must match the column count used to decode positions, so the history is rebuilt
      // whenever the board size changes.
      history=new MoveHistory(game.board.height);
      history.reset();
   }

   public final void keyRepeated(int key){
      keyPressed(key);
   }

   public final void pointerPressed(int x,int y){
      if(game.board==null)
         return; // no board yet


      // in undo mode, touching the screen undoes or redoes moves
      if(game.undoMode){
         handleTouchUndoRedo(x);
         return;
      }
      if(game.choosingSize){
         handleSizeTouch(x,y);
         return;
      }

      Board board=game.board;
      int rows=board.width,cols=board.height;
      int cell=-1,row=-1,col=-1;

      // Strict comparisons: touches on the board's outer edge are ignored.
      if(x>boardX&&x<(boardX+cols*cellSize)&&y>boardY
              &&y<(boardY+rows*cellSize)){ // if the pointer is pressed inside the board area
         cell=cellIndexAt(x,y); // determine the cell that was pressed
         row=cell/cols; // retrieve row and columns
         col=cell%cols; // of that cell
         if(row>=0&&row<rows&&col>=0&&col<cols)
            if(!game.solutionShown){
               // While the time message is showing, the first touch only hides it.
               if(timerShown){
                  timerShown=false; // stop the timer
                  stopTimer();
                  redraw(false,false);
                  repaint(); // show the board again
                  return;
               }
               saveCursor();
               cursorRow=row; // set the cursor position to the position of the cell that was pressed
               cursorCol=col;
               if(game.enteringPuzzle){ // the puzzle is being set up

                  int value=board.valueAt(cursorRow,cursorCol);
                  value++;
                  // Values wrap back to 1 only after passing both dimensions.
                  if(value>board.height&&value>board.width)
                     value=1;
                  game.setCellValue(cursorRow,cursorCol,value);
                  redraw(false,false);
                  repaint();
                  return; // don't turn the white/black status
               }
               // Treated like keypad 5, so a tap cycles the cell state.
               handleDigit(5);
            }
      }
   }

   private void handleSizeTouch(int x,int y){
      // The screen is split into a 3x3 grid, numbered 1 to 9 like a keypad. Example: on a
      // 240-pixel-wide screen, x=170 gives stepX 2.
      int stepX=x*3/getWidth(),
              stepY=y*3/getHeight(),
              command=stepY*3+stepX+1;
      switch(command){

      case 1:
      {
         moveUp(false);
         moveLeft(false);
         break;
      }
      case 2:
         moveUp(false);
         break;
      case 3:
         moveUp(false);
         moveRight(false);
         break;
      case 4:
         moveLeft(false);
         break;
      case 5: // the 'select' key
         handleSelect();
         break;
      case 6:
         moveRight(false);
         break;
      case 7:
         moveDown(false);
         moveLeft(false);
         break;
      case 8:
         moveDown(false);
         break;
      case 9:
         moveDown(false);
         moveRight(false);
         break;
      }
      redraw(false,false);
      repaint();
   }

   private void handleTouchUndoRedo(int position){
      // A screen split in half: touching the left side undoes and the right side redoes.
      if(position<getWidth()/2){ // left half undoes, right half redoes
         undo();
         return;
      }
      redo();
   }

   public static Option[] getPalette(){
      return new Option[]{focusColor,
             greyColor,
             whiteColor,
             blackColor,
             correctColor,
             wrongColor,
             backgroundColor,
             linesColor,
             popupColor
      };
   }

   public final Option[] getDigitColors(){
      // Built once for each canvas, from the default table, with keys "digit1" to "digit9".
      if(digitColorCache==null){ // instantiate a copy of the digits color array
         digitColorCache=new Option[digitColors.length];
         for(int n=0;n<digitColors.length;n++){
            int value=digitColors[n];
            digitColorCache[n]=new Option("digit"+(n+1),value,value);
         }
      }
      return digitColorCache;
   }

   public final void refresh(boolean check){
      needsRedraw=true;
      redraw(check,false); // check
      repaint();
   }

   // restore the last visited cursor position from the history or the initial state
   public final void restoreCursor(){
      if(history!=null){
         timerShown=false;
         stopTimer();
         int pos=history.current(),cols=game.board.height;
         // Without history, the cursor goes to the top-left cell.
         if(pos<0){ // top left cell
            cursorRow=0;
            cursorCol=0;
         } else {
            cursorRow=pos/cols;
            cursorCol=pos%cols;
            return;
         }
      }
   }

   // request a full redraw of the board
   public final void invalidate(){
      needsRedraw=true;
   }

   // mark the cell at the cursor position as black or white
   public final void solveCursorCell(){
      Board board=game.board;
      // A flagged cell is set to black and any other to white.
      int state=board.isFlagged(cursorRow,cursorCol)?1:
              2;

      setCellState(state);
   }

   // position the game window
   public final void layoutBoard(){
      if(game.board==null)
         return; // no board yet

      // determine the board size
      int ysize=game.board.width,xsize=game.board.height;
      // The smaller of the two fit levels wins, so the font must fit both directions. Level 0 or 1
      // falls to the default and uses the small font even when it does not fit.
      switch(Math.min(heightFitLevels[ysize],widthFitLevels[xsize])){
      case 2:
         cellSize=fontCellSizes[1];
         currentFont=mediumFont;
         break;

      case 3:
         cellSize=fontCellSizes[2];
         currentFont=largeFont;
         break;

      default:
         cellSize=fontCellSizes[0];
         currentFont=smallFont;
         break;
      }
      // The extra pixel makes room for the closing grid line. The board is centred, and each
      // offset rounds down.
      boardHeight=game.board.width*cellSize+1;
      boardWidth=game.board.height*cellSize+1;
      boardX=(getWidth()-boardWidth)/2;
      boardY=(getHeight()-boardHeight)/2;
   }

   /**
    * Same font-level choice as layoutBoard but without changing the current font, so the
    * size-picker preview can size a grid that is not the active board.
    */
   private static int cellSizeFor(int xsize,int ysize){
      // Indexes the height table with xsize and the width table with ysize. Callers pass rows
      // first, matching layoutBoard's use of rows for height.
      switch(Math.min(heightFitLevels[xsize],widthFitLevels[ysize]))
      {
      default:
         return fontCellSizes[0];
      case 2:
         return fontCellSizes[1];
      case 3:
         return fontCellSizes[2];

      }
   }

   // Draw the outline of the gaming area.
   private void drawGrid(int xcells,int ycells,int x,int y,int cellSize){
      Graphics g;
      (g=getBufferGraphics()).setColor(linesColor.value);
      // horizontal lines
      for(int row=0;row<=xcells;row++){
         int yb=row*cellSize+y;
         g.drawLine(x,yb,x+ycells*cellSize,yb);
      }
      // vertical lines
      for(int col=0;col<=ycells;col++){
         int xb=col*cellSize+x;
         g.drawLine(xb,y,xb,y+xcells*cellSize);
      }
   }

   // show grid dimensions as a text
   private void drawSizeLabel(){
      String sizes=String.valueOf(game.sizeRows)+"x"+String.valueOf(game.sizeCols);
      Graphics g;
      (g=getBufferGraphics()).setFont(mediumFont);
      int textHeight=mediumFont.getHeight();
      int textWidth=mediumFont.stringWidth(sizes);
      int textX=(getWidth()-textWidth)/2,
              textY=(getHeight()-textHeight)/2;
      g.setColor(wrongColor.value);
      g.drawString(sizes,textX,textY,Graphics.TOP|Graphics.LEFT);
   }

   // draw an empty grid of the chosen size and its dimensions
   private void drawSizeChoice(){
      clearBackground();
      // The preview size can differ from the current board, so the cell size is worked out again
      // here instead of using the field.
      int cellSize=cellSizeFor(game.sizeRows,game.sizeCols);
      int h=game.sizeRows*cellSize+1;
      int w=game.sizeCols*cellSize+1;
      int x=(getWidth()-w)/2;
      int y=(getHeight()-h)/2;
      drawGrid(game.sizeRows,game.sizeCols,x,y,cellSize);
      drawSizeLabel();
   }

   public static GameController getGame(HitoriCanvas canvas){
      return canvas.game;
   }

   public static HitoriMidlet getMidlet(HitoriCanvas canvas){
      return canvas.midlet;
   }

}
