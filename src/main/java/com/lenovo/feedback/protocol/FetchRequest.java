package com.lenovo.feedback.protocol;

import com.lenovo.feedback.model.UserInfo;
import com.lenovo.common.JsonUtil;

/**
 * fetchFilter and userInfo start as empty objects, so both are written unless set to null.
 */
public class FetchRequest {
	//拉取消息内容
	private FetchFilter fetchFilter = new FetchFilter();
	//用户信息
	private UserInfo userInfo = new UserInfo();


	/**
	 * Get the specific of FetchFilter
	 * @return fetchFilter
	 */
	public FetchFilter getFetchFilter() {
		return fetchFilter;
	}
	
	/**
	 * Set up the specific fetchFilter
	 * @param fetchFilter
	 */
	public void setFetchFilter(FetchFilter fetchFilter){
		this.fetchFilter = fetchFilter;
	}
	
	/**
	 * Set up the specific UserInfo
	 * @param userInfo
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Builds the JSON by hand so that a part whose reference is null is left out. Each part itself
	 * goes through JsonUtil.
	 */
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		if(null != fetchFilter){
			sb.append("\"fetchFilter\":");
			sb.append(JsonUtil.toJson(fetchFilter));
		}
		if(null != userInfo){
			if(sb.length() > 1){
				sb.append(',');
			}
			sb.append("\"userInfo\":");
			sb.append(JsonUtil.toJson(userInfo));
		}
		sb.append('}');
		
		return sb.toString();
	}
	
	
}
