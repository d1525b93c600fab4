/*
 * Maps one channel between a database cursor row, a Gson object, ContentValues and JSON, using the
 * same key names in every direction. Both constructors pass mColor to Color.parseColor and keep
 * the result in mColorInteger, so a colour string Android cannot parse makes construction throw.
 * The object also builds its image URL from RequestUtil.ROOT and starts a song-info request for
 * its own id.
 */
package mivalor.mivalor.model.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.google.gson.JsonObject;

import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.keys.ChannelsKeys;
import mivalor.mivalor.playertest.PlayerService;

public class Channel implements ChannelsKeys
{
	public int mId, mPosition;
	public String mName, mImg, mDescription, mPlayUrl, mColor, mAlias;
	public boolean mIsInSequence = false;

	public int mColorInteger;

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first; in the in_is
	 * column only the integer 1 counts as true.
	 */
	public Channel(Cursor c)
	{
		mId = c.getInt(c.getColumnIndex("id"));
		mName = c.getString(c.getColumnIndex("name"));
		mImg = c.getString(c.getColumnIndex("img"));
		mPosition = c.getInt(c.getColumnIndex("position"));
		mDescription = c.getString(c.getColumnIndex("description"));
		mPlayUrl = c.getString(c.getColumnIndex("play_url"));
		mIsInSequence = (c.getInt(c.getColumnIndex("in_is")) == 1) ? true : false;
		mColor = c.getString(c.getColumnIndex("color"));
		mAlias = c.getString(c.getColumnIndex("alias"));

		mColorInteger = Color.parseColor(mColor);
	}

	public Channel(JsonObject json)
	{
		mId = json.get("id").getAsInt();
		mName = json.get("name").getAsString();
		mImg = json.get("img").getAsString();
		mPosition =  json.get("position").getAsInt();
		mDescription = json.get("description").getAsString();
		mPlayUrl = json.get("play_url").getAsString();
		mColor = json.get("color").getAsString();

		mColorInteger = Color.parseColor(mColor);

		if (json.has("in_is"))
			mIsInSequence = json.get("in_is").getAsBoolean();
		else
			mIsInSequence = true; // a missing flag counts as a sequence channel

		mAlias = json.get("alias").getAsString();
	}

	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();

		cv.put("id", mId);
		cv.put("name", mName);
		cv.put("description", mDescription);
		cv.put("img", mImg);
		cv.put("play_url", mPlayUrl);
		cv.put("position", mPosition);
		// The flag is stored as a boolean, which the cursor constructor later reads back as an
		// integer compared with 1.
		cv.put("in_is", mIsInSequence);
		cv.put("color", mColor);
		cv.put("alias", mAlias);

		return cv;
	}

	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.addProperty("id", mId);
		json.addProperty("description", mDescription);
		json.addProperty("img", mImg);
		json.addProperty("name", mName);
		json.addProperty("play_url", mPlayUrl);
		json.addProperty("position", mPosition);
		json.addProperty("color", mColor);
		json.addProperty("in_is", mIsInSequence);
		json.addProperty("alias", mAlias);
		return json;
	}

	private static final String TEST_PREFIX = "external";

	/**
	 * True when the stored image path contains the TEST_PREFIX text anywhere, not only at its
	 * start.
	 */
	public boolean hasNewImage()
	{
		if (mImg.contains(TEST_PREFIX))
			return true;
		return false;
	}

	public String getImageUrl()
	{
		return RequestUtil.ROOT + mImg;
	}

	public void getSongUrl(ConnectionCallback mCallback)
	{
		// Asks for song info for this channel's id; the result arrives through the given callback,
		// not as a return value.
		RequestUtil.ImpulsiveSequences.withTag(PlayerService.LOG_TAG).getSequenceSongInfo(mId, mCallback);
	}

	/**
	 * Channels match on id alone, whatever their other fields hold; null gives false.
	 */
	public boolean equals(Channel c)
	{
		boolean res = true;
		if (c == null || mId != c.mId)
			res = false;

		return res;
	}
}
