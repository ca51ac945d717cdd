/*
 * Callback for a vote, reporting the voted message's ID and, on failure, an error code.
 */
package com.lenovo.feedback.listener;

public abstract interface VoteListener
{
  public abstract void onFail(String messageID, int errorCode);

  public abstract void onSuccess(String messageID);
}
