/*
 * Hosts the board GameView for one match and links it to the host activity through
 * OnGameFragmentListener. Arguments from newInstance supply the match type and GameData. onCreate
 * loads this device's online gold from preferences or builds default local data, and both initData
 * and onResume push that data, this fragment as listener, and the match type into the view. For
 * non-online matches, onPause serializes the running game into preferences and onResume restores
 * it when the saved match type agrees. When a winner is reported, showWinnerDialog stores gold
 * totals per match type and side, and online it also updates achievement counters and the
 * leaderboard before handing the result to the listener.
 */
package com.norvevex.board.game.ludo.online;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.IOException;

import static com.norvevex.board.game.ludo.online.GameConstant.GAME_DATA;
import static com.norvevex.board.game.ludo.online.GameConstant.GOLD_COLLECTED;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_ONLINE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_SINGLE;
import static com.norvevex.board.game.ludo.online.GameConstant.MATCH_TYPE;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_LEFT;
import static com.norvevex.board.game.ludo.online.GameConstant.PLAYER_RIGHT;

public class GameFragment extends Fragment {
    /**
     * Set in onAttach from the host activity and cleared in onDetach, so listener calls only reach
     * a host while attached.
     */
    private OnGameFragmentListener mListener;
    /**
     * Found in initData and cleared in onDetach; its thread holds the gold and kill counts read
     * when a match ends.
     */
    private GameView mGameView;
    private TextView tvLft, tvRgt;

    private int matchType;
    private GameData gameData;
    /**
     * Set true on every resume; unSaveGame clears it so the next onPause skips writing a saved
     * game.
     */
    private boolean saveGame;
    private Typeface font;

    public GameFragment() {
    }

    /**
     * Packs the match type and setup into arguments read back in onCreate; gameData may be null
     * for local matches, which then get defaults.
     */
    public static GameFragment newInstance(int matchType, GameData gameData) {
        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        args.putInt(MATCH_TYPE, matchType);
        args.putSerializable(GAME_DATA, gameData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            matchType = getArguments().getInt(MATCH_TYPE);
            gameData = (GameData) getArguments().getSerializable(GAME_DATA);

            // Online: the stored online gold replaces this side's gold field, and the opponent
            // name is cut to its first 10 characters, so a 14-character name keeps 10.
            if(matchType == MATCH_ONLINE){
                // The side argument does not matter here, because online keys always use side 0.
                int collectedGold = getAllCollectedGold(matchType, 0);
                if (gameData.myPos == PLAYER_LEFT) {
                    gameData.leftCollectedGold = collectedGold;
                } else {
                    gameData.rightCollectedGold = collectedGold;
                }

                if(gameData.oppName != null && gameData.oppName.length() > 10){
                    gameData.oppName = gameData.oppName.substring(0, 10);
                }
            } else if(gameData == null){
                gameData = new GameData();
                gameData.myPos = PLAYER_LEFT;
                gameData.firstTurn = PLAYER_LEFT;
                gameData.goldCoinPos = ((MainActivity) getActivity()).getGoldCoinPos();
            }
        }

        font = Typeface.createFromAsset(getActivity().getAssets(), "BAUHS93.TTF");

        MainActivity mainActivity = (MainActivity) getActivity();
        SharedPreferences pref = mainActivity.pref;

        String achivementStr = getString(R.string.achievement_collect_10_gold_coins);
        checkAchievements(achivementStr, pref);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tpl_fragment_game, container, false);
        initData(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnGameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mGameView = null;
    }

