/*
 * Holds three long values, keyed terms, animation and logo, from the history JSON.
 */
package jp.e3e.airmon.rest.res;

public class HistoryResponse {
    public long terms;
    public long animation;
    public long logo;
}
