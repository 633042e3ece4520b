// Stand-in for the VK client library's com.perm.kate.api.KException (the library is served in no usable form):
// an error answered by the VK API, with its numeric code.
package com.perm.kate.api;

public class KException extends Exception {
    public int error_code;

    public KException(int error_code, String message) {
        super(message);
        this.error_code = error_code;
    }
}
