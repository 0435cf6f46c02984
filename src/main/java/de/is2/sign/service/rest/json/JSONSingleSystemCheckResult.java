package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
@DocumentedType(value = "Ergebnis eines einzelnen Checks")
public class JSONSingleSystemCheckResult implements Serializable, JSONResult {
    private static final long serialVersionUID = 1L;

    /**
     * The list reference is final and starts out empty, so callers add sub-checks to it rather
     * than replacing it. Because of this, getStatus never sees null here.
     */
    private final List<JSONSingleSystemCheckResult> subChecks = new ArrayList<JSONSingleSystemCheckResult>();
    private final CheckStatus ok;
    @DocumentedType(value = "Fehlercode 0=OK")
    @NotNull
    private Integer error;
    @DocumentedType(value = "Fehlermeldung falls error!=0")
    private String message;
    @DocumentedType(value = "Stack Trace falls Exceptions aufgetreten sind")
    private String trace;

    public JSONSingleSystemCheckResult(CheckResult result) {
        this(result.getMessage(), null, result.getStatus());
    }

    public JSONSingleSystemCheckResult(String message, Throwable exception, CheckStatus ok) {
        // error is always set to 0 in this constructor, whatever the status or exception.
        this.error = 0;
        StringBuilder expmsg = new StringBuilder();
        Throwable cause = exception;
        while (cause != null) {
            expmsg.append("<br/>Ursache: ");
            expmsg.append(cause.getClass().getSimpleName() + ": " + cause.getLocalizedMessage());
            // This stops a cause that refers to itself from looping forever. A longer cycle, where
            // A causes B and B causes A, would still loop.
            cause = cause != cause.getCause() ? cause.getCause() : null;
        }
        // A null message is written out as "null". With no exception, the message is unchanged
        // apart from that.
        this.message = message + expmsg.toString();
        this.ok = ok;
    }

    public JSONSingleSystemCheckResult(String message, Throwable exception, boolean ok) {
        this(message, exception, ok ? CheckStatus.OK : CheckStatus.FAIL);
    }

    // Own status combined with the worst status of the sub checks
    public CheckStatus getStatus()
    {
    	CheckStatus res = this.ok;
    	// A FAIL status of this check is returned as it is. Any other status is combined with the
    	// sub-checks. A FAIL stops the loop early, and a WARN
    	// never overrides a FAIL. The method recurses through nested sub-checks, and a null ok
    	// throws here.
    	if(!this.ok.equals(CheckStatus.FAIL))
    	{
    		for (JSONSingleSystemCheckResult jsonSingleSystemCheckResult : subChecks) {
    			if(jsonSingleSystemCheckResult.getStatus().equals(CheckStatus.FAIL)) {
    				res = CheckStatus.FAIL;
    				break;
    			}else if(jsonSingleSystemCheckResult.getStatus().equals(CheckStatus.WARN)) {
    				res = res.equals(CheckStatus.OK) ? CheckStatus.WARN : res;
    			}
    		}
    	}
    	return res;
    }
}
