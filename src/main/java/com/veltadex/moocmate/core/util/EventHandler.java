package com.veltadex.moocmate.core.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Handler class used for messages filter<br/>
 * Before process final logic, you should use
 * {@link #addMessageProcessor(int, EventProcessor)} to config the messages
 * in your Handler before calling the handler's send* methods.<br/>
 * 
 */
public class EventHandler extends Handler
{
	private HashMap<Integer, EventProcessor> eventConfig;

	public EventHandler()
	{
		super();
		// The no-argument Handler constructor binds to the calling thread's Looper.
		eventConfig = new HashMap<>();
	}

	/**
	 * Only one processor is kept per what. A later registration replaces the earlier one.
	 */
	public void addMessageProcessor(int what , EventProcessor processor){
		if (eventConfig.containsKey(what))
		{
			eventConfig.remove(what);
		}
		eventConfig.put(what, processor);
	}

	@Override
	public void handleMessage(Message msg)
	{
		int key = msg.what;
		// Messages with no processor, or a null one, are dropped silently.
		if (eventConfig.containsKey(key))
		{
			EventProcessor processor = eventConfig.get(key);
			if ( null != processor)
			{
				processor.process(msg);
			}
		}
	}

	public void recycle()
	{
		// The null token removes every pending callback and message. Afterwards all messages are
		// ignored until processors are added again.
		removeCallbacksAndMessages(null);
		eventConfig.clear();
	}
}
