/**
 * Holds a fixed pool of 100 Actor nodes plus a separate touch node and target node, and drives a
 * camera (posX, posY) that follows one node across the map. loadNodes fills the pool from 6-byte
 * records and snaps the camera to node 0. After that, update advances every node and render draws
 * them. When no script runs, the camera follows node 0 or node 1. Otherwise update steps through
 * the current script, a byte page that loadScript picks from pageData, whose first byte is its
 * type. Scripts move the camera from node to node and, as the camera settles or a tap arrives, set
 * cooldown, homeAction and flagHold on listed nodes; stopScript then marks the page in pageDone. A
 * scheduled map change reloads the map once per frame, alternating between cellOffset and
 * nextIndex, and finally wakes locked nodes.
 */
public class AnimationController {
	/**
	 * Vertical clip band read by SpriteFrames.drawFrame for every piece; both start at zero and
	 * only render assigns them.
	 */
	public static int clipTop, clipHeight;
	
	/**
	 * touch handler variables
	 */
	private static Actor touchNode = new Actor();
	
	/**
	 * Updated and drawn only while flagHold is set; setTarget shows it, and update hides it again
	 * unless node 0's action is 12 or 15.
	 */
	private static Actor targetNode = new Actor();
	
	//control variables
	
	private int maxX;
	/**
	 * Camera limits in pixels, map size minus screen size, recomputed after every map load; posX
	 * is kept in 0 to maxX and posY in minus topBarHeight to maxY.
	 */
	private int maxY;
	
	/**
	 * True when the last moveToward call found no distance left on either axis, with an axis
	 * pinned at a camera limit counting as no distance; scripts wait on it to advance.
	 */
	private boolean moved;
	
	//children nodes
	static Actor[] nodes;
	/**
	 * Number of live nodes; the constructor's countdown leaves it at -1, so loops over the pool do
	 * nothing until loadNodes runs.
	 */
	static int nodeCount;
	
	/**
	 * Node held between setFocus and releaseFocus; findTarget and nudgeTarget act on it.
	 */
	static Actor focus = null;
	
	static SpriteFrames[] sprites = null;
	
	/**
	 * Chooses whether the camera follows node 0 (true) or node 1 when no script runs.
	 */
	static boolean facingRight = true;
	
	/**
	 * control pad directions -offset
	 */
	static byte[] offsetTable;
	
	/**
	 * Camera position in pixels, passed to every draw call in render.
	 */
	static int posX;
	static int posY;
	/**
	 * Frames of vertical camera shake left; each frame moves posY by minus 8 on even counts and
	 * plus 8 on odd ones, so 4 gives -8, +8, -8, +8 and a net change of zero.
	 */
	static int pendingDrift = 0;
	/**
	 * Frames of white flashing left for render; the screen is filled only on odd counts, so 4
	 * gives two flashes.
	 */
	private static int pendingTicks;
	/**
	 * Map loads still due; update performs one per frame.
	 */
	private static int pendingCount;
	/**
	 * Map index loaded on odd counts, which becomes cellOffset once the loads end.
	 */
	private static int nextIndex;
	
	//animation states
	static final int STATE_IDLE = 0;
	static final int STATE_WALK = 1;
	static final int STATE_RUN = 2;
	static final int TYPE_ANIMATED = 6;
	
	//NAVIGATION
	/**
	 * current script
	 */
	private static byte[] script;
	/**
	 * Read position in script, or -1 when no script runs; as a byte it holds at most 127.
	 */
	public static byte scriptPos;
	private static int scriptLength;
	
	/**
	 * Zero-based page index of the last loaded script, used to mark pageDone.
	 */
	public static byte scriptIndex;

	
	/**
	 * Creates the node pool.
	 */
	public AnimationController() {
		nodeCount = 100;
		nodes = new Actor[nodeCount];
		
		while (--nodeCount >= 0) {
			nodes[nodeCount] = new Actor();
		}
	}

