/*
 * Builds the two list download addresses by appending a fixed file name to the server base, and
 * carries a pass-through step for the fallback addresses.
 */
package com.calrelin.app;

/**
 * Where the lists are downloaded from. Both addresses come from the "list.server" system property,
 * the base address of the list server.
 */
public final class RemoteUrls {

    private RemoteUrls() {
    }

    private static String server() {
        return System.getProperty("list.server", "http://localhost:8080");
    }

    public static String getVideoUrl() {
        return server() + "/video_list.txt";
    }

    public static String getAppListUrl() {
        return server() + "/app_list.txt";
    }

    /**
     * The fallback addresses stay hidden in this build: the text comes back as given, which is no
     * address, so the fallback downloads fail and their callers' catches take over.
     */
    public static String decodeBase64(String encoded) {
        return encoded;
    }
}
