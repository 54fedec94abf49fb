// Stand-in for the Play licence library (not served): the licence responses.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
