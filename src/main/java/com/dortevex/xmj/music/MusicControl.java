/*
 * Lists the playback commands that LocalMusicService's binder implements and LocalMusic hands out;
 * each call delegates to the service, and setModel also saves the mode.
 */
package com.dortevex.xmj.music;

import android.media.MediaPlayer;
import android.os.Bundle;

import java.util.List;

public interface MusicControl {

	 void play(int paramInt);

	 void next();

	 void previous();

	 void onPause();

	 void stop();

	 void resume();

	 void visualizer(MediaPlayer paramMediaPlayer);

	 void setMusicList(List<Bundle> paramList);

	 List<Bundle> getMusicList();

	 boolean getPlaystatus();

	 void changSeekBar(int paramInt);

	 void continueMusic(int paramInt, String paramString, int mlength);

	 void setModel(int model);

	 List<String> getWorkList();

	 List<Integer> getTimeList();

	 List<LrcContent> getLrcList();
}
