/*
 * Lets page JavaScript and native code exchange request and response messages over this WebView.
 * The page calls send(String) through the "LayersAndroidBridge" interface. Messages flagged layers
 * are parsed and either settle the pending promise with the same id or go to the handler for their
 * method, whose promise outcome is sent back as a response. Native code sends through
 * send(WebMessage), and every outgoing message reaches the page as a 'layers:android' event.
 */
package digital.layers.Portal.Web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.WeakHashMap;

public class WebViewBridge extends WebView
{
    public final static String TAG = "LayersWebView";

    public interface WebMessageHandler
    {
        void handleWebPromise(WebPromise promise);
    }

    private final HashMap<String, WebMessageHandler> methodHandlers = new HashMap<>();
    /**
     * Pending outgoing promises by message id, removed when a response settles them or when they
     * are cleared.
     */
    private final WeakHashMap<String, WebPromise> requestPromises = new WeakHashMap<>();

    public WebViewBridge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only @JavascriptInterface methods can be called from the page, so it reaches
        // send(String) but not send(WebMessage).
        addJavascriptInterface(this, "LayersAndroidBridge");
    }

    @JavascriptInterface
    public void send(String messageString)
    {
        try {
            // Malformed JSON throws here and is only printed by the catch below.
            JSObject message = new JSObject(messageString);

            // Ensure we only capture Layers messages
            if (!message.has("layers") || !message.getBool("layers")) {
                return;
            }

            // Validate message based on Layers specifications
            WebMessage webMessage = WebMessage.parse(message);
            if (webMessage == null) {
                Log.w(TAG, "Received invalid message: " + messageString);
                return;
            }

            if (webMessage.type.equals("response")) {
                handleIncomingResponse(webMessage);
            } else if (webMessage.type.equals("request")) {
                handleIncomingRequest(webMessage);
            } else {
                Log.w(TAG, "Received invalid type message: " + webMessage.type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Error escapes catch (Exception) blocks, so a duplicate registration is not swallowed.
     * Registering "*" sets the fallback handler.
     */
    public void addMethodHandler(String method, WebMessageHandler handler)
    {
        if (methodHandlers.containsKey(method)) {
            throw new Error("Method is already registered: " + method);
        }

        methodHandlers.put(method, handler);
    }

    public @Nullable WebMessageHandler getMethodHandler(String method)
    {
        // A method explicitly mapped to null returns null instead of falling back to "*".
        if (methodHandlers.containsKey(method)) {
            return methodHandlers.get(method);
        }

        // Generic handler
        return methodHandlers.get("*");
    }

    /**
     * Responses that arrive later for these ids find no promise and are ignored.
     */
    public void clearWebPromises(Exception ex)
    {
        for (WebPromise promise : requestPromises.values()) {
            promise.reject(ex);
        }
        requestPromises.clear();
    }

    public WebPromise send(WebMessage message)
    {
        if (message.id == null) {
            handleSendRequest(message);
            return null;
        } else {
            // Do not allow collisions between pending promise ids
            if (requestPromises.containsKey(message.id)) {
                throw new Error("Message id already present on pending requests");
            }

            // The promise is stored before sending so a fast response finds it. Reusing a
            // still-pending id throws, but once its response arrives the id is free again.
            WebPromise promise = new WebPromise(message);
            requestPromises.put(message.id, promise);
            handleSendRequest(message);

            return promise;
        }
    }

    private void handleIncomingResponse(WebMessage webMessage)
    {
        if (webMessage.id == null) {
            Log.i(TAG, "handleIncomingResponse ignoring message with empty id");
            return;
        }

        WebPromise promise = requestPromises.get(webMessage.id);
        if (promise == null) {
            Log.i(TAG, "handleIncomingResponse failed to find promise: " + webMessage.id);
            return;
        }
        if (promise.isFinished()) {
            Log.i(TAG, "handleIncomingResponse already finished promise: " + webMessage.id);
            return;
        }

        requestPromises.remove(webMessage.id);
        if (webMessage.success) {
            promise.resolve(webMessage.payload);
        } else {
            promise.reject(webMessage.getException());
        }
    }

    private void handleIncomingRequest(WebMessage requestMessage)
    {
        // Create a promise based on this message and send response based on request outcome
        WebPromise promise = new WebPromise(requestMessage);
        // Both handlers reply with a response built from the original request. They are attached
        // before the method handler runs, so a synchronous resolve or reject is not missed.
        promise
            .addRejectHandler((p, err) -> {
                WebMessage resp = WebMessage.makeResponse(requestMessage, err);
                handleSendResponse(resp);
            })
            .addResolveHandler((p, res) -> {
                WebMessage resp = WebMessage.makeResponse(requestMessage, res);
                handleSendResponse(resp);
            });

        Log.i(TAG, "handleIncomingRequest: " + requestMessage.build().toString());

        // Find and run the method handler
        WebMessageHandler handler = getMethodHandler(requestMessage.method);
        if (handler == null) {
            promise.reject(new Exception("invalid method: " + requestMessage.method));
        } else {
            try {
                // An exception thrown while the handler runs becomes a rejection sent to the page.
                handler.handleWebPromise(promise);
            } catch (Exception e) {
                promise.reject(e);
            }
        }
    }

    private void handleSendRequest(WebMessage message)
    {
        handleSendResponse(message);
    }

    private void handleSendResponse(WebMessage message)
    {
        JSObject messageObject = message.build();

        // Dispatch event
        JSObject eventData = new JSObject();
        eventData.put("detail", messageObject);
        // The JSON {"detail": message} serves as the CustomEvent init object, so page listeners
        // read the message from event.detail.
        String eventDataString = eventData.toString();

        Log.i(TAG, "handleSendResponse: " + eventData);

        String javascript = "window.dispatchEvent(new CustomEvent('layers:android', " + eventDataString + "))";
        // evaluateJavascript belongs on the UI thread, while JavaScript interface calls arrive on
        // a background thread, so the call is posted to the view's queue.
        post(() -> {
            evaluateJavascript(javascript, (s) -> {
                // ignored
            });
        });
    }
}
