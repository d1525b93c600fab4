/*
 * Holds one programme slot in a weekly schedule, with days numbered 1 to 7 because isNow()
 * compares them with Calendar.DAY_OF_WEEK. A static block reads the device's offset from GMT once,
 * when the class loads. When asked to fix times, the JSON constructor adds one to the day and
 * moves hours and minutes by that offset, wrapping days across the week. The other methods report
 * whether the slot is on now, how it orders against another slot, its next start and end instants
 * and its length, treating an end hour below the start hour as crossing midnight.
 */
package mivalor.mivalor.model.update;

import com.google.gson.JsonObject;

import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.model.Keys.ScheduleKeys;
import mivalor.mivalor.utils.logging.L;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleElement implements ScheduleKeys
{
	public int mId, mDay;
	public int mStartHour, mEndHour, mStartMinute, mEndMinute, mProgramDate;
	public String mDescription, mName, mAuthor, mImg;
	public boolean mIsOnStage;

	/**
	 * Device offset from GMT in milliseconds, set in the static block and read by fixTimeZone().
	 */
	public static long tzOffset;

	public static final String TAG = ScheduleElement.class.getSimpleName();

	/**
	 * Applies the minutes and hours of the offset separately. Java's remainder keeps the sign, so
	 * for -330 minutes minMin is -30 and minHours is -5: a 02:10 start becomes 01:40, then hour
	 * -4, which wraps to 20:40 on the previous day.
	 */
	private void fixTimeZone()
	{
			int fullOffsetMin = (int)(tzOffset / 1000 / 60);

			int minMin = fullOffsetMin % 60;
			int minHours = (fullOffsetMin - minMin)/60;

			if (minMin != 0)
			{
				mStartMinute += minMin;
				if (mStartMinute >= 60)
				{
					mStartHour += 1;
					mStartMinute -= 60;
				}
				if (mStartMinute < 0)
				{
					mStartHour -= 1;
					mStartMinute += 60;
				}

				mEndMinute += minMin;
				if (mEndMinute >= 60)
				{
					mEndHour += 1;
					mEndMinute -= 60;
				}
				if (mEndMinute < 0)
				{
					mEndHour -= 1;
					mEndMinute += 60;
				}
			}

			mStartHour += minHours;
			mEndHour += minHours;

			// With a +3 hour offset, a 22:30 start on day 7 becomes 25:30, then 01:30 on day 8,
			// which the check below wraps to day 1. Only the start hour moves the day.
			if (mStartHour >= 24)
			{
				mStartHour -= 24;
				mDay += 1;
			}
			if (mStartHour < 0)
			{
				mStartHour += 24;
				mDay -= 1;
			}
			if (mEndHour >= 24)
			{
				mEndHour -= 24;
			}
			if (mEndHour < 0)
			{
				mEndHour += 24;
			}

			if (mDay == 8)
				mDay = 1;
			if (mDay == 0)
				mDay = 7;

	}

	public ScheduleElement() { }

	public ScheduleElement(JsonObject e, boolean needFix)
	{
		mId = e.get("id").getAsInt();
		mDescription = e.get("description").getAsString();
		mDay = e.get("day").getAsInt();
		mName = e.get("name").getAsString();
		// A JSON null author is stored as the string "null", and toJson() writes that string back
		// out.
		mAuthor = (!e.get("author").isJsonNull())
				? e.get("author").getAsString() : "null";
		mStartHour = e.get("start_hour").getAsInt();
		mEndHour = e.get("end_hour").getAsInt();
		mStartMinute = e.get("start_minute").getAsInt();
		mEndMinute = e.get("end_minute").getAsInt();
		// A null program_date becomes -1, and a null img becomes an empty string.
		mProgramDate = (e.get("program_date").isJsonNull()) ? -1 : e.get("program_date").getAsInt();
		mIsOnStage = e.get("is_on_stage").getAsBoolean();
		mImg = (e.get("img").isJsonNull()) ? "" : e.get("img").getAsString();

		if (needFix)
		{
			if (mName.contains("ESSENTIAL IMPULSES"))
				L.d(TAG, "DEBUG HERE");

			// A day 7 becomes 8 here; fixTimeZone() wraps it to 1 even when the offset is zero.
			mDay++;
			fixTimeZone();
		}
	}

	public JsonObject toJson()
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("id", mId);
		obj.addProperty("description", mDescription);
		obj.addProperty("day", mDay);
		obj.addProperty("author", mAuthor);
		obj.addProperty("start_hour", mStartHour);
		obj.addProperty("end_hour", mEndHour);
		obj.addProperty("start_minute", mStartMinute);
		obj.addProperty("end_minute", mEndMinute);
		obj.addProperty("program_date", mProgramDate);
		obj.addProperty("is_on_stage", mIsOnStage);
		obj.addProperty("img", mImg);
		obj.addProperty("name", mName);

		return obj;
	}

	/**
	 * A slot is current when the time falls in [start, end) on its own day, or after its start
	 * when it crosses midnight. On the following day, only a slot whose start hour is after its
	 * end hour, i.e. one that crossed midnight, can still be current.
	 */
	public boolean isNow(int currDay, int currH, int currM)
	{
		boolean res;
		if (mDay == currDay)
			res = (mStartHour < currH || (mStartHour == currH && mStartMinute <= currM))
					&&
				(mStartHour > mEndHour || mEndHour > currH || (mEndHour == currH && mEndMinute > currM));
		else
		{
			// Example: a slot on day 3 from 23:00 to 01:00 is current on day 4 at 00:30, since 4
			// equals mDay + 1, 23 > 1 and 1 > 0. A slot on day 7 carries over to day 1.
			res = ((mDay + 1) == 8 && currDay == 1 || (mDay + 1) == currDay)
					&& mStartHour > mEndHour &&
					(mEndHour > currH || (mEndHour == currH && mEndMinute > currM));
		}
		return res;
	}

	/**
	 * Uses the device's current day, hour and minute in the default time zone.
	 */
	public boolean isNow()
	{
		Calendar c = Calendar.getInstance();
		int d = c.get(Calendar.DAY_OF_WEEK);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		return isNow(d, h, m);
	}

	/**
	 * Orders by day, then start hour, then start minute; end times play no part.
	 */
	public boolean earlierThan(ScheduleElement e)
	{
		return mDay < e.mDay ||
				(mDay == e.mDay && mStartHour < e.mStartHour) ||
				(mDay == e.mDay && mStartHour == e.mStartHour && mStartMinute < e.mStartMinute);
	}

	/**
	 * The negation of earlierThan, so a slot with the same start as e also counts as later.
	 */
	public boolean laterThan(ScheduleElement e)
	{
		return !earlierThan(e);
	}

	/**
	 * Returns the next start instant. If the start has already passed this week, the calendar
	 * moves seven days ahead before the day, hour and minute are set. A start within the current
	 * minute still counts as not yet passed.
	 */
	public long getMillis()
	{
		Calendar c = Calendar.getInstance();
		int dOw = c.get(Calendar.DAY_OF_WEEK);
		int hOd = c.get(Calendar.HOUR_OF_DAY);
		int mOh = c.get(Calendar.MINUTE);

		if (dOw > mDay || (dOw == mDay && hOd > mStartHour) || (dOw == mDay && hOd ==
				mStartHour && mOh > mStartMinute))
			c.add(Calendar.DAY_OF_YEAR, 7);

		c.set(Calendar.HOUR_OF_DAY, mStartHour);
		c.set(Calendar.MINUTE, mStartMinute);
		c.set(Calendar.DAY_OF_WEEK, mDay);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public long getMillisEnd()
	{
		Calendar c = Calendar.getInstance();
		int dOw = c.get(Calendar.DAY_OF_WEEK);
		int hOd = c.get(Calendar.HOUR_OF_DAY);
		int mOh = c.get(Calendar.MINUTE);
		// A slot whose end hour is below its start hour ends on the next day, and day 7 wraps to
		// 1.
		int endDay = mDay;
		if (mEndHour < mStartHour)
		{
			endDay++;
			if (endDay == 8)
				endDay = 1;
		}

		// Moves a week ahead when the end day is earlier in the week than today, when today is day
		// 1 and the end falls on another day, or when the slot ends today but began on an earlier
		// day.
		if (dOw > endDay || (dOw == 1 && endDay != 1) || (endDay == dOw && mDay != dOw))
			c.add(Calendar.DAY_OF_YEAR, 7);

		c.set(Calendar.HOUR_OF_DAY, mEndHour);
		c.set(Calendar.MINUTE, mEndMinute);
		c.set(Calendar.DAY_OF_WEEK, endDay);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Example 22:30 to 01:15: start is 1350 minutes, end is 60 × 25 + 15 = 1515, so 165 minutes or
	 * 9,900,000 ms. The arithmetic is done in int and then widened to long.
	 */
	public long getDurationInMillis()
	{
		int startTime = 60 * mStartHour + mStartMinute;
		int endTime = 60 * ((mStartHour > mEndHour) ? mEndHour + 24 : mEndHour) + mEndMinute;

		return (endTime - startTime) * 60 * 1000;
	}

	public String getImageUrl()
	{
		return RequestUtil.SCHEDULE_URL_ROOT + mImg;
	}

	/**
	 * Takes the default zone's offset at the current instant, including any daylight-saving shift
	 * in force when the class loads.
	 */
	static
	{
		L.d(TAG, "timezone = " + TimeZone.getDefault());

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currTime = cal.getTime();

		long millis = TimeZone.getDefault().getOffset(currTime.getTime());
		tzOffset = millis;

		L.d(TAG, "tz offset millis = " + millis);
	}
}
