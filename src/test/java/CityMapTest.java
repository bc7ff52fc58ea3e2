import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the city map shows the current city's local time, worked out from the selected city. */
public class CityMapTest {
	@Test
	public void cityMapShowsLocalTimeAndSummerTimeMark() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		Driver.keyAction(Canvas.RIGHT);
		assertEquals("Lagos", canvas.srcCity.name);
		assertLocalTime(canvas);

		Driver.show("Sydney");
		assertEquals("Sydney", City.getCurrent().name);
		assertLocalTime(canvas);
		Driver.keyAction(Canvas.LEFT);
		assertEquals("Tokyo", canvas.srcCity.name);
		assertLocalTime(canvas);
	}

	/** The drawn time is the phone's, moved by both offsets and both summer times. */
	static void assertLocalTime(ClockCanvas canvas) {
		City home = City.getSelectedCity(), city = canvas.srcCity;
		Vector drawn = Driver.paint(canvas);
		home.getLocalTime();
		int minutes = city.utcOffset - home.utcOffset + (city.inDst ? 60 : 0) - (home.inDst ? 60 : 0);
		Calendar expected = Calendar.getInstance();
		expected.setTime(new Date(expected.getTime().getTime() + minutes * 60000L));
		assertTrue(drawn.toString(), drawn.contains(city.name));
		assertTrue(drawn.toString(), drawn.contains(City.formatTime(expected)));
		assertEquals(city.inDst, drawn.contains(ClockCanvas.dstIcon));
	}
}
