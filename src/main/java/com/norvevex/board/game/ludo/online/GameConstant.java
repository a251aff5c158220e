/*
 * Shared constant values: player sides, match kinds, one-byte status and handler message codes,
 * and the string keys and defaults that GameFragment uses for its argument bundle and saved
 * preferences.
 */
package com.norvevex.board.game.ludo.online;

public class GameConstant {
    public static final int BYTE_PLAYER_NO = 4;
    public static final int BYTE_DICE_RX = 1;   //rotate x

    public static final int BYTE_DICE_RY = 2;   //rotate y

    public static final int BYTE_DICE_RZ = 3;   //rotate z


    public static final int PLAYER_LEFT = 1;
    public static final int PLAYER_RIGHT = 2;

    public static final int ROOT_ENT = 52;  //Root entrance ( total root for player )

    //Match type ie. active players
    public static final int MATCH_SINGLE = 4;
    public static final int MATCH_TWO_PLAYER = 5;
    public static final int MATCH_ONLINE = 6;

    public static final byte GAME_STATUS_START = 0x53;
    public static final byte GAME_STATUS_DICE_ROLL = 0x44;
    public static final byte GAME_STATUS_NOT_MOVE = 0x4E;
    public static final byte GAME_STATUS_MOVE = 0x4D;
    public static final byte GAME_STATUS_REMATCH = 0x52;
    public static final byte GAME_STATUS_REMATCH_JOINED = 0x4A;
    public static final byte GAME_STATUS_EMOTION = 69;

    public static final byte HANDLER_MSG_MAGIC = 0x6D;
    public static final byte HANDLER_MSG_EMOTION = 0x65;
    public static final byte HANDLER_MSG_WINNER = 0x77;
    public static final byte HANDLER_MSG_TEXT = 0x74;

    public static final int TOTAL_PLAYER = 3;   //two player game ..byte vals for player
    /**
     * Evaluates to 6, twice TOTAL_PLAYER.
     */
    public static final int GAME_BYTE_SIZE = TOTAL_PLAYER * 2;

    /**
     * Prefix of per-match gold keys, built as prefix, match type, underscore, side: a two-player
     * right-side total lives under collected_gold_5_2, and online always uses side 0, giving
     * collected_gold_6_0.
     */
    public static final String GOLD_COLLECTED = "collected_gold_";
    public static final int GOLD_VALUE = 100;

    /**
     * GAME_DATA and MATCH_TYPE name both the fragment arguments and the saved-game preference
     * entries.
     */
    public static final String GAME_DATA = "game_data";
    public static final String MATCH_TYPE = "match_type";
    public static final String GAME_SOUND = "game_sound";
    public static final int SOUND_MUTE = 0;
    public static final int SOUND_PARTIAL = 1;
    public static final int SOUND_FULL = 2;

    public static final int GAME_STATUS = 0;
}
