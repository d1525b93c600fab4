/*
 * Models a song saved as a favourite, with an id, a channel name and a stage flag. It is built
 * from a Gson object, from a database row or field by field, and is written back as ContentValues
 * under the same column names the cursor constructor reads.
 */
package mivalor.mivalor.model.update;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import mivalor.mivalor.favorites.FavoritesAdapterItemInterface;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;
import java.util.List;

public class FavoriteSong extends Song implements FavoritesAdapterItemInterface
{
	public int mId;
	public String mChannel;
	public boolean mIsStageChannel;

	public static final String TAG = FavoriteSong.class.getSimpleName();

	public FavoriteSong()
	{

	}


	public FavoriteSong(JsonObject json)
	{
		super(json);
		mId = json.get("id").getAsInt();
		mChannel = json.get("channel").getAsString();
		mIsStageChannel = json.get("is_stage_channel").getAsBoolean();
	}

	/**
	 * Reads the current row. Year is not a column here, so mYear stays 0, and any non-zero
	 * is_stage_channel counts as true.
	 */
	public FavoriteSong(Cursor c)
	{
		mId = c.getInt(c.getColumnIndex("id"));
		mChannel = c.getString(c.getColumnIndex("channel"));
		mSinger = c.getString(c.getColumnIndex("singer"));
		mSong = c.getString(c.getColumnIndex("song"));
		mIsStageChannel = (c.getInt(c.getColumnIndex("is_stage_channel")) == 0) ?
			false : true;

		mCoverSmall =  c.getString(c.getColumnIndex("img_100"));
		mCoverMedium = c.getString(c.getColumnIndex("img_150"));
		mCoverLarge = c.getString(c.getColumnIndex("img_600"));
	}

	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();

		cv.put("id", mId);
		cv.put("channel", mChannel);
		cv.put("singer", mSinger);
		cv.put("song", mSong);
		cv.put("is_stage_channel", mIsStageChannel);
		cv.put("img_100", mCoverSmall);
		cv.put("img_150", mCoverMedium);
		cv.put("img_600", mCoverLarge);

		return cv;
	}

	/**
	 * Returns null for a null or closed cursor and an empty list for zero rows. It moves the
	 * cursor from its first row to past its last, so callers cannot rely on its position
	 * afterwards.
	 */
	public static List<FavoriteSong> listFromCursor(Cursor c)
	{
		List<FavoriteSong> list = null;
		if (c != null && !c.isClosed())
		{
			list = new ArrayList<>();
			c.moveToFirst();

			for (int i = 0; i < c.getCount(); ++i)
			{
				FavoriteSong song = new FavoriteSong(c);
				L.d(TAG, "song ID = " + song.mId);
				list.add(song);
				c.moveToNext();
			}
		}
		return list;
	}

	@Override
	public boolean isRealItem()
	{
		return true;
	}
}
