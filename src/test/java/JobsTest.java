/*
 * Drives one live jumpingPrototype sketch through JUnit tests that run in name order, so each test
 * starts from the game state the previous one left. start launches the sketch once, waits for it
 * to draw, then hooks Screen onto the post-draw step so tests can read pixels. The helpers post
 * synthetic key and mouse events into the sketch and then poll with waitFor or count frames,
 * because the sketch handles them on its own thread. job13Quit asks the sketch to quit, so it has
 * to sort last.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// One test a job of ../shared/GAME.md, on one running sketch, in order; the quit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	static jumpingPrototype sketch;
	/**
	 * Written by exitActual and read by job13Quit's polling loop; volatile so the write is seen
	 * across threads.
	 */
	static volatile boolean exited;

	@BeforeClass
	public static void start (){
		sketch = new jumpingPrototype(){
			// Quitting ends here in System.exit, which would end the tests too.
			protected void exitActual (){
				exited = true;
			}
		};
		PApplet.runSketch(new String[]{"jumpingPrototype"}, sketch);
		// Waiting for a few drawn frames means setup has finished before the hook is registered.
		waitFor(() -> sketch.frameCount > 2);
		// Processing calls "post" methods after each draw, so Screen.post captures a finished
		// frame.
		sketch.registerMethod("post", new Screen());
		// Tests read Screen.drawn directly, so block until the first capture exists.
		waitFor(() -> Screen.drawn != null);
	}

	// Keeps each frame once it is drawn whole, for the tests to read.
	public static class Screen {
		static volatile PImage drawn;

		public void post (){
			// Replaced every frame, so a polling test always sees the latest picture.
			drawn = sketch.get();
		}
	}

	static void waitFor (BooleanSupplier condition){
		// The 30 second deadline makes a condition that never holds fail with "timed out" instead
		// of hanging the suite.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
	static void frames (int n){
		// The target comes from the current count: at frameCount 100 with n 5, this waits for
		// frame 105.
		int end = sketch.frameCount + n;
		waitFor(() -> sketch.frameCount >= end);
	}
	static void key (int action, char key, int keyCode){
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
	}
	/**
	 * Holding for holdFrames frames lets per-frame key checks see the key down; the two frames
	 * after release give the release time to be handled.
	 */
	static void type (char key, int keyCode, int holdFrames){
		key(KeyEvent.PRESS, key, keyCode);
		key(KeyEvent.TYPE, key, 0);
		frames(holdFrames);
		key(KeyEvent.RELEASE, key, keyCode);
		frames(2);
	}
	static void type (String text){
		for (char c : text.toCharArray()){
			// The key code is the uppercase letter, so 'd' is sent with code 68.
			type(c, Character.toUpperCase(c), 1);
		}
	}
	static void enter (){
		type('\n', 10, 3);
	}
	// world to screen pixels, as View draws them
	static int screenX (float x){
		// Subtract the view centre, scale by zoom, then shift to the window middle: x 110 with
		// view at 100, zoom 2 and width 800 gives 420.
		return (int) ((x - sketch.view.loc.x)*sketch.view.zoom + sketch.width/2);
	}
	static int screenY (float y){
		return (int) ((y - sketch.view.loc.y)*sketch.view.zoom + sketch.height/2);
	}
	static void mouse (int action, float worldX, float worldY, int button){
		// The offsets are relative to the player, so tests aim from the climber.
		int x = screenX(sketch.player.loc.x + worldX);
		int y = screenY(sketch.player.loc.y + worldY);
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
	}
	static void climb (String name){
		// Already climbing: Enter first returns to the title, where the name can be edited.
		if (sketch.gameState == 1){
			enter();
		}
		// Backspace until the name is empty, so an earlier test's name does not carry over.
		while (sketch.everest.name.length() > 0){
			type((char) 8, 8, 1);
		}
		type(name);
		enter();
		waitFor(() -> sketch.player.ground);
	}
	static void jump (float x, float y, int button){
		// Jumps start only from the ground; the second wait confirms the press launched the
		// player.
		waitFor(() -> sketch.player.ground);
		mouse(MouseEvent.PRESS, x, y, button);
		waitFor(() -> !sketch.player.ground);
	}
	static void release (int button){
		// Released at the last mouse position, where the press was.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, sketch.mouseX, sketch.mouseY, button, 1));
		frames(2);
	}

	static boolean rowHas (int color, int x, int y){
		// Scans 100 pixels to the right of (x, y), comparing only the lowest byte within 3, so
		// 0xFFFFFFFF matches any pixel whose blue is 252 or more.
		for (int i = 0; i < 100; i++){
			if (Math.abs((Screen.drawn.get(x + i, y) & 0xFF) - (color & 0xFF)) < 4){
				return true;
			}
		}
		return false;
	}
	static void place (float x, float y){
		sketch.player.Reset();
		sketch.player.SetPosition(x, y);
	}

	@Test
	public void job01StartShowsTheTitle (){
		assertTrue(sketch.frame.isVisible());
		assertEquals(0, sketch.gameState);
		assertEquals(36, sketch.font.getSize());
		// Polled because the picture can lag behind the state change.
		waitFor(() -> Screen.drawn.get(5, 5) == 0xFF000000 && rowHas(0xFFFFFFFF, 100, 270));
	}

	@Test
	public void job02NameTheMountain (){
		type((char) 8, 8, 1);
		assertEquals("", sketch.everest.name);
		type("abc");
		type((char) 8, 8, 1);
		assertEquals("ab", sketch.everest.name);
		// Both backspace (8) and delete (127) remove the last letter.
		type((char) 127, 127, 1);
		assertEquals("a", sketch.everest.name);
	}

	@Test
	public void job03StartAClimb (){
		climb("ba");
		assertEquals(1, sketch.gameState);
		assertNotNull(sketch.tutorial);
		assertTrue(sketch.wind.isLooping());
		assertEquals(40, sketch.player.loc.x, 0.01F);
		// Built from "ab" with the same arguments, it must match the "ba" mountain point for
		// point, since letter order does not change the terrain.
		jumpingPrototype.Mountain same = sketch.new Mountain(513, 2048, 2048);
		same.name = "ab";
		same.Generate();
		assertEquals(same.vert[100].x, sketch.everest.vert[100].x, 0);
		assertEquals(same.vert[100].y, sketch.everest.vert[100].y, 0);
	}

	@Test
	public void job04AimAndJump (){
		climb("ba");
		// Aiming 8 units straight down, into the ground, must not launch.
		mouse(MouseEvent.PRESS, 0, 8, PApplet.LEFT);
		frames(5);
		assertTrue("a blocked path gives no jump", sketch.player.ground);
		release(PApplet.LEFT);
		jump(10, -30, PApplet.LEFT);
		// The launch velocity follows the aim offset, so a press at (10, -30) gives about (10,
		// -30).
		assertEquals(10, sketch.player.vel.x, 1);
		assertEquals(-30, sketch.player.vel.y, 2);
		assertEquals(0, sketch.player.anchor.mag(), 0);
		release(PApplet.LEFT);
	}

	@Test
	public void job05FlyCollideAndLand (){
		climb("ba");
		jump(0, -30, PApplet.LEFT);
		release(PApplet.LEFT);
		waitFor(() -> sketch.player.vel.y > 0);
		// Shoved far left while falling; two frames later it must be back at x 3 or more.
		sketch.player.loc.x = -50;
		frames(2);
		assertTrue(sketch.player.loc.x >= 3);
		waitFor(() -> sketch.player.ground);
		// On landing, the centre sits exactly one radius from the contact anchor.
		assertEquals(sketch.player.radius, sketch.player.loc.dist(sketch.player.anchor), 0.01F);
	}

	@Test
	public void job05HeadFirstContactDoesNotStick (){
		climb("ba");
		jump(0, -30, PApplet.LEFT);
		release(PApplet.LEFT);
		// Turned upside down in flight, so it meets the ground head first and must not stay
		// grounded.
		sketch.player.theta = PApplet.PI;
		frames(200);
		assertFalse(sketch.player.ground);
	}

	@Test
	public void job06Flip (){
		climb("ba");
		jump(0, -30, PApplet.LEFT);
		// The jump must set a spin, seen as omega above 0.01.
		waitFor(() -> sketch.player.omega > 0.01F);
		release(PApplet.LEFT);
	}

	@Test
	public void job07WasdPushInTheAir (){
		climb("ba");
		// Holding d for 30 frames on the ground; the message below requires none of it to survive
		// into the jump.
		type('d', 68, 30);
		jump(0, -40, PApplet.LEFT);
		release(PApplet.LEFT);
		assertEquals("no push is kept from the ground", 0, sketch.player.vel.x, 1);
		float before = sketch.player.vel.x;
		key(KeyEvent.PRESS, 'd', 68);
		key(KeyEvent.PRESS, (char) 0, 300);
		frames(10);
		assertTrue(sketch.player.vel.x > before + 1);
		key(KeyEvent.RELEASE, (char) 0, 300);
		key(KeyEvent.RELEASE, 'd', 68);
		frames(2);
		// keys is indexed by key code, and releasing clears the entry.
		assertFalse(sketch.keys[68]);
	}

	@Test
	public void job08Rope (){
		climb("ba");
		PVector anchor = sketch.player.anchor.get();
		// The right button jumps on a rope tied to the ground point held before the jump.
		jump(0, -60, PApplet.RIGHT);
		assertTrue(sketch.player.rope);
		float farthest = 0;
		for (int i = 0; i < 60; i++){
			farthest = Math.max(farthest, sketch.player.loc.dist(anchor));
			frames(1);
		}
		assertTrue("the rope pulls back: " + farthest, farthest < 40);
		release(PApplet.RIGHT);
		assertFalse(sketch.player.rope);
		assertEquals(0, sketch.player.anchor.mag(), 0);
		// a rope stretched past its length 10 pulls, a slack one does nothing
		jumpingPrototype.Player climber = sketch.new Player();
		climber.anchor = new PVector(50, 50);
		// 11 below an anchor with rope length 10, so stretched by 1; the expected pull is -4 in y.
		climber.SetPosition(50, 61);
		climber.Control(sketch.everest, sketch.view, 0.016F);
		assertEquals(-4, climber.force.y, 0.001F);
		climber.SetForce(0, 0);
		// 3 below the anchor the rope is slack.
		climber.SetPosition(50, 53);
		climber.Control(sketch.everest, sketch.view, 0.016F);
		assertEquals(0, climber.force.mag(), 0);
	}

	@Test
	public void job09Summit (){
		climb("ba");
		PVector peak = sketch.everest.vert[sketch.everest.peak];
		// 5 above the peak vertex, so the player drops onto the summit.
		place(peak.x, peak.y - 5);
		waitFor(() -> sketch.player.victor && sketch.player.ground);
		mouse(MouseEvent.PRESS, 10, -30, PApplet.LEFT);
		frames(5);
		assertTrue("no more jumps", sketch.player.ground);
		release(PApplet.LEFT);
	}

	@Test
	public void job10Altitude (){
		climb("ba");
		// About -40 at the foot, rising to about 0 at the summit.
		assertEquals(-40, sketch.wind.getGain(), 3);
		PVector peak = sketch.everest.vert[sketch.everest.peak];
		place(peak.x, peak.y - 5);
		waitFor(() -> sketch.player.ground);
		frames(2);
		assertEquals(0, sketch.wind.getGain(), 1);
		assertEquals(sketch.player.loc.x, sketch.view.loc.x, 0.01F);
		// the white fade over the mountain below the climber
		waitFor(() -> (Screen.drawn.get(150, 590) & 0xFF) > 180);
		// Near the left edge the view stops at half a window width in world units, which maps
		// world x 0 to screen x 0.
		place(5, sketch.everest.vert[0].y - 100);
		waitFor(() -> sketch.view.loc.x == sketch.width/2/sketch.view.zoom);
	}

	@Test
	public void job11Tutorial (){
		climb("TuToRiAl");
		// The name is stored in lower case.
		assertEquals("tutorial", sketch.everest.name);
		// the first line of the first hint, in the mountain's colour, its 50 by 100 box centred on its place
		PVector hint = sketch.tutorial.loc[0];
		int x = screenX(hint.x - 25);
		int y = screenY(hint.y - 50);
		// Searches 20 rows down from the box's top-left corner, each 100 pixels wide.
		waitFor(() -> IntStream.range(0, 20).anyMatch(row -> rowHas(sketch.mtColor, x, y + row)));
	}

	@Test
	public void job12BackToTheTitle (){
		climb("ba");
		// Enter held for 10 frames must switch only once, from the climb to the title.
		type('\n', 10, 10);
		assertEquals("Enter switches once per press", 0, sketch.gameState);
		assertFalse(sketch.wind.isPlaying());
		assertEquals(0, sketch.player.vel.mag(), 0);
		enter();
		assertEquals(1, sketch.gameState);
	}

	@Test
	public void job13Quit (){
		// Escape (27) quits.
		key(KeyEvent.PRESS, (char) 27, 27);
		waitFor(() -> exited);
		assertTrue("stop() ran", sketch.paused);
		assertTrue(sketch.finished);
	}
}
