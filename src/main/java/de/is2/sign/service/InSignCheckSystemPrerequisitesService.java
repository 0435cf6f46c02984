/*
 * Exposes admin endpoints that list and run the system checks contributed by every ModuleChecks
 * bean in the application context. systemCheck only describes the checks by id, display name and
 * parameter. systemCheckAuto executes each one by reflectively finding the module method whose
 * RequestMapping is "/systemcheck/" plus the check id. It then folds the statuses into one overall
 * OK, WARNINGS or FAILED text, and a failure sets HTTP 500.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.service.rest.json.CheckStatus;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONSingleSystemCheckResult;
import de.is2.sign.service.rest.json.JSONSystemCheckItemInfo;
import de.is2.sign.service.rest.json.JSONSystemChecksResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/admin")
public class InSignCheckSystemPrerequisitesService
{
	@Autowired
	protected InSignBaseService baseservice;
	
	@Autowired
	private ApplicationContext appctx;
	
	/**
	 * Asks the context for the beans on every call instead of caching them.
	 */
	private Map<String, ModuleChecks> getModules() {
		return appctx.getBeansOfType( ModuleChecks.class );
	}
	
	@DocumentedType(value = "Zeigt Informationen zum Systemzustand an")
	@RequestMapping(value="/systemcheck", method={RequestMethod.POST, RequestMethod.GET}, produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE } )
	@ResponseBody
	public JSONSystemChecksResult systemCheck( HttpServletRequest request, ModelMap model ) throws Exception
	{
		// Lists the checks without running any of them.
		JSONSystemChecksResult ret = new JSONSystemChecksResult();
		List<SystemCheckItem> checks = getChecksList();
		for( SystemCheckItem check : checks )
		{
			JSONSystemCheckItemInfo info = new JSONSystemCheckItemInfo();
			info.setDisplayName( check.getDisplayName() );
			info.setId( check.getId() );
			info.setParam( check.getParam() );
			ret.getCheckitems().add( info );
		}
		ret.setMessage( "OK" );
        ret.setError(0);
		return ret;
	}
	
	private List<SystemCheckItem> getChecksList() {
		List<SystemCheckItem> checks = new ArrayList<SystemCheckItem>();
		// Checks are concatenated module by module, in the order of the map returned by
		// getBeansOfType.
		for ( Map.Entry<String, ModuleChecks> mod : getModules().entrySet() ) {
			checks.addAll( mod.getValue().getChecksList() );
		}
		return checks;
	}
	
	
	@DocumentedType(value = "Systemzustand Check f\u00fcr Automatische \u00dcberwachung ohne Ajax. Liefert HTTP 500 bei Fehlern sowie eine Fehlerbeschreibung im Body, ansonsten HTTP 200 und 'OK' im Body.", publicapi=true)
	@RequestMapping(value="/systemcheckauto", method={RequestMethod.POST, RequestMethod.GET}, produces= { "text/plain;charset=UTF-8" } )
	@ResponseBody
	public String systemCheckAuto( HttpServletRequest request, ModelMap model,HttpServletResponse response  ) throws Exception
	{
		// Collects one line per warning or failure, separated by newlines.
		String ret="";
		CheckStatus gesamt = CheckStatus.OK;
		Log.jlog.debug( "Performing /systemcheckauto" );
		
		for( Map.Entry<String, ModuleChecks> mod : getModules().entrySet() ) {
			List<SystemCheckItem> checks = mod.getValue().getChecksList();
			
			for( SystemCheckItem check : checks ) {				
				// passende Check-Methode des Moduls ueber ihr RequestMapping finden und aufrufen
				for ( Method method : mod.getValue().getClass().getDeclaredMethods() )
				{
					RequestMapping mapping = AnnotationUtils.findAnnotation( method, RequestMapping.class );				
					// Example: a check with id "db" matches a method mapped to "/systemcheck/db".
					if ( mapping!=null && Arrays.asList( mapping.value() ).contains( "/systemcheck/" + check.getId() ) )
					{
						JSONSingleSystemCheckResult result = null;
						// Arguments are chosen by parameter count: two or more get the request and
						// null, one gets the request, none gets nothing.
						if (method.getGenericParameterTypes().length > 1)
							result = (JSONSingleSystemCheckResult)method.invoke( mod.getValue(), request, null );
						else if (method.getGenericParameterTypes().length > 0)
							result = (JSONSingleSystemCheckResult)method.invoke( mod.getValue(), request );
						else
							result = (JSONSingleSystemCheckResult)method.invoke( mod.getValue() );
						
						// FAIL always sets the overall status; WARN raises it only from OK, so a
						// later warning never hides an earlier failure.
						if ( result.getStatus().equals(CheckStatus.FAIL))
						{
							gesamt = CheckStatus.FAIL;
							if (ret.length() > 0) ret += "\n";
							ret += "Systemcheck " + check.getDisplayName() + " failed: " + result.getMessage();
						}
						if ( result.getStatus().equals(CheckStatus.WARN))
						{
							if (gesamt.equals(CheckStatus.OK))
								gesamt = CheckStatus.WARN;
							if (ret.length() > 0) ret += "\n";
							ret += "Systemcheck " + check.getDisplayName() + " warning: " + result.getMessage();
						}
					}
				}
			}
		}
		// Example: one warning and one failure give "FAILED", then both lines, with status 500;
		// warnings alone keep HTTP 200.
		if ( gesamt.equals( CheckStatus.OK ) )
			return "OK" + "\n" + ret;
		else if ( gesamt.equals( CheckStatus.WARN ) )
			return "WARNINGS" + "\n" + ret;
		else if ( gesamt.equals( CheckStatus.FAIL ) ) {
			response.setStatus(500);
			return "FAILED" + "\n" + ret;
		}
		else return ret.trim().length() == 0 ? "OK" : ret;
	}
	
	/**
	 * Delegates exception responses to the base service.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions( HttpServletRequest request, HttpServletResponse response, Exception exp ) throws JsonGenerationException, JsonMappingException, IOException
	{
		baseservice.handleExceptions( request, response, exp );
	}
}
