// Replaces the Aliyun player SDK's URL source: the address that AliPlayer hands to MediaPlayer.
package com.aliyun.player.source;

public class UrlSource {
  private String uri;

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }
}
