/*
 * Plain message record whose status starts at 1, which its comment marks unread.
 */
package com.rennotia.jingbo.transport.model;

public class MyMessage {
	public String messageID = ""; // 消息ID
	public String userID = ""; //接收用户ID
	public String sysMessage = ""; // 系统消息
	public int messageStatus = 1; // 消息状态：1：未读，2：已读
	public String messageTime = ""; // 发送时间

}
