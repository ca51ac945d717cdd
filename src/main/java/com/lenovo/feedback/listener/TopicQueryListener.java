/*
 * Callback for a topic query, delivering a MessageResult or an integer error code.
 */
package com.lenovo.feedback.listener;

import com.lenovo.feedback.model.MessageResult;

public abstract interface TopicQueryListener
{
  public abstract void onFail(int errorCode);

  public abstract void onSuccess(MessageResult result);
}
