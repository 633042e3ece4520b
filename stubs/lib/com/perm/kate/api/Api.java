// Stand-in for the VK client library's com.perm.kate.api.Api (the library is served in no usable form, and VK
// is a sign-in service this machine can't reach). It answers the calls the app makes from a small network of its
// own: members, their cities and friendships, and the wall posts and messages sent in this process. A call made
// without a token fails as VK's does (error 5); an unknown member gives error 113.
package com.perm.kate.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class Api {
    // uid, first name, last name, sex (1 female, 2 male), city id (0: none), phone
    private static final Object[][] MEMBERS = {
            { 1L, "Anna", "Smirnova", 1, 1, "+79000000001" },
            { 2L, "Ivan", "Petrov", 2, 1, null },
            { 3L, "Olga", "Ivanova", 1, 2, "+79000000003" },
            { 4L, "Pavel", "Sokolov", 2, 0, null },
    };
    private static final long[][] FRIENDSHIPS = { { 1, 2 }, { 1, 3 }, { 2, 4 }, { 3, 4 } };
    private static final Object[][] CITIES = { { 1L, "Moscow" }, { 2L, "Saint Petersburg" } };

    /** Posts and messages sent in this process: {owner or receiver id, text}. */
    private static final ArrayList<Object[]> wallPosts = new ArrayList<Object[]>();
    private static final ArrayList<Object[]> messages = new ArrayList<Object[]>();

    private final String accessToken;

    public Api(String accessToken, String apiId) {
        this.accessToken = accessToken;
    }

    private void checkToken() throws KException {
        if (accessToken == null || accessToken.length() == 0)
            throw new KException(5, "User authorization failed: no access_token passed.");
    }

    private static Object[] member(long uid) {
        for (Object[] m : MEMBERS)
            if ((Long) m[0] == uid)
                return m;
        return null;
    }

    private static User toUser(Object[] m, String fields) {
        String f = fields == null ? "" : fields;
        User u = new User();
        u.uid = (Long) m[0];
        u.first_name = (String) m[1];
        u.last_name = (String) m[2];
        if (f.contains("sex"))
            u.sex = (Integer) m[3];
        if (f.contains("city"))
            u.city = (Integer) m[4];
        if (f.contains("contacts"))
            u.phone = (String) m[5];
        return u;
    }

    public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
            String name_case, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        checkToken();
        ArrayList<User> result = new ArrayList<User>();
        if (uids != null)
            for (Long uid : uids) {
                Object[] m = uid == null ? null : member(uid);
                if (m != null)
                    result.add(toUser(m, fields));
            }
        return result;
    }

    public ArrayList<City> getCities(Collection<Long> cids) throws IOException, JSONException, KException {
        checkToken();
        ArrayList<City> result = new ArrayList<City>();
        if (cids != null)
            for (Object[] c : CITIES)
                if (cids.contains(c[0])) {
                    City city = new City();
                    city.cid = (Long) c[0];
                    city.name = (String) c[1];
                    result.add(city);
                }
        return result;
    }

    public ArrayList<User> getFriends(Long user_id, String fields, Integer lid, String captcha_key,
            String captcha_sid) throws IOException, JSONException, KException {
        checkToken();
        if (user_id == null || member(user_id) == null)
            throw new KException(113, "Invalid user id");
        ArrayList<User> result = new ArrayList<User>();
        for (long[] pair : FRIENDSHIPS) {
            if (pair[0] == user_id)
                result.add(toUser(member(pair[1]), fields));
            else if (pair[1] == user_id)
                result.add(toUser(member(pair[0]), fields));
        }
        return result;
    }

    /** Returns the id of the new post on the owner's wall. */
    public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
            boolean friends_only, boolean from_group, boolean signed, String lat, String lon, Long publish_date,
            String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        checkToken();
        if (member(owner_id) == null)
            throw new KException(113, "Invalid user id");
        boolean noText = text == null || text.length() == 0;
        if (noText && (attachments == null || attachments.isEmpty()))
            throw new KException(100, "One of the parameters specified was missing or invalid: message is empty");
        String post = (noText ? "" : text) + (attachments == null ? "" : " " + attachments);
        synchronized (wallPosts) {
            wallPosts.add(new Object[] { owner_id, post });
            return wallPosts.size();
        }
    }

    /** Returns the id of the new message. */
    public String sendMessage(Long uid, long chat_id, String message, String title, String type,
            Collection<String> attachments, ArrayList<Long> forward_messages, String lat, String lon,
            String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        checkToken();
        if (uid == null || member(uid) == null)
            throw new KException(113, "Invalid user id");
        if (message == null || message.length() == 0)
            throw new KException(100, "One of the parameters specified was missing or invalid: message is empty");
        synchronized (messages) {
            messages.add(new Object[] { uid, message });
            return String.valueOf(messages.size());
        }
    }
}
