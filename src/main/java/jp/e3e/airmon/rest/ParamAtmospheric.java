/*
 * Declares an empty class in the rest package, with no fields or methods.
 */
package jp.e3e.airmon.rest;

public class ParamAtmospheric {
}
