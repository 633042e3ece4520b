// Stand-in for the VK client library's com.perm.kate.api.Auth (the library is served in no usable form):
// the OAuth redirect page and the parsing of the token and user id that the redirect carries in its fragment.
package com.perm.kate.api;

public class Auth {
    public static final String redirect_url = "https://oauth.vk.com/blank.html";

    /** Returns {access_token, user_id} from a redirect like blank.html#access_token=..&expires_in=..&user_id=.. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        int hash = url.indexOf('#');
        String token = null, userId = null;
        if (hash >= 0) {
            for (String pair : url.substring(hash + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0)
                    continue;
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                if (key.equals("access_token"))
                    token = value;
                else if (key.equals("user_id"))
                    userId = value;
            }
        }
        if (token == null || token.length() == 0 || userId == null || userId.length() == 0)
            throw new Exception("Failed to parse redirect url " + (hash >= 0 ? url.substring(0, hash) : url));
        return new String[] { token, userId };
    }
}
