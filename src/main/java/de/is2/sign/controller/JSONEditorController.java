/*
 * Serves a JSON editor front end with localized validation messages and with JSON Schemas
 * generated from two request types. The settings endpoint resolves the request's locale and builds
 * a settings object holding that language code and one messages entry keyed by it, which is
 * returned as the response body. Both schema endpoints pass a class to a shared helper that walks
 * the type with a Jackson format visitor and returns the finished schema.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.factories.SchemaFactoryWrapper;

import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Controller für api-json-editor.
 * Defaults werden als JSONEditorDefaultSettings instanziiert.
 */

@Controller
@RequestMapping(value = "/start/jsonEditor")
@Secured({"ROLE_INSIGN_GROUP_IS2"}) //Diese Schnittstelle nur für IS2-Mitarbeiter
public class JSONEditorController {

   @Autowired
   private MessageSource messageSource;

   // Non-static inner class, so each instance is bound to a controller instance; Lombok @Data
   // supplies the getters Jackson uses to write the private fields.
   @Data
   private class JSONEditorDefaultSettings{

      private String language;
      //Hier können Übersetzungen rein
      private Map<String,Messages> languages = new HashMap();

      @Data
      private class Messages{
         /**
          * With the Lombok getter names, these underscored field names become the JSON keys as
          * written.
          */
         private String error_maximum_incl;
         private String error_minimum_incl;
         private String error_notempty;
      }

      public JSONEditorDefaultSettings(){
      }


      public JSONEditorDefaultSettings(Locale locale, MessageSource messageSource){
         String language = locale.getLanguage();
         this.setLanguage(language);
         Messages messages = new Messages();
         // The map holds the same Messages reference, so the setters below still show up in it; a
         // German locale, for example, yields language "de" and a map with the single key "de".
         this.getLanguages().put(language,messages);
         messages.setError_maximum_incl(getMessage(messageSource, "schnittstelle.jsoneditor.error_maximum_incl",locale));
         messages.setError_minimum_incl(getMessage(messageSource, "schnittstelle.jsoneditor.error_minimum_incl",locale));
         messages.setError_notempty(getMessage(messageSource,"schnittstelle.jsoneditor.error_notempty",locale));
      }

      private String getMessage(MessageSource messageSource, String code,Locale locale){
         // Null args leave placeholders unfilled, and a code with no message throws
         // NoSuchMessageException instead of returning a default.
         return messageSource.getMessage(code, null,locale);
      }
   }

   /**
    * Liefert Defaultdaten für JSONEditor.
    */
   @RequestMapping(value = "/settings")
   @ResponseBody
   public JSONEditorDefaultSettings getDefaultSettings(HttpServletRequest request){
      Locale locale = RequestContextUtils.getLocaleResolver(request).resolveLocale(request);
      JSONEditorDefaultSettings ret = new JSONEditorDefaultSettings(locale,messageSource);
      return ret;
   }

   /**
    * Liefert JsonSchema JSONConfigureSession.
    * @throws JsonProcessingException
    */
   @RequestMapping(value = "/schema/JSONConfigureSession")
   @ResponseBody
   public JsonSchema getSchemaJSONConfigureSession() throws JsonProcessingException {
      return this.getJsonSchema(JSONConfigureSession.class);
   }


   /**
    * Liefert JsonSchema JSONConfigureSignature.
    * @throws JsonProcessingException
    */
   @RequestMapping(value = "/schema/JSONConfigureSignaturesList")
   @ResponseBody
   public JsonSchema getSchemaJSONConfigureSignaturesList() throws JsonProcessingException {
      // The array type makes the schema describe a JSON list of signature configurations rather
      // than a single object.
      return this.getJsonSchema(JSONConfigureSignature[].class);
   }


   /**
    * Creates JsonSchema for object received as parameter
    * @throws JsonProcessingException
    */
   private JsonSchema getJsonSchema(Class<?> typeToCreateSchemaFrom) throws JsonProcessingException {
      // A new mapper per call, so the schema follows default Jackson settings.
      ObjectMapper mapper = new ObjectMapper();
      SchemaFactoryWrapper visitor = new SchemaFactoryWrapper();
      mapper.acceptJsonFormatVisitor(typeToCreateSchemaFrom, visitor);
      // Valid only after the traversal above has filled the visitor.
      return visitor.finalSchema();
   }
}
