package com.norvevex.board.game.ludo.online;

import java.io.Serializable;

/**
 * A position on the board canvas. Serializable because players and gold coins hold one and are
 * saved inside GameDataResume.
 */
public class Point implements Serializable {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
