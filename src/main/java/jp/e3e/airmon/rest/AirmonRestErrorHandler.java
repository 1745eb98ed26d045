/*
 * Receives exceptions that a generated REST client catches and passes the exception message, then
 * its string form, to Logger.e without rethrowing.
 */
package jp.e3e.airmon.rest;

import org.androidannotations.rest.spring.api.RestErrorHandler;

import jp.e3e.airmon.utils.Logger;

import org.springframework.core.NestedRuntimeException;

public class AirmonRestErrorHandler implements RestErrorHandler {
    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException e) {
        Logger.e(e.getMessage());
        Logger.e(e.toString());
    }
}
