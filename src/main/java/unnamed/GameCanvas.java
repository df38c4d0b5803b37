/*
 * Runs the whole game client on one full-screen MIDP canvas. A background thread in run() advances
 * timed screens, popup timeouts and the battle replay once per pass. keyPressed routes each key by
 * the current screen number, and paint draws every screen into a private 176x208 buffer. Network
 * work starts through RequestThread with a numeric task type; the reply comes back in
 * handleResponse, where parseResponse splits it into a field queue that readNextLine consumes in
 * order. Popups take all keys until dismissed and can name a screen to switch to when they close.
 */
package unnamed;

import core.DisplayManager;

import com.ralneLia.eoe_town.EoETown;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Implements Runnable so that run() on the thread started by the constructor acts as the tick
 * loop, while keyPressed and paint run on the platform event thread. Both sides write the same
 * fields. Only setScreen, dismissPopup, cancelPopups and the block inside enqueueMessage lock the
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Filled in by the hero creation screens 30-32 and by the reply to task 7. An empty name and a
   * gender of 0 mean "not chosen yet". These values change both the labels drawn by drawOptionMenu
   * and how many entries moveFocus lets the focus reach.
   */
  public String heroName = null;
  public char heroGender = 0;
  /**
   * Completion flags for the four intro downloads. The replies to tasks 30, 31, 32 and 33 set them
   * in that order, and run() on screen 7 starts the first task whose flag is still false.
   */
  private boolean nameDone;
  private boolean genderDone;
  private boolean classDone;
  private boolean keyDone;
  /**
   * True while an intro download is in flight. run() will not start the next step until one of the
   * reply cases 30-33 clears it.
   */
  private boolean introWaiting;
  /**
   * Counts the intro downloads started on screen 7. run() calls enterGame once all four flags are
   * set and this counter has reached 4.
   */
  private int introStep;
  // screen opened for each town location
  private final static int[] menuScreens = { 41, 48, 42, 49, 45, 46, 43, 44 };
  // order in which the cursor walks through the town locations
  private final static int[] menuCycle = { 0, 1, 6, 3, 4, 2, 5, 7, 8 };
  /**
   * Labels for the town cursor, indexed by selectedIndex on screen 40 and drawn by drawTown. The
   * order matches townCursorPos and, for the first eight entries, menuScreens.
   */
  private final static String[] townLocations =
      { "Arena", "Tavern", "Home", "Town gate", "Market", "Wise man", "Academy", "Tower", "Sound" };
  /**
   * Multi-tap character sets for the digit keys. handleInputKey indexes this array with the key
   * code minus 48, so key '2' (code 50) gives "abc2", and repeated presses cycle through those
   * characters.
   */
  private final static String keypadLetters[] =
      { " 0", "1.,:;-_'?!\"", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
  /**
   * Help topics shown in the list on screen 46. Both the accept handler on screen 40 and the back
   * key on screen 47 copy them into column 2 of listItems.
   */
  private final static String[] helpCategories =
      EoETown.splitLines("Game controls#Fight#Hero#Weapons#Armour#Skills#Spells#Community#Clans#Events");
  public EoETown game;
  /**
   * Current screen number; run(), keyPressed and paint all switch on it. Change it only through
   * setScreen, so that screenStart is reset and a repaint is requested.
   */
  public int screen;
  /**
   * Stack of Integer screen numbers used for back navigation. Handlers call pushScreen before
   * opening a sub-screen and popScreen on back; restartMenu empties the stack.
   */
  private final Vector screenStack = new Vector();
  /**
   * The run loop keeps going only while this field is non-null. The constructor assigns it and
   * starts the thread.
   */
  public volatile Thread thread;
  /**
   * Length of the current run() pass in milliseconds. It is reset to 1000 at the start of each
   * pass and lowered by screen cases, popups and replies (handleResponse sets it to 0), so busier
   * screens get more frequent passes.
   */
  private int sleepMillis;
  private int frameCounter;
  /**
   * Time of the last key that reached a screen handler. run() shows the connection-lost popup once
   * 600000 ms (ten minutes) pass without one.
   */
  private long lastActivity;
  public boolean updating;
  /**
   * Counts 500 ms passes on screen 2. At 10 the loader moves on, about five seconds after screen 2
   * started.
   */
  private int introTicks;
  /**
   * Counts 200 ms passes on the town screen. drawTown shows the location label only while this is
   * below 10, and every cursor move resets it to 0.
   */
  private int menuTicks;
  private int listPage = 1;
  /**
   * Challenge flag taken from each reply header. A value of 1 shows the challenge icon and makes
   * the escape keys open the challenge stored in challengeInfo.
   */
  private int challengeState;
  public String pendingOpponent;
  /**
   * Mail flag taken from each reply header; a value of 1 shows the blinking mail icon.
   */
  private int mailFlag;
  /**
   * Holds three reply fields plus a fixed type "5" in slot 3, the shape that showRecordedMessage
   * expects.
   */
  public String[] challengeInfo;
  public String[] menuItems;
  public String managedName = "";
  private String[][] foeList = null;
  public String invitePhone;
  public String inviteEmail;
  private int mailTotal;
  public String[][] mailList;
  public String mailTitle;
  public String mailId;
  public String mailRecipient;
  public String mailBody;
  private String[] messageLines;
  public boolean mailAvailable = true;
  public String clanInvite;
  public String clanState;
  public String clanName;
  public String clanLeader;
  public String clanHelp;
  public String clanEditTitle;
  public String defaultClanName;
  public String defaultClanShortName;
  public String newClanName;
  public String newClanShortName;
  public int categoryId;
  private int listScroll;
  public String[] customTexts;
  public String headId = "0";
  public int customSlot;
  private String listTitle;
  private String listSubtitle;
  /**
   * Rows of four strings for the shared list screens. Column 2 is always the drawn label.
   * Depending on the screen, column 0 is an id, column 1 a text and column 3 a stored text id or a
   * type.
   */
  public String[][] listItems;
  /**
   * Holds 'y' or 'n' from the kind 3 popup. The reply to task 23 is ignored when the answer is
   * 'n'.
   */
  public char yesNoAnswer = 'n';
  public String challengedName;
  private boolean fightEnded = false;
  private boolean listPaged = false;
  private boolean stepCombined = false;
  public boolean ready;
  public boolean busy = false;
  private boolean updatePending;
  /**
   * Popups waiting behind the current one; dismissPopup promotes them first in, first out.
   */
  private final Vector messageQueue = new Vector();
  /**
   * The popup on screen, or null. While it is set, keyPressed sends keys only to the popup (except
   * for kind 17), and run() skips the screen state machine.
   */
  private MessagePopup popup;
  private long challengeTime;
  private long mailTime;
  /**
   * Set after a paint throws, so that only the first failure in a row requests another repaint.
   * This stops an endless repaint loop on a persistent error.
   */
  private boolean paintFailed;
  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  private static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font boldTitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final Font boldBodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Top-left position of the bobbing town cursor for each of the nine town locations, indexed like
   * townLocations.
   */
  private static final int[][] townCursorPos =
      { { 106, 71 }, { 150, 90 }, { 38, 132 }, { 152, 176 }, { 75, 139 }, { 14, 88 }, { 139, 140 }, { 43, 23 }, { 3, 3 } };
  // screen positions of the 6x4 battle grid cells
  private static final int[][] battleCellPos = { { 1, 126 }, { 30, 126 }, { 59, 126 }, { 88, 126 }, { 117, 126 }, { 146, 126 },
      { 1, 139 }, { 29, 139 }, { 58, 139 }, { 88, 139 }, { 118, 139 }, { 147, 139 }, { 0, 152 }, { 28, 152 }, { 58, 152 },
      { 88, 152 }, { 118, 152 }, { 148, 152 }, { 0, 165 }, { 28, 165 }, { 58, 165 }, { 88, 165 }, { 118, 165 }, { 148, 165 }, };
  /**
   * Y positions of the three rows shared by every grid menu. Text is drawn at row + 14 -
   * fontHalfHeight, so it sits centred on a band around row + 14.
   */
  private static final int[] rowY = { 45, 90, 135 };
  /**
   * Half the small font's height, subtracted from a line's centre so that text drawn with a TOP
   * anchor appears vertically centred.
   */
  private static final int fontHalfHeight = smallFont.getHeight() >> 1;
  /**
   * Set once the turn setup reply and any head image download have arrived. run() on screen 88
   * waits for it before starting the planning clock.
   */
  private boolean battleReady;
  /**
   * Four parts, in the order drawFigure uses them (head or helmet, torso, legs, weapons). Each
   * part holds source x, source y, screen x, screen y and a Sprite transform, as filled in by
   * buildLayout.
   */
  private int[][] heroLayout;
  private int[][] foeLayout;
  private int obstacleCount;
  private int moveCount;
  private int pathLength;
  private int pathIndex;
  private int aimedCount;
  /**
   * One String[][] per choice group, seven groups taken from the turn setup reply. The planning
   * cursor on screen 89 picks a group by its index, 0 to 6.
   */
  private Vector battleChoices;
  /**
   * Each row is {cell, obstacle type}. The type is 1-based, so the drawing code subtracts 1 to
   * pick the 24-pixel frame.
   */
  private int[][] obstacles;
  private String[][] pageOne;
  private String[][] pageTwo;
  /**
   * Holds 1 or 0 per choice row, telling whether the row fits in the remaining turn time.
   * drawPagedList fills it during paint and screen 91 reads it on accept, so a choice cannot be
   * accepted before the list has been painted.
   */
  private int[] affordable;
  /**
   * Planned walk cells, eight slots. Slot 0 is the start cell and -1 marks a free slot. pathStart
   * indexes where the walk being edited begins, and pathLength indexes the last filled slot.
   */
  private int[] pathCells;
  private int[] pathHistory;
  /**
   * Frame widths of the head, torso, legs and weapon parts. buildLayout multiplies a frame number
   * by these widths to get a sheet offset, and the mirrored x position also subtracts them.
   */
  private static final int[] partWidths = { 13, 30, -1, 28 };
  /**
   * One row per planned move: {choice group, cost, kind}. A -1 in column 0 marks an empty row.
   * There are eleven rows, so screen 89 allows a new choice only while moveCount is at most 10.
   */
  private int[][] placements;
  private long battleStart;
  private long elapsedMs;
  /**
   * Turn time in units, with 72 as the limit. run() adds one unit per pass on the planning
   * screens, and each planned move adds its cost divided by 10. drawTimeBar maps 72 units to the
   * full 144-pixel bar.
   */
  private int timeUsed;
  /**
   * A value of -1 makes the next turn setup reply read the hero's health and reset damageTaken.
   * resetBattle sets it once per fight, so later turns of the same fight keep their damage total.
   */
  private int heroHealth;
  private int damageTaken;
  private int currentCell;
  private int cursorCell;
  private int heroCell;
  private int foeCell;
  private int targetCell;
  private int pathStart;
  /**
   * Moves sent with the turn, each stored as {ms since battleStart, choice id, path or target
   * cell}. Undo on screen 89 removes the last entry.
   */
  public Vector moveLog;
  private String[] currentMove;
  private int[] aimedCells;
  private int[] statCost;
  public String lastFoeId;
  public String lastFoeLook;
  public String headMode;
  public String ownLayoutCode;
  public String foeLayoutCode;
  /**
   * Holds {fromX, fromY, toX, toY, stepX, stepY} for the missile on screen 97. The steps are 16.16
   * fixed-point pixels per millisecond.
   */
  private int[] projectile;
  private boolean projectileDone;
  private boolean messagePending;
  /**
   * Fifteen slots, of which readFields fills 14 per round. Slot 0 is the hero cell, 1 the hero
   * scene code, 2 the foe cell, 3 the foe scene code and 4 the value checked for "0" or "1" after
   * the last round. Slot 5 decides whether 6 is added to damageTaken, 7 is a stored text id and 8
   * the status text. Slot 9 selects the acting figure ("0" is the hero), 10 is the action scene,
   * 11 the reaction scene, 12 the ammo frame and 13 the target cell.
   */
  private String[] battleState;
  private int roundCount;
  private int roundIndex;
  private int roundStep;
  /**
   * Nine fields from the reply to task 28. Index 0 is the points left, 1-6 are the six stats shown
   * on screen 103, and 7 is a message shown once by run() on screen 100.
   */
  public String[] pointsData;
  /**
   * Offsets of the 176x208 game area inside a larger screen. paint sets them, and run() uses them
   * for partial repaints.
   */
  private int offsetX;
  private int offsetY;
  public int selectedIndex = 0;
  public int subSelection = 0;
  /**
   * Remembers that the optional legs image failed to load, so drawFigure stops retrying the load
   * on every frame.
   */
  private boolean legsMissing;
  private boolean cursorBlink = false;
  private boolean autoCapitalize = false;
  /**
   * Multi-tap character not yet committed; 0 means there is none. It is drawn after the buffer,
   * and it is appended by readInput or when a different key is pressed.
   */
  private char pendingChar = 0;
  private int maxLength = 0;
  private int lastKey = 0;
  /**
   * Multi-tap window. handleInputKey sets it to 2 and each 500 ms cursor tick lowers it, so
   * repeating the same key within about one second cycles the pending character instead of adding
   * a new one.
   */
  private int keyRepeat = 0;
  private StringBuffer inputBuffer = null;
  /**
   * Remaining fields of the current reply. parseResponse fills it and readNextLine takes fields
   * from the front, so every reader must consume them in reply order.
   */
  private Vector responseFields = null;
  private String responseCode = null;
  private long popupStart;
  public int sceneCount;
  /**
   * Frames of the last loaded scene, stored as [frame][part][frame number, x offset, y offset].
   * loadScene overwrites it, so buildLayout must run right after the matching loadScene.
   */
  public int[][][] sceneData;
  /**
   * Relative LEFT and RIGHT moves for five-entry menus laid out like drawTownMenu. For example,
   * RIGHT from entry 1 adds 2 to reach entry 3, and RIGHT from entry 4 adds 1, which the wrap in
   * moveFocus turns into 0.
   */
  private static final int[] leftSteps = { -1, -1, 1, -2, -2 };
  private static final int[] rightSteps = { 1, 2, 2, -1, 1 };
  /**
   * Relative moves that moveFocus uses for LEFT (this table) and RIGHT (downSteps) in six-entry
   * menus laid out as two columns of three. For example, RIGHT from 0 adds 3 to reach 3, LEFT from
   * 4 subtracts 3 to reach 1, and RIGHT from 5 adds 1, which wraps to 0.
   */
  private static final int[] upSteps = { -1, 2, 2, -3, -3, -3 };
  private static final int[] downSteps = { 3, 3, 3, -2, -2, 1 };
  /**
   * Time of the last real screen change. The timers on screens 7 and 97 measure from it.
   */
  private long screenStart;
  public Image backgroundImage;
  public Image dividerImage;
  public Image mailIcon;
  public Image challengeIcon;
  public Image battlefieldImage;
  public Image townImage;
  public Image cursorImage;
  public Image obstacleImage;
  public Image headImage;
  public Image helmetImage;
  public Image torsoImage;
  public Image legsImage;
  public Image weaponsImage;
  public Image ammoImage;
  public Image waitImage;
  /**
   * Off-screen buffer, created on the first paint because isDoubleBuffered reports false.
   * Everything is drawn here first and then copied to the real Graphics in one step.
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  public PollTimer pollTimer;
  public String loginKey;
  public String serverUrl;
  private RequestThread requestThread;
  public String nickname;
  public String password;
  public String textsVersion;
  public String scriptVersion;
  public String dataMode;
  /**
   * The two hero slots returned by the login replies. An empty string marks a free slot, which the
   * heroes menu shows as a create entry.
   */
  public String[] loginNames;

  /**
   * The thread starts before the constructor returns, so run() can see screen 0 and begin the
   * startup sequence immediately.
   */
  public GameCanvas(EoETown game) {
    setFullScreenMode(true);
    this.game = game;
    serverUrl = "http://prod1.game.example/1/";
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Each pass handles popup timeouts, advances the current screen and requests partial repaints
   * for the wait animation and the notification icons. It then checks the idle time, sometimes
   * collects garbage, and sleeps for whatever is left of sleepMillis.
   */
  public final void run() {
    // lastGcTime is local to the loop and only paces the System.gc calls below.
    for (long lastGcTime = 0L; this.thread != null;) {
      long frameStart = System.currentTimeMillis();
      long currentTimeMillis = frameStart;
      try {
        this.sleepMillis = 1000;
        // Kind 17 popups are never closed by this timeout and confirm logic; only clearPopups or a
        // later replacement removes them.
        if (this.popup != null && this.popup.kind != 17) {
          // The planning clock keeps running while a popup covers screens 89 or 90, so a
          // confirmation does not pause the turn timer.
          if (this.screen == 90 || this.screen == 89)
            tickTimer();
          // A timed popup closes once its timeout has passed, but a kind 16 popup also waits until
          // no request is busy.
          if (this.popup.timeout > 0L && System.currentTimeMillis() - this.popupStart > this.popup.timeout) {
            if (this.popup.kind != 16 || !this.busy) {
              dismissPopup();
              repaint();
              this.sleepMillis = 0;
            }
          } else if (this.popup.kind == 16 && !this.busy && this.popup.confirmed) {
            // A kind 16 popup that was confirmed by a key while a request was busy closes here as
            // soon as busy clears.
            dismissPopup();
            repaint();
            this.sleepMillis = 0;
          }
        }
        if (this.popup == null)
          switch (this.screen) {
            // Initial screen: marks the canvas ready for keys and moves to screen 2 with a zero
            // sleep.
            case 0:
              this.lastActivity = currentTimeMillis;
              this.sleepMillis = 0;
              this.ready = true;
              this.introTicks = 0;
              setScreen(2);
              break;
            // Screen 2 advances to screen 4 and task 34 after ten 500 ms passes; a key press does
            // the same earlier.
            case 2:
              if (this.introTicks < 10) {
                this.introTicks++;
              } else {
                setScreen(4);
                startNetworkTask(34);
              }
              this.sleepMillis = 500;
              break;
            // Intro downloads start one at a time. A new task starts only after the previous reply
            // has cleared introWaiting and 4000 ms have passed since the last start.
            case 7:
              if (this.introStep < 0) {
                this.introStep = 0;
                this.screenStart = currentTimeMillis;
              } else if (!this.introWaiting && currentTimeMillis - this.screenStart > 4000L) {
                boolean started = false;
                if (!this.nameDone) {
                  startNetworkTask(30);
                  started = true;
                } else if (!this.genderDone) {
                  startNetworkTask(31);
                  started = true;
                } else if (!this.classDone) {
                  startNetworkTask(32);
                  started = true;
                } else if (!this.keyDone) {
                  startNetworkTask(33);
                  started = true;
                } else if (this.introStep >= 4) {
                  // Reached only when all four flags are set; at that point introStep has counted
                  // the four starts.
                  enterGame();
                  break;
                }

                if (started) {
                  this.introStep++;
                  this.screenStart = currentTimeMillis;
                  this.introWaiting = true;
                  repaint();
                }
              }
              this.sleepMillis = 250;
              break;
            // Text entry screens blink the caret and age the multi-tap window every 500 ms.
            case 12:
            case 31:
            case 59:
            case 60:
            case 71:
            case 73:
            case 80:
            case 83:
            case 84:
            case 112:
              toggleCursor();
              this.sleepMillis = 500;
              repaint();
              break;
            // Drops the logo image once the heroes menu is showing, freeing its memory.
            case 14:
              this.game.logoImage = null;
              break;
            case 40:
              this.menuTicks++;
              this.sleepMillis = 200;
              repaint();
              break;
            // These screens hand the mail list or the name list over to the game's other displays.
            // The check stops a repeated call once another displayable is current.
            case 66:
              if (DisplayManager.getCurrent() == this)
                this.game.showInbox(this.mailList);
              break;
            case 68:
              if (DisplayManager.getCurrent() == this)
                this.game.showNames(this.messageLines);
              break;
            // Waits until the setup reply and the heads have arrived, then starts the planning
            // clock from battleStart and switches to screen 89.
            case 88:
              if (this.battleReady && this.popup == null) {
                this.battleStart = System.currentTimeMillis();
                this.sleepMillis = 0;
                setScreen(89);
              } else {
                this.sleepMillis = 250;
                repaint();
              }
              break;
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
              tickTimer();
              break;
            case 94:
              // Round replay. On the first round battleState is null, so fields are read, both
              // figures are placed and one repaint shows them. The next pass finds battleState set
              // with roundIndex still 0, skips the read and starts the action scene. Later rounds
              // read fresh fields each time.
              if (this.roundIndex < this.roundCount) {
                boolean needsFresh = this.battleState == null;
                if (needsFresh || this.roundIndex > 0) {
                  readFields();
                }

                this.foeCell = Integer.parseInt(this.battleState[2]);
                this.heroCell = Integer.parseInt(this.battleState[0]);
                loadScene(this.battleState[1]);
                buildLayout(this.battleState[1], this.heroCell, this.heroLayout, 0);
                loadScene(this.battleState[3]);
                buildLayout(this.battleState[3], this.foeCell, this.foeLayout, 0);
                if (needsFresh) {
                  repaint();
                } else {
                  this.roundStep = 0;
                  loadScene(this.battleState[10]);
                  setScreen(96);
                }
              } else if (this.battleState != null && this.battleState[4].equals("0")) {
                // After the last round, a result of "0" or "1" shows a stored text and fetches
                // points with task 28, and screen 100 follows when that popup closes. Any other
                // result starts the next turn with task 25.
                setScreen(18);
                startNetworkTask(28);
                enqueueMessage(loadGreetings(44), 16, 100, 5000L);
              } else if (this.battleState != null && this.battleState[4].equals("1")) {
                setScreen(18);
                startNetworkTask(28);
                enqueueMessage(loadGreetings(43), 16, 100, 5000L);
              } else {
                this.battleReady = false;
                startNetworkTask(25);
                setScreen(88);
                enqueueMessage(loadGreetings(42), 16, -1, 5000L);
                this.fightEnded = false;
              }
              break;
            case 95:
              this.sleepMillis = 250;
              repaint();
              break;
            // Action scene: one frame per 250 ms pass on the acting figure. After it comes a
            // missile if an ammo frame is given, otherwise the reaction scene, otherwise the
            // result line.
            case 96:
              if (this.roundStep >= this.sceneCount) {
                if (this.battleState[12].length() > 0) {
                  setScreen(97);
                } else if (this.battleState[11].length() > 0) {
                  this.roundStep = 0;
                  loadScene(this.battleState[11]);
                  setScreen(98);
                } else {
                  setScreen(99);
                }

                this.sleepMillis = 250;
              } else {
                if (this.battleState[9].equals("0")) {
                  buildLayout(this.battleState[10], this.heroCell, this.heroLayout, this.roundStep);
                } else {
                  buildLayout(this.battleState[10], this.foeCell, this.foeLayout, this.roundStep);
                }

                this.roundStep++;
                this.sleepMillis = 250;
                repaint();
              }
              break;
            // Builds the missile once. dist grows with the grid distance between the two cells and
            // acts as the flight time in milliseconds, because paint multiplies the
            // per-millisecond step by the elapsed milliseconds. When start and target are the same
            // cell, dist is 0 and the flight is skipped.
            case 97:
              if (this.projectile == null) {
                int from;
                if (this.battleState[9].equals("0")) {
                  from = Integer.parseInt(this.battleState[0]);
                } else {
                  from = Integer.parseInt(this.battleState[2]);
                }
                int to = Integer.parseInt(this.battleState[13]);
                int fromX = battleCellPos[from][0];
                int fromY = battleCellPos[from][1];
                int toX = battleCellPos[to][0];
                int toY = battleCellPos[to][1];
                int dCol = to % 6 - from % 6;
                int dRow = to / 6 - from / 6;
                int dist = 300 * EoETown.isqrt(dCol * dCol + dRow * dRow << 8) >> 4;
                if (dist != 0) {
                  // 16.16 fixed point speed per millisecond
                  int stepX = (toX - fromX << 16) / dist;
                  int stepY = (toY - fromY << 16) / dist;
                  this.projectile = new int[] { fromX, fromY, toX, toY, stepX, stepY };
                } else {
                  this.projectileDone = true;
                }
              }

              // paint sets projectileDone once both coordinates reach the target. It is reset here
              // together with projectile, so the next round builds a fresh missile.
              if (this.projectileDone) {
                if (this.battleState[11].length() > 0) {
                  this.roundStep = 0;
                  loadScene(this.battleState[11]);
                  setScreen(98);
                } else {
                  setScreen(99);
                }

                this.projectile = null;
                this.projectileDone = false;
                this.sleepMillis = 0;
              } else {
                repaint();
                this.sleepMillis = 0;
              }
              break;
            case 98:
              // Reaction scene, played on the figure that did not act, followed by the result
              // line.
              if (this.roundStep >= this.sceneCount) {
                setScreen(99);
                this.sleepMillis = 0;
              } else {
                if (this.battleState[9].equals("0")) {
                  buildLayout(this.battleState[11], this.foeCell, this.foeLayout, this.roundStep);
                } else {
                  buildLayout(this.battleState[11], this.heroCell, this.heroLayout, this.roundStep);
                }

                this.roundStep++;
                this.sleepMillis = 250;
                repaint();
              }
              break;
            // The result line takes two passes. The first shows it and adds field 6 to damageTaken
            // when field 5 is "0" or "2", then waits 1870 ms (300 ms if the stored text's first
            // line is blank). The second pass moves on to the next round.
            case 99:
              if (!this.messagePending && this.battleState[7].length() > 0) {
                this.messagePending = true;
                if (this.battleState[5].equals("0") || this.battleState[5].equals("2"))
                  this.damageTaken += Integer.parseInt(this.battleState[6]);
                this.sleepMillis = 1870;
                String[] summaryLines = loadGreetings(Integer.parseInt(this.battleState[7]));
                if (summaryLines[0].trim().length() == 0) {
                  this.sleepMillis = 300;
                }
                repaint();
              } else {
                this.messagePending = false;
                this.roundIndex++;
                setScreen(94);
                this.sleepMillis = 0;
              }
              break;
            // After the fight: first a one-time message from pointsData[7], then the point
            // spending screen if points remain, otherwise the battle reports with polling
            // restarted.
            case 100:
              if (this.pointsData != null && this.pointsData[7].length() > 0) {
                enqueueMessage(EoETown.splitLines(this.pointsData[7]), 0, 100, 0L);
                this.pointsData[7] = "";
                setScreen(101);
              } else if (this.pointsData != null && this.pointsData[0].length() > 0) {
                enqueueMessage(loadGreetings(59), 0, 103, 0L);
                this.selectedIndex = 0;
                setScreen(101);
              } else {
                if (this.pollTimer == null) {
                  this.pollTimer = new PollTimer(this, 1);
                }
                this.selectedIndex = 0;
                setScreen(104);
              }
              break;
            case 101:
              repaint();
              break;
          }
        // While waiting for a request, only the wait animation strip is repainted, and passes are
        // kept at most 600 ms apart so that it keeps moving.
        if (this.screen == 7 || this.screen == 18 || this.screen == 95 || this.requestThread != null && this.requestThread.isAlive()) {
          this.sleepMillis = Math.min(this.sleepMillis, 600);
          if (this.waitImage == null) {
            this.waitImage = EoETown.loadImage("wait", true);
          }
          repaint(this.offsetX + 1, this.offsetY + 1, this.waitImage.getWidth(), 19);
        }
        boolean repaintedChallenge = false;
        // For 6000 ms after a challenge or mail flag turns on, passes run every 200 ms so the icon
        // blinks with the parity of frameCounter. One last repaint after the window leaves the
        // icon steady.
        if ((this.challengeState == 1 && currentTimeMillis - this.challengeTime < 6000L)
            || (this.mailFlag == 1 && currentTimeMillis - this.mailTime < 6000L)) {
          this.sleepMillis = Math.min(this.sleepMillis, 200);
          repaintedChallenge = true;
        } else if (this.challengeTime != 0L) {
          repaintedChallenge = true;
          this.challengeTime = 0L;
        }
        if (repaintedChallenge) {
          if (this.mailIcon == null) {
            this.mailIcon = EoETown.loadImage("mail", true);
          }
          if (this.challengeIcon == null) {
            this.challengeIcon = EoETown.loadImage("challenge", true);
          }
          repaint(this.offsetX + 68, this.offsetY + 192, 93 + this.mailIcon.getWidth(),
              Math.max(this.challengeIcon.getHeight(), this.mailIcon.getHeight()));
        }
        this.frameCounter++;
        long now;
        // Ten minutes without a key closes the game with the "cto" notice.
        if ((now = System.currentTimeMillis()) - this.lastActivity > 600000L && !this.updatePending) {
          showConnectionLost("cto");
        }
        long sleepFor = frameStart + this.sleepMillis - now;
        // Garbage is collected after more than 5 s on idle 1000 ms passes, and otherwise after
        // more than 10 s. The remaining sleep is recomputed afterwards because gc itself takes
        // time.
        if (this.sleepMillis == 1000 && now - lastGcTime > 5000L || now - lastGcTime > 10000L) {
          System.gc();
          lastGcTime = now;
          sleepFor = frameStart + this.sleepMillis - System.currentTimeMillis();
        }
        if (sleepFor > 0L)
          Thread.sleep(sleepFor);
      } catch (Throwable e) {
        // Any error shows the error popup and sends a report; the loop keeps running.
        reportError("run", e);
      }
    }
  }

  /**
   * Keys go first to a showing popup (except kind 17). Otherwise, once the canvas is ready and not
   * busy, they go to the handler of the current screen. Codes 21 and 22 act as accept and back on
   * every screen, and FIRE also accepts.
   */
  public final void keyPressed(int keyCode) {
    try {
      int gameAction = 0;
      // getGameAction can throw for codes that have no game action; those keys keep action 0 and
      // can only match by their code.
      try {
        gameAction = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }
      // Codes are compared by absolute value, so 21 and -21 both accept and 22 and -22 both go
      // back.
      int keyAbs = Math.abs(keyCode);
      MessagePopup activePopup;
      if ((activePopup = this.popup) != null && activePopup.kind != 17) {
        int kind = activePopup.kind;
        int target = activePopup.nextScreen;
        // Left or right closes a kind 11 popup, but presses within 500 ms of the popup opening
        // only repaint.
        if (kind == 11 && (gameAction == LEFT || gameAction == RIGHT)) {
          if (System.currentTimeMillis() - this.popupStart > 500L) {
            dismissPopup();
          }
          repaint();
          return;
        }
        if (keyAbs == 21 || keyAbs == 22 || gameAction == FIRE) {
          // Kind 14 confirms a hero deletion by sending task 8 on accept; back only closes the
          // popup.
          if (kind == 14) {
            if (keyAbs == 21 || gameAction == FIRE) {
              startNetworkTask(8);
              showMessage("Action successful.", 0, -1, 1000L);
            }
          } else if (kind == 0 || kind == 11) {
            // On list screens 86 and 87 this popup is followed by the row's column 1 text. That
            // text is shown as kind 1 when column 2 starts with '*' and as kind 10 otherwise. It
            // is queued now and appears when dismissPopup below closes the current popup.
            if (target == 86 || target == 87) {
              boolean byChallenger = target == 86 && this.listItems[this.selectedIndex][2].startsWith("*");
              enqueueMessage(EoETown.splitLines(this.listItems[this.selectedIndex][1]), byChallenger ? 1 : 10, target, 0L);
            } else {
              if (System.currentTimeMillis() - this.popupStart > 500L) {
                dismissPopup();
              }
              repaint();
              return;
            }
          } else if (this.popup.kind == 16) {
            // Kind 16 only marks itself confirmed here. It closes now if no request is busy, or
            // later in run() once busy clears.
            this.popup.confirmed = true;
            if (!this.busy) {
              dismissPopup();
            }
            return;
          } else if (kind == 1 && target == 86) {
            setScreen(target);
          } else if (kind != 12 && kind != 13 && kind != 18) {
            // Back on these kinds goes to the popup's target screen. There are special cases:
            // target 11 exits the app for kinds 15 and 9, and for kind 8 it selects entry 1 of the
            // login menu.
            if ((keyAbs == 22
                && (kind == 0 || kind == 1 || kind == 2 || kind == 15 || kind == 6 || kind == 8 || kind == 9 || kind == 10))) {
              if (target == 11 && (kind == 15 || kind == 9)) {
                this.game.destroyApp(true);
              } else if (target == 11 && kind == 8) {
                this.selectedIndex = 1;
                setScreen(target);
              } else {
                // Back from kind 10 toward target 48 pops the stack and sends task 71. For kinds
                // other than 10, 6 and 15 the focus resets to 0, except when the target is 89.
                if (kind == 10 && target == 48) {
                  popScreen();
                  startNetworkTask(71);
                } else if (kind == 10 && target == 75) {
                  setScreen(75);
                } else if (kind != 10 && target != 89 && kind != 6 && kind != 15) {
                  this.selectedIndex = 0;
                }
                setScreen(target);
              }
            } else if ((keyAbs == 21 || gameAction == FIRE || keyAbs == 22) && kind == 3) {
              // Kind 3 asks yes or no; the answer is stored in yesNoAnswer before task 23 is sent.
              if (keyAbs == 21 || gameAction == FIRE) {
                this.yesNoAnswer = 'y';
              } else {
                this.yesNoAnswer = 'n';
              }
              startNetworkTask(23);
            } else if (kind == 2 && (keyAbs == 21 || gameAction == FIRE)) {
              startNetworkTask(24);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Accept on kind 15 ends the turn. fightEnded stops task 26 from being sent twice,
              // screen 95 waits for the reply, and the kind 17 popup stays until it is replaced.
              if (kind == 15) {
                if (!this.fightEnded) {
                  this.fightEnded = true;
                  setScreen(95);
                  enqueueMessage(loadGreetings(40), 17, -1, 0L);
                  startNetworkTask(26);
                }
              } else if (kind == 6) {
                startNetworkTask(27);
              } else if (kind == 10) {
                // Kind 10 popups are confirmations; accept sends the request that belongs to the
                // popup's target screen.
                if (target == 86) {
                  startNetworkTask(20);
                } else if (target == 87) {
                  startNetworkTask(22);
                } else if (target == 48) {
                  startNetworkTask(68);
                } else if (target == 81) {
                  startNetworkTask(66);
                } else if (target == 75) {
                  startNetworkTask(72);
                } else if (target == 11) {
                  startNetworkTask(5);
                } else if (target == 103) {
                  // Spends one point. The stat at selectedIndex + 1 rises by its statCost, which
                  // drawHeroMenu computed, and the points left drop by one. At zero the new totals
                  // are sent with task 35. Example: a stat of 50 costs 2, so it becomes 52.
                  this.pointsData[this.selectedIndex + 1] =
                      Integer.toString(Integer.parseInt(this.pointsData[this.selectedIndex + 1]) + this.statCost[this.selectedIndex]);
                  this.pointsData[0] = Integer.toString(Integer.parseInt(this.pointsData[0]) - 1);
                  if (Integer.parseInt(this.pointsData[0]) <= 0) {
                    startNetworkTask(35);
                  }
                }
              }
            }
          } else if (keyAbs == 21 || gameAction == FIRE || kind == 18 || kind == 12) {
            // Kinds 12, 13 and 18 close the app: 12 and 18 on accept or back, 13 on accept only. A
            // running request is joined first, so it finishes before destroyApp.
            if (this.requestThread != null) {
              this.requestThread.join();
            }
            this.game.destroyApp(true);
          }

          // Reached by every accept or back that did not return earlier. Any queued popup, such as
          // the one added above for lists 86 and 87, takes the closed popup's place.
          dismissPopup();
        }
      } else if (this.ready && !this.busy && this.screen != 18 && this.screen != 94 && this.screen != 96 && this.screen != 97
          && this.screen != 98 && this.screen != 99 && this.screen != 100) {
        // Normal keys are ignored before startup finishes, while a request is busy, and on the
        // replay and waiting screens 18, 94 and 96-100.
        this.lastActivity = System.currentTimeMillis();
        // The escape keys also type characters, so they are excluded on the text entry screens as
        // well as on the battle screens. Elsewhere they open the pending challenge, or explain
        // that none is waiting.
        if (isEscapeKey(keyAbs) && this.screen != 89 && this.screen != 71 && this.screen != 73 && this.screen != 60
            && this.screen != 59 && this.screen != 31 && this.screen != 12 && (this.screen < 88 || this.screen > 99)
            && this.screen != 100 && this.screen != 80 && this.screen != 112 && this.screen != 84 && this.screen != 83
            && this.screen != 11 && this.screen != 14 && this.popup == null) {
          if (this.challengeState == 1) {
            showRecordedMessage(this.challengeInfo, this.screen, 3);
            return;
          }
          showMessage("Sorry! Nobody#is challenging U#right now. Swords#will appear below#upon a challenge", 0, -1, 0L);
          return;
        }
        switch (this.screen) {
          // A key on screen 2 skips the rest of the intro wait.
          case 2:
            startNetworkTask(34);
            setScreen(4);
            break;
          case 5:
            if (keyAbs == 21 || gameAction == FIRE) {
              startNetworkTask(5);
            } else if (keyAbs == 22) {
              this.game.destroyApp(true);
            }
            break;
          // Login menu: all four entries are reachable only when both fields are filled; otherwise
          // up and down just toggle between the two fields.
          case 11:
            if (keyAbs != 21 && gameAction != FIRE) {
              if (this.nickname.length() != 0 && this.password.length() != 0) {
                moveFocus(gameAction, 4);
              } else if (gameAction == DOWN || gameAction == UP) {
                this.selectedIndex = (this.selectedIndex + 1) % 2;
              }
            } else {
              switch (this.selectedIndex) {
                case 0:
                  startInput(this.nickname, true, 14);
                  setScreen(12);
                  break;
                case 1:
                  startInput(this.password, false, 14);
                  setScreen(12);
                  break;
                case 2:
                  startNetworkTask(3);
                  break;
                case 3:
                  startNetworkTask(4);
                  break;
              }
            }
            break;
          case 12:
            // Commits the field and moves the focus. From the nickname it goes to Login if both
            // fields are set, otherwise to the password. From the password it goes to Login, back
            // to the password if that is empty, or to the nickname on UP or when the nickname is
            // empty.
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP || keyAbs == DOWN) {
              if (this.selectedIndex == 0) {
                this.nickname = readInput();
                if (this.password.length() > 0 && this.nickname.length() > 0) {
                  this.selectedIndex = 2;
                } else {
                  this.selectedIndex = 1;
                  startInput(this.password, false, 14);
                }
              } else if (this.selectedIndex == 1) {
                this.password = readInput();
                if (this.nickname.length() != 0 && keyAbs != UP) {
                  if (this.password.length() == 0) {
                    this.selectedIndex = 1;
                  } else {
                    this.selectedIndex = 2;
                  }
                } else {
                  this.selectedIndex = 0;
                }
              }

              setScreen(11);
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          // Heroes menu. An empty slot explains default creation and opens the create screen,
          // while a filled slot is selected with task 6. Delete lists only the filled names.
          case 14:
            if (keyAbs != 21 && gameAction != FIRE) {
              moveFocus(gameAction, 3);
            } else {
              switch (this.selectedIndex) {
                case 0:
                case 1:
                  if (this.loginNames[this.selectedIndex].length() == 0) {
                    showMessage("You are about to#create a standard#level 12 Hero with#evenly distributed#ability scores.#To create a more#personalised Hero#you must log in to#Orumant and create#your Hero there!",
                        0, -1, 0L);
                    startNewHero();
                  } else {
                    startNetworkTask(6);
                  }
                  break;
                case 2:
                  if (this.loginNames[0].length() != 0 || this.loginNames[1].length() != 0) {
                    if (this.loginNames[0].length() > 0 && this.loginNames[1].length() > 0) {
                      this.menuItems = new String[] { this.loginNames[0], this.loginNames[1] };
                    } else if (this.loginNames[0].length() > 0) {
                      this.menuItems = new String[] { this.loginNames[0] };
                    } else {
                      this.menuItems = new String[] { this.loginNames[1] };
                    }
                    this.subSelection = 0;
                    setScreen(15);
                    repaint();
                    serviceRepaints();
                  }
                  break;
              }
              // Remembers the heroes menu as the back target unless the delete list or the create
              // screen opened.
              if (this.screen != 15 && this.screen != 30) {
                pushScreen(14);
              }
            }
            break;
          case 15:
            if (keyAbs == 22) {
              setScreen(14);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Accept asks for confirmation with a kind 14 popup, whose accept sends task 8.
              enqueueMessage(loadGreetings(77), 14, -1, 0L);
            } else if ((gameAction == DOWN || gameAction == UP) && this.loginNames[0].length() > 0
                && this.loginNames[1].length() > 0) {
              this.subSelection = (this.subSelection + 1) % 2;
            }
            break;
          // Hero creation: Create (entry 2) becomes reachable only after both a name and a gender
          // are chosen.
          case 30:
            if (keyAbs == 22) {
              this.heroName = "";
              this.heroGender = 0;
              this.selectedIndex = 0;
              popScreen();
            } else if (keyAbs == 21 || gameAction == FIRE) {
              switch (this.selectedIndex) {
                case 0:
                  startInput(this.heroName, true, 14);
                  setScreen(31);
                  break;
                case 1:
                  this.menuItems = new String[] { "Male", "Female" };
                  this.subSelection = 0;
                  setScreen(32);
                  break;
                case 2:
                  startNetworkTask(7);
                  this.selectedIndex = 0;
                  break;
              }
            } else if (this.heroName.length() != 0 && this.heroGender != 0) {
              moveFocus(gameAction, 3);
            } else {
              moveFocus(gameAction, 2);
            }
            break;
          case 31:
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP || keyAbs == DOWN) {
              this.heroName = readInput();
              setScreen(30);
              // After editing the name, focus goes to Create only when a gender exists, the key
              // was UP and the name is not empty; otherwise it goes to the gender entry.
              if (this.heroGender == 0 || keyAbs != UP || this.heroName.length() <= 0) {
                this.selectedIndex = 1;
              } else {
                this.selectedIndex = 2;
              }
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          case 32:
            if (keyAbs == 22) {
              this.heroGender = 0;
              setScreen(30);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Once a gender is picked, focus goes to Create if a name exists, otherwise back to
              // the name entry.
              setScreen(30);
              if (this.heroName.length() > 0) {
                this.selectedIndex = 2;
              } else {
                this.selectedIndex = 0;
              }
              if (this.subSelection == 0) {
                this.heroGender = 'm';
              } else {
                this.heroGender = 'f';
              }
            } else if (gameAction == DOWN || gameAction == UP) {
              this.subSelection = (this.subSelection + 1) % 2;
            }
            break;
          case 40:
            // Town screen. Back works only when something is on the stack. Entry 3 shows a kind 13
            // popup whose accept exits the app. Other entries push the town and open their screen
            // from menuScreens.
            if (!(keyAbs == 22 && !this.screenStack.isEmpty())) {
              if (keyAbs == 21 || gameAction == FIRE) {
                if (this.selectedIndex == 3) {
                  enqueueMessage(loadGreetings(39), 13, -1, 0L);
                } else {
                  pushScreen(this.screen);
                  setScreen(menuScreens[this.selectedIndex]);
                  // Entry 5 opens screen 46 with the help topics, built locally into listItems.
                  if (this.selectedIndex == 5) {
                    int length = helpCategories.length;
                    this.listTitle = "Help categories:";
                    this.listSubtitle = "";
                    this.listItems = new String[length][4];
                    for (int row = 0; row < length; row++) {
                      for (int col = 0; col < 4; col++) {
                        if (col == 2)
                          this.listItems[row][2] = helpCategories[row];
                        else {
                          this.listItems[row][col] = "";
                        }
                      }
                    }
                    this.listScroll = 0;
                  }
                  this.selectedIndex = 0;
                }
              } else {
                // Arrows walk menuCycle instead of the index order. Example: Academy (index 6)
                // sits at position 2 of the cycle, so RIGHT gives menuCycle[3] = 3. If the index
                // is not found, the search stops at 8 and DOWN lands on menuCycle[1].
                int index;
                for (index = 0; index < 8; index++) {
                  if (menuCycle[index] == this.selectedIndex) break;
                }
                switch (gameAction) {
                  case DOWN:
                  case RIGHT:
                    this.selectedIndex = menuCycle[(index + 1) % 8];
                    break;
                  case UP:
                  case LEFT:
                    this.selectedIndex = menuCycle[(index - 1 + 8) % 8];
                    break;
                }

                this.menuTicks = 0;
              }
            } else {
              this.selectedIndex = 0;
              popScreen();
            }
            break;
          // Fight menu: entries 0-3 request foes or lists, and entry 4 clears the invite fields
          // and opens the invite form.
          case 41:
            if (keyAbs == 22) {
              this.selectedIndex = 0;
              this.menuTicks = 0;
              popScreen();
            } else if (keyAbs == 21 || gameAction == FIRE) {
              pushScreen(41);
              if (this.selectedIndex == 0) {
                startNetworkTask(10);
              } else if (this.selectedIndex == 1) {
                startNetworkTask(9);
              } else if (this.selectedIndex == 2) {
                startNetworkTask(55);
              } else if (this.selectedIndex == 3) {
                startNetworkTask(56);
              } else if (this.selectedIndex == 4) {
                this.invitePhone = "";
                this.inviteEmail = "";
                this.selectedIndex = 0;
                setScreen(57);
              }
            } else {
              moveFocus(gameAction, 5);
            }

            break;
          // Hero overview: back returns to the town with the cursor on Home (index 2), the
          // location that opens this screen.
          case 42:
            if (keyAbs == 21 || gameAction == FIRE) {
              pushScreen(this.screen);
              if (this.selectedIndex == 0) {
                startNetworkTask(39);
              } else if (this.selectedIndex == 1) {
                startNetworkTask(40);
              } else if (this.selectedIndex == 2) {
                this.selectedIndex = 0;
                setScreen(118);
              } else if (this.selectedIndex == 3) {
                this.selectedIndex = 0;
                setScreen(121);
              } else if (this.selectedIndex == 4) {
                startNetworkTask(36);
              } else if (this.selectedIndex == 5) {
                this.selectedIndex = 0;
                setScreen(122);
              }
            } else if (keyAbs == 22) {
              this.selectedIndex = 2;
              popScreen();
            } else {
              moveFocus(gameAction, 6);
            }
            break;
          case 43:
          case 44:
            if (keyAbs == 21 || gameAction == FIRE) {
              pushScreen(this.screen);
              // Skill categories are numbered 9-12 and spell categories 13-16. The reply to task
              // 19 lists them on screen 86, and back puts the town cursor on the matching
              // location.
              if (this.screen == 43) {
                this.categoryId = this.selectedIndex + 9;
              } else {
                this.categoryId = this.selectedIndex + 13;
              }
              startNetworkTask(19);
            } else if (keyAbs == 22) {
              if (this.screen == 43) {
                this.selectedIndex = 6;
              } else if (this.screen == 44) {
                this.selectedIndex = 7;
              }
              popScreen();
            } else {
              moveFocus(gameAction, 4);
            }
            break;
          // Market: entry 0 opens the class choice, entries 1-4 request categories 4-7, and entry
          // 5 sends task 21.
          case 45:
            if (keyAbs == 21 || gameAction == FIRE) {
              pushScreen(this.screen);
              if (this.selectedIndex == 0) {
                setScreen(85);
              } else if (this.selectedIndex >= 1 && this.selectedIndex < 5) {
                this.categoryId = this.selectedIndex + 3;
                startNetworkTask(19);
              } else if (this.selectedIndex == 5) {
                startNetworkTask(21);
              }
            } else if (keyAbs == 22) {
              this.selectedIndex = 4;
              popScreen();
            } else {
              moveFocus(gameAction, 6);
            }
            break;
          case 46:
            if (keyAbs == 22) {
              this.selectedIndex = 5;
              popScreen();
            } else if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              startNetworkTask(53);
            }
            break;
          // Help topic list. Back rebuilds the category list, because listItems currently holds
          // the topics.
          case 47:
            if (keyAbs == 22) {
              this.listTitle = "Help categories:";
              this.listSubtitle = "";
              this.listItems = new String[helpCategories.length][4];
              for (int row = 0; row < helpCategories.length; row++) {
                for (int col = 0; col < 4; col++) {
                  if (col == 2)
                    this.listItems[row][2] = helpCategories[row];
                  else
                    this.listItems[row][col] = "";
                }
              }
              this.listScroll = 0;
              this.selectedIndex = 0;
              setScreen(46);
            } else if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              enqueueMessage(EoETown.splitLines(this.listItems[this.selectedIndex][1]), 0, this.screen, 0L);
            }
            break;
          case 48:
            if (keyAbs == 21 || gameAction == FIRE) {
              // Entries 0 and 1 end on screens 66 and 68, which hand over to other displays, so
              // the tavern is not pushed for them.
              if (this.selectedIndex != 0 && this.selectedIndex != 1)
                pushScreen(this.screen);
              if (this.selectedIndex == 0) {
                startNetworkTask(13);
              } else if (this.selectedIndex == 1) {
                startNetworkTask(15);
              } else if (this.selectedIndex == 2) {
                this.selectedIndex = 0;
                setScreen(70);
              } else if (this.selectedIndex == 3) {
                startNetworkTask(67);
              } else if (this.selectedIndex == 4) {
                this.selectedIndex = 0;
                setScreen(77);
              }
            } else if (keyAbs == 22) {
              this.selectedIndex = 1;
              this.menuTicks = 0;
              popScreen();
            } else {
              moveFocus(gameAction, 5);
            }

            break;
          case 52:
          case 58:
          case 72:
          case 74:
          case 86:
          case 87:
          case 106:
          case 114:
          case 115:
          case 117:
            // Shared list screens. Back usually pops the stack and puts the focus on the entry
            // that opened the list; screens 115 and 58 also force the screen that owns that entry.
            if (keyAbs == 22) {
              if (this.screen == 86 || this.screen == 114 || this.screen == 117 || this.screen == 106) {
                this.selectedIndex = 0;
                popScreen();
              } else if (this.screen == 115) {
                this.selectedIndex = 2;
                popScreen();
                setScreen(110);
              } else if (this.screen == 58) {
                this.selectedIndex = 2;
                popScreen();
                setScreen(41);
              } else if (this.screen == 72 || this.screen == 74) {
                if (this.screen == 72) {
                  this.selectedIndex = 2;
                } else {
                  this.selectedIndex = 3;
                }
                popScreen();
              } else {
                popScreen();
              }
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Accept depends on the screen. Screens 52 and 58 show a recorded entry, 114 stores
              // a motto id in the chosen slot, and 115 picks a head. Screens 72 and 74 send tasks
              // 47 and 50, and 117 shows column 3. The rest, except 106, show the stored text
              // named in column 3.
              if (this.screen == 52 || this.screen == 58) {
                showRecordedMessage(this.listItems[this.selectedIndex], this.screen, 2);
              } else if (this.screen == 114) {
                this.customTexts[this.customSlot] = this.listItems[this.selectedIndex][0];
                this.selectedIndex = this.customSlot;
                popScreen();
              } else if (this.screen == 115) {
                this.headId = this.listItems[this.selectedIndex][0];
                this.customTexts[3] = this.listItems[this.selectedIndex][2];
                this.selectedIndex = 2;
                setScreen(110);
              } else if (this.screen == 72) {
                startNetworkTask(47);
              } else if (this.screen == 74) {
                startNetworkTask(50);
              } else if (this.screen == 117) {
                enqueueMessage(EoETown.splitLines(this.listItems[this.selectedIndex][3]), 0, 117, 0L);
              } else if (this.screen != 106) {
                enqueueMessage(loadGreetings(Integer.parseInt(this.listItems[this.selectedIndex][3])), 0, this.screen, 0L);
              }
            } else if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            }

            break;
          case 54:
            if (keyAbs == 22) {
              this.selectedIndex = 0;
              popScreen();
            } else if (gameAction == DOWN) {
              // DOWN on the last foe fetches a fresh list instead of wrapping around; UP wraps
              // normally.
              if (this.selectedIndex == this.foeList.length - 1) {
                startNetworkTask(10);
              } else {
                this.selectedIndex = (this.selectedIndex + 1) % this.foeList.length;
              }
            } else if (gameAction == UP) {
              this.selectedIndex = (this.selectedIndex + this.foeList.length - 1) % this.foeList.length;
            } else if (keyAbs == 21 || gameAction == FIRE) {
              showRecordedMessage(this.foeList[this.selectedIndex], 54, 2);
            }

            break;
          // Invite form: Send (entry 2) is reachable only when a phone number or an e-mail address
          // is filled.
          case 57:
            if (keyAbs == 22) {
              this.invitePhone = "";
              this.inviteEmail = "";
              this.selectedIndex = 2;
              popScreen();
            } else if (keyAbs == 21 || gameAction == FIRE) {
              switch (this.selectedIndex) {
                case 0:
                  startInput(this.invitePhone, true, 14);
                  setScreen(59);
                  break;
                case 1:
                  startInput(this.inviteEmail, false, 30);
                  setScreen(60);
                  break;
                case 2:
                  startNetworkTask(11);
                  break;
              }
            } else if (this.invitePhone.length() == 0 && this.inviteEmail.length() == 0) {
              moveFocus(gameAction, 2);
            } else {
              moveFocus(gameAction, 3);
            }
            break;
          case 59:
            // The phone field accepts digits only. DOWN or accept moves to the e-mail field; UP
            // moves to Send when anything is filled.
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == DOWN) {
              this.invitePhone = readInput();
              setScreen(57);
              this.selectedIndex = 1;
            } else if (keyAbs == UP) {
              this.invitePhone = readInput();
              setScreen(57);
              if (this.invitePhone.length() == 0 && this.inviteEmail.length() == 0) {
                this.selectedIndex = 1;
              } else {
                this.selectedIndex = 2;
              }
            } else {
              handleInputKey(keyAbs, true);
            }
            break;
          case 60:
            // The e-mail field allows 30 characters. Accept moves to Send when anything is filled,
            // otherwise back to the phone field.
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == DOWN) {
              this.inviteEmail = readInput();
              setScreen(57);
              if (this.invitePhone.length() == 0 && this.inviteEmail.length() == 0) {
                this.selectedIndex = 0;
              } else {
                this.selectedIndex = 2;
              }
            } else if (keyAbs == UP) {
              this.inviteEmail = readInput();
              setScreen(57);
              this.selectedIndex = 0;
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          // The manage screen cycles through its four entries with up and down only.
          case 70:
            if (keyAbs == 22) {
              popScreen();
              this.selectedIndex = 0;
            } else if (keyAbs == 21 || gameAction == FIRE) {
              switch (this.selectedIndex) {
                case 0:
                  startInput(this.managedName, true, 14);
                  setScreen(71);
                  break;
                case 1:
                  startInput(this.managedName, true, 14);
                  setScreen(73);
                  break;
                case 2:
                  startNetworkTask(46);
                  break;
                case 3:
                  startNetworkTask(49);
                  break;
              }
            } else if (gameAction == DOWN) {
              this.selectedIndex = (this.selectedIndex + 1) % 4;
            } else if (gameAction == UP) {
              this.selectedIndex = (this.selectedIndex + 3) % 4;
            }
            break;
          case 71:
          case 73:
            // A non-empty name is sent with task 45 from screen 71 or task 48 from screen 73. The
            // reply clears managedName whatever its code.
            if (keyAbs == 21 || keyAbs == 23) {
              this.managedName = readInput();
              if (this.managedName.length() > 0) {
                if (this.screen == 71) {
                  startNetworkTask(45);
                } else {
                  startNetworkTask(48);
                }
              } else {
                setScreen(70);
              }
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          // Clan screen: entry 2 depends on clanState. State "3" shows the clan help as a kind 10
          // popup whose accept sends task 72; state "4" opens the chief's area with an empty
          // invite field.
          case 75:
            if (keyAbs == 22) {
              popScreen();
              this.selectedIndex = 3;
            } else if (keyAbs == 21 || gameAction == FIRE) {
              if (this.selectedIndex == 0) {
                pushScreen(this.screen);
                startNetworkTask(60);
              } else if (this.selectedIndex == 1) {
                pushScreen(this.screen);
                startNetworkTask(61);
              } else if (this.selectedIndex == 2) {
                if (this.clanState.equals("3")) {
                  enqueueMessage(EoETown.splitLines(this.clanHelp), 10, 75, 0L);
                } else if (this.clanState.equals("4")) {
                  this.selectedIndex = 0;
                  this.clanInvite = "";
                  setScreen(79);
                }
              }
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 76:
          case 78:
          case 116:
            // Back and scrolling are checked independently here, so both run on the same key if it
            // matches.
            if (keyAbs == 22) {
              this.selectedIndex = 0;
              popScreen();
            }
            if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            }
            break;
          case 77:
            if (keyAbs == 22) {
              popScreen();
              this.selectedIndex = 0;
            } else if (keyAbs == 21 || gameAction == FIRE) {
              startNetworkTask(52);
            } else {
              moveFocus(gameAction, 6);
            }
            break;
          case 79:
            if (keyAbs == 22) {
              this.selectedIndex = 2;
              setScreen(75);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              if (this.selectedIndex == 0) {
                startInput(this.clanInvite, true, 14);
                setScreen(80);
              } else if (this.selectedIndex == 1) {
                startNetworkTask(65);
              } else if (this.selectedIndex == 2) {
                startNetworkTask(69);
              }
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 80:
            if (keyAbs == 21 || keyAbs == 23) {
              this.clanInvite = readInput();
              if (this.clanInvite.length() > 0) {
                startNetworkTask(63);
              } else {
                setScreen(79);
              }
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          case 81:
            if (keyAbs == 22) {
              this.selectedIndex = 1;
              setScreen(79);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Accept asks for confirmation; the kind 10 popup's accept sends task 66.
              enqueueMessage(loadGreetings(77), 10, 81, 0L);
            }
            if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            }
            break;
          case 82:
            if (keyAbs == 22) {
              setScreen(79);
              this.selectedIndex = 2;
            } else if (keyAbs == 21 || gameAction == FIRE) {
              if (this.selectedIndex == 0) {
                startInput(this.newClanName, true, 14);
                setScreen(83);
              } else if (this.selectedIndex == 1) {
                startInput(this.newClanShortName, true, 3);
                setScreen(84);
              } else if (this.selectedIndex == 2) {
                startNetworkTask(64);
              }
            } else {
              moveFocus(gameAction, 3);
            }
            break;
          case 83:
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP || keyAbs == DOWN) {
              this.newClanName = readInput();
              // An empty clan name falls back to the default name from the task 69 reply.
              if (this.newClanName.length() == 0) {
                this.newClanName = this.defaultClanName;
              }
              if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP) {
                this.selectedIndex = 1;
              } else {
                this.selectedIndex = 2;
              }
              setScreen(82);
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          case 84:
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP || keyAbs == DOWN) {
              this.newClanShortName = readInput();
              // The same fallback applies to the short name, which is limited to three characters.
              if (this.newClanShortName.length() == 0) {
                this.newClanShortName = this.defaultClanShortName;
              }
              if (keyAbs == 21 || keyAbs == 23 || keyAbs == DOWN) {
                this.selectedIndex = 2;
              } else {
                this.selectedIndex = 0;
              }
              setScreen(82);
            } else {
              handleInputKey(keyAbs, false);
            }
            break;
          case 85:
            // The class choice maps entries 0-2 to categories 1-3 for task 19.
            if (keyAbs == 21 || gameAction == FIRE) {
              pushScreen(this.screen);
              this.categoryId = this.selectedIndex + 1;
              startNetworkTask(19);
            } else if (keyAbs == 22) {
              this.selectedIndex = 0;
              popScreen();
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 89:
            // Battle planning: the escape keys open the same kind 15 popup as End turn on screen
            // 90.
            if (isEscapeKey(keyAbs)) {
              enqueueMessage(loadGreetings(38), 15, this.screen, 0L);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Slot 7 opens the turn menu. Slots 0-6 open their choice group, which is split into
              // pages of five, while moves remain available.
              if (this.selectedIndex == 7) {
                this.subSelection = 0;
                setScreen(90);
              } else if (this.moveCount <= 10) {
                String[][] choices = (String[][]) this.battleChoices.elementAt(this.selectedIndex);
                if (choices.length != 0) {
                  this.affordable = new int[choices.length];
                  // more than five choices are shown on two pages
                  if (choices.length <= 5) {
                    this.pageOne = new String[choices.length][4];
                    System.arraycopy(choices, 0, this.pageOne, 0, this.pageOne.length);
                    this.listPaged = false;
                  } else {
                    this.pageOne = new String[5][4];
                    this.pageTwo = new String[choices.length - 5][4];
                    System.arraycopy(choices, 0, this.pageOne, 0, this.pageOne.length);
                    this.listPaged = true;
                    System.arraycopy(choices, 5, this.pageTwo, 0, this.pageTwo.length);
                  }
                  this.subSelection = 0;
                  this.listPage = 1;
                  setScreen(91);
                }
              }
            } else if (gameAction == DOWN || gameAction == RIGHT || gameAction == UP || gameAction == LEFT) {
              // Arrows cycle through the eight slots and repaint only the slot strip, returning
              // early to skip the full repaint.
              if (gameAction == UP || gameAction == LEFT) {
                this.selectedIndex = (this.selectedIndex + 7) % 8;
              } else {
                this.selectedIndex = (this.selectedIndex + 1) % 8;
              }

              repaint(this.offsetX, this.offsetY + 186, 176, 20);
              return;
            } else if ((keyAbs == 22 || keyAbs == 8) && this.moveCount != 0) {
              // undo the last planned move
              this.moveCount--;
              // Undo. For a walk, each '_' in the stored path is one step, so "7_8_9" shortens
              // pathLength by 2 and moves the start back to cell 7. An aimed move drops its last
              // aimed cell. The time refund, cost/10, matches what was added.
              this.placements[this.moveCount][0] = -1;
              if (this.placements[this.moveCount][2] == 1) {
                String[] lastMove = (String[]) this.moveLog.elementAt(this.moveLog.size() - 1);
                String moveCells = lastMove[2];
                for (int k = 0; k < moveCells.length(); k++) {
                  if (moveCells.charAt(k) == '_') {
                    this.pathLength--;
                  }
                }
                this.pathStart = this.pathLength;
                this.currentCell = this.pathCells[this.pathStart];
                this.cursorCell = this.currentCell;
              } else if (this.placements[this.moveCount][2] == 2) {
                this.aimedCount--;
                this.aimedCells[this.aimedCount] = -1;
              }
              this.timeUsed -= this.placements[this.moveCount][1] / 10;
              this.moveLog.removeElementAt(this.moveLog.size() - 1);
              this.placements[this.moveCount][1] = -1;
            }

            break;
          case 90:
            // Turn menu: End turn and Flee each ask for confirmation, with kinds 15 and 6; back
            // returns to screen 89.
            if (keyAbs == 22 || keyAbs == 8) {
              setScreen(89);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              if (this.subSelection == 0) {
                enqueueMessage(loadGreetings(38), 15, 89, 0L);
              } else if (this.subSelection == 1) {
                enqueueMessage(loadGreetings(39), 6, 89, 0L);
              }
            } else if (gameAction == DOWN || gameAction == UP) {
              this.subSelection = (this.subSelection + 1) % 2;
            }
            break;
          case 91:
            if (keyAbs == 22 || keyAbs == 8) {
              this.subSelection = 0;
              setScreen(89);
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Accept works only if the last paint marked the row as affordable. Column 3 of the
              // choice decides what happens: "2" opens target aiming, "1" opens path walking, and
              // anything else records the move at once.
              if ((this.listPage == 1 && this.affordable[this.subSelection] == 1)
                  || (this.listPage == 2 && this.affordable[(this.subSelection + 5) - 1] == 1)) {
                long currentTimeMillis = System.currentTimeMillis();
                if (this.listPage == 1) {
                  this.currentMove = new String[] { Integer.toString((int) (currentTimeMillis - this.battleStart)), this.pageOne[this.subSelection][0], "" };
                } else {
                  this.currentMove = new String[] { Integer.toString((int) (currentTimeMillis - this.battleStart)), this.pageTwo[this.subSelection][0], "" };
                }
                if (this.listPage == 1) {
                  this.placements[this.moveCount][1] = Integer.parseInt(this.pageOne[this.subSelection][2]);
                  this.placements[this.moveCount][2] = Integer.parseInt(this.pageOne[this.subSelection][3]);
                } else {
                  this.placements[this.moveCount][1] = Integer.parseInt(this.pageTwo[this.subSelection][2]);
                  this.placements[this.moveCount][2] = Integer.parseInt(this.pageTwo[this.subSelection][3]);
                }
                if ((this.listPage == 1 && this.pageOne[this.subSelection][3].equals("2"))
                    || (this.listPage == 2 && this.pageTwo[this.subSelection][3].equals("2"))) {
                  this.cursorCell = this.currentCell;
                  setScreen(93);
                } else if ((this.listPage == 1 && this.pageOne[this.subSelection][3].equals("1"))
                    || (this.listPage == 2 && this.pageTwo[this.subSelection][3].equals("1"))) {
                  this.pathHistory = new int[8];
                  this.pathIndex = 0;
                  setScreen(92);
                } else {
                  this.listPage = 1;
                  this.subSelection = 0;
                  this.placements[this.moveCount][0] = this.selectedIndex;
                  this.moveLog.addElement(this.currentMove);
                  this.timeUsed += this.placements[this.moveCount][1] / 10;
                  this.moveCount++;
                  setScreen(89);
                }
              }
            } else if (gameAction == DOWN) {
              // DOWN past the last row of a page goes to the next page or wraps; UP does the same
              // in reverse.
              if (this.listPage == 1 && this.subSelection >= this.pageOne.length - 1) {
                if (this.listPaged) {
                  this.listPage = 2;
                }
                this.subSelection = 0;
              } else if (this.listPage == 2 && this.subSelection >= this.pageTwo.length - 1) {
                this.listPage = 1;
                this.subSelection = 0;
              } else {
                this.subSelection++;
              }
            } else if (gameAction == UP) {
              if (this.listPage == 1 && this.subSelection <= 0) {
                if (this.listPaged) {
                  this.listPage = 2;
                  this.subSelection = this.pageTwo.length - 1;
                } else {
                  this.subSelection = this.pageOne.length - 1;
                }
              } else if (this.listPage == 2 && this.subSelection <= 0) {
                this.listPage = 1;
                this.subSelection = this.pageOne.length - 1;
              } else {
                this.subSelection--;
              }
            }

            break;
          case 92:
            // Path walking: accept commits the walk, back discards the steps taken since
            // pathStart, and arrows step within the 6x4 grid, refusing edges and obstacle cells.
            // Example: cell 11 lies in column 5, so RIGHT is ignored there.
            if (keyAbs == 21 || gameAction == FIRE) {
              endMove();
            } else if (keyAbs == 22 || keyAbs == 8) {
              setScreen(89);
              this.currentCell = this.pathCells[this.pathStart];
              for (int k = this.pathStart + 1; k <= this.pathLength; k++) {
                this.pathCells[k] = -1;
              }
              this.pathLength = this.pathStart;
              this.stepCombined = false;
            } else if (gameAction == UP) {
              if (this.currentCell > 5) {
                this.targetCell = this.currentCell - 6;
                if (isFreeCell(this.targetCell)) {
                  stepPath();
                }
              }
            } else if (gameAction == RIGHT) {
              if (this.currentCell % 6 != 5) {
                this.targetCell = this.currentCell + 1;
                if (isFreeCell(this.targetCell)) {
                  stepPath();
                }
              }
            } else if (gameAction == DOWN) {
              if (this.currentCell < 18) {
                this.targetCell = this.currentCell + 6;
                if (isFreeCell(this.targetCell)) {
                  stepPath();
                }
              }
            } else if (gameAction == LEFT && this.currentCell % 6 != 0) {
              this.targetCell = this.currentCell - 1;
              if (isFreeCell(this.targetCell)) {
                stepPath();
              }
            }
            break;
          case 93:
            // the target cursor wraps around the grid edges
            if (keyAbs == 21 || gameAction == FIRE) {
              confirmMove();
            } else if (keyAbs == 22 || keyAbs == 8) {
              setScreen(89);
            } else if (gameAction == UP) {
              // UP from the top row adds 18 to land in the same column of the bottom row, so cell
              // 2 becomes 20; the other directions wrap the same way at their edges.
              if (this.cursorCell < 0 || this.cursorCell > 5) {
                this.targetCell = this.cursorCell - 6;
              } else {
                this.targetCell = this.cursorCell + 18;
              }
              this.cursorCell = this.targetCell;
            } else if (gameAction == RIGHT) {
              if (this.cursorCell % 6 == 5) {
                this.targetCell = this.cursorCell - 5;
              } else {
                this.targetCell = this.cursorCell + 1;
              }
              this.cursorCell = this.targetCell;
            } else if (gameAction == DOWN) {
              if (this.cursorCell < 18 || this.cursorCell > 23) {
                this.targetCell = this.cursorCell + 6;
              } else {
                this.targetCell = this.cursorCell - 18;
              }
              this.cursorCell = this.targetCell;
            } else if (gameAction == LEFT) {
              if (this.cursorCell % 6 == 0) {
                this.targetCell = this.cursorCell + 5;
              } else {
                this.targetCell = this.cursorCell - 1;
              }
              this.cursorCell = this.targetCell;
            }

            break;
          case 103:
            // Points can be spent only while some remain. Accept asks a kind 10 confirmation with
            // stored text 53 + index, and the popup's accept spends the point.
            if (Integer.parseInt(this.pointsData[0]) > 0) {
              if (keyAbs == 21 || gameAction == FIRE) {
                enqueueMessage(loadGreetings(this.selectedIndex + 53), 10, 103, 0L);
              } else {
                moveFocus(gameAction, 6);
              }
            }

            break;
          case 104:
            // Battle reports: entry 4 sends task 51, entry 5 or back returns to the town through
            // restartMenu, and the other entries push this screen and send task 29.
            if (keyAbs != 21 && gameAction != FIRE && keyAbs != 22) {
              moveFocus(gameAction, 6);
            } else if (this.selectedIndex != 5 && keyAbs != 22) {
              if (this.selectedIndex == 4) {
                startNetworkTask(51);
              } else {
                pushScreen(104);
                startNetworkTask(29);
              }
            } else {
              if (this.pendingOpponent != null) {
                this.pendingOpponent = "";
              }
              restartMenu();
            }
            break;
          // Customisation: back sends task 38, whose reply returns to the hero overview with the
          // focus on entry 4.
          case 110:
            if (keyAbs == 21 || gameAction == FIRE) {
              if (this.selectedIndex == 0) {
                pushScreen(this.screen);
                setScreen(111);
              } else if (this.selectedIndex == 1) {
                this.selectedIndex = 0;
                this.customSlot = 0;
                pushScreen(this.screen);
                setScreen(113);
              } else if (this.selectedIndex == 2) {
                startNetworkTask(37);
              }
            } else if (keyAbs == 22) {
              startNetworkTask(38);
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 111:
            if (keyAbs == 22) {
              this.selectedIndex = 0;
              popScreen();
            } else if (keyAbs == 21 || gameAction == FIRE) {
              // Taunts live in customTexts slots 4-6. Entry n edits slot 4 + n, with a limit of 16
              // characters.
              startInput(this.customTexts[4 + this.selectedIndex], true, 16);
              setScreen(112);
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 112:
            if (keyAbs == 21 || keyAbs == 23 || keyAbs == UP || keyAbs == DOWN) {
              this.customTexts[4 + this.selectedIndex] = readInput();
              // Commits the text and moves to the next taunt (accept, DOWN) or the previous one
              // (UP), wrapping among the three.
              if (keyAbs == DOWN || keyAbs == 21 || keyAbs == 23) {
                this.selectedIndex = (this.selectedIndex + 1) % 3;
              } else {
                this.selectedIndex = (this.selectedIndex + 2) % 3;
              }
              setScreen(111);
            } else {
              handleInputKey(keyAbs, false);
            }

            break;
          case 113:
            if (keyAbs == 22) {
              this.selectedIndex = 1;
              popScreen();
            }
            if (keyAbs == 21 || gameAction == FIRE) {
              // Builds ten motto choices from stored texts 149 + slot*10 + row; for example, slot
              // 1 row 3 uses id 162. Column 0 keeps the id that screen 114 stores on accept.
              if (this.selectedIndex == 0) {
                this.listTitle = "Pick greeting:";
              } else if (this.selectedIndex == 1) {
                this.listTitle = "Pick victory yell:";
              } else if (this.selectedIndex == 2) {
                this.listTitle = "Pick loser cry:";
              }

              this.listSubtitle = "";
              this.listItems = new String[10][4];
              this.customSlot = this.selectedIndex;
              this.listScroll = 0;
              for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 4; col++) {
                  int id = row + 149 + this.selectedIndex * 10;
                  if (col == 0) {
                    this.listItems[row][col] = Integer.toString(id);
                  } else if (col == 2) {
                    this.listItems[row][col] = loadGreetings(id)[0];
                  } else {
                    this.listItems[row][col] = "";
                  }
                }
              }

              pushScreen(this.screen);
              setScreen(114);
              this.selectedIndex = 0;
            } else {
              moveFocus(gameAction, 3);
            }

            break;
          case 118:
            if (keyAbs == 21 || gameAction == FIRE) {
              this.categoryId = this.selectedIndex + 9;
              pushScreen(this.screen);
              startNetworkTask(41);
            } else if (keyAbs == 22) {
              this.selectedIndex = 2;
              popScreen();
            } else {
              moveFocus(gameAction, 4);
            }
            break;
          case 119:
            // Owned items list: accept offers View and Delete, and back restores the category
            // focus from categoryId.
            if ((keyAbs == 21 || gameAction == FIRE) && this.listItems.length > 0) {
              this.customSlot = this.selectedIndex;
              this.subSelection = 0;
              if (this.menuItems == null) {
                this.menuItems = new String[2];
              }
              this.menuItems[0] = "View";
              this.menuItems[1] = "Delete";
              this.subSelection = 0;
              setScreen(120);
            } else if (keyAbs == 22) {
              this.selectedIndex = this.customSlot;
              popScreen();
              if (this.screen == 118) {
                this.selectedIndex = this.categoryId - 9;
              } else if (this.screen == 121) {
                this.selectedIndex = this.categoryId - 13;
              }
            } else {
              moveSelection(gameAction);
            }
            break;
          case 120:
            if (keyAbs == 21 || gameAction == FIRE) {
              if (this.subSelection == 0) {
                // View shows column 3 and returns here; Delete sends task 42, whose reply pops
                // back to the category screen.
                enqueueMessage(EoETown.splitLines(this.listItems[this.customSlot][3]), 0, 119, 0L);
              } else {
                startNetworkTask(42);
              }
            } else if (gameAction == DOWN || gameAction == UP) {
              this.subSelection = (this.subSelection + 1) % 2;
            } else if (keyAbs == 22) {
              this.selectedIndex = this.customSlot;
              setScreen(119);
            }
            break;
          case 121:
            if (keyAbs == 21 || gameAction == FIRE) {
              this.categoryId = this.selectedIndex + 13;
              pushScreen(this.screen);
              startNetworkTask(41);
            } else if (keyAbs == 22) {
              this.selectedIndex = 3;
              popScreen();
            } else {
              moveFocus(gameAction, 4);
            }
            break;
          case 122:
            if (keyAbs == 21 || gameAction == FIRE) {
              // Equipment categories 0-5 are sent as-is with task 43.
              this.categoryId = this.selectedIndex;
              pushScreen(this.screen);
              startNetworkTask(43);
            } else if (keyAbs == 22) {
              popScreen();
              this.selectedIndex = 5;
            } else {
              moveFocus(gameAction, 6);
            }

            break;
          case 123:
            if (keyAbs == 22) {
              this.selectedIndex = 0;
              popScreen();
            } else if (keyAbs == 21 || gameAction == FIRE) {
              startNetworkTask(44);
            } else if (gameAction == DOWN || gameAction == UP) {
              moveSelection(gameAction);
            }

            break;
        }
      }
      // Every key that reaches this point ends with a full repaint.
      repaint();
    } catch (Throwable e) {
      reportError("key", e);
    }
  }

  private final void drawWait(Graphics graphics) {
    if (this.waitImage == null) {
      this.waitImage = EoETown.loadImage("wait", true);
    }
    // The wait frames are stacked 19 pixels apart in the sheet. frameCounter % 6 picks one, so the
    // animation advances once per run() pass.
    drawImageRegion(graphics, this.waitImage, 0, (this.frameCounter % 6) * 19, this.waitImage.getWidth(), 19, Sprite.TRANS_NONE, 1, 1,
        Graphics.TOP | Graphics.LEFT);
  }

  // joins the next reply fields back into raw image bytes
  private final Image buildImage(int count) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // parseResponse removed the broken bar separators, so they are written back between fields;
    // count fields plus one final field make up the image bytes. ByteArrayOutputStream.write keeps
    // only the low 8 bits of each char.
    for (int n = 0; n < count; n++) {
      String line = readNextLine();
      for (int k = 0; k < line.length(); k++) {
        stream.write(line.charAt(k));
      }
      stream.write('\u00a6');
    }
    String line = readNextLine();
    for (int k = 0; k < line.length(); k++) {
      stream.write(line.charAt(k));
    }
    return Image.createImage(stream.toByteArray(), 0, stream.size());
  }

  /**
   * Returning false makes paint draw through its own buffer on every device.
   */
  public final boolean isDoubleBuffered() {
    return false;
  }

  public final void paint(Graphics graphics) {
    Graphics target = graphics;
    try {
      // centre the 176x208 game area on larger screens
      if (getWidth() > 176 || getHeight() > 208) {
        // Example: a 240x320 screen gives offsets 32 and 56. The four black rectangles fill the
        // margins around the game area before drawing is translated into it.
        this.offsetX = getWidth() - 176 >> 1;
        this.offsetY = getHeight() - 208 >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), this.offsetY);
        graphics.fillRect(0, this.offsetY + 208, getWidth(), getHeight() - 208 - this.offsetY);
        graphics.fillRect(0, this.offsetY, this.offsetX, 208);
        graphics.fillRect(this.offsetX + 176, this.offsetY, getWidth() - 176 - this.offsetX, 208);
        graphics.translate(this.offsetX, this.offsetY);
      }
      if (!isDoubleBuffered()) {
        if (this.bufferGraphics == null) {
          this.bufferImage = Image.createImage(176, 208);
          this.bufferGraphics = this.bufferImage.getGraphics();
        }
        graphics = this.bufferGraphics;
      }
      // Clips to the game area, so that nothing is drawn outside it inside the buffer.
      graphics.setClip(0, 0, 176, 208);
      // A kind 12 popup is drawn over the buffer's previous contents, without redrawing the screen
      // underneath.
      if (this.popup == null || this.popup.kind != 12) {
        switch (this.screen) {
          case 0:
            EoETown.drawCopyright(graphics);
            break;
          case 2:
            EoETown.drawCopyright(graphics);
            break;
          case 3:
            graphics.setFont(smallFont);
            new MessagePopup(EoETown.splitLines("Updating game texts#- please wait & don't#close application!"), 0, -1, 0L)
                .draw(graphics);
            break;
          case 4:
            this.game.drawSplash(graphics, -1);
            break;
          case 7:
            this.game.drawSplash(graphics, this.introStep);
            drawWait(graphics);
            break;
          case 11:
          case 12:
            drawCentredMenu(graphics, "Enter Eidolon");
            break;
          case 14:
            drawOptionMenu(graphics, "Your heroes:");
            break;
          case 15:
            drawOptionMenu(graphics, "Your heroes:");
            drawSelectList(graphics);
            break;
          case 18:
          case 95:
            drawWait(graphics);
            break;
          case 30:
            drawOptionMenu(graphics, "Create Hero:");
            break;
          case 31:
            drawOptionMenu(graphics, "Create Hero:");
            break;
          case 32:
          case 120:
            drawSelectList(graphics);
            break;
          case 40:
            drawTown(graphics);
            break;
          case 41:
            drawTownMenu(graphics, "Pick a fight:");
            break;
          case 42:
            drawHeroMenu(graphics, "Hero overview:");
            break;
          case 43:
            drawCentredMenu(graphics, "Buy skills:");
            break;
          case 44:
            drawCentredMenu(graphics, "Buy magic:");
            break;
          case 45:
            drawHeroMenu(graphics, "Buy & sell:");
            break;
          case 46:
          case 47:
          case 52:
          case 58:
          case 72:
          case 74:
          case 76:
          case 78:
          case 81:
          case 86:
          case 87:
          case 106:
          case 114:
          case 115:
          case 116:
          case 117:
          case 119:
          case 123:
            drawMenuWithHeader(graphics, this.listTitle, this.listSubtitle);
            break;
          case 48:
            drawTownMenu(graphics, "Tavern");
            break;
          case 54:
            drawOptionMenu(graphics, "Pick a foe:");
            break;
          case 57:
            drawOptionMenu(graphics, "Invite friend by:");
            break;
          case 59:
            drawOptionMenu(graphics, "Invite friend by:");
            break;
          case 60:
            drawOptionMenu(graphics, "Invite friend by:");
            break;
          case 70:
            drawCentredMenu(graphics, "Manage");
            break;
          case 71:
          case 73:
            drawCentredMenu(graphics, "Manage");
            break;
          case 75:
            drawOptionMenu(graphics, this.clanName);
            break;
          case 77:
            drawHeroMenu(graphics, "View rankings:");
            break;
          case 79:
            drawOptionMenu(graphics, "Chief's area:");
            break;
          case 80:
            drawOptionMenu(graphics, "Chief's area:");
            break;
          case 82:
            drawOptionMenu(graphics, this.clanEditTitle);
            break;
          case 83:
            drawOptionMenu(graphics, this.clanEditTitle);
            break;
          case 84:
            drawOptionMenu(graphics, this.clanEditTitle);
            break;
          case 85:
            drawOptionMenu(graphics, "Choose class:");
            break;
          case 89:
          case 92:
          case 93:
            drawBattleBackground(graphics);
            drawBattleField(graphics);
            drawTimeBar(graphics);
            break;
          case 90:
            drawTimeBar(graphics);
            drawTurnMenu(graphics);
            break;
          case 91:
            drawBattleBackground(graphics);
            drawBattleField(graphics);
            drawTimeBar(graphics);
            drawPagedList(graphics);
            break;
          case 94:
          case 96:
          case 98:
          case 101:
            if (this.battleState != null) {
              drawBattleHud(graphics);
            }
            break;
          case 97:
            if (this.projectile != null && this.battleState != null) {
              // Each axis advances by step * elapsed >> 16 and stops at its target independently.
              // Example: 87 pixels over 900 ms gives a step of 6335, so after 450 ms dx is 43.
              int xDone = 0;
              int yDone = 0;
              int elapsed = (int) (System.currentTimeMillis() - this.screenStart);
              int startX = this.projectile[0];
              int startY = this.projectile[1];
              int dx = this.projectile[4] * elapsed >> 16;
              int dy = this.projectile[5] * elapsed >> 16;
              int x;
              if (Math.abs(dx) >= Math.abs(this.projectile[2] - startX)) {
                x = this.projectile[2];
                xDone = 1;
              } else {
                x = startX + dx;
              }

              int y;
              if (Math.abs(dy) >= Math.abs(this.projectile[3] - startY)) {
                y = this.projectile[3];
                yDone = 1;
              } else {
                y = startY + dy;
              }

              // run() reads this flag on its next pass to leave screen 97.
              this.projectileDone = xDone != 0 && yDone != 0;
              drawBattleBackground(graphics);
              drawPieces(graphics);
              drawStatusBar(graphics, 6244156, "");
              if (this.ammoImage == null) {
                this.ammoImage = EoETown.loadImage("ammu", true);
              }
              drawImageRegion(graphics, this.ammoImage, Integer.parseInt(this.battleState[12]) * 20, 0, 20, this.ammoImage.getHeight(),
                  Sprite.TRANS_NONE, 8 + x, -42 + y, Graphics.TOP | Graphics.LEFT);
            }
            break;
          case 99:
            if (this.battleState != null) {
              drawStatusLine(graphics);
            }
            break;
          case 103:
            drawHeroMenu(graphics, "Points left:".concat(this.pointsData[0]));
            break;
          case 104:
            drawHeroMenu(graphics, "Battle reports:");
            break;
          case 110:
            drawOptionMenu(graphics, "Customize:");
            break;
          case 111:
            drawOptionMenu(graphics, "Write taunts:");
            break;
          case 112:
            drawOptionMenu(graphics, "Write taunts:");
            break;
          case 113:
            drawOptionMenu(graphics, "Pick mottos:");
            break;
          case 118:
            drawCentredMenu(graphics, "Hero skills:");
            break;
          case 121:
            drawCentredMenu(graphics, "Hero spells:");
            break;
          case 122:
            drawHeroMenu(graphics, "Equip");
        }

      }
      if (this.popup != null) {
        graphics.setFont(smallFont);
        this.popup.draw(graphics);
      }
      // Notification icons are hidden on the battle and waiting screens. Elsewhere they blink with
      // the parity of frameCounter during the first 6000 ms after their flag turned on, and stay
      // steady afterwards.
      if (this.popup == null && this.screen != 88 && this.screen != 89 && this.screen != 92 && this.screen != 93 && this.screen != 91
          && this.screen != 101 && this.screen != 97 && this.screen != 98 && this.screen != 96 && this.screen != 99 && this.screen != 94
          && this.screen != 95 && this.screen != 18) {
        if (this.challengeState == 1 && (this.frameCounter % 2 == 0 || System.currentTimeMillis() - this.challengeTime > 6000L)) {
          if (this.challengeIcon == null) {
            this.challengeIcon = EoETown.loadImage("challenge", true);
          }
          graphics.drawImage(this.challengeIcon, 68, 192, Graphics.TOP | Graphics.LEFT);
        }
        if (this.mailFlag == 1 && (this.frameCounter % 2 == 0 || System.currentTimeMillis() - this.mailTime > 6000L)) {
          if (this.mailIcon == null) {
            this.mailIcon = EoETown.loadImage("mail", true);
          }
          graphics.drawImage(this.mailIcon, 93, 192, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (this.requestThread != null && this.requestThread.isAlive()) {
        drawWait(graphics);
      }
      // Copies the finished buffer to the real, possibly translated, Graphics in one call.
      if (this.bufferGraphics != null) {
        target.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      this.paintFailed = false;
    } catch (Throwable e) {
      // The first failure requests one more paint; further consecutive failures stay quiet until a
      // paint succeeds.
      if (!this.paintFailed) {
        repaint();
      }
      this.paintFailed = true;
    }
  }

  // frees the battle images when leaving the battle
  private final void releaseImages() {
    // Acts only when the battlefield image is loaded, so the gc and the 500 ms sleep happen once
    // after a fight. The sleep runs on the painting thread.
    if (this.battlefieldImage != null) {
      this.obstacleImage = null;
      this.ammoImage = null;
      this.weaponsImage = null;
      this.legsImage = null;
      this.torsoImage = null;
      this.battlefieldImage = null;
      System.gc();
      try {
        Thread.sleep(500L);
      } catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * Each menu draw first frees the battle images. The background is drawn as-is and again
   * mirrored, starting at its own width, so the two copies sit side by side.
   */
  private final void drawBackground(Graphics graphics) {
    releaseImages();
    if (this.backgroundImage == null) {
      this.backgroundImage = EoETown.loadImage("background", true);
    }
    graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawImageRegion(graphics, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(),
        Sprite.TRANS_MIRROR, this.backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Centres the title on x 88, half of the 176-pixel width, with the line centred on y 14.
   */
  private final void drawTitle(Graphics graphics, String s) {
    graphics.setColor(0);
    graphics.setFont(titleFont);
    graphics.drawString("" + s, 88, 14 - (titleFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
  }

  private final void drawHeroMenu(Graphics graphics, String s) {
    String[] items = null;
    // Titles are compared by reference, which works because callers pass these same string
    // literals and Java interns them. The points title is built at run time, so it is compared
    // with equals.
    if (s == "Hero overview:") {
      items = new String[] { "Stats",
          "Weapons",
          "Skills",
          "Spells",
          "Custom",
          "Equip"
      };
    } else if (s == "Battle reports:") {
      items = new String[] { "Stats",
          "Weapons",
          "Skills",
          "Spells",
          "+Friend",
          "Town"
      };
    } else if (s == "Equip") {
      items = new String[] { "Melee",
          "Trap",
          "Bow",
          "Bombs",
          "Armour",
          "Magic"
      };
    } else if (s == "Buy & sell:") {
      items = new String[] { "Melee", "Bow", "Bombs", "Trap", "Armour", "Sell" };
    } else if (s == "View rankings:") {
      items = EoETown.splitLines("Respect#Level#Clan#Contest#Hotshot#Friends");
    } else if (s != null && s.equals("Points left:".concat(this.pointsData[0]))) {
      items = new String[6];
      System.arraycopy(this.pointsData, 1, items, 0, 6);
      // The cost of one point depends on the current stat: 15-45 costs 3, 48-76 costs 2, 78-98
      // costs 1, and any other value keeps the array default of 0. Example: a strength of "50" is
      // shown as "St:50(2)".
      this.statCost = new int[6];
      String[] labels = EoETown.splitLines("St:#In:#Dx:#To:#Wi:#Sp:");
      for (int i = 0; i < 6; i++) {
        int parsed;
        if ((parsed = Integer.parseInt(items[i])) >= 15 && parsed <= 45)
          this.statCost[i] = 3;
        else if (parsed >= 48 && parsed <= 76)
          this.statCost[i] = 2;
        else if (parsed >= 78 && parsed <= 98) {
          this.statCost[i] = 1;
        }
        items[i] = labels[i] + items[i] + "(" + this.statCost[i] + ")";
      }
    }
    drawBackground(graphics);
    if (this.dividerImage == null) {
      this.dividerImage = EoETown.loadImage("divider", true);
    }
    // Three dividers mark the rows. Entries 0-2 go in the left column at x 52 and entries 3-5 in
    // the right column at x 124, which matches the jumps moveFocus uses for six entries.
    for (int i = 0; i < 3; i++) {
      graphics.drawImage(this.dividerImage, 88, rowY[i], Graphics.TOP | Graphics.HCENTER);
    }
    drawTitle(graphics, s);
    graphics.setFont(smallFont);
    if (items == null) return;
    for (int length = items.length; --length >= 0;) {
      graphics.setColor(length == this.selectedIndex ? 0xFF0000 : 0);
      if (length < 3) {
        graphics.drawString(items[length], 52, rowY[length] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString(items[length], 124, rowY[length - 3] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  private final void drawCentredMenu(Graphics graphics, String s) {
    String[] items = null;
    // Same reference comparison of title literals as in drawHeroMenu.
    if (s == "Buy magic:" || s == "Hero spells:") {
      items = EoETown.splitLines("Spectral#Guardian#Bane#Spirit");
    } else if (s == "Enter Eidolon") {
        if (nickname.length() > 0 && password.length() > 0) 
          items = new String[] {
            nickname,
            password,
            "Login",
            "Register"
          };
        else if (nickname.length() > 0) 
          items = new String[] {
            nickname,
            ">Password",
            "Login",
            "Register"
          };
        else if (password.length() > 0) 
          items = new String[] {
            ">Nickname",
            password,
            "Login",
            "Register"
          };
        else 
          items = new String[] {
            ">Nickname",
            ">Password",
            "Login",
            "Register"
          };
    } else if (s == "Buy skills:" || s == "Hero skills:") {
      items = EoETown.splitLines("Close combat#Ranged attack#Defence#Move");
    } else if (s == "Manage") {
      if (this.managedName.length() > 0 && this.selectedIndex == 0) 
        items = new String[] {
          this.managedName,
          ">Ban a hero",
          "-Friend",
          "-Ban"
        };
      else if (this.managedName.length() > 0 && this.selectedIndex == 1) 
        items = new String[] {
          ">Add a friend",
          this.managedName,
          "-Friend",
          "-Ban"
        };
      else 
        items = new String[] {
          ">Add a friend",
          ">Ban a hero",
          "-Friend",
          "-Ban"
        };
    }
    drawBackground(graphics);
    if (this.dividerImage == null) {
      this.dividerImage = EoETown.loadImage("divider", true);
    }
    // A single divider sits at row 2. Entries 0-1 are centred on rows 0 and 1, and entries 2-3
    // share row 2, at left and right.
    graphics.drawImage(this.dividerImage, 88, rowY[2], Graphics.TOP | Graphics.HCENTER);
    drawTitle(graphics, s);
    graphics.setFont(smallFont);
    if (items == null) {
      return;
    }
    for (int length = items.length; --length >= 0;) {
      graphics.setColor(length == this.selectedIndex ? 0xFF0000 : 0);
      // The field being edited is drawn by drawInput, with its caret, in place of its label.
      if (length == 0 && (this.screen == 71 || this.screen == 12 && this.selectedIndex == 0)) {
        drawInput(graphics, 0);
      } else if (length == 1 && (this.screen == 73 || this.screen == 12 && this.selectedIndex == 1)) {
        drawInput(graphics, 1);
      } else if (length < 2) {
        graphics.drawString(items[length], 88, rowY[length] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      } else if (length == 2) {
        graphics.drawString(items[length], 52, rowY[length] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      } else if (length == 3) {
        graphics.drawString(items[length], 124, rowY[2] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  private final void drawTownMenu(Graphics graphics, String s) {
    String[] items = null;
    if (s == "Pick a fight:") {
      items = new String[] { "Get random foe",
                             "Friend",
                             "Gladiator",
                             "Special",
                             "Invite"
                           };
    } else if (s == "Tavern") {
      items = EoETown.splitLines("Inbox#Write#Friends#My clan#Ranking");
    }
    drawBackground(graphics);
    if (this.dividerImage == null) {
      this.dividerImage = EoETown.loadImage("divider", true);
    }
    // Five-entry layout: entry 0 centred on row 0, entries 1-2 on the left and 3-4 on the right of
    // rows 1-2, matching leftSteps and rightSteps.
    graphics.drawImage(this.dividerImage, 88, rowY[1], Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(this.dividerImage, 88, rowY[2], Graphics.TOP | Graphics.HCENTER);
    drawTitle(graphics, s);
    graphics.setFont(smallFont);
    if (items == null) {
      return;
    }
    for (int length = items.length; --length >= 0;) {
      graphics.setColor(length == this.selectedIndex ? 0xFF0000 : 0);
      if (length == 0) {
        graphics.drawString(items[length], 88, rowY[length] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      } else if (length == 1 || length == 2) {
        graphics.drawString(items[length], 52, rowY[length] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString(items[length], 124, rowY[length - 2] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  private final void drawOptionMenu(Graphics graphics, String s) {
    String[] items = null;
    if (s == "Create Hero:") {
      // Labels show the chosen name and gender, or a prompt for each one still missing.
      if (this.heroName.length() != 0 && this.heroGender != 0) {
        items = new String[] {
          this.heroName,
          this.heroGender == 'f' ? "Female" : "Male",
          "Create"
        };
      } else if (this.heroName.length() != 0) {
        items = new String[] {
          this.heroName,
          "Gender",
          "Create"
        };
      } else if (this.heroGender != 0)
        items = new String[] {
          "Hero name?",
          this.heroGender == 'f' ? "Female" : "Male",
          "Create"
        };
      else 
        items = new String[] {
          "Hero name?",
          "Gender",
          "Create"
        };
    } else if (s == "Enter Eidolon") {
      if (this.nickname.length() > 0 && this.password.length() > 0) 
        items = new String[] { this.nickname, this.password, "Login" };
      else if (this.nickname.length() > 0) 
        items = new String[] { this.nickname, ">Password", "Login" };
      else if (this.password.length() > 0) 
        items = new String[] { ">Nickname", this.password, "Login" };
      else 
        items = new String[] { ">Nickname", ">Password", "Login" };
    } else if (s == "Your heroes:") {
      if (this.loginNames[0].length() > 0 && this.loginNames[1].length() > 0) 
        items = new String[] { this.loginNames[0], this.loginNames[1], "Delete Hero" };
      else if (this.loginNames[0].length() > 0) 
        items = new String[] { this.loginNames[0], "Create Hero", "Delete Hero" };
      else if (this.loginNames[1].length() > 0) 
        items = new String[] { "Create Hero", this.loginNames[1], "Delete Hero" };
      else 
        items = new String[] { "Create Hero", "Create Hero", "Delete Hero" };
    } else if (s == "Pick a foe:" && this.foeList != null) {
      items = new String[this.foeList.length];
      for (int length = items.length; --length >= 0;) {
        items[length] = this.foeList[length][2];
      }
    } else if (s == "Customize:") {
      items = new String[] { "Taunts",
                             "Mottos",
                             "Head: " + this.customTexts[3]
                           };
    } else if (s == "Write taunts:") {
      items = new String[] { this.customTexts[4], this.customTexts[5], this.customTexts[6] };
    } else if (s == "Pick mottos:") {
      items = new String[] { "Greeting", "Victory yell", "Loser cry" };
    } else if (s == "Invite friend by:") {
      // When the address is not being edited, e-mails longer than 12 characters are cut to their
      // first 12.
      String shortEmail = "";
      if (this.inviteEmail.length() > 0) {
        if (this.inviteEmail.length() > 12) {
          shortEmail = this.inviteEmail.substring(0, 12);
        } else {
          shortEmail = this.inviteEmail;
        }
      }
      if (this.invitePhone.length() > 0 && this.inviteEmail.length() > 0) 
        items = new String[] { this.invitePhone, shortEmail, "Send invitation" };
      else if (this.invitePhone.length() > 0) 
        items = new String[] { this.invitePhone, ">or email", "Send invitation" };
      else if (this.inviteEmail.length() > 0) 
        items = new String[] { ">phone no.", shortEmail, "Send invitation" };
      else 
        items = new String[] { ">phone no.", ">or email", "Send invitation" };
    } else if (s == "Choose class:") {
      items = new String[] { "Sword", "Hammer", "Axe" };
    } else if (this.clanName != null && s != null && s.equals(this.clanName)) {
      items = new String[] { "Clan stats", "Clan members", this.clanLeader };
    } else if (s == "Chief's area:") {
      if (this.clanInvite != null && this.clanInvite.length() != 0) 
        items = new String[] { this.clanInvite, "Kick hero", "Edit clan" };
      else 
        items = new String[] { ">Invite hero", "Kick hero", "Edit clan" };
    } else if (this.clanEditTitle != null && s != null && s.equals(this.clanEditTitle)) {
      items = new String[] { this.newClanName, this.newClanShortName, "Update" };
    }
    drawBackground(graphics);
    drawTitle(graphics, s);
    graphics.setFont(smallFont);
    if (items == null) {
      return;
    }

    for (int i = 0; i < items.length; i++) {
      graphics.setColor(i == this.selectedIndex ? 0xFF0000 : 0);
      if (i == 0 && this.selectedIndex == 0 && (this.screen == 31 || this.screen == 112 || 
          this.screen == 59 || this.screen == 83 || this.screen == 80 || this.screen == 12)) 
        drawInput(graphics, 0);
      else if (i == 1 && this.selectedIndex == 1 && (this.screen == 112 || this.screen == 84 || this.screen == 12)) 
        drawInput(graphics, 1);
      else if (i == 1 && this.selectedIndex == 1 && this.screen == 60) {
        // show only the last 11 characters of a long e-mail address
        int length;
        // While editing, only the last 11 characters fit. Leading characters are removed from the
        // live buffer just for drawing, then the saved copy is put back. Example: a 15-character
        // address loses its first 4 for the draw.
        if ((length = this.inputBuffer.length()) > 11) {
          StringBuffer buffer = new StringBuffer(this.inputBuffer.toString());
          for (int k = 0; k < length - 11; k++)
            this.inputBuffer.deleteCharAt(0);
          drawInput(graphics, 1);
          this.inputBuffer = buffer;
        } else {
          drawInput(graphics, 1);
        }
      } else if (i == 2 && this.selectedIndex == 2 && this.screen == 112) 
        drawInput(graphics, 2);
      else 
        graphics.drawString(items[i], 88, rowY[i] + 14 - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private final void drawHealthBar(Graphics graphics) {
    int width;
    // Bar width grows with the share of health lost and is capped at 144. Example: health 200 and
    // damage 50 give 36 pixels, drawn leftwards from x 165.
    if ((width = 144 * this.damageTaken / this.heroHealth) > 144) width = 144;
    graphics.setColor(5327691);
    graphics.fillRect(165 - width, 5, width, 6);
  }

  private final void drawTimeBar(Graphics graphics) {
    // 72 time units fill 144 pixels, two pixels per unit; for example, 18 units draw 36 pixels.
    int width = 144 * this.timeUsed / 72;
    graphics.setColor(8825809);
    graphics.fillRect(165 - width, 17, width, 6);
  }

  private final void drawProgress(Graphics graphics, int value) {
    // A value of 720 fills the bar. On the path screen the value is cost times steps, so cost 100
    // over 3 steps gives 300, which is 60 pixels.
    int width = 144 * value / 720;
    graphics.setColor(2219775);
    graphics.fillRect(21, 28, 144, 6);
    graphics.setColor(15964948);
    graphics.fillRect(21, 28, width, 6);
  }

  private final void drawBattleField(Graphics graphics) {
    // Nothing is drawn until a turn setup reply has created placements.
    if (this.placements == null) return;
    if (this.screen == 92) {
      drawProgress(graphics, this.placements[this.moveCount][1] * this.pathIndex);
    } else if (this.screen == 93) {
      drawProgress(graphics, this.placements[this.moveCount][1]);
    }

    graphics.setColor(51200);
    // Walk cells from slot 1 onward get markers; slot 0 is the starting cell.
    for (int i = 1; i <= this.pathLength; i++) {
      if (this.pathCells[i] != -1)
        graphics.fillRect(battleCellPos[this.pathCells[i]][0] + 5, battleCellPos[this.pathCells[i]][1] - 10, 20, 8);
    }
    graphics.setColor(0);
    for (int i = 0; i < this.aimedCount; i++) {
      graphics.fillRect(battleCellPos[this.aimedCells[i]][0] + 5, battleCellPos[this.aimedCells[i]][1] - 10, 20, 8);
    }

    // While walking or aiming, the start or cursor cell and the foe's cell are outlined and only
    // obstacles are drawn. Otherwise drawPieces draws the figures and obstacles.
    if (this.screen == 92 || this.screen == 93) {
      if (this.screen == 92) {
        graphics.setColor(51200);
        graphics.fillRect(battleCellPos[this.pathCells[0]][0] + 5, battleCellPos[this.pathCells[0]][1] - 10, 20, 8);
      } else {
        graphics.setColor(51200);
        graphics.drawRect(battleCellPos[this.currentCell][0] + 5, battleCellPos[this.currentCell][1] - 10, 20, 8);
        graphics.setColor(0);
        graphics.fillRect(battleCellPos[this.cursorCell][0] + 5, battleCellPos[this.cursorCell][1] - 10, 20, 8);
      }
      graphics.setColor(0xC80000);
      graphics.drawRect(battleCellPos[this.foeCell][0] + 5, battleCellPos[this.foeCell][1] - 10, 20, 8);
    } else {
      graphics.setColor(51200);
      graphics.fillRect(battleCellPos[this.heroCell][0] + 5, battleCellPos[this.heroCell][1] - 10, 20, 8);
    }

    if (this.screen == 92 || this.screen == 93) {
      for (int length = this.obstacles.length; --length >= 0;) {
        drawObstacle(graphics, this.obstacles[length][1] - 1, battleCellPos[this.obstacles[length][0]][0], battleCellPos[this.obstacles[length][0]][1]);
      }

    } else drawPieces(graphics);

    // Icons of the planned moves, 15x15 pixels from the battlefield sheet at x 3 + group*22, fill
    // consecutive 16-pixel slots along the bottom.
    int slot = 1;
    for (int i = 0; i < this.placements.length; i++) {
      if (this.placements[i][0] != -1) {
        drawImageRegion(graphics, this.battlefieldImage, 3 + this.placements[i][0] * 22, 188, 15, 15, Sprite.TRANS_NONE, slot,
            169, Graphics.TOP | Graphics.LEFT);
        slot += 16;
      }
    }

    graphics.setColor(0xFF0000);
    // Outlines the selected planning slot; slots are 22 pixels apart.
    graphics.drawRect(1 + 22 * this.selectedIndex, 186, 19, 19);
  }

  private final void drawBattleBackground(Graphics graphics) {
    if (this.battlefieldImage == null) {
      this.battlefieldImage = EoETown.loadImage("battlefield", true);
    }
    graphics.drawImage(this.battlefieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawHealthBar(graphics);
  }

  private final void drawBattleHud(Graphics graphics) {
    drawBattleBackground(graphics);
    drawPieces(graphics);
    // The status bar colour depends on which figure acts, as given by field 9.
    if (this.battleState[8].length() > 0)
      drawStatusBar(graphics, this.battleState[9].equals("0") ? 65344 : 16724016, this.battleState[8]);
    else
      drawStatusBar(graphics, 6244156, "");
  }

  private static final void drawStatusBar(Graphics graphics, int color, String s) {
    graphics.setColor(color);
    graphics.fillRect(0, 186, 176, 22);
    graphics.setColor(0);
    graphics.setFont(bodyFont);
    graphics.drawString(s, 2, 194 - fontHalfHeight, Graphics.TOP | Graphics.LEFT);
  }

  private final void drawStatusLine(Graphics graphics) {
    if (this.battleState[7].length() > 0) {
      int parsed = Integer.parseInt(this.battleState[7]);
      // Chooses between the two status colours. The first is used when the hero acts with a text
      // id of 141 or more, or when the foe acts with an id below 141. Ids 141-144 and 132 also
      // append the amount from field 6 and draw the health bar.
      boolean good = this.battleState[9].equals("0") && parsed >= 141 || this.battleState[9].equals("1") && parsed < 141;
      String s = loadGreetings(parsed)[0];
      if (parsed >= 141 && parsed <= 144 || parsed == 132) {
        s = s + "  " + this.battleState[6];
        drawHealthBar(graphics);
      }

      drawStatusBar(graphics, good ? 65344 : 16724016, s);
    }
  }

  private final void drawObstacle(Graphics graphics, int index, int x, int y) {
    if (this.obstacleImage == null) {
      this.obstacleImage = EoETown.loadImage("obstacle", true);
    }
    // The type index selects a 24-pixel frame, drawn 3 pixels right of and 41 pixels above the
    // cell position.
    drawImageRegion(graphics, this.obstacleImage, index * 24, 0, 24, this.obstacleImage.getHeight(), Sprite.TRANS_NONE, x + 3,
        y - 41, Graphics.TOP | Graphics.LEFT);
  }

  private final void drawFigure(Graphics graphics, int[][] parts, boolean head) {
    int facing = parts[0][4];
    if (this.torsoImage == null) {
      this.torsoImage = EoETown.loadImage("torso", true);
    }
    // buildLayout stores source offsets negated. The torso sheet wraps, so each full sheet width
    // in the offset moves down 44 pixels. Example: a 120-pixel sheet with offset 150 reads from x
    // 30 of the second row.
    int ox = -parts[1][0];
    int oy = -parts[1][1];
    // torso frames wrap onto further rows of the sheet
    while (ox + 30 > this.torsoImage.getWidth()) {
      ox -= this.torsoImage.getWidth();
      oy += 44;
    }

    drawImageRegion(graphics, this.torsoImage, ox, oy, 30, 44, facing, parts[1][2], parts[1][3], Graphics.TOP | Graphics.LEFT);
    // Legs are loaded as optional; a failed load is remembered so it is not retried every frame.
    if (!this.legsMissing && this.legsImage == null) {
      this.legsImage = EoETown.loadImage("legs", false);
      if (this.legsImage == null)
        this.legsMissing = true;
    }

    if (this.legsImage != null)
      drawImageRegion(graphics, this.legsImage, -parts[2][0], -parts[2][1], -1, this.legsImage.getHeight(), facing, parts[2][2], parts[2][3], Graphics.TOP | Graphics.LEFT);
    // Weapons are drawn only on the replay screens.
    if (this.screen == 94 || this.screen == 96 || this.screen == 97 || this.screen == 98 || this.screen == 99) {
      if (this.weaponsImage == null) {
        this.weaponsImage = EoETown.loadImage("weapons", true);
      }
      drawImageRegion(graphics, this.weaponsImage, -parts[3][0], -parts[3][1], 28, this.weaponsImage.getHeight(), facing, parts[3][2], parts[3][3], Graphics.TOP | Graphics.LEFT);
    }
    // The hero figure uses headImage and the foe uses helmetImage; both come from the task 70
    // reply.
    if (head) {
      if (this.headImage != null)
        drawImageRegion(graphics, this.headImage, -parts[0][0], -parts[0][1], 13, this.headImage.getHeight(), facing, parts[0][2], parts[0][3], Graphics.TOP | Graphics.LEFT);
    } else {
      if (this.helmetImage != null) {
        drawImageRegion(graphics, this.helmetImage, -parts[0][0], -parts[0][1], 13, this.helmetImage.getHeight(), facing, parts[0][2], parts[0][3], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private final void drawPieces(Graphics graphics) {
    // Cells are visited in increasing order, so figures and obstacles further down the grid are
    // drawn over those above them.
    for (int i = 0; i <= 24; i++) {
      if (i == this.heroCell) {
        drawFigure(graphics, this.heroLayout, true);
      } else {
        if (i == this.foeCell) {
          drawFigure(graphics, this.foeLayout, false);
        } else {
          for (int length = this.obstacles.length; --length >= 0;) {
            if (i == this.obstacles[length][0]) {
              drawObstacle(graphics, this.obstacles[length][1] - 1, battleCellPos[this.obstacles[length][0]][0], battleCellPos[this.obstacles[length][0]][1]);
            }
          }
        }
      }
    }
  }

  private final void drawSelectList(Graphics graphics) {
    // Rows are 18 pixels tall, starting at y 4. The selected row is highlighted and wrapped in '>'
    // and '<'.
    for (int i = 0; i < this.menuItems.length; i++) {
      if (i == this.subSelection)
        graphics.setColor(16777215);
      else
        graphics.setColor(16777130);
      graphics.fillRect(28, 4 + i * 18, 120, 18);
    }

    graphics.setFont(smallFont);
    for (int i = 0; i < this.menuItems.length; i++) {
      graphics.setColor(i == this.subSelection ? 16711680 : 0);
      graphics.drawString(i == this.subSelection ? ('>' + this.menuItems[i] + '<') : this.menuItems[i], 31, 6 + i * 18 - 2, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setColor(0);
    graphics.drawRect(27, 3, 121, this.menuItems.length * 18 + 1);
  }

  private final void drawTurnMenu(Graphics graphics) {
    // A fixed two-entry menu drawn over the battlefield; subSelection 0 and 1 match the handler of
    // screen 90.
    String[] items = EoETown.splitLines("End turn#Flee fight");
    graphics.setFont(smallFont);
    graphics.setColor(16777130);
    graphics.fillRect(28, 34, 120, 36);
    for (int i = 0; i < items.length; i++) {
      if (i == this.subSelection) {
        graphics.setColor(16777215);
        graphics.fillRect(28, 34 + i * 18, 120, 18);
        graphics.setColor(16711680);
      } else
        graphics.setColor(0);
      graphics.drawString(i == this.subSelection ? ('>' + items[i] + '<') : items[i], 31, 36 + i * 18 - 2, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0);
    graphics.drawRect(27, 33, 121, 37);
  }

  private final void drawPagedList(Graphics graphics) {
    String[][] rows;
    if (this.listPage == 1) 
      rows = this.pageOne;
    else 
      rows = this.pageTwo;
    drawTimeBar(graphics);
    graphics.setFont(smallFont);
    graphics.setColor(16777130);
    graphics.fillRect(28, 34, 120, rows.length * 18);
    graphics.setColor(16777215);
    graphics.fillRect(28, 34 + this.subSelection * 18, 120, 18);
    // The progress bar always shows the selected row's cost. A row is affordable when the turn
    // time left, 72000 - timeUsed*1000, exceeds cost*100. Example: timeUsed 60 leaves 12000, so a
    // cost of 150 (15000) is greyed out.
    for (int i = 0; i < rows.length; i++) {
      drawProgress(graphics, Integer.parseInt(rows[this.subSelection][2]));
      // a choice is only available while enough turn time is left
      if (72000 - this.timeUsed * 1000 > Integer.parseInt(rows[i][2]) * 100) {
        graphics.setColor(i == this.subSelection ? 16711680 : 0);
        if (this.listPage == 1)
          this.affordable[i] = 1;
        else
          this.affordable[(i + 5) - 1] = 1;
      } else {
        graphics.setColor(11513775);
        if (this.listPage == 1)
          this.affordable[i] = 0;
        else {
          this.affordable[(i + 5) - 1] = 0;
        }
      }
      graphics.drawString(i == this.subSelection ? ('>' + rows[i][1] + '<') : rows[i][1], 31, 36 + i * 18 - 2, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0);
    // 'V' hints at a second page below; the upward glyph on page two hints at the page above.
    if (this.listPage == 1 && this.listPaged)
      graphics.drawChar('V', 132, 98, Graphics.TOP | Graphics.LEFT);
    else if (this.listPage == 2) {
      graphics.drawChar('\u039B', 132, 35, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawRect(27, 33, 121, rows.length * 18 + 1);
  }

  private final void drawTown(Graphics graphics) {
    releaseImages();
    if (this.townImage == null) {
      this.townImage = EoETown.loadImage("town", true);
    }
    graphics.drawImage(this.townImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (this.cursorImage == null) {
      this.cursorImage = EoETown.loadImage("cursor", true);
    }
    // The cursor bobs through 0, 3 and 6 pixels as frameCounter advances.
    graphics.drawImage(this.cursorImage, townCursorPos[this.selectedIndex][0], townCursorPos[this.selectedIndex][1] + 3 * (this.frameCounter % 3), Graphics.TOP | Graphics.LEFT);
    // The location label shows for the first ten 200 ms passes after each cursor move.
    if (this.menuTicks < 10) {
      String s = townLocations[this.selectedIndex];
      int width = bodyFont.stringWidth(s) + 7;
      graphics.setColor(16777215);
      int height = bodyFont.getHeight();
      graphics.fillRect(88 - (width >> 1), 2, width, height + 3);
      graphics.setColor(0);
      graphics.drawRect(88 - (width >> 1), 2, width, height + 3);
      graphics.setFont(bodyFont);
      graphics.drawString(s, 88, 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Starts editing from a copy of s and resets the caret phase and the multi-tap window.
   */
  public final void startInput(String s, boolean autoCap, int max) {
    this.autoCapitalize = autoCap;
    this.maxLength = max;
    this.inputBuffer = new StringBuffer(s);
    this.cursorBlink = false;
    this.keyRepeat = 0;
  }

  /**
   * Commits any pending multi-tap character before returning. With autoCapitalize, the first
   * letter is also upper-cased in the buffer itself. Returns "" if no edit was ever started.
   */
  public final String readInput() {
    if (this.inputBuffer != null) {
      if (this.pendingChar > 0) {
        this.inputBuffer.append(this.pendingChar);
        this.pendingChar = 0;
      }
      if (this.autoCapitalize && this.inputBuffer.length() > 0) {
        this.inputBuffer.setCharAt(0, Character.toUpperCase(this.inputBuffer.charAt(0)));
      }
      return this.inputBuffer.toString();
    }
    return "";
  }

  /**
   * Called every 500 ms on text screens; besides flipping the caret, it ages the multi-tap window.
   */
  public final void toggleCursor() {
    this.cursorBlink = !this.cursorBlink;
    if (this.keyRepeat > 0) {
      this.keyRepeat--;
    }
  }

  // multi-tap text entry on the phone keypad
  public final void handleInputKey(int key, boolean numeric) {
    // Back or 8 deletes the pending character first, then the last committed one. With nothing
    // left, the key does nothing.
    if (key == 22 || key == 8) {
      if (this.pendingChar > 0) {
        this.pendingChar = 0;
        return;
      } else if (this.inputBuffer.length() > 0) {
        this.inputBuffer.setLength(this.inputBuffer.length() - 1);
        return;
      }
    } else if (this.inputBuffer.length() < this.maxLength || this.inputBuffer.length() <= this.maxLength && this.keyRepeat > 0 && key == this.lastKey) {
      // The key is taken while there is room, or at full length when it repeats the same key
      // inside the window, so the pending character can still cycle.
      String letters = "";
      if (numeric) {
        if (key >= 48 && key <= 57) {
          letters = "" + (char)key;
        }
      } else if (key == 42)
        letters = "@%&/()=+*";
      else if (key >= 48 && key <= 57)
        letters = keypadLetters[key - 48];
      try {
        int index;
        // The same key inside the window cycles: indexOf finds the current pending character and
        // the next one follows, wrapping to 0. With "abc2" this gives a, b, c, 2, a. A different
        // key first commits the pending character.
        if (key == this.lastKey && this.keyRepeat > 0 && !numeric) {
          if ((index = letters.indexOf(this.pendingChar) + 1) > letters.length() - 1)
            index = 0; }
        else {
          if (this.pendingChar > 0) {
            this.inputBuffer.append(this.pendingChar);
            this.pendingChar = 0;
          }
          index = 0;
        }
        // Keys outside the tables, or a full buffer, leave nothing pending.
        if (letters.length() > 0 && this.inputBuffer.length() < this.maxLength)
          this.pendingChar = letters.charAt(index);
        else
          this.pendingChar = 0;
      } catch (IndexOutOfBoundsException e) {
        this.pendingChar = 0;
      }
      this.lastKey = key;
      this.keyRepeat = 2;
    }
  }

  public final void drawInput(Graphics graphics, int row) {
    Font font = graphics.getFont();
    String s;
    if (this.inputBuffer == null) {
      s = "";
    } else
      s = this.inputBuffer.toString();
    // The pending character is drawn after the committed text. The caret shows only in its blink
    // phase and when no multi-tap window is open.
    if (this.pendingChar > 0)
      s = s + this.pendingChar;
    if (this.autoCapitalize && s.length() > 0) {
      s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
    int stringWidth = font.stringWidth(s);
    graphics.setColor(0);
    graphics.setStrokeStyle(Graphics.SOLID);
    if (this.cursorBlink && this.keyRepeat == 0)
      graphics.drawLine(26 + stringWidth, rowY[row] + 16 - 6, 26 + stringWidth, rowY[row] + 16 + 6);
    graphics.drawString(s, 26, rowY[row] + 14 - fontHalfHeight, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Only stores the new thread. run() and paint check isAlive on it to show the wait animation,
   * and handleResponse clears it.
   */
  private final void startNetworkTask(int type) {
    requestThread = new RequestThread(this, type);
  }

  /**
   * Handles a reply for the given task code.
   */
  public final void handleResponse(int code, String body) {
    this.responseFields = null;
    this.responseCode = null;
    this.requestThread = null;

    // A body of exactly "0" carries no header; for task 2 it opens the login screen with the
    // tutorial.
    if (body.equals("0")) {
      if (code == 2) {
        showTutorial();
      }
    } else if (parseResponse(code, body)) {
      switch (code) {
        case 2:
          // A response code of "1" logs in. "2" shows a message and then screen 5. "3" shows a
          // fatal kind 12 popup.
          if (this.responseCode.equals("1")) {
            handleLoginResult(2);
          } else if (this.responseCode.equals("2")) {
            showMessages(EoETown.splitLines(readNextLine()));
            setScreen(5);
          } else if (this.responseCode.equals("3")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 12, -1, 0L);
          }
          break;
        case 3:
          if (this.responseCode.equals("1")) {
            handleLoginResult(3);
          } else if (this.responseCode.equals("0")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 0, 11, 0L);
          } else if (this.responseCode.equals("2")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 10, 11, 0L);
          } else if (this.responseCode.equals("3")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 12, -1, 0L);
          }
          break;
        case 4:
          if (this.responseCode.equals("1")) {
            handleLoginResult(3);
          } else if (this.responseCode.equals("0")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 0, 11, 0L);
          }
          break;
        case 5:
          // After a successful login, a single leftover field is passed to a RequestThread of its
          // own.
          if (this.responseCode.equals("1")) {
            handleLoginResult(2);
            if (this.responseFields.size() == 1) {
              String only = (String) this.responseFields.elementAt(0);
              new RequestThread(only);
            }
          } else if (this.responseCode.equals("3")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 12, -1, 0L);
          }
          break;
        case 6:
          if (this.responseCode.equals("1")) {
            openHeroMenu();
            this.selectedIndex = 0;
          }
          break;
        case 7:
          if (this.responseCode.equals("0")) {
            // On rejection, the reply's first field replaces heroName, and stored text 6 explains
            // the problem before returning to the form.
            this.heroName = (String) this.responseFields.elementAt(0);
            this.responseFields.removeElementAt(0);
            enqueueMessage(loadGreetings(6), 0, 30, 0L);
          } else if (this.responseCode.equals("1")) {
            // On success, the new name fills the first free slot.
            if (this.loginNames[0].length() > 0) {
              this.loginNames[1] = this.heroName;
            } else {
              this.loginNames[0] = this.heroName;
            }
            openHeroMenu();
          }
          break;
        case 8:
          if (this.responseCode.equals("1")) {
            this.selectedIndex = 0;
            // The cleared slot is the one whose name matches the chosen menu entry.
            this.loginNames[this.menuItems[this.subSelection].equals(this.loginNames[0]) ? 0 : 1] = "";
            setScreen(14);
          }
          break;
        case 9:
        case 19:
        case 21:
        case 29:
        case 37:
        case 39:
        case 40:
        case 41:
        case 46:
        case 49:
        case 52:
        case 53:
        case 55:
        case 56:
        case 60:
        case 61:
        case 65:
          // These list replies share loadMenuFromResponse, and the task code picks the screen.
          // Codes 46, 49, 52 and 65 also push a back target.
          if (this.responseCode.equals("1")) {
            loadMenuFromResponse();
            if (code == 40) {
              setScreen(117);
            } else if (code == 19) {
              setScreen(86);
            } else if (code == 21) {
              setScreen(87);
            } else if (code == 9) {
              setScreen(52);
            } else if (code == 29) {
              setScreen(106);
            } else if (code == 37) {
              setScreen(115);
            } else if (code == 39) {
              setScreen(116);
            } else if (code == 41) {
              setScreen(119);
            } else if (code == 46) {
              pushScreen(70);
              setScreen(72);
            } else if (code == 49) {
              pushScreen(70);
              setScreen(74);
            } else if (code == 52) {
              pushScreen(this.screen);
              setScreen(78);
            } else if (code == 55 || code == 56) {
              setScreen(58);
            } else if (code == 53) {
              setScreen(47);
            } else if (code == 60 || code == 61) {
              setScreen(76);
            } else if (code == 65) {
              pushScreen(this.screen);
              setScreen(81);
            }
          }
          break;
        case 10:
          // Foes are four fields each; their count is the number of fields left after the header
          // divided by four.
          this.foeList = new String[this.responseFields.size() / 4][4];
          for (int row = 0; row < this.foeList.length; row++) {
            for (int col = 0; col < 4; col++) {
              this.foeList[row][col] = readNextLine();
            }
          }
          setScreen(54);
          this.selectedIndex = 0;
          break;
        case 11:
          if (this.responseCode.equals("1")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 0, 41, 0L);
          }
          break;
        case 12:
          if (this.responseCode.equals("1")) {
            handleLoginResult(12);
          }
          break;
        case 13:
          if (this.responseCode.equals("0")) {
            enqueueMessage(new String[] { "No mail." }, 0, 48, 0L);
          } else if (this.responseCode.equals("1")) {
            this.dataMode = "6";
            // Mail entries are three fields each. With 15 or more, stored text 30 is shown for
            // 3000 ms before the inbox.
            this.mailTotal = Integer.parseInt(readNextLine());
            this.mailList = new String[this.mailTotal][3];
            for (int row = 0; row < this.mailTotal; row++) {
              for (int col = 0; col < 3; col++) {
                this.mailList[row][col] = readNextLine();
              }
            }
            if (this.mailTotal >= 15) {
              enqueueMessage(loadGreetings(30), 0, 66, 3000L);
            } else {
              setScreen(66);
            }
          }
          break;
        case 14:
          if (this.responseCode.equals("1")) {
            this.mailTitle = readNextLine();
            this.mailBody = readNextLine();
            setScreen(65);
            this.game.showMessage();
          }
          break;
        case 15:
          if (this.responseCode.equals("1")) {
            this.dataMode = "6";
            int count = Integer.parseInt(readNextLine());
            this.messageLines = new String[count];
            for (int row = 0; row < count; row++) {
              this.messageLines[row] = readNextLine();
            }
            setScreen(68);
          }
          break;
        case 17:
          if (this.responseCode.equals("1")) {
            this.mailAvailable = true;
            setScreen(65);
            this.game.showInbox(this.mailList);
          }
          break;
        case 18:
          setScreen(48);
          this.dataMode = "4";
          break;
        case 20:
          if (this.responseCode.equals("0")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 1, 86, 0L);
          } else if (this.responseCode.equals("1")) {
            this.listSubtitle = readNextLine();
            enqueueMessage(loadGreetings(197), 1, 86, 0L);
          }
          break;
        case 22:
          if (this.responseCode.equals("1")) {
            loadMenuFromResponse();
            setScreen(87);
          }
          break;
        case 23:
          // A 'n' answer leaves the reply unused. For 'y', code "0" shows text 111, and any other
          // code starts the fight setup.
          if (this.yesNoAnswer != 'n') {
            if (this.responseCode.equals("0")) {
              showMessages(loadGreetings(111));
            } else {
              resetBattle();
              setScreen(88);
            }
          }
          break;
        case 24:
          // The response code indexes this table: "0" shows text 102 and "4" shows text 108.
          showMessages(loadGreetings((new int[] { 102, 103, 101, 100, 108 })[Integer.parseInt(this.responseCode)]));
          break;
        case 25:
          {
            // Turn setup. Indexes count from the first field after the header: 0 health, 1 foe id,
            // 2 hero cell, 3 hero scene code, 4 foe look, 5 foe cell, 6 foe scene code, 7 obstacle
            // count, and then the obstacle pairs.
            this.moveLog = new Vector();
            if (this.heroHealth == -1) {
              this.heroHealth = Integer.parseInt((String) this.responseFields.elementAt(0));
              this.damageTaken = 0;
            }
            this.obstacleCount = Integer.parseInt((String) this.responseFields.elementAt(7));
            this.obstacles = new int[this.obstacleCount][2];
            for (int row = 0; row < this.obstacleCount; row++) {
              this.obstacles[row][0] = Integer.parseInt((String) this.responseFields.elementAt(8 + row * 2));
              this.obstacles[row][1] = Integer.parseInt((String) this.responseFields.elementAt(9 + row * 2));
            }
            this.battleChoices = new Vector();
            // seven groups of choices, each preceded by its count
            int offset = Integer.parseInt((String) this.responseFields.elementAt(7)) * 2 + 8;
            // Example: two obstacles put the first group's count at index 8 + 2*2 = 12. A group of
            // 3 choices takes 12 fields, so the next count is at 25.
            int count = Integer.parseInt((String) this.responseFields.elementAt(offset));
            for (int col = 0; col < 7; col++) {
              storeChoices(offset + 1, count);
              if (col + 1 < 7) {
                offset = offset + 4 * count + 1;
                count = Integer.parseInt((String) this.responseFields.elementAt(offset));
              }
            }

            // Each turn restarts time, path and aiming from the hero's cell. aimedCells keeps its
            // array, but aimedCount is reset.
            this.timeUsed = 0;
            this.cursorCell = Integer.parseInt((String) this.responseFields.elementAt(2));
            this.currentCell = this.cursorCell;
            this.pathStart = 0;
            this.pathCells = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };
            this.pathCells[0] = this.currentCell;
            this.pathLength = 0;
            if (this.aimedCells == null) {
              this.aimedCells = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
            }
            this.aimedCount = 0;
            this.foeCell = Integer.parseInt((String) this.responseFields.elementAt(5));
            this.heroCell = this.cursorCell;
            this.foeLayout = new int[4][4];
            this.heroLayout = new int[4][4];
            this.foeLayoutCode = (String) this.responseFields.elementAt(6);
            // loadScene must come right before each buildLayout, because both figures share
            // sceneData.
            loadScene(this.foeLayoutCode);
            buildLayout(this.foeLayoutCode, this.foeCell, this.foeLayout, 0);
            this.ownLayoutCode = (String) this.responseFields.elementAt(3);
            loadScene(this.ownLayoutCode);
            buildLayout(this.ownLayoutCode, this.heroCell, this.heroLayout, 0);
            // Eleven empty placement rows, one for each possible move.
            this.placements = new int[][] {
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 },
              { -1, 0, 0 }
            };
            this.moveCount = 0;
            this.selectedIndex = 0;
            String lastId = (String) this.responseFields.elementAt(1);
            String lastLook = (String) this.responseFields.elementAt(4);
            // fetch head images only when they changed since the last fight
            if (this.lastFoeId != null && (this.lastFoeId.equals(lastId) || this.lastFoeLook.equals(lastLook))) {
              if (!this.lastFoeId.equals(lastId)) {
                this.lastFoeId = lastId;
                this.headMode = "1";
                startNetworkTask(70);
              } else if (!this.lastFoeLook.equals(lastLook)) {
                this.lastFoeLook = lastLook;
                this.headMode = "2";
                startNetworkTask(70);
              } else {
                this.battleReady = true;
              }
            } else {
              this.lastFoeId = lastId;
              this.lastFoeLook = lastLook;
              this.headMode = "3";
              startNetworkTask(70);
            }
          }
          break;
        case 26:
          // Turn sent: the battle data is dropped and, on "1", polling of kind 2 waits for the
          // results.
          setScreen(95);
          clearBattle();
          if (this.responseCode.equals("1")) {
            if (this.pollTimer != null) {
              this.pollTimer.cancel();
            }
            this.pollTimer = new PollTimer(this, 2);
          }
          break;
        case 27:
          if (this.responseCode.equals("1")) {
            restartMenu();
          }
          break;
        case 28:
          if (this.responseCode.equals("1")) {
            this.pointsData = new String[9];
            for (int row = 0; row < 9; row++) {
              this.pointsData[row] = readNextLine();
            }
          }
          break;
        case 30:
        case 31:
        case 32:
          {
            // Stored text chunks: task 30 first deletes the store, so 31 and 32 append to a fresh
            // one. A full store or any other store failure shows a fatal popup and stops the
            // chain.
            boolean failed = false;
            if (code == 30) {
              try {
                EoETown.deleteStore("watgreet");
              } catch (RecordStoreException ignore) {
              }
            }
            try {
              EoETown.writeRecords("watgreet", this.responseFields);
            } catch (RecordStoreFullException e) {
              failed = true;
              showMessage("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(1)", 12, -1, 0L);
            } catch (RecordStoreException e) {
              failed = true;
              String name = e.getClass().getName();
              showMessage("Game initialization#failed.#Try again.#" + name.substring(name.lastIndexOf('.') + 1) + (e.getMessage() != null ? "#(" + e.getMessage() + ')' : ""), 12, -1, 0L);
            }
            if (!failed)
              if (this.updating) {
                if (code == 30) {
                  startUpdate(31);
                } else if (code == 31) {
                  startUpdate(32);
                } else if (code == 32) {
                  String stored = EoETown.readRecord("watscript", 1);
                  if (!this.scriptVersion.equals(stored)) {
                    startUpdate(33);
                  } else {
                    enterGame();
                  }
                }
              } else {
                if (code == 30) {
                  this.nameDone = true;
                } else if (code == 31) {
                  this.genderDone = true;
                } else {
                  this.classDone = true;
                }
                this.introWaiting = false;
              }
          }
          break;
        case 33:
          {
            // The script store is replaced completely. The login key is saved only on first setup,
            // not during updates.
            try {
              EoETown.deleteStore("watscript");
            } catch (RecordStoreException ignore) {
            }
            boolean failed = false;
            try {
              EoETown.writeRecords("watscript", this.responseFields);
            } catch (RecordStoreFullException e) {
              failed = true;
              showMessage("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(2)", 12, -1, 0L);
            } catch (RecordStoreException e) {
              failed = true;
              String name = e.getClass().getName();
              showMessage("Game initialization#failed.#Try again.#" + name.substring(name.lastIndexOf('.') + 1) + (e.getMessage() != null ? "#(" + e.getMessage() + ')' : ""), 12, -1, 0L);
            }
            if (!failed) {
              this.keyDone = true;
              try {
                if (!this.updating) {
                  EoETown.writeRecord("watkey", this.loginKey);
                }
              } catch (RecordStoreFullException e) {
                showMessage("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(3)", 12, -1, 0L);
              } catch (RecordStoreException ignore) {
              }
              this.introWaiting = false;
              enterGame();
            }
          }
          break;
        case 34:
          if (this.responseCode.equals("1")) {
            // Reads the versions and an optional greeting, loads the stored key (read with index
            // -1), and then starts task 2.
            this.textsVersion = readNextLine();
            this.scriptVersion = readNextLine();
            String greeting;
            if ((greeting = readNextLine()).length() > 0) {
              enqueueMessage(EoETown.splitLines(greeting), 0, -1, 5000L);
            }
            this.loginKey = EoETown.readRecord("watkey", -1);
            startNetworkTask(2);
          } else if (this.responseCode.equals("2")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 12, -1, 0L);
          }
          break;
        case 35:
          if (this.responseCode.equals("1")) {
            this.selectedIndex = 0;
            setScreen(104);
          }
          break;
        case 36:
          if (this.responseCode.equals("1")) {
            this.customTexts = new String[7];
            for (int row = 0; row < 7; row++) {
              this.customTexts[row] = readNextLine();
            }
            this.selectedIndex = 0;
            setScreen(110);
          }
          break;
        case 38:
          if (this.responseCode.equals("1")) {
            this.selectedIndex = 4;
            popScreen();
            setScreen(42);
          }
          break;
        case 42:
          if (this.responseCode.equals("1")) {
            // Category ids below 13 are skills (9-12), the rest spells (13-16); this gives the
            // focus to restore after popping back.
            if (this.categoryId < 13) {
              this.selectedIndex = this.categoryId - 9;
            } else {
              this.selectedIndex = this.categoryId - 13;
            }
            popScreen();
          }
          break;
        case 43:
          if (this.responseCode.equals("1")) {
            setScreen(123);
            loadMenuFromResponse();
          } else if (this.responseCode.equals("0")) {
            enqueueMessage(loadGreetings(Integer.parseInt(readNextLine())), 0, 122, 0L);
          }
          break;
        case 44:
          if (this.responseCode.equals("1")) {
            popScreen();
            this.selectedIndex = 0;
            setScreen(122);
          }
          break;
        case 45:
        case 48:
          if (this.responseCode.equals("0")) {
            if (code == 45) {
              enqueueMessage(loadGreetings(Integer.parseInt(readNextLine())), 0, 70, 0L);
            } else {
              enqueueMessage(loadGreetings(Integer.parseInt(readNextLine())), 0, 70, 0L);
            }
          } else if (this.responseCode.equals("1")) {
            setScreen(70);
          }
          // Cleared for every reply code, so the manage screen shows empty prompts again.
          this.managedName = "";
          break;
        case 47:
        case 50:
          if (this.responseCode.equals("1")) {
            if (code == 47) {
              this.selectedIndex = 2;
            } else {
              this.selectedIndex = 3;
            }
            popScreen();
            setScreen(70);
          }
          break;
        case 51:
          if (this.responseCode.equals("1")) {
            showMessage("Action successful.", 0, 104, 1000L);
          } else if (this.responseCode.equals("0")) {
            enqueueMessage(loadGreetings(Integer.parseInt(readNextLine())), 0, 104, 0L);
          }
          break;
        case 63:
          if (this.responseCode.equals("1")) {
            this.heroName = "";
            this.clanInvite = "";
            enqueueMessage(loadGreetings(Integer.parseInt(readNextLine())), 0, 79, 0L);
          }
          break;
        case 64:
          if (this.responseCode.equals("1")) {
            this.selectedIndex = 3;
            enqueueMessage(EoETown.splitLines(readNextLine()), 0, 48, 0L);
          } else if (this.responseCode.equals("2")) {
            enqueueMessage(EoETown.splitLines(readNextLine()), 0, 82, 0L);
          }
          break;
        case 66:
          if (this.responseCode.equals("1")) {
            showMessage("Action successful.", 0, 79, 1000L);
          }
          break;
        case 67:
          if (this.responseCode.equals("1")) {
            this.clanState = readNextLine();
            this.clanName = readNextLine();
            this.clanLeader = readNextLine();
            this.clanHelp = readNextLine();
            // State "1" pops the screen and explains. State "2" explains in a kind 10 popup.
            // States "3" and "4" open the clan screen. The task 68 reply below handles states "1"
            // and "3" only.
            if (this.clanState.equals("1")) {
              popScreen();
              enqueueMessage(EoETown.splitLines(this.clanHelp), 0, 48, 0L);
            } else if (this.clanState.equals("2")) {
              enqueueMessage(EoETown.splitLines(this.clanHelp), 10, 48, 0L);
            } else if (this.clanState.equals("3") || this.clanState.equals("4")) {
              this.selectedIndex = 0;
              setScreen(75);
            }
          }
          break;
        case 68:
          if (this.responseCode.equals("1")) {
            this.clanState = readNextLine();
            this.clanName = readNextLine();
            this.clanLeader = readNextLine();
            this.clanHelp = readNextLine();
            if (this.clanState.equals("1")) {
              popScreen();
              enqueueMessage(EoETown.splitLines(this.clanHelp), 0, 48, 0L);
            } else if (this.clanState.equals("3")) {
              this.selectedIndex = 0;
              setScreen(75);
            }
          }
          break;
        case 69:
          if (this.responseCode.equals("1")) {
            this.clanEditTitle = readNextLine();
            this.defaultClanName = readNextLine();
            this.defaultClanShortName = readNextLine();
            this.newClanName = this.defaultClanName;
            this.newClanShortName = this.defaultClanShortName;
            this.selectedIndex = 0;
            setScreen(82);
          }
          break;
        case 70:
          if (this.responseCode.equals("1")) {
            // Each image is preceded by its field count, and mode "3" carries the head and then
            // the helmet. battleReady is set so run() can leave screen 88; a failure is reported
            // instead.
            try {
              int parsed = Integer.parseInt(readNextLine());
              if (this.headMode.equals("3")) {
                this.headImage = buildImage(parsed);
                this.helmetImage = buildImage(Integer.parseInt(readNextLine()));
              } else if (this.headMode.equals("2")) {
                this.helmetImage = buildImage(parsed);
              } else if (this.headMode.equals("1")) {
                this.headImage = buildImage(parsed);
              }
              this.battleReady = true;
            } catch (Throwable e) {
              reportError("gethead", e);
            }
          }
          break;
        case 71:
          if (this.responseCode.equals("1")) {
            setScreen(48);
          }
          break;
        case 72:
          if (this.responseCode.equals("1")) {
            setScreen(75);
          }
          break;
      }
    }

    // busy is cleared so keys are handled again, and a zero sleepMillis shortens the run pass in
    // progress.
    this.sleepMillis = 0;
    this.busy = false;
    repaint();
  }

  // splits a reply at the broken bar and handles the common header fields
  public final boolean parseResponse(int code, String body) {
    // Example: "1¦a¦0¦1¦0¦x" gives code "1", skips "a", sets challenge 0, message flag 1 and mail
    // 0, and leaves "x" as the message.
    this.responseFields = new Vector();
    int start = 0;
    while (true) {
      int indexOf;
      if ((indexOf = body.indexOf('\u00a6', start)) == -1) {
        this.responseFields.addElement(body.substring(start));
        this.responseCode = readNextLine();
        readNextLine();
        int previousChallenge = this.challengeState;
        int previousMail = this.mailFlag;
        this.challengeState = Integer.parseInt(readNextLine());
        int messageFlag = Integer.parseInt(readNextLine());
        this.mailFlag = Integer.parseInt(readNextLine());
        // The timestamps change only on a 0-to-1 transition, so the 6000 ms blink runs once per
        // new notice.
        if (this.challengeState == 1 && previousChallenge != this.challengeState) {
          this.challengeTime = System.currentTimeMillis();
        }
        if (this.mailFlag == 1 && previousMail != this.mailFlag) {
          this.mailTime = System.currentTimeMillis();
        }
        // For tasks 26 and 1 only a result code of "2" matters here. All other tasks process
        // challenge details and messages.
        if (code != 26 && code != 1) {
          // While waiting on screens 18 or 88, replies other than 25, 70 and 28 are dropped.
          if ((this.screen == 18 || this.screen == 88) && code != 25 && code != 70 && code != 28) {
            return false;
          }

          // Challenge details come before the message fields, so they must be read first.
          if (this.challengeState == 1) {
            this.challengeInfo = new String[4];
            this.challengeInfo[3] = "5";
            for (int i = 0; i < 3; i++) {
              this.challengeInfo[i] = readNextLine();
            }
          }

          if (messageFlag != 0) {
            String message = readNextLine();
            String[] lines = null;
            // Flag -1 shows the message as a kind 11 popup. Flags 2-4 show it with stored text
            // 105, 106 or 107 below it.
            if (messageFlag == -1) {
              showMessage(message, 11, -1, 0L);
            } else if (messageFlag == 2) {
              lines = loadGreetings(105);
            } else if (messageFlag == 3) {
              lines = loadGreetings(106);
            } else if (messageFlag == 4) {
              lines = loadGreetings(107);
            } else if (messageFlag == 1 && (this.popup == null || this.popup.kind != 11)) {
              switch (this.screen) {
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 52:
                case 54:
                case 57:
                case 58:
                case 59:
                case 60:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123: {
                  // an incoming challenge starts a fight right away
                  setScreen(18);
                  String[] data = loadGreetings(104);
                  int m = data.length;
                  String[] combined = new String[m + 1];
                  combined[0] = message;
                  System.arraycopy(data, 0, combined, 1, m);
                  cancelPopups();
                  this.pendingOpponent = message;
                  resetBattle();
                  setScreen(88);
                  enqueueMessage(combined, 16, -1, 10000L);
                  return false;
                }
              }
            }

            if (lines != null) {
              int m = lines.length;
              String[] combined = new String[m + 1];
              combined[0] = message;
              System.arraycopy(lines, 0, combined, 1, m);
              showMessages(combined);
            }
          }
        } else if (this.responseCode.equals("2")) {
          // Code "2" means results have arrived. Polling stops, the replay counters reset, and
          // screen 94 follows when the popup closes or after 10000 ms.
          if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
          }
          this.roundCount = Integer.parseInt(readNextLine());
          this.roundStep = 0;
          this.roundIndex = 0;
          this.battleState = null;
          clearBattle();
          this.fightEnded = false;
          try {
            // vibrate can throw IllegalStateException, which is ignored here.
            vibrate(Display.getDisplay(this.game), 600);
          } catch (IllegalStateException ignore) {
          }
          setScreen(18);
          clearPopups();
          enqueueMessage(loadGreetings(41), 0, 94, 10000L);
          return false;
        }

        repaint();
        return true;
      }
      this.responseFields.addElement(body.substring(start, indexOf));
      start = indexOf + 1;
    }
  }

  // splits the text into popups of at most five lines
  public final void showMessage(String s, int kind, int target, long delay) {
    // Example: twelve lines become three popups of 5, 5 and 2 lines, queued in order.
    String[] lines = EoETown.splitLines(s);
    for (int i = 0; i < lines.length; i += 5) {
      String[] page = new String[Math.min(5, lines.length - i)];
      System.arraycopy(lines, i, page, 0, page.length);
      enqueueMessage(page, kind, target, delay);
    }
  }

  /**
   * A new popup queues behind the current one; otherwise it shows at once and its timeout clock
   * starts.
   */
  public final void enqueueMessage(String[] lines, int kind, int target, long delay) {
    MessagePopup created = new MessagePopup(lines, kind, target, delay);
    synchronized (this) {
      if (this.popup != null) {
        this.messageQueue.addElement(created);
        return;
      }
      this.popup = created;
      this.popupStart = System.currentTimeMillis();
    }
    // painted outside the lock: serviceRepaints waits for the event thread, whose key handlers take it
    repaint();
    serviceRepaints();
  }

  public final void showMessages(String[] lines) {
    enqueueMessage(lines, 0, -1, 0L);
  }

  /**
   * Switches to the closing popup's nextScreen (unless it is -1) before promoting the next queued
   * popup with a fresh start time.
   */
  private final synchronized void dismissPopup() {
    if (this.popup != null) {
      if (this.popup.nextScreen != -1) {
        setScreen(this.popup.nextScreen);
      }
      if (!this.messageQueue.isEmpty()) {
        this.popup = (MessagePopup) this.messageQueue.elementAt(0);
        this.messageQueue.removeElementAt(0);
        this.popupStart = System.currentTimeMillis();
      } else {
        this.popup = null;
      }
    }
  }

  /**
   * Drops the current and all queued popups, without any screen change.
   */
  private final void clearPopups() {
    this.popup = null;
    this.messageQueue.removeAllElements();
  }

  /**
   * Acts only when a popup is showing. Queued popups other than kind 11 are removed, with i--
   * rechecking the element that shifted into place. A current popup other than kind 11 closes
   * without switching screens.
   */
  private final synchronized void cancelPopups() {
    if (this.popup != null) {
      for (int i = 0; i < this.messageQueue.size(); i++) {
        if (((MessagePopup) this.messageQueue.elementAt(i)).kind != 11) {
          this.messageQueue.removeElementAt(i--);
        }
      }

      if (this.popup.kind != 11) {
        this.popup.nextScreen = -1;
        dismissPopup();
      }
    }
  }

  /**
   * Reads the row count, title and subtitle, then count rows of four fields, and resets scrolling
   * and focus.
   */
  private final void loadMenuFromResponse() {
    int count = Integer.parseInt(readNextLine());
    this.listTitle = readNextLine();
    this.listSubtitle = readNextLine();
    this.listItems = new String[count][4];
    for (int row = 0; row < count; row++) {
      for (int col = 0; col < 4; col++) {
        this.listItems[row][col] = readNextLine();
      }
    }
    this.listScroll = 0;
    this.selectedIndex = 0;
  }

  /**
   * Wraps around: with five rows, UP from 0 gives 4. The length check prevents a modulo by zero on
   * an empty list.
   */
  private final void moveSelection(int action) {
    if ((action == DOWN || action == UP) & this.listItems.length > 0)
      this.selectedIndex = (this.selectedIndex + this.listItems.length + (action == DOWN ? 1 : -1)) % this.listItems.length;
  }

  /**
   * Reads both hero names. Mode 2 also reads the nickname and checks the stored versions; mode 3
   * takes a fresh key and starts the intro downloads on screen 7.
   */
  private final void handleLoginResult(int mode) {
    this.loginNames = new String[2];
    this.selectedIndex = 0;
    for (int i = 0; i < 2; i++) {
      this.loginNames[i] = readNextLine();
    }
    // Record 1 of each store is compared with the versions from the task 34 reply, and a mismatch
    // starts an update.
    if (mode == 2) {
      this.nickname = readNextLine();
      String watgreet = EoETown.readRecord("watgreet", 1);
      String watscript = EoETown.readRecord("watscript", 1);
      if (!this.textsVersion.equals(watgreet)) {
        startUpdate(30);
      } else if (!this.scriptVersion.equals(watscript)) {
        startUpdate(33);
      }
      // When an update has started, enterGame runs at the end of the update chain instead.
      if (!this.updating) {
        enterGame();
      }
    } else if (mode == 3) {
      this.loginKey = readNextLine();
      try {
        EoETown.deleteStore("watkey");
      } catch (RecordStoreException ignore) {
      }
      setScreen(7);
    }
  }

  /**
   * Marks update mode so that replies 30-33 chain into each other instead of driving the intro;
   * screen 3 shows the update notice.
   */
  private final void startUpdate(int id) {
    this.updating = true;
    startNetworkTask(id);
    setScreen(3);
  }

  /**
   * Without any hero, explains and opens hero creation; otherwise opens the heroes menu.
   */
  private final void enterGame() {
    if (this.loginNames[0].length() == 0 && this.loginNames[1].length() == 0) {
      showMessage("Now it is time#to create your first#hero! Simply#enter a cool Name,#pick a Gender &#choose Create.#A hero comes with#all basic equipment#so U can start#playing right away", 11, -1, 0L);
    }
    if (this.loginNames[0].length() > 0 || this.loginNames[1].length() > 0) {
      setScreen(14);
    } else
      startNewHero();
  }

  // the amount follows the message of a login answer "2"
  public final String getPaymentAmount() {
    return readNextLine();
  }

  /**
   * Returns "" once the fields run out, so a short reply yields empty strings rather than an
   * exception here.
   */
  public final String readNextLine() {
    if (this.responseFields.isEmpty()) {
      return "";
    }
    String s = (String) this.responseFields.elementAt(0);
    this.responseFields.removeElementAt(0);
    return s;
  }

  private final void pushScreen(int screenId) {
    this.screenStack.addElement(new Integer(screenId));
  }

  /**
   * Does nothing on an empty stack.
   */
  private final void popScreen() {
    if (this.screenStack.isEmpty()) {
      return;
    } else {
      setScreen((Integer) this.screenStack.lastElement());
      this.screenStack.removeElementAt(this.screenStack.size() - 1);
    }
  }

  /**
   * The type in column 3 decides. Types 1-3 show stored texts 100-102. Types 4 and 5 show the name
   * from column 2, two lines of the stored text named in column 1, and column 0, using popupKind;
   * the name is remembered in challengedName.
   */
  private final void showRecordedMessage(String[] fields, int returnScreen, int popupKind) {
    int type;
    switch (type = Integer.parseInt(fields[3])) {
      case 1:
      case 2:
      case 3:
        enqueueMessage(loadGreetings(99 + type), 0, returnScreen, 0L);
        break;
      case 4:
      case 5:
        String[] data = loadGreetings(Integer.parseInt(fields[1]));
        enqueueMessage(new String[] { this.challengedName = fields[2], data[0], data[1], fields[0] }, popupKind, returnScreen, 0L);
    }
  }

  /**
   * Reads a record of the stored text store by id and splits it into lines.
   */
  private final String[] loadGreetings(int id) {
    return EoETown.splitLines(EoETown.readRecord("watgreet", id));
  }

  /**
   * Frees the menu images before the fight and stops polling and popups. Health is marked for
   * reload, and the setup is requested with task 25.
   */
  private final void resetBattle() {
    if (this.pollTimer != null) {
      this.pollTimer.cancel();
      this.pollTimer = null;
    }
    clearPopups();
    this.townImage = null;
    this.cursorImage = null;
    this.backgroundImage = null;
    this.mailIcon = null;
    this.challengeIcon = null;
    this.dividerImage = null;
    System.gc();
    this.heroHealth = -1;
    this.selectedIndex = 0;
    this.listPage = 1;
    this.battleReady = false;
    this.fightEnded = false;
    startNetworkTask(25);
  }

  /**
   * Clears battle and points data, resumes polling, empties the back stack and returns to the
   * town.
   */
  private final void restartMenu() {
    this.sceneData = null;
    this.battleState = null;
    this.pointsData = null;
    this.selectedIndex = 0;
    this.menuTicks = 0;
    if (this.pollTimer == null) {
      this.pollTimer = new PollTimer(this, 1);
    }
    this.screenStack.removeAllElements();
    openHeroMenu();
  }

  /**
   * Each row has four fields: 0 the id sent in moveLog, 1 the label, 2 the cost, and 3 the kind
   * ("1" for a walk, "2" for aiming).
   */
  private final void storeChoices(int start, int count) {
    String[][] rows = new String[count][4];
    for (int row = 0; row < count; row++) {
      for (int col = 0; col < 4; col++) {
        rows[row][col] = (String) this.responseFields.elementAt(start + 4 * row + col);
      }
    }

    this.battleChoices.addElement(rows);
  }

  /**
   * A cell is free when no obstacle occupies it; the figures are not checked here.
   */
  private final boolean isFreeCell(int cell) {
    for (int i = 0; i < this.obstacles.length; i++) {
      if (cell == this.obstacles[i][0]) return false;
    }
    return true;
  }

  // extends the walk path, or steps back when returning to the previous cell
  private final void stepPath() {
    // Steps back only when the target is the previous cell, an earlier step of this edit exists
    // (stepCombined), and the step does not cross pathStart. Otherwise a new step needs one of the
    // eight slots to be free and enough time, as checked by canMove.
    if (this.pathLength - 1 >= 0 && this.targetCell == this.pathCells[this.pathLength - 1] && this.stepCombined && this.pathLength - 1 >= this.pathStart) {
      this.pathCells[this.pathLength] = -1;
      this.currentCell = this.targetCell;
      this.pathLength--;
      this.pathIndex--;
    } else if (this.pathLength + 1 < 8 && canMove()) {
      this.pathLength++;
      this.pathCells[this.pathLength] = this.targetCell;
      this.currentCell = this.targetCell;
      this.pathIndex++;
      this.pathHistory[this.pathIndex] = this.targetCell;
    }
    this.stepCombined = true;
  }

  /**
   * Example: cells 7, 8 and 14 give "7_8_14"; undo counts these '_' characters.
   */
  private final String pathString() {
    if (this.pathLength == 0) {
      return "";
    }
    StringBuffer buffer = new StringBuffer(Integer.toString(this.pathCells[this.pathStart]));
    for (int i = this.pathStart + 1; i <= this.pathLength; i++) {
      buffer.append("_");
      buffer.append(Integer.toString(this.pathCells[i]));
    }
    return buffer.toString();
  }

  private final boolean canMove() {
    // Example: with timeUsed 30 and cost 100, three steps total 300 + 300 = 600 and are allowed,
    // while five steps reach 800 and are refused.
    if (this.timeUsed * 10 + this.placements[this.moveCount][1] * (this.pathLength + 1 - this.pathStart) >= 720) {
      return false;
    }
    return true;
  }

  /**
   * Called on every pass over screens 89-93, which is once per second at the default sleep. On
   * screen 93 aiming is cancelled once cost*100 plus the elapsed time reaches 72000 ms. Elsewhere,
   * reaching 72 units ends the turn automatically, just like End turn.
   */
  private final void tickTimer() {
    if (this.screen == 93) {
      this.elapsedMs = System.currentTimeMillis() - this.battleStart;
      if (this.placements[this.moveCount][1] * 100 + this.elapsedMs >= 72000L)
        setScreen(89);
      else 
        this.timeUsed++;
    } else if (this.timeUsed < 72) {
      this.timeUsed++;
    } else if (!this.fightEnded) {
      clearPopups();
      repaint();
      serviceRepaints();
      this.fightEnded = true;
      setScreen(95);
      enqueueMessage(loadGreetings(40), 17, -1, 0L);
      startNetworkTask(26);
      this.sleepMillis = 0;
    }

    repaint(this.offsetX + 21, this.offsetY + 17, 144, 6);
  }

  private final void endMove() {
    long currentTimeMillis = System.currentTimeMillis();
    int newLength;
    // shorten the path until it fits into the remaining time
    for (newLength = this.pathLength; newLength > this.pathStart && this.placements[this.moveCount][1] * (newLength - this.pathStart) * 100 + this.timeUsed * 1000 >= 71000; newLength--)
      ;
    // Example: cost 100, timeUsed 50, three steps gives 30000 + 50000 = 80000, which is too much;
    // two steps give 70000, under 71000, so the walk keeps two.
    this.pathLength = newLength;
    // An empty walk records nothing. Otherwise the row's cost becomes cost per step times steps,
    // and the next walk continues from this walk's end.
    if (this.pathStart != this.pathLength) {
      this.placements[this.moveCount][0] = this.selectedIndex;
      int cost = this.placements[this.moveCount][1] * (this.pathLength - this.pathStart);
      this.placements[this.moveCount][1] = cost;
      this.timeUsed += cost / 10;
      this.moveCount++;
      this.currentMove[0] = Integer.toString((int) (currentTimeMillis - this.battleStart));
      this.currentMove[2] = pathString();
      this.moveLog.addElement(this.currentMove);
      this.pathStart = newLength;
      this.cursorCell = this.pathCells[this.pathLength];
    }
    setScreen(89);
    this.stepCombined = false;
  }

  /**
   * Records an aimed move at the cursor cell and adds the cell to aimedCells, where undo on screen
   * 89 finds it.
   */
  private final void confirmMove() {
    if (this.aimedCells == null) {
      this.aimedCells = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
      this.aimedCount = 0;
    }

    long currentTimeMillis = System.currentTimeMillis();
    this.placements[this.moveCount][0] = this.selectedIndex;
    this.timeUsed += this.placements[this.moveCount][1] / 10;
    this.moveCount++;
    this.currentMove[0] = Integer.toString((int) (currentTimeMillis - this.battleStart));
    this.currentMove[2] = Integer.toString(this.cursorCell);
    this.aimedCells[this.aimedCount] = this.cursorCell;
    this.aimedCount++;
    this.moveLog.addElement(this.currentMove);
    setScreen(89);
  }

  /**
   * Drops the turn data so that nothing from a sent turn is drawn or reused.
   */
  private final void clearBattle() {
    this.battleChoices = null;
    this.placements = null;
    this.moveLog = null;
  }

  /**
   * Pushes the heroes menu so that back from the create screen returns there.
   */
  private final void startNewHero() {
    pushScreen(14);
    this.heroName = "";
    this.heroGender = 0;
    this.selectedIndex = 0;
    setScreen(30);
  }

  /**
   * Opens the town screen and starts polling if it is not already running.
   */
  private final void openHeroMenu() {
    if (this.dataMode == null) {
      this.dataMode = "4";
    }
    this.selectedIndex = 0;
    setScreen(40);
    if (this.pollTimer == null) {
      this.pollTimer = new PollTimer(this, 1);
    }
  }

  /**
   * Clears the credentials and opens the login screen under the kind 11 tutorial popup.
   */
  private final void showTutorial() {
    this.nickname = "";
    this.password = "";
    setScreen(11);
    showMessage("Welcome to the#town of Orumant.#Press left or right#screen key to close#this popup. >#NEW PLAYER:#Please enter a#Nickname &#Password#& select Register >#EXISTING PLAYER:#To use an existing#account enter your#Nickname & Pass.#& select Login >#GAME CONTROLS:#- Navigation keys#or joystick move#the Cursor#>#- Left screen key#accepts a choice#- Right screen key#goes back or#cancels", 11, -1, 0L);
  }

  // reads the animation frames of a figure from the stored script; empty values repeat the previous frame
  private final void loadScene(String code) {
    // The digit right after the first '#' is the frame count (so at most 9 frames), and the data
    // starts two characters later. Values follow as '#'-separated numbers, twelve per frame. The
    // sign of the code is ignored when choosing the record.
    String sceneText;
    int hash = (sceneText = EoETown.readRecord("watscript", Math.abs(Integer.parseInt(code)))).indexOf('#');
    this.sceneCount = Integer.parseInt(sceneText.substring(hash + 1, hash + 2));
    if (this.sceneCount == 0) {
      this.sceneData = null;
      return;
    }
    this.sceneData = new int[this.sceneCount][4][3];
    String rest;
    int nextHash = (rest = sceneText.substring(hash + 3)).indexOf('#');
    for (int i = 0; i < this.sceneCount; i++) {
      for (int j = 0; j < 4; j++) {
        for (int k = 0; k < 3; k++) {
          if (nextHash != -1) {
            if (rest.substring(0, nextHash).length() == 0)
              this.sceneData[i][j][k] = this.sceneData[i - 1][j][k];
            else {
              this.sceneData[i][j][k] = Integer.parseInt(rest.substring(0, nextHash));
            }
            nextHash = (rest = rest.substring(nextHash + 1)).indexOf('#');
          } else if (rest.length() == 0)
            this.sceneData[i][j][k] = this.sceneData[i - 1][j][k];
          else {
            this.sceneData[i][j][k] = Integer.parseInt(rest);
          }
        }
      }
    }
  }

  // a code containing '-' draws the figure mirrored
  private final void buildLayout(String code, int cell, int[][] layout, int sceneIndex) {
    // Example: in cell 0 (x 1), a torso with frame width 30 and x offset 0 sits at x 1 normally
    // and at 1 + 29 - 30 = 0 when mirrored. Transform 2 is Sprite.TRANS_MIRROR.
    int mirror = code.indexOf("-") != -1 ? 1 : 0;
    for (int part = 0; part < 4; part++) {
      int px;
      if (mirror != 0)
        px = battleCellPos[cell][0] + 29 - (this.sceneData[sceneIndex][part][1] + partWidths[part]);
      else {
        px = battleCellPos[cell][0] + this.sceneData[sceneIndex][part][1];
      }
      layout[part] = new int[] {
        -(this.sceneData[sceneIndex][part][0] * partWidths[part]),
        0,
        px,
        battleCellPos[cell][1] + this.sceneData[sceneIndex][part][2],
        mirror != 0 ? 2 : 0
      };
    }
  }

  /**
   * Fourteen fields per round; slot 14 stays null.
   */
  private final void readFields() {
    this.battleState = new String[15];
    for (int i = 0; i < 14; i++) {
      this.battleState[i] = readNextLine();
    }
  }

  public final void openTavern() {
    DisplayManager.setCurrent(this);
    setScreen(48);
    this.dataMode = "4";
  }

  public final void readMail() {
    this.mailAvailable = false;
    startNetworkTask(14);
  }

  /**
   * Example: with five mails and index 2, rows 0, 1, 3 and 4 are kept. The change is then sent
   * with task 17.
   */
  public final void removeMail(int index) {
    this.mailTotal--;
    String[][] kept = new String[this.mailTotal][3];
    int k = 0;
    for (int i = 0; i < this.mailTotal + 1; i++) {
      if (i != index) {
        System.arraycopy(this.mailList[i], 0, kept[k], 0, 3);
        k++;
      }
    }
    this.mailList = new String[this.mailTotal][3];
    System.arraycopy(kept, 0, this.mailList, 0, this.mailTotal);
    this.mailAvailable = false;
    startNetworkTask(17);
  }

  public final void sendMail() {
    DisplayManager.setCurrent(this);
    startNetworkTask(18);
  }

  private final void drawMenuWithHeader(Graphics graphics, String s, String s1) {
    drawBackground(graphics);
    if (s != null) {
      drawTitle(graphics, s + ((s1 != null && s1.length() > 0) ? " " + s1 : ""));
    }
    graphics.setFont(smallFont);
    int lineHeight = graphics.getFont().getHeight();
    graphics.setColor(15461347);
    graphics.fillRect(19, 60, 137, 93);
    graphics.setColor(4476495);
    graphics.drawRect(19, 45, 137, 123);
    if (this.listItems == null) {
      return;
    } else {
      // Number of rows that fit in the 93-pixel box; for example, 15-pixel lines give 6 rows.
      int visibleRows = 93 / lineHeight;
      int textX = 4;
      if (this.listItems.length > visibleRows) {
        // keep the selected row inside the visible window
        this.listScroll = Math.min(this.listScroll, this.selectedIndex - 1);
        // Example: 6 visible rows, 10 items, selection 7, scroll 0. The first clamp keeps 0, the
        // second raises it to 3, and the third caps it at 4, so rows 3-8 are shown.
        this.listScroll = Math.max(this.listScroll, Math.max(this.selectedIndex - visibleRows + 2, 0));
        this.listScroll = Math.min(this.listScroll, this.listItems.length - visibleRows);
        EoETown.drawScrollBar(graphics, 149, 60, 93, this.listScroll, visibleRows, this.listItems.length);
      } else {
        textX += 3;
      }

      // Spreads the leftover pixels evenly above and below the rows.
      int y = 93 % lineHeight >> 1;
      for (int row = this.listScroll; row < this.listItems.length && y <= 93 - lineHeight; y += lineHeight, row++) {
        if (row == this.selectedIndex) {
          graphics.setColor(10526975);
          graphics.fillRect(19 + textX - 2, 60 + y, 127, lineHeight);
        }

        graphics.setColor(0);
        String label = this.listItems[row][2];
        // On screen 52 a marker precedes rows whose column 3 does not occur in "2456". On screens
        // 123, 117 and 115 a marker precedes rows with a non-empty column 1.
        if (this.screen == 52) {
          if ("2456".indexOf(this.listItems[row][3]) < 0)
            label = "\u00f7 " + label;
        } else if ((this.screen == 123 || this.screen == 117 || this.screen == 115) && this.listItems[row][1].length() > 0) {
          label = "\u00d7 " + label;
        }

        graphics.drawString(label, 19 + textX, 60 + y, Graphics.TOP | Graphics.LEFT);
      }

    }
  }

  /**
   * Calls destroyApp(false) first, then shows a kind 18 popup whose key closes the app.
   */
  public final void showConnectionLost(String s) {
    this.game.destroyApp(false);
    enqueueMessage(EoETown.splitLines("Connection lost.#Game is closing#down.#Please try later.#(" + s + ")"), 18, -1, 0L);
    this.popupStart = System.currentTimeMillis();
    this.busy = false;
  }

  /**
   * Shows a fatal kind 12 popup with the context, the error class, its message and the screen
   * number, and sends a report through a type 100 RequestThread.
   */
  public final void reportError(String s, Throwable e) {
    String name = e.getClass().getName();
    clearPopups();
    enqueueMessage(EoETown.splitLines(s + '#' + name.substring(name.lastIndexOf('.') + 1) + '#' + (e.getMessage() != null ? e.getMessage() + "#s" : "s") + this.screen + " v" + "5.4.3"), 12, -1, 0L);
    this.busy = false;
    String s1 = s + ", " + e.toString() + ", s" + this.screen;
    this.requestThread = new RequestThread(this, 100, this.serverUrl + "errorreport.pl", "\u00a6msg=" + s1 + "\u00a6id=" + "03010502" + "\u00a6productid=" + "01020203" + "\u00a6build=" + "5.4.3" + "\u00a6login=" + this.nickname);
  }

  // moves the focus in a grid menu; five and six entry menus use their own left/right jumps
  private final void moveFocus(int action, int count) {
    // UP and DOWN step by one. The final wrap brings -1 and count back into range, which holds for
    // any step down to -count.
    switch (action) {
      case UP:
        this.selectedIndex--;
        break;
      case LEFT:
      case RIGHT:
        int step = 1;
        if (action == LEFT)
          step = -1;
        if (count == 5)
          if (action == LEFT)
            step = leftSteps[this.selectedIndex];
          else
            step = rightSteps[this.selectedIndex];
        else if (count == 6)
          if (action == LEFT)
            step = upSteps[this.selectedIndex];
          else
            step = downSteps[this.selectedIndex];
        this.selectedIndex += step;
        break;
      case DOWN:
        this.selectedIndex++;
        break;
    }
    this.selectedIndex = (this.selectedIndex + count) % count;
  }

  /**
   * Codes 10, 55 and 42. Codes 55 and 42 are also typed by handleInputKey as '7' and '*', which is
   * why text screens skip the escape check.
   */
  private static final boolean isEscapeKey(int key) {
    return key == 10 || key == 55 || key == 42;
  }

  /**
   * Setting the same screen changes nothing, so timers based on screenStart keep running.
   */
  public final synchronized void setScreen(int next) {
    if (next == this.screen) {
      return;
    }
    this.screenStart = System.currentTimeMillis();
    this.screen = next;
    repaint();
  }

  public static final void vibrate(Display display, int durationMs) {
    display.vibrate(durationMs);
  }

  /**
   * drawRegion throws IllegalArgumentException for regions outside the source image; such frames
   * are skipped silently.
   */
  public static final void drawImageRegion(Graphics target, Image source, int sx, int sy, int width, int height, int transform, int dx,
                                           int dy, int anchor) {
    try {
      target.drawRegion(source, sx, sy, width, height, transform, dx, dy, anchor);
    } catch (IllegalArgumentException ignored) {
    }
  }

}
