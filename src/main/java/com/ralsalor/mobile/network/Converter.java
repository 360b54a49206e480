/*
 * Turns body bytes into an object of a given Type, and turns an object into body bytes.
 */
package com.ralsalor.mobile.network;

import java.io.IOException;
import java.lang.reflect.Type;

public interface Converter {

    <T> T fromBody(byte[] source, final Type type) throws IOException;

    byte[] toBody(final Object object) throws IOException;

}
