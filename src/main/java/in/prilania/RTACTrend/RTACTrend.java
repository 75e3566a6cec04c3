/*
 * Handles Cordova's JavaScript "printBitmap" action by passing the first argument string to a new
 * Trend built on the host activity, then signalling success.
 */
package in.prilania.RTACTrend;

import in.prilania.Trend.Trend;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RTACTrend extends CordovaPlugin {
  private RTACTrend mContext;

  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

    // Any other action returns false, which Cordova reports to JavaScript as an invalid action.
    switch(action) {
      case "printBitmap":
        String base64 = args.getString(0);
        printTrendBitmap(callbackContext, base64);
        return true;
      default:
        return false;
    }

  }

  void printTrendBitmap(final CallbackContext callbackContext, String base64) throws JSONException {
      new Trend(cordova.getActivity()).printBitmap(base64);
      // Runs only after printBitmap returns, so an exception thrown there skips this success call.
      callbackContext.success();
  }
}
