package mivalor.mivalor.onair;

/**
 * Receives the clicks of {@link ChannelsCursorAdapter}'s rows.
 */
public interface ChannelsAdapterCallback {

    /**
     * The arrow of a default row was tapped: show the channel's info.
     */
    void onWantsToGoNext(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder);

    /**
     * The add action of a swiped row was tapped for a channel that is not in the sequences.
     */
    void onWantsToAddToSequence(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder);

    /**
     * The delete action of a swiped row was tapped for a channel that is in the sequences.
     */
    void onWantsToDeleteFromSequence(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder);

    /**
     * A default row was tapped: play the channel.
     */
    void onItemClick(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder);

    /**
     * The cancel part of a swiped row was tapped.
     */
    void onCancelClick(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder);
}
