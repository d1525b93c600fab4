/*
 * Runs one HTTP request as a Runnable and reports the outcome to a ConnectionCallback. run fetches
 * the response through processRequest, reads the body, screens it with validJson for error codes
 * and error fields, then hands it to processResponse, which passes either the raw string or a
 * parsed JsonElement to success. The failure paths shown call error instead. The tag set by setTag
 * goes onto the OkHttp request so ConnectionPool can cancel calls by tag, and run ends by telling
 * the pool this connection finished.
 */
package mivalor.mivalor.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import mivalor.mivalor.App;
import mivalor.mivalor.utils.logging.HL;
import mivalor.mivalor.utils.logging.L;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class BaseConnection implements Runnable {
    public static final String TAG = BaseConnection.class.getName();

    public static final String GET = "get";
    public static final String POST = "post";
    public static final String DELETE = "delete";
    public static final int ERROR_CODE_IN_RESPONSE = 104;

    protected static final Gson gson = new Gson();

    protected String method;
    protected ConnectionCallback mCallback;
    protected Map<String, String> mRequestArgs;
    protected Object mTag = null;
    /** What the pool queued for this connection, so that stopConnections can take it off the queue. */
    Future<?> mFuture;
    protected String mUrl;
    /**
     * Element class taken from the callback's type argument in the constructor; for a callback
     * typed with List<X> it is X.
     */
    protected Class callbackGeneric;
    protected boolean isGenericListClass = false;

    protected boolean mEnableSerialization = false;

    public BaseConnection(String method, String requestUrl, Map<String, String> args,
                          ConnectionCallback callback, boolean enableSerialization) {
        this.method = method;
        mCallback = callback;
        mRequestArgs = args;
        mUrl = requestUrl;
        mEnableSerialization = enableSerialization;
        HL.d(TAG, "args = " + (mRequestArgs != null ? mRequestArgs.toString(): "null"));
        if (mEnableSerialization) {
            // Reads the type argument of the callback class's first directly implemented
            // interface, so with serialization on the callback must be non-null and implement a
            // parameterized interface itself, e.g. new ConnectionCallback<JsonElement>() {...}, or
            // the cast fails.
            ParameterizedType t = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
            // A nested generic such as List<X> marks the result as a list and keeps X; a plain
            // class argument is kept as is.
            if (t.getActualTypeArguments()[0] instanceof ParameterizedType) {
                ParameterizedType generic = (ParameterizedType) t.getActualTypeArguments()[0];
                isGenericListClass = true;
                callbackGeneric = (Class) generic.getActualTypeArguments()[0];
            } else callbackGeneric = (Class) t.getActualTypeArguments()[0];
        }
    }

    @Override
    public void run() {
        Response response = null;

        try {
            response = processRequest();
            HL.d(TAG, "done processing post, got " + (response != null ? response.message() : null));
            // A null response means processRequest already reported the IOException to the
            // callback; validResponse is a subclass hook and the base accepts every response.
            if ((response != null) && validResponse(response)) {
                // body().string() reads the whole body and can throw IOException, which is caught
                // below.
                String responseJson = response.body().string();

                // When validJson returns false it has already called error, so nothing more is
                // reported here.
                if (validJson(responseJson)) {
                    processResponse(response, responseJson);
                } else {
                    HL.e(TAG, "non-valid json");
                    HL.d(TAG, "response = " + " " + responseJson);
                }
            } else {
                HL.e(TAG, "null response");
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCallback.error("error parsing");
            HL.e(TAG, "Error processing response with message" + e.getMessage());
        }

        // Reached after success, a rejected body or a caught IOException, so in each of those
        // cases the pool drops this connection from its tag's list.
        ConnectionPool.get().notifyFinished(this, mTag);
    }

    protected boolean validResponse(Response response) {
        return true;
    }

    protected void processResponse(Response response, String json) throws IOException {
        HL.d(TAG, "processResponse, json = " + json);
        if (mEnableSerialization) {
            // Only the parsed JsonElement is passed on; callbackGeneric and isGenericListClass are
            // not read here.
            JsonElement jObj = new JsonParser().parse(json);
            mCallback.success(jObj);
        } else {
            mCallback.success(json);
        }
    }

    protected Response processRequest() {
        HL.d(TAG, "start processing post " + mUrl);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (mRequestArgs != null)
            for (Map.Entry<String, String> entry : mRequestArgs.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        // Adds a fixed field so the form body has at least one entry even when mRequestArgs is
        // null or empty.
        builder.add("empty", "param");
        RequestBody reqBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder()
                .url(mUrl).addHeader("user-agent", System.getProperty("http.agent"));
        // GET sends no body, so the args are dropped; a method string other than the three
        // constants leaves the builder at its default GET.
        if (method.equals(GET)) {
            reqBuilder.get();
        } else if (method.equals(POST)) {

            reqBuilder.post(reqBody);
        } else if (method.equals(DELETE)) {
            reqBuilder.delete(reqBody);
        }
        // The tag must be on the request, since ConnectionPool.stopConnections cancels in-flight
        // calls with client.cancel(tag).
        Request request = reqBuilder.tag(mTag).build();

        Response response = null;
        try {
            OkHttpClient client = App.getHttpClient();
            response = client.newCall(request).execute();
        } catch (IOException e) {
            HL.e(TAG, "error executing POST request: " + e.getMessage());
            if (mCallback != null) {
                mCallback.error(e.getMessage());
            }
        }

        return response;
    }

    protected boolean validJson(String json) {
        HL.d(TAG, "validate json " + json);
        // An empty or null body skips all checks and counts as valid.
        if (!TextUtils.isEmpty(json)) {
            try {
                JsonElement e = new JsonParser().parse(json);
                // Only a top-level object is inspected; an array or primitive passes unchecked.
                if (e instanceof JsonObject) {
                    JsonObject obj = (JsonObject) e;
                    if (obj.has("code")) {
                        int code = obj.get("code").getAsInt();
                        L.d(TAG, "code = " + code);
                        // For example, code 404 or 104 is an error, while 200 or 399 is not. Its
                        // "msg" string is the message; without one, the body itself is.
                        if (code >= 400 || code == ERROR_CODE_IN_RESPONSE) {
                            String errorMessage = obj.has("msg") ? obj.get("msg").getAsString() : json;
                            mCallback.error(errorMessage);
                            return false;
                        }
                    }
                    // An "error" key holding JSON null counts as no error; any other value fails.
                    // Example: {"error":null} passes, while {"error":"x","msg":"Bad"} reports Bad.
                    if (obj.has("error")) {
                        HL.d(TAG, "object " + obj.toString() + " has error  " + obj.get("error"));
                        if (!obj.get("error").equals(JsonNull.INSTANCE)) {
                            String errorMessage = obj.has("msg") ? obj.get("msg").getAsString() : json;
                            mCallback.error(errorMessage);
                            return false;
                        }
                    } else if (obj.has("errors")) {
                        HL.d(TAG, "object " + obj.toString() + " has error  " + obj.get("errors"));
                        if (!obj.get("errors").equals(JsonNull.INSTANCE)) {
                            String errorMessage = obj.getAsJsonArray("errors").get(0)
                                    .getAsJsonObject().get("msg").getAsString();
                            mCallback.error(errorMessage);
                            return false;
                        }
                    }
                }
            } catch (JsonSyntaxException se) {
                se.printStackTrace();
                mCallback.error(json);
                return false;
            }
        }
        return true;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    @Override
    public boolean equals(Object o) {
        // Lets a BaseConnection match the FutureTask an ExecutorService wraps it in: reflection
        // reads the task's callable field, then that adapter's task field, and the connection
        // found is compared by identity through super.equals.
        if (o instanceof FutureTask) {
            FutureTask task = (FutureTask) o;
            try {
                Field fi = task.getClass().getDeclaredField("callable");
                fi.setAccessible(true);
                Object adapter = fi.get(o);
                Field f = adapter.getClass().getDeclaredField("task");
                f.setAccessible(true);
                BaseConnection c = (BaseConnection)f.get(adapter);
                return equals(c);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return super.equals(o);
    }
}
