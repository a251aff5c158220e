/*
 * Home screen: a font asset is loaded once in onCreate and applied to the three game-mode buttons
 * and the privacy policy button when the view is inflated, and a shared animation starts on the
 * game-mode buttons. Once the host activity is created, MainActivity is asked to refresh its sound
 * status.
 */
package com.norvevex.board.game.ludo.online;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

public class HomeFragment extends Fragment {

    Typeface font;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here because onCreate runs before onCreateView, where it is applied.
        font = Typeface.createFromAsset(getActivity().getAssets(), "BAUHS93.TTF");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tpl_fragment_home, container,false);

        Button btnSingleMode = (Button) view.findViewById(R.id.btn_game_single);
        btnSingleMode.setTypeface(font);

        Button btnTwoPlayer= (Button) view.findViewById(R.id.btn_game_twoplayer);
        btnTwoPlayer.setTypeface(font);

        Button btnMultiPlayer = (Button) view.findViewById(R.id.btn_game_multiplayer);
        btnMultiPlayer.setTypeface(font);


        // Gets the font but not the animation.
        Button btnPrivacyPolicy = (Button)view.findViewById(R.id.privacy_policy);
        btnPrivacyPolicy.setTypeface(font);

        Animation buttonBoom = AnimationUtils.loadAnimation(getActivity(), R.anim.button_boom);

        btnSingleMode.startAnimation(buttonBoom);
        btnTwoPlayer.startAnimation(buttonBoom);
        btnMultiPlayer.startAnimation(buttonBoom);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the host activity's onCreate has completed, so MainActivity can be asked to
        // update sound state.
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateCurrentSoundStatus();
    }
}
