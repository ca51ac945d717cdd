/*
 * Keeps a single shared model for the feedback screens: it sends commit, query, reply and download
 * requests and passes their results back to the caller's listener. Each listener is stored under a
 * random id, and the wrapper callback takes it out again when the result comes back, so a listener
 * hears at most once. Query results are filtered against installed packages and copied into
 * FeedBackTopicDB before the caller sees them. The topics with new replies for the current user,
 * and other flags, are kept in shared preferences under keys that include the user id.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.db.FeedBackTopicDB;
import com.lenovo.feedback.network.feedback.BaseReplyPacket;
import com.lenovo.feedback.network.feedback.CommitFeedbackRequest;
import com.lenovo.feedback.network.feedback.DownloadRequest;
import com.lenovo.feedback.network.feedback.FeedbackInfo;
import com.lenovo.feedback.network.feedback.QueryFeedbackRequest;
import com.lenovo.feedback.network.feedback.QueryReplyRequest;
import com.lenovo.feedback.network.feedback.ReplyFeedbackRequest;
import com.lenovo.feedback.network.listener.QueryMyFeedbackUpdateCountListener;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.PackageUtil;
import com.lenovo.feedback.util.SharedPrefUtil;
import com.lenovo.feedback.util.observer.BaseObservable;
import com.lenovo.feedback.util.observer.BaseObserver;
import com.lenovo.powercenter.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every method reads and writes the same preference file and the same two in-memory collections
 * through the shared instance, so changes made on one screen are seen by all the others.
 */
public class FeedbackModel {

	/**
	 * Values stored under KEY_AFC; AFC_TYPES is what getAllFeedbackContent returns when nothing
	 * has been saved.
	 */
	public static final int AFC_APPS = 0;
	public static final int AFC_TYPES = 1;

	public static final String IS_NO_WARN_FLOW = "isNoWarnFlow";
	public static final String IS_NO_WARN_FLOW_MYFEEDBACK = "isNoWarnFlowMyfeedback";
	public static final String IS_NO_WARN_FLOW_FEEDBACK_IM = "isNoWarnFlowMyfeedbackIm";

	private final String KEY_AFC = "afc";
	private final String KEY_FIRST_ENTER_ALL_FEEDBACK = "first_enter_all_feedback";
	private final String KEY_COMMITE = "commit";
	private final String KEY_REFRESH_MY_FEEDBACK_TIME = "refresh_my_feedback_time";
	private final String KEY_REFRESH_MY_FEEDBACK_USERID = "refresh_my_feedback_userid";
	private final String KEY_UPDATE_TOPICS = "update_topics";
	private final String KEY_ALL_FEEDBACK_PKG = "all_feedback_pkg";

	private static FeedbackModel sModel;
	private Context mContext;
	private BaseObservable mUpdateObservable;
	/**
	 * Maps an id from addRequestCallback to the caller's listener until the result arrives or
	 * removeRequestCallback drops it.
	 */
	private ConcurrentHashMap<String, Object> mRequestCallbacks = new ConcurrentHashMap<String, Object>();
	/**
	 * Ids of the current user's topics that got a reply after the last full refresh;
	 * saveUpdateTopics writes them to preferences as one comma-joined string.
	 */
	private HashSet<String> mUpdateTopics = new HashSet<String>();
	/**
	 * The user the topic set belongs to; it is part of the preference key, so it must be set
	 * before the topics are loaded or saved.
	 */
	private String mUpdateTopciUserid;
	private ArrayList<BugType> mBugTypes;

	private FeedbackModel(Context context) {
		mContext = context;
		mUpdateObservable = new BaseObservable();
	}

	/**
	 * The instance keeps whichever context is passed on the first call; later calls ignore their
	 * argument.
	 */
	public static FeedbackModel getInstance(Context context) {
		if (sModel == null) {
			sModel = new FeedbackModel(context);
			// The user id must be restored before loadUpdateTopics, because the topics are read
			// from a key built from it.
			sModel.mUpdateTopciUserid = sModel.getRefreshMyFeedbackUserId();
			sModel.loadUpdateTopics();
		}
		return sModel;
	}

