/*
 * Models a song from the play history, keeping its played value as a string.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonObject;

public class LastSong extends Song
{
	public String mPlayed;

	public LastSong(JsonObject json)
	{
		super(json);
		mPlayed = json.get("played").getAsString();
	}
}
