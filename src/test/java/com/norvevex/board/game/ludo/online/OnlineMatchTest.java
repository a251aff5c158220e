/*
 * Plays online matches between two MainActivity instances in one test, each treated as a separate
 * device signed in to Play Games. Screens opened for a result are found with request and answered
 * with answer. The devices' boards come from Board after both waiting rooms close. Moves,
 * emotions, rematches and leaving are checked to reach the other device through the game's
 * real-time messages. Both activities share MainActivity.pref, so preference checks see whatever
 * either device wrote last.
 */
package com.norvevex.board.game.ludo.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Each MainActivity is one device; the Play Games screens are answered as a player would. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {

    @After
    public void hideBoards() {
        Board.hideAll();
    }

    /**
     * Each call launches a new activity, which counts as a new device.
     */
    private static MainActivity device() {
        return device(Host.launch());
    }

    private static MainActivity device(ActivityController<MainActivity> app) {
        MainActivity device = app.get();
        // Only the first launch in a test shows help, because the later ones read the same
        // preferences.
        if (HomeScreenTest.dialogShown(device)) {
            device.findViewById(R.id.btn_dialog_close).performClick();
        }
        return device;
    }

    private static Fragment screen(MainActivity device) {
        // The looper is run first so that pending fragment transactions are applied before the
        // fragment is read.
        Host.idle();
        return device.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The next screen of another app that a device opened for its result, with this action. */
    private static Intent request(MainActivity device, String action) {
        // Every result-screen request before the matching one is consumed and dropped, so a later
        // call cannot find it again. The method fails the test when no request has this action.
        Host.idle();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(device).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        fail("no screen was opened for " + action);
        return null;
    }

    private static void answer(MainActivity device, String action, int resultCode, Intent data) {
        // The intent must be the exact one the device started, so it is fetched through request
        // first.
        shadowOf(device).receiveResult(request(device, action), resultCode, data);
        Host.idle();
    }

    private static void signIn(MainActivity device) {
        device.findViewById(R.id.btn_game_multiplayer).performClick();
        Intent signIn = request(device, GoogleSignInClient.ACTION_SIGN_IN);
        // The sign-in request itself is returned as the result data.
        shadowOf(device).receiveResult(signIn, Activity.RESULT_OK, signIn);
        Host.idle();
    }

    private static String playerId(MainActivity device) {
        return Games.getPlayersClient(device, GoogleSignIn.getLastSignedInAccount(device)).getCurrentPlayerId().getResult();
    }

    private static void network(MainActivity device, NetworkInfo network) {
        // A null network makes the device see no internet connection.
        shadowOf((ConnectivityManager) device.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static boolean shown(MainActivity device, int id) {
        return device.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Both waiting rooms end as the room fills; each device then opens its board. */
    private static Board[] leaveWaitingRooms(MainActivity left, MainActivity right) {
        // The right device is answered first; the returned array always puts the left, first,
        // device at index 0.
        answer(right, RealTimeMultiplayerClient.ACTION_WAITING_ROOM, Activity.RESULT_OK, null);
        answer(left, RealTimeMultiplayerClient.ACTION_WAITING_ROOM, Activity.RESULT_OK, null);
        return new Board[]{new Board(left), new Board(right)};
    }

    private static Board[] quickMatch(MainActivity first, MainActivity second) {
        signIn(first);
        signIn(second);
        // The device that clicks quick match first becomes the left side, position 1, as the
        // creator test shows.
        first.findViewById(R.id.btn_online_quick_match).performClick();
        second.findViewById(R.id.btn_online_quick_match).performClick();
        return leaveWaitingRooms(first, second);
    }

    private static int[] coinCells(Board board) {
        // Each device holds its own copy of the four coins, so equal cells show that both devices
        // got the same game data.
        int[] cells = new int[4];
        for (int i = 0; i < 4; i++) {
            cells[i] = board.state().goldCoins[i].val;
        }
        return cells;
    }

    /** Two left pieces are home on both devices, and the third needs a 2, which the left rolls. */
    private static void leftWinsWithItsNextMove(Board[] boards) {
        // Each device keeps its own state, so the same edits are applied to both. The right gold
        // of 4 is what the loser later stores.
        for (Board board : boards) {
            GameDataResume state = board.state();
            Board.home(state.playerLeft[0]);
            Board.home(state.playerLeft[1]);
            state.playerLeft[2].currentPosition = 50;
            state.rightCollectedGold = 4;
            board.view.thread.resumeGame(state);
        }
        // Only the left device rolls. The right device learns of the winning move from its
        // message.
        boards[0].nextRolls(2);
        boards[0].touchLeftDice();
        boards[0].touchPiece(boards[0].state().playerLeft[2]);
        Host.waitFor("both winner dialogs", () -> boards[0].activity.findViewById(R.id.txt_dialog_win) != null
                && boards[1].activity.findViewById(R.id.txt_dialog_win) != null);
    }

    @Test
    public void onlineScreenSignsInAndOutAndBackReturnsHome() {
        MainActivity device = device();
        // The real network is kept so it can be restored after the test turns it off.
        NetworkInfo network = ((ConnectivityManager) device.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(device, null);
        device.findViewById(R.id.btn_game_multiplayer).performClick();
        assertTrue(screen(device) instanceof GameOnlineFragment);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        device.onBackPressed();
        assertTrue(screen(device) instanceof HomeFragment);

        network(device, network);
        device.findViewById(R.id.btn_game_multiplayer).performClick();
        // A cancelled sign-in shows an error dialog, and the online screen then offers a sign-in
        // button.
        answer(device, GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(device.getString(R.string.signin_other_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        assertTrue(shown(device, R.id.btn_home_sign_in));

        device.findViewById(R.id.btn_home_sign_in).performClick();
        Intent signIn = request(device, GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(device).receiveResult(signIn, Activity.RESULT_OK, signIn);
        Host.idle();
        assertTrue(shown(device, R.id.btn_home_sign_out));
        assertFalse(shown(device, R.id.btn_home_sign_in));

        // Back out and reopen. A player already signed in is not asked again, so no sign-in screen
        // is opened.
        device.onBackPressed();
        Host.idle();
        device.findViewById(R.id.btn_game_multiplayer).performClick();
        Host.idle();
        assertTrue(shown(device, R.id.btn_home_sign_out));
        assertEquals(null, shadowOf(device).getNextStartedActivityForResult());

        device.findViewById(R.id.btn_home_sign_out).performClick();
        Host.idle();
        assertTrue(shown(device, R.id.btn_home_sign_in));
        assertFalse(shown(device, R.id.btn_home_sign_out));
    }

    @Test
    public void quickMatchPlaysEachRollAndMoveOnBothDevices() {
        MainActivity first = device();
        MainActivity second = device();
        Board[] boards = quickMatch(first, second);
        Board left = boards[0];
        Board right = boards[1];
        assertArrayEquals(coinCells(left), coinCells(right));

        // The right device may not roll on the left side's turn.
        right.touchLeftDice();
        assertEquals("It's not your turn", right.message(1));
        left.nextRolls(3);
        left.touchLeftDice();
        // The second left piece goes from -1 to 2 with a 3. The right device receives the move on
        // another thread, so the test waits for it.
        left.touchPiece(left.state().playerLeft[1]);
        Host.waitFor("the move on the right", () -> right.state().playerLeft[1].currentPosition == 2);
        assertEquals(2, left.state().playerLeft[1].currentPosition);
        assertEquals(2, right.view.currentPlayer);
        assertEquals("Your Turn", right.message(2));

        // A touch anywhere on the waiting device only says that the opponent is moving.
        left.touch(left.max / 2f, left.min / 2f);
        assertEquals("Waiting for opponent move", left.message(2));
    }

    @Test
    public void bothBoardsOpenWhenTheRoomCreatorsWaitingRoomClosesFirst() {
        MainActivity first = device();
        MainActivity second = device();
        signIn(first);
        signIn(second);
        // The same pair is run twice with the creator swapped, so each device is the creator once.
        creatorsWaitingRoomClosesFirst(first, second);
        creatorsWaitingRoomClosesFirst(second, first);
    }

    /** The creator's start message reaches the other device before its own waiting room result. */
    private static void creatorsWaitingRoomClosesFirst(MainActivity creator, MainActivity other) {
        creator.findViewById(R.id.btn_online_quick_match).performClick();
        other.findViewById(R.id.btn_online_quick_match).performClick();
        answer(creator, RealTimeMultiplayerClient.ACTION_WAITING_ROOM, Activity.RESULT_OK, null);
        answer(other, RealTimeMultiplayerClient.ACTION_WAITING_ROOM, Activity.RESULT_OK, null);
        Board left = new Board(creator);
        Board right = new Board(other);
        // The creator is position 1 and the other device position 2.
        assertEquals(1, ((GameData) Board.get(left.view, "gameConfig")).myPos);
        assertEquals(2, ((GameData) Board.get(right.view, "gameConfig")).myPos);
        assertArrayEquals(coinCells(left), coinCells(right));

        // The creator leaves so that the next round can start from the online screen on both
        // devices.
        creator.onBackPressed();
        creator.findViewById(R.id.btn_dialog_leave).performClick();
        assertOpponentLeft(other);
        left.hide();
        right.hide();
    }

    @Test
    public void aMoveWhoseMessageCannotBeSentGoesOnOnThisDevice() {
        Board[] boards = quickMatch(device(), device());
        Board left = boards[0];
        // With no network on the left device, its move message cannot be sent. The roll still
        // completes locally, and the right device's thread keeps currentVal at 0.
        network(left.activity, null);
        left.nextRolls(3);
        left.touchLeftDice();
        assertEquals("Move player", left.message(1));
        assertEquals(0, (int) (Integer) Board.get(boards[1].view.thread, "currentVal"));
    }

    @Test
    public void theOnlineScreenTriesSilentSignInAgainAfterTheActivityIsRecreated() {
        ActivityController<MainActivity> app = Host.launch();
        signIn(device(app));
        // A recreated activity keeps the online screen and tries sign-in again, which here ends on
        // the sign-in screen.
        MainActivity recreated = app.recreate().get();
        Host.idle();
        assertTrue(screen(recreated) instanceof GameOnlineFragment);
        // to the stand-in a new activity is a new device, so silent sign-in falls back to the screen
        request(recreated, GoogleSignInClient.ACTION_SIGN_IN);
    }

    @Test
    public void quickMatchNeedsANetworkAndASignedInPlayer() {
        MainActivity device = device();
        device.findViewById(R.id.btn_game_multiplayer).performClick();
        // Opening the online screen signed out asks for sign-in, and quick match asks again.
        request(device, GoogleSignInClient.ACTION_SIGN_IN);

        device.findViewById(R.id.btn_online_quick_match).performClick();
        request(device, GoogleSignInClient.ACTION_SIGN_IN);

        network(device, null);
        device.findViewById(R.id.btn_online_quick_match).performClick();
        // Without a network, quick match shows a toast and opens no screen.
        assertEquals("Please connect to the internet and retry", ShadowToast.getTextOfLatestToast());
    }

    /** The first device invites the second through the player picker. */
    private static void invite(MainActivity host, MainActivity guest) {
        signIn(host);
        signIn(guest);
        host.findViewById(R.id.btn_online_select_friend).performClick();
        // The picker's answer names the guest's player id and asks for no auto-matched players.
        Intent picked = new Intent()
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Collections.singletonList(playerId(guest))))
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        answer(host, RealTimeMultiplayerClient.ACTION_SELECT_OPPONENTS, Activity.RESULT_OK, picked);
    }

    @Test
    public void anInvitedFriendJoinsFromTheInvitationDialog() {
        MainActivity host = device();
        MainActivity guest = device();
        invite(host, guest);

        // The invitation arrives as a dialog naming the host, and its confirm button accepts it.
        assertEquals("An invitation from " + GoogleSignIn.getLastSignedInAccount(host).getDisplayName(),
                LocalMatchTest.dialogText(guest, R.id.txt_dialog_leave));
        guest.findViewById(R.id.btn_dialog_leave).performClick();
        Board[] boards = leaveWaitingRooms(host, guest);
        assertArrayEquals(coinCells(boards[0]), coinCells(boards[1]));
    }

    @Test
    public void anInvitedFriendJoinsFromTheInbox() {
        MainActivity host = device();
        MainActivity guest = device();
        invite(host, guest);
        // The invitation dialog is dismissed, so the guest must accept from the inbox.
        guest.findViewById(R.id.btn_dialog_leave_cancel).performClick();

        guest.findViewById(R.id.btn_online_invitations).performClick();
        Intent inbox = request(guest, InvitationsClient.ACTION_INBOX);
        ArrayList<Invitation> invitations = inbox.getParcelableArrayListExtra(InvitationsClient.EXTRA_INVITATIONS);
        // The inbox lists exactly the one invitation, which is returned as the chosen one.
        assertEquals(1, invitations.size());
        shadowOf(guest).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitations.get(0)));
        Board[] boards = leaveWaitingRooms(host, guest);
        assertArrayEquals(coinCells(boards[0]), coinCells(boards[1]));
    }

    @Test
    public void theActivationHintJoinsTheInvitation() {
        MainActivity host = device();
        MainActivity guest = device();
        invite(host, guest);
        guest.findViewById(R.id.btn_dialog_leave_cancel).performClick();
        // The guest goes back home. Reopening the online screen then joins the pending invitation
        // without any further choice.
        guest.onBackPressed();
        Host.idle();

        guest.findViewById(R.id.btn_game_multiplayer).performClick();
        Board[] boards = leaveWaitingRooms(host, guest);
        assertArrayEquals(coinCells(boards[0]), coinCells(boards[1]));
    }

    @Test
    public void theWaitingSideSendsAnEmotionThatBothDevicesShow() {
        Board[] boards = quickMatch(device(), device());
        MainActivity right = boards[1].activity;

        // Touching its own die while waiting opens the emotion picker on the right device.
        boards[1].touchRightDice();
        Host.waitFor("the emotion dialog", () -> right.findViewById(R.id.btn_dialog_emotion_3) != null);
        right.findViewById(R.id.btn_dialog_emotion_3).performClick();
        // The chosen emotion is set on both game threads: the local one and the one reached by
        // message.
        Host.waitFor("the emotion on both boards", () -> Board.get(boards[0].view.thread, "emotion") != null
                && Board.get(boards[1].view.thread, "emotion") != null);
    }

    @Test
    public void theEndOfAMatchKeepsGoldScoreAndAchievements() {
        Board[] boards = quickMatch(device(), device());
        MainActivity winner = boards[0].activity;
        MainActivity loser = boards[1].activity;
        leftWinsWithItsNextMove(boards);

        // The winner and the loser each see their own dialog text.
        assertEquals("You Won the Queen and the Island !!", LocalMatchTest.dialogText(winner, R.id.txt_dialog_win));
        assertEquals("You Lose...", LocalMatchTest.dialogText(loser, R.id.txt_dialog_win));
        // both devices keep their gold under the one online key; the loser wrote last
        assertEquals(4, MainActivity.pref.getInt("collected_gold_6_0", -1));
        assertFalse(MainActivity.pref.contains("collected_gold_6_1"));

        // Exit from an online win returns to the online screen, not home.
        winner.findViewById(R.id.btn_dialog_win_exit).performClick();
        assertTrue(screen(winner) instanceof GameOnlineFragment);
        winner.findViewById(R.id.btn_home_leader_board_txt).performClick();
        // The submitted score is expected as the winner's 1 + 10 gold multiplied by 100.
        assertEquals((1 + 10) * 100, request(winner, LeaderboardsClient.ACTION_LEADERBOARD).getLongExtra(LeaderboardsClient.EXTRA_SCORE, -1));
        winner.findViewById(R.id.btn_home_achievement_txt).performClick();
        // A win with 1 + 10 gold and no capture unlocks these two achievements, in this order.
        assertEquals(Arrays.asList(winner.getString(R.string.achievement_collect_10_gold_coins),
                        winner.getString(R.string.achievement_win_match_without_kill)),
                request(winner, AchievementsClient.ACTION_ACHIEVEMENTS).getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED));

        // Once signed out, both the leaderboard and the achievements buttons only ask for sign-in.
        winner.findViewById(R.id.btn_home_sign_out).performClick();
        Host.idle();
        winner.findViewById(R.id.btn_home_leader_board_txt).performClick();
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        winner.findViewById(R.id.btn_home_achievement_txt).performClick();
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRematchStartsBothBoardsAgainWithTheSameGameData() {
        Board[] boards = quickMatch(device(), device());
        int[] coins = coinCells(boards[0]);
        leftWinsWithItsNextMove(boards);

        // One side asks for a rematch, and the other accepts through the dialog that shows the
        // request.
        boards[0].activity.findViewById(R.id.btn_dialog_win_rematch).performClick();
        Host.idle();
        assertEquals("Opponent player want rematch", LocalMatchTest.dialogText(boards[1].activity, R.id.txt_dialog_leave));
        boards[1].activity.findViewById(R.id.btn_dialog_leave).performClick();
        boards = rematchBoards(boards);
        assertArrayEquals(coins, coinCells(boards[0]));
        assertArrayEquals(coins, coinCells(boards[1]));
        // The new boards keep the first match's coin cells but put the pieces back off the path.
        assertEquals(-1, boards[1].state().playerLeft[2].currentPosition);

        leftWinsWithItsNextMove(boards);
        // This time both sides press rematch, which also restarts both boards.
        boards[0].activity.findViewById(R.id.btn_dialog_win_rematch).performClick();
        boards[1].activity.findViewById(R.id.btn_dialog_win_rematch).performClick();
        boards = rematchBoards(boards);
        assertArrayEquals(coins, coinCells(boards[1]));
    }

    private static Board[] rematchBoards(Board[] old) {
        // The old surfaces are destroyed before new ones are made, so the old game threads stop.
        Host.idle();
        old[0].hide();
        old[1].hide();
        return new Board[]{new Board(old[0].activity), new Board(old[1].activity)};
    }

    @Test
    public void leavingByTheBackKeyTellsTheOpponent() {
        Board[] boards = quickMatch(device(), device());
        MainActivity leaver = boards[0].activity;
        MainActivity other = boards[1].activity;

        leaver.onBackPressed();
        // Online leaving offers no box for saving the game.
        assertFalse(shown(leaver, R.id.check_save_exit));
        leaver.findViewById(R.id.btn_dialog_leave).performClick();
        // The leaver returns to the online screen, and the opponent is told.
        assertTrue(screen(leaver) instanceof GameOnlineFragment);
        assertOpponentLeft(other);
    }

    @Test
    public void leavingTheAppTellsTheOpponent() {
        ActivityController<MainActivity> app = Host.launch();
        Board[] boards = quickMatch(device(app), device());

        // Pausing the app also leaves the match, and the opponent is told in the same way.
        app.pause();
        assertTrue(screen(boards[0].activity) instanceof GameOnlineFragment);
        assertOpponentLeft(boards[1].activity);
    }

    private static void assertOpponentLeft(MainActivity device) {
        // Confirming the notice returns the device to the online screen with quick match available
        // again.
        assertEquals("Opponent player left", LocalMatchTest.dialogText(device, R.id.txt_dialog_leave));
        device.findViewById(R.id.btn_dialog_leave).performClick();
        assertTrue(screen(device) instanceof GameOnlineFragment);
        assertNotNull(device.findViewById(R.id.btn_online_quick_match));
    }
}
