/*
 * Serves an admin-only metrics page and two JSON endpoints for its charts. data(id) finds the
 * ChartSpec whose title matches id and walks numperiods consecutive time buckets ending at the
 * current one. For each bucket it builds one row of session counts and one row per event type of
 * metric counts. It keeps each bucket's raw results in two maps shared across requests, keyed by
 * spec and then by bucket start. datacurrent returns a snapshot of counters and JVM figures, each
 * with colors taken from the palette, and handleExceptions passes failures to the base service.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.ImmutableMap;

import de.is2.sign.metrcis.Metric;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.metrcis.MetricsEventType;
import de.is2.sign.metrics.MetricResult;
import de.is2.sign.metrics.MetricsCollector;
import de.is2.sign.metrics.MetricsDAO;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.AuswertungDAO;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.service.model.accessor.SessionDAO;
import de.is2.sign.service.model.accessor.SessionStore;
import de.is2.sign.service.model.accessor.UserDAO;
import de.is2.sign.service.model.auswertung.AuswertungDetails;

import java.awt.Color;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin")
@Secured("ROLE_INSIGN_ADMIN")
public class AdminMetricsController
{

	private @Autowired
	AuswertungDAO auswertungDAO;

	private @Autowired
	MetricsDAO metricsDAO;

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;


	@Autowired
	MetricsCollector mc;

	@PersistenceContext
	private EntityManager em;

	/**
	 * Bucket results per spec, keyed by bucket start; filled lazily by data() and reused once a
	 * bucket has ended.
	 */
	private Map<ChartSpec, Map<DateTime, AuswertungDetails[]>> auswertungcache = new LinkedHashMap<ChartSpec, Map<DateTime, AuswertungDetails[]>>();

	private Map<ChartSpec, Map<DateTime, Map<MetricsEvent, Map<MetricsEventType, MetricResult>>>> metriccache = new LinkedHashMap<ChartSpec, Map<DateTime, Map<MetricsEvent, Map<MetricsEventType, MetricResult>>>>();

	/**
	 * Each title is matched case-insensitively against the path id in data(); e.g. "hours" yields
	 * 24 one-hour buckets ending with the current hour.
	 */
	private ChartSpec[] chartspecs =
		{
				new ChartSpec(true, Period.minutes(1), 60, "minutes"),
				new ChartSpec(false, Period.hours(1), 24, "hours"), new ChartSpec(false, Period.days(1), 30, "days"),
				new ChartSpec(false, Period.months(1), 12, "months") };


	private @Autowired
	SessionStore sessionStore;

	private @Autowired
	SessionDAO sessionDAO;

	private @Autowired
	UserDAO userDAO;

	private @Autowired
	ServerSideCallbackDAO serverSideCallbackDAO;

	/**
	 * Hex RGB strings indexed by the running tile counter in datacurrent; it has 19 entries and 15
	 * tiles use it, so a tile past the 19th would throw ArrayIndexOutOfBoundsException.
	 */
	private String[] palette =
		{
				"d50000", "c51162", "aa00ff", "6200ea", "304ffe", "2962ff", "0091ea", "00b8d4", "00bfa5", "00c853",
				"64dd17", "aeea00", "ffd600", "ffab00", "ff6d00", "dd2c00", "3e2723", "212121","263238" };


	/**
	 * The view gets the specs, presumably to request /metrics/data/{title} for each one.
	 */
	@RequestMapping("/metrics")
	public String index(Model model) throws Exception
	{
		model.addAttribute("chartspecs", chartspecs);
		return "admin_metrics";
	}

	/**
	 * Persists one Metric with zero payload size at the given time.
	 */
	protected void event(MetricsEvent event, MetricsEventType eventType, Date d )
	{
		Metric m = new Metric();
		m.setEvent(event);
		m.setEventtype(eventType);
		m.setPayloadsize(0L);
		m.setTimestamp(d);
		metricsDAO.save(m);
	}

	@PostConstruct
	public void init()
	{
	}

	/**
	 * Returns the keys sessions, metrics_success and metrics_fail for a matching title, and an
	 * empty map when no spec title matches id.
	 */
	@RequestMapping("/metrics/data/{id}")
	public @ResponseBody
	Map data(Model model, @PathVariable String id) throws Exception
	{
		long startcall = System.currentTimeMillis();
		List<String> mandatenIDs = auswertungDAO.getMandantenIDs();

		Map<Object, Object> ret = new LinkedHashMap<Object, Object>();

		for (ChartSpec i : chartspecs)
		{

			if (i.getTitle().equalsIgnoreCase(id))
			{

				// Rounding up and then going back numperiods periods makes the last bucket the one
				// that contains now; e.g. hours at 14:20 rounds to 15:00, the first bucket starts
				// 24h earlier at 15:00, and the 24th runs 14:00–15:00.
				DateTime start = i.roundToPeriod(DateTime.now());
				start = start.minus(i.period.multipliedBy(i.numperiods));
				DateTime end = start.plus(i.period);

				// sessions

				List<List<Object>> sessions = new ArrayList<List<Object>>();
				// Header row of column descriptors; every later row must follow this column order:
				// time, created, downloaded, ready.
				sessions.add(new ArrayList<Object>(Arrays.asList(ImmutableMap.builder().put("type", "date").put("label", "Time").build(),
						ImmutableMap.builder().put("type", "number").put("label", "created").build(),
						ImmutableMap.builder().put("type", "number").put("label", "downloaded").build(),
						ImmutableMap.builder().put("type", "number").put("label", "ready").build())));

				// metrics

				Map<MetricsEventType, List<List<Object>>> metrics = new HashMap<MetricsEventType, List<List<Object>>>();
				// One table per event type, each with a header holding a time column plus one
				// column per MetricsEvent in enum order.
				for (MetricsEventType mte : MetricsEventType.values() )
				{
					metrics.put(mte, new ArrayList<List<Object>>());
					metrics.get(mte).add(new ArrayList<Object>(Arrays.asList()));
					metrics.get(mte).get(0).add(ImmutableMap.builder().put("type", "date").put("label", "Time").build());
					for (MetricsEvent me :  MetricsEvent.values() )
					{
						metrics.get(mte).get(0).add(ImmutableMap.builder().put("type", "number").put("label", me.name()).build());
					}
				}
				for (int idx = 0; idx < i.numperiods; idx++ )
				{

					// grab data
					AuswertungDetails create = new AuswertungDetails(0L, 0L, 0L, 0L);
					AuswertungDetails download = new AuswertungDetails(0L, 0L, 0L, 0L);
					AuswertungDetails ready = new AuswertungDetails(0L, 0L, 0L, 0L);

					// grab from cache or from DAO
					Map<DateTime, AuswertungDetails[]> map = auswertungcache.get(i);
					if (null == map)
					{
						map = new LinkedHashMap<DateTime, AuswertungDetails[]>();
						auswertungcache.put(i, map);
					}
					AuswertungDetails[] auswArray = map.get(start);
					// A bucket is recomputed when it is not cached or its end is not yet past, so
					// the open bucket is always fresh while closed ones come from cache.
					if (null == auswArray || false == end.isBeforeNow())
					{
						for (String entry : mandatenIDs)
						{
							// Counts from every ID are summed into the three accumulators; the key
							// order here fixes the created/downloaded/ready column order.
							create.add(auswertungDAO.getAuswertung("Erstellung", entry, start.toDate(), end.toDate()));
							download.add(auswertungDAO.getAuswertung("Abschliessen", entry, start.toDate(), end.toDate()));
							ready.add(auswertungDAO.getAuswertung("AushaendigenFertig", entry, start.toDate(), end.toDate()));
						}

						// This order must match the header columns added to sessions.
						auswArray = new AuswertungDetails[] { create, download, ready };
						map.put(start, auswArray);
					}


					Map<DateTime, Map<MetricsEvent, Map<MetricsEventType, MetricResult>>> metricmap = metriccache.get(i);
					if (null == metricmap)
					{
						metricmap = new LinkedHashMap<DateTime, Map<MetricsEvent, Map<MetricsEventType, MetricResult>>>();
						metriccache.put(i, metricmap);
					}

					Map<MetricsEvent, Map<MetricsEventType, MetricResult>> metricElemMap = metricmap.get(start);
					if (null == metricElemMap || false == end.isBeforeNow())
					{
						// Results are grouped as event to type to result; a second result for the
						// same event and type replaces the first.
						List<MetricResult> md = metricsDAO.getCounts(start.toDate(), end.toDate());

						metricElemMap = new HashMap<MetricsEvent, Map<MetricsEventType, MetricResult>>();
						for (MetricResult m : md )
						{
							if (null == metricElemMap.get(m.getEvent())) metricElemMap.put(m.getEvent(), new HashMap<MetricsEventType, MetricResult>());
							metricElemMap.get(m.getEvent()).put(m.getType(), m);
						}
						metricmap.put(start, metricElemMap);
					}

					// add data to sessions

					String startStr = "Date(" + start.getYear() + "," + (start.getMonthOfYear() - 1) + "," + start.getDayOfMonth() + ","
							+ start.getHourOfDay() + "," + start.getMinuteOfHour() + "," + start.getSecondOfMinute() + "," +
							(start.getMillisOfSecond()) + ")";

					// startStr subtracts one from the month so that months are zero-based, e.g.
					// March becomes 2, in a Date(y,m,d,h,min,s,ms) string.
					List<Object> elem = new ArrayList<Object>();
					elem.add(startStr);
					for (AuswertungDetails a : auswArray)
					{
						elem.add(a.getNumVorgaenge());
					}
					sessions.add(elem);

					// add data to metrics

					for (MetricsEventType mte : MetricsEventType.values() )
					{
						List<Object> elemmetric = new ArrayList<Object>();
						elemmetric.add(startStr);
						for (MetricsEvent me :  MetricsEvent.values() )
						{
							Map<MetricsEventType, MetricResult> mee = metricElemMap.get(me);
							MetricResult mt = (null != mee?mee.get(mte):null);
							// A missing event or missing type in this bucket becomes 0 so that
							// every row keeps a cell for each column.
							elemmetric.add((null != mt ? mt.getCount() : 0l));
						}
						metrics.get(mte).add(elemmetric);
					}

					// Both bounds move by one period together, keeping each bucket exactly one
					// period wide.
					start = start.plus(i.period);
					end = end.plus(i.period);

				}

				// produce result set for sessions

				Map<String, Object> rmap = new LinkedHashMap<String, Object>();
				rmap.put("data", sessions);
				// The ChartSpec itself is serialized as meta, so the client sees its period,
				// numperiods, title and active flag.
				rmap.put("meta", i);
				rmap.put("title", "Sessions for last " + i.getNumperiods() + " " + i.getTitle());
				ret.put("sessions", rmap);

				// produce result set for metrics (success)

				Map<String, Object> rmapmetrics = new LinkedHashMap<String, Object>();
				// Only the Success and Failure tables are put in the response.
				rmapmetrics.put("data", metrics.get(MetricsEventType.Success));
				rmapmetrics.put("meta", i);
				rmapmetrics.put("title", "Success Metrics for last " + i.getNumperiods() + " " + i.getTitle());
				ret.put("metrics_success", rmapmetrics);

				rmapmetrics = new LinkedHashMap<String, Object>();
				rmapmetrics.put("data", metrics.get(MetricsEventType.Failure));
				rmapmetrics.put("meta", i);
				rmapmetrics.put("title", "Failure Metrics for last " + i.getNumperiods() + " " + i.getTitle());
				ret.put("metrics_fail", rmapmetrics);

			}
		}
		// Timing covers the whole call, including cache misses that hit the DAOs.
		Log.jlog.debug("calculation insight chart data took " + (System.currentTimeMillis() - startcall) + "ms");
		return ret;
	}

	@RequestMapping("/metrics/current")
	public @ResponseBody
	Map datacurrent(Model model) throws Exception
	{
		// Incremented once per tile, so each tile takes the next palette color in insertion order.
		int palcount = 0;
		// ImmutableMap keeps insertion order, which fixes the tile order; a repeated label would
		// make build() throw. Sizes are divided by 1024³, so 1610612736 bytes show as "1.50 GB";
		// the JDK returns a negative load average when it is unavailable.
		return ImmutableMap.builder().put("Active sessions",
				currentData("activeses", "glyphicon-scale", palcount++, sessionStore.getSessionMap().size())).put("Persisted session",
				currentData("dbses", "glyphicon-saved", palcount++, sessionDAO.countAll())).put("Deleted session",
				currentData("delses", "glyphicon-trash", palcount++, sessionDAO.countDeleted())).put("SMS",
				currentData("smscnt", "glyphicon-phone", palcount++, metricsDAO.getSMSCount())).put("Mails",
				currentData("mailcnt", "glyphicon-envelope", palcount++, metricsDAO.getMailCount())).put("Accountings",
				currentData("acccnt", "glyphicon-send", palcount++, auswertungDAO.count())).put("Documents",
				currentData("dcosz", "glyphicon-folder-close", palcount++,
						String.format("%.2f GB", (float) (sessionDAO.docSize() / 1024f / 1024f / 1024f)))).put("Users",
				currentData("usrcnt", "glyphicon-user", palcount++, userDAO.count())).put("Mobiles",
				currentData("mobilecnt", "glyphicon-pushpin", palcount++, userDAO.countMobile())).put("Callbacks",
				currentData("callbackcnt", "glyphicon-step-backward", palcount++, serverSideCallbackDAO.count())).put("Free memory",
				currentData("memfree", "glyphicon-tasks", palcount++,
						String.format("%.2f GB", (float) (Runtime.getRuntime().freeMemory() / 1024f / 1024f / 1024f)))).put("Uptime",
				currentData("uptime", "glyphicon-wrench", palcount++,
						String.format("%.2f h", (float) (ManagementFactory.getRuntimeMXBean().getUptime() / 1000f / 60f / 60f)))).put("CPUs",
				currentData("cpus", "glyphicon-cog", palcount++, ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors())).put("Load",
				currentData("load", "glyphicon-hourglass", palcount++,
						String.format("%.1f", (double) (ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage())))).put("Threads",
				currentData("threads", "glyphicon-signal", palcount++, ManagementFactory.getThreadMXBean().getThreadCount())).build();
	}

	/**
	 * Derives three shades from one palette entry: getRGB includes the opaque alpha byte, so the
	 * hex string is 8 digits and substring(2) drops the alpha. E.g. d50000 gives color #ff0000
	 * (213/0.7 capped at 255) and colordark #680000 (213·0.7·0.7 truncated to 104).
	 */
	private Map currentData(String id, String icon, int palcount, Object data)
	{
		String color = palette[palcount];
		return ImmutableMap.builder().put("icon", icon).put("data", data).put("color", "#" +
				Integer.toHexString(Color.decode("#" + color).brighter().getRGB()).substring(2)).put("id", id).put("colordark", "#" +
				Integer.toHexString(Color.decode("#" + color).darker().darker().getRGB()).substring(2)).put("colorlight", "#" +
				Integer.toHexString(Color.decode("#" + color).brighter().brighter().getRGB()).substring(2)).build();
	}

	/**
	 * Every exception from this controller's handlers is rendered by the base service instead of
	 * the default Spring handling.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException,
			JsonMappingException, IOException
	{
		getBaseservice().handleExceptions(request, response, exp);
	}

	public void setBaseservice(InSignBaseService baseservice)
	{
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice()
	{
		return baseservice;
	}

	public EntityManager getEm()
	{
		return em;
	}


	@Data
	@AllArgsConstructor
	public class ChartSpec
	{
		private boolean active;

		private Period period;

		private int numperiods;

		private String title;

		/**
		 * Uses the largest non-zero unit of the period, checked from months down, and rounds up to
		 * its next boundary, e.g. 14:20:30 with a one-minute period gives 14:21:00. Second and
		 * millisecond periods also round to the minute, and an empty period returns dt unchanged.
		 */
		public DateTime roundToPeriod(DateTime dt)
		{
			if (period.getMonths() > 0) return dt.monthOfYear().roundCeilingCopy();
			if (period.getDays() > 0) return dt.dayOfMonth().roundCeilingCopy();
			if (period.getHours() > 0) return dt.hourOfDay().roundCeilingCopy();
			if (period.getMinutes() > 0) return dt.minuteOfHour().roundCeilingCopy();

			if (period.getSeconds() > 0) return dt.minuteOfHour().roundCeilingCopy();
			if (period.getMillis() > 0) return dt.minuteOfHour().roundCeilingCopy();

			return dt;
		}

	}

}
