/*
 * Retries queued server-side callbacks. It loads the waiting entries for this worker node, limited
 * by the configured maximum retry count when that count is not negative, and sends an HTTP GET to
 * each entry's stored URI. An entry is deleted once the response status is 200 OK. Any other
 * status, or any exception, is logged with the entry's issue time, and the entry's retry count is
 * incremented and saved, so a later call to executeWaitingCallbacks can try it again.
 */
package de.is2.sign.callback;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.ServerSideCallbackEntity;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.util.BalancingCookieHelper;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ServerSideCallbackTransmission
{
	/**
	 * A negative value makes getWaitingCallbacks load entries without passing a retry limit to the
	 * DAO.
	 */
	@Value("${serversidecallback.retry.maxcount}")
	private int maxRetryCount = -1;
	
	@Autowired
	@Qualifier("defaultRestTemplate")
	private RestTemplate restTemplate;
	
	@Autowired
	private ServerSideCallbackDAO dao;
	
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;
	
	/**
	 * Entries run one after another on the calling thread. A failing entry never stops the loop,
	 * because tryCallback catches every exception.
	 */
	public void executeWaitingCallbacks()
	{
		final List<ServerSideCallbackEntity> waitingCallbacks = getWaitingCallbacks();
		
		if(waitingCallbacks.size() > 0)
		{
			Log.jlog.debug("Executing " + waitingCallbacks.size() + " waiting serversidecallbacks now.");
			
			for (ServerSideCallbackEntity callback : waitingCallbacks)
			{
				executeCallback(callback);
			}
		}
	}

	private List<ServerSideCallbackEntity> getWaitingCallbacks()
	{
		// Entries are loaded per worker ID, so each node only processes the callbacks stored under
		// its own ID.
		final String nodeid = balancingCookieHelper.getWorkerID();
		if(maxRetryCount < 0)
		{
			return dao.loadAll(nodeid);
		}
		else
		{
			return dao.loadAll(maxRetryCount, nodeid);
		}
	}

	public void executeCallback(ServerSideCallbackEntity callback)
	{
		Log.jlog.info("Calling ServerSideCallback to URI " + callback.getUri());

		// Exactly one of two outcomes follows: delete on success, or persist an incremented retry
		// count on failure.
		boolean uccessful = tryCallback(callback);
		
		if(uccessful)
		{
			Log.jlog.info("callback successful, removing from queue");
			delete(callback);
		}
		else
		{
			Log.jlog.info("callback failed, increasing retry count");
			increaseRetryCount(callback);
		}
	}

	private void increaseRetryCount(ServerSideCallbackEntity callback)
	{
		// The entity is changed in memory first and then saved. Without the save, the incremented
		// count would not reach the store.
		callback.setRetryCount(callback.getRetryCount()+1);
		dao.save(callback);
	}

	private boolean tryCallback(ServerSideCallbackEntity callback)
	{
		Log.jlog.debug("calling ServerSideCallback:");
		Log.jlog.debug(callback);
		
		try
		{
			// URI.create throws IllegalArgumentException for a malformed stored URI. The catch
			// below turns that into a failed attempt, so the retry count still grows.
			final URI uri = getUri(callback);
			final ResponseEntity<String> response = doGetRequest(uri);
			final HttpStatus statusCode = response.getStatusCode();
			// Only exactly 200 counts as success. For example, a 204 or 302 response is logged as
			// an error and the entry is kept for retry.
			if (statusCode.equals(HttpStatus.OK))
			{
				return true;
			}
			else
			{
				logError(callback, null);
			}
		}
		catch (Exception e)
		{
			logError(callback, e);
		}
		return false;
	}

	private ResponseEntity<String> doGetRequest(URI uri)
	{
		ResponseEntity<String> response = restTemplate.getForEntity(uri, String.class);
		Log.jlog.debug("received response: " + response.getBody());
		return response;
	}

	private URI getUri(ServerSideCallbackEntity callback)
	{
		return  URI.create(callback.getUri());
	}

	private void logError(ServerSideCallbackEntity callback, Exception e)
	{
		// getIssued is read as epoch milliseconds. A new formatter is created per call, and the
		// pattern uses dashes in the time part.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String issued = format.format(new Date(callback.getIssued()));
		
		Log.jlog.error("Error calling ServerSideCallback: " + callback.getUri() + " issued:" + issued, e);
	}

	private void delete(ServerSideCallbackEntity callback)
	{
		// A failed delete is only logged, so this call leaves the entry in the store.
		try
		{
			dao.deletebyID(callback.getDbid());
		}
		catch (Exception e)
		{
			Log.jlog.error("Error deleting Serverside callback from database with id " + callback.getDbid(), e);
		}
	}
}
