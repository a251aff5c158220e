/*
 * Bundles one bitmap with one point, both package-private fields.
 */
package com.norvevex.board.game.ludo.online;

import android.graphics.Bitmap;

public class AnimData {
    Bitmap bmp;
    Point point;
}