	public void commitFeedback(CommitFeedbackRequest.ReqCommitFeedback req, CommitFeedbackRequest.CommitFeedbackListener listener) {
		if (req != null) {
			final String id = addRequestCallback(listener);
			new CommitFeedbackRequest(req, new CommitFeedbackRequest.CommitFeedbackListener() {

				@Override
				public void onCommitedFeedback(BaseReplyPacket packet) {

					if (packet != null) {
						if (packet.ret == 0) {

							// Only a reply with ret 0 marks a commit as done; queryFeedback clears
							// the flag again after a first-page load of the user's own feedback.
							saveCommit(true);
						}
					}
					// If removeRequestCallback was called in the meantime, this finds nothing and
					// the result is dropped.
					CommitFeedbackRequest.CommitFeedbackListener cb = (CommitFeedbackRequest.CommitFeedbackListener) getRequestCallback(id);
					if (cb != null) {
						cb.onCommitedFeedback(packet);
					}
				}

				@Override
				public boolean isCancel() {
					return listener.isCancel();
				}
			}).execute();
		}
	}

	/**
	 * A query with a userid counts as "my feedback" and one without as all feedback; this decides
	 * which local table is cleared and filled.
	 */
	public void queryFeedback(final QueryFeedbackRequest.ReqQueryFeedback req, QueryFeedbackRequest.QueryFeedbackListener listener) {
		if (req != null) {
			final String id = addRequestCallback(listener);
			new QueryFeedbackRequest(req, new QueryFeedbackRequest.QueryFeedbackListener() {

				@Override
				public void onQueriedFeedback(QueryFeedbackRequest.RspQueryFeedback replyPacket) {

					if (replyPacket != null) {
						if (replyPacket.ret == 0) {
							boolean bMyFeedback = !TextUtils.isEmpty(req.userid);

							// 需要根据本地已安装app的版本号，做过滤操作
							if (replyPacket.feedbacks != null && replyPacket.feedbacks.size() > 0) {
								ArrayList<FeedbackInfo> filterFeedbacks = new ArrayList<FeedbackInfo>();
								PackageInfo pInfo;
								for (FeedbackInfo feedbackInfo : replyPacket.feedbacks) {
									// 必须在本地安装
									if (!TextUtils.isEmpty(feedbackInfo.pkgName)) {
										pInfo = PackageUtil.getInstalledApp(mContext, feedbackInfo.pkgName);
										if (pInfo != null) {
											// 判断版本号
											if (!FeedbackConfig.SUPPORT_FILTER_FB) {// 如果不判断版本号，则始终取消息
												filterFeedbacks.add(feedbackInfo);
											} else if (feedbackInfo.versionCode == 0) {// 服务器没有填版本号，则比较versionName
												if (compareVersionName(feedbackInfo.versionName, pInfo.versionName)) {
													filterFeedbacks.add(feedbackInfo);
												}
											} else {// 服务器有填版本号，则比较versionCode
												if (feedbackInfo.versionCode <= pInfo.versionCode) {
													filterFeedbacks.add(feedbackInfo);
												}
											}
										}
									}
								}
								// The filtered list takes the place of the server's list, so the
								// local store and the caller only ever see records that passed the
								// filter.
								replyPacket.feedbacks = filterFeedbacks;
							}

							// An empty startId means a first page. It saves the refresh time,
							// wipes the matching local table and then inserts fresh rows; later
							// pages only add rows.
							if (TextUtils.isEmpty(req.startId)) {
								saveRefreshMyFeedbackTime(System.currentTimeMillis(), req.userid);
								clearLocalData(bMyFeedback);
								if (bMyFeedback) {
									saveCommit(false);
								}
							}

							batchAddLocalData(replyPacket.feedbacks, bMyFeedback);

							if (replyPacket.feedbacks != null && replyPacket.feedbacks.size() > 0) {
								for (FeedbackInfo info : replyPacket.feedbacks) {
									// The vote flag is looked up for each item only after the
									// insert, so the caller gets it in the list it receives.
									info.bVoteSelf = FeedBackTopicDB.isVoted(info.fid);
								}
							}

						}
					}

					QueryFeedbackRequest.QueryFeedbackListener cb = (QueryFeedbackRequest.QueryFeedbackListener) getRequestCallback(id);
					if (cb != null) {
						cb.onQueriedFeedback(replyPacket);
					}
				}
			}).execute();
		}
	}

