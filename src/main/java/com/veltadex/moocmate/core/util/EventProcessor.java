package com.veltadex.moocmate.core.util;

import android.os.Message;

/**
 * Functional interface for message filter {@link EventHandler}
 */
public interface EventProcessor
{
	/**
	 * message process template method
	 */
	void process(Message msg);
}
