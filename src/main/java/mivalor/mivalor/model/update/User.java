/*
 * Holds account details parsed from a Gson object or a JSON string and written back by
 * toJsonObject() under the same keys. The id, email and both names are required. bitrate, is_pro
 * and expires_in are optional and stay 0 or false when absent. Equality covers every field except
 * expiresIn, and nameEquals compares names only.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivalor.mivalor.model.Keys.UserKeys;
import mivalor.mivalor.utils.logging.L;

public class User implements UserKeys
{
	public long id, expiresIn;
	public String email, firstName, lastName;
	public int bitrate;
	public boolean isPro;

	public static final String TAG = User.class.getSimpleName();

	public User(JsonObject json)
	{
		L.d(TAG, "start creating user");
		id = json.get("id").getAsLong();
		email = json.get("email").getAsString();
		firstName = json.get("first_name").getAsString();
		lastName = json.get("last_name").getAsString();
		if (json.has("bitrate"))
			bitrate = json.get("bitrate").getAsInt();
		if (json.has("is_pro"))
			isPro = json.get("is_pro").getAsBoolean();
		if (json.has("expires_in"))
			expiresIn = json.get("expires_in").getAsLong();
		// Logs the user by serialising it again, so every field appears, including optional ones
		// left at their defaults.
		L.d(TAG, "user = " + toJsonObject().toString());
	}

	public JsonObject toJsonObject()
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("id", id);
		obj.addProperty("email", email);
		obj.addProperty("first_name", firstName);
		obj.addProperty("last_name", lastName);
		obj.addProperty("bitrate", bitrate);
		obj.addProperty("is_pro", isPro);
		obj.addProperty("expires_in", expiresIn);
		return obj;
	}

	/**
	 * Null or empty input gives null. Any other text must parse as a JSON object, or the parse
	 * throws.
	 */
	public static User getFromString(String info)
	{
		User user = null;
		if (info != null && !info.isEmpty())
		{
			JsonParser parser = new JsonParser();
			JsonElement e = parser.parse(info);
			user = new User(e.getAsJsonObject());
		}
		return user;
	}

	/**
	 * Compares every field except expiresIn; null gives false.
	 */
	public boolean equals(User user)
	{
		return user != null
			&& this.id == user.id
			&& this.email.equals(user.email)
			&& this.firstName.equals(user.firstName)
			&& this.lastName.equals(user.lastName)
			&& this.bitrate == user.bitrate
			&& this.isPro == user.isPro;
	}

	public boolean nameEquals(User user)
	{
		return user != null
				&& this.firstName.equals(user.firstName)
				&& this.lastName.equals(user.lastName);
	}
}
