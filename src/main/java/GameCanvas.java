/*
 * Runs a complete 128×160 game on a MIDP Canvas, with nearly all state held in static fields. A
 * thread started by start() repaints roughly every 142 ms. Each paint latches the keys gathered
 * since the last frame and calls updateScreen, which switches on screenState to both draw and
 * react to input. setScreen moves between screens, resets frameCount and clears keys, so staged
 * work such as the splash, the loading screen and loadLevelStep is keyed on frame numbers counted
 * from 1. Gameplay runs updateGame, then the camera, then drawing. The same class also reads
 * packed resource files, keeps the string table, stores progress in a record store and supplies
 * 8.8 fixed-point and angle helpers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Sixteen slots indexed by entry number in the /5 sprite pack. typeInfo column 0 and
    * assignSprite pick actor sprites from here, and unloadLevel nulls only the slots flagged as
    * level-specific.
    */
   private static Sprite[] sprites;
   /**
    * Read from entry 0 of the /6 pack on loading frame 10, before any level's actors are built.
    */
   private static short[] typeInfo;
   /**
    * Set by setScreen, resume and the input handlers. Many screens repaint their static parts only
    * while it is true and then clear it, so a change that does not set it leaves old pixels on
    * screen.
    */
   private static boolean redraw = true;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Set the first time the title screen (18) leads to the main menu, so later passes through the
    * loading screen go straight to the menu.
    */
   private static boolean resumeRequested = false;
   /**
    * Typewriter state for the story screen (13): characters revealed on the current line, the
    * 1-based line number, and the character offset where that line starts.
    */
   private static int charAdvance;
   private static int lineIndex;
   private static int lineOffset;
   public static int levelIndex;
   /**
    * Highest unlocked level index, loaded from save byte 3. Without god mode the level select
    * offers maxLevelReached + 1 entries.
    */
   private static int maxLevelReached;
   /**
    * 0 is the main menu without progress, 2 the main menu with progress or god mode, 1 the pause
    * menu, 3 while in level select and -1 in options.
    */
   private static int menuMode;
   /**
    * Chooses the story text, string 169 + textIndex. Screen 13 leaves after the second one.
    */
   private static int textIndex;
   private static Player musicPlayer;
   /**
    * Eight raw track buffers read from /3 at the end of the splash. A track number indexes both
    * this array and musicDurations.
    */
   private static byte[][] musicTracks;
   private static int musicTrack;
   /**
    * When true, entering screen 8 starts track 1 and then clears the flag.
    */
   private static boolean returnRequested;
   private static long[] musicDurations;
   private static long musicStartTime;
   /**
    * String id of the message shown by effects 6 and 13. -1 means no message.
    */
   public static int actionId;
   /**
    * First wrapped line shown in the effect-6 message box. It moves forward three lines per page.
    */
   private static int messageLine;
   /**
    * Height in pixels of the effect-6 letterbox bars, from 0 to 40. Screen 8 stops redrawing the
    * map once it reaches 40.
    */
   public static int scrollOffset;
   public static boolean autoPlay;
   /**
    * The about screen shows strings listTop up to listTop + 10. pageIndex runs 0 to 9, and listTop
    * = 57 + 11 × pageIndex.
    */
   private static int listTop;
   private static int pageIndex;
   /**
    * String id of the question shown by updateDialog.
    */
   private static int titleTextId;
   /**
    * 0 selects the upper dialog answer (string 3) and 1 the lower (string 4).
    */
   private static int choiceIndex;
   private static boolean dialogOpen;
   private static byte[][] menuTable;
   /**
    * The entries of the menu on screen, as string ids that handleMenuInput also uses as commands.
    * buildMenu fills it.
    */
   private static byte[] currentMenu;
   /**
    * One selection index shared by every screen. setScreen resets it only for some targets, so
    * callers set it themselves where it matters.
    */
   private static int cursor;
   /**
    * First visible row of the three-row level list.
    */
   private static int scrollTop;
   /**
    * Index of the first of the three menu entries drawn by drawMenu.
    */
   private static int menuWindowStart;
   /**
    * Set by setScreen to the state being left. Back keys on several screens return to it.
    */
   private static int previousScreen;
   private static boolean soundOn;
   private static boolean vibrateOn;
   public static boolean debugMode;
   public static Vector actors;
   public static Vector projectiles;
   /**
    * Bounds in map pixels that updateCamera clamps viewX and viewY to.
    */
   public static int scrollMinX;
   public static int scrollMaxX;
   public static int scrollMinY;
   public static int scrollMaxY;
   /**
    * When set, the next updateCamera jumps straight to the target with zero velocity and then
    * clears it.
    */
   private static boolean snapCamera;
   /**
    * Top-left corner of the visible map area, in map pixels.
    */
   public static int viewX;
   public static int viewY;
   /**
    * Where the camera is heading, in the same units as viewX and viewY.
    */
   public static int targetX;
   public static int targetY;
   private static int velocityX;
   private static int velocityY;
   /**
    * In mode 1 updateCamera skips movement but still clamps. Mode 2 drops back to 0 once the view
    * reaches the target.
    */
   public static int cameraMode;
   /**
    * Per-frame speed limits of the camera. They are reset to 11 on every update and shrink near
    * the target.
    */
   private static int maxStepX;
   private static int maxStepY;
   /**
    * When non-null with a nonzero state, its stepMove drives the camera instead of the
    * player-following target.
    */
   public static MapActor focusActor;
   /**
    * Visible rectangle in 8.8 fixed point: left, top, right, bottom.
    */
   public static int[] viewBounds;
   /**
    * Effect parameter set by setEffect: the last message id for effect 6 and the direction for
    * effect 24.
    */
   private static int effectDuration;
   /**
    * Height in pixels of the black bars for effects 4 and 5, and the position for effect 24.
    */
   private static int effectCounter;
   /**
    * The current effect. 0 means normal play, and other values select a case in updateGame.
    */
   public static int effectType;
   /**
    * Makes screen 8 draw black bars at the top and bottom, effectCounter pixels tall.
    */
   private static boolean effectActive;
   /**
    * The 28-pixel HUD strip on screen 8 is repainted only while this is set.
    */
   public static boolean mapDirty;
   public static int score;
   /**
    * Number of type-14 actors with config[5] equal to 0 in the current level. Used for the coin
    * percentage and the rank maximum.
    */
   private static int totalCoins;
   public static int stars;
   /**
    * Creature actors (types 8 and 9) in the level, minus one on level 4.
    */
   private static int maxStars;
   /**
    * Counts restarts from the checkpoint in this level. Fewer restarts give a larger bonus on the
    * results screen.
    */
   private static int lives;
   private static int bonusPoints;
   private static int[] rankLabelIds;
   /**
    * One bit per sprite slot that the level needs. Steps 12 to 27 of loadLevelStep load the set
    * bits, and unloadLevel frees them.
    */
   private static long levelSpriteBits;
   /**
    * All actors of the level in script order, with room for 150. actorCount is how many are
    * filled.
    */
   private static MapActor[] actorList;
   private static int actorCount;
   public static Player2 player;
   /**
    * Entry number in the /7 pack of the tile set used by each level's layer 1.
    */
   private static int[] levelTileset;
   /**
    * Slots 0 and 1 are the tile sprites passed to map layers 0 and 1.
    */
   private static Sprite[] auxSprites;
   private static final String[] levelResourcePaths;
   /**
    * Raw actor records from entry 0 of the level pack, kept so startLevel can rebuild the actors.
    */
   private static byte[] levelScript;
   private static Sprite loadingSprite;
   private static Image logoImage;
   private static Image titleImage;
   private static Image topImage;
   private static Image rightImage;
   public static Sprite textFont;
   private static Sprite menuFrame;
   private static Sprite cursorSprite;
   /**
    * Stripe colours for drawBarLines, one per row and six each, so bars are six rows tall inside
    * their frame.
    */
   private static int[] colorBarStart;
   private static int[] colorBarEnd;
   private static int[] colorBarMid;
   public static boolean godMode;
   /**
    * How many keys of cheatKeys have been matched in a row.
    */
   private static int cheatProgress;
   private static int[] cheatKeys;
   /**
    * A 13-byte header written to the record store, followed by a checkpoint area that is kept only
    * in memory.
    */
   private static byte[] saveData;
   public static Graphics graphics;
   private static boolean paused;
   /**
    * -1 stops the run loop. Other values select a case in updateScreen.
    */
   private static int screenState;
   /**
    * Also receives each frame's start time in paint, besides the resume time.
    */
   private static long pauseStart;
   private static long lastPaintMillis;
   private static Display display;
   /**
    * Blocks re-entry into updateScreen. The constructor sets it so paints do nothing until run
    * clears it.
    */
   private static boolean painting;
   /**
    * Target frame period in milliseconds. run sleeps for what remains of it after each repaint.
    */
   private static int frameDelayMs;
   private long lastFrameTime;
   /**
    * Milliseconds since the previous frame, kept between 0 and 1000.
    */
   static int frameDeltaMs;
   private static long frameStartTime;
   /**
    * Frames since the last setScreen. The first update after a change sees 1.
    */
   static int frameCount;
   private static GameCanvas instance;
   /**
    * Per-frame snapshots: keys pressed and released since the last frame, and keys held, as bit
    * masks of mapKey codes.
    */
   private static int keysDown;
   private static int keysReleased;
   private static int keysHeld;
   /**
    * Live state written by the key event handlers. paint copies it into the snapshots and clears
    * the two event masks.
    */
   private static int keysHeldNow;
   private static int keyPressMask;
   private static int keyReleaseMask;
   /**
    * The key currently down, or -9999 for none.
    */
   private static int lastKeyCode;
   private static Random random;
   /**
    * A quarter sine wave read from /1, entries 0 to 64, as sinLookup documents.
    */
   private static int[] sinTable;
   /**
    * 257 entries, so an index of exactly 256 (the slope where dy equals dx) stays in range. Filled
    * on first use by atan2Fixed.
    */
   private static int[] angleCache;
   /**
    * Name of the open pack. closeResource keeps it so seekResource can reopen the same pack.
    */
   private static String currentResource;
   private static InputStream resourceStream;
   /**
    * Bytes consumed from resourceStream since it was opened. seekResource relies on it to skip
    * forward.
    */
   private static int streamPos;
   private static short resourceCount;
   /**
    * Start offsets of each entry from the start of the pack file, plus one final end offset.
    */
   private static int[] resourceOffsets;
   /**
    * First byte of the last entry sought, which seekResource strips from the data.
    */
   private static int lastByte;
   private static byte[] readBuffer;
   /**
    * Bytes counted by the readStream helpers while readObject or readStrings run.
    */
   private static int bytesRead;
   /**
    * Raw string table: stringOffsets[i] to stringOffsets[i + 1] bounds string i in stringData.
    * cachedStrings replaces both once built.
    */
   private static int stringCount;
   private static String encoding;
   private static byte[] stringData;
   private static int[] stringOffsets;
   private static String[] cachedStrings;
   private static RecordStore recordStore;


   static {
      charAdvance = 0;
      lineIndex = 1;
      lineOffset = 0;
      maxLevelReached = 0;
      menuMode = 0;
      textIndex = 0;
      musicTrack = -1;
      returnRequested = false;
      // Track lengths in milliseconds. isMusicPlaying compares the time since musicStartTime
      // against these, so a track counts as playing until its listed length has passed.
      musicDurations = new long[]{28200L, 36657L, 4393L, 1999L, 413L, 188L, 750L, 338L};
      musicStartTime = 0L;
      actionId = -1;
      autoPlay = false;
      // Row 0 is the main menu and row 1 the pause menu. The entries are string ids that
      // handleMenuInput also switches on as commands.
      menuTable = new byte[][]{{24, 27, 28, 29, 30, 31, 35, 32, 33}, {26, 25, 31, 35, 34, 33}};
      actors = new Vector(20);
      projectiles = new Vector(10);
      viewBounds = new int[4];
      mapDirty = false;
      // Seven string ids drawn as labels down the results screen, 13 pixels apart.
      rankLabelIds = new int[]{163, 164, 165, 166, 167, 168, 192};
      levelTileset = new int[]{0, 0, 0, 1, 1, 0};
      auxSprites = new Sprite[3];
      // Per-level packs: entry 0 holds the actor script, entries 1 to 3 feed map layer 0 and
      // entries 4 to 6 map layer 1.
      levelResourcePaths = new String[]{"/8", "/9", "/10", "/11", "/12", "/13"};
      textFont = new Sprite();
      // Six stripe colours per bar: the empty background, the HUD health fill and the loading-bar
      // fill.
      colorBarStart = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
      colorBarEnd = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
      colorBarMid = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
      cheatProgress = 0;
      // Logical key codes as returned by mapKey, matched in order on release.
      cheatKeys = new int[]{6, 13, 7, 13};
      // Thirteen header bytes followed by room for checkpoint data written by storeProgress.
      saveData = new byte[3913];
      graphics = null;
      frameDelayMs = 142;
      lastKeyCode = -9999;
      bytesRead = 0;
      encoding = "UTF-8";
   }

   /**
    * Makes this canvas the display's current screen and loads the splash assets at once. painting
    * stays true so paint ignores frames until run clears it, and screenState stays -1 until start
    * launches the loop.
    */
   public GameCanvas(Display target) {
      instance = this;
      screenState = -1;
      painting = true;
      display = target;
      target.setCurrent(this);
      frameStartTime = System.currentTimeMillis();
      this.lastFrameTime = frameStartTime;
      loadSplash();
      sprites = new Sprite[16];
      this.setFullScreenMode(true);
   }

   /**
    * Called once per painted frame with graphics set. Each case draws and also reads this frame's
    * key snapshot, and a screen change made through setScreen takes effect from the next frame.
    * Unlisted states draw nothing.
    */
   private void updateScreen() {
      switch(screenState) {
      case 0:
         // Splash timeline keyed on frameCount: frames 1 to 29 show the loading sprite, 30 to 59
         // the logo, 60 to 89 the title with a line of text, and frame 90 loads shared assets and
         // moves to the sound prompt. At 142 ms a frame, each phase lasts about 4.3 seconds.
         resetClip(0, 0, 128, 160);
         if(frameCount * 100 < 3000) {
            graphics.setColor(16777215);
            fillRect(0, 0, 128, 160);
            loadingSprite.drawFrame(graphics, 0, 64, 80, 0);
            // Loading the font on the first frame makes it ready for the title phase's text.
            if(frameCount == 1) {
               loadFont();
            }
         } else if(frameCount * 100 < 6000) {
            graphics.setColor(16777215);
            fillRect(0, 0, 128, 160);
            graphics.drawImage(logoImage, 64, 80, 3);
         } else if(frameCount * 100 < 9000) {
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            graphics.drawImage(titleImage, 64, 40, 3);
            textFont.setPalette(0);
            short[] lines = textFont.wrapText("Dostupn\u00e9 i na Wii, Nintendo DS a Xbox360.", 118);
            textFont.drawWrappedText(graphics, "Dostupn\u00e9 i na Wii, Nintendo DS a Xbox360.", lines, 64, 90, 0, lines[0], 3);
            textFont.drawString(graphics, "publisher.example", 64, 125, 3);
         } else {
            graphics.setColor(0);
            // The splash images are dropped once their phase is over so they can be collected.
            logoImage = null;
            titleImage = null;
            // Entry 0 of /CZ is the splash-time string set. Loading frame 7 replaces it with entry
            // 1.
            loadStrings("/CZ", 0);
            loadFont();
            loadSinTable();
            loadMenuSprites();
            openResource("/3");
            // All eight tracks are read now and stay in memory for the rest of the run.
            musicTracks = new byte[8][];

            for(int i = 0; i < 8; ++i) {
               musicTracks[i] = readResource(i);
            }

            closeResource();
            // Preselects the lower answer of the sound prompt.
            cursor = 1;
            setScreen(23);
         }
         break;
      case 1:
         // One loading job runs per frame, keyed on frameCount, while the progress bar fills over
         // 16 frames. Frame 16 or later leaves.
         resetClip(0, 0, 128, 160);
         graphics.setColor(0);
         fillRect(0, 0, 128, 160);
         drawProgress(frameCount, 16);
         if(frameCount == 2) {
            loadMenuSprites();
         } else if(frameCount == 5) {
            Screens.init(GloftNATM.midlet, GloftNATM.display, 128, 160);
            if(GloftNATM.midlet.getAppProperty("GL-Censored") == null && GloftNATM.midlet.getAppProperty("BLOOD") != null) {
               break;
            }
         } else if(frameCount == 6) {
            byte[] stored;
            // The stored record is only the header. It is copied into a fresh full-size buffer so
            // the checkpoint area starts zeroed. With no record, resetSave writes a default.
            if((stored = readRecord("/natm_level.sav")) != null) {
               saveData = new byte[3913];
               System.arraycopy(stored, 0, saveData, 0, stored.length);
               maxLevelReached = saveData[3];
            } else {
               resetSave();
            }
         } else if(frameCount == 7) {
            loadStrings("/CZ", 1);
         } else if(frameCount == 10) {
            openResource("/6");
            typeInfo = (short[])readResourceObject(0);
            closeResource();
         } else if(frameCount == 11) {
            // 128 × 132 is the play area below the 28-pixel HUD strip.
            ActorState.initLayers(128, 132, 10, 10);
         } else if(frameCount == 12) {
            openResource("/5");

            for(int i = 0; i < 16; ++i) {
               System.out.println(new StringBuffer().append(i).append(" \t").append(readResource(i).length).toString());
            }

            // /5 stays open across frames 12 to 14. loadSprite reads from whichever pack is open.
            loadSprite(0);
            loadSprite(1);
            loadSprite(10);
         } else if(frameCount == 14) {
            loadSprite(9);
            loadSprite(2);
            loadSprite(14);
            closeResource();

            try {
               topImage = Image.createImage("/newTop.png");
               rightImage = Image.createImage("/newRight.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if(frameCount >= 16) {
            loadingSprite = null;
            playSound(0, false);
            // Later trips through this screen skip the title and go straight to the menu.
            if(resumeRequested) {
               setScreen(2);
            } else {
               setScreen(18);
            }
         }
         break;
      case 2:
         // Completing the key sequence toggles god mode. Turning it on rebuilds the menu in mode 2
         // so the progress entries appear.
         if(checkCheatCode()) {
            godMode = !godMode;
            if(godMode) {
               menuMode = 2;
               cursor = 1;
               buildMenu(menuMode);
               redraw = true;
            }
         }

         if(!dialogOpen) {
            redraw = false;
            drawGradient(0, 40, 128, 160);
            menuFrame.drawFrame(graphics, 1, 64, 80, 0);
            if(godMode) {
               textFont.setPalette(0);
               textFont.drawString(graphics, "is GOD MODULE!", 125, 20, 9);
            }

            graphics.setColor(16771703);
            graphics.drawRect(6, 62, 116, 70);
            textFont.setPalette(0);
            // Moves the top row up by two line pitches from y 100, so three rows sit around the
            // centre of the framed box.
            drawMenu(menuMode, 64, 100 - 2 * (textFont.getLineSpacing() + textFont.getLineHeight()));
         }

         if(dialogOpen) {
            updateDialog();
         } else {
            moveCursor(currentMenu.length);
         }

         handleMenuInput(menuMode);
         break;
      case 3:
         if(redraw && !dialogOpen) {
            redraw = false;
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawGradient(0, -4, 128, 136);
            textFont.setPalette(1);
            textFont.drawString(graphics, getString(31), 64, 20, 3);
            graphics.setColor(16775589);
            drawLine(0, 40, 128, 40);
            textFont.setPalette(0);
            // Option rows are 20 pixels apart from y 70, and the cursor sprite follows the
            // selected row.
            cursorSprite.drawFrame(graphics, 0, 14, 70 + cursor * 20 + 7, 6);
            textFont.drawString(graphics, getString(17), 64, 70, 24);
            textFont.drawString(graphics, getString(soundOn?10:11), 64, 70, 20);
            textFont.drawString(graphics, getString(16), 64, 90, 24);
            textFont.drawString(graphics, getString(vibrateOn?10:11), 64, 90, 20);
            // The third row, which resets progress, exists only when entered from the main menu,
            // matching the count of 3 passed to moveCursor.
            if(previousScreen == 2) {
               textFont.drawString(graphics, getString(13), 64, 110, 17);
            }

            drawSoftKeys(getString(1), "");
         }

         if(dialogOpen) {
            updateDialog();
            // In the reset dialog, fire with the upper answer wipes progress. Fire with either
            // answer closes the dialog.
            if(isKeyPressed(5)) {
               if(choiceIndex == 0) {
                  levelIndex = 0;
                  maxLevelReached = 0;
                  resetSave();
               }

               redraw = true;
               showDialog(false, 1);
            }
         } else {
            if(isKeyPressed(5) || isKeyPressed(3) || isKeyPressed(4)) {
               redraw = true;
               switch(cursor) {
               case 0:
                  soundOn = !soundOn;
                  if(!soundOn) {
                     stopSound();
                  } else {
                     playSound(0, false);
                  }
                  break;
               // Turning vibration on plays track 6 as a sample. Turning it off stops the current
               // track unless it is track 0, and in that case updateScreen returns at once, so
               // cursor movement and back are not handled this frame.
               case 1:
                  vibrateOn = !vibrateOn;
                  if(vibrateOn) {
                     playSound(6, false);
                     break;
                  }

                  if(musicTrack != 0) {
                     stopSound();
                     break;
                  }
                  return;
               // Only fire opens the reset question (string 193). Left or right returns early, as
               // in the row above.
               case 2:
                  if(isKeyPressed(5)) {
                     titleTextId = 193;
                     showDialog(true, 1);
                     break;
                  }
                  return;
               }
            }

            moveCursor(previousScreen == 2?3:2);
            if(isKeyPressed(19)) {
               setScreen(previousScreen);
               cursor = 0;
            }
         }
         break;
      case 5:
         // Three help pages, with the page number held in cursor.
         if(redraw) {
            redraw = false;
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawGradient(0, -4, 128, 136);
            textFont.setPalette(1);
            textFont.drawString(graphics, getString(35), 64, 14, 3);
            cursorSprite.drawFrame(graphics, 0, 96, 18, 7);
            cursorSprite.drawFrame(graphics, 0, 34, 12, 4);
            graphics.setColor(16775589);
            drawLine(0, 28, 128, 28);
            textFont.setPalette(0);
            short[] lines;
            switch(cursor) {
            case 0:
               textFont.drawString(graphics, "1 2 3 4 6 7 8 9", 5, 75, 20);
               lines = textFont.wrapText(getString(172), 110);
               textFont.drawWrappedText(graphics, getString(172), lines, 75, 75, 0, 10, 20);
               textFont.drawString(graphics, "5", 5, 115, 20);
               lines = textFont.wrapText(getString(173), 110);
               textFont.drawWrappedText(graphics, getString(173), lines, 15, 115, 0, 10, 20);
               break;
            case 1:
               sprites[9].drawAnimFrame(graphics, 1, frameCount % sprites[9].getFrameCount(1), 5, 50, 0);
               lines = textFont.wrapText(getString(174), 110);
               textFont.drawWrappedText(graphics, getString(174), lines, 14, 40, 0, 10, 20);
               sprites[9].drawAnimFrame(graphics, 1, frameCount % sprites[9].getFrameCount(1), 5, 95, 0);
               lines = textFont.wrapText(getString(175), 110);
               textFont.drawWrappedText(graphics, getString(175), lines, 14, 75, 0, 10, 20);
               break;
            case 2:
               sprites[10].drawAnimFrame(graphics, 2, frameCount % sprites[10].getFrameCount(2), 5, 64, 0);
               lines = textFont.wrapText(getString(176), 110);
               textFont.drawWrappedText(graphics, getString(176), lines, 14, 53, 0, 10, 20);
               sprites[10].drawAnimFrame(graphics, 0, frameCount % sprites[10].getFrameCount(0), 5, 110, 0);
               lines = textFont.wrapText(getString(177), 110);
               textFont.drawWrappedText(graphics, getString(177), lines, 14, 100, 0, 10, 20);
            }

            textFont.drawString(graphics, new StringBuffer().append("< ").append(cursor + 1).append(" / ").append(3).append(" >").toString(), 64, 151, 33);
            drawSoftKeys(getString(1), "");
         }

         moveCursor(3);
         if(isKeyPressed(19)) {
            setScreen(previousScreen);
            cursor = 0;
         } else if(isKeyPressed(3)) {
            // Steps back one page with wrap-around: (cursor + 2) % 3 turns page 0 into page 2.
            cursor = (cursor += 2) % 3;
            redraw = true;
         } else if(isKeyPressed(4)) {
            cursor = ++cursor % 3;
            redraw = true;
         }
         break;
      case 6:
         updateAbout();
         break;
      case 8:
         // Completing the key sequence during play jumps to the results screen, whose setScreen
         // branch advances levelIndex and saves.
         if(checkCheatCode()) {
            setScreen(15);
         }

         if(godMode && isKeyPressed(17)) {
            debugMode = !debugMode;
            Player2.powerUp = 0;
         }

         updateGame();
         // While the player is in state 22 or 142 with no effect running, the frame ends after the
         // update and nothing is drawn.
         if((player.state == 22 || player.state == 142) && effectType == 0) {
            return;
         }

         // Map and actors are redrawn until the letterbox bars are fully closed at 40.
         if(scrollOffset != 40 || redraw) {
            redraw = false;
            ActorState.drawLayers(graphics, 0, 28, 1);
            drawActors();
            // Health bar width out of 60 pixels: 45 of 100 health gives 27.
            int healthBar = 60 * player.health / player.maxHealth;
            if(mapDirty) {
               mapDirty = false;
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 28);
               textFont.setPalette(0);
               sprites[1].drawFrame(graphics, 1, 0, 0, 0);
               drawBar(30, 15, 60, healthBar, colorBarStart, colorBarEnd);
               if(Player2.powerUp != -1) {
                  sprites[1].drawFrame(graphics, Player2.powerUp, 0, 0, 0);
               }

               // The score is drawn as tens then units, so 7 shows as " 07" and 123 as " 123".
               int tens = score / 10;
               int units = score % 10;
               int offsetY = 0;
               // With items collected, an item counter is drawn and the score moves up 8 pixels to
               // make room.
               if(MapActor.collectedItems > 0) {
                  sprites[10].drawFrame(graphics, 3, 102, 19, 0);
                  textFont.drawString(graphics, new StringBuffer().append("").append(MapActor.collectedItems).append("/ 3").toString(), 108, 16, 0);
                  offsetY = -8;
               }

               sprites[10].drawFrame(graphics, 0, 102, offsetY + 15, 0);
               textFont.drawString(graphics, new StringBuffer().append(" ").append(tens).append(units).toString(), 105, offsetY + 12, 0);
               textFont.drawString(graphics, getString(38), 30, 5, 0);
            }
         }

         if(effectType == 0) {
            cursorSprite.drawFrame(graphics, 0, 5, 150, 0);
         }

         // The bars grow inward from the top and bottom edges. At 106 each, their total exceeds
         // the 160-pixel height, so the screen is black.
         if(effectActive) {
            graphics.setColor(0);
            fillRect(0, 0, 128, effectCounter);
            fillRect(0, 160 - effectCounter, 128, effectCounter);
         }

         // The message box uses the line table from the last wrapText call, which updateGame makes
         // for actionId, and shows three lines starting at messageLine.
         if(actionId != -1 && effectType == 6) {
            graphics.setColor(0);
            fillRect(0, 0, 128, scrollOffset);
            fillRect(0, 160 - scrollOffset + 20, 128, 20);
            if(scrollOffset == 40) {
               textFont.drawWrappedText(graphics, getString(actionId), Sprite.lastWrap, 3, 5, messageLine, 3, 0);
               sprites[9].drawFrame(graphics, frameCount % 8 > 4?21:19, 120, 33, 0);
               textFont.drawString(graphics, getString(182), 64, 145, 1);
            }
         }

         // A popup for effect 13. Message 56 shows the item count, and other messages show sprite
         // 3.
         if(effectType == 13) {
            graphics.setColor(16775589);
            graphics.drawRect(0, 50, 127, 61);
            drawGradient(1, 47, 126, 60);
            textFont.setPalette(0);
            textFont.drawWrappedText(graphics, getString(actionId), Sprite.lastWrap, 62, 69, 0, 10, 3);
            if(actionId == 56) {
               sprites[10].drawFrame(graphics, 3, 55, 87, 0);
               textFont.drawString(graphics, new StringBuffer().append("").append(MapActor.collectedItems).append("/3").toString(), 65, 83, 0);
            } else {
               sprites[3].drawFrame(graphics, 0, 65, 90, 0);
            }

            if(frameCount % 8 > 4) {
               textFont.setPalette(1);
               textFont.drawString(graphics, getString(178), 64, 100, 1);
            }
         }

         // Key 18 opens the pause menu, but only during normal play.
         if(isKeyPressed(18) && effectType == 0) {
            cursor = 0;
            menuWindowStart = 0;
            setScreen(14);
         } else if(godMode) {
            textFont.setPalette(0);
            textFont.drawString(graphics, "is GOD MODULE!", 125, 140, 9);
         }
         break;
      // Level intro and loader. The title and description are drawn once, and the bottom 30 pixels
      // are cleared each frame for the progress bar or the blinking prompt.
      case 9: {
         if(redraw) {
            redraw = false;
            resetClip(0, 0, 128, 160);
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawGradient(0, -4, 128, 130);
            textFont.setPalette(1);
            String title = getString(184 + levelIndex);
            short[] lines = textFont.wrapText(title, 128);
            textFont.drawWrappedText(graphics, title, lines, 64, 18, 0, lines[0], 3);
            graphics.setColor(16775589);
            drawLine(0, 36, 128, 36);
            String description = getString(41 + levelIndex);
            short[] descriptionLines = textFont.wrapText(description, 124);
            textFont.setPalette(0);
            textFont.drawWrappedText(graphics, description, descriptionLines, 64, 45, 0, descriptionLines[0], 17);
         }

         graphics.setColor(0);
         fillRect(0, 130, 128, 30);
         if(frameCount <= 35) {
            drawProgress(frameCount, 35);
         } else if(frameCount % 8 < 4) {
            textFont.drawString(graphics, getString(19), 64, 140, 17);
         }

         // loadLevelStep gets the frame number as its step, so step n runs on frame n. The key
         // check is evaluated only after loading has finished, so earlier presses are dropped.
         if(loadLevelStep(frameCount) && getPressedKey() != -1) {
            score = 0;
            stars = 0;
            lives = 0;
            returnRequested = true;
            setScreen(8);
         }
         break;
      }
      case 12:
         graphics.setColor(0);
         fillRect(0, 0, 128, 160);
         // Holding key 18 restarts from the checkpoint. Back unloads the level and returns to the
         // loading screen.
         sprites[0].drawAnimFrame(graphics, 24, 0, 64, 80, 17);
         textFont.drawWrappedText(graphics, getString(191), Sprite.lastWrap, 64, 40, 0, 10, 3);
         drawSoftKeys(getString(12), getString(25));
         if(isKeyHeld(18)) {
            startLevel(true);
         } else if(isKeyPressed(19)) {
            unloadLevel();
            setScreen(1);
         }
         break;
      case 13: {
         resetClip(0, 0, 128, 160);
         if(redraw) {
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawGradient(0, -4, 128, 136);
         }

         textFont.setCharSpacing(6);
         String story = getString(169 + textIndex);
         short[] lines = textFont.wrapText(story, 118);
         // Centres the text block vertically using its wrapped line count, then lifts it 8 pixels.
         int top = (160 - lines[0] * (textFont.getLineHeight() + textFont.getLineSpacing()) >> 1) - 8;
         // On a redraw, such as after resume, the lines already revealed are repainted in one go.
         if(redraw) {
            String shown = story.substring(0, lineOffset);
            short[] shownLines = textFont.wrapText(shown, 118);
            textFont.drawWrappedText(graphics, shown, shownLines, 5, top, 0, shownLines[0], 20);
            redraw = false;
            lines = textFont.wrapText(story, 118);
         }

         if(lineIndex > lines[0]) {
            graphics.setColor(0);
            fillRect(0, 136, 128, 24);
            if(frameCount % 8 > 4) {
               textFont.drawString(graphics, getString(178), 64, 138, 17);
            }

            if(isKeyPressed(5)) {
               ++textIndex;
               charAdvance = 0;
               lineIndex = 1;
               lineOffset = 0;
               redraw = true;
            }
         } else {
            // Reveals the current line a few characters per frame.
            if(charAdvance + lineOffset > lines[(lineIndex << 1) - 1]) {
               charAdvance = lines[(lineIndex << 1) - 1] - lineOffset;
            }

            String part = story.substring(lineOffset, charAdvance + lineOffset);
            textFont.drawString(graphics, part, 5, top + (lineIndex - 1) * 14, 20);
            if(charAdvance + lineOffset == lines[(lineIndex << 1) - 1]) {
               lineOffset += charAdvance;
               charAdvance = 0;
               ++lineIndex;
            }

            charAdvance += 4;
         }

         drawSoftKeys(getString(5), "");
         textFont.resetCharSpacing();
         // Back skips the story. After two texts it also moves on to the level intro.
         if(isKeyPressed(19) || textIndex >= 2) {
            charAdvance = 0;
            lineIndex = 1;
            lineOffset = 0;
            unloadLevel();
            setScreen(9);
         }
         break;
      }
      case 14:
         if(redraw && !dialogOpen) {
            redraw = false;
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawGradient(0, -4, 128, 136);
            textFont.setPalette(0);
            drawMenu(1, 64, 55);
         }

         if(dialogOpen) {
            updateDialog();
         }

         handleMenuInput(1);
         if(!dialogOpen) {
            moveCursor(currentMenu.length);
         }
         break;
      case 15:
         updateResults();
         break;
      case 16:
         updateLevelSelect();
         break;
      case 18:
         // Any mapped key leaves the title for the main menu.
         resetClip(0, 0, 128, 160);
         graphics.setColor(0);
         fillRect(0, 0, 128, 160);
         drawGradient(0, 40, 128, 160);
         menuFrame.drawFrame(graphics, 0, 64, 80, 0);
         textFont.setPalette(0);
         if(frameCount % 10 > 5) {
            textFont.drawString(graphics, getString(19), 64, 105, 17);
         }

         if(getPressedKey() != -1) {
            setScreen(2);
         }
         break;
      case 23:
         if(redraw) {
            redraw = false;
            resetClip(0, 0, 128, 160);
            graphics.setColor(0);
            fillRect(0, 0, 128, 160);
            textFont.drawString(graphics, getString(3), 64, 60, 3);
            textFont.drawString(graphics, getString(4), 64, 84, 17);
            textFont.drawString(graphics, getString(5), 64, 100, 17);
            graphics.setColor(16777215);
            // Cursor 0 frames the upper answer (rectangle top at 79) and cursor 1 the lower one
            // (top at 95).
            graphics.drawRect(50, 80 + 8 * (cursor == 0?-1:1) + 7, 28, 16);
            cursorSprite.drawFrame(graphics, 0, 44, 99 + 8 * (cursor == 0?-1:1), 7);
         }

         if(isKeyPressed(2) || isKeyPressed(1)) {
            redraw = true;
            cursor = (cursor + 1) % 2;
         } else if(isKeyPressed(5)) {
            if(cursor == 0) {
               // Both sound flags follow the single answer.
               soundOn = true;
               vibrateOn = true;
            } else {
               soundOn = false;
               vibrateOn = false;
            }

            setScreen(1);
         }
         break;
      case 28: {
         // Shown after the last level. Continuing opens the about screen and reloads the menu
         // sprites that the level loader released.
         resetClip(0, 0, 128, 160);
         graphics.setColor(0);
         fillRect(0, 0, 128, 160);
         String message = getString(36);
         short[] lines = textFont.wrapText(message, 124);
         textFont.setPalette(0);
         textFont.drawWrappedText(graphics, message, lines, 64, 45, 0, lines[0], 17);
         drawSoftKeys("", getString(27));
         if(isKeyPressed(18) || isKeyPressed(5)) {
            setScreen(6);
            loadMenuSprites();
         }
         break;
      }
      case 30: {
         // Translates logical keys into Screens action codes, with unlisted keys sending 0. When
         // handleKey reports finished, the game goes back through the loading screen.
         int action = 0;
         switch(getPressedKey()) {
         case 1:
            action = 21;
            break;
         case 2:
            action = 32;
            break;
         case 3:
            action = 23;
            break;
         case 4:
            action = 24;
            break;
         case 5:
         case 11:
         case 18:
            action = 25;
            break;
         case 19:
            action = 26;
         }

         boolean finished = Screens.handleKey(action);
         Screens.paint(graphics);
         if(finished) {
            setScreen(1);
         }
         break;
      }
      case 31: {
         graphics.setColor(0);
         fillRect(0, 0, 128, 160);
         textFont.setPalette(0);
         String message = getString(37);
         String wrapped = textFont.wrapString(message, 108);
         textFont.drawMultiline(graphics, wrapped, 64, 80, 3);
         drawSoftKeys("", getString(0));
         if(isKeyPressed(18) || isKeyPressed(5)) {
            Screens.open(getString(18), 0);
            setScreen(30);
         }
         break;
      }
      }

   }

   /**
    * In god mode all six levels are listed, labelled from 0. Otherwise levels up to
    * maxLevelReached are listed, labelled from 1. Three rows are visible, starting at scrollTop.
    */
   private static void updateLevelSelect() {
      graphics.setColor(0);
      fillRect(0, 0, 128, 160);
      drawGradient(0, 40, 128, 160);
      menuFrame.drawFrame(graphics, 1, 64, 80, 0);
      int levelCount;
      if(godMode) {
         levelCount = 6;
      } else {
         levelCount = maxLevelReached + 1;
      }

      for(int row = 0; row < 3 && row + scrollTop < levelCount; ++row) {
         String label;
         if(godMode) {
            label = new StringBuffer().append(getString(190)).append(row + scrollTop).toString();
         } else {
            label = new StringBuffer().append(getString(190)).append(" ").append(row + scrollTop + 1).toString();
         }

         textFont.setPalette(0);
         textFont.drawString(graphics, label, 64, row * 16 + 80, 3);
         if(cursor == row + scrollTop) {
            graphics.setColor(16775589);
            // Sizes the highlight from the width recorded by the drawString just above, so it must
            // follow that call.
            int left = 64 - Sprite.lastTextWidth / 2 - 2;
            int width = Sprite.lastTextWidth + 4;
            graphics.drawRect(left, 80 + row * 16 - 8, width, 16);
         }
      }

      if(levelCount > 3) {
         cursorSprite.drawFrame(graphics, 0, 62, 70, 2);
         cursorSprite.drawFrame(graphics, 0, 62, 123, 0);
      }

      drawSoftKeys(getString(1), getString(0));
      if(isKeyPressed(19)) {
         setScreen(previousScreen);
         cursor = 0;
      } else if(!isKeyPressed(18) && !isKeyPressed(5)) {
         moveCursor(levelCount);
         // Keeps the cursor inside the three-row window. With cursor 4 and scrollTop 0, scrollTop
         // becomes 2 and rows 2 to 4 show.
         if(scrollTop > cursor) {
            scrollTop = cursor;
         }

         if(scrollTop <= cursor - 3) {
            scrollTop = cursor - 3 + 1;
         }
      } else {
         // Confirming unloads any level still loaded and goes through the intro screen, which
         // loads the chosen level.
         levelIndex = cursor;
         menuWindowStart = 0;
         unloadLevel();
         setScreen(9);
      }
   }

   /**
    * An estimate from the duration table, not a query to the Player. After stopSound zeroes the
    * start time, the elapsed time is the whole clock, which exceeds every listed duration.
    */
   private static boolean isMusicPlaying() {
      return musicTrack != -1 && System.currentTimeMillis() - musicStartTime < musicDurations[musicTrack];
   }

   /**
    * With onlyIfIdle set, nothing happens while a track is playing. A track that is already
    * playing is not restarted. Tracks 0 to 3 need soundOn and tracks 4 to 7 need vibrateOn.
    * musicTrack is set before the thread starts.
    */
   public static void playSound(int track, boolean onlyIfIdle) {
      if(!isMusicPlaying() || !onlyIfIdle) {
         if(isMusicPlaying() && track == musicTrack) {
            return;
         }

         if(!soundOn && (track == 0 || track == 1 || track == 2 || track == 3)) {
            return;
         }

         if(!vibrateOn && (track == 4 || track == 5 || track == 6 || track == 7)) {
            return;
         }

         musicTrack = track;
         (new MusicThread()).start();
      }

   }

   /**
    * Each release step has its own guard so a failing stop still lets deallocate and close run.
    * musicTrack is left unchanged.
    */
   public static void stopSound() {
      if(musicPlayer != null) {
         musicStartTime = 0L;

         try {
            musicPlayer.stop();
         } catch (Exception e) {
            ;
         }

         try {
            musicPlayer.deallocate();
         } catch (Exception e) {
            ;
         }

         try {
            musicPlayer.close();
         } catch (Exception e) {
            ;
         }

         musicPlayer = null;
      }

   }

   /**
    * Draws up to 11 strings of the current page, 12 pixels apart. On page 0, string 57 lands at y
    * 4 and string 67 at y 124.
    */
   private static void updateAbout() {
      if(redraw) {
         redraw = false;
         resetClip(0, 0, 128, 160);
         fillRect(0, 0, 128, 160);

         for(int line = listTop; line < 160 && line < listTop + 11; ++line) {
            int y = (line - 57 - 11 * pageIndex) * 12 + 4;
            String text;
            // Lines marked %B lose their first two characters and use palette 0. String 60 keeps
            // its text up to %V and appends the MIDlet-Version property, or 0.0.0 when that is
            // absent.
            if((text = getString(line)).indexOf("%B") != -1) {
               textFont.setPalette(0);
               text = text.substring(2);
            } else if(line == 60) {
               textFont.setPalette(0);
               String version;
               if((version = GloftNATM.midlet.getAppProperty("MIDlet-Version")) == null) {
                  version = "0.0.0";
               }

               text = new StringBuffer().append(text.substring(0, text.indexOf("%V"))).append(version).toString();
            } else {
               textFont.setPalette(1);
            }

            textFont.drawString(graphics, text, 64, y, 17);
         }

         graphics.setColor(0);
         fillRect(0, 146, 128, 14);
         drawSoftKeys(getString(1), "");
         textFont.drawString(graphics, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(10).append(" >").toString(), 64, 151, 33);
         cursorSprite.drawFrame(graphics, 0, 126, 70, 7);
         cursorSprite.drawFrame(graphics, 0, 2, 64, 4);
         graphics.setColor(16775589);
         drawLine(0, 140, 128, 140);
      }

      if(isKeyPressed(19)) {
         // When reached from the end screen (28), back goes on to the Screens message if that
         // module is available.
         if(previousScreen == 28) {
            if(Screens.isAvailable()) {
               setScreen(31);
            } else {
               setScreen(2);
            }
         } else {
            setScreen(2);
         }

         cursor = 0;
         pageIndex = 0;
      } else if(isKeyPressed(3)) {
         redraw = true;
         // (pageIndex + 9) % 10 steps back one page with wrap-around, so page 0 goes to page 9.
         pageIndex = (pageIndex += 9) % 10;
         listTop = 11 * pageIndex + 57;
      } else if(isKeyPressed(4)) {
         redraw = true;
         pageIndex = ++pageIndex % 10;
         listTop = 11 * pageIndex + 57;
      }

   }

   /**
    * With a dialog open, only fire acts. The lower answer closes it and re-enters the same screen
    * through setScreen, which resets frames and keys. The upper answer runs the command selected
    * behind the dialog.
    */
   private static void handleMenuInput(int mode) {
      if(dialogOpen) {
         if(isKeyPressed(5)) {
            if(choiceIndex == 1) {
               redraw = true;
               showDialog(false, 1);
               cursor = 0;
               menuWindowStart = 0;
               frameCount = 0;
               titleTextId = 0;
               clearKeys();
               setScreen(screenState);
            } else if(choiceIndex == 0) {
               showDialog(false, 1);
               clearKeys();
               if(currentMenu[cursor] == 33) {
                  writeSave();
                  // A state of -1 ends the run loop, which then calls notifyDestroyed, so quitting
                  // saves the header first.
                  screenState = -1;
               } else if(currentMenu[cursor] == 25) {
                  startLevel(false);
               } else if(currentMenu[cursor] == 34) {
                  unloadLevel();
                  setScreen(1);
               } else if(currentMenu[cursor] == 24) {
                  levelIndex = 0;
                  maxLevelReached = 0;
                  resetSave();
                  setScreen(13);
               }
            }
         }
      } else if(isKeyPressed(19)) {
         // Back resumes play from the pause menu and does nothing from the main menu.
         if(mode == 1) {
            returnRequested = true;
            setScreen(8);
         }

         clearKeys();
      } else if(isKeyPressed(18) || isKeyPressed(5)) {
         menuWindowStart = 0;
         // Commands are keyed on the string id of the selected entry.
         switch(currentMenu[cursor]) {
         case 24:
            // A new game asks for confirmation only when progress exists. In god mode levelIndex
            // is kept, so the game starts at the level chosen earlier.
            if(maxLevelReached > 0) {
               showDialog(true, 1);
               titleTextId = 162;
            } else {
               if(!godMode) {
                  levelIndex = 0;
               }

               setScreen(13);
            }
            break;
         case 25:
            autoPlay = false;
            titleTextId = 179;
            showDialog(true, 1);
            break;
         case 26:
            returnRequested = true;
            setScreen(8);
            break;
         case 27:
            menuMode = 3;
            setScreen(16);
            break;
         case 28:
         case 29:
         case 30:
            Screens.open(getString(18), 0);
            setScreen(30);
            stopSound();
            break;
         case 31:
            cursor = 0;
            setScreen(3);
            break;
         case 32:
            setScreen(6);
            break;
         case 33:
            titleTextId = 22;
            showDialog(true, 1);
            break;
         case 34:
            titleTextId = 180;
            showDialog(true, 1);
            break;
         case 35:
            cursor = 0;
            setScreen(5);
         }

         clearKeys();
         redraw = true;
      }

   }

   /**
    * Frees level data and keeps the shared assets. resetLevelState(true) also zeroes the upper
    * scroll limits.
    */
   private static void unloadLevel() {
      levelScript = null;
      resetLevelState(true);
      clearActors();
      auxSprites[1] = null;
      auxSprites[0] = null;
      ActorState.allocateLayer(0, true);
      ActorState.allocateLayer(1, true);
      // OR followed by XOR with the same mask clears exactly the mask's bits whatever they held.
      // That leaves only level-specific sprites flagged, and their slots are emptied.
      levelSpriteBits |= 17927L;
      levelSpriteBits ^= 17927L;

      for(int i = 0; i < 16; ++i) {
         if((levelSpriteBits & 1L << i) != 0L) {
            sprites[i] = null;
         }
      }

      MapActor.collectedItems = 0;
      scrollOffset = 0;
   }

   private static void clearActors() {
      // Releases the filled slots. The array itself is replaced by the next loadActors.
      for(int i = 0; i < actorCount; ++i) {
         if(actorList[i] != null) {
            actorList[i].release();
            actorList[i] = null;
         }
      }

      actorCount = 0;
      player = null;
   }

   /**
    * Up and down move with wrap-around and keep a three-entry window. With count 5 and cursor 0,
    * up gives (0 + 4) % 5 = 4 and shows entries 2 to 4. Moving down from 2 to 3 shifts the window
    * by one.
    */
   private static void moveCursor(int count) {
      if(count > 0) {
         if(isKeyPressed(1)) {
            redraw = true;
            cursor = (cursor += count - 1) % count;
            if(cursor == count - 1 && count > 3) {
               menuWindowStart = count - 3;
            } else if(menuWindowStart != 0 && cursor >= 0 && cursor < currentMenu.length - 3) {
               --menuWindowStart;
            }

            if(menuMode == 3) {
               cursor %= count;
            }
         } else if(isKeyPressed(2)) {
            redraw = true;
            cursor = ++cursor % count;
            if(cursor == 0) {
               menuWindowStart = 0;
            }

            if(cursor < count && cursor > 2 && menuWindowStart != currentMenu.length - 3) {
               ++menuWindowStart;
            }

            if(menuMode == 3) {
               cursor %= count;
            }
         }
      }

   }

   /**
    * Every dialog opens with the lower answer selected, so a stray fire declines.
    */
   private static void showDialog(boolean open, int unused) {
      choiceIndex = 1;
      dialogOpen = open;
   }

   /**
    * The highlight width comes from the last drawn string: string 3's width for the upper answer,
    * replaced by string 4's width when the lower answer is selected.
    */
   private static void updateDialog() {
      if(redraw) {
         redraw = false;
         graphics.setColor(0);
         resetClip(0, 0, 128, 160);
         fillRect(0, 0, 128, 160);
         drawGradient(0, -3, 128, 160);
         textFont.setPalette(0);
         String message = getString(titleTextId);
         short[] lines = textFont.wrapText(message, 122);
         textFont.drawWrappedText(graphics, message, lines, 64, 40 + textFont.getLineHeight(), 0, lines[0], 3);
         textFont.drawString(graphics, getString(3), 64, 84, 17);
         int width = Sprite.lastTextWidth;
         textFont.drawString(graphics, getString(4), 64, 100, 17);
         if(choiceIndex != 0) {
            width = Sprite.lastTextWidth;
         }

         cursorSprite.drawFrame(graphics, 0, 44, 80 + 8 * (choiceIndex == 0?-1:1) + 18, 7);
         graphics.setColor(16775589);
         graphics.drawRect(64 - width / 2 - 2, 80 + 8 * (choiceIndex == 0?-1:1) + 7, width + 4, 16);
      }

      if(isKeyPressed(1) || isKeyPressed(2)) {
         choiceIndex = (choiceIndex + 1) % 2;
         menuWindowStart = 0;
         redraw = true;
      }

   }

   /**
    * Fills height / 2 bands, each 2 pixels tall, with colour channels that rise in proportion to
    * the band index. On screens 18, 2 and 16 the bands start at row 0, whatever y is. On other
    * screens they are stacked upward from y + height.
    */
   private static void drawGradient(int x, int y, int width, int height) {
      int steps = height >> 1;
      if(screenState != 18 && screenState != 2 && screenState != 16) {
         for(int i = 0; i < steps; ++i) {
            int color;
            if(screenState != 13 && screenState != 9) {
               color = 0 / steps << 16 | i * 55 / steps << 8 | i * 6 / steps;
               graphics.setColor(color);
            } else {
               color = i * 104 / steps << 16 | i * 60 / steps << 8 | (i << 1) / steps;
               graphics.setColor(color);
            }

            fillRect(x, y + height - (i - 1 << 1), width, 2);
         }
      } else {
         for(int i = 0; i < steps; ++i) {
            int color = i * 41 / steps << 16 | i * 86 / steps << 8 | i * 148 / steps;
            graphics.setColor(color);
            fillRect(x, i << 1, width, 2);
         }
      }

   }

   /**
    * Draws up to three entries from menuWindowStart, 19 pixels apart, and highlights the one at
    * cursor. Entries 28 to 30 also get a marker image, placed above right when the label is wider
    * than 68 pixels and just past its end otherwise.
    */
   private static void drawMenu(int mode, int centerX, int top) {
      int item = 0;

      for(int row = 0; item < currentMenu.length && row != 3; ++row) {
         String label = getString(currentMenu[item + menuWindowStart]);
         if((mode == 0 || mode == 2) && (currentMenu[item + menuWindowStart] == 28 || currentMenu[item + menuWindowStart] == 29 || currentMenu[item + menuWindowStart] == 30)) {
            textFont.setPalette(1);
         } else if((mode == 0 || mode == 2) && (currentMenu[item] == 28 || currentMenu[item] == 29 || currentMenu[item] == 30)) {
            textFont.setPalette(0);
         } else {
            textFont.setPalette(0);
         }

         textFont.drawString(graphics, label, 64, row * 19 + top, 3);
         if(currentMenu[menuWindowStart + item] == 28 || currentMenu[menuWindowStart + item] == 29 || currentMenu[menuWindowStart + item] == 30) {
            if(Sprite.getLastLineWidth() > 68) {
               Screens.drawImage(graphics, topImage, 111, item * 19 + top - 14, 24);
            } else {
               Screens.drawImage(graphics, rightImage, (128 + Sprite.getLastLineWidth()) / 2 + 4, item * 19 + top - 3, 20);
            }
         }

         if(cursor - menuWindowStart == item) {
            graphics.setColor(16775589);
            int left = 64 - Sprite.lastTextWidth / 2 - 2;
            int width = Sprite.lastTextWidth + 3;
            graphics.drawRect(left, top + row * 19 - 8, width, 16);
         }

         ++item;
      }

      cursorSprite.drawFrame(graphics, 0, 62, top - 9, 2);
      cursorSprite.drawFrame(graphics, 0, 62, top + 57 - 9, 0);
      drawSoftKeys(mode == 1?getString(1):"", getString(0));
   }

   /**
    * Runs setup for the target screen, then the common switch: frameCount restarts, the old state
    * becomes previousScreen, redraw is set and keys are cleared, so the key that caused the change
    * cannot act again on the new screen.
    */
   public static void setScreen(int screen) {
      switch(screen) {
      case 2:
         cursor = 0;
         textIndex = 0;
         menuWindowStart = 0;
         // A zero in save byte 3 without god mode gives the short menu, which has no level select.
         if(saveData[3] == 0 && !godMode) {
            menuMode = 0;
         } else {
            menuMode = 2;
            cursor = 1;
         }

         buildMenu(menuMode);
         // Coming back from results restarts track 0 only if nothing is playing. Coming from the
         // title marks the title as done.
         switch(screenState) {
         case 15:
            playSound(0, true);
            break;
         case 18:
            resumeRequested = true;
         }
         break;
      case 3:
         menuMode = -1;
         break;
      case 5:
      case 13:
         textIndex = 0;
         break;
      case 6:
         listTop = 57;
         break;
      case 8:
         mapDirty = true;
         autoPlay = false;
         stopSound();
         if(returnRequested) {
            playSound(1, false);
            returnRequested = false;
         }
         break;
      case 9:
         stopSound();
         break;
      case 12:
         stopSound();
         playSound(3, false);
         break;
      case 14:
         menuMode = 1;
         buildMenu(1);
         stopSound();
         break;
      case 15:
         // Entering results advances the level, capped at 6. storeProgress with a non-negative
         // mode also fills the checkpoint area, and writeSave persists the header.
         if(++levelIndex > 6) {
            levelIndex = 6;
         }

         storeProgress(levelIndex);
         writeSave();
         stopSound();
         playSound(2, false);
         break;
      case 16:
         // Level select opens on the highest unlocked level, with the window scrolled to show it.
         // With cursor 4, scrollTop becomes 2.
         cursor = maxLevelReached;
         scrollTop = 0;
         if(0 > cursor) {
            scrollTop = cursor;
         }

         if(scrollTop <= cursor - 3) {
            scrollTop = cursor - 3 + 1;
         }
      }

      frameCount = 0;
      previousScreen = screenState;
      screenState = screen;
      redraw = true;
      clearKeys();
   }

   /**
    * For the main menu it drops entry 1 when there is no progress, and keeps at most one of
    * entries 2 to 4 depending on the Screens mode. With Screens available, mode 1 and no progress,
    * the result is 24, 29, 31, 35, 32, 33, which is 9 − 1 − 2 = 6 entries.
    */
   private static void buildMenu(int mode) {
      int extraMode = Screens.getMode();
      int length;
      if(mode != 1) {
         length = menuTable[0].length;
      } else {
         length = menuTable[1].length;
      }

      int count = 0;
      int size = length;
      currentMenu = null;
      if(mode != 1) {
         if(maxLevelReached == 0 && !godMode) {
            --size;
         }

         if(Screens.isAvailable() && extraMode != -1) {
            size -= 2;
         } else {
            size -= 3;
         }

         currentMenu = new byte[size];

         for(int i = 0; i < length; ++i) {
            if(i == 1 && mode == 0) {
               ++i;
            }

            if(i == 2) {
               if(Screens.isAvailable()) {
                  switch(extraMode) {
                  case -1:
                     i += 3;
                     break;
                  case 1:
                     ++i;
                     break;
                  case 2:
                     i += 2;
                  }
               } else {
                  i += 3;
               }
            }

            currentMenu[count++] = menuTable[0][i];
            // After one of entries 2 to 4 is copied, i jumps to 4, so the loop continues at entry
            // 5 and its siblings are skipped.
            if(i >= 2 && i <= 4) {
               i = 4;
            }
         }
      } else {
         // For the pause menu the skip conditions cannot hold, so row 1 is copied as it stands.
         currentMenu = new byte[size];

         for(int i = 0; i < length; ++i) {
            if(i == 1 && mode == 0) {
               ++i;
            }

            if(i == 2 && mode != 1) {
               i += 2;
            }

            currentMenu[count++] = menuTable[1][i];
         }
      }

   }

   /**
    * A full update in fixed order: decide, move, resolve collisions, then advance the animation.
    */
   private static void updateActor(MapActor actor) {
      actor.think();
      actor.move();
      actor.collide();
      actor.animate();
   }

   private static void updateGame() {
      if(effectType != 0) {
         // During an effect, normal play stops. Effect cases may set this to let actors with bit
         // 0x10000 keep stepping.
         int stepActors = 0;
         switch(effectType) {
         // The bars open by 6 pixels a frame. On levels 0 and 2 the player is held facing heading
         // 90 in animation 1 while they open. Once they are open with three items collected,
         // messages 211 to 214 play through effect 6.
         case 4:
            stepActors = 1;
            if((effectCounter -= 6) <= 0) {
               setEffect((byte)0, 0);
               effectActive = false;
            }

            if(levelIndex == 0 || levelIndex == 2) {
               player.heading = 90;
               player.setAnimation(1, 0);
               player.flags &= ~1;
            }

            if(MapActor.collectedItems == 3 && effectCounter <= 0) {
               MapActor.collectedItems = 0;
               actionId = 211;
               textFont.wrapText(getString(actionId), 105);
               setEffect((byte)6, 214);
            }
            break;
         case 5:
            // The bars close by 6 pixels a frame. Past 106 the player moves to the warp point, the
            // camera snaps, and opening starts from 106. setEffect sets the counter to 0, so 106
            // is written after it.
            stepActors = 1;
            if((effectCounter += 6) > 106) {
               setEffect((byte)4, 24);
               effectCounter = 106;
               player.posX = MapActor.warpX;
               player.posY = MapActor.warpY;
               player.screenX = player.projectX(6 << 8);
               player.screenY = player.projectY(6 << 8);
               snapCamera = true;
               updateCamera();
            }
            break;
         case 6:
            // The message waits until the camera stops moving, which also happens when clamping
            // keeps it from reaching the target. Then the bars grow 10 pixels a frame to 40.
            boolean settled = true;
            if(viewY != targetY || viewX != targetX) {
               int oldViewX = viewX;
               int oldViewY = viewY;
               updateCamera();
               if(oldViewX != viewX || oldViewY != viewY) {
                  settled = false;
               }
            }

            if(settled) {
               if(actionId != 182) {
                  stepActors = 1;
               }

               if((scrollOffset += 10) > 40) {
                  scrollOffset = 40;
               }

               if(scrollOffset == 40) {
                  if(isKeyPressed(5)) {
                     if(messageLine + 3 >= Sprite.lastWrap[0]) {
                        messageLine = 0;
                        if(++actionId > effectDuration) {
                           // Finishing certain sequences on levels 3 and 4 ends the level through
                           // results. Finishing on level 5 turns on autoPlay.
                           if(levelIndex == 3 && actionId == 215 || levelIndex == 4 && actionId == 208) {
                              setScreen(15);
                           }

                           if(levelIndex == 5 && actionId == 203) {
                              autoPlay = true;
                           }

                           actionId = -1;
                           setEffect((byte)0, 0);
                        } else {
                           textFont.wrapText(getString(actionId), 105);
                        }
                     } else {
                        messageLine += 3;
                     }
                  }

                  // Key 6 skips the whole sequence. Inside the listed id ranges, skipping gives
                  // the same ending as reading to the end.
                  if(isKeyPressed(6)) {
                     if(levelIndex == 3 && actionId >= 211 && actionId <= 214 || levelIndex == 4 && actionId >= 201 && actionId <= 206 || levelIndex == 5 && actionId >= 200 && actionId <= 202) {
                        if(levelIndex == 5) {
                           autoPlay = true;
                        } else {
                           setScreen(15);
                        }
                     }

                     actionId = -1;
                     messageLine = 0;
                     setEffect((byte)0, 0);
                  }
               }
            }
            break;
         // Fire dismisses the popup. With three items, the warp point is set to map pixel (700,
         // 177) in 8.8 form, the player respawns facing 180, and the bars start closing. The
         // return skips actor stepping.
         case 13:
            if(isKeyPressed(5)) {
               actionId = -1;
               if(MapActor.collectedItems == 3) {
                  MapActor.warpX = 700 << 8;
                  MapActor.warpY = 177 << 8;
                  player.heading = 180;
                  player.respawn(0);
                  cameraMode = 2;
                  setEffect((byte)5, 0);
                  if(focusActor != null) {
                     focusActor.deactivate(false);
                     return;
                  }
               } else {
                  setEffect((byte)0, 0);
               }
            }
            return;
         // The counter moves 6 pixels a frame toward 62 when effectDuration is 0, or toward 0 when
         // it is 1, and then the effect ends.
         case 24:
            if(effectDuration == 0 && effectCounter < 62) {
               effectCounter += 6;
               stepActors = 1;
            } else if(effectDuration == 1 && effectCounter > 0) {
               effectCounter -= 6;
               stepActors = 1;
            } else {
               setEffect((byte)0, 0);
            }
         }

         if(stepActors != 0) {
            for(int i = 0; i < actorCount; ++i) {
               MapActor actor;
               if(((actor = actorList[i]).flags & 0x10000) != 0) {
                  actor.step();
               }
            }
         }

      } else {
         for(int i = 0; i < actorCount; ++i) {
            MapActor actor = actorList[i];
            // An actor is activated and updated when it is type 19 or 4, type 9 with config[10]
            // equal to 6, or near the view with none of bits 0x8030080 set. Otherwise, if bit
            // 0x10000 is set and it is out of range (and it is not type 12 with a nonzero
            // config[10]), it is deactivated.
            if(actor.type != 19 && actor.type != 4 && (actor.type != 9 || actor.config[10] != 6) && ((actor.flags & 0x8030080) != 0 || !isNearView(actor.posX, actor.posY))) {
               if((actor.flags & 0x10000) != 0 && !isNearView(actor.posX, actor.posY) && (actor.type != 12 || actor.config[10] == 0)) {
                  actor.deactivate(false);
               }
            } else {
               actor.activate();
               actor.update();
            }
         }

         for(int i = 0; i < actors.size(); ++i) {
            MapActor actor;
            // Keeps an entry only while, among bits 0x8030000, exactly 0x10000 is set. Removed
            // entries also leave projectiles, and i-- revisits the slot that shifted down.
            if(((actor = (MapActor)actors.elementAt(i)).flags & 0x8030000) != 65536) {
               projectiles.removeElement(actor);
               actors.removeElementAt(i--);
            }
         }

         Player2 hero;
         // The companion updates before the player, and both update before the other live actors.
         if((hero = player) != null && (hero.flags & 0x10000) != 0) {
            if(hero.companion != null) {
               updateActor(hero.companion);
            }

            updateActor(hero);
            if(!hero.busy && !hero.locked) {
               hero.idleCounter = 0;
            }
         }

         // The updated flag lets an actor that already had its full update this frame skip a
         // second one. It is cleared for the next frame.
         for(int i = 0; i < actors.size(); ++i) {
            MapActor actor;
            if(((actor = (MapActor)actors.elementAt(i)).flags & 0x10000) != 0) {
               actor.step();
               if(!actor.updated) {
                  updateActor(actor);
               }

               actor.updated = false;
            }
         }

         for(int i = 0; i < actors.size(); ++i) {
            ((MapActor)actors.elementAt(i)).refresh();
         }

         // The camera moves last so it follows the final positions of this frame.
         updateCamera();
      }

   }

   /**
    * Follows the target with an accelerating velocity. The speed limit is 11 pixels a frame, which
    * shrinks to half the remaining distance once within twice that limit. Mode 1 keeps the view
    * still, but every mode clamps to the scroll limits.
    */
   private static void updateCamera() {
      switch(cameraMode) {
      case 1:
         break;
      default:
         maxStepX = 11;
         maxStepY = 11;
         if(focusActor != null && focusActor.state != 0) {
            focusActor.stepMove();
         } else {
            updateCameraTarget();
         }

         if(snapCamera) {
            viewX = targetX;
            viewY = targetY;
            snapCamera = false;
            velocityX = 0;
            velocityY = 0;
            break;
         }

         if(player == player && cameraMode == 2 && viewX == targetX && viewY == targetY) {
            cameraMode = 0;
         }

         int dx = targetX - viewX;
         int dy = targetY - viewY;
         // Examples: a distance of 10 lowers the limit to 5. A distance of 1 gives a limit of 1,
         // so the view lands exactly. A distance of 0 gives a limit of 0, which forces the
         // velocity to 0.
         if(Math.abs(dx) <= maxStepX << 1) {
            if(Math.abs(dx) > 1) {
               maxStepX = Math.abs(dx) / 2;
            } else {
               maxStepX = Math.abs(dx);
            }
         }

         // Velocity changes by 3 each frame, so turning around takes several frames before the
         // clamp.
         if(dx > 0) {
            velocityX += 3;
         } else {
            velocityX += -3;
         }

         velocityX = clamp(velocityX, -maxStepX, maxStepX);
         if(Math.abs(dy) <= maxStepY << 1) {
            if(Math.abs(dy) > 1) {
               maxStepY = Math.abs(dy) / 2;
            } else {
               maxStepY = Math.abs(dy);
            }
         }

         if(dy > 0) {
            velocityY += 3;
         } else {
            velocityY += -3;
         }

         velocityY = clamp(velocityY, -maxStepY, maxStepY);
         viewX += velocityX;
         viewY += velocityY;
      }

      viewX = clamp(viewX, scrollMinX, scrollMaxX);
      viewY = clamp(viewY, scrollMinY, scrollMaxY);
      // The visible rectangle is 128 × 132 pixels, stored in 8.8 for comparison with actor
      // positions.
      viewBounds[0] = viewX << 8;
      viewBounds[1] = viewY << 8;
      viewBounds[2] = viewX + 127 << 8;
      viewBounds[3] = viewY + 131 << 8;
      ActorState.setLayerOrigin(1, viewX, viewY);
      ActorState.setLayerOrigin(0, viewX, viewY);
   }

   static void updateCameraTarget() {
      if(player != null) {
         targetX = intFromFixed(player.posX);
         // Height, trackPos, is subtracted so a jumping actor is framed where it is drawn. The extra
         // 10 lowers the framing.
         targetY = intFromFixed(player.posY - player.trackPos) + 10;
      }

      // Subtracting half the screen's width and height turns the point to centre into the view's
      // top-left corner.
      targetX -= 64;
      targetY -= 80;
   }

   /**
    * typeInfo holds two shorts per actor type, and column 0 is a sprite index.
    */
   public static int getTypeInfo(int type, int column) {
      return typeInfo[(type << 1) + column];
   }

   /**
    * Positions are in pixels and tiles are 10 pixels square. Outside the map it returns 24, and
    * inside it returns the low five bits of layer 0's tile code.
    */
   public static byte getTileType(int x, int y) {
      return (byte)(x >= 0 && x < ActorState.layerState[0][2] * 10 && y >= 0 && y < ActorState.layerState[0][3] * 10?ActorState.getTileCode(0, x / 10, y / 10) & 31:24 & 31);
   }

   private static void computeScreenPosition(MapActor actor) {
      int screenX = intFromFixed(actor.posX) - viewX;
      // The 28 added pixels place actors below the HUD strip. intFromFixed rounds to the nearest
      // pixel.
      int screenY = intFromFixed(actor.posY - actor.trackPos) - viewY + 28;
      actor.screenX = screenX;
      actor.screenY = screenY;
   }

   public static int clamp(int value, int min, int max) {
      return Math.min(Math.max(value, min), max);
   }

   /**
    * Effects 4 and 5 restart the bar counter and switch the bars on. Effect 0 removes the message
    * bars and asks for a HUD repaint. effectActive is switched off by the effect-4 case itself.
    */
   public static void setEffect(byte type, int duration) {
      effectType = type;
      effectDuration = duration;
      if(type == 5 || type == 4) {
         effectCounter = 0;
         effectActive = true;
      }

      if(type == 0) {
         scrollOffset = 0;
         mapDirty = true;
      }

   }

   /**
    * Three passes set the layering: actors not marked inFront, then type 1, then inFront actors.
    * Actors with bit 0x8000008 set are hidden, and others are drawn when bit 0x10000 is set or
    * they are near the view. Drawing is clipped below the HUD.
    */
   private static void drawActors() {
      graphics.setClip(0, 30, 128, 130);

      MapActor actor;
      for(int i = 0; i < actorCount; ++i) {
         if(!actorList[i].inFront && actorList[i].type != 1 && ((actor = actorList[i]).sprite != null || actor.type == 19) && (actor.flags & 0x8000008) == 0 && ((actor.flags & 0x10000) != 0 || isNearView(actor.posX, actor.posY))) {
            computeScreenPosition(actor);
            actor.draw();
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         if(actorList[i].type == 1 && ((actor = actorList[i]).flags & 8) == 0) {
            computeScreenPosition(actor);
            actor.draw();
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         if(actorList[i].inFront && actorList[i].type != 1 && ((actor = actorList[i]).sprite != null || actor.type == 19) && (actor.flags & 0x8000008) == 0 && ((actor.flags & 0x10000) != 0 || isNearView(actor.posX, actor.posY))) {
            computeScreenPosition(actor);
            actor.draw();
         }
      }

      graphics.setClip(0, 0, 128, 160);
   }

   private static boolean isNearView(int x, int y) {
      // 15360 is 60 × 256, so the test accepts points up to 60 pixels outside the view on each
      // side.
      return x > viewBounds[0] - 15360 && x < viewBounds[2] + 15360 && y > viewBounds[1] - 15360 && y < viewBounds[3] + 15360;
   }

   /**
    * Redrawn every frame. The bonus adds score × 10, stars × 100, a tier for the star percentage
    * and a tier for the restart count.
    */
   private static void updateResults() {
      fillRect(0, 0, 128, 160);
      drawGradient(0, -4, 128, 120);
      textFont.setPalette(1);
      textFont.drawString(graphics, getString(160), 64, 15, 3);
      graphics.setColor(16775589);
      drawLine(0, 30, 128, 30);
      textFont.setPalette(0);

      for(int i = 0; i < rankLabelIds.length; ++i) {
         textFont.drawString(graphics, getString(rankLabelIds[i]), 0, 38 + i * 13, 20);
      }

      textFont.drawString(graphics, new StringBuffer().append("").append(score).toString(), 105, 38, 20);
      int coinPercent = 0;
      if(totalCoins != 0) {
         coinPercent = score * 100 / totalCoins;
      }

      textFont.drawString(graphics, new StringBuffer().append(coinPercent).append("%").toString(), 105, 51, 20);
      textFont.drawString(graphics, new StringBuffer().append("").append(stars).toString(), 105, 64, 20);
      textFont.drawString(graphics, new StringBuffer().append(maxStars == 0 ? 0 : stars * 100 / maxStars).append("%").toString(), 105, 77, 20);
      textFont.drawString(graphics, new StringBuffer().append("").append(lives).toString(), 105, 90, 20);

      for(int part = 0; part < 4; ++part) {
         int total = bonusPoints;
         int points;
         switch(part) {
         case 0:
            points = score * 10;
            break;
         case 1:
            points = stars * 100;
            break;
         case 2:
            if(maxStars != 0) {
               // Star tiers: 100 % gives 1000, 90 to 99 % gives 600, 60 to 89 % gives 300, 30 to
               // 59 % gives 100, and below that 0.
               if((points = stars * 100 / maxStars) == 100) {
                  points = 1000;
               } else if(points >= 90 && points < 100) {
                  points = 600;
               } else if(points >= 60 && points < 90) {
                  points = 300;
               } else if(points >= 30 && points < 60) {
                  points = 100;
               } else {
                  points = 0;
               }
            } else {
               points = 0;
            }
            break;
         case 3:
            // Restart tiers: 0 gives 1000, 1 gives 800, 2 gives 500, 3 gives 100, and more gives
            // 0.
            if(lives <= 3) {
               if(lives > 2) {
                  points = 100;
               } else if(lives > 1) {
                  points = 500;
               } else if(lives > 0) {
                  points = 800;
               } else {
                  points = 1000;
               }
            } else {
               points = 0;
            }
            break;
         default:
            points = 0;
         }

         bonusPoints = total + points;
      }

      textFont.drawString(graphics, new StringBuffer().append("").append(bonusPoints).toString(), 105, 103, 20);
      Sprite rankSprite = sprites[14];
      int earned = bonusPoints;
      int maximum;
      int rank;
      // The maximum includes 2000 fixed points, so it is never zero. A perfect result is rank 0.
      // Otherwise rank = 4 − earned × 4 / maximum: earning 1250 of 2500 gives 2, and earning 0
      // gives 4.
      if((maximum = totalCoins * 10 + maxStars * 100 + 1000 + 1000) == earned) {
         rank = 0;
      } else {
         rank = 4 - earned * 4 / maximum;
      }

      rankSprite.drawAnimFrame(graphics, rank, 0, 95, 130, 0);
      // Cleared so the next frame adds up the bonus from zero again.
      bonusPoints = 0;
      if(levelIndex < 6) {
         drawSoftKeys(getString(34), getString(161));
      } else {
         drawSoftKeys("", getString(27));
      }

      // Before the last level, back returns to the loading screen and confirm goes to the next
      // level's intro. After it, confirm leads to the end screen.
      if(isKeyPressed(19) && levelIndex < 6) {
         unloadLevel();
         setScreen(1);
      } else if(isKeyPressed(18) || isKeyPressed(5)) {
         unloadLevel();
         if(levelIndex < 6) {
            setScreen(9);
         } else {
            setScreen(28);
         }
      }

   }

   // Loads one piece of the level per frame; true once everything is ready.
   private static boolean loadLevelStep(int step) {
      if(step == 2) {
         // The menu frame is released to make room for level data. loadMenuSprites reloads it
         // later.
         if(menuFrame != null) {
            menuFrame.release();
            menuFrame = null;
         }

         int levelPack = 2 + levelIndex;
         String pack = "/CZ";
         // Merges the shared text pack with the current level's text.
         clearStrings();
         openResource(pack);
         seekResource(1);
         // readStrings counts bytes separately, so its total is added here to let the next
         // seekResource skip forward from the right position.
         streamPos += readStrings(resourceStream);
         int commonCount = stringCount;
         int[] commonOffsets = stringOffsets;
         byte[] commonData = stringData;
         clearStrings();
         seekResource(levelPack);
         streamPos += readStrings(resourceStream);
         int levelCount = stringCount;
         int[] levelOffsets = stringOffsets;
         byte[] levelData = stringData;

         // Shifts each level offset by the size of the shared data, so level string k becomes
         // index commonCount + k and points past the shared bytes. With shared data ending at byte
         // 4000, a level offset of 12 becomes 4012.
         for(int i = 1; i < levelCount + 1; ++i) {
            levelOffsets[i] += commonOffsets[commonCount];
         }

         clearStrings();
         closeResource();
         stringOffsets = new int[(stringCount = commonCount + levelCount) + 1];
         System.arraycopy(commonOffsets, 0, stringOffsets, 0, commonOffsets.length);
         System.arraycopy(levelOffsets, 1, stringOffsets, commonOffsets.length, levelOffsets.length - 1);
         stringData = new byte[stringOffsets[stringCount]];
         System.arraycopy(commonData, 0, stringData, 0, commonData.length);
         System.arraycopy(levelData, 0, stringData, commonData.length, levelData.length);
         // cachedStrings was cleared just before, so getString decodes from the merged raw arrays.
         cacheStrings();
      } else if(step < 8) {
         int subStep;
         // Step 3 opens /7, step 4 loads the level's tile set and step 6 closes the pack. Steps 5
         // and 7 do nothing.
         if((subStep = step - 3) == 0) {
            openResource("/7");
            auxSprites[0] = new Sprite();
         } else if(subStep == 1 && levelTileset[levelIndex] != -1) {
            auxSprites[1] = new Sprite();
            auxSprites[1].load(readResource(levelTileset[levelIndex]), 0);
            auxSprites[1].buildCache();
         } else if(subStep == 3) {
            closeResource();
         }
      } else if(step < 9) {
         // Builds both map layers from the level pack: entries 4 to 6 with the tile set for layer
         // 1, and entries 1 to 3 with the other tile sprite for layer 0.
         openResource(levelResourcePaths[levelIndex]);
         loadMapLayer(4, 1, auxSprites[1], 1);
         loadMapLayer(1, 0, auxSprites[0], 1);
         closeResource();
         mapWidth = ActorState.layerState[0][4];
         mapHeight = ActorState.layerState[0][5];
      } else if(step == 9) {
         openResource(levelResourcePaths[levelIndex]);
         levelScript = readResource(0);
         closeResource();
      } else if(step == 10) {
         // loadActors also decides which sprite slots steps 12 to 27 will load.
         loadActors();
      } else if(step == 11) {
         openResource("/5");
      } else if(step < 32 && step > 11) {
         int spriteIndex;
         // Step 12 loads sprite 0, up to step 27 for sprite 15, and only for indices marked in
         // levelSpriteBits. Steps 28 to 33 do nothing, which spreads the loading over frames.
         if((spriteIndex = step - 12) < 16 && (levelSpriteBits & 1L << spriteIndex) != 0L) {
            loadSprite(spriteIndex);
         }
      } else if(step == 34) {
         closeResource();

         // Sprites are linked again now because, when loadActors ran, the level sprite slots could
         // still be empty. Each actor is then initialised.
         for(int i = 0; i < actorCount; ++i) {
            // A negative entry in column 0 of typeInfo means the type has no shared sprite.
            if(getTypeInfo(actorList[i].type, 0) >= 0) {
               actorList[i].sprite = sprites[getTypeInfo(actorList[i].type, 0)];
            }

            assignSprite(actorList[i].type, actorList[i]);
            if(actorList[i].config.length > 5 && actorList[i].sprite != null) {
               actorList[i].setAnimation(actorList[i].config[5], -1);
            }

            actorList[i].init();
         }

         // Tiles are 10 pixels, and the play area is 128 × 132 below the HUD. A map 50 tiles wide
         // gives scrollMaxX = 500 − 128 = 372.
         scrollMinX = 0;
         scrollMaxX = ActorState.layerState[0][2] * 10 - 128;
         scrollMinY = 0;
         scrollMaxY = ActorState.layerState[0][3] * 10 - 160 + 28;
      } else if(step == 35) {
         MapActor.collectedItems = 0;
         restorePowerUp();
         if(screenState == 9) {
            // A mode of -1 stores the header fields only, not the checkpoint area.
            storeProgress(-1);
         }

         updateCamera();
         if(godMode) {
            Player2.powerUp = 0;
         }
      } else if(step > 35) {
         return true;
      }

      return false;
   }

   /**
    * Each record is a count byte followed by that many little-endian shorts. config[0] is the
    * type, [1] the id, [2] and [3] the pixel position, [4] flags for the low 16 bits, and [5],
    * when present, the starting animation.
    */
   private static void loadActors() {
      levelSpriteBits = 17927L;
      actorList = new MapActor[150];
      actorCount = 0;
      int pos = 0;
      maxStars = 0;
      totalCoins = 0;

      while(pos < levelScript.length) {
         byte count;
         short[] config = new short[count = levelScript[pos++]];

         for(int i = 0; i < count; ++i) {
            config[i] = (short)((levelScript[pos++] & 255) + (levelScript[pos++] << 8));
         }

         short type = config[0];
         short id = config[1];
         MapActor actor;
         switch(type) {
         case 1:
            // Type 1 is the player, which starts at 100 of 100 health and snaps the camera onto
            // itself.
            actor = player = new Player2();
            player.maxHealth = 100;
            player.health = 100;
            snapCamera = true;
            break;
         case 8:
         case 9:
            ++maxStars;
            actor = new Creature();
            break;
         default:
            actor = new MapActor();
         }

         actor.type = type;
         actor.id = id;
         actor.config = config;
         actor.posX = actor.config[2] << 8;
         actor.posY = actor.config[3] << 8;
         actor.flags |= actor.config[4] & 0xffff;
         assignSprite(type, actor);
         if(actor.config.length > 5 && actor.sprite != null) {
            actor.setAnimation(actor.config[5], -1);
         }

         // The tile under the actor is skipped while the loading screen (1) is current.
         if(screenState != 1) {
            actor.tileCode = getTileType(intFromFixed(actor.posX), intFromFixed(actor.posY));
         }

         actor.inFront = false;
         if(actor.type == 14 && actor.config[5] == 0) {
            ++totalCoins;
         }

         actorList[actorCount++] = actor;
      }

      // Level 4 counts one star fewer than its creature actors.
      if(levelIndex == 4) {
         --maxStars;
      }

      // The mask bits are all set here, since levelSpriteBits started as the mask and was only
      // ORed. The XOR clears exactly them, leaving the slots needed beyond the shared ones.
      levelSpriteBits ^= 17927L;
      new StringBuffer().append("actor count:").append(actorCount);
   }

   public static MapActor findActorById(int id) {
      // Ids of zero or below mean no actor. Otherwise the first actor in list order with a
      // matching id is returned.
      if(id <= 0) {
         return null;
      } else {
         for(int i = 0; i < actorCount; ++i) {
            if(actorList[i].id == id) {
               return actorList[i];
            }
         }

         return null;
      }
   }

   /**
    * Type 1 uses slot 0. Other types use typeInfo column 0 and flag that slot for loading. The
    * slot may still be empty during loadActors, so step 34 links sprites again.
    */
   private static void assignSprite(int type, MapActor actor) {
      actor.sprite = null;
      if(1 == type) {
         actor.sprite = sprites[0];
      }

      int spriteIndex = getTypeInfo(actor.type, 0);
      if(actor.sprite == null && spriteIndex >= 0) {
         actor.sprite = sprites[spriteIndex];
         levelSpriteBits |= 1L << spriteIndex;
      }

   }

   /**
    * The slot number doubles as the entry number in whichever pack is open, which is /5 at every
    * call here.
    */
   private static void loadSprite(int index) {
      sprites[index] = new Sprite();
      sprites[index].load(readResource(index), 0);
      sprites[index].buildCache();
   }

   private static void loadMapLayer(int firstEntry, int layer, Sprite tiles, int unused) {
      // Reads firstEntry, then firstEntry + 1, then firstEntry + 2, so the seeks only move forward
      // and the stream is not reopened.
      byte[] data = readResource(firstEntry);
      ActorState.loadLayer(layer, readResource(firstEntry + 1), data, readResource(firstEntry + 2), tiles, 1, 16, 0, 0);
   }

   /**
    * In /2, entry 0 is the character map and entry 1 the glyph sheet.
    */
   private static void loadFont() {
      openResource("/2");
      (textFont = new Sprite()).load(readResource(1), 0);
      short[] charMap = (short[])readResourceObject(0);
      textFont.setCharMap(charMap);
      textFont.buildCache();
      closeResource();
   }

   /**
    * Entries 1 and 2 of /4. Only missing sprites are loaded, so repeated calls are cheap.
    */
   private static void loadMenuSprites() {
      openResource("/4");
      if(menuFrame == null) {
         (menuFrame = new Sprite()).load(readResource(1), 0);
         menuFrame.buildCache();
      }

      if(cursorSprite == null) {
         (cursorSprite = new Sprite()).load(readResource(2), 0);
         cursorSprite.buildCache();
      }

      closeResource();
   }

   /**
    * Entry 0 of /4 is the loading sprite, and entries 3 and 4 are PNG data for the logo and title
    * images.
    */
   private static void loadSplash() {
      loadingSprite = new Sprite();
      openResource("/4");
      System.out.println("init");

      for(int i = 0; i < 5; ++i) {
         System.out.println(readResource(i).length);
      }

      System.out.println("end init");
      loadingSprite.load(readResource(0), 0);
      byte[] logoData;
      logoImage = Image.createImage(logoData = readResource(3), 0, logoData.length);
      byte[] titleData;
      titleImage = Image.createImage(titleData = readResource(4), 0, titleData.length);
      loadingSprite.buildCache();
      closeResource();
   }

   private static void loadSinTable() {
      try {
         openResource("/1");
         sinTable = (int[])readResourceObject(0);
         closeResource();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The fill is value × 64 / total pixels: 8 of 16 fills 32 of 64 and prints 50%.
    */
   private static void drawProgress(int value, int total) {
      drawBar(32, 130, 64, (value << 6) / total, colorBarStart, colorBarMid);
      if(textFont != null) {
         textFont.drawString(graphics, new StringBuffer().append("").append(value * 100 / total).append("%").toString(), 64, 145, 17);
      }

   }

   /**
    * Draws a frame, the background stripes, then the filled stripes. A fill of 1 or less leaves
    * the bar empty.
    */
   private static void drawBar(int x, int y, int width, int filled, int[] backColors, int[] fillColors) {
      graphics.setColor(0);
      fillRect(x, y + 1, width + 1, 9);
      graphics.setColor(9794829);
      drawLine(x, y, x + width, y);
      drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
      drawLine(x + width + 1, y + 1, x + width + 1, y + 7 + 1);
      drawLine(x, y + 7 + 2, x + width, y + 7 + 2);
      drawBarLines(x + 1, y + 2, width - 2, backColors);
      if(filled > 1) {
         drawBarLines(x + 1, y + 2, filled - 1, fillColors);
      }

   }

   private static void drawBarLines(int x, int y, int width, int[] colors) {
      for(int i = 0; i < colors.length; ++i) {
         int color = colors[i];
         graphics.setColor(color);
         drawLine(x, y + i, x + width, y + i);
      }

   }

   /**
    * rightLabel is right-aligned at x 125 and leftLabel starts at x 3, both at y 150.
    */
   private static void drawSoftKeys(String rightLabel, String leftLabel) {
      textFont.setPalette(0);
      if(leftLabel != null && leftLabel != "") {
         textFont.drawString(graphics, leftLabel, 3, 150, 20);
      }

      if(rightLabel != null && rightLabel != "") {
         textFont.drawString(graphics, rightLabel, 125, 150, 24);
      }

   }

   // Advances through the secret key sequence; true once it completes.
   private static boolean checkCheatCode() {
      int expected = cheatKeys[cheatProgress];
      // Only releases count. The expected key advances the sequence even when other keys are
      // released in the same frame. Any other mapped key released alone restarts it, and a frame
      // whose only release is an unmapped key leaves it unchanged.
      if((keysReleased & 1 << expected) != 0) {
         ++cheatProgress;
         if(cheatProgress == cheatKeys.length) {
            cheatProgress = 0;
            return true;
         }
      } else {
         int released = -1;
         if(keysReleased != 1) {
            for(int i = 0; i < 20; ++i) {
               if((keysReleased & 1 << i) != 0) {
                  released = i;
                  break;
               }
            }
         }

         if(released != -1) {
            cheatProgress = 0;
         }
      }

      return false;
   }

   /**
    * Clears per-level play state. With clearBounds false, the upper scroll limits are recomputed
    * from the map that is still loaded.
    */
   private static void resetLevelState(boolean clearBounds) {
      if(screenState != 4 && player != null) {
         Player2.powerUp = -1;
         player.target = null;
         player.enabled = false;
      }

      player = null;
      focusActor = null;
      viewBounds = new int[4];
      viewY = 0;
      viewX = 0;
      scrollMinX = 0;
      scrollMinY = 0;
      Creature.alertPlayed = false;
      bonusPoints = 0;
      messageLine = 0;
      if(clearBounds) {
         scrollMaxX = 0;
         scrollMaxY = 0;
      } else {
         scrollMaxX = ActorState.layerState[0][2] * 10 - 128;
         scrollMaxY = ActorState.layerState[0][3] * 10 - 160 + 28;
      }

      effectCounter = 0;
      effectActive = false;
      mapDirty = true;
      score = 0;
      stars = 0;
      effectType = 0;
      effectDuration = 0;
      cursor = 0;
      scrollTop = 0;
   }

   /**
    * Rebuilds actors from the kept level script, so actor count and order match the checkpoint
    * written from the same script.
    */
   private static void startLevel(boolean fromCheckpoint) {
      resetLevelState(false);
      clearActors();
      loadActors();

      for(int i = 0; i < actorCount; ++i) {
         if(actorList[i] != null) {
            actorList[i].init();
         }
      }

      if(fromCheckpoint) {
         ++lives;
         // Restores score, stars, items, the focus actor and the scroll limits from saveData, then
         // each actor's state.
         if(getShort(saveData, 2) >= 0) {
            int offset = 13;
            short playerId = getShort(saveData, 9);
            resetLevelState(false);
            actors.removeAllElements();
            projectiles.removeAllElements();
            score = saveData[4];
            stars = saveData[5];
            MapActor.collectedItems = saveData[6];
            focusActor = null;
            MapActor focus = findActorById(getShort(saveData, 13));
            offset += 2;
            scrollMinX = getShort(saveData, 15);
            offset += 2;
            scrollMaxX = getShort(saveData, 17);
            offset += 2;
            scrollMinY = getShort(saveData, 19);
            offset += 2;
            scrollMaxY = getShort(saveData, 21);
            offset += 2;

            // Each readState must consume the same bytes that writeState produced for that actor,
            // or every later actor is misread.
            for(int i = 0; i < actorCount; ++i) {
               offset = actorList[i].readState(saveData, offset);
               actorList[i].refresh();
            }

            (player = (Player2)findActorById(playerId)).respawn(0);
            updateCamera();
            focusActor = focus;
            if(focus != null) {
               focusActor.state = 111;
            }

            snapCamera = true;
            cameraMode = 0;
            updateCamera();
         }

         restorePowerUp();
      } else {
         lives = 0;
         MapActor.collectedItems = 0;
         restorePowerUp();
      }

      // One update runs before play starts so the first frame shows settled positions.
      updateGame();
      returnRequested = true;
      setScreen(8);
   }

   public static int sinFixed(int degrees) {
      // Converts degrees to 256 steps per turn: 90 gives step 64, and 360 gives 256, which wraps
      // to 0.
      return sinLookup((degrees << 8) / 360);
   }

   public static int cosFixed(int degrees) {
      // cos(a) = sin(quarter turn − a), so 0 degrees reads step 64.
      return sinLookup(64 - (degrees << 8) / 360);
   }

   private static void resetSave() {
      // Writes a zeroed buffer with power-up byte -1, which the HUD treats as no power-up, then
      // saves the header.
      putByte(saveData = new byte[3913], 12, (byte)-1);
      writeSave();
   }

   private static void writeSave() {
      // Only the first 13 bytes are kept, as record 1. Errors are swallowed, and the store is
      // closed either way.
      byte[] header = new byte[13];
      System.arraycopy(saveData, 0, header, 0, header.length);
      String name = "/natm_level.sav";

      try {
         openRecordStore(name);
         if(recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, header, 0, header.length);
         } else {
            recordStore.addRecord(header, 0, header.length);
         }
      } catch (RecordStoreException e) {
         new StringBuffer().append("ERROR! Failed writing into RMS: ").append(e);
      }

      closeRecordStore();
   }

   public static void storeProgress(int mode) {
      // Header layout: 2 is the level, 3 the highest level, 4 the score, 5 the stars, 6 the items,
      // 7 and 8 the focus id, 9 and 10 the player id, and 12 the power-up, written last.
      // maxLevelReached only grows and is never set to 6.
      putByte(saveData, 2, (byte)levelIndex);
      if(levelIndex > maxLevelReached && levelIndex != 6) {
         maxLevelReached = levelIndex;
      }

      putByte(saveData, 3, (byte)maxLevelReached);
      putByte(saveData, 4, (byte)score);
      putByte(saveData, 5, (byte)stars);
      putByte(saveData, 6, (byte)MapActor.collectedItems);
      putShort(saveData, 7, (short)(focusActor == null?-1:focusActor.id));
      putShort(saveData, 9, (short)(player == null?-1:player.id));
      putShort(saveData, 11, (short)player.health);
      putByte(saveData, 12, (byte)Player2.powerUp);
      // A non-negative mode also writes the checkpoint from offset 13: the focus id, the four
      // scroll limits, then each actor's state in list order.
      if(mode >= 0) {
         int offset = 13;
         putShort(saveData, 13, focusActor == null?(short)0:(short)focusActor.id);
         offset += 2;
         putShort(saveData, 15, (short)scrollMinX);
         offset += 2;
         putShort(saveData, 17, (short)scrollMaxX);
         offset += 2;
         putShort(saveData, 19, (short)scrollMinY);
         offset += 2;
         putShort(saveData, 21, (short)scrollMaxY);
         offset += 2;

         for(int i = 0; i < actorCount; ++i) {
            offset = actorList[i].writeState(saveData, offset);
         }
      }

   }

   private static void restorePowerUp() {
      // Level 0 always starts without a power-up.
      Player2.powerUp = saveData[12];
      if(levelIndex == 0) {
         Player2.powerUp = -1;
      }

   }

   /**
    * Runs once: the constructor leaves the state at -1, and later calls find it at 0 or above. The
    * random generator is seeded from the clock.
    */
   protected final void start() {
      if(screenState >= 0) {
         return;
      }

      long now = System.currentTimeMillis();
      if(random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }

      screenState = 0;
      this.setFullScreenMode(true);
      (new Thread(this)).start();
   }

   protected static void pause() {
      paused = true;
      stopSound();
   }

   /**
    * After a pause, the timing is reset so the gap does not count as frame time, and keys are
    * cleared. In play without an effect it opens the pause menu, and during an effect it restarts
    * track 1.
    */
   protected final void resume() {
      this.setFullScreenMode(true);
      if(paused) {
         long now;
         pauseStart = now = System.currentTimeMillis();
         frameStartTime = now;
         this.lastFrameTime = now;
         paused = false;
         redraw = true;
         mapDirty = true;
         charAdvance = 0;
         clearKeys();
      }

      if(screenState == 8) {
         if(effectType == 0) {
            setScreen(14);
         } else {
            playSound(1, false);
         }
      } else if(screenState == 23) {
         cursor = 1;
      } else if(screenState == 14 && !dialogOpen) {
         cursor = 0;
         menuWindowStart = 0;
      } else if((screenState == 18 || screenState == 2 || screenState == 13) && soundOn) {
         playSound(0, false);
      }

      if(dialogOpen) {
         choiceIndex = 1;
      }

   }

   public final void hideNotify() {
      paused = true;
      stopSound();
   }

   public final void showNotify() {
      this.resume();
   }

   protected static void stop() {
      screenState = -1;
   }

   /**
    * Loops until screenState drops below 0. Each pass repaints synchronously, then sleeps for what
    * is left of frameDelayMs, at least 1 ms. Leaving the loop, normally or through an exception,
    * ends the MIDlet.
    */
   public final void run() {
      try {
         painting = false;

         while(screenState >= 0) {
            if(paused) {
               this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());

               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
                  ;
               }
            } else {
               this.repaint();
               this.serviceRepaints();
               long now = System.currentTimeMillis();
               this.lastFrameTime = Math.min(this.lastFrameTime, now);

               try {
                  Thread.sleep(Math.max(1L, frameDelayMs - (now - this.lastFrameTime)));
               } catch (Exception e) {
                  ;
               }

               this.lastFrameTime = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
         new StringBuffer().append("!!FATAL ERROR!! in cGame.run().").append(e);
         e.printStackTrace();
         screenState = -1;
      }

      GloftNATM.midlet.notifyDestroyed();
   }

   public final void paint(Graphics g) {
      graphics = g;
      long elapsed = System.currentTimeMillis() - lastPaintMillis;
      lastPaintMillis = System.currentTimeMillis();
      // A gap over 3 seconds between paints is treated as an interruption. Because lastPaintMillis
      // starts at 0, this also happens on the first paint and runs resume once.
      if(elapsed > 3000L && lastPaintMillis != 0L) {
         paused = true;
         stopSound();
         this.resume();
      }

      if(!paused && !painting) {
         painting = true;
         // Latches the keys gathered since the last frame, so isKeyPressed gives the same answer
         // throughout one frame.
         keysDown = keyPressMask;
         keysReleased = keyReleaseMask;
         keysHeld = keysHeldNow;
         keyPressMask = 0;
         keyReleaseMask = 0;
         if((frameDeltaMs = (int)((pauseStart = System.currentTimeMillis()) - frameStartTime)) < 0) {
            frameDeltaMs = 0;
         }

         if(frameDeltaMs > 1000) {
            frameDeltaMs = 1000;
         }

         frameStartTime = pauseStart;
         ++frameCount;

         try {
            graphics = g;
            this.updateScreen();
         } catch (Exception e) {
            new StringBuffer().append("!!FATAL ERROR!! in Game_paint().").append(e);
            e.printStackTrace();
            screenState = -1;
         }

         painting = false;
      }

   }

   protected final void keyPressed(int keyCode) {
      // Only one key is tracked as down: pressing a second key first releases the previous one.
      if(lastKeyCode != keyCode && lastKeyCode != -9999) {
         this.keyReleased(lastKeyCode);
      }

      lastKeyCode = keyCode;
      int bit = 1 << mapKey(keyCode);
      keyPressMask |= bit;
      keysHeldNow |= bit;
   }

   protected final void keyReleased(int keyCode) {
      if(keyCode == lastKeyCode) {
         lastKeyCode = -9999;
      }

      int bit = 1 << mapKey(keyCode);
      keyReleaseMask |= bit;
      keysHeldNow &= ~bit;
   }

   private static byte mapKey(int keyCode) {
      // Digits 2, 8, 4, 6 and 5 share codes 1 to 5 with the negative codes. Code 18 acts like
      // confirm and 19 like back on the screens above. Unmapped keys give 0.
      switch(keyCode) {
      case -7:
         return 19;
      case -6:
         return 18;
      case -5:
      case 53:
         return 5;
      case -4:
      case 54:
         return 4;
      case -3:
      case 52:
         return 3;
      case -2:
      case 56:
         return 2;
      case -1:
      case 50:
         return 1;
      case 35:
         return 17;
      case 42:
         return 16;
      case 48:
         return 6;
      case 49:
         return 7;
      case 51:
         return 9;
      case 55:
         return 13;
      case 57:
         return 15;
      default:
         return 0;
      }
   }

   private static void clearKeys() {
      keysDown = 0;
      keysReleased = 0;
      keysHeld = 0;
      keysHeldNow = 0;
      keyPressMask = 0;
      keyReleaseMask = 0;
   }

   public static boolean isKeyHeld(int key) {
      return (keysHeld & 1 << key) != 0;
   }

   public static int getPressedKey() {
      // A mask of exactly 1 means only unmapped keys were pressed, which returns -1. Otherwise it
      // returns the lowest set code.
      if(keysDown == 1) {
         return -1;
      } else {
         for(int i = 0; i < 20; ++i) {
            if((keysDown & 1 << i) != 0) {
               return i;
            }
         }

         return -1;
      }
   }

   public static boolean isKeyPressed(int key) {
      return (keysDown & 1 << key) != 0;
   }

   // Fixed-point values carry 8 fractional bits.
   static int fixedFromInt(int value) {
      return value << 8;
   }

   static int intFromFixed(int value) {
      // Rounds to the nearest integer: 384 (1.5) gives 2, 383 gives 1, and -384 gives -1.
      return value + 128 >> 8;
   }

   static int randomRange(int min, int max) {
      // Returns a value from min up to max − 1: randomRange(2, 5) gives 2, 3 or 4. Equal bounds
      // return max.
      if(min != max) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      } else {
         return max;
      }
   }

   // Angles use 256 steps per full turn.
   static int degreesFromFixed(int angle) {
      // 64 gives 90 and 256 gives 360.
      return angle * 360 >> 8;
   }

   /**
    * The sine table covers only a quarter turn, entries 0 to 64, and the other three quarters are
    * folded onto it by symmetry. A full turn is 256 steps. Only the low 8 bits are kept, so 300
    * acts like 44 and -64 like 192.
    */
   private static int sinLookup(int angle) {
      int step;
      // Steps 0 to 64 are read directly. Steps 65 to 127 mirror around 64, so step 100 returns
      // sinTable[28]. Steps 128 to 192 are negated copies of the first quarter, and steps 193 to
      // 255 read -sinTable[256 - step].
      if((step = angle & 255) <= 64) {
         return sinTable[step];
      } else if(step < 128) {
         return sinTable[128 - step];
      } else {
         return step <= 192?(-sinTable[step - 128]):(-sinTable[256 - step]);
      }
   }

   /**
    * Returns sin/cos with 8 fractional bits. When the cosine is zero it returns Integer.MAX_VALUE,
    * so callers comparing against a slope never see a division by zero.
    */
   private static int tangent(int angle) {
      int cosine;
      if((cosine = sinLookup(64 - angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         return (sinLookup(angle) << 8) / cosine;
      }
   }

   /**
    * Scans [from, to) for the step whose tangent bracket contains the slope. When no step
    * matches it falls back to 64 or 192 if either bound is one of those, and otherwise to 0.
    */
   private static int findAngle(int from, int to, int slope) {
      for(int angle = from; angle < to; ++angle) {
         if(tangent(angle) <= slope && slope < tangent(angle + 1)) {
            return angle;
         }
      }

      return from == 64 || to == 64?64:((from == 192 || to == 192)?192:0);
   }

   /**
    * Returns 0 for +x, 64 for +y, 128 for −x and 192 for −y. The smaller component divided by the
    * larger, times 256, indexes the first-octant cache, and the result is mirrored into the right
    * octant. With dx 3 and dy 6 it returns 64 − angleCache[128].
    */
   static int atan2Fixed(int dx, int dy) {
      if(angleCache == null) {
         angleCache = new int[257];

         for(int i = 0; i < 257; ++i) {
            // Entry i holds the step whose tangent bracket contains the slope i / 256.
            angleCache[i] = i > 0?findAngle(0, 64, (i << 8) / 256):(i == 0?0:findAngle(192, 256, (i << 8) / 256));
         }
      }

      if(dx == 0) {
         return dy > 0?64:(dy == 0?0:192);
      } else if(dx > 0) {
         if(dy >= 0) {
            return dx >= dy?angleCache[(dy << 8) / dx]:(64 - angleCache[(dx << 8) / dy]);
         } else {
            int up = -dy;
            return dx >= up?(256 - angleCache[(up << 8) / dx]):(192 + angleCache[(dx << 8) / up]);
         }
      } else {
         int left = -dx;
         if(dy >= 0) {
            return left >= dy?(128 - angleCache[(dy << 8) / left]):(64 + angleCache[(left << 8) / dy]);
         } else {
            int up = -dy;
            return left >= up?(128 + angleCache[(up << 8) / left]):(192 - angleCache[(left << 8) / up]);
         }
      }
   }

   static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      // Edges are inclusive, so rectangles that only touch count as overlapping.
      return right1 < left2?false:(left1 > right2?false:(bottom1 < top2?false:(top1 > bottom2?false:true)));
   }

   // Resource pack: entry count, two reserved shorts, then an offset table.
   private static void openResource(String name) {
      // Reopening the current pack does nothing, even if its stream was closed; seekResource
      // handles that case. Offsets count from the start of the file, because streamPos includes
      // the header bytes.
      if(currentResource == null || name.compareTo(currentResource) != 0) {
         closeResource();
         currentResource = name;
         resourceStream = openStream(name);
         resourceCount = (short)readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         short count;
         resourceOffsets = new int[(count = resourceCount) + 1];

         for(int i = 0; i < count + 1; ++i) {
            resourceOffsets[i] = readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
         }

      }
   }

   private static InputStream openStream(String name) {
      // Looks the name up through the class of a String literal. Every name used here starts with
      // "/", so it resolves from the root of the application's resources.
      return "".getClass().getResourceAsStream(name);
   }

   /**
    * currentResource is kept so a later seek can reopen the same pack by name.
    */
   private static void closeResource() {
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = null;
      }

      streamPos = 0;
   }

   /**
    * The stream only moves forward, so a target behind streamPos reopens the pack and skips from
    * 0. The entry's first byte goes to lastByte, and the remaining size is returned. With offsets
    * 100 and 140 and streamPos 60, it skips 40, reads 1 byte and returns 39.
    */
   private static int seekResource(int entry) {
      if(resourceStream == null) {
         String name = currentResource;
         currentResource = null;
         openResource(name);
      }

      int start = resourceOffsets[entry];
      int size = resourceOffsets[entry + 1] - resourceOffsets[entry];
      int skip = start;
      if(streamPos != skip) {
         if(streamPos > skip) {
            closeResource();
            resourceStream = openStream(currentResource);
         } else {
            skip -= streamPos;
         }

         int remaining = skip;
         if(skip != 0) {
            if(readBuffer == null) {
               readBuffer = new byte[256];
            }

            for(; remaining > 256; remaining -= 256) {
               readFully(readBuffer, 0, 256);
            }

            if(remaining > 0) {
               readFully(readBuffer, 0, remaining);
            }
         }
      }

      if(size > 0) {
         lastByte = readByte() & 255;
         --size;
      }

      return size;
   }

   private static byte[] readResource(int entry) {
      // Returns the entry's bytes after the first, which seekResource has already taken.
      byte[] data = new byte[seekResource(entry)];
      readFully(data, 0, data.length);
      return data;
   }

   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
         ;
      }

      // Counts the byte even when the read fails, keeping streamPos in step with the offsets.
      ++streamPos;
      return value;
   }

   private static int readUnsignedShort() {
      return readByte() & 255 | (readByte() & 255) << 8;
   }

   private static int readFully(byte[] buffer, int offset, int length) {
      int filled = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, filled, remaining);
            remaining -= read;
            filled += read;
         }
      } catch (Exception e) {
         ;
      }

      // Advances streamPos by the requested length, not by what was read.
      streamPos += length;
      return length;
   }

   private static Object readResourceObject(int entry) {
      seekResource(entry);
      bytesRead = 0;
      Object result = readObject(resourceStream);
      // readObject counts its own bytes, and they are added here so later seeks stay accurate.
      streamPos += bytesRead;
      return result;
   }

   // Always restores the full-screen clip.
   private static void resetClip(int x, int y, int width, int height) {
      graphics.setClip(0, 0, 128, 160);
   }

   private static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   /**
    * These helpers store little-endian and return the offset just past what they wrote.
    */
   private static int putByte(byte[] buffer, int offset, byte value) {
      buffer[offset++] = value;
      return offset;
   }

   static int putShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte)value;
      buffer[offset++] = (byte)(value >>> 8);
      return offset;
   }

   static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      buffer[offset++] = (byte)(value >>> 8);
      buffer[offset++] = (byte)(value >>> 16);
      buffer[offset++] = (byte)(value >>> 24);
      return offset;
   }

   static short getShort(byte[] buffer, int offset) {
      return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
   }

   static int readIntAt(byte[] buffer, int offset) {
      return buffer[offset++] & 255 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }

   // Header byte: high nibble is the element width, bit 3 selects a 16-bit length, low bits the kind.
   private static Object readObject(InputStream stream) {
      // Kind 0 gives bytes and kind 1 shorts. Kind 2 gives ints, read as bytes, shorts or 4-byte
      // values for widths 0, 1 and other. Higher kinds hold nested objects read recursively, whose
      // element type is kind & 3 and whose depth depends on whether the width is 2. An exception
      // before the result is assigned yields null.
      Object result = null;

      try {
         int header;
         int sizeCode = (header = readStreamByte(stream)) >> 4;
         int kind = header & 7;
         int length;
         if((header & 8) != 0) {
            length = readStreamShort(stream);
         } else {
            length = readStreamByte(stream);
         }

         switch(kind) {
         case 0: {
            byte[] bytes = new byte[length];

            for(int i = 0; i < length; ++i) {
               bytes[i] = (byte)readStreamByte(stream);
            }

            result = bytes;
            break;
         }
         case 1: {
            short[] shorts = new short[length];
            if(sizeCode == 0) {
               for(int i = 0; i < length; ++i) {
                  shorts[i] = (byte)readStreamByte(stream);
               }
            } else {
               for(int i = 0; i < length; ++i) {
                  shorts[i] = (short)readStreamShort(stream);
               }
            }

            result = shorts;
            break;
         }
         case 2: {
            int[] ints = new int[length];
            if(sizeCode == 0) {
               for(int i = 0; i < length; ++i) {
                  ints[i] = (byte)readStreamByte(stream);
               }
            } else if(sizeCode == 1) {
               for(int i = 0; i < length; ++i) {
                  ints[i] = (short)readStreamShort(stream);
               }
            } else {
               for(int i = 0; i < length; ++i) {
                  ints[i] = readStreamInt(stream);
               }
            }

            result = ints;
            break;
         }
         default: {
            Object[] items;
            switch(kind & 3) {
            case 0:
               if(sizeCode == 2) {
                  items = new byte[length][];
                  break;
               }

               items = new byte[length][][];
               break;
            case 1:
               if(sizeCode == 2) {
                  items = new short[length][];
                  break;
               }

               items = new short[length][][];
               break;
            default:
               if(sizeCode == 2) {
                  items = new int[length][];
               } else {
                  items = new int[length][][];
               }
            }

            for(int i = 0; i < length; ++i) {
               items[i] = readObject(stream);
            }

            result = items;
         }
         }
      } catch (Exception e) {
         ;
      }

      return result;
   }

   /**
    * Only bytes actually read are counted. At end of stream it returns -1.
    */
   private static int readStreamByte(InputStream stream) throws IOException {
      int value;
      if((value = stream.read()) >= 0) {
         ++bytesRead;
      }

      return value;
   }

   private static int readStreamShort(InputStream stream) throws IOException {
      return readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8;
   }

   private static int readStreamInt(InputStream stream) throws IOException {
      return readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8 | ((readStreamByte(stream) & 255) << 16 | (readStreamByte(stream) & 255) << 24);
   }

   private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
      int filled = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = stream.read(buffer, filled, remaining);
            remaining -= read;
            filled += read;
         }
      } catch (Exception e) {
         ;
      }

      // Adds the full requested length to bytesRead, whatever was read.
      bytesRead += length;
      return length;
   }

   /**
    * Format: a string count, then count end offsets (offset 0 is implied), then the data. It
    * returns the bytes consumed: with 10 strings and 500 data bytes, 500 + 44 = 544.
    */
   private static int readStrings(InputStream stream) {
      try {
         stringOffsets = new int[(stringCount = readStreamInt(stream)) + 1];

         for(int i = 1; i < stringCount + 1; ++i) {
            stringOffsets[i] = readStreamInt(stream);
         }

         stringData = new byte[stringOffsets[stringCount]];
         readStreamFully(stream, stringData, 0, stringData.length);
      } catch (Exception e) {
         ;
      }

      return stringData.length + (stringCount + 1 << 2);
   }

   private static void loadStrings(String pack, int entry) {
      // Clearing first lets cacheStrings decode from the fresh raw data.
      clearStrings();
      openResource(pack);
      seekResource(entry);
      readStrings(resourceStream);
      closeResource();
      cacheStrings();
   }

   /**
    * Decodes only 1, 2 and 3 byte UTF-8 sequences. Any other lead byte, or a truncated sequence,
    * makes it return an empty String for the whole entry.
    */
   private static String decodeUtf8(byte[] bytes, int offset, int length) {
      char[] chars = new char[length];
      int count = 0;
      int pos = offset;

      while(pos < offset + length) {
         if((bytes[pos] & 128) == 0) {
            chars[count++] = (char)bytes[pos++];
            continue;
         }

         if((bytes[pos] & 224) == 192 && pos + 1 < offset + length && (bytes[pos + 1] & 192) == 128) {
            chars[count++] = (char)((bytes[pos] & 31) << 6 | bytes[pos + 1] & 63);
            pos += 2;
            continue;
         }

         if((bytes[pos] & 224) != 224 || pos + 2 >= offset + length || (bytes[pos + 1] & 192) != 128 || (bytes[pos + 2] & 192) != 128) {
            return "";
         }

         chars[count++] = (char)((bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63);
         pos += 3;
      }

      return new String(chars, 0, count);
   }

   static String getString(int index) {
      // Once cacheStrings has run, lookups come from the cache. Before that, entries are decoded
      // on each call, and empty entries return null.
      if(cachedStrings != null) {
         return cachedStrings[index];
      } else {
         try {
            int length;
            if((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
               return null;
            } else if(!encoding.equals("UTF-8")) {
               return new String(stringData, stringOffsets[index], length, encoding);
            } else {
               return decodeUtf8(stringData, stringOffsets[index], length);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   private static void cacheStrings() {
      // Decodes every entry, then drops the raw arrays. The memory figure counts 2 bytes per
      // character.
      int totalChars = 0;
      String[] strings = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         strings[i] = getString(i);
         if(strings[i] != null) {
            totalChars += strings[i].length();
         }
      }

      cachedStrings = strings;
      stringOffsets = null;
      stringData = null;
      int memory;
      if((memory = totalChars << 1) > 15360) {
         new StringBuffer().append("you are caching ").append(stringCount).append(" string, this comsume ").append(memory).append(" byte of memory, you may consider dividing your text in smaller text package");
      }

   }

   /**
    * Nulls the cached entries so they can be collected, and resets the count.
    */
   private static void clearStrings() {
      if(cachedStrings != null) {
         for(int i = 0; i < stringCount; ++i) {
            cachedStrings[i] = null;
         }

         cachedStrings = null;
      }

      stringOffsets = null;
      stringData = null;
      stringCount = 0;
   }

   private static void closeRecordStore() {
      if(recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
            new StringBuffer().append("ERROR! Failed closing RMS: ").append(e);
         }

         recordStore = null;
      }

   }

   private static void openRecordStore(String name) throws RecordStoreException {
      new StringBuffer().append(" Open recordstore : ").append(name);
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Reads record 1 only. Returns null when the store is empty or an error occurs, and closes the
    * store either way.
    */
   private static byte[] readRecord(String name) {
      byte[] data = null;

      try {
         openRecordStore(name);
         if(recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
         data = null;
      }

      closeRecordStore();
      return data;
   }

   static int getMusicTrack() {
      return musicTrack;
   }

   static byte[][] getMusicTracks() {
      return musicTracks;
   }

   /**
    * These setters return their argument so they can be used inside an expression.
    */
   static Player setMusicPlayer(Player newPlayer) {
      musicPlayer = newPlayer;
      return newPlayer;
   }

   static Player getMusicPlayer() {
      return musicPlayer;
   }

   static long setMusicStartTime(long time) {
      musicStartTime = time;
      return time;
   }
}
