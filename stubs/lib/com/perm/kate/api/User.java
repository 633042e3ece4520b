// Stand-in for the VK client library's com.perm.kate.api.User (the library is served in no usable form):
// a member's profile; a field that was not asked for stays null.
package com.perm.kate.api;

public class User {
    public long uid;
    public String first_name;
    public String last_name;
    public String photo_200;
    public String phone;
    public Integer sex;
    public Integer city;
}