    /**
     * A 10-gold bonus goes to the winner's total. Online, only this device's total is saved, e.g.
     * the left side with 7 gold winning saves 17 and reports 1700 to the leaderboard; locally both
     * sides' totals are saved under their own keys.
     */
    public void showWinnerDialog(int winnerPos, int myPos) {
        int collectedGold = 0;

        if(mGameView.matchType == MATCH_ONLINE){
            if (winnerPos == myPos) {
                if (myPos == PLAYER_LEFT) {
                    collectedGold = mGameView.thread.leftCollectedGold + 10;
                } else {
                    collectedGold = mGameView.thread.rightCollectedGold + 10;
                }
            } else {
                if (myPos == PLAYER_LEFT) {
                    collectedGold = mGameView.thread.leftCollectedGold;
                } else {
                    collectedGold = mGameView.thread.rightCollectedGold;
                }
            }

            // Passing PLAYER_LEFT has no effect online, since the key then always ends in side 0.
            updateMyGold(collectedGold, mGameView.matchType, PLAYER_LEFT);

            //leader board online score
            updateOnlineScore(collectedGold);

            updateAchievements(winnerPos, myPos, collectedGold);
        } else {
            //single and two player
            if (winnerPos == PLAYER_LEFT) {
                // Locally the loser's total is stored unchanged while the winner's includes the
                // bonus.
                collectedGold = mGameView.thread.leftCollectedGold + 10;

                updateMyGold(collectedGold, mGameView.matchType, PLAYER_LEFT);
                updateMyGold(mGameView.thread.rightCollectedGold, mGameView.matchType, PLAYER_RIGHT);

            } else {
                collectedGold = mGameView.thread.rightCollectedGold + 10;

                updateMyGold(mGameView.thread.leftCollectedGold, mGameView.matchType, PLAYER_LEFT);
                updateMyGold(collectedGold, mGameView.matchType, PLAYER_RIGHT);
            }
        }

        // The gold reported is this device's total online, but the winner's total in local
        // matches.
        mListener.finishMatch(winnerPos, myPos, matchType, collectedGold);
    }

    /**
     * Called only for online matches. A win raises the total and consecutive win counters in
     * preferences, and a loss resets the streak to 0. Each achievement is a boolean preference set
     * before the listener is told, so it is reported at most once per stored flag.
     */
    private void updateAchievements(int winnerPos, int myPos, int collectedGold) {
        MainActivity mainActivity = (MainActivity) getActivity();
        SharedPreferences pref = mainActivity.pref;

        if (winnerPos == myPos) {
            int matchWin = totalMatchWin(pref);
            matchWin += 1;
            updateMatchWin(pref, matchWin);

            int consecutiveWin = getConsecutiveWin(pref);
            consecutiveWin += 1;
            updateConsecutiveWin(pref, consecutiveWin);

            boolean isKilled;
            // isKilled is true when this device's own side has a nonzero killed count, so the
            // no-kill achievement needs a win where that count stayed at 0.
            if (myPos == PLAYER_LEFT) {
                isKilled = mGameView.thread.leftKilledCount != 0;
            } else {
                isKilled = mGameView.thread.rightKilledCount != 0;
            }
            if (!isKilled) {
                String achivementStr = getString(R.string.achievement_win_match_without_kill);
                boolean achivement = checkAchievements(achivementStr, pref);
                if (!achivement) {
                    updateAchievements(achivementStr, pref);
                    mListener.updateAchievement(achivementStr);
                }
            }

            // The streak was already incremented above, so e.g. a third straight win reaches 3
            // here.
            if (consecutiveWin >= 3) {
                String achivementStr = getString(R.string.achievement_win_3_consecutive_match);
                boolean achivement = checkAchievements(achivementStr, pref);
                if (!achivement) {
                    updateAchievements(achivementStr, pref);
                    mListener.updateAchievement(achivementStr);
                }
            }

            if (matchWin >= 50) {
                String achivementStr = getString(R.string.achievement_win_50_matches);
                boolean achivement = checkAchievements(achivementStr, pref);
                if (!achivement) {
                    updateAchievements(achivementStr, pref);
                    mListener.updateAchievement(achivementStr);
                }
            }

            if (matchWin >= 100) {
                String achivementStr = getString(R.string.achievement_ludo_master);
                boolean achivement = checkAchievements(achivementStr, pref);
                if (!achivement) {
                    updateAchievements(achivementStr, pref);
                    mListener.updateAchievement(achivementStr);
                }
            }

        } else {
            updateConsecutiveWin(pref, 0);
        }

        // The gold thresholds are checked on wins and losses alike.
        if (collectedGold >= 10) {
            String achivementStr = getString(R.string.achievement_collect_10_gold_coins);
            boolean achivement = checkAchievements(achivementStr, pref);
            if (!achivement) {
                updateAchievements(achivementStr, pref);
                mListener.updateAchievement(achivementStr);
            }
        }

        if (collectedGold >= 100) {
            String achivementStr = getString(R.string.achievement_collect_100_gold_coins);
            boolean achivement = checkAchievements(achivementStr, pref);
            if (!achivement) {
                updateAchievements(achivementStr, pref);
                mListener.updateAchievement(achivementStr);
            }
        }

        // Uses the opponent side's killed count, the mirror of the no-kill check above.
        int killedOppPlayer;
        if (myPos == PLAYER_LEFT) {
            killedOppPlayer = mGameView.thread.rightKilledCount;
        } else {
            killedOppPlayer = mGameView.thread.leftKilledCount;
        }
        if (killedOppPlayer >= 5) {
            String achivementStr = getString(R.string.achievement_kill_5_opponent);
            boolean achivement = checkAchievements(achivementStr, pref);
            if (!achivement) {
                updateAchievements(achivementStr, pref);
                mListener.updateAchievement(achivementStr);
            }
        }
    }

