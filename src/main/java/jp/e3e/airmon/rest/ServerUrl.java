package jp.e3e.airmon.rest;

/**
 * Points the server URLs named in the code at another server, such as a stand-in on this machine.
 * When the Java system property {@value #PROPERTY} is set (for example
 * {@code http://127.0.0.1:8089}), it replaces the scheme and host of a coded URL and the path and
 * query stay; unset, the coded URL stays. The property is read on every call.
 */
public final class ServerUrl {
    public static final String PROPERTY = "airmon.server";

    private ServerUrl() {
    }

    public static String of(String codedUrl) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return codedUrl;
        }
        int pathStart = codedUrl.indexOf('/', codedUrl.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : codedUrl.substring(pathStart));
    }
}
