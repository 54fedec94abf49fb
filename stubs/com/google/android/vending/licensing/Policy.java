// Stand-in for the Play licence library (not served): the licence responses.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x100;
    int NOT_LICENSED = 0x231;
    int RETRY = 0x123;
}
