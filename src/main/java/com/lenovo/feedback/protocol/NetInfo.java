/*
 * Records the connection type and network carrier once, when constructed, by converting what
 * ConnectivityHandler returns into text with String.valueOf.
 */
package com.lenovo.feedback.protocol;

public class NetInfo {

	private String connectionType;
	private String networkCarrier;

	public NetInfo() {
		// 获取网络连接方式
		connectionType = String
				.valueOf(com.lenovo.common.NetworkUtil2.ConnectivityHandler.getConnectionType());
		networkCarrier = String
				.valueOf(com.lenovo.common.NetworkUtil2.ConnectivityHandler.getNetworkCarrier());
	}
}
