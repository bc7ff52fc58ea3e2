/**
 * The program's texts, by index; {0}, {1}... are filled from the caller's array.
 */
public class StringTable {
	/** Language code of the phone's locale, the suffix of the city resource file */
	public static final String resourceSuffix;

	static {
		// Reads the MIDP locale property, such as "en-GB"; when the platform gives none, "xx" is
		// used so the suffix is never null.
		String locale = System.getProperty("microedition.locale");
		if (locale == null)
			locale = "xx";
		// The language part ends at the first '-' or, failing that, the first '_': "en-GB" and
		// "en_GB" both give "en", while a locale with neither, such as "fr", is used whole.
		int end = locale.indexOf('-');
		if (end < 0)
			end = locale.indexOf('_');
		resourceSuffix = (end < 0) ? locale : locale.substring(0, end);
	}

	/**
	 * Entries are reached only by position, so inserting or removing one shifts every later index
	 * a caller uses; several texts ("Remove city", "About", "Time format", "Travel") sit at two
	 * separate indexes.
	 */
	private static final String[] TEXTS = {
		"World Clock 1.0",
		"12-hour clock",
		"12-hour clock set",
		"24-hour clock",
		"24-hour clock set",
		"Add city",
		"New city",
		"{0} AM",
		"Back",
		"Name",
		"Comparison",
		"{0} removed",
		"{0} saved",
		"Home: {0}",
		"Local name",
		"City info",
		"City information",
		"Dialling code",
		"Summer time 1 ends",
		"Summer time 1 starts",
		"Summer time 2 ends",
		"Summer time 2 starts",
		"Edit city",
		"Remove city",
		"Remove city",
		"Remove {0}?",
		"Exit",
		"World Clock",
		"About",
		"About",
		"The last city cannot be removed",
		"The city list is full",
		"No city found",
		"OK",
		"Options",
		"{0}: now place it on the map",
		"{0} PM",
		"Search results",
		"Save",
		"Search",
		"City name starts with",
		"Select",
		"Map",
		"{0}\n{1}\nDate: {2}\nCode: {3}\nUTC {4}\nSummer time:\n{5} - {6}\n{7} - {8}",
		"Fill in every field; summer time dates go in pairs",
		"Time format",
		"Compare clocks",
		"Time format",
		"A summer time ends before it starts",
		"Travel",
		"{0}\n{1}",
		"No city selected.\nPhone time: {0}",
		"Travel",
		"{0} selected",
		"UTC offset [-]HHMM",
		"Offset out of range (-1200 to 1400)",
		"Offset not valid: [-]HHMM, minutes in quarters",
		"Saving and closing...",
		"Zoom in",
		"Zoom out"
	};

	public static String get(int index) {
		return TEXTS[index];
	}

	/**
	 * A placeholder is '{', one character and '}'; a null args array returns the text with its
	 * braces left in.
	 */
	public static String get(int index, String[] args) {
		String text = TEXTS[index];
		if (args == null)
			return text;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// n is computed for every character but used only when c is '{': for "{1}" with args
			// {"A", "B"}, n is 1 and "B" is appended, while "{2}" with two args fails the bound
			// check and is copied as it stands.
			int n = (i + 2 < text.length() && text.charAt(i + 2) == '}') ? text.charAt(i + 1) - '0' : -1;
			if (c == '{' && n >= 0 && n < args.length) {
				buf.append(args[n]);
				// Skips the digit and the closing brace; the loop's own i++ then steps past '}'.
				i += 2;
			} else
				buf.append(c);
		}
		return buf.toString();
	}
}
