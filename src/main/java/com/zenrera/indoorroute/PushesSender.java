/*
 * Background worker that, every sendPushPeriod, fetches pending push notifications from the API
 * server, asks the server to send each one, and confirms a push only when the send response
 * reports production result "true". Every request is a GET over HTTPS to Config.apiServerHost.
 * Errors are printed and swallowed, so a failed send or confirmation leaves that push unconfirmed
 * without stopping the cycle.
 */
package com.zenrera.indoorroute;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

public class PushesSender extends AbstractBackgroundWorker {
    @Override
    protected long sleepPeriod() {
        return Config.getConfig().sendPushPeriod;
    }

    @Override
    protected void runInCycle() {

        ArrayList<PushInfo> pushInfo = getPushes();

        // getPushes returns an empty list on any fetch error, so such a cycle sends nothing.
        if (pushInfo == null || pushInfo.size() < 1) {
            return;
        }

        for(PushInfo p:pushInfo) {
            sendPush(p);
        }

    }

    /**
     * One pending push as read from the server; os defaults to "IOS" when the server gives none.
     */
    private class PushInfo {
        String apn_id;
        String push_id;
        String text;
        String token;
        String os;

        PushInfo(String apn_id, String push_id, String text, String token, String os) {
            this.apn_id = apn_id;
            this.push_id = push_id;
            this.text = text;
            this.token = token;
            this.os = os;
        }
    }

    private  void sendPush(PushInfo push) {

        try {
            String text = Config.getConfig().apiServerHost;
            String u = Config.apiSendSinglePush;
            // Only the text is URL-encoded as UTF-8; token and os are appended exactly as
            // received.
            String urlText = "https://" +text+ u + "?text="+ URLEncoder.encode(push.text, "UTF-8")+"&token="+push.token+"&os="+push.os;
            URL url = new URL(urlText);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod( "GET" );
            // It will return 200 if everything is ok
            int responseCode = urlConnection.getResponseCode();
            // Only a 200 response is read; any other code ends the attempt without a confirmation.
            if (responseCode == 200) {
                // будем читать
                // проверяем response
                InputStream stream = urlConnection.getInputStream();
                try (InputStreamReader responseStream = new InputStreamReader(stream, "UTF-8")) {
                    JSONTokener jReader = new JSONTokener(responseStream);
                    JSONObject jObj = new JSONObject(jReader);
                    JSONObject productionObj = jObj.getJSONObject("production");
                    String devResult = productionObj.getString("result");
                    // The result is compared as a string, so only the exact text "true" triggers
                    // commitPush; a missing key throws and is caught below.
                    if (devResult.equals("true")) {
                        commitPush(push);
                    }
                } finally {
                    urlConnection.disconnect();
                }
            }



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }



    /**
     * отправим, что push отработал
     */
    private void commitPush(PushInfo push) {
        try {
            String text = Config.getConfig().apiServerHost;
            String u = Config.apiCommitPush;
            // apn_id and push_id are appended with '&' directly after apiCommitPush, and no '?' is
            // added here.
            String urlText = "https://" +text+ u + "&apn_id="+ push.apn_id+"&push_id="+push.push_id;
            URL url = new URL(urlText);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod( "GET" );
            // Reading the response code makes the request run; the code itself is ignored.
            urlConnection.getResponseCode();
            urlConnection.disconnect();


        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
    }

    /**
     * Elements are added while parsing, so a failure partway through keeps the pushes parsed
     * before it.
     */
    private ArrayList<PushInfo> getPushes() {
        ArrayList<PushInfo> result = new ArrayList<>();
        try {
            String text = Config.getConfig().apiServerHost;
            String u = Config.apiGetPushesInfo;
            String urlText = "https://" +text + u;
            URL url = new URL(urlText);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod( "GET" );
            // It will return 200 if everything is ok
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                // будем читать
                readJsonStream(urlConnection.getInputStream(), result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private void readJsonStream(InputStream in, ArrayList<PushInfo> result) throws IOException {
        // The reader is closed in the finally block even when parsing throws.
        InputStreamReader stream = new InputStreamReader(in, "UTF-8");
        try {
            JSONTokener jReader = new JSONTokener(stream);

            JSONArray jArray = new JSONArray(jReader);
            int length = jArray.length();
            for (int i=0; i< length; i++) {
                JSONObject obj = jArray.getJSONObject(i);
                parseObject(obj, result);
            }
        } finally {
            stream.close();
        }

    }

    private void parseObject(JSONObject obj, ArrayList<PushInfo> result) {
        if (obj == null) {
            return;
        }
        String apn_id = obj.getString("apn_id");
        String push_id = obj.getString("push_id");
        String text = obj.getString("text");
        String token = obj.getString("token");
        // The optional key is "OS" in capitals; without it the push is sent as "IOS".
        String os = "IOS";
        if (obj.has("OS")) {
            os = obj.getString("OS");
        }
        if (apn_id == null || push_id == null || text  == null || token == null) {
            return;
        }
        result.add(new PushInfo(apn_id, push_id, text,token, os));
    }
}
