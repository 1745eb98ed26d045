/*
 * Holds the decoded list of LogoInformation entries and returns it through ImageListResponse, or
 * null when result is unset.
 */
package jp.e3e.airmon.rest.res;

import java.util.List;

import jp.e3e.airmon.models.ImageListResponse;
import jp.e3e.airmon.models.LogoInformation;

public class LogoListResponse implements ImageListResponse<LogoInformation> {
    List<LogoInformation> result;
    @Override
    public List<LogoInformation> getResult() { return result; }

}
