/*
 * Draws and runs a two-sided race game on a SurfaceView: each side has three pieces that leave a
 * boat, walk a path of 52 grid indices over a cross-shaped grid of 56 cells and finish on cells
 * beside the centre. A render thread redraws the whole scene in a loop from fields that touch
 * workers, animation threads and remote updates change; most game steps sleep to animate, so they
 * run on their own threads rather than the UI thread. Dice values come from three seed bytes,
 * which online play copies into a shared byte array sent through the fragment together with moves,
 * passes, emotions and coin cells. Dialogs and hints go back to the UI thread through a Handler as
 * a 'type' byte plus a two-part comma string. Listener, match type and game data must be set
 * before the surface is created, since building the thread reads them.
 */
package com.norvevex.board.game.ludo.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import static com.norvevex.board.game.ludo.online.GameConstant.BYTE_DICE_RX;
import static com.norvevex.board.game.ludo.online.GameConstant.BYTE_DICE_RY;
import static com.norvevex.board.game.ludo.online.GameConstant.BYTE_DICE_RZ;
import static com.norvevex.board.game.ludo.online.GameConstant.BYTE_PLAYER_NO;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_BYTE_SIZE;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_DATA;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_DICE_ROLL;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_EMOTION;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_MOVE;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_NOT_MOVE;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_REMATCH;
import static com.norvevex.board.game.ludo.online.GameConstant.GAME_STATUS_START;
import static com.norvevex.board.game.ludo.online.GameConstant.HANDLER_MSG_EMOTION;
import static com.norvevex.board.game.ludo.online.GameConstant.HANDLER_MSG_MAGIC;
import static com.norvevex.board.game.ludo.online.GameConstant.HANDLER_MSG_TEXT;
import static com.norvevex.board.game.ludo.online.GameConstant.HANDLER_MSG_WINNER;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_ONLINE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_SINGLE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_TWO_PLAYER;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_LEFT;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_RIGHT;
import static com.norvevex.board.game.ludo.online.GameConstant.ROOT_ENT;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_FULL;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_MUTE;
import static com.norvevex.board.game.ludo.online.GameConstant.SOUND_PARTIAL;

