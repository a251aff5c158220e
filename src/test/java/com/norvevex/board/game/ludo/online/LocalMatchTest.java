/*
 * Plays local matches on one activity: single player against the device, and two players sharing
 * the screen. Tests open a mode from the home screen, script rolls on the Board, touch dice and
 * pieces, and read the results from game state, on-screen messages and preferences. Some steps run
 * on the game's own threads, and Host.waitFor polls for those while it keeps the UI looper
 * running. open and leaveSavingTheGame are also used by BoardRulesTest, and dialogText by the
 * other tests.
 */
package com.norvevex.board.game.ludo.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalMatchTest {

    @After
    public void hideBoards() {
        Board.hideAll();
    }

    /**
     * On the first launch the help dialog covers the home screen, so it is closed before the mode
     * button is clicked.
     */
    static Board open(MainActivity activity, int modeButton) {
        if (HomeScreenTest.dialogShown(activity)) {
            activity.findViewById(R.id.btn_dialog_close).performClick();
        }
        activity.findViewById(modeButton).performClick();
        return new Board(activity);
    }

    /** Back, then Leave with save ticked; the board leaves the screen. */
    static void leaveSavingTheGame(Board board) {
        board.activity.onBackPressed();
        ((CheckBox) board.activity.findViewById(R.id.check_save_exit)).setChecked(true);
        // Leaving does not destroy the board's surface on its own here, so hide is called to stop
        // the game's threads.
        board.activity.findViewById(R.id.btn_dialog_leave).performClick();
        Host.idle();
        board.hide();
    }

    static String dialogText(MainActivity activity, int id) {
        // Dialog text is set through posted messages, so the looper is run before the text is
        // read.
        Host.idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void singlePlayerRollsMovesAndTheDevicePlaysItsTurn() throws InterruptedException {
        Board board = open(Host.start(), R.id.btn_game_single);
        // The left side rolls 3 and the device rolls 4.
        board.nextRolls(3, 4);

        board.touchLeftDice();
        assertEquals("Move player", board.message(1));
        // The first left piece goes from -1 to 2. The device then plays on its own thread, so the
        // test waits until the turn comes back.
        board.touchPiece(board.state().playerLeft[0]);

        Host.waitFor("the device's turn to end", () -> board.view.currentPlayer == 1);
        assertEquals(2, board.state().playerLeft[0].currentPosition);
        // The device's roll of 4 takes exactly one of its pieces from -1 to 3, whichever piece it
        // chose.
        int moved = 0;
        for (Player piece : board.state().playerRight) {
            moved += piece.currentPosition == 3 ? 1 : 0;
        }
        assertEquals(1, moved);
        assertEquals("Your Turn", board.message(1));

        // the dice button's guide animation of an earlier turn stops once a new one starts
        Thread.sleep(500);
        // The sleep gives a stopped guide animation time to end, so that only the current turn's
        // animation thread is still running.
        assertEquals(1, Board.threadsStartedBy("animateDiceBtn"));
    }

    @Test
    public void aOneGivesAnotherRoll() {
        Board board = open(Host.start(), R.id.btn_game_single);
        // A roll of 1 takes the piece from -1 to 0 and grants another roll, so the turn stays with
        // the left side.
        board.nextRolls(1);
        board.touchLeftDice();
        board.touchPiece(board.state().playerLeft[0]);
        assertEquals("Roll Dice again", board.message(1));
        assertEquals(1, board.view.currentPlayer);
        assertEquals(0, board.state().playerLeft[0].currentPosition);
    }

    @Test
    public void twoPlayersRollOnlyWithTheirOwnDiceButton() {
        Board board = open(Host.start(), R.id.btn_game_twoplayer);
        board.nextRolls(2, 3);

        // The right side's die is ignored on the left side's turn, and the left side is told to
        // roll.
        board.touchRightDice();
        assertEquals("Roll Dice", board.message(1));
        board.touchLeftDice();
        // The left side rolls 2 and moves its second piece from -1 to 1, which passes the turn.
        board.touchPiece(board.state().playerLeft[1]);
        assertEquals(2, board.view.currentPlayer);
        assertEquals("Your Turn", board.message(2));

        // The roles are now reversed: the left die is refused and the right side rolls 3, moving a
        // piece from -1 to 2.
        board.touchLeftDice();
        assertEquals("Roll Dice", board.message(2));
        board.touchRightDice();
        board.touchPiece(board.state().playerRight[0]);
        assertEquals(1, board.view.currentPlayer);
        assertEquals(1, board.state().playerLeft[1].currentPosition);
        assertEquals(2, board.state().playerRight[0].currentPosition);
    }

    @Test
    public void magicRollSpendsGoldAndRollsTheChosenValue() {
        MainActivity activity = Host.start();
        // The gold is stored before the board opens so that the match starts with 12.
        MainActivity.pref.edit().putInt("collected_gold_5_1", 12).commit();
        Board board = open(activity, R.id.btn_game_twoplayer);

        board.touchLeftMagic();
        Host.waitFor("the magic dialog", () -> activity.findViewById(R.id.btn_dialog_magic_12) != null);
        assertEquals("Use 5 golds to roll magic dice", dialogText(activity, R.id.txt_dialog_leave));
        // Choosing the magic 5 spends 5 gold, leaving 7, and the piece then moves from -1 to 4.
        activity.findViewById(R.id.btn_dialog_magic_5).performClick();
        // the dice roll on the game's side, not on the UI thread
        assertFalse("Move player".equals(board.message(1)));
        Host.waitFor("the magic roll", () -> "Move player".equals(board.message(1)));

        // The stored gold and the match's own count both drop by 5.
        assertEquals(7, MainActivity.pref.getInt("collected_gold_5_1", -1));
        assertEquals(7, board.state().leftCollectedGold);
        board.touchPiece(board.state().playerLeft[0]);
        assertEquals(4, board.state().playerLeft[0].currentPosition);
    }

    @Test
    public void soundIconOnTheBoardCyclesTheSoundStateAndKeepsIt() {
        Board board = open(Host.start(), R.id.btn_game_twoplayer);
        // The board's sound icon starts from state 2 and cycles through 0, 1 and 2, the same order
        // as the home screen's button.
        int[] expected = {0, 1, 2};
        for (int status : expected) {
            board.touchSound();
            assertEquals(status, MainActivity.pref.getInt(GameConstant.GAME_SOUND, -1));
        }
    }

    @Test
    public void backOpensTheLeaveDialogWhoseLeaveKeepsTheGameOnlyWhenSaveIsTicked() {
        MainActivity activity = Host.start();
        Board board = open(activity, R.id.btn_game_twoplayer);
        activity.onBackPressed();
        assertTrue(HomeScreenTest.dialogShown(activity));
        // Cancel closes the dialog and stays in the game.
        activity.findViewById(R.id.btn_dialog_leave_cancel).performClick();
        assertFalse(HomeScreenTest.dialogShown(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof GameFragment);

        activity.onBackPressed();
        // Leave without the save box ticked goes home, stores no game, and shows an interstitial
        // ad.
        activity.findViewById(R.id.btn_dialog_leave).performClick();
        Host.idle();
        board.hide();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        assertNull(MainActivity.pref.getString(GameConstant.GAME_DATA, null));
        assertEquals(InterstitialAd.ACTION_SHOW, shadowOf(activity).getNextStartedActivity().getAction());

        board = open(activity, R.id.btn_game_twoplayer);
        // Leaving with the box ticked keeps the game data and records the two-player match type,
        // 5.
        leaveSavingTheGame(board);
        assertTrue(MainActivity.pref.getString(GameConstant.GAME_DATA, null) != null);
        assertEquals(5, MainActivity.pref.getInt(GameConstant.MATCH_TYPE, 0));
    }

    @Test
    public void leavingTheAppSavesTheMatchAndResumeBringsItBack() {
        ActivityController<MainActivity> app = Host.launch();
        MainActivity activity = app.get();
        Board board = open(activity, R.id.btn_game_twoplayer);
        board.nextRolls(3);
        board.touchLeftDice();
        // A 3 moves the third piece from -1 to 2 and passes the turn, so the saved game is on the
        // right side's turn.
        board.touchPiece(board.state().playerLeft[2]);
        int leftGold = board.state().leftCollectedGold;

        // Pausing the app saves the match without any dialog and returns to the home screen.
        app.pause();
        Host.idle();
        board.hide();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        app.resume();

        // The saved game makes the two-player button offer Resume or New.
        activity.findViewById(R.id.btn_game_twoplayer).performClick();
        assertTrue(activity.findViewById(R.id.btn_dialog_resume) != null);
        activity.findViewById(R.id.btn_dialog_resume).performClick();
        board = new Board(activity);
        // The resumed game has the same position, gold and turn as the one that was left.
        assertEquals(2, board.state().playerLeft[2].currentPosition);
        assertEquals(leftGold, board.state().leftCollectedGold);
        assertEquals(2, board.view.currentPlayer);

        leaveSavingTheGame(board);
        activity.findViewById(R.id.btn_game_twoplayer).performClick();
        // Choosing New discards the save and starts from scratch, with pieces off the path and the
        // left side to move.
        activity.findViewById(R.id.btn_dialog_resume_new).performClick();
        board = new Board(activity);
        assertEquals(-1, board.state().playerLeft[2].currentPosition);
        assertEquals(1, board.view.currentPlayer);
    }

    @Test
    public void aGameSavedOnTheDevicesTurnResumesWithTheDevicePlayingOffTheUiThread() {
        MainActivity activity = Host.start();
        Board board = open(activity, R.id.btn_game_single);
        // The turn is forced to the device before saving, so the saved game resumes on the
        // device's turn.
        board.view.currentPlayer = 2;
        leaveSavingTheGame(board);

        activity.findViewById(R.id.btn_game_single).performClick();
        activity.findViewById(R.id.btn_dialog_resume).performClick();
        Board resumed = new Board(activity);
        assertEquals(2, resumed.view.currentPlayer);
        // The device plays its turn right after resuming, and it hands the turn back.
        Host.waitFor("the device's turn to end", () -> resumed.view.currentPlayer == 1);
    }

    @Test
    public void theOtherModeStartsWithoutOfferingTheSavedGame() {
        MainActivity activity = Host.start();
        // A saved game of type 5, the two-player mode, does not make the single-player button
        // offer a resume dialog.
        MainActivity.pref.edit().putString(GameConstant.GAME_DATA, "saved").putInt(GameConstant.MATCH_TYPE, 5).commit();
        activity.findViewById(R.id.btn_dialog_close).performClick();
        activity.findViewById(R.id.btn_game_single).performClick();
        Host.idle();
        assertFalse(HomeScreenTest.dialogShown(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof GameFragment);
    }

    /** Two of the device's pieces are home and the third needs a 3, which it rolls. */
    private static void deviceWinsWithTheNextRoll(Board board) {
        // The roll is scripted before resumeGame because the device starts playing as soon as the
        // state puts it on turn.
        GameDataResume state = board.state();
        Board.home(state.playerRight[0]);
        Board.home(state.playerRight[1]);
        state.playerRight[2].currentPosition = 49;
        state.currentTurn = 2;
        board.nextRolls(3);
        board.view.thread.resumeGame(state);
    }

    @Test
    public void aWinShowsTheWinnerDialogKeepsTheGoldAndOffersRematchAndExit() {
        MainActivity activity = Host.start();
        // The single-player gold for the left and right sides is kept under keys with a 4.
        MainActivity.pref.edit().putInt("collected_gold_4_1", 3).putInt("collected_gold_4_2", 4).commit();
        Board board = open(activity, R.id.btn_game_single);
        deviceWinsWithTheNextRoll(board);

        Host.waitFor("the winner dialog", () -> activity.findViewById(R.id.txt_dialog_win) != null);
        assertEquals("Android Won the Queen and the Island!!!", dialogText(activity, R.id.txt_dialog_win));
        assertEquals(3, MainActivity.pref.getInt("collected_gold_4_1", -1));
        // The device's stored gold grows by 1 for its last piece reaching home and 10 for the win,
        // while the player's gold is unchanged.
        assertEquals(4 + 1 + 10, MainActivity.pref.getInt("collected_gold_4_2", -1));
        // the coin animation's ten repeats count the label up from 5 to 15
        assertEquals("15", dialogText(activity, R.id.txt_dg_winner_gold));
        assertEquals(15, activity.findViewById(R.id.txt_dg_winner_gold).getTag());

        // Rematch resets every piece and clears the finished flag on the same board.
        activity.findViewById(R.id.btn_dialog_win_rematch).performClick();
        Host.idle();
        assertEquals(-1, board.state().playerRight[2].currentPosition);
        assertFalse(board.state().playerRight[0].home);
        assertFalse(board.view.finished);

        deviceWinsWithTheNextRoll(board);
        Host.waitFor("the winner dialog", () -> activity.findViewById(R.id.btn_dialog_win_exit) != null);
        // Exit from the winner dialog returns home and shows an interstitial ad.
        activity.findViewById(R.id.btn_dialog_win_exit).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialAd.ACTION_SHOW, ad.getAction());
    }
}
