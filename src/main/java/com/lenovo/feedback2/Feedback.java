/*
 * Static entry point that checks caller arguments, sets up a shared MessageManager on first use,
 * and hands each request to it as a parameter object tagged with a task type. The query, send,
 * attach and vote methods throw "InvalidParameters" or an attachment error before doing any work,
 * then call initialize if the initialized flag is false. initialize stores the Context, refreshes
 * connectivity, initializes the manager and registers a connectivity-change receiver. Once
 * validation passes, exceptions are logged and swallowed, so send methods can return an empty ID.
 * finish unregisters the receiver and clears the flag, so the next request runs initialize again.
 */
package com.lenovo.feedback2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lenovo.common.DebugLog;
import com.lenovo.common.NetworkUtil2;
import com.lenovo.common.Constants.TaskConstants.TaskType;
import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.model.MessageQuery;
import com.lenovo.feedback.model.UserInfo;
import com.lenovo.feedback.protocol.FetchFilter.FetchType;
import com.lenovo.feedback.protocol.MessageRequest;
import com.lenovo.feedback.listener.MessageSendListener;
import com.lenovo.feedback.listener.TopicQueryListener;
import com.lenovo.feedback.listener.VoteListener;
import com.lenovo.core.task.MessageManager;
import com.lenovo.core.task.MessageParams;
import com.lenovo.core.task.QueryParams;
import com.lenovo.core.task.QueryParams.UserType;
import com.lenovo.core.task.SendRequest;

import java.util.List;

public final class Feedback {
  /**
   * One manager, built at class load, is shared by every call; for send tasks its dispatch result
   * is returned to the caller as the message ID.
   */
  private static MessageManager taskManager = null;
  /**
   * Non-null only while registered: registerNetworkListener creates it only when null, and finish
   * unregisters it and sets it back to null.
   */
  private static BroadcastReceiver networkReceiver = null;
  /**
   * Becomes true only after every step of initialize completes without an exception; each request
   * method checks it before dispatching.
   */
  private static boolean initialized = false;
  /**
   * Nothing in this class assigns it, so isEnabled always returns true.
   */
  private static boolean enabled = true;
  /**
   * Set by the first initialize; registerNetworkListener and finish both use this same Context to
   * register and unregister the receiver.
   */
  protected static Context context = null;

  static {
    // Only constructed here; the manager's init(context) waits for the first initialize call.
    taskManager = new MessageManager();
    initialized = false;
  }

