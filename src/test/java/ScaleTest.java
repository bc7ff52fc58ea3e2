import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 4: star or the scale item switches the mode's map between half and full size. */
public class ScaleTest {
	@Test
	public void starAndScaleItemSwitchTheMapAndTheLabel() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		Driver.paint(canvas);
		assertTrue(canvas.cacheNames.toString(), canvas.cacheNames.contains("/low_res/map00.png"));
		Driver.key(Canvas.KEY_STAR);
		Driver.paint(canvas);
		assertTrue(canvas.cacheNames.toString(), canvas.cacheNames.contains("/hi_res/map01.png"));

		Driver.command("Options");
		assertEquals("Zoom out", ((List) Driver.waitFor(List.class)).getString(1));
		Driver.choose("Zoom out");
		Driver.waitFor(ClockCanvas.class);
		Driver.command("Options");
		assertEquals("Zoom in", ((List) Driver.waitFor(List.class)).getString(1));
		Driver.command("Back");

		// Each mode keeps its own scale: travel mode's options follow it too
		Driver.option("Travel");
		Driver.key(Canvas.KEY_STAR);
		Driver.command("Options");
		assertEquals("Zoom out", ((List) Driver.waitFor(List.class)).getString(2));
		Driver.command("Back");
		Driver.command("Back");
		Driver.command("Options");
		assertEquals("Zoom in", ((List) Driver.waitFor(List.class)).getString(1));
	}
}
