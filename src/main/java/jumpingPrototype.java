/*
 * Runs a Processing sketch in which a small climber jumps, swings on a rope and tumbles up a
 * generated mountain to reach its flagged summit. The terrain is a polyline built by seeded
 * midpoint displacement from the name typed on the title screen, and two background ranges are
 * drawn behind it with parallax. Each frame, draw reads keys and mouse through Player.Control,
 * moves the player and resolves collisions against the polyline in Update, centres the View camera
 * on the player, then paints ranges, mountain, player, hints and an altitude fade. Enter switches
 * between title and play; starting play regenerates the mountains and then builds Tutorial,
 * because hint positions are read from the mountain's vertices.
 */
import ddf.minim.AudioSample;
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.awt.Color;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;

public class jumpingPrototype extends PApplet {

/**
 * Terrain as a polyline of vertices spanning x from 0 to wt, with y growing downward, so the
 * summit is the vertex with the smallest y.
 */
class Mountain {
	//poly line data
	PVector [] vert;
	int vertices;
	
	//randomness and algorithm properties
	float rv, rh, hv, hh;
	
	//bounding box
	float ht, wt;
	
	/**
	 * Index of the highest vertex found so far; the flag, victory check and wind are all keyed to
	 * it.
	 */
	int peak;
	
	String name;
	
	Mountain (int vertices, float ht, float wt){
		name = "";
		this.vertices = vertices;
		this.ht = ht;
		this.wt = wt;
		
		Generate();
	}
	
	Mountain () {
		name = "";
		vertices = 513;
		ht = 512;
		wt = 512;
		
		Generate();
	}
	
	/**
	 * The seed is the sum of the name's character codes, so the same name always rebuilds the same
	 * mountain; any casing of TUTORIAL is folded to "tutorial" so Tutorial.Display recognises it.
	 * Both ends are pinned at 75% of ht and the middle at 10%, then each half is subdivided. With
	 * 513 vertices, first 0, mid 256 and last 512 split evenly at every level, down to adjacent
	 * pairs.
	 */
	public void Generate (){
		int seed = 0;
		if (name.toUpperCase().equals("TUTORIAL") ){
			name = "tutorial";
		}
		for (int c = 0; c < name.length(); c++){
			seed += name.charAt(c);
		}
		// Also called from the constructor, where Java dispatches to a subclass override such as
		// MountainRange.Generate.
		randomSeed(seed);
		
		vert = new PVector [vertices];
		
		rv = ht/4;
		rh = wt/3;
		hv = 0.5F;
		hh = 0.5F;
		int first = 0;
		int last = vertices-1;
		int mid = (last)/2;
		
		for (int v = 0; v < vertices; v ++){
			vert[v] = new PVector (0,0);
		}
		
		vert[first].set (0, ht*0.75F,0);
		vert[mid].set (wt/1.9F,ht*0.1F,0);
		vert[last].set (wt, ht*0.75F,0);
		
		peak = mid;
		
		SetVertexPosition (first, mid);
		SetVertexPosition (mid,last);
	}
	
	/**
	 * Midpoint displacement: only acts when an integer midpoint exists (left+right even), e.g.
	 * (0,256) sets 128, then (0,128) sets 64, until the indices are adjacent. Randomness is halved
	 * before recursing and restored afterwards, so both halves at the same depth start from the
	 * same amplitude.
	 */
	public void SetVertexPosition (int left, int right){
		//if there is a point between the two points, set that point to the average of the other two, plus some randomness of both axes
		//call recursively until we dont have a point between the endpoints
		if ((left + right)%2 == 0){
			int mid = (left + right)/2;
			
			vert[mid].x = (vert[left].x + vert[right].x)*0.5F + random (0-rh, rh);
			vert[mid].y = (vert[left].y + vert[right].y)*0.5F + random (0-rv, rv);
			
			// Smaller y is higher on screen, so this keeps peak pointing at the summit.
			if (vert[mid].y < vert[peak].y){
				peak = mid;
			}
			
			//shrink randomness
			rv *= hv;
			rh *= hh;
			
			SetVertexPosition (left, mid);
			SetVertexPosition (mid, right);
			
			rv /= hv;
			rh /= hh;
			return;
		}
	}
	
