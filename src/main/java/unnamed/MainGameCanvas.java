/*
 * Runs the whole game on a fixed 176×208 canvas. A background thread calls updateInput, then
 * updateLogic, then a synchronous repaint, about every 30 ms, and renderFrame draws whatever the
 * integer state selects. Screens change through setState, which records flags and starts a loading
 * phase; updateLoading later leaves the old state, enters the new one and swaps state once the
 * progress counter reaches loadTotal. Nearly all data is static and shared: the actor pool and
 * draw list, tile layers and the wrapping map buffer, camera, dialog, fade, credits, music players
 * and lazy image caches filled from resource packs through openPack. saveGame and loadGame keep
 * slot progress and hero values in a record store.
 */
package unnamed;

import j2me.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also acts as the PlayerListener of every music player made in loadPlayer, so any player event
 * can start the next track waiting in musicQueue.
 */
public final class MainGameCanvas extends GameCanvas implements Runnable, PlayerListener
{
	/**
	 * MIDlet that owns this canvas; openWebsite uses it for platformRequest, and the run loop
	 * calls its quit once the loop ends.
	 */
	public MainMidlet midlet;
	/**
	 * Set by hideNotify when the app is hidden during play (state 10) or the pause menu (20).
	 * While true, updateInput serves only updatePauseScreen, updateLogic does nothing and
	 * renderFrame draws only the pause screen.
	 */
	public boolean paused;
	/**
	 * Ends the run loop; the loop then stops and closes the current music player and calls
	 * midlet.quit.
	 */
	public boolean exitRequested;
	/**
	 * Set by the main menu before slot selection; initSlots then loads the saved record instead of
	 * resetting, and clears it, as does startNewGame.
	 */
	public boolean continueRequested;
	/**
	 * Set by the main menu entry that starts a new game; initSlots then resets all six slots and
	 * the event flags.
	 */
	public boolean newGameRequested;
	/**
	 * Read when credits end: if set, endCredits loads the main menu with a fade and clears it.
	 */
	public boolean pendingRestart;
	/**
	 * When set, the next updateGame call loads state 34 instead of running the frame, and clears
	 * it.
	 */
	public boolean showEnding;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont;
	/**
	 * Width of one wide glyph in textFont; it is the unit used to size the purchase, pause and
	 * dialog boxes.
	 */
	public static final int charWidth;
	public static final int lineHeight;
	/**
	 * Actor used only by state 102; once it is nulled, that state stops drawing anything but a
	 * black screen.
	 */
	public Actor startAnimation;
	/**
	 * State to return to when the exit confirmation (state 100) is declined; written by
	 * showExitConfirm.
	 */
	public int savedState;
	/**
	 * Screen code dispatched by updateInput, updateLogic and renderFrame: −111 delegates to
	 * stateController, 10 is play, 20 the pause menu, 21 slot selection, 22 the level reward, 100
	 * exit confirmation and 102 the startup animation, among others. updateLoading sets it at the
	 * end of a load; only showExitConfirm, showReturnPrompt and the exit screen set it directly.
	 */
	private int state;
	public int previousState;
	/**
	 * Target of the pending transition; setState writes it and updateLoading copies it into state
	 * when loading finishes.
	 */
	private int nextState;
	/**
	 * Optional payload of a transition; only updateReward reads it.
	 */
	private Object[] stateArgs;
	/**
	 * Per-state tick counter reset to 0 by every setState; state 102 and the reward screen use it
	 * as their own timers.
	 */
	public static int stateTimer;
	/**
	 * Bits given to setState: 0x1 shows the animated loading bar, 0x2 calls leaveState for the
	 * previous state, 0x4 calls enterState for the next and 0x8 stops the current music first. For
	 * example 15 does all four, while 7 does all but stop the music.
	 */
	public int stateFlags;
	/**
	 * False until updateLoading has run the leave and enter steps of the pending transition; the
	 * loader thread only speeds up or completes after it turns true.
	 */
	public boolean initDone;
	/**
	 * True from setState until updateLoading applies nextState; meanwhile input is ignored and
	 * logic only advances the load.
	 */
	public boolean loading;
	/**
	 * Copy of flag 0x1; decides whether a loader thread animates the bar or the load finishes on
	 * the next logic tick.
	 */
	public boolean asyncLoad;
	/**
	 * Progress toward loadTotal; drawLoading scales it to a 156-pixel bar, so 150 of 300 fills 78
	 * pixels.
	 */
	public int loadProgress = 0;
	/**
	 * Amount added per loader iteration; it starts at 1 and grows by one each iteration once
	 * initDone is set, so the bar speeds up after the real work is done.
	 */
	public int loadStep = 1;
	public static int loadTotal;
	public Actor loadingActor;
	/**
	 * UI image indexes preloaded on entering state 1 and released on leaving it; drawIntro shows
	 * them in this order.
	 */
	public static final int[] introImageIds;
	/**
	 * Ticks spent in state 1; ranges 0–29, 30–59 and 60 on pick the image, and above 90 the main
	 * menu is loaded.
	 */
	public int introCounter;
	public int menuIndex;
	/**
	 * Rectangle (x, y, width, height) blanked behind the label when the highlighted main menu
	 * entry is the sound toggle.
	 */
	public int soundBoxX = 45;
	public int soundBoxY = 140;
	public int soundBoxW = 90;
	public int soundBoxH = 40;
	/**
	 * Set by updateGame once every enemy has had hp of zero or less for 20 ticks.
	 */
	public static boolean battleOver;
	public static final String[] mainMenuItems;
	public static final int mainMenuCount;
	public static String[] helpTitles;
	public static String emptyText;
	public static String[] helpTexts;
	public static final int helpCount;
	/**
	 * Page of helpTexts shown; a byte that wraps between 0 and helpCount − 1.
	 */
	public byte helpIndex;
	/**
	 * Pixels the wrapped text is moved up; the scroll methods keep it between 0 and scrollTotal −
	 * scrollHeight.
	 */
	private int scrollOffset = 0;
	/**
	 * Lines from TextUtil.wrapText for the current about or help text; nulled when those screens
	 * are left.
	 */
	private String[] scrollLines;
	/**
	 * Content height, (line count + 1) × lineHeight, leaving one blank line after the last line.
	 */
	private int scrollTotal;
	private int scrollWidth;
	private int scrollHeight;
	private int scrollStep;
	private boolean scrollHideBar;
	private boolean scrollAuto;
	private int scrollColor;
	public int idleTimer = 0;
	/**
	 * Actors counted as enemies; allEnemiesDead and drawBossBar cast each element to Actor.
	 */
	public static ObjectList enemyList;
	/**
	 * Ticks since the battle-end condition first held; the first 20 of them each sleep 90 ms,
	 * slowing the game.
	 */
	public static int battleTick;
	/**
	 * Sprite id used in place of id 22 by loadAnimData; a new game sets it to 22 and saves store
	 * it.
	 */
	public static int currentStage;
	/**
	 * While true, each updateGame advances shakeIndex, so drawGame shifts the HUD alternately by
	 * the values in shakeOffsets.
	 */
	public boolean shaking;
	/**
	 * HUD offsets cycled by shakeIndex: translating by the negated value moves the HUD up 2 pixels
	 * at even indexes and down 2 at odd ones.
	 */
	public static final byte[] shakeOffsets;
	public int shakeIndex = 0;
	public static String[] purchaseItems;
	/**
	 * Highlighted row in the pause screen's purchase list, clamped to the list bounds.
	 */
	public int purchaseIndex;
	public static final int PURCHASE_BOX_W;
	public static final int PURCHASE_BOX_H;
	public static boolean skipIntro;
	public static boolean hasPendingSave;
	/**
	 * Per-slot data for six level slots: gems earned (0–5), stage id, unlocked flag and the name
	 * written when a level is completed.
	 */
	public static short[] slotGems;
	public static short[] slotStages;
	public static boolean[] slotUnlocked;
	public static final String[] slotNames;
	/**
	 * (x, y) pairs, one per slot, added to the base point (30, 44): two columns 60 pixels apart
	 * and three rows 40 apart. Slot 3 uses the pair (60, 40) and is drawn at (90, 84).
	 */
	public static final short[] LEVEL_SLOT_OFFSETS;
	public byte slotCursor;
	public static final int DIGIT_WIDTH;
	/**
	 * Points shown on the reward screen; starts at heroHp and counts down by 100 per tick.
	 */
	public int score;
	/**
	 * Credits overlay: lines are drawn from creditScrollY, which falls 2 pixels per tick until the
	 * text reaches its end position, after which creditPauseTimer holds the text still before
	 * endCredits.
	 */
	public static String[] creditLines;
	public static int creditHeight;
	public static int creditScrollY;
	/**
	 * One of the conditions for updateGame to run in state 10; endCredits sets it back to true.
	 */
	public static boolean inputReady;
	public static boolean creditsActive;
	public static int creditPauseTimer;
	/**
	 * When true, the credits are drawn over a black screen.
	 */
	public static boolean creditsBlack;
	public static Image creditsImage;
	/**
	 * One-line message box: messageNeedsAck makes it modal, messageTimed makes it close itself
	 * after 30 ticks, and messageX/messageY are fixed by showMessage.
	 */
	public String messageText;
	public boolean messageTimed;
	public boolean messageActive;
	public boolean messageNeedsAck;
	public int messageTimer;
	public int messageX;
	public int messageY;
	/**
	 * Entries of the pause menu; updatePauseMenuInput matches them by label, so the text decides
	 * the action.
	 */
	public static final String[] PAUSE_MENU_ITEMS;
	/**
	 * Entries of the shop list, drawn in place of the pause entries while inShopMenu is set.
	 */
	public static final String[] SHOP_ITEMS;
	public static final int PAUSE_MENU_OPTION_COUNT;
	public static final int PAUSE_BOX_W;
	public static final int PAUSE_BOX_H;
	public static final int PAUSE_BOX_X;
	public static final int PAUSE_BOX_Y;
	public static final int PAUSE_TEXT_X;
	public static final int PAUSE_TEXT_Y;
	public static final int PAUSE_LINE_HEIGHT;
	/**
	 * Cursor shared by the pause list and the shop list; set to 0 whenever the list changes.
	 */
	public static int menuCursor;
	public static boolean pauseMenuOpen;
	public static boolean inShopMenu;
	/**
	 * Game progress flags, 100 entries, all written by saveGame; initEventFlags sets entries 0 and
	 * 1 to 1 and clears the rest.
	 */
	public static short[] eventFlags;
	/**
	 * One MIDI player per entry of the music pack, created by loadPlayer and nulled when released
	 * by stopMusic.
	 */
	public static Player[] musicPlayers;
	public static boolean soundEnabled;
	/**
	 * Track and loop count of the last started track; used to resume the same music after loading,
	 * pausing and showNotify.
	 */
	public static int currentMusic;
	public static int currentMusicLoops;
	/**
	 * Time of the last player load or stop; playMusic sleeps 100 ms first if it starts a track
	 * within 100 ms of it.
	 */
	public static long lastMusicTime;
	/**
	 * Pending [track, loops] int pairs; playerUpdate starts the first one on the next player
	 * event.
	 */
	public static ObjectList musicQueue;
	public static String musicDataPath;
	public static String spriteDataPath;
	public static String scriptPath;
	public static String stageDataPath;
	public static String mapDataPath;
	/**
	 * Strings from the script resource; updateReward takes a slot name from it by index.
	 */
	public static String[] scriptLines;
	/**
	 * Raw bytes of the current stage's map pack entry; parseMapHeader and parsePatrols read it in
	 * sequence.
	 */
	public static byte[] mapData;
	public static int mapCount;
	public static byte[] mapTypes;
	public static int actorCount;
	public static int itemCount;
	public static short[] itemIds;
	public static int[] actorHp;
	/**
	 * Start of each actor record in mapData; actorHp holds each record's 32-bit hp field and
	 * actorParams four 16-bit values per actor.
	 */
	public static int[] actorOffsets;
	public static short[] actorParams;
	public static int patrolCount;
	public static short[] patrolX;
	public static short[] patrolLengths;
	public static short[][] patrolPoints;
	public static byte[][][] patrolPaths;
	/**
	 * Read position after the actor records, where parsePatrols begins.
	 */
	public static int mapDataPos;
	public static int auxValue;
	public static int auxCount;
	/**
	 * When non-null, the camera follows this actor instead of heroActor.
	 */
	public static Actor focusActor;
	public static boolean focusLocked;
	public static boolean introShown;
	public static boolean paintReady;
	/**
	 * Sprite sheet images indexed like spriteImageNames; filled on demand by loadSpriteImages and
	 * cleared per sprite by releaseSpriteImages.
	 */
	public static Image[] imageCache;
	/**
	 * Parsed animation definitions indexed by sprite id; the arrays are sized from the first short
	 * of the sprite pack.
	 */
	public static AnimationData[] spriteDefs;
	public static int spriteCount;
	public static int[] spriteHeaders;
	/**
	 * Fixed pool of actorCapacity actors. Slots 0 to actorTotal − 1 are live, starting with the
	 * actorCount placed by the map; spawned actors are taken from the top down (freeActorIndex)
	 * and moved into the live range by updateGame.
	 */
	public static Actor[] actors;
	/**
	 * Live actors eligible for drawing; the first drawCount entries are sorted by depth each
	 * frame.
	 */
	public static Actor[] drawList;
	public static int drawCount;
	public static int actorTotal;
	public static int actorCapacity;
	public static int freeActorIndex;
	/**
	 * Actors spawned since the last updateGame, still waiting to be swapped into the live range.
	 */
	public static int pendingSpawns;
	/**
	 * Dialog box state: text wrapped to screen width is shown two lines per page, and
	 * dialogLineIndex is the page number.
	 */
	public static boolean dialogVisible;
	public static String dialogSpeaker;
	public static String[] dialogLines;
	public static int dialogLineIndex;
	public static int dialogLineCount;
	/**
	 * False while a dialog is in progress; updateGame in state 10 only runs when it is true.
	 */
	public static boolean dialogDone;
	public static final int dialogBoxH;
	public static final int dialogBoxW;
	public static final int dialogTextH;
	public static final int dialogBoxY;
	/**
	 * Portrait drawn at the top left along with a name box; when null only the text box is drawn.
	 */
	public static Image dialogPortrait;
	/**
	 * Fade overlay: fadeLevel runs from 0 to 10, odd fadeMode values count up and even ones down,
	 * and fadeMode −1 disables drawing.
	 */
	public static boolean fading;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeLevel;
	/**
	 * Camera over the map in pixels, 176×208 with its anchor at the screen centre, bounded to the
	 * map by initCamera or setCameraBounds.
	 */
	public static PositionAnimator camera;
	public static Actor heroActor;
	/**
	 * Result of the last camera.step() call.
	 */
	public static boolean cameraSettled;
	public static short stageId;
	public static short saveSlot;
	/**
	 * Hero values read from the save by loadGame; −1 in x, y and level marks a fresh game.
	 */
	public static int heroX;
	public static int heroY;
	public static int heroLevel;
	public static int heroHp;
	public static int heroEnergy;
	public static int heroMaxHp;
	public static int heroMaxEnergy;
	/**
	 * Tile size as shift counts for pixel/tile conversion: 4 means 16 pixels; isometric maps use 3
	 * vertically, giving 8-pixel rows.
	 */
	public static int tileShiftX;
	public static int tileShiftY;
	/**
	 * When true, the map goes through a wrapping off-screen buffer and only newly exposed tiles
	 * are redrawn; otherwise every visible tile is drawn each frame.
	 */
	public static boolean useBuffer;
	/**
	 * Tile cells as [layer][row][col]; in layers 0 and 1 the low 12 bits hold tile index + 1 (0 is
	 * empty) and the top 4 bits a transform.
	 */
	public static short[][][] tileLayers;
	public static Image[] tileImages;
	/**
	 * Tiles per row in each tileset image, used to turn a tile index into a source rectangle.
	 */
	public static byte[] tilesetColumns;
	/**
	 * Makes drawMap redraw the whole visible range into the buffer; set after a stage is built or
	 * the hero is replaced.
	 */
	public static boolean mapDirty;
	/**
	 * True when the last layer's flag byte is 1; switches row height and the depth sort to the
	 * isometric rules.
	 */
	public static boolean isoMap;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileBlockW;
	public static byte[] tileBlockH;
	public static byte[] layerFlags;
	/**
	 * Off-screen image one tile larger than the screen each way, addressed modulo its size so
	 * scrolling reuses it.
	 */
	public static Image mapBuffer;
	public static Graphics mapBufferGraphics;
	public static SpriteDrawer mapBufferRenderer;
	public static int bufferW;
	public static int bufferH;
	public static int mapRows;
	public static int mapCols;
	public static int tileW;
	public static int tileH;
	public static int mapPixelW;
	public static int mapPixelH;
	public static int bufferRowCount;
	public static int bufferColCount;
	/**
	 * Inclusive tile range currently held in mapBuffer; drawMap compares the visible range with it
	 * to find new columns and rows.
	 */
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;
	/**
	 * Size of layer 2, used by tileIndexAt, isoCellIndex and cellCoordKey.
	 */
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2TileW;
	public static int layer2TileH;
	public static int layer2Size;
	public static String[] spriteImageNames;
	public static String[] tilesetPaths;
	public static short[][] stageTilesets;
	public static String[] uiImageNames;
	public static Image[] uiImages;
	public static long lastFrameTime;
	/**
	 * Index of the most recently opened pack: six bytes per entry, a 4-byte end offset then a
	 * 2-byte link. getPackSize reads it, so it must follow the matching openPack.
	 */
	public static byte[] packIndex;
	public static int packCount;
	/**
	 * Built from a byte array and appended to the name of the record store opened at start-up.
	 */
	public static final String saveSuffix;
	/**
	 * Written to a new store as its first record; replaced by record 1 when the store already has
	 * records.
	 */
	public static byte[] saveData;
	/**
	 * Handles state −111; its onEnter, handleInput, update and render stand in for this class's
	 * per-state cases.
	 */
	public GameScreen stateController;
	/**
	 * Purchase helper queried by the shop list through isThresholdReached and select.
	 */
	public SmsPurchase billing;

