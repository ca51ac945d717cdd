/*
 * Callback reporting a sent message's ID, plus an error code on failure.
 */
package com.lenovo.feedback.listener;

public abstract interface MessageSendListener
{
  public abstract void onFail(String messageID, int errorCode);

  public abstract void onSuccess(String messageID);
}