	/**
	 * If the part after the last dot is not a number it is cut off. Then every dot becomes "0" and
	 * both sides are compared as integers. Example: "1.2.3" gives 10203 and local "1.2.10" gives
	 * 1020010, so the result is true. "1.2.beta" becomes "1.2", which gives 102. If either side
	 * still does not parse, the result is false and the record is left out.
	 */
	private boolean compareVersionName(String feedbackVersionName, String localVersionName) {
		boolean result = false;
		try {
			// lastIndexOf gives -1 when there is no dot, so the whole string is tested and kept if
			// it is numeric.
			String tmp = feedbackVersionName.substring(feedbackVersionName.lastIndexOf(".") + 1);
			Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
			if (feedbackVersionName.lastIndexOf(".") >= 0) {
				feedbackVersionName = feedbackVersionName.substring(0, feedbackVersionName.lastIndexOf("."));
			}
		}

		try {
			String tmp = localVersionName.substring(localVersionName.lastIndexOf(".") + 1);
			Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
			if (localVersionName.lastIndexOf(".") >= 0) {
				localVersionName = localVersionName.substring(0, localVersionName.lastIndexOf("."));
			}
		}

		// Swapping dots for zeros joins the parts without padding, so parts of different lengths
		// can give numbers whose order differs from the version order.
		feedbackVersionName = feedbackVersionName.replace(".", "0");
		localVersionName = localVersionName.replace(".", "0");

		try {
			int feedbackV = Integer.parseInt(feedbackVersionName);
			int localV = Integer.parseInt(localVersionName);
			if (feedbackV <= localV) {
				result = true;
			}
		} catch (NumberFormatException e) {
			// nothing to do
		}
		return result;
	}

	/**
	 * Only relays the result to the stored listener; nothing is cached or saved.
	 */
	public void replyFeedback(ReplyFeedbackRequest.ReplyFeedbackRequestPacket req, ReplyFeedbackRequest.ReplyFeedbackListener listener) {
		if (req != null) {
			final String id = addRequestCallback(listener);
			new ReplyFeedbackRequest(req, new ReplyFeedbackRequest.ReplyFeedbackListener() {

				@Override
				public void onRepliedFeedback(BaseReplyPacket replyPacket) {

					ReplyFeedbackRequest.ReplyFeedbackListener cb = (ReplyFeedbackRequest.ReplyFeedbackListener) getRequestCallback(id);
					if (cb != null) {
						cb.onRepliedFeedback(replyPacket);
					}
				}
			}).execute();
		}
	}

	/**
	 * Only relays the reply packet to the stored listener, with no local storage.
	 */
	public void queryReply(QueryReplyRequest.QueryReplyRequestPacket req, QueryReplyRequest.QueryReplyListener listener) {
		if (req != null) {
			final String id = addRequestCallback(listener);
			new QueryReplyRequest(req, new QueryReplyRequest.QueryReplyListener() {

				@Override
				public void onQueriedReply(QueryReplyRequest.QueryReplyReplyPacket replyPacket) {

					QueryReplyRequest.QueryReplyListener cb = (QueryReplyRequest.QueryReplyListener) getRequestCallback(id);
					if (cb != null) {
						cb.onQueriedReply(replyPacket);
					}
				}
			}).execute();
		}
	}

