// Stand-in for the device SDK's com.obtatec.cloudpos.struct.BaseStruct (outside code, not served).
package com.obtatec.cloudpos.struct;

/**
 * Common superclass of the SDK's level-2 EMV structures.
 */
public class BaseStruct {

    public BaseStruct() {
    }
}
