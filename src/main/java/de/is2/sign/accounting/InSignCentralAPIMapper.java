package de.is2.sign.accounting;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.AccountingDaten;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * An factory that maps JSON strings from {@link AccountingDaten} getSessionInput to a {@link JSONSessionInput} object
 */
@Component
@Scope("singleton")
public class InSignCentralAPIMapper {
    /**
     * Shared by all callers; setObjectMapper replaces it for every later load.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Value("${accounting.installationid}")
    private String installationID;


    /**
     * Logs the configured ID once at startup so the total's key in getResults is visible.
     */
    @PostConstruct
    public void init() {
        Log.jlog.info("inSign instance ID is " + installationID);
    }

    /**
     * Maps the SessionInput of an {@link AccountingDaten} to a {@link JSONSessionInput} object
     * @param vorgang
     * @return {@link JSONSessionInput}
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public JSONSessionInput loadSessionInput(AccountingDaten vorgang) throws JsonParseException, JsonMappingException, IOException {
        final String strSessionInput = vorgang.getSessionInput();

        JSONSessionInput sessionInput;

        // Null or whitespace-only input yields an empty session rather than a parse error, whose
        // status changes then decide if it counts.
        if (strSessionInput == null || true == strSessionInput.trim().isEmpty()) {
            sessionInput = new JSONSessionInput();
        } else {
            // Malformed JSON throws; the traversal callback catches and skips it.
            sessionInput = getObjectMapper().readValue(strSessionInput, JSONSessionInput.class);
        }

        return sessionInput;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     *
     * @return the installationID
     */
    public String getInstallationID() {
        return installationID;
    }
}
