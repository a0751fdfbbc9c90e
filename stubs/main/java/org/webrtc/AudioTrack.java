/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id, AudioSource source) {
    super(id);
  }
}