/**
 * The outer view owns the match settings handed in by the fragment and the render thread; the
 * inner thread class holds the board state and reads and writes the outer fields directly.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    // 1 = left player, 2 = right player
    public int currentPlayer;

    /**
     * Passed straight to drawText by drawScoreBoard on every frame, so both must be set before the
     * first frame is drawn.
     */
    private String playerNameLft;
    private String playerNameRgt;

    /**
     * Created in surfaceCreated and set to null in surfaceDestroyed, so it is null outside that
     * window.
     */
    public GameViewThread thread;
    // 4 = against the device, 5 = two players on this device, 6 = online match
    public int matchType;
    /**
     * Receives room updates, hint and dialog requests and gold changes; surfaceDestroyed clears it
     * after the thread has been joined.
     */
    private GameFragment mFragment;
    /**
     * Outgoing and last received online message: byte GAME_STATUS holds the message kind, bytes 1
     * to 4 carry coin cells or the emotion value and side, and the BYTE_* offsets carry dice seeds
     * and the piece number. It is allocated only for online matches in initMatch, or replaced by
     * remoteUpdateMatch.
     */
    private byte[] gameData;
    /**
     * Read in every match type: initGoldCoin takes the coin cells from it and several branches
     * compare myPos, so it must be set before the surface is created.
     */
    private GameData gameConfig;
    /**
     * When set, initMatch restores the paused board from it before play starts.
     */
    private GameDataResume resumeData;
    /**
     * Cleared by finishMatch so that later touches are consumed but ignored; startRematch sets it
     * again.
     */
    private boolean touchable = true;

    /**
     * Set in movePlayer once all three pieces of one side are home; onTouch then ignores input
     * until startRematch clears it.
     */
    public boolean finished = false;
    /**
     * Gate for the one-at-a-time touch worker: GameViewThread.onTouch clears it and every return
     * path of the worker sets it back through finishTouchEvents, so a tap during a roll or move is
     * swallowed rather than queued.
     */
    private boolean touchEventWorkFinish = true;

    public GameView(Context context, AttributeSet set) {
        super(context, set);
        // Registers for surface callbacks; the game thread is built only once the surface exists.
        getHolder().addCallback(this);
    }

    void setListener(GameFragment mFragment) {
        this.mFragment = mFragment;
    }

    void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    void setPlayerName(String playerNameLft, String playerNameRgt) {
        this.playerNameLft = playerNameLft;
        this.playerNameRgt = playerNameRgt;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restarts an existing thread that has not terminated; otherwise builds a fresh one, whose
        // constructor runs initGameData and so needs the view size, fragment, match type and game
        // data already in place.
        if (thread != null && thread.getState() != Thread.State.TERMINATED) {
            thread.setRunning(true);
            thread.start();
        } else {
            // The Handler is created here on the UI thread, so messages that worker threads post
            // through updateUIHandler are handled on that thread, where the fragment's dialogs are
            // shown.
            thread = new GameViewThread(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    byte type = msg.getData().getByte("type");
                    // Every message carries 'pos,value'; a hint text holding a comma splits into
                    // more than two parts and is dropped by the length check below.
                    String[] data = msg.getData().getString("data").split(",");
                    if (data.length != 2)
                        return;

                    // The first part is the side number in every message type; the second is a
                    // count, a side or hint text depending on the type.
                    int pos = Integer.parseInt(data[0]);
                    if (type == HANDLER_MSG_EMOTION) {
                        mFragment.showEmotionDialog(pos);
                    } else if (type == HANDLER_MSG_MAGIC) {
                        mFragment.showMagicRollDialog(pos, Integer.parseInt(data[1]));
                    } else if (type == HANDLER_MSG_TEXT) {
                        mFragment.showMsg(pos, data[1]);
                    } else if (type == HANDLER_MSG_WINNER) {
                        mFragment.showWinnerDialog(pos, Integer.parseInt(data[1]));
                    }
                }
            });
            // Order matters: mRun must be true before start so run() enters its loop, and
            // initMatch runs before start so the first frames already see any resumed state.
            thread.setRunning(true);
            thread.initMatch();
            thread.start();
        }
        // Touches are accepted only once a thread exists, since onTouch forwards to it.
        setOnTouchListener(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag ends run()'s loop as well as the water and guide animation loops; join
        // below then waits for the render loop to return.
        thread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                // Dropping the handler first makes later updateUIHandler calls from workers that
                // are still running do nothing instead of posting to a fragment that is going
                // away.
                thread.msgHandler = null;
                thread.removeListener();
                // join can be interrupted; the loop repeats the whole block until it completes.
                thread.join();
                thread = null;
                mFragment = null;
                retry = false;
            } catch (InterruptedException e) {
                // try again
            }
        }
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public void setGameData(GameData gameConfig) {
        this.gameConfig = gameConfig;
    }

    public void resumeGame(GameDataResume resumeData) {
        this.resumeData = resumeData;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only finger-down reaches the game; other actions return false, and a down event while
        // the previous touch worker is still running is consumed and dropped.
        if (touchable && !finished) {
            if (event.getAction() != MotionEvent.ACTION_DOWN)
                return false;
            if (!touchEventWorkFinish)
                return true;
            // Coordinates are truncated to int before hit-testing against the bitmap rectangles.
            return thread.onTouch((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Render loop plus all board state; its other methods are called from touch workers, animation
     * threads, the UI thread and remote updates, which all share these fields, and only drawing
     * holds the surface holder lock.
     */
    public class GameViewThread extends Thread {
        private Paint paint, paintTxt;
        private SurfaceHolder mSurfaceHolder;
        public boolean mRun = false;
        private int screenMax, screenMin; // larger and smaller screen dimension
        /**
         * Side of one board cell in pixels, set by initCellSize; nearly every bitmap size, screen
         * position and touch box is a multiple of it.
         */
        private int cellSize;
        private int cellPadding;
        /**
         * Left offset of board column 0, chosen so the 13-column board sits centred along the
         * longer screen side.
         */
        private int screenPaddingX;
        /**
         * Radius of the half-visible circle behind the rolled value, 1.35 cells.
         */
        private int diceBtnValRadius;

        /**
         * Step-by-step grid indices of each side's path; a piece at path position p stands on
         * lstGridPoints.get(rootLeft[p]) or the matching right entry.
         */
        private int[] rootLeft = new int[ROOT_ENT], rootRight = new int[ROOT_ENT];
        /**
         * The 56 cell origins in the fixed order built by initCellGrid; path tables, coin cells
         * and the safe and inner cell tests are all indices into this list.
         */
        private ArrayList<Point> lstGridPoints = new ArrayList<Point>();

        /**
         * The two dice bitmaps and their screen positions; runDice moves and reskins them while
         * rollDice is true.
         */
        private Dice diceX, diceY;
        /**
         * Three pieces per side, indexed by Player.no, which also indexes the start, end and
         * marker arrays below.
         */
        private Player[] playerListRight = new Player[3], playerListLeft = new Player[3];
        private Point[] playerStartPosRight = new Point[3], playerStartPosLeft = new Point[3];
        private Point[] playerEndPosRight = new Point[3], playerEndPosLeft = new Point[3];
        private Point[] playerMarkerRight = new Point[3], playerMarkerLeft = new Point[3];

        /**
         * Four coins whose cells come from gameConfig or from a start message; a collected coin
         * stays in the array and is skipped when drawing.
         */
        private GoldCoin[] goldCoins = new GoldCoin[4];
        private Camera mCamera;
        private Matrix mMatrix;
        /**
         * True while runDice animates; it makes drawDice draw the dice and keeps touches and the
         * device player from starting another roll.
         */
        private boolean rollDice = false;

        private Bitmap bmpTile, bmpBoatL, bmpBoatR, bmpDice0, bmpDice1, bmpDice2, bmpDice3, bmpPlayerMarker;
        private Bitmap bmpWater, bmpDiveAnim, bmpCenterTree, bmpPlayerLeft, bmpPlayerRight, bmpDiceBtnLft, bmpDiceBtnRgt, bmpGoldCoin;
        private Bitmap bmpAnim, bmpQueen, bmpScoreBoard, bmpScoreBoardRgt, bmpMagicRoll, bmpSound;
        private Bitmap bmpEmotion;
        /**
         * Global switch for drawMarker; each piece's own showMarker flag picks which markers
         * appear.
         */
        private boolean showMarker = false;
        /**
         * Value of the current roll, or 0 while the side on turn still has to roll; drawDiceBtn
         * hides the roll button whenever it is non-zero.
         */
        private int currentVal = 0;
        private boolean showDiceVal = false;
        private boolean showAnim = false;
        private Random random;
        /**
         * Online only: set by turnPlayer when the turn passes to the opponent and cleared by
         * finishRemoteTurn; while it is set, taps just show a waiting hint.
         */
        private boolean isRemoteTurn = false;
        private int[] emotionBmpRes;

        /**
         * Source and destination rectangles for the water strip, swapped for new ones by
         * waterAnimation every half second.
         */
        private Rect wX = new Rect(0, 0, 0, 0), wY = new Rect(0, 0, 0, 0);
        private int animX, animY;
        /**
         * Source frame and screen rectangle of the splash strip during a capture; null whenever no
         * splash is shown.
         */
        private Rect diveX, diveY;
        private Handler msgHandler;
        /**
         * Seeds of the last local roll, copied into gameData for the opponent; the magic counts
         * start at 1 and set how much gold the next magic roll needs.
         */
        private byte rX, rY, rZ, magicRollCountLft = 1, magicRollCountRgt = 1;
        /**
         * Whether each side is offered the magic roll button; set by showMagicRollIf and cleared
         * when a magic roll is spent.
         */
        private boolean magicRollLft = false, magicRollRgt = false;
        /**
         * Draw switch for the pulsing guide bitmaps; clearing it also ends the running guide loop
         * at its next check.
         */
        private boolean guideAnim = false;
        // counts the guide animations started; only the latest one goes on
        private volatile int guideAnimCount = 0;
        /**
         * Starts muted and is replaced with the activity's stored status in initSound.
         */
        private int soundStatus = SOUND_MUTE;
        /**
         * Gold shown on the score boards; online it comes from gameConfig, otherwise from the
         * fragment's stored totals.
         */
        int leftCollectedGold, rightCollectedGold;

        /**
         * Pieces of each side that were captured, counted against the side that was hit.
         */
        public int leftKilledCount, rightKilledCount;
        /**
         * The emotion currently flying, or null; its animation thread clears it when done, and
         * animateEmotion does not start another while it is set.
         */
        private AnimData emotion;

        /**
         * Up to three pulsing guide images: slot 0 for the roll button, or one slot per movable
         * piece.
         */
        AnimData[] lstGuideAnim = new AnimData[3];

        /**
         * Builds all board data at once, so the view must already have its size and the fragment,
         * match type and game data must be set.
         */
        public GameViewThread(Handler msgHandler) {
            this.msgHandler = msgHandler;
            this.mSurfaceHolder = getHolder();
            initGameData();
        }

        /**
         * Detaches the view's touch listener so no new touch workers start.
         */
        void removeListener() {
            setOnTouchListener(null);
        }

        /**
         * Order matters: the score board needs match data, cellSize must exist before bitmaps are
         * scaled and before grid, paths and positions are laid out, pieces need their start
         * points, dice need the dice bitmap, coins need the grid, and the magic check needs the
         * gold totals.
         */
        void initGameData() {
            currentPlayer = PLAYER_LEFT;
            mCamera = new Camera();
            random = new Random();

            paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);

            paintTxt = new Paint();
            paintTxt.setAntiAlias(true);
            paintTxt.setDither(true);
            paintTxt.setStyle(Paint.Style.FILL);
            paintTxt.setColor(0x8c0000ff);
            paintTxt.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "BAUHS93.TTF"));
            paintTxt.setTextAlign(Paint.Align.CENTER);

            // screenMin and screenMax make the layout independent of orientation; the board spans
            // the short side and is centred along the long one.
            if (getWidth() < getHeight()) { //portrait mode
                screenMin = getWidth();
                screenMax = getHeight();
            } else {//landscape mode
                screenMin = getHeight();
                screenMax = getWidth();
            }
            wX = new Rect(0, 0, 0, 0);
            wY = new Rect(0, 0, 0, 0);
            mMatrix = new Matrix();

            initScoreBoard();

            initCellSize();

            initDrawable();

            initCellGrid();

            initPlayerRoot();

            initPlayerPosition();

            initPlayer();

            initDice();

            initGoldCoin();

            showMagicRollIf();

            initSound();

            paintTxt.setTextSize(cellSize / 2);
        }

        private void initSound() {
            // The cast requires the fragment to sit in MainActivity.
            soundStatus = ((MainActivity) mFragment.getActivity()).getSoundStatus();
            updateSoundBmp();
        }

        private void initScoreBoard() {

            if (matchType == MATCH_ONLINE) {
                leftCollectedGold = gameConfig.leftCollectedGold;
                rightCollectedGold = gameConfig.rightCollectedGold;
            } else {
                leftCollectedGold = mFragment.getAllCollectedGold(matchType, PLAYER_LEFT);
                rightCollectedGold = mFragment.getAllCollectedGold(matchType, PLAYER_RIGHT);
            }
        }

        private void initDrawable() {

            final Resources resources = getContext().getResources();

            // Each bitmap is decoded at resource size and rescaled in cell units, so changing
            // cellSize resizes the whole scene.
            bmpTile = BitmapFactory.decodeResource(resources, R.drawable.tile);
            bmpTile = Bitmap.createScaledBitmap(bmpTile, cellSize, cellSize, true);

            float scale = 3.5f;
            bmpBoatL = BitmapFactory.decodeResource(resources, R.drawable.boat_l);
            // Boats are 3.5 cells wide and 0.8 times that tall; for a 76 px cell that is 266 by
            // 212 px.
            bmpBoatL = Bitmap.createScaledBitmap(bmpBoatL, (int) (scale * cellSize), (int) ((int) (scale * cellSize) * 0.8f), true);
            bmpBoatR = BitmapFactory.decodeResource(resources, R.drawable.boat_r);
            bmpBoatR = Bitmap.createScaledBitmap(bmpBoatR, (int) (scale * cellSize), (int) ((int) (scale * cellSize) * 0.8f), true);

            bmpDice0 = BitmapFactory.decodeResource(resources, R.drawable.dice0);
            // Dice are 5 cells tall and 0.237 times that wide; all four faces share this size, so
            // positions computed from bmpDice0 hold for each face.
            bmpDice0 = Bitmap.createScaledBitmap(bmpDice0, (int) (cellSize * 5 * 0.237f), (int) (cellSize * 5), true);

            bmpDice1 = BitmapFactory.decodeResource(resources, R.drawable.dice1);
            bmpDice1 = Bitmap.createScaledBitmap(bmpDice1, (int) (cellSize * 5 * 0.237f), (int) (cellSize * 5), true);

            bmpDice2 = BitmapFactory.decodeResource(resources, R.drawable.dice2);
            bmpDice2 = Bitmap.createScaledBitmap(bmpDice2, (int) (cellSize * 5 * 0.237f), (int) (cellSize * 5), true);

            bmpDice3 = BitmapFactory.decodeResource(resources, R.drawable.dice3);
            bmpDice3 = Bitmap.createScaledBitmap(bmpDice3, (int) (cellSize * 5 * 0.237f), (int) (cellSize * 5), true);

            bmpPlayerMarker = BitmapFactory.decodeResource(resources, R.drawable.ic_player_marker);
            bmpPlayerMarker = Bitmap.createScaledBitmap(bmpPlayerMarker, cellSize + cellSize / 2, cellSize + cellSize / 2, true);

            bmpWater = BitmapFactory.decodeResource(resources, R.drawable.water_strip);
            // The water strip is three screens wide; waterAnimation shows one screen-wide slice of
            // it at a time.
            bmpWater = Bitmap.createScaledBitmap(bmpWater, screenMax * 3, screenMin, true);

            bmpCenterTree = BitmapFactory.decodeResource(resources, R.drawable.island_tree_n_n);
            // The tree is 10 cells wide with a height of that width divided by 1.65.
            bmpCenterTree = Bitmap.createScaledBitmap(bmpCenterTree, 10 * cellSize, (int) (10 * cellSize / 1.65f), true);

            bmpPlayerLeft = BitmapFactory.decodeResource(resources, R.drawable.player_left);
            bmpPlayerLeft = Bitmap.createScaledBitmap(bmpPlayerLeft, cellSize, cellSize, true);

            bmpPlayerRight = BitmapFactory.decodeResource(resources, R.drawable.player_right);
            bmpPlayerRight = Bitmap.createScaledBitmap(bmpPlayerRight, cellSize, cellSize, true);

            bmpDiceBtnLft = BitmapFactory.decodeResource(resources, R.drawable.btn_dice_lft);
            // Roll buttons are 2 cells wide and 2/0.74 cells tall; the touch tests, the guide
            // pulse and the emotion position use these sizes.
            bmpDiceBtnLft = Bitmap.createScaledBitmap(bmpDiceBtnLft, 2 * cellSize, (int) (2 * cellSize / 0.74f), true);

            bmpDiceBtnRgt = BitmapFactory.decodeResource(resources, R.drawable.btn_dice_rgt);
            bmpDiceBtnRgt = Bitmap.createScaledBitmap(bmpDiceBtnRgt, 2 * cellSize, (int) (2 * cellSize / 0.74f), true);

            bmpGoldCoin = BitmapFactory.decodeResource(resources, R.drawable.score_gold_b);
            bmpGoldCoin = Bitmap.createScaledBitmap(bmpGoldCoin, cellSize, cellSize, true);

            bmpDiveAnim = BitmapFactory.decodeResource(resources, R.drawable.dive_wave_strip);
            // 15 cells wide, holding five splash frames of 3 cells each that playerKilledAnimation
            // cuts apart.
            bmpDiveAnim = Bitmap.createScaledBitmap(bmpDiveAnim, 15 * cellSize, (int) (3 * cellSize / 0.6), true);

            bmpMagicRoll = BitmapFactory.decodeResource(resources, R.drawable.ic_magic_roll);
            bmpMagicRoll = Bitmap.createScaledBitmap(bmpMagicRoll, 2 * cellSize, 2 * cellSize, true);

            bmpScoreBoard = BitmapFactory.decodeResource(resources, R.drawable.bg_score_board_lft);
            bmpScoreBoard = Bitmap.createScaledBitmap(bmpScoreBoard, 7 * cellSize, (int) (1.5f * cellSize), true);

            bmpScoreBoardRgt = BitmapFactory.decodeResource(resources, R.drawable.bg_score_board_rgt);
            bmpScoreBoardRgt = Bitmap.createScaledBitmap(bmpScoreBoardRgt, 7 * cellSize, (int) (1.5f * cellSize), true);

            bmpQueen = BitmapFactory.decodeResource(resources, R.drawable.ludo_queen);
            bmpQueen = Bitmap.createScaledBitmap(bmpQueen, (int) (1.13904f * cellSize), (int) (1.4f * cellSize), true);

            // The emotion button art and the list of emotion images exist only online;
            // animateEmotion returns early when the list is missing.
            if (matchType == MATCH_ONLINE) {
                bmpEmotion = BitmapFactory.decodeResource(resources, R.drawable.emotion);
                bmpEmotion = Bitmap.createScaledBitmap(bmpEmotion, 2 * cellSize, 2 * cellSize, true);

                emotionBmpRes = new int[]{R.drawable.emotion_1, R.drawable.emotion_2, R.drawable.emotion_3, R.drawable.emotion_4, R.drawable.emotion_5,
                        R.drawable.emotion_6, R.drawable.emotion_7, R.drawable.emotion_8, R.drawable.emotion_9};
            }
        }

        /**
         * End points are the three cells of column 5 (left) or column 7 (right) in rows 5 to 7,
         * beside the centre; start points are staggered on the boats, each with its marker point.
         */
        private void initPlayerPosition() {
            int i = 0;
            int initOffSet = cellSize / 2 + 1;
            for (int y = 5; y < 8; y++) {
                int posX = (cellSize + cellPadding) * 5 + screenPaddingX;
                int posY = (cellSize + cellPadding) * y + initOffSet;
                playerEndPosLeft[i] = new Point(posX, posY);
                i++;
            }
            int j = 0;
            for (int y = 5; y < 8; y++) {
                int posX = (cellSize + cellPadding) * 7 + screenPaddingX;
                int posY = (cellSize + cellPadding) * y + initOffSet;

                playerEndPosRight[j] = new Point(posX, posY);
                j++;
            }

            for (int x = 1; x <= 3; x++) {
                // Left boat: pieces step 0.7 cells right and half a cell up; with cellSize 76 the
                // first sits at x 53 and y screenMin/2 - 38.
                int posX = (int) (cellSize * 0.7f * x);
                int posY = screenMin / 2 - (int) (cellSize * x * 0.5f);
                // i continues from 3 after the end-position loop, hence the -3 to index slots 0 to
                // 2; j below works the same way.
                playerStartPosLeft[i - 3] = new Point(posX, posY);
                playerMarkerLeft[i - 3] = getMarkerPos(posX, posY);
                i++;
            }
            for (int x = 1; x <= 3; x++) {
                // The right boat mirrors this from the right edge and steps down half a cell
                // instead.
                int posX = screenMax - cellSize - (int) (cellSize * x * 0.7f);
                int posY = screenMin / 2 - (int) (cellSize * 1.6f) + (int) (cellSize * x * 0.5f);

                playerStartPosRight[j - 3] = new Point(posX, posY);
                playerMarkerRight[j - 3] = getMarkerPos(posX, posY);
                j++;
            }
        }

        /**
         * Markers sit a quarter cell left of and three quarters of a cell above the piece origin;
         * onTouch tests the same 1.5-cell square, so the drawn marker and its tap area coincide.
         */
        private Point getMarkerPos(int posX, int posY) {
            return new Point(posX - cellSize / 4, posY - (int) (cellSize * 0.75));
        }

        /**
         * Every piece starts at START_POS on its boat; startRematch calls this again to reset the
         * board.
         */
        private void initPlayer() {
            playerListLeft[0] = new Player(Player.START_POS, PLAYER_LEFT, 0, playerStartPosLeft[0]);
            playerListLeft[1] = new Player(Player.START_POS, PLAYER_LEFT, 1, playerStartPosLeft[1]);
            playerListLeft[2] = new Player(Player.START_POS, PLAYER_LEFT, 2, playerStartPosLeft[2]);

            playerListRight[0] = new Player(Player.START_POS, PLAYER_RIGHT, 0, playerStartPosRight[0]);
            playerListRight[1] = new Player(Player.START_POS, PLAYER_RIGHT, 1, playerStartPosRight[1]);
            playerListRight[2] = new Player(Player.START_POS, PLAYER_RIGHT, 2, playerStartPosRight[2]);
        }

        /**
         * Each string lists 52 cell indices; both paths cross the same outer cells and end in
         * their own inner lane, the left one finishing 23, 26, 29, 32, 35 and the right one 50,
         * 47, 44, 41, 38, and each path begins at the cell the other reaches at its position 24.
         */
        private void initPlayerRoot() {
            int a = 0;
            // grid cell index of each step on the left player's path
            String rootLeftStr = "22,25,28,31,34,52,4,3,2,1,0,5,6,7,8,9,10,53,37,40,43,46,49,50,51,48,45,42,39,55,17,18,19,20,21,16,15,14,13,12,11,54,36,33,30,27,24,23,26,29,32,35";

            String[] rootLeftStrArr = rootLeftStr.split(",");
            for (String root : rootLeftStrArr) {
                // The arrays must have room for every entry of the string.
                rootLeft[a] = Integer.parseInt(root);
                a++;
            }

            // grid cell index of each step on the right player's path
            String rootRightStr = "51,48,45,42,39,55,17,18,19,20,21,16,15,14,13,12,11,54,36,33,30,27,24,23,22,25,28,31,34,52,4,3,2,1,0,5,6,7,8,9,10,53,37,40,43,46,49,50,47,44,41,38";

            String[] rootRightStrArr = rootRightStr.split(",");
            int b = 0;
            for (String root : rootRightStrArr) {
                rootRight[b] = Integer.parseInt(root);
                b++;
            }
        }

        /**
         * Draw order sets the stacking: water, tilted grid, score boards, boats and pieces,
         * buttons and coins, then dice, tree and queen, and finally the flying animations and the
         * emotion on top.
         */
        private void doDraw(Canvas canvas) {
            // lockCanvas can hand back null, and a stopped thread skips the frame.
            if (canvas == null)
                return;

            if (!mRun) return;

            canvas.drawColor(0xffb0fbfd);

            // draw water
            canvas.drawBitmap(bmpWater, wX, wY, paint);

            // Only the grid is drawn under the tilt; restore keeps pieces, buttons and touch boxes
            // in flat screen coordinates.
            canvas.save();
            applyMatrix(canvas);

            drawCellGrid(canvas);
            canvas.restore();

            drawScoreBoard(canvas);

            drawBoat(canvas);

            drawMagicBtn(canvas);

            drawPlayers(canvas);

            drawDiceVal(canvas);

            drawDiceBtn(canvas);

            drawGoldCoin(canvas);
            drawGuideAnim(canvas);
            drawMarker(canvas);

            drawDice(canvas);

            drawTree(canvas);

            drawAnim(canvas);

            drawEmotion(canvas);

            paintTxt.setColor(0x4cffff00);
        }

        void drawEmotion(Canvas canvas) {
            // read once: the emotion's thread clears the field when its animation ends
            final AnimData emotion = this.emotion;
            if (emotion != null && emotion.bmp != null) {
                canvas.drawBitmap(emotion.bmp, emotion.point.x, emotion.point.y, paint);
            }
        }

        /**
         * The for-each reads lstGuideAnim once, so a concurrent clearAnimGuideLst swapping in a
         * new array does not disturb this frame; empty slots are skipped.
         */
        void drawGuideAnim(Canvas canvas) {
            if (guideAnim) {
                for (AnimData animData : lstGuideAnim) {
                    if (animData == null || animData.bmp == null)
                        continue;
                    canvas.drawBitmap(animData.bmp, animData.point.x, animData.point.y, paint);
                }
            }
        }

        /**
         * Starts a new pulse of the roll button of the side on turn; bumping guideAnimCount makes
         * any older guide loop exit at its next check.
         */
        void animateDiceBtn() {
            guideAnim = false;
            final int animNo = ++guideAnimCount;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clearAnimGuideLst();

                    lstGuideAnim[0] = new AnimData();
                    Matrix matrix = new Matrix();
                    Bitmap bmpDiceBtn = null;
                    if (bmpDiceBtnLft == null || bmpDiceBtnRgt == null)
                        return;
                    if (currentPlayer == PLAYER_LEFT) {
                        bmpDiceBtn = bmpDiceBtnLft;
                        // Same spot drawDiceBtn uses for the left button: flush left, one cell
                        // above the bottom edge.
                        lstGuideAnim[0].point = new Point(0, screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                    } else {
                        bmpDiceBtn = bmpDiceBtnRgt;
                        lstGuideAnim[0].point = new Point(screenMax - bmpDiceBtnLft.getWidth(), screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                    }

                    guideAnim = true;
                    int maxCycle = 10;
                    // Five frames scale up by 1.010101 and five down by 0.99; 1.010101 × 0.99 ≈
                    // 1.0, so every ten frames the button is back at its own size.
                    float scaleFactor = 1.010101f;
                    int count = 1;
                    // Runs until a newer guide starts, guideAnim is cleared or the thread stops,
                    // building a new bitmap every 200 ms.
                    while (guideAnim && mRun && animNo == guideAnimCount) {
                        if (count <= maxCycle / 2)
                            matrix.postScale(scaleFactor, scaleFactor);
                        else
                            matrix.postScale(0.99f, 0.99f);
                        if (count == maxCycle)
                            count = 0;
                        count++;

                        lstGuideAnim[0].bmp = Bitmap.createBitmap(bmpDiceBtn, 0, 0, bmpDiceBtn.getWidth(), bmpDiceBtn.getHeight(), matrix, true);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        /**
         * Flies an emotion image on its own thread from side pos's button area toward the far top
         * corner; values outside the image list are ignored.
         */
        void animateEmotion(final int pos, final int val) {
            if (emotion != null)
                return;
            if (emotionBmpRes == null || val < 0 || val >= emotionBmpRes.length)
                return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    emotion = new AnimData();
                    Matrix matrix = new Matrix();
                    Bitmap bmEmotion = BitmapFactory.decodeResource(getResources(), emotionBmpRes[val]);
                    Point p1, p2;
                    if (pos == PLAYER_LEFT) {
                        emotion.point = new Point(0, screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                        p1 = new Point(screenMax, 0);
                        p2 = new Point(0, screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                    } else {
                        emotion.point = new Point(screenMax - bmpDiceBtnLft.getWidth(), screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                        p1 = new Point(0, 0);
                        p2 = new Point(screenMax - bmpDiceBtnLft.getWidth(), screenMin - (bmpDiceBtnLft.getHeight() + cellSize));
                    }

                    // The path is the line y = m1·x + c through p2 (start) and p1 (target); for
                    // the left side p2.x is 0 and p1 is the top right corner, so m1 is negative
                    // and the image rises as it moves right.
                    float m1 = (p1.y - p2.y) / (float) (p1.x - p2.x);
                    int c = p2.y - (int) (m1 * p2.x);

                    int maxCycle = 20;
                    int timeToSleep = 10;
                    float scaleFactor = 1.1f;
                    // For the left side steps is (0 - screenMax)/20, a negative step, so p2.x -
                    // i·steps moves toward p1; with i running 1 to 19 the flight stops one step
                    // short of the corner.
                    float steps = (p2.x - p1.x) / (float) Math.abs(maxCycle);

                    matrix.setScale(.5f, .5f);

                    for (int i = 1; i < maxCycle; i++) {

                        // Frame delay climbs 13, 19, 28 and so on up to 175 ms at frame 10, then
                        // falls back to 40 ms, so the image slows mid-flight; it starts at half
                        // size, grows by 1.1 for ten frames and shrinks by 0.9 for nine.
                        if (i <= maxCycle / 2) {
                            timeToSleep += i * 3;
                            matrix.postScale(scaleFactor, scaleFactor);
                        } else {
                            timeToSleep -= (i - maxCycle / 2) * 3;
                            matrix.postScale(0.9f, 0.9f);
                        }

                        // Frames 8 to 11 turn by +90, -90, +90, -90, a shake that ends with no net
                        // rotation.
                        if (i >= maxCycle / 2 - 2 && i < maxCycle / 2 + 2) {
                            int rot = 90;
                            if (i % 2 == 0)
                                matrix.postRotate(rot);
                            else
                                matrix.postRotate(-rot);
                        }

                        emotion.bmp = Bitmap.createBitmap(bmEmotion, 0, 0, bmEmotion.getWidth(), bmEmotion.getHeight(), matrix, true);

                        // Subtracting half the bitmap size makes the point the image centre; y
                        // then follows the line from that x.
                        emotion.point.x = p2.x - (int) (i * steps) - emotion.bmp.getWidth() / 2;
                        emotion.point.y = (int) (m1 * emotion.point.x) + c - emotion.bmp.getHeight() / 2;

                        try {
                            Thread.sleep(timeToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the field stops drawEmotion drawing it and lets a new emotion
                    // start.
                    emotion = null;
                }
            }).start();
        }

        /**
         * Pulses the pieces of the side on turn that showPlayerMarker marked, one guide slot per
         * marked piece, at most three.
         */
        void animateActivePlayer() {
            guideAnim = false;
            final int animNo = ++guideAnimCount;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clearAnimGuideLst();
                    Matrix matrix = new Matrix();

                    // 1.0416667 × 0.96 ≈ 1.0, so after three frames up and three down each piece
                    // image is back at its own size.
                    float scaleFactor = 1.0416667f;
                    int count = 1;
                    int i = 0;
                    Bitmap bmp;
                    if (currentPlayer == PLAYER_LEFT) {
                        bmp = bmpPlayerLeft;

                        for (Player player : playerListLeft) {
                            if (!player.showMarker) continue;

                            lstGuideAnim[i] = new AnimData();
                            lstGuideAnim[i].point = player.pos;
                            i++;
                        }
                    } else {
                        bmp = bmpPlayerRight;

                        for (Player player : playerListRight) {
                            if (!player.showMarker) continue;

                            lstGuideAnim[i] = new AnimData();
                            lstGuideAnim[i].point = player.pos;
                            i++;
                        }
                    }
                    guideAnim = true;
                    int maxCycle = 6;
                    while (guideAnim && mRun && animNo == guideAnimCount) {

                        if (count <= maxCycle / 2) {
                            matrix.postScale(scaleFactor, scaleFactor);
                        } else {
                            matrix.postScale(0.96f, 0.96f);
                        }
                        if (count == maxCycle)
                            count = 0;
                        count++;

                        for (AnimData lstAnim : lstGuideAnim) {
                            if (lstAnim == null) continue;
                            lstAnim.bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }

        /**
         * Replaces the array rather than nulling slots, so a frame already iterating the old array
         * finishes with it.
         */
        void clearAnimGuideLst() {
            lstGuideAnim = new AnimData[3];
        }

        /**
         * The side on turn gets a green circle behind its icon and the other a white one; names
         * sit 3 cells in from each edge, coin icons 4.8 cells in and gold counts 6.2 cells in.
         */
        void drawScoreBoard(Canvas canvas) {

            canvas.drawBitmap(bmpScoreBoard, 0, 0, paint);
            canvas.drawBitmap(bmpScoreBoardRgt, screenMax - bmpScoreBoard.getWidth(), 0, paint);

            // draw score lft
            float posX = 0.75f * cellSize;
            float posY = 0.75f * cellSize;

            if (currentPlayer == PLAYER_LEFT) {
                paint.setColor(Color.GREEN);
                canvas.drawCircle(posX, posY, 0.65f * cellSize, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(screenMax - posX, posY, 0.65f * cellSize, paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(posX, posY, 0.65f * cellSize, paint);
                paint.setColor(Color.GREEN);
                canvas.drawCircle(screenMax - posX, posY, 0.65f * cellSize, paint);
            }

            canvas.drawBitmap(bmpPlayerLeft, posX - bmpPlayerLeft.getHeight() / 2, posY - bmpPlayerLeft.getHeight() / 2, paint);
            canvas.drawBitmap(bmpPlayerRight, screenMax - posX - bmpPlayerLeft.getHeight() / 2, posY - bmpPlayerLeft.getHeight() / 2, paint);

            paintTxt.setColor(Color.BLACK);
            canvas.drawText(playerNameLft, 3 * cellSize, cellSize, paintTxt);
            canvas.drawText(playerNameRgt, screenMax - 3 * cellSize, cellSize, paintTxt);

            canvas.drawBitmap(bmpGoldCoin, 4.8f * cellSize, posY - bmpGoldCoin.getHeight() / 2, paint);
            canvas.drawBitmap(bmpGoldCoin, screenMax - (4.8f * cellSize + cellSize), posY - bmpGoldCoin.getHeight() / 2, paint);

            paintTxt.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(leftCollectedGold), 6.2f * cellSize, cellSize, paintTxt);
            canvas.drawText(String.valueOf(rightCollectedGold), screenMax - 6.2f * cellSize, cellSize, paintTxt);

            // Drawn where isSoundTouched looks, 7.5 cells from the left and a quarter cell down;
            // the touch box is 1.5 cells square, larger than the one-cell icon.
            canvas.drawBitmap(bmpSound, 7.5f * cellSize, cellSize / 4, paint);

        }

        /**
         * Shows the magic roll button only to a side that may use it: in two-player mode to
         * whichever side is on turn, against the device only to the left side, and online only on
         * this device's side during its turn; it sits at the height of its own width, matching the
         * touch tests.
         */
        private void drawMagicBtn(Canvas canvas) {
            if (matchType == MATCH_TWO_PLAYER) {
                if (currentPlayer == PLAYER_LEFT) {

                    if (magicRollLft)
                        canvas.drawBitmap(bmpMagicRoll, cellSize / 2, bmpMagicRoll.getWidth(), paint);
                } else {

                    if (magicRollRgt) {
                        canvas.drawBitmap(bmpMagicRoll, screenMax - bmpMagicRoll.getWidth() - cellSize / 2, bmpMagicRoll.getWidth(), paint);
                    }
                }
            } else if (matchType == MATCH_SINGLE) {
                if (currentPlayer == PLAYER_LEFT) {

                    if (magicRollLft)
                        canvas.drawBitmap(bmpMagicRoll, cellSize / 2, bmpMagicRoll.getWidth(), paint);
                }
            } else {
                // Any other match type is handled as online here and reads gameConfig.myPos.
                if (isMyTurn()) {

                    if (gameConfig.myPos == PLAYER_LEFT) {

                        if (magicRollLft)
                            canvas.drawBitmap(bmpMagicRoll, cellSize / 2, bmpMagicRoll.getWidth(), paint);
                    } else {

                        if (magicRollRgt) {
                            canvas.drawBitmap(bmpMagicRoll, screenMax - bmpMagicRoll.getWidth() - cellSize / 2, bmpMagicRoll.getWidth(), paint);
                        }
                    }
                }
            }
        }


        /**
         * The tree's bottom sits a quarter cell below the screen centre; the queen is centred and
         * shifted half a cell down.
         */
        private void drawTree(Canvas canvas) {
            canvas.drawBitmap(bmpCenterTree, screenMax / 2 - bmpCenterTree.getWidth() / 2, screenMin / 2 - bmpCenterTree.getHeight() + cellSize / 4, paint);

            canvas.drawBitmap(bmpQueen, screenMax / 2.0f - bmpQueen.getWidth() / 2.0f, screenMin / 2.0f - bmpQueen.getHeight() / 2.0f + cellSize / 2.0f, paint);
        }

        /**
         * Collected coins stay in the array but are not drawn.
         */
        private void drawGoldCoin(Canvas canvas) {
            for (GoldCoin coin : goldCoins) {
                if (!coin.collected)
                    canvas.drawBitmap(bmpGoldCoin, coin.pos.x, coin.pos.y, paint);
            }
        }

        /**
         * showAnim gates the one shared animation slot that the start, home, capture, coin and
         * dice-value animations write to.
         */
        private void drawAnim(Canvas canvas) {
            if (showAnim) {
                // read once: the animation's thread clears these fields when it ends
                final Bitmap bmpAnim = this.bmpAnim;
                final Rect diveX = this.diveX, diveY = this.diveY;
                if (bmpAnim != null)
                    canvas.drawBitmap(bmpAnim, animX - bmpAnim.getWidth() / 2, animY - bmpAnim.getHeight() / 2, paint);
                if (diveX != null && diveY != null)
                    canvas.drawBitmap(bmpDiveAnim, diveX, diveY, paint);
            }
        }

        /**
         * Compares with gameConfig.myPos in every match type; touch handling in single-player mode
         * also relies on it, so myPos decides which side this device may roll for.
         */
        private boolean isMyTurn() {
            return gameConfig.myPos == currentPlayer;
        }

        public void applyMatrix(Canvas canvas) {
            // tilt the board slightly around the screen centre
            mCamera.save();
            mCamera.rotateX(5f);
            mCamera.rotateY(0f);
            mCamera.rotateZ(0f);
            mCamera.getMatrix(mMatrix);

            int x = screenMax / 2;
            int y = screenMin / 2;

            // preTranslate moves the screen centre to the origin before the camera turn and
            // postTranslate moves it back, so the 5 degree tilt pivots on the centre instead of
            // the top-left corner.
            mMatrix.preTranslate(-x, -y);
            mMatrix.postTranslate(x, y);

            canvas.concat(mMatrix);
            // Restoring the camera undoes its rotation, so the next frame starts from zero rather
            // than adding another 5 degrees.
            mCamera.restore();
        }

        /**
         * Online, this device's corner shows the roll button on its own turn before rolling and an
         * emotion button during the opponent's turn; in other modes the corner of the side on turn
         * shows the roll button until a value is rolled.
         */
        private void drawDiceBtn(Canvas canvas) {
            if (matchType == MATCH_ONLINE) {

                if (gameConfig.myPos == PLAYER_LEFT) {

                    if (currentPlayer == PLAYER_LEFT) {

                        if (currentVal == 0) {

                            canvas.drawBitmap(bmpDiceBtnLft, 0, screenMin - (bmpDiceBtnLft.getHeight() + cellSize), paint);

                        }
                    } else {
                        // Showing the emotion button also stops the guide pulse, so the roll
                        // button guide does not keep pulsing while the opponent plays.
                        guideAnim = false;
                        canvas.drawBitmap(bmpEmotion, 0, screenMin - (bmpEmotion.getHeight() + cellSize), paint);
                    }
                } else {
                    if (currentPlayer == PLAYER_RIGHT) {

                        if (currentVal == 0) {
                            // Placement uses the left button's size; both buttons are scaled to
                            // the same size.
                            canvas.drawBitmap(bmpDiceBtnRgt, screenMax - bmpDiceBtnLft.getWidth(), screenMin - (bmpDiceBtnLft.getHeight() + cellSize), paint);
                        }
                    } else {
                        guideAnim = false;
                        canvas.drawBitmap(bmpEmotion, screenMax - bmpEmotion.getWidth(), screenMin - (bmpEmotion.getHeight() + cellSize), paint);
                    }
                }


            } else {
                if (currentVal == 0) {

                    if (currentPlayer == PLAYER_LEFT) {

                        canvas.drawBitmap(bmpDiceBtnLft, 0, screenMin - (bmpDiceBtnLft.getHeight() + cellSize), paint);

                    } else {
                        canvas.drawBitmap(bmpDiceBtnRgt, screenMax - bmpDiceBtnLft.getWidth(), screenMin - (bmpDiceBtnLft.getHeight() + cellSize), paint);
                    }
                }
            }
        }

        /**
         * The circle is centred on the screen edge, so half of it shows; the value is drawn half a
         * cell in from the edge and 5 px low to sit near the circle's middle.
         */
        private void drawDiceVal(Canvas canvas) {
            if (showDiceVal) {
                if (currentPlayer == PLAYER_LEFT) {
                    paintTxt.setColor(Color.RED);
                    canvas.drawCircle(0, screenMin - diceBtnValRadius - cellSize, diceBtnValRadius, paintTxt);
                    paintTxt.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(currentVal), cellSize / 2, screenMin - diceBtnValRadius - cellSize + 5, paintTxt);
                } else {
                    paintTxt.setColor(Color.RED);
                    canvas.drawCircle(screenMax, screenMin - diceBtnValRadius - cellSize, diceBtnValRadius, paintTxt);
                    paintTxt.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(currentVal), screenMax - cellSize / 2, screenMin - diceBtnValRadius - cellSize + 5, paintTxt);
                }
            }
        }

        private void drawMarker(Canvas canvas) {
            if (showMarker) {
                if (currentPlayer == PLAYER_LEFT) {
                    for (Player player : playerListLeft) {
                        if (player.showMarker)
                            canvas.drawBitmap(bmpPlayerMarker, playerMarkerLeft[player.no].x, playerMarkerLeft[player.no].y, paint);
                    }
                } else {
                    for (Player player : playerListRight) {
                        if (player.showMarker)
                            canvas.drawBitmap(bmpPlayerMarker, playerMarkerRight[player.no].x, playerMarkerRight[player.no].y, paint);
                    }
                }
            }
        }

        private void drawDice(Canvas canvas) {

            if (rollDice) {
                canvas.drawBitmap(diceX.dice, diceX.pos.x, diceX.pos.y, paint);
                canvas.drawBitmap(diceY.dice, diceY.pos.x, diceY.pos.y, paint);
            }
        }

        /**
         * Pieces in the middle of an animation are hidden here, since the animation draws them
         * through bmpAnim.
         */
        private void drawPlayers(Canvas canvas) {

            for (Player player : playerListLeft) {
                if (!player.visible)
                    continue;
                canvas.drawBitmap(bmpPlayerLeft, player.pos.x, player.pos.y, paint);
            }

            for (Player player : playerListRight) {
                if (!player.visible)
                    continue;
                canvas.drawBitmap(bmpPlayerRight, player.pos.x, player.pos.y, paint);
            }
        }

        /**
         * Both boats are centred vertically; the right one is placed with the left boat's width,
         * as both are scaled alike.
         */
        private void drawBoat(Canvas canvas) {

            int offSetboat = screenMin / 2 - bmpBoatL.getHeight() / 2;
            canvas.drawBitmap(bmpBoatL, 0, offSetboat, paint);
            canvas.drawBitmap(bmpBoatR, screenMax - bmpBoatL.getWidth(), offSetboat, paint);
        }

        /**
         * Drawn under the tilt; 56 is the number of points initCellGrid adds. Safe cells get a
         * green inset, inner-lane cells a side colour, each inset by a tenth of a cell.
         */
        void drawCellGrid(Canvas canvas) {
            float offSet = cellSize * 0.1f;

            for (int i = 0; i < 56; i++) {
                Point point = lstGridPoints.get(i);

                canvas.drawBitmap(bmpTile, point.x, point.y, paint);

                if (isSafePlace(i)) {
                    paintTxt.setColor(0xff00ff00);
                    canvas.drawRect(point.x + offSet, point.y + offSet, point.x + cellSize - offSet, point.y + cellSize - offSet, paintTxt);
                } else if (isInnerPlaceLeft(i)) {
                    paintTxt.setColor(Color.YELLOW);
                    canvas.drawRect(point.x + offSet, point.y + offSet, point.x + cellSize - offSet, point.y + cellSize - offSet, paintTxt);
                } else if (isInnerPlaceRight(i)) {
                    paintTxt.setColor(0xff02f6ff);
                    canvas.drawRect(point.x + offSet, point.y + offSet, point.x + cellSize - offSet, point.y + cellSize - offSet, paintTxt);
                }
            }
        }

        /**
         * Needs lstGridPoints built first and gameConfig.goldCoinPos holding valid grid indices;
         * goldCoins has room for four entries.
         */
        private void initGoldCoin() {
            int a = 0;
            for (byte pos : gameConfig.goldCoinPos) {
                goldCoins[a] = new GoldCoin(lstGridPoints.get(pos), a + 1, pos);
                a++;
            }
        }

        /**
         * Runs on the UI thread from surfaceCreated before the render loop starts; resumeGame here
         * is the thread's own method, which restores the board, not the outer setter.
         */
        public void initMatch() {
            if (resumeData != null)
                resumeGame(resumeData);

            if (matchType == MATCH_ONLINE) {
                // Only online play uses gameData; a buffer received earlier is kept.
                if (gameData == null)
                    gameData = new byte[GAME_BYTE_SIZE];
            }

            mFragment.hideProgressBar(soundStatus == SOUND_FULL);

            animateDiceBtn();

            waterAnimation();
        }

        /**
         * Dispatches an incoming room message by its status byte; any status not listed, the start
         * status included, rebuilds the coins through startMatch.
         */
        void remoteUpdateMatch(byte[] data) {
            gameData = data;

            if (gameData != null) {

                if (gameData[GAME_STATUS] == GAME_STATUS_DICE_ROLL) { // roll dice from remote
                    rollRemoteDice();
                } else if (gameData[GAME_STATUS] == GAME_STATUS_MOVE) { // move player remote
                    moveRemotePlayer();
                } else if (gameData[GAME_STATUS] == GAME_STATUS_EMOTION) { // show emotion
                    // Emotion messages carry the side in byte 4 and the image index in byte 1, as
                    // sendEmotion writes them.
                    if (gameData.length > 4)
                        animateEmotion(gameData[4], gameData[1]);
                } else if (gameData[GAME_STATUS] == GAME_STATUS_REMATCH) { //rematch
                    startRematch();
                } else {
                    startMatch();
                }
            }
        }


        //-----------------Remote Match Start----------------

        void startRematch() {
            // Resets turn, flags and magic counts, then rebuilds pieces, markers and coins; online
            // it announces the coin bytes so the opponent's startMatch can place coins on the same
            // cells.
            currentVal = 0;
            guideAnim = false;
            currentPlayer = gameConfig.firstTurn;
            touchable = true;
            finished = false;
            showMarker = false;
            magicRollCountLft = 1;
            magicRollCountRgt = 1;

            if (gameConfig == null) {
                gameConfig = new GameData();

                gameConfig.myPos = PLAYER_LEFT;
                gameConfig.firstTurn = PLAYER_LEFT;

                gameConfig.goldCoinPos = ((MainActivity) mFragment.getActivity()).getGoldCoinPos();
            }

            initScoreBoard();
            initPlayer();
            // Markers follow the fresh start positions set by initPlayer.
            updateMarkerPos();
            initGoldCoin();

            if (matchType == MATCH_ONLINE) {
                // send the gold coin cells to the opponent
                gameData[GAME_STATUS] = GAME_STATUS_START;
                // The receiving startMatch reads bytes 1 to 4 as grid indices.
                gameData[1] = (byte) goldCoins[0].val;
                gameData[2] = (byte) goldCoins[1].val;
                gameData[3] = (byte) goldCoins[2].val;
                gameData[4] = (byte) goldCoins[3].val;

                mFragment.sendRoomStatus(gameData);
            } else {
                mFragment.hideProgressBar(soundStatus == SOUND_FULL);
            }

        }

        /**
         * Replays the opponent's roll from its three seeds; the accepted ranges match rollDice (0
         * to 3, 0 to 3 and 4 to 9), and anything else is dropped.
         */
        void rollRemoteDice() {
            if (gameData.length < 4)
                return;
            byte remoteX = gameData[BYTE_DICE_RX], remoteY = gameData[BYTE_DICE_RY], remoteZ = gameData[BYTE_DICE_RZ];
            if (remoteX < 0 || remoteX > 3 || remoteY < 0 || remoteY > 3 || remoteZ < 4 || remoteZ > 9)
                return;
            // remote = true keeps runDice from echoing the roll back; the currentVal it sets is
            // what the following move message walks.
            runDice(remoteX, remoteY, remoteZ, true); //rX, rY, rZ
        }

        /**
         * Applies the opponent's move to the side on turn; the roll message must arrive first,
         * since movePlayer walks currentVal steps.
         */
        void moveRemotePlayer() {
            if (gameData.length < 5)
                return;
            if (gameData[BYTE_PLAYER_NO] == GAME_STATUS_NOT_MOVE) { // opponent had no move
                currentVal = 0;
                finishRemoteTurn(currentPlayer);
            } else {

                byte playerNo = gameData[BYTE_PLAYER_NO];
                // Rejects piece numbers outside 0 to 2.
                if (playerNo < 0 || playerNo >= playerListLeft.length || playerNo >= playerListRight.length)
                    return;

                if (PLAYER_LEFT == currentPlayer)
                    movePlayer(playerListLeft[playerNo], true);
                else
                    movePlayer(playerListRight[playerNo], true);
            }
        }

        /**
         * Bytes 1 to 4 hold the coin cells; an out-of-range byte leaves the coin already in that
         * slot.
         */
        private void startMatch() {
            if (gameData.length > 4) {
                for (int a = 1; a < 5; a++) {
                    byte pos = gameData[a];
                    if (pos < 0 || pos >= lstGridPoints.size())
                        continue;
                    goldCoins[a - 1] = new GoldCoin(lstGridPoints.get(pos), a - 1, pos);
                }
            }

            mFragment.hideProgressBar(soundStatus == SOUND_FULL);
        }

        private void updateMarkerPos() {
            for (Player player : playerListLeft) {
                playerMarkerLeft[player.no] = getMarkerPos(player.pos.x, player.pos.y);
            }
            for (Player player : playerListRight) {
                playerMarkerRight[player.no] = getMarkerPos(player.pos.x, player.pos.y);
            }
        }

        //-----------------Remote Match End----------------


        void runDice(int rX, int rY, int rZ, boolean remote) {
            // A local online roll sends its seeds before animating, so the opponent gets them
            // before this device runs its own animation; the whole method sleeps through the
            // animation and blocks its caller.
            if (matchType == MATCH_ONLINE && !remote)
                remoteUpdateDice();

            if (soundStatus != SOUND_MUTE) {
                MainActivity activity = (MainActivity) mFragment.getActivity();
                activity.sound.soundRollDice();
            }
            guideAnim = false;
            rollDice = true;
            // randomSpace (0 to 9) jitters the gap between the dice and their drift per frame; it
            // is drawn locally, so the two devices may place the dice differently while the value
            // matches.
            int randomSpace = random.nextInt(10);

            if (currentPlayer == PLAYER_LEFT) {
                diceX.pos.x = bmpDice0.getWidth() / 2;
                diceY.pos.x = diceX.pos.x + bmpDice0.getWidth() + randomSpace + 5;
            } else {
                diceX.pos.x = screenMax - bmpDice0.getWidth();
                diceY.pos.x = diceX.pos.x - (bmpDice0.getWidth() + randomSpace + 15);
            }
            // Dice start half a cell above the bottom edge, the second one 5 to 14 px higher.
            diceX.pos.y = screenMin - bmpDice0.getHeight() - cellSize / 2;
            diceY.pos.y = diceX.pos.y - (randomSpace + 5);

            // Each part is 0 to 3, so the sum is 0 to 6 and 0 is read as 12, giving 1 to 6 or 12;
            // for rX 2, rY 1, rZ 6: (6+2)%4 + (6+1)%4 = 0 + 3 = 3.
            currentVal = (rZ + rX) % 4 + (rZ + rY) % 4;
            currentVal = currentVal == 0 ? 12 : currentVal;

            // One face change per frame for rZ frames; the last frame shows faces (rZ+rX)%4 and
            // (rZ+rY)%4, the two parts of the value, and frame x waits x·20 ms, so rZ 9 takes 900
            // ms in all.
            for (int x = 1; x <= rZ; x++) {
                int val;
                val = (x + rX) % 4;

                switch (val) {
                    case 0:
                        diceX.dice = bmpDice0;
                        break;

                    case 1:
                        diceX.dice = bmpDice1;
                        break;

                    case 2:
                        diceX.dice = bmpDice2;
                        break;

                    case 3:
                        diceX.dice = bmpDice3;
                        break;

                }
                val = (x + rY) % 4;

                switch (val) {
                    case 0:
                        diceY.dice = bmpDice0;
                        break;

                    case 1:
                        diceY.dice = bmpDice1;
                        break;

                    case 2:
                        diceY.dice = bmpDice2;
                        break;

                    case 3:
                        diceY.dice = bmpDice3;
                        break;

                }

                if (currentPlayer == PLAYER_LEFT) {
                    diceX.pos.x = diceX.pos.x + 20 + randomSpace;
                    diceY.pos.x = diceY.pos.x + 20 + randomSpace;
                } else {
                    // The right dice drift left by 20 - randomSpace, 11 to 20 px per frame.
                    diceX.pos.x = diceX.pos.x - 20 + randomSpace;
                    diceY.pos.x = diceY.pos.x - 20 + randomSpace;

                }
                sleep(x * 20);
            }
            // The value pops up beside the second die, and the dice stay visible another 300 ms.
            animateDiceValue(diceY.pos.x, diceY.pos.y + bmpDice0.getHeight() / 2);
            sleep(300);
            rollDice = false;

        }

        private void initDice() {
            diceX = new Dice();
            diceX.dice = bmpDice0;
            diceX.pos = new Point(screenMax - bmpDice0.getWidth(), screenMin - bmpDice0.getHeight());

            diceY = new Dice();
            diceY.dice = bmpDice0;
            diceY.pos = new Point(diceX.pos.x - bmpDice0.getWidth(), diceX.pos.y - bmpDice0.getHeight());
        }

        /**
         * 14 cells plus 14 one-pixel gaps fill the short side: for screenMin 1080, (1080 - 14)/14
         * = 76. On a 1920 px long side screenPaddingX is 420 + 38 + 1 = 459, which puts column 6's
         * centre at 459 + 6·77 + 38 = 959, the middle.
         */
        private void initCellSize() {
            cellPadding = 1;
            cellSize = (screenMin - (14 + 0) * cellPadding) / 14;

            screenPaddingX = (((screenMax - screenMin) / 2) + (cellSize / 2) + cellPadding);
            diceBtnValRadius = cellSize + (int) (0.35f * cellSize);
        }

        /**
         * Draws frames back to back with no delay until mRun is cleared; the holder lock is held
         * only while drawing.
         */
        @Override
        public void run() {
            Canvas canvas;
            while (mRun) {
                canvas = null;
                try {
                    canvas = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                        doDraw(canvas);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (canvas != null) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        /**
         * Builds the cell points in the order the path tables depend on: 0 to 10 the top arm
         * (columns 5 and 7 of rows 0 to 4, with row 0 of column 6 at index 5), 11 to 21 the bottom
         * arm likewise with row 12 of column 6 at index 16, 22 to 36 the left arm and 37 to 51 the
         * right arm in columns of three, then 52 to 55 the four diagonal corners.
         */
        private void initCellGrid() {
            int initOffSet = cellSize / 2 + 1;
            for (int x = 5; x < 8; x++) {
                int posX = (cellSize + cellPadding) * x + screenPaddingX;
                for (int y = 0; y < 5; y++) {
                    // Column 6 of the top arm keeps only row 0; its other rows get no cell.
                    if (x != 6 || y == 0) {
                        int posY = (cellSize + cellPadding) * y + initOffSet;
                        lstGridPoints.add(new Point(posX, posY));
                    }

                }
            }

            for (int x = 5; x < 8; x++) {
                int posX = (cellSize + cellPadding) * x + screenPaddingX;
                for (int y = 8; y < 13; y++) {
                    if (x != 6 || y == 12) {
                        int posY = (cellSize + cellPadding) * y + initOffSet;
                        lstGridPoints.add(new Point(posX, posY));
                    }

                }
            }

            // Here the loop names are swapped: y walks columns 0 to 4 and x walks rows 5 to 7.
            for (int y = 0; y < 5; y++) {
                int posX = (cellSize + cellPadding) * y + screenPaddingX;
                for (int x = 5; x < 8; x++) {
                    int posY = (cellSize + cellPadding) * x + initOffSet;
                    lstGridPoints.add(new Point(posX, posY));
                }

            }

            for (int y = 8; y < 13; y++) {
                int posX = (cellSize + cellPadding) * y + screenPaddingX;
                for (int x = 5; x < 8; x++) {
                    int posY = (cellSize + cellPadding) * x + initOffSet;
                    lstGridPoints.add(new Point(posX, posY));
                }

            }

            // Corner cells at columns and rows (4,4), (8,4), (4,8) and (8,8) join the arms,
            // indices 52 to 55.
            int posX = (cellSize + cellPadding) * 4 + screenPaddingX;
            int posY = (cellSize + cellPadding) * 4 + initOffSet;
            lstGridPoints.add(new Point(posX, posY));

            posX = (cellSize + cellPadding) * 8 + screenPaddingX;
            posY = (cellSize + cellPadding) * 4 + initOffSet;
            lstGridPoints.add(new Point(posX, posY));

            posX = (cellSize + cellPadding) * 4 + screenPaddingX;
            posY = (cellSize + cellPadding) * 8 + initOffSet;
            lstGridPoints.add(new Point(posX, posY));

            posX = (cellSize + cellPadding) * 8 + screenPaddingX;
            posY = (cellSize + cellPadding) * 8 + initOffSet;
            lstGridPoints.add(new Point(posX, posY));
        }

        /**
         * Handles one tap on a new worker thread, since rolling and moving sleep through their
         * animations. Checks run in order: sound icon, emotion button while the opponent plays
         * online, waiting hint, then roll or magic roll before a value exists, otherwise a tap on
         * a marker moves that piece.
         */
        public boolean onTouch(final int eX, final int eY) {
            touchEventWorkFinish = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isSoundTouched(eX, eY)) {
                        toggleSound();
                        finishTouchEvents();
                        return;
                    }

                    if (currentPlayer == PLAYER_LEFT) {
                        // Online, while the opponent has the turn, this device's own corner shows
                        // the emotion button, so a tap there opens the emotion dialog.
                        if (matchType == MATCH_ONLINE && !isMyTurn()) {
                            if (isRightRollTouched(eX, eY)) {
                                showEmotionDialog(PLAYER_RIGHT);
                                finishTouchEvents();
                                return;
                            }
                        }

                        if (isRemoteTurn) {
                            //show msg -- remote turn in progress
                            showMsg(currentPlayer, "Waiting for opponent move");
                            finishTouchEvents();
                            return;

                        }
                        if (currentVal == 0) {
                            if (!rollDice) {
                                if (isLeftRollTouched(eX, eY)) {

                                    // Two-player mode lets either side roll on its turn; the other
                                    // modes check that the side on turn belongs to this device.
                                    if (matchType != MATCH_TWO_PLAYER) {
                                        if (isMyTurn())
                                            rollDice();
                                        else
                                            showMsg(currentPlayer, "It's not your turn");
                                    } else
                                        rollDice();
                                } else if (magicRollLft && isLeftMagicRollTouched(eX, eY)) {
                                    if (matchType != MATCH_TWO_PLAYER) {
                                        if (isMyTurn()) {
                                            showMagicRollDialog(currentPlayer, magicRollCountLft);
                                        } else
                                            showMsg(currentPlayer, "It's not your turn");
                                    } else {
                                        showMagicRollDialog(currentPlayer, magicRollCountLft);
                                    }
                                } else {
                                    if (matchType == MATCH_ONLINE) {
                                        if (gameConfig.myPos == PLAYER_LEFT)
                                            showMsg(PLAYER_LEFT, "Roll Dice");
                                        else
                                            showMsg(PLAYER_RIGHT, "Roll Dice");
                                    } else {
                                        showMsg(PLAYER_LEFT, "Roll Dice");
                                    }
                                }
                            }
                        } else {

                            // Tap boxes are the 1.5-cell markers of the pieces that may move; the
                            // first box containing the tap wins.
                            for (Player player : playerListLeft) {
                                if (!player.showMarker)
                                    continue;
                                int posX = playerMarkerLeft[player.no].x;
                                int posY = playerMarkerLeft[player.no].y;
                                int distX = posX + cellSize + cellSize / 2;
                                int distY = posY + cellSize + cellSize / 2;
                                if (eX > posX && eX < distX && eY > posY && eY < distY) {
                                    movePlayer(player, false);
                                    finishTouchEvents();
                                    return;
                                }
                            }

                            // A tap that hits no marker only repeats the hint.
                            showMsg(PLAYER_LEFT, "Move player");
                        }
                    } else {
                        // Mirror of the left branch for the right side.
                        if (matchType == MATCH_ONLINE && !isMyTurn()) {
                            if (isLeftRollTouched(eX, eY)) {
                                showEmotionDialog(PLAYER_LEFT);
                                finishTouchEvents();
                                return;
                            }
                        }

                        if (isRemoteTurn) {
                            //show msg -- remote turn in progress
                            showMsg(currentPlayer, "Waiting for opponent move");
                            finishTouchEvents();
                            return;
                        }

                        if (currentVal == 0) {
                            if (!rollDice) {
                                if (isRightRollTouched(eX, eY)) {
                                    if (matchType != MATCH_TWO_PLAYER) {
                                        if (isMyTurn())
                                            rollDice();
                                        else
                                            showMsg(currentPlayer, "It's not your turn");
                                    } else
                                        rollDice();
                                } else if (magicRollRgt && isRightMagicRollTouched(eX, eY)) {
                                    if (matchType != MATCH_TWO_PLAYER) {
                                        if (isMyTurn()) {
                                            showMagicRollDialog(currentPlayer, magicRollCountRgt);
                                        } else
                                            showMsg(currentPlayer, "It's not your turn");
                                    } else {
                                        showMagicRollDialog(currentPlayer, magicRollCountRgt);
                                    }
                                } else {
                                    if (matchType == MATCH_ONLINE) {
                                        if (gameConfig.myPos == PLAYER_LEFT)
                                            showMsg(PLAYER_LEFT, "Roll Dice");
                                        else
                                            showMsg(PLAYER_RIGHT, "Roll Dice");
                                    } else {
                                        showMsg(PLAYER_RIGHT, "Roll Dice");
                                    }
                                }
                            }
                        } else {
                            for (Player player : playerListRight) {
                                if (!player.showMarker)
                                    continue;
                                int posX = playerMarkerRight[player.no].x;
                                int posY = playerMarkerRight[player.no].y;

                                int distX = posX + cellSize + cellSize / 2;
                                int distY = posY + cellSize + cellSize / 2;
                                if (eX > posX && eX < distX && eY > posY && eY < distY) {
                                    movePlayer(player, false);
                                    finishTouchEvents();
                                    return;
                                }
                            }
                            showMsg(PLAYER_RIGHT, "Move player");
                        }
                    }
                    finishTouchEvents();
                }
            }).start();
            return true;
        }

        private void finishTouchEvents() {
            touchEventWorkFinish = true;
        }

        /**
         * Cycles the status by incrementing it and wraps from SOUND_FULL back to SOUND_MUTE; music
         * stops on the wrap and starts on reaching full, and each change is written back through
         * the activity.
         */
        private void toggleSound() {

            if (soundStatus == SOUND_FULL) {
                soundStatus = SOUND_MUTE;
                ((MainActivity) mFragment.getActivity()).stopMusic();
            } else soundStatus++;

            ((MainActivity) mFragment.getActivity()).writeSoundStatus(soundStatus);
            if (soundStatus == SOUND_FULL) ((MainActivity) mFragment.getActivity()).startMusic();

            updateSoundBmp();
        }

        /**
         * Picks the icon for the current status and rescales it to one cell; any status other than
         * full or partial gets the muted icon.
         */
        void updateSoundBmp() {
            int imgVal;
            if (soundStatus == SOUND_FULL) imgVal = R.drawable.ic_sound_on;
            else if (soundStatus == SOUND_PARTIAL) imgVal = R.drawable.ic_sound_on_2;
            else imgVal = R.drawable.ic_sound_off;

            bmpSound = BitmapFactory.decodeResource(mFragment.getResources(), imgVal);
            bmpSound = Bitmap.createScaledBitmap(bmpSound, cellSize, cellSize, true);
        }

        void setRunning(boolean mRun) {
            this.mRun = mRun;
        }

        /**
         * Seeds are drawn from the same ranges rollRemoteDice accepts: rX and rY 0 to 3, rZ 4 to
         * 9. The roll, the marker check and, for the device player, its move all run on the
         * calling thread.
         */
        void rollDice() {
            rX = (byte) random.nextInt(4);
            rY = (byte) random.nextInt(4);
            rZ = (byte) (4 + random.nextInt(6));

            runDice(rX, rY, rZ, false);
            showPlayerMarker();
            if (currentPlayer == PLAYER_RIGHT && matchType == MATCH_SINGLE)
                playAndroid();
        }

        /**
         * Marks each piece of the side on turn that may move by currentVal; the counted marks
         * decide between prompting a move and passing the turn.
         */
        void showPlayerMarker() {
            if (currentVal == 0) return;

            int count = 0;
            if (currentPlayer == PLAYER_LEFT) {

                for (Player player : playerListLeft) {

                    if (player.home)
                        continue;

                    // A piece may move if it lands on a non-safe cell, on a safe cell without an
                    // opponent, or exactly on the end; overshooting marks nothing. For example, a
                    // left piece at position 45 with a 2 lands on index 47, cell 23, a safe cell,
                    // so it may move only if no right piece stands there.
                    if (player.currentPosition + currentVal < ROOT_ENT) {
                        int cellVal = rootLeft[player.currentPosition + currentVal];
                        if (!isSafePlace(cellVal)) {
                            player.showMarker = true;
                            count++;
                        } else {
                            if (isOpponentPlayerExist(cellVal)) {
                                player.showMarker = false;
                            } else {
                                player.showMarker = true;
                                count++;
                            }
                        }
                    } else if (player.currentPosition + currentVal == ROOT_ENT) {
                        player.showMarker = true;
                        count++;
                    } else {
                        player.showMarker = false;
                    }
                }
            } else {
                for (Player player : playerListRight) {

                    if (player.home)
                        continue;

                    if (player.currentPosition + currentVal < ROOT_ENT) {
                        int cellVal = rootRight[player.currentPosition + currentVal];
                        if (!isSafePlace(cellVal)) {
                            player.showMarker = true;
                            count++;
                        } else {
                            if (isOpponentPlayerExist(cellVal)) {
                                player.showMarker = false;
                            } else {
                                player.showMarker = true;
                                count++;
                            }
                        }
                    } else if (player.currentPosition + currentVal == ROOT_ENT) {
                        player.showMarker = true;
                        count++;
                    } else {
                        player.showMarker = false;
                    }
                }
            }

            if (count > 0) {
                showMarker = true;
                showDiceVal = true;

                animateActivePlayer();

                if (currentPlayer == PLAYER_LEFT) {
                    showMsg(PLAYER_LEFT, "Move player");
                } else {
                    showMsg(PLAYER_RIGHT, "Move player");
                }
            } else {
                // The no-move hint goes to this device's side rather than the side on turn.
                if (gameConfig.myPos == PLAYER_LEFT)
                    showMsg(PLAYER_LEFT, "No Move");
                else
                    showMsg(PLAYER_RIGHT, "No Move");

                // Online, the pass is sent directly as a move whose piece byte is
                // GAME_STATUS_NOT_MOVE; the opponent's moveRemotePlayer reads that as a pass and
                // takes the turn. The other modes pass through turnPlayer.
                if (matchType == MATCH_ONLINE && !isRemoteTurn) {
                    currentPlayer = (currentPlayer == PLAYER_LEFT) ? PLAYER_RIGHT : PLAYER_LEFT;

                    startRemoteTurn(GAME_STATUS_NOT_MOVE);
                } else
                    turnPlayer(GAME_STATUS_NOT_MOVE);
            }
        }

        private boolean isSoundTouched(int eX, int eY) {
            int posX = (int) (7.5f * cellSize);
            int posY = cellSize / 4;

            return (eX > posX && eX < posX + 1.5f * cellSize && eY > posY && eY < posY + 1.5f * cellSize);
        }

        /**
         * The tap box spans the button's 2-cell width from the left edge and its full height,
         * matching where drawDiceBtn puts it.
         */
        private boolean isLeftRollTouched(int eX, int eY) {
            int posX = 0;
            int posY = screenMin - bmpDiceBtnLft.getHeight() - cellSize;

            return (eX > posX && eX < 2 * cellSize && eY > posY && eY < posY + bmpDiceBtnLft.getHeight());
        }

        private boolean isRightRollTouched(int eX, int eY) {
            int posX = screenMax - bmpDiceBtnLft.getWidth();
            int posY = screenMin - bmpDiceBtnLft.getHeight() - cellSize;

            return (eX > posX && eX < screenMax && eY > posY && eY < posY + bmpDiceBtnLft.getHeight());
        }

        /**
         * Same square as drawMagicBtn: x from half a cell, y from the button's width, sides of the
         * button's width.
         */
        private boolean isLeftMagicRollTouched(int eX, int eY) {
            int posX = cellSize / 2;
            int posY = bmpMagicRoll.getWidth();

            return (eX > posX && eX < posX + bmpMagicRoll.getWidth() && eY > posY && eY < posY + bmpMagicRoll.getWidth());
        }

        private boolean isRightMagicRollTouched(int eX, int eY) {
            int posX = screenMax - bmpMagicRoll.getWidth() - cellSize / 2;
            int posY = bmpMagicRoll.getWidth();

            return (eX > posX && eX < posX + bmpMagicRoll.getWidth() && eY > posY && eY < posY + bmpMagicRoll.getWidth());
        }

        /**
         * Moves a piece currentVal steps along its side's path, one cell per frame, then captures
         * and collects coins on the landing cell, or sends the piece home when the move reaches
         * the end; afterwards it ends the match, keeps the turn on a 1, or passes it. remote =
         * true means the move came from the opponent, and nothing is sent back.
         */
        void movePlayer(final Player player, boolean remote) {
            if (!mRun) return;

            guideAnim = false;
            if (player.currentPosition == Player.START_POS && player.anim) {
                playerStartAnimation(player);
            }

            showDiceVal = false;
            int cellValue;
            // Reaching or passing the path length counts as going home, though showPlayerMarker
            // marks only exact landings on the end.
            if (player.currentPosition + currentVal < ROOT_ENT) {

                //play sound
                if (soundStatus != SOUND_MUTE) {
                    MainActivity activity = (MainActivity) mFragment.getActivity();
                    activity.sound.soundPlayerMove();
                }

                // Step delays fall by 10 ms from 110; with the largest roll of 12 the last step
                // waits 0, so the delay never goes below zero.
                int timeToSleep = 120;
                if (player.type == PLAYER_LEFT) {
                    // The landing cell is read before the walk and used afterwards for the capture
                    // and coin checks.
                    cellValue = rootLeft[player.currentPosition + currentVal];
                    for (int i = 0; i < currentVal; i++) {
                        player.currentPosition++;

                        player.pos = lstGridPoints.get(rootLeft[player.currentPosition]);
                        playerMarkerLeft[player.no] = getMarkerPos(player.pos.x, player.pos.y);
                        timeToSleep -= 10;
                        try {
                            Thread.sleep(timeToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    cellValue = rootRight[player.currentPosition + currentVal];

                    for (int i = 0; i < currentVal; i++) {
                        player.currentPosition++;

                        player.pos = lstGridPoints.get(rootRight[player.currentPosition]);
                        playerMarkerRight[player.no] = getMarkerPos(player.pos.x, player.pos.y);
                        timeToSleep -= 10;
                        try {
                            Thread.sleep(timeToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Captures run before the coin pickup, so the capture's two coin flights finish
                // first.
                killPlayer(cellValue, player.type);

                collectCoin(cellValue, player.type);

            } else {
                player.home = true;
                player.showMarker = false;
                player.currentPosition = ROOT_ENT;
                if (player.type == PLAYER_LEFT) {
                    int homeCount = 0;
                    for (Player players : playerListLeft) {
                        if (players.home)
                            homeCount++;
                    }
                    // All three pieces home ends the match.
                    if (homeCount == 3)
                        finished = true;
                } else {
                    int homeCount = 0;
                    for (Player players : playerListRight) {
                        if (players.home)
                            homeCount++;
                    }
                    if (homeCount == 3)
                        finished = true;
                }

                playerHomeAnimation(player);
            }


            if (finished) {
                finishMatch(player, remote);
            } else {
                // For an opponent's move, only a roll other than 1 hands the turn back here; after
                // a 1 the opponent stays on turn and sends another roll.
                if (remote) {
                    if (!isLuckyNumbers(currentVal))
                        finishRemoteTurn(player.type);
                    currentVal = 0;
                    showMarker = false;
                } else if (isLuckyNumbers(currentVal)) {
                    currentVal = 0;
                    showMarker = false;
                    if (currentPlayer == PLAYER_RIGHT) {
                        if (matchType == MATCH_SINGLE)
                            playAndroid();

                        if (matchType == MATCH_TWO_PLAYER)
                            showMsg(PLAYER_RIGHT, "Roll Dice again");

                    } else {
                        showMsg(PLAYER_LEFT, "Roll Dice again");
                    }

                    if (matchType == MATCH_ONLINE)
                        startRemoteTurn(player.no);
                } else {
                    turnPlayer(player.no);
                }
            }
        }

        /**
         * Gives the turn to the side opposite playerType and clears the waiting flag.
         */
        private void finishRemoteTurn(int playerType) {
            if (playerType == PLAYER_LEFT) {
                currentPlayer = PLAYER_RIGHT;
                showMsg(PLAYER_RIGHT, "Your Turn");
            } else {
                currentPlayer = PLAYER_LEFT;
                showMsg(PLAYER_LEFT, "Your Turn");
            }
            isRemoteTurn = false;
        }

        /**
         * Coins are matched by their val against the landing cell index; only the first
         * uncollected match is taken, and its flight awards the gold to type.
         */
        private void collectCoin(int cellValue, int type) {
            for (GoldCoin coin : goldCoins) {
                if (!coin.collected && coin.val == cellValue) {
                    goldCoinAnimation(coin, type);
                    break;
                }
            }
        }

        /**
         * Same match as collectCoin without collecting; the device player uses it to prefer coin
         * cells.
         */
        private GoldCoin isGoldExist(int val) {
            for (GoldCoin goldCoin : goldCoins) {
                if (!goldCoin.collected && goldCoin.val == val) {
                    return goldCoin;
                }
            }
            return null;
        }

        /**
         * Ends the turn: clears the roll and flips the side, then either sends the move online and
         * waits, or prompts the next person; against the device, the device's whole turn runs
         * inside playAndroid before the button guide restarts.
         */
        void turnPlayer(final int no) {
            currentVal = 0;
            showMarker = false;

            if (currentPlayer == PLAYER_LEFT) {
                currentPlayer = PLAYER_RIGHT;
            } else {
                currentPlayer = PLAYER_LEFT;
            }

            if (matchType == MATCH_ONLINE) {
                // no is the piece just moved; the opponent replays it with the roll it already
                // received.
                isRemoteTurn = true;
                startRemoteTurn(no);
            } else {
                if (currentPlayer == PLAYER_LEFT) {
                    showMsg(PLAYER_LEFT, "Your Turn");
                } else {
                    if (matchType == MATCH_SINGLE)
                        playAndroid();
                    else
                        showMsg(PLAYER_RIGHT, "Your Turn");
                }
            }
            animateDiceBtn();
        }

        /**
         * Sets status MOVE and the piece number; the other bytes keep whatever the buffer last
         * held.
         */
        private void startRemoteTurn(int no) {
            gameData[GAME_STATUS] = GAME_STATUS_MOVE;
            gameData[BYTE_PLAYER_NO] = (byte) no;

            mFragment.sendRoomStatus(gameData);
        }

        private void remoteUpdateDice() {
            gameData[BYTE_DICE_RX] = rX;
            gameData[BYTE_DICE_RY] = rY;
            gameData[BYTE_DICE_RZ] = rZ;

            gameData[GAME_STATUS] = GAME_STATUS_DICE_ROLL;

            mFragment.sendRoomStatus(gameData);
        }

        /**
         * Byte 4 carries the side and byte 1 the emotion index, the layout remoteUpdateMatch reads
         * back.
         */
        public void sendEmotion(int pos, int val) {

            gameData[GAME_STATUS] = GAME_STATUS_EMOTION;
            gameData[4] = (byte) pos;
            gameData[1] = (byte) val;
            mFragment.sendRoomStatus(gameData);
        }

        /**
         * Plays the right side against the person. With no roll it rolls, which calls back here;
         * otherwise it picks one marked piece by priority: exact home, entering the inner lane,
         * capturing off a safe cell, landing on a coin, then a move to a safe cell, then any move,
         * else it passes.
         */
        private void playAndroid() {
            if (!mRun) return;

            if (currentVal != 0) {

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int safePlace = -1, otherPlace = -1, val;
                boolean move = false;
                for (Player player : playerListRight) {

                    if (!player.showMarker)
                        continue;

                    // Checked before indexing rootRight, since an exact home landing is one past
                    // the table's last index.
                    if (player.currentPosition + currentVal == ROOT_ENT) { //Home place available priority 1
                        movePlayer(player, false);
                        move = true;
                        break;
                    }

                    val = rootRight[player.currentPosition + currentVal];

                    // Positions 48 to 51 of the right path are the inner cells 47, 44, 41 and 38.
                    if ((player.currentPosition + currentVal) > 47) {//inner path available 2nd priority
                        movePlayer(player, false);
                        move = true;
                        break;
                    }

                    if (isOpponentPlayerExist(val) && !isSafePlace(val)) { //the player available can kill --- priority 3
                        movePlayer(player, false);
                        move = true;
                        break;
                    }

                    if (isGoldExist(val) != null) {// gold exist in the path priority 4
                        movePlayer(player, false);
                        move = true;
                        break;
                    }

                    // When nothing ranks higher, the last marked piece seen in each group is
                    // remembered, and a safe landing wins over any other.
                    if (isSafePlace(val)) {//any player to safe place
                        safePlace = player.no;
                    } else {//any player to other place is available
                        otherPlace = player.no;
                    }
                }

                if (!move) {
                    if (safePlace != -1)// player to safe place available
                        movePlayer(playerListRight[safePlace], false);
                    else if (otherPlace != -1)// player to other place available
                        movePlayer(playerListRight[otherPlace], false);
                    else {
                        turnPlayer(0);
                    }
                }
            } else {
                // Skips when a roll is already animating.
                if (!rollDice) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    rollDice();
                }
            }
        }

        /**
         * Online, a winning move made here is sent so the opponent replays it and ends its match
         * too; then the winner dialog is requested and touches stop.
         */
        void finishMatch(final Player player, boolean remote) {
            if (matchType == MATCH_ONLINE && !remote) {
                currentPlayer = (currentPlayer == PLAYER_LEFT) ? PLAYER_RIGHT : PLAYER_LEFT;
                startRemoteTurn(player.no);
            }


            showWinnerDialog(player.type, gameConfig.myPos);
            touchable = false;
            guideAnim = false;
            currentVal = 0;
        }

        /**
         * Looks for a piece of the side not on turn on cellPos; pieces still at start or already
         * home are ignored. Both paths index the same grid, so cell numbers compare directly.
         */
        boolean isOpponentPlayerExist(int cellPos) {
            if (currentPlayer == PLAYER_LEFT) {

                for (Player player : playerListRight) {
                    if (player.currentPosition != Player.START_POS && !player.home && (rootRight[player.currentPosition] == (cellPos))) {
                        return true;
                    }
                }
            } else {

                for (Player player : playerListLeft) {
                    if (player.currentPosition != Player.START_POS && !player.home && (rootLeft[player.currentPosition] == (cellPos))) {
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * Hints are suppressed during the device's turn in single play.
         */
        public void showMsg(int pos, String msg) {
            if (matchType == MATCH_SINGLE && currentPlayer == PLAYER_RIGHT)
                return;

            updateUIHandler(HANDLER_MSG_TEXT, pos + "," + msg);
        }

        public void showWinnerDialog(int pos, int myPos) {
            updateUIHandler(HANDLER_MSG_WINNER, pos + "," + myPos);
        }

        public void showMagicRollDialog(int turn, int val) {
            updateUIHandler(HANDLER_MSG_MAGIC, turn + "," + val);
        }

        public void showEmotionDialog(int myPos) {
            updateUIHandler(HANDLER_MSG_EMOTION, myPos + ",1");
        }

        /**
         * Packs the message as a 'type' byte and a 'data' string, the format surfaceCreated's
         * handler parses; it does nothing once surfaceDestroyed has cleared the handler.
         */
        void updateUIHandler(byte cmd, String msg) {
            if (msgHandler != null) {
                Message msgObj = msgHandler.obtainMessage();

                Bundle b = new Bundle();
                b.putByte("type", cmd);
                b.putString("data", msg);
                msgObj.setData(b);

                msgHandler.sendMessage(msgObj);
            }
        }


        //Animation Start

        void killPlayer(int cellVal, int type) {
            // Captures each piece of the other side on the landing cell unless it is a safe cell;
            // the capture animations run one after another on this thread.
            if (type == PLAYER_LEFT) {
                for (Player player : playerListRight) {
                    if (player.currentPosition != Player.START_POS && !player.home && rootRight[player.currentPosition] == cellVal && !isSafePlace(cellVal))
                        playerKilledAnimation(player);
                }
            } else {
                for (Player player : playerListLeft) {
                    if (player.currentPosition != Player.START_POS && !player.home && rootLeft[player.currentPosition] == cellVal && !isSafePlace(cellVal))
                        playerKilledAnimation(player);
                }
            }
        }

        /**
         * The middle row of the left arm, columns 1 to 4: the last four cells of the left path.
         */
        boolean isInnerPlaceLeft(int cellPos) {
            return cellPos == 26 || cellPos == 29 || cellPos == 32 || cellPos == 35;
        }

        /**
         * The middle row of the right arm, columns 8 to 11: the last four cells of the right path.
         */
        boolean isInnerPlaceRight(int cellPos) {
            return cellPos == 38 || cellPos == 41 || cellPos == 44 || cellPos == 47;
        }

        /**
         * Only a 1 grants another roll.
         */
        boolean isLuckyNumbers(int currentVal) {
            return currentVal == 1;
        }

        /**
         * The outer end cell of each arm's middle line: top (5), bottom (16), left (23) and right
         * (50). No capture happens there, and an opponent standing on one blocks landing.
         */
        boolean isSafePlace(int cellPos) {
            return cellPos == 23 || cellPos == 16 || cellPos == 5 || cellPos == 50;
        }

        /**
         * Steps the source rectangle through the three screen-wide slices of the strip, one every
         * 500 ms, until mRun is cleared; the destination is the whole screen.
         */
        private void waterAnimation() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (mRun) {

                        if (count > 2) count = 0;

                        wX = new Rect(count * screenMax, 0, (count * screenMax) + screenMax, screenMin);
                        wY = new Rect(0, 0, screenMax, screenMin);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
            }).start();
        }

        /**
         * Flies the piece from its boat spot toward the first path cell in seven frames of 60 ms,
         * growing then shrinking; the piece is hidden meanwhile and bmpAnim carries its image.
         */
        private void playerStartAnimation(final Player player) {
            Matrix matrix = new Matrix();
            int maxCount = 8;
            Point p1, p2;
            Bitmap bmpPlayer;
            if (player.type == PLAYER_LEFT) {
                p1 = playerStartPosLeft[player.no];
                p2 = lstGridPoints.get(rootLeft[0]);
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_left);
            } else {
                p1 = playerStartPosRight[player.no];
                p2 = lstGridPoints.get(rootRight[0]);
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_right);
            }

            // Line through both points; steps is (p1.x - p2.x)/8 and i runs 1 to 7, so x moves
            // from p1 toward p2 and stops one step short of it.
            float m1 = (p1.y - p2.y) / (float) (p1.x - p2.x);
            int c = p1.y - (int) (m1 * p1.x);
            float steps = (p1.x - p2.x) / (float) Math.abs(maxCount);

            showAnim = true;
            player.anim = true;
            player.visible = false;
            for (int i = 1; i < maxCount; i++) {

                animX = p1.x - (int) (i * steps);
                animY = (int) (m1 * animX) + c;
                if (i <= maxCount / 2) {
                    matrix.postScale(1.1f, 1.1f);
                } else {
                    matrix.postScale(0.9f, 0.9f);
                }

                bmpAnim = Bitmap.createBitmap(bmpPlayer, 0, 0, bmpPlayer.getWidth(), bmpPlayer.getHeight(), matrix, true);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            showAnim = false;
            player.anim = false;
            player.visible = true;
            bmpAnim = null;
        }

        /**
         * Shows the rolled value growing beside the dice; the switch covers every value runDice
         * produces, 1 to 6 and 12.
         */
        private void animateDiceValue(int posX, int posY) {
            Matrix matrix = new Matrix();
            int maxCount = 8;
            int bmpVal = 0;
            switch (currentVal) {
                case 1:
                    bmpVal = R.drawable.ic_no_1;
                    break;
                case 2:
                    bmpVal = R.drawable.ic_no_2;
                    break;
                case 3:
                    bmpVal = R.drawable.ic_no_3;
                    break;
                case 4:
                    bmpVal = R.drawable.ic_no_4;
                    break;
                case 5:
                    bmpVal = R.drawable.ic_no_5;
                    break;
                case 6:
                    bmpVal = R.drawable.ic_no_6;
                    break;
                case 12:
                    bmpVal = R.drawable.ic_no_12;
                    break;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bmpVal);

            showAnim = true;

            this.animX = posX;
            this.animY = posY;
            for (int i = 1; i < maxCount; i++) {
                float factor = 1.15f;
                // The scale compounds: after seven frames the image is 1.15^7, about 2.66 times
                // its size.
                matrix.postScale(factor, factor);

                bmpAnim = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            showAnim = false;
            bmpAnim = null;
        }


        /**
         * Runs on the capturing thread: spins the piece into the water near the screen quarter it
         * is in, plays the five-frame splash, resets it to its boat spot, and flies two coins from
         * the capture spot to the capturing side.
         */
        private void playerKilledAnimation(Player player) {

            if (player.type == PLAYER_LEFT) leftKilledCount++;
            else rightKilledCount++;

            if (soundStatus != SOUND_MUTE) {
                MainActivity activity = (MainActivity) mFragment.getActivity();
                activity.sound.soundKillPlayer();
            }

            Matrix matrix = new Matrix();
            int maxCount = 10;
            Point p1 = player.pos, p2;
            Bitmap bmpPlayer;

            if (player.type == PLAYER_LEFT)
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_left);
            else
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_right);

            // The target is 3 cells in from the corner of the screen quarter the piece stands in.
            if (p1.x < screenMax / 2) {
                if (p1.y < screenMin / 2)
                    p2 = new Point(3 * cellSize, 3 * cellSize);
                else
                    p2 = new Point(3 * cellSize, screenMin - 3 * cellSize);
            } else {
                if (p1.y < screenMin / 2)
                    p2 = new Point(screenMax - 3 * cellSize, 3 * cellSize);
                else
                    p2 = new Point(screenMax - 3 * cellSize, screenMin - 3 * cellSize);
            }

            float m1 = (p2.y - p1.y) / (float) (p2.x - p1.x);
            int c = p1.y - (int) (m1 * p1.x);
            float steps = (p1.x - p2.x) / (float) Math.abs(maxCount);

            showAnim = true;
            player.anim = true;
            player.visible = false;
            for (int i = 1; i < maxCount; i++) {

                animX = p1.x - (int) (i * steps);
                animY = (int) (m1 * animX) + c;
                if (i <= maxCount / 2) {
                    matrix.postScale(1.1f, 1.1f);
                } else {
                    matrix.postScale(0.8f, 0.8f);
                }
                matrix.postRotate(60);
                bmpAnim = Bitmap.createBitmap(bmpPlayer, 0, 0, bmpPlayer.getWidth(), bmpPlayer.getHeight(), matrix, true);
                sleep(80);
            }
            bmpAnim = null;

            int numberOfFrame = 5;
            // Each splash frame is a fifth of the strip, 3 cells wide.
            int rect = bmpDiveAnim.getWidth() / numberOfFrame;
            int rectHeight = bmpDiveAnim.getHeight();
            // The splash is centred horizontally on the target, with three quarters of its height
            // above it.
            int posX = p2.x - rect / 2;
            int posY = p2.y - (rectHeight * 3) / 4;

            for (int frameNo = 0; frameNo < numberOfFrame; frameNo++) {
                diveX = new Rect(frameNo * rect, 0, (frameNo * rect) + rect, rectHeight);
                diveY = new Rect(posX, posY, posX + rect, posY + rectHeight);

                sleep(80);
            }
            diveX = null;
            diveY = null;

            showAnim = false;
            player.anim = false;
            // Back at START_POS, so isOpponentPlayerExist and killPlayer ignore it until it leaves
            // again.
            player.currentPosition = Player.START_POS;
            player.visible = true;

            if (player.type == PLAYER_LEFT) {
                player.pos = playerStartPosLeft[player.no];
                playerMarkerLeft[player.no] = getMarkerPos(player.pos.x, player.pos.y);
                sleep(100);
                // Two coin flights to the other side, each adding one gold; the coins are new
                // objects at the capture point, so the board's own coins are untouched.
                goldCoinAnimation(new GoldCoin(p1, 0, 0), PLAYER_RIGHT);
                goldCoinAnimation(new GoldCoin(p1, 0, 0), PLAYER_RIGHT);
            } else {
                player.pos = playerStartPosRight[player.no];
                playerMarkerRight[player.no] = getMarkerPos(player.pos.x, player.pos.y);
                goldCoinAnimation(new GoldCoin(p1, 0, 0), PLAYER_LEFT);
                goldCoinAnimation(new GoldCoin(p1, 0, 0), PLAYER_LEFT);
            }
        }


        /**
         * Both arguments are unused; it only rechecks whether a magic roll is available.
         */
        void updatePlayerGoldCoins(int turn, int val) {
            showMagicRollIf();
        }


        /**
         * Offers the magic roll once gold reaches 5 × that side's use count: 5 before the first
         * use, 10 after one use, 15 after two.
         */
        void showMagicRollIf() {
            if (!magicRollLft && leftCollectedGold >= magicRollCountLft * 5)
                magicRollLft = true;
            if (!magicRollRgt && rightCollectedGold >= magicRollCountRgt * 5)
                magicRollRgt = true;
        }

        void sleep(int x) {
            try {
                Thread.sleep(x);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Flies the piece from its landing cell to its own end spot beside the centre in five
         * frames, growing each frame, then leaves it there and awards one gold.
         */
        private void playerHomeAnimation(final Player player) {

            Matrix matrix = new Matrix();
            int maxCount = 6;
            Point p1 = player.pos, p2;
            Bitmap bmpPlayer;

            if (player.type == PLAYER_LEFT) {
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_left);
                p2 = playerEndPosLeft[player.no];
            } else {
                bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.player_right);
                p2 = playerEndPosRight[player.no];
            }

            float m1 = (p2.y - p1.y) / (float) (p2.x - p1.x);
            int c = p1.y - (int) (m1 * p1.x);
            float steps = (p1.x - p2.x) / (float) Math.abs(maxCount);

            showAnim = true;
            player.anim = true;
            player.visible = false;

            for (int i = 1; i < maxCount; i++) {

                animX = p1.x - (int) (i * steps);
                animY = (int) (m1 * animX) + c;

                matrix.postScale(1.1f, 1.1f);

                bmpAnim = Bitmap.createBitmap(bmpPlayer, 0, 0, bmpPlayer.getWidth(), bmpPlayer.getHeight(), matrix, true);
                try {
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            showAnim = false;
            player.anim = false;
            player.pos = p2;
            player.visible = true;
            bmpAnim = null;

            goldCoinAnimation(new GoldCoin(p2, 0, 0), player.type);

        }

        /**
         * Marks the coin collected at once, so drawGoldCoin stops drawing it while the flying copy
         * heads to the score board of type; then adds one gold and rechecks the magic roll.
         */
        private void goldCoinAnimation(GoldCoin coin, int type) {

            int maxCount = 8;
            if (soundStatus != SOUND_MUTE) {
                MainActivity activity = (MainActivity) mFragment.getActivity();
                activity.sound.soundGoldPick();
            }

            coin.collected = true;

            Matrix matrix = new Matrix();
            Bitmap bmpPlayer;
            Point p1 = coin.pos, p2;

            bmpPlayer = BitmapFactory.decodeResource(getResources(), R.drawable.score_gold);

            // Side 1, the left side per currentPlayer's note, flies to the left board and any
            // other side to the right, aiming near the coin icon about 5 cells from the edge.
            if (type == 1) p2 = new Point(5 * cellSize, cellSize / 2);
            else p2 = new Point(screenMax - 5 * cellSize, cellSize / 2);

            float m1 = (p2.y - p1.y) / (float) (p2.x - p1.x);
            int c = p1.y - (int) (m1 * p1.x);
            float steps = (p1.x - p2.x) / (float) Math.abs(maxCount);

            showAnim = true;
            for (int i = 1; i < maxCount; i++) {

                animX = p1.x - (int) (i * steps);
                animY = (int) (m1 * animX) + c;
                // Three frames grow by 1.2, then four shrink by 0.8 while turning 45 degrees each.
                if (i < maxCount / 2) {
                    matrix.postScale(1.2f, 1.2f);
                } else {
                    matrix.postScale(0.8f, 0.8f);
                    matrix.postRotate(45);
                }

                bmpAnim = Bitmap.createBitmap(bmpPlayer, 0, 0, bmpPlayer.getWidth(), bmpPlayer.getHeight(), matrix, true);
                try {
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            showAnim = false;
            bmpAnim = null;
            if (type == PLAYER_LEFT) {
                leftCollectedGold++;
                updatePlayerGoldCoins(type, leftCollectedGold);
            } else {
                rightCollectedGold++;
                updatePlayerGoldCoins(type, rightCollectedGold);
            }
        }


        /**
         * The snapshot holds the live coin and piece arrays themselves rather than copies, so play
         * that continues after the pause changes what it holds.
         */
        public GameDataResume pauseGame() {
            GameDataResume pauseData = new GameDataResume();

            pauseData.leftCollectedGold = leftCollectedGold;
            pauseData.rightCollectedGold = rightCollectedGold;
            pauseData.goldCoins = goldCoins;
            pauseData.playerLeft = playerListLeft;
            pauseData.playerRight = playerListRight;
            pauseData.matchType = matchType;
            pauseData.currentTurn = currentPlayer;

            return pauseData;
        }

        /**
         * Restores the snapshot, recomputes marker points from the pieces' positions and clears
         * the GAME_DATA preference.
         */
        public void resumeGame(GameDataResume pauseData) {
            leftCollectedGold = pauseData.leftCollectedGold;
            rightCollectedGold = pauseData.rightCollectedGold;
            goldCoins = pauseData.goldCoins;
            playerListLeft = pauseData.playerLeft;
            playerListRight = pauseData.playerRight;
            matchType = pauseData.matchType;
            currentPlayer = pauseData.currentTurn;

            updateMarkerPos();

            SharedPreferences.Editor edit = MainActivity.pref.edit();
            edit.putString(GAME_DATA, null);
            edit.apply();

            // This runs on the UI thread, so the device plays its turn on its own thread, as it
            // does after a touch.
            if (matchType == MATCH_SINGLE && currentPlayer == PLAYER_RIGHT)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playAndroid();
                    }
                }).start();

        }

        /**
         * Spends val × 5 gold, counts the use and withdraws the button, then rolls the chosen
         * value from fixed seeds; each case yields its own number, e.g. case 1 gives (5+0)%4 +
         * (5+3)%4 = 1 + 0 = 1, case 4 gives (8+1)%4 + (8+3)%4 = 1 + 3 = 4, and case 12 gives 0 +
         * 0, read as 12.
         */
        public void rollMagicDice(int rollNo, int turn, int val) {

            int goldCoin;
            if (turn == PLAYER_LEFT) {
                leftCollectedGold -= val * 5;
                goldCoin = leftCollectedGold;
                magicRollCountLft++;
                magicRollLft = false;
            } else {
                rightCollectedGold -= val * 5;
                goldCoin = rightCollectedGold;
                magicRollCountRgt++;
                magicRollRgt = false;
            }

            // Rechecks right away: with enough gold left for the next threshold the button comes
            // back.
            showMagicRollIf();

            // The new total goes to the fragment together with the match type and side.
            mFragment.updateMyGold(goldCoin, matchType, turn);

            switch (rollNo) {
                case 1:
                    rX = 0;
                    rY = 3;
                    rZ = 5;
                    break;
                case 2:
                    rX = 0;
                    rY = 0;
                    rZ = 9;
                    break;
                case 3:
                    rX = 1;
                    rY = 0;
                    rZ = 9;
                    break;
                case 4:
                    rX = 1;
                    rY = 3;
                    rZ = 8;
                    break;
                case 5:
                    rX = 2;
                    rY = 1;
                    rZ = 9;
                    break;
                case 6:
                    rX = 2;
                    rY = 2;
                    rZ = 5;
                    break;
                case 12:
                    rX = 0;
                    rY = 0;
                    rZ = 8;
                    break;
            }
            // A local roll, so online the seeds are sent and the opponent sees the same value.
            runDice(rX, rY, rZ, false);
            showPlayerMarker();
        }
    }
}