	/**
	 * Runs once at class load, so every layout constant below is derived from the small system
	 * font of the device.
	 */
	static
	{
		Font.getDefaultFont();
		textFont = MainGameCanvas.defaultFont;
		charWidth = MainGameCanvas.textFont.charWidth('\u4e2d');
		// A square glyph gets two pixels of leading: width and height 12 give a line height of 14,
		// while a 12-wide, 15-high font gives 15.
		lineHeight = ((MainGameCanvas.charWidth == MainGameCanvas.textFont.getHeight()) ? (MainGameCanvas.charWidth + 2) : MainGameCanvas.textFont.getHeight());
		// The loading bar runs from 0 to this value.
		loadTotal = 300;
		introImageIds = new int[] { 8, 10, 4 };
		mainMenuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
		mainMenuCount = MainGameCanvas.mainMenuItems.length;
		MainGameCanvas.helpTitles = new String[] { "<\u6e38\u620f\u7b80\u4ecb>", "<\u64cd\u4f5c\u8bf4\u660e>" };
		MainGameCanvas.emptyText = "";
		MainGameCanvas.helpTexts = new String[] { "^\u4e5d\u5dde\u4e71\u4e16\u60ca\u5929\u5de8\u53d8\uff0c\u66fe\u7ecf\u7684\u4e24\u5927\u5bb6\u65cf\u8bf8\u845b\u5bb6\u4e0e\u53f8\u9a6c\u5bb6\u56e0\u6218\u4e71\u800c\u8870\u843d\u3002\u8bf8\u845b\u5bb6\u7684\u540e\u4eba\u201c\u8bf8\u845b\u98ce\u201d\u4e0e\u53f8\u9a6c\u5bb6\u7684\u540e\u4eba\u201c\u53f8\u9a6c\u4e91\u201d\u5171\u540c\u62dc\u5728\u4e86\u6b66\u672f\u5927\u5bb6\u201c\u5929\u4e0b\u201d\u7684\u95e8\u4e0b\u3002\u7ecf\u5386\u4e86\u957f\u671f\u6218\u4e71\uff0c\u767e\u59d3\u9971\u53d7\u6218\u4e89\u4e4b\u82e6\uff0c\u800c\u8bf8\u845b\u98ce\u4e0e\u53f8\u9a6c\u4e91\u4e5f\u5728\u6218\u4e71\u4e2d\u6210\u957f\u4e86\u8d77\u6765\u3002\u6218\u4e71\u7ed3\u675f\u540e\uff0c\u4e24\u4eba\u7684\u5e08\u7236\u201c\u5929\u4e0b\u201d\u884c\u8e2a\u4e0d\u660e\uff0c\u4e3b\u89d2\u8bf8\u845b\u98ce\u4e0e\u5e08\u5f1f\u53f8\u9a6c\u4e91\u4e3a\u4e86\u5bfb\u627e\u5e08\u7236\u5b9a\u5c45\u5728\u4e86\u6e05\u6e90\u6751\u3002\u5c31\u5728\u5e08\u7236\u5931\u8e2a\u4e4b\u540e\uff0c\u6c5f\u6e56\u4e0a\u7a81\u7136\u51fa\u73b0\u4e86\u4e00\u4e2a\u53eb\u201c\u51a5\u201d\u7684\u7ec4\u7ec7\uff0c\u5230\u5904\u70e7\u6740\u63a0\u593a\uff0c\u4e3a\u7978\u4eba\u95f4\u3002\u968f\u540e\uff0c\u56e0\u4e3a\u527f\u706d\u9752\u9f99\u5c71\u4e8b\u4ef6\uff0c\u5e08\u5f1f\u53f8\u9a6c\u4e91\u4e5f\u884c\u8e2a\u4e0d\u660e\uff0c\u4e3a\u4e86\u5bfb\u627e\u5e08\u5f1f\u7684\u4e0b\u843d\u53ca\u89e3\u5f00\u201c\u51a5\u201d\u7ec4\u7ec7\u80cc\u540e\u7684\u771f\u76f8\uff0c\u8bf8\u845b\u98ce\u8e0f\u4e0a\u4e86\u5192\u9669\u4e4b\u65c5\u3002^^^", "\u6309\u6570\u5b57\u952e\u201c2\u201d\u201c4\u201d\u201c6\u201d\u201c8\u201d\u6216\u65b9\u5411\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9\u3002^\u6309\u6570\u5b57\u952e\u201c5\u201d\u6216\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3001\u786e\u8ba4\u3001\u5bf9\u8bdd\u3002^\u6309\u6570\u5b57\u952e\u201c7\u201d\u53ef\u4ee5\u91ca\u653e\u6280\u80fd\u201c\u65f6\u7a7a\u7206\u88c2\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u7684\u4e8c\u5206\u4e4b\u4e00\u3002^\u6309\u6570\u5b57\u952e\u201c9\u201d\u91ca\u653e\u6280\u80fd\u201c\u541e\u566c\u4e4b\u8f6e\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u7684\u56db\u5206\u4e4b\u4e00\u3002^\u6309\u6570\u5b57\u952e\u201c0\u201d\u91ca\u653e\u6280\u80fd\u201c\u5730\u7206\u5929\u661f\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u3002^\u80fd\u91cf\u53ef\u4ee5\u901a\u8fc7\u6253\u602a\u6216\u8005\u5403\u80fd\u91cf\u77f3\u83b7\u5f97\u3002^\u4e3b\u89d2\u6b7b\u4ea1\u540e\uff0c\u6e38\u620f\u81ea\u52a8\u8fd4\u56de\u4e3b\u83dc\u5355\u3002^\u6e38\u620f\u6bcf\u6b21\u6253\u901a\u4e00\u5173\u4f1a\u81ea\u52a8\u4fdd\u5b58\u5173\u5361\u53ca\u901a\u5173\u8bc4\u4ef7\u3002^^\u5de6\u8f6f\u952e:\u786e\u8ba4/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355^\u53f3\u8f6f\u952e:\u8fd4\u56de" + MainGameCanvas.emptyText };
		helpCount = MainGameCanvas.helpTitles.length;
		MainGameCanvas.enemyList = new ObjectList();
		shakeOffsets = new byte[] { 2, -2 };
		MainGameCanvas.purchaseItems = new String[] { "\u8d2d\u4e70\u91d1\u91d1\u5e01" };
		// Purchase box is five glyphs wide and the pause box seven, each one line per entry high,
		// plus a 2-pixel border.
		PURCHASE_BOX_W = MainGameCanvas.charWidth * 5 + 2;
		PURCHASE_BOX_H = MainGameCanvas.lineHeight * MainGameCanvas.purchaseItems.length + 2;
		MainGameCanvas.slotGems = new short[6];
		MainGameCanvas.slotStages = new short[6];
		MainGameCanvas.slotUnlocked = new boolean[6];
		slotNames = new String[6];
		LEVEL_SLOT_OFFSETS = new short[] { 0, 0, 60, 0, 0, 40, 60, 40, 0, 80, 60, 80 };
		// Ten digits share 110 pixels of the digit strip, so each is 11 wide.
		DIGIT_WIDTH = 110 / "0123456789".length();
		MainGameCanvas.inputReady = true;
		PAUSE_MENU_ITEMS = new String[] { "\u56de\u5230\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f" };
		SHOP_ITEMS = new String[] { "\u836f\u54c1\u5927\u793c\u5305", "\u6fc0\u6d3b\u661f\u4e4b\u952e" };
		PAUSE_MENU_OPTION_COUNT = MainGameCanvas.PAUSE_MENU_ITEMS.length;
		PAUSE_BOX_W = MainGameCanvas.charWidth * 7 + 2;
		PAUSE_BOX_H = MainGameCanvas.lineHeight * MainGameCanvas.PAUSE_MENU_OPTION_COUNT + 2;
		// Shift binds looser than subtraction, so this is (176 − width) / 2. With 12-pixel glyphs
		// and 14-pixel lines the box is 86×58 and starts at (45, 75).
		PAUSE_BOX_X = (176 - MainGameCanvas.PAUSE_BOX_W >> 1);
		PAUSE_BOX_Y = (208 - MainGameCanvas.PAUSE_BOX_H >> 1);
		// Text starts where a four-glyph label would be centred; longer labels extend to the
		// right.
		PAUSE_TEXT_X = (176 - MainGameCanvas.charWidth * 4 >> 1);
		PAUSE_TEXT_Y = (208 - MainGameCanvas.lineHeight * MainGameCanvas.PAUSE_MENU_OPTION_COUNT >> 1);
		PAUSE_LINE_HEIGHT = MainGameCanvas.lineHeight;
		MainGameCanvas.eventFlags = new short[100];
		MainGameCanvas.currentMusic = 0;
		MainGameCanvas.currentMusicLoops = -1;
		MainGameCanvas.musicQueue = new ObjectList();
		musicDataPath = "/str.dat";
		spriteDataPath = "/bin.a";
		scriptPath = "/script.s";
		stageDataPath = "/s.dat";
		mapDataPath = "/map.dat";
		// Size of the actor pool; initActorPool allocates exactly this many actors.
		MainGameCanvas.actorCapacity = 80;
		MainGameCanvas.dialogDone = true;
		// The text box holds two lines; the one-line name box sits directly above y 69, where the
		// text box starts, so with 14-pixel lines it begins at 51.
		dialogBoxH = MainGameCanvas.lineHeight * 2 + 4;
		dialogBoxW = MainGameCanvas.charWidth * 6 + 4;
		dialogTextH = MainGameCanvas.lineHeight + 4;
		dialogBoxY = 69 - MainGameCanvas.dialogTextH;
		MainGameCanvas.fadeDone = true;
		// −1 keeps drawFade idle until a fade is started.
		MainGameCanvas.fadeMode = -1;
		MainGameCanvas.stageId = 0;
		MainGameCanvas.saveSlot = 0;
		// −1 marks the absence of a saved hero position.
		MainGameCanvas.heroX = -1;
		MainGameCanvas.heroY = -1;
		MainGameCanvas.heroLevel = -1;
		MainGameCanvas.useBuffer = true;
		saveSuffix = new String(new byte[] { 115, 109, 122, 103 });
		// 20-byte default record written to a new store by openSaveRecord.
		MainGameCanvas.saveData = new byte[20];
	}

	/**
	 * Returns the instance held by the MIDlet; static methods use it to reach per-instance state.
	 */
	public static MainGameCanvas getGame()
	{
		return MainMidlet.game;
	}

