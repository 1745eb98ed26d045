/*
 * Declares one GET for a version JSON file on an S3 host, generated by AndroidAnnotations; the
 * body is parsed with Gson into VersionResponse.
 */
package jp.e3e.airmon.rest;

import jp.e3e.airmon.rest.res.VersionResponse;

import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientErrorHandling;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(
        rootUrl = "https://s3.amazonaws.com",
        converters = {FormHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface VersionRestClient extends RestClientErrorHandling {

    // The ResponseEntity gives callers the HTTP status and headers along with the body.
    @Get("/airmon-apps/data/version.json")
    ResponseEntity<VersionResponse> getVersion();
}
