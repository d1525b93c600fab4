/*
 * Models a chart song with its position. A position that cannot be read is logged and leaves
 * mPosition at 0.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonObject;

import mivalor.mivalor.utils.logging.L;

public class TopSong extends Song
{
	public int mPosition;

	public TopSong(JsonObject json)
	{
		super(json);
		if (json != null)
			try
			{
				mPosition = json.get("position").getAsInt();
			}
			catch (Exception e)
			{
				L.e("ERROR", "ex at "+json);
			}
	}
}
