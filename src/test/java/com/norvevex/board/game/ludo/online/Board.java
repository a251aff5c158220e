package com.norvevex.board.game.ludo.online;

import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A shown board and the touches a player makes on it, at the places GameView draws its buttons
 * and pieces. The dice are scripted, so that a test knows what each roll gives.
 */
final class Board {
    final MainActivity activity;
    final GameView view;
    final int cell;
    final int min;
    final int max;
    private final ArrayDeque<Integer> script = new ArrayDeque<>();
    private static final List<Board> shown = new ArrayList<>();

    Board(MainActivity activity) {
        this.activity = activity;
        this.view = Host.showBoard(activity);
        min = Math.min(view.getWidth(), view.getHeight());
        max = Math.max(view.getWidth(), view.getHeight());
        cell = (min - 14) / 14;
        shown.add(this);
        set(view.thread, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                synchronized (script) {
                    return bound == 10 || script.isEmpty() ? 0 : script.poll();
                }
            }
        });
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** How many threads now run a Runnable that the named method of GameView's thread started. */
    static int threadsStartedBy(String method) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(GameView.GameViewThread.class.getName() + "$")) {
                    try {
                        Method started = Class.forName(frame.getClassName(), false, GameView.class.getClassLoader()).getEnclosingMethod();
                        count += started != null && started.getName().equals(method) ? 1 : 0;
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    break;
                }
            }
        }
        return count;
    }

    /** The next rolls: each die shows 0 to 3 and two zeros make 12. */
    void nextRolls(int... values) {
        synchronized (script) {
            for (int value : values) {
                int x = value == 12 ? 0 : Math.min(value, 3);
                script.add(x);
                script.add(value == 12 ? 0 : value - x);
                script.add(0);
            }
        }
    }

    /** Touches, then lets the game's thread finish what the touch started. */
    void touch(float x, float y) {
        Host.touch(view, x, y);
        settle();
    }

    void settle() {
        Host.waitFor("the touch to be handled", () -> (Boolean) get(view, "touchEventWorkFinish"));
    }

    void touchLeftDice() {
        touch(cell, min - cell - (2 * cell / 0.74f) / 2);
    }

    void touchRightDice() {
        touch(max - cell, min - cell - (2 * cell / 0.74f) / 2);
    }

    void touchLeftMagic() {
        touch(cell * 1.5f, cell * 3f);
    }

    void touchSound() {
        touch(cell * 8.25f, cell);
    }

    /** Touches the lower right of the piece's marker, where no earlier piece's marker reaches. */
    void touchPiece(Player piece) {
        touch(piece.pos.x + 1.15f * cell, piece.pos.y + 0.65f * cell);
    }

    /** A piece that went home, as the game leaves it. */
    static void home(Player piece) {
        piece.home = true;
        piece.currentPosition = 52;
        piece.showMarker = false;
    }

    GameDataResume state() {
        return view.thread.pauseGame();
    }

    String message(int side) {
        Host.idle();
        return ((TextView) activity.findViewById(side == 1 ? R.id.txt_game_msg_lft : R.id.txt_game_msg_rgt)).getText().toString();
    }

    /** The board leaves the screen: its surface goes, and with it the game's threads. */
    void hide() {
        if (shown.remove(this)) {
            Host.hideBoard(view);
        }
    }

    static void hideAll() {
        for (Board board : new ArrayList<>(shown)) {
            board.hide();
        }
    }
}
