/**
 * The actors' behaviour tables. MapActor picks a table by stateIndex and a row by state; each row
 * is {state, animation, time, speed, next}: animation -1 keeps the current one and -2 hides the
 * actor; time in ms, 0 lasts until the animation ends, 10000 until the pending move is 0, and a
 * negative time plays the animation once; speed is the pending move in 8-bit fixed point; next is
 * the state that follows, -1 none and -2 removes the actor.
 */
final class StateTable {
    /**
     * Each row is found by its first value within the table chosen by stateIndex, so table order
     * follows the stateIndex values and a state needs its own row only in the table that uses it.
     * Speed is in 1/256 pixels: 1024 moves 4 pixels, 2560 moves 10 and -768 moves 3 backward. A
     * time of 10000 ends when the move is used up, not after ten seconds. Every next value here is
     * -1, -2 or a state listed in the same table; a new next value needs a row of its own in that
     * table.
     */
    static final short[][][] behaviors = {
        { // 0: the hero
            {0, 0, 0, 0, -1}, // standing
            {1, 3, 0, 1024, -1}, // walking
            {3, 6, 0, 0, 0}, // attacking, once
            {20, 9, 400, -768, 0}, // hurt, thrown back
            {21, 22, 0, 0, 22}, // dying
            {22, -1, 0, 0, -1}, // dead
            {50, 0, 0, 0, -1}, // riding a lift
            {134, 23, 0, 768, -1}, // on a rope
        },
        { // 1: type 8, the diving creature
            {0, 0, 0, 0, -1},
            {4, 1, 0, 2560, -1},
            {5, 0, 500, 0, 143},
            {15, 0, 0, 512, -1},
            {20, 2, 0, 0, -2},
            {141, 0, 0, 0, -1},
            {142, 0, 3000, 256, -1},
            {143, 0, 1000, 0, -1},
        },
        { // 2: type 9, the walking creature and the boss
            {0, 0, 0, 0, -1}, // waiting
            {1, 1, 6000, 512, 2}, // chasing
            {2, 1, 10000, 512, 0}, // going back to its anchor
            {4, 2, 0, 0, 1}, // attacking
            {5, 3, 500, 0, 1}, // hurt
            {18, 0, 700, 0, 1}, // pausing
            {20, 4, 0, 0, -2}, // dying
            {201, 2, 600, 0, 1},
            {202, 1, 2000, 768, 1}, // homing
            {222, 5, 0, 0, -1}, // boss waiting
            {223, 7, 0, 0, 222}, // boss attacking
            {225, -2, 500, 0, 226}, // boss vanishing
            {226, -2, 0, 0, -1}, // boss hidden
            {227, 5, 800, 0, 223}, // boss appearing
            {228, 8, 500, 0, 225}, // boss hurt
            {229, 6, 0, 512, -1}, // boss final attack
            {230, 9, 1500, 0, -2}, // boss leaving
        },
        { // 3: type 12
            {0, 0, 0, 0, -1},
            {101, 0, 0, 0, -1},
            {102, 1, 0, 0, -1},
            {103, 1, 0, 0, -1},
            {105, 0, 1000, 0, 106},
            {106, 1, 0, 0, -1},
            {107, 2, 0, 0, 108},
            {108, 0, 0, 0, -1},
        },
        { // 4: type 14, the pickups
            {124, -1, 0, 0, -1},
            {125, -1, 0, 0, -2}, // collected
            {127, -1, 8000, 0, 124}, // hidden before it comes back
        },
        { // 5: type 16, the switches
            {161, 3, 0, 0, -1},
            {162, 4, 0, 0, -1},
            {163, 3, 0, 0, -1},
            {164, 4, 0, 0, -1},
        },
        { // 6: type 26, the traps
            {0, 0, 0, 0, -1},
            {211, 0, 0, 0, -1},
            {212, 0, 0, 0, -1},
            {213, 1, 0, 0, -1},
            {214, 1, 0, 0, -1},
            {215, 0, 500, 0, 213},
            {216, 0, 500, 0, 214},
        },
        { // 7: type 29
            {9, 1, 500, 0, 10},
            {10, 1, 0, 0, -1},
            {11, 0, 500, 0, 12},
            {12, 0, 0, 0, -1},
        },
    };
}
