/*
 * Converts the JSON messages exchanged with a page into typed fields and back. parse reads a
 * JSObject and turns a nested payload object into a JSObject and JSON null into null; build writes
 * every field back with a "layers": true marker added. The makeResponse overloads build the reply
 * to a parsed request and copy its id and method so the page can match the answer to its call.
 * getException turns a failed message's error text into an Exception.
 */
package digital.layers.Portal.Web;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMessage
{
    public @Nullable String id;
    public String type;
    public String method;
    public boolean success;
    public @Nullable Object payload;
    public @Nullable String error;

    // Returns null when type is missing, or for a request without method
    public static @Nullable WebMessage parse(JSObject object)
    {
        WebMessage message = new WebMessage();
        message.id = object.getString("id");
        message.type = object.getString("type");
        message.method = object.getString("method");
        // A message without "success" counts as unsuccessful.
        message.success = object.getBoolean("success", false);
        message.error = object.getString("error");

        // Nested objects are exposed as JSObject, JSON null as null
        Object payload = object.opt("payload");
        if (payload instanceof JSONObject) {
            try {
                payload = JSObject.fromJSONObject((JSONObject) payload);
            } catch (JSONException e) {
                // A payload object that cannot be converted makes the whole message unparsable,
                // not only its payload.
                return null;
            }
        }
        message.payload = payload == JSONObject.NULL ? null : payload;

        if (message.type == null || (message.type.equals("request") && message.method == null)) {
            return null;
        }
        return message;
    }

    public JSObject build()
    {
        JSObject object = new JSObject();
        // Set on every built message, alongside the fields, whether or not they are null.
        object.put("layers", true);
        object.put("id", id);
        object.put("type", type);
        object.put("method", method);
        object.put("success", success);
        object.put("payload", payload);
        object.put("error", error);
        return object;
    }

    public Exception getException()
    {
        // A failure that carries no error text still yields an exception, with the message
        // "Request failed".
        return new Exception(error != null ? error : "Request failed");
    }

    public static WebMessage makeResponse(WebMessage request, @Nullable Exception error)
    {
        // The cast picks the payload overload; with a bare null, Java would choose this more
        // specific Exception overload again and recurse.
        WebMessage response = makeResponse(request, (Object) null);
        response.success = false;
        // A null error gives a failed response with no error text; a parsed copy of it would
        // report "Request failed" through getException.
        response.error = error != null ? error.getMessage() : null;
        return response;
    }

    public static WebMessage makeResponse(WebMessage request, @Nullable Object payload)
    {
        WebMessage response = new WebMessage();
        response.id = request.id;
        response.type = "response";
        response.method = request.method;
        response.success = true;
        response.payload = payload;
        return response;
    }
}
