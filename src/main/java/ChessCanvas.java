/*
 * Runs a 240x320 MIDP game screen as a state machine keyed by byte constants. paint draws the
 * current state by queuing sprites, text and rectangles in SpriteManager, then sorts and draws
 * that queue. keyPressed moves selections and marks pressed frames, and keyReleased usually
 * commits the choice through changeState. Static fields such as currentState, selectedIndex,
 * animFrame, pressFrame and selectedItems are shared by the drawing and key methods, and animFrame
 * acts as a frame counter, a help page, a settings row or a menu row depending on the state. The
 * flow goes from four logo screens and an opening animation to the main menu, a mode menu, a
 * save-slot menu with load, copy and delete screens, an item grid, a loading transition, a story
 * screen and the GameEngine-driven game. Progress lives in a 401-byte array mirrored into record 1
 * of the "save" record store, and each save method reloads that record, patches one slot and
 * writes the whole array back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that owns both drawing and input. All screens share one set of static fields,
 * so a value left over from one state (selectedIndex, animFrame, selectPrimary) is still there
 * when the next state starts unless changeState or a key handler resets it.
 */
public final class ChessCanvas extends Canvas
{

    // ── Globals ──────────────────────────────────────────────────────────────
    public static byte chapter = 0;
    /**
     * Every full-screen rectangle, wipe and fill below uses these dimensions as literals (240,
     * 320) rather than reading the constants, so changing them alone does not resize the drawing.
     */
    public static final int SCREEN_WIDTH  = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Added to the x and y positions of the menu entries and help text, so the whole block can be
     * shifted without touching each coordinate.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    // ── Fonts / colours ──────────────────────────────────────────────────────
    protected static final Font smallFont  = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,8);
    /**
     * Read in pairs (an even index and the next odd index) as the two colours given to
     * addOutlinedText. Callers pick a pair by adding 2 per step: 0 for plain, 2 for selected, 4
     * for pressed and 6 for locked entries.
     */
    protected static final int[] textColors = {0x3A2206, 0xB2A88D, 0x3A2206, 0xFFFFFF, 0x3A2206, 0xFFD200, 0x404040, 0x909090};

    // ── Game key constants ───────────────────────────────────────────────────
    public static final int KEY_UP   = -1;
    /**
     * Negative codes are raw device key codes for the direction, soft, fire, back and clear keys,
     * compared directly with the code passed to keyPressed and keyReleased.
     */
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT= -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_BACK = -11;
    public static final int KEY_CLEAR = -8;

    // ── State machine states ─────────────────────────────────────────────────
    protected static final byte STATE_LOGO_1             = -5;
    /**
     * The logo sequence runs LOGO_1, LOGO_2, LOGO_3, LOGO_4, then OPENING, as chained in
     * keyPressed. It does not follow the numeric order of these values.
     */
    protected static final byte STATE_LOGO_3             = -4;
    protected static final byte STATE_LOGO_2             = -3;
    protected static final byte STATE_LOGO_4             = -6;
    protected static final byte STATE_OPENING            = -1;
    protected static final byte STATE_NEW_GAME           = 0;
    protected static final byte STATE_LOADING            = 1;
    protected static final byte STATE_MAIN_MENU          = 2;
    protected static final byte STATE_SUB_MENU           = 3;
    protected static final byte STATE_SETTINGS           = 4;
    protected static final byte STATE_HELP               = 5;
    protected static final byte STATE_ABOUT              = 6;
    protected static final byte STATE_GAME               = 7;
    protected static final byte STATE_SAVE_PICK          = 8;
    protected static final byte STATE_RESUME             = 9;
    protected static final byte STATE_ALT_TEN            = 10;
    protected static final byte STATE_ALT_ELEVEN         = 11;
    protected static final byte STATE_ALT_TWELVE         = 12;
    protected static final byte STATE_PAGED_LIST         = 13;
    protected static final byte STATE_ALT_FOURTEEN       = 14;
    protected static final byte STATE_ALT_FIFTEEN        = 15;
    protected static final byte STATE_STORY              = 17;
    protected static final byte STATE_ALT_EIGHTEEN       = 18;
    protected static final byte STATE_ALT_NINETEEN       = 19;
    protected static final byte STATE_MODE_MENU          = 20;
    protected static final byte STATE_LEVEL_MENU         = 21;
    protected static final byte STATE_CREDITS            = 22;
    protected static final byte STATE_SLOT_MENU          = 23;
    protected static final byte STATE_SLOT_COPY          = 24;
    protected static final byte STATE_SLOT_DELETE        = 25;
    protected static final byte STATE_SLOT_LOAD          = 26;
    protected static final byte STATE_ITEM_GRID          = 27;
    
    /**
     * The state paint and both key handlers switch on. Only changeState should normally assign it,
     * because changeState also records previousState and resets animFrame. The game branch of
     * paint writes it directly.
     */
    static byte currentState = STATE_LOGO_1;
    /**
     * The state left by the last changeState call. The settings, help, about and item-grid screens
     * return to it on their back keys, so they go back to whichever menu opened them.
     */
    static byte previousState = STATE_OPENING;

    /**
     * Per-state counter reset to 0 by changeState. Animations advance it once per paint, the
     * loading screen advances it by 2, and settings, help and the save-pick menu use it as a row
     * or page index driven by keys.
     */
    static int animFrame=0; 
    /**
     * Highlighted entry of the current menu. The logo screens also use it as their frame counter,
     * so every logo transition sets it back to 0.
     */
    static int selectedIndex = 0; 
    /**
     * Chosen mode row from the mode menu (0, 1 or 2). It decides which of the three save-slot
     * layouts in saveData every slot screen and save method reads or writes. Case 2 is the
     * campaign, which has story chapters.
     */
    static byte gameType = 0;
    /**
     * Level picked on the level menu as selectedIndex plus 5 on the second page, giving 0 to 9.
     */
    static int chosenLevel = 0;
    /**
     * Highest level that may be entered. Copied from saveData[0] when a slot is loaded, and
     * written back there by saveSlotB.
     */
    static int unlockedLevel = 0; 
    /**
     * Incremented once at the start of every paint. Blinking, bobbing markers and frame-cycled
     * sprites are all derived from it with modulo arithmetic.
     */
    public static int frameCount = 0;
    /**
     * When set during the game state, the next paint switches to STATE_RESUME, whose paint case
     * clears it again without drawing a screen.
     */
    boolean exitPending = false;
    /**
     * While true, both key handlers return immediately, so no input reaches any state.
     */
    public static boolean paused = false;
    /**
     * Three chosen item ids, 1 to 56, with 0 meaning an empty place. They are filled on the item
     * grid, saved into the first three bytes of a slot, and overwritten every frame by
     * drawSlotInfo with the highlighted slot's items.
     */
    public static byte[] selectedItems = {0,0,0};

    GameEngine engine;
    
    
    /**
     * The digit, pound and star codes match the standard Canvas key codes, which are the character
     * codes of '0' to '9', '#' and '*'.
     */
    public static final byte  KEY_NUM0 = 48;
    
    public static final byte  KEY_NUM1 = 49;
    
    public static final byte  KEY_NUM2 = 50;
    
    public static final byte  KEY_NUM3 = 51;
    
    public static final byte  KEY_NUM4 = 52;
    
    public static final byte  KEY_NUM5 = 53;
    
    public static final byte  KEY_NUM6 = 54;
    
    public static final byte  KEY_NUM7 = 55;
    
    public static final byte  KEY_NUM8 = 56;
    
    public static final byte  KEY_NUM9 = 57;
    
    public static final byte  KEY_POUND = 35;
    
    /**
     * Unlike the other number-pad constants this one is an int, but the switch cases compare it in
     * the same way.
     */
    public static final int KEY_STAR  = 42;
    
    // [0] unlocked level; regular slots at 49 + slot * 45,
    // chess slots at 229 + slot * 43, campaign slots at 1 + slot * 12
    public byte[] saveData;

    /**
     * Set by the constructor so other classes can reach the single canvas.
     */
    static ChessCanvas instance;

    /**
     * 1 while a confirming key is held and 0 after any release. Draw code multiplies it by a frame
     * height or width to show the pressed version of a highlight, for example a source y of 23 *
     * pressFrame.
     */
    static byte pressFrame = 0;
    /**
     * First grid row shown on the item grid, 0 to 4. Four rows are visible, so rows 0 to 7 of the
     * 7-column item sheet can be reached.
     */
    byte scrollRow = 0;
    /**
     * Column of the item-grid cursor, 0 to 6, wrapping at both ends.
     */
    byte cursorColumn = 0;
    /**
     * Frame index for the two soft-key graphics on the item grid. Set to 1 by the left soft key
     * and cleared by any key release.
     */
    static byte handled = 0;
    /**
     * Which answer is highlighted on the slot confirmation screens. UP sets 0 and DOWN sets 1, and
     * the copy, delete or load runs only when the confirm key is released with 0 selected. It
     * starts at, and returns to, 1.
     */
    static byte copyMode = 1;
    /**
     * Slot picked for the current copy, delete or load, 0 to 3. The value 4 means none is picked
     * yet, and while it is 4, up and down move between slots instead of between answers.
     */
    static byte targetSlot = 4;
    /**
     * Source slot of a copy, 0 to 3, or 4 before one is chosen. Slot navigation jumps over this
     * index so the target cannot be the same highlighted entry.
     */
    static byte sourceSlot = 4;
    /**
     * Slot used by the most recent load, and the slot every in-game save and the campaign save
     * after loading write into.
     */
    static byte lastSlot = 4;


    /**
     * Opened and closed around every read and write rather than kept open. Each helper calls
     * openStore first.
     */
    static RecordStore recordStore;
    /**
     * Replaced with a fresh Calendar on every save so the timestamp reflects the moment of saving.
     */
    Calendar clock;

    /**
     * Sizes the save buffer, makes sure record 1 exists, then creates the engine. The store step
     * must come first so any later readStore finds a record to read.
     */
    public ChessCanvas()
    {
        // 401 bytes hold offset 0 plus four 12-byte campaign slots (1 to 48), four 45-byte slots
        // (49 to 228) and four 43-byte slots (229 to 400), with no gaps between them.
        this.saveData = new byte[401];
        setFullScreenMode(true);
        
        ChessCanvas.instance = this;
        // openStore opens the store, creating it if missing. Probing record 1 tells an existing
        // save apart from a new store, because getRecord throws if the id does not exist.
        openStore();
        try {
            recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                // A brand-new store gets a 1-byte placeholder so that record id 1 exists.
                // writeStore then replaces it with the full 401-byte buffer through setRecord,
                // which needs an existing id.
                recordStore.addRecord(this.saveData, 0, 1);
                recordStore.closeRecordStore();
                writeStore();
            }
            catch (Exception ex2) {}
        }
        // The engine is built after the store is prepared, so nothing it does at construction can
        // find the save record missing.
        this.engine = new GameEngine();
        
    }
    
    /**
     * Switches screens. Every image is unloaded so the next state loads only what it draws. With
     * music on, entering the in-game menu starts track 4 and entering the game starts track 6. The
     * parameter shadows the field, so the assignment order matters: the old currentState is copied
     * to previousState before the new value is stored.
     */
    public static void changeState(final byte currentState) {
        for (int i = 0; i < SpriteManager.IMAGE_NAMES.length; ++i) {
            SpriteManager.unloadImage(i);
        }
        if (musicOn && currentState == STATE_SUB_MENU) {
            GameEngine.playTrack(4);
        }
        if (musicOn && currentState == STATE_GAME) {
            GameEngine.playTrack(6);
        }
        // Every state starts its animation or row index from 0. Callers that want a different
        // index must set it after this call.
        ChessCanvas.animFrame = 0;
        previousState         = ChessCanvas.currentState;
        ChessCanvas.currentState  = currentState;
    }       
    
     private void updateTitle(){
         
         
     }  
     
    private void drawMainMenu(){
        // Source rectangles {x, y, width, height} of the five menu words in IMG_MENUWORD, stacked
        // every 13 pixels from y 0. drawSubMenu uses the rows from y 65 of the same image.
        final byte[][] array = {{0, 0, 52, 13}, {0, 13, 52, 13}, {0, 26, 52, 13}, {0, 39, 52, 13}, {0, 52, 52, 13}};
        // Called each frame before the menu is queued, passing GameEngine.PHASE_NONE to the
        // engine.
        this.engine.setScreen(GameEngine.PHASE_NONE);
        SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 0, 0, 20, (byte) 0, 20);
        SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 120, 0, 20, (byte) 1, 20);
        for (int i = 0; i < 5; ++i) {
            SpriteManager.addSpriteFromBytes(SpriteManager.IMG_MENUWORD, 94 + ChessCanvas.offsetX, 115 + i * 15, array[i], 20, (byte) 0, 22);     
            // markers on both sides of the selected entry
            if (i == ChessCanvas.selectedIndex) {
                // The left marker is mirrored by the right one (transform 1). Math.abs(2 -
                // frameCount % 5) * 2 gives 4, 2, 0, 2, 4 pixels over five frames, so both markers
                // bob outward and back in step.
                SpriteManager.addSprite(SpriteManager.IMG_POWEREFT, 94 + ChessCanvas.offsetX - 21 - Math.abs(2 - ChessCanvas.frameCount % 5) * 2, 114 + i * 15, 20, (byte) 0, 22);
                SpriteManager.addSprite(SpriteManager.IMG_POWEREFT, 146 + ChessCanvas.offsetX + 2 + Math.abs(2 - ChessCanvas.frameCount % 5) * 2, 114 + i * 15, 20, (byte) 1, 22);
            }
        }
    }
    
     /**
      * Mode-selection screen with three rows 28 pixels apart, offset by n and n2. The first five
      * frames also queue a sliding cover.
      */
     private void drawModeMenu(final int n, final int n2){
         if (ChessCanvas.animFrame < 5){
             // Wipe: the cover's width is (5 - animFrame) * 240 / 5, so 240, 192, 144, 96 and 48
             // pixels over frames 0 to 4, after which it stops.
             SpriteManager.addRect((byte  )1, 0,0, (5 - ChessCanvas.animFrame) * 240 / 5, 320, true, 20, 0, 200);
             ChessCanvas.animFrame++;
         }
         final int n3 = 87;

         SpriteManager.addSprite(SpriteManager.IMG_MENUSTR, 0, 0, 20, (byte) 0, 0);
         
         SpriteManager.addSprite(SpriteManager.IMG_GAMEMODE, n + 20, n2 + n3, 20, (byte) 0, 0);
         
         // Highlight bar behind the selected row. Its source y of pressFrame * 23 switches to the
         // pressed frame while the key is held.
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, n + 38, n2 + n3 + 41 + selectedIndex * 28, 0, ChessCanvas.pressFrame * 23, 99, 23, 20, (byte) 0, 0);
         
         // Animated arrows on both sides of the bar. frameCount / 2 % 3 * 14 steps through three
         // 14-pixel-wide frames, changing every two paints, with the left arrow using the first 7
         // pixels of a frame and the right arrow the second 7.
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, n + 27, n2 + n3 + 47 + selectedIndex * 28
                                 , ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11 
                                 , 20, (byte) 0, 0);

         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, n + 141, n2 + n3 + 47 + selectedIndex * 28, 
                                7 + ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11
                                 , 20, (byte) 0, 0 );
         
         // highlighted label of the selected entry
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MONTERNET, n + 59, n2 + n3 + 46 + selectedIndex * 28, 
                                55 + ChessCanvas.pressFrame * 55, 
                                 selectedIndex * 13, 55, 13 
                                 , 20, (byte) 0, 1 );
         
         // Plain labels for all three rows come from column 0 of the label sheet. The selected row
         // gets a second copy from column 55 or 110 (pressed) queued on a higher layer value.
         for (int n8 = 0; n8 < 3; ++n8) {
             SpriteManager.addSpriteClipped(SpriteManager.IMG_MONTERNET, n + 59, n2 + n3 + 46 + n8 * 28,
                                     0,
                                     n8 * 13, 55, 13
                                     , 20, (byte) 0, 0 );           
         }

     }
    
     /**
      * Ten levels shown five at a time. selectPrimary decides whether the first or second five are
      * listed, and the entries are drawn as outlined text rather than sprites.
      */
     private void drawLevelMenu(){
         final int n2 = 82;
         SpriteManager.addSprite(SpriteManager.IMG_MENUSTR, 0, 0, 20, (byte) 0, 2);
         // Labels for levels 0 to 4, shown when selectPrimary is true. array2 holds levels 5 to 9.
         final String[] array =  {
              "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173",
             "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173"
         };
         final String[] array2 =  {
             "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173",
             "\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173"            
         };
         
         SpriteManager.addSprite(SpriteManager.IMG_SETUPWORD1, 20, n2, 20, (byte) 0, 2);
         // Same bar and animated arrow layout as the mode menu, at a different x and with a
         // 9-pixel vertical offset.
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, 38, n2 + 9 + selectedIndex * 28, 
                                 0, ChessCanvas.pressFrame * 23, 99, 23
                                 , 20, (byte) 0, 2);
         
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, 27, n2 + 15 + selectedIndex * 28, 
                                 ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11 
                                 , 20, (byte) 0, 2);
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, 140, n2 + 15 + selectedIndex * 28, 
                                 7 + ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11 
                                 , 20, (byte) 0, 2);
         
         // locked entries use colour 6, the selected one 2 or 4
         for (int i = 0; i < 5; ++i) {
             // The colour pair is chosen per entry. A level above unlockedLevel uses pair 6
             // whether or not it is selected, the selected entry uses pair 2 (pair 4 while
             // pressed), and others use pair 0. Example: with unlockedLevel 2 on the second page,
             // entry 0 is level 5, so it is drawn with colours 6 and 7.
             SpriteManager.addOutlinedText((byte)4, 
                                        selectPrimary ? array[i] : array2[i], 
                                        87, n2 + 11 + i * 28, 17, 
                                        textColors[i + (selectPrimary ? 0 : 5) > unlockedLevel 
                                                    ? 6 : selectedIndex == i 
                                                                ? 2 + ChessCanvas.pressFrame * 2 :  0],
                                        textColors [1 + (i + (selectPrimary ? 0 : 5) > unlockedLevel 
                                                    ? 6 : selectedIndex == i 
                                                                ? 2 + ChessCanvas.pressFrame * 2 : 0)],2); 
         } 		 
         
         
     }
     
     /**
      * In-game menu with the same five-row layout and bobbing markers as drawMainMenu, but with
      * the word images from the lower half of IMG_MENUWORD.
      */
     private void drawSubMenu(){
         // Rows start at y 65 in IMG_MENUWORD, directly below the five main-menu words, which end
         // at y 65.
         final byte[][] array = {{0, 65, 52, 13}, {0, 78, 52, 13}, {0, 91, 52, 13}, {0, 104, 52, 13}, {0, 117, 52, 13}};
         
         SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 0, 0, 20, (byte) 0, 20);
         SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 120, 0, 20, (byte) 1, 20);
         for (int i = 0; i < 5; ++i) {
           SpriteManager.addSpriteFromBytes(SpriteManager.IMG_MENUWORD, 94 + ChessCanvas.offsetX, 115 + i * 15, array[i], 20, (byte) 0, 22);        
             // markers on both sides of the selected entry
             if (i == ChessCanvas.selectedIndex) {
                SpriteManager.addSprite(SpriteManager.IMG_POWEREFT, 94 + ChessCanvas.offsetX - 21 - Math.abs(2 - ChessCanvas.frameCount % 5) * 2, 114 + i * 15, 20, (byte) 0, 22);
                SpriteManager.addSprite(SpriteManager.IMG_POWEREFT, 146 + ChessCanvas.offsetX + 2 + Math.abs(2 - ChessCanvas.frameCount % 5) * 2, 114 + i * 15, 20, (byte) 1, 22);
             }
         }   
         
     }
     
     private void updateScreen(){
         
     }
     
     /**
      * Item picker. It shows a scrolling 7 by 4 window of a 13-pixel icon sheet, the three chosen
      * items above it, scroll arrows and the cursor highlight, all offset by n and n2.
      */
     private void drawItemGrid(final int n, final int n2){
         final int n3 = 81;
         
         SpriteManager.addSprite(SpriteManager.IMG_MENUSTR,0, 0, 20, (byte) 0, 0); 
         SpriteManager.addSprite(SpriteManager.IMG_SBGRIM, n + 9, n2 + n3, 20, (byte) 0, 0);
         
         // 4 visible rows of the 7-column item grid
         for (int i = 0 ; i < 4; i++) {
             for (int j = 0 ; j < 7; j++) {
                 // Each cell is placed 19 pixels apart on screen and reads sheet column j and row
                 // (i + scrollRow). Example: scrollRow 2 makes the top visible row show sheet row
                 // 2.
                 SpriteManager.addSpriteClipped(SpriteManager.IMG_NUM, n + 24 + j*19, n2 + n3 + 68 + i*19, 
                                        j * 13,
                                        (i + scrollRow) * 13, 
                                        13, 13, 20, 
                                        (byte) 0, 0);
             } 
         }
         
         // chosen items
         for (int i = 0; i < 3; i++) {
             if (selectedItems[i] > 0){
                 // Item id k maps back to sheet column (k - 1) % 7 and row (k - 1) / 7. Example:
                 // id 10 reads column 2, row 1, the 13x13 icon at (26, 13). The three places are
                 // 30 pixels apart.
                 SpriteManager.addSpriteClipped(SpriteManager.IMG_NUM, n + i * (13 * 2 + 4) + 30, n2 + n3 + 35, 
                                        ((selectedItems[i] - 1) % 7 ) * 13, 
                                        (selectedItems[i] - 1)  / 7 * 13 , 13, 13, 20, (byte) 0, 0);
             }
         }
        // scroll arrows
         if (scrollRow > 0){
             SpriteManager.addSpriteClipped(SpriteManager.IMG_WAIT, n + 83, n2 + n3 + 58, 
                                    ChessCanvas.frameCount / 2 % 3 * 11,
                                    0, 11, 7, 20, (byte) 0, 0);
         }
        // The down arrow stays until scrollRow reaches 4, the last position that still fills four
        // rows of an 8-row sheet.
        if (scrollRow < 4){
            SpriteManager.addSpriteClipped(SpriteManager.IMG_WAIT, n + 83, n2 + n3 + 58 + 83, 
                               ChessCanvas.frameCount / 2 % 3 * 11 , 7* 1, 11, 7, 20, (byte) 0, 0) ;
        }
        // highlight
        SpriteManager.addSpriteClipped(SpriteManager.IMG_YESORNO, n + 21 + cursorColumn * 19 , n2 + n3 + 65 + selectedIndex * 19,
                                pressFrame * 19, 0, 19, 19, 20, (byte) 0, 0) ;
        // Left and right soft-key graphics. The source x is handled * 38, so they show their
        // pressed frame while the left soft key is down.
        SpriteManager.addSpriteClipped(SpriteManager.IMG_TIMERIM, 2, 294, handled * 38, 0, 38, 25, 20, (byte) 0, 0);
        SpriteManager.addSpriteClipped(SpriteManager.IMG_TIMERIM, 201, 294, handled * 38, 25, 38, 25, 20, (byte) 0, 0);
     }

     /**
      * Shared body of the copy, delete and load screens. It draws the four slot labels, the
      * highlight on selectedIndex and, once a slot is picked, the two answers. It also shows the
      * highlighted slot's items and timestamp from saveData according to gameType, and as a side
      * effect copies those items into selectedItems, or clears selectedItems for an empty slot.
      */
     private void drawSlotInfo(final int n, final int n2){
        SpriteManager.addSprite(SpriteManager.IMG_MENUSTR, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addSprite(SpriteManager.IMG_COPYRIM, n + 20, n2 + 79, 20, (byte) 0, 0);
        
        SpriteManager.addSpriteClipped(SpriteManager.IMG_COPYSRIM, n+32, n2+79+ 30 + selectedIndex * 24,
                                0, 23 * pressFrame, 42, 23
                                 ,20, (byte) 0, 0);
        
       // The answer images appear only after a slot is picked. The third sprite re-highlights the
       // chosen answer at y + 40 + 32 * copyMode, so copyMode 0 marks the upper answer and 1 the
       // lower.
       if (targetSlot < 4){
         SpriteManager.addSpriteClipped(SpriteManager.IMG_YESORNORIM, n + 69, n2 + 79 + 40, (1 - pressFrame) * 38, 25, 38, 25, 20, (byte) 0, 1); 
         SpriteManager.addSpriteClipped(SpriteManager.IMG_YESORNORIM, 69 + n, n2 + 79 + 72, (1 - pressFrame) * 38, 0, 38, 25, 20, (byte) 0, 1);
         SpriteManager.addSpriteClipped(SpriteManager.IMG_YESORNORIM, 69 + n, n2 + 79 + 40 + 32 * copyMode, (1 - pressFrame) * 38, 50, 38, 25, 20, (byte) 0, 1); 
        }
        
        int hasData = 0;
        String[] data = new String[3];
        // Each mode has its own layout. A slot counts as occupied when its first item byte is
        // above 0, which is also the byte the delete screen zeroes.
        switch (gameType)
        {
            case 0:
                // Layout of a mode-0 slot (base 49 + slot * 45): three item bytes, four option
                // flags, packed cells from offset 7, and the timestamp at offsets 39 to 44 as year
                // % 100, zero-based month, day, hour, minute and second.
                if (saveData[selectedIndex * 45 + 49] > 0) {
                    hasData = 1;
                    // The month is stored as Calendar.MONTH, which counts from 0, so 1 is added
                    // for display. Example: a month byte of 0 is shown as 1.
                    data[0] = saveData[selectedIndex * 45 + 88] + "\u5e74" + (saveData[selectedIndex * 45 + 89] + 1) + "\u6708";
                    data[1] = saveData[selectedIndex * 45 + 90] + "\u65e5" + saveData[selectedIndex * 45 + 91] + "\u65f6";
                    data[2] = saveData[selectedIndex * 45 + 92] + "\u5206" + saveData[selectedIndex * 45 + 93] + "\u79d2";
                    selectedItems[0] = saveData[selectedIndex * 45 + 49];
                    selectedItems[1] = saveData[selectedIndex * 45 + 50];
                    selectedItems[2] = saveData[selectedIndex * 45 + 51];
                    break;
                }
                hasData = 0;
                break;
                
            case 1:
                if (saveData[selectedIndex * 43 + 229] > 0) {
                    hasData = 1;
                    data[0] = saveData[selectedIndex * 43 + 266] + "\u5e74" + (saveData[selectedIndex * 43 + 267] + 1) + "\u6708";
                    data[1] = saveData[selectedIndex * 43 + 268] + "\u65e5" + saveData[selectedIndex * 43 + 269] + "\u65f6";
                    data[2] = saveData[selectedIndex * 43 + 270] + "\u5206" + saveData[selectedIndex * 43 + 271] + "\u79d2";
                    selectedItems[0] = saveData[selectedIndex * 43 + 229];
                    selectedItems[1] = saveData[selectedIndex * 43 + 230];
                    selectedItems[2] = saveData[selectedIndex * 43 + 231];
                    break;
                } 
                hasData = 0;
                break;
                
            case 2:
                if (saveData[selectedIndex * 12 + 1] > 0) {
                    hasData = 1;
                    data[0] = saveData[selectedIndex * 12 + 7] + "\u5e74" + (saveData[selectedIndex * 12 + 8] + 1) + "\u6708";
                    data[1] = saveData[selectedIndex * 12 + 9] + "\u65e5" + saveData[selectedIndex * 12 + 10] + "\u65f6";
                    data[2] = saveData[selectedIndex * 12 + 11] + "\u5206" + saveData[selectedIndex * 12 + 12] + "\u79d2";
                    selectedItems[0] = saveData[selectedIndex * 12 + 1];
                    selectedItems[1] = saveData[selectedIndex * 12 + 2];
                    selectedItems[2] = saveData[selectedIndex * 12 + 3];
                    break;
                }
                hasData = 0;
                break;
                
             default:
                 break;
            }
        
        // Only an occupied slot shows its three item icons and three timestamp lines. An empty
        // slot shows a single placeholder string at the item position instead.
        if (hasData != 0){
            for (int j = 0; j < selectedItems.length; j++) {
                SpriteManager.addSpriteClipped(SpriteManager.IMG_NUM, n + 88 + j * 15, n2 + 79 + 38,
                                        (selectedItems[j] - 1) % 7 * 13, 
                                        (selectedItems[j] - 1) / 7 * 13, 
                                        13, 13, 20, (byte) 0, 0);
                }
            for (int i = 0; i < data.length; i++) {
                SpriteManager.addOutlinedText((byte)4, data[i],
                                            n + 88, n2 + 79 + 58 + i * 20, 20, 
                                            3809798, 11708813 , 0);
            }
        }else {
            // Clearing here means that leaving the screen on an empty slot leaves no items from a
            // previously highlighted slot in selectedItems.
            selectedItems[0] = 0;
            selectedItems[1] = 0;
            selectedItems[2] = 0;
            SpriteManager.addOutlinedText((byte) 4, "\u7a7a\u5b58\u6863", n + 88, n2 + 79 + 40, 20,
                                        3809798, 11708813 , 0);
        }
        
        
        // The four slot labels, one per row 24 pixels apart, matching the highlight's 24-pixel
        // step.
        String date[] = new String[] {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09", "\u5b58\u6863\u56db" };
        for (int i = 0; i < 4; i++) {
            SpriteManager.addOutlinedText((byte)4, date[i],
                                        n + 52,
                                        n2 + 79 + 33 + i * 24, 17, 
                                        3809798,
                                        11708813 ,
                                        0);
        }
       
     }
    
     /**
      * Load screen. The slot body plus a bottom prompt whose text depends on whether a slot is
      * picked yet.
      */
     private void drawSaveConfirm(final int n, final int n2){
         drawSlotInfo(n, n2);
         // Colour index 2 - blink + pressFrame * 2, where blink is 2 on even half-frame counts
         // once a slot is picked. Example: slot picked, frameCount 4 and key up give 2 - 2 + 0 =
         // 0, so pair 0/1. On the next half-count it is pair 2/3, which makes the prompt blink.
         SpriteManager.addOutlinedText((byte)4, targetSlot < 4 ? "\u786e\u8ba4\u9009\u62e9\u5f53\u524d\u5b58\u6863?" : "\u9009\u62e9\u8981\u4f7f\u7528\u7684\u5b58\u6863", 
                                    120, n2 + 79 + 134, 17,
                                    textColors[2 - (targetSlot < 4 && ChessCanvas.frameCount / 2 % 2 == 0 ? 2 :0) + ChessCanvas.pressFrame * 2],
                                    textColors[3 - (targetSlot < 4 && ChessCanvas.frameCount / 2 % 2 == 0 ? 2 :0) + ChessCanvas.pressFrame * 2],2);
     }
     
     private void drawDeleteConfirm (final int n, final int n2){
         drawSlotInfo(n, n2);
         SpriteManager.addOutlinedText((byte)4, targetSlot < 4 ? "\u786e\u8ba4\u5220\u9664\u5f53\u524d\u5b58\u6863?" : "\u9009\u62e9\u8981\u5220\u9664\u7684\u5b58\u6863", 
                                    120, n2 + 79 + 134, 17,
                                    textColors[2 - (targetSlot < 4 && ChessCanvas.frameCount / 2 % 2 == 0 ? 2 : 0) + ChessCanvas.pressFrame * 2],
                                    textColors[3 - (targetSlot < 4 && ChessCanvas.frameCount / 2 % 2 == 0 ? 2 :0) + ChessCanvas.pressFrame * 2], 2);
     }
     
     /**
      * Copy screen. Its prompt has three stages: pick the source while sourceSlot is 4, then pick
      * the destination, then confirm the overwrite once targetSlot is set.
      */
     private void drawCopyScreen (final int n, final int n2){
            drawSlotInfo(n ,n2);
            SpriteManager.addOutlinedText((byte)4, 
                                        targetSlot < 4 ? "\u786e\u8ba4\u8986\u76d6\u5f53\u524d\u5b58\u6863?" : sourceSlot == 4 ?
                                                                             "\u9009\u62e9\u8981\u590d\u5236\u7684\u5b58\u6863" : "\u9009\u62e9\u8981\u590d\u5236\u5230\u4f55\u5904", 
                                        120, n2 + 79 + 134,
                                        17, 
                                        textColors[2 - (targetSlot < 4 
                                                && ChessCanvas.frameCount / 2 % 2 == 0 ? 2
                                                : 0) + ChessCanvas.pressFrame * 2],
                                        textColors[3 - (targetSlot < 4
                                                && ChessCanvas.frameCount / 2 % 2 == 0 ?  2 
                                                : 0) + ChessCanvas.pressFrame * 2],
                                        2);
     }

     /**
      * Menu of three slot actions with the same bar, arrow and label layout as drawModeMenu, but
      * with the IMG_STORYRIM frame and IMG_MINUS labels.
      */
     private void drawSlotMenu (final int n, final int n2){
        final int n3 = 87;
            
        SpriteManager.addSprite(SpriteManager.IMG_MENUSTR, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addSprite(SpriteManager.IMG_STORYRIM, n + 20, n2 + n3, 20, (byte) 0, 0);
        
        SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, n + 38, n2 + n3 + 41 + selectedIndex * 28, 
                                 0, 23 * pressFrame, 99, 23, 20, (byte) 0, 0);
         
        SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, n + 27, n2 + n3 + 47 + selectedIndex * 28, 
                                 ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11 
                                ,   20, (byte) 0, 0);

         SpriteManager.addSpriteClipped(SpriteManager.IMG_MODEWORD, 141 + n, 
                                 n2 + n3 + 47 + selectedIndex * 28, 
                                 7 + ChessCanvas.frameCount / 2 % 3 * 14, 46, 7, 11,
                                 20, (byte) 0, 0  );
         
         // highlighted label of the selected entry
         SpriteManager.addSpriteClipped(SpriteManager.IMG_MINUS, 59 + n, 
                                 n2 + n3 + 46 + selectedIndex * 28,
                                 55 + ChessCanvas.pressFrame * 55, 
                                 selectedIndex * 13, 55, 13 
                                , 20, (byte) 0, 1);
         
         for (int j = 0; j < 3; j++) {
             SpriteManager.addSpriteClipped(SpriteManager.IMG_MINUS, n + 59, 
                                     n2 + n3 + 46 + j * 28,
                                    0,
                                    j * 13, 55,
                                    13, 20, (byte) 0, 0 );
         } 
     
     }
   
    /**
     * Called from paint while in STATE_NEW_GAME, so that state lasts a single frame before the
     * mode menu takes over.
     */
    private void openModeMenu(){
        for (int i = 0; i < SpriteManager.IMAGE_NAMES.length; ++i) {
                SpriteManager.unloadImage(i);
            }
        ChessCanvas.animFrame = 0;
        changeState(STATE_MODE_MENU);
    }
    
    /**
     * Starts a typed overlay message. drawTypingText reveals it from paint until every character
     * has been shown, then clears messageActive. textPosition is not reset here, so it keeps its
     * value from the last message, which is 0 after a message completes.
     */
    public static void setMessage(String msg){
        messageActive = true;
        message = msg;
        messageX = 52;
        messageY = 112;
    }    
    /**
     * Index of the last character revealed so far in message.
     */
    public static short textPosition = 0;
    public static short messageX, messageY;
    public static String message;
    public static boolean messageActive = false;
    /**
     * Reveals message one character every second paint on a 5-column by 4-row grid with a 20-pixel
     * pitch. When the index passes a multiple of 20 the page restarts, so only the current page's
     * characters are drawn. message must hold at least one character.
     */
    public void drawTypingText(){
      SpriteManager.addSprite(SpriteManager.IMG_YESORNOWORD, messageX, messageY,
                               20, (byte) 0, 10);
      
      // 5 characters per row, 4 rows per page
      int col = 5, visibleRows = 4, rowHeight =  20, xPos = 15, yPos = 2;
      
      char[] ary =    message.toCharArray();
      
      // The loop starts at the first character of the current 20-character page. Example:
      // textPosition 23 starts at 20 and draws characters 20 to 23 in row 0, columns 0 to 3.
      for (int i = textPosition / (col * visibleRows) * (col * visibleRows); i <= textPosition; ++i) {
          char[] localArray = { ary[i] };
          // Column is i % 5 and row is (i % 20) / 5, both scaled by the 20-pixel pitch and offset
          // 15 and 2 from the message box.
          SpriteManager.addText((byte) 4,new String(localArray),
                                        messageX + xPos + rowHeight * (i % col),
                                        messageY + yPos + rowHeight * (i % (col * visibleRows) / col),
                                        20,16777215,10);          
      }
      // Halves the reveal speed: one new character per two frames.
      if(frameCount % 2 == 0)  textPosition++;
      
      // Ends the message as soon as the index passes the last character. The reset happens before
      // the next paint, so ary is never read beyond its end.
      if (textPosition >= ary.length){
          messageActive = false;
          textPosition = 0;
      }      
    }
    /**
     * Screen between loading and the game. Frames 0 to 19 show the loading art under bars closing
     * from top and bottom. Frame 21 queues the intro, which for the campaign is a typed chapter
     * text. From frame 31 the screen enters the game, with the campaign waiting until the text has
     * finished typing.
     */
    private void drawStory(final int n, final int n2){
        if (ChessCanvas.animFrame < 20) {
            SpriteManager.addSprite(SpriteManager.IMG_LOADRIM, 0, 0, 20, (byte) 0, 2);
            SpriteManager.addSprite(SpriteManager.IMG_LOADWORD, n + 7, n2 + 165, 36, (byte) 0, 3);
            SpriteManager.addSprite(SpriteManager.IMG_LOGO1, n + 60, n2 + 114, 36, (byte) 0, 2);
            SpriteManager.addSprite(SpriteManager.IMG_LOADBG, n + 15, n2 + 154, 36, (byte) 0, 4);
        }
      // Runs on exactly one frame, so the intro entry or message is started once per visit.
      if (animFrame == 21){
         if (gameType != 2){
             // Other modes only push a SpriteManager entry instead of a story text.
             SpriteManager.pushEntry(0,0,18,-1,20,0,0,0);
         }else{
             // chapter comes from the loaded campaign slot. A value outside 0 to 4 starts no
             // message, so messageActive stays false and the game begins at frame 31.
             switch (chapter){
                 case 0: 
                    setMessage("\u864e\u7262\u5173\u4e4b\u6218\uff1a\u8463\u5353\u6d1b\u9633\u4e4b\u4e71\u540e\uff0c\u64cd\u4f5c\u6a84\u6587\u4ee5\u8fbe\u8bf8\u90e1\u3002\u5404\u9547\u8bf8\u4faf\u7686\u8d77\u5175\u76f8\u5e94\u5171\u4f10\u8463\u5353\u3002\u4f17\u519b\u6765\u5230\u864e\u7262\u5173\u524d\u3002");                     
                    break;
                 case 1:
                    setMessage("\u5b98\u6e21\u4e4b\u6218\uff1a\u5efa\u5b89\u4e94\u5e74\uff0c\u8881\u7ecd\u7387\u5341\u4e07\u5927\u519b\u5357\u4e0b\uff0c\u6b32\u53d6\u8bb8\u90fd\u3002\u66f9\u64cd\u5175\u5c11\u7cae\u7f3a\uff0c\u4e0e\u8881\u519b\u76f8\u6301\u4e8e\u5b98\u6e21\u3002\u540e\u66f9\u64cd\u4eb2\u7387\u8f7b\u9a91\u591c\u88ad\u4e4c\u5de2\uff0c\u70e7\u5176\u7cae\u8349\uff0c\u8881\u519b\u5927\u4e71\u3002");
                    break;
                 case 2:
                    setMessage("\u5efa\u5b89\u5341\u4e09\u5e74\u4e03\u6708\uff0c\u66f9\u64cd\u4eb2\u7edf\u5927\u519b10\u4f59\u4e07\u6536\u670d\u5218\u8868\uff0c\u518d\u987a\u957f\u6c5f\u4e1c\u8fdb\uff0c\u4f01\u56fe\u51fb\u8d25\u5b59\u6743\uff0c\u4ee5\u7edf\u4e00\u5929\u4e0b\u3002\u9762\u5bf9\u5f53\u65f6\u4e25\u5cfb\u7684\u5c40\u52bf\uff0c\u5218\u5907\u548c\u5b59\u6743\u51b3\u5b9a\u8054\u5408\u6297\u66f9\u3002");
                    break;
                 case 3: 
                    setMessage("\u516c\u5143221\u5e747\u6708\uff0c\u5218\u5907\u4eb2\u7387\u8700\u6c49\u519b\u961f\u5341\u591a\u4e07\u4eba\uff0c\u5bf9\u5434\u56fd\u53d1\u52a8\u4e86\u5927\u89c4\u6a21\u7684\u6218\u4e89\u3002\u5b59\u6743\u4efb\u547d\u53f3\u62a4\u519b\u3001\u9547\u897f\u5c06\u519b\u9646\u900a\u4e3a\u5927\u90fd\u7763\uff0c\u7edf\u7387\u6731\u7136\u3001\u6f58\u748b\u3001\u97e9\u5f53\u3001\u5f90\u76db\u3001\u5b59\u6853\u7b49\u90e8\u5171\u4e94\u4e07\u4eba\u5f00\u8d74\u524d\u7ebf\uff0c\u62b5\u5fa1\u8700\u519b\u3002");
                    break;
                 case 4:
                    setMessage("\u516c\u5143228\u5e74\u81f3234\u5e74\uff0c\u8700\u6c49\u5927\u4e1e\u76f8\u8bf8\u845b\u4eae\u5bf9\u66f9\u9b4f\u7684\u53d1\u52a8\u4e865\u6b21\u6218\u5f79\uff0c\u8fd9\u4fbf\u662f\u8457\u540d\u7684\u8bf8\u845b\u4eae\u5317\u4f10\u3002");
                    break;
                 default:
                    break;
             }
         }

      }
        
        // After frame 20 a full-screen rectangle covers everything. Before that, two bars grow by
        // 8 pixels per frame from top and bottom, and at frame 20 each is 160 pixels tall, meeting
        // in the middle of the 320-pixel screen.
        if (ChessCanvas.animFrame > 20) {
            SpriteManager.addRect((byte  )1, 0, 0, 240, 320, true, 20, 0, 10);
        }
        else {
            SpriteManager.addRect((byte  )1, 0,0, 240, ChessCanvas.animFrame * 8, true, 20, 0, 10);
            SpriteManager.addRect((byte  )1, 0, 320, 240, ChessCanvas.animFrame * 8, true, 36, 0, 10);
        }
        
        // campaign waits for the story text to finish before starting
        if (ChessCanvas.animFrame > 30) {
            // The campaign holds on this screen while its message is still typing. Other modes
            // continue as soon as the frame count passes 30.
            if (gameType == 2) {
                if(!messageActive){
                    ChessCanvas.animFrame = 0;
                    changeState(STATE_GAME);
                }
            }else{
                ChessCanvas.animFrame = 0;
                changeState(STATE_GAME);
            }
        }
        ChessCanvas.animFrame++;
    }
    
    protected void paint(final Graphics graphics) {
        // Counted before drawing, so every animation derived from frameCount sees a new value on
        // each paint.
        ++ChessCanvas.frameCount;
        
        graphics.setFont(smallFont);
        
            switch (ChessCanvas.currentState) {
                    case STATE_LOGO_4: {
                        drawLogo(graphics, STATE_LOGO_4);
                        break;
                    }
                    case STATE_LOGO_1: {
                        drawLogo(graphics, STATE_LOGO_1);
                        break;
                    }
                    case STATE_LOGO_3: {
                        drawLogo(graphics, STATE_LOGO_3);
                        break;
                    }
                    case STATE_LOGO_2: {
                        drawLogo(graphics, STATE_LOGO_2);
                        break;
                    }
                    // Draw cases clear the screen to black first, except the logo screens, which
                    // fill white in drawLogo, and the resume state, which draws nothing.
                    case STATE_OPENING: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawOpening(); 
                        break;
                    }
                    // Does not draw a menu. It immediately switches to the mode menu on this
                    // paint.
                    case STATE_NEW_GAME: {
                        SpriteManager.fillScreen(graphics, 0);
                        openModeMenu();
                        break;
                    }
                    case STATE_LOADING: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawTransition(32,0);
                        break;
                    }
                    case STATE_MAIN_MENU: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawMainMenu();
                        break;
                    }
                    case STATE_SUB_MENU: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawSubMenu();
                        break;
                    }
                    case STATE_SETTINGS: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawOptions(32, -10);
                        break;
                    }
                    case STATE_HELP: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawHelp();
                        break;
                    }
                    case STATE_ABOUT: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawCredits();
                        break;
                    }
                    // Hands the whole frame to the engine. An exit request raised while playing is
                    // turned into STATE_RESUME here, bypassing changeState, so previousState and
                    // animFrame are not updated.
                    case STATE_GAME: {
                        SpriteManager.fillScreen(graphics, 0);
                        engine.updateLayout();
                        engine.updateBoard();
                        if(exitPending){
                            currentState = STATE_RESUME;
                        }
                        break;
                    }
                    case STATE_SAVE_PICK: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawBlank();
                        break;
                    }
                    // Only clears the exit flag. Nothing here or in keyPressed leaves this state.
                    case STATE_RESUME: {
                        exitPending = false;
                        break;
                    }
                    case STATE_STORY: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawStory(32, 0);
                        break;
                    }
                    case STATE_ALT_NINETEEN: {
                        SpriteManager.fillScreen(graphics, 0);
                        updateTitle();
                        break;
                    }
                    case STATE_MODE_MENU: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawModeMenu(32, -10);
                        break;                        
                    }
                    case STATE_LEVEL_MENU: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawLevelMenu();
                        break;
                    }
                    case STATE_SLOT_MENU: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawSlotMenu(32, -10);
                        break;
                    }
                    case STATE_SLOT_COPY: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawCopyScreen(32, -10);
                        break;
                    }
                    case STATE_SLOT_DELETE: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawDeleteConfirm(32, -10);
                        break;
                    }
                    case STATE_SLOT_LOAD: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawSaveConfirm(32, -10);
                        break;
                    }
                    case STATE_ITEM_GRID: {
                        SpriteManager.fillScreen(graphics, 0);
                        drawItemGrid(32, -10);
                        break;
                    }        
                    default:
                        break;
            }
    
            // The typed message is queued after the state's sprites, so it overlays whatever
            // screen is active.
            if(messageActive)drawTypingText();
            // tickAll is called after queuing and before drawing.
            SpriteManager.tickAll();
            // Everything queued this frame is sorted and drawn, and the queue is emptied for the
            // next paint.
            flushSprites(graphics);
    }
    
    private void  drawBlank(){
        
    }

