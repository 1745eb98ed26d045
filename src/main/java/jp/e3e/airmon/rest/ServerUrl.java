package jp.e3e.airmon.rest;

/**
 * Points the server URLs named in the code at a stand-in server.
 *
 * <p>When the Java system property {@value #PROPERTY} is set (for example
 * {@code -Dairmon.server=http://127.0.0.1:8089}), {@link #of(String)} replaces the
 * {@code scheme://host[:port]} part of a coded URL with that value and keeps the path and query.
 * When it is unset or blank, the coded URL is returned unchanged. The property is read on every
 * call, so it may be set or changed while the program runs.
 */
public final class ServerUrl {
    public static final String PROPERTY = "airmon.server";

    private ServerUrl() {
    }

    /**
     * For example, with the property set to {@code http://127.0.0.1:8089},
     * {@code https://e3e.jp/airmon-info/assets/terms.json} becomes
     * {@code http://127.0.0.1:8089/airmon-info/assets/terms.json} and {@code https://e3e.jp}
     * becomes {@code http://127.0.0.1:8089}. A URL without {@code ://} is returned unchanged.
     */
    public static String of(String codedUrl) {
        String server = System.getProperty(PROPERTY);
        if (codedUrl == null || server == null || server.trim().isEmpty()) {
            return codedUrl;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int schemeEnd = codedUrl.indexOf("://");
        if (schemeEnd < 0) {
            return codedUrl;
        }
        // The authority ends at the first '/', '?' or '#' after "://", or at the end of the URL.
        int hostStart = schemeEnd + 3;
        int rest = codedUrl.length();
        for (int i = hostStart; i < codedUrl.length(); i++) {
            char c = codedUrl.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                rest = i;
                break;
            }
        }
        return server + codedUrl.substring(rest);
    }
}
