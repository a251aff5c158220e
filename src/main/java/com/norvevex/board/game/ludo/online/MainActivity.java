/*
 * Runs the whole app screen: one content container swaps between the home, online-lobby and game
 * fragments, and most popups are drawn into one in-layout dialog holder that switches the board's
 * touch off while it is open. Local matches start straight from saved preferences. Online matches
 * go through Play Games sign-in, then room creation or joining, then the waiting room, then
 * startGame, which picks each side's position and shares the gold coin layout through the first
 * message byte protocol ('S', 'R', 'J', or game traffic passed to GameFragment). Background music,
 * the sound setting, interstitial ads, leaderboard and achievements are handled here as well. The
 * game fragment calls back through OnGameFragmentListener to send data, finish a match or open
 * dialogs.
 */
package com.norvevex.board.game.ludo.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_BYTE_SIZE;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_DATA;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_SOUND;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_ONLINE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_SINGLE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_TWO_PLAYER;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_TYPE;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_LEFT;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_RIGHT;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_FULL;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_MUTE;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_PARTIAL;

public class MainActivity extends AppCompatActivity implements GameFragment.OnGameFragmentListener {

    private static final String TAG = "Ludo MainActivity";

    /**
     * Raw resource id of the track that initBgMusic loads next. It is zero until initHomeBgMusic
     * or initGameBgMusic sets it; while it is zero, initBgMusic picks the track from the fragment
     * currently on screen.
     */
    private int currentPlaying;
    /**
     * Static fields, reassigned on each onCreate. pref holds the sound setting, the saved local
     * game, its match type and the help flag; sound plays the short effects.
     */
    static SharedPreferences pref;
    static Sounds sound;

    /**
     * True while an online game is being set up or played, from startGame or startRematch until a
     * finish, leaveRoom or the online screen resets it. It keeps startGame from building a second
     * GameData when both the waiting-room result and an 'S' message start it.
     */
    private boolean isGameRunning = false;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on the sign-in,
     * player-selection, waiting-room and invitation-inbox results; the achievement and leaderboard
     * screens return with nothing to handle.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private static final int RC_SELECT_PLAYERS = 9006;
    private static final int RC_WAITING_ROOM = 9007;
    private static final int RC_INVITATION_INBOX = 9008;

    /**
     * Stored as the tag of the dialog container. DLG_FINISH_GAME hides the close button and makes
     * closeDialog(View) leave the dialog on screen.
     */
    private static final int DLG_FINISH_GAME = 1;
    private static final int DLG_OTHER = 2;

    private InterstitialAd mInterstitialAd;
    private GoogleSignInClient mGoogleSignInClient;

    private MediaPlayer mPlayer;

    /**
     * Setup of the last online match built by startGame. It is kept after the match so a rematch
     * reuses the same positions and gold coins, and an incoming 'S' message overwrites its coin
     * positions in place.
     */
    private GameData gameData;

    /**
     * Config of the room being created or joined. leaveRoom passes it with the room id and then
     * clears it.
     */
    private RoomConfig mJoinedRoomConfig;
    /**
     * This device's participant id inside mRoom. It is resolved asynchronously after the room
     * connects; sendData skips it as a recipient and startGame uses it to tell self from opponent.
     */
    private String mMyId;
    private Room mRoom;
    /**
     * Set after this side sends an 'R' request and cleared when a rematch starts. While it is set,
     * an incoming 'R' is taken as agreement rather than a new question.
     */
    private boolean reqRematch =false;

    /**
     * Tokens of reliable messages accepted by the service but not yet reported as sent. sendData
     * adds a token when the send task succeeds, and the sent callback removes it.
     */
    HashSet<Integer> pendingMessageSet = new HashSet<>();