	/**
	 * Fills the profile as one polygon closed down to the bottom edge ht, then draws a small flag
	 * polygon at the peak vertex.
	 */
	public void draw (View view){
		fill (mtColor);
		stroke (mtColor);
		beginShape();
		
		vertex (vert[0].x,ht);
		for (int i = 0; i < vertices; i ++){
			vertex(vert[i].x,vert[i].y);
		}
		vertex(vert[vertices-1].x, ht);
		
		endShape(CLOSE);
		
		//flag at the top
		beginShape();
		fill (flagColor);
		stroke (flagColor);
		for (int i = 0; i < vertices; i++){
			if (i == peak){
				float flagHeight = 5;
				// Picked fresh on every frame, so the flag tip moves and appears to flutter.
				float flagWave = random(0.3F,0.6F);
				
				vertex(vert[i].x, vert[i].y);
				vertex(vert[i].x, vert[i].y - flagHeight);
				vertex(vert[i].x + flagHeight*flagWave, vert[i].y - flagHeight*0.9F);
				vertex (vert[i].x, vert[i].y - flagHeight*0.8F);
			}
		}
		endShape(CLOSE);
	}
}
/**
 * Background ridge with no fixed summit: both ends sit at 2048-ht and the whole span is subdivided
 * in one recursion, with vertical randomness ht/2.
 */
class MountainRange extends Mountain {
	float depth;
	
	PVector loc;
	
	MountainRange (int vertices, float ht, float wt){
		super (vertices, ht, wt);
		
		depth = 1.5F;
		loc = new PVector(0,0);
		
	}
	MountainRange (){
		super();
		
		depth = 1.5F;
		loc = new PVector(0,0);
	}
	
	public void Generate (){
		int seed = 0;
		for (int c = 0; c < name.length(); c++){
			seed += name.charAt(c);
		}
		randomSeed(seed);
		
		vert = new PVector [vertices];
		
		rv = ht/2;
		rh = wt/6;
		hv = 0.5F;
		hh = 0.5F;
		int first = 0;
		int last = vertices-1;
		int mid = (last)/2;
		
		for (int v = 0; v < vertices; v ++){
			vert[v] = new PVector (0,0);
		}
	
		vert[first].set (0, 2048 - ht,0);
		vert[last].set (wt, 2048 - ht,0);
		
		SetVertexPosition (first, last);
	}
	/**
	 * Tint is blended toward the background by depth/5 (1.5 gives 0.3, 2.5 gives 0.5). The shift
	 * is the camera's distance from the base point divided by depth*10: with depth 1.5 and the
	 * camera 200 units right of baseX, the range moves 200/15 ≈ 13.3 units, less than the
	 * foreground, which gives parallax.
	 */
	public void draw (View view, float baseX, float baseY){
		int rangeColor = lerpColor (mtColor, bgColor, depth/5);
		fill (rangeColor);
		stroke (rangeColor);
		float offsetX = (baseX - view.loc.x) / (depth*10);
		float offsetY = (baseY - view.loc.y) / (depth*10);
		beginShape();
		// The extra bottom corners at baseY*2 let the polygon close below the visible ridge.
		vertex (vert[0].x - offsetX,baseY*2);
		
		for (int i = 0; i < vertices; i++){
			vertex (vert[i].x - offsetX,vert[i].y - offsetY);
		}
		vertex (vert[vertices-1].x - offsetX, baseY*2);
		endShape (CLOSE);
	}
	
}
/**
 * Circular body with a point-mass model; force is collected during a frame and cleared by Update.
 */
class GameObject {
	
	float radius;
	float radius1;
	float mass;
	
	PVector loc; // location
	PVector vel; // velocity
	PVector force; //force
	
	float theta;
	float omega;
	
	PVector normal;
	
	GameObject(){
		mass = 50;
		radius = 2;
		radius1 = radius;
		
		loc = new PVector (0,0);
		vel = new PVector (0,0);
		force = new PVector (0,0);
		
		theta = 0;
		omega = 0;
	}
	GameObject (float mass, float radius){
		this.mass = mass;
		this.radius = radius;
		radius1 = this.radius;
		
		loc = new PVector (0,0);
		vel = new PVector (0,0);
		force = new PVector (0,0);
		
		theta = 0;
		omega = 0;
	}
	