    public final void loadNodes(byte[] vector) {
        // Example: a 480-pixel-wide map on a 240-pixel screen gives maxX 240.
        maxX = GameCanvas.mapPixelWidth - MainMidlet.screenWidth;
        maxY = GameCanvas.mapPixelHeight - MainMidlet.screenHeight;
        // Each node takes 6 bytes, so 18 bytes load nodes 0 to 2 from offsets 0, 6 and 12; more
        // than 100 records would run past the pool.
        nodeCount = vector.length / 6;
        int i = nodeCount;
        while (--i >= 0) {
            nodes[i].loadFromBytes(vector, i * 6);
            // groupId records the pool index, which stepNodes tests.
            nodes[i].groupId = (byte) i;
        }
        touchNode.clearState();
        targetNode.enterState((byte) TYPE_ANIMATED, (byte) 0, (byte) 8, 0, 0);
        facingRight = true;
        script = null;
        scriptPos = -1;
        // true snaps the camera to node 0 at once instead of easing toward it.
        moveToward(true, nodes[0]);
        pendingTicks = 0;
    }

	/**
	 * Clears the state of every loaded node; loadNodes sets groupId to the node's index, so each
	 * loaded node passes the test.
	 */
	public final void stepNodes() {
        int i = nodeCount;
        while (--i >= 0) {
            if (nodes[i].groupId >= 0) {
                nodes[i].clearState();
            }
        }
    }

    public final void update() {
        Actor localNode;
        if (scriptPos >= 0) {
            // While a script runs, key state is wiped so input cannot move nodes. The right soft
            // key sets lastAction to -1, which the script reads as a tap.
            if ((GameCanvas.keysPressed & MainMidlet.MASK_SOFT_RIGHT) != 0) {
                GameCanvas.lastAction = -1;
            }
            GameCanvas.keysPrevious &= 0;
            GameCanvas.keysPressed &= 0;
        }
        // All nodes update before the camera moves, so moveToward sees this frame's positions.
        int i = nodeCount;
        while (--i >= 0) {
            localNode = nodes[i];
            if (localNode != null) {
                localNode.update();
            }
        }
        if (touchNode.flagHold) {
            touchNode.update();
        }
        if (targetNode.flagHold) {
            // The target stays only while node 0's action is 12, where it is also marked done, or
            // 15; any other action hides it.
            switch (nodes[0].action) {
                case 12:
                    targetNode.flagDone = true;
                    targetNode.update();
                    break;
                case 15:
                    targetNode.update();
                    break;
                default:
                    targetNode.flagHold = false;
                    break;
            }
        }
        if (scriptPos < 0) {
            moveToward(false, nodes[facingRight ? 0 : 1]);
        } else {
            // lastAction -1 counts as a tap, whatever set it.
            boolean tap = GameCanvas.lastAction == -1;
            // set when the remaining script entries are to be applied to their nodes
            boolean applyRest = false;
            // The camera heads for the node indexed by the current script byte, and moved tells
            // whether it has got there.
            localNode = nodes[script[scriptPos]];
            moveToward(false, localNode);
            // Types 0 and 4 hold the first node at script[3] and the map-load count at script[4];
            // after that, type 0 holds node and flash-count pairs, and type 4 holds node indices.
            switch (script[0]) {
                case 0:
                case 4:
                    // A tap ends the script at once, still scheduling the map change if the camera
                    // had not yet reached script[4]; type 4 nodes get cooldown 2 here instead of
                    // 10, and the return skips this frame's map load.
                    if (tap) {
                        if (scriptPos < 4) {
                            pendingCount = script[4];
                            pendingDrift = pendingCount << 1;
                        }
                        if (script[0] == 4) {
                            i = 4;
                            while (++i < scriptLength) {
                                nodes[script[i]].cooldown = 2;
                            }
                        }
                        stopScript();
                        return;
                    }
                    if (moved) {
                        // Reaching index 4 schedules the map change: script[4] = 3 gives three
                        // loads and six shake frames. Positions after that hold flash counts.
                        if (++scriptPos == 4) {
                            pendingCount = script[scriptPos];
                            pendingDrift = pendingCount << 1;
                            if (script[0] == 4) {
                                while (++scriptPos < scriptLength) {
                                    nodes[script[scriptPos]].cooldown = 10;
                                }
                            }
                        } else {
                            pendingTicks = script[scriptPos];
                        }
                        // Steps past the value just read so scriptPos points at the next node.
                        ++scriptPos;
                        if (scriptPos >= scriptLength) {
                            stopScript();
                        }
                    }
                    break;
                case 1:
                case 5:
                    // Types 1 and 5 wait for the camera on script[2], then apply the whole list
                    // starting with that same node.
                    applyRest = moved || tap;
                    break;
                case 2:
                    // Type 2 applies one node, cooldown, homeAction triple each time the camera
                    // settles; a tap applies the rest at once.
                    if (moved || tap) {
                        localNode.flagHold = true;
                        localNode.cooldown = script[++scriptPos];
                        localNode.homeAction = script[++scriptPos];
                        if (localNode.type == 16) {
                            // In moveToward this gives a vertical limit of 3, or 1 while dy is
                            // below half the screen plus climbSpeed.
                            localNode.speedY = (3 << 8);
                        }
                        if (++scriptPos >= scriptLength) {
                            stopScript();
                        } else {
                            applyRest = tap;
                        }
                    }
                    break;
                case 7:
                    // Type 7 holds node and menu pairs after script[0]. A tap, or standing on a
                    // last byte of 0, ends it; otherwise each settled camera opens the paired
                    // menu.
                    if (!tap && (scriptPos != scriptLength - 1 || script[scriptPos] != 0)) {
                        if (!moved) {
                            break;
                        }
                        if (++scriptPos >= scriptLength) {
                            stopScript();
                        } else {
                            GameCanvas.openMenu(script[scriptPos++]);
                        }
                    } else {
                        stopScript();
                    }
                    break;
            }
            if (applyRest) {
                while (scriptPos < scriptLength) {
                    final Actor localNode2 = nodes[script[scriptPos++]];
                    localNode2.flagHold = true;
                    // Type 5 lists bare node indices. The other types list node, cooldown,
                    // homeAction triples.
                    if (script[0] == 5) {
                        localNode2.cooldown = 10;
                    } else {
                        localNode2.cooldown = script[scriptPos++];
                        localNode2.homeAction = script[scriptPos++];
                    }
                }
                stopScript();
            }
        }
        // The old count's parity picks the map, so a count of 3 loads nextIndex, cellOffset,
        // nextIndex; the final count read is always 1, so the last load always uses nextIndex.
        if (pendingCount > 0) {
            GameCanvas.loadMap((pendingCount-- & 1) == 0 ? GameCanvas.cellOffset : nextIndex);
            maxX = GameCanvas.mapPixelWidth - MainMidlet.screenWidth;
            maxY = GameCanvas.mapPixelHeight - MainMidlet.screenHeight;
            if (pendingCount == 0) {
                GameCanvas.cellOffset = nextIndex;
                activateNodes();
            }
        }
    }

