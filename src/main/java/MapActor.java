/*
 * Runs one map object per instance, with its numeric type choosing the per-frame behaviour in
 * update, its collision box in updateBounds and its reactions in handleMessage and dispatchEvent.
 * State changes go through setState and applyState, which look up the state's row in
 * StateTable.behaviors. That row gives the animation, the timeout, the step length and the
 * follow-up state that tickAge later acts on. Each frame, step moves the actor by pendingMove
 * along heading, moveAndCollide stops it at blocking tiles, and resolveCollisions separates it
 * from other solid actors. The statics scratchBox, collideMask, prevTileType, warpX and warpY are
 * shared by all instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapActor extends ActorState
{

    /**
     * Identifier of this actor. The type 5 branch treats -1 as "no id", and init compares it with
     * a fixed value.
     */
    int id;
    int state;
    /**
     * State to use instead of the requested one. -1 means none. applyState substitutes it, and
     * tickAge jumps to it when the current state runs out. setState clears it before applyState,
     * so only a value set during the leave-state message of that same change takes effect.
     */
    int overrideState;
    /**
     * Direction in degrees. faceToward shows that 0 and 180 are +x and -x and that 90 and 270 are
     * +y and -y. The constructor leaves it at -1 until init or a type branch sets it.
     */
    int heading;
    /**
     * World position in the same units as bounds. moveAndCollide converts it with intFromFixed and
     * scans tiles in steps of 10.
     */
    int posX;
    int posY;
    /**
     * Extra coordinate whose use depends on type. It is the travel along the track for type 24,
     * the bounce height for type 14, and the height that canInteractWith compares between actors.
     */
    int trackPos;
    int anchorX;
    int anchorY;
    /**
     * Type 24 start of track. It is set to the initial trackPos in init. A platform with phase set
     * stops only when it arrives back at this value.
     */
    int savedPos;
    /**
     * Position saved by saveLastPosition at the end of a frame. The tile scans read the tile under
     * it into prevTileType, and a blocked player is put back here.
     */
    int prevX;
    int prevY;
    /**
     * Signed distance to move along heading on the next refreshPosition. Negative values move
     * backwards. applyState loads it from the state row, and a wall hit clears it.
     */
    int pendingMove;
    public int score;
    /**
     * Per-update change of trackPos for the type 24 platforms and the type 14 bouncing items.
     */
    int velocity;
    /**
     * Behaviour selector. It is also used as a bit index (1 << type) in collideMask, in the masks
     * of isTypeInMask and in the types argument of findCollidingItem.
     */
    int type;
    /**
     * Partner actor. A type 16 switch links both ways, type 19 uses it as the far end of its drawn
     * strand, and type 12 sends its partner to state -2.
     */
    MapActor linked;
    /**
     * Set at the start of update. step moves, collides and animates the actor only when this is
     * set and moved is not.
     */
    boolean updated;

    /**
     * World box {left, top, right, bottom}. updateBounds rebuilds it in place, so callers that
     * hold the array see later changes.
     */
    int bounds[];
    /**
     * Scratch reference used only inside the type 16 branch of dispatchEvent while it walks a
     * chain of targets.
     */
    private static MapActor pendingTarget;
    /**
     * Shared 4-int buffer. computeBox, findCollidingItem and computeCachedBox overwrite it, and
     * isPlayerInsideRect reads whatever was written last. It must therefore be filled immediately
     * before that read.
     */
    private static int scratchBox[] = new int[4];
    /**
     * Per-actor parameter list. The meaning of each index depends on type, for example config[10]
     * selects a variant for types 9 and 12.
     */
    short config[];
    public int phase;
    /**
     * Count shared by all actors. It is raised when a type 14 item with phase 4 is collected.
     */
    static int collectedItems;
    boolean inFront;
    /**
     * Group in StateTable.behaviors used by this actor. handleMessage(3) sets it for types 12, 14,
     * 16, 26 and 29, and -1 means the actor has no state table.
     */
    int stateIndex;
    /**
     * Row within that group for the current state, or -1 when the state has no row. getStateParam
     * reads columns of this row.
     */
    private int behaviorIndex;
    /**
     * Destination of the last type 5 actor that ran update. Every type 5 actor rewrites it each
     * frame.
     */
    public static int warpX;
    public static int warpY;
    /**
     * Box tables hold extents from the position as {left, up, right, down}. setBoundsFromTable
     * swaps the left and right values when the actor is mirrored. For example, BOX_TYPE_2 {10, 10,
     * 10, 0} spans x-10..x+10 and y-10..y.
     */
    public static final byte DEFAULT_BOX[] = {
        5, 5, 5, 3
    };
    public static final byte ALT_BOX[] = {
        11, -30, 11, 45
    };
    private static byte BOX_TYPE_9_NORMAL[] = {
        6, 12, 5, 2
    };
    private static byte BOX_TYPE_9_SPECIAL[] = {
        6, 5, 20, 3
    };
    private static byte BOX_TYPE_12[] = {
        30, 12, 0, 10
    };
    private static byte BOX_TYPE_12_ALT[] = {
        60, 15, -30, 5
    };
    private static byte BOX_TYPE_8[] = {
        7, 7, 7, 7
    };
    private static byte BOX_TYPE_17[] = {
        10, 0, 10, 15
    };
    private static byte BOX_TYPE_19[] = {
        20, 0, 20, 30
    };
    private static byte BOX_TYPE_24[] = {
        9, 15, 10, 1
    };
    private static byte BOX_TYPE_2[] = {
        10, 10, 10, 0
    };
    private static byte BOX_TYPE_6[] = {
        4, 6, 4, 8
    };
    private static byte BOX_TYPE_16[] = {
        7, 5, 8, 7
    };
    private static byte BOX_TYPE_14[] = {
        6, 5, 5, 7
    };
    private static byte BOX_TYPE_29[] = {
        5, 5, 6, 4
    };
    /**
     * Box that pushNearby tests against others. For type 8, and for type 12 outside mode 3,
     * updateCache makes it the same array as bounds. For the other types it is a separate array
     * filled by copying.
     */
    private int cachedBounds[];
    /**
     * Set of target types for pushNearby, one bit per type. It is shared, set just before each
     * call and reset to 0 when the call ends.
     */
    public static long collideMask;
    /**
     * Time spent in the current state. applyState resets it to 0 and each tickAge adds 100, so
     * state timeouts and config timers are measured in these units.
     */
    public int age;
    /**
     * Tile code under the previous position of the actor being scanned. The scan helpers write it
     * just before calling isBlockedBy, so it is only meaningful inside one scan.
     */
    static int prevTileType;
    /**
     * Cleared by moveAndCollide, setTarget and applySlide. Only the constructor sets it to true.
     */
    public boolean canMove;
    /**
     * Terrain code the actor stands on. setTarget and applySlide set it. When it is 0..15,
     * canInteractWith uses it as a height level, ten units per level.
     */
    public int tileCode;
    public int extraValue;
    MapActor target;
    private int animMode;
    private boolean moved;

    /**
     * -1 in overrideState, stateIndex and behaviorIndex means "none". Until handleMessage(3) gives
     * the actor a state table, every state lookup returns -1.
     */
    public MapActor()
    {
        overrideState = -1;
        heading = -1;
        inFront = false;
        stateIndex = -1;
        behaviorIndex = -1;
        cachedBounds = null;
        canMove = true;
    }

    /**
     * Decides whether a tile code stops this actor. The test picks a bit from a fixed mask: type 2
     * uses 0x1ff0000 (codes 16..24), and other types except 12 use 0x3870000 (codes 16..18 and
     * 23..25). Type 12 passes every tile. For example, type 2 on code 20 is blocked, while any
     * other type on code 20 is only blocked by the rules below.
     */
    public boolean isBlockedBy(byte code)
    {
        boolean found;
        if(type == 2)
        {
            found = (0x1ff0000 & 1 << code) != 0;
        } else
        {
            if(type == 12)
                return false;
            found = (0x3870000 & 1 << code) != 0;
        }
        if(!found)
        {
            // Codes 0..15 are height levels: moving from one level tile onto a different level
            // tile counts as blocked, using the tile under the previous position, prevTileType.
            if(code >= 0 && code <= 15)
            {
                // Example: prevTileType 3 and code 4 give a difference of 1, so the tile blocks.
                // The same level on both tiles lets the actor pass.
                if(prevTileType >= 0 && prevTileType <= 15 && Math.abs(code - prevTileType) > 0)
                    found = true;
            } else
            if(code >= 19 && code <= 22)
            {
                // Only type 9 is stopped when it steps from a level tile onto codes 19..22.
                if(prevTileType >= 0 && prevTileType <= 15 && type == 9)
                    found = true;
            }
        }
        return found;
    }

    /**
     * Decides whether this actor takes part in actor-to-actor separation in resolveCollisions. The
     * actor is excluded when it is a type 9 in variant 1 or its type is in mask 5. A type 12
     * counts only in variant 3 and only while in state 105 or 108.
     */
    public boolean canPushInto(MapActor opp)
    {
        if(type == 9 && config[10] == 1)
            return false;
        if(isTypeInMask(5))
            return false;
        if(type == 12)
        {
            if(config[10] != 3 || state != 108 && state != 105)
                return false;
            else
                return true;
        } else
        {
            return true;
        }
    }

    /**
     * Linear search of the group for the row whose column 0 equals the state id. It returns the
     * row position or -1. For example, if the rows start with 0, 101 and 102, state 102 gives 2.
     */
    private int findStateIndex(int index)
    {
        if(stateIndex == -1)
            return -1;
        for(int i = 0; i < StateTable.behaviors[stateIndex].length; i++)
            if(StateTable.behaviors[stateIndex][i][0] == index)
                return i;

        return -1;
    }

    /**
     * Finds the first solid actor of a requested type just ahead of this one. The own box is
     * copied into scratchBox and stretched by 4 units on the side the actor faces, and only the
     * four axis headings stretch it. The result is the first entry of GameCanvas.projectiles whose
     * type bit is in types and whose box touches the stretched box, or null.
     */
    public final MapActor findCollidingItem(int types)
    {
        updateBounds();
        System.arraycopy(bounds, 0, scratchBox, 0, scratchBox.length);
        if(heading == 180)
            scratchBox[0] -= GameCanvas.fixedFromInt(4);
        else
        if(heading == 0)
            scratchBox[2] += GameCanvas.fixedFromInt(4);
        if(heading == 270)
            scratchBox[1] -= GameCanvas.fixedFromInt(4);
        else
        if(heading == 90)
            scratchBox[3] += GameCanvas.fixedFromInt(4);
        for(int i = 0; i < GameCanvas.projectiles.size(); i++)
        {
            MapActor other;
            if((other = (MapActor)GameCanvas.projectiles.elementAt(i)) != this && other != null && (types & 1 << other.type) != 0 && other.overlapsBox(scratchBox))
                return other;
        }

        return null;
    }

    /**
     * Enters a state. applyState updates the row, age and pendingMove, then the row's animation
     * column picks the directional animation. State -2 deactivates and disposes the actor, and the
     * box is rebuilt last so it matches the new animation.
     */
    final void setState(int index)
    {
        overrideState = -1;
        applyState(index);
        if(behaviorIndex != -1)
        {
            int nextParam = getStateParam(1);
            int direction;
            // Column 2 is the row's timeout and column 4 its follow-up state. A row that only ends
            // by chaining (no timeout but a next state), or one with a negative timeout, plays its
            // animation with direction 1. Any other row uses -1.
            if((getStateParam(2) == 0 && getStateParam(4) != -1) || getStateParam(2) < 0)
                direction = 1;
            else
                direction = -1;
            // Animation -2 hides the actor with flag 8. -1 and -3 keep the current animation,
            // because setHeadingAnimation ignores negative values.
            if(nextParam == -2)
                flags |= 8;
            else
            {
                // A real animation shows again an actor that an earlier -2 hid.
                if(nextParam != -1 && nextParam != -3)
                    flags &= -9;
                setHeadingAnimation(nextParam, direction);
            }
        }
        if(state == -2)
        {
            // A state -2 without a table row still hides the actor before it is disposed.
            if(behaviorIndex == -1)
                flags |= 8;
            deactivate(true);
        }
        updateBounds();
    }

    /**
     * Reads column paramIndex of the current row. Columns used here are 1 for the animation, 2 for
     * the timeout, 3 for the step length and 4 for the next state. Each caller in this class
     * checks that behaviorIndex is not -1 first.
     */
    final int getStateParam(int paramIndex)
    {
        try
        {
            if(behaviorIndex < 0)
                throw new Exception((new StringBuffer()).append("GetStateParam, m_stateBehavior is below zero ").append(behaviorIndex).toString());
        }
        catch(Exception e) { }
        return StateTable.behaviors[stateIndex][behaviorIndex][paramIndex];
    }

    /**
     * Per-frame logic. It returns early unless the active flag 0x10000 set by activate is on.
     * tickAge runs first, so a timed-out state has already changed before the type branch reads
     * state.
     */
    public void update()
    {
        updated = true;
        if((flags & 0x10000) == 0)
            return;
        tickAge();
        switch(type)
        {
        case 13:
            // Type 13 is a trigger area taken from config through computeBox. Phase 0 waits for
            // the player, phase 1 means the player is inside, and phase 2 disables the check.
            if(config == null || phase == 2)
                break;
            // computeBox must run before isPlayerInsideRect because that test reads the shared
            // scratchBox.
            computeBox();
            if(phase == 0 && isPlayerInsideRect())
            {
                phase = 1;
                break;
            }
            // When the player leaves after entering, the area sends itself to state -2, which
            // deactivates and disposes it.
            if(phase != 0 && !isPlayerInsideRect())
            {
                phase = 0;
                setState(-2);
            }
            break;

        case 15:
            // Type 15 fires once. config[7] 0 switches the screen, and 1 stores progress only
            // while the player has health left; both deactivate the actor.
            if(isPlayerInside())
                switch(config[7])
                {
                case 0:
                    GameCanvas.setScreen(15);
                    deactivate(true);
                    break;

                case 1:
                    if(GameCanvas.player.health > 0)
                    {
                        deactivate(true);
                        GameCanvas.storeProgress(GameCanvas.levelIndex);
                    }
                    break;
                }
            break;

        case 24:
            switch(state)
            {
            case 102: 
                // Moves along the track between 0 and config[8]*10 units. For example, config[8] =
                // 5 makes the far end fixedFromInt(50), and trackPos is clamped there on arrival.
                trackPos += velocity;
                if((velocity > 0 && trackPos >= GameCanvas.fixedFromInt(config[8] * 10)) || (velocity < 0 && trackPos <= 0))
                {
                    trackPos = velocity <= 0 ? 0 : GameCanvas.fixedFromInt(config[8] * 10);
                    // At an end the platform waits in state 103 and then moves back. It stops in
                    // 101 only when phase is set and it has returned to savedPos.
                    if(phase == 0 || savedPos != trackPos)
                        setState(103);
                    else
                        setState(101);
                }
                break;

            case 103: 
                // The wait lasts until age reaches config[10]. Entering 102 again reverses
                // velocity in handleMessage.
                if(age >= config[10])
                    setState(102);
                break;
            }
            // While the player rides this platform and it moves, the player gets event 4 with
            // config[8] if still inside the box, and event 5 once outside.
            if(GameCanvas.player.platform == this && state != 101)
                if(isPlayerInside())
                    GameCanvas.player.dispatchEvent(this, 4, posX, posY, config[8]);
                else
                if(!isPlayerInside())
                    GameCanvas.player.dispatchEvent(this, 5, posX, posY, 0);
            break;

        case 12:
            // Type 12 in variant 1 waits, hidden or not, for the player to enter its config area.
            // It then shows itself and starts its countdown in state 101.
            if(state == 0 && config[10] == 1)
            {
                computeBox();
                if(isPlayerInsideRect())
                {
                    flags &= -9;
                    setState(101);
                }
                break;
            }
            if(state == 101)
            {
                // config[12] is the countdown. It is decreased in place by the frame time, so the
                // stored parameter is used up. When it runs out the actor starts moving in 102 and
                // removes its partner.
                if(config[12] <= 0)
                {
                    setState(102);
                    if(linked != null)
                        linked.setState(-2);
                    break;
                }
                config[12] -= GameCanvas.frameDeltaMs;
                break;
            }
            if(state == 102 || state == 103)
            {
                // In states 102 and 103 the actor moves config[11] units per step. It is sent to
                // state -2 once its position leaves the view bounds plus a margin.
                pendingMove = GameCanvas.fixedFromInt(config[11]);
                boolean onScreen;
                int ox = posX;
                int oy = posY;
                if(ox > GameCanvas.viewBounds[0] - 15360 - 20 && ox < GameCanvas.viewBounds[2] + 15360 + 20 && oy > GameCanvas.viewBounds[1] - 15360 && oy < GameCanvas.viewBounds[3] + 15360)
                    onScreen = true;
                else
                    onScreen = false;
                if(!onScreen)
                    setState(-2);
                // pushNearby resets collideMask to 0 after each call, so the mask is rebuilt
                // before every call: bit 1 with damage 10, then bit 9 with damage 1000.
                collideMask |= 2L;
                pushNearby(10);
                collideMask |= 512L;
                pushNearby(1000);
                break;
            }
            if(config[10] == 3)
            {
                switch(state)
                {
                case 106: 
                    // Variant 3 cycles: 106 lasts until age reaches config[12], and 108 until age
                    // reaches config[13]. The 107 and 105 states end through their own table rows.
                    if(age >= config[12])
                        setState(107);
                    break;

                case 108: 
                    if(age >= config[13])
                        setState(105);
                    break;
                }
                // In state 107, once the animation is past frame 3, the actor hits targets of type
                // bit 1 for 20 each update.
                if(state != 106 && state == 107 && frame > 3)
                {
                    collideMask = 2L;
                    pushNearby(20);
                }
            }
            break;

        case 7:
            if((flags & 0x10000) != 0 && isPlayerInside())
            {
                // Shows message config[8]+195 through actionId, starts effect 6 with message
                // config[9]+195, stops the player and removes this actor. For example, config[8] =
                // 2 gives actionId 197.
                GameCanvas.actionId = 194 + config[8] + 1;
                GameCanvas.textFont.wrapText(GameCanvas.getString(GameCanvas.actionId), 105);
                GameCanvas.setEffect((byte)6, 194 + config[9] + 1);
                GameCanvas.player.setState(0);
                deactivate(true);
            }
            break;

        case 14:
            if(state != 125 && state != -2 && state != 127)
            {
                // On touch, a type 14 item switches to its taken state 125 with animation phase+1.
                // Only phase 0 items add to the score. handleMessage(10) applies the other
                // effects.
                if(boxesOverlap(GameCanvas.player.bounds, bounds))
                {
                    setState(125);
                    setAnimation(phase + 1, 1);
                    if(phase == 0)
                    {
                        GameCanvas.score++;
                        GameCanvas.mapDirty = true;
                    }
                    GameCanvas.playSound(6, true);
                    break;
                }
                // Bounce while in the air. Each update trackPos gains velocity-384 and velocity
                // drops by 768, but velocity is then held at or below -1536. Example: trackPos 100
                // with velocity -2000 gives trackPos -2284 and velocity -2768.
                if(trackPos > 0 || velocity > 0)
                {
                    trackPos = trackPos + (velocity + (-768 >> 1));
                    velocity = velocity - 768;
                    if(velocity > -1536)
                        velocity = -1536;
                }
                boolean justStopped;
                if((trackPos == 0 && velocity == 0) || trackPos > 0 || velocity >= 0)
                {
                    justStopped = false;
                } else
                {
                    // Landing while falling faster than -1536 mirrors the height and returns the
                    // excess speed upward. Continuing the example: trackPos 2284, velocity
                    // -(-2768+1536) = 1232. At -1536 or slower the item rests at 0.
                    if(velocity < -1536)
                    {
                        trackPos = -trackPos;
                        velocity = -(velocity - -1536);
                    } else
                    {
                        trackPos = 0;
                        velocity = 0;
                    }
                    justStopped = true;
                }
                // A landing with no sideways motion picks a random heading between 0 and 180 and
                // enters state 124. A sliding item just has pendingMove cleared once it is at
                // rest.
                if(justStopped && pendingMove == 0)
                {
                    heading = GameCanvas.randomRange(0, 180);
                    setState(124);
                    setAnimation(phase, -1);
                }
                if(trackPos == 0 && velocity == 0 && pendingMove != 0)
                    pendingMove = 0;
            }
            break;

        case 16:
            if(state == 0)
            {
                // A type 16 switch resolves its partner from config[9] once and links it back to
                // itself. The current animation, 3 or 4, then decides whether it starts in state
                // 161 or 162.
                if(config[9] != -1 && linked == null)
                {
                    linked = GameCanvas.findActorById(config[9]);
                    linked.linked = this;
                }
                switch(animId)
                {
                case 3:
                    setState(161);
                    break;

                case 4:
                    setState(162);
                    break;
                }
            }
            break;

        case 8:
            break;

        case 29:
            break;

        case 1:
            break;

        case 2:
            break;

        case 25:
            break;

        case 10:
            break;

        case 17:
            break;

        case 18:
            break;

        case 3:
            break;

        case 26:
            switch(state)
            {
            case 0:
                // Type 26 starts when it has no partner, or after age reaches config[8] if it has
                // one. config[6] 90 selects the 215 state, while 0 or 180 selects 216.
                if(linked == null || (linked != null && age >= config[8]))
                    if(config[6] == 90)
                        setState(215);
                    else
                    if(config[6] == 0 || config[6] == 180)
                        setState(216);
                break;

            case 211: 
            case 212: 
                // Unlinked, the 211/212 and 213/214 pairs alternate every 2000 units of age. Only
                // the 213/214 states hit, using mask 514 (bits 1 and 9) with damage 20.
                if(linked == null && age >= 2000)
                    if(config[6] == 90)
                        setState(215);
                    else
                    if(config[6] == 0 || config[6] == 180)
                        setState(216);
                break;

            case 213: 
            case 214: 
                collideMask = 514L;
                pushNearby(20);
                if(linked == null && age >= 2000)
                    if(config[6] == 90)
                        setState(211);
                    else
                    if(config[6] == 0 || config[6] == 180)
                        setState(212);
                break;
            }
            break;

        case 4:
            // A type 4 camera area runs stepMove only while it is not the current focus actor.
            if(GameCanvas.focusActor != this)
                stepMove();
            break;

        case 5:
            Player2 player = GameCanvas.player;
            updateBounds();
            // player.updateBounds() refreshes the player's box in place before the overlap test.
            boolean touching = boxesOverlap(player.updateBounds(), bounds);
            short mode = config[7];
            // warpX and warpY are shared statics and are overwritten by every type 5 actor each
            // frame.
            warpX = GameCanvas.fixedFromInt(config[11]);
            warpY = GameCanvas.fixedFromInt(config[12]);
            // Type 5 triggers only when config[7] is positive or both destinations are positive,
            // and only while flag 0x20000000 is off. That flag is set on triggering and cleared
            // once the player stops touching, so each touch fires at most once.
            if(touching && (mode > 0 || (warpX > 0 && warpY > 0)) && (flags & 0x20000000) == 0)
            {
                int effect = config[9];
                // It proceeds only during effects 5 or 16, or when config[9] is 1. It then turns
                // the player to config[13] when that is not negative, deactivates the focus actor
                // and the actor named by config[8] without disposing them, and starts effect 5.
                if(GameCanvas.effectType == 5 || effect == 1 || GameCanvas.effectType == 16)
                {
                    short r;
                    if((r = config[13]) >= 0)
                        player.heading = r;
                    int otherId = config[8];
                    player.setState(0);
                    if(GameCanvas.focusActor != null && GameCanvas.focusActor.id != -1)
                        GameCanvas.focusActor.deactivate(false);
                    MapActor other;
                    if(otherId != -1 && otherId > 0)
                    {
                        other = GameCanvas.findActorById(otherId);
                        other.deactivate(false);
                    }
                    GameCanvas.cameraMode = 2;
                    GameCanvas.setEffect((byte)5, 0);
                    flags |= 0x20000000;
                }
            } else
            if(!touching)
                flags &= 0xdfffffff;
            break;

        case 6:
            break;

        case 11:
            break;

        case 19:
            // Type 19 in variant 0 finds its far end from config[8]. It then sends event 103 to
            // the player every frame the player is inside its box.
            if(config[7] == 0)
            {
                if(linked == null)
                    linked = GameCanvas.findActorById(config[8]);
                if(isPlayerInside())
                    GameCanvas.player.dispatchEvent(this, 103, posX, posY, 0);
            }
            break;

        case 21:
        case 22:
        case 27:
        case 28:
        default:
            break;
        }
        // inFront marks an actor whose bottom edge lies below the player's, i.e. drawn in front;
        // the ground-level types 2, 24, 16 and 14 are excluded.
        if(bounds[3] > GameCanvas.player.bounds[3])
        {
            if(type != 2 && type != 24 && type != 16 && type != 14)
                inFront = true;
        } else
        {
            inFront = false;
        }
    }

    /**
     * Tests the player position against this actor's own bounds, edges included.
     */
    private boolean isPlayerInside()
    {
        return isInsideBox(GameCanvas.player.posX, GameCanvas.player.posY, bounds);
    }

    /**
     * Tests against the shared scratchBox, so it is only meaningful right after computeBox.
     */
    static boolean isPlayerInsideRect()
    {
        return isInsideBox(GameCanvas.player.posX, GameCanvas.player.posY, scratchBox);
    }

    /**
     * Camera area logic for type 4. config[7] is the mode, config[8] and config[9] offset the
     * camera target, and the bits of config[11] clamp it to the area's box.
     */
    public final void stepMove()
    {
        if((flags & 0x10000) == 0)
            return;
        if(bounds == null)
            updateBounds();
        int mode = config[7];
        switch(state)
        {
        case 0:
            if(isPlayerInside())
            {
                // Entering takes focus from any previous area. That area is set back to state 0
                // before this one becomes GameCanvas.focusActor.
                if(GameCanvas.focusActor != null)
                {
                    GameCanvas.focusActor.setState(0);
                    GameCanvas.focusActor = null;
                    GameCanvas.cameraMode = 2;
                }
                GameCanvas.focusActor = this;
                // Assigned directly rather than through setState, so no table row is looked up and
                // age is not reset. Event 19 is sent unless the mode is 2.
                state = 111;
                if(mode != 2)
                    dispatchEvent(this, 19, 0, 0, 0);
            }
            break;

        case 111: 
            // Mode 4 keeps focus after the player leaves. Other modes release focus with event 20
            // and return to state 0.
            if(mode != 4 && !isPlayerInside())
            {
                if(GameCanvas.focusActor == this)
                {
                    GameCanvas.focusActor = null;
                    GameCanvas.cameraMode = 2;
                    dispatchEvent(this, 20, 0, 0, 0);
                }
                setState(0);
            } else
            {
                short r = config[11];
                GameCanvas.updateCameraTarget();
                GameCanvas.targetX += config[8];
                GameCanvas.targetY += config[9];
                // Bits of config[11]: 1 clamps the left side to the box and 4 the right side (less
                // 128), 2 clamps the top and 8 the bottom (less 160-28).
                if((r & 1) != 0 && GameCanvas.targetX < GameCanvas.intFromFixed(bounds[0]))
                    GameCanvas.targetX = GameCanvas.intFromFixed(bounds[0]);
                if((r & 4) != 0 && GameCanvas.targetX > GameCanvas.intFromFixed(bounds[2]) - 128)
                    GameCanvas.targetX = GameCanvas.intFromFixed(bounds[2]) - 128;
                if((r & 2) != 0 && GameCanvas.targetY < GameCanvas.intFromFixed(bounds[1]))
                    GameCanvas.targetY = GameCanvas.intFromFixed(bounds[1]);
                if((r & 8) != 0 && GameCanvas.targetY > GameCanvas.intFromFixed(bounds[3]) - 160 + 28)
                    GameCanvas.targetY = GameCanvas.intFromFixed(bounds[3]) - 160 + 28;
            }
            break;
        }
    }

    private static boolean boxesOverlap(int a[], int b[])
    {
        return GameCanvas.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * Holds the animation on its current frame through animMode.
     */
    final void pause()
    {
        setAnimMode(1);
    }

    /**
     * Mode 1 holds the animation on its frame; 0 plays it.
     */
    final void setAnimMode(int mode)
    {
        animMode = mode;
    }

    /**
     * The actor's own logic for one frame: its type's behaviour and its state timers.
     */
    void think()
    {
        update();
    }

    /**
     * Steps along the heading by the pending move.
     */
    void move()
    {
        refreshPosition();
        moved = true;
    }

    /**
     * Stops at blocking tiles, then keeps clear of the other movable actors.
     */
    void collide()
    {
        moveAndCollide();
        resolveCollisions();
    }

    /**
     * Advances the animation by one frame unless it is held.
     */
    void animate()
    {
        if(animMode == 0)
            update(GameCanvas.frameDeltaMs);
    }

    /**
     * Runs for every active actor each frame. During an effect only the animation goes on; an
     * actor whose logic ran in updateGame's first loop moves, collides and animates here.
     */
    void step()
    {
        if(GameCanvas.effectType != 0)
            animate();
        else
        if(updated && !moved)
        {
            move();
            collide();
            animate();
        }
    }

    /**
     * Ends the actor's frame: the box follows the position, which the next frame's tile checks
     * start from.
     */
    void refresh()
    {
        moved = false;
        updateBounds();
        saveLastPosition();
    }

    /**
     * Lets go of the sprite and the linked actor when the level is cleared; the cleared flags take
     * the actor off the active lists.
     */
    void release()
    {
        reset();
        linked = null;
        target = null;
    }

    /**
     * Type 19 draws a strand instead of a sprite: two dark lines one pixel either side of a light
     * centre line. With phase 0 it runs straight to the partner. Otherwise it bends through the
     * player's screen point, moved down by phase, and the side lines are then offset horizontally.
     */
    public void draw()
    {
        if(type == 19)
        {
            Graphics g = GameCanvas.graphics;
            if(linked != null)
            {
                int knotX = screenX;
                int knotY = screenY;
                int pathX = linked.screenX;
                int pathY = linked.screenY;
                if(phase == 0)
                {
                    g.setColor(0x352e2c);
                    g.drawLine(knotX, knotY - 1, pathX, pathY - 1);
                    g.setColor(0x352e2c);
                    g.drawLine(knotX, knotY + 1, pathX, pathY + 1);
                    g.setColor(0xa67c51);
                    g.drawLine(knotX, knotY, pathX, pathY);
                } else
                {
                    int oppX = GameCanvas.player.screenX;
                    int oppY = GameCanvas.player.screenY + phase;
                    g.setColor(0x352e2c);
                    g.drawLine(knotX - 1, knotY, oppX - 1, oppY);
                    g.setColor(0x352e2c);
                    g.drawLine(knotX + 1, knotY, oppX + 1, oppY);
                    g.setColor(0xa67c51);
                    g.drawLine(knotX, knotY, oppX, oppY);
                    g.setColor(0x352e2c);
                    g.drawLine(oppX - 1, oppY, pathX - 1, pathY);
                    g.setColor(0x352e2c);
                    g.drawLine(oppX + 1, oppY, pathX + 1, pathY);
                    g.setColor(0xa67c51);
                    g.drawLine(oppX, oppY, pathX, pathY);
                }
            }
        } else
        {
            super.draw();
        }
    }

    /**
     * Tests whether this actor's type bit is set in one of five fixed masks chosen by mask. Any
     * other mask value gives 0 and so false.
     */
    private boolean isTypeInMask(int mask)
    {
        long flag = 0L;
        switch(mask)
        {
        default:
            break;

        case 1:
            flag = 591485508L;
            break;

        case 0:
            flag = 541290756L;
            break;

        case 2:
            flag = 0x14000L;
            break;

        case 4:
            flag = 0x10300L;
            break;

        case 5:
            flag = 432L;
            break;
        }
        if((flag & 1 << type) != 0L)
            return true;
        return false;
    }

    /**
     * One-time setup after position, flags and config are loaded. Mask 0 sets flag 0x10000000,
     * which makes setHeadingAnimation skip directional variants. Mask 1 sets the solid flag 0x10
     * used by collisions and activate. Mask 2 sets 0x200, which turns a push into event 29 in
     * resolveCollisions.
     */
    public final void init()
    {
        if(isTypeInMask(0))
            flags |= 0x10000000;
        if(isTypeInMask(1))
            flags |= 0x10;
        if(isTypeInMask(2))
            flags |= 0x200;
        if(sprite != null)
        {
            setFrame(0);
            frameTick = 0;
            // Message 3 resets state to 0, heading to 90 and picks the state table group, so
            // applyState can then find the state's row.
            handleMessage(3, 0);
            applyState(state);
        }
        switch(type)
        {
        case 16:
            // Types 16 and 25 are shifted by config[6], and the same amount is recorded in
            // trackPos as their height.
            trackPos = GameCanvas.fixedFromInt(config[6]);
            posY += GameCanvas.fixedFromInt(config[6]);
            break;

        case 25:
            trackPos = GameCanvas.fixedFromInt(config[6]);
            posY += GameCanvas.fixedFromInt(config[6]);
            linked = GameCanvas.findActorById(config[7]);
            break;

        case 29:
            setState(12);
            break;

        case 26:
            // Flag bit 1 is the mirror flag set by setHeadingAnimation, so a mirrored actor starts
            // facing 180.
            heading = (flags & 1) == 0 ? 0 : 180;
            break;

        case 14:
            if(config != null)
                phase = config[5];
            break;

        case 12:
            heading = (flags & 1) == 0 ? 0 : 180;
            // Variant 2 makes a type 12 non-solid, and variant 3 starts it in its 105 cycle.
            if(config[10] == 2)
                flags &= -17;
            else
            if(config[10] == 3)
                setState(105);
            break;

        // Types 8, 9 and 1 are cast to Creature, so instances of these types must be Creature
        // objects or this throws ClassCastException.
        case 8:
            ((Creature)this).maxHealth = 60;
            ((Creature)this).health = 60;
            ((Creature)this).attackDamage = 20;
            break;

        case 9:
            ((Creature)this).maxHealth = 60;
            ((Creature)this).health = 60;
            // Variant 2 starts hidden. Variant 6 has four times the health, is non-solid and
            // starts in state 222.
            if(config[10] == 2)
            {
                flags |= 8;
            } else
            if(config[10] == 6)
            {
                ((Creature)this).maxHealth = 240;
                ((Creature)this).health = 240;
                flags &= -17;
                setState(222);
            }
            if(config[11] != -1)
            {
                // A partner named by config[11] gets flag 0x800 and state 126.
                linked = GameCanvas.findActorById(config[11]);
                linked.flags |= 0x800;
                linked.setState(126);
            }
            if(id == 24 || id == 24)
                flags &= -17;
            ((Creature)this).attackDamage = 20;
            break;

        case 1:
            if((config[4] & 1) == 0)
                heading = 0;
            else
                heading = 180;
            flags &= -513;
            ((Creature)this).maxHealth = 120;
            ((Creature)this).health = 120;
            ((Creature)this).attackDamage = 20;
            break;

        case 19:
            flags |= 0x800;
            break;

        case 10:
            break;

        case 17:
            break;

        case 18:
            break;

        case 24:
            // The platform starts config[9]*10 units along its track, remembered in savedPos.
            // config[6] 0 starts it moving, and other values start it stopped.
            trackPos = GameCanvas.fixedFromInt(config[9] * 10);
            savedPos = trackPos;
            if(config[6] == 0)
                setState(102);
            else
                setState(101);
            break;

        case 2:
            break;

        case 3:
            break;

        case 28:
            break;

        case 0:
            break;

        case 13:
            break;
        }
        // The box and the previous position are set last, so the first frame's tile scans start
        // from the placed position.
        updateBounds();
        saveLastPosition();
    }

    /**
     * Shared core of a state change. The leave-state message 18 goes out with the old state before
     * the override check, so a handler can still set overrideState for this change. Message 10 is
     * sent before state is assigned, so its handler still sees the old state in the field.
     */
    private void applyState(int index)
    {
        if(state != index)
            handleMessage(18, state);
        age = 0;
        if(overrideState != -1)
            index = overrideState;
        behaviorIndex = findStateIndex(index);
        if(behaviorIndex != -1)
        {
            if(type == 1 && GameCanvas.player.platform != null)
            {
                // A player facing 270, 225 or 315 on a type 24 platform gets no step when the
                // platform's top plus 1000 is below the player's top. Otherwise the row's step
                // length applies.
                if((heading == 270 || heading == 225 || heading == 315) && GameCanvas.player.platform.type == 24 && GameCanvas.player.platform.bounds[1] + 1000 > GameCanvas.player.bounds[1])
                    pendingMove = 0;
                else
                    pendingMove = getStateParam(3);
            } else
            {
                pendingMove = getStateParam(3);
            }
        } else
        {
            pendingMove = 0;
        }
        handleMessage(10, index);
        state = index;
    }

    /**
     * Rebuilds bounds for the type. Types 4, 15, 5 and 7 use the position as top-left corner with
     * config[5] wide and config[6] tall. Types not listed keep the last values, or zeros on first
     * use. The same array is returned.
     */
    int[] updateBounds()
    {
        if(bounds == null)
            bounds = new int[4];
        if(type == 11 || type == 22)
        {
            setBoundsFromTable(DEFAULT_BOX);
        } else
        if(type == 9)
        {
            if(config[10] == 1)
                setBoundsFromTable(BOX_TYPE_9_SPECIAL);
            else
                setBoundsFromTable(BOX_TYPE_9_NORMAL);
        } else
        if(type == 14)
            setBoundsFromTable(BOX_TYPE_14);
        else
        if(type == 16)
            setBoundsFromTable(BOX_TYPE_16);
        else
        if(type == 2)
            setBoundsFromTable(BOX_TYPE_2);
        else
        if(type == 12)
        {
            if(config[10] == 3)
                setBoundsFromTable(BOX_TYPE_12_ALT);
            else
                setBoundsFromTable(BOX_TYPE_12);
        } else
        if(type == 17)
        {
            setBoundsFromTable(BOX_TYPE_17);
            // Types 17 and 19 shift their box down by config[6], matching the height offset they
            // were placed with.
            bounds[1] += GameCanvas.fixedFromInt(config[6]);
            bounds[3] += GameCanvas.fixedFromInt(config[6]);
        } else
        if(type == 19)
        {
            setBoundsFromTable(BOX_TYPE_19);
            bounds[1] += GameCanvas.fixedFromInt(config[6]);
            bounds[3] += GameCanvas.fixedFromInt(config[6]);
        } else
        if(type == 24)
            setBoundsFromTable(BOX_TYPE_24);
        else
        if(type == 29)
            setBoundsFromTable(BOX_TYPE_29);
        else
        if(type == 6)
            setBoundsFromTable(BOX_TYPE_6);
        else
        if(type == 8)
            setBoundsFromTable(BOX_TYPE_8);
        else
        if(type == 4 || type == 15 || type == 5 || type == 7)
        {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + GameCanvas.fixedFromInt(config[5]);
            bounds[3] = posY + GameCanvas.fixedFromInt(config[6]);
        }
        return bounds;
    }

    /**
     * Example with BOX_TYPE_24 {9, 15, 10, 1}: unmirrored the box spans x-9..x+10, and mirrored
     * (flag bit 1) it spans x-10..x+9. The vertical extents are never swapped.
     */
    public final void setBoundsFromTable(byte box[])
    {
        if((flags & 1) == 0)
        {
            bounds[0] = posX - GameCanvas.fixedFromInt(box[0]);
            bounds[1] = posY - GameCanvas.fixedFromInt(box[1]);
            bounds[2] = posX + GameCanvas.fixedFromInt(box[2]);
            bounds[3] = posY + GameCanvas.fixedFromInt(box[3]);
        } else
        {
            bounds[0] = posX - GameCanvas.fixedFromInt(box[2]);
            bounds[1] = posY - GameCanvas.fixedFromInt(box[1]);
            bounds[2] = posX + GameCanvas.fixedFromInt(box[0]);
            bounds[3] = posY + GameCanvas.fixedFromInt(box[3]);
        }
    }

    /**
     * Offsets posX by dist along the heading. The product with cosFixed is shifted right by 8,
     * that is divided by 256. projectY does the same with sinFixed.
     */
    public final int projectX(int dist)
    {
        return posX + (dist * GameCanvas.cosFixed(heading) >> 8);
    }

    public final int projectY(int dist)
    {
        return posY + (dist * GameCanvas.sinFixed(heading) >> 8);
    }

    /**
     * Message ids used here: 3 on init resets the actor, 10 follows entering state param, and 18
     * comes from leaving state param.
     */
    public void handleMessage(int id, int param)
    {
        if(id == 10)
        {
            switch(type)
            {
            case 8:
                break;

            case 29:
                // Type 29 becomes solid and active on entering 11, and non-solid on entering 10.
                if(param == 11)
                {
                    flags |= 0x10;
                    activate();
                } else
                if(param == 10)
                    flags &= -17;
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 24:
                if(param == 102)
                {
                    // Entering 102 at trackPos 0 moves outward at config[7] per update, and from
                    // anywhere else moves back toward 0. A riding player is told to follow.
                    velocity = trackPos != 0 ? -GameCanvas.fixedFromInt(config[7]) : GameCanvas.fixedFromInt(config[7]);
                    if(GameCanvas.player != null && GameCanvas.player.platform == this)
                        GameCanvas.player.followPlatform(this);
                }
                break;

            case 14:
                if(param == 125)
                {
                    // The taken state applies the item: phase 2 heals 50 up to maxHealth, and
                    // phase 4 counts the item and shows message 56 with effect 13.
                    if(phase == 2)
                    {
                        GameCanvas.mapDirty = true;
                        GameCanvas.player.health += 50;
                        if(GameCanvas.player.health > GameCanvas.player.maxHealth)
                            GameCanvas.player.health = GameCanvas.player.maxHealth;
                    } else
                    if(phase == 4)
                    {
                        collectedItems++;
                        GameCanvas.actionId = 56;
                        GameCanvas.textFont.wrapText(GameCanvas.getString(GameCanvas.actionId), 120);
                        GameCanvas.setEffect((byte)13, GameCanvas.actionId);
                    }
                }
                break;
            }
        } else
        if(id == 3)
        {
            state = 0;
            heading = 90;
            // Types not listed keep their stateIndex, -1 from the constructor, so their states
            // have no table rows.
            switch(type)
            {
            case 14:
                stateIndex = 4;
                return;

            case 26:
                stateIndex = 6;
                return;

            case 16:
                stateIndex = 5;
                return;

            case 12:
                stateIndex = 3;
                return;

            case 29:
                stateIndex = 7;
                return;
            }
        } else
        if(id == 18)
        {
            switch(type)
            {
            case 14:
                // In level 5, a type 14 leaving 125 is hidden and its next state is forced to 127.
                // Leaving 127 shows it again.
                if(param == 125 && GameCanvas.levelIndex == 5)
                {
                    flags |= 8;
                    overrideState = 127;
                } else
                if(param == 127)
                    flags &= -9;
                break;
            }
        }
    }

    /**
     * Builds a box from config into scratchBox: left config[6]+config[2], top config[7]+config[3],
     * width config[8] and height config[9]. The returned array is the shared scratchBox.
     */
    final int[] computeBox()
    {
        scratchBox[0] = GameCanvas.fixedFromInt(config[6] + config[2]);
        scratchBox[1] = GameCanvas.fixedFromInt(config[7] + config[3]);
        scratchBox[2] = GameCanvas.fixedFromInt(config[8]) + scratchBox[0];
        scratchBox[3] = GameCanvas.fixedFromInt(config[9]) + scratchBox[1];
        return scratchBox;
    }

    final void moveToward(int tx, int ty)
    {
        // Differences are shifted right by 8 first, so a target less than 256 units away on both
        // axes counts as reached and nothing changes.
        int dx = (tx - posX) >> 8;
        int dy = (ty - posY) >> 8;
        if(dx == 0 && dy == 0)
            return;
        // The angle is snapped to a multiple of 90, and the current state's animation is restarted
        // for the new heading in the same way as setState.
        heading = snapTo90(GameCanvas.degreesFromFixed(GameCanvas.atan2Fixed(dx, dy)));
        behaviorIndex = findStateIndex(state);
        if(behaviorIndex != -1)
            if((getStateParam(2) == 0 && getStateParam(4) != -1) || getStateParam(2) < 0)
            {
                setHeadingAnimation(getStateParam(1), 1);
            } else
            {
                int nextParam = getStateParam(1);
                setHeadingAnimation(nextParam, -1);
            }
    }

    /**
     * Picks the hit box pushNearby uses: the body box for type 8, the config area for type 12 in
     * variant 3, and the current sprite frame's box for all other types.
     */
    void updateCache()
    {
        if(cachedBounds == null)
            cachedBounds = new int[4];
        switch(type)
        {
        case 8:
            cachedBounds = updateBounds();
            break;

        case 12:
            if(config[10] == 3)
                System.arraycopy(computeBox(), 0, cachedBounds, 0, 4);
            else
                cachedBounds = updateBounds();
            break;

        default:
            computeCachedBox(animId, frame);
            break;
        }
    }

    /**
     * getFrameBox fills scratchBox with an offset and size, which are converted and turned into
     * corners. A box with zero width is left at the origin rather than moved to the actor's
     * position. For example, offset (-4, -8) with size (8, 8) gives corners from position-(4,8) to
     * position+(4,0).
     */
    final void computeCachedBox(int index, int distance)
    {
        if(cachedBounds == null)
            cachedBounds = new int[4];
        sprite.getFrameBox(index, distance, 0, scratchBox, flags);
        for(int j = 0; j < 4; j++)
            scratchBox[j] = GameCanvas.fixedFromInt(scratchBox[j]);

        scratchBox[2] += scratchBox[0];
        scratchBox[3] += scratchBox[1];
        if(scratchBox[0] != scratchBox[2])
        {
            scratchBox[0] += posX;
            scratchBox[1] += posY;
            scratchBox[2] += posX;
            scratchBox[3] += posY;
        }
        System.arraycopy(scratchBox, 0, cachedBounds, 0, 4);
    }

    /**
     * Sends hit event 0 with damage to every actor whose type bit is in collideMask and whose box
     * overlaps cachedBounds. Actors in states 5, 225, 226 and 228, and stunned ones in 20..22, are
     * skipped. The result is true if any actor received the event. The count is read once, so
     * actors added during the loop are not visited.
     */
    public final boolean pushNearby(int damage)
    {
        MapActor iterAct = null;
        boolean result = false;
        updateCache();
        Vector actors = GameCanvas.actors;
        int count = actors.size();
        for(int i = 0; i < count; i++)
        {
            iterAct = (MapActor)actors.elementAt(i);
            if((collideMask & 1 << iterAct.type) != 0L && iterAct != this && boxesOverlap(iterAct.bounds, cachedBounds) && iterAct.state != 5 && iterAct.state != 228 && iterAct.state != 225 && iterAct.state != 226)
            {
                boolean stunned = iterAct.state == 20 || iterAct.state == 21 || iterAct.state == 22;
                // Type 26 hits without the height check that canInteractWith makes.
                if(!stunned && (type == 26 || canInteractWith(iterAct)))
                {
                    // type 9 actors in these states are knocked back instead of receiving the event
                    if(iterAct.type == 9 && (iterAct.state == 18 || iterAct.state == 218 && heading > 90 && heading < 270))
                    {
                        // Variant 5 is moved straight back 1280 units along its own heading. Other
                        // variants get pendingMove -1280, so their next move steps them back.
                        if(iterAct.config[10] == 5)
                        {
                            iterAct.posX = iterAct.projectX(-1280);
                            iterAct.posY = iterAct.projectY(-1280);
                        } else
                        {
                            iterAct.pendingMove = -1280;
                        }
                        continue;
                    }
                    iterAct.dispatchEvent(this, 0, posX, posY, damage);
                    result = true;
                }
            }
        }

        collideMask = 0L;
        return result;
    }

    public final void faceTarget()
    {
        faceToward(GameCanvas.player.posX, GameCanvas.player.posY);
    }

    /**
     * Turns to the axis heading with the larger difference. Equal magnitudes pick the x axis, and
     * a zero difference gives 180. The animation is only restarted when the heading actually
     * changes.
     */
    public final void faceToward(int tx, int ty)
    {
        int dx = tx - posX;
        int dy = ty - posY;
        int oldHeading = heading;
        if(Math.abs(dx) < Math.abs(dy))
        {
            if(dy > 0)
                heading = 90;
            else
                heading = 270;
        } else
        if(dx > 0)
            heading = 0;
        else
            heading = 180;
        if(oldHeading != heading)
        {
            behaviorIndex = findStateIndex(state);
            if(behaviorIndex != -1)
                if((getStateParam(2) == 0 && getStateParam(4) != -1) || getStateParam(2) < 0)
                {
                    setHeadingAnimation(getStateParam(1), 1);
                } else
                {
                    int nextParam = getStateParam(1);
                    setHeadingAnimation(nextParam, -1);
                }
        }
    }

    /**
     * Approximates sqrt(dx²+dy²) as (246*larger + 102*smaller) >> 8, with the shifts adding to 246
     * and 102. Example: 300 and 400 give (98400+30600)>>8 = 503 against an exact 500. The larger
     * magnitude must stay below 2^23 because it is shifted left by 8 in int arithmetic.
     */
    public static int approxDistance(int dx, int dy)
    {
        if(dx < 0)
            dx = -dx;
        if(dy < 0)
            dy = -dy;
        int first;
        int second;
        if(dx < dy)
        {
            first = dy;
            second = dx;
        } else
        {
            first = dx;
            second = dy;
        }
        int approx = (first << 8) + (first << 3) - (first << 4) - (first << 1) + (second << 7) - (second << 5) + (second << 3) - (second << 1);
        return approx >> 8;
    }

    public final boolean isWithinRange(int tx, int ty, int range)
    {
        // A range of 0 means no limit.
        if(range == 0)
            return true;
        if(approxDistance(posX - tx, posY - ty) <= range)
            return true;
        return false;
    }

    /**
     * Chooses and mirrors the animation for the heading. Negative params are ignored. Player
     * animations from 22 up, types 9 and 26 use one animation and mirror it between 135 and 225
     * degrees. Other actors use param near 270, param+1 near 90 and param+2 sideways, mirrored on
     * the left side. Flag 0x10000000 disables these variants.
     */
    private void setHeadingAnimation(int param, int direction)
    {
        if(param < 0)
            return;
        // A heading of -1 gives -1 here, so it falls in the last branch as an unmirrored sideways
        // animation.
        int angle = heading % 360;
        if((type == 1 && param >= 22) || type == 9 || type == 26)
        {
            if(angle >= 135 && angle <= 225)
                flags |= 1;
            else
                flags &= -2;
            setAnimation(param, direction);
            return;
        }
        if((flags & 0x10000000) == 0)
        {
            if(angle >= 135 && angle <= 225)
            {
                setAnimation(param + 2, direction);
                flags |= 1;
                return;
            }
            if(angle > 45 && angle < 135)
            {
                setAnimation(param + 1, direction);
                flags &= -2;
                return;
            }
            if(angle > 225 && angle < 315)
            {
                setAnimation(param, direction);
                flags &= -2;
                return;
            }
            if(angle >= 315 || angle <= 45)
            {
                setAnimation(param + 2, direction);
                flags &= -2;
                return;
            }
        } else
        {
            setAnimation(param, direction);
        }
    }

    /**
     * Advances age by 100 and ends the state when its row's timeout is reached. A timeout of 10000
     * also ends as soon as pendingMove becomes 0. Without a row or timeout, the state ends when
     * the sprite animation is finished. The override state wins, otherwise the row's next state is
     * used unless it is -1. For example, a timeout of 500 ends on the fifth call.
     */
    public final void tickAge()
    {
        boolean switchToNew = false;
        age += 100;
        if(behaviorIndex != -1 && getStateParam(2) != 0)
        {
            if(age >= getStateParam(2))
                switchToNew = true;
            else
            if(getStateParam(2) == 10000 && pendingMove == 0)
                switchToNew = true;
        } else
        if(sprite != null && isFinished())
            switchToNew = true;
        if(switchToNew && overrideState != -1)
        {
            setState(overrideState);
            return;
        }
        if(switchToNew && behaviorIndex != -1 && getStateParam(4) != -1)
            setState(getStateParam(4));
    }

    /**
     * Rounds to the nearest multiple of 90, with halves rounding up: 44 gives 0, 45 gives 90 and
     * 320 gives 360.
     */
    public static int snapTo90(int deg)
    {
        return ((deg + 45) / 90) * 90;
    }

    public void refreshPosition()
    {
        // Type 4 areas never move.
        if(type == 4)
            return;
        if(pendingMove != 0)
        {
            posX = projectX(pendingMove);
            posY = projectY(pendingMove);
        }
        updateBounds();
    }

    public static boolean isAnimalType(int code)
    {
        if(code >= 19 && code <= 22)
            return true;
        return false;
    }

    public static boolean isTerrainType(int code)
    {
        if(code >= 0 && code <= 15)
            return true;
        return false;
    }

    /**
     * Walks up from row startIter at column code2 in steps of 10, raising level by one per step
     * from code1. It stops at the first level tile (0..15) and reports whether that tile is above
     * both. The walk gives up after level reaches 15. Example: code1 3, a code 20 tile first, then
     * a code 5 tile gives 5 > 3 and 5 > 4, so true.
     */
    public static boolean isPortalType(int code1, int code2, int startIter)
    {
        int y = startIter;
        int level = code1;
        while(true)
        {
            byte t;
            if((t = GameCanvas.getTileType(code2, y)) >= 0 && t <= 15)
                return t > code1 && t > level;
            if(level >= 15)
                break;
            y -= 10;
            level++;
        }
        return false;
    }

    public static int passThrough(int value)
    {
        return value;
    }

    public static boolean isBlockedTerrainCheck(int code)
    {
        if(code == 17 || code == 24)
            return true;
        return false;
    }

    /**
     * Edges count as inside.
     */
    static boolean isInsideBox(int x, int y, int box[])
    {
        if(x < box[0])
            return false;
        if(x > box[2])
            return false;
        if(y < box[1])
            return false;
        if(y > box[3])
            return false;
        return true;
    }

    public final void setPosition(int x, int y, int t)
    {
        posX = x;
        posY = y;
        trackPos = t;
    }

    /**
     * Runs only when neither the active bit 0x10000 nor 0x8000000 is set, except type 29, which
     * always runs. It marks the actor active and not disposed and adds it to GameCanvas.actors.
     * Solid actors also join GameCanvas.projectiles for the collision loops. Event 6 is sent last.
     */
    final void activate()
    {
        if((flags & 0x8010000) == 0 || type == 29)
        {
            flags |= 0x10000;
            flags &= -131073;
            // The contains check keeps ordinary types from being listed twice, but type 29 is
            // appended on every call.
            if(!GameCanvas.actors.contains(this) || type == 29)
            {
                GameCanvas.actors.addElement(this);
                if((flags & 0x10) != 0 && (this instanceof MapActor))
                {
                    GameCanvas.projectiles.addElement(this);
                    flags &= -129;
                }
            }
            dispatchEvent(this, 6, 0, 0, 0);
        }
    }

    /**
     * Event 7 goes out while the actor is still marked active. Disposing also sets 0x20000 and
     * sends event 8 before the active bit is cleared.
     */
    final void deactivate(boolean disposeIt)
    {
        if((flags & 0x10000) != 0)
            dispatchEvent(this, 7, 0, 0, 0);
        if(disposeIt)
        {
            flags |= 0x20000;
            dispatchEvent(this, 8, 0, 0, 0);
        }
        flags &= -65537;
    }

    /**
     * Returns false here. moveAndCollide stores the result of this call into player.blockedByWall.
     */
    public boolean handleEvent(MapActor other, int eventType, int eventData)
    {
        return false;
    }

    /**
     * Scans a vertical edge at x from y to maxY for blocking tiles. The low 5 bits of the result
     * are the blocking code or codes, 0x80 marks the top corner, 0x20 some tile along the edge and
     * 0x40 the bottom corner. For example, a blocking code 17 at the top corner alone gives 0x91.
     */
    private static int scanTileColumn(MapActor actor, int scaledX, int scaledY, int maxY)
    {
        int result = 0;
        prevTileType = GameCanvas.getTileType(actor.prevX >> 8, actor.prevY >> 8);
        byte tileType = GameCanvas.getTileType(scaledX, scaledY);
        if(actor.isBlockedBy(tileType))
            result = 0x1f & tileType | 0x80;
        // The loop stops at maxY rounded down to a multiple of 10, and the exact bottom corner is
        // checked after it.
        int lastY = maxY / 10 * 10;
        for(int y = scaledY; y <= lastY; y += 10)
        {
            tileType = GameCanvas.getTileType(scaledX, y);
            if(actor.isBlockedBy(tileType))
                result |= 0x1f & tileType | 0x20;
        }

        tileType = GameCanvas.getTileType(scaledX, maxY);
        if(actor.isBlockedBy(tileType))
            result |= 0x1f & tileType | 0x40;
        return result;
    }

    private static int scanTileRange(MapActor actor, int scaledX, int scaledY, int maxX)
    {
        int result = 0;
        boolean animalCheck = false;
        boolean terrainCheck = false;
        prevTileType = GameCanvas.getTileType(actor.prevX >> 8, actor.prevY >> 8);
        byte tileType = GameCanvas.getTileType(scaledX, scaledY);
        if(actor.isBlockedBy(tileType))
            result = 0x1f & tileType | 0x80;
        // For a player moving along the y axis, the scan also notes whether tiles in 19..22 and
        // level tiles 0..15 both lie along the edge.
        if(actor.type == 1 && (actor.heading == 270 || actor.heading == 90))
        {
            if(isAnimalType(tileType))
                animalCheck = true;
            if(isTerrainType(tileType))
                terrainCheck = true;
        }
        int lastX = maxX / 10 * 10;
        for(int x = scaledX; x <= lastX; x += 10)
        {
            tileType = GameCanvas.getTileType(x, scaledY);
            if(actor.isBlockedBy(tileType))
                result |= 0x1f & tileType | 0x20;
            if(actor.type == 1 && (actor.heading == 270 || actor.heading == 90))
            {
                if(isAnimalType(tileType))
                    animalCheck = true;
                if(isTerrainType(tileType))
                    terrainCheck = true;
            }
        }

        tileType = GameCanvas.getTileType(maxX, scaledY);
        if(actor.isBlockedBy(tileType))
            result |= 0x1f & tileType | 0x40;
        if(actor.type == 1 && (actor.heading == 270 || actor.heading == 90))
        {
            if(isAnimalType(tileType))
                animalCheck = true;
            if(isTerrainType(tileType))
                terrainCheck = true;
        }
        // When both kinds are present, bits 0x18 and the edge bit 0x20 are added to the result.
        if(actor.type == 1 && (actor.heading == 270 || actor.heading == 90))
            if(animalCheck && terrainCheck)
                result |= 0x18 | 0x20;
        return result;
    }

    /**
     * Steps half the pending move along oldHeading, keeping the current heading. Corner sliding
     * uses it to move the actor around an edge.
     */
    private void setHeadingAndPosition(int oldHeading)
    {
        int savedHeading = heading;
        heading = oldHeading;
        posX = projectX(pendingMove >> 1);
        posY = projectY(pendingMove >> 1);
        heading = savedHeading;
    }

    /**
     * Stops the actor at blocking tiles after a move. It works out which edges lead from heading
     * and the sign of pendingMove, scans those edges in tile units, and pulls the actor back to
     * the tile boundary or lets it slide past a corner. Player actors in state 134 and non-solid
     * actors are skipped.
     */
    public final void moveAndCollide()
    {
        boolean ret = false;
        if(type == 1)
        {
            GameCanvas.player.blockedByWall = false;
            if(state == 134)
                return;
        }
        if((flags & 0x10) == 0)
            return;
        // A player in state 1 at trackPos 0 may slide around a corner that blocks only part of its
        // edge.
        if(type == 1 && state == 1 && trackPos == 0)
            ret = true;
        updateBounds();
        int x1 = GameCanvas.intFromFixed(bounds[0]);
        int y1 = GameCanvas.intFromFixed(bounds[1]);
        int x2 = GameCanvas.intFromFixed(bounds[2]);
        int y2 = GameCanvas.intFromFixed(bounds[3]);
        int width = x2 - x1;
        int height = y2 - y1;
        int tile = 0;
        int oldHeading = heading;
        boolean collidedWall = false;
        long diffX = 0L;
        long diffY = 0L;
        boolean moveLeft = false;
        boolean moveRight = false;
        boolean moveUp = false;
        boolean moveDown = false;
        boolean setPos = true;
        // A move along an axis sets one leading edge, and a diagonal sets two. For example,
        // heading 45 with a positive move sets down and right. A heading of 360 takes the diagonal
        // branches.
        if((heading == 180 && pendingMove > 0) || (heading == 0 && pendingMove < 0))
            moveLeft = true;
        else
        if((heading == 0 && pendingMove > 0) || (heading == 180 && pendingMove < 0))
            moveRight = true;
        else
        if((heading == 270 && pendingMove > 0) || (heading == 90 && pendingMove < 0))
            moveUp = true;
        else
        if((heading == 90 && pendingMove > 0) || (heading == 270 && pendingMove < 0))
            moveDown = true;
        else
        if(pendingMove > 0)
        {
            if(heading > 0 && heading < 90)
            {
                moveDown = true;
                moveRight = true;
            } else
            if(heading > 270)
            {
                moveRight = true;
                moveUp = true;
            } else
            if(heading > 180 && heading < 270)
            {
                moveUp = true;
                moveLeft = true;
            } else
            if(heading > 90 && heading < 180)
            {
                moveLeft = true;
                moveDown = true;
            }
        } else
        if(pendingMove < 0)
        {
            if(heading > 0 && heading < 90)
            {
                moveUp = true;
                moveLeft = true;
            } else
            if(heading > 270)
            {
                moveLeft = true;
                moveDown = true;
            } else
            if(heading > 180 && heading < 270)
            {
                moveDown = true;
                moveRight = true;
            } else
            if(heading > 90 && heading < 180)
            {
                moveRight = true;
                moveUp = true;
            }
        }
        if(moveLeft)
        {
            tile = scanTileColumn(this, x1, y1, y2);
            if(tile != 0)
            {
                collidedWall = true;
                // Distance back to the next tile boundary. For a left edge at 23 it is 30-23 = 7.
                diffX = (x1 / 10 + 1) * 10;
                if(x1 < 0)
                    diffX = 0L;
                diffX -= x1;
                if(ret)
                    if((tile & 0x80) == 0)
                    {
                        // If the top corner of the left edge is clear the actor slides toward 270,
                        // else if the bottom corner is clear toward 90.
                        setHeadingAndPosition(270);
                        setPos = false;
                    } else
                    if((tile & 0x40) == 0)
                    {
                        setHeadingAndPosition(90);
                        setPos = false;
                    }
            }
        }
        if(moveRight)
        {
            tile = scanTileColumn(this, x2, y1, y2);
            if(tile != 0)
            {
                collidedWall = true;
                // For a right edge at 47 with width 10 (left 37) this is (40-1)-10-37 = -8,
                // putting the right edge at 39, one unit left of the boundary.
                diffX = ((x2 / 10) * 10 - 1) - width;
                if(x1 < 0)
                    diffX = 0L;
                diffX -= x1;
                if(ret)
                    if((tile & 0x80) == 0)
                    {
                        setHeadingAndPosition(270);
                        setPos = false;
                    } else
                    if((tile & 0x40) == 0)
                    {
                        setHeadingAndPosition(90);
                        setPos = false;
                    }
            }
        }
        if(moveUp)
        {
            tile = scanTileRange(this, x1, y1, x2);
            if(tile != 0)
            {
                collidedWall = true;
                diffY = (y1 / 10 + 1) * 10;
                if(y1 < 0)
                    diffY = 0L;
                diffY -= y1;
                // A player already stopped on x whose tile has both 0x10 and 0x02 set does not
                // slide.
                if(type == 1 && diffX != 0L && (tile & 0x12) == 18)
                    ret = false;
                if(ret)
                    if((tile & 0x80) == 0)
                    {
                        setHeadingAndPosition(180);
                        setPos = false;
                    } else
                    if((tile & 0x40) == 0)
                    {
                        setHeadingAndPosition(0);
                        setPos = false;
                    }
            }
        }
        if(moveDown)
        {
            tile = scanTileRange(this, x1, y2, x2);
            if(tile != 0)
            {
                collidedWall = true;
                diffY = ((y2 / 10) * 10 - 1) - height;
                if(y1 < 0)
                    diffY = 0L;
                diffY -= y1;
                if(type == 1 && diffX != 0L && (tile & 0x12) == 18)
                    ret = false;
                if(ret)
                    if((tile & 0x80) == 0)
                    {
                        setHeadingAndPosition(180);
                        setPos = false;
                    } else
                    if((tile & 0x40) == 0)
                    {
                        setHeadingAndPosition(0);
                        setPos = false;
                    }
            }
        }
        if(collidedWall)
        {
            pendingMove = 0;
            int xProj;
            int yProj;
            int proj;
            // Converts each pullback into a distance along the old heading by dividing by its
            // cosine or sine. An axis without a pullback, or with a zero component, gets a very
            // large value. The nearer boundary wins, and each step component is at least its
            // pullback.
            int cos = GameCanvas.cosFixed(oldHeading);
            if(cos != 0 && diffX != 0L)
                xProj = (int)((diffX << 16) / cos);
            else
                xProj = 0x10000000;
            int sin = GameCanvas.sinFixed(oldHeading);
            if(sin != 0 && diffY != 0L)
                yProj = (int)((diffY << 16) / sin);
            else
                yProj = 0x10000000;
            if(Math.min(Math.abs(xProj), Math.abs(yProj)) == Math.abs(xProj))
                proj = xProj;
            else
                proj = yProj;
            int x = proj * GameCanvas.cosFixed(oldHeading);
            int y = proj * GameCanvas.sinFixed(oldHeading);
            int stepX = x >> 8;
            int stepY = y >> 8;
            if(Math.abs(stepX) < Math.abs(diffX))
                stepX = (int)diffX;
            if(Math.abs(stepY) < Math.abs(diffY))
                stepY = (int)diffY;
            updateBounds();
            if(type == 1)
            {
                // A player that did not slide gets handleEvent and event 4 with the tile code, and
                // keeps canMove.
                if(setPos)
                {
                    GameCanvas.player.blockedByWall = handleEvent(null, stepX, stepY);
                    dispatchEvent(null, 4, posX, posY, tile & 0x1f);
                    return;
                }
                // A player that slid keeps the step if it came from a 19..22 tile. Otherwise it
                // goes back to its saved position.
                if(isAnimalType(prevTileType))
                {
                    posX += stepX;
                    posY += stepY;
                } else
                {
                    posX = prevX;
                    posY = prevY;
                }
                GameCanvas.player.canMove = false;
                return;
            }
            // Other actors get event 4 with their previous position and the blocking code.
            dispatchEvent(null, 4, prevX, prevY, tile & 0x1f);
        }
        // Reached for every actor except the player branches above, including when nothing was
        // hit.
        canMove = false;
    }

    /**
     * Keeps solid actors apart. When two actors overlap, both accept pushing and their heights
     * interact, the moving one is placed beside the other. If either has flag 0x200 this actor
     * gets event 29 instead. It runs over GameCanvas.projectiles, so only actors added there by
     * activate are considered.
     */
    public final void resolveCollisions()
    {
        if(type == 1)
            GameCanvas.player.pushedByActor = false;
        if((flags & 0x10) == 0 && (flags & 0x200) == 0)
            return;
        if(type == 1 && GameCanvas.player.platform != null && (GameCanvas.player.platform.type == 2 || GameCanvas.player.platform.type == 24) && state != 50 && state != 51)
        {
            MapActor platform = GameCanvas.player.platform;
            // A player on a type 2 or 24 platform, outside states 50 and 51, who has left the
            // platform's box gets event 5 in state 1. Actor collisions are skipped for that frame.
            if(!isInsideBox(posX, posY, platform.bounds))
            {
                if(state == 1)
                    dispatchEvent(GameCanvas.player.platform, 5, 0, 0, 0);
                return;
            }
        }
        int count = GameCanvas.projectiles.size();
        for(int i = 0; i < count; i++)
        {
            MapActor iterAct = (MapActor)GameCanvas.projectiles.elementAt(i);
            int tmpX = posX;
            int tmpY = posY;
            if(this != iterAct && (iterAct.flags & 0x10) != 0 && overlapsBox(iterAct.bounds) && iterAct.canPushInto(this) && canPushInto(iterAct) && canInteractWith(iterAct))
            {
                if((flags & 0x200) == 0 && (iterAct.flags & 0x200) == 0)
                {
                    int xo = posX;
                    int yo = posY;
                    int width = bounds[2] - bounds[0];
                    int height = bounds[3] - bounds[1];
                    int xOffset = posX - bounds[0];
                    int yOffset = posY - bounds[1];
                    if(type == 1 && heading % 90 == 0)
                    {
                        // For a player on an axis heading, the push direction is reversed when
                        // moving backwards. Up and down are then flipped to the side where the
                        // other actor's centre lies.
                        int pushHead = heading;
                        if(pendingMove < 0)
                        {
                            pushHead += 180;
                            pushHead %= 360;
                        }
                        if(pushHead == 270)
                        {
                            if((iterAct.bounds[1] + iterAct.bounds[3]) / 2 > posY)
                                pushHead = 90;
                        } else
                        if(pushHead == 90 && (iterAct.bounds[1] + iterAct.bounds[3]) / 2 < posY)
                            pushHead = 270;
                        if(pushHead == 180)
                        {
                            // The box is placed one unit beyond the other's near edge. For
                            // example, moving left into the other's right half puts this left edge
                            // at the other's right edge plus one.
                            if(posX <= (iterAct.bounds[0] + iterAct.bounds[2]) / 2)
                                xo = iterAct.bounds[0] - width - GameCanvas.fixedFromInt(1) + xOffset;
                            else
                                xo = iterAct.bounds[2] + GameCanvas.fixedFromInt(1) + xOffset;
                        } else
                        if(pushHead == 0)
                            if(posX < (iterAct.bounds[0] + iterAct.bounds[2]) / 2)
                                xo = iterAct.bounds[0] - width - GameCanvas.fixedFromInt(1) + xOffset;
                            else
                                xo = iterAct.bounds[2] + GameCanvas.fixedFromInt(1) + xOffset;
                        if(pushHead == 270)
                            yo = iterAct.bounds[3] + GameCanvas.fixedFromInt(1) + yOffset;
                        else
                        if(pushHead == 90)
                            yo = (iterAct.bounds[1] - height - GameCanvas.fixedFromInt(1)) + yOffset;
                        int tmpX1 = posX;
                        int tmpY1 = posY;
                        int tmpOldHead = heading;
                        // The new spot is tested with moveAndCollide using a unit move. If the
                        // tile check moved the actor, it goes back to where it was.
                        pendingMove = 1;
                        posX = xo;
                        posY = yo;
                        moveAndCollide();
                        if(posX != xo || posY != yo)
                        {
                            posX = tmpX1;
                            posY = tmpY1;
                        }
                        heading = tmpOldHead;
                        pendingMove = 0;
                    } else
                    if(pendingMove > 0 || iterAct.pendingMove == 0)
                    {
                        posX = projectX(-pendingMove);
                        posY = projectY(-pendingMove);
                        pendingMove = 0;
                    }
                    updateBounds();
                    // Event 4 carries the position from before the push.
                    dispatchEvent(iterAct, 4, tmpX, tmpY, 0);
                    if(type == 1)
                        GameCanvas.player.pushedByActor = true;
                } else
                {
                    dispatchEvent(iterAct, 29, 0, 0, 0);
                }
            }
        }

    }

    /**
     * The third argument is not used, and the saved track position is reset to 0.
     */
    public final void setAnchor(int x, int y, int unused)
    {
        anchorX = x;
        anchorY = y;
        savedPos = 0;
    }

    public final void applyOffset(int base)
    {
        posX += 0;
        posY += 0;
        trackPos += 0;
    }

    /**
     * Event ids handled here: 0 a hit, 4 a position or tile contact, 6 activated, 7 deactivated
     * and 20 focus released.
     */
    public void dispatchEvent(MapActor opp, int eventType, int eventX, int eventY, int eventData)
    {
        if(eventType == 0)
        {
            switch(type)
            {
            default:
                break;

            case 24:
                break;

            case 16:
                // A hit on a type 16 switch removes its partner and finds the target from
                // config[7]. 161 and 162 toggle: a type 24 target starts in 102 or stops in 101,
                // and a type 29 target is set to 9 or 11 along the chain of config[6] ids until
                // -1.
                if(linked != null)
                {
                    linked.setState(-2);
                    linked = null;
                }
                pendingTarget = GameCanvas.findActorById(config[7]);
                if(state == 161)
                {
                    setState(162);
                    if(pendingTarget.type == 24)
                        pendingTarget.setState(102);
                    else
                    if(pendingTarget.type == 29)
                    {
                        pendingTarget.setState(9);
                        while(pendingTarget.config[6] != -1)
                        {
                            pendingTarget = GameCanvas.findActorById(pendingTarget.config[6]);
                            pendingTarget.setState(9);
                        }
                    }
                } else
                if(state == 162)
                {
                    setState(161);
                    if(pendingTarget.type == 24)
                        pendingTarget.setState(101);
                    else
                    if(pendingTarget.type == 29)
                    {
                        pendingTarget.setState(11);
                        while(pendingTarget.config[6] != -1)
                        {
                            pendingTarget = GameCanvas.findActorById(pendingTarget.config[6]);
                            pendingTarget.setState(11);
                        }
                    }
                } else
                if(pendingTarget.type == 24)
                    pendingTarget.phase = 1;
                else
                if(state == 164)
                {
                    setState(163);
                    pendingTarget.setState(0);
                }
                break;
            }
        } else
        if(eventType == 4)
        {
            switch(type)
            {
            // Type 2 is moved to the event's coordinates.
            case 2:
                posX = eventX;
                posY = eventY;
                break;
            }
        } else
        if(eventType == 7)
        {
            // A type 4 camera area that is deactivated resets and, if it held focus, releases it
            // with event 20.
            if(type == 4)
            {
                setState(0);
                if(GameCanvas.focusActor == this)
                {
                    dispatchEvent(this, 20, 0, 0, 0);
                    GameCanvas.focusActor = null;
                    GameCanvas.cameraMode = 2;
                }
            }
        } else
        if(eventType == 20 && type == 4 && (flags & 0x20000000) != 0)
        {
            short r;
            // Each bit of config[11] restores one scroll limit to the map edge, and the view is
            // then clamped to the limits.
            if(((r = config[11]) & 1) != 0)
                GameCanvas.scrollMinX = 0;
            if((r & 4) != 0)
                GameCanvas.scrollMaxX = 0 + GameCanvas.mapWidth * 10 - 128;
            if((r & 2) != 0)
                GameCanvas.scrollMinY = 0;
            if((r & 8) != 0)
                GameCanvas.scrollMaxY = 0 + GameCanvas.mapHeight * 10 - 160;
            GameCanvas.viewX = GameCanvas.clamp(GameCanvas.viewX, GameCanvas.scrollMinX, GameCanvas.scrollMaxX);
            GameCanvas.viewY = GameCanvas.clamp(GameCanvas.viewY, GameCanvas.scrollMinY, GameCanvas.scrollMaxY);
            flags &= 0xdfffffff;
        }
        if(eventType == 6 && type != 5)
            if(type == 4 && config[7] == 5)
            {
                // A type 4 area in mode 5 starts moving by config[8] and sets the camera target to
                // the current view.
                pendingMove = GameCanvas.fixedFromInt(config[8]);
                GameCanvas.targetX = GameCanvas.viewX;
                GameCanvas.targetY = GameCanvas.viewY;
            }
    }

    /**
     * Vertical extent from the type table. canInteractWith adds it to a height to get the actor's
     * top.
     */
    public int getWidth()
    {
        return GameCanvas.fixedFromInt(GameCanvas.getTypeInfo(type, 1));
    }

    /**
     * Decides whether two actors are at heights that meet. Player with type 12 always meet. Player
     * with type 8 compare only trackPos. Otherwise both need tileCode 0..15, and height is
     * trackPos plus fixedFromInt(tileCode*10). Example: tileCodes 2 and 3 at trackPos 0 differ by
     * fixedFromInt(10), so they meet only if the lower actor's getWidth reaches that.
     */
    private boolean canInteractWith(MapActor opp)
    {
        if(opp.type == 1 && type == 12 || type == 1 && opp.type == 12)
            return true;
        int myZ;
        int oppZ;
        if(type == 1 && opp.type == 8 || opp.type == 1 && type == 8)
        {
            myZ = trackPos;
            oppZ = opp.trackPos;
        } else
        if(tileCode <= 15 && opp.tileCode <= 15)
        {
            myZ = trackPos + GameCanvas.fixedFromInt(tileCode * 10);
            oppZ = opp.trackPos + GameCanvas.fixedFromInt(opp.tileCode * 10);
        } else
        if(type == 1 && opp.type == 9 || opp.type == 1 && type == 9)
            return true;
        else
            return false;
        // A player at or below a type 24 platform's height always meets it.
        if(type == 1 && opp.type == 24 && myZ <= oppZ || opp.type == 1 && type == 24 && myZ >= oppZ)
            return true;
        if((type == 1 && opp.type == 9 || opp.type == 1 && type == 9) && tileCode != opp.tileCode)
            return false;
        if(myZ > oppZ + opp.getWidth())
            return false;
        if(myZ + getWidth() < oppZ)
            return false;
        return true;
    }

    /**
     * Compares this actor's bounds with b, edges included.
     */
    private boolean overlapsBox(int b[])
    {
        if(bounds[0] > b[2])
            return false;
        if(bounds[2] < b[0])
            return false;
        if(bounds[1] > b[3])
            return false;
        if(bounds[3] < b[1])
            return false;
        return true;
    }

    /**
     * Writes a 26-byte record: flags, posX, posY, trackPos, pendingMove and heading as ints, then
     * animId as a short. readState must read the same order, and the returned offset is where the
     * next record starts.
     */
    public final int writeState(byte data[], int offset)
    {
        GameCanvas.writeInt(data, offset, flags);
        offset += 4;
        GameCanvas.writeInt(data, offset, posX);
        offset += 4;
        GameCanvas.writeInt(data, offset, posY);
        offset += 4;
        GameCanvas.writeInt(data, offset, trackPos);
        offset += 4;
        GameCanvas.writeInt(data, offset, pendingMove);
        offset += 4;
        GameCanvas.writeInt(data, offset, heading);
        offset += 4;
        GameCanvas.putShort(data, offset, (short)animId);
        offset += 2;
        return offset;
    }

    public final int readState(byte data[], int offset)
    {
        int savedFlags = GameCanvas.readIntAt(data, offset);
        offset += 4;
        posX = GameCanvas.readIntAt(data, offset);
        offset += 4;
        posY = GameCanvas.readIntAt(data, offset);
        offset += 4;
        trackPos = GameCanvas.readIntAt(data, offset);
        offset += 4;
        pendingMove = GameCanvas.readIntAt(data, offset);
        offset += 4;
        heading = GameCanvas.readIntAt(data, offset);
        offset += 4;
        // The animation id is skipped without a sprite but the offset still advances, so the
        // record length stays 26.
        if(sprite != null)
            setAnimation(GameCanvas.getShort(data, offset), -1);
        offset += 2;
        // For an actor not saved as disposed, the active bit is cleared first so that activate's
        // guard lets it register again. A type 16 switch saved in animation 4 restarts its
        // platform target.
        if((savedFlags & 0x20000) == 0)
        {
            flags = savedFlags;
            if((flags & 0x10000) != 0)
            {
                flags &= -65537;
                activate();
            }
            if(type == 16)
            {
                if(animId == 4 && GameCanvas.findActorById(config[7]).type == 24)
                    GameCanvas.findActorById(config[7]).setState(102);
            }
        }
        // Puts back the exact saved flags, replacing any bits activate changed.
        flags = savedFlags;
        return offset;
    }

    /**
     * Raises the actor by height in both trackPos and posY, realigns it across its direction of
     * travel and records the terrain code. Headings 0 and 180 adjust y, and others adjust x.
     */
    public final void setTarget(int deg, int terrain, int height, int x, int y)
    {
        trackPos += GameCanvas.fixedFromInt(height);
        posY += GameCanvas.fixedFromInt(height);
        if(deg == 180 || deg == 0)
            adjustY(x);
        else
            adjustX(y);
        tileCode = terrain;
        canMove = false;
    }

    public final void applySlide(int deg, int terrain, int x, int y)
    {
        if(deg == 180 || deg == 0)
            adjustY(x);
        else
            adjustX(y);
        tileCode = terrain;
        canMove = false;
    }

    /**
     * Samples column x at the top, middle and bottom of the box. If the top differs from the
     * middle, the actor moves down so its top reaches the next tile row; if the bottom differs, it
     * moves up past its row. Example: top 23 moves by 10-3 = 7, and bottom 47 moves by 7+1 = 8 to
     * 39.
     */
    private void adjustY(int x)
    {
        updateBounds();
        int y1 = GameCanvas.intFromFixed(bounds[1]);
        int y2 = GameCanvas.intFromFixed(bounds[3]);
        int halfY = y1 + ((y2 - y1) >> 1);
        byte midTerrain = GameCanvas.getTileType(x, halfY);
        byte topTerrain = GameCanvas.getTileType(x, y1);
        byte botTerrain = GameCanvas.getTileType(x, y2);
        if(midTerrain != topTerrain)
        {
            int diff = 10 - y1 % 10;
            posY += GameCanvas.fixedFromInt(diff);
        } else
        if(midTerrain != botTerrain)
        {
            int diff = y2 % 10;
            diff++;
            posY -= GameCanvas.fixedFromInt(diff);
        }
    }

    /**
     * Horizontal version that compares the edge tiles with tileCode. Terrain 18 at the centre, or
     * a tileCode of 18, returns at once without moving. Otherwise the result is tileCode.
     */
    public final int snapToTile()
    {
        updateBounds();
        int left = GameCanvas.intFromFixed(bounds[0]);
        int top = GameCanvas.intFromFixed(bounds[1]);
        int right = GameCanvas.intFromFixed(bounds[2]);
        int bottom = GameCanvas.intFromFixed(bounds[3]);
        int xWidth = right - left;
        int yWidth = bottom - top;
        int xOffset = left + (xWidth >> 1);
        int yOffset = top + (yWidth >> 1);
        byte terrain = GameCanvas.getTileType(xOffset, yOffset);
        byte leftTerrain = GameCanvas.getTileType(left, yOffset);
        byte rightTerrain = GameCanvas.getTileType(right, yOffset);
        if(terrain == 18)
            return terrain;
        if(tileCode == 18)
            return terrain;
        if(tileCode != leftTerrain)
        {
            int diff = 10 - left % 10;
            posX += GameCanvas.fixedFromInt(diff);
        } else
        if(tileCode != rightTerrain)
        {
            int diff = right % 10;
            diff++;
            posX -= GameCanvas.fixedFromInt(diff);
        }
        return tileCode;
    }

    /**
     * Same as adjustY on the x axis at row y. A left edge at 23 moves right by 7, and a right edge
     * at 47 moves left by 8.
     */
    private void adjustX(int y)
    {
        updateBounds();
        int x1 = GameCanvas.intFromFixed(bounds[0]);
        int x2 = GameCanvas.intFromFixed(bounds[2]);
        int halfX = x1 + ((x2 - x1) >> 1);
        byte midTerrain = GameCanvas.getTileType(halfX, y);
        byte leftTerrain = GameCanvas.getTileType(x1, y);
        byte rightTerrain = GameCanvas.getTileType(x2, y);
        if(midTerrain != leftTerrain)
        {
            int diff = 10 - x1 % 10;
            posX += GameCanvas.fixedFromInt(diff);
        } else
        if(midTerrain != rightTerrain)
        {
            int diff = x2 % 10;
            diff++;
            posX -= GameCanvas.fixedFromInt(diff);
        }
    }

    public final void saveLastPosition()
    {
        prevX = posX;
        prevY = posY;
    }
}
