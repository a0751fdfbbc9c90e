/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id, VideoSource source) {
    super(id);
  }
}
