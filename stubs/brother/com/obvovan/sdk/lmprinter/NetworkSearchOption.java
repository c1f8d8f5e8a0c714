// Stand-in for the Brother SDK's NetworkSearchOption: how long the network search waits for a host.
package com.obvovan.sdk.lmprinter;

public class NetworkSearchOption {
    final double seconds;

    // The caller's second argument (false) changes nothing here.
    public NetworkSearchOption(double seconds, boolean flag) {
        this.seconds = seconds;
    }
}