	/**
	 * Unlike the other requests this one has no null check, and it always starts; with a null
	 * listener the result is simply dropped.
	 */
	public void download(String url, String dir, DownloadRequest.DownloadFileListener listener) {
		final String id = addRequestCallback(listener);
		new DownloadRequest(url, dir, new DownloadRequest.DownloadFileListener() {

			@Override
			public void onDownload(boolean success, String file) {
				DownloadRequest.DownloadFileListener cb = (DownloadRequest.DownloadFileListener) getRequestCallback(id);
				if (cb != null) {
					cb.onDownload(success, file);
				}
			}
		}).execute();
	}

	/**
	 * Counts the user's topics that have replies newer than the last refresh. It pages through
	 * queryFeedback with the same listener until the server reports next != 1, then reports the
	 * size of the whole set.
	 */
	public void queryMyFeedbackUpdateCount(String userid, final QueryMyFeedbackUpdateCountListener listener) {

		final QueryFeedbackRequest.ReqQueryFeedback req = new QueryFeedbackRequest.ReqQueryFeedback();
		req.userid = userid;

		// When the user changes, the old user's topic set is dropped and the new user's saved set
		// is loaded, so counts never mix accounts.
		mUpdateTopciUserid = getRefreshMyFeedbackUserId();

		if (mUpdateTopciUserid == null || !mUpdateTopciUserid.equalsIgnoreCase(userid)) {
			mUpdateTopics.clear();
			saveRefreshMyFeedbackUserId(userid);
			mUpdateTopciUserid = userid;
			loadUpdateTopics();
		}

		// Read before the first query, because that first page (empty startId) writes a new
		// refresh time through queryFeedback.
		final long lastRefreshTime = getRefreshMyFeedbackTime(userid);

		final String id = addRequestCallback(listener);

		final QueryFeedbackRequest.QueryFeedbackListener queryFeedbackListener = new QueryFeedbackRequest.QueryFeedbackListener() {

			@Override
			public void onQueriedFeedback(QueryFeedbackRequest.RspQueryFeedback replyPacket) {

				if (replyPacket != null && replyPacket.feedbacks != null && replyPacket.feedbacks.size() > 0) {

					for (FeedbackInfo feedbackInfo : replyPacket.feedbacks) {
						// Only replies newer than the previous refresh are added; the set also
						// keeps topics found on earlier runs until they are removed.
						if (feedbackInfo.latestReplyTime > lastRefreshTime) {
							mUpdateTopics.add(feedbackInfo.fid);
						}
					}

					saveUpdateTopics();

					// The last fid of this page becomes the next startId. Since startId is then
					// set, later pages neither clear local data nor reset the refresh time.
					if (replyPacket.next == 1) {
						req.startId = replyPacket.feedbacks.get(replyPacket.feedbacks.size() - 1).fid;
						// Passing this listener again registers it under a new id for each page,
						// so the final count goes to the original listener id only once.
						queryFeedback(req, this);
					} else {
						QueryMyFeedbackUpdateCountListener cb = (QueryMyFeedbackUpdateCountListener) getRequestCallback(id);
						if (cb != null) {
							cb.onQueriedMyFeedbackUpdateCount(mUpdateTopics.size());
						}
					}
				} else {

					QueryMyFeedbackUpdateCountListener cb = (QueryMyFeedbackUpdateCountListener) getRequestCallback(id);
					if (cb != null) {
						cb.onQueriedMyFeedbackUpdateCount(mUpdateTopics.size());
					}
				}

			}
		};

		queryFeedback(req, queryFeedbackListener);
	}

	/**
	 * For "my feedback" the rows are filtered by the logged-in user's id from UserModel; for all
	 * feedback a null user id is passed.
	 */
	public ArrayList<FeedbackInfo> getLocalData(int position, boolean bMyFeedback) {
		String userId = null;
		if (bMyFeedback) {
			userId = UserModel.getInstance(mContext).getUserId();
		}
		ArrayList<FeedbackInfo> list = FeedBackTopicDB.query(mContext, position, userId, bMyFeedback);
		return list;
	}

	public void clearLocalData(boolean bMyFeedback) {
		FeedBackTopicDB.clear(bMyFeedback);
	}