	/**
	 * Force is applied as an instant impulse (force/mass, not scaled by dt), gravity as 29.81*dt,
	 * and drag as a per-frame division. The body is then tested against every mountain segment
	 * before it moves.
	 */
	public void Update (Mountain mt, float dt){	
		vel.add (PVector.div (force, mass));
		vel.y += 29.81F*dt;
		vel.div (1.003F);
		theta += omega;
		omega /= 1.07F;
		
		for (int i = 0; i < mt.vertices-1; i++){
			if (CollideWithLine (mt.vert[i],mt.vert[i+1], dt)){
			
			}
			
		}
		//dont allow an object to travel further in one frame than the width of itself
		if (PVector.mult (vel, dt).mag() > radius*1.0F){
			vel.normalize();
			vel.mult (radius);
			vel.div (dt);
		}
		loc.add (PVector.mult(vel, dt));
		
		
		// Forces last one frame; callers must add them again before each Update.
		force = new PVector (0,0);
	}
	/**
	 * Draws a circle with a red mark showing its rotation. The transforms are undone in reverse
	 * order instead of using push/pop.
	 */
	public void Display (View view){
		ellipseMode(CENTER);
		translate (loc.x,loc.y);
		rotate(theta);
		ellipse (0,0, radius*2, radius*2);
		view.StrokeWeight(0.6F);
		stroke (255,0,0);
		line (0,0,0,0-radius);
		rotate(0-theta);
		translate (0-loc.x,0-loc.y);
		
	}
	
	public void SetPosition (float x, float y){
		loc.x = x;
		loc.y = y;
	}
	public void SetVelocity (float x, float y){
		vel.x = x;
		vel.y = y;
	}
	public void SetForce (float x, float y){
		force.x = x;
		force.y = y;
	}
	public void AddForce (float x, float y){
		force.x += x;
		force.y += y;
	}

	/**
	 * Responds only when the centre is within radius of the segment and moving toward it (negative
	 * dot with the outward normal). The body is pushed out to exactly radius. The tangential speed
	 * keeps 90% on flat ground and up to 95% on vertical walls, and the normal speed is reversed
	 * at 80%. Falling at (0,20) onto flat ground gives (0,-16), which exceeds 15 and plays the hit
	 * sound.
	 */
	public boolean CollideWithLine (PVector v1,PVector v2, float dt){
		// When the projection falls before v1, PointToLine returns a far sentinel, so dist exceeds
		// radius and no contact is reported.
		PVector nearest = PointToLine (v1,v2,loc);
		PVector normal = PVector.sub(loc, nearest);
		float dist = normal.mag();
		normal.normalize();
		float move = PVector.dot(normal,vel);
		if (dist <radius && move < 0){
			PVector lineVec = PVector.sub(v2,v1);
			lineVec.normalize();
			
			
			nearest.add (PVector.mult(normal,radius));
			SetPosition (nearest.x, nearest.y);
			float lineBounce = vel.dot(lineVec)*(0.9F + 0.05F*abs(sin(PVector.angleBetween(new PVector(1,0),lineVec))));
			float normalBounce = vel.dot(normal)*-0.8F;
			PVector newVel = PVector.add (PVector.mult(lineVec,lineBounce),PVector.mult(normal,normalBounce));
			SetVelocity (newVel.x, newVel.y);
			
			
			
			if (newVel.mag() > 15){
				hit.trigger();
			}
			
			
			// Stored in the field because the local variable of the same name shadows it.
			this.normal = normal;
			return true;
		}
		return false;
	}
}

class Player extends GameObject {
	boolean ground;
	boolean victor;
	
	PVector anchor;
	boolean rope;
	float ropel;	// rope rest length + natural length
	float ropek;	// rope strength
	float ropeb;	// rope budge factor (how much a rope will surge taut)
	
