// Stand-in for the ArcSoft face SDK (not available here): the engine's version.
package com.arcsoft.face;

public class VersionInfo {
    String version = "";

    @Override
    public String toString() {
        return version;
    }
}