    public final void render() {
        // The clip for SpriteFrames.drawFrame excludes the top bar during render, and afterwards
        // spans the full screen again.
        clipTop = GameCanvas.topBarHeight;
        clipHeight = MainMidlet.screenHeight - clipTop;
        if (pendingTicks > 0) {
            if ((pendingTicks-- & 1) > 0) {
                MainMidlet.fillScreen(0xffffffff);
            }
        }
        int i = nodeCount;
        Actor localNode;
        // Counting down draws node 0 last, on top; only nodes with flagWait are drawn.
        while (--i >= 0) {
            localNode = nodes[i];
            if (localNode != null && localNode.flagWait) {
                localNode.draw(posX, posY);
            }
        }
        if (touchNode.flagHold) {
            touchNode.draw(posX, posY);
        }
        if (targetNode.flagHold) {
            targetNode.draw(posX, posY);
        }
        clipTop = 0;
        clipHeight = MainMidlet.screenHeight;
    }
	/**
	 * @param instant
	 * @param focus
	 * moves the camera toward the given node
	 */
    private void moveToward(boolean instant, Actor focus) {
        // Positions are shifted down 8 bits to pixels. The target centres the node in the area
        // below the top bar, offset by turnSpeed and climbSpeed.
        int wX = (focus.xPos >> 8) - (MainMidlet.screenWidth >> 1);
        int wY = (focus.yPos >> 8) - ((MainMidlet.screenHeight + GameCanvas.topBarHeight) >> 1);

        // Example: a node at pixel 300 on a 240-wide screen with turnSpeed 0 gives a target of
        // 180, so from posX 100 dx is 80.
        int dx = wX + (focus.turnSpeed - posX);
        int dy = wY + (focus.climbSpeed - posY);

        if (instant) {
            posX += dx;
            posY += dy;
        } else {
            // With limit 0 the camera moves an eighth of the gap plus one pixel: dx 80 gives 11
            // and dx 5 gives 1, so it never overshoots.
            posX += easeStep(dx, 0);
            posY += easeStep(dy, focus.speedY >> ((dy < (MainMidlet.screenHeight >> 1) + focus.climbSpeed ? 9 : 8)));
            if (pendingDrift > 0) {
                posY += (pendingDrift & 1) == 1 ? (1 << 3) : -(1 << 3);
                pendingDrift--;
            }
            
        }
        // Clamping zeroes that axis's distance, so a camera held at a map edge counts as settled
        // and scripts can advance.
        if (posX < 0) {
            posX = 0;
            dx &= 0;
        }

        if (posX > maxX) {
            posX = maxX;
            dx &= 0;
        }
        if (posY < -GameCanvas.topBarHeight) {
            posY = -GameCanvas.topBarHeight;
            dy &= 0;
        }
        if (posY > maxY) {
            posY = maxY;
            dy &= 0;
        }
        if (moved != ((dx | dy) == 0)) {
            moved = !moved;
        }
    }
    
    
	/**
	 * @param delta
	 * @param limit
	 * @return delta when delta not greater than limit
	 */
	private static int easeStep(int delta, int limit) {
		// Gaps within |limit| close at once. Otherwise the step is one toward delta plus an eighth
		// of the gap; when limit has delta's sign it is added too, and the eighth is taken of
		// delta minus limit. So delta 40 with limit 3 gives 37/8 + 4 = 8, while delta -40 with
		// limit 3 gives -6.
		if (Math.abs(delta) > Math.abs(limit)) {
			int step = delta > 0 ? 1 : -1;
			if ((delta * limit) > 0) {
				step += limit;
				delta -= limit;
			}
			return delta / 8 + step;
		} else {
			return delta;
		}
	}

