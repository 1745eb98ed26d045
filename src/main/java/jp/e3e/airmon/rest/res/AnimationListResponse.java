/*
 * Holds the decoded list of AnimationInformation entries and exposes it through ImageListResponse,
 * returning null when result was never set.
 */
package jp.e3e.airmon.rest.res;

import java.util.List;

import jp.e3e.airmon.models.AnimationInformation;
import jp.e3e.airmon.models.ImageListResponse;

public class AnimationListResponse implements ImageListResponse<AnimationInformation> {
    List<AnimationInformation> result;
    @Override
    public List<AnimationInformation> getResult() { return result; }
}