    /**
     * Any side other than PLAYER_LEFT goes to the right label; the fade restarts with each
     * message.
     */
    public void showMsg(int playerPos, String msg) {
        if (playerPos == PLAYER_LEFT) {
            tvLft.setText(msg);
            tvLft.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade));
        } else {
            tvRgt.setText(msg);
            tvRgt.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade));
        }
    }

    public void hideProgressBar(boolean startMusic) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.dismissSpinner(startMusic);
    }

    public void sendRoomStatus(byte[] data) {
        mListener.sendData(data);
    }

    /**
     * Incoming room data goes to the game thread, and is dropped while no thread exists.
     */
    public void updateRoom(byte[] data) {
        if (mGameView.thread != null) {
            mGameView.thread.remoteUpdateMatch(data);
        }
    }

    public int getMatchType() {
        return matchType;
    }

    public void unSaveGame() {
        saveGame = false;
    }

    public void setTouchable(boolean status) {
        if (mGameView != null) {
            mGameView.setTouchable(status);
        }
    }

    public void showMagicRollDialog(int playerPos, int magicRollCount) {
        mListener.showMagicRollDialog(this, playerPos, magicRollCount);
    }

    public void cbSelectedMagicValue(final int magicValue, final int playerPos, final int magicRollCount) {
        // The chosen value is rolled off the UI thread, as a touch rolls the dice, and touch is
        // re-enabled once the roll is done.
        final GameView gameView = mGameView;
        // Captured into final locals so the background runnable keeps them even after onDetach
        // clears mGameView.
        final GameView.GameViewThread thread = mGameView.thread;
        new Thread(new Runnable() {
            @Override
            public void run() {
                thread.rollMagicDice(magicValue, playerPos, magicRollCount);
                gameView.setTouchable(true);
            }
        }).start();
    }

    public void showEmotionDialog(int playerPos){
        mListener.showEmotionDialog(this, playerPos);
    }

    /**
     * Touch is re-enabled, then the emotion is animated locally before sendEmotion runs.
     */
    public void cbSelectedEmotionValue(int emotionVal, int playerPos){
        mGameView.setTouchable(true);
        mGameView.thread.animateEmotion(playerPos, emotionVal);
        mGameView.thread.sendEmotion(playerPos, emotionVal);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only non-online matches are saved on pause.
        if(mGameView.matchType != MATCH_ONLINE){
            String data = null;
            // Saving also needs an unfinished game, the saveGame flag and a running thread.
            if (mGameView != null && !mGameView.finished && saveGame && mGameView.thread != null) {
                GameDataResume gameDataResume = mGameView.thread.pauseGame();
                try {
                    // On failure the serializer returns null, so data stays null and null is what
                    // gets written.
                    data = ObjectSerializer.serialize(gameDataResume);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                // The match type is stored beside the data so onResume only restores a save made
                // for the same kind of match.
                mainActivity.pref.edit().putString(GAME_DATA, data).putInt(MATCH_TYPE, mGameView.matchType).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        saveGame = true;
        // Repeats initData's setup on every resume, before any saved game is restored.
        mGameView.setGameData(gameData);
        mGameView.setListener(this);
        mGameView.setMatchType(matchType);
        if(matchType != MATCH_ONLINE){
            MainActivity mainActivity = (MainActivity) getActivity();
            String data = mainActivity.pref.getString(GAME_DATA, null);

            int savedMatchType = mainActivity.pref.getInt(MATCH_TYPE, 0);
            // A save is restored only when its match type equals the current one, e.g. a saved
            // two-player game is ignored when a single-player match resumes; the stored data is
            // left in place either way.
            if (matchType == savedMatchType && data != null) {
                GameDataResume gameDataResume = null;
                try {
                    gameDataResume = (GameDataResume) ObjectSerializer.deserialize(data);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (gameDataResume != null) {
                    mGameView.resumeGame(gameDataResume);
                }
            }
        }
    }

    /**
     * Key example: two-player (5) left side (1) gives collected_gold_5_1; online always uses side
     * 0. The stored total is replaced, not added to.
     */
    void updateMyGold(int goldVal, int matchType, int playerPos) {
        String key = GOLD_COLLECTED + matchType + "_" + (matchType == MATCH_ONLINE ? 0 : playerPos);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.pref.edit().putInt(key, goldVal).apply();
    }

    int getAllCollectedGold(int matchType, int playerPos) {
        String key = GOLD_COLLECTED + matchType + "_" + (matchType == MATCH_ONLINE ? 0 : playerPos);
        MainActivity mainActivity = (MainActivity) getActivity();
        return mainActivity.pref.getInt(key, 0);
    }

    /**
     * Leaderboard score is gold times 100, e.g. 17 gold gives 1700.
     */
    private void updateOnlineScore(int collectedGold){
        mListener.updateLeaderBoardScore(collectedGold * 100);
    }

    /**
     * Achievement flags are boolean preferences keyed by the achievement string, false until set.
     */
    private boolean checkAchievements(String achievement, SharedPreferences pref) {
        return pref.getBoolean(achievement, false);
    }

    private void updateAchievements(String achievement, SharedPreferences pref) {
        pref.edit().putBoolean(achievement, true).apply();
    }

    /**
     * Total and streak counters use fixed preference keys and are only touched from
     * updateAchievements.
     */
    private int totalMatchWin(SharedPreferences pref) {
        return pref.getInt("online_match_won", 0);
    }

    private void updateMatchWin(SharedPreferences pref, int win) {
        pref.edit().putInt("online_match_won", win).apply();
    }

    private void updateConsecutiveWin(SharedPreferences pref, int win) {
        pref.edit().putInt("online_match_consecutive_won", win).apply();
    }

    private int getConsecutiveWin(SharedPreferences pref) {
        return pref.getInt("online_match_consecutive_won", 0);
    }

    /**
     * Single-player shows You against Android, online shows You on this device's side and the
     * opponent name opposite, and two-player shows You against Player2; Player1 and Player2 remain
     * only for an online match without setup.
     */
    private void initData(View view) {
        mGameView = (GameView) view.findViewById(R.id.game_view);
        mGameView.setGameData(gameData);
        mGameView.setListener(this);
        mGameView.setMatchType(matchType);

        String pLeft = "Player1";
        String pRight = "Player2";

        if (matchType == MATCH_SINGLE) {
            pLeft = "You";
            pRight = "Android";
        } else if (matchType == MATCH_ONLINE) {
            if (gameData != null) {
                if(gameData.myPos == PLAYER_LEFT) {
                    pLeft = "You";
                    pRight = gameData.oppName;
                } else {
                    pLeft = gameData.oppName;
                    pRight = "You";
                }
            }
        } else {
            pLeft = "You";
            pRight = "Player2";
        }

        mGameView.setPlayerName(pLeft, pRight);

        tvLft = (TextView) view.findViewById(R.id.txt_game_msg_lft);
        tvRgt = (TextView) view.findViewById(R.id.txt_game_msg_rgt);

        // The font was loaded in onCreate, which runs before onCreateView.
        tvLft.setTypeface(font);
        tvRgt.setTypeface(font);

    }

    /**
     * Does nothing until the view and its game thread exist.
     */
    public void rematch() {
        if(mGameView != null && mGameView.thread != null){
            mGameView.thread.startRematch();
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach enforces.
     */
    public interface OnGameFragmentListener {
        void finishMatch(int winnerPos, int myPos, int matchType, int collectedGold);

        void sendData(byte[] data);

        void showMagicRollDialog(GameFragment gameFragment, int playerPos, int magicRollCount);

        void updateAchievement(String achievement);

        void updateLeaderBoardScore(int score);

        void showEmotionDialog(GameFragment gameFragment, int playerPos);
    }
}
