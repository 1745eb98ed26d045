/*
 * Caches each byte's two-digit uppercase hex text with a trailing space; -1 gives "FF ".
 */
package jp.e3e.airmon.utils;

import java.util.HashMap;

/**
 * バイト値ごとの16進文字列をキャッシュする
 */
public class BytePool extends HashMap<Byte, String>{
    public String stringOf(byte b) {
        if (!containsKey(b)) {
            put(b, String.format("%02X ", b));
        }
        return get(b);
    }
}
