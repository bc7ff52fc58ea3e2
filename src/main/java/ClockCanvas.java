/*
 * Draws a scrollable world map of UTC zones on a MIDP Canvas, with a city pointer, local-time
 * labels and a two-clock comparison view, and runs the option lists and forms that search, select,
 * edit, add and remove cities. Key presses and commands set the mode field and the shared view
 * state: curX/curY, targetX/targetY, srcCity and referenceCity. For a move, buildPath fills
 * pendingRoute with four frames and sets animStep to 4. The background loop in run then copies one
 * frame per tick into the view state and calls safeRepaint; paint decrements animStep and clears
 * isBusy, which run waits on before it sleeps. paint picks tiles through computeTileOrigin, loads
 * them through MapData with a small cache and readData, and rewrites each tile's PNG palette in
 * applyPalette so the shown offset's zone stands out. An edit goes from the edit form through a
 * confirm form into location picking, and saveEdited stores the chosen map point.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The Canvas sub-class, the one doing all the work.
 */

public class ClockCanvas extends Canvas implements Runnable, CommandListener
{

/*******************************************************************************************/

  // Constants
/*******************************************************************************************/

  // Animation control
  public    static Thread timerThread;
  /**
   * Handshake between painting and the loop in run: safeRepaint and paint set it, the end of paint
   * clears it, and run polls it every 50 ms before sleeping, so no new frame is queued while one
   * is still being painted.
   */
  private   boolean isBusy = false;

  // Timing interval for the animation thread
  private   static int TIMER_DELAY = 250;

/*******************************************************************************************/

  // Commands
/*******************************************************************************************/

  // Generic commands
  private   Command cmd_Confirm  = new Command(StringTable.get(33, null), Command.OK, 0);
  private   Command cmd_Exit     = new Command(StringTable.get(26, null), Command.EXIT, 0);
  private   Command cmd_Back     = new Command(StringTable.get(8, null), Command.BACK, 0);

  // Commands for special use only
  private   Command cmd_Map      = new Command(StringTable.get(42, null), Command.OK, 0);
  /**
   * All special commands share type OK and priority 0, so the handlers tell them apart by
   * identity, not by type.
   */
  private   Command cmd_Options  = new Command(StringTable.get(34, null), Command.OK, 0);
  private   Command cmd_Search   = new Command(StringTable.get(39, null), Command.OK, 0);
  private   Command cmd_Save     = new Command(StringTable.get(38, null), Command.OK, 0);
  private   Command cmd_Add      = new Command(StringTable.get(41, null), Command.OK, 0);


/*******************************************************************************************/

  // Member variables
/*******************************************************************************************/

  // Array to store scale of all modes
  private   boolean [] zoomed = {true, true, true, true, true};

  // Current mode: 0 = city map, 1 = travel, 2 = location picking, 3 = clock comparison, 4 = comparison map
  public    int mode = 0;

  // Route navigation
  int [][] pendingRoute;
  /**
   * Frames left in the current pendingRoute animation. run shows row 4-animStep while the value is
   * positive, and every paint decrements it, so starting at 4 walks rows 0 to 3; zero or below
   * means idle.
   */
  int       animStep   = -1;
  int       curX, curY;                   // Current view position on the map
  /**
   * Map position of the pointer. drawPointer places it relative to curX/curY, and drawLabels uses
   * its y to put the labels above or below the centre.
   */
  int       targetX;
  int       targetY;

  // Generic UTC region navigation
  City      srcCity;                      // Displayed city
  City      referenceCity;                // Center of the view
  /**
   * Map y where the view stays while browsing cities that fit on screen; -1 means no latch, and
   * isInView and animateTo then use referenceCity.mapY.
   */
  int       latchedY     = -1;

  // City shown before entering travel mode
  City      tripStartCity;
  /**
   * Set when the next city already fits in the view: run then moves only the pointer to srcCity,
   * paint clears the flag after one frame, and keyPressed ignores keys while it is set.
   */
  boolean   Jump         = false;

  // Location picking
  boolean   CursorMoved  = false;
  /**
   * Cursor step in map pixels while picking a location. moveCursorByKey doubles it when zoomed,
   * because zoomed views halve map coordinates, so the step on screen stays 16 pixels.
   */
  int       gridStep     = 16;
  int       selectedX    = -1;            // View center
  int       selectedY    = -1;
  int       prevCurX     = -1;            // Cursor position
  int       prevCurY     = -1;

  // Edit related data
  boolean   isEdit;
  /**
   * City being added or edited. handleEdit sets it, the edit form refills from it on return, and
   * saveEdited writes the picked map point into it; null makes the edit form start from the
   * current city, or empty when adding.
   */
  City      editModel;

  // Comparison
  private   static City homeCity;
  /**
   * The two compared cities are static. drawClock reads both without null checks, so
   * showClockCompare fills them before it enters mode 3.
   */
  private   static City comparedCity;
  private   boolean homeClockActive = true;   // True while the home clock is active

  // Cities displayed before the comparison started
  City      savedCity;
  /**
   * View state saved on the first entry into clock comparison. goBack restores and clears it, and
   * a null savedCity tells showClockCompare to capture a fresh pair.
   */
  City      savedReference;
  /**
   * When true, showClockCompare keeps comparedCity instead of resetting it from the saved or
   * current city. setActiveClockCity sets it; navigation on the city map and selecting a city
   * clear it.
   */
  boolean   comparedCityLocked = false;

  // UTC offset shown during the animation
  int       curOffset;

  // For icon display
  static Image dstIcon;

  // Time format: true shows the 24-hour clock, false the 12-hour clock with AM/PM
  public    static boolean twentyFourHour;

  // Number and ID of all screens
  final int
    INFO_SCREEN = 0,
    MENU_SCREEN = 1,
    SEARCH_SCREEN = 2,
    EDIT_SCREEN = 3,
    ADD_SCREEN = 4,
    DELETE_SCREEN = 5,
    ZONE_OPTIONS_SCREEN = 6,
    TIME_FORMAT_SCREEN = 7,
    ABOUT_SCREEN = 8,
    COMPARE_OPTIONS_SCREEN = 9,
    LOCATION_OPTIONS_SCREEN = 10
  ;

  // Tile layout, tiles retrieved, and relative coordinates in those tiles for the screen center
  int         classification;
  /**
   * pos is the tile column and row and offset is the screen point where computeTileOrigin anchors
   * them. classification 0 to 3 says whether one tile, two side by side, two stacked or four tiles
   * are needed.
   */
  int [] pos       = {0, 0};		// (x, y)
  int [] offset    = {0, 0};		// (x, y)

  // Loading optimization - Cache of data from resource files
  int         cacheSize  = 4;
  /**
   * Parallel vectors forming a first-in, first-out cache of raw tile bytes keyed by resource path.
   * MapData drops index 0, the oldest entry, once cacheSize entries are held.
   */
  Vector      cache      = new Vector();
  Vector      cacheNames = new Vector();

/*******************************************************************************************/

  // Display/drawing control structures
  final public static int[][] WIDE_OFFSET_RANGES =
  {
     {45, 51},
     {16, 172},
     {93, 181},
     {106, 217},
     {191, 275},
     {254, 339},
     {299, 377},
     {354, 352},
     {307, 495},
     {462, 549},
     {509, 618},
     {573, 678},
     {624, 752},
     {679, 733},
     {664, 723},
     {732, 761},
     {731, 779},
     {756, 816},
     {790, 816},
     {737, 818},
     {823, 850},
     {774, 899},
     {770, 960},
     {872, 993},
     {938, 978},
     {970, 1020},
     {976, 1052},
     {1027, 1137}
  };

  /**
   * Each row is the left and right map x of the zone whose offset has the same index in
   * utcOffsets, here for the zoomed half-size map; WIDE_OFFSET_RANGES holds the full-size spans.
   * Both, utcOffsets and PALETTES have 28 rows and must stay aligned by index.
   */
  final public static int[][] ZOOMED_OFFSET_RANGES =
  {
     {15, 17},
     {5, 57},
     {31, 60},
     {35, 72},
     {64, 92},
     {85, 113},
     {100, 126},
     {118, 117},
     {102, 165},
     {154, 183},
     {170, 206},
     {191, 226},
     {208, 251},
     {226, 244},
     {221, 241},
     {244, 254},
     {244, 260},
     {252, 272},
     {263, 272},
     {247, 273},
     {274, 283},
     {258, 300},
     {257, 320},
     {291, 331},
     {313, 326},
     {323, 340},
     {325, 351},
     {342, 379}
  };

  /**
   * UTC offsets in minutes, ascending. An offset's index picks its row in the range and palette
   * tables, and getOffsetRange relies on the ascending order to find the next larger offset.
   */
  final public static int [] utcOffsets = {-600, -540, -480, -420, -360, -300, -240, -210, -180,
                                             0,  60,  120,  180,  210,  240,  270,  300,  330,  345,
                                           360,  390,  420,  480,  540,  570,  600,  660,  720};

  private   static int waitingOffsetVariable = -1;
  private   static Image currentImage = null;
  private   static boolean flipFlop = false;

/*******************************************************************************************/

  // Lookup table for the CRC-32 calculation
  static int CRCTable [] = new int [256];
  static {
    int i, j, k;

    // Standard reflected CRC-32 table: each entry is its byte index shifted right eight times,
    // XORed with the polynomial 0xEDB88320 whenever the bit shifted out is 1.
    for (i = 0; i < 256; i++) {
      k = i;
      for (j = 0; j < 8; j++) {
        if ((k & 1) != 0) {
          k = ((k >>> 1) ^ 0xEDB88320);
        } else {
          k = k >>> 1;
        }
      }
      CRCTable [i] = k;
    }
  }

