/*
 * Preloads five sound clips into one SoundPool and plays one per game event. Lollipop and later
 * build the pool with game audio attributes; older versions use the stream-type constructor with
 * up to six streams. Each play call passes a fixed sample id from 1 to 5 that lines up with the
 * order of the load calls, so reordering loads changes which clip each method plays.
 */
package com.norvevex.board.game.ludo.online;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class Sounds {

    private SoundPool sound;

    public Sounds(Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            sound = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            sound = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }

        //Game sounds
        sound.load(context, R.raw.dice_rolling, 1);
        sound.load(context, R.raw.player_move , 1);
        sound.load(context, R.raw.board_game_ludo_jump_sound , 1);
        sound.load(context, R.raw.board_game_coin_pick , 1);
        sound.load(context, R.raw.button_select , 1);
    }

    public void soundRollDice(){
        // Full volume on both channels, no loop, at rate 2, double normal speed.
        sound.play(1, 1, 1, 1, 0, 2);
    }

    public void soundPlayerMove(){
        sound.play(2, 1, 1, 1, 0, 1);
    }

    public void soundKillPlayer(){
        sound.play(3, 1, 1, 1, 0, 1.3f);
    }

    public void soundGoldPick(){
        sound.play(4, 1, 1, 1, 0, 1);
    }

    public void soundGoldPickWinner(){
        // Same clip as soundGoldPick, played faster at rate 1.5.
        sound.play(4, 1, 1, 1, 0, 1.5f);
    }

    public void soundBtnClick(){
        sound.play(5, 1, 1, 1, 0, 1);
    }
}
