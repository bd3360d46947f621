/*
 * Models every in-game entity with one class, picking behaviour by the integer type read from a
 * short[] spawn record in the constructor. update() first folds any direct writes to posX/posY
 * into the 8-bit fixed-point position, then integrates velocity and acceleration, and then
 * dispatches on type to a per-type state machine: the hero, doors, chasing enemies, blocks and
 * plates, items, triggers, zones, checkpoints, camera markers, zip lines and collapsing floors.
 * tick() draws the actor and advances its animation, with pauseTimer giving short hit-stops.
 * Collision code shares static scratch values: sampleTiles and resolveCollisions write tile
 * samples, wall flags and the body centre, and later helpers such as isBlockedAhead, tryWallJump
 * and applyFlags read them, so their results reflect whichever actor ran resolveCollisions last.
 * Actors reach the hero only through GameCanvas.player and talk to it by calling its handleEvent
 * or setting its state directly.
 */
import javax.microedition.lcdui.Graphics;

// Game entity covering all actor types, driven by a per-type state machine.
public final class Actor implements Tuning, Balance {
	//fixed point position (8 fractional bits) and draw flags
	public int xFixed, yFixed, flags;
	
	/**
	 * previousState is recorded by setState and read when a state must return to where it came
	 * from; queuedState is -1 when empty and holds the next attack chained during states 33 and
	 * 34. A negative frameTick selects the non-animated draw and box paths in draw and
	 * updateBoxes.
	 */
	public int previousState=-1, queuedState=-1, state=-1, frame, frameTick;
	
	//cached boxes: body, attack and body grown for visibility tests
	public int[] bounds, attackBox, expandedBox;
	
	/**
	 * Set by setState and cleared by updateBoxes; update() and handleEvent recompute the boxes
	 * when it is still set, so a state change gets its new box in the same frame.
	 */
	public boolean redraw;
	/**
	 * Null for types with no sprite; draw returns early and updateBoxes keeps the previous box
	 * values in that case.
	 */
	public Animation anim;
	
	/**
	 * held is a child actor made by spawnChild and dropped by releaseHeld; carried is linked
	 * through setCarried, which also marks it with flag 0x100, though chasers and blocks also
	 * assign carried directly.
	 */
	public Actor held, carried;
	
	//speed X and Y, acceleration X and Y
	public int velX, velY, accelX, accelY;	
	
	//actual position X and Y 
	public int posX, posY;
	
	/**
	 * Set once a chaser has lost half its health, after which chooseAttack picks state 9 instead
	 * of 10.
	 */
	public boolean alerted=false;
	/**
	 * For type 41 this is true when spawn field 8 is zero, and it is passed to GameCanvas.aimAt.
	 */
	public boolean oneShot=false;
	
	//distance from the camera, in screens
	public int distance=10;
	
	/**
	 * update() mirrors this into bit 1 of flags at the end of each frame.
	 */
	public boolean facingLeft;
	
	/**
	 * spawnId is written into the save data by saveCheckpoint; type selects the update branch and
	 * the constructor's setup.
	 */
	public int spawnId, type;
	
	/**
	 * saveCheckpoint stores every actor whose linkId is not -1.
	 */
	public int linkId;
	
	public int phase;
	
	/**
	 * guard for the hero takes 0, 1 or 2 plus a bit-4 marker set by event 32; threat holds the
	 * 0..7 code from classifyHeroRelation; health counts a chaser's hit points, while for the hero
	 * it is simply reset to 3 by several events.
	 */
	public int guard, threat, health;
	
	//is it returning to original position
	private boolean returning=false;
	
	/**
	 * One countdown shared by several state machines: door delays, chaser idling and turning,
	 * block push stalls and collapsing-floor phases.
	 */
	public int timer;
	
	/**
	 * Passed as the state argument of hero events 4 and 20; set to -1 when the hero blocks, and
	 * reactToHero raises it to at least 1 for close threats.
	 */
	private int comboCount;
	
	/**
	 * For doors, 0 links the target actor directly and any other value starts a fade; a door in
	 * state 4 also copies it into timer as the delay before it opens.
	 */
	public int mode;
	
	//Depending on type, it is different object
	public int targetIndex, altIndex;
	/**
	 * Id of an actor that is looked up lazily with findActorById; -1 stops further lookups.
	 */
	private int pendingIndex;
	
	//Block all keys
	public static boolean locked;
	
	/**
	 * Shared by every isInZone call, so its contents are only valid right after that call.
	 */
	private static int[] scratchBox= new int[4];
	
	/**
	 * Allocated by the hero constructor; index 3 is the hero's health, clamped between 0 and
	 * PLAYER_HEALTH for the difficulty.
	 */
	public static byte[] stats;
	/**
	 * grabber is the block the hero stands on or is climbing onto; spawned only lives between
	 * initSpawn and spawnChild; chaser is the enemy currently in its attack state.
	 */
	public static Actor grabber, spawned, chaser;
	
	//centre of the body box from the last resolveCollisions
	private static int centerX, centerY;
	
	/**
	 * Tile values sampled by sampleTiles and resolveCollisions for the actor that ran them last;
	 * wallLeftMax and wallRightMax hold the largest tile value found beside each side of the body.
	 */
	private static int tileHead, tileHeadRight, tileFeet, tileAboveFeet, tileBelowFeet, wallLeftMax, wallRightMax, tileLeft, tileRight;

	/**
	 * Number of rows from the row where a wall of value 18 or more was met down to the bottom of
	 * the scan.
	 */
	private static int wallLeftRows, wallRightRows;
	
	//this is true if the actor stands on solid ground
	public static boolean onSolid;
	
	//Collision detection
	private static boolean hitLeft, hitRight;
	
	/**
	 * Set true by resolveCollisions and cleared by sampleTiles when the feet were matched to a
	 * slope, a ramp or the tile above, which skips the sideways push-out that would fight that
	 * vertical fix.
	 */
	private static boolean needsResolve;
	
	/**
	 * True whenever velY is nonzero at sampling time; slopes force it on so the depth correction
	 * still applies while walking.
	 */
	private static boolean falling;
	
	// Sprite ids indexed by actor type
	public static final int[] animIds={2, 3, 4, 5, 6, 7, 8, 8, 1};
	
	/**
	 * Spawn field 4 for triggers; variant 1 changes which trigger states react to the hero.
	 */
	public int variant=0;
	
	/**
	 * Target of every draw call; it must be set before tick runs.
	 */
	public static Graphics graphics;

	/**
	 * Counts hit-stop frames in tick. When it runs out it is set to -1, so setPauseTimer ignores
	 * new requests until clearPauseTimer or an animation loop resets it to 0.
	 */
	private int pauseTimer=0;
	
	/**
	 * Set when the hero's guard drops; cleared when a chaser is hit or defeated.
	 */
	public static boolean resetRequested=false;
	
	/**
	 * Set to 20 by takeDamage and counted down once per hero update; damage is refused while it is
	 * nonzero.
	 */
	public static int invulnTimer;

	//this is the ground elevation; if the character
	//falls from this, it will suffer damage
	private static int groundY, fallTicks, jumpTries;
	
	/**
	 * Per-frame permissions of the hero: updatePlayer clears them, its state cases and handleInput
	 * set them, and the action checks after the state switch consume them.
	 */
	private static boolean actionReady, wantsAttack, wantsDive, wantsClimb, wantsFloorAction, wantsRetaliate;
	/**
	 * In demo mode, takeDamage is called on every frame this is zero; otherwise it counts down.
	 */
	public static int cooldownTimer;
	
	/**
	 * When both this and locked are set, updatePlayer skips all physics and direction keys move
	 * the hero 20 pixels per frame.
	 */
	public static boolean manualMode=false;
	/**
	 * reactToHero sets this to 30; while it is positive, updatePlayer keeps the hero's guard at 1
	 * at most and resetToIdle picks states 1 or 4.
	 */
	public static int exitTimer;
	
	/**
	 * updateChaser clears chaser whenever the updating chaser is not this actor.
	 */
	public static Actor lastActor=null;
	public static int  checkpointIndex;
	
	
	//drops cached boxes and the held actor
	final void release() {
		// With bounds null, the next updateBoxes allocates fresh arrays.
		bounds=attackBox=expandedBox=null;
		held=null;
	}
	
	//set an actor you are carrying
	private void setCarried(Actor actor) {
		// The previous actor loses its 0x100 mark before the new one gets it, so one carrier marks
		// at most one actor; passing null only detaches.
		if(carried!=null) {
			carried.flags &= ~0x100;
			carried=null;
		}
		if(actor!=null) {
			carried=actor;
			actor.flags |= 0x100;
		}
	}
	
	//change state (Including animations)
	final void setState(int state) {
		// Only for the hero: entering state 20 records the starting height even when the state
		// does not change, and startRebound measures fall damage from it.
		if(type==0 && state==20) {
			//remember where the fall started
			groundY=posY;
		}
		// Setting the same state again does nothing, so the animation is not restarted. Clearing
		// 0x40 releases a freeze left by a finished animation.
		if(state!=this.state) {
			//restart animation from the beginning
			previousState=this.state;
			this.state=state;
			frame=frameTick=0;
			flags &= ~0x40;
			redraw=true;
		}
	}
	
