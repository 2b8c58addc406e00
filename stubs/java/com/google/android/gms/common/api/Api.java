// Stand-in for Google Play services' Api (play-services-base): names a service of the host program
// that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
