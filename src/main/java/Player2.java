/**
 * The hero, actor type 1: the keys walk it in four headings and fire attacks in front of it.
 * Creatures hurt it through event 0; lifts and rope anchors carry it through events 4, 5 and 103.
 */
public class Player2 extends Creature {
    /**
     * Passed to pushNearby with every attack.
     */
    private static final int DAMAGE = 100;
    // Hits reach the creatures (types 8 and 9) and the switches (type 16).
    private static final long HIT_TYPES = 1L << 8 | 1L << 9 | 1L << 16;

    /**
     * Static, so every Player2 shares it.
     */
    static int powerUp = -1; // shown in the HUD, -1 for none
    MapActor companion;
    boolean busy;
    boolean locked;
    int idleCounter;
    MapActor platform; // the lift the hero stands on
    boolean blockedByWall;
    boolean pushedByActor;
    boolean enabled = true;
    private MapActor rope; // the anchor whose rope the hero rides

    /**
     * The keys turn the hero and walk it at its state's speed; moving and tile collision follow in
     * move and collide. A held key walks on after another actor's push, which stops the step, as on
     * a lift. Fire attacks once per press.
     */
    void think() {
        update();
        // States the keys cannot interrupt: 3 attacking, 20 hurt, 21 down, 22, 50 on a lift and
        // 134 on a rope.
        busy = state == 3 || state == 20 || state == 21 || state == 22 || state == 50 || state == 134;
        locked = !enabled || GameCanvas.autoPlay;
        if (busy || locked) {
            // Counts the frames the keys do not move the hero.
            idleCounter++;
        }
        // State 22 shows string 191 wrapped at 120 pixels on screen 12, before anything else runs.
        if (state == 22) {
            GameCanvas.textFont.wrapText(GameCanvas.getString(191), 120);
            GameCanvas.setScreen(12);
            return;
        }
        // The lift ride ends once the lift is gone or leaves state 102.
        if (state == 50 && (platform == null || platform.state != 102)) {
            setState(0);
        } else if (state == 134) {
            rideRope();
        }
        if (busy || locked) {
            return;
        }
        // isKeyPressed alone, so holding fire attacks once.
        if (GameCanvas.isKeyPressed(5)) {
            setState(3);
            // Set just before pushNearby so the attack reaches only these types.
            MapActor.collideMask = HIT_TYPES;
            pushNearby(DAMAGE);
            return;
        }
        int newHeading = -1;
        // Keys are tried in order 1 to 4 and the first down wins; headings are in degrees.
        if (isKeyDown(1)) {
            newHeading = 270;
        } else if (isKeyDown(2)) {
            newHeading = 90;
        } else if (isKeyDown(3)) {
            newHeading = 180;
        } else if (isKeyDown(4)) {
            newHeading = 0;
        }
        if (newHeading < 0) {
            if (state == 1) {
                setState(0);
            }
        } else if (state != 1 || heading != newHeading || pushedByActor) {
            // Only a start, a turn or a push calls setState(1), not every frame a key is held.
            heading = newHeading;
            setState(1);
        }
    }

    private static boolean isKeyDown(int key) {
        return GameCanvas.isKeyPressed(key) || GameCanvas.isKeyHeld(key);
    }

    private void rideRope() {
        MapActor end = rope.linked;
        // Once within pendingMove of the far end, the hero lands on it and the anchor's phase goes
        // back to 0.
        if (isWithinRange(end.posX, end.posY, pendingMove)) {
            posX = end.posX;
            posY = end.posY;
            rope.phase = 0;
            setState(0);
        } else {
            moveToward(end.posX, end.posY);
        }
    }

    int[] updateBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        setBoundsFromTable(DEFAULT_BOX);
        return bounds;
    }

    /**
     * Stepping back out of a wall after moveAndCollide; the hero is then blocked.
     */
    public boolean handleEvent(MapActor other, int stepX, int stepY) {
        // Bounds are rebuilt because the position moved.
        posX += stepX;
        posY += stepY;
        updateBounds();
        return true;
    }

    /**
     * Message 3 picks the hero's behaviour table. Creature's messages are not the hero's: leaving
     * its hurt state counts no kill.
     */
    public void handleMessage(int type, int message) {
        if (type == 3) {
            // Set directly, not through setState.
            state = 0;
            heading = 90;
            stateIndex = 0;
        }
    }

    public void dispatchEvent(MapActor sender, int eventId, int px, int py, int data) {
        switch (eventId) {
            case 0: // a hit of data points
                // Hits count only while cooldown is negative and the hero is not already hurt,
                // down or in state 22.
                if (cooldown >= 0 || state >= 20 && state <= 22) {
                    return;
                }
                health -= data;
                GameCanvas.mapDirty = true;
                if (health <= 0) {
                    health = 0;
                    setState(21);
                    return;
                }
                // Further hits are shut out while cooldown stays at 0 or above.
                cooldown = 1000;
                setState(20);
                faceToward(sender.posX, sender.posY);
                GameCanvas.playSound(5, true);
                break;
            case 4: // a lift at the hero's height carries it; px, py is where it stood before a push
                // Only type 24 lifts. With data 0 the lift must share the hero's trackPos, and the
                // hero goes back to px, py.
                if (sender != null && sender.type == 24 && (data != 0 || sender.trackPos == trackPos)) {
                    if (data == 0) {
                        posX = px;
                        posY = py;
                    }
                    platform = sender;
                    trackPos = sender.trackPos;
                    updateBounds();
                }
                break;
            case 5: // the lift lets go: the hero stands where it is drawn
                if (platform != null) {
                    // With trackPos 8 a hero at posY 50 ends at 42.
                    posY -= trackPos;
                    trackPos = 0;
                    platform = null;
                    updateBounds();
                    if (state == 50) {
                        setState(0);
                    }
                }
                break;
            case 103: // a rope anchor takes the hero along its rope
                // Ignored while riding, busy, or when the anchor has no other end.
                if (state != 134 && !busy && sender.linked != null) {
                    rope = sender;
                    // rideRope sets it back to 0 on arrival.
                    rope.phase = 6;
                    setState(134);
                    moveToward(sender.linked.posX, sender.linked.posY);
                }
                break;
        }
    }

    /**
     * A lift setting off takes the hero along, which rides it without walking.
     */
    void followPlatform(MapActor lift) {
        platform = lift;
        setState(50);
    }

    /**
     * Puts the hero back in play in the given state, off any lift or rope.
     */
    void respawn(int newState) {
        platform = null;
        rope = null;
        trackPos = 0;
        enabled = true;
        // A cooldown of 0 also shuts out hits until it falls below 0.
        cooldown = 0;
        setState(newState);
    }
}
