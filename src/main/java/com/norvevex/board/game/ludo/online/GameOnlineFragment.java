/*
 * Online menu screen. Creating it starts MainActivity's silent sign-in, and its view applies a
 * font asset to the leaderboard and achievement labels and the friend and quick-match buttons,
 * animates those two buttons, and sends sign-in and sign-out clicks to MainActivity.
 */
package com.norvevex.board.game.ludo.online;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class GameOnlineFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        // Runs at fragment creation, before the view is built, and assumes the host is
        // MainActivity.
        mainActivity.signInSilently();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded on every view creation, so recreating the view reads the asset again.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "BAUHS93.TTF");

        //inflate fragment
        View view = inflater.inflate(R.layout.tpl_fragment_online, container,false);
        TextView tvLeaderBoard = (TextView) view.findViewById(R.id.btn_home_leader_board_txt);
        tvLeaderBoard.setTypeface(font);

        TextView tvAchievement = (TextView) view.findViewById(R.id.btn_home_achievement_txt);
        tvAchievement.setTypeface(font);

        //online match buttons
        Button btnFriend = (Button) view.findViewById(R.id.btn_online_select_friend);
        btnFriend.setTypeface(font);

        Button btnQuickMatch = (Button) view.findViewById(R.id.btn_online_quick_match);
        btnQuickMatch.setTypeface(font);

        //animations
        Animation buttonBoom = AnimationUtils.loadAnimation(getActivity(), R.anim.button_boom);
        // One Animation instance drives both buttons.
        btnFriend.startAnimation(buttonBoom);
        btnQuickMatch.startAnimation(buttonBoom);

        view.findViewById(R.id.btn_home_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up at click time rather than captured when the view was
                // built.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.userSignIn();
            }
        });

        view.findViewById(R.id.btn_home_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.userSignOut();
            }
        });

        return view;
    }
}
