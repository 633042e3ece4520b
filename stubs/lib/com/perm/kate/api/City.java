// Stand-in for the VK client library's com.perm.kate.api.City (the library is served in no usable form).
package com.perm.kate.api;

public class City {
    public long cid;
    public String name;
}
