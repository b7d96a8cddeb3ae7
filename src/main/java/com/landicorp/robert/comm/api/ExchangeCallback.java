package com.landicorp.robert.comm.api;

/**
 * AudioJackManager calls these from its callback thread, after releasing the lock that posted
 * them.
 */
public interface ExchangeCallback {

	public void onSendSuccess();

	/**
	 * 接收数据.
	 * @param data
	 * 指定要接收的数据内容
	 */
	public void onDataReceived(byte [] data);

	/**
	 * 接收中间消息.
	 * <p>如果在数据交换流程的同时发送了中间消息,在数据交换中可以收到中间消息。
	 * 如果没有数据交换流程的中间消息将被丢弃。
	 * @param data
	 * 指定要接收的数据内容
	 */
	public void onMessageReceived(byte [] data);

	/** 交换出错. */
	public void onExchangeError(int errorCode, String errorMessage);

	/** 交换超时.*/
	public void onExchangeTimeout();
}
