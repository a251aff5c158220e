/*
 * Paused-match snapshot that GameFragment stores as encoded preference text and restores on
 * resume.
 */
package com.norvevex.board.game.ludo.online;

import java.io.Serializable;

public class GameDataResume implements Serializable {
    public Player[] playerLeft;
    public Player[] playerRight;
    public GoldCoin[] goldCoins;
    public int currentTurn;
    public int matchType;
    public int leftCollectedGold;
    public int rightCollectedGold;
}