	Player (){
		super();
		ground = false;
		victor = false;
		
		radius1 = radius/2;
		
		anchor = new PVector (0,0);
		rope = false;
		ropel = 10;
		ropek = 4;
		ropeb = 0.2F;
		
	}
	
	
	/**
	 * While airborne with no anchor, a short ray toward the feet looks for ground; with an anchor,
	 * a one-sided spring pulls toward it. WASD add thrust, the mouse jumps from the ground or
	 * spins in the air, and walls at x 3 and wt-3 bounce the player.
	 */
	public void Control (Mountain mt, View view, float dt){
		float speed = 15;
		float turnSpeed = 1;
		if (!ground){
			//check for ground contact
			if (anchor.mag() == 0){
				// Points out of the feet: straight down at theta 0, rotating with the body, so
				// landing needs the feet to face the surface.
				PVector GroundNormal = new PVector (0 - sin(theta),+cos(theta));
				PVector intersect = IntersectMountain (mt, loc, PVector.add(loc, PVector.mult (GroundNormal, radius*1.3F)));
				if (intersect.x != -1){
					PVector shift = PVector.sub (intersect, loc);
					
					shift.normalize();
					shift.mult (radius*-1);
					// The contact point becomes the anchor, so a later right-button jump can hang
					// a rope from where the player last stood.
					anchor = new PVector(intersect.x,intersect.y);
					intersect.add(shift);
					SetPosition (intersect.x,intersect.y);
					ground = true;
					rope = false;
					land.trigger();
				}	
			}
			else {
				//calculate rope force
				float force = 0;
				PVector ropeV = PVector.sub (loc, anchor);
				force = ropek*(ropel - ropeV.mag());
				ropeV.normalize();
				ropeV.mult (force - (ropeb*vel.dot(ropeV)));
				if (force < 0 ){
					AddForce (ropeV.x,ropeV.y);
				}
			}
		}
		if (keys[87]) {	//if 'w'
			AddForce(0,0-speed);
		}
		if (keys[83]) {	//if 's'
			AddForce(0,speed);
		}if (keys[65]) {	//if 'a'
			AddForce(0-speed,0);
		}if (keys[68]) {	//if 'd'
			AddForce(speed,0);
		}
		// From the ground, the jump velocity is the world-space vector from the player to the
		// cursor. In the air, holding the left button adds spin.
		if (mousePressed){
			if (!victor){
				if (ground){
					PVector mousePos = view.ScreenToReal (mouseX,mouseY);
					mousePos.sub (loc);
					PVector GroundNormal = new PVector (0 - sin(theta),+cos(theta));
					// The body is nudged off the surface before testing the jump path, and the else
					// branch below undoes the nudge if that path is blocked.
					loc.add (PVector.mult(GroundNormal, 0-radius*0.4F));
					
					// Checks whether a short jump path, plus a foot-length reach, would cross the
					// terrain. The jump only happens when it would not, so the player cannot
					// launch into the slope.
					if (IntersectMountain (mt, loc, PVector.add (PVector.add(loc, PVector.mult (mousePos, dt*4)), PVector.mult(GroundNormal, radius*1.3F))).x == -1){
						SetVelocity (mousePos.x, mousePos.y);
						ground = false;
						rope = true;
						jump.trigger();
						omega = 0;
						// Only a right-button jump keeps the anchor and rope; mouseReleased drops
						// them when that button is let go.
						if (mouseButton != RIGHT){
							anchor = new PVector(0,0);
							rope = false;
						}
					}
					else {
						loc.sub(PVector.mult(GroundNormal, 0-radius*0.4F));
					}
				}
				else {
					if (mouseButton == LEFT){
						omega += turnSpeed*dt;
					}
				}
			}
		}
		
		//If we go out of bounds, bounce
		if (loc.x < 3){
			loc.x = 3;
			vel.x *= -0.4F;
		}
		if (loc.x > mt.wt - 3){
			loc.x = mt.wt - 3;
			vel.x *= -0.4F;
		}
		
	}
	/**
	 * While grounded, physics is skipped entirely, which is what keeps the player stuck to slopes
	 * and ceilings. Victory needs a landing within 20 units of the peak vertex.
	 */
	public void Update (Mountain mt, float dt){
		if (!ground){
			super.Update (mt, dt);
		}
		else {
			if (loc.dist(mt.vert[mt.peak]) < 20 && !victor){
				victory.trigger();
				victor = true;
			}
			force = new PVector (0,0);
		}
	}
	
