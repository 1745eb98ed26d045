/*
 * Declares the two GET calls for history and terms; extending RestClientErrorHandling lets a
 * caller install a RestErrorHandler that changes how the implementation reports failures.
 */
package jp.e3e.airmon.rest;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

import jp.e3e.airmon.rest.res.HistoryResponse;
import jp.e3e.airmon.rest.res.TermsResponse;

import org.springframework.http.ResponseEntity;

public interface AmazonRestClient extends RestClientErrorHandling {
    public ResponseEntity<HistoryResponse> getHistory();

    public ResponseEntity<TermsResponse> getTerms();
}
