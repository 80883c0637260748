/*
 * Accepts a multipart POST at /files/upload and parses it with Commons FileUpload using
 * disk-backed items. It stores each file part's bytes through the NativeFileMgr singleton and
 * returns one result DTO per stored file. Form fields are skipped; parse failures become 400 and
 * read failures 500.
 */
package ir.galnemex.commons.file.web.upload;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.logic.NativeFileMgr;
import ir.galnemex.commons.util.SimpleJava;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

@Path("/files")
public class FileUploadService {
	
	@POST
	@Consumes("multipart/form-data")
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/upload")
	public List<UploadResultItemDto> upload(@Context HttpServletRequest request) {
		// Checked before parsing, so a non-multipart body gets a 400 here rather than a parse
		// exception.
		if (!ServletFileUpload.isMultipartContent(request))
			throw ResponseException.createWithStatus_BadRequest("Request has no MultipartContent");
		FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload fileUpload = new ServletFileUpload(factory);
        try {
			List<FileItem> items = fileUpload.parseRequest(request);
			List<UploadResultItemDto> results = new ArrayList<>();
			for (final FileItem item : SimpleJava.wrapNotNull(items)){
				try {
					if (item.isFormField())
						continue;
					try (InputStream in = item.getInputStream()) {
						// The whole part is read into memory before storing, and the
						// client-supplied content type and name are passed on unchanged.
						AbstractFile file = NativeFileMgr.getInstance().addFile(item.getContentType(), item.getName(), IOUtils.toByteArray(in));
						results.add(new UploadResultItemDto(file));
					}
				} finally {
					// Runs for skipped form fields too, and releases any temporary storage even
					// when addFile throws.
					item.delete();
				}
			}
			// Results follow part order, and a request with only form fields yields an empty list.
			return results;
		} catch (FileUploadException fue) {
			throw ResponseException.createWithStatus_BadRequest(fue);
		}
		catch (IOException e) {
			throw ResponseException.createWithStatus(Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

}
