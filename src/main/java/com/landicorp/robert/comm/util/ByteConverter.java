/*
 * Unboxes each Byte of the list, by index, into a new array of the same size; an empty list gives
 * an empty array.
 */
package com.landicorp.robert.comm.util;

import java.util.List;

/**
 * Conversions between byte containers.
 */
public class ByteConverter {
    /**
     * 把字节列表转换为字节数组.
     */
    public static byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
