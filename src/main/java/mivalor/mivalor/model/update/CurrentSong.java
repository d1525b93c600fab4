/*
 * Models the song that is playing now: adds an id, an optional duration and playback position and
 * a display title to Song, and can become a FavoriteSong.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonObject;

import mivalor.mivalor.utils.logging.L;

public class CurrentSong extends Song
{
	public int mId, mDuration, mCurrentPosition;

	public String mTitleToShow;

	public CurrentSong(String songTitle, String songArtist, String songYear)
	{
	}

	public CurrentSong(JsonObject json)
	{
		super(json);
		mId = json.get("id").getAsInt();

		// A missing duration or current_pos leaves that field at 0.
		if (json.has("duration"))
			mDuration = json.get("duration").getAsInt();
		if (json.has("current_pos"))
			mCurrentPosition = json.get("current_pos").getAsInt();

		// With year 1999, the title "Hits 1999" becomes "Hits", because five characters are cut: a
		// space and four digits.
		mTitleToShow = mSong;
		// strip a trailing " <year>" from the title
		if (mYear != 0)
			if (mSong.endsWith("" + mYear))
				mTitleToShow = mSong.substring(0, mSong.length() - 5);

		L.d("PlayerService", "song created");
	}

	/**
	 * Copies the id, title, singer, year and covers; channel stays null and the stage flag false.
	 */
	public FavoriteSong toFavoriteSong()
	{
		FavoriteSong song = new FavoriteSong();
		song.mId = mId;
		song.mCoverLarge = mCoverLarge;
		song.mCoverMedium = mCoverMedium;
		song.mCoverSmall = mCoverSmall;
		song.mSong = mSong;
		song.mSinger = mSinger;
		song.mYear = mYear;
		return song;
	}
}
