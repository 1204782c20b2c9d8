/*
 * Runs a paged e-book reader on a MIDP phone: book text is read from /bookN.dat resources in
 * 4096-char chunks and drawn either with a bitmap glyph table loaded from /fontN.dat or with a
 * system font. Key and form callbacks on the UI side post one pending action through setAction,
 * and a worker thread in run() takes it with takeAction and then renders, searches, turns pages or
 * handles autoscroll and backlight timing. Pages are drawn into the off-screen backBuffer, and
 * displayPage hands that image to paint through a wait/notify handshake on it. paint walks startup
 * states 0, 1 and 2 (splash) until run's init sets state 3. Settings and five bookmarks live in
 * the record store "book" at fixed record numbers, written by saveSettings and read back by
 * loadSettings in the same order.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the MIDlet, as the listener for every form and list it builds, and as the Runnable body
 * of the worker thread.
 */
public class TBookMIDlet
    extends MIDlet
    implements CommandListener, Runnable
{
  /**
   * Modes for showForm: FORM_APPLY adds Apply and Cancel, FORM_INFO adds Ok, and any other mode
   * adds nothing, so the caller adds its own commands.
   */
  private static final int FORM_APPLY = 100;
  /**
   * Action codes that run() switches on. ACTION_JUMP and ACTION_GOTO share 1, and ACTION_SEARCH
   * and ACTION_FIND_AGAIN share 4, so each pair reaches the same case. ACTION_TICK (0) is the idle
   * value that takeAction leaves behind.
   */
  private static final int ACTION_REDRAW_CURRENT = 6;
  private static final int ACTION_JUMP = 1;
  private static final int ACTION_INIT = 7;
  private static final int ACTION_AUTO_SCROLL = 2;
  private static final int ACTION_TICK = 0;

  private static final int FORM_INFO = 101;
  private static final int ACTION_PREV_PAGE = 3;
  private static final int ACTION_REFRESH = 5;
  private static final int ACTION_SEARCH = 4;
  private static final int ACTION_GOTO = 1;
  private static final int ACTION_FIND_AGAIN = 4;
  /**
   * Seconds between autoscroll page turns; run compares lastAutoTick + autoDelay * 1000 with the
   * clock.
   */
  private int autoDelay;
  private boolean autoScroll;
  /**
   * Index 0..2 from the line spacing choice; renderPage adds lineSpacing - 1, so the indexes give
   * -1, 0 and +1 pixels between lines.
   */
  private int lineSpacing;
  private int openCount;
  private int bgRed;
  private int bgGreen;
  private int bgBlue;
  private int fgRed;
  private int fgGreen;
  private int fgBlue;
  /**
   * 0 turns the light off, 1 keeps it on, and 2..5 keep it on for 10 * (mode - 1) seconds after
   * the last key, so mode 2 means 10 seconds.
   */
  private int backlightMode;
  private int backlightLevel;
  /**
   * Parallel to bookmarkPositions, with bookmarkSlots entries each; slot 0 is the newest, and
   * showBookmarks treats a position of 0 as an empty slot.
   */
  private String[] bookmarkNames;
  private int[] bookmarkPositions;
  private int bookSize;
  /**
   * Four cache slots of 4096 chars each; pageLoaded records which chunk number each slot holds, -1
   * meaning none yet.
   */
  private char[][] pageData;
  private TBookCanvasInit canvasHost;
  /**
   * Sixteen buckets picked by ch & 15; within a bucket, entries are laid end to end as char code,
   * column count, then one int per column whose low lineHeight bits are that column's pixels, bit
   * 0 being the top row.
   */
  private int[][] glyphTable;
  /**
   * Pixel height of one text line: the first value of the bitmap font data, or the system font's
   * height.
   */
  private int lineHeight;
  /**
   * Extra pixels after each glyph, -1..1; stored as the char spacing choice index minus 1.
   */
  private int charSpacing;
  /**
   * pendingAction and pendingArg are written by setAction and read by takeAction under the
   * MIDlet's lock; action and arg are the copies run() works on.
   */
  private int pendingAction;
  private int pendingArg;
  private int action;
  private int arg;
  /**
   * Index of the first book character on screen.
   */
  private int topPos;
  private boolean matchCase;
  private boolean searchFromStart;
  private String searchText;
  /**
   * Characters shown on the current page, so topPos + pageAdvance is where the next page starts.
   */
  private int pageAdvance;
  private Command applyCmd;
  private Form autoscrollForm;
  private String bookDetails;
  private Form spareForm;
  private Form bookmarksForm;
  private Command cancelCmd;
  private ChoiceGroup[] choiceGroups;
  private Display display;
  private Form displayForm;
  private Command exitCmd;
  private String fontDetails;
  private Gauge[] gauges;
  private String makerDetails;
  private Command gotoCmd;
  private Form tempForm;
  private long lastTickTime;
  private long lastPaintTime;
  private Form backlightForm;
  private final int bookmarkSlots = 5;
  private List menuList;
  private Command menuCmd;
  private Form navigatorForm;
  private Command okCmd;
  private Form searchingForm;
  private Form searchForm;
  private Command selectCmd;
  private RecordStore recordStore;
  private TextField[] textFields;
  /**
   * Overwritten by the last string in cfg.dat when that file reads through.
   */
  private String version = "4.0";
  private DataInputStream dataIn;
  private Font systemFont;
  /**
   * Reading seconds from earlier sessions; readingTime and saveSettings add the seconds since
   * startTime.
   */
  private int savedSeconds;
  /**
   * fontBlock and fontPos track readFontValue's place: each /fontN.dat holds 2048 ints, so fontPos
   * >> 11 picks the file.
   */
  private int fontBlock;
  /**
   * Selects the font in initFonts, which switches on the value before incrementing it; -1 and 0
   * both load the bitmap font.
   */
  private int fontStage;
  private int fontPos;
  /**
   * clipHeight and clipWidth are taken from the Graphics clip in fillBackground and paintSplash;
   * run's init sizes backBuffer from them and renderPage lays out within them.
   */
  private int clipHeight;
  private int clipWidth;
  /**
   * Read in pairs by showHelp: a key label, then what the key does.
   */
  private final static String[] helpItems = {
      "Dial, Left softkey, Fire: ",
      "Open main menu",
      "Key 1: ",
      "Setup autoscrolling options",
      "Key 2: ",
      "Setup display options",
      "Key 3: ",
      "Setup backlight options",
      "Key 4: ",
      "Open navigator menu",
      "Key 5: ",
      "Save bookmark",
      "Key 6: ",
      "Open saved bookmarks",
      "Key 7, Up, Left: ",
      "Go to previous page",
      "Key 8: ",
      "Find text",
      "Key 9: ",
      "Search again",
      "Key 0: ",
      "Date and Time",
      "Key *, #, Down, Right  ",
      "Go to next page",
  };

  private InputStream inputStream;
  private boolean keyTouched;
  private long lastKeyTime;
  /**
   * commandAction drops menu commands that arrive within 400 ms of this time.
   */
  private long menuOpenedAt;
  private long lastAutoTick;
  /**
   * maxPaintMs is the render time of the page with the most characters seen so far
   * (maxPaintChars); showBookInfo reports both.
   */
  private int maxPaintMs;
  private int maxPaintChars;
  /**
   * The order must match the case numbers in commandAction's menu switch, since a selection is
   * dispatched by index.
   */
  private final static String[] menuItems = {
      "5: Save BookMark",
      "6: Load BookMark",
      "4: Navigator",
      "8: Find text",
      "2: Display options",
      "3: BackLight options",
      "1: Autoscroll options",
      "0: Date and Time",
      "Book info",
      "Help",
      "About",
      "Exit",
  };
  /**
   * True when "microedition.profiles" has a "2" after its first char; "MIDP-2.0" gives index 5,
   * while "MIDP-1.0" gives -1.
   */
  private boolean isMidp2;
  private boolean hasNokiaCanvas;
  private int[] pageLoaded;
  private Image splashImage;
  /**
   * Start and length of the page that displayPage pre-renders after showing one; the next-page key
   * and autoscroll adopt them without rendering again.
   */
  private int nextTop;
  private int nextAdvance;
  /**
   * Set by findLineEnd when the line it measured holds a char in 0x590..0x7FF; renderPage then
   * lays that line out from the right edge.
   */
  private boolean rtlLine;
  /**
   * 0 paints black, 1 paints white, 2 paints the splash, and 3 is reading; paint moves 0 to 1 to
   * 2, and run's init sets 3.
   */
  private int state;
  /**
   * Holds the rendered page and also serves as the monitor for the handshake between displayPage
   * and paintOffscreen.
   */
  private Image backBuffer;
  private Image pointImage;
  private boolean repaintRequested;
  private boolean rotate;
  private boolean wrapWords;
  /**
   * Cleared whenever a form is shown and set again by displayPage; keyPressed and autoscroll do
   * nothing while it is false.
   */
  private boolean canHandleInput;
  /**
   * Set by the searching form's Cancel; search polls it at every position.
   */
  private boolean searchCancelled;
  private long startTime;
  private boolean useSystemFont;
  private Thread worker;

  /**
   * Starts the app from construction: picks the canvas class, shows it, starts the worker and
   * posts ACTION_INIT so the slow setup runs off the UI thread.
   */
  public TBookMIDlet() {
    state = 0;
    try {
      // A missing splash image leaves splashImage null; paintSplash checks for that.
      splashImage = Image.createImage("/splash.png");
    } catch (Exception exception) {
    }
    hasNokiaCanvas = false;
    isMidp2 = false;
    try {
      isMidp2 = System.getProperty("microedition.profiles").indexOf("2") > 0;
      // Class.forName throws when the class is absent, which the Throwable catch swallows, leaving
      // hasNokiaCanvas false.
      if (Class.forName("com.nokia.mid.ui.FullCanvas") != null) {
        hasNokiaCanvas = true;
      }
    }
    catch (Throwable throwable) {
    }
    display = Display.getDisplay(this);

    try {
      Class canvasClass;
      // Both canvas classes are loaded by name and must implement TBookCanvasInit; only the chosen
      // one is instantiated.
      if (hasNokiaCanvas) {
        canvasClass = Class.forName("TBookNokiaCanvas");
      } else {
        canvasClass = Class.forName("TBookCanvas");
      }
      canvasHost = (TBookCanvasInit) canvasClass.newInstance();
      canvasHost.setMidlet(this);
      display.setCurrent(canvasHost.getCanvas());
      canvasHost.getCanvas().repaint();
    }
    catch (Throwable throwable) {
      showFatalError(new String[] {
          "Canvas init ", throwable.getClass().toString()
      });
    }
    // Autoscroll and the backlight timeout count from startup until the first page or key updates
    // these times.
    lastAutoTick = System.currentTimeMillis();
    lastKeyTime = lastAutoTick;
    // The worker begins in the idle ACTION_TICK case and picks up ACTION_INIT on a following pass.
    worker = new Thread(this);
    worker.start();
    setAction(ACTION_INIT, 0);
  }

  /**
   * Pushes a bookmark for the current page into slot 0 and shifts the others down, so the entry in
   * the last slot is lost; quiet skips saving and the confirmation form.
   */
  private void addBookmark(boolean quiet) {
    for (int i = bookmarkSlots - 1; i > 0; i--) {
      bookmarkPositions[i] = bookmarkPositions[i - 1];
      bookmarkNames[i] = bookmarkNames[i - 1];
    }
    // The start is pulled back so that 100 characters follow it, then floored at 0; with bookSize
    // 8000 and topPos 7950 the bookmark sits at 7900.
    int start = topPos;
    if (bookSize - start < 100) {
      start = bookSize - 100;
    }
    if (start < 0) {
      start = 0;
    }
    bookmarkPositions[0] = start;
    // Builds the label from up to 100 characters: whitespace at the start is skipped, each run of
    // whitespace or zero padding becomes one space, and the label stops at 40 chars, inside the
    // 50-char buffer.
    char buf[] = new char[50];
    int cnt = 0;
    buf[cnt] = ' ';
    for (int i = 0; i < 100; i++) {
      char ch = textAt(start + i);
      if (ch <= ' ') {
        if (cnt > 0 && buf[cnt - 1] != ' ')
          buf[cnt++] = ' ';
      }
      else
        buf[cnt++] = ch;
      if (cnt >= 40)
        break;
    }

    bookmarkNames[0] = new String(buf, 0, cnt);
    // destroyApp passes quiet and saves by itself afterwards.
    if (!quiet) {
      saveSettings();
      tempForm = new Form("BookMark");
      tempForm.append(pointImage);
      tempForm.append(new StringItem("BookMark saved", null));
      showForm(tempForm, FORM_INFO);
    }
  }

  /**
   * Dispatches on which screen sent the command. Forms are rebuilt each time they are shown, so
   * each test compares against the form stored most recently. Cases without a return fall through
   * to the refresh at the end.
   */
  public void commandAction(Command command, Displayable displayable) {
    lastKeyTime = System.currentTimeMillis();
    if (command == exitCmd) {
      destroyApp(true);
      notifyDestroyed();
    }
    if (command == menuCmd) {
      showMenu();
      return;
    }
    if (displayable == menuList) {
      // A menu command within 400 ms of showMenu is ignored and leaves the menu on screen.
      if(menuOpenedAt+400>System.currentTimeMillis()) {
        return;
      }

      if (command != cancelCmd) {
        switch (menuList.getSelectedIndex()) {
          case 0:
            addBookmark(false);
            return;

          case 1:
            showBookmarks();
            return;

          case 2:
            showNavigator();
            return;

          case 3:
            showSearch();
            return;

          case 4:
            showDisplaySetup();
            return;

          case 5:
            showBacklightSetup();
            return;

          case 6:
            showAutoscrollSetup();
            return;

          case 7:
            showDateTime();
            return;

          case 8:
            showBookInfo();
            return;

          case 9:
            showHelp();
            return;

          case 10:
            showAbout();
            return;

          case 11:
            destroyApp(true);
            notifyDestroyed();
            return;

        }
      }
    }
    // choiceGroups, gauges and textFields slots are shared by every form, so the indexes read here
    // refer to what showDisplaySetup placed there; building another form overwrites them.
    if (displayable == displayForm && command == applyCmd) {
      rotate = choiceGroups[0].isSelected(0);
      wrapWords = choiceGroups[1].isSelected(0);
      lineSpacing = choiceGroups[2].getSelectedIndex();
      charSpacing = choiceGroups[3].getSelectedIndex() - 1;
      bgRed = gauges[0].getValue();
      bgGreen = gauges[1].getValue();
      bgBlue = gauges[2].getValue();
      fgRed = gauges[3].getValue();
      fgGreen = gauges[4].getValue();
      fgBlue = gauges[5].getValue();
      saveSettings();
      // Going to topPos again re-renders the page with the new layout and colours.
      setAction(ACTION_GOTO, topPos);
      return;
    }
    // Backlight and autoscroll Apply do not return, so they end at the ACTION_REFRESH at the
    // bottom.
    if (displayable == backlightForm && command == applyCmd) {
      backlightMode = choiceGroups[0].getSelectedIndex();
      backlightLevel = gauges[0].getValue();
      saveSettings();
    }
    if (displayable == navigatorForm && command == gotoCmd) {
      switch (choiceGroups[0].getSelectedIndex()) {
        case 0:
          setAction(ACTION_GOTO, 0);
          return;

        case 1:
          // A target past the end makes run() render backwards from the last character, which
          // lands on the last page.
          setAction(ACTION_GOTO, bookSize + 1);
          return;

        case 2:
          int page;
          try {
            page = Integer.parseInt(textFields[0].getString());
            // 100 or more becomes 101 so the target reaches at least bookSize; with bookSize 8000,
            // 50 gives 4000, and text that does not parse gives 0, the start.
            if (page >= 100) {
              page = 101;
            }
          }
          catch (Exception exception) {
            page = 0;
          }
          setAction(ACTION_GOTO, page * bookSize / 100);
          return;
      }
    }
    if (displayable == bookmarksForm && command == gotoCmd) {
      int choice = choiceGroups[0].getSelectedIndex();
      if (choice >= 0) {
        // the list only shows the slots with a position above zero
        for (int i = 0; i < bookmarkSlots; i++) {
          // Example: with positions {500, 0, 300, 0, 0}, choice 1 skips slot 1 and jumps to 300 in
          // slot 2.
          if (bookmarkPositions[i] > 0 && choice-- == 0) {
            setAction(ACTION_GOTO, bookmarkPositions[i]);
            return;
          }
        }
      }
    }
    if (displayable == autoscrollForm && command == applyCmd) {
      autoScroll = choiceGroups[0].isSelected(0);
      int delay;
      try {
        delay = Integer.parseInt(textFields[0].getString());
        // A delay under 1 or one that does not parse keeps the previous autoDelay.
        if (delay < 1) {
          delay = autoDelay;
        }
      }
      catch (Exception exception) {
        delay = autoDelay;
      }
      autoDelay = delay;
      saveSettings();
    }
    if (displayable == searchForm && command == applyCmd) {
      searchText = textFields[0].getString();
      searchFromStart = choiceGroups[0].isSelected(0);
      matchCase = choiceGroups[0].isSelected(1);
      searchCancelled = false;
      if (searchFromStart) {
        setAction(ACTION_SEARCH, 0);
        showSearching(0);
      } else {
        // The search includes topPos itself, so a match that starts at the top of the page is
        // found again.
        setAction(ACTION_SEARCH, topPos);
        showSearching(topPos);
      }
      return;
    }
    if (displayable == searchingForm && command == cancelCmd) {
      // Only the flag changes here; the worker's search loop sees it and returns -1.
      searchCancelled = true;
      return;
    }
    // Everything else, including Cancel, Ok and the Ok left on a finished search, brings the
    // canvas back with the current page.
    setAction(ACTION_REFRESH, 0);
  }

  /**
   * Switches drawing to a system font; lineHeight follows the font's height.
   */
  private void loadFont(int style, int size) {
    systemFont = Font.getFont(Font.FACE_SYSTEM, style, size);
    lineHeight = systemFont.getHeight();
    useSystemFont = true;
  }

  /**
   * Before exit, once reading has started and the page is past position 0, saves a quiet bookmark
   * for the current page and then the settings; exceptions are swallowed so exit goes ahead.
   */
  public void destroyApp(boolean unconditional)
  {
    try {
      if (topPos > 0 && state == 3) {
        addBookmark(true);
        saveSettings();
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Draws one character at (x, y) and returns its advance in pixels. Control chars below 32 and
   * chars missing from the glyph table draw nothing and return 0.
   */
  private int drawGlyph(Graphics graphics, int x, int y, char ch) {
    if (ch < 32) {
      return 0;
    }
    if (useSystemFont) {
      graphics.setFont(systemFont);
      graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
      return systemFont.charWidth(ch);
    }
    // each bucket holds entries of: char code, column count, column bitmaps
    int idx = 0;
    int cnt = 0;
    // Walks the bucket entry by entry: after the code compare idx points at the column count, and
    // skipping count + 1 reaches the next code. For bucket {65, 2, a, b, 81, 1, c} and ch 81, idx
    // moves from 0 to 1 to 4, and 81 matches with cnt 1.
    int bkt = ch & 15;
    while (idx < glyphTable[bkt].length) {
      if (glyphTable[bkt][idx++] == ch) {
        cnt = glyphTable[bkt][idx++];
        break;
      }
      idx = idx + glyphTable[bkt][idx] + 1;
    }
    if (cnt > 0) {
      if (!rotate) {
        for (int col = 0; col < cnt; col++) {
          int pix = glyphTable[bkt][idx++];
          // Each column is drawn as vertical runs of set bits, one fillRect per run; when a clear
          // bit ends a run, the run covered rows row - run up to row - 1.
          int run = 0;
          int row;
          for (row = 0; row < lineHeight; row++) {
            if ( (pix & 1) != 0)
              run++;
            else if (run != 0) {
              graphics.fillRect(x + col, y + row - run, 1, run);
              run = 0;
            }
            pix >>= 1;
          }
          // Flushes a run that reaches the bottom row.
          if (run != 0) {
            graphics.fillRect(x + col, y + row - run, 1, run);
          }
        }

        return cnt;
      }
      else {
        // Rotated, the glyph's column becomes the y offset and its rows step leftwards from x, so
        // the text runs down the screen.
        for (int col = 0; col < cnt; col++) {
          int pix = glyphTable[bkt][idx++];
          int run = 0;
          int row;
          for (row = 0; row < lineHeight; row++) {
            if ( (pix & 1) != 0)
              run++;
            else if (run != 0) {
              graphics.fillRect(x - row, y + col, run, 1);
              run = 0;
            }
            pix >>= 1;
          }
          if (run != 0)
            graphics.fillRect(x - row, y + col, run, 1);
        }

        return cnt;
      }
    }
    return cnt;
  }

  private void paintSplash(Graphics graphics) {
    // These sizes are kept and later used by run's init to create backBuffer.
    clipWidth = graphics.getClipWidth();
    clipHeight = graphics.getClipHeight();
    if(clipHeight==144) {
      clipHeight = 208;
    }
    // White background with the image centred; the title sits 8 px from the top and the second
    // line fh + 2 px above the bottom, each drawn one pixel offset in yellow under the black text
    // when the image exists.
    graphics.setColor(0xffffff);
    graphics.fillRect(0,0,clipWidth,clipHeight);
    if(splashImage!=null) {
      graphics.drawImage(splashImage, (clipWidth - splashImage.getWidth()) >> 1, (clipHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    graphics.setFont(font);
    int fh = font.getHeight();
    String str = "mjBook " + version;
    int stringWidth = font.stringWidth(str);
    int stringLeft = (clipWidth - stringWidth)>>1;
    int stringPosY = 8;
    if(splashImage!=null) {
      graphics.setColor(0xffff00);
      graphics.drawString(str,stringLeft+1,stringPosY+1, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0);
    graphics.drawString(str,stringLeft,stringPosY, Graphics.TOP | Graphics.LEFT);

    // site address at the bottom
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font);
    fh = font.getHeight();
    str = "www.bookreader.example";
    stringWidth = font.stringWidth(str);
    stringLeft = (clipWidth - stringWidth) >> 1;
    stringPosY = clipHeight-fh-2;
    if(splashImage!=null) {
      graphics.setColor(0xffff00);
      graphics.drawString(str, stringLeft + 1, stringPosY + 1, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0);
    graphics.drawString(str, stringLeft, stringPosY, Graphics.TOP | Graphics.LEFT);


  }

  /**
   * Called from paint in state 3. It copies backBuffer only when displayPage asked for it, and
   * notifies in every call so that displayPage's wait ends even when nothing was drawn.
   */
  private void paintOffscreen(Graphics graphics) {
    synchronized (backBuffer) {
      if (repaintRequested) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      repaintRequested = false;
      backBuffer.notify();
    }
  }

  /**
   * Draws one page and returns how many characters it covers. Forward lays lines from the top
   * starting at startPos. Backward measures lines backwards from startPos and fills them from the
   * bottom up, so the page ends at startPos. A scroll bar is drawn at the right edge, or at the
   * bottom when rotated.
   */
  private int renderPage(Graphics graphics, int startPos, boolean forward) {
    int cur = startPos;
    long begin = System.currentTimeMillis();
    graphics.setColor(bgRed, bgGreen, bgBlue);
    graphics.fillRect(0, 0, clipWidth, clipHeight);
    graphics.setColor(fgRed, fgGreen, fgBlue);
    // Pixel step between lines, e.g. lineHeight 10 with lineSpacing 0 gives 9.
    int lineStep = lineHeight + (lineSpacing - 1);

    if (!rotate) {
      // Whole lines that fit, e.g. 208 / 11 = 18; backward drawing starts on the last of them.
      int lineCount = clipHeight / lineStep;
      int lineOffset;
      if (forward) {
        lineOffset = 0;
      }
      else {
        lineOffset = (lineCount - 1) * lineStep;
      }
      for (int line = 0; line < lineCount; line++) {
        int lineLen = findLineEnd(cur, forward, clipWidth);
        // A zero length means no text remains in that direction.
        if (lineLen == 0) {
          break;
        }
        int pen;
        if (rtlLine) {
          // Right-to-left lines start 4 px from the right edge and move the pen left before each
          // glyph.
          pen = clipWidth - 4;
        }
        else {
          pen = 1;
        }
        boolean atLineStart = true;
        if (!forward) {
          // Backward, cur is moved to the line's first character first, so the loop below still
          // reads the line left to right.
          cur -= lineLen;
        }
        for (int k = 0; k < lineLen; k++) {
          char c = textAt(cur + k);
          // Zero is the padding that textAt returns past the end of the book data.
          if (c == 0) {
            break;
          }
          // Whitespace at the start of a line is skipped, so wrapped lines do not begin with a
          // space.
          if (!atLineStart || !isSpace(c)) {
            if (rtlLine) {
              pen = pen - glyphWidth(c) - charSpacing;
              drawGlyph(graphics, pen, lineOffset, c);
            }
            else {
              pen = pen + drawGlyph(graphics, pen, lineOffset, c) + charSpacing;
            }
            atLineStart = false;
          }
        }

        if (forward) {
          cur += lineLen;
          lineOffset += lineStep;
        }
        else {
          lineOffset -= lineStep;
        }
      }

      if (bookSize == 0) {
        graphics.setColor(255, 0, 0);
        graphics.fillRect(clipWidth - 1, 0, 1, clipHeight);
      }
      else {
        // The thumb is proportional to cur: forward that is the page end, backward the page start.
        // With cur 4000, clipHeight 208 and bookSize 8000 it is 104; green fills above it, red
        // below it, and a small black mark sits on it.
        int thumb = cur * clipHeight / bookSize;
        graphics.setColor(0, 255, 0);
        graphics.fillRect(clipWidth - 1, 0, 1, thumb);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(clipWidth - 1, thumb, 1, clipHeight);
        graphics.setColor(0);
        graphics.fillRect(clipWidth - 2, thumb - 2, 2, 4);
      }
    }
    else {
      // Rotated, lines are stacked from the right edge leftwards and measured against clipHeight;
      // the rotated drawGlyph draws each glyph to the left of lineOffset.
      int lineCount = clipWidth / lineStep;
      int lineOffset;
      if (forward) {
        lineOffset = clipWidth;
      }
      else {
        lineOffset = clipWidth - (lineCount - 1) * lineStep;
      }
      for (int line = 0; line < lineCount; line++) {
        int lineLen = findLineEnd(cur, forward, clipHeight);
        if (lineLen == 0) {
          break;
        }
        int pen;
        if (rtlLine) {
          pen = clipHeight - 4;
        }
        else {
          pen = 1;
        }
        boolean atLineStart = true;
        if (!forward) {
          cur -= lineLen;
        }
        for (int k = 0; k < lineLen; k++) {
          char c = textAt(cur + k);
          if (c == 0) {
            break;
          }
          if (!atLineStart || !isSpace(c)) {
            if (rtlLine) {
              pen = pen - glyphWidth(c) - charSpacing;
              drawGlyph(graphics, lineOffset, pen, c);
            }
            else {
              pen = pen + drawGlyph(graphics, lineOffset, pen, c) + charSpacing;
            }
            atLineStart = false;
          }
        }

        if (forward) {
          cur += lineLen;
          lineOffset -= lineStep;
        }
        else {
          lineOffset += lineStep;
        }
      }

      if (bookSize == 0) {
        graphics.setColor(255, 0, 0);
        graphics.fillRect(0, clipHeight - 1, clipWidth, 1);
      }
      else {
        // Along the bottom edge the green part grows from the right by cur * clipWidth / bookSize,
        // red fills the rest, and the black mark sits at the boundary.
        int thumb = cur * clipWidth / bookSize;
        graphics.setColor(0, 255, 0);
        graphics.fillRect(clipWidth - thumb, clipHeight - 1, thumb, 1);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(0, clipHeight - 1, clipWidth - thumb, 1);
        graphics.setColor(0);
        graphics.fillRect(clipWidth - thumb - 2, clipHeight - 2, 4, 2);
      }
    }

    int advanced;
    if (forward) {
      advanced = cur - startPos;
    }
    else {
      advanced = startPos - cur;
    }
    // The statistics change only for a page with more characters than any before, and then record
    // that page's time.
    if (advanced > maxPaintChars) {
      maxPaintMs = (int) (System.currentTimeMillis() - begin);
      maxPaintChars = advanced;
    }
    return advanced;
  }

  /**
   * Zero-pads values below 10: 7 gives "07", 42 stays "42".
   */
  private String twoDigits(int n) {
    String prefix;
    if (n < 10) {
      prefix = "0";
    }
    else {
      prefix = "";
    }
    return prefix + Integer.toString(n);
  }

  // text is cached in four slots of 4096 chars, loaded from /bookN.dat
  private char textAt(int pos) {
    // Chunk pos >> 12 goes to slot chunk & 3, so chunks 0, 4 and 8 share slot 0. For pos 9000 the
    // chunk is 2, the slot 2 and the offset 808. A miss reloads the whole 4096-char slot.
    int bucket = pos >> 12;
    int slot = bucket & 3;
    if (pageLoaded[slot] != bucket) {
      // The slot is marked before reading, so a read that fails is not retried; the slot keeps
      // whatever was read into it.
      pageLoaded[slot] = bucket;
      try {
        InputStream inputStream = getClass().getResourceAsStream("/book" + bucket + ".dat");
        DataInputStream dataStream = new DataInputStream(inputStream);
        int idx = 0;
        try {
          // readChar takes two bytes, high first; a short file ends in EOFException, and the rest
          // of the slot is zero-filled.
          for (int n = 0; n < 4096; n++) {
            pageData[slot][idx++] = dataStream.readChar();
          }
        }
        catch (EOFException exception) {
        }
        for (int i = idx; i < 4096; i++) {
          pageData[slot][i] = 0;
        }
        dataStream.close();
      }
      catch (Exception exception) {
        System.out.println("data io error: " + exception.getMessage());
      }
    }
    return pageData[slot][pos & 4095];
  }

  /**
   * Returns the glyph's column count, found with the same bucket walk as drawGlyph but without
   * drawing, or the system font's width; 0 when the char is not in the table.
   */
  private int glyphWidth(char ch) {
    if (useSystemFont) {
      return systemFont.charWidth(ch);
    }
    int bkt = ch & 15;
    for (int idx = 0; idx < glyphTable[bkt].length; idx = idx + glyphTable[bkt][idx] + 1) {
      if (glyphTable[bkt][idx++] == ch)
        return glyphTable[bkt][idx];
    }

    return 0;
  }

  /**
   * Pairs with the synchronized setAction. Resetting to ACTION_TICK makes each posted action
   * run once. If several are posted before the worker comes back, only the last one runs.
   */
  private synchronized int takeAction() {
    action = pendingAction;
    arg = pendingArg;
    pendingAction = ACTION_TICK;
    return action;
  }

  /**
   * Formats total reading seconds as hh:mm:ss, e.g. 3725 s gives "01:02:05"; hours above 99 print
   * with more digits.
   */
  private String readingTime() {
    int secs = savedSeconds + (int) ( (System.currentTimeMillis() - startTime) / 1000L);
    String sHours = twoDigits(secs / 3600) + ":";
    secs %= 3600;
    String sMinutes = sHours + twoDigits(secs / 60) + ":";
    secs %= 60;
    return sMinutes + twoDigits(secs);
  }

  private boolean loadBoolean(int index, boolean defValue) {
    // Default 3 is neither 0 nor 1, so a missing or unparsable record falls to the default case
    // and keeps defValue.
    int inum = loadInt(index, 3);
    switch (inum) {
      case 0:
        defValue = false;
        break;

      case 1:
        defValue = true;
        break;

      default:
        break;
    }
    return defValue;
  }

  private int loadInt(int index, int defValue) {
    try {
      // A placeholder record gives defValue's text, and any parse failure also gives defValue.
      return Integer.parseInt(loadString(index, Integer.toString(defValue)));
    }
    catch (Exception exception) {
      return defValue;
    }
  }

  /**
   * Each char is two bytes, high byte first, matching saveString. An odd trailing byte is dropped,
   * and an empty record or a stored null (one NUL char) gives defValue.
   */
  private String loadString(int index, String defValue) {
    try {
      byte[] data = recordStore.getRecord(index);
      if (data == null || data.length < 1 || data.length == 2 && data[0] == 0 && data[1] == 0)
        return defValue;
      char[] buf = new char[data.length >> 1];
      for (int idx = 0; idx < buf.length; idx++) {
        buf[idx] = (char) ( (data[idx << 1] & 0xff) << 8 | data[ (idx << 1) + 1] & 0xff);
      }

      return new String(buf);
    }
    catch (RecordStoreException exception) {
      return defValue;
    }

  }

  /**
   * Counts the characters of one line from start, in either direction, that fit into width - 4
   * pixels, and sets rtlLine for that line. renderPage uses the count to advance or step back cur.
   */
  private int findLineEnd(int start, boolean forward, int width) {
    // Starts at 1, matching the 1 px left pen position in renderPage.
    int len = 1;
    width -= 4; // adjust text position
    int nextBreakPos = -1; // no break found yet
    rtlLine = false;
    if (forward) {
      for (int i = start; i < bookSize; i++) {
        char ch = textAt(i);
        rtlLine |= isRtlChar(ch);
        if (isNewline(ch)) {
          // A newline ends the line and is counted in it.
          return i - start + 1;
        }
        if (isBreakChar(ch)) {
          nextBreakPos = i;
        }
        len = len + glyphWidth(ch) + charSpacing;
        // On overflow with word wrap, the line ends just after the last '.', ',' or blank seen
        // past start; otherwise it is cut before the character that overflowed. A break char
        // exactly at start does not count.
        if (len >= width) {
          if (wrapWords) {
            if (nextBreakPos > start) {
              return nextBreakPos - start + 1;
            }
            return i - start;
          }
          else {
            return i - start;
          }
        }
      }

      // The rest of the book fits on this line.
      return bookSize - start;
    }
    for (int i = start; i >= 0; i--) {
      char ch = textAt(i);
      rtlLine |= isRtlChar(ch);
      if (isNewline(ch)) {
        // A newline at start itself is passed over; one found further back returns a count that
        // moves cur back onto that newline.
        if (i != start) {
          return start - i;
        }
      }
      else if (isBreakChar(ch)) {
        nextBreakPos = i;
      }
      len = len + glyphWidth(ch) + charSpacing;
      if (len >= width) {
        if (wrapWords) {
          // Backward wrap: from the last break found, break chars are skipped towards start, and
          // the line begins at the first non-break char after them.
          if (nextBreakPos >= i) {
            for (int pos = nextBreakPos; pos < start; pos++) {
              if (!isBreakChar(textAt(pos)))
                return start - pos;
            }

            return start - i;
          }
          else {
            return start - i;
          }
        }
        else {
          return start - i;
        }
      }
    }

    // Position 0 was reached without overflow, so the whole stretch before start is one line.
    return start;
  }

  /**
   * One-time setup run on the worker thread: commands, shared form slots, default layout and
   * colours, the bitmap font, the text cache, cfg.dat values, then the stored settings. Stored
   * settings are loaded after cfg.dat, so they override it.
   */
  private void init() {
    cancelCmd = new Command("Cancel", Command.CANCEL, 90);
    applyCmd = new Command("Apply", Command.OK, 20);
    gotoCmd = new Command("GoTo", Command.OK, 20);
    selectCmd = new Command("Select", Command.OK, 20);
    okCmd = new Command("Ok", Command.CANCEL, 20);
    menuCmd = new Command("Menu", Command.HELP, 10);

    choiceGroups = new ChoiceGroup[10];
    textFields = new TextField[10];
    gauges = new Gauge[10];
    bookmarkPositions = new int[bookmarkSlots];
    bookmarkNames = new String[bookmarkSlots];

    bgRed = 0xff;
    bgGreen = 0xff;
    bgBlue = 0xff;
    fgRed = 0;
    fgGreen = 0;
    fgBlue = 0;
    lineSpacing = 1;
    wrapWords = true;
    fontStage = -1;
    glyphTable = new int[16][];
    initFonts();
    pageLoaded = new int[4];
    for(int i=0; i<pageLoaded.length; i++)
      pageLoaded[i]=-1;
    pageData = new char[4][4096];
    try {
      inputStream = getClass().getResourceAsStream("/cfg.dat");
      dataIn = new DataInputStream(inputStream);
      // cfg.dat order: book size, line spacing, char spacing, wrap flag, rotate flag, six colour
      // ints, then four length-prefixed strings; a read that fails keeps every value read before
      // it.
      bookSize = dataIn.readInt();
      lineSpacing = dataIn.readInt();
      charSpacing = dataIn.readInt();
      wrapWords = dataIn.readInt() != 0;
      rotate = dataIn.readInt() != 0;
      bgRed = dataIn.readInt();
      bgGreen = dataIn.readInt();
      bgBlue = dataIn.readInt();
      fgRed = dataIn.readInt();
      fgGreen = dataIn.readInt();
      fgBlue = dataIn.readInt();
      bookDetails = readString(dataIn);
      fontDetails = readString(dataIn);
      makerDetails = readString(dataIn);
      version = readString(dataIn);
    }
    catch (Exception exception) {
    }
    finally {
      try { dataIn.close(); } catch (Exception ignore) {}
    }
    // A missing or non-positive size falls back to 8000.
    if (bookSize <= 0) {
        bookSize = 8000;
    }
    try {
      pointImage = Image.createImage("/point.png");
    }
    catch (Exception exception) {
    }
    // Makes sure 40 records exist; the settings use records 1 to 28, and loadSettings runs right
    // after.
    openRecordStore(40);
    loadSettings();
    // Counts this launch.
    openCount++;
    searchFromStart = true;
    // Requests repaints 100 ms apart, up to 10 times, until paint has moved to state 2.
    for(int i=0; i<10 && state!=2; i++) {
      try {
        canvasHost.getCanvas().repaint();
        Thread.sleep(100);
      } catch (Exception ignore) {}
    }
  }

  private void fillBackground(Graphics graphics, int color) {
    // Records the screen size from the clip while painting the plain startup screens.
    clipWidth = graphics.getClipWidth();
    clipHeight = graphics.getClipHeight();
    graphics.setColor(color);
    graphics.fillRect(0, 0, clipWidth, clipHeight);
  }

  private boolean isPrintable(char ch) {
    return ch > 32;
  }

  private boolean isNewline(char ch) {
    return ch == '\n';
  }

  private boolean isBreakChar(char ch) {
    // A word-wrap break point: '.', ',' or any char up to the space.
    return (ch == '.' || ch == ',' || ch <= 32);
  }

  private boolean isRtlChar(char ch) {
    // The Unicode range U+0590 to U+07FF, which begins with the Hebrew and Arabic blocks.
    return ch >= 0x590
     && ch <= 0x7FF;
  }

  private boolean isSpace(char ch) {
    return ch <= 32;
  }

  /**
   * Input is ignored before state 3 and while a form is shown. The first switch maps codes onto
   * the digit keys, KEY_NUM7 (previous page) or 8 (menu). Any code outside those, such as
   * KEY_POUND, turns the page forward in the second switch's default.
   */
  public synchronized void keyPressed(int keyCode, int type) {
    // The key time is updated before the checks below, so the backlight timeout restarts even for
    // ignored keys.
    lastKeyTime = System.currentTimeMillis();
    keyTouched = true;
    if(state!=3) {
      return;
    }
    if(!canHandleInput)
      return;
    // map soft keys and game actions onto the digit keys
    switch (keyCode) {
        // These codes go to the previous page when their game action is UP, and open the menu
        // otherwise.
        case -1:
        case -6:
        case -7:
        case -10:
        case -11:
          if (type == Canvas.UP) {
            keyCode = Canvas.KEY_NUM7;
            break;
          }
          keyCode = 8;
          break;

        // Ignored unless the device is MIDP 2; there they open the menu.
        case 21:
        case 22:
          if (!isMidp2)
            return;
          keyCode = 8;
          break;

        case Canvas.KEY_STAR:
          keyCode = Canvas.KEY_POUND;
          break;

        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
          break;

        // Other codes are mapped by their game action: UP and LEFT go to the previous page, RIGHT
        // and DOWN to the next page, FIRE to the menu.
        default:
          switch (type) {
            case Canvas.UP:
              keyCode = Canvas.KEY_NUM7;
              break;

            case Canvas.LEFT:
              keyCode = Canvas.KEY_NUM7;
              break;

            case Canvas.RIGHT:
              keyCode = Canvas.KEY_POUND;
              break;

            case Canvas.DOWN:
              keyCode = Canvas.KEY_POUND;
              break;

            case Canvas.FIRE:
              keyCode = 8;
              break;

            default:
              break;
          }

          break;
      }

      switch (keyCode) {
        case Canvas.KEY_NUM0:
          autoScroll = false;
          showDateTime();
          break;

        case Canvas.KEY_NUM1:
          showAutoscrollSetup();
          break;

        case Canvas.KEY_NUM2:
          showDisplaySetup();
          break;

        case Canvas.KEY_NUM3:
          showBacklightSetup();
          break;

        case Canvas.KEY_NUM4:
          showNavigator();
          break;

        case Canvas.KEY_NUM5:
          addBookmark(false);
          break;

        case Canvas.KEY_NUM6:
          showBookmarks();
          break;

        case Canvas.KEY_NUM7:
          autoScroll = false;
          setAction(ACTION_PREV_PAGE, 0);
          break;

        case Canvas.KEY_NUM9:
          if(searchText!=null && searchText.length()>0) {
            autoScroll = false;
            // The search starts one past topPos, so the match now at the top of the page is not
            // found again.
            setAction(ACTION_FIND_AGAIN, topPos + 1);
            showSearching(topPos + 1);
          }
          break;

        case Canvas.KEY_NUM8:
          autoScroll = false;
          showSearch();
          break;

        // 8 is an internal menu code; it differs from Canvas.KEY_NUM8, which is 56.
        case 8:
          showMenu();
          break;

        default:
          autoScroll = false;
          // The next page is the one displayPage has already rendered ahead.
          setAction(ACTION_AUTO_SCROLL, 0);
          break;
      }
  }

  /**
   * Reads records in exactly the order saveSettings writes them; the current field values serve as
   * defaults, so cfg.dat values stay in place where a record still holds its placeholder.
   * openCount is read from record 1 and then replaced by record 26.
   */
  private void loadSettings() {
    int recNum = 1;
    openCount = loadInt(recNum++, 0);
    for (int i = 0; i < bookmarkSlots; i++) {
      bookmarkPositions[i] = loadInt(recNum++, 0);
      bookmarkNames[i] = loadString(recNum++, "");
    }

    backlightMode = loadInt(recNum++, 1);
    backlightLevel = loadInt(recNum++, 100);
    rotate = loadBoolean(recNum++, rotate);
    wrapWords = loadBoolean(recNum++, wrapWords);
    lineSpacing = loadInt(recNum++, lineSpacing);
    charSpacing = loadInt(recNum++, charSpacing);
    bgRed = loadInt(recNum++, bgRed);
    bgGreen = loadInt(recNum++, bgGreen);
    bgBlue = loadInt(recNum++, bgBlue);
    fgRed = loadInt(recNum++, fgRed);
    fgGreen = loadInt(recNum++, fgGreen);
    fgBlue = loadInt(recNum++, fgBlue);
    autoScroll = loadBoolean(recNum++, false);
    autoDelay = loadInt(recNum++, 3);
    openCount = loadInt(recNum++, 0);
    savedSeconds = loadInt(recNum++, 0);
    // Gives null while the record still holds the single-NUL placeholder.
    searchText = loadString(recNum++, null);
  }

  /**
   * Opens or creates the store "book" and appends placeholder records, each one NUL char from
   * saveString(-1, null), until at least minRecords exist; store errors are ignored.
   */
  private void openRecordStore(int minRecords) {
    try {
      recordStore = RecordStore.openRecordStore("book", true);
      int cnt = recordStore.getNumRecords();
      if (cnt < minRecords) {
        for (int i = cnt; i < minRecords; i++) {
          saveString( -1, null);
        }

      }
    }
    catch (RecordStoreException exception) {
    }
  }

  /**
   * Shares the MIDlet lock with keyPressed, setAction and takeAction.
   */
  public synchronized void paint(Graphics g) {
    try {
      switch (state) {
        case 0:
          // States 0 and 1 each clear the screen and request the next paint, so startup goes
          // black, then white (with full-screen mode on MIDP 2 without the vendor canvas), then
          // the splash.
          fillBackground(g, 0x000000);
          state = 1;
          canvasHost.getCanvas().repaint();
          break;

        case 1:
          if (isMidp2 && !hasNokiaCanvas) {
            canvasHost.setScreenMode(true);
          }
          fillBackground(g, 0xffffff);
          state = 2;
          canvasHost.getCanvas().repaint();
          break;

        case 2:
          paintSplash(g);
          break;

        default:
          paintOffscreen(g);
      }

    }
    catch (Exception exception) {
      // Any exception while painting replaces the screen with the error form.
      showFatalError(new String[] {
          "paint ", exception.getClass().toString()});
    }
  }

  public void pauseApp() {
  }

  /**
   * Overwrites any action not yet taken.
   */
  private synchronized void setAction(int anAction, int anArg) {
    pendingAction = anAction;
    pendingArg = anArg;
  }

  // mode 0 starts reading, 1 reads the next value, anything else closes the stream
  private int readFontValue(int mode)
      throws IOException {
    switch (mode) {
      case 0:
        fontPos = 0;
        fontBlock = -1;
        break;

      case 1:
        break;

      default:
        dataIn.close();
        return -1;
    }
    // Each font file holds 2048 ints; fontPos 2048 opens /font1.dat after closing the previous
    // stream.
    int block = fontPos >> 11;
    if (block != fontBlock) {
      if (fontBlock >= 0)
        dataIn.close();
      fontBlock = block;
      inputStream = getClass().getResourceAsStream("/font" + block + ".dat");
      dataIn = new DataInputStream(inputStream);
    }
    fontPos++;
    return dataIn.readInt();
  }

  /**
   * Reads an int length followed by that many two-byte chars.
   */
  private String readString(DataInputStream stream)
      throws IOException {
    int n = stream.readInt();
    char[] buf = new char[n];
    for (int i = 0; i < n; i++)
      buf[i] = stream.readChar();

    return new String(buf);
  }

  /**
   * Worker loop that takes one action per pass; the idle case sleeps 100 ms. An exception in any
   * case ends the loop and shows the error form.
   */
  public void run() {
    try {
      while (worker.isAlive()) {
        switch (takeAction()) {
          case ACTION_GOTO:
            topPos = arg;
            // At or past the end, renders backwards from the last char and backs up by what fits:
            // with bookSize 8000 and 700 chars on the page, topPos becomes 7299.
            if (topPos >= bookSize) {
              topPos = bookSize - 1;
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, false);
              topPos = topPos - pageAdvance;
            }
            else {
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, true);
            }
            displayPage();
            break;
          case ACTION_PREV_PAGE:
            // At position 0 the first page is drawn forward; the subtraction below then goes
            // negative and is clamped back to 0.
            if (topPos <= 0) {
              topPos = 0;
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, true);
            }
            else {
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, false);
            }
            topPos = topPos - pageAdvance;
            if (topPos < 0) {
              topPos = 0;
            }
            displayPage();
            break;

          case ACTION_SEARCH:
            // Also handles ACTION_FIND_AGAIN, which has the same value. The scan blocks the worker
            // and moves the searching form's gauge.
            int found = search(arg, searchText);
            if (found == -1) {
              if (searchCancelled) {
                searchingForm.setTitle("Cancelled");
              }
              else {
                searchingForm.setTitle("Not Found");
                gauges[0].setValue(bookSize - 1);
              }
              // On a miss the page stays put, and Cancel is replaced by Ok, whose press reaches
              // commandAction's final refresh.
              searchingForm.removeCommand(cancelCmd);
              searchingForm.addCommand(okCmd);
            }
            else {
              topPos = found;
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, true);
              displayPage();
            }
            break;

          case ACTION_REFRESH:
            displayPage();
            break;

          case ACTION_AUTO_SCROLL:
            // Adopts the page displayPage rendered ahead; it serves both autoscroll and the
            // next-page key.
            topPos = nextTop;
            pageAdvance = nextAdvance;
            displayPage();
            break;
          case ACTION_TICK:
            try {
              Thread.sleep(100);
            } catch (Exception ignore) {}
            long currTick = System.currentTimeMillis();
            // With autoDelay 3, a page turn is posted once 3000 ms pass since lastAutoTick;
            // displayPage resets that time, so manual page turns restart the count.
            if (autoScroll && canHandleInput && lastAutoTick + autoDelay * 1000 < currTick) {
              setAction(ACTION_AUTO_SCROLL, 0);
              lastAutoTick = currTick;
            }
            // Backlight is handled only with the vendor canvas.
            if (hasNokiaCanvas) {
              switch (backlightMode) {
                case 1:
                  canvasHost.setLight(backlightLevel);
                  break;

                case 0:
                  canvasHost.setLight(0);
                  break;

                default:
                  // The timed modes keep the light on while autoscroll is on.
                  if (autoScroll)
                    canvasHost.setLight(backlightLevel);
                  else if (lastKeyTime + 10000 * (backlightMode - 1) < currTick)
                    canvasHost.setLight(0);
                  else
                    canvasHost.setLight(backlightLevel);

                  break;
              }
            }
            break;

          case ACTION_REDRAW_CURRENT:
            // backBuffer holds the page rendered ahead, so showForm posts this to put the current
            // page back before its form closes and ACTION_REFRESH shows the buffer.
            pageAdvance = renderPage(backBuffer.getGraphics(), topPos, true);
            break;
          case ACTION_INIT:
            init();
            // Keeps the splash for up to 2 s, 10 waits of 200 ms, and stops early once a key is
            // pressed.
            for (int i = 0; i < 10; i++) {
              try {
                Thread.sleep(200);
              } catch (Exception ignore) {}
              if (keyTouched)
                break;
            }
            startTime = System.currentTimeMillis();
            splashImage = null;
            // Created only now, from the clip size recorded while painting the splash.
            backBuffer = Image.createImage(clipWidth, clipHeight);
            state = 3;
            // Devices that are neither MIDP 2 nor use the vendor canvas get a Menu command on the
            // canvas.
            if (!isMidp2 && !hasNokiaCanvas) {
              canvasHost.getCanvas().addCommand(menuCmd);
              canvasHost.getCanvas().setCommandListener(this);
            }
            // Reading resumes at the newest bookmark, which is 0 when none has been saved.
            arg = bookmarkPositions[0];
            topPos = arg;
            if (topPos >= bookSize) {
              topPos = bookSize - 1;
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, false);
              topPos = topPos - pageAdvance;
            }
            else {
              pageAdvance = renderPage(backBuffer.getGraphics(), topPos, true);
            }
            displayPage();
            break;
        }
      }
    }
    catch (Exception exception) {
      showFatalError(new String[] {
          "run ", exception.getClass().toString()});
    }
  }

  private void saveSettings() {
    int recNum = 1;
    // Record 1 gets openCount + 1 and record 26 gets openCount; the order must stay in step with
    // loadSettings.
    saveInt(recNum++, openCount + 1);
    for (int i = 0; i < bookmarkSlots; i++) {
      saveInt(recNum++, bookmarkPositions[i]);
      saveString(recNum++, bookmarkNames[i]);
    }

    saveInt(recNum++, backlightMode);
    saveInt(recNum++, backlightLevel);
    saveBoolean(recNum++, rotate);
    saveBoolean(recNum++, wrapWords);
    saveInt(recNum++, lineSpacing);
    saveInt(recNum++, charSpacing);
    saveInt(recNum++, bgRed);
    saveInt(recNum++, bgGreen);
    saveInt(recNum++, bgBlue);
    saveInt(recNum++, fgRed);
    saveInt(recNum++, fgGreen);
    saveInt(recNum++, fgBlue);
    saveBoolean(recNum++, autoScroll);
    saveInt(recNum++, autoDelay);
    saveInt(recNum++, openCount);
    // Stores the reading seconds so far, earlier sessions included.
    saveInt(recNum++, savedSeconds + (int) ((System.currentTimeMillis() - startTime) / 1000L));
    saveString(recNum++, searchText);
  }

  /**
   * Scans forward from startPos for the pattern and returns the index of its first char, or -1 for
   * an empty pattern, a cancel or no match.
   */
  private int search(int startPos, String pattern) {
    int i = 0;
    if (pattern == null || pattern.length() <= 0)
      return -1;
    try {
      Thread.sleep(200);
    } catch (Exception ignore) {}
    // Case-insensitive matching lowercases both the pattern and each text char.
    if (!matchCase) {
        pattern = pattern.toLowerCase();
    }
    char first = pattern.charAt(0);
    int len = pattern.length();
    for (int pos = startPos; pos < bookSize; pos++) {
      char ch = textAt(pos);
      if (!matchCase) {
          ch = Character.toLowerCase(ch);
      }
      if (ch == first) {
        boolean ok = true;
        // Later positions have even less text left, so a first-char hit too close to the end ends
        // the search.
        if(len > bookSize - pos)
          return -1;
        for (int j = 1; j < len; j++) {
          char next = textAt(pos + j);
          if (!matchCase)
            next = Character.toLowerCase(next);
          if (next != pattern.charAt(j)) {
            ok = false;
            break;
          }
        }

        if (ok)
          return pos;
      }
      i++;
      // The progress gauge moves once every 1024 positions.
      if ( (i & 0x3ff) == 0) {
        gauges[0].setValue(pos);
      }
      if (searchCancelled)
        return -1;
    }

    return -1;
  }

  private void initFonts() {
    // init calls this with fontStage -1, which loads the bitmap font; stages 1 to 6 pick system
    // fonts, and stage 6 sets the stage back to -1.
    switch (fontStage++) {
      case 1:
        loadFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        break;

      case 2:
        loadFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        break;

      case 3:
        loadFont(Font.STYLE_PLAIN, Font.SIZE_LARGE);
        break;

      case 4:
        loadFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
        break;

      case 5:
        loadFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        break;

      case 6:
        loadFont(Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontStage = -1;
        break;

      default:
        // bitmap font from the /fontN.dat resources
        useSystemFont = false;
        try {
          // Font data: lineHeight first, then for each of the 16 buckets a length followed by that
          // many ints, then the stream is closed. A failure leaves the buckets read so far.
          lineHeight = readFontValue(0);
          for (int i = 0; i < 16; i++) {
            int cnt = readFontValue(1);
            glyphTable[i] = new int[cnt];
            for (int j = 0; j < cnt; j++)
              glyphTable[i][j] = readFontValue(1);

          }

          readFontValue(2);
        }
        catch (Throwable throwable) {
        }
        break;
    }
  }

  private void saveBoolean(int index, boolean value) {
    // Stored as the text "1" or "0", which loadBoolean reads back.
    if (value) {
      saveInt(index, 1);
    }
    else {
      saveInt(index, 0);
    }
  }

  private void saveInt(int index, int value) {
    saveString(index, Integer.toString(value));
  }

  // a negative index appends a new record
  private void saveString(int index, String strValue) {
    try {
      byte[] data;
      if (strValue == null) {
        // null is stored as one NUL char, which loadString turns back into its default.
        strValue = new String(new char[] {'\0'});
      }
      int len = strValue.length();
      // Two bytes per char, high byte first, matching loadString.
      data = new byte[len << 1];
      for (int i = 0; i < len; i++) {
        char ch = strValue.charAt(i);
        data[i << 1] = (byte) (ch >> 8 & 0xff);
        data[ (i << 1) + 1] = (byte) (ch & 0xff);
      }

      if (index < 0) {
        recordStore.addRecord(data, 0, data.length);
      }
      else {
        recordStore.setRecord(index, data, 0, data.length);
      }
    }
    catch (RecordStoreException exception) {
    }
  }

  private void showAbout() {
    // Info form closed with Ok, which reaches commandAction's final refresh.
    tempForm = new Form("About");
    tempForm.append(new StringItem("Version: ", "mjBookReader " + version + "  \n"));
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Author: ", "John Doe, 2003-2006  \n"));
    tempForm.append(new StringItem("WWW: ", "www.bookreader.example  \n"));
    tempForm.append(new StringItem("Email: ", "info@bookreader.example  \n"));
    showForm(tempForm, FORM_INFO);
  }

  private void showAutoscrollSetup() {
    // commandAction reads choiceGroups[0] and textFields[0] back when Apply is pressed.
    autoscrollForm = new Form("Autoscrolling");
    choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("Autoscrolling", null);
    choiceGroups[0].setSelectedIndex(0, autoScroll);
    autoscrollForm.append(choiceGroups[0]);
    textFields[0] = new TextField("Delay", Integer.toString(autoDelay), 4, TextField.NUMERIC);
    autoscrollForm.append(textFields[0]);
    showForm(autoscrollForm, FORM_APPLY);
  }

  private void showBookmarks() {
    bookmarksForm = new Form("BookMarks");
    choiceGroups[0] = new ChoiceGroup("Saved bookmarks", ChoiceGroup.EXCLUSIVE);
    int bmCount = 0;
    for (int i = 0; i < bookmarkSlots; i++) {
      if (bookmarkPositions[i] > 0) {
        // Percent through the book, e.g. position 2000 of 8000 shows "25%".
        choiceGroups[0].append(bookmarkPositions[i] * 100 / bookSize + "%, "
                + bookmarkNames[i], null);
        bmCount++;
      }
    }

    if (bmCount > 0) {
      choiceGroups[0].setSelectedIndex(0, true);
    }
    bookmarksForm.append(choiceGroups[0]);
    if (bmCount > 0) {
      // GoTo is offered only when a bookmark exists; mode 0 because the commands are added here.
      bookmarksForm.addCommand(gotoCmd);
    }
    bookmarksForm.addCommand(cancelCmd);
    showForm(bookmarksForm, 0);
  }

  private void showDisplaySetup() {
    displayForm = new Form("Display setup");
    choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("Rotate", null);
    choiceGroups[0].setSelectedIndex(0, rotate);
    displayForm.append(choiceGroups[0]);
    choiceGroups[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[1].append("Word wrap", null);
    choiceGroups[1].setSelectedIndex(0, wrapWords);
    displayForm.append(choiceGroups[1]);
    choiceGroups[2] = new ChoiceGroup("Line spacing", ChoiceGroup.EXCLUSIVE);
    choiceGroups[2].append("-1", null);
    choiceGroups[2].append("0", null);
    choiceGroups[2].append("+1", null);
    // The choice indexes mirror lineSpacing and charSpacing + 1; six gauges from 0 to 255 follow.
    choiceGroups[2].setSelectedIndex(lineSpacing, true);
    displayForm.append(choiceGroups[2]);
    choiceGroups[3] = new ChoiceGroup("Char spacing", ChoiceGroup.EXCLUSIVE);
    choiceGroups[3].append("-1", null);
    choiceGroups[3].append("0", null);
    choiceGroups[3].append("+1", null);
    choiceGroups[3].setSelectedIndex(charSpacing + 1, true);
    displayForm.append(choiceGroups[3]);
    gauges[0] = new Gauge("Back color (R)", true, 255, bgRed);
    displayForm.append(gauges[0]);
    gauges[1] = new Gauge("Back color (G)", true, 255, bgGreen);
    displayForm.append(gauges[1]);
    gauges[2] = new Gauge("Back color (B)", true, 255, bgBlue);
    displayForm.append(gauges[2]);
    gauges[3] = new Gauge("Font color (R)", true, 255, fgRed);
    displayForm.append(gauges[3]);
    gauges[4] = new Gauge("Font color (G)", true, 255, fgGreen);
    displayForm.append(gauges[4]);
    gauges[5] = new Gauge("Font color (B)", true, 255, fgBlue);
    displayForm.append(gauges[5]);
    showForm(displayForm, FORM_APPLY);
  }

  /**
   * Replaces the screen with the given messages and an Exit command, and turns key input off.
   */
  public void showFatalError(String details[])
  {
    tempForm = new Form("Fatal error");
    if (details != null) {
      for (int i = 0; i < details.length; i++)
        tempForm.append(details[i]);

    }
    exitCmd = new Command("Exit", Command.EXIT, 10);
    tempForm.addCommand(exitCmd);
    tempForm.setCommandListener(this);
    canHandleInput = false;
    display.setCurrent(tempForm);
  }

  /**
   * Posts ACTION_REDRAW_CURRENT for every form except the searching form. commandAction posts
   * ACTION_SEARCH just before calling showSearching, and setAction overwrites a pending action, so
   * a redraw here would replace the search. Key input stays off until displayPage turns it back
   * on.
   */
  private void showForm(Displayable form, int mode) {
    switch (mode) {
      case FORM_INFO:
        form.addCommand(okCmd);
        break;

      case FORM_APPLY:
        form.addCommand(applyCmd);
        form.addCommand(cancelCmd);
        break;

      default:
        break;
    }
    form.setCommandListener(this);
    canHandleInput = false;
    display.setCurrent(form);
    if(form!=searchingForm)
      setAction(ACTION_REDRAW_CURRENT, 0);
  }

  private void showHelp() {
    tempForm = new Form("Help");
    int index = 0;
    // Each pass takes two entries, label then description; Java evaluates the two index++ left to
    // right.
    for (int i = 0; i < helpItems.length >> 1; i++) {
      tempForm.append(pointImage);
      tempForm.append(new StringItem(helpItems[index++], helpItems[index++] + "\n"));
    }

    showForm(tempForm, FORM_INFO);
  }

  private void showBookInfo() {
    tempForm = new Form("Information");
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Book details: ", bookDetails + "  \n"));
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Book statistics:  ",
        "Size " +
        bookSize + " byte(s), readed " + topPos * 100 / bookSize
        + "%, total reading time "
        + readingTime() + ", book was opend " + openCount + " time(s)  \n"));
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Book maker details: ", makerDetails + "  \n"));
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Font details: ", fontDetails + "  \n"));
    tempForm.append(pointImage);
    String detDetails = "Max paint time " + maxPaintMs +
        " ms, max letters in screen "
        + maxPaintChars;
    // Guarded so that a zero time is not divided by; 900 chars in 45 ms gives 20000 letters per
    // second.
    if (maxPaintMs != 0) {
      detDetails += ", perfomance " + maxPaintChars * 1000 / maxPaintMs + " letters/sec";
    }
    tempForm.append(new StringItem("Statistics: ", detDetails));
      showForm(tempForm, FORM_INFO);
  }

  private void showBacklightSetup() {
    // The setup form is built only with the vendor canvas; the choice index is backlightMode and
    // the gauge runs from 0 to 100.
    if (hasNokiaCanvas) {
      backlightForm = new Form("BackLight setup");
      choiceGroups[0] = new ChoiceGroup("BackLight", ChoiceGroup.EXCLUSIVE);
      choiceGroups[0].append("Always off", null);
      choiceGroups[0].append("Always on", null);
      choiceGroups[0].append("10 sec", null);
      choiceGroups[0].append("20 sec", null);
      choiceGroups[0].append("30 sec", null);
      choiceGroups[0].append("40 sec", null);
      choiceGroups[0].setSelectedIndex(backlightMode, true);
      backlightForm.append(choiceGroups[0]);
      gauges[0] = new Gauge("Brightness (1-100%)", true, 100, backlightLevel);
      backlightForm.append(gauges[0]);
      showForm(backlightForm, FORM_APPLY);
    }
    else {
      tempForm = new Form("BackLight setup");
      tempForm.append(new StringItem("Backlight control works on Nokia phones only", " "));
      showForm(tempForm, FORM_INFO);
    }
  }

  private void showMenu() {
    menuList = new List("Menu", List.IMPLICIT);
    for (int i = 0; i < menuItems.length; i++) {
      menuList.append(menuItems[i], null);
    }
    menuList.addCommand(selectCmd);
    menuList.addCommand(cancelCmd);
    // On MIDP 2, selecting an item fires selectCmd directly.
    if (isMidp2)
      menuList.setSelectCommand(selectCmd);
    showForm(menuList, 0);
    // Stamped after showForm; commandAction uses it for the 400 ms guard.
    menuOpenedAt = System.currentTimeMillis();
  }

  private void showNavigator() {
    navigatorForm = new Form("Navigator");
    choiceGroups[0] = new ChoiceGroup("Go to", ChoiceGroup.EXCLUSIVE);
    choiceGroups[0].append("First page", null);
    choiceGroups[0].append("Last page", null);
    choiceGroups[0].append("Position (%)", null);
    // "Position (%)" is preselected, with the field prefilled with the current percent.
    choiceGroups[0].setSelectedIndex(2, true);
    navigatorForm.append(choiceGroups[0]);
    textFields[0] = new TextField(null, Integer.toString(topPos * 100 / bookSize), 5,
        TextField.NUMERIC);
    navigatorForm.append(textFields[0]);
    navigatorForm.addCommand(gotoCmd);
    navigatorForm.addCommand(cancelCmd);
    showForm(navigatorForm, 0);
  }

  private void showSearching(int pos) {
    searchingForm = new Form("Searching for");
    // The gauge runs from 0 to bookSize - 1 and search moves it as it scans.
    gauges[0] = new Gauge(searchText, false, bookSize - 1, pos);
    searchingForm.append(gauges[0]);
    searchingForm.addCommand(cancelCmd);
    showForm(searchingForm, 0);
  }

  // shows the prepared page, then renders the following one ahead
  private int displayPage() {
    display.setCurrent(canvasHost.getCanvas());
    // The wait releases the backBuffer lock so paintOffscreen can take it, copy the image and
    // notify.
    synchronized (backBuffer) {
      try {
        repaintRequested = true;
        canvasHost.getCanvas().repaint();
        backBuffer.wait();
      }
      catch (Exception exception) {
      }
    }
    // Resets the autoscroll timer and turns key input back on.
    lastAutoTick = System.currentTimeMillis();
    canHandleInput = true;

    nextTop = topPos+pageAdvance;
    // backBuffer now holds the following page, not the one on screen.
    nextAdvance = renderPage(backBuffer.getGraphics(), nextTop, true);
    return nextAdvance;
  }

  private void showSearch() {
    searchForm = new Form("Search");
    // Prefilled with the last search text, which is null when none has been stored.
    textFields[0] = new TextField("Find Text", searchText, 40, TextField.ANY);
    searchForm.append(textFields[0]);
    choiceGroups[0] = new ChoiceGroup("Search options", ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("From start of book", null);
    choiceGroups[0].append("Match case", null);
    choiceGroups[0].setSelectedIndex(0, searchFromStart);
    choiceGroups[0].setSelectedIndex(1, matchCase);
    searchForm.append(choiceGroups[0]);
    showForm(searchForm, FORM_APPLY);
  }

  private void showDateTime() {
    Calendar calendar = Calendar.getInstance();
    tempForm = new Form("Date and Time");
    calendar.setTime(new Date());
    // Calendar.MONTH counts from 0, hence the + 1.
    String sDate = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." +
        twoDigits(calendar.get(Calendar.MONTH) + 1) +
        "." + calendar.get(Calendar.YEAR);
    tempForm.append(new StringItem("Date: ", sDate + "\n"));
    String sTime = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
        twoDigits(calendar.get(Calendar.MINUTE)) +
        ":" +
        twoDigits(calendar.get(Calendar.SECOND));
    tempForm.append(new StringItem("Time: ", sTime + "\n"));
    tempForm.append(pointImage);
    tempForm.append(new StringItem("Total reading time: ", readingTime() + "\n"));
    tempForm.append(new StringItem("Book was opened: ", openCount + " time(s)\n"));
    showForm(tempForm, FORM_INFO);
  }

  /**
   * Nothing is done here; construction and ACTION_INIT do the setup.
   */
  public void startApp() {
  }

}
