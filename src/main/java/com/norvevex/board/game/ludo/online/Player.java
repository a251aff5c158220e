package com.norvevex.board.game.ludo.online;

import java.io.Serializable;

/**
 * Serializable because players are saved inside GameDataResume.
 */
class Player implements Serializable {
    public static final int START_POS = -1;

    public int currentPosition;  // Current position of playerType
    public int no;               // from 0 to 3
    public boolean home;         // false = not in home and true = place in home(root)
    public int type;             //Player 1 and 2(left & right player)
    public Point pos;
    boolean showMarker;       //for animating...
    boolean anim;             //flag for animating player..
    boolean visible;          //for hide and showing player

    /**
     * A new piece starts out of home, visible, animating and with its marker shown.
     */
    public Player(int currentPosition, int type, int no, Point pos) {
        this.currentPosition = currentPosition;
        this.type = type;
        this.no = no;
        this.pos = pos;
        this.home = false;
        this.showMarker = true;
        this.anim = true;
        this.visible = true;
    }
}
