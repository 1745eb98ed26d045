package jp.e3e.airmon.rest;

import c.a.b.a.a.b_2;

import jp.e3e.airmon.utils.Logger;

import org.springframework.core.NestedRuntimeException;

/**
 * Only logs the failure; clients using this handler then return null instead of throwing.
 */
public class AirmonRestErrorHandler implements b_2 {
    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException e) {
        Logger.e(e.getMessage());
        Logger.e(e.toString());
    }
}
