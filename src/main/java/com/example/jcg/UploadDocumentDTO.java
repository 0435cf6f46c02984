package com.example.jcg;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * Form data of the upload: the file and the name the client gives it.
 */
@Data
public class UploadDocumentDTO {

	private MultipartFile file;
	private String fileName;
}
