/*
 * Spring MVC controller under /auswertung that serves the report form, a JSON date-validation
 * endpoint and the signed report download. Request dates are bound from yyyy-MM-dd by dateBinder,
 * then widened to 00:00 for the start and 23:59 for the end. valiDate checks them both for
 * /validate and before any download. The download collects per-mandant counts for three event
 * kinds from AuswertungDAO, maps them into AccountingSummary objects, and hands them to
 * AccountingAuswertungWriter. The writer writes the certified PDF straight into the servlet
 * response.
 */
package de.is2.sign.auswertung;

import de.is2.sign.accounting.AccountingDetails;
import de.is2.sign.accounting.AccountingSummary;
import de.is2.sign.accounting.AccountingTraversalCallBackImpl;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.model.accessor.AuswertungDAO;
import de.is2.sign.service.model.auswertung.AuswertungDetails;
import de.is2.sign.service.rest.json.DocumentedType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerBeanMapper;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.context.MessageSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping ( "/auswertung")
public class AuswertungController {

	/** Hour of day the Zeitraum starts at */
	protected final static int START_HOUR_OF_DAY = 0;
	
	/** Minute of hour the Zeitraum starts at */
	protected final static int START_MINUTE_OF_HOUR = 0;
	
	/** Hour of day the Zeitraum ends at */
	protected final static int END_HOUR_OF_DAY = 23;
	
	/** Minute of hour the Zeitraum ends at */
	protected final static int END_MINUTE_OF_HOUR = 59;
	
	/** Pattern used to format {@link Date} objects for initial {@link SimpleDateFormat} instances */
	protected final static String PATTERN_DATE_FORMAT = "yyyy-MM-dd";
	
	/** Maximum size for the Zeitraum in days */
	protected final static int ZEITRAUM_MAX_DAYS = 365;
	
	@Value ( "${berater.timezone}")
	private String beraterTimezone;
	
	@Autowired
	@Qualifier ( "messageSource")
	private MessageSource messageSource;
	
	@Autowired
	@Qualifier ( "accountingDAO")
	private AccountingDAO vorgangDAO;
	
	@Autowired
	@Qualifier ( "accountingTraversalCallBackImpl")
	private AccountingTraversalCallBackImpl traversalCallBack;
	
	@Autowired
	@Qualifier ( "accountingAuswertungWriter")
	private AccountingAuswertungWriter accountingAuswertungWriter;
	
	@Autowired
	private AuswertungDAO auswertungDAO;
	
	@Autowired
	private DozerBeanMapper dozerBeanMapper;

	public AuswertungController () {
		Log.jlog.debug( "init AuswertungController");
	}
	@RequestMapping ( method = RequestMethod.GET, produces = "text/html")
	public String getAuswertungsForm ( Model model) {
		
		// Defaults to the whole previous calendar month: the first and last day of the month
		// before today, in the JVM's default zone.
		LocalDate start = new LocalDate().minusMonths( 1).dayOfMonth().withMinimumValue();
		LocalDate end = new LocalDate().minusMonths( 1).dayOfMonth().withMaximumValue();
		
		model.addAttribute( "defaultStartDate", start.toString( PATTERN_DATE_FORMAT));
		model.addAttribute( "defaultEndDate", end.toString( PATTERN_DATE_FORMAT));
		model.addAttribute( "maxZeitraum", AuswertungController.ZEITRAUM_MAX_DAYS);
		model.addAttribute( "startHour", this.paddedTimeString( START_HOUR_OF_DAY));
		model.addAttribute( "startMinute", this.paddedTimeString( START_MINUTE_OF_HOUR));
		model.addAttribute( "endHour", this.paddedTimeString( END_HOUR_OF_DAY));
		model.addAttribute( "endMinute", this.paddedTimeString( END_MINUTE_OF_HOUR));
		
		return "auswertung";
	}
	// Left-pads to two digits, so 0 becomes "00" and 23 stays "23".
	protected String paddedTimeString( int time) {
		return StringUtils.leftPad( "" + time, 2, "0");
	}
	
