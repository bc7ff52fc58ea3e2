/*
 * Tests City and ClockCanvas rules directly, in one MIDlet started once for the whole class so its
 * resources are loaded. Before each test the city list is reloaded and the selection set to -1, so
 * a removal or addition in one test cannot leak into the next. The tests cover offset parsing,
 * summer-time ranges, local time, formatting, neighbours by offset, removal and the map tile
 * palette.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, inside the started MIDlet with its resources loaded. */
public class RulesTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Driver.start();
	}

	@Before
	public void reloadCities() {
		City.loadCities();
		City.selectedIndex = -1;
	}

	/**
	 * parseOffset returns minutes, -1 for a bad form and -2 for a form outside -1200..1400. A sign
	 * plus one or two digits counts as hours ("-5" is -300), three digits ("530") are rejected,
	 * minutes must be a quarter ("0510" fails), and both limits are accepted.
	 */
	@Test
	public void parseOffsetTakesEachFormAndRejectsTheRest() {
		assertEquals(-330, City.parseOffset("-0530"));
		assertEquals(345, City.parseOffset("0545"));
		assertEquals(-300, City.parseOffset("-05"));
		assertEquals(-300, City.parseOffset("-5"));
		assertEquals(600, City.parseOffset("10"));
		assertEquals(300, City.parseOffset("5"));
		assertEquals(-1, City.parseOffset("0510"));
		assertEquals(-1, City.parseOffset("530"));
		assertEquals(-2, City.parseOffset("1415"));
		assertEquals(-2, City.parseOffset("-1215"));
		assertEquals(840, City.parseOffset("1400"));
		assertEquals(-720, City.parseOffset("-1200"));
	}

	@Test
	public void summerTimeNorthSouthAndNone() throws Exception {
		// isInDstRange is private, so it is reached by reflection and given the moment as boxed
		// milliseconds.
		Method inDst = City.class.getDeclaredMethod("isInDstRange", new Class[] { long.class });
		inDst.setAccessible(true);
		// London's summer lies inside one year, Sydney's spans the new year, and New Delhi has
		// none; at 01:00 on London's start day the result is true and on its end day false.
		String[][] cases = {
			{ "London", "01/07/2026 1200", "true" }, { "London", "01/12/2026 1200", "false" },
			{ "London", "29/03/2026 0100", "true" }, { "London", "25/10/2026 0100", "false" },
			{ "London", "01/07/2027 1200", "true" },
			{ "Sydney", "15/01/2027 1200", "true" }, { "Sydney", "15/06/2027 1200", "false" },
			{ "Sydney", "01/12/2027 1200", "true" }, { "New Delhi", "01/07/2026 1200", "false" } };
		for (int i = 0; i < cases.length; i++) {
			Object at = new Long(City.parseDstDate(cases[i][1]).getTime());
			assertEquals(cases[i][0] + " " + cases[i][1], Boolean.valueOf(cases[i][2]),
					inDst.invoke(City.findByName(cases[i][0]), new Object[] { at }));
		}
	}

	/**
	 * Home has offset 0 and no summer time, so each city's local time is now plus its own offset:
	 * Plain gives 330 minutes, and Summer, whose second range covers now, gives 330 + 60 = 390.
	 */
	@Test
	public void localTimeMovesByBothOffsetsAndSummerTimes() {
		long now = System.currentTimeMillis(), day = 24 * 3600000L;
		City home = new City(-1, "Home", "Home", "+1", 0, 0, 0, new Date[4]);
		City.cities.addElement(home);
		City.selectedIndex = City.indexOfCity(home);
		City plain = new City(-1, "Plain", "Plain", "+1", 330, 0, 0, new Date[4]);
		City summer = new City(-1, "Summer", "Summer", "+1", 330, 0, 0,
				new Date[] { new Date(now - 9 * day), new Date(now - 8 * day), new Date(now - day), new Date(now + day) });
		// Ending's summer time ends 30 minutes past its standard local time, now + 330 minutes,
		// and the test expects it already over.
		City ending = new City(-1, "Ending", "Ending", "+1", 330, 0, 0,
				new Date[] { new Date(now - day), new Date(now + 330 * 60000L + 30 * 60000L), null, null });
		assertNear(now + 330 * 60000L, plain);
		assertFalse(plain.inDst);
		assertNear(now + 390 * 60000L, summer);
		assertTrue(summer.inDst);
		assertNear(now + 330 * 60000L, ending);
		assertFalse(ending.inDst);

		// With home now in summer time, Plain's lead drops by an hour: 330 - 60 = 270 minutes.
		home.dstTransitions = new Date[] { new Date(now - day), new Date(now + day), null, null };
		assertNear(now + 270 * 60000L, plain);
	}

	static void assertNear(long expected, City city) {
		// A 5 s tolerance covers the time between reading now and getLocalTime reading the clock.
		assertEquals(city.name, expected, city.getLocalTime().getTime().getTime(), 5000);
	}

	/**
	 * 13:05 gives "01:05 PM" in the 12-hour form; hour 0 gives "12:30 AM", not 00:30.
	 */
	@Test
	public void timesFormatInTwelveAndTwentyFourHours() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 13);
		c.set(Calendar.MINUTE, 5);
		assertEquals("01:05 PM", City.formatTimeWithMode(c, false));
		assertEquals("13:05", City.formatTimeWithMode(c, true));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 30);
		assertEquals("12:30 AM", City.formatTimeWithMode(c, false));
		assertEquals("00:30", City.formatTimeWithMode(c, true));
	}

	/**
	 * Summer-time dates parse as "dd/MM/yyyy HHmm" and "-" gives null; formatDstDate takes an
	 * index from 0 to 3 and shows "--" for a missing date.
	 */
	@Test
	public void summerTimeDatesParseAndFormat() {
		Calendar c = Calendar.getInstance();
		c.setTime(City.parseDstDate("04/10/2026 0230"));
		assertEquals("04/10/2026", City.formatDate(c));
		assertEquals(2, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		assertNull(City.parseDstDate("-"));
		assertEquals("--", City.findByName("Tokyo").formatDstDate(0));
		assertEquals("02/04/2028", City.findByName("Sydney").formatDstDate(3));
	}

	/**
	 * Neighbours wrap around the offset order: next after Suva is Honolulu and previous before it
	 * is Suva. With false the current city stays Tokyo; with true the found city becomes current.
	 */
	@Test
	public void nextAndPreviousCityWrapAroundTheOffsets() {
		City.setCurrent(City.findByName("Tokyo"));
		assertEquals("Honolulu", City.findNextCity(City.findByName("Suva"), false).name);
		assertEquals("Suva", City.findPrevCity(City.findByName("Honolulu"), false).name);
		assertEquals("Sao Paulo", City.findPrevCity(City.findByName("London"), false).name);
		assertEquals("Tokyo", City.getCurrent().name);
		assertEquals("Johannesburg", City.findNextCity(City.findByName("Lagos"), true).name);
		assertEquals("Johannesburg", City.getCurrent().name);
	}

	/**
	 * Removing Bogota makes Lima current, and removing Honolulu makes Los Angeles current; the
	 * selected Suva is kept, and Honolulu leaves both the name list and the offset list.
	 */
	@Test
	public void removeCurrentTakesTheNearestNeighbour() {
		City.selectedIndex = City.indexOfCity(City.findByName("Suva"));
		City.setCurrent(City.findByName("Bogota"));
		City.removeCurrent();
		assertEquals("Lima", City.getCurrent().name);
		City honolulu = City.findByName("Honolulu");
		City.setCurrent(honolulu);
		City.removeCurrent();
		assertEquals("Los Angeles", City.getCurrent().name);
		assertEquals("Suva", City.getSelectedCity().name);
		assertFalse(City.citiesByOffset.contains(honolulu) || City.cities.contains(honolulu));
	}

	@Test
	public void applyPaletteHighlightsTheOffsetAndKeepsTheTileValid() throws Exception {
		ClockCanvas canvas = WorldClockMIDlet.clockScreen;
		byte[] tile = canvas.readData("/low_res/map00.png");
		canvas.applyPalette(tile, 330);
		// 33 = 8 signature bytes + 25 for IHDR (4 length, 4 type, 13 data, 4 CRC); the palette
		// holds 29 three-byte entries.
		int plte = 33; // after the signature and IHDR
		assertEquals("PLTE", new String(tile, plte + 4, 4, "ISO-8859-1"));
		assertColour(0xAABFFF, tile, plte + 8);
		assertColour(0xFFEF00, tile, plte + 8 + 18 * 3);
		for (int k = 1; k < 29; k++)
			if (k != 18)
				assertColour(0x4FBF20, tile, plte + 8 + k * 3);
		// The CRC over the chunk type and palette must match the stored one, or Image.createImage
		// would not accept the tile.
		CRC32 crc = new CRC32();
		crc.update(tile, plte + 4, 4 + 29 * 3);
		assertEquals((int) crc.getValue(), new java.io.DataInputStream(
				new java.io.ByteArrayInputStream(tile, plte + 8 + 29 * 3, 4)).readInt());
		assertEquals(288, Image.createImage(tile, 0, tile.length).getWidth());
	}

	/**
	 * Reads three bytes as big-endian RGB and uses the hex value as the failure message.
	 */
	static void assertColour(int rgb, byte[] b, int at) {
		assertEquals(Integer.toHexString(rgb), rgb, ((b[at] & 0xff) << 16) | ((b[at + 1] & 0xff) << 8) | (b[at + 2] & 0xff));
	}
}
