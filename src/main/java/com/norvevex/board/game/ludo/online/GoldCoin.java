/*
 * Serializable board coin with a point, number and value; each new coin starts uncollected.
 */
package com.norvevex.board.game.ludo.online;

import java.io.Serializable;

public class GoldCoin implements Serializable {

    Point pos;
    int no;
    int val;
    boolean collected;

    public GoldCoin(Point pos, int no, int val) {
        this.pos = pos;
        this.collected = false;
        this.no = no;
        this.val = val;
    }
}
