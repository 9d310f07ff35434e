/*
 * Stand-in for the binder interface of the com.android.music music player's MediaPlaybackService,
 * with only the calls that ImageOp and Openwin make to pause it. Debian's aidl compiles it in the build.
 */
package com.android.music;

interface IMediaPlaybackService {
	boolean isPlaying();
	void stop();
	void pause();
	String getTrackName();
	String getArtistName();
}
