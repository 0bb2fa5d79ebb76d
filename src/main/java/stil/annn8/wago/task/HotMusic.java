/*
 * Carries one chart entry's song title and artist, as HotMusicTask reads them.
 */
package stil.annn8.wago.task;

/**
 * One song of the hot chart.
 */
public class HotMusic {
	public String mSong;
	public String mArtist;
}
