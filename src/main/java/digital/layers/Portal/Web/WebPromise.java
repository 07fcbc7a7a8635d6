package digital.layers.Portal.Web;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;

import digital.layers.Portal.Async.Promise;

public class WebPromise extends Promise<Object>
{
    public final WebMessage message;

    public WebPromise(WebMessage message)
    {
        this.message = message;
    }

    // Payload as text, or null when absent
    public @Nullable String getPayloadString()
    {
        return message.payload == null ? null : message.payload.toString();
    }

    // Payload as object, empty when absent or not an object
    public JSObject getPayloadObject()
    {
        return message.payload instanceof JSObject ? (JSObject) message.payload : new JSObject();
    }
}
