/*
 * Read access to indexed fields as strings or integers.
 */
package com.sellalia.common.protocol;

public interface FieldReader {

    int size();

    String getString(int index);

    int getInt(int index);

    int getTailInt(int index);

}
