package de.is2.sign.sms;

import de.is2.sign.service.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SmsLockedService implements ISMSLockedService
{
	@Value("${sms.pwsendtries}")
	private Integer tries;
	@Value("${sms.locktime}")
	private Integer locktime;
	@Value("${sms.sendduration}")
	private Integer smsSendDuration;

	/**
	 * These plain HashMaps are shared by every caller of this singleton and are never pruned;
	 * entries stay until the maps are replaced through the setters.
	 */
	private Map<String, Date> mobileLockTime = new HashMap<String, Date>();
	private Map<String, Integer> mobileSentCounter = new HashMap<String, Integer>();
	private Map<String, Date> lastUsed = new HashMap<String, Date>();

	/**
	 * checks if account is locked. (time locking an count locking)
	 * 
	 * @param mobile
	 * @throws SmsSendingException
	 */
	@Override
	public synchronized boolean checkifLocked(String mobile)
			throws SmsSendingException
	{
		// The attempt is counted and stamped before the lock check, so even calls made during a
		// lock count and restart the checkLastUsed_OK window.
		addTry(mobile);
		// Zeitsperre von mobile vorhanden
		if (getMobileLockTime().containsKey(mobile))
		{
			long lockDate = getMobileLockTime().get(mobile).getTime();
						
			// locktime is in hours: 60000 ms times 60 per hour, so locktime 2 unlocks 7,200,000 ms
			// after the lock. The product is int arithmetic before widening to long.
			Date unlockDate = new Date(lockDate + (getLocktime() * 60000 * 60));

			Date now = new Date();

			// Zeitsperre abgelaufen
			if (now.after(unlockDate))
			{
				// An expired lock is dropped and the sent counter restarts with this attempt, so the
				// number can be locked again after tries attempts.
				getMobileLockTime().remove(mobile);
				getMobileSentCounter().put(mobile, 1);
				return false;
			}
			else
				return true;
		}
		return false;
	}

	/**
	 * Stamps the last-used time and counts the attempt; the lock is set only on the call where the
	 * count becomes exactly equal to tries.
	 */
	private void addTry(String mobile)
	{
		getLastUsed().put(mobile, new Date());
		if (getMobileSentCounter().containsKey(mobile))
		{
			Integer integer = getMobileSentCounter().get(mobile);
			// Count Try
			integer++;
			getMobileSentCounter().put(mobile, integer);

			// if max Count reach, add Lock time
			if (integer.equals(getTries()))
			{
				Date lockDate = new Date();
				getMobileLockTime().put(mobile, lockDate);
				Log.jlog.error("SmsLockedService: Nummer " + mobile + " wurde am " + DateFormat.getDateInstance().format(lockDate) + " um "
						+ DateFormat.getTimeInstance().format(lockDate) + "Uhr gesperrt");
			}
		}
		else
			// first try;
			getMobileSentCounter().put(mobile, 1);
	}

	/**
	 * Check if the last sent sms to the mobile is longer then the duration time. Send one sms only in the duration time
	 * 
	 * @param mobile
	 * @return
	 */
	@Override
	public synchronized boolean checkLastUsed_OK(String mobile)
	{
		if (getLastUsed().containsKey(mobile))
		{
			long lastUsed = getLastUsed().get(mobile).getTime();

			// smsSendDuration is in seconds: a value of 90 blocks the number until 90,000 ms after
			// the last recorded attempt.
			Date lastUsedDuration = new Date(lastUsed + (this.getSmsSendDuration() * 1000));

			Date now = new Date();

			if (now.before(lastUsedDuration))
			{
				long diff = lastUsedDuration.getTime() - now.getTime();
				// Splits the remaining time for the log: 125,000 ms gives 2 minutes and 5 seconds.
				// Whole hours are dropped by the % 60.
				long diffSeconds = diff / 1000 % 60;
				long diffMinutes = diff / (60 * 1000) % 60;
				Log.jlog.error("SMS Service for mobile: " + mobile + " kann erst wieder in " + diffMinutes + " Minuten und " + diffSeconds
						+ " Sekunden wieder benutzt werden.");
				return false;
			}
		}
		// A number never seen before, or one whose window has passed, is allowed.
		return true;
	}
	
	/**
	 * GET & SET
	 */
	
	public Integer getTries()
	{
		return tries;
	}

	public void setTries(Integer tries)
	{
		this.tries = tries;
	}

	public Integer getLocktime()
	{
		return locktime;
	}

	public void setLocktime(Integer locktime)
	{
		this.locktime = locktime;
	}

	public Integer getSmsSendDuration()
	{
		return smsSendDuration;
	}

	public void setSmsSendDuration(Integer smsSendDuration)
	{
		this.smsSendDuration = smsSendDuration;
	}

	public Map<String, Date> getMobileLockTime()
	{
		return mobileLockTime;
	}

	public void setMobileLockTime(Map<String, Date> mobileLockTime)
	{
		this.mobileLockTime = mobileLockTime;
	}

	public Map<String, Integer> getMobileSentCounter()
	{
		return mobileSentCounter;
	}

	public void setMobileSentCounter(Map<String, Integer> mobileSentCounter)
	{
		this.mobileSentCounter = mobileSentCounter;
	}

	public Map<String, Date> getLastUsed()
	{
		return lastUsed;
	}

	public void setLastUsed(Map<String, Date> lastUsed)
	{
		this.lastUsed = lastUsed;
	}
	
}
