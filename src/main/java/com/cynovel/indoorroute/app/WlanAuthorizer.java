/*
 * Talks to a Wi-Fi authorization HTTP API whose host comes from Config.wifiAuthEndpoint, offering
 * an availability check, a request for an SMS pin and a pin check. Each public method builds its
 * URL from getUrl and goes through _sendRequest, which issues an AQuery request and reports
 * through Listener.onResult. For pin calls the JSON reply is mapped by translateCode to a success
 * flag and a user message, and any failure falls back to the common error message. DEBUG gates
 * verbose logging and is false by default.
 */
package com.cynovel.indoorroute.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.Config;
import com.cynovel.indoorroute.utils.Tools;
import org.jsonIR.JSONObject;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

import java.util.Map;

public class WlanAuthorizer
{
    private static boolean DEBUG;

    public interface Listener
    {
        public void onResult(int httpCode, boolean bSuccess, String srvMsg);
    }

    /**
     * The reply is not parsed here, so result stays null and onResult always gets success false
     * with the default error; availability shows only in httpCode.
     */
    public static void checkAvailability(Context context, Listener listener)
    {
        if(DEBUG)
            Logger.log("checkAvailability() called with: ctx = [" + context + "], listener = [" + listener + "]");
        String url = getUrl();
        // Without a configured endpoint the listener is never called.
        if (TextUtils.isEmpty(url))
        {
            Logger.logWrongState();
            return;
        }
        _sendRequest(context, url, null, false, listener);
    }

    public static void requestSmsCode(Context context, String macUser, Listener listener)
    {
        if(DEBUG)
            Logger.log("requestSmsCode() called with: ctx = [" + context + "], phoneNumber = [" + macUser + "], listener = [" + listener + "]");
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(!TextUtils.isEmpty(macUser));
        String url = getUrl();
        if (TextUtils.isEmpty(url))
            return;

        // For example, MAC 02:00:00:00:00:01 is sent as username=02%3A00%3A00%3A00%3A00%3A01 after
        // "...index.php?action=api&method=get_pin".
        url += "&method=get_pin&username=" + Uri.encode(macUser);

        _sendRequest(context, url, null, true, listener);
    }

    public static void sendSmsCode(Context context, String macUser, String smsCode, Listener listener)
    {
        if(DEBUG)
            Logger.log("sendSmsCode() called with: ctx = [" + context + "], phoneNumber = [" + macUser + "], smsCode = [" + smsCode + "], listener = [" + listener + "]");
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(!TextUtils.isEmpty(macUser));
        String url = getUrl();
        if (TextUtils.isEmpty(url))
            return;
        // The check_pin call sends the same username plus the SMS code as password, both
        // URL-encoded.
        url += "&method=check_pin&username=" + Uri.encode(macUser) + "&password=" + Uri.encode(smsCode);

        _sendRequest(context, url, null, true, listener);
    }

    private static void _sendRequest(final Context context, final String url, final Map<String, Object> params, final boolean bParseJson, final Listener listener)
    {
        if(DEBUG)
            Logger.log("_sendRequest() called with: ctx = [" + context + "], url = [" + url + "], params = [" + params + "] parseJson[" + bParseJson + "]");
        AQuery aq = new AQuery(context);
        // Every caller passes params as null, so the whole request is carried in the URL.
        aq.ajax(url, params, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String srvMessage, AjaxStatus status)
            {
                // httpCode stays -1 only if an exception happens before the status is read.
                int    httpCode = -1;
                Pair<Boolean, String> result = null;
                try
                {
                    String sData = params == null ? "params == <null>" : params.toString();
                    httpCode = status.getCode();
                    if(DEBUG)
                    {
                        Logger.log("url = [" + url + "]");
                        Logger.log("postData[ " + sData + " ]");
                        Logger.log("status.getCode()[" + httpCode + "]");
                        Logger.log("status.getMessage()[ " + status.getMessage() + " ] ");
                        Logger.log("srvMessage[" + srvMessage + "]");
                    }
                    if(bParseJson)
                        result = translateCode(context, srvMessage);
                    if(DEBUG)
                        Logger.log("result after translation  result.first[" + (result == null ? null : result.first) + "] result.second[" + (result == null ? null : result.second) + "]");
                }
                catch(Exception e)
                {
                    // Exceptions are reported and swallowed so the listener is still called below.
                    Tools.gaTrackerPostEvent("auth_wifi", "send request exception", e.getMessage());
                    if(DEBUG)
                        Logger.log("exception: " + e.getMessage());
                    Logger.log(e);
                }

                // A null result covers unparsed replies, failed translation and exceptions alike.
                if(result == null)
                {
                    if(DEBUG)
                        Logger.log("result is null");
                    result = _getDefaultError(context);
                }

                // Without a listener the result is dropped.
                if(listener != null)
                    listener.onResult(httpCode, result.first, result.second);
            }
        });
    }

    private static Pair<Boolean, String> translateCode(Context context, String json)
    {
        // Zero defaults mean a reply that cannot be parsed lands in the outer default branch and
        // gives the common error.
        int statusCode = 0;
        int errorCode = 0;
        try
        {
            JSONObject jo = new JSONObject(json);
            // Both values are read as strings and then parsed, e.g. {"Status":"200","code":"103"}
            // gives success with "OK".
            statusCode = Integer.valueOf(jo.getString("Status"));
            errorCode = Integer.valueOf(jo.getString("code"));
        }
        catch(Exception e)
        {
            Logger.log(e);
        }

        switch (statusCode)
        {
            case 200:
                switch(errorCode)
                {
                    case 200:
                    case 103:
                        return new Pair<Boolean, String>(true, "OK");

                    case 101:
                    case 102:
                        return new Pair<Boolean, String>(false, context.getString(R.string.response_required_wrong_sms_code));

                    case 100:
                        {
                        // A missing Config leaves the Wi-Fi name empty in the message.
                        Config config = Config.getConfig();
                        String targetWlan = config == null ? "" : config.targetWlan;
                        return new Pair<Boolean, String>(false, context.getString(R.string.response_required_wifi_connection, targetWlan));
                        }
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                        return new Pair<Boolean, String>(false, context.getString(R.string.response_required_wifi_to_many_connections));
            // This default belongs to the inner switch, so unknown codes under status 200 return
            // the common error instead of falling through to the 500 case.
            default:
                return _getDefaultError(context);
                }

            // Status 500 ignores the code field.
            case 500:
                return new Pair<Boolean, String>(false, context.getString(R.string.response_server_internal_error));

            default:
                return _getDefaultError(context);
        }
    }

    private static Pair<Boolean, String> _getDefaultError(Context ctx)
    {
        return new Pair<Boolean, String>(false, ctx.getString(R.string.message_error_common));
    }

    //--------------------------------------------------------------------

    private static String getUrl()
    {
        Config config = Config.getConfig();
        java.lang.String apiUrl = config == null ? null : config.wifiAuthEndpoint;
        Tools.myMac().equalsIgnoreCase("02:00:00:00:00:01");
        if (TextUtils.isEmpty(apiUrl))
            return null;
        return "http://" + apiUrl + "/index.php?action=api";
    }
}
