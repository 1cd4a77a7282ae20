/*
 * Drives two kinds of enemy, types 8 and 9, as per-frame state machines in update, where the
 * current state and its numeric parameters from getStateParam decide movement and attacks. Type 8
 * rises above the player, hovers 5120 position units to one side, dives onto a snapshot of the
 * player's position, then slows and either waits again or flies back to its spawn point. Type 9
 * chases and attacks, and with config[10] equal to 6 runs a boss sequence whose health, static
 * timeLimit and static alertPlayed flag are shared between update, handleMessage and
 * dispatchEvent. handleMessage reacts to scripted messages, dispatchEvent applies teleports and
 * hits, and draw adds a health bar over the sprite.
 */
import javax.microedition.lcdui.Graphics;

// Scripted enemy creatures (types 8 and 9)
public class Creature extends MapActor {
    /**
     * Lowered by damage in dispatchEvent; at 0 or below the creature takes its death path, and
     * drawHealthBar scales its fill by health / maxHealth.
     */
    int health; // Creature health/energy
    /**
     * Must be non-zero for a bar to appear, because draw checks it before drawHealthBar divides by
     * it.
     */
    int maxHealth; // Maximum health
    int attackDamage; // Damage its attacks deal
    /**
     * Set to 100 after a survived hit and lowered by the frame time at the end of every update;
     * hits are ignored while it is 0 or more.
     */
    public int cooldown; // Cooldown timer

    /**
     * Static, so every creature shares it: message 223 raises it to 4000, message 227 resets it to
     * 2000, and state 222 waits until age passes it.
     */
    private static int timeLimit = 2000; // Time limit for boss fight phases
    /**
     * Static and set once the low-health boss text has been shown, so later 227 messages to any
     * creature skip that text.
     */
    static boolean alertPlayed;

