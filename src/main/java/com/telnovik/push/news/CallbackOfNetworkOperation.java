/*
 * Contract for one network operation that runs, then either parses a response or reports a
 * failure.
 */
package com.telnovik.push.news;

import android.os.Bundle;

public interface CallbackOfNetworkOperation {
  // 解析JSON
  public void parseJSON(String response);

  public void onNetworkFailure();

  // 得到额外信息
  public Bundle getExtra();

  public void execute();
}
