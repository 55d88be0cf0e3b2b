// Stand-in for the Zebra Link-OS SDK image interface (the SDK is not served by any registry).
package com.zebra.sdk.graphics;

public interface ZebraImageI {
    int getWidth();

    int getHeight();
}
