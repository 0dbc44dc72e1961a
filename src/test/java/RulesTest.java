/*
 * Checks the sketch's geometry helpers and mountain generation directly on a sketch that is never
 * run, so no window or frames are involved. Each test builds small inputs and checks values worked
 * out by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PVector;

// The geometry and the mountain's seed, on a sketch that is not started.
public class RulesTest {
	jumpingPrototype sketch = new jumpingPrototype();

	@Test
	public void linesIntersectingGivesTheFractionAlongTheFirstLine (){
		PVector a1 = new PVector(0, -10), a2 = new PVector(0, 10);
		// The vertical segment from y -10 to 10 meets y 5 after 15 of its 20 units, which gives
		// 0.75; a line beyond its end, or one that stops short of it, gives -1.
		assertEquals(0.75F, sketch.LinesIntersecting(a1, a2, new PVector(-5, 5), new PVector(5, 5)), 0.001F);
		assertEquals(-1, sketch.LinesIntersecting(a1, a2, new PVector(-5, 20), new PVector(5, 20)), 0);
		assertEquals(-1, sketch.LinesIntersecting(a1, a2, new PVector(1, 0), new PVector(5, 0)), 0);
	}

	@Test
	public void intersectMountainFindsTheNearestCrossing (){
		jumpingPrototype.Mountain mt = sketch.new Mountain(3, 10, 20);
		mt.vert = new PVector[]{new PVector(0, 10), new PVector(10, 0), new PVector(20, 10)};
		// Solving 5 + x/20 = 10 - x on the left slope gives x = 100/21; a segment above the peak
		// gives x -1.
		PVector hit = sketch.IntersectMountain(mt, new PVector(0, 5), new PVector(20, 6));
		assertEquals(100/21F, hit.x, 0.001F);
		assertEquals(5 + 5/21F, hit.y, 0.001F);
		assertEquals(-1, sketch.IntersectMountain(mt, new PVector(0, -5), new PVector(20, -4)).x, 0);
	}

	@Test
	public void pointToLineProjectsOrGivesTheEndOrNothing (){
		PVector a1 = new PVector(0, 0), a2 = new PVector(10, 0);
		// The foot of the perpendicular is (4, 0); a point past a2 returns a2, and one before a1
		// gives -9999.
		assertEquals(new PVector(4, 0).dist(sketch.PointToLine(a1, a2, new PVector(4, 3))), 0, 0.001F);
		assertEquals(a2, sketch.PointToLine(a1, a2, new PVector(14, 3)));
		assertEquals(-9999, sketch.PointToLine(a1, a2, new PVector(-4, 3)).x, 0);
	}

	@Test
	public void collideWithLineBouncesOnlyWhileMovingIntoIt (){
		jumpingPrototype.GameObject body = sketch.new GameObject();
		PVector v1 = new PVector(0, 0), v2 = new PVector(10, 0);
		body.SetPosition(5, 1.5F);
		body.SetVelocity(0, 10);
		// The body starts 1.5 from the line; moving away (+y) must leave its velocity untouched.
		assertFalse(body.CollideWithLine(v1, v2, 0.016F));
		assertEquals(10, body.vel.y, 0);
		body.SetVelocity(0, -10);
		// Moving in bounces it: here the velocity becomes 8, and the body is set 2 from the line.
		assertTrue(body.CollideWithLine(v1, v2, 0.016F));
		assertEquals(8, body.vel.y, 0.001F);
		assertEquals(2, body.loc.y, 0.001F);
	}

	@Test
	public void theSameLettersInAnyOrderGiveTheSameMountain (){
		jumpingPrototype.Mountain a = sketch.new Mountain(65, 2048, 2048), b = sketch.new Mountain(65, 2048, 2048);
		a.name = "abc";
		a.Generate();
		b.name = "cab";
		b.Generate();
		// All 65 heights must match for "abc" and "cab"; changing one letter must change point 16.
		for (int i = 0; i < 65; i++){
			assertEquals(a.vert[i].y, b.vert[i].y, 0);
		}
		b.name = "abd";
		b.Generate();
		assertNotEquals(a.vert[16].y, b.vert[16].y, 0);
	}
}
