/*
 * Covers the home screen: what the first launch shows, the sound button, the help dialog and the
 * back key, the privacy page, and sharing. Each test starts MainActivity through Host and clicks
 * views directly. Preferences persist between activities started in the same test, which is what
 * lets the second launch skip the help. dialogShown and soundIcon are reused by the match tests.
 */
package com.norvevex.board.game.ludo.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * One holder view serves the help, privacy, leave, resume and other dialogs, so its visibility
     * tells whether any dialog is open.
     */
    static boolean dialogShown(MainActivity activity) {
        return activity.findViewById(R.id.hld_dialog).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the id of the drawable resource the icon was built from, so a test can compare it with
     * R.drawable values.
     */
    static int soundIcon(MainActivity activity) {
        return shadowOf(activity.findViewById(R.id.btn_home_sound_img).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsHomeWithHelpOnlyTheFirstTimeAndLoadsAnAd() {
        MainActivity activity = Host.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_game_single).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_game_twoplayer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_game_multiplayer).getVisibility());
        // On the first launch the help dialog is open over the home buttons.
        assertTrue(dialogShown(activity));
        assertTrue(activity.findViewById(R.id.help_txt_title) != null);
        assertEquals(R.drawable.ic_sound_on, soundIcon(activity));
        assertTrue(((InterstitialAd) Board.get(activity, "mInterstitialAd")).isLoaded());

        // The second activity reads the same preferences as the first, so the help counts as
        // already seen and stays closed.
        MainActivity again = Host.start();
        assertFalse(dialogShown(again));
    }

    /**
     * The sound state starts at 2, full sound with the music playing. Each click moves it on: 2 to
     * 0 turns everything off, 0 to 1 gives effects only with the music still stopped, and 1 to 2
     * restarts the music. Every step is written to the preferences.
     */
    @Test
    public void soundButtonCyclesFullMuteEffectsAndKeepsIt() {
        MainActivity activity = Host.start();
        View button = activity.findViewById(R.id.btn_home_sound_img);
        MediaPlayer music = (MediaPlayer) Board.get(activity, "mPlayer");
        assertTrue(music.isPlaying());

        button.performClick();
        assertEquals(0, MainActivity.pref.getInt(GameConstant.GAME_SOUND, -1));
        assertEquals(R.drawable.ic_sound_off, soundIcon(activity));
        assertFalse(music.isPlaying());

        button.performClick();
        assertEquals(1, MainActivity.pref.getInt(GameConstant.GAME_SOUND, -1));
        assertEquals(R.drawable.ic_sound_on_2, soundIcon(activity));
        assertFalse(((MediaPlayer) Board.get(activity, "mPlayer")).isPlaying());

        button.performClick();
        assertEquals(2, MainActivity.pref.getInt(GameConstant.GAME_SOUND, -1));
        assertEquals(R.drawable.ic_sound_on, soundIcon(activity));
        assertTrue(((MediaPlayer) Board.get(activity, "mPlayer")).isPlaying());
    }

    @Test
    public void helpOpensAndClosesByButtonAndBackThenBackLeaves() {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.btn_dialog_close).performClick();
        assertFalse(dialogShown(activity));

        activity.findViewById(R.id.btn_home_help).performClick();
        assertTrue(dialogShown(activity));
        assertTrue(activity.findViewById(R.id.help_txt_25) != null);
        // While a dialog is open, back only closes it and the activity stays.
        activity.onBackPressed();
        assertFalse(dialogShown(activity));
        assertFalse(activity.isFinishing());

        // With no dialog left, back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyShowsThePolicyPage() {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.privacy_policy).performClick();

        // The policy opens in the shared dialog holder, and its page is loaded into the web view.
        assertTrue(dialogShown(activity));
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("http://privacy.example/site/game_privacy", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void shareOffersTheGameInAChooser() {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.btn_home_share).performClick();

        // The share text is not sent directly: a chooser wraps a SEND intent that carries the
        // recommendation text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Let me recommend you this game"));
    }
}
