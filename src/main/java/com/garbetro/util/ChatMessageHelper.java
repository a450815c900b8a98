/*
 * Merges an incoming chat message into a map keyed by muid, updating and saving any stored copy in
 * place.
 */
package com.garbetro.util;

import com.garbetro.data.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatMessageHelper {

	/**
	 * Returns true only when the message is newly inserted; otherwise the passed object is not
	 * stored.
	 */
	public static boolean putChatMessageToMap(HashMap<Long, ChatMessage> messagesMap, ChatMessage message) {
		ChatMessage existingMessage = messagesMap.get(message.muid);
		if (existingMessage != null) {
			existingMessage.timestamp = message.timestamp;
			existingMessage.mid = message.mid;
			existingMessage.isRead = message.isRead;
			existingMessage.sent = message.sent;
			// Null or empty incoming attachment data keeps the old data.
			if (message.attachData != null && !message.attachData.isEmpty()) {
				existingMessage.attachData = new String(message.attachData);
			}
			// Cleared before initAttach refills it; parse failures are swallowed, leaving it
			// empty.
			existingMessage.attachList = new ArrayList<>();
			existingMessage.showRestrictions = message.showRestrictions;
			try {
				existingMessage.initAttach(new JSONObject(existingMessage.attachData));
			} catch (Exception ex) {
			}
			existingMessage.save();
			return false;
		} else {
			messagesMap.put(message.muid, message);
			return true;
		}
	}
}