private static final String[] creditLines = {
    "\u8c61\u68cb\u65e0\u53cc\u4e4b\u4e2d\u539f\u9738\u4e3b",
    "",
    "\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u5e7f\u5dde",
    "\u793a\u4f8b\u516c\u53f8\u72ec\u5bb6\u53d1\u884c",
    "Power by EXAMPLECO",
    "\u5f00\u53d1\uff1a\u6837\u4f8b\u5de5\u4f5c\u5ba4"
};
    /**
     * Loading screen whose counter rises by 2 per paint. Up to 20 the covering bars retract; from
     * 21 to 39 half of the progress bar is shown; above 39 the full bar is shown. At 69 or more
     * the engine is prepared and the story screen starts. Counting 2, 4, and so on, the trigger
     * fires when the counter reaches 70, on the 35th paint.
     */
    private void drawTransition(final int n, final int n2){
		ChessCanvas.animFrame+=2;
                final byte[] array5 = {0, 0, 57, 12};
                final byte[] array4 = {0, 12, 57, 12};
                SpriteManager.addSprite(SpriteManager.IMG_LOADRIM, 0,0, 20, (byte) 0, 2);
                SpriteManager.addSprite(SpriteManager.IMG_LOADWORD, n + 7, n2 + 165, 36, (byte) 0, 3);
                SpriteManager.addSprite(SpriteManager.IMG_LOGO1, n + 60, n2 + 114, 36, (byte) 0, 2);
                
                    // The full bar is two 57-pixel halves of IMG_LOADBG. The second half is placed
                    // 57 pixels further right.
                    if (ChessCanvas.animFrame > 20 + 19) {
                       SpriteManager.addSpriteFromBytes(SpriteManager.IMG_LOADBG, n + 15, n2 + 154,array5, 36, (byte) 0, 4);
                       SpriteManager.addSpriteFromBytes(SpriteManager.IMG_LOADBG, n + 72, n2 + 154,new byte[]{57, 0, 57, 12}, 36, (byte) 0, 4);
                    }
                    else {
                        // The upper row of the bar art (array4) shows the partial bar.
                        if (ChessCanvas.animFrame > 20) {
                            SpriteManager.addSpriteFromBytes(SpriteManager.IMG_LOADBG, n + 15, n2 + 154,array4, 36, (byte) 0, 4);
                        }else{
                            // Retracting bars (20 - animFrame) * 8 pixels tall: 144 at frame 2,
                            // down to 0 at frame 20.
                            SpriteManager.addRect((byte  )1, 0, 0, 240, (20 - ChessCanvas.animFrame) * 8, true, 20, 0, 200);
                            SpriteManager.addRect((byte  )1, 0, 320, 240, (20 - ChessCanvas.animFrame) * 8, true, 36, 0, 200);
                        }
                    }

					// Runs once, because the counter is reset to 0 before changeState.
					if (ChessCanvas.animFrame >= 69){
                                            this.engine.updateEngine();
                                            ChessCanvas.animFrame = 0;
                                            // Campaign runs are saved into lastSlot immediately
                                            // after loading, before the story plays.
                                            if (gameType == 2) {
                                                saveSlotA(lastSlot);
                                            }
                                            // Releases and drops the engine's sound player before
                                            // the next screen, if one exists.
                                            if (GameEngine.soundPlayer != null) {
                                				GameEngine.soundPlayer.release();
                                				GameEngine.soundPlayer = null;
                                            }
                                            changeState(STATE_STORY);
                    }
    }
    
    private void drawFrame(final Graphics graphics){
    }
    
    private void drawCredits(){

        SpriteManager.addRect((byte  )1, 0,0, 240, 320, true, 20, 0, 20);
        SpriteManager.addText((byte) 4,"\u5173\u4e8e\u6e38\u620f",120,10,17,16777215,21);
        for (int i = 0; i < ChessCanvas.creditLines.length; ++i) {
            SpriteManager.addText((byte) 4,ChessCanvas.creditLines[i],120,45 + i * 30,17,16777215,21);
        }
        
    }

    /**
     * Seventeen lines, shown seven per page by drawHelp, which gives three pages.
     */
    public static final String[] helpLines = {
        "2/4/6/8\u6216\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807","5\u6216\u786e\u8ba4\u952e\u9009\u5b50\u548c\u8d70\u5b50","\u5de6\u8f6f\u952e\u6253\u5f00\u6e38\u620f\u83dc\u5355",
        "\u53f3\u8f6f\u952e\u53d6\u6d88\u9009\u5b50","\u4f60\u6267\u7ea2\u68cb\u5148\u8d70","\u7535\u8111\u6267\u9ed1\u68cb\u5e94\u5bf9","\u5c06\u6b7b\u6216\u56f0\u6bd9\u5bf9\u65b9\u83b7\u80dc",
        "\u5e05\u5c06\uff1a\u4e5d\u5bab\u5185\u76f4\u8d70\u4e00\u683c","\u4ed5\u58eb\uff1a\u4e5d\u5bab\u5185\u659c\u8d70\u4e00\u683c",            
        "\u76f8\u8c61\uff1a\u8d70\u7530\u5b57\u4e0d\u8fc7\u6cb3\uff0c\u585e\u773c\u4e0d\u80fd\u8d70","\u9a6c\uff1a\u8d70\u65e5\u5b57\uff0c\u8e69\u9a6c\u817f\u4e0d\u80fd\u8d70","\u8f66\uff1a\u6a2a\u7ad6\u76f4\u8d70\uff0c\u4e0d\u9650\u683c\u6570","\u70ae\uff1a\u8d70\u6cd5\u540c\u8f66\uff0c\u9694\u4e00\u5b50\u5403\u5b50",
        "\u5175\u5352\uff1a\u5411\u524d\u4e00\u683c\uff0c\u8fc7\u6cb3\u540e\u53ef\u6a2a\u8d70","\u4e0d\u80fd\u9001\u5c06\uff0c\u5c06\u5e05\u4e0d\u80fd\u7167\u9762","\u6253\u5f00\u63d0\u793a\u65f6\u6807\u51fa\u53ef\u8d70\u4e4b\u5904","\u53f3\u8f6f\u952e\u8fd4\u56de"
    };
    /**
     * Page total computed by drawHelp each frame and read by keyPressed to stop paging at the last
     * page.
     */
    private int pageCount; 
    /**
     * Help pager. animFrame is the page index, lines n to n + 6 of helpLines are drawn 30 pixels
     * apart, and "<<" or ">>" show only when an earlier or later page exists.
     */
    private void drawHelp(){
        int n = 7;
        // Ceiling division: (17 - 1) / 7 + 1 = 3 pages.
        this.pageCount = (ChessCanvas.helpLines.length - 1) / n + 1;
        // wrap the page index into range
        if (ChessCanvas.animFrame >= this.pageCount || ChessCanvas.animFrame < 0) {
            // Brings an out-of-range page back into range modulo pageCount. Example: a page of 3
            // with 3 pages becomes 0, and -1 becomes 2.
            ChessCanvas.animFrame  = (ChessCanvas.animFrame  + this.pageCount) % this.pageCount;
        }
        // n becomes the index of the first line on the page, for example 14 on page 2.
        n *= ChessCanvas.animFrame;
                                                            
        SpriteManager.addRect((byte  )1, 0,0, 240, 320, true, 20, 0, 100);
        SpriteManager.addText((byte) 4,"\u6e38\u620f\u5e2e\u52a9",ChessCanvas.offsetX + 120 + 1,20 + ChessCanvas.offsetY,17,16777215,111);
        for (int i = 0; i < 7 && n + i < ChessCanvas.helpLines.length; ++i) {
            SpriteManager.addText((byte) 4,ChessCanvas.helpLines[n + i],ChessCanvas.offsetX + 120,55 + i * 30 + ChessCanvas.offsetY,17,16777215,111);
        }
        if (ChessCanvas.animFrame != 0) {
            SpriteManager.addText((byte) 4,"<<",ChessCanvas.offsetX + 120 - 1,ChessCanvas.offsetY + 280,24,16777215,111);
        }
        if (ChessCanvas.animFrame != this.pageCount - 1) {
            SpriteManager.addText((byte) 4,">>",ChessCanvas.offsetX + 120 + 1,ChessCanvas.offsetY + 280,20,16777215,111);
        }
    }
    
     /**
      * Shared two-way toggle. In settings it is the pending choice applied to the highlighted
      * option, and on the level menu it selects the first or second five levels. Both screens
      * change it with left and right.
      */
     static boolean selectPrimary = true;
     /**
      * Option flags saved in the slots. soundOn, musicOn and hintsOn start on, and extraOption
      * starts off.
      */
     static boolean soundOn = true;
     static boolean musicOn = true;
     static boolean hintsOn = true;
     static boolean extraOption = false;

    /**
     * Settings screen with four option rows 25 pixels apart. animFrame is the highlighted row,
     * selectPrimary is the pending choice, and each row's marker shows its current value.
     */
    private void drawOptions(final int n, final int n2){ 
        
        int off = 79;
        
        SpriteManager.addSprite(SpriteManager.IMG_MENUSTR, 0, 0, 20, (byte) 0 , 20);
        
        SpriteManager.addSprite(SpriteManager.IMG_SETUPRIM2, n + 9, n2 + off,20,(byte) 0,20);
        
        // Frame around the highlighted row, moved by animFrame * 25.
        SpriteManager.addSpriteClipped(SpriteManager.IMG_SETUPWORD,n + 22, n2 + off + 29 + animFrame * 25, 
                                0, 0, 
                                36, 23, 
                                20, (byte) 0, 20);    
        
        // The two choice boxes on the highlighted row swap their source frames (36 and 52) with
        // selectPrimary, so the pending choice appears in whichever box it selects.
        SpriteManager.addSpriteClipped(SpriteManager.IMG_SETUPWORD,   n + 72,     n2 + off + 33 + animFrame * 25,
                                                            selectPrimary ? 52 : 36, 0, 
                                                            16, 16, 20, (byte) 0, 20);
        SpriteManager.addSpriteClipped(SpriteManager.IMG_SETUPWORD, n + 72 + 16 + 28, n2 + off + 33 + animFrame * 25,
                                                            selectPrimary ? 36 : 52, 0, 
                                                            16, 16, 20, (byte) 0, 20);
        
        // Footer image whose source row, 0 or 13, follows extraOption.
        SpriteManager.addSpriteClipped(SpriteManager.IMG_SIWANNG, n + 19, n2 + off + 139, 
                                                            0, extraOption ? 13 : 0, 
                                                            138  , 13, 20, (byte) 0, 20);
        
        // For each row, three label images come from IMG_SG. The highlighted row reads them from
        // source x 26 instead of 0. The marker is placed at x offset 78 when that row's flag is
        // true and 122 when false.
        for (int i = 0; i < 4; i++) {
            SpriteManager.addSpriteClipped(SpriteManager.IMG_SG, n + 27, n2 + off + 34 + i * 25, 
                                                            animFrame == i ? 26 : 0, i * 13,
                                                            26, 13, 20, (byte) 0, 20);     
            SpriteManager.addSpriteClipped(SpriteManager.IMG_SG,   n + 72 + 17,    n2 + off + 34 + i * 25,  
                                                            animFrame == i ? 26 : 0, 13 * 4,
                                                            26, 13, 20, (byte) 0, 20);  
            SpriteManager.addSpriteClipped(SpriteManager.IMG_SG, n + 133, n2 + off + 34 + i * 25, 
                                                            animFrame == i ? 26 : 0, 13 * 5,
                                                            26, 13, 20, (byte) 0, 20);
            // mark on the active choice of each option
            SpriteManager.addSprite(SpriteManager.IMG_CHOSSPOINT, n +
                                       (i == 0 && soundOn 
                                       || i == 1 && musicOn
                                       || i == 2 && hintsOn
                                       || i == 3 && extraOption 
                                ? 78 : 122
                                )
                           , n2 +   off +        5 + 34                     
                                     + i * 25,  20,(byte) 0, 20);
        }
        
    }
    
    /**
     * Handles key-down. It advances logo screens, moves selections with wrap-around and sets
     * pressFrame. Most menus do their real action in keyReleased, while settings, help, about, the
     * level menu and the item grid act here.
     */
    public void keyPressed(final int key) {
        // Paused input is dropped entirely. keyReleased has the same guard, so a press and its
        // release are dropped together.
        if(paused) return;
        // Pound prints the current state number in every state, then falls through to the normal
        // handling.
        if(key == KEY_POUND){
            System.out.println("gameStatus=" + currentState);
        }
        // Logo screens advance on any key. drawLogo also calls this method with KEY_NUM0 to
        // advance on its own after a fixed number of frames.
        switch (ChessCanvas.currentState) {
            case STATE_LOGO_4: {
                changeState(STATE_OPENING);
                selectedIndex = 0;                   
                break;
            }                
            case STATE_LOGO_1: {
                changeState(STATE_LOGO_2);
                selectedIndex = 0;
                break;
            }                
            case STATE_LOGO_3: {
                changeState(STATE_LOGO_4);
                selectedIndex = 0;
                break;
            }
            case STATE_LOGO_2: {
                changeState(STATE_LOGO_3);
                selectedIndex = 0;
                break;
            }
            // Only navigation is handled here. The confirm keys are matched but do nothing until
            // keyReleased opens the chosen entry.
            case STATE_MAIN_MENU: {
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // Five entries wrap: down from 4 goes to 0 and up from 0 goes to 4.
                        selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case STATE_SUB_MENU: {
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        selectedIndex =  selectedIndex > 3 ? 0 : selectedIndex + 1;
                        break;
                    }                     
                    case KEY_UP:
                    case KEY_NUM2: {
                        selectedIndex =  selectedIndex < 1 ? 4 : selectedIndex - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Uses animFrame as the option row (0 to 3). Left or right flips selectPrimary, and a
            // confirm key writes selectPrimary into the highlighted option.
            case STATE_SETTINGS: {
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT: {
                        animFrame = 0;
                        changeState(previousState);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        // Row 0 is sound, row 1 music, row 2 hints and row 3 extraOption, matching
                        // the marker order in drawOptions.
                        switch (animFrame) {
                            case 0: {
                                soundOn = selectPrimary;
                                break;
                            }
                            case 1: {
                                musicOn = selectPrimary;
                                // Turning music on starts track 4 at once. Turning it off calls
                                // engine.resetBoard, but only when settings was not opened from
                                // the game.
                                if (musicOn) {
                                    GameEngine.playTrack(4);
                                }
                                else if(previousState != STATE_GAME){
                                    engine.resetBoard();
                                }
                                break;
                            }
                            case 2: {
                                hintsOn = selectPrimary;
                                break;
                            }
                            case 3: {
                                extraOption = selectPrimary;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // Right and left both flip the choice, because there are only two.
                    case KEY_RIGHT:
                    case KEY_NUM6: {
                        selectPrimary = !selectPrimary;
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_NUM4: {
                        selectPrimary = !selectPrimary;
                        break;
                    }
                    // The four rows wrap: down from 3 goes to 0 and up from 0 goes to 3.
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        if (animFrame < 3) {
                            ++animFrame;
                        }else{
                            animFrame = 0;
                        }
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        if (animFrame > 0) {
                            --animFrame;
                        } else {
                            animFrame = 3;
                        }
                        break;
                    }
                    default:
                        break;
                }
            break;
            }
            // Left and right step between pages without wrapping. Back returns to the opening menu
            // and resets animFrame so the page index does not carry over.
            case STATE_HELP: {
                if (key == KEY_SOFT_RIGHT || key == KEY_BACK) {
                    ChessCanvas.animFrame = 0;
                    changeState(ChessCanvas.previousState);
                    break;
                }
                if (key == KEY_NUM6 || key == KEY_RIGHT) {
                    // pageCount was last set by drawHelp, so this relies on at least one help
                    // paint having happened before paging.
                    if (ChessCanvas.animFrame < this.pageCount - 1) {
                        ++ChessCanvas.animFrame;
                    }
                    break;
                }
                if (key == KEY_NUM4 || key == KEY_LEFT) {
                    if (ChessCanvas.animFrame > 0) {
                        --ChessCanvas.animFrame;
                    }
                    break;
                }
                break;
            }
            case STATE_ABOUT: {
                switch (key) {
                    case KEY_BACK: 
                    case KEY_SOFT_RIGHT: {
                        changeState(ChessCanvas.previousState);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Every key goes to the engine first. Only the right soft key gets extra handling
            // here, and the left soft key opens the in-game menu on release.
            case STATE_GAME: {
                if(paused)return;
                // The paused check repeats the one at the top of the method, so the engine never
                // sees keys while paused.
                engine.handleKey(key);
                switch (key) {
                    // After the engine has handled it, the right soft key puts the cursor on the
                    // coordinates stored in cells[0] and sets GameEngine.cursorRow to 32.
                    case KEY_SOFT_RIGHT: {
                        GameEngine.cursorRow = 32;
                        GameEngine.cursorX = (byte)GameEngine.cells[0][0];
                        GameEngine.cursorY = (byte)GameEngine.cells[0][1];
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Three-entry menu indexed by animFrame. Releasing any key in this state exits the
            // game, so only the press triggers these entries.
            case STATE_SAVE_PICK: {
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        switch (animFrame) {
                            case 0: {
                                changeState(STATE_LOADING);
                                break;
                            }
                            case 1: {
                                changeState(STATE_MAIN_MENU);
                                break;
                            }
                            case 2: {
                                changeState(STATE_ALT_NINETEEN);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // Wraps rows 0 to 2 in both directions.
                        animFrame = (animFrame + 1 >= 3) ? 0 : animFrame + 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        animFrame = (animFrame - 1 <= -1) ? 2 : animFrame - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }                
            case STATE_RESUME: {
                break;
            }                
            case STATE_ALT_TEN: {
                break;
            }
            // Pressing a confirm key marks the pressed frame and records gameType. The release
            // then opens the slot menu. Entry 1 also forces selectPrimary to true, so that mode's
            // level list starts on its first page.
            case STATE_MODE_MENU: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        changeState(ChessCanvas.STATE_MAIN_MENU);
                        selectedIndex = 0;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        pressFrame = 1;
                        // gameType is assigned again on release from the same selectedIndex, so
                        // both assignments agree unless the selection changes between press and
                        // release.
                        gameType = (byte) ChessCanvas.selectedIndex;
                        switch (ChessCanvas.selectedIndex) {
                            case 1: {
                                selectPrimary = true;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // Three entries wrap: down from 2 goes to 0 and up from 0 goes to 2.
                        selectedIndex = selectedIndex > 1 ? 0 : selectedIndex + 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        selectedIndex = selectedIndex < 1 ? 2 : selectedIndex - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }case STATE_LEVEL_MENU: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        changeState(ChessCanvas.STATE_MAIN_MENU);
                        selectedIndex = 0;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        pressFrame = 1;
                        // Example: second page, third entry gives chosenLevel 2 + 5 = 7. With
                        // unlockedLevel 6 it is refused and the menu stays.
                        chosenLevel = selectedIndex + (selectPrimary ? 0 : 5);
                        if (chosenLevel <= unlockedLevel) {
                            changeState(STATE_LOADING);
                        }
                        break;
                    }
                    // Right always shows levels 5 to 9 and left levels 0 to 4. This does not
                    // toggle like in settings.
                    case KEY_RIGHT:
                    case KEY_NUM6: {
                        selectPrimary = false;
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_NUM4: {
                        selectPrimary = true;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Only navigation and the pressed frame are handled on press. keyReleased reloads
            // saveData from the store and opens the chosen action screen.
            case STATE_SLOT_MENU: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        changeState(ChessCanvas.STATE_MODE_MENU);
                        selectedIndex = 0;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        pressFrame = 1;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        selectedIndex =  selectedIndex > 1 ? 0 : selectedIndex + 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        selectedIndex = selectedIndex < 1 ? 2 : selectedIndex - 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // The copy, delete and load screens share navigation. Before a slot is picked, up and
            // down walk the four slots, jumping over sourceSlot. After one is picked, they pick
            // the answer through copyMode. Right soft returns to the slot menu and clears all
            // pending picks.
            case STATE_SLOT_COPY:
            case STATE_SLOT_DELETE:
            case STATE_SLOT_LOAD: {
                switch (key) {
                    // Puts the slot screens back to their starting state, so the next action
                    // begins with nothing picked and the lower answer highlighted.
                    case KEY_SOFT_RIGHT: {
                        changeState(ChessCanvas.STATE_SLOT_MENU);
                        targetSlot = 4;
                        sourceSlot = 4;
                        copyMode = 1;
                        selectedIndex = 0;
                        break;
                    }
                    // The pick or the action itself happens on release, in keyReleased.
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        pressFrame = 1;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // while a slot is picked, up/down chooses between the two answers
                        if (targetSlot == 4) {
                            selectedIndex = selectedIndex > 2 ? 0 : selectedIndex + 1;
                            if (selectedIndex == sourceSlot) {
                                selectedIndex = selectedIndex > 2 ? 0 : selectedIndex + 1;
                            }
                            break;
                        }
                        // With a slot picked, down selects answer 1, which cancels the action. Up
                        // selects answer 0, which performs it.
                        copyMode = 1;
                        break;
                    }
                    case KEY_UP:
                    case KEY_NUM2: {
                        if (targetSlot == 4) {
                            selectedIndex = selectedIndex < 1 ? 3 : selectedIndex - 1;
                            if (selectedIndex == sourceSlot) {
                                selectedIndex = selectedIndex < 1 ? 3 : selectedIndex - 1;
                            }
                            break;
                        }
                        copyMode = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }                                                                                             

            // Item picker. The cursor moves over 7 columns and 4 visible rows, scrolling when it
            // passes the top or bottom row. Fire adds the item under the cursor to the first free
            // place. Clear removes the last filled place. The soft keys either start the mode or
            // abandon the picks.
            case STATE_ITEM_GRID: {
                switch (key) {
                    // Clears the highest filled place first, so places empty in the reverse of the
                    // order fire filled them.
                    case KEY_CLEAR: {
                        if (selectedItems[2] > 0) {
                            selectedItems[2] = 0;
                        }else{
                            if (selectedItems[1] > 0) {
                                selectedItems[1] = 0;
                            }else if (selectedItems[0] > 0) {
                                selectedItems[0] = 0;
                            }
                        }
                        break;
                    }                        
                    // Abandons all picks and goes back to the screen that opened the grid, with
                    // its highlight on entry 1.
                    case KEY_SOFT_RIGHT: {
                        selectedItems[0] = 0;
                        selectedItems[1] = 0;
                        selectedItems[2] = 0;
                        changeState(ChessCanvas.previousState);
                        selectedIndex = 1;
                        break;
                    }                        
                    // Mode 1 goes on to level selection, while modes 0 and 2 start loading
                    // directly. The chosen items stay in selectedItems for the save methods.
                    case KEY_SOFT_LEFT: {
                        handled = 1;
                        switch (gameType) {
                            case 0: {
                                changeState(STATE_LOADING);
                                break;
                            }
                            case 1: {
                                changeState(STATE_LEVEL_MENU);
                                break;
                            }
                            case 2: {
                                changeState(STATE_LOADING);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // Item id = column + (scrollRow + row) * 7 + 1, giving 1 to 56, with 0 left
                    // for empty. Example: column 3, scrollRow 2, row 1 gives 3 + 21 + 1 = 25. When
                    // all three places are full, the key only shows the pressed frame.
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        // fill the first free item slot with the item under the cursor
                        if(selectedItems[0]==0)
                         selectedItems[0] = (byte) (cursorColumn  + (scrollRow + selectedIndex ) * 7 + 1);
                        else if(selectedItems[1]==0)
                         selectedItems[1] = (byte) (cursorColumn  + (scrollRow + selectedIndex ) * 7 + 1);
                        else if(selectedItems[2]==0)
                         selectedItems[2] = (byte) (cursorColumn  + (scrollRow + selectedIndex ) * 7 + 1);
                        pressFrame = 1; 
                        break;
                    }                                                                                                                                                                                                          
                    // Columns wrap: right from 6 goes to 0 and left from 0 goes to 6.
                    case KEY_RIGHT:
                    case KEY_NUM6: {
                        if (cursorColumn < 6) {
                            cursorColumn++;
                        }else{
                            cursorColumn = 0;
                        }                         
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_NUM4: {
                        if (cursorColumn > 0) {
                            cursorColumn--;
                        }else{
                            cursorColumn = 6;
                        }                            
                        break;
                    }
                    // The cursor first moves within the four visible rows. At the edge the grid
                    // scrolls instead, clamped to scrollRow 0 to 4, so the cursor never wraps
                    // vertically.
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        if (selectedIndex < 3) {
                            selectedIndex++;
                        }else{
                            if (scrollRow < 4) {
                                scrollRow++;
                            }else{
                                scrollRow = 4;
                            }
                        }                            
                        break;
                    }                                                                                                                                                                                                          
                    case KEY_UP:
                    case KEY_NUM2: {
                        if (selectedIndex > 0) {
                            selectedIndex --;
                        }else{
                            if (scrollRow > 0) {
                                scrollRow--;
                            }else{
                                scrollRow = 0;
                            }
                        }                            
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Copies slot n of the current mode's layout from saveData into the live game fields. It reads
     * the in-memory buffer only, so callers must have called readStore first, as the slot menu
     * does.
     */
    public void loadSlot(final int n) {
        switch (gameType) {
            // Mode 0 restores all four option flags. Each flag byte counts as true only when it
            // equals exactly 1.
            case 0: {
                selectedItems[0] = saveData[49 + n * 45];
                selectedItems[1] = saveData[50 + n * 45];
                selectedItems[2] = saveData[51 + n * 45];
                hintsOn = (saveData[52 + n * 45] == 1);
                musicOn = (saveData[53 + n * 45] == 1);
                soundOn = (saveData[54 + n * 45] == 1);
                extraOption = (saveData[55 + n * 45] == 1);
                // each cell is packed as two 4-bit coordinates
                for (int i = 0; i < GameEngine.cells.length; ++i) {
                    // Each cell byte holds the first coordinate in the high 4 bits and the second
                    // in the low 4 bits, so each value must be 0 to 15. The & 0xF undoes the sign
                    // extension of a negative byte. Example: (9, 3) is stored as 147, read back as
                    // byte -109, and -109 >> 4 & 0xF = 9, -109 & 0xF = 3.
                    GameEngine.cells[i][0] = (saveData[56 + i + n * 45] >> 4 & 0xF);
                    GameEngine.cells[i][1] = (saveData[56 + i + n * 45] & 0xF);
                }
                break;
            }
            case 1: {
                selectedItems[0] = saveData[229 + n * 43];
                selectedItems[1] = saveData[230 + n * 43];
                selectedItems[2] = saveData[231 + n * 43];
                musicOn = (saveData[232 + n * 43] == 1);
                soundOn = (saveData[233 + n * 43] == 1);
                for (int i = 0; i < GameEngine.cells.length; ++i) {
                    GameEngine.cells[i][0] = (saveData[234 + i + n * 43] >> 4 & 0xF);
                    GameEngine.cells[i][1] = (saveData[234 + i + n * 43] & 0xF);
                }
                break;
            }
            // Campaign slots hold no board. They restore the items, the story chapter and the
            // music and sound flags only.
            case 2: {
                selectedItems[0] = saveData[1 + n * 12];
                selectedItems[1] = saveData[2 + n * 12];
                selectedItems[2] = saveData[3 + n * 12];
                chapter = saveData[4 + n * 12];
                musicOn = (saveData[5 + n * 12] == 1);
                soundOn = (saveData[6 + n * 12] == 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles key-up. Every release first clears the pressed frames. Most menus then commit their
     * highlighted entry here, so a screen opened by a press does not receive that same key's
     * release as a new command.
     */
    public void keyReleased(final int n) {
        if (paused) return;
        // Resetting before the state switch means the pressed look disappears on any release,
        // whatever the state.
        pressFrame = 0;
        handled = 0;
        switch (ChessCanvas.currentState) {
            // The opening animation can be skipped to the main menu only after frame 57. Earlier
            // releases are ignored.
            case STATE_OPENING: {
                if (animFrame > 57) {
                    ChessCanvas.animFrame = 0;
                    selectedIndex = 0;
                    changeState(STATE_MAIN_MENU);
                }
                break;                   
            }
            case STATE_MAIN_MENU: {
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        // Main menu entries in order: new game, help, about, settings, exit.
                        switch (ChessCanvas.selectedIndex) {
                            case 0: {
                                changeState(STATE_NEW_GAME);
                                break;
                            }
                            case 1: {
                                changeState(STATE_HELP);
                                break;
                            }
                            case 2: {
                                changeState(STATE_ABOUT);
                                break;
                            }
                            case 3: {
                                changeState(STATE_SETTINGS);
                                break;
                            }
                            case 4: {
                                // Exits through the MIDlet.
                                GameMIDlet.exitGame();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // In-game menu entries in order: resume, help, save, settings, and return to the main
            // menu.
            case STATE_SUB_MENU: {
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: 
                    case KEY_NUM5: {
                        switch (ChessCanvas.selectedIndex) {
                            case 0: {
                                changeState(STATE_GAME);
                                break;
                            }
                            case 1: {
                                changeState(STATE_HELP);
                                break;
                            }
                            case 2: {
                                // save into the last used slot
                                switch (gameType) {
                                    case 0: {
                                        // Saving writes into lastSlot with the save method
                                        // matching the current gameType layout, then pushes a
                                        // SpriteManager entry.
                                        saveGameSlot(lastSlot);
                                        break;
                                    }
                                    case 1: {
                                        saveSlotB(lastSlot);
                                        break;
                                    }
                                    case 2: {
                                        saveSlotA(lastSlot);
                                        break;
                                    }                                                
                                    default:
                                        break;
                                }
                                SpriteManager.pushEntry(94, 147, 17, -1, 5, 0, 0, 100);
                                break;
                            }
                            case 3: {
                                changeState(STATE_SETTINGS);
                                break;
                            }
                            case 4: {
                                changeState(STATE_MAIN_MENU);
                                // Leaving the game also drops every queued SpriteManager entry,
                                // not only the images that changeState unloads.
                                SpriteManager.clearAll();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // The left soft key opens the in-game menu on release. The engine has already seen the
            // press in keyPressed.
            case STATE_GAME: {
                switch (n) {
                    case KEY_SOFT_LEFT: {
                        changeState(STATE_SUB_MENU);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Any release here exits the game.
            case STATE_SAVE_PICK: {
                GameMIDlet.exitGame();
                break;
            }
            // Re-reads gameType from the highlight and opens the slot screens, starting on the
            // first entry.
            case STATE_MODE_MENU: {
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        gameType = (byte) ChessCanvas.selectedIndex;
                        changeState(STATE_SLOT_MENU );
                        selectedIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }case STATE_LEVEL_MENU: {
                break;
            }                                                                                                                
            // Slot actions in order: load, copy, delete. saveData is refreshed from the store
            // first, so the slot screens show what is saved and not a stale buffer.
            case STATE_SLOT_MENU: {
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        // If the read fails partway, saveData keeps whatever bytes were read
                        // before the failure.
                        readStore();
                        switch (selectedIndex) {
                            case 0: {
                                changeState(STATE_SLOT_LOAD);
                                break;
                            }
                            case 1: {
                                changeState(STATE_SLOT_COPY );
                                break;
                            }
                            case 2: {
                                changeState(STATE_SLOT_DELETE );
                                break;
                            }                                
                            default:
                                break;
                        }
                        selectedIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Copy runs in three releases. The first sets the source and moves the highlight back
            // to 0. The second sets the destination. The third copies the whole slot only if
            // answer 0 is highlighted. Any third release then resets both picks, so cancelling
            // also starts over.
            case STATE_SLOT_COPY: { // copy
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        if (sourceSlot == 4) {
                            sourceSlot = (byte) selectedIndex;
                            selectedIndex = 0;
                            break;
                        }
                        if (targetSlot == 4) {
                            targetSlot = (byte) selectedIndex;
                            break;
                        }
                        // The copy covers the full slot length for the mode (45, 43 or 12 bytes),
                        // including items, flags, cells and timestamp, and is written to the store
                        // at once.
                        if (copyMode == 0) {
                            switch (gameType) {
                                case 0: {
                                    for (int i = 0; i < 45; i++) {
                                        saveData[49 + targetSlot * 45 + i] = saveData[49 + sourceSlot * 45 + i];
                                    }
                                    break;
                                }
                                case 1: {
                                    for (int i = 0; i < 43; i++) {
                                        saveData[229 + targetSlot * 43 + i] = saveData[229 + sourceSlot * 43 + i];
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int i = 0; i < 12; i++) {
                                        saveData[1 + targetSlot * 12 + i] = saveData[1 + sourceSlot * 12 + i];
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            writeStore();
                            copyMode = 1;
                        }
                        // Reached for both confirm and cancel on the third release.
                        targetSlot = 4;
                        sourceSlot = 4;
                        selectedIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Delete picks a slot on the first release and clears it on the second, if answer 0 is
            // highlighted. Only the first item byte is zeroed, which is the byte used to test
            // occupancy. The other bytes stay in saveData and in the store.
            case STATE_SLOT_DELETE: { // delete 
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        if (targetSlot == 4) {
                            targetSlot = (byte) selectedIndex;
                            break;
                        }
                        if (copyMode == 0) {
                            switch (gameType) {
                                case 0: {
                                    saveData[49 + targetSlot * 45] = 0;
                                    break;
                                }
                                case 1: {
                                    saveData[229 + targetSlot * 43] = 0;
                                    break;
                                }
                                case 2: {
                                    saveData[1 + targetSlot * 12] = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            writeStore();
                            copyMode = 1;
                            targetSlot = 4;
                        }
                        targetSlot = 4;
                        selectedIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Load picks a slot on the first release. The second release with answer 0 highlighted
            // makes it lastSlot and restores unlockedLevel from byte 0. An occupied slot is then
            // loaded and play starts via the loading screen, and an empty slot goes to the item
            // grid to begin a new game. With answer 1 the pick is simply dropped.
            case STATE_SLOT_LOAD: { // load or start
                switch (n) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5: {
                        if (targetSlot == 4) {
                            targetSlot = (byte) selectedIndex;
                            break;
                        }
                        if (copyMode == 0) {
                            lastSlot = targetSlot;
                            // The unlocked level is kept in the shared byte 0, not per slot, so
                            // every slot sees the same progress.
                            unlockedLevel = saveData[0];
                            // an occupied slot is loaded, an empty one starts item selection
                            switch (gameType) {
                                case 0: {
                                    // GameEngine.loadRequested is set before loading starts.
                                    if (saveData[49 + targetSlot * 45] > 0) {
                                        GameEngine.loadRequested = true;
                                        loadSlot(targetSlot);
                                        changeState(STATE_LOADING);
                                        break;
                                    }
                                    changeState(STATE_ITEM_GRID);
                                    break;
                                }
                                case 1: {
                                    if (saveData[229 + targetSlot * 43] > 0) {
                                        GameEngine.loadRequested = true;
                                        loadSlot(targetSlot);
                                        changeState(STATE_LOADING);
                                        break;
                                    }
                                    changeState(STATE_ITEM_GRID);
                                    break;
                                }
                                case 2: {
                                    if (saveData[1 + targetSlot * 12] > 0) {
                                        GameEngine.loadRequested = true;
                                        loadSlot(targetSlot);
                                        changeState(STATE_LOADING);
                                        break;
                                    }
                                    changeState(STATE_ITEM_GRID);
                                    break;
                                }                                    
                                default:
                                    break;
                            }
                            // Reset after the state change. changeState does not touch these
                            // fields, so the next visit to the slot screens starts clean.
                            copyMode = 1;
                            targetSlot = 4;
                        }else{
                            targetSlot = 4;
                        }
                        selectedIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        
    }
        
    /**
     * Splash screens. selectedIndex is incremented as a frame counter, each screen draws on a
     * white fill for a fixed number of frames, and then calls keyPressed(KEY_NUM0) to advance.
     * LOGO_1 lasts 4 frames, LOGO_2 7, LOGO_3 and LOGO_4 14 each.
     */
    private void drawLogo(final Graphics graphics, final int i) {
switch (i)
{
    case STATE_LOGO_4:
    {
        // Pre-increment: values 1 to 14 draw. On the fifteenth paint the screen advances without
        // drawing.
        if (++selectedIndex < 15){
        fillScreen(graphics, 0xFFFFFF);
        SpriteManager.addSprite(SpriteManager.IMG_SP, 120, 160, 33, (byte) 0, 20);
    }else{
        // Advancing goes through keyPressed, so automatic and user-triggered transitions share one
        // path. The counter is zeroed again here because keyPressed has already done so before
        // this returns.
        keyPressed(KEY_NUM0);
        selectedIndex = 0;
    }
        break;
    }
    case STATE_LOGO_1:
    {
        if (++selectedIndex < 5){
        fillScreen(graphics, 0xFFFFFF);
        SpriteManager.addSprite(SpriteManager.IMG_NAME, 55, 70,  20, (byte) 0,  20);
    }else{
        keyPressed(KEY_NUM0);
        selectedIndex = 0;
    }
        break;
    }
    case STATE_LOGO_3:
    {
        if (++selectedIndex < 15){
        fillScreen(graphics, 0xFFFFFF);
        SpriteManager.addSprite(SpriteManager.IMG_NAME, 55, 70,  20, (byte) 0,  20);
        SpriteManager.addSprite(SpriteManager.IMG_START1, 40, 154,  20, (byte) 0,  20);
        // Slides IMG_CP in from the right by 15 pixels per frame until frame 6, then holds at x
        // 123. Example: frame 1 puts it at 123 + 5 * 15 = 198, and frame 5 at 138.
        SpriteManager.addSprite(SpriteManager.IMG_CP, selectedIndex >= 6 ? 123 : 123 + (6 - selectedIndex) * 15, 155, 20, (byte) 0, 20);
    }else{
        keyPressed(KEY_NUM0);
        selectedIndex = 0;
    }
        break;
    }
    case STATE_LOGO_2:
    {
        if (++selectedIndex < 8){
        fillScreen(graphics, 0xFFFFFF);
        SpriteManager.addSprite(SpriteManager.IMG_NAME, 55, 70,  20, (byte) 0,  20);
        SpriteManager.addSprite(SpriteManager.IMG_START1, 40, 154,  20, (byte) 0,  20);
    }else{
        keyPressed(KEY_NUM0);
        selectedIndex = 0;
    }
        break;
    }
    default:
        break;
}
    }
    
    /**
     * Fills the full 240x320 area in one colour. drawLogo uses it with white.
     */
    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Opening animation stepped by animFrame, which this method increments every frame. Frames 11
     * to 27 switch between logo images, frames 28 to 37 retract black bars, frames 38 to 57 slide
     * the menu background, the following frames step through full-screen images, and from frame 70
     * the title and a blinking prompt are shown until keyReleased leaves for the main menu.
     */
    private void drawOpening()
    {
        // On the first frame after changeState the counter jumps to 11 and track 4 starts. Because
        // the counter is at least 12 afterwards, the track is not restarted on later frames.
        if (animFrame < 12)
        {
            animFrame = 11;
            GameEngine.playTrack(4);
        }
        
        // Each logo image in this chain is held for two frames, except the middle one, which is
        // held for six (frames 16 to 21).
        if (animFrame < 12){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO2, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 14){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO14, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 16){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO13, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 18){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO12, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 22){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO12, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 24){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO13, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 26){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO14, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 28){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO2, 49, 90, 20, (byte) 0, 2 );
        }else if (animFrame < 64){
            // This branch covers frames 28 to 63.
            if (animFrame < 38) {
                // Bars (38 - animFrame) * 11 pixels tall from the top and bottom edges: 110 each
                // at frame 28, 0 at frame 38.
                SpriteManager.addRect((byte  )1, 0, 0, 240, (38 - animFrame) * 11, true, 20, 0, 200);
                SpriteManager.addRect((byte  )1, 0, 320 - (38 - animFrame) * 11, 240, (38 - animFrame) * 11, true, 20, 0, 200);
            }

            // From frame 61 the two halves of IMG_LOGO3 slide toward each other. The top half
            // starts at y -106 and reaches 0 at frame 63. The bottom half starts at 266 and
            // reaches 160.
            if (animFrame > 60) {
                SpriteManager.addSpriteClipped(SpriteManager.IMG_LOGO3, 0, (animFrame - 63) * 320 / 6, 0, 0, 120, 160, 20, (byte) 0, 3);
                SpriteManager.addSpriteClipped(SpriteManager.IMG_LOGO3, 120, (animFrame - 63) * 320 / 6, 0, 0, 120, 160, 20, (byte) 1, 3);
                SpriteManager.addSpriteClipped(SpriteManager.IMG_LOGO3, 0, (66 - animFrame) * 320 / 6, 0, 160, 120, 160, 20, (byte) 0, 3);
                SpriteManager.addSpriteClipped(SpriteManager.IMG_LOGO3, 120, (66 - animFrame) * 320 / 6, 0, 160, 120, 160, 20, (byte) 1, 3);
            }
            // The background's x goes from 0 to -416 as the frame advances from 38 to 57, then
            // holds. Example: frame 47 gives -416 * 9 / 19 = -197.
            SpriteManager.addSprite(SpriteManager.IMG_MENUBG,-416 * Math.min(19, Math.max(0, animFrame - 38)) / 19,
                                        80,
                                        20, (byte) 0, 1);

            final byte[][] array = {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}};
            // During frames 39 to 56, four 8x8 pieces at x 0, 80, 160 and 240 are drawn. Their y
            // is recomputed from frameCount each paint and wrapped with % 320 for the first three
            // and % 350 for the last.
            if (animFrame > 38 && animFrame < 57) {
                for (int i = 0; i < array.length; i++) {
                    SpriteManager.addSpriteFromBytes(SpriteManager.IMG_LOGO11, (i % 4) * 80, 
                          (i < 3
                                ? ((frameCount + (i * 50)) * 320) / (frameCount % 2 + 3) % 320 
                                : ((i * 10 - frameCount) * 320) / (frameCount % 2 + 20) % 350),
                                array[i],
                                36, (byte) 0, 2);
                }
            }
        }else if (animFrame < 62){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO4,  0, 0, 20, (byte) 0, 3 );
            SpriteManager.addSprite(SpriteManager.IMG_LOGO4,  120, 0, 20, (byte) 1, 3 );
        }else if (animFrame < 64){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO5,  0, 0, 20, (byte) 0, 3 );
            SpriteManager.addSprite(SpriteManager.IMG_LOGO5,  120, 0, 20, (byte) 1, 3 );
        }else if (animFrame < 66){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO6,  0, 0, 20, (byte) 0, 3 );
            SpriteManager.addSprite(SpriteManager.IMG_LOGO6,  120, 0, 20, (byte) 1, 3 );
        }else if (animFrame < 68){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO7,  0, 0, 20, (byte) 0, 3 );
        }else if (animFrame < 70){
            SpriteManager.addSprite(SpriteManager.IMG_LOGO9,  0, 0, 20, (byte) 0, 3 );
        }else{
             // The final title frame stays as long as the state lasts. The prompt is visible on
             // two of every four frames (frameCount % 4 of 2 or 3).
             SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 0, 0, 20, (byte) 0, 3);
            SpriteManager.addSprite(SpriteManager.IMG_LOGO3, 120, 0, 20, (byte) 1, 3);
            
SpriteManager.addSprite(SpriteManager.IMG_LOGOBG, 46, 81, 20, (byte) 0, 3);
            if (frameCount % 4 > 1) {
                // blinking "press any key" prompt
                SpriteManager.addOutlinedText((byte) 4, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 290, 17, textColors[6], textColors[5], 4);
            }
        }
        
        animFrame++;
    }
   
    private void drawStatus(Graphics d)
    {
    
    }
    
    /**
     * Sorts the queue by each entry's duration value, draws each entry in that order, then empties
     * the queue. Higher values are drawn later and so appear on top.
     */
    private void flushSprites(Graphics g)
    {
        int i, id;
        // Only the index array is reordered. The queued entries stay where they are.
        sortSprites();
        for (i = 0; i < SpriteManager.queueTail; i++)
        {
            id = SpriteManager.queueIndices[i];
            SpriteManager.drawEntry(g, id);
         }

        // Reset after drawing, so each paint queues a fresh list.
        SpriteManager.queueTail = 0;
    }
    
    // insertion sort of the queued sprites by depth
    private void sortSprites()
    {
        int i;
        int j;
        int known;
       
        // Ascending insertion sort. An entry moves left only past strictly greater values, so
        // entries with equal values keep their queued order.
        for (i = 1; i < SpriteManager.queueTail; i++)
        {
            // Already-ordered entries are skipped without any shifting.
            if (SpriteManager.duration[SpriteManager.queueIndices[i]] < SpriteManager.duration[SpriteManager.queueIndices[i - 1]])
            {
                known = SpriteManager.queueIndices[i];
                j = (i - 1);

                // Shifts larger entries one place right until a value not greater than the held
                // entry is found, or the start of the array is passed.
                do
                {
                    SpriteManager.queueIndices[j + 1] = SpriteManager.queueIndices[j];
                } while ((--j >= 0) && (SpriteManager.duration[known] < SpriteManager.duration[SpriteManager.queueIndices[j]]));

                // j stops one before the insertion point, which can be -1 when the held entry is
                // the smallest so far.
                SpriteManager.queueIndices[j + 1] = known;
            }
        }
    }
    
    /**
     * Deletes the whole "save" store. Exceptions are printed and otherwise ignored.
     */
    private void deleteSave() {   try   { RecordStore.deleteRecordStore("save"); }
        catch(Exception e) { e.printStackTrace();  }   }
    //Open the record store, creating it if needed
    private static void openStore()
    {
        try
        {
            // The true argument creates the store if it does not exist. A failure is swallowed,
            // and recordStore keeps its previous value.
            recordStore = RecordStore.openRecordStore("save", true);
        }
        catch(Exception e) {}
    }

    /**
     * Stores q in byte 0, the unlocked level shared by all slots.
     */
    public void saveSetting(int q) {
       // Reading first refreshes the rest of the buffer from the store, so rewriting the whole
       // record does not replace the other bytes with stale in-memory values.
       readStore();
       saveData[0] = (byte)q;
       writeStore();
    }

    /**
     * Writes campaign slot q at 1 + q * 12: three items, chapter, music and sound flags, then the
     * six timestamp bytes. The buffer is reloaded first and the whole record rewritten afterwards.
     */
    public void saveSlotA(int q){    
        readStore();
        clock = Calendar.getInstance();
        saveData[1+q*12] = selectedItems[0];
        saveData[2+q*12] = selectedItems[1];
        saveData[3+q*12] = selectedItems[2];
        saveData[4+q*12] = chapter;
        saveData[5+q*12] = (byte)(musicOn ? 1 : 0);
        saveData[6+q*12] = (byte)(soundOn ? 1 : 0);
        
        // The year is reduced modulo 100 so it fits in one byte.
        saveData[7+q*12] = (byte)(clock.get(Calendar.YEAR) % 100);
        // Stored zero-based as Calendar returns it. drawSlotInfo adds 1 when displaying.
        saveData[8+q*12] = (byte)(clock.get(Calendar.MONTH));
        saveData[9+q*12] = (byte)(clock.get(Calendar.DAY_OF_MONTH));
        saveData[10+q*12] = (byte)(clock.get(Calendar.HOUR_OF_DAY));
        saveData[11+q*12] = (byte)(clock.get(Calendar.MINUTE));
        saveData[12+q*12] = (byte)(clock.get(Calendar.SECOND));

        writeStore();
    }  
    
    /**
     * Writes mode-0 slot q at 49 + q * 45: items, four option flags, one packed byte per engine
     * cell from offset 56, then the timestamp at offsets 88 to 93 of the buffer.
     */
    public void saveGameSlot(int q){
        readStore();
        clock = Calendar.getInstance();
        // A nonzero first item is what marks the slot occupied, so a slot saved with no items is
        // shown as empty.
        saveData[49+q*45] = selectedItems[0];
        saveData[50+q*45] = selectedItems[1];
        saveData[51+q*45] = selectedItems[2];
        saveData[52+q*45] =  (byte)(hintsOn ? 1 : 0);
        saveData[53+q*45] =  (byte)(musicOn ? 1 : 0);
        saveData[54+q*45] =  (byte)(soundOn ? 1 : 0);
        saveData[55+q*45] =  (byte)(extraOption ? 1 : 0);
        
        // Packs each cell as first coordinate * 16 plus second. The cells must fit between offsets
        // 56 and 87 so they do not reach the timestamp at 88.
        for (int i = 0; i < GameEngine.cells.length; i++) {
            saveData[56+i+q*45] = (byte)((GameEngine.cells[i][0] << 4) + GameEngine.cells[i][1]);
        }       

        // The timestamp fields are read from the Calendar taken at the start of this save.
        saveData[88+q*45] = (byte)(clock.get(Calendar.YEAR) % 100);
        saveData[89+q*45] = (byte)(clock.get(Calendar.MONTH));
        saveData[90+q*45] = (byte)(clock.get(Calendar.DAY_OF_MONTH));
        saveData[91+q*45] = (byte)(clock.get(Calendar.HOUR_OF_DAY));
        saveData[92+q*45] = (byte)(clock.get(Calendar.MINUTE));
        saveData[93+q*45] = (byte)(clock.get(Calendar.SECOND));

        writeStore();
    }
    
    /**
     * Writes mode-1 slot q at 229 + q * 43, and also stores unlockedLevel into byte 0, so saving
     * in this mode records level progress.
     */
    public void saveSlotB(int q){
        readStore();
        clock = Calendar.getInstance();
        saveData[0] = (byte)unlockedLevel;
        saveData[229+q*43] = selectedItems[0];
        saveData[230+q*43] = selectedItems[1];
        saveData[231+q*43] = selectedItems[2];
        saveData[232+q*43] =  (byte)(musicOn ? 1 : 0);
        saveData[233+q*43] =  (byte)(soundOn ? 1 : 0);
        
        for (int i = 0; i < GameEngine.cells.length; i++) {
            // Packed cells occupy offsets 234 onward and must end before the timestamp at 266.
            saveData[234+i+q*43] = (byte)((GameEngine.cells[i][0] << 4) + GameEngine.cells[i][1]);
        }       

        saveData[266+q*43] = (byte)(clock.get(Calendar.YEAR) % 100);
        saveData[267+q*43] = (byte)(clock.get(Calendar.MONTH));
        saveData[268+q*43] = (byte)(clock.get(Calendar.DAY_OF_MONTH));
        saveData[269+q*43] = (byte)(clock.get(Calendar.HOUR_OF_DAY));
        saveData[270+q*43] = (byte)(clock.get(Calendar.MINUTE));
        saveData[271+q*43] = (byte)(clock.get(Calendar.SECOND));
        
        writeStore();
    }

     /**
      * Copies the entire saveData buffer into record 1 and closes the store. On any failure it
      * only tries to close the store, so the record may be left unchanged.
      */
     public void writeStore()
    {
        openStore();
        try {
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos);
            
             // writeByte emits each byte unchanged, so the record is byte-for-byte the buffer.
             for(int i=0;i<saveData.length;i++) dos.writeByte(saveData[i]);
             byte[] data_to_store = baos.toByteArray();
             baos.close();
             dos.close();
             
            // setRecord replaces the existing record 1, which the constructor makes sure exists.
            recordStore.setRecord(1, data_to_store, 0, data_to_store.length);
           
         recordStore.closeRecordStore();
        } catch (Exception e){
            // Closing after a failure leaves the store closed for the next openStore.
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e2) {}
         }
    }

    /**
     * Fills saveData from record 1, one byte per index. If the record is shorter than the buffer,
     * readByte throws, the earlier bytes stay updated, and the error is printed.
     */
    public void readStore()
    {
         openStore();
        try{
             // getRecord returns the stored bytes of record 1, which writeStore always writes at
             // the full buffer length.
             ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
             DataInputStream dis = new DataInputStream(bais);

             // Overwrites every byte of the buffer in place, including byte 0 and the slots of the
             // other modes.
             for(int i=0;i<saveData.length;i++) saveData[i] = dis.readByte();
             bais.close();
             dis.close();
            recordStore.closeRecordStore();
         } catch (Exception e){
            // The store is closed here too, so every call leaves it closed.
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e2) {}
             e.printStackTrace();
             System.out.println("READ ERROR!");
         }
    }
    
    /**
     * On return to the foreground, track 4 is restarted if music is on, except during play.
     */
    public void showNotify() {
        if( musicOn && currentState!=STATE_GAME) GameEngine.playTrack(4);
    }

    
    /**
     * When the canvas is hidden, track 6 is played, the same track changeState starts on entering
     * the game.
     */
    public void hideNotify() {
        GameEngine.playTrack(6);
    }
}
