package com.norvevex.board.game.ludo.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * The parts of a device that Robolectric leaves to whoever runs the app: the length of the sound
 * files, the surface of the board, the looper that the UI thread would run, and touches.
 */
final class Host {
    private Host() {
    }

    /** Starts MainActivity as the launcher does and lets its first messages run. */
    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, as the game's own threads go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The device creates the surface once the board is laid out. */
    static GameView showBoard(MainActivity activity) {
        idle();
        GameView board = activity.findViewById(R.id.game_view);
        for (SurfaceHolder.Callback callback : shadowOf(board).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(board.getHolder());
        }
        idle();
        return board;
    }

    /** The device destroys the surface when the board leaves the screen. */
    static void hideBoard(GameView board) {
        for (SurfaceHolder.Callback callback : shadowOf(board).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(board.getHolder());
        }
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }
}
