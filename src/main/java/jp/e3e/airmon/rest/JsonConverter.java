/*
 * Request interceptor that hands every request and body to the next step of the chain unchanged
 * and returns that response; it adds no headers and alters no JSON.
 */
package jp.e3e.airmon.rest;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class JsonConverter implements ClientHttpRequestInterceptor {
  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                      ClientHttpRequestExecution execution) throws IOException {
    return execution.execute(request, body);
  }
}
