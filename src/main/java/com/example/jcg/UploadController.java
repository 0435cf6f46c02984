/*
 * Serves a "hello" view and a POST upload endpoint that binds form fields to UploadDocumentDTO.
 * The endpoint replies with a plain-text message naming the uploaded file, or saying that none
 * arrived.
 */
package com.example.jcg;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UploadController {

	 /**
	  * With no method restriction, any HTTP method on /hello resolves the logical view name
	  * "hello".
	  */
	 @RequestMapping(value="/hello")  
	    public ModelAndView hello() {  
	        return new ModelAndView("hello");  
	    }  
	
	@RequestMapping(value="/uploadFile",method=RequestMethod.POST)
	@ResponseBody
    public String uploadFile(@ModelAttribute UploadDocumentDTO uploadDTO,HttpServletRequest request) throws Exception
    {
		 System.out.println("IN File Upload !");
		 String msg = "AJAX Response:filename:";
		 try {
	      // Without a file part the reply becomes "AJAX Response:filename:File is NULL".
	      if (uploadDTO.getFile() == null)
	      {
	    	System.out.println("File is NULL");
	        System.out.println("filename attribute from DTO:"+uploadDTO.getFileName());
	        msg+="File is NULL";
	      }
	      else
	      {
	        System.out.println("File is NOT NULL");
	        System.out.println("filename attribute from DTO:"+uploadDTO.getFileName());
	        System.out.println("file attribute from DTO:"+uploadDTO.getFile().getOriginalFilename());
	        // The client-supplied name "a.txt" yields "AJAX Response:filename:a.txt".
	        msg+=uploadDTO.getFile().getOriginalFilename();
	        System.out.println("After else:");
	      }
		 }catch(Exception e){
			 // The exception is only logged, so msg is still returned with whatever was appended
			 // before the failure.
			 System.out.println("Exception:"+e.getMessage());
		 }
		  return msg;
    }
	
}
