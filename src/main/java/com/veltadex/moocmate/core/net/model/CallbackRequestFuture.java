/*
 * Bridges a Volley JSON request to a blocking Future while also forwarding each outcome to an
 * optional VeltadexDataListener. Volley calls onResponse or onErrorResponse, which store the
 * outcome, pass it on to the listener and wake any thread blocked in get; get then returns the
 * stored JSON or throws the stored error. setRequest must be given the queued request before
 * cancel or isCancelled can act on it.
 */
package com.veltadex.moocmate.core.net.model;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltadex.moocmate.core.net.VeltadexDataListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * RequestFuture which is mainly the same as
 * {@link com.android.volley.toolbox.RequestFuture RequestFuture }<br/>
 * Difference: results are also passed to a custom
 * {@link VeltadexDataListener}<br/>
 */
public class CallbackRequestFuture implements Response.ErrorListener,
        Response.Listener<JSONObject>, Future<JSONObject>
{

	/**
	 * Listener for call backs
	 */
	private VeltadexDataListener veltadexDataListener;
	/**
	 * Set through setRequest; while it is null, cancel and isCancelled both return false.
	 */
	private Request<?> mRequest;
	private boolean mResultReceived = false;
	private JSONObject mResult;
	private VolleyError mException;

	private CallbackRequestFuture(VeltadexDataListener veltadexDataListener)
	{
		this.veltadexDataListener = veltadexDataListener;
	}

	public static CallbackRequestFuture newFuture(VeltadexDataListener listener)
	{
		return new CallbackRequestFuture(listener);
	}

	public void setRequest(Request<?> mRequest)
	{
		this.mRequest = mRequest;
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (mRequest == null)
		{
			return false;
		}

		if (!isDone())
		{
			mRequest.cancel();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public JSONObject get() throws InterruptedException, ExecutionException
	{
		try
		{
			return doGet(null);
		}
		catch (TimeoutException e)
		{
			// doGet with no limit waits until notified, so a TimeoutException reaching here is
			// rethrown as an AssertionError instead of being declared.
			throw new AssertionError(e);
		}
	}

	@Override
	public JSONObject get(long timeout, TimeUnit unit) throws
			InterruptedException, ExecutionException, TimeoutException
	{
		// The limit is normalised to milliseconds, e.g. get(2, TimeUnit.SECONDS) waits up to 2000
		// ms.
		return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	private synchronized JSONObject doGet(Long timeoutMs)
			throws
			InterruptedException, ExecutionException, TimeoutException
	{
		// The error is checked before the result, and mException is never cleared, so once
		// onErrorResponse has run every later get throws ExecutionException wrapping the
		// VolleyError.
		if (mException != null)
		{
			throw new ExecutionException(mException);
		}

		if (mResultReceived)
		{
			return mResult;
		}

		// A zero or negative limit skips waiting, so the checks below throw TimeoutException
		// unless an outcome already arrived; wait releases this object's lock so the synchronized
		// callbacks can run meanwhile.
		if (timeoutMs == null)
		{
			wait(0);
		}
		else if (timeoutMs > 0)
		{
			wait(timeoutMs);
		}

		if (mException != null)
		{
			throw new ExecutionException(mException);
		}

		if (!mResultReceived)
		{
			throw new TimeoutException();
		}
		return mResult;
	}

	@Override
	public boolean isCancelled()
	{
		if (mRequest == null)
		{
			return false;
		}
		return mRequest.isCanceled();
	}

	@Override
	public synchronized boolean isDone()
	{
		return mResultReceived || mException != null || isCancelled();
	}

	@Override
	public synchronized void onResponse(JSONObject response)
	{
		mResultReceived = true;
		mResult = response;
		if (veltadexDataListener != null)
		{
			veltadexDataListener.onResponse(response);
		}
		notifyAll();
	}

	@Override
	public synchronized void onErrorResponse(VolleyError error)
	{
		mException = error;
		if (veltadexDataListener != null)
		{
			veltadexDataListener.onErrorResponse(error);
		}
		notifyAll();
	}
}
