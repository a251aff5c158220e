package com.norvevex.board.game.ludo.online;

import android.graphics.Bitmap;

/**
 * Holds one dice image and the point on the canvas where it is drawn.
 */
public class Dice {
    Bitmap dice;    //dice image
    Point pos;      //dice position on canvas
}