  // Land color of each UTC offset in the map palettes
  /*     { R,   G,   B },    */
  static byte [] [] PALETTES = {
    {0x66, (byte)0xCC, 0x33},               // -10:00
    {(byte)0x99, (byte)0xFF, (byte)0x99},   // -9:00
    {0x33, (byte)0xFF, 0x00},               // -8:00
    {0x00, (byte)0x99, 0x00},               // -7:00
    {0x66, (byte)0xFF, 0x66},               // -6:00
    {0x33, (byte)0xCC, 0x00},               // -5:00
    {(byte)0x99, (byte)0xFF, 0x66},         // -4:00
    {0x33, (byte)0x99, 0x00},               // -3:30
    {0x33, (byte)0xFF, 0x33},               // -3:00
    {0x00, (byte)0xFF, 0x00},               // 0:00
    {0x33, 0x66, 0x00},                     // +1:00
    {(byte)0x99, (byte)0xFF, 0x33},         // +2:00
    {0x00, (byte)0xFF, 0x33},               // +3:00
    {0x00, (byte)0x99, 0x33},               // +3:30
    {0x33, 0x66, 0x33},                     // +4:00
    {0x00, 0x66, 0x33},                     // +4:30
    {(byte)0x99, (byte)0xFF, 0x00},         // +5:00
    {0x33, (byte)0x99, 0x33},               // +5:30
    {0x00, (byte)0xCC, 0x00},               // +5:45
    {0x33, (byte)0xFF, 0x66},               // +6:00
    {0x00, (byte)0xFF, 0x66},               // +6:30
    {0x66, (byte)0xCC, 0x00},               // +7:00
    {(byte)0x99, (byte)0xCC, 0x33},         // +8:00
    {0x33, (byte)0xCC, 0x66},               // +9:00
    {0x66, (byte)0xFF, 0x33},               // +9:30
    {0x00, (byte)0xCC, 0x33},               // +10:00
    {(byte)0x99, (byte)0xCC, 0x00},         // +11:00
    {0x66, (byte)0xFF, 0x00}                // +12:00
  };

/*******************************************************************************************/

  // Screens
/*******************************************************************************************/

  private   City localCity;

  private   Form     infoForm;      // Information about current city
  /**
   * Each screen is rebuilt whenever it is shown, and commandAction tells screens apart by
   * comparing the displayable with these fields.
   */
  private   TextBox  searchBox;
  private   List     searchResultsList;
  private   Form     editForm;
  private   Form     deleteForm;
  private   List     zoneOptionsList;
  private   TextBox  addSearchBox;
  private   List     timeSelectionList;
  private   Form     aboutForm;
  /**
   * Edit form inputs, rebuilt by every showEditForm call and read by hasEmptyFields,
   * validateOffset and handleEdit.
   */
  private   TextField nameField, labelField, codeField, utcField;
  /**
   * Two DST start and end pairs: indexes 0 and 1 form one pair, 2 and 3 the other. Each pair must
   * be set together and in date order.
   */
  private   DateField[] dstFields;
  /**
   * Holds "edit" or "add", so handleEdit knows whether the saved model replaces the current city
   * or is inserted.
   */
  private   String   editMode;
  private   List     compareOptionsList;
  private   List     locationOptionsList;
  private   List     mainMenu;
  private   Form     editConfirmForm;

/*******************************************************************************************/

