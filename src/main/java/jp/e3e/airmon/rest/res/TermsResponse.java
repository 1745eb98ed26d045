/*
 * Holds the terms text as one string per language key, plus a ver string.
 */
package jp.e3e.airmon.rest.res;

public class TermsResponse {
    public String ja;
    public String en;
    public String ko;
    public String zh_hans_ch;
    public String zh_hant_ch;
    public String ver;
}
