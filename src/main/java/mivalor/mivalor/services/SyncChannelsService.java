/*
 * Pulls three server lists (on-air channels, sequences and stages) and writes each element into
 * its own content-provider table. Every sync method parses each array element with the Channel
 * constructor, so all three tables receive the same ContentValues shape from
 * Channel.toContentValues. The three requests are independent and can be called in any order.
 * Errors are only logged, and existing rows are not cleared here.
 */
package mivalor.mivalor.services;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.utils.logging.L;

public class SyncChannelsService {
    public static final String TAG = SyncChannelsService.class.getSimpleName();

    private Context mContext;

    public SyncChannelsService(Context context) {
        mContext = context;
    }

    public void syncOnAir() {
        RequestUtil.OnAir.withTag(TAG).getOnAirChannels(new ConnectionCallback<JsonArray>() {
            @Override
            public void success(JsonArray responseEntity) {
                L.d(TAG, "success " + responseEntity);
                // A null array is ignored. Every element must be a JSON object, because Gson's
                // getAsJsonObject throws on anything else.
                if (responseEntity != null) {
                    for (int i = 0; i < responseEntity.size(); i++) {
                        JsonObject s = responseEntity.get(i).getAsJsonObject();
                        Channel c = new Channel(s);
                        mContext.getContentResolver().insert(Tables.ChannelsColumns.CONTENT_URI, c.toContentValues());
                    }
                }
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "failure " + errorCode);
            }
        });
    }

    public void syncSequences() {
        RequestUtil.ImpulsiveSequences.withTag(TAG).getSequences(new ConnectionCallback<JsonArray>() {
            @Override
            public void success(JsonArray responseEntity) {
                L.d(TAG, "success " + responseEntity);
                if (responseEntity != null) {
                    for (int i = 0; i < responseEntity.size(); i++) {
                        JsonObject s = responseEntity.get(i).getAsJsonObject();
                        Channel c = new Channel(s);
                        // Sequences reuse the Channel model but are written to the sequences
                        // table, not the channels table.
                        mContext.getContentResolver().insert(Tables.SequencesColumns.CONTENT_URI, c.toContentValues());
                    }
                }
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "failure " + errorCode);
            }
        });
    }

    public void syncStages() {
        RequestUtil.Stages.withTag(TAG).getStages(new ConnectionCallback<JsonArray>() {
            @Override
            public void success(JsonArray responseEntity) {
                L.d(TAG, "success " + responseEntity);
                if (responseEntity != null) {
                    for (int i = 0; i < responseEntity.size(); i++) {
                        JsonObject s = responseEntity.get(i).getAsJsonObject();
                        Channel stage = new Channel(s);
                        // Logs the parsed stage as re-serialized by toJson, so the log shows what
                        // Channel kept from the response rather than the raw element.
                        L.d(TAG, "stage = " + stage.toJson().toString());
                        mContext.getContentResolver().insert(Tables.StagesColumn.CONTENT_URI, stage.toContentValues());
                    }
                }
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "failure " + errorCode);
            }
        });
    }

}