    /**
     * Runs once per frame: the type and state pick one branch, which may call setState or set
     * overrideState; afterwards inFront and cooldown are refreshed for both types.
     */
    public void update() {
        updated = true;
        tickAge();

        switch (type) {
            case 8:
                switch (state) {
                    case 0: // Wait for the player to enter the area
                        computeBox();
                        if (MapActor.isPlayerInsideRect()) {
                            setState(141);
                        }
                        break;
                    case 4: { // Dive toward the anchor
                        // Planar distance to the dive target; 0 is replaced with 5120 so the
                        // division below cannot divide by zero.
                        int ref = MapActor.approxDistance(anchorX - posX, anchorY - posY);
                        if (ref == 0) {
                            ref = 5120;
                        }
                        // Vertical step toward the floor height 1280 + savedPos, scaled by the
                        // speed parameter over the remaining planar distance, so less distance
                        // gives a steeper step. Example: trackPos 8960, savedPos 1280, speed 256,
                        // ref 5120 gives (1280 - 8960 + 1280) * 256 / 5120 = -320.
                        pendingMove = (1280 - trackPos + savedPos) * getStateParam(3) / ref;
                        // Clamps the step so it never falls faster than -5000.
                        if (pendingMove <= -5000) {
                            pendingMove = -5000;
                        }
                        trackPos += MapActor.passThrough(pendingMove);
                        // Stops at the floor height, or when the step has rounded to 0, snapping
                        // exactly to it; phase then holds the recovery time from parameter 2,
                        // counted down at the end of the type 8 branch.
                        if (trackPos <= 1280 + savedPos || pendingMove == 0) {
                            trackPos = 1280 + savedPos;
                            setState(143);
                            velocity = 768;
                            phase = getStateParam(2);
                        } else {
                            // Planar steering stops within 2560 of the target, so only the
                            // vertical drop continues.
                            if (ref >= 2560) {
                                moveToward(anchorX, anchorY);
                            }
                            // Adds the value 2 to the collision mask before the contact push,
                            // where type 9 assigns 2 outright.
                            MapActor.collideMask |= 2L;
                            pushNearby(getAttackDamage());
                        }
                        break;
                    }
                    case 5: // Delay countdown
                        // While phase is still positive, state 143 is requested through
                        // overrideState.
                        if (phase > 0) {
                            overrideState = 143;
                        }
                        break;
                    case 15: { // Return to the spawn anchor
                        // After respawn this target is the config spawn point at height savedPos
                        // 0.
                        int targetX = anchorX;
                        int targetY = anchorY;
                        int targetZ = savedPos;
                        moveToward(targetX, targetY);
                        // Both gaps are taken in whole units by shifting right by 8: dy is the
                        // planar distance and dx the height gap.
                        int dy = MapActor.approxDistance(targetX - posX, targetY - posY) >> 8;
                        int dx = targetZ - trackPos >> 8;
                        boolean arrived;
                        if (dy != 0 || dx != 0) {
                            // The angle between the two gaps splits the speed into velocity (sine
                            // part) and pendingMove (cosine part), both shifted back by 8; with a
                            // speed parameter of 0 the previous values carry over.
                            int angle = GameCanvas.degreesFromFixed(GameCanvas.atan2Fixed(dy, dx));
                            int speed = getStateParam(3);
                            if (speed != 0) {
                                int moveAmount = MapActor.passThrough(speed);
                                velocity = GameCanvas.sinFixed(angle) * moveAmount >> 8;
                                pendingMove = GameCanvas.cosFixed(angle) * moveAmount >> 8;
                            }
                            trackPos += MapActor.passThrough(pendingMove);
                            int posDiff = targetX - posX;
                            // Arrival is when the x gap is smaller than one frame's planar
                            // velocity or the height has reached the target; position and height
                            // then snap to the anchor before state 0.
                            if (Math.abs(posDiff) < velocity || trackPos <= targetZ) {
                                posX = targetX;
                                posY = targetY;
                                trackPos = targetZ;
                                arrived = true;
                            } else {
                                arrived = false;
                            }
                        } else {
                            arrived = false;
                        }
                        if (arrived) {
                            setState(0);
                        }
                        break;
                    }
                    case 141: // Rise above the player
                        faceToward(GameCanvas.player.posX, posY);
                        // Climbs 1024 per frame until 7680 above the player's height, then clamps
                        // there and starts hovering.
                        if (trackPos < 7680 + GameCanvas.player.trackPos) {
                            pendingMove = 1024;
                            trackPos += MapActor.passThrough(pendingMove);
                            break;
                        }
                        trackPos = 7680 + GameCanvas.player.trackPos;
                        pendingMove = 0;
                        setState(142);
                        break;
                    case 142: { // Hover at a distance from the player
                        // Leaving the area sends the creature home through respawn instead of
                        // hovering.
                        if (!MapActor.isInsideBox(GameCanvas.player.posX, GameCanvas.player.posY, computeBox())) {
                            respawn();
                            break;
                        }
                        MapActor player = GameCanvas.player;
                        int speed = getStateParam(3);
                        int distX = player.posX - posX;
                        // Holds a horizontal gap of 5120: too close backs away, too far closes in,
                        // within one speed step of 5120 it stops. Example: speed 256 and distX
                        // 3000 gives |3000 - 5120| = 2120 >= 256, so velocity -256 and approach 0.
                        boolean tooClose = Math.abs(distX) < 5120;
                        faceToward(player.posX, posY);
                        int approach;
                        if (Math.abs(Math.abs(distX) - 5120) >= speed) {
                            velocity = tooClose ? -speed : speed;
                            approach = tooClose ? 0 : 1;
                        } else {
                            velocity = 0;
                            approach = 2;
                        }
                        // The dive starts only after the hover has lasted parameter 2 and the
                        // creature is not closing in; the player's position and height plus 1280
                        // are snapshotted as the target.
                        if (age >= getStateParam(2) && approach != 1) {
                            anchorX = GameCanvas.player.posX;
                            anchorY = GameCanvas.player.posY;
                            savedPos = GameCanvas.player.trackPos + 1280;
                            moveToward(anchorX, anchorY);
                            setState(4);
                        }
                        break;
                    }
                    case 143: // Slow down after the dive
                        // Brakes by 32 per frame from the 768 set at the end of the dive, so it
                        // stops after 24 frames.
                        velocity -= 32;
                        if (velocity < 0) {
                            velocity = 0;
                        }
                        // Once the recovery countdown drops below 0, it waits again if the player
                        // is still in its area, otherwise it flies home.
                        if (phase < 0) {
                            computeBox();
                            if (MapActor.isPlayerInsideRect()) {
                                setState(0);
                            } else {
                                respawn();
                            }
                        }
                        break;
                }
                // Counts down by the frame time in every type 8 state.
                phase -= GameCanvas.frameDeltaMs;
                break;

            case 9:
                switch (state) {
                    case 0: // Wait for the player to enter the area
                        computeBox();
                        if (MapActor.isPlayerInsideRect()) {
                            setState(1);
                        }
                        break;
                    case 1: // Chase the player
                        // Fixed chase speed of 256; engageTarget takes over once the player is
                        // close enough.
                        velocity = 256;
                        if (!engageTarget()) {
                            moveToward(GameCanvas.player.posX, GameCanvas.player.posY);
                        }
                        break;
                    case 2: // Return to the anchor
                        if (!engageTarget()) {
                            moveToward(anchorX, anchorY);
                            // Arrival is within 1536 of the anchor; the next state comes from
                            // parameter 4.
                            boolean arrived = isWithinRange(anchorX, anchorY, 1536);
                            if (arrived) {
                                setState(getStateParam(4));
                            }
                        }
                        break;
                    case 4: // Attack
                        // Assigns the mask, dropping any other bits, before pushing nearby actors.
                        MapActor.collideMask = 2L;
                        if (health > 0) {
                            // When the push returns false the creature turns toward its target
                            // instead; at zero health it only turns.
                            if (!pushNearby(getAttackDamage())) {
                                faceTarget();
                            }
                        } else {
                            faceTarget();
                        }
                        if (type == 9) {
                            // phase counts frames in which the player stood within reach; while it
                            // stays below 1 the attack state is re-entered, otherwise phase is
                            // reset and the creature pauses in state 18.
                            if (isPlayerNear()) {
                                phase++;
                            }
                            if (phase < 1) {
                                setState(4);
                            } else {
                                phase = 0;
                                setState(18);
                            }
                        }
                        break;
                    case 5:
                        // Only decides when no override is pending: a randomRange result of 0
                        // picks the pause state 18, any other result picks attack state 4.
                        if (isPlayerNear() && overrideState == -1) {
                            if (GameCanvas.randomRange(0, 7) < 1) {
                                overrideState = 18;
                            } else {
                                overrideState = 4;
                            }
                        }
                        break;
                    case 18:
                        if (velocity != 0) {
                            velocity = 0;
                        }
                        if (overrideState == -1) {
                            // With no override pending, a randomRange result of 0 picks the homing
                            // state 202, any other result the chase state 1.
                            if (GameCanvas.randomRange(0, 3) < 1) {
                                overrideState = 202;
                            } else {
                                overrideState = 1;
                            }
                        }
                        break;
                    case 201:
                        MapActor.collideMask = 2L;
                        pushNearby(getAttackDamage());
                        break;
                    case 202: // Homing approach
                        moveToward(GameCanvas.player.posX, GameCanvas.player.posY);
                        break;
                    case 222: // Boss intro
                        // Waits out the shared timeLimit before moving to 225.
                        if (age > timeLimit) {
                            setState(225);
                        }
                        // In autoPlay the boss faces 180 when the player does and 0 otherwise,
                        // skips ahead to 230 and plays sound 4.
                        if (GameCanvas.autoPlay) {
                            if (GameCanvas.player.heading == 180) {
                                heading = 180;
                            } else {
                                heading = 0;
                            }
                            setState(230);
                            GameCanvas.playSound(4, true);
                        }
                        break;
                    case 223:
                        MapActor.collideMask = 2L;
                        if (health > 0 && pushNearby(getAttackDamage())) {
                            break;
                        }
                        faceTarget();
                        break;
                    case 226: // Reappear beside the player
                        // Once age passes 2000 the creature clears flag bit 8 and reappears on the
                        // player's row, roll times 2560 away.
                        if (age > 2000) {
                            flags &= -9;
                            int roll = GameCanvas.randomRange(0, 6);
                            int offset = roll * 2560;
                            // Even rolls go right of the player, odd rolls left.
                            if (roll % 2 == 0) {
                                posX = GameCanvas.player.posX + offset;
                            } else {
                                posX = GameCanvas.player.posX - offset;
                            }
                            // A position past (mapWidth - 40) shifted left by 8, or below 0, is
                            // mirrored to the player's other side. Example: roll 3 gives offset
                            // 7680; if player.posX - 7680 is negative, adding 15360 puts it at
                            // player.posX + 7680.
                            if (posX > GameCanvas.mapWidth - 40 << 8 || posX < 0) {
                                if (roll % 2 == 0) {
                                    posX -= offset * 2;
                                } else {
                                    posX += offset * 2;
                                }
                            }
                            posY = GameCanvas.player.posY;
                            setState(227);
                        }
                        break;
                    case 229: // Boss final attack
                        MapActor.collideMask = 2L;
                        // Charges at speed 512 while pushing, and falls back to state 225 once the
                        // squared screen distance passes 3600, that is more than 60 screen units
                        // apart.
                        velocity = 512;
                        pushNearby(getAttackDamage());
                        moveToward(GameCanvas.player.posX, GameCanvas.player.posY);
                        if ((screenX - GameCanvas.player.screenX) * (screenX - GameCanvas.player.screenX) + (screenY - GameCanvas.player.screenY) * (screenY - GameCanvas.player.screenY) > 3600) {
                            setState(225);
                        }
                        break;
                }
                // A linked actor in state 126 is carried along at this creature's position and
                // height.
                if (linked != null && linked.state == 126) {
                    linked.setPosition(posX, posY, trackPos);
                }
                break;
        }
        // inFront is true only when this creature's bounds[3] is greater than the player's; equal
        // values count as not in front.
        if (bounds[3] <= GameCanvas.player.bounds[3]) {
            inFront = false;
        } else {
            inFront = true;
        }
        // Lowered every frame so the hit guard in dispatchEvent reopens once it drops below 0.
        cooldown -= GameCanvas.frameDeltaMs;
    }

