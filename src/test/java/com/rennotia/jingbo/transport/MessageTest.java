/*
 * Checks the message list against the backend stub: huozhu sees exactly four messages, and tapping
 * the first marks message 1002 read (status 2) while 1003 stays at 1.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageTest extends AppTestCase {

	@Test
	public void userSeesOwnMessagesAndATapMarksOneRead() {
		login("huozhu");
		MessageListActivity list = open(MessageListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
		ListView view = (ListView) ((android.view.ViewGroup) list.findViewById(R.id.container)).getChildAt(0);
		waitFor(() -> view.getAdapter().getCount() > 1);
		assertEquals(4, view.getAdapter().getCount());
		assertEquals("订单1001已完成，请及时支付运费3000元。", text(list, R.id.message_txt));
		view.performItemClick(null, 0, 0);
		// Marking read is an asynchronous request, so the store is polled until the status
		// changes.
		waitFor(() -> Store.text(backend.store.find("messages", "messageID", "1002"), "messageStatus").equals("2"));
		assertEquals("1", Store.text(backend.store.find("messages", "messageID", "1003"), "messageStatus"));
	}
}