	/**
	 * 
	 * @param node
	 * @return the node colliding with the given one, or null if not found
	 */
	final static Actor findTarget(Actor node) {
		Actor firstNode = nodes[0];

		// Actor 0 matches only while its type is 5. Focus matches only while its animId is 8, and
		// never matches the node being tested.
		if (firstNode.type == 5 && node.collidesWith(firstNode)) {
			return firstNode;
		} else if (focus != null && focus != node && focus.animId == 8
				&& node.collidesWith(focus)) {
			return focus;
		}
	
		return null;
		
	}

	final static Actor firstNode() {
		return nodes[0];
	}
	//remove focus once its done flag is set
	static void releaseFocus() {
		if( focus == null ) return;

		if( focus.flagDone ) {
			focus.flagDone = false;
			focus = null;
		}
	}
	
	/**
	 * A focus already set is kept. The new focus starts with flagDone true and frame -1, so
	 * releaseFocus drops it unless flagDone is cleared first, as nudgeTarget does.
	 */
	static void setFocus(int pId) {
		if( focus != null ) return;
		focus = nodes[pId];
		focus.flagDone = true;
		focus.frame = -1;
	}
	
	 /**
	  * While node 2's action is above zero, switches the followed node between 0 and 1.
	  */
	 public void toggleFacing() {
	        if (nodes[2].action > 0) {
	            facingRight = !facingRight;
	        }
	    }

	    public static void sendInput(int pad, int value) {
	        // Restarts the touch node through enterState, passing pad and value on.
	        touchNode.enterState((byte) 21, (byte) 0, (byte) 13, pad, value);
	    }

	    public static void setTarget(int x, int y, boolean ok) {
	        targetNode.flagHold = true;
	        targetNode.flagDone = false;
	        targetNode.xPos = x;
	        targetNode.yPos = y;
	        // setAction runs only when facingLeft changes, so repeated calls with the same ok keep
	        // the current action.
	        if (targetNode.facingLeft != ok) {
	            targetNode.facingLeft = ok;
	            targetNode.setAction(0, false);
	        }
	    }

	    public static void nudgeTarget(int delta) {
	        // Acts only while a focus exists and the target is shown. The focus takes the target's
	        // facing and is launched by the offsetTable entries at frameIndex and frameIndex + 16,
	        // each multiplied by delta, so offsetTable needs at least frameIndex + 17 entries.
	        if (focus != null && targetNode.flagHold) {
	            focus.facingLeft = targetNode.facingLeft;
	            focus.flagDone = false;
	            focus.launch(
	                    offsetTable[targetNode.frameIndex] * delta,
	                    offsetTable[targetNode.frameIndex + 16] * delta, 2 << 8);
	        }
	    }
	    
	