    /**
     * Whether the player stands within this creature's reach, 20 whole units.
     */
    boolean isPlayerNear() {
        return isWithinRange(GameCanvas.player.posX, GameCanvas.player.posY, GameCanvas.fixedFromInt(20));
    }

    public int getAttackDamage() {
        return attackDamage;
    }

    /**
     * Engages only after age passes 1000 and the player is within 8192: it steers and turns toward
     * the player, switches to attack state 4 and returns true so the caller skips its own
     * movement.
     */
    public boolean engageTarget() {
        MapActor target = GameCanvas.player;
        if (target == null && state == 2) {
            target = GameCanvas.player;
        }

        if (age > 1000 && target != null && isWithinRange(target.posX, target.posY, 8192)) {
            moveToward(target.posX, target.posY);
            faceToward(target.posX, target.posY);
            setState(4);
            return true;
        }
        return false;
    }

    /**
     * The parameter type hides the creature's type field, which is read as this.type; message
     * group 18 drives scripted steps, group 10 steers and group 3 resets the state.
     */
    public void handleMessage(int type, int message) {
        if (type == 18) {
            switch (message) {
                case 5:
                    heading = MapActor.snapTo90(heading);
                    break;
                case 20:
                    GameCanvas.stars++;
                    break;
            }
            if (this.type == 9) {
                if (message == 227) {
                    // Above 80 health the boss restarts its intro with a 2000 wait, but only when
                    // the player is more than 30 screen units away horizontally; closer, the
                    // message does nothing.
                    if (health > 80) {
                        if (Math.abs(screenX - GameCanvas.player.screenX) > 30) {
                            overrideState = 222;
                            timeLimit = 2000;
                            return;
                        }
                    } else if (health > 0) {
                        // From 1 to 80 health: alert text 199 is shown once for all creatures,
                        // then final attack 229 is requested, flag bit 16 is set and the creature
                        // joins GameCanvas.projectiles.
                        if (!alertPlayed) {
                            GameCanvas.actionId = 199;
                            GameCanvas.textFont.wrapText(GameCanvas.getString(GameCanvas.actionId), 105);
                            GameCanvas.setEffect((byte) 6, 199);
                            GameCanvas.player.setState(0);
                            alertPlayed = true;
                        }
                        overrideState = 229;
                        flags |= 16;
                        GameCanvas.projectiles.addElement(this);
                        return;
                    }
                } else {
                    if (message == 229) {
                        // Message 229 undoes that: bit 16 is cleared and the creature leaves
                        // projectiles.
                        flags &= -17;
                        GameCanvas.projectiles.removeElement(this);
                        return;
                    } else if (message == 223) {
                        // Lengthens the next intro wait in state 222 to 4000.
                        timeLimit = 4000;
                        return;
                    } else if (message != 20) {
                        if (message == 230) {
                            // Message 230 ends the fight: a star is awarded, the creature is
                            // deactivated and screen 15 is shown.
                            GameCanvas.stars++;
                            deactivate(true);
                            GameCanvas.setScreen(15);
                            return;
                        }
                    }
                }
            }
        } else if (type == 10) {
            switch (message) {
                case 1:
                    MapActor target = GameCanvas.player;
                    if (target != null) {
                        moveToward(target.posX, target.posY);
                    }
                    break;
                case 2:
                    // The local bounds hides the inherited field of the same name.
                    int[] bounds = computeBox();
                    if (MapActor.isInsideBox(posX, posY, computeBox())) {
                        // Pick a random point in the box, at most 12800 away on each axis
                        setAnchor(Math.min(Math.max(GameCanvas.randomRange(bounds[0], bounds[2]), posX - 12800), posX + 12800),
                                  Math.min(Math.max(GameCanvas.randomRange(bounds[1], bounds[3]), posY - 12800), posY + 12800), 0);
                    } else {
                        // Outside the box the anchor becomes the box centre. Example: bounds 0, 0,
                        // 25600, 12800 gives anchor (12800, 6400).
                        setAnchor((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2, 0);
                    }
                    moveToward(anchorX, anchorY);
                    break;
            }
            if (this.type == 9 && message == 217) {
                return;
            }
        } else if (type == 3) {
            // Resets the creature to state 0 facing 90; type 8 uses stateIndex 1, and type 9 uses
            // stateIndex 2 with flag bit 1 choosing heading 180 over 0.
            state = 0;
            heading = 90;
            switch (this.type) {
                case 8:
                    stateIndex = 1;
                    return;
                case 9:
                    stateIndex = 2;
                    heading = (flags & 1) == 0 ? 0 : 180;
                    break;
            }
        }
    }

    /**
     * Event 7 is ignored, event 4 can teleport or stop a type 9 creature, and event 0 applies a
     * hit of the given damage.
     */
    public void dispatchEvent(MapActor sender, int eventId, int px, int py, int damage) {
        if (eventId != 7) {
            if (eventId == 4) {
                if (type == 9) {
                    // With no sender the creature moves to (px, py) unless config[10] is 2; a
                    // sender in state 17 sends it to state 20.
                    if (sender == null) {
                        if (config[10] != 2) {
                            this.posX = px;
                            this.posY = py;
                            return;
                        }
                    } else if (sender.state == 17) {
                        setState(20);
                        return;
                    }
                }
            } else if (eventId == 0) {
                // Any hit is ignored while cooldown is 0 or more; a survived hit sets it to 100,
                // so following hits are dropped until update has lowered it below 0.
                if (cooldown >= 0 && (type == 9 && config[10] != 1 || cooldown > -200)) {
                    return;
                }
                // Type 8 loses no health: any accepted hit sends it to state 20 with sound 7.
                if (type == 8) {
                    setState(20);
                    GameCanvas.playSound(7, true);
                    return;
                }
                // The boss variant, config[10] 6, takes a 100-damage hit as 20.
                if (type == 9 && config[10] == 6 && damage == 100) {
                    damage = 20;
                }
                health -= damage;
                if (health > 0) {
                    // A surviving type 9 creature gets the 100 cooldown, turns, and enters state 5
                    // for config[10] 0 or 228 for config[10] 6; other configs keep their state.
                    if (type == 9) {
                        cooldown = 100;
                        faceTarget();
                        if (config[10] == 0) {
                            setState(5);
                        } else if (config[10] == 6) {
                            setState(228);
                        }
                        GameCanvas.playSound(7, true);
                        return;
                    }
                } else { // dead
                    faceTarget();
                    // Marks the creature dead with flag bit 0x10000000 before choosing the death
                    // path.
                    flags |= 0x10000000;
                    if (type == 9 && config[10] == 6) {
                        // Outside autoPlay the boss does not die outright: the player is stopped,
                        // intro state 222 restarts and text 200 is shown; in autoPlay only the
                        // flag and turn apply.
                        if (!GameCanvas.autoPlay) {
                            GameCanvas.player.setState(0);
                            setState(222);
                            GameCanvas.actionId = 200;
                            GameCanvas.textFont.wrapText(GameCanvas.getString(GameCanvas.actionId), 105);
                            GameCanvas.setEffect((byte) 6, 202);
                            return;
                        }
                    } else {
                        // Every other creature goes to state 20 with sound 4.
                        setState(20);
                        GameCanvas.playSound(4, true);
                    }
                }
            }
        }
    }

    /**
     * Sends the creature home: the anchor is the spawn point from config[2] and config[3] passed
     * through fixedFromInt, height 0, and state 15 flies it there.
     */
    private void respawn() {
        this.anchorX = GameCanvas.fixedFromInt(config[2]);
        this.anchorY = GameCanvas.fixedFromInt(config[3]);
        this.savedPos = 0;
        setState(15);
    }

    /**
     * Draws a 15 by 4 black outline around screenX at offsetY from screenY and fills it in red
     * from the left, 14 pixels wide at full health. Example: health 30 of maxHealth 60 fills 30 *
     * 14 / 60 = 7 pixels.
     */
    private void drawHealthBar(Graphics g, int offsetY) {
      int barX = screenX - 7;
      int barY = offsetY + screenY;
      g.setColor(0); // black frame
      g.drawRect(barX, barY, 15, 4);
      g.setColor(0xFF0000); // red energy bar
      g.fillRect(barX + 1, barY + 1, health * 14 / maxHealth, 3);
    }

    public void draw() {
        super.draw();

        // Nothing is added unless flag bit 65536 is set.
        if ((flags & 65536) == 0) {
            return;
        }
        // The bar needs a type 8 or 9 creature outside state 20, a non-zero maxHealth for the
        // division, and scrollOffset at 0.
        if ((type != 8 && type != 9)
            || state == 20
            || maxHealth == 0
            || GameCanvas.scrollOffset != 0) {
            return;
        }
        // The boss, type 9 with config[10] 6, draws its bar 39 above screenY; actor 31 on level 4
        // gets none; others sit 33 above.
        if (type == 9 && config[10] == 6) {
            drawHealthBar(GameCanvas.graphics, -39);
            return;
        }
        if (GameCanvas.levelIndex == 4 && id == 31) {
            return;
        }
        drawHealthBar(GameCanvas.graphics, -33);
    }

}
