// Stand-in for the ad service's settings: where on a screen an ad goes.
package com.mivorio.dev739265.app951308;

public class AdConfig {
    public enum AdPlacement {
        CONTENT,
        BANNER
    }
}
