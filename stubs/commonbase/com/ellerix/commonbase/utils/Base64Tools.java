/*
 * Stand-in for Base64Tools of the maker's commonbase library, which can't be had here: only the
 * member this starter calls, decoding standard Base64 with java.util.Base64.
 */
package com.ellerix.commonbase.utils;

import java.util.Base64;

public class Base64Tools {

    public static byte[] decode2Byte(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
