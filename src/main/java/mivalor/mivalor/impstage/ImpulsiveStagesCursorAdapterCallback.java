/*
 * Receives row actions from the stage list adapter: delete from a swiped row, the next button and
 * item taps.
 */
package mivalor.mivalor.impstage;

public interface ImpulsiveStagesCursorAdapterCallback {
    void onWantsToDelete(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder holder);

    void onWantsToGoNext(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder holder);

    void onItemClick(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder holder);
}