	public void batchAddLocalData(ArrayList<FeedbackInfo> infos, boolean bMyFeedback) {
		FeedBackTopicDB.batchInsert(infos, bMyFeedback);
	}

	/**
	 * The choice is kept in preferences; getAllFeedbackContent returns AFC_TYPES until something
	 * has been saved.
	 */
	public void saveAllFeedbackContent(int afc) {
		SharedPrefUtil.getEditor(mContext).putInt(KEY_AFC, afc).commit();
	}

	public int getAllFeedbackContent() {
		return SharedPrefUtil.getSharedPref(mContext).getInt(KEY_AFC, AFC_TYPES);
	}

	public void saveFirstEnterAllFeedback(boolean first) {
		SharedPrefUtil.getEditor(mContext).putBoolean(KEY_FIRST_ENTER_ALL_FEEDBACK, first).commit();
	}

	public boolean isFirstEnterAllFeedback() {
		return SharedPrefUtil.getSharedPref(mContext).getBoolean(KEY_FIRST_ENTER_ALL_FEEDBACK, true);
	}

	public void saveCommit(boolean commited) {
		SharedPrefUtil.getEditor(mContext).putBoolean(KEY_COMMITE, commited).commit();
	}

	public boolean isCommit() {
		return SharedPrefUtil.getSharedPref(mContext).getBoolean(KEY_COMMITE, false);
	}

	/**
	 * A new list is built on each call from string resources; every entry uses the same icon.
	 */
	public List<BugType> getBugTypes() {
		ArrayList<BugType> data = new ArrayList<BugType>();
		data.add(new BugType("data_lose", mContext.getString(R.string.bug_data_lose), R.drawable.fb_ic_launcher));
		data.add(new BugType("exception", mContext.getString(R.string.bug_exception), R.drawable.fb_ic_launcher));
		data.add(new BugType("not_call", mContext.getString(R.string.bug_not_call), R.drawable.fb_ic_launcher));
		data.add(new BugType("not_net", mContext.getString(R.string.bug_not_net), R.drawable.fb_ic_launcher));
		data.add(new BugType("power_much", mContext.getString(R.string.bug_power_much), R.drawable.fb_ic_launcher));
		data.add(new BugType("reboot", mContext.getString(R.string.bug_reboot), R.drawable.fb_ic_launcher));
		data.add(new BugType("other_error", mContext.getString(R.string.bug_other_error), R.drawable.fb_ic_launcher));
		data.add(new BugType("suggest", mContext.getString(R.string.bug_suggest), R.drawable.fb_ic_launcher));
		data.add(new BugType("real", mContext.getString(R.string.bug_real), R.drawable.fb_ic_launcher));
		return data;
	}

	/**
	 * Sends id 0 with no data to all registered observers.
	 */
	public void notifyUpdate() {
		mUpdateObservable.update(0, null);
	}

	public void notifyUpdate(int id, Object data) {
		mUpdateObservable.update(id, data);
	}

	public void registerObserver(BaseObserver observer) {
		if (mUpdateObservable != null) {
			mUpdateObservable.register(observer);
		}
	}

	public void unregisterObserver(BaseObserver observer) {
		if (mUpdateObservable != null) {
			mUpdateObservable.unregister(observer);
		}
	}

	/**
	 * Stored for each user as "refresh_my_feedback_time_<userid>"; a user with no saved time gets
	 * 0, so every reply counts as new.
	 */
	public void saveRefreshMyFeedbackTime(long time, String userid) {
		SharedPrefUtil.getEditor(mContext).putLong(KEY_REFRESH_MY_FEEDBACK_TIME + "_" + userid, time).commit();
	}

	public long getRefreshMyFeedbackTime(String userid) {
		return SharedPrefUtil.getSharedPref(mContext).getLong(KEY_REFRESH_MY_FEEDBACK_TIME + "_" + userid, 0);
	}

	public void saveRefreshMyFeedbackUserId(String userid) {
		SharedPrefUtil.getEditor(mContext).putString(KEY_REFRESH_MY_FEEDBACK_USERID, userid).commit();
	}