    /**
     * Runs when the service reports a reliable message as delivered or failed. In both cases its
     * token leaves the pending set, so the set only tracks messages still in flight.
     */
    private RealTimeMultiplayerClient.ReliableMessageSentCallback handleMessageSentCallback =
            new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
                    @Override
                    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
                        synchronized (this) {
                            pendingMessageSet.remove(tokenId);
                        }
                    }
                };

    // Room update callback
    private RoomUpdateCallback mRoomUpdateCallback = new RoomUpdateCallback() {
        // Called when we are connected to the room. We're not ready to play yet! (maybe not everybody
        // is connected yet).
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {

        }

        // Called when room is fully created
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            // On success the waiting room opens for this new room. On failure the keep-screen-on
            // flag set by startQuickGame is cleared, the user is told, and the spinner is removed.
            if (statusCode == GamesCallbackStatusCodes.OK && room != null) {
                Log.d(TAG, "Room " + room.getRoomId() + " created.");
                showWaitingRoom(room);
            } else {
                Log.w(TAG, "Error creating room: " + statusCode);
                getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                Toast.makeText(MainActivity.this, "Try again later", Toast.LENGTH_SHORT).show();
                dismissSpinner();
            }
        }

        // Called when we've successfully left the room (this happens a result of voluntarily leaving
        // via a call to leaveRoom(). If we get disconnected, we get onDisconnectedFromRoom()).
        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomId) {
            Log.d(TAG, "Left room" + roomId);
        }

        // Called when we've joined the room
        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {
            // A joined room goes to the same waiting room as a created one. On failure only the
            // keep-screen-on flag added by acceptInviteToRoom is cleared.
            if (statusCode == GamesCallbackStatusCodes.OK && room != null) {
                Log.d(TAG, "Room " + room.getRoomId() + " joined.");
                showWaitingRoom(room);
            } else {
                Log.w(TAG, "Error joining room: " + statusCode);
                getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    // Handle the message received
    private OnRealTimeMessageReceivedListener mMessageReceivedHandler =
            new OnRealTimeMessageReceivedListener() {
                @Override
                public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {

                    // The first byte selects the message: 'S' starts the game with gold coin
                    // positions in bytes 1 to 4, 'R' asks for a rematch, 'J' accepts one, and any
                    // other value is game traffic. Null or empty payloads are dropped.
                    byte[] buf = realTimeMessage.getMessageData();

                    if(buf != null && buf.length > 0) {

                        final char msgType = (char)buf[0];

                        switch (msgType) {
                            case 'S':
                                Log.e(TAG, "start game from message");
                                startGame(buf);
                                break;
                            case 'J':
                                startRematch(buf);
                                break;
                            case 'R':
                                // If this side has already asked for a rematch, the opponent's
                                // crossing 'R' counts as consent, so the rematch starts without a
                                // prompt.
                                if(reqRematch){
                                    startRematch(buf);
                                }else{
                                    showRematchDialog(buf);
                                }
                                break;
                            default:
                                // Game traffic goes to the fragment in the container. If that
                                // fragment is not a GameFragment, for example the lobby, the
                                // message is discarded.
                                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_container);
                                if (fragment instanceof GameFragment) {
                                    ((GameFragment) fragment).updateRoom(buf);
                                }
                                break;
                        }

                    }

                }
            };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set first: super.onCreate brings back a saved online screen, which signs in at once.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        super.onCreate(savedInstanceState);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        sound = new Sounds(this);

        setContentView(R.layout.tpl_home);

        if (findViewById(R.id.content_container) != null) {

            // if makes sure we don't add two instances of HomeFragment.
            if (savedInstanceState != null) {
                // A recreated activity gets its previous fragment back from the fragment manager,
                // so this return skips adding a home fragment, loading an ad and showing help.
                // mInterstitialAd then stays null until showInterstitial creates one.
                return;
            }

            // Add the first fragment to the container (the home fragment).
            getSupportFragmentManager().beginTransaction().add(R.id.content_container, new HomeFragment()).commit();

            // Creating and loading an ad here gives it time to be ready when the first match ends.
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();

            // Help opens only on the very first launch. commit writes the flag at once, so it is
            // stored even if the app is closed right after.
            if (!pref.getBoolean("showHelp", false)) {
                helpDialog();
                pref.edit().putBoolean("showHelp", true).commit();
            }

        }
    }

    void initBgMusic() {
        // Any earlier player is stopped if it is still playing, and released, before a new one is
        // created for the chosen track.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        // No track chosen yet: the game track is used when a GameFragment is showing, otherwise
        // the home track.
        if (currentPlaying == 0) {
            if (getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof GameFragment) {
                currentPlaying = R.raw.bg_music_game;
            } else {
                currentPlaying = R.raw.bg_music_home;
            }
        }
        // The new player loops the chosen track. Nothing starts it here; startMusic does that.
        mPlayer = MediaPlayer.create(this, currentPlaying);
        mPlayer.setLooping(true);
        mPlayer.setVolume(70, 70);
    }

    void initHomeBgMusic(){
        currentPlaying = R.raw.bg_music_home;
    }

    void initGameBgMusic(){
        currentPlaying = R.raw.bg_music_game;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause ends any game on screen (see pauseGame) and releases the music player, so
        // music comes back only through onResume or a later start.
        pauseGame();
    }

    /**
     * Show Privacy Policy dialog
     *
     * @param view calling view
     */
    @SuppressWarnings("unused")
    public void showPrivacyPolicy(View view) {

        final View v = LayoutInflater.from(this).inflate(R.layout.dlg_privacy, null);
        WebView myWebView = (WebView) v.findViewById(R.id.webview);
        // A transparent background lets the dialog's own background show behind the page.
        myWebView.setBackgroundColor(0);
        myWebView.loadUrl("http://privacy.example/site/game_privacy");

        showDialog(v);
    }

    private Fragment getCurrentFrg() {
        return getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    //region interstitial ads

    /**
     * Creates a new interstitial ad
     *
     */
    private InterstitialAd newInterstitialAd() {
        // An ad object is loaded once and shown once. When it closes, loadNextInterstitial swaps
        // in a fresh object and loads it, so the next showInterstitial can find an ad ready.
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                loadNextInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        return mInterstitialAd;
    }

    /**
     * Shows the interstitial ad if it is loaded. Otherwise reloads the ad.
     */
    private void showInterstitial() {
        // If no ad has finished loading, nothing is shown this time and a new object is loaded for
        // the next call. For example, a match that ends seconds after launch may show no ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            loadNextInterstitial();
        }
    }

    /**
     * Loads the interstitial ad.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Creates and loads a new interstitial ad.
     */
    private void loadNextInterstitial() {
        // Replaces the field, so an ad still loading on the old object is no longer used.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }
    //endregion

    /**
     * Replace fragment.
     *
     * @param newFrg new fragment to populate the content container
     */
    public void replaceFrg(Fragment newFrg) {

        // The spinner covers the setup of the game board and stays until dismissSpinner is called.
        if (newFrg instanceof GameFragment) {
            showSpinner();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, newFrg);
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved, for example from pauseGame or a room callback arriving in the background, where
        // commit would throw IllegalStateException. If the activity is then recreated, the swap
        // may be lost.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open dialog first, before it acts on the screen underneath.
        if (dialogExist()) {
            // The null argument takes the closeDialog(View) path, which leaves a finish-game
            // dialog open, so back cannot dismiss results or a rematch prompt.
            closeDialog(null);
        } else {
            Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
            if (currentFrg instanceof GameFragment) {
                showLeaveMatchDialog((GameFragment) currentFrg);
            } else if (currentFrg instanceof GameOnlineFragment) {
                // From the online lobby, back returns home instead of finishing the activity.
                showHomeScreen();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the leave-match confirmation on the shared leave layout. Its checkbox decides whether
     * a local game stays saved.
     */
    private void showLeaveMatchDialog(final GameFragment gameFragment) {
        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_leave, null);
        final Button btnLeave = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave);
        final Button btnLeaveCancel = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave_cancel);
        final CheckBox saveExit = (CheckBox) dialoglayout.findViewById(R.id.check_save_exit);
        final Typeface font = getTextFont();
        btnLeave.setTypeface(font);
        btnLeaveCancel.setTypeface(font);
        ((TextView) dialoglayout.findViewById(R.id.txt_dialog_leave)).setTypeface(font);
        saveExit.setTypeface(font);
        // Online matches are not saved, so the save-and-exit option is hidden for them.
        if (gameFragment.getMatchType() == MATCH_ONLINE) {
            saveExit.setVisibility(View.GONE);
        }
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                // Online: the room is left before the lobby is shown. The opponent's device sees a
                // peer-left callback.
                if (gameFragment.getMatchType() == MATCH_ONLINE) {
                    leaveRoom();
                    showOnlineScreen();
                    showInterstitial();
                } else {
                    showHomeScreen();
                    // Local: an unchecked box discards the save; a checked box keeps it, so
                    // startLocalMatch can offer to resume later.
                    if (!saveExit.isChecked()) {
                        gameFragment.unSaveGame();
                    }
                    showInterstitial();
                }
            }
        });
        btnLeaveCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel uses closeDialog(View) so the board gets touch back; the no-argument
                // closeDialog only hides the holder.
                closeDialog(null);
            }
        });

        showDialog(dialoglayout);
    }

    private boolean dialogExist() {
        // The dialog holder's visibility is the only record of whether a dialog is open.
        return findViewById(R.id.hld_dialog).getVisibility() == View.VISIBLE;
    }

    void showDialog(View dialogView) {
        showDialog(dialogView, DLG_OTHER);
    }

    /**
     * Show dialog.
     *
     * @param dialogView Dialog to be shown
     * @param dialogType Different dialog has different behavior for close
     */
    public void showDialog(View dialogView, int dialogType) {

        // The board stops taking input while a dialog covers it; closeDialog(View) switches it
        // back on.
        final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (currentFrg instanceof GameFragment) {
            ((GameFragment) currentFrg).setTouchable(false);
        }

        final RelativeLayout dialogHolder = (RelativeLayout) findViewById(R.id.hld_dialog);
        final LinearLayout dialogContent = (LinearLayout) findViewById(R.id.hld_dialog_cont);
        // Only one dialog can be shown: any earlier content is removed before the new view is
        // added.
        dialogContent.removeAllViews();
        dialogContent.addView(dialogView);
        // The type is kept on the container so closeDialog(View) can read it back later.
        dialogContent.setTag(dialogType);
        dialogHolder.setVisibility(View.VISIBLE);
        dialogHolder.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top));
        if (dialogType == DLG_FINISH_GAME) {
            findViewById(R.id.btn_dialog_close).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_dialog_close).setVisibility(View.VISIBLE);

        }

    }

    /**
     * Close dialog.
     *
     * @param button Close dialog button
     */
    @SuppressWarnings("unused")
    public void closeDialog(View button) {

        // Reads the tag written by showDialog. The Integer is unboxed for the comparison with an
        // int.
        final Integer dlgType = (Integer) findViewById(R.id.hld_dialog_cont).getTag();

        // A finish-game dialog stays open here. It goes away through its own buttons, which call
        // closeDialog(), or through pauseGame. Touch is still re-enabled below.
        if (dlgType != DLG_FINISH_GAME) {
            closeDialog();
        }

        final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (currentFrg instanceof GameFragment) {
            ((GameFragment) currentFrg).setTouchable(true);
        }

    }

    /**
     * Closes with a click sound unless sound is muted. Unlike closeDialog(View), it does not
     * re-enable touch on a GameFragment.
     */
    public void closeDialog() {
        closeDialog(getSoundStatus() != SOUND_MUTE);
    }

    /**
     * Close dialog.
     */
    public void closeDialog(boolean play_sound) {
        // pauseGame passes false, so closing while going to the background makes no click.
        final LinearLayout dialogContent = (LinearLayout) findViewById(R.id.hld_dialog_cont);
        if (play_sound) {
            sound.soundBtnClick();
        }
        dialogContent.removeAllViews();
        findViewById(R.id.hld_dialog).setVisibility(View.GONE);
    }

    /**
     * Offered when a saved game of the same type exists. Both buttons open the game with null
     * data; the only difference is whether the saved entry is cleared first.
     */
    public void dialogSelectMatch(final int matchType) {
        final View tpl_resume = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_resume, null);
        final Typeface font = getTextFont();
        ((TextView) tpl_resume.findViewById(R.id.txt_dialog_pause)).setTypeface(font);
        final Button btnNewGame = ((Button) tpl_resume.findViewById(R.id.btn_dialog_resume_new));
        final Button btnResumeGame = ((Button) tpl_resume.findViewById(R.id.btn_dialog_resume));
        btnNewGame.setTypeface(font);
        btnResumeGame.setTypeface(font);
        btnNewGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
                // Cleared before the game view is created, so the new game cannot find the old
                // save.
                clearSavedGameData();
                showGameView(matchType, null);
            }
        });

        btnResumeGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
                showGameView(matchType, null);
            }
        });

        showDialog(tpl_resume);
    }

    private void clearSavedGameData() {
        // Writing null removes the key, so a later startLocalMatch finds no saved game.
        pref.edit().putString(GAME_DATA, null).apply();
    }

    /**
     * get the font for the dialog box
     *
     * @return mTypeface : font-type as Typeface
     */
    private Typeface getTextFont() {
        // The font is read from assets on each call, so each dialog builds its own Typeface.
        return Typeface.createFromAsset(getAssets(), "BAUHS93.TTF");
    }

    private void pauseGame() {
        Log.e("pausegame", "called");
        // Only a GameFragment on screen is ended. Other screens keep their fragment, and the
        // player is released in every case.
        final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (currentFrg instanceof GameFragment) {
            // Closes any open dialog silently, including a finish-game dialog that
            // closeDialog(View) would keep.
            closeDialog(false);
            if (((GameFragment) currentFrg).getMatchType() == MATCH_ONLINE) {
                leaveRoom();
                // false keeps home music from starting while pausing; the player is released just
                // below anyway.
                showOnlineScreen(false);
            } else {
                showHomeScreen(false);
            }
        }

        if (mPlayer != null) {
            // finally sets the field to null even if stop throws IllegalStateException, so a later
            // call creates a new player instead of reusing this one.
            try {
                mPlayer.stop();
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void updateUI() {
        // The sign-in buttons exist only while the home layout is showing; on other screens
        // nothing is changed.
        if (findViewById(R.id.btn_home_sign_in) != null) {
            if (isSignedIn()) {
                findViewById(R.id.btn_home_sign_out).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_home_sign_in).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_home_sign_out).setVisibility(View.GONE);
                findViewById(R.id.btn_home_sign_in).setVisibility(View.VISIBLE);
            }
        }
    }

    public void showSpinner() {
        if (findViewById(R.id.progress_container) != null) {
            findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the game board is ready. It always switches the track to game music and rebuilds
     * the player, and starts it only when asked; the spinner is hidden either way.
     */
    public void dismissSpinner(boolean start_music_now) {
        initGameBgMusic();
        initBgMusic();
        if (start_music_now) {
            startMusic();
        }
        dismissSpinner();
    }

    public void dismissSpinner() {
        if (findViewById(R.id.progress_container) != null) {
            findViewById(R.id.progress_container).setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the leave layout as an invitation prompt: the checkbox is hidden, and the leave
     * button becomes Join and accepts the invitation.
     */
    public void showInvitation(final Invitation invitation) {
        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_leave, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_leave);
        final Button btnLeave = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave);
        final Button btnLeaveCancel = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave_cancel);
        dialoglayout.findViewById(R.id.check_save_exit).setVisibility(View.GONE);
        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);
        btnLeave.setTypeface(font);
        btnLeave.setText("Join");
        // The inviter's display name comes from the invitation itself.
        txtTitle.setText("An invitation from " + invitation.getInviter().getDisplayName());
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                acceptInviteToRoom(invitation.getInvitationId());
            }
        });
        btnLeaveCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        showDialog(dialoglayout);
    }

    /**
     * update score to leaderboard
     */
    @Override
    public void updateLeaderBoardScore(int score) {
        // Submits under the last signed-in account to the single leaderboard whose id is stored in
        // resources.
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .submitScore(getString(R.string.leaderboard_ludo_islander),score);
    }

    /**
     * unlock an achievement
     */
    @Override
    public void updateAchievement(String achievement) {
        // Unlocks the achievement with the given id for the last signed-in account.
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .unlock(achievement);
    }

    @Override
    public void showMagicRollDialog(final GameFragment frg, final int activePos, final int magicRollCount) {
        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_magic_roll, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_leave);
        // The cost is 5 gold times the magic roll count. For example, count 2 shows 10 golds.
        txtTitle.setText("Use " + (magicRollCount * 5) + " golds to roll magic dice");

        // Seven choices, read in selectedMagicValue as the die values 1 to 6 and 12.
        final int[] buttonIds = new int[]{
                R.id.btn_dialog_magic_1,
                R.id.btn_dialog_magic_2,
                R.id.btn_dialog_magic_3,
                R.id.btn_dialog_magic_4,
                R.id.btn_dialog_magic_5,
                R.id.btn_dialog_magic_6,
                R.id.btn_dialog_magic_12};

        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);

        // id is final per pass, so each listener sends its own button's id.
        for (final int id : buttonIds) {
            final Button button = (Button) dialoglayout.findViewById(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                    selectedMagicValue(id, frg, activePos, magicRollCount);
                }
            });
            button.setTypeface(font);
        }

        showDialog(dialoglayout);
    }

    /**
     * Maps the pressed button to a die value (1 to 6 or 12; an unknown id gives 0) and gives it
     * back to the fragment with the same position and roll count it passed in.
     */
    private void selectedMagicValue(int id, final GameFragment frg, final int activePos, final int magicRollCount) {

        int selectedMagicValue;
        switch (id) {

            case R.id.btn_dialog_magic_1:
                selectedMagicValue = 1;
                break;
            case R.id.btn_dialog_magic_2:
                selectedMagicValue = 2;
                break;
            case R.id.btn_dialog_magic_3:
                selectedMagicValue = 3;
                break;
            case R.id.btn_dialog_magic_4:
                selectedMagicValue = 4;
                break;
            case R.id.btn_dialog_magic_5:
                selectedMagicValue = 5;
                break;
            case R.id.btn_dialog_magic_6:
                selectedMagicValue = 6;
                break;
            case R.id.btn_dialog_magic_12:
                selectedMagicValue = 12;
                break;
            default:
                selectedMagicValue = 0;
                break;
        }
        frg.cbSelectedMagicValue(selectedMagicValue, activePos, magicRollCount);
    }


    @Override
    public void showEmotionDialog(final GameFragment frg, final int activePos) {
        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_emotion, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_leave);

        // Nine emotion buttons, read in selectedEmotion as indexes 0 to 8.
        final int[] buttonIds = new int[]{
                R.id.btn_dialog_emotion_1,
                R.id.btn_dialog_emotion_2,
                R.id.btn_dialog_emotion_3,
                R.id.btn_dialog_emotion_4,
                R.id.btn_dialog_emotion_5,
                R.id.btn_dialog_emotion_6,
                R.id.btn_dialog_emotion_7,
                R.id.btn_dialog_emotion_8,
                R.id.btn_dialog_emotion_9};

        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);

        for (final int id : buttonIds) {
            final Button button = (Button) dialoglayout.findViewById(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                    selectedEmotion(id, frg, activePos);
                }
            });
            button.setTypeface(font);
        }

        showDialog(dialoglayout);
    }

    private void selectedEmotion(int id, GameFragment frg, int activePos) {

        // Starts at 0, so an id outside the switch also selects the first emotion.
        int selectedEmotion = 0;
        switch (id) {

            case R.id.btn_dialog_emotion_1:
                selectedEmotion = 0;
                break;
            case R.id.btn_dialog_emotion_2:
                selectedEmotion = 1;
                break;
            case R.id.btn_dialog_emotion_3:
                selectedEmotion = 2;
                break;
            case R.id.btn_dialog_emotion_4:
                selectedEmotion = 3;
                break;
            case R.id.btn_dialog_emotion_5:
                selectedEmotion = 4;
                break;
            case R.id.btn_dialog_emotion_6:
                selectedEmotion = 5;
                break;
            case R.id.btn_dialog_emotion_7:
                selectedEmotion = 6;
                break;
            case R.id.btn_dialog_emotion_8:
                selectedEmotion = 7;
                break;
            case R.id.btn_dialog_emotion_9:
                selectedEmotion = 8;
                break;
        }
        frg.cbSelectedEmotionValue(selectedEmotion, activePos);
    }

    private void showGameView(int matchType, GameData gameData) {
        // The current track is paused before the game fragment replaces the screen; game music
        // starts later through dismissSpinner(true).
        stopMusic();
        replaceFrg(GameFragment.newInstance(matchType, gameData));
    }

    /**
     * Toggle the sound settings when clicked
     *
     * @param v sound button
     */
    @SuppressWarnings("unused")
    public void toggleSound(View v) {
        // Each tap moves the stored status up by one until it reaches SOUND_FULL; the next tap
        // after that wraps it to SOUND_MUTE and pauses the music.
        int gameSound = getSoundStatus();

        if (gameSound == SOUND_FULL) {
            gameSound = SOUND_MUTE;
            writeSoundStatus(gameSound);
            stopMusic();
        } else {
            // The pre-increment both moves to the next level and stores that new value.
            writeSoundStatus(++gameSound);
        }

        // Background music starts only on reaching full. At partial it stays off, while button
        // clicks still play, because soundBtnClick only checks for mute.
        if (gameSound == SOUND_FULL) {
            startHomeSound();
        }

        updateSoundImg(gameSound);

    }

    public void updateCurrentSoundStatus() {
        updateSoundImg(getSoundStatus());
    }

    void updateSoundImg(int gameSound) {
        // Partial and full each have their own icon; any other value, including mute, shows the
        // sound-off icon.
        final int res = gameSound == SOUND_PARTIAL ? R.drawable.ic_sound_on_2 : gameSound == SOUND_FULL ? R.drawable.ic_sound_on : R.drawable.ic_sound_off;
        findViewById(R.id.btn_home_sound_img).setBackgroundResource(res);
    }

    public void writeSoundStatus(int gameSound) {
        pref.edit().putInt(GAME_SOUND, gameSound).apply();
    }

    /**
     * start local match
     *
     * @param matchType type of match
     */
    public void startLocalMatch(int matchType) {

        // A save of the same match type leads to the resume-or-new dialog. A save of the other
        // type is ignored and left in place, and a fresh game starts.
        final String gameData = pref.getString(GAME_DATA, null);
        if (gameData != null) {
            final int savedMatchType = pref.getInt(MATCH_TYPE, 0);
            if (savedMatchType == matchType) {
                dialogSelectMatch(matchType);
                return;
            }
        }
        showGameView(matchType, null);
    }

    /**
     * Send real time msg to the opponent
     *
     * @param buf byte buffer
     */

    @Override
    public void sendData(byte[] buf) {
        // With no room nothing is sent, so calls before the room connects or after leaving are
        // dropped.
        if (mRoom != null) {
            for (String playerId : mRoom.getParticipantIds()) {
                // Sends one reliable message to each participant other than this device; in a
                // two-player room that is the opponent.
                if (!playerId.equals(mMyId)) {
                    Games.getRealTimeMultiplayerClient(MainActivity.this ,
                                    GoogleSignIn.getLastSignedInAccount(this))
                                    .sendReliableMessage(buf,
                                            mRoom.getRoomId(), playerId,
                                            handleMessageSentCallback).addOnCompleteListener(task1 -> {
                                        // Keep track of which messages are sent; a failed send has no token
                                        if (task1.isSuccessful()) {
                                            recordMessageToken(task1.getResult());
                                        }
                                    });
                }
            }
        }
    }

    /**
     * Synchronized on the activity, because send tasks complete on callbacks while the game may
     * still be sending.
     */
    synchronized void recordMessageToken(int tokenId) {
        pendingMessageSet.add(tokenId);
    }

    /**
     * Show dialog on finishing the match
     *
     * @param numScore  compared with userScore; equal means this player won
     * @param userScore compared with numScore
     * @param matchType type of the finished match
     * @param count     gold count
     */
    @Override
    public void finishMatch(int numScore, int userScore, final int matchType, final int count) {

        // Builds the end-of-match dialog with a win or loss text, an optional queen picture and a
        // gold count animation. Its buttons lead either back to a menu or to a rematch.
        String msgWin;
        boolean showLudoMainWinner = false;

        // Marks any online game as over and brings home music back before the dialog appears.
        isGameRunning = false;
        startHomeSound();
        // Equal scores mean this player won. Otherwise the text depends on the mode; any other
        // type is a local two-player game.
        if (numScore == userScore) {
            msgWin = "You Won the Queen and the Island !!";
            showLudoMainWinner = true;
        } else if (matchType == MATCH_ONLINE) {
            msgWin = "You Lose...";
        } else if (matchType == MATCH_SINGLE) {
            msgWin = "Android Won the Queen and the Island!!!";
            showLudoMainWinner = true;
        } else {
            msgWin = "Player2 Won the Queen and the Island!!!";
            showLudoMainWinner = true;
        }

        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_winner, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_win);
        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);
        txtTitle.setText(msgWin);
        if (showLudoMainWinner) {
            dialoglayout.findViewById(R.id.ludo_queen).setVisibility(View.VISIBLE);
        }

        final Button btnExit = (Button) dialoglayout.findViewById(R.id.btn_dialog_win_exit);
        btnExit.setTypeface(font);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                if (matchType == MATCH_ONLINE) {
                    showOnlineScreen();
                    leaveRoom();
                    showInterstitial();
                } else {
                    final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
                    if (currentFrg instanceof GameFragment) {
                        ((GameFragment) currentFrg).unSaveGame();
                    }
                    showHomeScreen();
                    showInterstitial();
                }
            }
        });

        final Button btnRematch = (Button) dialoglayout.findViewById(R.id.btn_dialog_win_rematch);
        btnRematch.setTypeface(font);
        btnRematch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                reMatch(matchType);
            }
        });

        // Shown as a finish-game dialog: it has no close button and back does not dismiss it.
        showDialog(dialoglayout, DLG_FINISH_GAME);
        final TextView lblGold = (TextView) dialoglayout.findViewById(R.id.txt_dg_winner_gold);
        lblGold.setTypeface(font);
        lblGold.setText(String.valueOf(count));
        // An online loss shows only the gold total, with no coin animation.
        if (matchType == MATCH_ONLINE && numScore != userScore) {
            return;
        }
        // The tag starts 10 below the total and each animation repeat adds one. For example, count
        // 50 sets 40, the first repeat shows 41, and after ten repeats the label reads 50 again.
        lblGold.setTag(count - 10);
        final ImageView imgViewGold = (ImageView) dialoglayout.findViewById(R.id.img_dg_gold_anim);
        final AnimationSet animGold = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.coin_fall);
        imgViewGold.setVisibility(View.VISIBLE);
        // Read once, so the click-sound choice is fixed for the whole animation.
        final boolean playSound = getSoundStatus() != SOUND_MUTE;
        // The listener goes on every child of the set, so a repeat of any child adds one coin and
        // plays one pick sound.
        for(Animation animation : animGold.getAnimations()){
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (playSound) {
                        sound.soundGoldPickWinner();
                    }
                    final int shownGold = (Integer) lblGold.getTag() + 1;
                    lblGold.setText(String.valueOf(shownGold));
                    lblGold.setTag(shownGold);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }

        imgViewGold.startAnimation(animGold);
    }

    /**
     * Help dialog box (How to play)
     */
    public void helpDialog() {

        // Every help label gets the dialog font before the help text is shown.
        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_help, null);
        final int[] lbls = new int[]{R.id.help_txt_title, R.id.help_txt_1, R.id.help_txt_2, R.id.help_txt_3, R.id.help_txt_4,
                R.id.help_txt_5, R.id.help_txt_6, R.id.help_txt_7, R.id.help_txt_8, R.id.help_txt_9, R.id.help_txt_10,
                R.id.help_txt_11, R.id.help_txt_12, R.id.help_txt_13, R.id.help_txt_14, R.id.help_txt_15, R.id.help_txt_16,
                R.id.help_txt_17, R.id.help_txt_18, R.id.help_txt_19, R.id.help_txt_20, R.id.help_txt_21
                , R.id.help_txt_22, R.id.help_txt_23, R.id.help_txt_24, R.id.help_txt_25};
        Typeface font = getTextFont();
        for (int id : lbls) {
            ((TextView) dialoglayout.findViewById(id)).setTypeface(font);
        }
        showDialog(dialoglayout);
    }

    /**
     * Rematch
     */

    public void reMatch(int matchType) {
        // Online: sends a one-byte 'R' request and waits behind the spinner until the opponent's
        // 'R' or 'J' starts the rematch.
        if(matchType == MATCH_ONLINE){
            byte[] msg = new byte[]{(byte) 'R'};
            reqRematch = true;
            sendData(msg);
            showSpinner();
        }else {
            // Local: the fragment restarts the match itself.
            final Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_container);
            if (frg instanceof GameFragment) {
                ((GameFragment) frg).rematch();
            }
        }
    }


    /**
     * Asks whether to accept the opponent's rematch request. It is a finish-game dialog, so it
     * closes only through its buttons.
     */
    private void showRematchDialog(final byte[] buf) {
        final View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_leave, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_leave);
        final Button btnLeave = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave);
        final Button btnLeaveCancel = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave_cancel);
        dialoglayout.findViewById(R.id.check_save_exit).setVisibility(View.GONE);
        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);
        btnLeave.setTypeface(font);
        btnLeaveCancel.setTypeface(font);
        btnLeave.setText("Join");
        txtTitle.setText("Opponent player want rematch");
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting starts the rematch here, then sends the received buffer back with its
                // first byte changed to 'J', so the requester starts too.
                closeDialog();
                startRematch(buf);
                // This changes the received array in place; bytes after the first are sent back as
                // they came.
                buf[0] = (byte) 'J';
                sendData(buf);
            }
        });
        btnLeaveCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        showDialog(dialoglayout, DLG_FINISH_GAME);
    }

    /**
     * Start rematch
     *
     * @param buf byte buffer
     */
    void startRematch(byte[] buf) {

        // Needs gameData from an earlier online start in this activity instance; without it the
        // request is ignored and the requester's spinner stays.
        if (gameData != null) {
            isGameRunning = true;
            reqRematch = false;
            // The rematch reuses the previous setup, so both sides keep their positions and the
            // same gold coin layout.
            showGameView(MATCH_ONLINE, gameData);
        }
    }

    private void startGame(byte[] buf) {
        // With no game running yet, the data is built from the room first. The received positions
        // then replace the local ones before the game view opens.
        if(!isGameRunning){
            startGame();
        }
        // A start message needs the type byte plus four coin positions. Shorter ones are ignored,
        // which leaves the right side waiting.
        if (gameData != null && buf.length >= 5) {
            // The received positions replace any local ones, so both boards show the coins the
            // left side rolled.
            final byte[] goldCoinPos = new byte[]{buf[1], buf[2], buf[3], buf[4]};
            gameData.goldCoinPos = goldCoinPos;
            showGameView(MATCH_ONLINE, gameData);
        }
    }

    /**
     * Starts the game for a multiplayer match
     */
    private void startGame() {

        Log.e(TAG, "start gaming bef");
        // Runs at most once per match even though both the waiting room and an 'S' message can
        // call it.
        if(isGameRunning){
            return;
        }
        Log.e(TAG, "start gaming");
        isGameRunning = true;
        int myNum = 0;
        int oppNum = 0;
        String oppId = null;

        if(mRoom == null){
            return;
        }

        final GameData gameData = new GameData();

        Log.e(TAG, mRoom.getParticipantIds().size() + " size");

        // In the two-player room one participant matches mMyId; the other is the opponent, whose
        // name is shown in the game.
        for (Participant p : mRoom.getParticipants()) {
            Log.e(TAG, "id " + p.getParticipantId() + " " + mMyId);
            if(p.getParticipantId().trim().equals(mMyId)){
                // strToNum sums character codes. For example, ids "ab" and "ba" both give 195, so
                // the comparison below falls back to string order and "ab" takes the left side.
                myNum = strToNum(mMyId);
            }else{
                oppId = p.getParticipantId().trim();
                oppNum = strToNum(oppId);
                gameData.oppName = p.getDisplayName();
            }

        }
        Log.e(TAG, "ids " + myNum + " " + oppNum);

        // The participant whose id sum is lower (on equal sums, whose id sorts first) takes
        // position 1 and is the only side that rolls and sends the gold coin positions. The other
        // side takes position 2 and waits for that 'S' message.
        if (myNum < oppNum || (myNum == oppNum && mMyId.compareTo(oppId) < 0)) {
            gameData.myPos = PLAYER_LEFT;
        } else {
            gameData.myPos = PLAYER_RIGHT;
        }
        // The left position always moves first in a new online match.
        gameData.firstTurn = PLAYER_LEFT;

        if (gameData.myPos == PLAYER_LEFT) {
                gameData.goldCoinPos = getGoldCoinPos();
                // The message uses the full game buffer size, though only the first five bytes
                // carry data here.
                byte[] buf = new byte[GAME_BYTE_SIZE];
                buf[0] = 'S';
                buf[1] = gameData.goldCoinPos[0];
                buf[2] = gameData.goldCoinPos[1];
                buf[3] = gameData.goldCoinPos[2];
                buf[4] = gameData.goldCoinPos[3];
                sendData(buf);
            Log.e(TAG, "You are left " + mMyId);
            // The left side opens the board at once. The right side only stores gameData and opens
            // it when the 'S' message arrives.
            showGameView(MATCH_ONLINE, gameData);
        }else {
            Log.e(TAG, "You are right " + mMyId);
        }

        // Stored on both sides: the right side needs it when the 'S' message arrives, and both
        // need it for a rematch.
        this.gameData = gameData;
    }

    public byte[] getGoldCoinPos() {
        final byte[] goldCoinPos = new byte[4];

        final Random rand = new Random();

        for(int i=0;i < 4; i++){
           // Each coin gets a random spot in its own band of ten, starting every 12 positions: 0
           // to 9, 12 to 21, 24 to 33 and 36 to 45.
           goldCoinPos[i] = (byte)((i * 12) + rand.nextInt(10));
        }

        return goldCoinPos;
    }

    private void showHomeScreen() {
        showHomeScreen(true);
    }

    private void showHomeScreen(boolean start_sound) {
        final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
        // The home fragment is put in only if it is not already shown, which avoids replacing it
        // with a copy.
        if (!(currentFrg instanceof HomeFragment)) {
            replaceFrg(new HomeFragment());
        }
        dismissSpinner();

        // Leaving a match lets the screen sleep again.
        stopKeepingScreenOn();

        if (start_sound) {
            startHomeSound();
        }

    }

    private void startHomeSound() {
        // Returns early if the home track is already playing, so calling this again, as leaveRoom
        // does after showOnlineScreen, does not restart it.
        if (currentPlaying == R.raw.bg_music_home && mPlayer != null && mPlayer.isPlaying()) {
            return;
        }
        // Only full sound plays background music; at partial or mute any playing track is stopped.
        if (getSoundStatus() == SOUND_FULL) {
            initHomeBgMusic();
            initBgMusic();
            startMusic();
        } else if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
    }

    private void showOnlineScreen() {
        showOnlineScreen(true);
    }

    private void showOnlineScreen(boolean start_sound) {
        // Returning to the lobby ends any running online game state, even if the room has not been
        // left yet.
        isGameRunning = false;
        final Fragment currentFrg = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (!(currentFrg instanceof GameOnlineFragment)) {
            replaceFrg(new GameOnlineFragment());
        }
        dismissSpinner();

        stopKeepingScreenOn();

        if (start_sound) {
            startHomeSound();
        }
    }

    // Handle the result of the invitation inbox UI, where the player can pick an invitation to
    // accept. We react by accepting the selected invitation, if any.
    private void handleInvitationInboxResult(int response, Intent data) {
        // A cancelled inbox goes back to the lobby; otherwise the picked invitation is accepted at
        // once.
        if (response != Activity.RESULT_OK) {
            showOnlineScreen();
            return;
        }

        Bundle extras = data.getExtras();
        Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);

        acceptInviteToRoom(invitation.getInvitationId());
    }

    /**
     * Room disconnects, declines and departures all end up in this dialog.
     */
    void showGameError() {
        showLeftRoomDialog();
    }

    // Show message about the opponent having left and return to the online screen.
    private void showLeftRoomDialog() {
        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.tpl_dialog_leave, null);
        final TextView txtTitle = (TextView) dialoglayout.findViewById(R.id.txt_dialog_leave);
        final Button btnLeave = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave);
        final Button btnLeaveCancel = (Button) dialoglayout.findViewById(R.id.btn_dialog_leave_cancel);
        final CheckBox saveExit =(CheckBox) dialoglayout.findViewById(R.id.check_save_exit);
        // Only the leave button stays, so the user has to go back to the lobby.
        btnLeaveCancel.setVisibility(View.GONE);
        saveExit.setVisibility(View.GONE);
        final Typeface font = getTextFont();
        txtTitle.setTypeface(font);
        btnLeave.setTypeface(font);
        txtTitle.setText("Opponent player left");
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                leaveRoom();
                showOnlineScreen();
            }
        });
        showDialog(dialoglayout);
    }

    /**
     * Resets game state and, if a room exists, leaves it with the saved config and clears both
     * fields. Music is switched back to home in either case.
     */
    void leaveRoom() {
        isGameRunning = false;
        // If a peer callback has already cleared mRoom, only the state and music are reset.
        if (mRoom != null) {
            Games.getRealTimeMultiplayerClient(this,
                    GoogleSignIn.getLastSignedInAccount(this))
                    .leave(mJoinedRoomConfig, mRoom.getRoomId());
            getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
            mRoom = null;
            mJoinedRoomConfig = null;
        }

        startHomeSound();

    }

    //region utility
    /**
     * convert string to number for online mode
     *
     * @param str participant id
     * @return sum of the characters of the id
     */
    private int strToNum(String str) {
        // Sums the char values of the id. For example, "ab" gives 97 + 98 = 195. Different ids can
        // give the same sum, and startGame breaks such ties by string order.
        int num = 0;
        final int n = str.length();

        for (int i = 0; i < n; i++)
            num += str.charAt(i);

        return num;
    }

    public int getSoundStatus() {
        // With no stored value the sound counts as full.
        return pref.getInt(GAME_SOUND, SOUND_FULL);
    }

    //endregion

    //region start stop media player
    void startMusic() {
        // The player is created lazily; initBgMusic picks a track from the current screen when
        // none has been chosen.
        if (mPlayer == null) {
            initBgMusic();
        }
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    void stopMusic() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            // Pause keeps the position, so a later startMusic resumes the same track instead of
            // restarting it.
            mPlayer.pause();
        }
    }
    //endregion

    //region onClick of UI
    public void playOnlineMatch(View v) {
        // Opens the online lobby directly; signing in is handled by the lobby's own buttons.
        soundBtnClick();
        replaceFrg(new GameOnlineFragment());
    }

    public void shareGame(View v) {
        soundBtnClick();
        // Any failure to build or launch the share chooser is caught and shown as a short message.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT,"Ludo ISLAND");
            String shareText = "\nLet me recommend you this game\n\n";
            shareText = shareText + "https://play.google.com/store/apps/details?id=YOUR_APP_ID \n\n";
            i.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch(Exception e) {
            Toast.makeText(this,"Could not share",Toast.LENGTH_SHORT).show();
        }
    }

    public void showHelpScreen(View v) {
        soundBtnClick();
        helpDialog();
    }

    public void showAllInvitations(View v) {
        soundBtnClick();
        if (isSignedIn()) {
            showInvitationInbox();
        } else {
            Toast.makeText(this, "Please sign in", Toast.LENGTH_SHORT).show();
        }
    }

    public void startLocal(View v) {
        soundBtnClick();
        // The single-player button starts a single match. Every other button starts a two-player one.
        if (v.getId() == R.id.btn_game_single) {
            startLocalMatch(MATCH_SINGLE);
        } else {
            startLocalMatch(MATCH_TWO_PLAYER);
        }

    }

    private boolean hasInternetConnection() {
        // Works from the active network only; connecting counts as connected.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public void userSignOut() {
        signOut();
    }

    public void userSignIn() {
        startSignInIntent();
    }

    public void soundBtnClick() {
        if (getSoundStatus() != SOUND_MUTE) {
            sound.soundBtnClick();
        }
    }

    //endregion

    //region auth

    @Override
    protected void onResume() {
        super.onResume();

        // Hides a spinner left from before the activity went out of view, for example after the
        // player picker or waiting room returns.
        if (findViewById(R.id.progress_container) != null) {
            if (findViewById(R.id.progress_container).getVisibility() == View.VISIBLE) {
                findViewById(R.id.progress_container).setVisibility(View.GONE);
            }
        }

        // On screens other than the game, home music resumes according to the sound setting.
        if (!(getCurrentFrg() instanceof GameFragment)) {
            startHomeSound();
        }
    }

    private void startSignInIntent() {
        // Uses the same default games options as the client made in onCreate, so both refer to the
        // same sign-in.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    private void signOut() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // The message and UI update run on completion whether or not sign-out succeeded.
        signInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(MainActivity.this, "Sign out successfully", Toast.LENGTH_SHORT).show();
                        updateUI();
                    }
                });
    }

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    // Try a silent sign-in, falling back to the sign-in intent
    public void signInSilently() {
        Log.e(TAG, "silent sign");
        // Without a network the attempt is skipped and the user is only told.
        if (!hasInternetConnection()) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show();
            return;
        }

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        // Once signed in, a pending invitation from the launch is accepted and
                        // later invitations are listened for.
                        if (task.isSuccessful()) {
                            Log.e(TAG, "sign in successfully");
                            updateUI();
                            checkForInvitation();
                            registerInvitationCallback();
                        } else {
                            // A failed silent attempt falls back to the interactive sign-in
                            // screen, whose result comes back under RC_SIGN_IN.
                            startSignInIntent();
                            Log.e(TAG, "error sign in");
                        }
                    }
                });
    }

    public void showQuickMatch(View v) {

        soundBtnClick();

        // Needs both a network and a sign-in; if not signed in, sign-in starts instead of the
        // match, and the user taps again afterwards.
        if (!hasInternetConnection()) {
            Toast.makeText(this, "Please connect to the internet and retry", Toast.LENGTH_LONG).show();
            return;
        }
        if (isSignedIn()) {
            startQuickGame();
        } else {
            startSignInIntent();
        }
    }

    private void startQuickGame() {
        // auto-match criteria to invite one random automatch opponent.
        showSpinner();
        // Asks for a minimum of 1 and a maximum of 1 auto-matched opponent with exclusive bit mask
        // 0, so the room holds this player and one stranger.
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);

        // build the room config:
        RoomConfig roomConfig =
                RoomConfig.builder(mRoomUpdateCallback)
                        .setOnMessageReceivedListener(mMessageReceivedHandler)
                        .setRoomStatusUpdateCallback(mRoomStatusCallbackHandler)
                        .setAutoMatchCriteria(autoMatchCriteria)
                        .build();

        // prevent screen from sleeping during handshake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // save room config
        mJoinedRoomConfig = roomConfig;

        // Creation is asynchronous; the result arrives in onRoomCreated.
        Games.getRealTimeMultiplayerClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .create(roomConfig);

    }

    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stopKeepingScreenOn() {
        getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
    }

    private void invitePlayers() {
        if (!hasInternetConnection()) {
            Toast.makeText(this, "Please connect to the internet and retry", Toast.LENGTH_LONG).show();
            return;
        }
        showSpinner();
        // The picker allows exactly one opponent (minimum 1, maximum 1) and permits auto-match;
        // its result returns under RC_SELECT_PLAYERS.
        Games.getRealTimeMultiplayerClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getSelectOpponentsIntent(1,1,true)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_SELECT_PLAYERS);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Player has selected an opponent
        if (requestCode == RC_SELECT_PLAYERS) {
            // On cancel nothing is created; the spinner shown by invitePlayers is hidden by
            // onResume.
            if (responseCode != Activity.RESULT_OK) {
                return;
            }

            // get the invitee list
            final ArrayList<String> invitees =
                    intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

            // get auto-match criteria
            Bundle autoMatchCriteria = null;
            // Both values fall back to 1 when the picker leaves them out.
            int minAutoMatchPlayers =
                    intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1);
            int maxAutoMatchPlayers =
                    intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1);
            // Auto-match is added only when the picker asked for at least one auto-matched player.
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria =
                        RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                                maxAutoMatchPlayers, 1);
            }

            // create the room
            RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(mRoomUpdateCallback)
                    .setOnMessageReceivedListener(mMessageReceivedHandler)
                    .setRoomStatusUpdateCallback(mRoomStatusCallbackHandler)
                    .addPlayersToInvite(invitees);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            // Kept so leaveRoom can pass the same config when leaving this room.
            mJoinedRoomConfig = roomConfigBuilder.build();
            Games.getRealTimeMultiplayerClient(this, GoogleSignIn.getLastSignedInAccount(this))
                    .create(mJoinedRoomConfig);
        } else if (requestCode == RC_WAITING_ROOM) {
            // Only OK starts the game; leaving or cancelling the waiting room leaves the room.
            if (responseCode == Activity.RESULT_OK) {
                // ready to start playing
                startGame();
            } else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                // player indicated that they want to leave the room
                leaveRoom();
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // Dialog was cancelled (user pressed back key, for instance). In our game,
                // this means leaving the room too.
                leaveRoom();
            }
        }else if (requestCode == RC_SIGN_IN) {
            // Sign-in result from the interactive screen opened by startSignInIntent.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result.isSuccess()) {
                Log.e(TAG, "sign in success");
                result.getSignInAccount();
                updateUI();
                // After a successful sign-in, invitations arriving later are shown as dialogs.
                registerInvitationCallback();
            } else {
                String message = result.getStatus().getStatusMessage();

                // Falls back to the app's own error text when the status has no message.
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error);
                }
                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        } else if (requestCode == RC_INVITATION_INBOX) {
            if (responseCode != Activity.RESULT_OK) {
                // Canceled or some other error.
                return;
            }

            // On OK, the invitation is read from the extras and accepted if one is present.
            Bundle extras = intent.getExtras();
            Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);

            if (invitation != null) {
                acceptInviteToRoom(invitation.getInvitationId());
            }
        }
    }

    void showWaitingRoom(Room room) {
        // minimum number of players required before the game can start
        final int MIN_PLAYERS = 1;
        showWaitingRoom(room, MIN_PLAYERS);
    }


    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    private void showWaitingRoom(Room room, final int maxPlayersToStartGame) {
        // The waiting-room screen comes back through onActivityResult under RC_WAITING_ROOM.
        Games.getRealTimeMultiplayerClient(this,
                GoogleSignIn.getLastSignedInAccount(this))
                .getWaitingRoomIntent(room, maxPlayersToStartGame)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_WAITING_ROOM);
                    }
                });

    }

    public void showAchievements(View v) {
        soundBtnClick();
        if (isSignedIn()) {
            showAchievements();
        } else {
            Toast.makeText(this, "Please sign in", Toast.LENGTH_SHORT).show();
        }
    }

    public void showLeaderBoard(View v) {
        soundBtnClick();
        if (isSignedIn()) {
            showLeaderboard();
        } else {
            Toast.makeText(this, "Please sign in", Toast.LENGTH_SHORT).show();

        }
    }

    public void showSelectPlayer(View v) {
        soundBtnClick();
        if (isSignedIn()) {
            invitePlayers();
        } else {
            Toast.makeText(this, "Please sign in", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the app is opened from an invitation, the activation hint carries it and the invitation
     * is accepted straight away, without a prompt.
     */
    private void checkForInvitation() {
        Games.getGamesClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getActivationHint()
                .addOnSuccessListener(new OnSuccessListener<Bundle>() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        // If the Hint is not null, we have been invited to the game!
                        if (bundle != null) {
                            Invitation invitation =
                                    bundle.getParcelable(Multiplayer.EXTRA_INVITATION);

                            if (invitation != null) {
                                Log.e(TAG, "check for invitation");
                                acceptInviteToRoom(invitation.getInvitationId());
                            }
                            else {
                                Log.e(TAG, "check for invitation null");
                            }
                        }
                    }
                });
    }
    
    /**
     * show achievement
     */
    private void showAchievements() {
        // Opens the achievements screen for the signed-in player once the intent is ready.
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }
    // Show the invitation inbox. We will get the result in onActivityResult
    private void showInvitationInbox() {
        // Opens the inbox; the chosen invitation comes back under RC_INVITATION_INBOX.
        Games.getInvitationsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getInvitationInboxIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_INVITATION_INBOX);
                    }
                });
    }

    /**
     * Leader Board Manager
     */
    private void showLeaderboard() {
        // Opens the leaderboard that updateLeaderBoardScore submits to.
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getLeaderboardIntent(getString(R.string.leaderboard_ludo_islander))
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    // Room status callbacks
    private RoomStatusUpdateCallback mRoomStatusCallbackHandler = new RoomStatusUpdateCallback() {
        // Called when we are connected to the room. We're not going to play yet! (maybe not all participants
        // are connected yet)
        @Override
        public void onConnectedToRoom(@Nullable Room room) {
            Log.e(TAG, "connected to room");
            // The room is stored first and mMyId a little later, so for a short time mRoom is set
            // while mMyId still holds the previous value or null.
            mRoom = room;

            Games.getPlayersClient(MainActivity.this, GoogleSignIn.getLastSignedInAccount(MainActivity.this))
                    .getCurrentPlayerId()
                    .addOnSuccessListener(new OnSuccessListener<String>() {

                        @Override
                        public void onSuccess(String playerId) {
                            // Turns the player id into this room's participant id, which startGame
                            // and sendData compare against.
                            mMyId = mRoom.getParticipantId(playerId);
                            Log.e(TAG, "player conneted to room " + mMyId);

                        }
                    });
        }

        // Called when we get disconnected from the room.
        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {
            // mRoom is kept on disconnect, so the dialog's leave button still calls leave for this
            // room.
            showGameError();
        }

        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> list) {
            // When the opponent declines or leaves, the room is dropped at once, so the dialog's
            // leaveRoom only resets state and music.
            getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
            mRoom = null;
            showGameError();

        }

        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> list) {
            Log.e(TAG, "peer joined");
        }

        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> list) {
            getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
            mRoom = null;
            showGameError();
        }

        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
        }

        @Override
        public void onRoomConnecting(@Nullable Room room) {
        }

        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> list) {
            // A connected peer is only logged; the game starts from the waiting-room result or an
            // 'S' message.
            Log.e(TAG, "gamer running");
        }

        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> list) {

            // Any peer disconnect is treated like the opponent leaving.
            showGameError();
        }

        @Override
        public void onP2PConnected(@NonNull String participantId) {
        }

        @Override
        public void onP2PDisconnected(@NonNull String participantId) {
        }

        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> list) {

        }

    };

    // Accept the given invitation.
    void acceptInviteToRoom(String invitationId) {
        // Kept in mJoinedRoomConfig so leaveRoom can leave with the same config. The join result
        // arrives in onJoinedRoom.
        mJoinedRoomConfig =
                RoomConfig.builder(mRoomUpdateCallback)
                        .setOnMessageReceivedListener(mMessageReceivedHandler)
                        .setRoomStatusUpdateCallback(mRoomStatusCallbackHandler)
                        .setInvitationIdToAccept(invitationId)
                        .build();
        Games.getRealTimeMultiplayerClient(this,
                GoogleSignIn.getLastSignedInAccount(this))
                .join(mJoinedRoomConfig);
        // prevent screen from sleeping during handshake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Once signed in, each invitation that reaches the player is shown as it comes.
    private void registerInvitationCallback() {
        // Called after each successful sign-in. onInvitationRemoved does nothing, so a prompt
        // already on screen stays after its invitation is withdrawn.
        Games.getInvitationsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .registerInvitationCallback(new InvitationCallback() {
                    @Override
                    public void onInvitationReceived(@NonNull Invitation invitation) {
                        showInvitation(invitation);
                    }

                    @Override
                    public void onInvitationRemoved(@NonNull String invitationId) {
                    }
                });
    }
    //endregion
}
