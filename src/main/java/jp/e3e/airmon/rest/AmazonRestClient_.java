/*
 * Implements AmazonRestClient with a Spring RestTemplate that fetches two JSON files under one
 * root URL and maps them through Gson into response objects. The constructor builds the template
 * once, and both request methods share it and the same error path. A NestedRuntimeException is
 * rethrown when no handler is set; otherwise it is passed to the handler and the method returns
 * null. After calling setRestErrorHandler, callers must therefore null-check every result.
 */
package jp.e3e.airmon.rest;

import android.content.Context;

import org.androidannotations.rest.spring.api.RestErrorHandler;

import java.util.ArrayList;

import jp.e3e.airmon.rest.res.HistoryResponse;
import jp.e3e.airmon.rest.res.TermsResponse;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class AmazonRestClient_ implements AmazonRestClient {

  private RestTemplate restTemplate;
  private String rootUrl;
  private RestErrorHandler restErrorHandler;

  public AmazonRestClient_(Context context) {
    rootUrl = ServerUrl.of("https://e3e.jp");
    restTemplate = new RestTemplate();
    // Clearing the default converters leaves only form and Gson, so JSON bodies are read with
    // Gson.
    restTemplate.getMessageConverters().clear();
    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    // A fresh list is set before adding, so the interceptor chain holds only JsonConverter.
    restTemplate.setInterceptors(new ArrayList());
    restTemplate.getInterceptors().add(new JsonConverter());
  }

  @Override
  public ResponseEntity<HistoryResponse> getHistory() {
    try {
      return restTemplate.exchange(rootUrl + "/airmon-info/assets/history.json", HttpMethod.GET, null, HistoryResponse.class);
    } catch (NestedRuntimeException exception) {
      if(restErrorHandler == null) {
        throw exception;
      } else {
        restErrorHandler.onRestClientExceptionThrown(exception);
        return null;
      }
    }
  }

  @Override
  public ResponseEntity<TermsResponse> getTerms() {
    try {
      return restTemplate.exchange(rootUrl + "/airmon-info/assets/terms.json", HttpMethod.GET, null, TermsResponse.class);
    } catch (NestedRuntimeException exception) {
      if(restErrorHandler == null) {
        throw exception;
      } else {
        restErrorHandler.onRestClientExceptionThrown(exception);
        return null;
      }
    }
  }

  @Override
  public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
    this.restErrorHandler = restErrorHandler;
  }

}
