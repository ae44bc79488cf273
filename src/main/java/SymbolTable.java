/*
 * Shows a scrollable list of browser actions, each drawn with the key currently assigned to it,
 * and lets the user give the selected action a different key. Pressing a key swaps it with the
 * selected row's key, so keys move between entries rather than being copied. The action table is
 * static and shared: initEntries must rebuild it before loadKeyCodes overwrites the assigned
 * column from RMS, and saveKeyCodes writes that column back. The static lookups lookupKey,
 * getLabelForKeyCode and getCharsForAction read the same table to turn keys into actions and back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SymbolTable extends Canvas implements CommandListener{

	/**
	 * Kept so that Cancel can switch the display back to parentScreen.
	 */
	private Display display;
	
	private Screen parentScreen;
	
	/**
	 * Index into entries of the highlighted row; keyPressed swaps keys against this row.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Vertical scroll in pixels, not rows; pageScroll and setSelected divide it by rowHeight to
	 * get a row index.
	 */
	private int scrollOffset = 0;
	
	private Font font = null;

	/**
	 * Font height plus one pixel; every row offset and every hit test is a multiple of this.
	 */
	private int rowHeight = 0;
	
	/**
	 * Set by a first '#' press so that the next key is read as a '#'-prefixed code (-key-1000),
	 * together with hashPressTime for expiry.
	 */
	private boolean hashPending = false;
	
	private long hashPressTime;

	static{
		// fails early if the text table entry is missing
		WebClient.miscTexts[12].charAt(0);
	};
	
	/**
	 * Each element is Object[]{label String, short[]{default code, assigned code}}; only the
	 * assigned column changes after initEntries.
	 */
	public static Object[] entries = null;
	
	/**
	 * Set on any drag; pointerReleased reads it to tell a swipe from a tap.
	 */
	private boolean dragging = false;
	
	private int pointerStartY = 0;
	
    /**
     * Maps an action id (column 1) to the default key code of its entry (column 0) for
     * getCharsForAction.
     */
    private static short[][] keyCodeMap = {/*{default key code, action id}*/
    	/*0*/{48, 1},
    	/*1*/{-1001, 2},
    	/*2*/{-1003, 4},
    	/*3*/{-1006, 5},
    	/*4*/{42, 14},
    	/*5*/{57, 11},
    	/*6*/{55, 12},
    	/*7*/{-1005, 13},
    	/*8*/{-1004, 22},
    	/*9*/{-1007, 24},
    	/*10*/{-1009, 30},
    	/*11*/{-1015, 33},
    	/*12*/{-1008, 44},
    	/*13*/{-1017, 45},
    	/*14*/{-1013, -100},
    	/*15*/{49, 102},
    	/*16*/{51, 21},
    };
	/**
	 * Creates the key assignment screen and adds its commands
	 */
    public SymbolTable(Display display, Screen parentScreen){
    	// Keys are assigned by pressing them on the canvas, so each row is drawn with its current
    	// key beside its action label.
    	this.display = display;
    	this.parentScreen = parentScreen;
		// Defaults must exist before loadKeyCodes, which only overwrites the assigned column of
		// existing entries.
		initEntries();
    	loadKeyCodes();
       	font = this.parentScreen.largeFont;
    	// Must be set before any paint or pointer handling, since those divide by rowHeight.
    	rowHeight = font.getHeight()+1;
    	setFullScreenMode(false);
        // The command types OK, HELP and CANCEL are what commandAction branches on, so changing a
        // type changes which handler runs.
        addCommand( new Command( WebClient.commonCommands[2], Command.OK, 1 ) );
        addCommand( new Command( WebClient.shortcutMessages[0], Command.HELP, 1 ) );
        addCommand( new Command( WebClient.commonCommands[7], Command.CANCEL, 2 ) );
        setCommandListener( this );
    }
    
    /**
     * Rebuilds the table from defaults and then reapplies stored codes, which drops any unsaved
     * swaps in the shared static table.
     */
    public static void reload(){
    	initEntries();
    	loadKeyCodes();
    }
    
    /**
     * Loads the currently assigned key codes from the settings
     */
	private static void loadKeyCodes() {
		
        //key code order: 0: static key code, 1: user assigned key code
        
        byte[] storedKeyCodes;
        // With nothing stored, the defaults from initEntries remain in place.
        if((storedKeyCodes = RmsStore.loadKeyCodes()) == null)
        	return;

        int storedKeyCodeOffset=0;
        // Reads two bytes per entry in table order, so the stored array must hold at least 2 ×
        // entries.length bytes, which is 64 bytes for 32 entries.
        for(int i=0; i<entries.length; i++)
        {
        	((short[])((Object[])entries[i])[1])[1]= (short)AppUtils.readShort(storedKeyCodes,storedKeyCodeOffset);
        	storedKeyCodeOffset +=2;        	
        }
        
    } 

	private static void initEntries() {
		// The second short is the assigned code: a positive value is a plain key character, a
		// value of -1000 minus a character is that key after '#', and -1111 means no key.
		entries = new Object[] { new Object[] {"Start Page",new short[]{48,'0'}/* 0 */}, // 0
				new Object[] {"Quick Menu ",new short[]{49,'1'}/* 1 */},// 1
				new Object[] {"Cursor Up",new short[]{50,'2'}/* 2 */},// 2
				new Object[] {"Switch Tabs",new short[]{51,'3'}/* 3 */},// 3
	            new Object[] {"Page Up",new short[]{52,'4'}/* 4 */},// 4
	            new Object[] {"Confirmation/Ok ",new short[]{53,'5'}/* 5 */},// 5
	            new Object[] {"Page Down",new short[]{54,'6'}/* 6 */},
	            new Object[] {"Back",new short[]{55,'7'}/* 7 */},
	            new Object[] {"Cursor Down",new short[]{56,'8'}/* 8 */},
	            new Object[] {"Forward",new short[]{57,'9'}/* 9 */},
	            new Object[] {"Refresh",new short[]{42,'*'}/* 10 */},
	            new Object[] {"Enter New URL",new short[]{-1001,-1048}/* 11 */},
	            new Object[] {"New Backgrd Tab ",new short[]{-1002,-1049}/* 12 */},
	            new Object[] {"Bookmarks",new short[]{-1003,-1050}/* 13 */},
	            new Object[] {"Previous Tab ",new short[]{-1004,-1051}/* 14 */},
	            new Object[] {"Bookmark It",new short[]{-1005,-1052}/* 15 */},
	            new Object[] {"Search",new short[]{-1006,-1053}/* 16 */},
	            new Object[] {"Close Tab ",new short[]{-1007,-1054}/* 17 */},
	            new Object[] {"File Browser",new short[]{-1008,-1055}/* 18 */},
	            new Object[] {"Copy ",new short[]{-1009,-1056}/* 19 */},
	            new Object[] {"Page Top/Bottom",new short[]{-1010,-1057}/* 20 */},
	            new Object[] {"No Images / Standards ",new short[]{-1011,-1042}/* 21 */},
	            new Object[] {"Toggle Full-screen",new short[]{-1012,-1035}/* 22 */},
	            new Object[] {"Basic Settings ",new short[]{-1013,-1111}/* 23 */},
	            new Object[] {"Main Menu ",new short[]{-1014,-1111}/* 24 */},
	            new Object[] {"Page Info ",new short[]{-1015,-1111}/* 25 */},
	            new Object[] {"Clear History ",new short[]{-1016,-1111}/* 26 */},
	            new Object[] {"Download Manager ",new short[]{-1017,-1111}/* 27 */},
	            new Object[] {"Night Mode Switch ",new short[]{-1018,-1111}/* 28 */},
	            new Object[] {"Rotate",new short[]{-1019,-1111}/* 29 */},
	            new Object[] {"Save Image ",new short[]{-1020,-1111}/* 30 */},
	            new Object[] {"Open Pre-Loaded Link",new short[]{-1021,-1111}/* 31 */},
		};
	}
    /**
     * Stores the assigned key codes in the settings
     */
    private static void saveKeyCodes()
    {
        // Writes only the assigned column, two bytes per entry in table order; this matches the
        // layout that loadKeyCodes reads.
        if(entries == null || entries.length <= 0)return;

        //Write the key codes to RMS
        byte[] storedKeyCodes  = new byte[entries.length<<1];
        int storedKeyCodeOffset=0;
        for(int i=0; i<entries.length; i++)
        {
        	AppUtils.writeShort(storedKeyCodes,storedKeyCodeOffset,((short[])((Object[])entries[i])[1])[1]);
        	storedKeyCodeOffset +=2;        	
        }
        // After storing, the home screen is told to reload so that it picks up the new
        // assignments.
        RmsStore.saveKeyCodes(storedKeyCodes);
        WebClient.homeScreen.reloadKeyCodes();
    }

    private static short getAssignedKeyCode(int i){
        // An out-of-range index yields -1111, the same value as an unassigned entry, so callers
        // treat it as "no key".
        if(entries == null || entries.length <= 0 || i < 0 || i > entries.length-1)return(-1111);
        return( ((short[])((Object[])entries[i])[1])[1]);
    }

    private static void setKeyCode(short newKeyCode, int i){
        if(entries == null || entries.length <= 0 || i < 0 || i > entries.length-1)return;
        ((short[])((Object[])entries[i])[1])[1] = newKeyCode;
    }

    private static char[] keyCodeToChars(short i){
        // Converts an assigned code to display characters. For example, 42 gives {'*'} and -1048
        // gives {'#','0'} because -(-1048+1000) = 48. The value -1111 gives null, which paint
        // shows as "Empty".
        return(i == (short)(-1111) ? null : (i > 0 ? new char[]{(char)i} : new char[]{'#',(char)(-(i+1000))}));
    }

    /**
     * Returns the label of the first entry whose assigned code equals keyCode, or null if none
     * matches; for example, 42 gives "Refresh" unless it has been swapped.
     */
    public static String getLabelForKeyCode(short keyCode){
        if(entries == null || entries.length <= 0) return null;

        boolean matchFound = false;
        int arrayIndex=0;
        for(  ; arrayIndex<entries.length; arrayIndex++)
            if(keyCode == ((short[])((Object[])entries[arrayIndex])[1])[1])
            {
                matchFound = true;
                break;
            }
    
        return(matchFound ? (String)((Object[])entries[arrayIndex])[0] : null);
    }
    
    /**
     * Maps a pressed key (or a '#'-prefixed key when hashPrefixed is set) to the
     * default key code of the entry it is assigned to.
     */
    public static short lookupKey(int keyCode, boolean hashPrefixed){
    	// Encodes a '#'-prefixed key the way the table stores it; for example, key 48 with
    	// hashPrefixed set becomes -1048, which matches entry 11, so -1001 is returned.
    	keyCode = (short)(hashPrefixed ? (-keyCode-1000) : keyCode);
        int arrayIndex=0;
        boolean matchFound=false;
        for(  ; entries != null && arrayIndex<entries.length; arrayIndex++){
        	
            if(getAssignedKeyCode(arrayIndex) == keyCode){
            	matchFound = true;
            	break;
            }
        }
        // The default code identifies the action regardless of which key now triggers it.
        return (matchFound ? getDefaultKeyCode(arrayIndex) : -9999);//-9999 if no entry has this key
    }
    
    private static short getDefaultKeyCode(int i){
        // An out-of-range index yields -9999, the same as "not found" in lookupKey.
        if(entries == null || entries.length <= 0 || i < 0 || i > entries.length-1)return(-9999);
        return( ((short[])((Object[])entries[i])[1])[0] );
    }

    /**
     * Action 14 maps to default 42, the "Refresh" row, so its
     * assigned key is returned, {'*'} unless changed.
     */
    public static char[] getCharsForAction(short actionId){
    	// This takes two steps: keyCodeMap turns the action id into a default code, and a scan of
    	// entries then turns that default code into the currently assigned key. For example,
    	// action 2 maps to -1001, which is entry 11, whose default assigned code -1048 gives
    	// {'#','0'}.
    	short mappedKeyCode=0;
    	boolean matchFound = false;
        for(int i=0; i < keyCodeMap.length; i++)
        	if(actionId == keyCodeMap[i][1]){
        		matchFound = true;
        		mappedKeyCode = keyCodeMap[i][0];
        		break;
        	}

        // An action id that is not in keyCodeMap has no key to show.
        if(!matchFound)return null;//The actual key was not found in keyCodeMap

        boolean foundEntry = false;
        int i=0;
        for(  ; i<entries.length; i++)
            if(getDefaultKeyCode(i) == mappedKeyCode)
            {
                foundEntry = true;
                break;
            }
        return(!foundEntry ? null : keyCodeToChars(getAssignedKeyCode(i)));
    }
    
    protected final void paint(Graphics output){
        if(entries == null)return;

        // Clears the whole screen before drawing the rows, because rows are drawn only partly over
        // it.
        output.setColor(0xeef4f8);
        output.fillRect(0,0,Screen.screenWidth,Screen.screenHeight);

        int y;

        //Skip rows that start below the visible area
        for(int l=0; l<entries.length; l++)
        {
           
        	// Row l starts at l×rowHeight in list coordinates; rows whose top is past the visible
        	// bottom are skipped.
        	if((y=(l*rowHeight))-1 >= scrollOffset + getHeight())
                continue;

            //Take into account scroll
            y-=scrollOffset;

            int x = 0;

            //Draw item background

            int w = Screen.screenWidth;
            // h is one pixel taller than rowHeight, and the highlight is one pixel taller again,
            // so adjacent highlights overlap their neighbours' borders.
            int h = rowHeight+1;//font height plus two for border
            if(l == selectedIndex)//Draw selected item label background
            {
               output.setColor(0x2f63d8);
               output.fillRect(0,y-1,w,h+1);//start one pixel above y
            }

            /*
             * Label-Symbol Line
             */

            char[] key = keyCodeToChars(getAssignedKeyCode(l));
            String actionLabel = (String)((Object[])entries[l])[0];

            // The box for a key is as wide as a fixed three-character sample string in this font,
            // so every row's label starts at the same x.
            int keyBoxWidth = font.stringWidth("\u56fd\u56fd\u56fd");
            int keyWidth;
            //Draw label
            x+=2;
            y+=1;//move down by 1 from top
            for(int z=0; z < ((key==null) ? 1 : key.length); z++)
            {
            	   //Draw symbol box
                   output.setColor(0x2a303f);

                   // A single character or "Empty" uses one wide box; two characters split the
                   // width. For example, with keyBoxWidth 30, one box is 27 pixels wide, while two
                   // boxes are 13 pixels each with a 1-pixel gap.
                   if(((key==null) ? 1 : key.length) < 2)
                   {
                	   keyWidth = (keyBoxWidth-3);
                   }
                   else
                   {
                	   keyWidth=(((keyBoxWidth-2)/2)-1);
                   }
                   // Two overlapping rectangles, one inset horizontally and one vertically, draw a
                   // box with clipped corners.
                   output.fillRect(x,y+1,keyWidth,h-5);
                   output.fillRect(x+1,y,keyWidth-2,h-3);

                   //render symbol label in white
                   output.setColor(0xffffff);
                   output.setFont(font);
                   if(key == null)
                	   output.drawString("Empty", x+(keyWidth/2), y,Graphics.TOP | Graphics.HCENTER);   
                   else
                	   output.drawString(new String(key,z,1), x+(keyWidth/2), y,Graphics.TOP | Graphics.HCENTER);//1-char string

                   x+=keyWidth+1;
            }
            //Draw entry label
            x=font.stringWidth("\u56fd\u56fd\u56fd")+5;
            if(l == selectedIndex)output.setColor(0xffffff);//Selected label color
            else{
            	output.setColor(0x2a303f);
            	}
            output.drawString(" "+actionLabel, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
	public final void commandAction(Command command, Displayable output) {
		if (command.getCommandType() == Command.OK) {
            saveKeyCodes();
            // Saving writes to RMS at once; the alert then returns to parentScreen.
            parentScreen.showAlert(WebClient.shortcutMessages[3],parentScreen);
        }else if(command.getCommandType() == Command.HELP){
            // Restores every assigned code to its default and persists it at once, so the stored
            // swaps are lost.
            initEntries();
            saveKeyCodes();//Restore the default key codes and store them
            repaint();
        }else if(command.getCommandType() == Command.CANCEL){//cancel
        	// Reloading (defaults, then the stored codes) drops unsaved swaps, also when nothing is stored.
        	reload();
        	display.setCurrent(parentScreen);
        }

	}

    protected final void keyPressed(int keyCode) {
    	// The pending flag is captured first so that the key after '#' is treated as prefixed,
    	// unless more than 50000 ms have passed since the '#'.
    	boolean hashPrefixed = hashPending;
        if((System.currentTimeMillis()-hashPressTime) > 50000)//'#' prefix has expired
        	hashPrefixed=hashPending=false;
        //'#' starts a two-key combination
        if(!hashPending && keyCode == '#')
        {
           // The '#' itself changes nothing; only the next key is used. A second '#' while pending
           // is read as a prefixed '#', giving 35 → -1035, which is entry 22's default.
           hashPending = true;
           hashPressTime = System.currentTimeMillis();
           return;
        }
        hashPending = false;

        int action = keyCode;
        // Non-positive codes are device keys and are read as game actions for navigation; positive
        // codes are kept as-is.
        if(keyCode <= 0)
            action = this.getGameAction(keyCode);
        if(action == DOWN)moveSelection( 1);
        else if(action == UP)moveSelection(-1);
        else if(action == LEFT)pageScroll(-1);
        else if(action == RIGHT)pageScroll( 1);
        else if(keyCode > 0){/*find the entry holding this key and swap it with the selected item*/

            // Uses the same '#' encoding as the table, so '#' followed by '0' searches for -1048.
            keyCode = hashPrefixed ? (-keyCode-1000) : (keyCode);
            boolean matchFound=false;
            int i=0;
            for( ; i<entries.length; i++)
                if(getAssignedKeyCode(i) == keyCode){
                    matchFound = true;
                    break;
                }

            /*swap*/
            if(matchFound && i != selectedIndex)swapKeys(i, selectedIndex);
    	}

        // Every key, including ones that matched nothing, ends by keeping the selection visible
        // and repainting.
        clampScroll();
        repaint();
    }
    
    	private void clampScroll(){
          // The first check scrolls up when the selected row's top is above the view. The second
          // scrolls so that the row sits at the top when its bottom is past the view; for example,
          // with rowHeight 20, a height of 200 and row 12, the bottom 260 > 200 sets the offset to
          // 240.
          if(selectedIndex*rowHeight < scrollOffset)scrollOffset = (selectedIndex*rowHeight);//Scroll up and past above/top
          if(selectedIndex*rowHeight+rowHeight > getHeight()+scrollOffset)scrollOffset = (selectedIndex*rowHeight);//Scroll down and below bottom
    	}

	protected final void pointerPressed(int x, int y) {
		pointerStartY = y;
	}
	
	protected final void pointerDragged(int x, int y) {
		dragging = true;
	}

	protected final void pointerReleased(int x, int y) {
		
		// A drag of more than 15 pixels pages the list (downward motion calls pageScroll(1));
		// anything shorter is handled as a tap on a row.
		if(dragging && (Math.abs(y - pointerStartY) > 15))
			 pageScroll(((y - pointerStartY)>1) ? 1 : -1);
		else if(!setSelected(x, y))
			return;

		dragging = false;
	}

	/**
	 * Selects the row under y; returns false when y lies past the last entry.
	 */
	private boolean setSelected(int x, int y) {
		
		// The row is scrollOffset/rowHeight plus the rows down from the canvas top; for example,
		// an offset of 40, rowHeight 20 and y = 65 give 2 + 3 = row 5.
		int itemsDn = (y / rowHeight);
		// A tap past the last entry leaves the selection as it was.
		if((scrollOffset/rowHeight)+itemsDn > entries.length-1)return false;
		this.selectedIndex = (scrollOffset/rowHeight)+itemsDn;
		
		// A negative y can give a negative index, which is wrapped to the last entry.
		if(this.selectedIndex < 0)this.selectedIndex = entries.length-1;

		clampScroll();
		repaint();
		return true;
	}
	
    private void swapKeys(int oneIndex, int theOtherIndex)
    {
        if((oneIndex < 0 || oneIndex > entries.length-1) ||
            (theOtherIndex < 0 || theOtherIndex > entries.length-1) || oneIndex == theOtherIndex)return;

            // Saves one code first, since the next line overwrites it.
            short tmpA = getAssignedKeyCode(oneIndex);

            //Do the swap
            setKeyCode(getAssignedKeyCode(theOtherIndex), oneIndex);
            setKeyCode(tmpA, theOtherIndex);
    }
    
    private void moveSelection(int direction){
        if(direction == -1)
        {
            // Moving up from the first row wraps to the last, and down from the last wraps to the
            // first; scrolling is left to clampScroll in keyPressed.
            if(--selectedIndex < 0){/*Return to last entry*/
            	selectedIndex = entries.length-1;
            	return;
            }
        }
        else if(direction == 1)
        {
            if(++selectedIndex > entries.length-1){/*Return to first entry*/
            	selectedIndex = 0;
            	return;
            }
        }
    }
    
    private void pageScroll(int direction){
        if(direction != -1 && direction != 1)return;//Garbage parameter
       
        // Works in whole rows: it jumps the selection by one screen of rows from the current top
        // row.
        int scrollOffsetRows = scrollOffset/rowHeight;
        int visibleRows = this.getHeight()/rowHeight;

        if(direction == -1)      //scrollUp
        	selectedIndex = (scrollOffsetRows - visibleRows);
        else if(direction == 1)  //scrollDn
        	selectedIndex = (scrollOffsetRows + visibleRows);
        
        // Paging up past the top picks a row in the last screenful; for example, 32 entries,
        // rowHeight 20 and a height of 200 give (640/200)×200/20 = row 30. Paging down past the
        // end wraps to row 0.
        if(selectedIndex < 0)  //scrolled past top
        	selectedIndex = ((entries.length*rowHeight)/this.getHeight())*this.getHeight()/rowHeight;
        else if(selectedIndex > entries.length-1)  //scrolled past bottom
        	selectedIndex = 0;
        
        clampScroll();
        repaint();
   }

}