	/**
	 * Passes a fixed address to the platform; any exception is printed and swallowed, so the
	 * caller keeps running.
	 */
	private void openWebsite()
	{
		try
		{
			midlet.platformRequest("http://wap.games.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Switches straight to state 100 without a loading phase, remembering the current state so
	 * declining returns there.
	 */
	private void showExitConfirm()
	{
		savedState = state;
		state = 100;
		resetKeys();
	}

	/**
	 * Switches straight to state 37; unlike setState it neither leaves the current state nor
	 * resets stateTimer.
	 */
	private void showReturnPrompt()
	{
		state = 37;
		resetKeys();
	}

	/**
	 * Resource tables, music players and script lines are read before the game thread starts, so
	 * the first frames can use them; setState(102, 4) then begins the startup screen through a
	 * load phase, and flag 4 only runs enterState, which has no case for 102.
	 */
	public MainGameCanvas(final MainMidlet midlet)
	{
		super(6, 7);
		stateController = new BroadcastScreen();
		billing = new SmsPurchase();
		this.midlet = midlet;
		setFullScreenMode(true);
		initRecordStore();
		super.gameKeyMode = false;
		loadUiImageNames();
		loadStringTables();
		initMusicPlayers();
		initEventFlags();
		loadScriptLines();
		new Thread(this).start();
		setState(102, 4, null);
	}

	/**
	 * Records the transition and starts loading; the switch itself happens later in updateLoading.
	 * Keys are reset first so the press that caused the change is not seen by the next state.
	 */
	public final void setState(final int nextState, final int stateFlags, final Object[] stateArgs)
	{
		GameCanvas.resetKeys();
		this.stateFlags = stateFlags;
		MainGameCanvas.stateTimer = 0;
		this.nextState = nextState;
		previousState = state;
		this.stateArgs = stateArgs;
		asyncLoad = ((stateFlags & 0x1) != 0x0);
		// State −111 runs onEnter at once; with flag 0x4 enterState calls it again during the
		// load.
		if (nextState == -111)
		{
			stateController.onEnter();
		}
		startLoadThread();
	}

	/**
	 * Runs the set-up for nextState when flag 0x4 is set; states without a case need none.
	 * Exceptions are printed, so a failed set-up still lets the load finish.
	 */
	private void enterState()
	{
		try
		{
			switch (nextState)
			{
			case -111:
			{
				stateController.onEnter();
				return;
			}
			case 1:
			{
				loadIntro();
				return;
			}
			case 2:
			{
				finishSplash();
				return;
			}
			case 4:
			{
				initMainMenu();
				return;
			}
			case 5:
			{
				initAbout();
				return;
			}
			case 6:
			{
				initHelp();
				return;
			}
			case 10:
			{
				startNewGame();
				return;
			}
			case 20:
			{
				initPauseMenu();
				return;
			}
			case 21:
			{
				initSlots();
				return;
			}
			case 22:
			{
				applyGemReward();
				break;
			}
			case 34:
			{
				resetIdleTimer();
				return;
			}
			case 36:
			case 37:
			{
				return;
			}
			default:
			{
				break;
			}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Releases what the given state loaded; System.gc runs afterwards for every state, including
	 * those without a case.
	 */
	private void leaveState(final int state)
	{
		switch (state)
		{
		case 1:
		{
			unloadIntro();
			break;
		}
		case 2:
		{
			unloadSplash();
			break;
		}
		case 4:
		{
			unloadMainMenu();
			break;
		}
		case 5:
		{
			clearHelpText();
			break;
		}
		case 6:
		{
			unloadHelp();
			break;
		}
		case 10:
		{
			resetGameData();
			break;
		}
		case 21:
		{
			unloadAllImages();
			break;
		}
		case 22:
		{
			unloadRewardImages();
			break;
		}
		case 36:
		{
			collectGarbage();
			break;
		}
		case 37:
		{
			collectGarbageAfterLoad();
			break;
		}
		default:
		{
			break;
		}
		}
		System.gc();
	}

	/**
	 * One handler gets the keys each frame, in priority order: pause screen, nothing while
	 * loading, a modal message, the dialog, nothing during a fade, the credits, then the current
	 * state. updateKeys runs before all of them so key state stays current even while paused.
	 */
	private void updateInput()
	{
		GameCanvas.updateKeys();
		if (paused)
		{
			updatePauseScreen();
			return;
		}
		if (loading)
		{
			return;
		}
		if (messageActive && messageNeedsAck)
		{
			updateMessageAck();
			return;
		}
		if (MainGameCanvas.dialogVisible)
		{
			updateDialog();
			return;
		}
		if (MainGameCanvas.fading)
		{
			return;
		}
		if (MainGameCanvas.creditsActive)
		{
			skipCredits();
			return;
		}
		switch (state)
		{
		case -111:
		{
			stateController.handleInput();
			return;
		}
		case 1:
		{
			updateSplash();
			return;
		}
		case 2:
		{
			updateMusicPrompt();
			return;
		}
		case 4:
		{
			updateMainMenu();
			return;
		}
		case 5:
		{
			updateAbout();
			return;
		}
		case 6:
		{
			updateHelp();
			return;
		}
		case 10:
		{
			updateGameInput();
			return;
		}
		case 20:
		{
			updatePauseMenuInput();
			return;
		}
		case 21:
		{
			updateSlotSelect();
			return;
		}
		case 22:
		{
			updateRewardWait();
			break;
		}
		case 34:
		{
			return;
		}
		case 36:
		{
			updateWebPrompt();
			return;
		}
		case 37:
		{
			updateReturnPrompt();
			return;
		}
		default:
		{
			break;
		}
		}
	}

	/**
	 * A load, fade, modal message or credits each replace the state's own update for that frame;
	 * non-modal messages still count down after the state update.
	 */
	private void updateLogic()
	{
		if (paused)
		{
			return;
		}
		if (loading)
		{
			updateLoading();
			return;
		}
		if (MainGameCanvas.fading)
		{
			updateFade();
			return;
		}
		if (messageActive && messageNeedsAck)
		{
			updateMessageTimer();
			return;
		}
		if (MainGameCanvas.creditsActive)
		{
			updateCredits();
			return;
		}
		switch (state)
		{
		case -111:
		{
			stateController.update();
			break;
		}
		case 1:
		{
			updateIntro();
			break;
		}
		case 5:
		{
			updateAboutTick();
			break;
		}
		case 6:
		{
			updateHelpTick();
			break;
		}
		case 10:
		{
			// Play only advances when no fade, dialog or credits are running and inputReady is
			// set; otherwise the frame ends before the message timer as well.
			if (MainGameCanvas.fadeDone && MainGameCanvas.dialogDone && MainGameCanvas.inputReady && !MainGameCanvas.creditsActive)
			{
				updateGame();
				break;
			}
			return;
		}
		case 22:
		{
			updateReward();
			break;
		}
		case 34:
		{
			tickIdle();
			break;
		}
		case 36:
		{
			updateWebPromptTick();
			break;
		}
		case 37:
		{
			updateReturnPromptTick();
			break;
		}
		default:
		{
			break;
		}
		}
		if (messageActive && !messageNeedsAck)
		{
			updateMessageTimer();
		}
	}

	/**
	 * Draws one frame; every position assumes a fixed 176×208 screen. While loading without the
	 * async flag nothing is drawn, leaving the previous frame on screen.
	 */
	public final void renderFrame(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		graphics.setFont(MainGameCanvas.textFont);
		graphics.setClip(0, 0, 176, 208);
		if (paused)
		{
			drawPauseScreen(spriteDrawer, graphics);
			return;
		}
		if (loading)
		{
			// With the async flag the loading bar replaces every other drawing.
			if (asyncLoad)
			{
				drawLoading(graphics);
				return;
			}
		}
		else
		{
			if (messageActive && messageNeedsAck)
			{
				drawMessage(spriteDrawer, graphics);
				return;
			}
			switch (state)
			{
			case -111:
			{
				stateController.render(graphics);
				break;
			}
			case 1:
			{
				drawIntro(graphics);
				break;
			}
			case 2:
			{
				drawMusicPrompt(spriteDrawer, graphics);
				break;
			}
			case 4:
			{
				drawMainMenu(spriteDrawer, graphics);
				break;
			}
			case 5:
			{
				drawAbout(spriteDrawer, graphics);
				break;
			}
			case 6:
			{
				drawHelp(spriteDrawer, graphics);
				break;
			}
			case 10:
			{
				drawGame(spriteDrawer, graphics);
				break;
			}
			case 20:
			{
				drawPauseMenu(spriteDrawer, graphics);
				break;
			}
			case 21:
			{
				drawSlotSelect(spriteDrawer, graphics);
				break;
			}
			case 22:
			{
				drawReward(spriteDrawer, graphics);
				break;
			}
			case 34:
			{
				drawLogo(spriteDrawer);
				break;
			}
			case 36:
			{
				drawExitPrompt(graphics);
				break;
			}
			case 37:
			{
				drawReturnPrompt(graphics);
				break;
			}
			// Exit confirmation handles its keys while drawing: mask 112 is 48 | 64, so a key
			// within 48 exits and any other key of 112 restores savedState.
			case 100:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(16777215);
				graphics.drawString("\u786e\u8ba4\u9000\u51fa", 88, 104, 17);
				graphics.drawString("\u662f", 0, 208 - graphics.getFont().getHeight(), 0);
				graphics.drawString("\u5426", 176, 208 - graphics.getFont().getHeight(), 24);
				if (GameCanvas.isKeyPressed(112))
				{
					if (GameCanvas.isKeyPressed(48))
					{
						exitRequested = true;
					}
					else
					{
						state = savedState;
					}
					GameCanvas.resetKeys();
				}
				break;
			}
			// State 101 shows UI image 7 with three text lines; a key within mask 64 exits, any
			// other key of mask 112 opens the web page.
			case 101:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(16777215);
				spriteDrawer.drawAt(getUiImage(7), 88, 104, 0, 3);
				graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 88, 88, 17);
				graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 88, 113, 17);
				graphics.drawString("wap.games.example", 88, 136, 17);
				graphics.drawString("\u786e\u5b9a", 0, 208 - graphics.getFont().getHeight(), 0);
				graphics.drawString("\u9000\u51fa", 176, 208 - graphics.getFont().getHeight(), 24);
				if (GameCanvas.isKeyPressed(112))
				{
					if (GameCanvas.isKeyPressed(64))
					{
						exitRequested = true;
					}
					else
					{
						openWebsite();
					}
					GameCanvas.resetKeys();
				}
				break;
			}
			// Startup screen: on its first frame sprite 31 is loaded and spawned at the centre.
			// When animation 0 ends, painting pauses 3 s and animation 1 waits for a sound choice;
			// when animation 2 ends the sprite cache is dropped and the main menu is loaded with
			// flags 7.
			case 102:
			{
				clearScreen(graphics, 0);
				if (MainGameCanvas.stateTimer == 0)
				{
					loadAnimData(31);
					startAnimation = new Actor().spawn(-1, 31, 0);
					startAnimation.posX = 88;
					startAnimation.posY = 104;
					MainGameCanvas.stateTimer = 1;
				}
				if (startAnimation == null)
				{
					return;
				}
				startAnimation.animate();
				if (startAnimation.animDone)
				{
					if (startAnimation.getAnimState() == 0)
					{
						try
						{
							// Blocks the paint call, holding the finished first animation on
							// screen for 3 s.
							Thread.sleep(3000L);
						}
						catch (Exception ex2)
						{
							ex2.printStackTrace();
						}
						startAnimation.setAnim(1, true, true);
					}
					else if (startAnimation.getAnimState() == 2)
					{
						startAnimation = null;
						clearImageCache();
						setState(4, 7, null);
						return;
					}
				}
				++MainGameCanvas.stateTimer;
				startAnimation.renderAt(spriteDrawer, startAnimation.posX, startAnimation.posY, false, false);
				if (startAnimation.getAnimState() == 1)
				{
					graphics.setColor(16776960);
					graphics.drawString("\u662f", 5, 182 - MainGameCanvas.lineHeight - 5, 0);
					graphics.drawString("\u5426", 176 - MainGameCanvas.charWidth - 5, 182 - MainGameCanvas.lineHeight - 5, 0);
					// A key within mask 64 turns sound off; any other key of mask 112 turns it on
					// and plays track 1 once, then animation 2 plays out.
					if (GameCanvas.isKeyPressed(112))
					{
						if (GameCanvas.isKeyPressed(64))
						{
							MainGameCanvas.soundEnabled = false;
						}
						else
						{
							MainGameCanvas.soundEnabled = true;
							try
							{
								playMusic(1, 1);
							}
							catch (Exception ex3)
							{
							}
						}
						GameCanvas.resetKeys();
						startAnimation.setAnim(2, true, true);
					}
				}
				break;
			}
			default:
			{
				break;
			}
			}
			// Overlays go on top in a fixed order: fade, credits, a non-modal message, then the
			// dialog.
			drawFade(graphics);
			if (MainGameCanvas.creditsActive)
			{
				drawCredits(spriteDrawer, graphics);
			}
			if (messageActive && !messageNeedsAck)
			{
				drawMessage(spriteDrawer, graphics);
			}
			drawDialog(spriteDrawer, graphics);
		}
	}

	/**
	 * Resets the load counters. With the async flag a thread advances loadProgress every 80 ms and
	 * repaints, so drawLoading animates while the game thread runs updateLoading; without it
	 * nothing starts here and updateLoading finishes the load itself.
	 */
	private void startLoadThread()
	{
		initDone = false;
		loading = true;
		loadProgress = 0;
		loadStep = 1;
		if (asyncLoad)
		{
			new Thread()
			{
				public final void run()
				{
					// The thread stops only when loadProgress equals loadTotal exactly; the clamp
					// below ensures it gets there.
					while (MainGameCanvas.this.loadProgress != MainGameCanvas.loadTotal)
					{
						if (MainGameCanvas.this.loadingActor != null)
						{
							MainGameCanvas.this.loadingActor.animate();
						}
						MainGameCanvas.this.loadProgress += MainGameCanvas.this.loadStep;
						// Before set-up is done the bar moves 1 per step; after it the step grows
						// 1, 2, 3 and so on, so the rest of the bar fills within a few iterations.
						if (MainGameCanvas.this.initDone)
						{
							// Yields once, at the iteration where the integer percentage is
							// exactly 90.
							if (MainGameCanvas.this.loadProgress * 100 / MainGameCanvas.loadTotal == 90)
							{
								Thread.yield();
							}
							if (MainGameCanvas.this.asyncLoad)
							{
								++MainGameCanvas.this.loadStep;
							}
							else
							{
								// If asyncLoad was cleared meanwhile, the bar jumps straight to
								// full.
								MainGameCanvas.this.loadProgress = MainGameCanvas.loadTotal;
							}
						}
						if (MainGameCanvas.this.loadProgress > MainGameCanvas.loadTotal)
						{
							MainGameCanvas.this.loadProgress = MainGameCanvas.loadTotal;
						}
						try
						{
							if (MainGameCanvas.this.asyncLoad)
							{
								MainGameCanvas.this.repaint();
								MainGameCanvas.this.serviceRepaints();
								Thread.sleep(80L);
							}
						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}.start();
			Thread.yield();
		}
	}

	/**
	 * After a load, drops the loading actor and sprite 24's images and definition.
	 */
	private void unloadLoadingScreen()
	{
		loadingActor = null;
		releaseSpriteImages(24);
		unloadSprite(24);
	}

	/**
	 * Runs the transition's work once, on the game thread and in this order: stop music, leave the
	 * old state, enter the new one. The new state takes over only when the bar is full; one logic
	 * tick then runs at once and the remembered music resumes. Without the async flag both parts
	 * happen in the same call.
	 */
	private void updateLoading()
	{
		if (!initDone)
		{
			if ((stateFlags & 0x8) != 0x0)
			{
				stopCurrentMusic();
			}
			if ((stateFlags & 0x2) != 0x0)
			{
				leaveState(previousState);
			}
			if ((stateFlags & 0x4) != 0x0)
			{
				enterState();
			}
			if (!asyncLoad)
			{
				loadProgress = MainGameCanvas.loadTotal;
			}
			initDone = true;
		}
		if (initDone && loadProgress >= MainGameCanvas.loadTotal)
		{
			loading = false;
			state = nextState;
			loadProgress = MainGameCanvas.loadTotal;
			unloadLoadingScreen();
			updateLogic();
			playMusic(MainGameCanvas.currentMusic, MainGameCanvas.currentMusicLoops);
		}
	}

	/**
	 * Label placed as if three glyphs wide; the bar spans x 10 to 166 at y 192.
	 */
	private void drawLoading(final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("\u8f7d\u5165\u4e2d", 176 - MainGameCanvas.charWidth * 3 >> 1, 104, 0);
		graphics.setColor(11692288);
		graphics.fillRect(10, 192, loadProgress * 156 / MainGameCanvas.loadTotal, 8);
		graphics.setColor(455168);
		graphics.drawRect(10, 192, 156, 8);
	}

	private void loadIntro()
	{
		preloadUiImages(MainGameCanvas.introImageIds);
		introCounter = 0;
	}

	private static void unloadIntro()
	{
		unloadUiImages(MainGameCanvas.introImageIds);
	}

	/**
	 * After 91 ticks, about 2.7 s at 30 ms per frame, the main menu is loaded with the progress
	 * bar.
	 */
	private void updateIntro()
	{
		++introCounter;
		if (introCounter > 90)
		{
			setState(4, 7, null);
		}
	}

	/**
	 * Images 8, 10 and 4 are each shown centred for 30 ticks; the first on a coloured background,
	 * the others on white.
	 */
	private void drawIntro(final Graphics graphics)
	{
		clearScreen(graphics, 16777215);
		if (introCounter < 30)
		{
			clearScreen(graphics, 16748544);
			graphics.drawImage(getUiImage(8), 88, 104, 3);
		}
		else if (introCounter < 60)
		{
			clearScreen(graphics, 16777215);
			graphics.drawImage(getUiImage(10), 88, 104, 3);
		}
		else
		{
			clearScreen(graphics, 16777215);
			graphics.drawImage(getUiImage(4), 88, 104, 3);
		}
	}

	/**
	 * A repeated key within mask 16 moves on to state 2.
	 */
	private void updateSplash()
	{
		if (GameCanvas.isKeyRepeated(16))
		{
			setState(2, 6, null);
		}
	}

	/**
	 * Runs as state 2's set-up and at once requests the main menu.
	 */
	private void finishSplash()
	{
		setState(4, 7, null);
	}

	private static void unloadSplash()
	{
		unloadUiImageAt(9);
	}

	private void drawMusicPrompt(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("\u6253\u5f00\u97f3\u4e50?", 88, 104, 17);
		drawSoftKeyThree(spriteDrawer);
		drawSoftKeyFour(spriteDrawer);
	}

	/**
	 * A key within mask 48 enables sound and one within 64 disables it; either way the main menu
	 * is loaded.
	 */
	private void updateMusicPrompt()
	{
		if (GameCanvas.isKeyPressed(48))
		{
			MainGameCanvas.soundEnabled = true;
			setState(4, 7, null);
		}
		else if (GameCanvas.isKeyPressed(64))
		{
			MainGameCanvas.soundEnabled = false;
			setState(4, 7, null);
		}
	}

	private static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Mask 64 goes back to the main menu, leaving this state without re-running the menu's set-up;
	 * any other key of mask 112 opens the web page.
	 */
	private void updateWebPrompt()
	{
		if (GameCanvas.isKeyPressed(112))
		{
			if (GameCanvas.isKeyPressed(64))
			{
				setState(4, 2, null);
			}
			else
			{
				openWebsite();
			}
			GameCanvas.resetKeys();
		}
	}

	private void updateWebPromptTick()
	{
		autoScrollText();
	}

	private void drawExitPrompt(final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(11184640);
		graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 88, 208 - MainGameCanvas.lineHeight * 2 >> 1, 17);
		graphics.drawString("\u5e76\u6fc0\u6d3b\u8054\u7f51\uff1f", 88, (208 - MainGameCanvas.lineHeight >> 1) + MainGameCanvas.lineHeight, 17);
		graphics.setColor(16777215);
		graphics.drawString("\u5426", 156, 178, 20);
		graphics.drawString("\u662f", 0, 178, 20);
	}

	private static void collectGarbageAfterLoad()
	{
		System.gc();
	}

	/**
	 * A key within mask 48 loads the main menu, leaving and entering states; any other key of mask
	 * 112 returns to the pause menu with flag 2 only, so its cursor is kept.
	 */
	private void updateReturnPrompt()
	{
		if (GameCanvas.isKeyPressed(112))
		{
			if (GameCanvas.isKeyPressed(48))
			{
				setState(4, 6, null);
			}
			else
			{
				setState(20, 2, null);
			}
			GameCanvas.resetKeys();
		}
	}

	private void updateReturnPromptTick()
	{
		autoScrollText();
	}

	/**
	 * The two lines sit 25 pixels apart: y is (188 − 2·lineHeight)/2 and (238 − 2·lineHeight)/2.
	 */
	private void drawReturnPrompt(final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(11184640);
		graphics.setColor(16777215);
		graphics.drawString("\u662f\u5426\u8fd4\u56de", 88, 188 - MainGameCanvas.lineHeight * 2 >> 1, 17);
		graphics.drawString("\u4e3b\u83dc\u5355", 88, 238 - MainGameCanvas.lineHeight * 2 >> 1, 17);
		graphics.drawString("\u786e\u5b9a", 0, 208 - graphics.getFont().getHeight(), 0);
		graphics.drawString("\u8fd4\u56de", 176, 208 - graphics.getFont().getHeight(), 24);
	}

	/**
	 * Resets the cursor, loads the background image and starts track 0 with loop count −1, which
	 * repeats it without end.
	 */
	private void initMainMenu()
	{
		menuIndex = 0;
		getUiImage(22);
		playMusic(0, -1);
	}

	private static void unloadMainMenu()
	{
		unloadUiImageAt(22);
	}

	/**
	 * Only the highlighted entry is drawn, near the bottom; the entry that resumes a save is
	 * greyed out when no save record exists.
	 */
	private void drawMainMenu(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(16711680);
		spriteDrawer.drawAt(getUiImage(22), 0, 31, 0, 0);
		if (!hasSaveRecord() && MainGameCanvas.mainMenuItems[menuIndex].equals("\u7ee7\u7eed\u6e38\u620f"))
		{
			graphics.setColor(11447982);
		}
		else if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u66f4\u591a\u6e38\u620f"))
		{
			graphics.setColor(16711680);
		}
		else
		{
			graphics.setColor(6149119);
		}
		graphics.drawString(MainGameCanvas.mainMenuItems[menuIndex], 88, 208 - MainGameCanvas.lineHeight * 2, 17);
		drawSoftKeyOne(spriteDrawer);
		// For the sound-toggle label the line is covered by a black box and one of two labels,
		// chosen by soundEnabled.
		if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u58f0\u97f3\u5f00\u5173"))
		{
			if (MainGameCanvas.soundEnabled)
			{
				graphics.setColor(0);
				graphics.fillRect(soundBoxX, soundBoxY, soundBoxW, soundBoxH);
				graphics.setColor(16777215);
				graphics.drawString("\u58f0\u97f3\u5f00\u542f", 88, 208 - MainGameCanvas.lineHeight * 2, 17);
			}
			else
			{
				graphics.setColor(0);
				graphics.fillRect(soundBoxX, soundBoxY, soundBoxW, soundBoxH);
				graphics.setColor(16777215);
				graphics.drawString("\u58f0\u97f3\u5173\u95ed", 88, 208 - MainGameCanvas.lineHeight * 2, 17);
			}
		}
	}

	/**
	 * Masks 4 and 8 move the cursor with wrap-around; mask 48 acts on the highlighted label, so
	 * actions follow text rather than position. The save-resuming entry does nothing without a
	 * save record.
	 */
	private void updateMainMenu()
	{
		if (GameCanvas.isKeyPressed(4))
		{
			--menuIndex;
			if (menuIndex < 0)
			{
				menuIndex = MainGameCanvas.mainMenuCount - 1;
			}
		}
		if (GameCanvas.isKeyPressed(8))
		{
			++menuIndex;
			if (menuIndex + 1 > MainGameCanvas.mainMenuCount)
			{
				menuIndex = 0;
				return;
			}
		}
		else if (GameCanvas.isKeyPressed(48))
		{
			if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u5f00\u59cb\u6e38\u620f"))
			{
				// Both game entries go through slot selection with flags 14: stop music, leave and
				// enter, but no loading bar.
				MainGameCanvas.eventFlags[0] = 1;
				newGameRequested = true;
				setState(21, 14, null);
				return;
			}
			if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u7ee7\u7eed\u6e38\u620f"))
			{
				if (hasSaveRecord())
				{
					continueRequested = true;
					setState(21, 14, null);
					return;
				}
			}
			else
			{
				if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u6e38\u620f\u5e2e\u52a9"))
				{
					setState(6, 4, null);
					return;
				}
				if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u6e38\u620f\u5173\u4e8e"))
				{
					setState(5, 4, null);
					return;
				}
				if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u58f0\u97f3\u5f00\u5173"))
				{
					MainGameCanvas.soundEnabled = !MainGameCanvas.soundEnabled;
					if (MainGameCanvas.soundEnabled)
					{
						playMusic(MainGameCanvas.currentMusic, MainGameCanvas.currentMusicLoops);
						return;
					}
					stopCurrentMusic();
					return;
				}
				if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u66f4\u591a\u6e38\u620f"))
				{
					openWebsite();
					GameCanvas.resetKeys();
					return;
				}
				if (MainGameCanvas.mainMenuItems[menuIndex].equals("\u9000\u51fa\u6e38\u620f"))
				{
					showExitConfirm();
				}
			}
		}
	}

	/**
	 * Wraps the text into a 166×138 area that scrolls one line per key press, with no auto-scroll
	 * and a visible bar.
	 */
	private void initAbout()
	{
		setScrollText("\u6e38\u620f\u540d\u79f0\uff1a\u98ce\u4e91\u5e7b\u5316 ^\u53d1\u884c\u5546\uff1aExample Publisher Ltd." + "^\u5f00\u53d1\u5546\uff1aExample Studio Ltd." + "^\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000" + "^\u5ba2\u670d\u90ae\u7bb1\uff1asupport@publisher.example" + "^^Example Studio Ltd.\u4e3a\u98ce\u4e91\u5e7b\u5316\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002" + "Example Studio Ltd.\u6388\u6743Example Publisher Ltd.\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002" + "Example Publisher Ltd.\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002", 16777215, 0, 166, 138, MainGameCanvas.lineHeight, false, false);
	}

	private void clearHelpText()
	{
		scrollLines = null;
		System.gc();
	}

	private void updateAbout()
	{
		if (GameCanvas.isKeyPressed(64))
		{
			setState(4, 2, null);
			return;
		}
		scrollTextByKey();
	}

	private void updateAboutTick()
	{
		autoScrollText();
	}

	private void drawAbout(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("\u5173\u4e8e", 88, 5, 17);
		drawScrollText(graphics, 5, 35);
		drawSoftKeyTwo(spriteDrawer);
	}

	private void initHelp()
	{
		helpIndex = 0;
		setScrollText(MainGameCanvas.helpTexts[helpIndex], 16777215, 0, 166, 138, MainGameCanvas.lineHeight, false, false);
	}

	private void unloadHelp()
	{
		scrollLines = null;
		System.gc();
	}

	/**
	 * Mask 64 returns to where help was opened from. The main menu comes back with flags 18, which
	 * leave help plus bit 0x10, not tested in this class; any other caller, such as the pause
	 * menu, gets flag 2, so its set-up is not re-run.
	 */
	private void updateHelp()
	{
		if (GameCanvas.isKeyPressed(64))
		{
			if (previousState == 4)
			{
				setState(4, 18, null);
				return;
			}
			setState(previousState, 2, null);
			return;
		}
		// Masks 1 and 2 switch pages with wrap-around, rewrapping the text and resetting the
		// scroll to the top.
		if (GameCanvas.isKeyPressed(1))
		{
			--helpIndex;
			if (helpIndex < 0)
			{
				helpIndex = (byte) (MainGameCanvas.helpCount - 1);
			}
			setScrollText(MainGameCanvas.helpTexts[helpIndex], 16777215, 0, 166, 138, MainGameCanvas.lineHeight, false, false);
			return;
		}
		if (GameCanvas.isKeyPressed(2))
		{
			++helpIndex;
			if (helpIndex > MainGameCanvas.helpCount - 1)
			{
				helpIndex = 0;
			}
			setScrollText(MainGameCanvas.helpTexts[helpIndex], 16777215, 0, 166, 138, MainGameCanvas.lineHeight, false, false);
			return;
		}
		scrollTextByKey();
	}

	private void updateHelpTick()
	{
		autoScrollText();
	}

	private void drawHelp(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString(MainGameCanvas.helpTitles[helpIndex], 88, 5, 17);
		drawScrollText(graphics, 5, 35);
		drawSoftKeyTwo(spriteDrawer);
	}

	/**
	 * Wraps text on '^' and on width, and stores the values the scroll methods use. For example 12
	 * wrapped lines of 14 pixels give scrollTotal 182, so in a 138-high view the offset stops at
	 * 44.
	 */
	private void setScrollText(final String text, final int scrollColor, final int scrollOffset, final int scrollWidth, final int scrollHeight, final int scrollStep, final boolean scrollAuto, final boolean scrollHideBar)
	{
		this.scrollOffset = scrollOffset;
		scrollLines = TextUtil.wrapText(text, MainGameCanvas.textFont, scrollWidth, '^');
		this.scrollWidth = scrollWidth;
		this.scrollHeight = scrollHeight;
		scrollTotal = (scrollLines.length + 1) * MainGameCanvas.lineHeight;
		this.scrollStep = scrollStep;
		this.scrollAuto = scrollAuto;
		this.scrollColor = scrollColor;
		this.scrollHideBar = scrollHideBar;
	}

	/**
	 * Mask 4 scrolls up and 8 down by scrollStep, clamped to 0 and to scrollTotal − scrollHeight;
	 * text that fits the view never scrolls down.
	 */
	private void scrollTextByKey()
	{
		if (GameCanvas.isKeyPressed(4) && scrollOffset > 0)
		{
			scrollOffset -= scrollStep;
			if (scrollOffset <= 0)
			{
				scrollOffset = 0;
			}
		}
		else if (GameCanvas.isKeyPressed(8) && scrollTotal > scrollHeight)
		{
			scrollOffset += scrollStep;
			if (isScrollAtEnd())
			{
				scrollOffset = scrollTotal - scrollHeight;
			}
		}
	}

	/**
	 * Advances by scrollStep each tick when auto-scroll is on, stopping at the end.
	 */
	private void autoScrollText()
	{
		if (scrollAuto)
		{
			scrollOffset += scrollStep;
			if (isScrollAtEnd())
			{
				scrollOffset = scrollTotal - scrollHeight;
			}
		}
	}

	private boolean isScrollAtEnd()
	{
		return scrollOffset >= scrollTotal - scrollHeight;
	}

	/**
	 * Lines are drawn shifted up by scrollOffset inside a clip 7 pixels wider than the text to
	 * hold the bar. The bar height is the visible fraction: 138·138/182 gives 104 pixels in the
	 * example above, placed at scrollHeight·offset/scrollTotal.
	 */
	private void drawScrollText(final Graphics graphics, final int x, final int y)
	{
		final int barHeight = scrollHeight * scrollHeight / scrollTotal;
		graphics.setClip(x, y, scrollWidth + 7, scrollHeight);
		graphics.setColor(scrollColor);
		for (int i = 0; i < scrollLines.length; ++i)
		{
			graphics.drawString(scrollLines[i], x, y + -scrollOffset + i * MainGameCanvas.lineHeight, 0);
		}
		if (scrollTotal > scrollHeight && !scrollHideBar)
		{
			graphics.setColor(16711680);
			graphics.fillRect(x + scrollWidth + 5, y, 1, scrollHeight + 1);
			graphics.setColor(16776960);
			graphics.fillRect(x + scrollWidth + 5, y + scrollHeight * scrollOffset / scrollTotal, 1, barHeight);
		}
		graphics.setClip(0, 0, 176, 208);
	}

	private void resetIdleTimer()
	{
		idleTimer = 0;
	}

	/**
	 * State 34 waits 31 ticks, then loads the main menu.
	 */
	private void tickIdle()
	{
		++idleTimer;
		if (idleTimer > 30)
		{
			idleTimer = 0;
			getGame().setState(4, 7, null);
		}
	}

	private static void drawLogo(final SpriteDrawer spriteDrawer)
	{
		spriteDrawer.drawAt(getUiImage(5), 88, 104, 0, 3);
	}

	/**
	 * Builds a play session for stageId in a required order: the pool before the map header fills
	 * it, map and patrols before the stage layers, layers before the camera (it needs mapPixelW/H)
	 * and the camera before setHeroActor. One updateGame at the end gives the first frame a sorted
	 * draw list and a placed camera.
	 */
	private void startNewGame()
	{
		MainGameCanvas.battleTick = 0;
		MainGameCanvas.enemyList.clear();
		MainGameCanvas.fadeDone = true;
		MainGameCanvas.dialogDone = true;
		MainGameCanvas.inputReady = true;
		MainGameCanvas.focusLocked = false;
		MainGameCanvas.focusActor = null;
		MainGameCanvas.fading = false;
		MainGameCanvas.dialogVisible = false;
		MainGameCanvas.fading = false;
		MainGameCanvas.pauseMenuOpen = false;
		MainGameCanvas.introShown = false;
		MainGameCanvas.paintReady = false;
		MainGameCanvas.focusLocked = false;
		initActorPool();
		loadMapData(MainGameCanvas.stageId);
		parseMapHeader();
		parsePatrols();
		loadStageData(MainGameCanvas.stageId);
		initStageLayers();
		// Sprites listed in the map header are loaded before any actor is reset.
		for (int i = 0; i < MainGameCanvas.itemIds.length; ++i)
		{
			loadAnimData(MainGameCanvas.itemIds[i]);
		}
		initCamera();
		MainGameCanvas.drawCount = 0;
		MainGameCanvas.actorTotal = 0;
		// Map actors take slots 0 to actorCount − 1 in file order; each is reset and added to the
		// draw list.
		for (int j = 0; j < MainGameCanvas.actorCount; ++j)
		{
			MainGameCanvas.actors[j].setId(j);
			MainGameCanvas.actors[j].reset();
			addToDrawList(j);
			++MainGameCanvas.actorTotal;
		}
		setHeroActor(Actor.player);
		MainGameCanvas.camera.setTargetX(MainGameCanvas.heroActor.posX, 0, 0, true);
		MainGameCanvas.camera.setTargetY(MainGameCanvas.heroActor.centerY, 0, 0, true);
		MainGameCanvas.cameraSettled = MainGameCanvas.camera.step();
		// These five sprites are loaded for every stage.
		loadAnimData(20);
		loadAnimData(19);
		loadAnimData(23);
		loadAnimData(13);
		loadAnimData(14);
		updateGame();
		newGameRequested = false;
		continueRequested = false;
	}

	/**
	 * Undoes startNewGame, clearing map, patrol, sprite, actor, camera and stage tables so the
	 * next stage starts empty.
	 */
	private static void resetGameData()
	{
		MainGameCanvas.enemyList.clear();
		clearMapState();
		clearPatrolState();
		clearImageCache();
		clearActorPool();
		clearCamera();
		clearMapBuffers();
		unloadStage();
		System.gc();
	}

	private void updateGame()
	{
		if (showEnding)
		{
			getGame().setState(34, 14, null);
			showEnding = false;
			return;
		}
		if (shaking)
		{
			++shakeIndex;
		}
		// Spawned actors sit at the top of the pool; each is swapped down to the end of the live
		// range, and the unused actor it displaces is released and moved up. With actorTotal 10
		// and spawns at slots 79 and 78, slot 10 swaps with 78 and slot 11 with 79, leaving
		// freeActorIndex at 80 and actorTotal at 12.
		if (MainGameCanvas.pendingSpawns > 0)
		{
			for (int i = 0; i < MainGameCanvas.pendingSpawns; ++i)
			{
				final int n = i + MainGameCanvas.actorTotal;
				swapActors(MainGameCanvas.actors, n, MainGameCanvas.freeActorIndex);
				MainGameCanvas.actors[n].index = n;
				MainGameCanvas.actors[MainGameCanvas.freeActorIndex].release();
				addToDrawList(n);
				++MainGameCanvas.freeActorIndex;
			}
			MainGameCanvas.actorTotal += MainGameCanvas.pendingSpawns;
			MainGameCanvas.pendingSpawns = 0;
		}
		for (int j = 0; j < MainGameCanvas.actorTotal; ++j)
		{
			MainGameCanvas.actors[j].update();
		}
		// Once every enemy has fallen, enemy frames are cleared on the first tick and ticks 0 to
		// 19 each sleep 90 ms; from tick 20 on battleOver is set.
		if (allEnemiesDead())
		{
			if (MainGameCanvas.battleTick == 0)
			{
				clearEnemyTargets();
			}
			if (MainGameCanvas.battleTick < 20)
			{
				try
				{
					Thread.sleep(90L);
				}
				catch (InterruptedException ex2)
				{
					ex2.printStackTrace();
				}
			}
			else
			{
				MainGameCanvas.battleOver = true;
			}
			++MainGameCanvas.battleTick;
		}
		else if (Actor.player.hasFlag(4))
		{
			// A player carrying flag 4 gets the same 20-tick slowdown, without setting battleOver.
			if (MainGameCanvas.battleTick < 20)
			{
				try
				{
					Thread.sleep(90L);
				}
				catch (InterruptedException ex3)
				{
					ex3.printStackTrace();
				}
			}
			++MainGameCanvas.battleTick;
		}
		// Actors flagged 64 are removed only after every live actor has been updated.
		for (int k = 0; k < MainGameCanvas.actorTotal; ++k)
		{
			final Actor actor = MainGameCanvas.actors[k];
			if (actor.hasFlag(64))
			{
				removeActor(actor.index);
			}
		}
		sortActorsByDepth(MainGameCanvas.drawList, MainGameCanvas.drawCount);
		// The camera follows focusActor when set, otherwise the hero, using position, velocity and
		// phase.
		if (MainGameCanvas.focusActor != null)
		{
			MainGameCanvas.camera.setTargetX(MainGameCanvas.focusActor.posX, MainGameCanvas.focusActor.velocityX, MainGameCanvas.focusActor.phaseX, false);
			MainGameCanvas.camera.setTargetY(MainGameCanvas.focusActor.posY, MainGameCanvas.focusActor.velocityY, MainGameCanvas.focusActor.phaseY, false);
		}
		else
		{
			MainGameCanvas.camera.setTargetX(MainGameCanvas.heroActor.posX, MainGameCanvas.heroActor.velocityX, MainGameCanvas.heroActor.phaseX, false);
			MainGameCanvas.camera.setTargetY(MainGameCanvas.heroActor.posY, MainGameCanvas.heroActor.velocityY, MainGameCanvas.heroActor.phaseY, false);
		}
		MainGameCanvas.cameraSettled = MainGameCanvas.camera.step();
	}

	/**
	 * Draws map, sorted actors, then the HUD. Bars are full images cut by the clip: hp shows
	 * hp·69/maxHp pixels, so 50 of 100 shows 34.
	 */
	private void drawGame(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		drawMap(spriteDrawer, graphics);
		for (int i = 0; i < MainGameCanvas.drawCount; ++i)
		{
			MainGameCanvas.drawList[i].render(spriteDrawer, graphics);
		}
		graphics.translate(0, -MainGameCanvas.shakeOffsets[shakeIndex % MainGameCanvas.shakeOffsets.length]);
		graphics.drawImage(getUiImage(24), 0, 0, 0);
		graphics.drawImage(getUiImage(20), 0, 196, 0);
		graphics.setClip(1, 0, Actor.player.hp * 69 / Actor.player.maxHp, 208);
		graphics.drawImage(getUiImage(23), 1, 197, 0);
		graphics.setClip(0, 0, 176, 208);
		// Energy is split into three parts of maxEnergy/3, so maxEnergy must be at least 3. The
		// current part shows (energy mod part)·38/part pixels and each full part a 6-pixel step
		// after x 38: maxEnergy 300 and energy 250 give 19 pixels and a 50-pixel clip.
		final int n = Actor.player.maxEnergy / 3;
		graphics.setClip(0, 0, Actor.player.energy % n * 38 / n, 208);
		graphics.drawImage(getUiImage(27), 1, 205, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setClip(0, 0, 38 + 6 * (Actor.player.energy / n), 208);
		graphics.drawImage(getUiImage(21), 38, 205, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(getUiImage(29), 174, 206, 40);
		drawBossBar(graphics);
		graphics.setColor(16711935);
	}

	/**
	 * Mask 32 opens the pause menu only when no fade, pause menu, credits, pause or message is
	 * active.
	 */
	private void updateGameInput()
	{
		if (!MainGameCanvas.fading && !MainGameCanvas.pauseMenuOpen && !MainGameCanvas.creditsActive && !paused && !messageActive)
		{
			if (GameCanvas.isKeyPressed(32))
			{
				openPauseMenu();
			}
		}
	}

	/**
	 * Clears paused and restarts the remembered music, except in states 20, 36, 5, 6, 101 and 100.
	 */
	private void resumeFromPause()
	{
		paused = false;
		if (state != 20 && state != 36 && state != 5 && state != 6 && state != 101 && state != 100)
		{
			playMusic(MainGameCanvas.currentMusic, MainGameCanvas.currentMusicLoops);
		}
		GameCanvas.resetKeys();
	}

	/**
	 * The black copy one pixel up-left of the white text acts as its outline.
	 */
	private void drawPauseScreen(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.setColor(0);
		graphics.drawString("\u6e38\u620f\u6682\u505c", 88, 104, 17);
		graphics.setColor(16777215);
		graphics.drawString("\u6e38\u620f\u6682\u505c", 89, 105, 17);
		drawSoftKeyFour(spriteDrawer);
	}

	/**
	 * While paused, masks 4 and 8 move the purchase cursor within the list and mask 64 resumes.
	 */
	private void updatePauseScreen()
	{
		if (GameCanvas.isKeyPressed(4))
		{
			--purchaseIndex;
			if (purchaseIndex < 0)
			{
				purchaseIndex = 0;
				return;
			}
		}
		else if (GameCanvas.isKeyPressed(8))
		{
			++purchaseIndex;
			if (purchaseIndex + 1 > MainGameCanvas.purchaseItems.length)
			{
				purchaseIndex = MainGameCanvas.purchaseItems.length - 1;
				return;
			}
		}
		else if (GameCanvas.isKeyPressed(64))
		{
			resumeFromPause();
		}
	}

	/**
	 * Prepares slot selection one of three ways: a new game resets all six slots and unlocks only
	 * the first; continue loads the saved record; otherwise the current slot is marked unlocked
	 * with the current stage. UI images 11 to 19 are loaded afterwards.
	 */
	private void initSlots()
	{
		if (newGameRequested)
		{
			for (int i = 0; i < 6; ++i)
			{
				MainGameCanvas.slotUnlocked[i] = false;
				MainGameCanvas.slotStages[i] = 0;
				MainGameCanvas.slotGems[i] = 0;
				MainGameCanvas.slotNames[i] = "0";
			}
			MainGameCanvas.slotUnlocked[0] = true;
			MainGameCanvas.slotGems[0] = 0;
			slotCursor = 0;
			MainGameCanvas.heroLevel = -1;
			MainGameCanvas.heroX = -1;
			MainGameCanvas.heroY = -1;
			MainGameCanvas.slotStages[0] = 0;
			MainGameCanvas.stageId = 0;
			MainGameCanvas.currentStage = 22;
			initEventFlags();
			MainGameCanvas.slotNames[0] = "\u5361\u6bd4\u4e9a\u9547";
			newGameRequested = false;
			MainGameCanvas.hasPendingSave = false;
			MainGameCanvas.skipIntro = false;
		}
		else if (continueRequested)
		{
			loadGame();
			continueRequested = false;
		}
		else
		{
			MainGameCanvas.slotStages[MainGameCanvas.saveSlot] = MainGameCanvas.stageId;
			MainGameCanvas.slotUnlocked[MainGameCanvas.saveSlot] = true;
		}
		getUiImage(11);
		getUiImage(12);
		getUiImage(13);
		getUiImage(14);
		getUiImage(15);
		getUiImage(16);
		getUiImage(17);
		getUiImage(18);
		getUiImage(19);
	}

	private static void unloadAllImages()
	{
		unloadAllUiImages();
	}

	/**
	 * Masks 2 and 1 move the cursor within 0–5; 48 starts the highlighted slot only if unlocked,
	 * with a fade and all four load flags; 64 returns to the main menu.
	 */
	private void updateSlotSelect()
	{
		if (GameCanvas.isKeyPressed(2))
		{
			++slotCursor;
			if (slotCursor + 1 > 6)
			{
				slotCursor = 5;
				return;
			}
		}
		else if (GameCanvas.isKeyPressed(1))
		{
			--slotCursor;
			if (slotCursor < 0)
			{
				slotCursor = 0;
				return;
			}
		}
		else if (GameCanvas.isKeyPressed(48))
		{
			if (MainGameCanvas.slotUnlocked[slotCursor])
			{
				MainGameCanvas.stageId = MainGameCanvas.slotStages[slotCursor];
				MainGameCanvas.saveSlot = (short) slotCursor;
				resetFade();
				getGame().setState(10, 15, null);
			}
		}
		else if (GameCanvas.isKeyPressed(64))
		{
			setState(4, 14, null);
		}
	}

	/**
	 * Each slot image sits at (30, 44) plus its offset pair. Gems are drawn 11 pixels apart, 28
	 * pixels below; locked slots get image 18 on top, and the cursor frame starts 2 pixels
	 * above-left of the slot, 58×30.
	 */
	private void drawSlotSelect(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		clearScreen(graphics, 0);
		graphics.drawImage(getUiImage(12), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[0], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[1], 0);
		graphics.drawImage(getUiImage(13), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[2], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[3], 0);
		graphics.drawImage(getUiImage(14), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[4], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[5], 0);
		graphics.drawImage(getUiImage(15), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[6], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[7], 0);
		graphics.drawImage(getUiImage(16), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[8], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[9], 0);
		graphics.drawImage(getUiImage(17), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[10], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[11], 0);
		for (byte level = 0; level < 6; ++level)
		{
			if (MainGameCanvas.slotGems[level] > 0)
			{
				for (int n = 0; n < MainGameCanvas.slotGems[level]; ++n)
				{
					graphics.drawImage(getUiImage(19), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[level * 2] + n * 11, 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[level * 2 + 1] + 28, 0);
				}
			}
			if (!MainGameCanvas.slotUnlocked[level])
			{
				graphics.drawImage(getUiImage(18), 30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[level * 2], 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[level * 2 + 1], 0);
			}
		}
		graphics.setColor(16777215);
		graphics.drawRect(30 + MainGameCanvas.LEVEL_SLOT_OFFSETS[slotCursor * 2] - 2, 44 + MainGameCanvas.LEVEL_SLOT_OFFSETS[slotCursor * 2 + 1] - 2, 58, 30);
		drawSoftKeyOne(spriteDrawer);
		drawSoftKeyTwo(spriteDrawer);
	}

	/**
	 * Turns remaining hp into 0–5 gems for the current slot as hp·5/maxHp, so 70 of 100 gives 3;
	 * heroMaxHp must be non-zero.
	 */
	private void applyGemReward()
	{
		score = MainGameCanvas.heroHp;
		MainGameCanvas.slotGems[MainGameCanvas.saveSlot] = (short) (score * 5 / MainGameCanvas.heroMaxHp);
		MainGameCanvas.stateTimer = 0;
		resetFade();
		getUiImage(0);
		getUiImage(1);
		getUiImage(2);
		getUiImage(3);
	}

	private static void unloadRewardImages()
	{
		unloadUiImageAt(0);
		unloadUiImageAt(1);
		unloadUiImageAt(2);
		unloadUiImageAt(3);
	}

	/**
	 * Mask 64 skips the count-down by zeroing score and moving stateTimer past 20.
	 */
	private void updateRewardWait()
	{
		if (GameCanvas.isKeyPressed(64))
		{
			score = 0;
			MainGameCanvas.stateTimer = 21;
		}
	}

	/**
	 * Keeps the game world updating behind the panel. From tick 20 score drops 100 per tick;
	 * reaching 0 restarts the timer, and once it passes 20 again the result is committed: hero
	 * restored, slot named, unlocked and saved, play state released. With score already 0 this
	 * happens at tick 21.
	 */
	private void updateReward()
	{
		updateGame();
		++MainGameCanvas.stateTimer;
		if (MainGameCanvas.stateTimer >= 20 && score != 0)
		{
			score -= 100;
			if (score <= 0)
			{
				score = 0;
				MainGameCanvas.stateTimer = 0;
				return;
			}
		}
		else if (score == 0 && MainGameCanvas.stateTimer > 20)
		{
			MainGameCanvas.heroHp = MainGameCanvas.heroMaxHp;
			MainGameCanvas.heroEnergy = 0;
			// Arguments: [0] Integer slot, [1] Integer stage id, [2] Integer index into
			// scriptLines for the slot name, [3] Boolean choosing slot selection over more play.
			MainGameCanvas.saveSlot = (short) ((Integer) stateArgs[0]).intValue();
			MainGameCanvas.stageId = (short) ((Integer) stateArgs[1]).intValue();
			MainGameCanvas.slotNames[MainGameCanvas.saveSlot] = MainGameCanvas.scriptLines[((Integer) stateArgs[2]).intValue()];
			MainGameCanvas.slotUnlocked[MainGameCanvas.saveSlot] = true;
			MainGameCanvas.slotStages[MainGameCanvas.saveSlot] = MainGameCanvas.stageId;
			saveGame();
			// Play data is released here because the following setState leaves state 22, not 10,
			// so its flag 0x2 would not reset it.
			leaveState(10);
			if (!((Boolean) stateArgs[3]).booleanValue())
			{
				getGame().setState(10, 15, null);
				return;
			}
			getGame().setState(21, 15, null);
		}
	}

	/**
	 * Panel over the live game: header image, score in 11-pixel digits and, once counting ends, a
	 * centred row of gems 21 pixels apart. anchorOffset's result gives the x shift in its high 16
	 * bits and the y shift in its low 16.
	 */
	private void drawReward(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		drawGame(spriteDrawer, graphics);
		graphics.drawImage(getUiImage(0), 88, 60, 17);
		spriteDrawer.drawDigits(getUiImage(2), String.valueOf(score), "0123456789", 88, 80, MainGameCanvas.DIGIT_WIDTH, 13, 17, 0, 8);
		graphics.drawImage(getUiImage(1), 88, 93, 17);
		if (score == 0)
		{
			final int n = MainGameCanvas.slotGems[MainGameCanvas.saveSlot] * 21;
			final int n4 = SpriteDrawer.anchorOffset(17, 0, n, 19);
			int i = 88 - ((short) (n4 >> 16) & 0xFFFF);
			final int n5 = 115 - (short) (n4 & 0xFFFF);
			int n6 = 0;
			while (n6 < MainGameCanvas.slotGems[MainGameCanvas.saveSlot])
			{
				graphics.drawImage(getUiImage(3), i, n5, 0);
				++n6;
				i += 21;
			}
		}
	}

	/**
	 * Clears the frames of every live actor whose animation header has bit 0x4.
	 */
	private static void clearEnemyTargets()
	{
		for (int i = 0; i < MainGameCanvas.actorTotal; ++i)
		{
			final Actor actor = MainGameCanvas.actors[i];
			if (actor != null && actor.animation != null && (actor.animation.header & 0x4) != 0x0)
			{
				actor.clearFrames();
			}
		}
	}

	/**
	 * True only when the list is non-empty and every actor in it has hp of zero or less; an empty
	 * list gives false.
	 */
	public static boolean allEnemiesDead()
	{
		int n = 0;
		for (int i = 0; i < MainGameCanvas.enemyList.size; ++i)
		{
			if (((Actor) MainGameCanvas.enemyList.get(i)).hp <= 0)
			{
				++n;
			}
		}
		return n == MainGameCanvas.enemyList.size && n > 0;
	}

	/**
	 * Uses the last boss found in enemyList. The bar is clipped from the left by the lost
	 * fraction: at half hp the clip starts at x 103, showing only the right half of the 100-pixel
	 * bar.
	 */
	private static void drawBossBar(final Graphics graphics)
	{
		Actor actor = null;
		for (int i = 0; i < MainGameCanvas.enemyList.size; ++i)
		{
			final Actor actor2 = (Actor) MainGameCanvas.enemyList.get(i);
			if (actor2.isBoss)
			{
				actor = actor2;
			}
		}
		if (actor != null)
		{
			graphics.drawImage(getUiImage(28), 156, 31, 0);
			graphics.setClip(53 + (100 - actor.hp * 100 / actor.maxHp), 35, 100, 208);
			graphics.drawImage(getUiImage(26), 53, 35, 0);
			graphics.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * Scrolls 2 pixels per tick while creditPauseTimer is 0. At the end position the timer starts
	 * counting, which freezes the scroll, and the credits end on the 42nd tick there. Text no
	 * taller than the screen stops once creditScrollY is at most creditHeight; taller text stops
	 * at −(height − 208), for example −92 for 300 pixels.
	 */
	private static void updateCredits()
	{
		if (MainGameCanvas.creditPauseTimer == 0)
		{
			MainGameCanvas.creditScrollY -= 2;
		}
		if (MainGameCanvas.creditHeight <= 208)
		{
			if (MainGameCanvas.creditScrollY <= MainGameCanvas.creditHeight && MainGameCanvas.creditPauseTimer++ > 40)
			{
				MainGameCanvas.inputReady = true;
				endCredits();
			}
		}
		else if (MainGameCanvas.creditScrollY <= -(MainGameCanvas.creditHeight - 208) && MainGameCanvas.creditPauseTimer++ > 40)
		{
			MainGameCanvas.inputReady = true;
			endCredits();
		}
	}

	/**
	 * Drops the credit text and image; the restart path also starts a fade so the menu appears
	 * through it.
	 */
	private static void endCredits()
	{
		MainGameCanvas.creditsActive = false;
		MainGameCanvas.creditLines = null;
		MainGameCanvas.inputReady = true;
		unloadUiImage(MainGameCanvas.creditsImage);
		MainGameCanvas.creditsImage = null;
		if (getGame().pendingRestart)
		{
			getGame().setState(4, 15, null);
			getGame().pendingRestart = false;
			resetFade();
		}
	}

	/**
	 * Each line is drawn twice, dark then white one pixel up-left, as a shadow.
	 */
	private static void drawCredits(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		if (MainGameCanvas.creditsBlack)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (MainGameCanvas.creditsImage != null)
		{
			spriteDrawer.drawAt(MainGameCanvas.creditsImage, 88, 104, 0, 3);
		}
		for (int i = 0; i < MainGameCanvas.creditLines.length; ++i)
		{
			graphics.setColor(3355443);
			graphics.drawString(MainGameCanvas.creditLines[i], 89, i * MainGameCanvas.lineHeight + MainGameCanvas.creditScrollY + 1, 17);
			graphics.setColor(16777215);
			graphics.drawString(MainGameCanvas.creditLines[i], 88, i * MainGameCanvas.lineHeight + MainGameCanvas.creditScrollY, 17);
		}
	}

	/**
	 * Mask 64 ends the credits at once.
	 */
	private static void skipCredits()
	{
		if (GameCanvas.isKeyPressed(64))
		{
			GameCanvas.resetKeys();
			endCredits();
		}
	}

	/**
	 * Dark box with a lighter top edge and a darker left edge.
	 */
	public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.setColor(1118992);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(6381914);
		graphics.drawLine(x, y, x + width, y);
		graphics.setColor(4144956);
		graphics.drawLine(x, y, x, y + height);
	}

	/**
	 * Centres the box horizontally: text 100 pixels wide gives a 104-pixel box starting at x 36.
	 * In play it sits at y 69, the dialog line; elsewhere it is centred vertically.
	 */
	private void showMessage(final String messageText, final boolean messageNeedsAck, final boolean messageTimed)
	{
		this.messageNeedsAck = messageNeedsAck;
		messageActive = true;
		this.messageText = messageText;
		messageTimer = 0;
		this.messageTimed = messageTimed;
		messageX = 176 - (MainGameCanvas.textFont.stringWidth(this.messageText) + 4) >> 1;
		if (state == 10)
		{
			messageY = 69;
			return;
		}
		messageY = 208 - (MainGameCanvas.lineHeight + 4) >> 1;
	}

	private void clearMessageText()
	{
		messageText = null;
	}

	private void hideMessage()
	{
		messageActive = false;
		clearMessageText();
	}

	/**
	 * Timed messages close after 31 ticks; untimed ones are left alone.
	 */
	private void updateMessageTimer()
	{
		if (messageTimed)
		{
			++messageTimer;
			if (messageTimer > 30)
			{
				hideMessage();
			}
		}
	}

	/**
	 * Only untimed modal messages wait for a key within mask 16; timed ones close themselves.
	 */
	private void updateMessageAck()
	{
		if (messageNeedsAck && !messageTimed && GameCanvas.isKeyPressed(16))
		{
			hideMessage();
			GameCanvas.resetKeys();
		}
	}

	/**
	 * Soft-key icons appear only while the message waits for a key.
	 */
	private void drawMessage(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		if (!messageActive)
		{
			return;
		}
		final int n = MainGameCanvas.textFont.stringWidth(messageText) + 4;
		final int n2 = MainGameCanvas.lineHeight + 4;
		graphics.setColor(1118992);
		graphics.fillRect(messageX, messageY, n, n2);
		graphics.setColor(16777215);
		graphics.drawRect(messageX, messageY, n, n2);
		graphics.setColor(16777215);
		graphics.drawString(messageText, messageX + 2, messageY + 2, 0);
		if (messageNeedsAck && !messageTimed)
		{
			drawSoftKeyOne(spriteDrawer);
			drawSoftKeyTwo(spriteDrawer);
		}
	}

	private static void initPauseMenu()
	{
		MainGameCanvas.pauseMenuOpen = true;
		MainGameCanvas.menuCursor = 0;
	}

	/**
	 * Loads the pause menu with the enter flag only, so play state is not left and survives until
	 * the menu closes.
	 */
	private void openPauseMenu()
	{
		setState(20, 4, null);
	}

	/**
	 * Returns to play with no flags: nothing is left or re-entered, so the session resumes where
	 * it was. Music resumes or stays stopped according to soundEnabled.
	 */
	private void closePauseMenu()
	{
		MainGameCanvas.pauseMenuOpen = false;
		setState(10, 0, null);
		if (MainGameCanvas.soundEnabled)
		{
			playMusic(MainGameCanvas.currentMusic, MainGameCanvas.currentMusicLoops);
			return;
		}
		stopCurrentMusic();
	}

	private void drawPauseMenu(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		drawGame(spriteDrawer, graphics);
		graphics.setColor(7436446);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(394501);
		graphics.fillRect(MainGameCanvas.PAUSE_BOX_X + 1, MainGameCanvas.PAUSE_BOX_Y + 1, MainGameCanvas.PAUSE_BOX_W - 2, MainGameCanvas.PAUSE_BOX_H - 2);
		if (MainGameCanvas.inShopMenu)
		{
			for (int i = 0; i < MainGameCanvas.SHOP_ITEMS.length; ++i)
			{
				if (i == MainGameCanvas.menuCursor)
				{
					graphics.setColor(13088368);
				}
				else
				{
					graphics.setColor(16776960);
				}
				graphics.drawString(MainGameCanvas.SHOP_ITEMS[i], MainGameCanvas.PAUSE_TEXT_X, MainGameCanvas.PAUSE_TEXT_Y + i * MainGameCanvas.PAUSE_LINE_HEIGHT, 0);
			}
		}
		else
		{
			for (int j = 0; j < MainGameCanvas.PAUSE_MENU_ITEMS.length; ++j)
			{
				if (j == MainGameCanvas.menuCursor)
				{
					graphics.setColor(13088368);
				}
				else
				{
					graphics.setColor(16776960);
				}
				graphics.drawString(MainGameCanvas.PAUSE_MENU_ITEMS[j], MainGameCanvas.PAUSE_TEXT_X, MainGameCanvas.PAUSE_TEXT_Y + j * MainGameCanvas.PAUSE_LINE_HEIGHT, 0);
			}
		}
		drawSoftKeyOne(spriteDrawer);
		drawSoftKeyFour(spriteDrawer);
	}

	/**
	 * Two lists share the keys: masks 4 and 8 move, 48 selects and 64 goes back. While the shop
	 * list is shown, mask 64 returns to the pause entries; otherwise it closes the menu.
	 */
	private void updatePauseMenuInput()
	{
		if (MainGameCanvas.inShopMenu)
		{
			if (GameCanvas.isKeyPressed(4))
			{
				if (MainGameCanvas.menuCursor > 0)
				{
					--MainGameCanvas.menuCursor;
				}
			}
			else if (GameCanvas.isKeyPressed(8))
			{
				if (MainGameCanvas.menuCursor + 1 < MainGameCanvas.SHOP_ITEMS.length)
				{
					++MainGameCanvas.menuCursor;
				}
			}
			else if (GameCanvas.isKeyPressed(48))
			{
				// Each shop entry checks purchase status through billing before calling select, or
				// shows a timed message instead.
				if (MainGameCanvas.SHOP_ITEMS[MainGameCanvas.menuCursor].equals("\u836f\u54c1\u5927\u793c\u5305"))
				{
					if (billing.isThresholdReached(1, 1))
					{
						billing.select(3, false);
					}
					else
					{
						showMessage("\u8bf7\u5148\u6fc0\u6d3b\u6b63\u7248", true, true);
					}
				}
				else if (MainGameCanvas.SHOP_ITEMS[MainGameCanvas.menuCursor].equals("\u6fc0\u6d3b\u661f\u4e4b\u952e"))
				{
					if (billing.isThresholdReached(1, 1))
					{
						if (!billing.isThresholdReached(2, 1))
						{
							billing.select(2, false);
						}
						else
						{
							showMessage("\u661f\u4e4b\u5065\u5df2\u6fc0\u6d3b", true, true);
						}
					}
					else
					{
						showMessage("\u8bf7\u5148\u6fc0\u6d3b\u6b63\u7248", true, true);
					}
				}
			}
			else if (GameCanvas.isKeyPressed(64))
			{
				MainGameCanvas.inShopMenu = false;
				MainGameCanvas.menuCursor = 0;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(4))
		{
			if (MainGameCanvas.menuCursor > 0)
			{
				--MainGameCanvas.menuCursor;
			}
		}
		else if (GameCanvas.isKeyPressed(8))
		{
			if (MainGameCanvas.menuCursor + 1 < MainGameCanvas.PAUSE_MENU_ITEMS.length)
			{
				++MainGameCanvas.menuCursor;
			}
		}
		else if (GameCanvas.isKeyPressed(48))
		{
			// Pause entries are matched by label, so their text decides which branch runs.
			if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u56de\u5230\u6e38\u620f"))
			{
				closePauseMenu();
			}
			else if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u6e38\u620f\u5e2e\u52a9"))
			{
				setState(6, 4, null);
			}
			else if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u56de\u4e3b\u83dc\u5355"))
			{
				showReturnPrompt();
			}
			else if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u58f0\u97f3\u5f00\u5173"))
			{
				MainGameCanvas.soundEnabled = !MainGameCanvas.soundEnabled;
			}
			else if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u9000\u51fa\u6e38\u620f"))
			{
				getGame().showExitConfirm();
			}
			else if (MainGameCanvas.PAUSE_MENU_ITEMS[MainGameCanvas.menuCursor].equals("\u77ed\u4fe1\u5546\u57ce"))
			{
				MainGameCanvas.inShopMenu = true;
				MainGameCanvas.menuCursor = 0;
			}
		}
		else if (GameCanvas.isKeyPressed(64))
		{
			closePauseMenu();
		}
	}

	private static void initEventFlags()
	{
		MainGameCanvas.eventFlags[0] = 1;
		MainGameCanvas.eventFlags[1] = 1;
		MainGameCanvas.eventFlags[2] = 0;
		MainGameCanvas.eventFlags[3] = 0;
		for (int i = 4; i < MainGameCanvas.eventFlags.length; ++i)
		{
			MainGameCanvas.eventFlags[i] = 0;
		}
	}

	/**
	 * Opening entry 0 only reads the pack header, which sets packCount; the array is sized from it
	 * and every track is then loaded up front.
	 */
	private static void initMusicPlayers()
	{
		if (MainGameCanvas.musicPlayers == null)
		{
			try
			{
				openPack(MainGameCanvas.musicDataPath, 0).close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			MainGameCanvas.musicPlayers = new Player[MainGameCanvas.packCount];
		}
		for (int i = 0; i < MainGameCanvas.packCount; ++i)
		{
			loadPlayer(i);
		}
	}

	/**
	 * Builds a realised MIDI player from one pack entry, at volume 80, with this canvas as
	 * listener. getPackSize must run right after openPack since both use the shared packIndex; on
	 * failure the slot stays null.
	 */
	private static void loadPlayer(final int track)
	{
		if (MainGameCanvas.musicPlayers[track] == null)
		{
			try
			{
				final DataInputStream pack = openPack(MainGameCanvas.musicDataPath, track);
				final byte[] tune = new byte[getPackSize(track)];
				pack.readFully(tune);
				MainGameCanvas.musicPlayers[track] = Manager.createPlayer(new ByteArrayInputStream(tune), "audio/midi");
				MainGameCanvas.musicPlayers[track].realize();
				MainGameCanvas.musicPlayers[track].addPlayerListener(getGame());
				((VolumeControl) MainGameCanvas.musicPlayers[track].getControl("VolumeControl")).setLevel(80);
				pack.close();
				System.gc();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			MainGameCanvas.lastMusicTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns with sound off or a negative track. Reloads a released player, returns if the same
	 * track is already playing, otherwise stops the current one, then sets loops (−1 repeats
	 * without end) and starts; a start within 100 ms of the last load or stop sleeps 100 ms first.
	 */
	public static void playMusic(final int track, final int loops)
	{
		if (!MainGameCanvas.soundEnabled)
		{
			return;
		}
		if (track < 0)
		{
			return;
		}
		if (MainGameCanvas.musicPlayers == null)
		{
			try
			{
				openPack(MainGameCanvas.musicDataPath, 0).close();
				MainGameCanvas.musicPlayers = new Player[MainGameCanvas.packCount];
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
		loadPlayer(track);
		if (track == MainGameCanvas.currentMusic && MainGameCanvas.musicPlayers[track].getState() == Player.STARTED)
		{
			return;
		}
		if (track != MainGameCanvas.currentMusic || MainGameCanvas.musicPlayers[track] == null || MainGameCanvas.musicPlayers[track].getState() == Player.STARTED)
		{
			stopCurrentMusic();
		}
		try
		{
			if (System.currentTimeMillis() - MainGameCanvas.lastMusicTime < 100L)
			{
				Thread.sleep(100L);
			}
			MainGameCanvas.currentMusicLoops = loops;
			MainGameCanvas.currentMusic = track;
			MainGameCanvas.musicPlayers[track].setLoopCount(loops);
			MainGameCanvas.musicPlayers[track].start();
		}
		catch (Exception ex3)
		{
			Log.logError(ex3, "");
		}
	}

	/**
	 * Stops and rewinds to 0; with release the player is closed and its slot nulled, so the next
	 * playMusic reloads it.
	 */
	private static void stopMusic(final int track, final boolean release)
	{
		if (track < 0 || MainGameCanvas.musicPlayers == null)
		{
			return;
		}
		if (MainGameCanvas.musicPlayers[track] == null)
		{
			return;
		}
		try
		{
			MainGameCanvas.musicPlayers[track].stop();
			MainGameCanvas.musicPlayers[track].setMediaTime(0L);
			if (release)
			{
				MainGameCanvas.musicPlayers[track].close();
				MainGameCanvas.musicPlayers[track] = null;
				System.gc();
			}
			MainGameCanvas.lastMusicTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			Log.logError(ex, "");
		}
	}

	public static void stopCurrentMusic()
	{
		stopMusic(MainGameCanvas.currentMusic, false);
	}

	/**
	 * Any player event starts the next queued track; an empty queue ignores the event.
	 */
	public final void playerUpdate(final Player player, final String event, final Object eventData)
	{
		if (!MainGameCanvas.musicQueue.isEmpty())
		{
			final int[] next = (int[]) MainGameCanvas.musicQueue.get(0);
			MainGameCanvas.musicQueue.removeAt(0);
			playMusic(next[0], next[1]);
		}
	}

	/**
	 * Reads an unsigned 16-bit count, then that many modified-UTF strings, echoing each to the
	 * console; any failure is swallowed, leaving scriptLines null or partly filled.
	 */
	private static void loadScriptLines()
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(MainGameCanvas.scriptPath.getClass().getResourceAsStream(MainGameCanvas.scriptPath));
			MainGameCanvas.scriptLines = new String[dataInputStream.readUnsignedShort()];
			for (int i = 0; i < MainGameCanvas.scriptLines.length; ++i)
			{
				MainGameCanvas.scriptLines[i] = dataInputStream.readUTF();
				System.out.println(MainGameCanvas.scriptLines[i]);
			}
			dataInputStream.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads the stage's whole pack entry into mapData; getPackSize uses the index of the openPack
	 * just above.
	 */
	private static void loadMapData(final int stage)
	{
		try
		{
			final DataInputStream pack = openPack(MainGameCanvas.mapDataPath, stage);
			final int size = getPackSize(stage);
			MainGameCanvas.mapData = new byte[size];
			pack.readFully(MainGameCanvas.mapData, 0, size);
			pack.close();
			System.gc();
		}
		catch (Exception ex2)
		{
			Log.logError(ex2, "");
		}
	}

	/**
	 * Layout, big-endian: a count byte and that many type bytes, a 16-bit item count and item
	 * sprite ids, then a 16-bit actor count and variable-length actor records. hp is the 32-bit
	 * value at record offset 4 and the four parameters sit at offsets 14, 16, 18 and 20. Counts
	 * read as signed bytes must be at most 127.
	 */
	private static void parseMapHeader()
	{
		int n = 0;
		MainGameCanvas.mapCount = readByteAt(MainGameCanvas.mapData, 0);
		++n;
		MainGameCanvas.mapTypes = new byte[MainGameCanvas.mapCount];
		for (int i = 0; i < MainGameCanvas.mapCount; ++i)
		{
			MainGameCanvas.mapTypes[i] = readByteAt(MainGameCanvas.mapData, n);
			++n;
		}
		MainGameCanvas.itemCount = MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n, 2);
		n += 2;
		MainGameCanvas.itemIds = new short[MainGameCanvas.itemCount];
		for (int j = 0; j < MainGameCanvas.itemCount; ++j)
		{
			MainGameCanvas.itemIds[j] = (short) MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n, 2);
			n += 2;
		}
		MainGameCanvas.actorCount = MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n, 2);
		n += 2;
		MainGameCanvas.actorOffsets = new int[MainGameCanvas.actorCount];
		MainGameCanvas.actorParams = new short[MainGameCanvas.actorCount * 4];
		MainGameCanvas.actorHp = new int[MainGameCanvas.actorCount];
		for (int k = 0; k < MainGameCanvas.actorCount; ++k)
		{
			MainGameCanvas.actorOffsets[k] = n;
			MainGameCanvas.actorHp[k] = MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n + 4, 4);
			MainGameCanvas.actorParams[k * 4 + 0] = (short) MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n + 10 + 3 + 1, 2);
			MainGameCanvas.actorParams[k * 4 + 1] = (short) MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n + 12 + 3 + 1, 2);
			MainGameCanvas.actorParams[k * 4 + 2] = (short) MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n + 14 + 3 + 1, 2);
			MainGameCanvas.actorParams[k * 4 + 3] = (short) MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n + 16 + 3 + 1, 2);
			// A record occupies its 16-bit length field plus 6 bytes: a length of 30 moves n on by
			// 36.
			n += 6 + MainGameCanvas.readUnsigned(MainGameCanvas.mapData, n, 2);
		}
		MainGameCanvas.mapDataPos = n;
		MainGameCanvas.actorTotal = MainGameCanvas.actorCount;
	}

	private static void clearMapState()
	{
		MainGameCanvas.mapCount = 0;
		MainGameCanvas.mapTypes = null;
		MainGameCanvas.actorCount = 0;
		MainGameCanvas.itemCount = 0;
		MainGameCanvas.itemIds = null;
		MainGameCanvas.actorHp = null;
		MainGameCanvas.actorOffsets = null;
		MainGameCanvas.actorParams = null;
	}

	private static void clearPatrolState()
	{
		MainGameCanvas.patrolCount = 0;
		MainGameCanvas.patrolX = null;
		MainGameCanvas.patrolLengths = null;
		MainGameCanvas.patrolPoints = null;
		MainGameCanvas.patrolPaths = null;
	}

	/**
	 * Reads from mapDataPos: a count byte, then per patrol a signed 16-bit value and a point-count
	 * byte, and per point a 16-bit value, a step-count byte and step-count × 10 raw bytes copied
	 * out. With count 0 the arrays stay cleared.
	 */
	private static void parsePatrols()
	{
		int n = MainGameCanvas.mapDataPos;
		MainGameCanvas.patrolCount = readByteAt(MainGameCanvas.mapData, n);
		if (MainGameCanvas.patrolCount == 0)
		{
			return;
		}
		++n;
		MainGameCanvas.patrolX = new short[MainGameCanvas.patrolCount];
		MainGameCanvas.patrolLengths = new short[MainGameCanvas.patrolCount];
		MainGameCanvas.patrolPoints = new short[MainGameCanvas.patrolCount][];
		MainGameCanvas.patrolPaths = new byte[MainGameCanvas.patrolCount][][];
		for (int i = 0; i < MainGameCanvas.patrolCount; ++i)
		{
			MainGameCanvas.patrolX[i] = readShortAt(MainGameCanvas.mapData, n);
			n += 2;
			final byte pointCount = readByteAt(MainGameCanvas.mapData, n);
			++n;
			MainGameCanvas.patrolLengths[i] = (short) pointCount;
			MainGameCanvas.patrolPoints[i] = new short[pointCount];
			MainGameCanvas.patrolPaths[i] = new byte[pointCount][];
			for (int j = 0; j < pointCount; ++j)
			{
				MainGameCanvas.patrolPoints[i][j] = readShortAt(MainGameCanvas.mapData, n);
				n += 2;
				final byte stepCount = readByteAt(MainGameCanvas.mapData, n);
				++n;
				MainGameCanvas.patrolPaths[i][j] = new byte[stepCount * 10];
				copyBytes(MainGameCanvas.mapData, n, MainGameCanvas.patrolPaths[i][j]);
				n += MainGameCanvas.patrolPaths[i][j].length;
			}
		}
	}

	private static void clearImageCache()
	{
		MainGameCanvas.imageCache = null;
		MainGameCanvas.spriteDefs = null;
		MainGameCanvas.spriteCount = 0;
		MainGameCanvas.spriteHeaders = null;
	}

	private static void unloadSprite(final int spriteId)
	{
		if (MainGameCanvas.spriteDefs == null)
		{
			return;
		}
		MainGameCanvas.spriteDefs[spriteId] = null;
	}

	/**
	 * Drops every sheet image the sprite references, including sheets other sprites share, and
	 * clears the frames of live actors using the sprite.
	 */
	private static void releaseSpriteImages(final int spriteId)
	{
		if (MainGameCanvas.spriteDefs == null || MainGameCanvas.spriteDefs[spriteId] == null)
		{
			return;
		}
		final AnimationData animationData = MainGameCanvas.spriteDefs[spriteId];
		for (int i = 0; i < animationData.indexTable.length; ++i)
		{
			final int image = animationData.indexTable[i];
			MainGameCanvas.imageCache[image] = null;
			for (int j = 0; j < MainGameCanvas.actorTotal; ++j)
			{
				if (MainGameCanvas.actors[j].spriteId == spriteId)
				{
					MainGameCanvas.actors[j].frames = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * On first use reads the sprite count from the pack to size the tables. Id 22 is redirected to
	 * currentStage. A definition is parsed once and kept, its images are ensured on each call, and
	 * exceptions are swallowed, so the result may be null.
	 */
	public static AnimationData loadAnimData(int spriteId)
	{
		try
		{
			if (MainGameCanvas.spriteDefs == null)
			{
				final DataInputStream openResource = openResource(MainGameCanvas.spriteDataPath);
				MainGameCanvas.spriteCount = openResource.readShort();
				openResource.close();
				MainGameCanvas.spriteDefs = new AnimationData[MainGameCanvas.spriteCount];
				MainGameCanvas.spriteHeaders = new int[MainGameCanvas.spriteCount];
			}
			if (spriteId == 22 && MainGameCanvas.currentStage != spriteId)
			{
				spriteId = (short) MainGameCanvas.currentStage;
			}
			if (MainGameCanvas.spriteDefs[spriteId] == null)
			{
				final DataInputStream pack = openPack(MainGameCanvas.spriteDataPath, spriteId);
				pack.readUnsignedShort();
				final AnimationData spriteDef = new AnimationData();
				spriteDef.load(pack);
				pack.close();
				MainGameCanvas.spriteDefs[spriteId] = spriteDef;
				MainGameCanvas.spriteHeaders[spriteId] = spriteDef.header;
			}
			loadSpriteImages(spriteId);
		}
		catch (Exception ex)
		{
		}
		return MainGameCanvas.spriteDefs[spriteId];
	}

	/**
	 * Header bit 0x1 marks a sprite with no sheet images to load; otherwise each referenced sheet
	 * is loaded from '/' plus its name if not cached.
	 */
	public static void loadSpriteImages(final int spriteId)
	{
		if (MainGameCanvas.imageCache == null)
		{
			MainGameCanvas.imageCache = new Image[MainGameCanvas.spriteImageNames.length];
		}
		final AnimationData animationData = MainGameCanvas.spriteDefs[spriteId];
		if ((animationData.header & 0x1) == 0x0)
		{
			for (int i = 0; i < animationData.indexTable.length; ++i)
			{
				final int image = animationData.indexTable[i];
				try
				{
					if (MainGameCanvas.imageCache[image] == null)
					{
						MainGameCanvas.imageCache[image] = Image.createImage("/" + MainGameCanvas.spriteImageNames[image]);
					}
				}
				catch (IOException ex)
				{
					Log.logError(ex, "  image");
				}
			}
		}
	}

	/**
	 * Releases and unlinks every slot but keeps the pool arrays for reuse.
	 */
	private static void clearActorPool()
	{
		MainGameCanvas.drawCount = 0;
		MainGameCanvas.actorTotal = 0;
		for (int i = 0; i < MainGameCanvas.actorCapacity; ++i)
		{
			MainGameCanvas.actors[i].release();
			MainGameCanvas.actors[i].frames = null;
			MainGameCanvas.actors[i].index = -1;
		}
	}

	/**
	 * freeActorIndex starts at capacity, meaning no spawned actors are pending; spawnActor counts
	 * it down.
	 */
	private static void initActorPool()
	{
		MainGameCanvas.drawCount = 0;
		MainGameCanvas.actorTotal = 0;
		MainGameCanvas.actors = new Actor[MainGameCanvas.actorCapacity];
		MainGameCanvas.drawList = new Actor[MainGameCanvas.actorCapacity];
		for (int i = 0; i < MainGameCanvas.actorCapacity; ++i)
		{
			MainGameCanvas.actors[i] = new Actor();
			MainGameCanvas.actors[i].index = -1;
		}
		MainGameCanvas.freeActorIndex = MainGameCanvas.actorCapacity;
		MainGameCanvas.pendingSpawns = 0;
	}

	/**
	 * Takes the highest free slot; the actor stays outside the live range until the next
	 * updateGame moves it in, so it is not updated or drawn in the frame it was spawned.
	 */
	public static Actor spawnActor(final int spriteId, final int anim)
	{
		loadAnimData(spriteId);
		loadSpriteImages(spriteId);
		--MainGameCanvas.freeActorIndex;
		final Actor actor = MainGameCanvas.actors[MainGameCanvas.freeActorIndex].spawn(MainGameCanvas.freeActorIndex, spriteId, anim);
		MainGameCanvas.actors[MainGameCanvas.freeActorIndex].reset();
		++MainGameCanvas.pendingSpawns;
		return actor;
	}

	private static void swapActors(final Actor[] list, final int a, final int b)
	{
		final Actor actor = list[b];
		list[b] = list[a];
		list[a] = actor;
	}

	public static Actor getActor(final int index)
	{
		return MainGameCanvas.actors[index];
	}

	/**
	 * Map actors (index below actorCount) keep their slot: they are released and given flag 28.
	 * Spawned actors are released and moved toward the end of the live range, which then shrinks
	 * by one. The draw list is rebuilt either way.
	 */
	private static void removeActor(final int n)
	{
		if (n < MainGameCanvas.actorCount)
		{
			MainGameCanvas.actors[n].release();
			MainGameCanvas.actors[n].index = n;
			MainGameCanvas.actors[n].setFlag(28, true);
		}
		else
		{
			for (int n2 = n; n2 < MainGameCanvas.actorTotal && n < MainGameCanvas.actorTotal; ++n2)
			{
				if (MainGameCanvas.actors[n2].index > -1)
				{
					--MainGameCanvas.actors[n2 + 1].index;
					MainGameCanvas.actors[n2].index = -1;
					MainGameCanvas.actors[n2].release();
					final Actor actor = MainGameCanvas.actors[n2 + 1];
					MainGameCanvas.actors[n2 + 1] = MainGameCanvas.actors[n2];
					MainGameCanvas.actors[n2] = actor;
				}
			}
			--MainGameCanvas.actorTotal;
		}
		rebuildDrawList();
	}

	/**
	 * An actor is drawn only with a valid index, no flag 80, an animation, and header bit 0x1
	 * clear.
	 */
	private static void addToDrawList(final int index)
	{
		final Actor actor = MainGameCanvas.actors[index];
		if (actor.index > -1 && !actor.hasFlag(80) && actor.animation != null && (actor.animation.header & 0x1) == 0x0)
		{
			MainGameCanvas.drawList[MainGameCanvas.drawCount] = actor;
			++MainGameCanvas.drawCount;
		}
	}

	public static void rebuildDrawList()
	{
		MainGameCanvas.drawCount = 0;
		for (int i = 0; i < MainGameCanvas.actorTotal; ++i)
		{
			addToDrawList(i);
		}
	}

	/**
	 * Wraps on '^' at screen width and shows the first page; keys are reset so the press that
	 * opened it does not turn the page.
	 */
	public static void showDialog(final String dialogSpeaker, final String text)
	{
		MainGameCanvas.dialogVisible = true;
		MainGameCanvas.dialogDone = false;
		MainGameCanvas.dialogLineIndex = 0;
		MainGameCanvas.dialogSpeaker = dialogSpeaker;
		MainGameCanvas.dialogLines = TextUtil.wrapText(text, MainGameCanvas.textFont, 176, '^');
		MainGameCanvas.dialogLineCount = MainGameCanvas.dialogLines.length;
		GameCanvas.resetKeys();
	}

	private static void drawDialog(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		if (!MainGameCanvas.dialogVisible)
		{
			return;
		}
		if (MainGameCanvas.dialogPortrait != null)
		{
			spriteDrawer.drawAt(MainGameCanvas.dialogPortrait, 2, 11, 0, 0);
			graphics.setColor(0);
			graphics.fillRect(60, MainGameCanvas.dialogBoxY, MainGameCanvas.dialogBoxW, MainGameCanvas.dialogTextH);
			graphics.setColor(13027014);
			graphics.drawRect(60, MainGameCanvas.dialogBoxY, MainGameCanvas.dialogBoxW, MainGameCanvas.dialogTextH);
			graphics.setColor(15975197);
			graphics.drawString(MainGameCanvas.dialogSpeaker, 62, MainGameCanvas.dialogBoxY + 2, 0);
		}
		graphics.setColor(0);
		graphics.fillRect(-2, 69, 178, MainGameCanvas.dialogBoxH);
		graphics.setColor(13027014);
		graphics.drawRect(-2, 69, 178, MainGameCanvas.dialogBoxH);
		graphics.setColor(16777215);
		for (int i = 0; i < 2; ++i)
		{
			final int n = MainGameCanvas.dialogLineIndex * 2 + i;
			if (n < MainGameCanvas.dialogLineCount)
			{
				graphics.drawString(MainGameCanvas.dialogLines[n], 0, 69 + MainGameCanvas.lineHeight * i + 2, 0);
			}
		}
	}

	private static void closeDialog()
	{
		MainGameCanvas.dialogVisible = false;
		MainGameCanvas.dialogDone = true;
		MainGameCanvas.dialogLineIndex = 0;
		MainGameCanvas.dialogLineCount = 0;
	}

	public static void clearDialog()
	{
		closeDialog();
		MainGameCanvas.dialogSpeaker = null;
		MainGameCanvas.dialogLines = null;
		MainGameCanvas.dialogPortrait = null;
	}

	/**
	 * A key within mask 16 turns the page; the page count is lines / 2 rounded up, so 5 lines give
	 * 3 pages. On the last page it only sets dialogDone; the box stays visible until closeDialog
	 * or clearDialog.
	 */
	private static void updateDialog()
	{
		if (!GameCanvas.isKeyPressed(16))
		{
			return;
		}
		GameCanvas.resetKeys();
		if (MainGameCanvas.dialogLineIndex + 1 < MainGameCanvas.dialogLineCount / 2 + ((MainGameCanvas.dialogLineCount % 2 != 0) ? 1 : 0))
		{
			++MainGameCanvas.dialogLineIndex;
		}
		else
		{
			MainGameCanvas.dialogDone = true;
		}
	}

	/**
	 * Marks a fade as running with mode −1, which drawFade skips; updateFade takes the even branch
	 * and ends it on its next tick, so input and play pause for that one tick.
	 */
	private static void resetFade()
	{
		MainGameCanvas.fadeMode = -1;
		MainGameCanvas.fadeLevel = 0;
		MainGameCanvas.fading = true;
		MainGameCanvas.fadeDone = false;
	}

	/**
	 * Odd modes start empty at level 0, even modes start full at level 10.
	 */
	public static void startFadeEffect(final int fadeMode)
	{
		MainGameCanvas.fadeMode = fadeMode;
		MainGameCanvas.fadeLevel = 10;
		if (fadeMode % 2 == 1)
		{
			MainGameCanvas.fadeLevel = 0;
		}
		MainGameCanvas.fading = true;
		MainGameCanvas.fadeDone = false;
	}

	/**
	 * Odd modes grow by one per tick and stop at 10; even modes shrink by one and stop once below
	 * 0.
	 */
	private static void updateFade()
	{
		if (MainGameCanvas.fading)
		{
			if (MainGameCanvas.fadeMode % 2 == 1)
			{
				++MainGameCanvas.fadeLevel;
				if (MainGameCanvas.fadeLevel >= 10)
				{
					MainGameCanvas.fadeDone = true;
					MainGameCanvas.fading = false;
					MainGameCanvas.fadeLevel = 10;
				}
			}
			else
			{
				--MainGameCanvas.fadeLevel;
				if (MainGameCanvas.fadeLevel < 0)
				{
					MainGameCanvas.fadeDone = true;
					MainGameCanvas.fading = false;
					MainGameCanvas.fadeLevel = 0;
				}
			}
		}
	}

	/**
	 * While running, a rectangle from the top-left scales with the level: level 5 gives 32768 of
	 * 65536, an 88×104 box. After an odd mode finishes the screen stays fully covered until
	 * fadeMode changes.
	 */
	private static void drawFade(final Graphics graphics)
	{
		if (MainGameCanvas.fadeMode == -1)
		{
			return;
		}
		graphics.setColor(592137);
		final int min = Math.min(MainGameCanvas.fadeLevel * 65536 / 10, 65536);
		if (!MainGameCanvas.fadeDone)
		{
			graphics.fillRect(0, 0, 176 * min / 65536, 208 * min / 65536);
		}
		else if (MainGameCanvas.fadeMode % 2 == 1)
		{
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	private static void initCamera()
	{
		MainGameCanvas.camera = new PositionAnimator(0, 0, 176, 208, 88, 104);
		MainGameCanvas.camera.setBounds(0, 0, MainGameCanvas.mapPixelW, MainGameCanvas.mapPixelH);
	}

	/**
	 * Clamps the rectangle to the map, then widens it to at least the camera size; the last two
	 * arguments are right and bottom edges. Left 100 and right 200 with a 176-wide camera become
	 * 100 to 276.
	 */
	public static void setCameraBounds(int n, int n2, int mapPixelW, int mapPixelH)
	{
		if (n < 0)
		{
			n = 0;
		}
		if (n2 < 0)
		{
			n2 = 0;
		}
		if (mapPixelW > MainGameCanvas.mapPixelW)
		{
			mapPixelW = MainGameCanvas.mapPixelW;
		}
		if (mapPixelH > MainGameCanvas.mapPixelH)
		{
			mapPixelH = MainGameCanvas.mapPixelH;
		}
		if (mapPixelW - n < MainGameCanvas.camera.width)
		{
			mapPixelW = n + MainGameCanvas.camera.width;
		}
		if (mapPixelH - n2 < MainGameCanvas.camera.height)
		{
			mapPixelH = n2 + MainGameCanvas.camera.height;
		}
		System.out.println(n + " " + n2 + " " + mapPixelW + " " + mapPixelH);
		MainGameCanvas.camera.setBounds(n, n2, mapPixelW, mapPixelH);
	}

	/**
	 * A null hero is replaced by a plain Actor so the camera always has a target; the camera snaps
	 * to it and the map is marked for a full redraw.
	 */
	private static void setHeroActor(final Actor heroActor)
	{
		MainGameCanvas.heroActor = heroActor;
		if (MainGameCanvas.heroActor == null)
		{
			MainGameCanvas.heroActor = new Actor();
		}
		MainGameCanvas.camera.setTargetX(MainGameCanvas.heroActor.posX, 0, 0, true);
		MainGameCanvas.camera.setTargetY(MainGameCanvas.heroActor.centerY, 0, 0, true);
		MainGameCanvas.cameraSettled = MainGameCanvas.camera.step();
		MainGameCanvas.mapDirty = true;
	}

	private static void clearCamera()
	{
		MainGameCanvas.camera = null;
		MainGameCanvas.heroActor = null;
	}

	private static void clearMapBuffers()
	{
		MainGameCanvas.tilesetColumns = null;
		MainGameCanvas.layerRows = null;
		MainGameCanvas.layerCols = null;
		MainGameCanvas.tileBlockW = null;
		MainGameCanvas.tileBlockH = null;
		MainGameCanvas.tileLayers = null;
	}

	/**
	 * Reads the layer count, then per layer a flag byte, 16-bit columns and rows, tile width and
	 * height bytes, and the cells row by row. Also sets stageId.
	 */
	private static void loadStageData(final short stageId)
	{
		try
		{
			MainGameCanvas.stageId = stageId;
			final DataInputStream pack = openPack(MainGameCanvas.stageDataPath, stageId);
			MainGameCanvas.layerCount = pack.readUnsignedByte();
			MainGameCanvas.layerFlags = new byte[MainGameCanvas.layerCount];
			MainGameCanvas.layerRows = new short[MainGameCanvas.layerCount];
			MainGameCanvas.layerCols = new short[MainGameCanvas.layerCount];
			MainGameCanvas.tileBlockW = new byte[MainGameCanvas.layerCount];
			MainGameCanvas.tileBlockH = new byte[MainGameCanvas.layerCount];
			MainGameCanvas.tileLayers = new short[MainGameCanvas.layerCount][][];
			for (int i = 0; i < MainGameCanvas.layerCount; ++i)
			{
				MainGameCanvas.layerFlags[i] = pack.readByte();
				MainGameCanvas.layerCols[i] = pack.readShort();
				MainGameCanvas.layerRows[i] = pack.readShort();
				MainGameCanvas.tileBlockW[i] = pack.readByte();
				MainGameCanvas.tileBlockH[i] = pack.readByte();
				MainGameCanvas.tileLayers[i] = new short[MainGameCanvas.layerRows[i]][MainGameCanvas.layerCols[i]];
				// The last layer stores one byte per cell, the others two.
				if (i + 1 == MainGameCanvas.layerCount)
				{
					for (int j = 0; j < MainGameCanvas.layerRows[i]; ++j)
					{
						for (int k = 0; k < MainGameCanvas.layerCols[i]; ++k)
						{
							MainGameCanvas.tileLayers[i][j][k] = (short) pack.readByte();
						}
					}
				}
				else
				{
					for (int l = 0; l < MainGameCanvas.layerRows[i]; ++l)
					{
						for (int n = 0; n < MainGameCanvas.layerCols[i]; ++n)
						{
							MainGameCanvas.tileLayers[i][l][n] = pack.readShort();
						}
					}
				}
			}
			pack.close();
			System.gc();
		}
		catch (Exception ex2)
		{
			Log.logError(ex2, "");
		}
	}

	/**
	 * Layer 0 sets the map and tile size and layer 2 its own grid, so the stage needs at least
	 * three layers. The buffer is the screen rounded to whole tiles plus one tile: 16-pixel tiles
	 * give 192×224, that is 12 columns and 14 rows.
	 */
	private static void initStageLayers()
	{
		MainGameCanvas.mapRows = MainGameCanvas.layerRows[0];
		MainGameCanvas.mapCols = MainGameCanvas.layerCols[0];
		MainGameCanvas.tileW = MainGameCanvas.tileBlockW[0];
		MainGameCanvas.tileH = MainGameCanvas.tileBlockH[0];
		MainGameCanvas.mapPixelW = MainGameCanvas.mapCols * MainGameCanvas.tileW;
		MainGameCanvas.mapPixelH = MainGameCanvas.mapRows * MainGameCanvas.tileH;
		MainGameCanvas.layer2Rows = MainGameCanvas.layerRows[2];
		MainGameCanvas.layer2Cols = MainGameCanvas.layerCols[2];
		MainGameCanvas.layer2TileW = MainGameCanvas.tileBlockW[2];
		MainGameCanvas.layer2TileH = MainGameCanvas.tileBlockH[2];
		MainGameCanvas.layer2Size = MainGameCanvas.layer2Rows * MainGameCanvas.layer2TileW;
		MainGameCanvas.bufferW = (176 + 176 % MainGameCanvas.tileW) / MainGameCanvas.tileW * MainGameCanvas.tileW + MainGameCanvas.tileW;
		MainGameCanvas.bufferH = (208 + 208 % MainGameCanvas.tileH) / MainGameCanvas.tileH * MainGameCanvas.tileH + MainGameCanvas.tileH;
		MainGameCanvas.bufferRowCount = MainGameCanvas.bufferH / MainGameCanvas.tileH;
		MainGameCanvas.bufferColCount = MainGameCanvas.bufferW / MainGameCanvas.tileW;
		if (MainGameCanvas.useBuffer)
		{
			MainGameCanvas.mapBuffer = Image.createImage(MainGameCanvas.bufferW, MainGameCanvas.bufferH);
			MainGameCanvas.mapBufferGraphics = MainGameCanvas.mapBuffer.getGraphics();
		}
		loadTilesetImages();
		MainGameCanvas.isoMap = (MainGameCanvas.layerFlags[MainGameCanvas.layerCount - 1] == 1);
		if (MainGameCanvas.isoMap)
		{
			MainGameCanvas.tileShiftX = 4;
			MainGameCanvas.tileShiftY = 3;
		}
		else
		{
			MainGameCanvas.tileShiftX = 4;
			MainGameCanvas.tileShiftY = 4;
		}
		MainGameCanvas.mapDirty = true;
	}

	/**
	 * One image per tileset slot of the stage; a slot repeating the previous id shares its Image.
	 * Columns per image use tileBlockW of the same index, so slot i is paired with layer i.
	 */
	private static void loadTilesetImages()
	{
		MainGameCanvas.tileImages = new Image[MainGameCanvas.stageTilesets[MainGameCanvas.stageId].length];
		MainGameCanvas.tilesetColumns = new byte[MainGameCanvas.tileImages.length];
		for (int i = 0; i < MainGameCanvas.tileImages.length; ++i)
		{
			try
			{
				final short n = MainGameCanvas.stageTilesets[MainGameCanvas.stageId][i];
				if (i > 0 && MainGameCanvas.stageTilesets[MainGameCanvas.stageId][i - 1] == n)
				{
					MainGameCanvas.tileImages[i] = MainGameCanvas.tileImages[i - 1];
				}
				else
				{
					MainGameCanvas.tileImages[i] = Image.createImage("/" + MainGameCanvas.tilesetPaths[n]);
				}
			}
			catch (IOException ex)
			{
				Log.logError(ex, "/" + MainGameCanvas.tilesetPaths[MainGameCanvas.stageTilesets[MainGameCanvas.stageId][i]]);
			}
			MainGameCanvas.tilesetColumns[i] = (byte) (MainGameCanvas.tileImages[i].getWidth() / MainGameCanvas.tileBlockW[i]);
		}
	}

	private static void unloadStage()
	{
		MainGameCanvas.tileLayers = null;
		MainGameCanvas.tileImages = null;
		MainGameCanvas.layerRows = null;
		MainGameCanvas.layerCols = null;
		MainGameCanvas.tileBlockW = null;
		MainGameCanvas.tileBlockH = null;
		MainGameCanvas.mapBuffer = null;
		MainGameCanvas.mapBufferGraphics = null;
		MainGameCanvas.mapBufferRenderer = null;
		System.gc();
	}

	/**
	 * Finds the visible tile range clamped to the map. With the buffer, a dirty map redraws the
	 * whole range, otherwise only edge columns and rows are drawn; the buffer is then copied
	 * wrap-around in one, two or four pieces. With bufferW 192 and viewX 300, srcX is 108 and endX
	 * 92, so 84 pixels come from x 108 and 92 from x 0, placed at screen x 84.
	 */
	private void drawMap(final SpriteDrawer spriteDrawer, final Graphics graphics)
	{
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int viewX = MainGameCanvas.camera.getX();
		final int viewY = MainGameCanvas.camera.getY();
		final int viewWidth = MainGameCanvas.camera.width;
		final int viewHeight = MainGameCanvas.camera.height;
		int firstCol = viewX >> MainGameCanvas.tileShiftX;
		int lastCol = viewX + viewWidth >> MainGameCanvas.tileShiftX;
		int firstRow = viewY / MainGameCanvas.tileH;
		int lastRow = viewY + viewHeight >> MainGameCanvas.tileShiftY;
		if (firstRow < 0)
		{
			firstRow = 0;
		}
		if (lastRow >= MainGameCanvas.mapRows)
		{
			lastRow = MainGameCanvas.mapRows - 1;
		}
		if (firstCol < 0)
		{
			firstCol = 0;
		}
		if (lastCol >= MainGameCanvas.mapCols)
		{
			lastCol = MainGameCanvas.mapCols - 1;
		}
		if (MainGameCanvas.useBuffer)
		{
			// A new drawer for the buffer is created on every frame.
			MainGameCanvas.mapBufferRenderer = createDrawer(MainGameCanvas.mapBufferGraphics);
			if (MainGameCanvas.mapDirty)
			{
				MainGameCanvas.viewLeft = firstCol;
				MainGameCanvas.viewRight = lastCol;
				MainGameCanvas.viewTop = firstRow;
				MainGameCanvas.viewBottom = lastRow;
				drawTileRange(MainGameCanvas.mapBufferRenderer, MainGameCanvas.mapBufferGraphics, MainGameCanvas.viewLeft, MainGameCanvas.viewTop, MainGameCanvas.viewRight, MainGameCanvas.viewBottom, true, 0, 0);
				MainGameCanvas.mapDirty = false;
			}
			else
			{
				// Only the newly exposed columns and rows are drawn into the wrapping buffer.
				if (firstCol != MainGameCanvas.viewLeft || lastCol != MainGameCanvas.viewRight)
				{
					if (lastCol > MainGameCanvas.viewRight)
					{
						drawTileRange(MainGameCanvas.mapBufferRenderer, MainGameCanvas.mapBufferGraphics, MainGameCanvas.viewRight + 1, firstRow, lastCol, lastRow, true, 0, 0);
					}
					else
					{
						drawTileRange(MainGameCanvas.mapBufferRenderer, MainGameCanvas.mapBufferGraphics, firstCol, firstRow, MainGameCanvas.viewLeft - 1, lastRow, true, 0, 0);
					}
					MainGameCanvas.viewLeft = firstCol;
					MainGameCanvas.viewRight = lastCol;
				}
				if (firstRow != MainGameCanvas.viewTop || lastRow != MainGameCanvas.viewBottom)
				{
					if (lastRow > MainGameCanvas.viewBottom)
					{
						drawTileRange(MainGameCanvas.mapBufferRenderer, MainGameCanvas.mapBufferGraphics, firstCol, MainGameCanvas.viewBottom + 1, lastCol, lastRow, true, 0, 0);
					}
					else
					{
						drawTileRange(MainGameCanvas.mapBufferRenderer, MainGameCanvas.mapBufferGraphics, firstCol, firstRow, lastCol, MainGameCanvas.viewTop - 1, true, 0, 0);
					}
					MainGameCanvas.viewTop = firstRow;
					MainGameCanvas.viewBottom = lastRow;
				}
			}
			// The view's start and end positions inside the buffer; an end smaller than its start
			// means the view wraps past that edge.
			final int srcX = viewX % MainGameCanvas.bufferW;
			final int srcY = viewY % MainGameCanvas.bufferH;
			final int endX = (viewX + viewWidth) % MainGameCanvas.bufferW;
			final int endY = (viewY + viewHeight) % MainGameCanvas.bufferH;
			if (endX > srcX)
			{
				if (endY > srcY)
				{
					spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, srcY, viewWidth, viewHeight, 0, 0, 0, 0);
				}
				else
				{
					spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, srcY, viewWidth, viewHeight - endY, 0, 0, 0, 0);
					spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, 0, viewWidth, endY, 0, 0, viewHeight - endY, 0);
				}
			}
			else if (endY > srcY)
			{
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, srcY, viewWidth - endX, viewHeight, 0, 0, 0, 0);
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, 0, srcY, endX, viewHeight, 0, viewWidth - endX, 0, 0);
			}
			else
			{
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0, 0, 0);
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, srcX, 0, viewWidth - endX, endY, 0, 0, viewHeight - endY, 0);
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, 0, srcY, endX, viewHeight - endY, 0, viewWidth - endX, 0, 0);
				spriteDrawer.drawRegion(MainGameCanvas.mapBuffer, 0, 0, endX, endY, 0, viewWidth - endX, viewHeight - endY, 0);
			}
		}
		else
		{
			drawTileRange(spriteDrawer, graphics, firstCol, firstRow, lastCol, lastRow, false, viewX, viewY);
		}
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Draws layers 0 and 1 over the inclusive range. A cell of 0x2005 is tile 4 with transform 2,
	 * taken from tile column 4 mod columns and row 4 / columns of the tileset. Buffer mode places
	 * tiles at their cell modulo the buffer size; screen mode subtracts the view origin.
	 */
	private static void drawTileRange(final SpriteDrawer spriteDrawer, final Graphics graphics, final int firstCol, final int firstRow, final int lastCol, final int lastRow, final boolean toBuffer, final int viewX, final int viewY)
	{
		graphics.setColor(0);
		if (toBuffer)
		{
			for (int row = firstRow; row <= lastRow; ++row)
			{
				for (int col = firstCol; col <= lastCol; ++col)
				{
					final short groundCell = MainGameCanvas.tileLayers[0][row][col];
					final int groundTile = (groundCell & 0xfff) - 1;
					final int groundTransform = (groundCell & 0xf000) >> 12;
					final int groundX = col % MainGameCanvas.bufferColCount << MainGameCanvas.tileShiftX;
					final int groundY = row % MainGameCanvas.bufferRowCount << MainGameCanvas.tileShiftY;
					final int groundSrcX = groundTile % MainGameCanvas.tilesetColumns[0] << MainGameCanvas.tileShiftX;
					final int groundSrcY = groundTile / MainGameCanvas.tilesetColumns[0] << MainGameCanvas.tileShiftY;
					if (groundTile >= 0)
					{
						spriteDrawer.drawRegion(MainGameCanvas.tileImages[0], groundSrcX, groundSrcY, MainGameCanvas.tileW, MainGameCanvas.tileH, groundTransform, groundX, groundY, 0);
					}
					final short overlayCell = MainGameCanvas.tileLayers[1][row][col];
					final int overlayTile = (overlayCell & 0xfff) - 1;
					final int overlayTransform = (overlayCell & 0xf000) >> 12;
					final int overlayX = col % MainGameCanvas.bufferColCount << MainGameCanvas.tileShiftX;
					final int overlayY = row % MainGameCanvas.bufferRowCount << MainGameCanvas.tileShiftY;
					final int overlaySrcX = overlayTile % MainGameCanvas.tilesetColumns[1] << MainGameCanvas.tileShiftX;
					final int overlaySrcY = overlayTile / MainGameCanvas.tilesetColumns[1] << MainGameCanvas.tileShiftY;
					if (overlayTile >= 0)
					{
						spriteDrawer.drawRegion(MainGameCanvas.tileImages[1], overlaySrcX, overlaySrcY, MainGameCanvas.tileW, MainGameCanvas.tileH, overlayTransform, overlayX, overlayY, 0);
					}
				}
			}
		}
		else
		{
			for (int row = firstRow; row <= lastRow; ++row)
			{
				for (int col = firstCol; col <= lastCol; ++col)
				{
					final short groundCell = MainGameCanvas.tileLayers[0][row][col];
					final int groundTile = (groundCell & 0xfff) - 1;
					final int groundTransform = (groundCell & 0xf000) >> 12;
					final int groundX = col * MainGameCanvas.tileW - viewX;
					final int groundY = row * MainGameCanvas.tileH - viewY;
					final int groundSrcX = groundTile % MainGameCanvas.tilesetColumns[0] << MainGameCanvas.tileShiftX;
					final int groundSrcY = groundTile / MainGameCanvas.tilesetColumns[0] << MainGameCanvas.tileShiftY;
					if (groundTile >= 0)
					{
						spriteDrawer.drawRegion(MainGameCanvas.tileImages[0], groundSrcX, groundSrcY, MainGameCanvas.tileW, MainGameCanvas.tileH, groundTransform, groundX, groundY, 0);
					}
					final short overlayCell = MainGameCanvas.tileLayers[1][row][col];
					final int overlayTile = (overlayCell & 0xfff) - 1;
					final int overlayTransform = (overlayCell & 0xf000) >> 12;
					final int overlayX = (col << MainGameCanvas.tileShiftX) - viewX;
					final int overlayY = (row << MainGameCanvas.tileShiftY) - viewY;
					final int overlaySrcX = overlayTile % MainGameCanvas.tilesetColumns[1] << MainGameCanvas.tileShiftX;
					final int overlaySrcY = overlayTile / MainGameCanvas.tilesetColumns[1] << MainGameCanvas.tileShiftY;
					if (overlayTile >= 0)
					{
						spriteDrawer.drawRegion(MainGameCanvas.tileImages[1], overlaySrcX, overlaySrcY, MainGameCanvas.tileW, MainGameCanvas.tileH, overlayTransform, overlayX, overlayY, 0);
					}
				}
			}
		}
	}

	/**
	 * Writes the slot arrays, each after a count of 6, then stages, hero position, level, hp,
	 * energy and maxima taken from Actor.player, then the event flags after their count. loadGame
	 * reads in exactly this order, so both must change together.
	 */
	private static void saveGame()
	{
		try
		{
			final RecordWriter saveRecord = new RecordWriter("zgccl");
			saveRecord.writeShort(6);
			for (int i = 0; i < MainGameCanvas.slotGems.length; ++i)
			{
				saveRecord.writeShort(MainGameCanvas.slotGems[i]);
			}
			saveRecord.writeShort(6);
			for (int j = 0; j < MainGameCanvas.slotStages.length; ++j)
			{
				saveRecord.writeShort(MainGameCanvas.slotStages[j]);
			}
			saveRecord.writeShort(6);
			for (int k = 0; k < MainGameCanvas.slotUnlocked.length; ++k)
			{
				saveRecord.writeBoolean(MainGameCanvas.slotUnlocked[k]);
			}
			saveRecord.writeShort(6);
			for (int l = 0; l < MainGameCanvas.slotNames.length; ++l)
			{
				saveRecord.writeUTF(MainGameCanvas.slotNames[l]);
			}
			saveRecord.writeInt(MainGameCanvas.currentStage);
			saveRecord.writeInt(MainGameCanvas.stageId);
			saveRecord.writeInt(Actor.player.posX);
			saveRecord.writeInt(Actor.player.centerY);
			saveRecord.writeInt(Actor.player.level);
			saveRecord.writeInt(Actor.player.hp);
			saveRecord.writeInt(Actor.player.energy);
			saveRecord.writeInt(Actor.player.maxHp);
			saveRecord.writeInt(Actor.player.maxEnergy);
			saveRecord.writeShort(MainGameCanvas.eventFlags.length);
			for (int n = 0; n < MainGameCanvas.eventFlags.length; ++n)
			{
				saveRecord.writeShort(MainGameCanvas.eventFlags[n]);
			}
			saveRecord.flush();
		}
		catch (Exception ex2)
		{
			Log.logError(ex2, " ");
		}
	}

	/**
	 * Each array's length is read from the record before its values, and hero values go into the
	 * static hero fields; any failure is logged and leaves the later fields unchanged.
	 */
	private static void loadGame()
	{
		try
		{
			final DataReader dataReader = new DataReader("zgccl");
			for (short shortValue = dataReader.readShort(), n = 0; n < shortValue; ++n)
			{
				MainGameCanvas.slotGems[n] = dataReader.readShort();
			}
			for (short shortValue2 = dataReader.readShort(), n2 = 0; n2 < shortValue2; ++n2)
			{
				MainGameCanvas.slotStages[n2] = dataReader.readShort();
			}
			for (short shortValue3 = dataReader.readShort(), n3 = 0; n3 < shortValue3; ++n3)
			{
				MainGameCanvas.slotUnlocked[n3] = dataReader.readBoolean();
			}
			for (short shortValue4 = dataReader.readShort(), n4 = 0; n4 < shortValue4; ++n4)
			{
				MainGameCanvas.slotNames[n4] = dataReader.readString();
			}
			MainGameCanvas.currentStage = dataReader.readInt();
			MainGameCanvas.stageId = (short) dataReader.readInt();
			MainGameCanvas.heroX = dataReader.readInt();
			MainGameCanvas.heroY = dataReader.readInt();
			MainGameCanvas.heroLevel = dataReader.readInt();
			MainGameCanvas.heroHp = dataReader.readInt();
			MainGameCanvas.heroEnergy = dataReader.readInt();
			MainGameCanvas.heroMaxHp = dataReader.readInt();
			MainGameCanvas.heroMaxEnergy = dataReader.readInt();
			for (short shortValue5 = dataReader.readShort(), n5 = 0; n5 < shortValue5; ++n5)
			{
				MainGameCanvas.eventFlags[n5] = dataReader.readShort();
			}
			dataReader.close();
		}
		catch (Exception ex2)
		{
			Log.logError(ex2, "!");
		}
	}

	/**
	 * Opens without creating; a missing store or any error counts as no save.
	 */
	private static boolean hasSaveRecord()
	{
		try
		{
			final RecordStore openRecordStore = RecordStore.openRecordStore("zgccl", false);
			final boolean saved = openRecordStore.getNumRecords() > 0;
			openRecordStore.closeRecordStore();
			return saved;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Maps a pixel to a diamond cell of layer 2. It centres a tile-sized box on the point's tile
	 * and tests |dx|·tileH/2 + |dy|·tileW/2 ≤ tileW·tileH/4; inside gives column x / tileW and
	 * even row 2·(y / tileH), outside re-bins with a half-tile shift into the odd row. Column goes
	 * in the high 16 bits, row in the low.
	 */
	private static int isoCellIndex(final int n, final int n2)
	{
		final int n3 = n / MainGameCanvas.layer2TileW * MainGameCanvas.layer2TileW + MainGameCanvas.layer2TileW / 2;
		final int n4 = n2 / MainGameCanvas.layer2TileH * MainGameCanvas.layer2TileH + MainGameCanvas.layer2TileH / 2;
		final int n5 = (n - n3) * MainGameCanvas.layer2TileH / 2;
		final int n6 = (n2 - n4) * MainGameCanvas.layer2TileW / 2;
		int n8;
		int n9;
		if (Math.abs(n5) + Math.abs(n6) <= MainGameCanvas.layer2TileW * MainGameCanvas.layer2TileH / 4)
		{
			n9 = n / MainGameCanvas.layer2TileW;
			n8 = n2 / MainGameCanvas.layer2TileH * 2;
		}
		else
		{
			final int n10 = n - MainGameCanvas.layer2TileW / 2;
			final int n11 = n2 - MainGameCanvas.layer2TileH / 2;
			n9 = n10 / MainGameCanvas.layer2TileW;
			n8 = n11 / MainGameCanvas.layer2TileH * 2 + 1;
		}
		return n9 << 16 | n8;
	}

	/**
	 * Packs x / tileW into the high 16 bits and y / tileH into the low; (40, 70) with 16-pixel
	 * tiles gives 0x20004.
	 */
	private static int cellIndex(final int x, final int y)
	{
		return x / MainGameCanvas.tileW << 16 | y / MainGameCanvas.tileH;
	}

	/**
	 * Shifts the point into positive range by the map size, then projects onto the two diagonal
	 * axes in half-tile units: y plus x/2 and y minus x/2, each divided by half the tile width.
	 * The first value goes into the high 16 bits.
	 */
	public static int cellCoordKey(final int n, final int n2)
	{
		final int n3 = n + MainGameCanvas.mapPixelW;
		final int n4 = n2 + (MainGameCanvas.mapPixelH + (MainGameCanvas.layer2TileH >> 1));
		final int n5 = MainGameCanvas.layer2TileW >> 1;
		final int n6 = n3 >> 1;
		return ((n4 + n6) / n5 << 16) + (n4 - n6) / n5;
	}

	/**
	 * Returns the stored cell value minus 1, or −1 outside the grid. byCell takes x and y as
	 * column and row on the map size; layer 2 uses its own size with pixel input, optionally
	 * through the diamond lookup; other layers convert pixels with cellIndex. Transform bits are
	 * not masked off.
	 */
	public static int tileIndexAt(final int x, final int y, final int layer, final boolean iso, final boolean byCell)
	{
		if (byCell)
		{
			if (x >= 0 && y >= 0 && x < MainGameCanvas.mapCols && y < MainGameCanvas.mapRows)
			{
				return MainGameCanvas.tileLayers[layer][y][x] - 1;
			}
			return -1;
		}
		if (layer == 2)
		{
			int cell = cellIndex(x, y);
			if (iso)
			{
				cell = isoCellIndex(x, y);
			}
			final int col = (cell & ~0xffff) >> 16;
			final int row = cell & 0xffff;
			if (col >= 0 && row >= 0 && col < MainGameCanvas.layer2Cols && row < MainGameCanvas.layer2Rows)
			{
				return MainGameCanvas.tileLayers[layer][row][col] - 1;
			}
			return -1;
		}
		final int cell = cellIndex(x, y);
		final int col = (cell & ~0xffff) >> 16;
		final int row = cell & 0xffff;
		if (col >= 0 && row >= 0 && col < MainGameCanvas.mapCols && row < MainGameCanvas.mapRows)
		{
			return MainGameCanvas.tileLayers[layer][row][col] - 1;
		}
		return -1;
	}

	/**
	 * Non-isometric maps merge-sort by centerY × depthScale, ascending. Isometric maps compare
	 * pairs by their diagonal footprints (cellCoordKey plus hitBox width and height) and swap a
	 * pair when the first reaches past the second's start on both axes while starting at or past
	 * its end on one.
	 */
	private void sortActorsByDepth(final Actor[] array, final int n)
	{
		if (n > 1)
		{
			final Actor[] array2 = new Actor[n >> 1];
			final Actor[] array3 = new Actor[n - (n >> 1)];
			for (int i = 0; i < n >> 1; ++i)
			{
				array2[i] = array[i];
			}
			for (int j = n >> 1; j < n; ++j)
			{
				array3[j - (n >> 1)] = array[j];
			}
			sortActorsByDepth(array2, n >> 1);
			sortActorsByDepth(array3, n - (n >> 1));
			if (MainGameCanvas.isoMap)
			{
				for (int k = 0; k < n; ++k)
				{
					for (int l = k + 1; l < n; ++l)
					{
						final int key = cellCoordKey(array[k].posX, array[k].centerY * array[k].depthScale);
						final short rowA = (short) (key & 0xffff);
						final short colA = (short) (key >> 16 & 0xffff);
						final int colEndA = colA + array[k].hitBox[2];
						final int rowEndA = rowA + array[k].hitBox[3];
						final int key2 = cellCoordKey(array[l].posX, array[l].centerY * array[l].depthScale);
						final short rowB = (short) (key2 & 0xffff);
						final short colB = (short) (key2 >> 16 & 0xffff);
						final int colEndB = colB + array[l].hitBox[2];
						final int rowEndB = rowB + array[l].hitBox[3];
						if (rowEndA > rowB && colEndA > colB && (rowA >= rowEndB || colA >= colEndB))
						{
							final Actor actor = array[l];
							array[l] = array[k];
							array[k] = actor;
						}
					}
				}
			}
			else
			{
				mergeActors(array, array2, array3, n >> 1, n - (n >> 1));
			}
		}
	}

	/**
	 * Merges two sorted halves; isBefore's ≤ takes the left element on ties, keeping equal depths
	 * in their earlier order.
	 */
	private void mergeActors(final Actor[] array, final Actor[] array2, final Actor[] array3, final int n, final int n2)
	{
		int n3 = 0;
		int n4 = 0;
		for (int i = 0; i < n + n2; ++i)
		{
			if (n3 < n && n4 < n2 && isBefore(array2[n3], array3[n4]))
			{
				array[i] = array2[n3];
				++n3;
			}
			else if (n3 < n && n4 < n2 && !isBefore(array2[n3], array3[n4]))
			{
				array[i] = array3[n4];
				++n4;
			}
			else if (n3 >= n)
			{
				array[i] = array3[n4];
				++n4;
			}
			else if (n4 >= n2)
			{
				array[i] = array2[n3];
				++n3;
			}
		}
	}

	private static boolean isBefore(final Actor actor, final Actor actor2)
	{
		return actor.centerY * actor.depthScale <= actor2.centerY * actor2.depthScale;
	}

	/**
	 * Big-endian signed 16 bits: bytes 0xFF 0xFE give −2.
	 */
	public static short readShortAt(final byte[] data, final int pos)
	{
		return (short) ((data[pos] << 8) + (data[pos + 1] & 0xFF));
	}

	/**
	 * Returns the byte signed, so values above 127 come back negative.
	 */
	public static byte readByteAt(final byte[] data, final int pos)
	{
		return data[pos];
	}

	private static byte[] copyBytes(final byte[] src, final int srcPos, final byte[] dest)
	{
		System.arraycopy(src, srcPos, dest, 0, dest.length);
		return dest;
	}

	/**
	 * Reads three tables from one resource: sprite sheet names, tileset paths, and per stage a
	 * list of tileset ids whose shared length is stored once as a byte one greater than the count.
	 * A read error is logged and leaves the later tables unset; close also clears packIndex.
	 */
	private static void loadStringTables()
	{
		final DataInputStream openResource = openResource("/i");
		try
		{
			final short n = openResource.readShort();
			MainGameCanvas.spriteImageNames = new String[n];
			for (int i = 0; i < n; ++i)
			{
				MainGameCanvas.spriteImageNames[i] = openResource.readUTF();
			}
			final short n2 = openResource.readShort();
			MainGameCanvas.tilesetPaths = new String[n2];
			for (int j = 0; j < n2; ++j)
			{
				MainGameCanvas.tilesetPaths[j] = openResource.readUTF();
			}
			final short n3 = openResource.readShort();
			MainGameCanvas.stageTilesets = new short[n3][];
			final int n4 = openResource.readByte() - 1;
			for (int k = 0; k < n3; ++k)
			{
				MainGameCanvas.stageTilesets[k] = new short[n4];
				for (int l = 0; l < n4; ++l)
				{
					MainGameCanvas.stageTilesets[k][l] = (short) openResource.readUnsignedByte();
				}
			}
		}
		catch (IOException ex)
		{
			Log.logMessage("fi");
		}
		try
		{
			close(openResource);
		}
		catch (IOException ex2)
		{
		}
	}

	/**
	 * Sizes uiImages from the name count so getUiImage can fill it lazily.
	 */
	private static void loadUiImageNames()
	{
		final DataInputStream openResource = openResource("/in");
		try
		{
			final int unsignedShort = openResource.readUnsignedShort();
			MainGameCanvas.uiImageNames = new String[unsignedShort];
			MainGameCanvas.uiImages = new Image[unsignedShort];
			for (int i = 0; i < unsignedShort; ++i)
			{
				MainGameCanvas.uiImageNames[i] = openResource.readUTF();
			}
			openResource.close();
		}
		catch (IOException ex)
		{
			Log.logMessage("lrn");
		}
		finally
		{
			try
			{
				openResource.close();
			}
			catch (IOException ex2)
			{
			}
		}
	}

	/**
	 * Loads on first request and caches; a failed load is logged, returns null and is tried again
	 * on the next call.
	 */
	private static Image getUiImage(final int id)
	{
		if (MainGameCanvas.uiImages[id] == null)
		{
			try
			{
				MainGameCanvas.uiImages[id] = Image.createImage("/" + MainGameCanvas.uiImageNames[id]);
			}
			catch (IOException ex)
			{
				Log.logError(ex, "!!! " + MainGameCanvas.uiImageNames[id]);
			}
		}
		return MainGameCanvas.uiImages[id];
	}

	private static void preloadUiImages(final int[] ids)
	{
		for (int i = 0; i < ids.length; ++i)
		{
			getUiImage(ids[i]);
		}
	}

	private static void unloadUiImages(final int[] ids)
	{
		for (int i = 0; i < ids.length; ++i)
		{
			MainGameCanvas.uiImages[ids[i]] = null;
		}
	}

	private static void unloadAllUiImages()
	{
		for (int i = 0; i < MainGameCanvas.uiImages.length; ++i)
		{
			MainGameCanvas.uiImages[i] = null;
		}
	}

	/**
	 * Clears the first cache slot whose image equals the argument; null is ignored.
	 */
	private static void unloadUiImage(final Image image)
	{
		if (image != null)
		{
			for (int i = 0; i < MainGameCanvas.uiImages.length; ++i)
			{
				if (image.equals(MainGameCanvas.uiImages[i]))
				{
					MainGameCanvas.uiImages[i] = null;
					return;
				}
			}
		}
	}

	private static void unloadUiImageAt(final int id)
	{
		MainGameCanvas.uiImages[id] = null;
	}

	/**
	 * Game loop: input, logic, then a synchronous repaint, then yields until 30 ms have passed
	 * since the frame began, stopping the wait early if the clock goes backwards. An exception
	 * ends only that frame.
	 */
	public final void run()
	{
		while (!exitRequested)
		{
			try
			{
				MainGameCanvas.lastFrameTime = System.currentTimeMillis();
				updateInput();
				updateLogic();
				repaint();
				serviceRepaints();
				do
				{
					Thread.yield();
				}
				while (System.currentTimeMillis() < MainGameCanvas.lastFrameTime + 30L && System.currentTimeMillis() >= MainGameCanvas.lastFrameTime);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		stopMusic(MainGameCanvas.currentMusic, true);
		midlet.quit();
	}

	/**
	 * When hidden: a player in animation state 1 or 2 is set to status 0 and keys are cleared;
	 * play and the pause menu become paused; the current player is released, so the next playMusic
	 * reloads it.
	 */
	public final void hideNotify()
	{
		if (!paused)
		{
			if (Actor.player != null && (Actor.player.getAnimState() == 1 || Actor.player.getAnimState() == 2))
			{
				Actor.player.setStatus((byte) 0);
			}
			GameCanvas.resetKeys();
		}
		if (state == 10 || state == 20)
		{
			paused = true;
		}
		stopMusic(MainGameCanvas.currentMusic, true);
	}

	/**
	 * Resumes music on return unless paused or in states 20, 36, 5, 6, 101, 100 or −111.
	 */
	public final void showNotify()
	{
		if (!paused && state != 20 && state != 36 && state != 5 && state != 6 && state != 101 && state != 100 && state != -111)
		{
			playMusic(MainGameCanvas.currentMusic, MainGameCanvas.currentMusicLoops);
		}
	}

	private static DataInputStream openResource(final String path)
	{
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	/**
	 * Reads the pack header (a count, then six bytes per entry) into the shared packIndex and
	 * packCount, then skips to a start offset taken from the end offset of an earlier entry. A
	 * link of −1 uses this entry's predecessor; any other link uses the linked entry's
	 * predecessor, so the stream starts at the linked entry's data. End offsets of −1 are passed
	 * over by walking back. The caller closes the stream.
	 */
	private static DataInputStream openPack(final String path, final int entry) throws Exception
	{
		final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
		MainGameCanvas.packCount = dataInputStream.readUnsignedShort();
		MainGameCanvas.packIndex = new byte[MainGameCanvas.packCount * 6];
		dataInputStream.readFully(MainGameCanvas.packIndex, 0, MainGameCanvas.packCount * 6);
		final short link = (short) readUnsigned(MainGameCanvas.packIndex, entry * 6 + 4, 2);
		int offset;
		// Entries marked -1 reuse data; walk back to the nearest real end offset.
		if (link == -1)
		{
			offset = entry > 0 ? readUnsigned(MainGameCanvas.packIndex, (entry - 1) * 6, 4) : 0;
			int i = entry - 1;
			while (offset == -1)
			{
				offset = readUnsigned(MainGameCanvas.packIndex, i * 6, 4);
				--i;
			}
		}
		else
		{
			offset = link > 0 ? readUnsigned(MainGameCanvas.packIndex, (link - 1) * 6, 4) : 0;
			int j = link - 1;
			while (offset == -1)
			{
				offset = readUnsigned(MainGameCanvas.packIndex, j * 6, 4);
				--j;
			}
		}
		dataInputStream.skip(offset);
		return dataInputStream;
	}

	/**
	 * Also clears packIndex, so getPackSize cannot be used after it.
	 */
	private static void close(final DataInputStream dataInputStream) throws IOException
	{
		dataInputStream.close();
		MainGameCanvas.packIndex = null;
		System.gc();
	}

	/**
	 * Size is this entry's end offset minus the previous one's, or minus 0 for entry 0: ends 100
	 * and 250 give entry 1 a size of 150. Uses packIndex from the last openPack.
	 */
	private static int getPackSize(final int entry)
	{
		int start = 0;
		if (entry > 0)
		{
			start = readUnsigned(MainGameCanvas.packIndex, (entry - 1) * 6, 4);
		}
		return readUnsigned(MainGameCanvas.packIndex, entry * 6, 4) - start;
	}

	/**
	 * Big-endian, up to 4 bytes: 0x01 0x2C gives 300, and four 0xFF bytes give −1 since the result
	 * is an int.
	 */
	public static int readUnsigned(final byte[] data, final int pos, final int bytes)
	{
		int value = 0;
		for (int i = 0; i < bytes; ++i)
		{
			value = (value << 8 | (data[pos + i] & 0xFF));
		}
		return value;
	}

	private static void clearScreen(final Graphics graphics, final int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Soft-key icons are 18×18 frames 1 to 4 of UI image 9, drawn at the bottom-left (x 0) or
	 * bottom-right (x 158) corner.
	 */
	private static void drawSoftKeyOne(final SpriteDrawer spriteDrawer)
	{
		spriteDrawer.drawFrame(1, getUiImage(9), 0, 190, 0, 20, 18, 18);
	}

	private static void drawSoftKeyTwo(final SpriteDrawer spriteDrawer)
	{
		spriteDrawer.drawFrame(2, getUiImage(9), 158, 190, 0, 20, 18, 18);
	}

	private static void drawSoftKeyThree(final SpriteDrawer spriteDrawer)
	{
		spriteDrawer.drawFrame(3, getUiImage(9), 0, 190, 0, 20, 18, 18);
	}

	private static void drawSoftKeyFour(final SpriteDrawer spriteDrawer)
	{
		spriteDrawer.drawFrame(4, getUiImage(9), 158, 190, 0, 20, 18, 18);
	}

	public final SpriteDrawer createDrawer(final Graphics graphics)
	{
		return DirectSpriteDrawer.create(graphics);
	}

	private static void initRecordStore()
	{
		openSaveRecord();
	}

	/**
	 * Opens or creates the store named from a fixed prefix plus saveSuffix. An empty store gets
	 * saveData as its first record; otherwise record 1 replaces saveData and each byte is printed.
	 * On a record-store error the store is closed if it was opened, and the error is otherwise
	 * ignored.
	 */
	private static void openSaveRecord()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("FYSY2" + MainGameCanvas.saveSuffix, true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(MainGameCanvas.saveData, 0, MainGameCanvas.saveData.length);
			}
			else
			{
				MainGameCanvas.saveData = store.getRecord(1);
				for (int i = 0; i < MainGameCanvas.saveData.length; ++i)
				{
					System.out.println("smsSave " + i + "=" + MainGameCanvas.saveData[i]);
				}
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex2)
				{
				}
			}
		}
	}
}