  public    ClockCanvas() {
    // localCity starts as City's current city, and openScreen refreshes it before each form is
    // built.
    localCity = City.getCurrent();
    try {
      dstIcon = Image.createImage("/icons/dst.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.addCommand(cmd_Options);
    this.addCommand(cmd_Exit);
    setCommandListener(this);
    // The animation thread starts last; run first centres the view on the current city through
    // referenceCity.
    timerThread = new Thread(this);
    timerThread.start();
  }

/*******************************************************************************************/

  //  Listener of the main screen trigger the appropriate command response
/*******************************************************************************************/
  public void commandAction (Command comm, Displayable disp) {

    // Screen-specific command management
    if (disp == infoForm)                      handleInfo(comm);
    else if (disp == mainMenu)                 handleMainMenu(comm);
    else if (disp == searchBox)                handleSearch(comm);
    else if (disp == searchResultsList)        handleSearchResults(comm);
    else if (disp == editForm)                 handleEdit(comm);
    else if (disp == deleteForm)               handleDeleteConfirm(comm);
    else if (disp == zoneOptionsList)          handleZoneMenu(comm);
    else if (disp == addSearchBox)             handleAddSearch(comm);
    else if (disp == timeSelectionList)        handleTimeFormat(comm);
    else if (disp == aboutForm)                handleAbout(comm);
    else if (disp == compareOptionsList)       handleCompareOptions(comm);
    else if (disp == locationOptionsList)      handleLocationOptions(comm);
    else if (disp == editConfirmForm)          handleEditConfirm(comm);
    else if (comm == cmd_Exit)    { WorldClockMIDlet.instance.exitApp(); }
    else if (comm == cmd_Confirm) { showHome(); }
    else if (comm == cmd_Back)    { goBack(); }
    else if (comm == cmd_Map)     { showCompareMap(); }
    else if (comm == cmd_Options)
    {
      // Screens are matched before commands because cmd_Back sits on several of them; only the
      // canvas's own commands reach this tail. cmd_Options opens the current mode's options. Clock
      // comparison needs no case because showClockCompare never adds cmd_Options.
      switch (mode) {
        case 0: openScreen(MENU_SCREEN); break;
        case 1: openScreen(ZONE_OPTIONS_SCREEN); break;
        case 2: openScreen(LOCATION_OPTIONS_SCREEN); break;
        case 4: openScreen(COMPARE_OPTIONS_SCREEN); break;
      }
    }
  }

  /**
   * Back from the canvas depends on mode: travel returns to the city shown before the trip,
   * picking reopens the form, and both comparison modes restore the cities saved on entering
   * comparison.
   */
  private void goBack() {
    switch (mode) {
    case 1:
      // When City reports no selected city, the MIDlet's form is shown and the canvas state is
      // left unchanged.
      if (City.hasNoSelection())
      {
        WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.instance.buildForm());
        break;
      }
      if (tripStartCity != null) {
        City.setCurrent(tripStartCity);
        referenceCity();
      }
      showHome();
      break;
    case 2:
      // Clearing the cursor makes the next showLocationPicking start again from editModel, and the
      // reopened form refills from editModel too.
      resetCursor();
      if (isEdit) { openScreen(EDIT_SCREEN); } else { openScreen(ADD_SCREEN); }
      break;
    case 3:
      // Restores the city and the view centre from before comparison, then clears the saved pair
      // so the next comparison captures a new one.
      City.setCurrent(savedCity);
      srcCity = savedCity;
      referenceCity = savedReference;
      curX = viewX(referenceCity);
      curY = referenceCity.mapY;
      targetX = srcCity.mapX;
      targetY = srcCity.mapY;
      savedCity = null;
      savedReference = null;
      showHome();
      break;
    case 4:
      // The saved city is made current and savedCity cleared. showClockCompare then captures this
      // same city as its restore point, so a later Back from the clocks still returns to where
      // comparison began.
      City.setCurrent(savedCity);
      srcCity = savedCity;
      referenceCity = savedReference;
      savedCity = null;
      savedReference = null;
      showClockCompare();
      break;
    }
  }

  /**
   * MIDP ignores removal of a command that is not present, so each show method can clear
   * everything and then add only its own set.
   */
  private void clearCommands() {
    this.removeCommand(cmd_Confirm);
    this.removeCommand(cmd_Exit);
    this.removeCommand(cmd_Back);
    this.removeCommand(cmd_Map);
    this.removeCommand(cmd_Options);
  }

  /**
   * Flips the zoom of the current mode and re-centres. The map modes centre on srcCity's zone and
   * latch y at the pointer so the view does not jump vertically; picking centres on the cursor.
   * Clock comparison has no case.
   */
  public   void toggleScale() {
    zoomed[mode] = ! zoomed[mode];
    switch (mode) {
    case 0:
      curX = viewX(srcCity);
      curY = targetY;
      referenceCity = srcCity;
      latchedY = targetY;
      showHome();
      break;
    case 1:
      curX = viewX(srcCity);
      curY = targetY;
      referenceCity = srcCity;
      latchedY = targetY;
      showTravel();
      break;
    case 2:
      // In picking the view, pointer and selection all move to the cursor, so the cursor starts at
      // screen centre after the scale change.
      curX = prevCurX;
      curY = prevCurY;
      targetX = prevCurX;
      targetY = prevCurY;
      selectedX = prevCurX;
      selectedY = prevCurY;
      showLocationPicking();
      break;
    case 4:
      curX = viewX(srcCity);
      curY = targetY;
      referenceCity = srcCity;
      latchedY = targetY;
      showCompareMap();
      break;
    }
  }

  /**
   * Re-shows the canvas in its current mode so the commands match. Mode 3 has no case, so nothing
   * is redrawn there.
   */
  public   void refreshMode() {

    switch (mode) {
      case 0:
        showHome(); break;
      case 1:
        showTravel(); break;
      case 2:
        showLocationPicking(); break;
      case 4:
        showCompareMap(); break;
    }
  }

  /**
   * In picking mode a searched city only moves the cursor and view to its map point, and the
   * current city is unchanged; in the other cases the city becomes current and the view is centred
   * on it.
   */
  public   void selectZone (City city) {
    switch (mode) {
    case 0:
      City.setCurrent(city);
      referenceCity();
      showHome();
      break;
    case 1:
      City.setCurrent(city);
      referenceCity();
      showTravel();
      break;
    case 2:
      curX = city.mapX;
      curY = city.mapY;
      targetX = curX;
      targetY = curY;
      prevCurX = curX;
      prevCurY = curY;
      selectedX = curX;
      selectedY = curY;
      showLocationPicking();
      break;
    case 4:
      City.setCurrent(city);
      referenceCity();
      showCompareMap();
      break;
    }
  }

  /**
   * View fields are left as they are; callers set them first, often through referenceCity.
   */
  public   void showHome() {
    clearCommands();
    this.addCommand(cmd_Options);
    this.addCommand(cmd_Exit);
    mode = 0;
    safeRepaint();
  }

  /**
   * Re-centres every view field on City's current city: the view x comes from viewX, so it sits at
   * the zone centre, and the pointer sits on the city.
   */
  public   void referenceCity() {
    srcCity = City.getCurrent();
    referenceCity = srcCity;
    curX = viewX(referenceCity);
    curY = referenceCity.mapY;
    targetX = referenceCity.mapX;
    targetY = curY;
  }


  public   void showTravel() {
    // Zoom resets to zoomed only on entering travel, not when travel is shown again from its
    // options.
    if (mode != 1) { zoomed[1] = true; }
    clearCommands();
    this.addCommand(cmd_Options);
    this.addCommand(cmd_Back);
    mode = 1;
    safeRepaint();
  }

  public   void showLocationPicking() {
    // prevCurX of -1 marks a fresh picking session (see resetCursor). Only then are the view and
    // cursor placed; later calls keep the user's position.
    if (prevCurX == -1) {
      zoomed[2] = true;
      mode = 2;
      latchedY = -1;
      srcCity = editModel;
      referenceCity = srcCity;
      // The model carries the current city's map point from handleEdit, so an edit starts on that
      // point and an addition starts at the centre of its offset's zone, at that city's y.
      curX = isEdit ? referenceCity.mapX : zoneCenterX(referenceCity.utcOffset);
      curY = referenceCity.mapY;
      targetX = curX;
      targetY = curY;
      prevCurX = curX;
      prevCurY = curY;
      selectedX = prevCurX;
      selectedY = prevCurY;
    }
    clearCommands();
    this.addCommand(cmd_Options);
    this.addCommand(cmd_Back);
    safeRepaint();
  }

  // The edit result must be kept until the user decided what to do with it
  public   void setEditModel(City editModel, boolean isEdit) {
    this.editModel = editModel;
    this.isEdit = isEdit;
  }

  /**
   * Must run while a picking session is active, because prevCurX/prevCurY hold the chosen point;
   * resetCursor then ends the session.
   */
  public   void saveEdited() {
    editModel.mapX = prevCurX;
    editModel.mapY = prevCurY;
    if (isEdit)    City.replaceCurrent(editModel);
    else           City.insertCity(editModel);
    // The sort order is updated after both replace and insert.
    City.updateSortOrder(editModel);
    resetCursor();
    showHome();
  }

  public   void resetCursor() {
    prevCurX = -1;
    prevCurY = -1;
  }

  public   void showCompareMap() {

    clearCommands();
    this.addCommand(cmd_Options);
    this.addCommand(cmd_Back);
    // The view is placed only when coming from another mode, so showing the map again from its
    // options keeps the scroll position and zoom.
    if (mode != 4) {
      srcCity = homeClockActive ? homeCity : comparedCity;
      referenceCity = homeClockActive ? homeCity : comparedCity;
      curX = viewX(referenceCity);
      curY = referenceCity.mapY;
      targetX = srcCity.mapX;
      targetY = srcCity.mapY;
      zoomed[4] = true;
    }
    mode = 4;
    safeRepaint();
  }

/*******************************************************************************************/

  // Take the displayed city for the active clock and show the comparison
/*******************************************************************************************/

  public   void setActiveClockCity() {
    // Gives the city shown on the map to the active clock. Locking the compared clock keeps
    // showClockCompare from replacing it.
    if (homeClockActive)
      homeCity = srcCity;
    else {
      comparedCity = srcCity;
      comparedCityLocked = true;
    }
    showClockCompare();
  }

  public   void showClockCompare() {
    // Home defaults to City's selected city. Unless it is locked, the compared clock takes the
    // city shown before comparison, or the current city.
    if (homeCity == null) {
      homeCity = City.getSelectedCity();
    }
    if (!comparedCityLocked) {
      if (savedCity != null) comparedCity = savedCity;
      else comparedCity = City.getCurrent();
    }
    // Remember the displayed city so that it can be restored on the way back
    if (savedCity == null) {
      savedCity = srcCity;
      savedReference = referenceCity;
    }
    // The view always centres on the home city here, whichever clock is active; handleClockKey and
    // showCompareMap move it to the active one.
    srcCity = homeCity;
    referenceCity = homeCity;
    curX = viewX(referenceCity);
    curY = referenceCity.mapY;
    targetX = curX;
    targetY = curY;
    clearCommands();
    this.addCommand(cmd_Map);
    this.addCommand(cmd_Back);
    mode = 3;
    safeRepaint();
  }

  /**
   * -1 stands for no home city in both directions.
   */
  public   static int getHomeIndex() { int nIdx = -1; if (homeCity != null) nIdx = City.indexOfCity(homeCity); return nIdx; }

  public   static void setHomeIndex(int nHome) { if (nHome != -1) homeCity = City.getCity(nHome); else homeCity = null; }

/*******************************************************************************************/

  // Animation loop
/*******************************************************************************************/
  public  void run () {

    // Initialize from the current city
    referenceCity();

    // startTime marks the start of each pass, and each branch resets it just before painting so
    // sleepTime measures the paint work.
    long startTime = 0;
    long stopTime = 0;
    long sleepTime = 0;

    // Minute of the last paint; the idle branch repaints only when the clock's minute differs.
    int Min = 0;

    while(true) {

      // Priority: a running route animation, then a pointer jump, then a cursor move, otherwise a
      // minute check. paint consumes the first three by decrementing animStep and clearing Jump
      // and CursorMoved. Since animStep counts 4 down to 1, rows 0 to 3 are shown in order about
      // TIMER_DELAY apart.
      if (animStep > 0) {
        // Animate one step
        curX = pendingRoute [4-animStep][0];
        curY = pendingRoute [4-animStep][1];
        targetX = pendingRoute [4-animStep][2];
        targetY = pendingRoute [4-animStep][3];
        startTime = System.currentTimeMillis();
        Min = getMinutes();
        safeRepaint();
      } else if (Jump) {
        // Paint the target city directly
        targetX = srcCity.mapX;
        targetY = srcCity.mapY;
        startTime = System.currentTimeMillis();
        Min = getMinutes();
        safeRepaint();
      } else if (CursorMoved) {
        // Move the cursor without moving the map
        curX = selectedX;
        curY = selectedY;
        targetX = prevCurX;
        targetY = prevCurY;
        startTime = System.currentTimeMillis();
        Min = getMinutes();
        safeRepaint();
      } else {
        // Just wait for the minute to change
        int newMin = getMinutes();
        if (Min != newMin) {
          startTime = System.currentTimeMillis();
          Min = newMin;
          safeRepaint();
        }
      }

      // Waits for paint to finish before timing the sleep; the loop stays here until paint clears
      // the flag.
      while (isBusy) {
        try { Thread.sleep(50); }  catch (Exception ex) {}
      }

      stopTime = System.currentTimeMillis();
      // Example: painting took 80 ms, so sleepTime is 250 - 80 = 170; work over 250 ms gives no
      // sleep at all.
      sleepTime = TIMER_DELAY - (stopTime-startTime);
      if (sleepTime <= 0) {
        sleepTime = 0;
      }
      try { Thread.sleep(sleepTime); }  catch (Exception ex) {}

      // Restarting the clock here makes the idle branch poll the minute about every TIMER_DELAY
      // ms.
      startTime = System.currentTimeMillis();
    }
  }

  // Get current time
  public  int getMinutes() {
      // Local minute from the device clock, used only to detect that a minute has passed.
      return( Calendar.getInstance().get(Calendar.MINUTE) );
  }

  // Call repaint() & tell caller to wait
  public    void safeRepaint() {
      // isBusy is set before repaint, so run waits for the paint even if the platform serves
      // repaint later.
      isBusy = true;
      repaint();
  }

  // ************************************************************************************
  //    Drawing the map, the clocks and the labels
  // ************************************************************************************

  public  void paint(Graphics g) {

    final int w = getWidth();

    isBusy = true;

    // Overall background
    g.setColor( 0xFFFFFF );
    g.fillRect( 0, 0, w, getHeight() );
    g.setColor(0);

    // Mode 3 draws only the two clocks; every other mode draws the map.
    if (mode == 3) drawClock(g);
    else
    {
      // Travel mode shows a placeholder instead of a time.
      String Time = (mode == 1) ? "----" : City.formatTime(srcCity.getLocalTime());
      int utcOffset = srcCity.utcOffset;
      boolean useDst = srcCity.inDst;
      // While animStep is 4 or 3 (the first two frames) the map keeps curOffset, which
      // handleNavKey saved from the city being left, so that zone stays highlighted; from the
      // third frame on the new city's zone is highlighted. Picking always uses the model's own
      // offset.
      drawZone(g, curX, curY, targetX, targetY, Time, ((animStep > 2) && (mode != 2)) ? curOffset : utcOffset, useDst);
    }

    // Ready for more requests
    animStep--;
    isBusy = false;
    Jump = false;
    CursorMoved = false;
  }

  // *********************************************************************************
  // Keys
  // *********************************************************************************
  protected void keyPressed(int keyCode)
  {
    // Keys are frozen while an animation is in progress
    if ((animStep > 0) || Jump || CursorMoved) {
      return;
    }

    // Star toggles zoom and any digit opens search, except in clock comparison, where keys go only
    // to handleClockKey.
    if (mode != 3)
      switch(keyCode) {
        case KEY_STAR:          toggleScale(); return;

        case KEY_NUM0:  case KEY_NUM1:  case KEY_NUM2:  case KEY_NUM3:  case KEY_NUM4:  case KEY_NUM5:  case KEY_NUM6:  case KEY_NUM7:  case KEY_NUM8:  case KEY_NUM9: openScreen(SEARCH_SCREEN); return;
      }

    // Mode depending treatment
    switch (mode)
    {
      case 0: handleNavKey(keyCode); break;
      case 1: handleNavKey(keyCode); break;
      case 2: moveCursorByKey(keyCode); break;
      case 3: handleClockKey(keyCode); break;
      case 4: handleNavKey(keyCode); break;
    }
  }


  /**
   * Up or down switches the active clock and points the map view fields at that clock's city,
   * ready for showCompareMap; any other key only repaints.
   */
  protected   void handleClockKey(int keyCode) {

    switch (getGameAction(keyCode)) {
      case UP: case DOWN:
        // Toggle the active clock
        homeClockActive = !homeClockActive;
        srcCity = homeClockActive ? homeCity : comparedCity;
        referenceCity = homeClockActive ? homeCity : comparedCity;
        curX = viewX(referenceCity);
        curY = referenceCity.mapY;
        targetX = srcCity.mapX;
        targetY = srcCity.mapY;
        break;
    }

    safeRepaint();
  }


  protected   void moveCursorByKey(int keyCode)
  {
    // Zoomed maps halve coordinates, so 32 map pixels are still 16 on screen.
    int delta = zoomed[mode] ? gridStep*2 : gridStep;
    int nextCurX = prevCurX, nextCurY = prevCurY;
    int nextSelectedX = selectedX, nextSelectedY = selectedY;
    boolean rightward = true;

    switch (getGameAction(keyCode))
    {
      case UP:     nextCurY = prevCurY - delta < 0 ? 0 : prevCurY - delta; break;
      // x wraps around the 1152-wide map: from x 10, a left step of 16 gives 10 - 16 + 1152 =
      // 1146. y stops at 0 and 575 instead.
      case LEFT:   nextCurX = prevCurX - delta < 0 ? prevCurX - delta + 1152 : prevCurX - delta; rightward = false; break;
      case RIGHT:  nextCurX = prevCurX + delta < 1152 ? prevCurX + delta : prevCurX + delta - 1152; break;
      case DOWN:   nextCurY = prevCurY + delta > 575 ? 575 : prevCurY + delta; break;
    }

    // Calculate distance
    int DifX = Math.abs(selectedX - nextCurX);
    // Distance the short way round: selectedX 1140 and cursor 20 give 1120, folded to 1152 - 1140
    // + 20 = 32.
    if (DifX > 576)  DifX = 1152 - Math.max(nextCurX, selectedX) + Math.min(nextCurX, selectedX);

    int DifY = Math.abs(nextCurY - selectedY);
    // No vertical scrolling at the top and bottom edges of the map
    if ((zoomed[mode] ? selectedY/2 : selectedY) <= 78 && nextCurY < 78)   DifY = 0;
    // The edge test uses the view centre in tile pixels (halved when zoomed) but the cursor in map
    // pixels.
    if ((zoomed[mode] ? 288 : 576) - (zoomed[mode] ? selectedY/2 : selectedY) <= 78 && nextCurY > 573) DifY = 0;

    // Thresholds are in map pixels; 206 zoomed is 103 on screen, just inside the 104-pixel half
    // width. Example, unzoomed: view at 500, cursor at 590, a right step to 606 gives DifX 106 >
    // 102, so the view re-centres on 606 over four frames.
    if (DifX > (zoomed[mode] ? 206 : 102)) {
      nextSelectedX = nextCurX;
      buildPath(selectedX, selectedY, nextSelectedX, nextSelectedY, prevCurX, prevCurY, nextCurX, nextCurY, rightward);
      animStep = 4;
    } else if (DifY > (zoomed[mode] ? 154 : 76)) {
      nextSelectedY = nextCurY;
      // The new vertical centre is clamped so the view never needs rows above 0 or below the map
      // bottom: between 78 and 498 unzoomed, between 156 and 420 zoomed.
      if (nextCurY < (zoomed[mode] ? 156 : 78)) nextSelectedY = (zoomed[mode] ? 156 : 78);
      if (nextCurY > 576 - (zoomed[mode] ? 156 : 78)) nextSelectedY = 576 - (zoomed[mode] ? 156 : 78);
      buildPath(selectedX, selectedY, nextSelectedX, nextSelectedY, prevCurX, prevCurY, nextCurX, nextCurY, rightward);
      animStep = 4;
    } else {
      CursorMoved = true;
    }

    // The new positions are stored even while animating, so the next key press starts from the
    // destination.
    selectedX = nextSelectedX;
    selectedY = nextSelectedY;
    prevCurX = nextCurX;
    prevCurY = nextCurY;
  }


  // Key/cmd/List generic handling code
  protected   void handleNavKey(int keyCode)
  {
    // Saved before srcCity changes, so paint can colour the first animation frames with the zone
    // being left.
    curOffset = srcCity.utcOffset;
    switch(keyCode) {
        case KEY_POUND:           if (mode == 0) showClockCompare(); return;
    }
    // Any other key on the city map resets the comparison choices: the next comparison starts from
    // the selected city with an unlocked compared clock.
    if (mode == 0) {
       homeCity = null;
       comparedCityLocked = false;
    }
    City curModel;
    boolean rightward, crossesMeridian, crossesDateLine;

    switch (getGameAction(keyCode)) {
    case UP:
      // UP and DOWN browse cities sharing srcCity's offset; null means there is none, and the key
      // is ignored.
      curModel = City.findPrevSameOffset(srcCity, true);
      if (curModel == null)  return;
      // A city that fits only makes the pointer jump; otherwise the view animates there.
      // referenceCity moves only in the animated case, so consecutive jumps are measured from the
      // same centre.
      if (isInView(curModel)) {
        Jump = true;
      } else {
        animateTo(curModel, referenceCity.mapX < curModel.mapX);
        animStep = 4;
        referenceCity = curModel;
      }
      srcCity = curModel;
      break;
    case LEFT:
      curModel = City.findPrevCity(srcCity, true);
      // Crossing the 0:00 meridian : always go left
      crossesMeridian = (viewX(referenceCity) < 576) && (viewX(curModel) > 576);
      // Crossing the date line : always go left
      crossesDateLine = (referenceCity.utcOffset < 0) && (curModel.utcOffset > 0);
      // Example without a crossing: view at 600 and the previous city's view at 500 give 600 <
      // 500, false, so the view moves left.
      if      (crossesMeridian) rightward = false;
      else if (crossesDateLine) rightward = false;
      else                      rightward = (viewX(referenceCity) < viewX(curModel));
      animateTo(curModel, rightward);
      srcCity = curModel;
      referenceCity = srcCity;
      animStep = 4;
      break;
    case RIGHT:
      curModel = City.findNextCity(srcCity, true);
      // Crossing the 0:00 meridian : always go right
      crossesMeridian = (viewX(referenceCity) > 576) && (viewX(curModel) < 576);
      // Crossing the date line : always go right
      crossesDateLine = (referenceCity.utcOffset > 0) && (curModel.utcOffset < 0);
      if      (crossesMeridian) rightward = true;
      else if (crossesDateLine) rightward = true;
      else                      rightward = (viewX(referenceCity) < viewX(curModel));
      animateTo(curModel, rightward);
      srcCity = curModel;
      referenceCity = srcCity;
      animStep = 4;
      break;
    case DOWN:
      curModel = City.findNextSameOffset(srcCity, true);
      if (curModel == null)  return;
      if (isInView(curModel)) {
        Jump = true;
      } else {
        // Here the direction comes from the cities' raw map x, not from zone centres.
        animateTo(curModel, referenceCity.mapX < curModel.mapX);
        animStep = 4;
        referenceCity = curModel;
      }
      srcCity = curModel;
      break;
    }
  }

  // See if a city is close enough to the view center to be shown without scrolling
  boolean isInView(City curModel)
  {
    // Horizontal distance the short way round the 1152-wide map: 1100 and 30 give min(1070, 30 +
    // 1152 - 1100) = 82.
    final int dx = Math.min(Math.abs(referenceCity.mapX - curModel.mapX), Math.min(referenceCity.mapX, curModel.mapX) + 1152 - Math.max(referenceCity.mapX, curModel.mapX));
    // Vertical distance is measured from the latched y when one is set, since that is where the
    // view sits.
    final int dy = Math.abs((latchedY != -1 ? latchedY : referenceCity.mapY) - curModel.mapY);
    // Limits are screen pixels after halving for zoom, slightly inside the 104 by 78 half view.
    // Example, zoomed: dx 82 becomes 41, under 94.
    if ((zoomed[mode] ? dx/2 : dx) < 94 && (zoomed[mode] ? dy/2 : dy) < 68) return true;
    return false;
  }

  // Building the animation segment
  void animateTo(City to, boolean rightward)
  {
    // View y at the start of the move.
    int curY = (latchedY == -1) ? referenceCity.mapY : latchedY;
    int nextY;

    // A target that fits keeps the view at its current height, latching it on the first such move;
    // one that does not fit moves the view to its y and releases the latch.
    if (isInView(to)) {
      if (latchedY == -1) latchedY = referenceCity.mapY;
      nextY = latchedY;
    } else {
      nextY = to.mapY;
      latchedY = -1;
    }
    // The view travels between zone centres from viewX, while the pointer travels between the two
    // cities' own points.
    buildPath(viewX(referenceCity), curY, viewX(to), nextY, srcCity.mapX, srcCity.mapY, to.mapX, to.mapY, rightward);
  }


  // Calculate the intermediate points of the view and of the pointer
  void buildPath(int fromX,int fromY,int toX,int toY,int curX,int curY,int nextX,int nextY,boolean rightward)
  {
    // Each of the 4 rows is one frame, holding {view x, view y, pointer x, pointer y}. Rows 0-2
    // are the start and two quarter steps, and row 3 is the exact target. rightward true means
    // the view travels toward larger x, wrapping from 1151 to 0; false means it travels toward
    // smaller x.
    pendingRoute = new int [4][4];
    int horizontalDelta = 0;
    int verticalDelta = 0;
    int horizontalStepA = 0;
    int horizontalStepB = 0;

    // Go around the map in the requested direction
    if(rightward)
    {
      if(toX >= fromX) {
        // Deltas are a quarter step times 10 and row i adds delta*i/10; /4 is integer division
        // first, so steps are whole pixels. Example: rightward from 1100 to 50 wraps, (1152 + 50 -
        // 1100)/4*10 = 250, giving rows 1100, 1125, 1150.
        horizontalDelta = (toX-fromX)/4*10;
      } else {
        horizontalDelta = (1152+toX-fromX)/4*10;
      }
    } else {
      if (toX <= fromX) {
        horizontalDelta = (toX-fromX)/4*10;
      } else {
        horizontalDelta = (toX-1152-fromX)/4*10;
      }
    }

    verticalDelta = (toY-fromY)/4*10;

    for (int i = 0; i < 3; i++)
    {
      pendingRoute[i][0] = fromX + horizontalDelta*i/10;
      // Rows that pass the map edge wrap back into 0..1151 in the travel direction: rightward from
      // 1000 to 200 gives 1000, 1088 and 1176 - 1152 = 24.
      if (rightward) { if (pendingRoute[i][0] >= 1152) pendingRoute[i][0] = pendingRoute[i][0] - 1152; } else { if (pendingRoute[i][0] < 0) pendingRoute[i][0] = pendingRoute[i][0] + 1152; }
      pendingRoute[i][1] = fromY + verticalDelta*i/10;
    }

    // For the pointer, take the shortest way
    horizontalStepB = (nextX-curX)/4*10;
    // Both wrap directions are computed for the pointer and the smaller magnitude wins, whatever
    // direction the view takes.
    horizontalStepA = (rightward) ? (1152+nextX-curX)/4*10 : (nextX-1152-curX)/4*10;
    horizontalStepB = Math.abs(horizontalStepB) < Math.abs(horizontalStepA) ? horizontalStepB : horizontalStepA;
    verticalDelta = (nextY-curY)/4*10;
    for (int i = 0; i < 3; i++)
    {
      pendingRoute[i][2] = curX + horizontalStepB*i/10;
      if (rightward) { if (pendingRoute[i][2] >= 1152) pendingRoute[i][2] = pendingRoute[i][2] - 1152; } else { if (pendingRoute[i][2] < 0) pendingRoute[i][2] = pendingRoute[i][2] + 1152; }
      pendingRoute[i][3] = curY + verticalDelta*i/10;
    }

    // Final position
    pendingRoute[3][0] = toX;
    // Row 3 holds the exact endpoints, so rounding in the quarter steps never leaves the view or
    // pointer off target.
    pendingRoute[3][1] = toY;
    pendingRoute[3][2] = nextX;
    pendingRoute[3][3] = nextY;
  }

  // View center for a city: the middle of its UTC zone, kept close enough to the city
  private int viewX(City currentCity) {
    // Example: mapX 100 with offset -540 gets range {16, 172}, centre 94; the city lies inside, so
    // the view centres at 94. A city outside its zone's range is centred on itself.
    int[] range = getOffsetRange(currentCity.utcOffset, false);
    int newX = (range[0] + range[1])/2;
    if (currentCity.mapX >= range[0] && currentCity.mapX <= range[1]) {
      // Keeps the city within 208 map pixels of the centre by moving the centre toward the range
      // edge on the city's side.
      if (currentCity.mapX - newX > 208)       newX = range[1] - 208;
      else if (currentCity.mapX - newX < -208) newX = range[0] + 208;
      return newX;
    }
    return currentCity.mapX;
  }

  /**
   * Midpoint of the offset's full-size range, used as the starting x when picking a location for a
   * new city.
   */
  private int zoneCenterX(int utcOffset)
  {
    int[] range = getOffsetRange(utcOffset, false);
    return (range[0] + range[1])/2;
  }

  // Return the horizontal range of the zone of a UTC offset
  public   static int [] getOffsetRange (int utcOffset, boolean atZoomLevel)
  {
    int index = -1;
    // Look for the exact offset first
    for (int i = 0; i < utcOffsets.length; i++) {
      if (utcOffsets[i] == utcOffset) { index = i; break; }
    }
    // Otherwise take the first larger offset
    if (index == -1) {
      // Example: -570 is not listed, so the first larger offset, -540 at index 1, is used.
      for (int i = 0; i < utcOffsets.length; i++) {
        if (utcOffsets[i] > utcOffset) { index = i; break; }
      }
    }
    // Offsets above 720 have no larger entry and fall back to index 0.
    if (index == -1) index = 0;
    if (atZoomLevel) return ZOOMED_OFFSET_RANGES[index];
    return WIDE_OFFSET_RANGES[index];
  }

  // ************************************************************************************
  //  Painting the map and labels
  // ************************************************************************************

  public   void drawZone(Graphics g, int curX, int curY, int targetX, int targetY, String Time, int utcOffset, boolean isLight) {
    // computeTileOrigin fills pos, offset and classification, which are read right after. The
    // anchors place neighbouring tiles edge to edge at the shared offset point. Labels are drawn
    // from the last animation frame on (animStep 1, before paint decrements it) and never while
    // picking.
    computeTileOrigin(curX, curY);
    switch (classification) {
      case 0:
        // One tile covers the whole view.
        g.drawImage(MapData(pos[0], pos[1], utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.LEFT);
        break;
      case 1:
        // Anchoring one tile by its right edge and the next by its left edge at the same point
        // joins them at offset[0].
        g.drawImage(MapData(pos[0],   pos[1], utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.RIGHT);
        g.drawImage(MapData(pos[0]+1, pos[1], utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.LEFT);
        break;
      case 2:
        g.drawImage(MapData(pos[0], pos[1],   utcOffset), offset[0], offset[1], Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(MapData(pos[0], pos[1]+1, utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.LEFT);
        break;
      case 3:
        g.drawImage(MapData(pos[0],   pos[1],   utcOffset), offset[0], offset[1], Graphics.BOTTOM|Graphics.RIGHT);
        g.drawImage(MapData(pos[0]+1, pos[1],   utcOffset), offset[0], offset[1], Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(MapData(pos[0],   pos[1]+1, utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.RIGHT);
        g.drawImage(MapData(pos[0]+1, pos[1]+1, utcOffset), offset[0], offset[1], Graphics.TOP|Graphics.LEFT);
        break;
    }

    // Draw the location indicator
    drawPointer(g, curX, curY, targetX, targetY);

    // Labels : city name and local time, hidden during the transition
    if (animStep <= 1 && mode != 2)       drawLabels(g, curY, targetY, srcCity.name, Time, isLight);
  }

  // Get the map tile asked. Optimized by caching the last ones
  Image MapData(int X, final int Y, final int utcOffset) {

    byte [] tileData = null;
    // Zoomed views read low_res tiles in 2 columns and the others hi_res tiles in 4; the lines
    // below wrap the column at those counts.
    String path = zoomed[mode] ? "/low_res/" : "/hi_res/";

    // Column -1 wraps to the last column and one past the last wraps to 0, so the map repeats
    // horizontally.
    if (X == -1) X = zoomed[mode] ? 1 : 3;
    if (zoomed[mode] && X == 2) X = 0;
    if (!zoomed[mode] && X == 4) X = 0;

    // The name is row then column: row 1, column 3 gives /hi_res/map13.png.
    String fileName = path + "map" + Y + X + ".png";

    // A hit leaves the entry in place, so eviction goes by insertion order, not by last use.
    if (cacheNames.contains(fileName)) {
      tileData = (byte[]) cache.elementAt(cacheNames.indexOf(fileName));
    } else {
      try {
        tileData = readData(fileName);
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (cacheNames.size() >= cacheSize) {
        cache.removeElementAt(0);
        cacheNames.removeElementAt(0);
      }
      cacheNames.addElement(fileName);
      cache.addElement(tileData);
    }

    // Work on a copy, so that the cached data keeps the original colors
    byte[] b = new byte[tileData.length];
    System.arraycopy(tileData, 0, b, 0, tileData.length);

    // The palette is rewritten on every call, because calls for the same tile can ask for
    // different offsets.
    applyPalette(b, utcOffset);

    // The rewritten PNG bytes are decoded into a new Image on each call.
    Image img = Image.createImage(b, 0, b.length);
    return img;
  }

  // ******************************************************************************************************
  // readData reads until InputStream.read returns a non-positive number
  // ******************************************************************************************************
  public byte[] readData (String name) throws IOException {

    byte [] data = null;
    byte [] buf = null;
    int count = 0, read = 0;

    InputStream is = this.getClass().getResourceAsStream(name);
    // The buffer starts at 128 bytes and doubles before every read, so each read has at least half
    // the buffer free. Example: a 300-byte resource reads 128, grows to 256 and reads 128, grows
    // to 512 and reads 44, then gets -1 and stops.
    do {
      if (data == null) {
        data = new byte[128];
      } else {
        // Grow the buffer
        buf = new byte[data.length*2];
        System.arraycopy(data, 0, buf, 0, data.length);
        data = buf;
      }
      count = is.read(data, read, data.length - read);
      if (count > 0) {
        read += count;
      }
    } while (count > 0);
    is.close();

    // Trims the result to the bytes actually read.
    buf = new byte[read];
    System.arraycopy(data, 0, buf, 0, read);
    data = buf;

    return data;
  }

  // ******************************************************************************************************
  // CRC-32 calculation
  // ******************************************************************************************************
  int crc(final byte[] buf, final int offset, final int len) {
    // Standard CRC-32: start from all ones, apply one table step per byte, and complement at the
    // end; & 0xff removes the sign extension of buf[i].
    int rc = 0xFFFFFFFF;
    for (int i = offset; i < offset+len; i++)
      rc = CRCTable[(rc ^ buf[i]) & 0xff] ^ (rc >>> 8);
    return ~rc;
  }

  // ******************************************************************************************************
  // Palette functions
  // ******************************************************************************************************

  // Return the palette of a UTC offset, or null if there is none
  byte [] getPalette (final int utcOffset) {
    int index = -1;
    for (int i = 0; i < utcOffsets.length; i++) {
      if (utcOffsets[i] == utcOffset) { index = i; break; }
    }
    // Offsets not in utcOffsets get null, which applyPalette treats as no zone to highlight.
    if (index == -1) return null;
    return PALETTES [index];
  }

  // Look for the PLTE chunk in the map, recolor it so that the zone of the offset stands out, and update the chunk CRC
  void applyPalette (final byte [] map, final int utcOffset) {

    final byte[] palette = getPalette(utcOffset);
    final int w = map.length;
    // Chunks start after the 8-byte PNG signature. Each is a 4-byte length, a 4-byte type, the
    // data and a 4-byte CRC, so the next chunk is Len+12 bytes further on.
    int I = 8, Len = 0;

    // The walk stops when fewer than 12 bytes remain or once PLTE has been rewritten.
    while (I+12 < w) {
      Len = (map [I]<<24) | (map [I+1]<<16) | (map [I+2]<<8) | (map [I+3]);
      if (map [I+4] == 'P' && map [I+5] == 'L' && map [I+6] == 'T' && map [I+7] == 'E') {	// "PLTE"
        // Palette entries are 3 bytes each (R, G, B), starting 8 bytes into the chunk; at most the
        // first 29 entries are examined.
        for (int k = 0; k < Len/3 && k < 29; k++) {
          if (map[I+k*3+8] == (byte)0xaa && map[I+k*3+9] == (byte)0xbf && map[I+k*3+10] == (byte)0xff) { // Leave ocean unchanged.
          } else if (palette != null && map[I+k*3+8] == palette[0] && map[I+k*3+9] == palette[1] && map[I+k*3+10] == palette[2]) {	// Highlight the zone of the offset
            // Entries equal to this offset's land colour take the highlight colour. Every other
            // non-ocean entry gets one shared land colour, so only the offset's zone stands apart.
            map[I+k*3+8] = (byte)0xff;
            map[I+k*3+9] = (byte)0xef;
            map[I+k*3+10] = (byte)0x00;
          } else {		// Other land
            map [I+k*3+8] = (byte)0x4f;
            map [I+k*3+9] = (byte)0xbf;
            map [I+k*3+10] = (byte)0x20;
          }
        }
        // The PNG chunk CRC covers the type and data, Len+4 bytes from the type field, and is
        // stored big-endian right after the data, so it must be recomputed after the palette bytes
        // change.
        int CRC = crc(map, I+4, Len+4);
        map [I+Len+8] = (byte)(CRC>>24);
        map [I+Len+9] = (byte)(CRC>>16);
        map [I+Len+10]= (byte)(CRC>>8);
        map [I+Len+11]= (byte)CRC;
        break;
      }
      I += Len+12;
    }
  }

  // ************************************************************************************
  //  Retrieval of the tiles to draw
  // ************************************************************************************

  // Compute which tiles to draw and where, for a view centered on (x, y)
  void computeTileOrigin(final int x, final int y) {

    // Works in tile pixels, halving map coordinates when zoomed. Tiles are 288 pixels square and
    // the view centre sits at screen (104, 78).
    final int X = (zoomed[mode] ? x/2 : x), Y = (zoomed[mode] ? y/2 : y);
    final int xofs = X/288, yofs = Y/288, Xell = X%288, Yell = Y%288;

    // Example, unzoomed x 400: column 1, Xell 112, more than 104 from both tile edges, so one
    // column is drawn at offset 104 - 112 = -8, which puts map x 400 at screen x 104.
    if (Xell > 104 && (288-Xell) > 104)        // If the center is far enough from the edge of the tile
    {
      pos[0] = xofs;
      offset[0] = 104 - Xell;
      if (Yell > 78 && (288-Yell) > 78)
      {
        classification = 0;
        pos[1] = yofs;
        offset[1] = 78 - Yell;
      } else {
        classification = 2;
        // Example, y 300: row 1, Yell 12 is within 78 of the tile top, so rows 0 and 1 meet at
        // screen y 78 - 12 = 66 and map y 300 lands at 66 + 12 = 78.
        if (Yell <= 78) { pos[1] = yofs-1; offset[1] = 78 - Yell; }
        else            { pos[1] = yofs;   offset[1] = 288 - Yell + 78; }
      }
    } else {
      // Near the left edge the neighbour is column xofs-1, which MapData wraps to the last column
      // when xofs is 0.
      if (Xell <= 104) { pos[0] = xofs-1; offset[0] = 104 - Xell; }
      else             { pos[0] = xofs;   offset[0] = 288 - Xell + 104; }
      if (Yell > 78 && (288-Yell) > 78)
      {
        classification = 1;
        pos[1] = yofs;
        offset[1] = 78 - Yell;
      } else {
        classification = 3;
        if (Yell <= 78) { pos[1] = yofs-1; offset[1] = 78 - Yell; }
        else            { pos[1] = yofs;   offset[1] = 288 - Yell + 78; }
      }
    }

    // Top edge of the map
    if (Y <= 78) { pos[1] = 0; offset[1] = 0; switch (classification) {
      // At the top, row 0 is pinned to screen y 0, the view centre no longer follows y, and the
      // stacked layouts drop to one tile row.
      case 2: classification = 0; break;
      case 3: classification = 1; break;
    }}
    // Bottom edge of the map
    if ((zoomed[mode] ? 288 : 576) - Y <= 78)
    {
      // At the bottom, the last row is anchored by its top at -132, so its 288 rows end at screen
      // y 156, the bottom of the view.
      pos[1] = (zoomed[mode] ? 0 : 1); offset[1] = -132;
      switch (classification) {
        case 2: classification = 0; break;
        case 3: classification = 1; break;
    }}
  }

  // Text label information
  void drawLabels(final Graphics g, final int fromY, final int toY, final String cityLabel, final String timeText, final boolean isLight) {

    final Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // originDif is positive when the pointer lies above the view centre. Labels then go below the
    // centre, unless the target is within 78 of the map bottom, where there is no room beneath.
    int originDif = (zoomed[mode] ? (fromY-toY)/2 : fromY-toY);
    int curToY = (zoomed[mode] ? toY/2 : toY);
    int mapHeight = (zoomed[mode] ? 288 : 576);
    final int fh = f.getHeight();
    int cityOffset;
    int timeOffset;

    if (curToY <= mapHeight - 78 && originDif >= 0) {     // Labels below the center
      cityOffset = 5;
      // Below: the city name starts 5 pixels under the centre and the time one line lower. Above:
      // both lines end 5 pixels over the centre.
      timeOffset = 5 + fh;
    } else {                                              // Labels above the center
      cityOffset = -5 - fh*2;
      timeOffset = -5 - fh;
    }

    g.setFont(f);
    g.setColor(0);
    g.drawString(cityLabel, 104, 78 + cityOffset, Graphics.TOP|Graphics.HCENTER);	// City
    // Only the city map and travel modes draw the time line; the comparison map shows just the
    // name.
    if (mode <= 1) {
      // The DST icon sits 2 pixels right of the centred time text.
      int iconX = 104 + f.stringWidth(timeText)/2 + 2;
      if (isLight) g.drawImage(dstIcon, iconX, 78 + timeOffset, Graphics.TOP|Graphics.LEFT);	// Daylight saving icon, if applicable
      g.drawString(timeText, 104, 78 + timeOffset, Graphics.TOP|Graphics.HCENTER);	// Time
    }
  }

  // Location indicator, relative to the view center
  void drawPointer(final Graphics g, final int originX, final int originY, final int referenceCityX, final int referenceCityY) {

    // Pointer offsets from the view centre, in screen pixels.
    int originDif = (zoomed[mode] ? (referenceCityX-originX)/2 : referenceCityX-originX);
    int originDify = (zoomed[mode] ? (referenceCityY-originY)/2 : referenceCityY-originY);

    // More than 104 pixels off means the short way is across the map seam. Example, zoomed: view
    // 1100 and pointer 20 give (20 - 1100)/2 = -540, plus 576 = 36 to the right.
    if (Math.abs(originDif) > 104)
    {
      if (originDif > 0)
        originDif -= (zoomed[mode] ? 576 : 1152);
      else
        originDif += (zoomed[mode] ? 576 : 1152);
    }

    int curOriginY = (zoomed[mode] ? originY/2 : originY);
    // When the view is pinned at the top or bottom edge, the tiles are not centred on curY, so the
    // pointer shifts by the pinned distance to stay on its city.
    if (curOriginY < 78)          originDify = originDify - (78 - curOriginY);
    int iY2 = (zoomed[mode] ? 288 : 576) - curOriginY;
    if (iY2 < 78)                 originDify = originDify + (78 - iY2);
    g.setColor(0xFF, 0x00, 0x00);
    // Clamped so the 5-by-5 square stays inside the 156-pixel-high view.
    if (originDify > 75) originDify = 75;
    if (originDify < -76) originDify = -76;

    g.fillRect(104 + originDif - 2, 78 + originDify - 2, 5, 5);
  }


  /**
   * Draws both clocks in a 208 by 156 area: home in the top half and the compared city in the
   * bottom half, with the active half in blue. Each half has a face with hands, the home half
   * names the home city, and the bottom half names the compared city and shows the signed time
   * difference.
   */
  public    void drawClock(Graphics g) {

    g.setClip(0, 0, 208, 156);

    // Draw background (white)
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, 208, 156);

    // Draw blue part of screen
    g.setColor(0, 0, 204);
    g.fillRect(0, (homeClockActive ? 0 : 78), 208, 79);

    String homeLabel = StringTable.get(13, new String[] {""});
    // Drops the last character of the string-table text formatted with an empty argument.
    homeLabel = homeLabel.substring(0, homeLabel.length()-1);
    final String homeName = homeCity.name;
    final String comparedName = comparedCity.name;
    // Difference in minutes, compared minus home. Example: home +60 and compared -300 give -360,
    // set as 6:00 and shown with a leading "- ".
    final int diff = comparedCity.utcOffset - homeCity.utcOffset;
    Calendar s = Calendar.getInstance();

    // The Calendar only carries hours and minutes, so City.formatTimeWithMode formats the
    // difference like a time of day.
    s.set(Calendar.HOUR_OF_DAY, Math.abs(diff)/60);
    s.set(Calendar.MINUTE, Math.abs(diff)%60);
    s.set(Calendar.SECOND, 0);
    String DiffTime = City.formatTimeWithMode(s, true);
    DiffTime = ((diff < 0) ? "- " : "+ ") + DiffTime;

    // Draw clock faces
    g.setColor(192, 192, 192);
    g.fillArc(4, 4, 70, 70, 0, 360);
    g.fillArc(4, 82, 70, 70, 0, 360);

    // Highlight the active watch face
    if (homeClockActive) {
      g.setColor(0, 0, 204);
      g.fillArc(7, 7, 64, 64, 0, 360);
      g.setColor(255, 255, 255);
      g.fillArc(7, 85, 64, 64, 0, 360);
    } else {
      g.setColor(255, 255, 255);
      g.fillArc(7, 7, 64, 64, 0, 360);
      g.setColor(0, 0, 204);
      g.fillArc(7, 85, 64, 64, 0, 360);
    }

    // Draw the hands
    Calendar Cal = homeCity.getLocalTime();
    // HOUR is 0..11 and drawHand turns it 30 degrees per hour, so the hour hand does not advance
    // with the minutes.
    drawHand(g, 39, 39, Cal.get(Calendar.HOUR), true);
    drawHand(g, 39, 39, Cal.get(Calendar.MINUTE), false);

    Calendar Cal2 = comparedCity.getLocalTime();
    drawHand(g, 39, 117, Cal2.get(Calendar.HOUR), true);
    drawHand(g, 39, 117, Cal2.get(Calendar.MINUTE), false);

    // Text information
    final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    final int fh = f.getHeight();

    g.setFont(f);
    // Text on the active blue half is light; text on the other half is black.
    if (homeClockActive)
      g.setColor(247, 247, 247);
    else
      g.setColor(0, 0, 0);

    // When home is the selected city, a label line goes above its name; otherwise only the name is
    // drawn.
    if (City.isSelected(homeCity)) {
      g.drawString(homeLabel, 104, 37-fh, Graphics.TOP|Graphics.LEFT);
      g.drawString(homeName, 104, 41, Graphics.TOP|Graphics.LEFT);
    } else {
      g.drawString(homeName, 104, 37-fh, Graphics.TOP|Graphics.LEFT);
    }
    if (homeClockActive)
      g.setColor(0, 0, 0);
    else
      g.setColor(247, 247, 247);
    g.drawString(comparedName, 104, 115-fh, Graphics.TOP|Graphics.LEFT);
    g.drawString(DiffTime, 104, 119, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Draws one hand from (x, y) as three parallel 1-pixel lines. The angle is 30 degrees per hour
   * or 6 per minute, minus 90 so that 0 points up on a y-down screen. Example: minute 15 gives 90
   * - 90 = 0 degrees, cos 1 and sin 0, so the hand ends 28 pixels right of centre. The side offset
   * is vertical for near-horizontal hands (minute positions 7 to 20 and 37 to 51, hours scaled by
   * 5) and horizontal otherwise, so the copies spread across the hand's width.
   */
  void drawHand(final Graphics g, final int x, final int y, final int n, final boolean Hour) {

    final double HOUR_HAND_LENGTH = 16.0;
    final double MINUTE_HAND_LENGTH = 28.0;
    double angle;
    int Rx, Ry;

    if (Hour) angle = n % 12 * 30;
    else      angle = n % 60 * 6;

    final double screenAngle = angle - 90.0;
    final double dx1 = Math.cos(Math.toRadians(screenAngle)), dy1 = Math.sin(Math.toRadians(screenAngle));

    if (Hour) { Rx = (int)(dx1*HOUR_HAND_LENGTH); Ry = (int)(dy1*HOUR_HAND_LENGTH); }
    else      { Rx = (int)(dx1*MINUTE_HAND_LENGTH); Ry = (int)(dy1*MINUTE_HAND_LENGTH); }

    // Thicken the hand sideways or vertically depending on its direction
    int Sx = 0, Sy = 0, MInc = (Hour ? n*5 : n) % 60;

    if (MInc > 6 && MInc < 21) { Sy = 1; }
    else if (MInc > 36 && MInc < 52) { Sy = 1; }
    else { Sx = 1; }

    g.setColor(192, 192, 192);
    g.drawLine(x+Sx, y+Sy, x+Rx+Sx, y+Ry+Sy);
    g.drawLine(x, y, x+Rx, y+Ry);
    g.drawLine(x-Sx, y-Sy, x+Rx-Sx, y+Ry-Sy);
  }

  /**
   * Refreshes localCity from City's current city, then builds and shows the requested screen; the
   * info, edit and delete forms read localCity.
   */
  public   void openScreen (final int which) {
    localCity = City.getCurrent();

    switch (which) {
      case INFO_SCREEN: showInfoForm(); break;
      case MENU_SCREEN: showMainMenu(); break;
      case SEARCH_SCREEN: showSearch(); break;
      case EDIT_SCREEN: showEditForm("edit"); break;
      case ADD_SCREEN: showEditForm("add"); break;
      case DELETE_SCREEN: showDeleteConfirm(); break;
      case ZONE_OPTIONS_SCREEN: showZoneOptions(); break;
      case TIME_FORMAT_SCREEN: showTimeFormat(); break;
      case ABOUT_SCREEN: showAbout(); break;
      case COMPARE_OPTIONS_SCREEN: showCompareOptions(); break;
      case LOCATION_OPTIONS_SCREEN: showLocationOptions(); break;
    }
  }

/*******************************************************************************************/

  // Screens
/*******************************************************************************************/

  private   void showInfoForm() {

    infoForm = new Form( StringTable.get(16, null) );
    // Nine values fill the info template: the two names, local date, region, GMT offset and the
    // four DST dates.
    infoForm.append( StringTable.get(43, new String[] {
        localCity.name,
        localCity.localName,
        City.formatDate( localCity.getLocalTime() ),
        localCity.region,
        localCity.formatGmtOffset(),
        localCity.formatDstDate(0),
        localCity.formatDstDate(1),
        localCity.formatDstDate(2),
        localCity.formatDstDate(3)
    }) );

    infoForm.addCommand(cmd_Back);
    infoForm.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(infoForm);
  }

  private   void showSearch() {

    // Search text is limited to 12 characters.
    searchBox = new TextBox( StringTable.get(40, null), null, 12, TextField.ANY);

    searchBox.addCommand(cmd_Search);
    searchBox.addCommand(cmd_Back);
    searchBox.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(searchBox);
  }

  private   void showEditForm (final String mode) {

    // The parameter mode shadows the field mode, so inside this method mode is the string "edit"
    // or "add".
    nameField = new TextField(StringTable.get(9, null), null, 16, TextField.ANY);
    labelField = new TextField(StringTable.get(14, null), null, 16, TextField.ANY);
    codeField = new TextField(StringTable.get(17, null), null, 12, TextField.PHONENUMBER);
    // The offset field starts at "-1" and takes at most 5 numeric characters.
    utcField = new TextField(StringTable.get(54, null), "-1", 5, TextField.NUMERIC);

    dstFields = new DateField[] {
      new DateField( StringTable.get(19, null), DateField.DATE_TIME ),
      new DateField( StringTable.get(18, null), DateField.DATE_TIME ),
      new DateField( StringTable.get(21, null), DateField.DATE_TIME ),
      new DateField( StringTable.get(20, null), DateField.DATE_TIME )
    };

    editMode = mode;

    // Adding to a full list shows an alert instead, and the alert returns to the screen shown
    // before it.
    if (mode.compareTo("add") == 0 && City.isFull() ) {
      Alert a = new Alert( null, StringTable.get(31, null), null, AlertType.INFO );
      a.setTimeout(3*1000);
      WorldClockMIDlet.display.setCurrent(a);
    } else {
      editForm = new Form( (mode.compareTo("edit") == 0 ? localCity.name : StringTable.get(6, null)) );
      editForm.append(nameField);
      editForm.append(labelField);
      editForm.append(codeField);
      editForm.append(utcField);
      editForm.append(dstFields[0]);
      editForm.append(dstFields[1]);
      editForm.append(dstFields[2]);
      editForm.append(dstFields[3]);

      editForm.addCommand(cmd_Save);
      editForm.addCommand(cmd_Back);
      editForm.setCommandListener(this);

      // A pending editModel takes precedence over the current city, so returning from the confirm
      // form or from picking keeps the user's entries; a fresh addition with no model leaves the
      // fields empty.
      if (editModel != null) {
        nameField.setString(editModel.name);
        labelField.setString(editModel.localName);
        codeField.setString(editModel.region);
        utcField.setString(editModel.formatOffsetCompact());
        dstFields[0].setDate(editModel.dstTransitions[0]);
        dstFields[1].setDate(editModel.dstTransitions[1]);
        dstFields[2].setDate(editModel.dstTransitions[2]);
        dstFields[3].setDate(editModel.dstTransitions[3]);
      }
      else if (mode.compareTo("edit") == 0) {
        nameField.setString(localCity.name);
        labelField.setString(localCity.localName);
        codeField.setString(localCity.region);
        utcField.setString(localCity.formatOffsetCompact());
        dstFields[0].setDate(localCity.dstTransitions[0]);
        dstFields[1].setDate(localCity.dstTransitions[1]);
        dstFields[2].setDate(localCity.dstTransitions[2]);
        dstFields[3].setDate(localCity.dstTransitions[3]);
      }

      WorldClockMIDlet.display.setCurrent(editForm);
    }
  }

  private   void showDeleteConfirm() {

    // The last remaining city cannot be removed; an alert is shown instead.
    if (City.hasOneCity()) {
      Alert a = new Alert( null, StringTable.get(30, null), null, AlertType.INFO );
      a.setTimeout(3*1000);
      WorldClockMIDlet.display.setCurrent(a);
    } else {

      deleteForm = new Form( StringTable.get(24, null) );
      deleteForm.append( StringTable.get(25, new String[] {localCity.name}) );

      deleteForm.addCommand(cmd_Confirm);
      deleteForm.addCommand(cmd_Back);
      deleteForm.setCommandListener(this);
      WorldClockMIDlet.display.setCurrent(deleteForm);
    }
  }

  private    void showZoneOptions() {

    // Entry order must match handleZoneMenu: select city, search, toggle scale. The third label
    // depends on the zoom state.
    zoneOptionsList = new List(StringTable.get(49, null), List.IMPLICIT);
    zoneOptionsList.append(StringTable.get(41, null), null);
    zoneOptionsList.append(StringTable.get(39, null), null);
    zoneOptionsList.append(StringTable.get(zoomed[mode] ? 58 : 59, null), null);

    zoneOptionsList.addCommand(cmd_Back);
    zoneOptionsList.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(zoneOptionsList);
  }

  private   void showTimeFormat() {

    timeSelectionList = new List(StringTable.get(47, null), List.IMPLICIT);
    // handleTimeFormat reads index 1 as the 24-hour format.
    timeSelectionList.append(StringTable.get(1, null), null);
    timeSelectionList.append(StringTable.get(3, null), null);

    timeSelectionList.addCommand(cmd_Back);
    timeSelectionList.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(timeSelectionList);
  }

  private   void showAbout() {

    aboutForm = new Form( StringTable.get(29, null) );
    aboutForm.append( StringTable.get(0, null) );

    aboutForm.addCommand(cmd_Back);
    aboutForm.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(aboutForm);
  }

  private   void showCompareOptions() {

    // Shown first, so the canvas is already in mode 4 with its commands set and zoomed[mode] below
    // reads the comparison map's zoom.
    showCompareMap();

    compareOptionsList = new List( StringTable.get(10, null), List.IMPLICIT);
    compareOptionsList.append(StringTable.get(41, null), null);
    compareOptionsList.append(StringTable.get(39, null), null);
    compareOptionsList.append(StringTable.get(zoomed[mode] ? 58 : 59, null), null);
    compareOptionsList.addCommand(cmd_Back);
    compareOptionsList.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(compareOptionsList);
  }

  private   void showLocationOptions() {

    // The same applies to location picking; showLocationPicking and the title both read editModel, so it
    // must be set.
    showLocationPicking();

    locationOptionsList = new List( editModel.name, List.IMPLICIT);
    locationOptionsList.append(StringTable.get(38, null), null);
    locationOptionsList.append(StringTable.get(39, null), null);
    locationOptionsList.append(StringTable.get(zoomed[mode] ? 58 : 59, null), null);
    locationOptionsList.addCommand(cmd_Back);
    locationOptionsList.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(locationOptionsList);
  }

  private   void showMainMenu() {

    // Entry order is the case order in handleMainMenu; inserting an entry shifts every later
    // action.
    mainMenu = new List( StringTable.get(27, null), List.IMPLICIT);
    mainMenu.append(StringTable.get(15, null), null);
    mainMenu.append(StringTable.get(zoomed[mode] ? 58 : 59, null), null);
    mainMenu.append(StringTable.get(39, null), null);
    mainMenu.append(StringTable.get(46, null), null);
    mainMenu.append(StringTable.get(22, null), null);
    mainMenu.append(StringTable.get(5, null), null);
    mainMenu.append(StringTable.get(23, null), null);
    mainMenu.append(StringTable.get(52, null), null);
    mainMenu.append(StringTable.get(45, null), null);
    mainMenu.append(StringTable.get(28, null), null);
    mainMenu.addCommand(cmd_Back);
    mainMenu.setCommandListener(this);
    WorldClockMIDlet.display.setCurrent(mainMenu);
  }

  // **********************************************************************
  // Command handling

  private   void handleInfo(Command com) {
    // Any command on the info form returns to the canvas.
    WorldClockMIDlet.display.setCurrent(this);
  }

  private    void handleSearch(Command comm) {

    if (comm == cmd_Search) {

      // Null means no match; the alert then returns to the search box.
      final String [] citiesFound = City.searchNames(searchBox.getString(), 0);
      if (citiesFound == null) {
        Alert a = new Alert( null, StringTable.get(32, null), null, AlertType.INFO );
        a.setTimeout(3*1000);
        WorldClockMIDlet.display.setCurrent(a);
      } else {

        searchResultsList = new List( StringTable.get(37, null), List.IMPLICIT, citiesFound, null);
        searchResultsList.addCommand(cmd_Back);
        searchResultsList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(searchResultsList);
      }

    } else if (comm == cmd_Back) {
      // refreshMode resets the canvas commands for the current mode before the canvas is shown
      // again.
      refreshMode();
      WorldClockMIDlet.display.setCurrent(this);
    }
  }

  private   void handleSearchResults(Command comm) {

    if (comm == List.SELECT_COMMAND) {
      // The chosen name is looked up again and passed to selectZone, whose effect depends on the
      // mode.
      selectZone(City.findByName( searchResultsList.getString(searchResultsList.getSelectedIndex()) ));
      WorldClockMIDlet.display.setCurrent(this);
    } else {
      // Other commands refresh the canvas; only Back also returns to the search box.
      refreshMode();
      if (comm == cmd_Back) {
        WorldClockMIDlet.display.setCurrent(searchBox);
      }
    }
  }

  private   void handleEdit(Command comm) {

    if (comm == cmd_Save) {
      // Checks run in order: required fields and DST pairs, then the offset parse, then the date
      // order of both pairs.
      if (hasEmptyFields()) {
        Alert a = new Alert( null, StringTable.get(44, null), null, AlertType.INFO );
        a.setTimeout(3*1000);
        WorldClockMIDlet.display.setCurrent(a);
      } else if (validateOffset() != 0) {
        int result = validateOffset();
        String mes;
        if (result == -1) mes = StringTable.get(56, null);
        else              mes = StringTable.get(55, null);
        Alert a = new Alert(null, mes, null, AlertType.INFO);
        a.setTimeout(3*1000);
        WorldClockMIDlet.display.setCurrent(a);
      } else if (!overlapsDates(0) && !overlapsDates(2)) {

        // The new model takes the current city's map point until location picking replaces it.
        City current = City.getCurrent();	// For geographic coordinates reuse

        City edited = new City(-1,
          nameField.getString(), labelField.getString(), codeField.getString(),
          City.parseOffset(utcField.getString()), current.mapX, current.mapY,
          new Date[] { dstFields[0].getDate(), dstFields[1].getDate(), dstFields[2].getDate(), dstFields[3].getDate() });

        if (editMode.compareTo("edit") == 0) setEditModel(edited, true);
        else                                 setEditModel(edited, false);

        // Confirm on this form leads to location picking; the model is stored only from the
        // location options.
        editConfirmForm = new Form( StringTable.get(38) );
        editConfirmForm.append( StringTable.get(35, new String[] {edited.name}) );

        editConfirmForm.addCommand(cmd_Confirm);
        editConfirmForm.addCommand(cmd_Back);
        editConfirmForm.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(editConfirmForm);
      } else {
        Alert a = new Alert(null, StringTable.get(48, null), null, AlertType.INFO);
        a.setTimeout(3*1000);
        WorldClockMIDlet.display.setCurrent(a);
      }
    } else if (comm == cmd_Back) {
      resetCursor();
      referenceCity();
      showHome();
      WorldClockMIDlet.display.setCurrent(this);
    }
  }

  private    void handleDeleteConfirm(Command comm) {

    if (comm == cmd_Confirm) {
      // The name is captured before removal for the alert text.
      final String name = localCity.name;
      City.removeCurrent();

      Alert a = new Alert( null, StringTable.get(11, new String[] {name}), null, AlertType.CONFIRMATION );
      a.setTimeout(1500);

      // If no city remains selected, the alert returns to the MIDlet's form; otherwise it returns
      // to the map, re-centred on the new current city.
      if (City.hasNoSelection()) {
        referenceCity();
        WorldClockMIDlet.display.setCurrent(a, WorldClockMIDlet.instance.buildForm());
      } else {
        referenceCity();
        showHome();
        WorldClockMIDlet.display.setCurrent(a, this);
      }
    } else if (comm == cmd_Back) {
      WorldClockMIDlet.display.setCurrent(this);
    }
  }


  private   void handleZoneMenu(Command comm) {

    if (comm == List.SELECT_COMMAND) {

      // Indexes follow the append order in showZoneOptions. handleAddSearch also stores its result
      // list in zoneOptionsList, so that list's commands land here too.
      switch (zoneOptionsList.getSelectedIndex()) {
        case 0: // Select the displayed city
          // Besides selecting the shown city, the comparison choices are reset, and a city from
          // before a trip becomes current again.
          City.selectByName(srcCity.name);

          Alert a = new Alert( null, StringTable.get(53, new String[] {City.getSelectedCity().name}), null, AlertType.CONFIRMATION );
          a.setTimeout(1500);

          homeCity = null;
          comparedCityLocked = false;
          // tripStartCity is not cleared here, so later selections from this menu also return to
          // it.
          if (tripStartCity != null) {
            City.setCurrent(tripStartCity);
            referenceCity();
          }

          WorldClockMIDlet.display.setCurrent(a, this);
          showHome();
          break;

        case 1: // Search
          openScreen(SEARCH_SCREEN);
          break;

        case 2: // Toggle scale
          toggleScale();
          WorldClockMIDlet.display.setCurrent(this);
          break;
      }
    }
    else if (comm == cmd_Back) { WorldClockMIDlet.display.setCurrent(this); }
  }

  private   void handleAddSearch(Command comm) {

    if (comm == cmd_Search) {

      final String [] citiesFound = City.searchNames( addSearchBox.getString(), 0);
      if (citiesFound == null) {
        Alert a = new Alert( null, StringTable.get(32, null), null, AlertType.INFO );
        a.setTimeout(3*1000);
        WorldClockMIDlet.display.setCurrent(a);
      } else {

        zoneOptionsList = new List(StringTable.get(49, null), List.IMPLICIT, citiesFound, null);

        zoneOptionsList.addCommand(cmd_Add);
        zoneOptionsList.addCommand(cmd_Search);
        zoneOptionsList.addCommand(cmd_Back);
        zoneOptionsList.setCommandListener(this);

        WorldClockMIDlet.display.setCurrent(zoneOptionsList);
      }

    } else if (comm == cmd_Back) {
      WorldClockMIDlet.display.setCurrent(this);
    }
  }

  private   void handleTimeFormat(Command comm) {

    if (comm == List.SELECT_COMMAND) {

      // Update setting
      twentyFourHour = timeSelectionList.getSelectedIndex() == 1;

      // The alert text reflects the new setting, and the canvas follows the alert.
      Alert a = new Alert(null, StringTable.get(twentyFourHour ? 4 : 2, null), null, AlertType.CONFIRMATION);
      a.setTimeout(1500);
      WorldClockMIDlet.display.setCurrent(a, this);

    } else if (comm == cmd_Back)  { WorldClockMIDlet.display.setCurrent(this); }

  }

  private   void handleCompareOptions(Command comm) {

    if (comm == List.SELECT_COMMAND) {
      switch (compareOptionsList.getSelectedIndex()) {
        // Entry order matches showCompareOptions: set the active clock's city, search, toggle
        // scale.
        case 0: setActiveClockCity(); WorldClockMIDlet.display.setCurrent(this); break;
        case 1: openScreen(SEARCH_SCREEN); break;
        case 2: toggleScale(); WorldClockMIDlet.display.setCurrent(this); break;
      }
    } else if (comm == cmd_Back)  { WorldClockMIDlet.display.setCurrent(this); }
  }


  // Save the location of the edited city
  private   void handleLocationOptions(Command comm) {
    if (comm == List.SELECT_COMMAND) {

      switch (locationOptionsList.getSelectedIndex()) {
        case 0:
          // saveEdited stores the model and shows the city map; the alert then names City's
          // current city.
          saveEdited();
          Alert a = new Alert(null, StringTable.get(12, new String[] {City.getCurrent().name}), null, AlertType.CONFIRMATION);
          a.setTimeout(1500);
          WorldClockMIDlet.display.setCurrent(a, this);
          break;

        case 1: openScreen(SEARCH_SCREEN); break;
        case 2: toggleScale(); WorldClockMIDlet.display.setCurrent(this); break;
      }
    } else if (comm == cmd_Back)  { WorldClockMIDlet.display.setCurrent(this); }
  }


  private   void handleEditConfirm(Command comm) {

    if (comm == cmd_Confirm) {
      // showLocationPicking places the cursor only if no picking session is active.
      showLocationPicking();
      WorldClockMIDlet.display.setCurrent(this);
    } else if (comm == cmd_Back) openScreen(isEdit ? EDIT_SCREEN : ADD_SCREEN);
  }

  private   void handleMainMenu (final Command comm) {

    if (comm == List.SELECT_COMMAND) {

      switch (mainMenu.getSelectedIndex()) {
        case 0: // City information
          openScreen(INFO_SCREEN);
          break;

        case 1: // Toggle map scale
          toggleScale();
          WorldClockMIDlet.display.setCurrent(this);
          break;

        case 2: // Search
          openScreen(SEARCH_SCREEN);
          break;

        case 3: // Compare clocks
          showClockCompare();
          WorldClockMIDlet.display.setCurrent(this);
          break;

        case 4: // Edit the current city
          // Clearing editModel makes the edit form start from the current city and the add form
          // start empty.
          editModel = null;
          openScreen(EDIT_SCREEN);
          break;

        case 5: // Add new city
          editModel = null;
          openScreen(ADD_SCREEN);
          break;

        case 6: // Remove current city
          openScreen(DELETE_SCREEN);
          break;

        case 7: // Travel mode
          // The shown city is remembered so that leaving travel returns to it; travel itself
          // starts at the selected city.
          tripStartCity = srcCity;
          City.setCurrent(City.getSelectedCity());
          referenceCity();
          showTravel();
          WorldClockMIDlet.display.setCurrent(this);
          break;

        case 8: // Time format
          openScreen(TIME_FORMAT_SCREEN);
          break;

        case 9: // About
          openScreen(ABOUT_SCREEN);
          break;
      }

    } else if (comm == cmd_Back) { WorldClockMIDlet.display.setCurrent(this); }

  }

  private   void handleAbout(Command comm) {
    WorldClockMIDlet.display.setCurrent(this);
  }

  private   boolean hasEmptyFields() {
    // DST dates are optional but come in pairs: a start without its end, or an end without its
    // start, counts as empty.
    return nameField.getString().length() == 0
    || labelField.getString().length() == 0
    || codeField.getString().length() == 0
    || utcField.getString().length() == 0
    || (dstFields[0].getDate() == null && dstFields[1].getDate() != null)
    || (dstFields[1].getDate() == null && dstFields[0].getDate() != null)
    || (dstFields[2].getDate() == null && dstFields[3].getDate() != null)
    || (dstFields[3].getDate() == null && dstFields[2].getDate() != null);
  }

  // Check the validity of the UTC offset field. Returns -1 or -2 on the parser's errors, 0 for okay.
  private   int validateOffset() {
    // Any result other than -1 or -2 is accepted as a valid offset.
    switch (City.parseOffset(utcField.getString())) {
      case -2: return -2;
      case -1: return -1;
      default: return 0;
    }
  }

  // True if both dates are set and the second one is before the first one
  private   boolean overlapsDates(final int i) {
    final Date start = dstFields[i].getDate();
    final Date end = dstFields[i + 1].getDate();
    return start != null && end != null && end.getTime() < start.getTime();
  }

}