    public static void tickNodes() {
        int i = nodeCount;
        Actor localNode;
        // Indices 0 to 2 and types 8 to 10 are left alone; each other held node is reset if
        // flagWait is set, else cleared.
        while (--i > 2) {
            localNode = nodes[i];
            if (localNode.type >= 8 && localNode.type <= 10) {
                continue;
            }
            if (localNode.flagHold) {
                if (localNode.flagWait) {
                    localNode.resetState();
                } else {
                    localNode.clearState();
                }
            }
        }
    }

    public static byte[] loadScript(byte data) {
        byte n = 0;
        // data is a 1-based page number. script[0] selects the script type.
        script = pageData[data - 1];
        scriptLength = script.length;
        scriptIndex = (byte) (data - 1);
        // lastAction 17 is set for any page whose pageDone entry is not negative; types 3, 6 and
        // 8, and type 7 with hints, overwrite it.
        if (pageDone[scriptIndex] >= 0) {
            GameCanvas.lastAction = 17;
        }
        switch (script[n]) {
            case 0:
            case 4:
                // scriptPos starts at the first node index; script[1] is the flash count and
                // script[2] the map index to load.
                scriptPos = (byte) (n + 3);
                pendingTicks = script[n + 1];
                nextIndex = script[n + 2];
                break;
            case 1:
            case 5:
            case 2:
                // Types 1, 2 and 5 start at script[2], with script[1] as the flash count.
                scriptPos = (byte) (n + 2);
                pendingTicks = script[n + 1];
                break;
            case 7:
                // With hints enabled, a type 7 page is dropped and lastAction is set as stopScript
                // does, but pageDone is left unmarked.
                if (GameCanvas.hintEnabled) {
                    script = null;
                    GameCanvas.lastAction = nodes[1].action != 8 ? 20
                            : -1;
                } else {
                    scriptPos = (byte) (n + 1);
                }
                break;
            case 6:
                // Type 6 applies its node, cooldown, homeAction triples at once.
                while (++n < scriptLength) {
                    // Example: {6, 4, 10, 2} gives node 4 cooldown 10, homeAction 2 and flagHold;
                    // n - 1 and n - 2 point back at the node byte.
                    nodes[script[n]].cooldown = script[++n];
                    nodes[script[n - 1]].homeAction = script[++n];
                    nodes[script[n - 2]].flagHold = true;
                }
                pageDone[scriptIndex] = 1;
                GameCanvas.lastAction = -1;
                break;
            case 3:
                GameCanvas.lastAction = -1;
                // Type 3 is handed back to the caller; every other type returns null.
                return script;
            case 8:
                // Type 8 hides each listed node by clearing flagHold and flagWait.
                while (++n < script.length) {
                    nodes[script[n]].flagHold = false;
                    nodes[script[n]].flagWait = false;
                }
                script = null;
                pageDone[scriptIndex] = 1;
                GameCanvas.lastAction = -1;
                break;
        }
        return null;
    }
	
    public static byte[][] pageData;
    public static byte[] pageDone;
    /**
     * pageDone gets one byte per page, then that array is passed to MainMidlet.accessRecord with
     * name and add.
     */
    public void setData(byte[][] data, int add, String name) {
        pageData = data;
        pageDone = new byte[pageData.length];
        MainMidlet.accessRecord(name, add, pageDone, true);
    }

    /**
     * Runs when the scheduled map loads finish: nodes above index 2 that are locked and not held
     * become held and unlocked.
     */
    private void activateNodes() {
        int i = nodeCount;
        Actor localNode;
        while (--i > 2) {
            localNode = nodes[i];
            if (!localNode.flagHold && localNode.flagLock) {
                localNode.flagLock = false;
                localNode.flagHold = true;
            }
        }
    }

	void stopScript() {
		scriptPos = -1;
		script = null;
		// pageDone is null until setData loads the first stage's page data.
		if (pageDone != null) pageDone[scriptIndex] = 1;
		// lastAction becomes 20 unless node 1's action is 8, in which case it is -1, the same
		// value the right soft key sets.
		GameCanvas.lastAction = nodes[1].action != 8 ? 20 : -1;
	}
}
