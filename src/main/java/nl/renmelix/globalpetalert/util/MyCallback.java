package nl.renmelix.globalpetalert.util;

/**
 * usage:
 * <pre>
 *     {@code
 *     Callbacks cb = new Callbacks() {
 *
 *
 *
 *
 *          @Override
 *          public void result(String result) {
 *
 *          }
 *      };
 *       MyCallback myCallback = new MyCallback();
 *       myCallback.callback = cb;
 *      myCallback.onEvent();
 *     }
 * </pre>
 */


public class MyCallback {


    public Callbacks callback;


    /**
     * The callback must be set before this is called; it always reports a null result.
     */
    void onEvent() {
        callback.result(null);
    }


}