	//returns true if animation is done
	private boolean isAnimDone() {
		// Done means the last frame has reached its last tick, or the last frame has a duration of
		// zero. With 4 frames of duration 3, it is true only at frame 3 and frameTick 2.
		if(frame!=anim.frameCount(state)-1) {
			return false;
		}
		int i=anim.frameDuration(state, frame);
		if(i!=0 && frameTick!=i-1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Picks one of three sprite calls: an animated frame when frameTick is non-negative, otherwise
	 * a whole state, otherwise an indexed frame.
	 */
	private void draw(int x, int y) {
		if(anim==null) {
			return;
		}
		// Actors other than the hero and chasers are drawn unmirrored; update() sets bit 1 again
		// from facingLeft on the next frame.
		if(type!=0 && type!=2) {
			flags&=~1;
		}
		if(frameTick>=0) {
			anim.drawFrame(graphics, state, frame, posX, posY, flags, x, y);
		}else if(state>=0) {
			anim.drawState(graphics, state, posX, posY, flags);
		}else if(frame>=0) {
			anim.drawIndexed(graphics, frame, posX, posY, flags, x, y);
		}
	}
	
	/**
	 * Stops while flag 0x40 freezes the animation, without a sprite, or on the non-animated paths.
	 */
	private void advanceFrame() {
		if((flags & 0x40)!=0 || anim==null || frameTick<0) {
			return;
		}
		int i=anim.frameDuration(state, frame);
		if(i==0) {
			//static frame
			return;
		}
		// With a frame duration of 3, the first two calls only count and the third moves to the
		// next frame, so each frame shows for 3 calls.
		frameTick++;
		if(i>frameTick) {
			return;
		}
		//Next frame
		frameTick=0;
		frame++;
		if(frame>=anim.frameCount(state)) {
			// After the last frame the animation wraps to frame 0 and any pending hit-stop is
			// cleared.
			frame=0;
			clearPauseTimer();
		}
	}
	
	//update actors bounding and attack box (DOES NOT UPDATE actual POSITION)
	//bounds[] = actual box; attackBox = attack space box
	public final int[] updateBoxes() {
		// These types keep the absolute boxes built in the constructor, so they are returned
		// unchanged.
		if(type==38 || type==5 || type==6 || type==41 || type==42) {
			return bounds;
		}
		redraw=false;
		if(bounds==null) {
			bounds=new int[4];
			attackBox=new int[4];
			expandedBox=new int[4];
		}
		if(anim!=null) {
			// Box index 0 is the body and index 1 the attack area; the sprite gives them relative
			// to the actor's position.
			if(frameTick>=0) {
				anim.getFrameBox(bounds, state, frame, 0, flags, 0, 0);
			}else if(state>=0) {
				anim.getStateBox(bounds, state);
			}else if(frame>=0) {
				anim.getIndexedBox(bounds, frame, 0, flags, 0, 0);
			}
			if(frameTick>=0) {
				anim.getFrameBox(attackBox, state, frame, 1, flags, 0, 0);
			}else {
				anim.getIndexedBox(attackBox, state, 1, flags, 0, 0);
			}
		}
		// All boxes are laid out as left, top, right, bottom in world pixels.
		bounds[0]+=posX;
		bounds[1]+=posY;
		bounds[2]+=posX;
		bounds[3]+=posY;
		attackBox[0]+=posX;
		attackBox[1]+=posY;
		attackBox[2]+=posX;
		attackBox[3]+=posY;
		// The body grown by 15 pixels on each side and 10 above and below, used by isVisibleNearby
		// for the viewport test.
		expandedBox[0]=bounds[0]-15;
		expandedBox[1]=bounds[1]-10;
		expandedBox[2]=bounds[2]+15;
		expandedBox[3]=bounds[3]+10;
		return bounds;
	}
		
	/**
	 * Edges are inclusive, so {0,0,10,10} and {10,5,20,15} overlap. A box whose corners coincide
	 * counts as empty and overlaps nothing; a zero-width box that still has height does overlap.
	 */
	static boolean overlaps(int[] a, int[] b) {

		if(a[0]>b[2]) {
			return false;
		}
		if(a[2]<b[0]) {
			return false;
		}
		if(a[1]>b[3]) {
			return false;
		}
		if(a[3]<b[1]) {
			return false;
		}
		if(a[0]==a[2] && a[1]==a[3]) {
			return false;
		}
		if(b[0]==b[2] && b[1]==b[3]) {
			return false;
		}
		return true;
	}
	
	/**
	 * Inclusive on all four edges.
	 */
	private static boolean containsPoint(int x, int y, int[] box) {
		if(x<box[0]) {
			return false;
		}
		if(x>box[2]) {
			return false;
		}
		if(y<box[1]) {
			return false;
		}
		if(y>box[3]) {
			return false;
		}
		return true;
	}
	
	// returns true if actor is almost on screen
	public final boolean isVisibleNearby() {
		// Manhattan distance in half-screen units from the point 88,80 past the camera origin. For
		// example, 100 pixels right and 30 down gives 100/88 + 30/80 = 1, which continues; 2 or
		// more returns false without touching the boxes.
		int i, n;
		i=posX-(GameCanvas.cameraX+88);
		n=posY-(GameCanvas.cameraY+80);
		if(i<0) {
			i=-i;
		}
		if(n<0) {
			n=-n;
		}
		distance=i/88+n/80;
		if(distance>=2) {
			return false;
		}
		updateBoxes();
		// Types 5 and 41 count as visible only while they touch the hero's body.
		if(type==5 || type==41) {
			if(bounds==null) {
				return true;
			}
			return overlaps(GameCanvas.player.bounds, bounds);
		}
		return overlaps(GameCanvas.viewport, expandedBox);
	}
	
	public Actor() {
	}
	
	//set a state and snap the position according to the flags
	private void applyFlags(int st, int fl) {
		// Without bit 1 the state is set first and the boxes rebuilt, so snapping uses the new
		// state's box; with bit 1 the old box is used and the state changes last.
		if((fl & 1)==0) {
			setState(st);
			updateBoxes();
		}
		if((fl & 4)!=0) {
			// Bit 4 centres the body horizontally on centerX from the last resolveCollisions, and
			// bit 32 does the same vertically, so combining them keeps the sprite in place across
			// a box change.
			int x=bounds[0]+bounds[2]>>1;
			posX+=centerX-x;
		}else if((fl & 8)!=0) {
			// Bit 8 puts posX in the middle of its tile: posX 21 gives 21-(5-4) = 20, which is
			// tile 2 plus 4.
			posX-=(posX%8)-4;
		}
		if((fl & 8192)!=0) {
			// Bit 8192 sets posY to one pixel above the tile holding the box bottom: a bottom of
			// 45 gives 40-1 = 39. Bit 16384 rounds to the nearer tile by adding 4 first.
			posY=bounds[3]/8*8-1;
		}else if((fl & 16384)!=0) {
			posY=(bounds[3]+4)/8*8-1;
		}else if((fl & 256)!=0) {
			posY=bounds[1]/8*8-1;
		}else if((fl & 32)!=0) {
			int y=bounds[1]+bounds[3]>>1;
			posY+=centerY-y;
		}else if((fl & 1024)!=0) {
			posY+=posY-bounds[1];
		}
		if((fl & 1)!=0) {
			setState(st);
		}
	}
	
	/**
	 * Starts a fall in state 20, centred on the old body, 4 pixels lower, with the given vertical
	 * speed and one frame of gravity 768.
	 */
	private void launch(int speed) {
		applyFlags(20, 32|4);
		posY+=4;
		velY=speed;
		accelY=768;
	}
	
	private static boolean takeDamage() {
		// Refused while invulnerable or locked. Otherwise it always starts a 20-frame
		// invulnerability, even when health is already zero.
		if(invulnTimer!=0 || locked) {
			return false;
		}
		invulnTimer=20;
		//reduce Health
		if(stats[3]>0) {
			stats[3]--;
			GameCanvas.incrementTimer(2);
			GameCanvas.dirtyFlag=true;
		}
		return true;
	}
	
	/**
	 * Only acts on a hero in state 20 or lower that moves toward this actor. It then sets the
	 * boxes edge to edge: an actor at 100 with width 20 and a hero of width 16 coming from the
	 * left puts the hero at 100-8-10 = 82.
	 */
	private void pushHeroAside() {
		if(!overlaps(GameCanvas.player.bounds, bounds)) {
			return;
		}
		if(GameCanvas.player.state>20) {
			return;
		}
		if(GameCanvas.player.posX<=posX && GameCanvas.player.velX>0) {
			GameCanvas.player.posX=posX-(GameCanvas.player.bounds[2]-GameCanvas.player.bounds[0])/2-(bounds[2]-bounds[0])/2;
			GameCanvas.player.velX=GameCanvas.player.accelX=0;
		}else if(GameCanvas.player.posX>posX && GameCanvas.player.velX<0) {
			GameCanvas.player.posX=posX+(GameCanvas.player.bounds[2]-GameCanvas.player.bounds[0])/2+(bounds[2]-bounds[0])/2;
			GameCanvas.player.velX=GameCanvas.player.accelX=0;
		}
	}
	
	/**
	 * Probes the tile column 2 pixels past the leading edge on the row 4 pixels below the body
	 * top. That tile must be 19 or more, the tile above it must be empty, and the column nearer
	 * the body must be empty on that row.
	 */
	private boolean tryLedgeClimb() {
		int tileX, nearX;
		int tile, y;
		y=(bounds[1]+4)/8;
		if(facingLeft) {
			tileX=(bounds[0]-2)/8;
			nearX=tileX+1;
		}else {
			tileX=(bounds[2]+2)/8;
			nearX=tileX-1;
		}
		tile=GameCanvas.getTile(tileX, y);
		if(tile<19 || GameCanvas.getTile(tileX, y-1)>0 || GameCanvas.getTile(nearX, y)>0) {
			return false;
		}
		// Snaps to the corner of the ledge tile so the climb animation starts from a tile edge;
		// tile 21 picks state 43.
		posX=facingLeft ?tileX*8+8 :tileX*8;
		posY=y*8-1;
		setState(tile==21 ?43 :29);
		return true;
	}
	
	/**
	 * Same test as tryLedgeClimb but 10 pixels past the edge, plus one more column when facing
	 * right.
	 */
	private boolean tryLedgeClimbWide() {
		int tileX, nearX;
		int tile, y;
		y=(bounds[1]+4)/8;
		if(facingLeft) {
			tileX=(bounds[0]-10)/8;
			nearX=tileX+1;
		}else {
			tileX=(bounds[2]+10)/8+1;
			nearX=tileX-1;
		}
		tile=GameCanvas.getTile(tileX, y);
		if(tile<19 || GameCanvas.getTile(tileX, y-1)>0 || GameCanvas.getTile(nearX, y)>0) {
			return false;
		}
		posX=facingLeft?tileX*8+8 :tileX*8;
		posY=y*8-1;
		if(tile==21) {
			setState(43);
		}else {
			GameCanvas.clearKeys();
			setState(30);
		}
		return true;
	}
	
	/**
	 * Only when standing still with the feet on tile 19. The hero faces away from whichever
	 * neighbour tile is 0, with the right-hand check winning when both are 0, and snaps to that
	 * side's tile edge.
	 */
	private boolean tryEnterSpecialTile() {
		if(velX!=0 || tileFeet!=19) {
			return false;
		}
		if(tileLeft==0) {
			facingLeft=false;
		}
		if(tileRight==0) {
			facingLeft=true;
		}
		posX=posX/8*8+(facingLeft?8:0);
		accelY=velY=velX=0;
		applyFlags(31, 16384|1);
		return true;
	}
	
	//reads the tiles around the feet; returns how deep the feet are in the ground
	private int sampleTiles() {
		// Rebuilds the boxes first, because every sample comes from the current body.
		updateBoxes();
		int clear=0;
		int y, n;
		y=bounds[1];
		// The feet sample is the row just below the box bottom; clear starts as how far that pixel
		// lies inside its tile. A bottom of 43 gives row 5 and a depth of 4.
		n=bounds[3]+1;
		onSolid=false;
		falling=velY!=0;
		// All samples use the single column under posX.
		int tileX=posX/8;
		tileHead=GameCanvas.getTile(tileX, y/8);
		tileHeadRight=GameCanvas.getTile(tileX, y/8+1);
		tileFeet=GameCanvas.getTile(tileX, n/8);
		tileAboveFeet=GameCanvas.getTile(tileX, n/8-1);
		tileBelowFeet=GameCanvas.getTile(tileX, n/8+1);
		tileLeft=GameCanvas.getTile(tileX-1, n/8);
		tileRight=GameCanvas.getTile(tileX+1, n/8);
		if(tileFeet>=10) {
			clear=n%8;
			// A solid pair at the head rows cancels falling, so resolveCollisions applies no
			// vertical fix in a tight space.
			if(tileHead>=12 && tileHeadRight>=12) {
				falling=false;
			}else if(tileAboveFeet>=10 && (falling || tileAboveFeet<18)) {
				clear+=8;
				tileBelowFeet=tileFeet;
				tileFeet=tileAboveFeet;
				needsResolve=false;
			}
			if(tileFeet!=18) {
				onSolid=true;
			}
			if((tileFeet>=14 && tileFeet<=17) || (tileFeet>=24 && tileFeet<=27)) {
				//slopes
				int nn=posX%8>>1;
				if(tileFeet==14 || tileFeet==24) {
					clear-=nn;
				}else if(tileFeet==15 || tileFeet==25) {
					clear-=4+nn;
				}else if(tileFeet==16 || tileFeet==26) {
					clear-=4+4-nn;
				}else if(tileFeet==17 || tileFeet==27) {
					clear-=4-nn;
				}
				// Tiles 24..27, or 14..17 while the hero is in state 59, sit 5 pixels lower again.
				if((tileFeet>=24 && tileFeet<=27) || (tileFeet>=14 && tileFeet<=17 && GameCanvas.player.state==59)) {
					clear-=5;
				}
				needsResolve=false;
				falling=true;
			}else if(tileFeet==12) {
				clear-=posX%8;
				needsResolve=false;
			}else if(tileFeet==13) {
				clear-=8-posX%8;
				needsResolve=false;
			}
		}
		return clear;
	}
	
	private void resolveCollisions(boolean b) {
		// Marked true so sampleTiles can cancel the sideways push when it already fixed the feet.
		needsResolve=true;
		int depth=sampleTiles();
		int xx0=bounds[0]-1;
		int xx2=bounds[2]+1;
		int y=bounds[1];
		int y2=bounds[3]-4;
		// States 8 and 15 scan 4 fewer pixels at the bottom, so a low step does not count as a
		// wall while moving.
		if(state==8 || state==15) {
			y2-=4;
		}
		hitLeft=hitRight=false;
		wallLeftMax=wallRightMax=0;
		if(b) {
			// Only an actor that is moving vertically is pushed up out of the ground by the
			// measured depth, or down out of a ceiling tile to the next tile boundary.
			if(falling) {
				if(tileFeet>=10) {
					posY-=depth;
				}else if(tileHead>=12) {
					posY+=8-y%8;
				}
			}
			updateBoxes();
			xx0=bounds[0]-1;
			xx2=bounds[2]+1;
			y=bounds[1];
			y2=bounds[3]-4;
		}
		//find the highest wall tile on each side
		for(int i=y/8;i<=y2/8;i++) {
			int n = GameCanvas.getTile(xx0/8, i);
			if(n>wallLeftMax) {
				wallLeftMax = n;
				if(wallLeftMax >= 18) {
					wallLeftRows = y2/8-i+1;
					hitLeft = true;
					break;
				}
			}
			n= GameCanvas.getTile(xx2/8, i);
			if(n>wallRightMax) {
				wallRightMax = n;
				if(wallRightMax >= 18) {
					wallRightRows = y2/8-i+1;
					hitRight = true;
					break;
				}
			}
		}
		if(b && needsResolve) {
			// Push-out happens only when exactly one side is blocked. For the left, a probe at 37
			// moves posX by 8-5-1 = 2, putting the body's left edge at 40, the first pixel of the
			// next tile. Blocked on both sides or neither clears the flags.
			if(hitLeft!=hitRight) {
				if(hitLeft) {
					posX+=8-(xx0+8)%8-1;
					sampleTiles();
				}else {
					posX-=xx2%8;
					sampleTiles();
				}
			}else {
				hitLeft=hitRight=false;
			}
		}
		updateBoxes();
		// Saved for applyFlags bits 4 and 32, which recentre the actor after a state change.
		centerX=bounds[0]+bounds[2]>>1;
		centerY=bounds[1]+bounds[3]>>1;
	}
	
	//wall hit in the moving direction, or in the facing direction when standing
	private boolean isBlockedAhead() {
		// Reads the flags of the last resolveCollisions, so that call must come first in the
		// frame.
		if(velX<0) {
			return hitLeft;
		}
		if(velX>0) {
			return hitRight;
		}
		if(facingLeft) {
			return hitLeft;
		}
		return hitRight;
	}
	
	private boolean tryWallJump() {
		// Needs the floor-action permission and targetIndex armed by updatePlayer while the jump
		// key is held. The wall beside the body must top out at exactly tile 20, span at least 3
		// rows, and have tile 20 on the feet row one column further out.
		if(!wantsFloorAction || targetIndex==0) {
			return false;
		}
		if(facingLeft) {
			if(wallLeftMax!=20 || wallLeftRows<3 || GameCanvas.getTile(bounds[0]/8-1, bounds[3]/8)!=20) {
				return false;
			}
		}else if(wallRightMax!=20 || wallRightRows<3 || GameCanvas.getTile(bounds[2]/8+1, bounds[3]/8)!=20) {
			return false;
		}
		// Clearing targetIndex makes each arming good for one wall jump.
		targetIndex=0;
		accelY=accelX=velY=velX=0;
		if(facingLeft) {
			posX=bounds[0]/8*8+1;
		}else {
			posX=bounds[2]/8*8+8-1;
		}
		setState(58);
		return true;
	}
	
	private boolean isWallSide() {
		// With velX zero the right side is tested. Every row of the body must have a tile of 19 or
		// more in that column.
		int x=velX<0 ?bounds[0]/8-1 :bounds[2]/8+1;
		int t=bounds[1]/8;
		int b=bounds[3]/8;
		for(int y=t;y<=b;y++) {
			if(GameCanvas.getTile(x, y)<19) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only in the air: both neighbour columns must hold tiles of 20 or more on every body row, and
	 * the body must span exactly three tile columns.
	 */
	private boolean isInNarrowGap() {
		if(onSolid) {
			return false;
		}
		int xl=bounds[0]/8;
		int xh=bounds[2]/8;
		int t=bounds[1]/8;
		int b=bounds[3]/8;
		for(int y=t;y<=b;y++) {
			if(GameCanvas.getTile(xl-1, y)<20 || GameCanvas.getTile(xh+1, y)<20) {
				return false;
			}
		}
		if(xh-xl==2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 6 on overlap and 7 when the hero is 15..30 pixels above within 10 pixels on the
	 * facing side. If the hero is within 18 pixels vertically on the facing side, it returns by
	 * distance: up to 40 gives 4 or 5 when within 7 vertically, otherwise 3; up to 60 gives 2; up
	 * to 90 gives 1. Otherwise 0. A hero 50 pixels ahead at the same height gives 2.
	 */
	private int classifyHeroRelation() {
		int i=GameCanvas.player.posX-posX;
		int n=GameCanvas.player.posY-posY;
		if(overlaps(GameCanvas.player.bounds, bounds)) {
			return 6;
		}
		if(n<=-15 && n>=-30) {
			int minX=facingLeft?-10:0;
			int maxX=facingLeft ?0 :10;
			if(i>=minX && i<=maxX) {
				return 7;
			}
		}
		if(n>=-18 && n<=18 && facingLeft==i<=0) {
			if(i<0) {
				i=-i;
			}
			if(n<0) {
				n=-n;
			}
			if(i<=40) {
				if(n<=7) {
					// 4 instead of 5 needs a state of 25 or more and health no higher than half of
					// ENEMY_HEALTH plus 40.
					if(ENEMY_HEALTH[GameCanvas.difficulty]>>1>=health-40 && state>=25) {
						return 4;
					}
					return 5;
				}
				return 3;
			}
			if(i<=60) {
				return 2;
			}
			if(i<=90) {
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Needs a clear line of tiles and the actor near the screen; then the hero must be in the
	 * 90-pixel attack zone within 90 pixels horizontally, or overlap the body.
	 */
	private boolean tryAttackTarget(Actor target) {
		if(hasWallBetween(target) || !isVisibleNearby()) {
			return false;
		}
		int n=Math.abs(posX-target.posX);
		if((inAttackRange(target) && n<90) || overlaps(target.bounds, bounds)) {
			// Turning is decided against GameCanvas.player whatever target is passed; states of 25
			// and above use 27 as their attack state, the others 5.
			if(!isInFront(GameCanvas.player)) {
				facingLeft=!facingLeft;
			}
			if(state>=25) {
				setState(27);
			}else {
				setState(5);
			}
			return true;
		}
		return false;
	}
	
	private boolean tryCounterAttack() {
		// A box with equal left and right edges is how the hero shows that no attack is active.
		if(GameCanvas.player.attackBox[0]==GameCanvas.player.attackBox[2]) {
			//no attack box
			return false;
		}
		if(!overlaps(bounds, GameCanvas.player.attackBox)) {
			return false;
		}
		// Enters state 13 only below state 25, and returns false in every case, so updateChaser
		// goes on to the stab and hit checks in the same frame.
		if(state>=25) {
			return false;
		}
		setState(13);
		return false;
	}
	
	private boolean tryTakeHit() {
		if(GameCanvas.player.attackBox[0]==GameCanvas.player.attackBox[2]) {
			//no attack box
			return false;
		}
		if(!overlaps(bounds, GameCanvas.player.attackBox)) {
			return false;
		}
		// 40 damage per hit, or 20 while this chaser carries an actor.
		if(carried==null) {
			health-=40;
		}else {
			health-=20;
		}
		if(health>0) {
			// A chaser in a state of 25 or more that drops to half health is refunded the hit and
			// moves to 31. If ENEMY_HEALTH were 160, health 100 falls to 60, which is at most 80,
			// so it returns to 100 and enters 31.
			if(type==2) {
				if(state>=25) {
					if(health<=ENEMY_HEALTH[GameCanvas.difficulty]>>1) {
						if(carried==null) {
							health+=40;
						}else {
							health+=20;
						}
						setState(31);
					}else {
						setState(29);
					}
				}else if(health<=ENEMY_HEALTH[GameCanvas.difficulty]>>1) {
					alerted=true;
					// The low two digits of the millisecond clock give a roughly 20% chance of
					// state 14 instead of 7.
					if((System.currentTimeMillis()%100L)<20L) {
						setState(14);
					}else {
						setState(7);
					}
				}else {
					setState(7);
				}
			}
			// Hit-stop for the hero scales with its current attack state.
			GameCanvas.player.clearPauseTimer();
			if(GameCanvas.player.state==35) {
				GameCanvas.player.setPauseTimer(3);
			}else if(GameCanvas.player.state==34) {
				GameCanvas.player.setPauseTimer(3);
			}else if(GameCanvas.player.state==33) {
				GameCanvas.player.setPauseTimer(2);
			}
		}else {
			// The killing hit moves the hero 10 pixels to the side it is facing, in state 33.
			setState(18);
			GameCanvas.player.handleEvent(6, 33, (GameCanvas.player.facingLeft?posX+10:posX-10), this);
		}
		return true;
	}
	
	private boolean tryTakeStab() {
		int st=-1;
		// Three ways to take a finishing move, tried in order; when the hero is within 30 by 10
		// pixels, only the first is tried.
		if(GameCanvas.isKeyPressed(65568)) {
			int i, n;
			i=GameCanvas.player.posX-posX;
			n=GameCanvas.player.posY-posY;
			if((i<0?-i:i)<30 && (n<0?-n:n)<10 && (GameCanvas.player.state<50 || GameCanvas.player.state>52)) {
				// An instant kill needs the hero behind this actor, facing the same way, while
				// this actor is below state 25.
				if(GameCanvas.player.isInFrontFacingSameWay(this) && state<25) {
					health=0;
					st=18;
					GameCanvas.player.handleEvent(6, 21, (i<0?posX-10:posX+10), this);
				}
			}else if(threat>=2 && GameCanvas.player.state==50) {
				releaseHeld();
				health-=200;
				GameCanvas.player.clearPauseTimer();
				if(health>0) {
					st=29;
					GameCanvas.player.handleEvent(6, 51, GameCanvas.player.posX, this);
				}else {
					health=0;
					st=18;
					GameCanvas.player.handleEvent(6, 51, (bounds[0]+bounds[2])>>1, this);
				}
			}else if(threat==6 && GameCanvas.player.state==46) {
				guard=2;
				health=0;
				GameCanvas.player.releaseHeld();
				st=18;
				GameCanvas.player.handleEvent(6, 47, posX, this);
			}
		}
		if(st==-1) {
			return false;
		}
		// Stops sideways motion for any type; only chasers switch to the resulting state.
		velX=0;
		if(type==2) {
			setState(st);
		}
		return true;
	}
	
	private boolean canAttackHero() {
		if(inAttackRange(GameCanvas.player) && !hasWallBetween(GameCanvas.player)) {
			return true;
		}
		return false;
	}
	
	//check if actor is within certain attack zone
	private boolean inAttackRange(Actor entity) {
		// Only type 2 gets a zone 90 pixels ahead and 18 above and below. Other types keep a zero
		// zone, which only contains the entity's centre when both centres coincide.
		int top=0, reach=0, bottom=0;
		switch(type) {
			case 2:
				reach=90; 
				top=-18; 
				bottom=18;  
				break;
			default:
				//No attack for others
				break;
		}
		return isInZone(entity, 0, top, reach, bottom);
	}
	
	//line of tiles between both centers
	private boolean hasWallBetween(Actor ac) {
		// Walks the tile cells from this centre to the target's centre in Bresenham steps. The
		// starting cell is tested but the target's own cell is not, and any tile of 12 or more
		// blocks.
		int x0, y0, x1, y1;
		x0=(bounds[0]+bounds[2])>>1;
		y0=(bounds[1]+bounds[3])>>1;
		x1=(ac.bounds[0]+ac.bounds[2])>>1;
		y1=(ac.bounds[1]+ac.bounds[3])>>1;
		x0/=8; x1/=8;
		y0/=8; y1/=8;
		int tx, ty, dx, dy, sx, sy, err;
		dx=x1-x0;
		sx=1;
		if(dx<0) {
			dx=-dx;
			sx=-1;
		}
		dy=y1-y0;
		sy=1;
		if(dy<0) {
			dy=-dy;
			sy=-1;
		}
		tx=x0;
		ty=y0;
		// The longer axis steps every time and err decides when the shorter one steps. From (0,0)
		// to (4,1), err starts at 2 and passes 4 after the third step, so y advances once.
		if(dx>dy) {
			err=dx>>1;
			while(tx!=x1) {
				if(GameCanvas.getTile(tx, ty)>=12) {
					return true;
				}
				tx+=sx;
				err+=dy;
				if(err>dx) {
					ty+=sy;
					err-=dx;
				}
			}
		}else {
			err=dy>>1;
			while(ty!=y1) {
				if(GameCanvas.getTile(tx, ty)>=12) {
					return true;
				}
				ty+=sy;
				err+=dx;
				if(err>dy) {
					tx+=sx;
					err-=dy;
				}
			}
		}
		return false;
	}
	
	//is the entity's center inside a box placed in front of this actor
	private boolean isInZone(Actor entity, int nearX, int top, int farX, int bottom) {
		int ex=(entity.bounds[0]+entity.bounds[2])>>1;
		int ey=(entity.bounds[1]+entity.bounds[3])>>1;
		int cx=(bounds[0]+bounds[2])>>1;
		int cy=(bounds[1]+bounds[3])>>1;
		int g, k;
		// Facing left mirrors the near and far offsets: a far reach of 90 covers cx-90..cx.
		if(!facingLeft) {
			g=nearX;
			k=farX;
		}else {
			g=-farX;
			k=-nearX;
		}
		scratchBox[0]=cx+g;
		scratchBox[1]=cy+top;
		scratchBox[2]=cx+k;
		scratchBox[3]=cy+bottom;
		return containsPoint(ex, ey, scratchBox);
	}
	
	/**
	 * Clears every static shared between actors and detaches the hero, so the next level starts
	 * clean.
	 */
	public static void reset() {
		locked=false;//make sure not locked
		chaser=null;
		spawned=null;
		stats=null;
		grabber=null;
		lastActor=null;
		checkpointIndex=0;
		resetRequested=false;
		invulnTimer=0;
		exitTimer=0;
		GameCanvas.player=null;
	}
	
	//creates an entity/actor
	public Actor(short[]entityData ) {
		// Spawn record layout: 0 type, 1 spawn id, 2 and 3 position, 5 starting state (4 for type
		// 42, none for 38), 6 flags with bit 1 meaning facing left; later fields depend on type.
		spawnId=entityData[1];
		posX=entityData[2];
		posY=entityData[3];
		xFixed=posX<<8;
		yFixed=posY<<8;
		type=entityData[0];
		// Type 42 keeps the default flags and facing.
		if(type!=42) {
			facingLeft=(entityData[6]&1)!=0;
			flags=entityData[6];
		}
		// Only types 0..7 and 43 get a sprite; 43 reuses the sprite of type 1.
		if(type>=0 && type<8) {
			anim=GameCanvas.getSprite(animIds[type]);
		}else if(type==43) {
			anim=GameCanvas.getSprite(animIds[1]);
		}
		switch (type) {
		case 0:
			phase=101;
			// The hero's stats array is new on each construction, so health starts at the full
			// value for the difficulty.
			stats=new byte[7];
			stats[3]=PLAYER_HEALTH[GameCanvas.difficulty];
			guard=2;
			health=3;
			break;
		case 1:
			phase=0;
			targetIndex=entityData[7];
			altIndex=entityData[8];
			mode=entityData[9];
			break;
		case 2:
			phase=100;
			health=ENEMY_HEALTH[GameCanvas.difficulty];
			pendingIndex=entityData[7];
			break;
		case 3:
			phase=1;
			if(entityData[5]==0) {
				phase=2;
			}
			targetIndex=entityData[9];
			pendingIndex=entityData[10];
			break;
		case 4:
			// Spawn flag bit 32 adds 0x80 and 0x20; 0x80 skips the normal draw in tick until a
			// broken block clears it.
			if((entityData[6]&32)!=0) {
				flags|=0xa0;
			}
			phase=200;
			break;
		case 5:
			phase=302;
			if((entityData[6]&16)!=0) {
				flags|=0x80;
			}
			targetIndex=entityData[11];
			pendingIndex=entityData[12];
			variant=entityData[4];
			break;
		case 6:
			phase=300;
			targetIndex=entityData[7];
			altIndex=entityData[8];
			mode=entityData[11];
			flags|=0x80;
			break;
		case 7:
			phase=300;
			flags|=0x80;
			break;
		case 38:
			targetIndex=entityData[13];
			altIndex=entityData[14];
			// Flag 0x10 makes tick draw only when isVisibleNearby agrees.
			flags|=0x10;
			break;
		case 41:
			// The zone box is given as an offset in fields 4 and 5 and a size in 6 and 7. posX 100
			// with offset -8 and width 16 gives 92..108.
			bounds=new int[4];
			bounds[0]=entityData[4];
			bounds[1]=entityData[5];
			bounds[2]=bounds[0]+entityData[6];
			bounds[3]=bounds[1]+entityData[7];
			bounds[0]+=posX;
			bounds[1]+=posY;
			bounds[2]+=posX;
			bounds[3]+=posY;
			oneShot=entityData[8]==0;
			break;
		case 42:
			bounds=new int[4];
			expandedBox=new int[4];
			bounds[0]=posX-10;
			bounds[1]=posY-15;
			bounds[2]=bounds[0]+20;
			bounds[3]=bounds[1]+30;
			// The array allocated just above is replaced by bounds itself, so both names refer to
			// one box.
			expandedBox=bounds;
			phase=200;
			break;
		case 43:
			phase=0;
			break;
		default:
			break;
		}
		if(type==42) {
			setState(entityData[4]);
		}else if(type!=38) {
			setState(entityData[5]);
		}
		// Hero and chasers settle onto the ground; other types build fixed boxes from their record
		// or from the sprite.
		if(type!=0 && type!=2) {
			switch (type) {
			case 5:
			case 38:
					bounds=new int[4];
					attackBox=new int[4];
					expandedBox=new int[4];
					bounds[0]=posX+entityData[7];
					bounds[1]=posY+entityData[8];
					bounds[2]=bounds[0]+entityData[9];
					bounds[3]=bounds[1]+entityData[10];
					if(type==38) {
						attackBox[0]=posX;
						attackBox[1]=posY;
						attackBox[2]=attackBox[0]+entityData[11];
						attackBox[3]=attackBox[1]+entityData[12];		
					}else {
						// A trigger starting in state 13 or later is hidden from normal drawing.
						if(state >= 13) {
							flags|=0x80;
						}
					}
					break;
			case 6:
				bounds=new int[4];
				attackBox=new int[4];
				expandedBox=new int[4];
				bounds[0]=posX;
				bounds[1]=posY;
				bounds[2]=bounds[0]+entityData[12];
				bounds[3]=bounds[1]+entityData[13];
				break;
			default:
				updateBoxes();
				if(type==1) {
					if(state==4) {
						// A door starting in state 4 writes solid tile 20 along its bottom row;
						// state 6 later clears that row.
						fillTiles(bounds, false);
						flags|=0x10;
					}
				}
				break;
			}
		}else {
			 settleOnGround();
		}
	}
	
	//moves down tile by tile until standing on solid ground
	private void settleOnGround() {
		// Drops 8 pixels per try until a solid feet tile is found, so a solid tile must exist
		// somewhere below the actor. Setting velY to 1 makes the sample count as falling, which
		// enables the depth correction.
		do {
			velY=1;
			resolveCollisions(true);
			velY=0;
			if(onSolid) {
				break;
			}
			posY+=8;
		}while(true);
	}
	
	/**
	 * Ignored while pauseTimer is -1, the state left by a pause that just ran out.
	 */
	private void setPauseTimer(int i) {
		if(pauseTimer >= 0) {
			pauseTimer=i;
		}
	}
	
	private void clearPauseTimer() {
		pauseTimer=0;
	}
	
	//update animation and draw everything as required
	public final boolean tick() {

		// Actors flagged 0x10 draw only when near the screen, and 0x80 hides the normal draw. The
		// camera is lifted by 23 pixels just for that call.
		if((flags & 0x10)==0 || isVisibleNearby()) {
			if(type==5 && (state==15 || state==16)) {
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
			}
			if((flags&0x80)==0) {
				GameCanvas.cameraY-=23;
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
				GameCanvas.cameraY+=23;
			}
		}
		// Animation and hit-stop stop while a message is showing.
		if(GameCanvas.messageTicks<=0) {
			if(pauseTimer>0) {
				pauseTimer--;
				if(pauseTimer==0) {
					pauseTimer--;
				}
			}else {
				advanceFrame();
			}
		}
		return true;
	}
	
	private void handleEvent(int type, int state, int x, Actor actor) {
		// type is the event code, and the state argument is only used by event 6. The same method
		// also runs on the hero when other actors send it events.
		switch(type) {
			case 32:
				// With guard above 1 the event only marks bit 4; otherwise a source within 75
				// pixels drops the guard to 0.
				if(guard>1) {
					guard|=4;
					break;
				}
				int dx=posX-actor.posX;
				if(dx>-75 && dx<75) {
					guard=0;
				}
				break;
			case 4:
				if(this.state==6) {
					break;
				}
				if(!takeDamage()) {
					break;
				}
				GameCanvas.player.health=3;
				setState(6);
				GameCanvas.playMusic(6);
				// The hero turns toward the source and is pushed away from it at 1536.
				facingLeft=actor.posX<posX;
				velX=facingLeft ?1536 :-1536;
				break;
			case 34:
				accelY=velY=velX=0;
				setState(4);
				GameCanvas.playMusic(7);
				break;
			case 18:
				takeDamage();
				setState(20);
				break;				
			case 20:
				setState(20);
				takeDamage();
				GameCanvas.player.health=3;
				break;
			case 21://Fall damage
				// Damage is the fall in tiles minus 8. From groundY 100 to 180 that is 10-8 = 2
				// points, clamped at zero.
				stats[3]-=(posY-groundY)/8-8;
				GameCanvas.dirtyFlag=true;
				if(stats[3]<0) {
					stats[3]=0;
				}
				break;
			case 6:
				setState(state);
				// Event 6 places the actor for a paired animation; state 47 uses the partner's box
				// top as the height.
				posX=x;
				if(state==47) {
					posY=actor.bounds[1];
				}else {
					posY=actor.posY;
				}
				accelY=velY=velX=0;
				break;
			case 36:
				posX=x;
				setState(50);
				break;
			default:
				break;
		}
		// Events that changed the state rebuild the boxes right away.
		if(redraw) {
			updateBoxes();
		}
	}
	
	private void spawnChild(int actorType, int st, int ph) {
		// The old child is dropped without release(), so its boxes stay allocated.
		if(held!=null) {
			held=null;
		}
		initSpawn(actorType, st, ph);
		held=spawned;
		//release temp object
		spawned=null;
	}
	
	private void initSpawn(int actorType, int state,int phase) {
		// The child copies this actor's position and facing and starts with distance 0.
		spawned=new Actor();
		spawned.distance=0;
		spawned.type=actorType;
		if(actorType>=0 && actorType<8) {
			spawned.anim=GameCanvas.getSprite(animIds[actorType]);
		}
		spawned.setState(state);
		spawned.phase=phase;
		spawned.posX=posX;
		spawned.posY=posY;
		spawned.facingLeft=facingLeft;
		spawned.updateBoxes();
	}
	
	private void releaseHeld() {
		if(held!=null) {
			held.release();
			held=null;
		}
	}
	
	//update the location of an actor and move it according to speed
	public final void update() {
		// Any direct write to posX or posY since the last frame is added into the fixed-point
		// value while keeping its fraction. xFixed 0x1280 (18 and a half) with posX set to 30
		// becomes 0x1E80.
		xFixed+=posX-(xFixed>>8)<<8;
		yFixed+=posY-(yFixed>>8)<<8;
		// Position moves by the old velocity, and acceleration only affects the next frame.
		xFixed+=velX;
		yFixed+=velY;
		velX+=accelX;
		velY+=accelY;
		// Forces last one frame; states that need gravity set accelY again every frame.
		accelX=accelY=0;//all forces consumed
		posX=xFixed>>8;
		posY=yFixed>>8;
		switch (type) {
		case 0:
			updatePlayer();
			break;
		case 1:
			updateDoor();
			break;
		case 2:
			updateChaser();
			break;
		case 3:
			updateBlocker();
			break;
		case 4:
			updateItem();
			break;
		case 5:
			updateTrigger();
			break;
		case 6:
			updateZone();
			break;
		case 7:
			saveCheckpoint();
			break;
		case 38:
			updateTarget();
			break;
		case 41:
			updateZipLine();
			break;
		case 43:
			updateCollapsingFloor();
			break;
		default:
			break;
		}
		// Caps falling at 8 pixels per frame.
		if(velY>2048) {
			velY=2048;
		}
		if(redraw) {
			updateBoxes();
		}
		if(facingLeft) {
			flags|=1;
		}else {
			flags&=~1;
		}
		// A hero or chaser whose feet are inside tile 20 is moved down to the next solid standing
		// place, except in state 67.
		if((type==0 || type==2) && isInWall() && state!=67) {
			settleOnGround();
		}
	}
	
	/**
	 * States 10, 12, 19 and 20 count as engaged.
	 */
	private static boolean isEngagedState(int st) {
		switch (st) {
		case 10:
		case 12:
		case 19:
		case 20:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * States 0, 1, 8 and 40 count as idle.
	 */
	private static boolean isIdleState(int st) {
		switch (st) {
		case 0:
		case 1:
		case 8:
		case 40:
			return true;
		default:
			return false;
		}
	}
	
	//update ONLY the hero
	private void updatePlayer() {
		// Runs before update() applies its cap, so fallTicks counts frames spent above the
		// terminal speed.
		if(velY>2048) {
			velY=2048;
			fallTicks++;
		}else {
			fallTicks=0;
		}
		if(GameCanvas.isDemoMode()) {
			if(cooldownTimer!=0) {
				cooldownTimer--;
				if(cooldownTimer<0) {
					cooldownTimer=0;
				}
			}else {
				takeDamage();
			}
		}
		// Zero health forces the death state on every frame.
		if(stats[3]==0) {
			setState(22);
		}
		if(invulnTimer>0) {
			invulnTimer--;
		}
		if(exitTimer>0) {
			exitTimer--;
			// While exitTimer runs, guard is held at 1 and a reset is requested; afterwards, a
			// guard of 1 or less returns to 2.
			if(guard>1) {
				guard=1;
				resetRequested=true;
			}
		}else if(guard<=1) {
			guard=2;
		}
		// Position fixes apply only in states 20 and below; higher states still refresh the
		// samples.
		resolveCollisions(state<=20);
		if(locked && manualMode) {
			//free movement
			velX=velY=0;
			if(GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyHeld(4112)) {
				posX-=20;
			}else if(GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyHeld(8256)) {
				posX+=20;
			}else if(GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyHeld(16388)) {
				posY-=20;
			}else if(GameCanvas.isKeyPressed(33024) || GameCanvas.isKeyHeld(33024)) {
				posY+=20;
			}
			return;
		}
		actionReady=wantsAttack=wantsDive=wantsClimb=wantsFloorAction=false;
		// break grounded skips the ceiling check, a plain break runs it and then movement input,
		// break done skips both and goes to the action checks, and return skips everything.
		done: {
			grounded: {
				switch (state) {
				case 0:
					break;
				case 1:
				case 40:
					break grounded;
				case 2:
				case 3:
					GameCanvas.updateCamera(GameCanvas.MODE_SMOOTH);
					if(isAnimDone()) {
						// Once the door animation ends, the hero moves to the bottom centre of the
						// linked target actor. For a fading door this waits until the fade reaches
						// its target.
						if(state==2 && carried!=null) {
							if(carried.mode!=1 || GameCanvas.fadeTarget==GameCanvas.fadeHeight) {
								facingLeft=carried.facingLeft;
								posX=carried.bounds[0]+carried.bounds[2]>>1;
								posY=carried.bounds[3];
								updateBoxes();
								if(carried.mode==1) {
									GameCanvas.updateCamera(GameCanvas.MODE_RESET);
									GameCanvas.fadeTarget=0;
								}
								setState(3);
								setCarried(null);
							}
						}else {
							setState(0);
						}
					}
					velX=0;
					break done;
				case 4:
					accelY=velY=velX=0;
					// The hero stays frozen while that key is held; releasing it re-runs movement
					// input.
					if(!GameCanvas.isKeyHeld(16388)) {
						handleInput();
						flags&=~0x40;
					}
					if(isAnimDone()) {
						flags|=0x40;
					}
					break done;
				case 5:
					if(frame==1 && frameTick==0) {
						GameCanvas.playMusic(7);
					}
					accelY=velY=velX=0;
					// Pushed back 2 pixels per frame, opposite to the way it faces.
					posX+=facingLeft?2 :-2;
					if(isAnimDone()) {
						flags|=0x40;
						if(!handleInput()) {
							setState(20);
						}
					}
					break done;
				case 6:
				case 7:
				{
					// Knockback speed halves every frame: 1536, 768, 384 and so on.
					velX/=2;
					velY=0;
					accelY=0;
					if(held!=null) {
						held.facingLeft=facingLeft;
						held.posX=posX;
						held.posY=posY;
					}
					if(!onSolid && grabber==null) {
						launch(0);
					}
					// A wall of 19 or more on the facing side stops the knockback.
					int wall=facingLeft ?wallLeftMax :wallRightMax;
					if(wall>=19) {
						velX=0;
					}
					if(isAnimDone()) {
						held=null;
						handleInput();
					}
					break done;
				}
				case 8:
					//walking into a wall
					jumpTries++;
					if(velX!=0) {
						int wallRows=facingLeft ?wallLeftRows :wallRightRows;
						int wallTile=facingLeft? wallLeftMax: wallRightMax;
						if(wallTile>=19) {
							// A wall exactly two rows tall is stepped over through state 9.
							if(wallRows==2 && grabber==null) {
								//Small step
								velX=velY=0;
								setState(9);
								break done;
							}
							// After more than 2 frames against a full-height wall, the hero grabs
							// a ledge if there is one, otherwise starts climbing in state 17 at
							// -1536.
							if(jumpTries>2 && isWallSide()) {
								if(tryLedgeClimb()) {
									accelY=velY=velX=0;
									break done;
								}
								setState(17);
								velX=0;
								velY=-1536;
								break done;
							}
						}
					}
					break;
				case 9:
					if(isAnimDone()) {
						if(grabber==null) {
							// Rises 16 pixels, or to just below the top of the block it stands on,
							// then moves half a body width forward and snaps to the tile middle.
							posY-=16;
						}else {
							posY=grabber.bounds[1]+1;
						}
						posX+=!facingLeft?(bounds[2]-bounds[0])/2 :-(bounds[2]-bounds[0])/2;
						applyFlags(0, 9);
					}
					break done;
				case 10:
				case 12:
					wantsFloorAction=actionReady=wantsClimb=true;
					accelY=768;
					// Only state 12 gets the jump impulse, on the first tick of its second frame.
					if (frame == 1 && frameTick == 0 && state != 10) {
						velX=facingLeft?-1280:1280;
						velY=-2048;
					}
					if(isBlockedAhead()) {
						if(tryWallJump()) {
							break done;
						}
						if(state==10) {
							velX=velX>0?256:-256;
						}
					}
					// Descending with ground in any of the three feet samples counts as landing.
					if(velY>0 && (tileAboveFeet>=12 || tileFeet>=12 || tileBelowFeet>=12)) {
						startRebound();
					}
					if(isAnimDone()) {
						// At the end of the animation the hero keeps falling in state 20, centred
						// on its old body.
						applyFlags(20, 32|4);
						resolveCollisions(true);
					}
					break done;
				case 11:
					velX=velY=0;
					if(isAnimDone()) {
						setState(12);
						velX=facingLeft?-1280:1280;
						velY=-2048;
					}
					break done;
				case 13:
					// Holding that key drops into a fall that keeps the current vertical speed.
					if(GameCanvas.isKeyHeld(33024)) {
						launch(velY);
					}
					break done;
				case 14:
					if(!isInNarrowGap()) {
						setState(13);
						velY=0;
					}
					if(isAnimDone()) {
						flags|=0x40;
					}
					break done;
				case 15:
					// Without ground the slide turns into a fall and attacks are cancelled for the
					// frame.
					if(!onSolid && grabber==null) {
						wantsAttack=false;
						launch(0);
						break done;
					}
					if(isBlockedAhead() && velX!=0) {
						velX=0;
						applyFlags(state, 4);
					}
					if(isAnimDone()) {
						velX=0;
						// Returns to 40 if the slide began from 40, otherwise to 0.
						setState(previousState==40 ?40 :0);
					}
					break done;
				case 16:
				case 37:
				case 38:
					// These states fall through to 39 and also permit attacks.
					if(carried==null) {
						handleInput();
					}
				case 39:
					wantsAttack=true;
					break done;
				case 17:
					actionReady=true;
					// Climbing uses lighter gravity of 256 per frame, and a ceiling stops the
					// climb at once.
					accelY=256;
					if(tileHead>=12) {
						velY=0;
					}
					if((facingLeft ?GameCanvas.isKeyHeld(4112) :GameCanvas.isKeyHeld(8256)) && velY<0) {
						wantsClimb=true;
						if(isAnimDone() && tryLedgeClimb()) {
							accelY=velY=velX=0;
						}
						break done;
					}
					// Once the facing key is released or upward speed runs out, the hero slides
					// down at 768 in state 18.
					wantsClimb=false;
					velX=0;
					velY=768;
					applyFlags(18, 32|4);
					break done;
				case 18:
					// Some keys start the wall kick of state 49, and feet on a tile of 19 or more
					// end the slide.
					if(GameCanvas.isKeyHeld(16388) || (facingLeft && GameCanvas.isKeyHeld(8264)) || (!facingLeft && GameCanvas.isKeyHeld(4114))) {
						setState(49);
					}
					if(tileFeet>=19) {
						resetToIdle();
					}
					break done;
				case 19:
				case 20:
					wantsFloorAction=actionReady=wantsClimb=true;
					// Both feet samples below 12 means there is no ground under the hero.
					if(tileFeet<12 && tileBelowFeet<12) {
						accelY=768;
						if(isInNarrowGap()) {
							// When the hero falls into a three-column shaft it wedges there in
							// state 14: 2 pixels back, one collision pass with a tiny velocity,
							// then a fixed slide speed of 768.
							applyFlags(14, 32);
							posX+=facingLeft ?2 :-2;
							velX=1;
							resolveCollisions(true);
							velX=0;
							velY=768;
							accelY=0;
						}else if(isBlockedAhead()) {
							if(tryWallJump()) {
								break done;
							}
							if(velX!=0) {
								// Against a wall the horizontal speed drops to 256, keeping its
								// sign.
								velX=velX>0 ?256 :-256;
							}
						}
						// The fall switches to state 19 once the state 20 animation has played.
						if(state != 19 && isAnimDone()) {
							setState(19);
						}
						break done;
					}
					//landed
					startRebound();
					break done;
				case 22://DEATH
					// Health stays at zero, the sound plays at the start of the second frame, and
					// horizontal speed is quartered each frame; the finished animation hands
					// control to GameCanvas state 12.
					stats[3]=0;
					GameCanvas.dirtyFlag=true;
					if(frame == 1 && frameTick == 0) {
						GameCanvas.playMusic(6);
					}
					velX>>=2;
					velY=0;
					accelY=0;
					if(isAnimDone()) {
						GameCanvas.setState(12);
					}
					return;
				case 24:
				case 25:
				case 26:
				case 56:
					break done;
				case 28:
					velY=velX=0;
					if(isAnimDone()) {
						wantsRetaliate=false;
						setState(32);
					}
					break done;
				case 29:
					// State 29 goes on to 30 at once unless it came from 31, or as soon as one of
					// those keys is held.
					if(previousState!=31 || GameCanvas.isKeyHeld(16388) || (facingLeft && GameCanvas.isKeyHeld(4114)) || (!facingLeft && GameCanvas.isKeyHeld(8264))) {
						setState(30);
					}
					if(GameCanvas.isKeyPressed(33024)) {
						launch(1280);
					}
					break done;
				case 30:
					if(isAnimDone()) {
						posX+=facingLeft ?-4 :4;
						// Steps 4 pixels forward and lands in 40 on tile 21, otherwise in 0,
						// snapped to the tile middle.
						applyFlags(tileFeet==21 ?40 :0, 9);
					}
					break done;
				case 31:
					if(isAnimDone()) {
						setState(29);
					}
					break done;
				case 32:
					// Input during the recovery is remembered and used once frame 8 has passed, as
					// a leap 15 pixels out at 1536 across and 1792 up.
					if(GameCanvas.isKeyPressed(1023) || GameCanvas.isKeyPressed(65568) || GameCanvas.isKeyPressed(16388)) {
						wantsRetaliate=true;
					}
					if(wantsRetaliate && frame>8) {
						wantsRetaliate=false;
						posX+=facingLeft ?-15 :15;
						velX=facingLeft ?-1536 :1536;
						velY=-1792;
						setState(10);
					}
					break done;
				case 33:
					// 33 falls through into 34 and 35: pressing the key in 33 queues 34, and in 34
					// queues 35. State 35 queues nothing, and each queued state starts when the
					// current animation ends.
					GameCanvas.playMusic(8);
				case 34:
					if(queuedState==-1 && GameCanvas.isKeyPressed(65568)) {
						//chain the next attack
						queuedState=state+1;
					}
				case 35:
					wantsDive=false;
					if(isAnimDone()) {
						if(queuedState!=-1) {
							setState(queuedState);
							queuedState=-1;
						}else {
							handleInput();
						}
					}
					break done;
				case 41:
					GameCanvas.playMusic(8);
					if(isAnimDone()) {
						setState(40);
					}
					break done;
				case 43:
					if(isAnimDone()) {
						posX+=facingLeft ?-12 :12;
						setState(20);
					}
					break done;
				case 44:
					accelY=accelX=velY=velX=0;
					if(isAnimDone()) {
						setState(45);
					}
					break done;
				case 45:
					// Moves at 512 per frame until the animation ends, then is placed 27 pixels
					// ahead and 36 lower.
					velX=facingLeft ?-512 :512;
					velY=0;
					accelY=0;
					accelX=0;
					if(isAnimDone()) {
						posX+=facingLeft ?-27 :27;
						posY+=36;
						setState(20);
					}
					break done;
				case 46:
					// Creates one child 20 pixels above the body top, if nothing is held yet.
					setCarriedPos(10, posX, bounds[1]-20);
					velY=velX=0;
					if(isAnimDone()) {
						flags|=0x40;
					}
					break done;
				case 47:
					velY=0;
					if(isAnimDone()) {
						GameCanvas.clearKeys();
						launch(0);
					}
					break done;
				case 49:
				case 58:
					accelY=accelX=velY=velX=0;
					if(isAnimDone()) {
						// Turns around and kicks off the wall at 1536. With tile 20 at the head
						// there is no vertical boost.
						facingLeft=!facingLeft;
						velX=facingLeft ?-1536 :1536;
						velY=tileHead==20 ?0 :-2048;
						applyFlags(12, 32|4);
					}
					break done;
				case 50:
					velX=0;
					if(isAnimDone()) {
						setState(52);
					}
					break done;
				case 51:
					if(isAnimDone()) {
						setState(1);
					}
					break done;
				case 52:
					// Pushed back at 1024, opposite to the way it faces.
					velX=facingLeft?1024:-1024;
					if(isAnimDone()) {
						setState(1);
					}
					break done;
				case 54:
					// The helper child appears once, from frame 4 on.
					if(held==null && frame>=4) {
						spawnMinion(9);
					}
					velY=velX=0;
					if(isAnimDone()) {
						flags|=0x40;
					}
					break done;
				case 55:
					if(isAnimDone()) {
						flags|=0x40;
					}
					break done;
				case 59:
					wantsAttack=true;
					// Stays in state 59 only while the feet are on ramp or slope tiles 12..17 or
					// 24..27.
					if(tileFeet!=13 && tileFeet!=12 && tileFeet!=24 && tileFeet!=25 && tileFeet!=26 && tileFeet!=27 && tileFeet!=14 && tileFeet!=15
							&& tileFeet!=16 && tileFeet!=17) {
						setState(20);
					}
					break done;
				case 61:
					if(isAnimDone()) {
						setState(64);
					}
					break done;
				case 62:
					if(isAnimDone()) {
						flags|=0x40;
					}
					// Two keys send the hero up or down through state 61, at -2560 or 1280;
					// sideways keys start state 63, facing that way.
					if(GameCanvas.isKeyPressed(16388)) {
						setState(61);
						velX=0;
						velY=-2560;
					}else if(GameCanvas.isKeyPressed(33024)) {
						setState(61);
						velX=0;
						velY=1280;
					}else if(GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyPressed(2)) {
						setState(63);
						facingLeft=true;
					}else if(GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyPressed(8)) {
						setState(63);
						facingLeft=false;
					}else {
						velX=velY=0;
					}
					break done;
				case 63:
					velY=velX=0;
					if(isAnimDone()) {
						setState(65);
						velX=facingLeft?-1280:1280;
						velY=-2560;
					}
					break done;
				case 64:
					// Keeps rising in its state while airborne and moving up, recentred every
					// frame; otherwise it falls in state 20.
					accelY=768;
					if(tileFeet<12 && tileBelowFeet<12 && velY<0) {
						applyFlags(64, 32|4);
						resolveCollisions(true);
						break done;
					}
					applyFlags(20, 32|4);
					resolveCollisions(true);
					break done;
				case 65:
					accelY=768;
					if(tileFeet<12 && tileBelowFeet<12 && velY<0) {
						applyFlags(65, 32|4);
						resolveCollisions(true);
						break done;
					}
					applyFlags(20, 32|4);
					resolveCollisions(true);
					break done;
				case 66:
					if(isAnimDone()) {
						setState(64);
					}
					break done;
				case 67:
					if(isAnimDone()) {
						GameCanvas.player.setState(20);
					}
					break done;
				case 68:
					velX=0;
					break done;
				default:
					if(isAnimDone() && !handleInput()) {
						setState(0);
					}
					break done;
				}
				// Reached only from states 0 and 8: a solid head tile puts the hero into state 40.
				if(tileHead>=12) {
					setState(40);
				}
			}
			// On the ground, entering a special tile or normal movement runs; a false result from
			// handleInput means no ground, so the hero starts falling.
			if(GameCanvas.isKeyHeld(33024) && tryEnterSpecialTile()) {
				held=null;
			}else if(!handleInput()) {
				held=null;
				wantsAttack=false;
				launch(0);
			}
		}
		// Tile 2 at the head or feet, or just below posY, kills the hero through the code after
		// this block.
		if(tileFeet!=2 && tileHead!=2 && !isOnHazard()) {
			if(tileHead==6 || tileFeet==6) {
				// Tile 6 at the head or feet sends the hero event 18, which deals damage and
				// starts a fall.
				handleEvent(18, 0, 0, this);
			}
			if(guard==0) {
				guard=1;
				resetRequested=true;
			}
			// The bit-4 marker from event 32 is consumed here and blocks the attack for this one
			// frame.
			if((guard & 4)!=0) {
				guard &=~4;
			}else if(wantsDive && GameCanvas.isKeyPressed(65568)) {
				velX=velY=accelY=0;
				setState(state==40 ?41 :33);
			}
			if(wantsAttack && GameCanvas.isKeyPressed(16398)) {
				// One key set jumps in place or toward the facing side, another turns first; the
				// hero enters 12 in the air and 11 on the ground.
				if(GameCanvas.isKeyPressed(16388) || (facingLeft && GameCanvas.isKeyPressed(2)) || (!facingLeft && GameCanvas.isKeyPressed(8))) {
					if(!onSolid && grabber==null) {
						setState(12);
					}else {
						setState(11);
					}
				}else if((!facingLeft && GameCanvas.isKeyPressed(2)) || (facingLeft && GameCanvas.isKeyPressed(8))) {
					//Turn to the opposite direction
					facingLeft=!facingLeft;
					if(!onSolid && grabber==null) {
						setState(12);
					}else {
						setState(11);
					}
				}
				velX=velY=0;
			}
			// A ledge grab is tried only when both permissions were granted this frame.
			if(actionReady && wantsClimb && (tryLedgeClimb() || tryLedgeClimbWide())) {
				velX=velY=0;
				accelY=0;
			}
			// Arms tryWallJump for the following frames.
			if(wantsFloorAction && (GameCanvas.isKeyHeld(16388) || (facingLeft && GameCanvas.isKeyHeld(8264)) || (!facingLeft && GameCanvas.isKeyHeld(4114)))) {
				targetIndex=1;
				GameCanvas.clearKeys();
			}
			// Ramps and tiles 24..27 start a slide by themselves, while tiles 14..17 need the key;
			// states 59 and 11 are excluded.
			if((tileFeet==13 || tileFeet==12 ||
				tileFeet==24 || tileFeet==25 ||
				tileFeet==26 || tileFeet==27 ||
				(tileFeet>=14 && tileFeet<=17 && GameCanvas.isKeyPressed(33024))) && state!=59 && state!=11) {
				startDive();
			}
			return;
		}
		//the hero touched a deadly tile
		velY = 0;
		accelY=0;
		setState(22);
	}
	
	private void startDive() {
		// The slide direction comes from the feet tile. Tiles up to 13 descend at 1152 and the
		// others at 576.
		facingLeft= (tileFeet==26 || tileFeet==27 || tileFeet==13 || tileFeet==16 || tileFeet==17);
		setState(59);
		held=null;
		velX=facingLeft?-1280 :1280;
		if(tileFeet<=13) {
			velY=1152;
		}else {
			velY=576;
		}
		accelY=0;
	}
	
	private void startRebound() {
		//snap to ground
		posY=(bounds[3]+1)/8*8;
		posY--;
		if(tileFeet<12 && tileBelowFeet>=12) {
			posY+=8;
		}
		// velY of 1 keeps the next sample treating the hero as falling, so the depth correction
		// runs.
		velY=1;
		// A fall of 8 tiles or more from groundY ends in a roll in state 15 and, unless locked,
		// fall damage.
		if((posY-groundY)/8>=8) {
			setState(15);
			velX=facingLeft?-1536 :1536;
		}else {
			setState(0);
			velX=0;
		}
		if(!Actor.locked && (posY-groundY)/8>=8) {
			handleEvent(21, 0, 0, this);//fall damage
		}
	}
	
	//Main Movement; returns false if the hero is falling
	private boolean handleInput() {
		// Resets the wall-jump arming and grants all actions; resetToIdle withdraws them when the
		// hero is airborne.
		targetIndex=0;
		actionReady=true;
		wantsAttack=true;
		wantsDive=true;
		// In state 40, a direction key either rolls that way in state 15 at 1536 (zero if blocked)
		// or turns the hero around.
		if(state==40) {
			if(GameCanvas.isKeyHeld(4112)) {
				if(facingLeft) {
					setState(15);
					velX=isBlockedAhead()?0:-1536;
				}else {
					facingLeft=true;
				}
				return true;
			}else if(GameCanvas.isKeyHeld(8256)) {
				if(!facingLeft) {
					setState(15);
					velX=isBlockedAhead()?0:1536;
				}else {
					facingLeft=false;
				}
				return true;
			}
		}else if(GameCanvas.isKeyHeld(4112)) {
			// Holding the facing direction walks; holding the other direction with guard 0 starts
			// state 7 at 2048 that way, otherwise the hero just turns.
			if(facingLeft) {
				return tryStartWallSlide();
			}else if(guard==0) {
				setState(7);
				velX=-2048;
				velX=isBlockedAhead()?0:velX;
				return true;
			}else {
				facingLeft=true;
			}
		}else if(GameCanvas.isKeyHeld(8256)) {
			if(!facingLeft) {
				return tryStartWallSlide();
			}else if(guard==0) {
				setState(7);
				velX=2048;
				velX=isBlockedAhead()?0:velX;
				return true;
			}else {
				facingLeft=false;
			}
		}
		return resetToIdle();
	}
	
	/**
	 * Returns false and starts a fall when there is neither ground nor a block underfoot.
	 */
	private boolean resetToIdle() {
		velX=velY=0;
		if(!onSolid && grabber==null) {
			//falling
			launch(0);
			wantsAttack=wantsDive=false;
			return false;
		}
		if(state==40) {
			// Leaving state 40 needs a free tile (12 or less) above the body centre plus the key.
			if(GameCanvas.getTile((bounds[0]+bounds[2])/2/8, bounds[1]/8-1)<=12 && GameCanvas.isKeyHeld(16388)) {
				setState(0);
				GameCanvas.clearKeys();
			}
		}else if(exitTimer>0) {
			// While exitTimer runs, the hero idles in state 1, or enters 4 with the key held.
			if(state==1 && GameCanvas.isKeyHeld(16388)) {
				setState(4);
				wantsAttack=false;
			}else {
				setState(1);
			}
		}else if(state!=1 && GameCanvas.isKeyHeld(33024)) {
			setState(40);
		}else {
			setState(state==41?40 :0);
		}
		// State 1 never allows attacks.
		if(state==1) {
			wantsAttack=false;
		}
		return true;
	}
	
	/**
	 * Walks in state 8, or returns false in the air. On a feet tile above 18 with open ground and
	 * no wall ahead the speed is 512, otherwise 1280.
	 */
	private boolean tryStartWallSlide() {
		velY=0;
		if(!onSolid && grabber==null) {
			wantsAttack=wantsDive=false;
			return false;
		}
		if(tileFeet>18 && ((facingLeft && tileLeft<12 && !hitLeft) || (!facingLeft && tileRight<12 && !hitRight))) {
			setState(8);
			velX=facingLeft?-512:512;
		}else {
			if(state!=8) {
				jumpTries=0;//reset jump tries
			}
			setState(8);
			velX=facingLeft ? -1280 :1280;
		}
		// On tiles 14..17 half the horizontal speed becomes vertical speed, and only downward
		// values are kept. Walking right at 1280 gives 640 on tile 14, but -640 is clamped to 0 on
		// tile 16.
		if(tileFeet==14 || tileFeet== 15) {
			velY=velX>>1;
		}else if(tileFeet==17 || tileFeet==16) {
			velY=-velX>>1;
		}
		if(velY<0) {
			velY=0;
		}
		return true;
	}
	
	//Door, or a floor that crumbles
	private void updateDoor() {
		// States 0 and 2 accept the hero, 1 links its partner, 3 settles into 2, 4..6 form a timed
		// opening that clears tiles, and 7 returns to 1.
		switch (state) {
		case 0:
		case 2:
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				// Entry needs the key held, no pending reset, a hero guard other than 1, a hero in
				// state 0, 8 or 11, and a linked target.
				if(GameCanvas.isKeyHeld(16388) && !resetRequested && GameCanvas.player.guard!=1 && (GameCanvas.player.state==0 ||
					GameCanvas.player.state==8 || GameCanvas.player.state==11) && targetIndex!=-1) {
					GameCanvas.player.setState(2);
					GameCanvas.player.posX=posX;
					if(mode==0) {
						Actor target=GameCanvas.findActorById(targetIndex);
						if(target!=null) {
							GameCanvas.player.setCarried(target);
						}
					}else {
						GameCanvas.fadeTarget=103;
					}
					GameCanvas.clearKeys();
				}
				// A fading door keeps re-linking the hero to the target on each frame of hero
				// state 2, and freezes the hero's last frame.
				if(targetIndex!=-1 && mode==1 && GameCanvas.player.state==2) {
					if(GameCanvas.player.isAnimDone()) {
						GameCanvas.player.flags|=0x40;
					}
					Actor target=GameCanvas.findActorById(targetIndex);
					if(target!=null) {
						GameCanvas.player.setCarried(target);
						return;
					}
				}
			}
			break;
		case 1:
			if(targetIndex!=-1 && GameCanvas.isKeyPressed(16388) && overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.clearKeys();
			}
			// The partner is looked up until it is found.
			if(carried==null && altIndex!=-1) {
				carried=GameCanvas.findActorById(altIndex);
				return;
			}
			break;
		case 3:
			if(isAnimDone()) {
				setState(2);
				return;
			}
			break;
		case 4:
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				setState(5);
				// The delay comes from mode: with mode 30 the door waits 31 frames before state 6.
				timer=mode;
				return;
			}
			break;
		case 5:
			timer--;
			if(timer<0) {
				setState(6);
				return;
			}
			break;
		case 6:
			if(isAnimDone()) {
				fillTiles(bounds, true);
				flags|=0x40;
			}
			break;
		case 7:
			if(isAnimDone()) {
				setState(1);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	//Camera target and camera limits
	private void updateTarget() {
	
		// Boundary markers 10..13 do nothing while 2 or more half-screens away.
		if(targetIndex>=10 && distance>=2) {
			return;
		}
		// Each frame a nearby boundary marker first sets its limit to 0 and then restores it only
		// while its box is on screen.
		if(targetIndex==10) {
			GameCanvas.minCameraX=0;
		}
		if(targetIndex==11) {
			GameCanvas.maxCameraX=0;
		}
		if(targetIndex==12) {
			GameCanvas.minCameraY=0;
		}
		if(targetIndex==13) {
			GameCanvas.maxCameraY=0;
		}
		if(!overlaps(bounds, GameCanvas.viewport)) {
			return;
		}
		Actor actor = GameCanvas.player;
		switch (targetIndex) {
		case 0:
		case 2:
			// Markers 0 and 2 make themselves the camera anchor while the hero touches them, and
			// drop the pending anchor once the hero leaves it.
			if(overlaps(actor.bounds, bounds)) {
				GameCanvas.setCameraAnchor(this);
			}else if(GameCanvas.pendingTarget!=null && !overlaps(actor.bounds, GameCanvas.pendingTarget.bounds)) {
				GameCanvas.clearCameraAnchor();
			}
			if(overlaps(actor.bounds, bounds) && GameCanvas.pendingTarget!=null) {
				// If the enemy named by the pending anchor is gone or idle in state 0, the anchor
				// is dropped and this marker removed.
				Actor enemy=GameCanvas.findActorById(GameCanvas.pendingTarget.altIndex);
				if(enemy!=null && isIdleEnemy(enemy)) {
					GameCanvas.clearCameraAnchor();
					GameCanvas.removeActor(this);
					return;
				}
			}
			break;
		case 3:
			if(overlaps(actor.bounds, bounds)) {
				// The attack box size gives the camera offset from the camera target's position.
				// The marker applies it once and removes itself.
				if(attackBox[2]-posX!=0) {
					GameCanvas.cameraSnapX=GameCanvas.cameraTarget.posX-(attackBox[2]-posX);
				}
				if(attackBox[3]-posY!=0) {
					GameCanvas.cameraSnapY=GameCanvas.cameraTarget.posY-(attackBox[3]-posY);
				}
				GameCanvas.removeActor(this);
				return;
			}
			break;
		case 10:
			if(overlaps(bounds, GameCanvas.viewport)) {
				GameCanvas.minCameraX=bounds[0];
				return;
			}
			break;
		case 11:
			if(overlaps(bounds, GameCanvas.viewport)) {
				GameCanvas.maxCameraX=bounds[2];
				return;
			}
			break;
		case 12:
			if(overlaps(bounds, GameCanvas.viewport)) {
				GameCanvas.minCameraY=bounds[1];
				return;
			}
			break;
		case 13:
			if(overlaps(bounds, GameCanvas.viewport)) {
				GameCanvas.maxCameraY=bounds[3];
			}
			break;
		default:
			break;
		}
	}
	
	private static boolean isIdleEnemy(Actor actor) {
		// A missing actor counts as idle.
		if(actor==null) {
			return true;
		}
		if(actor.type==2 && actor.state==0) {
			return true;
		}
		return false;
	}
	
	private boolean isSolidAhead() {
		int xx;
		// Checks the next column on the three rows above the row of posY, for tiles of 12 or more.
		xx=posX/8+(facingLeft?-1:1);
		for(int y=1;y<=3;y++) {
			if(GameCanvas.getTile(xx, posY/8-y)>=12) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isSolidBehind() {
		int xx;
		xx=posX/8+(facingLeft?1:-1);
		for(int y=1;y<=3;y++) {
			if(GameCanvas.getTile(xx, posY/8-y)>=12) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isOnHazard() {
		// Looks at the tile just under posY for the value 2.
		if(GameCanvas.getTile(posX/8, (posY+(1))/8)==2) {
			return true;
		}
		return false;
	}
	
	private boolean hasFloorAhead() {
		int xx;
		xx=posX/8+(facingLeft?-1:1);
		// The tile ahead at feet level must be 20 or more.
		if(GameCanvas.getTile(xx, (posY+1)/8)>=20) {
			return true;
		}
		return false;
		}
	
	private boolean isInWall() {
		int xx;
		xx=posX/8;
		// True only when the tile under posX and posY is exactly 20.
		if(GameCanvas.getTile(xx, posY/8)==20) {
			return true;
		}
		return false;
		}
	
	private boolean hasGroundBehind() {
		int xx;
		xx=posX/8+(facingLeft?1:-1);
		// The tile behind at feet level must be 12 or more.
		if(GameCanvas.getTile(xx, (posY+1)/8)>=12) {
			return true;
		}
		return false;
		}
	
	private void updateZone() {
		switch (state) {
			case 4:
				// A zone in state 4 moves the game to state 15 when the live hero touches it;
				// state 10 moves to game state 12 at once.
				if(overlaps(GameCanvas.player.bounds, bounds) && GameCanvas.player.state!=22) {
					GameCanvas.setState(15);
				}
				break;
			case 10:
				GameCanvas.setState(12);
				return;
			default:
				break;
		}
	}
	
	private boolean isInFront(Actor other) {
		// other counts as in front when on the side this actor faces; equal x counts as in front
		// only when facing right.
		if((other.posX<posX) == facingLeft) {
			return true;
		}
		return false;
	}
	
	private boolean isInFrontFacingSameWay(Actor other) {
		// Used by the hero on an enemy, this is true when the enemy is ahead of the hero and
		// facing the same way, so the hero is behind it.
		if(((other.posX<posX) == facingLeft) && other.facingLeft==facingLeft) {
			return true;
		}
		return false;
	}
	
	private void faceHero() {
		facingLeft=GameCanvas.player.posX<posX;
	}
	
	//hits the hero with the attack box
	private void tryStrikeHero() {
		// Only states 33, 10 and 32 strike, never during a hit-stop, and only with a real attack
		// box.
		if(state!=33 && state!=10 && state!=32) {
			return;
		}
		if(pauseTimer!=0) {
			return;
		}
		if(attackBox[0]==attackBox[2]) {
			return;
		}
		if(!overlaps(GameCanvas.player.bounds, attackBox)) {
			return;
		}
		if(state==8 && pauseTimer==0) {
			setPauseTimer(3);
		}
		// An airborne hero gets event 20, any other gets event 4.
		if(GameCanvas.player.state==20) {
			GameCanvas.player.handleEvent(20, comboCount, 0, this);
			return;
		}
		GameCanvas.player.handleEvent(4, comboCount, 0, this);
	}
	
	//picks the next action against the hero
	private void reactToHero() {
		// exitTimer of 30 keeps the hero's guard down for as long as this actor keeps reacting.
		exitTimer=30;
		faceHero();
		int dx, dy;
		dx=Math.abs(GameCanvas.player.posX-posX);
		dy=Math.abs(GameCanvas.player.posY-posY);
		// Far from the hero with no threat: the first call starts a 60-frame wait, and the later
		// calls count it down. At zero the actor drops its guard and walks off in the states
		// chosen by returning.
		if(threat==0 && (dx>180 || dy>18)) {
			if(timer<=0) {
				timer=60;
				if(state>=25) {
					setState(28);
				}else {
					setState(20);
				}
				return;
			}
			timer--;
			if(timer<=0) {
				exitTimer=0;
				guard=0;
				if(returning) {
					setState(state>=25?27:3);
				}else {
					setState(state>=25?25:2);
				}
				returning=false;
				return;
			}
		}else if(threat==3 || stats[3]<=0) {
			if(state>=25) {
				setState(28);
			}else {
				setState(20);
			}
		}else if(threat==6) {
			if(state>=25) {
				setState(28);
				// The post-decrement compares the old value, so a timer of 0 still waits one more
				// frame before the attack.
				if(timer--<0) {
					setState(33);
				}
			}else {
				setState(20);
				if(timer--<=0) {
					chooseAttack();
				}
			}
		}else if(threat==5) {
			if(comboCount++<=0) {
				comboCount=1;
			}
			if(state>=25) {
				if(timer--<0) {
					setState(33);
				}else {
					setState(28);
				}
			}else {
				if(timer--<0) {
					chooseAttack();
				}else {
					setState(20);
				}
			}
		}else if(threat==4) {
			if(comboCount++<=0) {
				comboCount=1;
			}
			if(timer--<0) {
				setState(32);
			}else {
				setState(28);
			}
		}else if(threat==2){
			if(state>=25) {
				if(timer--<=0) {
					setState(27);
				}
			}else if(timer--<=0) {
				setState(19);
			}
		}else if(threat==1) {
			if(state>=25) {
				setState(27);
			}else {
				setState(4);
			}
		}
	}
	
	private void chooseAttack() {
		// Once alerted the actor uses state 9, otherwise 10.
		if(alerted) {
			setState(9);
			return;
		}
		setState(10);
	}
		
	private void spawnMinion(int actionsIndex) {
		// The helper child replaces any held one and appears at a fixed screen point, 88 and 51
		// from the camera origin.
		spawnChild(5, actionsIndex, 302);
		held.facingLeft=false;
		held.posX=GameCanvas.cameraX+88;
		held.posY=GameCanvas.cameraY+51;
	}
	
	private void updateChaser() {
		// The state switch sets these flags, and the checks after it run in order: ground check,
		// defeat, counter, stab or hit, strike, guard signalling and pushing the hero.
		boolean checkGround=false;
		boolean defeated=false;
		boolean canStrike=true;
		boolean canCounter=false;
		boolean canBeHit=false;
		boolean canBeStabbed=false;
		updateBoxes();
		velX=0;
		// A hero behind this chaser can hit or stab it in any state that does not override these
		// flags.
		if(!isInFront(GameCanvas.player)) {
			canBeStabbed=true;
			canBeHit=true;
		}
		// The linked actor is carried 50 pixels above until this chaser rests in state 0 or 38,
		// which removes it.
		if(pendingIndex>0) {
			if(carried==null) {
				setCarried(GameCanvas.findActorById(pendingIndex));
			}
			if(carried!=null) {
				carried.posX=posX;
				carried.posY=posY-50;
			}
			if(state==0 || state== 38) {
				GameCanvas.removeActor(carried);
				carried=null;
				pendingIndex=-1;
			}
		}
		// Computed once per frame, before any state logic or stab test reads it.
		threat=classifyHeroRelation();
		switch (state) {
		case 0:
		case 38:
			if(held!=null) {
				releaseHeld();
			}
			velX=velY=0;
			guard=2;
			// A resting chaser on tile 2 bounces a touching hero upward in state 12.
			if(overlaps(GameCanvas.player.bounds, bounds) && isOnHazard()) {
				GameCanvas.player.velY=-2048;
				GameCanvas.player.posY=bounds[1];
				GameCanvas.player.setState(12);
			}
			settleOnGround();
			return;
		case 1:
		case 23:
			if(guard==0) {
				facingLeft=GameCanvas.player.posX-posX>0;
			}
			// At the end of the animation a lower-state chaser falls through state 22.
			if(state==23) {
				velX=facingLeft?1024:-1024;
			}else {
				velX=facingLeft?1024 :-1024;
			}
			if(isAnimDone() && state<25) {
				setState(22);
			}
			return;
		case 3:
		case 25:
			// 3 and 25 also check for ground, then share the patrol code of state 2.
			checkGround=true;
		case 2:
			guard=0;
			if(state==3 || state==27) {
				flags|=0x10;
				returning=true;
				velX=facingLeft ?-256 :256;
				timer=20;
			}
			// A patrol blocked by a wall or a drop waits 20 frames and then turns around.
			if(returning && (isSolidAhead() || !hasFloorAhead())) {
				if(state>=25) {
					setState(25);
				}else {
					setState(2);
				}
				velX=0;
				if(timer>0) {
					timer--;
				}else {
					timer=20;
					if(state>=25) {
						setState(27);
					}else {
						setState(3);
					}
					facingLeft=!facingLeft;
				}
			}
			if(this!=lastActor) {
				chaser=null;
			}
			canBeStabbed=true;
			// A falling hero whose bottom is above this box's vertical middle lands on it: the
			// hero is pinned in 46, this actor holds in 21, and its strike is skipped.
			if(threat==6 && (GameCanvas.player.state==20 || GameCanvas.player.state==19) && GameCanvas.player.bounds[3]<bounds[1]+bounds[3]>>1) {
				//hero landed on top
				GameCanvas.player.setState(46);
				GameCanvas.player.posY=bounds[1];
				GameCanvas.player.posX=bounds[0]+bounds[2]>>1;
				GameCanvas.player.yFixed=GameCanvas.player.posY<<8;
				GameCanvas.player.xFixed=GameCanvas.player.posX<<8;
				velY=velX=0;
				canStrike=false;
				setState(21);
			}
			// Guard is raised while pinned or while an attack starts.
			if(state==21 || tryAttackTarget(GameCanvas.player)) {
				guard=1;
			}
			break;
		case 4:
		case 19:
		case 27:
			checkGround=true;
			resolveCollisions(true);
			canBeHit=true;
			canBeStabbed=false;
			canCounter=true;
			// State 4 walks at 1024, the others at 256.
			if(state==4) {
				velX=facingLeft ?-1024 :1024;
			}else {
				velX=facingLeft ?-256 :256;
			}
			// On contact the chaser backs off with a 3-frame timer instead of reacting.
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				timer=3;
				if(state>=25) {
					setState(28);
				}else {
					setState(20);
				}
			}else {
				reactToHero();
			}
			if(!hasFloorAhead()) {
				velX=0;
			}
			break;
		case 5:
			// Marks the one chaser that is attacking now.
			chaser=this;//only the current one attacking player
			canBeHit=true;
			canCounter=true;
			if(isAnimDone()) {
				timer=0;
				reactToHero();
			}
			break;
		case 7:
			checkGround=true;
			guard=1;
			canBeStabbed=false;
			if(GameCanvas.getTile(bounds[0]/8, bounds[3]/8-1)<12 && GameCanvas.getTile(bounds[2]/8, bounds[3]/8-1)<12) {
				velX=facingLeft?256:-256;
			}
			if(isAnimDone()) {
				held=null;
				setState(20);
			}
			break;
		case 8:
		case 10:
		case 33:
			canStrike=true;
			canBeHit=true;
			canBeStabbed=false;
			canCounter=true;
			velX=0;
			// A hero in state 4 facing this chaser, holding the key while inside its attack box,
			// blocks: this actor recoils and its combo resets.
			if(overlaps(GameCanvas.player.bounds, attackBox) && GameCanvas.player.state==4 && GameCanvas.player.isInFront(this) && GameCanvas.isKeyHeld(49412)) {
				//the hero blocks the attack
				GameCanvas.player.handleEvent(34, 0, 0, this);
				comboCount=-1;
				if(state==33) {
					setState(31);
				}else {
					setState(15);
				}
			}
			if(isAnimDone()) {
				releaseHeld();
				if(state>=25) {
					setState(28);
				}else {
					setState(20);
				}
				timer=10;
			}
			break;
		case 9:
			canBeHit=true;
			// The grab sequence needs open tiles at the front column's head and feet rows. Within
			// 40 pixels it spawns helper children in states 6, 7 or 8, depending on frame and
			// input.
			if(GameCanvas.getTile(bounds[2]/8, bounds[1]/8-1)<12 && GameCanvas.getTile(bounds[2]/8, bounds[3]/8-1)<12) {
				if(held==null && Math.abs(posX-GameCanvas.player.posX)<40 && frame>=4) {
					spawnMinion(6);
				}
				if(held!=null && Math.abs(posX-GameCanvas.player.posX)<40 && GameCanvas.isKeyPressed(33024)) {
					GameCanvas.player.velX=GameCanvas.player.facingLeft?-1280:1280;
					releaseHeld();
					spawnMinion(7);
					GameCanvas.player.setState(54);
					setState(12);
					return;
				}
				if(isAnimDone() && Math.abs(posX-GameCanvas.player.posX)<40) {
					spawnMinion(8);
				}
			}
			if(isAnimDone()) {
				setState(10);
			}
			break;
		case 12:
			// From frame 4 the hero is held at this actor's position; before that it is pushed
			// along at 1536.
			if(frame>=4) {
				releaseHeld();
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
			}else {
				GameCanvas.player.velX=GameCanvas.player.facingLeft ?-1536 :1536;
			}
			// Pressing the attack key during the grab defeats this chaser at once.
			if(GameCanvas.isKeyPressed(65568)) {
				releaseHeld();
				spawnMinion(11);
				health=0;
				setState(16);
				GameCanvas.player.handleEvent(6, 53, posX, this);
				GameCanvas.player.releaseHeld();
				return;
			}
			if(isAnimDone()) {
				releaseHeld();
				spawnMinion(12);
				chooseAttack();
				GameCanvas.player.setState(5);
				GameCanvas.player.releaseHeld();
				return;
			}
			break;
		case 31:
			guard=1;
			if(GameCanvas.player.state!=5) {
				GameCanvas.player.setState(5);
			}
		// 31 forces the hero into state 5 and falls through to 13.
		case 13:
			if(isAnimDone()) {
				reactToHero();
			}
			break;
		case 14:
			GameCanvas.player.setState(5);
			if(isAnimDone()) {
				setState(20);
			}
			break;
		case 15:
			// Recoil drifts backward unless something solid is behind.
			timer=10;
			if(!isSolidBehind()) {
				velX=facingLeft ?256 :-256;
			}
			if(isAnimDone()) {
				setState(20);
			}
			break;
		case 16:
			canBeStabbed=true;
			if(isAnimDone()) {
				releaseHeld();
				defeated=true;
				// Defeated over tile 19, the chaser drops away through state 1; otherwise it rests
				// in state 0 and scores.
				if(GameCanvas.getTile(posX/8, posY/8)==19) {
					setState(1);
					break;
				}
				setState(0);
				resetRequested=false;
				GameCanvas.incrementTimer(0);
				GameCanvas.playMusic(9);
				break;
			}
			return;
		case 18:
			if(isAnimDone()) {
				defeated=true;
				if(GameCanvas.getTile(posX/8, (posY+(1))/8)==19) {
					setState(1);
					break;
				}
				facingLeft=!facingLeft;					
				setState(0);
				resetRequested=false;
				GameCanvas.incrementTimer(0);
				GameCanvas.playMusic(9);
				break;
			}
			return;
		case 20:
		case 28:
			checkGround=true;
			releaseHeld();
			// Retreat needs open tiles at both bottom corners one row up, and stops where there is
			// no ground behind.
			if(GameCanvas.getTile(bounds[0]/8, bounds[3]/8-1)<12 && GameCanvas.getTile(bounds[2]/8, bounds[3]/8-1)<12) {
				velX=facingLeft ?256 : -256;
			}
			if(!hasGroundBehind()) {
				velX=0;
			}
			canBeHit=true;
			canBeStabbed=false;
			reactToHero();
			break;
		case 21:
			//hero stands on top
			canBeStabbed=true;
			exitTimer=30;
			// The fixed-point values are rewritten too, so the hero's next update() adds no drift.
			GameCanvas.player.velY=GameCanvas.player.velX=0;
			GameCanvas.player.posY=bounds[1];
			GameCanvas.player.posX=(bounds[0]+bounds[2])>>1;
			GameCanvas.player.yFixed=GameCanvas.player.posY<<8;
			GameCanvas.player.xFixed=GameCanvas.player.posX<<8;
			break;
		case 22:
			held=null;
			velX=0;
			accelY=768;
			// Falls with the given speed and gravity until hasFloorAhead finds ground in the next
			// column, then rests in state 0.
			velY=1280;
			chaser=null;
			if(GameCanvas.player.guard<=1) {
				exitTimer=0;
			}
			if(hasFloorAhead()) {
				velY=0;
				accelY=0;
				setState(0);
				resetRequested=false;
				GameCanvas.incrementTimer(0);
				timer=10;
				GameCanvas.playMusic(9);
			}
			return;
		case 29:
			checkGround=true;
			guard=1;
			canBeStabbed=false;
			if(GameCanvas.getTile(bounds[0]/8, bounds[3]/8-1)<12 && GameCanvas.getTile(bounds[2]/8, bounds[3]/8-1)<12) {
				velX=facingLeft?256:-256;
			}
			if(isAnimDone()) {
				setState(28);
			}
			break;
		case 32:
			canStrike=true;
			canBeHit=true;
			canBeStabbed=false;
			canCounter=true;
			// Within 40 pixels a helper child in state 6 is spawned whenever none is held.
			if(held==null && Math.abs(posX-GameCanvas.player.posX)<40 && frame>=0) {
				spawnMinion(6);
			}
			if(held!=null && Math.abs(posX-GameCanvas.player.posX)<40 && GameCanvas.isKeyPressed(33024)) {
				releaseHeld();
				spawnMinion(7);
				GameCanvas.player.setState(68);
				setState(34);
				return;
			}
			if(isAnimDone() && Math.abs(posX-GameCanvas.player.posX)<40) {
				spawnMinion(8);
				setState(28);
				break;
			}
			if(isAnimDone()) {
				setState(28);
			}
			break;
		case 34:
			// Keeps a helper child in state 9 near the hero.
			if((held==null || held.state!=9) && Math.abs(posX-GameCanvas.player.posX)<40 && frame>=0) {
				spawnMinion(9);
			}
			if(GameCanvas.isKeyPressed(65568)) {
				releaseHeld();
				health=0;
				setState(37);
				GameCanvas.player.handleEvent(6, 70, GameCanvas.player.posX, this);
				GameCanvas.player.releaseHeld();
				return;
			}
			if(isAnimDone()) {
				releaseHeld();
				spawnMinion(12);
				setState(35);
				GameCanvas.player.setState(5);
				GameCanvas.player.releaseHeld();
				return;
			}
			break;
		case 35:
			if(isAnimDone()) {
				setState(28);
			}
			break;
		case 37:
			canBeStabbed=true;
			if(isAnimDone()) {
				releaseHeld();
				defeated=true;
				setState(38);
				resetRequested=false;
				GameCanvas.incrementTimer(0);
				GameCanvas.playMusic(9);
				break;
			}
			return;
		default:
			break;
		}
		
		// Walking or retreating states fall in state 1 when the tile two pixels under posY is
		// below 12.
		if(checkGround && GameCanvas.getTile(posX/8, (posY+(2))/8)<12 && state!=1 && state!=22) {
			setState(1);
		}

		if(defeated) {
			chaser=null;
			if(GameCanvas.player.guard<=1) {
				exitTimer=0;
			}
			return;
		}
		
		// tryCounterAttack always returns false here, so the hit checks that follow still run.
		if(canCounter && tryCounterAttack()) {
			return;
		}
		
		// Stab is tried before hit, and a hit is only tested when no stab happened.
		if((canBeStabbed && tryTakeStab()) || (canBeHit && tryTakeHit())) {
			GameCanvas.player.health=3;
			resetRequested=false;
			return;
		}
		if(canStrike) {
			tryStrikeHero();
		}
		
		// With guard 0 this actor is always drawn. An armed hero in range gets event 32, which
		// sets its bit-4 marker.
		if(guard==0) {
			flags&=~0x10;
			if(GameCanvas.player.guard>2 && canAttackHero()) {
				GameCanvas.player.handleEvent(32, 0, 0, this);
			}
		}else {
			flags|=0x10;
			// With guard up, a hero at guard 1 or less that faces this actor gets event 32, which
			// drops its guard when within 75 pixels.
			if(GameCanvas.player.guard<=1 && GameCanvas.player.isInFront(this) && threat!=0) {
				GameCanvas.player.handleEvent(32, 0, 0, this);
			}
		}
		pushHeroAside();
	}
	
	private void setCarriedPos(int st, int x, int y) {
		// Creates the child only once; later calls keep its position.
		if (held == null) {
			spawnChild(5, st, 302);
			held.posX=x;
			held.posY=y;
			held.facingLeft=false;
		}
	}
	
	private boolean hasFloorBelow() {
		int i,n;
		updateBoxes();
		// Ground under either bottom corner, with a value of 12 or more, counts.
		i=GameCanvas.getTile(bounds[0]/8, (bounds[3]+1)/8);
		n=GameCanvas.getTile(bounds[2]/8, (bounds[3]+1)/8);
		if(i<12 && n<12) {
			return false;
		}
		return true;
	}
	
	//moves this block together with the hero pushing or pulling it
	private void updateGrab() {
		// The attack key releases the block; the second key only detaches the hero.
		if(GameCanvas.isKeyHeld(65568) && GameCanvas.player.carried==this) {
			setState(0);
			GameCanvas.player.setCarried(null);
			GameCanvas.player.setState(0);
			GameCanvas.clearKeys();
			return;
		}
		if(GameCanvas.isKeyHeld(16398) && GameCanvas.player.carried==this) {
			GameCanvas.player.setCarried(null);
			return;
		}
		if(GameCanvas.isKeyHeld(4112)) {
			//LEFT
			if(GameCanvas.player.facingLeft) {
				setState(8);
				if(GameCanvas.player.carried==this) {
					GameCanvas.player.setState(38);
				}else {
					GameCanvas.player.setState(39);
				}
				GameCanvas.player.velX=-512;
			} else if(GameCanvas.player.carried==this) {
				if(wallLeftMax>=12) {
					setState(0);
					GameCanvas.player.setState(37);
					GameCanvas.player.velX=0;
				}else {
					GameCanvas.player.setState(16);
					GameCanvas.player.velX=-512;
				}
			}else {
				GameCanvas.player.setState(0);
			}
		}else if(GameCanvas.isKeyHeld(8256)) {
			//RIGHT
			if(!GameCanvas.player.facingLeft) {
				setState(8);
				if(GameCanvas.player.carried==this) {
					GameCanvas.player.setState(38);
				}else {
					GameCanvas.player.setState(39);
				}
				GameCanvas.player.velX=512;
			}else if(GameCanvas.player.carried==this) {
				if(wallRightMax>=12) {
					setState(0);
					GameCanvas.player.setState(37);
					GameCanvas.player.velX=0;
				}else {
					GameCanvas.player.setState(16);
					GameCanvas.player.velX=512;
				}
			}else {
				GameCanvas.player.setState(0);
			}
		}else {
			setState(0);
			if(GameCanvas.player.carried==this) {
				GameCanvas.player.setState(37);
			}else {
				GameCanvas.player.setState(0);
			}
			GameCanvas.player.velX=0;
		}
		// The block copies the hero's speed and looks ahead by that many pixels: 512 is 2 pixels.
		// A blocked step stops both and counts a stalled frame.
		velX=GameCanvas.player.velX;
		if(velX>0) {
			int xx=((velX>>8)+bounds[2])/8;
			if(GameCanvas.getTile(xx, (posY-4)/8)>=12) {
				timer++;
				velX=0;
				GameCanvas.player.velX=0;
				posX=xx*8-(bounds[2]-bounds[0])/2;
			}else {
				timer=0;
			}
		}else if(velX<0) {
			int xx=((velX>>8)+bounds[0])/8;
			if(GameCanvas.getTile(xx, (posY-4)/8)>=12) {
				timer++;
				velX=0;
				GameCanvas.player.velX=0;
				posX=xx*8+8+(bounds[2]-bounds[0])/2;
			}else {
				timer=0;
			}
		}
		if(GameCanvas.player.carried!=this && GameCanvas.player.state!=39) {
			return;
		}
		//keep the hero next to the block
		GameCanvas.player.updateBoxes();
		// Keeps the hero flush against whichever side of the block it stands on.
		if(GameCanvas.player.posX-posX<0) {
			GameCanvas.player.posX=posX-(bounds[2]-bounds[0]>>1)-(GameCanvas.player.bounds[2]-GameCanvas.player.posX);
		}else if(GameCanvas.player.posX-posX>0) {
			GameCanvas.player.posX=posX+(bounds[2]-bounds[0]>>1)+(GameCanvas.player.posX-GameCanvas.player.bounds[0]);
		}
		// After more than 4 stalled frames with open space above, the hero lets go and steps up
		// onto the block through state 9.
		if(timer>4) {
			setState(0);
			if(GameCanvas.getTile(posX/8, bounds[1]/8-1)==0) {
				//climb on top of the block
				GameCanvas.player.velX=0;
				GameCanvas.player.velY=0;
				GameCanvas.player.setState(9);
				GameCanvas.player.setCarried(null);
				timer=0;
				GameCanvas.player.posX=GameCanvas.player.posX-posX>0?bounds[2]:bounds[0];
				grabber=this;
			}
		}
	}
	
	private void updateBlocker() {
		// States 0 and 8 are a pushable block, 1 vanishes, 2 falls, 3 can be grabbed and ridden, 4
		// and 12 catch the hero, 5 and 6 break open, 7 carries the hero sideways, and 9 and 10 are
		// a plate.
		switch (state) {
		case 0:
			held=null;
		case 8:
			// The hero is pushed aside only when something solid is above its head, or three rows
			// up during state 15.
			if(GameCanvas.getTile((GameCanvas.player.bounds[0]+GameCanvas.player.bounds[2])/2/8, GameCanvas.player.bounds[1]/8-1)>=12 ||
					(GameCanvas.player.state==15 && GameCanvas.getTile((GameCanvas.player.bounds[0]+GameCanvas.player.bounds[2])/2/8, GameCanvas.player.bounds[1]/8-3)>=12)) {
				pushHeroAside();
			}
			updateBoxes();
			velX=0;
			if(grabber!=this && this==GameCanvas.player.carried) {
				updateGrab();
			}
			// The hero must be within 32 pixels horizontally and alive.
			if(grabber!=this && Math.abs(GameCanvas.player.posX-posX)<32 && GameCanvas.player.state!=22) {
				if(GameCanvas.player.state==39) {
					updateGrab();
				}else if(isIdleState(GameCanvas.player.state) && GameCanvas.player.isInFront(this) && GameCanvas.player.posY>(bounds[1]+bounds[3])>>1  && Math.abs(GameCanvas.player.posY-posY)<8) {
					if(GameCanvas.isKeyHeld(65568)) {
						GameCanvas.clearKeys();
						GameCanvas.player.setCarried(this);
					}
					if(overlaps(GameCanvas.player.bounds, bounds) || GameCanvas.player.carried==this) {
						GameCanvas.player.velX=GameCanvas.player.velY=0;
						if(GameCanvas.player.posX-posX<0) {
							//To left
							GameCanvas.player.posX=posX-(bounds[2]-bounds[0]>>1)-(GameCanvas.player.bounds[2]-GameCanvas.player.bounds[0]>>1);
						}else if(GameCanvas.player.posX-posX>0) {
							//To right
							GameCanvas.player.posX=posX+(bounds[2]-bounds[0]>>1)+(GameCanvas.player.bounds[2]-GameCanvas.player.bounds[0]>>1);
						}
						updateGrab();
					}
				}else if(grabber==null && GameCanvas.player.velY>=0 && GameCanvas.player.posX>bounds[0] && GameCanvas.player.posX<bounds[2] && overlaps(GameCanvas.player.bounds, bounds)) {
					//Hero lands on top of the block
					grabber=this;
					GameCanvas.player.setState(0);
					GameCanvas.player.posY=bounds[1]+1;
					GameCanvas.player.velX=GameCanvas.player.velY=GameCanvas.player.accelY=0;
				}
			}else if(grabber==this && GameCanvas.player.state!=9 && !overlaps(GameCanvas.player.bounds, bounds)) {
				grabber=null;
			}else if(carried==null && pendingIndex!=-1) {
				carried=GameCanvas.findActorById(pendingIndex);
			}
			// With no floor and no door actor linked, the block falls at 1280 and the hero lets
			// go.
			if((carried==null || carried.type!=1) && !hasFloorBelow()) {
				setState(2);
				velX=0;
				velY=1280;
				if(GameCanvas.player.state==38 || GameCanvas.player.state==39 || GameCanvas.player.state==16 || GameCanvas.player.state==37) {
					GameCanvas.player.setCarried(null);
					GameCanvas.player.setState(0);
					GameCanvas.clearKeys();
					return;
				}
			}
			break;
		case 1:
			if(isAnimDone()) {
				GameCanvas.removeActor(this);
				return;
			}
			break;
		case 2:
			if(carried!=null && overlaps(carried.bounds, bounds)) {
				carried.setState(16);
			}
			if(overlaps(GameCanvas.player.bounds, bounds) && posY<(GameCanvas.player.bounds[1]+GameCanvas.player.bounds[3])/2) {
				GameCanvas.player.handleEvent(37, posX, posY, this);
			}
			// Lands with posY snapped just below the tile row under the box.
			if(hasFloorBelow()) {
				setState(1);
				posY=bounds[3]/8*8+1;
				velY=accelY=0;
				return;
			}
			accelY=256;
			return;
		case 3:
			updateBoxes();
			// A free hero grabs this block when overlapping it and either engaged, or idle with
			// the key held; from above it grabs when its feet are 1..7 pixels over the block top.
			if(GameCanvas.player.carried==null && exitTimer<=0) {
				if(overlaps(GameCanvas.player.bounds, bounds)) {
					if(!isEngagedState(GameCanvas.player.state) && (!GameCanvas.isKeyHeld(16388) || !isIdleState(GameCanvas.player.state))) {
						break;
					}
					GameCanvas.player.setCarried(this);
					GameCanvas.player.setState(25);
					GameCanvas.player.posX=posX;
					GameCanvas.player.velX=GameCanvas.player.velY=0;
					if(bounds[1]>GameCanvas.player.bounds[1]) {
						GameCanvas.player.posY=bounds[1]+GameCanvas.player.bounds[3]-GameCanvas.player.bounds[1];
						return;
					}
					break;
				}
				if(posX>GameCanvas.player.bounds[0] && posX<GameCanvas.player.bounds[2] &&
						bounds[1]-GameCanvas.player.bounds[3]>0 && bounds[1]-GameCanvas.player.bounds[3]<8 && GameCanvas.isKeyHeld(33024)) {
					GameCanvas.player.setCarried(this);
					GameCanvas.player.setState(25);
					GameCanvas.player.updateBoxes();
					GameCanvas.player.posX=posX;
					GameCanvas.player.posY=bounds[1]+GameCanvas.player.bounds[3]-GameCanvas.player.bounds[1];
					return;
				}
				break;
			}
			if(GameCanvas.player.carried==this) {
				if(GameCanvas.player.state!=22 && overlaps(GameCanvas.player.bounds, bounds)) {
					if(GameCanvas.isKeyHeld(16388)) {
						GameCanvas.player.velX=0;
						// With the way above the block closed but open above the hero, the hero
						// detaches, snaps to its box top and enters 27.
						if(tileHead>=12 && GameCanvas.getTile(GameCanvas.player.posX/8, GameCanvas.player.bounds[1]/8-1)<12) {
							GameCanvas.player.setCarried(null);
							GameCanvas.player.applyFlags(27, 257);
							GameCanvas.clearKeys();
							return;
						}
						GameCanvas.player.setState(23);
						GameCanvas.player.velY=-1024;
						if(bounds[1]>GameCanvas.player.bounds[1]) {
							GameCanvas.player.posY=bounds[1]+GameCanvas.player.bounds[3]-GameCanvas.player.bounds[1];
							GameCanvas.player.velY=0;
							return;
						}
						break;
					}
					// On the ground the hero drops off snapped to the tile (flags 8192, 8 and 1);
					// in the air it descends at 1024.
					if(GameCanvas.isKeyHeld(33024)) {
						GameCanvas.player.velX=0;
						if(onSolid) {
							GameCanvas.player.setCarried(null);
							GameCanvas.player.applyFlags(0, 8201);
							GameCanvas.clearKeys();
							return;
						}
						GameCanvas.player.setState(24);
						GameCanvas.player.velY=1024;
						return;
					}
					// With a sideways key and room above, block and hero move together at 512 if
					// three columns ahead are free.
					if(GameCanvas.isKeyHeld(12368) && tileHead<12) {
						boolean left = GameCanvas.isKeyHeld(4112);
						if(isPathClear(left)) {
							velX=512;
							if(left) {
								velX=-velX;
							}
							GameCanvas.player.velX=velX;
							GameCanvas.player.facingLeft=this.facingLeft=left;
							GameCanvas.player.setState(26);
							setState(7);
							return;
						}
						break;
					}
					if(GameCanvas.isKeyHeld(10) && tileHead<12) {
						GameCanvas.player.facingLeft = GameCanvas.isKeyHeld(2);
						GameCanvas.player.setState(12);
						return;
					}
					// Any non-engaged state returns the hero to state 25, centred on the block.
					if(!isEngagedState(GameCanvas.player.state)) {
						GameCanvas.player.setState(25);
						GameCanvas.player.velY=0;
						GameCanvas.player.posX=posX;
						return;
					}
					break;
				}
				// A hero no longer touching the block is let go.
				GameCanvas.player.setCarried(null);
				return;
			}
			break;
		case 4:
			updateBoxes();
			if(GameCanvas.player.state!=44 && GameCanvas.player.state!=45 && overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
				GameCanvas.player.velX=GameCanvas.player.velY=0;
				GameCanvas.player.setState(44);
				return;
			}
			break;
		case 5:
			if(overlaps(GameCanvas.player.attackBox, bounds)) {
				GameCanvas.player.clearPauseTimer();
				GameCanvas.player.setPauseTimer(2);
				setState(6);
				return;
			}
			break;
		case 6:
			if(isAnimDone()) {
				// The target actor becomes visible and turns away from the hero.
				if(targetIndex!=-1) {
					Actor item= GameCanvas.findActorById(targetIndex);
					if(item!=null) {
						item.flags&=~0x80;
						item.flags&=~0x20;
						item.facingLeft=item.posX<GameCanvas.player.posX;
					}
					targetIndex=-1;
				}
				GameCanvas.removeActor(this);
				return;
			}
			break;
		case 7:
			if(isAnimDone()) {
				// When the move finishes the block settles in state 3 and the hero hangs again in
				// 25.
				velX=0;
				setState(3);
				GameCanvas.player.setState(25);
			}
			GameCanvas.player.velY=0;
			GameCanvas.player.velX=velX;
			GameCanvas.player.posX=posX;
			return;
		case 9:
		case 10:
		{
			//pressed by the hero or by a block
			boolean pressed=false;
			if(overlaps(bounds, GameCanvas.player.bounds)) {
				pressed=true;
			}
			if(!pressed) {
				// Also pressed by a block in state 0 or 8 found in the draw queue; that block gets
				// flag 0x10.
				for(int i=0;i<GameCanvas.drawCount;i++) {
					if(GameCanvas.drawQueue[i]!=null && GameCanvas.drawQueue[i].type==3 && (GameCanvas.drawQueue[i].state==0 || GameCanvas.drawQueue[i].state==8)
							&& overlaps(bounds, GameCanvas.drawQueue[i].bounds)) {
						GameCanvas.drawQueue[i].flags|=0x10;
						pressed=true;
						break;
					}
				}
			}
			if(state==9) {
				if(pressed) {
					setState(10);
					return;
				}
				break;
			}
			// Flag 0x40 acts as a latch so the target is opened once; setState(9) clears it.
			if(isAnimDone() && (flags&0x40)==0) {
				flags|=0x40;
				Actor target;
				if(targetIndex!=-1 && (target=GameCanvas.findActorById(targetIndex))!=null) {
					target.setState(3);
				}
			}
			// Releasing the plate resets it and sends the target to state 7.
			if(!pressed) {
				setState(9);
				Actor target;
				if(targetIndex!=-1 && (target=GameCanvas.findActorById(targetIndex))!=null) {
					target.setState(7);
				}
			}
			break;
		}
		case 12:
			if(isEngagedState(GameCanvas.player.state) && overlaps(GameCanvas.player.bounds, bounds) && (state!=10 || frame>4)) {
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
				GameCanvas.player.velX=GameCanvas.player.velY=0;
				GameCanvas.player.setState(28);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	//no solid tile in the next three columns
	private boolean isPathClear(boolean left) {
		// Tests three columns from the leading edge on the row above the bottom; tile values above
		// 12 block.
		int inc=left ?-1:1;
		int xx=left?bounds[0]/8 :bounds[2]/8;
		int yy=(bounds[3])/8-1;
		for(int i=0;i<3;i++) {	
			if(GameCanvas.getTile(xx, yy)>12) {
				return false;
			}
			xx+=inc;
		}
		return true;
	}
	
	private void updateItem() {
		// Forces a box rebuild after every item update.
		redraw=true;
		switch (state) {
		case 0:
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.player.velX=GameCanvas.player.velY=GameCanvas.player.accelY=0;
				GameCanvas.player.setState(48);
				// Pickup heals 2 points, capped at the difficulty maximum.
				stats[3]+=2;
				GameCanvas.dirtyFlag=true;
				if(stats[3]>PLAYER_HEALTH[GameCanvas.difficulty]) {
					stats[3]=PLAYER_HEALTH[GameCanvas.difficulty];
				}
				setState(4);
				GameCanvas.playMusic(5);
				return;
			}
			break;
		case 1:
			// In state 1 the item hurts the hero through its attack box and breaks when hit; state
			// 3 then drops the 0x10 draw limit.
			if(overlaps(GameCanvas.player.bounds, attackBox)) {
				GameCanvas.player.handleEvent(4, 0, 0, this);
				return;
			}
			if(overlaps(GameCanvas.player.attackBox, bounds)) {
				setState(2);
			}
			facingLeft=posX<GameCanvas.player.posX;
			return;
		case 2:
			if(isAnimDone()) {
				setState(3);
				return;
			}
			break;
		case 3:
			if(isAnimDone()) {
				flags&=~0x10;
			}
			return;
		case 4:
			if(isAnimDone()) {
				GameCanvas.removeActor(this);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	private void updateTrigger() {
		switch (state) {
		case 4:
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				// Variant 1 only drops the hero through state 67 on a key press; other variants
				// arm removal once the hero enters.
				if(GameCanvas.isKeyPressed(33024) && variant==1) {
					GameCanvas.player.setState(67);
					GameCanvas.player.velX=0;
					GameCanvas.player.velY=2048;
				}
				if(variant!=1) {
					targetIndex=1;
				}
			}
			if(targetIndex==1 && !overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.removeActor(this);
				return;
			}
			break;
		case 13:
			if(overlaps(bounds, GameCanvas.player.bounds)) {
				//show a message
				GameCanvas.messageIndex=targetIndex;
				if(pendingIndex<=0) {
					GameCanvas.messagePending=-1;
				}else {
					GameCanvas.messagePending=pendingIndex;
				}
				GameCanvas.messageTicks=1;
				GameCanvas.removeActor(this);
				return;
			}
			break;
		case 14:
			if(overlaps(bounds, GameCanvas.player.bounds)) {
				GameCanvas.removeActor(this);
				return;
			}
			break;
		default:
			if(bounds==null) {
				return;
			}
			// For variant 1 the trigger ignores the hero in states 0, 1, 3, 15 and 16; other
			// variants react in any state.
			if(overlaps(GameCanvas.player.bounds, bounds) && (state!=3&&state!=1&&state!=0&&state!=15&&state!=16||variant!=1)) {
				targetIndex=1;
			}
			if(targetIndex==1 && !overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.removeActor(this);
			}
			break;
		}
	}
	
	private static void fillTiles(int[]bounds, boolean empty) {
		// Fills the bottom tile row of the box, inset by 4 pixels: a box 40..63 with bottom 47
		// covers columns 5..7 of row 5.
		int x0 = (bounds[0]+4)/8;
		int x1 = (bounds[2]-4)/8;
		int y = (bounds[3]-4)/8;
		for(int x=x0;x<=x1;x++) {
			if(empty) {
				GameCanvas.setTile(x, y, 0);
			}else{
				GameCanvas.setTile(x, y, 20);
			}
		}
	}
	
	private void saveCheckpoint() {
		if(overlaps(bounds, GameCanvas.player.bounds)) {
			// Saves position, facing and timers at fixed byte offsets of saveData; timers[3] is
			// stored divided by 1000.
			GameCanvas.writeShort(GameCanvas.saveData, 14, (short)spawnId);
			GameCanvas.writeShort(GameCanvas.saveData, 16, (short)posX);
			GameCanvas.writeShort(GameCanvas.saveData, 18, (short)posY);
			GameCanvas.writeInt(GameCanvas.saveData, 20, GameCanvas.player.facingLeft?1:0);
			GameCanvas.writeShort(GameCanvas.saveData, 26, (short)GameCanvas.timers[0]);
			GameCanvas.writeShort(GameCanvas.saveData, 28, (short)GameCanvas.timers[2]);
			GameCanvas.writeShort(GameCanvas.saveData, 30, (short)(GameCanvas.timers[3]/1000));
			GameCanvas.removeActor(this);
			//Save all actors with linkId set
			for(int i=0;i<GameCanvas.actorCount;i++) {
				if(GameCanvas.actors[i]!=null && GameCanvas.actors[i].linkId!=-1) {
					GameCanvas.saveActor(GameCanvas.actors[i], GameCanvas.actors[i].linkId);
				}
			}
			// Records of slots flagged -1 are marked empty by writing -1 at the start of their
			// 14-entry record.
			for(int i=0;i<GameCanvas.maxActors;i++) {
				if(GameCanvas.actorFlags[i]==-1) {
					GameCanvas.actorRecords[i*14]=-1;
				}
			}
		}
	}
	
	private void updateZipLine() {
		if(bounds==null) {
			return;
		}
		// The screen is 176 by 206 pixels from the camera origin, and a new array is built each
		// frame.
		int[] screen= {GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraX+176, GameCanvas.cameraY+206};
		if(overlaps(screen, bounds)) {
			GameCanvas.aimAt(bounds, oneShot, this);
		}
	}
	
	//collapsing floor
	private void updateCollapsingFloor() {
		switch (state) {
		// States cycle 18 to 21 to 19 to 20 and back to 18; each timed phase lasts 21 frames,
		// because it changes when the timer drops below zero.
		case 17:
			updateBoxes();
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				// While overlapping, the hero is pinned in state 62 unless it is in state 20, in
				// which case it keeps its state but is still pinned.
				if(GameCanvas.player.state!=20) {
					GameCanvas.player.setState(62);
				}
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
				GameCanvas.player.velX=GameCanvas.player.velY=0;
				return;
			}
			break;
		case 18:
			if(isAnimDone()) {
				setState(21);
				timer=20;
			}
			updateBoxes();
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				// In the open phases a touching hero falls through state 66 at 0x800.
				GameCanvas.player.setState(66);
				GameCanvas.player.velX=0;
				GameCanvas.player.velY=0x800;
				return;
			}
			break;
		case 19:
			if(isAnimDone()) {
				setState(20);
				timer=20;
			}
			updateBoxes();
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.player.setState(62);
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
				GameCanvas.player.velX=GameCanvas.player.velY=0;
			}
			break;
		case 20:
			timer--;
			if(timer<0) {
				setState(18);
			}
			updateBoxes();
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.player.setState(62);
				GameCanvas.player.posX=posX;
				GameCanvas.player.posY=posY;
				GameCanvas.player.velX=GameCanvas.player.velY=0;
				return;
			}
			break;
		case 21:
			timer--;
			if(isAnimDone()) {
				// Freezes on its last frame until the timer moves it to state 19.
				flags|=0x40;
			}
			if(timer<0) {
				setState(19);
			}
			updateBoxes();
			if(overlaps(GameCanvas.player.bounds, bounds)) {
				GameCanvas.player.setState(66);
				GameCanvas.player.velX=0;
				GameCanvas.player.velY=0x800;
				return;
			}
			break;
		default:
			break;
		}
	}
}
