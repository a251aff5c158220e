/*
 * Serializable match setup handed to GameFragment as a fragment argument.
 */
package com.norvevex.board.game.ludo.online;

import java.io.Serializable;

public class GameData implements Serializable {
    byte firstTurn;
    int leftCollectedGold;
    int rightCollectedGold;
    byte[] goldCoinPos;
    String oppName;
    byte myPos;
}
