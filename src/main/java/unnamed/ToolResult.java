/*
 * Builds tool results that serialize to a JSON object with a content array, a copied
 * structuredContent object, isError and an optional errorCode. The content array holds one text
 * block and at most one image block. Factory methods create success results and error results;
 * error results put errorCode, resultKnown and message into structuredContent. toJson returns the
 * serialized PHONE_RESULT_TOO_LARGE error in place of any output over 540 KiB. As a
 * ConnectionCallback, the class posts work to a GoogleApiManager handler and completes the waiter
 * stored under its CacheKey.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The (GoogleApiManager, ServiceClient, CacheKey) constructor reuses the fields for a connection callback.
public final class ToolResult implements ConnectionCallback {
    /**
     * Field types depend on the constructor; the casts in toJson and withImage assume the
     * six-argument one.
     */
    public final Object structuredContent;
    public Object mimeType;
    public Object imageData;
    public boolean isError;
    public final Object text;
    public final Object errorCode;
    
    public ToolResult(final GoogleApiManager source, final ServiceClient client, final CacheKey key) {
        this.structuredContent = source;
        this.mimeType = null;
        this.imageData = null;
        this.isError = false;
        this.text = client;
        this.errorCode = key;
    }
    
    /**
     * Same as errorResultWithKnown with resultKnown true. The message serves both as the text
     * block and inside structuredContent, and the empty image fields keep toJson from adding an
     * image block.
     */
    public static ToolResult errorResult(final String errorCode, final String message) {
        final JSONObject details = new JSONObject();
        try {
            details.put("errorCode", errorCode).put("resultKnown", true).put("message", message);
        }
        catch (final JSONException ex) {
            Guards.throwIllegalStatePlain("PHONE_RESULT_JSON_FAILED");
            return null;
        }
        return new ToolResult(message, details, true, errorCode, "", "");
    }
    
    public static ToolResult errorResultWithKnown(final String errorCode, final String message, final boolean resultKnown) {
        final JSONObject details = new JSONObject();
        try {
            details.put("errorCode", errorCode).put("resultKnown", resultKnown).put("message", message);
        }
        catch (final JSONException ex) {
            Guards.throwIllegalStatePlain("PHONE_RESULT_JSON_FAILED");
            return null;
        }
        return new ToolResult(message, details, true, errorCode, "", "");
    }
    
    public static ToolResult successResult(final String text, final JSONObject jsonObject) {
        return new ToolResult(text, jsonObject, false, "", "", "");
    }
    
    /**
     * The casts assume the six-argument constructor, which made text, errorCode and mimeType
     * non-null.
     */
    public JSONObject toJson() {
        final String code = (String)this.errorCode;
        final String data = (String)this.imageData;
        try {
            final JSONObject textBlock = new JSONObject().put("type", "text").put("text", (String)this.text);
            final JSONArray content = new JSONArray().put(textBlock);
            // Factory results store "" as image data, so they serialize with the text block only;
            // withImage sets the data.
            if (!data.isEmpty()) {
                content.put(new JSONObject().put("type", "image").put("mimeType", (String)this.mimeType).put("data", data));
            }
            // structuredContent is copied again through a string round trip, so changes to the
            // returned JSON do not reach this object.
            final JSONObject result = new JSONObject().put("content", content).put("structuredContent", new JSONObject(((JSONObject)this.structuredContent).toString())).put("isError", this.isError);
            if (!code.isEmpty()) {
                result.put("errorCode", code);
            }
            // The limit is 540 * 1024 = 552,960 UTF-8 bytes over the whole serialized object,
            // image data included. The replacement error result is short text, so its own toJson
            // stays under the limit.
            if (result.toString().getBytes(StandardCharsets.UTF_8).length > 540 * 1024) {
                return errorResult("PHONE_RESULT_TOO_LARGE", "The phone result exceeds the safe response size; no data was truncated.").toJson();
            }
            return result;
        }
        catch (final JSONException ex) {
            Guards.throwIllegalStatePlain("PHONE_RESULT_JSON_FAILED");
            return null;
        }
    }
    
    /**
     * Returns a new result with the same text, details, flag and code; this instance is not
     * changed.
     */
    public ToolResult withImage(final String imageMimeType, final String imagePayload) {
        return new ToolResult((String)this.text, (JSONObject)this.structuredContent, this.isError, (String)this.errorCode, imageMimeType, imagePayload);
    }
    
    /**
     * Posts a CallbackRunnable tagged 1, carrying this callback and the connection info, to the
     * manager's handler, so the work runs on that handler's thread.
     */
    @Override
    public void postTo(final ConnectionInfo connectionInfo) {
        ((GoogleApiManager)this.structuredContent).handler.post(new CallbackRunnable(1, this, connectionInfo));
    }
    
    public void completeWaiter(final ConnectionInfo connectionInfo) {
        // Looks up the waiter stored under this callback's CacheKey; when none is registered,
        // nothing happens.
        final ConnectionWaiter waiter = (ConnectionWaiter)((GoogleApiManager)this.structuredContent).waiters.get((CacheKey)this.errorCode);
        if (waiter != null) {
            waiter.onConnection(connectionInfo);
        }
    }
    
    public ToolResult(final String text, final JSONObject jsonObject, final boolean isError, final String errorCode, final String mimeType, final String imageData) {
        // Null text, errorCode and mimeType become "", while imageData is stored exactly as given.
        this.text = (text == null) ? "" : text;
        try {
            // The details object is copied by serializing and reparsing it, so later changes to
            // the caller's object do not show up in this result.
            this.structuredContent = (jsonObject == null) ? new JSONObject() : new JSONObject(jsonObject.toString());
        }
        catch (final JSONException ex) {
            // throwIllegalStatePlain always throws
            Guards.throwIllegalStatePlain("PHONE_RESULT_JSON_FAILED");
            throw null;
        }
        this.isError = isError;
        this.errorCode = (errorCode == null) ? "" : errorCode;
        this.mimeType = (mimeType == null) ? "" : mimeType;
        this.imageData = imageData;
    }
}