  /**
   * Uses the manager's static config directly and does not call initialize; failures are only
   * logged.
   */
  public static void clearUserInfo() {
    try {
      MessageManager.getConfig().clearUserInfo();
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "clearUserInfo", ex);
    }
  }

  public static void finish() {
    DebugLog.debug("RPSFeedback", "finish");
    try {
      // Does nothing when never initialized. If unregisterReceiver throws, the catch skips the
      // remaining lines, so networkReceiver and initialized keep their values.
      if (initialized == false)
        return;
      if (networkReceiver != null) {
        context.unregisterReceiver(networkReceiver);
        networkReceiver = null;
      }
      initialized = false;
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "finish", ex);
    }
  }

  /**
   * Shared by the three public query methods. For a REPLY fetch the topic ID picks the thread and
   * user is not set; for a TOPIC fetch the UserType (ALL or OWN) sets the scope and topicID is
   * unused.
   */
  private static void queryTopic(Context context, MessageQuery filter, TopicQueryListener queryMessageListener, FetchType fetchType, UserType user,
      String topicID) {
    try {
      if (initialized == false) {
        initialize(context);
      }
      QueryParams model = new QueryParams();
      // With a null filter the QueryParams keeps whatever default it was constructed with.
      if (filter != null)
        model.setFilter(filter);
      model.setMode(MessageRequest.RequestMode.QUERY);
      model.setFetchType(fetchType);
      model.setListener(queryMessageListener);
      if (fetchType.equals(FetchType.REPLY)) {
        model.setMessageID(topicID);
      } else {
        model.setUser(user);
      }
      // The dispatch return value is ignored, so a query gives the caller no ID.
      taskManager.dispatch(TaskType.TASK_TYPE_MSG_QUERY, model);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "queryTopic", ex);
    }
  }

  /**
   * Throws only for a null context; the filter and listener are passed through unchecked, and
   * UserType.ALL asks for topics from all users.
   */
  public static void queryAllTopic(Context context, MessageQuery filter, TopicQueryListener queryMessageListener) throws Exception {
    DebugLog.debug("RPSFeedback", "query all topic");
    if (context == null) {
      DebugLog.error("RPSFeedback", "query all topic: context is null");
      throw new Exception("InvalidParameters");
    }
    try {
      Feedback.queryTopic(context, filter, queryMessageListener, FetchType.TOPIC, UserType.ALL, null);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "queryAllTopic", ex);
    }
  }

  /**
   * Same as queryAllTopic, but UserType.OWN narrows the query to the user's own or the device's
   * topics.
   */
  public static void queryMyTopic(Context context, MessageQuery filter, TopicQueryListener queryMessageListener) throws Exception {
    DebugLog.debug("RPSFeedback", "query user own or device topic");
    if (context == null) {
      DebugLog.error("RPSFeedback", "query user own or device topic: context is null");
      throw new Exception("InvalidParameters");
    }
    try {
      Feedback.queryTopic(context, filter, queryMessageListener, FetchType.TOPIC, UserType.OWN, null);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "queryMyTopic", ex);
    }
  }

  /**
   * Both context and a non-empty topicID are required; the ID is sent with fetch type REPLY and no
   * user type.
   */
  public static void queryTopicReply(Context context, String topicID, MessageQuery filter, TopicQueryListener queryMessageListener) throws Exception {
    DebugLog.debug("RPSFeedback", "query reply of the specified topic");
    if (context == null) {
      DebugLog.error("RPSFeedback", "query reply of the specified topic: context is null");
      throw new Exception("InvalidParameters");
    }
    if (TextUtils.isEmpty(topicID)) {
      DebugLog.error("RPSFeedback", "query reply of the specified topic: topicID is null");
      throw new Exception("InvalidParameters");
    }
    try {
      Feedback.queryTopic(context, filter, queryMessageListener, FetchType.REPLY, null, topicID);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "queryTopicReply", ex);
    }
  }

  /**
   * Synchronized so that two first calls cannot run the setup steps at the same time; callers test
   * the flag outside the lock, so the check is repeated here. The method returns true even when a
   * step throws, but in that case initialized stays false and the next request tries again.
   */
  private static synchronized boolean initialize(Context context) {
    boolean result = true;
    if (!initialized) {
      try {
        // Must come before registerNetworkListener, which registers through this static field.
        Feedback.context = context;
        NetworkUtil2.ConnectivityHandler.update(context);
        taskManager.init(context);
        registerNetworkListener();

        initialized = result;
      } catch (Exception ex) {
        DebugLog.logError("RPSFeedback", "initialize", ex);
      }
    }
    return result;
  }

  /**
   * Returns a flag that this class never changes.
   */
  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Every attachment is checked for existence and size before anything is dispatched, so a single
   * bad file throws and nothing is sent. A null list makes the loop throw NullPointerException
   * outside the try, and that exception reaches the caller.
   */
  public static void addAttachment(Context context, String messageID, List<Attachment> fileAttachments) throws Exception {
    DebugLog.debug("RPSFeedback", "sendMessage add an attachment");
    if (TextUtils.isEmpty(messageID) || context == null) {
      DebugLog.error("RPSFeedback", "sendMessage add an attachment: messageID is null");
      throw new Exception("InvalidParameters");
    } else {
      for (Attachment file : fileAttachments) {

        if (file.fileExists() == false) {
          DebugLog.error("RPSFeedback", "filePath is null");
          throw new Exception("AttachFileNotFound");
        }

        if (file.isSmallEnough() == false) {
          DebugLog.error("RPSFeedback", "the file size is larger than 30M");
          throw new Exception("AttachFileTooLarger");
        }
      }

      try
        {
          if (initialized == false) {
              initialize(context);
          }

          // ATTACH mode sends only the message ID and files, with no title, body or label, to the
          // message identified by messageID.
          MessageParams model = new MessageParams();
          model.setMode(MessageRequest.RequestMode.ATTACH);
          model.setMessageID(messageID);
          model.setAttachments(fileAttachments);
          // Unlike the send methods, no ID is returned from this dispatch.
          taskManager.dispatch(TaskType.TASK_TYPE_MSG_SEND, model);
      } catch (Exception ex) {
          DebugLog.logError("RPSFeedback", "sendMessage add an attachment", ex);
      }
    }
  }

  /**
   * Returns the ID from dispatch, or "" if initialization or dispatch throws. Only body and
   * context are validated; title and label may be null.
   */
  public static String sendNewMessage(Context context, String title, String body, String label) throws Exception {
    DebugLog.debug("RPSFeedback", "sendMessage a new message without attachment");
    String tmpMsgID = "";

    if (TextUtils.isEmpty(body) || context == null) {
      DebugLog.error("RPSFeedback", "sendMessage a new message: body is null");
      throw new Exception("InvalidParameters");
    }

    try {
      if (initialized == false) {
        initialize(context);
      }

      MessageParams model = new MessageParams();
      model.setBody(body);
      model.setLabel(label);
      model.setTitle(title);
      model.setMode(MessageRequest.RequestMode.NEW);

      // This value is the caller's only handle for matching later MessageSendListener callbacks by
      // message ID.
      tmpMsgID = taskManager.dispatch(TaskType.TASK_TYPE_MSG_SEND, model);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "sendMessage a new message without attachment", ex);
    }
    return tmpMsgID;
  }

  /**
   * Applies the same body and context check as sendNewMessage plus the per-file checks; an empty
   * list passes the loop and is still set on the model.
   */
  public static String sendNewMessageWithAttachment(Context context, String title, String body, String label,
      List<Attachment> fileAttachments) throws Exception {
    DebugLog.debug("RPSFeedback", "sendMessage a new message with attachment");
    String tmpMsgID = "";
    if (TextUtils.isEmpty(body) || context == null) {
      DebugLog.error("RPSFeedback", "sendMessage a new message with attachment: body is null");
      throw new Exception("InvalidParameters");
    } else {
      for (Attachment file : fileAttachments) {
        if (file.fileExists() == false) {
          DebugLog.error("RPSFeedback", "filePath is null");
          throw new Exception("AttachFileNotFound");
        }
        if (file.isSmallEnough() == false) {
          DebugLog.error("RPSFeedback", "the file size is larger than 30M");
          throw new Exception("AttachFileTooLarger");
        }
      }
      try {
        if (initialized == false) {
          initialize(context);
        }
        MessageParams model = new MessageParams();
        model.setBody(body);
        model.setLabel(label);
        model.setTitle(title);
        model.setMode(MessageRequest.RequestMode.NEW);
        model.setAttachments(fileAttachments);
        tmpMsgID = taskManager.dispatch(TaskType.TASK_TYPE_MSG_SEND, model);
      } catch (Exception ex) {
        // The log label says "without attachment" although this path carries attachments.
        DebugLog.logError("RPSFeedback", "sendMessage a new message without attachment", ex);
      }
    }
    return tmpMsgID;
  }

  /**
   * messageID is not validated here, unlike addAttachment and vote; an empty or null ID is passed
   * to the REPLY request as is.
   */
  public static String replyMessage(Context context, String messageID, String title, String body, String label) throws Exception {
    DebugLog.debug("RPSFeedback", "reply message without attachment");
    String tmpMsgID = "";
    if (TextUtils.isEmpty(body) || context == null) {
      DebugLog.error("RPSFeedback", "reply message without attachment: body is null or context is null");
      throw new Exception("InvalidParameters");
    }
    try {
      if (initialized == false) {
        initialize(context);
      }
      MessageParams model = new MessageParams();
      model.setBody(body);
      model.setLabel(label);
      model.setTitle(title);
      model.setMode(MessageRequest.RequestMode.REPLY);
      model.setMessageID(messageID);
      tmpMsgID = taskManager.dispatch(TaskType.TASK_TYPE_MSG_SEND, model);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "reply message without attachment", ex);
    }
    return tmpMsgID;
  }

  /**
   * Same as replyMessage, but each attachment must exist and pass the size check first, otherwise
   * the method throws before dispatching.
   */
  public static String replyMessageWithAttachment(Context context, String messageID, String title, String body, String label,
      List<Attachment> fileAttachments) throws Exception {
    DebugLog.debug("RPSFeedback", "sendMessage: reply with attachment");
    String tmpMsgID = "";
    if (TextUtils.isEmpty(body) || context == null) {
      DebugLog.error("RPSFeedback", "sendMessage: reply message with attachment: body is null or context is null");
      throw new Exception("InvalidParameters");
    } else {
      for (Attachment file : fileAttachments) {
        if (file.fileExists() == false) {
          DebugLog.error("RPSFeedback", "filePath is null");
          throw new Exception("AttachFileNotFound");
        }
        if (file.isSmallEnough() == false) {
          DebugLog.error("RPSFeedback", "the file size is larger than 30M");
          throw new Exception("AttachFileTooLarger");
        }
      }
      try {
        if (initialized == false) {
          initialize(context);
        }
        MessageParams model = new MessageParams();
        model.setBody(body);
        model.setLabel(label);
        model.setTitle(title);
        model.setMode(MessageRequest.RequestMode.REPLY);
        model.setMessageID(messageID);
        model.setAttachments(fileAttachments);
        tmpMsgID = taskManager.dispatch(TaskType.TASK_TYPE_MSG_SEND, model);
      } catch (Exception ex) {
        DebugLog.logError("RPSFeedback", "reply message without attachment", ex);
      }
    }
    return tmpMsgID;
  }

  /**
   * Called only from initialize, after Feedback.context is set. The null check prevents a second
   * registration while one receiver is active, and DeviceInfoHelper.init runs only when a new
   * receiver is registered.
   */
  private static void registerNetworkListener() {
    DebugLog.verbose("RPSFeedback", "Setting On Network Listener...");
    IntentFilter mIntenFilter = null;
    // The filter is built even when a receiver already exists, in which case it goes unused.
    mIntenFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    try {
      if (networkReceiver == null) {
        // Re-evaluates connectivity whenever the network state changes.
        networkReceiver = new BroadcastReceiver()

        {
          public void onReceive(Context context, Intent intent) {
            DebugLog.info("RPSFeedback", "network listener onReceive.");
            // Refreshes the connectivity state using the Context supplied with the broadcast.
            NetworkUtil2.ConnectivityHandler.update(context);
          }
        };
        Feedback.context.registerReceiver(networkReceiver, mIntenFilter);
        NetworkUtil2.DeviceInfoHelper.init();
      }
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "setOnNetworkListener", ex);
    }
  }

  /**
   * Returns false only for a null context and true otherwise, even if initialization failed. A
   * null listener leaves any earlier listener in place.
   */
  public static boolean setOnSendMessageListener(Context context, MessageSendListener listener) {
    if (context == null) {
      DebugLog.error("RPSFeedback", "setOnSendMessageListener: context is null");
      return false;
    }
    try {
      if (initialized == false) {
        initialize(context);
      }
      if (null != listener) {
        taskManager.setListener(listener);
      }
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "setOnSendMessageListener", ex);
    }
    return true;
  }

  /**
   * Requires a non-null object with a non-empty login ID and login ID type; otherwise it returns
   * false without touching the config. When the check passes, it returns the config's own result,
   * or false if that call throws.
   */
  public static boolean setUserInfo(UserInfo userInfo) {
    boolean isOK = false;
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getLoginID())) || (TextUtils.isEmpty(userInfo.getLoginIDType())))
      return isOK;
    try {
      isOK = MessageManager.getConfig().setUserInfo(userInfo);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "setUserInfo", ex);
    }
    return isOK;
  }

  /**
   * Requires a non-empty messageID and a context. The vote is sent as a SendRequest carrying the
   * VoteListener, and the dispatch result is ignored.
   */
  public static void vote(Context context, String messageID, VoteListener listener) throws Exception {
    if (TextUtils.isEmpty(messageID) || context == null) {
      DebugLog.error("RPSFeedback", "vote: messageID is null or context is null");
      throw new Exception("InvalidParameters");
    }
    try {
      if (initialized == false) {
        initialize(context);
      }
      SendRequest model = new SendRequest();
      model.setListener(listener);
      model.setMessageID(messageID);
      taskManager.dispatch(TaskType.TASK_TYPE_MSG_VOTE, model);
    } catch (Exception ex) {
      DebugLog.logError("RPSFeedback", "vote", ex);
    }
  }
}