	public String getRefreshMyFeedbackUserId() {
		return SharedPrefUtil.getSharedPref(mContext).getString(KEY_REFRESH_MY_FEEDBACK_USERID, null);
	}

	/**
	 * This count is kept in memory and changes at once when a topic is removed or added.
	 */
	public int getUpdateTopicCount() {
		return mUpdateTopics != null ? mUpdateTopics.size() : 0;
	}

	public void removeUpdateTopic(String topic) {
		mUpdateTopics.remove(topic);
		saveUpdateTopics();
	}

	public void removeAllUpdateTopics() {
		mUpdateTopics.clear();
		saveUpdateTopics();
	}

	public boolean isTopicUpdate(String topic) {
		return mUpdateTopics.contains(topic);
	}

	/**
	 * Saves under the current user's key. A null user id turns into the text "null" in the key
	 * through string concatenation.
	 */
	private void saveUpdateTopics() {
		StringBuilder sb = null;
		if (mUpdateTopics != null && mUpdateTopics.size() > 0) {
			Iterator<String> iter = mUpdateTopics.iterator();
			String id;
			while (iter.hasNext()) {
				id = iter.next();
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.append(",");
				}
				sb.append(id);
			}
		}
		// An empty set is saved as "", which loadUpdateTopics skips, so clearing really persists.
		if (sb != null) {

			SharedPrefUtil.getEditor(mContext).putString(KEY_UPDATE_TOPICS + "_" + mUpdateTopciUserid, sb.toString()).commit();
		} else {
			SharedPrefUtil.getEditor(mContext).putString(KEY_UPDATE_TOPICS + "_" + mUpdateTopciUserid, "").commit();
		}
	}

	/**
	 * Adds to the existing set rather than replacing it; callers clear it first when the user
	 * changes.
	 */
	public void loadUpdateTopics() {
		String tmp = SharedPrefUtil.getSharedPref(mContext).getString(KEY_UPDATE_TOPICS + "_" + mUpdateTopciUserid, null);
		if (!TextUtils.isEmpty(tmp)) {
			String[] items = tmp.split(",");
			if (items != null && items.length > 0) {
				for (String id : items) {
					mUpdateTopics.add(id);
				}
			}
		}
	}

	public void saveAllFeedbackPkg(String pkg) {
		SharedPrefUtil.getEditor(mContext).putString(KEY_ALL_FEEDBACK_PKG, pkg).commit();
	}

	public String getAllFeedbackPkg() {
		return SharedPrefUtil.getSharedPref(mContext).getString(KEY_ALL_FEEDBACK_PKG, null);
	}

	/**
	 * A null listener gets no id, and the null id later makes getRequestCallback return null, so
	 * the result goes nowhere.
	 */
	private String addRequestCallback(Object cb) {
		String id = null;
		if (cb != null) {
			id = UUID.randomUUID().toString();
			mRequestCallbacks.put(id, cb);
		}
		return id;
	}

	/**
	 * The entry is removed as it is read, so each stored listener is handed out once at most.
	 */
	private Object getRequestCallback(String id) {
		return id != null ? mRequestCallbacks.remove(id) : null;
	}

	/**
	 * Compares by identity and removes every entry holding this listener; ConcurrentHashMap allows
	 * removing while iterating its key set.
	 */
	public void removeRequestCallback(Object cb) {
		if (cb != null) {
			String key;
			Set<String> keys = mRequestCallbacks.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				key = iter.next();
				if (cb == mRequestCallbacks.get(key)) {
					mRequestCallbacks.remove(key);
				}
			}
		}
	}

	/**
	 * This class only ever writes true, and a key that was never saved reads as false.
	 */
	public void saveNoWarnFlow(String key) {
		SharedPrefUtil.getEditor(mContext).putBoolean(key, true).commit();
	}

	public boolean isNoWarnFlow(String key) {
		return SharedPrefUtil.getSharedPref(mContext).getBoolean(key, false);
	}
}
