import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class City {
	/** City's data record ID, or -1 for a city added by user */
	public int recordId;

	/** City's name */
	public String name;

	/** City's alternative name */
	public String localName;

	/** City's time region */
	public String region;

	/** GMT time offset, in minutes */
	public int utcOffset;

	/** Summer Time transition dates,
	    dstTransitions[0..1] == start and end of first DST period,
	    dstTransitions[2..3] == start and end of second DST period.
	    null == never. */
	public Date[] dstTransitions;

	/** Last computed local time */
	public Calendar localTime;

	/** Daylight Saving Time active */
	public boolean inDst;

	/** City's X coordinate on map image */
	public int mapX;

	/** City's Y coordinate on map image */
	public int mapY;

	/** Number of cities loaded from resources */
	public static int cityCount = 0;

	/** Number of extra cities that may be added to list */
	public static int spareSlots = 5;

	/** Flags of resource cities removed by user (for save) */
	public static boolean[] markedFlags;

	/** Date and time formats */
	public static String dateFormat, timeFormat;

	/** Time separator taken from time format */
	private static char separator;

	/** List of cities */
	public static Vector cities;

	/** Index of current city */
	public static int currentIndex;

	/** Index of selected city, or -1 if none selected */
	public static int selectedIndex = -1;

	/** List of cities sorted by UTC offset */
	public static Vector citiesByOffset;

	/** List of cities sorted by coordinate Y */
	public static Vector citiesByMapY;


	/** Normalize string */
	public static String normalizeText(String s)
	{
		// Keep only the first line, ending it with an ellipsis
		s = s.trim();

		// replace line breaks with ellipsis
		s = s.replace('\r', '\u2026').replace('\n', '\u2026').replace('\u0085', '\u2026')
		     .replace('\f', '\u2026').replace('\u000b', '\u2026').replace('\u2029', '\u2026')
		     .replace('\u2028', '\u2026');

		if (s.indexOf('\u2026') > -1) { // ellipsis found
			s = s.substring(0, s.indexOf('\u2026') + 1);
		}

		return s.trim();
	}

	/** Class constructor. */
	public City(int recordId,
	            String name, String altName, String region,
		    int utcOffset, int mapX, int mapY, Date[] dstTransitions)
	{
		this.recordId       = recordId;

		this.name           = City.normalizeText(name);
		this.localName      = City.normalizeText(altName);

		this.region         = City.normalizeText(region);

		this.utcOffset      = utcOffset;

		this.mapX           = mapX;
		this.mapY           = mapY;

		this.dstTransitions = dstTransitions;
	}

	/** Return local time. */
	public Calendar getLocalTime()
	{
		return localTime = computeLocalTime();
	}

	private Calendar computeLocalTime()
	{
		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();

		// Convert system time to UTC
		long t = d.getTime();

		City selected = (City) cities.elementAt(selectedIndex);

		if (selected.isInDstRange(t)) // currently in DST
			t -= 60 * 60 * 1000;

		t -= selected.utcOffset * 60 * 1000;

		// Convert UTC to local time
		t += utcOffset * 60 * 1000; // UTC to local time

		if (isInDstRange(t)) {
			t += 60 * 60 * 1000; // DST
			inDst = true;
		}
		else {
			inDst = false;
		}

		d.setTime(t);

		cal.setTime(d);

		return cal;
	}

	/** Test if time t falls into a DST period */
	private boolean isInDstRange(long t)
	{
		long start, finish;
		boolean dst;

		dst = false;

		for (int i = 0; i < 4; i += 2) {

			if (dstTransitions[i    ] != null
		         && dstTransitions[i + 1] != null) {

				start  = dstTransitions[i    ].getTime();
				finish = dstTransitions[i + 1].getTime();

				if (t >= start && t + 60 * 60 * 1000 < finish) {
					dst = true;
					break;
				}
			}
		}

		return dst;
	}

	/** Insert city into correct place in list sorted by UTC offset
	   and coordinate Y */
	public static void updateSortOrder(City c)
	{
		citiesByOffset.removeElement(c);
		citiesByMapY.removeElement(c);

		// Update citiesByOffset
		for (int i = 0; i < citiesByOffset.size(); i++) {
			City d = (City) citiesByOffset.elementAt(i);

			// Insert before city with larger offset
			if (d.utcOffset > c.utcOffset) {
				citiesByOffset.insertElementAt(c, i);
				break;
			}
		}

		if (!citiesByOffset.contains(c)) {
			citiesByOffset.addElement(c); // insert to very end
		}

		// Update citiesByMapY
		for (int i = 0; i < citiesByMapY.size(); i++) {
			City d = (City) citiesByMapY.elementAt(i);

			// Insert before city with larger Y
			if (d.mapY > c.mapY) {
				citiesByMapY.insertElementAt(c, i);
				break;
			}
		}

		if (!citiesByMapY.contains(c)) {
			citiesByMapY.addElement(c); // insert to very end
		}
	}

	/** Return index of the given city in cities list */
	public static int indexOfCity(City c)
	{
		return cities.indexOf(c);
	}

	/** Return nth city in cities list. */
	public static City getCity(int index)
	{
		return (City) cities.elementAt(index);
	}

	/** Return city with the next lower offset than 'c' */
	public static City findPrevCity(City c, boolean select)
	{
		City closest, cur;
		int n, i, closestDistance, curDistance, dx;
		int startOffset, curOffset;

		closest  = null;
		startOffset = c.utcOffset;

		// Find index of the given city
		n = citiesByOffset.indexOf(c);

		// Find first city with lower offset
		for (i = n - 1; i >= 0; i--) {
			cur = (City) citiesByOffset.elementAt(i);

			if (cur.utcOffset < startOffset) {
				closest = cur;
				break;
			}
		}
		if (closest == null) {
			i = citiesByOffset.size() - 1;
			closest = (City) citiesByOffset.elementAt(i);
		}

		// Find city with the same offset and closest map position
		dx = wrappedDistanceX(closest.mapX, c.mapX);
		closestDistance = dx * dx
		+ (closest.mapY - c.mapY) * (closest.mapY - c.mapY);

		curOffset = closest.utcOffset;

		for (int j = i - 1; j >= 0; j--) {

			cur = (City) citiesByOffset.elementAt(j);
			if (cur.utcOffset != curOffset) break;

			dx = wrappedDistanceX(cur.mapX, c.mapX);
			curDistance = dx * dx
			+ (cur.mapY - c.mapY) * (cur.mapY - c.mapY);
			if (curDistance < closestDistance) {
				closestDistance = curDistance;
				closest = cur;
			}
		}

		if (select) setCurrent(closest);

		return closest;
	}

	/** Return horizontal distance between coordinates X1 and X2;
	    takes into account wrapping around the map edge */
	private static int wrappedDistanceX(int x1, int x2)
	{
		int dx = x1 - x2;
		if (dx > 24 * 24) {
			dx -= 48 * 24;
		} else if (dx < -24 * 24) {
			dx += 48 * 24;
		}
		return dx;
	}

	/** Return city with the next higher offset than 'c' */
	public static City findNextCity(City c, boolean select)
	{
		City closest, cur;
		int n, i, closestDistance, curDistance, dx;
		int startOffset, curOffset;

		closest  = null;
		startOffset = c.utcOffset;

		// Find index of the given city
		n = citiesByOffset.indexOf(c);

		// Find first city with higher offset
		for (i = n + 1; i <= citiesByOffset.size() - 1; i++) {
			cur = (City) citiesByOffset.elementAt(i);

			if (cur.utcOffset > startOffset) {
				closest = cur;
				break;
			}
		}
		if (closest == null) {
			i = 0;
			closest = (City) citiesByOffset.elementAt(i);
		}

		// Find city with the same offset and closest map position
		dx = wrappedDistanceX(closest.mapX, c.mapX);
		closestDistance = dx * dx
		+ (closest.mapY - c.mapY) * (closest.mapY - c.mapY);

		curOffset = closest.utcOffset;

		for (int j = i + 1; j < citiesByOffset.size(); j++) {

			cur = (City) citiesByOffset.elementAt(j);
			if (cur.utcOffset != curOffset) break;

			dx = wrappedDistanceX(cur.mapX, c.mapX);
			curDistance = dx * dx
			+ (cur.mapY - c.mapY) * (cur.mapY - c.mapY);
			if (curDistance < closestDistance) {
				closestDistance = curDistance;
				closest = cur;
			}
		}

		if (select) setCurrent(closest);

		return closest;
	}

	/** Return city with the same offset and next lower mapY than 'c'. */
	public static City findPrevSameOffset(City c, boolean select)
	{
		int n = citiesByMapY.indexOf(c);
		City cur;
		int startOffset = c.utcOffset;

		do {
			if (--n < 0) return null;
			cur = (City) citiesByMapY.elementAt(n);
		} while (startOffset != cur.utcOffset);

		if (select) setCurrent(cur);

		return cur;
	}

	/** Return city with the same offset and next higher mapY than 'c'. */
	public static City findNextSameOffset(City c, boolean select)
	{
		int n = citiesByMapY.indexOf(c);
		City cur;

		int startOffset = c.utcOffset;

		do {
			if (++n > citiesByMapY.size() - 1) return null;
			cur = (City) citiesByMapY.elementAt(n);
		} while (startOffset != cur.utcOffset);

		if (select) setCurrent(cur);

		return cur;
	}

	/** Set as current city. */
	public static void setCurrent(City c)
	{
		if (c == null) return;

		for (int i = 0; i < cities.size(); i++) {
			if (c == cities.elementAt(i)) {
				currentIndex = i;
			}
		}
	}

	/** Insert city after current one and make it current */
	public static void insertCity(City c)
	{
		if (currentIndex < selectedIndex) {
			selectedIndex++;
		}

		cities.insertElementAt(c, currentIndex + 1);
		City.updateSortOrder(c);

		currentIndex++;

		// If this city was cleared by user,
		// now it's not again, so unmark it
		if (c.recordId >= 0 && c.recordId < cityCount) {
			markedFlags[c.recordId] = false;
		}
	}

	/** Delete current city, select nearest neighbour */
	public static void removeCurrent()
	{
		City next, prev, doomed;

		if (currentIndex == selectedIndex) {
			selectedIndex = -1;
		}

		else if (currentIndex < selectedIndex) {
			selectedIndex--;
		}

		doomed = (City) cities.elementAt(currentIndex);

		if (doomed.recordId >= 0 && doomed.recordId < cityCount) {
			markedFlags[doomed.recordId] = true;
		}

		next = City.findNextSameOffset(doomed, false);
		prev = City.findPrevSameOffset(doomed, false);

		if (next == null && prev != null)
			next = prev;

		else if (next != null && prev == null) {
			// keep next
		}

		else if (next != null && prev != null) {

			if ((doomed.mapX - next.mapX) * (doomed.mapX - next.mapX) +
			    (doomed.mapY - next.mapY) * (doomed.mapY - next.mapY) >
			    (doomed.mapX - prev.mapX) * (doomed.mapX - prev.mapX) +
			    (doomed.mapY - prev.mapY) * (doomed.mapY - prev.mapY))
				next = prev;
		}

		else
			next = City.findNextCity(doomed, false);

		cities.removeElementAt(currentIndex);
		City.citiesByOffset.removeElement(doomed);
		City.citiesByMapY.removeElement(doomed);

		setCurrent(next);
	}

	/** Remove nth city of cities list from both sorted lists */
	public static void removeFromSortedLists(int index)
	{
		City c;

		c = (City) cities.elementAt(index);
		citiesByOffset.removeElement(c);
		citiesByMapY.removeElement(c);
	}

	/** Replace current city with given one */
	public static void replaceCurrent(City c)
	{
		City oldCity = (City) cities.elementAt(currentIndex);

		if (oldCity.recordId >= 0 && oldCity.recordId < cityCount) {
			markedFlags[oldCity.recordId] = true;
		}

		removeFromSortedLists(currentIndex);
		updateSortOrder(c);
		cities.setElementAt(c, currentIndex);
	}

	/** Find city by name. */
	public static City findByName(String name)
	{
		City dest = null;
		for (int i = 0; i < cities.size(); i++) {
			dest = (City) cities.elementAt(i);
			if (dest.name.compareTo(name) == 0) return dest;
		}
		return null;
	}

	/** Find city by name and select it */
	public static void selectByName(String name)
	{
		int n = cities.size(), i;

		for (i = 0; i < n; i++) {
			if (((City)cities.elementAt(i)).name.compareTo(name) == 0) {
				break;
			}
		}

		// if not found, i == n == index of fantom city
		selectedIndex = i;

		City.currentIndex = i;
	}

	/** Return selected city */
	public static City getSelectedCity()
	{
		return (City) cities.elementAt(City.selectedIndex);
	}

	/** Test if city selected. */
	public static boolean isSelected(City c)
	{
		return (cities.indexOf(c) == selectedIndex);
	}

	/** List of cities where name starts with string pattern */
	public static String[] searchNames(String pattern, int start)
	{
		int j, n;
		n = cities.size();
		pattern = pattern.toLowerCase();

		City d;
		String c;

		String[] result = null;
		String[] temp = new String[n];
		j = 0;

		for (int i2 = 0; i2 < n; i2++) {
			d = (City) cities.elementAt((i2 + start) % n);
			c = d.name;

			if (c.toLowerCase().startsWith(pattern))
				temp[j++] = c;
		}

		if (j > 0) {
			result = new String[j];
			for (int i2 = 0; i2 < j; i2++)
				result[i2] = temp[i2];
		}

		return result;
	}

	/*
	 * These methods return information about the current city
	 */

	/** Return current city. */
	public static City getCurrent()
	{
		return ((City) cities.elementAt(currentIndex));
	}

	/** Return true if no more cities can be added. */
	public static boolean isFull()
	{
		return (cities.size() == cityCount + City.spareSlots);
	}

	/** Return true if the only city is shown. */
	public static boolean hasOneCity()
	{
		return (cities.size() == 1);
	}

	/** Return true if user hasn't selected any city. */
	public static boolean hasNoSelection()
	{
		return (selectedIndex == -1);
	}

	/** Return GMT offset as string. */
	public String formatGmtOffset()
	{
		int minute, hour; // absolutes

		hour     = Math.abs(utcOffset) / 60;
		minute   = Math.abs(utcOffset) % 60;

		String sign     = (utcOffset < 0) ? "-" : "+";
		String hh       = Integer.toString(hour);
		String mm       = (minute == 0) ? "" : separator + Integer.toString(minute);

		return sign + hh + mm + "h";
	}

	/** Return GMT offset as [-]HHMM string. */
	public String formatOffsetCompact()
	{
		int minute, hour; // absolutes

		hour     = Math.abs(utcOffset) / 60;
		minute   = Math.abs(utcOffset) % 60;

		String sign     = (utcOffset < 0) ? "-" : "";
		String hh       = (hour   < 10) ? "0" : "";
		String mm       = (minute < 10) ? "0" : "";

		hh        += Integer.toString(hour);
		mm        += Integer.toString(minute);

		return sign + hh + mm;
	}

	/** Convert offset string to minutes,
	    returns -1 if error, -2 if out of range */
	public static int parseOffset(String s)
	{
		int hour, minute, sign;

		boolean m1, m2, m3, m4, m5, m6;

		m1  = (s.length() == 5) && (s.charAt(0) == '-');
		m2  = (s.length() == 3) && (s.charAt(0) == '-');
		m3  = (s.length() == 2) && (s.charAt(0) == '-');
		m4  = (s.length() == 4) && (s.charAt(0) != '-');
		m5  = (s.length() == 2) && (s.charAt(0) != '-');
		m6  = (s.length() == 1) && (s.charAt(0) != '-');

		boolean invalidOffset = !(m1 || m2 || m3 || m4 || m5 || m6);

		if (invalidOffset) return -1;

		sign = (m1 || m2 || m3) ? -1 : 1;
		if (sign == -1) s = s.substring(1);

		String hh, mm;

		hh = "00";
		mm = "00";

		if (m1 || m4) {
			hh = s.substring(0, 2);
			mm = s.substring(2, 4);
		} else if (m2 || m5) {
			hh = s.substring(0, 2);
		} else if (m3 || m6) {
			hh = "0" + s.substring(0, 1);
		}

		hour   = Integer.parseInt(hh);
		minute = Integer.parseInt(mm);

		int offset = sign * (hour * 60 + minute);

		boolean validMinutes = ((minute % 15) == 0);

		if (!validMinutes) return -1;

		if (offset >= -12 * 60 && offset <= 14 * 60) return offset;
		else                                         return -2;
	}

	/** Return string representation of DST date */
	public String formatDstDate(int idx)
	{
		if (dstTransitions[idx] == null) return "--";
		else {
			Calendar transition;
			transition = Calendar.getInstance();
			transition.setTime(dstTransitions[idx]);
			return City.formatDate(transition);
		}
	}

	/** Convert string to date/time */
	public static Date parseDstDate(String dt)
	{
		int YYYY, DD, MM, HH, mm, ss, ms;

		if (dt.length() != 15) return null;

		DD   = Integer.parseInt(dt.substring( 0, 2));
		MM   = Integer.parseInt(dt.substring( 3, 5)) - 1;
		YYYY = Integer.parseInt(dt.substring( 6, 10));
		HH   = Integer.parseInt(dt.substring(11, 13));
		mm   = Integer.parseInt(dt.substring(13));

		ss       = 0;
		ms       = 0;

		Calendar transition = Calendar.getInstance();
		transition.set(Calendar.DAY_OF_MONTH,  DD);
		transition.set(Calendar.MONTH,        MM);
		transition.set(Calendar.YEAR,         YYYY);
		transition.set(Calendar.HOUR_OF_DAY,  HH);
		transition.set(Calendar.MINUTE,       mm);
		transition.set(Calendar.SECOND,       ss);
		transition.set(Calendar.MILLISECOND,  ms);

		return transition.getTime();
	}

	/** Format time using the current clock mode */
	public static String formatTime(Calendar c)
	{
		return formatTimeWithMode(c, ClockCanvas.twentyFourHour);
	}

	/** Format time according to timeFormat */
	public static String formatTimeWithMode(Calendar c, boolean twentyFourHour)
	{
		int hour, minute, second, amOrPm;

		if (twentyFourHour) {
			hour     = c.get(Calendar.HOUR_OF_DAY);
		} else {
			hour     = c.get(Calendar.HOUR);
			if (hour == 0) hour = 12;
		}

		minute   = c.get(Calendar.MINUTE);
		second   = c.get(Calendar.SECOND);
		amOrPm   = c.get(Calendar.AM_PM);

		String ss       = (second < 10) ? "0" : "";
		String mm       = (minute < 10) ? "0" : "";
		String hh       = (hour   < 10) ? "0" : "";

		hh       += Integer.toString(hour);
		mm       += Integer.toString(minute);
		ss       += Integer.toString(second);

		StringBuffer buf = new StringBuffer(8);

		for (int i = 0; i < City.timeFormat.length(); i++) {
			switch (City.timeFormat.charAt(i)) {
				case 'H':
				case 'h':
					buf.append(hh); i++;
					break;
				case 'M':
				case 'm':
					buf.append(mm); i++;
					break;
				case 'S':
				case 's':
					buf.append(ss); i++;
					break;
				default:
					// Assumes time separator between
					// hour and minute always exists
					separator = City.timeFormat.charAt(i);
					buf.append(City.timeFormat.charAt(i));
					break;
			}
		}

		if (!twentyFourHour) {
			 if (amOrPm == Calendar.AM)
				return StringTable.get(7, new String[] {buf.toString()});
			else
				return StringTable.get(36, new String[] {buf.toString()});
		}

		return buf.toString();
	}

	/** Format date according to dateFormat */
	public static String formatDate(Calendar c)
	{
		int day, month, year;

		day    = c.get(Calendar.DAY_OF_MONTH);
		month  = c.get(Calendar.MONTH) + 1;
		year   = c.get(Calendar.YEAR);

		String dd  = Integer.toString(day);
		String mm  = Integer.toString(month);
		String yyyy;

		if (dd.length()   < 2) dd   = "0"  + dd;
		if (mm.length()   < 2) mm   = "0"  + mm;
		yyyy = Integer.toString(year);
		while (yyyy.length() < 4) yyyy = "0" + yyyy;

		StringBuffer buf = new StringBuffer(10);

		for (int i = 0; i < City.dateFormat.length(); i++) {
			switch (City.dateFormat.charAt(i)) {
				case 'D':
				case 'd':
					buf.append(dd); i++;
					break;
				case 'M':
				case 'm':
					buf.append(mm); i++;
					break;
				case 'Y':
				case 'y':
					buf.append(yyyy); i += 3;
					break;
				default:
					buf.append(City.dateFormat.charAt(i));
					break;
			}
		}

		return buf.toString();
	}


	/* City data management */

	public static void loadCities()
	{
		City.loadFromResources();
		City.restoreFromRecordStore();
	}

	/** Load resources about cities from a file */
	private static void loadFromResources()
	{
		DataInputStream aFileIn, cFileIn;
		InputStream is, iscommon;

		boolean useLang = true;
		String   invOrder = null;
		String   defname = "";
		int      count = 0;
		is = null;
		iscommon = null;

		cities    = new Vector();
		citiesByOffset  = new Vector();
		citiesByMapY    = new Vector();

		try {
			is = WorldClockMIDlet.instance.getClass().
			     getResourceAsStream("/wclk_res." + StringTable.resourceSuffix);
			iscommon = WorldClockMIDlet.instance.getClass().
			     getResourceAsStream("/wclk_comm");

			if (is == null) {
				useLang = false;
				is = WorldClockMIDlet.instance.getClass().
				     getResourceAsStream("/wclk_res.xx");
			}

			if (is != null  && iscommon != null) {
				aFileIn = new DataInputStream(is);
				cFileIn = new DataInputStream(iscommon);

				invOrder = readCityOrder(cFileIn);

				if (!useLang) invOrder = null;

				String s, l, r;
				int offset;           // GMT offset, minutes
				String mapx, mapy;

				ClockCanvas.twentyFourHour = aFileIn.readUTF().equals("1");
				City.dateFormat      = aFileIn.readUTF();
				City.timeFormat      = aFileIn.readUTF();
				defname                = aFileIn.readUTF();

				// Read cities until the end of data throws an exception
				while (true) {
					City c;
					s       = aFileIn.readUTF();
					l       = aFileIn.readUTF();
					r       = cFileIn.readUTF();
					offset  = Integer.parseInt(cFileIn.readUTF()
							.trim());
					mapx = cFileIn.readUTF();
					mapy = cFileIn.readUTF();

					c = new City(count, s, l, r, offset,
					Integer.parseInt(mapx.trim()),
					Integer.parseInt(mapy.trim()),
					new Date[] {
					City.parseDstDate(cFileIn.readUTF().trim()),
					City.parseDstDate(cFileIn.readUTF().trim()),
					City.parseDstDate(cFileIn.readUTF().trim()),
					City.parseDstDate(cFileIn.readUTF().trim())
					});

					City.updateSortOrder(c);
					cities.addElement(c);
					count++;
				}
			}

		} catch (Exception e) {

			try {
				if (is != null)
					is.close();
				if (iscommon != null)
					iscommon.close();
			} catch (Exception e2) {}

			cityCount = count;

			if (invOrder != null) {

				Vector oldCities = cities;
				cities = new Vector();

				cities.setSize(cityCount);

				for (int i = 0; i < City.cityCount; i++) {
					cities.setElementAt(oldCities.elementAt(i),
					Integer.parseInt(invOrder.substring(i * 2,
					                                    (i + 1) * 2), 16) - 1);
				}
			}

			City.markedFlags = new boolean[cityCount];

			for (int i = 0; i < City.cityCount; i++) City.markedFlags[i] = false;

			for (int i = 0; i < City.cityCount; i++) {
				if (((City) cities.elementAt(i)).name.compareTo(defname) == 0) {
					currentIndex = i;
					break;
				}
			}
		}
	}

	/** Restore changes from record store */
	private static void restoreFromRecordStore()
	{
		City c;
		String name, altName, region;
		RecordStore recordStore;
		ByteArrayInputStream bais;
		DataInputStream dis;
		byte[] recData;
		byte numToDelete, numToAdd;
		int offset, mapX, mapY, size, deletedId;
		Date[] d;

		try {
			recordStore = RecordStore.openRecordStore("wclkrms", true);

			if (recordStore.getNumRecords() != 0) {
				try {
					recData = recordStore.getRecord(1);
					bais    = new ByteArrayInputStream(recData);
					dis     = new DataInputStream(bais);

					// Delete marked
					numToDelete = dis.readByte();
					for (byte i = 0; i < numToDelete; i++) {
						deletedId = dis.readByte();
						City.markedFlags[deletedId] = true;
					}
					for (int i = City.cities.size() - 1; i >= 0; i--) {
						c = (City) City.cities.elementAt(i);
						if (City.markedFlags[c.recordId]) {
							City.removeFromSortedLists(i);
							City.cities.removeElementAt(i);
						}
					}

					// Add new
					numToAdd = dis.readByte();
					for (int i = 0; i < numToAdd; i++) {
						name    = dis.readUTF();
						altName = dis.readUTF();
						region  = dis.readUTF();
						offset  = dis.readInt();
						mapX    = dis.readInt();
						mapY    = dis.readInt();

						d = new Date[4];
						d[0] = readDate(dis);
						d[1] = readDate(dis);
						d[2] = readDate(dis);
						d[3] = readDate(dis);

						c = new City(-1, name, altName, region, offset, mapX, mapY, d);
						City.cities.insertElementAt(c, dis.readByte());
						City.updateSortOrder(c);
					}

					ClockCanvas.twentyFourHour = dis.readBoolean();
					City.currentIndex = dis.readByte();
					if (City.currentIndex >= 0) {
						size = City.cities.size();
						for (int i = 0; i < size; i++) {
							if (((City) City.cities.elementAt(i)).recordId == City.currentIndex) {
								City.currentIndex = i;
								break;
							}
						}
					}
					else City.currentIndex = -City.currentIndex - 1;

					City.selectedIndex = dis.readByte();
					if (City.selectedIndex != -1) {
						if (City.selectedIndex >= 0) {
							size = City.cities.size();
							for (int i = 0; i < size; i++) {
								if (((City) City.cities.elementAt(i)).recordId == City.selectedIndex) {
									City.selectedIndex = i;
									break;
								}
							}
						}
						else City.selectedIndex = -City.selectedIndex - 1;
					}

					ClockCanvas.setHomeIndex(dis.readByte());

				} catch (IOException ioe) {}
			}

			recordStore.closeRecordStore();

		} catch (RecordStoreException re) {}
	}

	/** Return the city order entry for the current locale, or null if none */
	private static String readCityOrder(DataInputStream cFileIn) throws IOException
	{
		String  localePrefix = System.getProperty("microedition.locale") + ";";
		String  result = null;
		int     count;

		count = Integer.parseInt(cFileIn.readUTF().trim());

		for (int i = 0; i < count; i++) {
			String line = cFileIn.readUTF();

			if (line.startsWith(localePrefix)) {
				result = line.substring(localePrefix.length());
			}
		}

		return result;
	}

	/** Save changes to record store */
	public static void saveToRecordStore()
	{
		City c;
		Date[] d;
		RecordStore recordStore;
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		try {
			RecordStore.deleteRecordStore("wclkrms");
			recordStore = RecordStore.openRecordStore("wclkrms", true);

			try {
				baos = new ByteArrayOutputStream();
				dos  = new DataOutputStream(baos);

				// Save marked for deletion
				byte numDeleted = 0;
				for (byte i = 0; i < City.cityCount; i++)
					if (City.markedFlags[i]) numDeleted++;
				dos.writeByte(numDeleted);

				for (byte i = 0; i < City.cityCount; i++)
					if (City.markedFlags[i]) dos.writeByte(i);

				// Save user added
				byte numAdded = 0;
				int size = City.cities.size();
				for (int i = 0; i < size; i++) {
					c = (City) City.cities.elementAt(i);
					if (c.recordId < 0) numAdded++;
				}
				dos.writeByte(numAdded);
				for (int i = 0; i < size; i++) {
					c = (City) City.cities.elementAt(i);
					if (c.recordId < 0) {
						d = c.dstTransitions;
						dos.writeUTF(c.name);
						dos.writeUTF(c.localName);
						dos.writeUTF(c.region);
						dos.writeInt(c.utcOffset);
						dos.writeInt(c.mapX);
						dos.writeInt(c.mapY);
						writeDate(dos, d[0]);
						writeDate(dos, d[1]);
						writeDate(dos, d[2]);
						writeDate(dos, d[3]);
						dos.writeByte(i);
					}
				}


				// Save other options
				dos.writeBoolean(ClockCanvas.twentyFourHour);

				c = City.getCurrent();
				dos.writeByte((c.recordId < 0)
				? (byte) (-City.currentIndex - 1) : (byte) c.recordId);

				if (City.hasNoSelection())
					dos.writeByte(-1);
				else {
					c = City.getSelectedCity();

					dos.writeByte((c.recordId < 0)
					              ? (byte) (-City.selectedIndex - 1) : (byte) c.recordId);
				}

				dos.writeByte((byte) ClockCanvas.getHomeIndex());

				recordStore.addRecord(baos.toByteArray(), 0, baos.size());

			} catch (IOException ioe) {}

			recordStore.closeRecordStore();

		} catch (RecordStoreException re) {}

	}

	private static void writeDate(DataOutputStream dos, Date d) throws IOException
	{
		dos.writeLong(d == null ? -1 : d.getTime());
	}

	private static Date readDate(DataInputStream dis) throws IOException
	{
		long t = dis.readLong();
		return t == -1 ? null : new Date(t);
	}

} // City
