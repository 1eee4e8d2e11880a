/*
 * Displays chapter text from bundled /book<n>.txt resources on a MIDP canvas, with a chapter index
 * list, bookmarks and timed auto-scrolling. Each chapter is split into §-delimited paragraphs by
 * splitFields, wrapped into display lines in pageLines by paginate, and drawn by paint through
 * drawPage starting at pageIndex, which is a line index rather than a page number. Key presses and
 * menu commands change bookId, pageIndex, font and spacing, set screenState (1 chapter list, 2
 * pending info alert, 3 reading) and then repaint. The reading position goes to record store
 * AutoStore42 on the first draw after a position change and is read back by the constructor, while
 * bookmarks are separate records in BookCityStore5. A thread started by the constructor shares
 * pageIndex, scrollOffset and screenState with the event handlers and moves the text while
 * autoScrolling is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BookReaderCanvas extends Canvas implements CommandListener, Runnable  {
  
	/**
	 * Set before a chapter load and cleared at the end of drawPage; keyPressed ignores every key
	 * while it is set, so input waits until the new text has been drawn once.
	 */
	boolean busy = false;
    
    bookcity midlet;
	int bookId;
    /**
     * 1 shows the chapter list, 2 makes the next paint show message in a two-second alert and fall
     * back to 3, and 3 draws the reading page.
     */
    int screenState;
	Font font;
	int lineHeight;
    /**
     * Whole lines that fit inside the frame, (getHeight() - 12) / lineHeight; also the step used
     * by page-left and page-right.
     */
    int linesPerPage;
    
    /**
     * Book 0 holds the chapter index, so chapter numbers start at 1.
     */
    int firstBookId = 1;
 
    /**
     * Fields of /book0.txt: element 0 is the list title, and the element at position i names
     * chapter i.
     */
    String[] indexLines;
    /**
     * Wrapped display lines built by paginate; pageCount equals its length and pageIndex indexes
     * into it.
     */
    String[] pageLines;
    /**
     * Paragraph fields of the current chapter before wrapping; null on first launch until a
     * chapter is picked.
     */
    String[] pageText;
    /**
     * First line visible after the last position change, captured by drawPage and stored as the
     * bookmark label.
     */
    String savedLine;
    
    /**
     * Index into pageLines of the topmost drawn line; saved together with bookId as the reading
     * position.
     */
    int pageIndex = 0;
    /**
     * Number of wrapped lines in the current chapter, not a count of screens.
     */
    int pageCount = 0;
    /**
     * Width of one wide glyph; paginate wraps at getWidth() - 2 * glyphWidth, leaving about one
     * glyph of margin on each side.
     */
    int glyphWidth;
     
    /**
     * When true, drawPage fills the screen black and writes white text; the colour command flips
     * it.
     */
    boolean whiteBackground = true;
    /**
     * Tells drawPage to record savedLine and persist the position on its next draw, after which
     * drawPage clears it.
     */
    boolean needsRefresh = true;
    
    private String loadedBookText = null;
    
    /**
     * Filled by loadBookmarks; each entry has the form ok§03§<bookId>§<pageIndex>§<label>.
     */
    public String[] bookmarkEntries = null;  
    /**
     * Parallel to bookmarkEntries: entry i was read from this record id, which deleteBookmark
     * needs because list positions and record ids differ once records have been deleted.
     */
    public int[] bookmarkRecordIds;
    /**
     * 1 when the canvas started without a saved position, so the reading menu still has to be
     * added; the first chapter pick adds it and resets this to 0.
     */
    int needsCommands = 0;
    
    /**
     * Vertical pixel shift of the text, 0 or negative; run() lowers it each tick and resets it
     * after one full line.
     */
    private int scrollOffset = 0;
    private int scrollStep = 2;
    /**
     * Added to the 500 ms scroll tick; the up and down keys keep it within -300..0, so a tick
     * lasts 200 to 500 ms.
     */
    private int scrollSpeed = 0;
    /**
     * 0 selects the small font and 1 the large one; the font keys cycle between them.
     */
    private int fontIndex = 0;
    /**
     * Position in bookmarkEntries stepped by keys 7 and 9.
     */
    private int bookmarkIndex = 0;
    private int bookmarkCount = 0;
    
    /**
     * Set by key 5 so the next reading paint reloads bookId, chapter text and pageIndex from the
     * saved position.
     */
    private boolean reloadPending = false;
    
    private List chapterList = null;
    private List helpList = null;
    private Form helpForm = null;
    
    private Command helpBackCommand = null;
    private Command formBackCommand = null;
    
    private Command exitCommand = null;
    private Command bookmarksCommand = null;
    private Command chapterBackCommand = null;
    private Command fontSizeCommand = null;
    private Command chapterIndexCommand = null;
    private Command increaseSpacingCommand = null;
    private Command decreaseSpacingCommand = null;
    private Command autoScrollCommand = null;
    private Command softwareGuideCommand = null;
    private Command deleteBookmarkCommand = null;
    private Command addBookmarkCommand = null;
    private Command prevPageCommand = null;
    private Command nextPageCommand = null;
    private Command colorCommand = null;
    
    private Alert alertBox = null;
    
    /**
     * What a selection in the bookmark list does: 1 jumps to the bookmark, 2 deletes it, 0 means
     * no bookmark list is waiting.
     */
    private int pendingAction = 0;
    private String message = null;
    private String lastResult = null;
    private List bookmarkList = null;
    private Command bookmarkBackCommand = null;
    
    /**
     * Line height of the current font with no extra spacing; lower bound for adjustLineSpacing,
     * reset by each font change.
     */
    private int lineHeight_initial = 0;
    
    private Form exitForm = null;
    private Command exitOkCommand = null;
    private Command exitCancelCommand = null;
    private boolean running = true;
    /**
     * While true, run() moves the text and most keys and commands stop the scrolling with a notice
     * instead of doing their normal action.
     */
    private boolean autoScrolling = false;
    
    /**
     * Replaced on each call of saveState and addBookmark; loadState and loadBookmarks close them
     * when present.
     */
    DataOutputStream   dos;     
    ByteArrayOutputStream       bos;

    /**
     * Replaced on each call of loadState and loadBookmarks to decode one stored string.
     */
    DataInputStream  dis;
    ByteArrayInputStream       bis;
    
	/**
	 * Restores the saved reading position if one exists, otherwise prepares the chapter index for
	 * a first pick; the scroll thread is started last, after every field it reads has been set.
	 */
	public BookReaderCanvas(bookcity midlet) {
    	
		this.midlet = midlet;
        
		try { 
            Image.createImage("/back.png"); 
            Image.createImage("/back1.png"); 
        } catch (IOException ignored) { 
        }

    	font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        // The width of a wide glyph plus 2 px serves as the line height. Example: a 12 px glyph
        // gives 14 px lines, and on a 208 px canvas linesPerPage = (208 - 12) / 14 = 14.
        lineHeight = font.charWidth('高')+2;
        lineHeight_initial = lineHeight;
        glyphWidth = font.stringWidth("寬");
        linesPerPage = (getHeight()- 12) / lineHeight;
        
		// loadState yields "no" when nothing is stored, which includes the placeholder record
		// written by ensureAutoStore, so both cases take the first-run branch.
		String state = loadState();
        
        if (!state.startsWith("no")) {        
            // A saved state has the form ok§02§<bookId>§<pageIndex>, so field 0 is the chapter and
            // field 1 the first visible line.
            String[] savedPosition = splitFields(state,'§');
        	bookId = Integer.parseInt(savedPosition[0]);
        	busy = true;
        	
        	String loadedText = loadBookText(Integer.parseInt(savedPosition[0]));
            pageText = splitFields(loadedText, '§');
        	
    		repaint();
            // Wrapping has to happen before pageIndex is used, because pageIndex indexes the
            // wrapped lines in pageLines.
            paginate(pageText, getWidth() - 2* glyphWidth, font);
            
    		screenState = 3;
            pageIndex = Integer.parseInt(savedPosition[1]);
            
        	// The reading menu is added only when a chapter is open; the first-run path adds the
        	// same set in commandAction after a chapter is chosen.
        	bookmarksCommand = new Command("書籤", Command.SCREEN, 1);
        	chapterIndexCommand = new Command("書本目錄(8)", Command.SCREEN, 1);
            addBookmarkCommand = new Command("添加書籤(*)", Command.SCREEN, 1);
            deleteBookmarkCommand = new Command("刪除書籤(0)", Command.SCREEN, 1);
            prevPageCommand = new Command("上一頁(4左)", Command.SCREEN, 1);
            nextPageCommand = new Command("下一頁(6右)", Command.SCREEN, 1);
            increaseSpacingCommand = new Command("增加文本行距", Command.SCREEN, 1);
            decreaseSpacingCommand = new Command("減少文本行距", Command.SCREEN, 1);
            fontSizeCommand = new Command("改變字型大小(5)", Command.SCREEN, 1);
            autoScrollCommand = new Command("自動捲動閱讀(#)", Command.SCREEN, 1);
            softwareGuideCommand = new Command("軟體指南", Command.SCREEN, 1);
            exitCommand = new Command("退出", Command.EXIT , 1);
            colorCommand = new Command("改變色彩", Command.SCREEN, 1);
            
        	addCommand(bookmarksCommand);
        	addCommand(chapterIndexCommand);
            addCommand(addBookmarkCommand);
            addCommand(deleteBookmarkCommand);
            addCommand(prevPageCommand);
            addCommand(nextPageCommand);
            addCommand(fontSizeCommand);
            addCommand(increaseSpacingCommand);
            addCommand(decreaseSpacingCommand);
            addCommand(autoScrollCommand);
            addCommand(colorCommand);
            addCommand(softwareGuideCommand);
            addCommand(exitCommand);
            
        	setCommandListener(this);
        } else {             
        	needsCommands = 1;
        	bookId = 0;
        	String loadedText = loadBookText(0);
            indexLines = splitFields(loadedText, '§');
        	busy = false;
            pageText = null;
            // State 1 makes the first paint replace this canvas with the chapter list.
            screenState = 1;
        }      
         
        scrollThread = new Thread(this);
		scrollThread.start();  
    }
    
    protected final void paint(Graphics g) {
    	
        g.setClip(0,0,getWidth(),getHeight());
		
        g.setFont(font);
           
        switch (screenState) {
        case 1: 
            // Builds a new List and makes it current, so the canvas stays hidden until a command
            // on the list returns control through commandAction.
            showChapterList(indexLines);
            break;
        case 2: 
            // The pending message is shown as a two-second info alert, after which the display
            // goes back to this canvas; switching to state 3 keeps the next paint from showing the
            // same alert again.
            alertBox = new Alert("提示:", message,null, AlertType.INFO);
            alertBox.setTimeout(2000);
            Display.getDisplay(midlet).setCurrent(alertBox);
            screenState = 3;
            break;
    	case 3:    
    			String reloadedInfo;
    			// Only after a font change by key 5: the saved position is read back and the
    			// chapter text reloaded, while pageLines keep the wrapping done in the key
    			// handler.
    			if (reloadPending && !(reloadedInfo = loadState()).startsWith("no")) {
                    String[] savedPosition = splitFields(reloadedInfo,'§');
                    bookId  = Integer.parseInt(savedPosition[0]);
            		pageText = splitFields(loadBookText(Integer.parseInt(savedPosition[0])),'§');
            		screenState = 3;	
                    pageIndex = Integer.parseInt(savedPosition[1]); 
                    reloadPending = false;
                }			
        	// linesPerPage + 1 lines are requested so a partly scrolled-in line can appear while
        	// scrollOffset is negative; drawPage drops lines that would reach the bottom band.
        	drawPage(pageLines,5,7 + scrollOffset, pageIndex, linesPerPage + 1,lineHeight, g);
            drawScrollBar(pageIndex, pageCount, g);
            break;
        }
 
        // The green frame is drawn after the content so it covers text near the edges; each strip
        // gets its own clip rectangle.
        g.setColor(0,128,0);    
        g.setClip(4,0,getWidth(),5);
        g.drawLine(4,1,getWidth() - 4,1);
        g.drawLine(4,2,getWidth() - 4,2);
        g.drawLine(4,4,getWidth() - 4,4);

        g.setClip(1,0,5,getHeight());
        g.drawLine(1,0,1,getHeight());
        g.drawLine(2,0,2,getHeight());
        g.drawLine(4,0,4,getHeight());
 
        g.setClip(getWidth() - 4,0,4,getHeight());
        g.drawLine(getWidth() - 4,0,getWidth() - 4,getHeight());
        g.drawLine(getWidth() - 2,0,getWidth() - 2,getHeight());
        g.drawLine(getWidth() - 1,0,getWidth() - 1,getHeight());

        g.setClip(4,getHeight() - 4,getWidth() - 4,4);
        g.drawLine(4,getHeight() - 4,getWidth() - 4,getHeight() - 4);
        g.drawLine(4,getHeight() - 2,getWidth() - 4,getHeight() - 2);
        g.drawLine(4,getHeight() - 1,getWidth() - 4,getHeight() - 1);
    }

    protected final void keyPressed(int keyCode) {
    	
    	// Keys are dropped while a chapter load is waiting for its first draw.
    	if (busy)
    		return;
    		
        // Both switches run for every key: the first on the game action, the second on the raw key
        // code, so one key can trigger a block in each.
        int action = getGameAction(keyCode);

        switch (action) {
        
        case UP:
        switch (screenState) {
      	
       	case 3:  
       		if (!autoScrolling){
       		pageIndex --;
       		if (pageIndex < 0) {
       			pageIndex = 0;
       			}
       		needsRefresh = true;
       		}
       		else {
       		// During auto-scroll, up slows the motion: each press adds 100 ms to the tick delay
       		// until the 500 ms base is reached.
       		scrollSpeed += 100;
       		if (scrollSpeed > 0) {
                scrollSpeed = 0;
                message = "自動捲動速度已達最慢！";
                screenState = 2;
            }
       		
       		}
            break;
        }     
        break;    

        case LEFT: 
        
        if (!autoScrolling){
        // Moves one screen of lines back, stopping at the first line.
        pageIndex -= linesPerPage;
        if (pageIndex < 0  ) {
            pageIndex = 0;
        }
        needsRefresh = true;
        }
        else {
        scrollOffset = 0;
        autoScrolling = false;
        message = "自動捲動閱讀已停止！";
        screenState = 2;
        }
        
        break;

        case RIGHT:
 
        if (!autoScrolling){       
        pageIndex += linesPerPage;
        if (pageIndex > pageCount- 1) {
        	pageIndex = pageCount - 2;
        	bookId ++ ;
        	busy = true; 
        	loadedBookText = loadBookText(bookId);
        	// loadBookText returns the literal string "null" for a missing resource.
        	if (!loadedBookText.startsWith("null")) {
			pageText = splitFields(loadedBookText, '§');
            paginate(pageText, getWidth() - 2 * glyphWidth, font);
            pageIndex = 0;
            pendingAction = 0;
            screenState = 3;
            needsRefresh = true;
        	}
        	else {
            bookId --;
            message = "該書已無下一章節！";
            screenState = 2;
        	} 
        	Display.getDisplay(midlet).setCurrent(this);
        }
        needsRefresh = true;
        }
        else {
        scrollOffset = 0;
        autoScrolling = false;
        message = "自動捲動閱讀已停止！";
        screenState = 2;
        }
        break;

        case DOWN:
        switch (screenState) {      	
       	case 3:  
       	if (!autoScrolling){
       		pageIndex ++;
       		// pageLines.length equals pageCount, so this is the same end test as for right, one
       		// line at a time.
       		if (pageIndex > pageLines.length - 1) {
            	pageIndex -= 2;
            	bookId ++ ;
            	busy = true; 
            	loadedBookText = loadBookText(bookId);
            	if (!loadedBookText.startsWith("null")) {
        		pageText = splitFields(loadedBookText, '§');
                paginate(pageText, getWidth() - 2 * glyphWidth, font);
                pageIndex = 0;
                pendingAction = 0;
            	screenState = 3;
                needsRefresh = true;
            	}
            	else {
                bookId --;
                message = "該書已無下一章節！";
                screenState = 2;
            	} 
            	Display.getDisplay(midlet).setCurrent(this);
            }
                needsRefresh = true;
            }
            else {
               // Down speeds up auto-scroll by 100 ms per press, floored at -300, which leaves a
               // 200 ms tick.
               scrollSpeed -= 100;
               if (scrollSpeed < -300) {
               scrollSpeed = -300;
               message = "自動捲動速度已達最快！";
               screenState = 2;
               }
            }
            break;
        }     
        break;
 
        case FIRE:

       switch (screenState) {
        	
        case 1:
          	busy = true;
          	repaint(0,0, getWidth ( ) ,getHeight ( ) ) ;
          	pageText = splitFields(loadBookText(firstBookId),'§');
          	screenState = 3;
          	repaint();
          	break;
        }
       
        break;
        }
        

        switch (keyCode) {            
            case '5':
            	if (!autoScrolling){
            	// Alternates between sizes 0 and 1 and rewraps the chapter for the new font;
            	// reloadPending then makes paint restore the stored position.
            	fontIndex++;
           		if (fontIndex > 1)
           			fontIndex = 0;
           		reloadPending = true;
           		setFontSize(fontIndex);
           		paginate(pageText, getWidth() - 2* glyphWidth, font);
            	}
           		else {
                scrollOffset = 0;
                autoScrolling = false;
                message = "自動捲動閱讀已停止！";
                screenState = 2;
                }
            	break;
          
            case '0':
            	if (!autoScrolling){
        			// Key 0 opens the bookmark list in delete mode; a "no" result means the store
        			// is empty or could not be opened.
        			if (null != (lastResult =  loadBookmarks())) {
                        if (lastResult.startsWith("no")) {
                        	pendingAction = 0;
                            message = "您還沒有添加任何書籤！";
                            screenState = 2;
                        	Display.getDisplay(midlet).setCurrent(this);
                        }
                        else {
                        	showBookmarkList(bookmarkEntries);
                            pendingAction = 2;
                        }	                    	
                    }
            	}
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
                }
            	break;
           
            case '1':
            	if (!autoScrolling){
            	// Previous chapter; numbers below 1 are not loaded, and bookId falls back to
            	// firstBookId with a notice.
            	bookId --;
            	if ( bookId > 0){
            	busy = true; 
            	loadedBookText = loadBookText(bookId);

            	if (!loadedBookText.startsWith("null")) {
            	pageText = splitFields(loadedBookText, '§');
            	paginate(pageText, getWidth() - 2 * glyphWidth, font);
            	pageIndex = 0;
            	screenState = 3;
            	needsRefresh = true;
            	Display.getDisplay(midlet).setCurrent(this);
            	}
            	}
            	else {
                    bookId = firstBookId;
            		message = "該書已無上一章節！";
                    screenState = 2;
                	Display.getDisplay(midlet).setCurrent(this);
            	}
            	}
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
                    }
            	break;
              
            case '3':
           		if (!autoScrolling){
            	// Next chapter, shown from its first line; a missing resource undoes the
            	// increment.
            	bookId ++;
            	busy = true; 
            	loadedBookText = loadBookText(bookId);
            	
            	if (!loadedBookText.startsWith("null")) {
            	pageText = splitFields(loadedBookText, '§');
            	paginate(pageText, getWidth() - 2 * glyphWidth, font);
            	pageIndex = 0;
            	pendingAction = 0;
            	screenState = 3;
            	needsRefresh = true;
            	Display.getDisplay(midlet).setCurrent(this);
            	}
            	else {
                bookId --;
            	message = "該書已無下一章節！";
                screenState = 2;
            	Display.getDisplay(midlet).setCurrent(this);            	}
           		}
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
            	}
            	break;
            	                     
            case '7':
            	if (!autoScrolling){ 		
                    // loadBookmarks re-reads the store so bookmarkCount is current before the
                    // range test; an out-of-range step undoes the increment.
                    bookmarkIndex ++;
                    loadBookmarks();
                    if (bookmarkIndex < bookmarkCount){ 
                    	 String[] bookmarkData = splitFields(bookmarkEntries[bookmarkIndex], '§');
                    	 bookId = Integer.parseInt(bookmarkData[0]);              
                    	 busy = true; 
                         repaint(0,0, getWidth ( ) ,getHeight ( ) ) ;   
                         pageText = splitFields(loadBookText(bookId),'§');   
                         paginate(pageText, getWidth() - 2* glyphWidth, font);
                    	 pageIndex = Integer.parseInt(bookmarkData[1]);               	
                    	 needsRefresh = true;
                    	 screenState = 3;
                    	 Display.getDisplay(midlet).setCurrent(this);      	
                    	}
                 else {
                	bookmarkIndex--;
                	message = "無上一個書籤！";
                    screenState = 2;
                	Display.getDisplay(midlet).setCurrent(this);
                	}
                 }      
            	else {
                        scrollOffset = 0;
                        autoScrolling = false;
                        message = "自動捲動閱讀已停止！";
                        screenState = 2;
                	}
            	break;     
             
            case '9':
            	if (!autoScrolling){
            	// Steps back through bookmarkEntries as last loaded; below 0 the index resets to 0
            	// with a notice.
            	bookmarkIndex --;
               if (bookmarkIndex >= 0){ 
                    String[] bookmarkData = splitFields(bookmarkEntries[bookmarkIndex], '§');
                    bookId = Integer.parseInt(bookmarkData[0]);              
                    busy = true; 
                    repaint(0,0, getWidth ( ) ,getHeight ( ) ) ;    
                    pageText = splitFields(loadBookText(bookId),'§');
                    paginate(pageText, getWidth() - 2* glyphWidth, font);
                    pageIndex = Integer.parseInt(bookmarkData[1]);                      	
                    needsRefresh = true;
                    screenState = 3;
                    Display.getDisplay(midlet).setCurrent(this);      	
               }
               else {
                	bookmarkIndex = 0;
                    message = "無下一個書籤！";
                    screenState = 2;
               		Display.getDisplay(midlet).setCurrent(this);
               	}
            	}
            	else {
                        scrollOffset = 0;
                        autoScrolling = false;
                        message = "自動捲動閱讀已停止！";
                        screenState = 2;
                	}
            	break;  
            
            
            case '*':
            	if (!autoScrolling){
            	// Anything other than a "no" or null result is reported as added.
            	lastResult = addBookmark(bookId, pageIndex,savedLine);
            	if (lastResult != null) {
                    message = lastResult.startsWith("no") ? "書籤個數已滿": "書籤已經添加";
                    screenState = 2;
                    Display.getDisplay(midlet).setCurrent(this);
                } else {
                    message = "書籤尚未保存";
                    screenState = 2;
                    Display.getDisplay(midlet).setCurrent(this);
                }
            	}
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
                }
            	break;
            	
            case '#':
            	if (!autoScrolling){
                    // Starting only sets the flag; the running thread notices it within its 200 ms
                    // idle wait.
                    autoScrolling = true;
                 }
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
            	}        
            	break;
            	
            case '8':
            	if (!autoScrolling){
            	indexLines = splitFields(loadBookText(0),'§');
            	screenState = 1;
            	showChapterList(indexLines);
            	}
            	else {
                    scrollOffset = 0;
                    autoScrolling = false;
                    message = "自動捲動閱讀已停止！";
                    screenState = 2;
            	}
            	break;
        }
        // Every key ends with a repaint, which also shows any message queued above.
        repaint();
    }
    
    public final void commandAction(Command c, Displayable d) { 
    	// Each test below is a separate if, so every command passes through all of them and more
    	// than one block can react to a single event; one repaint follows at the end.
    	if (c == helpBackCommand ) { 
    		helpForm = null;
            helpList = null;
            helpBackCommand  = null;
    		screenState = 3; 
            Display.getDisplay(midlet).setCurrent(this);
        }
		
        if (c == exitCommand) {
            showExitConfirm();
         }
                
       // The current position is written before leaving; ensureAutoStore makes sure record 1
       // exists for saveState to overwrite.
       if (c == exitOkCommand) {  
    	    ensureAutoStore();    
	        saveState("ok§02§" + bookId + "§" + pageIndex);
		    midlet.showScreen(2);
		    bookcity.shutdown();
		    }
		    
       if (c == exitCancelCommand) {
    	   screenState = 3;
           Display.getDisplay(midlet).setCurrent(this);
       }
       
        // A selection in the bookmark list; pendingAction tells whether the list was opened for
        // jumping or for deleting.
        if (pendingAction != 0 && c == List.SELECT_COMMAND) {
              if (pendingAction == 1) {
            	// The list shows bookmarkEntries in order, so the selected index picks both the
            	// entry and its record id.
            	bookmarkIndex = bookmarkList.getSelectedIndex(); 
                String[] bookmarkData = splitFields(bookmarkEntries[bookmarkList.getSelectedIndex()], '§');
                bookId = Integer.parseInt(bookmarkData[0]);             
                busy = true; 
                repaint(0,0, getWidth ( ) ,getHeight ( ) ) ;    
                pageText = splitFields(loadBookText(bookId),'§');
                paginate(pageText, getWidth() - 2* glyphWidth, font);
                pageIndex = Integer.parseInt(bookmarkData[1]);            
                needsRefresh = true;
                screenState = 3;
                Display.getDisplay(midlet).setCurrent(this);            
                pendingAction = 0;
              }
              if (pendingAction == 2) { 
                // Deletion goes by record id rather than list position, because RMS record ids are
                // not reused and leave gaps after deletions.
                lastResult = deleteBookmark(bookmarkRecordIds[bookmarkList.getSelectedIndex()]);
                message = lastResult.startsWith("ok") ? "書籤已經刪除": "您還沒有添加任何書籤！";
                screenState = 2;
                Display.getDisplay(midlet).setCurrent(this);
                pendingAction = 0;
              }          
      }
       
        
        if (c == bookmarksCommand) {   
        	if (!autoScrolling){
        		// Opens the bookmark list in jump mode; unlike key 0, the empty-store notice is
        		// shown directly as an alert.
        		if (null != (lastResult =  loadBookmarks())) {
                    if (lastResult.startsWith("no")) {
                        message = "您還沒有添加任何書籤！";
                        alertBox = new Alert("提示:", message,null, AlertType.INFO);
                        alertBox.setTimeout(2000);
                        Display.getDisplay(midlet).setCurrent(alertBox);
                    }
                    else {
                    	showBookmarkList(bookmarkEntries);
                        pendingAction = 1;
                    }	                    	
                }
        	}
        	else {
                scrollOffset = 0;
                autoScrolling = false;
                message = "自動捲動閱讀已停止！";
                screenState = 2;
        	}
        } 
        
        // Entry i of the chapter list is chapter i + 1, because field 0 of the index is the list
        // title rather than a chapter.
        if ( screenState == 1 && c == List.SELECT_COMMAND ) {
          	
          	busy = true; 
          	repaint(0,0, getWidth ( ) ,getHeight ( ) ) ;
          	pageText = splitFields(loadBookText(chapterList.getSelectedIndex() + 1),'§');
          	repaint();
          	bookId = chapterList.getSelectedIndex() + 1;         
          	pageIndex = 0;
          	needsRefresh = true;
            paginate(pageText, getWidth() - 2* glyphWidth, font); 
          	screenState = 3;
          	Display.getDisplay(midlet).setCurrent(this); 
          	
          	// First-run path: the reading menu is added only now that a chapter is open.
          	if (needsCommands == 1) {
     
            bookmarksCommand = new Command("書籤", Command.SCREEN, 1);
            chapterIndexCommand = new Command("書本目錄(8)", Command.SCREEN, 1);
            addBookmarkCommand = new Command("添加書籤(*)", Command.SCREEN, 1);
            deleteBookmarkCommand = new Command("刪除書籤(0)", Command.SCREEN, 1);
            prevPageCommand = new Command("上一頁(4左)", Command.SCREEN, 1);
            nextPageCommand = new Command("下一頁(6右)", Command.SCREEN, 1);
            increaseSpacingCommand = new Command("增加文本行距", Command.SCREEN, 1);
            decreaseSpacingCommand = new Command("減少文本行距", Command.SCREEN, 1);
            fontSizeCommand = new Command("改變字型大小(5)", Command.SCREEN, 1);
            autoScrollCommand = new Command("自動捲動閱讀(#)", Command.SCREEN, 1);
            softwareGuideCommand = new Command("軟體指南", Command.SCREEN, 1);
            exitCommand = new Command("退出", Command.EXIT, 1);
            colorCommand = new Command("改變色彩",Command.SCREEN, 1);
         
        	addCommand(bookmarksCommand);
        	addCommand(chapterIndexCommand);
            addCommand(addBookmarkCommand);
            addCommand(deleteBookmarkCommand);
            addCommand(prevPageCommand);
            addCommand(nextPageCommand);
            addCommand(fontSizeCommand);
            addCommand(increaseSpacingCommand);
            addCommand(decreaseSpacingCommand);
            addCommand(autoScrollCommand);
            addCommand(colorCommand);
            addCommand(softwareGuideCommand); 
            addCommand(exitCommand);
            
        	setCommandListener(this);
            needsCommands = 0; 
            }
        }
        
        if (c == chapterIndexCommand) { 
        	if (!autoScrolling){
            indexLines = splitFields(loadBookText(0),'§');
            screenState = 1;
            showChapterList(indexLines);
        	}
        	else {
                scrollOffset = 0;
                autoScrolling = false;
                message = "自動捲動閱讀已停止！";
                screenState = 2;
            }
        } 
        
        if (c == addBookmarkCommand) { 
        	if (!autoScrolling){
            lastResult = addBookmark(bookId, pageIndex,savedLine);
            if (lastResult != null) {
                message = lastResult.startsWith("no") ? "書籤個數已滿": "書籤已經添加";
                screenState = 2;
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                message = "書籤尚未保存";
                screenState = 2;
                Display.getDisplay(midlet).setCurrent(this);
            }
        	}
        	else {
                scrollOffset = 0;
                autoScrolling = false;
                message = "自動捲動閱讀已停止！";
                screenState = 2;
        	}
        } 
        
       if (c == deleteBookmarkCommand) {
    	   if (!autoScrolling){
           if (null != (lastResult =  loadBookmarks())) {
               if (lastResult.startsWith("no")) {
            	   pendingAction = 0;
                   message = "您還沒有添加任何書籤！";
                   screenState = 2;
               	Display.getDisplay(midlet).setCurrent(this);
               }
               else {
            	showBookmarkList(bookmarkEntries);
                   pendingAction = 2;
               }	   
           }
    	   }
       	else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
   	}
       }
       
         
        // Same screen-back step as the left key.
        if (c == prevPageCommand ) {
            if (!autoScrolling){    
            pageIndex -= linesPerPage;
            if (pageIndex < 0  ) {
                pageIndex = 0;
            }
            needsRefresh = true;
            }
            else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
            }
        }   
        
        // Same screen-forward step and next-chapter fallback as the right key.
        if (c == nextPageCommand ) {
        	if (!autoScrolling){    
            pageIndex += linesPerPage;
            if (pageIndex > pageCount- 1) {
            	pageIndex = pageCount - 2;
            	bookId ++ ;
            	busy = true; 
            	loadedBookText = loadBookText(bookId);
            	if (!loadedBookText.startsWith("null")) {
				pageText = splitFields(loadedBookText, '§');
                paginate(pageText, getWidth() - 2 * glyphWidth, font);
                pageIndex = 0;
                pendingAction = 0;
                screenState = 3;
                needsRefresh = true;
            	}
            	else {
                bookId --;
                message = "該書已無下一章節！";
                screenState = 2;
            	} 
            	Display.getDisplay(midlet).setCurrent(this);
            }
            needsRefresh = true;
            }
            else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
            }
        }   
                  
        // Same size cycle as key 5 but without reloadPending, so the current pageIndex is kept
        // against the new wrapping.
        if (c == fontSizeCommand) {
        	if (!autoScrolling){
            fontIndex++;
       		if (fontIndex > 1)
       			fontIndex = 0;			
       		setFontSize(fontIndex);
       		paginate(pageText, getWidth() - 2* glyphWidth, font);
            }
            else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
            }
        }
        
        if (c == increaseSpacingCommand) {
        	if (!autoScrolling){
        	// Spacing changes only the line height and linesPerPage; the wrapped lines stay as
        	// they are, since wrapping depends on width alone.
        	adjustLineSpacing(2);
        	}
        	else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
            }
        }
             
        if (c == decreaseSpacingCommand) { 
        	if (!autoScrolling){
        	adjustLineSpacing(-2);
        	}
        	else {
            scrollOffset = 0;
            autoScrolling = false;
            message = "自動捲動閱讀已停止！";
            screenState = 2;
        	}
        }
       
        if (c == autoScrollCommand) { 
        		if (autoScrolling) {
                autoScrolling = false;
                message = "自動捲動閱讀已停止！";
                screenState = 2;
                }
        		else {
        		autoScrolling = true;
        		}
        }    
        
        if (c == colorCommand) { 
        	// Only the colour flag changes; the repaint at the end redraws with swapped colours.
        	whiteBackground = !whiteBackground;
        }    
        
        
        if (c == softwareGuideCommand ) { 
        	// A selection on this list comes back through this method with d == helpList and opens
        	// one of the three forms below.
        	final String[] help  = {"內容闡明","使用幫助","Lumaread.example"};
        	helpList = new List("軟體指南", List.IMPLICIT);
            for (int i = 0; i < help.length; i++){
            	helpList.append(help[i],null); 
            }
        	helpBackCommand = new Command("返回", Command.CANCEL, 2);
        	helpList.addCommand(helpBackCommand); 
        	helpList.setCommandListener(this); 
        	Display.getDisplay(midlet).setCurrent(helpList);
        	}
        
        // A help-list event is recognised by its source; index 0, 1 and 2 each open their own form
        // with a back command.
        if (d == helpList) {
            int selectedIndex = helpList.getSelectedIndex();
            if (selectedIndex == 0) {
                formBackCommand  = new Command("返回", Command.CANCEL, 1);
                helpForm = new Form("內容闡明");
                helpForm.append("本閱讀軟體系網友自行上載書檔後系統自動生成，書檔內容著作版權為原作者所有，未經原作者許可前請勿將本軟體用於商業用途！聯繫EMAIL: contact@lumaread.example");
                helpForm.addCommand(formBackCommand);
                helpForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(helpForm);
            } else if (selectedIndex == 1) {
                formBackCommand  = new Command("返回", Command.CANCEL, 1);
                helpForm = new Form("使用幫助");
                helpForm.append("本閱讀軟體快捷鍵： \n"+
                                "自動捲動閱讀(#)\n"+
                                "增加書籤(*)\n"+
                                "刪除書籤(0)\n"+
                                "上一章(1) \n"+
                                "下一章(3)\n"+
                                "上一書籤(7)\n"+
                                "下一書籤(9)\n"+
                                "上一頁(4左)\n"+
                                "下一頁(6右)\n");
                helpForm.addCommand(formBackCommand);
                helpForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(helpForm);
            } else if (selectedIndex == 2) {
                formBackCommand  = new Command("返回", Command.CANCEL, 1);
                helpForm = new Form("Lumaread.example");
                helpForm.append("歡迎訪問WWW.Lumaread.example製作分享更多書籍！");
                helpForm.addCommand(formBackCommand);
                helpForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(helpForm);
            }
        }
 
        // Back from a help form returns to the help list, which is still held in helpList.
        if (d == helpForm && c == formBackCommand) {
        	formBackCommand = null;
        	helpForm = null;
            	Display.getDisplay(midlet).setCurrent(helpList);
        }
        
        
        // Back from the chapter list: with no chapter loaded yet there is no reading view to
        // return to, so bookcity.shutdown() is called instead.
        if (c == chapterBackCommand ) { 
        	if (pageText == null) {
            	bookcity.shutdown();
            	return;
        	}
        	pendingAction = 0;
        	screenState = 3; 
            Display.getDisplay(midlet).setCurrent(this);
        }
        
        if (c == bookmarkBackCommand ) { 
        	pendingAction = 0;
        	screenState = 3; 
            Display.getDisplay(midlet).setCurrent(this);
        }

        repaint();	
    }
    
    Thread scrollThread;

    public final void run() {
    	// Polls every 200 ms while idle; while scrolling, each tick moves the text up by
    	// scrollStep pixels. Example: lineHeight 14 and step 2 take 7 ticks per line, 3.5 s at the
    	// 500 ms base delay.
    	while (running) {
        if (autoScrolling) {
        	
            scrollOffset -= scrollStep; 
            
    		if (scrollStep > 7) {
            pageIndex++;
    		}
            
            // After a full line of shift, the offset resets and the next line becomes the top, so
            // the motion looks continuous.
            if (-scrollOffset >= lineHeight ) {
            	
            scrollOffset = 0;
            pageIndex++;
            needsRefresh = true;
            
            // Reaching the last wrapped line stops scrolling and queues the stopped notice.
            if (pageIndex > pageCount - 1 ) {
                message = "自動捲動閱讀已停止！";
                screenState = 2;
                autoScrolling = false;
        		}
            }
        
        repaint();  
        
        try {
            // scrollSpeed stays within -300..0, so the delay is 200 to 500 ms.
            Thread.sleep(500 + scrollSpeed );
            }
        catch (InterruptedException e) {
            }
        
        } else {
        	
        try {
        	Thread.sleep(200);
        }
             
        catch (InterruptedException ie) {
        }
        
        }
        }
    }  

    // Reads /book<n>.txt as UTF-8 starting at its "ok" marker; returns "null" if the resource is missing.
    private String loadBookText(int bookNumber) {
        String loadedText = "";
        InputStream is = null;
        // The resource is read twice: first byte by byte to count its length, then again into an
        // array of exactly that size.
        int length = 0;
        
        try {
            is = getClass().getResourceAsStream("/book" + bookNumber + ".txt");
            while (is.read() != -1) length++;
            is.close();
        } catch (Exception e) {
             // A missing resource gives a null stream, whose read throws, so this path returns
             // "null".
             return "null";
        }
		
        byte[] data = new byte[length];
        try {
            is = getClass().getResourceAsStream("/book" + bookNumber + ".txt");
            new DataInputStream(is).readFully(data);
            is.close();
		
          loadedText = new String(data, "UTF-8");
          // Everything before the first "ok" is dropped so splitFields sees its ok§ prefix; when
          // no "ok" is found the substring throws and the whole decoded text is returned.
          loadedText = loadedText.substring(loadedText.indexOf("ok"), loadedText.length()); 
        } catch (Exception e) { }
        
        return loadedText;
    }
    
    /**
     * Field 2 of each entry, the saved first line, is the visible label; selection and back on the
     * list return to commandAction.
     */
    private void showBookmarkList(String[] bookmarkEntries) {
        String[] bookmarkData = null;
        bookmarkList = new List("書籤", List.IMPLICIT);
        bookmarkBackCommand = new Command("返回", Command.CANCEL, 1);
        for (int i = 0; i < bookmarkEntries.length; i++) {
            bookmarkData = splitFields(bookmarkEntries[i],'§');
            bookmarkList.append(bookmarkData[2], null);
        } 
        bookmarkList.addCommand(bookmarkBackCommand);
        bookmarkList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(bookmarkList);
    }

    // Wraps each paragraph into display lines no wider than the given width.
    private void paginate(String[] lines, int width, Font f) {
        // Two passes with identical rules: the first counts wrapped lines to size pageLines, the
        // second fills it, so the fill index never passes pageCount.
        int totalWidth = 0;
        pageCount = 0;

        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                totalWidth += f.charWidth(lines[i].charAt(j));
                if (totalWidth > width) {
                    pageCount++;
                    totalWidth = 0;
                }
                // The last character of a paragraph always closes a line, so each non-empty
                // paragraph starts on a fresh line; empty paragraphs add no line.
                if (j >= lines[i].length() - 1) {
                    pageCount++;
                    totalWidth = 0;
                }
            }
        }
        totalWidth = 0;
        pageLines = new String[pageCount];
        int lineIndex = 0;
        for (int i = 0; i < lines.length; i++) {
            int c = 0;
            for (int j = 0; j < lines[i].length(); j++) {
                totalWidth += f.charWidth(lines[i].charAt(j));
				
                // The line ends before the character that overflowed, which starts the next line.
                // Example: width 100 and 12 px glyphs, a 20-glyph paragraph splits into 8, 9 and 3
                // characters, because the counter restarts at 0 after each break.
                if (totalWidth > width) {
                    pageLines[lineIndex] = lines[i].substring(c, j);
                    lineIndex++;
                    c = j;
                    totalWidth = 0;
                }
                if (j >= lines[i].length() - 1) {
                    pageLines[lineIndex] = lines[i].substring(c, lines[i].length());
                    lineIndex++;
                    totalWidth = 0;
                }
            }
        }
    }

    private void drawPage(String[] lines, int x, int y, int start, int count, int height, Graphics g) {
        
		// Background and text colours swap with whiteBackground; the full fill also clears the
		// previous frame.
		g.setColor(whiteBackground ? 0x000000 : 0xFFFFFF);          
        g.fillRect(0, 0, getWidth(), getHeight());   
            
        g.setClip(0,0,getWidth(),getHeight());
         
        
		g.setColor(whiteBackground ? 0xFFFFFF : 0x000000);

		// end is capped at pageCount so a start near the end draws only the remaining lines.
		int end = start + count;
        if (end > pageCount) {
            end = pageCount;
        }
		for (int i = start, j = 0; i < end; i++, j++) {
			// After a position change, remember the first visible line and persist the reading position.
			if (needsRefresh) {
				savedLine = lines[i];
				needsRefresh = false;
				ensureAutoStore();
				saveState("ok§02§"+bookId+"§"+start);
			}
			// Lines whose top would fall within one line height of the bottom are skipped, keeping
			// text off the bottom frame, including the extra line requested while scrolling.
			if (y + j * height  < getHeight() - lineHeight) 
        	g.drawString(lines[i], x, y + j * height,  Graphics.TOP | Graphics.LEFT);	
        }
        // Clearing busy here is what re-enables key input after a load that set it.
        busy = false;
    } 
    
    /**
     * Creates AutoStore42 with a single placeholder record "no" when the store cannot be opened,
     * which gives that record id 1; saveState only calls setRecord on id 1 and needs it to exist.
     */
    static void ensureAutoStore() {
        RecordStore rs = null;
        String autoStoring   = "no";
        ByteArrayOutputStream   bos   = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {      
            // Opening without create throws when the store is absent, which sends control to the
            // creating branch.
            rs = RecordStore.openRecordStore("AutoStore42", false );
            if ( null != rs ) 
                rs.closeRecordStore();
        } catch( Exception e ) {
            try {
                rs = RecordStore.openRecordStore("AutoStore42", true);
                dos.writeUTF(autoStoring);
                byte[] data = bos.toByteArray();
                rs.addRecord(data, 0, data.length);
                bos.close();
                dos.close();
                if ( null != rs ) 
                    rs.closeRecordStore();
            } catch( Exception de ) {
                return;
            }
        }
    }
    
    
    /**
     * Overwrites record 1 of AutoStore42 with the given string; any failure, such as a missing
     * record 1, is dropped without notice.
     */
    private  void saveState(String bookIdAndPageIndex) {
        RecordStore rs = null;
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        try {
            rs = RecordStore.openRecordStore("AutoStore42", true );
            dos.writeUTF(bookIdAndPageIndex);
            byte[] data = bos.toByteArray();
            rs.setRecord( 1, data, 0, data.length);      
            rs.closeRecordStore();
            if (bos != null) bos.close();
            if (dos != null) dos.close();
        } catch( Exception e ) {}
    }
    
    
    /**
     * Returns the stored string, or "no" if the store or record 1 cannot be read; callers only
     * check the prefix.
     */
    private String loadState( ) {
        RecordStore rs = null;     
        try {
            rs = RecordStore.openRecordStore("AutoStore42", false );
            byte[] data = rs.getRecord(1);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            String bookInformation;         
            bookInformation = dis.readUTF();
            if (bos != null) bos.close();
            if (dos != null) dos.close();
            if (rs != null) rs.closeRecordStore();
            return bookInformation;
        } catch( Exception e ) {
            return "no";
        }
    }

    /**
     * Stores at most 10 bookmarks. It returns "ok" when stored, "no" when the store already holds
     * 10 records, and null on any exception. The label is the first line that was visible.
     */
    private String addBookmark(int bookId, int pageIndex,String savedLine) {
        RecordStore rs = null;
        String result = null;
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        // Stored as ok§03§<bookId>§<pageIndex>§<label>; splitFields later gives three fields, and
        // any § inside the label stays in the third.
        String bookmarkEntry = "ok§03§" + bookId + "§" + pageIndex + "§"+ savedLine;
        try {
        	rs = RecordStore.openRecordStore("BookCityStore5", true );
            dos.writeUTF(bookmarkEntry);
            byte[] data = bos.toByteArray();
            int nRecs = rs.getNumRecords();
            if (nRecs < 10) {
                rs.addRecord(data, 0, data.length);
                result = "ok";
            } else { 
                result = "no"; 
            }
            rs.closeRecordStore();
            if (bos != null) bos.close();
            if (dos != null) dos.close();
        } catch( Exception e ) { result = null; }
        return result;
    }

    /**
     * Rebuilds bookmarkEntries and bookmarkRecordIds from BookCityStore5 and sets bookmarkCount;
     * returns "ok", or "no" when the store is empty or cannot be read, leaving the old arrays in
     * place.
     */
    private String loadBookmarks( ) {
        RecordStore rs = null;
        String result = null;
 
        try {
            rs = RecordStore.openRecordStore("BookCityStore5", false );
            bookmarkCount = rs.getNumRecords();
            if ( 0 == bookmarkCount ) {
                if ( null != rs ) rs.closeRecordStore();
                return "no"; 
            }
            bookmarkEntries = new String[bookmarkCount];
            bookmarkRecordIds = new int[bookmarkCount];
            int ix = 0;
            // With no filter and no comparator the enumeration order is not defined, so the list
            // order follows whatever order it yields.
            RecordEnumeration  e = rs.enumerateRecords(null,null,false);
            while (e.hasNextElement ( )) {
            	int recId = e.nextRecordId();
            	byte[] record = rs.getRecord(recId);
                bis = new ByteArrayInputStream(record);
                dis = new DataInputStream(bis);
                String bookmarkEntry = "";
                bookmarkEntry = dis.readUTF();
                bookmarkEntries[ix] = bookmarkEntry;
                bookmarkRecordIds[ix] = recId;
                ix++;
            }
            result = "ok";
            if ( null != rs ) rs.closeRecordStore();
            if (bos != null) 
                bos.close();
            if (dos != null) 
                dos.close();
        } catch( Exception e ) {
            result = "no";
        }
        return result;
    }
    
    /**
     * Deletes by record id and returns "ok", or "no" when the store is empty, missing or has no
     * such id.
     */
    private static String deleteBookmark( int recordId ) {
        RecordStore rs = null;
        String result = null;
        try {
            rs = RecordStore.openRecordStore("BookCityStore5", false );
            int bookmarkCount = rs.getNumRecords();
            if (0 != bookmarkCount) {
                rs.deleteRecord(recordId);
                result = "ok";
            } else {
                result = "no"; 
            }
            rs.closeRecordStore();
        } catch( RecordStoreException e ) {
            result = "no"; 
        }
        return result;
}
    
    private void setFontSize(int fontIndex) {
        // Only 0 and 1 are handled; any other value leaves every metric unchanged.
        switch (fontIndex) {
        case 0:
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            break;

        case 1:
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            break;

        default:
            return; 
        }
        lineHeight = font.charWidth('高') + 2;
        // Resetting the base height also drops any spacing added by adjustLineSpacing.
        lineHeight_initial = lineHeight;
        glyphWidth = font.stringWidth("寬");
        linesPerPage = (getHeight() - 12) / lineHeight;
    }
    
    /**
     * Spacing grows without an upper bound but never drops below the font's base height.
     * linesPerPage follows the new height.
     */
    private void adjustLineSpacing(int spacingChange) {
        // Example: base 14 on a 208 px canvas, +2 gives 16 and (208 - 12) / 16 = 12 lines; -2 from
        // 14 is clamped back to 14.
        lineHeight += spacingChange;
        if (lineHeight < lineHeight_initial ) {
            lineHeight = lineHeight_initial;
        }
        linesPerPage = (getHeight() - 12) / lineHeight;
    }
    
    // Skips the three-character prefix, reads the field count up to the next delimiter,
    // then returns that many delimiter-separated fields.
    private static String[] splitFields(String infoString,char itemDelimiter) {
    	int countEnd = 0;
    	int delimiters[];
    	int length = 0;
    	int found = 0;
    	// The input must have a delimiter somewhere after index 3. Otherwise countEnd stays 0,
    	// and substring(3, 0) throws.
    	for (int i = 3; i < infoString.length(); ++i) {
    		final char ch = infoString.charAt(i);
    		if (ch == itemDelimiter) {
    			countEnd = i;
    			i = infoString.length();
    		}
    	}
    	// Example: in ok§02§5§40 the first delimiter after index 3 is at 5, so the count is "02" =
    	// 2; delimiters are then found at 5 and 7, giving fields "5" and "40".
    	final int fieldcount = Integer.parseInt(infoString.substring(3,countEnd));
    	// A count below 1 yields null rather than an array.
    	if (fieldcount < 1) return null;
    	delimiters = new int[fieldcount];
    	String[] fields = new String[fieldcount];
    	length= infoString.length();
    	found = 0;
    	// The scan starts at the delimiter that ends the count, so delimiters[0] is that
    	// delimiter. It stops once fieldcount delimiters are found, so the last field keeps any
    	// later delimiters in its text.
    	for (int i = countEnd; (i < length && found < fieldcount); ++i) {
    		if (infoString.charAt(i) == itemDelimiter) {
    			delimiters[found] = i;
    			++found;
    		}
    	}
    	for (int i = 0; i < fieldcount-1; i++) {   
    	fields[i] = infoString.substring(delimiters[i]+1,delimiters[i + 1]);
    	}
   
        fields[fieldcount-1] = infoString.substring(delimiters[found-1]+1, infoString.length());
        return fields;
    }
    
    /**
     * Field 0 titles the list and every later field becomes an entry, so list index i names
     * chapter i + 1; selection and back both return to commandAction.
     */
    private void showChapterList(String[] fields) {
    	chapterList = new List(fields[0], List.IMPLICIT);
    	chapterBackCommand = new Command("退出", Command.BACK, 1);
    	for (int i = 1; i < fields.length; i++)
    	chapterList.append(fields[i],null);
    	chapterList.addCommand(chapterBackCommand);
    	Display.getDisplay(midlet).setCurrent(chapterList);
        chapterList.setCommandListener(this);
    }
    
    /**
     * Both commands return to commandAction: OK saves the position before leaving, cancel reopens
     * the canvas in reading state.
     */
    private void showExitConfirm() {
        exitForm = new Form("電子書(Lumaread)");
        exitForm.append("是否退出(Lumaread.example)電子書軟體？");
        exitOkCommand = new Command("確定", Command.OK, 1);
        exitCancelCommand = new Command("取消", Command.CANCEL, 1);
        exitForm.addCommand(exitOkCommand);
        exitForm.addCommand(exitCancelCommand);
        exitForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(exitForm);
    }
    
    private void drawScrollBar(int pageIndex, int totalPages, Graphics g) {
        g.setClip(getWidth() -6, 0, 6, getHeight());
		
		int scrollStart = (pageIndex * 100) / totalPages;
		
        g.setColor(195,116,0);
		
        g.fillRect(getWidth() - 6, (getHeight() - 4*7) * scrollStart / 100 + 12, 6, 4);
    }
}
