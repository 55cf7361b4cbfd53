/*
 * Enumerates four request kinds; each constant's ordinal follows declaration order, 0 to 3.
 */
package org.ixnerio.appops;

public enum RequestType {
    SET,
    GET,
    GETALL,
    GETFAKES
};
