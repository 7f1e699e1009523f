package net.lanrelor.pmlib.net.http;

/**
 * Base intarface to resolve responses from HTTP request
 */
public interface ITaskListener {

    interface OnResponseListener {
        void onResponse(String response);

        void onFail();
    }

    void setOnResponseListener(OnResponseListener listener);

    /**
     * The outcome is delivered to the listener from setOnResponseListener, not returned.
     */
    void execute(IRequest request);
}
