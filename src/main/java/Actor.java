/**
 * Models one game actor as a fixed-point position and velocity in units of 1/256 pixel, a
 * SpriteFrames animation, the tile codes found at its four box edges, and a set of flags and small
 * counters. A caller places it through loadFromBytes, applySpawn or enterState. Each update call
 * culls it against the screen, moves it with integrate and moveWithCollision, then runs the
 * handler chosen by type, which reads keys and tile codes and changes action through setAction or
 * type through transition and setState. draw renders the current frame and, in screen mode 1,
 * steps the animation. Handlers also read and write shared state in GameCanvas and
 * AnimationController, such as timer, lives, bonusPoints and focus, and the static chargeLevel is
 * shared by every actor.
 */
public class Actor {

    // Position & Transform
    public int xPos, yPos;
    /**
     * turnSpeed is set to plus or minus 44 with its sign matching facingLeft, and faceDirection
     * negates it on each turn so the pairing holds. climbSpeed is set to 34, -34 or 0 by the type
     * 0, 1 and 5 handlers depending on action.
     */
    public int turnSpeed, climbSpeed;
    private final int width = 44, height = 34;

    // Physics
    public int moveStep, speedY;
    /**
     * Added to moveStep and speedY at the end of integrate on each tick. setAction with reset
     * reloads all four velocity values from the animation's velocities table, so a manual change
     * to accelY lasts only until the next such reset.
     */
    private int accelX, accelY;
    /**
     * X position stored at the end of updateSeeker and of MODE_3 in handleMode. resolveOverlap
     * subtracts it from the current xPos, which already includes this tick's move, to carry a
     * standing actor by the same distance.
     */
    private int lastX = 0;

    // Collision Data
    private byte leftTile, rightTile, ceilingTile;
    /**
     * Tile codes found at the left, right, ceiling and floor edges by the last moveWithCollision.
     * That method first sets them to -1, and the probes overwrite them with the value read from
     * the map. Handlers compare them with 1, 3 and 4, and values 3 or 4 at a side count as a wall
     * in touchingSlope.
     */
    public byte floorTile;
    /**
     * A four-byte buffer that getFrameBytes fills and returns. The same array is reused on each
     * call, so the caller's copy changes at the next call.
     */
    public byte[] frameData;

    // Animation
    public byte[] hitBox;
    /**
     * These five flags come from bits 0 to 4 of the flags byte in enterState, in this order: bit 0
     * facingLeft, bit 1 flagLock, bit 2 flagHold, bit 3 flagWait and bit 4 flagDone.
     */
    public boolean facingLeft, flagLock, flagHold, flagWait, flagDone;
    /**
     * flagPending makes advanceFrame hold the last frame, and setAction clears it. animEnded is
     * set when advanceFrame passes the end of a sequence, and setAction clears it. blocked is set
     * on another actor by resolveOverlap and makes that actor's next downward step count as
     * landing.
     */
    private boolean flagPending, animEnded, flagWaiting, turning, blocked;
    private SpriteFrames animation;
    /**
     * peakSpeed holds the largest speedY seen while falling, and applyCharge turns it into
     * AnimationController.pendingDrift on landing. frameCount is half the length of the sequences
     * array.
     */
    private int peakSpeed, frameCount;
    /**
     * These are bytes, so they wrap from 127 to -128. Tests such as ++timer == -106 in updateRider
     * depend on that wrap: starting from 0, the value -106 is reached on the 150th increment.
     */
    private byte counter, timer, timer2;
    /**
     * Static, so one value is shared by every actor. updateRider sets it to 15 when a lift ends,
     * adds 7 for each charged tick in action 12, and passes it to AnimationController.nudgeTarget.
     */
    private static int chargeLevel;
    // Logic
    public int partnerId, frame, animId, action, frameIndex;
    /**
     * Drops by one per tick in integrate. While it is above zero, collidesWith called on this
     * actor returns false, and draw skips odd values, which makes the sprite blink. Handlers
     * testing cooldown == 1 act on the last tick before it reaches zero.
     */
    public int cooldown;
    /**
     * type indexes AnimationController.sprites and chooses the update handler, and clearState sets
     * it to -1. spawnType, homeAction, spawnArg1 and spawnArg2 keep the spawn arguments, so recall
     * can respawn the actor and handlers can return to homeAction.
     */
    public byte type, groupId, effect, spawnType, homeAction, spawnArg1, spawnArg2;
    /**
     * Each constant in the groups below equals its numeric suffix, so a switch case on ACTION_5 is
     * the same as one on the literal 5 used elsewhere.
     */
    static final byte ACTION_0 = 0;
    static final byte ACTION_1 = 1;
    static final byte ACTION_2 = 2;
    static final byte ACTION_3 = 3;
    static final byte ACTION_4 = 4;
    static final byte ACTION_5 = 5;
    static final byte ACTION_6 = 6;
    static final byte ACTION_7 = 7;
    static final byte ACTION_8 = 8;
    static final byte ACTION_9 = 9;
    static final byte ACTION_10 = 10;
    static final byte ACTION_11 = 11;
    static final byte ACTION_12 = 12;
    static final byte ACTION_13 = 13;
    static final byte ACTION_14 = 14;
    static final byte ACTION_15 = 15;
    static final byte ACTION_16 = 16;
    static final byte ACTION_17 = 17;
    static final byte ACTION_18 = 18;
    static final byte ACTION_19 = 19;
    static final byte ACTION_20 = 20;
    static final byte ACTION_21 = 21;
    static final byte ACTION_22 = 22;
    static final byte ACTION_23 = 23;
    static final byte ACTION_24 = 24;
    static final byte ACTION_25 = 25;
    static final byte ACTION_26 = 26;
    static final byte ACTION_27 = 27;
    static final byte ACTION_28 = 28;
    static final byte ACTION_29 = 29;
    static final byte ACTION_30 = 30;
    static final byte ACTION_31 = 31;
    private static final int PHASE_0 = 0;
    private static final int PHASE_1 = 1;
    private static final int PHASE_2 = 2;
    private static final int PHASE_3 = 3;
    private static final int TYPE_0 = 0;
    private static final int TYPE_1 = 1;
    private static final int TYPE_2 = 2;
    private static final int TYPE_3 = 3;
    private static final int TYPE_4 = 4;
    private static final int TYPE_5 = 5;
    private static final int TYPE_6 = 6;
    private static final int TYPE_7 = 7;
    private static final int TYPE_8 = 8;
    private static final int TYPE_9 = 9;
    private static final int TYPE_10 = 10;
    private static final int TYPE_11 = 11;
    private static final int TYPE_12 = 12;
    private static final int TYPE_13 = 13;
    private static final int TYPE_14 = 14;
    private static final int TYPE_15 = 15;
    private static final int TYPE_16 = 16;
    private static final int TYPE_17 = 17;
    private static final int MODE_0 = 0;
    private static final int MODE_1 = 1;
    private static final int MODE_2 = 2;
    private static final int MODE_3 = 3;
    private static final int MODE_4 = 4;
    private static final int MODE_5 = 5;
    private static final int MODE_6 = 6;
    private static final int MODE_7 = 7;
    static final int MODE_8 = 8;
    /**
     * Indices into the four-byte hitBox and frameData arrays. The entries are the left, top, right
     * and bottom offsets in pixels from the actor's pixel position, so xPos >> 8 plus
     * hitBox[BOX_LEFT] is the left edge column.
     */
    private static final int BOX_LEFT = 0;
    private static final int BOX_TOP = 1;
    private static final int BOX_RIGHT = 2;
    private static final int BOX_BOTTOM = 3;
    private static final int SIDE_4 = 4;
    private static final int LEVEL_0 = 0;
    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    private static final int LEVEL_5 = 5;
    private static final int GROUP_0 = 0;
    private static final int GROUP_1 = 1;
    private static final int GROUP_2 = 2;
    private static final int GROUP_3 = 3;
    private static final int GROUP_4 = 4;
    private static final int GROUP_5 = 5;
    private static final int GROUP_6 = 6;
    private static final int GROUP_7 = 7;
    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    private static final int STEP_5 = 5;
    private static final int STEP_6 = 6;
    private static final int STEP_7 = 7;
    private static final int STEP_8 = 8;
    private static final int STEP_9 = 9;
    private static final int ORIENT_0 = 0;
    private static final int ORIENT_1 = 1;
    private static final int STATE_17 = 17;
    private static final int STATE_18 = 18;
    private static final int STATE_19 = 19;
    private static final int STATE_20 = 20;
    private static final int STATE_21 = 21;
    private static final int STATE_22 = 22;
    private static final int STATE_23 = 23;
    private static final int STATE_24 = 24;
    private static final int ITEM_6 = 6;
    private static final int ITEM_7 = 7;
    private static final int ITEM_8 = 8;
    private static final int ITEM_9 = 9;
    private static final int ITEM_10 = 10;
    private static final int ITEM_11 = 11;
    private static final int ITEM_12 = 12;
    private static final int ITEM_13 = 13;
    private static final int KIND_0 = 0;
    private static final int KIND_1 = 1;
    private static final int KIND_2 = 2;
    private static final int KIND_3 = 3;
    private static final int KIND_4 = 4;
    private static final int KIND_5 = 5;
    private static final int CODE_0 = 0;
    private static final int CODE_1 = 1;
    private static final int CODE_2 = 2;
    private static final int CODE_3 = 3;
    private static final int CODE_4 = 4;
    private static final int CODE_5 = 5;
    private static final int CODE_6 = 6;
    private static final int CODE_7 = 7;
    private static final int CODE_8 = 8;
    private static final int CODE_9 = 9;
    private static final int CODE_10 = 10;
    private static final int CODE_11 = 11;

    /**
     * The two box arrays are allocated before clearState runs, because clearState writes zeros
     * into both.
     */
    public Actor() {
        this.lastX = 0;
        this.climbSpeed = 0;
        this.turnSpeed = 0;
        
        this.hitBox = new byte[4];
        this.frameData = new byte[4]; // Reusable buffer for standard frame info

        clearState();
    }
    
    /**
     * Resets position, velocity, facing, the box buffers and the animation fields. It leaves
     * groupId, partnerId, the spawn fields, flagPending, flagWaiting, blocked, timer2, turnSpeed
     * and climbSpeed unchanged.
     */
    public void clearState() {
        // Reference & Position
        this.animation = null;
        this.xPos = 0;
        this.yPos = 0;

        // Physics / Movement Speed
        this.moveStep = 0;
        this.speedY = 0;
        this.accelX = 0;
        this.accelY = 0;

        // Flags
        this.facingLeft = false;
        this.flagLock = false;
        this.flagHold = false;
        this.flagWait = false;

        // Reset hitbox array
        for (int i = 0; i < 4; i++) {
            hitBox[i] = 0;
            frameData[i] = 0;
        }

        // Animation State
        this.frame = 0;
        this.animId = 0;
        this.action = 0;
        this.frameCount = 0;
        this.frameIndex = 0;
        // A type of -1 matches no handler case in update, and with both speeds at zero,
        // moveWithCollision returns at once.
        this.type = -1;
        this.counter = 0;
        this.timer = 0;
        this.effect = 0;
        this.flagDone = false;
        this.animEnded = false;
        this.cooldown = 0;
    }

    public void loadFromBytes(byte[] data, int offset) {
        // Reads a six-byte record in the order type, action, flags, effect, x byte, y byte. effect
        // is read first by absolute index; the cursor steps over it later. For example, with
        // offset 10, effect comes from index 13 and the coordinates from indexes 14 and 15.
        this.effect = data[offset + 3];
        byte newType = data[offset++];
        byte state = data[offset++];
        byte flags = data[offset++];
        offset++; // skip the effect byte
        byte arg1 = data[offset];
        offset++;
        applySpawn(newType, state, flags, arg1, data[offset]);
    }
    
    /**
     * Each coordinate byte is masked to 0 to 255, then (value * 16) << 7 gives value * 2048, which
     * is 8 pixels per unit. For example, arg1 = 5 gives x = 10240, or 40 pixels, and arg2 = 5
     * gives y = 10239, which is pixel 39.
     */
    public void applySpawn(byte type, byte state, byte direction, byte arg1, byte arg2) {
        enterState(type, state, direction,
                ((arg1 & 0xff) * 16) << 7, 
                (((arg2 & 0xff) * 16) << 7) - 1);
        this.spawnType = type;
        this.homeAction = state;
        this.spawnArg1 = arg1;
        this.spawnArg2 = arg2;
        // The floor code starts at 0, so handlers that check for 1 or 3 see neither until a
        // moveWithCollision probe writes a real value.
        this.floorTile = 0;
    }

    /**
     * Loads the sprite set for newType, decodes the five flag bits and sets the action with reset;
     * the position is written last. The type 5 handler and checkTimeout also pass through here
     * through transition, and setState and recall do the same.
     */
    public void enterState(byte newType, byte newState, byte flags, int xLoc, int yLoc) {
        SpriteFrames[] baseSprites = AnimationController.sprites;
        this.type = newType;
        this.animation = baseSprites[newType];
        // Half the length of sequences; for example, 8 entries give 4.
        this.frameCount = this.animation.sequences.length >> 1;
        this.facingLeft = (flags & 1) != 0;
        this.flagLock = (flags & 2) != 0;
        this.flagHold = (flags & 4) != 0;
        this.flagWait = (flags & 8) != 0;
        this.flagDone = (flags & 0x10) != 0;

        // This override must run before setAction, which negates the table velocities when
        // facingLeft is set and reads the hit box for the current facing. The listed types
        // therefore always start facing right with the table's own signs.
        switch (type) {
            case TYPE_7:
            case TYPE_8:
            case TYPE_9:
            case TYPE_10:
            case TYPE_11:
            case TYPE_12:
            case TYPE_13:
            case TYPE_15:
            case TYPE_16:
            case TYPE_17:
            case 18:
            case 21:
            case 30: {
                if (this.facingLeft == true) {
                    this.facingLeft = false;
                }
                break;
            }
        }
        setAction(newState, true);
        this.xPos = xLoc;
        this.yPos = yLoc;
    }

    /**
     * Renders the actor's current frame to the screen. Handles scrolling and
     * visibility flickering.
     *
     * @param cameraX The horizontal scroll offset of the map.
     * @param cameraY The vertical scroll offset of the map.
     */
    public void draw(int cameraX, int cameraY) {
        // Only draw if 'cooldown' is even (creates slight flicker/blink on damage)
        if ((cooldown & 1) == 0) {
            // Calculate screen position: (World Pos >> 8) - Camera Scroll
            int drawX = (xPos >> 8) - cameraX;
            int drawY = (yPos >> 8) - cameraY;

            animation.drawFrame(drawX, drawY, frame, facingLeft);
        }

        // Advance animation frame
        if (GameCanvas.screenMode == 1) {
            advanceFrame();
        }
    }

