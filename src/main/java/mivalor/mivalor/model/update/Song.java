/*
 * Base for the song models: reads the title, singer, optional year and three cover URLs from the
 * shared JSON layout. A null song becomes the string "null", a missing or null year leaves mYear
 * at 0, and the cover object must be present.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonObject;

import mivalor.mivalor.model.Keys.SongKeys;

public abstract class Song implements SongKeys
{
	public String mSinger, mSong, mCoverSmall, mCoverMedium, mCoverLarge;
	public int mYear = 0;

	protected Song()
	{

	}


	public Song(JsonObject json)
	{
		if (json.get("song").isJsonNull())
			mSong = "null";
		else
			mSong = json.get("song").getAsString();
		mSinger = json.get("singer").getAsString();

		if (json.has("year") && !json.get("year").isJsonNull())
			mYear = json.get("year").getAsInt();

		JsonObject covers = json.get("cover").getAsJsonObject();
		mCoverSmall = covers.get("img_100").getAsString();
		mCoverMedium = covers.get("img_150").getAsString();
		mCoverLarge = covers.get("img_600").getAsString();
	}



}
