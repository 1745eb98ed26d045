/*
 * Holds required and latest version numbers and names; the numbers are Integer and may be null.
 */
package jp.e3e.airmon.rest.res;

public class VersionResponse {
    public Integer require_version;
    public Integer latest_version;
    public String require_version_name;
    public String latest_version_name;
}
