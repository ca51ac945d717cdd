/*
 * Wraps the Feedback library as one process-wide instance that sends topics, replies and extra
 * images, queries topics and replies, and votes. Before a send it builds a key(value) label string
 * and shrinks picture attachments into temporary files. It then records the caller's listener and
 * those file paths under the message id the library returns. One MessageSendListener, installed in
 * the constructor, receives every send result and moves to the main thread. There it deletes that
 * id's temporary files and notifies whichever pending listener holds the id. Query and vote calls
 * wrap the library callbacks so caller listeners also run on the main thread.
 */
package com.lenovo.feedback.util.avatar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback2.Feedback;
import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.model.MessageQuery;
import com.lenovo.feedback.model.MessageResult;
import com.lenovo.feedback.model.UserInfo;
import com.lenovo.feedback.listener.MessageSendListener;
import com.lenovo.feedback.listener.TopicQueryListener;
import com.lenovo.feedback.listener.VoteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Api to Avatar<br>
 * <BR>
 * This api is a wrapper around the feedback library. <BR>
 */
public class AvatarApi {

	// singleton
	private static AvatarApi sAvatarApi;

	// keys of the label attached to a topic, each entry formatted as key(value)
	public static final String KEY_PKG = "pkg";
	public static final String KEY_TYPE = "type";
	public static final String KEY_APP_NAME = "appName";
	public static final String KEY_VER_NAME = "versionName";
	public static final String KEY_VER_CODE = "versionCode";
	
	/**
	 * Always the application context, because getInstance is the only caller of the private
	 * constructor and passes context.getApplicationContext().
	 */
	private Context mContext;

	/**
	 * Pending topic sends keyed by returned message id; filled by sendTopic and emptied entry by
	 * entry in the main-thread send callback.
	 */
	private HashMap<String, SendTopicListener> mSendTopicListeners = new HashMap<String, SendTopicListener>();

	private HashMap<String, SendReplyListener> mSendReplyListeners = new HashMap<String, SendReplyListener>();
	
	private HashMap<String, AppendTopicListener> mAppendTopicListeners = new HashMap<String, AppendTopicListener>();
	
	/**
	 * Paths of scaled picture copies per message id, deleted by deleteTmpImages when that id's
	 * send succeeds or fails.
	 */
	private HashMap<String, List<String>> mTmpPics = new HashMap<String, List<String>>();
	
	/**
	 * Used as the MessageQuery limit for both topic queries; 13 unless setOneTopicPageCount
	 * changes it.
	 */
	private int ONE_TOPIC_PAGE_COUNT = 13;
	
	private int ONE_REPLY_PAGE_COUNT = 13;

	/**
	 * The send listener is registered here once per instance; a failure is only logged and
	 * construction still completes.
	 */
	private AvatarApi(Context context) {
		mContext = context;
		try {
			Feedback.setOnSendMessageListener(mContext,
					getOnSendMessageListener());
		} catch (Exception e) {
			LogUtil.error(getClass(), "AvatarApi", e);
		}
	}

	/**
	 * getInstance, also refreshes the user info
	 * 
	 * @param context
	 * @return AvatarApi
	 */
	public synchronized static AvatarApi getInstance(Context context) {
		// Only the first caller's context is ever kept; contexts passed on later calls are
		// ignored.
		if (sAvatarApi == null) {
			sAvatarApi = new AvatarApi(context.getApplicationContext());
		}
		// Runs on every call, not only on creation, so changes in UserModel reach the library the
		// next time getInstance is called.
		sAvatarApi.setUserInfo();
		return sAvatarApi;
	}

	/**
	 * Pending listeners are dropped without being called, and tracked temporary files are
	 * forgotten without being deleted; nulling the singleton makes the next getInstance build a
	 * fresh instance and register a new send listener.
	 */
	public void destory() {
		Feedback.finish();
		mSendTopicListeners.clear();
		mSendReplyListeners.clear();
		mAppendTopicListeners.clear();
		mTmpPics.clear();
		sAvatarApi = null;
	}

	/**
	 * set one topic page count of per request
	 * @param count
	 */
	public void setOneTopicPageCount(int count){
		// No range check; the value goes straight into MessageQuery.setLimit on the next topic
		// query.
		this.ONE_TOPIC_PAGE_COUNT = count;
	}
	
	/**
	 * set one reply page count of per request
	 * @param count
	 */
	public void setOneReplyPageCount(int count){
		this.ONE_REPLY_PAGE_COUNT = count;
	}
	
