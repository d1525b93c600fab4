package mivalor.mivalor.impsequences;

/**
 * Receives click events from the view holders of {@link ImpulsiveSequencesCursorAdapter}.
 */
public interface ImpulsiveSequencesCursorAdapterCallback {
    /**
     * Sent when the container of a default row is tapped.
     */
    void onItemClick(ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder holder);

    /**
     * Sent after onCancelClick when a swiped row's button is tapped.
     */
    void onWantsToDelete(ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder holder);

    void onCancelClick(ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder holder);
}
