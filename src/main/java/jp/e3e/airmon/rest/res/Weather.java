/*
 * Holds one weather entry: a numeric id, a main label, a description and an icon code.
 */
package jp.e3e.airmon.rest.res;

public class Weather {
    public int id;
    public String main;
    public String description;
    public String icon;
}