	public int getOneTopicPageCount(){
		return ONE_TOPIC_PAGE_COUNT;
	}
	
	public int getOneReplyPageCount(){
		return ONE_REPLY_PAGE_COUNT;
	}
	
	/**
	 * Builds the single callback for every send; its methods may run on any thread, so both post
	 * to the main looper before touching the maps.
	 */
	private MessageSendListener getOnSendMessageListener() {
		return new MessageSendListener() {

			@Override
			public void onSuccess(final String id) {
				LogUtil.log(AvatarApi.class, "send onSuccess:" + id);
				// Temporary images are deleted before dispatch, so files are removed even when no
				// listener was registered for the id.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// Delete tmp images
						deleteTmpImages(id);
						
						// Maps are checked in the order topic, reply, append; an id present in
						// more than one map notifies only the first. remove(id) makes each
						// listener fire at most once.
						if (mSendTopicListeners.containsKey(id)) {
							// send topic
							mSendTopicListeners.remove(id).onSendTopicSuccess(
									id);
						} else if (mSendReplyListeners.containsKey(id)) {
							// send reply
							mSendReplyListeners.remove(id)
									.onSendReplySuccess(id);
						} else if (mAppendTopicListeners.containsKey(id)) {
							// append topic
							mAppendTopicListeners.remove(id)
									.onAppendTopicSuccess(id);
						}
					}
				});
			}

			@Override
			public void onFail(final String id, final int errorCode) {
				LogUtil.log(AvatarApi.class, "send onFail:" + id + "-"
						+ errorCode);
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// delete tmp images
						deleteTmpImages(id);
						
						if (mSendTopicListeners.containsKey(id)) {
							// send topic
							mSendTopicListeners.remove(id).onSendTopicFail(id,
									errorCode);
						} else if (mSendReplyListeners.containsKey(id)) {
							// send reply
							mSendReplyListeners.remove(id).onSendReplyFail(id,
									errorCode);
						} else if (mAppendTopicListeners.containsKey(id)) {
							// append topic
							mAppendTopicListeners.remove(id).onAppendTopicFail(id,
									errorCode);
						}
					}
				});
			}
		};
	}

	/**
	 * String.split treats this as a regex, but it has no special characters, so it splits on the
	 * literal text; a value containing it would be cut apart by parseLabel.
	 */
	private static final String DIVIDER_SYMBOL = "/ /";

	/**
	 * Appends fixed fields in the order pkg, type, appName, versionCode, versionName, then others;
	 * empty strings and versionCode -1 are skipped. Example: pkg "com.a", type "bug", versionCode
	 * 5 gives "pkg(com.a)/ /type(bug)/ /versionCode(5)". Returns null when nothing was appended.
	 */
	private String generateLabel(String pkg, String type, String appName,
			int versionCode, String versionName, HashMap<String, String> others) {
		StringBuilder sb = new StringBuilder();
		boolean isAppended = false;
		if (!TextUtils.isEmpty(pkg)) {
			isAppended = true;
			sb.append(getKeyValueLabel(KEY_PKG, pkg));
		}
		if (!TextUtils.isEmpty(type)) {
			if (isAppended) {
				sb.append(DIVIDER_SYMBOL);
			}
			isAppended = true;
			sb.append(getKeyValueLabel(KEY_TYPE, type));
		}
		if (!TextUtils.isEmpty(appName)) {
			if (isAppended) {
				sb.append(DIVIDER_SYMBOL);
			}
			isAppended = true;
			sb.append(getKeyValueLabel(KEY_APP_NAME, appName));
		}
		if (versionCode != -1) {
			if (isAppended) {
				sb.append(DIVIDER_SYMBOL);
			}
			isAppended = true;
			sb.append(getKeyValueLabel(KEY_VER_CODE, versionCode));
		}
		if (!TextUtils.isEmpty(versionName)) {
			if (isAppended) {
				sb.append(DIVIDER_SYMBOL);
			}
			isAppended = true;
			sb.append(getKeyValueLabel(KEY_VER_NAME, versionName));
		}
		// Extra entries follow HashMap iteration order, so their order is not fixed; a key
		// repeating a fixed key appears twice, and parseLabel keeps the later, extra one.
		String otherLables = generateLabel(others);
		if (!TextUtils.isEmpty(otherLables)) {
			if (isAppended) {
				sb.append(DIVIDER_SYMBOL);
			}
			isAppended = true;
			sb.append(otherLables);
		}
		return isAppended ? sb.toString() : null;
	}

	/**
	 * Builds the match value for topic queries from pkg and type only, e.g. pkg "com.a" with null
	 * type gives "pkg(com.a)", and both empty give null.
	 */
	private String generateLabel(String pkg, String type) {
		return generateLabel(pkg, type, null, -1, null, null);
	}
	
	/**
	 * Generate a label, <br>
	 * a label is formatted as: <br>
	 * <i><b>key(value)/ /key(value)</b></i> <br>
	 * <br>
	 * Entries with an empty key or value are skipped. It can be parsed back
	 * with {@link #parseLabel(String)}.<br>
	 * <br>
	 * if no entry can be formatted, null will be returned.
	 * <br>
	 * 
	 * @param labels
	 * @return label
	 */
	public static String generateLabel(HashMap<String, String> labels) {
		StringBuilder sb = new StringBuilder();
		boolean isAppended = false;
		if (labels != null && labels.size() > 0) {
			Iterator<String> i = labels.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				String value = labels.get(key);
				// Entries with an empty key or value are dropped silently; a null map, an empty
				// map or all entries dropped yields null, not an empty string.
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
					continue;
				}
				if (isAppended) {
					sb.append(DIVIDER_SYMBOL);
				}
				isAppended = true;
				sb.append(getKeyValueLabel(key, value));
			}
		}
		return isAppended ? sb.toString() : null;
	}

	/**
	 * Parse a label into its key/value entries.
	 * details can be found in {@link #generateLabel(HashMap)}
	 * 
	 * @param label
	 * @return a map of extra info from label
	 */
	public static HashMap<String, String> parseLabel(String label) {
		// Always returns a map, empty when the label is null, empty or has no well-formed entries.
		HashMap<String, String> labels = new HashMap<String, String>();

		if (!TextUtils.isEmpty(label)) {
			String[] ss = label.split(DIVIDER_SYMBOL);
			if (ss != null && ss.length > 0) {
				for (String s : ss) {
					if (TextUtils.isEmpty(s)) {
						continue;
					}
					// The greedy first group takes as much as it can, so "a(b)c(d)" gives key
					// "a(b)c" and value "d". The anchors cover the whole trimmed piece, so the
					// loop matches at most once per piece, and a piece not ending in ")" is
					// ignored.
					String regex = "^(.+)\\((.+)\\)$";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(s.trim());
					while (matcher.find()) {
						MatchResult result = matcher.toMatchResult();
						String key = result.group(1).trim();
						String value = result.group(2).trim();
						// Keys and values are trimmed again, so "pkg( x )" yields "x"; a later
						// duplicate key overwrites an earlier one.
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							labels.put(key, value);
						}
					}
				}
			}
		}
		return labels;
	}

	private static String getKeyValueLabel(String key, String value) {
		return key + "(" + value + ")";
	}
	
	private static String getKeyValueLabel(String key, int value) {
		return key + "(" + value + ")";
	}

	/**
	 * Only PIC attachments are touched, and each one's file path is replaced in place with the
	 * compressed copy from BitmapUtil. An empty result keeps the original path and records
	 * nothing. The returned list holds only paths this class must delete later.
	 */
	private List<String> scaleImages(List<Attachment> attachments){
		List<String> tmpPaths = new ArrayList<String>();
		if(attachments != null && attachments.size() > 0){
			for(Attachment attachment : attachments){
				if(attachment.getType() == Attachment.AttachmentType.PIC){
					String tmpPath = BitmapUtil.compressBitmapWithScreenSize(mContext, attachment.getFilePath());
					if(!TextUtils.isEmpty(tmpPath)){
						attachment.setFilePath(tmpPath);
						tmpPaths.add(tmpPath);
					}
				}
			}
		}
		return tmpPaths;
	}
	
	/**
	 * remove() drops the entry, so files for an id are deleted at most once; the delete result is
	 * ignored.
	 */
	private void deleteTmpImages(String id) {
		List<String> tmpPics = mTmpPics.remove(id);
		if(tmpPics != null){
			for(String img : tmpPics){
				File file = new File(img);
				file.delete();
			}
		}
	}
	
	/**
	 * Send a new topic.<br>
	 * 
	 * @param content
	 * @param pkg
	 * @param type
	 * @param appName
	 * @param versionCode
	 * @param versionName
	 * @param others
	 * @param attachments
	 * @param listener
	 * @return message id
	 */
	public String sendTopic(String content, String pkg, String type, String appName,
	        int versionCode, String versionName, HashMap<String, String> others, 
	        List<Attachment> attachments, SendTopicListener listener) {
		// The label may be null when no field was given, and it is passed to the library
		// unchanged.
		String label = generateLabel(pkg, type, appName, versionCode, versionName, others);
		LogUtil.log(getClass(), "sendTopic:" + content
				+ ((label != null) ? ("--" + label) : ""));

		String id = null;
		try {
			if (attachments == null || attachments.isEmpty()) {
				id = Feedback.sendNewMessage(mContext, "", content, label);
			} else {
				// Scaling happens before the send so the library uploads the smaller copies now
				// set on the attachments.
				List<String> tmpPics = scaleImages(attachments);
				try {
					id = Feedback.sendNewMessageWithAttachment(mContext, "", content,
							label, attachments);
				} finally {
					// When no id comes back, including when the library throws, the scaled copies
					// are deleted here because no send callback will be tied to them; the
					// exception still reaches the outer catch.
					if (TextUtils.isEmpty(id)) {
						for (String img : tmpPics) {
							new File(img).delete();
						}
					}
				}
				// The copies are tracked only once an id exists, so the send callback for that id
				// can delete them.
				if(tmpPics != null && tmpPics.size() > 0  && !TextUtils.isEmpty(id)){
					mTmpPics.put(id, tmpPics);
				}
			}
			// Without an id the listener is never stored or called, and null is returned.
			if (listener != null && !TextUtils.isEmpty(id)) {
				mSendTopicListeners.put(id, listener);
			}
		} catch (Exception e) {
			LogUtil.error(getClass(), "sendTopic", e);
		}
		LogUtil.log(getClass(), "sendTopic:" + id);
		return id;
	}

	/**
	 * Send replies<br>
	 * 
	 * @param messageid
	 * @param content
	 * @param attachments
	 * @param listener
	 * @return message id
	 */
	public String sendReply(String messageid, String content,
			List<Attachment> attachments, SendReplyListener listener) {
		String id = null;
		try {
			if (attachments == null || attachments.isEmpty()) {
				id = Feedback.replyMessage(mContext, messageid, "", content, "");
			} else {
				// Same flow as sendTopic: scaled copies are tracked under the returned reply id
				// and removed by the send callback.
				List<String> tmpPics = scaleImages(attachments);
				id = Feedback.replyMessageWithAttachment(mContext, messageid,
						"", content, "", attachments);
				if(tmpPics != null && tmpPics.size() > 0  && !TextUtils.isEmpty(id)){
					mTmpPics.put(id, tmpPics);
				}
			}
			if (listener != null && !TextUtils.isEmpty(id)) {
				mSendReplyListeners.put(id, listener);
			}
		} catch (Exception e) {
			LogUtil.error(getClass(), "sendReply", e);
		}
		return id;
	}

	/**
	 * Append images to a sent topic.<br>
	 * 
	 * @param messageid
	 * @param attachments
	 * @param listener
	 * @return message id
	 */
	public String appendTopic(String messageid, List<Attachment> attachments,
			AppendTopicListener listener) {
		// The caller's messageid doubles as the key for tracked files and the append listener, and
		// it is returned unchanged even if addAttachment throws.
		try {
			if (attachments != null && !attachments.isEmpty()) {
				List<String> tmpPics = scaleImages(attachments);
				Feedback.addAttachment(mContext, messageid, attachments);
				// Keyed by the existing message id, so a still-pending entry for that same id is
				// replaced and its earlier paths are no longer tracked.
				if(tmpPics != null && tmpPics.size() > 0  && !TextUtils.isEmpty(messageid)){
					mTmpPics.put(messageid, tmpPics);
				}
			}
			// The listener is stored only when attachments were actually sent, so an empty list
			// never leaves a listener waiting.
			if (listener != null && !TextUtils.isEmpty(messageid)
					&& attachments != null && !attachments.isEmpty()) {
				mAppendTopicListeners.put(messageid, listener);
			}
		} catch (Exception e) {
			LogUtil.error(getClass(), "appendTopic", e);
		}
		return messageid;
	}
	
	/**
	 * Account types 0, 1 and 2 map to login id types; any other value returns before
	 * Feedback.setUserInfo, leaving earlier user info in place.
	 */
	public void setUserInfo(){
		UserModel um = UserModel.getInstance(mContext);
		UserInfo userInfo = new UserInfo();
		int accountType = um.getAccountType();
		if(accountType == 0){
			userInfo.setLoginIDType("itcode");
		}else if(accountType == 1){
			userInfo.setLoginIDType("lenovoid");
		}else if(accountType == 2){
			userInfo.setLoginIDType("anonymous");
		}else{
			return;
		}
		userInfo.setLoginID(um.getUserId());
		
		userInfo.setName(um.getUserName());
		userInfo.setEmail(um.getUserEmail());
		userInfo.setPhone(um.getUserPhone());
		userInfo.setQq(um.getUserQQ());
		
		Feedback.setUserInfo(userInfo);
	}
	
	public void clearUserInfo(){
		Feedback.clearUserInfo();
	}
	
	/**
	 * Query all topics. <br>
	 * 
	 * @param messageId
	 * @param pkg
	 * @param type
	 * @param listener
	 */
	public void queryAllTopics(final String messageId, final String pkg, 
	        final String type, final QueryTopicListener listener){
		try {
			MessageQuery query = new MessageQuery();
			query.setMessageID(messageId);
			query.setLimit(ONE_TOPIC_PAGE_COUNT);
			
			// A label filter is added only when pkg or type is non-empty; otherwise all topics are
			// queried. The match value is the exact generated string, with pkg first and type
			// second.
			String matchValue = generateLabel(pkg, type);
			if(!TextUtils.isEmpty(matchValue)){
				query.setMatchField(MessageQuery.MatchField.LABEL);
				query.setMatchValue(matchValue);
			}
			
			Feedback.queryAllTopic(mContext, query, new TopicQueryListener() {
				
				@Override
				public void onSuccess(final MessageResult result) {
					// Results are posted to the main thread; if building the query throws, it is
					// only logged and the listener is never told.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryTopicSuccess(result);
							}
						}
					});
				}
				
				@Override
				public void onFail(final int errorCode) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryTopicFail(errorCode);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			LogUtil.error(getClass(), "queryAllTopics", e);
		}
	}
	
	/**
	 * Query my topics. <br>
	 * 
	 * @param messageId
	 * @param pkg
	 * @param type
	 * @param listener
	 */
	public void queryMyTopics(final String messageId, final String pkg, 
	        final String type, final QueryTopicListener listener){
		try {
			MessageQuery query = new MessageQuery();
			query.setMessageID(messageId);
			query.setLimit(ONE_TOPIC_PAGE_COUNT);
			
			// Same filtering as queryAllTopics, but the request goes to Feedback.queryMyTopic.
			String matchValue = generateLabel(pkg, type);
			if(!TextUtils.isEmpty(matchValue)){
				query.setMatchField(MessageQuery.MatchField.LABEL);
				query.setMatchValue(matchValue);
			}
			
			Feedback.queryMyTopic(mContext, query, new TopicQueryListener() {
				
				@Override
				public void onSuccess(final MessageResult result) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryTopicSuccess(result);
							}
						}
					});
				}
				
				@Override
				public void onFail(final int errorCode) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryTopicFail(errorCode);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			LogUtil.error(getClass(), "queryMyTopics", e);
		}
	}
	
	/**
	 * Query replies. <br>
	 * 
	 * @param topicId
	 * @param messageId
	 * @param listener
	 */
	public void queryReplies(final String topicId, final String messageId, final QueryReplyListener listener){
		try {
			MessageQuery query = new MessageQuery();
			query.setMessageID(messageId);
			// Replies use their own page size, separate from the topic page size.
			query.setLimit(ONE_REPLY_PAGE_COUNT);
			
			// topicId selects the topic whose replies are fetched, while messageId is set on the
			// query as in the topic queries.
			Feedback.queryTopicReply(mContext, topicId, query, new TopicQueryListener() {
				
				@Override
				public void onSuccess(final MessageResult result) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryReplySuccess(result);
							}
						}
					});
				}
				
				@Override
				public void onFail(final int errorCode) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if(listener != null){
								listener.onQueryReplyFail(errorCode);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			LogUtil.error(getClass(), "queryReplies", e);
		}
	}
	
	/**
	 * vote <br>
	 * 
	 * @param topicId
	 * @param listener
	 */
	public void vote(final String topicId, final VoteListener listener){
		try {
			
			// The caller's listener is wrapped so both outcomes arrive on the main thread; a null
			// listener still casts the vote, and only the result is dropped.
			Feedback.vote(mContext, topicId, new VoteListener() {
				
				@Override
				public void onSuccess(final String id) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onSuccess(id);
							}
						}
					});
				}
				
				@Override
				public void onFail(final String id, final int errorCode) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if(listener != null){
								listener.onFail(id, errorCode);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			LogUtil.error(getClass(), "vote", e);
		}
	}
}
