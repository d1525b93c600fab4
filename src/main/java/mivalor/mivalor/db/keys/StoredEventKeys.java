/*
 * Keys that pair a stored program id with an event id.
 */
package mivalor.mivalor.db.keys;

public interface StoredEventKeys
{

    public static final String KEY_PROGRAM_ID = "program_id";

    public static final String KEY_EVENT_ID = "event_id";
}