	public void Display (View view){
		fill (playerColor);
		stroke (playerColor);
		if (anchor.mag() > 0 && rope){
			line (anchor.x, anchor.y,loc.x, loc.y);
		}
		
		rectMode(CENTER);
		translate (loc.x,loc.y);
		rotate(theta);
		rect (0,0,radius*0.5F, radius*1.0F);
		rect (0,0 - radius,radius*0.3F, radius*0.3F);
		view.StrokeWeight(0.02F);
		line (0-radius*0.2F, radius*0.35F, 0-radius*0.2F, radius*1.0F);
		line (radius*0.2F, radius*0.35F, radius*0.2F, radius*1.0F);
		if (victor){
			line (radius*0.25F, 0-radius*0.5F, radius*0.55F, 0-radius*1.2F);
			line (0-radius*0.25F, 0-radius*0.5F, 0-radius*0.55F, 0-radius*1.2F);
		}
		rotate(0-theta);
		
		// Drawn while still translated to the player, so the cursor offset is relative. The ten
		// aim dots run from the player toward the cursor at fractions 0 to 0.9.
		PVector mousePos = view.ScreenToReal (mouseX,mouseY);
		mousePos.sub(loc);
		
		if (ground){
			for (int i = 0; i < 10; i++){
				float x = lerp (0,mousePos.x,i/10.0F);
				float y = lerp (0,mousePos.y,i/10.0F);
				if (!victor){
					ellipse (x,y,0.2F,0.2F);
				}
			}
		}
		else {
			if (keys[87]) {	//if 'w'
				ellipse (0,0 - radius*2,0.2F,0.2F);
			}
			if (keys[83]) {	//if 's'
				ellipse (0,radius*2,0.2F,0.2F);
			}if (keys[65]) {	//if 'a'
				ellipse (0 - radius*2,0,0.2F,0.2F);
			}if (keys[68]) {	//if 'd'
				ellipse (radius*2,0,0.2F,0.2F);
			}
		}
		translate (0-loc.x,0-loc.y);
	}
	
	/**
	 * Clears motion and rope state but keeps the position; the next start of play sets a new
	 * spawn.
	 */
	public void Reset (){
		victor = false;
		ground = false;
		
		vel = new PVector (0,0);
		theta = 0;
		
		anchor = new PVector (0,0);
		rope = false;
	}
}

/**
 * On-screen hints placed at fixed vertex indices of the global everest, so it must be built after
 * everest has been generated with the name "tutorial". Indices below peak assume the peak is at
 * least 25 vertices from the left end.
 */
class Tutorial {
	String[] hints;
	PVector [] loc;
	
	int hintPointer;
	float hintTimer;
	
	Tutorial () {
		hintPointer = 0;
		hints = new String [100];
		loc = new PVector [100];
		for (int i = 0; i < 100; i++){
			hints[i] = "";
			loc[i] = new PVector (0,0);
		}
		hints[0] = "Point with the mouse and jump with the left mouse button.";
		loc[0].x = everest.vert[5].x;
		loc[0].y = everest.vert[5].y;
		
		hints[1] = "Flip whilst mid air by holding down the left mouse button.";
		loc[1].x = everest.vert[11].x;
		loc[1].y = everest.vert[11].y;
		
		hints[2] = "Stick to any surface by landing feet first.";
		loc[2].x = everest.vert[15].x;
		loc[2].y = everest.vert[15].y;
		
		hints[3] = "WASD influence motion in mid air.";
		loc[3].x = everest.vert[25].x;
		loc[3].y = everest.vert[25].y;
		
		hints[4] = "Keep heading up and right.";
		loc[4].x = everest.vert[35].x;
		loc[4].y = everest.vert[35].y;
		
		hints[5] = "Swing on a rope by holding the right mouse button.";
		loc[5].x = everest.vert[61].x;
		loc[5].y = everest.vert[61].y;
		
		hints[6] = "Use WASD to stretch and swing the rope to navigate overhangs.";
		loc[6].x = everest.vert[59].x;
		loc[6].y = everest.vert[59].y-30;
		
		hints[7] = "Spin at the end of a rope by holding the left mouse button.";
		loc[7].x = everest.vert[59].x-24;
		loc[7].y = everest.vert[59].y-55;
		
		hints[8] = "The peak is marked by a red flag";
		loc[8].x = everest.vert[everest.peak - 25].x-40;
		loc[8].y = everest.vert[everest.peak - 25].y;
		
		hints[10] = "Land near it to conquer the mountain.";
		loc[10].x = everest.vert[everest.peak - 12].x;
		loc[10].y = everest.vert[everest.peak - 12].y;
		
		hints[9] = "Hit enter to return to the title.";
		loc[9].x = everest.vert[everest.peak].x;
		loc[9].y = everest.vert[everest.peak].y;
	}
	
