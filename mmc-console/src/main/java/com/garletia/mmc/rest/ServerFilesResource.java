/*
 * REST endpoints over a FileService for one server's file tree, mounted below a server resource.
 * GET decides between metadata, a directory listing and a raw download. POST and PUT take
 * octet-stream bodies. Two multipart POSTs, chosen by a ":upload" or ":edit" suffix on the path,
 * accept a file part or text. DELETE removes a path. Errors map to status codes: SecurityException
 * gives 405, FileNotFoundException gives 404, and IOException gives 500. The Server is used only
 * to name the server in upload error logs.
 */
package com.garletia.mmc.rest;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;
import com.garletia.mmc.Server;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.mule.galaxy.Results;

public class ServerFilesResource extends AbstractResource {

  private final Server server;
  private final FileService fileService;

  public ServerFilesResource(Server server, FileService fileService) {
    this.server = server;
    this.fileService = fileService;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getFiles() {
    // The root is fetched by calling get with an empty path and metadata off, so it follows the
    // listing or download branch.
    return get("", false);
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM})
  @Path("{path:.*}")
  public Response get(@PathParam("path") String path, @DefaultValue("false") @QueryParam("metadata") boolean metadata) {
    try {
      if (metadata) {
        File file = fileService.getFile(path);
        return Response.ok(file).type(MediaType.APPLICATION_JSON).build();
      }

      File[] list = fileService.list(path);
      if (list != null) {
        Results<File> results = new Results<File>(Arrays.asList(list));
        return Response.ok(results).type(MediaType.APPLICATION_JSON).build();
      }

      InputStream is = fileService.download(path);
      if (is == null) {
        return Response.status(404).entity("That location does not exist.").build();
      }

      // The stream is handed to JAX-RS as the response entity, with the octet-stream type set
      // explicitly because the method can produce two types.
      return Response.ok(is).type(MediaType.APPLICATION_OCTET_STREAM).build();
    } catch (SecurityException e) {
      return handleSecurityException(e);
    } catch (FileNotFoundException e) {
      return Response.status(404).entity("That location does not exist.").build();
    }
  }


  @POST
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{path:.*}")
  public Response uploadFile(@PathParam("path") String path, InputStream stream) {
    try {
      fileService.upload(path, stream);
      return Response.ok().build();
    } catch (IOException e) {
      return handleUploadError(path, e);
    } catch (SecurityException e) {
      return handleSecurityException(e);
    }
  }

  @PUT
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{path:.*}")
  public Response putFile(@PathParam("path") String path, InputStream stream) {
    try {
      try {
        // The getFile probe makes PUT answer 404 with no body for a missing path, and nothing is
        // uploaded in that case.
        fileService.getFile(path);
      } catch (FileNotFoundException e) {
        return Response.status(404).build();
      }
      fileService.upload(path, stream);
      return Response.ok().build();
    } catch (IOException e) {
      return handleUploadError(path, e);
    } catch (SecurityException e) {
      return handleSecurityException(e);
    }
  }

  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.TEXT_HTML)
  @Path("{path:.*}:upload")
  public Response uploadFileFromForm(@PathParam("path") String path, @FormDataParam("file") FormDataBodyPart req) {
    try {
      fileService.upload(path, req.getEntityAs(InputStream.class));
      return Response.ok("OK").build();
    } catch (IOException e) {
      return handleFormUploadError(path, e);
    } catch (SecurityException e) {
      return handleSecurityException(e);
    }
  }

  /**
   * Any SecurityException from FileService becomes 405 with the exception message as the body.
   */
  private Response handleSecurityException(SecurityException e) {
    return Response.status(405).entity(e.getMessage()).build();
  }

  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.TEXT_HTML)
  @Path("{path:.*}:edit")
  public Response uploadFileFromForm(@PathParam("path") String path, @FormDataParam("data") String data) {
    try {
      InputStream stream = new ByteArrayInputStream(data.getBytes());
      fileService.upload(path, stream, true);
      return Response.ok("OK").build();
    } catch (IOException e) {
      return handleFormUploadError(path, e);
    } catch (SecurityException e) {
      return handleSecurityException(e);
    }
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{path:.*}")
  public Response unregisterServer(@PathParam("path") String path) {
    try {
      fileService.delete(path);
      return Response.ok().build();
    } catch (IOException e) {
      log.error("Error while deleting file.", e);
      return error("Error while deleting file: "+e.getMessage(), Response.status(500));
    }
  }


  /**
   * Form endpoints get a bare server-error response whose entity is a plain message string, rather
   * than the error helper's format.
   */
  private Response handleFormUploadError(String path, Exception e) {
    log.error("Could not upload file '" + path + "' to server" + this.server.getName(), e);
    return Response.serverError().entity("Could not upload file. " + e.getMessage()).build();
  }

  /**
   * JSON endpoints build their 500 through the inherited error helper, using the same log line as
   * the form variant.
   */
  private Response handleUploadError(String path, Exception e) {
    log.error("Could not upload file '" + path + "' to server" + this.server.getName(), e);
    return error("Could not upload file. " + e.getMessage(), Response.serverError());
  }

}