    /**
     * Updates the entity state, physics, and collision checks every game tick.
     * <p>
     * This method handles screen culling (checking if the actor is on-screen)
     * and then executes the specific logic for the actor's defined 'type'.
     * </p>
     */
    public void update() {
        // Actors of groups above 1 are only updated while held
        if (!this.flagHold && this.groupId > 1) {
            return;
        }

        // break active leaves this block and continues to the full tick, and a return ends the
        // tick. Inside the off-screen switch, a plain break reaches the flagWait reset below and
        // then returns.
        active: {
            if (!inScreenRange(0, 0)) {
                // Off-screen: most actors stop here, some keep animating or keep running
                switch (this.type) {
                    // Types 18 and 21 run recall even off screen, then fall through to the
                    // held-animation step and into the type 4 case, whose type test fails. That
                    // leads to the plain break.
                    case 18:
                    case 21: {
                        recall();
                        //fall through;
                    }
                    case TYPE_8:
                    case TYPE_11:
                    case TYPE_12:
                    case TYPE_13: {
                        if (this.flagHold == true) {
                            if (this.flagWaiting) {
                                updateRope();
                            }
                            advanceFrame();
                        }
                        //fall through;
                    }
                    // Types that arrive here by fall-through fail the type test and take the plain
                    // break, so they end the tick after the flagWait reset.
                    case TYPE_4: {
                        // Chasers keep running off-screen unless in action 8
                        if (this.type == TYPE_4 && this.action != ACTION_8) {
                            break active;
                        }
                        break;
                    }
                    // Type 9 runs a full tick from action 19 up and steps its animation below
                    // action 17; actions 17 and 18 get neither. Type 10 runs fully from action 8
                    // up, and every lower action only steps its animation.
                    case TYPE_9:
                    case TYPE_10: {
                        if (this.flagWait == true) {
                            this.flagWait = false;
                        }
                        if (this.action >= ((this.type == TYPE_9) ? 19 : 8)) {
                            break active;
                        }
                        if (this.action < ((this.type == TYPE_9) ? 17 : 18)) {
                            advanceFrame();
                        }
                        return;
                    }
                    // timer2 counts down while off screen. The actor keeps running fully while
                    // timer2 is still non-negative after the decrement, or while it touches none
                    // of floor 3, floor 1 or ceiling 3. It freezes only when it rests on one of
                    // those after timer2 has gone negative.
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29: {
                        if (this.flagWait == true) {
                            flagWait = false;
                        }
                        if (this.timer2 >= 0) {
                            this.timer2--;
                        }
                        if (this.floorTile != 3 && this.floorTile != 1 && this.ceilingTile != 3 || this.timer2 >= 0) {
                            break active;
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
                if (this.flagWait == true) {
                    this.flagWait = false;
                }
                return;
            }

            if (this.flagWait != true) {
                this.flagWait = true; // Activate (on-screen)
            }
            // Setting 20 gives types 22 to 29 twenty off-screen ticks of full updates. On the
            // 21st, timer2 goes from 0 to -1 and the freeze test above can apply. break active
            // skips this line, so the off-screen count is never refilled.
            if (this.timer2 < 20 && this.type >= 22 && this.type <= 29) {
                // Grace period when coming on screen
                this.timer2 = 20;
            }
        }
        // Disabled animation
        if (this.frame < 0) {
            return;
        }

        // Apply Movement & Gravity
        integrate();

        // --- Object Behavior Logic ---
        switch (this.type) {
            case TYPE_0: {
                updateWalker();
                return;
            }
            case TYPE_1: {
                updateHopper();
                return;
            }
            case TYPE_2: {
                updateFlyer();
                return;
            }
            case TYPE_3: {
                updateTurner();
                return;
            }
            case TYPE_4: {
                updateChaser();
                return;
            }
            case TYPE_5: {
                updateRider();
                return;
            }
            case TYPE_6: {
                animateFrame();
                return;
            }
            case TYPE_7: {
                updateStrike();
                return;
            }
            case TYPE_8: {
                updateFollower();
                return;
            }
            case TYPE_9: {
                updateSpinner();
                return;
            }
            case TYPE_10: {
                updateBlast();
                return;
            }
            case TYPE_11:
            case TYPE_12:
            case TYPE_13: {
                updateRope();
                return;
            }
            case TYPE_14: {
                updateTimer();
                return;
            }
            case TYPE_15: {
                checkSpawn();
                return;
            }
            case TYPE_16: {
                updateShooter();
                return;
            }
            case TYPE_17: {
                checkHit();
                return;
            }
            case 18:
            case 21: {
                recall();
                return;
            }
            case 22:
            case 23: {
                updateSeeker();
                return;
            }
            case 24:
            case 25: {
                updateFloater();
                return;
            }
            case 26:
            case 27: {
                patrolStep();
                return;
            }
            case 28:
            case 29: {
                updateCrawler();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Applies velocity and acceleration to position, and manages gravity clamps.
     */
    private void integrate() {
        // Cooldown timer (Immunity frames)
        if (this.cooldown > 0) {
            this.cooldown--;
        }

        // Handle Movement Type based on Actor class
        switch (type) {
            case TYPE_0:
            case TYPE_1:
            case TYPE_2:
            case TYPE_3:
            case TYPE_5: {
                if (GameCanvas.timerRunning == false) {
                    GameCanvas.timerRunning = true;
                }
                // Fall through is intended: these types use standard collision movement
            }
            default: {
                // Collision-heavy movement (walking, falling, sliding)
                moveWithCollision();
                break;
            }
            case TYPE_11:
            case TYPE_12:
            case TYPE_13: {
                // Simple linear movement without world collision
                xPos += moveStep;
                yPos += speedY;
                break;
            }
            case TYPE_8:
                return;        
        }

        // Apply Acceleration
        moveStep += accelX;
        speedY += accelY;

        // Terminal velocity: 10240 (Fixed Point 24.8 -> 40.0 pixels/tick)
        if (speedY > 10240) {
            speedY = 10240;
        }
    }

    /**
     * Key-driven handler for type 0. Floor code 1 changes it to type 5 action 17. Key 0 leaves the
     * type through applyTableState except in actions 1, 5 and 7. The action switch then spends
     * GameCanvas.timer and bonusPoints and picks the next action from keys and tile codes.
     */
    private void updateWalker() {
        // Two key masks are read once per tick: some transitions test GameCanvas.keysPressed and
        // others test GameCanvas.keysPrevious, and swapping them would change which key events
        // trigger them.
        int buttonsNow = GameCanvas.keysPressed;
        int buttonsLast = GameCanvas.keysPrevious;        
        if (this.floorTile == 1) {
            transition((byte) 5, 17);
            return;
        }
        if (GameCanvas.isKeyPressed(MainMidlet.MASK_NUM0)) {
            switch (this.action) {
                case ACTION_1:
                case ACTION_5:
                case ACTION_7: {
                    break;
                }
                default: {
                    applyTableState();
                    return;
                }
            }
        }
        // climbSpeed becomes 34 in actions 1 and 7 and -34 in the other actions, but only when its
        // sign is wrong; a value of zero is left as it is.
        if ((this.action != ACTION_7) && (this.action != ACTION_1)) {
            if (this.climbSpeed > 0) {
                this.climbSpeed = -34;
            }
        } else if (this.climbSpeed < 0) {
            this.climbSpeed = 34;
        }
        switch (this.action) {
            case ACTION_0:
            case ACTION_1: {
                GameCanvas.bonusPoints -= 852;
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                    break;
                }
                // ++timer & 3 is zero when the byte counter is a multiple of 4, so
                // GameCanvas.timer loses one every fourth tick. From a reset to 0, that happens on
                // ticks 4, 8 and 12.
                GameCanvas.timer -= (++this.timer & 3) == 0 ? 1 : 0;
                if (!hasSideways(buttonsLast)) {
                    setAction(this.action == ACTION_0 ? ACTION_6 : ACTION_7, true);
                    break;
                }
                if (this.action == ACTION_0 && this.floorTile != 3) {
                    setAction(ACTION_2, true);
                    break;
                }
                if (this.action == ACTION_1 && this.ceilingTile != 3) {
                    setAction(ACTION_5, true);
                    break;
                }
                if (faceDirection(hasLeft(buttonsLast))) {
                    setAction(this.action, true);
                }
                break;
            }
            case ACTION_2: {
                if (this.animEnded == true) {
                    setAction(ACTION_4, true);
                }
                break;
            }
            case ACTION_3: {
                if (this.animEnded == true) {
                    setAction(ACTION_6, true);
                }
                break;
            }
            case ACTION_4: {
                GameCanvas.bonusPoints -= 426;
                if (GameCanvas.timer > 0) {
                    // GameCanvas.timer loses one when the byte counter is a multiple of 6, for
                    // example on ticks 6, 12 and 18 after a reset. At the wrap, 126 is followed by
                    // -126 four ticks later, so one gap is shorter.
                    GameCanvas.timer -= ++this.timer % 6 == 0 ? 1 : 0;
                }
                //fall through;
            }
            // Action 4 arrives here by fall-through. On losing floor 3, action 6 goes to 2 and
            // action 4 goes to 5. A sideways key in keysPressed turns the actor, moving action 4
            // to 3 while action 6 restarts itself without reset.
            case ACTION_6: {
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (this.floorTile != 3) {
                    setAction(this.action == ACTION_6 ? ACTION_2 : ACTION_5, true);
                } else if (hasSideways(buttonsNow)) {
                    faceDirection(hasLeft(buttonsNow));
                    setAction(this.action == ACTION_4 ? ACTION_3 : this.action, false);
                } else if (hasSideways(buttonsLast)) {
                    setAction(ACTION_0, true);
                    // This doubles the speed that setAction just loaded from the table. The shift
                    // must come after setAction, which would otherwise overwrite it.
                    this.moveStep <<= 1;
                } else if (hasJump(buttonsNow)) {
                    transition((byte) 5, 5);
                } else if (hasFire(buttonsNow)) {
                    transition((byte) 5, 8);
                }
                break;
            }
            case ACTION_5: {
                if (this.floorTile == 3) {
                    setAction(ACTION_4, true);
                }
                break;
            }
            case ACTION_7: {
                if ((this.ceilingTile == 3) && (this.speedY != 0)) {
                    this.speedY &= 0;
                }
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                    break;
                }
                // The && binds before ||, so the actor switches to action 5 either when ceiling 3
                // is gone and vertical speed is zero, or whenever a down key is in keysPressed.
                if (this.ceilingTile != 3 && this.speedY == 0 || hasDown(buttonsNow)) {
                    setAction(ACTION_5, true);
                    break;
                }
                if (hasSideways(buttonsNow)) {
                    faceDirection(hasLeft(buttonsNow));
                    setAction(ACTION_1, true);
                    this.moveStep <<= 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // blocked comes from another actor's resolveOverlap. Clearing it at the end of this
        // handler means it affects at most one moveWithCollision of this actor.
        if (this.blocked == true) {
            this.blocked = false;
        }
    }

    /**
     * Key-driven handler for type 3. It uses the block 16 pixels above the position to decide how
     * key 0 and a timeout leave the type, and its actions step between standing, moving and
     * turning based on keys, the floor and the block just below.
     */
    private void updateTurner() {
        int buttonsNow = GameCanvas.keysPressed;
        int buttonsLast = GameCanvas.keysPrevious;
        if (this.floorTile == 1) {
            transition((byte) 5, 17);
            return;
        }
        int cellX = this.xPos >> 8;
        int cellY = this.yPos >> 8;
        // Despite its name, hasCeiling is true when the block 16 pixels above the actor's position
        // is anything other than 3.
        boolean hasCeiling = GameCanvas.blockAtPixel(cellX, cellY - 16) != 3;

        if (GameCanvas.isKeyPressed(MainMidlet.MASK_NUM0)) {
            switch (this.action) {
                case ACTION_0:
                case ACTION_1: {
                    if (hasCeiling == true) {
                        // turnSpeed is set before the type change so it carries into the new type.
                        // transition overwrites it only when the new type is 5.
                        this.turnSpeed = (this.facingLeft == true) ? -44 : 44;
                        applyTableState();
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Zeroed on each tick that gets past key 0, so only the key-0 exit and the checkTimeout
        // exit leave a non-zero turnSpeed.
        this.turnSpeed &= 0;
        switch (this.action) {
            case ACTION_0: {
                // checkTimeout returns true only after a type change. When it returns false with
                // the timer out, it has cost a life and refilled the timer to 80, and the tick
                // continues.
                if (checkTimeout(hasCeiling) == true) {
                    break;
                } else if (this.floorTile != 3) {
                    // Adds downward acceleration by hand; it stays at 1024 until a later setAction
                    // with reset loads a table value.
                    this.accelY = 1024;
                    break;
                } else if (hasSideways(buttonsNow)) {
                    if (faceDirection(hasLeft(buttonsNow)) == true) {
                        setAction(this.action, false);
                    }
                    break;
                } else if (hasSideways(buttonsLast)) {
                    faceDirection(hasLeft(buttonsLast));
                    setAction(ACTION_6, true);
                    break;
                } else if (hasCeiling == true) {
                    if (hasJump(buttonsNow)) {
                        transition((byte) 5, 5);
                    } else if (hasFire(buttonsNow)) {
                        transition((byte) 5, 8);
                    }
                }
                break;
            }
            case ACTION_1: {
                GameCanvas.bonusPoints -= 2560;
                if (GameCanvas.timer > 0) {
                    GameCanvas.timer--;
                }
                if (checkTimeout(hasCeiling) == true) {
                    break;
                } else if (GameCanvas.blockAtPixel(cellX, cellY + 1) != 3) {
                    // This flips facingLeft directly, so turnSpeed keeps its sign here, unlike
                    // with faceDirection. The setAction with reset that follows gives moveStep the
                    // sign for the new facing.
                    this.facingLeft = (this.facingLeft == true) ? false : true;
                    setAction(ACTION_5, true);
                    break;
                } else if (!hasSideways(buttonsLast)) {
                    setAction(ACTION_7, true);
                }
                break;
            }
            case ACTION_5: {
                GameCanvas.bonusPoints -= 2560;
                if (GameCanvas.timer > 0) {
                    GameCanvas.timer--;
                }
                // setAction clears animEnded, so once the floor check has switched to action 7,
                // the ended-animation check below cannot also fire on this tick.
                if (this.floorTile != 3) {
                    setAction(ACTION_7, true);
                }
                if (this.animEnded == true) {
                    // The actor stays in action 1 only while a sideways key in keysPrevious points
                    // the way it already faces; otherwise it settles in action 7.
                    setAction(hasSideways(buttonsLast) && (this.facingLeft == hasLeft(buttonsLast)) ? ACTION_1 : ACTION_7, true);
                }
                break;
            }
            case ACTION_6: {
                if (this.animEnded == true) {
                    setAction(ACTION_1, true);
                }
                break;
            }
            case ACTION_7: {
                if (this.animEnded == true) {
                    setAction(ACTION_0, true);
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.blocked == true) {
            this.blocked = false;
        }
    }

    /**
     * Key-driven handler for type 2. Ground actions 0 and 5 lead into the airborne action 2, where
     * speed slows to zero without keys and reverses on a turn. Touching floor 3 returns through
     * action 3, and an empty timer switches to type 5.
     */
    private void updateFlyer() {
        int buttonsNow = GameCanvas.keysPressed;
        int buttonsLast = GameCanvas.keysPrevious;
        if (this.floorTile == 1) {
            transition((byte) 5, 17);
            return;
        }
        if (GameCanvas.isKeyPressed(MainMidlet.MASK_NUM0)) {
            switch (this.action) {
                case ACTION_2:
                case ACTION_5: {
                    applyTableState();
                    return;
                }
                default: {
                    break;
                }
            }
        }
        switch (this.action) {
            case ACTION_0: {
                GameCanvas.bonusPoints -= 2560;
                if (GameCanvas.timer > 0) {
                    GameCanvas.timer--;
                }
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 4);
                } else if (this.floorTile == 3 && !hasJump(buttonsNow) && touchingSlope(false) == false) {
                    if (!hasSideways(buttonsLast)) {
                        setAction(ACTION_5, true);
                    } else if (faceDirection(hasLeft(buttonsLast)) == true) {
                        setAction(this.action, true);
                    }
                } else {
                    setAction(ACTION_1, true);
                }
                break;
            }
            case ACTION_1: {
                if (this.animEnded == true) {
                    setAction(ACTION_2, true);
                }
                break;
            }
            case ACTION_2: {
                GameCanvas.bonusPoints -= 2560;
                if (GameCanvas.timer > 0) {
                    GameCanvas.timer--;
                }
                if (this.floorTile == 3) {
                    setAction(ACTION_3, true);
                } else if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (!hasSideways(buttonsLast) && hasDiagonal(buttonsLast) == false) {
                    if (this.moveStep > 0) {
                        this.moveStep -= 512;
                        if (this.moveStep < 0) {
                            this.moveStep &= 0;
                        }
                    } else if (this.moveStep < 0) {
                        this.moveStep += 512;
                        if (this.moveStep > 0) {
                            this.moveStep &= 0;
                        }
                    }
                    if (hasDown(buttonsLast)) {
                        // The extra acceleration builds up: each tick with a down key adds another
                        // 512 until a setAction with reset reloads accelY.
                        this.accelY += 512;
                    }
                } else if (faceDirection(hasLeft(buttonsLast) || (buttonsLast & MainMidlet.MASK_NUM1) > 0) == true) {
                    setAction(this.action, false);
                    this.moveStep = -this.moveStep;
                }
                break;
            }
            case ACTION_3: {
                if (this.floorTile == 3) {
                    setAction(ACTION_5, true);
                }
                break;
            }
            case ACTION_5: {
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (this.floorTile != 3) {
                    setAction(ACTION_1, true);
                } else if (hasSideways(buttonsNow)) {
                    if (faceDirection(hasLeft(buttonsLast)) == true) {
                        setAction(this.action, false);
                    }
                } else if (hasSideways(buttonsLast)) {
                    // counter counts ticks that have a sideways key in keysPrevious only. The
                    // final else clears it, so two such ticks with no idle tick between them start
                    // action 0.
                    if (++this.counter > 1) {
                        this.counter &= 0;
                        setAction(ACTION_0, true);
                    }
                } else if (hasJump(buttonsNow)) {
                    setAction(ACTION_1, true);
                } else if (hasFire(buttonsNow)) {
                    transition((byte) 5, 8);
                } else {
                    this.counter &= 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.blocked == true) {
            this.blocked = false;
        }
    }

    /**
     * Key-driven handler for type 1. Action 3 holds the actor at a ceiling code 3, and action 4
     * moves it up and down between that ceiling and the floor, with flagWaiting set after a
     * release so it does not catch the same ceiling again. Fast falls go to action 1.
     */
    private void updateHopper() {
        int buttonsNow = GameCanvas.keysPressed;
        int buttonsLast = GameCanvas.keysPrevious;
        if (this.floorTile == 1) {
            transition((byte) 5, 17);
            return;
        }
        if (GameCanvas.isKeyPressed(MainMidlet.MASK_NUM0)) {
            switch (this.action) {
                case ACTION_3: {
                    // In action 3, key 0 changes the actor to type 0 only when the selected item
                    // slot holds 0. Action 4 ignores key 0, and every other action leaves through
                    // applyTableState.
                    if (GameCanvas.selectedSlot >= 0 && GameCanvas.itemSlots[GameCanvas.selectedSlot] == 0) {
                        transition((byte) 0, 7);
                        return;
                    }
                    break;
                }
                case ACTION_4: {
                    break;
                }
                default: {
                    applyTableState();
                    return;
                }
            }
        }
        // climbSpeed is 34 in action 3, 0 in action 1 and -34 in every other action, each written
        // only when it differs in sign.
        if (this.action == ACTION_3) {
            if (this.climbSpeed <= 0) {
                this.climbSpeed = 34;
            }
        } else if (this.action == ACTION_1) {
            if (this.climbSpeed != 0) {
                this.climbSpeed &= 0;
            }
        } else if (this.climbSpeed >= 0) {
            this.climbSpeed = -34;
        }
        switch (this.action) {
            case ACTION_0: {
                GameCanvas.bonusPoints -= 2560;
                // In this action the pre-decrement runs on every tick, even when GameCanvas.timer
                // is already at or below zero.
                if (--GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (this.animEnded == true) {
                    if (this.floorTile == 3) {
                        if (!hasSideways(buttonsLast)) {
                            setAction(ACTION_2, true);
                        } else {
                            faceDirection(hasLeft(buttonsLast));
                            setAction(this.action, true);
                        }
                    } else {
                        setAction(ACTION_4, true);
                        this.speedY &= 0;
                    }
                }
                break;
            }
            case ACTION_1: {
                GameCanvas.bonusPoints -= 640;
                // Because of the &&, counter only advances while time is left. Each tick that
                // leaves counter & 3 equal to 1 (values 1, 5, 9 and so on) takes one unit of
                // GameCanvas.timer.
                if (GameCanvas.timer > 0 && (++this.counter & 3) == 1) {
                    GameCanvas.timer--;
                }
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (this.floorTile == 3) {
                    setAction(ACTION_2, true);
                } else if (hasSideways(buttonsLast)) {
                    // The action restarts on a turn, or from a standstill with speed zero. Its
                    // table speed is then doubled and speedY is replaced by 512.
                    if (faceDirection(hasLeft(buttonsLast)) || this.moveStep == 0) {
                        setAction(this.action, true);
                        this.moveStep <<= 1;
                        this.speedY = 512;
                    }
                } else if (this.moveStep != 0) {
                    this.moveStep &= 0;
                }
                break;
            }
            case ACTION_2: {
                if (GameCanvas.timer <= 0) {
                    transition((byte) 5, 7);
                } else if (hasSideways(buttonsNow)) {
                    faceDirection(hasLeft(buttonsNow));
                    setAction(this.action, false);
                } else if (hasSideways(buttonsLast)) {
                    // The third tick with a sideways key in keysPrevious only (counter above 2)
                    // starts action 0. An idle tick clears the count.
                    if (++this.counter > 2) {
                        this.counter = 0;
                        setAction(ACTION_0, true);
                    }
                } else if (hasJump(buttonsNow)) {
                    setAction(ACTION_4, true);
                } else if (hasFire(buttonsNow)) {
                    transition((byte) 5, 8);
                } else {
                    this.counter &= 0;
                }
                break;
            }
            case ACTION_3: {
                GameCanvas.bonusPoints -= 1280;
                if (GameCanvas.timer > 0) {
                    // ++timer & 1 is 1 on odd counts, so GameCanvas.timer loses one every other
                    // tick.
                    GameCanvas.timer -= ++this.timer & 1;
                }
                // The actor leaves action 3 into action 4 at frameIndex 2 with no vertical speed.
                // flagWaiting skips the ceiling test below until it is cleared on landing or when
                // speedY passes 6400.
                if (hasSideways(buttonsNow) || hasDown(buttonsNow) || GameCanvas.timer <= 0) {
                    setAction(ACTION_4, true);
                    this.frameIndex = 2;
                    this.speedY = 0;
                    this.flagWaiting = true;
                }
                break;
            }
            case ACTION_4: {
                GameCanvas.bonusPoints -= 2560;
                if (GameCanvas.timer > 0) {
                    GameCanvas.timer--;
                }
                // If the block one pixel above the box top is 3 and flagWaiting is clear, vertical
                // motion stops. Once the actor is at frameIndex 2 it goes back to action 3.
                if (GameCanvas.blockAtPixel(this.xPos >> 8, (this.yPos >> 8) + this.hitBox[BOX_TOP] - 1) == 3 && !this.flagWaiting) {
                    this.accelY = 0;
                    this.speedY = 0;
                    if (this.frameIndex == 2) {
                        setAction(ACTION_3, true);
                    }
                } else if (this.floorTile == 3 && this.frameIndex == 0) {
                    if (GameCanvas.timer <= 0) {
                        transition((byte) 5, 7);
                    } else {
                        setAction(ACTION_2, true);
                    }
                    this.flagWaiting = false;
                } else if (this.speedY > 6400) {
                    setAction(ACTION_1, true);
                    this.flagWaiting = false;
                    this.moveStep <<= 1;
                    this.speedY = 512;
                } else if (!hasSideways(buttonsLast) && !hasDiagonal(buttonsLast)) {
                    this.moveStep &= 0;
                } else {
                    // 768 is 3 pixels per tick. The left keys and '1' choose the negative,
                    // leftward value.
                    this.moveStep = !hasLeft(buttonsLast) && (buttonsLast & MainMidlet.MASK_NUM1) <= 0 ? 768 : -768;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.blocked == true) {
            this.blocked = false;
        }
    }

    /**
     * Key-driven handler for type 5. Actions 0, 2, 3 and 15 share one ground block through
     * fall-through. The other actions handle runs, jumps, falls, lifting and pushing the actor at
     * AnimationController.focus, losing lives, and the end states 1 and 17.
     */
    private void updateRider() {
        int buttonsNow = GameCanvas.keysPressed;
        int buttonsLast = GameCanvas.keysPrevious;

        int cellX = this.xPos >> 8;
        int cellY = this.yPos >> 8;
        Actor focus = AnimationController.focus;
        switch (this.action) {
            case ACTION_0: {
                // Action 0 stops GameCanvas.timerRunning. While a script runs (scriptPos above
                // -1), action 0 switches to action 2 and ends the tick.
                GameCanvas.timerRunning = false;
                if (AnimationController.scriptPos > -1) {
                    setAction(ACTION_2, true);
                    break;
                }
                // fall through
            }
            case ACTION_2: {
                if (AnimationController.scriptPos > -1) {
                    GameCanvas.timerRunning = false;
                }
                //fall through;
            }
            case ACTION_3:
            case ACTION_15: {
                if (GameCanvas.timer < 80) {
                    GameCanvas.bonusPoints += 1298;
                }
                if (GameCanvas.stageState == 1) {
                    setAction(ACTION_1, true);
                } else if (this.floorTile != 3) {
                    setAction(ACTION_7, true);
                    AnimationController.releaseFocus();
                } else {
                    // The && binds before ||. A sideways key in keysPrevious advances counter, and
                    // two such ticks start the run in action 4. A diagonal key alone counts only
                    // when counter is 2, the value action 7 sets on landing, so holding a diagonal
                    // through a landing starts the run at once. In action 15, counter is always
                    // cleared.
                    if (!hasSideways(buttonsLast) && (!hasDiagonal(buttonsLast) || this.counter != 2) || this.action == ACTION_15) {
                        this.counter &= 0;
                    } else if (++this.counter > 1) {
                        boolean b = hasLeft(buttonsLast) || (buttonsLast & MainMidlet.MASK_NUM1) > 0; 
                        this.facingLeft = b; 
                        this.turnSpeed = (b == true) ? -44 : 44;
                        this.counter = 0;
                        setAction(ACTION_4, true);
                        break;
                    }
                    if (hasSideways(buttonsNow)) {
                        faceDirection(hasLeft(buttonsNow));
                        setAction(this.action == ACTION_15 ? ACTION_11 : ACTION_0, true);
                    } else if (GameCanvas.isKeyPressed(MainMidlet.MASK_NUM0)) {
                        if (this.action != ACTION_15 && GameCanvas.selectedSlot >= 0) {
                            // Key 0 changes the actor to the type stored in the selected slot, at
                            // action 0, and then clears the table speed. In action 15 the key does
                            // nothing.
                            transition(GameCanvas.itemSlots[GameCanvas.selectedSlot], 0);
                            this.moveStep &= 0;
                        }
                    } else if (hasJump(buttonsNow) && this.action != ACTION_15) {
                        this.turning = false;
                        setAction(ACTION_5, true);
                        this.climbSpeed &= 0;
                    } else if (hasFire(buttonsNow)) {
                        // A lift needs a linked partner and a block other than 3 at 62 pixels
                        // above the position. It starts action 10, or action 12 if the actor is
                        // already in action 15, and gives the partner id to setFocus.
                        if (this.partnerId != 0 && GameCanvas.blockAtPixel(cellX, cellY - 62) != 3) {
                            setAction(this.action != ACTION_15 ? ACTION_10 : ACTION_12, true);
                            AnimationController.setFocus(this.partnerId);
                        } else {
                            setAction(ACTION_8, true);
                        }
                    } else if (hasDown(buttonsLast)) {
                        this.climbSpeed = 34;
                    } else {
                        this.climbSpeed = -34;
                        // this.timer is tested before it is incremented, so GameCanvas.timer gains
                        // one on each idle tick where the byte counter is a multiple of 5.
                        if ((this.timer % 5) == 0) {
                            GameCanvas.timer++;
                        }
                        // Action 2 is entered without reset, so velocity and counters carry over.
                        // From a counter of 0 this happens on the 150th idle tick, after the byte
                        // has wrapped to -106.
                        if ((++this.timer == -106) && (this.action != ACTION_15)) {
                            setAction(ACTION_2, false);
                        }
                    }
                }
                break;
            }
            case ACTION_1: {
                // Because of the <, timer stops at 21, so GameCanvas.enterResult runs once: on the
                // 21st tick of action 1 when timer starts at 0.
                if (this.timer < 21 && this.timer++ == 20) {
                    GameCanvas.enterResult();
                }
                GameCanvas.timerRunning = false;
                break;
            }
            case ACTION_4: {
                if (hasJump(buttonsNow)) {
                    this.turning = false;
                    setAction(ACTION_5, true);
                    this.climbSpeed &= 0;
                    break;
                }
                if (hasFire(buttonsNow)) {
                    setAction(ACTION_8, true);
                    break;
                }
                if (!hasSideways(buttonsLast) && !hasDiagonal(buttonsLast)) {
                    setAction(ACTION_0, true);
                    break;
                }
                // When a wall code 3 or 4 is at the facing side, the actor jumps over it if the
                // block 4 pixels beyond its leading edge and 40 pixels up is not 3, or if a
                // diagonal key is held. turning makes the jump end in action 7.
                if (touchingSlope(false) && (GameCanvas.blockAtPixel(cellX + this.hitBox[this.facingLeft ? BOX_LEFT : BOX_RIGHT] + (this.facingLeft ? -4 : 4), cellY - 40) != 3 || hasDiagonal(buttonsLast))) {
                    this.turning = true;
                    setAction(ACTION_5, true);
                    this.moveStep = this.facingLeft ? -1280 : 1280;
                    break;
                }
                // Off floor 3, a diagonal key starts a jump; key 1 faces left and key 3 faces
                // right.
                if (this.floorTile != 3 && hasDiagonal(buttonsLast)) {
                    faceDirection((buttonsLast & MainMidlet.MASK_NUM1) > 0);
                    this.turning = false;
                    setAction(ACTION_5, true);
                    break;
                }
                //fall through;
            }
            case ACTION_11: {
                // index selects the right edges when facing left and the left edges when facing
                // right, so the focus's edge on that side lines up with this actor's. If the block
                // at 62 pixels up at the focus's far edge is 3, the push stops and the focus is
                // nudged ahead by 16 units.
                if (this.action == ACTION_11) {
                    byte[] boxB = focus.hitBox;
                    int index = this.facingLeft ? 2 : 0;
                    int nextXPos = this.xPos + ((this.hitBox[index] - boxB[index]) << 8);
                    if (GameCanvas.blockAtPixel((nextXPos >> 8) + boxB[this.facingLeft ? 0 : 2], cellY - 62) == 3) {
                        setAction(ACTION_0, true);
                        AnimationController.focus.moveStep = this.facingLeft ? -16 : 16;
                        AnimationController.releaseFocus();
                        break;
                    }
                    focus.xPos = nextXPos;

                    // Releasing the sideways keys stops the push in action 15 and passes the
                    // current position and facing to setTarget.
                    if (!hasSideways(buttonsLast)) {
                        setAction(ACTION_15, true);
                        AnimationController.setTarget(this.xPos, this.yPos, this.facingLeft);
                        break;
                    }
                }
                // Action 4 also arrives here, but skips the block above because its action is not
                // 11.
                if (hasFire(buttonsNow)) {
                    setAction(ACTION_12, true);
                } else if (hasSideways(buttonsLast) && faceDirection(hasLeft(buttonsLast))) {
                    setAction(this.action, true);
                } else if (this.floorTile != 3) {
                    setAction(ACTION_7, true);
                    AnimationController.releaseFocus();
                }
                break;
            }
            case ACTION_5: {
                // The > binds before ^, so the second test is true when moveStep points the way
                // the actor faces, or is zero while facing left. A block 3 at the top corner of
                // the trailing edge then reverses moveStep.
                if ((GameCanvas.blockAtPixel(cellX + this.hitBox[this.facingLeft ? BOX_RIGHT : BOX_LEFT], cellY + this.hitBox[BOX_TOP]) == 3)
                        && (this.facingLeft ^ this.moveStep > 0)) {
                    this.moveStep = -this.moveStep;
                }
                if (this.ceilingTile == 3) {
                    setAction(ACTION_7, true);
                } else if (this.animEnded == true) {
                    // A jump key still present in keysPrevious cancels turning, so the jump ends
                    // in action 6 rather than 7.
                    if (hasJump(buttonsLast) == true) {
                        this.turning = false;
                    }
                    setAction(this.turning == true ? ACTION_7 : ACTION_6, true);
                    this.turning = false;
                }
                break;
            }
            case ACTION_6: {
                // Actions 6 and 7 record the largest fall speed so the landing in action 7 can
                // pass it to applyCharge.
                if (peakSpeed < this.speedY) {
                    peakSpeed = this.speedY;
                }
                if ((this.floorTile != 3) && (this.floorTile != 1)) {
                    if (!hasSideways(buttonsLast) && hasDiagonal(buttonsLast) == false) {
                        this.moveStep &= 0;
                    } else {
                        if (faceDirection(hasLeft(buttonsLast) || (buttonsLast & MainMidlet.MASK_NUM1) > 0) == true) {
                            // setAction without reset would restart the sequence at index 0.
                            // Restoring frameIndex and frame lets a mid-air turn change facing and
                            // hit box without restarting the animation.
                            int frameIndexbackup = this.frameIndex;
                            int frameBackup = this.frame;
                            setAction(ACTION_6, false);
                            this.frameIndex = frameIndexbackup;
                            this.frame = frameBackup;
                        }
                        this.moveStep = (this.facingLeft == true) ? -1408 : 1408;
                    }
                    if (hasDown(buttonsLast)) {
                        this.accelY += 64;
                    }
                } else {
                    setAction(ACTION_7, true);
                }
                break;
            }
            case ACTION_7: {
                if (peakSpeed < this.speedY) {
                    peakSpeed = this.speedY;
                }
                if (this.floorTile == 3) {
                    // Landing with lives left either jumps again, if a diagonal key turns the
                    // actor, or sets up action 0 with counter 2 and converts the fall speed. With
                    // no lives left it goes to action 17.
                    if (GameCanvas.lives > 0) {
                        if (hasDiagonal(buttonsLast) && faceDirection((buttonsLast & MainMidlet.MASK_NUM1) > 0)) {
                            setAction(ACTION_5, true);
                        } else {
                            this.climbSpeed = -34;
                            setAction(ACTION_0, true);
                            this.counter = 2;
                            // For example, a peakSpeed of 10240 gives 40 - 21 = 19 in applyCharge,
                            // so AnimationController.pendingDrift becomes 9; falls of 21 pixels
                            // per tick or less give nothing.
                            applyCharge(peakSpeed);
                        }
                    } else {
                        setAction(ACTION_17, true);
                        this.cooldown &= 0;
                    }
                } else if (this.floorTile == 1) {
                    // Floor code 1 drops flagHold, starts action 17 and sets yPos 10 pixels (2560
                    // units) above the map's pixel height.
                    this.flagHold = false;
                    setAction(ACTION_17, true);
                    this.yPos = (GameCanvas.mapPixelHeight << 8) - 2560;
                } else if (!hasSideways(buttonsLast) && hasDiagonal(buttonsLast) == false) {
                    this.moveStep &= 0;
                } else {
                    if (faceDirection(hasLeft(buttonsLast) || (buttonsLast & MainMidlet.MASK_NUM1) > 0) == true) {
                        int frameIndexbackup = this.frameIndex;
                        int frameBackup = this.frame;
                        setAction(ACTION_7, false);
                        this.frameIndex = frameIndexbackup;
                        this.frame = frameBackup;
                    }
                    this.moveStep = (this.facingLeft == true) ? -1280 : 1280;
                }
                break;
            }
            case ACTION_8: {
                // Action 8 costs 6400 bonus points per tick. While fire stays in keysPrevious and
                // time is left, it costs 8 timer units per tick, moves to action 7 off the floor,
                // or to action 9 at a wall code 4. Releasing fire goes to action 16.
                GameCanvas.bonusPoints -= 6400;
                if (hasFire(buttonsLast) && GameCanvas.timer > 0) {
                    if (this.floorTile != 3) {
                        setAction(ACTION_7, true);
                    } else if (touchingSlope(true) == true) {
                        setAction(ACTION_9, true);
                    } else {
                        GameCanvas.timer -= 8;
                        GameCanvas.playSound(10, 1);
                    }
                } else {
                    setAction(ACTION_16, true);
                }
                break;
            }
            case ACTION_9: {
                if (this.floorTile != 3) {
                    faceDirection(!this.facingLeft);
                    setAction(ACTION_7, true);
                } else if (this.animEnded == true) {
                    setAction(ACTION_3, true);
                }
                break;
            }
            case ACTION_10: {
                if (this.partnerId == 0) {
                    setAction(ACTION_0, true);
                } else {
                    if (this.animEnded) {
                        setAction(ACTION_15, true);
                        AnimationController.setTarget(this.xPos, this.yPos, this.facingLeft);
                        chargeLevel = 15;
                    }
                    // Position the carried partner according to the lift frame
                    switch (frameIndex) {
                        case 1: {
                            focus.xPos = this.xPos + (this.facingLeft ? -6400 : 6400);
                            break;
                        }
                        case 2:
                        case 3: {
                            focus.xPos = this.xPos + (this.facingLeft ? -4096 : 4096);
                            focus.yPos = this.yPos - 5120;
                            break;
                        }
                        case 4: {
                            focus.xPos = this.xPos + this.hitBox[BOX_LEFT] - focus.hitBox[BOX_LEFT];
                            focus.yPos = this.yPos - 10752;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            case ACTION_12: {
                GameCanvas.bonusPoints -= 5120;
                // While fire is held and time is left, chargeLevel rises 7 per tick at 5 timer
                // units each, and frameIndex returns to 0 so the animation cannot end. For
                // example, three charged ticks after a lift take it from 15 to 36. Releasing fire
                // passes the level to nudgeTarget.
                if (focus != null && focus.flagDone == true) {
                    if (hasFire(buttonsLast) && GameCanvas.timer > 0) {
                        chargeLevel += 7;
                        GameCanvas.timer -= 5;
                        if (this.frameIndex > 0) {
                            this.frameIndex &= 0;
                        }
                    } else {
                        AnimationController.nudgeTarget(chargeLevel);
                    }
                }
                if (this.animEnded == true) {
                    setAction(ACTION_0, true);
                }
                break;
            }
            case ACTION_13: {
                if ((buttonsNow & 2) > 0) {
                    setAction(ACTION_12, true);
                }
                break;
            }
            case ACTION_14: {
                // Cooldown starts at 50 on the first tick and drops in integrate, so one life is
                // lost for each 50-tick window spent in action 14.
                if (this.cooldown == 0) {
                    this.cooldown = 50;
                    GameCanvas.lives--;
                }
                if (this.animEnded == true) {
                    setAction(ACTION_7, true);
                } else if (this.frameIndex < 2) {
                    GameCanvas.playSound(8, 1);
                }
                break;
            }
            case ACTION_16: {
                if (this.animEnded) {
                    setAction(ACTION_0, true);
                }
                break;
            }
            case ACTION_17: {
                GameCanvas.timerRunning = false;
                this.cooldown &= 0;
                if (this.timer2 == 0) {
                    GameCanvas.stopAllSounds();
                }
                GameCanvas.playSound(3, 1);
                // timer2 is compared before it is incremented, so from 0 the state change fires on
                // the 22nd tick, when the compared value is 21. timer2 is then cleared.
                if (this.timer2++ > 20) {
                    GameCanvas.stageState = -1;
                    GameCanvas.enterGameState();
                    this.timer2 &= 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.blocked == true) {
            this.blocked = false;
        }
        // partnerId is kept only during the lift and push actions; in any other action a partner
        // has to be linked again through linkPartner.
        if ((this.action != ACTION_15) && (this.action != ACTION_11) && (this.action != ACTION_10)) {
            this.partnerId &= 0;
        }
    }

    /**
     * Type 6 steps backward through its sequence only while flagDone is set, wrapping from index 0
     * to the last index. It never sets animEnded.
     */
    private void animateFrame() {
        if (this.flagDone == true) {
            if (this.frameIndex == 0) {
                this.frameIndex = this.animation.sequences[this.animId].length - 1;
            } else {
                this.frameIndex--;
            }
            this.frame = this.animation.getValue(this.animId, this.frameIndex);
        }
    }

    /**
     * Handler for types 22 and 23: touches the actor from AnimationController.firstNode(), carries
     * it when it stands on top, and moves between walking (0, 6), ceiling (1, 7), falling (2, 5)
     * and waiting (3, 4) actions. Floor code 1 changes it to type 21.
     */
    private void updateSeeker() {
        Actor focus = AnimationController.firstNode();
        // collision
        if (focus.collidesWith(this) == true) {
            focus.onCollide(this);
        }
        // Actions 1 and 7 skip resolveOverlap; every other action lets a standing focus ride on
        // this actor.
        if ((this.action != ACTION_7) && (this.action != ACTION_1)) {
            resolveOverlap(focus);
        }

        if (this.floorTile == 1) {
            Actor carried = AnimationController.focus;
            if (carried != null && carried.groupId == this.groupId) {
                AnimationController.focus = null;
            }
            // The same-group focus is cleared before the change so it is not left pointing at this
            // actor.
            setState((byte) STATE_21);
            return;
        }
        switch (this.action) {
            case ACTION_0: {
                // tryNewBehavior switches to action 4 and faces the target when
                // AnimationController.findTarget returns one, so the rest of this case is skipped.
                if (tryNewBehavior(ACTION_4)) {
                    break;
                }
                if (this.floorTile != 3) {
                    setAction(ACTION_2, true);
                } else if (turnIfBlocked() == false && touchingSlope(false)) {
                    this.facingLeft = (this.facingLeft) ? false : true;
                    setAction(this.action, true);
                }
                break;
            }
            case ACTION_1: {
                if (this.ceilingTile == 3 && AnimationController.pendingDrift <= 2 && tryNewBehavior(ACTION_4) == false) {
                    if (turnIfBlocked() == false && touchingSlope(false)) {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, true);
                    }
                } else {
                    setAction(ACTION_5, true);
                }
                break;
            }
            case ACTION_2: {
                if (this.animEnded) {
                    setAction(ACTION_4, true);
                }
                break;
            }
            case ACTION_3: {
                if (tryNewBehavior(ACTION_4) == false && this.animEnded == true) {
                    setAction(ACTION_6, true);
                }
                break;
            }
            case ACTION_4: //fall through;
            case ACTION_6: {
                // While flagDone is set, actions 4 and 6 do nothing.
                if (this.flagDone == true) {
                    break;
                }
                if (tryNewBehavior(ACTION_4)) {
                    if (this.action != ACTION_2) {
                        break;
                    }
                    this.counter &= 0;
                }
                if (this.floorTile != 3) {
                    setAction(ACTION_5, true);
                } else if (this.counter++ > ((this.action == ACTION_6) ? 10 : 50)) {
                    setAction((this.action == ACTION_6) ? ACTION_0 : ACTION_3, true);
                    this.counter &= 0;
                } else if (this.action == ACTION_4 && (focus.action == ACTION_0 || focus.action == ACTION_4)) {
                    // While waiting in action 4, this actor tries to link as partner for a focus
                    // that is in action 0 or 4.
                    linkPartner(focus);
                }
                break;
            }
            case ACTION_5: {
                if (this.floorTile == 3) {
                    setAction(ACTION_4, true);
                }
                break;
            }
            case ACTION_7: {
                if (tryNewBehavior(ACTION_4)) {
                    break;
                }
                if (this.ceilingTile == 3 && this.speedY != 0) {
                    this.speedY &= 0;
                }
                if (this.ceilingTile != 3 && this.speedY == 0) {
                    setAction(ACTION_5, true);
                } else if (this.counter++ > 10) {
                    setAction(ACTION_1, true);
                }
                break;
            }
            case ACTION_8: {
                // In action 8 a side wall reverses horizontal speed. Touching the floor or a
                // ceiling 3 ends it and clears AnimationController.focus.
                if (this.floorTile != 3 && this.ceilingTile != 3) {
                    if (touchingSlope(false)) {
                        this.moveStep = -this.moveStep;
                    }
                } else {
                    setAction((this.ceilingTile == 3) ? ACTION_7 : ACTION_4, true);
                    AnimationController.focus = null;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Recorded after movement and handling so the next tick's resolveOverlap measures exactly
        // one tick of travel.
        this.lastX = this.xPos;
    }

    /**
     * Handler for types 24 and 25. It walks in action 0, waits in 2 and 3, and in action 4 moves
     * up and down between a ceiling and the floor, with random choices between them. Actions 2 to
     * 4 return before the wall check at the end.
     */
    private void updateFloater() {
        if (checkTimeoutPending(-1)) {
            return;
        }
        switch (this.action) {
            case 0: {
                if (this.animEnded) {
                    if (this.floorTile == 3) {
                        // On floor 3 at the end of the animation, a stopped actor moves to action
                        // 2 and a moving one restarts action 0. In the air, horizontal speed is
                        // cleared.
                        setAction(this.moveStep == 0 ? ACTION_2 : this.action, true);
                        break;
                    }
                    this.moveStep = 0;
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (++this.timer > 100) {
                    // timer is a byte compared after increment, so the wait lasts 101 ticks from
                    // 0. randomChance(19) is true for 44 of the 64 clock values.
                    setAction(randomChance(19) ? ACTION_0 : ACTION_4, true);
                }
                return;
            }
            case 3: {
                if (++this.timer > 100) {
                    setAction(ACTION_4, true);
                    this.frameIndex = 2;
                    this.speedY = 0;
                    // randomChance(32) is true for 31 of the 64 clock values, so about half of the
                    // drops ignore the ceiling on the way down.
                    this.flagWaiting = randomChance(32);
                }
                return;
            }
            case 4: {
                if (this.ceilingTile == 3 && !this.flagWaiting) {
                    this.accelY = 0;
                    this.speedY = 0;
                    if (this.frameIndex == 2) {
                        setAction(ACTION_3, true);
                    }
                } else if (this.floorTile == 3 && this.frameIndex == 0) {
                    setAction(ACTION_2, true);
                    this.flagWaiting = false;
                }
                if (this.speedY > 6400) {
                    setAction(ACTION_1, true);
                }
                return;
            }
            default: {
                return;
            }
        }

        // Only actions 0 and 1 reach this wall check; it reverses facing and restarts the action
        // so the table speed gets the new sign.
        if (touchingSlope(false)) {
            this.facingLeft = (this.facingLeft) ? false : true;
            setAction(this.action, true);
        }
    }

    /**
     * Handler for types 26 and 27. Walking in action 0 lasts up to 51 ticks before it rises
     * through actions 1 and 2, lands in 3, and alternates actions 5 and 4 before walking again.
     * Leaving the floor picks between rising and turning at random.
     */
    private void patrolStep() {
        if (checkTimeoutPending(-1)) {
            return;
        }
        switch (this.action) {
            case 0: {
                if (this.floorTile != 3) {
                    // randomChance(32) passes for 31 of 64 clock values. When it does,
                    // randomChance(45) picks action 3 for 18 of 64 values and action 1 otherwise;
                    // when it fails, the actor turns.
                    if (randomChance(32)) {
                        setAction(randomChance(45) ? ACTION_3 : ACTION_1, true);
                    } else {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, true);
                    }
                } else {
                    if (this.timer++ > 50) {
                        setAction(ACTION_1, true);
                    } else if (touchingSlope(false)) {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, true);
                    }
                }
                break;
            }
            case 1: {
                if (this.animEnded) {
                    setAction(ACTION_2, true);
                }
                break;
            }
            case 2: {
                if (touchingSlope(false)) {
                    this.facingLeft = (this.facingLeft) ? false : true;
                    setAction(this.action, false);
                    this.moveStep = -this.moveStep;
                } else {
                    if (this.floorTile == 3) {
                        setAction(ACTION_3, true);
                    }
                }
                break;
            }
            case 3: {
                if (this.floorTile == 3) {
                    setAction(ACTION_5, true);
                }
                break;
            }
            case 4: {
                if (this.animEnded) {
                    setAction(ACTION_5, false);
                }
                break;
            }
            case 5: {
                // Action 4 is entered without reset, so the count carries over. From a count of 0,
                // ticks with the values 0, 25 and 50 visit action 4. The next tick in action 5
                // sees 51 and returns to action 0.
                if (this.timer++ % 25 == 0) {
                    setAction(ACTION_4, false);
                } else {
                    if (this.timer > 50) {
                        setAction(ACTION_0, true);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handler for types 28 and 29. It waits on the floor in action 0, walks in actions 6 and 1
     * until a drop or wall makes it turn in 5, repeats that five times before action 7, and may
     * rise through actions 2, 3 and 4 when the block below is clear.
     */
    private void updateCrawler() {
        if (checkTimeoutPending(-1)) {
            return;
        }
        switch (this.action) {
            case 0: {
                if (this.floorTile != 3) {
                    setAction(ACTION_3, true);
                    // When the floor is lost, a downward speed of 4096, or 16 pixels per tick,
                    // replaces the table value.
                    this.speedY = 4096;
                } else {
                    if (this.timer++ > 40) {
                        // After 42 ticks from 0, the actor rises only if randomChance(20) passes
                        // (43 of 64 values) and the pixel below its position is not block 3;
                        // otherwise it walks through action 6.
                        setAction(randomChance(20) && GameCanvas.blockAtPixel(this.xPos >> 8, (this.yPos >> 8) + 1) != 3 ? ACTION_2 : ACTION_6, true);
                    }
                }
                break;
            }
            case 6: {
                if (this.animEnded) {
                    setAction(ACTION_1, true);
                    break;
                }
                //fall through;
            }
            // Action 6 reaches this case until its animation ends. A pixel below that is not block
            // 3, or a wall at the facing side, turns the actor into action 5.
            case 1: {
                if (GameCanvas.blockAtPixel(this.xPos >> 8, (this.yPos >> 8) + 1) != 3 || touchingSlope(false)) {
                    this.facingLeft = (this.facingLeft) ? false : true;
                    setAction(ACTION_5, true);
                }
                break;
            }
            case 2: {
                if (this.ceilingTile == 3) {
                    setAction(ACTION_4, true);
                } else if (this.animEnded) {
                    setAction(ACTION_3, true);
                }
                break;
            }
            case 3: {
                if (this.floorTile == 3) {
                    setAction(ACTION_4, true);
                }
                break;
            }
            case 4: {
                if (this.animEnded) {
                    setAction(ACTION_0, true);
                }
                break;
            }
            case 5: {
                if (this.floorTile != 3) {
                    setAction(ACTION_1, true);
                } else if (this.animEnded) {
                    // counter++ compares the old value, so the fifth completed turn goes to action
                    // 7 and the first four return to action 1.
                    if (this.counter++ > 3) {
                        this.counter &= 0;
                        setAction(ACTION_7, true);
                    } else {
                        setAction(ACTION_1, true);
                    }
                }
                break;
            }
            case 7: {
                if (this.animEnded) {
                    setAction(ACTION_0, true);
                }
                break;
            }
        }
    }

    /**
     * Handler for type 4. It waits in action 0, chases the actor from
     * AnimationController.firstNode() in action 1, jumps and falls in actions 2 to 4, turns at
     * walls in 7, and handles a screen entry in 6. Only the break cases, actions 5 and 8, reach
     * the flagDone set at the end.
     */
    private void updateChaser() {
        Actor focus = AnimationController.firstNode();

        // collision
        if (this.flagDone != true && this.flagHold == true && this.flagPending != true) {
            if (focus.collidesWith(this) == true) {
                focus.onCollide(this);
            }
        }
        // Before the action logic, a target found by AnimationController.findTarget switches to
        // action 5 unless the floor code is 1, the action is 8, flagPending is set or counter has
        // reached 13.
        if (this.floorTile != 1 && this.action != ACTION_8 && this.flagPending != true && this.counter < 13) {
            tryNewBehavior(5);
        }
        // timer2 grows by one on each tick that tests it and is used as the margin on both axes,
        // so the screen box widens a pixel per tick until the actor is inside. Entry sets
        // flagPending, which makes advanceFrame hold the last frame of action 6.
        if (this.flagHold != true && (this.floorTile == 1 || this.floorTile == 3) && inScreenRange(++this.timer2, this.timer2)) {
            setAction(ACTION_6, true);
            this.flagDone = true;
            this.flagHold = true;
            this.flagPending = true;
            return;
        }
        switch (this.action) {
            case ACTION_0: {
                if (this.flagDone != true) {
                    this.flagDone = true;
                }
                // The wait lasts until timer exceeds counter. With counter 5, as set when action 5
                // ends, the 7th tick from 0 starts the chase.
                if (this.timer++ > this.counter) {
                    this.flagDone = false;
                    setAction(ACTION_1, true);
                }
                return;
            }
            case ACTION_1: {
                int focusYPos = focus.yPos >> 8;
                int thisYPos = this.yPos >> 8;
                int cellX = this.xPos >> 8;

                if (this.floorTile == 1 && touchingSlope(true)) {
                    setAction(ACTION_7, true);
                    return;
                }
                if (this.floorTile != 3) {
                    setAction((focusYPos > thisYPos) ? ACTION_4 : ACTION_2, true);
                    return;
                }
                if (touchingSlope(false)) {
                    if (!this.flagHold) {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, true);
                        return;
                    }
                    if (focusYPos < thisYPos && focus.floorTile == 3) {
                        setAction(ACTION_7, true);
                        return;
                    }
                    // + and < bind before ^, so when the focus is more than 32 pixels (8192 units)
                    // behind the facing direction the actor turns toward it; otherwise it jumps or
                    // climbs.
                    if (this.facingLeft ^ focus.xPos + (this.facingLeft ? -8192 : 8192) < this.xPos) {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, true);
                        return;
                    }
                    setAction(randomChance(32) ? ACTION_2 : ACTION_7, true);
                    return;
                }
                // The same form with 20480 units means the focus is more than 80 pixels behind.
                // The actor keeps going instead of turning when the focus is over 48 pixels lower
                // and the column 80 pixels ahead is not block 3 at its top, feet or 4 pixels down.
                if (this.facingLeft ^ focus.xPos - (this.facingLeft ? 20480 : -20480) < this.xPos) {
                    if (focusYPos - 48 > thisYPos) {
                        int probeX = cellX - (this.facingLeft ? 80 : -80);
                        if (GameCanvas.blockAtPixel(probeX, thisYPos + this.hitBox[BOX_TOP]) != 3
                                && GameCanvas.blockAtPixel(probeX, thisYPos) != 3
                                && GameCanvas.blockAtPixel(probeX, thisYPos + 4) != 3) {
                            return;
                        }
                    }
                    this.facingLeft = (this.facingLeft) ? false : true;
                    setAction(this.action, true);
                    return;
                }
                if (focus.floorTile == 3) {
                    // When the focus is ahead and more than 48 pixels higher, the actor jumps in
                    // action 2 only if the block 20 pixels beyond its leading edge, 88 pixels
                    // above its top, is not 3.
                    if ((this.facingLeft == (focus.xPos < this.xPos)) && (focusYPos < (thisYPos - 48))) {
                        if (GameCanvas.blockAtPixel(cellX + this.hitBox[this.facingLeft ? BOX_LEFT : BOX_RIGHT] - (this.facingLeft ? 20 : -20), thisYPos - 88 + this.hitBox[BOX_TOP]) != 3) {
                            setAction(ACTION_2, true);
                        }
                        return;
                    }
                    // Drop down when the focus is far below and there is no floor under the drop point
                    if (focusYPos - thisYPos > MainMidlet.screenHeight) {
                        int probeY = thisYPos + 50;
                        if (GameCanvas.blockAtPixel(cellX + this.hitBox[BOX_LEFT], probeY) == 3 || GameCanvas.blockAtPixel(cellX + this.hitBox[BOX_RIGHT], probeY) == 3) {
                            return;
                        }
                        int probeYLow = probeY + this.hitBox[BOX_TOP];
                        if (GameCanvas.blockAtPixel(cellX + this.hitBox[BOX_LEFT], probeYLow) == 3 || GameCanvas.blockAtPixel(cellX + this.hitBox[BOX_RIGHT], probeYLow) == 3) {
                            return;
                        }
                        // The actor drops 50 pixels (12800 units) straight down, past the two
                        // probe rows just checked, and falls on in action 4.
                        this.yPos += 12800;
                        setAction(ACTION_4, true);
                        return;
                    }
                }
                return;
            }
            case ACTION_2: {
                if (this.ceilingTile == 3) {
                    setAction(ACTION_4, true);
                    // Hitting a ceiling 3 in action 2 switches to the fall with horizontal speed
                    // doubled after the reset.
                    this.moveStep <<= 1;
                    return;
                }
                if (this.animEnded) {
                    setAction(ACTION_3, true);
                }
                return;
            }
            case ACTION_3: //fall through;
            case ACTION_4: {
                if (this.peakSpeed < this.speedY) {
                    this.peakSpeed = this.speedY;
                }

                if (this.floorTile == 1) {
                    setAction(randomChance(48) ? ACTION_2 : ACTION_1, true);
                    // The doubled value is passed on. For example, a peak of 6400 becomes 12800,
                    // giving 50 - 21 = 29 and a pendingDrift of 14.
                    applyCharge(this.peakSpeed << 1);
                    return;
                }
                if (this.floorTile == 3) {
                    if (this.action == ACTION_4) {
                        setAction(ACTION_1, true);
                        applyCharge(this.peakSpeed << 1);
                        return;
                    }
                    setAction(ACTION_4, true);
                    this.peakSpeed &= 0;
                    return;
                }
                if (touchingSlope(false) == true) {
                    if (((this.yPos - focus.yPos) >> 8) >= 48) {
                        setAction(ACTION_7, true);
                        this.peakSpeed &= 0;
                        return;
                    }
                    // This compares pixel positions. The turn keeps the current velocity by
                    // restarting without reset and negating moveStep by hand.
                    if (this.facingLeft ^ (focus.xPos >> 8) < (this.xPos >> 8)) {
                        this.facingLeft = (this.facingLeft) ? false : true;
                        setAction(this.action, false);
                        this.moveStep = -this.moveStep;
                        return;
                    }
                }
                return;
            }
            case ACTION_5: {
                // The && binds before ||, so the actor leaves action 5 only when its animation has
                // ended on floor code 3 or 1. It then waits 6 ticks in action 0 with counter set
                // to 5.
                if (this.floorTile != 3 && this.floorTile != 1 || !this.animEnded) {
                    break;
                }
                setAction(ACTION_0, true);
                this.counter = 5;
                break;
            }
            case ACTION_6: {
                // After the entry animation, the actor stands still. On the tick its counter moves
                // from 10 it sets AnimationController.facingRight, and on the first grounded tick
                // with flagDone it sets pendingDrift to 4 and clears flagDone.
                if (this.animEnded == true) {
                    this.moveStep = 0;
                    if (this.timer++ == 10) {
                        AnimationController.facingRight = true;
                    }
                    if (this.flagDone && (this.floorTile == 3 || this.floorTile == 1)) {
                        AnimationController.pendingDrift = 4;
                        this.flagDone = false;
                        return;
                    }
                }
                return;
            }
            case ACTION_7: {
                if (this.touchingSlope(false) != true) {
                    setAction(ACTION_4, true);
                    return;
                }
                if (this.ceilingTile != 3 && this.ceilingTile != 1) {
                    return;
                }
                this.facingLeft = (this.facingLeft) ? false : true;
                setAction(ACTION_4, true);
                return;
            }
            case ACTION_8: {
                break;
            }
            case ACTION_9: {
                if (AnimationController.scriptPos > -1) {
                    this.frameIndex &= 0;
                }
                if (this.animEnded == true) {
                    setAction(ACTION_0, true);
                    this.timer2 = -50;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Only actions 5 and 8 leave the switch with break, so only they set flagDone here.
        if (!this.flagDone) {
            this.flagDone = true;
        }
    }

    /**
     * Handler for type 7: alternates actions 0 and 1, switching when timer passes 20, and each
     * return to action 0 starts with speedY 128, half a pixel per tick.
     */
    private void updateStrike() {
        switch (this.action) {
            case 0: {
                if (this.timer++ > 20) {
                    setAction(ACTION_1, true);
                }
                break;
            }
            case 1: {
                if (this.timer++ > 20) {
                    setAction(ACTION_0, true);
                    this.speedY = 128;
                }
                break;
            }
        }
    }

    /**
     * Handler for type 8. While flagDone is set it pushes the focus out sideways and, when
     * cooldown is about to end, returns to homeAction. Otherwise it reports touches to the focus's
     * onCollide. Actions 19 and 21 remove the actor when their animation ends.
     */
    private void updateFollower() {
        Actor focus = AnimationController.firstNode();
        if (this.flagDone == true) {
            pushApart(focus);
            // integrate lowers cooldown before this runs, so a value of 1 here is the last tick of
            // the countdown.
            if (this.cooldown == 1) {
                this.flagDone = false;
                setAction(this.homeAction, true);
            }
        } else {
            if (focus.collidesWith(this) == true) {
                focus.onCollide(this);
            }
        }

        switch (this.action) {
            case ACTION_19:
            case ACTION_21: {
                if (this.animEnded == true) {
                    clearState();
                }
                break;
            }
        }
    }

    /**
     * Picks a handleMode branch by action for type 9: 17 pushes apart, 18 runs the script and
     * ending branch, 19 to 24 stand on and bounce, and all others test touching.
     */
    private void updateSpinner() {
        switch (action) {
            case ACTION_17: {
                handleMode(MODE_2);
                break;
            }
            case ACTION_18: {
                handleMode(MODE_1);
                break;
            }
            case ACTION_19:
            case ACTION_20:
            case ACTION_21:
            case ACTION_22:
            case ACTION_23:
            case ACTION_24: {
                handleMode(MODE_3);
                break;
            }
            default: {
                handleMode(MODE_0);
                break;
            }
        }
    }

    /**
     * Same mapping for type 10, with actions 6, 7 and 8 to 13 in place of 18, 17 and 19 to 24.
     */
    private void updateBlast() {
        switch (action) {
            default: {
                handleMode(MODE_0);
                break;
            }
            case ACTION_6: {
                handleMode(MODE_1);
                break;
            }
            case ACTION_7: {
                handleMode(MODE_2);
                break;
            }
            case ACTION_8:
            case ACTION_9:
            case ACTION_10:
            case ACTION_11:
            case ACTION_12:
            case ACTION_13: {
                handleMode(MODE_3);
                break;
            }
        }
    }

    /**
     * The shared branches for types 9 and 10. MODE_0 reports touches; MODE_1 runs the effect
     * script and ends the actor, then falls into MODE_2; MODE_2 returns to homeAction and pushes
     * the focus aside; MODE_3 carries a standing focus and bounces off tiles.
     */
    private void handleMode(int mode) {
        Actor focus = AnimationController.firstNode();
        switch (mode) {
            case MODE_0: {
                if (focus.collidesWith(this)) {
                    focus.onCollide(this);
                }
                if (this.cooldown == 1) {
                    // When cooldown ends, flagHold is cleared, so update skips this actor from
                    // then on if its groupId is above 1.
                    this.flagHold = false;
                }
                break;
            }
            case MODE_1: {
                // The effect script is loaded once when no script is running, and effect is then
                // cleared so it does not load again.
                if (this.effect > 0) {
                    if (AnimationController.scriptPos < 0) {
                        AnimationController.loadScript(this.effect);
                        this.effect &= 0;
                    } else {
                        // While another script runs, this undoes one advanceFrame step so the
                        // animation cannot reach its end.
                        this.frameIndex--;
                    }
                }
                if (this.animEnded) {
                    if (this.effect > 0) {
                        AnimationController.loadScript(this.effect);
                    }
                    clearState();
                    break;
                }
                //fall through;
            }
            case MODE_2: {
                // Once cooldown reaches zero, the actor returns to homeAction without reset,
                // keeping its current velocity.
                if (this.action != this.homeAction && this.cooldown == 0) {
                    setAction(this.homeAction, false);
                }
                pushApart(focus);
                break;
            }
            case MODE_3: {
                resolveOverlap(focus);
                // A wall code 3 or 4 on either side reverses horizontal speed. Otherwise, touching
                // a ceiling 3 or a floor 3 or 1 reloads the table speed, and away from a ceiling
                // the vertical speed is negated, so the actor bounces.
                if (this.moveStep != 0 && (this.leftTile == 3 || this.leftTile == 4 || this.rightTile == 3 || this.rightTile == 4)) {
                    this.moveStep = -this.moveStep;
                } else if (this.ceilingTile == 3 || this.floorTile == 3 || this.floorTile == 1) {
                    setAction(this.action, true);
                    if (this.ceilingTile != 3) {
                        this.speedY = -this.speedY;
                    }
                }
                // At the end of cooldown the actor returns to homeAction; if it is already there,
                // flagHold is dropped instead.
                if (this.cooldown == 1) {
                    if (this.action != this.homeAction) {
                        setAction(this.homeAction, true);
                    } else {
                        this.flagHold = false;
                    }
                }
                this.lastX = this.xPos;
                break;
            }
        }
    }

    /**
     * Handler for types 11 to 13, which integrate moves without tile checks. Actions 0 and 3
     * become type 18 on contact or landing. Actions 1 and 4 wait for the focus's touch, and
     * actions 2 and 5 home in on it until it is touched or the chase is called off.
     */
    private void updateRope() {
        Actor focus = AnimationController.firstNode();
        switch (this.action) {
            case ACTION_0:
            case ACTION_3: {
                // The touch test here uses AnimationController.nodes[1], not firstNode, and puts
                // that actor into action 5.
                Actor other = AnimationController.nodes[1];
                if (other.collidesWith(this)) {
                    other.setAction(5, true);
                    this.setState((byte) STATE_18);
                    break;
                }
                // Without a floor code 3 or 1 and without a wall code 4 at the facing side, the
                // actor keeps moving; any of them turns it into type 18.
                if (this.floorTile != 3 && this.floorTile != 1 && !touchingSlope(true)) {
                    break;
                }
                this.setState((byte) STATE_18);
                break;
            }
            case ACTION_1:
            case ACTION_4: {
                if (focus.collidesWith(this)) {
                    this.flagWaiting = true;
                    // action + 1 moves 1 to 2 and 4 to 5, the homing actions, with flagWaiting set
                    // so the off-screen path in update keeps calling this method.
                    setAction(this.action + 1, true);
                }
                break;
            }
            case ACTION_2:
            case ACTION_5: {
                if (focus.collidesWith(this)) {
                    GameCanvas.awardBadge(this.type, this.frame);
                    this.setState((byte) STATE_18);
                    GameCanvas.playSound(13, 1);
                    break;
                }
                // Homing runs only while the focus has no cooldown and this actor has no effect;
                // otherwise it falls back to the waiting action below.
                if (focus.cooldown == 0 && this.effect == 0) {
                    // Home in on the focus, speeding up with time
                    if (++this.counter < 4) {
                        this.timer += 3;
                    }

                    int dx = (focus.xPos - this.xPos) - 2048;
                    if (this.counter > 3 && Math.abs(dx) > 8192) {
                        this.timer = 16;
                    }

                    if (dx > 0) {
                        // The step is timer << 7 units, half a pixel per timer unit. From 0, three
                        // ticks raise timer to 9, or 4.5 pixels per tick, and a gap over 32 pixels
                        // (8192 units) sets 16, or 8 pixels per tick. The target sits 8 pixels
                        // left of and 16 pixels above the focus.
                        this.xPos += this.timer << 7;
                    } else if (dx < 0) {
                        this.xPos -= this.timer << 7;
                    }

                    int dy = (focus.yPos - this.yPos) - 4096;
                    if (this.counter > 3 && Math.abs(dy) > 8192) {
                        this.timer = 16;
                    }

                    if (dy > 0) {
                        this.yPos += this.timer << 7;
                    } else if (dy < 0) {
                        this.yPos -= this.timer << 7;
                    }
                    break;
                }
                // The waiting action is restored without reset, so the current position and timer
                // carry over.
                this.flagWaiting = false;
                setAction(this.action - 1, false);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Each action lasts while timer counts from 0 through 11 and then steps on: 0 to 9 in order, 9
     * back to 0, and 10 and 11 alternate. The count restarts only when the animation has a
     * velocities table.
     */
    private void updateTimer() {
        switch (this.action) {
            case ACTION_0:
            case ACTION_2:
            case ACTION_4: {
                if (this.timer++ > 10) {
                    setAction(this.action + 1, true);
                }
                break;
            }
            case ACTION_1:
            case ACTION_3:
            case ACTION_5: {
                if (this.timer++ > 10) {
                    setAction(this.action + 1, true);
                }
                break;
            }
            case ACTION_6:
            case ACTION_7:
            case ACTION_8: {
                if (this.timer++ > 10) {
                    setAction(this.action + 1, true);
                }
                break;
            }
            case ACTION_9: {
                if (this.timer++ > 10) {
                    setAction(ACTION_0, true);
                }
                break;
            }
            case ACTION_10: {
                if (this.timer++ > 10) {
                    setAction(this.action + 1, true);
                }
                break;
            }
            case ACTION_11: {
                if (this.timer++ > 10) {
                    setAction(this.action - 1, true);
                }
                break;
            }
        }
    }

    /**
     * Handler for type 16: on a touch while GameCanvas.projectileTicks is not positive, it passes
     * its position and action to GameCanvas.addItem, runs its effect script and removes itself.
     */
    private void updateShooter() {
        Actor actor = AnimationController.firstNode();

        if (actor.collidesWith(this)) {
            if (GameCanvas.projectileTicks <= 0) {
                GameCanvas.addItem(this.xPos, this.yPos, this.action);
                if (this.effect > 0) {
                    AnimationController.loadScript(this.effect);
                }
                this.clearState();
                GameCanvas.playSound(9, 1);
            }
        }
    }

    /**
     * Handler for type 17; it does nothing while GameCanvas.hintEnabled is set.
     */
    private void checkHit() {
        if (GameCanvas.hintEnabled) {
            return;
        }

        Actor focus = AnimationController.firstNode();
        int bidBackup = focus.cooldown;
        // collidesWith returns false while the caller has cooldown, so the focus's cooldown is
        // zeroed for this test and restored afterwards, letting a touch register during its blink.
        focus.cooldown &= 0;
        if (focus.collidesWith(this)) {
            if (this.effect > 0) {
                AnimationController.loadScript(this.effect);
                this.effect &= 0;
            }
            // A positive action removes the actor. Action 0 turns it into type 18, placed 32
            // pixels above the focus, moving 4 pixels per tick the way the focus faces and 3
            // pixels per tick upward.
            if (this.action > 0) {
                this.clearState();
            } else {
                this.setState((byte) STATE_18);
                this.yPos = focus.yPos - 8192;
                this.moveStep = focus.facingLeft ? -1024 : 1024;
                this.speedY = -768;
            }
        }
        focus.cooldown = bidBackup;
    }

    /**
     * Handler for type 15, active only while spawnType is positive. Touching it in action 0
     * changes it to type 18 with homeAction 1, so recall can respawn it in action 1 at the copied
     * position. Touching it in action 1 sets GameCanvas.stageState to 1 and clears spawnType, so
     * it never fires again.
     */
    private void checkSpawn() {
        if (spawnType <= 0) {
            return;
        }

        Actor focus = AnimationController.firstNode();
        int idBackup = focus.cooldown;
        focus.cooldown &= 0;

        if (focus.collidesWith(this)) {
            Actor other = AnimationController.nodes[1];
            switch (action) {
                case ACTION_0: {
                    if (this.effect == 0) {
                        GameCanvas.lastAction = 20;
                    }
                    // setState keeps flagLock, and recall respawns only when flagLock is set,
                    // using spawnType, homeAction and the spawn arguments set on the next three
                    // lines.
                    setState((byte) STATE_18);
                    this.homeAction = ACTION_1;
                    this.spawnArg1 = focus.spawnArg1;
                    this.spawnArg2 = focus.spawnArg2;
                    if ((focus.type == TYPE_5) && ((focus.action == ACTION_15) || (focus.action == ACTION_11))) {
                        AnimationController.releaseFocus();
                        focus.setAction(0, true);
                    }
                    other.setAction(9, true);
                    // nodes[1] gets action 9 with a counter of 30 when this actor has an effect
                    // and hints are off, otherwise 12.
                    other.counter = (byte) ((effect > 0 && GameCanvas.hintEnabled == false) ? 30 : 12);
                    AnimationController.tickNodes();
                    break;
                }
                case ACTION_1: {
                    GameCanvas.lastAction = -1;
                    setAction(0, true);
                    // spawnType becomes 0, so the guard at the top ignores every later call.
                    this.spawnType &= 0;
                    if (focus.type != TYPE_5) {
                        focus.transition((byte) 5, 7);
                    }
                    other.flagHold = false;
                    AnimationController.facingRight = false;
                    // Clearing the saved value means the focus ends with cooldown 0 instead of its
                    // old value.
                    idBackup &= 0;
                    GameCanvas.stopAllSounds();
                    GameCanvas.playSound(2, 1);
                    GameCanvas.stageState = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        focus.cooldown = idBackup;
    }

    /**
     * Ending step for types 18 and 21, run when their animation ends. An effect script that
     * returns bytes changes the actor to the type, action and flags in bytes 1 to 3 at its current
     * position. Otherwise a set flagLock respawns it from its spawn fields, and a clear one
     * removes it.
     */
    private void recall() {
        if (this.animEnded) {
            if (this.effect > 0) {
                byte[] trigger;
                if ((trigger = AnimationController.loadScript(this.effect)) != null) {
                    // accelY 512 is set after enterState, so it overrides the table value for the
                    // new state.
                    this.enterState(trigger[1], trigger[2], trigger[3], this.xPos, this.yPos);
                    this.accelY = 512;
                    this.effect &= 0;
                    return;
                }
                this.effect &= 0;
            }
            if (this.flagLock != false) {
                // Flags 13 set facingLeft, flagHold and flagWait but leave bit 1 clear, so the
                // respawned actor has flagLock false.
                applySpawn(this.spawnType, this.homeAction, (byte) 13, this.spawnArg1, this.spawnArg2);
            } else {
                this.clearState();
            }
        }
    }

    /**
     * Moves by moveStep and speedY in equal substeps, probing the hit box edges after each one. A
     * probe that finds a wall snaps the position to it and zeroes the remaining step on that axis.
     * Edges not probed during the move are probed one pixel outward at the end, so all four tile
     * codes are set on return.
     */
    public void moveWithCollision() {
        if (this.moveStep == 0 && this.speedY == 0) {
            return;
        }
        // There is one substep per 16 pixels (one tile) of the larger speed, plus one, so no
        // substep can jump a whole tile. For example, speedY 10240 (40 pixels) gives 640 >> 8 = 2,
        // so max is 3 and stepY is 3413.
        int max = Math.max(Math.abs(this.moveStep / 16) >> 8, Math.abs(this.speedY / 16) >> 8);
        max++;
        int stepX = this.moveStep / max;
        int stepY = this.speedY / max;
        // -1 marks an edge as not yet probed, for the final pass below.
        this.leftTile = this.rightTile = this.ceilingTile = this.floorTile = -1;
        // Both sides are probed before moving. A wall on the side of travel zeroes stepX, and a
        // probe that finds one also snaps xPos to it.
        if (this.facingLeft) {
            if (this.probeWallX(-1, false) && stepX < 0) {
                stepX = 0;
            }
            if (this.probeWallX(1, false) && stepX > 0) {
                stepX = 0;
            }
        } else {
            if (this.probeWallX(1, false) && stepX > 0) {
                stepX = 0;
            }
            if (this.probeWallX(-1, false) && stepX < 0) {
                stepX = 0;
            }
        }
        boolean finRes = false;
        for (int i = 0; i < max; i++) {
            this.xPos += stepX;
            // The probe direction follows the sign of moveStep, not of stepX, so a zeroed step
            // still checks the wall it hit.
            if (this.moveStep != 0) {
                finRes = false;
                if (this.moveStep > 0) {
                    finRes = this.probeWallX(1, false);
                } else {
                    finRes = this.probeWallX(-1, false);
                }
                if (finRes) {
                    stepX = 0;
                }
            }
            this.yPos += stepY;
            if (this.speedY == 0) {
                continue;
            }
            finRes = false;
            if (this.speedY > 0) {
                // When another actor's resolveOverlap has set blocked, the downward step is undone
                // and counts as landing, so this actor stays on top of that actor instead of
                // sinking into it.
                if (this.blocked) {
                    this.yPos -= stepY;
                    finRes = true;
                } else {
                    finRes = this.probeWallY(1, false);
                }
            } else {
                finRes = this.probeWallY(-1, false);
            }
            if (finRes != true) {
                continue;
            }
            stepY = 0;
        }
        // The final probes use force, which looks one pixel beyond each edge and records the code
        // without moving the actor. A blocked actor gets floor code 3 without probing.
        if (this.leftTile == -1) {
            this.probeWallX(-1, true);
        }
        if (this.rightTile == -1) {
            this.probeWallX(1, true);
        }
        if (this.ceilingTile == -1) {
            this.probeWallY(-1, true);
        }
        if (this.floorTile == -1) {
            if (this.blocked) {
                this.floorTile = 3;
            } else {
                this.probeWallY(1, true);
            }
        }
    }

    /**
     * Steps one frame. At the end of a sequence it loops to index 0, or with flagPending stays on
     * the last index, and sets animEnded on each pass over the end.
     */
    private void advanceFrame() {
        if (this.frame == -1 || this.animation.sequences == null) {
            return;
        }
        // Advance frame index and check loop bounds
        this.frameIndex++;
        if (this.frameIndex >= this.animation.sequences[this.animId].length) {
            // A pending actor stays on the last frame, otherwise loop back to frame 0.
            if (this.flagPending != true) {
                this.frameIndex = 0;
            } else {
                this.frameIndex--;
            }

            // animEnded stays set until the next setAction, so handlers can test it on any later
            // tick.
            this.animEnded = true;
        }
        // Update the actual frame ID
        this.frame = this.animation.getValue(this.animId, this.frameIndex);
    }

    /**
     * Called on the actor returned by AnimationController.firstNode() with the actor it touched.
     * It is ignored during cooldown and, for type 5, in actions 8 and 17.
     */
    void onCollide(Actor actor) {
        if (this.cooldown != 0) {
            return;
        }
        if (this.type == TYPE_5) {
            if ((this.action == ACTION_8) || (this.action == ACTION_17)) {
                return;
            }
        }
        // faceDirection(true) faces left, so this turns the actor to face the other one.
        faceDirection(actor.xPos < this.xPos);

        switch (this.type) {
            case TYPE_0: {
                switch (this.action) {
                    case ACTION_0: //fall through;
                    case ACTION_6: {
                        setAction(ACTION_2, true);
                        return;
                    }
                    case ACTION_1: //fall through;
                    case ACTION_7: {
                        setAction(ACTION_5, true);
                        return;
                    }
                    case ACTION_3: {
                        // Switches without reset, keeping the velocity: before frameIndex 15 it
                        // goes to action 4, later to action 2.
                        setAction((this.frameIndex < 15) ? ACTION_4 : ACTION_2, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Type 2 loses a life and gets 20 ticks of cooldown while more than one life remains
            // and it is not in action 5. Otherwise it falls into the type 1 and type 3 handling,
            // ending as type 5 action 14.
            case TYPE_2: {
                if (GameCanvas.lives > 1 && this.action != ACTION_5) {
                    GameCanvas.lives--;
                    this.cooldown = 20;
                    GameCanvas.playSound(8, 1);
                    break;
                }
                //fall through;
            }
            case TYPE_1: {
                if (this.action == ACTION_3) {
                    setAction(ACTION_4, true);
                    this.frameIndex = 2;
                    this.speedY = 0;
                    break;
                }
                //fall through;
            }
            case TYPE_3: {
                transition((byte) 5, 14);
                break;
            }
            // Type 5 releases any focus it was carrying and enters action 14, where updateRider
            // deducts the life.
            case TYPE_5: {
                AnimationController.releaseFocus();
                setAction(ACTION_14, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills frameData through readFrameInfo with the true flag for the current frame and facing;
     * collidesWith uses this box for the other actor.
     */
    byte[] getFrameBytes() {
        animation.readFrameInfo(this.frameData, true, this.frame, this.facingLeft);
        return this.frameData;
    }

    /**
     * Returns the shared hitBox array, which setAction refreshes on every action change.
     */
    byte[] getHitBox() {
        if (this.hitBox == null) {
            animation.readFrameInfo(this.hitBox, false, this.frame, facingLeft);
        }
        return this.hitBox;
    }

    /**
     * Makes id both the action and the animation sequence, always clears animEnded, and ends by
     * reading the hit box for the new frame and facing. A negative id sets frame, frameIndex,
     * action and animId to -1, which stops update before movement.
     */
    void setAction(int id, boolean reset) {
        this.animEnded = false;
        if (id < 0) {
            this.frameIndex = this.frame = this.action = this.animId = -1;
        } else {
            this.animId = id;
            this.action = id;
            this.frameIndex = 0;
            this.frame = this.animation.getValue(id, 0);

            // With reset, velocity comes from the animation's velocities table, four values per
            // action in the order accelX, accelY, moveStep, speedY; for example, action 3 reads
            // velocities[12] to velocities[15]. Without reset, the current velocity and timer carry
            // over. That is why callers that flip direction negate moveStep themselves.
            if (reset) {
                if (this.animation.velocities != null) {
                    // timer restarts only when a velocities table exists, so the tick counts in the
                    // handlers start from 0 only for such animations.
                    this.timer = 0;
                    int len = id << 2;
                    this.accelX = this.animation.velocities[len++];
                    this.accelY = this.animation.velocities[len++];
                    this.moveStep = this.animation.velocities[len++];
                    this.speedY = this.animation.velocities[len++];

                    // Adjust for facing Direction
                    if (this.facingLeft == true) {
                        this.accelX = -this.accelX;
                        this.moveStep = -this.moveStep;
                    }
                }
            }
            // flagPending is cleared only for a non-negative id, so a held last frame is released
            // by any real action change.
            this.flagPending = false;
        }
        this.animation.readFrameInfo(this.hitBox, false, this.frame, this.facingLeft);
    }

    /**
     * Starts action 8 with given speeds and no horizontal acceleration. Positive moveStep is
     * negated when facing right, so it moves the actor against its facing; for example, 1024 while
     * facing right gives -1024.
     */
    void launch(int moveStep, int speedY, int accelY) {
        setAction(8, true);
        this.accelX = 0;
        this.accelY = accelY;
        this.moveStep = facingLeft ? moveStep : -moveStep;
        this.speedY = speedY;
    }

    /**
     * Converts a speed to pixels and keeps the part above 21. For example, 8192 gives 32 - 21 =
     * 11, so pendingDrift becomes 5 and sound 12 plays. peakSpeed is always cleared.
     */
    private void applyCharge(int chargeAmount) {
        int impact = chargeAmount >> 8;
        impact -= 21;
        if (impact > 0) {
            AnimationController.pendingDrift = (impact >> 1);
            GameCanvas.playSound(12, 1);
        }
        this.peakSpeed &= 0;
    }

    /**
     * Changes type at action 0 in place. Flags 13 set facingLeft, flagHold and flagWait, and 2 is
     * added to keep flagLock. Types in enterState's list, such as 18 and 21, still end up facing
     * right.
     */
    public void setState(byte type) {
        enterState(type, (byte) 0, (byte) (0x000d + (this.flagLock == true ? 2 : 0)), this.xPos, this.yPos);
    }

    /**
     * With flagLock and effect cleared, the type 21 actor is removed by recall once its animation
     * ends, instead of respawning or running a script.
     */
    public void resetState() {
        this.flagLock = false;
        this.effect &= 0;
        setState((byte) STATE_21);
    }

    /**
     * Changes type in place. Flags 12 plus the facing bit keep the facing and set flagHold and
     * flagWait, while clearing flagLock and flagDone. Type 5 then gets turnSpeed to match its
     * facing, and the position is sent to AnimationController.sendInput.
     */
    private void transition(byte imp, int action) {
        enterState(imp, (byte) action, (byte) (0x000c + (this.facingLeft ? 1 : 0)), this.xPos, this.yPos);
        if (imp == TYPE_5) {
            this.turnSpeed = this.facingLeft ? -44 : 44;
        }
        AnimationController.sendInput(this.xPos, this.yPos);
        GameCanvas.playSound(9, 1);
    }

    /**
     * Switches to the type stored at itemSlots[selectedSlot] when a slot is selected and it
     * differs from the current type; otherwise falls back to type 5 action 7. moveStep is cleared
     * afterwards, overriding the table speed.
     */
    private void applyTableState() {
        int index = GameCanvas.selectedSlot;
        byte imp;
        if (index >= 0 && (imp = GameCanvas.itemSlots[index]) != this.type) {
            transition(imp, 0);
        } else {
            transition((byte) 5, 7);
        }
        this.moveStep &= 0;
    }

    /**
     * Links this actor's groupId to the given actor as its partnerId. This happens only when no
     * focus is held or the focus shares this group, and only when the given actor is close enough
     * horizontally and stands between this actor's top and its own bottom.
     */
    private void linkPartner(Actor player) {
        Actor focus = AnimationController.focus;
        if (focus != null) {
            if (focus.groupId != groupId) {
                return;
            }
        }
        // The ^ is true when the given actor faces away from this one. The shift by 7 then doubles
        // the pixel gap, halving the reach from 35 pixels to 17. For example, 20 pixels away
        // facing away gives 40 and fails, while facing toward gives 20 and passes.
        if (Math.abs((player.xPos - this.xPos) >> (((player.xPos > xPos) ^ (player.facingLeft)) ? 7 : 8)) > 35) {
            return;
        }
        // Despite its name, width is the vertical pixel gap from this actor down to the given
        // actor. It must be at least 0 and at most the given actor's bottom offset minus this
        // actor's top offset.
        int width = (player.yPos >> 8) - (this.yPos >> 8);
        if (width <= player.getHitBox()[BOX_BOTTOM] - this.hitBox[BOX_TOP] && width >= 0) {
            player.partnerId = groupId;
        }
    }

    /**
     * Probes at the leading edge, one pixel below the feet in action 0 or one above the top
     * otherwise. A block 3 there means no turn. Anything else flips facing and restarts the action
     * with reset, so the actor turns back at a ledge or where a ceiling ends.
     */
    private boolean turnIfBlocked() {
        int cellX = (this.xPos >> 8) + this.hitBox[this.facingLeft ? BOX_LEFT : BOX_RIGHT];
        int cellY = (this.yPos >> 8) + (this.action == ACTION_0 ? this.hitBox[BOX_BOTTOM] + 1 : this.hitBox[BOX_TOP] - 1);
        if (GameCanvas.blockAtPixel(cellX, cellY) == 3) {
            return false;
        }
        this.facingLeft = (this.facingLeft == true) ? false : true;
        setAction(this.action, true);
        return true;
    }

    /**
     * Does nothing while GameCanvas.timer is positive. When it has run out, h true changes to type
     * 5 action 7 and returns true; otherwise the actor loses a life.
     */
    private boolean checkTimeout(boolean h) {
        if (GameCanvas.timer > 0) {
            return false;
        }
        if (h) {
            transition((byte) 5, 7);
            this.turnSpeed = this.facingLeft ? -44 : 44;
            return true;
        }
        // Lives are decremented before the test, so the last remaining life leads to type 5 action
        // 17, and any other count refills the timer to 80 and returns false.
        if (--GameCanvas.lives <= 0) {
            transition((byte) 5, 17);
            return true;
        }
        this.cooldown = 20;
        GameCanvas.timer = 80;
        GameCanvas.playSound(8, 1);
        return false;
    }

    /**
     * Reports a touch to the first node. Then, if the floor code is 1 or a target is found, it
     * changes the actor to type 21 and returns true. With the -1 passed here, tryNewBehavior first
     * disables the action, and setState then replaces it.
     */
    private boolean checkTimeoutPending(int type) {
        Actor actor = AnimationController.firstNode();
        if (actor.collidesWith(this) == true) {
            actor.onCollide(this);
        }
        if (tryNewBehavior(type)) {
            setState((byte) STATE_21);
            return true;
        }
        return false;
    }

    /**
     * m true means face left. It flips facing and turnSpeed and reports whether a turn happened;
     * moveStep is not changed, so callers restart with reset or negate it themselves.
     */
    private boolean faceDirection(boolean m) {
        if (this.facingLeft != m) {
            this.facingLeft ^= true;
            this.turnSpeed = -this.turnSpeed;
            return true;
        }
        return false;
    }

    /**
     * Scans the map column at the left or right box edge from the bottom row up to the row one
     * pixel below the top. The first cell of value 3 is a hit, and it counts as 4 when the cell
     * above it in range is also 3. Without force a hit snaps xPos to the wall when moving that
     * way; with force the column is one pixel further out and nothing moves.
     */
    private boolean probeWallX(int direction, boolean force) {
        int offsetX = this.xPos >> 8;
        int val1 = 0;
        if (direction == -1) {
            offsetX += this.hitBox[BOX_LEFT];
            if (force == true) {
                offsetX--;
            }
        } else if (direction == 1) {
            offsetX += this.hitBox[BOX_RIGHT];
            if (force == true) {
                offsetX++;
            }
        }
        // Java division rounds toward zero, so pixel -5 would map to cell 0. The guard gives cell
        // -1 for any negative pixel instead.
        int mapCellX = offsetX < 0 ? -1 : offsetX / 16;
        int mapCellZ0 = ((this.yPos >> 8) + this.hitBox[BOX_TOP] + 1) / 16;
        int mapCellZ1 = ((this.yPos >> 8) + this.hitBox[BOX_BOTTOM]) / 16;
        // Scanning from the bottom up finds the lowest solid cell first, which is the one the
        // stacked-cell test looks above.
        for (int i = mapCellZ1; i >= mapCellZ0; i--) {
            val1 = GameCanvas.blockAtCell(mapCellX, i);
            if (val1 != 3) {
                continue;
            }
            // Two solid cells stacked make a wall (4)
            if (i != mapCellZ0 && GameCanvas.blockAtCell(mapCellX, i - 1) == 3) {
                val1 = 4;
            }
            if (force != true) {
                if (direction == -1 || direction == 0 && this.facingLeft) {
                    if (this.moveStep < 0) {
                        // The left edge is placed on the first pixel of the next column. For
                        // example, cell 5 with hitBox[BOX_LEFT] of -10 gives x 106 pixels, which puts the
                        // left edge at 96.
                        this.xPos = ((mapCellX + 1) * 16 - this.hitBox[BOX_LEFT]) << 8;
                    }
                } else if (this.moveStep > 0) {
                    // The right edge is placed on the last pixel before the wall column. For
                    // example, cell 5 with hitBox[BOX_RIGHT] of 10 gives x 69 pixels, putting the
                    // right edge at 79.
                    this.xPos = ((mapCellX * 16 - 1) - this.hitBox[BOX_RIGHT]) << 8;
                }
                force = true;
            }
            break;
        }
        // A non-forced probe that hits sets force here, so the code is recorded. A miss without
        // force records nothing and leaves -1 for moveWithCollision's final pass.
        if (force != false) {
            if (direction == -1) {
                this.leftTile = (byte) val1;
            } else if (direction == 1) {
                this.rightTile = (byte) val1;
            }
        }
        return val1 == 3 || val1 == 4;
    }

    /**
     * Scans the map row at the box top or bottom across the box width for a tile of value 3 or 1.
     * A floor hit snaps the box bottom onto the row above and stops downward speed. A ceiling hit
     * either slides the actor around a corner or snaps it below the row. With f true the row is
     * one pixel further out and only the code is recorded.
     */
    private boolean probeWallY(int direction, boolean f) {
        int mapSizeX = 16;
        int pixelX = this.xPos >> 8;
        int mapCellX0 = (pixelX + this.hitBox[BOX_LEFT]) / mapSizeX;
        int mapCellX1 = (pixelX + this.hitBox[BOX_RIGHT]) / mapSizeX;
        int offsetY = 0;
        int val1 = 0;
        if (direction == -1) {
            offsetY = ((this.yPos >> 8) + this.hitBox[BOX_TOP]);
            if (f == true) {
                offsetY--;
            }
        } else {
            offsetY = ((this.yPos >> 8) + this.hitBox[BOX_BOTTOM]);
            if (f == true) {
                offsetY++;
            }
        }
        offsetY /= mapSizeX;
        for (int i = mapCellX0; i <= mapCellX1; i++) {
            // This scan reads GameCanvas.tileAtCell, while the wall and corner checks read
            // blockAtCell and blockAtPixel, so floor and ceiling codes can include 1.
            val1 = GameCanvas.tileAtCell(i, offsetY);
            if (val1 != 3) {
                if (val1 != 1) {
                    continue;
                }
            }
            if (f != true) {
                if (direction != -1) {
                    // The bottom edge lands on the last pixel above the row. For example, row 10
                    // with hitBox[BOX_BOTTOM] of 0 gives y 159 pixels. Only downward speed is
                    // cleared, so an upward speed is kept.
                    this.yPos = (offsetY * 16 - 1 - this.hitBox[BOX_BOTTOM]) << 8;
                    if (this.speedY > 0) {
                        this.speedY &= 0;
                    }
                } else {
                    int headY = (this.yPos >> 8) + this.hitBox[BOX_TOP];
                    // For actors with groupId up to 1, when the pixel straight above the center is
                    // not block 3, only a corner is hit. The actor then moves sideways so that the
                    // blocked side's edge sits inside the center pixel's column, rather than
                    // stopping.
                    if (this.groupId <= 1 && GameCanvas.blockAtPixel(pixelX, headY) != 3) {
                        // Head hits only a corner: slide sideways around it
                        int v6 = pixelX - pixelX % mapSizeX;
                        if (GameCanvas.blockAtPixel(pixelX + this.hitBox[BOX_LEFT], headY) == 3) {
                            this.xPos = v6 - this.hitBox[BOX_LEFT] + 1;
                        } else {
                            this.xPos = v6 + 16 - this.hitBox[BOX_RIGHT] - 1;
                        }
                        this.xPos <<= 8;
                    } else {
                        // A full ceiling hit puts the box top on the first pixel of the next row
                        // down and clears all vertical speed.
                        this.yPos = ((offsetY + 1) * mapSizeX - this.hitBox[BOX_TOP]) << 8;
                        this.speedY &= 0;
                    }
                }
                f = true;
            }
            break;
        }
        if (f != false) {
            if (direction == -1) {
                this.ceilingTile = (byte) val1;
            } else {
                this.floorTile = (byte) val1;
            }
        }
        return val1 == 3 || val1 == 1;
    }

    /**
     * Lets the focus stand on this actor. It does nothing unless the boxes overlap horizontally
     * and the focus is not lower. For types 9 and 10, a focus above the box top is caught or has
     * its fall limited. A focus at or below the top is carried sideways, lifted, moved out of
     * ceiling blocks and marked blocked.
     */
    private void resolveOverlap(Actor focus) {
        int pixelX = (focus.xPos - this.xPos) >> 8;
        byte[] focusBox = focus.getHitBox();

        if (pixelX > this.hitBox[BOX_RIGHT] - focusBox[BOX_LEFT] || pixelX < this.hitBox[BOX_LEFT] - focusBox[BOX_RIGHT]) {
            return;
        }
        int focusYPos = focus.yPos >> 8;
        int thisYPos = this.yPos >> 8;

        // A focus whose pixel y is lower than this actor's is never adjusted.
        if (focusYPos > thisYPos) {
            return;
        }
        // At exactly the same pixel height, only a type 5 focus in action 6 or 7 is handled.
        if (focusYPos == thisYPos && (focus.type != TYPE_5 || focus.action != ACTION_7 && focus.action != ACTION_6)) {
            return;
        }
        // Top edge of this actor's box in fixed-point units; hitBox[BOX_TOP] is the top offset in
        // pixels.
        int topY = this.yPos + (this.hitBox[BOX_TOP] << 8);

        // Here the focus is above the top edge. For types 9 and 10, a slow focus is placed on the
        // top when this actor moving down would close the gap within one tick. A faster focus that
        // will still overlap next tick has its speed cut so it stops one pixel above this actor's
        // position.
        if (focus.yPos < topY) {
            if (this.type == TYPE_9 || this.type == TYPE_10) {
                if (focus.speedY < 4096) {
                    if (this.speedY > 0 && focus.speedY < 256 && topY - focus.yPos - 256 < this.speedY) {
                        focus.yPos = topY;
                        focus.blocked = true;
                    }
                    return;
                }
                int nextPixelX = (focus.xPos + focus.moveStep - this.xPos) >> 8;
                if (nextPixelX > this.hitBox[BOX_RIGHT] - focusBox[BOX_LEFT] || nextPixelX < this.hitBox[BOX_LEFT] - focusBox[BOX_RIGHT]) {
                    return;
                }
                if (focus.yPos + focus.speedY > this.yPos) {
                    focus.speedY = this.yPos - focus.yPos - 256;
                }
            }
            return;
        }

        // Carry the focus along with this actor's horizontal movement
        int deltaX = this.xPos - this.lastX;
        int focus_pixelX = focus.xPos >> 8;
        // The carry is undone when the focus's leading edge would enter a block 3 at its feet or
        // its top.
        if (deltaX != 0) {
            focus.xPos += deltaX;
            int edgeX = focus_pixelX + focus.hitBox[(deltaX > 0) ? BOX_RIGHT : BOX_LEFT];
            if ((GameCanvas.blockAtPixel(edgeX, focusYPos) == 3)
                    || (GameCanvas.blockAtPixel(edgeX, focusYPos + focus.hitBox[BOX_TOP]) == 3)) {
                focus.xPos -= deltaX;
            }
        }

        // The focus rises at most 8 pixels (2048 units) per call, and snaps to the top edge once
        // within that distance.
        if (focus.yPos - topY > 2048) {
            focus.yPos -= 2048;
        } else {
            focus.yPos = topY;
        }

        focus_pixelX = focus.xPos >> 8;
        int focus_pixelY = focusYPos + focus.hitBox[BOX_TOP];
        byte isFocusedA = GameCanvas.blockAtPixel(focus_pixelX + focusBox[BOX_LEFT], focus_pixelY);
        byte isFocusedB = GameCanvas.blockAtPixel(focus_pixelX + focusBox[BOX_RIGHT], focus_pixelY);

        // If both top corners of the focus are in block 3, it is pushed below this actor by the
        // box height plus one pixel. For example, a top of -20 and a bottom of 0 move it 21 pixels
        // down.
        if (isFocusedA == 3 || isFocusedB == 3) {
            if (isFocusedA == 3 && isFocusedB == 3) {
                focus.yPos += (this.hitBox[BOX_BOTTOM] - this.hitBox[BOX_TOP] + 1) << 8;
                return;
            }
            int mapCellSizeX = 16;
            byte edge = focusBox[isFocusedA == 3 ? 0 : 2];
            int edgeX = focus_pixelX + edge;
            // When one corner is blocked, index starts one pixel into the next column on the open
            // side and moves a whole column at a time until it finds a pixel that is not block 3.
            // The focus edge is then placed there.
            int index = edgeX - edgeX % mapCellSizeX + (isFocusedA == 3 ? mapCellSizeX + 1 : -1);
            final int offsetX = (isFocusedA == 3) ? -mapCellSizeX : mapCellSizeX;
            while (GameCanvas.blockAtPixel(index, focus_pixelY) == 3) {
                index -= offsetX;
            }
            focus.xPos = (index - edge) << 8;
        }
        // speedY of 25 keeps moveWithCollision from returning early, so its blocked branch runs
        // and gives the focus floor code 3.
        focus.blocked = true;
        if (focus.speedY == 0) {
            focus.speedY = 25;
        }
    }

    /**
     * When the focus is within one box height vertically, it is pushed out sideways to the
     * matching box edge. It moves 8 pixels (2048 units) per call, offset against its own moveStep,
     * or snaps to the edge when closer.
     */
    private void pushApart(Actor focus) {
        if (Math.abs(this.yPos - focus.yPos) > (this.hitBox[BOX_BOTTOM] - this.hitBox[BOX_TOP]) << 8) {
            return;
        }
        if (this.xPos > focus.xPos) { // focus on the left
            int r4 = this.xPos + ((this.hitBox[BOX_LEFT] - focus.hitBox[BOX_RIGHT]) << 8);
            if (focus.xPos > r4) {
                if (focus.xPos - r4 > 2048) {
                    focus.xPos -= 2048 + focus.moveStep;
                } else {
                    focus.xPos = r4;
                }
            }
        } else { // focus on the right
            int r3 = this.xPos + ((this.hitBox[BOX_RIGHT] - focus.hitBox[BOX_LEFT]) << 8);
            if (focus.xPos < r3) {
                if (r3 - focus.xPos > 2048) {
                    focus.xPos += 2048 - focus.moveStep;
                } else {
                    focus.xPos = r3;
                }
            }
        }
    }

    /**
     * The test uses the caller's cooldown, not the other actor's, and fails while any script runs.
     * It compares the other actor's frameData box with the caller's hitBox.
     */
    boolean collidesWith(Actor actor) {
        if (this.cooldown > 0 || AnimationController.scriptPos >= 0) {
            return false;
        } else {
            return overlapsBox(actor.xPos, actor.yPos, actor.getFrameBytes(), 0);
        }
    }

    /**
     * Target boxes whose left and right are equal never overlap. Otherwise this is an inclusive
     * box test in pixels relative to this actor, with padding widening this box on every side. For
     * example, target offsets -5 to 5 at sx 12 overlap a right edge of 7, since 12 - 5 <= 7.
     */
    private boolean overlapsBox(int px, int py, byte[] target, int padding) {
        if (target[BOX_LEFT] == target[BOX_RIGHT]) {
            return false;
        }
        byte[] sourceBox = getHitBox();
        int sx = (px - this.xPos) >> 8;
        int sy = (py - this.yPos) >> 8;

        if (sx + target[BOX_LEFT] <= sourceBox[BOX_RIGHT] + padding) {
            if (sy + target[BOX_TOP] <= sourceBox[BOX_BOTTOM] + padding) {
                if (sx + target[BOX_RIGHT] >= sourceBox[BOX_LEFT] - padding) {
                    if (sy + target[BOX_BOTTOM] >= sourceBox[BOX_TOP] - padding) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasSideways(int m) {
        return (m & MainMidlet.KEYS_SIDEWAYS) != 0;
    }

    /**
     * KEYS_LEFT is a subset of KEYS_SIDEWAYS. Callers pass this result to faceDirection, so of the
     * movement keys these are the ones that face left.
     */
    private boolean hasLeft(int m) {
        return (m & MainMidlet.KEYS_LEFT) != 0;
    }

    /**
     * Key 1 and key 3 count as jump as well as diagonal, so handlers check hasJump before the
     * diagonal tests where both apply.
     */
    private boolean hasJump(int m) {
        return (m & (MainMidlet.KEYS_UP | MainMidlet.MASK_NUM1 | MainMidlet.MASK_NUM3)) != 0;
    }

    /**
     * Includes '1', which callers also test on its own to choose facing.
     */
    private boolean hasDiagonal(int m) {
        return (m & (MainMidlet.MASK_NUM1 | MainMidlet.MASK_NUM3)) != 0;
    }

    private boolean hasDown(int m) {
        return (m & MainMidlet.KEYS_DOWN) != 0;
    }

    private boolean hasFire(int m) {
        return (m & MainMidlet.KEYS_FIRE) != 0;
    }

    /**
     * Reads the side code the last moveWithCollision recorded at the facing side. With b false a
     * code of 3 or 4 counts; with b true only 4 does.
     */
    private boolean touchingSlope(boolean b) {
        if (b) {
            return (this.facingLeft && this.leftTile == 4 || !this.facingLeft && this.rightTile == 4) == true;
        } else {
            return (this.facingLeft && (this.leftTile == 3 || this.leftTile == 4) || !this.facingLeft && (this.rightTile == 3 || this.rightTile == 4)) == true;
        }
    }

    /**
     * Floor code 1 reports true without changing anything, and an actor with cooldown reports
     * false. Otherwise a target from AnimationController.findTarget makes the actor face it and
     * start the given action with reset.
     */
    private boolean tryNewBehavior(int mode) {
        if (this.floorTile == 1) {
            return true;
        }
        if (this.cooldown > 0) {
            return false;
        }
        Actor actor = AnimationController.findTarget(this);
        if (actor == null) {
            return false;
        } else {
            faceDirection(actor.xPos < this.xPos);
        }
        setAction(mode, true);
        return true;
    }

    /**
     * Uses the low six bits of the clock (0 to 63), so the chance is (63 - threshold) / 64. For
     * example, threshold 32 gives 31 of 64. Calls within the same millisecond return the same
     * result.
     */
    private boolean randomChance(int threshold) {
        return (System.currentTimeMillis() & 0x3f) > threshold;
    }

    /**
     * Positive offsets widen the box tested against the screen by that many pixels on each side.
     * Horizontally the screen runs from 0 to screenWidth; vertically it runs from
     * GameCanvas.topBarHeight to screenHeight, relative to AnimationController.posX and posY.
     */
    private boolean inScreenRange(int offsetX, int offsetY) {
        int screenOffset = (this.xPos >> 8) - AnimationController.posX;
        if (screenOffset + this.hitBox[BOX_RIGHT] + offsetX >= 0) {
            if (screenOffset + this.hitBox[BOX_LEFT] - offsetX <= MainMidlet.screenWidth) {
                screenOffset = (this.yPos >> 8) - AnimationController.posY;
                if (screenOffset + this.hitBox[BOX_BOTTOM] + offsetY >= GameCanvas.topBarHeight) {
                    if (screenOffset + this.hitBox[BOX_TOP] - offsetY <= MainMidlet.screenHeight) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