	@DocumentedType( "Accounting Auswertung als Excel-File")
	@RequestMapping ( value = "/accountingxls", method = RequestMethod.GET, produces = "application/xls")
	@Secured ( "ROLE_INSIGN_AUSWERTUNG")
	@ResponseBody
	public void xlsAccounting ( @RequestParam ( "start") Date receivedStart, 
			@RequestParam ( "end") Date receivedEnd, HttpServletResponse response) throws Exception {
		
		// If any validation error is found, the method returns without writing a body or the
		// Content-Disposition header; warnings such as a future start do not block the download.
		Map < String, List < String > > validationErrors = this.valiDate( receivedStart, receivedEnd);
		if ( validationErrors.get( "errors").isEmpty()) {
			Date start = this.standardizedStart( receivedStart).toDate();
			Date end = this.standardizedEnd( receivedEnd).toDate();
			
			String fileName = this.createFileName( start, end);
			// The header must be set before doAuswertung writes to the response stream, since
			// headers cannot change once output has been sent.
			response.setHeader( "Content-Disposition", String.format( "attachment; filename=\"%s\"", fileName));
			
			Map < String, AccountingSummary > summaries = new HashMap < > ();
			
			// One summary is built per mandant ID returned for the period. Each summary needs all
			// three detail sets, because the writer reads every one of them.
			List < String > mandatenIDs = auswertungDAO.getMandantenIDs( start, end);
			
			for ( String mandantenID : mandatenIDs) {
				
				AccountingSummary summary = new AccountingSummary();
				
				AuswertungDetails auswertungErstellt = auswertungDAO.getAuswertung( 
						"Erstellung", mandantenID, start, end);
				AuswertungDetails auswertungFertig = auswertungDAO.getAuswertung( 
						"AushaendigenFertig", mandantenID, start, end);
				AuswertungDetails auswertungDownload = auswertungDAO.getAuswertung( 
						"Abschliessen", mandantenID, start, end);
				
				// The event queried as "Abschliessen" goes to detailsDownload, which the writer
				// reports as not completed; "AushaendigenFertig" goes to detailsFertig, reported
				// as completed; "Erstellung" goes to detailsErstellt, reported as totals.
				summary.setDetailsDownload(  dozerBeanMapper.map( auswertungDownload, AccountingDetails.class));
				summary.setDetailsFertig( dozerBeanMapper.map( auswertungFertig, AccountingDetails.class));
				summary.setDetailsErstellt( dozerBeanMapper.map( auswertungErstellt, AccountingDetails.class));
				
				summaries.put( mandantenID, summary);
			}
			
			
			accountingAuswertungWriter.doAuswertung( summaries, 
					response.getOutputStream(), start, end);
		}
	}
	@RequestMapping ( value = "/validate", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public Map < String, List < String > > validateParams ( @RequestParam ( "start") Date start, @RequestParam ( "end") Date end) {
		return this.valiDate( start, end);
	}
	// Always returns a map with both an "errors" and a "warnings" list, possibly empty, so callers
	// can read either key without a null check. Both dates are standardized before comparison, so
	// the same day for start and end passes: 00:00 to 23:59.
	protected Map < String, List < String > > valiDate ( Date startToCheck, Date endToCheck) {
		
		// preconditions
		// - start, end not null
		// - start before end
		// - end at most 365 days after start
		
		Map < String, List < String > > ret = new HashMap < String, List < String > > ();
		
		List < String > errors = new ArrayList < String > ();
		ret.put( "errors", errors);
		
		List < String > warnings = new ArrayList < String > ();
		ret.put( "warnings", warnings);
		
		DateTime start, end;
		
		// First null-check to avoid NullPointerExceptions in jodatime
		if ( startToCheck == null) {
			errors.add( this.getMessage( "auswertung.validation.noStart"));
			start = null;
		}
		else {
			start = this.standardizedStart( startToCheck);
		}
		if ( endToCheck == null) {
			errors.add( this.getMessage( "auswertung.validation.noEnd"));
			end = null;
		}
		else {
			end = this.standardizedEnd( endToCheck);
		}
		if ( start != null && start.isAfter( DateTime.now())) {
			warnings.add( this.getMessage( "auswertung.validation.startInFuture"));
		}
		// Now we can compare any way without fear of causing NullPointerExceptions
		if ( start != null && end != null) {
			if ( end.isBefore( start)) {
				errors.add( this.getMessage( "auswertung.validation.endBeforeStart"));
			}
			// With the start on day 0 at 00:00 and the end on day 365 at 23:59, subtracting 365
			// days gives day 0 at 23:59. That is after the start, so it is an error, while an end
			// on day 364 passes. A range may therefore span at most 365 calendar days inclusive.
			if ( end.minusDays( AuswertungController.ZEITRAUM_MAX_DAYS).isAfter( start)) {
				errors.add( this.getMessage( "auswertung.validation.intervalTooBig"));
			}
		}
		
		return ret;
	}
	// Messages are resolved without arguments in the JVM's default locale, not the request's
	// locale.
	protected String getMessage( String code) {
		return this.getMessageSource().getMessage( code, null, Locale.getDefault());
	}
	// Both dates are formatted in the zone from berater.timezone, while standardizedStart and
	// standardizedEnd work in the JVM default zone, so the printed days depend on both settings.
	public String createFileName( Date start, Date end) {

		DateFormat dtf = new SimpleDateFormat( PATTERN_DATE_FORMAT);
		dtf.setTimeZone( TimeZone.getTimeZone( beraterTimezone));
		return String.format( "inSign-Abrechnung_%s%s_bis%s.pdf", accountingAuswertungWriter.getInstallationID(), 
				dtf.format( start), dtf.format( end));
	}
	protected DateTime standardizedStart( Date start) {
		return this.dateWithTime( start, AuswertungController.START_HOUR_OF_DAY, 
				AuswertungController.START_MINUTE_OF_HOUR);
	}
	protected DateTime standardizedEnd( Date end) {
		return this.dateWithTime( end, AuswertungController.END_HOUR_OF_DAY, 
				AuswertungController.END_MINUTE_OF_HOUR);
	}
	// Only hour and minute are replaced; seconds and milliseconds keep the values from original. A
	// date bound from yyyy-MM-dd has zero for both, so the end becomes 23:59:00.000. The default
	// zone is used for the conversion.
	protected DateTime dateWithTime( Date original, int newHourOfDay, int newMinuteOfHour) {
		MutableDateTime mutableDate = new MutableDateTime( original);
		mutableDate.setHourOfDay( newHourOfDay);
		mutableDate.setMinuteOfHour( newMinuteOfHour);
		return mutableDate.toDateTime();
	}
	@InitBinder
	protected void dateBinder( WebDataBinder binder) {
		
		DateFormat dateFormat = new SimpleDateFormat( PATTERN_DATE_FORMAT);
		// The true argument allows empty input: an empty start or end parameter binds to null,
		// which valiDate then reports as an error instead of failing binding.
		CustomDateEditor editor = new CustomDateEditor( dateFormat, true);
		// Only register the default CustomDateEditor because we only allow the
		// input of dates in general. Precision is only 1 day.
		binder.registerCustomEditor( Date.class, editor);
	}
	public MessageSource getMessageSource() {
		return messageSource;
	}
	public void setMessageSource( MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	public void setVorgangDAO( AccountingDAO vorgangDAO) {
		this.vorgangDAO = vorgangDAO;
	}
	public AccountingDAO getVorgangDAO() {
		return vorgangDAO;
	}
	public void setTraversalCallBack( AccountingTraversalCallBackImpl traversalCallBack) {
		this.traversalCallBack = traversalCallBack;
	}
	public AccountingTraversalCallBackImpl getTraversalCallBack() {
		return traversalCallBack;
	}
	public AccountingAuswertungWriter getAccountingAuswertungWriter() {
		return accountingAuswertungWriter;
	}
	public void setAccountingAuswertungWriter( AccountingAuswertungWriter accountingAuswertungWriter) {
		this.accountingAuswertungWriter = accountingAuswertungWriter;
	}
	public AuswertungDAO getAuswertungDAO() {
		return auswertungDAO;
	}
	public DozerBeanMapper getDozerBeanMapper() {
		return dozerBeanMapper;
	}
}
