/*
 * Declares escaping of a whole String, and of an Appendable target that returns an Appendable.
 */
package com.cynovel.sociallib.twitter.extpack.com.google.gdata.util.common.base;

public interface Escaper {

  String escape(String string);
  
  Appendable escape(Appendable out);
}