	public void Display (Mountain mountain, View view){
		if (mountain.name.equals("tutorial") ){
			textFont (medFont);
			textAlign (TOP);
			textAlign(LEFT);
			fill (mtColor);
			// 100/10+1 gives 11, so only hints 0 to 10 are drawn.
			for (int i = 0; i < hints.length/10 + 1; i++){
				view.Text(hints [i] ,loc[i].x, loc[i].y, 50,100);
			}	
		}
	}
	
	
}
/**
 * Camera mapping world to screen as (x-loc.x)*zoom + width/2, with ScreenToReal as its inverse.
 */
class View {
	PVector loc;
	float zoom;
	
	float ht;
	float wt;
	
	View (float ht, float wt){
		loc = new PVector (width/2,height/2);
		zoom = 4.75F;
		this.ht = ht;
		this.wt = wt;
	}
	
	public void StrokeWeight (float width){
		strokeWeight (width*zoom);
	}
	public void Translate (float x, float y){
		translate ((x-loc.x)*zoom + width/2, (y-loc.y)*zoom + height/2);
	}
	
	public void Rotate (float a){
		translate (loc.x - width*0.5F/zoom,loc.y - height*0.5F/zoom);
		rotate (a);
		translate (0-loc.x+width*0.5F/zoom,0-loc.y+height*0.5F/zoom);
	}
	
	public void Line (float x1, float y1, float x2, float y2){
		line ((x1 - loc.x)*zoom + width/2, (y1 - loc.y)*zoom + height/2, (x2 - loc.x)*zoom + width/2, (y2 - loc.y) * zoom + height/2);
	}
	
	public void Ellipse (float x, float y, float w, float h){
		ellipse((x - loc.x)*zoom + width/2,(y - loc.y)*zoom + height/2, w*zoom, h*zoom);
	}
	
	public void Vertex (float x, float y){
		vertex((x - loc.x)*zoom + width/2,(y - loc.y)*zoom + height/2);
	}
	
	public void Shape (PShape s, float x, float y, float w, float h){
		shape (s, (x - loc.x)*zoom + width/2,(y - loc.y)*zoom + height/2, w*zoom, h*zoom);
	}
	
	public PVector ScreenToReal (float x, float y){
		return new PVector((x-width/2)/zoom + loc.x, (y-height/2)/zoom + loc.y);
	}
	
	/**
	 * Resets the transform so the text is positioned with the manual world-to-screen mapping
	 * instead of the matrix set by Update.
	 */
	public void Text (String t,float x, float y, float w, float h){
		pushMatrix();
		resetMatrix();
		text (t,(x - loc.x)*zoom + width/2,(y - loc.y)*zoom + height/2, w*zoom,h*zoom);
		popMatrix();
	}
	
	/**
	 * Centres the camera directly on the given point and keeps zoom at 1 or more.
	 */
	public void Control (float x, float y, float targetZoom, float dt){
		loc.x = x;
		loc.y = y;
		if (zoom < 1){
			zoom = 1;
		}
	}
	
