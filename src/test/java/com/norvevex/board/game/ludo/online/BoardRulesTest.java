/*
 * Checks single rules of play: capture, safe cells, gold coins, exact rolls home, a turn with no
 * move, and winning. Each test opens a fresh two-player match through LocalMatchTest.open. It then
 * edits the state that pauseGame returns and feeds it back through resumeGame before it scripts
 * rolls and touches a die and a piece. Results are read from a fresh state snapshot and from
 * GameView's fields. Every shown board is hidden after each test, which also stops the game's
 * threads.
 */
package com.norvevex.board.game.ludo.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under both local modes, played on a two-player board whose pieces are put in place
 * the way a resumed game puts them. Cells are indexes into each side's 52-step path.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
    /**
     * Kept in a field so that the win test can look up the winner dialog on the same activity that
     * board created.
     */
    private MainActivity activity;

    @After
    public void hideBoards() {
        Board.hideAll();
    }

    /** A two-player board with the given path positions and no gold coin left on it. */
    private Board board(int[] left, int[] right) {
        // Every call starts a new activity, so two boards in one test would each get their own
        // activity.
        activity = Host.start();
        Board board = LocalMatchTest.open(activity, R.id.btn_game_twoplayer);
        GameDataResume state = board.state();
        // Only indexes 0 to 2 are read, so each array must hold at least three positions; -1
        // leaves a piece off the path and 52 sends it home.
        for (int i = 0; i < 3; i++) {
            place(state.playerLeft[i], left[i]);
            place(state.playerRight[i], right[i]);
        }
        // Every coin is marked collected so that no move picks up gold the test did not place.
        for (GoldCoin coin : state.goldCoins) {
            coin.collected = true;
        }
        // The edits take effect only once the state is resumed; changing the snapshot alone does
        // not move any piece.
        board.view.thread.resumeGame(state);
        return board;
    }

    /**
     * Position 52 needs the whole home state from Board.home rather than the number alone.
     */
    private static void place(Player piece, int position) {
        if (position == 52) {
            Board.home(piece);
        } else {
            piece.currentPosition = position;
        }
    }

    @Test
    public void landingOnAnOpponentOffASafeCellSendsItBackAndPaysTwoGold() {
        // With a roll of 2 the left piece goes from 1 to 3, the square where the right piece
        // stands at its own cell 27. The right piece goes back to -1 and the left side gains 2
        // gold.
        Board board = board(new int[]{1, -1, -1}, new int[]{27, -1, -1});
        board.nextRolls(2);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[0]);

        assertEquals(3, board.state().playerLeft[0].currentPosition);
        assertEquals(-1, board.state().playerRight[0].currentPosition);
        assertEquals(2, board.state().leftCollectedGold);
        assertEquals(1, board.view.thread.rightKilledCount);
        // The turn passes to the right side, because a 2 gives no second roll.
        assertEquals(2, board.view.currentPlayer);
    }

    @Test
    public void aSafeCellHoldingAnOpponentCannotBeLandedOn() {
        // The left piece at 9 would reach 11 with a 2, the square where the right piece stands at
        // cell 35, so the move is refused.
        Board board = board(new int[]{9, -1, -1}, new int[]{35, -1, -1});
        board.nextRolls(2);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[0]);

        assertEquals(9, board.state().playerLeft[0].currentPosition);
        assertEquals(35, board.state().playerRight[0].currentPosition);
        // The refused move keeps the turn and the roll, so a second piece can still use the 2 and
        // go from -1 to 1.
        assertEquals(1, board.view.currentPlayer);
        board.touchPiece(board.state().playerLeft[1]);
        assertEquals(1, board.state().playerLeft[1].currentPosition);
    }

    @Test
    public void aGoldCoinOnTheLandingCellIsCollected() {
        Board board = board(new int[]{0, -1, -1}, new int[]{-1, -1, -1});
        GameDataResume state = board.state();
        // Every other coin was marked collected, so this new coin is the only one left. The test
        // expects the left piece's move from 0 to 2 to collect it and pay 1 gold.
        state.goldCoins[1] = new GoldCoin(new Point(0, 0), 2, 28);
        board.view.thread.resumeGame(state);
        board.nextRolls(2);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[0]);

        assertTrue(board.state().goldCoins[1].collected);
        assertEquals(1, board.state().leftCollectedGold);
    }

    @Test
    public void aPieceGoesHomeOnlyWithTheExactRoll() {
        // With a 3, the piece at 50 would pass 52 and does not move, while the roll stays
        // available. The piece at 49 then lands exactly on 52, goes home and earns 1 gold.
        Board board = board(new int[]{49, 50, -1}, new int[]{-1, -1, -1});
        board.nextRolls(3);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[1]);
        assertEquals(50, board.state().playerLeft[1].currentPosition);

        board.touchPiece(board.state().playerLeft[0]);
        assertTrue(board.state().playerLeft[0].home);
        assertEquals(52, board.state().playerLeft[0].currentPosition);
        assertEquals(1, board.state().leftCollectedGold);
        // One piece home out of three does not end the game.
        assertFalse(board.view.finished);
    }

    @Test
    public void noMovePassesTheTurn() {
        // The only piece on the path, at 50, would overshoot with a 5, and the other two are home.
        // The game reports no move for the left side and hands the turn to the right.
        Board board = board(new int[]{50, 52, 52}, new int[]{-1, -1, -1});
        board.nextRolls(5);
        board.touchLeftDice();

        assertEquals("No Move", board.message(1));
        assertEquals("Your Turn", board.message(2));
        assertEquals(2, board.view.currentPlayer);
        assertEquals(50, board.state().playerLeft[0].currentPosition);
    }

    @Test
    public void theFirstSideWithAllThreeHomeWins() {
        // The third left piece goes from 50 to 52 with a 2, so all three are home and the left
        // side wins.
        Board board = board(new int[]{52, 52, 50}, new int[]{-1, -1, -1});
        board.nextRolls(2);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[2]);

        Host.waitFor("the winner dialog", () -> activity.findViewById(R.id.txt_dialog_win) != null);
        assertTrue(board.view.finished);
        assertEquals("You Won the Queen and the Island !!", LocalMatchTest.dialogText(activity, R.id.txt_dialog_win));
        // The two-player gold of each side is kept under its own key. The left side's is 1 for the
        // last piece reaching home plus 10 for the win; the right side's is 0.
        assertEquals(1 + 10, MainActivity.pref.getInt("collected_gold_5_1", -1));
        assertEquals(0, MainActivity.pref.getInt("collected_gold_5_2", -1));

        // Rematch resets the board. The right side is then set two pieces home and the third at
        // 51, with the turn forced to 2, so a roll of 1 sends it home.
        activity.findViewById(R.id.btn_dialog_win_rematch).performClick();
        GameDataResume state = board.state();
        place(state.playerRight[0], 52);
        place(state.playerRight[1], 52);
        place(state.playerRight[2], 51);
        state.currentTurn = 2;
        board.view.thread.resumeGame(state);
        board.nextRolls(1);
        board.touchRightDice();
        board.touchPiece(board.state().playerRight[2]);

        Host.waitFor("the winner dialog", () -> activity.findViewById(R.id.txt_dialog_win) != null);
        assertEquals("Player2 Won the Queen and the Island!!!", LocalMatchTest.dialogText(activity, R.id.txt_dialog_win));
        assertEquals(1 + 10, MainActivity.pref.getInt("collected_gold_5_2", -1));
    }
}