	/**
	 * Keeps the camera's left and right edges inside 0 to wt; half the screen spans width/2/zoom
	 * world units, about 31.6 at 300 pixels and zoom 4.75. It then applies scale and translate, so
	 * later raw draws are in world coordinates.
	 */
	public void Update (){
		if (loc.x < width/2/zoom){
			loc.x = width/2/zoom;
		}
		if (loc.x > wt - width/2/zoom){
			loc.x = wt - width/2/zoom;
		}
		
		scale(zoom);
		translate (0-loc.x+width*0.5F/zoom,0-loc.y+height*0.5F/zoom);
	}
}

int gameState = 0; // 0 == draw title screen
View view;

/**
 * Held state indexed by key code; keyPressed and keyReleased ignore codes of 256 or more.
 */
boolean [] keys = new boolean [256];
/**
 * Edge detector for Enter: 1 only on the first frame it is held, 2 while it stays held, 0 once
 * released, so one press switches state once.
 */
int returnFlag = 0;

float deltaTime = 0;
float timer = millis();

Mountain everest;
MountainRange k2;
MountainRange kang;
int mtColor;
int flagColor;
int playerColor;
int bgColor;

Player player = new Player();
Tutorial tutorial;

PFont font = new PFont();
PFont medFont = new PFont();
PFont smallFont = new PFont();

Minim minim;
AudioSample jump, land, hit, victory, blip;
AudioSnippet wind;

public void setup(){
	frame.setBackground(new Color(32, 32, 32));
	size (300, 600);
	font = loadFont ("BookmanOldStyle-36.vlw");
	medFont = loadFont ("BookmanOldStyle-20.vlw");
	smallFont = loadFont ("BookmanOldStyle-12.vlw");
	textFont (font);
	textSize(36);
	textMode (SCREEN);
	
	//initialize sound
	minim = new Minim(this);
	jump = minim.loadSample("jump.wav");
	land = minim.loadSample ("land.wav");
	hit = minim.loadSample("hit.wav");
	victory = minim.loadSample("victory.wav");
	blip = minim.loadSample("tutorial.wav");
	
	wind = minim.loadSnippet ("wind.wav");
	
	everest = new Mountain (513,2048,2048);
	k2 = new MountainRange (257,1024,2048);
	kang = new MountainRange (129,1324,2048);
	kang.depth = 2.5F;
	
	mtColor = color (68,79,83);
	playerColor = mtColor;
	flagColor = color (200,0,0);
	bgColor = color (255,255,255);
	
	view = new View (everest.ht, everest.wt);
	
	timer = millis();
	
	//Set the player spawn
	PVector start = IntersectMountain (everest, new PVector (40,0),new PVector (40,everest.ht));
	player.SetPosition (start.x, start.y-5);
}

/**
 * deltaTime is in seconds. The title screen shows the typed name and starts play on an Enter edge.
 * Play runs input, physics, camera, then drawing in that order, and the same edge returns to the
 * title.
 */
public void draw (){
	//update delta time
	deltaTime = (millis() - timer)*0.001F;
	timer = millis();
	if (keys[ENTER]){
		if (returnFlag == 1){
			returnFlag = 2;
		}
		if (returnFlag == 0){
			returnFlag = 1;
		}
	}
	else {
		returnFlag = 0;
	}	
	if (gameState == 0){
		background (0);
		fill(255,255,255);
		println (everest.name.length());
		if (returnFlag == 1){
			// The ranges take the mountain's name, so all three share a seed string. Tutorial is
			// rebuilt after generation because it copies vertex positions.
			gameState = 1;
			k2.name = everest.name;
			kang.name = everest.name;
			everest.Generate ();
			k2.Generate ();
			kang.Generate ();
		
			tutorial = new Tutorial ();
			//Set the player spawn
			PVector start = IntersectMountain (everest, new PVector (40,0),new PVector (40,everest.ht));
			player.SetPosition (start.x, start.y-5);
			wind.setGain(-40);
			wind.loop();
		}
		//Title prompt
		textAlign (CENTER);
		textAlign (CENTER);
		int textY = height/2-20;
		int textX = width/2;
		textFont (font);
		text ("Mt. " + everest.name,textX, textY);
		textFont (smallFont);
		textAlign (BOTTOM);
		textAlign (CENTER);
		fill(255,255,255);
	}
	else if (gameState == 1){
		//WIND
		float peak = everest.vert[everest.peak].y - everest.vert[0].y;
		float deltaY = player.loc.y - everest.vert[0].y;
		
		// Rises from -40 at the base to 0 at the summit: halfway up, deltaY/peak is 0.5, which
		// gives -20.
		float windGain = -40 + 40.0F * deltaY/peak;
		wind.setGain(windGain);
		
		player.Control (everest, view, deltaTime);
		player.Update (everest, deltaTime);
		view.Control (player.loc.x,player.loc.y, 1, deltaTime);
		view.Update ();
		background (bgColor);
		smooth();
		// Farther range first, so nearer layers and the player cover it.
		kang.draw (view,everest.wt/2,everest.ht);
		k2.draw (view,everest.wt/2,everest.ht);
		everest.draw (view);
		player.Display (view);
		tutorial.Display (everest, view);
		
		//fade
		float alpha = min(180.0F,max(0.0F,180.0F * (player.loc.y - everest.vert[0].y)/peak));
		
		stroke(255,255,255,alpha);
		fill(255,255,255,alpha);
		rect (everest.wt*0.5F,everest.ht*0.5F,everest.wt*4,everest.ht*4);
		if (returnFlag == 1){
			gameState = 0;
			wind.setGain(-40);
			wind.pause();
			player.Reset ();
		}
	}
}

//Keyboard Input
public void keyPressed() {
	if (keyCode < 256){
		keys [keyCode] = true;
	}
}
public void keyReleased(){
	if (keyCode < 256){
		keys [keyCode] = false;
	}
}
/**
 * Only edits the mountain name on the title screen; carriage return and newline are excluded so
 * Enter starts play without being added to the name.
 */
public void keyTyped (){
	if (gameState == 0){
		if (key == BACKSPACE || key == DELETE){
			if (everest.name.length() > 0){
				everest.name = everest.name.substring (0, everest.name.length() - 1);
			}
		}
		else if (key != '\r' && key != '\n'){
			everest.name += key;
		}
	}
}

public void mousePressed(){
	
}
/**
 * Letting go of the right button cuts the rope by clearing its anchor.
 */
public void mouseReleased(){
	if (mouseButton == RIGHT){
		player.anchor = new PVector (0,0);
		player.rope = false;
	}
}

/**
 * Closes every sample and the snippet before stopping Minim itself.
 */
public void stop (){
	jump.close();
	land.close();
	hit.close();
	victory.close();
	blip.close();
	wind.close();
	minim.stop();
	super.stop();
}
// Processing 2 ends a sketch through dispose(), never through stop().
public void dispose (){
	stop();
	super.dispose();
}

//UTILITY FUNCTIONS (functions that are mostly unrelated to anything specific and are made to help with the main program)
public float LinesIntersecting (PVector A1, PVector A2, PVector B1, PVector B2) {
	//returns the position along line A where it crosses line B, or -1 if the segments don't cross
	PVector LineA = PVector.sub (A2, A1);
	PVector LineB = PVector.sub (B2, B1);
	float t = 0;
	float s = 0;
	if (PVector.angleBetween (LineA, LineB) == 0){
		return -1;
	}
	// Solves A1 + s·LineA = B1 + t·LineB: t is the fraction along B, and s is taken from the y
	// components. Both must fall in 0 to 1 for the segments to meet.
	t = ((LineA.y*(A1.x-B1.x))+(LineA.x*(B1.y-A1.y)))/((LineA.y*LineB.x)-(LineA.x*LineB.y));
	s = (B1.y-A1.y + (t*LineB.y))/LineA.y;
	
	if (t < 0 || t > 1){
		return -1;
	}
	if (s < 0 || s > 1){
		return -1;
	}
	
	return s;
}

/**
 * Projects B1 onto segment A using the angle between the vectors. Beyond A2 it returns a copy of
 * A2, and before A1 it returns a far-off point, so distance tests against it fail.
 */
public PVector PointToLine (PVector A1, PVector A2, PVector B1){
	//get the line of A and the vector between point A1 to point B1
	PVector LineA = PVector.sub(A2,A1);
	PVector SphereA = PVector.sub(B1,A1);
	
	//calculate angle between the line and the vector from A1 to B1
	float angle = PVector.angleBetween(LineA, SphereA);
	
	//get our length from point A1 to point B1 if it was cast onto the line
	float length = SphereA.mag()*cos(angle);
	
	if (!(length >= 0 && length <= LineA.mag())){
		if (length > LineA.mag()){
			return PVector.mult (A2,1.0F);
		}
		return new PVector(-9999,-9999);
	}
	//normalize line vector so we can get a point using length
	LineA.normalize();
	
	//create the new point
	PVector NewPoint = PVector.mult (LineA,length);
	NewPoint = PVector.add(A1,NewPoint);
	
	return NewPoint;
}

public PVector InterpolateLine (PVector L1, PVector L2, float scale){
	PVector line = PVector.sub (L2, L1);
	line = PVector.mult(line, scale);
	return PVector.add (L1,line);
}

/**
 * Keeps the smallest crossing fraction along v1 to v2, which is the hit nearest v1. If nothing
 * crosses, it returns (-1,-1), and callers test x against -1.
 */
public PVector IntersectMountain (Mountain mt, PVector v1, PVector v2) {
	PVector lowestPoint = PVector.sub (v2, v1);
	float l = 9999;
	for (int i = 0; i < mt.vertices-1; i++){
		float il = LinesIntersecting (v1, v2, mt.vert [i], mt.vert [i+1]);
		if (il < l && il >= 0){
			l = il;
		}
	}
	if (l == 9999 || l < 0){
		return new PVector(-1,-1);
	}
	return PVector.add(v1, PVector.mult (lowestPoint,l));
}

public static void main(String[] args) {
	// Starts the sketch full-screen in present mode with a grey surround and no stop button.
	PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--hide-stop", "jumpingPrototype"});
}
}
